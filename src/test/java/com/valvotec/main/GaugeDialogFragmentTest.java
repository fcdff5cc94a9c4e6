/*
 * Sets up a US 7/60 driver with one Driving status starting two hours before now, then opens the
 * gauge dialog through the host. The test polls until the dialog's driving text is filled in and
 * then checks all four remaining-time lines.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The hours gauge, opened from the chart's gauge button through the host. */
@RunWith(RobolectricTestRunner.class)
public class GaugeDialogFragmentTest {

    @Test
    public void gaugeShowsRemainingTimes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        DateTime now = new DateTime();
        // Minutes since Chicago midnight, less 120. At 14:37:50 Chicago that is 877 minus 120, so
        // Driving starts at 12:37. Integer division drops the seconds, so the start falls up to a
        // minute earlier.
        HosDay.log(ctx, HosDay.midnight(now), (int) ((now.getMillis() - HosDay.midnight(now).getMillis()) / 60000) - 120, "Driving");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("activity", "DriverLog");
        host.showGaugeDialog(args);
        // Gives the dialog up to ten real seconds. Each pass advances the main looper by 200 ms of
        // simulated time and sleeps 50 ms of real time. The loop ends once the driving text is
        // non-empty or the deadline passes.
        long deadline = System.currentTimeMillis() + 10000;
        TextView driving = null;
        while ((driving == null || driving.getText().length() == 0) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The dialog is found by the fragment tag "dialog" and may not exist on early passes.
            DialogFragment gauge = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog");
            if (gauge != null && gauge.getView() != null) driving = gauge.getView().findViewById(R.id.drivingTitleValTxt);
            Thread.sleep(50);
        }
        View gauge = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        // Two hours driven (started a minute boundary before, so a minute or two may have gone).
        assertTrue(text(gauge, R.id.drivingTitleValTxt), text(gauge, R.id.drivingTitleValTxt).matches("08:5[89]   - Driving Time Remaining"));
        // The eight hours until a break, less the two driven, gives 06:00, minus the minute or two
        // that has passed.
        assertTrue(text(gauge, R.id.breakRuleTitleValTxt), text(gauge, R.id.breakRuleTitleValTxt).matches("05:5[89]   - Until Next Break"));
        // Shift and cycle reset show their full values, so two hours of driving does not change
        // them.
        assertEquals("10:00   - Shift Reset", text(gauge, R.id.shiftResetTitleValTxt));
        assertEquals("34:00   - Cycle Reset", text(gauge, R.id.cycleResetTitleValTxt));
    }

    /**
     * Casts the view found by id to TextView and returns its current text.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
