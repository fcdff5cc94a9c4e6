/*
 * Watches the touches on a list and records whether the latest gesture was a swipe and in which
 * direction. ACTION_DOWN resets the result to Click, and each ACTION_MOVE may replace it with a
 * direction. The result stays set until the next touch starts, so the click handler that reads it
 * sees the gesture that just ended.
 */
package com.valvotec.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a list that tells a horizontal swipe from a plain click. The list's item click
 * handler then asks swipeDetected() and getAction().
 */
public class SwipeDetector implements View.OnTouchListener {

	/** What the last touch was */
	public enum Action {
		LR, // left to right
		RL, // right to left
		TB, // top to bottom
		BT, // bottom to top
		Click
	}

	/** Shortest move in pixels that counts as a swipe */
	private static final int MIN_DISTANCE = 100;
	private float downX, downY;
	private Action mSwipeDetected = Action.Click;

	public boolean swipeDetected() {
		// Click is the only value that means no swipe.
		return mSwipeDetected != Action.Click;
	}

	public Action getAction() {
		return mSwipeDetected;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				// The result is reset on every new touch, so a swipe from an earlier gesture does
				// not carry over.
				mSwipeDetected = Action.Click;
				// Returning false lets the list handle the touch as usual, so its item click still
				// fires.
				return false;
			case MotionEvent.ACTION_MOVE:
				float deltaX = downX - event.getX();
				float deltaY = downY - event.getY();
				// A horizontal swipe wins only when the sideways move is larger than the vertical
				// one. For example, 150 pixels right and 40 down gives deltaX -150, which is LR.
				if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY)) {
					mSwipeDetected = deltaX < 0 ? Action.LR : Action.RL;
				} else if (Math.abs(deltaY) > MIN_DISTANCE) {
					mSwipeDetected = deltaY < 0 ? Action.TB : Action.BT;
				}
				return false;
		}
		return false;
	}
}
