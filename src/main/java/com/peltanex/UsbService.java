/*
 * Runs an Android service that, when the stored ConnectionType setting is "Serial Port", registers
 * a receiver for USB and power broadcasts, scans the attached USB devices and keeps one of them in
 * the device field. Each scanned device is wrapped in an IDDLBluetoothDevice and written into the
 * shared BlackBoxValues device maps, keyed by its vendor id, and the outcome is reported through
 * app broadcasts, toasts and log lines. Permission answers arrive in the receiver, which opens a
 * connection for the kept device. Attach events start a rescan while no port is connected, and
 * detach events drop the map entry and clear that flag. Bound clients reach the service through
 * UsbBinder and read the manager, device and connection through getters.
 */
package com.peltanex;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UsbService extends Service {

    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    // Usb permission
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;

    public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";

    private Context context;
    /**
     * Becomes true only when a permission grant is received and returns to false on detach; while
     * it is true, attach events skip the rescan.
     */
    private boolean serialPortConnected;
    public static final int BAUD_RATE = 9600; // BaudRate
    /**
     * Static, so it is shared by every instance and readable without binding; set only in serial
     * port mode and cleared in onDestroy.
     */
    public static boolean SERVICE_CONNECTED;
    private IBinder binder = new UsbBinder();
    private UsbManager usbManager;
    /**
     * Device kept by the latest scan; null when that scan kept nothing or no scan has run.
     */
    private UsbDevice device;
    /**
     * Assigned only when permission is granted; set back to null for every scanned device that is
     * not kept.
     */
    private UsbDeviceConnection connection;
    private Handler mHandler;
    private ApplicationUtil appUtil;
    private BlackBoxValues blackBoxValues;

    @Override
    public void onCreate() {
        this.context = this;
        serialPortConnected = false;
        appUtil = new ApplicationUtil(context);
        blackBoxValues = BlackBoxValues.INSTANCE;

        LogUtil.i(" Usb Service onCreate()");
        Toast.makeText(context, "UsbService started", Toast.LENGTH_SHORT).show();

        // Start USB Port if configured in Settings
        if (appUtil.getSetting(context, "ConnectionType", "BLE")
                .equals("Serial Port")) {
            // When the setting is anything else, or missing (it then defaults to "BLE"), no
            // receiver is registered, usbManager stays null and no scan runs, so the getters
            // return null.
            SERVICE_CONNECTED = true;
            setFilter();
            // usbManager has to be assigned before the scan, because findSerialPortDevice reads
            // its device list.
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            findSerialPortDevice();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(" Usb Service Destroyed");
        // Only the static flag is reset here; the instance fields are left as they are.
        SERVICE_CONNECTED = false;
    }

    /**
     * Hands bound clients the running service object itself, so they call its public methods
     * directly.
     */
    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @SuppressLint("NewApi")
    private void findSerialPortDevice() {
        // Keeps the first attached device whose vendor id is not 7531;
        // every device found is also registered in the device maps
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

        if (!usbDevices.isEmpty()) {
            boolean keep = false;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                // The device field is overwritten on each pass; when the loop ends without a break
                // it has been reset to null, so afterwards it holds either the kept device or
                // nothing.
                device = entry.getValue();

                IDDLBluetoothDevice iddlBluetoothDevice = new IDDLBluetoothDevice();
                iddlBluetoothDevice.setBLE(true);
                iddlBluetoothDevice.setUsbDevice(entry.getValue());
                iddlBluetoothDevice.setState("USB");
                // Catching Throwable covers the missing-method error on platforms older than the
                // one that added these getters, and a SecurityException that getSerialNumber can
                // throw without device permission; logging failures never stop the scan.
                try {
                    LogUtil.i(" Entry Key = " + entry.getKey());
                    LogUtil.i(" Device Name = " + device.getDeviceName());
                    LogUtil.i(" Device Id = " + device.getDeviceId());
                    LogUtil.i(" Manufacturer Name = " + device.getManufacturerName());
                    LogUtil.i(" Product Name = " + device.getProductName());
                    LogUtil.i(" Serial Number = " + device.getSerialNumber());
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Because the map is cleared on every pass, after the loop it holds only the
                // device visited last. For example, a skipped device followed by a kept one leaves
                // just the kept one.
                blackBoxValues.bluetoothFilteredDeviceMap.clear();
                // Keys are the decimal vendor id, so vendor 1027 becomes "1027"; two devices with
                // the same vendor id share one entry in both maps.
                blackBoxValues.bluetoothFilteredDeviceMap.put(Integer.toString(device.getVendorId()),
                        iddlBluetoothDevice);
                blackBoxValues.bluetoothAllDeviceMap.put(Integer.toString(device.getVendorId()), iddlBluetoothDevice);
                int deviceVID = device.getVendorId();
                int devicePID = device.getProductId();

                LogUtil.i("     Device Vendor ID = " + deviceVID);
                LogUtil.i("     Device Product ID = " + devicePID);

                if (deviceVID != 7531 && (devicePID != 1 || devicePID != 2 || devicePID != 3)) {
                    keep = true;
                    break;
                }
                connection = null;
                device = null;
            }

            // The count covers all attached devices, including those not kept.
            LogUtil.i("USB Devices Found = " + usbDevices.size());
            Toast.makeText(context, "USB Devices Found = " + usbDevices.size(),
                    Toast.LENGTH_SHORT).show();

            // keep stays false only when no pass reached the break, so ACTION_NO_USB is sent both
            // here and when the list is empty.
            if (!keep) {
                sendBroadcast(new Intent(ACTION_NO_USB));
                Toast.makeText(context, "No USB Device Found",
                        Toast.LENGTH_SHORT).show();
                LogUtil.i("$No USB Device Found");

            }
        } else {

            sendBroadcast(new Intent(ACTION_NO_USB));
            Toast.makeText(context, "No USB Device Found", Toast.LENGTH_SHORT)
                    .show();
            LogUtil.i("No USB Device Found");
        }
    }

    /**
     * Registers the receiver for USB and power events
     */
    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_DETACHED);
        filter.addAction(ACTION_USB_ATTACHED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        // usbReceiver receives events only after this call, which runs only in serial port mode.
        registerReceiver(usbReceiver, filter);
    }

    /*
     * Request user permission. The response will be received in the
     * BroadcastReceiver
     */
    private void requestUserPermission() {
        // The answer comes back as an ACTION_USB_PERMISSION broadcast to usbReceiver, so it needs
        // setFilter to have run and a non-null device from a scan.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, mPendingIntent);

    }

    /**
     * The method implements USBHelper.readDevice to get the description of
     * the devices connected to the particular USBManger instance.
     */
    private void printDeviceList() {
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        // An empty list logs one line; otherwise the log gets a count header followed by each
        // device's description, with blank lines between them.
        if (deviceMap.isEmpty() == true) {
            printResult("No Devices Currently Connected");
        } else {
            StringBuilder sb = new StringBuilder();
            Collection<UsbDevice> devices = deviceMap.values();
            sb.append("Connected Device Count: ").append(deviceMap.size())
                    .append("\n\n");
            for (UsbDevice usbDevice : devices) {
                sb.append(UsbHelper.readDevice(usbDevice)).append(
                        "\n\n");
            }
            printResult(sb.toString());
        }
    }

    private void printDeviceDescription(UsbDevice usbDevice) {
        String description = UsbHelper.readDevice(usbDevice);
        printResult(description + "\n\n");
    }

    /**
     * Reads the device and configuration descriptors from the open
     * connection
     */
    private void printDeviceDetails(UsbDevice device) {

        // Both descriptors are read from the connection field, not from the device parameter.
        String deviceDescription = "";
        String configurationDescription = "";
        {
            // Each read is wrapped separately, so an IllegalArgumentException from one leaves only
            // that part empty and the other is still logged.
            try {
                DeviceDescriptor dd = DeviceDescriptor
                        .fromDeviceConnection(connection);
                deviceDescription = dd.toString();
            } catch (IllegalArgumentException e) {
                LogUtil.i("Unable to read device descriptor", e);
            }

            try {
                ConfigurationDescriptor cd = ConfigurationDescriptor
                        .fromDeviceConnection(connection);
                configurationDescription = cd.toString();
            } catch (IllegalArgumentException e) {
                LogUtil.i("Unable to read config descriptor", e);
            }
        }
        String result = deviceDescription + "\n\n"
                + configurationDescription;
        printResult(result);
    }

    private void printStatus(String status) {
        LogUtil.i(status);
    }

    private void printResult(String result) {
        LogUtil.i(result);
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return connection;
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }


    /**
     * Dispatches on the intent action; power and accessory events only show toasts.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i("USB Action " + intent.getAction());
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // The grant extra is trusted only when the system also reports permission for
                // the kept device.
                boolean granted = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && device != null && usbManager.hasPermission(device);
                if (granted) // User accepted our USB connection. Open the device
                {
                    LogUtil.i("granted = " + granted);
                    // Uses the device kept by the last scan.
                    connection = usbManager.openDevice(device);
                    serialPortConnected = true;
                    context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                } else {
                    LogUtil.i("granted = " + granted);
                    appUtil.showToastMessage("USB Permission not granted", Toast.LENGTH_SHORT);
                    // User did not accept our USB connection. Send a broadcast
                    context.sendBroadcast(new Intent(
                            ACTION_USB_PERMISSION_NOT_GRANTED));
                }
            } else if (intent.getAction().equals(ACTION_USB_ATTACHED)) {
                LogUtil.i("Usb Attached.");
                appUtil.showToastMessage("USB Attached", Toast.LENGTH_SHORT);

                // A rescan replaces the device field and the map entries, so it is skipped once a
                // grant has been received.
                if (!serialPortConnected) {
                    findSerialPortDevice();
                    // The "fragmentupdater" broadcast is sent only when the stored CurrentView
                    // setting is "ELD", after the rescan has updated the maps.
                    String currentView = appUtil.getSetting(UsbService.this.context, "CurrentView", "");
                    if (currentView.equals("ELD")) {
                        Intent updateIntent = new Intent("fragmentupdater");
                        UsbService.this.context.sendBroadcast(updateIntent);
                    }
                }
            } else if (intent.getAction().equals(ACTION_USB_DETACHED)) {
                // Usb device was disconnected. Remove it and send a broadcast
                LogUtil.i("Usb Detached.");
                appUtil.showToastMessage("USB Detached", Toast.LENGTH_SHORT);
                // The loop leaves USB_MAC holding the key visited last, and only that one entry is
                // removed from both maps.
                if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                    String USB_MAC = null;
                    for (String mac : blackBoxValues.bluetoothFilteredDeviceMap.keySet()) {
                        USB_MAC = mac;
                    }
                    if (USB_MAC != null) {
                        blackBoxValues.bluetoothFilteredDeviceMap.remove(USB_MAC);
                        blackBoxValues.bluetoothAllDeviceMap.remove(USB_MAC);
                    }
                }
                context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                // Clearing the flag lets the next attach event rescan; device and connection keep
                // their old values.
                serialPortConnected = false;

            } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                appUtil.showToastMessage("Charging USB Attached", Toast.LENGTH_SHORT);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                appUtil.showToastMessage("Charging USB Detached", Toast.LENGTH_SHORT);
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                appUtil.showToastMessage("USB_ACCESSORY_ATTACHED", Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it, unless start intents are
        // still pending.
        return Service.START_NOT_STICKY;
    }
}
