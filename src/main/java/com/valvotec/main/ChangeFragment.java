/*
 * Shows a one-choice list of values for a single form field and returns the user's pick to the
 * host activity through one of several callback interfaces. onAttach stores the host as five
 * listener types. onCreateView reads the argument bundle and builds an ArrayAdapter of strings
 * from the "activity" and "exttype" values; the strings come from a fixed array, a string-array
 * resource, SettingsValues or a data helper. A tapped item is usually written into one Field of
 * the shared fields list, either at the slot named by "index" or at a fixed slot, and the whole
 * state is then forwarded to the host. Every item click ends by clearing the "vehiclePopUp"
 * setting.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SettingsValues;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends Common, whose getSetting and setSetting read and write the "rule", "rulename" and
 * "vehiclePopUp" settings used below.
 */
public class ChangeFragment extends Common{
	
	/**
	 * Comes from the FIELDS-KEYS argument. Item clicks change one entry's val in place and hand
	 * this same list back to the host.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	/**
	 * Taken from the VEHICLE-UUID argument and passed through to every callback without change.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	
	/**
	 * These three are set only when activity is "IDDLInspectionFailure". For every other activity
	 * they stay empty strings and are forwarded as such.
	 */
	String LicensePlate = "";
	String act = "";
	String insUuid = "";
	String uuid = "";
	String getValue;
	/**
	 * exttype can be rewritten to "Text" in onCreateView. Later callbacks then get "Text" rather
	 * than the value that was passed in.
	 */
	String attval, activity, index, attvalue, type, attname, exttype;
	String ReturnActivity = "";
	String linkuuid = "";
	ListAdapter listAdapter;
	View view = null;
	ListView lv;
	
	String action;
	
	/**
	 * Each of these is the host activity cast to a different interface in onAttach. Which one gets
	 * called depends on the activity and the value picked.
	 */
	FieldFragment.FieldListener click;
	LogEntryFragment.FieldClickInterface changeClick;
	VehiclePopupFragment.FieldClicker fClicker;
	BlackBoxTriggerFragment.TriggerListener triggerClick;

	/**
	 * Called in only one case: the "Other" choice outside the Vehicle/Jurisdiction case.
	 */
	ChangeListener cClick;
	
	Field obj;
	
	/**
	 * Can become true only for DriverLog, and only when the loaded ruleset allows the
	 * riding-as-passenger exception.
	 */
	boolean ridingAsPassengerAllowed = false;
	
	/**
	 * Implemented by the host activity. The value parameter gets this fragment's activity name,
	 * and the order of the other parameters matches the other callbacks.
	 */
	public interface ChangeListener {
		void getActivityFieldactivity(String value, String uuid, ArrayList<Field> fields,ArrayList<Field> fieldsmultimedia,ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity , String index , String type, String attval,String insUuid, String act, String licensePlate, String action);
	}

	/**
	 * The host must implement all five interfaces. Any cast that fails throws ClassCastException
	 * while the fragment attaches.
	 */
	@Override 
    public void onAttach(Activity activity) { 
        super.onAttach(activity); 
        click = (FieldFragment.FieldListener) activity;
        changeClick = (LogEntryFragment.FieldClickInterface) activity;
        cClick = (ChangeListener) activity;
        fClicker  = (VehiclePopupFragment.FieldClicker)  activity;
        triggerClick = (BlackBoxTriggerFragment.TriggerListener) activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.change, container, false);
		// The bundle must be present and must hold "activity" and "exttype". Both have equals
		// called on them, so a missing key throws NullPointerException.
		Bundle b = getArguments();
		attval = b.getString("attval");
		exttype = b.getString("exttype");
		type = b.getString("type");
		activity = b.getString("activity");
		index = b.getString("Index");
		fields = b.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = b.getString("uuid");
		action = b.getString("action");
		linkuuid = b.getString("LINK-UUID");
		ReturnActivity = b.getString("LINK-Activity");
		VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
		
