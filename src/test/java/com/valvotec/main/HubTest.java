/*
 * Tests which screen the host shows first. hub builds MainFragmentActivity with an optional "more"
 * extra and runs pending main-thread work. shown returns the fragment in the single container, and
 * section reads that fragment's "activity" argument. The phone test maps no extra, "more",
 * "inspection" and "vehicle" to their screens and then switches by tabs. The tablet test uses a
 * large landscape configuration, where a list pane and a detail pane are checked instead.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The hub picks its first screen by the extra "more" and switches sections by its tab bar, on phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    static MainFragmentActivity hub(String more) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
        // With no extra, the host opens on the dashboard.
        if (more != null) i.putExtra("more", more);
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static Fragment shown(MainFragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String section(Fragment f) {
        // Throws if the fragment was given no arguments.
        return f.getArguments().getString("activity");
    }

    @Test
    public void moreValuesAndTabsPickTheScreen() {
        assertEquals(DashBoardFragment.class, shown(hub(null)).getClass());
        assertEquals(MoreFragment.class, shown(hub("more")).getClass());
        assertEquals("IDDLInspection", section(shown(hub("inspection"))));
        MainFragmentActivity a = hub("vehicle");
        assertEquals(EntryFragment.class, shown(a).getClass());
        assertEquals("Vehicle", section(shown(a)));
        RecordTest.click(a, R.id.MoreTab);
        assertEquals(MoreFragment.class, shown(a).getClass());
        RecordTest.click(a, R.id.inspectiontab);
        assertEquals("IDDLInspection", section(shown(a)));
        // Switching tabs leaves the activity running.
        assertEquals(false, a.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletShowsListAndDefaultPane() {
        MainFragmentActivity a = hub("vehicle");
        Fragment list = a.getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
        Fragment right = a.getSupportFragmentManager().findFragmentById(R.id.article_fragment);
        assertEquals(EntryFragment.class, list.getClass());
        assertEquals("Vehicle", section(list));
        assertEquals(DefaultEntryFragment.class, right.getClass());
        // getMore replaces only the right pane; the list pane is not checked again.
        a.getMore(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MoreFragment.class, a.getSupportFragmentManager().findFragmentById(R.id.article_fragment).getClass());
    }
}
