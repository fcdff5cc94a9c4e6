/*
 * Lets the user correct an odometer reading in a dialog-styled screen. onCreate fills a Km/Mi
 * spinner and prefills the value and unit from the launching Intent's extras. It then installs an
 * input filter that limits the text to digits with one decimal place. On send, the value is
 * checked against an upper bound and broadcast with the chosen unit, under one of two Intent
 * actions picked by the box type on the shared BlackBoxValues singleton.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valvotec.util.blackbox.BlackBoxValues;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateODBII_OdometerActivity extends Activity {
	EditText odometerText;
	Spinner unitSelect;
	BlackBoxValues blackBoxValues;
	/**
	 * The check compares this against ten times the entered value. So 1677721.5 gives 16777215 and
	 * passes, while 1677721.6 gives 16777216 and is rejected.
	 */
	int MAX_ODOMETER_LIMIT  = 16777215;
	/**
	 * Always gives two decimals with a dot separator, whatever the device locale. 123.4 becomes
	 * "123.40", and 0.5 becomes ".50" because the integer digit is optional.
	 */
	final DecimalFormat decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * Passed on unchanged in the Command_O_Sender broadcast. It stays "" without extras and
	 * becomes null when the extras lack OffsetCapture.
	 */
	String offsetCaptureType = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.odo_update_dialog);
		unitSelect = (Spinner) findViewById(R.id.unitSelector);
		List<String> unitList = new ArrayList<String>();
		unitList.add("Km");
		unitList.add("Mi");
		String odometer = "";
		odometerText = (EditText) findViewById(R.id.odometerValue);
		blackBoxValues = BlackBoxValues.INSTANCE;
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, unitList);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitSelect.setAdapter(dataAdapter);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			odometer = b.getString("Odometer");
			if(odometer != null && !odometer.equals(""))
				odometer = decimalFormat.format(Double.parseDouble(odometer));
			String unit = b.getString("Unit");
			if (unit != null && !unit.equals("")) {
				// The unit is found only if it matches "Km" or "Mi" exactly; getPosition returns
				// -1 for anything else.
				int spinnerPosition = dataAdapter.getPosition(unit);
				unitSelect.setSelection(spinnerPosition);
			}
			offsetCaptureType = b.getString("OffsetCapture");
		}
		odometerText.setText(odometer);
		odometerText.setSelection(odometerText.getText().length());
		// Installed after setText because TextView also runs its filters on setText, and the
		// two-decimal prefill would fail the one-decimal pattern and be blanked.
		odometerText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(10,1)});
		Button sentButton = (Button) findViewById(R.id.sentButton);
		sentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String updatedValue = odometerText.getText().toString().trim();
				if(updatedValue.equals("")){
					odometerText.setError("Please enter odometer value");
					odometerText.setPadding(5,0,0,0);
					return;
				}
					// Input such as a lone "." passes the filter but is not a number.
					double odoValue;
					try {
						odoValue = Double.parseDouble(updatedValue);
					} catch (NumberFormatException e) {
						odometerText.setError("Invalid odometer value");
						odometerText.setPadding(5,0,0,0);
						return;
					}
				// Scaling by ten keeps the single allowed decimal digit in the comparison, and the
				// cast drops any further fraction.
				if((long)(odoValue*10) > MAX_ODOMETER_LIMIT){
					odometerText.setError("Invalid odometer value");
					odometerText.setPadding(5,0,0,0);
					return;
				}
				// One box type takes Update_Odometer_Sender without OffsetCapture, and every other
				// type takes Command_O_Sender with it. Both send the value reformatted to two
				// decimals, for example "12345.6" as "12345.60".
				if(blackBoxValues.boxType.equals("Sinocastel")){
					Intent i = new Intent("Update_Odometer_Sender");
					i.putExtra("Odometer", decimalFormat.format(Double.parseDouble(updatedValue)));
					i.putExtra("OdometerUnit", unitSelect.getSelectedItem().toString());
					sendBroadcast(i);
				}
				else{
					Intent i = new Intent("Command_O_Sender");
					i.putExtra("Odometer", decimalFormat.format(Double.parseDouble(updatedValue)));
					i.putExtra("OdometerUnit", unitSelect.getSelectedItem().toString());
					i.putExtra("OffsetCapture", offsetCaptureType);
					sendBroadcast(i);
				}
				finish();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Judges each edit as a whole: the text the edit would produce must match the pattern, or the
	 * edit is dropped.
	 */
	class DecimalDigitsInputFilter implements InputFilter {

		Pattern mPattern;

		public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
			// For (10,1) this gives up to 10 digits, then an optional dot with at most 1 digit after
			// it, or an empty string, or a lone dot.
			mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,	Spanned dest, int dstart, int dend) {
			// The pattern is tested against the text the edit would produce.
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			Matcher matcher = mPattern.matcher(result);
			// Returning "" discards the inserted text. For example, with "123.4" in the field,
			// typing "5" would give "123.45", which fails, so nothing changes. Returning null
			// keeps the edit as typed.
			if (!matcher.matches())
				return "";
			return null;
		}
	}
}
