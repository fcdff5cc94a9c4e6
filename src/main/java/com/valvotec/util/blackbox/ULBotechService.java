/*
 * Talks to a vehicle data plug-in over a BLE UART link or a USB serial port and turns its framed
 * byte stream into speed, odometer, fuel, engine, GPS and VIN values in the BlackBoxValues
 * singleton. Bytes from either transport collect in incomingData and are parsed on a single-thread
 * executor by parseBroadcastData, which checks each frame, acknowledges device frames and
 * dispatches text responses and binary fields to decoders. Outgoing commands pass through
 * sentCommandQueue one at a time, each waiting for its response or a 30-second resend. Broadcast
 * receivers take UI requests, timers poll and watch the link, and stopService tears everything
 * down.
 */
package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.nordicsemi.nrfUARTv2.UartService;
import com.peltanex.UsbService;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;
import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.valvotec.main.BBTriggerService;
import com.valvotec.main.R;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.CommonData;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.LoggerFactory;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattService;
import android.support.v4.content.LocalBroadcastManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.valvotec.main.AsyncHandlerService;
import com.valvotec.util.SharedPrefUtil;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import com.valvotec.main.BBDialogActivity;
import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import org.joda.time.Hours;
import android.location.Location;
import com.valvotec.main.GlobalData;
import com.valvotec.util.Common;
import java.util.HashMap;
import android.text.TextUtils;
import org.joda.time.Seconds;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Base64;
import com.felhr.usbserial.CDCSerialDevice;
import com.valvotec.util.ConnectionUtil;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * State used for ULBotech device communication, including timers, transport
 * handles, receivers, counters, flags and cached vehicle and location values.
 */
public class ULBotechService {
    /**
     * Percentage of the firmware image already sent, set in the firmware frame branch of
     * parseBroadcastData as (firmwareSize - remaining) / firmwareSize * 100; for a 30000-byte
     * image with 12000 bytes left it reads 60. It is static, so every instance shares it.
     */
    public static float lastProgress;
    /**
     * VS_t and the other fields ending in _t hold a snapshot of the live BlackBoxValues, taken by
     * storeToTempVariables when passive data download begins; restoreFromTempVariables copies them
     * back when a later live update sees the isDownloadedData setting.
     */
    private double VS_t;
    private String bbDate_t = "";
    private String bbSerialNum_t = "";
    private String VIN_t = "";
    /**
     * Device frame acks waiting to go out before the next command. addDeviceFrameAckToQueue
     * empties it and adds only a non-null argument, and sendDeviceFrameAckToELD sends the first
     * entry and empties it again, so it holds at most one ack; the 10 is only the initial
     * capacity.
     */
    private Vector<byte[]> deviceFrameAcks = new Vector<>(10);
    /**
     * Period in milliseconds of the text poll run by ulbotechDataTimer. Command frame handling
     * switches it to 15000 when the ignition is off and back to 5000 when it is on, restarting the
     * timer only when binary frames are disabled; binFrame_State_Receiver also resets it to 5000.
     */
    private int dataDelay = 5000;
    /**
     * Receive buffer shared by the USB read callback, broadcastUpdate and parseBroadcastData:
     * bytes are appended at the end and consumed from the front, and appUtil.removeElements
     * returns the Vector that replaces it. It stays null until the first data arrives, and
     * writeRXCharacteristic reads its size to decide whether to hold back a write.
     */
    private Vector<Byte> incomingData;
    private BlackBoxHelper blackBoxHelper;

    /**
     * Binding made by usbServiceInit for the serial-port connection type; on connect it captures
     * the UsbService, its UsbManager and the attached UsbDevice, and asks for USB permission when
     * the ids call for it.
     */
    private final ServiceConnection usbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            logger.info("     ServiceConnection -> onServiceConnected() method");
            usbService = ((UsbService.UsbBinder) binder).getService();
            // The manager and device kept here are what requestUserPermission and
            // UsbConnectionThread later use.
            usbManager = usbService.getUsbManager();
            usbDevice = usbService.getUsbDevice();
            if (usbDevice != null) {
                int usbVendorID = usbDevice.getVendorId();
                int usbProductID = usbDevice.getProductId();

                logger.info("     Device Vendor ID : " + usbVendorID);
                logger.info("     Device Product ID : " + usbProductID);

                // Permission is requested through requestUserPermission, which hands UsbManager a
                // broadcast PendingIntent; the serial port itself is opened later, when
                // mUsbReceiver sees the granted action.
                if (usbVendorID != 7531 && (usbProductID != 1 || usbProductID != 2 || usbProductID != 3)) {
                    logger.info("     Requesting user permission to allow USB connection...");
                    requestUserPermission();
                }
            } else {
                logger.info("     USB device not recognized");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            logger.info("     ServiceConnection -> onServiceDisconnected() method");
            if (usbService != null) {
                usbService = null;
            }
            // Losing the bound service ends the whole session: stopService cancels timers,
            // executors and receivers and resets the shared values.
            stopService();
        }
    };
    // ULBotech specific properties
    private final int commandResponseTimeout = 30000;
    private double mobileDeviceGPSSpeed = 0.0;
    private IDDLDbAdapter dbAdapter;
    private String deviceID = "";
    /**
     * Second-precision UTC formatter; binaryFrameDecode prints and re-parses both the frame date
     * and eldStartDate through it, which drops their milliseconds before they are compared.
     */
    private DateTimeFormatter dateFormat1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.forID("UTC"));
    private BlackBoxValues blackBoxValues;
    /**
     * Fallback timer started by validateBinFrameRate when binary frames stop arriving; every 5
     * seconds it sends the text poll and, from the third tick on, estimates distance from the
     * phone's GPS.
     */
    private Timer tempCommandFrameTimer;
    /**
     * Total firmware image size in bytes, taken in startFirmwareUpdate before the first chunk is
     * removed; it is the denominator of lastProgress and sets the progress broadcast step of one
     * hundredth of the image.
     */
    private long firmwareSize = 0L;
    /**
     * Bytes sent since the last progress broadcast; once it reaches firmwareSize / 100 a
     * fragmentupdater broadcast with the sizes goes out and it restarts at 0. For a 30000-byte
     * image that is every 300 bytes, or every 20 chunks of 15 bytes.
     */
    private long lastFirmwareDataSize = 0L;
    /**
     * 4-bit index, 0 to 15, stamped on the next firmware frame; it advances after each send and
     * wraps from 15 to 0. isValidFrameIndex accepts a firmware ack only with the index just used,
     * so while this holds 0 the expected ack carries 15.
     */
    private int firmwareFrameIndex;
    /**
     * Index of the last accepted device type frame; isValidFrameIndex accepts a repeat of it or
     * the next one, wrapping 15 to 0. UsbConnectionThread sets it to -1 so that over USB the first
     * device frame is taken whatever index the box starts at.
     */
    private int deviceFrameIndex;
    /**
     * Counts fallback polls sent by tempCommandFrameTimer since the last OBD, HVD or CAN response,
     * each of which resets it to 0; from the third poll on the timer also works out a distance
     * from the phone's GPS.
     */
    private int commandFrameRetryCounter = 0;
    /**
     * Firmware bytes still to be sent, consumed from the front 15 at a time. GetFirmwareUpdateData
     * replaces it with the downloaded image, and it is set to null after the final empty frame,
     * which tells the firmware frame branch that the upload is finished.
     */
    private Vector<Byte> firmwareData = new Vector<>();
    private final int maxFrameIndex = 15;
    /**
     * USB-side handles: usbDevice and usbManager come from the bound UsbService, usbConnection
     * arrives once permission is granted, and serialPort is opened by UsbConnectionThread; all
     * stay null on the BLE path.
     */
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private UsbService usbService;
    private UsbSerialDevice serialPort;
    private UsbDeviceConnection usbConnection;
    /**
     * Newest phone position sampled by tempCommandFrameTimer; the sample before it moves into
     * recentLatitude and recentLongitude. validatePowerCompliance compares these readings with the
     * box position, and updateUlBotechBlackBoxValues logs the trip distance from eldStartLatitude
     * to this point.
     */
    private double mostRecentLatitude;
    private double mostRecentLongitude;
    /**
     * Outgoing writes, BLE chunk writes and USB writes alike, run one at a time on this single
     * thread, so frames leave in the order they were queued; parsing has its own single-thread
     * executor. stopService shuts both down with shutdownNow.
     */
    private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor();
    private ExecutorService readExecutorService = Executors.newSingleThreadExecutor();
    private double recentLongitude;
    private double recentLatitude;
    /**
     * Phone position captured by the binary frame rate watchdog when it fires, or 0.0 when the
     * phone has no fix; tempCommandFrameTimer measures from this point to the current phone
     * position to build deviceGPSBasedOdometer and skips the calculation while either point is
     * 0.0.
     */
    private double recentBinFrameLongitude = 0.0;
    private double recentBinFrameLatitude = 0.0;
    /**
     * Box GPS quality: gpsHdop as a plain number (binary frames carry hundredths, so 150 becomes
     * 1.5) and gpsStatus as NoFix, 2D or 3D.
     */
    private double gpsHdop = 0.0;
    private String gpsStatus = "";
    /**
     * Transport chosen in the constructor from the ConnectionType setting: exactly "Serial Port"
     * selects the USB path in sendByteData, command sending and parsing; anything else, including
     * the default "BLE", uses the GATT UART.
     */
    private String connectionType = "";
    private Logger logger;

/*************************************************************************************
 * This broadcast receiver is to catch the odometer update notification
 *************************************************************************************/

    BroadcastReceiver update_Odometer_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Odometer edits are refused while the vehicle moves: any speed above 0 shows the
                // disallowed dialog, otherwise the confirm dialog opens with the current odometer
                // in the service's odometer unit.
                if (blackBoxValues.vehicleSpeed > 0) {
                    blackBoxHelper.showUpdateOdoDisallowedDialog();
                } else {
                    showDialogOdometerConfirm(blackBoxValues.odometer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [update_Odometer_Receiver] " + e.getMessage());
            }
        }
    };
/*************************************************************************************
 * This broadcast receiver is to catch the update vehicle protocol
 *************************************************************************************/

    BroadcastReceiver updateVehicleProtocol_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Receives the user's pick from the dialog opened by showVehicleProtocolDialog; a
                // null extra means no protocol was chosen and ends the session below.
                String selectedProtocol = intent.getStringExtra("Protocol");
                logger.info("     Selected Vehicle Protocol = " + selectedProtocol);

                if (selectedProtocol != null) {
                    // The Protocol column is added to Vehicle only the first time it is missing;
                    // the flag then stays set so later OBS handling and protocol selection treat
                    // the column as present.
                    if (!isProtocolFieldExists) {
                        CommonData commonData = new CommonData(context);
                        commonData.addNewColumn("Vehicle", "Protocol", vehicleUuid, "STRING", "Text", "1", "0", "1", true);
                        isProtocolFieldExists = true;
                    }

                    // The protocol is kept in the field, then written to the Vehicle row with
                    // single quotes doubled (a text O'X is written as O''X) and synced reset to 0,
                    // after which synchronization starts and the initial commands go out.
                    vehicleProtocol = selectedProtocol;

                    // Save the protocol to the DB
                    dbAdapter.execSQL("UPDATE Vehicle SET Protocol = '" + selectedProtocol.replace("'", "''") + "', synced = '0' WHERE uuid = '" + String.valueOf(vehicleUuid).replace("'", "''") + "'");
                    // Sync new vehicle protocol
                    SynchronizationComponent.getInstance().startSynchronization();
                    // Send Initial commands
                    sendInitialCommands();
                } else {
                    // The protocol is required for the Blackbox to get data
                    appUtil.showToastMessage(eldAobrdStr + " process could not start without a valid protocol.", Toast.LENGTH_SHORT);
                    // Without a protocol the box is not asked for data: a toast explains it and
                    // the session is stopped.
                    logger.info("     Vehicle Protocol Not Found.");
                    logger.info("     Terminating " + eldAobrdStr + "process.");
                    stopService();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [updateVehicleProtocol_Receiver] " + e.getMessage());
            }
        }
    };

    /*************************************************************************************
     * This broadcast receiver is to catch the passing Firmware update instructions.
     *************************************************************************************/
    BroadcastReceiver bootLoader_Process_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // This receiver is registered only in GetFirmwareUpdateData.onPostExecute when a
                // firmware image was downloaded. "true" starts the upload with the first chunk;
                // "false" records BootLoaderSuccess as false and carries on with protocol
                // selection; a missing or other value does nothing.
                String updateBlackBoxFirmware = intent.getStringExtra("UpdateBlackBoxFirmware");
                if (updateBlackBoxFirmware != null && updateBlackBoxFirmware.equals("true")) {
                    startFirmwareUpdate();
                    appUtil.showToastMessage("Started Firmware update process...", Toast.LENGTH_SHORT);
                } else if (updateBlackBoxFirmware != null && updateBlackBoxFirmware.equals("false")) {
                    appUtil.setSetting(context, "BootLoaderSuccess", "false");
                    selectProtocolOnTheBox();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [bootLoader_Process_Receiver] " + e.getMessage());
            }
        }
    };
/*************************************************************************************
 * This broadcast receiver is to catch the odometer command send request
 *************************************************************************************/

    BroadcastReceiver send_Odometer_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reads the dashboard odometer the user typed, its unit and an optional capture
                // mode; a missing extras bundle or unit throws here or below and is caught, so
                // nothing is sent.
                String odometer_Number = (String) intent.getExtras().get("Odometer");
                String odometerUnit = (String) intent.getExtras().get("OdometerUnit");
                String isOffsetCapture = (String) intent.getExtras().get("OffsetCapture");

                // The local odometerUnit is the unit sent with the intent, while
                // ULBotechService.this.odometerUnit is the service's display unit; this log prints
                // the latter.
                logger.info("Captured Odometer -------" + odometer_Number + "    Unit -------" + ULBotechService.this.odometerUnit);

                // Non-numeric text throws NumberFormatException, caught below, so no MGS command
                // goes out.
                double odoValue = Double.parseDouble(odometer_Number);
                // Any unit other than exactly "Mi" is treated as kilometres when converting to
                // metres below.
                boolean isKilometerUnit = !odometerUnit.equals("Mi");

                // Capture Stream Odometer
                blackBoxValues.previousStreamOdometer = blackBoxValues.streamOdometer;
                // The stream odometer as it was before this MGS is kept, so the offset calculation
                // can compare the box's later reading with the old one.
                blackBoxValues.rawPreviousStreamOdometer = blackBoxValues.rawStreamOdometer;
                blackBoxValues.odometerCommand_O = odoValue;
                offsetCalculationType = "Offset";

                if (isOffsetCapture != null) {
                    double startOdometerOffset = blackBoxValues.odometerCommand_O;

                    // A captured value is brought into the service's unit before it is stored: 100
                    // entered in Km while the service uses Mi becomes 62.1371, and 100 entered in
                    // Mi while the service uses Km becomes 160.934.
                    if (!odometerUnit.equals(ULBotechService.this.odometerUnit)) {
                        if (odometerUnit.equals("Km")) {
                            startOdometerOffset *= 0.621371;
                        } else {
                            startOdometerOffset *= 1.60934;
                        }
                    }

                    // StartOffsetCapture stores the value as the start point. EndOffsetCapture
                    // stores the end point and asks calculateOffsetWithStreamOdo for the offset
                    // ratio against the current odometer, after which offsetCalculationType goes
                    // back to "Offset" whatever the helper returned.
                    if (isOffsetCapture.equals("StartOffsetCapture")) {
                        blackBoxValues.startOdo_Command_O = startOdometerOffset;
                    } else if (isOffsetCapture.equals("EndOffsetCapture")) {
                        blackBoxValues.endOdo_Command_O = startOdometerOffset;
                        logger.info("Odometer value (Dash board odmeter) for Offset Ratio calculation     " + blackBoxValues.endOdo_Command_O);
                        offsetCalculationType = "Offset Ratio";

                        offsetCalculationType = blackBoxHelper.calculateOffsetWithStreamOdo(blackBoxValues.odometer, offsetCalculationType);
                        offsetCalculationType = "Offset";
                    }
                }

                // Data type: Long
                // Description: The mileage used by the object. (unit: meter)
                long odometer_Offset = (long) (odoValue * (isKilometerUnit ? _METER_KM_FACTOR : _MILE_TO_METER_FACTOR));

                // The box takes the odometer in whole metres: 100 Mi gives 160934.4, truncated to
                // 160934, and 100 Km gives 100000.
                logger.info("     Send Odometer Command = MGS;" + odometer_Offset);
                sendCommandToBox("MGS;" + odometer_Offset);

                // Both flags stay false until the box answers MGS: calculateOdometer then skips
                // the offset calculation and leaves the displayed odometer alone. The next device
                // frame sets isNewDataSetFound again and the MGS response sets
                // isMGSResponseReceived.
                isNewDataSetFound = false;
                isMGSResponseReceived = false;
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [send_Odometer_Receiver] " + e.getMessage());
            }
        }
    };
    /**
     * One-shot 5-second delay between enabling notifications and sending the initial commands or
     * the protocol dialog; isInitialCommand lets only the first of the two places that schedule it
     * do so.
     */
    private Timer initialCommandTimer;
    private boolean isInitialCommand = true;
    /**
     * 30-second watchdog during firmware upload; every firmware ack restarts it, and if it fires
     * while the boot loader is still running the upload is abandoned and normal polling resumes.
     */
    private Timer firmwareUpgradeTimer;
    /**
     * One-shot timer started on the first live update; a minute later it runs the engine
     * compliance check if no data field has arrived by then.
     */
    private Timer engineComplianceTimer;
    /**
     * Periodic text poll used when binary frames are off; it ticks every dataDelay milliseconds
     * and cancels itself once the link drops or binary frames are enabled.
     */
    private Timer ulbotechDataTimer;
    /**
     * Binary frame watchdog: restarted on every device type frame, so it only gets to fire after
     * 30 seconds without one.
     */
    private Timer ulbotechBinFrameValidatorTimer;
    private final int polynomial = 4129;
    private final double _METER_TO_MILE_FACTOR = 0.000621371;
    /**
     * True while the box is in binary frame mode. It is set when a device frame arrives or the
     * initial commands go out, and it stops the text poll, the protocol reselection on empty bus
     * responses, and non-decoded updates in updateUlBotechBlackBoxValues.
     */
    private boolean isBinFrameEnabled = false;

/*************************************************************************************
 * This broadcast receiver is to catch the Bin frame state update
 *************************************************************************************/

    BroadcastReceiver binFrame_State_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Requests are refused with a toast while passive data is being downloaded or
                // firmware is uploading.
                if (blackBoxValues.isPassiveData) {
                    LogUtil.i("     Please send commands when data download process is not running.");
                    appUtil.showToastMessage("Please send commands when data download process is not running.", Toast.LENGTH_SHORT);
                } else if (blackBoxValues.isBootLoaderRunning) {
                    LogUtil.i("     Please send commands when firmware update is not running.");
                    appUtil.showToastMessage("Please send commands when firmware update is not running.", Toast.LENGTH_SHORT);
                } else {
                    // A missing extra counts as disabled.
                    boolean binFrame_State = intent.getBooleanExtra("BinFrameState", false);
                    LogUtil.i("     Bin Frame Enable = " + binFrame_State);

                    // The LGN command's last field carries the new state, 1 to enable and 0 to
                    // disable. The text poll is then stopped and restarted at 5 seconds only in
                    // the disabled case, since the poll cancels itself in binary mode anyway.
                    if (binFrame_State) {
                        isBinFrameEnabled = true;
                        sendCommandToBox("LGN;3;0123456789;1");
                    } else {
                        isBinFrameEnabled = false;
                        sendCommandToBox("LGN;3;0123456789;0");
                    }

                    stopULBotechDataTimer();

                    if (!isBinFrameEnabled) {
                        dataDelay = 5000;
                        startULBotechDataTimer();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [binFrame_State_Receiver] " + e.getMessage());
            }
        }
    };
    /**
     * False between sending an MGS command and receiving its response; calculateOdometer sets the
     * displayed odometer only while it is true.
     */
    private boolean isMGSResponseReceived = true;
    /**
     * Set once an automatic MGS has been sent, from the stream PGN/PID distance or an
     * AutoUpdateOdometer result, so the box's mileage is overwritten that way at most once per
     * session.
     */
    private boolean isAutoUpdateOdometer = false;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Handles the USB actions registered in setFilters. Permission granted fetches the
            // device connection and opens the port on UsbConnectionThread; each other handled
            // action reports the disconnect reason and stops the session.
            switch (arg1.getAction()) {
                case UsbService.ACTION_USB_PERMISSION_GRANTED:
                    appUtil.showToastMessage("USB Ready", Toast.LENGTH_SHORT);
                    // The connection comes from the bound UsbService; UsbConnectionThread needs it
                    // together with usbDevice.
                    usbConnection = usbService.getUsbDeviceConnection();
                    // Opening and configuring the serial port runs on its own thread, off the
                    // receiver's thread.
                    new UsbConnectionThread().start();
                    break;
                case UsbService.ACTION_USB_PERMISSION_NOT_GRANTED:
                    appUtil.showToastMessage("USB Permission not granted", Toast.LENGTH_SHORT);
                    LogUtil.i("     USB Permission not granted");
                    blackBoxHelper.actions_OnDisconnect("USB Permission not granted");
                    stopService();
                    break;
                case UsbService.ACTION_NO_USB:
                    appUtil.showToastMessage("No USB connected", Toast.LENGTH_SHORT);
                    LogUtil.i("     No USB connected");
                    blackBoxHelper.actions_OnDisconnect("No USB connected");
                    stopService();
                    break;
                case UsbService.ACTION_USB_DISCONNECTED:
                    appUtil.showToastMessage("USB disconnected", Toast.LENGTH_SHORT);
                    LogUtil.i("     USB disconnected");
                    // Any open progress dialog is closed and the fragments refreshed before the
                    // disconnect is handled.
                    appUtil.sendBroadcast("CloseProgressDialog");
                    appUtil.sendBroadcast("fragmentupdater");
                    blackBoxHelper.actions_OnDisconnect("USB disconnected");
                    if (serialPort != null) {
                        serialPort.close();
                    }
                    stopService();
                    break;
                case UsbService.ACTION_USB_NOT_SUPPORTED:
                    appUtil.showToastMessage("USB device not supported", Toast.LENGTH_SHORT);
                    LogUtil.i("     USB device not supported");
                    blackBoxHelper.actions_OnDisconnect("USB device not supported");
                    stopService();
                    break;
                default:
                    break;
            }
        }
    };

    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(final byte[] data) {
            try {
                if (blackBoxValues.isConnected) {

                    StringBuffer sb = new StringBuffer();
                    if (data != null) {
                        for (byte bt : data) {
                            sb.append(String.format("%02X", bt));
                            sb.append(" ");
                        }
                    }
                    LogUtil.i("     RX: " + sb.toString());

                    if (incomingData == null) {
                        incomingData = new Vector<Byte>();
                    }

                    if (data != null && data.length > 0) {
                        for (int i = 0; i < data.length; i++) {
                            incomingData.add(data[i]);
                        }

                        Runnable readTask = new Runnable() {
                            @Override
                            public void run() {
                                boolean processNextPackage = true;
                                while (processNextPackage) {
                                    processNextPackage = parseBroadcastData(data);
                                }
                            }
                        };
                        readExecutorService.execute(readTask);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [UsbSerialInterface.UsbReadCallback] " + e.getMessage());
            }
        }
    };
    private Vector<ArrayList<Byte>> packageByteDataQueue = new Vector<>();
    private boolean isNormalized = false;
    private boolean isNewDataSetFound = true;
    private double mileage_t;
    private double highResolutionTotalVehicleDistance_t;
    private double lowResolutionTotalVehicleDistance_t;
    private double fuelLevel_t;
    private double odometer_t;
    private Context context;
    private double tripEngineHours_t;
    private double totalEngineHours_t;
    private double totalFuelUsed_t;
    private boolean isPowerCompliaceProcessed = false;
    private double distanceMilActivated_t;
    private double distanceCodeCleared_t;
    private Timer ulbotechCommandTimer;
    private DateTime eldStartDate;
    private DateTime elapsedTime;
    private boolean isEngineComplianceProcessed = false;

/*************************************************************************************
 * This broadcast receiver is to send data after trigger
 *************************************************************************************/
    BroadcastReceiver trigger_Data_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String type = intent.getStringExtra("Type");

                if (type != null && type.equals("Stop")) {
                    String interval = appUtil.getSetting(context, "ELD_StopTime", "1").replaceAll("[^\\d.]", "");
                    BBTriggerService.elapsedTimeStop = new DateTime(new Date()).minusMinutes(Integer.parseInt(interval));
                    blackBoxValues.vehicleSpeed = 0.0;
                    appUtil.setSetting(context, "DrivingStatus", "Driving");
                }

                blackBoxHelper.sendDataToTrigger();

            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [trigger_Data_Receiver] " + e.getMessage());
            }
        }
    };
/*************************************************************************************
 * This broadcast receiver is to catch the command send request
 *************************************************************************************/

    BroadcastReceiver sendCommand_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (blackBoxValues.isPassiveData) {
                    LogUtil.i("     Please send commands when data download process is not running.");
                    appUtil.showToastMessage("Please send commands when data download process is not running.", Toast.LENGTH_SHORT);
                } else if (blackBoxValues.isBootLoaderRunning) {
                    LogUtil.i("     Please send commands when firmware update is not running.");
                    appUtil.showToastMessage("Please send commands when firmware update is not running.", Toast.LENGTH_SHORT);
                } else {
                    String command = intent.getStringExtra("Command");

                    // Send Documented data command "SOP;*"
                    if (command != null && command.equals("DataCommands")) {
                        LogUtil.i("     Received Data Command Send Request...");
                        command = "SOP;0";

                        if (isProtocolFieldExists) {
                            int protocolID = getProtocolNumber(vehicleProtocol);

                            if (protocolID > -1) {
                                command = "SOP;" + Integer.toHexString(protocolID).toUpperCase(Locale.US);
                            }
                        }

                        sendCommandToBox(command);
                    } else {
                        LogUtil.i("     Received Command Send Request...");
                        sendCommandToBox(command);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [sendCommand_Receiver] " + e.getMessage());
            }
        }
    };

