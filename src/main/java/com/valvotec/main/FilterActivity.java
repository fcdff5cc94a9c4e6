/*
 * Shows vehicle types as tappable filter rows and is opened by an intent whose extras name the
 * calling screen. Tapping a row acts only for a VehicleLookup caller: it restarts LookUpVehicle
 * with the chosen FilterBy and closes. The Done button routes by caller. For Vehicle it returns to
 * MainFragmentActivity, and for VehicleLookup it goes to LookUpVehicle without a filter. For any
 * other caller it builds an EntryVehicleFragment from the carried-over extras and then finishes.
 */
package com.valvotec.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.UUID;

public class FilterActivity extends CommonActivity {

	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	ArrayList<String> vehicleList=new ArrayList<String>();
	ArrayList<String> vehicleTypeList=new ArrayList<String>();
	String[] filterByList;
	String activity = "", uuid = "", linkuuid = "", ReturnActivity, exttype = "",
			action = "", mainLayout = "";
	String entriesFor="";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Without extras, every field keeps its initial value, so activity stays empty and Done
		// falls through to the last branch.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fields = extras.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = extras
					.getParcelableArrayList("FIELDS-KEYS-MULTI");
			mainLayout = extras.getString("ActivityLayout");
			uuid = extras.getString("uuid");
			action = extras.getString("action");
			activity = extras.getString("activity");
			exttype = extras.getString("exttype");
			linkuuid = extras.getString("LINK-UUID");
			ReturnActivity = extras.getString("LINK-Activity");
			VehicleUUID = extras.getStringArrayList("VEHICLE-UUID");
			entriesFor=extras.getString("EntriesFor");
		}

		// A missing "ActivityLayout" extra leaves mainLayout null, which counts as not "article".
		if ("article".equals(mainLayout))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else {
			// Both branches remove the title bar; only non-article layouts also switch to the
			// platform's base theme.
			setTheme(android.R.style.Theme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// The theme and window feature are set before super.onCreate and setContentView, because a
		// feature requested after content is added throws.
		super.onCreate(savedInstanceState);
		// NOT_TOUCH_MODAL lets touches outside this window reach windows behind it, and
		// WATCH_OUTSIDE_TOUCH still reports those touches here as ACTION_OUTSIDE.
		getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL,
				LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		setContentView(R.layout.sortlist);

		((Button) findViewById(R.id.editbtn))
				.setText("Done");

		
		((TextView) findViewById(R.id.tabname)).setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.sortback)).setVisibility(View.INVISIBLE);

		ApplicationUtil applicationUtil=new ApplicationUtil(getApplicationContext());
		// "No Filter" is passed to getVehicleTypes; the returned list becomes the rows, one per
		// entry, in order.
		ArrayList<String> vehicleTypes=applicationUtil.getVehicleTypes("No Filter");
		
		filterByList = new String[vehicleTypes.size()];
		// toArray fills the presized array, so filterByList holds exactly one string per type.
		filterByList = vehicleTypes.toArray(filterByList);
		TableLayout sortingTableLayout = (TableLayout) findViewById(R.id.dynamicsorting);
		sortingTableLayout.removeAllViews();
		LayoutInflater vi = getLayoutInflater();
		for (int i = 0; i < filterByList.length; i++) {
			// Each row is inflated from sortitems with its tick hidden, so no row is marked as the
			// current choice.
			View sortingItems = vi.inflate(R.layout.sortitems, null);
			LinearLayout ll = (LinearLayout) sortingItems.findViewById(R.id.item);
			TextView filterItems = (TextView) sortingItems.findViewById(R.id.rowTextView);
			filterItems.setText(filterByList[i]);
			filterItems.setTextSize(22);
			filterItems.setTypeface(null, Typeface.NORMAL);
			ImageView tickImage = (ImageView) sortingItems.findViewById(R.id.tick);
			tickImage.setVisibility(View.GONE);
			ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The filter value is the tapped row's visible text, read back from the view
					// rather than from the loop index.
					String filterBy = ((TextView) v.findViewById(R.id.rowTextView))
							.getText().toString();
					
					// For any other caller the tap does nothing; only the Done button moves on.
					if(activity.equals("VehicleLookup")){
						Intent vcLookUp = new Intent(FilterActivity.this,
								LookUpVehicle.class);
						vcLookUp.putExtra("ActivityLayout", mainLayout);
						vcLookUp.putExtra("EntriesFor", entriesFor);
						vcLookUp.putExtra("FilterBy",filterBy );
						// CLEAR_TOP clears activities above an existing LookUpVehicle in the task,
						// and finish removes this activity too.
						vcLookUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(vcLookUp);	
						finish();
					}
				}
			});
			sortingTableLayout.addView(sortingItems);

		}

		findViewById(R.id.editbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.equals("Vehicle")) {
					Intent myintent = new Intent(FilterActivity.this,
							MainFragmentActivity.class);
					myintent.putExtra("more", "vehicle");
					myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myintent);
				}
				else if(activity.equals("VehicleLookup"))
				{
					Intent vcLookUp = new Intent(FilterActivity.this,
							LookUpVehicle.class);
					vcLookUp.putExtra("ActivityLayout", mainLayout);
					vcLookUp.putExtra("EntriesFor", entriesFor);
					vcLookUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(vcLookUp);
				}
				else {
					// Fallback branch: the fragment's arguments are rebuilt from the incoming
					// extras.
					EntryVehicleFragment detailsFragment = new EntryVehicleFragment();
					Bundle intentShowDetails = new Bundle();
					intentShowDetails.putParcelableArrayList("FIELDS-KEYS",
							fields);
					intentShowDetails.putParcelableArrayList(
							"FIELDS-KEYS-MULTI", fieldsmultimedia);
					intentShowDetails.putString("Index", "");
					// Each build gets a fresh random uuid; the uuid that came in travels on as
					// LINK-UUID.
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

					FragmentManager manager = getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					ft.replace(R.id.fragment_container, detailsFragment)
							.commit();
					getSupportFragmentManager().popBackStack(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					finish();
				}
			}
		});

	}
}
