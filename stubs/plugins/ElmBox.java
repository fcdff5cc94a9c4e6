// Plays an ELM327 OBD-II plug-in ("Viecar...") on Bluetooth LE: a UART service (fff0) whose
// characteristic fff1 notifies its text replies and fff2 takes the app's commands ("ATZ\r",
// "ATE1\r", ..., "010D\r"). Each command is answered as the chip does: its echo, the reply, and the
// ">" prompt; AT commands with "OK" or their value (ATZ/ATI the version, ATIGN ON or OFF, ATDPN the
// automatic CAN protocol "A6"), OBD requests with the "41 PID" reply (no spaces) made from the
// speed, rpm and odometer given to it, or "NO DATA" while the ignition is off. It stands between
// the GATT and the app's callback, so the app's writes reach it and its notifications reach the app.
package plugins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;

public class ElmBox extends BleBox {
    private final String vin;
    private final StringBuilder command = new StringBuilder();
    private volatile long kmh, rpm, km;
    private volatile boolean ignition = true;

    public ElmBox(String vin) {
        super(uuid("fff0"), new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        this.vin = vin;
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** The values the next OBD requests read. */
    public void report(double mph, double odometerMiles, double engineRpm, boolean ignition) {
        kmh = Math.round(mph * 1.609344);
        km = Math.round(odometerMiles * 1.609344);
        rpm = Math.round(engineRpm);
        this.ignition = ignition;
    }

    /** A written chunk of a command; a whole command (up to "\r") is answered. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        command.append(new String(characteristic.getValue(), StandardCharsets.US_ASCII));
        app.onCharacteristicWrite(g, characteristic, status);
        int end;
        while ((end = command.indexOf("\r")) >= 0) {
            String line = command.substring(0, end).trim().toUpperCase();
            command.delete(0, end + 1);
            commands.add(line);
            // The command is always echoed here, even after ATE0, which turns the echo off on a
            // real ELM327.
            notifyApp((line + "\r" + reply(line) + "\r\r>").getBytes(StandardCharsets.US_ASCII), 20);
        }
    }

    private String reply(String line) {
        switch (line) {
            case "ATZ": case "ATI": return "ELM327 v1.5";
            // A fixed voltage, where a real ELM327 measures its supply.
            case "ATRV": return "12.6V";
            case "ATIGN": return ignition ? "ON" : "OFF";
            case "ATDPN": return "A6";
            case "ATBD": return "00";
            case "ATFI": return "BUS INIT: ...OK";
        }
        if (line.startsWith("AT")) return "OK";
        if (!ignition) return "NO DATA";
        switch (line) {
            case "0902": StringBuilder s = new StringBuilder("490201");
                for (byte b : vin.getBytes(StandardCharsets.US_ASCII)) s.append(String.format("%02X", b));
                return s.toString();
            case "010D": return String.format("410D%02X", kmh);
            case "010C": return String.format("410C%04X", rpm * 4);
            case "0131": return String.format("4131%04X", km);
            default: return "?";
        }
    }
}
