/*
 * Watches GPS speed to detect a vehicle moving while the app's ELD mode setting is not on, and
 * alerts once the motion has lasted long enough. getInstance returns one shared instance; init
 * must then run to create its helpers and register it as the GPS callback, and stopMotionDetection
 * unregisters it. Each onGPSUpdate converts the speed, broadcasts it for a gauge, and drives state
 * held in static fields: a start deadline, the inMotion flag and a repeat deadline. When a
 * deadline passes, showAlertOrNotify records a Motion telemetry row and shows either a dialog
 * activity or an ongoing notification.
 */
package com.valvotec.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.GPSCallback;
import com.valvotec.util.GPSManager;
import com.valvotec.util.SettingsValues;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MotionDetectionService implements GPSCallback{

    /**
     * Seconds per hour; turns metres per second into metres per hour before the unit factor is
     * applied.
     */
    private final int HOUR_MULTIPLIER = 3600;
    /**
     * Index 0 converts metres to kilometres and index 1 converts metres to miles;
     * measurement_index picks one.
     */
    private final double[] UNIT_MULTIPLIERS = {0.001, 0.000621371192};

    /**
     * Single shared instance; getInstance reuses it but swaps in the caller's context on every
     * call.
     */
    private static MotionDetectionService instance = null;
    private Context context = null;
    private ApplicationUtil appUtil = null;
    private NotificationManager notificationManager = null;
    /**
     * Static, so the motion state lives beyond any one update. It is reset together with both
     * deadlines whenever speed drops below the start threshold.
     */
    private static boolean inMotion;
    /**
     * Deadline after which continuous above-threshold speed counts as motion; null while no run is
     * being timed.
     */
    private static DateTime elapsedTimeStart;
    private static DateTime elapsedTimeStop;
    /**
     * Deadline for the next repeated alert while in motion; null until the first in-motion update
     * sets it.
     */
    private static DateTime notificationTime;
    private GPSManager gpsManager = null;
    /**
     * Set when the motion dialog is launched. While it is true, later foreground alerts post the
     * notification instead of a second dialog.
     */
    public static boolean isDialogOpen = false;
    Intent intent;
    /**
     * Last converted and rounded speed; this is also the value stored in the Motion telemetry
     * record.
     */
    private double speed = 0;
    private int measurement_index=0;
    Logger logger;
    /**
     * Unit label chosen in init; createMotionTelemetryRecord works out its own local unit instead.
     */
    String mileageUnit="";

    /**
     * The context replaces the previous one on every call, so the latest caller's context is the
     * one init and the alerts use.
     */
    public static MotionDetectionService getInstance(Context c){

        if(instance == null){

            instance = new MotionDetectionService();
        }

        instance.context = c;
        return instance;
    }

    public MotionDetectionService(){}

    /**
     * Must run after getInstance and before GPS updates arrive, because onGPSUpdate and the alerts
     * use the helpers created here.
     */
    public void init(){

        appUtil = new ApplicationUtil(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        logger = LoggerFactory.getLogger("BB_LOGS");

        String state = appUtil.getSetting(context, "rulename", "");

        // Rule names containing Canada or Mexico select km/h. Every other rule name, including an
        // empty one, selects mi/h.
        if (state.contains("Canada") || state.contains("Mexico")) {
            mileageUnit = "Km/h";
            measurement_index = 0;
        } else {
            mileageUnit = "Mi/h";
            measurement_index = 1;
        }

        gpsManager = new GPSManager();
        gpsManager.startListening(context);
        gpsManager.setGPSCallback(this);


    }

    @Override
    public void onGPSUpdate(Location location) {

        try {

            speed = location.getSpeed();

            //convert speed
            SettingsValues sV = new SettingsValues();
            // Location speed is in metres per second. For example, 10 m/s becomes 36.0 km/h, or 10
            // × 3600 × 0.000621371192 = 22.369… rounded to 22.37 mi/h.
            speed = roundDecimal(convertSpeed(speed), 2);
            String mph = Double.toString(speed);

            String userName = appUtil.getSetting(context, "OWNER ","");

            // appvisibility above zero counts as the app being on screen, which picks the dialog
            // branch over the background one.
            boolean appOnScreen= GlobalData.appvisibility > 0;
            boolean isEldEnabled=appUtil.getSetting(context, "ELD","false").
                equals("true");

            // Both stored settings are mapped to numbers through SettingsValues. startSpeedValue
            // is compared in the converted unit, and startTimeValue is a delay in seconds.
            int startSpeedValue=Integer.parseInt(
                    sV.getELDSettingValue(appUtil.getSetting(context, "ELD_StartSpeed","0"),
                    "StartSpeed"));

            int startTimeValue=Integer.parseInt(
                    sV.getELDSettingValue(appUtil.getSetting(context, "ELD_StartTime",""),
                            "StartTime"));

            // The gauge broadcast goes out on every update, before any of the motion checks.
            Intent r = new Intent("gaugeviewupdater");
            r.putExtra("Speed",mph);
            context.sendBroadcast(r);

            // At or above the start speed the timers run. Below it, the else branch clears all
            // three motion fields, so a short stop restarts the whole delay.
            if(speed >= startSpeedValue) {

                // Foreground branch: requires an ELD or AOBRD subscription, at least one vehicle
                // assigned to the owner, and the ELD setting not equal to true.
                if (appOnScreen && (appUtil.isELDSubscription()
                        || appUtil.isAOBRDSubscription())
                        && appUtil.getNumberOfAssignedVehicle(userName) > 0
                        && !isEldEnabled) {

                    String telemetryTime= appUtil.getSetting(context, "ELD_TelemetryTime", "0 " +
                            "Minutes");

                    // Strips everything except digits and dots, so 15 Minutes becomes 15 and the
                    // default gives 0.
                    int telemetryTime_int=Integer.parseInt(telemetryTime.replaceAll("[^\\d.]",""));

                    // The first fast update only sets the deadline; motion is declared on a later
                    // update at or past it. With a 30-second start time, updates at t=0 and t=31
                    // make inMotion true at t=31.
                    if (elapsedTimeStart == null) {
                        elapsedTimeStart = new DateTime();
                        elapsedTimeStart = elapsedTimeStart.plusSeconds(startTimeValue);
                    } else {
                        if (!inMotion) {
                            DateTime end = new DateTime();
                            if (end.isAfter(elapsedTimeStart) || end.isEqual(elapsedTimeStart)) {
                                inMotion = true;
                                elapsedTimeStart = null;
                                notificationTime = null;
                                // Foreground detection alerts at once, and the block below then
                                // schedules repeats every telemetryTime_int minutes. With 0
                                // minutes, a repeat is due on the very next in-motion update.
                                showAlertOrNotify(true);
                            }
                        }
                    }

                    // Entered on the same update that set inMotion, so the repeat deadline is set
                    // right after the first alert.
                    if (inMotion) {
                        if (notificationTime == null) {
                            notificationTime = new DateTime();
                            notificationTime = notificationTime.plusMinutes(telemetryTime_int);
                        } else {
                            DateTime end = new DateTime();
                            if (!end.isBefore(notificationTime)) {
                                showAlertOrNotify(true);
                                notificationTime = null;
                            }
                        }
                    }
                }
                else if (!appOnScreen && (appUtil.isELDSubscription()
                        || appUtil.isAOBRDSubscription()) && !isEldEnabled) {
                    // Background branch: there is no vehicle-assignment check, and detection
                    // itself raises no alert. The first notification comes recal_time_int seconds
                    // after motion begins.
                    String setting_AlertsRecal = appUtil.getSetting(context, "setting_AlertsRecal", "0");
                    int recal_time_int_position = Integer.parseInt(setting_AlertsRecal);
                    SettingsValues settingsValues = new SettingsValues();
                    // The stored setting is an index into alerts_cal_time_val, and that entry is
                    // the repeat interval in seconds.
                    int recal_time_int = Integer.parseInt(settingsValues.alerts_cal_time_val[recal_time_int_position]);

                    if (elapsedTimeStart == null) {
                        elapsedTimeStart = new DateTime(new Date());
                        elapsedTimeStart = elapsedTimeStart.plusSeconds(startTimeValue);
                    } else {
                        if (!inMotion) {
                            DateTime end = new DateTime();
                            if (end.isAfter(elapsedTimeStart) || end.isEqual(elapsedTimeStart)) {
                                inMotion = true;
                                elapsedTimeStart = null;
                                notificationTime = null;
                            }
                        }
                    }

                    // A zero interval turns off background alerts entirely, though inMotion is
                    // still tracked.
                    if (inMotion && recal_time_int > 0) {
                        if (notificationTime == null) {
                            notificationTime = new DateTime(new Date());
                            notificationTime = notificationTime.plusSeconds(recal_time_int);
                        } else {
                            DateTime end = new DateTime();
                            if (!end.isBefore(notificationTime)) {
                                showAlertOrNotify(false);
                                notificationTime = null;
                            }
                        }
                    }
                }
            } else {
                inMotion = false;
                elapsedTimeStart = null;
                notificationTime = null;
            }

        } catch (Exception e) {
            // Any failure, such as a non-numeric setting, drops only this update; the static
            // motion fields keep their values for the next one.
            e.printStackTrace();
        }


    }

    /**
     * Detaches from GPS and drops the manager, so a second call does nothing; init must run again
     * to resume detection.
     */
    public void stopMotionDetection(){

        if(gpsManager!=null) {
            gpsManager.stopListening();
            gpsManager.setGPSCallback(null);
            gpsManager = null;
        }
    }

    private double convertSpeed(double speed) {
        // For example, 5 m/s with index 0 gives 5 × 3600 × 0.001 = 18.
        return ((speed * HOUR_MULTIPLIER) * UNIT_MULTIPLIERS[measurement_index]);
    }

    private double roundDecimal(double value, int places) {
        // new BigDecimal(double) keeps the exact binary value, and HALF_UP then rounds that value
        // to the requested places.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * isSpecificMotionRun is true from the foreground branch and selects the dialog; false always
     * posts the notification.
     */
    private void showAlertOrNotify(boolean isSpecificMotionRun){

        try{
            // Clears any earlier motion notification with id 100 first, so it is replaced rather
            // than stacked. This runs even when the checks below return early.
            notificationManager.cancel(100);

        } catch (Exception e){
            e.printStackTrace();
        }

        try{
            String toastMessage;
            String subscriptionType =appUtil.isAOBRDSubscription()?
                            "AOBRD": "ELD";

            String eldType = appUtil.getSetting(context,
                    "ELDType", "ELD");

            // If the ELD State is PC or YM , no need to create the 'In Motion' record and no need to trigger the 'In Motion' alert.
            if (eldType.equals("PC") || eldType.equals("YM")) {
                String eldStateName = eldType.equals("PC") ? "Personal Conveyance" : "Yard Move";

                logger.info("     Current "+ subscriptionType +" State is " + eldStateName + ". So skipping the 'In Motion' alert and 'In Motion' record creation process.");
                return;
            }

            // Returns when a recent Motion telemetry record already exists, so repeated deadlines
            // do not create duplicate records or alerts; isRecentRecord decides what counts as
            // recent.
            if (appUtil.isRecentRecord("Telemetry", "Type", "Motion", "Date")) {
                logger.info("     Already notified that vehicle is in motion and is not running as an " + subscriptionType);
                return;
            }

            toastMessage="Vehicle is in motion and is not running as an "+subscriptionType;

            // create a telemetry record after vehicle is in motion
            createMotionTelemetryRecord(toastMessage, speed);

            if (isSpecificMotionRun && !isDialogOpen) {
                // only one motion dialog is shown at a time
                isDialogOpen = true;
                // NEW_TASK is needed because context need not be an activity when starting this
                // screen.
                Intent intent = new Intent(context, BBDialogActivity.class);
                intent.putExtra("Odometer", "0");
                intent.putExtra("ConfirmType", "Motion");
                intent.putExtra("OdoUnit", "");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }else{

                // Ongoing and not auto-cancelled, so it stays until the next call cancels id 100.
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notify) // Small Icon required
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(false)
                        .setOngoing(true);
                builder.setContentTitle(context.getResources().getString(R.string.app_name));
                builder.setContentText(toastMessage);

                Intent intent = new Intent(context, MainFragmentActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, shared by the
                // tap action and the Call button; both open the main activity.
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.right_tick, "Call", pi);
                builder.setContentIntent(pi);
                notificationManager.notify(100, builder.build());



            }

        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Method to create an Telemetry record
     */
    private void createMotionTelemetryRecord(String label, double motionSpeedValue) {

        try {
            String eldManufecturer = BlackBoxValues.INSTANCE.eldManufacture;

            // Get the Account country from the Subscription rule name
            String country = appUtil.getSetting(context, "rulename", "");
            // Get the current Time stamp in UTC format
            SimpleDateFormat sql_date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // Formats the current time in GMT with a literal Z suffix, the same pattern
            // MoreFragment uses to parse subscription end dates.
            Calendar cal = Calendar.getInstance();
            sql_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String stamp = sql_date_format.format(cal.getTime());

            String fuelUnit;
            String mileageUnit;

            // Units are chosen again from the rule name with the same Canada or Mexico test that
            // init uses, adding a matching fuel unit.
            if (country.contains("Canada") || country.contains("Mexico")) {
                fuelUnit = "Units Liter";
                mileageUnit = "Km/h";
            } else {
                fuelUnit = "Units Gal";
                mileageUnit = "Mi/h";
            }

            // Only the speed slot carries a measured value; every other numeric argument is zero.
            appUtil.createTelemetryRecord(
                    context,
                    "Motion",
                    label,
                    stamp,
                    mileageUnit,
                    fuelUnit,
                    false,
                    0,
                    motionSpeedValue,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    false,
                    false,
                    "Auto",
                    "",
                    eldManufecturer,
                    logger);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
