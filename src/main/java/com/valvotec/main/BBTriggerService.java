/*
 * Turns one black-box reading into ELD trigger events. doWakefulWork copies the intent extras
 * (speed, odometer, engine hours, fuel, date, VIN) into fields, loads trigger thresholds through
 * getTriggerSettings, picks units from the rule name and then runs doBackgroundWork. That method
 * either replays an upload command as a single telemetry record or runs the start, moving, stop
 * and telemetry checks. Each check arms a static DateTime deadline on one reading and acts on a
 * later reading once the deadline has passed. Start and stop events work in two phases: mode
 * "init" saves JSON snapshots of the pending telemetry, history and driver log rows in app
 * settings, and mode "insert" turns those snapshots into records and clears them.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.lorvatix.util.Utils;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SettingsValues;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds only the latest reading, in instance fields, so doWakefulWork has to fill
 * them before any event method runs. The deadline fields are static, so they are shared by every
 * instance and survive between readings.
 */
public class BBTriggerService {

	Context ctx;
	Logger logger;
	/**
	 * Raw trigger settings as read by getTriggerSettings: the speed and time entries are later
	 * replaced by SettingsValues' numeric strings, and the trigger entries keep values such as
	 * "On", "Off" or "Telemetry Only".
	 */
	String startSpeed, startTime, startTrigger, moveTime, moveTrigger, stopSpeed, stopTime, stopTrigger, teleTime, teleTrigger, ptoTrigger;
	/**
	 * Numeric thresholds parsed from the converted settings; the time values are added with
	 * plusSeconds, so they count seconds. If parsing fails part way, the remaining fields keep
	 * their previous values, which start at 0.
	 */
	int startTimeInt = 0, startSpeedInt = 0, moveTimeInt = 0, stopTimeInt = 0, stopSpeedInt = 0, teleTimeInt = 0;
	/**
	 * Black-box readings copied from the intent extras in doWakefulWork; wheel_based_speed is in
	 * the unit named by mileageUnit.
	 */
	double wheel_based_speed = 0, odometer, totalFuelUsed, totalIdleFuelUsed, totalIdleHours, engineHours = 0, ptoSpeed, tripEngineHours = 0, totalEngineHours, fuelLevel;
	/**
	 * bbDate is the reading's timestamp in GMT ISO form; doWakefulWork fills it with the current
	 * time when the extra is blank.
	 */
	String bbDate = "", BlackBoxVIN, eldManufacture = "";
	/**
	 * isPassiveData marks replayed upload-command data: it forces every trigger to "Telemetry
	 * Only" and sends doBackgroundWork down the upload-command path instead of the speed checks.
	 */
	boolean seatBelt = false, isPassiveData = false, ptoStatus = false;
	Bundle data;
	String vin;
	DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	protected IDDLDbAdapter dbAdapter;
	ApplicationUtil appUtil;
	/**
	 * Deadlines for the start, moving, stop and telemetry checks. null means the check is not
	 * armed; the first qualifying reading sets the deadline to now plus the configured delay, and
	 * a later reading at or past it fires the event and clears it back to null.
	 */
	public static DateTime elapsedTimeStart, elapsedTimeStop, elapsedTimeMoving, elapsedTimeTelemetry;
	/**
	 * When true, an inserted stop event broadcasts the go-on-duty prompt instead of writing the
	 * pending driver log. When false, the pending driver log snapshot is dropped and the flag is
	 * set back to true.
	 */
	protected static boolean showOnDutyPopup = true;//default value is true
	String owner = "", source = "", locationName = "",latitude = "",longitude = "",distance = "",direction = "";
	/**
	 * US defaults; doWakefulWork sets all three on every reading, switching to Km, litres and Km/h
	 * for Canadian or Mexican rule names.
	 */
	String odometerUnit = "Mi",fuelUnit = "Units Gal",mileageUnit = "Mi/h",vehicleStatus="",drivingStatus="",compassBearing = "";
	/**
	 * Owner written on telemetry snapshots: the driver owner for live data, or the Vehicle row's
	 * Owner for passive data.
	 */
	String telemetryRecordOwner = "";
	/**
	 * Event type of a replayed upload command, for example "DRIVING" or "IGNITION_OFF".
	 */
	String triggerType = "";
	BlackBoxValues blackBoxValues;

	/**
	 * The database adapter comes from a shared getInstance call, and the black-box value holder is
	 * the BlackBoxValues INSTANCE.
	 */
	public BBTriggerService(Context ctx) {
		this.ctx = ctx;
		dbAdapter = IDDLDbAdapter.getInstance(ctx);
		appUtil = new ApplicationUtil(ctx);

		blackBoxValues = BlackBoxValues.INSTANCE;
	}

	/**
	 * Reads the saved vehicle and driving status once, at the start. Settings written later in the
	 * same call do not change these fields, so the checks below still see the status as it was
	 * when the reading arrived.
	 */
	public void doBackgroundWork() {
		vehicleStatus = appUtil.getSetting(ctx, "VehicleStatus", "");
		drivingStatus = appUtil.getSetting(ctx, "DrivingStatus", "");
		// The thresholds are compared in Mi/h, so Km/h readings are converted first: for example
		// 100 Km/h becomes 62.1371 Mi/h.
		double newSpeed = wheel_based_speed;
		if(mileageUnit.equals("Km/h"))
			newSpeed = wheel_based_speed*0.621371;

		//ignition trigger implementation
		if(blackBoxValues.isIgnitionOff) {
			// On ignition off with live data, a Driving log is closed with an On Duty log, a
			// Vehicle Stopped history row is added and both statuses are reset. Passive data only
			// syncs here and records ignition off through its own event type.
			if (!isPassiveData) {
				if("Driving".equals(getRecentDriverLog()))
					insertNewDriverLogWithType("On Duty");
				insertNewHistoryWithType("Vehicle Stopped");
				appUtil.setSetting(ctx, "VehicleStatus", "Stop");
				appUtil.setSetting(ctx, "DrivingStatus", "On Duty");
			}
			syncRecords();
		}

		// Upload-command data carries its own event type, so the speed and time checks are skipped
		// for it.
		if (isPassiveData) {
			triggerUploadCommandEvents(triggerType);
		} else {
			triggerNormalEvents(newSpeed);
		}
	}

	/**
	 * Maps each upload-command event type to one Auto telemetry record of the matching type. An
	 * unknown type creates no record.
	 */
	private void triggerUploadCommandEvents(String triggerType) {
		if (triggerType.equals("DRIVING")) {
			logger.info("    Upload command Start trigger:");
			appUtil.createTelemetryRecord(ctx, "Driving", "", mileageUnit, fuelUnit, "Auto", "", logger);
		}else if (triggerType.equals("ONDUTY")) {
			logger.info("    Upload command Stop trigger:");
			appUtil.createTelemetryRecord(ctx, "On Duty", "", mileageUnit, fuelUnit, "Auto", "", logger);
		}else if (triggerType.equals("IGNITION_OFF")) {
			logger.info("    Upload command Ignition Off trigger:");
			appUtil.createTelemetryRecord(ctx, "Ignition Off", "", mileageUnit, fuelUnit, "Auto", "", logger);
		}else if (triggerType.equals("IGNITION_ON")) {
			logger.info("    Upload command Ignition On trigger:");
			appUtil.createTelemetryRecord(ctx, "Ignition On", "", mileageUnit, fuelUnit, "Auto", "", logger);
		}

		// Any non-empty event type, whether or not it matched above, triggers a sync and marks the
		// downloaded data as handled in the "isDownloadedData" setting.
		if(!Utils.isEmpty(triggerType)){
			syncRecords();
			appUtil.setSetting(ctx, "isDownloadedData", "true");
		}
	}

