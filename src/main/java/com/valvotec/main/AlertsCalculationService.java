/*
 * Runs a WorkManager worker that starts a shared static Timer. On each tick, that timer recomputes
 * hours-of-service summaries and alerts for the current month and tells the driver about them.
 * Each timer pass clears earlier notifications and resolves the configured zone and rule set. It
 * then calls calculateSummaryViewDataWithAlerts, which builds a log cache, runs AlertCalculation,
 * stores the per-day totals and the alert list in shared preferences, and hands the alerts to
 * soundAlert. soundAlert keeps only today's alerts and shows them as dialogs, ongoing
 * notifications or sounds, depending on app visibility, the current view and the recalculation
 * setting. The static timer and worker id let a new run, or stopAlertWorker, cancel the previous
 * one.
 */
package com.valvotec.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.valvotec.util.Alert;
import com.valvotec.util.AlertCalculation;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.DriverLogsCache;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SettingsValues;
import com.valvotec.util.SharedPrefUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsCalculationService extends Worker {
    /*
     * Other Calculations
     * Eligible for next day
     * Last 6 days duty hours
     * Last 7 days duty hours
     * */
    public static final String TAG = "AlertsCalculationService";
    /**
     * Shared by all worker instances; non-null means a recalculation loop is scheduled, which
     * isWorkerRunning reports. onStopped and stopAlertWorker clear it so that the next doWork can
     * schedule a new one.
     */
    public static Timer timer;
    /**
     * Id of the latest worker that passed the isAppKilled check, used by stopAlertWorker to cancel
     * that work.
     */
    private static UUID alertWorkerUUID = null;
    String driverTimeZone = "";
    boolean wait_time_rule = false;
    ApplicationUtil appUtil;
    /**
     * Set in doWork and replaced by calculateSummaryViewDataWithAlerts; soundAlert reads it
     * together with appUtil, so both must be set before soundAlert runs.
     */
    Context context;
    String rule_file;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    @Override
    @NonNull
    public Result doWork() {
        // When the stored flag says the app was killed, stops the loop and cancels the unique work
        // whose name equals TAG, instead of starting calculations.
        String isAppKilled = SharedPrefUtil.getSetting(getApplicationContext(),"isAppKilled","false");
        if (isAppKilled.equals("true")) {
            stopAlertWorker();
            WorkManager.getInstance().cancelUniqueWork("AlertsCalculationService");
            return Result.SUCCESS;
        }

        // The earlier run's timer and work are cancelled before this worker records its own id, so
        // the check below then finds no timer and schedules a fresh one.
        if (alertWorkerUUID != null) {
            stopAlertWorker();
        }
        alertWorkerUUID = getId();
        Log.d("Alert Worker Created", "UUID -> "+alertWorkerUUID);

        context = getApplicationContext();
        appUtil = new ApplicationUtil(context);
        SettingsValues stv = new SettingsValues();
        // The saved setting is an index into alerts_cal_time_val, and -1 is treated as index 5.
        // The chosen entry is read as seconds because the timer period below is 1000 * time
        // milliseconds; an entry of -1 becomes 3600, one pass per hour.
        int svpos = Integer.parseInt(appUtil.getSetting(context, "setting_AlertsRecal", "0"));
        if (svpos == -1) {
            svpos = 5;
        }
        int time = Integer.parseInt(stv.alerts_cal_time_val[svpos]);
        if (time == -1) {
            time = 60 * 60;
        }
        // Schedules only when no timer exists. The first pass runs one second after scheduling and
        // later passes at the fixed period, while doWork returns right away and the timer thread
        // keeps running.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    try {
                    // Removes notification ids 0–19 left by the previous pass before new ones may
                    // be posted. soundAlert posts using list indexes, so ids stay below that range
                    // only while both lists together hold fewer than 20 alerts.
                    try {
                        NotificationManager notificationManager = (NotificationManager)
                                context.getSystemService(Context.NOTIFICATION_SERVICE);

                        for (int i2 = 0; i2 < 20; i2++) {
                            notificationManager.cancel(i2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Spaces in the stored zone become underscores before mapping, so a value like
                    // "MST No DST" matches the MST_No_DST case of getTimeZoneId.
                    String timezoneServer = appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_");
                    timezoneServer = getTimeZoneId(timezoneServer);

                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezoneServer));
                    int month1 = c.get(Calendar.MONTH) + 1;
                    int year1 = c.get(Calendar.YEAR);
                    //Calculate alerts and get the data for summary screen in Details
                    rule_file = appUtil.getSetting(context, "rule", "");
                    // An empty rule setting is replaced by us_standard and saved, so later passes
                    // and RulesetInfo see the same default.
                    if (rule_file.equals("")) {
                        appUtil.setSetting(context, "rule", "us_standard");
                        rule_file = appUtil.getSetting(context, "rule", "");
                    }
                    RulesetInfo rs_info = RulesetInfo.getInstance(appUtil.getSetting(context, "rulename", ""), rule_file, context);

                    String previousMainReset = appUtil.getSetting(context, "previousMainReset", "");
                    String owner = appUtil.getSetting(context, "OWNER ", "");
                    System.out.println("In Service previousMainReset >>>>>" + previousMainReset);
                    try {
                        // Called with numDays 31 and isMainStartDateChange true, so results go to
                        // the primary preference keys and the first-log-after-reset date is
                        // refreshed. A failure is printed and the pass still goes on to the chart
                        // step.
                        calculateSummaryViewDataWithAlerts(month1, year1, 31, rs_info, previousMainReset, owner, timezoneServer, true, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Only when the dashboard is shown and its chart is marked Reload does the
                    // pass set RedrawChart and broadcast to chartReceiver.
                    if (SharedPrefUtil.getSetting(context, "DashBoardView", "").equals("true")) {
                        if (SharedPrefUtil.getSetting(context, "RODSChart", "").equals("Reload")) {
                            SharedPrefUtil.setSetting(context, "RedrawChart", "popback");

                            Intent i0d = new Intent("chartReceiver");
                            i0d.putExtra("ReloadChart", "reloadchart");
                            context.sendBroadcast(i0d);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            }, 1000, 1000 * time);

        }
        return Result.SUCCESS;
    }


    /**
     * Synchronized on this worker so that overlapping calls on one instance do not interleave
     * their writes to context, appUtil and the stored results. Any exception is printed and ends
     * the method, skipping all later steps.
     */
    public synchronized void calculateSummaryViewDataWithAlerts(int month, int year, int numDays, RulesetInfo rs_info, String previousMainReset, String owner, String timezoneServer, boolean isMainStartDateChange, Context mcontext) {
        try {
            // Replaces the worker's context with the caller's; soundAlert and the later steps read
            // this field.
            this.context = mcontext;

            if (appUtil == null) {
                appUtil = new ApplicationUtil(this.context);
            }

            System.out.println("Month >>>" + month);
            DriverLogsCache dlc = new DriverLogsCache(owner, context, false);

            dlc.setTimeZone(timezoneServer);
            // Loads numDays + 15 days of logs, which is 46 for the timer's call with 31.
            dlc.generateDriverLogCacheWithMonthDataForSummary(numDays + 15, month, year);
            DateTime mainTerminalStartTime = null;
            // A null or empty previousMainReset leaves the start time null for AlertCalculation;
            // otherwise Joda parses the string as an ISO date-time.
            if (previousMainReset != null && !previousMainReset.equals("")) {
                mainTerminalStartTime = new DateTime(previousMainReset);
            }
            AlertCalculation alertCalc = new AlertCalculation(dlc, rs_info, timezoneServer, mainTerminalStartTime, SharedPrefUtil.getBoolean(context, "defaultSliderValue", false));
            // Only the primary run records the first duty status after reset for today in the
            // driver's zone. A null result leaves the stored value unchanged.
            if (isMainStartDateChange) {
                DateTime firstDateAfterReset = alertCalc.dateOfFirstDutyStatusAfterResetForDay(new DateTime(DateTimeZone.forID(timezoneServer)));
                System.out.println("First Log Date After Reset >>>>>>>>" + firstDateAfterReset);
                if (firstDateAfterReset != null) {
                    appUtil.setSetting(context, "FirstLogDateAfterReset", firstDateAfterReset.toString());
                }
            }
            HashMap<DateTime, Hashtable<Object, Object>> summaryDataMap = alertCalc._calculateTotalsForCacheForCMC(month, year, false);


            JSONArray summaryDetailsJsonArray = new JSONArray();
            JSONObject summaryDetailsJsonObject = new JSONObject();
            if (summaryDataMap != null) {
                // Copying into a TreeMap orders the days by ascending DateTime, so the stored map
                // and the JSON array list days in time order. The flag picks SummaryDataMap or
                // SummaryDataMap_Other, so a second calculation does not overwrite the primary
                // one.
                TreeMap<DateTime, Hashtable> treeMap = new TreeMap<DateTime, Hashtable>(summaryDataMap);
                if (isMainStartDateChange) {
                    SharedPrefUtil.writeObject(context, "SummaryDataMap", treeMap);
                } else {
                    SharedPrefUtil.writeObject(context, "SummaryDataMap_Other", treeMap);
                }
                for (Map.Entry<DateTime, Hashtable> val : treeMap.entrySet()) {
                    Hashtable ht = val.getValue();
                    // Each day's table must hold a colors table. If it is missing, the calls below
                    // throw, and the catch ends the whole method, so alerts are skipped too.
                    Hashtable ht1 = (Hashtable) ht.get("colors");
                    JSONObject summaryDataJsonObject = new JSONObject();
                    JSONObject valuesJsonObject = new JSONObject();
                    //Total Chart Hours for the date
                    JSONObject totalOnDutyForDayJson = new JSONObject();
                    // Each metric is stored in milliseconds and written as hours together with its
                    // color; for example, 36000000 becomes 10.0.
                    totalOnDutyForDayJson.put("value", _millisecondsToHours(ht.get("totalOnDutyForDay")));
                    totalOnDutyForDayJson.put("color", ht1.get("totalOnDutyTextColorForDay"));
                    valuesJsonObject.put("totalOnDay", totalOnDutyForDayJson);
                    //Last 6 Days
                    JSONObject lastSixDaysDutyHoursJson = new JSONObject();
                    lastSixDaysDutyHoursJson.put("value", _millisecondsToHours(ht.get("totalOnDutyLastNumMinusDays")));
                    lastSixDaysDutyHoursJson.put("color", ht1.get("testColorForNumMinusDays"));
                    valuesJsonObject.put("totalLast6Days", lastSixDaysDutyHoursJson);
                    //Last 7 days
                    JSONObject lastSevenDaysDutyHoursJson = new JSONObject();
                    lastSevenDaysDutyHoursJson.put("value", _millisecondsToHours(ht.get("totalOnDutyLastNumDays")));
                    lastSevenDaysDutyHoursJson.put("color", ht1.get("testColorForNumDays"));
                    valuesJsonObject.put("totalLast7Days", lastSevenDaysDutyHoursJson);
                    //Eligible for the Next day
                    JSONObject eligibleTomorrowJson = new JSONObject();
                    eligibleTomorrowJson.put("value", _millisecondsToHours(ht.get("eligibleTomorrow")));
                    eligibleTomorrowJson.put("color", ht1.get("elegibleTextColorForDay"));
                    valuesJsonObject.put("eligibleNextDay", eligibleTomorrowJson);

                    summaryDataJsonObject.put("date", val.getKey().toString());
                    summaryDataJsonObject.put("values", valuesJsonObject);
                    summaryDetailsJsonArray.put(summaryDataJsonObject);
                }
            }

            // Alerts are saved under the key that matches the flag before any notification logic
            // runs.
            ArrayList<Alert> allertsArray = alertCalc.getAlertsForDateCMC();
            if (isMainStartDateChange) {
                SharedPrefUtil.writeObject(context, "SummaryAlerts", allertsArray);
            } else {
                SharedPrefUtil.writeObject(context, "SummaryAlerts_Other", allertsArray);
            }
            JSONArray allertsJsonArray = new JSONArray();
            if (allertsArray != null) {
                for (Alert a : allertsArray) {
                    JSONObject alertsJsonObject = new JSONObject();
                    alertsJsonObject.put("name", a.getAlertName());
                    alertsJsonObject.put("text", a.getAlertText());
                    alertsJsonObject.put("date", a.getAlertTime());
                    allertsJsonArray.put(alertsJsonObject);
                }
            }
            System.out.println("Alerts Array >>>>>" + allertsJsonArray);

            summaryDetailsJsonObject.put("alerts", allertsJsonArray);
            summaryDetailsJsonObject.put("summaryDetails", summaryDetailsJsonArray);
            // Caches are cleared once the totals and alerts have been read out, before
            // notifications start.
            alertCalc.clearCaches();


            // Clears the today flag first; soundAlert sets it back to true only when it finds a
            // non-warning alert for today.
            appUtil.setSetting(context, "AlertsToday", "");

            // Rule sets that produce no alerts skip dialogs, notifications and sounds entirely.
            // When the app is visible on the DriverLog view, any open alert dialog is told to
            // close before new ones may start.
            if (rs_info.producesAlerts()) {
                if (GlobalData.appvisibility > 0) {
                    if (appUtil.getSetting(context, "CurrentView", "").equals("DriverLog")) {
                        Intent i0d = new Intent("CloseAlertDialog");
                        i0d.putExtra("key", "data");
                        context.sendBroadcast(i0d);
                    }
                }
                soundAlert(allertsArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStopped(boolean cancelled) {
        super.onStopped(cancelled);

        // Cancels the shared timer whenever WorkManager stops this worker, whatever the cancelled
        // flag says.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Static, so other code can end the loop without a worker instance. It cancels and clears the
     * timer, then cancels the last recorded work, but leaves the stored id set.
     */
    public static void stopAlertWorker() {
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
        if (alertWorkerUUID!=null) {
            WorkManager.getInstance().cancelWorkById(alertWorkerUUID);
            Log.d("Alert Worker Stopped", "UUID -> "+alertWorkerUUID);
        }
    }

    /**
     * Running here only means a timer is scheduled; WorkManager's own state is not checked.
     */
    public static boolean isWorkerRunning() {
        if (timer!=null)
            return true;
        else
            return false;
    }

    /**
     * Keeps only alerts dated today in the resolved zone and splits them into Warning-type alerts
     * and other alerts. Other alerts set AlertsToday and are shown or notified first, then
     * warnings follow. ShowAlertDialogs is removed at the end of every call, so a dialog request
     * covers one pass only.
     */
    public void soundAlert(ArrayList<Alert> Alerts) {
        String timezoneServer = appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_");
        timezoneServer = getTimeZoneId(timezoneServer);
        DateTime dt = new DateTime(DateTimeZone.forID(timezoneServer));
        ArrayList<Alert> nwA = new ArrayList<Alert>();
        ArrayList<Alert> wA = new ArrayList<Alert>();
        boolean alertTime = true;
        boolean isapprunning = false;

        // A GlobalData.appvisibility count above zero is treated as the app running.
        if (GlobalData.appvisibility > 0) {
            isapprunning = true;
        }
        // Same index rule as in doWork, with -1 mapped to 5. Below, background notifications and
        // sounds need an index under 5, so index 5 and up, including the -1 default, stays silent
        // while the app is not visible.
        int svpos = Integer.parseInt(appUtil.getSetting(context, "setting_AlertsRecal", "0"));
        if (svpos == -1) {
            svpos = 5;
        }

        // && binds before ||, so this block runs when the app is not visible. It also runs when
        // the list is non-empty, dialogs were requested and the trigger did not come from
        // DownloadDataActivity.
        if (!SharedPrefUtil.getSetting(context, "BroadcastOrigin", "").equals("DownloadDataActivity") && Alerts.size() > 0 && appUtil.getSetting(context, "ShowAlertDialogs", "").equals("true") || isapprunning == false) {
            for (int i = 0; i < Alerts.size(); i++) {
                Alert a = Alerts.get(i);
                // Alerts for any other day are dropped, so entries for other dates in the month
                // never notify.
                alertTime = appUtil.isSameDay(dt, (a.getAlertTime()));
                if (!alertTime) continue;
                if (a.getAlertType().equals("Warning")) {
                    wA.add(a);
                } else {
                    nwA.add(a);
                }
            }
            String currentview = appUtil.getSetting(context, "CurrentView", "");
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nwA.size() > 0) {
                appUtil.setSetting(context, "AlertsToday", "true");
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneServer));
                String mon = "";
                // Builds today's date as yyyy-MM-dd with zero padding, for comparison with the
                // date the DriverLog screen is paged to. For example, month index 2 and day 7 give
                // -03-07.
                String vexMon = (calendar.get(Calendar.MONTH) + 1) + "";
                if ((calendar.get(Calendar.MONTH) + 1) < 10) {
                    mon = "0" + vexMon;
                } else {
                    mon = vexMon + "";
                }
                String vexDay = calendar.get(Calendar.DATE) + "";
                String day = "";
                if (calendar.get(Calendar.DATE) < 10) {
                    day = "0" + vexDay;
                } else {
                    day = vexDay + "";
                }
                String currentDate = calendar.get(Calendar.YEAR) + "-" + mon + "-" + day;
                String pagedDate = appUtil.getSetting(context, "pagedates", "");
                boolean issamepagedby = false;
                if (currentview.equals("DriverLog")) {
                    if (currentDate.equals(pagedDate)) {
                        issamepagedby = true;
                    }
                }

                for (int i = 0; i < nwA.size(); i++) {
                    // While the app is visible, dialogs for these alerts open only when the
                    // DriverLog screen is paged to today; otherwise nothing is shown for them.
                    if (isapprunning) {
                        if (issamepagedby) {
                            Intent intent = new Intent(context, DialogActivity.class);
                            intent.putExtra("Title", nwA.get(i).getAlertName());
                            intent.putExtra("Description", nwA.get(i).getAlertText());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        // In the background, each alert becomes an ongoing notification that does
                        // not auto-cancel; the cancel loop at the start of the next pass removes
                        // it.
                        if (svpos < 5) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_notify)
                                    .setWhen(java.lang.System.currentTimeMillis())
                                    .setAutoCancel(false)
                                    .setOngoing(true);
                            builder.setContentTitle(context.getResources().getString(R.string.app_name));
                            builder.setContentText(nwA.get(i).getAlertName());

                            // Notification ids are list indexes here. Warning notifications
                            // start after this list's ids.
                            notificationManager.notify(i, builder.build());
                        }
                    }
                }

                Data inputDataForegound = new Data.Builder().putString("type","OutOfService").putString("subscription","").build();
                // One sound plays for all of these alerts together, not one per alert.
                if (isapprunning && currentview.equals("DriverLog")) {
                    ((GlobalData)context.getApplicationContext()).playSound("OutOfService", "");
                } else {
                    if (svpos < 5) {
                        ((GlobalData)context.getApplicationContext()).playSound("OutOfService", "");
                    }
                }

            } else {
                appUtil.setSetting(context, "AlertsToday", "");
            }
            if (wA.size() > 0) {
                boolean warningIsGiven = false;
                for (int i = 0; i < wA.size(); i++) {
                    // warningIsGiven records whether any warning's name contains Warning. The
                    // warning sound plays only then, and only when there are no other alerts.
                    if (wA.get(i).getAlertName().contains("Warning")) {
                        warningIsGiven = true;
                    }

                    // Unlike other alerts, warnings open a dialog whenever the app is visible,
                    // whatever the view or paged date.
                    if (isapprunning) {
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.putExtra("Title", wA.get(i).getAlertName());
                        intent.putExtra("Description", wA.get(i).getAlertText());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        if (svpos < 5) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_notify)
                                    .setWhen(java.lang.System.currentTimeMillis())
                                    .setAutoCancel(false)
                                    .setOngoing(true);
                            builder.setContentTitle(context.getResources().getString(R.string.app_name));
                            builder.setContentText(wA.get(i).getAlertName());
                            // With two other alerts, warnings take ids 2, 3 and so on, so they do
                            // not replace those notifications.
                            notificationManager.notify(nwA.size() + i, builder.build());
                        }
                    }
                }

                Data inputDataForegound = new Data.Builder().putString("type","WarningAlert").putString("subscription","").build();
                if (nwA.size() == 0 && warningIsGiven == true) {
                    if (isapprunning && currentview.equals("DriverLog")) {
                        ((GlobalData)context.getApplicationContext()).playSound("WarningAlert", "");
                    } else {
                        if (svpos < 5) {
                            ((GlobalData)context.getApplicationContext()).playSound("WarningAlert", "");
                        }
                    }
                }
            }
        }
        appUtil.removeSetting(context, "ShowAlertDialogs");
    }

    /**
     * Maps US and Canadian zone abbreviations to IANA ids. An already-IANA id is kept; any other
     * unmatched value, such as "GMT", falls back to America/Los_Angeles.
     */
    public String getTimeZoneId(String zoneId) {
        String timezoneIdentifier = "";
        if (zoneId.equals("AKST") || zoneId.equals("AKDT")) {
            timezoneIdentifier = "America/Anchorage";
        } else if (zoneId.equals("CST") || zoneId.equals("CDT")) {
            timezoneIdentifier = "America/Chicago";
        } else if (zoneId.equals("EST") || zoneId.equals("EDT")) {
            timezoneIdentifier = "America/New_York";
        } else if (zoneId.equals("HST") || zoneId.equals("HDT")) {
            timezoneIdentifier = "Pacific/Honolulu";
        } else if (zoneId.equals("MST") || zoneId.equals("MDT")) {
            timezoneIdentifier = "America/Denver";
        } else if (zoneId.equals("PST") || zoneId.equals("PDT")) {
            timezoneIdentifier = "America/Los_Angeles";
        } else if (zoneId.equals("AST") || zoneId.equals("ADT")) {
            timezoneIdentifier = "America/Halifax";
        } else if (zoneId.equals("NST") || zoneId.equals("NDT")) {
            timezoneIdentifier = "America/St_Johns";
        } else if (zoneId.equals("PMST") || zoneId.equals("PMDT")) {
            timezoneIdentifier = "America/Miquelon";
        } else if (zoneId.equals("MST_No_DST")) {
            timezoneIdentifier = "America/Dawson_Creek";
        } else if (zoneId.equals("CST_No_DST")) {
            timezoneIdentifier = "America/Regina";
        } else if (zoneId.equals("EST_No_DST")) {
            timezoneIdentifier = "America/Resolute";
        } else if (zoneId.equals("AST_No_DST")) {
            timezoneIdentifier = "America/Blanc-Sablon";
        } else {
            // For example, Asia/Tokyo passes through unchanged, while an unlisted abbreviation
            // such as UTC becomes America/Los_Angeles.
            timezoneIdentifier = zoneId.contains("/") ? zoneId : "America/Los_Angeles";
        }
        return timezoneIdentifier;
    }

    /**
     * Converts a millisecond value of any type through its string form, so 5400000 gives 1.5. A
     * null or non-numeric value throws NumberFormatException, which the caller's catch handles.
     */
    private double _millisecondsToHours(Object millis) {
        return Double.parseDouble(String.valueOf(millis)) / 3600.0;
    }


}
