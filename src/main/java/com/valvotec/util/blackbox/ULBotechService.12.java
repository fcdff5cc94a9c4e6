package com.valvotec.util.blackbox;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.IDDLDbAdapter;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

public class ULBotechService {
	private Logger logger;

	private Context context;
	private BlackBoxValues blackBoxValues;
	private IDDLDbAdapter dbAdapter;
	private String driverTimeZone;
	private ApplicationUtil appUtil;
	private String eldAobrdStr;

	private String deviceID;
	private String protocolDescription;
	private double vehicleSpeed;
	private double vehicleSpeed_OBDII;
	private double vehicleSpeed_65265;
	private double vehicleSpeed_65096;
	private double vehicleSpeed_J1708;
	private double mobileDeviceGPSSpeed;
	private double engineRpm;
	private boolean isIgnitionOff;
	private int gpsSpeed;
	private boolean isTimeComplianceProcessed;
	private boolean isDataFieldAvailable;

	private String odometerUnit; // Mi or Km
	private String fuelUnit; // Gal or Ltr
	private String mileageUnit; // "Mi/h" or "Km/h"
	private double eldStartLatitude;
	private double eldStartLongitude;
	private double mostRecentLatitude;
	private double mostRecentLongitude;

	private DateTimeFormatter dateFormat;

	private int engineStatus;
	private Timer engineComplianceTimer;

	private double deviceGPSBasedOdometer;
	private double totalVehicleDistance;

	private double distanceMilActivated;
	private double distanceCodeCleared;
	private double mileage;
	private double lowResolutionTotalVehicleDistance;
	private double highResolutionTotalVehicleDistance;

	private boolean isEngineComplianceProcessed;
	private boolean isBinFrameEnabled;
	private double fuelLevel;
	private double totalFuelUsed;

	private DecimalFormat decimalFormat_8_digit;

	private boolean isPowerCompliaceProcessed;
	private boolean isAutoUpdateOdometer;
	private boolean isPowerComplianceStage2;

	private BlackBoxHelper blackBoxHelper;

