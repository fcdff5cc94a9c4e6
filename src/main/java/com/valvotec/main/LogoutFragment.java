/*
 * Shows a logout screen that reports internet connectivity and whether any listed table still
 * holds unsynced rows for the current owner. When such rows exist, a sync message and a records
 * button appear and the logout label changes. onCreateView stores the "nonsync" CurrentView
 * setting and binds the views. onResume then registers two receivers that recompute checkSync and
 * update those same views, and onPause unregisters them. Logout opens LogoutDialogFragment, and
 * the records button calls the host activity through LogoutListener.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvotec.util.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class LogoutFragment extends Common {
	Button viewRecords;
	Button logout;
	View view = null;
	TextView txtconnect;
	TextView txtsync;
	/**
	 * Holds the host activity cast in onAttach, and stays null when the activity does not
	 * implement LogoutListener.
	 */
	LogoutListener click;
	FragmentReceiver frgnonsync = new FragmentReceiver();
	Internetfragment frgconn = new Internetfragment();
	/**
	 * checkSync scans these names in order and stops at the first table that has an unsynced row.
	 */
	String[] tables = new String[] {"IDDLInspectionFailure","IDDLInspection",
			"DriverLog","Vehicle","Activity","History","Expense","Contact","IDDLDriverInformation","Load","History","Settings"};
	
    public interface LogoutListener {
        public void nonsyncscreen();
        public void removeStack();
      }
    
	
	
	public void onAttach(Activity activity) {
        super.onAttach(activity);     
        try {
        	// A failed cast is caught and ignored, so attaching continues either way.
        	click = (LogoutListener) activity;
        } catch (Exception e) {
           
   
        }
        
		
	}
		
	public void onResume() {
		super.onResume();
		// onPause applies the same CurrentView test, so registering and unregistering pair up
		// while the setting is unchanged.
		if(getSetting("CurrentView","").equalsIgnoreCase("nonsync")) {
			getActivity().registerReceiver(frgnonsync,new IntentFilter("fragmentupdater"));
		}
		// This step only hides the sync views. Showing them is done in onCreateView and by the
		// connectivity receiver.
		if(checkSync()==0){
			this.view.invalidate();
			txtsync.setVisibility(View.INVISIBLE);
			viewRecords.setVisibility(View.INVISIBLE);
			logout.setText("Logout");
		}
		// Check Internet
    	IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	getActivity().registerReceiver(frgconn, filter);
	}

	public void onPause() {
		super.onPause();
		if(getSetting("CurrentView","").equalsIgnoreCase("nonsync")) {
			getActivity().unregisterReceiver(frgnonsync);
		}
		getActivity().unregisterReceiver(frgconn);

	}
	Logger logger;
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		setSetting("CurrentView","nonsync");
		logger = LoggerFactory.getLogger("BB_LOGS");
		view =  inflater.inflate(R.layout.logout, container, false);
		txtconnect = (TextView) view.findViewById(R.id.txtconnect);
		txtsync = (TextView) view.findViewById(R.id.txtsync);
		viewRecords = (Button) view.findViewById(R.id.viewRecords);
		logout = (Button) view.findViewById(R.id.logout);

		if(view.findViewById(R.id.MoreTab) != null){
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
			}
		// Data left unsynced turns the button into "Logout and Remove Data". The click handler and
		// the receivers compare against this exact text.
		if(checkSync()!=0){
			txtsync.setVisibility(View.VISIBLE);
			viewRecords.setVisibility(View.VISIBLE);
			logout.setText("Logout and Remove Data");
		}
		
		((Button) view.findViewById(R.id.logout)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				logger.info("     Showing Logout Dialog for confimation...");
				// The button label acts as the state flag here, so this test depends on the label
				// strings matching exactly.
				if(logout.getText().toString().equals("Logout and Remove Data")){
					logger.info("     Application will remove un-synced data on logout.");
				}
				

				LogoutDialogFragment newFragment = new LogoutDialogFragment();
				newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		});
		
		((Button) view.findViewById(R.id.viewRecords)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				click.nonsyncscreen();
			}
		});
		
		

		return view;
		
	}
	
	
	//To check unsynced records
	public int checkSync(){
		// A row counts when synced is not '1' and either Owner equals this value or MWEditAccess
		// contains it. For example, owner "ab" matches MWEditAccess "x,ab,y".
		String owner = getSetting("OWNER ", "");
		for(int i=0;i<tables.length;i++){
			String tablename = tables[i];
			// Names for which checkTable returns false are skipped without querying.
			if(checkTable(tablename)){
				Cursor report = dbAdapter.rawQuery("SELECT * FROM "+tablename+" WHERE synced != '1' AND (Owner = ? OR MWEditAccess LIKE ?) ", new String[] {owner, "%"+owner+"%"});
				report.moveToFirst();
				int count = report.getCount();
				report.close();
				// Returns 1 on the first table with a match and 0 only if every checked table is
				// empty.
				if(count>0){
				return 1;
				}
			}
		
		}
		return 0;
	}
	
	
	public class FragmentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacting only when the screen is still the nonsync view, this receiver can hide the
			// sync views but never shows them again.
			if(getSetting("CurrentView","").equalsIgnoreCase("nonsync") && checkSync()==0){
				view.invalidate();
				txtsync.setVisibility(View.INVISIBLE);
				viewRecords.setVisibility(View.INVISIBLE);
				logout.setText("Logout");

			}
		}
	}
	
	
	
	
	
	 //Checks if device is connected to internet
	public class Internetfragment extends BroadcastReceiver {

		
		@Override
		public void onReceive(Context context, Intent intent) {

			NetworkInfo mNetworkInfo;
			ConnectivityManager conxn;
			
			conxn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mNetworkInfo = conxn.getActiveNetworkInfo();

			// A missing active network counts as disconnected.
			boolean isConnect = mNetworkInfo != null && mNetworkInfo.isConnected();

			
			if(isConnect)
				txtconnect.setText("This Device is Connected to the Internet");
			else
				txtconnect.setText("No Internet Connection");
			// Unlike FragmentReceiver, this receiver both hides and restores the sync views, so
			// every connectivity change resyncs the label with the database.
			if(checkSync()==0){
				txtsync.setVisibility(View.INVISIBLE);
				viewRecords.setVisibility(View.INVISIBLE);
				logout.setText("Logout");
			}
				else{
					txtsync.setVisibility(View.VISIBLE);
					viewRecords.setVisibility(View.VISIBLE);
					logout.setText("Logout and Remove Data");
				}
		}
	}

}
