/*
 * Drives one Bluetooth OBD terminal through a bound UartService and turns what it reports into the
 * readings and flags held by the BlackBoxValues singleton. Control enters only through broadcast
 * receivers and two Timers. The constructor wires them all up, and stopService tears them all down
 * again. IDR reports decide whether data is live or a history download and track ignition state.
 * The first live report starts the validator timers and requests the VIN. Commands go back to the
 * terminal as framed SI, QI, CI and PID strings in local ACTION_WRITE broadcasts. A matching VIN
 * starts the ELD through the settings store; a mismatch or an invalid VIN ends the session.
 */
package com.valvotec.util.blackbox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorvatix.info.IDRInfo;
import com.lorvatix.info.PIDInfo;
import com.lorvatix.info.SettingInfo;
import com.lorvatix.obd.OBD;
import com.lorvatix.util.DataPackageUtil;
import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.valvotec.main.BBTriggerService;
import com.valvotec.main.GlobalData;
import com.valvotec.main.R;
import com.valvotec.main.UpdateWorkModeActivity;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.IDDLDbAdapter;
import com.nordicsemi.nrfUARTv2.UartService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not an Android Service itself: it borrows the given Context for binding, receivers, settings and
 * activities, so it stays active until stopService unregisters everything. A second instance
 * created before stopping the first registers a second set of receivers, and both write the same
 * BlackBoxValues singleton.
 */
public class SinocastelService {

    private ApplicationUtil appUtil;
    private Logger logger;
    /**
     * Shared singleton: every reading, flag and VIN this class computes is written here instead of
     * into its own fields, so any other code reading BlackBoxValues.INSTANCE sees it.
     */
    private BlackBoxValues blackBoxValues;
    private IDDLDbAdapter dbAdapter;
    private BlackBoxHelper blackBoxHelper;
    private Context context;

    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or by teardown. getIdrInfo
     * and stopService check it for null, while the GATT status receiver calls it directly.
     */
    private UartService mService = null;
    private int mState = UART_PROFILE_DISCONNECTED;

    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;

    //Vehicle Info Variables
    private String terminalSN = "";
    private String vehicleVIN = "";
    private String licensePlate = "";
    private String driverTimeZone = "";

    /**
     * Latched true the first time the odometer confirmation dialog is shown, so that dialog
     * appears at most once per instance.
     */
    private boolean isOdometerConfirmed = false;
    /**
     * Set when the VIN confirmation dialog is raised. It keeps later QI replies from raising the
     * dialog again, and it stops getVinLock from ending the session on a mismatch while the answer
     * is pending.
     */
    private boolean isWaitVINConfirm = false;
    /**
     * True from launching the work-mode screen until workModeUpdateReceiver handles the answer, so
     * the 5-second timer opens that screen only once per request.
     */
    private boolean isWaitingForWorkMode = false;

    /**
     * Taken from the start intent extras. While either reset flag is set, IDR reports run a reset
     * sequence instead of normal updates, and a later CI or QI reply ends the session.
     */
    private boolean isResetBlackBox = false;
    private boolean isForceResetBlackBox = false;

    /**
     * Display units, switched to metric in the constructor when the rule name mentions Canada or
     * Mexico. Every conversion below tests these exact strings, so changing their text changes the
     * arithmetic.
     */
    private String mileageUnit = "Mi/h";
    private String odometerUnit = "Mi";
    private String fuelUnit = "Units Gal";
    /**
     * Either AOBRD or ELD, depending on subscription; used only inside log, toast and telemetry
     * text.
     */
    private String eldAobrdStr = "";

    private Timer idrValdateTimer, workModeValdateTimer;
    /**
     * UTC time of the first IDR report handled. A GPS timestamp in an earlier minute than this
     * marks incoming data as a history download.
     */
    private DateTime connectionStartDate;

    //IDR Info Object
    private IDRInfo idrInfo = null;
    /**
     * Latest decoded status flags. The work-mode Timer thread also reads this field, and there
     * null means no status has been decoded yet.
     */
    private ArrayList<String> vehicleStatusList;

    //To check IDR Message Count
    private int idrMsgCount = 0;
    /**
     * Two-decimal pattern for the odometer shown in the on-duty prompt, e.g. 1234.5678 prints as
     * 1234.57.
     */
    private DecimalFormat df = new DecimalFormat("#.##");

