/*
 * Shows the sync metadata of one stored record and hands the edit state back to the host when the
 * user leaves. onCreateView reads the table name, uuid and field lists from the arguments and
 * queries that table for the uuid through the inherited dbAdapter. It fills in the created and
 * modified times, location, event record status and origin, owner, source, uuid and sync state.
 * The back button passes the table, the uuid and the unchanged lists to FieldClickInterface.save.
 */
package com.valvotec.main;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;

public class SynchronizedFragment extends Common {

	/**
	 * Field lists and vehicle uuids arrive in the arguments and go back to save unchanged.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	Cursor cur;
	String getValue;
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	LogEntryFragment.FieldClickInterface fieldClickInterface;
	String exttype = "";
	String uuid;
	String activity = "";
	String ReturnActivity = "";
	String linkuuid = "";
	String listitem;
	String index;
	View view = null;
	Field obj;

	String action;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FieldClickInterface, or this cast throws
		// ClassCastException.
		fieldClickInterface = (LogEntryFragment.FieldClickInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.syncronized, container, false);

		Bundle bundle = getArguments();
		listitem = bundle.getString("LISTITEM");
		exttype = bundle.getString("exttype");
		index = bundle.getString("Index");
		fields = bundle.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = bundle.getString("uuid");
		action = bundle.getString("action");
		activity = bundle.getString("activity");
		linkuuid = bundle.getString("LINK-UUID");
		ReturnActivity = bundle.getString("LINK-Activity");
		VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");

		TextView createdview = (TextView) view.findViewById(R.id.created);
		TextView modifiedview = (TextView) view.findViewById(R.id.modified);
		TextView latview = (TextView) view.findViewById(R.id.lat);
		TextView longiview = (TextView) view.findViewById(R.id.longi);
		TextView locview = (TextView) view.findViewById(R.id.loc);

		TextView eventRecordStatusText = (TextView) view
				.findViewById(R.id.eventRecordStatus);
		TextView eventRecordOriginText = (TextView) view
				.findViewById(R.id.eventRecordOrigin);
		TextView contentview = (TextView) view.findViewById(R.id.content);
		TextView sourceview = (TextView) view.findViewById(R.id.source);
		TextView ownerview = (TextView) view.findViewById(R.id.owner);
		TextView synclevelview = (TextView) view.findViewById(R.id.synclevel);

		// Only DriverLog and Telemetry records get the event record status and origin rows shown;
		// other tables keep the layout's own visibility.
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

		// The table name comes straight from the activity argument and must name an existing
		// table. The uuid is bound as a parameter, and String.valueOf turns a null uuid into
		// "null".
		cur = dbAdapter.rawQuery("SELECT * FROM " + activity + " WHERE uuid=? ",
				new String[] { String.valueOf(uuid) });
		cur.moveToFirst();

		// Each row overwrites the same views, so with several matches the last one is shown; with
		// none, the views keep their layout text.
		for (int i = 0; i < (cur.getCount()); i++) {

			// timeZoneConversion is inherited from Common and receives the stored created and
			// modified strings.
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

			// getColumnIndex returns -1 for a table without this column, and the check keeps
			// getString from being called with that index. A missing column or a null value hides
			// the text view.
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
			// blue, and any other value shows Synchronized.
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

						// The nine trailing empty strings fill save's remaining parameters.
						fieldClickInterface.save(activity, uuid, fields,
								fieldsmultimedia, VehicleUUID, "", "", "", "",
								"", "", "", "", "");

					}

				});

		return view;

	}
}
