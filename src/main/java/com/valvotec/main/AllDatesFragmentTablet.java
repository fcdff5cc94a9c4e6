/*
 * Shows a tablet dialog where the user picks one calendar date and turns a date filter on or off
 * for the screen named in the "activity" argument. onCreateDialog restricts the picker to day,
 * month and year and restores the toggle from the setting stored under that name plus "_alldates".
 * One button resets the picker to today in the configured zone. The other saves the choice,
 * reports it to the host activity's listener, and dismisses the dialog.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.valvotec.MWDateTimePicker.MWDateTimePicker;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AllDatesFragmentTablet extends DialogFragment {

	AllDatesFragment.AllDatesListener click;
	Dialog dialog;
	ToggleButton tb;
	String activity;
	MWDateTimePicker singleDateAndTimePicker;
	ApplicationUtil appUtil;
	Context context;
	View view = null;

	/**
	 * Returns a fragment with no arguments, so the caller must still set a bundle holding
	 * "activity", which onCreateDialog reads without a null check.
	 */
	public AllDatesFragmentTablet newInstace() {
		AllDatesFragmentTablet fragment = new AllDatesFragmentTablet();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host activity does not implement the listener, the exception is only printed
			// and click stays null.
			click = (AllDatesFragment.AllDatesListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Paired with the decrement in onStop, so the shared counter goes up by one for each
		// started fragment and back down when it stops.
		GlobalData.appvisibility += 1;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility -= 1;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView stores the inflated layout in view, so this call must come before every
		// view.findViewById below.
		builder.setView(getContentView());
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		singleDateAndTimePicker = (MWDateTimePicker) view
				.findViewById(R.id.datePicker);
		singleDateAndTimePicker
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		singleDateAndTimePicker.setDisplayMinutes(false);
		singleDateAndTimePicker.setDisplayHours(false);
		singleDateAndTimePicker.setDisplayDays(false);
		singleDateAndTimePicker.setDisplayMonths(true);
		singleDateAndTimePicker.setDisplayYears(true);
		singleDateAndTimePicker.setDisplayDaysOfMonth(true);
		activity = getArguments().getString("activity");
		tb = (ToggleButton) view.findViewById(R.id.toggle1);
		// A stored "0" means the filter is off, and any other value is a saved date, so the toggle
		// starts checked.
		if (appUtil.getSetting(context, activity + "_alldates", "0").equals("0"))
			tb.setChecked(false);
		else
			tb.setChecked(true);

		view.findViewById(R.id.button2).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Common com = new Common();
						Calendar c;
						String tZone = appUtil.getSetting(context, "ZoneID",
								"America/Los_Angeles");
						// Spaces in the stored zone name become underscores before it is mapped to
						// an ID, and the Los Angeles zone is the default when nothing is saved.
						c = Calendar.getInstance(TimeZone.getTimeZone(com
								.getTimeZoneId(tZone.replace(" ", "_"))));
						singleDateAndTimePicker.setDefaultDate(c.getTime());
					}
				});
		view.findViewById(R.id.button1).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Date d = singleDateAndTimePicker.getDate();
						// Each part is formatted in the device's default time zone with US digits
						// and joined as year-month-day with hyphens, which is also the value saved
						// under the setting key.
						SimpleDateFormat fy = new SimpleDateFormat("yyyy",
								Locale.US);
						SimpleDateFormat fm = new SimpleDateFormat("MM",
								Locale.US);
						SimpleDateFormat fd = new SimpleDateFormat("dd",
								Locale.US);

						String histdate = fy.format(d) + "-" + fm.format(d)
								+ "-" + fd.format(d);
						// The on state is read from the button's label, not its checked flag, so
						// it depends on that text being exactly "on".
						if (tb.getText().toString().equals("on")) {
							appUtil.setSetting(context, activity
									+ "_alldates", histdate);
							// When on, the listener gets a single call with the date; the null
							// call below is only for the off case.
							click.getAllDatesEntries(activity, histdate);
							dialog.dismiss();
							return;
						} else {
							appUtil.setSetting(context, activity
									+ "_alldates", "0");
						}
						click.getAllDatesEntries(activity, null);
						dialog.dismiss();
					}
				});

		dialog = builder.create();
		return dialog;
	}

	private View getContentView() {
		view = getActivity().getLayoutInflater().inflate(R.layout.alldates,
				null);

		return view;
	}
}
