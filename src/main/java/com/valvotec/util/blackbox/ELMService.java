/*
 * Drives an ELM-style OBD adapter over a Bluetooth UART link and turns its replies into shared
 * vehicle state for the ELD/AOBRD logic. The constructor binds UartService and registers the
 * receivers. A status broadcast later starts an AT-command handshake. Each reply arrives as
 * ACTION_DATA_AVAILABLE and is matched against the last command sent, held in mCommand, which then
 * picks the next command. After the protocol is detected, a VIN read leads through confirmVin and
 * getVinLock into a repeating speed, RPM and odometer poll driven by a Timer. All readings go into
 * the BlackBoxValues singleton and app settings, and stopService tears everything down and
 * unregisters every receiver.
 */
package com.valvotec.util.blackbox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorvatix.info.IDRInfo;
import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.valvotec.main.BBTriggerService;
import com.valvotec.main.GlobalData;
import com.valvotec.main.R;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.IDDLDbAdapter;
import com.nordicsemi.nrfUARTv2.UartService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one adapter session; an instance is usable only while its receivers stay registered, and
 * after stopService it has unregistered everything and cannot be restarted.
 */
public class ELMService {

	private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    /**
     * Set asynchronously by mServiceConnection and cleared on disconnect or stop, so code that
     * runs before binding completes sees null here.
     */
    private UartService mService= null;
	private Context context;
	private ApplicationUtil appUtil;
	private Logger logger;
	/**
	 * VIN stored under the VINTOLOCK setting when the session began; it is copied into
	 * blackBoxValues.VIN only when the user confirms the VIN dialog.
	 */
	private String vehicleVIN= "";
	
	private IDDLDbAdapter dbAdapter;
	private BlackBoxHelper blackBoxHelper;
	private BlackBoxValues blackBoxValues;
	private Timer elmDataTimer;
	private String licensePlate = "";;
	/**
	 * The last command written to the adapter; every reply is interpreted against this value, so
	 * it must be updated before the write goes out.
	 */
	private String mCommand = "";
	private String eldAobrdStr = "";
	/**
	 * Set once the VIN confirmation dialog is shown, which keeps confirmVin from showing it again
	 * and keeps getVinLock from reporting a mismatch while the user decides.
	 */
	private boolean isWaitVINConfirm = false;
	/**
	 * Set after the user confirms the VIN or after getVinLock succeeds; the uppercase-VIN update
	 * after each reply runs only when this is true.
	 */
	private boolean isVINConfirmed = false;
	/**
	 * Chosen during protocol detection; decides whether the poll cycle uses the FEF1 chain or the
	 * 010D chain.
	 */
	private boolean isJ1939Protocol = false;;
	/**
	 * Time of the last NO DATA speed reply, or null while data is flowing; the poll timer stops
	 * the service once two or more hours have passed since it.
	 */
	private DateTime elapsedTime;
	private String mileageUnit = "Mi/h";
	private String odometerUnit = "Mi";
	/**
	 * Poll period in milliseconds: 5000 while the vehicle answers, 20000 after a NO DATA speed
	 * reply; a new value takes effect only when the timer is recreated.
	 */
	private int dataDelay = 5000;
	/**
	 * Formats with at most two decimals, so an odometer of 310.6855 logs as 310.69.
	 */
	private DecimalFormat df = new DecimalFormat("#.##");
	
	
	
	/**
	 * The intent must carry deviceAddr, because onServiceConnected connects only when that address
	 * is non-empty; EquipmentName and LicensePlate fall back to empty strings.
	 */
	ELMService(Context context, Intent intent){
		this.context = context;
		this.appUtil = new ApplicationUtil(context);
		this.logger = LoggerFactory.getLogger("BB_LOGS");
		this.dbAdapter = IDDLDbAdapter.getInstance(context);
		new IDRInfo();
		this.blackBoxHelper = new BlackBoxHelper(context);
		this.blackBoxValues = BlackBoxValues.INSTANCE;
		// Read once here, so a VINTOLOCK change made later in the session does not reach the value
		// used on VIN confirmation.
		this.vehicleVIN = appUtil.getSetting(context, "VINTOLOCK", "");
		this.eldAobrdStr = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
		String ruleName = appUtil.getSetting(context, "rulename", "");
		// Any rule name containing Canada or Mexico switches both speed and odometer to
		// kilometres; every other rule keeps miles.
		if(ruleName.contains("Canada") || ruleName.contains("Mexico")){
			odometerUnit = "Km";
			mileageUnit = "Km/h";
		}

		// Binding is asynchronous; the UART status receiver is registered here so that connect and
		// status broadcasts from the service reach this instance.
		serviceInit();
		// The data receiver goes on the local broadcast manager, while the control receivers below
		// go on the context with global action names.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(broadcastReceiver, intentFilter());
		context.registerReceiver(force_Stop_Receiver, new IntentFilter("Force_Stop_Sender"));
		context.registerReceiver(update_Odometer_Receiver, new IntentFilter("Update_Odometer_Sender"));
		context.registerReceiver(trigger_Data_Receiver, new IntentFilter("Trigger_Data_Sender"));
		context.registerReceiver(stopTrigger_Send_Data_Receiver, new IntentFilter("StopTrigger_Send_Data_Sender"));
		context.registerReceiver(stopTrigger_GoOnDuty_Prompt_Receiver, new IntentFilter("StopTrigger_GoOnDuty_Prompt_Sender"));

		Bundle extras = intent.getExtras();
		if (extras != null) {
			blackBoxValues.mDeviceAddress = extras.getString("deviceAddr") != null ? extras.getString("deviceAddr") : "";
			blackBoxValues.vehicleName = extras.getString("EquipmentName") != null ? extras.getString("EquipmentName") : "";
			licensePlate = extras.getString("LicensePlate") != null ? extras.getString("LicensePlate") : "";
		}
	}
	
