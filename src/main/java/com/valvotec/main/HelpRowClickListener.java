package com.valvotec.main;

import android.view.View;

/**
 * Keeps the five values given to the constructor and, on click, passes them in the same order
 * along with the clicked view to HelpListFragment.onHelpRowClick.
 */
public final class HelpRowClickListener implements View.OnClickListener {
    private final HelpListFragment f$0;
    private final String f$1;
    private final boolean f$2;
    private final String f$3;
    private final String f$4;

    public HelpRowClickListener(HelpListFragment helpListFragment, String str, boolean z, String str2, String str3) {
        this.f$0 = helpListFragment;
        this.f$1 = str;
        this.f$2 = z;
        this.f$3 = str2;
        this.f$4 = str3;
    }

    @Override
    public final void onClick(View view) {
        HelpListFragment.onHelpRowClick(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
