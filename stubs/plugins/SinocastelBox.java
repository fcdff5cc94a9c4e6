// Plays a Sinocastel ELD plug-in ("2401..."/"2402...") on Bluetooth LE: a UART service (Nordic UUIDs)
// whose TX characteristic notifies "@@SN,IDR,..." reports made from the speed, odometer, engine
// hours, ignition and VIN given to it, and which answers the "@@SN,SI|CI|QI,...*CRC\r\n" commands the
// app writes to its RX characteristic (QI with the VIN and plate, SI/CI with success). It stands
// between the GATT and the app's callback, so the app's writes reach it and its notifications reach the app.
package plugins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lorvatix.obd.OBD;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class SinocastelBox extends BleBox {
    private final String serial, vin, plate;
    private final StringBuilder command = new StringBuilder();

    public SinocastelBox(String serial, String vin, String plate) {
        super(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), new BluetoothGattCharacteristic(
                UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        this.serial = serial;
        this.vin = vin;
        this.plate = plate;
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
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
        notifyApp((line + "*" + String.format("%04X", OBD.CRC(line + "*") & 0xFFFF) + "\r\n").getBytes(StandardCharsets.US_ASCII), 20);
    }
}
