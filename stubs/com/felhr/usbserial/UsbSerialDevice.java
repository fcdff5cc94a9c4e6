// Stands in for com.felhr.usbserial.UsbSerialDevice (felhr UsbSerial, not served): a serial port
// over Android's UsbDeviceConnection bulk transfers. A read thread queues bulk IN requests on the
// data interface and hands every byte block received to the read callback; write() is a bulk OUT
// transfer.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class UsbSerialDevice {
    final UsbDeviceConnection connection;
    final UsbInterface dataInterface;
    UsbEndpoint inEndpoint;
    UsbEndpoint outEndpoint;
    private volatile boolean closed;
    private UsbRequest readRequest;

    UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
    }

    /**
     * A CDC serial port on the first interface with a bulk IN and a bulk OUT endpoint, or null
     * when the device has none (not supported).
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Every interface is tried as a CDC port, whatever the device's vendor and product IDs;
        // the library picks among its FTDI, CP210x, CH34x, PL2303 and CDC drivers from those IDs
        // and the interface class.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            CDCSerialDevice port = new CDCSerialDevice(connection, device.getInterface(i));
            if (port.inEndpoint != null && port.outEndpoint != null) {
                return port;
            }
        }
        return null;
    }

    /** Claims the data interface and sets the default line; false when that fails. */
    public abstract boolean open();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    /** Starts the read thread, which hands each block read to callback until close(). */
    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        readRequest = new UsbRequest();
        readRequest.initialize(connection, inEndpoint);
        Thread reader = new Thread("UsbSerialRead") {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (!closed && readRequest.queue(buffer)) {
                    if (connection.requestWait() != readRequest || closed) {
                        break;
                    }
                    if (buffer.position() > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                    buffer.clear();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends data to the device in one bulk OUT transfer. */
    public void write(byte[] data) {
        // This blocks with no timeout until the transfer ends, while the library's asynchronous
        // write only puts the data in a buffer that its write thread sends.
        connection.bulkTransfer(outEndpoint, data, data.length, 0);
    }

    /** Stops the read thread and releases the interface and the connection. */
    public void close() {
        closed = true;
        if (readRequest != null) {
            readRequest.cancel();
            readRequest.close();
        }
        connection.releaseInterface(dataInterface);
        connection.close();
    }
}
