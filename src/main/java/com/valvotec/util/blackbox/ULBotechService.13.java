package com.valvotec.util.blackbox;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.felhr.usbserial.UsbSerialDevice;
import com.valvotec.main.BBDialogActivity;
import com.valvotec.main.BBTriggerService;
import com.valvotec.util.ApplicationUtil;
import com.nordicsemi.nrfUARTv2.UartService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;

/**
 * Drives the framed command exchange with the device over a USB serial port or Bluetooth UART.
 * Only one command is in flight at a time. The head of sentCommandQueue is always the command
 * awaiting a response.
 */
public class ULBotechService
{
	/**
	 * A single thread keeps USB writes in the order they were submitted, so frames never
	 * interleave on the port.
	 */
	private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor();
	private int firmwareFrameIndex;
	
	private boolean isPowerCompliaceProcessed;
	private double mostRecentLatitude;
	private double mostRecentLongitude;
	private double recentLatitude;
	private double recentLongitude;
	private double latitude;
	private double longitude;
	private double recentBinFrameLatitude;
	private double recentBinFrameLongitude;
	private Timer ulbotechBinFrameValidatorTimer;
	
	// Temporary variables
	private String VIN_t;
	private String bbDate_t;
	private String bbSerialNum_t;
	private double VS_t;
	private double odometer_t;
	private double totalEngineHours_t;
	private double engineHours_t;
	private double tripEngineHours_t;
	private double fuelLevel_t;
	private double totalFuelUsed_t;
	private double engineFuelRate_t;
	private double mileage_t;
	private double engineRpm_t;
	private double highResolutionTotalVehicleDistance_t;
	private double lowResolutionTotalVehicleDistance_t;
	private double distanceMilActivated_t;
	private double distanceCodeCleared_t;
	
	/**
	 * deviceFrameIndex, commandFrameIndex and firmwareFrameIndex are 4-bit sequence numbers that
	 * run 0..15 and then wrap to 0.
	 */
	private int deviceFrameIndex;
	private int commandFrameIndex;
	private int resendDataBytesCounter;
	private double engineRpm;
	private double vehicleSpeed;
	private String mileageUnit;
	private String fuelUnit;
	private String connectionType;
	private String eldAobrdStr;
	private Vector<Byte> incomingData;
	private Vector<BLECommandQueue> sentCommandQueue = new Vector<>();
	private Vector<ArrayList<Byte>> packageByteDataQueue = new Vector<>();
	private UsbSerialDevice serialPort;
	private final BroadcastReceiver mUsbReceiver;
	private Context context;
	private ApplicationUtil appUtil;
	private Logger logger;
	private BlackBoxValues blackBoxValues;

