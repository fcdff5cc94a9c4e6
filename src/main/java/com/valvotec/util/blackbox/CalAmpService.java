/*
 * Connects over Bluetooth to a black box, reads its comma-separated ASCII records, and turns each
 * complete line into shared vehicle values, ignition transitions, odometer figures and VIN-lock
 * decisions. The constructor reads driver and unit settings and resets any earlier connection. On
 * a background thread it then opens the socket, registers four broadcast receivers and enters the
 * blocking read loop in getBlackBoxData. Each read is appended to incomingData by getBytesRead,
 * and processVehicleData parses the buffer only once it ends with CR LF. State lives in the
 * BlackBoxValues singleton and in app settings such as STATUS, ELD, VINLOCK and ELDType, which the
 * receivers, resetConnection and processDisconnect also read and change.
 */
package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;

import com.lorvatix.util.LogUtil;
import com.valvotec.main.BBTriggerService;
import com.valvotec.main.GlobalData;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.BlackBoxConnectionAdapter;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Several threads touch the same fields and BlackBoxValues: the connection thread running the read
 * loop, the watchdog Timer thread, and the broadcast receivers, which are registered without a
 * handler and so run on the main thread.
 */
class CalAmpService{

    private Context context;
    /**
     * Gives up to two decimals with no padding, e.g. 105.123 becomes "105.12" and 105.5 stays
     * "105.5"; used for the odometer text passed to duty dialogs and records.
     */
    private DecimalFormat df = new DecimalFormat("#.##");
    /**
     * The US symbols keep '.' as the decimal separator, so the formatted engine hours written into
     * SQL text look the same on every device locale.
     */
    private DecimalFormat decimalFormat_8_digit = new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.US));
    private DecimalFormat decimalFormat_6_digit = new DecimalFormat("0.000000");
    private DecimalFormat decimalFormat_2_digit = new DecimalFormat("0.00");
    private BlackBoxHelper blackBoxHelper;
    private Logger logger;
    private ApplicationUtil appUtil;
    private BlackBoxConnectionAdapter connectionAdapter;
    private Timer timer;
    private BlackBoxValues blackBoxValues;
    private IDDLDbAdapter dbAdapter;
    private CopyOnWriteArrayList<Byte> incomingData;
    /**
     * Captured once from VINTOLOCK at construction; the VIN Insert command in
     * vinConfirmationReceiver uses this copy, not the current setting.
     */
    private String vehicleVIN = "";
    private String licensePlate = "";
    private String driverTimeZone = "";
    /**
     * Imperial defaults; the constructor switches both units to metric when the rule name mentions
     * Canada or Mexico, and speed and odometer conversions follow these strings.
     */
    private String mileageUnit = "Mi/h";
    private String odometerUnit = "Mi";
    private String eldAobrdStr = "";
    /**
     * The 'Z' is a literal, which matches because the only DateTime printed with it is built in
     * UTC.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Constant false that processVehicleData returns when no complete record was parsed;
     * getBytesRead's loop stops on it.
     */
    private boolean IS_COMPLETE_DATA_NOT_PROCESSED = false;
    /**
     * Set after the odometer confirmation dialog is first shown, so the dialog appears at most
     * once per instance.
     */
    private boolean isOdometerConfirmed = false;
    /**
     * Set when the VIN confirmation dialog is shown. Nothing in this class sets it back to false,
     * so while it is true the dialog is not shown again and the VIN mismatch path in getVinLock is
     * skipped.
     */
    private boolean isWaitVINConfirm = false;

    /**
     * Needs the extras deviceAddr, EquipmentName and LicensePlate on paramIntent; when the intent
     * has no extras, only settings are loaded and the connection is reset, and no connection
     * thread starts.
     */
    CalAmpService(Context context,Intent paramIntent) {
        this.context = context;
        try {
            logger = LoggerFactory.getLogger("BB_LOGS");

            appUtil = new ApplicationUtil(context);
            blackBoxValues = BlackBoxValues.INSTANCE;
            blackBoxHelper = new BlackBoxHelper(context);
            dbAdapter = IDDLDbAdapter.getInstance(context);
            // Spaces in the stored ZoneID are replaced by underscores before lookup; "GMT" is the
            // fallback when no zone is saved.
            driverTimeZone = appUtil.getTimeZoneId(appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_"));
            vehicleVIN = appUtil.getSetting(context, "VINTOLOCK", "");
            eldAobrdStr = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
            String rulename = appUtil.getSetting(context, "rulename", "");
            if (rulename.contains("Canada") || rulename.contains("Mexico")) {
                odometerUnit = "Km";
                mileageUnit = "Km/h";
            }

            Intent intent = paramIntent;
            Bundle extras = intent.getExtras();

            // Clears any timer, buffered bytes, shared values and receivers left from an earlier
            // connection before a new one is attempted.
            resetConnection();

            if (extras != null) {

                // Missing extras become empty strings so later string use does not fail on null.
                String deviceAddress = extras.getString("deviceAddr") != null ? extras.getString("deviceAddr") : "";
                blackBoxValues.vehicleName = extras.getString("EquipmentName") != null ? extras.getString("EquipmentName") : "";
                licensePlate = extras.getString("LicensePlate") != null ? extras.getString("LicensePlate") : "";

                // The connection and its read loop block, so they run off the caller's (UI) thread.
                new Thread(new Runnable() { public void run() {
                try {
                    // The connection attempt starts 4 seconds after the thread begins; an
                    // interrupt is only printed and the attempt still goes ahead.
                    Thread.sleep(4000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                connectionAdapter = BlackBoxConnectionAdapter.getConnectionAdapter(context);
                boolean isConnected = connectionAdapter.createBluetoothSocketConnection(deviceAddress);

                if (isConnected) {
                    // Receivers are registered only after a successful connect, which is why
                    // resetConnection wraps each unregister call and ignores the failure for
                    // receivers that were never registered.
                    context.registerReceiver(force_Stop_Receiver, new IntentFilter("Force_Stop_Sender"));
                    context.registerReceiver(trigger_Data_Receiver, new IntentFilter("Trigger_Data_Sender"));
                    context.registerReceiver(stopTrigger_Send_Data_Receiver, new IntentFilter("StopTrigger_Send_Data_Sender"));
                    context.registerReceiver(stopTrigger_GoOnDuty_Prompt_Receiver, new IntentFilter("StopTrigger_GoOnDuty_Prompt_Sender"));
                    appUtil.setSetting(context, "DEVICE", connectionAdapter.getDeviceAddress());
                    // Blocks this background thread inside the read loop until the connection
                    // ends.
                    getBlackBoxData();
                } else {

                    // On failure no receivers are registered, the status is saved as Disconnected
                    // and any progress dialog is told to close.
                    appUtil.setSetting(context, "STATUS", "Disconnected");
                    appUtil.sendBroadcast("CloseProgressDialog");
                }
                }}).start();
            }
        } catch (Exception e) {
            // Any failure during setup is only logged; if it happens before the thread starts, no
            // connection is attempted.
            logger.error("    " + e.getMessage());
            e.printStackTrace();
        }
    }


    @SuppressLint("NewApi")
    private void getBlackBoxData() {

        // The connected status is published and the UI refreshed before the streams are fetched,
        // so listeners see Connected while reading is still starting.
        appUtil.setSetting(context, "STATUS", "Connected");
        appUtil.sendBroadcast("refreshELD");
        appUtil.sendBroadcast("fragmentupdater");
        DataInputStream mmInStream = connectionAdapter.getInputStream();
        connectionAdapter.getOutputStream();
        blackBoxValues.isConnected = true;
        blackBoxValues.boxType = "CalAMP"; // Set Current BlackBox Type
        blackBoxValues.mDeviceAddress = connectionAdapter.getDeviceAddress(); // device address for current paired device
        // A record longer than 1 KB, or one split by the transport, arrives over several reads and
        // is rejoined in incomingData.
        byte[] buffer = new byte[1024];  // buffer store for the stream (1 KB)
        int bytes = 0; // bytes returned from read()
        while (blackBoxValues.isConnected) {
            try {
                // Read from the InputStream
                if (blackBoxValues.isConnected) {
                    // Blocks until bytes arrive; the watchdog below only fires while this call has
                    // not returned for 30 seconds.
                    bytes = mmInStream.read(buffer);
                    if (bytes > -1) {
                        // Only the bytes actually read are copied, so stale data left in the
                        // buffer from a longer earlier read is never appended again.
                        getBytesRead(buffer.length, -1, Arrays.copyOf(buffer, bytes));
                    } else {
                        // Turns end of stream into the same disconnect handling as a read error.
                        throw new IOException("End of stream");
                    }
                }
                // Restart the watchdog that resets the connection when the stream stops
                if (timer != null) {
                    // The watchdog is cancelled and recreated after every read, so it only fires
                    // after 30 seconds with no read returning. It then clears isConnected and
                    // calls resetConnection, which closes the connection; the loop ends once the
                    // blocked read returns or throws.
                    timer.cancel();
                    timer = null;
                }
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {

                        @Override
                        public void run() {
                            // Checking isConnected first makes the watchdog act at most once per
                            // loss, even though it repeats every 30 seconds.
                            if (blackBoxValues.isConnected) {
                                blackBoxValues.isConnected = false;
                                logger.error("    Loss of Black Box Stream.");
                                appUtil.setSetting(context, "BluetoothDisconnect", "true");
                                resetConnection();
                            }
                        }
                    }, 30000L, 30000L);
                }

            } catch (IOException e) {
                // All three error paths do the same thing: log, run the helper's disconnect
                // actions and leave the loop, which ends the connection thread; no reconnect is
                // tried here.
                logger.error("    Error reading from mmInStream " + e.getMessage());
                blackBoxHelper.actions_OnDisconnect();
                break;
            } catch (NullPointerException e) {
                e.printStackTrace();
                logger.error("    Null Pointer Exception mmInStream read or mHandler " + e.getMessage());
                blackBoxHelper.actions_OnDisconnect();
                break;
            } catch (Exception e) {
                logger.error("    Exception mmInStream read or mHandler" + e.getMessage());
                blackBoxHelper.actions_OnDisconnect();
                break;
            }
            // Checked after every read; while the ELD setting is "GONE", the helper's disconnect
            // handling runs on each pass.
            if (appUtil.getSetting(context, "ELD", "false").equals("GONE")) {
               blackBoxHelper.processDisconnect();
            }
        }
    }


    /**
     * Appends the new bytes to incomingData, hex-logs them, then lets processVehicleData parse the
     * whole buffer if it now holds a complete record. The bufferSize and total arguments are not
     * read here.
     */
    private void getBytesRead(int bufferSize, int total, Object bytesRead) {
        logger.info("    ----Message Read----");
        byte[] incomingRawBytes = (byte[]) bytesRead;
        if (incomingData == null) {
            incomingData = new CopyOnWriteArrayList<>();
        }

        for (int k = 0; k < incomingRawBytes.length; k++) {
            incomingData.add(incomingRawBytes[k]); // add each received byte through incomingData ArrayList
        }
        // Builds the RX log line as two-digit hex per byte, e.g. bytes 0x31 and 0x2C log as "31 2C
        // ".
        StringBuffer stringBuffer = new StringBuffer();
        for (byte b : incomingRawBytes) {
            stringBuffer.append(String.format("%02X", b));
            stringBuffer.append(" ");
        }
        logger.info("    RX: " + stringBuffer.toString());
        logger.info("    Read " + incomingRawBytes.length + " bytes from Input Stream");
        try {
            boolean isCompleteDataProcessed = IS_COMPLETE_DATA_NOT_PROCESSED;
            // processVehicleData returns true only after parsing and clearing the buffer, so the
            // size check then stops the loop; it returns false while the record is incomplete,
            // leaving the bytes for the next read. The loop therefore runs at most one parse per
            // call.
            while (incomingData.size() > 0 && (isCompleteDataProcessed = processVehicleData(incomingRawBytes, context))) {
                // Do Nothing.
            }
        } catch (Exception e) {
            // A parse failure (e.g. a non-numeric field given to parseInt or parseDouble) drops
            // the whole buffer, so the bad record is not parsed again with the next read.
            logger.error("    Exception " + e.getMessage());
            e.printStackTrace();
            incomingData.clear();
        }
    }

    /**
     * @param bytesRead An Array object
     * @param context
     */
    @SuppressLint("NewApi")
    private boolean processVehicleData(byte[] bytesRead, Context context) {
        // Parses incomingData only when it holds more than two bytes and ends with CR LF (0x0D
        // 0x0A); otherwise it returns false and keeps the bytes. The bytesRead argument is not
        // read; everything comes from incomingData.
        if (incomingData != null && incomingData.size() > 0) {
            /**
             * There is a possibility of getting incomplete data
             * so before processing we need to check data
             * complete or not
             */
            if (incomingData.size() > 2 && incomingData.get(incomingData.size() - 2) == 0x0D && incomingData.get(incomingData.size() - 1) == 0x0A) {
                // CSVdata collects the characters of the current field; it is read and reset at
                // each comma.
                StringBuilder CSVdata = new StringBuilder();
                logger.info("    Parsing BlackBox Data----");

                // Ignition state before this record, compared below with the newly derived state
                // to detect ON to OFF and OFF to ON changes.
                boolean isIgnitionOff = blackBoxValues.isIgnitionOff;
                // Counts commas seen so far, so when the n-th comma arrives CSVdata holds field n:
                // 1 VIN, 2 serial, 3 epoch seconds, 4 speed, 5 odometer, 6 trip odometer, 7 fuel
                // level, 8 fuel rate, 9 RPM, 10 trip seconds, 11 latitude, 12 longitude, 13
                // heading.
                int i = 0;
                /**
                 * This is complete data
                 * so now all the logic to read values from stream
                 */
                for (int k = 0; k < incomingData.size(); k++) {
                    // 0x2C is an ASCII comma, the field separator. Text after the last comma,
                    // including the CR LF, is collected but never assigned to any field.
                    if (incomingData.get(k) == 0x2C) {
                        i = i + 1;
                        if (i == 1) {
                            blackBoxValues.VIN = CSVdata.toString();
                            logger.info("    Vehicle VIN: " + blackBoxValues.VIN);
                            if (blackBoxValues.VIN != null) {
                                // Removes everything but letters and digits, e.g. "1AB-CD 23"
                                // becomes "1ABCD23".
                                blackBoxValues.VIN = blackBoxValues.VIN.replaceAll("[^a-zA-Z0-9]+", "");
                                logger.info("    VIN After Replacing Special Characters = " + blackBoxValues.VIN);
                            }
                            if (blackBoxValues.VIN == null || blackBoxValues.VIN.equals("")) {
                                //Use this VIN as default
                                logger.info("    VIN = ");
                                logger.info("    Getting Default VIN......");
                                // An empty VIN field falls back to the default VIN, so the later
                                // VIN checks always compare a non-empty value.
                                blackBoxValues.VIN = appUtil.getDefaultVIN(context);
                            }

                            logger.info("    VIN = " + blackBoxValues.VIN);

                            String vinToLock;
                            // Only the first 17 characters of the assigned VIN are compared,
                            // matching the length check used again in getVinLock.
                            if (appUtil.getSetting(context, "VINTOLOCK", "").trim().length() > 17) {
                                vinToLock = appUtil.getSetting(context, "VINTOLOCK", "").trim().substring(0, 17);
                            } else {
                                vinToLock = appUtil.getSetting(context, "VINTOLOCK", "").trim();
                            }
                            System.out.println("Assigned Vehicle VIN >>>>>>>" + vinToLock);

                            // We don't go for Vin confirmation if any one of the BlackBox type processed command 'K'
                            if (!blackBoxValues.isCommand_K_Processed && !isWaitVINConfirm) {
                                if (blackBoxValues.VIN.equalsIgnoreCase(appUtil.getDefaultBBVIN(context)) && !vinToLock.equalsIgnoreCase(appUtil.getDefaultVIN(context))) {
                                    logger.info("    Showing VIN Confirmation Window......");
                                    blackBoxHelper.showVinConfirmDialog(vinToLock, blackBoxValues.vehicleName, licensePlate); // Show Dialog for VIN confirmation
                                    logger.info("    Registering receiver for VIN Confirm -------");
                                    // Registered here rather than in the constructor;
                                    // isWaitVINConfirm keeps this from happening twice.
                                    this.context.registerReceiver(vinConfirmationReceiver, new IntentFilter("VinConfirmation"));
                                    isWaitVINConfirm = true;
                                    logger.info("    Waiting for VIN Confirmation......");

                                }
                            }

                        } else if (i == 2) {
                            // An empty serial field falls back to the ELD_ID setting.
                            blackBoxValues.blackBoxSerialNum = CSVdata.toString().equals("") ? appUtil.getSetting(context, "ELD_ID", "") : CSVdata.toString();
                            logger.info("    Device Serial Number(ESN): " + blackBoxValues.blackBoxSerialNum);
                        } else if (i == 3) {

                            // Only used for logging: the current time in the driver's zone is
                            // logged whether or not the record carries a timestamp.
                            DateTime localDate = new DateTime(DateTimeZone.forID(driverTimeZone));
                            logger.info("    Device Date( in " + driverTimeZone + " ):  " + localDate);
                            if (!CSVdata.toString().equals("")) {
                                // Adds the field's seconds to the UTC epoch. Integer.parseInt
                                // limits the value to the int range, and a larger or non-numeric
                                // value throws into getBytesRead's catch, which drops the record.
                                localDate = new DateTime(1970, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC")).plusSeconds(Integer.parseInt(CSVdata.toString()));
                                blackBoxValues.blackBoxDate = formatter.print(localDate);
                                logger.info("    UTC time in seconds since 1/1/70(TS): " + CSVdata.toString() + "   " + blackBoxValues.blackBoxDate);
                            } else {
                                logger.info("    UTC time in seconds since 1/1/70(TS): " + CSVdata);
                            }
                        } else if (i == 4) {
                            String vehicleSpeed = "";
                            if (!CSVdata.toString().equals("")) {
                                // The field is in centimetres per second. For example, 1000 cm/s
                                // times 0.036 gives 36.00 Km/h, or times 0.0223694 gives 22.37
                                // Mi/h.
                                blackBoxValues.vehicleSpeed = Double.parseDouble(CSVdata.toString()); //Centimeters/Sec
                                if (mileageUnit.equals("Km/h")) {
                                    blackBoxValues.vehicleSpeed = (blackBoxValues.vehicleSpeed * 0.036);
                                    vehicleSpeed = decimalFormat_2_digit.format(blackBoxValues.vehicleSpeed) + " Km/h";
                                } else {
                                    blackBoxValues.vehicleSpeed = (blackBoxValues.vehicleSpeed * 0.0223694);
                                    vehicleSpeed = decimalFormat_2_digit.format(blackBoxValues.vehicleSpeed) + " Mi/h";
                                }
                            }
                            logger.info("    Vehicle Speed(VS): " + vehicleSpeed);
                        } else if (i == 5) {
                            if (!CSVdata.toString().equals("")) {
                                double odometer = 0; // Meters
                                odometer = Double.parseDouble(CSVdata.toString());
                                // The cast drops any fraction of the metre reading before it is
                                // turned into hex.
                                long longValue = (long) odometer;
                                if (Long.toString(longValue).length() > 0) {

                                    // The hex text is padded to an even length: an odd length such
                                    // as 3 gives whole = 3 + 1 = 4, and appendStringBefore is
                                    // called with that length and "0". An empty result is first
                                    // replaced with "0".
                                    String hexValue = appUtil.decodeDecToHex((int) longValue);
                                    String stringHex = "0";
                                    if (hexValue.equals("")) {
                                        hexValue = stringHex;
                                    }
                                    int whole = 0;
                                    if (hexValue.length() % 2 == 0) {
                                        whole = hexValue.length();
                                    } else {
                                        whole = (hexValue.length() % 2) + hexValue.length();
                                    }
                                    hexValue = appUtil.appendStringBefore(hexValue, whole, "0");
                                    blackBoxValues.rawStreamOdometer = hexValue;
                                }
                                // The stream gives metres, e.g. 160934 m times 0.000621371 gives
                                // about 100.0 Mi, or times 0.001 gives 160.934 Km.
                                if (odometerUnit.equals("Mi")) {
                                    odometer = (odometer * 0.000621371); //In Mi
                                } else {
                                    odometer = (odometer * 0.001); //In Km
                                }
                                // Filled only while it is 0, so the first non-zero reading becomes
                                // the base that calculateCalAmpOdometer scales around, and later
                                // records leave it unchanged.
                                if (blackBoxValues.odometerCommand_O == 0) {
                                    blackBoxValues.odometerCommand_O = odometer; // only in the beginning
                                }
                                logger.info("     Odometer from stream = " + odometer);
                                //Calculate Calamp Odometer
                                calculateCalAmpOdometer(odometer);
                            }
                            // Logs the calculated odometer, which keeps its previous value when
                            // this field is empty.
                            logger.info("    Odometer(VO): = " + decimalFormat_2_digit.format(blackBoxValues.odometer) + " " + odometerUnit);
                        } else if (i == 6) {
                            String TripOdo = CSVdata.toString();
                            if (!TripOdo.equals("")) {
                                double tripOdo = Double.parseDouble(TripOdo); // m.
                                // Always converted from metres to miles for the log line, e.g.
                                // 8047 m gives 5.00 Miles, whatever odometerUnit is.
                                tripOdo = (tripOdo * 0.000621371); //In Mi
                                TripOdo = decimalFormat_2_digit.format(tripOdo);
                            }
                            TripOdo = TripOdo + " Miles"; //Total Odometer SInce trip started in miles
                            logger.info("    Trip Odometer(TO): " + TripOdo);
                        } else if (i == 7) {
                            if (!CSVdata.toString().equals("")) {
                                blackBoxValues.fuelLevel = Double.parseDouble(CSVdata.toString());
                                // Raw units are 0.01 percent, e.g. 7550 becomes 75.50 %.
                                blackBoxValues.fuelLevel = (blackBoxValues.fuelLevel * 0.01); // in 0.01 percent
                            }
                            logger.info("    Fuel level in 0.01%(FL): " + decimalFormat_2_digit.format(blackBoxValues.fuelLevel) + " %");

                        } else if (i == 8) {
                            if (!CSVdata.toString().equals("")) {

                                blackBoxValues.engineFuelRate = Double.parseDouble(CSVdata.toString());
                                // Raw units are 0.001 litre per hour, e.g. 12500 becomes 12.5 L/H.
                                blackBoxValues.engineFuelRate = (blackBoxValues.engineFuelRate * 0.001); //L/Hr
                            }
                            logger.info("    Fuel Rate(FR): " + blackBoxValues.engineFuelRate + " L/H");

                        } else if (i == 9) {
                            if (!CSVdata.toString().equals("")) {
                                blackBoxValues.rpm = Double.parseDouble(CSVdata.toString());
                                // Raw units are 0.1 RPM, e.g. 15000 becomes 1500.00 RPM. This
                                // value drives the ignition decision below.
                                blackBoxValues.rpm = (blackBoxValues.rpm * 0.1); // 0.1 RPM
                            }
                            logger.info("    Engine Speed in 0.1 RPM(ES): " + decimalFormat_2_digit.format(blackBoxValues.rpm) + " RPM");

                        } else if (i == 10) {
                            if (!CSVdata.toString().equals("")) {
                                blackBoxValues.tripEngineHours = Double.parseDouble(CSVdata.toString()); //seconds
                                // Seconds to hours, e.g. 5400 becomes 1.5.
                                blackBoxValues.tripEngineHours = ((blackBoxValues.tripEngineHours / 60) / 60); //Hours
                            }
                            logger.info("    Trip Seconds(TS): " + blackBoxValues.tripEngineHours + " Hours");
                        } else if (i == 11) {
                            String latitude = CSVdata.toString();
                            if (!latitude.equals("")) {
                                // The field is degrees times 10^7, e.g. 407128000 becomes 40.7128;
                                // latitude and longitude are only logged, not stored.
                                latitude = Double.toString(Double.parseDouble(latitude) / Math.pow(10, 7));
                            }
                            logger.info("    Latitude(LA): " + latitude);
                        } else if (i == 12) {
                            String longitude = CSVdata.toString();
                            if (!longitude.equals("")) {
                                longitude = Double.toString(Double.parseDouble(longitude) / Math.pow(10, 7));
                            }
                            logger.info("    Longitude(LO): " + longitude);
                        } else if (i == 13) {
                            logger.info("    Heading in decimal degrees(HD): " + CSVdata);
                        }
                        // A field left empty keeps the previous value in BlackBoxValues for that
                        // field, since each branch assigns only when CSVdata is non-empty.
                        CSVdata = new StringBuilder(); //Reinitialize to empty string
                    } else {
                        //Append each value to CSVdata
                        CSVdata.append((char) (incomingData.get(k) & 0xFF));//ASCII character
                    }
                }
                // Ignition is ON only when RPM is above zero, whatever the speed; zero RPM with
                // zero speed, and any other combination such as speed above zero with zero RPM,
                // counts as OFF.
                if ((blackBoxValues.vehicleSpeed > 0) && (blackBoxValues.rpm > 0)) { //If Vehicle Speed and Engine RPM greater than zero then ignition on
                    blackBoxValues.isIgnitionOff = false;
                } else if ((blackBoxValues.vehicleSpeed == 0) && (blackBoxValues.rpm > 0)) { //If vehicle is idling with Engine RPM greater than zero then ignition on
                    blackBoxValues.isIgnitionOff = false;
                } else if ((blackBoxValues.vehicleSpeed == 0) && (blackBoxValues.rpm == 0)) { //If Vehicle Speed and Engine RPM is zero then ignition is off
                    blackBoxValues.isIgnitionOff = true;
                } else {
                    blackBoxValues.isIgnitionOff = true;
                }

                // Runs once on the transition to OFF: the previous ELDType is saved to
                // ELDTypePrev, ELDType is set according to whether ELD is "true", and the speed is
                // forced to 0 before the Ignition Off telemetry record is created.
                if (!isIgnitionOff && blackBoxValues.isIgnitionOff) { // Ignition State change ON TO OFF
                    appUtil.showToastMessage("Ignition Off.", 0);
                    logger.info("    " + eldAobrdStr + "Ignition Off----------");
                    logger.info("    ----- Trigger for ------ Ignition Off");
                    appUtil.setSetting(context, "ELDTypePrev", appUtil.getSetting(context, "ELDType", "ELD"));
                    if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
                        appUtil.setSetting(context, "ELDType", "ELD - Ignition Off");
                    } else {
                        appUtil.setSetting(context, "ELDType", "Ignition Off");
                    }
                    blackBoxHelper.showTurnOnVehicleDialog();
                    logger.info("    Vehicle Speed = " + blackBoxValues.vehicleSpeed);
                    logger.info("    Send Data to Trigger----------");
                    blackBoxValues.vehicleSpeed = 0;
                    appUtil.createTelemetryRecord(context, "Ignition Off", eldAobrdStr + " - Ignition OFF", mileageUnit, odometerUnit, "Auto", "", logger);

                } else if (isIgnitionOff && !blackBoxValues.isIgnitionOff) { // Ignition State change Off To ON
                    // The OFF to ON transition is handled entirely by the helper.
                    blackBoxHelper.setIgnitionOn();

                }
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");
                // Every complete record refreshes the UI and sends data to the trigger service,
                // whether or not ignition changed.
                blackBoxHelper.sendDataToTrigger(); // Call method to start Trigger service to Send data

                // Runs only while no VIN lock exists, the status is Connected, the VIN is
                // non-empty and no VIN confirmation is pending. If the assigned VIN has lower-case
                // letters, it and the stream VIN are upper-cased, the setting is saved, and the
                // Vehicle row is updated.
                if (!(appUtil.getSetting(context, "VINLOCK", "").equals("true")) && appUtil.getSetting(context, "STATUS", "").equals("Connected") && !blackBoxValues.VIN.equals("")) { // If no VIN-LOCK found and connected

                    if (!isWaitVINConfirm) {
                        logger.info("    Successfully initiate " + eldAobrdStr + " for Serial Number " + blackBoxValues.blackBoxSerialNum + " vehicle and VIN lock is processing...");
                        String vehicleVin = appUtil.getSetting(context, "VINTOLOCK", "");
                        if (!vehicleVin.equals(vehicleVin.toUpperCase(Locale.US))) { // We have to convert vin to upper case
                            vehicleVin = vehicleVin.toUpperCase(Locale.US);
                            blackBoxValues.VIN = blackBoxValues.VIN.toUpperCase(Locale.US);
                            appUtil.setSetting(context, "VINTOLOCK", vehicleVin);
                            logger.info("    Converted VIN to upper case-------" + vehicleVin);
                            // Both values go through sqlEscapeString, which quotes them; synced
                            // '0' marks the row for the synchronization started next.
                            String updateVin = "UPDATE Vehicle SET VIN = " + DatabaseUtils.sqlEscapeString(vehicleVin) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(appUtil.getSetting(context, "BBUuid", ""));
                            try {
                                dbAdapter.execSQL(updateVin); // Update VIN In Vehicle Table
                                SynchronizationComponent.getInstance().startSynchronization(); // Start synchronization
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // getVinLock runs on every record until a successful lock sets ELD to "true".
                if (!(appUtil.getSetting(context, "ELD", "").equals("true"))) {

                    getVinLock(context);
                }

                // The buffer ended with CR LF, so clearing all of it removes exactly the parsed
                // record.
                incomingData.subList(0, incomingData.size()).clear();
                return true;
            } else {
                logger.info("    Complete Data Not Found");
                // The partial record stays in incomingData and is completed by a later read.
                return IS_COMPLETE_DATA_NOT_PROCESSED;
            }
        } else {
            return IS_COMPLETE_DATA_NOT_PROCESSED;
        }

    }


    /**
     * Private BroadCast receiver
     * Disconnects and resets the connection when the ELD is gone
     */
    private BroadcastReceiver force_Stop_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent paramIntent) {
            // Acts only while ELD is "GONE": the full disconnect with its records and dialogs runs
            // only when ForceStop is "false", and the connection is reset either way. A missing
            // ForceStop extra throws into the catch, so nothing is reset.
            try {
                String force_Stop = paramIntent.getStringExtra("ForceStop");
                if (appUtil.getSetting(context, "ELD", "false").equals("GONE")) {
                    if (force_Stop.equals("false")) {

                        processDisconnect();
                    }
                    resetConnection();
                    appUtil.setSetting(context, "BluetoothDisconnect", "true");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Private BroadCast receiver
     * if driver log is driving OnDuty Prompt
     * to the driver.
     */
    private BroadcastReceiver stopTrigger_GoOnDuty_Prompt_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent paramIntent) {
            try {
                // The On Duty prompt is shown only when the current driver log is Driving, with
                // the odometer formatted by df.
                if (blackBoxHelper.currentDriverLog().equals("Driving")) {
                    String currentOdometer = df.format(blackBoxValues.odometer);
                    blackBoxHelper.showOnDutyDialog(currentOdometer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Private BroadCast receiver
     * If the trigger type is Stop, sets the elapsed stop time
     * and marks the vehicle as stopped, then sends data to the trigger
     */
    private BroadcastReceiver trigger_Data_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent paramIntent) {
            try {

                // For type "Stop", the stop moment is backdated by the ELD_StopTime minutes, e.g.
                // "5 min" is stripped to "5" and elapsedTimeStop becomes now minus 5 minutes. A
                // decimal value such as "1.5" fails parseInt, and the catch then skips
                // sendDataToTrigger too.
                String str_StopTrigger = paramIntent.getStringExtra("Type");
                if (str_StopTrigger != null && str_StopTrigger.equals("Stop")) {
                    String stopDuration = appUtil.getSetting(context, "ELD_StopTime", "1");
                    stopDuration = stopDuration.replaceAll("[^\\d.]", "");

                    DateTime localTime = new DateTime(new Date());
                    BBTriggerService.elapsedTimeStop = localTime.minusMinutes(Integer.parseInt(stopDuration));
                    blackBoxValues.vehicleSpeed = 0;
                    appUtil.setSetting(context, "DrivingStatus", "Driving");
                }
                blackBoxHelper.sendDataToTrigger(); // Call method to start Trigger service to Send data

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Private BroadCast receiver
     * send triggered data after stop trigger
     */
    BroadcastReceiver stopTrigger_Send_Data_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent paramIntent) {
            try {
                // Only forwards to the helper; the shared values are not changed here.
                blackBoxHelper.sendDataToTrigger(); // Call method to start Trigger service to Send data

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Order matters: the watchdog is cancelled first so it cannot start another reset, then
     * buffered bytes and shared values are cleared, ELDType goes back to "ELD" and the connection
     * is closed. Each receiver is unregistered in its own try, because unregistering one that was
     * never registered throws and must not skip the rest.
     */
    void resetConnection() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (incomingData != null) {
            incomingData.clear();
        }
        blackBoxValues.resetAllValues(context);
        appUtil.setSetting(context, "ELDType", "ELD");
        if (connectionAdapter != null) {
            connectionAdapter.closeConnection();
        }
        appUtil.sendBroadcast("refreshELD");
        try {

            context.unregisterReceiver(vinConfirmationReceiver);
        } catch (Exception e) {
            // Exception if receiver already unregistered
        }

        try {

            context.unregisterReceiver(force_Stop_Receiver);
        } catch (Exception e) {
            // Exception if receiver already unregistered
        }
        try {

            context.unregisterReceiver(trigger_Data_Receiver);
        } catch (Exception e) {
            // Exception if receiver already unregistered
        }
        try {

            context.unregisterReceiver(stopTrigger_GoOnDuty_Prompt_Receiver);
        } catch (Exception e) {
            // Exception if receiver already unregistered
        }
        try {

            context.unregisterReceiver(stopTrigger_Send_Data_Receiver);
        } catch (Exception e) {
            // Exception if receiver already unregistered
        }
    }

    /**
     * Unlike resetConnection, this records the disconnect: the status is set to Disconnected, ELD
     * is cleared, an ELD Stop telemetry record is created, engine hours are saved, and the driver
     * is moved toward off duty. It does not close the socket.
     */
    private void processDisconnect() {
        blackBoxValues.isConnected = false;
        appUtil.setSetting(context, "STATUS", "Disconnected");
        appUtil.setSetting(context, "ELD", "");
        String currentOdometer = df.format(blackBoxValues.odometer);
        logger.info("Creating 'ELD Stop' Telemetry record with Odometer = " + currentOdometer);
        appUtil.createTelemetryRecord(context, "ELD Stop", "The BlueTooth had been disconnected.", mileageUnit, odometerUnit, "Auto", "", logger);
        // Engine hours are written only when positive; addNewColumn is called first so the update
        // has a Total_Engine_Hours column to write to.
        if (blackBoxValues.totalEngineHours > 0) {
            try {
                String uuid = appUtil.getSetting(context, "BBUuid", "");
                new CommonData(context).addNewColumn("Vehicle", "Total_Engine_Hours", uuid, "STRING", "Text", "0", "1", "1", true);
                // The hours use the US-locale 8-digit format, e.g. 1234.5 becomes '1234.50000000'.
                dbAdapter.execSQL("UPDATE Vehicle SET Total_Engine_Hours = '" + decimalFormat_8_digit.format(blackBoxValues.totalEngineHours) + "' WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid));
                SynchronizationComponent.getInstance().startSynchronization();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        String driverLog = blackBoxHelper.currentDriverLog();
        // A driver still in Driving gets an automatic On Duty record before the Off Duty dialog; a
        // driver already On Duty only gets the dialog.
        if (driverLog.equals("Driving")) {
            CommonData commonData = new CommonData(context);
            commonData.createDriverLogRecord("On Duty", currentOdometer, "Auto");
            commonData.reloadChartData();
            blackBoxHelper.showOffDutyDialog(currentOdometer);
        } else if (driverLog.equals("On Duty")) {
            blackBoxHelper.showOffDutyDialog(currentOdometer);
        }
        appUtil.showToastMessage("Not Connected to " + eldAobrdStr + " Plug-in!", 0);
    }


    private BroadcastReceiver vinConfirmationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent paramIntent) {
            try {
                // A missing Confirm extra throws on the unboxing cast and is swallowed by the
                // catch, so neither branch runs.
                boolean isVINConfirmed = (boolean) paramIntent.getExtras().get("Confirm");
                LogUtil.i("    Received VIN Confirmation = " + isVINConfirmed);
                if (isVINConfirmed) { // VIN is confirmed
                    // Uses vehicleVIN, the VINTOLOCK value read when this object was built.
                    String command = "AT$APP VBUS VININSERT " + vehicleVIN;
                    String command_hex = blackBoxHelper.asciiToHex(command);
                    String[] command_ascii_ary = command_hex.split(" ");
                    LogUtil.i("    Send VIN Insert Command = " + command_hex);
                    char[] command_char_ary = new char[command_ascii_ary.length];
                    for (int l = 0; l < command_ascii_ary.length; l++) {
                        // Each space-separated hex token from asciiToHex is parsed back into one
                        // char, so writeByte receives one char per token of the command.
                        command_char_ary[l] = (char) Integer.decode("0x" + command_ascii_ary[l]).intValue();
                    }
                    connectionAdapter.writeByte(command_char_ary);
                } else { // VIN Rejected from user
                    LogUtil.i("    Disconnect " + eldAobrdStr + " Plug-in.");
                    // A rejected VIN ends the session through the full disconnect path.
                    processDisconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Calculate Calamp device Odometer
     * Calculated Odometer = Offset + Odometer from Stream,
     * scaled by the offset ratio around the original odometer when a ratio is set.
     * <p/>
     * If Vehicle Speed == 0 and the stream odometer is below 10,
     * the Odometer Confirmation Dialog is shown once.
     */
    private void calculateCalAmpOdometer(double odometer) {
        // Applies the stored offset and ratio for the vehicle in BBUuid to the stream odometer,
        // which is already in the display unit.
        DecimalFormat decimalFormat = new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.US));
        // Runs before the offset and ratio are read below.
        blackBoxHelper.calculateOffsetWithStreamOdo(odometer, "");
        double offset = blackBoxHelper.getOdoOffset(appUtil.getSetting(context, "BBUuid", ""));
        double offsetRatio = blackBoxHelper.getOffsetRatioValue(appUtil.getSetting(context, "BBUuid", ""));
        // Rounds the offset to 8 decimals through US-locale text so that parseDouble can read it
        // back.
        double formattedOffset = Double.parseDouble(decimalFormat.format(offset));
        logger.info("    Formatted Offset Value = " + decimalFormat.format(formattedOffset));
        logger.info("    Offset = " + decimalFormat.format(formattedOffset) + ", Offset Ratio = " + decimalFormat.format(offsetRatio) + ", Original Odometer = " + blackBoxValues.odometerCommand_O);
        logger.info("    Odometer Value(Without Calculation) = " + odometer);
        if (offsetRatio != 0) {
            // With a ratio, only the distance past the base is scaled: offset 5, stream 100, base
            // 90 and ratio 1.1 give (5 + 100 - 90) × 1.1 + 90 = 106.5. With ratio 0 the result is
            // simply 5 + 100 = 105.
            blackBoxValues.odometer = ((formattedOffset + odometer - blackBoxValues.odometerCommand_O) * offsetRatio) + blackBoxValues.odometerCommand_O;
        } else {
            blackBoxValues.odometer = formattedOffset + odometer;
        }
        logger.info("    Calculated Odometer Value = " + blackBoxValues.odometer);
        // A stopped vehicle with a stream odometer under 10 units triggers the confirmation
        // dialog, once per instance.
        if (blackBoxValues.vehicleSpeed == 0 && odometer < 10) { // If odometer < 10
            if (!isOdometerConfirmed) {
                blackBoxHelper.showOdometerConfirmDialog(blackBoxValues.odometer, odometerUnit);
                isOdometerConfirmed = true;
            }
        }
    }

    /**
     * Runs only while Connected with a non-empty VIN; otherwise VINLOCK is set to "false". An
     * invalid VIN disconnects. If the first 17 characters of the stream VIN match the assigned
     * VIN, or the assigned VIN is the default, the lock succeeds; anything else is a mismatch.
     */
    private void getVinLock(Context context) {
        if (appUtil.getSetting(context, "STATUS", "").equals("Connected") && !blackBoxValues.VIN.equals("")) {
            logger.info("     BB Vin--> " + blackBoxValues.VIN + ", Vehicle Vin--->" + appUtil.getSetting(context, "VINTOLOCK", ""));
            // An invalid VIN stops here: ELD becomes "false", the connection flag is cleared and
            // the full disconnect runs.
            if (!blackBoxHelper.isValidVin(blackBoxValues.VIN)) {
                logger.info("     " + eldAobrdStr + " initialization failed-----Invalid VIN");
                blackBoxHelper.showInvalidVINDialog();
                appUtil.setSetting(context, "ELD", "false");
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");
                blackBoxValues.isConnected = false;
                processDisconnect();
                return;
            }

            // Trimmed and cut to 17 characters so that extra characters cannot cause a mismatch.
            String vinBlackBox = (blackBoxValues.VIN.trim().length() > 17) ? blackBoxValues.VIN.trim().substring(0, 17) : blackBoxValues.VIN.trim();

            String vinToLock;
            if (appUtil.getSetting(context, "VINTOLOCK", "").trim().length() > 17) {
                vinToLock = appUtil.getSetting(context, "VINTOLOCK", "").trim().substring(0, 17);
            } else {
                vinToLock = appUtil.getSetting(context, "VINTOLOCK", "").trim();
            }

            String defaultVin = appUtil.getDefaultVIN(context);

            // An assigned default VIN accepts any box VIN.
            if (vinBlackBox.equalsIgnoreCase(vinToLock) || vinToLock.equalsIgnoreCase(defaultVin)) {

                // The start message, sound and duty-state setup happen only on the first
                // successful lock, while ELD is not yet "true".
                if (!(appUtil.getSetting(context, "ELD", "").equals("true"))) {

                    logger.info("     " + eldAobrdStr + " Started using VIN from stream");
                    //Get ELD status, Off duty, OnDuty, and show dialog using this.
                    blackBoxHelper.getLastELD_Status();
                    // PC in ELDType sets the trigger duty status to Off Duty and leaves the full
                    // ELD state off; any other type clears that setting and turns the full state
                    // on.
                    if (appUtil.getSetting(context, "ELDType", "ELD").equals("PC")) {
                        appUtil.setSetting(context, "ELD_TriggerDutyStatus", "Off Duty");
                        blackBoxValues.isELDFullState = false;
                    } else {
                        appUtil.removeSetting(context, "ELD_TriggerDutyStatus");
                        blackBoxValues.isELDFullState = true;
                    }

                    appUtil.showToastMessage(eldAobrdStr + " Started Successfully.", 0);

                    try {
                        if (appUtil.getSetting(context, "STATUS", "").equals("Connected")) {
                            ((GlobalData) context).playSound("Connected", eldAobrdStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    logger.info("     VIN-LOCK process Successfully completed  For VIN---" + blackBoxValues.VIN);
                }
                // When setting_Auto_Unassign is "0" and the owner has more than one assigned
                // vehicle, this vehicle's name, plate and VIN are read and passed to
                // unassignVehiclesBB.
                if (appUtil.getSetting(context, "setting_Auto_Unassign", "0").equals("0")) {
                    String owner = appUtil.getSetting(context, "OWNER ", "");
                    String source = appUtil.getSetting(context, "SOURCE", "");
                    String password = appUtil.getSetting(context, "PASSWORD", "");
                    String username = appUtil.getSetting(context, "username", "");
                    String uuid = appUtil.getSetting(context, "BBUuid", "");
                    if (appUtil.getNumberOfAssignedVehicle(owner) > 1) {
                        String eldname = "";
                        String eldplate = "";
                        String eldvin = "";
                        // Parameterized by uuid; when no row matches, the three values stay empty
                        // strings.
                        String query = "SELECT Name, License_Plates, VIN FROM Vehicle WHERE deleted != 1 AND uuid = ?";
                        Cursor eldCursor = dbAdapter.rawQuery(query, new String[]{uuid});
                        if (eldCursor != null && eldCursor.getCount() > 0) {
                            eldCursor.moveToFirst();
                            eldname = eldCursor.getString(eldCursor.getColumnIndex("Name"));
                            eldplate = eldCursor.getString(eldCursor.getColumnIndex("License_Plates"));
                            eldvin = eldCursor.getString(eldCursor.getColumnIndex("VIN"));

                        }
                        if (eldCursor != null) eldCursor.close();

                        new Common().unassignVehiclesBB(appUtil.getSetting(context, "Subscriptionsource", ""), eldname, eldplate, eldvin, source, password, username, "", uuid, context);
                    }
                }

                // Setting VINLOCK and ELD to "true" stops processVehicleData from calling this
                // method and from upper-casing the VIN on later records.
                appUtil.setSetting(context, "VINLOCK", "true");
                appUtil.setSetting(context, "ELD", "true");
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");
                appUtil.createTelemetryRecord(context, "ELD Start", "", mileageUnit, odometerUnit, "Auto", "", logger);
                // ELDType returns to "ELD" only when the helper reports a state change before
                // reset.
                if (blackBoxHelper.isELDStateChangeBeforeReset()) {
                    if (!appUtil.getSetting(context, "ELDType", "").equals("ELD")) {
                        appUtil.setSetting(context, "ELDType", "ELD");
                    }
                }
            } else {
                // Skipped while a VIN confirmation is pending, so the user's answer decides
                // instead of this mismatch path.
                if (!isWaitVINConfirm) {
                    appUtil.setSetting(context, "VINLOCK", "false");
                    logger.info("     " + eldAobrdStr + " initialization failed");
                    appUtil.showToastMessage(eldAobrdStr + " initialization failed- VIN Mismatch!", 0);
                    blackBoxHelper.showVIN_MismatchDialog(blackBoxValues.vehicleName, blackBoxValues.VIN);
                    appUtil.createTelemetryRecord(context, "Error", eldAobrdStr + " initialization failed- VIN Mismatch!", mileageUnit, odometerUnit, "Auto", "", logger);
                    appUtil.setSetting(context, "ELDTypePrev", appUtil.getSetting(context, "ELDType", "ELD"));

                    appUtil.setSetting(context, "ELDType", "VIN Mismatch");
                    appUtil.setSetting(context, "ELD", "false");
                    processDisconnect();
                    // The shared values are cleared after processDisconnect has already used the
                    // odometer for its records.
                    blackBoxValues.resetAllValues(context);
                }
            }
        } else {
            // No lock is attempted until the status is Connected and a VIN has been parsed.
            appUtil.setSetting(context, "VINLOCK", "false");
        }
    }
}
