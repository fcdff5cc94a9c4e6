/*
 * Shows a full-screen preview image of one report layout: onCreate maps the "Image_id" string
 * extra to a drawable, onBack closes the screen, and leaving the app by user action stops
 * synchronization through exitAppAnimate.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valvotec.util.CommonActivity;

import java.util.List;

public class ReportPreviewActivity extends CommonActivity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.report_preview);

		ImageView reportText = (ImageView) findViewById(R.id.imageView);

		String tempImageId = getIntent().getStringExtra("Image_id");

		// Each id selects one drawable; an id matching none of these leaves the ImageView without
		// an image resource set here.
		if (tempImageId.equals("eld_dot")) {
			reportText.setImageResource(R.drawable.eld_telemetry);
		} else if (tempImageId.equals("variance")) {
			reportText.setImageResource(R.drawable.variance_report);
		} else if (tempImageId.equals("port")) {
			reportText.setImageResource(R.drawable.ddl_fmcsa_portrait);
		} else if (tempImageId.equals("standared")) {
			reportText.setImageResource(R.drawable.ddl_fmcsa);
		} else if (tempImageId.equals("awd")) {
			reportText.setImageResource(R.drawable.ddl_australia);
		} else if (tempImageId.equals("insstandered")) {
			reportText.setImageResource(R.drawable.dvir_fmcsa);
		} else if (tempImageId.equals("inspost")) {
			reportText.setImageResource(R.drawable.dvir_post);
		} else if (tempImageId.equals("canada")) {
			reportText.setImageResource(R.drawable.ddl_canada);
		} else if (tempImageId.equals("enterprise")) {
			reportText.setImageResource(R.drawable.ddl_enterprise);
		} else if (tempImageId.equals("basic")) {
			reportText.setImageResource(R.drawable.ddl_basic);
		}
		
	}

	/**
	 * Takes a View so it can be bound as a click handler; finishing returns to whichever activity
	 * started this preview.
	 */
	public void onBack(View view) {
		finish();
	}

	@Override
	protected void onUserLeaveHint() {

		super.onUserLeaveHint();

		// Runs when the activity is sent to the background by a user action such as pressing home.
		exitAppAnimate();

	}

	// Stops synchronization when the second running task belongs to this app
	private void exitAppAnimate() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> services = activityManager
				.getRunningTasks(Integer.MAX_VALUE);

		// getRunningTasks lists tasks most recent first; only index 1, the task just behind the
		// top one, is checked, and a match on this package stops synchronization once.
		for (int i = 0; i < services.size(); i++) {
			if (i == 1) {
				if (services.get(i).baseActivity.toShortString().indexOf(
						getPackageName()) > -1) {
					SynchronizationComponent.getInstance().forceStopSynchronization();
					Log.i("SERVICE", "Services stopped");
					
					break;
				}
			}
		}
	}
}
