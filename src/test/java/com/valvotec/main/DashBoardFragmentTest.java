/*
 * Runs the host activity in landscape, where its fragment container holds the duty-status chart,
 * after HosDay has set up a driver on the US 7/60 rule. One test picks a future date and then
 * presses the driving button. The other logs a past day and reads that day's per-status totals
 * from the chart.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Bundle;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The duty-status chart as the host shows it in landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DashBoardFragmentTest {

    @Test
    public void dutyButtonOpensNewDriverLogAndFutureDateIsRefused() {
        HosDay.driver(RuntimeEnvironment.getApplication(), "us_standard", "US Standard - 7/60 Rule");
        new ApplicationUtil(RuntimeEnvironment.getApplication()).setRodsChartDate();
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DashBoardFragment chart = (DashBoardFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Midnight plus one day is the first moment of tomorrow, so the picked date is surely
        // after today.
        DateTime tomorrow = HosDay.midnight(new DateTime()).plusDays(1);
        chart.setSelectedDate(tomorrow.getYear(), tomorrow.getMonthOfYear(), tomorrow.getDayOfMonth());
        assertEquals("Date cannot be greater than today", ShadowToast.getTextOfLatestToast());

        // Two seconds of looper time let queued work after the refusal finish before the button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        chart.getView().findViewById(R.id.dr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.Fragment form = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(LogEntryFragment.class, form.getClass());
        Bundle entry = form.getArguments();
        assertEquals("DriverLog", entry.getString("activity"));
        assertEquals("new", entry.getString("action"));
        String status = null;
        // The status is found by scanning the form's fields by name.
        for (Field f : entry.<Field>getParcelableArrayList("FIELDS-KEYS")) if (f.name.equals("Type Driver Log")) status = f.val;
        assertEquals("Driving", status);
    }

    /** The totals per status of a past day, as the chart opens on it. */
    @Test
    public void totalsPerStatusOfAPastDay() {
        HosDay.driver(RuntimeEnvironment.getApplication(), "us_standard", "US Standard - 7/60 Rule");
        DateTime yesterday = HosDay.midnight(new DateTime()).minusDays(1);
        // Each pair is minutes after midnight and a status: 06:00 On Duty, 07:00 Driving, 15:00
        // Sleeper Berth, 20:00 Off Duty.
        HosDay.log(RuntimeEnvironment.getApplication(), yesterday, 6 * 60, "On Duty", 7 * 60, "Driving", 15 * 60, "Sleeper Berth", 20 * 60, "Off Duty");
        // The chart opens on a past day as a returning driver left it (its window then reaches today).
        com.valvotec.util.SharedPrefUtil.setSetting(RuntimeEnvironment.getApplication(), "pagedates", yesterday.minusDays(1).toString("yyyy-MM-dd"));
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DashBoardFragment fragment = (DashBoardFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.setSelectedDate(yesterday.getYear(), yesterday.getMonthOfYear(), yesterday.getDayOfMonth()); // as the date picker does
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View chart = fragment.getView();
        // Off duty covers 00:00 to 06:00 plus 20:00 to 24:00, so 6 + 4 = 10 hours; sleeper 15:00
        // to 20:00 is 5, driving 07:00 to 15:00 is 8, and on duty 06:00 to 07:00 is 1.
        assertEquals("10:00", MonthlySummaryTest.text(chart, R.id.offduty));
        assertEquals("05:00", MonthlySummaryTest.text(chart, R.id.sleeper));
        assertEquals("08:00", MonthlySummaryTest.text(chart, R.id.driving));
        assertEquals("01:00", MonthlySummaryTest.text(chart, R.id.onduty));
    }
}
