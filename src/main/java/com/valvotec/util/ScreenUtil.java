/*
 * Reads the default display's metrics to give its physical size and density bucket.
 */
package com.valvotec.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size figures used to lay out the list and detail panes.
 */
public class ScreenUtil {

	/**
	 * Returns the screen diagonal in whole inches.
	 */
	public static int getScreenInches(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;
		// For example, 1080 by 1920 pixels at 480 dpi on both axes is 2.25 by 4 inches, a diagonal
		// of about 4.59, which rounds to 5.
		return (int) Math.round(Math.sqrt(x * x + y * y));
	}

	/**
	 * Returns the screen density in dots per inch (160, 240, 320 ...).
	 */
	public static int getScreenDPI(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.densityDpi;
	}
}
