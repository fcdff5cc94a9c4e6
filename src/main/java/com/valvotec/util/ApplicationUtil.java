/*
 * Bundles shared helpers for a driver-logging app: "IDDLPref" preference access, SQLite queries
 * through IDDLDbAdapter, creation of Telemetry, IFTA, History and DriverLog records, and
 * conversions for hex, time zones, bearings, durations and VINs. Record and query methods read
 * state kept in preferences, such as BBUuid, VINTOLOCK, "OWNER " and the Location, Latitude and
 * Longitude keys, and the record creators write PrevLocName back afterwards. A Telemetry record is
 * a Field list handed to createOrModifyTable, then compared with the latest Border Crossing IFTA
 * row to decide on a new crossing, after which the matching Vehicle row gets ELD_Status and
 * Sequence_ID refreshed. Most methods catch and print their own exceptions, returning defaults
 * instead.
 */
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
import com.valvotec.main.SynchronizationComponent;
import java.text.DecimalFormat;
import java.util.UUID;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import android.database.sqlite.SQLiteException;
import com.valvotec.util.blackbox.BlackBoxValues;
import android.content.res.Resources;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import android.content.res.XmlResourceParser;
import android.location.Location;
import com.valvotec.main.XMLData;
import java.text.ParseException;
import java.util.Calendar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import com.valvotec.main.BBTriggerService;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Map;
import java.util.Iterator;
import java.util.Vector;
import org.joda.time.DateMidnight;
import org.joda.time.Days;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.ForegroundServiceGenerator;
import java.math.RoundingMode;
import java.text.NumberFormat;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Methods without a Context parameter, such as checkTableExists, getSequenceIdFromVehicle and
 * getValue, use the context field given to the constructor. Methods that take a Context use that
 * argument for preferences and for IDDLDbAdapter inside their own bodies, because the parameter
 * hides the field, while the helpers they call still use the field.
 */
public class ApplicationUtil {

	//Initialize context
	private Context context;

	//Initialize Toast handler
	private Handler bbHandler;

	//method to initialize context
	public ApplicationUtil(Context context) {
		this.context = context;
		// A Handler on the main looper lets showToastMessage be called from background threads,
		// since a toast must be shown from a thread that has a looper.
		bbHandler = new Handler(Looper.getMainLooper());
	}

