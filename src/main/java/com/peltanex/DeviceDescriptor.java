/*
 * Wraps the raw descriptor bytes of an open connection after checking that they begin with a
 * device descriptor, and formats the standard fields. u16 is package-visible so
 * ConfigurationDescriptor can read its total length the same way.
 */
package com.peltanex;

import android.hardware.usb.UsbDeviceConnection;

/**
 * The standard 18-byte USB device descriptor, read from an open connection.
 */
public class DeviceDescriptor {
    private final byte[] d;

    private DeviceDescriptor(byte[] raw) {
        d = raw;
    }

    /**
     * @throws IllegalArgumentException when no device descriptor can be read
     */
    public static DeviceDescriptor fromDeviceConnection(UsbDeviceConnection connection) {
        byte[] raw = connection == null ? null : connection.getRawDescriptors();
        // Type 1 at the second byte marks a device descriptor, and 18 bytes are needed before any
        // index toString reads.
        if (raw == null || raw.length < 18 || raw[1] != 1) {
            throw new IllegalArgumentException("Invalid device descriptor");
        }
        return new DeviceDescriptor(raw);
    }

    static int u16(byte[] b, int i) {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    @Override
    public String toString() {
        // Version fields are BCD printed high byte first, so bytes 0x00, 0x02 print "2.00". Vendor
        // and product IDs are 16-bit values at offsets 8 and 10.
        return String.format("Device Descriptor:\nUSB Version: %X.%02X\nClass: %d, Subclass: %d, Protocol: %d\nMax Packet Size: %d"
                        + "\nVendor ID: 0x%04X, Product ID: 0x%04X\nDevice Release: %X.%02X\nConfigurations: %d",
                d[3] & 0xFF, d[2] & 0xFF, d[4] & 0xFF, d[5] & 0xFF, d[6] & 0xFF, d[7] & 0xFF,
                u16(d, 8), u16(d, 10), d[13] & 0xFF, d[12] & 0xFF, d[17] & 0xFF);
    }
}
