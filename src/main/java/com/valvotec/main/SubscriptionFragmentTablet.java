/*
 * Shows a subscription dialog whose content is inflated from the subscription layout and wired to
 * two buttons. onCreateDialog reads the record uuid and the calling screen name from the fragment
 * arguments. It may ask the host activity, through SubscriptionListener, to show an
 * incomplete-info alert. It then links one button to a browser page built from the web-service
 * base URL and the uuid, and the other back to MainFragmentActivity. onStart and onStop raise and
 * lower the shared GlobalData.appvisibility counter in pairs.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.valvotec.util.ConnectionUtil;

public class SubscriptionFragmentTablet extends DialogFragment {

	View view = null;
	Dialog dialog;
	SubscriptionListener click;
	String uuid;

	public interface SubscriptionListener {
		public void showAlertDialog(Context context, String title,
				String message, Boolean status);
	}

	public SubscriptionFragmentTablet newInstace() {
		SubscriptionFragmentTablet dialog = new SubscriptionFragmentTablet();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		GlobalData.appvisibility++;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity is expected to implement SubscriptionListener, because the
			// incomplete-info alert in onCreateDialog is sent through this reference.
			click = (SubscriptionListener) activity;
		} catch (Exception e) {

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView assigns the view field, so it must run before the findViewById calls
		// below that read it.
		builder.setView(getContentView());
		Bundle bundle = getArguments();
		uuid = bundle.getString("uuid");
		String activitySubs=bundle.getString("ActivitySubs");
		// The alert fires only when Subscriptionend is missing or empty and ActivitySubs is not
		// "Dashboard"; ActivitySubs must be present, because equals is called on it.
		if (getSetting("Subscriptionend", "").equals("")&& !activitySubs.equals("Dashboard")) {
			click.showAlertDialog(
					getActivity(),
					"Incomplete Info",
					"Your driver information is not complete. Reports may be missing information until you finish filling out your driver information",
					false);
		}
		Button canButton = (Button) view.findViewById(R.id.subcrip);
		canButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// With a uuid of "abc" the page opened is the base URL followed by
				// Subscriptions?uuid=abc&appName=IDDL.
				intent.setData(Uri.parse(ConnectionUtil
						.getWebServiceBaseUrl(getActivity()
								.getApplicationContext())
						+ "Subscriptions?uuid="+uuid+"&appName=IDDL"));
				startActivity(intent);
			}

		});
		view.findViewById(R.id.backfromsubs).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(),
								MainFragmentActivity.class);
						// CLEAR_TOP finishes the activities above an existing MainFragmentActivity
						// in the task instead of stacking a new copy on top of them.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

		dialog = builder.create();
		return dialog;
	}

	public View getContentView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// No parent is passed because the AlertDialog builder attaches this view itself.
		view = inflater.inflate(R.layout.subcription, null);

		return view;
	}

	public String getSetting(String settingName, String defaultValue) {
		// Mode 0 is private mode; "IDDLPref" is the same preferences file that
		// SynchronizationComponent reads its interval settings from.
		SharedPreferences mPrefs = getActivity().getSharedPreferences(
				"IDDLPref", 0);
		return mPrefs.getString(settingName, defaultValue);
	}

}
