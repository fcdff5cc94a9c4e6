/*
 * Receives system Bluetooth broadcasts for device discovery, adapter state, bond changes and
 * discovery end, and mirrors them into BlackBoxValues' device maps. After each map update it sends
 * an app-level "BluetoothDiscovery" intent whose State extra is "Add", and on discovery end it
 * sends "Finish". Successful pairing also sends "NotifyDevicePaired" with the name and address.
 * Supported and assigned devices are matched by the first four characters of the device name, but
 * the maps are keyed by the full name.
 */
package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.valvotec.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
	private ApplicationUtil appUtil;
	/**
	 * Set at the start of each onReceive so the broadcast helpers can send through it.
	 */
	Context context;
	/**
	 * Assigned vehicle IDs for the owner setting, loaded once per receiver instance and looked up
	 * by the 4-character name prefix.
	 */
	private HashMap<String, String> eldIdMap;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		BlackBoxValues boxValues = BlackBoxValues.INSTANCE;

		BluetoothDevice device = intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		String action = intent.getAction();
		String deviceName = "";
		// For example, "ABCD1234" becomes "ABCD". Names of four characters or fewer are kept
		// whole, and a null name leaves "".
		if (device != null && device.getName() != null) {
			deviceName = device.getName();
			deviceName = deviceName.substring(0,
					deviceName.length() <= 4 ? deviceName.length() : 4);
		}
		// appUtil and eldIdMap are loaded together on the first broadcast and reused afterwards.
		// The key is read exactly as written, trailing space included.
		if (appUtil == null) {
			appUtil = new ApplicationUtil(context);
			eldIdMap = appUtil.getAllAssignedVehiclesId(appUtil.getSetting(
					context, "OWNER ", ""));
		}

		if (BluetoothDevice.ACTION_FOUND.equals(action) && device != null
				&& device.getName() != null) {
			try {
				// Low-energy devices are not handled by this receiver
				if (device.getType() == 2) {
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			appUtil.showToastMessage(" Device Found: " + device.getName(),
					Toast.LENGTH_SHORT);

			// Reuses the existing entry for this name, so state changes update the same object
			// held in both maps.
			IDDLBluetoothDevice d = boxValues.bluetoothAllDeviceMap.get(device
					.getName());
			if (d == null) {
				d = new IDDLBluetoothDevice();
			} else {
				if (!d.isBLE()) {
					d.setBLE(false);
				}
			}

			d.setBluetoothDevice(device);
			System.out.println("Device State = " + device.getBondState());
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				d.setState("BONDED");
			} else {
				d.setState("NOT BONDED");
			}
			// A device named "null" returns before either map is updated.
			if (device.getName().equals("null")) {
				return;
			}
			// Bonded devices whose prefix is in the supported list go into the filtered map.
			// Otherwise a device is added only when its prefix is an assigned vehicle ID, whatever
			// its bond state.
			if (boxValues.supportedDeviceList != null
					&& appUtil.listContainsString(boxValues.supportedDeviceList,
							deviceName)
					&& device.getBondState() == BluetoothDevice.BOND_BONDED) {
				boxValues.bluetoothFilteredDeviceMap.put(device.getName(),
						d);
			} else {
				if (eldIdMap.containsKey(deviceName)) {
					boxValues.bluetoothFilteredDeviceMap.put(device.getName(),
							d);
				}
			}

			// Every named device reaching this point is recorded in the full map, and listeners
			// are told to refresh.
			boxValues.bluetoothAllDeviceMap.put(device.getName(), d);
			broadcastDevice("Add");
		}
		// Only the turning-on transition shows a toast; other adapter states are just logged.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			Log.i("Log", "Bluetooth State Changed");
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_TURNING_ON) {
				Toast.makeText(context, "Turning Bluetooth on...",
						Toast.LENGTH_SHORT).show();
			}
		}
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			Log.i("Log", "Bond State Changed");
			final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
					BluetoothDevice.ERROR);
			final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
					BluetoothDevice.ERROR);
			Log.i("Log",  state + "  prevstate " + prevState);
			// On unpairing, the device leaves the filtered map but stays in the full map marked
			// "NOT BONDED".
			if (state == BluetoothDevice.BOND_NONE && (prevState == BluetoothDevice.BOND_BONDED || prevState == BluetoothDevice.BOND_BONDING)) {
				Log.i("Log", "----Device UNPAIRED----");
				IDDLBluetoothDevice d = boxValues.bluetoothAllDeviceMap.get(device
						.getName());
				if (d == null) {
					d = new IDDLBluetoothDevice();
				} else {
					if (!d.isBLE()) {
						d.setBLE(false);
					}
				}

				d.setBluetoothDevice(device);
				d.setState("NOT BONDED");				

				boxValues.bluetoothFilteredDeviceMap.remove(device.getName());

				boxValues.bluetoothAllDeviceMap.put(device.getName(), d);
				broadcastDevice("Add");
			} else if (state == BluetoothDevice.BOND_BONDING && prevState == BluetoothDevice.BOND_NONE) {
				Log.i("Log", "----Device PAIRING----");
				if(device == null || device.getName()==null || device.getName().equals("null") ){
					return;
				}
				IDDLBluetoothDevice d = boxValues.bluetoothAllDeviceMap.get(device
						.getName());
				if (d == null) {
					d = new IDDLBluetoothDevice();
				} else {
					if (!d.isBLE()) {
						d.setBLE(false);
					}
				}

				d.setBluetoothDevice(device);
				d.setState("BONDING");					

				boxValues.bluetoothAllDeviceMap.put(device.getName(), d);
				broadcastDevice("Add");
			} else if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
				Log.i("Log", "----Device PAIRED----");
				if (device.getName() == null || device.getName().equals("null")) {
					return;
				}
				IDDLBluetoothDevice d = boxValues.bluetoothAllDeviceMap.get(device
						.getName());
				if (d == null) {
					d = new IDDLBluetoothDevice();
				} else {
					if (!d.isBLE()) {
						d.setBLE(false);
					}
				}

				d.setBluetoothDevice(device);
				d.setState("BONDED");

				if (boxValues.supportedDeviceList != null && appUtil
						.listContainsString(boxValues.supportedDeviceList, deviceName)) {
					boxValues.bluetoothFilteredDeviceMap.put(device.getName(), d);
				} else {
					if (boxValues.supportedDeviceList == null) {
						boxValues.supportedDeviceList = new ArrayList<>();
					}
					boxValues.bluetoothFilteredDeviceMap.put(device.getName(), d);
					boxValues.supportedDeviceList.add(device.getName());
					appUtil.setSetting(context, "SupportedDevices",
							boxValues.supportedDeviceList.toString());
				}
				boxValues.bluetoothAllDeviceMap.put(device.getName(), d);
				broadcastDevice("Add");
				
				//broadcast pair device
				broadcastPairedDevice(device.getName(), device.getAddress());
			}
		}
		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// "Finish" is sent only when ConnectionType is "Classic". Because the default is
			// "BLE", nothing is sent while the setting is absent.
			if (appUtil.getSetting(context, "ConnectionType", "BLE").equals("Classic")){
				appUtil.showToastMessage("Device Discovery Finished",
						Toast.LENGTH_SHORT);
				broadcastDevice("Finish");
			}

		}

	}

	/**
	 * Depends on context having been set by onReceive before it is called.
	 */
	private void broadcastDevice(String action) {
		Intent intent = new Intent("BluetoothDiscovery");

		intent.putExtra("State", action);

		context.sendBroadcast(intent);
	}
	
	private void broadcastPairedDevice(String deviceName, String deviceAddress) {
		Intent intent = new Intent("NotifyDevicePaired");
		intent.putExtra("DeviceName", deviceName);
		intent.putExtra("DeviceAddress", deviceAddress);

		context.sendBroadcast(intent);
	}

}
