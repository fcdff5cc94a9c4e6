/*
 * Runs MotionDetectionService end to end under Robolectric with a signed-in ELD account, a start
 * speed of 5 mph, a start time of 30 seconds, a Vehicle row and a Login telemetry record. Two
 * simulated GPS fixes at 13.4 m/s straddle the start time because Joda time is pushed 31 seconds
 * ahead between them. The test expects a Motion telemetry row and a BBDialogActivity start whose
 * ConfirmType is Motion. Black-box values are reset before each test, and afterwards the service
 * is stopped and Joda's clock is released so later tests see real time.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/** GPS speed without ELD running, with an ELD subscription and an assigned truck, gives the "Motion" record and dialog. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {

    @Rule
    public final Backend server = Backend.create();

    @Before
    public void setUp() throws Exception {
        // BlackBoxValues is a shared INSTANCE, so values left by an earlier test would otherwise
        // carry into this one.
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The service comes from getInstance and outlives a single test, so it is stopped here to
        // keep later tests from receiving its updates.
        MotionDetectionService.getInstance(RuntimeEnvironment.getApplication()).stopMotionDetection();
        // This undoes the fixed Joda millis set during the test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void drivingWithoutEldGivesMotionRecordAndDialog() throws Exception {
        Context ctx = EldSupport.signedIn(server, "ELD");
        SharedPrefUtil.setSetting(ctx, "ELD_StartSpeed", "5 mph");
        SharedPrefUtil.setSetting(ctx, "ELD_StartTime", "30 Seconds");
        MainFragmentActivity tab = EldSupport.eldTab();
        // The owner read from settings fills every owner argument of the vehicle row below, and it
        // is empty when the key is unset.
        String owner = SharedPrefUtil.getSetting(ctx, "OWNER ", "");
        List<Field> fields = new ArrayList<>();
        fields.add(field("Name", "Truck 7"));
        fields.add(field("Type", "Truck"));
        // This creates a Vehicle row named Truck 7 of type Truck, which gives the account its
        // truck. The field list is copied into a new ArrayList before it is passed.
        new Common().createOrModifyTable("Vehicle", new ArrayList<>(fields), owner, owner, "", "new", "", "", "", "",
                "0", "0", "0", "", "", 0, owner, owner, "0", "0", "0", "0");

        new ApplicationUtil(ctx).createTelemetryRecord(ctx, "Login", "", "Mi/h", "Units Gal", "Auto", "", LoggerFactory.getLogger("BB_LOGS")); // as the log-in leaves it
        // Fine location is granted before init so that the service can register for GPS updates.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        MotionDetectionService.getInstance(ctx).init();
        // Idling runs the work that init posted to the main looper before the first fix arrives.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The GPS test provider must be enabled, or the simulated fixes would not be delivered.
        lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).simulateLocation(gps(13.4f));          // 30 mph: the start time begins
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Joda time moves 31 seconds ahead, one second past the "30 Seconds" start time. The
        // second fix still carries System time from gps(), so only Joda-based timing sees the
        // jump.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 31_000);
        Shadows.shadowOf(lm).simulateLocation(gps(13.4f));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The query returns a row only if the second fix produced a Motion record.
        assertEquals("Motion", DutyStatusTest.last(ctx, "SELECT Type FROM Telemetry WHERE Type = 'Motion'"));
        Intent dialog = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities may have been started first, so started intents are drained until the
        // BBDialogActivity one appears or none are left.
        while (dialog != null && !BBDialogActivity.class.getName().equals(dialog.getComponent().getClassName())) {
            dialog = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(dialog);
        assertEquals("Motion", dialog.getStringExtra("ConfirmType"));
    }

    /**
     * Builds a plain text field with type STRING and extended type Text, in the shape
     * createOrModifyTable takes.
     */
    private static Field field(String name, String value) {
        Field f = new Field();
        f.name = name;
        f.type = "STRING";
        f.extendedtype = "Text";
        f.val = value;
        return f;
    }

    /**
     * Coordinates are fixed, so only speed varies between fixes. The timestamp is the wall clock,
     * not the Joda clock.
     */
    private static Location gps(float metresPerSecond) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.0);
        l.setLongitude(-75.0);
        l.setSpeed(metresPerSecond);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
