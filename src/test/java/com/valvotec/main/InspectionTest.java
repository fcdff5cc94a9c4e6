/*
 * Drives the inspections tab through the UI. checklist sets the owner, creates a vehicle, picks
 * Pre-trip with a typed odometer, chooses the vehicle from the equipment list and opens its
 * checklist, returning the uuid the host assigned. The test then passes the checklist, saves, and
 * confirms the stored Result. InspectionFailTest reuses checklist for its failure path.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A pre-trip inspection of a vehicle goes through its checklist; passing it saves the inspection as passed. */
@RunWith(RobolectricTestRunner.class)
public class InspectionTest {

    /** Starts a pre-trip inspection of a new vehicle from the inspections tab and opens its checklist; returns the inspection's uuid */
    static String checklist(MainFragmentActivity a) {
        // The settings key ends with a space; the owner is read back under that exact key
        // elsewhere too.
        SharedPrefUtil.setSetting(a, "OWNER ", "owner-1");
        VehicleChoiceTest.vehicle("Truck 7", "Tractor", "WA-123", "1HGCM82633A004352");
        RecordTest.click(a, R.id.inspectiontab);
        RecordTest.click(a, R.id.newbtn);
        RecordTest.click(a, R.id.pretrip);
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.odometeredittext)).setText("120500");
        RecordTest.click(a, R.id.recordedodometer);
        RecordTest.click(a, R.id.eqp);
        ListView list = HubTest.shown(a).getView().findViewById(R.id.listview);
        // Picks the first row, which must be the vehicle created above; the click posts work, so
        // the looper is idled before the arguments are read.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Read while this form is shown, before the checklist screen replaces it.
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        RecordTest.click(a, R.id.performinspectionfield);
        return uuid;
    }

    @Test
    public void passedChecklistSavesTheInspection() {
        MainFragmentActivity a = HubTest.hub(""); // the dashboard writes the sections' sort columns
        String uuid = checklist(a);
        assertEquals(GenralFragment.class, HubTest.shown(a).getClass());
        // The first argument is only the failure message, printing the screen's texts.
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()), RecordTest.texts(HubTest.shown(a).getView()).contains("Driver's License|"));
        RecordTest.click(a, R.id.btn_inspection_pass);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.save);
        // RecordTest.dialogs() is only the message shown if the assertion fails.
        assertEquals(RecordTest.dialogs(), LogEntryDetailFragment.class, HubTest.shown(a).getClass());
        // A passed inspection stores Result as 1.
        assertEquals("1", RecordTest.column(a, "SELECT Result FROM IDDLInspection WHERE uuid = ?", uuid));
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Truck 7"));
    }
}
