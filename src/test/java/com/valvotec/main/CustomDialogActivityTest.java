/*
 * Inserts a telemetry row like the dashboard's manual one, opens the remark dialog on its uuid,
 * and presses update twice. The first press, with a blank remark, must leave the dialog open with
 * a field error. The second, with text, must append the remark and reset synced.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.valvotec.util.IDDLDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remark dialog of a manual telemetry record, as the dashboard opens it. */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogActivityTest {

    @Test
    public void remarkIsSavedOnTheManualTelemetryRecordAndEmptyIsRefused() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The record the dashboard's manual telemetry button writes (remark "Manually Created", synced).
        String recordId = "t-1";
        // The row starts with synced '1' and remark Manually Created, so the later values show
        // exactly what the update changed.
        IDDLDbAdapter.getInstance(ctx).execSQL("INSERT INTO Telemetry (uuid, created, modified, owner, source, synced, Remarks)"
                + " VALUES ('t-1', '2026-05-04T10:00:00.000Z', '2026-05-04T10:00:00.000Z', 'o', 's', '1', 'Manually Created')");

        Intent intent = new Intent(ctx, CustomDialogActivity.class).putExtra("TelemetryRecordId", recordId);
        CustomDialogActivity dialog = Robolectric.buildActivity(CustomDialogActivity.class, intent).setup().get();
        EditText remark = dialog.findViewById(R.id.editTextValue);
        // A remark of only spaces counts as empty, so the update is refused and the dialog stays
        // open.
        remark.setText("   ");
        dialog.findViewById(R.id.updateBtn).performClick();
        assertEquals("Please enter remark", remark.getError().toString());
        assertFalse(dialog.isFinishing());

        remark.setText("tire check");
        dialog.findViewById(R.id.updateBtn).performClick();
        assertTrue(dialog.isFinishing());
        Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT Remarks, synced FROM Telemetry WHERE uuid = ?", new String[]{recordId});
        assertTrue(c.moveToFirst());
        // The new remark is appended after the old one with a space: "Manually Created" + " " +
        // "tire check".
        assertEquals("Manually Created tire check", c.getString(0));
        // After the edit, synced goes back to "0".
        assertEquals("0", c.getString(1));
        c.close();
    }
}
