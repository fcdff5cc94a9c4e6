package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J3, J4: a section's new button opens the record form; its save writes the row and queues it for sync. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** A tap a second after the last one (the screens ignore double taps within a second) */
    static void click(MainFragmentActivity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HubTest.shown(a).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newVehicleIsSavedAndQueuedForSync() {
        MainFragmentActivity a = HubTest.hub("more");
        a.getEntries("Activity");
        click(a, R.id.newbtn);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        click(a, R.id.save);
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DLG " + texts(d.getWindow().getDecorView()));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " " + texts(HubTest.shown(a).getView()));
        Cursor c = IDDLDbAdapter.getInstance(a).rawQuery("SELECT synced FROM Activity WHERE deleted != 1", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("0", c.getString(0));
        c.close();
    }

    @Test
    public void newButtonChecks() {
        MainFragmentActivity a = HubTest.hub("inspection");
        click(a, R.id.newbtn);
        String shown = "";
        for (Dialog d : ShadowDialog.getShownDialogs()) shown += texts(d.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Please define at least one vehicle to create an inspection"));
        SharedPrefUtil.setSetting(a, "setting_Disallow_Equipment_Add", "0");
        a = HubTest.hub("vehicle");
        click(a, R.id.newbtn);
        assertEquals("Not allowed to create new equipment.", ShadowToast.getTextOfLatestToast());
        assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
    }
}
