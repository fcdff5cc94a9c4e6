/*
 * Builds an AlertDialog around one picker that shows only the month, day-of-month and year wheels,
 * with a single positive button. The picker lives in the Builder, so getPickerDate reads the
 * user's choice while the dialog is open or after it closes, for example from the button's
 * listener.
 */
package com.valvotec.MWDateTimePicker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valvotec.MWDateTimePicker.MWDateTimePicker;

import java.util.Date;

/**
 * Dialog with a month / day / year picker and one button.
 */
public class MWDateTimePickerDialog {

	public static class Builder {
		private final Context context;
		private final MWDateTimePicker picker;
		private String positiveText;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context) {
			this.context = context;
			picker = new MWDateTimePicker(context, null);
			// Each setDisplay call redraws the picker, and hiding the hours also hides AM/PM.
			picker.setDisplayDays(false);
			picker.setDisplayHours(false);
			picker.setDisplayMinutes(false);
			picker.setDisplayMonths(true);
			picker.setDisplayDaysOfMonth(true);
			picker.setDisplayYears(true);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setDefaultDate(Date date) {
			picker.setDefaultDate(date);
			return this;
		}

		/**
		 * Returns the date on the picker.
		 */
		public Date getPickerDate() {
			return picker.getDate();
		}

		public Dialog create() {
			// The button text and listener are read at this point, so setPositiveButton must be
			// called before create.
			return new AlertDialog.Builder(context).setView(picker).setPositiveButton(positiveText, positiveListener).create();
		}
	}
}
