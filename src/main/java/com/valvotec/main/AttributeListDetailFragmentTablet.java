/*
 * Shows a non-cancelable dialog that lists the selectable entries for one field, grouped under an
 * admin header, and writes the chosen entry back into the caller's field list. onAttach binds the
 * host activity to two listener interfaces. onCreateDialog then inflates the layout, reads the
 * arguments, looks up the ruleset, loads entries from a database table derived from the field name
 * into adminDataMap, and createViewFromMap turns that map into clickable rows. A pick updates the
 * field at index and possibly field 0, then returns the whole list through the host's
 * fieldBackClcik. The Add New button instead forwards the unchanged state to onFieldClicked.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AttributeListDetailFragmentTablet extends DialogFragment{
	
	String attname,attvalue;
	String type;
	String attval;
	String exttype;
	String action;
	String index;
	
	String getValue;
	Field fieldObj;
	private ArrayList<Field> fields=new ArrayList<Field>(); 
	ArrayList<Field> fieldsmultimedia=new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>(); 
	
	ListAdapter listAdapter;
	Context context;
	String LicensePlate="";
	
	
	String act = "";
	String insUuid = "";
	String uuid = "";
	String activity="";
	String ReturnActivity="";
	String linkuuid="";
	
	Button addNewBtn, backBtn;
	ListView lv;
	Dialog dialog;
	
	TextView titleText;
	
	ApplicationUtil appUtil;
	IDDLDbAdapter dbAdapter;
	/**
	 * Keyed by the raw Admin column value; each value is a de-duplicated list of entry strings. It
	 * is filled in onCreateDialog and read only by createViewFromMap.
	 */
	HashMap<String, ArrayList<String>> adminDataMap;
	
	/**
	 * Stays false unless the ruleset lookup succeeds and allows the exception. When true, picking
	 * "Riding as Passenger" adds a " - Passenger" suffix to field 0.
	 */
	boolean ridingAsPassengerAllowed = false;
	 
	FieldFragment.FieldListener click;
	ChangeFragment.ChangeListener cClick;
	
	View view=null;
	
	LogEntryFragment.FieldClickInterface changeClick;
	
	/**
	 * Builds a separate instance and does not use the receiver. Being non-cancelable, the dialog
	 * ignores the back key and outside taps, so it closes only through its own buttons or a row
	 * click.
	 */
	public AttributeListDetailFragmentTablet newInstace(){
		AttributeListDetailFragmentTablet fragment=new AttributeListDetailFragmentTablet();
		fragment.setCancelable(false);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement both interfaces; otherwise these casts throw ClassCastException
		// during attach.
		click =(FieldFragment.FieldListener) activity;
		changeClick = (LogEntryFragment.FieldClickInterface) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView assigns the view field, and every findViewById call below depends on it,
		// so this call must come before them.
		builder.setView(getContentView());
		Bundle bundle = getArguments();
		attval = bundle.getString("attval");
		exttype  = bundle.getString("exttype");
		type  = bundle.getString("type");
		activity = bundle.getString("activity");
		index = bundle.getString("Index");
		fields =bundle.getParcelableArrayList("FIELDS-KEYS"); 
		fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = bundle.getString("uuid");
		action = bundle.getString("action");
		linkuuid = bundle.getString("LINK-UUID");
		ReturnActivity = bundle.getString("LINK-Activity");
		VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");
		
		// Index arrives as a string. A non-numeric value throws NumberFormatException here, and
		// the selected field supplies both the dialog title and the table name.
		fieldObj = fields.get(Integer.parseInt(index));
		
		dbAdapter = IDDLDbAdapter.getInstance(getActivity() );
		
		try {
			String rule = appUtil.getSetting(context, "rule", "");
			// An empty rule setting is replaced with "us_standard", saved, and read back, so the
			// ruleset lookup always gets a non-empty rule.
			if(rule.equals("")){
				appUtil.setSetting(context, "rule", "us_standard");
				rule = appUtil.getSetting( context, "rule", "");
			} 
			
			String rulename = appUtil.getSetting(context,"rulename","");
			RulesetInfo rIn = RulesetInfo.getInstance(rulename, rule, getActivity());
			// Any failure in the ruleset lookup is only printed, which leaves the passenger
			// exception disabled.
			ridingAsPassengerAllowed = rIn.isRidingAsPassengerExceptionAllowed();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		addNewBtn = (Button) view.findViewById(R.id.addNewBtn);
		backBtn = (Button) view.findViewById(R.id.backdone);
		titleText = (TextView) view.findViewById(R.id.entriestitle);
		
		view.findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
		view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);

		titleText.setText(fieldObj.name);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("Back");
				
		((LinearLayout)view.findViewById(R.id.containerLayout)).removeAllViews();
		
		adminDataMap = new HashMap<String, ArrayList<String>>();
				
		// Entries load only for these two activities; for any other activity the map stays empty
		// and the list area is blank.
		if(activity.equals("DriverLog") || activity.equals("Expense")){
			try {
				// The table name is the field name with spaces turned into underscores, so "Trip
				// Purpose" becomes "Trip_Purpose". The name "Category" maps to "Expense_Category"
				// instead.
				String tableName = fieldObj.name.replaceAll(" ", "_");
				if(fieldObj.name.equals("Category")){
					tableName = "Expense_Category";
				}
				
				// The table name is concatenated into the SQL, so its existence is checked first.
				// A missing table means no entries and no Add New button, instead of a query
				// error.
				if(checkTable(tableName)){
					Cursor cursor = dbAdapter.rawQuery("SELECT Entries, Admin, AllowCreateNew FROM " +tableName+ 
							" WHERE deleted != 1 AND Entries IS NOT NULL AND Admin IS NOT NULL ORDER BY Entries ASC", null);
					if(cursor != null){
						cursor.moveToFirst();
						while (!cursor.isAfterLast()){
							if(!cursor.isNull(cursor.getColumnIndex("Entries")))
							{
								String admStr = cursor.getString(cursor.getColumnIndex("Admin"));
								
								ArrayList<String> entrList = new ArrayList<String>();
								
								// Rows that share an Admin value merge into one list; an entry
								// repeated across those rows is kept only once.
								if(adminDataMap.containsKey(admStr)){
									entrList = adminDataMap.get(admStr);
								}
								
								try {
									// The Entries column holds a JSON array, and each element is
									// added as a string. A row with malformed JSON is printed and
									// skipped, and the loop moves on to the next row.
									JSONArray entriesJsonArr = new JSONArray(cursor.getString(cursor.getColumnIndex("Entries")));						
									
									int arrCount = entriesJsonArr.length();
									if(arrCount > 0){
										for (int i = 0; i < arrCount; i++) {
											if(!entrList.contains(entriesJsonArr.get(i).toString()))
												entrList.add(entriesJsonArr.get(i).toString());
										}
									}	
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// An admin whose rows produced no entries gets no map key, and so
								// no header.
								if(entrList.size() > 0){
									adminDataMap.put(admStr, entrList);
								}
							}
							
							// One row with AllowCreateNew equal to 1 is enough to show the Add New
							// button. Otherwise the button keeps whatever visibility the layout
							// gives it.
							if(!cursor.isNull(cursor.getColumnIndex("AllowCreateNew")) && cursor.getInt(cursor.getColumnIndex("AllowCreateNew")) == 1){
								addNewBtn.setVisibility(View.VISIBLE);
							}
							
							cursor.moveToNext();
						}
						
						cursor.close();
					}
				}			
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		createViewFromMap();
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The dialog field is assigned when the builder creates the dialog below, which
				// happens before any click can reach this handler.
				dialog.dismiss();
			}
		});
		
		addNewBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				// insUuid, act and LicensePlate are never read from the arguments in this class,
				// so they pass their empty defaults.
				changeClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID,linkuuid,ReturnActivity,index,exttype,"",insUuid, act, LicensePlate,action);

				dialog.dismiss();
			}
		});
		
		dialog = builder.create();
		return dialog;
	}
	
    public View getContentView()
    {
    	view =  getActivity().getLayoutInflater().inflate(R.layout.ifta_sum, null);
    	return view;
    }
    
    /**
     * onStart and onStop move the shared GlobalData.appvisibility counter by one in opposite
     * directions, so a full start/stop cycle leaves it unchanged.
     */
    public void onStart() {
		super.onStart();
		Log.d("onStart ","called");
		GlobalData.appvisibility+=1;
	}

	public void onStop() {
		super.onStop();
		Log.d("onstop","called");
		GlobalData.appvisibility-=1;
	}
	
	/**
	 * Admin groups appear in HashMap iteration order, not in a sorted order. Entries within a
	 * group keep the Entries ASC order from the query.
	 */
	private void createViewFromMap(){
	
		LinearLayout containerLayout = (LinearLayout)view.findViewById(R.id.containerLayout); 
		containerLayout.removeAllViews();
		if(adminDataMap != null && adminDataMap.size() > 0)
		{
			LinearLayout.LayoutParams lparam;
			
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for(Map.Entry<String,  ArrayList<String>> entry: adminDataMap.entrySet()){
				String key = entry.getKey();
				ArrayList<String> valuesList = entry.getValue();
				lparam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lparam.setMargins(10, 20, 0, 5);//parameters are left, top, right, bottom
				// Only the text before the first hyphen is shown, so an admin stored as "North -
				// Yard" displays as "Admin: North".
				if(key.indexOf("-") != -1)
				{
					key = key.substring(0, key.indexOf("-")).trim(); 
				}
				TextView tv = new TextView(getActivity());
				tv.setText("Admin: "+key);
				tv.setLayoutParams(lparam);
				tv.setTextColor(Color.BLACK);
				containerLayout.addView(tv);
				
				for(final String entryVal : valuesList){

					View child = null;
					child = inflater.inflate(R.layout.dynamiclayoutdetail, null);
					
					TextView attrtv =(TextView) child.findViewById(R.id.atitle);
					attrtv.setText(entryVal);
					attrtv.setTextColor(Color.BLACK);
					
					TextView valuetv = (TextView) child.findViewById(R.id.attvalue);
					valuetv.setVisibility(View.INVISIBLE);
					
					TextView linktv = (TextView) child.findViewById(R.id.exp_link);
					linktv.setVisibility(View.INVISIBLE);
					
					ImageView imag = (ImageView) child.findViewById(R.id.editimage);
					imag.setVisibility(View.GONE);
					
					child.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Field f=new Field();
							
							// The chosen entry is written into the field at index. The fields list
							// is modified in place, and that same list is then returned to the
							// host.
							f = fields.get(Integer.parseInt(index));
				        	f.val = entryVal;
				        	
				        	fields.set(Integer.parseInt(index), f);
				     
							// Field 0 is treated as the parent status, and its value is rewritten
							// according to the chosen entry.
							Field obfield  = fields.get(0);
							
							String parentvalue = obfield.val;
					        	
					        	// With the exception allowed, "Riding as Passenger" turns "Off
					        	// Duty" into "Off Duty - Passenger", and the suffix is added only
					        	// once. Any other entry collapses "Off Duty - Passenger" back to
					        	// "Off Duty", and does the same for Sleeper Berth. Picking "Riding
					        	// as Passenger" when the exception is not allowed leaves field 0
					        	// unchanged.
					        	if(ridingAsPassengerAllowed && entryVal.equals("Riding as Passenger")){
									if(!parentvalue.endsWith(" - Passenger")){
										parentvalue = fields.get(0).val+" - Passenger";
									}
					    			
					         	} else if(!entryVal.equals("Riding as Passenger")){
									if(parentvalue.contains("Off Duty")){
										parentvalue = "Off Duty";
									}else if(parentvalue.contains("Sleeper Berth")){
										parentvalue = "Sleeper Berth";
									}
								}
								
					         	obfield.val = parentvalue;
					         	
					         	fields.set(0, obfield);
					        	
					        	click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID,linkuuid,ReturnActivity,index,exttype,"",insUuid, act, LicensePlate,action);
								dialog.dismiss();	  
							
						}
					});
					containerLayout.addView(child);
				}
			}

		}
	}
	
	/**
	 * Looks the name up in sqlite_master and closes the cursor on both the found and the not-found
	 * paths before returning.
	 */
	private boolean checkTable(String tableName) {
		Cursor mCursor = dbAdapter.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] { tableName });
		if (mCursor.getCount() != 0) {
			if(!mCursor.isClosed()){
				mCursor.close();
			}
			
			return true;
		}

		if(!mCursor.isClosed()){
			mCursor.close();
		}
		return false;
	}
}
