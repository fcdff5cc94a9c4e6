package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.valvotec.util.SharedPrefUtil;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A record's location is placed and named on the map screen (its Info gives the distance from the named place) and saved; a section's records on a map. */
@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {

    /** Runs the main looper until the view's visibility is the one wanted or a few seconds have passed */
    static void awaitVisibility(View v, int wanted) {
        long end = System.currentTimeMillis() + 8000; // the reachability check gives up after 6 s
        while (v.getVisibility() != wanted && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(wanted, v.getVisibility());
    }

    static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id);
    }

    @Test
    @Config(shadows = FixLocationTest.OnePlace.class)
    public void namedLocationIsSavedWithTheRecord() throws Exception {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        RecordTest.click(a, R.id.plusbtn);
        ((android.widget.EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText("Site");
        RecordTest.click(a, R.id.newlocation);
        assertEquals(LocationFragment.class, HubTest.shown(a).getClass());
        SharedPrefUtil.setSetting(a, "Latitude", "45.6"); // 10.9 km from the geocoder's Portland
        SharedPrefUtil.setSetting(a, "Longitude", "-122.6");
        RecordTest.click(a, R.id.btn_change);
        FieldTest.tap(dialogView(R.id.btn_myLocation));
        FutureTask<Void> lookedUp = new FutureTask<>(() -> null); // queued behind the look-up
        AsyncTask.SERIAL_EXECUTOR.execute(lookedUp);
        lookedUp.get(10, TimeUnit.SECONDS);
        RecordTest.click(a, R.id.btn_info);
        assertEquals("Distance: 6.75 Mi", ((TextView) dialogView(R.id.distanceTxt)).getText().toString());
        RecordTest.click(a, R.id.btn_change);
        FieldTest.tap(dialogView(R.id.btn_editLocation));
        ((AutoCompleteTextView) dialogView(R.id.editTxt_addr)).setText("Depot 4");
        FieldTest.tap(dialogView(R.id.btn_editAddr_done));
        RecordTest.click(a, R.id.btn_done);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()), RecordTest.texts(HubTest.shown(a).getView()).contains("Depot 4"));
        RecordTest.click(a, R.id.save);
        String location = RecordTest.column(a, "SELECT Site FROM Activity WHERE uuid = ?", uuid);
        assertTrue(location, location.contains("\"Depot 4\""));
    }

    /** Done before the map has loaded keeps the location screen, as there is no point yet to keep */
    @Test
    public void doneWaitsForTheMap() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        RecordTest.click(a, R.id.plusbtn);
        ((android.widget.EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText("Site");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HubTest.shown(a).getView().findViewById(R.id.newlocation).performClick();
        for (int i = 0; i < 50 && !(HubTest.shown(a) instanceof LocationFragment && HubTest.shown(a).getView() != null); i++)
            shadowOf(Looper.getMainLooper()).runOneTask(); // the map is handed over by a later task
        HubTest.shown(a).getView().findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationFragment.class, HubTest.shown(a).getClass());
    }

    /** Without internet the map of a section's records is taken away; Cancel returns to the list */
    @Test
    public void recordsMapIsHiddenWhileOffline() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.showmap);
        assertEquals(MapFragment.class, HubTest.shown(a).getClass());
        assertEquals("Map", ((android.widget.TextView) HubTest.shown(a).getView().findViewById(R.id.mapviewtitle)).getText().toString());
        awaitVisibility(HubTest.shown(a).getView().findViewById(R.id.map), View.GONE);
        RecordTest.click(a, R.id.btn_cancel);
        assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
        assertEquals("Activity", HubTest.section(HubTest.shown(a)));
    }
}
