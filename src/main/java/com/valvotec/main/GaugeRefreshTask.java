/*
 * Timer task that, on each run, posts the gauge fragment's refreshGaugeVeiw to its activity's UI
 * thread, because Timer runs tasks on a background thread.
 */
package com.valvotec.main;

import java.util.TimerTask;

class GaugeRefreshTask extends TimerTask {
    final GaugeDialogFragment gaugeDialogFragment;

    GaugeRefreshTask(GaugeDialogFragment gaugeDialogFragment) {
        this.gaugeDialogFragment = gaugeDialogFragment;
    }

    @Override
    public void run() {

        gaugeDialogFragment.activity.runOnUiThread(() -> {
            gaugeDialogFragment.refreshGaugeVeiw();
        });

    }


}
