// Stands in for com.github.mikephil.charting.animation.Easing (MPAndroidChart, not served).
package com.github.mikephil.charting.animation;

public class Easing {
    /**
     * Only this curve exists here, while the library offers many more easing options.
     */
    public enum EasingOption { EaseInOutQuad }
}
