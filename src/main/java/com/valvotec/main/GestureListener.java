/*
 * Detects a triple tap. onDoubleTap marks a double tap and records its position; a single tap up
 * within one second that lands under 50 pixels away turns the shared state into "triple tap".
 */
package com.valvotec.main;

import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener{
	
	/**
	 * Static, so the detected gesture is shared by every instance and can be read elsewhere.
	 */
	static String currentGestureDetected = "";
	float x1 = 0;
	float x2 = 0;
	float y1 = 0;
	float y2 = 0;
	double rad = 0;
	
	@Override
	public boolean onSingleTapUp(MotionEvent ev){
		x2 = ev.getX();
		y2 = ev.getY();
		if(currentGestureDetected.equals("double tap")){
			if(!(x1 == 0)){
			rad = Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
			Log.d("rad", ""+rad);
			Log.d("x1,x2", x1+"    "+x2);
			Log.d("y1,y2",y1+"    "+y2);
			}
			// For example, taps at (100,100) and (130,140) are exactly 50 pixels apart, so they do
			// not count as a triple tap.
			if(rad < 50){
				currentGestureDetected = "triple tap";
				x1 = 0;
				y1 = 0;
				Log.d("triple", "tap");
			}
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e){
		Log.d("double tap", "double tap");
		currentGestureDetected = "double tap";
		x1 = e.getX();
		y1 = e.getY();
		// Forget the double tap after one second so a late tap is not taken as a triple tap
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				currentGestureDetected  = "initialize";
				x1 = 0;
				y1 = 0;
				
			}
		}, 1000);
		return true;
	}
	
}
