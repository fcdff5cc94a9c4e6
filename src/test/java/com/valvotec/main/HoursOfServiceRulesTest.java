package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvotec.util.Alert;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The rulesets in res/raw and the cycle rules AlertCalculation applies, through the dashboard's summary path. */
@RunWith(RobolectricTestRunner.class)
public class HoursOfServiceRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final RulesetInfo.DRIVING_OPTION SOLO = RulesetInfo.DRIVING_OPTION.SOLO;

    private static DateTime may(int day) {
        return new DateTime(2026, 5, day, 0, 0, DateTimeZone.forID(HosDay.ZONE));
    }

    /** A 13-hour duty day: on duty 05:00, driving 06:00-16:00, on duty to 18:00. */
    private void workDay(int day) {
        HosDay.log(ctx, may(day), 5 * 60, "On Duty", 6 * 60, "Driving", 8 * 60, "Off Duty", 8 * 60 + 30, "Driving",
                16 * 60 + 30, "On Duty", 18 * 60, "Off Duty");
    }

    @SuppressWarnings("unchecked")
    private Map<DateTime, Hashtable<Object, Object>> summarize(RulesetInfo rs, List<String> alerts) {
        new AlertsCalculationService().calculateSummaryViewDataWithAlerts(5, 2026, 46, rs, "", "", HosDay.ZONE, false, ctx);
        for (Alert a : (ArrayList<Alert>) SharedPrefUtil.readObject(ctx, "SummaryAlerts_Other")) {
            alerts.add(a.getAlertTime().toString("dd") + " " + a.getAlertName());
        }
        return (Map<DateTime, Hashtable<Object, Object>>) SharedPrefUtil.readObject(ctx, "SummaryDataMap_Other");
    }

    private String hours(Map<DateTime, Hashtable<Object, Object>> summary, int day, String key) {
        return new ApplicationUtil(ctx).formatSecondsToMinutesHours(summary.get(may(day)).get(key).toString());
    }

    @Test
    public void rulesetsLoadFromRaw() throws Exception {
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        RulesetInfo us = RulesetInfo.getInstance("US Standard - 7/60 Rule", "us_standard", ctx);
        assertTrue(us.producesAlerts());
        assertEquals(11.0, us.getDrivingRule(SOLO), 0);
        assertEquals(14.0, us.getOnDutyRule(SOLO), 0);
        assertEquals(34.0, us.getResetRule(SOLO), 0);
        assertEquals(6, us.getDayRule1(SOLO));
        assertEquals(60, us.getHourRule1(SOLO), 0);
        assertFalse(us.isCanadianRuleset());

        HosDay.driver(ctx, "canada_standard", "Canada Cycle 1 - 7/70 Rule");
        RulesetInfo ca = RulesetInfo.getInstance("Canada Cycle 1 - 7/70 Rule", "canada_standard", ctx);
        assertTrue(ca.isCanadianRuleset());
        assertEquals(13.0, ca.getDrivingRule(SOLO), 0);
        assertEquals(70, ca.getHourRule1(SOLO), 0);

        HosDay.driver(ctx, "no_such_ruleset", "Nothing - 7/60 Rule");
        RulesetInfo none = RulesetInfo.getInstance("Nothing - 7/60 Rule", "no_such_ruleset", ctx);
        assertFalse(none.producesAlerts());
    }

    /** Cycle and reset over a past month (driving limit on the day itself: AlertsCalculationServiceTest). */
    @Test
    public void cycleAndResetRules() {
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        RulesetInfo rs = RulesetInfo.getInstance("US Standard - 7/60 Rule", "us_standard", ctx);
        List<String> alerts = new ArrayList<>();
        // Cycle: five 12:30 days go past 60 hours in 7 days; 34 hours off then reset it.
        for (int day = 18; day <= 22; day++) workDay(day);
        workDay(25);
        Map<DateTime, Hashtable<Object, Object>> summary = summarize(rs, alerts);
        assertEquals("[22 Over Hour Rule, 23 Over Hour Rule]", alerts.toString());
        assertEquals("50:00", hours(summary, 21, "totalOnDutyLastNumDays"));
        assertEquals("10:00", hours(summary, 21, "eligibleTomorrow"));
        assertEquals("00:00", hours(summary, 22, "eligibleTomorrow"));
        assertEquals("12:30", hours(summary, 25, "totalOnDutyLastNumDays"));
        assertEquals("47:30", hours(summary, 25, "eligibleTomorrow"));
    }

    /** A zone in which it is now 20:00-20:59, so statuses of the day up to then lie earlier today whatever the time of the run. */
    private static String zoneAt20() {
        int offset = Math.floorMod(20 - new DateTime(DateTimeZone.UTC).getHourOfDay() + 12, 24) - 12; // UTC offset -12..+11
        return offset == 0 ? "UTC" : "Etc/GMT" + (offset < 0 ? "+" : "-") + Math.abs(offset); // Etc/GMT+4 is UTC-4
    }

    /** Minutes from HosDay's Chicago midnight to the zone's midnight of the day. */
    private static int shift(DateTime day) {
        return (int) ((day.getMillis() - HosDay.midnight(day).getMillis()) / 60000);
    }

    /**
     * Shift (14 h since coming on duty) and 8-hour break rules, which apply to today: the day is built in a zone where
     * it is now 20:00-20:59, so every status lies earlier today whatever the time of the run.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void shiftAndBreakRulesOfToday() {
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        RulesetInfo rs = RulesetInfo.getInstance("US Standard - 7/60 Rule", "us_standard", ctx);
        String zone = zoneAt20();
        DateTime today = new DateTime(DateTimeZone.forID(zone)).withTimeAtStartOfDay();
        int shift = shift(today);

        // 05:00 on duty, 8:30 driving without a break, on duty until 19:30: 14:30 since coming on duty.
        HosDay.log(ctx, today, shift + 5 * 60, "On Duty", shift + 5 * 60 + 30, "Driving", shift + 14 * 60, "On Duty", shift + 19 * 60 + 30, "Off Duty");
        List<String> alerts = alertsOfToday(rs, zone, today);
        assertTrue(alerts.toString(), alerts.contains("Over On-Duty Limit"));
        for (Alert a : (ArrayList<Alert>) SharedPrefUtil.readObject(ctx, "SummaryAlerts")) // passed while on duty, not driving
            if (a.getAlertName().equals("Over On-Duty Limit")) assertEquals("Warning", a.getAlertType());
        assertTrue(alerts.toString(), alerts.contains("Over Break Rule"));
        assertFalse(alerts.toString(), alerts.contains("Over Driving Rule"));

        // The same driving split by a 30-minute break, off duty at 18:30: 13:30 since coming on duty.
        com.valvotec.util.IDDLDbAdapter.getInstance(ctx).execSQL("DELETE FROM DriverLog");
        HosDay.log(ctx, today, shift + 5 * 60, "On Duty", shift + 5 * 60 + 30, "Driving", shift + 10 * 60, "Off Duty",
                shift + 10 * 60 + 30, "Driving", shift + 14 * 60 + 30, "On Duty", shift + 18 * 60 + 30, "Off Duty");
        alerts = alertsOfToday(rs, zone, today);
        assertFalse(alerts.toString(), alerts.contains("Over On-Duty Limit"));
        assertFalse(alerts.toString(), alerts.contains("Over Break Rule"));
    }

    /**
     * Canadian off-duty deferral: 9 hours off, then on duty, defers one hour to the next day. The first duty status
     * after today's reset is found when today is the deferral's first day; when yesterday's deferral (a later one than
     * another that month) is not made up today, its warning is given.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void offDutyDeferralOfCanada() {
        HosDay.driver(ctx, "canada_standard", "Canada Cycle 1 - 7/70 Rule");
        RulesetInfo rs = RulesetInfo.getInstance("Canada Cycle 1 - 7/70 Rule", "canada_standard", ctx);
        String zone = zoneAt20();
        DateTime today = new DateTime(DateTimeZone.forID(zone)).withTimeAtStartOfDay();
        DateTime yesterday = today.minusDays(1);
        HosDay.log(ctx, yesterday, shift(yesterday) + 12 * 60, "On Duty"); // days before a driver's first log count as off duty
        HosDay.log(ctx, today, shift(today) + 60, "Off Duty", shift(today) + 10 * 60, "On Duty", shift(today) + 18 * 60, "Off Duty");
        alertsOfToday(rs, zone, today);
        assertEquals(today.plusHours(10).getMillis(), new DateTime(SharedPrefUtil.getSetting(ctx, "FirstLogDateAfterReset", "0")).getMillis());

        com.valvotec.util.IDDLDbAdapter.getInstance(ctx).execSQL("DELETE FROM DriverLog");
        for (int daysAgo = 4; daysAgo > 0; daysAgo--) { // deferrals 3 days ago and yesterday, on duty on the days between
            DateTime day = today.minusDays(daysAgo);
            if (daysAgo % 2 == 0) HosDay.log(ctx, day, shift(day) + 12 * 60, "On Duty");
            else HosDay.log(ctx, day, shift(day) + 60, "Off Duty", shift(day) + 10 * 60, "On Duty");
        }
        HosDay.log(ctx, today, shift(today) + 2 * 60, "Off Duty", shift(today) + 5 * 60, "On Duty", shift(today) + 15 * 60, "Off Duty");
        List<String> alerts = alertsOfToday(rs, zone, today);
        assertTrue(alerts.toString(), alerts.contains("Off-Duty Deferral 1 Warning"));
        for (Alert a : (ArrayList<Alert>) SharedPrefUtil.readObject(ctx, "SummaryAlerts"))
            if (a.getAlertName().equals("Off-Duty Deferral 1 Warning")) assertTrue(a.getAlertText(), a.getAlertText().startsWith("You took 9.0 hours")
                    && a.getAlertText().contains("deferring 1.0 hours") && a.getAlertText().contains("should be 11.0 hours"));
    }

    /** A month that starts after today has no days to total, and its calculation ends (a new driver: no logs, no reset). */
    @Test
    @SuppressWarnings("unchecked")
    public void laterMonthHasNoTotals() throws Exception {
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        RulesetInfo rs = RulesetInfo.getInstance("US Standard - 7/60 Rule", "us_standard", ctx);
        workDay(18);
        com.valvotec.util.IDDLDbAdapter.getInstance(ctx).execSQL("DELETE FROM DriverLog");
        DateTime later = new DateTime().plusMonths(2);
        Thread calculation = new Thread(() -> new AlertsCalculationService().calculateSummaryViewDataWithAlerts(later.getMonthOfYear(),
                later.getYear(), 31, rs, "", "", HosDay.ZONE, false, ctx));
        calculation.setDaemon(true);
        calculation.start();
        calculation.join(30000);
        assertFalse("still calculating", calculation.isAlive());
        assertTrue(((Map<DateTime, Hashtable<Object, Object>>) SharedPrefUtil.readObject(ctx, "SummaryDataMap_Other")).isEmpty());
    }

    @SuppressWarnings("unchecked")
    private List<String> alertsOfToday(RulesetInfo rs, String zone, DateTime today) {
        new AlertsCalculationService().calculateSummaryViewDataWithAlerts(today.getMonthOfYear(), today.getYear(), 31, rs, "", "", zone, true, ctx);
        List<String> names = new ArrayList<>();
        for (Alert a : (ArrayList<Alert>) SharedPrefUtil.readObject(ctx, "SummaryAlerts"))
            if (a.getAlertTime().withZone(DateTimeZone.forID(zone)).withTimeAtStartOfDay().equals(today)) names.add(a.getAlertName());
        return names;
    }
}
