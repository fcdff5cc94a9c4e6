/*
 * Shows the subscription screen and sends the driver to the web subscription page in a browser.
 * The "ActivitySubs" extra picks the layout: the dashboard layout with a back button, or the
 * report layout with the entry button hidden. An alert warns about incomplete driver information
 * when the subscription end setting is empty and the screen was not opened from the dashboard.
 * Leaving the app through the home action stops synchronization through SynchronizationComponent.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.ConnectionUtil;

import java.util.List;

public class SubscribeActivity extends CommonActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent getIntent = getIntent();
		// Uses the "uuid" extra when it is present and falls back to "driverId" otherwise.
		final String driverId = getIntent.hasExtra("uuid") ? getIntent.getStringExtra("uuid") : getIntent.getStringExtra("driverId");
		String ActivitySubs = getIntent.getStringExtra("ActivitySubs");
		// ActivitySubs must be supplied, because equals on a missing extra throws
		// NullPointerException.
		if(ActivitySubs.equals("Dashboard"))
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.subcription);
		} else {
			setTheme(android.R.style.Theme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.subscribereport);
			Button imgShow = (Button)findViewById(R.id.entry);
			imgShow.setVisibility(View.INVISIBLE);
		}
		// requestWindowFeature must run before setContentView, so the layout is chosen first and
		// super.onCreate runs after it.
		super.onCreate(savedInstanceState);
		if (getSetting("Subscriptionend", "").equals("") && !ActivitySubs.equals("Dashboard")) {
			showAlertDialog(
					this,
					"Incomplete Info",
					"Your driver information is not complete. Reports may be missing information until you finish filling out your driver information",
					false);
		}

		Button subcrip = (Button) findViewById(R.id.subcrip);
		// The subscribe button is hidden for this one subscription source.
		if (getSetting("Subscriptionsource", "").equals("Account Verification FS")) {
			subcrip.setVisibility(View.GONE);
		}
		subcrip.setOnClickListener(new View.OnClickListener() {
			@Override

			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Builds, for example, base + "Subscriptions?uuid=abc&appName=IDDL", then finishes
				// this screen after the browser starts.
				intent.setData(Uri.parse(ConnectionUtil.getWebServiceBaseUrl(getApplicationContext())
						+ "Subscriptions?uuid=" + driverId + "&appName=IDDL"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		if(ActivitySubs.equals("Dashboard"))
		{
			// Only the dashboard layout is wired to backfromsubs here, so the lookup is guarded by
			// the same check.
			findViewById(R.id.backfromsubs).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}
	}
	
	/**
	 * The back key is ignored, so the user can leave only through the screen's own controls.
	 */
	@Override
	  public void onBackPressed() {     
	}
	
	public void backOnDashboard(View view){
		finish();
		
		Intent intent = new Intent(getApplicationContext(),
				MainFragmentActivity.class);
		// CLEAR_TOP brings an existing MainFragmentActivity forward and clears the activities
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onUserLeaveHint() 
	{
	    super.onUserLeaveHint();
	    exitAppAnimate();

	}
	
	// Stops synchronization when the app's task is no longer in the foreground
	private void exitAppAnimate()
	{

	    ActivityManager actvityManager = (ActivityManager) 
	        this.getSystemService( ACTIVITY_SERVICE );
	    List<ActivityManager.RunningTaskInfo> taskInfos = actvityManager.getRunningTasks(Integer.MAX_VALUE);

	    for (int i = 0; i < taskInfos.size(); i++) {

	        // Index 1 is the task just below the top one. If its base activity belongs to this
	        // package, synchronization is stopped once and the loop ends.
	        if (i == 1 && taskInfos.get(i).baseActivity.toShortString().indexOf(getPackageName()) > -1) 
	        {  
	            SynchronizationComponent.getInstance().forceStopSynchronization();
	            Log.i("SERVICE", "Services stopped");
	            break;
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
}
