/*
 * Lets the user pick one value for a single app setting named by the "name" intent extra. onCreate
 * chooses a heading and an option list for that name, reads the stored choice, and builds one row
 * per option, ticking the row whose index matches. A tap stores that row's index under the setting
 * key, restarts the background work tied to the setting, saves the settings record, restarts sync
 * and closes the screen. Back is ignored, so the screen ends only through a choice or goBack.
 */
package com.valvotec.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.SettingsValues;

import java.util.concurrent.TimeUnit;

public class FrequencyActivity extends CommonActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because the heading and list views below are looked up in
		// it.
		setContentView(R.layout.frequency);
		
		// name must be non-null, since the equals chains below call methods on it.
		final String name= this.getIntent().getStringExtra("name");
		// Stored values are option indexes as strings, such as "2"; the empty default leaves every
		// row unticked until a choice is saved.
		final String setting = getSetting("setting_"+("SavePhotos".equals(name) ? "SaveImages" : name), "");
		
		// Stays empty if name matches none of the branches, so the screen then shows no rows.
		String[] values = new String[0];
	    // SettingsValues supplies the label arrays; a saved value is a position in one of them, so
	    // reordering an array changes what existing saved values mean.
	    SettingsValues settingsobj =new SettingsValues();
		
		TextView heading = (TextView)findViewById(R.id.heading);
		
		LinearLayout ll_list=(LinearLayout) findViewById(R.id.list);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each branch only sets the heading and picks the label array: the log screens share the
		// day list, Sync uses the time list and yes/no settings use the boolean list.
		if(name.equals("DriverLog")){
			heading.setText("Driver Log Entries");
			values = settingsobj.list_days;
			String[] str = settingsobj.list_days_val;
		}
		else if(name.equals("IDDLInspection")){
			heading.setText("Inspections");
			values = settingsobj.list_days;
			String[] str = settingsobj.list_days_val;
		}
		else if(name.equals("History")){
			heading.setText("History Log Entries");
			values = settingsobj.list_days;
			String[] str = settingsobj.list_days_val;
		}
		else if(name.equals("Telemetry")){
			heading.setText("Telemetry Log Entries");
			values = settingsobj.list_days;
			String[] str = settingsobj.list_days_val;
		}
		else if(name.equals("Load")){
			heading.setText("Load");
			values = settingsobj.list_days;
			String[] str = settingsobj.list_days_val;
		}
		else if(name.equals("IFTA")){
			heading.setText("IFTA Log Entries");
			values = settingsobj.list_days;
			String[] str = settingsobj.list_days_val;
		}
		else if(name.equals("Vehicle")){
			heading.setText("Vehicle");
			values = settingsobj.list_days;
			String[] str = settingsobj.list_days_val;
		}
		else if(name.equals("Expense")){
			heading.setText("Expense Log Entries");
			values = settingsobj.list_days;
			String[] list_days_val = settingsobj.list_days_val;
		}
		else if(name.equals("Activity")){
			heading.setText("Activity Log Entries");
			values = settingsobj.list_days;
			String[] list_days_val = settingsobj.list_days_val;
		}
		else if(name.equals("Sync")){
			heading.setText("Sync Frequency");
			values = settingsobj.list_time;
			String[] str = settingsobj.list_time_val;
		}
		else if(name.equals("Fuel")){
			heading.setText("PTO Fuel");
			values = settingsobj.fuel_time;
			String[] str = settingsobj.fuel_time_val;
		}
		else if(name.equals("Mandatory_Inspection")){
			heading.setText("Require all inspection field input");
			// Yes/no settings take their labels from the boolean array, but what gets stored is
			// still the row index, not the label.
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("Mandatory_Odometer")){
			heading.setText("Require all odometer field input");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("Populate_New_Inspection")){
			heading.setText("Use Previous Inspection data");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("Apply_TDT_Limit")){
			heading.setText("Apply Total Distance Traveled(TDT) Limit");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("Require_Inspection_Pass")){
			heading.setText("Inspection Pass Required");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("Auto_Unassign")){
			ApplicationUtil appUtil= new ApplicationUtil(getApplicationContext());
			// The heading names AOBRD or ELD depending on the account's subscription, checked when
			// the screen opens.
			String isELD_offline= (appUtil.isAOBRDSubscription())?"AOBRD":"ELD";
			heading.setText("Auto Un-assign the Power Units During Initiate "+isELD_offline+" Process.");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("AlertsRecal")){
			heading.setText("External Alerting Frequency");
			// Alert frequency labels come from their own array; only the index of the chosen label
			// is saved.
			values = settingsobj.alerts_cal_time;
			String[] alerts_cal_time_val = settingsobj.alerts_cal_time_val;
		}
		else if(name.equals("AutoIFTA")){
			heading.setText("Allow Auto IFTA");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("AutoIFTA_Freq")){
			heading.setText("Auto IFTA Frequency");
			values = settingsobj.auto_IFTA_time;
			String[] auto_IFTA_time_val = settingsobj.auto_IFTA_time_val;
		}
		else if(name.equals("AutoIFTA_Odometer_Prompt")){
			heading.setText("Auto IFTA Odometer Prompt");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("AutoIFTA_Sum_CalculateBy")){
			heading.setText("Auto IFTA Sum Calculate By");
			values = settingsobj.auto_IFTA_SumCalculateBy;
			String[] auto_IFTA_SumCalculateBy_val = settingsobj.auto_IFTA_SumCalculateBy_val;
		}
		else if(name.equals("ShowGauge")){
			heading.setText("Show Gauge");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("MidNight_Odometer_Capture")){
			heading.setText("MidNight Odometer Capture");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("SavePhotos")){
			heading.setText("Save Images");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}
		else if(name.equals("Disallow_Equipment_Add")){
			heading.setText("Disallow Equipment Add");
			values = settingsobj.list_boolean_val;
			String[] list_boolean_val = settingsobj.list_boolean_val;
		}

		// Row i shows values[i] and stands for stored value i; for example, with three labels,
		// tapping the third row stores "2".
		for (int i=0; i<values.length; i++) {
			View row = inflater.inflate(R.layout.settings_item, null);
			LinearLayout item = (LinearLayout)row.findViewById(R.id.item);
			TextView val = (TextView)row.findViewById(R.id.itemheading);
			ImageView tick =(ImageView)row.findViewById(R.id.tick);
			// Compares the stored string to the index as text, so a stored "1" ticks only the
			// second row.
			if (setting.equals(""+i)) 
				tick.setVisibility(View.VISIBLE);
			else 
				tick.setVisibility(View.INVISIBLE);
			
			val.setText(values[i]);
			// The tag holds the Integer index, and its toString is what the click handler stores.
			item.setTag(i);
			// Rows are added at full width, in label order, so their on-screen position matches
			// the stored index.
			ll_list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// The listener is attached to each row separately; the row's tag, not the loop
			// variable, tells which option was picked.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					
					// Most branches write "setting_"+name; "SavePhotos" writes "setting_SaveImages",
					// the key read above for it.
					if(name.equals("DriverLog"))
						setSetting("setting_DriverLog",v.getTag().toString());
					else if(name.equals("IDDLInspection"))
						setSetting("setting_IDDLInspection",v.getTag().toString());
					else if(name.equals("History"))
						setSetting("setting_History",v.getTag().toString());
					else if(name.equals("Telemetry"))
						setSetting("setting_Telemetry",v.getTag().toString());
					else if(name.equals("Load"))
						setSetting("setting_Load",v.getTag().toString());
					else if(name.equals("IFTA"))
						setSetting("setting_IFTA",v.getTag().toString());
					else if(name.equals("Vehicle"))
						setSetting("setting_Vehicle",v.getTag().toString());
					else if(name.equals("Expense"))
						setSetting("setting_Expense",v.getTag().toString());
					else if(name.equals("Activity"))
						setSetting("setting_Activity",v.getTag().toString());
					else if(name.equals("Fuel"))
						setSetting("setting_Fuel",v.getTag().toString());
					else if(name.equals("Mandatory_Inspection"))
						setSetting("setting_Mandatory_Inspection",v.getTag().toString());
					else if(name.equals("Mandatory_Odometer"))
						setSetting("setting_Mandatory_Odometer",v.getTag().toString());
					else if(name.equals("Populate_New_Inspection"))
						setSetting("setting_Populate_New_Inspection",v.getTag().toString());
					else if(name.equals("Apply_TDT_Limit"))
						setSetting("setting_Apply_TDT_Limit",v.getTag().toString());
					else if(name.equals("Require_Inspection_Pass"))
						setSetting("setting_Require_Inspection_Pass",v.getTag().toString());
					else if(name.equals("Auto_Unassign"))
						setSetting("setting_Auto_Unassign",v.getTag().toString());
					else if(name.equals("AlertsRecal"))
						setSetting("setting_AlertsRecal",v.getTag().toString());
					else if(name.equals("AutoIFTA"))
						setSetting("setting_AutoIFTA",v.getTag().toString());
					else if(name.equals("AutoIFTA_Freq"))
						setSetting("setting_AutoIFTA_Freq",v.getTag().toString());
					else if(name.equals("AutoIFTA_Odometer_Prompt"))
						setSetting("setting_AutoIFTA_Odometer_Prompt",v.getTag().toString());
					else if(name.equals("AutoIFTA_Sum_CalculateBy"))
						setSetting("setting_AutoIFTA_Sum_CalculateBy",v.getTag().toString());
					else if(name.equals("ShowGauge"))
						setSetting("setting_ShowGauge",v.getTag().toString());
					else if(name.equals("MidNight_Odometer_Capture"))
						setSetting("setting_MidNight_Odometer_Capture",v.getTag().toString());
					else if(name.equals("SavePhotos"))
						setSetting("setting_SaveImages",v.getTag().toString());
					else
						setSetting("setting_"+name,v.getTag().toString());
					
				     // Alerts run as one named periodic job: the old worker is stopped, and
				     // REPLACE swaps in a new 15-minute request, the shortest period WorkManager
				     // allows.
				     if (name.equals("AlertsRecal")) {
						AlertsCalculationService.stopAlertWorker();
						 PeriodicWorkRequest mWorkRequest = new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15, TimeUnit.MINUTES)
								 .addTag("AlertsCalculationService")
								 .build();
						WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService", ExistingPeriodicWorkPolicy.REPLACE, mWorkRequest);

					}

					// Runs after the setting is written, so the IFTA timer restarts once the new
					// on/off or frequency value is stored.
					if (name.equals("AutoIFTA")||name.equals("AutoIFTA_Freq")){
						SynchronizationComponent.getInstance().startIftaTimer();
					}
					// Every choice saves the settings record and restarts the sync timer before
					// the screen closes, whatever the setting.
					updateSettingsRecord();
					SynchronizationComponent.getInstance().restartSyncTimer();
					finish();
				}
			});
		}
	}
	
	/**
	 * Closes without storing anything; the View parameter fits a layout onClick handler.
	 */
	public void goBack(View v){
		finish();
	}
	
	/**
	 * Leaving this empty swallows the back key, so the screen closes only through a choice or
	 * goBack.
	 */
	@Override
	public void onBackPressed(){
		
	}
}
