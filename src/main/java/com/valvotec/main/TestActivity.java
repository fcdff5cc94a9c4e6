/*
 * Activity that shows the log_entry layout and a short toast when created; it keeps no state and
 * handles no input.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;

import com.valvotec.util.ToastUtil;

public class TestActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_entry);
		ToastUtil.ToastShort(this, "this is activity");
	}
	
}
