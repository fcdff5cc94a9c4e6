/*
 * Opens the host's time-zone picker for a DriverLog record that has one "Time Zone" field. It then
 * taps the Hawaii row and checks that the entry form it returns to stores a value that
 * ApplicationUtil can map back to a zone id. This ties the picker's stored text to the lookup used
 * elsewhere, so changing either side alone fails here.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The time-zone picker, opened by the host for a record's zone field. */
@RunWith(RobolectricTestRunner.class)
public class SelectTimeZoneFragmentTest {

    @Test
    public void pickedZoneIsStoredAsAnAbbreviationTheLookupsKnow() {
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("Time Zone", "STRING", "Time zone", "", "0"));
        // The trailing "edit" is the action the returned form should carry; the other arguments
        // are left empty for this test.
        host.getTimeZone("DriverLog", "u-1", fields, new ArrayList<Field>(), new ArrayList<String>(), "", "", "0", "", "",
                "", "", "", "edit");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = host.findViewById(R.id.dynamiczonfields);
        // The picker builds one row per zone into dynamiczonfields; the test expects exactly 13.
        assertEquals(13, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows are matched by the start of their title, so a title change that keeps the
            // "Hawaii" prefix still passes.
            if (((TextView) row.findViewById(R.id.maintitle)).getText().toString().startsWith("Hawaii")) {
                // The click goes to the row's genralfields child, not to the row itself.
                row.findViewById(R.id.genralfields).performClick();
            }
        }
        android.os.Bundle entry = InspectionOdometerTest.form(host);
        assertEquals("edit", entry.getString("action"));
        // The stored field value must resolve through getTimeZoneId to "Pacific/Honolulu".
        assertEquals("Pacific/Honolulu", new ApplicationUtil(host).getTimeZoneId(InspectionOdometerTest.field(entry, "Time Zone")));
    }
}
