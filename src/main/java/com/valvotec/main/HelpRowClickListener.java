/*
 * One instance is created per help row and captures that row's values, so a shared static handler
 * on the fragment can tell which row was tapped.
 */
package com.valvotec.main;

import android.view.View;

/**
 * Keeps the five values given to the constructor and, on click, passes them in the same order
 * along with the clicked view to HelpListFragment.onHelpRowClick.
 */
public final class HelpRowClickListener implements View.OnClickListener {
    private final HelpListFragment fragment;
    private final String helpItem;
    private final boolean isTablet;
    private final String key;
    private final String rowText;

    public HelpRowClickListener(HelpListFragment fragment, String helpItem, boolean isTablet, String key, String rowText) {
        this.fragment = fragment;
        this.helpItem = helpItem;
        this.isTablet = isTablet;
        this.key = key;
        this.rowText = rowText;
    }

    @Override
    public final void onClick(View view) {
        // The handler is static, so the fragment is passed as an explicit argument; the listener
        // keeps a reference to it while the listener is attached to the row.
        HelpListFragment.onHelpRowClick(this.fragment, this.helpItem, this.isTablet, this.key, this.rowText, view);
    }
}
