/*
 * Builds the state the IFTA timer reads: settings that place the driver in Portland, Oregon, a
 * Driving log record, and one earlier Border Crossing in Washington. It then restarts the timer
 * through SynchronizationComponent and counts non-deleted crossings. Each run either waits briefly
 * for a crossing that must not appear or waits longer for one that must.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;

/** The auto-IFTA timer records a border crossing when a driving driver's state differs from the last crossing's. */
@RunWith(RobolectricTestRunner.class)
public class AutoIftaTest {

    @Test
    public void drivingIntoAnotherStateRecordsACrossingOnlyWhenAutoIftaIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        // In these settings setting_AutoIFTA "1" is the off value and "0" the on value, as the
        // timer runs below show.
        for (String[] s : new String[][]{{"OWNER ", "owner-1"}, {"SOURCE", "src-1"}, {"PASSWORD", "pw"}, {"ZoneID", "GMT"},
                {"Latitude", "45.52"}, {"Longitude", "-122.68"}, {"Location", "Portland, Oregon"}, {"setting_AutoIFTA", "1"}}) {
            SharedPrefUtil.setSetting(context, s[0], s[1]);
        }
        CommonData data = new CommonData(context);
        // The Driving record makes the driver count as driving for the timer.
        data.createDriverLogRecord("Driving", "1200", "Auto");
        ArrayList<Field> fields = data.getDefaultFields("IFTA");
        for (Field f : fields) {
            if (f.getName().equals("Start")) f.setVal(new DateTime(DateTimeZone.UTC).minusHours(1).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            if (f.getName().equals("IFTA Type")) f.setVal("Border Crossing");
            // Washington for the last crossing differs from the Oregon in the Location setting,
            // and that difference is what a new crossing needs.
            if (f.getName().equals("State/Prov")) f.setVal("Washington");
        }
        data.createOrModifyTable("IFTA", fields, "owner-1", "src-1", UUID.randomUUID().toString(), "new", "Vancouver, Washington", "", "", "",
                "-122.67", "45.63", "0", "", "", 0, "", "", "-122.67", "45.63", "0.0", "0.0");
        IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);

        // Auto IFTA off: the timer (restarted as a frequency change restarts it) records nothing.
        SynchronizationComponent.getInstance().startIftaTimer();
        // The await result is ignored; it only gives the timer two units of waiting to add a
        // crossing wrongly before the count is checked.
        ServerCalls.await(2, () -> crossings(db) > 1);
        assertEquals(1, crossings(db));

        SharedPrefUtil.setSetting(context, "setting_AutoIFTA", "0");
        SynchronizationComponent.getInstance().startIftaTimer();
        assertTrue(ServerCalls.await(10, () -> crossings(db) == 2));
        try (Cursor c = db.rawQuery("SELECT [State/Prov], Origin, synced FROM IFTA ORDER BY Start DESC LIMIT 1", null)) {
            c.moveToFirst();
            // The new crossing takes Oregon from the location setting, is marked Auto, and has
            // synced 0.
            assertEquals("Oregon|Auto|0", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        // Still in Oregon at the next tick: no second crossing.
        SynchronizationComponent.getInstance().startIftaTimer();
        ServerCalls.await(2, () -> crossings(db) > 2);
        assertEquals(2, crossings(db));
    }

    private static int crossings(IDDLDbAdapter db) {
        // deleted != 1 leaves out removed rows, so only live crossings are counted.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM IFTA WHERE IFTA_Type = 'Border Crossing' AND deleted != 1", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
