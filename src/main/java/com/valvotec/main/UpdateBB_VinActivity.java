/*
 * Shows a dialog-styled screen where the user enters a vehicle VIN. A valid VIN is written to the
 * Vehicle row picked by the saved BBUuid setting, saved as the VINTOLOCK setting and put on the
 * shared BlackBoxValues singleton, and then a Command_K_Sender broadcast goes out. Cancel
 * broadcasts Command_S_Sender instead. Both buttons close the screen, and taps outside it are
 * swallowed, so only these buttons end it.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.util.Locale;

public class UpdateBB_VinActivity extends Activity {
	Context context;
	ApplicationUtil appUtil;
	IDDLDbAdapter dbAdapter;
	EditText vinText;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not-touch-modal lets touches outside the window reach the windows behind it, while
		// watch-outside-touch still delivers them here as ACTION_OUTSIDE, which onTouchEvent
		// consumes.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vin_update_dialog);
		context = getApplicationContext();
		appUtil = new ApplicationUtil(context);
		vinText = (EditText)findViewById(R.id.vinValue);
		dbAdapter = IDDLDbAdapter.getInstance(context);
		Button btnUpdateVIN = (Button)findViewById(R.id.btnUpdateVIN);
		btnUpdateVIN.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String vinValue = vinText.getText().toString().trim();
				if(vinValue.equals("")){
					vinText.setError("Please enter VIN value");
					vinText.setPadding(5, 0, 0, 0);
					return;
				}
				// A VIN must be at least 17 characters and may not hold I, O or Q; letters are
				// checked after the conversion to uppercase.
				String vin = vinValue.toUpperCase(Locale.US);
				// The length test uses the trimmed input, which has the same length as the
				// uppercased copy. For example, a 16-character entry is rejected, and so is a
				// 17-character entry with a lowercase "o", once it becomes "O".
				if(vinValue.length() < 17 || vin.contains("I") || vin.contains("O") || vin.contains("Q")){
					vinText.setError(getResources().getString(R.string.invalid_vin_msg));
					vinText.setPadding(5, 0, 0, 0);
					return;
				}
				// The database row, the setting and the singleton are all updated before the
				// broadcast is sent, so a receiver of Command_K_Sender can already see the new VIN
				// and the processed flag.
				updateVehicleVIN(vin);
				appUtil.setSetting(context, "VINTOLOCK", vin);
				BlackBoxValues.INSTANCE.VIN = vin;
				BlackBoxValues.INSTANCE.isCommand_K_Processed = true; //VIN_LOCK_DONE
				Intent i = new Intent("Command_K_Sender");
				sendBroadcast(i);
				finish();
			}
		});
		Button btnCancel = (Button)findViewById(R.id.btnCancelVIN);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("Command_S_Sender");
				sendBroadcast(i);
				finish();
			}
		});
	}
	
	private void updateVehicleVIN(String vin) {
		try {
			String bbuuId = appUtil.getSetting(context, "BBUuid", "");
			// Single quotes in the VIN are doubled so they stay inside the SQL string literal, and
			// synced is reset to '0' on the matched row. A failure is only printed, so the caller
			// still stores the VIN and broadcasts.
			dbAdapter.execSQL("UPDATE Vehicle SET VIN = '"+vin.replace("'", "''")+"', synced = '0' WHERE uuid = '"+bbuuId+"'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for outside taps keeps the base Activity.onTouchEvent from finishing the
		// window when it is set to close on an outside touch.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
