/*
 * Opens the inspection type screen directly through the host's getTypeOdometer with the default
 * IDDLInspection fields. It follows each button to the entry form and checks the Field values the
 * form receives in its arguments. One test shows that the start odometer defaults from the last
 * duty status and that Daily carries no odometer. The other seeds an earlier Pre-trip row and
 * shows that, with the midnight setting on, Record first asks for the midnight odometer, writes it
 * to that row, and only then opens the new form. Every helper idles the main looper first, because
 * the host commits fragment changes asynchronously.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The inspection type with its start odometer, and the midnight odometer a Pre-trip asks for when its setting is Yes, as the host opens them. */
@RunWith(RobolectricTestRunner.class)
public class InspectionOdometerTest {
    /**
     * The Robolectric application, passed to the database adapter, settings and CommonData calls,
     * so data seeded here is what the host reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private View open(MainFragmentActivity host, String uuid) {
        ArrayList<Field> fields = new CommonData(ctx).getDefaultFields("IDDLInspection");
        // Every blank string leaves its argument empty; the trailing "new" reaches the form as its
        // action, as the second test checks.
        host.getTypeOdometer("IDDLInspection", uuid, fields, new ArrayList<>(), new ArrayList<>(), "", "", "", "", "", "", "", "", "new");
        return shown(host).getView();
    }

    private static android.support.v4.app.Fragment shown(MainFragmentActivity host) {
        // Idling first lets a pending fragment transaction commit, so the container holds the
        // newest screen.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The arguments of the entry form the host shows. */
    static Bundle form(MainFragmentActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.Fragment form = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Fails here, rather than later on a null field lookup, if the host showed anything but
        // the entry form.
        assertEquals(LogEntryFragment.class, form.getClass());
        return form.getArguments();
    }

    /** Value of the named field in the form's entry. */
    static String field(Bundle entry, String name) {
        // Returns the first field with exactly that name. It returns null both when no field has
        // the name and when its value is null, so the assertNull checks below cannot tell these
        // cases apart.
        for (Field f : entry.<Field>getParcelableArrayList("FIELDS-KEYS")) if (f.name.equals(name)) return f.val;
        return null;
    }

    @Test
    public void typeAndStartOdometer() {
        ReportsSupport.addDriver(ctx, "Pat Driver");
        // The duty status odometer has three decimals; the screen shows it rounded to two, so
        // 12345.678 becomes 12345.68.
        ReportsSupport.addStatus(ctx, "On Duty", "12345.678");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        View screen = open(host, "ins-1");
        EditText odometer = screen.findViewById(R.id.odometeredittext);
        assertEquals("12345.68", odometer.getText().toString()); // the last duty status's odometer
        // The typed value, not the default, is what Record passes on to the form.
        odometer.setText("12400");
        screen.findViewById(R.id.recordedodometer).performClick();
        Bundle entry = form(host);
        // Pre-trip is the type the screen starts with, since no type button was pressed.
        assertEquals("Pre-trip", field(entry, "Type"));
        assertEquals("12400", field(entry, "Start odometer"));
        assertEquals("ins-1", entry.getString("LINK-UUID"));

        screen = open(host, "ins-1"); // the form replaced the type screen: open it again, as for the next inspection
        screen.findViewById(R.id.daily).performClick(); // Daily has no odometer: Skip becomes Continue
        Button skip = screen.findViewById(R.id.skipodometer);
        assertEquals("Continue", skip.getText().toString());
        skip.performClick();
        entry = form(host);
        assertEquals("Daily", field(entry, "Type"));
        assertNull(field(entry, "Odometer"));
        assertNull(field(entry, "Start odometer"));
    }

    @Test
    public void midnightOdometerIsStoredOnTheLatestPreTrip() {
        ArrayList<Field> fields = new CommonData(ctx).getDefaultFields("IDDLInspection");
        // Marking the seeded row a Pre-trip makes it the row the midnight odometer is written to.
        for (Field f : fields) if (f.name.equals("Type")) f.val = "Pre-trip";
        new CommonData(ctx).createOrModifyTable("IDDLInspection", fields, "owner-1", "src", "pre-1", "new", "", "2026-01-01T00:00:00.000Z", "",
                "2026-01-01T00:00:00.000Z", "0", "0", "0", "", "", 0, "", "", "0", "0", "0.0", "0.0");
        SharedPrefUtil.setSetting(ctx, "setting_MidNight_Odometer_Capture", "0"); // Yes: a Pre-trip's Record asks for it
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Record on the new inspection ins-2 goes to the midnight prompt instead of the form.
        open(host, "ins-2").findViewById(R.id.recordedodometer).performClick();
        assertEquals(MidnightOdometerFragment.class, shown(host).getClass());
        View screen = shown(host).getView();
        ((EditText) screen.findViewById(R.id.odometeredittext)).setText("123456");
        screen.findViewById(R.id.recorded).performClick();

        // The value lands on pre-1, not on ins-2, which is still being created; synced reads 0,
        // the unsynced state.
        Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT Midnight_odometer, synced FROM IDDLInspection WHERE uuid = 'pre-1'", null);
        assertTrue(c.moveToFirst());
        assertEquals("123456", c.getString(0));
        assertEquals("0", c.getString(1));
        c.close();
        // The new column is also described in attribute_metadata as a NUMBER attribute of pre-1.
        Cursor meta = IDDLDbAdapter.getInstance(ctx).rawQuery(
                "SELECT type FROM attribute_metadata WHERE uuid = 'pre-1' AND attributeName = 'Midnight_odometer'", null);
        assertTrue(meta.moveToFirst());
        assertEquals("NUMBER", meta.getString(0));
        meta.close();
        // After the prompt the flow resumes with the form for ins-2, still a new Pre-trip.
        Bundle entry = form(host);
        assertEquals("ins-2", entry.getString("uuid"));
        assertEquals("new", entry.getString("action"));
        assertEquals("Pre-trip", field(entry, "Type"));
    }
}
