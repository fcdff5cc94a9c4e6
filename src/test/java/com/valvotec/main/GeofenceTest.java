/*
 * Tests that a geofence crossing is recorded. A GEOFence record is created, centred at 45.0,-75.0
 * with a radius of 500, and the location service is started. Two simulated GPS fixes follow: the
 * first is 0.02 degrees of latitude (about 2.2 km) from the centre, and the second is 0.001
 * degrees (about 110 m) away. The test waits for the service to count the first fix before sending
 * the second. It then expects an Arrived GEOFenceActivity row and a link row whose source is the
 * fence's uuid.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

/** GPS fixes crossing a GEOFence give a GEOFenceActivity record linked to the fence. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @Test
    public void crossingIntoAFenceRecordsArrival() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Clears black-box values left by earlier tests in the same process.
        BlackBoxValues.INSTANCE.resetAllValues(ctx);
        SharedPrefUtil.setSetting(ctx, "OWNER ", "owner-1");
        SharedPrefUtil.setSetting(ctx, "SOURCE", "owner-1");
        EldSupport.eldTab();
        ArrayList<Field> fence = new ArrayList<>();
        fence.add(field("Name", "Depot"));
        fence.add(field("Radius", "500"));
        fence.add(field("Warning_Distance", "0"));
        fence.add(field("Alert", "Arrival or Departure"));
        fence.add(field("Center_Location", "[45.0,-75.0]"));
        // "fence-1" is the uuid the link row is later expected to name.
        new Common().createOrModifyTable("GEOFence", fence, "owner-1", "owner-1", "fence-1", "new", "", "", "", "",
                "0", "0", "0", "", "", 0, "", "", "0", "0", "0", "0");

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationService.getInstance(ctx).registerForLocationUpdates();
        // Runs the main-thread work posted by the registration before any fix is sent.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        Shadows.shadowOf(lm).simulateLocation(gps(45.02, now));
        // A counter of 1 shows the outside fix was handled, so the next fix is seen as a move from
        // outside to inside.
        assertTrue(await(() -> "1".equals(SharedPrefUtil.getSetting(ctx, "LocationService_UsageCounter", ""))));
        // The second fix is stamped one minute after the first.
        Shadows.shadowOf(lm).simulateLocation(gps(45.001, now + 60_000));
        assertTrue(await(() -> "Arrived".equals(DutyStatusTest.last(ctx, "SELECT Type FROM GEOFenceActivity"))));
        assertEquals("fence-1", DutyStatusTest.last(ctx, "SELECT source_uuid FROM link WHERE name = 'GEOFenceActivity'"));
    }

    /**
     * Builds a fence field that stores every value as STRING / Text.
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
     * Builds a GPS-provider fix at longitude -75.0, the fence centre's longitude, with 5 m
     * accuracy, so only the latitude changes the distance.
     */
    private static Location gps(double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-75.0);
        l.setAccuracy(5);
        l.setTime(time);
        return l;
    }

    /**
     * Polls for up to eight real seconds, running pending main-looper work before each check. It
     * returns false on timeout or interruption, which makes the calling assertTrue fail.
     */
    private static boolean await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
