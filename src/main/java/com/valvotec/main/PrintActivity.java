package com.valvotec.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageSwitcher;

import java.io.File;

/**
 * opens a print screen and print the pdf file  
 */
public class PrintActivity extends Activity {
	ImageSwitcher is;
	/**
	 * This callback method is called when the Activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print);
		
		Intent intent = new Intent(this, PrintDialogActivity.class); //open the print dialog for the report pdf file
		// Always prints the report from this fixed path. The report must already be written there
		// before this activity starts.
		intent.setDataAndType(Uri.fromFile(new File("/sdcard/report.pdf")), "application/pdf");
		intent.putExtra("title", "docTitle");
		startActivity(intent);
	}
	
	/**
	 * Activity callback called when the activity is starting. Incremented GlobalData appvisibility variable to take care of application whether it is in foreground or background
	 */
	@Override
	public void onStart(){
		super.onStart();
		Log.d("onStart ","called");
		// Paired with the decrement in onStop. A nonzero count means some activity of the app is
		// visible.
		GlobalData.appvisibility++;
	}
	
	/**
	 * Activity callback called when the activity is no longer visible to the user. decremented GlobalData appvisibility variable to take care of application whether it is in foreground or background
	 */
	@Override
	public void onStop(){
		super.onStop();
		Log.d("onstop","called");
		// Must stay balanced with onStart, or the foreground/background count drifts.
		GlobalData.appvisibility--; 
	}

}
