/*
 * Shows a small action dialog for one entry. The "activity" argument picks one of four modes:
 * vehicle lookup, load, vehicle or add contact. onCreateView reads the arguments and stored
 * settings to decide which buttons are visible and what they say, then wires click handlers that
 * dismiss the dialog and pass the work on. That work goes to the host activity's listener
 * interfaces, to direct SQLite updates, to broadcasts, or to the RemoveAssignedVehicle and
 * CompleteAssignedLoad background tasks. For the bound vehicle, the buttons switch the black-box
 * logging mode or stop it. Otherwise they start a Bluetooth search whose "Finish" broadcast
 * BluetoothDiscoveryReceiver handles, reading the connection fields that the connect handler or
 * the unassign task filled in. The host must implement all seven listener interfaces cast in
 * onAttach, and the receiver registered there is removed in onDestroy.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.DiscoverBluetoothDevices;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The arguments bundle drives everything here: "activity" selects the mode, and the other keys
 * ("sharedEntryUUID", "blackboxSN", "equipType" and so on) are read again at click time rather
 * than cached, except in the connect handler.
 */
public class SharedFragment extends DialogFragment {
	
	/**
	 * Created in onAttach and registered for the "BluetoothDiscovery" action; it turns a finished
	 * device search into a vehicle connection.
	 */
	BluetoothDiscoveryReceiver bluetoothDiscoveryReceiver;
	
	/**
	 * Defaults to "Vehicle" and is overwritten from the "mainAct" argument in lookup mode; it is
	 * forwarded to the vehicle pop-up, stored as the "activity" setting, and checked after an
	 * unassign finishes.
	 */
	String mainAct = "Vehicle";
	/**
	 * Filled only in lookup mode from "LINK-UUID"; it is passed to the field editor callbacks so a
	 * newly created record can be tied to another entry.
	 */
	String linkuuid = "";
	/**
	 * In lookup mode this comes from "uuid"; in vehicle mode from "sharedEntryUUID". In vehicle
	 * mode it is compared with the "BBUuid" setting to tell whether this vehicle is the one the
	 * black box is bound to.
	 */
	String uuid = "";
	/**
	 * The US units are the defaults; onCreateView switches all three to metric when the rule name
	 * mentions Canada or Mexico, and every telemetry record below carries these unit labels.
	 */
	String milageUnit ="Mi/h" ;
	String odometerUnit = "Mi";
	String fuelUnit= "Units Gal";
	/**
	 * Mirrors the mode for lookup, load and vehicle; the add-contact mode does not set it, and the
	 * click handlers read the arguments instead of this field.
	 */
	String activity="";		
	/**
	 * Taken from the "layoutType" argument and forwarded to LookUpActivity as "ActivityLayout".
	 */
	private String layout="";
	private String response="";
	/**
	 * List from "VEHICLE-UUID" in lookup mode, handed unchanged to the vehicle pop-up dialog.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	/**
	 * Kept from onAttach and used as the activity for LookUpAndAssignVehicle started by the
	 * unassign task and by the discovery receiver, which run outside the click handlers.
	 */
	Activity parentActivity = null;
	
	
	/**
	 * Set only when the dialog opens in the plain "Stop" branch; the connect handler then sends
	 * ForceStop "true" instead of "false".
	 */
	boolean isStop_ELD_Process = false;
	/**
	 * True when several filtered devices exist and none of the bonded or BLE ones is named like
	 * the vehicle's black-box serial; after an unassign with a non-empty action, this makes the
	 * task open a device picker instead of connecting directly.
	 */
	boolean isSelectDevice = false;
	/**
	 * The fields from here down hold one vehicle's connection context. The connect handler or
	 * RemoveAssignedVehicle writes them, and BluetoothDiscoveryReceiver reads them later to start
	 * LookUpAndAssignVehicle, so they must be set before a search finishes.
	 */
	String subsSource = "";
	String equipNumber = "";
	String licensePlate = "";
	String sharedVehicleUUID = "";
	String sharedVehicleVin="";
	String source = "";
	String password = "";
	String email = ""; 
	String blackBoxSerial = "";
	
	
	// Declaring global variable
	VehiclePopupFragment.FieldClicker fClicker;
	/**
	 * Every listener field refers to the same host activity, cast once in onAttach; the handlers
	 * call whichever interface owns the screen they need to open.
	 */
	FieldFragment.FieldListener fclick;
	Common.TabClick tabClick;
    LogEntryFragment.FieldClickInterface click;
    /**
     * Shared adapter instance obtained with getInstance; all raw queries and updates in this class
     * go through it.
     */
    IDDLDbAdapter dbAdapter;
	DashBoardFragment.OnDashBoardClick dashBoardClick;
	BlackBoxTriggerFragment.TriggerListener triggerListener;
	/**
	 * Assigned only in vehicle mode, where it replaces the connect button when no filtered
	 * Bluetooth devices are known.
	 */
	Button manageBluetoothButton;
	EntryFragment.OnEntrySelectedListener entrySelectedListener;
	
	//To format the number of decimal
	final DecimalFormat df = new DecimalFormat("#.##");
	
	
 	/**
 	 * Application-level objects taken in onAttach; the receiver is registered on this context, so
 	 * it must be unregistered explicitly in onDestroy.
 	 */
 	Application application;
	Context context;
	Logger logger;
	
