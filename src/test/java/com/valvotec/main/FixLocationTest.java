/*
 * Checks the Help screen's "Fix Location Records" button. The test seeds two DriverLog rows with
 * blank place names and swaps the platform Geocoder for a shadow that only knows Portland. The row
 * owned by owner-1 should get the place name in both locationName and the Location text, and its
 * synced flag should drop to 0. The row moved to owner-2 should stay untouched. With no active
 * network the button only shows a toast and writes nothing.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Help's "Fix Location Records" names the driver's records' places through the geocoder and queues them for sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixLocationTest.OnePlace.class)
public class FixLocationTest {

    /** The geocoder knows one place, Portland, Oregon, both ways. */
    @Implements(Geocoder.class)
    public static class OnePlace {
        /**
         * Ignores the coordinates and the max count, so every reverse lookup names the same single
         * place.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return portland();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Matches on a prefix only; any other name gets an empty list, never null.
            return name.startsWith("Portland") ? portland() : new ArrayList<>();
        }

        /**
         * Builds a new list on each call, so a caller that changes the result cannot affect later
         * answers.
         */
        private static List<Address> portland() {
            Address a = new Address(Locale.US);
            a.setLocality("Portland");
            a.setAdminArea("Oregon");
            a.setLatitude(45.52);
            a.setLongitude(-122.68);
            List<Address> list = new ArrayList<>();
            list.add(a);
            return list;
        }
    }

    @Test
    public void namesTheDriversRecordsAndLeavesOthersAlone() {
        Context context = RuntimeEnvironment.getApplication();
        // These settings are stored before either createDriverLogRecord call runs.
        SharedPrefUtil.setSetting(context, "OWNER ", "owner-1");
        SharedPrefUtil.setSetting(context, "ZoneID", "GMT");
        SharedPrefUtil.setSetting(context, "Latitude", "45.6");
        SharedPrefUtil.setSetting(context, "Longitude", "-122.6");
        String mine = new CommonData(context).createDriverLogRecord("On Duty", "0", "Manual");
        String theirs = new CommonData(context).createDriverLogRecord("Driving", "0", "Manual");
        IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
        // Blanks every row's name, stores the coordinates with an empty name in Location, and
        // marks every row synced, so a later synced='0' shows the pass rewrote that row.
        db.execSQL("UPDATE DriverLog SET locationName='', Location='[45.6,-122.6,\"\"]', synced='1'");
        // Moves the second row to another owner and clears its MWEditAccess; the pass is expected
        // to leave this row as it is.
        db.execSQL("UPDATE DriverLog SET owner='owner-2', MWEditAccess='' WHERE uuid='" + theirs + "'");

        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        host.getHelp();
        // Runs the fragment work that getHelp queued, so the button exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.btn_fixLocationRecords).performClick();
        assertEquals("Location Updated Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("Portland, Oregon|0", row(db, mine, "locationName") + "|" + row(db, mine, "synced"));
        String location = row(db, mine, "Location");
        // Drops the last two comma-separated fields of Location. With "[45.6,-122.6,\"Portland,
        // Oregon\",a,b]", the outer lastIndexOf finds the comma before b and the inner one finds
        // the comma before a, leaving the coordinates and name. The full string is the failure
        // message.
        assertEquals(location, "[45.6,-122.6,\"Portland, Oregon\"", location.substring(0, location.lastIndexOf(',', location.lastIndexOf(',') - 1)));
        assertEquals("|1", row(db, theirs, "locationName") + "|" + row(db, theirs, "synced"));

        // Offline the pass is refused.
        db.execSQL("UPDATE DriverLog SET locationName='' WHERE uuid='" + mine + "'");
        // With a null active network the activity sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.findViewById(R.id.btn_fixLocationRecords).performClick();
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());
        // The name blanked just above is still blank, so nothing was geocoded offline.
        assertEquals("", row(db, mine, "locationName"));
    }

    /**
     * Reads one column of the row with the given uuid. The column name is concatenated because SQL
     * cannot bind identifiers. The moveToFirst result is not checked, so the row must exist.
     */
    private static String row(IDDLDbAdapter db, String uuid, String column) {
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM DriverLog WHERE uuid=?", new String[]{uuid})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
