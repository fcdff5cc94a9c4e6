/*
 * Stacks a row of equal-width text labels above a SeekBar in a vertical layout. setIntervals
 * rebuilds the labels and sets the bar's max to the label count minus one, so each progress value
 * sits under one label. refreshSeekbar reapplies the labels and restores the earlier progress.
 * Progress and listeners are passed straight to the inner SeekBar.
 */
package com.valvotec.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * A seek bar with one label per step above it; the thumb stops on the steps only.
 */
public class SeekbarWithIntervals extends LinearLayout {

	private final LinearLayout labels;
	private final SeekBar seekBar;

	public SeekbarWithIntervals(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		labels = new LinearLayout(context);
		seekBar = new SeekBar(context);
		addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets the steps and their labels.
	 */
	public void setIntervals(List<String> intervals) {
		labels.removeAllViews();
		for (String s : intervals) {
			TextView tv = new TextView(getContext());
			tv.setText(s);
			tv.setGravity(Gravity.CENTER);
			// Width 0 with weight 1 gives every label an equal share of the row, so label i sits
			// roughly over step i of the bar.
			labels.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// Three labels give steps 0, 1 and 2; an empty list gives max 0 rather than -1.
		seekBar.setMax(Math.max(intervals.size() - 1, 0));
	}

	/**
	 * Shows new labels and keeps the thumb where it is.
	 */
	public void refreshSeekbar(List<String> intervals) {
		// Read before setIntervals because setMax clamps progress to the new max.
		int progress = seekBar.getProgress();
		setIntervals(intervals);
		// Restores the old step when the new list is long enough; otherwise SeekBar clamps it,
		// e.g. progress 4 with three labels ends at 2.
		seekBar.setProgress(progress);
	}

	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		seekBar.setOnSeekBarChangeListener(listener);
	}
}
