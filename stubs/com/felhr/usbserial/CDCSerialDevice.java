// Stands in for com.felhr.usbserial.CDCSerialDevice (felhr UsbSerial, not served): a USB CDC-ACM
// serial port. The line settings go to the device as CDC SET_LINE_CODING control requests.
package com.felhr.usbserial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final int REQUEST_TYPE_HOST_TO_DEVICE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    /** Baud rate (little-endian), stop bits code, parity, data bits: 9600 8N1. */
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};

    CDCSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface) {
        super(connection, dataInterface);
    }

    @Override
    public boolean open() {
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        sendLineCoding();
        // DTR and RTS on
        connection.controlTransfer(REQUEST_TYPE_HOST_TO_DEVICE, SET_CONTROL_LINE_STATE, 0x03, 0, null, 0, 0);
        return true;
    }

    @Override
    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) {
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        }
        sendLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    /** One stop bit is CDC code 0. */
    @Override
    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == UsbSerialInterface.STOP_BITS_1 ? 0 : stopBits);
        sendLineCoding();
    }

    @Override
    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    /** CDC-ACM has no flow-control request; the line runs without flow control. */
    @Override
    public void setFlowControl(int flowControl) {
    }

    private void sendLineCoding() {
        connection.controlTransfer(REQUEST_TYPE_HOST_TO_DEVICE, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, 0);
    }
}
