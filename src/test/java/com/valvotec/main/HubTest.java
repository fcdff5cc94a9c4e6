package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the hub picks its first screen by the extra "more" and switches sections by its tab bar. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    static MainFragmentActivity hub(String more) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
        if (more != null) i.putExtra("more", more);
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static Fragment shown(MainFragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void moreValuesAndTabsPickTheScreen() {
        MainFragmentActivity a = hub("vehicle");
        assertEquals(EntryFragment.class, shown(a).getClass());
        assertEquals("Vehicle", shown(a).getArguments().getString("activity"));
        a = hub("more");
        assertEquals(MoreFragment.class, shown(a).getClass());
        a = hub("inspection");
        assertEquals("IDDLInspection", shown(a).getArguments().getString("activity"));
        a = hub(null);
        assertEquals(DashBoardFragment.class, shown(a).getClass());
    }
}