	View view;
	/**
	 * Singleton holding the live black-box readings, the discovered device maps and the full-state
	 * flag, shared with other components.
	 */
	BlackBoxValues blackBoxValues;
	ApplicationUtil appUtil;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		  Log.d("onStart ","called");
		  // Each onStart is matched by the decrement in onStop, so the shared counter tracks how
		  // many screens are currently visible.
		  GlobalData.appvisibility += 1;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onStop()
	 */
	@Override
	public void onStop() {

		super.onStop();
		Log.d("onstop","called");
		GlobalData.appvisibility -= 1; 
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
		// Named logger shared by the black-box code; every logging-mode change made from this
		// dialog is written to it.
		logger = LoggerFactory.getLogger("BB_LOGS");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the background task and receiver; at this point getActivity() returns the same
        // activity, which the next lines use.
        parentActivity = activity;

		context = getActivity().getApplicationContext();
		application= getActivity().getApplication();
		// The adapter, helper, singleton values and receiver are created here, before
		// onCreateView, which depends on appUtil and blackBoxValues.
		dbAdapter = IDDLDbAdapter.getInstance(context);
		appUtil = new ApplicationUtil(context);
		blackBoxValues = BlackBoxValues.INSTANCE;
		bluetoothDiscoveryReceiver = new BluetoothDiscoveryReceiver();

        // If the activity lacks any one of the seven interfaces, the attach fails with a
        // ClassCastException, so a new host must implement them all.
        try {
	        tabClick = (Common.TabClick) activity;
	        fclick = (FieldFragment.FieldListener) activity;
            fClicker = (VehiclePopupFragment.FieldClicker) activity;
            click = (LogEntryFragment.FieldClickInterface) activity;
            dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
			triggerListener = (BlackBoxTriggerFragment.TriggerListener) activity;
			entrySelectedListener = (EntryFragment.OnEntrySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }

		// The receiver expects a "State" extra on this action and acts only when it is "Finish".
		context.registerReceiver(bluetoothDiscoveryReceiver, new IntentFilter("BluetoothDiscovery"));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// One layout holds the buttons for every mode; the branches below only change visibility
		// and labels.
		view = inflater.inflate(R.layout.shared, container, false);

		// A rule name containing "Canada" or "Mexico" selects kilometres and litres; any other
		// value, including the empty default, selects miles and gallons.
		String strRulesName = appUtil.getSetting(context,"rulename","");
		if(strRulesName.contains("Canada") || strRulesName.contains("Mexico"))
		{
			odometerUnit = "Km";
			fuelUnit= "Units Liter";
			milageUnit ="Km/h" ;
		}
		else
		{
			odometerUnit = "Mi";
			fuelUnit= "Units Gal";
			milageUnit ="Mi/h" ;
		}
		// Without arguments, the layout keeps its defaults and the handlers below do nothing
		// except cancel.
		Bundle arg = this.getArguments();

		if(arg!=null){
			// Each branch assumes the "activity" key is present once arguments exist.
			if(arg.getString("activity").equals("VehicleLookUp"))
			{
				activity="VehicleLookUp";
				((TextView) view.findViewById(R.id.sharedTxt)).setText("Lookup Vehicle ?");
				((Button) view.findViewById(R.id.assign)).setText(arg.getString("sharedSource") + " Lookup");
				Button editBtn = ((Button) view.findViewById(R.id.edit));
				editBtn.setText("Create new");
				// A stored value of "0" hides the create button; the default "1" keeps it.
				String rule = appUtil.getSetting(context, "setting_Disallow_Equipment_Add", "1");
				if(rule.equals("0"))
				{
					editBtn.setVisibility(View.GONE);
				}
				mainAct = arg.getString("mainAct");
				linkuuid = arg.getString("LINK-UUID");
				uuid = arg.getString("uuid");
				VehicleUUID = arg.getStringArrayList("VEHICLE-UUID");
			}
			else if(arg.getString("activity").equals("Load"))
			{
				activity="Load";
				((TextView) view.findViewById(R.id.sharedTxt)).setText("Edit or complete ?");
				((Button) view.findViewById(R.id.assign)).setText("Complete Load");
				((Button) view.findViewById(R.id.edit)).setText("Edit Load");
			}
			else if(arg.getString("activity").equals("Vehicle"))
			{
				// The log type only changes labels and log text: "AOBRD" under that subscription,
				// otherwise "ELD".
				String logType = "ELD";
				if(appUtil.isAOBRDSubscription())
				{
					logType = "AOBRD";
				}
				activity="Vehicle";
				TextView assignTxtView = (TextView)view.findViewById(R.id.sharedTxt);
				Button connectButton = (Button) view.findViewById(R.id.connect);
				manageBluetoothButton = (Button) view.findViewById(R.id.manageBluetooth);
				String changeOwnership = arg.getString("changeOwnership");
				String equipOwner = arg.getString("equipOwner");
				String equipmentType = arg.getString("equipType");
				uuid = arg.getString("sharedEntryUUID");

				// The connect button is shown here for a valid subscription, but the branches
				// below may hide it again.
				if(appUtil.isValidEldOrAobrd())
				{
					connectButton.setVisibility(View.VISIBLE);
				}


				logger.info("     " + logType + " Flag = " + appUtil.getSetting(context, "ELD", ""));
				logger.info("     Vehicle Uuid = " + uuid);
				logger.info("     BlackBox Vehicle Uuid = " + appUtil.getSetting(context, "BBUuid",""));
				// Three cases follow. First, ELD is "true" and this is the bound vehicle: show the
				// logging-mode menu. Second, ignition off, connected or running, and this is the
				// bound vehicle: show only Stop. Third, anything else: show the ownership or
				// initiate options.
				if(appUtil.getSetting(context, "ELD","").equals("true") && uuid.equals(appUtil.getSetting(context, "BBUuid","")))
				{
					connectButton.setText("Stop " + logType);
					// "AdminList" is a JSON array of admin entries; the first entry whose "owner"
					// equals the equipment owner supplies an "eldOptions" JSON string. For
					// example, {"Personal Conveyance":"1","Yard Moves":"0","On Rail":"0"} shows
					// only the personal conveyance button.
					String listJson = appUtil.getSetting(context, "AdminList","");
					if(!listJson.equals(""))
					{
						try {
							JSONArray jsonArray = new JSONArray(listJson);
							for (int j = 0; j < jsonArray.length(); j++) {
								JSONObject jsonObject = jsonArray.getJSONObject(j);

								if (jsonObject.getString("owner").equals(equipOwner)) {
									JSONObject eldValue = new JSONObject(jsonObject.getString("eldOptions"));

									// The option must be the string "1" to show its button; a
									// missing key throws JSONException, which leaves the remaining
									// buttons at their layout visibility.
									if(eldValue.get("Personal Conveyance").equals("1"))
									{
										view.findViewById(R.id.personalConveyance).setVisibility(View.VISIBLE);
									}else{
										view.findViewById(R.id.personalConveyance).setVisibility(View.GONE);
									}

									if(eldValue.get("Yard Moves").equals("1"))
									{
										view.findViewById(R.id.yardMove).setVisibility(View.VISIBLE);
									}else{
										view.findViewById(R.id.yardMove).setVisibility(View.GONE);
									}

									if(eldValue.get("On Rail").equals("1"))
									{
										view.findViewById(R.id.onRail).setVisibility(View.VISIBLE);
									}else
									{
										view.findViewById(R.id.onRail).setVisibility(View.GONE);
									}
									// Stops at the first matching owner, so later entries for the
									// same owner are ignored.
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// While logging is active, the entry cannot be edited or unassigned from this
					// dialog.
					view.findViewById(R.id.edit).setVisibility(View.GONE);
					view.findViewById(R.id.assign).setVisibility(View.GONE);
					Button fullState = (Button) view.findViewById(R.id.fullEldState);
					fullState.setText("Full " + logType + " State");

					// In full state the connect button, labelled "Stop …", stays and the
					// full-state button hides. In a special mode (PC, YM or OR) the reverse holds,
					// so the driver can return to full state or pick another mode.
					if(blackBoxValues.isELDFullState)
					{
						assignTxtView.setText("Stop " + logType + ", Personal Conveyance or Yard Move ?");
						fullState.setVisibility(View.GONE);
					}
					else{
						fullState.setVisibility(View.VISIBLE);
						connectButton.setVisibility(View.GONE);
						assignTxtView.setText("Full " + logType + " State, Personal Conveyance or Yard Move ?");
					}
				}
				else if((appUtil.getSetting(context, "ELDType", "ELD").equals("Ignition Off")||
						appUtil.getSetting(context, "STATUS", "").equals("Connected") || blackBoxValues.isRunning) && uuid.equals(appUtil.getSetting(context, "BBUuid","")))
				{
					// Only a stop is offered here, and the flag below makes the connect handler
					// broadcast a forced stop.
					connectButton.setText("Stop");
					(view.findViewById(R.id.personalConveyance)).setVisibility(View.GONE);
					(view.findViewById(R.id.yardMove)).setVisibility(View.GONE);
					(view.findViewById(R.id.onRail)).setVisibility(View.GONE);
					(view.findViewById(R.id.edit)).setVisibility(View.GONE);
					(view.findViewById(R.id.assign)).setVisibility(View.INVISIBLE);
					assignTxtView.setText("Stop " + logType + " progress and disconnect ?");
					isStop_ELD_Process = true;
				}
				else
				{
					// The "changeOwnership" argument must equal "true"; null or any other value
					// falls through to the initiate options.
					if(changeOwnership != null && changeOwnership.equals("true"))
					{
						(view.findViewById(R.id.connect)).setVisibility(View.GONE);
						(view.findViewById(R.id.assign)).setVisibility(View.GONE);
						(view.findViewById(R.id.enableAsAdmin)).setVisibility(View.VISIBLE);
						assignTxtView.setText("Edit or change ownership ?");


						String rule = appUtil.getSetting(context, "setting_Disallow_Equipment_Add", "1");
						if(rule.equals("0"))
						{
							(view.findViewById(R.id.edit)).setVisibility(View.GONE);
						}
					}
					else
					{
						// When ELD is not "true", connect is offered only for a non-empty
						// equipment type that is not one of the non-power units; otherwise the
						// connect button is hidden.
						if(!appUtil.getSetting(context, "ELD","").equals("true"))
						{
							if(equipmentType == null || equipmentType.equals("") || (appUtil.getNonPowerUnits(null).contains(equipmentType))) {
								(view.findViewById(R.id.connect)).setVisibility(View.GONE);
							} else {

								// With no filtered devices, the manage-Bluetooth button replaces
								// connect so the user can pair one first.
								if(blackBoxValues.bluetoothFilteredDeviceMap.size() == 0)
								{
									manageBluetoothButton.setVisibility(View.VISIBLE);
									connectButton.setVisibility(View.GONE);
								}
								else
								{
									manageBluetoothButton.setVisibility(View.GONE);
									connectButton.setVisibility(View.VISIBLE);

									// Only with two or more devices does the serial matter. Each
									// BLE or bonded device not named like "blackboxSN" sets the
									// flag, and a match clears it and stops. For example, bonded
									// "SN1" then "SN2" with serial "SN2" ends false; with a null
									// serial, every eligible device leaves it true.
									if(blackBoxValues.bluetoothFilteredDeviceMap.size() > 1) {
										String sn = arg.getString("blackboxSN");
										for(IDDLBluetoothDevice iddlBluetoothDevice : blackBoxValues.bluetoothFilteredDeviceMap.values())
										{
											if(iddlBluetoothDevice.isBLE() || iddlBluetoothDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
												BluetoothDevice device = iddlBluetoothDevice.getBluetoothDevice();
												if (device != null && device.getName() != null && device.getName().equals(sn)) {
													isSelectDevice = false;
													break;
												}
												isSelectDevice = true;
											}
										}
									}
								}
								// The connect handler looks for "Initiate" in this label to know
								// it must store the connection type first.
								connectButton.setText("Initiate " + logType);
							}

							if(appUtil.getSetting(context, "setting_Disallow_Equipment_Add", "1").equals("0"))
							{
								(view.findViewById(R.id.edit)).setVisibility(View.GONE);
							}
						}
						else
						{
							(view.findViewById(R.id.connect)).setVisibility(View.GONE);
						}
					}

				}
			}
			else if(arg.getString("activity").equals("AddContact"))
			{
				((TextView) view.findViewById(R.id.sharedTxt)).setText("Contacts");
				((Button) view.findViewById(R.id.assign)).setText("New Contact");
				((Button) view.findViewById(R.id.edit)).setText("Use Address Book");
			}

			// Read for every mode, though only the lookup handler uses it.
			layout=arg.getString("layoutType");

		}

		(view.findViewById(R.id.assign)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Arguments are re-read at click time, so each branch sees the bundle as it is
				// now.
				Bundle arg = SharedFragment.this.getArguments();
				if(arg != null){
					if(arg.getString("activity").equals("Vehicle"))
					{
						String vehicleUuid = arg.getString("sharedEntryUUID");
						String equipNumber = arg.getString("sharedVehicleVin");
						String subsSource = arg.getString("sharedVehicleSource");
						String vehicleSourcr = arg.getString("source");
						String password = arg.getString("password");
						String email = arg.getString("email");
						String licensePlate = arg.getString("licensePlate");
						String blackBoxSN = arg.getString("blackboxSN");
						String equipNum = arg.getString("equipNumber");
						String equipType = arg.getString("equipType");

						// The dialog closes first; the unassign task checks for the dialog again
						// before closing it.
						getDialog().dismiss();
						appUtil.setSetting(context, "CurrentView", "Vehicle");
						// The unassign start time is stored in milliseconds for later use by other
						// components.
						appUtil.setSetting(context, "UnAssignStartTime", String.valueOf(new DateTime().getMillis()));
						// The empty action makes RemoveAssignedVehicle unassign and then refresh
						// the equipment list, instead of going on to connect; the values must
						// follow the order that unAssignVehicle forwards.
						unAssignVehicle(subsSource, vehicleUuid, equipNumber, vehicleSourcr, password, email, licensePlate, equipNum, "", blackBoxSN, equipType);
					}
					else if(arg.getString("activity").equals("VehicleLookUp"))
					{
						// Opens the lookup screen with the current shared field values; an index
						// of -1 and GetAdminEquipments true are passed as given, and mainAct is
						// saved under the "activity" setting first.
						Intent i = new Intent(context,LookUpActivity.class);
						Bundle arguments = new Bundle();
						arguments.putString("ActivityLayout",layout);
						arguments.putString("EquipmentNumber", equipNumber);
						arguments.putString("LicensePlate", licensePlate);
						arguments.putString("VehicleUuid", sharedVehicleUUID);
						arguments.putInt("Index", -1);
						arguments.putBoolean("GetAdminEquipments", true);
						appUtil.setSetting(context, "activity", mainAct);
						i.putExtras(arguments);
						SharedFragment.this.view.getContext().startActivity(i);
						if(getDialog() != null && getDialog().isShowing()){
							getDialog().dismiss();
						}
					}
					else if(arg.getString("activity").equals("Load"))
					{
						String loadUuid = arg.getString("sharedEntryUUID");
						String sharedLoadSource = arg.getString("sharedLoadSource");
						String loadSource = arg.getString("source");
						String password = arg.getString("password");
						
						getDialog().dismiss();
						// An empty action tells CompleteAssignedLoad to refresh the Load entries
						// when it finishes.
						completeLoad(sharedLoadSource,loadUuid,loadSource,password,"");
					}
					else if(arg.getString("activity").equals("AddContact"))
					{
						// Builds a blank contact from the Contact default fields, with one picture
						// slot and a fresh random uuid, and opens it as "new".
						ArrayList<Field> list = new ArrayList<Field>();
						list = getDefaultFields("Contact");
						ArrayList<Field> imgList = new ArrayList<Field>();
						imgList.add(new Field("Picture", "", "", "", "1", 0, "image/jpg"));
						ArrayList<String> coordinate= new ArrayList<String>();
						String uuid1 = UUID.randomUUID().toString();
						fclick.fieldBackClcik("Contact", uuid1, list, imgList, coordinate, "", "", "", "", "", "", "", "", "new");
						getDialog().dismiss();
					}
				}
			}
		});
		
		(view.findViewById(R.id.edit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arg = SharedFragment.this.getArguments();
				if(arg != null){
					Cursor dataEntry,attachment;
					ArrayList<Field> imgList = new ArrayList<Field>();
					ArrayList<Field> list = new ArrayList<Field>();
					ArrayList<String> coordinate= new ArrayList<String>();
					// pos stays 0, so each attachment row is read from its first column.
					int pos = 0;
					String uuidAttribute = "uuid";
					
					String uuid = arg.getString("sharedEntryUUID");
					String activity=arg.getString("activity");
					
					if(activity.equals("Vehicle") || activity.equals("Load"))
					{
						// Metadata rows give one field per row in display order, with the name in
						// column 1 and the type in column 4. The attachment query names the table
						// with a quoted literal, which SQLite accepts as a table name in FROM.
						dataEntry = select("*","attribute_metadata","WHERE uuid = " +  sqlLiteral(uuid) + " ORDER BY position ASC");
						attachment = select("attachments","'" +  activity + "'", "WHERE uuid = " +  sqlLiteral(uuid));

						list.clear();
						// Without a DefaultFields table the field list stays empty, and only
						// attachments are passed on.
						if(checkTable("DefaultFields"))
						{
							for(int i=0;i<dataEntry.getCount();i++)
							{
								// Reads this entry's value from the column named after the field;
								// getvalue returns "" when the table or row is missing.
								String value = getvalue(dataEntry.getString(1), activity, "WHERE " +  uuidAttribute + " = " +  sqlLiteral(uuid));
								// Metadata names use underscores and default-field names use
								// spaces, so "Black_Box_Serial" is looked up as "Black Box
								// Serial".
								Cursor fieldDataEntry = select("*","DefaultFields", "WHERE Activities = " + sqlLiteral(activity) + " AND name = " + sqlLiteral(dataEntry.getString(1).replace("_", " ")));
								
								// select moved to the first row, so isFirst is true only when a
								// default field matched. Its type and flags (columns 6, 8, 7) then
								// win; otherwise the metadata type is used with flags "1", "0",
								// "0".
								if(fieldDataEntry.isFirst()){
									value = ParseExtendedTypes(fieldDataEntry.getString(4), value);
									list.add(new Field(dataEntry.getString(1), dataEntry.getString(3), dataEntry.getString(4), value,fieldDataEntry.getString(6),fieldDataEntry.getString(8),fieldDataEntry.getString(7)));
								}
								else
								{
									value = ParseExtendedTypes(dataEntry.getString(4), value);
									list.add(new Field(dataEntry.getString(1), dataEntry.getString(3), dataEntry.getString(4), value,"1","0","0"));
								}
								fieldDataEntry.close();
								dataEntry.moveToNext();
							}
						}
						
						imgList.clear();
						// Each attachment value is a JSON object that maps a file name to a JSON
						// string holding "length" and "content_type"; one image field is made per
						// key.
						if(attachment.getString(0) != null && !attachment.getString(0).equals(""))
						{
							for(int i=0;i<attachment.getCount();i++)
							{
								try {
									JSONObject jObj = new JSONObject(attachment.getString(pos));
									Iterator<String> iter = jObj.keys();
									
									while(iter.hasNext()) {
										Field field = new Field();
									    String key = iter.next();
										  field.name = key;
									    JSONObject jObj1 = new JSONObject(jObj.getString(key));
										  field.filelength = Integer.parseInt(jObj1.getString("length"));
										  field.contentType = jObj1.getString("content_type");
										  imgList.add(field);
									}						
								} catch (JSONException e) {
									e.printStackTrace();
								}
								attachment.moveToNext();
							}
						}

						dataEntry.close();
						attachment.close();
						// The host opens the field editor in "edit" mode with the collected fields
						// and images.
						fclick.fieldBackClcik(activity, uuid, list, imgList, coordinate, linkuuid, "", "", "", "", "", "", "", "edit");
					}
					else if(activity.equals("VehicleLookUp"))
					{
						// The button label set in onCreateView picks the path; "Create new" builds
						// a blank vehicle tied to the lookup's link and uuid.
						Button title =(Button) view.findViewById(R.id.edit);
						String newEquipUuid;
						String dateTime;
						if (title.getText().toString().equals("Create new")) {
							getDialog().dismiss();
							// A vehicle entry dialog still open from the tablet screen is closed
							// too, so the new form is not stacked under it.
							if(EntryVehicleFragmentTablet.dialog != null)
							{
								EntryVehicleFragmentTablet.dialog.dismiss();
							}
							// The same US-locale date-time text is used as the default for every
							// "Date and time" field of the new vehicle.
							SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);
							Date date = new Date();
							dateTime = formatter.format(date);

							list.clear();
							imgList.clear();
							// DefaultFields columns are used as follows: 2 is the name, 4 the
							// type, 5 the default value, and 6, 8 and 7 the flags. Date-and-time
							// fields get the current time, Location fields start empty, and the
							// rest get their defaults.
							Cursor cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'Vehicle'", null);
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {

								String value;
								if(cursor.getString(4).equals("Date and time")){
									value = dateTime;
								}
								else if(cursor.getString(4).equals("Location")){
									value = "";
								}
								else {
									value = cursor.getString(5);
								}
								list.add(new Field(cursor.getString(2), cursor.getString(3), cursor.getString(4), value,cursor.getString(6),cursor.getString(8),cursor.getString(7)));
								cursor.moveToNext();
							}
							cursor.close();

							imgList.add(new Field("Icon", "", "", "", "1", 0, "image/jpg"));
							// With the "vehiclePopUp" setting set to "true", the vehicle pop-up is
							// used instead of the field editor.
							if(appUtil.getSetting(context,"vehiclePopUp","").equals("true")){

								if (getActivity().findViewById(R.id.fragment_container) == null) {
									fClicker.getVehiclePopUpDialog("Vehicle",SharedFragment.this.uuid,list,imgList,VehicleUUID,linkuuid,mainAct,"","","","","","","new");

								}else{
									fClicker.getVehiclePopUpDialog("Vehicle",SharedFragment.this.uuid,list,imgList,VehicleUUID,linkuuid,mainAct,"","","","","","","new");
								}

							}
							else
							{
								// The field editor needs an id, so a random uuid is generated when
								// lookup mode gave none, and it is kept in the field for later
								// clicks.
								if(SharedFragment.this.uuid == null || SharedFragment.this.uuid.equals("")){
									SharedFragment.this.uuid = UUID.randomUUID().toString();
								}
								fclick.fieldBackClcik("Vehicle",SharedFragment.this.uuid,list,imgList,coordinate,linkuuid,"","","","","","","","new");
							}
						} else {// Otherwise using form to create new one
							// This path gets a fresh random uuid and no link, so the vehicle is
							// created unattached.
							newEquipUuid = UUID.randomUUID().toString();
							SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);
							Date date = new Date();
							dateTime = formatter.format(date);

							list.clear();
							imgList.clear();
							Cursor cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'Vehicle'", null);
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {

								String value;
								if(cursor.getString(4).equals("Date and time")){
									value = dateTime;
								}
								else if(cursor.getString(4).equals("Location")){
									value = "";
								}
								else {
									value = cursor.getString(5);
								}
								list.add(new Field(cursor.getString(2), cursor.getString(3), cursor.getString(4), value,cursor.getString(6),cursor.getString(8),cursor.getString(7)));
								cursor.moveToNext();
							}
							cursor.close();

							imgList.add(new Field("Icon", "", "", "", "1", 0, "image/jpg"));
							fclick.fieldBackClcik("Vehicle",newEquipUuid,list,imgList,coordinate,"","Vehicle","","","","","","","new");
						}
					}
					else if(activity.equals("AddContact"))
					{
						// Without READ_CONTACTS, only the permission request is made here; the
						// picker is not started.
						if(!PermissionUtils.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS))
						{
							PermissionUtils.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, PermissionUtils.READ_CONTACTS_PERMISSION_REQUEST_CODE);
						}
						else
						{
							//Create intent to pick contact
							Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
							// Started from the activity with request code 1, so the picked contact
							// is delivered to the activity.
							getActivity().startActivityForResult(intent, 1);
							getDialog().dismiss();
						}
					}
				}
				// Runs after every branch, including the permission request. A result for request
				// READ_CONTACTS_PERMISSION_REQUEST_CODE then reopens the contact picker.
				getDialog().dismiss();
			}
		});

		(view.findViewById(R.id.connect)).setOnClickListener(new OnClickListener() {
			// Captured when the listener is built during onCreateView, not at click time.
			Bundle arg = SharedFragment.this.getArguments();
			@Override
			public void onClick(View view) {
				// Ignores a second tap within one second, so a double tap cannot start two
				// connections or stops.
				if(isAlreadyOpened()) return;

				String connectedText = ((Button) view).getText().toString();

				// For an initiate, the connection type is derived from the black-box serial before
				// anything else, because it decides below between the serial port and Bluetooth
				// search.
				if(connectedText.contains("Initiate")) {
					appUtil.setConnectionTypeSetting(context, arg != null ? arg.getString("blackboxSN"):"");
				}
				if(arg != null){

					String logType = "ELD";
					if(appUtil.isAOBRDSubscription())
					{
						logType = "AOBRD";
					}

					// These modes do not use the connect button beyond closing the dialog.
					if(arg.getString("activity").equals("VehicleLookUp") || arg.getString("activity").equals("AddContact")){

						if(getDialog() != null && getDialog().isShowing())
						{
							getDialog().dismiss();
						}
					}
					else if(arg.getString("activity").equals("Vehicle") || arg.getString("activity").equals("Load"))
					{
						// The stop path: ELD is marked "GONE", screens are told to refresh, and a
						// Force_Stop_Sender broadcast carries "true" only when the dialog opened
						// in the plain stop state.
						if(appUtil.getSetting(context,"ELD","").equals("true") || isStop_ELD_Process)
						{
							appUtil.setSetting(context,"ELD","GONE");
							logger.info("     " + logType + " disconnected by driver.");
							Toast.makeText(context, logType + " Disconnected!", Toast.LENGTH_SHORT).show();

							if(getDialog() != null && getDialog().isShowing())
							{
								getDialog().dismiss();
							}

							Intent eldIntent = new Intent("fragmentupdater");
							eldIntent.putExtra("key", "data");
							context.sendBroadcast(eldIntent);
							if(isStop_ELD_Process)
							{
								Intent broadcastIntent = new Intent("Force_Stop_Sender");
								broadcastIntent.putExtra("ForceStop","true");
								context.sendBroadcast(broadcastIntent);
							}
							else {
								Intent broadcastIntent = new Intent("Force_Stop_Sender");
								broadcastIntent.putExtra("ForceStop","false");
								context.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The initiate path copies the arguments into the shared fields,
							// because the discovery receiver needs them after this handler
							// returns; a null serial becomes "" so the receiver's name comparison
							// cannot fail on null.
							Bundle arg = SharedFragment.this.getArguments();
							if(arg != null){
								sharedVehicleUUID = arg.getString("sharedEntryUUID");
								sharedVehicleVin = arg.getString("sharedVehicleVin");
								source = arg.getString("source");
								password = arg.getString("password");
								email = arg.getString("email");
								licensePlate = arg.getString("licensePlate");
								blackBoxSerial = arg.getString("blackboxSN") == null ? "" : arg.getString("blackboxSN");
								equipNumber = arg.getString("equipNumber");
								// Unlike the assign handler, the subscription source comes from
								// the stored setting, not the arguments.
								subsSource = appUtil.getSetting(context, "Subscriptionsource", "");

								appUtil.setSetting(context, "connect", "Yes");

								// "Serial Port" skips discovery and assigns at once. Any other
								// type, the default being "BLE", shows a progress overlay and
								// starts a search, and the receiver dismisses the overlay when it
								// reports "Finish".
								if(appUtil.getSetting(context, "ConnectionType", "BLE").equals("Serial Port")) {
									if(getDialog() != null && getDialog().isShowing())
									{
										getDialog().dismiss();
									}

									new LookUpAndAssignVehicle(context,getActivity(),"InitiateELDWithVehicle",false).execute(subsSource, equipNumber,licensePlate,sharedVehicleVin,source,password,email,sharedVehicleUUID,blackBoxSerial,appUtil.getSetting(context, "CurrentView", ""),"false");
								} else{
									MWProgressHUD.showProgressHUD(getActivity(), "Searching Devices...");
									DiscoverBluetoothDevices.getInstance(context).searchBluetoothDevices("");
								}
							}
						}
					}
				}
			}
		});
		
		(view.findViewById(R.id.personalConveyance)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {

					String logType = "ELD";
					if(appUtil.isAOBRDSubscription()) {
						logType = "AOBRD";
					}

					// Personal conveyance leaves full state: a telemetry record with the current
					// readings is written, the mode becomes "PC", the triggered duty status
					// becomes "Off Duty", trigger processing is told to stop, and ELD screens
					// refresh.
					logger.info("     " + logType + " State Change from " + appUtil.getSetting(context, "ELDType", "ELD") + " to "+ logType + "-PC");

					blackBoxValues.isELDFullState = false;
					
					appUtil.createTelemetryRecord(context,"Personal Conveyance","", blackBoxValues.blackBoxDate,milageUnit,fuelUnit,blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed, blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed, blackBoxValues.totalEngineHours, blackBoxValues.engineHours,blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel, blackBoxValues.totalIdleHours, blackBoxValues.isPtoStatus,blackBoxValues.isSeatBelt, "Auto","", blackBoxValues.eldManufacture,logger);

					logger.info("     Created Telemetry Record : 'Personal Conveyance'");
					
					appUtil.setSetting(context, "ELDType", "PC");
					appUtil.setSetting(context, "ELD_TriggerDutyStatus", "Off Duty");

					Intent updateIntent = new Intent("Trigger_Data_Sender");
					updateIntent.putExtra("Type", "Stop");
					context.sendBroadcast(updateIntent);

					Intent eldIntent = new Intent("fragmentupdater");
					eldIntent.putExtra("key", "refreshELD");
					context.sendBroadcast(eldIntent);
					
					if(getDialog() != null && getDialog().isShowing())
					{
						getDialog().dismiss();
					}
				} catch (Exception e) {
					// Any failure before the dismiss leaves the dialog open; it is only printed.
					e.printStackTrace();
				}
			}
		});
		
		(view.findViewById(R.id.yardMove)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					String logType = "ELD";
					if(appUtil.isAOBRDSubscription()) {
						logType = "AOBRD";
					}

					// Yard move follows the personal conveyance steps, but with mode "YM" and the
					// triggered duty status set to "On Duty".
					logger.info("     " + logType + " State Change from " + appUtil.getSetting(context, "ELDType", "ELD") + " to "+ logType + "-YM");

					blackBoxValues.isELDFullState = false;
					appUtil.createTelemetryRecord(context,"Yard Moves","",blackBoxValues.blackBoxDate,milageUnit,fuelUnit,blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed, blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed, blackBoxValues.totalEngineHours, blackBoxValues.engineHours,blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel, blackBoxValues.totalIdleHours, blackBoxValues.isPtoStatus,blackBoxValues.isSeatBelt, "Auto","", blackBoxValues.eldManufacture,logger);

					logger.info("     Created Telemetry Record : 'Yard Moves'");
					
					appUtil.setSetting(context, "ELDType", "YM");
					appUtil.setSetting(context, "ELD_TriggerDutyStatus", "On Duty");

					Intent updateIntent = new Intent("Trigger_Data_Sender");
					updateIntent.putExtra("Type", "Stop");
					context.sendBroadcast(updateIntent);

					Intent eldIntent = new Intent("fragmentupdater");
					eldIntent.putExtra("key", "refreshELD");
					context.sendBroadcast(eldIntent);
					
					if(getDialog() != null && getDialog().isShowing())
					{
						getDialog().dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
		
		(view.findViewById(R.id.onRail)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					String logType = "ELD";
					if(appUtil.isAOBRDSubscription()) {
						logType = "AOBRD";
					}

					// On rail writes its record and sets mode "OR"; unlike the other two modes, it
					// sets no triggered duty status and sends no stop to trigger processing.
					logger.info("     " + logType + " State Change from " + appUtil.getSetting(context, "ELDType", "ELD") + " to "+ logType + "-OR");

					blackBoxValues.isELDFullState = false;
					
					appUtil.createTelemetryRecord(context,"On Rail","",blackBoxValues.blackBoxDate,milageUnit,fuelUnit,blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed, blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed, blackBoxValues.totalEngineHours, blackBoxValues.engineHours,blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel, blackBoxValues.totalIdleHours,blackBoxValues.isPtoStatus, blackBoxValues.isSeatBelt, "Auto","", blackBoxValues.eldManufacture,logger);
					
					logger.info("     Created Telemetry Record : 'On Rail'");
					
					appUtil.setSetting(context, "ELDType", "OR");

					Intent eldIntent = new Intent("fragmentupdater");
					eldIntent.putExtra("key", "refreshELD");
					context.sendBroadcast(eldIntent);
					
					if(getDialog() != null && getDialog().isShowing())
					{
						getDialog().dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		(view.findViewById(R.id.fullEldState)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String logType = "ELD";
					if(appUtil.isAOBRDSubscription()) {
						logType = "AOBRD";
					}

					// Returning to full state clears the trigger service's four elapsed-time
					// markers and the vehicle and driving status, so movement timing starts fresh
					// before the record is written.
					logger.info("     " + logType + " State Change from " + appUtil.getSetting(context, "ELDType", "ELD") + " to Full " + logType + " State");
					blackBoxValues.isELDFullState = true;

					BBTriggerService.elapsedTimeMoving = null;
					BBTriggerService.elapsedTimeStart = null;
					BBTriggerService.elapsedTimeStop = null;
					BBTriggerService.elapsedTimeTelemetry = null;
					
					appUtil.setSetting(context, "VehicleStatus", "");
					appUtil.setSetting(context, "DrivingStatus", "");
					
					appUtil.createTelemetryRecord(context,"Full " + logType + " State","", blackBoxValues.blackBoxDate,milageUnit,fuelUnit,blackBoxValues.isPassiveData, blackBoxValues.odometer, blackBoxValues.vehicleSpeed, blackBoxValues.totalFuelUsed, blackBoxValues.totalIdleFuelUsed, blackBoxValues.totalEngineHours, blackBoxValues.engineHours,blackBoxValues.tripEngineHours, blackBoxValues.fuelLevel, blackBoxValues.totalIdleHours,blackBoxValues.isPtoStatus, blackBoxValues.isSeatBelt, "Auto","", blackBoxValues.eldManufacture,logger);

					logger.info("     Created Telemetry Record : 'Full " + logType + " State'");
					
					appUtil.setSetting(context, "ELDType", "ELD");

					Intent eldIntent = new Intent("fragmentupdater");
					eldIntent.putExtra("key", "refreshELD");
					context.sendBroadcast(eldIntent);
					
					// A prompt activity asks for the duty status, carrying the odometer as text;
					// NEW_TASK is needed because it is started from the application context.
					Intent alertIntent = new Intent(getActivity(), BBDialogActivity.class);
					alertIntent.putExtra("ConfirmType", "FullELDDutyStatusPrompt");
					alertIntent.putExtra("Odometer", Double.toString(blackBoxValues.odometer));
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(alertIntent);
					
					if(getDialog() != null && getDialog().isShowing())
					{
						getDialog().dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		(view.findViewById(R.id.cancelBtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getDialog() != null) {
					getDialog().dismiss();
				}
			}
		});

		(view.findViewById(R.id.enableAsAdmin)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					Bundle arg = SharedFragment.this.getArguments();
					if(arg != null) {
						// With no "AdminOwner" setting, nothing is written and the dialog just
						// closes.
						String admin = appUtil.getSetting(context,"AdminOwner","");
						String uuid = arg.getString("sharedEntryUUID");
						String equipmentType = arg.getString("equipType");
						if(!admin.equals("")){

							// For a power unit, or when no type is given, five black-box columns
							// are added to this vehicle's fields before ownership changes.
							if(equipmentType == null || (!appUtil.getNonPowerUnits(null).contains(equipmentType))) {
								CommonData c = new CommonData(view.getContext());
								c.addNewColumn("Vehicle", "Black_Box_Serial", uuid, "STRING", "Text", "1", "0", "1", true);
								c.addNewColumn("Vehicle", "Odometer_Offset", uuid, "NUMBER", "Number", "1", "0", "1", true);
								c.addNewColumn("Vehicle", "Offset_Ratio", uuid, "NUMBER", "Number", "1", "0", "1", true);
								c.addNewColumn("Vehicle", "Sequence_ID", uuid, "STRING", "Text", "0", "1", "1", true);
								c.addNewColumn("Vehicle", "Protocol", uuid, "STRING", "Text", "OBDII", "0", "1", "1", true);
							}

							// The setting key includes a trailing space and must be used exactly
							// as written here.
							String username = appUtil.getSetting(context, "OWNER ", "");

							// After the change, the edit-access list holds only the current user.
							JSONArray json = new JSONArray();
							json.put(username);

							String createdTime;
							SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
							sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
							Date date = new Date();
							createdTime = sdf1.format(date);

							// Records the assignment for offline sharing with "1" flags, then
							// points the vehicle at the admin owner with a UTC timestamp and
							// synced '0', so the next synchronization uploads it.
							dbAdapter.execSQL("INSERT INTO OfflineVehicleSharing(content_id, Assignment, created, admin_uuid, isNew_Equipment) VALUES(" + sqlLiteral(uuid) + ", '1', " + sqlLiteral(createdTime) + ", " + sqlLiteral(admin) + ", '1')");

							String query = "UPDATE Vehicle SET Owner = " + sqlLiteral(admin) + ", MWEditAccess = " + sqlLiteral(String.valueOf(json)) + ", modified = " + sqlLiteral(createdTime) + ", synced = '0' WHERE uuid = " + sqlLiteral(uuid);
							dbAdapter.execSQL(query);

							appUtil.setSetting(context, "dialogpopup", "Vehicle");

							SynchronizationComponent.getInstance().startSynchronization();

							Intent updateIntent = new Intent("fragmentupdater");
							updateIntent.putExtra("key", "data");
							context.getApplicationContext().sendBroadcast(updateIntent);
						}
					}
				} catch (SQLException e) {
					// Only SQL failures are caught here; the dialog is dismissed either way.
					e.printStackTrace();
				}

				if (getDialog() != null && getDialog().isShowing()) {
					getDialog().dismiss();
				}
			}
		});

		(view.findViewById(R.id.manageBluetooth)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Bundle arg = SharedFragment.this.getArguments();
				Bundle bundle = new Bundle();
				// Stores the connection type from the serial before the device list opens; without
				// arguments the bundle stays empty.
				appUtil.setConnectionTypeSetting(context, arg != null ? arg.getString("blackboxSN"):"");

				if (arg != null) {
					bundle.putString("activity", "Telemetry");
					bundle.putString("VehicleUuid", arg.getString("sharedEntryUUID"));
					bundle.putString("VehicleVin", arg.getString("sharedVehicleVin"));
				}

				triggerListener.showBluetoothDevices(bundle);

				if (getDialog() != null && getDialog().isShowing()) {
					getDialog().dismiss();
				}
			}
		});

		return view;
	}
	
	/**
	 * Method to check the existence of table in the database
	 */
	private boolean checkTable(final String tableName) {
		// Matches any sqlite_master entry with that name, so a view counts as well as a table;
		// true means at least one row.
		boolean exist;
		Cursor cursor = dbAdapter.rawQuery("SELECT name FROM sqlite_master WHERE name = " + sqlLiteral(tableName),null);

		if (cursor.getCount() == 0) {
			exist = false;
		} else {
			exist = true;
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return exist;
	}
	
	/**
	 * Method to get information from tables in DB
	 * 
	 * @param columnName
	 *            name of desired column
	 * @param tableName
	 *            name of desired table
	 * @param condition
	 *            where clause of sql query
	 * @return value that is gotten from db
	 */
	private String getvalue(final String columnName, final String tableName,
			final String condition) {
		// Returns the first row's value, "" when the table is missing or no row matches; ifnull
		// turns a NULL column into "" as well.
		String value = "";
		boolean ViewExist = checkTable(tableName);

		Cursor cursor = null;

		if (ViewExist) {
			// The column name is bracketed so names with spaces work; the condition is appended as
			// raw SQL and must already be escaped.
			cursor = dbAdapter.rawQuery("SELECT ifnull([" + columnName + "],'')"
					+ " FROM " + tableName + " " + condition, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getString(0).toString();
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return value;
	}
	
	/**
	 * Method to select a specific column from table in DB which fields satisfy the condition
	 * 
	 * @param columnName
	 *            name of desired column
	 * @param tableName
	 *            name of desired table
	 * @param ifAndWherePart
	 *            where clause of sql query
	 * @return values in desired column which conditions are satisfied
	 */
	private Cursor select(final String columnName, final String tableName, final String ifAndWherePart) {
		// The cursor is already on its first row, or isFirst is false when nothing matched; the
		// caller must close it.
		Cursor subCursor = dbAdapter.rawQuery("SELECT " + columnName + " FROM " + tableName + " " + ifAndWherePart, null);
		subCursor.moveToFirst();
		return subCursor;
	}

	private static String sqlLiteral(final String value) {
		// String.valueOf turns null into the text "null". sqlEscapeString then wraps the value in
		// single quotes and doubles any inner quote, so it's becomes 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	//// *** For asynchronous request to remove an assigned vehicle *** ///////
	class RemoveAssignedVehicle extends AsyncTask<String, String, String> {
		
		/**
		 * An empty action means unassign and refresh the list; a non-empty action means go on to
		 * connect the vehicle once done.
		 */
		String action = "";
		/**
		 * A non-empty message makes onPostExecute clear the vehicle's edit-access list.
		 */
		String msg = "";
		String equipmentType ="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The start time is computed and printed to standard output.
			long unAssignVehStartTime = new DateTime().getMillis();
			System.out.println("At Start = " + unAssignVehStartTime);
			
			// The progress overlay is shown only while the activity is alive and not finishing.
			if(getActivity()!=null && !getActivity().isFinishing())
			{
				MWProgressHUD.showProgressHUD(getActivity(), "Working...");
			}
		}
		
		@Override
		protected String doInBackground(String... args) {
			// onPostExecute ignores this return value and reads the task's fields instead.
			String refreshed = Integer.toString(-1);
			// The argument order must match the execute call in unAssignVehicle; the values land
			// in the shared fields, where the receiver can also read them.
			subsSource = args[0];
			sharedVehicleUUID = args[1];
			sharedVehicleVin = args[2];
			source = args[3];
			password = args[4];
			email = args[5];
			licensePlate = args[6];
			equipNumber = args[7];
			action = args[8];
			blackBoxSerial = args[9];
			equipmentType = args[10];
			
			Common common = new Common();

			// The two subscription sources named here, with a vehicle uuid, use the shared-record
			// removal in Common, whose result becomes the message.
			if((subsSource.equals("CyntrX") || subsSource.equals("Vecima")) && !sharedVehicleUUID.equals(""))
			{
				msg = common.removeSharedVehicleRecord(subsSource, sharedVehicleUUID, sharedVehicleVin, source, password, email, licensePlate, equipNumber, context);
			}
			else
			{
				try {

					boolean isConnectedToNetwork = ConnectionUtil.isConnectedToNetwork(context);

					// Only an empty action unassigns. Online, the server is asked to remove the
					// sharing; offline, the change is queued locally through
					// unAssignSharedVehicle.
					if (action.equals("")) {
						if (isConnectedToNetwork) {
							JsonObject json = new JsonObject();

							json.addProperty("email", email);
							json.addProperty("vin", sharedVehicleVin);
							json.addProperty("vehicleUuid", sharedVehicleUUID);

							BackgroundServiceGenerator serviceGenerator = BackgroundServiceGenerator.getInstance(context);
							// The API service is built with the vehicle's source and password, and
							// the request body carries email, VIN and vehicle uuid.
							ApiInterface service = serviceGenerator.createService(ApiInterface.class, source, password);

							Call<JsonObject> jsonObjectCall = service.removeAdminSharedVehicleRecord(json);
							// enqueue returns at once, so this callback runs independently of
							// onPostExecute.
							jsonObjectCall.enqueue(new Callback<JsonObject>() {
								@Override
								public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

									if (response.isSuccessful()) {

										try {
											String sharedUuid = "";
											String activity = appUtil.getSetting(context,"CurrentView","");
											String username = appUtil.getSetting(context, "OWNER ", "");
											Cursor cursor = select("MWEditAccess, owner",  "Vehicle", "WHERE uuid = " +  sqlLiteral(sharedVehicleUUID) +" AND deleted != 1 ");

											if (cursor != null) {
												cursor.moveToFirst();
												// The raw edit-access text is searched for the
												// username as a substring before being parsed as a
												// JSON array.
												if (cursor.getString(0).contains(username)) {
													sharedUuid = cursor.getString(0);
												}
												cursor.close();
											}

											JSONArray jsonArray = null;
											if(!sharedUuid.equals("")){
												JSONArray productArray = new JSONArray(sharedUuid);
												ArrayList<String> arrayList = new ArrayList<String>();
												// Removes every copy of the current user from the
												// list; ["a","b"] with user "b" becomes ["a"].
												for (int i = 0; i < productArray.length(); i++) {
													if (!(productArray.getString(i).equals(username))) {
														arrayList.add(productArray.getString(i));
													}
												}
												jsonArray = new JSONArray(arrayList);
											}

											// When no list was found, jsonArray stays null and the
											// column keeps its value.
											if (jsonArray != null) {
												String query = "UPDATE Vehicle SET MWEditAccess = " + sqlLiteral(String.valueOf(jsonArray)) + " WHERE uuid = " + sqlLiteral(sharedVehicleUUID);
												dbAdapter.execSQL(query);
											}

											// The current view decides the follow-up: on the
											// vehicle screen a "closeDialog" broadcast is sent,
											// and on the inspection screen flags are set to reopen
											// its vehicle pop-up.
											if (activity.equals("Vehicle")) {
												appUtil.setSetting(context, "dialogpopup", "VehicleAssign");

												Intent updateIntent = new Intent("fragmentupdater");
												updateIntent.putExtra("key", "closeDialog");
												context.sendBroadcast(updateIntent);

											} else if (activity.equals("IDDLInspection")) {
												appUtil.setSetting(context, "startDialog", "true");
												appUtil.setSetting(context, "inspectionVehiclepopup", "true");

											}

										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										try {

											// A failed response is turned into a JSON error
											// message stored in msg.
											JSONObject json = new JSONObject();
											json.put("success", "false");
											json.put("message", "There was an error completing your request right now. Please try again later.");
											msg = json.toString();

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onFailure(Call<JsonObject> call, Throwable t) {
									// Socket errors and timeouts show a generic connection error;
									// any other failure names its exception class in the toast.
									if (t instanceof SocketException || t instanceof SocketTimeoutException) {
										appUtil.showToastMessage("Connection Error", 0);
									} else {
										appUtil.showToastMessage("Please try again..." + t.getClass().getName(), 0);
									}
								}
							});
						} else {
							unAssignSharedVehicle(subsSource, sharedVehicleUUID, sharedVehicleVin);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return refreshed;
		}
		
		@Override
		protected void onPostExecute(String msg1) {
			try {
				// The overlay from onPreExecute is removed first, whatever the outcome.
				MWProgressHUD.dismiss();

				if(!msg.equals("")){
					try {
						String query = "UPDATE Vehicle SET MWEditAccess = '' WHERE uuid = " + sqlLiteral(sharedVehicleUUID);
						dbAdapter.execSQL(query);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				if(action.equals("")){

					if (mainAct.equals("Vehicle") && equipmentType != null && equipmentType.equals("")) {
						if(!appUtil.getNonPowerUnits(null).contains(equipmentType)) {
							appUtil.setSetting(context, "dialogpopup", "unassignVehicle");
						}
					}
					
					// After an unassign the host reloads its equipment list, then the dialog
					// closes if it is still showing.
					tabClick.getEquipments(view);
					if(getDialog() != null && getDialog().isShowing())
					{
						getDialog().dismiss();
					}
				} else {
					// With an ambiguous device choice, the host's item picker gets the vehicle
					// details instead of a direct connection.
					if(isSelectDevice) {
						Bundle bundle = new Bundle();
						bundle.putString("Activity", "Vehicle");
						bundle.putString("SubscriptionSource", subsSource);
						bundle.putString("EquipNumber", equipNumber);
						bundle.putString("LicensePlate", licensePlate);
						bundle.putString("VehicleUuid", sharedVehicleUUID);
						bundle.putString("VehicleVin", sharedVehicleVin);
						bundle.putString("Source", source);
						bundle.putString("Password", password);
						bundle.putString("Email", email);
						entrySelectedListener.getSelectItemDialogWithBundle(bundle);

						if(getDialog() != null && getDialog().isShowing())
						{
							getDialog().dismiss();
						}
					} else {
						// This mirrors the connect handler: serial port assigns at once, otherwise
						// a search starts and the receiver continues on "Finish".
						if (appUtil.getSetting(context, "ConnectionType", "BLE").equals("Serial Port")) {
							if(getDialog() != null && getDialog().isShowing())
							{
								getDialog().dismiss();
							}

							new LookUpAndAssignVehicle(context,parentActivity,"InitiateELDWithVehicle",false).execute(subsSource, equipNumber,licensePlate,sharedVehicleVin,source,password,email,sharedVehicleUUID,blackBoxSerial,appUtil.getSetting(context, "CurrentView", ""),"false");
						}
						else
						{
							MWProgressHUD.showProgressHUD(getActivity(), "Searching Devices...");
							DiscoverBluetoothDevices.getInstance(context).searchBluetoothDevices("");
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Public entry point; the eleven values are forwarded in this order to RemoveAssignedVehicle.
	 */
	public void unAssignVehicle(final String source, final String sharedVehicleUUID, final String sharedVehicleVin, final String vehicleSourcr,
								 final String password, final String email, final String licensePlate, final String equipNumber,final String action,final String blackboxSn,final String equipmentType) {
		new RemoveAssignedVehicle().execute(source,sharedVehicleUUID,sharedVehicleVin,vehicleSourcr,password,email,licensePlate,equipNumber,action,blackboxSn,equipmentType);
	}
	
	//// *** For asynchronous request to complete an assigned load *** ///////
		class CompleteAssignedLoad extends AsyncTask<String, String, String> {
			
			/**
			 * An empty action refreshes the Load entries after completion.
			 */
			String action = "";
			String msg = "";
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				MWProgressHUD.showProgressHUD(getActivity(), "Working...");
			}
			
			@Override
			protected String doInBackground(String... args) {
				String refreshed ="";
				String subsSource = args[0];
				String sharedLoadUUID = args[1];
				String source = args[2];
				String password = args[3];
				action = args[4];
				try{
					// Only when a Load table exists is the load marked completed, stamped with the
					// current UTC delivery time including milliseconds, and flagged unsynced
					// before synchronization starts.
					if(checkTable("Load"))
					{
						DateTime dateTime = new DateTime(DateTimeZone.UTC);
						DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						String str = formatter.print(dateTime);
						dbAdapter.execSQL("UPDATE Load SET Completed = 1, Actual_Delivery = " + sqlLiteral(str) + ", Synced = 0 WHERE uuid = " + sqlLiteral(sharedLoadUUID));
						SynchronizationComponent.getInstance().startSynchronization();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return refreshed;
			}
			
			@Override
			protected void onPostExecute(String msg1) {
				try {
					 //Dismiss the progress dialog
					MWProgressHUD.dismiss();
					// The dashboard listener reloads the Load entries so the completed load shows
					// its new state.
					if(action.equals(""))
					{
						dashBoardClick.getEntries("Load");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
	/**
	 * Runs CompleteAssignedLoad with the five values in the order its doInBackground reads them.
	 */
	private void completeLoad(final String source, final String sharedLoadUUID, final String vehicleSourcr, final String password, final String action) {
		new CompleteAssignedLoad().execute(source,sharedLoadUUID,vehicleSourcr,password,action);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Pairs with the registration in onAttach.
			context.unregisterReceiver(bluetoothDiscoveryReceiver);
		} catch (Exception e) {
			// Receiver may already be unregistered
		}
	}
	
	//Receiver to handle bluetooth
	public class BluetoothDiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Despite its name, this holds a device name. It keeps the first device in the
        	// all-devices map whose name equals the black-box serial, ignoring case, so "abc123"
        	// matches "ABC123"; it ends "" when none matches.
        	String macAddress="";
        	LinkedHashMap<String, IDDLBluetoothDevice> bluetoothDeviceMap = blackBoxValues.bluetoothAllDeviceMap;
            
        	if(bluetoothDeviceMap.size() > 0){
        		for (IDDLBluetoothDevice iddlBluetoothDevice : bluetoothDeviceMap.values()) {
					BluetoothDevice bluetoothDevice = iddlBluetoothDevice.getBluetoothDevice();
        			if(bluetoothDevice != null){
						macAddress = bluetoothDevice.getName();
						if(blackBoxSerial != null && blackBoxSerial.equalsIgnoreCase(macAddress)) {
							break;
						} else {
							macAddress="";
						}
					}
				}
        	}
        	
        	// Only the "Finish" state acts; the extra must be present, and other states leave the
        	// overlay and dialog as they are.
        	if(intent.getExtras().get("State").equals("Finish")){
        		MWProgressHUD.dismiss();

        		if(!macAddress.equals("")) {
					// A matching device starts LookUpAndAssignVehicle with the connection fields
					// set earlier; no match shows "Device Not Found".
					new LookUpAndAssignVehicle(context,parentActivity,"InitiateELDWithVehicle",false).execute(subsSource,equipNumber,licensePlate,sharedVehicleVin,source,password,email,sharedVehicleUUID,blackBoxSerial,appUtil.getSetting(context, "CurrentView", ""),"false");
				}
				else
				{
					appUtil.showToastMessage("Device Not Found", Toast.LENGTH_SHORT);
				}

				if(getDialog() != null && getDialog().isShowing())
				{
					getDialog().dismiss();
				}
        	}
		}
    }
	
	/**
	 * 
	 * @param realType
	 *            data type of the field
	 * @param inputString
	 *            stored value of the field
	 * @return the display text for the given data type
	 */
	private String ParseExtendedTypes(String realType, String inputString) {
		// Boolean fields show "No" for "0" and "Yes" for anything else, including an empty value.
		if (realType.equals("Boolean")) {
			if (inputString.equals("0")) {
				return "No";
			} else {
				return "Yes";
			}
		} else if (realType.equals("Weight")) {
			// Paired values are stored as a unit and an amount, so ["Kg",12] becomes "12 Kg". An
			// empty unit falls back to the type's default, so ["",12] becomes "12 Lbs"; a value
			// without a comma is returned unchanged.
			String[] array = inputString.split(",");
			if (array.length > 1) {
				array[0] = array[0].replace("[\"", "");
				array[0] = array[0].replace("\"", "");
				array[1] = array[1].replace("]", "");
				if (array[0].equals("")) {
					array[0] = "Lbs";
				}
				return array[1] + " " + array[0];
			} else {
				return inputString;
			}
		} else if (realType.equals("Money")) {
			// Money uses the same pair layout, with "USD" as the default unit.
			String[] array = inputString.split(",");
			if (array.length > 1) {
				array[0] = array[0].replace("[\"", "");
				array[0] = array[0].replace("\"", "");
				array[1] = array[1].replace("]", "");
				if (array[0].equals("")) {
					array[0] = "USD";
				}
				return array[1] + " " + array[0];
			} else {
				return inputString;
			}
		} else if (realType.equals("Distance")) {
			// Distance uses the same pair layout, with "Mi" as the default unit.
			String[] array = inputString.split(",");
			if (array.length > 1) {
				array[0] = array[0].replace("[\"", "");
				array[0] = array[0].replace("\"", "");
				array[1] = array[1].replace("]", "");
				if (array[0].equals("")) {
					array[0] = "Mi";
				}
				return array[1] + " " + array[0];
			} else {
				return inputString;
			}
		} else if (realType.equals("Location")) {
			// Drops everything up to the first quote and the last two characters, then any
			// brackets, so ["12.5,-80.1"] becomes 12.5,-80.1; empty input stays "".
			String location = "";
			if (inputString.length() > 0) {
				location = inputString.substring(
						inputString.indexOf("\"") + 1, inputString.length() - 2)
						.replace("[", "").replace("]", "");
			}
			return location;
		} else if (realType.equals("Quantity")) {
			// Quantity uses the same pair layout, with "Lbs" as the default unit.
			String[] array = inputString.split(",");
			if (array.length > 1) {
				array[0] = array[0].replace("[\"", "");
				array[0] = array[0].replace("\"", "");
				array[1] = array[1].replace("]", "");
				if (array[0].equals("")) {
					array[0] = "Lbs";
				}
				return array[1] + " " + array[0];
			} else {
				return inputString;
			}
		} else {
			// Any other type is displayed as stored.
			return inputString;
		}
	}
	
	/**
	 * Unassigns while offline: the current owner is removed from the vehicle's edit list, and the
	 * sharing table records Assignment '0' for the next synchronization.
	 */
	private void unAssignSharedVehicle(String source ,String sharedVehicleUUID, String sharedVehicleVin)
	{

		try {

			String query;
			String shareVehiclMwEditAccess = "";
            String owner = "";
			// This uses the same trailing-space key as the other owner lookups.
			String vehicleAdminOwner = appUtil.getSetting(context,"OWNER ","");

			Cursor cursor = select("MWEditAccess, owner",  "Vehicle", "WHERE uuid = " +  sqlLiteral(sharedVehicleUUID) + " AND deleted != 1 ");

			if (cursor != null) {
				cursor.moveToFirst();

				// If several rows match, the last one whose list mentions the owner wins,
				// supplying both the list and the owner column.
				for (int i = 0; i < cursor.getCount(); i++) {
					if (cursor.getString(0).contains(vehicleAdminOwner)) {
						shareVehiclMwEditAccess = cursor.getString(0);
						owner = cursor.getString(1);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}

			JSONArray jsonArray = null;
			if(!shareVehiclMwEditAccess.equals("")){
				JSONArray productArray = new JSONArray(shareVehiclMwEditAccess);
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i = 0; i < productArray.length(); i++) {
					if (!(productArray.getString(i).equals(vehicleAdminOwner))) {
						arrayList.add(productArray.getString(i));
					}
				}
				jsonArray = new JSONArray(arrayList);
			}

			String createdTime;
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = new Date();
			createdTime = sdf1.format(date);

			String existingQuery = "SELECT COUNT(*) FROM OfflineVehicleSharing WHERE content_id = "+ sqlLiteral(sharedVehicleUUID);
			Cursor existingCursor = dbAdapter.rawQuery(existingQuery, null);

			int counter = 0;
			if(existingCursor != null){
				existingCursor.moveToFirst();
				counter = existingCursor.getInt(0);
				existingCursor.close();
			}

			// One sharing row per vehicle is kept: an existing row is updated with the new time,
			// otherwise a row is inserted with the vehicle's owner as admin and isNew_Equipment
			// '0'.
			if(counter > 0) {
				dbAdapter.execSQL("UPDATE OfflineVehicleSharing SET Assignment = '0', created = " + sqlLiteral(createdTime) + " WHERE content_id = " + sqlLiteral(sharedVehicleUUID));
			} else {
				dbAdapter.execSQL("INSERT INTO OfflineVehicleSharing(content_id, Assignment, created, admin_uuid, isNew_Equipment) VALUES(" + sqlLiteral(sharedVehicleUUID) + ", '0', " + sqlLiteral(createdTime) + ", " + sqlLiteral(owner) + ", '0')");
			}

			// The edit list is rewritten only when the owner was found in it.
			if (jsonArray != null) {
				query = "UPDATE Vehicle SET MWEditAccess = " + sqlLiteral(String.valueOf(jsonArray)) + ", modified = " + sqlLiteral(createdTime) + ", synced = '0' WHERE uuid = " + sqlLiteral(sharedVehicleUUID);
				dbAdapter.execSQL(query);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Method to get default fields
	 * 
	 * @param Activity
	 *            for which it looks for default fields
	 */
	private ArrayList<Field> getDefaultFields(final String Activity) {
		// Builds blank fields for one activity from DefaultFields, with each row's default value
		// formatted by type.
		Cursor cursor;
		ArrayList<Field> list = new ArrayList<Field>();
		String value;

		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = new Date();
		String newDateStr = sdf1.format(date);
			for (cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = " + sqlLiteral(Activity), null), cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				if (cursor.getString(4).equals("Date and time")) {
					// Driver log date fields start null; other date fields get the current UTC
					// time.
					if(Activity.equals("DriverLog")){
						value = null;
					}
					else{
						value = newDateStr;
					}
				} else if (cursor.getString(4).equals("Location")) {
					// Location fields start from the last location saved in settings.
					value = appUtil.getSetting(context, "Location", "");
				} else if (cursor.getString(4).equals("Weight")) {
					// Paired defaults become amount then unit, so ["USD",5] becomes "5 USD".
					// Unlike ParseExtendedTypes, no default unit replaces an empty one.
					String[] array = cursor.getString(5).split(",");
					if (array.length > 1) {
						array[0] = array[0].replace("[\"", "");
						array[0] = array[0].replace("\"", "");
						array[1] = array[1].replace("]", "");
						value = array[1] + " " + array[0];
					} else {
						value =cursor.getString(5);
					}

				} else if (cursor.getString(4).equals("Money")) {
					String[] array = cursor.getString(5).split(",");
					if (array.length > 1) {
						array[0] = array[0].replace("[\"", "");
						array[0] = array[0].replace("\"", "");
						array[1] = array[1].replace("]", "");
						value = array[1] + " " + array[0];
					} else {
						value =cursor.getString(5);
					}
				} else if (cursor.getString(4).equals("Distance")) {
					String[] array = cursor.getString(5).split(",");
					if (array.length > 1) {
						array[0] = array[0].replace("[\"", "");
						array[0] = array[0].replace("\"", "");
						array[1] = array[1].replace("]", "");
						value = array[1] + " " + array[0];
					} else {
						value =cursor.getString(5);
					}

				} else if (cursor.getString(4).equals("Quantity")) {
					String[] array = cursor.getString(5).split(",");
					if (array.length > 1) {
						array[0] = array[0].replace("[\"", "");
						array[0] = array[0].replace("\"", "");
						array[1] = array[1].replace("]", "");
						value = array[1] + " " + array[0];
					} else {
						value =cursor.getString(5);
					}
				} else {
					value = cursor.getString(5);
				}
				// Columns 2, 3 and 4 supply name, label and type; the flags are read from columns
				// 6, 8 and 7 in that order.
				list.add(new Field(cursor.getString(2), cursor.getString(3),
						cursor.getString(4), value,cursor.getString(6),cursor.getString(8),cursor.getString(7)));
			}
			cursor.close();
		
		return list;
	}

	/**
	 * A rejected tap does not move the timer. With clicks at 5000 ms, 5600 ms and 6100 ms, the
	 * first and third pass and the second is ignored.
	 */
	private long lastClickTime = 0;
	private boolean isAlreadyOpened(){
		// elapsedRealtime is monotonic, so a change of wall-clock time cannot block or unblock a
		// tap.
		if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
			return true;
		}else{
			lastClickTime = SystemClock.elapsedRealtime();
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// READ_CONTACTS_PERMISSION_REQUEST_CODE matches the READ_CONTACTS request made from the edit button.
		if (requestCode == PermissionUtils.READ_CONTACTS_PERMISSION_REQUEST_CODE){
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				//Dismiss select item popup
				Dialog dialog = getDialog();
				if(dialog!=null) {
					dialog.dismiss();
				}
				//Create intent to pick contact
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// Started from the fragment with request code 1, so the support library routes the
				// picked contact back through this fragment.
				startActivityForResult(intent, 1);

			}
		}
	}
}