    /**
     * ISO-style UTC pattern that also matches the text Joda's DateTime.toString gives for a UTC
     * DateTime, which is why the IDR code can reparse toString output with it.
     */
    private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.forID("UTC"));
    /**
     * Pattern of the terminal's ignition and GPS times; the text is read as UTC with no zone
     * shift.
     */
    private DateTimeFormatter dateFormat1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.forID("UTC"));


    /**
     * The order is: read settings, bind the UART service, register the data and iDDL receivers,
     * then read the start extras. bindService completes asynchronously, and onServiceConnected
     * reads mDeviceAddress, which is set from the extras at the end of this constructor.
     */
    public SinocastelService(Context ctx, Intent data) {
        this.context = ctx;
        this.appUtil = new ApplicationUtil(context);
        this.logger = LoggerFactory.getLogger("BB_LOGS");
        dbAdapter = IDDLDbAdapter.getInstance(context);
        idrInfo = new IDRInfo();
        blackBoxHelper = new BlackBoxHelper(context);
        blackBoxValues = BlackBoxValues.INSTANCE;
        // Spaces in the stored zone name become underscores before the id lookup, e.g. "a b"
        // becomes "a_b"; GMT is used when no zone is stored.
        driverTimeZone = appUtil.getTimeZoneId(appUtil.getSetting(ctx, "ZoneID", "GMT").replace(" ", "_"));
        // Settings VIN: the reference for the VIN lock, and the value written to the terminal
        // after the driver confirms it.
        vehicleVIN = appUtil.getSetting(ctx, "VINTOLOCK", "");
        eldAobrdStr = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";

        String ruleName = appUtil.getSetting(ctx, "rulename", "");
        // A substring match, so any rule name containing either word switches speed, odometer and
        // fuel units together.
        if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
            odometerUnit = "Km";
            fuelUnit = "Units Liter";
            mileageUnit = "Km/h";
        }

        serviceInit();

        // Handles ACTION_DATA_AVAILABLE and dispatches on EXTRA_DATA_TYPE. The SI test stands
        // alone, while CI, QI, PIDT and IDR form one else-if chain. Only the IDR branch has a try,
        // so a missing extras Bundle throws from the first getString.
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("ACTION_DATA_AVAILABLE")) {
                    if ("SI".equals(intent.getExtras().getString("EXTRA_DATA_TYPE"))) {
                        boolean isSICmdSuccess = intent.getBooleanExtra("EXTRA_DATA", false);
                        LogUtil.i("     SI Command status = " + (isSICmdSuccess ? "Success" : "Fail"));
                    }

                    if ("CI".equals(intent.getExtras().getString("EXTRA_DATA_TYPE"))) {
                        boolean isCICmdSuccess = intent.getBooleanExtra("EXTRA_DATA", false);
                        LogUtil.i("     CI Command status = " + (isCICmdSuccess ? "Success" : "Fail"));

                        // forceResetProcess sends only CI packets, so during a force reset a CI
                        // status reply is taken as completion and ends the session.
                        if (blackBoxValues.isBootLoaderRunning && isForceResetBlackBox) {
                            LogUtil.i("================= Finished Force Reset Process =================");
                            stopService();
                        }
                    }
                    else if ("QI".equals(intent.getExtras().getString("EXTRA_DATA_TYPE"))) {
                        SettingInfo settingInfo = UartService.settingInfo;
                        // resetProcess sends a QI request last, so any QI reply while the
                        // bootloader flag is set marks a normal reset as finished and stops the
                        // session.
                        if (blackBoxValues.isBootLoaderRunning) {
                            LogUtil.i("================= Finished Reset Process =================");
                            stopService();
                        }
                        else {

                            // Skipped during history download and while a confirmation is already
                            // pending. The dialog is raised when the terminal reports no VIN and
                            // its plate-number field is empty or differs from the settings VIN.
                            // The answer receiver is registered just before the dialog is shown.
                            if (!blackBoxValues.isPassiveData && !isWaitVINConfirm) {
                                if (Utils.isEmpty(settingInfo.vehicleVINCode)) {
                                    if (Utils.isEmpty(settingInfo.licensePlateNumber) || !settingInfo.licensePlateNumber.equals(vehicleVIN)) {
                                        blackBoxValues.VIN = settingInfo.vehicleVINCode;
                                        logger.info("     Showing VIN Confirmation Window......");
                                        context.registerReceiver(vinConfirmationReceiver, new IntentFilter("VinConfirmation"));
                                        logger.info("     Waiting for VIN Confirmation......");
                                        blackBoxHelper.showVinConfirmDialog(vehicleVIN, blackBoxValues.vehicleName, licensePlate);
                                        isWaitVINConfirm = true;
                                    }
                                }
                            }
                            //Update ELD Values
                            updateSinocastelBlackBoxValues();
                        }
                    }
                    else if ("PIDT".equals(intent.getExtras().getString("EXTRA_DATA_TYPE"))) {
                        // PIDT replies are only logged; nothing is stored from them.
                        PIDInfo pidInfoT = (PIDInfo)intent.getExtras().get("EXTRA_DATA");
                        LogUtil.i("PIDT Info: PID Number = " + pidInfoT.pidNumber + ", Diagnostic Protocol = " + pidInfoT.diagnoseProtocol + ", PIDs = " + pidInfoT.pids);
                    }
                    else if ("IDR".equals(intent.getExtras().getString("EXTRA_DATA_TYPE"))) {

                        // After a reset sets isBootLoaderRunning, further IDR reports are ignored,
                        // so the reset commands go out only once.
                        if (!blackBoxValues.isBootLoaderRunning) {
                            try {
                                // Ignition state before getIdrInfo refreshes it, compared below
                                // with the new state to detect an off-to-on or on-to-off change.
                                boolean isipv = blackBoxValues.isIgnitionOff;
                                getIdrInfo();
                                if (!isResetBlackBox && !isForceResetBlackBox) {

                                    //Convert RTC Time to UTC
                                    if (idrInfo != null && (!Utils.isEmpty(idrInfo.ignitionTime))) {
                                        // The RTC text is parsed as UTC and then reparsed from its
                                        // ISO toString form, which leaves blackBoxDate as a UTC
                                        // timestamp string.
                                        DateTime localDt = dateFormat1.parseDateTime(idrInfo.ignitionTime);
                                        DateTime dt = dateFormat.parseDateTime(localDt.toString());
                                        blackBoxValues.blackBoxDate = dt.toString();

                                        //Add RunTime to RTC Time
                                        if (!Utils.isEmpty(idrInfo.runTime)) {
                                            // Adds the run time to the ignition time, e.g.
                                            // ignition at 10:00:00 with runTime "90 Seconds" gives
                                            // 10:01:30. A blank number left after stripping the
                                            // unit counts as 0.
                                            String ds = idrInfo.runTime.replace(" Seconds", "");
                                            ds = ds.equals("") ? "0" : ds;
                                            blackBoxValues.blackBoxDate = dateFormat.parseDateTime(blackBoxValues.blackBoxDate)
                                                    .plusSeconds(Integer.parseInt(ds)).toString();
                                        }
                                    }

                                    // Set only once, on the first report handled, so it marks the
                                    // start of this connection.
                                    if(connectionStartDate == null) { connectionStartDate = new DateTime(DateTimeZone.forID("UTC")); }
                                    // Only when AllowCommandM is On does GPS time decide between
                                    // history and live data; otherwise isPassiveData keeps
                                    // whatever value it had.
                                    if((!Utils.isEmpty(idrInfo.gpsDataAndTime)) && appUtil.getSetting(context, "AllowCommandM", "").equals("On")) {
                                        // The comparator ignores fields below minute-of-hour. For
                                        // example, GPS 10:04:59 against a start of 10:05:02
                                        // compares 10:04 with 10:05 and marks history, while GPS
                                        // 10:05:10 counts as live.
                                        DateTimeComparator compareObj = DateTimeComparator.getInstance(DateTimeFieldType.minuteOfHour());
                                        DateTime NOWDATE = dateFormat1.parseDateTime(idrInfo.gpsDataAndTime);

                                        // Printing and reparsing through the text pattern drops
                                        // milliseconds from the start time.
                                        connectionStartDate = dateFormat1.parseDateTime(dateFormat1.print(connectionStartDate));
                                        if(compareObj.compare(NOWDATE, connectionStartDate) < 0 ){
                                            blackBoxValues.isPassiveData = true;
                                         }
                                        else {
                                            blackBoxValues.isPassiveData = false;
                                         }
                                    }

                                    LogUtil.i("     Data Download Process = " + blackBoxValues.isPassiveData);

                                    // Dialogs are raised only for live data. An on-to-off change
                                    // asks the driver to turn the vehicle on, and an off-to-on
                                    // change notifies the helper.
                                    if (!blackBoxValues.isPassiveData) {
                                        if (!isipv && blackBoxValues.isIgnitionOff) {
                                            blackBoxHelper.showTurnOnVehicleDialog();
                                        }
                                        else if (isipv && !blackBoxValues.isIgnitionOff) {
                                            blackBoxHelper.setIgnitionOn();
                                        }
                                    }

                                    //Run IDR Message Validator
                                    if (idrMsgCount == 0 && !blackBoxValues.isPassiveData && !Utils.isEmpty(idrInfo.terminalSN)) {

                                        LogUtil.i("     Starting IDR Message validator...");
                                        startIDRValidatorTimer();
                                        // workModeUpdateReceiver is registered only on this path,
                                        // which is one reason every unregister in
                                        // unregisterAllBroadcasts has its own try.
                                        context.registerReceiver(workModeUpdateReceiver, new IntentFilter("WorkModeUpdater"));
                                        startWorkModeValidatorTimer();

                                        //Clear Cache - CHD Mode
                                        sendCIPackage("CHD", terminalSN);
                                        LogUtil.i("     Sent CI command with CHD(Clear History Data) option.");

                                        //Send QI Package only for VIN
                                        sendQIPackageForVin(terminalSN);
                                        LogUtil.i("     Read Settings QI for Vehicle VIN - A07,A08");

                                        idrMsgCount++;
                                    }

                                    //Update ELD Values
                                    updateSinocastelBlackBoxValues();
                                    // Called after the shared values are refreshed, so the trigger
                                    // side works from this report's readings.
                                    blackBoxHelper.sendDataToTrigger();
                                }
                            }
                            catch (Exception ex) {
                                // Any parse or null failure drops just this report after logging;
                                // the next IDR is handled from scratch.
                                ex.printStackTrace();
                                LogUtil.e("     " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        };
        // Terminal replies arrive only through the local broadcast manager. The iDDL receivers
        // below use the Context's global broadcasts, so each one must be unregistered from the
        // same place it was registered.
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver, intentFilter());

        //iDDL Broadcast Receivers
        context.registerReceiver(force_Stop_Receiver, new IntentFilter("Force_Stop_Sender"));
        context.registerReceiver(update_Odometer_Receiver, new IntentFilter("Update_Odometer_Sender"));
        context.registerReceiver(trigger_Data_Receiver, new IntentFilter("Trigger_Data_Sender"));
        context.registerReceiver(stopTrigger_Send_Data_Receiver, new IntentFilter("StopTrigger_Send_Data_Sender"));
        context.registerReceiver(stopTrigger_GoOnDuty_Prompt_Receiver, new IntentFilter("StopTrigger_GoOnDuty_Prompt_Sender"));

        Bundle bBType = data.getExtras();
        if (bBType != null) {
            //Unique ID of BT device-Mac address
            blackBoxValues.mDeviceAddress = bBType.getString("deviceAddr") != null ? bBType.getString("deviceAddr") : "";
            blackBoxValues.vehicleName = bBType.getString("EquipmentName") != null ? bBType.getString("EquipmentName") : "";
            licensePlate = bBType.getString("LicensePlate") != null ? bBType.getString("LicensePlate") : "";
            // getBoolean returns false for an absent key, so a plain connect runs with both reset
            // flags off.
            isResetBlackBox = bBType.getBoolean("ResetBlackBox");
            isForceResetBlackBox = bBType.getBoolean("ForceResetBlackBox");
        }
    }

    /**
     * Each unregister sits in its own try because Android throws IllegalArgumentException for a
     * receiver that is not registered, and some receivers here are registered only on certain
     * paths. One failure therefore cannot leave the remaining receivers registered.
     */
    private void unregisterAllBroadcasts() {

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mGattUpdateReceiver);
        }
        catch (Exception ignore) {}

        try {
            context.unregisterReceiver(update_Odometer_Receiver);
        }
        catch (Exception ignore) {}

        try {
            context.unregisterReceiver(force_Stop_Receiver);
        }
        catch (Exception ignore) {}

        try {
            context.unregisterReceiver(vinConfirmationReceiver);
        }
        catch (Exception ignore) {}

        try {
            context.unregisterReceiver(workModeUpdateReceiver);
        }
        catch (Exception ignore) {}

        try {
            context.unregisterReceiver(trigger_Data_Receiver);
        }
        catch (Exception ignore) {}

        try {
            context.unregisterReceiver(stopTrigger_GoOnDuty_Prompt_Receiver);
        }
        catch (Exception ignore) {}

        try {
            context.unregisterReceiver(stopTrigger_Send_Data_Receiver);
        }
        catch (Exception ignore) {}

        try {
            context.unbindService(mServiceConnection);
        }
        catch (Exception ignore) {}

        // The bound UartService is stopped and the reference is dropped, so later getIdrInfo calls
        // do nothing.
        if(mService != null) {
            mService.stopSelf();
        }
        mService = null;
    }

    /**
     * BIND_AUTO_CREATE creates UartService if it is not running. The status receiver is registered
     * at once so that a GATT connect reported soon after binding is caught.
     */
    private void serviceInit() {
        Intent bindIntent = new Intent(context, UartService.class);
        context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private IntentFilter intentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Copies the static UartService.idrInfo into this instance and refreshes terminalSN. With a
     * reset flag set, the reset starts only once a serial number has arrived, because every
     * command is framed with it. Otherwise only the ignition flag is updated. When the status
     * shows neither ignition bit, isIgnitionOff keeps its previous value.
     */
    private void getIdrInfo() {
        if (mService != null) {
            idrInfo = UartService.idrInfo;
            terminalSN = idrInfo.terminalSN;
            if (isResetBlackBox || isForceResetBlackBox) {
                if (!Utils.isEmpty(terminalSN)) {
                    if (isResetBlackBox) {
                        resetProcess();
                    }
                    else if(isForceResetBlackBox){
                        forceResetProcess();
                    }
                }
            }
            else {
                //Get Vehicle Status Values
                if ((idrInfo.vehicleStatusBit != null) && (!idrInfo.vehicleStatusBit.equals(""))) {
                    vehicleStatusList = parseVehicleStatusBit(idrInfo.vehicleStatusBit);

                    if(vehicleStatusList.contains("Ignition On")){
                        blackBoxValues.isIgnitionOff = false;
                    }
                    else if(vehicleStatusList.contains("Ignition Off")){
                        blackBoxValues.isIgnitionOff = true;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all readings from the latest IDR report and settings reply. History downloads take
     * values as reported and emit trigger events on speed and ignition changes. Live data also
     * checks the terminal clock, seeds and corrects the odometer, and may run the VIN lock. Any
     * parse error aborts the rest through the outer catch and skips the final refresh broadcasts.
     */
    private void updateSinocastelBlackBoxValues() {
        try {
            idrInfo = UartService.idrInfo;

            SettingInfo settingInfo = UartService.settingInfo;

            // A blank PIDInfo when no PID values came, so every PID test below fails and the IDR
            // fallbacks are used.
            PIDInfo pidInfoValues = (idrInfo.pidValues == null) ? new PIDInfo() : idrInfo.pidValues;

            blackBoxValues.blackBoxSerialNum = idrInfo.terminalSN;
            // Keeps a blackBoxDate already computed by the IDR handler; the raw ignition text is
            // only a fallback.
            if (Utils.isEmpty(blackBoxValues.blackBoxDate)) {
                blackBoxValues.blackBoxDate = idrInfo.ignitionTime;
            }
            blackBoxValues.eldManufacture = "Sinocastel Co., Ltd";

            String prevDiagnosisProtocol = blackBoxValues.diagnosisProtocol;
            String currDiagnosisProtocol = Utils.diagnosisProtocol(context, idrInfo.diagnosisProtocol);

            // The flag is removed right after it is checked, so the download dialog shows once
            // each time the flag is set.
            if(appUtil.getSetting(context, "isDownloadedData", "false").equals("true")) {
                blackBoxHelper.showDownloadDataProcessDialog();
            }
            appUtil.removeSetting(context, "isDownloadedData");

            // A new protocol is adopted when none is stored yet, or when it differs and is not
            // UnBonded. A switch from a known protocol to UnBonded is therefore not recorded and
            // triggers no refresh.
            if (Utils.isEmpty(prevDiagnosisProtocol) || (!currDiagnosisProtocol.equals("UnBonded") && !prevDiagnosisProtocol.equals(currDiagnosisProtocol))) {
                blackBoxValues.diagnosisProtocol = currDiagnosisProtocol;
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");
            }

            // A valid reported VIN wins. Otherwise the plate-number field is used when it equals
            // the settings VIN; that is the same field the VIN confirmation receiver compares
            // before writing A08.
            if (!Utils.isEmpty(settingInfo.vehicleVINCode) && blackBoxHelper.isValidVin(settingInfo.vehicleVINCode)) {
                blackBoxValues.VIN = settingInfo.vehicleVINCode;
            }
            else if (!Utils.isEmpty(settingInfo.licensePlateNumber) && settingInfo.licensePlateNumber.equals(vehicleVIN)) {
                blackBoxValues.VIN = settingInfo.licensePlateNumber;
            }

            //Fetch Data during history data download
            if (blackBoxValues.isPassiveData) {
                double prevSpeed = blackBoxValues.vehicleSpeed;
                boolean prevIgnition = blackBoxValues.isIgnitionOff;

                //VIN
                if (blackBoxHelper.isValidVin(settingInfo.vehicleVINCode)) {
                    blackBoxValues.VIN = settingInfo.vehicleVINCode;
                }
                else if (blackBoxHelper.isValidVin(settingInfo.licensePlateNumber) && settingInfo.licensePlateNumber.equals(vehicleVIN)) {
                    blackBoxValues.VIN = settingInfo.licensePlateNumber;
                }
                else {
                    blackBoxValues.VIN = vehicleVIN;
                }

                //Current Speed
                double CurrentSpeed = 0.0;
                // Priority is wheel-based speed, then OBD speed, then GPS speed, all in km/h. With
                // Mi/h units, "100 Km/h" becomes 62.1371.
                if (!Utils.isEmpty(pidInfoValues.wheelBasedVehicleSpeed)) {
                    CurrentSpeed = Double.parseDouble(pidInfoValues.wheelBasedVehicleSpeed.replace(" Km/h", ""));
                }
                else if (!Utils.isEmpty(pidInfoValues.vehicleSpeed)) {
                    CurrentSpeed = Double.parseDouble(pidInfoValues.vehicleSpeed.replace(" Km/h", ""));
                }
                else if (!Utils.isEmpty(idrInfo.gpsSpeed)) {
                    CurrentSpeed = Double.parseDouble(idrInfo.gpsSpeed.replace(" Km/h", ""));
                }
                double val = CurrentSpeed;
                if (mileageUnit.equals("Mi/h")) {
                    val = CurrentSpeed * 0.621371;
                }
                blackBoxValues.vehicleSpeed = val;

                //Get OdoMeter value
                double odometer = Double.parseDouble(idrInfo.mileage.replace(" Meters", "")) * 0.000621371;
                if(odometerUnit.equals("Km")) {
                    odometer = odometer * 1.60934;
                }
                LogUtil.i("     Total Distance = " + odometer + " " + odometerUnit);
                blackBoxValues.odometer = odometer;

                //Engine Hours
                if (!Utils.isEmpty(pidInfoValues.engineTotalHoursOfOperation)) {
                    blackBoxValues.totalEngineHours = Double.parseDouble(pidInfoValues.engineTotalHoursOfOperation.replace(" h", ""));
                }
                else if(!Utils.isEmpty(pidInfoValues.timeSinceEngineStart)){
                    blackBoxValues.totalEngineHours = Double.parseDouble(pidInfoValues.timeSinceEngineStart.replace(" Seconds", ""))/3600;
                }

                // A nonempty IDR runTime overrides both PID values, e.g. "7200 Seconds" gives 2.0
                // hours.
                if (!Utils.isEmpty(idrInfo.runTime)) {
                    blackBoxValues.totalEngineHours = Double.parseDouble(idrInfo.runTime.replace(" Seconds", ""))/3600;
                }

                //Get RPM value
                if (!Utils.isEmpty(pidInfoValues.engineRPM)) {
                    blackBoxValues.rpm = Double.parseDouble(pidInfoValues.engineRPM.replace(" Round/min", ""));
                }
                else if (!Utils.isEmpty(pidInfoValues.engineSpeed)) {
                    blackBoxValues.rpm = Double.parseDouble(pidInfoValues.engineSpeed.replace(" rpm", ""));
                }

                //Fuel Level
                if (!Utils.isEmpty(pidInfoValues.fuelLevelInput)) {
                    blackBoxValues.fuelLevel = Double.parseDouble(pidInfoValues.fuelLevelInput.replace(" %", ""));
                }

                //Total Fuel
                if (!Utils.isEmpty(pidInfoValues.engineTotalFuelUsed)) {
                    blackBoxValues.totalFuelUsed = Double.parseDouble(pidInfoValues.engineTotalFuelUsed.replace(" L", ""));
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalFuelUsed = blackBoxValues.totalFuelUsed * 0.264172;
                    }
                }
                else {
                    blackBoxValues.totalFuelUsed = Double.parseDouble(idrInfo.fuelConsumption);
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalFuelUsed = blackBoxValues.totalFuelUsed * 0.264172;
                    }
                }

                //Idle Fuel Used
                if (!Utils.isEmpty(pidInfoValues.engineTotalIdleFuelUsed)) {
                    blackBoxValues.totalIdleFuelUsed = Double.parseDouble(pidInfoValues.engineTotalIdleFuelUsed.replace(" L", ""));
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalIdleFuelUsed = blackBoxValues.totalIdleFuelUsed * 0.264172;
                    }
                }
                else if( !Utils.isEmpty(pidInfoValues.tripVehicleIdleFuelUsed) ){
                    blackBoxValues.totalIdleFuelUsed = Double.parseDouble(pidInfoValues.tripVehicleIdleFuelUsed.replace(" L", ""));
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalIdleFuelUsed = blackBoxValues.totalIdleFuelUsed * 0.264172;
                    }
                }

                //VIN Lock
                if (!appUtil.getSetting(context, "ELD", "").equals("true")) {
                    blackBoxValues.VIN = vehicleVIN;
                    getVinLock(context);
                }

                //Get Vehicle Status Values
                if ((idrInfo.vehicleStatusBit != null) && (!idrInfo.vehicleStatusBit.equals(""))) {
                    vehicleStatusList = parseVehicleStatusBit(idrInfo.vehicleStatusBit);

                    if(vehicleStatusList.contains("Ignition On")){
                        blackBoxValues.isIgnitionOff = false;
                    }
                    else if(vehicleStatusList.contains("Ignition Off")){
                        blackBoxValues.isIgnitionOff = true;
                    }
                }

                //Start/Move
                if (prevSpeed == 0 && blackBoxValues.vehicleSpeed > 0) {
                    blackBoxValues.triggerEvent = "DRIVING";
                    LogUtil.i("     Speed Event(Data Download) = DRIVING");
                }
                //Stop
                else if (prevSpeed > 0 && blackBoxValues.vehicleSpeed == 0) {
                    blackBoxValues.triggerEvent = "ONDUTY";
                    LogUtil.i("     Speed Event(Data Download) = ONDUTY");
                }

                if (!blackBoxValues.triggerEvent.equals("")) {
                    blackBoxHelper.sendDataToTrigger();
                    blackBoxValues.triggerEvent = "";
                }

                //Ig ON
                if (prevIgnition && !blackBoxValues.isIgnitionOff) {
                    blackBoxValues.triggerEvent = "IGNITION_ON";
                    LogUtil.i("     Ignition Event(Data Download) = IGNITION_ON");
                }
                //Ig OFF
                else if (!prevIgnition && blackBoxValues.isIgnitionOff) {
                    blackBoxValues.triggerEvent = "IGNITION_OFF";
                    LogUtil.i("     Ignition Event(Data Download) = IGNITION_OFF");
                }

                if (!blackBoxValues.triggerEvent.equals("")) {
                    blackBoxHelper.sendDataToTrigger();
                    blackBoxValues.triggerEvent = "";
                }
            }
            //Fetch Data when Black Box is connected
            else {
                //Get Current Time
                DateTime currentDate = new DateTime(DateTimeZone.forID("UTC"));

                //Device Time Verification
                double minutes = 0; boolean isVerified = true;
                DateTime rtcUtcTime = null;
                // Allowed clock drift, read from settings and compared in seconds. A value of 0 or
                // less skips the comparison, but a missing ignition time still fails verification.
                double variationTime = Double.parseDouble(appUtil.getTimeComplianceVariation(context));

                if ((idrInfo.ignitionTime != null) && (!idrInfo.ignitionTime.equals(""))) {
                    DateTime localDt = dateFormat1.parseDateTime(idrInfo.ignitionTime);
                    rtcUtcTime = dateFormat.parseDateTime(localDt.toString());
                    blackBoxValues.blackBoxDate = rtcUtcTime.toString();

                    if (variationTime > 0) {
                        // Absolute gap in seconds, despite the variable's name. For example, RTC
                        // 10:00:00 against phone 10:12:00 gives 720, which fails a variation of
                        // 600.
                        minutes = Math.abs(Seconds.secondsBetween(rtcUtcTime, currentDate).getSeconds());
                        if (minutes > variationTime) {
                            isVerified = false;
                        }
                    }
                }
                else {
                    isVerified = false;
                }

                // On failure the terminal clock is rewritten with the current UTC time in
                // yyMMddHHmmss form under option A03. The local pattern shadows the dateFormat1
                // field only inside this block. blackBoxDate then switches to phone time, and a
                // Diagnostic telemetry record is written showing both times in the driver's zone.
                if (!isVerified) {
                    //Update RTC Time
                    DateTimeFormatter dateFormat1 = DateTimeFormat.forPattern("yyMMddHHmmss");
                    sendSIPackage(terminalSN, "A03", dateFormat1.print(currentDate));
                    LogUtil.i("     RTC Time = " + idrInfo.ignitionTime);
                    LogUtil.i("     Current Time = " + currentDate);
                    LogUtil.i("     Sent SI command to update terminal RTC time.");

                    LogUtil.i("     The verification of time failed. Time difference = " + (minutes / 60) + " minutes");

                    //Add record as diagnostic
                    blackBoxValues.blackBoxDate = (new DateTime(currentDate, DateTimeZone.forID("GMT"))).toString();
                    DateTimeFormatter dtfOutDeviceTime = DateTimeFormat.forPattern("MMM d yyyy hh:mm a");
                    dtfOutDeviceTime = dtfOutDeviceTime.withZone(DateTimeZone.forID(driverTimeZone));
                    String eldDT = dtfOutDeviceTime.print(rtcUtcTime);
                    String currentDT = dtfOutDeviceTime.print(currentDate);
                    String message = "Discovered that the " + eldAobrdStr + " Plug-In is giving " + eldDT + " and the Device is giving " + currentDT + " which is more than " + (variationTime / 60) + " minutes different. Adjusting the " + eldAobrdStr + " Plug-In Time.";
                    appUtil.createTelemetryRecord(context, "Diagnostic", message, blackBoxValues.blackBoxDate, mileageUnit, fuelUnit, blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed, blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed, blackBoxValues.totalEngineHours, blackBoxValues.engineHours, blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel, blackBoxValues.totalIdleHours, blackBoxValues.isPtoStatus, blackBoxValues.isSeatBelt, "Auto", "T", blackBoxValues.eldManufacture, logger);
                }


                //Get Current Speed
                double CurrentSpeed = 0.0;
                if (!Utils.isEmpty(pidInfoValues.wheelBasedVehicleSpeed)) {
                    CurrentSpeed = Double.parseDouble(pidInfoValues.wheelBasedVehicleSpeed.replace(" Km/h", ""));
                }
                else if (!Utils.isEmpty(pidInfoValues.vehicleSpeed)) {
                    CurrentSpeed = Double.parseDouble(pidInfoValues.vehicleSpeed.replace(" Km/h", ""));
                }
                else if (!Utils.isEmpty(idrInfo.gpsSpeed)) {
                    CurrentSpeed = Double.parseDouble(idrInfo.gpsSpeed.replace(" Km/h", ""));
                }
                double val = CurrentSpeed;
                if (mileageUnit.equals("Mi/h")) {
                    val = CurrentSpeed * 0.621371;
                }
                blackBoxValues.vehicleSpeed = val;

                //Get Stream Odometer
                if (blackBoxValues.odometerCommand_O == 0) {
                    logger.info("     Original Odometer = " + blackBoxValues.odometerCommand_O);
                    double mdistnace = 0.0;
                    try {
                        //Telemetry OdoMeter Value
                        DateTimeFormatter timeFormat1 = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.forID("GMT"));
                        DateTime now = (new DateTime()).withZone(DateTimeZone.forID("GMT"));
                        DateTime fiveDaysAgo = now.minusDays(5);

                        HashMap < String , String > getElementsVal = blackBoxHelper.getTelemetryRecordData("Odometer", timeFormat1.print(fiveDaysAgo), timeFormat1.print(now), vehicleVIN);
                        if (getElementsVal.containsKey("Dashboard_Odometer")) {
                            mdistnace = Double.parseDouble(getElementsVal.get("Dashboard_Odometer"));
                        }
                        else if (getElementsVal.get("Odometer") != null) {
                            mdistnace = Double.parseDouble(getElementsVal.get("Odometer"));
                        }
                        else {
                            mdistnace = 0;
                        }
                        logger.info("     Odometer value from recent [Odometer] record = " + mdistnace);
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                    blackBoxValues.odometerCommand_O = mdistnace;
                }

                //Update BB RawText
                double odoValue = Double.parseDouble(idrInfo.mileage.replace(" Meters", ""));
                long lngOdoStrm = (long)odoValue;
                if (Long.toString(lngOdoStrm).length() > 0) {
                    String decToHex = appUtil.decodeDecToHex((int)lngOdoStrm);
                    if (decToHex.equals("")) {
                        decToHex = "0";
                    }
                    int odometerModValue = decToHex.length() % 2;
                    int addValueBefore = (odometerModValue == 0) ? decToHex.length() : (odometerModValue + decToHex.length());
                    blackBoxValues.rawStreamOdometer = appUtil.appendStringBefore(decToHex, addValueBefore,"0");
                }

                //Current Stream Odometer
                double Odometer = odoValue * 0.000621371;
                if(odometerUnit.equals("Km")) {
                    Odometer = Odometer * 1.60934;
                }
                blackBoxValues.streamOdometer = Odometer;
                // Still 0 after seeding means no telemetry value existed, so the current stream
                // reading becomes the base for the offset calculation.
                if (blackBoxValues.odometerCommand_O == 0) {
                    blackBoxValues.odometerCommand_O = Odometer;
                }

                //Update ELD Odometer
                calculateSinocastelOdometer(Odometer);

                //Engine Hours
                if (!Utils.isEmpty(pidInfoValues.engineTotalHoursOfOperation)) {
                    blackBoxValues.totalEngineHours = Double.parseDouble(pidInfoValues.engineTotalHoursOfOperation.replace(" h", ""));
                }
                else if(!Utils.isEmpty(pidInfoValues.timeSinceEngineStart)){
                    blackBoxValues.totalEngineHours = Double.parseDouble(pidInfoValues.timeSinceEngineStart.replace(" Seconds", ""))/3600;
                }

                if (!Utils.isEmpty(idrInfo.runTime)) {
                    blackBoxValues.totalEngineHours = Double.parseDouble(idrInfo.runTime.replace(" Seconds", ""))/3600;
                }

                //Get RPM value
                if (!Utils.isEmpty(pidInfoValues.engineRPM)) {
                    blackBoxValues.rpm = Double.parseDouble(pidInfoValues.engineRPM.replace(" Round/min", ""));
                }
                else if (!Utils.isEmpty(pidInfoValues.engineSpeed)) {
                    blackBoxValues.rpm = Double.parseDouble(pidInfoValues.engineSpeed.replace(" rpm", ""));
                }

                //Fuel Level
                if (!Utils.isEmpty(pidInfoValues.fuelLevelInput)) {
                    blackBoxValues.fuelLevel = Double.parseDouble(pidInfoValues.fuelLevelInput.replace(" %", ""));
                }

                //Total Fuel
                if (!Utils.isEmpty(pidInfoValues.engineTotalFuelUsed)) {
                    blackBoxValues.totalFuelUsed = Double.parseDouble(pidInfoValues.engineTotalFuelUsed.replace(" L", ""));
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalFuelUsed = blackBoxValues.totalFuelUsed * 0.264172;
                    }
                }
                else {
                    blackBoxValues.totalFuelUsed = Double.parseDouble(idrInfo.fuelConsumption);
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalFuelUsed = blackBoxValues.totalFuelUsed * 0.264172;
                    }
                }

                //Idle Fuel Used
                if (!Utils.isEmpty(pidInfoValues.engineTotalIdleFuelUsed)) {
                    blackBoxValues.totalIdleFuelUsed = Double.parseDouble(pidInfoValues.engineTotalIdleFuelUsed.replace(" L", ""));
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalIdleFuelUsed = blackBoxValues.totalIdleFuelUsed * 0.264172;
                    }
                }
                else if( !Utils.isEmpty(pidInfoValues.tripVehicleIdleFuelUsed) ){
                    blackBoxValues.totalIdleFuelUsed = Double.parseDouble(pidInfoValues.tripVehicleIdleFuelUsed.replace(" L", ""));
                    if(fuelUnit.equals("Units Gal")) {
                        blackBoxValues.totalIdleFuelUsed = blackBoxValues.totalIdleFuelUsed * 0.264172;
                    }
                }

                //Update IgStatus
                if ((idrInfo.vehicleStatusBit != null) && (!idrInfo.vehicleStatusBit.equals(""))) {
                    vehicleStatusList = parseVehicleStatusBit(idrInfo.vehicleStatusBit);

                    if(vehicleStatusList.contains("Ignition On")){
                        blackBoxValues.isIgnitionOff = false;
                    }
                    else if(vehicleStatusList.contains("Ignition Off")){
                        blackBoxValues.isIgnitionOff = true;
                    }
                }

                //VIN Lock
                if (!appUtil.getSetting(context, "ELD", "").equals("true")) {
                    if (!Utils.isEmpty(blackBoxValues.VIN)) {
                        getVinLock(context);
                    }
                }
            }

            // Sent after every successful update, in both modes, so screens refresh from the new
            // shared values.
            appUtil.sendBroadcast("refreshELD");
            appUtil.sendBroadcast("fragmentupdater");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e("     " + ex.getMessage());
        }
    }

    /**
     * Converts the hex status to a binary string and reads 17 flags from the right, lowest bit
     * first, adding a label for each bit set. The string must hold at least 17 digits; fewer makes
     * an index negative and throws ArrayIndexOutOfBoundsException. Any digit above 0 counts as
     * set. For example, if the last three digits are 010, those bits add only "Ignition On".
     */
    private ArrayList<String> parseVehicleStatusBit(String hex) {
        ArrayList<String> valList = new ArrayList<String>();
        String status = BlackBoxUtils.hexToBinary(hex, 3);
        char[] DataChars = status.toCharArray();

        //Status bits, read from the lowest bit {VALUE = 0: status [NO]; Value = 1: status [YES] }
        int powerOn = Integer.parseInt(Character.toString(DataChars[DataChars.length - 1]));
        int ignitionOn = Integer.parseInt(Character.toString(DataChars[DataChars.length - 2]));
        int ignitionOff = Integer.parseInt(Character.toString(DataChars[DataChars.length - 3]));
        int engineCoolantTemp = Integer.parseInt(Character.toString(DataChars[DataChars.length - 4]));
        int engineSpeed = Integer.parseInt(Character.toString(DataChars[DataChars.length - 5]));
        int vehicleVoltage = Integer.parseInt(Character.toString(DataChars[DataChars.length - 6]));
        int engineIdle = Integer.parseInt(Character.toString(DataChars[DataChars.length - 7]));

        int fatiqueDriving = Integer.parseInt(Character.toString(DataChars[DataChars.length - 8]));
        int speeding = Integer.parseInt(Character.toString(DataChars[DataChars.length - 9]));
        int crashDetected = Integer.parseInt(Character.toString(DataChars[DataChars.length - 10]));
        int shockDetected = Integer.parseInt(Character.toString(DataChars[DataChars.length - 11]));
        int obdDetected = Integer.parseInt(Character.toString(DataChars[DataChars.length - 12]));
        int drivingBehavior = Integer.parseInt(Character.toString(DataChars[DataChars.length - 13]));
        int behaviorAcc = Integer.parseInt(Character.toString(DataChars[DataChars.length - 14]));
        int behaviorUpBraking = Integer.parseInt(Character.toString(DataChars[DataChars.length - 15]));
        int behaviorSharpTurn = Integer.parseInt(Character.toString(DataChars[DataChars.length - 16]));
        int behaviorQuickLane = Integer.parseInt(Character.toString(DataChars[DataChars.length - 17]));

        if (powerOn > 0) {
            valList.add("Power On");
        }
        if (ignitionOn > 0) {
            valList.add("Ignition On");
        }
        if (ignitionOff > 0) {
            valList.add("Ignition Off");
        }
        if (engineCoolantTemp > 0) {
            valList.add("High Engine Coolant Temperature");
        }
        if (engineSpeed > 0) {
            valList.add("High Engine RPM");
        }
        if (vehicleVoltage > 0) {
            valList.add("Low Voltage");
        }
        if (engineIdle > 0) {
            valList.add("Idle Engine");
        }
        if (fatiqueDriving > 0) {
            valList.add("Fatigue Driving");
        }
        if (speeding > 0) {
            valList.add("Speeding");
        }
        if (crashDetected > 0) {
            valList.add("Crash");
        }
        if (shockDetected > 0) {
            valList.add("Shock");
        }
        if (obdDetected > 0) {
            valList.add("Towing");
        }
        if (drivingBehavior > 0) {
            valList.add("Dangerous Driving");
        }
        if (behaviorAcc > 0) {
            valList.add("Acceleration");
        }
        if (behaviorUpBraking > 0) {
            valList.add("Deceleration");
        }
        if (behaviorSharpTurn > 0) {
            valList.add("Sharp Turn");
        }
        if (behaviorQuickLane > 0) {
            valList.add("Quick Lane Change");
        }

        return valList;
    }

    /**
     * On bind it initializes Bluetooth and connects to the stored device address. If initialize
     * fails, no connection is attempted, and the service stays bound until stopService unbinds it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtil.i("onServiceConnected mService = " + mService);
            if (!mService.initialize()) {
                LogUtil.i("Unable to initialize Bluetooth");
                return;
            }
            if (mService != null && !Utils.isEmpty(blackBoxValues.mDeviceAddress)) {
                mService.connect(blackBoxValues.mDeviceAddress);
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Link-state actions from UartService, kept apart from the data filter so that each receiver
     * sees only its own actions.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("ACTION_BLUETOOTH_STATUS");
        return intentFilter;
    }

    private BroadcastReceiver mGattUpdateReceiver;
    /**
     * Tracks link state. A connect marks the shared values connected and stores the DEVICE and
     * STATUS settings. A disconnect tears the whole session down. Service discovery enables TX
     * notification, and an unsupported device is disconnected.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("ACTION_GATT_CONNECTED")) {
                DateFormat.getTimeInstance().format(new Date());
                LogUtil.i("UART_CONNECT_MSG");
                mState = UART_PROFILE_CONNECTED;
                LogUtil.i("Bluetooth is connected.");

                blackBoxValues.isConnected = true;
                blackBoxValues.boxType = "Sinocastel";
                // STATUS Connected is the precondition that getVinLock checks before any VIN lock
                // is attempted.
                appUtil.setSetting(context, "DEVICE", blackBoxValues.mDeviceAddress);
                appUtil.setSetting(context, "STATUS", "Connected");
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");

                LogUtil.i("     Allow Command M Setting-------" + appUtil.getSetting(context, "AllowCommandM", "Off"));
            }
            if (action.equals("ACTION_GATT_DISCONNECTED")) {
                DateFormat.getTimeInstance().format(new Date());

                LogUtil.i("UART_DISCONNECT_MSG");
                // stopService also unregisters this receiver, so nothing more is handled after a
                // disconnect.
                stopService();

                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");
                LogUtil.i("Bluetooth is disconnected.");
            }
            if (action.equals("ACTION_GATT_SERVICES_DISCOVERED")) {
                mService.enableTXNotification();
            }
            if (action.equals("DEVICE_DOES_NOT_SUPPORT_UART")) {
                appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
                mService.disconnect();
            }
            if (action.equals("ACTION_BLUETOOTH_STATUS")) {
                String result = intent.getExtras().getString("ACTION_BLUETOOTH_STATUS_CONTENT");
                LogUtil.i(result);
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //    BROADCAST RECEIVERS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver vinConfirmationReceiver = new BroadcastReceiver() {

        // Answers the dialog raised from the QI handler. A yes writes the settings VIN with option
        // A08 when the plate-number field differs, then requests A07 and A08 again so the next QI
        // reply shows the result. A no ends the session.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The Confirm extra is cast to boolean. A missing extra throws, is only logged,
                // and leaves the session waiting with isWaitVINConfirm still set.
                boolean result = (boolean) intent.getExtras().get("Confirm");
                LogUtil.i("     Received VIN Confirmation = " + result);
                if (result) {
                    if(!UartService.settingInfo.licensePlateNumber.equals(vehicleVIN)){
                        //Send A08 to send VIN to Plug-in
                        sendSIPackage(terminalSN, "A08", vehicleVIN);
                        sendQIPackageForVin(terminalSN);
                    }
                }
                else {
                    LogUtil.i("     Disconnect " + eldAobrdStr + " Plug-in.");
                    stopService();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the WorkModeUpdater answer. It writes the value with option A04, requests all
     * settings so the next QI reply reflects it, and clears isWaitingForWorkMode so the timer may
     * ask again.
     */
    private BroadcastReceiver workModeUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String result = (String) intent.getExtras().get("WorkMode");
                LogUtil.i("     Received WorkMode Upadte Reuest = " + result);

                // Only "0" means passenger; any other string is logged as heavy duty and is still
                // written as received.
                if (result.equals("0")) { //Controller = Passenger
                    LogUtil.i("     Update Terminal Work Mode to Passenger");
                }
                else { //Controller = Heady Duty
                    LogUtil.i("     Update Terminal Work Mode to Heady Duty");
                }
                sendSIPackage(terminalSN, "A04", result);
                sendQIPackage(terminalSN);
                LogUtil.i("     Read Settings QI (All Parameters)");
                isWaitingForWorkMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////
    //iDDL BROADCAST RECEIVERS
    //////////////////////////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver force_Stop_Receiver = new BroadcastReceiver() {
        // Acts only when the ELD setting equals GONE. ForceStop "false" runs the helper's
        // disconnect steps first, and any other value skips them. Either way BluetoothDisconnect
        // is set and the session ends. A missing ForceStop extra throws and is only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String force = intent.getStringExtra("ForceStop");
                if (appUtil.getSetting(context, "ELD", "false").equals("GONE")) {
                    if (force.equals("false")) {
                        blackBoxHelper.processDisconnect();
                    }
                    appUtil.setSetting(context, "BluetoothDisconnect", "true");
                    stopService();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver update_Odometer_Receiver = new BroadcastReceiver() {

        // Takes a driver-entered odometer and converts it to meters (Mi × 1609.344, anything else
        // × 1000). It saves the current stream values as the previous ones, sets the base in
        // display units and writes the meters with option A09. For example, 100 Mi becomes
        // 160934.4 m and a base of about 100.0 Mi.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String odometer = (String) intent.getExtras().get("Odometer");
                String odmUnit = (String) intent.getExtras().get("OdometerUnit");

                logger.info("     Captured Odometer -------" + odometer + "    Unit -------" + odometerUnit);
                double odo = Double.parseDouble(odometer);
                if(odmUnit.equals("Mi")) {
                    odo = odo * 1609.344;
                }
                else {
                    odo = odo * 1000;
                }

                // Copied before the base changes so that the pre-correction stream readings stay
                // available to other code.
                blackBoxValues.previousStreamOdometer = blackBoxValues.streamOdometer;
                blackBoxValues.rawPreviousStreamOdometer = blackBoxValues.rawStreamOdometer;
                blackBoxValues.odometerCommand_O = odometerUnit.equals("Km") ? odo * 0.000621371 * 1.60934 : odo * 0.000621371;

                logger.info("     Sending Odometer Value = " + odo);
                sendSIPackage(terminalSN, "A09", Double.toString(odo));
            }
            catch (NumberFormatException n) {
                n.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver stopTrigger_GoOnDuty_Prompt_Receiver = new BroadcastReceiver() {
        // The prompt is shown only while the current log is Driving, with the odometer formatted
        // to two decimals.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (blackBoxHelper.currentDriverLog().equals("Driving")) {
                    String formated_Odometer = df.format(blackBoxValues.odometer);
                    blackBoxHelper.showOnDutyDialog(formated_Odometer);
                }
            }
            catch (NumberFormatException n) {
                n.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver trigger_Data_Receiver = new BroadcastReceiver() {

        // For Type Stop, ELD_StopTime is stripped to digits and dots, e.g. "5 min" becomes "5",
        // and BBTriggerService.elapsedTimeStop is moved that many minutes into the past. A value
        // containing a dot fails parseInt, and the catch then skips the whole handler, including
        // the send.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String jsontype = intent.getStringExtra("Type");
                if((jsontype != null) && jsontype.equals("Stop")) {
                    String stopTime = appUtil.getSetting(context, "ELD_StopTime", "1").replaceAll("[^\\d.]", "");
                    BBTriggerService.elapsedTimeStop = (new DateTime(new Date())).minusMinutes(Integer.parseInt(stopTime));
                    blackBoxValues.vehicleSpeed = 0;
                    appUtil.setSetting(context, "DrivingStatus", "Driving");
                }

                blackBoxHelper.sendDataToTrigger();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private BroadcastReceiver stopTrigger_Send_Data_Receiver = new BroadcastReceiver() {

        // Forwards the current shared values to the trigger side without changing anything.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                blackBoxHelper.sendDataToTrigger();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Ends the session in a fixed order: drop the Bluetooth link, cancel the IDR timer, clear the
     * shared values, unregister every receiver and unbind, then refresh the screens. The work-mode
     * timer is not cancelled here; it stops itself once bBTStatus is false.
     */
    public void stopService() {
        try {
            if (mService != null) {
                // Clearing bBTStatus makes every send method refuse further commands and lets both
                // Timers cancel themselves on their next run.
                UartService.bBTStatus = false;
                mService.disconnect();
                mService.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //Stop IDR Message Validator
        stopIDRValidatorTimer();

        blackBoxValues.isConnected = false;
        blackBoxValues.resetAllValues(context);
        mState = UART_PROFILE_DISCONNECTED;
        unregisterAllBroadcasts();
        appUtil.sendBroadcast("refreshELD");
        appUtil.sendBroadcast("fragmentupdater");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //SI PACKAGE : write one terminal setting (option, value)
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendSIPackage(String terminalSN, String option, String data) {
        // Each sender toasts and returns when the link flag is down, so commands issued after
        // teardown are dropped, not queued.
        if (!UartService.bBTStatus) {
            appUtil.showToastMessage(R.string.bluetooth_disconnected, Toast.LENGTH_SHORT);
            return;
        }

        if (Utils.isEmpty(UartService.idrInfo.terminalSN)) {
            appUtil.showToastMessage(R.string.sn_empty, Toast.LENGTH_SHORT);
            return;
        }

        String arg = "@@" + terminalSN + ",SI,1," + option + "," + data + ",*";
        int buff = OBD.CRC(arg);
        arg += Utils.toHexString(buff) + "\r\n";
        LogUtil.e("TX:");
        LogUtil.i(arg.replace("\r\n", "\\r\\n"));

        Intent intent = new Intent();
        intent.setAction("ACTION_WRITE");
        intent.putExtra("EXTRA_WEITE", arg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //send QI Package only for vin
    private void sendQIPackageForVin(String terminalSN) {
        // Reads settings A07 and A08 in one QI frame built the same way as the SI frame. The reply
        // comes back as a QI data broadcast and is handled in the constructor's receiver.
        if (!UartService.bBTStatus) {
            appUtil.showToastMessage(R.string.bluetooth_disconnected, Toast.LENGTH_SHORT);
            return;
        }

        if (Utils.isEmpty(terminalSN)) {
            appUtil.showToastMessage(R.string.sn_empty, Toast.LENGTH_SHORT);
            return;
        }

        //Read Vehicle VIN A07,A08 pack
        String str = "@@" + terminalSN + ",QI,2,A07,A08,*";
        int buff = OBD.CRC(str);
        str += Utils.toHexString(buff) + "\r\n";

        LogUtil.e("TX:");
        LogUtil.i(str.replace("\r\n", "\\r\\n"));

        Intent intent = new Intent();
        intent.setAction("ACTION_WRITE");
        intent.putExtra("EXTRA_WEITE", str);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //QI PACKAGE : Read all terminal settings
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendQIPackage(String terminalSN) {
        // The read-all request is built by DataPackageUtil. Its reply also marks the end of a
        // normal reset.
        if (!UartService.bBTStatus) {
            appUtil.showToastMessage(R.string.bluetooth_disconnected, Toast.LENGTH_SHORT);
            return;
        }

        if (Utils.isEmpty(terminalSN)) {
            appUtil.showToastMessage(R.string.sn_empty, Toast.LENGTH_SHORT);
            return;
        }

        String data = DataPackageUtil.qiPackage(1, terminalSN);
        Intent intent = new Intent();
        intent.setAction("ACTION_WRITE");
        intent.putExtra("EXTRA_WEITE", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //CI Package
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendCIPackage(String mode, String terminalSN) {
        // Used for history clearing and for the force-reset command, with the mode string passed
        // through unchanged.
        if (!UartService.bBTStatus) {
            appUtil.showToastMessage(R.string.bluetooth_disconnected, Toast.LENGTH_SHORT);
            return;
        }

        if (Utils.isEmpty(terminalSN)) {
            appUtil.showToastMessage(R.string.sn_empty, Toast.LENGTH_SHORT);
            return;
        }

        String data = DataPackageUtil.ciPackage(mode, terminalSN);
        Intent intent = new Intent();
        intent.setAction("ACTION_WRITE");
        intent.putExtra("EXTRA_WEITE", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //PIDs Package
    //////////////////////////////////////////////////////////////////////////////////////////
    private void sendPIDPackage(String option, int num , String pidVal, String terminalSN) {
        // Called only from resetProcess, once to set a PID list and once with an empty list.
        if (!UartService.bBTStatus) {
            appUtil.showToastMessage(R.string.bluetooth_disconnected, Toast.LENGTH_SHORT);
            return;
        }

        if (Utils.isEmpty(terminalSN)) {
            appUtil.showToastMessage(R.string.sn_empty, Toast.LENGTH_SHORT);
            return;
        }

        String data = DataPackageUtil.pidPackage(option, num, pidVal, terminalSN);
        Intent intent = new Intent();
        intent.setAction("ACTION_WRITE");
        intent.putExtra("EXTRA_WEITE", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //IDR Message Validator
    private void stopIDRValidatorTimer() {
        if (idrValdateTimer != null) {
            idrValdateTimer.cancel();
            idrValdateTimer = null;
        }
    }

    /**
     * Creates a timer only if none exists, so repeated calls do not stack schedules. It first runs
     * after 10 s and then every 10 s. While the link is up and the data is live, each run resends
     * the two interval settings and a full QI. When bBTStatus is false, the task cancels its own
     * timer.
     */
    private void startIDRValidatorTimer() {
        if (idrValdateTimer == null) {
            idrValdateTimer = new Timer();
            idrValdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (UartService.bBTStatus) {
                        if (!blackBoxValues.isPassiveData) {
                            LogUtil.i("     IDR Message validator Started");

                            //IDR aggregate data Fixed Upload Time Interval
                            sendSIPackage(terminalSN, "A15", "5");
                            LogUtil.i("     Sent SI Command to update [IDR aggregate data Fixed Upload Time Interval(5 Seconds)]");

                            //Engine Off Delay Time
                            sendSIPackage(terminalSN, "A11", "10");
                            LogUtil.i("     Sent SI Command to update [Engine Off Delay Time(5 Seconds)]");

                            //QI[Read Settings]
                            sendQIPackage(terminalSN);
                            LogUtil.i("     Read Settings QI (All Parameters)");
                        }
                    }
                    else {
                        idrValdateTimer.cancel();
                        idrValdateTimer = null;
                    }
                }
            }, 10000, 10000);
        }
    }

    //Work Mode Validator
    private void startWorkModeValidatorTimer() {
        if (workModeValdateTimer != null) {
            workModeValdateTimer.cancel();
            workModeValdateTimer = null;
        }
        workModeValdateTimer = new Timer();
        workModeValdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (UartService.bBTStatus) {
                    if (blackBoxValues.isConnected) {
                        if (vehicleStatusList != null && !vehicleStatusList.contains("Ignition On") && !vehicleStatusList.contains("Ignition Off") && !isWaitingForWorkMode) {
                            isWaitingForWorkMode = true;
                            Intent intent1 = new Intent(context, UpdateWorkModeActivity.class);
                            // Starting an activity from a non-activity Context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent1);
                        }
                        else {
                            //Keep reading the VIN until the ELD is started
                            if( ! appUtil.getSetting(context, "ELD", "false").equals("true") ){
                                sendQIPackageForVin(terminalSN);
                            }
                        }

                    }
                }
                else {
                    workModeValdateTimer.cancel();
                    workModeValdateTimer = null;
                }
            }
        }, 5000, 5000);
    }

    /**
     * The offset is rounded through an 8-decimal pattern with US symbols, so the text uses a dot
     * and Double.parseDouble reads it back in any locale. With a nonzero ratio only the distance
     * beyond the base is scaled. For example, base 1000, offset 5, stream 1100 and ratio 1.02 give
     * 1000 + (1105 − 1000) × 1.02 = 1107.1; ratio 0 gives 1105.
     */
    private void calculateSinocastelOdometer(double actualOdometer) {
        //Formated DecimalFormat
        DecimalFormat df = new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.US));

        // Runs before the two reads below, which use the BBUuid setting as their key.
        blackBoxHelper.calculateOffsetWithStreamOdo(actualOdometer, "");

        double getOffsetValue = blackBoxHelper.getOdoOffset(appUtil.getSetting(context, "BBUuid", ""));
        double getOffsetRatioValue = blackBoxHelper.getOffsetRatioValue(appUtil.getSetting(context, "BBUuid", ""));
        double offsetVal = Double.parseDouble(df.format(getOffsetValue));

        logger.info("     Formatted Offset Value = " + df.format(offsetVal));
        logger.info("     Offset = " + df.format(offsetVal) + ", Offset Ratio = " + df.format(getOffsetRatioValue) + ", Original Odometer = " + blackBoxValues.odometerCommand_O);
        logger.info("     Odometer Value(Without Calculation) = " + actualOdometer);

        double odometerNew = 0;
        if (getOffsetRatioValue != 0) {
            odometerNew = ((blackBoxValues.odometerCommand_O + ((offsetVal + actualOdometer) - blackBoxValues.odometerCommand_O) * getOffsetRatioValue));
        }
        else{
            odometerNew = (offsetVal + actualOdometer);
        }
        blackBoxValues.odometer = odometerNew;

        logger.info("     Calculated Odometer Value = " + blackBoxValues.odometer);

        // Shown once, while stopped and while the stream reading is under 10 display units, e.g. a
        // terminal reporting 0.3.
        if (blackBoxValues.vehicleSpeed == 0 && actualOdometer < 10 && !isOdometerConfirmed) {
            blackBoxHelper.showOdometerConfirmDialog(blackBoxValues.odometer, odometerUnit);
            isOdometerConfirmed = true;
        }
    }

    /**
     * Starts the ELD through a VIN lock. It needs STATUS Connected and a nonempty VIN; otherwise
     * VINLOCK is set false. A valid VIN that matches the settings VIN, or any valid VIN when the
     * settings VIN equals the default VIN, starts the ELD and sets ELD true, so every later call
     * returns at once. A mismatch ends the session unless a confirmation is pending, and an
     * invalid VIN always ends it.
     */
    private void getVinLock(final Context context) {

        if (appUtil.getSetting(context, "ELD", "").equals("true")) {
            return;
        }

        if (appUtil.getSetting(context, "STATUS", "").equals("Connected") && !blackBoxValues.VIN.equals("")) {
            logger.info("     BB Vin--> " + blackBoxValues.VIN + ", Vehicle Vin--->" + appUtil.getSetting(context, "VINTOLOCK", ""));

            if (blackBoxHelper.isValidVin(blackBoxValues.VIN)) {
                //Trim Char VIN after 17 char
                String verifyBBVin = (blackBoxValues.VIN).trim().length() > 17 ? (blackBoxValues.VIN.trim()).substring(0, 17) : (blackBoxValues.VIN).trim();
                String verifySettingsPageVin = (appUtil.getSetting(context, "VINTOLOCK", "").trim().length()) > 17 ? (appUtil.getSetting(context, "VINTOLOCK", "").trim()).substring(0, 17) : (appUtil.getSetting(context, "VINTOLOCK", "")).trim();
                String verifyDefaultVin = appUtil.getDefaultVIN(context);

                // VIN-LOCK
                if (verifyBBVin.equalsIgnoreCase(verifySettingsPageVin) || verifySettingsPageVin.equalsIgnoreCase(verifyDefaultVin)) {
                    // process using stream vin
                    if (!appUtil.getSetting(context, "ELD", "").equals("true")) {
                        // Get where we left off and continue
                        logger.info("     " + eldAobrdStr + " Started using VIN from stream");
                        blackBoxHelper.getLastELD_Status();
                        // enforce off duty
                        if (appUtil.getSetting(context, "ELDType", "ELD").equals("PC")) {
                            appUtil.setSetting(context, "ELD_TriggerDutyStatus", "Off Duty");
                            blackBoxValues.isELDFullState = false;
                        }
                        else {
                            appUtil.removeSetting(context, "ELD_TriggerDutyStatus");
                            blackBoxValues.isELDFullState = true;
                        }

                        appUtil.showToastMessage(eldAobrdStr + " Started Successfully.", Toast.LENGTH_SHORT);
                        // play sound
                        try {
                            // The cast needs the Context to be GlobalData; otherwise it throws,
                            // and the catch only skips the sound.
                            if (appUtil.getSetting(context, "STATUS", "").equals("Connected")) {
                                ((GlobalData)context).playSound("Connected", eldAobrdStr);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        logger.info("     VIN-LOCK process Successfully completed  For VIN---" + blackBoxValues.VIN);
                    }

                    // When setting_Auto_Unassign is 0, a background thread runs. If the owner has
                    // more than one assigned vehicle, it looks up this terminal's vehicle by
                    // BBUuid and asks Common to unassign it. The ELD start below does not wait for
                    // the thread.
                    if (appUtil.getSetting(context, "setting_Auto_Unassign", "0").equals("0")) {
                        Thread thread1 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String vehicleName = "", Lplate = "", Vin = "";
                                String owner = appUtil.getSetting(context, "OWNER ", "");
                                String source = appUtil.getSetting(context, "SOURCE", "");
                                String password = appUtil.getSetting(context, "PASSWORD", "");
                                String username = appUtil.getSetting(context, "username", "");
                                String uuid = appUtil.getSetting(context, "BBUuid", "");
                                if (appUtil.getNumberOfAssignedVehicle(owner) > 1) {
                                    // Escape quotes so the uuid stays a single SQL literal
                                    String vehDetails = "SELECT Name, License_Plates, VIN FROM Vehicle WHERE deleted != 1 AND uuid = '" + String.valueOf(uuid).replace("'", "''") + "'";
                                    Cursor uc = dbAdapter.rawQuery(vehDetails, null);
                                    if (uc != null && uc.getCount() > 0) {
                                        uc.moveToFirst();
                                        vehicleName = uc.getString(uc.getColumnIndex("Name"));
                                        Lplate = uc.getString(uc.getColumnIndex("License_Plates"));
                                        Vin = uc.getString(uc.getColumnIndex("VIN"));
                                    }
                                    if (uc != null) {
                                        uc.close();
                                    }
                                    appUtil.showToastMessage("Calling Server API " + appUtil.getSetting(context, "setting_Auto_Unassign", "0"), Toast.LENGTH_SHORT);
                                    appUtil.showToastMessage("Subscription Source = " + appUtil.getSetting(context, "Subscriptionsource", ""), Toast.LENGTH_SHORT);
                                    Common commonObj = new Common();
                                    commonObj.unassignVehiclesBB(appUtil.getSetting(context, "Subscriptionsource", ""), vehicleName, Lplate, Vin, source, password, username, "", uuid, context);
                                }
                            }
                        });
                        thread1.start();
                    }

                    // Setting ELD true ends the work-mode timer's VIN polling and makes later
                    // getVinLock calls return early.
                    appUtil.setSetting(context, "VINLOCK", "true");
                    appUtil.setSetting(context, "ELD", "true");
                    appUtil.sendBroadcast("refreshELD");
                    appUtil.sendBroadcast("fragmentupdater");
                    appUtil.createTelemetryRecord(context, "ELD Start", "", mileageUnit, odometerUnit, "Auto", "", logger);
                    // check for ELD State Change
                    if (blackBoxHelper.isELDStateChangeBeforeReset()) {
                        if (!appUtil.getSetting(context, "ELDType", "").equals("ELD")) {
                            appUtil.setSetting(context, "ELDType", "ELD");
                        }
                    }
                }
                else {
                    // A mismatch is ignored while a VIN confirmation is pending. Otherwise the
                    // previous ELDType is saved to ELDTypePrev before being overwritten with VIN
                    // Mismatch, and the session ends.
                    if (!isWaitVINConfirm) {
                        String alertVIN = blackBoxValues.VIN;
                        appUtil.setSetting(context, "VINLOCK", "false");
                        logger.info("     " + eldAobrdStr + " initialization failed");
                        appUtil.showToastMessage(eldAobrdStr + " initialization failed- VIN Mismatch!", Toast.LENGTH_SHORT);
                        blackBoxHelper.showVIN_MismatchDialog(blackBoxValues.vehicleName, alertVIN);
                        appUtil.createTelemetryRecord(context, "Error", eldAobrdStr + " initialization failed- VIN Mismatch!", mileageUnit, odometerUnit, "Auto","", logger);
                        appUtil.setSetting(context, "ELDTypePrev", appUtil.getSetting(context, "ELDType", "ELD"));
                        appUtil.setSetting(context, "ELDType", "VIN Mismatch");
                        appUtil.setSetting(context, "ELD", "false");
                        stopService();
                        blackBoxValues.resetAllValues(context);
                    }
                }
            }
            else {
                // Any VIN that isValidVin rejects ends the session, whatever the settings VIN is.
                logger.info("     " + eldAobrdStr + " initialization failed-----Invalid VIN");
                blackBoxHelper.showInvalidVINDialog();
                // Stop ELD Process
                appUtil.setSetting(context, "ELD", "false");
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");
                blackBoxValues.isConnected = false;
                stopService();
            }
        }
        else {
            appUtil.setSetting(context, "VINLOCK", "false");
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //Reset Blackbox Process
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void resetProcess() {
        // Runs only with a connected session. It sets the bootloader flag, which blocks further
        // IDR handling, then sends in order CI CHD, three SI settings, two PID packets and a final
        // QI. The data receiver treats the reply to that QI as the end of the reset.
        if (blackBoxValues.isConnected) {
            blackBoxValues.isBootLoaderRunning = true;
            LogUtil.i("     ================= Started Reset Process =================");
            sendCIPackage("CHD", terminalSN);
            sendSIPackage(terminalSN, "A15", "5");
            sendSIPackage(terminalSN, "A11", "10");
            sendSIPackage(terminalSN, "A04", "1");
            sendPIDPackage("1",4,"0054,00F5,00F7,0395", terminalSN);
            sendPIDPackage("0",0,"", terminalSN);
            sendQIPackage(terminalSN);
            appUtil.sendBroadcast("refreshELD");
            appUtil.sendBroadcast("fragmentupdater");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //Force Reset BlackBox Process
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void forceResetProcess() {
        // Sends CI CHD and then CI RESET. The data receiver ends the session on a CI reply while
        // both the bootloader flag and the force flag are set.
        if (blackBoxValues.isConnected) {
            blackBoxValues.isBootLoaderRunning = true;
            LogUtil.i("     ================= Started Force Reset Process ================= ");
            sendCIPackage("CHD", terminalSN);
            sendCIPackage("RESET", terminalSN);
            appUtil.sendBroadcast("refreshELD");
            appUtil.sendBroadcast("fragmentupdater");
        }
    }
}
