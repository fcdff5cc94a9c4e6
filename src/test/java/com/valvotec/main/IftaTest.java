/*
 * Tests the IFTA screens once the driver has an IFTA subscription. One test walks from the More
 * screen through the IFTA log to the record-type chooser. It checks that choosing fuel opens the
 * entry form with IFTA Type set to Fuel and a Fuel field present. The other test creates a manual
 * border crossing from the stored location, adds an Indiana crossing and a fuel row directly in
 * SQLite, and checks per-state miles and fuel in the distance summary.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The IFTA screens, reached behind the IFTA subscription. */
@RunWith(RobolectricTestRunner.class)
public class IftaTest {
    /**
     * As a JUnit rule it wraps each test, so each test gets its own server.
     */
    @Rule
    public final Backend server = Backend.create();

    /**
     * Runs pending main-thread work first, so the previous click's fragment change is committed
     * before the container is read.
     */
    private static View pane(MainFragmentActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    @Test
    public void recordTypeChooserStartsAFuelRecord() throws Exception {
        Context ctx = EldSupport.signedIn(server, "IFTA");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(ctx, MainFragmentActivity.class).putExtra("more", "more")).setup().get();
        View more = pane(host);
        // The IFTA entry is visible on More only with the subscription in place.
        assertEquals(View.VISIBLE, more.findViewById(R.id.IFTA).getVisibility());
        more.findViewById(R.id.IFTA).performClick();
        pane(host).findViewById(R.id.iftaLogBtn).performClick();
        pane(host).findViewById(R.id.typefuel).performClick();

        Bundle entry = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments();
        assertEquals("IFTA", entry.getString("activity"));
        // The form's fields travel in the arguments under "FIELDS-KEYS".
        ArrayList<Field> fields = entry.getParcelableArrayList("FIELDS-KEYS");
        String type = null;
        boolean fuel = false;
        for (Field f : fields) {
            if (f.name.equals("IFTA Type")) type = f.val;
            fuel |= f.name.equals("Fuel");
        }
        assertEquals("Fuel", type);
        assertTrue(fuel);
    }

    @Test
    public void manualBorderCrossingAndDistanceSummary() throws Exception {
        Context ctx = EldSupport.signedIn(server, null);
        EldSupport.subscribe(server, ctx, EldSupport.EMAIL, "IFTA", "Admin Portal", 30);
        // The expected state, Illinois, and odometer, 1000, come from this location and the
        // Driving status.
        SharedPrefUtil.setSetting(ctx, "Location", "Springfield, IL");
        ReportsSupport.addStatus(ctx, "Driving", "1000");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        host.getEntries("IFTA");
        pane(host).findViewById(R.id.refresBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Manually Creating IFTA Border Crossing Record", ShadowToast.getTextOfLatestToast());
        android.database.sqlite.SQLiteDatabase db = IDDLDbAdapter.getInstance(ctx).open().getWritableDatabase();
        // [State/Prov] is bracketed because of the slash in the column name.
        Cursor c = db.rawQuery("SELECT [State/Prov], Odometer, uuid FROM IFTA WHERE IFTA_Type = 'Border Crossing'", null);
        assertTrue(c.moveToFirst());
        assertEquals("Illinois", c.getString(0));
        assertEquals("1000", c.getString(1));
        String first = c.getString(2);
        c.close();

        // The truck then crosses into Indiana at 1150 and fuels there (rows as the IFTA form saves them).
        db.execSQL("UPDATE IFTA SET Links = '{\"Vehicle\":\"veh-1\"}', Equipment_Number = 'T-1' WHERE uuid = ?", new Object[]{first});
        // SQLite rejects ADD COLUMN for a column that already exists, so the table must not have
        // Fuel yet.
        db.execSQL("ALTER TABLE IFTA ADD COLUMN Fuel");
        for (String[] row : new String[][]{{"bc-2", "Border Crossing", "1150", ""}, {"fuel-1", "Fuel", "1150", "40 Gal"}}) {
            // Each pass copies the first crossing into a temporary table, changes its identity
            // fields, inserts it back and drops the copy. The new row therefore shares every other
            // column, in the same order that INSERT ... SELECT * needs. Both copies get the first
            // row's Start plus one second.
            db.execSQL("CREATE TEMP TABLE copy AS SELECT * FROM IFTA WHERE uuid = ?", new Object[]{first});
            db.execSQL("UPDATE copy SET uuid = ?, IFTA_Type = ?, Odometer = ?, Fuel = ?, [State/Prov] = 'Indiana',"
                    + " Start = strftime('%Y-%m-%dT%H:%M:%fZ', Start, '+1 seconds')", new Object[]{row[0], row[1], row[2], row[3]});
            db.execSQL("INSERT INTO IFTA SELECT * FROM copy");
            db.execSQL("DROP TABLE copy");
        }
        host.getIFTA_DistanceSum();
        ViewGroup sum = pane(host).findViewById(R.id.containerLayout);
        assertEquals("EQUIPMENT NUMBER: T-1\nVIN: ", ((TextView) sum.getChildAt(0)).getText().toString());
        View illinois = ReportsSupport.byText(sum, "Illinois"), indiana = ReportsSupport.byText(sum, "Indiana");
        assertNotNull(illinois);
        assertNotNull(indiana);
        // Illinois covers odometer 1000 to 1150, so 150 miles, with no fuel. The label's
        // grandparent is the state's row.
        assertEquals("150.00 Mi", MonthlySummaryTest.text((View) illinois.getParent().getParent(), R.id.textView1));
        assertEquals("0 Gal", MonthlySummaryTest.text((View) illinois.getParent().getParent(), R.id.textView2));
        assertEquals("40.00 Gal", MonthlySummaryTest.text((View) indiana.getParent().getParent(), R.id.textView2));
    }
}
