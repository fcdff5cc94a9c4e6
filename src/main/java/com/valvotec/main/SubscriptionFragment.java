/*
 * Fragment form of the subscription screen, taking "uuid" and "ActivitySubs" from its arguments.
 * It warns about incomplete driver information when the subscription end setting is empty and the
 * fragment was not opened from the dashboard. The subscribe button opens the web subscription
 * page, and the back button starts MainFragmentActivity.
 */
package com.valvotec.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvotec.util.Common;
import com.valvotec.util.ConnectionUtil;

public class SubscriptionFragment extends Common {
	String uuid;
	View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.subcription, container, false);
		
		Bundle b = getArguments();
		uuid = b.getString("uuid");
		// ActivitySubs must be in the arguments, because it is compared with equals below.
		String ActivitySubs = b.getString("ActivitySubs");

		if (getSetting("Subscriptionend", "").equals("") && !ActivitySubs.equals("Dashboard")) {
			showAlertDialog(
					getActivity(),
					"Incomplete Info",
					"Your driver information is not complete. Reports may be missing information until you finish filling out your driver information",
					false);
		}

		Button subcrip = (Button) view.findViewById(R.id.subcrip);

		subcrip.setOnClickListener(new View.OnClickListener() {
			@Override

			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// For uuid "abc" this opens base + "Subscriptions?uuid=abc&appName=IDDL". The
				// fragment stays in place afterwards.
				intent.setData(Uri.parse(ConnectionUtil.getWebServiceBaseUrl(getActivity().getApplicationContext())
						+ "Subscriptions?uuid=" + uuid + "&appName=IDDL"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		view.findViewById(R.id.backfromsubs).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								MainFragmentActivity.class);
						// CLEAR_TOP reuses an existing MainFragmentActivity and removes the
						// activities above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

		return view;

	}

}
