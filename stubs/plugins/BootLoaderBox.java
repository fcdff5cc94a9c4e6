// Plays the boot loader of a classic-socket ELD plug-in: it reads the app's frames "7D code length(2) ...
// checksum(2)" and answers each with "7D code length(2) code+0x40 checksum(2)" (7 bytes; Write Flash's answer
// also echoes the frame's 4-byte address, 11 bytes): 61 Enter BootLoader, 11 Erase, 10 Write Flash
// (address(4), data length(2), data), 12 Verify, 02 Reset. It keeps the data of each Write Flash in order.
package plugins;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BootLoaderBox extends Thread {
    private final DataInputStream fromApp;
    private final OutputStream toApp;
    /** The data of the Write Flash frames received, in order. */
    public final ByteArrayOutputStream flash = new ByteArrayOutputStream();
    /** Set when the Reset frame has been answered. */
    public volatile boolean reset;

    /** fromApp / toApp: the socket's two ends as the box sees them. */
    public BootLoaderBox(InputStream fromApp, OutputStream toApp) {
        this.fromApp = new DataInputStream(fromApp);
        this.toApp = toApp;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (fromApp.readUnsignedByte() != 0x7D) continue;
                int code = fromApp.readUnsignedByte();
                byte[] rest = new byte[fromApp.readUnsignedShort() - 4];
                fromApp.readFully(rest);
                if (code == 0x61) Thread.sleep(200); // restarts into its boot loader
                // Nothing is erased, programmed or verified here: Erase and Verify get their
                // answers without any effect, and the Write Flash data is only appended to flash.
                if (code == 0x10) flash.write(rest, 6, rest.length - 8);
                byte[] reply = code == 0x10 ? new byte[]{0x7D, 0x10, 0, 11, 0x50, rest[0], rest[1], rest[2], rest[3], 0, 0}
                        : new byte[]{0x7D, (byte) code, 0, 7, (byte) (code + 0x40), 0, 0};
                int sum = 0;
                for (int i = 0; i < reply.length - 2; i++) sum += reply[i] & 0xFF;
                reply[reply.length - 2] = (byte) (sum >> 8);
                reply[reply.length - 1] = (byte) sum;
                toApp.write(reply);
                toApp.flush();
                reset |= code == 0x02;
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the socket
        }
    }
}
