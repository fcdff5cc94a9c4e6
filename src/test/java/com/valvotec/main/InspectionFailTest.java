/*
 * Drives one failed checklist item end to end. The item search finds the row. Tapping it opens a
 * failure record whose arguments carry the vehicle, inspection and failure uuids. A remark typed
 * there is saved and read back through SQLite. Those uuids then reopen the vehicle's checklist
 * from the host, and the back buttons walk from the checklist to the results and then to the entry
 * detail, each screen checked by its text. The final odometer check relies on
 * InspectionTest.checklist having typed 120500.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed checklist item is recorded with its remark; the vehicle's checklist and the results screen show it; the failed inspection keeps its typed odometer. */
@RunWith(RobolectricTestRunner.class)
public class InspectionFailTest {

    /** The checklist row titled with the given item */
    static View item(View v, String title) {
        // A match needs both the row id and its title text. Rows share the genralfields id, so the
        // title tells them apart. The cast assumes every such row has a maintitle child.
        if (v.getId() == R.id.genralfields && ((TextView) v.findViewById(R.id.maintitle)).getText().toString().equals(title)) return v;
        // Depth-first, children in order, so with duplicate titles the earliest row in the tree
        // wins; null means no row anywhere below v matched.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = item(((ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void failedItemIsListedWithItsRemark() {
        MainFragmentActivity a = HubTest.hub("");
        InspectionTest.checklist(a);
        FieldTest.tap(item(HubTest.shown(a).getView(), "Driver's License"));
        assertEquals("IDDLInspectionFailure", HubTest.shown(a).getArguments().getString("activity"));
        // The uuids are read while the failure screen is shown, because after save the shown
        // fragment changes and they are needed for the SQL check and for reopening the checklist.
        String vehicle = HubTest.shown(a).getArguments().getString("LINK-UUID");
        String ins = HubTest.shown(a).getArguments().getString("INS-UUID");
        String failure = HubTest.shown(a).getArguments().getString("uuid");
        FieldTest.tap(FieldTest.row(HubTest.shown(a).getView(), "Remark"));
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText("Expired");
        // The remark editor is left with back before Save is pressed on the failure form.
        RecordTest.click(a, R.id.backbtn);
        RecordTest.click(a, R.id.save);
        assertEquals("IDDLInspection", HubTest.section(HubTest.shown(a)));
        // SQLite's || joins the item name, a space and the remark, so one comparison checks both
        // columns.
        assertEquals("Driver's License Expired", RecordTest.column(a, "SELECT Name || ' ' || Remark FROM IDDLInspectionFailure WHERE uuid = ?", failure));

        a.getCheckList(vehicle, ins, "WA-123"); // as the results screen opens a vehicle's failures
        // getCheckList posts its fragment change; idling the main looper lets it commit before the
        // shown fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CheckListFragment.class, HubTest.shown(a).getClass());
        // The expected strings are pipe-separated runs of consecutive texts as RecordTest.texts
        // returns them; the item reads Failed because of the failure saved above.
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("|WA-123|Checklist|Driver's License Failed|"));
        RecordTest.click(a, R.id.backresult);
        assertEquals(ResultFragment.class, HubTest.shown(a).getClass());
        // One failure counted under Tractor, the vehicle type that checklist created.
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Tractor|1 Failured recorded|"));
        RecordTest.click(a, R.id.backentrydetail);
        assertEquals(LogEntryDetailFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Truck 7 - Failed|Type|Failed|"));
        assertEquals("Failed 120500", RecordTest.column(a, "SELECT Type || ' ' || Odometer FROM IDDLInspection WHERE uuid = ?", ins)); // the odometer typed for it
    }
}
