/*
 * Shows a filter picker dialog for a dashboard tab. The host passes list fields, link ids and an
 * "activity" name as arguments, and onCreateDialog builds one row per filter option. For "Vehicle"
 * and "IFTA", a tapped row is saved as that tab's filter setting and the host is asked to reload
 * its entries. For any other name, the tap opens a new-entry dialog that carries the arguments on,
 * and the Done button does the same without a chosen filter. onStart and onStop keep the shared
 * visibility counter in step with the dialog.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.UUID;

public class FilterFragmentTablet extends DialogFragment {
	ApplicationUtil appUtil;
	Dialog dialog;
	String filterByList[];
	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia =  new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String activity ="";
	String uuid ="";
	String linkuuid="";
	String exttype ="";
	String action ="";
	String ReturnActivity;
	DashBoardFragment.OnDashBoardClick dashBoardClick;
	Context context;
	View view=null;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement OnDashBoardClick, or this cast throws when the dialog
		// is attached.
		dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
	}
	/**
	 * Returns a bare fragment; the caller must still set the arguments that onCreateDialog reads
	 * before showing it.
	 */
	public FilterFragmentTablet newInstace(){
		FilterFragmentTablet fragment = new FilterFragmentTablet();
		return fragment;

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context =getActivity().getApplicationContext();
		appUtil= new ApplicationUtil(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView assigns the view field, so it has to run here, before any of the
		// findViewById calls below.
		builder.setView(getContentView());
		// Arguments are required: a null bundle or a missing "activity" string makes the code
		// below throw.
		Bundle bundle = getArguments();
		
		fields = bundle.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia=bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = bundle.getString("uuid");
		action = bundle.getString("action");
		activity = bundle.getString("activity");
		exttype = bundle.getString("exttype");
		linkuuid= bundle.getString("LINK-UUID");
		ReturnActivity= bundle.getString("LINK-Activity");
		VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");
		
		Button editbutton=(Button)view.findViewById(R.id.editbtn);
		editbutton.setText("Done");

		TextView tabname=(TextView)view.findViewById(R.id.tabname);
		tabname.setVisibility(View.INVISIBLE);
		
		TextView sortback=(TextView)view.findViewById(R.id.sortback);
		sortback.setVisibility(View.INVISIBLE);
		
		// IFTA gets a fixed list of event types; every other tab lists the vehicle types returned
		// by the app utility.
		if (activity.equals("IFTA")) {
			filterByList = new String[] {"PTO Start", "PTO End","Border Crossing","On Exempt Thruway","Off Exempt Thruway",
					"Fuel", "No Filter"};
		} else {
			ArrayList<String> types = appUtil
					.getVehicleTypes("No Filter");
			String types_str[] = new String[types.size()];
			types_str = types.toArray(types_str);

			filterByList = types_str;
		}
		TableLayout tl_sorting=(TableLayout)view.findViewById(R.id.dynamicsorting);
		tl_sorting.removeAllViews();
		LayoutInflater m_inflater = getActivity().getLayoutInflater();
		for (int i = 0; i < filterByList.length; i++) {
			View itemRowView = m_inflater.inflate(R.layout.sortitems, null);
			LinearLayout ll_item=(LinearLayout)itemRowView.findViewById(R.id.item);
			TextView textview = (TextView) itemRowView
					.findViewById(R.id.rowTextView);
			textview.setText(filterByList[i]);
			textview.setTextSize(22);
			textview.setTypeface(null, Typeface.NORMAL);
			ImageView tick=(ImageView)itemRowView.findViewById(R.id.tick);
			// Tick marks stay hidden because this dialog does not show a current selection.
			tick.setVisibility(View.GONE);
			ll_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The filter is read back from the tapped row's own label, so the saved value
					// is the displayed text, for example "Fuel".
					String filterby=((TextView) arg0
							.findViewById(R.id.rowTextView)).getText().toString();

					if(activity.equals("Vehicle")){
						// Each tab keeps its own key, "Vehicle_filterBy" or "IFTA_filterBy", and
						// the host is then asked to reload that tab's entries.
						appUtil.setSetting(context,"Vehicle_filterBy",filterby);
						dashBoardClick.getEntries(activity);
					}
					else if(activity.equals("IFTA")){
						appUtil.setSetting(context,"IFTA_filterBy",filterby);
						dashBoardClick.getEntries(activity);
						
					}
					else{
						EntryVehicleFragmentTablet fragment = new EntryVehicleFragmentTablet().newInstace();
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList("FIELDS-KEYS", fields);
						bundle.putParcelableArrayList("FIELDS-KEYS-MULTI",fieldsmultimedia);
						bundle.putString("Index", "");
						// The new entry gets a fresh random uuid, while this dialog's uuid is
						// passed on as LINK-UUID.
						bundle.putString("uuid", UUID.randomUUID().toString());
						bundle.putString("action", action);
						bundle.putString("activity", activity);
						bundle.putString("exttype", exttype);
						bundle.putString("LINK-Activity", ReturnActivity);
						bundle.putString("LINK-UUID", uuid);
						bundle.putStringArrayList("VEHICLE-UUID", VehicleUUID);
						bundle.putString("FilterBy", filterby);
						fragment.setArguments(bundle);
						fragment.show(getActivity().getSupportFragmentManager(),
								"dialog");
					}					
					// dialog is assigned only after all listeners are set, which holds here
					// because taps can only happen once the dialog is shown.
					dialog.dismiss();

				}
			});
			tl_sorting.addView(itemRowView);
		}
		view.findViewById(R.id.editbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same split as a row tap, but no filter is stored or passed on.
				if(activity.equals("Vehicle")||activity.equals("IFTA"))
				{
					dashBoardClick.getEntries(activity);
				}
				else
				{
					EntryVehicleFragmentTablet fragment = new EntryVehicleFragmentTablet().newInstace();
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("FIELDS-KEYS", fields);
					bundle.putParcelableArrayList("FIELDS-KEYS-MULTI",fieldsmultimedia);
					bundle.putString("Index", "");
					bundle.putString("uuid", UUID.randomUUID().toString());
					bundle.putString("action", action);
					bundle.putString("activity", activity);
					bundle.putString("exttype", exttype);
					bundle.putString("LINK-Activity", ReturnActivity);
					bundle.putString("LINK-UUID", uuid);
					bundle.putStringArrayList("VEHICLE-UUID", VehicleUUID);
					fragment.setArguments(bundle);
					fragment.show(getActivity().getSupportFragmentManager(),
							"dialog");
					
				}

				dialog.dismiss();
			}
		});
		dialog = builder.create();
		return dialog;

	}


	public View getContentView(){
		view = getActivity().getLayoutInflater().inflate(R.layout.sortlist, null);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Paired with the decrement in onStop, so the shared count stays raised only while this
		// dialog is started.
		GlobalData.appvisibility++;

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}
}
