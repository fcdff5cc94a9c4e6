/*
 * A Dialog built only through its Builder. The Builder collects the title, message, button texts
 * and listeners, then create() builds a vertical layout of title, message and a button row in code
 * and returns the dialog without showing it. A button exists only when its text was set. Clicking
 * it calls its listener with the dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE; a button with no
 * listener just dismisses the dialog.
 */
package com.valvotec.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's alert: a title, a message and up to two buttons. Each button calls its listener
 * with the dialog; the listener dismisses it.
 */
public class CustomAlertDialog extends Dialog {

	public CustomAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title, message, positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;
		/**
		 * True by default, so a touch outside closes the dialog unless
		 * setCloseOnTouchOutside(false) is called.
		 */
		private boolean closeOnTouchOutside = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setCloseOnTouchOutside(boolean close) {
			closeOnTouchOutside = close;
			return this;
		}

		public CustomAlertDialog create() {
			final CustomAlertDialog dialog = new CustomAlertDialog(context);
			// Must come before setContentView below, because Android rejects window features once
			// content is set; it removes the platform title bar so only titleView shows.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(32, 32, 32, 16);
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextSize(20);
			TextView messageView = new TextView(context);
			messageView.setText(message);
			messageView.setPadding(0, 16, 0, 16);
			layout.addView(titleView);
			layout.addView(messageView);
			LinearLayout buttons = new LinearLayout(context);
			layout.addView(buttons);
			// Adding negative first puts it on the left and positive on the right; with weight 1
			// each, two buttons split the row and a single one fills it.
			button(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			button(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(closeOnTouchOutside);
			return dialog;
		}

		private void button(final CustomAlertDialog dialog, LinearLayout parent, String text,
							final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) return;
			Button b = new Button(context);
			b.setText(text);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A listener replaces the default dismiss, so the dialog stays open if the
					// listener does not dismiss it.
					if (listener != null) listener.onClick(dialog, which);
					else dialog.dismiss();
				}
			});
			parent.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
	}
}