		// Sets the rule to "us_standard" if none is stored, then reads it back, so val holds
		// exactly what was saved before the ruleset is loaded.
		if (activity.equals("DriverLog")) {
			String val = getSetting("rule", "");
			if(val.equals("")){
				setSetting("rule", "us_standard");
				val = getSetting("rule", "");
			}
			RulesetInfo rule_Info = RulesetInfo.getInstance(getSetting("rulename", ""), val, getActivity());  
			ridingAsPassengerAllowed = rule_Info.isRidingAsPassengerExceptionAllowed();
		}
		if (activity.equals("IDDLInspectionFailure")) {
			insUuid = b.getString("INS-UUID");
			LicensePlate = b.getString("LICENSE-PLATE");
			act = b.getString("act");
		}

		// The branches below are checked in order, and the first match supplies the adapter. The
		// unit exttypes are tested before any activity, so for example activity "Expense" with
		// exttype "Weight" lists Kg, Lbs and T.
		lv = (ListView)view.findViewById(R.id.mainListView);
		if (exttype.equals("Distance")) {
			String[] options = {"Km", "Mi"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
		} else if (exttype.equals("Weight")) {
			String[] options = {"Kg", "Lbs", "T"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
		} else if (exttype.equals("Quantity")) {
			String[] options = {"Gal", "Liter", "ea"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
		} else if (exttype.equals("Money")) {
			String[] options = {"USD", "AUD", "GBP"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
		} else if (exttype.equals("Boolean")) {
			String[] options = {"Yes", "No"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
		}else if (activity.equals("Activity")) {
			String[] options = {"Appoinment", "Meeting", "Other"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
		} else if (activity.equals("Vehicle") && exttype.equals("other")) {
			ApplicationUtil util=new ApplicationUtil(getActivity());
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, util.getVehicleTypes("Other"));
		} else if (activity.equals("DriverLog") || activity.equals("IDDLInspection")) {			
			String[] options = {"Lunch", "Detention", "Personal Conveyance",
					"Loading", "Unloading", "Fueling", "Off Road",
					"Incremental Weather", "Holiday", "Software","Prep Time", "OnSite", "Sales", "Driving", "Shop Time", "Office", "Support","Yard Moves","Sick","Vacation","No Filter"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			if(activity.equals("DriverLog")) {
				// Slot 0 of fields holds the duty status, so fields must not be empty here. For
				// example, "Off Duty" with the exception allowed puts "Riding as Passenger" at
				// position 1, ahead of "Detention".
				Field field = fields.get(0);
				String dutyStatus = field.val;
				if(ridingAsPassengerAllowed && (dutyStatus.equals("Off Duty") || dutyStatus.equals("Sleeper Berth"))) {
					temp.add(1, "Riding as Passenger");
				}
				else if(temp.get(1).equals("Riding as Passenger")) {
					if(dutyStatus.equals("On Duty") || dutyStatus.contains("Driving")) {
						temp.remove(1);
					}
				}
			}
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
		} else if(activity.equals("IFTA") ||  activity.equals("Vehicle") && exttype.equals("Jurisdiction") || activity.equals("IDDLDriverInformation") && exttype.equals("Driver License State")) {
			String[] jurisdiction_Values = getResources().getStringArray(R.array.jurisdiction_values);
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(jurisdiction_Values));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp); 
		} else if (activity.equals("Expense") && exttype.equals("Fuel Type")) {
			String[] options = {"Hybrid", "Diesel", "Regular"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
			// From here on, most branches switch exttype to "Text" after building the list.
			// Callbacks fired by an item click or the back button therefore report "Text".
			exttype = "Text";
		} else if (activity.equals("Expense") && exttype.equals("Pay Type")) {
			String[] options = {"Card","Cash","Debit","Company Card"};
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(Arrays.asList(options));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, temp);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("Speed")) {
			String[] list_switch = null;
			SettingsValues setValues = new SettingsValues();
			if (index.equals("0")) {
				list_switch = setValues.eld_Start_Speed;
			} else if (index.equals("5")){
				list_switch = setValues.eld_Stop_Speed;
			}
			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("Time")) {
			String[] list_switch = null;
			SettingsValues setValues = new SettingsValues();
			if (index.equals("1")) {
				list_switch = setValues.eld_Start_Time;
			} else if (index.equals("3")){
				list_switch = setValues.eld_Moving_Time;
			} else if (index.equals("6")){
				list_switch = setValues.eld_Stop_Time;
			} else if (index.equals("8")){
				list_switch = setValues.eld_Telemetry_Time;
			}
			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("Trigger")) {
			String[] list_switch = null;
			SettingsValues setValues = new SettingsValues();
			if (index.equals("2") || index.equals("4") || index.equals("7") || index.equals("9") || index.equals("10")){
				list_switch = setValues.eld_Trigger;
			} 
			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("CommandM")) {
			String[] list_switch = null;
			SettingsValues setValues = new SettingsValues();
			list_switch = setValues.list_switch;
			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("CommandM_Records")) {
			String[] list_switch = null;
			SettingsValues setValues = new SettingsValues();
			CommonData dt = new CommonData(getActivity());
			// Takes the record counts from CommonData. If that returns null, the fixed
			// eld_DataDownloadRate array is used instead.
			list_switch = dt.getNumberOfRecordsForCommand_M_Settings();
			if(list_switch == null)
				list_switch = setValues.eld_DataDownloadRate;
			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("LogType")) {
			String[] list_switch = null;
			// This list and the two that follow are filled only for one specific index each: 13
			// for log type, 12 for connection type and 14 for BLE priority.
			if (index.equals("13")) {
				list_switch = new String[]{"Verbose", "Info", "Error"};
			}

			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("ConnectionType")) {
			String[] list_switch = null;
			if (index.equals("12")) {
				list_switch = new String[]{"BLE", "Classic", "Serial Port"};
			}

			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		} else if (activity.equals("BlackBoxSettings") && exttype.equals("BLEConnectionPriority")) {
			String[] list_switch = null;
			if (index.equals("14")) {
				list_switch = new String[]{"BALANCED", "HIGH", "LOW_POWER"};
			}

			ArrayList<String> mList = new ArrayList<String>();
			mList.addAll(Arrays.asList(list_switch));
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, mList);
			exttype = "Text";
		}
		// vehicle ECM protocol types
		else if(activity.equals("Vehicle") && exttype.equals("Protocol")){
			ArrayList<String> protocolList=new ArrayList<String>();
			protocolList.add("OBDII");
			protocolList.add("OBDIIJ1850PWM");
			protocolList.add("OBDIIJ1850VPW");
			protocolList.add("OBDII9141.10.4");
			protocolList.add("OBDIIKWP.5.10.4");
			protocolList.add("OBDIIKWP.FAST.10.4");
			protocolList.add("OBDIICAN11.500");
			protocolList.add("OBDIICAN29.500");
			protocolList.add("OBDIICAN11.250");
			protocolList.add("OBDIICAN29.250");
			protocolList.add("J1939CAN29.250");
			protocolList.add("J1939CAN29.500");
			protocolList.add("J1708");
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simplerow, protocolList);
		}
		// listAdapter is null on a fresh fragment, so if no branch matched, the list shows no
		// rows.
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,int position, long id) {
				// Every adapter built above holds Strings, so the cast always gets the row's text.
				String selectedFromList =(String) (lv .getItemAtPosition(position));

				ApplicationUtil util=new ApplicationUtil(getActivity());
				// Appoinment and Meeting always write to slot 3, not to index, and pass an empty
				// attval.
				if (selectedFromList.equals("Appoinment")) {
					Field obj = new Field();
					obj = fields.get(3);
					obj.val = selectedFromList;
					fields.set(3, obj);
					click.fieldBackClcik(activity, uuid, fields,
							fieldsmultimedia, VehicleUUID, linkuuid,
							ReturnActivity, index, exttype, "",insUuid, act, LicensePlate, action);
				} else if (selectedFromList.equals("Meeting")) {
					Field obj = new Field();
					obj = fields.get(3);
					obj.val = selectedFromList;
					fields.set(3, obj);
					click.fieldBackClcik(activity, uuid, fields,
							fieldsmultimedia, VehicleUUID, linkuuid,
							ReturnActivity, index, exttype, "",insUuid, act, LicensePlate, action);
				}else if(util.getVehicleTypes(null).contains(selectedFromList)){
					Field obj = new Field();
					obj = fields.get(0);
					obj.val = selectedFromList;
					fields.set(0, obj);
					/*Vehicle popup condition*/					
					String  vehiclePopUp = getSetting("vehiclePopUp","");
					if(vehiclePopUp.equals("true")){						
						fClicker.getVehiclePopUpDialog(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action);
					}else{

						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action);
					}
				} else if(selectedFromList.equals("Lunch") ||
						selectedFromList.equals("Detention") ||
						selectedFromList.equals("Personal Conveyance") ||
						selectedFromList.equals("Loading") ||
						selectedFromList.equals("Unloading") ||
						selectedFromList.equals("Fueling") ||
						selectedFromList.equals("Off Road") ||
						selectedFromList.equals("Incremental Weather") ||
						selectedFromList.equals("Holiday") ||
						selectedFromList.equals("Software") || 
						selectedFromList.equals("Sales") || 
						selectedFromList.equals("Driving") ||
						selectedFromList.equals("Shop Time") ||
						selectedFromList.equals("Prep Time") ||
						selectedFromList.equals("OnSite") ||
						selectedFromList.equals("Office") || 
						selectedFromList.equals("Support") || 
						selectedFromList.equals("Riding as Passenger") || 
						selectedFromList.equals("Yard Moves") || 
						selectedFromList.equals("Sick") ||
						selectedFromList.equals("Vacation")
						)
				{
					Field obj =new Field();
					// index must parse as an int inside the bounds of fields. Otherwise parseInt
					// or get throws.
					obj = fields.get(Integer.parseInt(index));
					obj.val = selectedFromList;
					fields.set(Integer.parseInt(index), obj);
					if(activity.equals("DriverLog")) {
						Field field = fields.get(0);
						String dutyStatus = field.val;
						// For example, with the exception allowed and status "Sleeper Berth",
						// picking Riding as Passenger stores "Sleeper Berth - Passenger". Any
						// other pick turns a status that contains Off Duty or Sleeper Berth back
						// into the plain word.
						if(ridingAsPassengerAllowed && selectedFromList.equals("Riding as Passenger")) {
							dutyStatus = fields.get(0).val+" - Passenger";
						}
						else if(!selectedFromList.equals("Riding as Passenger")) {
							if (dutyStatus.contains("Off Duty")) {
	                            dutyStatus = "Off Duty";
	                        }
	                        else if(dutyStatus.contains("Sleeper Berth")) {
	                            dutyStatus = "Sleeper Berth";
	                        }
						}
						field.val = dutyStatus;
						fields.set(0, field);
					}
					click.fieldBackClcik(activity, uuid, fields,
							fieldsmultimedia, VehicleUUID, linkuuid,
							ReturnActivity, index ,exttype, "", insUuid, act, LicensePlate, action);

				} else if (selectedFromList.equals("Hybrid") ||
						selectedFromList.equals("Diesel") ||
						selectedFromList.equals("Regular") ||
						
						selectedFromList.equals("Card") ||
						selectedFromList.equals("Cash") ||
						selectedFromList.equals("Debit") ||
						selectedFromList.equals("Company Card")) {
					// Fuel and pay choices are stored at index. Unlike the duty sub-statuses, they
					// forward attval instead of an empty string.
					Field obj =new Field();
					obj = fields.get(Integer.parseInt(index));
					obj.val = selectedFromList;
					fields.set(Integer.parseInt(index), obj);
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, attval, insUuid, act, LicensePlate, action);
				}else if(selectedFromList.equals("No Filter")) {
					// Clears the field at index. It also turns a passenger-suffixed duty status
					// back into plain "Off Duty" or "Sleeper Berth", the same way as above.
					Field obj =new Field();
					obj = fields.get(Integer.parseInt(index));
					obj.val = "";
					fields.set(Integer.parseInt(index), obj);
					if(activity.equals("DriverLog")) {
						Field field = fields.get(0);
						String dutyStatus = field.val;
						if(dutyStatus.contains("Off Duty")) {
							dutyStatus = "Off Duty";
						}
						else if(dutyStatus.contains("Sleeper Berth")) {
							dutyStatus = "Sleeper Berth";
						}
						field.val = dutyStatus;
						fields.set(0, field);
					}
					
					String  vehiclePopUp = getSetting("vehiclePopUp","");
					if(vehiclePopUp.equals("true")){						
						fClicker.getVehiclePopUpDialog(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action);
					}else{
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, attval, insUuid, act, LicensePlate, action);
					}
				} else if (selectedFromList.equals("Other")) {
					if (activity.equals("Vehicle") && exttype.equals("Jurisdiction")) {
						Field obj = new Field();
						obj = fields.get(Integer.parseInt(index));
						obj.val = "";
						fields.set(Integer.parseInt(index), obj);
						// onFieldClicked takes uuid before activity, the reverse of
						// fieldBackClcik, so keep the argument order when editing these calls.
						changeClick
								.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, selectedFromList,insUuid, act, LicensePlate, action);
					} else {
						cClick.getActivityFieldactivity(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, "Text", getSetting("vehiclePopUp",""),insUuid, act, LicensePlate, action);
					}
				} else if (ReturnActivity!=null &&
						ReturnActivity.equals("Expense") && 
						activity.equals("IFTA")) {
					System.out.println("selectedFromList : "+selectedFromList);
					if(exttype.equals("Quantity")){
						changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID, attval, ReturnActivity, index, exttype, selectedFromList,insUuid, act, LicensePlate, action);
					}else{
						if (selectedFromList != null) {
							click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index ,type, selectedFromList,insUuid, act, LicensePlate, action);
						}
					}

				} else if (activity.equals("IFTA")) {
					if (selectedFromList != null) {
						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index ,type, selectedFromList,insUuid, act, LicensePlate, action);
					}
				} else if (activity.equals("Vehicle") && exttype.equals("Jurisdiction")
						|| activity.equals("IDDLDriverInformation") && exttype.equals("Driver License State")) {
					if (selectedFromList != null) {
						Field obj = new Field();
						obj = fields.get(Integer.parseInt(index));
						obj.val = selectedFromList;
						fields.set(Integer.parseInt(index), obj);
						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index ,exttype, selectedFromList,insUuid, act,LicensePlate,action);
					}
				} else if(activity.equals("Vehicle") && exttype.equals("Jurisdiction")) {
					if (selectedFromList != null) {
						Field obj = new Field();
						obj = fields.get(Integer.parseInt(index));
						obj.val = selectedFromList;
						fields.set(Integer.parseInt(index), obj);
						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID,  linkuuid, ReturnActivity, index ,type, selectedFromList,insUuid, act, LicensePlate, action);
					}
				} else if (activity.equals("BlackBoxSettings")) {
					triggerClick.showTriggerSetting(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index ,type, selectedFromList,insUuid,act, LicensePlate, action);
				}else if (activity.equals("Expense") && attval!=null) {
					changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, selectedFromList,insUuid, act, LicensePlate, action);
				}else if (activity.equals("Vehicle") && exttype.equals("Protocol")) {
					if (selectedFromList != null) {
						Field obj = new Field();
						obj = fields.get(Integer.parseInt(index));
						obj.val = selectedFromList;
						fields.set(Integer.parseInt(index), obj);
						click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index ,type, selectedFromList,insUuid, act,LicensePlate,action);
					}
				}else {
					changeClick
							.onFieldClicked(uuid, activity, fields, fieldsmultimedia ,VehicleUUID, linkuuid, ReturnActivity, index, exttype, selectedFromList,insUuid, act, LicensePlate, action);
				}
				/*Clear the vehicle popup flag*/
				
				setSetting("vehiclePopUp","");
			}
		});
		// Back returns without a selection. BlackBoxSettings goes back to its trigger settings
		// with attval unchanged, and every other activity sends the fields back as they are, with
		// an empty attval.
		view.findViewById(R.id.changebackbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.equals("BlackBoxSettings")) {
					triggerClick.showTriggerSetting(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index ,type, attval,insUuid, act, LicensePlate, action);
				} else {
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia ,VehicleUUID, linkuuid, ReturnActivity, index,exttype, "",insUuid, act, LicensePlate, action);
				}
			}
		});
		return view;
	}
}
