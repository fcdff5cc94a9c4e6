/*
 * Lets the user pick which report formats to use, storing each choice as an integer string through
 * getSetting and setSetting. onCreate shows the report sections allowed by the subscription
 * settings and tints the ELD DOT and variance options. It then replays the stored DDL, AOBRD and
 * DVIR choices through the same select methods that layout clicks call, so highlighting and saving
 * live in one place. Each group is a set of mutually exclusive layouts: selecting one option
 * paints it highlighted, resets the others to white and writes that option's number. Leaving the
 * app from this screen may stop synchronization, and the back key does nothing.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonActivity;

import java.util.List;

/**
 * Display the report formats
 */
public class ReportFormatsActivity extends CommonActivity {
	/**
	 * Never assigned, so onCreate passes null to the select methods. None of them reads its View
	 * argument, so those calls only repaint and save.
	 */
	private View view = null;
	ImageView _variance;
	ApplicationUtil appUtil;
	
	/**
	 * This callback method is called when Android framework first creates the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reportformats);
		// Built before the subscription checks below, which depend on it.
		appUtil=new ApplicationUtil(getApplicationContext());
		LinearLayout eldDotReportLayout = (LinearLayout) findViewById(R.id.ELD_DOTReport_view);
		// Settings are stored as strings. Any nonzero number marks the option as selected, and a
		// non-numeric value makes parseInt throw during onCreate.
		if(Integer.parseInt(getSetting("ELD_DOT", "0"))==0) {
			eldDotReportLayout.setBackgroundResource(R.drawable.rounded_white);
		}
		else{
			eldDotReportLayout.setBackgroundResource(R.drawable.rounded_blue);
		}
		LinearLayout varianceLayout = (LinearLayout) findViewById(R.id.Variance_view);
		if(Integer.parseInt(getSetting("variance", "0"))==0) {
			varianceLayout.setBackgroundResource(R.drawable.rounded_white);
		}
		else{
			varianceLayout.setBackgroundResource(R.drawable.rounded_blue);
		}
		
		// A subscription counts only when its source is neither of the two excluded sources. The
		// Subscriptionsource clause appears in both conditions, and when it holds the first branch
		// is taken. If neither branch matches, these report layouts keep the visibility set in the
		// layout file.
		if((appUtil.isAOBRDSubscription()&& !getSetting("AOBRDSubscriptionSource", "").equals("Account Verification")&& !getSetting("AOBRDSubscriptionSource", "").equals("Credit Card"))||getSetting("Subscriptionsource","").equals("Vecima")){
			// The AOBRD branch shows the AOBRD DOT report, the ELD branch shows the ELD one, and
			// both show the variance report.
			findViewById(R.id.aobrdDotReportLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.varianceReportLayout).setVisibility(View.VISIBLE);
		}
		else if((appUtil.isELDSubscription() && !getSetting("ELDSubscriptionSource", "").equals("Account Verification")&& !getSetting("ELDSubscriptionSource", "").equals("Credit Card"))||getSetting("Subscriptionsource","").equals("Vecima")){
			findViewById(R.id.eldDotReportLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.varianceReportLayout).setVisibility(View.VISIBLE);
		}
		/**
		 * Set the background color based on the user`s selection.
		 */
			int DDL = Integer.parseInt(getSetting("DDL", "0"));
			// Each stored DDL value from 0 to 6 maps to one select method, which repaints the
			// group and writes the same value back. Any other number leaves every DDL option at
			// its layout default.
			if (DDL == 0) { //DDL Format
				selectDDLPortrait(view);
			}
			else if (DDL == 1) { //Standard DDL Log
				selectDDLStandard(view);
			} 
			else if (DDL == 2) { //Work Diary DDL
				selectDDLWorkDiary(view);
			} 
			else if (DDL == 3) { //Canada standard DDL
				selectDDLCanada(view);
			} 
			else if (DDL == 4) { //Canada Enterprise DDL
				selectDDLCanadaEnterprise(view);
			} 
			else if (DDL == 5) { //Enterprise DDL
				selectDDLEnterprise(view);
			}
			else if (DDL == 6) { //Basic DDL Log
				selectDDLBasic(view);
			}
			
			
			// Only 0 selects plain telemetry. Every other number, even one this screen never
			// writes, selects the ELD telemetry option and rewrites the setting to 1.
			if (Integer.parseInt(getSetting("AOBRD", "0")) == 0) { //AOBRD Telemetry
				selectAobrdTelemetry(view);
			}
			else { //AOBRD ELD Telemetry
				selectAobrdEldTelemetry(view);
			}
			
