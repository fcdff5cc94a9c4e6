/*
 * Seeds a driver on a Canadian ruleset and one logged day last month, then reads the dashboard the
 * host shows on start: the ruleset headings, the month label, the 160 km slider and the month
 * table. Paging back and forth reloads the table in the background, so rows are awaited rather
 * than read at once. The same summary opened as a dialog through getDashboardPopup must show the
 * same heading and row count. A second test creates a Settings table with AllowDriverEdit '0' and
 * checks that the ruleset button shows a dialog instead.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.SharedPrefUtil;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The monthly hours summary the phone shows in portrait, its month paging, the 160 km slider and its dialog twin. */
@RunWith(RobolectricTestRunner.class)
public class MonthlySummaryTest {

    @Test
    public void summaryPagesMonthsAndShowsTheRuleset() {
        Context ctx = RuntimeEnvironment.getApplication();
        HosDay.driver(ctx, "canada_standard", "Canada Cycle 1 - 7/70 Rule");
        // First day of the current month at midnight; every month label is formatted as MMMM,
        // yyyy.
        DateTime thisMonth = HosDay.midnight(new DateTime()).withDayOfMonth(1);
        DateTime lastMonth = thisMonth.minusMonths(1);
        // The times are minutes after that midnight, so 6 * 60 is 6:00, 7 * 60 is 7:00 and 16 * 60
        // is 16:00.
        HosDay.log(ctx, lastMonth, 6 * 60, "On Duty", 7 * 60, "Driving", 16 * 60, "Off Duty");

        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View dash = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Canada Cycle 1", text(dash, R.id.rule_heading));
        assertEquals("7 D / 70 H", text(dash, R.id.hour_rule));
        assertEquals("13 H /14 H", text(dash, R.id.driving_onduty));
        assertEquals(thisMonth.toString("MMMM, yyyy"), text(dash, R.id.textViewMY));

        View slider = dash.findViewById(R.id.slider_view); // Canada allows the 160 km rule
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.performClick();
        // Clicking the slider sets defaultSliderValue, which reads false by default.
        assertTrue(SharedPrefUtil.getBoolean(ctx, "defaultSliderValue", false));

        TableLayout table = dash.findViewById(R.id.tableLayout111);
        dash.findViewById(R.id.buttonprev).performClick();
        assertEquals(lastMonth.toString("MMMM, yyyy"), text(dash, R.id.textViewMY));
        // The table fills asynchronously, so the wait needs both one row per day of last month and
        // the first row's 10:00. That value matches the span from the 6:00 On Duty to the 16:00
        // Off Duty.
        assertTrue(ReportsSupport.await(() -> table.getChildCount() == lastMonth.dayOfMonth().getMaximumValue()
                && "10:00".equals(text(table.getChildAt(0), R.id.th2))));
        assertEquals("10:00", text(table.getChildAt(0), R.id.th4));
        assertEquals("60:00", text(table.getChildAt(0), R.id.th5));
        dash.findViewById(R.id.buttonnext).performClick();
        assertEquals(thisMonth.toString("MMMM, yyyy"), text(dash, R.id.textViewMY));
        int today = HosDay.midnight(new DateTime()).getDayOfMonth(); // this month's rows run up to today
        // This month's first row reads 00:00 because nothing is logged this month.
        assertTrue(ReportsSupport.await(() -> table.getChildCount() == today && "00:00".equals(text(table.getChildAt(0), R.id.th2))));

        host.getDashboardPopup();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the DialogFragment under tag dialog, read after idling so it is attached.
        View popup = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("Canada Cycle 1", text(popup, R.id.rule_heading));
        TableLayout rows = popup.findViewById(R.id.tableLayout111);
        assertTrue(ReportsSupport.await(() -> rows.getChildCount() == today));
    }

    /** The ruleset button is behind the AllowDriverEdit permission the admin's Settings record carries. */
    @Test
    public void rulesetButtonNeedsAllowDriverEdit() {
        Context ctx = RuntimeEnvironment.getApplication();
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        // The Settings table is created here with only the columns needed, and AllowDriverEdit '0'
        // withholds the permission.
        com.valvotec.util.IDDLDbAdapter.getInstance(ctx).execSQL("CREATE TABLE Settings (uuid TEXT, deleted INTEGER, AllowDriverEdit TEXT)");
        com.valvotec.util.IDDLDbAdapter.getInstance(ctx).execSQL("INSERT INTO Settings VALUES ('set-1', 0, '0')");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.ruleset).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // byText must find this exact message, so any change to its wording breaks the check.
        assertTrue(ReportsSupport.byText(dialog.getWindow().getDecorView(), "See admin to change premissions to allow changing of ruleset.") != null);
    }

    static String text(View root, int id) {
        // Casts to TextView, so the id must name a TextView under root or this throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