/*************************************************************************************
 * This broadcast receiver is to catch the force stop network
 *************************************************************************************/

    BroadcastReceiver force_Stop_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String forceStopNetwork = intent.getStringExtra("ForceStop");


                if (appUtil.getSetting(context, "ELD", "false").equals("GONE")) {
                    if (forceStopNetwork.equals("false")) {
                        blackBoxHelper.processDisconnect();
                    }

                    appUtil.setSetting(context, "BluetoothDisconnect", "true");
                    stopService();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [force_Stop_Receiver] " + e.getMessage());
            }
        }
    };

    /*************************************************************************************
     * This broadcast receiver is to catch the Update Offset command send request
     *************************************************************************************/
    BroadcastReceiver update_offset_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                double odometer_Offset = 0;

                LogUtil.i("     Confirmed Provided odometer value...");
                LogUtil.i("     Updating vehicle record offset value = " + odometer_Offset);
                offsetCalculationType = "Offset";
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [update_offset_Receiver] " + e.getMessage());
            }
        }
    };

    /*************************************************************************************
     * This receiver is to send data to the trigger.
     *************************************************************************************/
    BroadcastReceiver stopTrigger_Send_Data_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                blackBoxHelper.sendDataToTrigger();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [stopTrigger_Send_Data_Receiver] " + e.getMessage());
            }
        }
    };

    /*************************************************************************************
     * This receiver shows the on duty dialog if the current driver log status is Driving.
     *************************************************************************************/
    BroadcastReceiver stopTrigger_GoOnDuty_Prompt_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (blackBoxHelper.currentDriverLog().equals("Driving")) {
                    DecimalFormat df = new DecimalFormat("#.##");
                    String mileage = df.format(blackBoxValues.odometer);
                    blackBoxHelper.showOnDutyDialog(mileage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [stopTrigger_GoOnDuty_Prompt_Receiver] " + e.getMessage());
            }
        }
    };
    private boolean isTimeComplianceProcessed = false;
    private ApplicationUtil appUtil;
    private double engineFuelRate_t;
    private double engineHours_t;
    private double engineRpm_t;
    private boolean isDataFieldAvailable = false;
    private final double _METER_KM_FACTOR = 1000.0;
    private String mileageUnit = "Mi/h";
    private DecimalFormat decimalFormat_8_digit = new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.US));
    private boolean isVerifyFirmwareUpdate = true;
    private String odometerUnit = "Mi";
    private String fuelUnit = "Units Gal";
    private int gpsDirection = 0;
    private int movingStatus = -1;
    private double distanceCodeCleared = 0.0;
    private double distanceMilActivated = 0.0;
    private double totalFuelUsed = 0.0;
    private double totalVehicleDistance = 0.0;
    private int engineStatus = -1;
    private String eventCode = "";
    private double engineRpm = 0.0;
    private double vehicleSpeed_65096 = 0.0;
    private double vehicleSpeed_65265 = 0.0;
    private String vehicleProtocol = "";
    private int protocolNumber = 0;
    private boolean isIgnitionOff = false;
    private boolean isVIN1CommandSent = false;
    private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.forID("UTC"));
    private double mileage = 0.0;
    private double vehicleSpeed_J1708 = 0.0;
    private double vehicleSpeed_OBDII = 0.0;
    private boolean isPowerComplianceStage2 = false;
    private byte[] binFrameAckBytes;
    private Timer binFrameRecoveryTimer;
    private int jamming;
    private Vector<BLECommandQueue> sentCommandQueue = new Vector<>();
    private UartService mService = null;
    private int gpsSpeed = 0;
    private int commandFrameIndex = 0;
    private int resendDataBytesCounter = 0;
    private int supportedMTU = 20;
    private int configureParameterCounter = 0;
    private int retryCounter = 0;
    private boolean isLoginPerformed = false;
    private boolean isOdometerConfirmed = false;
    private boolean isWaitVINConfirm = false;
    private boolean isProtocolFieldExists = false;
    private boolean isConfigureParameters = false;
    private boolean isParameterConfigurationDone = false;
    private final double _MILE_TO_METER_FACTOR = 1609.344;
    private double fuelLevel = 0.0;
    private double highResolutionTotalVehicleDistance = 0.0;
    private double lowResolutionTotalVehicleDistance = 0.0;
    private double vehicleSpeed = 0.0;
    private double eldStartLatitude = 0.0;
    private double eldStartLongitude = 0.0;
    private double deviceGPSBasedOdometer = 0.0;
    private String vehicleVIN = "";
    private String licensePlate = "";
    private String driverTimeZone = "";
    private String offsetCalculationType = "";
    private String protocolDescription = "";
    private String softwareVersion = "";
    private String vehicleUuid = "";
    private String vehicleEldId = "";
    private String eldAobrdStr = "";

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtil.i("onServiceConnected mService = " + mService);
            if (mService != null && !mService.initialize()) {
                LogUtil.i("Unable to initialize Bluetooth");
                stopService();
            } else if (mService != null && !Utils.isEmpty(blackBoxValues.mDeviceAddress)) {
                mService.setServiceUuidFromShortCode("FFE0");
                mService.setReadCharacteristicUuidFromShortCode("FFE1");
                mService.setWriteCharacteristicUuidFromShortCode("FFE1");

                mService.connect(blackBoxValues.mDeviceAddress, mGattCallback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
            stopService();
        }
    };

    @SuppressLint("NewApi")
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            LogUtil.i("    GATT Server Status = (" + status + ") : " + blackBoxHelper.getBLEStatusDescription(status));
            LogUtil.i("    GATT Server New State = (" + newState + ") : " + blackBoxHelper.getBLEConnectionState(newState));

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i("Connected to GATT server.");
                try {
                    gatt.requestMtu(512); //3+<MTU to be negotiated>
                } catch (Exception e) {
                    LogUtil.i("     'requestMtu' not supported.");
                }

                LogUtil.i("UART_CONNECT_MSG");
                LogUtil.i("Bluetooth is connected.");

                blackBoxValues.isConnected = true;
                blackBoxValues.boxType = "ULBotech";
                appUtil.setSetting(context, "DEVICE", blackBoxValues.mDeviceAddress);
                appUtil.setSetting(context, "STATUS", "Connected");
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");

                if (retryCounter > 0) {
                    if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }
                }
                // Set Connection Status to True
                UartService.bBTStatus = true;
                retryCounter = 0;
                // Start Read RSSI
                gatt.readRemoteRssi();


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                if (status == 133 && retryCounter == 0) {
                    retryCounter++;

                    LogUtil.i("Retrying Bluetooth Connection...");

                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("     Exception:  [thread has been interrupted - sleep1] " + e.getMessage());
                        }
                    }

                    // call to connect again.
                    mService.mBluetoothDeviceAddress = null;
                    mService.connect(blackBoxValues.mDeviceAddress, mGattCallback);
                } else {
                    if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }

                    LogUtil.i("Disconnected from GATT server.");
                    blackBoxHelper.actions_OnDisconnect("Disconnected from GATT server.");
                    LogUtil.i("UART_DISCONNECT_MSG");
                    stopService();
                    appUtil.sendBroadcast("CloseProgressDialog");
                    appUtil.sendBroadcast("fragmentupdater");

                    LogUtil.i("Bluetooth is disconnected.");

                    // Set Connection Status to False
                    UartService.bBTStatus = false;
                    retryCounter = 0;
                    DiscoverBluetoothDevices.getInstance(context).resetBluetoothAdapter();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //Enable Notifications
                mService.enableTXNotification();
            } else {
                LogUtil.i("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    for (IDDLBluetoothDevice iddlBluetoothDevice : blackBoxValues.bluetoothFilteredDeviceMap.values()) {
                        if (iddlBluetoothDevice.getBluetoothDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                            iddlBluetoothDevice.setRssiValue(rssi);
                            blackBoxValues.bluetoothFilteredDeviceMap.put(iddlBluetoothDevice.getBluetoothDevice().getName(), iddlBluetoothDevice);
                        }
                    }
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                gatt.readRemoteRssi();
                            }
                        }
                    };

                    Timer timer = new Timer();
                    timer.schedule(tt, 5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.i("     Write data Callback Status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (UartService.bUpgradeContent) {
                    LogUtil.i("---Bluetooth sends APP to send data:");
                    LogUtil.i("---Bluetooth receives APP to send data:");

                } else {
                    if (!UartService.bHardWareTest) {
                        if (packageByteDataQueue != null && packageByteDataQueue.size() > 0 && resendDataBytesCounter > 0) {
                            writeRXCharacteristic();
                        }
                    }
                }
            } else {
                LogUtil.i("Write data failed ");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate("ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String descriptorMessage = "";
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (UartService.CCCD.equals(descriptor.getUuid())) {
                    descriptorMessage = "We have enabled or disabled characteristic";
                }
            } else {
                descriptorMessage = "Descriptor write error: " + status;
            }
            LogUtil.i("     " + descriptorMessage);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (UartService.CCCD.equals(descriptor.getUuid())) {
                    LogUtil.i("Descriptor write success: " + status);

                    // Set the connection priority from the settings
                    int connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                    if (appUtil.getSetting(context, "BLEConnectionPriority", "").equals("HIGH")) {
                        connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                    } else if (appUtil.getSetting(context, "BLEConnectionPriority", "").equals("LOW_POWER")) {
                        connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                    }

                    LogUtil.i("     Connection Priority From settings = " + connectionPriority + " " + appUtil.getSetting(context, "BLEConnectionPriority", ""));

                    if (connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_HIGH || connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER) {
                        gatt.requestConnectionPriority(connectionPriority);
                    }

                    if (isInitialCommand) {
                        initialCommandTimer = new Timer();
                        initialCommandTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                logger.info("     Protocol Field Exists = " + isProtocolFieldExists);
                                logger.info("     Vehicle Protocol Value = " + vehicleProtocol);

                                vehicleProtocol = vehicleProtocol == null ? vehicleProtocol = "" : vehicleProtocol;
                                protocolNumber = getProtocolNumber(vehicleProtocol);
                                logger.info("     Vehicle Protocol Number = " + protocolNumber);

                                if (isProtocolFieldExists && !vehicleProtocol.equals("")) {
                                    sendInitialCommands();
                                } else {
                                    showVehicleProtocolDialog();
                                }
                            }
                        }, 5000);

                        isInitialCommand = false;
                    }
                }
            } else {
                LogUtil.i("Descriptor write error: " + status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.i("     MTU Status = Success");
                LogUtil.i("     Supported MTU = " + (mtu - 3));
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                LogUtil.i("     MTU Status = Fail");
            }

            LogUtil.i("Attempting to start service discovery:" + mService.discoverServices());
        }
    };

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("DEVICE_DOES_NOT_SUPPORT_UART")) {
                appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
                mService.disconnect();
            }

            if (action.equals("ACTION_BLUETOOTH_STATUS") && intent.getExtras().getString("ACTION_BLUETOOTH_STATUS_CONTENT").contains("gatt.writeDescriptor") && isInitialCommand) {
                initialCommandTimer = new Timer();
                initialCommandTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        logger.info("     Protocol Field Exists = " + isProtocolFieldExists);
                        logger.info("     Vehicle Protocol Value = " + vehicleProtocol);

                        vehicleProtocol = vehicleProtocol == null ? vehicleProtocol = "" : vehicleProtocol;
                        protocolNumber = getProtocolNumber(vehicleProtocol);
                        logger.info("     Vehicle Protocol Number = " + protocolNumber);

                        if (isProtocolFieldExists && !vehicleProtocol.equals("")) {
                            sendInitialCommands();
                        } else {
                            showVehicleProtocolDialog();
                        }
                    }
                }, 5000);

                isInitialCommand = false;
            }
        }
    };

