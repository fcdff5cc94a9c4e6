/*
 * Dialog form of the limits picker, with the same three rows, search filter and tick, but built
 * inside an AlertDialog in onCreateDialog and reading and writing the limits setting through
 * ApplicationUtil. Choosing a row or the back control calls the host's getDrivingStandered and
 * then dismisses the dialog. onStart and onStop raise and lower GlobalData.appvisibility while the
 * dialog is on screen.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;

import java.util.Locale;

public class LimitsFragmentTablet extends DialogFragment {

	Context context;
	ApplicationUtil appUtil;
	View view = null;
	Dialog dialog;
	String[] titles = { "Calculate last 8 days", "Calculate last 14 days",
			"Calculate entire month" };
	String[] values = { "8", "14", "0" };

	DashBoardFragment.OnDashBoardClick click;
	String search_val;

	/**
	 * Returns a new instance with no arguments; because it is an instance method, a caller needs
	 * an existing object to reach it.
	 */
	public LimitsFragmentTablet newInstace() {

		return new LimitsFragmentTablet();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			click = (DashBoardFragment.OnDashBoardClick) activity;
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("onStart ", "called");
		// Balanced by the decrement in onStop, so each start of this dialog is matched by one
		// stop.
		GlobalData.appvisibility++;
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction

		context = getActivity().getApplicationContext();
		// context and appUtil must be set before createList runs, since it reads the limits
		// setting through them.
		appUtil = new ApplicationUtil(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// getContentView inflates the layout into view, so it has to run before the search field
		// and list are looked up.
		builder.setView(getContentView());

		EditText searchField = (EditText) view.findViewById(R.id.search);

		// Locale.US keeps lower-casing independent of the device language and matches the way
		// createList lower-cases the titles.
		search_val = searchField.getText().toString().toLowerCase(Locale.US);
		createList(search_val);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				EditText searchField = (EditText) view.findViewById(R.id.search);
				search_val = searchField.getText().toString().toLowerCase(Locale.US);
				createList(search_val);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		view.findViewById(R.id.backdrivingstandered).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						click.getDrivingStandered();
						// dialog is assigned just before onCreateDialog returns, and clicks can
						// only arrive once the dialog is shown, so it is set by then.
						dialog.dismiss();
					}
				});

		dialog = builder.create();
		// Create the AlertDialog object and return it
		return dialog;
	}

	public View getContentView() {
		view = getActivity().getLayoutInflater().inflate(R.layout.limits, null);
		return view;

	}

	public void createList(String search_val) {
		LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
		list.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses the same application context and key that the row click writes, so the tick
		// reflects the last saved choice.
		String limits = appUtil.getSetting(context, "limits", "");
		for (int i = 0; i < titles.length; i++) {
			// inflate new layouts from xml
			final View option = inflater.inflate(R.layout.limit_item, null);
			LinearLayout item = (LinearLayout) option.findViewById(R.id.item);
			TextView title = (TextView) option.findViewById(R.id.title);

			ImageView tick = (ImageView) option.findViewById(R.id.tick);
			// Example: typing "14" keeps only the 14-day row, while "calculate" keeps all three.
			if (titles[i].toLowerCase(Locale.US).contains(search_val)) {

				// Mark the currently selected limit
				if (limits.equals("" + values[i])) {

					tick.setVisibility(View.VISIBLE);

				} else {
					tick.setVisibility(View.INVISIBLE);

				}
				title.setText(titles[i]);
				item.setTag(values[i]);

				list.addView(option, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Saves the tapped row's tag, then notifies the host and closes the dialog
						// in that order.
						appUtil.setSetting(context, "limits", v.getTag()
								.toString());
						click.getDrivingStandered();
						dialog.dismiss();

					}
				});
			}
		}
	}

}
