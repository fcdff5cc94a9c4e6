/*
 * Describes a USB device from the metadata UsbDevice exposes, without opening a connection. Device
 * identity and class come first, then each interface on its own line with its endpoints nested
 * below it.
 */
package com.peltanex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Text description of a USB device, its interfaces and endpoints.
 */
public class UsbHelper {

    public static String readDevice(UsbDevice device) {
        StringBuilder sb = new StringBuilder();
        // A null device throws NullPointerException here.
        sb.append("Device Name: ").append(device.getDeviceName())
                .append(String.format("\nVendor ID: 0x%04X, Product ID: 0x%04X", device.getVendorId(), device.getProductId()))
                .append("\nDevice Class: ").append(device.getDeviceClass())
                .append(", Subclass: ").append(device.getDeviceSubclass())
                .append(", Protocol: ").append(device.getDeviceProtocol())
                .append("\nInterfaces: ").append(device.getInterfaceCount());
        // Interfaces are walked by index but printed by getId, so alternate settings of one
        // interface show the same id more than once.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            sb.append("\n-- Interface ").append(usbInterface.getId())
                    .append(": Class ").append(usbInterface.getInterfaceClass())
                    .append(", Subclass ").append(usbInterface.getInterfaceSubclass())
                    .append(", Protocol ").append(usbInterface.getInterfaceProtocol())
                    .append(", Endpoints ").append(usbInterface.getEndpointCount());
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                // Address bit 7 marks an IN endpoint, so 0x81 is endpoint 1 IN. The type is
                // printed as a raw number: 2 for bulk and 3 for interrupt.
                sb.append(String.format("\n---- Endpoint 0x%02X: Type %d, %s, Max Packet Size %d", endpoint.getAddress(), endpoint.getType(),
                        endpoint.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_IN ? "IN" : "OUT", endpoint.getMaxPacketSize()));
            }
        }
        return sb.toString();
    }
}