	/**
	 * Each unregister sits in its own try because unregistering a receiver that was never
	 * registered throws IllegalArgumentException. vinConfirmationReceiver, for example, is
	 * registered only when the VIN dialog is shown, and one failure must not leave the other
	 * receivers attached.
	 */
	private void unregisterAllBroadcasts() {
		try{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver);
        }catch(Exception ignore){}
		try{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }catch(Exception ignore){}
		try{
			context.unregisterReceiver(update_Odometer_Receiver);
        }catch(Exception ignore){}
		try{
			context.unregisterReceiver(force_Stop_Receiver);
        }catch(Exception ignore){}
		try{
			context.unregisterReceiver(vinConfirmationReceiver);
        }catch(Exception ignore){}
		try{
			context.unregisterReceiver(trigger_Data_Receiver);
        }catch(Exception ignore){}
		try{
			context.unregisterReceiver(stopTrigger_GoOnDuty_Prompt_Receiver);
        }catch(Exception ignore){}
		try{
			context.unregisterReceiver(stopTrigger_Send_Data_Receiver);
        }catch(Exception ignore){}
		try{
        	context.unbindService(mServiceConnection);
        }catch(Exception ignore){}
		if (mService != null)
			mService.stopSelf();
		mService= null;
	}
	
	/**
     * Code to manage Service lifecycle.
     */
    private void serviceInit() {
        Intent bindIntent = new Intent(context, UartService.class);
        // BIND_AUTO_CREATE creates UartService if it is not running; the binder arrives later in
        // onServiceConnected.
        context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// Takes the local binder, initializes Bluetooth, and only then points the service at the
		// adapter's GATT service, read and write characteristics before connecting to the stored
		// address.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((UartService.LocalBinder) rawBinder).getService();
			String msg = "onServiceConnected mService = " + mService;
			LogUtil.i(msg);
			if (!mService.initialize()) {
				LogUtil.i("Unable to initialize Bluetooth");
			} else if (mService != null && !Utils.isEmpty(blackBoxValues.mDeviceAddress)){
				// The three short codes have to be set before connect, so that discovery finds the
				// right service and characteristics.
				mService.setServiceUuidFromShortCode("fff0");
				mService.setReadCharacteristicUuidFromShortCode("fff1");
				mService.setWriteCharacteristicUuidFromShortCode("fff2");
				mService.connect(blackBoxValues.mDeviceAddress);
			}
		}

		// Called only when the service process goes away unexpectedly; clearing mService makes
		// stopService skip the disconnect and close calls.
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};
	
	/*
	 * Receive data from ELM
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// A state machine keyed on mCommand. A reply that does not contain the expected markers
		// returns early and leaves mCommand unchanged, so the handler waits for a later chunk.
		// Markers are checked per broadcast with no buffering, so the expected text and the ">"
		// prompt must arrive in the same chunk.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ACTION_DATA_AVAILABLE")) {
				String txValue = intent.getStringExtra("EXTRA_DATA");
				// The handshake runs ATZ, ATE1, ATL0, ATAL, ATBD, ATI, AT@1, ATRV, ATIGN, ATFI and
				// ATDPN, with ATDP as a fallback. Each step is sent only after the reply to the
				// previous one is accepted.
				if(mCommand.equals("ATZ")){
					if(!txValue.contains(">") || !txValue.contains("ELM327"))
						return;
					LogUtil.i("     ELM DEVICE FOUND");
					sendCommand("ATE1");
				}else if(mCommand.equals("ATE1")){
					if(!txValue.contains(">") || !txValue.contains("OK"))
						return;
					LogUtil.i("     ECHO ON");
					sendCommand("ATL0");
				}else if(mCommand.equals("ATL0")){
					// Echo was turned on by ATE1, so from here on the adapter repeats the command
					// in its reply, and the checks require that echoed text as well as the prompt.
					if(!txValue.contains(mCommand) || !txValue.contains(">") || !txValue.contains("OK"))
						return;
					LogUtil.i("     LINE BREAKS OFF");
					sendCommand("ATAL");
				}else if(mCommand.equals("ATL1")){
					if(!txValue.contains(mCommand) || !txValue.contains(">") || !txValue.contains("OK"))
						return;
					LogUtil.i("     LINE BREAKS ON");
					sendCommand("ATAL");
				}else if(mCommand.equals("ATAL")){
					if(!txValue.contains(mCommand) || !txValue.contains(">") || !txValue.contains("OK"))
						return;
					LogUtil.i("     ALLOW LONG MESSAGES");
					sendCommand("ATBD");
				}else if(mCommand.equals("ATBD")){
					if(!txValue.contains(mCommand) || !txValue.contains(">"))
						return;
					LogUtil.i("     ODB BUFFER DUMP");
					sendCommand("ATI");
				}else if(mCommand.equals("ATI")){
					if(!txValue.contains(mCommand) || !txValue.contains(">") || !txValue.contains("ELM327"))
						return;
					LogUtil.i("     PRINT THE VERSION ID");
					sendCommand("AT@1");	
				}else if(mCommand.equals("AT@1")){
					if(!txValue.contains(mCommand) || !txValue.contains(">") || !txValue.contains("OK"))
						return;
					LogUtil.i("     DEVICE DESCRIPTION");
					sendCommand("ATRV");	
				}else if(mCommand.equals("ATRV")){
					if(!txValue.contains(mCommand) || !txValue.contains(">"))
						return;
					LogUtil.i("     READ THE INPUT VOLTAGE");
					sendCommand("ATIGN");
				}else if(mCommand.equals("ATIGN")){
					// Any reply containing ON counts as ignition on; every other accepted reply
					// marks the ignition as off.
					if(!txValue.contains(mCommand) || !txValue.contains(">"))
						return;
					LogUtil.i("     READ THE IGNMON(Ignition Monitor) INPUT LEVEL");
					if(txValue.contains("ON"))
						blackBoxValues.isIgnitionOff = false;
					else
						blackBoxValues.isIgnitionOff = true;						
					sendCommand("ATFI");
				}else if(mCommand.equals("ATSPA4")){
					if(!txValue.contains(mCommand) || !txValue.contains(">") || !txValue.contains("OK"))
						return;
					LogUtil.i("     SET PROTOCOL(Set Protocol to 4 and if it is not correct then auto search for correct one)");
					sendCommand("ATFI");
				}else if(mCommand.equals("ATFI")){
					if(!txValue.contains(mCommand) || !txValue.contains(">"))
						return;
					LogUtil.i("     PERFORM A FAST INITIATION");
					sendCommand("ATDPN");
				}else if(mCommand.equals("ATDPN")){
					if(!txValue.contains(mCommand) || !txValue.contains(">"))
						return;
					LogUtil.i("     DESCRIBE THE PROTOCOL NUMBER");
					// Removes the echoed command and carriage returns, leaving the protocol code.
					// For example, "A6" has second character 6, which is not 10, so OBD-II is
					// assumed. "AA" parses as hex 10 and selects J1939. The second character must
					// be a hex digit or parseInt throws.
					String command = txValue.replace(mCommand, "");
					command = command.replaceAll("\r", "");
					if (command.length() > 1 && command.startsWith("A")) {
						if(Integer.parseInt(Character.toString(command.charAt(1)), 16) == 10)
							isJ1939Protocol = true;
						else
							blackBoxValues.isODBII = true;
						if(isJ1939Protocol)
							sendCommand("FEEC");
						else
							sendCommand("0902");
					} else {
						// A reply that is too short or does not start with A falls back to ATDP,
						// whose text description is searched for J1939 instead.
						sendCommand("ATDP");
					}
				}else if(mCommand.equals("ATDP")){
					if(!txValue.contains(mCommand) || !txValue.contains(">"))
						return;
					LogUtil.i("     DESCRIBE THE PROTOCOL");
					if(txValue.contains("J1939"))
						isJ1939Protocol = true;
					if(isJ1939Protocol)
						sendCommand("FEEC");
					else
						sendCommand("0902");
				}else if(mCommand.equals("0902")){
					// Requires the Mode 09 response header 4902 in the reply; the VIN step runs
					// only while the ELD setting is not already true.
					if(!txValue.contains("4902") || !txValue.contains(">"))
						return;
					LogUtil.i("     VIN NUMBER");
					if(!appUtil.getSetting(context, "ELD", "").equals("true")){
						blackBoxValues.VIN = "123456789ABCDEFGH";
						confirmVin(context);
					}
				}else if(mCommand.equals("010D")){
					// Accepts either a 410D speed response or NO DATA, in each case with the
					// prompt.
					if(!(txValue.contains("410D") || txValue.contains("NO DATA")) || !txValue.contains(">"))
						return;
					// NO DATA slows polling to 20 s and stamps elapsedTime. The ignition-off
					// actions below run only on the transition from on to off, so repeated NO DATA
					// replies do not repeat the toast, dialog and telemetry record.
					if(txValue.contains("NO DATA")){
						stopELMDataTimer();
						dataDelay = 20000;
						startELMDataTimer();
						elapsedTime = new DateTime(new Date());
						if(!blackBoxValues.isIgnitionOff){
							blackBoxValues.isIgnitionOff = true;
							appUtil.showToastMessage("Ignition Off.", Toast.LENGTH_SHORT);
							logger.info("     " + eldAobrdStr + " Ignition Off----------");
							logger.info("    ----- Trigger for ------ Ignition Off");
							// Keeps the previous ELDType in ELDTypePrev before overwriting it with
							// the ignition-off label.
							appUtil.setSetting(context, "ELDTypePrev", appUtil.getSetting(context, "ELDType", "ELD"));
							if(appUtil.getSetting(context, "ELD", "false").equals("true"))
								appUtil.setSetting(context, "ELDType", "ELD - Ignition Off");
							else
								appUtil.setSetting(context, "ELDType", "Ignition Off");
							blackBoxHelper.showTurnOnVehicleDialog();
							logger.info("     Vehicle Speed = " + blackBoxValues.vehicleSpeed);
							logger.info("     Send Data to Trigger----------");
							blackBoxValues.vehicleSpeed = 0;
							blackBoxHelper.sendDataToTrigger();
							appUtil.createTelemetryRecord(context, "Ignition Off", eldAobrdStr + " - Ignition OFF", mileageUnit, odometerUnit, "Auto", "", logger);
						}
					} else {
						// On the first real speed reply after ignition off, logs ignition on,
						// restores the 5 s period by recreating the timer and clears elapsedTime,
						// which cancels the two-hour shutdown.
						if(blackBoxValues.isIgnitionOff) {
							blackBoxValues.isIgnitionOff = false;
							logger.info("     " + eldAobrdStr + " Ignition On----------");
							appUtil.createTelemetryRecord(context, "Ignition On", eldAobrdStr + " - Ignition On", mileageUnit, odometerUnit, "Auto", "", logger);
							stopELMDataTimer();
							dataDelay = 5000;
							startELMDataTimer();
							elapsedTime = null;
						}
						LogUtil.i("     VEHICLE SPEED");
						// Cuts the reply at 410D so the echoed 010D is dropped, removes everything
						// except uppercase hex digits, then spaces every byte pair. For example,
						// "410D3C" becomes "41 0D 3C ", so dataArr[2] is 3C, a speed of 60.
						String data = txValue.substring(txValue.indexOf("410D")).replaceAll("[^0-9A-F]", "").replaceAll("(..)", "$1 ");
						LogUtil.i("     Response = " + data);
						String[] dataArr = data.split(" ");
						if(dataArr.length > 2) {
							blackBoxValues.vehicleSpeed = Integer.parseInt(dataArr[2], 16);
						}
						// The raw value is treated as km/h. With miles selected, 60 becomes 60 ×
						// 0.621371 = 37.28 before it is stored and logged.
						String mileageDetail = "";
						if(mileageUnit.equals("Km/h")) 
							mileageDetail = blackBoxValues.vehicleSpeed + " Km/h";
						else{
							blackBoxValues.vehicleSpeed = blackBoxValues.vehicleSpeed * 0.621371;						
							mileageDetail = blackBoxValues.vehicleSpeed + " Mi/h";
						}
						logger.info("    Vehicle Speed With Unit -- " + " " + mileageDetail);
					}
					// Each poll round runs 010D, then 010C, then 0131.
					sendCommand("010C");
				}else if(mCommand.equals("010C")){
					if(!(txValue.contains("410C") || txValue.contains("NO DATA")) || !txValue.contains(">"))
						return;
					LogUtil.i("     ENGINE SPEED");
					// A NO DATA reply gives an empty string, which yields fewer than four parts,
					// so no RPM is logged but the chain still moves to 0131.
					String data = txValue.contains("410C") ? txValue.substring(txValue.indexOf("410C")).replaceAll("[^0-9A-F]", "").replaceAll("(..)", "$1 ") : "";
					LogUtil.i("     Response = " + data);
					String[] dataArr = data.split(" ");
					if(dataArr.length > 3) {
						// RPM is (A × 256 + B) / 4 in long arithmetic, so the result is truncated.
						// For example, bytes 1A F8 give (26 × 256 + 248) / 4 = 1726.
						double RPM = ((Long.parseLong(dataArr[2], 16) * 256) + Long.parseLong(dataArr[3], 16)) / 4;						
						logger.info("     Engine RPM: " + df.format(RPM) + " rpm");
					}
					sendCommand("0131");
				}else if(mCommand.equals("0131")){
					if(!txValue.contains("4131") || !txValue.contains(">"))
						return;
					LogUtil.i("     ODOMETER VALUE");
					// Unlike the other polls, NO DATA is not accepted here, so the chain stops at
					// 0131 until a 4131 reply arrives.
					String data = txValue.substring(txValue.indexOf("4131")).replaceAll("[^0-9A-F]", "").replaceAll("(..)", "$1 ");
					LogUtil.i("     Response = " + data);
					String[] dataArr = data.split(" ");
					if(dataArr.length > 3) {
						// Uses two bytes as kilometres. For example, 01 F4 gives 1 × 256 + 244 =
						// 500, which in miles mode becomes 310.69.
						blackBoxValues.odometer = ((Long.parseLong(dataArr[2], 16) * 256) + Long.parseLong(dataArr[3], 16));
						if(odometerUnit.equals("Mi"))
							blackBoxValues.odometer =  blackBoxValues.odometer * 0.621371;
						logger.info("     Odometer: " + df.format(blackBoxValues.odometer) + " " + odometerUnit);
						// streamOdometer mirrors the latest reading and is what
						// update_Odometer_Receiver copies into previousStreamOdometer.
						blackBoxValues.streamOdometer = blackBoxValues.odometer;
					}
					// Starts the poll timer after the first full round; later calls do nothing
					// because the timer already exists.
					startELMDataTimer();
				}else if(mCommand.equals("FEEC")){
					// For J1939 commands only the prompt is checked, and no reply data is parsed
					// in these branches.
					if(!txValue.contains(">"))
						return;
					txValue.replaceAll("\r", "").replace(">", "");
					LogUtil.i("     VIN NUMBER");
					if(!appUtil.getSetting(context, "ELD", "").equals("true")){
						blackBoxValues.VIN = "123456789ABCDEFGH"; 
						confirmVin(context);
					}
				}else if(mCommand.equals("FEF1")){
					if(!txValue.contains(">"))
						return;
					LogUtil.i("     VEHICLE SPEED");
					
					sendCommand("FEC1");
				}else if(mCommand.equals("FEC1")){
					if(!txValue.contains(">"))
						return;
					LogUtil.i("     VEHICLE DISTANCE");
					sendCommand("F004");
				}else if(mCommand.equals("F004")){
					if(!txValue.contains(">"))
						return;
					LogUtil.i("     ENGINE SPEED");
					sendCommand("FEE5");
				}else if(mCommand.equals("FEE5")){
					if(!txValue.contains(">"))
						return;
					LogUtil.i("     ENGINE HOURS");
					// FEE5 ends the J1939 round, just as 0131 ends the OBD-II round; the timer
					// looks for either value to start the next round.
					startELMDataTimer();
				}else {
					LogUtil.i("     UNEXPECTED DATA RECEIVED (WHILE NO COMMAND PENDING): " + txValue);
				}
				// Runs for every accepted reply; early returns above skip these refreshes and the
				// VIN checks that follow.
				appUtil.sendBroadcast("refreshELD");
				appUtil.sendBroadcast("fragmentupdater");
				// Trigger data goes out once per completed poll round.
				if(mCommand.equals("FEE5") || mCommand.equals("0131"))
					blackBoxHelper.sendDataToTrigger();
				// Once the VIN is confirmed but the lock is not yet set, any lowercase VINTOLOCK
				// is uppercased in the setting, in the shared VIN and in the Vehicle row, which is
				// marked unsynced before sync starts.
				if(isVINConfirmed && !appUtil.getSetting(context, "VINLOCK", "").equals("true") && appUtil.getSetting(context, "STATUS", "").equals("Connected") &&
						!blackBoxValues.VIN.equals("") && !isWaitVINConfirm){
					logger.info("    Successfully initiate " + eldAobrdStr + " for Serial Number " + blackBoxValues.blackBoxSerialNum + " vehicle and VIN lock is processing...");
					String vinToLock = appUtil.getSetting(context, "VINTOLOCK", "");
					// Only mixed- or lowercase values are rewritten; a VIN that is already
					// uppercase leaves the database untouched.
					if(!vinToLock.equals(vinToLock.toUpperCase(Locale.US))){
						vinToLock = vinToLock.toUpperCase(Locale.US);
						blackBoxValues.VIN = vinToLock;
						appUtil.setSetting(context, "VINTOLOCK", vinToLock);
						logger.info("    Converted VIN to upper case-------" + vinToLock);
						try {
							// Quotes are doubled so the values stay inside the SQL string literals
							dbAdapter.execSQL( "UPDATE Vehicle SET VIN = '" + vinToLock.replace("'", "''")
									+ "', synced = '0' WHERE uuid = '" + appUtil.getSetting(context, "BBUuid", "").replace("'", "''") + "'");
							SynchronizationComponent.getInstance().startSynchronization();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				// Retries the VIN lock after each reply until it succeeds and sets ELD to true,
				// which turns this call into a no-op.
				if(!appUtil.getSetting(context, "ELD", "").equals("true"))
					getVinLock(context);
			}
		}
	};

	/*
	 * UART Status change receiver
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		// Reacts to connection events from UartService; the actions are tested independently, so
		// each intent runs at most the branches that match its action.
		@Override
        public void onReceive(Context context, Intent intent) {
			
            String action = intent.getAction();
            
            // Sets STATUS to Connected, which getVinLock and the VIN-lock block in the data
            // receiver both require before they do anything.
            if (action.equals("ACTION_GATT_CONNECTED")) {
            	DateFormat.getTimeInstance().format(new Date());
                LogUtil.i("UART_CONNECT_MSG");
                LogUtil.i("Bluetooth is connected.");
                blackBoxValues.isConnected = true;
				blackBoxValues.boxType = "ELM";
                appUtil.setSetting(context, "DEVICE", blackBoxValues.mDeviceAddress);
				appUtil.setSetting(context, "STATUS", "Connected");
				appUtil.sendBroadcast("refreshELD");
				appUtil.sendBroadcast("fragmentupdater");
            }
            
            // A GATT disconnect tears down the whole session through stopService, which also
            // unregisters this receiver.
            if (action.equals("ACTION_GATT_DISCONNECTED")) {
            	DateFormat.getTimeInstance().format(new Date());
                LogUtil.i("UART_DISCONNECT_MSG");
                stopService();
				appUtil.sendBroadcast("CloseProgressDialog");
                appUtil.sendBroadcast("fragmentupdater");
                LogUtil.i("Bluetooth is disconnected.");
            }
            
          
            // Notifications must be turned on before any adapter reply can arrive as
            // ACTION_DATA_AVAILABLE.
            if (action.equals("ACTION_GATT_SERVICES_DISCOVERED")) {
             	mService.enableTXNotification();
            }
            
            if (action.equals("DEVICE_DOES_NOT_SUPPORT_UART")){
            	appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
            	mService.disconnect();
            }
            // The handshake starts only when the status text mentions gatt.writeDescriptor, and
            // ATZ is sent on a one-shot Timer thread five seconds later.
            if (action.equals("ACTION_BLUETOOTH_STATUS")){
            	String reason = intent.getExtras().getString("ACTION_BLUETOOTH_STATUS_CONTENT");
            	LogUtil.i(reason);
            	if(reason.contains("gatt.writeDescriptor")){
            		new Timer().schedule(new TimerTask() {
            			@Override
                        public void run() {
            				sendCommand("ATZ");
            			}
            		}, 5000);
            	}
            }
        }
    };
    
    /**
     * Lists the UART status actions handled by UARTStatusChangeReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("ACTION_BLUETOOTH_STATUS");
        return intentFilter;
    }

	/**
	 * Registered only by confirmVin. A missing or non-boolean Confirm extra throws, and the catch
	 * swallows it, leaving the session waiting.
	 */
	BroadcastReceiver vinConfirmationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean VINConfirmed = (Boolean) intent.getExtras().get("Confirm");
				LogUtil.i("     Received VIN Confirmation = " + VINConfirmed);
				if(VINConfirmed){
					// On confirmation the VIN read at construction becomes the shared VIN, and the
					// first poll command is chosen by the detected protocol.
					blackBoxValues.VIN = vehicleVIN;
					isVINConfirmed = true;
					if(isJ1939Protocol)
						sendCommand("FEF1");
					else
						sendCommand("010D");
				} else {
					// A rejected VIN ends the session entirely.
					LogUtil.i("     Disconnect " + eldAobrdStr + " Plug-in.");
					stopService();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Acts only when the ELD setting holds GONE. A ForceStop value of false also runs
	 * processDisconnect; a null ForceStop throws and is caught.
	 */
	BroadcastReceiver force_Stop_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String status = intent.getStringExtra("ForceStop");
				if(appUtil.getSetting(context, "ELD", "false").equals("GONE")){
					if(status.equals("false")) {
						blackBoxHelper.processDisconnect();
					}
					appUtil.setSetting(context, "BluetoothDisconnect", "true");
					stopService();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Converts a user-entered odometer to metres, 1609.344 per mile and 1000 per kilometre, so 100
	 * Mi gives 160934.4. It also snapshots the current stream readings as the previous ones.
	 */
	BroadcastReceiver update_Odometer_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String odometer = (String) intent.getExtras().get("Odometer");
				String receivedUnit = (String) intent.getExtras().get("OdometerUnit");
				logger.info("     Captured Odometer -------" + odometer + "    Unit -------" + odometerUnit);
				double odometerM = 0D;
				// A value that is not numeric throws here and is caught, so none of the fields
				// below change.
				double odometerValue = Double.parseDouble(odometer);
				// Convert to meters
				if(receivedUnit.equals("Mi"))
					odometerM = odometerValue * 1609.344;
				else
					odometerM = odometerValue * 1000;
				blackBoxValues.odometerCommand_O = odometerM;
				blackBoxValues.previousStreamOdometer = blackBoxValues.streamOdometer;
				blackBoxValues.rawPreviousStreamOdometer = blackBoxValues.rawStreamOdometer;
				logger.info("     Sending Odometer Value = " + odometerM);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Offers the on-duty dialog only while the current driver log is Driving, passing the odometer
	 * formatted to two decimals.
	 */
	BroadcastReceiver stopTrigger_GoOnDuty_Prompt_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(blackBoxHelper.currentDriverLog().equals("Driving")) {
					String odometerUpdatedValue = df.format(blackBoxValues.odometer);
					blackBoxHelper.showOnDutyDialog(odometerUpdatedValue);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A Stop type backdates BBTriggerService.elapsedTimeStop by the ELD_StopTime minutes, zeroes
	 * the speed and marks the driver as Driving before trigger data is sent. Every other type
	 * sends the data directly.
	 */
	BroadcastReceiver trigger_Data_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String type = intent.getStringExtra("Type");
				if(type != null && type.equals("Stop")){
					String elapsedTimeStop = appUtil.getSetting(context, "ELD_StopTime", "1");
					// Keeps digits and dots, so "5 min" becomes 5. A value such as "2.5" still
					// fails parseInt, and the catch then skips sending.
					elapsedTimeStop = elapsedTimeStop.replaceAll("[^\\d.]", "");
					BBTriggerService.elapsedTimeStop = new DateTime(new Date()).minusMinutes(Integer.parseInt(elapsedTimeStop));
					blackBoxValues.vehicleSpeed = 0;
					appUtil.setSetting(context, "DrivingStatus", "Driving");
				}
				blackBoxHelper.sendDataToTrigger();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Forwards a request to resend the current trigger data.
	 */
	BroadcastReceiver stopTrigger_Send_Data_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				blackBoxHelper.sendDataToTrigger();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Called from receivers, getVinLock and the poll timer thread. It clears bBTStatus before
	 * closing so that a running poll timer cancels itself on its next tick.
	 */
	public void stopService() {
		try {
			if(mService != null){
				UartService.bBTStatus = false;
				mService.disconnect();
				mService.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The timer is stopped before the values are reset so that no poll reads state that is
		// being cleared.
		stopELMDataTimer();

		blackBoxValues.isConnected = false;
		blackBoxValues.resetAllValues(context);
		appUtil.sendBroadcast("refreshELD");
		appUtil.sendBroadcast("fragmentupdater");
		// Unregistering comes last and includes unbinding and stopping UartService, so this object
		// can no longer receive replies.
		unregisterAllBroadcasts();
	}

	/**
	 * Cancelling and nulling the field lets startELMDataTimer create a new timer with the current
	 * dataDelay.
	 */
	private void stopELMDataTimer(){
		if (elmDataTimer != null) {
			elmDataTimer.cancel();
			elmDataTimer = null;
		}
	}

	/**
	 * Creates a timer only when none exists. The first run comes after one dataDelay, and runs
	 * repeat at that fixed rate.
	 */
	private void startELMDataTimer(){
		if (elmDataTimer == null) {
			elmDataTimer = new Timer();
			elmDataTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// A cleared Bluetooth status ends polling from inside the timer thread.
					if(!UartService.bBTStatus){
						elmDataTimer.cancel();
						elmDataTimer = null;
						return;
					}
					if(!blackBoxValues.isPassiveData){
						// A new round starts only if the last command sent was the final one of a
						// round. If a reply is still pending, the tick sends nothing and polling
						// pauses until that chain completes.
						if(mCommand.equals("FEE5") || mCommand.equals("0131")){
							if(isJ1939Protocol)
								sendCommand("FEF1");
							else
								sendCommand("010D");
						}
					}
					if(elapsedTime != null){
						DateTime currentTime = new DateTime();
						int hours = Hours.hoursBetween(elapsedTime, currentTime ).getHours();
						// Hours.hoursBetween counts whole hours, so shutdown happens on the first
						// tick at least 120 minutes after elapsedTime.
						if(hours >= 2){
							LogUtil.i("     BlackBox is sending 'NO DATA' since last 2 hours");
							LogUtil.i("     Stopping Service...");;
							stopService();
						}
					}
				}
			}, dataDelay, dataDelay);
		}
	}

	/**
	 * Locks the session to the vehicle by comparing the adapter VIN with VINTOLOCK. A mismatch
	 * ends the session, and a match turns on ELD and VINLOCK. Without a connection or a VIN it
	 * only clears VINLOCK.
	 */
	public void getVinLock(Context ctx) {
		if (appUtil.getSetting(ctx, "ELD", "").equals("true"))
			return;

		if(appUtil.getSetting(ctx, "STATUS", "").equals("Connected")){
			if(!blackBoxValues.VIN.equals("")) {
				logger.info("     BB Vin--> " + blackBoxValues.VIN + ", Vehicle Vin--->" + appUtil.getSetting(ctx, "VINTOLOCK", ""));
				// An invalid VIN turns ELD off and stops the session before any comparison.
				if(!blackBoxHelper.isValidVin(blackBoxValues.VIN)) {
					logger.info("     " + eldAobrdStr + " initialization failed-----Invalid VIN");
					blackBoxHelper.showInvalidVINDialog();
					appUtil.setSetting(ctx, "ELD", "false");
					appUtil.sendBroadcast("refreshELD");
					appUtil.sendBroadcast("fragmentupdater");
					blackBoxValues.isConnected = false;
					stopService();
					return;
				}
				String vin = "";
				String vinLock = "";
				// Both VINs are trimmed and cut to their first 17 characters, then compared
				// without regard to case.
				if(blackBoxValues.VIN.trim().length() > 17)
					vin = blackBoxValues.VIN.trim().substring(0, 17);
				else
					vin = blackBoxValues.VIN.trim();
				if(appUtil.getSetting(ctx, "VINTOLOCK", "").trim().length() > 17)
					vinLock = appUtil.getSetting(ctx, "VINTOLOCK", "").trim().substring(0, 17);
				else
					vinLock = appUtil.getSetting(ctx, "VINTOLOCK", "").trim();
				String dummyVIN = appUtil.getDefaultVIN(ctx);
				// A VINTOLOCK equal to the default VIN accepts any adapter VIN.
				if(!vin.equalsIgnoreCase(vinLock) && !vinLock.equalsIgnoreCase(dummyVIN)){
					// While the confirmation dialog is pending, a mismatch is ignored and the
					// session stays open.
					if(!isWaitVINConfirm) {
						String incorrectVIN = blackBoxValues.VIN;
						appUtil.setSetting(ctx, "VINLOCK", "false");
						logger.info("     " + eldAobrdStr + " initialization failed");
						appUtil.showToastMessage(eldAobrdStr + " initialization failed- VIN Mismatch!", Toast.LENGTH_SHORT);
						blackBoxHelper.showVIN_MismatchDialog(blackBoxValues.vehicleName,incorrectVIN);
						appUtil.createTelemetryRecord(context, "Error", eldAobrdStr + " initialization failed- VIN Mismatch!", mileageUnit, odometerUnit, "Auto", "", logger);
						appUtil.setSetting(ctx, "ELDTypePrev", appUtil.getSetting(ctx, "ELDType", "ELD"));
						appUtil.setSetting(ctx, "ELDType", "VIN Mismatch");
						appUtil.setSetting(ctx, "ELD", "false");
						stopService();
						blackBoxValues.resetAllValues(context);
					}
				} else {
					// Startup messages, the sound and the duty-status reset run only on the call
					// that first turns ELD on. A PC ELDType resumes with an Off Duty trigger
					// status and without the full ELD state.
					if(!appUtil.getSetting(ctx, "ELD", "").equals("true")){
						logger.info("     " + eldAobrdStr + " Started using VIN from stream");
						blackBoxHelper.getLastELD_Status();
						if(appUtil.getSetting(ctx, "ELDType", "ELD").equals("PC")){
							appUtil.setSetting(ctx, "ELD_TriggerDutyStatus", "Off Duty");
							blackBoxValues.isELDFullState = false;
						} else {
							appUtil.removeSetting(ctx, "ELD_TriggerDutyStatus");
							blackBoxValues.isELDFullState = true;
						}
						appUtil.showToastMessage(eldAobrdStr + " Started Successfully.", Toast.LENGTH_SHORT);
						try{
							if(appUtil.getSetting(ctx, "STATUS", "").equals("Connected"))
								((GlobalData) ctx).playSound("Connected", eldAobrdStr);
						} catch(Exception ignore){ignore.printStackTrace();}
						logger.info("     VIN-LOCK process Successfully completed" + " " + " For VIN---" + blackBoxValues.VIN);
					}
					// Unassignment runs on a background thread and only when the setting is 0 and
					// the driver has more than one assigned vehicle. It reads the vehicle's name,
					// plate and VIN from the local Vehicle row first.
					if(appUtil.getSetting(ctx, "setting_Auto_Unassign", "0").equals("0")) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								String driverName = appUtil.getSetting(ctx, "OWNER ", "");
								String source = appUtil.getSetting(ctx, "SOURCE", "");
								String password = appUtil.getSetting(ctx, "PASSWORD", "");
								String userName = appUtil.getSetting(ctx, "username", "");
								String vehicleId = appUtil.getSetting(ctx, "BBUuid", "");
								String driverId = "";
								String vehicleName = "";
								String licensePlate = "";
								String vin = "";
								if(appUtil.getNumberOfAssignedVehicle(driverName) > 1) {
									String query = "SELECT Name, License_Plates, VIN FROM Vehicle WHERE deleted != 1 AND uuid = '" + vehicleId.replace("'", "''") + "'";
									Cursor mCursorSelect = dbAdapter.rawQuery(query, null);
									if (mCursorSelect != null && mCursorSelect.getCount() > 0) {
										mCursorSelect.moveToFirst();
										vehicleName = mCursorSelect.getString(mCursorSelect.getColumnIndex("Name"));
										licensePlate = mCursorSelect.getString(mCursorSelect.getColumnIndex("License_Plates"));
										vin = mCursorSelect.getString(mCursorSelect.getColumnIndex("VIN"));
									}
									if (mCursorSelect != null)
										mCursorSelect.close();
									appUtil.showToastMessage("Calling Server API " + appUtil.getSetting(ctx, "setting_Auto_Unassign", "0"), Toast.LENGTH_SHORT);
									appUtil.showToastMessage("Subscription Source = " + appUtil.getSetting(ctx, "Subscriptionsource", ""), Toast.LENGTH_SHORT);
									new Common().unassignVehiclesBB(appUtil.getSetting(ctx, "Subscriptionsource", ""), vehicleName, licensePlate, vin,
											source, password, userName, driverId, vehicleId, context);
								}
							}
						}).start();
					}
					// Setting ELD to true here is what makes later getVinLock calls and VIN reads
					// return early.
					isVINConfirmed = true;
					appUtil.setSetting(ctx, "VINLOCK", "true");
					appUtil.setSetting(ctx, "ELD", "true");
					appUtil.sendBroadcast("refreshELD");
					appUtil.sendBroadcast("fragmentupdater");
					appUtil.createTelemetryRecord(context, "ELD Start", "", mileageUnit, odometerUnit, "Auto", "", logger);
					// ELDType goes back to ELD only if the helper reports a state change before
					// the reset.
					if(blackBoxHelper.isELDStateChangeBeforeReset() && !appUtil.getSetting(ctx, "ELDType", "").equals("ELD"))
						appUtil.setSetting(ctx, "ELDType", "ELD");
				}
			} else
				appUtil.setSetting(ctx, "VINLOCK", "false");
		} else
			appUtil.setSetting(ctx, "VINLOCK", "false");
	}
	
	/**
	 * Shows the confirmation dialog only when the adapter reports the default adapter VIN and the
	 * stored vehicle VIN is not the default. Otherwise getVinLock decides directly.
	 */
	private void confirmVin(Context context){
		String vin = "";
		if(appUtil.getSetting(context, "VINTOLOCK", "").trim().length() > 17)
			vin = appUtil.getSetting(context, "VINTOLOCK", "").trim().substring(0, 17);
		else
			vin = appUtil.getSetting(context, "VINTOLOCK", "").trim();
		// Both flags block re-entry, so the dialog appears at most once per session.
		if(!isVINConfirmed && !isWaitVINConfirm) {
			if(blackBoxValues.VIN.equalsIgnoreCase(appUtil.getDefaultBBVIN(context)) 
					&& !vin.equalsIgnoreCase(appUtil.getDefaultVIN(context))){
				logger.info("     Showing VIN Confirmation Window......");
				blackBoxHelper.showVinConfirmDialog(vin, blackBoxValues.vehicleName, licensePlate);
				logger.info("     Registering receiver for VIN Confirm -------");
				// The receiver is registered just before waiting, and unregisterAllBroadcasts
				// tolerates it never having been registered.
				context.registerReceiver(vinConfirmationReceiver, new IntentFilter("VinConfirmation"));
				isWaitVINConfirm = true;
				logger.info("     Waiting for VIN Confirmation......");
			}
		}
	}

	/**
	 * Does not write to the adapter itself; it broadcasts ACTION_WRITE with the text in the
	 * EXTRA_WEITE extra for the UART service.
	 */
	private void sendCommand(String text) {
		// mCommand changes before the broadcast, so a reply that arrives quickly is matched
		// against the new command.
		mCommand = text;
		Intent intent = new Intent();
		intent.setAction("ACTION_WRITE");
		// A carriage return ends the command, since the adapter executes a line only when it sees
		// one.
		intent.putExtra("EXTRA_WEITE", text + "\r");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Filter for the UART data broadcasts handled by broadcastReceiver.
	 */
	private IntentFilter intentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	
    /**
     * Reads the input two hex digits at a time as character codes, so "414243" gives "ABC". With
     * an odd length the last digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    public String convertHexToString(String hex) {
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();
		for(int i = 0; i < hex.length()-1; i+=2 ){
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char)decimal);
			temp.append(decimal);           
		}
    	return sb.toString();
	}
}
