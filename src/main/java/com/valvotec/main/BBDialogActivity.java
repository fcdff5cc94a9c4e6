/*
 * A dialog-style activity whose contents and button actions depend on the "ConfirmType" extra,
 * which covers odometer and VIN confirmation, duty-status prompts, firmware, reset and protocol
 * prompts, and short notices. onCreate reads the extras, fills in the title, message and up to
 * four buttons for the matching type, and installs click listeners that branch on the same type
 * string. Depending on the type, a click sends a broadcast, starts another screen or writes a
 * driver log record, and every listener then finishes the dialog. Some types post timed tasks: the
 * 5-second notices use their own local Handler, while GoOnDutyPrompt, BootLoaderProcess and
 * VehicleProtocol store their task in the shared `runnable` field so that button presses and
 * onStop can cancel it.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outside touches and the back key are ignored, so the dialog closes only through a button click
 * or one of the timed tasks set up in onCreate.
 */
public class BBDialogActivity extends FragmentActivity{

	CommonData commonData;
	Context context;
	ApplicationUtil appUtil;
	/**
	 * These start as empty strings, but once an extras bundle is present each one takes the value
	 * of its extra, and a missing key yields null; only odometer is put back to "" after reading.
	 */
	String vinToSend = "", confirmType = "", odometer = "", unit="", vehicleName="", vehicleVin="", licensePlate="", deviceAddress = "", boxType = "", processSource = "";
	EditText inputText;
	Logger logger;
	BlackBoxValues blackBoxValues;
    /**
     * Set to "ELD" or "AOBRD" from the subscription and substituted into many of the formatted
     * messages as the device label.
     */
    String eldAobrdStr = "";
	/**
	 * Always two fraction digits with a period separator, whatever the device locale; for example
	 * 12345.678 becomes "12345.68", and 0.5 becomes ".50" because "#" does not force an integer
	 * digit.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));    
    Spinner spinner;
	/**
	 * Shared by the three timed tasks stored in `runnable`; because it is created when the
	 * activity is constructed, it posts to the main thread's looper.
	 */
	final Handler handler = new Handler();
    
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Together these flags make the window receive ACTION_OUTSIDE for taps outside it instead
        // of passing them through, and onTouchEvent then declines those events.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        
        // The no-title feature has to be requested before setContentView, because the window
        // features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);
        
        // The application context is the one passed to the settings helpers and CommonData
        // throughout this class.
        context = this.getApplicationContext();
        appUtil = new ApplicationUtil(context);
        logger = LoggerFactory.getLogger("BB_LOGS");
        blackBoxValues = BlackBoxValues.INSTANCE;
        
 
        eldAobrdStr = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
     	 
        String blackBoxVin = "";
        // Without extras every type check below fails, and the dialog falls through to the VIN
        // confirmation layout with empty fields.
        Bundle extras = getIntent().getExtras();
		if(extras != null){
			confirmType = extras.getString("ConfirmType");
			odometer = extras.getString("Odometer");
			odometer = (odometer == null) ? "" : odometer;			
			vinToSend = extras.getString("Vehicle_VIN");
			
			blackBoxVin = extras.getString("BB_VIN");
			
			unit = extras.getString("OdoUnit");

			vehicleName = extras.getString("VehicleName");
			vehicleVin = extras.getString("VehicleVIN");
			licensePlate = extras.getString("LicensePlate");
						
			boxType = extras.getString("BoxType");
			deviceAddress = extras.getString("DeviceAddress");
			processSource = extras.getString("ProcessSource");
			
		}
		
		TextView title = (TextView) findViewById(R.id.title); 
		title.setText(getResources().getString(R.string.alert));
        
        TextView message = (TextView) findViewById(R.id.message); 
        inputText = (EditText) findViewById(R.id.inputText);
        Button negativeButton =  (Button) findViewById(R.id.negativeButton);
        final Button positiveButton =  (Button) findViewById(R.id.positiveButton);
        Button cancelButton =  (Button) findViewById(R.id.cancelButton);
        Button otherButton =  (Button) findViewById(R.id.otherButton);

