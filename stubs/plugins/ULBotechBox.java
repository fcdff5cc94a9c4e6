// Plays a ULBotech ELD plug-in ("5001...") on Bluetooth LE: one characteristic (FFE1 of service
// FFE0) carries its frames both ways: header byte (~type<<4 | ack<<3 | type), 4-bit index and
// 12-bit length, payload, CRC-16/XMODEM. It answers the app's command frames ("LGN;...", "TIM",
// "DID", "VER", "SOP"/"OBS", "VIN", "STT", "MGR", parameter settings...) with a reply frame of the
// same index holding "TYPE:data,..." text, keeps the device-frame acknowledgements the app sends and the
// firmware chunks it writes (each acknowledged, type 3 with the ack bit, with the chunk's CRC),
// and sends device data frames (0xF8-framed records with STT, MGR, J1939 speed/distance/engine
// hours and VIN fields) made from the values given to it. On BLE it stands between the GATT and the
// app's callback, so the app's writes reach it and its notifications reach the app; on USB it plays
// the serial line: it reads the app's bulk writes and sends its frames as bulk IN packets.
package plugins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ULBotechBox extends BleBox {
    private final String serial, vin;
    private OutputStream line;
    private int packet;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** The firmware the app has sent in its firmware frames (0xC3), in order. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int deviceIndex, protocol = 10;
    private long kmh256, metres, hours20;
    private boolean engine;
    /** How many device frames the app has acknowledged. */
    public int acks;
    /** The link's delay: an answer reaches the app a moment after the app's write, in order, as over the air. */
    private final ScheduledExecutorService link = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ULBotechBoxLink");
        t.setDaemon(true);
        return t;
    });

    public ULBotechBox(String serial, String vin) {
        super(uuid("FFE0"), new BluetoothGattCharacteristic(uuid("FFE1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        this.serial = serial;
        this.vin = vin;
    }

    /** Takes the app's GATT connection and callback, and reports the link up once connectGatt has returned. */
    @Override
    public void connect(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Plays the box on a USB serial line instead: fromApp carries the app's writes, toApp takes the
     * box's frames, each filled up to whole packets of the given size with 0 bytes (no frame header,
     * so the app skips them), as a bulk IN request of that size is only completed by a full packet.
     */
    public void connect(InputStream fromApp, OutputStream toApp, int packetSize) {
        line = toApp;
        packet = packetSize;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = fromApp.read(buffer)) > 0; ) take(Arrays.copyOf(buffer, n));
            } catch (IOException closed) {
                // the app closed the port
            }
        }, "ULBotechBoxSerial");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one device data frame; the engine bit of its status is the ignition. */
    public synchronized void report(double mph, double odometerMiles, double engineHours, boolean ignition) {
        kmh256 = Math.round(mph * 1.609344 * 256);
        metres = Math.round(odometerMiles * 1609.344);
        hours20 = Math.round(engineHours * 20);
        engine = ignition;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(1);
        body.write(1);
        body.writeBytes(new byte[]{0x05, 0x00, 0x12, 0x34, 0x56});
        body.writeBytes(be((System.currentTimeMillis() / 1000 - 946684800L) | 0x80000000L, 4));
        body.write(0x03);
        body.write(4);
        body.writeBytes(be((ignition ? 0x0200 : 0) | (mph > 0 ? 0x0002 : 0), 2));
        body.writeBytes(be(0, 2));
        body.write(0x04);
        body.write(4);
        body.writeBytes(be(metres, 4));
        byte[] can = can();
        body.write(0x0B);
        body.writeBytes(be(can.length, 2));
        body.writeBytes(can);
        body.write(0x0D);
        body.write(vin.length());
        body.writeBytes(vin.getBytes(StandardCharsets.US_ASCII));
        body.writeBytes(new byte[2]);
        body.writeBytes(be(crc(body.toByteArray(), body.size()), 2));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(0xF8);
        for (byte b : body.toByteArray()) {
            if ((b & 0xFF) == 0xF7 || (b & 0xFF) == 0xF8) {
                record.write(0xF7);
                record.write((b & 0xFF) ^ 0xF7);
            } else {
                record.write(b);
            }
        }
        record.write(0xF8);
        notifyApp(frame(0xF0, deviceIndex, record.toByteArray()));
        deviceIndex = (deviceIndex + 1) & 0xF;
    }

    /** J1939 records "size, 0, PGN, data": vehicle speed (FEF1), high-resolution distance (FEC1), engine hours (FEE5). */
    private byte[] can() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pgn : new int[]{0xFEF1, 0xFEC1, 0xFEE5}) {
            byte[] data = new byte[8];
            long v = pgn == 0xFEF1 ? kmh256 << 8 : pgn == 0xFEC1 ? metres / 5 : hours20;
            for (int i = 0; i < 4; i++) data[i] = (byte) (v >> (8 * i));
            out.write(3 + data.length);
            out.write(0);
            out.writeBytes(be(pgn, 2));
            out.writeBytes(data);
        }
        return out.toByteArray();
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, mtu, status);
    }

    /** A written chunk; each whole frame with a good CRC is taken (other bytes skipped): commands are answered, acknowledgements counted. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        take(characteristic.getValue());
        app.onCharacteristicWrite(g, characteristic, status);
    }

    private void take(byte[] chunk) {
        synchronized (this) {
            written.writeBytes(chunk);
            byte[] in = written.toByteArray();
            int at = 0;
            while (in.length - at >= 5) {
                int index = (in[at + 1] & 0xF0) >> 4, length = ((in[at + 1] & 0x0F) << 8) | (in[at + 2] & 0xFF);
                if (((~in[at] >> 4) & 0x0F) != (in[at] & 0x0F)) { // not a header: resync on the next byte
                    at++;
                    continue;
                }
                if (in.length - at < length + 5) break;
                if (crc(Arrays.copyOfRange(in, at, at + length + 5), length + 5) != 0) { // residue of a good frame is 0
                    at++;
                    continue;
                }
                if ((in[at] & 0xFF) == 0xE1) {
                    String command = new String(in, at + 3, length, StandardCharsets.US_ASCII);
                    commands.add(command);
                    answer(frame(0xE1, index, reply(command)));
                } else if ((in[at] & 0xFF) == 0xC3) { // a firmware chunk: acknowledged with its payload's CRC
                    // The firmware is only collected and acknowledged here; nothing is flashed.
                    firmware.write(in, at + 3, length);
                    answer(frame(0x4B, index, be(crc(Arrays.copyOfRange(in, at + 3, at + 3 + length), length), 2)));
                } else if ((in[at] & 0xFF) == 0x78) {
                    acks++;
                }
                at += length + 5;
            }
            written.reset();
            written.write(in, at, in.length - at);
        }
    }

    /** Two status bytes, then "TYPE:data" for each command of the frame. */
    private byte[] reply(String command) {
        StringBuilder text = new StringBuilder();
        SimpleDateFormat utc = new SimpleDateFormat("HH:mm:ss-dd.MM.yy", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String element : command.split(",")) {
            int semi = element.indexOf(';');
            String type = semi < 0 ? element : element.substring(0, semi), arg = semi < 0 ? "" : element.substring(semi + 1);
            String data;
            switch (type) {
                case "TIM": data = arg.isEmpty() ? utc.format(new Date()) : arg; break;
                case "BAD": data = "001122334455"; break;
                case "DID": data = serial; break;
                case "VER": data = "HW1.0;V1.0.0"; break;
                case "SOP": protocol = Integer.parseInt(arg, 16); data = arg; break;
                case "OBS": data = "01;" + Integer.toHexString(protocol).toUpperCase(Locale.US); break;
                case "VIN": data = vin; break;
                case "STT": data = String.format("%04X;0000", engine ? 0x0200 : 0); break;
                case "MGR": data = Long.toString(metres); break;
                case "FUL": data = "0"; break;
                case "GPS": data = "0;N0.000000;E0.000000;0;0;0"; break;
                case "CAN": data = engine ? hex(can()) : "UNCONNECTED"; break;
                // Any other setting is echoed back as accepted but changes nothing here; only
                // SOP's protocol is kept, for OBS to report.
                default: data = arg.isEmpty() ? "OK" : arg;
            }
            text.append(text.length() > 0 ? "," : "").append(type).append(':').append(data);
        }
        byte[] ascii = text.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[ascii.length + 2];
        System.arraycopy(ascii, 0, payload, 2, ascii.length);
        return payload;
    }

    /** Header, payload and CRC-16/XMODEM of both. */
    private static byte[] frame(int type, int index, byte[] payload) {
        byte[] f = Arrays.copyOf(new byte[]{(byte) type, (byte) (index << 4 | payload.length >> 8), (byte) payload.length}, payload.length + 5);
        System.arraycopy(payload, 0, f, 3, payload.length);
        int crc = crc(f, payload.length + 3);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    private static int crc(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private static byte[] be(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (value >> (8 * (size - 1 - i)));
        return b;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    private void answer(byte[] frame) {
        link.schedule(() -> notifyApp(frame), 20, TimeUnit.MILLISECONDS);
    }

    /** One notification per frame, one at a time, as the link delivers them. */
    private synchronized void notifyApp(byte[] frame) {
        if (line != null) {
            try {
                line.write(Arrays.copyOf(frame, (frame.length + packet - 1) / packet * packet));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        // The whole frame goes out in one notification whatever MTU the app negotiated, though a
        // real BLE notification carries at most MTU - 3 bytes.
        notifyApp(frame, frame.length);
    }
}