	//method to send broadcast to listeners
	public void sendBroadcast(String key) {
		// Exceptions, such as a null context, are printed and swallowed. Receivers registered for
		// action "fragmentupdater" get the key in extra "key"; actionDisconnect sends the same
		// action with key "refreshELD", and parseResponseData sends it with no key at all.
		try {
			Intent intent = new Intent("fragmentupdater");
			intent.putExtra("key", key);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Method to show toast message
	public void showToastMessage(final String message, final int duration) {
		// Posting defers the toast to the main thread, so it appears after this call returns;
		// duration is passed to Toast unchanged and should be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		bbHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, duration).show();
			}
		});
	}

	/**
	 * Same as the String overload but takes a string resource id, which Toast resolves against the
	 * stored context when the posted runnable runs.
	 */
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
		// A null context silently skips the write. Mode 0 is private mode, and commit() writes
		// before returning, so the value is stored when the call ends; synchronized only
		// serializes callers that share this instance.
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
		// A missing key returns defaultValue, but any exception, such as a null context or a key
		// stored with a non-String type, returns "" instead of the default, so callers comparing
		// against their default may see "".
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
		// Removes one key and commits synchronously; removing a missing key changes nothing, and
		// errors are printed, never thrown.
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
		// Converts by repeated division: each remainder mod 16 picks a digit that is prepended.
		// Example: 300 leaves 12 ('C'), then 18 leaves 2, then 1 leaves 1, giving "12C". Zero and
		// negative numbers skip the loop and return "", which is why getSequenceIdFromVehicle and
		// calculateChecksum pad the result with appendStringBefore.
		char[] hexa = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F'};
		String hex = "";
		while (decNumber > 0) {
			int digit = decNumber % 16;
			hex = hexa[digit] + hex;
			decNumber = decNumber / 16;
		}
		return hex;
	}

	//method for padding the left side of a string with the given filler
	public String appendStringBefore(String value, int paramInt, String paramChar) {

		// Left-pads only when value is shorter than paramInt, adding paramChar once per missing
		// character; longer values come back unchanged, never truncated. Example: ("12C", 4, "0")
		// gives "012C" and ("", 4, "0") gives "0000". A filler longer than one character is
		// repeated whole, so the result can exceed paramInt.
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

		// Mirror of appendStringBefore that pads on the right: ("AB", 4, "*") gives "AB**"; values
		// already at or over paramInt are returned as given.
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

		// Capacity above is the ceiling of length/size. Each chunk holds size characters except a
		// shorter last one: "0A3F" with size 2 gives "0A","3F" and "12345" gives "12","34","5". An
		// empty text gives an empty list, and size 0 throws ArithmeticException in the capacity
		// division.
		for (int start = 0; start < text.length(); start += size) {
			ret.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return ret;
	}

	//method to get vehicle types as array list
	public ArrayList<String> getVehicleTypes(String credentialIfPassedArg) {
		// Copies the vehicle_types array into a new ArrayList because Arrays.asList is fixed-size;
		// a non-null argument is appended as one extra type at the end.
		String[] vehicleTypesArr = context.getResources().getStringArray(R.array.vehicle_types);
		ArrayList<String> getVehicleTypes = new ArrayList<String>(Arrays.asList(vehicleTypesArr));
		if (credentialIfPassedArg != null) {
			getVehicleTypes.add(credentialIfPassedArg);
		}
		return getVehicleTypes;

	}

	/**
	 * Same pattern over non_powerUnit_types, the types that the power-unit queries in this class
	 * exclude with NOT IN.
	 */
	public ArrayList<String> getNonPowerUnits(String credentialIfPassedArg) {
		String[] vehicleTypesArr = context.getResources().getStringArray(R.array.non_powerUnit_types);
		ArrayList<String> getVehicleTypes = new ArrayList<String>(Arrays.asList(vehicleTypesArr));
		if (credentialIfPassedArg != null) {
			getVehicleTypes.add(credentialIfPassedArg);
		}
		return getVehicleTypes;

	}

	/**
	 * Renders the non-power-unit types as SQL literals joined by ", " for use inside NOT IN (...).
	 * sqlEscapeString wraps each entry in single quotes and doubles inner quotes, so entries X and
	 * Y'Z become "'X', 'Y''Z'"; String.valueOf turns a null entry into the literal 'null'.
	 */
	public String getNonPowerUnitsAsString(String credentialIfPassedArg) {
		String[] vehicleTypesArr = context.getResources().getStringArray(R.array.non_powerUnit_types);
		ArrayList<String> getVehicleTypes = new ArrayList<String>(Arrays.asList(vehicleTypesArr));
		if (credentialIfPassedArg != null) {
			getVehicleTypes.add(credentialIfPassedArg);
		}
		String items = "";
		for (String item : getVehicleTypes) {

			if (items.isEmpty()) {
				items = items + DatabaseUtils.sqlEscapeString(String.valueOf(item));
			} else {
				items = items + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(item));
			}
		}
		return items;

	}

	// check table exists in db
	public boolean checkTableExists(String tableName) {
		// Looks the name up in sqlite_master, which also lists indexes, views and triggers, so any
		// schema object with that name counts. The = comparison is case-sensitive under SQLite's
		// default collation. Both branches close the cursor before returning, and the finally
		// blocks close it again only while it is still referenced.
		IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
				new String[]{String.valueOf(tableName)});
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

	/**
	 * Derives the "ConnectionType" preference from black box serial prefixes: the first four
	 * characters are looked up in the supported_classic_eld_devices and supported_ble_eld_devices
	 * resource arrays. With a serial, that one device decides; without one, all power units the
	 * owner can edit must agree. Reads and writes go through SharedPrefUtil, except the owner id,
	 * which comes from this class's getSetting.
	 */
	public void setConnectionTypeSetting(Context context, String boxSN) {
		String connectionType = "";
		String CONNECTION_TYPE = "ConnectionType";

		connectionType = SharedPrefUtil.getSetting(context, CONNECTION_TYPE, "");
		// A stored "Serial Port" connection is left as it is, whatever serial is given.
		if (connectionType.equals("Serial Port")) {
			return;
		}
		String[] classic_devices = context.getResources().getStringArray(R.array.supported_classic_eld_devices);
		ArrayList<String> supported_classic_given_deviceArrayList = new ArrayList<String>(Arrays.asList(classic_devices));

		String[] ble_devices = context.getResources().getStringArray(R.array.supported_ble_eld_devices);
		ArrayList<String> supported_ble_given_deviceArrayList = new ArrayList<String>(Arrays.asList(ble_devices));

		if (!TextUtils.isEmpty(boxSN)) {
			String prefix = "";
			// Serials shorter than four characters keep an empty prefix, which is then looked up
			// in the two device lists as is.
			if (4 <= boxSN.length()) {
				prefix = boxSN.substring(0, 4);
			}

			// Classic is checked first, so a prefix present in both arrays selects Classic. Each
			// write is skipped when the stored value already matches, avoiding a needless commit,
			// and a prefix in neither list leaves the setting unchanged.
			if ((supported_classic_given_deviceArrayList).contains(prefix)) {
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


			String mwid = getSetting(context, "OWNER ", "");
			ArrayList<HashMap<String, String>> arrlist = new ArrayList<HashMap<String, String>>();
			if (checkTableExists("Vehicle")) {
				// Power units only: deleted rows and the non-power-unit types are excluded, and
				// MWEditAccess is tested with LIKE '%id%', a substring match on the owner id.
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
						// Column 0 of SELECT * is stored as uuid, while the serial is looked up by
						// column name.
						map.put("uuid", cursor.getString(0));
						map.put("blackboxSN", cursor.getString(cursor.getColumnIndex("Black_Box_Serial")));
						arrlist.add(map);
						cursor.moveToNext();
					}
					cursor.close();
				}


			}

			// With no matching vehicles the setting stays as it was.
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


				// Switches only when every vehicle matched the same list. Example: three vehicles
				// all with classic prefixes give "Classic"; two BLE and one unknown prefix give
				// counts 0 and 2, neither equal to 3, so nothing changes.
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

	/**
	 * Counts non-deleted rows typed exactly 'Trailer' whose MWEditAccess contains mwid. A missing
	 * table or SQLException returns 0. Unlike getNumberOfAssignedVehicle, an empty mwid is not
	 * rejected, and LIKE '%%' then matches every non-null MWEditAccess.
	 */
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

				// COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) need no
				// row check.
				cursor.moveToFirst();
				numberOfAssignedTrailers = cursor.getInt(0);
				cursor.close();
				// Clearing the reference keeps the finally block from closing the cursor a second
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

	/**
	 * Counts power units, meaning types outside non_powerUnit_types, that the driver can edit. An
	 * empty mwid or a missing Vehicle table returns 0 without running the query.
	 */
	public int getNumberOfAssignedVehicle(String mwid) {

		int numberOfAssignedVehicles = 0;
		Cursor cursor = null;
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

	/**
	 * Same count narrowed to black box serials that start with eldType, since the second argument
	 * is bound as eldType + "%". Both arguments must be non-empty or the result is 0.
	 */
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

	/**
	 * Counts non-deleted power units whose Owner equals driverId exactly, as opposed to the
	 * MWEditAccess substring match used for assigned vehicles.
	 */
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

	/**
	 * Writes a new Black_Box_Serial on the vehicle with this uuid, stamps modified with the
	 * current UTC time in the same format as getCurrentDateGMT, and resets synced to '0' to mark
	 * the row as changed locally; parseResponseData skips downloads for rows whose synced is "0".
	 * Failures are only printed.
	 */
	public void updateVehicleELD_ID(String vehicleId, String blackboxSN) {
		try {

			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			String modifiedDate = fmt.format(new Date());

			IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
			// String.valueOf turns a null serial or id into the text null before sqlEscapeString
			// quotes it, so a null id targets rows whose uuid is the string 'null'.
			db.execSQL("UPDATE Vehicle SET Black_Box_Serial = " + DatabaseUtils.sqlEscapeString(String.valueOf(blackboxSN))
					+ ", " + "modified = " + DatabaseUtils.sqlEscapeString(modifiedDate) + ", " + "synced = '" +0 + "' "
					+ "WHERE uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(vehicleId)));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}



    /**
     * This method creates a Telemetry record
     *
     * @param context           application context
     * @param type              record type
     * @param remarks           remarks of the record, replaced for unidentified driver records
     * @param userId            date of the record, used for unidentified driver records
     * @param distanceUnit      unit of the speed
     * @param unitVolume        unit of volume
     * @param withDriver        whether the record is an unidentified driver record
     * @param odometer          odometer
     * @param speed             speed
     * @param fuel              total fuel used
     * @param fuelIdle          total idle fuel used
     * @param totalEngineHr     total engine hours
     * @param engineHr          engine hours
     * @param tripEngineHr      trip engine hours
     * @param fuelLevel         fuel level
     * @param idleTime          total idle hours
     * @param pto               pto
     * @param seatbelt          seatbelt
     * @param manualOrAutoEvent origin of the event
     * @param diagnosticStr     diagnostic text
     * @param ELDManufacture    ELD manufacture
     * @param LOGGER            logger
     * @return id of the created Telemetry record, empty if it was not created
     */
    public String createTelemetryRecord(Context context, String type, String remarks,
                                        String userId, String distanceUnit, String unitVolume,
                                        boolean withDriver, double odometer, double speed, double fuel,
                                        double fuelIdle, double totalEngineHr, double engineHr,
                                        double tripEngineHr, double fuelLevel, double idleTime,
                                        boolean pto, boolean seatbelt, String manualOrAutoEvent,
                                        String diagnosticStr, String ELDManufacture, Logger LOGGER) {

        // Pattern "#.##" keeps at most two decimals and drops trailing zeros: 12345.678 gives
        // "12345.68" and 100.0 gives "100". It uses the default locale's decimal separator, and
        // the same formatter parses odometerv back when an IFTA row is built below.
        DecimalFormat df = new DecimalFormat("#.##");
        String record_id = "";
        // The sequence id is the vehicle's stored hex Sequence_ID plus one, as four hex digits;
        // the same value is written back to the Vehicle row near the end, so the next record
        // advances again.
        String BBUuid = getSequenceIdFromVehicle(ApplicationUtil.this.getSetting(
                context, "BBUuid", ""));
        String odometerv = String.valueOf(df.format(odometer));
        String speedv = "";
        String fuelv = "";
        String fuelIdlev = "";

        // Speed is rounded to a whole number with a unit: 54.6 with "Km/h" gives "55 Km/h"; any
        // other unit string gets the " Mi/h" suffix, and the number itself is never converted.
        if (distanceUnit.equals("Km/h")) {
            speedv = (int) Math.round(speed) + " Km/h";

        } else {
            speedv = (int) Math.round(speed) + " Mi/h";
        }

        // Fuel totals keep Double.toString form, so 12.5 becomes "12.5 L"; any unit other than
        // "Units Liter" is labelled "Gal" without converting the value.
        if (unitVolume.equals("Units Liter")) {
            fuelv = fuel + " L";
            fuelIdlev = fuelIdle + " L";
        } else {
            fuelv = fuel + " Gal";
            fuelIdlev = fuelIdle + " Gal";
        }


        String currentDate = this.getCurrentDateGMT(); // Getting the current date
        // For unidentified-driver records the remarks argument is replaced with a timestamp label
        // and userId is kept as the record date; otherwise userId is cleared so the Date field
        // falls back to currentDate.
        if (withDriver) { // If record type is Unidentified driver
            remarks = "Unidentified Driver - " + DateTimeFormat.forPattern("MM/dd/yy, h:mm aa").print(new org.joda.time.DateTime(currentDate));
        } else {
            userId = "";
        }

        // Both start empty, so the checks below always load the last stored coordinates,
        // defaulting to "0.0".
        String latitude = "";
        String longitude = "";
        if (longitude.equals(""))
            longitude = ApplicationUtil.this.getSetting(context, "Longitude", "0.0");
        if (latitude.equals(""))
            latitude = ApplicationUtil.this.getSetting(context, "Latitude", "0.0");

        String recLoc = ApplicationUtil.this.getSetting(context, "Location", "");
        String locationName = recLoc; // Location as stored in the settings, before any reformatting
        String locDistance = ApplicationUtil.this.getSetting(context, "LocationDistance", "0.0");
        String locDir = ApplicationUtil.this.getSetting(context, "LocationDirection", "0.0");
        CommonData commonData = new CommonData(context);
        String ELDStatus = commonData.getCurrentELD_Status(false);
        String apiName = "";
        // The subscription kind only changes the log text.
        if (isAOBRDSubscription()) {
            apiName = "AOBRD";
        } else {
            apiName = "ELD";
        }
        LOGGER.info("     " + apiName + " Status = " + ELDStatus);
        LOGGER.info("     Location = " + recLoc);

        // Only a status ending in "-PC" rewrites the location into a five-element array string
        // with coordinates cut to one decimal; other statuses keep the stored text. Example: a
        // stored [1.0,2.0,"Place"], latitude 43.6532 and longitude -79.3832 give [43.7,-79.4,
        // "Place", distance, direction], using the stored LocationDistance and LocationDirection.
        if (ELDStatus.endsWith("-PC")) {
            try {

                // We need a specific location format for these records
                DecimalFormat format = new DecimalFormat("#.0");
                JSONArray jArray = null;
                try {
                    // A plain city string is not valid JSON, so parsing fails, jArray stays null
                    // and the text is wrapped further down.
                    jArray = new JSONArray(recLoc);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String latLong = "";
                // Pattern "#.0" has no required integer digit, so 0.04 prints as ".0" and -0.26 as
                // "-.3"; a non-numeric stored coordinate throws here and the catch clears the
                // location.
                latLong = format.format((Double.parseDouble(latitude))) + "," + format.format((Double.parseDouble(longitude)));
                if (null != jArray) { // If location is having array of co-ordinates
                    // Five elements keep the stored name, distance and direction; three keep only
                    // the name and take distance and direction from settings; any other length
                    // clears the location.
                    if (jArray.length() == 5) {
                        recLoc = "[" + latLong + ", " + "\"" + jArray.getString(2) + "\", " + jArray.getString(3) + ", " + jArray.getString(4) + "]";
                    } else if (jArray.length() == 3) { // If only city available for location
                        recLoc = "[" + latLong + ", " + "\"" + jArray.getString(2) + "\", " + locDistance + ", " + locDir + "]";
                    } else {
                        recLoc = "";
                    }
                } else if (!recLoc.contains("[")) { // If only city available for location
                    // Text that contains "[" but failed to parse is kept unchanged.
                    recLoc = "[" + latLong + ", " + "\"" + recLoc + "\", " + locDistance + ", " + locDir + "]";
                }
            } catch (Exception e) {
                // Any failure in the rewrite, such as a non-numeric latitude, leaves the record
                // with an empty location.
                e.printStackTrace();
                recLoc = "";
            }
        }

        LOGGER.info("     Record Location = " + recLoc);


        // The fields below are added in a fixed order, and the type-specific, ELD ID, Origin and
        // Event Record fields are appended after them.
        ArrayList<Field> fields = new ArrayList<>(); // Filling the fields for Telemetry record
        Field dateField = new Field();
        dateField.name = "Date";
        dateField.type = "DATE";
        dateField.extendedtype = "Date and time";
        // userId can only be non-empty here when withDriver was true, since it was cleared
        // otherwise.
        if (userId != null && !userId.equals(""))
            dateField.setVal(userId);
        else
            dateField.setVal(currentDate);

        Field typeField = new Field();
        typeField.name = "Type";
        typeField.type = "STRING";
        typeField.extendedtype = "Text";
        typeField.setVal(type);

        Field locField = new Field();
        locField.name = "Location";
        locField.type = "ARRAY";
        locField.extendedtype = "Location";
        locField.setVal(recLoc);

        Field vinField = new Field();
        vinField.name = "Vehicle_VIN";
        vinField.type = "STRING";
        vinField.extendedtype = "Text";
        // The locked VIN is recorded only when the ELD setting is "true" or the record is for an
        // unidentified driver; otherwise the field is empty.
        boolean isELDOnTeam = ApplicationUtil.this.getSetting(context, "ELD", "false").equals("true") ||
                withDriver;
        vinField.setVal(isELDOnTeam ? ApplicationUtil.this.getSetting(context, "VINTOLOCK", "").trim() : "");

        Field speedField = new Field();
        speedField.name = "Speed";
        speedField.type = "STRING";
        speedField.extendedtype = "Text";
        speedField.setVal(speedv);

        Field odometerField = new Field();
        odometerField.name = "Odometer";
        odometerField.type = "NUMBER";
        odometerField.extendedtype = "Number";
        odometerField.setVal(odometerv);

        Field totalEngineHrsField = new Field();
        totalEngineHrsField.name = "Total_Engine_Hours";
        totalEngineHrsField.type = "NUMBER";
        totalEngineHrsField.extendedtype = "Number";
        totalEngineHrsField.setVal(Double.toString(totalEngineHr));

        Field engineHrsField = new Field();
        engineHrsField.name = "Engine_Hours";
        engineHrsField.type = "NUMBER";
        engineHrsField.extendedtype = "Number";
        engineHrsField.setVal(Double.toString(engineHr));

        Field tripEngineHrsField = new Field();
        tripEngineHrsField.name = "Trip_Engine_Hours";
        tripEngineHrsField.type = "NUMBER";
        tripEngineHrsField.extendedtype = "Number";
        tripEngineHrsField.setVal(Double.toString(tripEngineHr));

        Field PTOField = new Field();
        PTOField.name = "PTO";
        PTOField.type = "NUMBER";
        PTOField.extendedtype = "Boolean";
        // Booleans are stored as the text "true" or "false" even though the declared type is
        // NUMBER.
        PTOField.setVal(pto + "");

        Field fuelLevelField = new Field();
        fuelLevelField.name = "Fuel_Level";
        fuelLevelField.type = "STRING";
        fuelLevelField.extendedtype = "Text";
        fuelLevelField.setVal(fuelLevel + "");

        Field fuelUsedField = new Field();
        fuelUsedField.name = "Total_Fuel_Used";
        fuelUsedField.type = "ARRAY";
        fuelUsedField.extendedtype = "Quantity";
        fuelUsedField.setVal(fuelv);

        Field idleTimeField = new Field();
        idleTimeField.name = "Total_Idle_Hours";
        idleTimeField.type = "STRING";
        idleTimeField.extendedtype = "Text";
        idleTimeField.setVal(Double.toString(idleTime));

        Field idleFuelField = new Field();
        idleFuelField.name = "Total_Idle_Fuel_Used";
        idleFuelField.type = "ARRAY";
        idleFuelField.extendedtype = "Quantity";
        idleFuelField.setVal(fuelIdlev);

        Field seatbeltField = new Field();
        seatbeltField.name = "Seatbelt";
        seatbeltField.type = "NUMBER";
        seatbeltField.extendedtype = "Boolean";
        seatbeltField.setVal(Boolean.toString(seatbelt));

        Field remarksField = new Field();
        remarksField.name = "Remarks";
        remarksField.type = "STRING";
        remarksField.extendedtype = "Text";
        remarksField.setVal(remarks);

        Field seqIDField = new Field();
        seqIDField.name = "Sequence ID";
        seqIDField.type = "STRING";
        seqIDField.extendedtype = "Text";
        seqIDField.setVal(BBUuid);

        Field ELDManufactureField = new Field();
        ELDManufactureField.name = "ELDManufacture";
        ELDManufactureField.type = "STRING";
        ELDManufactureField.extendedtype = "Text";
        ELDManufactureField.setVal(ELDManufacture);

        fields.add(dateField);
        fields.add(typeField);
        fields.add(locField);
        fields.add(vinField);
        fields.add(speedField);
        fields.add(odometerField);
        fields.add(totalEngineHrsField);
        fields.add(engineHrsField);
        fields.add(tripEngineHrsField);
        fields.add(PTOField);
        fields.add(fuelLevelField);
        fields.add(fuelUsedField);
        fields.add(idleTimeField);
        fields.add(idleFuelField);
        fields.add(seatbeltField);
        fields.add(remarksField);
        fields.add(seqIDField);
        fields.add(ELDManufactureField);

        // Odometer records also carry the vehicle's offset and offset ratio, read by BBUuid; each
        // is 0.0 unless attribute_metadata lists that attribute for the vehicle.
        if (type.equals("Odometer")) { // If record type is odometer
            double offset = getOdoOffset(ApplicationUtil.this.getSetting(context, "BBUuid", ""));
            double offsetRatio = getOffsetRatioValue(ApplicationUtil.this.getSetting(context, "BBUuid", ""));
            Field odoOffsetField = new Field();
            odoOffsetField.name = "Odometer Offset";
            odoOffsetField.type = "NUMBER";
            odoOffsetField.extendedtype = "NUMBER";
            odoOffsetField.setVal(Double.toString(offset));

            Field offsetRatioField = new Field();
            offsetRatioField.name = "Offset Ratio";
            offsetRatioField.type = "NUMBER";
            offsetRatioField.extendedtype = "NUMBER";
            offsetRatioField.setVal(Double.toString(offsetRatio));
            fields.add(odoOffsetField);
            fields.add(offsetRatioField);
        } else if (type.equals("Diagnostic")) { // If record type is diagnostic
            Field diagnosticField = new Field();
            diagnosticField.name = "Diagnostic";
            diagnosticField.type = "STRING";
            diagnosticField.extendedtype = "Text";
            diagnosticField.setVal(diagnosticStr);
            fields.add(diagnosticField);
        }

        // ELD ID is added only while the ELD setting is "true".
        if (ApplicationUtil.this.getSetting(context, "ELD", "false").equals("true")) {
            Field eldIdField = new Field();
            eldIdField.name = "ELD ID";
            eldIdField.type = "STRING";
            eldIdField.extendedtype = "Text";
            eldIdField.setVal(ApplicationUtil.this.getSetting(context, "ELD_ID", ""));
            fields.add(eldIdField);
        }

        Field originField = new Field(); // For maintaining record origin (Manual or Auto event)
        originField.name = "Origin";
        originField.type = "STRING";
        originField.extendedtype = "Text";
        originField.setVal(manualOrAutoEvent);
        fields.add(originField);

        Field locFiled = new Field(); // Record status is 2 for unidentified driver events
        locFiled.name = "Event Record Status";
        locFiled.type = "NUMBER";
        locFiled.extendedtype = "Integer";
        locFiled.setVal(withDriver ? "2" : "1");
        fields.add(locFiled);

        Field locOriginFiled = new Field(); // Record origin is 2 for unidentified driver or non-automatic events
        locOriginFiled.name = "Event Record Origin";
        locOriginFiled.type = "NUMBER";
        locOriginFiled.extendedtype = "Integer";
        // Example: withDriver false with origin "Manual" gives "2", and withDriver false with
        // origin "Auto" gives "1".
        locOriginFiled.setVal(withDriver || !manualOrAutoEvent.equals("Auto") ? "2" : "1");
        fields.add(locOriginFiled);


        try { // Creates the Telemetry record and, on a region change, an IFTA border crossing record
            String lastIFTAState = "";
            String prevState = "";
            String vehicleName = "";
            String prevIFTADateTime = "";
            String currentVehicle = "";
            // The window starts at midnight on the first day of the previous month in the device
            // zone, printed as yyyy-MM-dd and compared with DATE(Start), so a crossing from any
            // day of this month or last month counts and older ones are ignored.
            if(checkTableExists("IFTA")) {
                String startDate = DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime(DateTimeZone
                        .getDefault())
                        .dayOfMonth()
                        .withMinimumValue()
                        .withTime(0, 0, 0, 0)
                        .minusMonths(1)); // Getting the last month firstday date
                // ORDER BY Start DESC with LIMIT 1 picks the latest crossing; Start strings in the
                // ISO format sort chronologically as text.
                String getIftaSQL = "SELECT Start, [State/Prov], Links FROM IFTA "
                        + "WHERE deleted != 1 AND "
                        + "IFTA_Type = 'Border Crossing' "
                        + "AND DATE(Start) >= '" + startDate
                        + "' ORDER BY Start DESC LIMIT 1 ";
                Cursor getIftaCursor = IDDLDbAdapter.getInstance(context).rawQuery(getIftaSQL, null);
                if (getIftaCursor != null) {
                    getIftaCursor.moveToFirst();
                    if (getIftaCursor.getCount() > 0) {
                        prevIFTADateTime = getIftaCursor.getString(0);
                        lastIFTAState = getIftaCursor.getString(1);
                        String links = getIftaCursor.getString(2);
                        if(!links.equals("") && links.contains(":") && links.contains("Vehicle")) {
                            links = links.substring(links.lastIndexOf("Vehicle") + 10);
                            links.substring(0, links.indexOf('"'));
                        }
                    }
                    getIftaCursor.close();
                }
            }

            // The previous state is used only when the row had a Start value.
            if(!prevIFTADateTime.equals("") )
                prevState = lastIFTAState;

            // Stored before the insert for "ELD Start"; PrevLocName is stored again after the try
            // block for every type.
            if (type.equals("ELD Start"))
                this.setSetting(context, "PrevLocName", locationName);


            // Creating Telemetry record
            String telemetryTblRecOwner = ApplicationUtil.this.getSetting(context, "OWNER ", "");
            String telemetryTblRecSrc = ApplicationUtil.this.getSetting(context, "SOURCE", "");
            // An exception before this line makes the method return ""; from here on the generated
            // id is returned even if later steps fail.
            record_id = UUID.randomUUID().toString();
            Common common = new Common();
            // locationName, the stored text before any "-PC" rewrite, is passed as the record's
            // location name, while the Location field carries recLoc; the coordinates are passed
            // in two positions.
            common.createOrModifyTable("Telemetry", fields, telemetryTblRecOwner, telemetryTblRecSrc, record_id, "new", locationName, currentDate, "", currentDate, longitude, latitude, "0", "", "", 0, "", "", longitude, latitude, locDistance, locDir);
            LOGGER.info("     Inserted Telemetry Record : [" + type + "] Id : " + record_id + "]");
            String prov = "";
            // The state or province is the second comma-separated part: "City, ON, Country" gives
            // "ON". Two-letter values are then expanded through getFullStateFromAbbreviation so
            // they can match the full names in jurisdiction_values.
            if (!locationName.equals("") && locationName.contains(",")) {
                String[] str = locationName.split(",");
                if (str != null && str.length > 0) {
                    prov = str[1].trim();
                }
            }

            if (prov.length() == 2)
                prov = new CommonData(context).getFullStateFromAbbreviation(prov);


            String currentReg = "";
            // Case-insensitive search; currentReg takes the resource's spelling, and since the
            // loop has no break the last matching entry wins.
            String[] jariArray = context.getResources().getStringArray(R.array.jurisdiction_values);
            boolean isCurrentStateInList = false;
            for (String s : jariArray) {
                if (prov.equalsIgnoreCase(s)) {
                    currentReg = s;
                    isCurrentStateInList = true;
                }
            }

            if (checkTableExists("Vehicle")) {
                try {
                    // Finds the uuid and name of the vehicle with the locked VIN whose
                    // MWEditAccess is set; both feed the IFTA row, and a failure leaves them
                    // empty.
                    String vehicleSQL = "SELECT uuid, Name FROM Vehicle "
                            + "WHERE deleted != 1 AND VIN"
                            + " = ?"
                            + " AND MWEditAccess"
                            + " IS NOT NULL AND MWEditAccess != '[]'" + " AND MWEditAccess != '' ";
                    Cursor vehicleCursor = IDDLDbAdapter.getInstance(context).rawQuery(vehicleSQL,
                            new String[]{ApplicationUtil.this.getSetting(context, "VINTOLOCK", "")});
                    vehicleCursor.moveToFirst();
                    for (int i = 0; i < vehicleCursor.getCount(); i++) {
                        try {
                            currentVehicle = vehicleCursor.getString(0);
                            vehicleName = vehicleCursor.getString(1);
                        } catch (Exception ignore) {
                            break;
                        }
                    }
                    try {
                        vehicleCursor.close();
                    } catch (Exception ignore) {
                    }
                } catch (Exception ignore) {
                }
            }

            // A crossing is recorded only when a recent crossing exists, the current province is
            // known, differs from it ignoring case and is a listed jurisdiction. Example: previous
            // "Ontario" and current "Quebec" in the list record a crossing; "ontario" again, or no
            // crossing in the window, records none.
            if (((!prov.equals("")) && (!prevState.equals("")) && (!prov.equalsIgnoreCase(prevState))) && isCurrentStateInList) { // If region has changed for Telemetry record

                // Starts from the IFTA defaults in DefaultFields and overwrites only the fields
                // named below.
                ArrayList<Field> fieldList = ApplicationUtil.this.getDefaultFields("IFTA");
                for (Field field : fieldList) // Filling the fields for IFTA record
                {

                    if (field.getName().equals("Start")) {
                        if (userId == null)
                            field.setVal(currentDate);
                        else if (userId.equals(""))
                            field.setVal(currentDate);
                        else
                            field.setVal(userId);
                    } else if (field.getName().equals("Odometer")) {
                        // The formatted odometer is parsed back and truncated: "12345.68" becomes
                        // 12345.
                        field.setVal(String.valueOf((long) df.parse(odometerv).doubleValue()));
                    } else if (field.getName().equals("Equipment Number")) {
                        field.setVal(vehicleName);
                    } else if (field.getName().equals("State/Prov")) {
                        field.setVal(currentReg);
                    } else if (field.getName().equals("IFTA Type")) {
                        field.setVal("Border Crossing");
                    } else if (field.getName().equals("Location")) {
                        field.setVal(recLoc);
                    }
                }
                Field originField1 = new Field();
                originField1.name = "Origin";
                originField1.type = "STRING";
                originField1.extendedtype = "Text";
                originField1.setVal("Auto");
                fieldList.add(originField1);

                String iftaID = UUID.randomUUID().toString(); // IFTA tbl record creation
                // The IFTA row uses the same owner, source, location name and coordinates as the
                // Telemetry record.
                new Common().createOrModifyTable("IFTA", fieldList, ApplicationUtil.this.getSetting(context, "OWNER ", ""),
                        ApplicationUtil.this.getSetting(context, "SOURCE", ""), iftaID, "new",
                        locationName, "", "", "", longitude, latitude, "0", "", "", 0, "", "", longitude, latitude, locDistance, locDir);


                // Links the vehicle to the new IFTA row; INSERT OR REPLACE replaces any row that
                // conflicts on a unique key instead of failing.
                if (checkTableExists("link")) {
                    String linkSQL = "INSERT OR REPLACE INTO link VALUES(" + DatabaseUtils.sqlEscapeString(currentVehicle) + ", "
                            + DatabaseUtils.sqlEscapeString(iftaID) + ", 'IFTA')";
                    IDDLDbAdapter.getInstance(context).execSQL(linkSQL);  // linking the IFTA record to the vehicle
                }

                // The links column gets {"Vehicle":"<uuid>"} and synced '0', marking the row as
                // changed locally.
                String updateIFTALinks = "UPDATE IFTA SET links = "
                        + DatabaseUtils.sqlEscapeString("{\"Vehicle\":\"" + currentVehicle + "\"}") + ", synced = '0'" + " WHERE "
                        + "uuid = " + DatabaseUtils.sqlEscapeString(iftaID);
                IDDLDbAdapter.getInstance(context).execSQL(updateIFTALinks); // Update IFTA record with link

            }

            // When the probing SELECT throws, the catch adds ELD_Status as a Text column, so the
            // update below has its column.
            try { // Make sure the Vehicle table has the ELD_Status column
                String vehicleSQL = "SELECT ELD_Status FROM Vehicle ";
                IDDLDbAdapter.getInstance(context).rawQuery(vehicleSQL, null).close();
            } catch (Exception e) {
                IDDLDbAdapter.getInstance(context).execSQL("ALTER TABLE "
                        + "Vehicle"
                        + " ADD COLUMN [ELD_Status] Text");
            }
            try { // Update Vehicle ELD Status
                // Updates every vehicle row with the locked VIN and a set MWEditAccess, writing
                // the record type as ELD_Status, the current date and the sequence id used for
                // this record.
                String updateVehicleSQL = "UPDATE Vehicle SET ELD_Status = " + DatabaseUtils.sqlEscapeString(type) + ", modified"
                        + " = " + DatabaseUtils.sqlEscapeString(currentDate) + ", Sequence_ID = "
                        + DatabaseUtils.sqlEscapeString(BBUuid) + ", synced = '0'"
                        + " WHERE VIN = " + DatabaseUtils.sqlEscapeString(ApplicationUtil.this.getSetting(context, "VINTOLOCK", ""))
                        + " AND MWEditAccess NOT IN ('','[]') AND MWEditAccess NOT NULL";
                IDDLDbAdapter.getInstance(context).execSQL(updateVehicleSQL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This overload starts synchronization after every record type; the other overload
            // skips it for "Login".
            SynchronizationComponent syncComponent = SynchronizationComponent.getInstance();
            syncComponent.startSynchronization();
        } catch (Exception e) {
            LOGGER.info("     -----Error creating Telemetry records-----");
            e.printStackTrace();
        }

        // Runs even when the try block failed, so the next record compares against this location.
        this.setSetting(context, "PrevLocName", locationName);
        return record_id;
    }




	/**
	 * Builds the same Telemetry record as the parameter-heavy overload but reads vehicle values
	 * from the BlackBoxValues singleton. Passive data marks an unidentified-driver record: owner
	 * comes from the vehicle row, remarks become a timestamp label, and the black box date becomes
	 * the record date. Odometer records gain dashboard and stream odometer fields, the Vehicle
	 * update runs only when that table exists, and synchronization is skipped for type "Login".
	 */
	public String createTelemetryRecord(Context context, String type, String remarks, String distanceUnit, String volumeUnit, String origin, String errorCode, Logger logger) {

		// These locals fill fixed positional arguments of createOrModifyTable; most stay empty or
		// zero.
		String uuid_tm = "";
		String modified = "";
		String create = "new";
		String reverseAltitude = "0";
		String reverseAzimuth = "";
		String reverseLocation = "";
		int reverseRadius = 0;
		String reverseType = "";
		String reverseBuilding = "";
		String hit_latitude = "";
		String hit_longitude = "";

		// All live values are copied into locals here, so the record is built from one snapshot.
		BlackBoxValues liveData = BlackBoxValues.INSTANCE;
		DecimalFormat odometerFormatter = new DecimalFormat("#.##");

		String sequenceId = "";
		// BBUuid selects the vehicle whose Sequence_ID is incremented for this record.
		String Vehicle_ID = getSetting(context,"BBUuid","");
		sequenceId = getSequenceIdFromVehicle(Vehicle_ID);

		String blackBoxDate = liveData.blackBoxDate;
		String eldManufacturer = liveData.eldManufacture;
		boolean isPassive = liveData.isPassiveData;
		double odometer = liveData.odometer;
		double speed = liveData.vehicleSpeed;
		double fuelVolume = liveData.totalFuelUsed;
		double idleFuel = liveData.totalIdleFuelUsed;
		double totalengineHours = liveData.totalEngineHours;
		double engineHours = liveData.engineHours;
		double tripengineHours = liveData.tripEngineHours;
		double fuelLevel = liveData.fuelLevel;
		double idleHours = liveData.totalIdleHours;
		boolean isPtoEngaged=liveData.isPtoStatus;
		boolean seatBelt  = liveData.isSeatBelt;

		String odometerValue = String.valueOf(odometerFormatter.format(odometer));
		String speedValue = distanceUnit.equals("Km/h") ? (int) Math.round(speed) + " Km/h"
				: (int) Math.round(speed) + " Mi/h";
		String totalFuelValue;
		String idleFuelValue;
		if (volumeUnit.equals("Units Liter")) {
			totalFuelValue = fuelVolume + " L";
			idleFuelValue = idleFuel + " L";
		} else {
			totalFuelValue = fuelVolume + " Gal";
			idleFuelValue = idleFuel + " Gal";
		}

		// The current UTC time is the created and modified date and, when no black box date
		// applies, the record date.
		String currentDate = getCurrentDateGMT();
		String owner;
		String logComment;
		// Passive records belong to the vehicle's Owner, looked up with getValue and empty when no
		// row matches, rather than to the signed-in owner.
		if (isPassive) {
			owner = getValue("Owner", "Vehicle", "WHERE uuid = " + DatabaseUtils.sqlEscapeString(getSetting(context, "BBUuid", "")));
			logComment = "Unidentified Driver - "
					+ DateTimeFormat.forPattern("MM/dd/yy, h:mm aa").print(new DateTime(currentDate));
		} else {
			// Records that are not passive use the current date instead of the black box date
			blackBoxDate = "";
			owner = getSetting(context, "OWNER ", "");
			logComment = remarks;
		}

		String eventLocation ="";
		// eventLocation holds the longitude; both values start empty, so the stored coordinates
		// are always used.
		if(eventLocation.equals("")){
			eventLocation = this.getSetting(context, "Longitude", "0.0");
		}
		String eventLatitude ="";
		if(eventLatitude.equals("")){
			eventLatitude = this.getSetting(context, "Latitude", "0.0");
		}
		String eventAddress = this.getSetting(context, "Location", "");
		String eventDistance = this.getSetting(context, "LocationDistance", "0.0");
		String eventBearing = this.getSetting(context, "LocationDirection", "0.0");

		String eldStatus = new CommonData(context).getCurrentELD_Status(false);
		logger.info("     " + (isAOBRDSubscription() ? "AOBRD" : "ELD") + " Status = " + eldStatus);
		logger.info("     Location = "+eventAddress);
		String recordAddress;
		// Same "-PC" rewrite as in the other overload; here non-"-PC" statuses assign the stored
		// address to recordAddress explicitly.
		if(eldStatus.endsWith("-PC")) {
			try {
				DecimalFormat decimalFormat = new DecimalFormat("#.0");
				JSONArray recordLocation = null;
				try {
					recordLocation = new JSONArray(eventAddress);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String smallLat = decimalFormat.format(Double.parseDouble(eventLatitude));
				String smallLon = decimalFormat.format(Double.parseDouble(eventLocation));
				if (recordLocation == null) {
					//This is an unknown or new location, So add the user entered text in the 3rd field here
					if (!eventAddress.contains("["))
						recordAddress = "[" + smallLat + "," + smallLon + ", \"" + eventAddress + "\", " + eventDistance + ", " + eventBearing + "]";
					else
						recordAddress = eventAddress;
				} else {
					if (recordLocation.length() == 5) {
						recordAddress = "[" + smallLat + "," + smallLon + ", \"" + recordLocation.getString(2) + "\", " + recordLocation.getString(3) + ", " + recordLocation.getString(4) + "]";
					} else if (recordLocation.length() == 3) {//To handle cases with just [lat, lng, address]
						recordAddress = "[" + smallLat + "," + smallLon + ", \"" + recordLocation.getString(2) + "\", " + eventDistance + ", " + eventBearing + "]";
					} else {
						recordAddress = "";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				recordAddress = "";
			}
		} else {
			recordAddress = eventAddress;
		}
		logger.info("     Record Location = "+recordAddress);

		ArrayList<Field> attributes = new ArrayList<Field>();
		Field attribute;

		attribute = new Field();
		attribute.setName("Date");
		attribute.setType("DATE");
		attribute.setExtendedtype("Date and time");
		// The black box date is used only for passive records, since the non-passive branch
		// cleared it.
		if(blackBoxDate == null || blackBoxDate.equals(""))
			attribute.setVal(currentDate);
		else
			attribute.setVal(blackBoxDate);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Type");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(type);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Location");
		attribute.setType("ARRAY");
		attribute.setExtendedtype("Location");
		attribute.setVal(recordAddress);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Vehicle_VIN");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		if(getSetting(context,"ELD","false").equals("true") || isPassive)
			attribute.setVal(getSetting(context,"VINTOLOCK","").trim());
		else
			attribute.setVal("");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Speed");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(speedValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Odometer");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(odometerValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Engine_Hours");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(Double.toString(totalengineHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Engine_Hours");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(Double.toString(engineHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Trip_Engine_Hours");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(Double.toString(tripengineHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("PTO");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Boolean");
		attribute.setVal(isPtoEngaged + "");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Fuel_Level");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(fuelLevel + "");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Fuel_Used");
		attribute.setType("ARRAY");
		attribute.setExtendedtype("Quantity");
		attribute.setVal(totalFuelValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Idle_Hours");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(Double.toString(idleHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Idle_Fuel_Used");
		attribute.setType("ARRAY");
		attribute.setExtendedtype("Quantity");
		attribute.setVal(idleFuelValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Seatbelt");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Boolean");
		attribute.setVal(Boolean.toString(seatBelt));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Remarks");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(logComment);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Sequence ID");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(sequenceId);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("ELDManufacture");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(eldManufacturer);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Event Record Status");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Integer");
		attribute.setVal(isPassive ? "2" : "1");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Event Record Origin");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Integer");
		// Passive records always get origin "2"; others get "1" only for "Auto". Example: not
		// passive with origin "Manual" gives "2".
		attribute.setVal((isPassive ?  "2" : "" + (origin.equals("Auto") ? "1" : "2")));
		attributes.add(attribute);

		// Besides offset and ratio, Odometer records here keep the dashboard odometer and the
		// current and previous stream odometers, with the raw stream values passed as stored.
		if(type.equals("Odometer")) {
			double odoOffset = getOdoOffset(getSetting(context, "BBUuid", ""));
			double odoRatio = getOffsetRatioValue(getSetting(context, "BBUuid", ""));

			attribute = new Field();
			attribute.setName("Odometer Offset");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(odoOffset));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Offset Ratio");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(odoRatio));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Dashboard Odometer");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(liveData.odometerCommand_O));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Stream Odometer");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(liveData.streamOdometer));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Stream Odometer RAW");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(liveData.rawStreamOdometer);
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Previous Stream Odometer");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(liveData.previousStreamOdometer));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Previous Stream Odometer RAW");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(liveData.rawPreviousStreamOdometer);
			attributes.add(attribute);
		}
		else if(type.equals("Diagnostic")) {
			attribute = new Field();
			attribute.setName("Diagnostic");
			attribute.setType("STRING");
			attribute.setExtendedtype("Text");
			attribute.setVal(errorCode);
			attributes.add(attribute);
		}
		if(getSetting(context,"ELD","false").equals("true")){
			attribute = new Field();
			attribute.setName("ELD ID");
			attribute.setType("STRING");
			attribute.setExtendedtype("Text");
			attribute.setVal(getSetting(context,"ELD_ID",""));
			attributes.add(attribute);
		}

		attribute = new Field();
		attribute.setName("Origin");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(origin);
		attributes.add(attribute);

		String prevLocState = "";
		String prevLocStart = "";
		String prevIftaState = "";
		String vehiclesUUID = "";
		String vehiclesUUID_EquipNum = "";
		try{
			if(checkTableExists("IFTA")) {
				// Same window as the other overload: crossings since midnight on the first day of
				// the previous month.
				String startDate = DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime(DateTimeZone.getDefault()).dayOfMonth().withMinimumValue().withTime(0, 0, 0, 0).minusMonths(1));
				String query = "SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= '" + startDate +"' ORDER BY Start DESC LIMIT 1 ";
				Cursor mIFTACursor =IDDLDbAdapter.getInstance(context).rawQuery(query, null);
				if (mIFTACursor != null) {
					mIFTACursor.moveToFirst();
					int count = mIFTACursor.getCount();
					if(count>0) {
						prevLocStart = mIFTACursor.getString(0);
						prevIftaState = mIFTACursor.getString(1);
						String links = mIFTACursor.getString(2);
						if(!links.equals("")) {
							if (links.contains(":") && links.contains("Vehicle")) {
								links = links.substring(links.lastIndexOf("Vehicle")+10);
								String linkedVehicleUUID = links.substring(0, links.indexOf('"'));
							}
						}
					}
					mIFTACursor.close();
				}
			}

			if(!prevLocStart.equals(""))
				prevLocState = prevIftaState;

			if(type.equals("ELD Start")) {
				this.setSetting(context,"PrevLocName",eventAddress);
			}

			// From here the generated id is returned even if later steps throw.
			uuid_tm = UUID.randomUUID().toString();
			// eventAddress is passed as the location name, while the Location field carries
			// recordAddress, which differs from it only in "-PC" status.
			new Common().createOrModifyTable(
					"Telemetry",
					attributes,
					owner,
					getSetting(context, "SOURCE", ""),
					uuid_tm,
					create,
					eventAddress,
					currentDate,
					reverseType,
					currentDate,
					eventLocation,
					eventLatitude,
					"" + reverseAltitude,
					reverseAzimuth,
					reverseBuilding,
					reverseRadius,
					hit_latitude,
					hit_longitude,
					eventLocation,
					eventLatitude,
					eventDistance,
					eventBearing);
			logger.info("     Inserted Telemetry Record : ["+type+"] Id : "+uuid_tm+"]");

			String currLocName = "";
			// The second comma-separated part is taken as the state; two-letter codes are expanded
			// just below.
			if(!eventAddress.equals("") && eventAddress.contains(",")) {
				String [] arr = eventAddress.split(",");
				if(arr != null && arr.length > 0){
					currLocName = arr[1].trim();
				}
			}

			//Handle the issue of receiving abbreviations for few jurisdictions like MA, AB, QC
			if(currLocName.length()==2)
				currLocName = new CommonData(context).getFullStateFromAbbreviation(currLocName);

			boolean isSameJurisdiction = false;
			String jurisdiction = "";
			for(String jurisdictionValue : context.getResources().getStringArray(R.array.jurisdiction_values)){
				if(currLocName.equalsIgnoreCase(jurisdictionValue)){
					isSameJurisdiction = true;
					jurisdiction = jurisdictionValue;
				}
			}

			if(checkTableExists("Vehicle")) {
				try {
					// Same vehicle lookup as the other overload, with the VIN quoted inline rather
					// than bound.
					String vehicleQuery = "SELECT uuid, Name FROM Vehicle WHERE deleted != 1 AND VIN = " + DatabaseUtils.sqlEscapeString(getSetting(context, "VINTOLOCK", "")) + " AND MWEditAccess IS NOT NULL AND MWEditAccess != '[]' AND MWEditAccess != '' ";
					Cursor vehicleCursor = IDDLDbAdapter.getInstance(context).rawQuery(vehicleQuery, null);
					vehicleCursor.moveToFirst();
					vehiclesUUID = "";
					for (int i = 0; i < vehicleCursor.getCount(); i++) {
						vehiclesUUID = vehicleCursor.getString(0);
						vehiclesUUID_EquipNum = vehicleCursor.getString(1);
					}
					vehicleCursor.close();
				} catch (Exception ignored) {
				}
			}

			//If the current location has a valid state
			//And previous and current state are not same(i.e, not empty)
			//And current location state is part of ELD jurisdictions
			if(!currLocName.equals("")
					&& !prevLocState.equals("")
					&& !currLocName.equalsIgnoreCase(prevLocState) && isSameJurisdiction)
			{
				// Start takes the black box date for passive records and the current date
				// otherwise, and Location gets the possibly rewritten recordAddress.
				ArrayList<Field> iftaAttributes = getDefaultFields("IFTA");
				for(Field f : iftaAttributes){
					if(f.getName().equals("Start")){
						if(blackBoxDate == null)
							f.setVal(currentDate);
						else if(blackBoxDate.equals(""))
							f.setVal(currentDate);
						else
							f.setVal(blackBoxDate);
					}else if(f.getName().equals("Odometer")){
						f.setVal(String.valueOf((long) odometerFormatter.parse(odometerValue).doubleValue()));
					}else if(f.getName().equals("Equipment Number")){
						f.setVal(vehiclesUUID_EquipNum);
					}else if(f.getName().equals("State/Prov")){
						f.setVal(jurisdiction);
					}else if(f.getName().equals("IFTA Type")){
						f.setVal("Border Crossing");
					}else if(f.getName().equals("Location")){
						f.setVal(recordAddress);
					}
				}

				Field field = new Field();
				field.setName("Origin");
				field.setType("STRING");
				field.setExtendedtype("Text");
				field.setVal("Auto");
				iftaAttributes.add(field);

				String createIFTA = "new";

				String iftaUUID = UUID.randomUUID().toString();

				// Unlike the Telemetry call, the two date positions receive the empty modified and
				// reverseLocation values.
				new Common().createOrModifyTable(
						"IFTA",
						iftaAttributes,
						owner,
						getSetting(context, "SOURCE", ""),
						iftaUUID,
						createIFTA,
						eventAddress,
						modified,
						reverseType,
						reverseLocation,
						eventLocation,
						eventLatitude,
						"" + reverseAltitude,
						reverseAzimuth,
						reverseBuilding,
						reverseRadius,
						hit_latitude,
						hit_longitude,
						eventLocation,
						eventLatitude,
						eventDistance,
						eventBearing);

				if(checkTableExists("link")){
					IDDLDbAdapter.getInstance(context).execSQL(
							"INSERT OR REPLACE INTO link VALUES("
									+ DatabaseUtils.sqlEscapeString(vehiclesUUID) + ", " + DatabaseUtils.sqlEscapeString(iftaUUID) + ", 'IFTA')");
				}

				String linksJson = "{\"Vehicle\":\"" + vehiclesUUID + "\"}";
				IDDLDbAdapter.getInstance(context).execSQL(
						"UPDATE " + "IFTA" + " SET links = " + DatabaseUtils.sqlEscapeString(linksJson)
								+ ", synced = '0' "
								+ " WHERE uuid = " + DatabaseUtils.sqlEscapeString(iftaUUID));
			}
			//update vehicles
			if(checkTableExists("Vehicle")) {
				// Here the column check and the update run only when the Vehicle table exists.
				final String attrNameOrangesync = "ELD_Status";
				try {
					String qry = new StringBuilder("SELECT ").append(attrNameOrangesync).append(" FROM ").append("Vehicle").append(" ").toString();
					IDDLDbAdapter.getInstance(context).rawQuery(qry, null).close();
				} catch (Exception e) {
					String alterVehicle = new StringBuilder("ALTER TABLE ").append("Vehicle").append(" ADD COLUMN [").append(attrNameOrangesync).append("] Text").toString();
					IDDLDbAdapter.getInstance(context).execSQL(alterVehicle);
				}
				try{
					IDDLDbAdapter.getInstance(context).execSQL("UPDATE Vehicle SET ELD_Status = "+DatabaseUtils.sqlEscapeString(type)+", modified = "+DatabaseUtils.sqlEscapeString(currentDate)+", Sequence_ID = "+DatabaseUtils.sqlEscapeString(sequenceId)+", synced = '0' "+
							" WHERE VIN = "+DatabaseUtils.sqlEscapeString(getSetting(context,"VINTOLOCK","")) +
							" AND MWEditAccess NOT IN ('','[]') AND MWEditAccess NOT NULL"
					);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			// Login records do not start synchronization in this overload.
			if(!type.equals("Login"))
				SynchronizationComponent.getInstance().startSynchronization();
		} catch(Exception e)	{ logger.info("     -----Error creating Telemetry records-----"); e.printStackTrace(); }

		this.setSetting(context,"PrevLocName",eventAddress);

		return uuid_tm;
	}

	/**
	 * Returns the vehicle's Odometer_Offset only when attribute_metadata lists Odometer_Offset for
	 * this uuid and the Vehicle table exists. A NULL or "" column reads as 0.0, a non-numeric
	 * value throws NumberFormatException that is printed, and any failure or missing row also
	 * gives 0.0. Example: a stored "12.5" gives 12.5.
	 */
	private double getOdoOffset(String uuid) {

		boolean isOdometerAllowed = false;
		double odoOffset = 0.0;
		Cursor cursor = null;

		//For Checking Offset is allowed or not
		try {
			cursor = IDDLDbAdapter
					.getInstance(this.context)
					.rawQuery(
							"SELECT attributeName FROM attribute_metadata "
									+ "WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid)
									+ " AND attributeName = 'Odometer_Offset'",
							null);
			// Only the presence of a metadata row matters, not its content.
			if (cursor != null && cursor.getCount() > 0)
				isOdometerAllowed = true;
			if (cursor != null)
				cursor.close();
		} catch (SQLiteException ex) {
		}

		//To check the table exists or not
		boolean hasVehicleTable = checkTableExists("Vehicle");
		if (hasVehicleTable && isOdometerAllowed) {
			try {
				//To get offset value from that uuid
				try {
					cursor = IDDLDbAdapter
							.getInstance(this.context)
							.rawQuery(
									"SELECT Odometer_Offset FROM Vehicle "
											+ "WHERE deleted != 1 AND uuid = "
											+ DatabaseUtils.sqlEscapeString(uuid), null);

				} catch (SQLiteException ex) {

				}
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					if (cursor.getString(cursor
							.getColumnIndex("Odometer_Offset")) == null) {
						odoOffset = 0.0;
					} else {
						String offset = cursor.getString(cursor
								.getColumnIndex("Odometer_Offset"));
						// An empty stored offset is read as 0.
						if (offset.equals(""))
							offset = "0";
						odoOffset = Double.parseDouble(offset);
					}

					cursor.close();
					return odoOffset;
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Closes the cursor whenever the early return was not taken, including after a parse
		// failure.
		if (cursor != null)
			cursor.close();
		return odoOffset;
	}


	/**
	 * Same gating as getOdoOffset, for the Offset_Ratio attribute; the value is read with
	 * getDouble and any SQLiteException leaves 0.0.
	 */
	private double getOffsetRatioValue(String uuid){
		double offsetRatio = 0.0;
		boolean offsetRatioExists = false;
		Cursor metadataCursor;
		try {
			metadataCursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT attributeName FROM attribute_metadata WHERE uuid = '" + uuid + "' AND attributeName = 'Offset_Ratio'", null);
			if (metadataCursor != null && metadataCursor.getCount() > 0) offsetRatioExists = true;
			if (metadataCursor != null) metadataCursor.close();
		} catch (SQLiteException e) {
		}
		if (checkTableExists("Vehicle") && offsetRatioExists) {
			Cursor cursor = null;
			try {
				cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT Offset_Ratio FROM Vehicle WHERE deleted != 1 AND uuid = '" + uuid + "'", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					offsetRatio = cursor.getDouble(cursor.getColumnIndex("Offset_Ratio"));
				}
			} catch (SQLiteException exception) {
			}finally {
				if(cursor != null) cursor.close();
			}
		}
		return offsetRatio;
	}

	/**
	 * Builds one Field per DefaultFields row whose Activities equals tableName, choosing val from
	 * the extended type in column 4: "Date and time" gets the current UTC time, "Location" the
	 * stored Location setting, Weight, Money, Distance and Quantity reorder a two-part default,
	 * and other types use column 5 unchanged. No default rows gives an empty list.
	 */
	public ArrayList<Field> getDefaultFields(String tableName) {
		ArrayList<Field> defaultFieldsList = new ArrayList<Field>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentDateAndTime = sdf.format(new Date());

		String query = "SELECT * FROM DefaultFields WHERE Activities = '" + tableName + "'";
		Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String val = null;
			String indexFour = cursor.getString(4);

			if (indexFour.equals("Date and time")) {
				// DriverLog date defaults stay null; createDriverLogRecord sets Start from its
				// JSON afterwards.
				if (tableName.equals("DriverLog")) {
					val = null;
				} else {
					val = currentDateAndTime;
				}
			} else if (indexFour.equals("Location")) {
				val = getSetting(context, "Location", "");
			} else if (indexFour.equals("Weight")) {
				// A default stored as ["kg",5] splits on the comma into ["kg" and 5], the quote
				// and bracket pieces are stripped, and the parts are swapped to "5 kg". A default
				// without a comma is used as stored.
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else if (indexFour.equals("Money")) {
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else if (indexFour.equals("Distance")) {
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else if (indexFour.equals("Quantity")) {
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else {
				val = cursor.getString(5);
			}
			// Column 4 is both the extended type tested above and the third constructor argument;
			// columns 8 and 7 are passed in that order.
			Field field=new Field(cursor.getString(2),cursor.getString(3),cursor.getString(4),val,cursor.getString(6),cursor.getString(8),cursor.getString(7));
			defaultFieldsList.add(field);
			cursor.moveToNext();
		}
		cursor.close();
		return defaultFieldsList;
	}
	/**
	 * Creates a Telemetry record from a JSON object whose keys match the field names (Date, Type,
	 * Location, Speed and so on) plus owner, source, locationName, longitude, latitude, Distance
	 * and Direction. Only the sequence id, ELD ID and unidentified remarks come from local state.
	 * A missing key throws JSONException, caught at the end, and the insert is skipped;
	 * PrevLocName is still written when locationName exists.
	 */
	public void createVehicleTelemetryRecord(Context context, JSONObject itemObj, boolean unidentifiedDriver,Logger log) {
		String vidSeqID = "";
		try {
			String vehicleUuid = getSetting(context, "BBUuid", "");
			vidSeqID = getSequenceIdFromVehicle(vehicleUuid);
			ArrayList<Field> defaultFieldsList = new ArrayList<Field>();
			Field field=new Field();
			field.name="Date";
			field.type="DATE";
			field.extendedtype="Date and time";
			// Android's JSONObject.getString coerces numbers and booleans to strings, so numeric
			// JSON values are accepted.
			field.val=itemObj.getString("Date");
			defaultFieldsList.add(field);
			Field field2=new Field();
			field2.name="Type";
			field2.type="STRING";
			field2.extendedtype="Text";
			field2.val=itemObj.getString("Type");
			defaultFieldsList.add(field2);
			Field field8=new Field();
			field8.name="Location";
			field8.type="ARRAY";
			field8.extendedtype="Location";
			field8.val=itemObj.getString("Location");
			defaultFieldsList.add(field8);
			Field field3=new Field();
			field3.name="Vehicle_VIN";
			field3.type="STRING";
			field3.extendedtype="Text";
			field3.val=itemObj.getString("Vehicle_VIN");
			defaultFieldsList.add(field3);
			Field field4=new Field();
			field4.name="Speed";
			field4.type="STRING";
			field4.extendedtype="Text";
			field4.val=itemObj.getString("Speed");
			defaultFieldsList.add(field4);
			Field field5=new Field();
			field5.name="Odometer";
			field5.type="NUMBER";
			field5.extendedtype="Number";
			field5.val=itemObj.getString("Odometer");
			defaultFieldsList.add(field5);
			Field field9=new Field();
			field9.name="Total_Engine_Hours";
			field9.type="NUMBER";
			field9.extendedtype="Number";
			field9.val=itemObj.getString("Total_Engine_Hours");
			defaultFieldsList.add(field9);
			Field field10=new Field();
			field10.name="Engine_Hours";
			field10.type="NUMBER";
			field10.extendedtype="Number";
			field10.val=itemObj.getString("Engine_Hours");
			defaultFieldsList.add(field10);
			Field field11=new Field();
			field11.name="Trip_Engine_Hours";
			field11.type="NUMBER";
			field11.extendedtype="Number";
			field11.val=itemObj.getString("Trip_Engine_Hours");
			defaultFieldsList.add(field11);
			Field field12=new Field();
			field12.name="PTO";
			field12.type="NUMBER";
			field12.extendedtype="Boolean";
			field12.val=itemObj.getString("PTO");
			defaultFieldsList.add(field12);
			Field field6=new Field();
			field6.name="Fuel_Level";
			field6.type="STRING";
			field6.extendedtype="Text";
			field6.val=itemObj.getString("Fuel_Level");
			defaultFieldsList.add(field6);
			Field field14=new Field();
			field14.name="Total_Fuel_Used";
			field14.type="ARRAY";
			field14.extendedtype="Quantity";
			field14.val=itemObj.getString("Total_Fuel_Used");
			defaultFieldsList.add(field14);
			Field field15=new Field();
			field15.name="Total_Idle_Hours";
			field15.type="STRING";
			field15.extendedtype="Text";
			field15.val=itemObj.getString("Total_Idle_Hours");
			defaultFieldsList.add(field15);
			Field field16=new Field();
			field16.name="Total_Idle_Fuel_Used";
			field16.type="ARRAY";
			field16.extendedtype="Quantity";
			field16.val=itemObj.getString("Total_Idle_Fuel_Used");
			defaultFieldsList.add(field16);
			Field field17=new Field();
			field17.name="Seatbelt";
			field17.type="NUMBER";
			field17.extendedtype="Boolean";
			field17.val=itemObj.getString("Seatbelt");
			defaultFieldsList.add(field17);
			Field field7=new Field();
			field7.name="Sequence ID";
			field7.type="STRING";
			field7.extendedtype="Text";
			field7.val=vidSeqID;
			defaultFieldsList.add(field7);
			Field field18=new Field();
			field18.name="ELDManufacture";
			field18.type="STRING";
			field18.extendedtype="Text";
			field18.val=itemObj.getString("ELDManufacture");
			defaultFieldsList.add(field18);
			if (getSetting(context, "ELD", "false").equals("true")) {
				Field field19=new Field();
				field19.name="ELD ID";
				field19.type="STRING";
				field19.extendedtype="Text";
				field19.val=getSetting(context, "ELD_ID", "");
				defaultFieldsList.add(field19);
			}
			Field field19=new Field();
			field19.name="Origin";
			field19.type="STRING";
			field19.extendedtype="Text";
			field19.val="Auto";
			defaultFieldsList.add(field19);

			Field field20=new Field();
			field20.name="Event Record Status";
			field20.type="NUMBER";
			field20.extendedtype="Integer";
			// Both Event Record fields are "2" for unidentified drivers and "1" otherwise, while
			// Origin is always "Auto".
			field20.val=(unidentifiedDriver)?"2":"1";
			defaultFieldsList.add(field20);

			Field field21=new Field();
			field21.name="Event Record Origin";
			field21.type="NUMBER";
			field21.extendedtype="Integer";
			field21.val=(unidentifiedDriver)?"2":"1";
			defaultFieldsList.add(field21);

			//current date, also written to the vehicle table
			String currentDateGMT = getCurrentDateGMT();
			// Remarks are added only for unidentified drivers, formatted from the same
			// currentDateGMT that is passed as the record's dates.
			if (unidentifiedDriver) {
				DateTimeFormatter outputFormatter = DateTimeFormat.forPattern("MM/dd/yy, h:mm aa");
				DateTime dateTime = new DateTime(currentDateGMT);
				Field field22=new Field();
				field22.name="Remarks";
				field22.type="STRING";
				field22.extendedtype="Text";
				field22.val="Unidentified Driver - "+ outputFormatter.print(dateTime);
				defaultFieldsList.add(field22);
			}
			String uuid = UUID.randomUUID().toString();
			new Common().createOrModifyTable("Telemetry", defaultFieldsList,itemObj.getString("owner") , itemObj.getString("source"), uuid, "new", itemObj.getString("locationName"),currentDateGMT, "",currentDateGMT, itemObj.getString("longitude"), itemObj.getString("latitude"), "0", "", "", 0, "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
			log.info("    Inserted Telemetry Record : ["+itemObj.getString("Type")+"] Id : "+uuid);
			// IFTA crossing detection runs only when Subscriptionname is "IFTA"; the JSON latitude
			// and longitude serve as both start and end coordinates.
			if (getSetting(context, "Subscriptionname", "").equals("IFTA")) {
				insertIFTARecord(context, defaultFieldsList, itemObj.getString("locationName"), itemObj.getString("Date"), itemObj.getString("Odometer"), itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("latitude"), itemObj.getString("longitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
			}
			// Same probe-then-add step for the ELD_Status column as in createTelemetryRecord.
			String columnName = "ELD_Status";
			try {
				IDDLDbAdapter.getInstance(context).rawQuery("SELECT " + columnName + " FROM " + "Vehicle" + " ", null).close();
			} catch (Exception e) {
				IDDLDbAdapter.getInstance(context).execSQL("ALTER TABLE " + "Vehicle" + " ADD COLUMN [" + columnName + "] " + "Text");
			}
			try {
				IDDLDbAdapter.getInstance(context).execSQL("UPDATE Vehicle SET ELD_Status = "+DatabaseUtils.sqlEscapeString(itemObj.getString("Type"))+", modified = "+DatabaseUtils.sqlEscapeString(currentDateGMT)+", Sequence_ID = "+DatabaseUtils.sqlEscapeString(String.valueOf(vidSeqID))+", synced = '0' WHERE VIN = "+DatabaseUtils.sqlEscapeString(getSetting(context, "VINTOLOCK", ""))+" AND MWEditAccess NOT IN ('','[]') AND MWEditAccess NOT NULL");
			} catch (Exception e) { e.printStackTrace(); }
		} catch (Exception e) { e.printStackTrace(); }
		// Remember this record's location as the previous location
		try {
			// Runs after any failure above, as long as locationName itself can be read.
			setSetting(context, "PrevLocName", itemObj.getString("locationName"));
		} catch (JSONException e) { e.printStackTrace(); }
	}
	/**
	 * Records a Border Crossing IFTA row when the state in currentLocation differs from the latest
	 * crossing since the first day of the previous month and is a listed jurisdiction. Odometer is
	 * currentOdometer truncated to a whole number, Start is currentTimeStamp, and the vehicle with
	 * the locked VIN becomes the link.
	 */
	public void insertIFTARecord (Context context, java.util.ArrayList <Field> telemetryRecordFields, String currentLocation, String currentTimeStamp, String currentOdometer, String currentLongitude, String currentLatitude, String endLatitude, String endLongitude, String distance, String heading) {
		// Only NumberFormatException, SQLException and Resources.NotFoundException are caught
		// here; other runtime exceptions reach the caller, which in createVehicleTelemetryRecord
		// is its catch-all.
		try {
			String previousLocation = "";
			String previousRecordedStateProv = "";
			String currentRecordedVehicle = "";
			String vehicleEquipmentNumber = "";

			// Window start is midnight on the first day of this month in the device zone, moved
			// back one month.
			DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
			DateTime todayDate = new DateTime(DateTimeZone.getDefault());
			DateTime firstDayOfThisMonth = todayDate.dayOfMonth().withMinimumValue();
			firstDayOfThisMonth = firstDayOfThisMonth.withTime(0, 0, 0, 0);
			DateTime firstDayOfPrevMonth = firstDayOfThisMonth.minusMonths(1);
			String firstDayOfPrevMonthDate = dtf.print(firstDayOfPrevMonth);

			// Getting previous recorded state/prov from IFTA table
			Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= '" + firstDayOfPrevMonthDate + "' ORDER BY Start DESC LIMIT 1 ", null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					previousLocation = cursor.getString(0);
					previousRecordedStateProv = cursor.getString(1);
					String tempVal = cursor.getString(2);
					if (!tempVal.equals("") && tempVal.contains(":") && tempVal.contains("Vehicle")) {
						String tVal = tempVal.substring(tempVal.lastIndexOf("Vehicle") + 10);
						tVal.substring(0, tVal.indexOf('"'));
					}
				}
				cursor.close();
			}
			if (previousLocation.equals("")) previousRecordedStateProv = "";

			// Current state/prov taken from the location name
			String currentStateProv = "";
			if (!currentLocation.equals("") && currentLocation.contains(",")) {
				String[] locationParts = currentLocation.split(",");
				// Needs at least two comma-separated parts, so a name without a comma yields no
				// state and no crossing.
				if (locationParts != null && locationParts.length > 1) {
					currentStateProv = locationParts[1].trim();
				}
			}

			if (currentStateProv.length() == 2) {
				CommonData cData = new CommonData(context);
				String tempValue = cData.getFullStateFromAbbreviation(currentStateProv);
				currentStateProv = tempValue;
			}

			String[] stateCodeItMap = context.getResources().getStringArray(R.array.jurisdiction_values);
			String defaultJurisdiction = "";
			boolean isValidJurisdiction = false;
			for (String codeToIt : stateCodeItMap) {
				if (currentStateProv.equalsIgnoreCase(codeToIt)) {
					defaultJurisdiction = codeToIt;
					isValidJurisdiction = true;
				}
			}

			// Getting vehicle number
			if (checkTableExists("Vehicle")) {
				try {
					cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT uuid, Name FROM Vehicle WHERE deleted != 1 AND VIN = " + DatabaseUtils.sqlEscapeString(getSetting(context, "VINTOLOCK", "")) + " AND MWEditAccess IS NOT NULL AND MWEditAccess != '[]' AND MWEditAccess != '' ", null);
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						currentRecordedVehicle = cursor.getString(0);
						vehicleEquipmentNumber = cursor.getString(1);
					}
					cursor.close();
				} catch (Exception ex) {}
			}

			boolean continueIFTATest = false;
			if (!currentStateProv.equals("") && !previousRecordedStateProv.equals("") && !currentStateProv.equalsIgnoreCase(previousRecordedStateProv))
				continueIFTATest = true;

			// Both conditions must hold, so a first crossing is never recorded here: without a
			// previous crossing there is no previous state to differ from.
			if (continueIFTATest && isValidJurisdiction) {
				// Set defaults for IFTA table
				ArrayList <Field> iftaFieldsList = getDefaultFields("IFTA");
				for (Field field : iftaFieldsList) {
					if (field.getName().equals("Start")) field.setVal(currentTimeStamp);
					// Odometer is truncated, so "12345.68" gives 12345; a non-numeric value throws
					// NumberFormatException before the insert, and nothing is created.
					if (field.getName().equals("Odometer")) field.setVal(String.valueOf((long) Double.parseDouble(currentOdometer)));
					if (field.getName().equals("Equipment Number")) field.setVal(vehicleEquipmentNumber);
					if (field.getName().equals("State/Prov")) field.setVal(defaultJurisdiction);
					if (field.getName().equals("IFTA Type")) field.setVal("Border Crossing");
				}

				Field field=new Field();
				field.name="Origin";
				field.type="STRING";
				field.extendedtype="Text";
				field.val="Auto";
				iftaFieldsList.add(field);
				// Insert new record
				String uuid = UUID.randomUUID().toString();

				new Common().createOrModifyTable("IFTA", iftaFieldsList,getSetting(context, "OWNER ", "") , getSetting(context, "SOURCE", ""), uuid, "new", currentLocation, "", "", "", currentLongitude, currentLatitude, "0", "", "", 0, "", "", endLongitude, endLatitude, distance, heading);

				// Adding linked vehicle to table
				String currentRecordLinks = "";
				// The link row and the links JSON tie the vehicle to the new IFTA id; an empty
				// vehicle uuid is still written.
				if (checkTableExists("link")) IDDLDbAdapter.getInstance(context).execSQL("INSERT OR REPLACE INTO link VALUES('" + currentRecordedVehicle + "', '" + uuid + "', 'IFTA')");
				currentRecordLinks = "{\"Vehicle\":\"" + currentRecordedVehicle + "\"}";
				IDDLDbAdapter.getInstance(context).execSQL("UPDATE IFTA SET links = '" + currentRecordLinks + "', synced = '0' WHERE uuid = '" + uuid + "'");
			}
		} catch (NumberFormatException e) { e.printStackTrace(); } catch (SQLException e) { e.printStackTrace(); } catch (Resources.NotFoundException e) { e.printStackTrace(); }
	}
	/**
	 * Creates a History record from JSON keys Type, Time, Vehicle_VIN, Odometer, Speed and
	 * Location plus owner, source, locationName, longitude, latitude, Distance and Direction,
	 * always with Origin "Auto". Insert failures are logged, JSON errors while building fields are
	 * swallowed silently, and PrevLocName is then written unless locationName is missing.
	 */
	public void createHistoryRecord (Context context, JSONObject itemObj, String info, String dtc,Logger log) {
		try {
			try {
				ArrayList <Field> historyFieldsList = new ArrayList<Field>();
				Field field=new Field();
				field.name="Type";
				field.type="STRING";
				field.extendedtype="Text";
				field.val=itemObj.getString("Type");
				historyFieldsList.add(field);
				Field field1=new Field();
				field1.name="Time";
				field1.type="DATE";
				field1.extendedtype="Date and time";
				field1.val=itemObj.getString("Time");
				historyFieldsList.add(field1);
				Field field2=new Field();
				field2.name="Vehicle_VIN";
				field2.type="STRING";
				field2.extendedtype="Text";
				field2.val=itemObj.getString("Vehicle_VIN");
				historyFieldsList.add(field2);
				Field field3=new Field();
				field3.name="Odometer";
				field3.type="NUMBER";
				field3.extendedtype="Number";
				field3.val=itemObj.getString("Odometer");
				historyFieldsList.add(field3);
				Field field4=new Field();
				field4.name="Speed";
				field4.type="STRING";
				field4.extendedtype="Text";
				field4.val=itemObj.getString("Speed");
				historyFieldsList.add(field4);
				Field field5=new Field();
				field5.name="Location";
				field5.type="ARRAY";
				field5.extendedtype="Location";
				field5.val=itemObj.getString("Location");
				historyFieldsList.add(field5);
				Field field6=new Field();
				field6.name="Origin";
				field6.type="STRING";
				field6.extendedtype="Text";
				field6.val="Auto";
				historyFieldsList.add(field6);
				try {
					String uuid = UUID.randomUUID().toString();
					// The record's date columns are passed empty; the Time field carries the event
					// time.
					new Common().createOrModifyTable("History", historyFieldsList, itemObj.getString("owner"), itemObj.getString("source"),uuid, "new", itemObj.getString("locationName"), "", "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), "0", "", "", 0, "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
					log.info("    Inserted History Record : ["+ itemObj.getString("Type")+"] Id : "+uuid);
				} catch (Exception e) {
					log.error("    -----Error inserting History records-----");
					e.printStackTrace();
				}
			} catch (Exception e) { }
			setSetting(context, "PrevLocName", itemObj.getString("locationName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a DriverLog record from the DriverLog defaults, overwriting Type Driver Log, Start,
	 * Location and Odometer from the JSON. An Origin field is appended only for "Auto", Event
	 * Record Status is always "1" and Event Record Origin is "1" for "Auto" and "2" otherwise. A
	 * Project Number field is added when the Project_Number table has rows, and chart data is
	 * reloaded after a successful insert.
	 */
	public void createDriverLogRecord(Context context, JSONObject itemObj,Logger log, String Origin) {
		try {
			ArrayList<Field> defaultFieldsList = getDefaultFields("DriverLog");
			// Field names are matched exactly; default rows with other names keep their default
			// values.
			for (int i = 0; i < defaultFieldsList.size(); i++) {
				if (defaultFieldsList.get(i).name.equals("Type Driver Log")) {
					defaultFieldsList.get(i).val = itemObj.getString("Type Driver Log");
				}
				if (defaultFieldsList.get(i).name.equals("Start")) {
					defaultFieldsList.get(i).val = itemObj.getString("Start");
				}
				if (defaultFieldsList.get(i).name.equals("Location")) {
					defaultFieldsList.get(i).val = itemObj.getString("Location");
				}
				if (defaultFieldsList.get(i).name.equals("Odometer")) {
					defaultFieldsList.get(i).val = itemObj.getString("Odometer");
				}
			}
			if (Origin!=null&&Origin.equals("Auto")){
				Field field=new Field();
				field.name="Origin";
				field.type="STRING";
				field.extendedtype="Text";
				field.val="Auto";
				defaultFieldsList.add(field);
			}
			Field field1=new Field();
			field1.name="Event Record Status";
			field1.type="NUMBER";
			field1.extendedtype="Integer";
			field1.val="1";
			defaultFieldsList.add(field1);
			Field field2=new Field();
			field2.name="Event Record Origin";
			field2.type="NUMBER";
			field2.extendedtype="Integer";
			// "Auto".equals(Origin) is null-safe, so a null Origin gives "2".
			field2.val=("Auto".equals(Origin))?"1":"2";
			defaultFieldsList.add(field2);
			// adding project ID for driver logs
			CommonData cData = new CommonData(context);
			int count = cData.getNumberOfRecordsInTable("Project_Number");

			// The Project Number field starts empty; the table only needs at least one row for it
			// to be added.
			if (count > 0) {
				defaultFieldsList.add(new Field("Project Number", "STRING", "Text", "", "1", "0", "0"));
			}
			try {
				String uuid = UUID.randomUUID().toString();
				// JSON keys supply owner, source, location name, coordinates, Distance and
				// Direction; a missing key is logged as an insert error.
				new Common().createOrModifyTable("DriverLog", defaultFieldsList, itemObj.getString("owner"), itemObj.getString("source"), uuid, "new", itemObj.getString("locationName"), "", "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), "0", "", "", 0, "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
				log.info("    Inserted DriverLog Record : ["+itemObj.getString("Type Driver Log")+"] Id : "+uuid);
				// Runs only after the insert call returned without throwing.
				new CommonData(context).reloadChartData();
			} catch (Exception e) {
				log.error("    -----Error inserting DriverLog records-----");
				e.printStackTrace();
			}
		} catch (Exception e) { }
		// Remember this record's location as the previous location
		try {
			setSetting(context, "PrevLocName", itemObj.getString("locationName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates one Border Crossing IFTA record from the stored current location. Manual calls need
	 * an IFTA subscription from a source other than Account Verification or Credit Card and stop
	 * if any crossing exists in the window. Automatic calls need ELD off or ELDType PC, YM, OR or
	 * "ELD - Ignition Off", a latest driver log of Driving or On Duty, and a recent crossing in a
	 * different state. synchronized serializes calls on one instance.
	 */
	public synchronized void createAutoIFTABorderCrossingRecord(Context ctx, Logger logger, boolean isAuto){
		try {
			String eldOraobrdStr	= "ELD";
			if (isAOBRDSubscription())
				eldOraobrdStr	=	"AOBRD";
			logger.info("IFTA Subscription...." + getSetting(ctx, "Subscriptionname", ""));
			logger.info(eldOraobrdStr + " State...." + getSetting(ctx, "ELD", "False"));
			// && binds tighter than ||, so this reads (IFTA subscription and allowed source and
			// manual) or (automatic and ELD condition). Example: an automatic call with ELD "true"
			// and ELDType "ELD" fails both sides and nothing happens.
			if (getSetting(ctx, "Subscriptionname", "").equals("IFTA") && !(getSetting(ctx, "IFTASubscriptionSource", "").equals("Account Verification") || getSetting(ctx, "IFTASubscriptionSource", "").equals("Credit Card")) && !isAuto || (isAuto && (!getSetting(ctx, "ELD", "false").equals("true") || getSetting(ctx, "ELD", "false").equals("true") && (getSetting(ctx, "ELDType", "ELD").equals("PC") || getSetting(ctx, "ELDType", "ELD").equals("YM") || getSetting(ctx, "ELDType", "ELD").equals("OR") || getSetting(ctx, "ELDType", "ELD").equals("ELD - Ignition Off"))))){
				// Manual run: IFTA subscription not from Account Verification or Credit Card.
				// Automatic run: ELD off, or ELD in one of the listed special states.
				String recentLogType 								= "";
        		String recentLogStartDate 					= "";
        		String recentLogStartDateLocationString	= "";
        		// Boundary date for the inspection-based equipment lookup below.
        		String FirstLogDateAfterReset						= getSetting(ctx, "FirstLogDateAfterReset","");
        		
        		Cursor cLog	= null;
        		
	    		try {
	    			// A query failure caught below leaves the type empty, which stops automatic
	    			// runs.
	    			cLog = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT Type_Driver_Log, Start, Location FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC LIMIT 1 ", null);
	    			cLog.moveToFirst();
	    			// Most recent driver log
	    			if (cLog.getCount() > 0) {
	    				recentLogType							= cLog.getString(0);
	    				recentLogStartDate					= cLog.getString(1);
	    				recentLogStartDateLocationString	= cLog.getString(2);
	    				// Takes the text between the first pair of double quotes and drops
	    				// underscores: [1.0,2.0, "Some_Place", 0, 0] gives "SomePlace". It is used
	    				// only for logging here.
	    				if(recentLogStartDateLocationString != null && recentLogStartDateLocationString.contains("\""))
	    					recentLogStartDateLocationString = recentLogStartDateLocationString.split("\"")[1].replace("_", "");
	    			}
	    			cLog.close();
	    		} catch (SQLException e) {
					e.printStackTrace();
				}
	    		
	    		logger.info("Recent Driver Log...." + recentLogType);
        		logger.info("Recent Driver Log Location...." + recentLogStartDateLocationString);
        		
        		// Auto IFTA Border Crossing record will be created only if:
        		// - Recent record is of Duty Status 'Driving' or 'On Duty'.
        		if (!isAuto || (isAuto && (recentLogType.equals("Driving") || recentLogType.equals("On Duty")))){
					
        			logger.info("Fetching Recent IFTA 'Boarder Crossing' Record...");
        			String iftaStartDate				= "";
        			String iftaLocation				= "";
        			String defaultEquipmentUuid					= "";
        			String defaultEquipmentNumber					= "";
        			
        			if (checkTableExists("IFTA")) {
        				String qry	= "SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= '" + DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime(DateTimeZone.getDefault()).dayOfMonth().withMinimumValue().withTime(0, 0, 0, 0).minusMonths(1)) + "' ORDER BY Start DESC LIMIT 1 ";
        				Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery(qry, null);
        				if (c != null) {
							c.moveToFirst();
							if (c.getCount() > 0) {
								iftaStartDate			=		c.getString(0);
								iftaLocation			=		c.getString(1);
								
								String links			=		c.getString(2);
								if (!links.equals("") && links.contains(":") && links.contains("Vehicle")){
									// Skip past the "Vehicle":" key to the uuid
									String uuid					=		links.substring(links.lastIndexOf("Vehicle") + 10);
									uuid					=		uuid.substring(0, uuid.indexOf('"'));
								}
							}
							c.close();
        				}
        			}
        			
        			String locationUsedForComparision	= "";
        			
        			if (!isAuto){
        				// Manual runs stop when any crossing exists in the window; otherwise the
        				// marker "ManualIFTA" becomes the comparison value, so any known state
        				// differs from it and counts as changed.
        				if (!iftaStartDate.equals("")) {
        					logger.info("Recent IFTA record found...Aborting Manual 'Bordrer-Crossing' record creation process !!!");
        					return;
        				} else {
	        				locationUsedForComparision	= "ManualIFTA";
	        			}
        			} else {
        				if (!iftaStartDate.equals("")){ // If Recent IFTA record exists
							// These dates are parsed only for logging; the comparison uses the
							// crossing's state alone.
							DateTime recentLogStartDateTime		= new DateTime(recentLogStartDate);
							DateTime recentIftaStartDateTime		= new DateTime(iftaStartDate);
                            
                            System.out.println("Log Date >>>>" + recentLogStartDateTime + "<<<< Location >>>>" + recentLogStartDateLocationString);
                            System.out.println("IFTA Date >>>>" + recentIftaStartDateTime + "<<<< Location >>>>" + iftaLocation);
                            
							logger.info("Driver Log Date...." + recentLogStartDateTime);
							logger.info("Driver Log Location...." + recentLogStartDateLocationString);
							logger.info("IFTA Record Date...." + recentIftaStartDateTime);
							logger.info("IFTA Record Location...." + iftaLocation);
							
							locationUsedForComparision	= iftaLocation;
							logger.info("Recent Location...." + locationUsedForComparision);
                            System.out.println("Recent Location >>>>" + locationUsedForComparision);
						} else {
        					logger.info("Recent IFTA record not found...Aborting process !!!");
        					return;
        				}
        			}
        			
					String newIftaLocationLatitude					= "";
					String newIftaLocationLongitude					= "";
					String newIftaLocation								= "";
					String newIftaLocationDistance					= "";
					String newIftaLocationDirection					= "";
					// The new location fields start empty, so the stored coordinates are always
					// used, defaulting to "0.0".
					newIftaLocationLatitude												= newIftaLocationLatitude.equals("") ? getSetting(ctx, "Latitude", "0.0") : newIftaLocationLatitude;
					newIftaLocationLongitude											= newIftaLocationLongitude.equals("") ? getSetting(ctx, "Longitude", "0.0") : newIftaLocationLongitude;
					
                    
                    newIftaLocation		= getSetting(ctx, "Location", "");
                    newIftaLocationDistance		= getSetting(ctx, "LocationDistance", "0.0");
                    newIftaLocationDirection		= getSetting(ctx, "LocationDirection", "0.0");
					
					String stateReceived	= "";
					// The state is the second comma-separated part of the stored location,
					// expanded below when it has two letters.
					if(!newIftaLocation.equals("") && newIftaLocation.contains(",")){
						String[] locationArr	= newIftaLocation.split(",");
						if (locationArr != null && locationArr.length > 0)
							stateReceived	= locationArr[1].trim();
					}
					logger.info("State From Location...." + stateReceived);
					
					if (stateReceived.length() == 2){
						stateReceived		= new CommonData(ctx).getFullStateFromAbbreviation(stateReceived);
					}
					// Equipment is chosen in order: the only power unit the driver can edit, then
					// the only power unit the driver owns, then the power unit on the newest
					// inspection since FirstLogDateAfterReset. Each step runs only if the earlier
					// ones found nothing.
					if(checkTableExists("Vehicle")) {
						// Default Equipment to be used
						if (defaultEquipmentUuid.equals("")){
							// Use the power unit the driver can edit, if there is exactly one.
		    				try{
								// With COUNT(*) and no GROUP BY, SQLite returns one row, and uuid
								// and Name are taken only when the count is exactly 1, where they
								// come from that single match. Example: two editable power units
								// give count 2, so none is chosen.
								Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND MWEditAccess LIKE '%' || ? || '%' AND Type NOT IN (" + getNonPowerUnitsAsString(null) + ")", new String[]{ getSetting(ctx, "OWNER ", "") });
			    				if (c != null) {
									c.moveToFirst();
				    				
									for (int index = 0; index < c.getCount(); index++){
										if (c.getInt(0) == 1){	// If there is only one Equipment attached to the given Driver
											defaultEquipmentUuid			=	c.getString(1);		// Equipment uuid
											defaultEquipmentNumber				=	c.getString(2);		// Equipment number
										}
									}
									c.close();
			    				}
		    				} catch (Exception e){}
		    				logger.info("Equipment (Assigned)...." + defaultEquipmentNumber);
						}
						
						if (defaultEquipmentUuid.equals("")){
							// Use the power unit the driver owns, if there is exactly one.
		    				try{
								Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND Owner = ? AND Type NOT IN (" + getNonPowerUnitsAsString(null) + ")", new String[]{ getSetting(ctx, "OWNER ", "") });
			    				if (c != null) {
									c.moveToFirst();
				    				
									for (int index = 0; index < c.getCount(); index++){
										if (c.getInt(0) == 1){	// If there is only one Equipment attached to the given Driver
											defaultEquipmentUuid			=	c.getString(1);		// Equipment uuid
											defaultEquipmentNumber				=	c.getString(2);		// Equipment number
										}
									}
									c.close();
			    				}
		    				} catch (Exception e){}
		    				logger.info("Equipment (Driver Owned)...." + defaultEquipmentNumber);
						}
					}
					
					if(defaultEquipmentUuid.equals("")){
						if (checkTableExists("IDDLInspection")) {
							try{
								// Joins inspections dated after the reset date with vehicles whose
								// uuid appears in the inspection's links text, excluding non-power
								// units, and keeps the newest.
								Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT b.uuid, b.name FROM IDDLInspection a, Vehicle b WHERE a.Date > ? AND a.deleted != 1 AND a.links LIKE '%' || b.uuid || '%' AND b.type NOT IN (" + getNonPowerUnitsAsString(null) + ") ORDER BY a.Date DESC LIMIT 1", new String[]{ FirstLogDateAfterReset });
								
								if (c != null) {
									c.moveToFirst();
		    						for (int index = 0; index < c.getCount(); index++) {
		    							defaultEquipmentUuid			=	c.getString(0);		// Equipment uuid
		    							defaultEquipmentNumber					=	c.getString(1);		// Equipment number
		    						}
		    						c.close();
								}
							} catch(Exception e){}
						}
						logger.info("Equipment (Most Recent Inspected Power Unit)...." + defaultEquipmentNumber);
					}

					String jurisdiction						=			"";
					boolean jurisdictionFound				=			false;
					
					// Find the current state in the jurisdiction list.
					String[] jCodeArr	= ctx.getResources().getStringArray(R.array.jurisdiction_values);
					// This search stops at the first case-insensitive match.
					for(String irfaCode : jCodeArr){
						if(stateReceived.equalsIgnoreCase(irfaCode)){
							jurisdiction				=	irfaCode;
							jurisdictionFound			=	true;
							break;
						}
					}
					
					logger.info("Location in Jurisdiction List...." + jurisdictionFound);
					
					boolean jurisdictionChanged		= false;
					// Is State/Province is changed.
					if(!stateReceived.equals("") && !locationUsedForComparision.equals("")){
						if (!stateReceived.equalsIgnoreCase(locationUsedForComparision))
							jurisdictionChanged	= true;
					}
					logger.info("Jurisdiction Changed...." + jurisdictionChanged);
					
					boolean boarderCrossing			= false;
					
					// A crossing needs both a change from the comparison state and a listed
					// jurisdiction.
					if (jurisdictionChanged && jurisdictionFound)
						boarderCrossing			= true;
					
					// IFTA record is created only if State/Province is changed and it is listed in the Jurisdiction List.
					if (boarderCrossing){
						// With ELD "true" the live odometer is stored as is, without truncation.
						double odometerReading = BlackBoxValues.INSTANCE.odometer;
						logger.info("Creating Fields For New IFTA Record....");
						
						CommonData iftaTypeCommonData =	new CommonData(ctx);
						
						ArrayList<Field>  fields	= getDefaultFields("IFTA");
						for (Field field : fields){
							if(field.getName().equals("Start")){
								// Start is the current time in UTC in the ISO millisecond format
								// used across this class.
								SimpleDateFormat	df 		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
								String 	startDate 		= "";
								Calendar 			c 		= Calendar.getInstance();
								df.setTimeZone(TimeZone.getTimeZone("GMT"));
								startDate 		= df.format(c.getTime());

								field.setVal(startDate);
								logger.info("Start Field Value...." + field.getVal());
							} else if (field.getName().equals("Equipment Number")){
								field.setVal(defaultEquipmentNumber);
							} else if (field.getName().equals("State/Prov")){
								field.setVal(jurisdiction);
							} else if (field.getName().equals("IFTA Type")){
								field.setVal("Border Crossing");
							}else if (field.getName().equals("Odometer")){
								if(getSetting(ctx, "ELD", "false").equals("true"))
									field.setVal(Double.toString(odometerReading));
								else{
									// Without ELD, the odometer comes from the newest of the
									// inspection, driver log and history rows, combined with UNION
									// and ordered by their date column.
									String qry 			= 			"";
		        					String Owner  		= 			getSetting(ctx, "OWNER ", "");
		        					String[] qryArgs	= 			null;
									
									if (checkTableExists("IDDLInspection")) {
										// Reads one inspection row to learn its columns: Odometer
										// is used unless the table lacks it and has
										// Start_odometer. Example: both columns present gives
										// Odometer; only Start_odometer gives Start_odometer.
										Cursor c			=	IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT * FROM IDDLInspection LIMIT 0, 1", null);
										c.moveToFirst();
										if (c.getColumnIndex("Odometer") != -1 || c.getColumnIndex("Start_odometer") == -1)
				        					qry += "SELECT Odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
				        				else
				        					qry += "SELECT Start_odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
				        				// Only the inspection part has a placeholder, so the owner
				        				// is bound only when that part is included; the driver log
				        				// and history parts match all owners.
				        				qryArgs = new String[]{ Owner };
				        			}
									
									if (checkTableExists("DriverLog")) {
				        				if (!qry.equals(""))
				        					qry += " UNION ";
				        				qry += "SELECT Odometer, DriverLog.Start AS RecordDate FROM DriverLog WHERE deleted != 1";
									}
				        			
									if(checkTableExists("History")){
					        			if(!qry.equals(""))
					        				qry+=" UNION ";
					        			qry+="SELECT Odometer, History.Time AS RecordDate FROM History WHERE deleted != 1";
					        		}
									// UNION also drops duplicate (Odometer, date) pairs; with no
									// rows the field keeps its default value.
									if (!qry.equals("")){
					        			qry			+= " ORDER BY RecordDate DESC LIMIT 1 ";
										Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery(qry, qryArgs);
										c.moveToFirst();
										if (c.getCount() > 0)
											field.setVal(c.getString(c.getColumnIndex("Odometer")));
										if(c != null && !c.isClosed())
											c.close();
									}
								}
							}							
						}
						
						Field field	= new Field();
						field.name			= "Origin";
						field.type = "STRING";
						field.extendedtype = "Text";
						field.val = "Auto";
						fields.add(field);
				
						String recordId = UUID.randomUUID().toString();
						
						// This insert goes through CommonData rather than Common, with the date
						// arguments left empty.
						iftaTypeCommonData.createOrModifyTable("IFTA", fields, getSetting(ctx, "OWNER ", ""), getSetting(ctx, "SOURCE", ""), recordId, "new", newIftaLocation, "", "", "", newIftaLocationLongitude, newIftaLocationLatitude, "0", "", "", 0, "", "", newIftaLocationLongitude, newIftaLocationLatitude, newIftaLocationDistance, newIftaLocationDirection);
						
						// Without equipment, the IFTA row is created with no link.
						if (!defaultEquipmentUuid.equals("")) {
							if (checkTableExists("link"))
								IDDLDbAdapter.getInstance(ctx).execSQL("INSERT OR REPLACE INTO link VALUES(" + DatabaseUtils.sqlEscapeString(defaultEquipmentUuid) + ", " + DatabaseUtils.sqlEscapeString(recordId) + ", 'IFTA')");
							// Adding link field value in record.
							String links = "{\"Vehicle\":" + "\"" + defaultEquipmentUuid + "\"}"; 
							IDDLDbAdapter.getInstance(ctx).execSQL("UPDATE IFTA SET links = " + DatabaseUtils.sqlEscapeString(links) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(recordId));
						}
						
						logger.info("IFTA Record id : " + recordId);
						logger.info("Successfully Created IFTA Record....");
					}
				} else 
					logger.info("Current Driver Status is not Driving or On Duty....Aborting process !!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Maps zone abbreviations, each with or without daylight saving, and four _No_DST keys to tz
	 * ids; unknown input, including an id that is already a tz id, is returned unchanged.
	 * getZoneIdFromTimeZone maps the same ids back.
	 */
	public String getTimeZoneId(String zoneAbbrev) {
        // Unknown abbreviations are returned unchanged.
        String zonesId		=		zoneAbbrev;
        if (zoneAbbrev.equals("AKST") || zoneAbbrev.equals("AKDT"))				//	Alaska time
        	zonesId							=	"America/Anchorage";
        else if (zoneAbbrev.equals("CST") || zoneAbbrev.equals("CDT"))			//	Central Time Zone
        	zonesId							=	"America/Chicago";
    	else if (zoneAbbrev.equals("EST") || zoneAbbrev.equals("EDT"))			//	Eastern Time Zone
    		zonesId							=	"America/New_York";
    	else if (zoneAbbrev.equals("HST") || zoneAbbrev.equals("HDT"))			//	Hawai Time Zone
    		zonesId							=	"Pacific/Honolulu";
    	else if (zoneAbbrev.equals("MST") || zoneAbbrev.equals("MDT"))			//	Mountain Time Zone
    		zonesId							=	"America/Denver";
    	else if (zoneAbbrev.equals("PST") || zoneAbbrev.equals("PDT"))			//	Pacific Time Zone
    		zonesId							=	"America/Los_Angeles";
    	else if (zoneAbbrev.equals("AST") || zoneAbbrev.equals("ADT"))			//	ATLANTIC_TIME
    		zonesId							=	"America/Halifax";
    	else if (zoneAbbrev.equals("NST") || zoneAbbrev.equals("NDT"))			//	NEWFOUNDLAND_TIME
    		zonesId							=	"America/St_Johns";
        else if (zoneAbbrev.equals("PMST") || zoneAbbrev.equals("PMDT"))		//	PMST : Pierre and Miquelon Time
        	zonesId							=	"America/Miquelon";
        else if (zoneAbbrev.equals("MST_No_DST"))								//	Mountain Time without DST
        	zonesId							=	"America/Dawson_Creek";
        else if (zoneAbbrev.equals("CST_No_DST"))								//	Central Time without DST
        	zonesId							=	"America/Regina";
        else if (zoneAbbrev.equals("EST_No_DST"))								//	Eastern Time without DST
        	zonesId							=	"America/Resolute";
        else if (zoneAbbrev.equals("AST_No_DST"))								//	Atlantic Time without DST
        	zonesId							=	"America/Blanc-Sablon";
        
		return zonesId;
    }
	
	public void setRodsChartDate(){
		try {
			// Spaces in the stored ZoneID become underscores first, so "MST No DST" from
			// getZoneIdFromTimeZone matches the "MST_No_DST" key. An id TimeZone does not know
			// falls back to GMT, and pagedates gets today's date in that zone as yyyy-MM-dd.
			Calendar cal	=	Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId(getSetting(context, "ZoneID", "GMT").replace(" ", "_"))));
			SimpleDateFormat sdf	=	new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			setSetting(context, "pagedates", sdf.format(cal.getTime()));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Pads to length*2 characters, that is length bytes of two hex characters each: ("1A", 3, "0")
	 * gives "1A0000". A string already that long or longer gives a non-positive count and is
	 * returned unchanged.
	 */
	public String appendStringTillBytesLength(String string, int length, String appendStr){
		StringBuilder returnString	=	new StringBuilder("");
		returnString.append(string);
		int itrCount		=	length * 2 - string.length(); // Length in bytes.
		try {
			for (int i = 0; i < itrCount; i++)
				returnString.append(appendStr);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return returnString.toString();
	}
	
	/**
	 * Reads the vehicle's Sequence_ID as hex, NULL counting as "0000", adds one and wraps above
	 * 0xFFFF to 0, returning four uppercase hex digits. Example: "00FF" is 255, so 256 gives
	 * "0100"; "FFFF" is 65535, 65536 wraps to 0, decodeDecToHex gives "" and padding yields
	 * "0000". A missing row or unparsable value starts from 0 and gives "0001".
	 */
	public String getSequenceIdFromVehicle(String vehicleUuid){
		int seqId	=	0;
		try {
			Cursor c = IDDLDbAdapter.getInstance(context).rawQuery("SELECT IFNULL(Sequence_ID, '0000') AS Sequence_ID FROM Vehicle WHERE deleted != 1 AND uuid = ?", new String[]{ vehicleUuid });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				seqId				=	Integer.parseInt(c.getString(c.getColumnIndex("Sequence_ID")), 16);
				c.close();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		int finalSeqId				=	seqId + 1;
		if (finalSeqId > 65535)
			finalSeqId		=		0;
		
		return appendStringBefore(decodeDecToHex(finalSeqId), 4, "0");
	}
	
	/**
	 * Reads the VIN entry of the blackbox_defaults XML resource through XMLData; any failure,
	 * including a missing resource, returns "".
	 */
	public String getDefaultVIN(Context context){
		String defaultVin	=	"";
		try {
			int resId		=	context.getResources().getIdentifier("xml/blackbox_defaults", "string", context.getPackageName());
		    XmlResourceParser parser	=	 context.getResources().getXml(resId);
		    XMLData data =	new XMLData(parser);
		    defaultVin	=	data.getValue("VIN");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return defaultVin;
	}
	
	/**
	 * Same lookup for the BBVIN entry.
	 */
	public String getDefaultBBVIN(Context context){
		String defaultBBVin	=	"";
		try {
			int resId		=	context.getResources().getIdentifier("xml/blackbox_defaults", "string", context.getPackageName());
		    XmlResourceParser parser	=	 context.getResources().getXml(resId);
		    XMLData data =	new XMLData(parser);
		    defaultBBVin	=	data.getValue("BBVIN");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return defaultBBVin;
	}
	
	/**
	 * Same lookup for TimeVariationAllowed, returning "0" when reading fails.
	 */
	public String getTimeComplianceVariation(Context context){
		String defaultVariation	=	"0";
		try {
			int resId		=	context.getResources().getIdentifier("xml/blackbox_defaults", "string", context.getPackageName());
		    XmlResourceParser parser	=	 context.getResources().getXml(resId);
		    XMLData data =	new XMLData(parser);
		    defaultVariation	=	data.getValue("TimeVariationAllowed");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return defaultVariation;
	}
	
	/**
	 * True when Subscriptionname1 contains "ELD" and ELDend parses to a moment not before now.
	 * ELDstart is parsed only as a check: if it or ELDend is missing or malformed, ParseException
	 * makes the result false. The format sets no time zone, so the quoted Z is matched as text and
	 * the time is read in the device zone.
	 */
	public boolean isELDSubscription(){
		if(getSetting(context, "Subscriptionname1", "").contains("ELD")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        	try {
        		sdf.parse(getSetting(context, "ELDstart", ""));
				java.util.Date dateend=sdf.parse(getSetting(context, "ELDend", ""));
				java.util.Date dt = new java.util.Date();
				int dbgtrack=dateend.compareTo(dt);
				if(dbgtrack>=0)
					return true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Same test for AOBRD using AOBRDSubscriptionName and AOBRDend, without the start-date check.
	 */
	public boolean isAOBRDSubscription(){
		if(getSetting(context, "AOBRDSubscriptionName", "").contains("AOBRD")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        	try {
        		int dbgtrack =	sdf.parse(getSetting(context, "AOBRDend", "")).compareTo(new java.util.Date());
				if(dbgtrack >= 0)
					return true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * && binds tighter than ||: true when an active AOBRD subscription or an active ELD
	 * subscription comes from a source other than Account Verification or Credit Card. Example: an
	 * active ELD from Credit Card plus an inactive AOBRD gives false.
	 */
	public boolean isValidEldOrAobrd(){
		return isAOBRDSubscription() && !(getSetting(context,"AOBRDSubscriptionSource","").equals("Account Verification") || getSetting(context,"AOBRDSubscriptionSource","").equals("Credit Card")) || isELDSubscription() && !(getSetting(context,"ELDSubscriptionSource","").equals("Account Verification") || getSetting(context,"ELDSubscriptionSource","").equals("Credit Card"));
	}
	
	/**
	 * Initial great-circle bearing from point 1 to point 2 via atan2, converted to degrees and
	 * shifted into 0..360. Example: heading due east gives about 90, and due west gives about 270
	 * once 360 is added to the negative angle.
	 */
	public double getLocationDirection(double lat1, double long1, double lat2, double long2){
		double direction		=    0.0;
        try {
	        double dLon         =    DEGREES_TO_RADIANS(long2) - DEGREES_TO_RADIANS(long1);
	        double y            =    Math.sin(dLon) * Math.cos(DEGREES_TO_RADIANS(lat2));
	        double x            =    Math.cos(DEGREES_TO_RADIANS(lat1)) * Math.sin(DEGREES_TO_RADIANS(lat2)) -
	                                    Math.sin(DEGREES_TO_RADIANS(lat1)) * Math.cos(DEGREES_TO_RADIANS(lat2)) * Math.cos(dLon);
	        double radiansBearing	=    Math.atan2(y, x);
	        direction	=	RADIANS_TO_DEGREES(radiansBearing);
	        if(direction < 0.0)
	        	direction=direction+ 360.0;
        } catch(Exception e){
        	e.printStackTrace();
        }
        
        return direction;
	}
	
	/**
	 * Returns the distance in meters that Location.distanceBetween writes into results[0].
	 */
	public double getLocationDistance(double lat1, double long1, double lat2, double long2){
		float[] results	=	new float[1];
		Location.distanceBetween(lat1, long1, lat2, long2, results);
		
		System.out.println("getLocationDistance >>>>" + results[0] + "   Meters  ");
		double distance	=	getLocationDistance1(lat1, long1, lat2, long2);
		return results[0];
	}
	

	/**
	 * Get distance between 2 Geo points using latitude & longitude
	 */
	public double getLocationDistance1(double lat1, double lng1, double lat2, double lng2) {

		// Haversine formula with mean Earth radius 6371000 m. Example: two points one degree of
		// latitude apart give 6371000 × π/180, about 111195 m.
		double earthRadius = 6371000;
		double distance = 0.0;
		double dLat;
		double dLng;
		double a;
		double c;
		try {

			dLat = Math.toRadians(lat2 - lat1);
			dLng = Math.toRadians(lng2 - lng1);
			a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
			c = 2 * Math.asin(Math.sqrt(a));
			distance = earthRadius * c;
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("getLocationDistance <<<<<<<<<<<<<<<<>>>>" + distance + "   Meters  ");
		return distance;
	}

	/**
	 * This method returns the geo bearing using the bearing degree.
	 */
	public String getCompassBearing(double bearing) {

		String direction = "";
		try {
			// Seventeen labels with "N" repeated at the end, so bearings from 348.75 upward round
			// to index 16 and still read "N". Example: 100 / 22.5 = 4.44 rounds to 4, "E"; 350
			// gives 15.56, rounded 16, "N"; -30 gives -1.33, rounded -1, plus 16 is 15, "NNW".
			// Indexes outside 0..16 throw inside the try and return "".
			String[] letters = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};

			double idx = Math.round(bearing / 22.5);
			if (idx < 0) {
				idx += 16;
			}
			direction = letters[(int) idx];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return direction;
	}

	/**
	 * This method converts the hex value to binary value of the given string.
	 */
	public String hexToBinary(String hex) {
		String binary = "";
		try {
			// Parses the whole string as one hex number and left-pads with zeros to at least eight
			// bits: "0F" gives "00001111", "00FF" gives "11111111", and "1FF" gives nine digits.
			// Invalid hex, including "", returns "".
			BigInteger bigInt = new BigInteger(hex, 16);

			binary = bigInt.toString(2);

			Integer len = binary.length();
			if (len.intValue() < 8) {
				for (int i = 0; i < 8 - len.intValue(); i++) {
					binary = "0" + binary;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return binary;
	}

	/**
	 * This method converts list to string by removing braces, special
	 * characters.
	 */
	public String listToString(List<String> list) {
		String listString = "";
		try {
			// Arrays.toString gives "[a, b]", and the brackets and ", " separators are removed:
			// ["01","AB"] gives "01AB". Those characters are removed from inside elements too.
			listString = Arrays.toString(list.toArray()).replaceAll("\\[|\\]", "").replaceAll(", ", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listString;
	}

	/**
	 * This method gets the zoneid from the given time zone and checks with day
	 * light saving time.
	 */
	public String getZoneIdFromTimeZone(String tmpStrvalue) {
		// Maps a tz id back to an abbreviation, picking the standard or daylight form by
		// isStandardOffset at the current moment. New York matches only when written with a space,
		// Los Angeles with a space or underscore; the four fixed zones return names with spaces
		// such as "MST No DST", and unknown ids return "".
		String strZoneId = "";
		if (tmpStrvalue.equals("America/Anchorage")) {
			strZoneId = isStandardOffset("America/Anchorage") ? "AKST" : "AKDT";
		} else if (tmpStrvalue.equals("America/Chicago")) {
			strZoneId = isStandardOffset("America/Chicago") ? "CST" : "CDT";
		} else if (tmpStrvalue.equals("America/New York")) {
			strZoneId = isStandardOffset("America/New_York") ? "EST" : "EDT";
		} else if (tmpStrvalue.equals("Pacific/Honolulu")) {
			strZoneId = isStandardOffset("Pacific/Honolulu") ? "HST" : "HDT";
		} else if (tmpStrvalue.equals("America/Denver")) {
			strZoneId = isStandardOffset("America/Denver") ? "MST" : "MDT";
		} else if (tmpStrvalue.equals("America/Los Angeles") || tmpStrvalue.equals("America/Los_Angeles")) {
			strZoneId = isStandardOffset("America/Los_Angeles") ? "PST" : "PDT";
		} else if (tmpStrvalue.equals("America/Halifax")) {
			strZoneId = isStandardOffset("America/Halifax") ? "AST" : "ADT";
		} else if (tmpStrvalue.equals("America/St_Johns")) {
			strZoneId = isStandardOffset("America/St_Johns") ? "NST" : "NDT";
		} else if (tmpStrvalue.equals("America/Miquelon")) {
			strZoneId = isStandardOffset("America/Miquelon") ? "PMST" : "PMDT";
		} else if (tmpStrvalue.equals("America/Dawson_Creek")) {
			strZoneId = "MST No DST";
		} else if (tmpStrvalue.equals("America/Regina")) {
			strZoneId = "CST No DST";
		} else if (tmpStrvalue.equals("America/Resolute")) {
			strZoneId = "EST No DST";
		} else if (tmpStrvalue.equals("America/Blanc-Sablon")) {
			strZoneId = "AST No DST";
		}
		return strZoneId;
	}

	/**
	 * This method returns true if the given zone is currently on its standard
	 * offset (not in day light saving time).
	 */
	public boolean isStandardOffset(String strZoneId) {
		boolean offset = false;
		try {
			// An unknown id throws IllegalArgumentException and the result is false, so
			// getZoneIdFromTimeZone then picks the daylight abbreviation.
			DateTimeZone timezone = DateTimeZone.forID(strZoneId);
			DateTime dateTimewithZone = new DateTime(DateTimeZone.forID(strZoneId));
			long millis = dateTimewithZone.getMillis();
			offset = timezone.isStandardOffset(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offset;
	}

	/**
	 * This method calculates the check sum of given list values in hex format.
	 */
	public ArrayList<String> calculateChecksum(List<String> data) {
		// Adds the hex bytes, renders the sum in hex, pads to four digits and splits into
		// two-character pieces. Example: ["FF","02"] sums to 257, "101", padded "0101", giving
		// ["01","01"]. An empty list gives ["00","00"], sums above 0xFFFF give five digits and
		// three pieces, and any non-hex element returns an empty list.
		ArrayList<String> checksumBytes = new ArrayList<>();
		try {
			int sum = 0;
			for (String element : data) {
				sum += Integer.parseInt(element, 16);
			}
			String decToHex = decodeDecToHex(sum);
			String padZerotoStr = appendStringBefore(decToHex, 4, "0");
			List<String> splitEqually = splitEqually(padZerotoStr, 2);

			checksumBytes = new ArrayList<>(splitEqually);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return checksumBytes;
	}

	/**
	 * This method returns the date time of off duty recent reset end.
	 */
	public DateTime recentOffDutyResetEnd(Map<DateTime, Hashtable<Object, Object>> dailyLog, String timeZone) {

		// Walks backwards one day at a time from today's midnight in timeZone, at most
		// dailyLog.size() days, returning the first resetEndDate found. Map lookup uses
		// DateTime.equals, which compares chronology and zone as well as the instant, so keys must
		// be midnights built in the same zone. A null map or no reset gives null.
		DateTime resetEnd = null;
		if (dailyLog != null) {

			int logCount = dailyLog.size() - 1;

			DateTime dateTimewithZone = new DateTime(DateTimeZone.forID(timeZone));

			DateTime curDate = new DateTime(dateTimewithZone.getYear(), dateTimewithZone.getMonthOfYear(), dateTimewithZone.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.forID(timeZone));

			while (logCount >= 0) {

				Hashtable<Object, Object> dayLog = dailyLog.get(curDate);

				// The first day found walking backwards that has a reset end wins. A day missing
				// from the map is skipped.
				if (dayLog != null && dayLog.containsKey("resetEndDate")) {
					resetEnd = new DateTime(dayLog.get("resetEndDate"));
					break;
				}

				curDate = curDate.minusDays(1);

				logCount--;
			}
		}

		return resetEnd;
	}

	/**
	 * This methods checks whether the schema of the given table contains the
	 * match condition.
	 */
	public boolean field_exists(String table, String matchCondition) {
		// True when sqlite_master has an object with that name whose CREATE statement contains
		// matchCondition, such as a column name, as a LIKE substring, which SQLite compares
		// case-insensitively for ASCII.
		boolean blnExists = false;
		try {
			String exist = "SELECT * FROM sqlite_master WHERE name = ? AND sql LIKE ? ";
			Cursor cursorResult = IDDLDbAdapter.getInstance(context).rawQuery(exist, new String[]{table, "%" + matchCondition + "%"});
			if (cursorResult != null && cursorResult.moveToFirst()) {
				cursorResult.close();
				blnExists = true;
			}
			if (cursorResult != null) {
				cursorResult.close();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return blnExists;
	}

	/**
	 * True when attribute_metadata has a row for this uuid and attributeName; SQLite errors such
	 * as a missing table give false.
	 */
	public boolean attributeName_exists_in_metadata(String attributeName, String uuid) {
		boolean blnExists = false;
		try {
			Cursor myResult = IDDLDbAdapter.getInstance(context).rawQuery(
					"SELECT attributeName FROM attribute_metadata " + "WHERE uuid = ? AND attributeName = ?", new String[]{uuid, attributeName});
			if (myResult != null && myResult.getCount() > 0) {
				blnExists = true;
			}
			if (myResult != null) {
				myResult.close();
			}
		} catch (SQLiteException e) {
		}
		return blnExists;
	}

	/**
	 * This method returns the sum the digits of given number, recursive method.
	 */
	public int sumDigits(int N) {
		// Recursive digit sum: 1234 gives 4+3+2+1 = 10. Java's remainder keeps the sign, so -123
		// gives -6.
		int sum = 0;
		if (N == 0) {
			return sum;
		} else {
			int digit = N % 10;
			sum = digit + sumDigits(N / 10);
		}
		return sum;
	}

	/**
	 * This methods returns the string with alphanumeric characters by removing
	 * any special characters.
	 */
	public String removeNonAlphaNumericCharacters(String string) {
		String str = string;
		// Keeps ASCII letters, digits and spaces only, so accented letters, tabs and punctuation
		// are removed: "A-1 é" gives "A1 ".
		String filtered = str.replaceAll("[^A-Za-z0-9 ]", "");
		return filtered;
	}

	/**
	 * This methods shows the alert dialog with given parameters.
	 */
	public void showAlert(Activity mContext, String title, String message, String btnPosi, String btnNeg) {
		// An empty label omits its button, and each button only dismisses the dialog.
		CustomAlertDialog.Builder alert = new CustomAlertDialog.Builder(mContext);
		alert.setTitle(title).setMessage(message);

		if (!"".equals(btnPosi)) {
			alert.setPositiveButton(btnPosi, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}

		if (!"".equals(btnNeg)) {
			alert.setNegativeButton(btnNeg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
		alert.create().show();
	}

	/**
	 * Returns the app to a disconnected state: clears the live values, resets the connection and
	 * ELD preferences, nulls BBTriggerService's elapsed-time fields and broadcasts "refreshELD".
	 */
	public void actionDisconnect() {
		BlackBoxValues.INSTANCE.resetAllValues(context);
		setSetting(context, "VINLOCK", "false");
		setSetting(context, "ELD", "false");
		setSetting(context, "VehicleStatus", "");
		setSetting(context, "DrivingStatus", "");
		setSetting(context, "STATUS", "Disconnected");
		setSetting(context, "ResumeELD", "false");
		setSetting(context, "connect", "No");
		BBTriggerService.elapsedTimeMoving = null;
		BBTriggerService.elapsedTimeStart = null;
		BBTriggerService.elapsedTimeStop = null;
		BBTriggerService.elapsedTimeTelemetry = null;
		Intent intent = new Intent("fragmentupdater");
		intent.putExtra("key", "refreshELD");
		context.sendBroadcast(intent);
	}

	/**
	 * This method checks whether any recent records exists in the given table
	 * using the condition
	 */
	public boolean isRecentRecord(String tableName, String select, String format, String clause) {
		// True when the first selected column of the newest non-deleted row, ordered by clause
		// descending, equals format exactly. A missing table, no rows or an error give false;
		// select, tableName and clause are inserted into the SQL as written.
		boolean blnRecordExists = false;
		Cursor cur = null;
		try {
			if (checkTableExists(tableName)) {
				cur = IDDLDbAdapter.getInstance(context).rawQuery("SELECT " + select + " FROM " + tableName + " WHERE deleted != 1 ORDER BY " + clause + " DESC LIMIT 1", null);

				cur.moveToFirst();
				if (cur.getCount() > 0) {
					blnRecordExists = format.equals(cur.getString(0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return blnRecordExists;
	}

	/**
	 * This method returns the last recent driver log type.
	 */
	public String getRecentDriverLogType() {
		// Type of the newest non-deleted DriverLog by Start, or "" when there is none or the table
		// is missing.
		String driLog = "";
		Cursor cursorResult = null;
		try {
			if (checkTableExists("DriverLog")) {
				final String query = "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC LIMIT 1";

				cursorResult = IDDLDbAdapter.getInstance(context).rawQuery(query, null);
				if (cursorResult != null && cursorResult.getCount() > 0) {
					cursorResult.moveToFirst();
					driLog = cursorResult.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorResult != null) {
				cursorResult.close();
			}
		}
		return driLog;
	}

	/**
	 * This method maps the black box serial of the first power unit the given
	 * driver has edit access to onto its uuid.
	 */
	public HashMap<String, String> getAllAssignedVehiclesId(String assignedDriver) {
		HashMap<String, String> vehicleNumbers = new HashMap<>();
		Cursor cur = null;
		String blackBoxSerialNo = "";
		try {
			if (checkTableExists("Vehicle")) {
				// Only the first matching row is used, so the map holds at most one entry, keyed
				// by serial; an empty map means no match.
				String selectQuery = "SELECT uuid, Black_Box_Serial FROM vehicle WHERE deleted != 1 AND Type NOT IN (" + getNonPowerUnitsAsString(null) + ") " + "AND MWEditAccess LIKE ?";

				cur = IDDLDbAdapter.getInstance(context).rawQuery(selectQuery, new String[]{"%" + assignedDriver + "%"});

				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					blackBoxSerialNo = cur.getString(1);
					vehicleNumbers.put(blackBoxSerialNo, cur.getString(0));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return vehicleNumbers;
	}

	/**
	 * This methods returns the cursor of the select query, moved to its first row.
	 */
	public Cursor select(String columns, String table, String where) {
		// Returns an open cursor already on its first row, which the caller must close; where is
		// appended as written and must include its own WHERE keyword.
		Cursor result = IDDLDbAdapter.getInstance(context).rawQuery("SELECT " + columns + " FROM " + table + " " + where, null);
		result.moveToFirst();
		return result;
	}

	/**
	 * This method returns, as a JSON array string, the vehicles that the owner
	 * neither owns nor has edit access to.
	 */
	public String showAdminPortalVehicles() {
		// Lists vehicles not owned by the current owner whose MWEditAccess does not contain the
		// owner id, each as a JSON object with _id, _rev, record metadata and one attribute object
		// per column. ELD_Status, Black_Box_Serial, Status, Odometer_Offset, Odometer_Ratio and
		// Protocol are added only when the column exists. An exception ends the scan, returning
		// what was gathered.
		String owner = getSetting(context, "OWNER ", "");
		JSONArray tempResponseArray = new JSONArray();
		JSONObject obj;
		try {
			if (checkTableExists("Vehicle")) {
				Cursor myResult = IDDLDbAdapter.getInstance(context).rawQuery("SELECT * FROM Vehicle WHERE deleted != 1 AND owner != ? ORDER BY Name", new String[]{owner});
				if (myResult != null) {
					myResult.moveToFirst();
					while (!myResult.isAfterLast()) {
						String MWEditAccess = myResult.getString(myResult.getColumnIndex("MWEditAccess"));
						// A null MWEditAccess throws here and ends the scan through the outer
						// catch.
						if (!MWEditAccess.contains(owner)) {
							obj = new JSONObject();
							JSONObject jo = new JSONObject();
							obj.put("_id", myResult.getString(myResult.getColumnIndex("uuid")));
							obj.put("_rev", myResult.getString(myResult.getColumnIndex("rev")));
							obj.put("contentClass", "Vehicle");
							obj.put("created", myResult.getString(myResult.getColumnIndex("created")));
							obj.put("locationName", myResult.getString(myResult.getColumnIndex("locationName")));
							obj.put("owner", myResult.getString(myResult.getColumnIndex("owner")));
							obj.put("latitude", myResult.getString(myResult.getColumnIndex("latitude")));
							obj.put("longitude", myResult.getString(myResult.getColumnIndex("longitude")));
							obj.put("source", myResult.getString(myResult.getColumnIndex("source")));
							obj.put("modified", myResult.getString(myResult.getColumnIndex("modified")));
							jo = new JSONObject();
							jo.put("extendedTypeName", "Text");
							jo.put("type", "STRING");
							jo.put("name", "Name");
							jo.put("defaultValue", JSONObject.NULL);
							jo.put("value", myResult.getString(myResult.getColumnIndex("Name")));
							jo.put("attributeName", "Name");
							jo.put("position", 2);
							obj.put("Name", jo);
							jo = new JSONObject();
							jo.put("extendedTypeName", "Text");
							jo.put("type", "STRING");
							jo.put("name", "Type");
							jo.put("defaultValue", JSONObject.NULL);
							jo.put("value", myResult.getString(myResult.getColumnIndex("Type")));
							jo.put("attributeName", "Type");
							jo.put("position", 1);
							obj.put("Type", jo);
							jo = new JSONObject();
							jo.put("extendedTypeName", "Text");
							jo.put("type", "STRING");
							jo.put("name", "License Plates");
							jo.put("defaultValue", JSONObject.NULL);
							jo.put("value", myResult.getString(myResult.getColumnIndex("License_Plates")));
							jo.put("attributeName", "License Plates");
							jo.put("position", 3);
							obj.put("License Plates", jo);
							jo = new JSONObject();
							jo.put("extendedTypeName", "Text");
							jo.put("type", "STRING");
							jo.put("name", "VIN");
							jo.put("defaultValue", JSONObject.NULL);
							jo.put("value", myResult.getString(myResult.getColumnIndex("VIN")));
							jo.put("attributeName", "VIN");
							jo.put("position", 4);
							obj.put("VIN", jo);
							jo = new JSONObject();
							jo.put("extendedTypeName", "Text");
							jo.put("type", "STRING");
							jo.put("name", "Description");
							jo.put("defaultValue", JSONObject.NULL);
							jo.put("value", myResult.getString(myResult.getColumnIndex("Description")));
							jo.put("attributeName", "Description");
							jo.put("position", 5);
							obj.put("Description", jo);
							jo = new JSONObject();
							jo.put("extendedTypeName", "Text");
							jo.put("type", "STRING");
							jo.put("name", "Jurisdiction");
							jo.put("defaultValue", JSONObject.NULL);
							jo.put("value", myResult.getString(myResult.getColumnIndex("Jurisdiction")));
							jo.put("attributeName", "Jurisdiction");
							jo.put("position", 6);
							obj.put("Jurisdiction", jo);
							obj.put("MWEditAccess", myResult.getString(myResult.getColumnIndex("MWEditAccess")));
							// getColumnIndex returns -1 for a column absent from the table, so
							// older schemas omit that attribute.
							int intEldStatus = myResult.getColumnIndex("ELD_Status");
							if (intEldStatus > -1) {
								jo = new JSONObject();
								jo.put("extendedTypeName", "Text");
								jo.put("type", "STRING");
								jo.put("name", "ELD Status");
								jo.put("defaultValue", JSONObject.NULL);
								jo.put("value", myResult.getString(myResult.getColumnIndex("ELD_Status")));
								jo.put("attributeName", "ELD Status");
								jo.put("position", 12);
								obj.put("ELD Status", jo);
							}
							int intBlackBoxSerial = myResult.getColumnIndex("Black_Box_Serial");
							if (intBlackBoxSerial > -1) {
								jo = new JSONObject();
								jo.put("extendedTypeName", "Text");
								jo.put("type", "STRING");
								jo.put("name", "Black Box Serial");
								jo.put("defaultValue", JSONObject.NULL);
								jo.put("value", myResult.getString(myResult.getColumnIndex("Black_Box_Serial")));
								jo.put("attributeName", "Black Box Serial");
								jo.put("position", 10);
								obj.put("Black Box Serial", jo);
							}
							int intEldLogStatus = myResult.getColumnIndex("Status");
							if (intEldLogStatus > -1) {
								jo = new JSONObject();
								jo.put("extendedTypeName", "Boolean");
								jo.put("type", "NUMBER");
								jo.put("name", "Status");
								jo.put("defaultValue", JSONObject.NULL);
								jo.put("value", myResult.getString(myResult.getColumnIndex("Status")));
								jo.put("attributeName", "Status");
								jo.put("position", 11);
								obj.put("Status", jo);
							}
							int intOdomterOffset = myResult.getColumnIndex("Odometer_Offset");
							if (intOdomterOffset > -1) {
								jo = new JSONObject();
								jo.put("extendedTypeName", "Number");
								jo.put("type", "NUMBER");
								jo.put("name", "Odometer Offset");
								jo.put("defaultValue", JSONObject.NULL);
								jo.put("value", myResult.getString(myResult.getColumnIndex("Odometer_Offset")));
								jo.put("attributeName", "Odometer Offset");
								jo.put("position", 13);
								obj.put("Odometer Offset", jo);
							}
							int intOdomterRatio = myResult.getColumnIndex("Odometer_Ratio");
							if (intOdomterRatio > -1) {
								jo = new JSONObject();
								jo.put("extendedTypeName", "Number");
								jo.put("type", "NUMBER");
								jo.put("name", "Odometer Ratio");
								jo.put("defaultValue", JSONObject.NULL);
								jo.put("value", myResult.getString(myResult.getColumnIndex("Odometer_Ratio")));
								jo.put("attributeName", "Odometer Ratio");
								jo.put("position", 14);
								obj.put("Odometer Ratio", jo);
							}
							int intCAN = myResult.getColumnIndex("Protocol");
							if (intCAN > -1) {
								jo = new JSONObject();
								jo.put("extendedTypeName", "Text");
								jo.put("type", "STRING");
								jo.put("name", "Protocol");
								jo.put("defaultValue", JSONObject.NULL);
								jo.put("value", myResult.getString(myResult.getColumnIndex("Protocol")));
								jo.put("attributeName", "Protocol");
								jo.put("position", 16);
								obj.put("Protocol", jo);
							}
							tempResponseArray.put(obj);
						}
						myResult.moveToNext();
					}
					myResult.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempResponseArray.toString();
	}

	/**
	 * This method returns true if the given service name is running.
	 */
	public boolean isServiceRunning(String serviceName) {
		// Compares full class names of the services ActivityManager reports; the loop continues
		// after a match, which does not change the result.
		boolean serviceRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(serviceName)) {
				serviceRunning = true;
			}
		}
		return serviceRunning;
	}

	/**
	 * This methods parses the given ISO date string.
	 */
	public Date getFormattedDate(String isoString) {
		Date parsedDate = null;
		// No zone or locale is set, so the quoted Z is matched as text only and the time is read
		// in the device zone; a parse failure returns null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		try {
			parsedDate = sdf.parse(isoString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parsedDate;
	}
	
	// Result holds status, source, end date, remaining days and name of the matching
	// subscription with the latest end date.
	public ArrayList<String> getSubscriptionStatus(JSONArray jsonArray, String subscription){
		
		// Remaining days are whole days from today's midnight to the end date's midnight, minus
		// one, and are computed only for trials and Account Verification sources; other active
		// entries report 0. Example: an end ten days ahead gives 9.
		Date currentDate = new Date();
		ArrayList<String> arrayList = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		String status = "InActive";
		int diff = 0;
		
		try {	            	
            for(int i=0; i<jsonArray.length(); i++){
    			JSONObject subscrObj = jsonArray.getJSONObject(i);
    			
    			String name = subscrObj.getString("name");
    			String source = subscrObj.getString("source");
    			String end = subscrObj.getString("end");
    			
    			if(name.contains(subscription)){
    				boolean trial = false;				
    				trial = subscrObj.getBoolean("trial");
    				
    				Date formattedCurrentDate = getFormattedDate(sdf.format(currentDate));
    				Date subcrpToDate = getFormattedDate(end);
    				
               	    // More than two items means an entry is already held; a later entry replaces
               	    // it unless its end is earlier, so among equal ends the last one wins.
               	    if(arrayList.size() > 2){
             		   if(getFormattedDate(arrayList.get(2)).compareTo(subcrpToDate)  > 0){
             			   continue;
             		   }
             		   else{
             			   arrayList.clear();
             		   }              		   
               	   }

                    // Entries ending today or later are active, and a trial turns the status into
                    // "Trial".
                    if (subcrpToDate.compareTo(formattedCurrentDate) >= 0) {
                     	status = "Active";                       
                  		   
                     	if(trial){
                     		status = "Trial";
                     		
                     		DateMidnight start = new DateMidnight(formattedCurrentDate);
            				DateMidnight end1 = new DateMidnight(subcrpToDate);

                     		diff = Days.daysBetween(start, end1).getDays()-1;
                     	}
                     	else{
                     		if(source.contains("Account Verification")){  
                     			DateMidnight start = new DateMidnight(formattedCurrentDate);
                				DateMidnight end1 = new DateMidnight(subcrpToDate);

                				diff = Days.daysBetween(start, end1).getDays()-1;
                     		}
                     		else{
                     			diff = 0;
                     		}
                     	}
                  	}
                    
                    arrayList.add(status);	
                    arrayList.add(source);
                    arrayList.add(end);
                    arrayList.add(String.valueOf(diff));
                    arrayList.add(name);
    			}
    		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}
	
	/**
	 * Substring test: true as soon as any element contains subStr, false for an empty list.
	 */
	public boolean listContainsString(List<String> list, String subStr) {
		for (String str : list) {
			    if (str.contains(subStr)) {
			    	return true;
			    }
		}
		return false;
	}

	/**
	 * Removes end - start elements at index start, each removal shifting the rest left: start 2
	 * and end 5 on ten bytes remove the original elements 2, 3 and 4. If the vector runs short,
	 * the first failed removal stops the loop. The vector is changed in place and returned.
	 */
	public Vector<Byte> removeElements(int start, int end, Vector<Byte> stream){
		int count = end - start;
		
		if(count > 0){	
			for(int i=0; i<count; i++){
				try{
					stream.remove(start);	
				}
				catch(Exception e){
					e.printStackTrace();
					break;
				}
			} 
		}		
		return stream;
	}

	/**
	 * Copies each Settings row into setting_* preferences, converting values through
	 * SettingsValues.getIndex with a category such as "Days", "Time" or "Boolean", and returns
	 * true only for AllowDriverEdit "1", defaulting to true. Later rows overwrite earlier ones. An
	 * absent column gives index -1, and reading it throws, ending the loop through the catch.
	 */
	public boolean getSettingsFromDatabase(){
		SettingsValues value1 = new SettingsValues();
		boolean allowDriverEdit = true;
		
		Cursor cursor = null;
		try {
			
			if(checkTableExists("Settings")) {
				cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT * FROM Settings WHERE deleted != 1",null);

				if (cursor != null) {
					cursor.moveToFirst();

					// Each non-deleted Settings row is applied in turn.
					while (cursor.isAfterLast() == false) {

						String DriverLog = cursor.getString(cursor.getColumnIndex("DriverLogs"));
						if (DriverLog != null && !DriverLog.equals(""))
							setSetting(context,"setting_DriverLog",value1.getIndex(DriverLog, "Days"));

						String Inspection = cursor.getString(cursor.getColumnIndex("Inspection"));
						if (Inspection != null && !Inspection.equals(""))
							setSetting(context,"setting_IDDLInspection",value1.getIndex(Inspection, "Days"));

						String History = cursor.getString(cursor.getColumnIndex("History"));
						if (History != null && !History.equals(""))
							setSetting(context,"setting_History",value1.getIndex(History, "Days"));

						String Loads = cursor.getString(cursor.getColumnIndex("Loads"));
						if (Loads != null && !Loads.equals(""))
							setSetting(context,"setting_Load",value1.getIndex(Loads, "Days"));

						String Vehicles = cursor.getString(cursor.getColumnIndex("Vehicle"));
						if (Vehicles != null && !Vehicles.equals(""))
							setSetting(context,"setting_Vehicle",value1.getIndex(Vehicles, "Days"));

						String IFTAs = cursor.getString(cursor.getColumnIndex("IFTA"));
						if (IFTAs != null && !IFTAs.equals(""))
							setSetting(context,"setting_IFTA",value1.getIndex(IFTAs, "Days"));

						String Expenses = cursor.getString(cursor.getColumnIndex("Expense"));
						if (Expenses != null && !Expenses.equals(""))
							setSetting(context,"setting_Expense",value1.getIndex(Expenses, "Days"));

						String Activities = cursor.getString(cursor.getColumnIndex("Activity"));
						if (Activities != null && !Activities.equals(""))
							setSetting(context,"setting_Activity",value1.getIndex(Activities, "Days"));

						String Telemetry = cursor.getString(cursor.getColumnIndex("Telemetry"));
						if (Telemetry != null && !Telemetry.equals(""))
							setSetting(context,"setting_Telemetry",value1.getIndex(Telemetry, "Days"));

						String SyncFrequency = cursor.getString(cursor.getColumnIndex("SyncFrequency"));
						if (SyncFrequency != null && !SyncFrequency.equals(""))
							setSetting(context,"setting_Sync",value1.getIndex(SyncFrequency, "Time"));

						String mOdometerCapture = cursor.getString(cursor.getColumnIndex("ForceCaptureOdometer"));
						if (mOdometerCapture != null && !mOdometerCapture.equals(""))
							setSetting(context,"setting_MidNight_Odometer_Capture",value1.getIndex(mOdometerCapture, "Boolean"));

						String mRequire_Inspection_Fields = cursor.getString(cursor.getColumnIndex("RequireAllInsFields"));
						if (mRequire_Inspection_Fields != null && !mRequire_Inspection_Fields.equals(""))
							setSetting(context,"setting_Mandatory_Inspection",value1.getIndex(mRequire_Inspection_Fields, "Boolean"));

						String mPopulate_Inspection = cursor.getString(cursor.getColumnIndex("PreviousInsValues"));
						if (mPopulate_Inspection != null && !mPopulate_Inspection.equals(""))
							setSetting(context,"setting_Populate_New_Inspection",value1.getIndex(mPopulate_Inspection, "Boolean"));

						String mTDT = cursor.getString(cursor.getColumnIndex("ApplyTDTLimit"));
						if (mTDT != null && !mTDT.equals(""))
							setSetting(context,"setting_Apply_TDT_Limit",value1.getIndex(mTDT, "Boolean"));

						String mSaveImages = cursor.getString(cursor.getColumnIndex("SaveImages"));
						if (mSaveImages != null && !mSaveImages.equals(""))
							setSetting(context,"setting_SaveImages",value1.getIndex(mSaveImages, "Boolean"));

						String mRecalibrateAlert = cursor.getString(cursor.getColumnIndex("ExternalAlertFrequency"));
						if (mRecalibrateAlert != null && !mRecalibrateAlert.equals(""))
							setSetting(context,"setting_AlertsRecal",value1.getIndex(mRecalibrateAlert, "AlertTime"));

						String mRequireInspectionPass = cursor.getString(cursor.getColumnIndex("InsPassRequired"));
						if (mRequireInspectionPass != null && !mRequireInspectionPass.equals(""))
							setSetting(context,"setting_Require_Inspection_Pass", value1.getIndex(mRequireInspectionPass, "Boolean"));

						String mAutoUnAssign = cursor.getString(cursor.getColumnIndex("AutoUnassignVehicle"));
						if (mAutoUnAssign != null && !mAutoUnAssign.equals(""))
							setSetting(context,"setting_Auto_Unassign", value1.getIndex(mAutoUnAssign, "Boolean"));
						
						String mIftaAllowed = cursor.getString(cursor.getColumnIndex("AutoIFTAAllowed"));
						if (mIftaAllowed != null && !mIftaAllowed.equals(""))
							setSetting(context,"setting_AutoIFTA", value1.getIndex(mIftaAllowed, "Boolean"));
						
						String mIftaPrompt = cursor.getString(cursor.getColumnIndex("IFTAPromptAllowed"));
						if (mIftaPrompt != null && !mIftaPrompt.equals(""))
							setSetting(context,"setting_AutoIFTA_Odometer_Prompt", value1.getIndex(mIftaPrompt, "Boolean"));
						
						String mIftaFrequency = cursor.getString(cursor.getColumnIndex("AutoIFTAFrequency"));
						if (mIftaFrequency != null && !mIftaFrequency.equals(""))
							setSetting(context,"setting_AutoIFTA_Freq", value1.getIndex(mIftaFrequency, "AutoIFTATime"));
						
						String mIftaCalculated = cursor.getString(cursor.getColumnIndex("IFTASumCalculatedBy"));
						if (mIftaCalculated != null && !mIftaCalculated.equals(""))
							setSetting(context,"setting_AutoIFTA_Sum_CalculateBy", value1.getIndex(mIftaCalculated, "AutoIFTASumCalculateBy"));
						
						String mShowGauge = cursor.getString(cursor.getColumnIndex("ShowGauge"));
						if (mShowGauge != null && !mShowGauge.equals(""))
							setSetting(context,"setting_ShowGauge", value1.getIndex(mShowGauge, "Boolean"));
						
						// Column is absent in older databases
						if(cursor.getColumnIndex("DisallowCreateNewEquipment") > -1){
							mShowGauge = cursor.getString(cursor.getColumnIndex("DisallowCreateNewEquipment"));
							if (mShowGauge != null && !mShowGauge.equals(""))
								setSetting(context,"setting_Disallow_Equipment_Add", value1.getIndex(mShowGauge, "Boolean"));
						}
						
						String mallowDriverEdit = cursor.getString(cursor.getColumnIndex("AllowDriverEdit"));
						if (mallowDriverEdit != null && !mallowDriverEdit.equals(""))
							allowDriverEdit = mallowDriverEdit.equals("1") ? true : false;
						
						// Reset to "0" for every row, whatever the table holds.
						setSetting(context,"setting_Mandatory_Odometer", "0");

						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return allowDriverEdit;
	}
	
	/**
	 * Copies ELD trigger settings from Settings into ELD_* and related preferences through
	 * SettingsValues.getELDSettingText, while DataDownloadRate and ConnectionType are stored as
	 * read. Returns true only when AllowDriverEditELD is "1"; if the query throws, the result is
	 * false.
	 */
	public boolean getELDSettingsFromDatabase(){
		
		Cursor cursor = null;
		boolean allowDriverEdit = false;
		
		try {
			
			if(checkTableExists("Settings")) {
				cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT "+
						"ELDStartSpeed, "+
						"ELDStartTime, "+
						"ELDMovingTime, "+
						"ELDStopSpeed, "+
						"ELDStopTime, "+
						"ELDTelemetryTime,"+
						"StartTrigger, "+
						"MovingTrigger, "+
						"StopTrigger, "+
						"AllowDataDownload, "+
						"DataDownloadRate, "+
						"ConnectionType, "+
						"AllowDriverEditELD " +
					"FROM Settings WHERE deleted != 1",null);

				if (cursor != null) {
					cursor.moveToFirst();

					SettingsValues value1 = new SettingsValues();

					while (cursor.isAfterLast() == false) {

						String mELDStartSpeed = cursor.getString(cursor.getColumnIndex("ELDStartSpeed"));
						if (mELDStartSpeed != null && !mELDStartSpeed.equals(""))
							setSetting(context,"ELD_StartSpeed",value1.getELDSettingText(mELDStartSpeed, "StartSpeed"));

						String mELDStartTime = cursor.getString(cursor.getColumnIndex("ELDStartTime"));
						if (mELDStartTime != null && !mELDStartTime.equals(""))
							setSetting(context,"ELD_StartTime",value1.getELDSettingText(mELDStartTime, "StartTime"));

						String mELDMovingTime = cursor.getString(cursor.getColumnIndex("ELDMovingTime"));
						if (mELDMovingTime != null && !mELDMovingTime.equals(""))
							setSetting(context,"ELD_MovingTime",value1.getELDSettingText(mELDMovingTime, "MovingTime"));

						String mELDStopSpeed = cursor.getString(cursor.getColumnIndex("ELDStopSpeed"));
						if (mELDStopSpeed != null && !mELDStopSpeed.equals(""))
							setSetting(context,"ELD_StopSpeed",value1.getELDSettingText(mELDStopSpeed, "StopSpeed"));

						String mELDStopTime = cursor.getString(cursor.getColumnIndex("ELDStopTime"));
						if (mELDStopTime != null && !mELDStopTime.equals(""))
							setSetting(context,"ELD_StopTime",value1.getELDSettingText(mELDStopTime, "StopTime"));

						String mELDTelemetryTime = cursor.getString(cursor.getColumnIndex("ELDTelemetryTime"));
						if (mELDTelemetryTime != null && !mELDTelemetryTime.equals(""))
							setSetting(context,"ELD_TelemetryTime",value1.getELDSettingText(mELDTelemetryTime, "TelemetryTime"));
						
						String mELDStartTrigger = cursor.getString(cursor.getColumnIndex("StartTrigger"));
						if (mELDStartTrigger != null && !mELDStartTrigger.equals(""))
							setSetting(context,"ELD_StartTrigger",value1.getELDSettingText(mELDStartTrigger, "Trigger"));
						
						String mELDMovingTrigger = cursor.getString(cursor.getColumnIndex("MovingTrigger"));
						if (mELDMovingTrigger != null && !mELDMovingTrigger.equals(""))
							setSetting(context,"ELD_MovingTrigger",value1.getELDSettingText(mELDMovingTrigger, "Trigger"));
						
						String mELDStopTrigger = cursor.getString(cursor.getColumnIndex("StopTrigger"));
						if (mELDStopTrigger != null && !mELDStopTrigger.equals(""))
							setSetting(context,"ELD_StopTrigger",value1.getELDSettingText(mELDStopTrigger, "Trigger"));
						
						String mELDAllowDataDownload = cursor.getString(cursor.getColumnIndex("AllowDataDownload"));
						if (mELDAllowDataDownload != null && !mELDAllowDataDownload.equals(""))
							setSetting(context,"AllowCommandM",value1.getELDSettingText(mELDAllowDataDownload, "Switch"));
						
						String mELDDataDownloadRate = cursor.getString(cursor.getColumnIndex("DataDownloadRate"));
						if (mELDDataDownloadRate != null && !mELDDataDownloadRate.equals(""))
							setSetting(context,"CommandM_NumberOfRecords",mELDDataDownloadRate);
						
						// Overwrites the same ConnectionType preference that
						// setConnectionTypeSetting derives from serial prefixes.
						String mConnectionType = cursor.getString(cursor.getColumnIndex("ConnectionType"));
						if (mConnectionType != null && !mConnectionType.equals(""))
							setSetting(context,"ConnectionType",mConnectionType);
						
						String mAllowDriverEdit = cursor.getString(cursor.getColumnIndex("AllowDriverEditELD"));
						if (mAllowDriverEdit != null && !mAllowDriverEdit.equals(""))
							allowDriverEdit = mAllowDriverEdit.equals("1") ? true : false;
						
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return allowDriverEdit;
	}
	
	/**
	 * Validates a vehicle's attributes before saving and shows a dialog on the first problem: a
	 * missing Type, Name, License Plates or VIN, a malformed VIN, or another non-deleted vehicle
	 * with the same VIN. Returns false after showing the dialog, true otherwise, and false if
	 * anything throws.
	 */
	public boolean isValidVehicleRecord(String uuid, ArrayList<Field> attrList, Activity activity){
		
		try {
			String vin = "";
			boolean isValid = true;
			
			for(Iterator<Field> iter = attrList.iterator(); iter.hasNext(); ) {
				Field field = iter.next();
				
				if(field.name.equals("VIN"))
					vin = field.val.trim();
				
				// else-if chain: each field triggers at most one check, chosen by its own name.
				if(field.name.equals("Type") && field.val.trim().equals(""))
					isValid = false;
				else if(field.name.equals("Name") && field.val.trim().equals(""))
					isValid = false;
				else if(field.name.equals("License Plates") && field.val.trim().equals(""))
					isValid = false;
				else if(field.name.equals("VIN") && vin.equals(""))
					isValid = false;
			}
			
			// The message lists all required attributes rather than naming the empty one.
			if(!isValid) {
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
				builder.setTitle("Missing Value").setMessage("Please provide a value for attributes Type, Name, License Plates and VIN.");

				builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				
				return false;
			}
			
			// A VIN has at least 17 characters and never contains I, O or Q
			if(vin.equals("") || vin.length() < 17 || vin.contains("I") || vin.contains("O") || vin.contains("Q")) {
				
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
				builder.setTitle("Invalid VIN!").setMessage(context.getResources().getString(R.string.invalid_vin_msg));

				builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				
				return false;
			}
			
			if(!vin.equals("") && vin.length() >= 17 && !vin.contains("I") && !vin.contains("O") && !vin.contains("Q")) {
				Cursor cursor = null;
				try {
					// The own uuid is excluded so a vehicle being edited does not count as its own
					// duplicate; a query failure is printed and the method falls through to true.
					cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT COUNT(*) FROM Vehicle WHERE deleted != 1 AND VIN = ? AND uuid != ?",
							new String[]{vin, String.valueOf(uuid)});

					if(cursor != null) {
						cursor.moveToFirst();

						int count = cursor.getInt(0);

						if(count > 0) {
							CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
							builder.setTitle("Duplicate VIN!").setMessage("Vehicle with this VIN already exists. Please use different VIN.");

							builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
							
							return false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor != null)
						cursor.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Current time in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' with US digits, the form the record
	 * creators store and the SQL queries sort on; a failure returns "".
	 */
	public String getCurrentDateGMT() {
		
		String currentDateGMT = "";
		SimpleDateFormat sdf = null;
		TimeZone zoneGMT = null;
		
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			zoneGMT = TimeZone.getTimeZone("GMT");
			sdf.setTimeZone(zoneGMT);
			
			Date currentDate = new Date();
			currentDateGMT = sdf.format(currentDate);
		} catch (Exception e) {
			currentDateGMT = "";
			e.printStackTrace();
		}
	
		return currentDateGMT;
	   
	}
	
	/**
	 * Returns the first row's value of attr from tablename, with NULL turned into "" by ifnull.
	 * whereClause is appended as written and must include WHERE; a missing table, no row or an
	 * error gives "".
	 */
	public String getValue(String attr, String tablename, String whereClause){
		String fldvalue = "";
		
		try{
			Cursor cursor = null;
			if(checkTableExists(tablename)){
					cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT ifnull(["+attr+"],'') FROM "+tablename+" "+whereClause,null);
					
					if(cursor.getCount() > 0){
						cursor.moveToFirst();						
						fldvalue =  cursor.getString(0).toString();
					}
			}	
			if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return fldvalue;
	}
	

	//set ruleset based on rulesetName
	public void setDefaultRuleset (String rulesetName) {
		// Chooses the rule file from the StandardTypes JSON resource: the last entry whose Name
		// occurs inside rulesetName wins, and rule and rulename are stored together. With no
		// match, a default ruleset is chosen from the application's label, and unknown labels get
		// the same default as the first branch.
		try {
			String stdType = "";
			try {
				String standardTypes = "";
				JSONArray standardTypesJsonArray;
				standardTypes = context.getString(R.string.StandardTypes);
				standardTypesJsonArray = new JSONObject(standardTypes).getJSONArray("standardtypes");

				for (int i = 0; i < standardTypesJsonArray.length(); i++) {
					JSONObject jsonObject = standardTypesJsonArray.getJSONObject(i);
					if (rulesetName.contains(jsonObject.getString("Name"))) {
						stdType = jsonObject.getString("file");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (stdType == null || stdType.equals("")) {
				String driverVersion = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
				if (driverVersion.equals("iDDL USA")) {
					SharedPrefUtil.setSetting(context, "rulename", "US Standard - 7/60 Rule");
					SharedPrefUtil.setSetting(context, "rule", "us_standard");
				} else if (driverVersion.equals("iDDL Canada") || driverVersion.equals("iDDL Driver 2")) {
					SharedPrefUtil.setSetting(context, "rulename", "Canada Cycle 1 - 7/70 Rule");
					SharedPrefUtil.setSetting(context, "rule", "canada_standard");
				}

				else if (driverVersion.equals("iDDL Mexico") || driverVersion.equals("iDDL Driver 3")) {
					SharedPrefUtil.setSetting(context, "rulename", "Mexico DayShift - 7/54 Rule");
					SharedPrefUtil.setSetting(context, "rule", "mexico_dayshift");
				}

				else if (driverVersion.equals("iDDL OilField") || driverVersion.equals("iDDL Driver 4")) {
					SharedPrefUtil.setSetting(context, "rulename", "Canada Oil Field - 24/294 Rule");
					SharedPrefUtil.setSetting(context, "rule", "canada_oilfieldexception");

				}  else if (driverVersion.equals("iDDL Australia")) {
					SharedPrefUtil.setSetting(context, "rulename", "BFM Driver - 7/84 Rule");
					SharedPrefUtil.setSetting(context, "rule", "bfm_driver");
				}  else if (driverVersion.equals("iDDL Bus")) {
					SharedPrefUtil.setSetting(context, "rulename", "Passenger - 7/60 Rule");
					SharedPrefUtil.setSetting(context, "rule", "passenger");
				} else {
					SharedPrefUtil.setSetting(context, "rulename", "US Standard - 7/60 Rule");
					SharedPrefUtil.setSetting(context, "rule", "us_standard");
				}

			} else {
				setSetting(context, "rule", stdType);
				setSetting(context, "rulename", rulesetName);
				System.out.println("##### Rulename ->" + getSetting(context, "rulename", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each downloaded object with a contentClass, decides between insert and edit by uuid and
	 * passes it to createOrModifyRecord. A missing table or row means "new"; an existing row is
	 * skipped when its synced is "0", meaning local changes not yet sent, or, for Vehicle, when
	 * the downloaded revision is not newer; other existing rows become "edit".
	 */
	public synchronized void parseResponseData(Context context, CreateOrModifyRecordFromJSON createOrModifyRecordFromJSON, JsonArray jsonArray, String contentClass, String userPIN, String appCode, String token) {
        try {
            for (JsonElement jsonElement : jsonArray) {
                String modifyOrInsert = "new";
                JsonObject jsonObject2 = jsonElement.getAsJsonObject();
                if (jsonObject2.has("contentClass")) {
                    String coreRecordType = jsonObject2.get("contentClass").getAsString();
                    Cursor cursor;
                    boolean isNewRecord = true;

                    // COUNT(*) with bare columns always yields one row, and synced and rev belong
                    // to the matching row when the count is positive; the table name goes through
                    // quoteIdentifier.
                    cursor = !checkTableExists(coreRecordType) ? null : IDDLDbAdapter.getInstance(context).rawQuery("SELECT COUNT(*), synced, rev FROM " + quoteIdentifier(coreRecordType) + " WHERE uuid = ?", new String[]{jsonObject2.get("_id").getAsString()});
                    if (cursor != null) {
                        cursor.moveToFirst();
                        if (cursor.getInt(0) > 0) {
                            if(coreRecordType.equals("Vehicle")){
                                String recordRevision = cursor.getString(2);
                                String downloadedRecordRevision = "";

                                if(jsonObject2.has("_rev")){
                                    downloadedRecordRevision = jsonObject2.get("_rev").getAsString();
                                }
                                System.out.println("$$$$$$$$$$$$$$$$$ Db Record Revision = " + recordRevision);
                                System.out.println("$$$$$$$$$$$$$$$$$ Downloaded Record Revision = " + downloadedRecordRevision);
                                String recordRevisionInRecord = revisionNumberPart(recordRevision);
                                String downloadedRecordRevisionInRecord = revisionNumberPart(downloadedRecordRevision);

                                isNewRecord = false;
                                // Revisions compare by their numeric part before the dash: local
                                // "3-a" and downloaded "4-b" give an edit, while "3-b" is skipped.
                                // A missing or non-numeric part leaves isNewRecord false, so the
                                // download is skipped.
                                if(!TextUtils.isEmpty(recordRevisionInRecord) && !TextUtils.isEmpty(downloadedRecordRevisionInRecord)
                                        && TextUtils.isDigitsOnly(recordRevisionInRecord) && TextUtils.isDigitsOnly(downloadedRecordRevisionInRecord)){
                                    int recordRevisionNumber = Integer.parseInt(recordRevisionInRecord);
                                    int downloadedRecordRevisionNumber = Integer.parseInt(downloadedRecordRevisionInRecord);
                                    if(downloadedRecordRevisionNumber > recordRevisionNumber)
                                        isNewRecord = true;
                                }
                                System.out.println("$$$$$$$$$$$$$$$$$ Is New Record = " + isNewRecord);
                            }
                            // skip records with local unsynced changes or no newer revision
                            if (cursor.getString(1).equals("0") || !isNewRecord) {
                                cursor.close();
                                continue;
                            }
                            modifyOrInsert = "edit";
                        }
                        cursor.close();
                    } else {
                        modifyOrInsert = "new";
                    }
                    try {
                        createOrModifyRecordFromJSON.createOrModifyRecord(jsonObject2, coreRecordType, modifyOrInsert, appCode, token, userPIN, false);
                        // Uses the contentClass argument, not each object's own class, to decide
                        // on the Vehicle prompts.
                        if(contentClass.equals("Vehicle")) {
                            String currentView = getSetting(context, "CurrentView", "");
                            System.out.println("%%%%%%%%%%%%%% Current View = " + currentView);
                            if(currentView.equals("Vehicle")) {
                                setSetting(context, "dialogpopup", "VehicleAssign");
                                context.sendBroadcast(new Intent("fragmentupdater"));
                            } else if(currentView.equals("IDDLInspection") || currentView.equals("IFTA")) {
                                setSetting(context, "startDialog", "true");
                                setSetting(context, "inspectionVehiclepopup", "true");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Wraps a name in double quotes and doubles any embedded quote: a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns the part of a revision before the first "-", or "" when there is none.
	 */
	private static String revisionNumberPart(String revision) {
		// Example: "12-abc" gives "12", while "12" and null give "".
		if (revision == null) return "";
		int dash = revision.indexOf("-");
		return dash < 0 ? "" : revision.substring(0, dash);
	}

	/**
	 * Compares the first 17 characters ignoring case; either value empty or under 17 characters
	 * after trimming gives false.
	 */
	public boolean isVinEqual(String vin, String vin2) {
		try {
			String vinToCompare1 = getValidVIN(vin);
			String vinToCompare2 = getValidVIN(vin2);
			return vinToCompare1.equalsIgnoreCase(vinToCompare2);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Throws for empty input or fewer than 17 characters after trimming; otherwise keeps the first
	 * 17 characters.
	 */
	private String getValidVIN (String vin) throws Exception {
		if(TextUtils.isEmpty(vin) || vin.trim().length() < 17) {
			throw new Exception("Invalud VIN");
		}

		vin = vin.substring(0, 17);

		return vin;
	}

	/**
	 * Calls the subscription endpoint synchronously with execute(), so it must not run on the main
	 * thread. Returns the body as a JSONArray, or null on a non-success response, an empty body or
	 * any exception.
	 */
	public JSONArray getSubscriptionDetails() {
		JSONArray responseArray = null;
		try {
			String code = Properties.getSource();
			String pin = Properties.getPassword();
			ForegroundServiceGenerator foregroundServiceGenerator = ForegroundServiceGenerator.getInstance(context);
			Call<JsonArray> call = foregroundServiceGenerator.createService(ApiInterface.class, code, pin).getSubscriptionDetails();
			Response<JsonArray> Response = call.execute();
			if (Response.isSuccessful() && Response.body() != null) {
				responseArray = new JSONArray(Response.body().toString());
			} else {
				System.out.println("Response Code = " + Response.code());
				System.out.println("Response Url = " + Response.raw().request().url());
				System.out.println("Response ErrorBody = " + Response.errorBody().string());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseArray;
	}

	/**
	 * True only when VIN, Type, Name and License Plates are present and valid attribute objects;
	 * Description, Origin, Status and Protocol are checked only when present. Any invalid
	 * attribute throws in validateJsonObject, and the result is false.
	 */
	public boolean isValidJsonData (JsonObject jsonObject) {
		boolean isValidData = false;
		if(jsonObject.has("VIN") && jsonObject.has("Type") && jsonObject.has("Name") && jsonObject.has("License Plates")) {
			JsonParser jsonParser = new JsonParser();
			try {
				isValidData = validateJsonObject(jsonObject.get("VIN"), jsonParser);
				isValidData = isValidData && validateJsonObject(jsonObject.get("Type"), jsonParser);
				isValidData = isValidData && validateJsonObject(jsonObject.get("Name"), jsonParser);
				isValidData = isValidData && validateJsonObject(jsonObject.get("License Plates"), jsonParser);

				if(jsonObject.has("Description")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Description"), jsonParser);
				}
				if(jsonObject.has("Origin")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Origin"), jsonParser);
				}
				if(jsonObject.has("Status")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Status"), jsonParser);
				}
				if(jsonObject.has("Protocol")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Protocol"), jsonParser);
				}

			} catch (Exception e) {
				e.printStackTrace();
				isValidData = false;
			}
		}
		return isValidData;
	}

	/**
	 * An attribute must be a JSON object with a value key and non-empty extendedTypeName,
	 * attributeName and type; a JSON null in those makes getAsString throw, which also fails
	 * validation.
	 */
	private boolean validateJsonObject (JsonElement jsonElement, JsonParser jsonParser) throws Exception {
		if(!jsonElement.isJsonObject()) {
			throw new Exception("Field is not a JsonObject");
		}
		JsonObject jsonObject = jsonParser.parse(jsonElement.toString()).getAsJsonObject();

		if(!jsonObject.has("value")) {
			throw new Exception("Value attribute not found");
		}

		if(!jsonObject.has("extendedTypeName") || TextUtils.isEmpty(jsonObject.get("extendedTypeName").getAsString())) {
			throw new Exception("extendedTypeName attribute or its value not found");
		}

		if(!jsonObject.has("attributeName") || TextUtils.isEmpty(jsonObject.get("attributeName").getAsString())) {
			throw new Exception("attributeName attribute or its value not found");
		}

		if(!jsonObject.has("type") || TextUtils.isEmpty(jsonObject.get("type").getAsString())) {
			throw new Exception("type attribute or its value not found");
		}

		return true;
	}

	/**
	 * Reads the newest Ruleset history remark ending in "(Enabled 160Km)" or "(Disabled 160Km)"
	 * and returns true for enabled. It also writes StartTrigger '1' or '0' to Settings, marking
	 * rows unsynced, and sets ELD_StartTrigger to "Off" when enabled and "On" otherwise. No such
	 * history gives false with no writes.
	 */
	public boolean is160KmRulesetEnabled () {
		boolean isEnabled = false;
		Cursor cursor = null;
		try {
			String query;
			if(checkTableExists("History")) {
				query = "SELECT Remarks FROM History WHERE Type = 'Ruleset' AND (Remarks LIKE '%(Enabled 160Km)' OR Remarks LIKE '%(Disabled 160Km)') ORDER BY Time DESC LIMIT 1";
				cursor = IDDLDbAdapter.getInstance(context).rawQuery(query, null);
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					isEnabled = cursor.getString(0).endsWith("(Enabled 160Km)");

					try {
						if(checkTableExists("Settings")) {
							query = "UPDATE Settings SET StartTrigger = '" + (isEnabled ? "1" : "0") + "', synced = 0 WHERE deleted != 1";
							IDDLDbAdapter.getInstance(context).execSQL(query);
						}

						SharedPrefUtil.setSetting(context, "ELD_StartTrigger", isEnabled ? "Off" : "On");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isEnabled = false;
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isEnabled;
	}

	/**
	 * Applies the change and records it in History; the remark ends with the new state's marker,
	 * which is160KmRulesetEnabled reads back. Example: enabling with rulename R writes "Ruleset
	 * change R (Disabled 160Km) > R (Enabled 160Km)".
	 */
	public void update160KmRuleState (Boolean isEnabled, Context context){
		try {
			SharedPrefUtil.setBoolean(context, "defaultSliderValue", isEnabled);

			if(checkTableExists("Settings")) {
				String query = "UPDATE Settings SET StartTrigger = '" + (isEnabled ? "1" : "0") + "', synced = 0 WHERE deleted != 1";
				IDDLDbAdapter.getInstance(context).execSQL(query);
			}

			SharedPrefUtil.setSetting(context, "ELD_StartTrigger", isEnabled ? "Off" : "On");

			String rulename = SharedPrefUtil.getSetting(context, "rulename", "");
			String remarks = isEnabled ? "Ruleset change " + rulename + " (Disabled 160Km) > " + rulename + " (Enabled 160Km)" :
					"Ruleset change " + rulename + " (Enabled 160Km) > " + rulename + " (Disabled 160Km)";

			String formattedCurrentDateGMT = getCurrentDateGMT();
			new CommonData(context).createHistoryWithType("Ruleset", 0.0, 0.0, "", formattedCurrentDateGMT, "", remarks);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares year, month and day in each DateTime's own zone, so one instant seen in two zones
	 * can differ; a null argument gives false.
	 */
	public boolean isSameDay(DateTime dateTime1, DateTime dateTime2)
	{
		if(dateTime1 == null || dateTime2 == null)
			return false;

		return dateTime1.getYear() == dateTime2.getYear() &&
				dateTime1.getMonthOfYear() == dateTime2.getMonthOfYear() &&
				dateTime1.getDayOfMonth() == dateTime2.getDayOfMonth();
	}

	/**
	 * floor(d + 0.5): 2.5 gives 3.0 and -2.5 gives -2.0.
	 */
	private double roundHalfUp(Double d) {
		return Math.floor(d + 0.5);
	}

	/**
	 * Multiplies by a fixed factor; getLocationDirection converts every input angle with it.
	 */
	private static double DEGREES_TO_RADIANS(double x) {
		return x * 0.01746;
	}

	/**
	 * Applied to the atan2 result in getLocationDirection to produce the bearing in degrees.
	 */
	private static double RADIANS_TO_DEGREES(double x) {
		return x * 57.2737686139748;
	}

	/**
	 * Turns seconds into "HH:MM": rounds to whole minutes, splits off hours and prefixes "-" for
	 * negatives. Example: 3725 s is 62.08 min, rounded 62, giving "01:02"; -90 s is 1.5 min,
	 * rounded 2, giving "-00:02". setMinimumIntegerDigits(2) raises the maximum to 2 as well, so
	 * each part prints exactly two integer digits. Non-numeric input throws NumberFormatException
	 * to the caller.
	 */
	public String formatSecondsToMinutesHours(String duration) {
		double seconds = Double.parseDouble(duration);
		double minutes, hours, remaining_minutes;
		double minus = 1;
		if (seconds < 0) {
			seconds *= -1;
			minus = -1;
		}
		minutes = roundHalfUp(seconds / 60);
		hours = minutes / 60;
		hours = Math.floor(hours);

		remaining_minutes = minutes - (hours * 60);

		NumberFormat formatter = NumberFormat.getInstance(new Locale("en_US",
				"US"));
		formatter.setMaximumIntegerDigits(0);
		formatter.setMinimumIntegerDigits(2);
		formatter.setRoundingMode(RoundingMode.CEILING);
		String duration_string = (minus == 1 ? "" : "-")
				+ formatter.format(hours) + ":"
				+ formatter.format(remaining_minutes);
		return duration_string;
	}

	/**
	 * True when the stored owner id occurs in allowedOwners as a substring, equals
	 * coreRecordOwner, or the content class is Telemetry or Vehicle ignoring case. A null
	 * allowedOwners counts as empty; a null owner or class throws and is reported as false.
	 */
	public boolean canUpdateRecord (String allowedOwners, String coreRecordOwner, String contentClass) {
		boolean canUpdate = false;
		try {
			String employee = SharedPrefUtil.getSetting(context, "OWNER ", "");
			if(allowedOwners == null)
				allowedOwners = "";
			if(allowedOwners.contains(employee) || coreRecordOwner.equals(employee)
					|| contentClass.equalsIgnoreCase("Telemetry") || contentClass.equalsIgnoreCase("Vehicle")) {
				canUpdate = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canUpdate;
	}

	/**
	 * Relies on UUID.fromString throwing for malformed text; null also throws and gives false.
	 */
	public boolean isValidUUIDString (String uuidString) {
		UUID uuid = null;
		try {
			uuid = UUID.fromString(uuidString);
		} catch (Exception ignored) {}
		return uuid != null;
	}

	/**
	 * Runs the login call off the main thread on AsyncTask's executor and stores the outcome in
	 * the status preference; non-success responses are only printed, leaving status untouched.
	 */
	public void performLoginInBackground(String code, String pin) {
		AsyncTask.execute(() -> {
            try {
                ForegroundServiceGenerator foregroundServiceGenerator = ForegroundServiceGenerator.getInstance(context);
                Call<JsonObject> call = foregroundServiceGenerator.createService(ApiInterface.class, code, pin).performLogin();
                Response<JsonObject> Response = call.execute();
                if (Response.isSuccessful() && Response.body() != null) {
                    JsonObject jsonObject = Response.body();
                    String responseJSON = Response.body().toString();
                    System.out.println("Login Response = " + responseJSON);
                    // toString() keeps the quotes of a JSON string, so only a numeric status of
                    // 1003 sets "pending"; a missing status throws and is printed.
                    if (jsonObject.get("status").toString().equals("1003")) {
                        SharedPrefUtil.setSetting(context, "status", "pending");
                    } else {
                        SharedPrefUtil.setSetting(context, "status", "OK");
                    }
                } else {
                    System.out.println("Response Code = " + Response.code());
                    System.out.println("Response Url = " + Response.raw().request().url());
                    System.out.println("Response ErrorBody = " + Response.errorBody().string());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
	}

	/**
	 * Compares the first 17 characters ignoring case; shorter values are compared whole, unlike
	 * isVinEqual, which rejects them. Empty or null input gives false.
	 */
	public boolean isEqualToVinNumber(String vehicleVinNumber, String DTCVinNumber){
		if(TextUtils.isEmpty(vehicleVinNumber) || TextUtils.isEmpty(DTCVinNumber))
			return false;

		String vin1 = vehicleVinNumber;
		if(17 < vehicleVinNumber.length())
			vin1 = vehicleVinNumber.substring(0, 17);

		String vin2 = DTCVinNumber;
		if(17 < DTCVinNumber.length())
			vin2 = DTCVinNumber.substring(0, 17);

		return vin1.equalsIgnoreCase(vin2);
	}

	//use this method to show keyboard for specific view provided
	public void showSoftKeyboard(Context context, View view) {
		// A null InputMethodManager skips the request.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.showSoftInput(view, 4);
		}
	}

	//use this method to hide keyboard for specific view provided
	public void hideSoftKeyboard(Context context, View view) {
		// Hides the keyboard through the view's window token; a null manager skips it.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
