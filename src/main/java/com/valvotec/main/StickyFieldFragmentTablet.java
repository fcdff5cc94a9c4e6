/*
 * Shown as a title-less dialog, this lists the Fields passed in the arguments, one row each, and
 * marks sticky fields with a tick. Tapping a removable row toggles its isSticky flag in the fields
 * list, using the row index stored in its tag. The back control sends the edited list, together
 * with the other argument values, to the host's FieldListener.fieldBackClcik and then dismisses
 * the dialog. onStart and onStop adjust the shared GlobalData.appvisibility counter while the
 * dialog is visible.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.Field;

import java.util.ArrayList;

public class StickyFieldFragmentTablet extends DialogFragment {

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
	

	/**
	 * Returns an instance with no arguments. The caller must set a Bundle with at least "activity"
	 * and "FIELDS-KEYS" before showing it.
	 */
	public StickyFieldFragmentTablet newInstace() {
		StickyFieldFragmentTablet f = new StickyFieldFragmentTablet();
		return f;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Paired with the decrement in onStop, so the counter goes back to its earlier value when
		// the dialog stops.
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
			// If the host activity does not implement FieldListener, the cast failure is swallowed
			// and click stays null.
			click = (FieldFragment.FieldListener) activity;
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set in onCreate, before the dialog is created, to take effect. It
		// removes the title bar.
		setStyle(STYLE_NO_TITLE, 0);
	}

	View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.stickyfield, container, false);
		// This local b hides the int field b, and activity must be present because it is compared
		// with equals right away.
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
		// The extras specific to inspection failures are read only for that activity name, and
		// otherwise stay "".
		if (activity.equals("IDDLInspectionFailure")) {
			insUuid = b.getString("INS-UUID");
			LicensePlate = b.getString("LICENSE-PLATE");
			act = b.getString("act");

		}

		LinearLayout mainLayout = (LinearLayout) view
				.findViewById(R.id.stickycontainer);

		LayoutInflater vi = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Turns known activity names into the codes "1" to "7", and leaves "" for any other name.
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
			// The row index is stored as the tag so that the single listener shape can find its
			// Field when tapped.
			stickylayout.setTag(i);
			tv.setText(field.name);

			// Only "1" means sticky or removable. Other values give an unticked or non-clickable
			// row.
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
					// The tick is taken from the tapped row, because the righttick field ends up
					// pointing at the last row created.
					righttick = (ImageView) v.findViewById(R.id.righttick);
					Field field = fields.get(Integer.parseInt(v.getTag()
							.toString()));

					if (field.Removable.equals("1")) {
						if (righttick.getVisibility() == View.VISIBLE) {
							righttick.setVisibility(View.GONE);
							field.isSticky = "0";
						} else {
							righttick.setVisibility(View.VISIBLE);
							field.isSticky = "1";

						}

						// Removing and re-inserting the same Field at its index leaves the list's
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
						// A STRING field named by title is added only when title is not the ""
						// literal. righttick then means the last row's tick.
						Field field = new Field(title, "STRING", exttype, " ",
								"1");

						if (title != "") {
							fields.add(field);
							righttick.setVisibility(View.VISIBLE);
						}
						// The last index is passed as a string: 5 fields give "4". ReturnActivity
						// appears twice in the argument list.
						click.fieldBackClcik(activity, uuid, fields,
								fieldsmultimedia,VehicleUUID, linkuuid,
								ReturnActivity, fields.size() - 1 + "", exttype,
								"", insUuid, ReturnActivity, LicensePlate,
								action);
						// The dialog closes only after the host has received the list.
						getDialog().dismiss();
					}
				});
		return view;
	}
}
