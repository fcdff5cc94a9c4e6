package com.valvotec.util.blackbox;

import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.valvotec.main.GlobalData;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.nordicsemi.nrfUARTv2.UartService;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

public class ULBotechService {
	private Context context;
	
	private BlackBoxValues blackBoxValues;
	private BlackBoxHelper blackBoxHelper;
	private ApplicationUtil appUtil;
	
	private Logger logger;
	private String eldAobrdStr;
	
	private IDDLDbAdapter dbAdapter;
	
	private UartService mService;
	private ServiceConnection mServiceConnection;
	
	
	// Private variables.
	private Timer initialCommandTimer, engineComplianceTimer;
	private Timer tempCommandFrameTimer;
	
	private boolean isVINConfirmed = false;
	private boolean isWaitVINConfirm = false;
	

	private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor();
	private ExecutorService readExecutorService = Executors.newSingleThreadExecutor();
	
	private int commandFrameRetryCounter;
	
	private int movingStatus, engineStatus;
	
	private double recentLatitude, recentLongitude;
	private double mostRecentLatitude, mostRecentLongitude;
	private double recentBinFrameLatitude, recentBinFrameLongitude;
	
	private double mobileDeviceGPSSpeed;	
	private double deviceGPSBasedOdometer;
	
	private String vehicleUuid;
	
	private boolean isBinFrameEnabled = false;
	
