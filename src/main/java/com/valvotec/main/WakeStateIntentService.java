/*
 * Base class for IntentServices that wraps each doWakefulWork call in a partial wake lock, tagged
 * with the subclass's simple name, so the CPU keeps running while the screen may be off. Because
 * onHandleIntent is final, subclasses put their work in doWakefulWork; IntentService runs the
 * intents one at a time on its worker thread.
 */
package com.valvotec.main;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the CPU awake (partial wake lock) while it does its work.
 */
public abstract class WakeStateIntentService extends IntentService {

    public WakeStateIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();
        try {
            doWakefulWork(intent);
        } finally {
            // Released in finally so an exception from doWakefulWork does not leave the lock held.
            wakeLock.release();
        }
    }
}
