/*
 * Shows telemetry records owned by an admin account in a dialog that back and outside touches
 * cannot close, grouped under the local vehicles whose VIN they carry, and lets the user check
 * records and send them as claimed or rejected. On every resume, and on the sync button,
 * GetAdminOwnedTelemetryRecords fetches the list; its onPostExecute replaces childDataMap and
 * _listDataHeader and calls createMapDataFromResponse to refill them and bind a fresh
 * ExpandableListAdapter. Tapping a row flips that ChildItemData's selection and the group's
 * all-selected flag. AssignTelemetryRecords later reads those flags back through m_adapter, posts
 * them, and rebuilds the list from the reply the same way.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignTelemetryFragmentTablet extends DialogFragment
{
    Context context;
    IDDLDbAdapter dbAdapter;
    ApplicationUtil appUtil;
    
    Dialog dialog;
    View view = null;
    JSONObject telemetryJsonObj = null;
    
    HashMap<String, ArrayList<JSONObject>> telemetryDataMap = new HashMap<String, ArrayList<JSONObject>>();
    /**
     * Group title ("Name, VIN") to its rows; the same string is the GroupHeaderData title, which
     * is how the click handler finds a group's rows again.
     */
    HashMap<String, List<ChildItemData>> childDataMap = new HashMap<String, List<ChildItemData>>();
    private List<GroupHeaderData> _listDataHeader = new ArrayList<GroupHeaderData>();
    /**
     * Set only in createMapDataFromResponse, so it stays null until the first reply has been
     * parsed.
     */
    ExpandableListAdapter m_adapter;
    
    /**
     * Read from settings in onCreateDialog and passed to every task; driverTimeZone is the zone
     * record dates are shown in.
     */
    String source = "", password = "", driverTimeZone = "";
    
    ArrayList<Item> items = new ArrayList<AssignTelemetryFragmentTablet.Item>();
    ExpandableListView listView = null;
    
    
    /**
     * Creates a separate fragment rather than configuring this one; setCancelable(false) keeps
     * back and outside touches from closing it, leaving the back/done button as the way out.
     */
    public AssignTelemetryFragmentTablet newInstance() {
    	AssignTelemetryFragmentTablet fragmentDialog = new AssignTelemetryFragmentTablet();
        fragmentDialog.setCancelable(false);
        return fragmentDialog;
    }
    
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        
        // A portrait screen is switched to landscape on the hosting activity, not just this
        // dialog.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        
        dbAdapter = IDDLDbAdapter.getInstance(activity);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The application context outlives the activity and is what the background tasks and
    	// settings calls use.
    	context = getActivity().getApplicationContext();
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView also stores the inflated layout in view, which every findViewById below
		// depends on, so it must run first.
		builder.setView(getContentView());
        
        listView = (ExpandableListView) view.findViewById(R.id.listView_main);
        
        view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
        
    	appUtil = new ApplicationUtil(context);
        source = appUtil.getSetting(context, "SOURCE", "");
        password = appUtil.getSetting(context, "PASSWORD", "");
        
        Common common = new Common();
        String currentTimeZone = appUtil.getSetting(context, "ZoneID", "GMT");
        // Spaces become underscores before lookup; an unset setting falls back to "GMT".
        driverTimeZone = common.getTimeZoneId(currentTimeZone.replace(" ", "_"));
        
        // Binds an adapter over the still-empty collections so the list has one before the first
        // load returns.
        ExpandableListAdapter adapter = new ExpandableListAdapter(context, _listDataHeader, childDataMap);
        listView.setAdapter(adapter);

        // Back/done button closes the dialog
        view.findViewById(R.id.backdone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Sync button reloads the telemetry records
        view.findViewById(R.id.syncBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPostExecute of the new task swaps childDataMap and _listDataHeader for fresh
                // empty collections before the response is parsed.
                listView.invalidateViews();
                new GetAdminOwnedTelemetryRecords().execute(source, password);
            }
        });

        // Assign button claims the selected records
        view.findViewById(R.id.assignBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The third argument becomes the "Remove" value of each posted record: "0" here,
                // "1" for not-mine.
                new AssignTelemetryRecords().execute(source, password, "0");
            }
        });

        // Not-mine button rejects the selected records
        view.findViewById(R.id.notMineBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AssignTelemetryRecords().execute(source, password, "1");
            }
        });

		// Create the AlertDialog object and return it
        dialog = builder.create();
		return dialog;
    }
    
    
    public View getContentView()
	{
		view = getActivity().getLayoutInflater().inflate(R.layout.assign_telemetry, null);
		return view;
	}
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
       	// Takes down a HUD a task may still be showing, so it does not outlive the dialog.
       	MWProgressHUD.dismiss();
    }
    
    
    @Override
	public void onResume()
	{
		super.onResume();
		
		// Runs on every resume, so returning to the dialog reloads the list with the credentials
		// read in onCreateDialog.
		new GetAdminOwnedTelemetryRecords().execute(source, password);
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	
	@Override
    public void onStop() {
        super.onStop();
    }
	
	
	/**
	 * Rebuilds the groups by crossing local vehicles with the reply's "telemetryRecords": for each
	 * vehicle row every record is checked, and a record whose "Vehicle VIN" value equals that
	 * vehicle's VIN joins its group. For example, vehicle "Truck 7" with VIN "1ABC" gets header
	 * "Truck 7, 1ABC" and a row such as "Type, Mar 04 3:15 PM". It then binds a new adapter and
	 * reattaches the row click listener.
	 */
	private void createMapDataFromResponse(String response)
    {
    	try 
    	{
			telemetryJsonObj = new JSONObject(response);
			
			JSONArray telemetryArr = telemetryJsonObj.getJSONArray("telemetryRecords");
			
			// Records carrying the default VIN from settings are left out even when a local
			// vehicle has that VIN.
			String vinToExclude = appUtil.getDefaultBBVIN(context);
			
			Common common = new Common();
			// Only vehicles that are not deleted, not of the types listed as non-power units, and
			// whose MWEditAccess contains the stored owner value; single quotes are doubled so the
			// value stays inside the SQL literal.
			Cursor vehicleCursor = common.select("Name, VIN", "Vehicle", "WHERE deleted != 1" + 
								" AND Type NOT IN (" + appUtil.getNonPowerUnitsAsString(null) +
								") AND MWEditAccess LIKE '%" + appUtil.getSetting(context, "OWNER ", "").replace("'", "''") + "%'");
			
			while (!vehicleCursor.isAfterLast()) 
			{
				String vehicleVIN = vehicleCursor.getString(vehicleCursor.getColumnIndex("VIN"));
				String name = vehicleCursor.getString(vehicleCursor.getColumnIndex("Name"));
				
				for (int i = 0; i < telemetryArr.length(); i++) 
				{
					JSONObject jsonObj = (JSONObject) telemetryArr.get(i);
					
					String telemetryVehicleVIN = "";
					// A record without "Vehicle VIN" keeps "" and so only matches a vehicle whose
					// VIN is empty.
					if (jsonObj.has("Vehicle VIN")) {
						JSONObject vinObj = jsonObj.getJSONObject("Vehicle VIN");
						telemetryVehicleVIN = vinObj.getString("value");
					}
					
					if (!telemetryVehicleVIN.equals(vinToExclude) && telemetryVehicleVIN.equals(vehicleVIN)) {
						String header = name + ", " + vehicleVIN;
                		
                		String id = jsonObj.getString("_id");
                		JSONObject typeObj = jsonObj.getJSONObject("Type");
                		String type = typeObj.getString("value");
                		JSONObject dateObj = jsonObj.getJSONObject("Date");
                		String date = dateObj.getString("value");
                		
                		// The stored GMT date is shown in the driver's zone with the pattern "MMM
                		// dd h:mm aa".
                		String result = common.convertGMTtoTimeZone(date, "MMM dd h:mm aa", driverTimeZone);
                		
                		String owner = jsonObj.getString("owner");
                		
                		EntryItem listItem = new EntryItem(type + ", " + result, id);
                		items.add(listItem);
                		
                		ChildItemData childItemData = new ChildItemData(id, type + ", " + result, owner, false);
                		List<ChildItemData> childItems = new ArrayList<ChildItemData>();
                		
                		// The first match for a header starts a new list and later ones append to
                		// it, so one vehicle with three matching records yields one group of three
                		// rows.
                		if (childDataMap.containsKey(header)) {
                			childItems = childDataMap.get(header);
                		}
            		 	
                		childItems.add(childItemData);
                		
                		childDataMap.put(header, childItems);
					}
				}
				vehicleCursor.moveToNext();
			}

			if (childDataMap != null && childDataMap.size() > 0) 
        	{
        		Set<String> keySet = childDataMap.keySet();
        		// HashMap key order decides the group order, so groups need not follow the
        		// cursor's vehicle order.
        		for (String key : keySet) 
        		{
        			GroupHeaderData groupHeaderData = new GroupHeaderData(key, false);
            		_listDataHeader.add(groupHeaderData);
        		}
			}
			vehicleCursor.close();
		}
    	catch (Exception e) {
			// A failure part way leaves the groups added so far, and the adapter below is still
			// rebuilt from them.
			e.printStackTrace();
		}
    	 
        m_adapter = new ExpandableListAdapter(context, _listDataHeader, childDataMap);
        listView.setAdapter(m_adapter);

        // Only the first group is expanded, and only when any group exists.
        if (listView.getCount() > 0) {
        	listView.expandGroup(0);
        }
        m_adapter.notifyDataSetChanged();
        
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
        {
			@Override
			public boolean onChildClick(ExpandableListView parent, View childView,
					int groupPos, int childPos, long id) 
			{
				// The checkbox state is flipped by hand and copied into the data object, since
				// that object is what AssignTelemetryRecords reads.
				CheckBox cBox = (CheckBox) childView.findViewById(R.id.lblListItemCheckbox);
				ChildItemData itemData = (ChildItemData) m_adapter.getChild(groupPos, childPos);
				
				cBox.setChecked(!cBox.isChecked());
	            itemData.setSelected(cBox.isChecked());
				
				GroupHeaderData headerData = _listDataHeader.get(groupPos);
				
				List<ChildItemData> childDataList = childDataMap.get(headerData.getTitle());
				
				// The header is marked selected only when every row of its group is selected; one
				// unchecked row clears it.
				boolean isAllSelected = true;
				for (ChildItemData dataObj : childDataList) {
					if (!dataObj.isSelected()) {
						isAllSelected = false;
						break;
					}
				}
				headerData.setSelected(isAllSelected);
				
				m_adapter.notifyDataSetChanged();
				
				// Returning false leaves the click unconsumed.
				return false;
			}
			
		});
    }
	
	
	/**
	 * Loads the records for the stored credentials off the main thread; the body goes into the
	 * response field and the result argument is unused.
	 */
	class GetAdminOwnedTelemetryRecords extends AsyncTask<String, String, String> 
    {
    	/**
    	 * These fields shadow the fragment's own source and password and are filled from the
    	 * execute arguments.
    	 */
    	String source = "", password = "", response = "";
    	
    	@Override
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    		
    		// The HUD is skipped when the fragment has no activity or it is finishing.
    		if(getActivity() != null && !getActivity().isFinishing()) 
    			MWProgressHUD.showProgressHUD(getActivity(), "Working...");
    	}
    	
		@Override
		protected String doInBackground(String... params)
		{
			source = params[0];
    		password = params[1];
    		
            Common common = new Common(); 
            
    		// Offline, or when the call throws, response stays "".
    		if (ConnectionUtil.isConnectedToNetwork(context))
    		{
    			try
    			{
    				 response = common.callGetService(source, password, "adminOwnedTelemetrySync", context);
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    		
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try 
			{
				if (response != null && (!response.equals("") || !response.equals("[]"))) 
				{
					// The fresh collections are assigned on the main thread, so a row tapped while
					// the request runs still reads the lists its adapter shows.
					childDataMap = new HashMap<String, List<ChildItemData>>();
					_listDataHeader = new ArrayList<GroupHeaderData>();
					createMapDataFromResponse(response);
					
					if (m_adapter != null)
					{
						m_adapter.notifyDataSetChanged();
					}
					
					listView.invalidateViews();
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				MWProgressHUD.dismiss();
			}
		}
    }
	
	
	/**
	 * Posts the checked rows, tagged with the claim or reject flag, and rebuilds the list from the
	 * reply.
	 */
	class AssignTelemetryRecords extends AsyncTask<String, String, String> 
    {
    	String source = "", password = "", response = "", remove = "";
    	
    	/**
    	 * One JSON object per selected row across all groups; for example, two checked rows sent
    	 * from the not-mine button give two objects with "Remove" set to "1".
    	 */
    	JSONArray selectedTelemetryRecordsArr = new JSONArray();
    	
    	@Override
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    		
    		if(getActivity() != null && !getActivity().isFinishing()) 
    			MWProgressHUD.showProgressHUD(getActivity(), "Working...");
    	}
    	
		@Override
		protected String doInBackground(String... params)
		{
			source = params[0];
    		password = params[1];
    		remove = params[2];
    		
    		try 
    		{
    			// Reads the selection from the adapter's own map; before any list has been built
    			// m_adapter is null, the exception is caught, and the array stays empty.
    			HashMap<String, List<ChildItemData>> telemetryMap = m_adapter.getChildData();
    			
    			if (telemetryMap != null && telemetryMap.size() > 0) {
    				Set<String> keySet = telemetryMap.keySet();
    				
    				for (String key : keySet) {
    					
    					List<ChildItemData> telemetryDataList = telemetryMap.get(key);
    					
    					for (ChildItemData telemetryItem : telemetryDataList) {
    						
    						if (telemetryItem.isSelected()) {
    							JSONObject jsonObj = new JSONObject();
    							jsonObj.put("Id", telemetryItem.getId());
    							// The row's subitem, filled with the record's "owner" when it was
    							// built, is sent as the owner id.
    							jsonObj.put("ownerUUID", telemetryItem.getSubItem());
    							jsonObj.put("Remove", remove);
    							
    							selectedTelemetryRecordsArr.put(jsonObj);
    						}
    					}
    				}
    			}
			} 
    		catch (Exception e) {
				e.printStackTrace();
			}
    		
    		// Nothing is posted when no row is selected or the device is offline, and response
    		// then stays "".
    		if (selectedTelemetryRecordsArr.length() > 0) {
    			
    			Common common = new Common();
    			
    			if (ConnectionUtil.isConnectedToNetwork(context))
        		{
        			try
        			{
        				 response = common.callPostService(source, password, "adminOwnedTelemetrySync",
        						 						  selectedTelemetryRecordsArr.toString(), context);
        			}
        			catch (Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
			}
    		
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try 
			{
				// Holds for any non-empty reply; an empty one, from no selection, no network or a
				// failed call, takes the toast branch.
				if (response != null && (!response.equals("") || response.equals("[]"))) 
				{
					childDataMap = new HashMap<String, List<ChildItemData>>();
					_listDataHeader = new ArrayList<GroupHeaderData>();
					
					m_adapter.notifyDataSetChanged();
					
					listView.invalidateViews();
					
					// The reply is parsed as a new "telemetryRecords" list, so the post's answer
					// replaces what was shown.
					createMapDataFromResponse(response);
				} 
				else {
	   				ToastUtil.ToastShort(context, "Please select at least one telemetry record!");
				}
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				MWProgressHUD.dismiss();
			}
		}
    }
	
	
	/**
	 * Marks an entry as a section heading or a plain row.
	 */
	interface Item
	{
	    boolean isSection();
	}
	
	
	class SectionItem implements Item
	{
	    private final String title;

	    public SectionItem(String title) { this.title = title; }

	    public String getTitle() { return title; }

	    @Override
	    public boolean isSection() { return true; }
	}
	
	
	/**
	 * A plain row: title is the "type, date" text and subtitle the record id.
	 */
	class EntryItem implements Item
	{
	    public final String title, subtitle;

	    public EntryItem(String title, String subtitle)
	    {
	        this.title = title;
	        this.subtitle = subtitle;
	    }

	    @Override
	    public boolean isSection() {
	        return false;
	    }
	}
}