        spinner = (Spinner) findViewById(R.id.spinner1);
       
        
        // This branch needs a numeric Odometer extra, because parseDouble throws
        // NumberFormatException on the "" default; the same formatted value is sent again when
        // Confirm is pressed.
        if(confirmType.equals("Odometer")){
        	message.setText(String.format(getResources().getString(R.string.odoemeter_confirm_msg),decimalFormat.format(Double.parseDouble(odometer)),unit));
        	positiveButton.setText(getResources().getString(R.string.confirm));
    		negativeButton.setText(getResources().getString(R.string.update));
    		cancelButton.setText(getResources().getString(R.string.cancel));
    		cancelButton.setVisibility(View.VISIBLE);
        }
        else if(confirmType.equals("OffDutyRecord")){
        	// Positive ("Stay On Duty") only closes the dialog, while negative ("Go Off Duty")
        	// writes an automatic Off Duty record.
        	title.setText(getResources().getString(R.string.go_off_duty));
        	message.setText(getResources().getString(R.string.confirm_off_duty_msg));
        	positiveButton.setText(getResources().getString(R.string.stay_on_duty));
			negativeButton.setText(getResources().getString(R.string.go_off_duty));
        }
        else if(confirmType.equals("TurnOnVehicle")){
        	
        	// An information-only notice: both action buttons are hidden and the dialog closes
        	// itself after 5 seconds.
        	String title_txt = getResources().getString(R.string.vehicle_key_off);
        	String msg = getResources().getString(R.string.vehicle_key_off_msg);
        	
        	logger.info("    " + title_txt);
			logger.info("    " + msg);
        	
        	title.setText(title_txt);
        	message.setText(msg);
        	positiveButton.setVisibility(View.GONE);
        	negativeButton.setVisibility(View.GONE);     	
			
        	// This Handler and Runnable are local, not the shared field, so onStop does not cancel
        	// them and the close still fires 5 seconds after creation.
        	Handler h = new Handler();
            // Create an object of runnable class
            Runnable r = new Runnable() {
            	@Override
            	public void run() {
            		finish();
            	}
            };
                
            // Set delay to finish the activity
            h.postDelayed(r, 5000);
        }
        else if(confirmType.equals("GoOnDutyPrompt")){
        	
        	// Positive is "Keep Driving", negative is "Go On Duty" and cancel is "Go Off Duty";
        	// until one is pressed, the task below watches vehicle speed.
        	title.setText(getResources().getString(R.string.go_on_duty));
        	message.setText(getResources().getString(R.string.go_on_duty_msg));
        	positiveButton.setText(getResources().getString(R.string.keep_driving));
			negativeButton.setText(getResources().getString(R.string.go_on_duty));
			cancelButton.setText(getResources().getString(R.string.go_off_duty));
    		cancelButton.setVisibility(View.VISIBLE);
    		
    		// A polling task: it first runs after 1 s, then reposts itself every 500 ms, adding
    		// one to counter each time, until the vehicle moves or the counter reaches 120. Trace:
    		// the run with counter 119 reposts and sets counter to 120, so the timeout branch runs
    		// at about 1 + 120 × 0.5 = 61 s.
    		runnable = new Runnable() {
    	        public void run() {
    	        	try{
    	        		if(blackBoxValues.vehicleSpeed > 0){
    	        			logger.info("     Vehicle Speed is greater than 0, dismissing dialog.");
    	        			logger.info("    =================================================");
    	        			
    	        			// Dropping the pending record settings means that no On Duty record is
    	        			// created from them later once the vehicle is moving.
    	        			appUtil.removeSetting(context, "initNewDriverLogWithType");
        					try {
        						// Clears any other queued copy of this task before the dialog
        						// finishes, so polling does not continue.
        						if (handler != null && runnable != null) {
        							handler.removeCallbacks(runnable);
        			            }
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
							finish();

    	        		}
    	        		else if(counter >= 120){
    	        			 try{
    	        				 	if(SharedPrefUtil.getSetting(context,"DrivingStatus","").equals("On Duty")){
    	        				 	createOnDutyRecord();
		        			 		SynchronizationComponent.getInstance().startSynchronization();
    	        				}
    	        				
    	        			 	logger.info("    =================================================");
    	        			 	
    	        			 	try {
    	        					if (handler != null && runnable != null) {
    	        						handler.removeCallbacks(runnable);
    	        		            }
    	        				} catch (Exception e) {
    	        					e.printStackTrace();
    	        				}
    	        				finish();
    	        			 	                      			 	
    	        			 }catch(Exception e){
    	        				 e.printStackTrace();
    	        			 }    	        			
    	        		}
    	        		else{
        	        		// Poll again until the vehicle moves or the wait runs out
        	        		handler.postDelayed(runnable, 500);
        	        		counter++;
    	        		}
    	        	}catch(Exception e){
    	        		e.printStackTrace();
    	        	}
    	        }
    	    };
            
            // The first speed check is one second after the dialog opens; later checks follow at
            // 500 ms.
            handler.postDelayed(runnable, 1000);
        }
        else if(confirmType.equals("UpdateOdoDisallow")){
        	// This uses the same self-closing 5-second notice pattern as TurnOnVehicle.
        	String title_txt = getResources().getString(R.string.odometer_update_disallowed);
        	String msg = getResources().getString(R.string.odometer_update_disallowed_msg);
        	
        	logger.info("    " + title_txt);
			logger.info("    " + msg);
        	
        	title.setText(title_txt);
        	message.setText(msg);
        	positiveButton.setVisibility(View.GONE);
        	negativeButton.setVisibility(View.GONE);
			
        	Handler h = new Handler();
            // Create an object of runnable class
            Runnable r = new Runnable() {
            	@Override
            	public void run() {
            		finish();
            	}
            };
                
            // Set delay to finish the activity
            h.postDelayed(r, 5000);
        }
        else if(confirmType.equals("InvalidVIN")){
        	// This is another self-closing 5-second notice with no action buttons.
        	String title_txt = getResources().getString(R.string.invalid_vin);
        	String msg = context.getResources().getString(R.string.invalid_vin_msg);
        	
        	logger.info("    " + title_txt);
			logger.info("    " + msg);
        	
        	title.setText(title_txt);
        	message.setText(msg);
        	positiveButton.setVisibility(View.GONE);
        	negativeButton.setVisibility(View.GONE);
			
        	Handler h = new Handler();
            // Create an object of runnable class
            Runnable r = new Runnable() {
            	@Override
            	public void run() {
            		finish();
            	}
            };
                
            // Set delay to finish the activity
            h.postDelayed(r, 5000);
        }
        else if(confirmType.equals("VIN_Mismatch")){
        	String title_txt = getResources().getString(R.string.vin_mismatch);
        	// The six format arguments are the label, the vehicle name, the vehicle's own VIN, the
        	// label again, the VIN reported by the box, and the label once more. Continue has no
        	// branch of its own, so it only closes the dialog.
        	String msg = String.format(getResources().getString(R.string.vin_mismatch_msg), eldAobrdStr, vehicleName, vehicleVin, eldAobrdStr, blackBoxVin, eldAobrdStr);
        	
        	logger.info("    " + title_txt);
			logger.info("    " + msg);
        	
        	title.setText(title_txt);
        	message.setText(msg);
        	
        	positiveButton.setText(getResources().getString(R.string.continue_txt));
        	negativeButton.setVisibility(View.GONE); 
        }
        else if(confirmType.equals("DownloadDataPrompt")){
        				
        	// Continue only closes the dialog, while Review opens the main screen on its Telemetry
        	// section to assign data.
        	title.setText(getResources().getString(R.string.data_download_process));
        	message.setText(String.format(getResources().getString(R.string.data_download_process_msg),  eldAobrdStr));
        	positiveButton.setText(getResources().getString(R.string.continue_txt));
			negativeButton.setText(getResources().getString(R.string.review));
        }
        else if(confirmType.equals("BootLoaderProcess")){
        	
        	title.setText(getResources().getString(R.string.firmware_update));
        	String msg_2 = "";
        	// The extra message part is shown only when the ignition is off; the ULBotech message
        	// also takes the device label.
        	if(blackBoxValues.isIgnitionOff) msg_2 = getResources().getString(R.string.firmware_update_msg_part);
        	
        	if(blackBoxValues.boxType.equals("ULBotech")){
        		message.setText(String.format(getResources().getString(R.string.firmware_update_msg_ulbotech), eldAobrdStr, msg_2));
        	}
        	else{
        		message.setText(String.format(getResources().getString(R.string.firmware_update_msg),msg_2));
        	}
        	positiveButton.setText(getResources().getString(R.string.continue_txt));
			negativeButton.setText(getResources().getString(R.string.cancel));
			
			// If no button is pressed within 20 seconds, this sends BootLoader_Process by itself.
			// UpdateBlackBoxFirmware is "false" when the ignition is off or the process source is
			// "ELD", and "true" otherwise. If onStop runs first, the task is removed and nothing
			// is sent.
			runnable = new Runnable() {
	    	    public void run() {
	        		Intent startIntent = new Intent("BootLoader_Process");
					if(blackBoxValues.isIgnitionOff || ((processSource != null) && (processSource.equals("ELD")))) startIntent.putExtra("UpdateBlackBoxFirmware", "false");
					else startIntent.putExtra("UpdateBlackBoxFirmware", "true");
					sendBroadcast(startIntent);
					
					finish();
	        	}
	        };
    	    
            // Set delay to finish the activity
            handler.postDelayed(runnable, 20000);
        }
        else if(confirmType.equals("RestoreBootLoader")){
        	
        	// There is no timer here; Continue sends Manual_BootLoader_Process, and Cancel has no
        	// branch, so it only closes.
        	title.setText(getResources().getString(R.string.restore_bootloader));
        	
        	message.setText(String.format(getResources().getString(R.string.restore_bootloader_msg),  eldAobrdStr));
        	positiveButton.setText(getResources().getString(R.string.continue_txt));
			negativeButton.setText(getResources().getString(R.string.cancel));
        }
        else if(confirmType.equals("Motion")){
        	// Both buttons clear MotionDetectionService.isDialogOpen, but only View Details opens
        	// the gauge view.
        	title.setText(getResources().getString(R.string.motion_detected));
        	message.setText(String.format(getResources().getString(R.string.motion_detected_msg), eldAobrdStr));
        	positiveButton.setText(getResources().getString(R.string.ok));
			negativeButton.setText(getResources().getString(R.string.view_details));
        	
        }
        else if(confirmType.equals("ResetBlackBox")){
        	
        	// Continue sends Reset_BlackBox_Sender, and Cancel has no branch, so it only closes.
        	title.setText(getResources().getString(R.string.all_reset));
			message.setText(String.format(getResources().getString(R.string.reset_blackbox_msg), eldAobrdStr));
			positiveButton.setText(getResources().getString(R.string.continue_txt));
			negativeButton.setText(getResources().getString(R.string.cancel)); 
        }
        else if(confirmType.equals("ForceResetBlackBox")){
        	
        	title.setText(getResources().getString(R.string.force_reset));
        	
			String msg_1 = "";
			// The ignition-off warning is put in front of the main force-reset text only when the
			// ignition is off.
			if(blackBoxValues.isIgnitionOff) msg_1 = getResources().getString(R.string.force_reset_msg_1);
			
        	message.setText(msg_1 + String.format(getResources().getString(R.string.force_reset_msg_2), eldAobrdStr));
			positiveButton.setText(getResources().getString(R.string.continue_txt));
			negativeButton.setText(getResources().getString(R.string.cancel)); 
        	
        }
        else if(confirmType.equals("FullELDDutyStatusPrompt")){
        	
        	// Each of the four buttons writes an automatic record with a different status:
        	// positive On Duty, negative Off Duty, cancel Sleeper Berth and other Driving.
        	title.setText(String.format(getResources().getString(R.string.full_eld_state_change),eldAobrdStr ));
        	message.setText(getResources().getString(R.string.full_eld_state_change_msg));
        	positiveButton.setText(getResources().getString(R.string.go_on_duty));
			negativeButton.setText(getResources().getString(R.string.stay_off_duty));
			cancelButton.setText(getResources().getString(R.string.enter_sleeper_berth));
    		cancelButton.setVisibility(View.VISIBLE);
    		otherButton.setText(getResources().getString(R.string.enter_driving));
    		otherButton.setVisibility(View.VISIBLE);
        }		
        else if(confirmType.equals("SendULBotechCommand")){
        	
        	title.setText(getResources().getString(R.string.send_command));
        	message.setText(getResources().getString(R.string.send_ulbotech_command));
			inputText.setVisibility(View.VISIBLE);
			// The AllCaps filter upper-cases letters as they are typed, and the text is broadcast
			// unchanged when Send is pressed.
			inputText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );
			
			positiveButton.setText(getResources().getString(R.string.send));
			negativeButton.setText(getResources().getString(R.string.cancel));   	
        }
        else if(confirmType.equals("VehicleProtocol")){
        	String title_txt = getResources().getString(R.string.missing_vehicle_protocol);
        	String msg = String.format(getResources().getString(R.string.missing_vehicle_protocol_msg),eldAobrdStr);
        	
        	logger.info("    " + title_txt);
			logger.info("    " + msg);
        	
        	title.setText(title_txt);
        	message.setText(msg);
			
        	positiveButton.setText(getResources().getString(R.string.ok));
			negativeButton.setText(getResources().getString(R.string.cancel));  
			inputText.setVisibility(View.GONE);

			// The spinner offers four protocol strings, and the first one is selected by default.
			// The listener does nothing, because the selection is read only when OK is clicked.
			spinner.setVisibility(View.VISIBLE);
			List<String> list = new ArrayList<String>();
			list.add("OBDII");
			list.add("J1939CAN29.250");
			list.add("J1939CAN29.500");
			list.add("J1708");
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	
			    }       
			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {}
			});
					
			// After 20 seconds this sends UpdateVehicleProtocol without a Protocol extra, which is
			// the same broadcast that Cancel sends. OK and Cancel remove it first.
			runnable = new Runnable() {
	    	    public void run() {
	        		Intent startIntent = new Intent("UpdateVehicleProtocol");
					sendBroadcast(startIntent);
					
					finish();
	        	}
	        };
    	    
            // Set delay to finish the activity
            handler.postDelayed(runnable, 20000);
        }
        else if(confirmType.equals("ConfirmOdometerOffset")){
        	
        	// The title shows the raw odometer extra as it came in, without the two-decimal
        	// formatting used for the "Odometer" type.
        	title.setText(String.format(getResources().getString(R.string.confirm_odometer_offset_title), odometer));
        	message.setText(getResources().getString(R.string.confirm_odometer_offset_msg));
			inputText.setVisibility(View.VISIBLE);
			inputText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );
			
			positiveButton.setText(getResources().getString(R.string.confirm));  
			negativeButton.setText(getResources().getString(R.string.update));
        }
        else{
        	// Any type not matched above gets the VIN confirmation layout, but the listeners act
        	// only on the exact type "Vin".
        	message.setText(String.format(getResources().getString(R.string.confirm_vin_msg), eldAobrdStr, vehicleName, licensePlate, vinToSend));
        	negativeButton.setText(getResources().getString(R.string.cancel));
        	positiveButton.setText(getResources().getString(R.string.confirm_vin));
        }
        
        // Every branch falls through to finish(), so each press closes the dialog after its
        // action.
        positiveButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            { 
            	 if (confirmType.equals("Odometer")){
            		 // For Sinocastel boxes, Confirm sends no odometer command; the dialog simply
            		 // closes, and the early return skips the finish() at the end.
            		 if(blackBoxValues.boxType.equals("Sinocastel")) { finish(); return; }
		                
		                String vehicleUuid = appUtil.getSetting(context, "BBUuid", "");
		        		System.out.println("ELD Vehicle UUID >>>>>"+vehicleUuid);
		        		
		        		Intent startIntent = new Intent("Command_O_Sender");
						// The command carries the same two-decimal text shown in the message, for
						// example "12345.68".
						startIntent.putExtra("Odometer", decimalFormat.format(Double.parseDouble(odometer)));
						startIntent.putExtra("OdometerUnit", unit);
						sendBroadcast(startIntent);
            	 }
            	 else if (confirmType.equals("Vin")){
            		 
            		 // The confirmed VIN is stored in the shared BlackBoxValues instance before
            		 // the broadcast is sent.
            		 blackBoxValues.VIN = vinToSend;
            		 // These four box types confirm through a VinConfirmation broadcast with a
            		 // boolean, and every other box type is sent the K command instead.
            		 if(blackBoxValues.boxType.equals("Sinocastel") || blackBoxValues.boxType.equals("CalAMP") || blackBoxValues.boxType.equals("ELM") || blackBoxValues.boxType.equals("ULBotech")){
            			 Intent confirmVIN = new Intent("VinConfirmation");
                		 confirmVIN.putExtra("Confirm", true);
                		 sendBroadcast(confirmVIN);
            		 }
            		 else{
            			 //To know, we already processed Command K, so that we do not turn double command.
            			 blackBoxValues.isCommand_K_Processed = true;
                		 Intent startIntent = new Intent("Command_K_Sender"); 
                		 sendBroadcast(startIntent);
            		 }
            		 
            	 }
            	 else if(confirmType.equals("GoOnDutyPrompt")){
					 // Stops the speed polling so that the 61-second timeout cannot create an On
					 // Duty record, then drops the pending record settings.
					 handler.removeCallbacks(runnable);

					 logger.info("     Pressed 'Keep Driving' button");
					 
					 appUtil.removeSetting(context, "initNewDriverLogWithType");
					 
					 logger.info("    =================================================");
     				
	        		 
	        	 }
            	 else if(confirmType.equals("BootLoaderProcess")){
            		 
            		 // Removes the 20-second auto-run first, so that BootLoader_Process is not
            		 // sent a second time. Unlike the timer, this path does not check
            		 // processSource.
            		 handler.removeCallbacks(runnable);
            		 
            		 Intent startIntent = new Intent("BootLoader_Process");
            		 if(!blackBoxValues.isIgnitionOff) startIntent.putExtra("UpdateBlackBoxFirmware", "true");
            		 else{
            			 startIntent.putExtra("UpdateBlackBoxFirmware", "false");
            			 logger.info("    Vehicle state is Ignition Off, terminating process");
            		 }
					sendBroadcast(startIntent);
					
					
            	 }
            	 else if(confirmType.equals("RestoreBootLoader")){
            		 
            		 // A separate action from the timed bootloader flow, and it also carries
            		 // StartBootLoaderProcess as "true".
            		 Intent startIntent = new Intent("Manual_BootLoader_Process");
            		 if(!blackBoxValues.isIgnitionOff) startIntent.putExtra("UpdateBlackBoxFirmware", "true");
            		 else{
            			 startIntent.putExtra("UpdateBlackBoxFirmware", "false");
            			 logger.info("    Vehicle state is Ignition Off, terminating process");
            		 }
            		 startIntent.putExtra("StartBootLoaderProcess", "true");
					 sendBroadcast(startIntent);
					 
            	 }
            	 else if(confirmType.equals("ResetBlackBox")){
            		 
            		 Intent startIntent = new Intent("Reset_BlackBox_Sender");
            		 if(!blackBoxValues.isIgnitionOff) startIntent.putExtra("UpdateBlackBoxFirmware", "true");
            		 else{
            			 startIntent.putExtra("UpdateBlackBoxFirmware", "false");
            			 logger.info("    Vehicle state is Ignition Off, terminating process");
            		 }
            		 sendBroadcast(startIntent);
            		 
            	 }
            	 else if(confirmType.equals("ForceResetBlackBox")){
            		 
            		 // This checks the BoxType extra passed to the dialog, not
            		 // blackBoxValues.boxType. Sinocastel boxes get a reset broadcast carrying the
            		 // device address, and other boxes get the bootloader broadcast.
            		 if((boxType != null) && (boxType.equals("Sinocastel"))){
		        		 Intent startIntent = new Intent("Reset_BlackBox_Sender");                    		         		 
		          		 startIntent.putExtra("BoxType", "Sinocastel"); 
		          		 startIntent.putExtra("DeviceAddress", deviceAddress); 
		          		 sendBroadcast(startIntent);
	          		 }
            		 else{
	            		 handler.removeCallbacks(runnable);
	            		 
	            		 Intent startIntent = new Intent("BootLoader_Process");
	            		 if(!blackBoxValues.isIgnitionOff) startIntent.putExtra("UpdateBlackBoxFirmware", "true");
	            		 else{
	            			 startIntent.putExtra("UpdateBlackBoxFirmware", "false");
	            			 logger.info("    Vehicle state is Ignition Off, terminating process");
	            		 }
						sendBroadcast(startIntent);
            		 }
            		 
            	 }
            	 else if(confirmType.equals("Motion")){
            		 // Clearing this flag lets MotionDetectionService know the dialog is no longer
            		 // showing.
            		 MotionDetectionService.isDialogOpen = false;
            	 }
            	 else if(confirmType.equals("FullELDDutyStatusPrompt")){
            		 
            		 createDriverLog("On Duty", odometer, "Auto");
            		 
            	 }
            	 else if(confirmType.equals("SendULBotechCommand")){
					 logger.info("     Input Command = " + inputText.getText().toString());
            		 Intent sendCommand = new Intent("SendCommand_Update");
            		 sendCommand.putExtra("Command", inputText.getText().toString());
            		 sendBroadcast(sendCommand);            		 
     			}
            	 else if(confirmType.equals("VehicleProtocol")){
            		 
            		 handler.removeCallbacks(runnable);
            		 
            		 Intent removeCommand = new Intent("UpdateVehicleProtocol");
            		 // The adapter always holds four items with the first selected by default, so
            		 // getSelectedItem returns one of the listed protocol strings.
            		 removeCommand.putExtra("Protocol", spinner.getSelectedItem().toString());
					sendBroadcast(removeCommand);
     			}
            	 else if(confirmType.equals("ConfirmOdometerOffset")){
            		 
            		 // This broadcast carries no extras; the text typed in the input field is not
            		 // read here.
            		 Intent startIntent = new Intent("UpdateOdometerOffset"); 
            		 sendBroadcast(startIntent);
     			}
                     
                finish();
            }
        });
        
        negativeButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            { 
				 if (confirmType.equals("Odometer") || confirmType.equals("ConfirmOdometerOffset")){
            		 
            		 // Opens the odometer update screen with the raw odometer extra and its unit.
            		 Intent updateOdo = new Intent(context, UpdateODBII_OdometerActivity.class);
    		    	 updateOdo.putExtra("Odometer", odometer);
    		    	 updateOdo.putExtra("Unit", unit);
    		    	 updateOdo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	 startActivity(updateOdo);
            	 }
            	 else if (confirmType.equals("Vin")){
            		 
            		 if(blackBoxValues.boxType.equals("Sinocastel") || blackBoxValues.boxType.equals("CalAMP") || blackBoxValues.boxType.equals("ELM") || blackBoxValues.boxType.equals("ULBotech")){
            			 Intent confirmVIN = new Intent("VinConfirmation");
                		 confirmVIN.putExtra("Confirm", false);
                		 sendBroadcast(confirmVIN);
            		 }
            		 else{
	            		 // For box types outside the VinConfirmation group, rejecting the VIN is
	            		 // signalled with the S command.
	            		 Intent startIntent = new Intent("Command_S_Sender");
	            		 sendBroadcast(startIntent);
            		 }
            		 
            	 }
            	 else if(confirmType.equals("OffDutyRecord")){
					 createDriverLog("Off Duty", odometer, "Auto");
            	 }
            	 else if(confirmType.equals("GoOnDutyPrompt")){
            		 
            		 logger.info("     Pressed 'On Duty' button");
            		 // The record is created from the pending JSON setting, and a sync is started.
            		 // The polling task is then removed so the timeout branch cannot run after
            		 // this.
            		 createOnDutyRecord();
            		 SynchronizationComponent.getInstance().startSynchronization();

            		 handler.removeCallbacks(runnable);
            		 
            		 logger.info("    =================================================");
     				
	        		 
	        	 }
            	 else if(confirmType.equals("DownloadDataPrompt")){
	        		
					Intent nxtIntent = new Intent(BBDialogActivity.this, MainFragmentActivity.class);
					nxtIntent.putExtra("more", "Telemetry");
				    nxtIntent.putExtra("action", "Assign");
					nxtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(nxtIntent);
	        	 }
            	 else if(confirmType.equals("BootLoaderProcess")){
            		 
            		 // Cancelling removes the 20-second auto-run and tells the bootloader flow not
            		 // to update the firmware.
            		 handler.removeCallbacks(runnable);
            		 
            		 Intent startIntent = new Intent("BootLoader_Process"); 
            		 startIntent.putExtra("UpdateBlackBoxFirmware", "false");
					 sendBroadcast(startIntent);
					 
					 logger.info("     Canceled Firmware Update.");
            		 
            	 }
            	 else if(confirmType.equals("Motion")){
            		 MotionDetectionService.isDialogOpen = false;
            		 
            		 Intent nxtIntent = new Intent(BBDialogActivity.this, MainFragmentActivity.class);
					 
					 nxtIntent.putExtra("more", "GaugeView");
					 nxtIntent.putExtra("activity", "DriverLog");
					 nxtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 startActivity(nxtIntent);
            		 
            	 }
            	 else if(confirmType.equals("ForceResetBlackBox")){
            		 
            		 // Cancel here always sends UpdateBlackBoxFirmware "false", whatever the box
            		 // type.
            		 Intent startIntent = new Intent("BootLoader_Process"); 
            		 startIntent.putExtra("UpdateBlackBoxFirmware", "false");
					 sendBroadcast(startIntent);
            		 
            	 }
            	 else if(confirmType.equals("FullELDDutyStatusPrompt")){
            		 
            		 createDriverLog("Off Duty", odometer, "Auto");
            		 
            	 }
            	 else if(confirmType.equals("VehicleProtocol")){
            		 handler.removeCallbacks(runnable);
            		 
            		 Intent startIntent = new Intent("UpdateVehicleProtocol"); 
            		 sendBroadcast(startIntent);
            		 
            	 }
            	 
                finish();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            { 
            	// The pending setting is set to "" before the Off Duty record is written, so a
            	// later createOnDutyRecord would find no JSON to use. The polling task is then
            	// removed.
            	if(confirmType.equals("GoOnDutyPrompt")){
            		logger.info("     Pressed 'Off Duty' button");
            		appUtil.setSetting(context, "initNewDriverLogWithType", "");
            		createDriverLog("Off Duty", odometer, "Auto");
            		
            		logger.info("    =================================================");
            		
            		handler.removeCallbacks(runnable);
            	}
            	else  if(confirmType.equals("FullELDDutyStatusPrompt")){
            		createDriverLog("Sleeper Berth", odometer, "Auto");
            	}
                
                finish();
            }
        });
        
        otherButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            { 
            	// Only the full duty-status prompt shows this button, and there it writes a
            	// Driving record.
            	if(confirmType.equals("FullELDDutyStatusPrompt")){
            		createDriverLog("Driving", odometer, "Auto");
            		
            	}                
                finish();
            }
        });
             
        
       // Combined with the empty onBackPressed, this leaves the buttons and timers as the only
       // ways to close the dialog.
       this.setFinishOnTouchOutside(false);
	}
	
	@Override
	protected void onDestroy() { 
		super.onDestroy();  
    }	
	
	@Override
	protected void onStop() {
		// Removes whichever shared task is pending once the dialog is no longer visible. A
		// GoOnDutyPrompt stopped early therefore ends its polling without a record, and a pending
		// bootloader or protocol auto-run is never sent. The local 5-second close tasks are not
		// affected.
		super.onStop();
		try {
			if (handler != null && runnable != null) {
				handler.removeCallbacks(runnable);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Left empty so that the back key does not close the dialog.
	  */
	 @Override
	    public void onBackPressed() {
	    }
	 
	 @Override
	    public boolean onTouchEvent(MotionEvent event){
	        // Outside taps are returned as not handled and do nothing; every other event gets the
	        // default handling.
	        if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
	            return false;
	        }
	         return super.onTouchEvent(event);
	    }
	 
	 /**
	  * Holds the timed task set by GoOnDutyPrompt, BootLoaderProcess or VehicleProtocol, and stays
	  * null for every other type.
	  */
	 Runnable runnable;
	 
	 /**
	  * Counts the half-second speed polls for GoOnDutyPrompt; the value 120 ends the wait.
	  */
	 int counter = 0;
	 
	/**
	 * Creates a record only when the "initNewDriverLogWithType" setting holds valid JSON; an empty
	 * value, or one that fails to parse, produces no record. The setting is removed afterward
	 * unless creating the record or broadcasting throws first.
	 */
	private void createOnDutyRecord(){
		try {
			JSONObject json_obj = null;
			String initNewDriverLogWithType = appUtil.getSetting(context, "initNewDriverLogWithType", "");
			try {
				// A JSONException is only printed, which leaves json_obj null so that no record is
				// created.
				if(!initNewDriverLogWithType.equals("")) json_obj = new JSONObject(initNewDriverLogWithType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Logger logger = LoggerFactory.getLogger("BB_LOGS");
			
			
			if (json_obj != null) {
				// The record takes its data from the stored JSON with rule type "Auto", and
				// "fragmentupdater" is broadcast afterward.
				appUtil.createDriverLogRecord(getApplicationContext(), json_obj, logger, "Auto");
				appUtil.sendBroadcast("fragmentupdater");
			}
			appUtil.removeSetting(context, "initNewDriverLogWithType");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	 /**
	  * Inserts a record with the given status, odometer and rule type, reloads the chart data,
	  * logs the new id, broadcasts "fragmentupdater" and starts a sync. Any exception is printed
	  * and skips the steps after it, and the calling dialog still finishes.
	  */
	 private void createDriverLog(String status, String odometer, String rule_type)
	 {
		 try {
			// A fresh CommonData is created for each call, using the application context.
			CommonData commonData = new CommonData(context);
			String recordId = commonData.createDriverLogRecord(status,odometer,rule_type);
			commonData.reloadChartData();
			logger.info("    Inserted DriverLog Record : [" + status + "] Id : " + recordId);
			
			appUtil.sendBroadcast("fragmentupdater");
			
			SynchronizationComponent.getInstance().startSynchronization();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
}
