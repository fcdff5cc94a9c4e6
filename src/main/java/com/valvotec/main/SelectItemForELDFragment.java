/*
 * A title-less dialog that lists either filtered Bluetooth devices or the user's shared power-unit
 * vehicles, and starts a LookUpAndAssignVehicle task for the tapped row. The "Activity" argument
 * picks the mode. In "Vehicle" mode the vehicle details come in as arguments and the row supplies
 * the device name. In "BlackBox" mode the device name comes in as an argument and the row supplies
 * the vehicle fields. entriesList is filled in onCreateView before the EntryAdapter is built over
 * it, and the action button either hands a bundle to the host or opens LookUpActivity.
 */
package com.valvotec.main;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.ScreenUtil;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectItemForELDFragment extends DialogFragment {

	View view = null;

	/**
	 * Stored as the "activity" setting when the admin lookup opens LookUpActivity.
	 */
	String mainAct = "Vehicle";

	Common.TabClick tabClick;
	FieldFragment.FieldListener fclick;
	VehiclePopupFragment.FieldClicker fClicker;
	LogEntryFragment.FieldClickInterface click;
	DashBoardFragment.OnDashBoardClick dashBoardClick;
	BlackBoxTriggerFragment.TriggerListener triggerListener;

	Activity parentActivity = null;

	/**
	 * Filled from the arguments or from the tapped row, then passed in a fixed order to
	 * LookUpAndAssignVehicle.
	 */
	String vehicleUuid = "", vehicleVin = "", subsSource = "", equipNumber = "",
			licensePlate = "", source = "", password = "", email = "", action = "",
			deviceName = "";

	BlackBoxValues blackBoxValues;

	private String layout = "";

	/**
	 * Row maps shown in the list; onItemClick reads them by list position, so their order must
	 * match the adapter's.
	 */
	ArrayList<HashMap<String, String>> entriesList = new ArrayList<HashMap<String, String>>();

	Logger logger;
	
	Button actionButton;

	ListView listView;

	@Override
	public void onStart() {

		super.onStart();
		Log.d("onStart ", "called");
		// Incremented here and decremented in onStop, so the global counter is raised only while
		// this dialog is started.
		GlobalData.appvisibility++;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		logger = LoggerFactory.getLogger("BB_LOGS");
	}

	Context context;

	IDDLDbAdapter dbAdapter;

	ApplicationUtil appUtil;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		parentActivity = activity;
		context = getActivity().getApplicationContext();
		dbAdapter = IDDLDbAdapter.getInstance(context);
		appUtil = new ApplicationUtil(context);
		blackBoxValues = BlackBoxValues.INSTANCE;
		// The host activity must implement all six listener interfaces; the first cast that fails
		// is rethrown as a ClassCastException carrying the activity's text.
		try {

			tabClick = (Common.TabClick) activity;

			fclick = (FieldFragment.FieldListener) activity;

			fClicker = (VehiclePopupFragment.FieldClicker) activity;

			click = (LogEntryFragment.FieldClickInterface) activity;

			dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
			triggerListener = (BlackBoxTriggerFragment.TriggerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.dialog_with_listview, container,
				false);

		actionButton  = (Button) view.findViewById(R.id.actionButton);

		listView = (ListView) view.findViewById(R.id.listview);

		TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);

		Bundle bundle = this.getArguments();
		if(bundle != null){

			action = bundle.getString("Activity");
			// Only "Vehicle" and "BlackBox" are handled; any other value leaves the list empty and
			// the button text as laid out.
			if(action.equals("Vehicle")){

				actionButton.setText("Manage Bluetooth");
				vehicleUuid = bundle.getString("VehicleUuid");
				subsSource = bundle.getString("SubscriptionSource");
				equipNumber = bundle.getString("EquipNumber");
				licensePlate = bundle.getString("LicensePlate");
				vehicleVin = bundle.getString("VehicleVin");
				source = bundle.getString("Source");
				password = bundle.getString("Password");
				email = bundle.getString("Email");

				messageTextView.setText("Select or manage bluetooth?");
				// The list is loaded here, before the adapter below is created over entriesList.
				getAvailableDevicesList();
			}
			else if(action.equals("BlackBox")){

				actionButton.setText("Admin Lookup");
				deviceName = bundle.getString("DeviceName");
				source = bundle.getString("Source");
				password = bundle.getString("Password");

				messageTextView.setText("Select or assign equipment?");
				getVehiclesList();
			}

			// Forwarded as "ActivityLayout" when autoLookupAdminVehicle opens LookUpActivity.
			layout = bundle.getString("layoutType");
		}

		// Dual pane is detected by the host layout containing article_fragment; the adapter also
		// gets the screen size and DPI.
		boolean mDualPane = getActivity().findViewById(R.id.article_fragment) != null;

		adapter = new EntryAdapter(context, entriesList,
				ScreenUtil.getScreenInches(getActivity()),
				ScreenUtil.getScreenDPI(getActivity()), mDualPane);

		listView.setAdapter(adapter);

		actionButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// In Vehicle mode the host is asked to show Bluetooth devices with activity
				// "Telemetry", the uuid and the VIN. In BlackBox mode the admin lookup opens for
				// the current device. Either way the dialog is then dismissed.
				if(action.equals("Vehicle")){

					Bundle retBundle = new Bundle();
					retBundle.putString("activity", "Telemetry");
					retBundle.putString("VehicleUuid", vehicleUuid);
					retBundle.putString("VehicleVin",vehicleVin);
					triggerListener.showBluetoothDevices(retBundle);
				}
				else if(action.equals("BlackBox")){	
					autoLookupAdminVehicle(deviceName);
				}


				if (getDialog() != null && getDialog().isShowing())
					getDialog().dismiss();

			}
		});

		view.findViewById(R.id.cancelButton).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {

						if (getDialog() != null && getDialog().isShowing())
							getDialog().dismiss();

					}
				});

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				parent.getSelectedItemId();
				HashMap<String, String> selectedItemMap = new HashMap<String, String>();
				// Keys depend on the mode: Vehicle rows carry "DeviceName", while BlackBox rows
				// carry the vehicle keys set in getVehiclesList.
				selectedItemMap = entriesList.get(position);

				if(action.equals("Vehicle")){
					deviceName = selectedItemMap.get("DeviceName");
				}
				else if(action.equals("BlackBox")){
					subsSource = selectedItemMap.get("subsSource");
					vehicleUuid = selectedItemMap.get("uuid");
					equipNumber = selectedItemMap.get("vehiclename");
					licensePlate = selectedItemMap.get("numplate");
					vehicleVin = selectedItemMap.get("vin");
					source = selectedItemMap.get("source");
					// In BlackBox mode the credentials come from stored settings rather than
					// arguments.
					password = appUtil.getSetting(context, "PASSWORD", "");
					email = appUtil.getSetting(context, "username", "");
				}

				appUtil.setSetting(context,"connect","Yes");

				// The task's eleven parameters are, in order: subsSource, equipNumber,
				// licensePlate, vin, source, password, email, uuid, deviceName, the stored
				// "activity" setting, and "true".
				new LookUpAndAssignVehicle(context,getActivity(),"Initiate ELD",false).
				execute(subsSource, equipNumber,licensePlate, vehicleVin,source,
						password, email, vehicleUuid,deviceName,appUtil.getSetting(context, "activity",""),"true");

				if (getDialog() != null && getDialog().isShowing())
					getDialog().dismiss();
			}
		});

		return view;
	}

	EntryAdapter adapter;
	/**
	 * Looks the name up in sqlite_master and returns true when any row matches; the cursor is
	 * closed in both branches.
	 */
	private boolean checkTable(String table) {
		boolean tableExists = false;
		Cursor cr = dbAdapter
				.rawQuery(
						"SELECT name FROM sqlite_master WHERE name = ?",
						new String[]{ table });
		if (cr.getCount() != 0) {
			tableExists = true;
			if (!cr.isClosed()) {
				cr.close();
				cr = null;
			}
		} else {
			if (!cr.isClosed()) {
				cr.close();
				cr = null;
			}
		}
		return tableExists;
	}

	/**
	 * Builds the query by concatenation. For example, ("MWEditAccess, owner", "Vehicle", "WHERE
	 * uuid = 'x'") gives "SELECT MWEditAccess, owner FROM Vehicle WHERE uuid = 'x'". The cursor is
	 * returned at its first row and the caller closes it.
	 */
	private Cursor select(String fields, String table, String optional) {
		String query = "SELECT " + fields + " FROM " + table + " " + optional
				+ "";
		Cursor c = dbAdapter.rawQuery(query, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Starts synchronization, then opens LookUpActivity with empty equipment, plate and uuid,
	 * index -1, and the given device as "BBSelected". It uses view's context, so it needs
	 * onCreateView to have run.
	 */
	public void autoLookupAdminVehicle(String deviceName)
	{
		SynchronizationComponent.getInstance().startSynchronization();

		Intent intent = new Intent(view.getContext(),LookUpActivity.class);
		Bundle bundle=new Bundle();

		bundle.putString("ActivityLayout", layout);
		bundle.putString("EquipmentNumber", "");
		bundle.putString("LicensePlate", "");
		bundle.putString("VehicleUuid", "");
		bundle.putString("BBSelected",deviceName);
		bundle.putInt("Index", -1);
		appUtil.setSetting(context, "activity", mainAct);
		appUtil.setSetting(context,"connect", "Yes");
		intent.putExtras(bundle);
		view.getContext().startActivity(intent);
	}

	/**
	 * Removes the stored owner id from the vehicle's MWEditAccess JSON array. It then queues an
	 * OfflineVehicleSharing row with Assignment '0' and marks the vehicle modified and unsynced.
	 */
	private void unAssignSharedVehicle(String editas,String vuuid, String st){

		try {

			JSONArray accessJArray = null;

			String adminUuid = appUtil.getSetting(context, "OWNER ", "");

			//getting old modified edit access list
			Cursor c = select("MWEditAccess, owner", "Vehicle","WHERE uuid = '"+ vuuid +"' AND deleted != 1 ");

			/*
			 * Data stored in the following way
			 *
			 * 0.MWEditAccess, 1. owner
			 * 
			 * */

			String owneruuid = "";
			String ver = "";

			if (c != null) {
				c.moveToFirst();

				for (int i = 0; i < c.getCount(); i++) {

					// This is a substring test on the JSON text; if several rows match, the last
					// one's values are kept.
					if(c.getString(0).contains(adminUuid)){
						ver = c.getString(0);
						owneruuid = c.getString(1);
					}

					if (!c.isClosed())
						c.moveToNext();
				}

				if(!c.isClosed()){
					c.close();
					c = null;
				}
			}

			// Rebuilds the array without exact matches of the owner id: ["a","b"] with owner "a"
			// becomes ["b"]. When no row matched, accessJArray stays null.
			if(!ver.equals("")){
				JSONArray jfa = new JSONArray(ver);
				ArrayList<String> accessArray = new ArrayList<String>();

				for (int j = 0; j < jfa.length(); j++) {

					if(!jfa.getString(j).equals(adminUuid)){
						accessArray.add(jfa.getString(j));
					}
				}
				accessJArray = new JSONArray(accessArray);
			}

			//For creating modified date 
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			//getting GMT timezone
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String createdDate = sdf.format(new Date());

			// The matched row's owner column is recorded as admin_uuid.
			dbAdapter.execSQL("INSERT INTO OfflineVehicleSharing(content_id, Assignment, created, admin_uuid, isNew_Equipment)" +
					" VALUES('"+ vuuid +"', '0', '"+ createdDate +"', '"+ owneruuid +"', '0')");

			//updating the modified array in Vehicle table 
			dbAdapter.execSQL("UPDATE Vehicle SET MWEditAccess = '"+accessJArray+"', modified = '"+createdDate+"', synced = '0' "
					+ "WHERE uuid = '"+vuuid+"'");


		} catch (Exception e) {
			// Any failure, including JSON parsing, is printed and not rethrown.
			e.printStackTrace();
		}
	}

	public void getVehiclesList() {

		entriesList.clear();

		// Without a Vehicle table the list stays empty.
		if( appUtil.checkTableExists("Vehicle"))
		{
			String inactiveVehicletypes = appUtil.getNonPowerUnitsAsString(null);
			// Non-power-unit types are spliced into the IN clause. The owner setting, under the
			// key "OWNER " with a trailing space, becomes a %...% LIKE pattern, so any vehicle
			// whose MWEditAccess text contains that id is listed.
			Cursor cursor = dbAdapter
					.rawQuery(
							"SELECT * FROM vehicle WHERE deleted != 1"
							+ " AND Type NOT IN ("+ inactiveVehicletypes +")"
							+ " AND MWEditAccess LIKE ?"
							, new String[]{
									"%"+appUtil.getSetting(context, "OWNER ", "")+"%"
							});

			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				// uuid and date are read by column position (0 and 2); the other fields are read
				// by column name.
				map.put("uuid", cursor.getString(0));
				map.put("date", cursor.getString(2));
				map.put("activity", "Vehicle");
				map.put("vehicletype", cursor.getString(cursor.getColumnIndex("Type")));
				map.put("vehiclename", cursor.getString(cursor.getColumnIndex("Name")));
				map.put("numplate",
						cursor.getString(cursor.getColumnIndex("License_Plates")));
				map.put("owner", cursor.getString(cursor.getColumnIndex("owner")));
				map.put("source", cursor.getString(cursor.getColumnIndex("source")));
				map.put("vin", cursor.getString(cursor.getColumnIndex("VIN")));
				map.put("sharedImage", "1");
				// Every row gets the same subscription source from settings.
				map.put("subsSource",
						appUtil.getSetting(context, "Subscriptionsource", ""));

				entriesList.add(map);
				cursor.moveToNext();
			}

			if (!cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		}
	}

	private void getAvailableDevicesList() {

		entriesList.clear();
		// A null or empty device map gives an empty list; devices with no BluetoothDevice or no
		// name are skipped.
		if (blackBoxValues.bluetoothFilteredDeviceMap != null && blackBoxValues.bluetoothFilteredDeviceMap.size()>0) {
			for (IDDLBluetoothDevice idEquipmentParser : blackBoxValues.bluetoothFilteredDeviceMap.values()) {

				BluetoothDevice deviceInfo = idEquipmentParser.getBluetoothDevice();

				if( deviceInfo != null && deviceInfo.getName() != null) {

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("DeviceName", deviceInfo.getName());
					map.put("DeviceAddress", deviceInfo.getAddress());
					map.put("activity", "BlackBox");
					entriesList.add(map);
				}
			}
		}
	}
}
