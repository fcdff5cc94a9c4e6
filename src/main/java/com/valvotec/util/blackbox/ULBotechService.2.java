package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.valvotec.main.BBTriggerService;
import com.valvotec.main.R;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.nordicsemi.nrfUARTv2.UartService;
import com.peltanex.UsbService;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ULBotechService {

    private Context context;
    private Logger logger;
    private ApplicationUtil appUtil;
    private BlackBoxValues blackBoxValues;
    private BlackBoxHelper blackBoxHelper;
    private IDDLDbAdapter dbAdapter;
    private UartService mService = null;
    private int commandFrameIndex = 0;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbService usbService;
    private UsbSerialDevice serialPort;
    private UsbDeviceConnection usbConnection;
    private Vector<Byte> incomingData;
    private ExecutorService readExecutorService = Executors.newSingleThreadExecutor();
    private int protocolNumber = 0;
    private String connectionType = "";
    private Vector<ArrayList<Byte>> packageByteDataQueue = new Vector<ArrayList<Byte>>();
    private int supportedMTU = 20;
    // ULBotech specific properties
    private final int commandResponseTimeout = 30000;
    private final int maxFrameIndex = 15;
    private final int polynomial = 4129;
    private int commandFrameRetryCounter = 0;
    private int configureParameterCounter = 0;
    private String deviceID = "";
    private String vehicleVIN = "";
    private String vehicleUuid = "";
    private String licensePlate = "";
    private int retryCounter = 0;
    private Timer initialCommandTimer;
    private boolean isLoginPerformed = false;
    private boolean isOdometerConfirmed = false;
    private boolean isWaitVINConfirm = false;
    private boolean isVINConfirmed = false;
    private boolean isInitialCommand = true;
    private boolean isProtocolFieldExists = false;
    private boolean isDataFieldAvailable = false;
    private boolean isBinFrameEnabled = false;
    private boolean isConfigureParameters = false;
    private boolean isTimeComplianceProcessed = false;
    private boolean isVIN1CommandSent = false;
    private boolean isVerifyFirmwareUpdate = true;
    private boolean isIgnitionOff = false;
    private boolean isEngineComplianceProcessed = false;
    private boolean isPowerComplianceStage2 = false;
    private boolean isPowerCompliaceProcessed = false;
    private boolean isParameterConfigurationDone = false;
    private boolean isAutoUpdateOdometer = false;
    private boolean isNormalized = false;
    private boolean isNewDataSetFound = true;
    private boolean isMGSResponseReceived = true;
    private String gpsStatus = "";
    private int gpsSpeed = 0;
    private int gpsDirection = 0;
    private int movingStatus = -1;
    private int engineStatus = -1;
    private double gpsHdop = 0.0;
    private String vehicleProtocol = "";
    private String driverTimeZone = "";
    private int dataDelay = 5000;
    private int resendDataBytesCounter = 0;
    private final double _METER_TO_MILE_FACTOR = 0.000621371;
    private final double _METER_KM_FACTOR = 1000.0;
    private final double _MILE_TO_METER_FACTOR = 1609.344;
    private double engineRpm = 0.0;
    private double fuelLevel = 0.0;
    private double totalFuelUsed = 0.0;
    private double totalVehicleDistance = 0.0;
    private double distanceMilActivated = 0.0;
    private double distanceCodeCleared = 0.0;
    private double mileage = 0.0;
    private double highResolutionTotalVehicleDistance = 0.0;
    private double lowResolutionTotalVehicleDistance = 0.0;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double vehicleSpeed = 0.0;
    private double vehicleSpeed_OBDII = 0.0;
    private double vehicleSpeed_65096 = 0.0;
    private double vehicleSpeed_65265 = 0.0;
    private double vehicleSpeed_J1708 = 0.0;
    private double mobileDeviceGPSSpeed = 0.0;
    private double eldStartLatitude = 0.0;
    private double eldStartLongitude = 0.0;
    private double recentBinFrameLatitude = 0.0;
    private double recentBinFrameLongitude = 0.0;
    private double deviceGPSBasedOdometer = 0.0;
    private String mileageUnit = "Mi/h";
    private String odometerUnit = "Mi";
    private String fuelUnit = "Units Gal";
    private String offsetCalculationType = "";
    private String protocolDescription = "";
    private String softwareVersion = "";
    private String eventCode = "";
    private String vehicleEldId = "";
    private String eldAobrdStr = "";
    private DecimalFormat decimalFormat_8_digit = new DecimalFormat("0.00000000");
    private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.forID("UTC"));
    private DateTimeFormatter dateFormat1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.forID("UTC"));
    private String VIN_t = "";
    private String bbDate_t = "";
    private String bbSerialNum_t = "";
    private long firmwareSize = 0L;
    private long lastFirmwareDataSize = 0L;

    private final ServiceConnection usbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            logger.info("     ServiceConnection -> onServiceConnected() method");
            usbService = ((UsbService.UsbBinder) binder).getService();
            usbManager = usbService.getUsbManager();
            usbDevice = usbService.getUsbDevice();
            if (usbDevice != null) {
                int usbVendorID = usbDevice.getVendorId();
                int usbProductID = usbDevice.getProductId();

                logger.info("     Device Vendor ID : " + usbVendorID);
                logger.info("     Device Product ID : " + usbProductID);

                // Permission is requested whenever the vendor id is not 7531; the product id
                // clause is always true because no value differs from 1, 2 and 3 all at once.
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
            // Clears the bound USB service before teardown so later code sees no stale binder.
            if (usbService != null) {
                usbService = null;
            }
            stopService();
        }
    };

    @SuppressLint("NewApi")
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            // Wi-Fi is toggled around GATT reconnects below, so the manager is fetched once per
            // state change.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            LogUtil.i("    GATT Server Status = (" + status + ") : " + blackBoxHelper.getBLEStatusDescription(status));
            LogUtil.i("    GATT Server New State = (" + newState + ") : " + blackBoxHelper.getBLEConnectionState(newState));

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i("Connected to GATT server.");
                try {
                    // Asks for a 512 byte MTU; the usable payload is three bytes less, as logged
                    // in onMtuChanged. Service discovery is started from onMtuChanged, so it waits
                    // for this negotiation.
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

                // A non-zero retry counter means Wi-Fi may have been switched off by the status
                // 133 retry path, so it is switched back on once connected.
                if (retryCounter > 0) {
                    if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }
                }
                // Set Connection Status to True
                UartService.bBTStatus = true;
                // Reset so a later status 133 disconnect may retry once more.
                retryCounter = 0;
                // Start Read RSSI
                gatt.readRemoteRssi();


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Status 133 on disconnect gets exactly one retry: Wi-Fi is turned off for about a
                // second, then the same address is reconnected. A second 133, or any other status,
                // falls through to full disconnect handling.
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
                    // Wi-Fi is restored before teardown in case the retry path had disabled it.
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
                    // Reset so a fresh connection starts with its single retry available.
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
                            // The map is keyed by device name, so putting the updated entry back
                            // replaces the entry it came from.
                            blackBoxValues.bluetoothFilteredDeviceMap.put(iddlBluetoothDevice.getBluetoothDevice().getName(), iddlBluetoothDevice);
                        }
                    }
                    // RSSI is polled every 5 seconds by chaining a one-shot timer from each
                    // successful read; polling stops once mService is null or a read fails.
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
                        // Queued packets are written one after another: each successful write
                        // callback sends the next one while the queue is non-empty and the resend
                        // counter is positive.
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

                    // The initial command sequence is scheduled only once per instance; the flag
                    // is cleared straight after scheduling, so later descriptor writes or status
                    // broadcasts do not schedule it again.
                    if (isInitialCommand) {
                        initialCommandTimer = new Timer();
                        // The 5 second delay gives the notification setup time to settle before
                        // commands are sent. Without a known protocol the user is asked to pick
                        // one instead.
                        initialCommandTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                logger.info("     Protocol Field Exists = " + isProtocolFieldExists);
                                logger.info("     Vehicle Protocol Value = " + vehicleProtocol);

                                // Normalises null to an empty string so getProtocolNumber and the
                                // equals check below cannot throw.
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
                // The usable payload is the negotiated MTU minus 3 bytes of ATT header; for
                // example, 512 gives 509.
                LogUtil.i("     Supported MTU = " + (mtu - 3));
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                LogUtil.i("     MTU Status = Fail");
            }

            // Service discovery is started here even if the MTU request failed, so the connection
            // still proceeds with the default MTU.
            LogUtil.i("Attempting to start service discovery:" + mService.discoverServices());
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtil.i("onServiceConnected mService = " + mService);
            // A failed initialize stops the whole service. Connecting requires a non-empty device
            // address.
            if (mService != null && !mService.initialize()) {
                LogUtil.i("Unable to initialize Bluetooth");
                stopService();
            } else if (mService != null && !Utils.isEmpty(blackBoxValues.mDeviceAddress)) {
                // The UART service and its read and write characteristics are set to FFE0 and
                // FFE1; the same characteristic is used for both directions.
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

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (arg1.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                    appUtil.showToastMessage("USB Ready", Toast.LENGTH_SHORT);
                    // The connection is fetched only after permission is granted, and the serial
                    // setup runs on its own thread, off the receiver thread.
                    usbConnection = usbService.getUsbDeviceConnection();
                    new UsbConnectionThread().start();
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                    appUtil.showToastMessage("USB Permission not granted", Toast.LENGTH_SHORT);
                    LogUtil.i("     USB Permission not granted");
                    blackBoxHelper.actions_OnDisconnect("USB Permission not granted");
                    stopService();
                    break;
                case "com.felhr.usbservice.NO_USB":
                    appUtil.showToastMessage("No USB connected", Toast.LENGTH_SHORT);
                    LogUtil.i("     No USB connected");
                    blackBoxHelper.actions_OnDisconnect("No USB connected");
                    stopService();
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED":
                    appUtil.showToastMessage("USB disconnected", Toast.LENGTH_SHORT);
                    LogUtil.i("     USB disconnected");
                    appUtil.sendBroadcast("CloseProgressDialog");
                    appUtil.sendBroadcast("fragmentupdater");
                    blackBoxHelper.actions_OnDisconnect("USB disconnected");
                    // The serial port is closed before stopService on USB detach.
                    if (serialPort != null) {
                        serialPort.close();
                    }
                    stopService();
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED":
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

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("DEVICE_DOES_NOT_SUPPORT_UART")) {
                appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
                mService.disconnect();
            }

            // This is an alternative trigger for the same delayed initial-command sequence as
            // onDescriptorWrite; isInitialCommand ensures only one of the two paths schedules it.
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

    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(final byte[] data) {
            try {
                if (blackBoxValues.isConnected) {

                    StringBuffer sb = new StringBuffer();
                    if (data != null) {
                        for (byte bt : data) {
                            // A hex dump of the incoming bytes, used only for logging.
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
                            // Incoming bytes are appended to one shared buffer, because a device
                            // packet may arrive split across several callbacks.
                            incomingData.add(data[i]);
                        }

                        Runnable readTask = new Runnable() {
                            @Override
                            public void run() {
                                boolean processNextPackage = true;
                                // Parsing runs on a single-thread executor, so buffered packets
                                // are handled in arrival order; each task keeps parsing until
                                // parseBroadcastData reports there is no further complete package.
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
                // Vehicle uuid is escaped by doubling single quotes before being spliced into the
                // SQL literal; any new value put into this string needs the same treatment.
                cursor = dbAdapter.rawQuery("SELECT Protocol, Black_Box_Serial FROM Vehicle WHERE uuid = '" + String.valueOf(vehicleUuid).replace("'", "''") + "'", null);
                if (cursor != null && cursor.moveToFirst()) {
                    vehicleProtocol = cursor.getString(cursor.getColumnIndex("Protocol"));
                    // The protocol name is upper-cased with Locale.US so later string matching
                    // does not shift under locales with special case rules, such as a dotless i.
                    vehicleProtocol = vehicleProtocol.toUpperCase(Locale.US);
                    vehicleEldId = cursor.getString(cursor.getColumnIndex("Black_Box_Serial"));
                }

                // Set whenever the Protocol column exists, even if no row matched or the query
                // threw midway; callers then also check vehicleProtocol for emptiness before
                // trusting it.
                isProtocolFieldExists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [ProtocolFieldExists] " + e.getMessage());
        } finally {
            // The cursor is closed on every path, including when the query or column lookup
            // throws.
            if (cursor != null) cursor.close();
        }

        // Any value other than "Serial Port", including an unset setting, selects the Bluetooth LE
        // path.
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

        // Device address, vehicle name and license plate are read after both service inits are
        // started; the service connection callbacks run later, so mDeviceAddress is normally set
        // by the time the UART connect reads it.
        if (bundle != null) {
            // A missing extra becomes an empty string so later isEmpty checks and string
            // comparisons never see null.
            blackBoxValues.mDeviceAddress = bundle.getString("deviceAddr") != null ? bundle.getString("deviceAddr") : "";
            blackBoxValues.vehicleName = bundle.getString("EquipmentName") != null ? bundle.getString("EquipmentName") : "";
            licensePlate = bundle.getString("LicensePlate") != null ? bundle.getString("LicensePlate") : "";
        }
    }

    @SuppressLint("NewApi")
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a receiver for app-private broadcasts must declare its export state;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

/*************************************************************************************
 * This broadcast receiver is to catch the VIN confirmation dialog response
 *************************************************************************************/

    BroadcastReceiver vinConfirmationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // An intent without a "Confirm" extra throws on unboxing; the catch below logs the
                // error and leaves the connection unchanged.
                boolean VIN_Confirmed = (Boolean) intent.getExtras().get("Confirm");
                LogUtil.i("     Received VIN Confirmation = " + VIN_Confirmed);

                if (VIN_Confirmed) {
                    blackBoxValues.VIN = vehicleVIN;
                    isVINConfirmed = true;

                    // The VIN is cut to 17 characters before upper-casing and sending.
                    if (vehicleVIN.length() > 17) {
                        vehicleVIN = vehicleVIN.substring(0, 17);
                    }

                    blackBoxValues.VIN = vehicleVIN.toUpperCase(Locale.US);

                    // Once VIN1 has been sent, a confirmation writes the stored VIN back with
                    // "VIN1;"; otherwise the plain "VIN" query is sent.
                    String VIN_Command = isVIN1CommandSent ? "VIN1;" + vehicleVIN : "VIN";

                    LogUtil.i("     VIN query command sent.");
                    sendCommandToBox(VIN_Command);
                } else {
                    // Rejecting the VIN disconnects the plug-in and stops the service.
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

/*************************************************************************************
 * This broadcast receiver is to catch the force stop network
 *************************************************************************************/

    BroadcastReceiver force_Stop_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String forceStopNetwork = intent.getStringExtra("ForceStop");


                // A force stop is acted on only when the ELD setting is "GONE". processDisconnect
                // runs only when ForceStop is exactly "false", and a missing extra throws into the
                // catch.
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
 * This broadcast receiver is to catch the odometer update notification
 *************************************************************************************/

    BroadcastReceiver update_Odometer_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The odometer may not be edited while the vehicle reports any speed above zero.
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
 * This broadcast receiver is to catch the Bin frame state update
 *************************************************************************************/

    BroadcastReceiver binFrame_State_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Commands are refused while a data download or a firmware update is running, so
                // they cannot interleave with those transfers.
                if (blackBoxValues.isPassiveData) {
                    LogUtil.i("     Please send commands when data download process is not running.");
                    appUtil.showToastMessage("Please send commands when data download process is not running.", Toast.LENGTH_SHORT);
                } else if (blackBoxValues.isBootLoaderRunning) {
                    LogUtil.i("     Please send commands when firmware update is not running.");
                    appUtil.showToastMessage("Please send commands when firmware update is not running.", Toast.LENGTH_SHORT);
                } else {
                    boolean binFrame_State = intent.getBooleanExtra("BinFrameState", false);
                    LogUtil.i("     Bin Frame Enable = " + binFrame_State);

                    if (binFrame_State) {
                        isBinFrameEnabled = true;
                        // The last LGN field switches binary frames on (1) or off (0).
                        sendCommandToBox("LGN;3;0123456789;1");
                    } else {
                        isBinFrameEnabled = false;
                        sendCommandToBox("LGN;3;0123456789;0");
                    }

                    // The data timer is always stopped; it is restarted at a 5 second delay only
                    // while binary frames are off.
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
                        // "SOP;0" is the fallback. When a protocol is known it is sent as
                        // upper-case hex; for example, protocol 10 becomes "SOP;A".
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
                        // Any other command is passed to the box unchanged, including null when no
                        // extra is present.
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
 * This broadcast receiver is to catch the update vehicle protocol
 *************************************************************************************/

    BroadcastReceiver updateVehicleProtocol_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String selectedProtocol = intent.getStringExtra("Protocol");
                logger.info("     Selected Vehicle Protocol = " + selectedProtocol);

                if (selectedProtocol != null) {
                    if (!isProtocolFieldExists) {
                        CommonData commonData = new CommonData(context);
                        // The Protocol column is created on first use so the update below has a
                        // column to write to.
                        commonData.addNewColumn("Vehicle", "Protocol", vehicleUuid, "STRING", "Text", "1", "0", "1", true);
                        isProtocolFieldExists = true;
                    }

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
 * This broadcast receiver is to send data after trigger
 *************************************************************************************/
    BroadcastReceiver trigger_Data_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String type = intent.getStringExtra("Type");

                if (type != null && type.equals("Stop")) {
                    // Non-numeric characters are stripped from the stop-time setting. The stop
                    // time is then moved back by that many minutes, so the stop condition counts
                    // as already elapsed.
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
 * This broadcast receiver is to catch the odometer command send request
 *************************************************************************************/

    BroadcastReceiver send_Odometer_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String odometer_Number = (String) intent.getExtras().get("Odometer");
                // This local odometerUnit shadows the field; ULBotechService.this.odometerUnit is
                // the unit shown to the driver.
                String odometerUnit = (String) intent.getExtras().get("OdometerUnit");
                String isOffsetCapture = (String) intent.getExtras().get("OffsetCapture");

                logger.info("Captured Odometer -------" + odometer_Number + "    Unit -------" + ULBotechService.this.odometerUnit);

                double odoValue = Double.parseDouble(odometer_Number);
                // Any unit other than "Mi" is treated as kilometres.
                boolean isKilometerUnit = !odometerUnit.equals("Mi");

                // Capture Stream Odometer
                blackBoxValues.previousStreamOdometer = blackBoxValues.streamOdometer;
                blackBoxValues.rawPreviousStreamOdometer = blackBoxValues.rawStreamOdometer;
                blackBoxValues.odometerCommand_O = odoValue;
                offsetCalculationType = "Offset";

                if (isOffsetCapture != null) {
                    double startOdometerOffset = blackBoxValues.odometerCommand_O;

                    // The offset is converted only when the entered unit differs from the display
                    // unit; for example, 100 Km becomes 62.1371 Mi.
                    if (!odometerUnit.equals(ULBotechService.this.odometerUnit)) {
                        if (odometerUnit.equals("Km")) {
                            startOdometerOffset *= 0.621371;
                        } else {
                            startOdometerOffset *= 1.60934;
                        }
                    }

                    if (isOffsetCapture.equals("StartOffsetCapture")) {
                        blackBoxValues.startOdo_Command_O = startOdometerOffset;
                    } else if (isOffsetCapture.equals("EndOffsetCapture")) {
                        blackBoxValues.endOdo_Command_O = startOdometerOffset;
                        logger.info("Odometer value (Dash board odmeter) for Offset Ratio calculation     " + blackBoxValues.endOdo_Command_O);
                        offsetCalculationType = "Offset Ratio";

                        // The helper's result is overwritten straight away, so the type always
                        // ends as "Offset".
                        offsetCalculationType = blackBoxHelper.calculateOffsetWithStreamOdo(blackBoxValues.odometer, offsetCalculationType);
                        offsetCalculationType = "Offset";
                    }
                }

                // Data type: Long
                // Description: The mileage used by the object. (unit: meter)
                long odometer_Offset = (long) (odoValue * (isKilometerUnit ? _METER_KM_FACTOR : _MILE_TO_METER_FACTOR));

                logger.info("     Send Odometer Command = MGS;" + odometer_Offset);
                sendCommandToBox("MGS;" + odometer_Offset);

                // Both flags are cleared until the box acknowledges MGS, marking the data that
                // follows as pending.
                isNewDataSetFound = false;
                isMGSResponseReceived = false;
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [send_Odometer_Receiver] " + e.getMessage());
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

                String updateBlackBoxFirmware = intent.getStringExtra("UpdateBlackBoxFirmware");
                if (updateBlackBoxFirmware != null && updateBlackBoxFirmware.equals("true")) {
                    startFirmwareUpdate();
                    appUtil.showToastMessage("Started Firmware update process...", Toast.LENGTH_SHORT);
                } else if (updateBlackBoxFirmware != null && updateBlackBoxFirmware.equals("false")) {
                    appUtil.setSetting(context, "BootLoaderSuccess", "false");
                    // A declined firmware update records the failure and moves straight on to
                    // protocol selection.
                    selectProtocolOnTheBox();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [bootLoader_Process_Receiver] " + e.getMessage());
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
                    // The odometer is shown with at most two decimals; for example, 1234.567
                    // becomes "1234.57".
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
     * This broadcast receiver is to catch the Update Offset command send request
     *************************************************************************************/
    BroadcastReceiver update_offset_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The offset here is always 0, so this receiver only logs and resets the
                // calculation type.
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
}
