/*
 * Holds one entry of the discovered-device lists: a Bluetooth or USB device reference, a state
 * string, whether it came from a BLE scan, and its signal strength.
 */
package com.valvotec.util.blackbox;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

/**
 * Discovered device entry that holds either a Bluetooth device or a USB device.
 */
public class IDDLBluetoothDevice {

    private UsbDevice usbDevice;
    private BluetoothDevice bluetoothDevice;
    /**
     * Starts as an empty string rather than null.
     */
    private String state = "";
    private boolean isBLE = false;
    /**
     * Stays 0 until setRssiValue is called, so 0 also stands for no reading.
     */
    private int rssiValue = 0;

    public int getRssiValue() {
        return rssiValue;
    }

    public void setRssiValue(int rssiValue) {
        this.rssiValue = rssiValue;
    }

    public boolean isBLE() {
        return isBLE;
    }

    public void setBLE(boolean BLE) {
        isBLE = BLE;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
