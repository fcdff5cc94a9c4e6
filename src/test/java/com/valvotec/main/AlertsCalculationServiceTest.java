/*
 * Runs the hours-of-service alert service under Robolectric. The first test sets a fixed clock,
 * logs one day, starts the worker the way the app does, and waits for a notification. It then
 * checks the summary and alerts the worker stores in preferences. The second test calls the
 * service directly and checks that an alert and a warning from the same day both get
 * notifications. tearDown stops the worker and restores the system clock.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.valvotec.util.Alert;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlertsCalculationServiceTest {

    /**
     * Runs after every test, so a worker that is still running or a fixed clock never reaches the
     * next test.
     */
    @After
    public void tearDown() {
        AlertsCalculationService.stopAlertWorker();
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * A notification matches when its text equals the alert name.
     */
    private static boolean notified(ShadowNotificationManager notifications, String text) {
        for (Notification n : notifications.getAllNotifications())
            if (text.equals(n.extras.getString(NotificationCompat.EXTRA_TEXT))) return true;
        return false;
    }

    /** The worker, enqueued as the app enqueues it, turns a day of US 7/60 logs into the summary and alerts. */
    @Test
    @SuppressWarnings("unchecked")
    public void workerComputesSummaryAndAlertsForTheDay() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        DateTime today = HosDay.midnight(new DateTime());
        // The clock is fixed at 23:00 today, so the whole logged day lies before now.
        DateTimeUtils.setCurrentMillisFixed(today.plusHours(23).getMillis());
        // Read as minutes after midnight, these give 30 minutes on duty and then 12 hours driving.
        // That is more than 11 hours of driving, so it should raise the Over Driving alert.
        HosDay.log(ctx, today, 6 * 60, "On Duty", 6 * 60 + 30, "Driving", 18 * 60 + 30, "Off Duty");

        GlobalData.appvisibility = 0; // the app is in the background (earlier tests may have left screens counted)
        // Lets the alert sound's MediaPlayer prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Enqueues the worker the way the app does; its results come in asynchronously.
        new CommonData(ctx).reloadChartData();
        // Polls for up to 15 seconds, because the worker runs on its own thread.
        long deadline = System.currentTimeMillis() + 15000;
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        while (!notified(notifications, "Over Driving Rule") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The worker stores its results as serialized objects, and they are read back here.
        ArrayList<Alert> alerts = (ArrayList<Alert>) SharedPrefUtil.readObject(ctx, "SummaryAlerts");
        Map<DateTime, Hashtable<Object, Object>> summary = (Map<DateTime, Hashtable<Object, Object>>) SharedPrefUtil.readObject(ctx, "SummaryDataMap");
        // The app is in the background, so the alert of today shows as an ongoing notification.
        assertTrue(notified(notifications, "Over Driving Rule"));
        assertEquals("true", SharedPrefUtil.getSetting(ctx, "AlertsToday", ""));
        boolean overDriving = false;
        for (Alert a : alerts) overDriving |= a.getAlertName().equals("Over Driving Rule");
        assertTrue(alerts.toString(), overDriving);
        ApplicationUtil util = new ApplicationUtil(ctx);
        // The summary is keyed by the day's midnight DateTime.
        Hashtable<Object, Object> day = summary.get(today);
        // Values are in seconds: 30 minutes plus 12 hours gives 12:30.
        assertEquals("12:30", util.formatSecondsToMinutesHours(day.get("totalOnDutyForDay").toString()));
        // The 60 hours allowed by the rule minus 12:30 gives 47:30.
        assertEquals("47:30", util.formatSecondsToMinutesHours(day.get("eligibleTomorrow").toString()));
    }

    /** In the background, a warning of today is notified beside an alert of today, not in its place. */
    @Test
    public void warningAndAlertOfTodayAreBothNotified() {
        Context ctx = RuntimeEnvironment.getApplication();
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        GlobalData.appvisibility = 0;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        DateTime now = new DateTime(DateTimeZone.forID(HosDay.ZONE));
        HosDay.log(ctx, now, 0, "Off Duty");
        AlertsCalculationService service = new AlertsCalculationService();
        // Builds this month's summary before soundAlert runs, so the service has today's state
        // when it sounds the alerts.
        service.calculateSummaryViewDataWithAlerts(now.getMonthOfYear(), now.getYear(), 31,
                RulesetInfo.getInstance("US Standard - 7/60 Rule", "us_standard", ctx), "", "OWNER ", HosDay.ZONE, false, ctx);
        ArrayList<Alert> alerts = new ArrayList<>();
        alerts.add(new Alert("Over Driving Rule", "Your Driving Time is more than 11 hours.", now, "Alert"));
        alerts.add(new Alert("Off-Duty Warning", "Off-Duty time is due.", now, "Warning"));
        // Both entries are dated now, so both must produce their own notification.
        service.soundAlert(alerts);
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(notified(notifications, "Over Driving Rule"));
        assertTrue(notified(notifications, "Off-Duty Warning"));
    }
}