/*************************************************************************************
 * This broadcast receiver is to catch the VIN confirmation dialog response
 *************************************************************************************/

    BroadcastReceiver vinConfirmationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                boolean VIN_Confirmed = (Boolean) intent.getExtras().get("Confirm");
                LogUtil.i("     Received VIN Confirmation = " + VIN_Confirmed);

                if (VIN_Confirmed) {
                    blackBoxValues.VIN = vehicleVIN;
                    isVINConfirmed = true;

                    if (vehicleVIN.length() > 17) {
                        vehicleVIN = vehicleVIN.substring(0, 17);
                    }

                    blackBoxValues.VIN = vehicleVIN.toUpperCase(Locale.US);

                    String VIN_Command = isVIN1CommandSent ? "VIN1;" + vehicleVIN : "VIN";

                    LogUtil.i("     VIN query command sent.");
                    sendCommandToBox(VIN_Command);
                } else {
                    LogUtil.i("     Disconnect " + eldAobrdStr + " Plug-in.");
                    blackBoxHelper.actions_OnDisconnect("Disconnect " + eldAobrdStr + " Plug-in.");
                    stopService();
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [vinConfirmationReceiver] " + e.getMessage());
            }
        }
    };
    private double longitude = 0.0;
    private double latitude = 0.0;
    private boolean isVINConfirmed = false;

    /**************************************************
     * Main Constructor
     **************************************************/
    ULBotechService(Context context, Intent intent) {
        Cursor cursor = null;
        this.context = context;
        Bundle bundle = intent.getExtras();

        appUtil = new ApplicationUtil(context);
        logger = LoggerFactory.getLogger("BB_LOGS");
        dbAdapter = IDDLDbAdapter.getInstance(context);
        blackBoxHelper = new BlackBoxHelper(context);
        blackBoxValues = BlackBoxValues.INSTANCE;
        driverTimeZone = appUtil.getTimeZoneId(appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_"));
        vehicleVIN = appUtil.getSetting(context, "VINTOLOCK", "");
        vehicleUuid = appUtil.getSetting(context, "BBUuid", "");
        eldAobrdStr = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";

        String zonename = appUtil.getSetting(context, "rulename", "");
        if (zonename.contains("Canada") || zonename.contains("Mexico")) {
            odometerUnit = "Km";
            fuelUnit = "Units Liter";
            mileageUnit = "Km/h";
        }

        try {
            if (appUtil.field_exists("Vehicle", "Protocol")) {
                cursor = dbAdapter.rawQuery("SELECT Protocol, Black_Box_Serial FROM Vehicle WHERE uuid = '" + String.valueOf(vehicleUuid).replace("'", "''") + "'", null);
                if (cursor != null && cursor.moveToFirst()) {
                    vehicleProtocol = cursor.getString(cursor.getColumnIndex("Protocol"));
                    vehicleProtocol = vehicleProtocol.toUpperCase(Locale.US);
                    vehicleEldId = cursor.getString(cursor.getColumnIndex("Black_Box_Serial"));
                }

                isProtocolFieldExists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [ProtocolFieldExists] " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        connectionType = appUtil.getSetting(context, "ConnectionType", "BLE");

        // Start the BT or USB service based on the connection type
        if (connectionType.equals("Serial Port")) {
            usbServiceInit();
        } else {
            bleServiceInit();
        }

        // Register for Receivers
        registerAppReceiver(force_Stop_Receiver, new IntentFilter("Force_Stop_Sender"));
        registerAppReceiver(update_Odometer_Receiver, new IntentFilter("Open_Odometer_Update_Dialog"));
        registerAppReceiver(binFrame_State_Receiver, new IntentFilter("BinFrame_State_Update"));
        registerAppReceiver(sendCommand_Receiver, new IntentFilter("SendCommand_Update"));
        registerAppReceiver(updateVehicleProtocol_Receiver, new IntentFilter("UpdateVehicleProtocol"));
        registerAppReceiver(trigger_Data_Receiver, new IntentFilter("Trigger_Data_Sender"));
        registerAppReceiver(stopTrigger_Send_Data_Receiver, new IntentFilter("StopTrigger_Send_Data_Sender"));
        registerAppReceiver(stopTrigger_GoOnDuty_Prompt_Receiver, new IntentFilter("StopTrigger_GoOnDuty_Prompt_Sender"));
        registerAppReceiver(send_Odometer_Receiver, new IntentFilter("Command_O_Sender"));

        if (bundle != null) {
            blackBoxValues.mDeviceAddress = bundle.getString("deviceAddr") != null ? bundle.getString("deviceAddr") : "";
            blackBoxValues.vehicleName = bundle.getString("EquipmentName") != null ? bundle.getString("EquipmentName") : "";
            licensePlate = bundle.getString("LicensePlate") != null ? bundle.getString("LicensePlate") : "";
        }
    }

    @SuppressLint("NewApi")
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void bleServiceInit() {
        Intent bindIntent = new Intent(context, UartService.class);
        context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private void usbServiceInit() {
        setFilters();
        Intent bindingIntent = new Intent(context, UsbService.class);
        context.bindService(bindingIntent, usbServiceConnection, Context.BIND_AUTO_CREATE); // Start UsbService(if it was not started before) and Bind it
    }

    private void requestUserPermission() {
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(UsbService.ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("ACTION_BLUETOOTH_STATUS");
        return intentFilter;
    }
    private void showDialogOdometerConfirm(double odometer) {
        blackBoxHelper.showOdometerConfirmDialog(odometer,odometerUnit);
    }

    // Send message's byte data to the UART Service
    private void sendByteMessage() {
        if (packageByteDataQueue.size() > 0) {
            try {
                writeRXCharacteristic();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [writeRXCharacteristic] " + e.getMessage());
            }
        }
    }

    @SuppressLint("NewApi")
    public void writeRXCharacteristic() {

        Thread thread = new Thread() {
            public void run() {
                byte[] value;

                if (isLoginPerformed && incomingData != null && incomingData.size() > 0) {

                    if (binFrameAckBytes == null) {

                        logger.info("     Waiting for parsing of IncomingData to finish...");
                        return;
                    } else {
                        int startAckBytesIndex = Collections.indexOfSubList(packageByteDataQueue, Arrays.asList(BlackBoxUtils.toObjects(binFrameAckBytes)));

                        if (startAckBytesIndex == -1 || startAckBytesIndex > 0) {


                            logger.info("     Waiting for parsing of IncomingData to finish...");
                            return;


                        }

                    }

                }
                binFrameAckBytes = null;

                while (packageByteDataQueue.size() > 0) {


                    // Send at most one MTU-sized chunk of the first queued message
                    ArrayList<Byte> messageBytes = packageByteDataQueue.get(0);
                    if (messageBytes.size() > supportedMTU) {

                        value = new byte[supportedMTU];
                        for (int i = 0; i < supportedMTU; i++) {
                            value[i] = messageBytes.get(i);
                        }


                    } else {

                        value = new byte[messageBytes.size()];
                        for (int i = 0; i < messageBytes.size(); i++) {
                            value[i] = messageBytes.get(i);
                        }

                    }
                    if (UartService.bBTStatus) {
                        BluetoothGattService RxService = mService.getService();
                        if (RxService == null) {
                            LogUtil.i("Rx service not found!");
                            appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
                            blackBoxHelper.actions_OnDisconnect("Rx service not found!");
                            stopService();
                            return;
                        }
                        BluetoothGattCharacteristic RxChar = mService.getCharacteristic(RxService);
                        if (RxChar == null) {
                            LogUtil.i("Rx charateristic not found!");
                            blackBoxHelper.actions_OnDisconnect("Rx charateristic not found!");
                            appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
                            stopService();
                            return;
                        }

                        RxChar.setValue(value);
                        RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        boolean status = mService.writeCharacteristic(RxChar);
                        String hex = "";
                        try {
                            hex = BlackBoxUtils.bytesToHex(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("     Exception:  [BlackBoxUtils.bytesToHex] " + e.getMessage());

                        }
                        LogUtil.i("TX: " + hex);
                        LogUtil.i("Status: " + status);

                        if (status) {
                            resendDataBytesCounter = 0;
                            ArrayList<Byte> localSendBytes = packageByteDataQueue.get(0);
                            if (localSendBytes.size() > supportedMTU) {
                                localSendBytes.subList(0, supportedMTU).clear();
                                packageByteDataQueue.set(0, localSendBytes);

                            } else {
                                packageByteDataQueue.remove(0);
                            }
                        } else {

                            // Retry a failed chunk once, then drop the message
                            if (resendDataBytesCounter == 0) {
                                LogUtil.i("     Write operation failed");
                                LogUtil.i("     Re-sending last data chunk...");
                                resendDataBytesCounter++;
                            } else {
                                resendDataBytesCounter = 0;
                                packageByteDataQueue.remove(0);
                            }

                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        };
        writeExecutorService.execute(thread);
    }


    @SuppressLint("NewApi")
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final byte[] txValue = characteristic.getValue();
        final UUID charUuid = characteristic.getUuid();
        if ("ACTION_DATA_AVAILABLE".equals(action)) {
            if (UartService.TX_CHAR_UUID.equals(characteristic.getUuid())) {

                try {
                    if (incomingData == null) {
                        incomingData = new Vector<>();
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte byteChar : txValue) {
                        incomingData.add(byteChar);
                        stringBuilder.append(String.format("%02X", byteChar)).append(" ");
                    }
                    LogUtil.i("     RX: " + stringBuilder.toString());
                    Runnable runnable = () -> {
                        boolean continueParsing = true;
                        while (continueParsing) {
                            continueParsing = parseBroadcastData(txValue);
                        }
                    };
                    readExecutorService.execute(runnable);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("     Exception:  [broadcastUpdate] " + e.getMessage());

                }

            } else {
                LogUtil.e("     broadcastUpdate ELSE 1 | action=" + action + "| UUID=" + charUuid.toString() + "| data=" + Arrays.toString(txValue));

            }
        } else {
            LogUtil.e("     broadcastUpdate ELSE 2 | action=" + action + "| UUID=" + charUuid.toString() + "| data=" + Arrays.toString(txValue));

        }
    }

    @SuppressLint("NewApi")
    private boolean parseBroadcastData(byte[] incomingRawData) {
        boolean isValidData = false;

        try {
            if (!isLoginPerformed) {
                // Login response marker expected before the first frame.
                byte[] incomingStr = {76, 71, 78, 58, 51};
                int i = BlackBoxUtils.indexOf(incomingRawData, incomingStr);
                if (i > -1) {
                    List list2Find;
                    int loopCnt;

                    list2Find = Arrays.asList(BlackBoxUtils.toObjects(incomingStr));
                    loopCnt = Collections.indexOfSubList(incomingData, list2Find) - incomingStr.length;
                    if (loopCnt > 0) {
                        try {
                            incomingData = appUtil.removeElements(0, loopCnt, incomingData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("     Exception:  [Exception in IncomingData SubList] " + e.getMessage());
                        }
                    }

                    isLoginPerformed = true;
                    eldStartDate = new DateTime(DateTimeZone.forID("UTC"));
                    LogUtil.i("     " + eldAobrdStr + " Start Date = " + eldStartDate);
                } else {
                    return isValidData;
                }
            }

            LogUtil.i("     Incoming Data List Size = " + incomingData.size());

            if (incomingData.size() <= 0) {
                return isValidData;
            }

            byte frmType = incomingData.get(0);

            /**
             * 0000	-	Device Type Frame
             * 0001	-	Command data Frame
             * 0010	-	A-GPS data Frame
             * 0011	-	Firmware data Frame
             * 0100	-	Undefined Frame
             * 0101	-	Undefined Frame
             * 0110	-	Unsolicited Result data Frame
             * 0111	-	Test data Frame
             */
            // The upper nibble of the first byte must be the inverse of its lower nibble.
            int ver_inv = ((~(frmType >> 4)) & 0x0F);
            boolean isValidFrmType = ver_inv == (frmType & 0x0F);
            boolean isFrameAck = ((frmType & 0x8) == 0x8);
            int frameType = (frmType & 0x7);

            LogUtil.i("     Is Valid Frame = " + isValidFrmType);

            if (incomingData.size() < 3 || !isValidFrmType) {
                if (isValidFrmType) {
                    return isValidData;
                }
                LogUtil.i("     Unknown Frame type or invalid ack found.");
                incomingData = appUtil.removeElements(0, 1, incomingData);
                return true;
            }

            // Bytes 1-2: 4-bit frame index followed by the 12-bit payload length.
            int combinedData = ((incomingData.get(1) & 0xFF) << 8 | (incomingData.get(2) & 0xFF));
            byte frmIndex = (byte) ((combinedData >> 12) & 0xF);
            int frmDataSize;
            frmDataSize = combinedData & 0xFFF;

            boolean isValidFrmIndex = isValidFrameIndex(frmIndex, frameType);

            eventCode = ""; //Reseting

            LogUtil.i("     Is ValidFrameIndex = " + isValidFrmIndex);
            LogUtil.i("     Frame PayLoad Length = " + frmDataSize);

            if (connectionType.equals("Serial Port") && frameType == 0 && deviceFrameIndex == -1 && !isValidFrmIndex) {
                LogUtil.i("     Box is providing frame index = " + frmIndex);
                isValidFrmIndex = true;
            }

            int cntr_I = 3;

            // A frame is made of 3 header bytes, the payload and 2 trailing bytes.
            if (frmDataSize + cntr_I + 2 > incomingData.size() || !isValidFrmIndex) {
                if (isValidFrmIndex) {
                    return isValidData;
                }
                LogUtil.i("     Invalid frame index " + frmIndex + " found.");
                incomingData = appUtil.removeElements(0, 1, incomingData);
                return true;
            }

            byte[] bitStringArrayAllNeededData = new byte[frmDataSize + cntr_I + 2];

            for (int i = 0; i < bitStringArrayAllNeededData.length; i++) {
                bitStringArrayAllNeededData[i] = incomingData.get(i);
            }

            if (!validateFrameData(bitStringArrayAllNeededData)) {
                LogUtil.i("     CRC check error for the frame.");
                incomingData = appUtil.removeElements(0, 1, incomingData);
                return true;
            }

            //Discarding the extracted data from the incoming data list.
            incomingData = appUtil.removeElements(0, frmDataSize + cntr_I + 2, incomingData);

            LogUtil.i("     ============ Message Frame Attributes ============");
            LogUtil.i("     ACK = " + isFrameAck);
            LogUtil.i("     Frame Type = " + frameType);
            LogUtil.i("     Frame Index = " + frmIndex);
            LogUtil.i("     Frame Payload Length = " + frmDataSize);

            boolean isUpdateRequired = false;
            boolean isDataResponse = false;
            String msgType;

            if (frameType == 0) {
                /**
                 * Device Type Frame: acknowledged to the box and decoded.
                 */

                boolean currentIgnitionState = blackBoxValues.isIgnitionOff;

                // Receiving a Device Type Frame switches to binary mode. From then on, an empty
                // polled reading never selects a protocol on the box, and a polled update no
                // longer restarts the polling timer. The rate timer is restarted to track the gap
                // between device frames.
                isBinFrameEnabled = true; //True only when Device Type Frame available.
                stopValidateRateOfBinFrameTimer();
                stopTempCommandFrameTimer();
                startValidateRateOfBinFrameTimer();

                LogUtil.i("     Frame Type = [Device Type Frame]");
                byte[] payload = Arrays.copyOfRange(bitStringArrayAllNeededData, 3, frmDataSize + 3);
                byte[] response = dataAcknowledgement(payload, frmIndex, "000", "111");
                LogUtil.i("     Device Type Frame Data = " + BlackBoxUtils.bytesToHex(response));
                LogUtil.i("     Added ACK to Writer(TX) Queue.");

                addDeviceFrameAckToQueue(null);

                binFrameAckBytes = response;

                sendByteData(response);
                LogUtil.i("     ACK Sent to Box.");
                /**
                 * Decoding the data.
                 */

                isDataFieldAvailable = false;
                // isDataFieldAvailable is cleared so dataDecode can set it when the payload
                // carries data fields. The parameter configuration check below relies on this.
                blackBoxValues.binFrameMsgCounter++;
                deviceFrameIndex = frmIndex;
                isNewDataSetFound = true;

                dataDecode(payload);

                /**
                 * Ignition is still Off after decoding although the engine status is On.
                 */

                if (currentIgnitionState && blackBoxValues.isIgnitionOff && !(blackBoxValues.isPassiveData) && engineStatus == 1) {
                    blackBoxHelper.setIgnitionOn();
                    LogUtil.i("     The BIN Frame started without an Engine EVT. That's why the application is updating its ignition state to On.");
                }

                if (!blackBoxValues.isIgnitionOff && !isDataFieldAvailable && configureParameterCounter < 2 && isParameterConfigurationDone) {
                    LogUtil.i("     Data Fields Not available in BIN Frame.");
                    LogUtil.i("     Sending parameter configuraion commands(OBP/HVP)...");
                    configureParameterCounter++;
                    setDataElements();
                } else if (isDataFieldAvailable) {
                    configureParameterCounter = 0;
                }

            } else if (frameType == 1) {
                /**
                 * Command data Frame: comma separated command responses in ASCII.
                 */

                LogUtil.i("     Frame Type Description = [Command data Frame]");
                String Ascii_val = new String(Arrays.copyOfRange(bitStringArrayAllNeededData, 5, frmDataSize - 2 + 5), "UTF-8");
                LogUtil.i("     Ascii Val = " + Ascii_val);

                if (Ascii_val.length() > 0) {

                    String[] stringArray = Ascii_val.split(",");

                    for (String element : stringArray) {
                        msgType = parseULMsgType(element);

                        if (msgType.equals("LGN")) {
                            LogUtil.i("     Login command response: " + element);

                        } else if (msgType.equals("CRD")) {
                            LogUtil.i("     CRD command response: " + element);

                        } else if (msgType.equals("TIM")) {
                            /**
                             * TIM - Get device time and timezone
                             */
                            decode_TIM(element.substring(4, element.length()));

                        } else if (msgType.equals("SOP")) {
                            /**
                             * SOP - Select ODBII protocol
                             */

                            LogUtil.i("     Select ODBII protocol command response: " + element);
                            LogUtil.i("     Protocol Description: " + protocolDescription(Integer.parseInt(element.substring(4, element.length()), 16)));

                        } else if (msgType.equals("OBS")) {
                            /**
                             * OBS - Get ODBII status
                             * Data: Connection status;Protocol number (both hex)
                             * Connection status: 01 = Connected
                             */

                            LogUtil.i("     Get ODBII status command response: " + element);
                            String[] temp;
                            temp = (element.substring(4, element.length())).split(";");
                            int connectionStatus = Integer.parseInt(temp[0], 16);
                            int protocolNumber = Integer.parseInt(temp[1], 16);
                            LogUtil.i("     Connection Status: " + (connectionStatus == 1 ? "Connected" : "Not Connected"));
                            LogUtil.i("     Protocol Description: " + protocolDescription(protocolNumber));

                            if (isProtocolFieldExists && vehicleProtocol.equals("J1708")) {
                                protocolNumber = 12;
                            }

                            protocolDescription = getProtocolDescription(protocolNumber);

                            if (protocolDescription.contains("OBDII")) {
                                blackBoxValues.isODBII = true;
                            }

                            if (this.protocolNumber != protocolNumber) {
                                this.protocolNumber = protocolNumber;
                                if (isProtocolFieldExists) {
                                    if (!vehicleProtocol.equals(protocolDescription)) {
                                        try {
                                            dbAdapter.execSQL("UPDATE Vehicle SET Protocol = '" + protocolDescription + "', synced = '0' WHERE uuid = '" + vehicleUuid + "'");
                                            SynchronizationComponent.getInstance().startSynchronization();
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            logger.error("     Exception:  [UPDATE Vehicle SET Protocol] " + e.getMessage());
                                        }
                                    }
                                } else {
                                    CommonData commonData = new CommonData(context);
                                    commonData.addNewColumn("Vehicle","Protocol", vehicleUuid, "STRING", "Text", protocolDescription, "1","0", "1", true);
                                    SynchronizationComponent.getInstance().startSynchronization();
                                }

                                if(!isDataFieldAvailable || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0.00 && blackBoxValues.streamOdometer == 0.00)) {
                                    setDataElements();
                                }
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("VIN") || msgType.equals("VIN1")) {
                            /**
                             * VIN / VIN1 - Get vehicle identification number
                             * An empty VIN response is followed by a VIN1 request.
                             */

                            LogUtil.i("     Get vehicle identification number command response: " + element);
                            if (msgType.equals("VIN")) {
                                String vin = element.substring(4, element.length());
                                if (Utils.isEmpty(vin)) {
                                    sendCommandToBox("VIN1");
                                    isVIN1CommandSent = true;
                                    continue;
                                }
                                String VINToLock = appUtil.getSetting(context, "VINTOLOCK", "");
                                if (VINToLock.length() > 17) {
                                    VINToLock = VINToLock.substring(0, 17);
                                }
                                if (!isVINConfirmed && !VINToLock.equalsIgnoreCase(vin) && !appUtil.getSetting(context, "ELD", "false").equals("true")) {
                                    confirmVin(context);
                                } else {
                                    if (blackBoxValues.VIN.equals("")) {
                                        blackBoxValues.VIN = vin;
                                    }
                                }
                            } else {
                                String vin = element.substring(5, element.length());
                                String VINToLock = appUtil.getSetting(context, "VINTOLOCK", "");
                                if (VINToLock.length() > 17) {
                                    VINToLock = VINToLock.substring(0, 17);
                                }
                                if (!isVINConfirmed && Utils.isEmpty(vin)) {
                                    confirmVin(context);
                                } else {
                                    if (blackBoxValues.VIN.equals("")) {
                                        blackBoxValues.VIN = vin;
                                    }
                                }
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("BAD")) {
                            LogUtil.i("     Get Bluetooth MAC address command response: " + element);
                            String blueToothMacAdr = element.substring(4, element.length());

                        } else if (msgType.equals("DID")) {
                            LogUtil.i("     Get product ID command response: " + element);
                            deviceID = element.substring(4, element.length());
                            if (connectionType.equals("Serial Port") && !Utils.isEmpty(deviceID) && !vehicleEldId.equalsIgnoreCase(deviceID)) {
                                appUtil.updateVehicleELD_ID(vehicleUuid, deviceID);
                                SynchronizationComponent.getInstance().startSynchronization();
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("VER")) {
                            /**
                             * VER - Get hardware and software version
                             * Data: Hardware Version;Software Version
                             */

                            LogUtil.i("     Get hardware and software version command response: " + element);
                            String[] temp;
                            temp = (element.substring(4, element.length())).split(";");
                            String hardwareVersion = temp[0];
                            softwareVersion = temp[1];

                            if (softwareVersion != null && softwareVersion.length() > 0) {
                                SharedPrefUtil.setSetting(context, "ELDFirmwareVersion", softwareVersion);
                                Intent broadcastIntent = new Intent(context, AsyncHandlerService.class);
                                context.startService(broadcastIntent);
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("AGE")) {
                            LogUtil.i("     Disable AGPS command response: " + element);

                        } else if (msgType.equals("GOE")) {
                            LogUtil.i("     Disable Geo-fence command response: " + element);

                        } else if (msgType.equals("MGE")) {
                            LogUtil.i("     Enable mileage command response: " + element);

                        } else if (msgType.equals("UDM")) {
                            LogUtil.i("     Upload data ID mask command response: " + element);

                        } else if (msgType.equals("FTR")) {
                            LogUtil.i("     Trace to flash enable setting command response: " + element);

                        } else if (msgType.equals("GPS")) {
                            LogUtil.i("     Get GPS information command response: " + element);
                            /**
                             * GPS - Get GPS information
                             */

                            gpsDecodeFromString(element.substring(4, element.length()));
                            isDataResponse = true;

                        } else if (msgType.equals("MGR")) {
                            /**
                             * MGR - Get initial recorded mileage
                             */
                            LogUtil.i("     msgType = MGR");
                            decode_MGR(element.substring(4, element.length()));
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("FUL")) {
                            /**
                             * FUL - Get average oil consumption
                             */
                            LogUtil.i("     msgType = FUL");
                            decode_FUL(element.substring(4, element.length()));
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("OID")) {
                            /**
                             * OID - Get OBDII supported parameters
                             */

                            LogUtil.i("     Get OBDII support parameters command response: " + element);

                        } else if (msgType.equals("STT")) {
                            /**
                             * STT - Get Device status and Alarms triggered
                             */

                            LogUtil.i("     Get Device status and Alarms triggered command response: " + element);
                            decode_STT(element.substring(4, element.length()));

                            if (blackBoxValues.isIgnitionOff != isIgnitionOff) {
                                if (engineStatus == 1) {
                                    blackBoxHelper.setIgnitionOn();
                                    isIgnitionOff = false;
                                } else {
                                    blackBoxHelper.setIgnitionOff();
                                    isIgnitionOff = true;
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("MGS")) {
                            /**
                             * MGS - Set Mileage initial value
                             */
                            LogUtil.i("     Set Mileage initial value command response: " + element);
                            isMGSResponseReceived = true;
                            decode_MGS(element.substring(4, element.length()));

                        } else if (msgType.equals("ADC")) {
                            /**
                             * ADC - Get AD values
                             */
                            LogUtil.i("     Get AD values command response: " + element);
                            decode_ADC(element.substring(4, element.length()));

                        } else if (msgType.equals("GFS")) {
                            /**
                             * GFS - Get the status of geo-fence
                             */

                            LogUtil.i("     Get the status of geo-fence command response: " + element);
                            decode_GFS(element.substring(4, element.length()));

                        } else if (msgType.equals("OBD")) {
                            /**
                             * OBD - Get OBDII data
                             */
                            LogUtil.i("     Get OBDII data command response: " + element);
                            engineRpm = 0;
                            commandFrameRetryCounter = 0;
                            resetVehicleSpeed();

                            /**
                             * When ULBotech card is not connected to the vehicle connector.
                             */
                            if (element.toUpperCase(Locale.US).contains("UNCONNECTED") && engineStatus == 0) {
                                blackBoxHelper.setIgnitionOff();
                            } else if (!element.toUpperCase(Locale.US).contains("UNCONNECTED")) {
                                String strData = element.substring(4, element.length());
                                if (strData.equals("") && !isBinFrameEnabled) {
                                    selectProtocolOnTheBox();
                                } else {
                                    decode_OBD(strData);
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("OAL") && !element.toUpperCase(Locale.US).contains("NOALARM")) {
                            /**
                             * OAL - Get OBD alarm data
                             */
                            LogUtil.i("     Get OBD alarm data command response: " + element);
                            decode_OAL(element.substring(4, element.length()));
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("HVD")) {
                            /**
                             * HVD - Get J1708 data
                             */
                            LogUtil.i("     Get J1708 data command response: " + element);
                            engineRpm = 0;
                            commandFrameRetryCounter = 0;
                            resetVehicleSpeed();

                            /**
                             * When ULBotech card is not connected to the vehicle connector.
                             */
                            if (element.toUpperCase(Locale.US).contains("UNCONNECTED") && engineStatus == 0) {
                                blackBoxHelper.setIgnitionOff();
                            } else if (!element.toUpperCase(Locale.US).contains("UNCONNECTED")) {
                                String strData = element.substring(4, element.length());
                                if (strData.equals("") && !isBinFrameEnabled) {
                                    selectProtocolOnTheBox();
                                } else {
                                    decode_HVD(strData);
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("CAN")) {
                            /**
                             * CAN - Get CANBUS(J1939) data
                             */

                            LogUtil.i("     Get CANBUS(J1939) data command response: " + element);
                            engineRpm = 0;
                            commandFrameRetryCounter = 0;
                            resetVehicleSpeed();

                            /**
                             * When ULBotech card is not connected to the vehicle connector.
                             */
                            if (element.toUpperCase(Locale.US).contains("UNCONNECTED") && engineStatus == 0) {
                                blackBoxHelper.setIgnitionOff();
                            } else if (!element.toUpperCase(Locale.US).contains("UNCONNECTED")) {
                                String strData = element.substring(4, element.length());
                                if (strData.equals("") && !isBinFrameEnabled) {
                                    selectProtocolOnTheBox();
                                } else {
                                    decode_CAN(strData);
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("PTH")) {
                            /**
                             * PTH - Get parameter path
                             */

                            LogUtil.i("     PTH Command Response: " + element);

                        } else if (msgType.equals("PDS")) {
                            /**
                             * PDS - Get OBDII/ODBII parameter path
                             */

                            LogUtil.i("     PDS Command Response: " + element);

                        } else if (msgType.equals("ERR")) {
                            LogUtil.i("     Invalid command response: " + element);

                            if (sentCommandQueue.size() > 0 && sentCommandQueue.get(0).getMessageType().equals("VIN1")) {
                                sentCommandQueue.remove(0);
                                if (!isVINConfirmed) {
                                    confirmVin(context);
                                    isUpdateRequired = true;
                                }
                            }
                        } else {
                            LogUtil.i("     Command response: " + element);
                        }
                    }

                    msgType = parseULMsgType(stringArray[0]);
                    receivedCommandResponse(msgType);

                    if (msgType.equals("SOP") && isConfigureParameters) {
                        isConfigureParameters = false;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!isDataFieldAvailable || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0.00 && blackBoxValues.streamOdometer == 0.00)) {
                                    setDataElements();
                                }

                                if (!appUtil.getSetting(context, "ELD", "false").equals("true")) {
                                    sendCommandToBox("VIN");
                                }

                                sendCommandToBox("BLU;1");
                            }
                        }, 2000L);
                    }

                    boolean isUpdateAvailable = false;
                    if (!blackBoxValues.isIgnitionOff && dataDelay == 15000) {
                        dataDelay = 5000;
                        isUpdateAvailable = true;
                    } else {
                        if (blackBoxValues.isIgnitionOff && dataDelay == 5000) {
                            dataDelay = 15000;
                            isUpdateAvailable = true;
                        }
                    }

                    if (isUpdateAvailable && !isBinFrameEnabled) {
                        stopULBotechDataTimer();
                        startULBotechDataTimer();
                    }
                }

            } else if (frameType == 2) {
                LogUtil.i("     Frame Type Description = [A-GPS data Frame]");

            } else if (frameType == 3) {
                /**
                 * Firmware data Frame: each ack from the box requests the next firmware chunk.
                 */

                LogUtil.i("     Frame Type Description = [Firmware data Frame]");

                /**
                 * Get the next set of 15 bytes from remaining list and set the payload of frame.
                 */

                if (frmDataSize > 0 && firmwareData != null && firmwareData.size() > 0) {
                    int loopCount;

                    if (firmwareData.size() > 15) {
                        loopCount = 15;
                    } else {
                        loopCount = firmwareData.size();
                    }

                    byte[] payload = new byte[loopCount];
                    for (int i = 0; i < loopCount; i++) {
                        LogUtil.i("     Getting Firmware Data");
                        payload[i] = firmwareData.get(i);
                    }

                    lastFirmwareDataSize = lastFirmwareDataSize + loopCount;
                    lastProgress = ((float) (firmwareSize - firmwareData.size()) / (float) firmwareSize) * 100f;
                    if ((firmwareSize / 100) <= lastFirmwareDataSize) {
                        Intent intent = new Intent("fragmentupdater");
                        intent.putExtra("key", "FirmwareValues");
                        intent.putExtra("totalSize", firmwareSize);
                        intent.putExtra("remainingSize", firmwareData.size());
                        context.sendBroadcast(intent);
                        lastFirmwareDataSize = 0;
                    }

                    Log.d("Firmware remaining ", "" + firmwareData.size());

                    /**
                     * Removing the added objects from the firmwareData list.
                     */
                    firmwareData = appUtil.removeElements(0, loopCount, firmwareData);

                    byte[] firmwareAck = firmwareDataPackage(payload, firmwareFrameIndex);
                    sendByteData(firmwareAck);
                    firmwareFrameIndex = (firmwareFrameIndex >= 15) ? 0 : firmwareFrameIndex + 1;
                    stopFirmwareUpgradeTimer();
                    startFirmwareUpgradeTimer();
                    isUpdateRequired = true;

                } else if (firmwareData != null) {
                    byte[] payload = new byte[0];
                    byte[] firmwareAck = firmwareDataPackage(payload, firmwareFrameIndex);
                    sendByteData(firmwareAck);
                    firmwareFrameIndex = (firmwareFrameIndex >= 15) ? 0 : firmwareFrameIndex + 1;
                    firmwareData = null;
                    stopFirmwareUpgradeTimer();

                    Intent intent = new Intent("fragmentupdater");
                    intent.putExtra("key", "FirmwareValues");
                    intent.putExtra("totalSize", firmwareSize);
                    intent.putExtra("remainingSize", 0);
                    intent.putExtra("updateFinished", true);
                    context.sendBroadcast(intent);

                    LogUtil.i("     The firmware update process is successfully completed.");
                    String msg = "The Firmware is successfully Updated. Please wait a minute for the " + eldAobrdStr + " PlugIn Device to activate.";
                    LogUtil.i("     " + msg);
                    appUtil.showToastMessage(msg, Toast.LENGTH_SHORT);

                    /**
                     * One minute delay before verifying the ULBotech PlugIn Device on update.
                     */

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyFirmwareUpdateAndContinue();
                        }
                    }, 60000L);
                    isUpdateRequired = true;
                }

            } else if (frameType == 4) {
                LogUtil.i("     Frame Type Description = [Undefined Frame]");

            } else if (frameType == 5) {
                LogUtil.i("     Frame Type Description = [Undefined Frame]");

            } else if (frameType == 6) {
                /**
                 * Unsolicited Result data Frame: sent by the box without any request.
                 */

                LogUtil.i("     Frame Type Description = [Unsolicited Result data Frame]");
                int unsolicitedResultCode = Integer.parseInt(String.format("%02X", bitStringArrayAllNeededData[3]), 16);
                LogUtil.i("     Unsolicited result code = " + unsolicitedResultCode);

                // Latitude and longitude are 4-byte big-endian values in millionths of a degree.
                if (frmDataSize > 8) {
                    double latitude = Long.parseLong(String.format("%02X", bitStringArrayAllNeededData[4]) + String.format("%02X", bitStringArrayAllNeededData[5]) + String.format("%02X", bitStringArrayAllNeededData[6]) + String.format("%02X", bitStringArrayAllNeededData[7]), 16) / 1000000.0;
                    double longitude = Long.parseLong(String.format("%02X", bitStringArrayAllNeededData[8]) + String.format("%02X", bitStringArrayAllNeededData[9]) + String.format("%02X", bitStringArrayAllNeededData[10]) + String.format("%02X", bitStringArrayAllNeededData[11]), 16) / 1000000.0;
                    LogUtil.i("     A-GPS Latitude = " + latitude);
                    LogUtil.i("     A-GPS Longitude = " + longitude);
                }

            } else if (frameType == 7) {
                LogUtil.i("     Frame Type Description = [Test data Frame]");

            } else {
                LogUtil.i("     Frame Type Description = [Unknown Frame]");
            }

            sendNextCommandFromQueue();

            if (isUpdateRequired) {
                updateUlBotechBlackBoxValues(isDataResponse, false);
            }

            if (isVerifyFirmwareUpdate && !Utils.isEmpty(softwareVersion)) {
                LogUtil.i("    Calling Firmware update process >>>>>>>>");
                isVerifyFirmwareUpdate = false;
                new GetFirmwareUpdateData().execute(new Boolean[0]);
                return isValidData;
            }

            // Serial data may still hold further frames to parse.
            if (connectionType.equals("Serial Port") && incomingData.size() > 0) {
                isValidData = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            logger.error("     Exception in parseBroadcastData method = " + errors.toString());
            return false;
        }

        return isValidData;
    }


    //-- Background operation when the box connected device
    private void sendInitialCommands() {
        if (blackBoxValues.isConnected) {
            StringBuilder runCommand = new StringBuilder();
            runCommand.append("LGN;3;0123456789").append(";").append("0");
            isBinFrameEnabled = true;
            appUtil.setSetting(this.context, "BinFrame", "true");
            if (!appUtil.getSetting(this.context, "AllowCommandM", "").equals("On")) {
                runCommand.append(",").append("CRD");
            }
            runCommand.append(",").append("OBE;2").append(",").append("DNU;40").append(",").append("PSS;1");
            this.sendCommandToBox(runCommand.toString());
            // after sending the LGN
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.error("     Exception:  [Thread has been interrupted - sleep2] "
                        + e.getMessage());
            }
            sendCommandToBox("PTH;120,UDM;9C5F,FTR;1,DUM;05S;12H;B,PDS;60;18");
            DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").withZone(DateTimeZone.forID("UTC"));
            String utcTime = fmt.print(new DateTime(DateTimeZone.forID("UTC")));
            sendCommandToBox("TIM;" + utcTime
				+ ",BAD,DID,MGE;1,TRS;0,VER");
        }
    }

    private void showVehicleProtocolDialog() {
        Intent intent = new Intent(this.context, BBDialogActivity.class);
        intent.putExtra("ConfirmType", "VehicleProtocol");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    private void queryBusParameters(){ //query status, time, GPS and the protocol's bus data
        if (blackBoxValues.isConnected) {
            if (blackBoxValues.isIgnitionOff) {
                sendCommandToBox("STT,TIM,GPS");
            } else {
                if (protocolNumber > 0) {
                    if (protocolNumber < 10) {
                        sendCommandToBox("STT,TIM,GPS,MGR,FUL,OBD");
                    } else if (protocolNumber == 10 || protocolNumber == 11) {  // all CAN protocols enabled
                        sendCommandToBox("STT,TIM,GPS,MGR,FUL,CAN");
                    } else if (protocolNumber == 12) {
                        sendCommandToBox("STT,TIM,GPS,MGR,FUL,HVD");
                    }
                }
            }
        }
    }

    private void uploadJ1708ReadParameters(){
        sendCommandToBox("HVP0;2;54,HVP1;2;96,HVP2;2;6E");
        sendCommandToBox("HVP3;2;BE,HVP4;2;F5,HVP5;1;88");
        sendCommandToBox("OBS");
    }

    private void uploadJ1939ReadParameters(){
        sendCommandToBox("OBP0;00FEEC,OBP1;00FEF1,OBP2;00FEC1");
        sendCommandToBox("OBP3;00FEE0,OBP4;00F004,OBP5;00FEE5");
        sendCommandToBox("OBP6;00FEE9,OBP7;00FD09,OBP8;00FE48");
        sendCommandToBox("OBS");
    }

    private void uploadODBIIReadParameters(){ //upload 16
        sendCommandToBox("OBP0;0101,OBP1;0104,OBP2;0105,OBP3;0106");
        sendCommandToBox("OBP4;0107,OBP5;0108,OBP6;0109,OBP7;010A");
        sendCommandToBox("OBP8;010B,OBP9;010C,OBP10;010D,OBP11;010E");
        sendCommandToBox("OBP12;010F,OBP13;0110,OBP14;012F,OBP15;0131");
        sendCommandToBox("OBS");
    }

    //-- Background operation when the box connected device
    private void verifyFirmwareUpdateAndContinue() {
        if (blackBoxValues.isConnected) {
            blackBoxValues.isBootLoaderRunning = false;
            updateUlBotechBlackBoxValues(false, false);
            sendCommandToBox("LGN;3;0123456789;0,VER");
            selectProtocolOnTheBox();
        }
    }

    private void sendByteData(byte[] bytes) {
        LogUtil.i("     Sending Byte Command = "+ BlackBoxUtils.bytesToHex(bytes));
        if (connectionType.equals("Serial Port")){
            this.usbDataWrite(bytes);
        }else {
            ArrayList<Byte> tempByteList = new ArrayList<Byte>();
            tempByteList.addAll(Arrays.asList(BlackBoxUtils.toObjects(bytes)));
            packageByteDataQueue.add(tempByteList);
            sendByteMessage();
        }
    }

    private String parseULMsgType(String msg) {
        String strMsgType = "";

        if (msg.length() > 3) {
            if (msg.contains(":")) {
                strMsgType = msg.substring(0, msg.indexOf(":"));
            } else if (msg.contains(";")) {
                strMsgType = msg.substring(0, msg.indexOf(";"));
            } else {
                strMsgType = msg.substring(0, msg.length()).toUpperCase(Locale.US);
            }

            if (strMsgType.startsWith("FWU")) {
                strMsgType = "FWU";
            } else if (strMsgType.startsWith("APW")) {
                strMsgType = "APW";
            } else if (strMsgType.startsWith("MSS")) {
                strMsgType = "MSS";
            } else if (strMsgType.startsWith("RFD")) {
                strMsgType = "RFD";
            } else if (strMsgType.startsWith("UPS")) {
                strMsgType = "UPS";
            } else if (strMsgType.startsWith("TTE")) {
                strMsgType = "TTE";
            } else if (strMsgType.startsWith("PDS")) {
                strMsgType = "PDS";
            } else if (strMsgType.startsWith("SOP")) {
                strMsgType = "SOP";
            } else if (strMsgType.startsWith("ADT")) {
                strMsgType = "ADT";
            } else if (strMsgType.startsWith("ADT")) {
                strMsgType = "ADT";
            } else if (strMsgType.startsWith("BTC")) {
                strMsgType = "BTC";
            } else if (strMsgType.startsWith("BPR")) {
                strMsgType = "BPR";
            } else if (strMsgType.startsWith("UPW")) {
                strMsgType = "UPW";
            } else if (strMsgType.startsWith("DUM"))
            {
                strMsgType = "DUM";
            } else if (strMsgType.startsWith("MAC"))
            {
                strMsgType = "MAC";
            } else if (strMsgType.startsWith("AGE"))
            {
                strMsgType = "AGE";
            } else if (strMsgType.startsWith("OSS"))
            {
                strMsgType = "OSS";
            } else if (strMsgType.startsWith("MSE"))
            {
                strMsgType = "MSE";
            }
            else if (strMsgType.startsWith("GOE"))
            {
                strMsgType = "GOE";
            } else if (strMsgType.startsWith("GOS"))
            {
                strMsgType = "GOS";
            } else if (strMsgType.startsWith("MGE"))
            {
                strMsgType = "MGE";
            } else if (strMsgType.startsWith("FTR"))
            {
                strMsgType = "FTR";
            } else if (strMsgType.startsWith("PSS"))
            {
                strMsgType = "PSS";
            } else if (strMsgType.startsWith("RST"))
            {
                strMsgType = "RST";
            } else if (strMsgType.startsWith("IMM")) {
                strMsgType = "IMM";
            } else if (strMsgType.startsWith("DAU")) {
                strMsgType = "DAU";
            } else if (strMsgType.startsWith("ACA")) {
                strMsgType = "ACA";
            } else if (strMsgType.startsWith("SCA")) {
                strMsgType = "SCA";
            } else if (strMsgType.startsWith("DNU")) {
                strMsgType = "DNU";
            } else if (strMsgType.startsWith("MGS")) {
                strMsgType = "MGS";
            } else if (strMsgType.startsWith("UDM")) {
                strMsgType = "UDM";
            } else if (strMsgType.startsWith("PTH")) {
                strMsgType = "PTH";
            } else if (strMsgType.startsWith("IMD")) {
                strMsgType = "IMD";
            } else if (strMsgType.startsWith("IDL")) {
                strMsgType = "IDL";
            } else if (strMsgType.startsWith("IDA")) {
                strMsgType = "IDA";
            } else if (strMsgType.startsWith("IDD")) {
                strMsgType = "IDD";
            } else if (strMsgType.startsWith("HVP")) {
                // keeps its parameter index, e.g. "HVP0"
            } else if (strMsgType.startsWith("BFM")) {
                strMsgType = "BFM";
            } else if (strMsgType.startsWith("BAU")) {
                strMsgType = "BAU";
            } else if (strMsgType.startsWith("BTE")) {
                strMsgType = "BTE";
            } else if (strMsgType.startsWith("OBE")) {
                strMsgType = "OBE";
            } else if (strMsgType.startsWith("FCS")) {
                strMsgType = "FCS";
            } else if (strMsgType.startsWith("OBP")) {
                // keeps its parameter index, e.g. "OBP0"
            } else if (strMsgType.startsWith("OBC")) {
                strMsgType = "OBC";
            } else if (strMsgType.startsWith("OBA")) {
                strMsgType = "OBA";
            } else if (strMsgType.startsWith("MPW")) {
                strMsgType = "MPW";
            } else if (strMsgType.startsWith("DID")) {
                strMsgType = "DID";
            } else if (strMsgType.startsWith("NAM")) {
                strMsgType = "NAM";
            } else if (strMsgType.startsWith("VER")) {
                strMsgType = "VER";
            } else if (strMsgType.startsWith("GPS")) {
                strMsgType = "GPS";
            } else if (strMsgType.startsWith("STT")) {
                strMsgType = "STT";
            } else if (strMsgType.startsWith("ADC")) {
                strMsgType = "ADC";
            } else if (strMsgType.startsWith("MGR")) {
                strMsgType = "MGR";
            } else if (strMsgType.startsWith("GFS")) {
                strMsgType = "GFS";
            } else if (strMsgType.startsWith("GFT")) {
                strMsgType = "GFT";
            } else if (strMsgType.startsWith("TIM"))
            {
                strMsgType = "TIM";
            } else if (strMsgType.startsWith("EFT")) {
                strMsgType = "EFT";
            } else if (strMsgType.startsWith("BTS")) {
                strMsgType = "BTS";
            } else if (strMsgType.startsWith("BAD")) {
                strMsgType = "BAD";
            } else if (strMsgType.startsWith("OBS")) {
                strMsgType = "OBS";
            } else if (strMsgType.startsWith("OBD")) {
                strMsgType = "OBD";
            } else if (strMsgType.startsWith("FUL")) {
                strMsgType = "FUL";
            } else if (strMsgType.startsWith("OAL")) {
                strMsgType = "OAL";
            } else if (strMsgType.startsWith("VIN1")) {
                strMsgType = "VIN1";
            } else if (strMsgType.startsWith("VIN")) {
                strMsgType = "VIN";
            } else if (strMsgType.startsWith("CAN")) {
                strMsgType = "CAN";
            } else if (strMsgType.startsWith("HVD")) {
                strMsgType = "HVD";
            } else if (strMsgType.startsWith("OID")) {
                strMsgType = "OID";
            } else if (strMsgType.startsWith("BTI")) {
                strMsgType = "BTI";
            } else if (strMsgType.startsWith("SIV")) {
                strMsgType = "SIV";
            } else if (strMsgType.startsWith("LGN")) {
                strMsgType = "LGN";
            } else if (strMsgType.startsWith("FST")) {
                strMsgType = "FST";
            } else if (strMsgType.startsWith("GCS")) {
                strMsgType = "GCS";
            } else if (strMsgType.startsWith("BER")) {
                strMsgType = "BER";
            } else if (strMsgType.startsWith("BLU")) {
                strMsgType = "BLU";
            } else if (strMsgType.startsWith("CRD")) {
                strMsgType = "CRD";
            } else if (strMsgType.startsWith("TRS")) {
                strMsgType = "TRS";
            }
        } else if (msg.length() == 3) {
            String message3= msg.toUpperCase(Locale.US);
            if (message3.equals("OBS")){
                strMsgType = message3;
            } else if (message3.equals("VIN")) {
                strMsgType = message3;
            } else if (message3.equals("ERR")) {
                strMsgType = message3;
            } else if (message3.equals("CRD")) {
                strMsgType = message3;
            }
        }

        return strMsgType;
    }

    @SuppressLint("NewApi")
    private void dataDecode(byte[] readedBytes) {
        int positionFrameStart = 0; // start index of the frame
        int positionFrameEnd = 0; // end index of the frame

        if(readedBytes.length == 0){
            LogUtil.i("     Empty data!");
            return;
        }
        //-- Look for a frame delimited by two 0xF8 markers
        while ((positionFrameStart + 22 < readedBytes.length) && blackBoxValues.isConnected) {
            if (0xF8 == (0x00ff & readedBytes[positionFrameStart])) {
                int positionAfterStart = positionFrameStart + 1;
                positionFrameEnd = ArrayUtils.indexOf(readedBytes, (byte) 0xF8, positionAfterStart);
                if ((positionFrameEnd != -1) && (positionFrameEnd - positionFrameStart) >= 12) {
                    StringBuilder strHexFrame = new StringBuilder();
                    LogUtil.i("     Preparing strHexFrame");
                    while (positionFrameStart < positionFrameEnd + 1) {
                        strHexFrame.append(String.format("%02X ", readedBytes[positionFrameStart++]));
                    }
                    LogUtil.i("     BIN frame: " + strHexFrame.toString().toUpperCase(Locale.US));
                    // bytes between the markers, unescaped and CRC-checked
                    byte[] crcCheck = binFrameFormatCheck(Arrays.copyOfRange(readedBytes, positionAfterStart, positionFrameEnd));
                    if (crcCheck != null) {
                        try {
                           binaryFrameDecode(crcCheck, crcCheck.length - 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("     Exception:  [Bin Frame Parsing Error] "
                                    + e.getMessage());
                        }
                        positionFrameStart = positionFrameEnd + 1;
                        continue;
                    }
                    // crc validation failed!
                    LogUtil.i("     CRC check error");
                }
                positionFrameStart = positionAfterStart;
            } else {
                positionFrameStart++;
            }
        } //while
    }

    @SuppressLint("NewApi")
    private byte[] binFrameFormatCheck (byte[] arrFrameSlashed) {
        byte nextChar = 0;
        int toHex = 0;
        boolean prevCharIsSlash = false;
        LogUtil.i("     Inside binFrameFormatCheck(byte[])");
        for (int i=0; i<arrFrameSlashed.length; i++) {
            nextChar = arrFrameSlashed[i];
            if (prevCharIsSlash == true) {
                arrFrameSlashed[toHex] = (byte) ((0x00ff & nextChar) ^ 0xf7);
                toHex++;
                prevCharIsSlash = false;
            } else if ((0x00ff & nextChar) == 0xf7) { // binary marker 0xf7; escape byte
                prevCharIsSlash = true;
            } else {
                arrFrameSlashed[toHex] = nextChar;
                toHex++;
            }
        }
        if (crc16ccitt_xmodem(arrFrameSlashed, arrFrameSlashed.length) != 0) { // crc error
            return null;
        } else {
            return Arrays.copyOfRange(arrFrameSlashed, 0, toHex);
        }
    }


	@SuppressLint("NewApi")
	private void binaryFrameDecode(byte[] rawData, int dataLen) {
		// The binary frame should be at least 10 bytes long
		if (dataLen < 10) {
			return;
		}
		// check the protocol version
		if ((rawData[0] & 0xFF) != 0x01) {
			LogUtil.i("     Can not support protocol version: " + rawData[0]);
			return;
		}
		// check the Frame Number
		if ((rawData[1] & 0xFF) != 0x01) {
			LogUtil.i("     Can not support frame NO: " + rawData[1]);
			return;
		}
		int posCount = 2;
		StringBuilder devID = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			if (i == 0) {
				devID.append(String.format("%X", rawData[posCount]));
			} else {
				devID.append(String.format("%02X", rawData[posCount]));
			}

			posCount = posCount + 1;
		}
		deviceID = devID.toString();
		LogUtil.i("     Device ID: " + deviceID.toUpperCase(Locale.US));
		long timeStamp = getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;
		// get time stamp flag and time stamp
		boolean timeStampFlg = (((long) (0x80000000) & timeStamp) != 0) ? true
				: false;
		timeStamp = (long) (0x7FFFFFFF) & timeStamp;
		if (timeStamp == 0) {
			LogUtil.i("     Time stamp: " + "Unknown");
		} else {
			DateTime utcDate = new DateTime(2000, 1, 1, 0, 0, 0, 0,
					DateTimeZone.forID("UTC"));
			DateTime blackBoxDate = utcDate.plusSeconds((int) timeStamp);
			blackBoxValues.blackBoxDate = dateFormat.print(blackBoxDate);
			LogUtil.i("     Time stamp: " + blackBoxValues.blackBoxDate);
			LogUtil.i("     Time stamp(" + driverTimeZone + "): "
					+ new DateTime(blackBoxDate, DateTimeZone
							.forID(driverTimeZone)));
		}

		// ELD RULE CODE
		DateTime startDate = new DateTime(blackBoxValues.blackBoxDate);
		// data recorded before the ELD start minute is treated as passive (downloaded) data
		boolean passiveData = false;

		if (appUtil.getSetting(context, "AllowCommandM", "").equals("On")) {
			DateTimeComparator comp = DateTimeComparator
					.getInstance(DateTimeFieldType.minuteOfHour());
			startDate = dateFormat1.parseDateTime(dateFormat1.print(dateFormat
					.parseDateTime(blackBoxValues.blackBoxDate)));
			eldStartDate = dateFormat1.parseDateTime(dateFormat1
					.print(eldStartDate));
			passiveData = comp.compare(startDate, eldStartDate) >= 0 ? false
					: true;
		}

		if (!passiveData) {
			if (blackBoxValues.isPassiveData) {
				logger.info("     Finished Data Download Process.");
			}
			blackBoxValues.isPassiveData = false;
		} else {
			if (!blackBoxValues.isPassiveData) {
				blackBoxValues.isPassiveData = true;
				logger.info("     Started Data Download Process...");
				storeToTempVariables();
				resetTriggerVariables();
			}
		}

		if (!blackBoxValues.isPassiveData) {
			if (vehicleSpeed_OBDII > 0) {
				vehicleSpeed_OBDII = 0;
			}
			if (vehicleSpeed_65265 > 0) {
				vehicleSpeed_65265 = 0;
			}
			if (vehicleSpeed_65096 > 0) {
				vehicleSpeed_65096 = 0;
			}
			if (vehicleSpeed_J1708 > 0) {
				vehicleSpeed_J1708 = 0;
			}
			engineRpm = 0;
		}

		while (posCount < (dataLen - 2)) {
			int dataID = rawData[posCount] & 0xFF;
			posCount = posCount + 1;
			int dataLength;
			switch (dataID) {
			case 0x01: // GPS data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				gpsDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen), timeStampFlg);
				break;
			case 0x02: // LBS data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				lbsDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x03: // STT data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				sttDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x04:// MGR data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				mgrDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x05:// ADC data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				adcDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x06://GFS
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				gfsDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x07://OBDII
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				obdDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x08://FUL
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				fulDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x09://OAL
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				oalDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0A://HDB
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				hdbDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0B://CAN
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				dataLength = dataLength * 256 + (rawData[posCount] & 0xFF);
				posCount = posCount + 1;
				canDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x0C://HVD
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				hvdDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				isDataFieldAvailable = true;
				break;
			case 0x0D://VIN
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				vinDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0E://RFI
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				rfiDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x0F://EGT
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				egtDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x10://EVT
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				evtDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			case 0x20: // TRIP data decode
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				tripReportDataDecodeFromBinary(fieldData(rawData, posCount,
						dataLength, dataLen));
				break;
			case 0x3F:// BCN
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				dataLength = dataLength * 256 + (rawData[posCount] & 0xFF);
				posCount = posCount + 1;
				bcnDecodeFromBinary(fieldData(rawData, posCount, dataLength,
						dataLen));
				break;
			default:
				dataLength = rawData[posCount] & 0xFF;
				posCount = posCount + 1;
				break;
			}
			posCount = posCount + dataLength;
		}
		if (!blackBoxValues.isPassiveData) {
			if (engineStatus == 1) {
				blackBoxHelper.setIgnitionOn();
				isIgnitionOff = false;
			} else {
				blackBoxHelper.setIgnitionOff();
				isIgnitionOff = true;
			}
		} else {
			isIgnitionOff = (engineStatus != 1) ? true : false;
		}

		if (!blackBoxValues.isPassiveData) {
			if (blackBoxValues.isIgnitionOff) {
				if (vehicleSpeed_OBDII > 0) {
					vehicleSpeed_OBDII = 0;
				}
				if (vehicleSpeed_65265 > 0) {
					vehicleSpeed_65265 = 0;
				}
				if (vehicleSpeed_65096 > 0) {
					vehicleSpeed_65096 = 0;
				}
				if (vehicleSpeed_J1708 > 0) {
					vehicleSpeed_J1708 = 0;
				}
				engineRpm = 0;
			}
		}

		updateUlBotechBlackBoxValues(true, false);
	}

	/*
	 * GPS Data Field
	 */
	private void gpsDecodeFromBinary(byte rawData[], boolean timeStampFlg) {
		if (rawData.length != 14) {
			return;
		}
		DecimalFormat df = new DecimalFormat("#.##");
		DecimalFormat df_WGS84 = new DecimalFormat("#.######");

		LogUtil.i("     GPS:");
		int posCount = 0;
		long longitude;
		long latitude;

		latitude = getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;

		longitude = getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;

		if ((latitude == 0) && (longitude == 0)) {
			gpsStatus = "NoFix";
		} else {
			gpsStatus = timeStampFlg ? "3D" : "2D";
		}

		this.latitude = latitude / 1000000.0;
		this.longitude = longitude / 1000000.0;

		gpsSpeed = (int) getIntValue(rawData, posCount, 2, false);
		posCount = posCount + 2;

		gpsDirection = (int) getIntValue(rawData, posCount, 2, false);
		posCount = posCount + 2;

		gpsHdop = getIntValue(rawData, posCount, 2, false) / 100.0;

		LogUtil.i("     Status: " + gpsStatus);
		LogUtil.i("     Latitude: " + df_WGS84.format(this.latitude));
		LogUtil.i("     Longitude: " + df_WGS84.format(this.longitude));
		LogUtil.i("     Speed: " + df.format(gpsSpeed) + " Km/h");
		LogUtil.i("     Course: " + gpsDirection);
		LogUtil.i("     HDOP: " + df.format(gpsHdop));
	}

	/*
	 * LBS Data Field
	 */
	private void lbsDecodeFromBinary(byte rawData[]) {
		if (((rawData.length < 9) || ((rawData.length - 4) % 5 != 0))
				|| (((rawData.length - 4) / 5) > 7)) {
			return;
		}
		LogUtil.i("     LBS:");
		LogUtil.i("     MCC: "
				+ getIntValue(rawData, 0, 2, false) + "(dec), MNC: "
				+ getIntValue(rawData, 2, 2, false) + "(dec)");

		for (int i = 0; i < (rawData.length - 4) / 5; i++) {
			LogUtil.i("     Cell"
					+ i
					+ ": LAC: "
					+ String.format("%04X",
							getIntValue(rawData, i * 5 + 4, 2, false))
					+ "(hex), CID: "
					+ String.format("%04X",
							getIntValue(rawData, i * 5 + 6, 2, false))
					+ "(hex), dbm: - " + rawData[i * 5 + 8]);
		}
	}

	/*
	 * STT Data Field
	 */
	private void sttDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 4) {
			return;
		}

		LogUtil.i("     STT(Device status and Alarms triggered):");
		int posCount = 0;
		String[] sstatus = new String[] { "Power cut", "Moving",
				"Over speed", "Jamming", "Geo-fence alarming", "Immobolizer",
				"ACC", "Input high level", "Input mid level", "Engine", "Panic",
				"OBD alarm", "Course rapid change", "Speed rapid change",
				"Bluetooth connection", "OBDII connection" };
		String[] salarms = new String[] { "Power cut", "Moved",
				"Over speed", "Jamming", "Geo-fence", "Towing",
				"Reserved", "Input low", "Input high", "Reserved", "Panic",
				"OBD", "Reserved", "Reserved", "Accident", "Battery low" };

		long status = getIntValue(rawData, posCount, 2, false);
		posCount = posCount + 2;

		long alarms = getIntValue(rawData, posCount, 2, false);

		LogUtil.i("Status:");
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     " + "[Bit " + i
					+ "]: "
					+ (((short) (status & 0x0001 << i) != 0) ? "1" : "0") + "--"
					+ sstatus[i]);
			if (i == 1) {
				movingStatus = ((short) (status & 0x0001 << i) != 0) ? 1 : 0;
			} else if (i == 3) {
				jamming = ((short) (status & 0x0001 << i) != 0) ? 1 : 0;
			} else if (i == 9) {
				engineStatus = ((short) (status & 0x0001 << i) != 0) ? 1 : 0;
			}
		}
		LogUtil.i("Alarm:");
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     " + "[Bit " + i
					+ "]: "
					+ ((short) (alarms & 0x0001 << i) != 0 ? "1" : "0")
					+ "--" + salarms[i]);
		}

		appUtil.setSetting(context, "ULBotech_MovingStatus",
				Integer.toString(movingStatus));
		appUtil.setSetting(context, "ULBotech_EngineStatus",
				Integer.toString(engineStatus));
	}

	/*
	 * MGR Data Field
	 */
	private void mgrDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 4) {
			return;
		}
		DecimalFormat df = new DecimalFormat("#.##");
		int posCount = 0;
		long mile;

		mile = getIntValue(rawData, posCount, 4, false);

		if (odometerUnit.equals("Mi")) {
			mileage = mile * 0.000621371;
		} else {
			mileage = mile / 1000.0;
		}
		LogUtil.i("     Mileage: " + df.format(mileage) + " " + odometerUnit);
	}

	/*
	 * ADC Data Field
	 */
	private void adcDecodeFromBinary(byte rawData[]) {
		if (((rawData.length % 2 != 0) || (rawData.length > 32))) {
			return;
		}

		LogUtil.i("     Analog value:");
		StringBuilder sb = null;
		int type;
		long iValue;
		double dValue;
		DecimalFormat df = new DecimalFormat("#.##");
		String[] fieldName = new String[] { "Car Battery", "Device Temp.",
				"Inner Battery", "Input voltage" };

		for (int i = 0; i < (rawData.length / 2); i++) {
			iValue = getIntValue(rawData, i * 2, 2, false);

			type = (byte) ((iValue >> 12) & 0x0F);

			iValue = iValue & 0x0FFF;

			switch (type) {
			case 0:
			case 2:
			case 3:
				dValue = iValue;
				dValue = (dValue * 110 / 0x1000) - 10;
				sb = new StringBuilder();
				sb.append(type);
				sb.append(": ");
				sb.append(df.format(dValue));
				sb.append("(V)--");
				sb.append(i < fieldName.length ? fieldName[i] : "Unknow");
				break;
			case 1:
				dValue = iValue;
				dValue = (dValue * 180 / 0x1000) - 55;
				sb = new StringBuilder();
				sb.append(type);
				sb.append(": ");
				sb.append(df.format(dValue));
				sb.append("(Celsius)--");
				sb.append(i < fieldName.length ? fieldName[i] : "Unknow");
				break;
			default:
				sb = new StringBuilder();
				sb.append(type);
				sb.append(": ");
				sb.append(iValue);
				sb.append("--");
				sb.append("Unknow");
			}
			LogUtil.i("     " + sb.toString());
		}

	}

	/*
	 * GFS Data Field
	 */
	private void gfsDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 8) {
			return;
		}
		LogUtil.i("     Geo-fence:");
		int posCount = 0;
		long status;
		long alarm;

		status = getIntValue(rawData, posCount, 4, false);
		posCount = posCount + 4;

		alarm = getIntValue(rawData, posCount, 4, false);

		LogUtil.i("     Status (I: Inside the fence, O: Outside the fence or no fence set):");
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & status) != 0 ? "I" : "O"));
		}
		for (int i = 16; i < 32; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & status) != 0 ? "I" : "O"));
		}

		LogUtil.i("     Alarm (Y: Alarm triggered in fence, N: No alarm triggered in fence):");
		for (int i = 0; i < 16; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & alarm) != 0 ? "Y" : "N"));
		}
		for (int i = 16; i < 32; i++) {
			LogUtil.i("     "
					+ String.format("%02d", i)
					+ ": "
					+ ((1 << i & alarm) != 0 ? "Y" : "N"));
		}

	}

	/*
	 * OBD Data Field
	 */
	private void obdDecodeFromBinary(byte rawData[]) {
		LogUtil.i("     OBDII:");
		obdDataDecode(rawData);
	}

	/*
	 * FUL Data Field
	 */
	private void fulDecodeFromBinary(byte rawData[]) {
		if (rawData.length != 4) {
			return;
		}
		long fuelUsed = 0;
		int posCount = 0;
		fuelUsed = getIntValue(rawData, posCount, 4, false);
		totalFuelUsed = fuelUsed / 10000.0 / 11.024;
		LogUtil.i("     Fuel consumed: " + String.format("%.4f", totalFuelUsed)
				+ " (L)");
	}

	/*
	 * OAL Data Field
	 */
	private void oalDecodeFromBinary(byte rawData[]) {
		LogUtil.i("     OBDII Alarm:");
		obdDataDecode(rawData);
	}

	private static byte[] fieldData(byte[] rawData, int from, int length,
			int dataLen) {
		int end = Math.min(from + length, Math.min(dataLen, rawData.length));
		return Arrays.copyOfRange(rawData, from, Math.max(from, end));
	}



    private void hdbDecodeFromBinary(byte[] hdbValueBa) {
        int hdbValue;

        if (hdbValueBa.length != 1) {
            return;
        }

        hdbValue = hdbValueBa[0] & 0xff;
        if (hdbValue == 0) return;

        LogUtil.i("     Driver Behavior:");
        int hdbBitCount = 8;
        String[] hdbBitStrings = {
                "Rapid acceleration", "Rough braking", "Harsh course",
                "No warmup", "Long idle", "Fatigue driving",
                "Rough terrain", "High RPM",
        };
        String hdbBitStr;
        int currBit;
        for (int i = 0; i < hdbBitCount; i++) {
            hdbBitStr = "";
            currBit = (1 << i);
            if ((currBit & hdbValue) != 0) {
                hdbBitStr = "[Bit" + i + "]--" + hdbBitStrings[i];
            }
            if (!hdbBitStr.equals("")) {
                LogUtil.i(hdbBitStr);
            }
        }
    }

    private void canDecodeFromBinary(byte[] canDataBa) {
        LogUtil.i("     J1939:");
        J1939DataDecode(canDataBa);
    }

    private void hvdDecodeFromBinary(byte[] hvdDataBa) {
        LogUtil.i("     J1708:");
        J1708DataDecode(hvdDataBa);
    }

    private void vinDecodeFromBinary(byte[] vinDataBa) {
        String vinStr;

        /* Get VIN number in string format from byte array */
        try {
            vinStr = BlackBoxUtils.bytesTo_ASCII(vinDataBa);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [BlackBoxUtils.bytesTo_ASCII] " + e.getMessage());
            vinStr = "";
        }
        /* Get VIN number in string format from byte array */

        if (vinStr != null && vinStr.length() > 0) {
            blackBoxValues.VIN = vinStr.replaceAll("[^a-zA-Z0-9]+","").toUpperCase(Locale.US);
            LogUtil.i("     VIN After Replacing Special Characters = " + blackBoxValues.VIN);
        } else {
            LogUtil.i("     " + eldAobrdStr + " Plug-in stream VIN is null.");
        }
        LogUtil.i("     VIN: " + vinStr);
    }

    @SuppressLint("NewApi")
    private void rfiDecodeFromBinary(byte[] rfiValueBa) {
        String rfiValueStr;
        int rfiAuth;
        String rfiValuePrintStr;

        if (rfiValueBa.length != 11) {
            return;
        }

        try {
            /* Get RFID from byte array */
            rfiValueStr = new String(Arrays.copyOfRange(rfiValueBa, 0, 10), "UTF-8");
            /* Get RFID from byte array */
            rfiAuth = (rfiValueBa[10] & 0xff);
            rfiValuePrintStr = "RFID: " + rfiValueStr + " (" + (rfiAuth == 0 ? "Unauthorized" : "Authorized") + ")";
            LogUtil.i("     " + rfiValuePrintStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            logger.error("     Exception:  [rfiDecodeFromBinary] " + e.getMessage());
        }
    }

    private void egtDecodeFromBinary(byte[] egtValueBa) {
        long egtValue;

        if (egtValueBa.length != 4) {
            return;
        }
        egtValue = getIntValue(egtValueBa, 0, egtValueBa.length, false); //seconds
        engineRpm = (double) egtValue;
        LogUtil.i("     Engine seconds: " + engineRpm + "(seconds)");
    }

    private void evtDecodeFromBinary(byte[] evtValueBa) {
        int evtValue;
        long evtPara;

        if (evtValueBa.length != 1 && evtValueBa.length != 5) {
            return;
        }
        evtValue = evtValueBa[0] & 0xff;
        evtPara = 0;
        if (evtValueBa.length == 5) {
            evtPara = getIntValue(evtValueBa, 1, 4, false);
        }
        evtCodeStringOut(evtValue, evtPara);
    }

    private void evtCodeStringOut(int evtCode, long extParam) {
        int rfidArraySize = 5;
        String[] rfidArray = {"None", "Interval upload",
                "Angle change upload", "Distance upload", "Request upload"
        }; // 0x00 ~ 0x04

        int accessoryInputArraySize = 2;
        String[] accessoryInputArray = {
                "Rfid reader", "iBeacon"
        };// 0x10 ~ 0x11

        int gFStatusArraySize = 32;
        int gFStatusUnit = 2;
        long gFStatusSample = 1; // needing long

        int driverBehaviorArraySize = 8;
        String[] driverBehaviorArray = {
                "Rapid acceleration", "Rough braking", "Harsh course",
                "No warmup", "Long idle", "Fatigue driving",
                "Rough terrain", "High RPM",
        }; // 0x90

        int alarmArraySize = 16;
        String[] alarmArray = {
                "Power cut", "Moved", "Over speed",
                "Jamming", "Geo-fence", "Towing",
                "Reserved", "Input low", "Input high",
                "Reserved", "Panic", "OBD",
                "Reserved", "Reserved", "Accident",
                "Battery low"
        }; // 0xe0

        int conditionStatusArraySize = 16;
        String[] conditionStatusArray = {
                "Power cut", "Moving", "Over speed",
                "Jamming", "Geo-fence alarming", "Immobolizer",
                "ACC", "Input high level", "Input mid level",
                "Engine", "Panic", "OBD alarm",
                "Course rapid change", "Speed rapid change", "Bluetooth connection",
                "OBDII connection"
        }; // 0xf0

        String evtCodeOutput = "";

        if (evtCode < 0x10) {
            // [0x00 ~ 0x04]
            if (evtCode < rfidArraySize) {
                evtCodeOutput = rfidArray[evtCode];
            }
        } else if (evtCode < 0x80) {
            // [0x10 ~ 0x11]
            evtCode -= 0x10;
            if (evtCode < accessoryInputArraySize) {
                evtCodeOutput = accessoryInputArray[evtCode];
            }
        } else if (evtCode == 0x80) {
            // [0x80]
            StringBuilder gFStatus = new StringBuilder();
            for (int i = 0; i < gFStatusArraySize; i++) {
                if ((extParam & (gFStatusSample << i)) != 0) {
                    gFStatus.append((i * gFStatusUnit) + "|");
                }
            }
            evtCodeOutput = "GeoFence status changed: " + gFStatus.substring(0, gFStatus.length() - 1);
        } else if (evtCode == 0x90) {
            // [0x90]
            long driverBehaviorSample = 1; // needing long

            StringBuilder driverBehavior = new StringBuilder();
            for (int i = 0; i < driverBehaviorArraySize; i++) {
                if ((extParam & (driverBehaviorSample << i)) != 0) {
                    driverBehavior.append(driverBehaviorArray[i] + "|");
                }
            }
            evtCodeOutput = "Hash driving detected: " + driverBehavior.substring(0, driverBehavior.length() - 1);
        } else if (evtCode == 0xe0) {
            // [0xe0]
            long alarmSample = 1; // needing long

            StringBuilder alarm = new StringBuilder();
            for (int i = 0; i < alarmArraySize; i++) {
                if ((extParam & (alarmSample << i)) != 0) {
                    alarm.append(alarmArray[i] + "|");
                }
            }
            evtCodeOutput = "Alarm trigged: " + alarm.substring(0, alarm.length() - 1);
        } else if (evtCode == 0xf0) {
            // [0xf0]
            long conditionStatusSample = 1; // needing long
            StringBuilder conditionStatus = new StringBuilder();
            for (int i = 0; i < conditionStatusArraySize; i++) {
                if ((extParam & (conditionStatusSample << i)) != 0) {
                    conditionStatus.append(conditionStatusArray[i] + "|");
                }
            }
            eventCode = conditionStatus.toString();
            if (eventCode.contains("Engine")) {
                isIgnitionOff = !isIgnitionOff;
            }
            evtCodeOutput = "Device status changed: " + conditionStatus.substring(0, conditionStatus.length() - 1);
        }

        /* String output */
        if (evtCodeOutput.equals("")) {
            evtCodeOutput = "Unknown";
        }
        evtCodeOutput = "Event code: " + evtCodeOutput;
        /* String output */

        LogUtil.i("     " + evtCodeOutput);
    }

    private void bcnDecodeFromBinary(byte[] bcnValueBa) {
        int i;
        int cPos;
        StringBuilder bcnIdBuilder;
        int bcnSize;
        int bcgLimit;
        long bcMajor;
        long bcMinor;
        String bcnValuePrintStr;
        int bcnBoundary = 0x80;

        for (cPos = 0; cPos < bcnValueBa.length; ) {
            if (((bcnValueBa[cPos] & 0xff) & bcnBoundary) == 0) { // Boundary: 0xxx xxxx
                cPos++;
                bcgLimit = (bcnValueBa[cPos - 1] & 0xff) & 0x7f; //Trim it: "* 0x7f"
                if (bcnValueBa.length < cPos + bcgLimit * 20) { // 20: 16 + 2 + 2
                    return;
                }

                for (i = 0; i < bcgLimit; i++) {
                    /* Get iBeacon Id from byte array */
                    bcnIdBuilder = new StringBuilder();
                    int bcnUUIDSize = 16;
                    for (int k = 0; k < bcnUUIDSize; k++) {
                        bcnIdBuilder.append(String.format("%02X", bcnValueBa[cPos]));
                        cPos++;
                    }
                    /* Get Major from byte array */
                    bcMajor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    /* Get Minor from byte array */
                    bcMinor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    bcnValuePrintStr = "iBeacon lost UUID:" + bcnIdBuilder.toString().toUpperCase(Locale.US)
                            + " Major:" + String.format("%X0000", bcMajor)
                            + " Minor:" + String.format("%X0000", bcMinor);
                    LogUtil.i("     " + bcnValuePrintStr);
                }
            } else { // Boundary: 1xxx xxxx
                cPos++;
                bcgLimit = (bcnValueBa[cPos - 1] & 0xff) & 0x7f; //Trim it: "* 0x7f"
                if (bcnValueBa.length < cPos + bcgLimit * 22) { // 22: 16 + 2 + 2 + 1 + 1
                    return;
                }

                for (i = 0; i < bcgLimit; i++) {
                    /* Get iBeacon Id from byte array */
                    bcnIdBuilder = new StringBuilder();
                    bcnSize = 16;
                    for (int k = 0; k < bcnSize; k++) {
                        bcnIdBuilder.append(String.format("%02X", bcnValueBa[cPos]));
                        cPos++;
                    }
                    /* Get Major from byte array */
                    bcMajor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    /* Get Minor from byte array */
                    bcMinor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    Byte PowerLevel = bcnValueBa[cPos++];
                    Byte BcRssiValue = bcnValueBa[cPos++];
                    bcnValuePrintStr = "iBeacon lost UUID:" + bcnIdBuilder.toString().toUpperCase(Locale.US)
                            + " Major:" + String.format("%X0000", bcMajor)
                            + " Minor:" + String.format("%X0000", bcMinor)
                            + " Power:" + (String.format("0x%X0000", PowerLevel))
                            + " RSSI:-" + String.format("%d", BcRssiValue)
                            + " dbm";
                    LogUtil.i("     " + bcnValuePrintStr);
                }
            }
        }
    }
    //******************************************************************************************************************
    private void tripReportDataDecodeFromBinary(byte[] tripReportValueBa) {
        long tempValue;
        int cPos;
        int tripStartTime, tripEndTime;
        double tripFuelConsumptionStart, tripFuelConsumptionEnd;
        StringBuilder tripReportStr;
        double my_gallon = 11.024;

        if (tripReportValueBa.length != 49) {
            return;
        }
        cPos = 0;
        // Trip report
        //    - Start time
        //    - End time
        //    - Start latitude
        //    - Start longitude
        //    - End latitude
        //    - End longitude
        //    - Start mileage (m)
        //    - End mileage (m)
        //    - Start fuel consumption
        //    - End fuel consumption
        //    - Idle time (seconds)
        //    - Max speed (Km/h)
        //    - Max RPM

        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        final DecimalFormat fuelUsageFormat = new DecimalFormat("#.####");
        final DecimalFormat gpsFormat = new DecimalFormat("#.######");
        tripReportStr = new StringBuilder();
        tripReportStr.append("\n     Trip report data:");

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        tripStartTime = (int) tempValue & 0x7fffffff; //seconds
        if (tripStartTime == 0) {
            tripReportStr.append("\n          Start time: Unknown");
        } else {
            tripReportStr.append("\n          Start time: " +
                    new DateTime(2000, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"))
                            .plusSeconds(tripStartTime).toString()
            );
        }

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        tripEndTime = (int) tempValue & 0x7fffffff; //seconds
        if (tripEndTime == 0) {
            tripReportStr.append("\n          End time: Unknown");
        } else {
            tripReportStr.append("\n          End time: " +
                    new DateTime(2000, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"))
                            .plusSeconds(tripEndTime).toString()
            );
        }

        tripReportStr.append("\n          Start latitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;
        tripReportStr.append("\n          Start longitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;
        tripReportStr.append("\n          End latitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;
        tripReportStr.append("\n          End longitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        tripReportStr.append("\n          Start mileage: " + (decimalFormat.format((double) tempValue / 1000)) + " Km");

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        tripReportStr.append("\n          End mileage: " + (decimalFormat.format((double) tempValue / 1000)) + " Km");

        // one byte is skipped before the fuel values
        cPos++;
        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value (1/10000)
        cPos += 4;
        tripFuelConsumptionStart = (double) tempValue / 10000 / my_gallon;
        tripReportStr.append("\n          Start fuel consumption: " + fuelUsageFormat.format(tripFuelConsumptionStart) + " (L)");

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value (1/10000)
        cPos += 4;
        tripFuelConsumptionEnd = (double) tempValue / 10000 / my_gallon;
        tripReportStr.append("\n          End fuel consumption: "
                + fuelUsageFormat.format(tripFuelConsumptionEnd) + " (L)"
        );

        //---------------------------------------------------------------------------------------------------
        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //Idle time
        cPos += 4;
        tripReportStr.append("\n          Idle seconds: " + tempValue + " seconds");

        tempValue = getIntValue(tripReportValueBa, cPos, 2, false);
        cPos += 2;
        tripReportStr.append("\n          Maximum speed: " + (decimalFormat.format((double) tempValue)) + " Km/h");

        tempValue = getIntValue(tripReportValueBa, cPos, 2, false);
        cPos += 2;
        tripReportStr.append("\n          Maximum RPM: " + (decimalFormat.format((double) tempValue)) + " rpm");

        LogUtil.i("     " + tripReportStr);
        //****************************** Decode Trip Report *******************************
    }

    // **************************** Text(Commands) data decode functions ****************************
    private void decode_TIM(String timeStr) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").withZone(DateTimeZone.forID("UTC"));
        DateTime deviceTime = dtf.parseDateTime(timeStr);
        blackBoxValues.blackBoxDate = dateFormat.print(deviceTime);
        LogUtil.i("     " + eldAobrdStr + " Device Time clock: " + blackBoxValues.blackBoxDate);
    }

    private void decode_STT(String sttStr) {
        String printStrDevice, printStrAlarm;
        int bitValue;
        String[] printStrDeviceArray = {"Power cut", "Moving", "Over speed", "Jamming", "Geo-fence alarming", "Immobolizer",
                "ACC", "Input high level", "Input mid level", "Engine", "Panic", "OBD alarm",
                "Course rapid change", "Speed rapid change", "Bluetooth connection", "OBDII connection"};
        String[] printStrAlarmArray = {"Power cut", "Moved", "Over speed", "Jamming", "Geo-fence", "Towing",
                "Input low", "Input high", "Reserved", "Reserved", "Panic", "OBD",
                "Reserved", "Reserved", "Accident", "Battery low"};
        int sttValue;
        int alarmValue;
        String[] sttAlarmArray;

        sttAlarmArray = sttStr.split(";");
        if (sttAlarmArray.length != 2) {
            return;
        }
        LogUtil.i("     STT(Device status and Alarms triggered):");

        sttValue = Integer.parseInt(sttAlarmArray[0], 16);
        alarmValue = Integer.parseInt(sttAlarmArray[1], 16);

        printStrDevice = "Status:";
        LogUtil.i(printStrDevice);
        for (int i = 0; i < 16; i++) {
            bitValue = (short) (1 << i) & (sttValue);
            printStrDevice = "[Bit " + i + "]: " + ((bitValue != 0) ? "1" : "0") + "--" + printStrDeviceArray[i];
            printStrDevice = "     " + printStrDevice;
            LogUtil.i(printStrDevice);
            // Jamming
            if (i == 3) {
                jamming = (bitValue != 0) ? 1 : 0;
            }
            // Moving
            if (i == 1) {
                movingStatus = (bitValue != 0) ? 1 : 0;
            }
            // Engine
            if (i == 9) {
                engineStatus = (bitValue != 0) ? 1 : 0;
            }
        }

        printStrAlarm = "Alarm:";
        LogUtil.i(printStrAlarm);
        for (int i = 0; i < 16; i++) {
            bitValue = (short) (1 << i) & (alarmValue);
            printStrAlarm = "[Bit " + i + "]: " + ((bitValue != 0) ? "1" : "0") + "--" + printStrAlarmArray[i];
            printStrAlarm = "     " + printStrAlarm;
            LogUtil.i(printStrAlarm);
        }
        appUtil.setSetting(context, "ULBotech_MovingStatus", Integer.toString(movingStatus));
        appUtil.setSetting(context, "ULBotech_EngineStatus", Integer.toString(engineStatus));
    }

    private void decode_FUL(String fulStr) {
        double myGallon = 11.024;
        totalFuelUsed = Double.parseDouble(fulStr);
        totalFuelUsed = totalFuelUsed / 10000 / myGallon;
        final DecimalFormat fuelUsageFormat = new DecimalFormat("#.####");
        LogUtil.i("     Fuel consumed: " + fuelUsageFormat.format(totalFuelUsed) + " (L)");
        blackBoxValues.totalFuelUsed = totalFuelUsed;
    }

    private void decode_ADC(String adcStr) {
        String[] adcArray;
        int adcChannel;
        String adcValueOutput;
        int adcValueOutputCount;
        String[] adcValueOutputArray = {"Car Battery", "Device Temp.", "Inner Battery", "Input voltage"};
        String[] adcValueUnit = {"(V)", "(Celsius)", "(V)", "(V)"};
        adcArray = adcStr.split(";");
        if (adcArray.length % 2 != 0) return;
        LogUtil.i("Analog value:");
        for (int i = 0; i < adcArray.length / 2; i++) {
            LogUtil.i("     decode_ADC() -> for loop");
            adcValueOutput = "";
            adcChannel = Integer.parseInt(Integer.toString(i));
            if (Integer.toString(adcChannel).equals(adcArray[i * 2])) {
                adcValueOutputCount = adcValueOutputArray.length;
                adcValueOutput = adcChannel + ": " + adcArray[i * 2 + 1] + adcValueUnit[adcChannel] + "--"
                        + ((adcChannel < adcValueOutputCount) ? (adcValueOutputArray[adcChannel]) : ("Unknown"));
                LogUtil.i("     " + adcValueOutput);
            }
        }
    }

    private void decode_GFS(String gfsStr) {
        String[] gfStatusGry;
        String printStrGf, gfStatusStr, gfAlarmStr;
        long gfStatusValue, gfAlarmValue;
        long bitValue;
        gfStatusGry = gfsStr.split(";");
        if (gfStatusGry.length != 2) {
            return;
        }
        LogUtil.i("     Geo-fence:");

        int gfStatusBits = 32;
        gfStatusStr = gfStatusGry[0];
        gfAlarmStr = gfStatusGry[1];
        gfStatusValue = Long.parseLong(gfStatusStr, 16);
        gfAlarmValue = Long.parseLong(gfAlarmStr, 16);
        LogUtil.i("     Status (I: Inside the fence, O: Outside the fence or no fence set):");
        for (int i = 0; i < gfStatusBits / 2; i++) {
            bitValue = (1 << i) & (gfStatusValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "I" : "O");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
        for (int i = (gfStatusBits / 2); i < gfStatusBits; i++) {
            bitValue = (1 << i) & (gfStatusValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "I" : "O");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
        LogUtil.i("     Alarm (Y: Alarm triggered in fence, N: No alarm triggered in fence):");
        for (int i = 0; i < gfStatusBits / 2; i++) {
            bitValue = (1 << i) & (gfAlarmValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "Y" : "N");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
        for (int i = (gfStatusBits / 2); i < gfStatusBits; i++) {
            bitValue = (1 << i) & (gfAlarmValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "Y" : "N");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
    }

    private void decode_MGR(String mgrStr) {
        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        if(odometerUnit.equals("Mi")){
            mileage = Double.parseDouble(mgrStr) * 0.000621371;
        }else{
            mileage = Double.parseDouble(mgrStr) / 1000;
        }
        LogUtil.i("     Mileage: " + decimalFormat.format(mileage) + " " + odometerUnit);
    }

    private void decode_MGS(String mgsStr) {
        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        double mileage;
        if(odometerUnit.equals("Mi")){
            mileage = Double.parseDouble(mgsStr) * 0.000621371;
        }else{
            mileage = Double.parseDouble(mgsStr) / 1000;
        }
        LogUtil.i("     Mileage: " + decimalFormat.format(mileage) + " " + odometerUnit);
    }

    private void decode_OBD(String obdStr) {
        if (obdStr.length() % 2 != 0) {
            return;
        }
        LogUtil.i("     OBDII:");
        byte[] obdValueByteArray = BlackBoxUtils.hexStringToByteArray(obdStr);
        obdDataDecode(obdValueByteArray);
    }

    @SuppressLint("NewApi")
    private void obdDataDecode(byte[] obdDataBa) {
        int cPos;
        int obdPidLength;
        byte[] obdValue;
        int obdSerialNumber;
        int obdServiceId;
        int wrongHeaderCount;
        cPos = 0;
        wrongHeaderCount = 0;
        while (cPos < obdDataBa.length) {
            obdSerialNumber = (obdDataBa[cPos] & 0xff) >> 4 & 0x0f;
            if ((cPos + obdSerialNumber) > obdDataBa.length) {
                break;
            }
            //Head byte: [Record length, 4-bit] [Service id, 4-bit]
            if ((obdSerialNumber < 3) || (obdSerialNumber > 8)) {
                wrongHeaderCount++;
                if (wrongHeaderCount <= 2) {
                    cPos += obdSerialNumber;
                    continue;
                } else {
                    logger.info("     Wrong OBD Data(Discarding...)");
                    break; // Discard wrong pattern(OBD data)
                }
            }
            obdServiceId = (obdDataBa[cPos] & 0xff) & 0x0f;
            switch (obdServiceId) {
                case 0x01:
                case 0x02:
                    obdPidLength = 2; //[head byte + PID byte]
                    obdValue = Arrays.copyOfRange(obdDataBa, cPos + obdPidLength, cPos + obdSerialNumber);
                    int obdPidId = obdDataBa[cPos + 1] & 0xff;
                    obdService0102Decode(obdValue, obdServiceId, obdPidId);
                    break;
                case 0x03:
                    obdPidLength = 1;//[head byte]
                    obdValue = Arrays.copyOfRange(obdDataBa, cPos + obdPidLength, cPos + obdSerialNumber);
                    obdService03Decode(obdValue);
                    break;
            }
            cPos += obdSerialNumber;
            // a valid record resets the wrong header count
            wrongHeaderCount = 0;
        }
    }


    private void obdService0102Decode(byte[] rsp, int mode, int pid){
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        StringBuilder sb = new StringBuilder();
        switch (pid){
            case 0x01:
                if (rsp.length != 4)
                    return;
                sb.append(mode + "," + pid + ": " + "DTC_CNT: " + ((rsp[0] & 0xFF) & 0x7F)
                        + " MIL: " + ((((rsp[0] & 0xFF) & 0x80) != 0) ? "ON" : "OFF"));
                sb.append("\nMIS_SUP:" + ((((rsp[1] & 0xFF) & 0x01) != 0) ? "YES" : "NO")
                        + ", FUEL_SUP: " + ((((rsp[1] & 0xFF) & 0x02) != 0) ? "YES" : "NO")
                        + ", CCM_SUP: " + ((((rsp[1] & 0xFF) & 0x04) != 0) ? "YES" : "NO")
                        + ", MIS_RDY: " + ((((rsp[1] & 0xFF) & 0x10) != 0) ? "YES" : "NO")
                        + ", FUEL_RDY: " + ((((rsp[1] & 0xFF) & 0x20) != 0) ? "YES" : "NO")
                        + ", CCM_RDY: " + ((((rsp[1] & 0xFF) & 0x40) != 0) ? "YES" : "NO"));
                sb.append("\nCAT_SUP:" + ((((rsp[2] & 0xFF) & 0x01) != 0) ? "YES" : "NO")
                        + ", HCAT_SUP: " + ((((rsp[2] & 0xFF) & 0x02) != 0) ? "YES" : "NO")
                        + ", EVAP_SUP: " + ((((rsp[2] & 0xFF) & 0x04) != 0) ? "YES" : "NO")
                        + ", AIR_SUP: " + ((((rsp[2] & 0xFF) & 0x08) != 0) ? "YES" : "NO")
                        + ", ACRF_SUP: " + ((((rsp[2] & 0xFF) & 0x10) != 0) ? "YES" : "NO")
                        + ", O2S_SUP: " + ((((rsp[2] & 0xFF) & 0x20) != 0) ? "YES" : "NO")
                        + ", HTR_SUP: " + ((((rsp[2] & 0xFF) & 0x40) != 0) ? "YES" : "NO")
                        + ", EGR_SUP: " + ((((rsp[2] & 0xFF) & 0x80) != 0) ? "YES" : "NO"));
                sb.append("\nCAT_RDY: " + ((((rsp[3] & 0xFF) & 0x01) != 0) ? "YES" : "NO")
                        + ", HCAT_RDY: " + ((((rsp[3] & 0xFF) & 0x02) != 0) ? "YES" : "NO")
                        + ", EVAP_RDY: " + ((((rsp[3] & 0xFF) & 0x04) != 0) ? "YES" : "NO")
                        + ", AIR_RDY: " + ((((rsp[3] & 0xFF) & 0x08) != 0) ? "YES" : "NO")
                        + ", ACRF_RDY: " + ((((rsp[3] & 0xFF) & 0x10) != 0) ? "YES" : "NO")
                        + ", O2S_RDY: " + ((((rsp[3] & 0xFF) & 0x20) != 0) ? "YES" : "NO")
                        + ", HTR_RDY: " + ((((rsp[3] & 0xFF) & 0x40) != 0) ? "YES" : "NO")
                        + ", EGR_RDY: " + ((((rsp[3] & 0xFF) & 0x80) != 0) ? "YES" : "NO"));
                break;
            case 0x04:      //Calculated Load Value
                if (rsp.length != 1)
                    return;
                sb.append(mode + "," + pid + ": " + decimalFormat.format((rsp[0] & 0xFF) * 100.0 / 255.0)
                        + "--Calculated LOAD Value");
                break;
            case 0x05:      //Engine Coolant Temperature
                if (rsp.length != 1)
                    return;
                sb.append(mode + "," + pid + ": " + ((rsp[0] & 0xFF) - 40) + "Celsius"
                        + "--Engine Coolant Temperature");
                break;
            case 0x06:      //Short Term Fuel Trim Bank 1 & Bank 2
                if (rsp.length == 1) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank2: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else
                    return;
                break;
            case 0x07:      //Long Term Fuel Trim Bank 1 & Bank 2
                if (rsp.length == 1) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank2: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else
                    return;
                break;
            case 0x08:      //Short Term Fuel Trim Bank 2 & Bank 4
                if (rsp.length == 1) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank4: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else
                    return;
                break;
            case 0x09:      //Long Term Fuel Trim Bank 2 & Bank 4
                if (rsp.length == 1) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank4: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else
                    return;
                break;
            case 0x0A:      //Fuel Rail Pressure
                if (rsp.length != 1)
                    return;
                sb.append(mode + "," + pid + ": " + (rsp[0] & 0xFF) * 3 + "kPa"
                        + "--Fuel Rail Pressure");
                break;
            case 0x0B:      //Intake Manifold Absolute Pressure
                if (rsp.length != 1)
                    return;
                sb.append(mode + "," + pid + ": " + (rsp[0] & 0xFF) + "kPa"
                        + "--Intake Manifold Absolute Pressure");
                break;
            case 0x0C:      //Engine RPM
                if (rsp.length != 2)
                    return;
                if(blackBoxValues.isIgnitionOff){
                    engineRpm = 0;
                } else{
                    engineRpm = ((rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF)) / 4.0;
                }

                sb.append(mode + "," + pid + ": " + decimalFormat.format(engineRpm) + " rpm"
                        + "--Engine RPM");
                blackBoxValues.rpm = engineRpm;
                break;
            case 0x0D:      //Vehicle Speed
                if (rsp.length != 1)
                    return;
                if(blackBoxValues.isIgnitionOff){
                    vehicleSpeed_OBDII = 0;
                } else{
                    vehicleSpeed_OBDII = rsp[0] & 0xFF;
                }

                if (mileageUnit.equals("Mi/h"))
                    vehicleSpeed_OBDII = vehicleSpeed_OBDII * 0.621371;
                sb.append(mode + "," + pid + ": " + vehicleSpeed_OBDII + " " + mileageUnit
                        + "--Vehicle Speed");
                break;
            case 0x0E:      //Timing Advance
                if (rsp.length != 1)
                    return;
                decimalFormat = new DecimalFormat("#.#");
                sb.append(mode + "," + pid + ": " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 2)
                        + " degree" + "--Ignition Timing Advance for #1 Cylinder");
                break;
            case 0x0F:      //Intake Air Temperature
                if (rsp.length != 1)
                    return;
                int airTemp = (rsp[0] & 0xFF) - 40;
                sb.append(mode + "," + pid + ": " + airTemp + " Celsius"
                        + "--Intake Air Temperature");
                break;
            case 0x10:      //Air Flow Rate from Mass Air Flow Sensor
                if (rsp.length != 2)
                    return;
                double airFlow = ((rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF)) / 100.0;
                sb.append(mode + "," + pid + ": " + decimalFormat.format(airFlow) + " g/s"
                        + "--Air Flow Rate from Mass Air Flow Sensor");
                break;
            case 0x11:      //Absolute Throttle Position
                if (rsp.length != 1)
                    return;
                double throttlePos = (rsp[0] & 0xFF) * 100.0 / 255.0;
                sb.append(mode + "," + pid + ": " + decimalFormat.format(throttlePos) + " %"
                        + "--Absolute Throttle Position");
                break;
            case 0x21:      //Distance Travelled While MIL is Activated
                if (rsp.length != 2)
                    return;
                distanceMilActivated = (rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF);
                if (odometerUnit.equals("Mi")) {
                    distanceMilActivated = distanceMilActivated * 0.621371;
                    sb.append(mode + "," + pid + ": " + distanceMilActivated + " Mi"
                            + "--Distance Travelled While MIL is Activated");
                }else {
                    sb.append(mode + "," + pid + ": " + distanceMilActivated + " Km"
                            + "--Distance Travelled While MIL is Activated");
                }
                break;
            case 0x2F:      //Fuel Level
                if (rsp.length != 1)
                    return;
                fuelLevel = (rsp[0] & 0xFF) * 100.0 / 255;
                sb.append(mode + "," + pid + ": " + decimalFormat.format(fuelLevel) + " %"
                        + "--Fuel level");

                blackBoxValues.fuelLevel = fuelLevel;
                break;
            case 0x31:      //Distance Travelled Since Codes Cleared
                if (rsp.length != 2)
                    return;
                distanceCodeCleared = (rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF);
                if (odometerUnit.equals("Mi")) {
                    distanceCodeCleared = distanceCodeCleared * 0.621371;
                    sb.append(mode + "," + pid + ": " + distanceCodeCleared + " Mi"
                            + "--Distance Travelled While MIL is Activated");
                }else
                    sb.append(mode + "," + pid + ": " + distanceCodeCleared + " Km"
                            + "--Distance Travelled While MIL is Activated");
                break;
            default:
                StringBuilder strResponse = new StringBuilder();
                for (byte b : rsp) {
                    LogUtil.i("     " + "Appending hex");
                    strResponse.append(String.format("%02X", b));
                }
                sb.append(mode + "," + pid + ": " + strResponse);
        }
        LogUtil.i("     " + sb);
    }

    private void obdService03Decode(byte[] rsp){
        int startIndex = (rsp.length % 2 != 0) ? 1 : 0; //如果rsp.length是奇数，有1字节的DTC count
        StringBuilder sb = new StringBuilder();
        final String[] dtcPrefixes = {"P", "C", "B", "U"};
        for(int i = 0; i < rsp.length / 2; i++){
            //mask each byte from negative to positive
            LogUtil.i("     " + "obdService03Decode() -> for loop");
            int byte1 = rsp[startIndex + 2*i] & 0xFF;
            int byte2 = rsp[(startIndex + 2*i) + 1] & 0xFF;
            if (byte1 != 0 || byte2 != 0) { //skip empty trouble code slots
                sb.append(dtcPrefixes[(byte1 >> 6) & 3]);
                sb.append(byte1 & 0x3F);
                sb.append("/");
                sb.append(byte2);
            }
        }
        LogUtil.i("     " + "[03]: " + (sb.length() > 0 ? sb.substring(0, sb.length() - 1) : ""));
    }

    private void decode_OAL(String strContent){

        if (strContent.length() % 2 != 0)
            return;

        LogUtil.i("     " + "OBDII Alarm:");
        byte[] canData = BlackBoxUtils.hexStringToByteArray(strContent);
        obdDataDecode(canData);
    }

    private void decode_HVD(String strContent){

        if (strContent.length() % 2 != 0)
            return;

        LogUtil.i("    " + "J1708:");
        byte[] canData = BlackBoxUtils.hexStringToByteArray(strContent);
        J1708DataDecode(canData);
    }

    @SuppressLint("NewApi")
    private void J1708DataDecode(byte[] buf){
        if(protocolDescription.contains("J1939") && !protocolDescription.contains("J1708"))
            protocolDescription += "(J1708)";
        int cnt = 0;
        while (cnt < buf.length){
            int dataLen = buf[cnt] & 0xFF & 0x3F;
            int param = ((buf[cnt] & 0xFF) >> 6) & 0x03;
            if (cnt + dataLen >= buf.length)//data over range
                break;
            if (dataLen < 2 || dataLen > 22 || param == 0) {//invalid data
                cnt += (dataLen+1);
                continue;
            }
            if (param == 1){
                J1708MidDecode(Arrays.copyOfRange(buf, cnt + 1, cnt + 1 + dataLen));
            }else {
                int pid = buf[cnt + 1] & 0xFF;
                if(param == 3)
                    pid += 256;
                J1587PidDecode(Arrays.copyOfRange(buf, cnt + 2, cnt + 2 + dataLen - 1), pid);
            }
            cnt += (dataLen + 1);
        }
    }

    private void J1708MidDecode(byte[] message){
        StringBuilder strResponse = new StringBuilder();
        for (int i = 1; i < message.length; i++) { // skip message id in response
            LogUtil.i("     " + "J1708MidDecode() -> Appending hex");
            strResponse.append(String.format("%02X", message[i]));
        }
        String strContent = "MID" + (message[0] & 0xFF) + ": " + strResponse.toString().toUpperCase(Locale.US);
        LogUtil.i("     " + strContent);
    }

    private void J1587PidDecode(byte[] buf, int pid){
        DecimalFormat decimalFormat;
        String strContent;
        switch (pid) {
            case 84: // 54 -- Road Speed
                vehicleSpeed_J1708 = (buf[0] & 0xFF) * 0.805;   //unit:km/h
                if (mileageUnit.equals("Mi/h"))
                    vehicleSpeed_J1708 = vehicleSpeed_J1708 * 0.621371;
                decimalFormat = new DecimalFormat("#.###");
                strContent = "PID" + pid + ": " + decimalFormat.format(vehicleSpeed_J1708)
                        + " " + mileageUnit + " --Road speed";
                break;
            case 96: // 60 -- Fuel Level
                decimalFormat = new DecimalFormat("#.#");
                fuelLevel = (buf[0] & 0xFF) * 0.5;
                strContent = "PID" + pid + ": " + decimalFormat.format(fuelLevel) + " %--Fuel Level";

                blackBoxValues.fuelLevel = fuelLevel;
                break;
            case 110: // 6E -- Engine Coolant Temperature
                strContent = "PID" + pid + ": " + (buf[0] & 0xFF) + " Fahrenheit" + "--Engine Coolant Temperature";
                break;
            case 190: // BE -- Engine speed
                engineRpm = getIntValue(buf, 0, 2, false) * 0.25;
                decimalFormat = new DecimalFormat("#.##");
                strContent = "PID" + pid + ": " + decimalFormat.format(engineRpm) + " RPM--Engine speed";

                blackBoxValues.rpm = engineRpm;
                break;
            case 245: // F5 -- Total Vehicle Distance
                totalVehicleDistance = getIntValue(buf, 0, 4, true) * 0.161;
                if (odometerUnit.equals("Mi"))
                    totalVehicleDistance = totalVehicleDistance * 0.621371;
                decimalFormat = new DecimalFormat("#.###");
                strContent = "PID" + pid + ": " + decimalFormat.format(totalVehicleDistance)
                        + " " + odometerUnit + "--Total Vehicle Distance";
                break;
            default:
                StringBuilder strResponse = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    LogUtil.i("     " + "J1587PidDecode() -> default -> Appending hex");
                    strResponse.append(String.format("%02X", buf[i]));
                }
                strContent = "PID" + pid + ": " + strResponse.toString().toUpperCase(Locale.US);
        }
        LogUtil.i("     " + strContent);
    }

    private void decode_CAN(String strContent){

        if (strContent.length() % 2 != 0)
            return;

        LogUtil.i("     " + "J1939:");
        byte[] canData = BlackBoxUtils.hexStringToByteArray(strContent);
        J1939DataDecode(canData);
    }


    @SuppressLint("NewApi")
    private void J1939DataDecode(byte[] raw) {
        int size, start, end;
        int totalLength = 0;
        byte[] data;

        while (totalLength < raw.length) {
            size = raw[totalLength] & 0xFF;//Length of Data
            if (totalLength + size + 1 > raw.length) {
                //The record is incomplete
                break;
            } else if (size < 4 || (raw[totalLength + 1] & 0xFF) != 0) {
                totalLength += size + 1;//Go to the next record
                continue;
            } else {
                //Type ID
                int ID = (raw[totalLength + 3] & 0xFF) | ((raw[totalLength + 2] & 0xFF) << 8);

                start = totalLength + 4;
                end = start + size - 3;
                //Data
                data = Arrays.copyOfRange(raw, start, end);
                J1939PgnDecode(data, ID);//Decode J1939
                totalLength += size + 1;//Go to the next data
            }
        }
    }

    private void J1939PgnDecode(byte[] data, int ID) {

        String str = "";//Stored data

        DecimalFormat df = new DecimalFormat("#.###");
        switch (ID) {
            case 0x00FD09://PGN64777: High Resolution Fuel Consumption -- liters
                totalFuelUsed = getIntValue(data, 4, 4, true) * 0.001;
                str = "PGN" + ID + ": " + new DecimalFormat("#.##").format(totalFuelUsed)
                        + " L--High Resolution Fuel Consumption";
                blackBoxValues.totalFuelUsed = totalFuelUsed;
                break;
            case 0x00FE48://PGN65096: Wheel-based Speed and Distance
                double wheelSpeed = getIntValue(data, 1, 2, true) * 0.001;
                vehicleSpeed_65096 = mileageUnit.equals("Mi/h") ? wheelSpeed * 2.236936 : wheelSpeed * 3.6;
                String wheelSpeedStr = "PGN" + ID + ": " + vehicleSpeed_65096 + " " + mileageUnit + "--Wheel-based Speed";
                double wheelDistance = getIntValue(data, 2, 4, true) * 0.001;
                str = "PGN" + ID + ": " + (odometerUnit.equals("Mi") ? wheelDistance * 0.000621371 : wheelDistance / 1000.0)
                        + " " + odometerUnit + "--Wheel-based Distance";
                break;
            case 0x00FEF2:// PGN65266: Fuel Rate -- L/h
                double fuelRate = getIntValue(data, 0, 2, true) * 0.05;
                DecimalFormat fuelRateDecimal = new DecimalFormat("#.##");
                str = "PGN" + ID + ": " + fuelRateDecimal.format(fuelRate) + " L/h--Fuel rate";
                blackBoxValues.engineFuelRate = fuelRate;
                break;
            case 0x00FEE9://PGN65257: Fuel Consumption -- liters
                totalFuelUsed = getIntValue(data, 4, 4, true) * 0.5;
                str = "PGN" + ID + ": " + df.format(totalFuelUsed) + " L--Total fuel used";
                break;
            case 0x00F004://PGN61444:Electronic Engine Controller 1 Engine speed -- RPM
                engineRpm = getIntValue(data, 3, 2, true) * 0.125;
                str = "PGN" + ID + ": " + df.format(engineRpm) + " RPM--Engine speed";
                blackBoxValues.rpm = engineRpm;
                break;
            case 0x00F003://PGN61443:Electronic Engine Controller 2 Accelerator Pedal Position 1 -- %
                DecimalFormat df0 = new DecimalFormat("#.#");
                str = "PGN" + ID + ": " + df0.format((data[1] & 0xFF) * 0.4) + " %--Accelerator Pedal Position";
                break;
            case 0x00FECA://PGN65226:Active DTCs
                str = "PGN" + ID + ":--(DM1)Active DTCs and lamp status information\n" + J1939DtcsDecode(data);
                break;
            case 0x00FECB://PGN65227:Previously Active DTCs
                str = "PGN" + ID + ":--(DM2)Previously active DTCs and lamp status information\n" + J1939DtcsDecode(data);
                break;
            case 0x00FEEE://PGN65262: Engine Coolant Temperature  -- deg C
                str = "PGN" + ID + ": " + df.format((data[0] & 0xFF) - 40.0) + " deg C--Engine Coolant Temperature";
                break;
            case 0x00FEFC://PGN65276: Dash Display PGN   -- Fuel Level
                fuelLevel = (data[1] & 0xFF) * 0.4;// The unit: %
                str = "PGN" + ID + ": " + df.format(fuelLevel) + " %--Fuel Level";
                break;
            case 0x00FEF1:// PGN65265 -- Vehicle speed in Km/h
                vehicleSpeed_65265 = getIntValue(data, 1, 2, true) / 256.0;
                if (vehicleSpeed_65265 >= 255) {//If speed >= 255, regard it as invalid
                    vehicleSpeed_65265 = 0;
                }
                //When jamming is flagged and speed <= 0, use speed from GPS.
                if (jamming == 1 && vehicleSpeed_65265 <= 0) {
                    vehicleSpeed_65265 = gpsSpeed;
                    double gpsSpeedMPH = 0;
                    if (mileageUnit.equals("Mi/h")) {
                        gpsSpeedMPH = gpsSpeed * 0.621371;
                        vehicleSpeed_65265 *= 0.621371;//Convert Km/h to MPH
                    }
                    str = "PGN" + ID + ": " + vehicleSpeed_65265 + " " + mileageUnit + "--Vehicle speed\nGPS Speed: "
                            + gpsSpeedMPH + " " + mileageUnit;
                }
                else {
                    if (mileageUnit.equals("Mi/h")) {
                        vehicleSpeed_65265 *= 0.621371;//Convert Km/h to MPH
                    }
                    str = "PGN" + ID + ": " + vehicleSpeed_65265 + " " + mileageUnit + "--Vehicle speed";
                }
                break;
            case 0x00FEE0://PGN65248:Vehicle Distance
                lowResolutionTotalVehicleDistance = getIntValue(data, 4, 4, true) * 0.125;

                if (odometerUnit.equals("Mi")) {
                    lowResolutionTotalVehicleDistance *= 0.621371;
                } else {
                    lowResolutionTotalVehicleDistance /= 1000;
                }
                DecimalFormat lowResolutionTotalVehicleDistanceDecimal = new DecimalFormat("#.##");
                str = "PGN" + ID + ": " + lowResolutionTotalVehicleDistanceDecimal.format(lowResolutionTotalVehicleDistance)
                        + " " + odometerUnit + "--Low Resolution Vehicle Distance";
                LogUtil.i("     Mileage(Low Resolution): " + lowResolutionTotalVehicleDistanceDecimal.format(lowResolutionTotalVehicleDistance) + " " + odometerUnit);
                break;
            case 0x00FEE5://PGN65253: Total Engine Hours
                double totalEngineHours = getIntValue(data, 0, 4, true) * 0.05;// Unit: Hour
                str = "PGN" + ID + ": " + new DecimalFormat("#.##").format(totalEngineHours) + " Hours--Total Engine Hours";
                blackBoxValues.totalEngineHours = totalEngineHours;
                break;
            case 0x00FEC1://PGN65217: High Resolution Vehicle Distance
                highResolutionTotalVehicleDistance = getIntValue(data, 0, 4, true) * 5;

                if (odometerUnit.equals("Mi")) {
                    highResolutionTotalVehicleDistance *= 0.000621371;
                } else {
                    highResolutionTotalVehicleDistance /= 1000;
                }
                DecimalFormat highResolutionTotalVehicleDistanceDecimal = new DecimalFormat("#.##");
                str = "PGN" + ID + ": " + highResolutionTotalVehicleDistanceDecimal.format(highResolutionTotalVehicleDistance)
                        + " " + odometerUnit + "--High Resolution Vehicle Distance";
                LogUtil.i("     Mileage(High Resolution): " + highResolutionTotalVehicleDistanceDecimal.format(highResolutionTotalVehicleDistance) + " " + odometerUnit);
                break;
            case 0x00FEEC://PGN65260: Vehicle Identification Number
                String newData = BlackBoxUtils.bytesTo_ASCII(data);
                if (!Utils.isEmpty(newData)) {
                    LogUtil.i("     " + eldAobrdStr + " Plug-in stream VIN = " + newData);
                    blackBoxValues.VIN = newData.replaceAll("[^a-zA-Z0-9]+", "").toUpperCase(Locale.US);
                    if (!blackBoxValues.VIN.equals("")) {
                        str = "PGN" + ID + ": " + blackBoxValues.VIN + " --Vehicle Identification Number";
                    }
                    LogUtil.i("     VIN After Replacing Special Characters = " + blackBoxValues.VIN);
                } else {
                    LogUtil.i("     " + eldAobrdStr + " Plug-in stream VIN is null. ");
                }
                break;
            default:// log hex data
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    LogUtil.i("     J1939PgnDecode() -> default -> Appending hex");
                    sb.append(String.format("%02X", data[i]));
                }
                str = "PGN" + ID + ": " + sb.toString().toUpperCase(Locale.US);
                break;
        }

        LogUtil.i("     " + str);
    }

    private String J1939DtcsDecode(byte[] data) {
        StringBuilder str = new StringBuilder();
        if (data.length < 7) {
            return str.toString();
        }
        String[] MIL = new String[]{"OFF", "ON", "Unknown", "Unknown"};
        str.append("MIL: ").append(MIL[((int) data[0] & 0xFF) >> 6 & 0x03]);
        str.append("RSL: ").append(MIL[((int) data[0] & 0xFF) >> 4 & 0x03]);
        str.append("AWL: ").append(MIL[((int) data[0] & 0xFF) & 0x03]);
        str.append("PL: ").append(MIL[((int) data[0] & 0xFF) >> 2 & 0x03]);

        int DTCCount = (data.length - 2) / 4;
        for (int DTCIndex = 0; DTCIndex < DTCCount; DTCIndex++) {
            LogUtil.i("     J1939DtcsDecode() -> for loop");
            str.append("\nDTC" + DTCIndex + ":");
            long ID = getIntValue(data, DTCIndex * 4 + 2, 4, true);
            str.append("\nSPN: " + ((ID >> 13) & 0x7ffff));
            str.append("\nFMI: " + ((ID >> 8) & 0x1f));
            str.append("\nOC: " + (ID & 0x7f));
        }
        return str.toString();
    }

    private int crc16ccitt_xmodem(byte[] arr) {
        int crc = 0;
        for (byte b : arr) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= 4129; // 0x1021;
                }
            }
        }
        return (crc & 0xFFFF);
    }

    private int crc16ccitt_xmodem(byte[] arr, int size) {
        short crc = 0;
        for (int i = 0; i < size; i++) {
            crc = (short) (crc ^ (byte) (arr[i] << 8));
            int crcBits = 8;
            while (crcBits > 0) {
                if ((crc & 0x8000) > 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc = (short) (crc << 1);
                }
                crcBits--;
            }
        }
        return crc;
    }

    @SuppressLint("NewApi")
    private byte[] dataAcknowledgement(byte[] payload, int packageNumber, String printable, String hasMark) {
        ArrayList byteList = new ArrayList<>();

        try {
            int PATTERN_INT_FORMAT = Integer.parseInt("0" + hasMark + "1" + printable, 2);
            byte PATTERN_byte_FORMAT = (byte) PATTERN_INT_FORMAT;
            int PAYLOAD_CRC = crc16ccitt_xmodem(payload);
            short S_PAYLOAD_CRC = (short) PAYLOAD_CRC;

            // Add pattern & mark to byte array
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(new byte[]{PATTERN_byte_FORMAT}))));

            // Add message counter and message length to byte array
            String messageCounter = BlackBoxUtils.toBinary(packageNumber, 4);
            String messageLengthInBinary = BlackBoxUtils.toBinary(2, 12);
            String combination = messageCounter + messageLengthInBinary;

            int S_MESSAGE_COUNTER_MESSAGE_LENGTH = Integer.parseInt(combination, 2);
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE = ByteBuffer.allocate(4).putInt(S_MESSAGE_COUNTER_MESSAGE_LENGTH).array();
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES = Arrays.copyOfRange(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length - 2, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length);
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES))));


            byte[] PAYLOAD_CRC_BYTE = ByteBuffer.allocate(2).putShort(S_PAYLOAD_CRC).array();
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(PAYLOAD_CRC_BYTE))));

            // Calculate CRC
            int TOTAL_CRC = crc16ccitt_xmodem(BlackBoxUtils.listToByteArray(byteList));
            byte[] TOTAL_CRC_BYTE = ByteBuffer.allocate(2).putShort((short) TOTAL_CRC).array();

            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(TOTAL_CRC_BYTE))));
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [dataAcknowledgement] " + e.getMessage());
        }
        return BlackBoxUtils.listToByteArray(byteList);
    }

    @SuppressLint("NewApi")
    private byte[] commandDataPackage(String command, int packageNumber) {
        ArrayList byteList = new ArrayList<>();

        try {
            byte[] PAYLOAD = command.getBytes("UTF-8");//Command bytes

            String ACK_REQUEST_FIELD = "0";
            String MESSAGE_TYPE_FIELD = "110";
            String PATTERN = "001";

            String PATTERN_STR = "1" + MESSAGE_TYPE_FIELD + ACK_REQUEST_FIELD + PATTERN;

            int PATTERN_INT_FORMAT = Integer.parseInt(PATTERN_STR, 2);
            byte PATTERN_byte_FORMAT = (byte) PATTERN_INT_FORMAT;


            //Add pattern & mark to byte array
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(new byte[]{PATTERN_byte_FORMAT}))));

            // Add message counter and message length to byte array
            String messageCounter_Str = BlackBoxUtils.toBinary(packageNumber, 4);

            String messageLengthInBinary = BlackBoxUtils.toBinary(PAYLOAD.length, 12);
            String combination = messageCounter_Str + messageLengthInBinary;

            int S_MESSAGE_COUNTER_MESSAGE_LENGTH = Integer.parseInt(combination, 2);
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE = ByteBuffer.allocate(4).putInt(S_MESSAGE_COUNTER_MESSAGE_LENGTH).array();
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES = Arrays.copyOfRange(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length - 2, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length);
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES))));


            //command
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(PAYLOAD))));

            //Calculate CRC
            int TOTAL_CRC = crc16ccitt_xmodem(BlackBoxUtils.listToByteArray(byteList));

            byte[] TOTAL_CRC_BYTE = ByteBuffer.allocate(2).putShort((short) TOTAL_CRC).array();

            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(TOTAL_CRC_BYTE))));
        } catch (Exception e) {
            logger.error("     Exception:  [commandDataPackage] " + e.getMessage());
            e.printStackTrace();
        }

        return BlackBoxUtils.listToByteArray(byteList);
    }

    private void confirmVin(Context context) {
        String VIN = "";
        if (appUtil.getSetting(context, "VINTOLOCK", "").trim().length() > 17) {
            VIN = appUtil.getSetting(context, "VINTOLOCK", "").trim().substring(0, 17);
        } else {
            VIN = appUtil.getSetting(context, "VINTOLOCK", "").trim();
        }

        if (!isVINConfirmed && !isWaitVINConfirm) {
            logger.info("     Showing VIN Confirmation Window......");
            blackBoxHelper.showVinConfirmDialog(VIN, blackBoxValues.vehicleName, licensePlate);
            logger.info("     Registering receiver for VIN Confirm -------");
            IntentFilter vinConfirmationFilter = new IntentFilter("VinConfirmation");
            context.registerReceiver(vinConfirmationReceiver, vinConfirmationFilter);
            isWaitVINConfirm = true;
            logger.info("     Waiting for VIN Confirmation......");
        }
    }

    private void stopULBotechDataTimer() {
        if (ulbotechDataTimer != null) {
            ulbotechDataTimer.cancel();
            ulbotechDataTimer = null;
        }
    }

    private void startULBotechDataTimer() {
        if (ulbotechDataTimer == null) {
            ulbotechDataTimer = new Timer();
            ulbotechDataTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!UartService.bBTStatus || isBinFrameEnabled) {
                        ulbotechDataTimer.cancel();
                        ulbotechDataTimer = null;
                    } else {
                        if (!blackBoxValues.isPassiveData) {
                            queryBusParameters();
                            appUtil.sendBroadcast("refreshELD");
                            appUtil.sendBroadcast("fragmentupdater");
                        }
                        if (elapsedTime != null) {
                            Hours hours = Hours.hoursBetween(elapsedTime, new DateTime());
                            int hoursPassed = hours.getHours();
                            if (hoursPassed >= 2) {
                                LogUtil.i("     BlackBox is sending 'NO DATA' since last 2 hours");
                                LogUtil.i("     Stopping Service...");
                                stopService();
                            }
                        }
                    }
                }
            }, dataDelay, dataDelay);
        }
    }

    private void startULBotechCommandTimer() {
        if (ulbotechCommandTimer == null) {
            ulbotechCommandTimer = new Timer();
            ulbotechCommandTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!UartService.bBTStatus) {
                        stopULBotechCommandTimer();
                    } else {
                        sendNextCommandFromQueue();
                    }
                }
            }, 30000, 30000);
        }
    }

    private void stopULBotechCommandTimer() {
        if (ulbotechCommandTimer != null) {
            ulbotechCommandTimer.cancel();
            ulbotechCommandTimer = null;
        }
    }

    private void stopFirmwareUpgradeTimer() {
        if (firmwareUpgradeTimer != null) {
            firmwareUpgradeTimer.cancel();
            firmwareUpgradeTimer = null;
        }
    }

    private void startFirmwareUpgradeTimer() {
        if (firmwareUpgradeTimer == null) {
            firmwareUpgradeTimer = new Timer();
            long STEP_DELAY = 30000;//ms
            firmwareUpgradeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (blackBoxValues.isBootLoaderRunning) {
                        LogUtil.i("     Didn't receive Firmware Upgrade command ACK.");
                        LogUtil.i("     Aborting Firmware upgrade process...");

                        blackBoxValues.isBootLoaderRunning = false;
                        appUtil.sendBroadcast("fragmentupdater");

                        LogUtil.i("     Resuming " + eldAobrdStr + " process...");

                        sendCommandToBox("VER");
                        selectProtocolOnTheBox();
                    }
                    cancel();
                }
            }, STEP_DELAY);
        }
    }

    private void stopBinFrameRecoveryTimer() {
        if (binFrameRecoveryTimer != null) {
            binFrameRecoveryTimer.cancel();
            binFrameRecoveryTimer = null;
        }
    }
	
	
	/**
	 * Every 5 seconds queries the bus parameters and, after a few retries, estimates the distance
	 * from the mobile device GPS position.
	 */
	private void startTempCommandFrameTimer() {

		if(tempCommandFrameTimer == null) {
			try {
				tempCommandFrameTimer = new Timer();
				tempCommandFrameTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {

						if((blackBoxValues.isConnected)) {
							LogUtil.i("     Sending request to get command frame data...");
							queryBusParameters();

							commandFrameRetryCounter++;

							if(commandFrameRetryCounter > 2) {
								// Latest GPS info from the mobile device.
								double currentLat = Double.parseDouble(appUtil.getSetting(context, "Latitude", "0.0")); // Gets lat, Long from most recent records.
								double currentLong = Double.parseDouble(appUtil.getSetting(context, "Longitude", "0.0"));
								
								double temp = Double.parseDouble(appUtil.getSetting(context, "DeviceGPSSpeed", "0.0")); // mobileGPSSpeed
								
								if(mileageUnit.equals("Mi/h")){ // US
									temp = temp*2.236936;
								} else { // EU
									temp = temp*3.6;
								}
								mobileDeviceGPSSpeed = (temp > 1.0) ? temp : 0.0;
								
								recentLatitude = mostRecentLatitude;
								recentLongitude = mostRecentLongitude;
								
								mostRecentLatitude = currentLat;
								mostRecentLongitude = currentLong;
								
								LogUtil.i("     Mobile Device GPS Speed = " + mobileDeviceGPSSpeed + " " + mileageUnit);
								LogUtil.i("     Current Latitude = " + currentLat);
								LogUtil.i("     Current Longitude = " + currentLong);
								LogUtil.i("     Recent Bin Frame Latitude = " + recentBinFrameLatitude);
								LogUtil.i("     Recent Bin Frame Longitude = " + recentBinFrameLongitude);
								
								if((currentLat != 0.0) && (currentLong != 0.0) && (recentBinFrameLatitude != 0.0) && (recentBinFrameLongitude != 0.0)){
									
									// Calculate Distance based on Latitude and Longitude values recorded from recently received Bin Frame and Current location.
									float results[] = new float[3];
									Location.distanceBetween(currentLat, currentLong, recentBinFrameLatitude, recentBinFrameLongitude, results);
	
									double deviceOdometer = Math.abs((double) results[0]);
									
									if(odometerUnit.equals("Mi")){
										deviceOdometer *= 0.000621371; // meters to miles
									}else{
										deviceOdometer *= 0.001; // meters to kilometers
									}
									
									if(deviceOdometer > 0.0){
								            
									    deviceGPSBasedOdometer = deviceOdometer;
								        
										LogUtil.i("     Device located at the time of recent Bin Frame received:");
										LogUtil.i("                       Lat: " + recentBinFrameLatitude);
										LogUtil.i("                       Long: " + recentBinFrameLongitude);
										
										LogUtil.i("     Current location:");
										LogUtil.i("                       Lat: " + currentLat);
										LogUtil.i("                       Long: " + currentLong);
										
										
										LogUtil.i("     Calculated Distance value based on Mobile device GPS parameters: " + deviceOdometer + " " + odometerUnit);
										
										updateUlBotechBlackBoxValues(true, true);
									}
								}
							}
						}
					}
				} ,5000, 5000);
			} catch (Exception e) {
				logger.error("     Exception:  [Exception in starting TempCommandFrameTimer] " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	private void stopTempCommandFrameTimer() {
		if(tempCommandFrameTimer != null) {
			tempCommandFrameTimer.cancel();
			tempCommandFrameTimer = null;
		}
	}
	
	public void getVinLock(final Context ctx) {
		if (appUtil.getSetting(ctx,"ELD","").equals("true")) {
			return;
		}
		
		if(!appUtil.getSetting(ctx, "STATUS", "").equals("Connected") || blackBoxValues.VIN.equals("")) {
			appUtil.setSetting(ctx, "VINLOCK", "false");
			return;
		}

		logger.info("     BB Vin--> "+ blackBoxValues.VIN +", Vehicle Vin--->"+appUtil.getSetting(ctx, "VINTOLOCK", "") );
		if (!blackBoxHelper.isValidVin(blackBoxValues.VIN)) {
			logger.info("     " + eldAobrdStr + " initialization failed-----Invalid VIN");
			
			blackBoxHelper.showInvalidVINDialog();
			appUtil.setSetting(ctx, "ELD", "false");
			appUtil.sendBroadcast("refreshELD");
			appUtil.sendBroadcast("fragmentupdater");
			
			// Close connection.
			blackBoxValues.isConnected = false;
			stopService();
		} else {
			String BBVin = (blackBoxValues.VIN.trim().length()>17) ? blackBoxValues.VIN.trim().substring(0,17) : blackBoxValues.VIN.trim();

			String Vin = (appUtil.getSetting(ctx, "VINTOLOCK", "").trim().length()>17) ? 
					appUtil.getSetting(ctx, "VINTOLOCK", "").trim().substring(0,17) 
					: appUtil.getSetting(ctx, "VINTOLOCK", "").trim();

			String defaultVIN = appUtil.getDefaultVIN(ctx);

			// Accept the stream VIN when it matches the locked VIN, or when the locked VIN is the default VIN.
			if(BBVin.equalsIgnoreCase(Vin) || Vin.equalsIgnoreCase(defaultVIN)){
				if (!appUtil.getSetting(ctx,"ELD","").equals("true")) {
					logger.info("     " + eldAobrdStr + " Started using VIN from stream");
					
					blackBoxHelper.getLastELD_Status();
					if(appUtil.getSetting(ctx, "ELDType","ELD").equals("PC")) {
						appUtil.setSetting(ctx, "ELD_TriggerDutyStatus", "Off Duty");
						blackBoxValues.isELDFullState = false;
					}else{
						appUtil.removeSetting(ctx, "ELD_TriggerDutyStatus");
						blackBoxValues.isELDFullState = true;
					}
					appUtil.showToastMessage(eldAobrdStr + " Started Successfully.", Toast.LENGTH_SHORT);
						
					try{
						// Play Sound Feed.
						if(appUtil.getSetting(ctx, "STATUS", "").equals("Connected")){									
							((GlobalData) context.getApplicationContext()).playSound("Connected",eldAobrdStr);
						}
					}catch(Exception e){
						e.printStackTrace();
						logger.error("     Exception:  [MediaPlayer] " + e.getMessage());
					}

					
					logger.info("     VIN-LOCK process Successfully completed  For VIN---"+blackBoxValues.VIN);
					//Calculate Time taken for Connect ELD
					long startTime=Long.parseLong(appUtil.getSetting(ctx, "ELDProcessStartTime", "0"));
					if(startTime>0){
						logger.info("     SUCCESSFUL ELD ELAPSED TIME = "+(new DateTime().getMillis()-startTime)/1000+" Seconds");
					}
				}

				// Un-assign all other assigned vehicles.
				// if user select to auto unassigned vehicle
				if(appUtil.getSetting(ctx, "setting_Auto_Unassign", "0").equals("0")) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							boolean isUnassigned = false;

							String Prefsowner = appUtil.getSetting(ctx, "OWNER ", "");
							String PrefsUrl = appUtil.getSetting(ctx, "SOURCE", "");		
							String PrefsPass = appUtil.getSetting(ctx, "PASSWORD", "");
							String PrefsUser = appUtil.getSetting(ctx, "username", "");
							String PrefsUuid = appUtil.getSetting(ctx, "BBUuid", "");
							// if connected    more than one vehicle then unassign others else not
							if(appUtil.getNumberOfAssignedVehicle(Prefsowner) > 1) {
								isUnassigned = true;
							}
							
							
							String Name = "", Plate = "", vin = "";
							
							if(isUnassigned) {

								String VehicleAssigned_SQL = "SELECT Name, License_Plates, VIN FROM Vehicle WHERE deleted != 1 AND uuid = ?";
								Cursor c = dbAdapter.rawQuery(VehicleAssigned_SQL, new String[] { String.valueOf(PrefsUuid) });

								if(c != null && c.getCount() > 0){
									c.moveToFirst();
									Name = c.getString(c.getColumnIndex("Name"));
									Plate = c.getString(c.getColumnIndex("License_Plates"));
									vin = c.getString(c.getColumnIndex("VIN"));
								}
								if(c != null) c.close();

								new Common().unassignVehiclesBB(appUtil.getSetting(ctx, "Subscriptionsource", ""),Name,Plate,vin,PrefsUrl,PrefsPass, PrefsUser,"",PrefsUuid,context);
							}
						}
					}).start();
				}

				// Make sure the Vehicle columns used by the ELD exist; synchronize if any was added.
				boolean needSync = false;
				if(!appUtil.field_exists("Vehicle", "ELD_Status")){
					(new CommonData(context)).addNewColumn("Vehicle", "ELD_Status", vehicleUuid, "STRING", "Text", "", "0", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("ELD_Status", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "ELD_Status", vehicleUuid, "STRING", "Text", "");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Black_Box_Serial")){
					(new CommonData(context)).addNewColumn("Vehicle", "Black_Box_Serial", vehicleUuid, "STRING", "Text", "", "1", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Black_Box_Serial", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Black_Box_Serial", vehicleUuid, "STRING", "Text", "");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Odometer_Offset")){
					(new CommonData(context)).addNewColumn("Vehicle", "Odometer_Offset", vehicleUuid, "NUMBER", "Number", "0.0", "1", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Odometer_Offset", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Odometer_Offset", vehicleUuid, "NUMBER", "Number", "0.0");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Offset_Ratio")){
					(new CommonData(context)).addNewColumn("Vehicle", "Offset_Ratio", vehicleUuid, "NUMBER", "Number", "0.00000000", "1", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Offset_Ratio", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Offset_Ratio", vehicleUuid, "NUMBER", "Number", "0.00000000");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Sequence_ID")){
					(new CommonData(context)).addNewColumn("Vehicle", "Sequence_ID", vehicleUuid, "STRING", "Text", "0", "0", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Sequence_ID", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Sequence_ID", vehicleUuid, "STRING", "Text", "0");
					needSync = true;
				}

				if(needSync) {
					SynchronizationComponent.getInstance().startSynchronization();
				}

				isVINConfirmed = true;
				appUtil.setSetting(ctx, "VINLOCK", "true");
				appUtil.setSetting(ctx, "ELD", "true");
				appUtil.sendBroadcast("refreshELD");
				appUtil.sendBroadcast("fragmentupdater");
				
				appUtil.createTelemetryRecord(ctx, "ELD Start", "", mileageUnit, odometerUnit, "Auto", "", logger);

				if(blackBoxHelper.isELDStateChangeBeforeReset() && !(appUtil.getSetting(ctx, "ELDType","").equals("ELD"))) {
					appUtil.setSetting(ctx, "ELDType", "ELD");
				}

				stopULBotechDataTimer();
				stopValidateRateOfBinFrameTimer();
				
				if (!blackBoxValues.isPassiveData && !isBinFrameEnabled) {
					startULBotechDataTimer();
				}

				if (!blackBoxValues.isPassiveData && isBinFrameEnabled) {
					startValidateRateOfBinFrameTimer();
				} else {
					stopValidateRateOfBinFrameTimer();
				}
			} else {
				if(!isWaitVINConfirm) {
					final String BB_VIN = blackBoxValues.VIN;
					appUtil.setSetting(ctx, "VINLOCK", "false");
					logger.info("     " + eldAobrdStr + " initialization failed");
					appUtil.showToastMessage(eldAobrdStr + " initialization failed- VIN Mismatch!", Toast.LENGTH_SHORT);
					blackBoxHelper.showVIN_MismatchDialog(blackBoxValues.vehicleName,BB_VIN);
						

					appUtil.createTelemetryRecord(ctx, "Error", eldAobrdStr + " initialization failed- VIN Mismatch!", mileageUnit, odometerUnit, "Auto", "", logger);

					appUtil.setSetting(ctx, "ELDTypePrev", appUtil.getSetting(ctx, "ELDType","ELD"));
					appUtil.setSetting(ctx, "ELDType","VIN Mismatch");
					appUtil.setSetting(ctx, "ELD", "false");
					stopService();
				}
			}
		}
	}
	
	
	public void stopService() {
		// Play Sound Feed.
		try{
			if(appUtil.getSetting(context, "STATUS", "").equals("Connected")){									
				((GlobalData) context.getApplicationContext()).playSound("Disconnected",(appUtil.isAOBRDSubscription())?"AOBRD":"ELD");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		logger.info("     ULBotechService stopService() called.");
		
		try {
			if(mService != null){
				mService.disableTXNotification();
				UartService.bBTStatus = false;
				mService.close();
			}
		} catch(Exception e) {
			e.printStackTrace();

			logger.error("     Exception:  [mService.close()] " + e.getMessage());
		}
		
		try {
			writeExecutorService.shutdownNow(); // Immediately shutdown writeThread execution.
		} catch(Exception e) {
			e.printStackTrace();

			logger.error("     Exception:  [writeExecutorService] " + e.getMessage());
		}
		
		
		try {
			readExecutorService.shutdownNow(); // Immediately shutdown readThread execution.
		} catch(Exception e) {
			e.printStackTrace();

			logger.error("     Exception:  [readExecutorService] " + e.getMessage());
		}
		

		if(initialCommandTimer != null) {
			initialCommandTimer.cancel();
			initialCommandTimer = null;
		}
		
		if(engineComplianceTimer != null) {
			engineComplianceTimer.cancel();
			engineComplianceTimer = null;
		}
		
		// Stop all timers.
		stopULBotechDataTimer();
		stopULBotechCommandTimer();
		stopValidateRateOfBinFrameTimer();
		stopFirmwareUpgradeTimer();
		stopBinFrameRecoveryTimer();
		
		stopTempCommandFrameTimer();
		
		// Reset all values and flags.
		movingStatus = -1;
		engineStatus = -1;
		
		blackBoxValues.isConnected = false;
		blackBoxValues.resetAllValues(context);
		
		blackBoxValues.eldDisconnectTime = new DateTime(DateTimeZone.forID("UTC"));
		
		appUtil.sendBroadcast("refreshELD");
		appUtil.sendBroadcast("fragmentupdater");
		
		appUtil.removeSetting(context, "BinFrame");
		appUtil.removeSetting(context, "ULBotech_MovingStatus");
		appUtil.removeSetting(context, "ULBotech_EngineStatus");
		

		unregisterAllBroadcasts();
		
		
		try {
			context.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mService != null) {
			mService.stopSelf();
		}
		
	    mService = null;
	}

    private void unregisterAllBroadcasts()
    {
        try { LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(update_Odometer_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(send_Odometer_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(force_Stop_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(vinConfirmationReceiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(binFrame_State_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(sendCommand_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(updateVehicleProtocol_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(trigger_Data_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(bootLoader_Process_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(stopTrigger_GoOnDuty_Prompt_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(stopTrigger_Send_Data_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(update_offset_Receiver); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *
     * @param streamOdometer : Stream Odometer value reported by the device.
     * @param odometerDelta : Odometer delta added to the stream odometer.
     *
     * Use this method to calculate odometer.
     *
     * In this method we perform the following operations:-
     *                                                  1) Store stream odometer in {@link ULBotechService#blackBoxValues}'s streamOdometer.
     *                                                  2) Convert the stream odometer to the device unit and store its hex form as raw stream odometer.
     *                                                  3) Store odometer offset and offset ratio that received from {@link BlackBoxHelper#getOdoOffset(String)} and {@link BlackBoxHelper#getOffsetRatioValue(String)}.
     *                                                  4) If the original odometer is 0 then read it from the recent telemetry record given by {@link BlackBoxHelper#getTelemetryRecordData(String, String, String, String)}.
     *                                                  5) Store the odometerdata  = streamOdometer + odometerDelta.
     *                                                  6) Calculate and normalize the odometer with {@link BlackBoxHelper#calculateAndNormalizeOdometer} and act on the resulting action.
     *                                                  7) Set UI Odometer value in {@link ULBotechService#blackBoxValues} once the merge command response is received.
     */
    private void calculateOdometer(double streamOdometer, double odometerDelta)
    {
        blackBoxValues.streamOdometer = streamOdometer;

        long deviceOdometer;

        if(odometerUnit.equals("Mi"))
        {
            deviceOdometer = (long) (streamOdometer * 1609.344);
        }
        else
        {
            deviceOdometer = (long) (streamOdometer * 1000);
        }

        double odometerTelemetry = blackBoxHelper.getOdometerFromDriverLogsOrTelemetry();

        String rawStreamOdometerTemp;

        if(Long.toString(deviceOdometer).length() > 0)
        {

            rawStreamOdometerTemp = Long.toHexString(deviceOdometer);

            if (rawStreamOdometerTemp.equals(""))
            {
                rawStreamOdometerTemp = "0";
            }

            int divisionPointUnit = rawStreamOdometerTemp.length() % 2;

            int divisionPoint = 0;

            if (divisionPointUnit == 0)
            {
                divisionPoint = rawStreamOdometerTemp.length();
            }
            else
            {
                divisionPoint = divisionPointUnit + rawStreamOdometerTemp.length();
            }

            rawStreamOdometerTemp = appUtil.appendStringBefore(rawStreamOdometerTemp, divisionPoint, "0");

            blackBoxValues.rawStreamOdometer = rawStreamOdometerTemp.toUpperCase(Locale.US);

            logger.info("     Raw Stream Odometer = " + blackBoxValues.rawStreamOdometer);
        }

        if(isNewDataSetFound && isMGSResponseReceived)
        {
            offsetCalculationType = blackBoxHelper.calculateOffsetWithStreamOdo(streamOdometer, offsetCalculationType);
        }

        double odoOffsetRatio = blackBoxHelper.getOdoOffset(appUtil.getSetting(context, "BBUuid", ""));
        double offsetRatioValue = blackBoxHelper.getOffsetRatioValue(appUtil.getSetting(context, "BBUuid", ""));
        double odoOffsetRatioFormat = Double.parseDouble(decimalFormat_8_digit.format(odoOffsetRatio));

        if(blackBoxValues.odometerCommand_O == 0)
        {
            double prevRecords = 0.0;

            try
            {
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.forID("GMT"));

                DateTime today = new DateTime().withZone(DateTimeZone.forID("GMT"));

                DateTime fiveDaysAgo = today.minusDays(5);

                HashMap<String, String> odometerTelemetry_ = blackBoxHelper.getTelemetryRecordData("Odometer", dateFormatter.print(fiveDaysAgo), dateFormatter.print(today), appUtil.getSetting(context, "VINTOLOCK", ""));

                if (odometerTelemetry_.containsKey("Dashboard_Odometer"))
                {
                    prevRecords = Double.parseDouble(odometerTelemetry_.get("Dashboard_Odometer"));
                }
                else if(odometerTelemetry_.get("Odometer") != null)
                {
                    prevRecords = Double.parseDouble(odometerTelemetry_.get("Odometer"));
                }

                logger.info("     Odometer value from recent [Odometer] record = " + prevRecords);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("     Exception:  [odometerTelemetry] " + e.getMessage());
            }
            blackBoxValues.odometerCommand_O = prevRecords;
        }

        double odometerdata = streamOdometer + odometerDelta;

        logger.info("     isODBII = " + blackBoxValues.isODBII);
        logger.info("     =============== Values before calculation ==============");
        logger.info("     Recorded Odometer(from recent DriverLog/Telemetry record) = " + odometerTelemetry);
        logger.info("     Original Odometer = " + blackBoxValues.odometerCommand_O);
        logger.info("     Formatted Offset Value = " + decimalFormat_8_digit.format(odoOffsetRatioFormat));
        logger.info("     Offset = " + decimalFormat_8_digit.format(odoOffsetRatioFormat) + ", Offset Ratio = " + decimalFormat_8_digit.format(offsetRatioValue));
        logger.info("     Odometer Value = " + odometerdata);
        logger.info("     =======================================================");

        BlackBoxHelper.Result result = blackBoxHelper.calculateAndNormalizeOdometer(odometerdata, blackBoxValues.odometerCommand_O, odoOffsetRatioFormat, offsetRatioValue, odometerTelemetry, blackBoxValues.isODBII || protocolDescription.contains("J1708"), isNormalized);

        isNormalized = result.isNormalized();

        if(result.getAction().equals("SetOriginal"))
        {
            blackBoxValues.odometerCommand_O = result.getOriginalOdo() - result.getOffset();
        }
        else
        {
            blackBoxValues.odometerCommand_O = result.getOriginalOdo();
        }

        logger.info("     Result Action = " + result.getAction());
        logger.info("     Use-Case Number = " + result.getUseCaseNumber());
        logger.info("     =============== Values after calculation ==============");
        logger.info("     Recorded Odometer(from recent DriverLog/Telemetry record) = " + odometerTelemetry);
        logger.info("     Original Odometer = " + blackBoxValues.odometerCommand_O);
        if(!result.getAction().equals("SetOffset"))
        {
            logger.info("     Offset = " + decimalFormat_8_digit.format(odoOffsetRatioFormat));
        }
        logger.info("     Offset Ratio = " + decimalFormat_8_digit.format(offsetRatioValue));
        logger.info("     Odometer Value = " + result.getCalculatedOdo());
        logger.info("     =======================================================");

        if(result.getAction().equals("ShowPrompt") && !isOdometerConfirmed && blackBoxValues.vehicleSpeed == 0)
        {
            isOdometerConfirmed = true;
            showDialogOdometerConfirm(result.getCalculatedOdo());
        }
        else if(result.getAction().equals("AutoUpdateOdometer"))
        {
            if(!isAutoUpdateOdometer)
            {
                long merged_deviceOdometer = (long) (odometerTelemetry * (odometerUnit.equals("Mi") ? 1609.344 : 1000) );

                logger.info("     Auto update device odometer = " + merged_deviceOdometer);
                logger.info("     Send Odometer Command = MGS;" + merged_deviceOdometer);

                blackBoxValues.previousStreamOdometer = blackBoxValues.streamOdometer;
                blackBoxValues.rawPreviousStreamOdometer = blackBoxValues.rawStreamOdometer;

                sendCommandToBox("MGS;" + merged_deviceOdometer);

                isNewDataSetFound = false;
                isMGSResponseReceived = false;
                isAutoUpdateOdometer = true;
            }
            offsetCalculationType = "Offset";
        }
        else if(result.getAction().equals("SetOffsetFrom0"))
        {
            final double odometerOffset = result.getOffset();

            logger.info("     Updated Offset = " + decimalFormat_8_digit.format(odometerOffset));

            blackBoxHelper.updateVehicleOdometerOffset(odometerOffset, vehicleUuid);

            SynchronizationComponent.getInstance().startSynchronization();

            if(!isOdometerConfirmed && blackBoxValues.vehicleSpeed == 0)
            {
                isOdometerConfirmed = true;
                showDialogOdometerConfirm(result.getCalculatedOdo());
            }
        }
        else if(result.getAction().equals("SetOriginalAndOffset"))
        {
            final double odometerOffset = result.getOffset();

            logger.info("     Updated Offset = " + decimalFormat_8_digit.format(odometerOffset));

            blackBoxHelper.updateVehicleOdometerOffset(odometerOffset, vehicleUuid);

            SynchronizationComponent.getInstance().startSynchronization();
        }

        if(isMGSResponseReceived)
        {
            blackBoxValues.odometer = result.getCalculatedOdo();

            logger.info("     Calculated Odometer Value for UI = " + blackBoxValues.odometer);
        }
    }

    /**
     *
     * @param protocol : Assign protocol description to this variable.
     * @return : Returns the protocol number.
     *
     * Uses to get the protocol number based on the given protocol description.
     */
    private int getProtocolNumber(String protocol)
    {
        int protocolNumber = 0;
        ArrayList<String> ProtocolNumbers = new ArrayList<>();
        ProtocolNumbers.add("OBDIIJ1850PWM");
        ProtocolNumbers.add("OBDIIJ1850VPW");
        ProtocolNumbers.add("OBDII9141.10.4");
        ProtocolNumbers.add("OBDIIKWP.5.10.4");
        ProtocolNumbers.add("OBDIIKWP.FAST.10.4");
        ProtocolNumbers.add("OBDIICAN11.500");
        ProtocolNumbers.add("OBDIICAN29.500");
        ProtocolNumbers.add("OBDIICAN11.250");
        ProtocolNumbers.add("OBDIICAN29.250");
        ProtocolNumbers.add("J1939CAN29.250");
        ProtocolNumbers.add("J1939CAN29.500");

        protocol = protocol.toUpperCase(Locale.US);

        protocolNumber = ProtocolNumbers.indexOf(protocol);
        protocolNumber += (protocolNumber > -1) ? 1 : 0;

        if(protocolNumber == -1 && protocol.contains("OBDII"))
        {
            protocolNumber = 0;
        }
        return protocolNumber;
    }

    /**
     *
     * @param protocolNumber : Assign protocol number to this variable.
     * @return : returns the protocol description.
     *
     * Use this method to get protocol description based on the given protocol number.
     */
    private String getProtocolDescription(int protocolNumber)
    {
        String protocolName = "";
        ArrayList<String> ProtocolNumbers = new ArrayList<>();
        ProtocolNumbers.add("OBDIIJ1850PWM");
        ProtocolNumbers.add("OBDIIJ1850VPW");
        ProtocolNumbers.add("OBDII9141.10.4");
        ProtocolNumbers.add("OBDIIKWP.5.10.4");
        ProtocolNumbers.add("OBDIIKWP.FAST.10.4");
        ProtocolNumbers.add("OBDIICAN11.500");
        ProtocolNumbers.add("OBDIICAN29.500");
        ProtocolNumbers.add("OBDIICAN11.250");
        ProtocolNumbers.add("OBDIICAN29.250");
        ProtocolNumbers.add("J1939CAN29.250");
        ProtocolNumbers.add("J1939CAN29.500");
        ProtocolNumbers.add("J1708");

        if(protocolNumber > 0)
        {
            protocolName = ProtocolNumbers.get(protocolNumber - 1);
        }
        return protocolName;
    }

    private void setDataElements()
    {
        int protocolID = protocolNumber;
        if(blackBoxValues.isConnected)
        {
            if((!isDataFieldAvailable) || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0 && blackBoxValues.streamOdometer == 0))
            {
                if(protocolID < 10)
                {
                    uploadODBIIReadParameters();
                }
                else if(protocolID == 10 || protocolID == 11)
                {
                    uploadJ1939ReadParameters();
                }
                else if(protocolID == 12)
                {
                    uploadJ1708ReadParameters();
                }
            }
        }
    }

    private void selectProtocolOnTheBox()
    {
        if(blackBoxValues.isConnected)
        {
            if((!isDataFieldAvailable) || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0 && blackBoxValues.streamOdometer == 0))
            {
                String protocolNo = "SOP;0,OBS";
                if(isProtocolFieldExists)
                {
                    int protocolNumber = getProtocolNumber(vehicleProtocol);

                    if(protocolNumber > -1)
                    {
                        protocolNo = "SOP;" + Integer.toHexString(protocolNumber).toUpperCase(Locale.US) + ",OBS";
                    }
                }
                sendCommandToBox(protocolNo);
                isConfigureParameters = true;
                isParameterConfigurationDone = true;
            }
        }
    }

    @SuppressLint("NewApi")
    private long getIntValue(final byte[] buf, int offset, int length, boolean littleEndian)
    {
        int endIndex = offset + length;

        // Accumulated as int, so the result is sign-extended when widened to long.
        int value = 0;

        if (littleEndian)
        {
            for (int i = length - 1; i >= 0; i--)
            {
                value <<= 8;
                value |= (buf[offset + i] & 0x0ff);
            }
        }
        else
        {
            for (int i = 0; i < length; i++)
            {
                value <<= 8;
                value += (buf[offset + i] & 0x0ff);
            }
        }
        return value;
    }

    private void startFirmwareUpdate()
    {
        try
        {
            firmwareSize = firmwareData.size();

            int bufferSize = (firmwareData.size() > 15) ? 15 : firmwareData.size();

            byte[] firmwarePayload = new byte[bufferSize];

            for(int i=0;i<bufferSize;i++)
            {
                firmwarePayload[i] = firmwareData.get(i);
            }

            lastFirmwareDataSize += bufferSize;

            firmwareData = appUtil.removeElements(0, bufferSize, firmwareData);

            sendByteData(firmwareDataPackage(firmwarePayload, firmwareFrameIndex));

            firmwareFrameIndex = (firmwareFrameIndex < 15) ? firmwareFrameIndex+1 : 0;

            blackBoxValues.isBootLoaderRunning = true;
            appUtil.sendBroadcast("fragmentupdater");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("     Exception:  [Firmware Update Exception] " + e.getMessage());

            selectProtocolOnTheBox();
        }
    }

    /**
     *
     * @param payload : Assign f/w data to this variable.
     * @param frameIndex : Assign frame index to this variable.
     * @return : Return byte array with all required data to send.
     *
     * Creates a packet and returns a byte array.
     *
     * Structure:- |11000011| frame Index (4 bits) | f/w data length (12 bits) | f/w data |CRC Value (2 bytes)|.
     */
    @SuppressLint("NewApi")
    private byte[] firmwareDataPackage(byte[] payload, int frameIndex)
    {
        List<Byte> firmwarePackage = new ArrayList<>();

        try
        {
            int preample = 1;
            int startTransmission = 100;
            int endTransmission = 0;
            String reserved = "011";

            String firstByte = preample + "" + startTransmission + endTransmission + reserved;
            int firstByteInt = Integer.parseInt(firstByte, 2);

            byte[] firstByteBuf = {(byte) firstByteInt};

            Byte[] objects = BlackBoxUtils.toObjects(firstByteBuf);

            List<Byte> firstByteList = new ArrayList<>(Arrays.asList(objects));

            firmwarePackage.addAll(firstByteList);

            int firmwareTotalLength = payload.length;

            String fwDataLen = BlackBoxUtils.toBinary(frameIndex, 4) + BlackBoxUtils.toBinary(firmwareTotalLength,12);
            int fwDataLength = Integer.parseInt(fwDataLen, 2);

            byte[] lengthBuff = ByteBuffer.allocate(4).putInt(fwDataLength).array();

            Byte[] objects_1 = BlackBoxUtils.toObjects( Arrays.copyOfRange(lengthBuff , lengthBuff.length-2 , lengthBuff.length));

            firmwarePackage.addAll(new ArrayList<>(Arrays.asList(objects_1)));


            Byte[] objects_2 = BlackBoxUtils.toObjects(payload);

            firmwarePackage.addAll(new ArrayList<>(Arrays.asList(objects_2)));

            byte[] firmwareArray = BlackBoxUtils.listToByteArray(firmwarePackage);

            int crcValue = crc16ccitt_xmodem(firmwareArray);

            byte[] crcByteBuff = ByteBuffer.allocate(2).putShort((short) crcValue).array();

            Byte[] objects_3 = BlackBoxUtils.toObjects(crcByteBuff);

            firmwarePackage.addAll(new ArrayList<>(Arrays.asList(objects_3)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("     Exception:  [firmwareDataPackage] " + e.getMessage());
        }
        return BlackBoxUtils.listToByteArray(firmwarePackage);
    }

	private void updateUlBotechBlackBoxValues(boolean isOsuDecoderFrame,boolean isGpsData) {

		try {
			if (blackBoxValues.isConnected) {

				if (!blackBoxValues.isBootLoaderRunning) {

					blackBoxValues.blackBoxSerialNum = deviceID;
					blackBoxValues.eldManufacture = "Ulbo tech Co., Limited ";

					if (!blackBoxValues.diagnosisProtocol
							.equals(protocolDescription)) {
						blackBoxValues.diagnosisProtocol = protocolDescription;
						appUtil.sendBroadcast("refreshELD");
						appUtil.sendBroadcast("fragmentupdater");
					}

					double currentLat = 0;
					double currentLng = 0;
					if (!TextUtils.isEmpty(appUtil.getSetting(context, "Latitude", "0.0"))) {
						currentLat = Double.parseDouble(appUtil.getSetting(
								context, "Latitude", "0.0"));
					}
					if (!TextUtils.isEmpty(appUtil.getSetting(context, "Longitude", "0.0"))) {
						currentLng = Double.parseDouble(appUtil.getSetting(
								context, "Longitude", "0.0"));
					}

					if (currentLat != 0 && currentLng != 0) {

						float[] results = new float[3];

						if (eldStartLatitude == 0 && eldStartLongitude == 0) {
							eldStartLatitude = currentLat;
							eldStartLongitude = currentLng;
						} else {
							Location.distanceBetween(mostRecentLatitude,
									mostRecentLongitude, eldStartLatitude,
									eldStartLongitude, results);

							double tripDistance = results[0];

							if (Math.abs(tripDistance) > 0) {
								if (odometerUnit.equals("Mi"))

									tripDistance = Math.abs(tripDistance)
											* 0.000621371;
								else
									tripDistance = Math.abs(tripDistance) / 1000;

								LogUtil.i("     Trip Distance (Using Mobile Device GPS) : "
										+ tripDistance
										+ " "
										+ odometerUnit);

							}
						}
					}

					if (blackBoxValues.isPassiveData) {

						double recentVehicleSpeed = blackBoxValues.vehicleSpeed;
						boolean prevIgnition = blackBoxValues.isIgnitionOff;

						vehicleSpeed = 0;
						blackBoxValues.isIgnitionOff = isIgnitionOff;

						if (vehicleSpeed_OBDII > 0) {
							vehicleSpeed = vehicleSpeed_OBDII;
						} else if (vehicleSpeed_65265 > 0) {
							vehicleSpeed = vehicleSpeed_65265;
						} else if (vehicleSpeed_65096 > 0) {
							vehicleSpeed = vehicleSpeed_65096;
						} else if (vehicleSpeed_J1708 > 0) {
							vehicleSpeed = vehicleSpeed_J1708;
						}
						else if (gpsSpeed > 0 && mileageUnit.equals("Mi/h")) { //Kilometer to Miles
							vehicleSpeed = vehicleSpeed * 0.621371;
						}

						// If engine status is OFF then turn off engine rpm and speed
						if (blackBoxValues.isIgnitionOff) {
							if (vehicleSpeed > 0)
								vehicleSpeed = 0;
							engineRpm = 0;
						}

						blackBoxValues.vehicleSpeed = vehicleSpeed;

						double tempTotalDistance = 0;

						if (highResolutionTotalVehicleDistance > 0) {  //# FEC1
							tempTotalDistance = highResolutionTotalVehicleDistance;
						} else if (lowResolutionTotalVehicleDistance > 0) { //# FEE0
							tempTotalDistance = lowResolutionTotalVehicleDistance;

						} else if (totalVehicleDistance > 0) { //# 245
							tempTotalDistance = totalVehicleDistance;
						} else if (mileage > 0) {
							tempTotalDistance = mileage;

						} else if (distanceMilActivated > 0) {
							tempTotalDistance = distanceMilActivated;

						} else if (distanceCodeCleared > 0) {
							tempTotalDistance = distanceCodeCleared;
						}

						LogUtil.i("     Total Distance = "
								+ tempTotalDistance
								+ " "
								+ odometerUnit);

						// Calculate the odometer offset
						double odoQry = blackBoxHelper.getOdoOffset(appUtil.getSetting(
								context, "BBUuid", ""));

						double offset = Double
								.parseDouble(decimalFormat_8_digit.format(odoQry));

						logger.info("     Formatted Offset Value = "
								+ decimalFormat_8_digit.format(offset));

						logger.info("     Odometer Value(Without Calculation) = "
								+ tempTotalDistance);

						blackBoxValues.odometer = tempTotalDistance + offset;

						logger.info("     Calculated Odometer Value = "
								+ blackBoxValues.odometer);

						logger.info("     (Data Download) VehicleSpeed = "
								+ vehicleSpeed
								+ " | "
								+ "blackBoxValues.isIgnitionOff = "
								+ blackBoxValues.isIgnitionOff);

						logger.info("     (Data Download) RecentVehicleSpeed = "
								+ recentVehicleSpeed
								+ " | "
								+ "blackBoxValues.vehicleSpeed = "
								+ blackBoxValues.vehicleSpeed);

						logger.info("     (Data Download) prevIgnition = "
								+ prevIgnition);

						if (recentVehicleSpeed == 0 && blackBoxValues.vehicleSpeed > 0) {
							blackBoxValues.triggerEvent = "DRIVING";
							LogUtil.i("     Speed Event(Data Download) = "
									+ "DRIVING");
						} else if (recentVehicleSpeed > 0
								&& blackBoxValues.vehicleSpeed == 0) {
							blackBoxValues.triggerEvent = "ONDUTY";
							LogUtil.i("     Speed Event(Data Download) = "
									+ "ONDUTY");
						}

						if (!blackBoxValues.triggerEvent.equals("")) {
							blackBoxHelper.sendDataToTrigger();
							blackBoxValues.triggerEvent = "";
						}

						if (prevIgnition && !blackBoxValues.isIgnitionOff) {
							blackBoxValues.triggerEvent = "IGNITION_ON";
							LogUtil.i("     Ignition Event(Data Download) = "
									+ "IGNITION_ON");

						} else if (!prevIgnition && blackBoxValues.isIgnitionOff) {
							blackBoxValues.triggerEvent = "IGNITION_OFF";
							LogUtil.i("     Ignition Event(Data Download) = "
									+ "IGNITION_OFF");
						}

						if (!blackBoxValues.triggerEvent.equals("")) {
							blackBoxHelper.sendDataToTrigger();
							blackBoxValues.triggerEvent = "";
						}

						return;

					} // If(passive)_End.

					double recentVehicleSpeed = blackBoxValues.vehicleSpeed;
					vehicleSpeed = 0;

					if (appUtil.getSetting(context, "isDownloadedData", "false")
							.equals("true")) {
						blackBoxHelper.showDownloadDataProcessDialog();
						appUtil.removeSetting(context, "isDownloadedData");
						resetTriggerVariables();
						restoreFromTempVariables();
					}

					if (!isEngineComplianceProcessed) {
						engineComplianceTimer = new Timer();
						engineComplianceTimer.schedule(new TimerTask() {

							@Override
							public void run() {

								// Perform only if data fields are not available on
								// data line
								if (!isDataFieldAvailable) {

									// Validate for ENGINE COMPLIANCE
									blackBoxHelper.validateEngineCompliance();
								}

								cancel();
							}
						}, 1 * 60000);
						isEngineComplianceProcessed = true;
					}


					// With bin frames enabled, only decoded bin frames and GPS data update the values below.
					if (isGpsData || isOsuDecoderFrame || !isBinFrameEnabled) {

						// Time compliance check.
						if (!isTimeComplianceProcessed) {

							DateTime currentDateTime = new DateTime(
									DateTimeZone.forID("UTC"));
							DateTime blackboxDt = null;

							double timeDiffVariation = Double.parseDouble(appUtil
									.getTimeComplianceVariation(context));

							double timeDiffInSeconds = 0;
							boolean isValidTime = false;

							if (blackBoxValues.blackBoxDate != null
									&& !blackBoxValues.blackBoxDate.equals("")) {
								blackboxDt = dateFormat
										.parseDateTime(blackBoxValues.blackBoxDate);

								if (timeDiffVariation > 0) {
									int timeBetweenTwoDt = Seconds.secondsBetween(
											blackboxDt, currentDateTime)
											.getSeconds();
									timeDiffInSeconds = Math.abs(timeBetweenTwoDt);

									if (timeDiffInSeconds > timeDiffVariation)
										isValidTime = false;
									else
										isValidTime = true;

								} else
									isValidTime = true;
							} else
								isValidTime = false;

							if (!isValidTime) {
								LogUtil.i("     BlackBox Date = " + blackboxDt);
								LogUtil.i("     Current Date = " + currentDateTime);
								LogUtil.i("     The verification of time failed. Time difference = "
										+ (timeDiffInSeconds / 60)
										+ " minutes");
								blackBoxValues.blackBoxDate = new DateTime(
										currentDateTime,
										DateTimeZone.forID("GMT")).toString();

								// Create Diagnostic telemetry record
								DateTimeFormatter dateFormat = DateTimeFormat
										.forPattern("MMM d yyyy hh:mm a");
								dateFormat = dateFormat.withZone(DateTimeZone
										.forID(driverTimeZone));
								String bbUtcDt = dateFormat.print(blackboxDt);
								String currentUtcDt = dateFormat
										.print(currentDateTime);

								String diagnosticMessage = "Discovered that the "
										+ eldAobrdStr
										+ " Plug-In is giving "
										+ bbUtcDt
										+ " and the Device is giving "
										+ currentUtcDt
										+ " which is more than "
										+ (timeDiffVariation / 60)
										+ " minutes different. Adjusting the "
										+ eldAobrdStr
										+ " Plug-In Time.";

								appUtil.createTelemetryRecord(context,
										"Diagnostic", diagnosticMessage,
										blackBoxValues.blackBoxDate, mileageUnit,
										fuelUnit,
										blackBoxValues.isPassiveData,
										blackBoxValues.odometer,
										blackBoxValues.vehicleSpeed,
										blackBoxValues.totalFuelUsed,
										blackBoxValues.totalIdleFuelUsed,
										blackBoxValues.totalEngineHours,
										blackBoxValues.engineHours,
										blackBoxValues.tripEngineHours,
										blackBoxValues.fuelLevel,
										blackBoxValues.totalIdleHours,
										blackBoxValues.isPtoStatus,
										blackBoxValues.isSeatBelt, "Auto", "T",
										blackBoxValues.eldManufacture, logger);

								isTimeComplianceProcessed = true;
							}
						}

						// Set this to the most recent data.
						blackBoxValues.blackBoxDate = new DateTime(
								DateTimeZone.forID("GMT")).toString();

						if (!isPowerComplianceStage2) {
							if (blackBoxValues.totalEngineHours > 0) {
								if (!Utils.isEmpty(blackBoxValues.VIN)) {
									DecimalFormat df = new DecimalFormat("#.##");
									Cursor dbCursor = null;
									try {
										dbCursor = dbAdapter
												.rawQuery(
														"SELECT Total_Engine_Hours, Vehicle_VIN FROM Telemetry WHERE Owner = ? ORDER BY Date DESC",
														new String[] { appUtil.getSetting(
																context, "OWNER ", "") });

										if (dbCursor != null) {
											dbCursor.moveToFirst();

											while (!dbCursor.isAfterLast()) {
												if (dbCursor
														.getString(
																dbCursor.getColumnIndex("Vehicle_VIN"))
																.equals(blackBoxValues.VIN)) {
													double prevEngHrs = dbCursor
															.getDouble(dbCursor.getColumnIndex("Total_Engine_Hours"));

													if (blackBoxValues.totalEngineHours > 0
															&& blackBoxValues.totalEngineHours
															- prevEngHrs > 0.5) {
														logger.info("     Creating 'Diagnostic' type Telemetry record");
														String diagnosticMessage = "The Previous Total Engine Hours was "
																+ df
																.format(prevEngHrs)
																+ " H and the current Total Engine Hours is "
																+ df.format(blackBoxValues.totalEngineHours)
																+ " H and these are more than 30 minutes different.";

														appUtil.createTelemetryRecord(
																context, "Diagnostic",
																diagnosticMessage,
																blackBoxValues.blackBoxDate,
																mileageUnit, fuelUnit,
																blackBoxValues.isPassiveData,
																blackBoxValues.odometer,
																blackBoxValues.vehicleSpeed,
																blackBoxValues.totalFuelUsed,
																blackBoxValues.totalIdleFuelUsed,
																blackBoxValues.totalEngineHours,
																blackBoxValues.engineHours,
																blackBoxValues.tripEngineHours,
																blackBoxValues.fuelLevel,
																blackBoxValues.totalIdleHours,
																blackBoxValues.isPtoStatus,
																blackBoxValues.isSeatBelt,
																"Auto", "P",
																blackBoxValues.eldManufacture,
																logger);
														isPowerComplianceStage2 = true;
														break;
													}
												}
												dbCursor.moveToNext();
											}
										}

									} catch (Exception e) {
										e.printStackTrace();
										logger.error("     Exception:  [isPowerComplianceStage2] "
												+ e.getMessage());

									} finally {

										if (dbCursor != null) {
											dbCursor.close();
										}
									}
								}
							}
						}

						logger.info("     Protocol Description = "
								+ protocolDescription);

						logger.info("     TotalVehicleDistance(High Resolution) = "
								+ highResolutionTotalVehicleDistance + " "
								+ odometerUnit);

						logger.info("     TotalVehicleDistance(Low Resolution) = "
								+ lowResolutionTotalVehicleDistance + " "
								+ odometerUnit);

						logger.info("     TotalVehicleDistance = "
								+ totalVehicleDistance + " " + odometerUnit);

						logger.info("     Mileage = " + mileage + " " + odometerUnit);

						boolean isOdometerCalculationRequired = true;
						double streamOdometer = 0.0;

						if (protocolDescription.contains("J1939")) {

							if (highResolutionTotalVehicleDistance > 0
									|| lowResolutionTotalVehicleDistance > 0) {
								if (highResolutionTotalVehicleDistance > 0) {
									streamOdometer = highResolutionTotalVehicleDistance;
								} else {
									streamOdometer = lowResolutionTotalVehicleDistance;
								}

								if (!isAutoUpdateOdometer) {
									logger.info("     Sending command to update mileage value with PGN value.");

									long odoInMtrs = 0;

									if (!odometerUnit.equals("Mi")) {
										odoInMtrs = (long) (streamOdometer * 1000);
									} else {
										odoInMtrs = (long) (streamOdometer * 1609.344);
									}

									String stdCommand = "MGS;"
											+ odoInMtrs;
									sendCommandToBox(stdCommand);

									isAutoUpdateOdometer = true;

									blackBoxValues.odometerCommand_O = streamOdometer;
									isOdometerCalculationRequired = false;
								}
							}

							else if (blackBoxValues.binFrameMsgCounter > 5) {

								logger.info("     PGNs (FEC1 and FEE0) not available on the vehicle bus.\nUsing other available parameters.");

								if (totalVehicleDistance > 0) {
									streamOdometer = totalVehicleDistance;
								} else if (mileage > 0) {
									streamOdometer = mileage;
								}

							} else {
								isOdometerCalculationRequired = false;
							}

						}

						else if (protocolDescription.contains("J1708")) {

							if (totalVehicleDistance > 0) {

								streamOdometer = totalVehicleDistance;

								if (!isAutoUpdateOdometer) {
									logger.info("     Sending command to update mileage value with PID value.");

									long odoInMtrs = 0;

									if (!odometerUnit.equals("Mi")) {
										odoInMtrs = (long) (streamOdometer * 1000);
									} else {
										odoInMtrs = (long) (streamOdometer * 1609.344);
									}

									String stdCommand = "MGS;"
											+ odoInMtrs;
									sendCommandToBox(stdCommand);

									isAutoUpdateOdometer = true;

									blackBoxValues.odometerCommand_O = streamOdometer;
									isOdometerCalculationRequired = false;
								}
							}

							else if (blackBoxValues.binFrameMsgCounter > 5) {

								logger.info("     PID 245(Total Vehicle Distance) is not available on the vehicle bus.\n Using other available parameters.");

								streamOdometer = mileage;

							} else {
								logger.info("     Need to Calculate Odometer = "
										+ false);
								isOdometerCalculationRequired = false;
							}
						}

						else {
							logger.info("     For ODBII consider mileage as Stream Odometer.");
							streamOdometer = mileage;
						}

						logger.info("     Stream Odometer = " + streamOdometer + " "
								+ odometerUnit);

						// *** UPDATE FINAL SPEED *** //
						if (isGpsData) {
							blackBoxValues.vehicleSpeed = mobileDeviceGPSSpeed;
						}

						else if (vehicleSpeed_OBDII > 0) {
							vehicleSpeed = vehicleSpeed_OBDII;
						} else if (vehicleSpeed_65265 > 0) {
							vehicleSpeed = vehicleSpeed_65265;
						} else if (vehicleSpeed_65096 > 0) {
							vehicleSpeed = vehicleSpeed_65096;
						} else if (vehicleSpeed_J1708 > 0) {
							vehicleSpeed = vehicleSpeed_J1708;
						}
						// If GPS valid speed is greater 0 then use GPS valid
						// speed value while the stream odometer is changing.
						else if (gpsSpeed > 0) {

							boolean isStreamOdometerChanged = 0 < blackBoxValues.streamOdometer
									&& 0 < streamOdometer
									&& 0 < Math
											.abs(streamOdometer
													- blackBoxValues.streamOdometer);

							if (isStreamOdometerChanged) {
								vehicleSpeed = gpsSpeed;
							} else {
								vehicleSpeed = 0.0;
							}

							logger.info("     Previous Stream Odometer = ["
									+ blackBoxValues.streamOdometer + "]");
							logger.info("     Current Stream Odometer = ["
									+ streamOdometer + "]");

							if (isStreamOdometerChanged) {
								logger.info("     Stream odometer is changed. So the application using GPS speed = ["
										+ vehicleSpeed + "]");
							} else {
								logger.info("     Stream odometer doesn't changed. So the application is resetting speed to [0.0]");
							}

							// Mobile GPS speed Kilometer to Miles
							if (mileageUnit.equals("Mi/h"))
								vehicleSpeed = vehicleSpeed * 0.621371;

						}

						if (isOdometerCalculationRequired) {

							if(isGpsData) {

								logger.info("     Device GPS based Odometer = "	+ deviceGPSBasedOdometer);
								calculateOdometer(streamOdometer, deviceGPSBasedOdometer);

							}
							else {

								calculateOdometer(streamOdometer,0.0);
							}

						}

						// Engine status 0 means the engine is off
						if (engineStatus == 0) {
							vehicleSpeed = 0;
							engineRpm = 0;
							blackBoxValues.rpm = 0;
						}

						// If engine status is OFF then turn off the speed
						if (blackBoxValues.isIgnitionOff) {
							if (vehicleSpeed > 0)
								vehicleSpeed = 0;
							engineRpm = 0;
						}

						blackBoxValues.vehicleSpeed = vehicleSpeed;
					}

					if (!appUtil.getSetting(context, "ELD", "").equals(
							"true")) {
						if (!Utils.isEmpty(blackBoxValues.VIN)) {
							getVinLock(context);
						}
					}

					if ((isOsuDecoderFrame || !isBinFrameEnabled)
							&& (!isPowerCompliaceProcessed
							&& !blackBoxValues.isIgnitionOff
							&& recentVehicleSpeed == 0 && blackBoxValues.vehicleSpeed == 0)) {
						validatePowerCompliance();
					}

					if (blackBoxValues.isConnected) {
						blackBoxHelper.sendDataToTrigger();
					}

					appUtil.sendBroadcast("refreshELD");
					appUtil.sendBroadcast("fragmentupdater");

				} // If boot loader
				// running_End.
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("     Exception:  [updateBlackBoxValues] "
					+ e.getMessage());
		} // Catch_End.
	}

	private void sendNextCommandFromQueue()
	{
		if (blackBoxValues.isConnected && !blackBoxValues.isPassiveData) {
			if (sentCommandQueue.size() > 0) {
				BLECommandQueue bleCommandRecord = sentCommandQueue.get(0);
				DateTime now = new DateTime();
				
				if (bleCommandRecord.getTime() != null && Seconds.secondsBetween(bleCommandRecord.getTime(), now).getSeconds() >= 0x1e) {
					int cnt = bleCommandRecord.getCount();
					
					if (cnt > 0) {
						sentCommandQueue.remove(0);
						
						if (sentCommandQueue.size() > 0) {
							BLECommandQueue tmp_bleCommandRecord = sentCommandQueue.get(0);
							
							if (tmp_bleCommandRecord != null) {
								LogUtil.i("     Sending Command = " + tmp_bleCommandRecord.getCommand());
								
								if (connectionType.equals("Serial Port")) {
									usbDataWrite(commandDataPackage(tmp_bleCommandRecord.getCommand(), commandFrameIndex));
								} else {
									if (isDeviceFrameAckPending() > 0) {
										sendDeviceFrameAckToELD();
										
										try {
											Thread.sleep(2000);
										} catch (Exception e) {
											e.printStackTrace();
											logger.error("     Exception:  [thread has been interrupted - sleep3] " + e.getMessage());
										}
									}

									ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
									byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(tmp_bleCommandRecord.getCommand(), commandFrameIndex))));										
									packageByteDataQueue.add(byteDataList3);
									sendByteMessage();
								}

								tmp_bleCommandRecord.setTime(new DateTime());
								
								commandFrameIndex = commandFrameIndex < 0xf ? commandFrameIndex + 1 : 0;
								
								stopULBotechCommandTimer();					
								startULBotechCommandTimer();
							}
						}
					} else {
						LogUtil.i("     Didn't receive last command response within 30 seconds.");
						
						LogUtil.i("     Re-sending command = " + bleCommandRecord.getCommand());
						
						if (connectionType.equals("Serial Port")) {
							usbDataWrite(commandDataPackage(bleCommandRecord.getCommand(), (commandFrameIndex != 0 ? commandFrameIndex - 1 : 0xf)));
						} else {
							if (resendDataBytesCounter > 0)
								packageByteDataQueue.remove(0);

							ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
							byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(bleCommandRecord.getCommand(), (commandFrameIndex != 0 ? commandFrameIndex - 1 : 0xf)))));										
							packageByteDataQueue.add(byteDataList3);
							sendByteMessage();
						}
						
						bleCommandRecord.setTime(now);
						bleCommandRecord.setCount(1);
						
						stopULBotechCommandTimer();
						startULBotechCommandTimer();
					}
				}
			} else {
				if (isDeviceFrameAckPending() > 0) {
					sendDeviceFrameAckToELD();
				} else {
					if (!connectionType.equals("Serial Port")) {							
						sendByteMessage();
					}
				}
			}
		}
	}
	

	private void receivedCommandResponse(String responseData)
	{
		if (blackBoxValues.isConnected && sentCommandQueue.size() > 0) {
			if (sentCommandQueue.get(0).getMessageType().equals(responseData)) {
				sentCommandQueue.remove(0);
				
				if (sentCommandQueue.size() > 0) {
					BLECommandQueue bleCommandRecord = sentCommandQueue.get(0);
					
					LogUtil.i("     Sending Command = " + bleCommandRecord.getCommand());

					if (isDeviceFrameAckPending() > 0) {
						sendDeviceFrameAckToELD();
						
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("     Exception:  [thread has been interrupted - sleep4] " + e.getMessage());
						}
					}

					if (connectionType.equals("Serial Port")) {
						usbDataWrite(commandDataPackage(bleCommandRecord.getCommand(), commandFrameIndex));
					} else {
						ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
						byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(bleCommandRecord.getCommand(), commandFrameIndex))));										
						packageByteDataQueue.add(byteDataList3);
						sendByteMessage();
					}
					
					bleCommandRecord.setTime(new DateTime());
					
					commandFrameIndex = commandFrameIndex < 0xf ? commandFrameIndex + 1 : 0;
					
					stopULBotechCommandTimer();					
					startULBotechCommandTimer();
				} else {
					if (isDeviceFrameAckPending() > 0)
						sendDeviceFrameAckToELD();
				}
			}
		}
	}

	
	private void sendCommandToBox(String command)
	{		
		if (blackBoxValues.isConnected && command != null && command.length() > 0) {

			String messageType = parseULMsgType(command);
			
			if (!Utils.isEmpty(messageType)) {				
				boolean isCommandAlreadyInQueue = isCommandAlreadyInQueue(command);

				if (!isCommandAlreadyInQueue) {
					BLECommandQueue bleCommandRecord = new BLECommandQueue();
						
					bleCommandRecord.setCommand(command);
					bleCommandRecord.setMessageType(messageType);
					bleCommandRecord.setTime(new DateTime());
					
					if (sentCommandQueue.size() == 0) {
						LogUtil.i("     Sending Command = " + command);
						
						if (connectionType.equals("Serial Port")) {
							usbDataWrite(commandDataPackage(command, commandFrameIndex));
						} else {
							if (isDeviceFrameAckPending() > 0) {
								sendDeviceFrameAckToELD();
								
								try {
									Thread.sleep(2000);
								} catch (Exception e) {
									e.printStackTrace();
									logger.error("     Exception:  [thread has been interrupted - sleep5] "+e.getMessage());
								}
							}

							ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
							byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(command, commandFrameIndex))));										
							packageByteDataQueue.add(byteDataList3);
							sendByteMessage();
						}

						commandFrameIndex = commandFrameIndex >= 0xf ? 0 : commandFrameIndex + 1;
						
						startULBotechCommandTimer();
					}

					sentCommandQueue.add(bleCommandRecord);
				}
			}
		}
	}
	
	
	private void showConfirmDialog()
	{
		try
		{
			Intent bbDialogActivityIntent = new Intent(context, BBDialogActivity.class);
			bbDialogActivityIntent.putExtra("ConfirmType", "BootLoaderProcess");
			bbDialogActivityIntent.putExtra("ProcessSource", "ELD");
			bbDialogActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bbDialogActivityIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("     Exception:  [showConfirmDialog] "+e.getMessage());
		}
	}
	
	
	private HashMap<String, String> getAvailableFrameTypes()
	{
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("000", "111");
		map.put("001", "110");
		map.put("010", "101");
		map.put("011", "100");
		map.put("100", "011");
		map.put("101", "010");
		map.put("110", "001");
		map.put("111", "000");
		
		return map;
	}
	

	private HashMap<String, String> getAvailableACKTypes()
	{
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("0", "1");
		map.put("1", "0");
		
		return map;
	}
	
	
	private void startValidateRateOfBinFrameTimer()
	{
		if (ulbotechBinFrameValidatorTimer == null) {
			ulbotechBinFrameValidatorTimer = new Timer();
			
	    	ulbotechBinFrameValidatorTimer.scheduleAtFixedRate(new TimerTask() {			      
	    		@Override
	    		public void run() {      
	    			if (!UartService.bBTStatus) {
    					ulbotechBinFrameValidatorTimer.cancel();
    					ulbotechBinFrameValidatorTimer = null;
	    			} else {
    					double tmp_latitude = Double.parseDouble(appUtil.getSetting(context, "Latitude", "0.0"));
    					double tmp_longitude = Double.parseDouble(appUtil.getSetting(context, "Longitude", "0.0"));

    					if (tmp_latitude != 0.0 && tmp_longitude != 0.0) {
    						recentBinFrameLatitude = tmp_latitude;
    						recentBinFrameLongitude = tmp_longitude;
    					} else {
    						recentBinFrameLatitude = 0.0;
    						recentBinFrameLongitude = 0.0;
    					}

    					validateBinFrameRate();    					

    					stopValidateRateOfBinFrameTimer();	    				
	    			}
	    		}
	    	}, 30000, 30000);
		}
	}

	
	private void stopValidateRateOfBinFrameTimer()
	{
		if (ulbotechBinFrameValidatorTimer != null) {
			ulbotechBinFrameValidatorTimer.cancel();
			ulbotechBinFrameValidatorTimer = null;
		}
	}
	
	
	private void validateBinFrameRate()
	{
		if (appUtil.getSetting(context, "ELD", "false").equals("true") && !blackBoxValues.isPassiveData && !blackBoxValues.isIgnitionOff) {
			LogUtil.i("     The application didn't receive next bin frame within 30 seconds.");
			
			LogUtil.i("     Sending Bluetooth data upload setting command(BLU;1)");
			
			sendCommandToBox("BLU;1");
			
			engineRpm = 0.0;
			vehicleSpeed = 0.0;
			incomingData.clear();
			blackBoxValues.isPassiveData = false;
			
			LogUtil.i("     The "+eldAobrdStr+" plugin didn't provide required data elements.");
			
			String message = "The "+eldAobrdStr+" plugin didn't provide required data elements";
			appUtil.createTelemetryRecord(context, "Diagnostic", message, mileageUnit, fuelUnit, "Auto" , "D", logger);
			
			stopTempCommandFrameTimer();
			startTempCommandFrameTimer();
		}
	}

	
	private void setFilters()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbService.ACTION_USB_PERMISSION_GRANTED);
		filter.addAction(UsbService.ACTION_NO_USB);
		filter.addAction(UsbService.ACTION_USB_DISCONNECTED);
		filter.addAction(UsbService.ACTION_USB_NOT_SUPPORTED);
		filter.addAction(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED);
		context.registerReceiver(mUsbReceiver, filter);
	}

	
	public void usbDataWrite(final byte[] data)
	{
		if (serialPort != null) {
			Thread run = new Thread() {
				@Override
				public void run() {
					try {
						StringBuffer sb = new StringBuffer();
						
						for (byte b : data) {
							sb.append(String.format("%02X", b));
							sb.append(" ");
						}
						
						LogUtil.i("     TX: " + sb.toString());
					}
					catch (Exception e) {
						e.printStackTrace();
						logger.error("     Exception:  [usbDataWrite] "+e.getMessage());
					}
					
					serialPort.write(data);
				}
			};
			writeExecutorService.execute(run);
		}
	}

	
	private void storeToTempVariables()
	{
		VIN_t = blackBoxValues.VIN;
		bbDate_t = blackBoxValues.blackBoxDate;
		bbSerialNum_t = blackBoxValues.blackBoxSerialNum;
		VS_t = blackBoxValues.vehicleSpeed;
		odometer_t = blackBoxValues.odometer;
		totalEngineHours_t = blackBoxValues.totalEngineHours;
		engineHours_t = blackBoxValues.engineHours;
		tripEngineHours_t = blackBoxValues.tripEngineHours;
		fuelLevel_t = blackBoxValues.fuelLevel;
		totalFuelUsed_t = blackBoxValues.totalFuelUsed;
		engineFuelRate_t = blackBoxValues.engineFuelRate;
		mileage_t = blackBoxValues.mileage;
		engineRpm_t = blackBoxValues.rpm;
		highResolutionTotalVehicleDistance_t = blackBoxValues.highResolutionTotalVehicleDistance;
		lowResolutionTotalVehicleDistance_t = blackBoxValues.lowResolutionTotalVehicleDistance;
		distanceMilActivated_t = blackBoxValues.distanceMilActivated;
		distanceCodeCleared_t = blackBoxValues.distanceCodeCleared;
	}

	
	private void restoreFromTempVariables()
	{
		blackBoxValues.VIN = VIN_t;
		blackBoxValues.blackBoxDate = bbDate_t;
		blackBoxValues.blackBoxSerialNum = bbSerialNum_t;
		blackBoxValues.vehicleSpeed = VS_t;
		blackBoxValues.odometer = odometer_t;
		blackBoxValues.totalEngineHours = totalEngineHours_t;
		blackBoxValues.engineHours = engineHours_t;
		blackBoxValues.tripEngineHours = tripEngineHours_t;
		blackBoxValues.fuelLevel = fuelLevel_t;
		blackBoxValues.totalFuelUsed = totalFuelUsed_t;
		blackBoxValues.engineFuelRate = engineFuelRate_t;
		blackBoxValues.mileage = mileage_t;
		blackBoxValues.rpm = engineRpm_t;
		blackBoxValues.highResolutionTotalVehicleDistance = highResolutionTotalVehicleDistance_t;
		blackBoxValues.lowResolutionTotalVehicleDistance = lowResolutionTotalVehicleDistance_t;
		blackBoxValues.distanceMilActivated = distanceMilActivated_t;
		blackBoxValues.distanceCodeCleared = distanceCodeCleared_t;
	}
	
	
	private void resetTriggerVariables()
	{
		BBTriggerService.elapsedTimeMoving = null;
		BBTriggerService.elapsedTimeStart = null;
		BBTriggerService.elapsedTimeStop = null;
		BBTriggerService.elapsedTimeTelemetry = null;
		
		appUtil.setSetting(context, "VehicleStatus", "");
    	appUtil.setSetting(context, "DrivingStatus", "");
    	
    	blackBoxValues.resetTriggerValues();
	}

	
	private void validatePowerCompliance()
	{
		if (mostRecentLatitude != 0.0 && mostRecentLongitude != 0.0) {
			if (recentLatitude != 0.0 && recentLongitude != 0.0 && latitude != 0.0 && longitude != 0.0) {
		    	float[] distance1 = new float[3];
		    	Location.distanceBetween(mostRecentLatitude, mostRecentLongitude, recentLatitude, recentLongitude, distance1);
		    	double meters1 = distance1[0];

		    	float[] distance2 = new float[3];
		    	Location.distanceBetween(recentLatitude, recentLongitude, latitude, longitude, distance2);
		    	double meters2 = distance2[0];
		    	
		    	if (Math.abs(meters1) > 100.0 && Math.abs(meters2) > 100.0) {
		    		appUtil.createTelemetryRecord(context, "Diagnostic", "The location changed over three readings and the data from the device did not have a speed above 0.", blackBoxValues.blackBoxDate, mileageUnit, fuelUnit, blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed, blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed, blackBoxValues.totalEngineHours, blackBoxValues.engineHours, blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel, blackBoxValues.totalIdleHours, blackBoxValues.isPtoStatus, blackBoxValues.isSeatBelt, "Auto" , "P" , blackBoxValues.eldManufacture, logger);

		    		isPowerCompliaceProcessed = true;
		    	}
			}
		}
	}
	
	
	private boolean isValidFrameIndex(int receivedFrameIndex, int frameSrcType)
	{
		boolean isValidFrameIndex = false;
		
		// Device Command
		if (frameSrcType == 0) {
			int nextExpectedIndex = 0xf == deviceFrameIndex ? 0 : deviceFrameIndex + 1;
			
			if (deviceFrameIndex == receivedFrameIndex || nextExpectedIndex == receivedFrameIndex) {
				isValidFrameIndex = true;
			}
		}
		// App Command ACK
		else if (frameSrcType == 1) {
			int expectedFrameIndex = commandFrameIndex <= 0 ? 0xf : commandFrameIndex - 1;
			int otherPossibleFrameIndex = expectedFrameIndex > 0 ? expectedFrameIndex - 1 : 0xf;
			
			if (expectedFrameIndex == receivedFrameIndex || otherPossibleFrameIndex == receivedFrameIndex) {
				isValidFrameIndex = true;
			}
		}
		// ELD Firmware Command ACK
		else if (frameSrcType == 3) {
			int expectedFrameIndex = firmwareFrameIndex != 0 ? firmwareFrameIndex - 1 : 0xf;
			
			if (expectedFrameIndex == receivedFrameIndex) {
				isValidFrameIndex = true;
			}
		}
		// New App Command
		else {
			if (receivedFrameIndex == 0) {
				isValidFrameIndex = true;
			}
		}
		
		return isValidFrameIndex;
	}

    private boolean validateFrameData(byte[] frameData) {
        try {
            byte[] crcBytes = Arrays.copyOfRange(frameData, frameData.length - 2, frameData.length);

            byte[] message = Arrays.copyOfRange(frameData, 0, frameData.length - 2);
            short crc16 = (short) crc16ccitt_xmodem(message);
            byte[] checkBytes = BlackBoxUtils.listToByteArray(new ArrayList<Byte>(Arrays.asList(BlackBoxUtils.toObjects(ByteBuffer.allocate(2).putShort(crc16).array()))));

            return Arrays.equals(crcBytes, checkBytes);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [validateFrameData] " + e.getMessage());
        }
        return false;
    }

    private synchronized void addDeviceFrameAckToQueue(byte[] bypass) {
        if (blackBoxValues.isConnected) {
            deviceFrameAcks.clear();

            if (bypass != null) {
                deviceFrameAcks.add(bypass);
            }
        }
    }

    private synchronized void sendDeviceFrameAckToELD() {
        if (blackBoxValues.isConnected && deviceFrameAcks.size() > 0) {
            sendByteData(deviceFrameAcks.get(0));

            deviceFrameAcks.clear();
        }
    }

    private synchronized int isDeviceFrameAckPending() {
        return deviceFrameAcks != null ? deviceFrameAcks.size() : 0;
    }


    private void gpsDecodeFromString(String gpsStatus) {
        String[] gpsInfo = gpsStatus.split(";");

        if (gpsInfo.length != 6) {
            return;
        }

        LogUtil.i("     GPS:");

        DecimalFormat twoDForm = new DecimalFormat("#.##");
        DecimalFormat decimalFormat = new DecimalFormat("#.######");

        String status = "2D";
        if (gpsInfo[0].endsWith("0")) {
            status = "NoFix";

        } else if (gpsInfo[0].endsWith("3")) {
            status = "3D";
        }

        double latitude = gpsInfo[1].startsWith("N") ? Double.parseDouble(gpsInfo[1].substring(1, gpsInfo[1].length())) : 0 - Double.parseDouble(gpsInfo[1].substring(1, gpsInfo[1].length()));
        double longitude = gpsInfo[2].startsWith("E") ? Double.parseDouble(gpsInfo[2].substring(1, gpsInfo[2].length())) : 0 - Double.parseDouble(gpsInfo[2].substring(1, gpsInfo[2].length()));

        this.gpsStatus = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsSpeed = Integer.parseInt(gpsInfo[3]);
        this.gpsDirection = Integer.parseInt(gpsInfo[4]);
        this.gpsHdop = Double.parseDouble(gpsInfo[5]);

        LogUtil.i("     Status: " + status);
        LogUtil.i("     Latitude: " + decimalFormat.format(latitude));
        LogUtil.i("     Longitude: " + decimalFormat.format(longitude));
        LogUtil.i("     Speed: " + twoDForm.format(gpsSpeed) + " Km/h");
        LogUtil.i("     Course: " + gpsDirection);
        LogUtil.i("     HDOP: " + twoDForm.format(gpsHdop));
    }

    private void resetVehicleSpeed() {
        if (vehicleSpeed_OBDII > 0) {
            vehicleSpeed_OBDII = 0;
        }
        if (vehicleSpeed_65265 > 0) {
            vehicleSpeed_65265 = 0;
        }
        if (vehicleSpeed_65096 > 0) {
            vehicleSpeed_65096 = 0;
        }

        if (vehicleSpeed_J1708 > 0) {
            vehicleSpeed_J1708 = 0;
        }
    }

    private boolean isCommandAlreadyInQueue(String message) {
        try {
            LogUtil.i("    Inside isCommandAlreadyInQueue");
            for (BLECommandQueue command : this.sentCommandQueue) {
                if (command.getCommand().equals(message)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private String protocolDescription(int protocolNumber) {
        String string = "";
        switch (protocolNumber) {
            case 0:
                string = "0 \ufffd Automatic";
                break;
            case 1:
                string = "1 - SAE J1850 PWM (41.6 kbaud)";
                break;
            case 2:
                string = "2 - SAE J1850 VPW (10.4 kbaud)";
                break;
            case 3:
                string = "3 - ISO 9141-2 (5 baud init, 10.4 kbaud)";
                break;
            case 4:
                string = "4 - ISO 14230-4 KWP (5 baud init, 10.4 kbaud)";
                break;
            case 5:
                string = "5 - ISO 14230-4 KWP (fast init, 10.4 kbaud)";
                break;
            case 6:
                string = "6 - ISO 15765-4 CAN (11 bit ID, 500 kbaud)";
                break;
            case 7:
                string = "7 - ISO 15765-4 CAN (29 bit ID, 500 kbaud)";
                break;
            case 8:
                string = "8 - ISO 15765-4 CAN (11 bit ID, 250 kbaud)";
                break;
            case 9:
                string = "9 - ISO 15765-4 CAN (29 bit ID, 250 kbaud)";
                break;
            case 10:
                string = "A - SAE J1939 CAN(29 bit ID, 250kbaud)";
                break;
            case 11:
                string = "B \ufffd SAE J1939 CAN(29bit ID, 500kbaud)";
                break;
        }
        return string;
    }

    // Rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    class GetFirmwareUpdateData extends AsyncTask<Boolean, String, String> {

        String partNumber = "5001";
        String firmwareVersion = softwareVersion;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Boolean... values) {
            try {
                if (ConnectionUtil.isConnectedToNetwork(context)) {

                    String serverUsername = appUtil.getSetting(context, "SOURCE", "");
                    String serverPassword = appUtil.getSetting(context, "PASSWORD", "");
                    String authHeaderStr = serverUsername + ":" + serverPassword;

                    String appVersion = "";
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [applicationVersion] " + e.getMessage());
                    }
                    logger.info("    Calling Server API for firmware version check.....");

                    String GetFirmwareData = "deviceType=Android" +
                            "&appVersion=" + appVersion +
                            "&partNumber=" + partNumber +
                            "&firmwareVersion=" + firmwareVersion;

                    logger.info("    BootLoader API parameters :");
                    logger.info("    [deviceType = Android]");
                    logger.info("    [appVersion = " + appVersion + "]");
                    logger.info("    [partNumber = " + partNumber + "]");
                    logger.info("    [firmwareVersion = " + firmwareVersion + "]");

                    // Calling BOOT_LOADER API
                    String webServiceURL = ConnectionUtil.getWebServiceBaseUrl(context) + "hexFile?" + GetFirmwareData;

                    //Create URLConnection passing URL object
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(webServiceURL).openConnection();
                    httpUrlConnection.setRequestMethod("GET");
                    httpUrlConnection.setConnectTimeout(15000);
                    httpUrlConnection.setReadTimeout(15000);

                    //Create Basic authenticaion and pass header for authorisation
                    httpUrlConnection.setRequestProperty("Authorization", "Basic " +
                            Base64.encodeToString(authHeaderStr.getBytes(), Base64.NO_WRAP));
                    try {
                        int statusCode = httpUrlConnection.getResponseCode();
                        logger.info("    Status = " + httpUrlConnection.getResponseMessage());
                        //Check the status code, if 200 Success.else if code is 404 then requested URL Not Found
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            //open the response stream
                            InputStream inStream = httpUrlConnection.getInputStream();
                            LogUtil.i("     Content Length = " + httpUrlConnection.getContentLength());
                            LogUtil.i("     Reading Firmware File(Please wait...)");
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] data = new byte[4096];

                            for (int count = inStream.read(data); count != -1; count = inStream.read(data)) {
                                buffer.write(data, 0, count);
                            }
                            firmwareData = new Vector<Byte>(Arrays.asList(BlackBoxUtils.toObjects(buffer.toByteArray())));

                            LogUtil.i("     Firmware Data Size = " + firmwareData.size());
                            if (firmwareData != null && firmwareData.size() <= 0) {
                                LogUtil.i("     " + eldAobrdStr + " Plug-in Firmware is up to date.");
                            }

                        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            logger.info("    Requested URI not found!");
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [Firmware Version API call] " + e.getMessage());
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [Firmware Version API call] " + e.getMessage());
                        logger.info("    Socket Timeout Occurred...");
                        logger.info("    Resuming " + eldAobrdStr + " process...");
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [Firmware Version API call] " + e.getMessage());
                    }
                } else {
                    logger.info("    Connection not available!");
                }
            } catch (ConnectException e) {
                logger.info("    Not able to connect to server...");
                logger.info("    Resuming " + eldAobrdStr + " process...");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [doInBackground] " + e.getMessage());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (firmwareData != null && firmwareData.size() > 0) {
                context.registerReceiver(bootLoader_Process_Receiver, new IntentFilter("BootLoader_Process"));
                showConfirmDialog();
            } else {
                selectProtocolOnTheBox();
            }
        }
    }

    private class UsbConnectionThread extends Thread {
        @Override
        public void run() {
            serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
            if (serialPort != null) {
                LogUtil.i("     Serial Port device object = " + serialPort.getClass().getName());
                if (serialPort.open()) {
                    LogUtil.i("     USB Serial port opened successfully...");
                    serialPort.setBaudRate(UsbService.BAUD_RATE);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    serialPort.read(mCallback);

                    blackBoxValues.isConnected = true;
                    blackBoxValues.boxType = "ULBotech";
                    deviceFrameIndex = -1;
                    appUtil.setSetting(context, "DEVICE", blackBoxValues.mDeviceAddress);
                    appUtil.setSetting(context, "STATUS", "Connected");
                    appUtil.sendBroadcast("refreshELD");
                    appUtil.sendBroadcast("fragmentupdater");

                    logger.info("     Protocol Field Exists = " + isProtocolFieldExists);
                    logger.info("     Vehicle Protocol Value = " + vehicleProtocol);

                    vehicleProtocol = vehicleProtocol == null ? (vehicleProtocol = "") : vehicleProtocol;
                    protocolNumber = getProtocolNumber(vehicleProtocol);
                    logger.info("     Vehicle Protocol Number = " + protocolNumber);

                    if (isProtocolFieldExists && !vehicleProtocol.equals("")) {
                        sendInitialCommands();
                    } else {
                        showVehicleProtocolDialog();
                    }
                } else if (serialPort instanceof CDCSerialDevice) {
                    LogUtil.i("     CDC Driver not working...");
                } else {
                    LogUtil.i("     USB device not working...");
                }
            } else {
                appUtil.showToastMessage("USB device not supported", 0);
                LogUtil.i("     USB device not supported");
                stopService();
            }
        }
    }
}
