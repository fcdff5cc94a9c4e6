/*
 * Dialog button listener whose click only dismisses the dialog that raised it, leaving the gauge
 * fragment untouched.
 */
package com.valvotec.main;

import android.content.DialogInterface;

class GaugeDismissListener implements DialogInterface.OnClickListener {
    final GaugeDialogFragment gaugeDialogFragment;

    GaugeDismissListener(GaugeDialogFragment gaugeDialogFragment) {
        this.gaugeDialogFragment = gaugeDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

}
