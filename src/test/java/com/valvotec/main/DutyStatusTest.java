/*
 * Robolectric tests that set plug-in values on the shared BlackBoxValues singleton and feed them
 * through BlackBoxHelper.sendDataToTrigger and setIgnitionOff. They then read the resulting
 * DriverLog, History and Telemetry rows and the settings. Time is moved with Joda's fixed clock,
 * and the helper last() is shared with EldDisconnectTest.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Automatic duty status from the plug-in's values, as a box driver hands them to BlackBoxHelper. */
@RunWith(RobolectricTestRunner.class)
public class DutyStatusTest {

    @Rule
    public final Backend server = Backend.create();

    @Before
    public void setUp() throws Exception {
        // BlackBoxValues.INSTANCE is shared by all tests, so its values are reset before each one.
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Restoring the system clock keeps a fixed Joda time from leaking into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void movingPastStartSpeedLogsDrivingAndIgnitionOffLogsOnDuty() throws Exception {
        Context ctx = EldSupport.signedIn(server, "ELD");
        SharedPrefUtil.setSetting(ctx, "ELD", "true");
        EldSupport.eldTab();
        BlackBoxValues values = BlackBoxValues.INSTANCE;
        BlackBoxHelper helper = new BlackBoxHelper(ctx);
        values.vehicleSpeed = 10;
        helper.sendDataToTrigger();
        // A single reading at speed 10 logs no status yet.
        assertEquals(null, last(ctx, "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC"));
        // Freezing the Joda clock 61 seconds ahead and sending the same speed again is what logs
        // Driving and the Vehicle Started entry.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 61_000);
        helper.sendDataToTrigger();
        assertEquals("Driving", last(ctx, "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC"));
        assertEquals("Vehicle Started", last(ctx, "SELECT Type FROM History WHERE deleted != 1 ORDER BY Time DESC"));

        helper.setIgnitionOff();
        // Excluding Driving picks out the status that ignition off added. Ignition off also sets
        // DrivingStatus to On Duty.
        assertEquals("On Duty", last(ctx, "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND Type_Driver_Log != 'Driving'"));
        assertEquals("Vehicle Stopped", last(ctx, "SELECT Type FROM History WHERE deleted != 1 AND Type != 'Vehicle Started'"));
        assertEquals("On Duty", SharedPrefUtil.getSetting(ctx, "DrivingStatus", ""));
    }

    @Test
    public void withoutSubscriptionNothingIsLogged() throws Exception {
        Context ctx = EldSupport.signedIn(server, null);
        SharedPrefUtil.setSetting(ctx, "ELD", "true");
        // STATUS starts as Connected so the test can show it being reset.
        SharedPrefUtil.setSetting(ctx, "STATUS", "Connected");
        EldSupport.eldTab();
        BlackBoxValues.INSTANCE.vehicleSpeed = 40;
        BlackBoxHelper helper = new BlackBoxHelper(ctx);
        helper.sendDataToTrigger();
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 61_000);
        helper.sendDataToTrigger();
        // Without a subscription, the same two readings 61 seconds apart log no status. Instead,
        // the plug-in is marked Disconnected and not connected, and an Error telemetry row is
        // written.
        assertEquals(null, last(ctx, "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1"));
        assertEquals("Disconnected", SharedPrefUtil.getSetting(ctx, "STATUS", ""));
        assertFalse(BlackBoxValues.INSTANCE.isConnected);
        assertEquals("Error", last(ctx, "SELECT Type FROM Telemetry WHERE Type = 'Error'"));
    }

    /**
     * Returns the first column of the first row, or null when there is no row. " LIMIT 1" is
     * appended, so the callers' SQL must not carry its own LIMIT.
     */
    static String last(Context ctx, String sql) {
        Cursor c;
        try {
            c = IDDLDbAdapter.getInstance(ctx).rawQuery(sql + " LIMIT 1", null);
        } catch (android.database.sqlite.SQLiteException noTableYet) {
            return null;
        }
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The cursor is closed even when getString throws.
            if (c != null) c.close();
        }
    }
}
