// Plays a Sinocastel ELD plug-in ("2401..."/"2402...") on Bluetooth LE: a UART service (Nordic UUIDs)
// whose TX characteristic notifies "@@SN,IDR,..." reports made from the speed, odometer, engine
// hours, ignition and VIN given to it, and which answers the "@@SN,SI|CI|QI,...*CRC\r\n" commands the
// app writes to its RX characteristic (QI with the VIN and plate, SI/CI with success). It stands
// between the GATT and the app's callback, so the app's writes reach it and its notifications reach the app.
package plugins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.lorvatix.obd.OBD;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class SinocastelBox extends BluetoothGattCallback {
    private final String serial, vin, plate;
    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), 0);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final StringBuilder command = new StringBuilder();
    /** The commands the app has sent, as written. */
    public final List<String> commands = new ArrayList<>();

    public SinocastelBox(String serial, String vin, String plate) {
        this.serial = serial;
        this.vin = vin;
        this.plate = plate;
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** The GATT service the box offers. */
    public BluetoothGattService service() {
        return service;
    }

    /** Takes the app's GATT connection and callback, and reports the link up. */
    public void connect(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Notifies one IDR report; run time carries the engine hours. */
    public void report(double mph, double odometerMiles, double engineHours, boolean ignition) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(new Date());
        long kmh = Math.round(mph * 1.609344);
        notifyApp("@@" + serial + ",IDR," + now + "," + Math.round(engineHours * 3600) + ",1,0,0," + now + ",8," + kmh + ",0,0,1,"
                + (ignition ? "000003" : "000005") + ",0,0," + Math.round(odometerMiles * 1609.344) + ",0,12.6,0,06,"
                + String.format("54/%X", kmh) + ",,,,");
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

    /** A written chunk of a command; a whole command line is answered. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        command.append(new String(characteristic.getValue(), StandardCharsets.US_ASCII));
        app.onCharacteristicWrite(g, characteristic, status);
        int end;
        while ((end = command.indexOf("\r\n")) >= 0) {
            String line = command.substring(0, end);
            command.delete(0, end + 2);
            commands.add(line);
            String[] f = line.split(",");
            if (f[1].equals("QI")) {
                notifyApp("@@" + serial + ",QI,2,A07," + vin + ",A08," + plate + ",");
            } else if (f[1].equals("SI") || f[1].equals("CI")) {
                notifyApp("@@" + serial + "," + f[1] + ",0,");
            }
        }
    }

    /** Adds the CRC and notifies the line in 20-byte chunks. */
    private void notifyApp(String line) {
        byte[] bytes = (line + "*" + String.format("%04X", OBD.CRC(line + "*") & 0xFFFF) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += 20) {
            tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            app.onCharacteristicChanged(gatt, tx);
        }
    }
}