	/**
	 * Normal blackbox event triggers
	 * @param newSpeed vehicle speed in Mi/h
	 */
	private void triggerNormalEvents(double newSpeed) {
		// Every speed check is skipped unless the "ELD" setting is exactly "true".
		String eldMode = appUtil.getSetting(ctx, "ELD", "false");
		if (!eldMode.equals("true"))
			return;

		//VEHICLE START EVENT
		if (newSpeed > startSpeedInt || newSpeed > 15) {
			// The start check runs only while the driver is not already Driving. Exceeding
			// startSpeedInt starts the delay, and exceeding 15 Mi/h skips it.
			if (!drivingStatus.equals("Driving")) {
				// Above 15 Mi/h the deadline is set to now, so the check in the else branch below
				// normally passes in this same call and the start event is inserted at once. For
				// example, at 20 Mi/h no start delay is applied.
				if(newSpeed > 15)
				{
					elapsedTimeStart = new DateTime(new Date());
					vehicleStartEvent("init");
				}
				// First qualifying reading: arm the deadline at now plus startTimeInt seconds and
				// save the pending start records with mode "init".
				if (elapsedTimeStart == null) {
					elapsedTimeStart = new DateTime(new Date());
					elapsedTimeStart = elapsedTimeStart.plusSeconds(startTimeInt);
					vehicleStartEvent("init");
				} else {
					DateTime currentTime = new DateTime();
					// Once the delay has elapsed while the speed is still above the threshold, the
					// statuses are switched and the saved snapshots are inserted.
					if (currentTime.isAfter(elapsedTimeStart) || currentTime.isEqual(elapsedTimeStart)) {
						logger.info("    =============== VehicleStartEvent ===============");
						appUtil.setSetting(ctx, "VehicleStatus", "Start");
						appUtil.setSetting(ctx, "DrivingStatus", "Driving");
						vehicleStartEvent("insert");
						elapsedTimeStart = null;
						logger.info("    =================================================");
					}
				}
			}
		} else {
			// Speed fell back below the threshold before the deadline, so the pending start is
			// dropped by disarming the timer.
			if (!drivingStatus.equals("Driving")) {
				if (elapsedTimeStart != null) {
					elapsedTimeStart = null;
				}
			}
		}
		//VEHICLE START EVENT (END)

		//VEHICLE MOVING EVENT
		if (newSpeed > startSpeedInt) {

			// Uses the status read at the start of this call. A start inserted above in this same
			// call therefore does not arm the moving timer until the next reading.
			if ((drivingStatus.equals("Driving")) && (vehicleStatus.equals("Start") || vehicleStatus.equals("Moving"))) {
				if (elapsedTimeMoving == null) {
					elapsedTimeMoving = new DateTime(new Date());
					elapsedTimeMoving = elapsedTimeMoving.plusSeconds(moveTimeInt);
				} else {
					DateTime currentTime = new DateTime();
					if (currentTime.isAfter(elapsedTimeMoving) || currentTime.isEqual(elapsedTimeMoving)) {
						logger.info("    =============== VehicleMovingEvent ==============");
						appUtil.setSetting(ctx, "VehicleStatus", "Moving");
						// A moving event is written only if isHistoryRecord reports History rows
						// in the moveTime window; the timer stays armed otherwise and is retried
						// on the next reading.
						if(drivingStatus.equals("Driving") && isHistoryRecord(moveTime))
						{
							vehicleMovingEvent();
							elapsedTimeMoving = null;
						}
						logger.info("    =================================================");
					}
				}
			}
		} else {
			// Speed at or below the start threshold cancels a pending moving event.
			if (drivingStatus.equals("Driving") || vehicleStatus.equals("Start")) {
				if (elapsedTimeMoving != null) {
					elapsedTimeMoving = null;
				}
			}
		}
		// VEHICLE MOVING EVENT (END)

		//VEHICLE STOP EVENT
		if (newSpeed <= stopSpeedInt) {
			// The stop check applies only while Driving. The first slow reading arms the deadline
			// at now plus stopTimeInt seconds and saves the pending stop records.
			if(drivingStatus.equals("Driving")) {
				if (elapsedTimeStop == null) {
					elapsedTimeStop = new DateTime(new Date());
					elapsedTimeStop = elapsedTimeStop.plusSeconds(stopTimeInt);
					vehicleStopEvent("init");
				} else {
					DateTime currentTime = new DateTime();
					// The speed stayed at or below stopSpeedInt until the deadline, so the driver
					// is switched to On Duty and the pending stop records are inserted.
					if (currentTime.isAfter(elapsedTimeStop) || currentTime.isEqual(elapsedTimeStop)) {
						logger.info("    =============== VehicleStopEvent ================");
						appUtil.setSetting(ctx, "VehicleStatus", "Stop");
						appUtil.setSetting(ctx, "DrivingStatus", "On Duty");
						vehicleStopEvent("insert");
						elapsedTimeStop = null;
					}
				}
			}
		} else {
			// Speeding up again before the stop deadline cancels the pending stop.
			if (drivingStatus.equals("Driving")) {
				if (elapsedTimeStop != null) {
					elapsedTimeStop = null;
				}
			}
		}
		// VEHICLE STOP EVENT (END)

		//VEHICLE TELEMETRY EVENT
		if (elapsedTimeTelemetry == null) {
			// Periodic telemetry runs on every reading regardless of status. Start, moving and
			// stop events reset this timer, so the interval restarts after each of them.
			elapsedTimeTelemetry = new DateTime(new Date());
			elapsedTimeTelemetry = elapsedTimeTelemetry.plusSeconds(teleTimeInt);
		} else {
			DateTime currentTime = new DateTime();
			if (currentTime.isAfter(elapsedTimeTelemetry) || currentTime.isEqual(elapsedTimeTelemetry)) {
				logger.info("    -----vehicleTelemetryEvent------");
				vehicleTelemetryEvent();
				elapsedTimeTelemetry = null;
			}
		}
		// VEHICLE TELEMETRY EVENT (END)
	}
	//EVENT METHODS
	// VEHICLE START EVENT
	public void vehicleStartEvent(String mode) {
		// With the start trigger "On" in full ELD state, all three pending records are handled.
		// "Telemetry Only", or any value other than "Off" while not in full state, handles only
		// the telemetry snapshot.
		if(startTrigger.equals("On") && blackBoxValues.isELDFullState) {
			logger.info("    Start Trigger Setting is On");
			if (mode.equals("init")){
				// Clears any old driver log snapshot first. initNewDriverLogWithType returns
				// without saving when the driver is already Driving, so no stale snapshot is left
				// for "insert" to replay.
				appUtil.setSetting(ctx, "initNewDriverLogWithType", "");
				initNewVehicleTelemetry("Driving");
				initNewHistoryWithType("Vehicle Started");
				initNewDriverLogWithType("Driving");
			}
			else if (mode.equals("insert")){
				// Each snapshot is parsed back from settings; an empty or unparsable value skips
				// that record, and the key is cleared in both cases so a snapshot is never
				// inserted twice.
				JSONObject obj = null;
				String isEmptyInit = appUtil.getSetting(ctx, "initNewVehicleTelemetry", "");
				try {
					if (!isEmptyInit.equals(""))
						obj = new JSONObject(isEmptyInit);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(obj != null)
					appUtil.createVehicleTelemetryRecord(ctx, obj,isPassiveData,logger);
				appUtil.setSetting(ctx,"initNewVehicleTelemetry", "");
				// A telemetry record was just written, so the periodic telemetry timer is rearmed
				// from scratch.
				elapsedTimeTelemetry = null;
				isEmptyInit = appUtil.getSetting(ctx, "initNewHistoryWithType", "");
				obj = null;
				try {
					if (!isEmptyInit.equals(""))
						obj = new JSONObject(isEmptyInit);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (obj != null)
					appUtil.createHistoryRecord(ctx,obj,latitude, longitude,logger);
				appUtil.setSetting(ctx,"initNewHistoryWithType", "");

				isEmptyInit = appUtil.getSetting(ctx, "initNewDriverLogWithType", "");
				obj = null;
				try {
					if (!isEmptyInit.equals(""))
						obj = new JSONObject(isEmptyInit);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(obj != null)
					appUtil.createDriverLogRecord(ctx, obj, logger,"Auto");
				appUtil.setSetting(ctx,"initNewDriverLogWithType", "");
				startStopTriggerAudioWarning();
			}
			syncRecords();
		} else if (startTrigger.equals("Telemetry Only") || (!startTrigger.equals("Off") && !blackBoxValues.isELDFullState)) {
			// Only the telemetry snapshot is saved or inserted here, and no history or driver log
			// is produced.
			logger.info("    Start Trigger setting is 'Telemetry Only'");
			if (mode.equals("init"))
				initNewVehicleTelemetry("Driving");
			else if (mode.equals("insert"))
			{
				JSONObject obj = null;
				String isEmptyInit = appUtil.getSetting(ctx, "initNewVehicleTelemetry", "");
				try {
					if (!isEmptyInit.equals(""))
						obj = new JSONObject(isEmptyInit);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(obj != null)
					appUtil.createVehicleTelemetryRecord(ctx, obj,isPassiveData,logger);
				appUtil.setSetting(ctx,"initNewVehicleTelemetry", "");
				elapsedTimeTelemetry = null;
			}
			syncRecords();
		}
		else {
			logger.info("    Start Trigger setting for records creation is 'Off'");
		}
	}
	//Save pending driver log data
	private void initNewDriverLogWithType(String val){
		// Builds the pending driver log snapshot and saves it under "initNewDriverLogWithType" for
		// a later "insert"; it writes no record itself.
		JSONObject jsonObject = new JSONObject();
		try {
			// Check Driving mode already exist or not
			String lastType = getRecentDriverLog();
			// No snapshot is saved when the latest non-deleted driver log already has this type,
			// for example a second "Driving" while already Driving.
			if (val.equals(lastType)) {
				logger.info("    Driver is already in- " + val);
				logger.info("    Last duty status type- "+ lastType);
				return;
			}

			// Formats with two decimals through the shared df field, for example 1234.5 becomes
			// "1234.50".
			String odometr = df.format(odometer);
			jsonObject.put("Type Driver Log", val);
			jsonObject.put("Start", bbDate);
			jsonObject.put("Odometer", odometr);

			try {
				// Coordinates are loaded from settings only when empty and default to "0.0";
				// distance, direction and the location name are re-read every time.
				if (longitude.equals("")) {
					longitude = appUtil.getSetting(ctx, "Longitude", "0.0");
				}
				if (latitude.equals(""))
					latitude = appUtil.getSetting(ctx, "Latitude", "0.0");
				distance = appUtil.getSetting(ctx, "LocationDistance", "0.0");
				direction = appUtil.getSetting(ctx, "LocationDirection", "0.0");
				locationName = appUtil.getSetting(ctx, "Location", "");
				String recLocation = "";
				String isAOBRD = "ELD";
				if (appUtil.isAOBRDSubscription())
					isAOBRD = "AOBRD";
				CommonData cmnData = new CommonData(ctx);
				String currentStatus = cmnData.getCurrentELD_Status(false);
				logger.info("     "+isAOBRD + " Status = " + currentStatus);
				logger.info("     Location = " + locationName);
				// enter location for Pc only
				if (currentStatus.endsWith("-PC")) {
					// Only for statuses ending in "-PC" is the location rebuilt with coordinates
					// rounded to one decimal by this local df, which hides the two-decimal field.
					// Any other status keeps the stored location string unchanged.
					try {
						DecimalFormat df = new DecimalFormat("#.0");
						JSONArray locArray = null;
						try {
							locArray = new JSONArray(locationName);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						String lat = df.format(Double.parseDouble(latitude));
						String lon = df.format(Double.parseDouble(longitude));
						if (locArray != null) {
							// A five-item location array keeps items 2 to 4 and swaps in the
							// rounded coordinates. A three-item array keeps item 2 and appends the
							// current distance and direction. Any other length leaves recLocation
							// empty.
							if (locArray.length() == 5) {
								recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2) + "\", "+ locArray.getString(3) + ", "
												+ locArray.getString(4) + "]";
							} else if (locArray.length() == 3) {
								recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2)
												+ "\", "+ distance+ ", "+ direction + "]";
							}
						} else {// Simple Way
							// A plain name that is not a JSON array gets wrapped. For example,
							// "Depot" with latitude 45.678 and longitude -93.21 becomes
							// [45.7,-93.2, "Depot", 0.0, 0.0] with default distance and direction.
							if (!locationName.contains("["))
								recLocation = "[" + lat + "," + lon+ ", \""+ locationName + "\", " + distance + ", "+ direction + "]";
							else
								recLocation = locationName;
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {

					// Non-PC statuses store the location exactly as saved in settings.
					recLocation = locationName;

				}
				logger.info("     Record Location = " + recLocation);


				jsonObject.put("Location", recLocation);
				jsonObject.put("owner", owner);
				jsonObject.put("source", source);
				jsonObject.put("locationName", locationName);
				jsonObject.put("longitude", longitude);
				jsonObject.put("latitude", latitude);
				jsonObject.put("Distance", distance);
				jsonObject.put("Direction", direction);
				// The snapshot is read back and turned into a record by the "insert" mode of the
				// start or stop event.
				appUtil.setSetting(ctx,"initNewDriverLogWithType", jsonObject.toString());

			} catch (Exception ex) {
				logger.error("    -----Error Saving DriverLog records-----");
				ex.printStackTrace();
			}
		} catch (JSONException e) {

		}
	}
	//Save Historical Recording data
	private void initNewHistoryWithType(String val) {
		// Builds the pending history snapshot under "initNewHistoryWithType". Unlike the driver
		// log, it has no duplicate check.
		JSONObject jsonObject = new JSONObject();
		try {
			int calcSpd;
			String odometr = df.format(odometer);
			String speed = "";
			// Both branches round to whole units and differ only in the suffix, for example 54.6
			// gives "55 Mi/h" or "55 Km/h".
			if(mileageUnit.equals("Km/h")) {
				calcSpd = (int) Math.round(wheel_based_speed);
				speed = calcSpd + " Km/h";
			} else {
				calcSpd = (int) Math.round(wheel_based_speed);
				speed = calcSpd + " Mi/h";
			}

			jsonObject.put("Type", val);
			jsonObject.put("Time", bbDate);
			jsonObject.put("Vehicle_VIN", vin);
			jsonObject.put("Odometer", odometr);
			jsonObject.put("Speed", speed);
			try {
				if (longitude.equals("")) {
					longitude = appUtil.getSetting(ctx, "Longitude", "0.0");
				}
				if (latitude.equals(""))
					latitude = appUtil.getSetting(ctx, "Latitude", "0.0");
				// Distance and direction here are loaded only when empty, so values set earlier by
				// this instance are kept.
				if (distance.equals("")) {
					distance = appUtil.getSetting(ctx, "LocationDistance", "0.0");
				}
				if (direction.equals("")) {
					direction = appUtil.getSetting(ctx, "LocationDirection", "0.0");
				}
				locationName = appUtil.getSetting(ctx, "Location", "");
				String recLocation = "";
				String isAOBRD = "ELD";
				if (appUtil.isAOBRDSubscription())
					isAOBRD = "AOBRD";

				CommonData cmnData = new CommonData(ctx);
				String currentStatus = cmnData.getCurrentELD_Status(false);
				logger.info("     "+isAOBRD + " Status = " + currentStatus);
				logger.info("     Location = " + locationName);


				// enter location for Pc only
				if (currentStatus.endsWith("-PC"))
				{
					try {
						DecimalFormat df = new DecimalFormat("#.0");
						JSONArray locArray = null;
						try {
							locArray = new JSONArray(locationName);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						String lat = df.format(Double.parseDouble(latitude));
						String lon = df.format(Double.parseDouble(longitude));
						if (locArray != null) {
							if (locArray.length() == 5) {
								recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2) + "\", "+ locArray.getString(3) + ", "
												+ locArray.getString(4) + "]";
							} else if (locArray.length() == 3) {
								recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2)
												+ "\", "+ distance+ ", "+ direction + "]";
							}
						} else {// Simple Way
							if (!locationName.contains("["))
								recLocation = "[" + lat + "," + lon+ ", \""+ locationName + "\", " + distance + ", "+ direction + "]";
							else
								recLocation = locationName;
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {

					recLocation = locationName;

				}
				logger.info("     Record Location = " + recLocation);


				jsonObject.put("Location", recLocation);
				jsonObject.put("owner", owner);
				jsonObject.put("source", source);
				jsonObject.put("locationName", locationName);
				jsonObject.put("longitude", longitude);
				jsonObject.put("latitude", latitude);
				jsonObject.put("Distance", distance);
				jsonObject.put("Direction", direction);
				// Consumed and cleared by vehicleStartEvent or vehicleStopEvent in mode "insert".
				appUtil.setSetting(ctx,"initNewHistoryWithType", jsonObject.toString());

			} catch (Exception ex) {
				logger.error("    -----Error Saving History records-----");
				ex.printStackTrace();
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	//Save telemetry rec data
	private void initNewVehicleTelemetry(String val){
		// Builds the pending telemetry snapshot under "initNewVehicleTelemetry" from every engine,
		// fuel and seat belt value of the current reading.
		JSONObject jsonObject = new JSONObject();
		try {
			String odometr = df.format(odometer);
			String speed = "";
			if(mileageUnit.equals("Km/h"))
				speed = (int) Math.round(wheel_based_speed) + " Km/h";
			else
				speed = (int) Math.round(wheel_based_speed) + " Mi/h";

			// Fuel totals are stored as text with a unit suffix, " Gal" by default and " L" under
			// liter rules, for example 12.5 becomes "12.5 L".
			String totalFuelLit = totalFuelUsed +" Gal";
			String totalIdleFuelLit = totalIdleFuelUsed +" Gal";
			if(fuelUnit.equals("Units Liter"))
			{
				totalFuelLit = totalFuelUsed +" L";
				totalIdleFuelLit = totalIdleFuelUsed+" L";
			}
			jsonObject.put("Date", bbDate);
			jsonObject.put("Vehicle_VIN", vin);
			jsonObject.put("Speed", speed);
			jsonObject.put("Odometer", odometr);
			jsonObject.put("Total_Engine_Hours", Double.toString(totalEngineHours));
			jsonObject.put("Engine_Hours", engineHours);
			jsonObject.put("Trip_Engine_Hours", tripEngineHours);
			jsonObject.put("PTO", Boolean.toString(blackBoxValues.isPtoStatus));
			jsonObject.put("Fuel_Level", fuelLevel);
			jsonObject.put("Total_Fuel_Used", totalFuelLit);
			jsonObject.put("Seatbelt", Boolean.toString(seatBelt));
			jsonObject.put("Type", val);
			jsonObject.put("Total_Idle_Hours", Double.toString(totalIdleHours));
			jsonObject.put("Total_Idle_Fuel_Used", totalIdleFuelLit);
			jsonObject.put("ELDManufacture", eldManufacture);
			try {
				if (longitude.equals("")) {
					longitude = appUtil.getSetting(ctx,"Longitude", "0.0");
				}
				if (latitude.equals(""))
					latitude = appUtil.getSetting(ctx,"Latitude", "0.0");
				if (distance.equals("")) {
					distance = appUtil.getSetting(ctx,"LocationDistance", "0.0");
				}
				if (direction.equals("")) {
					direction = appUtil.getSetting(ctx,"LocationDirection", "0.0");

				}
				locationName = appUtil.getSetting(ctx,"Location", "");
				String recLocation = "";
				String isAOBRD = "ELD";
				if (appUtil.isAOBRDSubscription())
					isAOBRD = "AOBRD";

				CommonData cmnData = new CommonData(ctx);
				String currentStatus = cmnData.getCurrentELD_Status(false);
				logger.info("     "+isAOBRD + " Status = " + currentStatus);
				logger.info("     Location = " + locationName);


				//enter location for Pc only
				if (currentStatus.endsWith("-PC"))
				{
					try {
						DecimalFormat df = new DecimalFormat("#.0");
						JSONArray locArray = null;
						try {
							locArray = new JSONArray(locationName);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						String lat = df.format(Double.parseDouble(latitude));
						String lon = df.format(Double.parseDouble(longitude));
						if (locArray != null) {
							if (locArray.length() == 5) {
								recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2) + "\", "+ locArray.getString(3) + ", "
												+ locArray.getString(4) + "]";
							} else if (locArray.length() == 3) {
								recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2)
												+ "\", "+ distance+ ", "+ direction + "]";
							}
						} else {//Simple Way
							if (!locationName.contains("["))
								recLocation = "[" + lat + "," + lon+ ", \""+ locationName + "\", " + distance + ", "+ direction + "]";
							else
								recLocation = locationName;
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {

					recLocation = locationName;

				}
				logger.info("     Record Location = " + recLocation);

				jsonObject.put("Location", recLocation);
				// Tags the snapshot with the Telemetry table for createVehicleTelemetryRecord.
				jsonObject.put("table", "Telemetry");
				// Uses telemetryRecordOwner, which for passive data is the vehicle's owner rather
				// than the driver.
				jsonObject.put("owner", telemetryRecordOwner);
				jsonObject.put("source", source);
				jsonObject.put("locationName", locationName);
				jsonObject.put("longitude", longitude);
				jsonObject.put("latitude", latitude);
				jsonObject.put("Distance", distance);
				jsonObject.put("Direction", direction);
				// Consumed by createVehicleTelemetryRecord in the "insert" modes.
				appUtil.setSetting(ctx,"initNewVehicleTelemetry", jsonObject.toString());

			} catch (Exception ex) {
				logger.error("    -----Error Saving Telemetry records-----");
				ex.printStackTrace();
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	// VEHICLE MOVING EVENT
	public void vehicleMovingEvent() {
		// Moving events are written directly with no init phase. In full ELD state with the
		// trigger "On", they produce a telemetry record and a Vehicle Moving history row.
		if (moveTrigger.equals("On") && blackBoxValues.isELDFullState) {
			logger.info("    Move Trigger Setting is On");

			// Create Telemetry Record For Moving Event
			appUtil.createTelemetryRecord(ctx, "Moving", "", mileageUnit, fuelUnit, "Auto", "", logger);

			// Insert history record
			insertNewHistoryWithType("Vehicle Moving");
			// Rearms the periodic telemetry timer because a telemetry record was just written.
			elapsedTimeTelemetry = null;
			syncRecords();
		} else {
			// The telemetry-only path runs for a "Telemetry Only" move trigger, or when the start
			// trigger is not "Off" and the device is not in full ELD state.
			if(moveTrigger.equals("Telemetry Only") || (!startTrigger.equals("Off") && !blackBoxValues.isELDFullState)) {
				logger.info("    Move Trigger setting is 'Telemetry Only'");
				// Create Telemetry Record For Moving Event
				appUtil.createTelemetryRecord(ctx, "Moving", "", mileageUnit, fuelUnit, "Auto", "", logger);
				elapsedTimeTelemetry = null;

				// Sync Telemetry Records
				syncRecords();
			} else
				logger.info("    Move Trigger setting for records creation is 'Off'");
		}
	}

	// VEHICLE STOP EVENT When time and speed exceed
	public void vehicleStopEvent() {
		// Single-phase stop. The full path runs when the stop trigger is "On" or when a PC Off
		// Duty status is pending. Otherwise "Telemetry Only" writes only an On Duty telemetry
		// record and prompts, and any other value writes nothing.
		if (!stopTrigger.equals("On")
				&& !(appUtil.getSetting(ctx, "ELDType", "ELD").equals("PC") && appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("Off Duty"))) {
			if(stopTrigger.equals("Telemetry Only")){
				logger.info("    Stop Trigger setting is 'Telemetry Only'");
				// Create Telemetry Record For Stop Event
				appUtil.createTelemetryRecord(ctx, "On Duty", "", mileageUnit,fuelUnit, "Auto", "", logger);
				elapsedTimeTelemetry = null;
				// Sync Telemetry Records
				syncRecords();

				onDutyPrompt();
			} else
				logger.info("    Stop Trigger setting for records creation is 'Off'");
		} else {
			logger.info("    Stop Trigger Setting is On");

			// Create Telemetry Record For Stop Event
			appUtil.createTelemetryRecord(ctx, "On Duty", "", mileageUnit, fuelUnit, "Auto", "", logger);

			// Insert history record
			insertNewHistoryWithType("Vehicle Stopped");

			logger.info("   ELD_TriggerDutyStatus >>>>"
					+ appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", ""));
			// A pending PC Off Duty status produces an Off Duty driver log, and the setting is
			// removed so the next stop falls back to On Duty.
			if (appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals(
					"Off Duty")) {
				insertNewDriverLogWithType("Off Duty");
				logger.info("   Last Driver Log Should be >>>>Off Duty");
				appUtil.removeSetting(ctx, "ELD_TriggerDutyStatus");
			} else {
				// Insert Driver Log record
				insertNewDriverLogWithType("On Duty");
			}
			elapsedTimeTelemetry = null;

			// Sync the Records
			startStopTriggerAudioWarning();
			syncRecords();
			onDutyPrompt();
		}
	}
	// VEHICLE STOP EVENT
	public void vehicleStopEvent(String mode) {
		// The full stop path runs for an "On" trigger in full ELD state, or for ELD types PC or YM
		// outside full state. Other cases go to the telemetry-only branch below.
		if (stopTrigger.equals("On") && (blackBoxValues.isELDFullState || (appUtil.getSetting(ctx, "ELDType", "ELD").equals("PC") && !blackBoxValues.isELDFullState) || (appUtil.getSetting(ctx, "ELDType", "ELD").equals("YM") && !blackBoxValues.isELDFullState))) {

			logger.info("    Stop Trigger Setting is On");
			String isAOBRD = "ELD";
			if (appUtil.isAOBRDSubscription())
				isAOBRD = "AOBRD";

			// A pending PC Off Duty status is written immediately in both modes, skipping the init
			// and insert phases, and is then removed so it applies to one stop only.
			if (appUtil.getSetting(ctx, "ELDType", "ELD").equals("PC")
					&& appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("Off Duty")) {
				logger.info("    Stop Trigger For "+isAOBRD+"-PC");
				appUtil.createTelemetryRecord(ctx, "On Duty", "", mileageUnit, fuelUnit, "Auto", "", logger);
				insertNewHistoryWithType("Vehicle Stopped");
				if (appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("Off Duty")) {
					insertNewDriverLogWithType("Off Duty");
					appUtil.removeSetting(ctx, "ELD_TriggerDutyStatus");
				}
				elapsedTimeTelemetry = null;
				startStopTriggerAudioWarning();
				syncRecords();
			}
			else if (appUtil.getSetting(ctx, "ELDType", "ELD").equals("YM")
					&& appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("On Duty")) {
				// A pending YM On Duty status writes history and an On Duty driver log
				// immediately, with no telemetry record, and then removes the pending status.
				logger.info("    Creating Records For "+isAOBRD+"-YM...");
				insertNewHistoryWithType("Vehicle Stopped");
				if (appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("On Duty")) {
					insertNewDriverLogWithType("On Duty");
					appUtil.removeSetting(ctx, "ELD_TriggerDutyStatus");
				}
				elapsedTimeTelemetry = null;
				startStopTriggerAudioWarning();
				syncRecords();
			}
			else if (mode.equals("init")) {
				// Saves the three pending stop records for the later "insert" call made after the
				// stop delay.
				initNewVehicleTelemetry("On Duty");
				initNewHistoryWithType("Vehicle Stopped");
				initNewDriverLogWithType("On Duty");
			}
			else if (mode.equals("insert")){
				// Inserts the telemetry and history snapshots. The driver log snapshot is not
				// inserted here; it is left to the on-duty prompt or discarded.
				JSONObject obj = null;
				String isEmptyInit = appUtil.getSetting(ctx, "initNewVehicleTelemetry", "");
				try {
					if (!isEmptyInit.equals(""))
						obj = new JSONObject(isEmptyInit);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(obj != null)
					appUtil.createVehicleTelemetryRecord(ctx, obj,isPassiveData,logger);
				appUtil.setSetting(ctx,"initNewVehicleTelemetry", "");
				elapsedTimeTelemetry = null;
				isEmptyInit = appUtil.getSetting(ctx, "initNewHistoryWithType", "");
				obj = null;
				try {
					if (!isEmptyInit.equals(""))
						obj = new JSONObject(isEmptyInit);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (obj != null)
					appUtil.createHistoryRecord(ctx,obj,latitude, longitude,logger);
				appUtil.setSetting(ctx,"initNewHistoryWithType", "");
				// The driver log snapshot stays in settings while the prompt is shown. When the
				// popup is disabled, the snapshot is cleared and the flag re-enabled for the next
				// stop.
				if (showOnDutyPopup) {
					onDutyPrompt();
				}
				else {
					logger.info("    =================================================");
					appUtil.setSetting(ctx,"initNewDriverLogWithType", "");
					showOnDutyPopup = true;
				}
				startStopTriggerAudioWarning();
			}
		} else {
			// The telemetry-only stop path runs for "Telemetry Only", or for any value other than
			// "Off" while not in full ELD state.
			if(stopTrigger.equals("Telemetry Only") || (!stopTrigger.equals("Off") && !blackBoxValues.isELDFullState))
			{
				logger.info("    Stop Trigger setting is 'Telemetry Only'");
				// A pending PC Off Duty status writes its On Duty telemetry right away and clears
				// the status, with no history or driver log.
				if (appUtil.getSetting(ctx, "ELDType", "ELD").equals("PC")
						&& appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("Off Duty")) {
					String isAOBRD = "ELD";
					if (appUtil.isAOBRDSubscription())
						isAOBRD = "AOBRD";
					logger.info("    Stop Trigger For "+isAOBRD+"-PC");
					appUtil.createTelemetryRecord(ctx, "On Duty", "", mileageUnit, fuelUnit, "Auto", "", logger);
					if (appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("Off Duty"))
						appUtil.removeSetting(ctx, "ELD_TriggerDutyStatus");
					elapsedTimeTelemetry = null;
					startStopTriggerAudioWarning();
					syncRecords();
				}
				else {
					// Otherwise only the telemetry snapshot goes through the usual init and insert
					// phases.
					if (mode.equals("init")) {
						initNewVehicleTelemetry("On Duty");
					}
					else if (mode.equals("insert")) {

						JSONObject obj = null;
						String isEmptyInit = appUtil.getSetting(ctx, "initNewVehicleTelemetry", "");
						try {
							if (!isEmptyInit.equals(""))
								obj = new JSONObject(isEmptyInit);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(obj != null)
							appUtil.createVehicleTelemetryRecord(ctx, obj,isPassiveData,logger);
						appUtil.setSetting(ctx,"initNewVehicleTelemetry", "");
						elapsedTimeTelemetry = null;
					}
					// Sync the Records
					syncRecords();
				}
			}
			else
				logger.info("    Stop Trigger setting for records creation is 'Off'");
		}
	}

	// VEHICLE TELEMETRY EVENT
	public void vehicleTelemetryEvent() {
		// teleTrigger is forced to "On" for live data and to "Telemetry Only" for passive data by
		// getTriggerSettings, and both values produce the same telemetry record and sync.
		if (teleTrigger.equals("On")) {
			logger.info("    Telemetry Trigger Setting is On");
			// Create Telemetry Record Time Event
			appUtil.createTelemetryRecord(ctx, "Telemetry", "", mileageUnit, fuelUnit, "Auto", "", logger);

			// Sync Telemetry Records
			syncRecords();
		} else {
			if(teleTrigger.equals("Telemetry Only")){
				logger.info("    Telemetry Trigger setting is 'Telemetry Only'");
				// Create Telemetry Record Time Event
				appUtil.createTelemetryRecord(ctx, "Telemetry", "", mileageUnit, fuelUnit, "Auto", "", logger);
				// Sync Telemetry Records
				syncRecords();

			} else
				logger.info("    Telemtry Trigger setting for records creation is 'Off'");
		}
	}

	/**
	 * Two-decimal format shared by the odometer and fuel values. A leading zero is dropped, so 0.5
	 * formats as ".50".
	 */
	public final DecimalFormat df = new DecimalFormat ( "#.00" );
	// Create History Record When Status is Changed
	public void insertNewHistoryWithType(String val)
	{
		// Skips the insert when the newest non-deleted History row already has this type, so
		// repeated stops do not add a second "Vehicle Stopped".
		if(checkTable("History"))
		{
			// ********** Check last history type ******* //
			Cursor cursor = dbAdapter.rawQuery("SELECT Type FROM History WHERE deleted != 1 ORDER BY Time DESC LIMIT 1",null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (val.equals(cursor.getString(0))) {
					logger.info("    History record is already- " + val);
					return;
				}
				cursor.close();
			}
		}

		String odometr = df.format(odometer);

		String speed = "";
		if(mileageUnit.equals("Km/h")) {
			int calcSpd = (int) Math.round(wheel_based_speed);
			speed = calcSpd + " Km/h";
		} else {
			int calcSpd = (int) Math.round(wheel_based_speed);
			speed = calcSpd + " Mi/h";
		}

		if(longitude.equals(""))
			longitude = appUtil.getSetting(ctx, "Longitude", "0.0");
		if(latitude.equals(""))
			latitude = appUtil.getSetting(ctx, "Latitude", "0.0");

		// Unlike the snapshot builders, the location name, distance and direction are always
		// re-read from settings before the record is built.
		locationName = appUtil.getSetting(ctx, "Location", "");
		distance = appUtil.getSetting(ctx,"LocationDistance", "0.0");
		direction = appUtil.getSetting(ctx,"LocationDirection", "0.0");
		String recLocation = "";
		String isAOBRD = "ELD";
		if (appUtil.isAOBRDSubscription())
			isAOBRD = "AOBRD";
		CommonData cmnData = new CommonData(ctx);
		String currentStatus = cmnData.getCurrentELD_Status(false);
		logger.info("     "+isAOBRD + " Status = " + currentStatus);
		logger.info("     Location = " + locationName);

		//enter location for Pc only
		if (currentStatus.endsWith("-PC"))
		{
			try {
				DecimalFormat df = new DecimalFormat("#.0");
				JSONArray locArray = null;
				try {
					locArray = new JSONArray(locationName);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String lat = df.format(Double.parseDouble(latitude));
				String lon = df.format(Double.parseDouble(longitude));
				if (locArray != null) {
					if (locArray.length() == 5) {
						recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2) + "\", "+ locArray.getString(3) + ", "
										+ locArray.getString(4) + "]";
					} else if (locArray.length() == 3) {
						recLocation = "[" + lat + ","+ lon + ", \""+ locArray.getString(2)
										+ "\", "+ distance+ ", "+ direction + "]";
					}
				} else {// Simple Way
					if (!locationName.contains("["))
						recLocation = "[" + lat + "," + lon+ ", \""+ locationName + "\", " + distance + ", "+ direction + "]";
					else
						recLocation = locationName;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {

			recLocation = locationName;

		}
		logger.info("     Record Location = " + recLocation);

		// Column definitions for the History row, each carrying a name, storage type, extended
		// type and value; Origin "Auto" marks it as trigger-generated.
		ArrayList<Field> fields = new ArrayList<Field>();

		Field element;
		// Column Type
		element = new Field();
		element.name = "Type";
		element.type = "STRING";
		element.extendedtype = "Text";
		element.val = val;

		// Column Time
		Field element1 = new Field();
		element1.name = "Time";
		element1.type = "DATE";
		element1.extendedtype = "Date and time";
		element1.val = bbDate;

		// Column Vehicle_VIN
		Field element2 = new Field();
		element2.name = "Vehicle_VIN";
		element2.type = "STRING";
		element2.extendedtype = "Text";
		element2.val = vin;

		// Column Odometer
		Field element3 = new Field();
		element3.name = "Odometer";
		element3.type = "NUMBER";
		element3.extendedtype = "Number";
		element3.val = odometr;

		// Column Speed
		Field element4 = new Field();
		element4.name = "Speed";
		element4.type = "STRING";
		element4.extendedtype = "Text";
		element4.val = speed;

		// Column Location
		Field element5 = new Field();
		element5.name = "Location";
		element5.type = "ARRAY";
		element5.extendedtype = "Location";
		element5.val = recLocation;

		fields.add(element);
		fields.add(element1);
		fields.add(element2);
		fields.add(element3);
		fields.add(element4);
		fields.add(element5);

		Field element6 = new Field();
		element6.name = "Origin";
		element6.type = "STRING";
		element6.extendedtype = "Text";
		element6.val = "Auto";
		fields.add(element6);
		try {

			// ***********Location Functionality**********//
			if(longitude.equals(""))
				longitude = appUtil.getSetting(ctx, "Longitude", "0.0");
			if(latitude.equals(""))
				latitude = appUtil.getSetting(ctx, "Latitude", "0.0");
			if (distance.equals("")) {
				distance = appUtil.getSetting(ctx,"LocationDistance", "0.0");
			}
			if (direction.equals("")) {
				direction = appUtil.getSetting(ctx,"LocationDirection", "0.0");

			}
			// Each record gets a fresh random UUID, and the coordinates are passed twice in the
			// argument list of createOrModifyTable.
			String uuid = UUID.randomUUID().toString();
			new Common().createOrModifyTable("History", fields, owner, source, uuid, "new", locationName, "", "", "", longitude, latitude, "0", "", "", 0, "","", longitude, latitude, distance,direction);

			logger.info("    Inserted History Record : [" + val + "] Id : " + uuid);

		} catch (Exception ex) {
			logger.error("    -----Error inserting History records-----");
			ex.printStackTrace();
		}
		// Remembers the last location name written with a record.
		appUtil.setSetting(ctx,"PrevLocName", locationName);
	}

	/**
	 * Writes an Auto driver log at once from the DriverLog default fields, skipped when the latest
	 * log already has this type and no PC or YM duty status is pending.
	 */
	public void insertNewDriverLogWithType(String val) {

		// The duplicate-type check is bypassed while a PC Off Duty or YM On Duty status is
		// pending, so those logs are written even when the type matches the latest log.
		String lastType = getRecentDriverLog();
		if (!(appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("Off Duty") || appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("On Duty")) && val.equals(lastType)) {
			logger.info("    Driver is already in- " + val);
			logger.info("    Last duty status type- "+ lastType);
			return;
		}

		String odometr = df.format(odometer);

		// Starts from the DriverLog default field list, so every configured column is present, and
		// then overwrites the type, start, location and odometer values.
		ArrayList<Field> fields = getDefaultFields("DriverLog");
		for (Field aField : fields) {

			if (aField.name.equals("Type Driver Log"))
				aField.val = val;

			if(aField.name.equals("Start")){
				aField.val = bbDate;
			}
			if(aField.name.equals("Location")){
				aField.val = appUtil.getSetting(ctx, "Location", "");
			}
			if(aField.name.equals("Odometer"))
				aField.val = odometr;

			// A pending PC Off Duty status labels the log's Time Code and Remark "Personal
			// Conveyance"; a pending YM On Duty status labels both "Yard Moves".
			if ((val.equals("Off Duty"))&& (appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("Off Duty"))){
				if (aField.name.equals("Time Code")){
					aField.val = "Personal Conveyance";
				}
				if (aField.name.equals("Remark")){
					aField.val = "Personal Conveyance";
				}
			}
			else if ((val.equals("On Duty")) && (appUtil.getSetting(ctx, "ELD_TriggerDutyStatus", "").equals("On Duty"))){
				if (aField.name.equals("Time Code")){
					aField.val = "Yard Moves";
				}
				if (aField.name.equals("Remark")){
					aField.val = "Yard Moves";
				}
			}
		}

		Field element = new Field();
		element.name = "Origin";
		element.type = "STRING";
		element.extendedtype = "Text";
		element.val = "Auto";
		fields.add(element);


		// Event record status and origin are both fixed at 1 for trigger-created logs.
		element = new Field();
		element.name = "Event Record Status";
		element.type = "NUMBER";
		element.extendedtype = "Integer";
		element.val = "1";
		fields.add(element);

		element = new Field();
		element.name = "Event Record Origin";
		element.type = "NUMBER";
		element.extendedtype = "Integer";
		element.val = "1";
		fields.add(element);

		CommonData cmnData = new CommonData(ctx);
		// A Project Number column is added only when the Project_Number table has rows.
		if(cmnData.getNumberOfRecordsInTable("Project_Number") > 0)
			fields.add(new Field("Project Number", "STRING", "Text", "","1", "0", "0"));

		try {

			// ***********Location Functionality**********//
			if(longitude.equals(""))
				longitude = appUtil.getSetting(ctx, "Longitude", "0.0");
			if(latitude.equals(""))
				latitude = appUtil.getSetting(ctx, "Latitude", "0.0");
			if (distance.equals("")) {
				distance = appUtil.getSetting(ctx,"LocationDistance", "0.0");
			}
			if (direction.equals("")) {
				direction = appUtil.getSetting(ctx,"LocationDirection", "0.0");

			}
			String uuid = UUID.randomUUID().toString();
			// After the insert, the chart data is reloaded so the new duty status shows up.
			new Common().createOrModifyTable("DriverLog", fields, owner, source, uuid, "new", locationName, "", "", "", longitude, latitude, "0", "", "", 0, "","", longitude, latitude, distance,direction);

			logger.info("    Inserted DriverLog Record : [" + val + "] Id : " + uuid);

			//Reload chart data
			cmnData.reloadChartData();

		} catch (Exception ex) {
			logger.error("    -----Error inserting DriverLog records-----");
			ex.printStackTrace();
		}
		appUtil.setSetting(ctx,"PrevLocName", locationName);

	}


	/**
	 * Time format example: 30, 60, 45
	 *
	 * @param time period in minutes
	 * @return false only if the count query returns no rows
	 */
	public boolean isHistoryRecord(String time) {
		// Starts as true, so a missing History table, or a period other than 60, 45, 30, 15, 10 or
		// 5, leaves the result true. Each listed value counts non-deleted History rows from that
		// many minutes ago up to now.
		boolean isRecord = true;
		if (checkTable("History")) {
			Cursor cursor = null;
			if (time.equals("60")) {
				cursor = dbAdapter
						.rawQuery(
								"SELECT count(*) FROM History WHERE deleted != 1 AND Time >= DATETIME('now', '-1 hours') AND Time <  DATETIME('now')",
								null);
			} else if (time.equals("45")) {
				cursor = dbAdapter
						.rawQuery(
								"SELECT count(*) FROM History WHERE deleted != 1 AND Time >= DATETIME('now', '-45 mins') AND Time <  DATETIME('now')",
								null);
			} else if (time.equals("30")) {
				cursor = dbAdapter
						.rawQuery(
								"SELECT count(*) FROM History WHERE deleted != 1 AND Time >= DATETIME('now', '-30 mins') AND Time <  DATETIME('now')",
								null);
			} else if (time.equals("15")) {
				cursor = dbAdapter
						.rawQuery(
								"SELECT count(*) FROM History WHERE deleted != 1 AND Time >= DATETIME('now', '-15 mins') AND Time <  DATETIME('now')",
								null);
			} else if (time.equals("10")) {
				cursor = dbAdapter
						.rawQuery(
								"SELECT count(*) FROM History WHERE deleted != 1 AND Time >= DATETIME('now', '-10 mins') AND Time <  DATETIME('now')",
								null);
			} else if (time.equals("5")) {
				cursor = dbAdapter
						.rawQuery(
								"SELECT count(*) FROM History WHERE deleted != 1 AND Time >= DATETIME('now', '-5 mins') AND Time <  DATETIME('now')",
								null);
			}
			// The result turns false only when the cursor has no rows.
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() <= 0) {
					isRecord = false;
				}
			}
		}
		return isRecord;
	}

	public String createdTime() {

		// Current time in GMT with a literal Z suffix and milliseconds, in the same pattern used
		// for bbDate.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = new Date();
		return dateFormat.format(date);
	}

	// Sync the Records
	public void syncRecords() {
		// Notifies the UI through the "fragmentupdater" broadcast before starting synchronization.
		appUtil.sendBroadcast("fragmentupdater");
		SynchronizationComponent.getInstance().startSynchronization();
	}

	// Check existence of Table
	public boolean checkTable(String tableName)
	{
		// Looks the name up in sqlite_master; any matching row means the table exists.
		Cursor cursor = dbAdapter.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] { tableName });
		if (!(cursor.getCount() == 0)){
			if (!cursor.isClosed()) {
				cursor.close();
			}
			return true;
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return false;
	}

	public ArrayList<Field> getDefaultFields(String table) {
		ArrayList<Field> fields = new ArrayList<Field>();


		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = new Date();

		// Reads the DefaultFields rows for one table and builds one Field per row. Column 4 holds
		// the extended type that selects how the default value is derived.
		Cursor cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = ?", new String[] { table });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String val = null;
			// Date fields get the current GMT time, except for DriverLog, whose Start is set by
			// the caller.
			if(cursor.getString(4).equals("Date and time")){
				// DriverLog leaves date fields empty
				if(!table.equals("DriverLog"))
					val = dateFormat.format(date);
			}
			else if(cursor.getString(4).equals("Location"))
				val = appUtil.getSetting(ctx, "Location", "");
			// Unit fields
			else if(cursor.getString(4).equals("Weight")){
				// Unit columns store a pair such as ["Lb",0]. Splitting on the comma and stripping
				// the brackets and quotes yields "Lb" and "0", which are joined as "0 Lb". A value
				// without a comma is used as stored.
				String fields_units[] = cursor.getString(5).split(",");
				if(fields_units.length > 1) {
					fields_units[0] = fields_units[0].replace("[\"", "");
					fields_units[0] = fields_units[0].replace("\"", "");
					fields_units[1] = fields_units[1].replace("]", "");
					val = fields_units[1] + " " + fields_units[0];
				}
				else
					val = cursor.getString(5);
			}
			else if(cursor.getString(4).equals("Money")){
				String fields_units[] = cursor.getString(5).split(",");
				if(fields_units.length > 1) {
					fields_units[0] = fields_units[0].replace("[\"", "");
					fields_units[0] = fields_units[0].replace("\"", "");
					fields_units[1] = fields_units[1].replace("]", "");
					val = fields_units[1] + " " + fields_units[0];
				}
				else
					val = cursor.getString(5);
			}
			else if(cursor.getString(4).equals("Distance")){
				String fields_units[] = cursor.getString(5).split(",");
				if(fields_units.length > 1) {
					fields_units[0] = fields_units[0].replace("[\"", "");
					fields_units[0] = fields_units[0].replace("\"", "");
					fields_units[1] = fields_units[1].replace("]", "");
					val = fields_units[1] + " " + fields_units[0];
				}
				else
					val = cursor.getString(5);
			}
			else if(cursor.getString(4).equals("Quantity")){
				String fields_units[] = cursor.getString(5).split(",");
				if(fields_units.length > 1) {
					fields_units[0] = fields_units[0].replace("[\"", "");
					fields_units[0] = fields_units[0].replace("\"", "");
					fields_units[1] = fields_units[1].replace("]", "");
					val = fields_units[1] + " " + fields_units[0];
				}
				else
					val = cursor.getString(5);
			}
			else{
				val = cursor.getString(5);
			}

			// The Field constructor takes the value from this method and the remaining arguments
			// straight from columns 2, 3, 4, 6, 8 and 7 in that order.
			fields.add(new Field(cursor.getString(2), cursor.getString(3),
					cursor.getString(4), val, cursor.getString(6),
					cursor.getString(8), cursor.getString(7)));

			cursor.moveToNext();
		}
		cursor.close();
		return fields;
	}

	public void getTriggerSettings() {


		// Settings hold the user's trigger choices. Empty entries fall back to the trigger
		// fragment's static text views, and then to fixed defaults.
		startSpeed = appUtil.getSetting(ctx, "ELD_StartSpeed", "");
		startTime = appUtil.getSetting(ctx, "ELD_StartTime", "");
		// Passive data ignores the configured triggers and uses "Telemetry Only" for all of them.
		if (isPassiveData) {
			startTrigger = "Telemetry Only";
		} else {
			startTrigger = appUtil.getSetting(ctx, "ELD_StartTrigger", "");
		}
		moveTime = appUtil.getSetting(ctx, "ELD_MovingTime", "");
		if (isPassiveData) {
			moveTrigger = "Telemetry Only";
		} else {
			moveTrigger = appUtil.getSetting(ctx, "ELD_MovingTrigger", "");
		}
		stopSpeed = appUtil.getSetting(ctx, "ELD_StopSpeed", "");
		stopTime = appUtil.getSetting(ctx, "ELD_StopTime", "");
		if (isPassiveData) {
			stopTrigger = "Telemetry Only";
		} else {
			stopTrigger = appUtil.getSetting(ctx, "ELD_StopTrigger", "");
		}
		teleTime = appUtil.getSetting(ctx, "ELD_TelemetryTime", "");
		if (isPassiveData) {
			teleTrigger = "Telemetry Only";
		} else {
			teleTrigger = "On";
		}
		if (isPassiveData) {
			ptoTrigger = "Telemetry Only";
		} else {
			ptoTrigger = appUtil.getSetting(ctx, "ELD_PtoTrigger", "");
		}
		// The fragment's static views exist only once that screen has been created; a
		// NullPointerException here moves to the fixed defaults below.
		try {
			if (startSpeed.equals(""))
				startSpeed = BlackBoxTriggerFragment.startSpeedText.getText()
						.toString();
			if (startTime.equals(""))
				startTime = BlackBoxTriggerFragment.startTimeText.getText()
						.toString();
			if (startTrigger.equals(""))
				startTrigger = BlackBoxTriggerFragment.startTriggerText
						.getText().toString();
			if (moveTime.equals(""))
				moveTime = BlackBoxTriggerFragment.movingTimeText.getText()
						.toString();
			if (moveTrigger.equals(""))
				moveTrigger = BlackBoxTriggerFragment.movingTriggersText
						.getText().toString();
			if (stopSpeed.equals(""))
				stopSpeed = BlackBoxTriggerFragment.stopSpeedText.getText()
						.toString();
			if (stopTime.equals(""))
				stopTime = BlackBoxTriggerFragment.stopTimeText.getText()
						.toString();
			if (stopTrigger.equals(""))
				stopTrigger = BlackBoxTriggerFragment.stopTriggersText
						.getText().toString();
			if (teleTime.equals(""))
				teleTime = BlackBoxTriggerFragment.telemetryTimeText.getText()
						.toString();
			if (teleTrigger.equals(""))
				teleTrigger = "On";
			if (ptoTrigger.equals(""))
				ptoTrigger = BlackBoxTriggerFragment.ptoTriggersText.getText()
						.toString();

		} catch (NullPointerException e) {
			// Fixed defaults fill only the values still empty, for example "5 mph" start speed, "1
			// Minute" start time and "3 mph" stop speed.
			if (startSpeed.equals("")) {
				startSpeed = "5 mph";
			}
			if (startTime.equals("")) {
				startTime = "1 Minute";
			}
			if (startTrigger.equals("")) {
				startTrigger = "On";
			}
			if (moveTime.equals("")) {
				moveTime = "60 Minutes";
			}
			if (moveTrigger.equals("")) {
				moveTrigger = "On";
			}
			if (stopSpeed.equals("")) {
				stopSpeed = "3 mph";
			}
			if (stopTime.equals("")) {
				stopTime = "5 Minutes";
			}
			if (stopTrigger.equals("")) {
				stopTrigger = "On";
			}
			if (teleTime.equals("")) {
				teleTime = "15 Minutes";
			}
			if (teleTrigger.equals("")) {
				teleTrigger = "On";
			}
			if (ptoTrigger.equals("")) {
				ptoTrigger = "Off";
			}
		}

		try {
			// SettingsValues turns each display string into a numeric string before parsing. A
			// NumberFormatException stops at the failing value and leaves the later integer
			// thresholds at their previous values.
			SettingsValues settinsValues = new SettingsValues();

			startSpeed = settinsValues.getELDSettingValue(startSpeed,"StartSpeed");
			startTime = settinsValues.getELDSettingValue(startTime,"StartTime");
			moveTime = settinsValues.getELDSettingValue(moveTime,"MovingTime");
			stopSpeed = settinsValues.getELDSettingValue(stopSpeed,"StopSpeed");
			stopTime = settinsValues.getELDSettingValue(stopTime,"StopTime");
			teleTime = settinsValues.getELDSettingValue(teleTime,"TelemetryTime");

			// These integers drive the comparisons in triggerNormalEvents; the times are added as
			// seconds to the deadlines.
			startSpeedInt = Integer.parseInt(startSpeed);
			startTimeInt = Integer.parseInt(startTime);
			moveTimeInt = Integer.parseInt(moveTime);
			stopSpeedInt = Integer.parseInt(stopSpeed);
			stopTimeInt = Integer.parseInt(stopTime);
			teleTimeInt = Integer.parseInt(teleTime);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		String speed;
		if(mileageUnit.equals("Km/h"))
			speed = wheel_based_speed + " Km/h";
		else
			speed = wheel_based_speed + " Mi/h";

		if(!isPassiveData) {
			logger.info("    -----BlackBox Parameters----");
			logger.info("    Wheel Based Speed- " + speed);
			logger.info("    PTO Speed- " + ptoSpeed);
			logger.info("    Start Speed- " + startSpeedInt);
			// Times are logged in minutes by dividing the seconds by 60.0, for example 300 seconds
			// is logged as 5.0 Minutes.
			logger.info("    Start Time- " + startTimeInt / 60.0 + " Minutes");
			logger.info("    Move Time- " + moveTimeInt / 60.0 + " Minutes");
			logger.info("    Stop Speed- " + stopSpeedInt);
			logger.info("    Stop Time- " + stopTimeInt / 60.0 + " Minutes");
			logger.info("    Tele Time- " + teleTimeInt / 60.0 + " Minutes");
			logger.info("    Start Trigger- " + startTrigger);
			logger.info("    Move Trigger- " + moveTrigger);
			logger.info("    Stop Trigger- " + stopTrigger);
			logger.info("    Telemetry Trigger- " + teleTrigger);
			logger.info("    PTO Trigger- " + ptoTrigger);
			logger.info("    Odometer- " + df.format(odometer));
			logger.info("    BlackBox Date GMT- " + bbDate);
			logger.info("    Total Engine Hours- " + totalEngineHours);
			logger.info("    Engine Hours- " + engineHours);
			logger.info("    Trip Engine Hours- " + tripEngineHours);
			logger.info("    Fuel Level- " + fuelLevel);
			logger.info("    Total Fuel Used- " + df.format(totalFuelUsed));
			logger.info("    Total Idle Fuel Used- " + df.format(totalIdleFuelUsed));
			logger.info("    Total Idle Hours- " + df.format(totalIdleHours));
			logger.info("    Seat Belt- " + seatBelt);
			logger.info("    VIN- " + BlackBoxVIN);
			logger.info("    Compass Bearing- " + compassBearing+" Degree");
		}
	}

	@SuppressLint("NewApi")
	public void doWakefulWork(Intent intent) {

		// Each black-box value is copied from the extras into fields. Doubles and booleans without
		// a given default fall back to 0 or false when missing.
		data = intent.getExtras();

		// Get Black Box values
		bbDate = data.getString("bbDate");
		vin = data.getString("VIN");
		wheel_based_speed = data.getDouble("VS");
		odometer = data.getDouble("odometer");
		totalEngineHours = data.getDouble("totalEngineHours",0);
		engineHours = data.getDouble("engineHours");
		tripEngineHours = data.getDouble("tripEngineHours");
		ptoSpeed = data.getDouble("PTO");
		fuelLevel = data.getDouble("fuelLevel", 0);
		totalFuelUsed = data.getDouble("totalFuelUsed", 0);
		totalIdleHours = data.getDouble("totalIdleHours", 0);
		totalIdleFuelUsed = data.getDouble("totalIdleFuelUsed", 0);
		seatBelt = data.getBoolean("seatBelt", false);
		ptoStatus = data.getBoolean("ptoStatus", false);
		compassBearing = data.getString("compassBearing","0");
		BlackBoxVIN = data.getString("BlackBoxVIN", "");
		// Decides both the trigger settings in getTriggerSettings and the branch taken in
		// doBackgroundWork.
		isPassiveData = data.getBoolean("isPassiveData", false);
		triggerType = data.getString("EventType");
		eldManufacture = data.getString("EldManufacture");


		// The logger has to exist before getTriggerSettings and the event methods run, because
		// they all log through it.
		logger = LoggerFactory.getLogger("BB_LOGS");

		getTriggerSettings();

		// ********** Embed Driver Name & Source Type ******* //
		owner = appUtil.getSetting(ctx, "OWNER ", "");
		source = appUtil.getSetting(ctx,"SOURCE", "");
		// *********** Location Functionality **********//
		locationName = appUtil.getSetting(ctx, "Location", "");
		latitude = appUtil.getSetting(ctx,"Latitude", "");
		longitude = appUtil.getSetting(ctx,"Longitude", "");
		distance = appUtil.getSetting(ctx,"LocationDistance", "0.0");
		direction = appUtil.getSetting(ctx,"LocationDirection", "0.0");

		// For passive data, the telemetry owner is read from the Vehicle row whose uuid matches
		// the stored "BBUuid" setting.
		if (isPassiveData)
			telemetryRecordOwner = new Common().getvalue("Owner", "Vehicle","WHERE uuid = '" + appUtil.getSetting(ctx, "BBUuid","") + "'");
		else
			telemetryRecordOwner = owner;


		// A missing or blank reading date is replaced with the current GMT time, so every record
		// gets a timestamp.
		if ((bbDate == null) || (bbDate.equals(""))) {
			logger.info("    BlackBox date is Blank");
			// ***********Time Functionality**********//
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
			Calendar cal = Calendar.getInstance();
			sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
			bbDate = sdf1.format(cal.getTime());
		}

		// Units are chosen before the checks run: rule names containing "Canada" or "Mexico"
		// switch to Km, liters and Km/h, which makes doBackgroundWork convert the speed to Mi/h.
		String rulename = appUtil.getSetting(ctx, "rulename", "");
		if(rulename.contains("Canada")||rulename.contains("Mexico")){
			odometerUnit = "Km";
			fuelUnit = "Units Liter";
			mileageUnit = "Km/h";
		}
		else{
			odometerUnit = "Mi";
			fuelUnit = "Units Gal";
			mileageUnit = "Mi/h";
		}

		// Runs the trigger checks only after all fields, settings and units are loaded.
		doBackgroundWork();
	}

	private void startStopTriggerAudioWarning() {
		try {
			// Volume follows a log scale: 1 - log(20)/log(100) = 1 - 1.301/2, about 0.35 on each
			// channel. Any failure in creating or playing the sound is caught and printed.
			int maxVolume = 100;
			int correctvolume = 20;
			float volume = (float) (1 - (Math.log(correctvolume) / Math.log(maxVolume)));
			MediaPlayer mp1 = new MediaPlayer();
			// MediaPlayer.create replaces the player constructed on the line above.
			mp1 = MediaPlayer.create(ctx, R.raw.ding_sound);
			mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp1.setVolume(volume, volume);
			mp1.setLooping(false);
			mp1.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void onDutyPrompt() {
		try {
			// Broadcast action that asks the app to offer the go-on-duty prompt after a stop.
			Intent intent = new Intent("StopTrigger_GoOnDuty_Prompt_Sender");
			ctx.sendBroadcast(intent);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected void logStartCommand() {

	}

	/**
	 * Returns the type of the newest non-deleted driver log by Start, or an empty string when the
	 * table is missing, has no rows or the query throws.
	 */
	private String getRecentDriverLog(){
		String driverLog = "";
		try {

			if(checkTable("DriverLog"))
			{
				Cursor cursor = dbAdapter.rawQuery("SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC LIMIT 1", null);
				cursor.moveToFirst();
				if (cursor.getCount() > 0)
					driverLog = cursor.getString(0);
				cursor.close();
			}
		} catch ( Exception ex) {
			ex.printStackTrace();
		}

		return driverLog;
	}

}
