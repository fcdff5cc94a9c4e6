// The Bluetooth LE side the plug-in stand-ins (ElmBox, SinocastelBox, ULBotechBox) share: the GATT service
// they offer with its notifying characteristic (and its client configuration descriptor), the app's GATT
// connection and callback taken on connect, the GATT's callbacks passed on to the app, and notifications
// of the box's bytes to the app in chunks of the size its link carries.
package plugins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class BleBox extends BluetoothGattCallback {
    protected final BluetoothGattService service;
    protected final BluetoothGattCharacteristic tx;
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;
    /** The commands the app has sent. */
    public final List<String> commands = new ArrayList<>();

    protected BleBox(UUID service, BluetoothGattCharacteristic tx) {
        this.service = new BluetoothGattService(service, 0);
        this.tx = tx;
        tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        this.service.addCharacteristic(tx);
    }

    protected static UUID uuid(String shortCode) {
        return UUID.fromString("0000" + shortCode + "-0000-1000-8000-00805f9b34fb");
    }

    /** The GATT service the box offers. */
    public BluetoothGattService service() {
        return service;
    }

    /** Takes the app's GATT connection and callback, and reports the link up. */
    public void connect(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        // The link comes up at once, inside connect on the caller's thread, whereas Android
        // reports it only after connectGatt has returned.
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
    }

    /** Notifies the bytes through the notifying characteristic, in chunks of the given size. */
    protected void notifyApp(byte[] bytes, int chunk) {
        for (int i = 0; i < bytes.length; i += chunk) {
            tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + chunk)));
            // Each chunk is notified whether or not the app has enabled notifications through the
            // 2902 descriptor, which a real peripheral needs first.
            app.onCharacteristicChanged(gatt, tx);
        }
    }
}
