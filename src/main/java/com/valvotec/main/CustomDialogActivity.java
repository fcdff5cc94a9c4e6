/*
 * Shows a small title-less dialog where the user enters a remark for the Telemetry row named by
 * the "TelemetryRecordId" extra. Saving prefixes the remark, marks the row unsynced and closes the
 * dialog. With FLAG_NOT_TOUCH_MODAL, touches outside the window reach the windows behind it. With
 * FLAG_WATCH_OUTSIDE_TOUCH, the activity is also told about them as ACTION_OUTSIDE, which
 * onTouchEvent consumes.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.IDDLDbAdapter;

public class CustomDialogActivity extends Activity {
	
	EditText editText;
	IDDLDbAdapter dbAdapter;
	
	String recordId = "";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_update_dialog);
		
		editText = (EditText)findViewById(R.id.editTextValue);
		dbAdapter = IDDLDbAdapter.getInstance(getApplicationContext());
		
		Bundle extras = getIntent().getExtras();
		// Without extras, recordId keeps its initial value.
		if(extras!=null) {
			recordId = extras.getString("TelemetryRecordId");
		}

		((Button)findViewById(R.id.updateBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String remarks = editText.getText().toString().trim();
				
				// A blank remark after trimming shows an inline error and keeps the dialog open.
				if(remarks.equals("")) {
					editText.setError("Please enter remark");
					editText.setPadding(5, 0, 0, 0);
					return;
				}
				
				remarks = "Manually Created "+remarks;
				try {
					
					// Sets synced to '0' together with the prefixed remark. SQL errors are logged,
					// and the dialog still closes.
					dbAdapter.execSQL("UPDATE Telemetry SET Remarks = '"+escapeSql(remarks)+"', synced = '0' WHERE uuid = '"+escapeSql(recordId)+"'");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
		});
	
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swallow touches outside the dialog window
		if(MotionEvent.ACTION_OUTSIDE==event.getAction()) {
			return true;
		}
		return super.onTouchEvent(event);
	}

}
