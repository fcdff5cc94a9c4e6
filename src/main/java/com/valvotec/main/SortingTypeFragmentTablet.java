/*
 * Shows a dialog where the user picks ascending or descending order for one field, and saves that
 * choice into a comma-separated sort setting keyed by "<activity>_sortby". onCreateDialog reads
 * "activity" and "sort-by" from the arguments and inflates the layout through getContentView,
 * which stores the view that the later lookups use. It then highlights the button that matches the
 * stored order. Each order button rebuilds the whole setting and rewrites only the entry for this
 * field. The back label calls the host's sorting callback and closes the dialog, and
 * onStart/onStop move the shared GlobalData.appvisibility counter.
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
import android.widget.Button;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;

public class SortingTypeFragmentTablet extends DialogFragment {
	Context context;
	Button ascending;
	Button descending;
	Dialog dialog;
	String fieldName;
	TextView tv;
	ApplicationUtil appUtil;
	EntryFragment.OnEntrySelectedListener entrySelectedListener;
	String[] sortByList;
	String updateList = "";
	String activity = "";

	/**
	 * Returns an instance with no arguments. The caller must attach a Bundle with "activity" and
	 * "sort-by" before showing it, because onCreateDialog reads both without null checks.
	 */
	public SortingTypeFragmentTablet newInstace() {
		SortingTypeFragmentTablet f = new SortingTypeFragmentTablet();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement EntryFragment.OnEntrySelectedListener, or this cast
		// throws ClassCastException while the fragment is attaching.
		this.entrySelectedListener = (EntryFragment.OnEntrySelectedListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView assigns the view field, so this call must stay before the findViewById
		// calls below, or they run on null.
		builder.setView(getContentView());
		Bundle mArgs = getArguments();
		activity = mArgs.getString("activity");
		fieldName = mArgs.getString("sort-by");
		
		ascending = (Button) view.findViewById(R.id.ascending);
		descending = (Button) view.findViewById(R.id.descending);
		TextView textView1 = (TextView) view.findViewById(R.id.typebackbtn);
		textView1.setText(activity);
		TextView textView2 = (TextView) view.findViewById(R.id.textviewlevel);
		textView2.setText(fieldName.replace("_", " "));
		// For example, the setting "Pickup_Date DESC,Name ASC" splits into two entries. An empty
		// setting still yields a one-element array holding "".
		sortByList = appUtil.getSetting(context,
				activity + "_sortby", "").split(",");
		// Ascending is highlighted by default. The loop below swaps the highlight only when this
		// field's stored entry contains DESC.
		ascending.setBackgroundResource(R.drawable.round_button_navbar_hover);
		descending.setBackgroundResource(R.drawable.round_button_navbar);

		// Highlight the descending button if the stored sort order for this field is DESC
		for (int i = 0; i < sortByList.length; i++) {
			// Strips underscores and the order words so entries compare by field name:
			// "Pickup_Date DESC" becomes "Pickup Date ", which trims to match fieldName
			// "Pickup_Date" after its underscores become spaces.
			String sortDisabled = sortByList[i].replace("_", " ")
					.replace("DESC", "").replace("ASC", "");
			if (fieldName.replace("_", " ").trim()
					.equals(sortDisabled.trim())
					&& sortByList[i].contains("DESC")) {
				ascending
						.setBackgroundResource(R.drawable.round_button_navbar);
				descending
						.setBackgroundResource(R.drawable.round_button_navbar_hover);
			}
		}

		ascending.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// updateList is a field shared by both buttons, so it is cleared before each
				// rebuild.
				updateList = "";

				ascending
						.setBackgroundResource(R.drawable.round_button_navbar_hover);
				descending
						.setBackgroundResource(R.drawable.round_button_navbar);

				for (int i = 0; i < sortByList.length; i++) {
					String sortDisabled = sortByList[i].replace("_", " ")
							.replace("DESC", "").replace("ASC", "");
					if (fieldName.replace("_", " ").trim()
							.equals(sortDisabled.trim())) {
						// With field "Pickup_Date", the entry "Pickup_Date DESC" is rewritten as
						// "Pickup_Date ASC,". Every other entry is copied unchanged, and a field
						// with no entry is not added.
						updateList += sortDisabled.trim().replace(" ", "_")
								+ " ASC" + ",";
					} else {
						updateList += sortByList[i] + ",";
					}
				}
				// Drops the trailing comma. This is safe because the split always gives at least
				// one entry, so at least one comma was appended.
				updateList = updateList.substring(0, updateList.length() - 1);
				// sortByList is not re-read after saving, so every click rebuilds from the values
				// loaded when the dialog was created.
				appUtil.setSetting(context, activity + "_sortby",
						updateList);
			}
		});

		descending.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				updateList = "";
				ascending
						.setBackgroundResource(R.drawable.round_button_navbar);
				descending
						.setBackgroundResource(R.drawable.round_button_navbar_hover);
				for (int i = 0; i < sortByList.length; i++) {
					String sortDisabled = sortByList[i].replace("_", " ")
							.replace("DESC", "").replace("ASC", "");
					if (fieldName.replace("_", " ").trim()
							.equals(sortDisabled.trim())) {
						updateList += sortDisabled.trim().replace(" ", "_")
								+ " DESC" + ",";
					} else {
						updateList += sortByList[i] + ",";
					}
				}
				updateList = updateList.substring(0, updateList.length() - 1);
				appUtil.setSetting(context, activity + "_sortby",
						updateList);

			}
		});

		view.findViewById(R.id.typebackbtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Lets the host re-sort for this activity before the dialog closes.
						entrySelectedListener.sorting(activity);
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		return dialog;
	}

	View view = null;

	public View getContentView() {
		view = getActivity().getLayoutInflater().inflate(R.layout.sortingtype,
				null);
		return view;
	}

    
	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Incremented here and decremented in onStop, so the count stays balanced across each
		// visible period.
		GlobalData.appvisibility++;

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}

}
