/*
 * Builds one row per alert from the alerts in the fragment arguments. Each row shows the alert's
 * text, its name and a month/day date in the configured time zone. The zone comes from the ZoneID
 * setting, is mapped through the inherited getTimeZoneId, and drives both parsing and formatting
 * of the date. Tapping a row passes its name, its text and the whole list to the host's alert
 * listener. The back button starts the main activity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class AlertFragment extends Common {

	View view = null;
	ArrayList<Alert> alert = new ArrayList<Alert>();

	AlerListener click;

	/**
	 * Host activities implement this to receive a tapped alert's name, its description and the
	 * full list the alert came from.
	 */
	public interface AlerListener {
		public void getAlertDiscription(String rulesType, String discription,
				ArrayList<Alert> alert);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without this listener leaves click null, and the exception is swallowed without
		// logging.
		try {
			click = (AlerListener) activity;
		} catch (Exception E) {

		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.alerts, container, false);

		Bundle bundle = this.getArguments();
		alert = bundle.getParcelableArrayList("ALERTS");

		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.alertcontainer);
		// Clears the container first so it ends up with exactly one child per alert.
		linearLayout.removeAllViews();
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Spaces in the stored zone become underscores, so "America/New York" turns into
		// "America/New_York" before the lookup.
		String ZoneID = getSetting("ZoneID", "America/Los_Angeles");
		ZoneID = ZoneID.replace(" ", "_");
		String timeZoneId = getTimeZoneId(ZoneID);

		// The pattern matches Date.toString output. The alert time is rendered as a Date string
		// and parsed back with this zone, and any failure along the way leaves date1 null.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss z yyyy", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		SimpleDateFormat alertDate = new SimpleDateFormat("MM/dd");
		String adate = "";

		for (int i = 0; i < alert.size(); i++) {
			View child = inflater.inflate(R.layout.dynamicalerts, null);

			Alert alerts = alert.get(i);
			TextView discription = (TextView) child
					.findViewById(R.id.discription);
			TextView date = (TextView) child.findViewById(R.id.ruledate);

			discription.setText(alerts.getAlertText());
			Date date1 = null;
			try {
				DateTime dateTime = new DateTime(alerts.getAlertTime(),
						DateTimeZone.forID(timeZoneId));
				date1 = sdf.parse(dateTime.toDate().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Rows named "Over Break Rule" skip setting the zone here. Because alertDate is shared
			// across the loop, such a row keeps the zone an earlier row set, or the default zone
			// if no earlier row set one.
			if (!alerts.getAlertName().equals("Over Break Rule")) {
				alertDate.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			}
			// If parsing failed, date1 is null and the date is left blank.
			adate = date1 == null ? "" : alertDate.format(date1);
			date.setText(adate);

			TextView ruleType = (TextView) child.findViewById(R.id.ruletype);
			ruleType.setText(alerts.getAlertName());

			LinearLayout mainlayout = (LinearLayout) child
					.findViewById(R.id.fieldalert);
			mainlayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					TextView ruleType = (TextView) v
							.findViewById(R.id.ruletype);
					TextView discription = (TextView) v
							.findViewById(R.id.discription);

					// Texts are read back from the tapped row's views rather than from the Alert,
					// so the listener receives exactly what was displayed.
					click.getAlertDiscription(ruleType.getText().toString(),
							discription.getText().toString(), alert);

				}
			});

			linearLayout.addView(child);
		}

		view.findViewById(R.id.backreport).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(getActivity(),
								MainFragmentActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
		return view;
	}
}
