// Plays a CalAmp LMU ELD plug-in ("LMU...") on the classic Bluetooth serial-port socket: it writes
// its CSV records "VIN,serial,UTC seconds,speed cm/s,odometer m,trip m,fuel 0.01 %,fuel rate,
// rpm 0.1,trip engine s,lat,lon,heading,\r\n" made from the values given to it, and keeps the
// text the app writes to it (AT$APP commands).
package plugins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CalAmpBox {
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final String serial, vin;

    /** fromApp / toApp: the socket's two ends as the box sees them. */
    public CalAmpBox(InputStream fromApp, OutputStream toApp, String serial, String vin) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.serial = serial;
        this.vin = vin;
    }

    /** Sends one record; an engine that is off turns no revolutions. */
    public void report(double mph, double odometerMiles, double engineHours, boolean ignition) throws IOException {
        // Trip distance, fuel rate, position and heading are always 0, the fuel level is always
        // 5000, and rpm is 12000 whenever the ignition is on, rather than measured values.
        String record = vin + "," + serial + "," + System.currentTimeMillis() / 1000 + "," + Math.round(mph * 44.704) + ","
                + Math.round(odometerMiles * 1609.344) + ",0,5000,0," + (ignition ? 12000 : 0) + "," + Math.round(engineHours * 3600)
                + ",0,0,0,\r\n";
        toApp.write(record.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    /** The text the app has written so far. */
    public String received() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (fromApp.available() > 0) out.write(fromApp.read());
        return out.toString("US-ASCII");
    }
}
