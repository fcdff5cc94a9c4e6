/*
 * Walks a new record's attribute rows through their editors and back to the form through the hub
 * activity. row finds a row by its title inside the form's dynamics container. tap lets earlier
 * delayed looper work finish before clicking. The tests check which fragment HubTest.shown reports
 * after each step and read the form's text through RecordTest.texts. That text joins values with
 * "|", which is why checks such as "Completed|Yes" work. Saved values are read back from the
 * database with RecordTest.column.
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

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A record form's attribute row opens its editor; the edited value returns to the form and is saved. */
@RunWith(RobolectricTestRunner.class)
public class FieldTest {

    /** The form row whose title is the given attribute name */
    static View row(View form, String name) {
        // Each child of the dynamics container holds a title view atitle and a clickable fieldrow.
        ViewGroup rows = form.findViewById(R.id.dynamics);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.atitle);
            // The title match is a prefix match and the first hit wins, so "Type" would also match
            // a longer title starting with it.
            if (title != null && title.getText().toString().startsWith(name)) return rows.getChildAt(i).findViewById(R.id.fieldrow);
        }
        // The failure message carries the form's full text to show which rows were present.
        throw new AssertionError("no row " + name + " in " + RecordTest.texts(form));
    }

    /**
     * Advances the main looper by a second before the click, so delayed work from the previous
     * step has run. After the click it runs whatever the click posted.
     */
    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedTextReturnsToTheFormAndIsSaved() {
        MainFragmentActivity a = HubTest.hub("more");
        // Opens the Activity list and then a new, blank Activity record form.
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        tap(row(HubTest.shown(a).getView(), "Description"));
        assertEquals(FieldFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText("Fuel stop");
        // Back returns the edited value to the form rather than discarding it.
        RecordTest.click(a, R.id.backbtn);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Fuel stop"));
        RecordTest.click(a, R.id.save);
        // The saved record's uuid is read from the form fragment's arguments once Save has run.
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        assertEquals("Fuel stop", RecordTest.column(a, "SELECT Description FROM Activity WHERE uuid = ?", uuid));
    }

    /** A new attribute needs a name not yet used; a new one opens its editor and joins the form */
    @Test
    public void newAttributeNeedsAnUnusedName() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        RecordTest.click(a, R.id.plusbtn);
        assertEquals(NewAttributeFragment.class, HubTest.shown(a).getClass());
        // With the name left empty, the new text attribute is refused with a dialog.
        RecordTest.click(a, R.id.text);
        assertTrue(RecordTest.dialogs().contains("Please select an attribute name that has not been already used"));
        // Clears recorded dialogs so the next check can only see a dialog raised by the next
        // click.
        org.robolectric.shadows.ShadowDialog.reset();
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText("Description");
        RecordTest.click(a, R.id.text);
        assertTrue(RecordTest.dialogs().contains("Please select an attribute name that has not been already used"));
        // The refusal keeps the driver on the new-attribute screen.
        assertEquals(NewAttributeFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText("Gate code");
        RecordTest.click(a, R.id.text);
        assertEquals(FieldFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText("4711");
        RecordTest.click(a, R.id.backbtn);
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Gate code"));
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("4711"));
    }

    /** A Yes/No attribute is picked from the fixed list and, through its editor, returns to the form */
    @Test
    public void booleanIsPickedFromTheList() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        tap(row(HubTest.shown(a).getView(), "Completed"));
        assertEquals(ChangeFragment.class, HubTest.shown(a).getClass());
        android.widget.ListView list = HubTest.shown(a).getView().findViewById(R.id.mainListView);
        assertEquals("Yes", list.getAdapter().getItem(0));
        // Picks "Yes", the first entry, through the ListView shadow.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FieldFragment.class, HubTest.shown(a).getClass()); // the pick comes back to the attribute's editor
        RecordTest.click(a, R.id.backbtn);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()), RecordTest.texts(HubTest.shown(a).getView()).contains("Completed|Yes"));
    }

    /** "Other" in an Activity's type list lets the driver type the type */
    @Test
    public void otherTypeIsTypedFreely() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        tap(row(HubTest.shown(a).getView(), "Type"));
        assertEquals(ChangeFragment.class, HubTest.shown(a).getClass());
        android.widget.ListView list = HubTest.shown(a).getView().findViewById(R.id.mainListView);
        // "Other" is expected to be the last entry of the type list.
        int other = list.getAdapter().getCount() - 1;
        assertEquals("Other", list.getAdapter().getItem(other));
        shadowOf(list).performItemClick(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityFieldFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.texfield)).setText("Dock check");
        // This editor has its own back button id.
        RecordTest.click(a, R.id.bacfromactivity);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()), RecordTest.texts(HubTest.shown(a).getView()).contains("Type|Dock check"));
    }

    /** An Expense's Category is picked from the look-up table the admin's entries were synced into */
    @Test
    public void categoryIsPickedFromTheLookUpTable() {
        MainFragmentActivity a = HubTest.hub("more");
        com.valvotec.util.IDDLDbAdapter db = com.valvotec.util.IDDLDbAdapter.getInstance(a);
        // The look-up table is created here as a sync would leave it: Entries is a JSON array, and
        // Admin names the account that made it.
        db.execSQL("CREATE TABLE IF NOT EXISTS Expense_Category (uuid TEXT, Entries TEXT, Admin TEXT, AllowCreateNew TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("INSERT INTO Expense_Category (uuid, Entries, Admin, AllowCreateNew, deleted) VALUES ('c1', '[\"Tolls\",\"Parking\"]', 'Acme Freight', '0', 0)");
        RecordTest.click(a, R.id.exp);
        RecordTest.click(a, R.id.newbtn);
        tap(row(HubTest.shown(a).getView(), "Category"));
        assertEquals(AttributeListDetailFragment.class, HubTest.shown(a).getClass());
        ViewGroup entries = HubTest.shown(a).getView().findViewById(R.id.containerLayout);
        // The admin's name is listed before its entries, giving "Acme Freight|Tolls|".
        assertTrue(RecordTest.texts(entries), RecordTest.texts(entries).contains("Acme Freight|Tolls|"));
        View tolls = null;
        for (int i = 0; i < entries.getChildCount(); i++)
            if (RecordTest.texts(entries.getChildAt(i)).startsWith("Tolls|")) tolls = entries.getChildAt(i);
        tap(tolls);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()), RecordTest.texts(HubTest.shown(a).getView()).contains("Category|Tolls"));
    }

    /** A Money amount that is only a point leaves the amount as it was */
    @Test
    public void moneyThatIsNoNumberKeepsTheAmount() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.exp);
        RecordTest.click(a, R.id.newbtn);
        // The form's full text is captured before editing so any change to it can be detected.
        String before = RecordTest.texts(HubTest.shown(a).getView());
        tap(row(HubTest.shown(a).getView(), "Cost"));
        assertEquals(FieldFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText(".");
        RecordTest.click(a, R.id.backbtn);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        // An identical text shows that "." left the Cost value and everything else unchanged.
        assertEquals(before, RecordTest.texts(HubTest.shown(a).getView()));
    }
}
