/*
 * Shows a dialog listing vehicles from the local SQLite Vehicle table, lets the user pick one or
 * start adding one, and returns the choice to the host activity through listener callbacks.
 * onCreateDialog inflates the layout with getContentView, reads the arguments, wires the buttons
 * and calls getVehiclesList, which queries the table, fills entriesList and binds it to an
 * EntryAdapter. Picking a row writes an encoded entry into VehicleUUID and calls fieldBackClcik.
 * The add button either opens a shared lookup dialog or calls showVehicleView, which builds
 * default vehicle fields. DialogReceiver, registered in onCreateDialog and unregistered in
 * onDestroy, reloads the list on a "dialogupdater" broadcast and may auto-select a vehicle whose
 * vin, name and plate were stored in settings.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.ScreenUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class EntryVehicleFragmentTablet extends DialogFragment {
	private Cursor cur;
	/**
	 * Class-level snapshot of the incoming fields, taken before the add path; showVehicleView
	 * later clears the instance list, so this copy is all that keeps the original values.
	 */
	static ArrayList<Field> savedFields = new ArrayList<Field>();
	IDDLDbAdapter dbAdapter;
	ListView listView;
	EntryAdapter adapter;
	Button btn, sortbtn, alldates;
	Context context;
	ApplicationUtil appUtil;
	/**
	 * Static, so it holds the dialog most recently built by any instance; every dismiss in the
	 * listeners and the receiver goes through this shared reference.
	 */
	static Dialog dialog;
	Button backdone;
	FieldFragment.FieldListener click;
	VehiclePopupFragment.FieldClicker fClicker;
	EntryFragment.OnEntrySelectedListener mCallback;
	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	String exttype;
	ArrayList<HashMap<String, String>> entriesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Each entry has the form "type =uuid=name =plate ", so splitting on '=' gives the uuid as the
	 * second token; getVehiclesList and both selection paths depend on this layout.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String activity = "";
	String uuid = "";
	String linkuuid = "";
	String returnActivity;
	String listItem = "";
	String action = "";
	String filterBy = "";
	String index = "";
	View view = null;
	String sharedVehicleUuid = "";
	String sharedVehicleVin = "";
	DialogReceiver dialogreceiver = null;
	private String insUuid;
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Incremented here and decremented in onStop, so each visible instance adds exactly one to
		// the shared counter.
		GlobalData.appvisibility++;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;

	}

	/**
	 * Returns a bare instance; the caller must set arguments before showing it, because
	 * onCreateDialog reads getArguments without a null check.
	 */
	public EntryVehicleFragmentTablet newInstace() {
		EntryVehicleFragmentTablet f = new EntryVehicleFragmentTablet();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The casts run in order inside one try, so if the activity lacks the first interface the
		// later fields stay null too, and the exception is dropped.
		try {
			mCallback = (EntryFragment.OnEntrySelectedListener) activity;
			click = (FieldFragment.FieldListener) activity;
			fClicker = (VehiclePopupFragment.FieldClicker) activity;
		} catch (Exception e) {

		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroy; the two must stay paired or
		// unregisterReceiver will throw.
		dialogreceiver = new DialogReceiver();

		getActivity().registerReceiver(dialogreceiver,
				new IntentFilter("dialogupdater"));
		context = getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(this.context);
		this.dbAdapter = IDDLDbAdapter.getInstance(this.context);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		// getContentView also assigns the view field, so it must run before any view.findViewById
		// call below.
		dialogBuilder.setView(getContentView());
		Bundle bundle = getArguments();
		fields = bundle.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = bundle.getString("uuid");
		action = bundle.getString("action");
		activity = bundle.getString("activity");
		exttype = bundle.getString("exttype");
		linkuuid = bundle.getString("LINK-UUID");
		returnActivity = bundle.getString("LINK-Activity");
		index = bundle.getString("Index");
		VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");
		filterBy=bundle.getString("FilterBy");
		insUuid=bundle.getString("INS-UUID");
		// This local shadows the field of the same name; only the local button is hidden.
		Button sortbtn=(Button) view.findViewById(R.id.sortbtn);
		sortbtn.setVisibility(View.INVISIBLE);
		Button filterBtn = (Button) view.findViewById(R.id.filterBtn);
		// A filter such as "Truck" labels the button "Truck"; null, "" or "No Filter" label it
		// "All Type".
		if (filterBy != null && !filterBy.equals("") && !filterBy.equals("No Filter")) {
			filterBtn.setText(filterBy);
		} else {
			filterBtn.setText("All Type");
		}
		// Without a Vehicle table the list is never built, so adapter stays null and
		// DialogReceiver ignores broadcasts.
		if (checkTable("Vehicle")) {
			getVehiclesList();
		}

		// activity comes from the arguments and must be non-null, since equals is called on it
		// here and in every listener.
		if (activity.equals("IFTA") || activity.equals("IFTA-Vehicle")) {
			listItem = bundle.getString("LISTITEM");
			// IFTA flows always return to "IFTA", whatever LINK-Activity held.
			returnActivity = "IFTA";
		}
		if(activity.equals("IDDLInspectionFailure")){
			view.findViewById(R.id.addnewcon).setEnabled(false);
			view.findViewById(R.id.addnewcon).setVisibility(View.GONE);
		}
		view.findViewById(R.id.addnewcon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity.equals("IDDLInspection") || activity.equals("IFTA") || activity.equals("IFTA-Vehicle")) {

					// Taken before showVehicleView clears fields, so the caller's values survive
					// the add flow.
					savedFields.clear();
					savedFields.addAll(fields);
					// Read back by showVehicleView to choose the popup callback instead of
					// fieldBackClcik.
					appUtil.setSetting(context, "vehiclePopUp", "true");
					// Shared subscription sources look the vehicle up instead of creating a new one
					if (appUtil.getSetting(context, "Subscriptionsource", "")
							.equals("CyntrX")
							|| appUtil.getSetting(context, "Subscriptionsource", "").equals("Admin Portal")
							|| appUtil.getSetting(context, "Subscriptionsource", "").equals("Vecima")
							|| appUtil.getSetting(context, "Subscriptionsource", "").startsWith("Comet")
							|| appUtil.getSetting(context, "Subscriptionsource", "").equals("FoleyServices")
							|| appUtil.getSetting(context, "Subscriptionsource", "").equals("EZmobileGPS")
							|| appUtil.getSetting(context,"Subscriptionsource","").equals("PorterandPorter")) {
						// Passes account settings, link data and the current selections so the
						// host can open the vehicle lookup through mCallback.
						Bundle b = new Bundle();
						b.putString("activity", "VehicleLookUp");
						b.putString("mainAct", returnActivity);
						b.putString("sharedSource", appUtil.getSetting(context, "Subscriptionsource", ""));
						b.putString("sharedVehicleUuid", sharedVehicleUuid);
						b.putString("sharedVehicleVin", sharedVehicleVin);
						b.putString("source", appUtil.getSetting(context, "SOURCE", ""));
						b.putString("password", appUtil.getSetting(context, "PASSWORD", ""));
						b.putString("email", appUtil.getSetting(context, "username", ""));
						b.putString("LINK-UUID", linkuuid);
						b.putString("LINK-Activity", returnActivity);
						b.putString("uuid", uuid);
						b.putStringArrayList("VEHICLE-UUID", VehicleUUID);
						mCallback.getSharedDialogWithBundle(b);
					} else {
						showVehicleView();
					}

				} else {
					// An empty flag sends showVehicleView down the fieldBackClcik path.
					appUtil.setSetting(context, "vehiclePopUp", "");
					showVehicleView();
				}

			}
		});

		view.findViewById(R.id.backdone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		view.findViewById(R.id.filterBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the current state to the host to reopen with a new filter, then closes
				// this dialog.
				mCallback.filterEntries(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid,
						returnActivity, "", exttype, "", "", "", "", action);
				dialog.dismiss();
			}
		});

		dialog = dialogBuilder.create();
		return dialog;
	}

	/**
	 * Rebuilds fields from DefaultFields rows for Vehicle: column 4 is the field name and column 5
	 * its default value; "Date and time" gets the current time in the pattern above and "Location"
	 * gets the stored Location setting.
	 */
	public void showVehicleView() {
		// These are the same list objects taken from the arguments, so clearing them also empties
		// what the caller passed in.
		fields.clear();
		fieldsmultimedia.clear();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);
		String currentdateandtime = sdf.format(new Date());
		Cursor c = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'Vehicle'", null);
		// With no matching rows, isAfterLast is true at once and the loop is skipped, leaving
		// fields empty.
		c.moveToFirst();
		String dateandtime = "";
		String locationIddl = "";
		while (c.isAfterLast() == false) {
			if (c.getString(4).equals("Date and time")) {
				dateandtime = currentdateandtime;
			} else {
				dateandtime = c.getString(5);
			}

			if (c.getString(4).equals("Location")) {
				locationIddl = appUtil.getSetting(context, "Location", "");
			} else {
				locationIddl = c.getString(5);
			}
			String field = c.getString(4);
			String value = field.equals("Date and time") ? dateandtime : (field.equals("Location") ? locationIddl
					: c.getString(5));
			fields.add(new Field(c.getString(2), c.getString(3), c.getString(4), value, c.getString(6), c.getString(8),
					c.getString(7)));
			c.moveToNext();
		}
		c.close();
		// Adds a single image field typed with exttype.
		Field siteImagefield = new Field("Icon", "", exttype, "", "1", 0, "image/jpg");
		fieldsmultimedia.add(siteImagefield);

		// The flag set by the add button picks which host callback receives the new vehicle
		// fields.
		if (appUtil.getSetting(context, "vehiclePopUp", "").equals("true")) {
			fClicker.getVehiclePopUpDialog("Vehicle", uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, activity, "",
					"", "", "", "", "", "new");
		} else {
			click.fieldBackClcik("Vehicle", uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, activity, "", "", "",
					"", "", "", "new");
		}
		dialog.dismiss();

	}

	/**
	 * Builds entriesList from the Vehicle table and binds the list view; called once from
	 * onCreateDialog and again on each broadcast.
	 */
	public void getVehiclesList() {
		StringBuilder vids = new StringBuilder();
		// In failure mode only vehicles already in VehicleUUID are shown; entries "Truck =a1=Rig
		// =XYZ " and "Trailer =b2=Box =ABC " become 'a1','b2'. Each entry needs four tokens, or
		// nextToken throws.
		if (activity.equals("IDDLInspectionFailure")
				&& VehicleUUID != null && VehicleUUID.size() > 0) {
			for (int i = 0; i < VehicleUUID.size(); i++) {
				// Entries look like "type =uuid=name =plate "
				StringTokenizer st = new StringTokenizer(VehicleUUID.get(i), "=");
				st.nextToken();
				String vuid = st.nextToken();
				st.nextToken();
				st.nextToken();
				if (i == VehicleUUID.size() - 1) {
					vids.append("'" + vuid + "'");
				} else {
					vids.append("'" + vuid + "',");
				}
			}
		}
		// The stored sort setting is inserted into ORDER BY exactly as saved.
		String sortby = appUtil.getSetting(context, "Vehicle_sortby", "");

		String filterValuue = "";
		if (!(filterBy != null && !filterBy.equals("") && !filterBy.equals("No Filter")))
		{
			filterValuue = "WHERE deleted !=1 order by "+sortby;
		}
		else {
			// Single quotes are doubled for the SQL literal, so a type O'Neil becomes 'O''Neil'.
			filterValuue = "WHERE deleted !=1 AND Type = '"+ filterBy.replace("'", "''") +"' order by "+sortby;
			
		}
		
		if (activity.equals("IDDLInspectionFailure")){
			cur = getData("*", "Vehicle", "WHERE deleted != 1 AND uuid IN ("+vids+") ORDER BY "+sortby);
		}else{
			cur = getData("*", "Vehicle", filterValuue);
		}
		
		entriesList.clear();
		// Iterates by count and relies on getData having moved to the first row, so every branch
		// must advance the cursor exactly once.
		for (int i = 0; i < cur.getCount(); i++) {
			// For IFTA-Vehicle, rows whose type (column 15) is a non-power unit are skipped.
			if (activity.equals("IFTA-Vehicle") && appUtil.getNonPowerUnits(null).contains(cur.getString(15))) {
				cur.moveToNext();
				continue;
			}
			String shareOr = "";
			// The Share_Origin column may be absent or null; both cases count as "", which marks a
			// row not shared in.
			if(cur.getColumnIndex("Share_Origin")>-1){
				shareOr = cur.getString(cur.getColumnIndex("Share_Origin"));
				if(shareOr==null){
					shareOr= "";
				}
			}
			// A row is listed only if it has no share origin and either its owner equals the
			// "OWNER " setting or its MWEditAccess contains that value.
			if ((appUtil.getSetting(context, "OWNER ", "").equals(cur.getString(cur.getColumnIndex("owner"))) && shareOr
					.equals(""))||(cur.getString(cur.getColumnIndex("MWEditAccess")).contains(appUtil.getSetting(context,"OWNER ", ""))&& shareOr
							.equals(""))) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uuid", cur.getString(0));
				map.put("date", cur.getString(2));
				map.put("type", cur.getString(15));
				map.put("number", cur.getString(16));
				map.put("licenseplate", cur.getString(17));
				map.put("discription", cur.getString(18));
				map.put("activity", "Vehicle");
				map.put("vehicletype", cur.getString(cur.getColumnIndex("Type")));
				map.put("vehiclename", cur.getString(cur.getColumnIndex("Name")));
				map.put("numplate", cur.getString(cur.getColumnIndex("License_Plates")));
				map.put("owner", cur.getString(cur.getColumnIndex("owner")));
				// Rows reached through edit access rather than ownership are flagged as shared,
				// along with the subscription source.
				if (!(appUtil.getSetting(context, "OWNER ", "").equals(cur.getString(cur.getColumnIndex("owner"))))) {
					
					map.put("sharedImage", "1");
					map.put("subsSource", appUtil.getSetting(context, "Subscriptionsource", ""));
				}else{
					map.put("sharedImage","0");
				}
				entriesList.add(map);

			}
			cur.moveToNext();
		}
		LinearLayout llb = (LinearLayout) view.findViewById(R.id.linearLayoutBottom);
		llb.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.listview);

		// The adapter lays rows out differently when the host shows a second pane.
		boolean mDualPane = getActivity().findViewById(R.id.article_fragment) != null;
		// A new adapter is built on each call over the same entriesList.
		adapter = new EntryAdapter(context, entriesList,ScreenUtil.getScreenInches(getActivity()),ScreenUtil.getScreenDPI(getActivity()), mDualPane);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.getSelectedItemId();
				HashMap<String, String> details = new HashMap<String, String>();
				details = entriesList.get(position);
				// The duplicate test searches the printed form of the whole list, so any entry
				// containing the uuid as a substring counts as selected.
				if(!activity.equals("IDDLInspectionFailure")){
					if (VehicleUUID.toString().contains(details.get("uuid"))) {
						Toast.makeText(getActivity(), "Vehicle already selected.", Toast.LENGTH_SHORT).show();
					} else {
						
						if(activity.equals("IDDLInspection") || activity.equals("IFTA")){
							// A non-empty index replaces that slot instead of appending; it must
							// parse as an int below VehicleUUID.size().
							if(index!=null && !index.equals("")){
								VehicleUUID.set(Integer.parseInt(index), details.get("vehicletype") + " ="+ details.get("uuid") + "=" + details.get("vehiclename") + " ="+ details.get("numplate")
										+ " ");
							}else{
								VehicleUUID.add(details.get("vehicletype") + " ="
										+ details.get("uuid") + "=" + details.get("vehiclename") + " ="
										+ details.get("numplate") + " ");
							}
						}else{
							VehicleUUID.add(details.get("vehicletype") + " ="
									+ details.get("uuid") + "=" + details.get("vehiclename") + " ="
									+ details.get("numplate") + " ");
						}
					}
				}
				// IFTA flows return to "IFTA"; failure mode writes the vehicle's name and plate
				// into the matching fields; all other flows return to "IDDLInspection".
				if(activity.equals("IFTA") || activity.equals("IFTA-Vehicle")){
					click.fieldBackClcik("IFTA", linkuuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, returnActivity, "", exttype,listItem,"","","",action);
					dialog.dismiss();
				}else if(activity.equals("IDDLInspectionFailure")){
					for(int i=0;i<fields.size();i++){
						if(fields.get(i).name.equals("Equipment Name")){
							fields.get(i).setVal(details.get("vehiclename"));
						}else if(fields.get(i).name.equals("Vehicle ID")){
							fields.get(i).setVal(details.get("numplate"));
						}
					}
					click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,VehicleUUID,details.get("uuid") , returnActivity, "",exttype,listItem,insUuid,"",details.get("numplate"), action);
				}else{
					click.fieldBackClcik("IDDLInspection", linkuuid, fields, fieldsmultimedia, VehicleUUID, linkuuid,"IDDLInspection", "", "", "", "", "", "", action);
				}

				dialog.dismiss();
			}

		});

	}

	/**
	 * Pairs with the registration in onCreateDialog.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(dialogreceiver);
	}

	private View getContentView() {
		LayoutInflater inflater = null;
		inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.entryvehicle, null);
		return view;
	}

	/**
	 * Checks sqlite_master for the name and closes the cursor on both paths before returning.
	 */
	public boolean checkTable(String tableName) {
		String query = "SELECT name FROM sqlite_master WHERE name = '" + tableName + "'";
		Cursor isTable = dbAdapter.rawQuery(query, null);
		if (isTable.getCount() == 0) {
			if (!isTable.isClosed()) {
				isTable.close();
			}
			return false;
		} else {
			if (!isTable.isClosed()) {
				isTable.close();
			}
			return true;
		}
	}

	/**
	 * The returned cursor is already on its first row, which the loop in getVehiclesList depends
	 * on.
	 */
	public Cursor getData(String columns, String tName, String whereClause) {
		// Quote the MCTD# column name
		whereClause = whereClause.replace("MCTD#", "\"MCTD#\"");
		// Columns, table name and clause are joined unchanged, so the caller must supply a
		// complete WHERE/ORDER BY text.
		String query = "SELECT " + columns + " FROM " + tName + " " + whereClause;
		Cursor c = dbAdapter.rawQuery(query, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Refreshes the list on each broadcast and, when both inspection flags are set, selects a
	 * vehicle matched from stored settings and returns it to the host.
	 */
	public class DialogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent arg1) {
			// A null adapter means the list was never built, so the broadcast is ignored.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				listView.invalidateViews();
				getVehiclesList();
				
				System.out.println("@@@@@@@@@@@@@@ DialogPopup = " + appUtil.getSetting(context, "dialogpopup", ""));
				System.out.println("@@@@@@@@@@@@@@ DialogPopup = " + appUtil.getSetting(context, "inspectionVehiclepopup", ""));
				// Both flags are removed before matching, so a later broadcast does not repeat the
				// selection.
				if (appUtil.getSetting(context, "dialogpopup", "").equalsIgnoreCase("inspections")
						&& appUtil.getSetting(context, "inspectionVehiclepopup", "").equals("true")) {
					
					appUtil.removeSetting(context, "dialogpopup");
					appUtil.removeSetting(context, "inspectionVehiclepopup");
					if (checkTable("Vehicle")) {
						String ins_vin = appUtil.getSetting(context, "Ins_vin", "");
						String ins_equipName = appUtil.getSetting(context, "Ins_equipNumber", "");
						String ins_licensePlates = appUtil.getSetting(context, "Ins_licensePlate", "");

						String selectedUuid = "";
						String selectedVehicleEquipmentType = "";
						String selectedVehicleEquipmentName = "";
						String selectedVehicleEquipmentLic = "";
						try {

							// Matches on vin, name and plate together, each quote-escaped, and
							// takes the first row if several match.
							Cursor c = dbAdapter.rawQuery("SELECT uuid, Type, Name, License_Plates FROM Vehicle WHERE deleted != 1 AND vin = '" + ins_vin.replace("'", "''")
									+ "' AND Name = '" + ins_equipName.replace("'", "''") + "' AND License_Plates = '" + ins_licensePlates.replace("'", "''") + "'", null);
							c.moveToFirst();

							if (c.getCount() > 0) {
								selectedUuid = c.getString(c.getColumnIndex("uuid"));
								selectedVehicleEquipmentType = c.getString(c.getColumnIndex("Type"));
								selectedVehicleEquipmentName = c.getString(c.getColumnIndex("Name"));
								selectedVehicleEquipmentLic = c.getString(c.getColumnIndex("License_Plates"));
							}

							c.close();
							c = null;
						} catch (SQLException e) {
							e.printStackTrace();
						}

						// With no stored vin nothing is selected and no message is shown; a vin
						// with no matching row shows "Vehicle Not Found.".
						if (!(TextUtils.isEmpty(ins_vin))) {
							if (TextUtils.isEmpty(selectedUuid)) {
								appUtil.showToastMessage("Vehicle Not Found.", Toast.LENGTH_SHORT);
							} else {
								// Unlike a row click, here the IDDLInspection and IFTA-Vehicle
								// flows replace the indexed slot and all others append.
								if (activity.equals("IDDLInspection") || activity.equals("IFTA-Vehicle")) {
									if (index != null && !index.equals("")) {
										VehicleUUID.set(Integer.parseInt(index), selectedVehicleEquipmentType + " =" + selectedUuid + "=" + selectedVehicleEquipmentName
												+ " =" + selectedVehicleEquipmentLic + " ");
									} else {
										VehicleUUID.add(selectedVehicleEquipmentType + " =" + selectedUuid + "=" + selectedVehicleEquipmentName + " ="
												+ selectedVehicleEquipmentLic + " ");
									}
								} else {
									VehicleUUID.add(selectedVehicleEquipmentType + " =" + selectedUuid + "=" + selectedVehicleEquipmentName + " ="
											+ selectedVehicleEquipmentLic + " ");
								}

								// This changes the field itself, so later checks on this instance
								// see "IFTA".
								if (activity.equals("IFTA-Vehicle"))
									activity = "IFTA";
								click.fieldBackClcik(activity, linkuuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, activity, "", "", "", "", "", "", action);

								// The stored match inputs are cleared only after a vehicle was
								// found and returned.
								appUtil.removeSetting(context, "Ins_licensePlate");
								appUtil.removeSetting(context, "Ins_vin");
								appUtil.removeSetting(context, "Ins_equipNumber");
								if (activity.equals("IDDLInspection"))
									appUtil.removeSetting(context, "vehiclePopUp");
							}
						}
					}
					
					// Closes the shared dialog after the auto-selection attempt, whether or not a
					// vehicle was found.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		}

	}

}
