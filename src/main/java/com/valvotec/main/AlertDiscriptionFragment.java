/*
 * Shows the title and description of one alert taken from the fragment arguments. On back, it
 * hands the full alert list it was given to the host activity's dashboard listener.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.Alert;
import com.valvotec.util.Common;

import java.util.ArrayList;

public class AlertDiscriptionFragment extends Common{
	
	String rulesTpe ="";
	View view =null;
	ArrayList<Alert> alert;
	DashBoardFragment.OnDashBoardClick click;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the dashboard listener leaves click null. The failed cast
		// is only logged.
		try{
			click = (DashBoardFragment.OnDashBoardClick) activity;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.alertdiscription, container, false);
		Bundle bundle = this.getArguments();
		this.rulesTpe = bundle.getString("RULES-TYPE");
		String discription = bundle.getString("DISCRIPTION");
		alert = bundle.getParcelableArrayList("ALERTS");
		
		TextView txtRules = (TextView) view.findViewById(R.id.alerttitle);
		TextView txtDiscription = (TextView) view.findViewById(R.id.alertdiscription);
		
		// The description is set only when a title is present. A null title leaves both views with
		// whatever text the layout gives them.
		if(rulesTpe!=null){
			txtRules.setText(rulesTpe); 
			if(discription!=null){
				txtDiscription.setText(discription); 
			}
		}
		
			view.findViewById(R.id.backdiscription).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.getAlerts(alert);
			}
		});
		return view;
	}
}
