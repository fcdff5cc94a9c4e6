/*
 * Shows a one-column pick list for editing a single field and hands the chosen value back to the
 * host activity. onCreateDialog reads the screen state from the arguments bundle, picks the list
 * entries from the "activity" and "exttype" strings, and wires the item and back-button handlers.
 * A tap writes the choice into the shared fields list and passes that state to the host through
 * one of five listener interfaces, which onAttach takes from the host. The "vehiclePopUp" setting
 * decides whether the vehicle popup or the plain field callback is used, and it is cleared after
 * each list tap. onStart and onStop keep GlobalData.appvisibility balanced while the dialog is
 * shown.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SettingsValues;

import java.util.ArrayList;
import java.util.Arrays;

public class ChangeFragmentTablet  extends DialogFragment {
	
	/**
	 * Marks the new fragment non-cancelable, so back presses and outside taps do not close it; it
	 * closes only through dismiss() calls in the item and back-button handlers. As an instance
	 * method it must be called on an existing fragment, and it returns a different, new one.
	 */
	public ChangeFragmentTablet newInstace(){
		ChangeFragmentTablet fr = new ChangeFragmentTablet();
		fr.setCancelable(false);
		return fr;
	}
	
	
	Dialog dialog;
	String type;
	
	/**
	 * Replaced by the bundle's "FIELDS-KEYS" list in onCreateDialog; the click handler changes
	 * entries in place by position and passes this same list to the host callbacks.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	FieldFragment.FieldListener click;
	ChangeFragment.ChangeListener cClick;
	
	String attval,attname,exttype,action;
	LogEntryFragment.FieldClickInterface changeClick;
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	/**
	 * uuid, index and VehicleUUID are filled from the bundle; index is a string that is parsed to
	 * an int wherever it selects an entry of fields.
	 */
	String getValue,index,uuid = ""; ArrayList<String> VehicleUUID = new ArrayList<String>();
	String activity = "";Field obj ;ListView lv;ListAdapter listAdapter;
	String ReturnActivity = "";String linkuuid = "";
	VehiclePopupFragment.FieldClicker fClicker; BlackBoxTriggerFragment.TriggerListener triggerClick;
	ApplicationUtil appUtil; Context context;
	String attvalue;
	/**
	 * Set by getContentView; builder.setView(getContentView()) runs before any findViewById call
	 * on it, so that order must be kept.
	 */
	View view = null;
 /**
  * Computed only when activity is "DriverLog"; for every other screen it stays false, so passenger
  * handling is skipped.
  */
 boolean ridingAsPassengerAllowed = false;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast throws ClassCastException unless the host activity implements all five
		// listener interfaces, even ones this screen never calls.
		click = (FieldFragment.FieldListener) activity;
		cClick=(ChangeFragment.ChangeListener) activity;
		changeClick=(LogEntryFragment.FieldClickInterface) activity;
		fClicker=(VehiclePopupFragment.FieldClicker) activity;
		triggerClick=(BlackBoxTriggerFragment.TriggerListener) activity;
		
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		//Get the context when the activity created
		context =  getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(context);
			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(getContentView());
		
		// The "activity" and "exttype" arguments must be present, because equals is called on them
		// directly below; other keys may be absent.
		Bundle bundle = getArguments();
		
		attval = bundle.getString("attval");
	
		exttype = bundle.getString("exttype");
		type = bundle.getString("type");
		activity = bundle.getString("activity");
		index = bundle.getString("Index");
		
		fields = bundle.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = bundle.getString("uuid");
		action = bundle.getString("action");
		linkuuid = bundle.getString("LINK-UUID");
		ReturnActivity = bundle.getString("LINK-Activity");
		VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");
		if( activity.equals("DriverLog")) {
			//Show the  passenger exception row for current rule set and the driver state or duty status
			String rule = appUtil.getSetting(context,"rule", "");
			// When no rule is stored yet, "us_standard" is saved and read back, so later screens
			// see the same default.
			if(rule.equals("")) {
				rule = "us_standard";
				appUtil.setSetting(context, "rule",rule);
				rule = appUtil.getSetting(context,"rule", "");
			}

			// The ruleset lookup uses both the stored rule name and the rule key; only its
			// passenger-exception flag is kept.
			RulesetInfo ruleSetInfo = RulesetInfo.getInstance(appUtil.getSetting(context, "rulename",""),rule,getActivity());


			ridingAsPassengerAllowed = ruleSetInfo.isRidingAsPassengerExceptionAllowed();
		}
		
		// These three values are read only for this screen; otherwise they keep the "" defaults
		// declared at the bottom of the class.
		if( activity.equals("IDDLInspectionFailure")) {

			insUuid =  bundle.getString("INS-UUID");
			LicensePlate = bundle.getString("LICENSE-PLATE");
			act =  bundle.getString("act");
		}
		lv = (ListView) view.findViewById(R.id.mainListView);

		// First match wins, and the exttype-only tests come first. For example, exttype "Boolean"
		// shows Yes/No whatever the activity is. If nothing matches, listAdapter keeps its earlier
		// value, which starts as null.
		if(exttype.equals("Distance")) {
			String km[] = {"Km", "Mi"};
			ArrayList<String> distance = new ArrayList<String>();
			distance.addAll(Arrays.asList(km));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow,distance);
		
		} else if (exttype.equals("Weight")) {
			String kg[]={"Kg","Lbs","T"};
			ArrayList<String> weight = new ArrayList<String>();
			weight.addAll(Arrays.asList(kg));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow,weight);
		
		} else if(exttype.equals("Quantity")) {
			String quant[]={"Gal","Liter","ea"};
			ArrayList<String> quantity = new ArrayList<String>();
			quantity.addAll(Arrays.asList(quant));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow,quantity);
		
		} else if(exttype.equals("Money")) {
			String moneys[]={"USD","AUD","GBP"};
			ArrayList<String> money = new ArrayList<String>();
			money.addAll(Arrays.asList(moneys));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow,money);
		
		} else if(exttype.equals("Boolean")) {
			String bl[]={"Yes","No"};
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(bl));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
		
		} else if(activity.equals("Activity")) {
			String bl[]={"Appoinment","Meeting","Other"};
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(bl));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
		
		} else if(activity.equals("Vehicle") && exttype.equals("other")) {
			// This local ApplicationUtil hides the field and is built with the activity rather
			// than the application context.
			ApplicationUtil appUtil = new ApplicationUtil(getActivity());
			ArrayList<String> bool = appUtil.getVehicleTypes("Other");
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			
		}else if(activity.equals("DriverLog") || activity.equals("IDDLInspection")) {
			String bl[]={"Lunch","Detention","Personal Conveyance","Loading",
					"Unloading","Fueling","Off Road",
					"Incremental Weather","Holiday","Software","Prep Time",
					"OnSite","Sales","Driving","Shop Time","Office",
					"Support","Yard Moves","Sick","Vacation","No Filter"};
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(bl));
			// fields.get(0) holds the duty status. When the exception is allowed and the status is
			// "Off Duty" or "Sleeper Berth", "Riding as Passenger" is inserted at position 1,
			// giving Lunch, Riding as Passenger, Detention, and so on.
			if(activity.equals("DriverLog")) {
 				Field fStatus = fields.get(0);
				String status = fStatus.val;
				if (ridingAsPassengerAllowed && (status.equals("Off Duty")|| status.equals("Sleeper Berth"))) {
  						bool.add(1,"Riding as Passenger");
  					}else  if(bool.get(1).equals("Riding as Passenger") && (status.equals("On Duty") || status.contains("Driving"))) {

					bool.remove(1);

				}
			}
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
		} else if(activity.equals("IFTA") || (activity.equals("Vehicle") && exttype.equals("Jurisdiction"))
				|| (activity.equals("IDDLDriverInformation") && exttype.equals("Driver License State"))) {
			// Three different screens share the jurisdiction list from the string-array resource.
			String units[] = getResources().getStringArray(R.array.jurisdiction_values);
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(units));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
		} else  if(activity.equals("Expense") && exttype.equals("Fuel Type")) {
			String bl[] = {"Hybrid", "Diesel", "Regular"};
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(bl));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			// exttype is rewritten to "Text" once the list is built, so the callbacks for these
			// choices receive "Text" instead of the original type.
			exttype = "Text";
			
		} else if(activity.equals("Expense") && exttype.equals("Pay Type")) {
			String bl[] = {"Card","Cash","Debit","Company Card"};
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(bl));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
 			exttype="Text";
			
		} else if(activity.equals("BlackBoxSettings") && exttype.equals("Speed")){

			SettingsValues values = new SettingsValues();

			String[] filterListValue = null;
			// The row index picks the SettingsValues array: "0" gives the start speeds and "5"
			// gives the stop speeds.
			if(index.equals("0")) {

				filterListValue = values.eld_Start_Speed;
			}else if(index.equals("5")){

				filterListValue = values.eld_Stop_Speed;
			}
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}else if(activity.equals("BlackBoxSettings") && exttype.equals("Time")){

			SettingsValues values = new SettingsValues();

			String[] filterListValue = null;
			// Rows "1", "3", "6" and "8" map to the start, moving, stop and telemetry time arrays.
			if(index.equals("1")) {

				filterListValue = values.eld_Start_Time;
			}else if(index.equals("3")){

				filterListValue = values.eld_Moving_Time;
			}else if(index.equals("6")){

				filterListValue = values.eld_Stop_Time;
			}else if(index.equals("8")){

				filterListValue = values.eld_Telemetry_Time;
			}
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}else if(activity.equals("BlackBoxSettings") && exttype.equals("Trigger")){

			SettingsValues values = new SettingsValues();

			String[] filterListValue = null;
			if(index.equals("2") || index.equals("4") ||
					index.equals("7")|| index.equals("9")
					|| index.equals("10")) {

				filterListValue = values.eld_Trigger;
			}
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}else if(activity.equals("BlackBoxSettings") && exttype.equals("CommandM")){

			SettingsValues values = new SettingsValues();

			String[] filterListValue = null;

			filterListValue = values.list_switch;

			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}else if(activity.equals("BlackBoxSettings") && exttype.equals("CommandM_Records")){

			SettingsValues values = new SettingsValues();


			String[] filterListValue = null;

			CommonData commonData = new CommonData(getActivity());

			String[] records = commonData.getNumberOfRecordsForCommand_M_Settings();

			// When CommonData returns no record counts, the fixed eld_DataDownloadRate values are
			// shown instead.
			filterListValue = records == null ? values.eld_DataDownloadRate : records;

			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}else if(activity.equals("BlackBoxSettings") && exttype.equals("LogType")){

			String[] filterListValue = null;
			if(index.equals("13")){

				filterListValue = new String[]{"Verbose", "Info", "Error"};
			}
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}else if(activity.equals("BlackBoxSettings") && exttype.equals("ConnectionType")){

			String[] filterListValue = null;
			if(index.equals("12")){

				filterListValue = new String[]{"BLE", "Classic", "Serial Port"};
			}
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}
		else if(activity.equals("BlackBoxSettings") && exttype.equals("BLEConnectionPriority")){

			String[] filterListValue = null;
			if(index.equals("14")){

				filterListValue = new String[]{"BALANCED", "HIGH", "LOW_POWER"};
			}
			ArrayList<String> bool = new ArrayList<String>();
			bool.addAll(Arrays.asList(filterListValue));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, bool);
			exttype = "Text";

		}
		else if(activity.equals("Vehicle") && exttype.equals("Protocol")) {
			ArrayList<String> protocols  = new ArrayList<>();
			protocols.add("OBDII");
			protocols.add("OBDIIJ1850PWM");
			protocols.add("OBDIIJ1850VPW");
			protocols.add("OBDII9141.10.4");
			protocols.add("OBDIIKWP.5.10.4");
			protocols.add("OBDIIKWP.FAST.10.4");
			protocols.add("OBDIICAN11.500");
			protocols.add("OBDIICAN29.500");
			protocols.add("OBDIICAN11.250");
			protocols.add("OBDIICAN29.250");
			protocols.add("J1939CAN29.250");
			protocols.add("J1939CAN29.500");
			protocols.add("J1708");

			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, protocols);

		}
		//set adapter to listview
		lv.setAdapter(listAdapter);
	
		// Branches match on the displayed text, so an entry's text decides its route even when it
		// came from another screen's list. Each branch ends with dismiss().
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				// The click handler matches on the displayed text, so renaming a list entry above
				// means changing the matching test here too. "Prep Time", "OnSite" and "Shop Time"
				// are matched in the duty-note test below along with the other duty notes.
				String selectedFromList =(String) (lv.getItemAtPosition(position));
				
				// Activity types are written into fields position 3 and returned with an empty
				// value argument.
				if(selectedFromList.equals("Appoinment")) {				
					obj = new Field();
					obj=fields.get(3);			
					obj.val = selectedFromList;					
					fields.set(3, obj);					
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
					dialog.dismiss();	
				}else if(selectedFromList.equals("Meeting")) {					
					obj = new Field();
					obj=fields.get(3);
					obj.val = selectedFromList;
					fields.set(3, obj);
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
					dialog.dismiss();					
				}else if (appUtil.getVehicleTypes(null).contains(selectedFromList) ) {
					obj = new Field();
					obj=fields.get(0);
					obj.val = selectedFromList;
					fields.set(0, obj);
					
					
					if(appUtil.getSetting(context, "vehiclePopUp", "").equals("true")) {			 
						
						fClicker.getVehiclePopUpDialog(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "",insUuid,act,LicensePlate,action);
					}else {
						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
					}
					dialog.dismiss();
				}else if(selectedFromList.equals("Lunch") || selectedFromList.equals("Detention") 
						|| selectedFromList.equals("Personal Conveyance") || selectedFromList.equals("Loading") 
						|| selectedFromList.equals("Unloading") || selectedFromList.equals("Fueling") || selectedFromList.equals("Off Road")
						|| selectedFromList.equals("Incremental Weather") || selectedFromList.equals("Holiday") || selectedFromList.equals("Software") 
						|| selectedFromList.equals("Sales")|| selectedFromList.equals("Driving") 
						|| selectedFromList.equals("Shop") || selectedFromList.equals("Shop Time") || selectedFromList.equals("Prep Time")
						|| selectedFromList.equals("OnSite") || selectedFromList.equals("Office") 
						|| selectedFromList.equals("Support" ) ||  selectedFromList.equals("Riding as Passenger") || selectedFromList.equals("Yard Moves")
						||selectedFromList.equals("Sick") ||selectedFromList.equals("Vacation")) {
					
					obj = new Field();
					// The duty note goes into the row named by index. "Driving" is matched here,
					// so it never reaches the later branches.
					obj=fields.get(Integer.parseInt(index));
					obj.val = selectedFromList;				
					fields.set(Integer.parseInt(index), obj);
					
					if(activity.equals("DriverLog")) {
						Field dutyStatusFld = fields.get(0);
						String dutyStatus = dutyStatusFld.val;
						// Example: status "Off Duty" with Riding as Passenger chosen becomes "Off
						// Duty - Passenger". A later pick of "Lunch" finds "Off Duty" inside it
						// and sets it back to plain "Off Duty".
						if (ridingAsPassengerAllowed &&  selectedFromList.equals(("Riding as Passenger"))) {
							dutyStatus =fields.get(0).val +" - Passenger" ;
						}else if (!selectedFromList.equals("Riding as Passenger")) {
							if(dutyStatus.contains("Off Duty")) {
								dutyStatus = "Off Duty";
							}else if(dutyStatus.contains("Sleeper Berth")) {
								dutyStatus = "Sleeper Berth";
							}

						}
						dutyStatusFld.val = dutyStatus;
						fields.set(0, dutyStatusFld);
					}
					
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
					dialog.dismiss();
				}else if(selectedFromList.equals("Hybrid") || selectedFromList.equals("Diesel") ||
						selectedFromList.equals("Regular") || selectedFromList.equals("Card") || 
						selectedFromList.equals("Cash") || selectedFromList.equals("Debit") || 
						selectedFromList.equals("Company Card")) {
					
					obj = new Field();
					obj=fields.get(Integer.parseInt(index));
					obj.val = selectedFromList;				
					fields.set(Integer.parseInt(index), obj);					
					// Unlike the duty notes, fuel and pay choices pass attval through instead of
					// an empty value.
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,attval,insUuid,act,LicensePlate,action);
					
					dialog.dismiss();
					
				}else if(selectedFromList.equals("No Filter")) {
											

					obj = new Field();
					obj=fields.get(Integer.parseInt(index));
					// "No Filter" clears the row to "" and also strips any passenger suffix from
					// the duty status, like the non-passenger case above.
					obj.val = "" ;				
					fields.set(Integer.parseInt(index), obj);

					if(activity.equals("DriverLog")) {
						Field dutyStatusFld =  fields.get(0);
						String dutyStatus = dutyStatusFld.val;
						if(dutyStatus.contains("Off Duty")) {
							dutyStatus  = "Off Duty" ;
						} else if (dutyStatus.contains("Sleeper Berth")) {
							dutyStatus = "Sleeper Berth";
						}
						dutyStatusFld.val = dutyStatus;
						fields.set(0, dutyStatusFld);
					}

					if(appUtil.getSetting(context, "vehiclePopUp", "").equals("true")) {


						fClicker.getVehiclePopUpDialog(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "",insUuid,act,LicensePlate,action);
					}else {
						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,attval,insUuid,act,LicensePlate,action);
					}


					dialog.dismiss();
				}else if(selectedFromList.equals("Other")) {
					// For a vehicle jurisdiction, "Other" clears the row and sends "Other" to
					// onFieldClicked. Every other "Other" opens the change screen with type "Text"
					// and the current vehiclePopUp value.
					if(activity.equals("Vehicle") &&  exttype.equals("Jurisdiction")) {
						obj=new Field();
						obj=fields.get(Integer.parseInt(index));
						obj.val = "" ;				
						fields.set(Integer.parseInt(index), obj);					
						changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,selectedFromList,insUuid,act,LicensePlate,action);						
					}else {
						cClick.getActivityFieldactivity(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,"Text",appUtil.getSetting(context, "vehiclePopUp", ""),insUuid,act,LicensePlate,action);
					}
					
					dialog.dismiss();
				}else if(ReturnActivity != null && ReturnActivity.equals("Expense") && activity.equals("IFTA")){
					System.out.println("selectedFromList : "+selectedFromList);
					if(exttype.equals("Quantity")) {
						// When the IFTA list was opened from an expense, Quantity passes attval in
						// the link-uuid slot of onFieldClicked. Other types return through
						// fieldBackClcik with the original type value.
						changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia,VehicleUUID,attval, ReturnActivity,index,exttype,selectedFromList,insUuid,act,LicensePlate,action);
					} else {
						if(selectedFromList != null) {
							click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,type,selectedFromList,insUuid,act,LicensePlate,action);
						}
					}
					dialog.dismiss();
			
				}else if(activity.equals("IFTA")  && (selectedFromList != null)){
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,type,selectedFromList,insUuid,act,LicensePlate,action);
					dialog.dismiss();
				}else if((activity.equals("Vehicle") && exttype.equals("Jurisdiction")) 
						|| ((activity.equals("IDDLDriverInformation") && exttype.equals("Driver License State")))  && (selectedFromList != null))  { 
					obj = new Field();
					obj=fields.get(Integer.parseInt(index));
					obj.val = selectedFromList;				
					fields.set(Integer.parseInt(index), obj);
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,type,selectedFromList,insUuid,act,LicensePlate,action);
					dialog.dismiss();
				}
				else if(activity.equals("BlackBoxSettings")){
					// Every remaining BlackBoxSettings pick goes to the trigger listener, which
					// receives the chosen text and the row index.
					triggerClick.showTriggerSetting(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,type,selectedFromList,insUuid,act,LicensePlate,action);
					dialog.dismiss();
				}
				else if(activity.equals("Expense") && attval != null){
					changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,selectedFromList,insUuid,act,LicensePlate,action);
					dialog.dismiss();
			
				}
				else if(activity.equals("Vehicle") && exttype.equals("Protocol") && selectedFromList != null)
				{
					obj = new Field();
					obj=fields.get(Integer.parseInt(index));
					obj.val = selectedFromList;
					fields.set(Integer.parseInt(index), obj);
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,type,selectedFromList,insUuid,act,LicensePlate,action);
					dialog.dismiss();
				}
				else{
					changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,selectedFromList,insUuid,act,LicensePlate,action);
					dialog.dismiss();
				}

				// Store whether POPUP operation is cancelled or carry ON

				appUtil.setSetting(context, "vehiclePopUp", "");



			}
		});
		
		 

		
		view.findViewById(R.id.changebackbtn).setOnClickListener(new View.OnClickListener() {
 			@Override	
			public void onClick(View paramView) {
				// The back button returns fields unchanged through the same popup-or-return
				// choice. BlackBoxSettings only closes, and the flag is left as it is.
				if(!activity.equals("BlackBoxSettings")){
					if(appUtil.getSetting(context, "vehiclePopUp", "").equals("true")) {
						fClicker.getVehiclePopUpDialog(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "",insUuid,act,LicensePlate,action);
					}else {
						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
					}

					// Store whether POPUP operation is cancelled or carry ON
					appUtil.setSetting(context, "vehiclePopUp", "");
				}

				dialog.dismiss();						

			}});
		
		// The handlers read the dialog field; it is assigned here before the dialog is shown, so
		// it is set by the time any tap arrives.
		dialog =  builder.create();
		return  dialog;
	}
	
	public View getContentView() {
		// Inflating with a null parent drops the layout-parameter context, which the dialog
		// supplies when it attaches the view.
		view = getActivity().getLayoutInflater().inflate( R.layout.change,null);

		return view;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		Log.d("onStart ", "called");
		// Paired with the decrement in onStop, so the shared counter rises by one only while this
		// dialog is started.
		GlobalData.appvisibility++;
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}
	
	
	/**
	 * Defaults used when the screen is not IDDLInspectionFailure; they are passed to every
	 * callback as they stand.
	 */
	String LicensePlate = "",act = "";
	String insUuid = "";
}
