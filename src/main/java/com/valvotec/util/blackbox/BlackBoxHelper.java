/*
 * Connects a vehicle telematics plug-in to the app's logbook. It starts and stops a device service
 * chosen by device ID prefix, and keeps connection, ignition and disconnect state in the shared
 * BlackBoxValues singleton. It turns those events into telemetry records, driver-log changes,
 * settings and dialogs. Readings gathered in BlackBoxValues leave through sendDataToTrigger, which
 * mirrors them into settings and hands them to BBTriggerService. Odometer work is split between
 * database lookups (offset, offset ratio, recent odometers from logs, inspections and telemetry)
 * and calculateAndNormalizeOdometer, a pure decision table whose Result tells the caller which
 * correction to apply. The database lookups catch and log the exceptions they expect and fall back
 * to defaults such as 0, "" or an empty map.
 */
package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import androidx.work.Data;

import com.lorvatix.util.Utils;
import com.valvotec.main.BBDialogActivity;
import com.valvotec.main.BBInteractionService;
import com.valvotec.main.BBTriggerService;
import com.valvotec.main.GlobalData;
import com.valvotec.main.R;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.AlertCalculation;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.DriverLogsCache;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance reads its unit strings once at construction, while connection and sensor state
 * live in BlackBoxValues.INSTANCE, so every helper instance sees the same flags and readings.
 */
public class BlackBoxHelper {

	ApplicationUtil appUtil;
	IDDLDbAdapter dbAdapter;
	Context context;
	BlackBoxValues blackBoxValues;
	Logger logger;
	/**
	 * Set once in the constructor from the rule name, so this instance keeps these units even if
	 * the rule changes later; calculateOffsetWithStreamOdo and actions_OnDisconnect re-read the
	 * rule name themselves instead.
	 */
	String mileageUnit = "", odometerUnit = "", fuelUnit = "";
	/**
	 * Created lazily by sendDataToTrigger on its first send and reused for every later send from
	 * this helper.
	 */
	BBTriggerService bt;
	/**
	 * Uses the default locale, so the decimal separator in its output follows the device locale;
	 * at most two fraction digits are kept, e.g. 12345.678 becomes "12345.68".
	 */
	DecimalFormat df = new DecimalFormat("#.##");
	/**
	 * Pinned to US symbols so the output always uses '.' as separator, which Double.parseDouble
	 * and the SQL string literals built from it rely on; always eight fraction digits, e.g. 49.5
	 * becomes "49.50000000".
	 */
	DecimalFormat decimalFormat_8_digit = new DecimalFormat("0.00000000", DecimalFormatSymbols.getInstance(Locale.US));
	
