/*
 * Drives the main screen through two vehicle-related flows. In the first, an added attribute is
 * made sticky and then shows up on the next new record. In the second, an inspection's equipment
 * is picked from the stored vehicles, a second pick of the same vehicle is refused, and a new one
 * can be added. The static vehicle helper writes a Vehicle row directly through Common, under the
 * owner read from the "OWNER " setting, so a test must write that setting before calling it.
 * Navigation uses the HubTest and RecordTest helpers, and most steps check which fragment
 * HubTest.shown reports.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.SharedPrefUtil;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A form's sticky attributes, and the vehicles an inspection is made for. */
@RunWith(RobolectricTestRunner.class)
public class VehicleChoiceTest {

    /** Stores a vehicle of the signed-in owner as its form would, with the section's default attributes */
    static void vehicle(String name, String type, String plate, String vin) {
        // The owner is read when the helper is called, so the setting must already be written. If
        // it is unset, every owner position below gets the empty default.
        String owner = SharedPrefUtil.getSetting(org.robolectric.RuntimeEnvironment.getApplication(), "OWNER ", "");
        // Starting from the section's default fields keeps every other default attribute. Only the
        // four fields whose names match exactly are overwritten, and a name missing from the
        // defaults is left unset.
        ArrayList<Field> fields = new Common().getDefaultFields("Vehicle");
        for (Field f : fields) {
            if (f.name.equals("Name")) f.val = name;
            if (f.name.equals("Type")) f.val = type;
            if (f.name.equals("License Plates")) f.val = plate;
            if (f.name.equals("VIN")) f.val = vin;
        }
        new Common().createOrModifyTable("Vehicle", fields, owner, owner, "", "new", "", "", "", "",
                "0", "0", "0", "", "", 0, owner, owner, "0", "0", "0", "0");
    }

    /** An added attribute made sticky comes with every new record of the section */
    @Test
    public void stickyAttributeComesWithTheNextRecord() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        // Adds an attribute: its label is typed into the attribute field, the text type is picked,
        // and backbtn returns to the form before the sticky screen opens.
        RecordTest.click(a, R.id.plusbtn);
        ((android.widget.EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText("Gate code");
        RecordTest.click(a, R.id.text);
        RecordTest.click(a, R.id.backbtn);
        RecordTest.click(a, R.id.sticky);
        assertEquals(StickyFieldFragment.class, HubTest.shown(a).getClass());
        android.view.ViewGroup rows = HubTest.shown(a).getView().findViewById(R.id.stickycontainer);
        android.view.View gate = null;
        // A row is matched by its joined texts, which start with the label and then "|". If no row
        // matches, gate stays null and the tap below fails.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (RecordTest.texts(rows.getChildAt(i)).startsWith("Gate code|")) gate = rows.getChildAt(i).findViewById(R.id.sticky);
        FieldTest.tap(gate);
        // The right tick becoming visible shows that the attribute is now marked sticky.
        assertEquals(android.view.View.VISIBLE, gate.findViewById(R.id.righttick).getVisibility());
        RecordTest.click(a, R.id.backsticky);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        // The first record is saved, then a fresh one is opened from the entries list, so the
        // check below sees only what a new record carries.
        RecordTest.click(a, R.id.save);
        RecordTest.click(a, R.id.entries);
        RecordTest.click(a, R.id.newbtn);
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Gate code"));
    }

    /** An inspection's equipment is picked from the driver's vehicles; a vehicle picked twice is refused */
    @Test
    public void inspectionVehicleIsPickedFromTheList() {
        MainFragmentActivity a = HubTest.hub(""); // the dashboard writes the sections' sort columns
        // The owner is written before vehicle() runs, so the stored row carries "owner-1".
        SharedPrefUtil.setSetting(a, "OWNER ", "owner-1");
        vehicle("Truck 7", "Tractor", "WA-123", "1HGCM82633A004352");
        RecordTest.click(a, R.id.inspectiontab);
        RecordTest.click(a, R.id.newbtn);
        assertEquals(TypeOdometerFragment.class, HubTest.shown(a).getClass());
        // Choosing pre-trip and skipping the odometer reaches the inspection form without entering
        // a reading.
        RecordTest.click(a, R.id.pretrip);
        RecordTest.click(a, R.id.skipodometer);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.eqp);
        assertEquals(EntryVehicleFragment.class, HubTest.shown(a).getClass());
        ListView list = HubTest.shown(a).getView().findViewById(R.id.listview);
        // Only the one vehicle stored above is offered.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Idling the main looper runs the fragment change queued by the pick before the shown
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()), RecordTest.texts(HubTest.shown(a).getView()).contains("Truck 7"));
        RecordTest.click(a, R.id.eqp);
        list = HubTest.shown(a).getView().findViewById(R.id.listview);
        shadowOf(list).performItemClick(0);
        // The refusal toast is checked before idling, so it is still the latest toast shown.
        assertEquals("Vehicle already selected.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        RecordTest.click(a, R.id.eqp);
        // addnewcon opens the add-vehicle popup as a dialog fragment tagged "dialog", not as the
        // shown fragment.
        RecordTest.click(a, R.id.addnewcon);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("dialog") instanceof VehiclePopupFragment);
    }
}
