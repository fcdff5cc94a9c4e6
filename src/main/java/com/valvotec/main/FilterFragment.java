/*
 * Fragment form of the filter list, built from its arguments and reporting picks through the
 * hosting activity. For IFTA callers the rows are a fixed list of event types; otherwise they come
 * from getVehicleTypes. Picking a row for Vehicle or IFTA saves the choice under a per-caller
 * setting and calls the host's getEntries. Any other caller gets an EntryVehicleFragment carrying
 * the choice as FilterBy. Done does the same routing without saving a choice.
 */
package com.valvotec.main;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.UUID;

public class FilterFragment extends Common {

	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	ArrayList<String> vehicleList=new ArrayList<String>();
	ArrayList<String> vehicleTypeList=new ArrayList<String>();
	String[] filterByList;
	String activity = "", uuid = "", linkuuid = "", ReturnActivity, exttype = "",
			action = ""; 
	
	DashBoardFragment.OnDashBoardClick dashBoardClick;
	/**
	 * The inflated root; all lookups go through it, because getView returns null until
	 * onCreateView returns.
	 */
	View view=null;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDashBoardClick or this cast throws
        // ClassCastException; row taps and Done call getEntries through it.
        dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
		
	}
	
	 @Override
	   public View onCreateView(LayoutInflater inflater,
	   ViewGroup container, Bundle savedInstanceState){
	   
	   // attachToRoot is false because the fragment manager adds the returned view to the
	   // container itself.
	   view = inflater.inflate(
	   R.layout.sortlist, container, false);
	   
	  
	   // getArguments is used unguarded, so the fragment must be created with an arguments bundle.
	   Bundle extras = getArguments();
		fields = extras.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = extras
				.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = extras.getString("uuid");
		action = extras.getString("action");
		activity = extras.getString("activity");
		exttype = extras.getString("exttype");
		linkuuid = extras.getString("LINK-UUID");
		ReturnActivity = extras.getString("LINK-Activity");
		VehicleUUID = extras.getStringArrayList("VEHICLE-UUID");
		vehicleList = extras.getStringArrayList("VehicleList");
		vehicleTypeList = extras.getStringArrayList("VehicleTypeList");

		((Button) view.findViewById(R.id.editbtn))
				.setText("Done");

		
		((TextView) view.findViewById(R.id.tabname)).setVisibility(View.INVISIBLE);

		((TextView) view.findViewById(R.id.sortback)).setVisibility(View.INVISIBLE);

		// Chooses the row source by caller: IFTA gets seven fixed event types ending in "No
		// Filter", and any other caller gets vehicle types from ApplicationUtil.
		if (activity.equals("IFTA")) {
			String strFilterByList[] = { "PTO Start", "PTO End",
					"Border Crossing", "On Exempt Thruway", "Off Exempt Thruway",
					"Fuel", "No Filter" };
			filterByList = strFilterByList;
		} else {
			ApplicationUtil applicationUtil=new ApplicationUtil(getActivity().getApplicationContext());
			ArrayList<String> vehicleTypes=applicationUtil.getVehicleTypes("No Filter");
			
			filterByList = new String[vehicleTypes.size()];
			filterByList = vehicleTypes.toArray(filterByList);
		}
		TableLayout sortingTableLayout = (TableLayout) view.findViewById(R.id.dynamicsorting);
		sortingTableLayout.removeAllViews();
		// Rows are inflated with the activity's inflater and no parent, then added to the table in
		// list order.
		LayoutInflater vi = getActivity().getLayoutInflater();
		for (int i = 0; i < filterByList.length; i++) {
			View sortingItems = vi.inflate(R.layout.sortitems, null);
			LinearLayout ll = (LinearLayout) sortingItems.findViewById(R.id.item);
			TextView filterItems = (TextView) sortingItems.findViewById(R.id.rowTextView);
			filterItems.setText(filterByList[i]);
			filterItems.setTextSize(22);
			filterItems.setTypeface(null, Typeface.NORMAL);
			ImageView tickImage = (ImageView) sortingItems.findViewById(R.id.tick);
			// Ticks stay hidden, so no row is shown as the stored choice.
			tickImage.setVisibility(View.GONE);
			ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String filterBy = ((TextView) v.findViewById(R.id.rowTextView))
							.getText().toString();
					if (activity.equals("Vehicle")) {
						// Setting keys are per caller, so Vehicle and IFTA keep separate filters;
						// the caller name then goes to the host through getEntries.
						setSetting("Vehicle_filterBy", filterBy);
						dashBoardClick.getEntries(activity);
					} 
					else if (activity.equals("IFTA")) {
						setSetting("IFTA_filterBy", filterBy);
						dashBoardClick.getEntries(activity);
					} else {
						// For other callers the pick is not saved but passed as FilterBy to a new
						// EntryVehicleFragment.
						EntryVehicleFragment detailsFragment = new EntryVehicleFragment();
						Bundle intentShowDetails = new Bundle();
						intentShowDetails.putParcelableArrayList("FIELDS-KEYS",
								fields);
						intentShowDetails.putParcelableArrayList(
								"FIELDS-KEYS-MULTI", fieldsmultimedia);
						intentShowDetails.putString("Index", "");
						// A new random uuid on every tap; the uuid received in the arguments
						// travels on as LINK-UUID.
						intentShowDetails.putString("uuid", UUID.randomUUID()
								.toString());
						intentShowDetails.putString("action", action);
						intentShowDetails.putString("activity", activity);
						intentShowDetails.putString("exttype", exttype);
						intentShowDetails
								.putString("LINK-Activity", ReturnActivity);
						intentShowDetails.putString("LINK-UUID", uuid);
						intentShowDetails.putStringArrayList("VEHICLE-UUID",
								VehicleUUID);
						intentShowDetails.putString("FilterBy", filterBy);						
						detailsFragment.setArguments(intentShowDetails);

						FragmentManager manager = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = manager.beginTransaction();
						// No addToBackStack call is made, so Back does not return through this
						// transaction.
						ft.replace(R.id.fragment_container, detailsFragment)
								.commit();
						
					}
					
				}
			});
			sortingTableLayout.addView(sortingItems);

		}

		view.findViewById(R.id.editbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For Vehicle and IFTA, Done only hands back to the host and leaves stored filters
				// unchanged.
				if (activity.equals("Vehicle") || activity.equals("IFTA")) {
					dashBoardClick.getEntries(activity);
				}
				
				else {
					// Same bundle as the row path, minus FilterBy.
					EntryVehicleFragment detailsFragment = new EntryVehicleFragment();
					Bundle intentShowDetails = new Bundle();
					intentShowDetails.putParcelableArrayList("FIELDS-KEYS",
							fields);
					intentShowDetails.putParcelableArrayList(
							"FIELDS-KEYS-MULTI", fieldsmultimedia);
					intentShowDetails.putString("Index", "");
					intentShowDetails.putString("uuid", UUID.randomUUID()
							.toString());
					intentShowDetails.putString("action", action);
					intentShowDetails.putString("activity", activity);
					intentShowDetails.putString("exttype", exttype);
					intentShowDetails
							.putString("LINK-Activity", ReturnActivity);
					intentShowDetails.putString("LINK-UUID", uuid);
					intentShowDetails.putStringArrayList("VEHICLE-UUID",
							VehicleUUID);
					detailsFragment.setArguments(intentShowDetails);

					FragmentManager manager = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					ft.replace(R.id.fragment_container, detailsFragment)
							.commit();
				}
			}
		});
		return view;
	 }
}
