// Stands in for com.github.mikephil.charting.components.Legend (MPAndroidChart, not served): the
// stand-in chart draws no legend, so enabling or disabling it changes nothing.
package com.github.mikephil.charting.components;

public class Legend {
    /**
     * Ignores the flag; in MPAndroidChart this turns drawing of the chart's legend on or off.
     */
    public void setEnabled(boolean enabled) {
    }
}
