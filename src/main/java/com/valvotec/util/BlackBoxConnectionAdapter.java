/*
 * Process-wide singleton that holds one RFCOMM socket and its data streams.
 * createBluetoothSocketConnection always closes the current connection before opening one to the
 * given address, and the getters return the current streams, which are null while nothing is
 * connected. writeByte logs and sends raw bytes, and sendCommand builds six-byte boot-loader
 * frames on top of it. Connect, write and close are synchronized on the instance, so they cannot
 * interleave.
 */
package com.valvotec.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The classic Bluetooth (RFCOMM, serial port profile) connection to the ELD plug-in, shared by
 * the socket-based box drivers and the boot-loader process.
 */
public class BlackBoxConnectionAdapter {

	/**
	 * The well-known serial port profile UUID, which createRfcommSocketToServiceRecord needs to
	 * reach the device's SPP channel.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** Boot-loader command codes of sendCommand(1..5); 3 (Write Flash, 0x10) goes through writeByte. */
	private static final int[] BOOTLOADER_COMMANDS = {0, 0x61, 0x11, 0x10, 0x12, 0x02};
	/**
	 * Created on the first getConnectionAdapter call; that method is synchronized, so concurrent
	 * first calls share one instance.
	 */
	private static BlackBoxConnectionAdapter connectionAdapter;

	private final Logger logger = LoggerFactory.getLogger("BB_LOGS");
	private BluetoothSocket socket;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	/**
	 * Set only after a successful connect and never cleared by closeConnection, so it keeps the
	 * last connected address.
	 */
	private String deviceAddress = "";

	private BlackBoxConnectionAdapter() {
	}

	public static synchronized BlackBoxConnectionAdapter getConnectionAdapter(Context context) {
		if (connectionAdapter == null) {
			connectionAdapter = new BlackBoxConnectionAdapter();
		}
		return connectionAdapter;
	}

	/**
	 * Opens the serial port socket to the paired device; closes any previous connection first.
	 *
	 * @return true when connected
	 */
	@SuppressLint("MissingPermission")
	public synchronized boolean createBluetoothSocketConnection(String address) {
		closeConnection();
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
				logger.error("    Bluetooth socket not created, address = " + address);
				return false;
			}
			// Discovery is cancelled first because an ongoing scan slows down or disturbs an
			// RFCOMM connect.
			bluetoothAdapter.cancelDiscovery();
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until the link is up or throws IOException.
			socket.connect();
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = new DataOutputStream(socket.getOutputStream());
			deviceAddress = address;
			logger.info("    Bluetooth socket connected to " + address);
			return true;
		} catch (IOException | SecurityException e) {
			logger.error("    Bluetooth socket connection failed: " + e.getMessage());
			// Clears the partly opened socket so the stream getters report no connection.
			closeConnection();
			return false;
		}
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public DataInputStream getInputStream() {
		return inputStream;
	}

	public DataOutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Writes each char as one byte.
	 */
	public synchronized void writeByte(char[] data) {
		try {
			byte[] bytes = new byte[data.length];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < data.length; i++) {
				// Keeps only the low 8 bits of each char, so 0x7D is sent as is and 0x17D would
				// also go out as 0x7D.
				bytes[i] = (byte) data[i];
				sb.append(String.format("%02X ", bytes[i]));
			}
			logger.info("    TX: " + sb);
			outputStream.write(bytes);
			outputStream.flush();
		} catch (IOException | NullPointerException e) {
			logger.error("    Error writing to mmOutStream " + e.getMessage());
		}
	}

	/**
	 * Sends a boot-loader command frame "7D code length(2) checksum(2)":
	 * 1 Enter BootLoader, 2 Erase Application, 4 Verify Application, 5 Reset Device.
	 */
	public void sendCommand(int command) {
		// The command indexes BOOTLOADER_COMMANDS, so 0 sends code 0 and values outside 0..5 throw
		// ArrayIndexOutOfBoundsException.
		int code = BOOTLOADER_COMMANDS[command];
		// The checksum adds 0x7D, the code and the length 6; the high length byte is 0 and adds
		// nothing. For command 1: 0x7D + 0x61 + 6 = 0xE4, so the frame is 7D 61 00 06 00 E4.
		int sum = 0x7D + code + 6;
		writeByte(new char[]{0x7D, (char) code, 0x00, 0x06, (char) ((sum >> 8) & 0xFF), (char) (sum & 0xFF)});
	}

	public synchronized void closeConnection() {
		try {
			if (inputStream != null) inputStream.close();
			if (outputStream != null) outputStream.close();
			if (socket != null) socket.close();
		} catch (IOException e) {
			logger.error("    Error closing Bluetooth socket " + e.getMessage());
		}
		// The fields are nulled even when a close throws, so the next connect starts fresh and the
		// getters return null.
		inputStream = null;
		outputStream = null;
		socket = null;
	}
}
