/*
 * Lists the locally stored vehicles so the user can pick one for an inspection, an inspection
 * failure or an IFTA entry, or start a new vehicle record. onCreateView reads the argument bundle,
 * registers a receiver for "dialogupdater" broadcasts, fills the list through getVehiclesList and
 * wires the buttons. Picking a row adds or replaces an entry of the form "type =uuid=name =plate "
 * in VehicleUUID, then hands all state back to the host through FieldListener.fieldBackClcik.
 * showVehicleView builds a blank set of vehicle fields and opens either a popup or the field
 * screen. DialogReceiver rebuilds the list and, when settings flag a pending inspection lookup,
 * selects the vehicle that matches them.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.ScreenUtil;
import com.valvotec.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class EntryVehicleFragment extends Common{

	FieldFragment.FieldListener click;
	EntryAdapter adapter;
	/**
	 * Static, so it is shared by every instance; the add-new button fills it with a snapshot of
	 * the current fields before the new-vehicle flow replaces them.
	 */
	static ArrayList<Field> savedFields = new ArrayList<Field>();
	Button alldates,sortbtn,backdone,btn;
	EntryFragment.OnEntrySelectedListener mCallback;
	String exttype;
	private String insUuid;
	VehiclePopupFragment.FieldClicker fClicker;
    
    private ArrayList<Field> fields = new ArrayList<Field>(),fieldsmultimedia = new ArrayList<Field>();
	
		/**
		 * The three casts run in order, so if the host lacks one interface, that field and the
		 * ones after it stay unset; click, mCallback and fClicker are all used later without
		 * checks.
		 */
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		
			try {
				click = (FieldFragment.FieldListener) activity;
				mCallback = (EntryFragment.OnEntrySelectedListener) activity;
				fClicker = (VehiclePopupFragment.FieldClicker) activity;
			    
			} catch (Exception e) {
				
			}
		}
		
		ArrayList<HashMap<String, String>> entriesList = new ArrayList<HashMap<String, String>>();
		ListView listView;
		/**
		 * activity selects the mode that drives nearly every branch: "IDDLInspection",
		 * "IDDLInspectionFailure", "IFTA", "IFTA-Vehicle" or anything else.
		 */
		String activity = "",uuid = "",linkuuid = "",listItem="", action = "";
		String returnActivity,filterBy="",index="";
		 /**
		  * Each entry is "type =uuid=name =plate ", split on '=' in getVehiclesList, so the uuid
		  * is always the second token.
		  */
		 ArrayList<String> VehicleUUID = new ArrayList<String>();
		 public Calendar c = Calendar.getInstance();
		
		 View view = null;

		 private Cursor cur;
		 String sharedVehicleUuid ="",sharedVehicleVin =""; 

		 // Setup receivers List...
		 DialogReceiver dialogreceiver = null;

		 @Override
		 public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) { 
		  // RegisterEntriesReceiver
		  dialogreceiver = new DialogReceiver();
		  // Paired with the unregisterReceiver call in onDestroy.
		  getActivity().registerReceiver(dialogreceiver, new IntentFilter(
		    "dialogupdater"));
		 
		  view = inflater.inflate(R.layout.entryvehicle, container, false);
		  Bundle b = this.getArguments();
			
			// The arguments bundle is required; b is dereferenced here without a check.
			fields = b.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
			uuid = b.getString("uuid");
			action = b.getString("action");
			activity = b.getString("activity");
			exttype = b.getString("exttype");
			linkuuid = b.getString("LINK-UUID");
			returnActivity = b.getString("LINK-Activity");
			index = b.getString("Index");//getting Index
			
			VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
			insUuid = b.getString("INS-UUID");
			filterBy  = b.getString("FilterBy");
			
			Button fButton = (Button)view.findViewById(R.id.sortbtn);
			fButton.setVisibility(View.INVISIBLE);
		    
			fButton = (Button)view.findViewById(R.id.filterBtn);
		    // The button shows the active type filter; an empty or "No Filter" value shows "All
		    // Type".
		    if(filterBy != null && !filterBy.equals("") && !filterBy.equals("No Filter"))
		     fButton.setText(filterBy);
		    else
		     fButton.setText("All Type");
		    // When the Vehicle table is missing, no list or adapter is built, so DialogReceiver
		    // later skips its refresh.
		    if(checkTable("Vehicle"))
		  getVehiclesList();
		    
		 // Both IFTA modes force the return target to "IFTA", overriding LINK-Activity.
		 if(activity.equals("IFTA") || activity.equals("IFTA-Vehicle")){
				listItem=b.getString("LISTITEM");
				returnActivity = "IFTA";
			}
		 
		 // In failure mode the user may only pick from existing vehicles, so the add-new button is
		 // hidden.
		 if(activity.equals("IDDLInspectionFailure")){
			 	view.findViewById(R.id.addnewcon).setEnabled(false);
			 	view.findViewById(R.id.addnewcon).setVisibility(View.GONE);
			}

		    view.findViewById(R.id.addnewcon).setOnClickListener(new View.OnClickListener() 
		    {
		     @Override
		     public void onClick(View v)
		     {
		    	 // Inspection and IFTA modes save the current fields and set vehiclePopUp to
		    	 // "true", which makes showVehicleView open the popup instead of the full field
		    	 // screen.
		    	 if(activity.equals("IDDLInspection") || activity.equals("IFTA") || activity.equals("IFTA-Vehicle")){
		    		 savedFields.clear();
		    		 savedFields.addAll(fields);
		    		 setSetting("vehiclePopUp", "true");
		    		 // For this fixed list of subscription sources, a shared-vehicle lookup dialog
		    		 // is requested instead of a blank form. It receives the stored credentials
		    		 // and the current selection.
		    		 if(getSetting("Subscriptionsource", "").equals("CyntrX") ||
 		    				   getSetting("Subscriptionsource", "").equals("Admin Portal") ||
 		    				   getSetting("Subscriptionsource", "").equals("Vecima") ||
 		    				   getSetting("Subscriptionsource", "").startsWith("Comet")  ||
 		    				   getSetting("Subscriptionsource", "").equals("FoleyServices")  ||
							   getSetting("Subscriptionsource", "").equals("EZmobileGPS")  ||
							   getSetting("Subscriptionsource", "").equals("PorterandPorter")) {
		    			 Bundle args = new Bundle();

		    			 args.putString("activity", "VehicleLookUp");
		    			 args.putString("mainAct", returnActivity);
		    			 args.putString("sharedSource",getSetting("Subscriptionsource", "") );
		    			 args.putString("sharedVehicleUuid",sharedVehicleUuid );
		    			 args.putString("sharedVehicleVin",sharedVehicleVin );
		    			 args.putString("source", getSetting("SOURCE", ""));
		    			 args.putString("password", getSetting("PASSWORD", ""));
		    			 args.putString("email", getSetting("username", ""));
		    			 args.putString("LINK-UUID", linkuuid);
		    			 args.putString("LINK-Activity", returnActivity);
		    			 args.putString("uuid",uuid);
		    			 args.putStringArrayList("VEHICLE-UUID",VehicleUUID);
		    			 mCallback.getSharedDialogWithBundle(args); 
		    		 }
		    		 else {
		    			 showVehicleView(); 
		    		 }
		    	 } else {

		    		 	// In any other mode the flag is cleared, so showVehicleView takes the
		    		 	// full-screen route.
		    		 	setSetting("vehiclePopUp", "");
			    		showVehicleView();
		    	 }
		     }
		    });

		    
		    view.findViewById(R.id.backdone).setOnClickListener(new View.OnClickListener() 
		    {
		     @Override
		     public void onClick(View v) {
		    	 // The activity field itself is changed, so later callbacks from this fragment
		    	 // also see "IFTA".
		    	 if(activity.equals("IFTA-Vehicle"))
		    		 activity = "IFTA";
		    	 click.fieldBackClcik(activity, uuid, fields,fieldsmultimedia,VehicleUUID,linkuuid,returnActivity,"", "",listItem,insUuid,"","", action);
		     }
		    });
		    
		    // Passes the full state to the host, which can reopen this fragment with a new
		    // FilterBy argument.
		    view.findViewById(R.id.filterBtn).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//loading the Filter window to select record type
							mCallback.filterEntries(activity,uuid, fields,fieldsmultimedia,VehicleUUID,linkuuid,returnActivity,"", exttype, ""
									, "", "", "",action);
							
						}
					});

		  return view;
		 }
		 
		 /**
		  * Discards the current fields and rebuilds them from the DefaultFields rows for Vehicle.
		  * Column 4 holds the field type and decides the default value: "Date and time" gets the
		  * current time in the pattern below, "Location" gets the stored Location setting, and any
		  * other type takes the row's own default from column 5.
		  */
		 public void showVehicleView(){
			 fields.clear();
			 fieldsmultimedia.clear();
			 String datetime = null;
			 SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa");
			 datetime = sdf.format(new Date());
			 
			 Cursor cur = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'Vehicle'", null);
					cur.moveToFirst();
					String datetimeval = "";
					// An empty result leaves the cursor after the last row at once, so fields
					// stays empty.
					while( cur.isAfterLast() == false ){
						if(cur.getString(4).equals("Date and time")){
							datetimeval= datetime;
						} else if(cur.getString(4).equals("Location")){
		    				 datetimeval = getSetting("Location", "");
		    			 } else {
							datetimeval=cur.getString(5);
						}

						// Columns 8 and 7 are passed in that order, after column 6.
						fields.add(new Field( 
								cur.getString(2),
								cur.getString(3),
								cur.getString(4),
								datetimeval,
								cur.getString(6),
								cur.getString(8),
								cur.getString(7)
								));
						cur.moveToNext();
					}
					cur.close();
					
					// Adds a single placeholder image entry typed by exttype, so the new vehicle
					// starts with an icon slot.
					Field ftemp_image = new Field("Icon",
							"",exttype,"","1",0L,"image/jpg");
					fieldsmultimedia.add(ftemp_image);
					
		    // The flag set by the add-new button decides the route: the popup dialog when it is
		    // "true", otherwise the field screen, both in "new" mode.
		    if(getSetting("vehiclePopUp", "").equals("true"))	{
		    	fClicker.getVehiclePopUpDialog("Vehicle", uuid, fields,fieldsmultimedia,VehicleUUID,linkuuid,activity,"","","", "","","" , "new");
				} else {
					 click.fieldBackClcik("Vehicle", uuid, fields,fieldsmultimedia,VehicleUUID,linkuuid,activity,"","","","","","", "new");
				}
		 }
		 
		/**
		 * Queries the Vehicle table, keeps only the rows this user owns or may edit, maps each to
		 * the keys EntryAdapter reads, and installs the adapter and row-click handler. It is
		 * called again on each dialogupdater broadcast, which replaces the adapter.
		 */
		public void getVehiclesList(){

			 StringBuilder builder = new StringBuilder();

			 if(activity.equals("IDDLInspectionFailure")){
				 if(VehicleUUID != null && VehicleUUID.size() > 0){
					 
						// For entries "Truck =a1=Unit 5 =X1 " and "Van =b2=Unit 6 =X2 ", the
						// builder becomes "'a1','b2'". Each entry needs at least four tokens, or
						// nextToken throws.
						for (int j = 0; j<VehicleUUID.size(); j++) {
							
							StringTokenizer st1 = new StringTokenizer(VehicleUUID.get(j),"=");
			   
							st1.nextToken();
							String Vuuid = st1.nextToken();
							st1.nextToken();
							st1.nextToken();

							if (j ==VehicleUUID.size()-1){
							  builder.append("'"+Vuuid+"'");
							}
							else{
							  builder.append("'"+Vuuid+"',");
							}
						}
				 }
			 }
			 
			 String vehicleSortby = getSetting("Vehicle_sortby","");
			 String whereCndn = "";
			 
			 // The type filter becomes an equality on Type; the order comes from the
			 // Vehicle_sortby setting.
			 if(filterBy != null && !filterBy.equals("") && !filterBy.equals("No Filter"))
				 whereCndn = "WHERE deleted !=1 AND Type = '"+filterBy+"' order by "+vehicleSortby;
			 else
				 whereCndn = "WHERE deleted !=1 order by "+vehicleSortby;
			 
			 // Failure mode ignores the type filter and shows only the vehicles already held in
			 // VehicleUUID.
			 if(activity.equals("IDDLInspectionFailure")){
			  
				 cur = getData("*", "Vehicle", "WHERE deleted != 1 AND uuid IN ("+builder+") ORDER BY "+vehicleSortby);
			 
				 
			 }else {
			  cur = getData("*", "Vehicle",whereCndn);
			 
			 }
			 
		     entriesList.clear();
		     ApplicationUtil applicationUtil = new ApplicationUtil(getActivity().getApplicationContext());
		     String sharedOrigin = "";

		     for (int i = 0; i < cur.getCount(); i++) {
		    	// IFTA-Vehicle drops rows whose type (column 15) is one of the non-power units, so
		    	// only power units can be picked.
		    	if( activity.equals("IFTA-Vehicle") && applicationUtil.getNonPowerUnits(null).contains(cur.getString(15))){
		    		
		    	} else {
		    		// Share_Origin is read only when the column exists; a null value counts as not
		    		// shared.
		    		if (cur.getColumnIndex("Share_Origin") > (-1)) {
				        sharedOrigin = cur.getString(cur.getColumnIndex("Share_Origin"));
				        if (sharedOrigin == null) {
				         sharedOrigin = "";
				        }
				       }
		    		// A row is kept only when it has no share origin and either its owner equals
		    		// the "OWNER " setting or its MWEditAccess value contains that setting.
		    		if ((getSetting("OWNER ", "").equals(
						     cur.getString(cur.getColumnIndex("owner"))) && (sharedOrigin.equals("")))
						     || (cur.getString(cur.getColumnIndex("MWEditAccess")).contains(getSetting("OWNER ", "")) && (sharedOrigin.equals("")))) {
		    			
		    			// Mixes fixed column positions (0, 2, 15–18) with named lookups; the
		    			// positions assume the Vehicle table's column order.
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
		    			// Rows the user does not own were admitted through MWEditAccess; they are
		    			// marked sharedImage "1" and carry the subscription source.
		    			if ((getSetting("OWNER ", "").equals(cur
		    					.getString(cur.getColumnIndex("owner")))) ) {
		    				map.put("sharedImage", "0");
		    			} else {
		    				
		    					map.put("sharedImage","1");
		    	
		    				map.put("subsSource",getSetting("Subscriptionsource", ""));
		    			}
		    			entriesList.add(map);
		    		}
		    	}

		     cur.moveToNext();
		     }
		     listView = (ListView) view.findViewById(R.id.listview);
			  
		  // True when the host layout has the article_fragment pane, which the adapter uses for
		  // its row layout.
		  boolean mLayout = getActivity().findViewById(R.id.article_fragment) != null;
		  
		  adapter = new EntryAdapter(getActivity()
		    .getApplicationContext(),
		    entriesList, ScreenUtil.getScreenInches(getActivity()),ScreenUtil.getScreenDPI(getActivity()),mLayout);
		  listView.setAdapter(adapter);
		  
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 @Override
		  public void onItemClick(AdapterView<?> parent, final View view,int position, long id) 
		  {
		 parent.getSelectedItemId();
		 HashMap<String, String> map = new HashMap<String, String>();
		 map = entriesList.get(position);	//getting the list item with its click
		  
		 if(activity.equals("IDDLInspectionFailure")){
		 
		 } else {
			 
		 	// The duplicate check is a substring test on the whole list's text, so a uuid found
		 	// anywhere in any entry counts as already selected.
		 	if(VehicleUUID.toString().contains( map.get("uuid"))){
		 		Toast.makeText(getActivity(), "Vehicle already selected.", Toast.LENGTH_SHORT).show();
		 	}
		 	else {
		 		
		 		// In inspection and IFTA modes, a non-empty index replaces the entry at that
		 		// position, for example index "1" overwrites the second entry; otherwise the entry
		 		// is appended.
		 		if(activity.equals("IDDLInspection") || activity.equals("IFTA")){
		 			if(index != null && !index.equals("")){
		 				VehicleUUID.set(Integer.parseInt(index), map.get("vehicletype")+" ="+map.get("uuid")+"="+map.get("vehiclename")+" ="+map.get("numplate")+" ");
		 			} else
			 			VehicleUUID.add(map.get("vehicletype")+" ="+map.get("uuid")+"="+map.get("vehiclename")+" ="+map.get("numplate")+" ");
		 		}
		 		else
		 			VehicleUUID.add(map.get("vehicletype")+" ="+map.get("uuid")+"="+map.get("vehiclename")+" ="+map.get("numplate")+" ");
		 	}
		 }
		 
			// IFTA modes go back to IFTA keyed by linkuuid. Failure mode leaves VehicleUUID
			// unchanged and instead copies the name and plate into the "Equipment Name" and
			// "Vehicle ID" fields, passing the picked uuid as the link. Every other mode returns
			// to IDDLInspection.
			if(activity.equals("IFTA") || activity.equals("IFTA-Vehicle"))
				click.fieldBackClcik("IFTA", linkuuid, fields,fieldsmultimedia,VehicleUUID,linkuuid,returnActivity,"",exttype,listItem,"", "","", action);
			else{
				if(activity.equals("IDDLInspectionFailure")){
					
					// fill the failure fields from the selected vehicle
					String uuidVehicleReceived= map.get("uuid");
					for(int i = 0; i< fields.size();i++){
						
						if (fields.get(i).name.equals("Equipment Name")) {
							fields.get(i).setVal(map.get("vehiclename"));
						} else if (fields.get(i).name.equals("Vehicle ID")) {
							fields.get(i).setVal(map.get("numplate"));
						}
					}
					click.fieldBackClcik(activity, uuid, fields,fieldsmultimedia,VehicleUUID,uuidVehicleReceived,returnActivity,"",exttype,listItem,insUuid,"",map.get("numplate"), action);
				}
				else 
					click.fieldBackClcik("IDDLInspection", linkuuid, fields,fieldsmultimedia,VehicleUUID,linkuuid,"IDDLInspection","","","","","","", action);
			}
		  	
		 }
		  });
		 }
		
		
		 @Override
		 public void onDestroy() {
		  super.onDestroy();
		  getActivity().unregisterReceiver(dialogreceiver);

		 }

		 /**
		  * On a dialogupdater broadcast, refreshes only after a list has been built, then rebuilds
		  * it with getVehiclesList. If the inspection lookup flags are set, it selects the vehicle
		  * matching the stored vin, name and plate.
		  */
		 public class DialogReceiver extends BroadcastReceiver {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		   if (adapter != null) {
		    adapter.notifyDataSetChanged();
		    listView.invalidateViews();
		    
		    getVehiclesList();
		    
		    if (getSetting("dialogpopup", "").equalsIgnoreCase("inspections") && (getSetting("inspectionVehiclepopup", "").equals("true")) ) {
				// The flags are removed before the lookup, so each request is handled only once,
				// even when no vehicle matches.
				removeSetting("dialogpopup");
				removeSetting("inspectionVehiclepopup");
				
				if(checkTable("Vehicle")){
					
					String vin = getSetting("Ins_vin", "");
					String equipNumber = getSetting("Ins_equipNumber", "");
					String licensePlate = getSetting("Ins_licensePlate", "");

					String vehName="";
					String vehType="";
					String vehLicensePlate="";
					String uuidVehicleReceived = "";

					try {
						// Only the first matching row is used; if nothing matches,
						// uuidVehicleReceived stays empty.
						Cursor cur = dbAdapter.rawQuery("SELECT uuid, Type, Name, License_Plates FROM Vehicle WHERE deleted != 1 AND vin = ? AND Name = ?"
										+ " AND License_Plates = ?", new String[] { vin, equipNumber, licensePlate });

						cur.moveToFirst();
						if (cur.getCount() > 0) {
							uuidVehicleReceived = cur.getString(cur
									.getColumnIndex("uuid"));
							vehType = cur.getString(cur
									.getColumnIndex("Type"));
							vehName = cur.getString(cur
									.getColumnIndex("Name"));
							vehLicensePlate = cur.getString(cur
									.getColumnIndex("License_Plates"));
						}
						cur.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}

					
					
				// An empty stored vin ends the handling silently, and a vin with no match shows a
				// toast; only a match changes VehicleUUID.
				if (!TextUtils.isEmpty(vin)) {
					if (TextUtils.isEmpty(uuidVehicleReceived)) {
						ToastUtil.ToastShort(context, "Vehicle Not Found.");
					} else {
				// The same add-or-replace rule as a row click, except the index applies in
				// IDDLInspection and IFTA-Vehicle modes rather than IDDLInspection and IFTA.
				if(activity.equals("IDDLInspection") || activity.equals("IFTA-Vehicle")){
					if(index != null && !index.equals("")){
		 				VehicleUUID.set(Integer.parseInt(index), vehType+" ="+uuidVehicleReceived+"="+vehName+" ="+vehLicensePlate+" ");
		 			} else
			 			VehicleUUID.add(vehType+" ="+uuidVehicleReceived+"="+vehName+" ="+vehLicensePlate+" ");
				}
		 		else
		 			VehicleUUID.add(vehType+" ="+uuidVehicleReceived+"="+vehName+" ="+vehLicensePlate+" ");
				
				if(activity.equals("IFTA-Vehicle"))
					activity = "IFTA"; 
				
					
			click.fieldBackClcik(activity, linkuuid, fields,fieldsmultimedia,VehicleUUID,linkuuid,activity,"","","","","","" ,action);
				
				
		 			// The lookup values are cleared only after a successful match; vehiclePopUp is
		 			// cleared only in IDDLInspection mode.
		 			removeSetting("Ins_licensePlate");
					removeSetting("Ins_vin");
					removeSetting("Ins_equipNumber");
					if(activity.equals("IDDLInspection"))
						removeSetting("vehiclePopUp");
						
					}
			}	
			}
				}
		    
		   }
		  }
		 }
	
}