	private String mileageUnit, odometerUnit;
	
	
	/**
	 * Every 5 seconds queries the bus parameters and, after a few retries, estimates the distance
	 * from the mobile device GPS position.
	 */
	private void startTempCommandFrameTimer() {

		// Only one timer runs at a time; a second call while it runs has no effect until
		// stopTempCommandFrameTimer clears the field.
		if(tempCommandFrameTimer == null) {
			try {
				tempCommandFrameTimer = new Timer();
				tempCommandFrameTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {

						if((blackBoxValues.isConnected)) {
							LogUtil.i("     Sending request to get command frame data...");
							queryBusParameters();

							commandFrameRetryCounter++;

							if(commandFrameRetryCounter > 2) {
								// Latest GPS info from the mobile device.
								double currentLat = Double.parseDouble(appUtil.getSetting(context, "Latitude", "0.0")); // Gets lat, Long from most recent records.
								double currentLong = Double.parseDouble(appUtil.getSetting(context, "Longitude", "0.0"));
								
								// The stored device speed is taken as meters per second: 1 m/s
								// becomes 2.236936 mph or 3.6 km/h.
								double temp = Double.parseDouble(appUtil.getSetting(context, "DeviceGPSSpeed", "0.0")); // mobileGPSSpeed
								
								if(mileageUnit.equals("Mi/h")){ // US
									temp = temp*2.236936;
								} else { // EU
									temp = temp*3.6;
								}
								// Speeds of 1.0 or less in the display unit are treated as
								// standing still, so GPS jitter is not reported as movement.
								mobileDeviceGPSSpeed = (temp > 1.0) ? temp : 0.0;
								
								// Shifts the previous "most recent" fix into the "recent" pair
								// before storing the new one, keeping the last two samples.
								recentLatitude = mostRecentLatitude;
								recentLongitude = mostRecentLongitude;
								
								mostRecentLatitude = currentLat;
								mostRecentLongitude = currentLong;
								
								LogUtil.i("     Mobile Device GPS Speed = " + mobileDeviceGPSSpeed + " " + mileageUnit);
								LogUtil.i("     Current Latitude = " + currentLat);
								LogUtil.i("     Current Longitude = " + currentLong);
								LogUtil.i("     Recent Bin Frame Latitude = " + recentBinFrameLatitude);
								LogUtil.i("     Recent Bin Frame Longitude = " + recentBinFrameLongitude);
								
								// A coordinate of exactly 0.0 is read as "no fix", since it is the
								// setting default; without this guard a distance to the 0,0 point
								// would be calculated.
								if((currentLat != 0.0) && (currentLong != 0.0) && (recentBinFrameLatitude != 0.0) && (recentBinFrameLongitude != 0.0)){
									
									// Calculate Distance based on Latitude and Longitude values recorded from recently received Bin Frame and Current location.
									float results[] = new float[3];
									Location.distanceBetween(currentLat, currentLong, recentBinFrameLatitude, recentBinFrameLongitude, results);
	
									// results[0] holds the distance in meters; for example 1609 m
									// gives about 1.0 mile or 1.609 km.
									double deviceOdometer = Math.abs((double) results[0]);
									
									if(odometerUnit.equals("Mi")){
										deviceOdometer *= 0.000621371; // meters to miles
									}else{
										deviceOdometer *= 0.001; // meters to kilometers
									}
									
									// A zero distance does not overwrite the last GPS-based
									// odometer and triggers no update.
									if(deviceOdometer > 0.0){
								            
									    deviceGPSBasedOdometer = deviceOdometer;
								        
										LogUtil.i("     Device located at the time of recent Bin Frame received:");
										LogUtil.i("                       Lat: " + recentBinFrameLatitude);
										LogUtil.i("                       Long: " + recentBinFrameLongitude);
										
										LogUtil.i("     Current location:");
										LogUtil.i("                       Lat: " + currentLat);
										LogUtil.i("                       Long: " + currentLong);
										
										
										LogUtil.i("     Calculated Distance value based on Mobile device GPS parameters: " + deviceOdometer + " " + odometerUnit);
										
										updateUlBotechBlackBoxValues(true, true);
									}
								}
							}
						}
					}
				} ,5000, 5000);
			} catch (Exception e) {
				logger.error("     Exception:  [Exception in starting TempCommandFrameTimer] " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the field after cancel so the timer can be started again.
	 */
	private void stopTempCommandFrameTimer() {
		if(tempCommandFrameTimer != null) {
			tempCommandFrameTimer.cancel();
			tempCommandFrameTimer = null;
		}
	}
	
	/**
	 * Checks the VIN from the black box against the VIN locked for the vehicle and either starts
	 * ELD mode or closes the connection.
	 */
	public void getVinLock(final Context ctx) {
		// Returns at once when ELD is already running, so the lock check and its side effects run
		// only once per connection.
		if (appUtil.getSetting(ctx,"ELD","").equals("true")) {
			return;
		}
		
		// Without a live connection or with an empty VIN nothing can be checked, so the lock is
		// only marked false.
		if(!appUtil.getSetting(ctx, "STATUS", "").equals("Connected") || blackBoxValues.VIN.equals("")) {
			appUtil.setSetting(ctx, "VINLOCK", "false");
			return;
		}

		logger.info("     BB Vin--> "+ blackBoxValues.VIN +", Vehicle Vin--->"+appUtil.getSetting(ctx, "VINTOLOCK", "") );
		if (!blackBoxHelper.isValidVin(blackBoxValues.VIN)) {
			logger.info("     " + eldAobrdStr + " initialization failed-----Invalid VIN");
			
			blackBoxHelper.showInvalidVINDialog();
			appUtil.setSetting(ctx, "ELD", "false");
			appUtil.sendBroadcast("refreshELD");
			appUtil.sendBroadcast("fragmentupdater");
			
			// Close connection.
			blackBoxValues.isConnected = false;
			stopService();
		} else {
			// Both VINs are trimmed and cut to 17 characters so that extra trailing data does not
			// cause a mismatch.
			String BBVin = (blackBoxValues.VIN.trim().length()>17) ? blackBoxValues.VIN.trim().substring(0,17) : blackBoxValues.VIN.trim();

			String Vin = (appUtil.getSetting(ctx, "VINTOLOCK", "").trim().length()>17) ? 
					appUtil.getSetting(ctx, "VINTOLOCK", "").trim().substring(0,17) 
					: appUtil.getSetting(ctx, "VINTOLOCK", "").trim();

			String defaultVIN = appUtil.getDefaultVIN(ctx);

			// Accept the stream VIN when it matches the locked VIN, or when the locked VIN is the default VIN.
			if(BBVin.equalsIgnoreCase(Vin) || Vin.equalsIgnoreCase(defaultVIN)){
				// This check repeats the early return above, so this block runs on every
				// successful lock.
				if (!appUtil.getSetting(ctx,"ELD","").equals("true")) {
					logger.info("     " + eldAobrdStr + " Started using VIN from stream");
					
					blackBoxHelper.getLastELD_Status();
					// For the "PC" type the trigger duty status is forced to Off Duty and the full
					// ELD state is off; for other types the trigger is removed.
					if(appUtil.getSetting(ctx, "ELDType","ELD").equals("PC")) {
						appUtil.setSetting(ctx, "ELD_TriggerDutyStatus", "Off Duty");
						blackBoxValues.isELDFullState = false;
					}else{
						appUtil.removeSetting(ctx, "ELD_TriggerDutyStatus");
						blackBoxValues.isELDFullState = true;
					}
					appUtil.showToastMessage(eldAobrdStr + " Started Successfully.", Toast.LENGTH_SHORT);
						
					try{
						// Play Sound Feed.
						if(appUtil.getSetting(ctx, "STATUS", "").equals("Connected")){									
							((GlobalData) context.getApplicationContext()).playSound("Connected",eldAobrdStr);
						}
					}catch(Exception e){
						e.printStackTrace();
						logger.error("     Exception:  [MediaPlayer] " + e.getMessage());
					}

					
					logger.info("     VIN-LOCK process Successfully completed  For VIN---"+blackBoxValues.VIN);
					//Calculate Time taken for Connect ELD
					long startTime=Long.parseLong(appUtil.getSetting(ctx, "ELDProcessStartTime", "0"));
					// A start time of 0, the default, means none was saved and nothing is logged.
					if(startTime>0){
						logger.info("     SUCCESSFUL ELD ELAPSED TIME = "+(new DateTime().getMillis()-startTime)/1000+" Seconds");
					}
				}

				// Un-assign all other assigned vehicles.
				// if user select to auto unassigned vehicle
				if(appUtil.getSetting(ctx, "setting_Auto_Unassign", "0").equals("0")) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							boolean isUnassigned = false;

							String Prefsowner = appUtil.getSetting(ctx, "OWNER ", "");
							String PrefsUrl = appUtil.getSetting(ctx, "SOURCE", "");		
							String PrefsPass = appUtil.getSetting(ctx, "PASSWORD", "");
							String PrefsUser = appUtil.getSetting(ctx, "username", "");
							String PrefsUuid = appUtil.getSetting(ctx, "BBUuid", "");
							// if connected    more than one vehicle then unassign others else not
							if(appUtil.getNumberOfAssignedVehicle(Prefsowner) > 1) {
								isUnassigned = true;
							}
							
							
							String Name = "", Plate = "", vin = "";
							
							if(isUnassigned) {

								String VehicleAssigned_SQL = "SELECT Name, License_Plates, VIN FROM Vehicle WHERE deleted != 1 AND uuid = ?";
								Cursor c = dbAdapter.rawQuery(VehicleAssigned_SQL, new String[] { String.valueOf(PrefsUuid) });

								// When no row matches, Name, Plate and vin stay empty and the
								// unassign call still goes ahead.
								if(c != null && c.getCount() > 0){
									c.moveToFirst();
									Name = c.getString(c.getColumnIndex("Name"));
									Plate = c.getString(c.getColumnIndex("License_Plates"));
									vin = c.getString(c.getColumnIndex("VIN"));
								}
								if(c != null) c.close();

								new Common().unassignVehiclesBB(appUtil.getSetting(ctx, "Subscriptionsource", ""),Name,Plate,vin,PrefsUrl,PrefsPass, PrefsUser,"",PrefsUuid,context);
							}
						}
					}).start();
				}

				// Make sure the Vehicle columns used by the ELD exist; synchronize if any was added.
				boolean needSync = false;
				// Each Vehicle column is added when missing, or only its metadata attribute is
				// added when the column exists; any change marks the data for one synchronization
				// after all checks.
				if(!appUtil.field_exists("Vehicle", "ELD_Status")){
					(new CommonData(context)).addNewColumn("Vehicle", "ELD_Status", vehicleUuid, "STRING", "Text", "", "0", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("ELD_Status", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "ELD_Status", vehicleUuid, "STRING", "Text", "");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Black_Box_Serial")){
					(new CommonData(context)).addNewColumn("Vehicle", "Black_Box_Serial", vehicleUuid, "STRING", "Text", "", "1", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Black_Box_Serial", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Black_Box_Serial", vehicleUuid, "STRING", "Text", "");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Odometer_Offset")){
					(new CommonData(context)).addNewColumn("Vehicle", "Odometer_Offset", vehicleUuid, "NUMBER", "Number", "0.0", "1", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Odometer_Offset", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Odometer_Offset", vehicleUuid, "NUMBER", "Number", "0.0");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Offset_Ratio")){
					(new CommonData(context)).addNewColumn("Vehicle", "Offset_Ratio", vehicleUuid, "NUMBER", "Number", "0.00000000", "1", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Offset_Ratio", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Offset_Ratio", vehicleUuid, "NUMBER", "Number", "0.00000000");
					needSync = true;
				}

				if(!appUtil.field_exists("Vehicle", "Sequence_ID")){
					(new CommonData(context)).addNewColumn("Vehicle", "Sequence_ID", vehicleUuid, "STRING", "Text", "0", "0", "0", "1", true);
					needSync = true;
				} else if(!appUtil.attributeName_exists_in_metadata("Sequence_ID", vehicleUuid)) {
					(new CommonData(context)).addAttributeInMetada("Vehicle", "Sequence_ID", vehicleUuid, "STRING", "Text", "0");
					needSync = true;
				}

				if(needSync) {
					SynchronizationComponent.getInstance().startSynchronization();
				}

				// The lock flags are set only after the columns exist, so later ELD records have
				// their fields.
				isVINConfirmed = true;
				appUtil.setSetting(ctx, "VINLOCK", "true");
				appUtil.setSetting(ctx, "ELD", "true");
				appUtil.sendBroadcast("refreshELD");
				appUtil.sendBroadcast("fragmentupdater");
				
				appUtil.createTelemetryRecord(ctx, "ELD Start", "", mileageUnit, odometerUnit, "Auto", "", logger);

				if(blackBoxHelper.isELDStateChangeBeforeReset() && !(appUtil.getSetting(ctx, "ELDType","").equals("ELD"))) {
					appUtil.setSetting(ctx, "ELDType", "ELD");
				}

				// Both timers are stopped first so that exactly one data path is restarted below,
				// never both.
				stopULBotechDataTimer();
				stopValidateRateOfBinFrameTimer();
				
				// Without passive data, polling is used when bin frames are off and bin frame rate
				// checks when they are on.
				if (!blackBoxValues.isPassiveData && !isBinFrameEnabled) {
					startULBotechDataTimer();
				}

				if (!blackBoxValues.isPassiveData && isBinFrameEnabled) {
					startValidateRateOfBinFrameTimer();
				} else {
					stopValidateRateOfBinFrameTimer();
				}
			} else {
				// isWaitVINConfirm suppresses the mismatch handling while a VIN confirmation is
				// pending.
				if(!isWaitVINConfirm) {
					final String BB_VIN = blackBoxValues.VIN;
					appUtil.setSetting(ctx, "VINLOCK", "false");
					logger.info("     " + eldAobrdStr + " initialization failed");
					appUtil.showToastMessage(eldAobrdStr + " initialization failed- VIN Mismatch!", Toast.LENGTH_SHORT);
					blackBoxHelper.showVIN_MismatchDialog(blackBoxValues.vehicleName,BB_VIN);
						

					appUtil.createTelemetryRecord(ctx, "Error", eldAobrdStr + " initialization failed- VIN Mismatch!", mileageUnit, odometerUnit, "Auto", "", logger);

					// The current ELD type is saved as ELDTypePrev before it is replaced with "VIN
					// Mismatch".
					appUtil.setSetting(ctx, "ELDTypePrev", appUtil.getSetting(ctx, "ELDType","ELD"));
					appUtil.setSetting(ctx, "ELDType","VIN Mismatch");
					appUtil.setSetting(ctx, "ELD", "false");
					stopService();
				}
			}
		}
	}
	
	
	/**
	 * Tears down the connection: sound, UART, executors, timers, stored values, broadcasts, and
	 * finally the service binding.
	 */
	public void stopService() {
		// Play Sound Feed.
		try{
			// The disconnect sound plays only when the stored status is still "Connected".
			if(appUtil.getSetting(context, "STATUS", "").equals("Connected")){									
				((GlobalData) context.getApplicationContext()).playSound("Disconnected",(appUtil.isAOBRDSubscription())?"AOBRD":"ELD");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		logger.info("     ULBotechService stopService() called.");
		
		try {
			if(mService != null){
				mService.disableTXNotification();
				// The flag is cleared before close so other code sees the link as down.
				UartService.bBTStatus = false;
				mService.close();
			}
		} catch(Exception e) {
			e.printStackTrace();

			logger.error("     Exception:  [mService.close()] " + e.getMessage());
		}
		
		try {
			// After shutdownNow these executors take no more tasks and are not recreated here.
			writeExecutorService.shutdownNow(); // Immediately shutdown writeThread execution.
		} catch(Exception e) {
			e.printStackTrace();

			logger.error("     Exception:  [writeExecutorService] " + e.getMessage());
		}
		
		
		try {
			readExecutorService.shutdownNow(); // Immediately shutdown readThread execution.
		} catch(Exception e) {
			e.printStackTrace();

			logger.error("     Exception:  [readExecutorService] " + e.getMessage());
		}
		

		if(initialCommandTimer != null) {
			initialCommandTimer.cancel();
			initialCommandTimer = null;
		}
		
		if(engineComplianceTimer != null) {
			engineComplianceTimer.cancel();
			engineComplianceTimer = null;
		}
		
		// Stop all timers.
		stopULBotechDataTimer();
		stopULBotechCommandTimer();
		stopValidateRateOfBinFrameTimer();
		stopFirmwareUpgradeTimer();
		stopBinFrameRecoveryTimer();
		
		stopTempCommandFrameTimer();
		
		// Reset all values and flags.
		movingStatus = -1;
		engineStatus = -1;
		
		blackBoxValues.isConnected = false;
		// The connected flag is cleared before the reset so nothing treats the reset values as
		// live.
		blackBoxValues.resetAllValues(context);
		
		// The disconnect time is stored in UTC.
		blackBoxValues.eldDisconnectTime = new DateTime(DateTimeZone.forID("UTC"));
		
		appUtil.sendBroadcast("refreshELD");
		appUtil.sendBroadcast("fragmentupdater");
		
		appUtil.removeSetting(context, "BinFrame");
		appUtil.removeSetting(context, "ULBotech_MovingStatus");
		appUtil.removeSetting(context, "ULBotech_EngineStatus");
		

		unregisterAllBroadcasts();
		
		
		try {
			// unbindService throws when the connection is not bound, which happens when
			// stopService is called twice; the exception is caught.
			context.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mService != null) {
			mService.stopSelf();
		}
		
	    // Set to null last so the earlier steps can still reach the service.
	    mService = null;
	}
}
