/*
 * Reads the configuration descriptor out of the raw descriptor bytes of an open connection and
 * formats its fields as text. The bytes are kept as given and read only in toString.
 */
package com.peltanex;

import android.hardware.usb.UsbDeviceConnection;

/**
 * The USB configuration descriptor that follows the device descriptor in the raw descriptors.
 */
public class ConfigurationDescriptor {
    private final byte[] d;
    private final int o;

    private ConfigurationDescriptor(byte[] raw, int offset) {
        d = raw;
        o = offset;
    }

    /**
     * @throws IllegalArgumentException when no configuration descriptor can be read
     */
    public static ConfigurationDescriptor fromDeviceConnection(UsbDeviceConnection connection) {
        byte[] raw = connection == null ? null : connection.getRawDescriptors();
        // The device descriptor comes first, and its first byte is its own length, so that value
        // is where the configuration descriptor starts: 18 for a standard device descriptor.
        int offset = raw == null || raw.length < 1 ? 0 : raw[0] & 0xFF;
        // Needs the 9 bytes of a configuration descriptor past the offset, with descriptor type 2
        // at its second byte.
        if (raw == null || offset == 0 || raw.length < offset + 9 || raw[offset + 1] != 2) {
            throw new IllegalArgumentException("Invalid configuration descriptor");
        }
        return new ConfigurationDescriptor(raw, offset);
    }

    @Override
    public String toString() {
        // Bit 0x40 marks a self-powered device and bit 0x20 remote wakeup.
        int attributes = d[o + 7] & 0xFF;
        // Max power is stored in 2 mA units, so a byte of 50 prints 100 mA.
        return String.format("Configuration Descriptor:\nTotal Length: %d\nInterfaces: %d\nConfiguration Value: %d"
                        + "\nAttributes: %s%s\nMax Power: %d mA",
                DeviceDescriptor.u16(d, o + 2), d[o + 4] & 0xFF, d[o + 5] & 0xFF,
                (attributes & 0x40) != 0 ? "Self Powered" : "Bus Powered", (attributes & 0x20) != 0 ? ", Remote Wakeup" : "",
                (d[o + 8] & 0xFF) * 2);
    }
}
