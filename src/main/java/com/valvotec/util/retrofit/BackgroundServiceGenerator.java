/*
 * Lazily created singleton generator that passes true, so its Retrofit callbacks run on a
 * single-thread executor; the first context fixes the base URL.
 */
package com.valvotec.util.retrofit;

import android.content.Context;

public class BackgroundServiceGenerator extends ServiceGenerator {
    public static BackgroundServiceGenerator instance;

    private BackgroundServiceGenerator(Context context) {
        super(true, context);
    }

    public static BackgroundServiceGenerator getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundServiceGenerator(context);
        }
        return instance;
    }

}
