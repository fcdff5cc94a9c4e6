/*
 * Dialog that shows one alert's title and description from its arguments and closes on back.
 * onStart and onStop raise and lower the shared GlobalData.appvisibility counter, so the dialog
 * counts toward it only while it is started.
 */
package com.valvotec.main;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AlertDiscriptionFragmentTablet extends DialogFragment{
	
	String rulesTpe ="";
	View view =null;
	
	@Override
	public void onStart() {
		super.onStart();		
		Log.d("onStart ", "called");
		// Paired with the decrement in onStop, so the counter returns to its earlier value once
		// the dialog stops.
		GlobalData.appvisibility=GlobalData.appvisibility+1;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop","called");
		GlobalData.appvisibility=GlobalData.appvisibility-1;
	}
	
	 /**
	  * Returns a new instance without arguments. Arguments must be set before showing it, because
	  * onCreateView reads them.
	  */
	 public AlertDiscriptionFragmentTablet newInstace(){
			
			return new AlertDiscriptionFragmentTablet();
			
		 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.alertdiscription, container, false);
		Bundle bundle = this.getArguments();
		this.rulesTpe = bundle.getString("RULES-TYPE");
		String discription = bundle.getString("DISCRIPTION");
		
		TextView txtRules = (TextView) view.findViewById(R.id.alerttitle);
		TextView txtDiscription = (TextView) view.findViewById(R.id.alertdiscription);
		
		// The description is set only when a title exists. With a null title, neither text view is
		// changed.
		if(rulesTpe!=null){
			txtRules.setText(rulesTpe);
			
			if(discription!=null){
				txtDiscription.setText(discription); 
			}
		}
		
		
	
			view.findViewById(R.id.backdiscription).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getDialog().dismiss();
			}
		});
		return view;
	}
}
