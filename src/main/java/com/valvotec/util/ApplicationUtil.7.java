package com.valvotec.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import com.valvotec.main.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationUtil {
	
	private Context context;
	
	// Result holds status, source, end date, remaining days and name of the matching
	// subscription with the latest end date.
	public ArrayList<String> getSubscriptionStatus(JSONArray jsonArray, String subscription){
		
		// Read once so every entry is compared against the same instant.
		Date currentDate = new Date();
		ArrayList<String> arrayList = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		String status = "InActive";
		int diff = 0;
		
		try {	            	
            for(int i=0; i<jsonArray.length(); i++){
    			JSONObject subscrObj = jsonArray.getJSONObject(i);
    			
    			String name = subscrObj.getString("name");
    			String source = subscrObj.getString("source");
    			String end = subscrObj.getString("end");
    			
    			// Matching is by substring, so a subscription name containing the requested text
    			// also matches.
    			if(name.contains(subscription)){
    				boolean trial = false;				
    				trial = subscrObj.getBoolean("trial");
    				
    				// Formats now without setting a time zone and parses it back, so today and the
    				// end date go through the same parsing path before they are compared.
    				Date formattedCurrentDate = getFormattedDate(sdf.format(currentDate));
    				Date subcrpToDate = getFormattedDate(end);
    				
               	    // Slot 2 holds the end date of the entry kept so far; an entry ending earlier
               	    // is skipped, and one ending the same day or later replaces it, so the last of
               	    // equal end dates wins.
               	    if(arrayList.size() > 2){
             		   if(getFormattedDate(arrayList.get(2)).compareTo(subcrpToDate)  > 0){
             			   continue;
             		   }
             		   else{
             			   arrayList.clear();
             		   }              		   
               	   }

                    // An end date equal to today still counts as current; a past end date keeps
                    // the status set by an earlier match, or "InActive" if none matched yet.
                    if (subcrpToDate.compareTo(formattedCurrentDate) >= 0) {
                     	status = "Active";                       
                  		   
                     	if(trial){
                     		status = "Trial";
                     		
                     		DateMidnight start = new DateMidnight(formattedCurrentDate);
            				DateMidnight end1 = new DateMidnight(subcrpToDate);

                     		// Days counted from midnight of today to midnight of the end date,
                     		// less one; an end date three days ahead gives 2, and an end date of
                     		// today gives -1.
                     		diff = Days.daysBetween(start, end1).getDays()-1;
                     	}
                     	else{
                     		if(source.contains("Account Verification")){  
                     			DateMidnight start = new DateMidnight(formattedCurrentDate);
                				DateMidnight end1 = new DateMidnight(subcrpToDate);

                				diff = Days.daysBetween(start, end1).getDays()-1;
                     		}
                     		else{
                     			// A paid subscription not from account verification reports zero
                     			// remaining days whatever its end date.
                     			diff = 0;
                     		}
                     	}
                  	}
                    
                    arrayList.add(status);	
                    arrayList.add(source);
                    arrayList.add(end);
                    arrayList.add(String.valueOf(diff));
                    arrayList.add(name);
    			}
    		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}
	
	/**
	 * True if any element contains subStr as a substring; false for an empty list.
	 */
	public boolean listContainsString(List<String> list, String subStr) {
		for (String str : list) {
			    if (str.contains(subStr)) {
			    	return true;
			    }
		}
		return false;
	}

	/**
	 * Removes end - start elements at index start, each removal shifting the rest left; nothing is
	 * removed when end <= start, and removal stops at the first failure, such as running past the
	 * end of the vector.
	 */
	public Vector<Byte> removeElements(int start, int end, Vector<Byte> stream){
		int count = end - start;
		
		if(count > 0){	
			for(int i=0; i<count; i++){
				try{
					stream.remove(start);	
				}
				catch(Exception e){
					e.printStackTrace();
					break;
				}
			} 
		}		
		return stream;
	}

	/**
	 * Copies each non-empty Settings column into stored settings, converted through
	 * SettingsValues.getIndex with the kind of value it holds; with several undeleted rows, later
	 * rows overwrite earlier ones.
	 */
	public boolean getSettingsFromDatabase(){
		SettingsValues value1 = new SettingsValues();
		// Stays true when the table or column is missing or empty; only a value of "1" keeps it
		// true once a value is read.
		boolean allowDriverEdit = true;
		
		Cursor cursor = null;
		try {
			
			if(checkTableExists("Settings")) {
				cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT * FROM Settings WHERE deleted != 1",null);

				if (cursor != null) {
					cursor.moveToFirst();

					while (cursor.isAfterLast() == false) {

						String DriverLog = cursor.getString(cursor.getColumnIndex("DriverLogs"));
						if (DriverLog != null && !DriverLog.equals(""))
							setSetting(context,"setting_DriverLog",value1.getIndex(DriverLog, "Days"));

						String Inspection = cursor.getString(cursor.getColumnIndex("Inspection"));
						if (Inspection != null && !Inspection.equals(""))
							setSetting(context,"setting_IDDLInspection",value1.getIndex(Inspection, "Days"));

						String History = cursor.getString(cursor.getColumnIndex("History"));
						if (History != null && !History.equals(""))
							setSetting(context,"setting_History",value1.getIndex(History, "Days"));

						String Loads = cursor.getString(cursor.getColumnIndex("Loads"));
						if (Loads != null && !Loads.equals(""))
							setSetting(context,"setting_Load",value1.getIndex(Loads, "Days"));

						String Vehicles = cursor.getString(cursor.getColumnIndex("Vehicle"));
						if (Vehicles != null && !Vehicles.equals(""))
							setSetting(context,"setting_Vehicle",value1.getIndex(Vehicles, "Days"));

						String IFTAs = cursor.getString(cursor.getColumnIndex("IFTA"));
						if (IFTAs != null && !IFTAs.equals(""))
							setSetting(context,"setting_IFTA",value1.getIndex(IFTAs, "Days"));

						String Expenses = cursor.getString(cursor.getColumnIndex("Expense"));
						if (Expenses != null && !Expenses.equals(""))
							setSetting(context,"setting_Expense",value1.getIndex(Expenses, "Days"));

						String Activities = cursor.getString(cursor.getColumnIndex("Activity"));
						if (Activities != null && !Activities.equals(""))
							setSetting(context,"setting_Activity",value1.getIndex(Activities, "Days"));

						String Telemetry = cursor.getString(cursor.getColumnIndex("Telemetry"));
						if (Telemetry != null && !Telemetry.equals(""))
							setSetting(context,"setting_Telemetry",value1.getIndex(Telemetry, "Days"));

						String SyncFrequency = cursor.getString(cursor.getColumnIndex("SyncFrequency"));
						if (SyncFrequency != null && !SyncFrequency.equals(""))
							setSetting(context,"setting_Sync",value1.getIndex(SyncFrequency, "Time"));

						String mOdometerCapture = cursor.getString(cursor.getColumnIndex("ForceCaptureOdometer"));
						if (mOdometerCapture != null && !mOdometerCapture.equals(""))
							setSetting(context,"setting_MidNight_Odometer_Capture",value1.getIndex(mOdometerCapture, "Boolean"));

						String mRequire_Inspection_Fields = cursor.getString(cursor.getColumnIndex("RequireAllInsFields"));
						if (mRequire_Inspection_Fields != null && !mRequire_Inspection_Fields.equals(""))
							setSetting(context,"setting_Mandatory_Inspection",value1.getIndex(mRequire_Inspection_Fields, "Boolean"));

						String mPopulate_Inspection = cursor.getString(cursor.getColumnIndex("PreviousInsValues"));
						if (mPopulate_Inspection != null && !mPopulate_Inspection.equals(""))
							setSetting(context,"setting_Populate_New_Inspection",value1.getIndex(mPopulate_Inspection, "Boolean"));

						String mTDT = cursor.getString(cursor.getColumnIndex("ApplyTDTLimit"));
						if (mTDT != null && !mTDT.equals(""))
							setSetting(context,"setting_Apply_TDT_Limit",value1.getIndex(mTDT, "Boolean"));

						String mSaveImages = cursor.getString(cursor.getColumnIndex("SaveImages"));
						if (mSaveImages != null && !mSaveImages.equals(""))
							setSetting(context,"setting_SaveImages",value1.getIndex(mSaveImages, "Boolean"));

						String mRecalibrateAlert = cursor.getString(cursor.getColumnIndex("ExternalAlertFrequency"));
						if (mRecalibrateAlert != null && !mRecalibrateAlert.equals(""))
							setSetting(context,"setting_AlertsRecal",value1.getIndex(mRecalibrateAlert, "AlertTime"));

						String mRequireInspectionPass = cursor.getString(cursor.getColumnIndex("InsPassRequired"));
						if (mRequireInspectionPass != null && !mRequireInspectionPass.equals(""))
							setSetting(context,"setting_Require_Inspection_Pass", value1.getIndex(mRequireInspectionPass, "Boolean"));

						String mAutoUnAssign = cursor.getString(cursor.getColumnIndex("AutoUnassignVehicle"));
						if (mAutoUnAssign != null && !mAutoUnAssign.equals(""))
							setSetting(context,"setting_Auto_Unassign", value1.getIndex(mAutoUnAssign, "Boolean"));
						
						String mIftaAllowed = cursor.getString(cursor.getColumnIndex("AutoIFTAAllowed"));
						if (mIftaAllowed != null && !mIftaAllowed.equals(""))
							setSetting(context,"setting_AutoIFTA", value1.getIndex(mIftaAllowed, "Boolean"));
						
						String mIftaPrompt = cursor.getString(cursor.getColumnIndex("IFTAPromptAllowed"));
						if (mIftaPrompt != null && !mIftaPrompt.equals(""))
							setSetting(context,"setting_AutoIFTA_Odometer_Prompt", value1.getIndex(mIftaPrompt, "Boolean"));
						
						String mIftaFrequency = cursor.getString(cursor.getColumnIndex("AutoIFTAFrequency"));
						if (mIftaFrequency != null && !mIftaFrequency.equals(""))
							setSetting(context,"setting_AutoIFTA_Freq", value1.getIndex(mIftaFrequency, "AutoIFTATime"));
						
						String mIftaCalculated = cursor.getString(cursor.getColumnIndex("IFTASumCalculatedBy"));
						if (mIftaCalculated != null && !mIftaCalculated.equals(""))
							setSetting(context,"setting_AutoIFTA_Sum_CalculateBy", value1.getIndex(mIftaCalculated, "AutoIFTASumCalculateBy"));
						
						String mShowGauge = cursor.getString(cursor.getColumnIndex("ShowGauge"));
						if (mShowGauge != null && !mShowGauge.equals(""))
							setSetting(context,"setting_ShowGauge", value1.getIndex(mShowGauge, "Boolean"));
						
						// Column is absent in older databases
						if(cursor.getColumnIndex("DisallowCreateNewEquipment") > -1){
							mShowGauge = cursor.getString(cursor.getColumnIndex("DisallowCreateNewEquipment"));
							if (mShowGauge != null && !mShowGauge.equals(""))
								setSetting(context,"setting_Disallow_Equipment_Add", value1.getIndex(mShowGauge, "Boolean"));
						}
						
						String mallowDriverEdit = cursor.getString(cursor.getColumnIndex("AllowDriverEdit"));
						if (mallowDriverEdit != null && !mallowDriverEdit.equals(""))
							allowDriverEdit = mallowDriverEdit.equals("1") ? true : false;
						
						// Always reset to "0" for every row read, regardless of the database.
						setSetting(context,"setting_Mandatory_Odometer", "0");

						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			// A failure mid-loop leaves the settings already written in place and the cursor open.
			e.printStackTrace();
		}
		
		return allowDriverEdit;
	}
	
	/**
	 * Same pattern as getSettingsFromDatabase but for the ELD columns, converted through
	 * getELDSettingText; the download rate and connection type are stored as read.
	 */
	public boolean getELDSettingsFromDatabase(){
		
		Cursor cursor = null;
		// Defaults to false here, unlike getSettingsFromDatabase, when no value is read.
		boolean allowDriverEdit = false;
		
		try {
			
			if(checkTableExists("Settings")) {
				cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT "+
						"ELDStartSpeed, "+
						"ELDStartTime, "+
						"ELDMovingTime, "+
						"ELDStopSpeed, "+
						"ELDStopTime, "+
						"ELDTelemetryTime,"+
						"StartTrigger, "+
						"MovingTrigger, "+
						"StopTrigger, "+
						"AllowDataDownload, "+
						"DataDownloadRate, "+
						"ConnectionType, "+
						"AllowDriverEditELD " +
					"FROM Settings WHERE deleted != 1",null);

				if (cursor != null) {
					cursor.moveToFirst();

					SettingsValues value1 = new SettingsValues();

					while (cursor.isAfterLast() == false) {

						String mELDStartSpeed = cursor.getString(cursor.getColumnIndex("ELDStartSpeed"));
						if (mELDStartSpeed != null && !mELDStartSpeed.equals(""))
							setSetting(context,"ELD_StartSpeed",value1.getELDSettingText(mELDStartSpeed, "StartSpeed"));

						String mELDStartTime = cursor.getString(cursor.getColumnIndex("ELDStartTime"));
						if (mELDStartTime != null && !mELDStartTime.equals(""))
							setSetting(context,"ELD_StartTime",value1.getELDSettingText(mELDStartTime, "StartTime"));

						String mELDMovingTime = cursor.getString(cursor.getColumnIndex("ELDMovingTime"));
						if (mELDMovingTime != null && !mELDMovingTime.equals(""))
							setSetting(context,"ELD_MovingTime",value1.getELDSettingText(mELDMovingTime, "MovingTime"));

						String mELDStopSpeed = cursor.getString(cursor.getColumnIndex("ELDStopSpeed"));
						if (mELDStopSpeed != null && !mELDStopSpeed.equals(""))
							setSetting(context,"ELD_StopSpeed",value1.getELDSettingText(mELDStopSpeed, "StopSpeed"));

						String mELDStopTime = cursor.getString(cursor.getColumnIndex("ELDStopTime"));
						if (mELDStopTime != null && !mELDStopTime.equals(""))
							setSetting(context,"ELD_StopTime",value1.getELDSettingText(mELDStopTime, "StopTime"));

						String mELDTelemetryTime = cursor.getString(cursor.getColumnIndex("ELDTelemetryTime"));
						if (mELDTelemetryTime != null && !mELDTelemetryTime.equals(""))
							setSetting(context,"ELD_TelemetryTime",value1.getELDSettingText(mELDTelemetryTime, "TelemetryTime"));
						
						String mELDStartTrigger = cursor.getString(cursor.getColumnIndex("StartTrigger"));
						if (mELDStartTrigger != null && !mELDStartTrigger.equals(""))
							setSetting(context,"ELD_StartTrigger",value1.getELDSettingText(mELDStartTrigger, "Trigger"));
						
						String mELDMovingTrigger = cursor.getString(cursor.getColumnIndex("MovingTrigger"));
						if (mELDMovingTrigger != null && !mELDMovingTrigger.equals(""))
							setSetting(context,"ELD_MovingTrigger",value1.getELDSettingText(mELDMovingTrigger, "Trigger"));
						
						String mELDStopTrigger = cursor.getString(cursor.getColumnIndex("StopTrigger"));
						if (mELDStopTrigger != null && !mELDStopTrigger.equals(""))
							setSetting(context,"ELD_StopTrigger",value1.getELDSettingText(mELDStopTrigger, "Trigger"));
						
						String mELDAllowDataDownload = cursor.getString(cursor.getColumnIndex("AllowDataDownload"));
						if (mELDAllowDataDownload != null && !mELDAllowDataDownload.equals(""))
							setSetting(context,"AllowCommandM",value1.getELDSettingText(mELDAllowDataDownload, "Switch"));
						
						String mELDDataDownloadRate = cursor.getString(cursor.getColumnIndex("DataDownloadRate"));
						if (mELDDataDownloadRate != null && !mELDDataDownloadRate.equals(""))
							setSetting(context,"CommandM_NumberOfRecords",mELDDataDownloadRate);
						
						String mConnectionType = cursor.getString(cursor.getColumnIndex("ConnectionType"));
						if (mConnectionType != null && !mConnectionType.equals(""))
							setSetting(context,"ConnectionType",mConnectionType);
						
						String mAllowDriverEdit = cursor.getString(cursor.getColumnIndex("AllowDriverEditELD"));
						if (mAllowDriverEdit != null && !mAllowDriverEdit.equals(""))
							allowDriverEdit = mAllowDriverEdit.equals("1") ? true : false;
						
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor when an exception skipped the close inside the loop.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return allowDriverEdit;
	}
	
	/**
	 * Returns false and shows a dialog when a required attribute is blank, the VIN fails the
	 * format check or another undeleted vehicle with a different uuid has the same VIN.
	 */
	public boolean isValidVehicleRecord(String uuid, ArrayList<Field> attrList, Activity activity){
		
		try {
			String vin = "";
			boolean isValid = true;
			
			for(Iterator<Field> iter = attrList.iterator(); iter.hasNext(); ) {
				Field field = iter.next();
				
				// The VIN is trimmed before both the blank check and the format check.
				if(field.name.equals("VIN"))
					vin = field.val.trim();
				
				if(field.name.equals("Type") && field.val.trim().equals(""))
					isValid = false;
				else if(field.name.equals("Name") && field.val.trim().equals(""))
					isValid = false;
				else if(field.name.equals("License Plates") && field.val.trim().equals(""))
					isValid = false;
				else if(field.name.equals("VIN") && vin.equals(""))
					isValid = false;
			}
			
			// Only the first failing check shows a dialog; the method returns right after it.
			if(!isValid) {
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
				builder.setTitle("Missing Value").setMessage("Please provide a value for attributes Type, Name, License Plates and VIN.");

				builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				
				return false;
			}
			
			// A VIN has at least 17 characters and never contains I, O or Q
			if(vin.equals("") || vin.length() < 17 || vin.contains("I") || vin.contains("O") || vin.contains("Q")) {
				
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
				builder.setTitle("Invalid VIN!").setMessage(context.getResources().getString(R.string.invalid_vin_msg));

				builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				
				return false;
			}
			
			if(!vin.equals("") && vin.length() >= 17 && !vin.contains("I") && !vin.contains("O") && !vin.contains("Q")) {
				Cursor cursor = null;
				try {
					// Excludes the record being edited by uuid so saving an existing vehicle does
					// not flag its own VIN.
					cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT COUNT(*) FROM Vehicle WHERE deleted != 1 AND VIN = ? AND uuid != ?",
							new String[]{vin, String.valueOf(uuid)});

					if(cursor != null) {
						cursor.moveToFirst();

						int count = cursor.getInt(0);

						if(count > 0) {
							CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
							builder.setTitle("Duplicate VIN!").setMessage("Vehicle with this VIN already exists. Please use different VIN.");

							builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
							
							return false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor != null)
						cursor.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Formats now in GMT with a literal 'Z' suffix, for example 2020-01-02T03:04:05.678Z; returns
	 * an empty string if formatting fails.
	 */
	public String getCurrentDateGMT() {
		
		String currentDateGMT = "";
		SimpleDateFormat sdf = null;
		TimeZone zoneGMT = null;
		
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			zoneGMT = TimeZone.getTimeZone("GMT");
			sdf.setTimeZone(zoneGMT);
			
			Date currentDate = new Date();
			currentDateGMT = sdf.format(currentDate);
		} catch (Exception e) {
			currentDateGMT = "";
			e.printStackTrace();
		}
	
		return currentDateGMT;
	   
	}
	
	/**
	 * Returns the first row's value of attr, or an empty string when the table is missing, no row
	 * matches or the query fails.
	 */
	public String getValue(String attr, String tablename, String whereClause){
		String fldvalue = "";
		
		try{
			Cursor cursor = null;
			if(checkTableExists(tablename)){
					// ifnull turns a NULL column into an empty string, so the later getString call
					// does not return null; attr, tablename and whereClause are inserted into the
					// SQL as given.
					cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT ifnull(["+attr+"],'') FROM "+tablename+" "+whereClause,null);
					
					if(cursor.getCount() > 0){
						cursor.moveToFirst();						
						fldvalue =  cursor.getString(0).toString();
					}
			}	
			// Skipped when the query throws, leaving that cursor unclosed.
			if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return fldvalue;
	}
	
}
