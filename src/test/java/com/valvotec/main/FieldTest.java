package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valvotec.util.IDDLDbAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: a record form's attribute row opens its editor; the edited value returns to the form and is saved. */
@RunWith(RobolectricTestRunner.class)
public class FieldTest {

    /** The form row whose title is the given attribute name */
    static View row(View form, String name) {
        ViewGroup rows = form.findViewById(R.id.dynamics);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.atitle);
            if (title != null && title.getText().toString().startsWith(name)) return rows.getChildAt(i).findViewById(R.id.fieldrow);
        }
        throw new AssertionError("no row " + name + " in " + RecordTest.texts(form));
    }

    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedTextReturnsToTheFormAndIsSaved() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        tap(row(HubTest.shown(a).getView(), "Description"));
        assertEquals(FieldFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText("Fuel stop");
        RecordTest.click(a, R.id.backbtn);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Fuel stop"));
        RecordTest.click(a, R.id.save);
        Cursor c = IDDLDbAdapter.getInstance(a).rawQuery("SELECT Description FROM Activity", null);
        c.moveToFirst();
        assertEquals("Fuel stop", c.getString(0));
        c.close();
    }

    /** J11: a new attribute needs a name not yet used; a new one opens its editor and joins the form */
    @Test
    public void newAttributeNeedsAnUnusedName() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        RecordTest.click(a, R.id.plusbtn);
        assertEquals(NewAttributeFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.text);
        assertTrue(RecordTest.dialogs().contains("Please select an attribute name that has not been already used"));
        org.robolectric.shadows.ShadowDialog.reset();
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText("Description");
        RecordTest.click(a, R.id.text);
        assertTrue(RecordTest.dialogs().contains("Please select an attribute name that has not been already used"));
        assertEquals(NewAttributeFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText("Gate code");
        RecordTest.click(a, R.id.text);
        assertEquals(FieldFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText("4711");
        RecordTest.click(a, R.id.backbtn);
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Gate code"));
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("4711"));
    }

    /** J7: a Yes/No attribute is picked from the fixed list and, through its editor, returns to the form */
    @Test
    public void booleanIsPickedFromTheList() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        tap(row(HubTest.shown(a).getView(), "Completed"));
        assertEquals(ChangeFragment.class, HubTest.shown(a).getClass());
        android.widget.ListView list = HubTest.shown(a).getView().findViewById(R.id.mainListView);
        assertEquals("Yes", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FieldFragment.class, HubTest.shown(a).getClass()); // the pick comes back to the attribute's editor
        RecordTest.click(a, R.id.backbtn);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()), RecordTest.texts(HubTest.shown(a).getView()).contains("Completed|Yes"));
    }
}
