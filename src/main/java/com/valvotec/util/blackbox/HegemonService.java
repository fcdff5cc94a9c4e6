/*
 * Declares a wake-state intent service named "HegemonService" whose work handler is empty, so
 * delivered intents do nothing.
 */
package com.valvotec.util.blackbox;

import android.content.Context;
import android.content.Intent;

import com.valvotec.main.WakeStateIntentService;

public class HegemonService extends WakeStateIntentService {
    public HegemonService() {
        super("HegemonService");
    }
    /**
     * The context argument is ignored.
     */
    public HegemonService(Context context) {
        super("HegemonService");
    }
    @Override
    protected void doWakefulWork(Intent intent) {
    }
}
