/*
 * Dialog listing alerts from its arguments, one row per alert with its text, its name and a
 * month/day date in the configured time zone. It closes when a row is tapped or on back. A tapped
 * row's name and text, plus the whole list, go to the host's alert listener before the dialog
 * dismisses. onStart and onStop keep the shared GlobalData.appvisibility counter in step with
 * whether the dialog is started. getSetting reads the zone from the IDDLPref preferences.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.Alert;
import com.valvotec.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AlertFragmentTablet extends DialogFragment{
	
	View view =null;
	
	AlertFragment.AlerListener click;
	
	ArrayList<Alert> alert = new ArrayList<Alert>();
	
	@Override
	public void onStart() {
		super.onStart();		
		Log.d("onStart ", "called");
		// Matched by the decrement in onStop, so each start and stop pair leaves the counter
		// unchanged.
		GlobalData.appvisibility=GlobalData.appvisibility+1;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop","called");
		GlobalData.appvisibility=GlobalData.appvisibility-1;
	}
	
	 /**
	  * Returns a bare instance. Arguments must be attached before showing it, since onCreateView
	  * reads the ALERTS list from them.
	  */
	 public AlertFragmentTablet newInstace(){
			
		return new AlertFragmentTablet();
			
		 }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host does not implement the alert listener, click stays null and the exception is
		// ignored.
		try{
			click = (AlertFragment.AlerListener) activity;
		}catch(Exception E){
			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.alerts, container, false);
		 
		 Bundle bundle= this.getArguments();
		 alert =bundle.getParcelableArrayList("ALERTS");
			
			 LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.alertcontainer);
				
				linearLayout.removeAllViews();
				inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Uses this class's own getSetting, so with no stored value the Los Angeles zone
				// is used. Spaces become underscores, for example "America/New York" becomes
				// "America/New_York".
				String ZoneID = getSetting("ZoneID", "America/Los_Angeles");
				ZoneID = ZoneID.replace(" ", "_");
				// A separate Common instance supplies getTimeZoneId, because this class extends
				// DialogFragment instead.
				Common comm = new Common();
				String timeZoneId = comm.getTimeZoneId(ZoneID);
				
				// The pattern matches Date.toString output. The alert time is formatted by Joda in
				// the chosen zone, converted to a Date string and parsed back here, and a failure
				// leaves date1 null.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
				SimpleDateFormat alertDate = new SimpleDateFormat("MM/dd");

				String adate = "";
				
				for(int i=0;i<alert.size();i++){
					View child = inflater.inflate(R.layout.dynamicalerts, null);
					
					Alert alerts = alert.get(i);
					TextView discription = (TextView) child.findViewById(R.id.discription);
					TextView date = (TextView) child.findViewById(R.id.ruledate);
					
					discription.setText(alerts.getAlertText());
					Date date1 = null;
					try{
						DateTime dateTime = new DateTime(alerts.getAlertTime(), DateTimeZone.forID(timeZoneId));
			date1 = sdf.parse(dateTime.toDate().toString());
					}catch(Exception e){
						
						e.printStackTrace();
					}
					// alertDate is reused for every row, so an "Over Break Rule" row keeps the
					// zone set by an earlier row, or the default zone if none was set yet.
					if(!alerts.getAlertName().equals("Over Break Rule")){
						alertDate.setTimeZone(TimeZone.getTimeZone(timeZoneId));
					}
					// A failed parse leaves date1 null and the date is then left blank.
					adate = date1 != null ? alertDate.format(date1) : "";
					date.setText(adate);
					
					TextView ruleType = (TextView) child.findViewById(R.id.ruletype);
					ruleType.setText(alerts.getAlertName());
				
				LinearLayout mainlayout = (LinearLayout) child.findViewById(R.id.fieldalert);
				mainlayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						TextView ruleType = (TextView) v.findViewById(R.id.ruletype);
						TextView discription = (TextView) v.findViewById(R.id.discription);
						
						// The listener gets the displayed name and text before the dialog is
						// dismissed.
						click.getAlertDiscription(ruleType.getText().toString(),discription.getText().toString(),alert);
						getDialog().dismiss();
						
					}
				});
				
				linearLayout.addView(child);
			}
				

			view.findViewById(R.id.backreport).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					getDialog().dismiss();
					
				}
			});
		
				return view;
	}
	
	public String getSetting(String key, String defaultValue) {
		
		// Returns an empty string, not defaultValue, when the fragment has no activity. Otherwise
		// it returns the stored value, or defaultValue when the key is absent.
		String value = "";
		if (getActivity() != null) {
			SharedPreferences getData = getActivity()
					.getSharedPreferences("IDDLPref",
							Context.MODE_PRIVATE);
			value = getData.getString(key, defaultValue);
		}

		return value;
	}
}
