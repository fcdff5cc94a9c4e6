/*
 * Shows the same record sync metadata as a title-less dialog. onCreateView opens the database
 * adapter and installs the inflated layout as the dialog window's content, with its bottom bar
 * hidden. It resolves the driver time zone from the ZoneID preference, looks up the record by uuid
 * in the table named by the activity argument, and fills the views. Created and modified times are
 * converted with timeZoneConversion. The back button only dismisses the dialog, and onStart and
 * onStop raise and lower GlobalData.appvisibility in pairs.
 */
package com.valvotec.main;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.IDDLDbAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SynchronizedFragmentTablet extends DialogFragment {

	Cursor cur;
	String driverTimeZone;
	View view = null;
	String activity = "";
	
	IDDLDbAdapter dbAdapter;
	
	String uuid = "";
	public SynchronizedFragmentTablet newInstace() {
		SynchronizedFragmentTablet dialog = new SynchronizedFragmentTablet();
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * Parses and prints with the same pattern in the default zone, so the wall-clock fields shift
	 * by the driver zone's offset. With an offset of minus eight hours, 12:00:00.000 prints as
	 * 04:00:00.000, and the day rolls back when the shift crosses midnight. driverTimeZone must be
	 * set first; the Z is a literal and is not read as a zone.
	 */
	public String timeZoneConversion(String date) {

		DateTimeFormatter parser2 = DateTimeFormat
				.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		DateTime timezoneconverted = parser2.parseDateTime(date);
		DateTimeZone timeZoneforConversion = DateTimeZone
				.forID(driverTimeZone);
		long converted = timeZoneforConversion
				.convertUTCToLocal(timezoneconverted.getMillis());

		return parser2.print(converted); // date or time
	}
	/**
	 * Returns "" on any failure, for example when the fragment has no activity.
	 */
	public String getSetting(String settingName, String defaultValue) {
		try {
			SharedPreferences mPrefs = getActivity().getSharedPreferences(
					"IDDLPref", 0);
			return mPrefs.getString(settingName, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dbAdapter = IDDLDbAdapter.getInstance(getActivity().getApplicationContext());
		view = inflater.inflate(R.layout.syncronized, container, false);
		// Only the bottom bar is hidden; the back button stays visible.
		view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
		// The layout becomes the window content directly, because onCreateView returns the
		// superclass result rather than this view.
		getDialog().getWindow().setContentView(view);
		Bundle bundle = getArguments();
		activity = bundle.getString("activity");		
		uuid = bundle.getString("uuid");
		
		TextView createdview = (TextView) view.findViewById(R.id.created);
		TextView modifiedview = (TextView) view.findViewById(R.id.modified);
		TextView latview = (TextView) view.findViewById(R.id.lat);
		TextView longiview = (TextView) view.findViewById(R.id.longi);
		TextView locview = (TextView) view.findViewById(R.id.loc);
		TextView eventRecordStatusText = (TextView) view.findViewById(R.id.eventRecordStatus);
		TextView eventRecordOriginText = (TextView) view.findViewById(R.id.eventRecordOrigin);
		TextView contentview = (TextView) view.findViewById(R.id.content);
		TextView sourceview = (TextView) view.findViewById(R.id.source);
		TextView ownerview = (TextView) view.findViewById(R.id.owner);
		TextView synclevelview = (TextView) view.findViewById(R.id.synclevel);

		// Spaces become underscores before the lookup, so "America/New York" becomes
		// "America/New_York". This must run before the loop, because timeZoneConversion reads
		// driverTimeZone.
		driverTimeZone = new Common().getTimeZoneId(getSetting(
				"ZoneID", "America/Los_Angeles").replace(" ", "_"));
		
		// The event record rows are shown only for DriverLog and Telemetry tables.
		if (activity.equals("DriverLog")
				|| activity.equals("Telemetry")) {
			view.findViewById(R.id.eventRecordStatusView).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.eventRecordStatusLayout).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.eventRecordOriginView).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.eventRecordOriginLayout).setVisibility(
					View.VISIBLE);
		}

		// The activity argument must name an existing table; the uuid is bound as a parameter.
		cur = dbAdapter
				.rawQuery("SELECT * FROM " + activity
						+ " WHERE uuid=? ", new String[] { String.valueOf(uuid) });
		cur.moveToFirst();

		// With several matching rows the last one fills the views; with none, they keep their
		// layout text.
		for (int i = 0; i < (cur.getCount()); i++) {

			createdview.setText(timeZoneConversion(cur.getString(cur
					.getColumnIndex("created"))));
			modifiedview.setText(timeZoneConversion(cur.getString(cur
					.getColumnIndex("modified"))));
			if (cur.getString(cur.getColumnIndex("latitude")) != null) {
				latview.setText(cur.getString(cur.getColumnIndex("latitude")));
			} else {
				latview.setText("");
			}
			if (cur.getString(cur.getColumnIndex("longitude")) != null) {
				longiview.setText(cur.getString(cur
						.getColumnIndex("longitude")));
			} else {
				longiview.setText("");
			}
			if (cur.getString(cur.getColumnIndex("locationName")) != null) {
				locview.setText(cur.getString(cur.getColumnIndex("locationName")));
			} else {
				locview.setText("");
			}

			// A column index of -1 means the table lacks this column; then, as with a null value,
			// the text view is hidden.
			if ((cur.getColumnIndex("Event_Record_Status") != -1)
					&& cur.getString(cur.getColumnIndex("Event_Record_Status")) != null) {
				eventRecordStatusText.setText(cur.getString(cur
						.getColumnIndex("Event_Record_Status")));
			} else {
				eventRecordStatusText.setVisibility(View.GONE);
			}

			if ((cur.getColumnIndex("Event_Record_Origin") != -1)
					&& cur.getString(cur.getColumnIndex("Event_Record_Origin")) != null) {
				eventRecordOriginText.setText(cur.getString(cur
						.getColumnIndex("Event_Record_Origin")));
			} else {
				eventRecordOriginText.setVisibility(View.GONE);
			}

			if (cur.getString(cur.getColumnIndex("owner")) != null) {
				ownerview.setText(cur.getString(cur.getColumnIndex("owner")));
			} else {
				ownerview.setText("");
			}
			if (cur.getString(cur.getColumnIndex("source")) != null) {
				sourceview.setText(cur.getString(cur.getColumnIndex("source")));
			} else {
				sourceview.setText("");
			}
			if (cur.getString(cur.getColumnIndex("uuid")) != null) {
				contentview.setText(cur.getString(cur.getColumnIndex("uuid")));
			} else {
				sourceview.setText("");
			}
			// synced must not be null, since equals is called on it; "0" shows the queued text in
			// blue.
			if (cur.getString(cur.getColumnIndex("synced")).equals("0")) {

				synclevelview.setText("Queued for synchronization");
				synclevelview.setTextColor(getResources()
						.getColor(R.color.blue));
			} else {
				synclevelview.setText("Synchronized");
			}
			cur.moveToNext();
		}
		cur.close();

		view.findViewById(R.id.backsynch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// Dismissing closes the dialog without passing anything back to the host.
						getDialog().dismiss();						
					}

				});

		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