	/**
	 * Runs only while connected and not in boot loader. Passive data takes an early branch that
	 * returns without the compliance checks, odometer calculation or final broadcasts of the live
	 * path. Any exception is logged and swallowed, so a failure partway leaves earlier fields
	 * already updated.
	 */
	private void updateUlBotechBlackBoxValues(boolean isOsuDecoderFrame,boolean isGpsData) {

		try {
			if (blackBoxValues.isConnected) {

				if (!blackBoxValues.isBootLoaderRunning) {

					blackBoxValues.blackBoxSerialNum = deviceID;
					blackBoxValues.eldManufacture = "Ulbo tech Co., Limited ";

					// Broadcasts only when the protocol text changes, so repeated frames from the
					// same bus do not refresh the screens each time.
					if (!blackBoxValues.diagnosisProtocol
							.equals(protocolDescription)) {
						blackBoxValues.diagnosisProtocol = protocolDescription;
						appUtil.sendBroadcast("refreshELD");
						appUtil.sendBroadcast("fragmentupdater");
					}

					double currentLat = 0;
					double currentLng = 0;
					// An empty setting is skipped and leaves the value at 0, which the next check
					// treats as no position. A non-numeric setting throws and ends the whole
					// update through the outer catch.
					if (!TextUtils.isEmpty(appUtil.getSetting(context, "Latitude", "0.0"))) {
						currentLat = Double.parseDouble(appUtil.getSetting(
								context, "Latitude", "0.0"));
					}
					if (!TextUtils.isEmpty(appUtil.getSetting(context, "Longitude", "0.0"))) {
						currentLng = Double.parseDouble(appUtil.getSetting(
								context, "Longitude", "0.0"));
					}

					// A coordinate of exactly 0 counts as unknown, so a fix on the equator or
					// prime meridian is ignored.
					if (currentLat != 0 && currentLng != 0) {

						float[] results = new float[3];

						// The first valid fix becomes the trip start. Later calls measure from the
						// most recent position back to that start.
						if (eldStartLatitude == 0 && eldStartLongitude == 0) {
							eldStartLatitude = currentLat;
							eldStartLongitude = currentLng;
						} else {
							Location.distanceBetween(mostRecentLatitude,
									mostRecentLongitude, eldStartLatitude,
									eldStartLongitude, results);

							// distanceBetween gives metres. For example, 1609 m times 0.000621371
							// is about 1.0 Mi, or 1609 / 1000 is 1.609 Km.
							double tripDistance = results[0];

							if (Math.abs(tripDistance) > 0) {
								if (odometerUnit.equals("Mi"))

									tripDistance = Math.abs(tripDistance)
											* 0.000621371;
								else
									tripDistance = Math.abs(tripDistance) / 1000;

								LogUtil.i("     Trip Distance (Using Mobile Device GPS) : "
										+ tripDistance
										+ " "
										+ odometerUnit);

							}
						}
					}

					if (blackBoxValues.isPassiveData) {

						// The previous speed and ignition are captured before this frame
						// overwrites them, so transitions can be detected below.
						double recentVehicleSpeed = blackBoxValues.vehicleSpeed;
						boolean prevIgnition = blackBoxValues.isIgnitionOff;

						vehicleSpeed = 0;
						blackBoxValues.isIgnitionOff = isIgnitionOff;

						// Source priority is OBDII, then PGN 65265, then 65096, then J1708. The
						// first positive value wins.
						if (vehicleSpeed_OBDII > 0) {
							vehicleSpeed = vehicleSpeed_OBDII;
						} else if (vehicleSpeed_65265 > 0) {
							vehicleSpeed = vehicleSpeed_65265;
						} else if (vehicleSpeed_65096 > 0) {
							vehicleSpeed = vehicleSpeed_65096;
						} else if (vehicleSpeed_J1708 > 0) {
							vehicleSpeed = vehicleSpeed_J1708;
						}
						else if (gpsSpeed > 0 && mileageUnit.equals("Mi/h")) { //Kilometer to Miles
							// vehicleSpeed is still 0 here, so this GPS branch leaves the speed at
							// 0.
							vehicleSpeed = vehicleSpeed * 0.621371;
						}

						// If engine status is OFF then turn off engine rpm and speed
						if (blackBoxValues.isIgnitionOff) {
							if (vehicleSpeed > 0)
								vehicleSpeed = 0;
							engineRpm = 0;
						}

						blackBoxValues.vehicleSpeed = vehicleSpeed;

						double tempTotalDistance = 0;

						// Odometer source priority is high resolution, then low resolution, then
						// 245, mileage, MIL distance, and code-cleared distance. If all are 0, the
						// odometer is just the stored offset.
						if (highResolutionTotalVehicleDistance > 0) {  //# FEC1
							tempTotalDistance = highResolutionTotalVehicleDistance;
						} else if (lowResolutionTotalVehicleDistance > 0) { //# FEE0
							tempTotalDistance = lowResolutionTotalVehicleDistance;

						} else if (totalVehicleDistance > 0) { //# 245
							tempTotalDistance = totalVehicleDistance;
						} else if (mileage > 0) {
							tempTotalDistance = mileage;

						} else if (distanceMilActivated > 0) {
							tempTotalDistance = distanceMilActivated;

						} else if (distanceCodeCleared > 0) {
							tempTotalDistance = distanceCodeCleared;
						}

						LogUtil.i("     Total Distance = "
								+ tempTotalDistance
								+ " "
								+ odometerUnit);

						// Calculate the odometer offset
						double odoQry = blackBoxHelper.getOdoOffset(appUtil.getSetting(
								context, "BBUuid", ""));

						// The offset is rounded through the 8-digit format before it is added, so
						// the stored odometer carries at most the precision of that format.
						double offset = Double
								.parseDouble(decimalFormat_8_digit.format(odoQry));

						logger.info("     Formatted Offset Value = "
								+ decimalFormat_8_digit.format(offset));

						logger.info("     Odometer Value(Without Calculation) = "
								+ tempTotalDistance);

						blackBoxValues.odometer = tempTotalDistance + offset;

						logger.info("     Calculated Odometer Value = "
								+ blackBoxValues.odometer);

						logger.info("     (Data Download) VehicleSpeed = "
								+ vehicleSpeed
								+ " | "
								+ "blackBoxValues.isIgnitionOff = "
								+ blackBoxValues.isIgnitionOff);

						logger.info("     (Data Download) RecentVehicleSpeed = "
								+ recentVehicleSpeed
								+ " | "
								+ "blackBoxValues.vehicleSpeed = "
								+ blackBoxValues.vehicleSpeed);

						logger.info("     (Data Download) prevIgnition = "
								+ prevIgnition);

						// Only a change between zero and nonzero speed raises an event. Steady
						// driving or steady stopping sends nothing.
						if (recentVehicleSpeed == 0 && blackBoxValues.vehicleSpeed > 0) {
							blackBoxValues.triggerEvent = "DRIVING";
							LogUtil.i("     Speed Event(Data Download) = "
									+ "DRIVING");
						} else if (recentVehicleSpeed > 0
								&& blackBoxValues.vehicleSpeed == 0) {
							blackBoxValues.triggerEvent = "ONDUTY";
							LogUtil.i("     Speed Event(Data Download) = "
									+ "ONDUTY");
						}

						// The event is sent and then cleared before the ignition check, so one
						// frame can send both a speed event and an ignition event, in that order.
						if (!blackBoxValues.triggerEvent.equals("")) {
							blackBoxHelper.sendDataToTrigger();
							blackBoxValues.triggerEvent = "";
						}

						if (prevIgnition && !blackBoxValues.isIgnitionOff) {
							blackBoxValues.triggerEvent = "IGNITION_ON";
							LogUtil.i("     Ignition Event(Data Download) = "
									+ "IGNITION_ON");

						} else if (!prevIgnition && blackBoxValues.isIgnitionOff) {
							blackBoxValues.triggerEvent = "IGNITION_OFF";
							LogUtil.i("     Ignition Event(Data Download) = "
									+ "IGNITION_OFF");
						}

						if (!blackBoxValues.triggerEvent.equals("")) {
							blackBoxHelper.sendDataToTrigger();
							blackBoxValues.triggerEvent = "";
						}

						return;

					} // If(passive)_End.

					// The live path keeps the previous speed here for the power compliance test
					// near the end.
					double recentVehicleSpeed = blackBoxValues.vehicleSpeed;
					vehicleSpeed = 0;

					// The downloaded-data flag is removed once handled, so the dialog and the
					// restore run only once per download.
					if (appUtil.getSetting(context, "isDownloadedData", "false")
							.equals("true")) {
						blackBoxHelper.showDownloadDataProcessDialog();
						appUtil.removeSetting(context, "isDownloadedData");
						resetTriggerVariables();
						restoreFromTempVariables();
					}

					if (!isEngineComplianceProcessed) {
						// Schedules a one-shot check 60 000 ms (1 minute) later. The flag set
						// right after stops later frames from creating another timer. The task
						// cancels itself after running.
						engineComplianceTimer = new Timer();
						engineComplianceTimer.schedule(new TimerTask() {

							@Override
							public void run() {

								// Perform only if data fields are not available on
								// data line
								if (!isDataFieldAvailable) {

									// Validate for ENGINE COMPLIANCE
									blackBoxHelper.validateEngineCompliance();
								}

								cancel();
							}
						}, 1 * 60000);
						isEngineComplianceProcessed = true;
					}


					// With bin frames enabled, only GPS data updates the values below.
					if (isGpsData || !isBinFrameEnabled) {

						// Time compliance check.
						if (!isTimeComplianceProcessed) {

							// The check runs until it first fails, then stops for the rest of this
							// object's life. A passing check leaves the flag false, so it is
							// checked again on the next frame.
							DateTime currentDateTime = new DateTime(
									DateTimeZone.forID("UTC"));
							DateTime blackboxDt = null;

							double timeDiffVariation = Double.parseDouble(appUtil
									.getTimeComplianceVariation(context));

							double timeDiffInSeconds = 0;
							boolean isValidTime = false;

							if (blackBoxValues.blackBoxDate != null
									&& !blackBoxValues.blackBoxDate.equals("")) {
								blackboxDt = dateFormat
										.parseDateTime(blackBoxValues.blackBoxDate);

								// A variation of 0 or less disables the comparison. For example,
								// with 300 s allowed, a box clock 400 s off fails.
								if (timeDiffVariation > 0) {
									int timeBetweenTwoDt = Seconds.secondsBetween(
											blackboxDt, currentDateTime)
											.getSeconds();
									timeDiffInSeconds = Math.abs(timeBetweenTwoDt);

									if (timeDiffInSeconds > timeDiffVariation)
										isValidTime = false;
									else
										isValidTime = true;

								} else
									isValidTime = true;
							} else
								isValidTime = false;

							if (!isValidTime) {
								LogUtil.i("     BlackBox Date = " + blackboxDt);
								LogUtil.i("     Current Date = " + currentDateTime);
								LogUtil.i("     The verification of time failed. Time difference = "
										+ (timeDiffInSeconds / 60)
										+ " minutes");
								// On failure the box date is replaced with the device time in GMT
								// before the diagnostic record is written, so the record carries
								// the corrected time.
								blackBoxValues.blackBoxDate = new DateTime(
										currentDateTime,
										DateTimeZone.forID("GMT")).toString();

								// Create Diagnostic telemetry record
								DateTimeFormatter dateFormat = DateTimeFormat
										.forPattern("MMM d yyyy hh:mm a");
								dateFormat = dateFormat.withZone(DateTimeZone
										.forID(driverTimeZone));
								// blackboxDt is null when the box date was empty. What print does
								// with null is up to Joda.
								String bbUtcDt = dateFormat.print(blackboxDt);
								String currentUtcDt = dateFormat
										.print(currentDateTime);

								String diagnosticMessage = "Discovered that the "
										+ eldAobrdStr
										+ " Plug-In is giving "
										+ bbUtcDt
										+ " and the Device is giving "
										+ currentUtcDt
										+ " which is more than "
										+ (timeDiffVariation / 60)
										+ " minutes different. Adjusting the "
										+ eldAobrdStr
										+ " Plug-In Time.";

								appUtil.createTelemetryRecord(context,
										"Diagnostic", diagnosticMessage,
										blackBoxValues.blackBoxDate, mileageUnit,
										fuelUnit,
										blackBoxValues.isPassiveData,
										blackBoxValues.odometer,
										blackBoxValues.vehicleSpeed,
										blackBoxValues.totalFuelUsed,
										blackBoxValues.totalIdleFuelUsed,
										blackBoxValues.totalEngineHours,
										blackBoxValues.engineHours,
										blackBoxValues.tripEngineHours,
										blackBoxValues.fuelLevel,
										blackBoxValues.totalIdleHours,
										blackBoxValues.isPtoStatus,
										blackBoxValues.isSeatBelt, "Auto", "T",
										blackBoxValues.eldManufacture, logger);

								isTimeComplianceProcessed = true;
							}
						}

						// Set this to the most recent data.
						blackBoxValues.blackBoxDate = new DateTime(
								DateTimeZone.forID("GMT")).toString();

						if (!isPowerComplianceStage2) {
							if (blackBoxValues.totalEngineHours > 0) {
								if (!Utils.isEmpty(blackBoxValues.VIN)) {
									DecimalFormat df = new DecimalFormat("#.##");
									Cursor dbCursor = null;
									try {
										// Rows come newest first. The first row with this VIN and
										// more than 0.5 h (30 minutes) fewer engine hours yields
										// one diagnostic, then stage 2 latches on and the loop
										// stops. Note the setting key "OWNER " as written.
										dbCursor = dbAdapter
												.rawQuery(
														"SELECT Total_Engine_Hours, Vehicle_VIN FROM Telemetry WHERE Owner = ? ORDER BY Date DESC",
														new String[] { appUtil.getSetting(
																context, "OWNER ", "") });

										if (dbCursor != null) {
											dbCursor.moveToFirst();

											while (!dbCursor.isAfterLast()) {
												if (dbCursor
														.getString(
																dbCursor.getColumnIndex("Vehicle_VIN"))
																.equals(blackBoxValues.VIN)) {
													// Only rows whose engine hours trail the current
													// value raise a diagnostic. A rise above 0.5 h is
													// reported, and a drop is not.
													double prevEngHrs = dbCursor
															.getDouble(dbCursor.getColumnIndex("Total_Engine_Hours"));

													if (blackBoxValues.totalEngineHours > 0
															&& blackBoxValues.totalEngineHours
															- prevEngHrs > 0.5) {
														logger.info("     Creating 'Diagnostic' type Telemetry record");
														String diagnosticMessage = "The Previous Total Engine Hours was "
																+ df
																.format(prevEngHrs)
																+ " H and the current Total Engine Hours is "
																+ df.format(blackBoxValues.totalEngineHours)
																+ " H and these are more than 30 minutes different.";

														appUtil.createTelemetryRecord(
																context, "Diagnostic",
																diagnosticMessage,
																blackBoxValues.blackBoxDate,
																mileageUnit, fuelUnit,
																blackBoxValues.isPassiveData,
																blackBoxValues.odometer,
																blackBoxValues.vehicleSpeed,
																blackBoxValues.totalFuelUsed,
																blackBoxValues.totalIdleFuelUsed,
																blackBoxValues.totalEngineHours,
																blackBoxValues.engineHours,
																blackBoxValues.tripEngineHours,
																blackBoxValues.fuelLevel,
																blackBoxValues.totalIdleHours,
																blackBoxValues.isPtoStatus,
																blackBoxValues.isSeatBelt,
																"Auto", "P",
																blackBoxValues.eldManufacture,
																logger);
														isPowerComplianceStage2 = true;
														break;
													}
												}
												dbCursor.moveToNext();
											}
										}

									} catch (Exception e) {
										e.printStackTrace();
										logger.error("     Exception:  [isPowerComplianceStage2] "
												+ e.getMessage());

									} finally {

										if (dbCursor != null) {
											dbCursor.close();
										}
									}
								}
							}
						}

						logger.info("     Protocol Description = "
								+ protocolDescription);

						logger.info("     TotalVehicleDistance(High Resolution) = "
								+ highResolutionTotalVehicleDistance + " "
								+ odometerUnit);

						logger.info("     TotalVehicleDistance(Low Resolution) = "
								+ lowResolutionTotalVehicleDistance + " "
								+ odometerUnit);

						logger.info("     TotalVehicleDistance = "
								+ totalVehicleDistance + " " + odometerUnit);

						logger.info("     Mileage = " + mileage + " " + odometerUnit);

						boolean isOdometerCalculationRequired = true;
						double streamOdometer = 0.0;

						// For J1939, once FEC1 or FEE0 is seen, the box odometer is set a single
						// time. That frame skips the local calculation.
						if (protocolDescription.contains("J1939")) {

							if (highResolutionTotalVehicleDistance > 0
									|| lowResolutionTotalVehicleDistance > 0) {
								if (highResolutionTotalVehicleDistance > 0) {
									streamOdometer = highResolutionTotalVehicleDistance;
								} else {
									streamOdometer = lowResolutionTotalVehicleDistance;
								}

								if (!isAutoUpdateOdometer) {
									logger.info("     Sending command to update mileage value with PGN value.");

									long odoInMtrs = 0;

									if (!odometerUnit.equals("Mi")) {
										// The command takes whole metres. For example, 100.5 Km
										// gives 100500 and 10 Mi gives 16093.
										odoInMtrs = (long) (streamOdometer * 1000);
									} else {
										odoInMtrs = (long) (streamOdometer * 1609.344);
									}

									String stdCommand = "MGS;"
											+ odoInMtrs;
									sendCommandToBox(stdCommand);

									isAutoUpdateOdometer = true;

									blackBoxValues.odometerCommand_O = streamOdometer;
									isOdometerCalculationRequired = false;
								}
							}

							else if (blackBoxValues.binFrameMsgCounter > 5) {

								logger.info("     PGNs (FEC1 and FEE0) not available on the vehicle bus.\nUsing other available parameters.");

								if (totalVehicleDistance > 0) {
									streamOdometer = totalVehicleDistance;
								} else if (mileage > 0) {
									streamOdometer = mileage;
								}

							} else {
								isOdometerCalculationRequired = false;
							}

						}

						else if (protocolDescription.contains("J1708")) {

							// J1708 follows the J1939 pattern, using PID 245 in place of the PGNs.
							if (totalVehicleDistance > 0) {

								streamOdometer = totalVehicleDistance;

								if (!isAutoUpdateOdometer) {
									logger.info("     Sending command to update mileage value with PID value.");

									long odoInMtrs = 0;

									if (!odometerUnit.equals("Mi")) {
										odoInMtrs = (long) (streamOdometer * 1000);
									} else {
										odoInMtrs = (long) (streamOdometer * 1609.344);
									}

									String stdCommand = "MGS;"
											+ odoInMtrs;
									sendCommandToBox(stdCommand);

									isAutoUpdateOdometer = true;

									blackBoxValues.odometerCommand_O = streamOdometer;
									isOdometerCalculationRequired = false;
								}
							}

							else if (blackBoxValues.binFrameMsgCounter > 5) {

								logger.info("     PID 245(Total Vehicle Distance) is not available on the vehicle bus.\n Using other available parameters.");

								streamOdometer = mileage;

							} else {
								logger.info("     Need to Calculate Odometer = "
										+ false);
								isOdometerCalculationRequired = false;
							}
						}

						else {
							logger.info("     For ODBII consider mileage as Stream Odometer.");
							streamOdometer = mileage;
						}

						logger.info("     Stream Odometer = " + streamOdometer + " "
								+ odometerUnit);

						// *** UPDATE FINAL SPEED *** //
						if (isGpsData) {
							blackBoxValues.vehicleSpeed = mobileDeviceGPSSpeed;
						}

						else if (vehicleSpeed_OBDII > 0) {
							vehicleSpeed = vehicleSpeed_OBDII;
						} else if (vehicleSpeed_65265 > 0) {
							vehicleSpeed = vehicleSpeed_65265;
						} else if (vehicleSpeed_65096 > 0) {
							vehicleSpeed = vehicleSpeed_65096;
						} else if (vehicleSpeed_J1708 > 0) {
							vehicleSpeed = vehicleSpeed_J1708;
						}
						// If GPS valid speed is greater 0 then use GPS valid
						// speed value while the stream odometer is changing.
						else if (gpsSpeed > 0) {

							// GPS speed counts only when both the last and the current stream
							// odometers are positive and differ. This stops GPS drift from showing
							// motion while parked.
							boolean isStreamOdometerChanged = 0 < blackBoxValues.streamOdometer
									&& 0 < streamOdometer
									&& 0 < Math
											.abs(streamOdometer
													- blackBoxValues.streamOdometer);

							if (isStreamOdometerChanged) {
								vehicleSpeed = gpsSpeed;
							} else {
								vehicleSpeed = 0.0;
							}

							logger.info("     Previous Stream Odometer = ["
									+ blackBoxValues.streamOdometer + "]");
							logger.info("     Current Stream Odometer = ["
									+ streamOdometer + "]");

							if (isStreamOdometerChanged) {
								logger.info("     Stream odometer is changed. So the application using GPS speed = ["
										+ vehicleSpeed + "]");
							} else {
								logger.info("     Stream odometer doesn't changed. So the application is resetting speed to [0.0]");
							}

							// Mobile GPS speed Kilometer to Miles
							if (mileageUnit.equals("Mi/h"))
								vehicleSpeed = vehicleSpeed * 0.621371;

						}

						if (isOdometerCalculationRequired) {

							// Only GPS frames pass the device GPS odometer. Other frames pass 0.0.
							if(isGpsData) {

								logger.info("     Device GPS based Odometer = "	+ deviceGPSBasedOdometer);
								calculateOdometer(streamOdometer, deviceGPSBasedOdometer);

							}
							else {

								calculateOdometer(streamOdometer,0.0);
							}

						}

						// Engine status 0 means the engine is off
						if (engineStatus == 0) {
							vehicleSpeed = 0;
							engineRpm = 0;
							blackBoxValues.rpm = 0;
						}

						// If engine status is OFF then turn off the speed
						if (blackBoxValues.isIgnitionOff) {
							if (vehicleSpeed > 0)
								vehicleSpeed = 0;
							engineRpm = 0;
						}

						blackBoxValues.vehicleSpeed = vehicleSpeed;
					}

					if (!appUtil.getSetting(context, "ELD", "").equals(
							"true")) {
						if (!Utils.isEmpty(blackBoxValues.VIN)) {
							getVinLock(context);
						}
					}

					// Power compliance runs once, on a decoder frame or when bin frames are off,
					// only with ignition on and the vehicle stopped both before and now.
					if ((isOsuDecoderFrame || !isBinFrameEnabled)
							&& (!isPowerCompliaceProcessed
							&& !blackBoxValues.isIgnitionOff
							&& recentVehicleSpeed == 0 && blackBoxValues.vehicleSpeed == 0)) {
						validatePowerCompliance();
					}

					if (blackBoxValues.isConnected) {
						blackBoxHelper.sendDataToTrigger();
					}

					appUtil.sendBroadcast("refreshELD");
					appUtil.sendBroadcast("fragmentupdater");

				} // If boot loader
				// running_End.
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("     Exception:  [updateBlackBoxValues] "
					+ e.getMessage());
		} // Catch_End.
	}
}
