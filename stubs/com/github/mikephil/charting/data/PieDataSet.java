// Stands in for com.github.mikephil.charting.data.PieDataSet (MPAndroidChart, not served): the
// slices of a pie and their colours, used in turn.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {
    final List<PieEntry> entries;
    final String label;
    int[] colors = {0xFF8CEAFF};

    public PieDataSet(List<PieEntry> entries, String label) {
        // The list is kept as given; MPAndroidChart replaces a null list with an empty one and
        // computes min and max here, and this stub does neither.
        this.entries = entries;
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setColor(int color) {
        colors = new int[] {color};
    }

    /** Value lines lead to value labels outside the slices, which this stand-in does not draw. */
    public void setValueLineWidth(float width) {
    }

    /** Colour of slice index, the colours used in turn. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public int getEntryCount() {
        return entries.size();
    }

    public float getValue(int index) {
        return entries.get(index).value;
    }
}
