/*
 * Lazily created singleton generator that passes false, so Retrofit keeps its default callback
 * executor; the first context fixes the base URL.
 */
package com.valvotec.util.retrofit;

import android.content.Context;

public class ForegroundServiceGenerator extends ServiceGenerator {
    public static ForegroundServiceGenerator instance;

    private ForegroundServiceGenerator(Context context) {
        super(false, context);
    }

    public static ForegroundServiceGenerator getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundServiceGenerator(context);
        }
        return instance;
    }

}
