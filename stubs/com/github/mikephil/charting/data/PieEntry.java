// Stands in for com.github.mikephil.charting.data.PieEntry (MPAndroidChart, not served): the value
// and label of one slice.
package com.github.mikephil.charting.data;

public class PieEntry {
    final float value;
    final String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }
}
