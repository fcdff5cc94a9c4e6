/*
 * Holds view and database helpers that the other tests in the package call, and three tests of a
 * section's record flow. click waits a second before each tap because the screens drop quicker
 * taps. listed waits for the list's loader thread, and column reads one value from the app's
 * database. The tests create an Activity record and check that it is queued for sync, listed and
 * later dropped by the look-back. They also check the refusals of new and save in the inspection
 * and vehicle sections, and delete a record by swipe.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A section's new button opens the record form, its save writes the row (queued for sync), shows it, and the list holds it. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Walks the tree depth first and appends the text of each visible TextView (EditTexts
     * included) followed by a '|'. Only a TextView's own visibility is checked: the children of a
     * hidden ViewGroup are still visited. For example, a row holding "Origin" and "Driver" gives
     * "Origin|Driver|".
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Joins the texts of all dialogs shown so far, in the order ShadowDialog lists them.
     */
    static String dialogs() {
        String shown = "";
        for (Dialog d : ShadowDialog.getShownDialogs()) shown += texts(d.getWindow().getDecorView());
        return shown;
    }

    /** A tap a second after the last one (the screens ignore taps within a second of the last) */
    static void click(MainFragmentActivity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HubTest.shown(a).getView().findViewById(id).performClick();
        // Runs the work that the tap posted, such as fragment transactions, so the next screen can
        // be read at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The uuids the shown section list holds once its loader thread has run */
    static java.util.List<String> listed(MainFragmentActivity a) {
        // The loop has no early exit: it always idles the full three seconds, since nothing
        // signals that the loader is done.
        long end = System.currentTimeMillis() + 3000; // the list loads on a thread of its own
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        java.util.List<String> uuids = new java.util.ArrayList<>();
        ListView list = HubTest.shown(a).getView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            uuids.add(((java.util.Map<String, String>) list.getAdapter().getItem(i)).get("uuid"));
        return uuids;
    }

    /**
     * Reads the first column of the first row, so the query must match at least one row.
     */
    static String column(MainFragmentActivity a, String sql, String uuid) {
        Cursor c = IDDLDbAdapter.getInstance(a).rawQuery(sql, new String[]{uuid});
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void newActivityIsSavedQueuedShownAndListed() {
        MainFragmentActivity a = HubTest.hub("more");
        click(a, R.id.act);
        assertEquals("Activity", HubTest.shown(a).getArguments().getString("activity"));
        click(a, R.id.newbtn);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        click(a, R.id.save);
        assertEquals(LogEntryDetailFragment.class, HubTest.shown(a).getClass());
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        // A synced value of "0" shows that the new row is queued for upload.
        assertEquals("0", column(a, "SELECT synced FROM Activity WHERE deleted != 1 AND uuid = ?", uuid));
        assertTrue(texts(HubTest.shown(a).getView()).contains("Origin|Driver"));
        click(a, R.id.entries);
        assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(listed(a).contains(uuid));
        // all dates are those of the section's look-back (six months by default)
        IDDLDbAdapter.getInstance(a).execSQL("UPDATE Activity SET created = '2020-01-06T12:00:00.000Z' WHERE uuid = '" + uuid + "'");
        a = HubTest.hub("more");
        click(a, R.id.act);
        assertFalse(listed(a).contains(uuid));
    }

    @Test
    public void newAndSaveChecks() {
        MainFragmentActivity a = HubTest.hub("inspection");
        click(a, R.id.newbtn);
        // An inspection needs a vehicle, and none has been defined yet.
        assertTrue(dialogs(), dialogs().contains("Please define at least one vehicle to create an inspection"));
        a = HubTest.hub("vehicle");
        click(a, R.id.newbtn);
        click(a, R.id.save);
        // A save with required fields empty keeps the form and names every missing attribute in
        // one dialog.
        assertTrue(dialogs(), dialogs().contains("Missing Value|Please provide a value for attributes Type, Name, License Plates and VIN."));
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        // With this setting at "0", the vehicle section refuses new records with a toast and stays
        // on the list.
        SharedPrefUtil.setSetting(a, "setting_Disallow_Equipment_Add", "0");
        a = HubTest.hub("vehicle");
        click(a, R.id.newbtn);
        assertEquals("Not allowed to create new equipment.", ShadowToast.getTextOfLatestToast());
        assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
    }

    /** A swipe on a row shows its delete button; deleting hides the row and queues the deletion for sync */
    @Test
    public void swipeDeletesARecord() {
        MainFragmentActivity a = HubTest.hub("more");
        click(a, R.id.act);
        click(a, R.id.newbtn);
        click(a, R.id.save);
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        click(a, R.id.entries);
        int row = listed(a).indexOf(uuid);
        ListView list = HubTest.shown(a).getView().findViewById(R.id.listview);
        long t = android.os.SystemClock.uptimeMillis();
        // A press at x 400, a move to x 50 and a cancel make a leftward swipe on the first rows;
        // the item click that follows then shows that row's delete button.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 20, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 50, 25, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_CANCEL, 50, 25, 0));
        shadowOf(list).performItemClick(row);
        View delete = list.getChildAt(row).findViewById(R.id.deletebtn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        click(a, R.id.delteentries);
        // The row is flagged deleted rather than removed, and synced returns to "0", so the
        // deletion is queued for sync.
        assertEquals("1", column(a, "SELECT deleted FROM Activity WHERE uuid = ?", uuid));
        assertEquals("0", column(a, "SELECT synced FROM Activity WHERE uuid = ?", uuid));
        assertFalse(listed(a).contains(uuid));
    }
}
