/*
 * Lists the Fields passed in the arguments, one row each, with a tick showing whether the field is
 * sticky, and lets the user toggle removable fields on and off. A tap changes isSticky on the
 * matching Field in the fields list, found through the row's tag index. The back control returns
 * the edited list, together with the other argument values, to the host through
 * FieldListener.fieldBackClcik. The arguments must include "activity" and "FIELDS-KEYS", because
 * both are used without null checks.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;

public class StickyFieldFragment extends Common {

	LinearLayout stickylayout;
	int a = 0;
	int b = 0;
	ImageView righttick;
	FieldFragment.FieldListener click;
	Field ObjField;
	View v = null;
	int getattributecount = 0;
	String uuid = "";
	String action = "";
	String title = "";
	String activity;
	String activityNo = "";
	String ReturnActivity = "";
	String linkuuid = "";
	String LicensePlate = "";
	String act = "";
	String insUuid = "";
	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
ArrayList<String> VehicleUUID = new ArrayList<String>();
	String exttype = "";
	

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			// If the host does not implement FieldListener, the exception is swallowed and click
			// stays null.
			click = (FieldFragment.FieldListener) activity;
		} catch (Exception e) {

		}
	}

	View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.stickyfield, container, false);
		// This local b hides the int field b inside this method.
		Bundle b = getArguments();
		fields = b.getParcelableArrayList("FIELDS-KEYS");
		activity = b.getString("activity");
		fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = b.getString("uuid");
		action = b.getString("action");
		activity = b.getString("activity");
		exttype = b.getString("exttype");
		linkuuid = b.getString("LINK-UUID");
		ReturnActivity = b.getString("LINK-Activity");
		VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
		// The inspection uuid, license plate and act extras are read only for the
		// "IDDLInspectionFailure" activity. Otherwise they keep their empty defaults.
		if (activity.equals("IDDLInspectionFailure")) {
			insUuid = b.getString("INS-UUID");
			LicensePlate = b.getString("LICENSE-PLATE");
			act = b.getString("act");

		}

		LinearLayout mainLayout = (LinearLayout) view
				.findViewById(R.id.stickycontainer);

		LayoutInflater vi = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Maps the activity name to a code from "1" to "7". Any other name leaves activityNo as
		// "".
		if (activity.equals("DriverLog")) {
			activityNo = "1";
		} else if (activity.equals("Vehicle")) {
			activityNo = "2";
		} else if (activity.equals("Load")) {
			activityNo = "3";
		} else if (activity.equals("Expense")) {
			activityNo = "4";
		} else if (activity.equals("Activity")) {
			activityNo = "5";
		} else if (activity.equals("Contact")) {
			activityNo = "6";
		} else if (activity.equals("IDDLInspections")) {
			activityNo = "7";
		}

		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);

			v = vi.inflate(R.layout.stickydynamic, null);
			TextView tv = (TextView) v.findViewById(R.id.stickytitle);
			stickylayout = (LinearLayout) v.findViewById(R.id.sticky);
			righttick = (ImageView) v.findViewById(R.id.righttick);
			// The tag stores the row index so the click listener can find its Field in fields
			// later.
			stickylayout.setTag(i);
			tv.setText(field.name);

			// Only the exact string "1" counts as sticky or removable. Any other value shows the
			// row unticked or makes it not clickable.
			if (field.isSticky.equals("1")) {
				righttick.setVisibility(View.VISIBLE);
			} else {
				righttick.setVisibility(View.GONE);
			}
			if (field.Removable.equals("1")) {
				stickylayout.setClickable(true);
			} else {
				stickylayout.setClickable(false);
			}

			// Toggle the sticky flag of a removable field
			stickylayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tick is looked up inside the tapped row. After the loop, the righttick
					// field only points at the last row's tick.
					righttick = (ImageView) v.findViewById(R.id.righttick);
					Field field = fields.get(Integer.parseInt(v.getTag()
							.toString()));

					// The listener checks Removable again, so a row can never change the sticky
					// flag of a non-removable field.
					if (field.Removable.equals("1")) {
						if (righttick.getVisibility() == View.VISIBLE) {
							righttick.setVisibility(View.GONE);
							field.isSticky = "0";
						} else {
							righttick.setVisibility(View.VISIBLE);
							field.isSticky = "1";

						}

						// Removing and re-adding the same Field at the same index keeps the list's
						// order and size unchanged.
						fields.remove(Integer.parseInt(v.getTag().toString()));
						fields.add(Integer.parseInt(v.getTag().toString()),
								field);

					}

				}
			});

			mainLayout.addView(v);
		}

		view.findViewById(R.id.backsticky).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A STRING field named by title is appended only when title is not the ""
						// literal. In that case righttick refers to the tick of the last row that
						// was built.
						Field field = new Field(title, "STRING", exttype, " ",
								"1");

						if (title != "") {
							fields.add(field);
							righttick.setVisibility(View.VISIBLE);
						}
						// The last index is sent as text, so a list of 5 fields gives "4".
						// ReturnActivity fills two parameter slots.
						click.fieldBackClcik(activity, uuid, fields,
								fieldsmultimedia,VehicleUUID, linkuuid,
								ReturnActivity, fields.size() - 1 + "", exttype,
								"", insUuid, ReturnActivity, LicensePlate,
								action);
					}
				});
		return view;
	}
}
