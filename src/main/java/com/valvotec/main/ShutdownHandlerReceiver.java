/*
 * Puts the app into a disconnected state when a broadcast arrives. onReceive keeps the context,
 * builds an ApplicationUtil and calls actionDisconnect. actionDisconnect resets the black-box
 * values, stores false, empty and "Disconnected" settings, and sets BBTriggerService's four
 * elapsed-time fields to null.
 */
package com.valvotec.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

public class ShutdownHandlerReceiver extends BroadcastReceiver {

	ApplicationUtil appUtil;
	Context context;
	@Override
	public void onReceive(Context c, Intent intent) {
		context = c;
		appUtil = new ApplicationUtil(context);
		actionDisconnect();
	}

    public void actionDisconnect() {
		// Any exception is logged and swallowed, so the steps after a failing one are skipped.
		try {
			BlackBoxValues.INSTANCE.resetAllValues(context);

			appUtil.setSetting(context,"VINLOCK","false");
			appUtil.setSetting(context,"ELD","false");
			
			appUtil.setSetting(context,"VehicleStatus","");
			appUtil.setSetting(context,"DrivingStatus","");
			appUtil.setSetting(context,"STATUS","Disconnected");
			
			BBTriggerService.elapsedTimeMoving = null;
			BBTriggerService.elapsedTimeStart = null;
			BBTriggerService.elapsedTimeStop = null;
			BBTriggerService.elapsedTimeTelemetry = null;


		}catch(Exception e){
			e.printStackTrace();
		}
	}


}