			// Values other than 0 and 1 highlight neither DVIR option and leave the setting as it
			// was stored.
			int dvir = Integer.parseInt(getSetting("DVIR", "0"));
			if (dvir == 0) { //Standard DVIR
				selectDVIRStandard(view);
			}
			else if (dvir == 1) { //Standard DVIR - POST
				selectDVIRPOSTStandard(view);
			}
	}
	
	/**
	 * This callback method is called when the user is about to leave the activity.
	 */
	 @Override
	 protected void onUserLeaveHint() {
		 // Called when the user sends this activity to the background by choice, for example with
		 // the Home key.
		 super.onUserLeaveHint();
		 exitAppAnimate();

	 }

	
	 /**
	  * Stops the synchronization services when the application has moved to the background.
	  */
	 private void exitAppAnimate() {

		 ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		 // getRunningTasks lists tasks most recent first, so index 0 is the task now in front and
		 // index 1 is the one just behind it.
		 List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
		 // Only index 1 is ever tested. For example, after Home the launcher sits at 0; if the
		 // base activity of the task at 1 contains this package name, this app was the one just
		 // left and synchronization is stopped.
		 for (int i = 0; i < taskList.size(); i++) {      

			 // i == 0 is the current foreground activity; so we skip it
			 if ((i == 1) && (taskList.get(i).baseActivity.toShortString()
					 .indexOf(this.getPackageName()) > -1)) {//checking is the tasklist contains the application package name

				 // stop the synchronization services
				 SynchronizationComponent.getInstance().forceStopSynchronization();
				 Log.i("SERVICE", "Services stopped");
				 break;
			 }
		 }
		 
	 }
	/**
	 * These methods are used to update the application's preferences for the background image Eld_Dot Format.
	 */
	
	public void selectEldDot(View v){
		// The clicked view must carry a tag, because toString is called on it. selectEldDot and
		// selectVariance only store 1 and paint blue; nothing on this screen writes 0 for these
		// two settings, so a choice once made stays selected.
		String viewType = v.getTag().toString(); //Tag for Layout
		v.setBackgroundResource(R.drawable.rounded_blue);
		setSetting("ELD_DOT", "1");
	}
	public void selectVariance(View v){
		String viewType = v.getTag().toString(); //Tag for Layout
		v.setBackgroundResource(R.drawable.rounded_blue);
		setSetting("variance", "1");
	}
	
	/**
	 * These methods are used to update the application's preferences for the background image DDL Format.
	 */
	public void selectDDLPortrait(View v) {
		
 		//Layout objects
		LinearLayout DDLStandard_view = (LinearLayout) findViewById(R.id.DDLStandard_view);
		LinearLayout DDLPortrait_view = (LinearLayout) findViewById(R.id.DDLPortrait_view);
		LinearLayout DDLWorkDiary_view = (LinearLayout) findViewById(R.id.DDLWorkDiary_view);
		LinearLayout DDLCanada_view = (LinearLayout) findViewById(R.id.DDLCanada_view);
		LinearLayout DDLCanadaEnterprise_view = (LinearLayout) findViewById(R.id.DDLCanadaEnterprise_view);
		LinearLayout DDLEnterprise_view = (LinearLayout) findViewById(R.id.DDLEnterprise_view);
		LinearLayout DDLBasic_view = (LinearLayout) findViewById(R.id.DDLBasic_view);
		
		//Highlight the Portrait View
		DDLPortrait_view.setBackgroundResource(R.drawable.rounded_top_blue);
		// Portrait and Basic are the first and last options, so they use rounded top and bottom
		// drawables, while the five middle options use plain colours.
		DDLStandard_view.setBackgroundColor(Color.WHITE);
		DDLWorkDiary_view.setBackgroundColor(Color.WHITE);
		DDLCanada_view.setBackgroundColor(Color.WHITE);
		DDLCanadaEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLBasic_view.setBackgroundResource(R.drawable.rounded_bottom_white);
		
		// Setting a drawable background can replace a view's padding with the drawable's own, so
		// the two drawable-backed end options get their 15-pixel padding restored after every
		// repaint.
		DDLPortrait_view.setPadding(15, 15, 15, 15);
		DDLBasic_view.setPadding(15, 15, 15, 15);
		
		// onCreate reads this value back to choose a method, so 0 leads to selectDDLPortrait on
		// the next launch.
		setSetting("DDL", "0");
	}
	
	/**
	 * Follows the same pattern as selectDDLPortrait. All seven layouts are looked up on every
	 * call, the chosen middle option gets the rectangle colour and the rest are reset, so any
	 * earlier highlight is cleared whatever was selected before.
	 */
	public void selectDDLStandard(View v) { 
		//Layout objects
		LinearLayout DDLStandard_view = (LinearLayout) findViewById(R.id.DDLStandard_view);
		LinearLayout DDLPortrait_view = (LinearLayout) findViewById(R.id.DDLPortrait_view);
		LinearLayout DDLWorkDiary_view = (LinearLayout) findViewById(R.id.DDLWorkDiary_view);
		LinearLayout DDLCanada_view = (LinearLayout) findViewById(R.id.DDLCanada_view);
		LinearLayout DDLCanadaEnterprise_view = (LinearLayout) findViewById(R.id.DDLCanadaEnterprise_view);
		LinearLayout DDLEnterprise_view = (LinearLayout) findViewById(R.id.DDLEnterprise_view);
		LinearLayout DDLBasic_view = (LinearLayout) findViewById(R.id.DDLBasic_view);
			
		DDLStandard_view.setBackgroundColor(getResources().getColor(R.color.rectangle));
		DDLPortrait_view.setBackgroundResource(R.drawable.rounded_top_white);
		DDLWorkDiary_view.setBackgroundColor(Color.WHITE);
		DDLCanada_view.setBackgroundColor(Color.WHITE);
		DDLCanadaEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLBasic_view.setBackgroundResource(R.drawable.rounded_bottom_white);
		DDLPortrait_view.setPadding(15, 15, 15, 15);
		DDLBasic_view.setPadding(15, 15, 15, 15);
		// Value 1 is the one onCreate routes back to this method.
		setSetting("DDL", "1");
	}
	
	public void selectDDLWorkDiary(View v) { 
		LinearLayout DDLStandard_view = (LinearLayout) findViewById(R.id.DDLStandard_view);
		LinearLayout DDLPortrait_view = (LinearLayout) findViewById(R.id.DDLPortrait_view);
		LinearLayout DDLWorkDiary_view = (LinearLayout) findViewById(R.id.DDLWorkDiary_view);
		LinearLayout DDLCanada_view = (LinearLayout) findViewById(R.id.DDLCanada_view);
		LinearLayout DDLCanadaEnterprise_view = (LinearLayout) findViewById(R.id.DDLCanadaEnterprise_view);
		LinearLayout DDLEnterprise_view = (LinearLayout) findViewById(R.id.DDLEnterprise_view);
		LinearLayout DDLBasic_view = (LinearLayout) findViewById(R.id.DDLBasic_view);
		
		
		DDLWorkDiary_view.setBackgroundColor(getResources().getColor(R.color.rectangle));
		DDLStandard_view.setBackgroundColor(Color.WHITE);
		DDLPortrait_view.setBackgroundResource(R.drawable.rounded_top_white);
		DDLCanada_view.setBackgroundColor(Color.WHITE);
		DDLCanadaEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLBasic_view.setBackgroundResource(R.drawable.rounded_bottom_white);
		DDLPortrait_view.setPadding(15, 15, 15, 15);
		DDLBasic_view.setPadding(15, 15, 15, 15);
		// Value 2 is the one onCreate routes back to selectDDLWorkDiary.
		setSetting("DDL","2");
	}
	
	public void selectDDLCanada(View v) {
		LinearLayout DDLStandard_view = (LinearLayout) findViewById(R.id.DDLStandard_view);
		LinearLayout DDLPortrait_view = (LinearLayout) findViewById(R.id.DDLPortrait_view);
		LinearLayout DDLWorkDiary_view = (LinearLayout) findViewById(R.id.DDLWorkDiary_view);
		LinearLayout DDLCanada_view = (LinearLayout) findViewById(R.id.DDLCanada_view);
		LinearLayout DDLCanadaEnterprise_view = (LinearLayout) findViewById(R.id.DDLCanadaEnterprise_view);
		LinearLayout DDLEnterprise_view = (LinearLayout) findViewById(R.id.DDLEnterprise_view);
		LinearLayout DDLBasic_view = (LinearLayout) findViewById(R.id.DDLBasic_view);
		
		
		DDLCanada_view.setBackgroundColor(getResources().getColor(R.color.rectangle));
		DDLStandard_view.setBackgroundColor(Color.WHITE);
		DDLWorkDiary_view.setBackgroundColor(Color.WHITE);
		DDLPortrait_view.setBackgroundResource(R.drawable.rounded_top_white);
		DDLCanadaEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLBasic_view.setBackgroundResource(R.drawable.rounded_bottom_white);
		DDLPortrait_view.setPadding(15, 15, 15, 15);
		DDLBasic_view.setPadding(15, 15, 15, 15);
		// Value 3 is the one onCreate routes back to selectDDLCanada.
		setSetting("DDL","3");
	}
	
	public void selectDDLCanadaEnterprise(View v) {
		//Layout objects
		LinearLayout DDLStandard_view = (LinearLayout) findViewById(R.id.DDLStandard_view);
		LinearLayout DDLPortrait_view = (LinearLayout) findViewById(R.id.DDLPortrait_view);
		LinearLayout DDLWorkDiary_view = (LinearLayout) findViewById(R.id.DDLWorkDiary_view);
		LinearLayout DDLCanada_view = (LinearLayout) findViewById(R.id.DDLCanada_view);
		LinearLayout DDLCanadaEnterprise_view = (LinearLayout) findViewById(R.id.DDLCanadaEnterprise_view);
		LinearLayout DDLEnterprise_view = (LinearLayout) findViewById(R.id.DDLEnterprise_view);
		LinearLayout DDLBasic_view = (LinearLayout) findViewById(R.id.DDLBasic_view);
		
		DDLCanadaEnterprise_view.setBackgroundColor(getResources().getColor(R.color.rectangle));
		DDLStandard_view.setBackgroundColor(Color.WHITE);
		DDLWorkDiary_view.setBackgroundColor(Color.WHITE);
		DDLPortrait_view.setBackgroundResource(R.drawable.rounded_top_white);
		DDLCanada_view.setBackgroundColor(Color.WHITE);
		DDLEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLBasic_view.setBackgroundResource(R.drawable.rounded_bottom_white);
		DDLPortrait_view.setPadding(15, 15, 15, 15);
		DDLBasic_view.setPadding(15, 15, 15, 15);
		// Value 4 is the one onCreate routes back to selectDDLCanadaEnterprise.
		setSetting("DDL","4");
	}
	
	public void selectDDLEnterprise(View v) {
 		//Layout objects
		LinearLayout DDLStandard_view = (LinearLayout) findViewById(R.id.DDLStandard_view);
		LinearLayout DDLPortrait_view = (LinearLayout) findViewById(R.id.DDLPortrait_view);
		LinearLayout DDLWorkDiary_view = (LinearLayout) findViewById(R.id.DDLWorkDiary_view);
		LinearLayout DDLCanada_view = (LinearLayout) findViewById(R.id.DDLCanada_view);
		LinearLayout DDLCanadaEnterprise_view = (LinearLayout) findViewById(R.id.DDLCanadaEnterprise_view);
		LinearLayout DDLEnterprise_view = (LinearLayout) findViewById(R.id.DDLEnterprise_view);
		LinearLayout DDLBasic_view = (LinearLayout) findViewById(R.id.DDLBasic_view);
		DDLEnterprise_view.setBackgroundColor(getResources().getColor(R.color.rectangle));
		DDLBasic_view.setBackgroundResource(R.drawable.rounded_bottom_white);
		DDLStandard_view.setBackgroundColor(Color.WHITE);
		DDLWorkDiary_view.setBackgroundColor(Color.WHITE);
		DDLCanada_view.setBackgroundColor(Color.WHITE);
		DDLCanadaEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLPortrait_view.setBackgroundResource(R.drawable.rounded_top_white);
		DDLPortrait_view.setPadding(15, 15, 15, 15);
		DDLBasic_view.setPadding(15, 15, 15, 15);
		// Value 5 is the one onCreate routes back to selectDDLEnterprise.
		setSetting("DDL","5");
	}
	
	public void selectDDLBasic(View v) {
		
		//Layout objects
		LinearLayout DDLStandard_view = (LinearLayout) findViewById(R.id.DDLStandard_view);
		LinearLayout DDLPortrait_view = (LinearLayout) findViewById(R.id.DDLPortrait_view);
		LinearLayout DDLWorkDiary_view = (LinearLayout) findViewById(R.id.DDLWorkDiary_view);
		LinearLayout DDLCanada_view = (LinearLayout) findViewById(R.id.DDLCanada_view);
		LinearLayout DDLCanadaEnterprise_view = (LinearLayout) findViewById(R.id.DDLCanadaEnterprise_view);
		LinearLayout DDLEnterprise_view = (LinearLayout) findViewById(R.id.DDLEnterprise_view);
		LinearLayout DDLBasic_view = (LinearLayout) findViewById(R.id.DDLBasic_view);
		
		// Basic is the bottom option, so its highlight is the rounded bottom blue drawable rather
		// than the rectangle colour used for the middle options.
		DDLBasic_view.setBackgroundResource(R.drawable.rounded_bottom_blue);
		DDLEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLStandard_view.setBackgroundColor(Color.WHITE);
		DDLWorkDiary_view.setBackgroundColor(Color.WHITE);
		DDLCanada_view.setBackgroundColor(Color.WHITE);
		DDLCanadaEnterprise_view.setBackgroundColor(Color.WHITE);
		DDLPortrait_view.setBackgroundResource(R.drawable.rounded_top_white);
		DDLPortrait_view.setPadding(15, 15, 15, 15);
		DDLBasic_view.setPadding(15, 15, 15, 15);
		
		// Value 6 is the highest DDL value onCreate recognises.
		setSetting("DDL", "6");
	}
	
	/**
	 * These methods are used to update the application's preferences for the background image DVIR Format.
	 */
	public void selectDVIRPOSTStandard(View v) { 
	
		//Layout objects
		LinearLayout DVIRStandard_view = (LinearLayout) findViewById(R.id.DVIRStandard_view);
		LinearLayout DVIRPOSTStandard_view = (LinearLayout) findViewById(R.id.DVIRPOSTStandard_view);
		
		// The two DVIR layouts form a top and bottom pair. The selected one gets the blue variant
		// of its rounded drawable and the other gets the white one.
		DVIRStandard_view.setBackgroundResource(R.drawable.rounded_top_white);
		DVIRPOSTStandard_view.setBackgroundResource(R.drawable.rounded_bottom_blue);
		
		// Both layouts get their padding reapplied because both backgrounds were just replaced by
		// drawables.
		DVIRPOSTStandard_view.setPadding(15, 15, 15, 15);
		DVIRStandard_view.setPadding(15, 15, 15, 15);
		
		setSetting("DVIR","1");
	}
	
	public void selectDVIRStandard(View v) {
		//Layout objects
		LinearLayout DVIRStandard_view = (LinearLayout) findViewById(R.id.DVIRStandard_view);
		LinearLayout DVIRPOSTStandard_view = (LinearLayout) findViewById(R.id.DVIRPOSTStandard_view);
		DVIRStandard_view.setBackgroundResource(R.drawable.rounded_top_blue);
		DVIRPOSTStandard_view.setBackgroundResource(R.drawable.rounded_bottom_white);
		
		DVIRPOSTStandard_view.setPadding(15, 15, 15, 15);
		DVIRStandard_view.setPadding(15, 15, 15, 15);
		// Only 0 and 1 are ever written for DVIR by this screen.
		setSetting("DVIR","0");
	}
	
	/**
	 * These methods are used to update the application's preferences for the background image AOBRD Format.
	 */
	public void selectAobrdTelemetry(View v) {
		//Layout objects
		LinearLayout AOBRD_Telemetry_view = (LinearLayout) findViewById(R.id.AOBRD_Telemetry_view);
		LinearLayout AOBRD_ELD_Telemetry_view = (LinearLayout) findViewById(R.id.AOBRD_ELD_Telemetry_view);


		// The AOBRD choice follows the DVIR pattern, with the top and bottom rounded drawables
		// swapping between blue and white.
		AOBRD_Telemetry_view.setBackgroundResource(R.drawable.rounded_top_blue);
		AOBRD_ELD_Telemetry_view.setBackgroundResource(R.drawable.rounded_bottom_white);

		AOBRD_Telemetry_view.setPadding(15, 15, 15, 15);
		AOBRD_ELD_Telemetry_view.setPadding(15, 15, 15, 15);

		// onCreate treats every nonzero AOBRD value as the ELD telemetry choice, so only 0 routes
		// back here.
		setSetting("AOBRD", "0");
	}
	
	public void selectAobrdEldTelemetry(View v) {
		//Layout objects  
		LinearLayout AOBRD_Telemetry_view = (LinearLayout) findViewById(R.id.AOBRD_Telemetry_view);
		LinearLayout AOBRD_ELD_Telemetry_view = (LinearLayout) findViewById(R.id.AOBRD_ELD_Telemetry_view);


		AOBRD_Telemetry_view.setBackgroundResource(R.drawable.rounded_top_white);
		AOBRD_ELD_Telemetry_view.setBackgroundResource(R.drawable.rounded_bottom_blue);

		AOBRD_Telemetry_view.setPadding(15, 15, 15, 15);
		AOBRD_ELD_Telemetry_view.setPadding(15, 15, 15, 15);

		setSetting("AOBRD", "1");
	}
	
	/**
	 * finish is the only way off this screen, because onBackPressed ignores the back key.
	 */
	public void goBack(View v)
	{
		// Goes back to the previous activity
		finish();
	}
	
	public void preview(View v){
		// The clicked view's tag is passed as Image_id, so each preview trigger must carry a tag
		// naming what to show.
		Intent previewView = new Intent(ReportFormatsActivity.this,ReportPreviewActivity.class);
		// CLEAR_TOP reuses a preview activity already in this task and closes anything above it,
		// instead of stacking another copy.
		previewView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		previewView.putExtra("Image_id", v.getTag().toString());
		startActivity(previewView);
	}
	
	/**
	 * Block the back button
	 */
	@Override
	public void onBackPressed() {
		return;
	}
}
