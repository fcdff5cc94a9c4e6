/*
 * Scans for nearby Bluetooth devices and records them in the shared BlackBoxValues maps,
 * announcing progress through "BluetoothDiscovery" broadcasts whose "State" extra is "Add" or
 * "Finish". A caller gets the single instance through getInstance and calls
 * searchBluetoothDevices. That method may refuse during a 30-second cool-down after a recorded
 * disconnect; otherwise it clears the all-devices map and starts either a BLE scan or classic
 * discovery, chosen by hardware, API level and the saved ConnectionType. BLE results flow through
 * the callbacks built in the constructor, which wrap each device in an IDDLBluetoothDevice keyed
 * by its full name. A BLE scan ends after 15 seconds through a main-thread Handler, or earlier
 * through stopSearchingDevices.
 */
package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.ApplicationUtil;

import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;

/**
 * Discover Bluetooth devices.
 */
public class DiscoverBluetoothDevices {

    /**
     * Held statically, so the Context given on the first getInstance call stays in use until
     * INSTANCE is replaced, and later calls ignore their context argument.
     */
    public static DiscoverBluetoothDevices INSTANCE;

    private Context context;
    private BlackBoxValues blackBoxValues;
    private BlackBoxHelper blackBoxHelper;
    private BluetoothAdapter mBluetoothAdapter = null;
    private ApplicationUtil appUtil;

    private boolean isBleAvailable = false;
    private boolean api_LOLLIPOP_or_Above = false;
    /**
     * Set only around BLE scans; classic discovery never sets it, so the busy guard in
     * searchBluetoothDevices does not block while classic discovery runs.
     */
    private boolean isLeScanRunning = false;
    private Handler mHandler;
    /**
     * Timeout task of the current BLE scan, kept so that a manual stop can remove it before it
     * fires.
     */
    private Runnable runnable;
    /**
     * Read from settings at each search; "BLE" selects LE scanning where supported, and any other
     * value selects classic discovery.
     */
    private String connectionType = "";

    //BLE Callbacks
    BluetoothAdapter.LeScanCallback mLeScanCallbackOld;
    ScanCallback mLeScanCallback;

    private DiscoverBluetoothDevices(Context context) {
        this.context = context;
        isBleAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        api_LOLLIPOP_or_Above = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // The main looper makes the scan timeout run on the UI thread whatever thread started the
        // scan.
        mHandler = new Handler(Looper.getMainLooper());
        blackBoxValues = BlackBoxValues.INSTANCE;
        blackBoxHelper = new BlackBoxHelper(context);
        appUtil = new ApplicationUtil(context);

        // The callbacks must exist before any scan starts, because scanLeDevice hands these fields
        // straight to the adapter or scanner.
        initializeBLECallbacks();
    }

    private DiscoverBluetoothDevices() {
    }

