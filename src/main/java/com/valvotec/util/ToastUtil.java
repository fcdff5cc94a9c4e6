/*
 * Both public methods post the toast to the main looper, so they can be called from any thread.
 */
package com.valvotec.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread (posted to the main looper).
 */
public class ToastUtil {

	public static void ToastShort(Context context, String message) {
		show(context, message, Toast.LENGTH_SHORT);
	}

	public static void ToastLong(Context context, String message) {
		show(context, message, Toast.LENGTH_LONG);
	}

	private static void show(final Context context, final String message, final int duration) {
		// A null context is ignored, and no toast is shown.
		if (context == null) {
			return;
		}
		// Because the toast is posted, it appears a little later, even when the call already comes
		// from the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, duration).show();
			}
		});
	}
}
