/*
 * Responds to an app-upgrade broadcast by queuing a device-info "create" job on
 * AsyncHandlerService, but only once a non-empty SOURCE is stored in IDDLPref. On API 11 and below
 * it first checks that the upgraded package is this one.
 */
package com.valvotec.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class OnUpgradeBroadcastReceiver extends BroadcastReceiver {

    
    private static final String TAG = OnUpgradeBroadcastReceiver.class
            .getSimpleName();
    
    HttpPost post;
	 HttpResponse response;
	 Context activity;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// The context must be stored before getSetting runs, since getSetting reads preferences
		// through it.
		activity=context;
		
        // On API 11 and below, make sure the upgraded package is this app
        if (Build.VERSION.SDK_INT <= 11) {
            // The data URI's scheme-specific part is the upgraded package's name, compared with
            // this app's below.
            String data = intent.getData().getSchemeSpecificPart();
            if (!context.getPackageName().equals(data)) {
                Log.d(TAG, "Other apps were upgraded");
                return;
            }
        }
 
        Log.d(TAG, "Current application is upgraded");
        
        // only send the device info once a source is stored in IDDLPref
        if (!getSetting("SOURCE", "").equals("")){
        	  Intent serviceIntent = new Intent(activity, AsyncHandlerService.class);
        	  serviceIntent.putExtra("Device_Info", "create");
        	  // The job is queued under id 1000 with the Device_Info extra set to "create".
        	  AsyncHandlerService.enqueueWork(activity, AsyncHandlerService.class, 1000, serviceIntent);
          }
	}
	
	/**
	 * Returns def_value when IDDLPref has no entry for name.
	 */
	public String getSetting(String name, String def_value) {
		 SharedPreferences settings = activity.getSharedPreferences("IDDLPref", Context.MODE_PRIVATE);
		 return settings.getString(name, def_value);
		 
		}
    }
