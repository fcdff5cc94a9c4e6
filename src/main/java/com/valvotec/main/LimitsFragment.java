/*
 * Lists three calculation ranges as tappable rows filtered by a search box, with a tick on the row
 * whose value matches the stored limits setting. Tapping a row saves its value under limits and
 * calls the host's getDrivingStandered, which the back control also calls. createList rebuilds the
 * rows from scratch on every text change.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.Common;

public class LimitsFragment extends Common {

	View view = null;
	/**
	 * titles and values are parallel arrays: the label at index i is saved as values[i], so
	 * "Calculate entire month" stores "0".
	 */
	String[] titles = { "Calculate last 8 days", "Calculate last 14 days",
			"Calculate entire month" };
	String[] values = { "8", "14", "0" };
	DashBoardFragment.OnDashBoardClick click;
	String search_val;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without OnDashBoardClick is accepted silently and leaves click null.
			click = (DashBoardFragment.OnDashBoardClick) activity;
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.limits, container, false);
		EditText searchField = (EditText) view.findViewById(R.id.search);

		// Lower-cased so the match against lower-cased titles ignores case; an empty search box
		// shows all three rows.
		search_val = searchField.getText().toString().toLowerCase();
		createList(search_val);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Re-reads the text from the field instead of using s; both hold the same text.
				EditText searchField = (EditText) view.findViewById(R.id.search);
				search_val = searchField.getText().toString().toLowerCase();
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
					}
				});
		return view;
	}

	public void createList(String search_val) {
		LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
		// Old rows are removed first, so repeated calls do not stack duplicate rows.
		list.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String limits = getSetting("limits", "");
		for (int i = 0; i < titles.length; i++) {
			// inflate new layouts from xml
			final View option = inflater.inflate(R.layout.limit_item, null);
			LinearLayout item = (LinearLayout) option.findViewById(R.id.item);
			TextView title = (TextView) option.findViewById(R.id.title);

			ImageView tick = (ImageView) option.findViewById(R.id.tick);
			if (titles[i].toLowerCase().contains(search_val)) {

				// Mark the currently selected limit
				if (limits.equals("" + values[i])) {

					tick.setVisibility(View.VISIBLE);

				} else {
					tick.setVisibility(View.INVISIBLE);

				}
				title.setText(titles[i]);
				// The value travels on the row's tag so the shared click handler can tell which
				// limit was chosen.
				item.setTag(values[i]);

				list.addView(option, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setSetting("limits", v.getTag().toString());
						click.getDrivingStandered();

					}
				});
			}
		}
	}

}
