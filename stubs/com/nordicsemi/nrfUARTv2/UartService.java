// Stands in for com.nordicsemi.nrfUARTv2.UartService (the nRF UART service of the device SDK, not
// served): a bound Service over Android's BluetoothGatt for a BLE serial ("UART") device. It
// connects, discovers services, enables notifications on the TX characteristic (CCCD write),
// writes what the LocalBroadcast "ACTION_WRITE" carries (EXTRA_WEITE) to the RX characteristic in
// 20-byte chunks, and LocalBroadcasts ACTION_GATT_CONNECTED / _DISCONNECTED / _SERVICES_DISCOVERED,
// DEVICE_DOES_NOT_SUPPORT_UART, ACTION_BLUETOOTH_STATUS and ACTION_DATA_AVAILABLE. Received text
// is handed on per report: "@@SN,TYPE,...\r\n" lines of the Sinocastel box are parsed with
// DataParseUtil (EXTRA_DATA_TYPE, and idrInfo / settingInfo or EXTRA_DATA); any other text (ELM327)
// is handed on as a String EXTRA_DATA up to its ">" prompt. A caller with its own
// BluetoothGattCallback (connect(address, callback)) gets the GATT events itself instead.
package com.nordicsemi.nrfUARTv2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvatix.info.IDRInfo;
import com.lorvatix.info.SettingInfo;
import com.lorvatix.util.DataParseUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

public class UartService extends Service {
    /** Client characteristic configuration descriptor, written to turn notifications on or off. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID NORDIC_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /** The characteristic the device notifies its data on; the Nordic UART TX unless a caller sets another. */
    public static UUID TX_CHAR_UUID = NORDIC_TX_CHAR_UUID;
    /** True while a GATT connection is up. */
    public static boolean bBTStatus = false;
    public static boolean bUpgradeContent = false;
    public static boolean bHardWareTest = false;
    /** The latest IDR report and QI reply of the Sinocastel box. */
    public static IDRInfo idrInfo = new IDRInfo();
    public static SettingInfo settingInfo = new SettingInfo();

    public String mBluetoothDeviceAddress;
    private UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID rxCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private final IBinder mBinder = new LocalBinder();
    private final StringBuilder received = new StringBuilder();
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bBTStatus = true;
                broadcastUpdate("ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                bBTStatus = false;
                broadcastUpdate("ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                dataReceived(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (writeQueue) {
                writeQueue.poll();
            }
            writeNext();
        }
    };

    /** Queues the text of an "ACTION_WRITE" broadcast for the RX characteristic. */
    private final BroadcastReceiver writeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] bytes = intent.getStringExtra("EXTRA_WEITE").getBytes();
            boolean idle;
            synchronized (writeQueue) {
                idle = writeQueue.isEmpty();
                for (int i = 0; i < bytes.length; i += 20) {
                    writeQueue.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
                }
            }
            if (idle) {
                writeNext();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        TX_CHAR_UUID = NORDIC_TX_CHAR_UUID;
        LocalBroadcastManager.getInstance(this).registerReceiver(writeReceiver, new IntentFilter("ACTION_WRITE"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /** False when the device has no Bluetooth adapter. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Connects with this service's own GATT callback, which broadcasts the events. */
    public boolean connect(String address) {
        return connect(address, mGattCallback);
    }

    /** Connects with the caller's GATT callback; the same address reconnects the open GATT. */
    public boolean connect(String address, BluetoothGattCallback callback) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, callback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothDeviceAddress = null;
    }

    public boolean discoverServices() {
        return mBluetoothGatt.discoverServices();
    }

    /** The UART service of the connected device, or null. */
    public BluetoothGattService getService() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(serviceUuid);
    }

    /** The RX (write) characteristic of service, or null. */
    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service) {
        return service.getCharacteristic(rxCharUuid);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /** Turns on notifications of TX_CHAR_UUID and reports the CCCD write as ACTION_BLUETOOTH_STATUS. */
    public void enableTXNotification() {
        BluetoothGattDescriptor descriptor = txDescriptor(true);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Intent intent = new Intent("ACTION_BLUETOOTH_STATUS");
            intent.putExtra("ACTION_BLUETOOTH_STATUS_CONTENT", "gatt.writeDescriptor (enable notification) = " + mBluetoothGatt.writeDescriptor(descriptor));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void disableTXNotification() {
        BluetoothGattDescriptor descriptor = txDescriptor(false);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** 4-hex-digit short codes such as "FFE0" become Bluetooth base UUIDs. */
    public void setServiceUuidFromShortCode(String shortCode) {
        serviceUuid = fromShortCode(shortCode);
    }

    public void setReadCharacteristicUuidFromShortCode(String shortCode) {
        TX_CHAR_UUID = fromShortCode(shortCode);
    }

    public void setWriteCharacteristicUuidFromShortCode(String shortCode) {
        rxCharUuid = fromShortCode(shortCode);
    }

    private static UUID fromShortCode(String shortCode) {
        return UUID.fromString("0000" + shortCode + "-0000-1000-8000-00805f9b34fb");
    }

    /** Sets notification of the TX characteristic and returns its CCCD, or broadcasts DEVICE_DOES_NOT_SUPPORT_UART. */
    private BluetoothGattDescriptor txDescriptor(boolean enable) {
        BluetoothGattService service = getService();
        BluetoothGattCharacteristic txChar = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null || txChar.getDescriptor(CCCD) == null) {
            broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART");
            return null;
        }
        mBluetoothGatt.setCharacteristicNotification(txChar, enable);
        return txChar.getDescriptor(CCCD);
    }

    /** Writes the next queued chunk; onCharacteristicWrite sends the one after it. */
    private void writeNext() {
        byte[] chunk;
        synchronized (writeQueue) {
            chunk = writeQueue.peek();
        }
        if (chunk == null) {
            return;
        }
        BluetoothGattService service = getService();
        BluetoothGattCharacteristic rxChar = service == null ? null : getCharacteristic(service);
        if (rxChar == null) {
            synchronized (writeQueue) {
                writeQueue.clear();
            }
            broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        rxChar.setValue(chunk);
        if (!writeCharacteristic(rxChar)) {
            synchronized (writeQueue) {
                writeQueue.clear();
            }
        }
    }

    /** Collects notified bytes and hands on each complete report. */
    private synchronized void dataReceived(byte[] value) {
        received.append(new String(value));
        int end;
        if (received.indexOf("@@") == 0) {
            while ((end = received.indexOf("\r\n")) >= 0) {
                String line = received.substring(0, end);
                received.delete(0, end + 2);
                broadcastReport(line);
            }
        } else if ((end = received.lastIndexOf(">")) >= 0) {
            Intent intent = new Intent("ACTION_DATA_AVAILABLE");
            intent.putExtra("EXTRA_DATA", received.substring(0, end + 1));
            received.delete(0, end + 1);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /** One "@@SN,TYPE,...,*CRC" report of the Sinocastel box. */
    private void broadcastReport(String line) {
        String type = DataParseUtil.parseMsgType(line);
        Intent intent = new Intent("ACTION_DATA_AVAILABLE");
        intent.putExtra("EXTRA_DATA_TYPE", type);
        switch (type) {
            case "IDR":
                idrInfo = DataParseUtil.parseIDR(this, line);
                break;
            case "QI":
                settingInfo = DataParseUtil.parseQI(line);
                break;
            case "SI":
            case "CI":
                intent.putExtra("EXTRA_DATA", DataParseUtil.parseSetting(line));
                break;
            case "PIDT":
                intent.putExtra("EXTRA_DATA", DataParseUtil.parsePIDT(line));
                break;
            default:
                break;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