    public static DiscoverBluetoothDevices getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DiscoverBluetoothDevices(context);
        }
        return INSTANCE;
    }

    // Override "Clone" to enforce Singleton pattern.
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    //Initialize BLE Callbacks.
    private void initializeBLECallbacks() {

        //For old version.
        mLeScanCallbackOld = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssiValue, byte[] bytes) {
                if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                    String bluetoothDeviceName = bluetoothDevice.getName();
                    // The literal name "null" is skipped only in this legacy callback; the newer
                    // callbacks accept it.
                    if (bluetoothDevice.getName().equals("null")) {
                        return;
                    }

                    // Only the first four characters are matched against supportedDeviceList, e.g.
                    // "ABCD-0042" becomes "ABCD"; shorter names are kept whole.
                    int lastIndex = bluetoothDeviceName.length() > 4 ? 4 : bluetoothDeviceName.length();
                    bluetoothDeviceName = bluetoothDeviceName.substring(0, lastIndex);
                    IDDLBluetoothDevice device = new IDDLBluetoothDevice();
                    device.setBLE(true);
                    device.setBluetoothDevice(bluetoothDevice);
                    // The bond state is turned into a state string by BlackBoxHelper at sighting
                    // time, so later bonding changes do not alter this stored entry.
                    device.setState(blackBoxHelper.updateBondState(bluetoothDevice.getBondState()));
                    device.setRssiValue(rssiValue);

                    if (blackBoxValues.supportedDeviceList != null && appUtil.listContainsString(blackBoxValues.supportedDeviceList, bluetoothDeviceName)) {
                        blackBoxValues.bluetoothFilteredDeviceMap.put(bluetoothDevice.getName(), device);
                    }
                    // Every named device is put here under its full name, replacing any earlier
                    // entry with that name, and "Add" is broadcast even for a repeat sighting.
                    blackBoxValues.bluetoothAllDeviceMap.put(bluetoothDevice.getName(), device);
                    broadcastDevice("Add");
                }
            }
        };

        //For newer version.
        if (Build.VERSION.SDK_INT >= 21) {
            mLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice bluetoothDevice = result.getDevice();
                    if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                        String bluetoothDeviceName = bluetoothDevice.getName();
                        int lastIndex = bluetoothDeviceName.length() > 4 ? 4 : bluetoothDeviceName.length();
                        bluetoothDeviceName = bluetoothDeviceName.substring(0, lastIndex);
                        boolean isNewDeviceFound = false;
                        IDDLBluetoothDevice device = new IDDLBluetoothDevice();
                        device.setBLE(true);
                        device.setBluetoothDevice(bluetoothDevice);
                        device.setState(blackBoxHelper.updateBondState(bluetoothDevice.getBondState()));
                        device.setRssiValue(result.getRssi());

                        // A name already in the filtered map is not replaced, so the stored entry
                        // keeps the RSSI and bond state of its first sighting.
                        if (blackBoxValues.supportedDeviceList != null
                                && appUtil.listContainsString(blackBoxValues.supportedDeviceList, bluetoothDeviceName)
                                && !blackBoxValues.bluetoothFilteredDeviceMap.containsKey(bluetoothDevice.getName())) {
                            blackBoxValues.bluetoothFilteredDeviceMap.put(bluetoothDevice.getName(), device);
                            isNewDeviceFound = true;
                        }

                        if (!blackBoxValues.bluetoothAllDeviceMap.containsKey(bluetoothDevice.getName())) {
                            blackBoxValues.bluetoothAllDeviceMap.put(bluetoothDevice.getName(), device);
                            isNewDeviceFound = true;
                        }

                        // Repeat sightings already present in both maps broadcast nothing, so
                        // listeners hear "Add" only when at least one map gained a name.
                        if (isNewDeviceFound) {
                            broadcastDevice("Add");
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batch results are handled like the legacy callback, with entries overwritten
                    // and "Add" sent per result; no RSSI is copied here, so these entries keep the
                    // default 0.
                    for (ScanResult result : results) {
                        BluetoothDevice bluetoothDevice = result.getDevice();
                        if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                            String bluetoothDeviceName = bluetoothDevice.getName();
                            int lastIndex = bluetoothDeviceName.length() > 4 ? 4 : bluetoothDeviceName.length();
                            bluetoothDeviceName = bluetoothDeviceName.substring(0, lastIndex);
                            IDDLBluetoothDevice device = new IDDLBluetoothDevice();
                            device.setBLE(true);
                            device.setBluetoothDevice(bluetoothDevice);
                            device.setState(blackBoxHelper.updateBondState(bluetoothDevice.getBondState()));

                            if (blackBoxValues.supportedDeviceList != null && appUtil.listContainsString(blackBoxValues.supportedDeviceList, bluetoothDeviceName)) {
                                blackBoxValues.bluetoothFilteredDeviceMap.put(bluetoothDevice.getName(), device);
                            }
                            blackBoxValues.bluetoothAllDeviceMap.put(bluetoothDevice.getName(), device);
                            broadcastDevice("Add");
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Failures are not reported to listeners; isLeScanRunning stays true until the
                    // 15-second timeout clears it and broadcasts "Finish".
                    super.onScanFailed(errorCode);
                }
            };
        }
    }

    //Start finding the Bluetooth/BLE devices.
    public void searchBluetoothDevices(String callFrom) {
        // Refuses overlapping searches while a BLE scan is flagged as active.
        if (isLeScanRunning) {
            appUtil.showToastMessage("Scan process is running please wait...", Toast.LENGTH_SHORT);
            return;
        }

        // Every caller except "Scan" goes through the reconnection cool-down.
        if (!callFrom.equals("Scan")) {
            if (blackBoxValues.eldDisconnectTime != null && !blackBoxValues.isRunning) {
                DateTime currentTime = new DateTime(DateTimeZone.forID("UTC"));
                Seconds disconnectSeconds = Seconds.secondsBetween(blackBoxValues.eldDisconnectTime, currentTime);
                // The absolute value makes a disconnect time in the future count as recent too.
                // Example: 12 seconds after a disconnect, the toast reads "Please try again after
                // 18 Seconds".
                double seconds = Math.abs(disconnectSeconds.getSeconds());
                if (seconds < 30) {

                    appUtil.showToastMessage("Please try again after " + (int) (30 - seconds) + " Seconds", Toast.LENGTH_SHORT);

                    LogUtil.i("     Android is resetting bluetooth connection...");
                    LogUtil.i("     Please try again after " + (30 - seconds) + " Seconds");

                    // Listeners still get "Finish", so any waiting UI can close even though no
                    // scan ran.
                    appUtil.sendBroadcast("CloseProgressDialog");
                    appUtil.sendBroadcast("fragmentupdater");
                    broadcastDevice("Finish");
                    return;
                }
            }
        }

        // Falls back to "BLE" when no ConnectionType setting is stored.
        connectionType = appUtil.getSetting(context, "ConnectionType", "BLE");

        //Initialize the BluetoothAdapter object.
        initBluetoothAdapter();

        //Check that the device has a Bluetooth adapter
        if (mBluetoothAdapter != null) {
            // Only the all-devices map is reset; the filtered map keeps entries from earlier
            // searches. LinkedHashMap keeps names in discovery order.
            blackBoxValues.bluetoothAllDeviceMap = new LinkedHashMap<>();
            //Check to see if discovery is already running
            if (!mBluetoothAdapter.isDiscovering()) {
                scanLeDevice(true);
            }
        }
    }

    //Initialize Bluetooth adapter.
    @SuppressLint("NewApi")
    public void initBluetoothAdapter() {
        // Both paths yield null on hardware without a Bluetooth adapter, which
        // searchBluetoothDevices checks before scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            /*use this approach for jelly bean MR2 and newer*/
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            /*use this approach for older devices*/
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    //Start or stop scanning for devices.
    @SuppressLint("NewApi")
    private void scanLeDevice(final boolean enable) {
        // Classic discovery is used whenever BLE hardware is missing, the API level is below
        // LOLLIPOP, or the saved connection type is not "BLE"; the only exception is a BLE
        // connection type on an older API, which just shows a message.
        if (!isBleAvailable || !api_LOLLIPOP_or_Above || !connectionType.equals("BLE")) {
            if (!api_LOLLIPOP_or_Above && enable && connectionType.equals("BLE")) {
                LogUtil.i("     BLE Scanner class not available on this device.");
                appUtil.showToastMessage("BLE Scanner class not available on this device.", Toast.LENGTH_SHORT);
            } else {
                if (enable) {
                    // No timeout is scheduled and isLeScanRunning is not set for classic
                    // discovery, and this class registers no handler for its results.
                    mBluetoothAdapter.startDiscovery();
                }
            }
        } else {
            final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // This check is always false here, since this branch only runs on
                        // LOLLIPOP or later.
                        if (Build.VERSION.SDK_INT < 21) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
                        } else {
                            try {
                                bluetoothLeScanner.stopScan(mLeScanCallback);
                            } catch (Exception ex) {
                                appUtil.showToastMessage("Please try again", Toast.LENGTH_SHORT);
                            }
                        }
                        isLeScanRunning = false;
                        broadcastDevice("Finish");
                    }
                };
                // The period is 15 seconds; the flag is cleared and "Finish" is broadcast even if
                // stopping threw.
                mHandler.postDelayed(runnable, 15000);

                // Set before starting, so it stays true for the full 15 seconds even if startScan
                // throws, and new searches are refused until the timeout runs.
                isLeScanRunning = true;
                if (Build.VERSION.SDK_INT < 21) {
                    mBluetoothAdapter.startLeScan(mLeScanCallbackOld);
                } else {
                    // Any exception here, including one from a null scanner reference, ends in a
                    // "Please try again" toast rather than propagating.
                    try {
                        bluetoothLeScanner.startScan(mLeScanCallback);
                    } catch (Exception ex) {
                        appUtil.showToastMessage("Please try again", Toast.LENGTH_SHORT);
                    }
                }
            } else {
                isLeScanRunning = false;
                // Removing the pending timeout means a manual stop sends no "Finish" broadcast.
                mHandler.removeCallbacks(runnable);
                if (Build.VERSION.SDK_INT < 21) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
                } else if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }
        }
    }

    //Stop scanning immediately.
    public void stopSearchingDevices() {
        // The BLE stop runs only while a scan is flagged active; cancelDiscovery then also ends
        // any classic discovery.
        if (isLeScanRunning) {
            scanLeDevice(false);
        }

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    //Send broadcast to subscribed listeners.
    private void broadcastDevice(String message) {
        // Listeners register for the "BluetoothDiscovery" action and read the "State" extra; it is
        // sent through the application context.
        Intent moreAppsIntent = new Intent("BluetoothDiscovery");
        moreAppsIntent.putExtra("State", message);
        context.getApplicationContext().sendBroadcast(moreAppsIntent);
    }

    //Reset the Bluetooth adapter of device.
    public void resetBluetoothAdapter() {
        // The adapter is read again first, so this works even before any search has run.
        initBluetoothAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }

        try {
            // Blocks the calling thread for one second between disabling and re-enabling; an
            // interruption is ignored and the enable step follows at once.
            Thread.sleep(1000);
        } catch (Exception ex) {
        }

        // Enable is requested only when the adapter reports itself off after the pause.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }
}
