// Stands in for com.github.mikephil.charting.data.PieData (MPAndroidChart, not served): the data
// set of a PieChart. The value-label settings are not kept because this stand-in draws slices
// without value labels (the app turns them off).
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /**
     * These value-label setters do nothing in this stub; in MPAndroidChart they apply the setting
     * to every data set of the chart.
     */
    public void setValueFormatter(PercentFormatter formatter) {
    }

    public void setValueTextSize(float size) {
    }

    public void setValueTextColor(int color) {
    }

    public void setValueTypeface(Typeface typeface) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
