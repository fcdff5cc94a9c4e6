package com.valvotec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import com.valvotec.main.BBTriggerService;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Class contains all the common methods used through out the application
 *
 */
public class ApplicationUtil {
	/**
	 *Current class context
	 */
	private Context context;

	/**
	 * Get distance between 2 Geo points using latitude & longitude
	 */
	public double getLocationDistance1(double lat1, double lng1, double lat2, double lng2) {

		double earthRadius = 6371000;
		double distance = 0.0;
		double dLat;
		double dLng;
		double a;
		double c;
		try {

			dLat = Math.toRadians(lat2 - lat1);
			dLng = Math.toRadians(lng2 - lng1);
			// Haversine formula with the mean Earth radius in metres. For example, one degree of
			// latitude apart on the same meridian gives about 111195 m.
			a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
			// asin(sqrt(a)) is the central angle over two. Doubling it gives the angle in radians,
			// and times the radius that is the arc length in metres.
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
			// Sixteen 22.5-degree sectors plus a trailing "N". A bearing that rounds up to index
			// 16, such as 350 / 22.5 = 15.56 -> 16, still maps to north without wrapping.
			String[] letters = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};

			// Each sector is centred on its heading. For example, 30 / 22.5 = 1.33 rounds to 1,
			// giving "NNE".
			double idx = Math.round(bearing / 22.5);
			// Negative bearings count back from north. For example, -20 / 22.5 = -0.89 rounds to
			// -1, and -1 + 16 = 15 gives "NNW". Bearings below -360 or at 371.25 and above leave
			// the index out of range, and "" is returned.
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
			// Throws for non-hex input, in which case "" is returned.
			BigInteger bigInt = new BigInteger(hex, 16);

			binary = bigInt.toString(2);

			Integer len = binary.length();
			// Pads to at least one full byte. For example, "0A" gives "1010", which becomes
			// "00001010". Results already 8 bits or longer are left unpadded.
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
			// The elements are joined with no separator. For example, [A, B] gives "AB". Any "[",
			// "]" or ", " inside an element is stripped as well.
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
		String strZoneId = "";
		// Zones not listed here return "".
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
			// These zones return fixed labels without any daylight-saving check.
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
			// forID throws for an unknown ID. The method then returns false, so callers pick the
			// daylight label.
			DateTimeZone timezone = DateTimeZone.forID(strZoneId);
			DateTime dateTimewithZone = new DateTime(DateTimeZone.forID(strZoneId));
			// Compares the current instant with the zone's standard offset.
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
		ArrayList<String> checksumBytes = new ArrayList<>();
		try {
			int sum = 0;
			for (String element : data) {
				// Each element is read as a hex number. A non-hex element aborts the method, and
				// an empty list is returned.
				sum += Integer.parseInt(element, 16);
			}
			String decToHex = decodeDecToHex(sum);
			// Left-pads the hex sum to four characters before splitting it into two-character
			// bytes. For example, 0xFF + 0x02 = 257, which is "101", becomes "0101", giving ["01",
			// "01"].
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

		DateTime resetEnd = null;
		if (dailyLog != null) {

			// The walk back covers at most as many days as the log has entries.
			int logCount = dailyLog.size() - 1;

			DateTime dateTimewithZone = new DateTime(DateTimeZone.forID(timeZone));

			// Starts at local midnight today in the given zone. Map keys must be midnight
			// DateTimes in that same zone, or get will not match them.
			DateTime curDate = new DateTime(dateTimewithZone.getYear(), dateTimewithZone.getMonthOfYear(), dateTimewithZone.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.forID(timeZone));

			while (logCount >= 0) {

				Hashtable<Object, Object> dayLog = dailyLog.get(curDate);

				// The first day found walking backwards that has a reset end wins. A day missing
				// from the map makes dayLog null.
				if (dayLog.containsKey("resetEndDate")) {
					resetEnd = new DateTime(dayLog.get("resetEndDate"));
					break;
				}

				curDate = curDate.minusDays(1);

				logCount--;
			}
		}

		// Null when no day in range has a reset end, or when dailyLog is null.
		return resetEnd;
	}

	/**
	 * This methods checks whether the schema of the given table contains the
	 * match condition.
	 */
	public boolean field_exists(String table, String matchCondition) {
		boolean blnExists = false;
		try {
			// Searches the table's CREATE statement text. Any % or _ in matchCondition also acts
			// as a LIKE wildcard.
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

	public boolean attributeName_exists_in_metadata(String attributeName, String uuid) {
		boolean blnExists = false;
		try {
			Cursor myResult = IDDLDbAdapter.getInstance(context).rawQuery(
					"SELECT attributeName FROM attribute_metadata " + "WHERE uuid = ? AND attributeName = ?", new String[]{uuid, attributeName});
			// True as soon as any row matches the uuid and attribute pair.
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
		int sum = 0;
		if (N == 0) {
			return sum;
		} else {
			// For a negative N every digit comes out negative. For example, -123 gives -6.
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
		// Spaces are kept. Every other non-ASCII-alphanumeric character is dropped.
		String filtered = str.replaceAll("[^A-Za-z0-9 ]", "");
		return filtered;
	}

	/**
	 * This methods shows the alert dialog with given parameters.
	 */
	public void showAlert(Activity mContext, String title, String message, String btnPosi, String btnNeg) {
		CustomAlertDialog.Builder alert = new CustomAlertDialog.Builder(mContext);
		alert.setTitle(title).setMessage(message);

		// Passing "" for a label leaves that button off the dialog. Both buttons only dismiss it.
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

	public void actionDisconnect() {
		// Resets stored values and status settings before the broadcast, so receivers refreshing
		// on "refreshELD" read the disconnected state.
		BlackBoxValues.INSTANCE.resetAllValues(context);
		setSetting(context, "VINLOCK", "false");
		setSetting(context, "ELD", "false");
		setSetting(context, "VehicleStatus", "");
		setSetting(context, "DrivingStatus", "");
		setSetting(context, "STATUS", "Disconnected");
		setSetting(context, "ResumeELD", "false");
		setSetting(context, "connect", "No");
		// Clears the shared elapsed-time fields on BBTriggerService.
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
		boolean blnRecordExists = false;
		Cursor cur = null;
		try {
			// Returns false when the table is missing.
			if (checkTableExists(tableName)) {
				// select, tableName and clause are concatenated into the SQL, so they must be
				// valid column and table expressions. Rows with deleted = 1 are ignored.
				cur = IDDLDbAdapter.getInstance(context).rawQuery("SELECT " + select + " FROM " + tableName + " WHERE deleted != 1 ORDER BY " + clause + " DESC LIMIT 1", null);

				cur.moveToFirst();
				if (cur.getCount() > 0) {
					blnRecordExists = true;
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
		String driLog = "";
		Cursor cursorResult = null;
		try {
			// Returns "" when the table is missing or holds no undeleted rows.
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
				// Substring match on MWEditAccess. A driver name contained in another name also
				// matches.
				String selectQuery = "SELECT uuid, Black_Box_Serial FROM vehicle WHERE deleted != 1 AND Type NOT IN (" + getNonPowerUnitsAsString(null) + ") " + "AND MWEditAccess LIKE ?";

				cur = IDDLDbAdapter.getInstance(context).rawQuery(selectQuery, new String[]{"%" + assignedDriver + "%"});

				if (cur != null && cur.getCount() > 0) {
					// Only the first matching row is used, so the map holds at most one entry.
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
		// The caller owns the returned cursor and must close it. The where argument is appended as
		// is, including its WHERE keyword.
		Cursor result = IDDLDbAdapter.getInstance(context).rawQuery("SELECT " + columns + " FROM " + table + " " + where, null);
		result.moveToFirst();
		return result;
	}

	/**
	 * This method returns, as a JSON array string, the vehicles that the owner
	 * neither owns nor has edit access to.
	 */
	public String showAdminPortalVehicles() {
		String owner = getSetting(context, "OWNER ", "");
		JSONArray tempResponseArray = new JSONArray();
		JSONObject obj;
		try {
			if (checkTableExists("Vehicle")) {
				// Excludes vehicles owned by the owner setting. Edit access is filtered per row
				// below.
				Cursor myResult = IDDLDbAdapter.getInstance(context).rawQuery("SELECT * FROM Vehicle WHERE deleted != 1 AND owner != ? ORDER BY Name", new String[]{owner});
				if (myResult != null) {
					myResult.moveToFirst();
					while (!myResult.isAfterLast()) {
						String MWEditAccess = myResult.getString(myResult.getColumnIndex("MWEditAccess"));
						// With an empty owner every string contains "", so no vehicle is listed.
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
							// Optional columns are only emitted when the Vehicle table has them.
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
							// Positions 1 to 6 are always set. Positions 10 to 14 and 16 depend on
							// the columns present.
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
		boolean serviceRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares fully qualified class names.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(serviceName)) {
				// True if any running service has that class name.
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
		// 'Z' is a literal here, so the time is parsed in the device's default zone, not UTC.
		// Milliseconds are required.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		try {
			parsedDate = sdf.parse(isoString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null when the string does not match the pattern.
		return parsedDate;
	}
}
