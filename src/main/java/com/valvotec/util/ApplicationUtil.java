package com.valvotec.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;
import com.valvotec.main.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ApplicationUtil {

	//Initialize context
	private Context context;

	//Initialize Toast handler
	private Handler bbHandler;

	//method to initialize context
	public ApplicationUtil(Context context) {
		this.context = context;
		// Toasts must be shown on the main thread, so the handler is bound to the main looper
		// whatever thread builds this object.
		bbHandler = new Handler(Looper.getMainLooper());
	}

	//method to send broadcast to listeners
	public void sendBroadcast(String key) {
		try {
			// Only receivers registered for the "fragmentupdater" action get the key.
			Intent intent = new Intent("fragmentupdater");
			intent.putExtra("key", key);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Method to show toast message
	public void showToastMessage(final String message, final int duration) {
		// Posting lets callers on background threads show a toast.
		bbHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, duration).show();
			}
		});
	}

	public void showToastMessage(final int message, final int duration) {
		bbHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, duration).show();
			}
		});
	}

	//method to set setting
	public synchronized void setSetting(Context context,
										String Key, String value) {
		// A null context skips the write silently. commit writes synchronously and blocks until
		// the change is stored.
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"IDDLPref", 0).edit();
			editor.putString(Key, value);
			editor.commit();
		}

	}

	//method to get setting
	public synchronized String getSetting(Context context, String Key,
										  String defaultValue) {
		// If reading fails the method returns an empty string rather than defaultValue.
		String value = "";
		try {
			value = context.getSharedPreferences("IDDLPref", 0)
					.getString(Key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	//method to remove setting
	public synchronized void removeSetting(Context context, String Key) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"IDDLPref", 0).edit();
			editor.remove(Key);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//convert decimal to hex
	public String decodeDecToHex(int decNumber) {
		char[] hexa = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F'};
		String hex = "";
		// Zero and negative inputs skip the loop and return an empty string. For example, 255
		// gives FF, which is 15*16+15.
		while (decNumber > 0) {
			int digit = decNumber % 16;
			hex = hexa[digit] + hex;
			decNumber = decNumber / 16;
		}
		return hex;
	}

	//method for padding the left side of a string with the given filler
	public String appendStringBefore(String value, int paramInt, String paramChar) {

		// Filler goes before the value until the length reaches paramInt, for example ("7", 3,
		// "0") gives 007. A multi-character filler is added whole each time, so the result can be
		// longer than paramInt, and values already that long are returned as they are.
		StringBuilder localFormatBuilder = new StringBuilder("");

		if (value.length() < paramInt) {
			int tp = paramInt - value.length();
			for (int i = 0; i < tp; i++)
				localFormatBuilder.append(paramChar);

		}
		localFormatBuilder.append(value);
		value = localFormatBuilder.toString();

		return value;
	}

	//method for padding the right side of a string with the given filler
	public String appendStringAfter(String value, int paramInt, String paramChar) {

		// Like the left pad but the filler goes after the value, for example ("7", 3, " ") gives
		// "7  ".
		StringBuilder localFormatBuilder = new StringBuilder("");
		localFormatBuilder.append(value);
		if (value.length() < paramInt) {
			int tp = paramInt - value.length();

			for (int i = 0; i < tp; i++)
				localFormatBuilder.append(paramChar);
		}
		value = localFormatBuilder.toString();

		return value;
	}

	//method to split a string into chunks of the given size
	public List<String> splitEqually(String text, int size) {
		// Give the list the right capacity to start with.
		List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

		for (int start = 0; start < text.length(); start += size) {
			ret.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return ret;
	}

	//method to get vehicle types as array list
	public ArrayList<String> getVehicleTypes(String credentialIfPassedArg) {
		String[] vehicleTypesArr = context.getResources().getStringArray(R.array.vehicle_types);
		ArrayList<String> getVehicleTypes = new ArrayList<String>(Arrays.asList(vehicleTypesArr));
		// An extra entry, when given, is added after the resource items.
		if (credentialIfPassedArg != null) {
			getVehicleTypes.add(credentialIfPassedArg);
		}
		return getVehicleTypes;

	}

	public ArrayList<String> getNonPowerUnits(String credentialIfPassedArg) {
		String[] vehicleTypesArr = context.getResources().getStringArray(R.array.non_powerUnit_types);
		ArrayList<String> getVehicleTypes = new ArrayList<String>(Arrays.asList(vehicleTypesArr));
		if (credentialIfPassedArg != null) {
			getVehicleTypes.add(credentialIfPassedArg);
		}
		return getVehicleTypes;

	}

	public String getNonPowerUnitsAsString(String credentialIfPassedArg) {
		String[] vehicleTypesArr = context.getResources().getStringArray(R.array.non_powerUnit_types);
		ArrayList<String> getVehicleTypes = new ArrayList<String>(Arrays.asList(vehicleTypesArr));
		if (credentialIfPassedArg != null) {
			getVehicleTypes.add(credentialIfPassedArg);
		}
		String items = "";
		for (String item : getVehicleTypes) {

			if (items.isEmpty()) {
				// The first item gets no leading separator, which keeps the list valid inside the
				// parentheses.
				items = items + DatabaseUtils.sqlEscapeString(String.valueOf(item));
			} else {
				items = items + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(item));
			}
		}
		return items;

	}

	// check table exists in db
	public boolean checkTableExists(String tableName) {
		IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
				new String[]{String.valueOf(tableName)});
		// The cursor is closed on both paths before returning whether sqlite_master has any entry
		// with this name. The lookup compares names exactly, not with LIKE.
		if (cursor.getCount() == 0) {
			try {
				if (!cursor.isClosed()) {
					cursor.close();
					cursor = null;
					return false;
				}
				return false;

			} finally {
				if (cursor != null)
					cursor.close();
			}


		} else {
			try {
				if (!cursor.isClosed()) {
					cursor.close();
				}

				return true;
			} finally {
				if (cursor != null)
					cursor.close();
			}

		}
	}

	public void setConnectionTypeSetting(Context context, String boxSN) {
		String connectionType = "";
		String CONNECTION_TYPE = "ConnectionType";

		connectionType = SharedPrefUtil.getSetting(context, CONNECTION_TYPE, "");
		// A serial-port connection is kept as set and never switched by serial prefix.
		if (connectionType.equals("Serial Port")) {
			return;
		}
		String[] classic_devices = context.getResources().getStringArray(R.array.supported_classic_eld_devices);
		ArrayList<String> supported_classic_given_deviceArrayList = new ArrayList<String>(Arrays.asList(classic_devices));

		String[] ble_devices = context.getResources().getStringArray(R.array.supported_ble_eld_devices);
		ArrayList<String> supported_ble_given_deviceArrayList = new ArrayList<String>(Arrays.asList(ble_devices));

		if (!TextUtils.isEmpty(boxSN)) {
			String prefix = "";
			if (4 <= boxSN.length()) {
				prefix = boxSN.substring(0, 4);
			}

			// Only the first four characters of the serial select the connection type. A serial
			// shorter than four characters leaves the prefix empty, and then neither list can
			// match unless it holds an empty entry.
			if ((supported_classic_given_deviceArrayList).contains(prefix)) {
				// The setting is read again before writing so an unchanged value is not rewritten.
				if (!SharedPrefUtil.getSetting(context, CONNECTION_TYPE, "").equals("Classic")) {
					SharedPrefUtil.setSetting(context, CONNECTION_TYPE, "Classic");
				}
			} else {
				if ((supported_ble_given_deviceArrayList).contains(prefix) && !SharedPrefUtil.getSetting(context, CONNECTION_TYPE, "").equals("BLE")) {
					SharedPrefUtil.setSetting(context, CONNECTION_TYPE, "BLE");
				}
			}


		} else {
			int classicDevicesCount = 0;
			int bleDevicesCount = 0;


			// The key ends with a space, so it is a different key from "OWNER" with no space.
			String mwid = getSetting(context, "OWNER ", "");
			ArrayList<HashMap<String, String>> arrlist = new ArrayList<HashMap<String, String>>();
			if (checkTableExists("Vehicle")) {
				// The NOT IN list is built from the string resource and spliced into the SQL,
				// while the owner id is bound as a parameter wrapped in % so it matches anywhere
				// in MWEditAccess.
				String query = "SELECT * FROM vehicle WHERE " + "deleted != 1"
						+ " AND " + "Type" + " NOT IN "
						+ "(" + getNonPowerUnitsAsString(null) + ")" + " AND " +
						"MWEditAccess" + " LIKE ?";
				IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
				Cursor cursor = db.rawQuery(query, new String[]{"%" + mwid + "%"});

				if (cursor != null) {
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("uuid", cursor.getString(0));
						map.put("blackboxSN", cursor.getString(cursor.getColumnIndex("Black_Box_Serial")));
						arrlist.add(map);
						cursor.moveToNext();
					}
					cursor.close();
				}


			}

			// With no matching vehicles both counts stay 0 and the stored type is left as it was.
			if (arrlist.size() > 0) {
				for (int i = 0; i < arrlist.size(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map = arrlist.get(i);

					String prefix = "";
					if (!TextUtils.isEmpty(map.get("blackboxSN")) && 4 <= map.get("blackboxSN").length()) {
						prefix = map.get("blackboxSN").substring(0, 4);

					}

					if ((supported_classic_given_deviceArrayList).contains(prefix)) {
						classicDevicesCount++;

					} else if ((supported_ble_given_deviceArrayList).contains(prefix)) {
						bleDevicesCount++;

					}

				}


				// Classic is set only when every listed vehicle has a classic prefix and BLE only
				// when every one has a BLE prefix. A mixed fleet or unknown prefixes leave the
				// stored type unchanged.
				if (arrlist.size() == classicDevicesCount) {
					if (!SharedPrefUtil.getSetting(context, CONNECTION_TYPE, "").equals("Classic")) {
						SharedPrefUtil.setSetting(context, CONNECTION_TYPE, "Classic");
					}
				} else {
					if (arrlist.size() == bleDevicesCount && !SharedPrefUtil.getSetting(context, CONNECTION_TYPE, "").equals("BLE")) {
						SharedPrefUtil.setSetting(context, CONNECTION_TYPE, "BLE");

					}
				}
			}


		}

	}

	public int getNumberOfAssignedTrailers(String mwid) {

		int numberOfAssignedTrailers = 0;
		Cursor cursor = null;

		if (checkTableExists("Vehicle")) {
			try {

				String query = "SELECT COUNT(*) FROM vehicle WHERE " + "deleted != 1"
						+ " AND " + "Type" + " == " + "'Trailer'" + " AND "
						+ "MWEditAccess" + " LIKE ?";
				IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
				cursor = db.rawQuery(query, new String[]{"%" + mwid + "%"});

				// COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst is
				// enough.
				cursor.moveToFirst();
				numberOfAssignedTrailers = cursor.getInt(0);
				cursor.close();
				// Setting the cursor to null stops the finally block from closing it a second
				// time.
				cursor = null;
				return numberOfAssignedTrailers;

			} catch (SQLException e) {
				e.printStackTrace();

			} finally {
				if (cursor != null)
					cursor.close();
			}


		}
		return 0;
	}

	public int getNumberOfAssignedVehicle(String mwid) {

		int numberOfAssignedVehicles = 0;
		Cursor cursor = null;
		// An empty mwid would turn the pattern into %% and count every vehicle, so it returns 0
		// instead.
		if (checkTableExists("Vehicle") && !TextUtils.isEmpty(mwid)) {
			try {

				String query = "SELECT COUNT(*) FROM vehicle WHERE " + "deleted != 1"
						+ " AND " + "Type" + " NOT IN " + "(" + getNonPowerUnitsAsString(null) + ")" + " AND "
						+ "MWEditAccess" + " LIKE ?";
				IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
				cursor = db.rawQuery(query, new String[]{"%" + mwid + "%"});

				cursor.moveToFirst();
				numberOfAssignedVehicles = cursor.getInt(0);
				cursor.close();
				return numberOfAssignedVehicles;

			} catch (SQLException e) {
				e.printStackTrace();

			} finally {
				if (cursor != null)
					cursor.close();
			}


		}
		return 0;
	}

	public int getNumberOfAssignedVehicle(String mwid, String eldType) {

		int numberOfAssignedVehicles = 0;
		Cursor cursor = null;
		if (checkTableExists("Vehicle") && !TextUtils.isEmpty(mwid) && !TextUtils.isEmpty(eldType)) {
			try {

				String query = "SELECT COUNT(*) FROM vehicle WHERE " + "deleted != 1"
						+ " AND " + "Type" + " NOT IN " + "(" + getNonPowerUnitsAsString(null) + ")" + " AND "
						+ "MWEditAccess" + " LIKE ?" + " AND "
						+ "Black_Box_Serial" + " LIKE ?";
				IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
				// The ELD type is matched only as a prefix of Black_Box_Serial, while mwid may
				// match anywhere.
				cursor = db.rawQuery(query, new String[]{"%" + mwid + "%", eldType + "%"});

				cursor.moveToFirst();
				numberOfAssignedVehicles = cursor.getInt(0);
				cursor.close();
				return numberOfAssignedVehicles;

			} catch (SQLException e) {
				e.printStackTrace();

			} finally {
				if (cursor != null)
					cursor.close();
			}


		}
		return 0;
	}

	public int getNumberOfDriverOwnedPowerUnits(String driverId) {

		int numberOfOwnedPowerUnits = 0;
		Cursor cursor = null;
		if (checkTableExists("Vehicle") && !TextUtils.isEmpty(driverId)) {
			try {

				String query = "SELECT COUNT(*) FROM vehicle WHERE " + "deleted != 1"
						+ " AND " + "Type" + " NOT IN " + "(" + getNonPowerUnitsAsString(null) + ")" + " AND "
						+ "Owner" + " = ?";
				IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
				cursor = db.rawQuery(query, new String[]{driverId});

				cursor.moveToFirst();
				numberOfOwnedPowerUnits = cursor.getInt(0);
				cursor.close();
				return numberOfOwnedPowerUnits;

			} catch (SQLException e) {
				e.printStackTrace();

			} finally {
				if (cursor != null)
					cursor.close();
			}


		}
		return 0;
	}

	public void updateVehicleELD_ID(String vehicleId, String blackboxSN) {
		try {

			// This is a UTC ISO-8601 timestamp with milliseconds and a literal Z, for example
			// 2000-01-01T12:00:00.000Z. Locale.US keeps the digits ASCII.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			String modifiedDate = fmt.format(new Date());

			IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
			// Setting synced to 0 marks the row as changed locally. String.valueOf turns a null
			// serial or id into the text "null" before it is quoted.
			db.execSQL("UPDATE Vehicle SET Black_Box_Serial = " + DatabaseUtils.sqlEscapeString(String.valueOf(blackboxSN))
					+ ", " + "modified = " + DatabaseUtils.sqlEscapeString(modifiedDate) + ", " + "synced = '" +0 + "' "
					+ "WHERE uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(vehicleId)));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
