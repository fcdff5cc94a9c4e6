/*
 * Seeds a driver on the US Standard ruleset and opens the limits screen through
 * getDrivingStandered. The test filters the list by typed text and picks the one remaining item.
 * The pick is stored in the limits setting, and after the looper runs the screen redraws with that
 * row ticked.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The limits screen the dashboard's ruleset button opens through the host. */
@RunWith(RobolectricTestRunner.class)
public class LimitsFragmentTest {

    @Test
    public void searchAndPickALimit() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The limits list depends on the driver's ruleset; with this one it has three rows.
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        host.getDrivingStandered();
        shadowOf(Looper.getMainLooper()).idle();
        View limits = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        LinearLayout list = limits.findViewById(R.id.list);
        assertEquals(3, list.getChildCount());
        ((EditText) limits.findViewById(R.id.search)).setText("14");
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.item).performClick();
        // The setting holds 14 for the picked row.
        assertEquals("14", SharedPrefUtil.getSetting(ctx, "limits", ""));

        shadowOf(Looper.getMainLooper()).idle(); // the screen shows again with the choice ticked
        LinearLayout shown = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.list);
        // After the redraw the unfiltered list returns; the picked row is second, so only its tick
        // is visible.
        assertEquals(View.INVISIBLE, shown.getChildAt(0).findViewById(R.id.tick).getVisibility());
        assertEquals(View.VISIBLE, shown.getChildAt(1).findViewById(R.id.tick).getVisibility());
    }
}
