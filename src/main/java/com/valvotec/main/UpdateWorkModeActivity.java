/*
 * Asks the user to pick a work mode in a dialog-styled screen whose title names the subscription
 * as AOBRD or ELD. The passenger button broadcasts WorkModeUpdater with WorkMode "0", and the
 * heavy-duty button broadcasts it with "1"; either one closes the screen. Outside taps are
 * consumed, so only a button choice ends it.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;

public class UpdateWorkModeActivity extends Activity {
	IDDLDbAdapter dbAdapter;
	EditText vinText;
	CommonData commonData;
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Outside touches pass through to the windows behind, yet still arrive here as
		// ACTION_OUTSIDE.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_verticalbuttons_with_message);
		commonData = new CommonData(getApplicationContext());
		ApplicationUtil appUtil = new ApplicationUtil(getApplicationContext());

		String subscriptionName = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
		TextView msgTextView = (TextView) findViewById(R.id.titleText);
		// update_workmode_title serves as a format string, and its placeholder receives the
		// subscription name.
		msgTextView.setText(String.format(getResources().getString(R.string.update_workmode_title), subscriptionName));
		Button actionButton = (Button) findViewById(R.id.actionButton1);
		actionButton.setText(R.string.passenger);
		actionButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("WorkModeUpdater");
				// The mode travels as a string rather than an int, so receivers have to read it
				// with getStringExtra.
				i.putExtra("WorkMode", "0");
				sendBroadcast(i);
				finish();
			}
		});
		
		final Button actionButton1 = (Button) findViewById(R.id.actionButton2);
		actionButton1.setText(R.string.heavy_duty);
		
		actionButton1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("WorkModeUpdater");
				i.putExtra("WorkMode", "1");
				sendBroadcast(i);
				finish();
			}
		});
		
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming ACTION_OUTSIDE stops the base Activity from finishing on an outside tap.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
