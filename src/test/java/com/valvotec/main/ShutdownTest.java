/*
 * Sends the system shutdown broadcast and checks that the app's receiver clears the plug-in state
 * it finds in the settings. STATUS goes from "Connected" to "Disconnected", ELD to "false" and
 * VehicleStatus to empty. The state is set only in the settings, so the receiver must act on those
 * values alone.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's shutdown broadcast, to the receiver the app registers at start, marks the plug-in disconnected. */
@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {

    @Test
    public void shutdownDisconnectsThePlugIn() {
        Context context = RuntimeEnvironment.getApplication();
        // Each preset value differs from what the receiver should leave, so an unchanged key fails
        // its assertion.
        SharedPrefUtil.setSetting(context, "STATUS", "Connected");
        SharedPrefUtil.setSetting(context, "ELD", "true");
        SharedPrefUtil.setSetting(context, "VehicleStatus", "Driving");
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Waits up to a second in case the receiver's work is posted to the looper; the result is
        // not checked, and the assertions below report the failure.
        ServerCalls.await(1, () -> "Disconnected".equals(SharedPrefUtil.getSetting(context, "STATUS", "")));
        assertEquals("Disconnected", SharedPrefUtil.getSetting(context, "STATUS", ""));
        assertEquals("false", SharedPrefUtil.getSetting(context, "ELD", ""));
        assertEquals("", SharedPrefUtil.getSetting(context, "VehicleStatus", ""));
    }
}
