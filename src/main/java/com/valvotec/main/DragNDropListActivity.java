/*
 * Lets the user reorder a section's sort columns by touch. The list's touch listener tracks one
 * dragged row and moves it through the ArrayList behind the adapter as the finger crosses other
 * rows. A row released outside the list is dropped. dragPosition is the shared state, and
 * INVALID_POSITION means no drag is in progress. Done joins the final order and sends the user
 * back to the main screen's sorted list.
 */
package com.valvotec.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvotec.util.CommonActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reorders the sort columns ("Col ASC|DESC") of a section: a row is dragged to its new place,
 * dragged off the list it is removed; Done stores the order as "<activity>_sortby".
 */
public class DragNDropListActivity extends CommonActivity implements DragListener, RemoveListener {

	String activity;
	ArrayList<String> list;
	ArrayAdapter<String> adapter;
	ListView listView;
	int dragPosition = AdapterView.INVALID_POSITION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draglist);
		activity = getIntent().getStringExtra("activity");
		list = new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra("LIST")));
		// Only the first empty entry is removed; for example, {"Date ASC", "", "odo DESC"} leaves
		// two rows.
		list.remove("");
		listView = (ListView) findViewById(R.id.draglist);
		adapter = new ArrayAdapter<String>(this, R.layout.simplerow, list);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				int x = (int) e.getX(), y = (int) e.getY();
				switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// pointToPosition gives INVALID_POSITION when the press lands below the
						// last row, so no drag starts.
						dragPosition = listView.pointToPosition(x, y);
						if (dragPosition != AdapterView.INVALID_POSITION) onStartDrag(row(dragPosition));
						break;
					case MotionEvent.ACTION_MOVE:
						if (dragPosition != AdapterView.INVALID_POSITION) onDrag(x, y, listView);
						break;
					default:
						if (dragPosition == AdapterView.INVALID_POSITION) return false;
						onStopDrag(row(dragPosition));
						// Releasing above the list's top (y < 0) or below its bottom removes the
						// dragged column.
						if (y < 0 || y > listView.getHeight()) onRemove(dragPosition);
						dragPosition = AdapterView.INVALID_POSITION;
				}
				// Events are consumed only while a drag runs, which keeps the ListView from
				// scrolling under the finger; with no drag, false lets the ListView handle the
				// touch as usual.
				return dragPosition != AdapterView.INVALID_POSITION;
			}
		});
	}

	private View row(int position) {
		// Converts an adapter position to a child index. getChildAt returns null for rows scrolled
		// off screen, which is why both highlight methods check for null.
		return listView.getChildAt(position - listView.getFirstVisiblePosition());
	}

	@Override
	public void onStartDrag(View ob) {
		if (ob != null) ob.setBackgroundColor(Color.LTGRAY);
	}

	@Override
	public void onDrag(int x, int y, ListView listView) {
		int to = listView.pointToPosition(x, y);
		if (to == AdapterView.INVALID_POSITION || to == dragPosition) return;
		onStopDrag(row(dragPosition));
		// Example: list [A, B, C] dragged from 0 to 2: remove(0) gives [B, C], then add(2, A)
		// gives [B, C, A].
		list.add(to, list.remove(dragPosition));
		dragPosition = to;
		adapter.notifyDataSetChanged();
		onStartDrag(row(to));
	}

	@Override
	public void onStopDrag(View ob) {
		if (ob != null) ob.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onRemove(int which) {
		list.remove(which);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the order and shows the section's records sorted by it.
	 */
	public void doneButton(View v) {
		setSetting(activity + "_sortby", TextUtils.join(",", list));
		Intent i = new Intent(getApplicationContext(), MainFragmentActivity.class);
		i.putExtra("more", "sort");
		i.putExtra("sortActivity", activity);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
