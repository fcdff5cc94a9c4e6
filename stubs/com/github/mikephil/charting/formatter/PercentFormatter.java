// Stands in for com.github.mikephil.charting.formatter.PercentFormatter (MPAndroidChart, not
// served): value labels as percentages; the stand-in chart draws no value labels.
package com.github.mikephil.charting.formatter;

/**
 * This stub has no format method; MPAndroidChart's PercentFormatter formats a value as a
 * percentage with a percent sign.
 */
public class PercentFormatter {
}