	/**
	 * Runs off the command timer. If the head command has gone unanswered for 30 seconds or more,
	 * it is resent once. On a second timeout it is dropped and the next queued command goes out.
	 */
	private void sendNextCommandFromQueue()
	{
		if (blackBoxValues.isConnected && !blackBoxValues.isPassiveData) {
			if (sentCommandQueue.size() > 0) {
				BLECommandQueue bleCommandRecord = sentCommandQueue.get(0);
				DateTime now = new DateTime();
				
				// 0x1e is the 30-second response timeout.
				if (bleCommandRecord.getTime() != null && Seconds.secondsBetween(bleCommandRecord.getTime(), now).getSeconds() >= 0x1e) {
					int cnt = bleCommandRecord.getCount();
					
					// A count above 0 means this command was already resent once, so it is
					// abandoned rather than retried again.
					if (cnt > 0) {
						sentCommandQueue.remove(0);
						
						if (sentCommandQueue.size() > 0) {
							BLECommandQueue tmp_bleCommandRecord = sentCommandQueue.get(0);
							
							if (tmp_bleCommandRecord != null) {
								LogUtil.i("     Sending Command = " + tmp_bleCommandRecord.getCommand());
								
								if (connectionType.equals("Serial Port")) {
									usbDataWrite(commandDataPackage(tmp_bleCommandRecord.getCommand(), commandFrameIndex));
								} else {
									// A pending device-frame ACK is sent first. The 2 s pause
									// gives it time to go out before the command frame. The pause
									// blocks the calling thread.
									if (isDeviceFrameAckPending() > 0) {
										sendDeviceFrameAckToELD();
										
										try {
											Thread.sleep(2000);
										} catch (Exception e) {
											e.printStackTrace();
											logger.error("     Exception:  [thread has been interrupted - sleep3] " + e.getMessage());
										}
									}

									ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
									byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(tmp_bleCommandRecord.getCommand(), commandFrameIndex))));										
									packageByteDataQueue.add(byteDataList3);
									sendByteMessage();
								}

								tmp_bleCommandRecord.setTime(new DateTime());
								
								// The index advances only after a new command is framed, so the
								// last one sent always carries commandFrameIndex - 1.
								commandFrameIndex = commandFrameIndex < 0xf ? commandFrameIndex + 1 : 0;
								
								stopULBotechCommandTimer();					
								startULBotechCommandTimer();
							}
						}
					} else {
						LogUtil.i("     Didn't receive last command response within 30 seconds.");
						
						LogUtil.i("     Re-sending command = " + bleCommandRecord.getCommand());
						
						if (connectionType.equals("Serial Port")) {
							// A resend reuses the index of the original frame, which is one behind
							// the current value. For example, if commandFrameIndex is 0, the
							// resend goes out as 15.
							usbDataWrite(commandDataPackage(bleCommandRecord.getCommand(), (commandFrameIndex != 0 ? commandFrameIndex - 1 : 0xf)));
						} else {
							// When resendDataBytesCounter is above 0, the head of the outgoing
							// byte queue is removed before the resend frame is queued.
							if (resendDataBytesCounter > 0)
								packageByteDataQueue.remove(0);

							ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
							byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(bleCommandRecord.getCommand(), (commandFrameIndex != 0 ? commandFrameIndex - 1 : 0xf)))));										
							packageByteDataQueue.add(byteDataList3);
							sendByteMessage();
						}
						
						bleCommandRecord.setTime(now);
						// Marks the single allowed retry, so the next timeout takes the drop
						// branch.
						bleCommandRecord.setCount(1);
						
						stopULBotechCommandTimer();
						startULBotechCommandTimer();
					}
				}
			} else {
				if (isDeviceFrameAckPending() > 0) {
					sendDeviceFrameAckToELD();
				} else {
					if (!connectionType.equals("Serial Port")) {							
						sendByteMessage();
					}
				}
			}
		}
	}
	

	/**
	 * A response is accepted only if it matches the message type of the head command. Other
	 * responses leave the queue untouched. A match releases the head and sends the next command,
	 * if there is one.
	 */
	private void receivedCommandResponse(String responseData)
	{
		if (blackBoxValues.isConnected && sentCommandQueue.size() > 0) {
			if (sentCommandQueue.get(0).getMessageType().equals(responseData)) {
				sentCommandQueue.remove(0);
				
				if (sentCommandQueue.size() > 0) {
					BLECommandQueue bleCommandRecord = sentCommandQueue.get(0);
					
					LogUtil.i("     Sending Command = " + bleCommandRecord.getCommand());

					if (isDeviceFrameAckPending() > 0) {
						sendDeviceFrameAckToELD();
						
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("     Exception:  [thread has been interrupted - sleep4] " + e.getMessage());
						}
					}

					if (connectionType.equals("Serial Port")) {
						usbDataWrite(commandDataPackage(bleCommandRecord.getCommand(), commandFrameIndex));
					} else {
						ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
						byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(bleCommandRecord.getCommand(), commandFrameIndex))));										
						packageByteDataQueue.add(byteDataList3);
						sendByteMessage();
					}
					
					bleCommandRecord.setTime(new DateTime());
					
					commandFrameIndex = commandFrameIndex < 0xf ? commandFrameIndex + 1 : 0;
					
					stopULBotechCommandTimer();					
					startULBotechCommandTimer();
				} else {
					if (isDeviceFrameAckPending() > 0)
						sendDeviceFrameAckToELD();
				}
			}
		}
	}

	
	/**
	 * Null, empty or unparseable commands are ignored, and so is a command already in the queue. A
	 * command is transmitted immediately only when the queue is empty. Otherwise it waits until
	 * the command ahead of it is answered or times out.
	 */
	private void sendCommandToBox(String command)
	{		
		if (blackBoxValues.isConnected && command != null && command.length() > 0) {

			String messageType = parseULMsgType(command);
			
			if (!Utils.isEmpty(messageType)) {				
				boolean isCommandAlreadyInQueue = isCommandAlreadyInQueue(command);

				if (!isCommandAlreadyInQueue) {
					BLECommandQueue bleCommandRecord = new BLECommandQueue();
						
					bleCommandRecord.setCommand(command);
					bleCommandRecord.setMessageType(messageType);
					bleCommandRecord.setTime(new DateTime());
					
					if (sentCommandQueue.size() == 0) {
						LogUtil.i("     Sending Command = " + command);
						
						if (connectionType.equals("Serial Port")) {
							usbDataWrite(commandDataPackage(command, commandFrameIndex));
						} else {
							if (isDeviceFrameAckPending() > 0) {
								sendDeviceFrameAckToELD();
								
								try {
									Thread.sleep(2000);
								} catch (Exception e) {
									e.printStackTrace();
									logger.error("     Exception:  [thread has been interrupted - sleep5] "+e.getMessage());
								}
							}

							ArrayList<Byte> byteDataList3 = new ArrayList<Byte>();
							byteDataList3.addAll(Arrays.asList(BlackBoxUtils.toObjects(commandDataPackage(command, commandFrameIndex))));										
							packageByteDataQueue.add(byteDataList3);
							sendByteMessage();
						}

						commandFrameIndex = commandFrameIndex >= 0xf ? 0 : commandFrameIndex + 1;
						
						// The timer is started only for a command sent here. Queued commands get
						// their timer when they reach the head.
						startULBotechCommandTimer();
					}

					// The record is added after sending, so a command sent here becomes the
					// in-flight head.
					sentCommandQueue.add(bleCommandRecord);
				}
			}
		}
	}
	
	
	private void showConfirmDialog()
	{
		try
		{
			Intent bbDialogActivityIntent = new Intent(context, BBDialogActivity.class);
			bbDialogActivityIntent.putExtra("ConfirmType", "BootLoaderProcess");
			bbDialogActivityIntent.putExtra("ProcessSource", "ELD");
			bbDialogActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bbDialogActivityIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("     Exception:  [showConfirmDialog] "+e.getMessage());
		}
	}
	
	
	/**
	 * Each 3-bit frame type maps to its bitwise complement, for example "001" to "110".
	 */
	private HashMap<String, String> getAvailableFrameTypes()
	{
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("000", "111");
		map.put("001", "110");
		map.put("010", "101");
		map.put("011", "100");
		map.put("100", "011");
		map.put("101", "010");
		map.put("110", "001");
		map.put("111", "000");
		
		return map;
	}
	

	/**
	 * Each ACK bit maps to its inverse.
	 */
	private HashMap<String, String> getAvailableACKTypes()
	{
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("0", "1");
		map.put("1", "0");
		
		return map;
	}
	
	
	/**
	 * Runs at most once. The first run comes 30 s after start and stops the timer. A disconnected
	 * Bluetooth status cancels it without checking the frame rate. Calling start again while it is
	 * armed does nothing.
	 */
	private void startValidateRateOfBinFrameTimer()
	{
		if (ulbotechBinFrameValidatorTimer == null) {
			ulbotechBinFrameValidatorTimer = new Timer();
			
	    	ulbotechBinFrameValidatorTimer.scheduleAtFixedRate(new TimerTask() {			      
	    		@Override
	    		public void run() {      
	    			if (!UartService.bBTStatus) {
    					ulbotechBinFrameValidatorTimer.cancel();
    					ulbotechBinFrameValidatorTimer = null;
	    			} else {
    					double tmp_latitude = Double.parseDouble(appUtil.getSetting(context, "Latitude", "0.0"));
    					double tmp_longitude = Double.parseDouble(appUtil.getSetting(context, "Longitude", "0.0"));

    					// A zero latitude or longitude counts as no fix, and both coordinates are
    					// stored as 0.0.
    					if (tmp_latitude != 0.0 && tmp_longitude != 0.0) {
    						recentBinFrameLatitude = tmp_latitude;
    						recentBinFrameLongitude = tmp_longitude;
    					} else {
    						recentBinFrameLatitude = 0.0;
    						recentBinFrameLongitude = 0.0;
    					}

    					validateBinFrameRate();    					

    					stopValidateRateOfBinFrameTimer();	    				
	    			}
	    		}
	    	}, 30000, 30000);
		}
	}

	
	private void stopValidateRateOfBinFrameTimer()
	{
		if (ulbotechBinFrameValidatorTimer != null) {
			ulbotechBinFrameValidatorTimer.cancel();
			ulbotechBinFrameValidatorTimer = null;
		}
	}
	
	
	/**
	 * Reached when no bin frame arrived within 30 s. This applies only in ELD mode with active
	 * data and ignition on. It re-requests the Bluetooth data upload with BLU;1, clears the
	 * buffered input and speed/RPM, and logs a diagnostic.
	 */
	private void validateBinFrameRate()
	{
		if (appUtil.getSetting(context, "ELD", "false").equals("true") && !blackBoxValues.isPassiveData && !blackBoxValues.isIgnitionOff) {
			LogUtil.i("     The application didn't receive next bin frame within 30 seconds.");
			
			LogUtil.i("     Sending Bluetooth data upload setting command(BLU;1)");
			
			sendCommandToBox("BLU;1");
			
			engineRpm = 0.0;
			vehicleSpeed = 0.0;
			incomingData.clear();
			blackBoxValues.isPassiveData = false;
			
			LogUtil.i("     The "+eldAobrdStr+" plugin didn't provide required data elements.");
			
			String message = "The "+eldAobrdStr+" plugin didn't provide required data elements";
			appUtil.createTelemetryRecord(context, "Diagnostic", message, mileageUnit, fuelUnit, "Auto" , "D", logger);
			
			stopTempCommandFrameTimer();
			startTempCommandFrameTimer();
		}
	}

	
	private void setFilters()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
		filter.addAction("com.felhr.usbservice.NO_USB");
		filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
		filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
		context.registerReceiver(mUsbReceiver, filter);
	}

	
	/**
	 * Does nothing when there is no serial port. A failure while building the hex log does not
	 * stop the write.
	 */
	public void usbDataWrite(final byte[] data)
	{
		if (serialPort != null) {
			Thread run = new Thread() {
				@Override
				public void run() {
					try {
						StringBuffer sb = new StringBuffer();
						
						for (byte b : data) {
							sb.append(String.format("%02X", b));
							sb.append(" ");
						}
						
						LogUtil.i("     TX: " + sb.toString());
					}
					catch (Exception e) {
						e.printStackTrace();
						logger.error("     Exception:  [usbDataWrite] "+e.getMessage());
					}
					
					serialPort.write(data);
				}
			};
			writeExecutorService.execute(run);
		}
	}

	
	/**
	 * Snapshot of the readings, paired with restoreFromTempVariables(). Fields outside this list
	 * are not preserved.
	 */
	private void storeToTempVariables()
	{
		VIN_t = blackBoxValues.VIN;
		bbDate_t = blackBoxValues.blackBoxDate;
		bbSerialNum_t = blackBoxValues.blackBoxSerialNum;
		VS_t = blackBoxValues.vehicleSpeed;
		odometer_t = blackBoxValues.odometer;
		totalEngineHours_t = blackBoxValues.totalEngineHours;
		engineHours_t = blackBoxValues.engineHours;
		tripEngineHours_t = blackBoxValues.tripEngineHours;
		fuelLevel_t = blackBoxValues.fuelLevel;
		totalFuelUsed_t = blackBoxValues.totalFuelUsed;
		engineFuelRate_t = blackBoxValues.engineFuelRate;
		mileage_t = blackBoxValues.mileage;
		engineRpm_t = blackBoxValues.rpm;
		highResolutionTotalVehicleDistance_t = blackBoxValues.highResolutionTotalVehicleDistance;
		lowResolutionTotalVehicleDistance_t = blackBoxValues.lowResolutionTotalVehicleDistance;
		distanceMilActivated_t = blackBoxValues.distanceMilActivated;
		distanceCodeCleared_t = blackBoxValues.distanceCodeCleared;
	}

	
	private void restoreFromTempVariables()
	{
		blackBoxValues.VIN = VIN_t;
		blackBoxValues.blackBoxDate = bbDate_t;
		blackBoxValues.blackBoxSerialNum = bbSerialNum_t;
		blackBoxValues.vehicleSpeed = VS_t;
		blackBoxValues.odometer = odometer_t;
		blackBoxValues.totalEngineHours = totalEngineHours_t;
		blackBoxValues.engineHours = engineHours_t;
		blackBoxValues.tripEngineHours = tripEngineHours_t;
		blackBoxValues.fuelLevel = fuelLevel_t;
		blackBoxValues.totalFuelUsed = totalFuelUsed_t;
		blackBoxValues.engineFuelRate = engineFuelRate_t;
		blackBoxValues.mileage = mileage_t;
		blackBoxValues.rpm = engineRpm_t;
		blackBoxValues.highResolutionTotalVehicleDistance = highResolutionTotalVehicleDistance_t;
		blackBoxValues.lowResolutionTotalVehicleDistance = lowResolutionTotalVehicleDistance_t;
		blackBoxValues.distanceMilActivated = distanceMilActivated_t;
		blackBoxValues.distanceCodeCleared = distanceCodeCleared_t;
	}
	
	
	private void resetTriggerVariables()
	{
		BBTriggerService.elapsedTimeMoving = null;
		BBTriggerService.elapsedTimeStart = null;
		BBTriggerService.elapsedTimeStop = null;
		BBTriggerService.elapsedTimeTelemetry = null;
		
		appUtil.setSetting(context, "VehicleStatus", "");
    	appUtil.setSetting(context, "DrivingStatus", "");
    	
    	blackBoxValues.resetTriggerValues();
	}

	
	/**
	 * Any zero coordinate skips the check. The record is raised only when both consecutive moves
	 * exceed 100 m. That is three readings showing movement.
	 */
	private void validatePowerCompliance()
	{
		if (mostRecentLatitude != 0.0 && mostRecentLongitude != 0.0) {
			if (recentLatitude != 0.0 && recentLongitude != 0.0 && latitude != 0.0 && longitude != 0.0) {
		    	float[] distance1 = new float[3];
		    	Location.distanceBetween(mostRecentLatitude, mostRecentLongitude, recentLatitude, recentLongitude, distance1);
		    	double meters1 = distance1[0];

		    	float[] distance2 = new float[3];
		    	Location.distanceBetween(recentLatitude, recentLongitude, latitude, longitude, distance2);
		    	double meters2 = distance2[0];
		    	
		    	if (Math.abs(meters1) > 100.0 && Math.abs(meters2) > 100.0) {
		    		appUtil.createTelemetryRecord(context, "Diagnostic", "The location changed over three readings and the data from the device did not have a speed above 0.", blackBoxValues.blackBoxDate, mileageUnit, fuelUnit, blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed, blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed, blackBoxValues.totalEngineHours, blackBoxValues.engineHours, blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel, blackBoxValues.totalIdleHours, blackBoxValues.isPtoStatus, blackBoxValues.isSeatBelt, "Auto" , "P" , blackBoxValues.eldManufacture, logger);

		    		isPowerCompliaceProcessed = true;
		    	}
			}
		}
	}
	
	
	/**
	 * Frame-index acceptance rules for each source type. All arithmetic wraps within 0..15.
	 */
	private boolean isValidFrameIndex(int receivedFrameIndex, int frameSrcType)
	{
		boolean isValidFrameIndex = false;
		
		// Device Command
		if (frameSrcType == 0) {
			int nextExpectedIndex = 0xf == deviceFrameIndex ? 0 : deviceFrameIndex + 1;
			
			// A repeated device frame (same index) or the next one in sequence is accepted. For
			// example, with deviceFrameIndex 15, indexes 15 and 0 are valid.
			if (deviceFrameIndex == receivedFrameIndex || nextExpectedIndex == receivedFrameIndex) {
				isValidFrameIndex = true;
			}
		}
		// App Command ACK
		else if (frameSrcType == 1) {
			// An ACK may echo the last command sent or the one before it. With commandFrameIndex
			// 0, the accepted indexes are 15 and 14.
			int expectedFrameIndex = commandFrameIndex <= 0 ? 0xf : commandFrameIndex - 1;
			int otherPossibleFrameIndex = expectedFrameIndex > 0 ? expectedFrameIndex - 1 : 0xf;
			
			if (expectedFrameIndex == receivedFrameIndex || otherPossibleFrameIndex == receivedFrameIndex) {
				isValidFrameIndex = true;
			}
		}
		// ELD Firmware Command ACK
		else if (frameSrcType == 3) {
			// A firmware ACK must match exactly the index of the last firmware frame sent.
			int expectedFrameIndex = firmwareFrameIndex != 0 ? firmwareFrameIndex - 1 : 0xf;
			
			if (expectedFrameIndex == receivedFrameIndex) {
				isValidFrameIndex = true;
			}
		}
		// New App Command
		else {
			// A new command from the device must start its sequence at 0.
			if (receivedFrameIndex == 0) {
				isValidFrameIndex = true;
			}
		}
		
		return isValidFrameIndex;
	}
}
