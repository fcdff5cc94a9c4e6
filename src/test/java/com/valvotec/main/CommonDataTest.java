/*
 * Writes one driver-log record through CommonData and reads it back from the DriverLog table. It
 * then runs clearData and checks which tables and settings that removes, resets or keeps.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The driver-log record helper and the log-out clean-up the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonDataTest {

    @Test
    public void driverLogRecordThenClearData() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPrefUtil.setSetting(ctx, "Location", "Chicago, IL");
        // A rule value is set only so that its removal by clearData can be seen.
        SharedPrefUtil.setSetting(ctx, "rule", "canada_standard");
        CommonData data = new CommonData(ctx);
        String uuid = data.createDriverLogRecord("On Duty", "1234", "Auto");

        Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT * FROM DriverLog WHERE uuid = ?", new String[]{uuid});
        assertTrue(c.moveToFirst());
        assertEquals("On Duty", c.getString(c.getColumnIndex("Type_Driver_Log")));
        assertEquals("1234", c.getString(c.getColumnIndex("Odometer")));
        // Location is stored inside a larger string, so only the quoted value is checked.
        assertTrue(c.getString(c.getColumnIndex("Location")).contains("\"Chicago, IL\""));
        // The "Auto" argument yields origin "1", and the status is "1" as well.
        assertEquals("1", c.getString(c.getColumnIndex("Event_Record_Origin")));
        assertEquals("1", c.getString(c.getColumnIndex("Event_Record_Status")));
        c.close();

        data.clearData();
        // No sqlite_master row named DriverLog means clearData dropped the table.
        Cursor tables = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT name FROM sqlite_master WHERE name = 'DriverLog'", null);
        assertFalse(tables.moveToFirst());
        tables.close();
        // rule is emptied, setting_Sync is reset to "4", and Location is kept.
        assertEquals("", SharedPrefUtil.getSetting(ctx, "rule", ""));
        assertEquals("4", SharedPrefUtil.getSetting(ctx, "setting_Sync", ""));
        assertEquals("Chicago, IL", SharedPrefUtil.getSetting(ctx, "Location", ""));
    }
}
