/*
 * Drives the app through its real entry path inside Robolectric. process stores the backend
 * address in the settings the app reads. start then runs the splash, advances the main looper so
 * its routing runs, and builds whichever activity the splash launched. process must come first,
 * since the splash routes from those settings.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvotec.util.SharedPrefUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;


/** Starts the app as Android does, with Robolectric as its host. */
public final class AppStart {

    private AppStart() {
    }

    /** Points the app's web-service setting at the backend stand-in. */
    public static Context process(String baseUrl) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefUtil.setSetting(context, "WebServiceBaseUrl", baseUrl);
        return context;
    }

    /** Launches the splash, lets it route, and returns the activity it started. */
    public static Activity start(String baseUrl) {
        process(baseUrl);
        ActivityController<DispatureActivity> splash = Robolectric.buildActivity(DispatureActivity.class).setup();
        // Three seconds of looper time lets the splash's delayed posts run, so the intent it
        // starts is recorded before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        // The routed activity is built with that same intent, so its extras reach it.
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
