/*
 * Converts dp to pixels for the overlay; at density 2.0, 20 dp gives 40 pixels.
 */
package com.valvotec.CustomProgressHUD;

import android.content.Context;

class Helper {

    /**
     * Converts density-independent pixels to screen pixels for the given context's display.
     */
    public static float dpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
