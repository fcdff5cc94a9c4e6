/*
 * Callbacks to start a view drag, track it over a ListView, and stop it.
 */
package com.valvotec.main;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onStartDrag(View ob);
    void onDrag(int x, int y, ListView listView);
    void onStopDrag(View ob);
}
