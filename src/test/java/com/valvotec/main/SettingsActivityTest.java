/*
 * Checks the retention presets on the settings screen against values written straight to the
 * settings store. The One Week preset should zero the log and telemetry settings and leave the
 * alerts value alone. All Default should write the default values and record which preset was
 * chosen.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen as the More tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void presetsWriteTheRetentionSettings() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Without the defaults the keys the presets touch would be absent, and the untouched
        // alerts value could not be told apart from an unset one.
        SharedPrefUtil.setDefaultSettings(ctx, false); // as the splash does on a first start
        // A non-default alerts value, so the test can show that One Week leaves it alone while All
        // Default resets it to 5.
        SharedPrefUtil.setSetting(ctx, "setting_AlertsRecal", "2");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)).setup().get();

        // The click writes the settings synchronously, so they are read right after it without
        // idling.
        settings.findViewById(R.id.oneWeek).performClick();
        assertEquals("0", SharedPrefUtil.getSetting(ctx, "setting_DriverLog", ""));
        assertEquals("0", SharedPrefUtil.getSetting(ctx, "setting_Telemetry", ""));
        assertEquals("2", SharedPrefUtil.getSetting(ctx, "setting_AlertsRecal", ""));

        settings.findViewById(R.id.allDefault).performClick();
        assertEquals("3", SharedPrefUtil.getSetting(ctx, "setting_DriverLog", ""));
        assertEquals("1", SharedPrefUtil.getSetting(ctx, "setting_Telemetry", ""));
        assertEquals("5", SharedPrefUtil.getSetting(ctx, "setting_AlertsRecal", ""));
        // All Default also records its own name under "default_setting".
        assertEquals("AllDefault", SharedPrefUtil.getSetting(ctx, "default_setting", ""));
    }
}
