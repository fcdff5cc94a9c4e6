/*
 * Fragment that shows the stored choices for one selected field, grouped by admin, and writes the
 * tapped choice back into the field list. onCreateView reads the field list and the index of the
 * field being edited from its arguments. For DriverLog or Expense it fills adminDataMap from a
 * database table named after that field. createViewFromMap then builds one header per admin and
 * one tappable row per choice. The host activity must implement both FieldFragment.FieldListener
 * and LogEntryFragment.FieldClickInterface: the back button and row taps return through
 * fieldBackClcik, the add-new button goes to onFieldClicked, each receiving the fields list and
 * the other context values.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AttributeListDetailFragment extends Common{
	String type , exttype , attname ,attval ,attvalue,getValue,index,action;
	/**
	 * Maps each admin name to its merged, de-duplicated list of choices; it is rebuilt on each
	 * onCreateView and read only by createViewFromMap.
	 */
	HashMap<String,ArrayList<String>> adminDataMap;
	private ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String LicensePlate = "";
	String uuid = "",activity = "",ReturnActivity = "",linkuuid = "",act = "";
	FieldFragment.FieldListener click;
	LogEntryFragment.FieldClickInterface changeClick;
	IDDLDbAdapter dbAdapter;
	ListAdapter listAdapter;
	ListView lv;
	View view =null;
	Button addNewBtn,backBtn;
	TextView titleText;
	Field fieldObj;
	
	/**
	 * Never assigned here, so it is passed as an empty string to both callbacks, like act and
	 * LicensePlate.
	 */
	String insUuid = "";
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// Both casts throw ClassCastException unless the host activity implements both listener
		// interfaces.
		click = (FieldFragment.FieldListener)a;
		changeClick = (LogEntryFragment.FieldClickInterface)a;
	}
	/**
	 * Set from the active ruleset; decides whether choosing "Riding as Passenger" tags the first
	 * field's value.
	 */
	boolean ridingAsPassengerAllowed = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.ifta_sum, container, false);
		Bundle b = getArguments();
		attval =b.getString("attval");
		exttype=b.getString("exttype");
		type =b.getString("type");
		activity =  b.getString("activity");
		index = b.getString("Index");
		fields = b.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = b.getString("uuid");
		action = b.getString("action");
		
		linkuuid = b.getString("LINK-UUID");
		ReturnActivity = b.getString("LINK-Activity");
		VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
		// index is a string argument; it must parse as an int and be a valid position in fields,
		// otherwise this throws before the view is built.
		fieldObj = fields.get(Integer.parseInt(index));
		
		dbAdapter = IDDLDbAdapter.getInstance(getActivity());

		try{
			String rule = getSetting("rule","");
			String rulename = getSetting("rulename","");
			// An empty rule setting is replaced by "us_standard" and stored before the ruleset is
			// loaded; any failure in this block leaves ridingAsPassengerAllowed false.
			if(rule.equals("")){
				setSetting("rule", "us_standard");
				rule = getSetting("rule","");
			}

			RulesetInfo rulesetInfo = RulesetInfo.getInstance(rulename,rule,getActivity());

			ridingAsPassengerAllowed = rulesetInfo.isRidingAsPassengerExceptionAllowed();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		addNewBtn = (Button)view.findViewById(R.id.addNewBtn);
		backBtn = (Button)view.findViewById(R.id.backdone);
		
		titleText = (TextView)view.findViewById(R.id.entriestitle);
		
		view.findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
		view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
		
		titleText.setText(fieldObj.name);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("Back");
		
		
		LinearLayout layoutContainer = (LinearLayout)view.findViewById(R.id.containerLayout);
		layoutContainer.removeAllViews();
		
		adminDataMap = new HashMap<String,ArrayList<String>>();
		
		if(activity.equals("DriverLog") || activity.equals("Expense")){
			try{
				// The table is named after the field with spaces turned into underscores, e.g. a
				// field "Trailer Type" reads table Trailer_Type; "Category" is mapped to
				// Expense_Category instead.
				String tableName = fieldObj.name.replaceAll(" ","_");
				if(fieldObj.name.equals("Category")){
					tableName = "Expense_Category";
				}
				if(checkTable(tableName)){
					// Rows marked deleted and rows missing Entries or Admin are excluded; ordering
					// is by the raw Entries text.
					String query = "SELECT Entries, Admin, AllowCreateNew FROM "+tableName+" WHERE deleted != 1 AND Entries IS NOT NULL AND Admin IS NOT NULL ORDER BY Entries ASC";
					Cursor c = dbAdapter.rawQuery(query, null);
					if(c != null){
						c.moveToFirst();
			            while (!c.isAfterLast()) {
			            	String entries = "";
			            	String admin = "";
			            			            	
			            	if(!c.isNull(c.getColumnIndex("Entries"))){
				                entries = c.getString(c.getColumnIndex("Entries"));				                
				                
				                admin = c.getString(c.getColumnIndex("Admin"));				                
				                
				                ArrayList <String>entriesList = new ArrayList<String>();
				                
				                // Several rows may share an admin, so their choices are appended
				                // to the list already stored for that admin.
				                if(adminDataMap.containsKey(admin)){
				                	entriesList = adminDataMap.get(admin);
				                }
				                
								try {
									// Entries holds a JSON array; a row whose text is not valid
									// JSON contributes nothing but does not stop the loop.
									JSONArray arrEntries = new JSONArray(entries);
									
									int count = arrEntries.length();
									
									if(count > 0){
										for(int i=0;i< count;i++){
											// Duplicates are dropped by string value, so the first
											// occurrence keeps its position.
											if(!entriesList.contains(arrEntries.get(i).toString())){
												entriesList.add(arrEntries.get(i).toString());
											}
										}
									}								
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// Admins without any choice are never put in the map, so they get
								// no header.
								if(entriesList.size() > 0){
									adminDataMap.put(admin, entriesList);
								}
			            	}
			            	
			            	// One row with AllowCreateNew equal to 1 is enough to show the add-new
			            	// button; nothing here hides it again.
			            	if(!c.isNull(c.getColumnIndex("AllowCreateNew")) && c.getInt(c.getColumnIndex("AllowCreateNew")) == 1){
			            		addNewBtn.setVisibility(View.VISIBLE);
			    			}
			                c.moveToNext(); 
			            }
			            
			            c.close();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// Runs for other activities or a missing table too; the map is then empty and the
		// container stays blank.
		createViewFromMap();


	
	backBtn.setOnClickListener(new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
				// Returns with the field list as it is, passing an empty string in the same
				// position the row tap uses.
				click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);

		}
	});	
	
	addNewBtn.setOnClickListener(new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
		}
	});
	return view;
	} 

		/**
		 * Rebuilds the container from adminDataMap; as it is a HashMap, the admin groups may
		 * appear in any order.
		 */
		private void createViewFromMap(){

			LinearLayout layoutContainer = (LinearLayout)view.findViewById(R.id.containerLayout);

			layoutContainer.removeAllViews();

			if(adminDataMap != null && adminDataMap.size()>0){
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				for (Map.Entry<String, ArrayList<String>> entry : adminDataMap.entrySet()) {
					final String key = entry.getKey();
					ArrayList<String> value = entry.getValue();

					LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutparams.setMargins(10, 20, 0, 5);

					String admin = key;

					// Only the text before the first "-" is shown, trimmed: an admin key "North -
					// 12" is shown as "Admin: North".
					if(admin.indexOf("-") != -1){
						int index = admin.indexOf("-");
						admin = admin.substring(0,index).trim();
					}

					TextView tv_key = new TextView(getActivity());
					tv_key.setText("Admin: "+admin);
					tv_key.setLayoutParams(layoutparams);
					tv_key.setTextColor(Color.BLACK);

					layoutContainer.addView(tv_key);

					for(final String entryVal : value){

						View dynamiclayout = inflater.inflate(R.layout.dynamiclayoutdetail,null);

						TextView tv_title = (TextView) dynamiclayout.findViewById(R.id.atitle);
						final TextView tv_value = (TextView)dynamiclayout.findViewById(R.id.attvalue);
						TextView tv_link = (TextView)dynamiclayout.findViewById(R.id.exp_link);
						ImageView imageview_addEvent = (ImageView) dynamiclayout.findViewById(R.id.editimage);
						tv_title.setText(entryVal);
						tv_title.setTextColor(Color.BLACK);
						// INVISIBLE keeps the space of the value and link views in the row, while
						// the edit icon is GONE and takes none.
						tv_value.setVisibility(View.INVISIBLE);
						tv_link.setVisibility(View.INVISIBLE);
						imageview_addEvent.setVisibility(View.GONE);

						dynamiclayout.setOnClickListener(new View.OnClickListener() {			
							@Override
							public void onClick(View v) {


								Field fieldsObj = new Field();

								// The Field at index is changed in place, so the same fields list
								// passed back carries the chosen value.
								fieldsObj = fields.get(Integer.parseInt(index));

								fieldsObj.val = entryVal;

								fields.set(Integer.parseInt(index), fieldsObj);

								// Remove Status sub fix during selection of other options

								Field fieldsObj1 = fields.get(0);
								// The first field's value is then adjusted according to the
								// choice.
								String value = fieldsObj1.val;
								// With the exception allowed, choosing "Riding as Passenger"
								// appends " - Passenger" once, e.g. "Off Duty" becomes "Off Duty -
								// Passenger", and choosing it again leaves that unchanged.
								if(ridingAsPassengerAllowed && entryVal.equals("Riding as Passenger")) {
									value = value.endsWith(" - Passenger") ? value : fields.get(0).val+" - Passenger";
								} else if(!entryVal.equals("Riding as Passenger")){
									if(value.contains("Off Duty")){
										value = "Off Duty";
									} else if(value.contains("Sleeper Berth")){
										value = "Sleeper Berth";
									}
								}
								fieldsObj1.val= value;

								fields.set(0, fieldsObj1);

								// The updated list goes back through the same callback as the back
								// button.
								click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
											

							}
						});

						layoutContainer.addView(dynamiclayout);
					}
				}
			}
		}
	
}