	public BlackBoxHelper(Context context) {
		this.context = context;
		logger = LoggerFactory.getLogger("BB_LOGS");
		dbAdapter = IDDLDbAdapter.getInstance(context);
		appUtil = new ApplicationUtil(context);
		blackBoxValues = BlackBoxValues.INSTANCE;
		// A rule name containing Canada or Mexico selects kilometres and litres; any other name,
		// including the empty default, selects miles and gallons.
		String ruleName = appUtil.getSetting(context, "rulename", "");
		if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
			odometerUnit = "Km"; mileageUnit = "Km/h"; fuelUnit = "Units Liter";
		}
		else {
			odometerUnit = "Mi"; mileageUnit = "Mi/h"; fuelUnit = "Units Gal";
		}
	}

	/**
	 * Does nothing when BlackBoxValues already marks a service as running, so a second call while
	 * connected is ignored without any feedback.
	 */
	public void startBlackBoxService(Context context, String deviceID, String deviceAddress, String equipmentName, String licensePlate, String vin) {
		if (!blackBoxValues.isRunning) {
			// Enforces a 30-second wait after the last recorded disconnect. A disconnect 12
			// seconds ago gives the toast "Please try again after 18 Seconds" and returns early,
			// broadcasting CloseProgressDialog and fragmentupdater on the way out.
			if (blackBoxValues.eldDisconnectTime != null) {
				DateTime currentTime = new DateTime(DateTimeZone.forID("UTC"));
				double diffSeconds = Math.abs(Seconds.secondsBetween(blackBoxValues.eldDisconnectTime, currentTime).getSeconds());
				if (diffSeconds < 30) {
					appUtil.showToastMessage("Please try again after " + (int) (30 - diffSeconds) + " Seconds", 0);
					logger.info("     Android is resetting bluetooth connection...");
					logger.info("     Please try again after " + (30 - diffSeconds) + " Seconds");
					appUtil.sendBroadcast("CloseProgressDialog");
					appUtil.sendBroadcast("fragmentupdater");
					return;
				}
			}

			String boxType = "", versionName = "";
			// If the package lookup fails, versionName stays empty and only the log line is
			// affected.
			try { versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
			catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
			String subscriptionType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";

			logger.info("#### Release Date = " + context.getResources().getString(R.string.releaseDate));
			logger.info("#### Application Version = " + versionName);
			logger.info("#### Connection Type = " + appUtil.getSetting(context, "ConnectionType", "BLE"));
			logger.info("#### " + subscriptionType + " ID = " + deviceID);

			// The intent is never sent; it only carries the device address and vehicle details
			// into the chosen service's constructor.
			Intent intent = null;
			try {
				intent = new Intent();
				intent.putExtra("deviceAddr", deviceAddress);
				intent.putExtra("EquipmentName", equipmentName);
				intent.putExtra("LicensePlate",licensePlate);
				intent.putExtra("Vin",vin);
				// The device ID prefix picks a vendor-specific service stored as the running ELD
				// service. Only the l102 prefix is compared case-insensitively. IDs matching no
				// prefix fall through to the generic BBInteractionService, which is stored in a
				// separate slot of BlackBoxValues and leaves boxType empty.
				if (deviceID.startsWith("2401") || deviceID.startsWith("2402")) {
					boxType = "Sinocastel";
					blackBoxValues.setRunningELDService(new SinocastelService(context, intent));
				} else if (deviceID.startsWith("LMU")) {
					boxType = "CalAMP";
					blackBoxValues.setRunningELDService(new CalAmpService(context, intent));
				} else if (deviceID.startsWith("Viecar")) {
					boxType = "ELM";
					blackBoxValues.setRunningELDService(new ELMService(context, intent));
				} else if (deviceID.startsWith("5001") || deviceID.startsWith("1155") ||
						deviceID.toLowerCase(Locale.US).startsWith("l102") || deviceID.startsWith("6790")) {

					boxType = "ULBotech";
					blackBoxValues.setRunningELDService(new ULBotechService(context, intent));
				}
				else {
					blackBoxValues.setBbInteractionService(new BBInteractionService(context, intent));
				}
				// isRunning is set only after a service object was built; if a constructor throws,
				// the catch leaves the flag false so a later call can try again.
				blackBoxValues.isRunning = true;
				appUtil.sendBroadcast("fragmentupdater");
				logger.info("#### BoxType = " + boxType);
				appUtil.showToastMessage("Connecting " + subscriptionType + " Plug-in please wait...", 1);
			} catch (Exception e) {
				logger.info("     Exception " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dispatches on the box type held in BlackBoxValues and acts only when the stored service is
	 * of the matching class, so a mismatch does nothing. Unrecognised types reset the generic
	 * BBInteractionService when one exists.
	 */
	public void stopBlackBoxService() {
		try {
			// A null boxType makes the switch throw a NullPointerException, which the catch below
			// logs.
			switch (blackBoxValues.boxType) {
				case "Sinocastel":
					if (blackBoxValues.getRunningELDService() instanceof SinocastelService) {
						((SinocastelService) blackBoxValues.getRunningELDService()).stopService();
					}
					break;
				// This device type is reset rather than stopped, unlike the other vendor services.
				case "CalAMP":
					if (blackBoxValues.getRunningELDService() instanceof CalAmpService) {
						((CalAmpService) blackBoxValues.getRunningELDService()).resetConnection();
					}
					break;
				case "ULBotech":
					if (blackBoxValues.getRunningELDService() instanceof ULBotechService) {
						((ULBotechService) blackBoxValues.getRunningELDService()).stopService();
					}
					break;
				case "ELM":
					if (blackBoxValues.getRunningELDService() instanceof ELMService) {
						((ELMService) blackBoxValues.getRunningELDService()).stopService();
					}
					break;
				default:
					if (blackBoxValues.getBbInteractionService() != null) {
						blackBoxValues.getBbInteractionService().resetConnection();
					}
					break;
			}
		} catch (Exception e) {
			logger.info("     Exception " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Every dialog helper launches BBDialogActivity with a ConfirmType extra that selects the
	 * prompt. FLAG_ACTIVITY_NEW_TASK is required because context may be an application or service
	 * context, which cannot start an activity without it.
	 */
	public void showTurnOnVehicleDialog() {
		// refreshELD is broadcast first so the ELD status view updates together with the prompt.
		this.appUtil.sendBroadcast("refreshELD");
		Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
		bbDialogIntent.putExtra("ConfirmType", "TurnOnVehicle");
		bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(bbDialogIntent);
	}

	/**
	 * Passes the vehicle's configured VIN and the VIN last reported by the device
	 * (BlackBoxValues.VIN) into the dialog side by side.
	 */
	public void showVinConfirmDialog(String EquipmentVin,String EquipmentName,String LicensePlate) {
		Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
		bbDialogIntent.putExtra("ConfirmType", "Vin");
		bbDialogIntent.putExtra("Vehicle_VIN",EquipmentVin);
		bbDialogIntent.putExtra("VehicleName",EquipmentName);
		bbDialogIntent.putExtra("LicensePlate",LicensePlate);
		bbDialogIntent.putExtra("BB_VIN",blackBoxValues.VIN);
		bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(bbDialogIntent);
	}

	/**
	 * Returns latest Odometer values from Telemetry records
	 */
	public double getOdometerFromRecentTelemetryRecord(String recordType, String VIN) {
		double telemetryOdoValue = 0;
		Cursor cursor = null;
		try {
			// The VIN is matched as a prefix (LIKE 'VIN%'), so a shortened VIN still finds
			// records. Only the newest record of the given type by DATE is read, and 0 is returned
			// when nothing matches.
			String queryString = "SELECT Odometer FROM Telemetry WHERE deleted != 1"
					+ " AND Type = ? AND Vehicle_VIN LIKE ? ORDER BY DATE DESC LIMIT 1";
			cursor = dbAdapter.rawQuery(queryString, new String[]{String.valueOf(recordType), VIN + "%"});
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				telemetryOdoValue = cursor.getDouble(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return telemetryOdoValue;
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		logger.info("     Odometer value from recent " + recordType + " record = " + telemetryOdoValue);
		return telemetryOdoValue;
	}

	
	/**
	 * Returns latest telemetry data between specified date range as hash map
	 */
	public HashMap<String, String> getTelemetryRecordData(String recordType, String startDate, String endDate, String VIN) {
		HashMap<String, String> recordData = new HashMap<>();
		Cursor cursor = null;
		try {
			// Unlike the odometer lookup, this needs an exact VIN and compares only the day part
			// of Date. A startDate and endDate on the same day therefore cover that whole day. An
			// empty map is returned when no row matches.
			String queryString = "SELECT * FROM Telemetry WHERE deleted != 1"
					+ " AND Type = ? AND DATE(Date) >= DATE(?)"
					+ " AND DATE(Date) <= DATE(?) AND Vehicle_VIN = ?"
					+ " ORDER BY DATE DESC LIMIT 1";
			cursor = dbAdapter.rawQuery(queryString, new String[]{String.valueOf(recordType),
					String.valueOf(startDate), String.valueOf(endDate), String.valueOf(VIN)});
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Keys are renamed from the column names: created is stored as Created and
				// Seatbelt as Seat_Belt, so callers must use these map keys.
				recordData.put("Created", cursor.getString(cursor.getColumnIndex("created")));
				recordData.put("Modified", cursor.getString(cursor.getColumnIndex("modified")));
				recordData.put("Owner", cursor.getString(cursor.getColumnIndex("owner")));
				recordData.put("Source", cursor.getString(cursor.getColumnIndex("source")));
				recordData.put("Latitude", cursor.getString(cursor.getColumnIndex("latitude")));
				recordData.put("Longitude", cursor.getString(cursor.getColumnIndex("longitude")));
				recordData.put("LocationName", cursor.getString(cursor.getColumnIndex("locationName")));
				recordData.put("Date", cursor.getString(cursor.getColumnIndex("Date")));
				recordData.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
				recordData.put("Location", cursor.getString(cursor.getColumnIndex("Location")));
				recordData.put("Vehicle_VIN", cursor.getString(cursor.getColumnIndex("Vehicle_VIN")));
				recordData.put("Speed", cursor.getString(cursor.getColumnIndex("Speed")));
				recordData.put("Total_Engine_Hours", cursor.getString(cursor.getColumnIndex("Total_Engine_Hours")));
				recordData.put("Engine_Hours", cursor.getString(cursor.getColumnIndex("Engine_Hours")));
				recordData.put("PTO", cursor.getString(cursor.getColumnIndex("PTO")));
				recordData.put("Fuel_Level", cursor.getString(cursor.getColumnIndex("Fuel_Level")));
				recordData.put("Total_Idle_Hours", cursor.getString(cursor.getColumnIndex("Total_Idle_Hours")));
				recordData.put("Total_Idle_Fuel_Used", cursor.getString(cursor.getColumnIndex("Total_Idle_Fuel_Used")));
				recordData.put("Seat_Belt", cursor.getString(cursor.getColumnIndex("Seatbelt")));
				recordData.put("Remarks", cursor.getString(cursor.getColumnIndex("Remarks")));
				recordData.put("Trip_Engine_Hours", cursor.getString(cursor.getColumnIndex("Trip_Engine_Hours")));
				recordData.put("ELDManufacture", cursor.getString(cursor.getColumnIndex("ELDManufacture")));
				recordData.put("Origin", cursor.getString(cursor.getColumnIndex("Origin")));
				recordData.put("ELD_ID", cursor.getString(cursor.getColumnIndex("ELD_ID")));
				recordData.put("Odometer", cursor.getString(cursor.getColumnIndex("Odometer")));
				// Dashboard_Odometer is added only for Odometer records and only when the table
				// has that column, so callers must allow for its absence.
				if (recordType.equals("Odometer") &&
						cursor.getColumnIndex("Dashboard_Odometer") != -1) {
					recordData.put("Dashboard_Odometer", cursor.getString(cursor.getColumnIndex("Dashboard_Odometer")));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return recordData;
	}
	
	/**
	 * Reads the vehicle's odometer offset in two steps. attribute_metadata must list
	 * Odometer_Offset for this uuid, and only then is the Vehicle column queried, so an undeclared
	 * column is never selected. Returns 0.0 when the attribute is absent, the row is missing, or
	 * the value is null, empty or unparsable.
	 */
	public double getOdoOffset(String uuid) {
		Cursor cursor = null;
		double odoOffset = 0.0;
		boolean isPropertyAvailable = false;
		try {
			String fetchQuery = "SELECT attributeName FROM attribute_metadata WHERE uuid = ?"
					+ " AND attributeName = 'Odometer_Offset'";
			cursor = dbAdapter.rawQuery(fetchQuery, new String[]{String.valueOf(uuid)});
			if (cursor != null && cursor.getCount() > 0) {
				isPropertyAvailable = true;
			}
			if (cursor != null)
				cursor.close();
		} catch (SQLiteException ignored) { }
		if (appUtil.checkTableExists("Vehicle") && isPropertyAvailable) {
			try {
				String queryString = "SELECT Odometer_Offset FROM Vehicle WHERE deleted != 1 AND uuid = ?";
				try {
					cursor = dbAdapter.rawQuery(queryString, new String[]{String.valueOf(uuid)});
				} catch (SQLiteException ignored) { }
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// An empty string is read as "0"; a non-numeric value throws
					// NumberFormatException, which is caught below and leaves 0.0.
					if (cursor.getString(cursor.getColumnIndex("Odometer_Offset")) != null)
						odoOffset = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Odometer_Offset")).equals("") ?
								"0" : cursor.getString(cursor.getColumnIndex("Odometer_Offset")));
					else
						odoOffset = 0.0;
					cursor.close();
				}
			} catch (NumberFormatException e) { e.printStackTrace(); }
			catch (Exception e) { e.printStackTrace(); }
		}
		if (cursor != null)
			cursor.close();
		return odoOffset;
	}
	
	/**
	 * Uses the same two-step check as getOdoOffset, for Offset_Ratio. A result of 0.0 means no
	 * ratio is set, and calculateAndNormalizeOdometer treats a 0 ratio as no ratio.
	 */
	public double getOffsetRatioValue(String uuid) {
		double offsetRatio = 0.0;
		Cursor cursor = null;
		boolean isPropertyAvailable = false;
		try {
			String fetchQuery = "SELECT attributeName FROM attribute_metadata WHERE uuid = ?"
					+ " AND attributeName = 'Offset_Ratio'";
			cursor = dbAdapter.rawQuery(fetchQuery, new String[]{String.valueOf(uuid)});
			if (cursor != null && cursor.getCount() > 0) {
				isPropertyAvailable = true;
			}
			if (cursor != null)
				cursor.close();
		} catch (SQLiteException ignored) { }
		if (appUtil.checkTableExists("Vehicle") && isPropertyAvailable) {
			try {
				String queryString = "SELECT Offset_Ratio FROM Vehicle WHERE deleted != 1 AND uuid = ?";
				cursor = dbAdapter.rawQuery(queryString, new String[]{String.valueOf(uuid)});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// The value is read with getDouble, so the eight-digit text written by
					// calculateOffsetWithStreamOdo is converted to a number by SQLite.
					offsetRatio = cursor.getDouble(cursor.getColumnIndex("Offset_Ratio"));
				}
			} catch (SQLiteException ignored) {
			} finally {
				try {
					if (cursor != null)
						cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return offsetRatio;
	}
	

	@SuppressLint("NewApi")
	public String calculateOffsetWithStreamOdo(double streamOdo, String reason) {
		boolean createTelemetryRecord = false;
		try {
			String vehicleUUID = appUtil.getSetting(context, "BBUuid", "");
			// The stored offset is read before any update, so the ratio formula below uses the
			// offset that was in effect before this call.
			double originalOdometerOffset = getOdoOffset(vehicleUUID);

			if (reason.equals("Offset")) {
				// New offset = device command odometer minus stream odometer, e.g.
				// odometerCommand_O 125000.0 and streamOdo 124950.5 give 49.5. Stream readings of
				// 0 or less are ignored, nothing is written, and no telemetry record follows.
				if (streamOdo > 0.0) {
					double newOdoOffset = Double.parseDouble(
							decimalFormat_8_digit.format(blackBoxValues.odometerCommand_O - streamOdo));
					logger.info("     New odometer offset Value = " + newOdoOffset);
					updateVehicleOdometerOffset(newOdoOffset, vehicleUUID);
					createTelemetryRecord = true;
				}
			} 
			else if (reason.equals("Offset Ratio")) {
				getOffsetRatioValue(vehicleUUID);
				logger.info("     Calculating Offset Ratio with formula"
						+ " [offsetRatio = Dash board (END) odometer - Start Odometer"
						+ " / ((stream odometer + odometerOffset) - original Odometer)]"
						+ " and values:\n" + "DashBoard(End) Odometer = " + blackBoxValues.endOdo_Command_O
						+ "\n" + "Start Odometer = " + blackBoxValues.startOdo_Command_O + "\n"
						+ "Stream Odometer = " + streamOdo + "\n" + "Odometer Offset = "
						+ decimalFormat_8_digit.format(originalOdometerOffset));
				// Ratio = (end - start) / ((stream + offset) - start): end 1100, start 1000,
				// stream 1070 and offset 10 give 100 / 80 = 1.25. Passing the value through the
				// eight-digit format makes the stored and logged values identical.
				double newOffsetRatioValue = (blackBoxValues.endOdo_Command_O - blackBoxValues.startOdo_Command_O)
						/ ((streamOdo + originalOdometerOffset) - blackBoxValues.startOdo_Command_O);
				try {
					newOffsetRatioValue = Double.parseDouble(decimalFormat_8_digit.format(newOffsetRatioValue));
					logger.info("     Calculated Offset Ratio = " + decimalFormat_8_digit.format(newOffsetRatioValue));
					// The Vehicle row is updated directly and synchronization started. Only
					// SQLException is caught here; other failures reach the outer catch and make
					// the method return reason.
					dbAdapter.execSQL("UPDATE Vehicle SET Offset_Ratio = '"
						+ decimalFormat_8_digit.format(newOffsetRatioValue) + "' WHERE uuid = '" + vehicleUUID + "'");
					SynchronizationComponent.getInstance().startSynchronization();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				logger.info("     Updated Offset Ratio value in Vehicle Record......");
				createTelemetryRecord = true;
			}

			// The Odometer telemetry record is written only when one of the two modes actually
			// updated the vehicle. Its units are recomputed from the current rule name rather than
			// taken from the fields set in the constructor.
			if (!reason.isEmpty() && createTelemetryRecord) {
				String ruleName = appUtil.getSetting(context, "rulename", "");
				String fuelUnitValue, mileageUnitValue;
				if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
					fuelUnitValue = "Units Liter";
					mileageUnitValue = "Km/h";
				} else {
					fuelUnitValue = "Units Gal";
					mileageUnitValue = "Mi/h";
				}
				Logger logger = LoggerFactory.getLogger("BB_LOGS");
				appUtil.createTelemetryRecord(context, "Odometer", "", mileageUnitValue, fuelUnitValue,
						"Auto", "", logger);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return reason;
		}
		return "";
	}
	
	/**
	 * Writes the offset as an eight-digit string into the Vehicle row for vUUID and then starts
	 * synchronization; an SQLException is logged and synchronization is skipped.
	 */
	public void updateVehicleOdometerOffset(double newOdometerOffset, String vUUID) {
		try {
			dbAdapter.execSQL("UPDATE Vehicle SET Odometer_Offset = '"
					+ decimalFormat_8_digit.format(newOdometerOffset) + "' WHERE uuid = '" + vUUID + "'");
			logger.info("Updated Vehicle Record with Odometer Offset    = "
					+ decimalFormat_8_digit.format(newOdometerOffset));
			SynchronizationComponent.getInstance().startSynchronization();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Show confirm odometer dialog
	 */
	public void showOdometerConfirmDialog(double newOdometerValue, String odometerUnit) {
		// Differs from the non-OBD-II variant only in its ConfirmType (Odometer versus
		// ConfirmOdometerOffset); the value travels as a Double.toString string, e.g. 12345.6
		// becomes "12345.6".
		logger.info("    Odometer Confirm Dialog---");
		Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
		bbDialogIntent.putExtra("Odometer", Double.toString(newOdometerValue));
		bbDialogIntent.putExtra("ConfirmType", "Odometer");
		bbDialogIntent.putExtra("OdoUnit", odometerUnit);
		bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(bbDialogIntent);
	}

	/**
	 * Show confirm odometer offset dialog for Non-ODBII devices
	 */
	public void showNonODBIIOdometerConfirmDialog(double newOdometerValue, String odometerUnit) {
		logger.info("    Non-ODBII Odometer Confirm Dialog---");
		Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
		bbDialogIntent.putExtra("Odometer", Double.toString(newOdometerValue));
		bbDialogIntent.putExtra("ConfirmType", "ConfirmOdometerOffset");
		bbDialogIntent.putExtra("OdoUnit", odometerUnit);
		bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(bbDialogIntent);
	}
	
	/*
	 * Dialog for invalid VIN
	 * */
	public void showInvalidVINDialog() {
		// Exceptions from launching this dialog are logged and swallowed, unlike the VIN confirm
		// and odometer dialogs, which let them propagate.
		try {
			Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
			bbDialogIntent.putExtra("ConfirmType", "InvalidVIN");
			bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bbDialogIntent);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	// Dialog for VIN mismatch
	public void showVIN_MismatchDialog(String BBVehicleName, String blackBoxVIN) {
		try {
			Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
			bbDialogIntent.putExtra("ConfirmType", "VIN_Mismatch");
			bbDialogIntent.putExtra("VehicleName", BBVehicleName);
			bbDialogIntent.putExtra("BB_VIN", blackBoxVIN);
			// The locked VIN from settings goes in as VehicleVIN beside the device VIN in BB_VIN,
			// so the dialog receives both sides of the mismatch.
			bbDialogIntent.putExtra("VehicleVIN", appUtil.getSetting(context, "VINTOLOCK", ""));
			bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bbDialogIntent);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Looks only at the newest DriverLog row by Start. When its Time_Code is Personal Conveyance,
	 * it sets ELDType to PC and stores that row's start in ELD_PC_Date, which
	 * isELDStateChangeBeforeReset later reads. Other statuses leave both settings untouched.
	 */
	public void getLastELD_Status() {
		String currentStatus = "", currentDate = "";
		Cursor cursor;
		try {
			if (appUtil.checkTableExists("DriverLog")) {
				String queryStr = "SELECT Time_Code, Start FROM DriverLog WHERE deleted != 1"
						+ " ORDER BY Start DESC LIMIT 1";
				cursor = dbAdapter.rawQuery(queryStr, null);
				// moveToFirst runs before the count check; on an empty result it returns false and
				// the count check then skips the read.
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					currentStatus = cursor.getString(0);
					currentDate = cursor.getString(1);
					if (currentStatus != null && currentStatus.equals("Personal Conveyance")) {
						appUtil.setSetting(context, "ELDType", "PC");
						appUtil.setSetting(context, "ELD_PC_Date", currentDate);
					}
				}
				cursor.close();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Returns true when no personal conveyance date is stored, or when that date is at or before
	 * the FirstLogDateAfterReset setting. A later date returns false, and any parse failure also
	 * yields false because the flag starts false.
	 */
	public boolean isELDStateChangeBeforeReset() {
		boolean eldStatePCBeforeAR = false;
		try {
			String ELD_PC_Date = appUtil.getSetting(context, "ELD_PC_Date", "");
			if (!ELD_PC_Date.equals("")) {
				String lastARTimeStr = appUtil.getSetting(context, "FirstLogDateAfterReset", "");
				DateTime lastARDateTime = new DateTime(lastARTimeStr)
						.withZone(DateTimeZone.forID("GMT"));
				DateTime ELD_PC_DateTime = new DateTime(ELD_PC_Date);
				if (ELD_PC_DateTime.isBefore(lastARDateTime) || ELD_PC_DateTime.isEqual(lastARDateTime)) {
					eldStatePCBeforeAR = true;
				}
			} else {
				eldStatePCBeforeAR = true;
			}
		} catch (Exception e) { e.printStackTrace(); }
		return eldStatePCBeforeAR;
	}
	
	/**
	 * Estimates trip engine hours for devices that report none. The window starts at the first
	 * duty status after the last reset, or at midnight GMT today if there is none. The trip time
	 * is the time elapsed since the newest ELD Start or Ignition On record in that window.
	 */
	private double calculateTripEngineHours() {
		double tripEngineHours = 0.0;
		try {
			String timezone = appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_");
			timezone = appUtil.getTimeZoneId(timezone);
			Calendar eldCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));

			// previousMainReset is optional; an empty setting passes null to AlertCalculation as
			// the previous reset.
			String previousMainReset = appUtil.getSetting(context, "previousMainReset", "");
			String ownerName = appUtil.getSetting(context, "OWNER ", "");
			String selectedRule = appUtil.getSetting(context, "rule", "");
			RulesetInfo ruleSet;
			// A RulesetInfo failure is logged and tolerated, and null is then passed to
			// AlertCalculation as the rule set.
			try {
				String ruleName = appUtil.getSetting(context, "rulename", "");
				ruleSet = RulesetInfo.getInstance(ruleName, selectedRule, context);
			} catch (Exception e) {
				e.printStackTrace();
				ruleSet = null;
			}
			DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
					.withZone(DateTimeZone.forID("GMT"));
			DateTime currentDateTime = new DateTime().withZone(DateTimeZone.forID("GMT"));
			DriverLogsCache dlCache = new DriverLogsCache(ownerName, context, true);
			dlCache.setTimeZone(timezone);
			// The driver-log cache is filled for the current month and year in the driver's zone,
			// with 45 as the first argument, before AlertCalculation reads from it.
			dlCache.generateDriverLogCacheWithMonthDataForSummary(45, eldCalendar.get(Calendar.MONTH) + 1,
					eldCalendar.get(Calendar.YEAR));
			logger.info("    Previous Main reset date >>>>" + previousMainReset);
			DateTime previousResetDateTime = null;
			if (previousMainReset != null && !previousMainReset.equals("")) {
				previousResetDateTime = new DateTime(previousMainReset);
			}
			AlertCalculation alertCalculation = new AlertCalculation(dlCache, ruleSet,
					timezone, previousResetDateTime,
					SharedPrefUtil.getBoolean(context, "defaultSliderValue", false));
			DateTime lastResetDateTime = alertCalculation.dateOfFirstDutyStatusAfterResetForDay(currentDateTime);
			logger.info("    Last Reset End Date >>>>" + lastResetDateTime);
			DateTime lastResetDate;
			if (lastResetDateTime == null) {
				// With no reset found, the window starts at midnight of the current GMT day.
				lastResetDate = new DateTime(currentDateTime).withTime(0, 0, 0, 0);
			} else {
				lastResetDate = new DateTime(lastResetDateTime, DateTimeZone.forID("GMT"));
			}
			logger.info("    Previous Reset Date >>>>" + lastResetDate);

			String queryStr = "SELECT Date, Type FROM Telemetry WHERE deleted != 1"
					+ " AND DATE(Date) >= DATE('" + lastResetDate
					+ "') AND Type IN ('ELD Start', 'Ignition On', 'Ignition Off') ORDER BY Date DESC LIMIT 1";
			Cursor ignitionCursor = dbAdapter.rawQuery(queryStr, null);
			long diffSeconds = 0;
			if (ignitionCursor != null) {
				if (ignitionCursor.getCount() > 0) {
					ignitionCursor.moveToFirst();
					try {
						String recordType = ignitionCursor.getString(ignitionCursor.getColumnIndex("Type"));
						// Dates must match the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern; any other
						// format throws, is logged, and leaves the trip time at 0.
						DateTime ignitionTime = new DateTime(dateFormat
								.parseDateTime(ignitionCursor.getString(ignitionCursor.getColumnIndex("Date"))));
						if (recordType.equals("Ignition On") || recordType.equals("ELD Start")) {
							diffSeconds = (currentDateTime.getMillis() - ignitionTime.getMillis()) / 1000;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				ignitionCursor.close();
			}
			// The result is hours.minutes, not decimal hours: 5430 seconds gives 1 hour 30
			// minutes, formatted "1.30" and parsed to 1.3. A negative difference, from a record
			// dated after now, leaves 0.
			if (diffSeconds > 0) {
				long hours = diffSeconds / 3600;
				long mins = (diffSeconds % 3600) / 60;
				tripEngineHours = Double.parseDouble(String.format(Locale.US, "%d.%02d", hours, mins));
			}
		} catch (Exception e) { e.printStackTrace(); }
		return tripEngineHours;
	}

	/**
	 * Without an ELD or AOBRD subscription, the connection is marked Disconnected and nothing is
	 * sent; an Error telemetry record is added only when the ELD setting is "true". Otherwise the
	 * current BlackBoxValues snapshot is broadcast to the UI, mirrored into curr* settings and
	 * handed to BBTriggerService.
	 */
	public void sendDataToTrigger() {
		if (!appUtil.isELDSubscription() && !appUtil.isAOBRDSubscription()) {
			String subscription = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
			logger.error("    No longer " + subscription + " Subscription.");
			appUtil.setSetting(context, "STATUS", "Disconnected");
			blackBoxValues.isConnected = false;
			if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
				String message = "No longer " + subscription + " Subscription.";
				appUtil.createTelemetryRecord(context, "Error", message,
						mileageUnit, odometerUnit, "Auto", "", logger);
			}
		} else {
			// Passive data keeps whatever trip hours are already stored. For live data, trip hours
			// are estimated only when the device reports neither total nor engine hours; any
			// reported engine hours reset trip hours to 0.
			if (!blackBoxValues.isPassiveData) {
				if (blackBoxValues.totalEngineHours == 0 && blackBoxValues.engineHours == 0) {
					blackBoxValues.tripEngineHours = calculateTripEngineHours();
					logger.info("Calculated Trip Engine Hours = " + blackBoxValues.tripEngineHours);
				}
				else blackBoxValues.tripEngineHours = 0.0;
			}

			// The intent is passed directly to doWakefulWork below rather than being sent through
			// the system.
			Intent intent = new Intent();
			intent.putExtra("bbDate", blackBoxValues.blackBoxDate);
			// The VIN extra is the trimmed locked VIN from settings; the device's own VIN goes
			// separately as BlackBoxVIN and only when it is non-empty.
			intent.putExtra("VIN", appUtil.getSetting(context, "VINTOLOCK", "").trim());
			intent.putExtra("VS", blackBoxValues.vehicleSpeed);
			intent.putExtra("odometer", blackBoxValues.odometer);
			intent.putExtra("totalEngineHours", blackBoxValues.totalEngineHours);
			intent.putExtra("engineHours", blackBoxValues.engineHours);
			intent.putExtra("tripEngineHours", blackBoxValues.tripEngineHours);
			intent.putExtra("PTO", blackBoxValues.PTO);
			intent.putExtra("fuelLevel", blackBoxValues.fuelLevel);
			intent.putExtra("totalFuelUsed", blackBoxValues.totalFuelUsed);
			intent.putExtra("totalIdleHours", blackBoxValues.totalIdleHours);
			intent.putExtra("totalIdleFuelUsed", blackBoxValues.totalIdleFuelUsed);
			intent.putExtra("seatBelt", blackBoxValues.isSeatBelt);
			intent.putExtra("ptoStatus", blackBoxValues.isPtoStatus);
			intent.putExtra("compassBearing", blackBoxValues.vehicleDir);
			intent.putExtra("isPassiveData", blackBoxValues.isPassiveData);
			intent.putExtra("EventType", blackBoxValues.triggerEvent);
			intent.putExtra("EldManufacture", blackBoxValues.eldManufacture);
			
			if (blackBoxValues.VIN != null && !blackBoxValues.VIN.equals(""))
				intent.putExtra("BlackBoxVIN", blackBoxValues.VIN);

			// When the device date is null, currbbDate keeps the value from the previous call.
			if (blackBoxValues.blackBoxDate != null)
				appUtil.setSetting(context, "currbbDate", blackBoxValues.blackBoxDate);

			appUtil.sendBroadcast("fragmentupdater");
			appUtil.setSetting(context, "currVIN", appUtil.getSetting(context, "VINTOLOCK", "").trim());
			appUtil.setSetting(context, "currVS", Double.toString(blackBoxValues.vehicleSpeed));
			appUtil.setSetting(context, "currodometer", Double.toString(blackBoxValues.odometer));
			appUtil.setSetting(context, "currtotalEngineHours", Double.toString(blackBoxValues.totalEngineHours));
			appUtil.setSetting(context, "currengineHours", Double.toString(blackBoxValues.engineHours));
			appUtil.setSetting(context, "currtripEngineHours", Double.toString(blackBoxValues.tripEngineHours));
			appUtil.setSetting(context, "currPTO", Double.toString(blackBoxValues.PTO));
			appUtil.setSetting(context, "currfuelLevel", Double.toString(blackBoxValues.fuelLevel));
			appUtil.setSetting(context, "currtotalFuelUsed", Double.toString(blackBoxValues.totalFuelUsed));
			appUtil.setSetting(context, "currtotalIdleHours", String.valueOf(blackBoxValues.totalIdleHours));
			appUtil.setSetting(context, "currtotalIdleFuelUsed", String.valueOf(blackBoxValues.totalIdleFuelUsed));
			appUtil.setSetting(context, "currseatBelt", Boolean.toString(blackBoxValues.isSeatBelt));

			// The trigger service is built once and reused; a failure is logged and does not undo
			// the settings already written above.
			try {
				if (bt == null)
					bt = new BBTriggerService(context);
				bt.doWakefulWork(intent);
			} catch (Exception e) {
				logger.error("    Exception " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets Ignition On
	 */
	public void setIgnitionOn() {
		// Acts only on a transition from off to on, so repeated calls while the ignition is on do
		// nothing. ELDType is restored from ELDTypePrev, saved by setIgnitionOff, and ELDTypePrev
		// is then reset to ELD.
		if (blackBoxValues.isIgnitionOff) {
			String subscriptionType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
			appUtil.showToastMessage("Ignition On.", 0);
			blackBoxValues.isIgnitionOff = false;
			logger.info("     " + subscriptionType + " Ignition On----------");
			appUtil.setSetting(context, "ELDType", appUtil.getSetting(context, "ELDTypePrev", "ELD"));
			appUtil.setSetting(context, "ELDTypePrev", "ELD");
			appUtil.sendBroadcast("refreshELD");
			String message = subscriptionType + " - Ignition On";
			appUtil.createTelemetryRecord(context, "Ignition On", message,
					mileageUnit, odometerUnit, "Auto", "", logger);
		}
	}

	/**
	 * Sets Ignition OFF
	 */
	public void setIgnitionOff() {
		// Acts only on a transition from on to off. The current ELDType is saved to ELDTypePrev
		// first so setIgnitionOn can restore it, then replaced with an Ignition Off label that
		// depends on the ELD setting.
		if (!blackBoxValues.isIgnitionOff) {
			String subscriptionType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
			blackBoxValues.isIgnitionOff = true;
			appUtil.showToastMessage("Ignition Off.", 0);
			logger.info("     " + subscriptionType + " Ignition Off----------");
			logger.info("    ----- Trigger for ------ Ignition Off");
			appUtil.setSetting(context, "ELDTypePrev", appUtil.getSetting(context, "ELDType", "ELD"));
			if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
				appUtil.setSetting(context, "ELDType", "ELD - Ignition Off");
			} else {
				appUtil.setSetting(context, "ELDType", "Ignition Off");
			}
			showTurnOnVehicleDialog();
			logger.info("     Vehicle Speed = " + blackBoxValues.vehicleSpeed);
			logger.info("     Send Data to Trigger----------");
			// Speed is forced to 0 before sendDataToTrigger, so the last sample sent for this
			// ignition cycle reports a stopped vehicle.
			blackBoxValues.vehicleSpeed = 0;
			sendDataToTrigger();
			String message = subscriptionType + " - Ignition OFF";
			appUtil.createTelemetryRecord(context, "Ignition Off", message,
					mileageUnit, odometerUnit, "Auto", "", logger);
		}
	}
	
	/**
	 * Handles a disconnect
	 */
	public void processDisconnect() {
		try {
			// The disconnect sound plays only while STATUS is still Connected, so this check must
			// run before STATUS is overwritten below; a second call finds Disconnected and plays
			// nothing.
			if (appUtil.getSetting(context, "STATUS", "").equals("Connected")) {
				new Data.Builder()
						.putString("type", "Disconnected")
						.putString("subscription", appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD")
						.build();
				((GlobalData) context.getApplicationContext()).playSound("Disconnected",
						appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		blackBoxValues.isConnected = false;
		appUtil.setSetting(context, "STATUS", "Disconnected");
		appUtil.setSetting(context, "ELD", "");
		// The odometer is formatted once with df, and the same string goes into the off-duty
		// dialog.
		String odometer = df.format(blackBoxValues.odometer);
		String subscriptionType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
		blackBoxValues.isPassiveData = false;
		logger.info("Creating 'ELD Stop' Telemetry record with Odometer = " + odometer);
		String message = "The BlueTooth had been disconnected.";
		appUtil.createTelemetryRecord(context, "ELD Stop", message,
				mileageUnit, odometerUnit, "Auto", "", logger);
		// Total engine hours are written to the Vehicle row only when the device reported some;
		// addNewColumn runs first so the column exists before the UPDATE.
		if (blackBoxValues.totalEngineHours > 0.0) {
			try {
				String uuid = appUtil.getSetting(context, "BBUuid", "");
				CommonData commonData = new CommonData(context);
				commonData.addNewColumn("Vehicle", "Total_Engine_Hours", uuid, "STRING",
						"Text", "0", "1", "1", true);

				dbAdapter.execSQL("UPDATE Vehicle SET Total_Engine_Hours = '"
						+ decimalFormat_8_digit.format(blackBoxValues.totalEngineHours)
						+ "' WHERE uuid = '" + uuid + "'");
				SynchronizationComponent.getInstance().startSynchronization();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// A Driving status is first closed with an automatic On Duty record and a chart reload
		// before the off-duty prompt. An On Duty status only gets the prompt, and any other status
		// gets neither.
		String currentDriverLog = currentDriverLog();
		if (currentDriverLog.equals("Driving")) {
			CommonData commonData = new CommonData(context);
			commonData.createDriverLogRecord("On Duty", odometer, "Auto");
			commonData.reloadChartData();
			showOffDutyDialog(odometer);
		} else if (currentDriverLog.equals("On Duty")) {
			showOffDutyDialog(odometer);
		}
		appUtil.showToastMessage("Not Connected to " + subscriptionType + " Plug-in!", 0);
	}

	/**
	 * Actions on disconnect
	 */
	public void actions_OnDisconnect() {
		// Applies the same state changes as the message overload but plays no sound and sends no
		// broadcast. Any exception is swallowed without logging.
		try {
			appUtil.setSetting(context, "STATUS", "Disconnected");
			appUtil.setSetting(context, "connect", "No");
			blackBoxValues.isConnected = false;
			blackBoxValues.isELDFullState = true;
			String connType = appUtil.getSetting(context, "ConnectionType", "BLE");
			// The ELD setting decides the record: ELD Stop with a connection-lost message when it
			// is "true", otherwise an Error record; only the ELD branch clears isODBII.
			if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
				String subscriptionType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
				
				if (!connType.equals("Serial Port")) {
					appUtil.setSetting(context, "BluetoothDisconnect", "true");
				}

				String message = subscriptionType + " Connected status is lost.";
				appUtil.createTelemetryRecord(context, "ELD Stop", message,
						mileageUnit, odometerUnit, "Auto", "", logger);
				blackBoxValues.isODBII = false;
			} else {
				String message = "The BlueTooth had been disconnected.";
				appUtil.createTelemetryRecord(context, "Error", message,
						mileageUnit, odometerUnit, "Auto", "", logger);
			}
			// When the driver is Driving, an automatic On Duty record is created and a Vehicle
			// Stopped history entry is written with the last known odometer, speed, device date
			// and VIN. Its speed unit follows the current rule name.
			if (currentDriverLog().equals("Driving")) {
				String ruleName = appUtil.getSetting(context, "rulename", "");
				CommonData commonData = new CommonData(context);
				commonData.createDriverLogRecord("On Duty", Double.toString(blackBoxValues.odometer), "Auto");
				commonData.reloadChartData();
				String odoUnit = "Mi/h";
				if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
					odoUnit = "Km/h";
				}
				logger.info("     Creating History Record (Vehicle Stopped) -------");
				commonData.createHistoryWithType("Vehicle Stopped", blackBoxValues.odometer,
						blackBoxValues.vehicleSpeed, odoUnit, blackBoxValues.blackBoxDate,
						blackBoxValues.VIN, "");
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Actions on disconnect, with an optional message for the telemetry record
	 */
	public void actions_OnDisconnect(String message) {
		// Follows the flow of the no-argument overload, adding the disconnect sound (only while
		// STATUS is still Connected) and, for non-serial links, a link-loss broadcast. message
		// replaces the default telemetry text; null or empty falls back to the default for the
		// record type.
		try {
			if (appUtil.getSetting(context, "STATUS", "").equals("Connected")) {
				new Data.Builder()
						.putString("type", "Disconnected")
						.putString("subscription", appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD")
						.build();
				((GlobalData) context.getApplicationContext()).playSound("Disconnected",
						appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			appUtil.setSetting(context, "STATUS", "Disconnected");
			appUtil.setSetting(context, "connect", "No");
			blackBoxValues.isConnected = false;
			blackBoxValues.isELDFullState = true;
			String connType = appUtil.getSetting(context, "ConnectionType", "BLE");
			if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
				String subscriptionType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
				
				if (!connType.equals("Serial Port")) {
					appUtil.setSetting(context, "BluetoothDisconnect", "true");
					
					Intent intent = new Intent();
					// This broadcast reuses the system action for a Bluetooth link loss. The
					// platform may refuse it, and the disconnect handling below still runs.
					intent.setAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
					try {
						context.sendBroadcast(intent);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}

				if (message == null || message.equals("")) {
					message = subscriptionType + " Connected status is lost.";
				}
				appUtil.createTelemetryRecord(context, "ELD Stop", message,
						mileageUnit, odometerUnit, "Auto", "", logger);
				blackBoxValues.isODBII = false;
			} else {
				if (message == null || message.equals("")) {
					message = "The BlueTooth had been disconnected.";
				}
				appUtil.createTelemetryRecord(context, "Error", message,
						mileageUnit, odometerUnit, "Auto", "", logger);
			}
			if (currentDriverLog().equals("Driving")) {
				String ruleName = appUtil.getSetting(context, "rulename", "");
				CommonData commonData = new CommonData(context);
				commonData.createDriverLogRecord("On Duty", Double.toString(blackBoxValues.odometer), "Auto");
				commonData.reloadChartData();
				String odoUnit = "Mi/h";
				if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
					odoUnit = "Km/h";
				}
				logger.info("     Creating History Record (Vehicle Stopped) -------");
				commonData.createHistoryWithType("Vehicle Stopped", blackBoxValues.odometer,
						blackBoxValues.vehicleSpeed, odoUnit, blackBoxValues.blackBoxDate,
						blackBoxValues.VIN, "");
			}
		} catch (Exception e) { }
	}

	/**
	 * @return current status from Driver log
	 */
	public String currentDriverLog() {
		// Returns Type_Driver_Log of the newest DriverLog row, ordered through Datetime(Start)
		// rather than the raw text. Returns "" when the table is missing or empty, or the query
		// fails.
		String driverLogType = "";
		try {
			if (appUtil.checkTableExists("DriverLog")) {
				String queryString = "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1"
						+ "  ORDER BY Datetime(Start) DESC LIMIT 1";
				Cursor cursor = dbAdapter.rawQuery(queryString, null);
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					driverLogType = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) { e.printStackTrace(); }
		return driverLogType;
	}

	/**
	 * Shows the off duty prompt
	 */
	public void showOffDutyDialog(String odometer) {
		try {
			Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
			bbDialogIntent.putExtra("Odometer", odometer);
			bbDialogIntent.putExtra("ConfirmType", "OffDutyRecord");
			bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bbDialogIntent);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Dialog Box for the download data process
	 */
	public void showDownloadDataProcessDialog() {
		Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
		bbDialogIntent.putExtra("ConfirmType", "DownloadDataPrompt");
		bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(bbDialogIntent);
	}

	public void showUpdateOdoDisallowedDialog() {
		this.appUtil.sendBroadcast("refreshELD");
		Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
		bbDialogIntent.putExtra("ConfirmType", "UpdateOdoDisallow");
		bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(bbDialogIntent);
	}

	public boolean isValidVin(String vin) {
        // A VIN needs at least 17 characters and no uppercase I, O or Q; longer strings pass and
        // lowercase letters are not checked, so a 16-character string fails while a 17-character
        // one containing a lowercase i passes.
        if (Utils.isEmpty(vin) || vin.length() < 17) return false;
        else if (vin.contains("I") || vin.contains("O") || vin.contains("Q")) return false;
        return true;
    }
	
	/**
	 * Each character becomes its uppercase hex code without zero padding, separated by single
	 * spaces: "AB" gives "41 42", a newline gives "A", and an empty string gives "".
	 */
	public String asciiToHex(String x) {
	    char[] chars = x.toCharArray();
	    StringBuffer hex = new StringBuffer();
	    for (int i = 0; i < chars.length; i++) {
	        hex.append(Integer.toHexString((int) chars[i]).toUpperCase(Locale.US));
	        if (i+1 < chars.length) hex.append(" ");
	    }
	    return hex.toString();
	}

	/**
	 * Returns odometer from driver logs or inspections
	 */
	public double getOdometerFromDriverLogsOrInspections(boolean ignoreInspection) {
		// Looks back three days from now in UTC and returns the odometer of whichever is newer,
		// the latest driver log or the latest inspection linked to the current vehicle.
		// ignoreInspection, or a missing inspection table, returns the driver-log odometer, and 0
		// is returned when neither source has a row.
		double logOdo = 0, inspectionOdo = 0;
		double recentOdo = 0;
		DateTime driverLogDate = null, inspectionRecordDate = null;
		try {
			DateTime currentDate = new DateTime(DateTimeZone.forID("UTC"));
			DateTime previousDate = currentDate.minusDays(3);
			if (appUtil.checkTableExists("DriverLog")) {
				String queryStr = "SELECT Type_Driver_Log, Start, Odometer FROM DriverLog WHERE deleted != 1"
						+ " AND Start >= '" + previousDate + "' AND Start <= '" + currentDate
						+ "' ORDER BY Start DESC LIMIT 1 ";
				Cursor cursor = dbAdapter.rawQuery(queryStr, null);
				if (cursor != null && cursor.moveToFirst()) {
					driverLogDate = new DateTime(cursor.getString(cursor.getColumnIndex("Start")));
					logOdo = cursor.getDouble(cursor.getColumnIndex("Odometer"));
					cursor.close();
				}
				logger.info("     Recent DriverLog Date     = " + driverLogDate);
				logger.info("     Recent DriverLog Odometer     = " + logOdo);
			}
			if (!ignoreInspection && appUtil.checkTableExists("IDDLInspection")) {
				String vehicleUUID = appUtil.getSetting(context, "BBUuid", "");
				String queryStr = "SELECT * FROM IDDLInspection WHERE deleted != 1"
						+ " AND Date >= '" + previousDate + "' AND Date <= '" + currentDate
						+ "' AND links LIKE ? ORDER BY Date DESC LIMIT 1 ";
				// The inspection must contain the vehicle uuid anywhere in its links text, matched
				// with LIKE '%uuid%'.
				Cursor cursor = dbAdapter.rawQuery(queryStr, new String[]{"%" + vehicleUUID + "%"});
				if (cursor != null && cursor.moveToFirst()) {
					String inspectionType = cursor.getString(cursor.getColumnIndex("Type"));
					inspectionRecordDate = new DateTime(cursor.getString(cursor.getColumnIndex("Date")));
					// Pre-trip inspections carry their reading in Start_odometer; every other
					// inspection type uses Odometer.
					if (inspectionType.equals("Pre-trip")) {
						inspectionOdo = cursor.getDouble(cursor.getColumnIndex("Start_odometer"));
					} else {
						inspectionOdo = cursor.getDouble(cursor.getColumnIndex("Odometer"));
					}
					recentOdo = inspectionOdo;
					logger.info("     Recent Inspection Type     = " + inspectionType);
					cursor.close();
				}
				// The inspection value survives only when it is strictly newer than the driver
				// log; otherwise recentOdo is cleared here and set from the log below only when
				// the log is strictly newer.
				if (driverLogDate != null && inspectionRecordDate != null) {
					if (!inspectionRecordDate.isAfter(driverLogDate)) {
						recentOdo = 0;
					}
				}
				if (inspectionRecordDate != null) {
					logger.info("     Recent Inspection Date     = " + inspectionRecordDate);
					logger.info("     Recent Inspection Odometer     = " + inspectionOdo);
				}
			}
		} catch (Exception e) {
			// An exception returns whatever had been chosen so far, skipping the date comparison
			// below.
			e.printStackTrace();
			return recentOdo;
		}
		if (inspectionRecordDate == null) {
			recentOdo = logOdo;
		} else if (driverLogDate != null) {
			if (driverLogDate.isAfter(inspectionRecordDate)) {
				recentOdo = logOdo;
			}
		}
		return recentOdo;
	}

	/**
	 * Uses the same three-day window and driver-log query as the inspection variant, compared
	 * against the newest Odometer telemetry record. Telemetry wins when there is no driver log in
	 * the window or when it is strictly newer. Otherwise the driver-log odometer is returned,
	 * including when the Telemetry table does not exist.
	 */
	public double getOdometerFromDriverLogsOrTelemetry() {
		double logOdo = 0, telemetryOdo = 0;
		DateTime driverLogDate = null, telemetryCalDate = null;
		try {
			DateTime currentDate = new DateTime(DateTimeZone.forID("UTC"));
			DateTime previousDate = currentDate.minusDays(3);
			if (appUtil.checkTableExists("DriverLog")) {
				String queryStr = "SELECT Type_Driver_Log, Start, Odometer FROM DriverLog WHERE deleted != 1"
						+ " AND Start >= '" + previousDate + "' AND Start <= '" + currentDate
						+ "' ORDER BY Start DESC LIMIT 1 ";
				Cursor cursor = dbAdapter.rawQuery(queryStr, null);
				if (cursor != null && cursor.moveToFirst()) {
					driverLogDate = new DateTime(cursor.getString(cursor.getColumnIndex("Start")));
					logOdo = cursor.getDouble(cursor.getColumnIndex("Odometer"));
					cursor.close();
				}
				logger.info("     Recent DriverLog Date     = " + driverLogDate);
				logger.info("     Recent DriverLog Odometer     = " + logOdo);
			}
			if (appUtil.checkTableExists("Telemetry")) {
				String queryStr = "SELECT * FROM Telemetry WHERE deleted != 1"
						+ " AND Type = 'Odometer' AND Date >= '" + previousDate
						+ "' AND Date <= '" + currentDate + "' ORDER BY Date DESC LIMIT 1 ";
				Cursor cursor = dbAdapter.rawQuery(queryStr, null);
				if (cursor != null && cursor.moveToFirst()) {
					telemetryCalDate = new DateTime(cursor.getString(cursor.getColumnIndex("Date")));
					// When the table has a Dashboard_Odometer column, that column is read in
					// preference to Odometer.
					if (cursor.getColumnIndex("Dashboard_Odometer") != -1) {
						telemetryOdo = cursor.getDouble(cursor.getColumnIndex("Dashboard_Odometer"));
					} else {
						telemetryOdo = cursor.getDouble(cursor.getColumnIndex("Odometer"));
					}
					cursor.close();
				}
				logger.info("     Recent Telemetry Date     = " + telemetryCalDate);
				logger.info("     Recent Telemetry Odometer     = " + telemetryOdo);
				// With no driver log this returns the telemetry value, which is 0 when telemetry
				// had no row either.
				if (driverLogDate == null)
					return telemetryOdo;
				if (telemetryCalDate != null && telemetryCalDate.isAfter(driverLogDate))
					return telemetryOdo;
			}
		} catch (Exception e) { e.printStackTrace(); }
		return logOdo;
	}

	/**
	 * Shows the go on duty prompt
	 */
	public void showOnDutyDialog(String odometer) {
		try {
			Intent bbDialogIntent = new Intent(context, BBDialogActivity.class);
			bbDialogIntent.putExtra("Odometer", odometer);
			bbDialogIntent.putExtra("ConfirmType", "GoOnDutyPrompt");
			bbDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bbDialogIntent);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Creates a Diagnostic telemetry record with code 'E' while the ignition is on
	 */
	public void validateEngineCompliance() {
        try {
            // The record carries the full current BlackBoxValues snapshot, including the passive
            // flag; with ignition off nothing is written.
            if (!blackBoxValues.isIgnitionOff) {
			String message = "The " + (appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD") + " Plug-In did not provide a speed.";
			appUtil.createTelemetryRecord(context, "Diagnostic", message, "", mileageUnit, fuelUnit,
					blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed,
					blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed,
					blackBoxValues.totalEngineHours, blackBoxValues.engineHours,
					blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel,
					blackBoxValues.totalIdleHours, blackBoxValues.isPtoStatus,
					blackBoxValues.isSeatBelt, "Auto", "E",
					blackBoxValues.eldManufacture, logger);
            }
        } catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Works out the action and odometer values from the stream odometer, the stored original
	 * odometer, offset, offset ratio and the dashboard (end) odometer.
	 */
	public Result calculateAndNormalizeOdometer(double odometerCommand_O, double originalOdometer,
												double odometerOffset,
												double offsetRatio, double endOdoCommandO,
												boolean isStream, boolean isNormalized) {

		// The adjusted stream odometer is the device value plus the stored offset, rounded to two
		// decimals with US symbols: 1000.004 + 5 gives 1005.00. Below, values within 0.01 count as
		// equal and comparisons use this rounded value, while the ratio and offset helpers use the
		// raw odometerCommand_O.
		double streamKm = odometerCommand_O + odometerOffset;
		String roundedStr = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(streamKm);
		double roundedValue = Double.parseDouble(roundedStr);

		// A Result is returned on every path; each branch fills action, odometers, offset and a
		// case label through one helper.
		Result result = new Result();

		if (isStream) {
			if (isNormalized) {
				if (originalOdometer > 0) {
					// Normalized stream reading that differs from the stored original: an end
					// odometer that differs from the raw device value applies the ratio when one
					// is set. An end equal to it, or no end, gives WithRatio case 9 Or 11, which
					// keeps the rounded value when the ratio is 0.
					if (roundedValue != originalOdometer && !(Math.abs(originalOdometer - roundedValue) <= 0.01)) {
						if (endOdoCommandO != 0 && endOdoCommandO != odometerCommand_O &&
								!(Math.abs(endOdoCommandO - odometerCommand_O) <= 0.01)) {
							if (offsetRatio != 0) {
								result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
							} else {
								result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
							}
						} else {
							result = withRatio(result, "9 Or 11", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
						}
					} else if (endOdoCommandO != 0 && endOdoCommandO != roundedValue &&
							!(Math.abs(endOdoCommandO - roundedValue) <= 0.01)) {
						if (offsetRatio != 0) {
							result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
						} else {
							result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
						}
					} else {
						// The reading matches the original and no differing end odometer is set,
						// giving plain NormalOperation, case 6 Or 8.
						result = normalOperation(result, "6 Or 8", roundedValue, originalOdometer, odometerOffset);
					}
				} else if (offsetRatio != 0) {
					// Without a stored original there is nothing to compare against, so only the
					// presence of a ratio decides.
					result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
				} else {
					result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
				}
			} else {
				// First normalisation with no stored original. A rounded reading below 10 is never
				// adopted: without an end odometer the result asks for a prompt (case 1,
				// calculated 0), and with one it auto-updates to the end value (case 2).
				if (originalOdometer == 0) {
					// unnormalized, originalOdometer = 0
					if (roundedValue < 10) {
						if (endOdoCommandO == 0) {
							result = showPrompt(result, "1", 0.0, originalOdometer, odometerOffset);
						} else {
							result = autoUpdateOdometer(result, "2", roundedValue, odometerOffset, endOdoCommandO);
						}
					} else if (endOdoCommandO != 0 && endOdoCommandO != roundedValue) {
						// A reading of 10 or more that differs from the end odometer by more than
						// 0.01 auto-updates to the end value (case 4). Within 0.01, or with no end
						// odometer, the reading itself becomes the original (SetOriginal, case 3
						// Or 5); e.g. reading 1000.00 with end 1000.005 sets the original to 1000.
						double difference = endOdoCommandO - roundedValue;
						if (!(Math.abs(difference) <= 0.01)) {
							if (Math.abs(difference) > 0.01) {
								result = autoUpdateOdometer(result, "4", roundedValue, odometerOffset, endOdoCommandO);
							} else if (offsetRatio != 0) {
								result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
							} else {
								result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
							}
						} else {
							result = setOriginal(result, "3 Or 5", roundedValue, odometerOffset, "SetOriginal");
						}
					} else {
						result = setOriginal(result, "3 Or 5", roundedValue, odometerOffset, "SetOriginal");
					}
				} else if (roundedValue >= 10) {
					// unnormalized, originalOdometer set
					if (roundedValue != originalOdometer && !(Math.abs(originalOdometer - roundedValue) <= 0.01)) {
						if (endOdoCommandO != 0 && endOdoCommandO != odometerCommand_O &&
								!(Math.abs(endOdoCommandO - odometerCommand_O) <= 0.01)) {
							double difference = endOdoCommandO - roundedValue;
							if (!(Math.abs(difference) > 0.01) && endOdoCommandO != originalOdometer) {
								if (Math.abs(difference) <= 0.01) {
									result = normalOperation(result, "6 Or 8 - Otherwise", roundedValue, originalOdometer, odometerOffset);
								} else if (offsetRatio != 0) {
									result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
								} else {
									result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
								}
							} else {
								result = autoUpdateOdometer(result, "10 Or 12", roundedValue, odometerOffset, endOdoCommandO);
							}
						} else {
							result = withRatio(result, "9 Or 11", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
						}
					} else if (endOdoCommandO != 0 && endOdoCommandO != roundedValue) {
						// The reading matches the original: an end odometer more than 0.01 away
						// auto-updates to it (case 7), otherwise the result is NormalOperation
						// case 6 Or 8.
						double difference = endOdoCommandO - roundedValue;
						if (!(Math.abs(difference) <= 0.01)) {
							if (Math.abs(difference) > 0.01) {
								result = autoUpdateOdometer(result, "7", roundedValue, odometerOffset, endOdoCommandO);
							} else if (offsetRatio != 0) {
								result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
							} else {
								result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
							}
						} else {
							result = normalOperation(result, "6 Or 8", roundedValue, originalOdometer, odometerOffset);
						}
					} else {
						result = normalOperation(result, "6 Or 8", roundedValue, originalOdometer, odometerOffset);
					}
				} else if (endOdoCommandO == 0) {
					// A stored original but a reading below 10: prompt when there is no end
					// odometer (case 13), otherwise auto-update to the end value (case 14).
					result = showPrompt(result, "13", 0.0, originalOdometer, odometerOffset);
				} else {
					result = autoUpdateOdometer(result, "14", roundedValue, odometerOffset, endOdoCommandO);
				}
				// Every stream path marks the result normalized, so passing result.isNormalized()
				// back in selects the normalized branch on the next reading.
				isNormalized = true;
			}
		} else if (isNormalized) {
			// Non-stream, already normalized, reading differs from the original: no end odometer
			// gives WithRatio case 7, and an end matching the raw device value gives case 9. A
			// differing end leaves the choice to the ratio. A reading matching the original is
			// NormalOperation: case 4 without an end, case 6 when it matches the end.
			if (originalOdometer != roundedValue && !(Math.abs(originalOdometer - roundedValue) <= 0.01)) {
				if (endOdoCommandO == 0) {
					result = withRatio(result, "7", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
				} else if (endOdoCommandO != odometerCommand_O && !(Math.abs(endOdoCommandO - odometerCommand_O) <= 0.01)) {
					if (offsetRatio != 0) {
						result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
					} else {
						result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
					}
				} else {
					result = withRatio(result, "9", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
				}
			} else if (endOdoCommandO == 0) {
				result = normalOperation(result, "4", roundedValue, originalOdometer, odometerOffset);
			} else if (roundedValue != endOdoCommandO && !(Math.abs(endOdoCommandO - roundedValue) <= 0.01)) {
				if (offsetRatio != 0) {
					result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
				} else {
					result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
				}
			} else {
				result = normalOperation(result, "6", roundedValue, originalOdometer, odometerOffset);
			}
		} else {
			// Non-stream, not yet normalized, no original. A positive reading becomes the original
			// when there is no end odometer (case 1). An end more than 0.01 away sets the original
			// to the end and rebases the offset (case 2), and an end within 0.01 gives
			// SetOriginalCal (case 3). A reading of 0 or less is left to the ratio check.
			if (originalOdometer == 0) {
				if (roundedValue > 0 && endOdoCommandO == 0) {
					result = setOriginal(result, "1", roundedValue, odometerOffset, "SetOriginal");
				} else if (roundedValue > 0 && Math.abs(endOdoCommandO - roundedValue) > 0.01) {
					result = setOriginalAndOffset(result, "2", roundedValue, originalOdometer, odometerOffset,
							endOdoCommandO, odometerCommand_O, "SetOriginalAndOffset");
				} else if (roundedValue > 0 && (roundedValue == endOdoCommandO || Math.abs(endOdoCommandO - roundedValue) <= 0.01)) {
					result = setOriginal(result, "3", roundedValue, odometerOffset, "SetOriginalCal");
				} else if (offsetRatio != 0) {
					result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
				} else {
					result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
				}
			} else if (originalOdometer != roundedValue && !(Math.abs(originalOdometer - roundedValue) <= 0.01)) {
				// The original is set but the reading differs: no end gives WithRatio case 7, an
				// end more than 0.01 from the raw device value rebases the offset from it
				// (SetOffsetFrom0, case 8), and an end within 0.01 gives WithRatio case 9.
				if (endOdoCommandO == 0) {
					result = withRatio(result, "7", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
				} else {
					double difference = endOdoCommandO - odometerCommand_O;
					if (Math.abs(difference) > 0.01) {
						result = setOriginalAndOffset(result, "8", roundedValue, originalOdometer, odometerOffset,
								endOdoCommandO, odometerCommand_O, "SetOffsetFrom0");
					} else if (endOdoCommandO != odometerCommand_O && !(Math.abs(difference) <= 0.01)) {
						if (offsetRatio != 0) {
							result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
						} else {
							result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
						}
					} else {
						result = withRatio(result, "9", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
					}
				}
			} else if (endOdoCommandO == 0) {
				result = normalOperation(result, "4", roundedValue, originalOdometer, odometerOffset);
			} else {
				// The reading matches the original: an end more than 0.01 from the rounded reading
				// rebases the offset (case 5), otherwise the result is NormalOperation case 6.
				double difference = endOdoCommandO - roundedValue;
				if (Math.abs(difference) > 0.01) {
					result = setOriginalAndOffset(result, "5", roundedValue, originalOdometer, odometerOffset,
							endOdoCommandO, odometerCommand_O, "SetOffsetFrom0");
				} else if (roundedValue != endOdoCommandO && !(Math.abs(difference) <= 0.01)) {
					if (offsetRatio != 0) {
						result = withRatio(result, "Otherwise", roundedValue, originalOdometer, odometerOffset, offsetRatio, odometerCommand_O);
					} else {
						result = normalOperation(result, "Otherwise", roundedValue, originalOdometer, odometerOffset);
					}
				} else {
					result = normalOperation(result, "6", roundedValue, originalOdometer, odometerOffset);
				}
			}
			isNormalized = true;
		}
		// isNormalized is true here on every path, since each unnormalized branch sets it and
		// normalized input keeps it.
		result.setNormalized(isNormalized);
		return result;
	}

    /**
     * Asks the caller to prompt for an odometer; both call sites pass 0.0 as the calculated value,
     * and the stored original and offset are echoed unchanged.
     */
    private Result showPrompt(Result result, String caseType, double streamKm, double originalOdometer, double odometerOffset) {
        result.setAction("ShowPrompt");
        result.setCalculatedOdo(streamKm);
        result.setOriginalOdo(originalOdometer);
        result.setOffset(odometerOffset);
		result.setUseCaseNumber(caseType);
        return result;
    }
	/**
	 * Adopts the end (dashboard) odometer as the new original while reporting the rounded stream
	 * reading as calculated; the offset passes through unchanged.
	 */
	private Result autoUpdateOdometer(Result result,String caseType, double streamKm, double odometerOffset, double endOdoCommandO) {
		result.setAction("AutoUpdateOdometer");
		result.setCalculatedOdo(streamKm);
		result.setOriginalOdo(endOdoCommandO);
		result.setOffset(odometerOffset);
		result.setUseCaseNumber(caseType);
		return result;
	}
    /**
     * Makes the rounded reading both the calculated and the original odometer; the caller supplies
     * the action, SetOriginal or SetOriginalCal.
     */
    private Result setOriginal(Result result,String caseType, double streamKm, double odometerOffset, String str) {
        result.setAction(str);
        result.setCalculatedOdo(streamKm);
        result.setOriginalOdo(streamKm);
        result.setOffset(odometerOffset);
		result.setUseCaseNumber(caseType);
        return result;
    }
	/**
	 * When a ratio is set, scales the distance travelled since the original: original 1000, device
	 * 1008, offset 2 and ratio 1.5 give 1000 + (1010 - 1000) * 1.5 = 1015. With ratio 0 the
	 * rounded reading is kept, and negative results are clamped to 0.
	 */
	private Result withRatio(Result result,String caseType, double streamKm, double originalOdometer, double odometerOffset, double offsetRatio, double odometerCommand_O) {
		if(offsetRatio != 0.0) {
			streamKm = originalOdometer + (((odometerCommand_O + odometerOffset) - originalOdometer) * offsetRatio);
		}
		if (streamKm < 0){
			streamKm = 0;
		}

		result.setAction("WithRatio");
		result.setCalculatedOdo(streamKm);
		result.setOriginalOdo(originalOdometer);
		result.setOffset(odometerOffset);
		result.setUseCaseNumber(caseType);
		return result;
	}

	private Result normalOperation(Result result,String caseType, double streamKm, double originalOdometer, double odometerOffset) {
		result.setAction("NormalOperation");
		result.setCalculatedOdo(streamKm);
		result.setOriginalOdo(originalOdometer);
		result.setOffset(odometerOffset);
		result.setUseCaseNumber(caseType);
		return result;
	}

	private Result setOriginalAndOffset(Result result,String caseType, double streamKm, double originalOdometer, double odometerOffset,
										double endOdoCommandO, double odometerCommand_O, String str) {
		// Rebases the offset so the device value lands exactly on the end odometer: end 1200 and
		// device 1000 give offset 200 and calculated 1200. The previous offset and original are
		// not used.
		double offset = endOdoCommandO - odometerCommand_O;
		result.setAction(str);
		result.setCalculatedOdo(odometerCommand_O + offset);
		result.setOriginalOdo(endOdoCommandO);
		result.setOffset(offset);
		result.setUseCaseNumber(caseType);
		return result;
	}

	/**
	 * Holds the decision from calculateAndNormalizeOdometer: action names the correction,
	 * calculatedOdo and originalOdo are the odometers to apply, offset is the offset to store, and
	 * isNormalized is the flag to pass back in. As an inner, non-static class it can only be
	 * created through a BlackBoxHelper instance.
	 */
	public class Result {


			private String action;
			private double calculatedOdo;
			private double originalOdo;
			private double offset;
			private boolean isNormalized;

			/**
			 * A text label such as "6 Or 8" or "Otherwise" rather than a number, so it must be
			 * compared as a string.
			 */
			private String useCaseNumber;
			public String getUseCaseNumber () {
				return useCaseNumber;
			}

			public void setUseCaseNumber (String useCaseNumber) {
				this.useCaseNumber = useCaseNumber;
			}
		public boolean isNormalized() {
			return isNormalized;
		}

		public void setNormalized(boolean normalized) {
			isNormalized = normalized;
		}

		// Getter and Setter methods for each member
		public double getCalculatedOdo() {
			return calculatedOdo;
		}

		public void setCalculatedOdo(double calculatedOdo) {
			this.calculatedOdo = calculatedOdo;
		}

		public double getOriginalOdo() {
			return originalOdo;
		}

		public void setOriginalOdo(double originalOdo) {
			this.originalOdo = originalOdo;
		}

			public double getOffset() {
				return offset;
			}

			public void setOffset(double offset) {
				this.offset = offset;
			}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}
		}

	/**
	 * Maps the connected, disconnected and connecting profile states to names for logging; every
	 * other value returns UNKNOWN.
	 */
	public String getBLEConnectionState(int val) {
		switch (val) {
			case BluetoothProfile.STATE_CONNECTED:
				return "STATE_CONNECTED";

			case BluetoothProfile.STATE_DISCONNECTED:
				return "STATE_DISCONNECTED";

			case BluetoothProfile.STATE_CONNECTING:
				return "STATE_CONNECTING";
		}
		return "UNKNOWN";
	}

	/**
	 * Turns a Bluetooth HCI or GATT status code into a log label that includes its hex value; any
	 * code not listed returns UNKNOWN.
	 */
	public String getBLEStatusDescription(int errorNumber) {
    	String bleError = "UNKNOWN";
		switch (errorNumber) {
			case 0:
				bleError = "BLE_HCI_STATUS_CODE_SUCCESS(0x00)";
				break;
			case 1:
				bleError = "BLE_HCI_STATUS_CODE_UNKNOWN_BTLE_COMMAND(0x01)";
				break;
			case 2:
				bleError = "BLE_HCI_STATUS_CODE_UNKNOWN_CONNECTION_IDENTIFIER(0x02)";
				break;
			case 5:
				bleError = "BLE_HCI_AUTHENTICATION_FAILURE(0x05)";
				break;
			case 6:
				bleError = "BLE_HCI_STATUS_CODE_PIN_OR_KEY_MISSING(0x06)";
				break;
			case 7:
				bleError = "BLE_HCI_MEMORY_CAPACITY_EXCEEDED(0x07)";
				break;
			case 8:
				bleError = "BLE_HCI_CONNECTION_TIMEOUT(0x08)";
				break;
			case 12:
				bleError = "BLE_HCI_STATUS_CODE_COMMAND_DISALLOWED(0x0C)";
				break;
			case 18:
				bleError = "BLE_HCI_STATUS_CODE_INVALID_BTLE_COMMAND_PARAMETERS(0x12)";
				break;
			case 19:
				bleError = "BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION(0x13)";
				break;
			case 20:
				bleError = "BLE_HCI_REMOTE_DEV_TERMINATION_DUE_TO_LOW_RESOURCES(0x14)";
				break;
			case 21:
				bleError = "BLE_HCI_REMOTE_DEV_TERMINATION_DUE_TO_POWER_OFF(0x15)";
				break;
			case 22:
				bleError = "BLE_HCI_LOCAL_HOST_TERMINATED_CONNECTION(0x16)";
				break;
			case 26:
				bleError = "BLE_HCI_UNSUPPORTED_REMOTE_FEATURE(0x1A)";
				break;
			case 30:
				bleError = "BLE_HCI_STATUS_CODE_INVALID_LMP_PARAMETERS(0x1E)";
				break;
			case 31:
				bleError = "BLE_HCI_STATUS_CODE_UNSPECIFIED_ERROR(0x1F)";
				break;
			case 34:
				bleError = "BLE_HCI_STATUS_CODE_LMP_RESPONSE_TIMEOUT(0x22)";
				break;
			case 36:
				bleError = "BLE_HCI_STATUS_CODE_LMP_PDU_NOT_ALLOWED(0x24)";
				break;
			case 40:
				bleError = "BLE_HCI_INSTANT_PASSED(0x28)";
				break;
			case 41:
				bleError = "BLE_HCI_PAIRING_WITH_UNIT_KEY_UNSUPPORTED(0x29)";
				break;
			case 42:
				bleError = "BLE_HCI_DIFFERENT_TRANSACTION_COLLISION(0x2A)";
				break;
			case 58:
				bleError = "BLE_HCI_CONTROLLER_BUSY(0x3A)";
				break;
			case 59:
				bleError = "BLE_HCI_CONN_INTERVAL_UNACCEPTABLE(0x3B)";
				break;
			case 60:
				bleError = "BLE_HCI_DIRECTED_ADVERTISER_TIMEOUT(0x3C)";
				break;
			case 61:
				bleError = "BLE_HCI_CONN_TERMINATED_DUE_TO_MIC_FAILURE(0x3D)";
				break;
			case 62:
				bleError = "BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED(0x3E)";
				break;
			case 128:
				bleError = "GATT_NO_RESSOURCES(0x80)";
				break;
			case 129:
				bleError = "GATT_INTERNAL_ERROR(0x81)";
				break;
			case 130:
				bleError = "GATT_WRONG_STATE(0x82)";
				break;
			case 131:
				bleError = "GATT_DB_FULL(0x83)";
				break;
			case 132:
				bleError = "GATT_BUSY(0x84)";
				break;
			case 133:
				bleError = "GATT_ERROR(0x85)";
				break;
			case 135:
				bleError = "GATT_ILLEGAL_PARAMETER(0x87)";
				break;
			case 137:
				bleError = "GATT_AUTH_FAIL(0x89)";
				break;
    	}
		return bleError;
	}
	/**
	 * Maps bond states to labels; an unexpected value is reported as NOT BONDED, the same as
	 * BOND_NONE.
	 */
	public String updateBondState(int err) {
		switch (err) {
			case BluetoothDevice.BOND_NONE:
				return "NOT BONDED";

			case BluetoothDevice.BOND_BONDING:
				return "BONDING";

			case BluetoothDevice.BOND_BONDED:
				return "BONDED";
		}
		return "NOT BONDED";
	}
}
