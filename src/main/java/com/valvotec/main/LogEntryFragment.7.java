package com.valvotec.main;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.SharedPrefUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEntryFragment extends Common {

    Context context;
    FieldFragment.FieldListener fieldListener;
    TextView maintitle;
    ArrayList<Field> fields = new ArrayList<Field>();
    String uuid = "", activity = "", action = "";
    ArrayList<String> VehicleUUID = new ArrayList<String>();

    public void commonSaveAction() {
        // Anything thrown is passed on unchecked
        try {
            //Check if it is a DriverLog and the Odometer or Time Code or Project Number fields are empty
            if (activity.equals("DriverLog")) {
                // first to check if Time Code Manditory
                if (maintitle.getText().toString().equals("On Duty") || maintitle.getText().toString().equals("Driving")) {
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Time Code") || fields.get(i).name.equals("Project Number")) {
                            // The lookup table name comes from the field name with spaces turned
                            // into underscores, so "Time Code" is checked against Time_Code. The
                            // field is mandatory only when that table has at least one row; an
                            // empty table lets a blank value through.
                            int total = new CommonData(context).getNumberOfRecordsInTable(fields.get(i).name.replaceAll(" ", "_"));
                            if (total > 0) {
                                String val = fields.get(i).val;
                                if (val == null || val.equals("")) {
                                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                    builder.setTitle("Missing Value").setMessage("Please provide a value for attribute " + fields.get(i).name);
                                    builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    return;
                                }
                            }
                        }
                    }
                }

                //Check each of the individual Status/Odometer Logic
                //Check for a valid Odometer Range based on an existing vehicle
                if (maintitle.getText().toString().equals("Off Duty") || maintitle.getText().toString().equals("Sleeper Berth")) {
                    int logsAfterThisEventExist = 0;
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Start")) {
                            // Date compare the value with the others
                            String current = fields.get(i).val;
                            DateTimeZone timeZone = DateTimeZone.forID(getTimeZoneId(getSetting("ZoneID", "GMT").replace(" ", "_")));
                            DateTime currentDateTime = new DateTime(current, timeZone);

                            // This is reset for each Start field, so only the last Start field
                            // checked decides whether a break happens.
                            logsAfterThisEventExist = 0;
                            Cursor csLogsAfterThisEvent = null;
                            try {
                                // Start values are compared as text in SQL, so this only gives the
                                // right answer if stored Start strings sort in time order.
                                csLogsAfterThisEvent = dbAdapter.rawQuery("SELECT Start FROM DriverLog WHERE deleted != 1 AND Start > ?", new String[]{fields.get(i).val});
                                // The count is taken only after moveToFirst succeeds; a null or
                                // empty cursor counts as 0.
                                logsAfterThisEventExist = (csLogsAfterThisEvent != null && csLogsAfterThisEvent.moveToFirst()) ? csLogsAfterThisEvent.getCount() : 0;
                                if (csLogsAfterThisEvent != null && !csLogsAfterThisEvent.isClosed()) {
                                    csLogsAfterThisEvent.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // If any non-deleted log starts later than this one, the odometer and
                            // TDT checks are skipped. A back-dated entry is then not held to them
                            // and goes straight on to the IFTA check.
                            if (logsAfterThisEventExist != 0) {
                                break;
                            }

                            for (int j = 0; j < fields.size(); j++) {
                                //If the setting for Odometer is required and the field is empty do not allow the save
                                if (getSetting("setting_Mandatory_Odometer", "").equals("0") && fields.get(j).name.equals("Odometer") && fields.get(j).val.equals("")) {
                                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                    builder.setTitle("Missing Value").setMessage("Please provide a value for attribute Odometer");
                                    builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    return;
                                } // Add in the check for TDT on save
                                else if (fields.get(j).name.equals("Odometer") && !fields.get(j).val.equals("") && getSetting("setting_Apply_TDT_Limit", "").equals("0") && checkTable("IDDLInspection")) {
                                    // The odometer is parsed as a double and then truncated, so
                                    // "12345.9" becomes 12345. Text that is not a number throws,
                                    // and the outer handler passes that on unchecked.
                                    int endOdometer = (int) Double.parseDouble(fields.get(j).val);

                                    //check if the First Log Date is set
                                    String firstLogDate = getSetting("FirstLogDateAfterReset", "");
                                    // A startOdometer of 0 means no pre-trip value was found. Both
                                    // TDT alerts below require it to be non-zero, so 0 turns them
                                    // off.
                                    int startOdometer = 0;

                                    if (!firstLogDate.equals("")) {
                                        // We need this to adjust for the TimeZoneOffset
                                        String timezoneOffsetString = "";
                                        // The offset is in milliseconds for this instant, so
                                        // daylight saving is taken into account.
                                        long timeZoneOffset = timeZone.getOffset(currentDateTime);
                                        // With a zero offset the raw Date column is compared as it
                                        // is. Otherwise SQLite's datetime() shifts it by the hour
                                        // and minute modifiers, so the day it falls on matches the
                                        // driver's zone.
                                        if (timeZoneOffset == 0) {
                                            timezoneOffsetString = "Date";
                                        } else {
                                            String[] hourMinForTimeZone = getHourMinFromOffset(timeZoneOffset);
                                            // If the offset cannot be split into two parts,
                                            // timezoneOffsetString stays empty and the query below
                                            // gets an empty strftime argument.
                                            if (hourMinForTimeZone != null && hourMinForTimeZone.length > 1) {
                                                timezoneOffsetString = "datetime(Date, '" + hourMinForTimeZone[0] + "', '" + hourMinForTimeZone[1] + "')";
                                            }
                                        }

                                        // Find a previous Pre-trip inspection Odometer first
                                        DateTime firstLogDateTime = new DateTime(firstLogDate);
                                        // The pre-trip start odometer is looked up only when this
                                        // log falls on the same calendar day as
                                        // FirstLogDateAfterReset. On any other day startOdometer
                                        // stays 0.
                                        if (DateTimeComparator.getDateOnlyInstance().compare(currentDateTime, firstLogDateTime) == 0) {
                                            // Day and month are zero-padded, for example 5 becomes
                                            // "05", so the text matches strftime('%Y-%m-%d')
                                            // output exactly.
                                            String day = (currentDateTime.getDayOfMonth() < 10) ? "0" + currentDateTime.getDayOfMonth() : Integer.toString(currentDateTime.getDayOfMonth());
                                            String month = (currentDateTime.getMonthOfYear() < 10) ? "0" + currentDateTime.getMonthOfYear() : Integer.toString(currentDateTime.getMonthOfYear());
                                            String currentDate = currentDateTime.getYear() + "-" + month + "-" + day;

                                            Cursor csLatestPreTripInspection = null;
                                            try {
                                                csLatestPreTripInspection = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + timezoneOffsetString + ") = ? AND Type = 'Pre-trip' AND Owner = ? ORDER BY Datetime(Date) DESC LIMIT 1", new String[]{currentDate, getSetting("OWNER ", "")});
                                                // A NULL Start_odometer is treated like no row and
                                                // gives 0, not a value read from an empty column.
                                                startOdometer = (csLatestPreTripInspection != null && csLatestPreTripInspection.moveToFirst() && csLatestPreTripInspection.getString(csLatestPreTripInspection.getColumnIndex("Start_odometer")) != null) ? csLatestPreTripInspection.getInt(csLatestPreTripInspection.getColumnIndex("Start_odometer")) : 0;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                if (csLatestPreTripInspection != null && !csLatestPreTripInspection.isClosed()) {
                                                    csLatestPreTripInspection.close();
                                                }
                                            }
                                        }
                                    }

                                    // The limit is read from string resources and parsed as an
                                    // int, so those resources must hold plain whole numbers.
                                    int tdtLimit;
                                    // Determine TDT for regulation
                                    String setting_rulename = getSetting("rulename", "");
                                    if (setting_rulename.contains("US Standard")) {
                                        tdtLimit = Integer.parseInt(getText(R.string.us_standard_tdt_limit).toString());
                                    } else {
                                        tdtLimit = Integer.parseInt(getText(R.string.default_tdt_limit).toString());
                                    }
                                    // Worked example: an end of 1450 and a pre-trip start of 1000
                                    // gives a TDT of 450. That is rejected only if it is above
                                    // tdtLimit.
                                    int totalTraveledDistanceKilometres = endOdometer - startOdometer;
                                    // A negative TDT is checked before the limit, so an end below
                                    // the start never reaches the limit alert.
                                    if (totalTraveledDistanceKilometres < 0 && startOdometer != 0) {
                                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                        builder.setTitle("You Have a Negative Total Distance Traveled").setMessage("Your calculated TDT value is negative. " + "\n" + "\n" + " Press 'Fix' to re-enter the odometer value or press the 'Ignore' button to save these odometers as is.");
                                        builder.setPositiveButton("FIX", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // IGNORE calls saveRecord straight from the dialog. That
                                        // save skips the remaining checks and the post-save steps
                                        // at the end of this method, such as the worker restart
                                        // and sync.
                                        builder.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                saveRecord();
                                            }
                                        });
                                        builder.create().show();
                                        return;
                                    } else if (totalTraveledDistanceKilometres > tdtLimit && startOdometer != 0) {
                                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                        builder.setTitle("TDT Limit Exceeded").setMessage("Your start odometer is " + startOdometer + " and you have input a proposed end odometer as " + endOdometer + ". This would make your TDT " + totalTraveledDistanceKilometres + " which is not possible.");
                                        builder.setPositiveButton("FIX", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // Same as above: IGNORE saves without running the later
                                        // checks or the post-save steps.
                                        builder.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                saveRecord();
                                            }
                                        });
                                        builder.create().show();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    //check if auto ifta calculation is ON then borderCrossing logs should not have blank odometer logs
                    if (getSetting("setting_AutoIFTA", "0").equals("0") && getSetting("setting_AutoIFTA_Odometer_Prompt", "0").equals("0") && checkTable("IFTA") && action.equals("new")) {
                        String firstLogDate = "", iftaUUID = "";
                        firstLogDate = getSetting("FirstLogDateAfterReset", "");

                        ArrayList<Field> iftaFields = new ArrayList<>();
                        ArrayList<Field> iftaMultiMediaFields = new ArrayList<>();

                        // The inner query takes only the latest Border Crossing after the reset
                        // date. The outer filter keeps it only if its odometer is 0 or below, so
                        // older blank crossings do not trigger the alert.
                        String query = "SELECT uuid, attachments FROM ( SELECT * FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND Start > ? ORDER BY Start DESC LIMIT 1) WHERE Odometer <= 0";
                        Cursor csIFTA = null;
                        try {
                            csIFTA = dbAdapter.rawQuery(query, new String[]{firstLogDate});
                            if (csIFTA != null && csIFTA.moveToFirst()) {
                                iftaUUID = csIFTA.getString(csIFTA.getColumnIndex("uuid"));
                                iftaFields = getDefaultFieldsWithValue("IFTA", iftaUUID);
                                try {
                                    // If attachments is not valid JSON, the attachment list stays
                                    // empty but the blank-odometer alert is still shown.
                                    JSONObject json_attachments = new JSONObject(csIFTA.getString(csIFTA.getColumnIndex("attachments")));
                                    Iterator<String> keys = json_attachments.keys();
                                    Field attachmentField = new Field();
                                    while (keys.hasNext()) {
                                        attachmentField = new Field();
                                        attachmentField.name = keys.next();
                                        JSONObject json_key = new JSONObject(json_attachments.getString(attachmentField.name));
                                        // Each attachment entry must have "length" as an integer
                                        // string and a "content_type" key; otherwise parsing stops
                                        // at that entry.
                                        attachmentField.filelength = Integer.parseInt(json_key.getString("length"));
                                        attachmentField.contentType = json_key.getString("content_type");
                                        iftaMultiMediaFields.add(attachmentField);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (csIFTA != null && !csIFTA.isClosed()) {
                                csIFTA.close();
                            }
                        }

                        // An empty iftaUUID means no blank crossing was found, so the flow goes on
                        // to saveRecord.
                        if (!iftaUUID.equals("")) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                            builder.setTitle("Missing Value").setMessage("Some IFTA records still have blank odometer readings.");
                            builder.setPositiveButton("Ignore", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    saveRecord();
                                }
                            });
                            // Final copies are needed so the anonymous click listener can capture
                            // these values.
                            final String blankIftaUUID = iftaUUID;
                            final ArrayList<Field> blankIftaFields = iftaFields;
                            builder.setNegativeButton("Fix", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Fix also saves the current log first, then sets
                                    // RequiredField to Odometer and opens the blank IFTA record
                                    // for editing.
                                    saveRecord();
                                    setSetting("RequiredField", "Odometer");
                                    fieldListener.fieldBackClcik("IFTA", blankIftaUUID, blankIftaFields, iftaMultiMediaFields, VehicleUUID,"","DriverLog","","","","","","", "edit");
                                }
                            });
                            builder.create().show();
                            return;
                        }
                    }

                }
            }
            //If the activity is IDDLInspection with equipment selected on a pre-trip, check the mandatory values
            if (activity.equals("IDDLInspection") && !VehicleUUID.isEmpty() && getSetting("typeodometer", "").equals("preTrip")) {
                //check the setting for Odometer is required and the field is empty do not allow the save
                if (getSetting("setting_Mandatory_Odometer", "").equals("0")) {
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Odometer") && fields.get(i).val.equals("")) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                            builder.setTitle("Missing Value").setMessage("Odometer must be a non-zero value to save this inspection");
                            builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            return;
                        }
                    }
                }

                //Is mandatory Inspection
                if (getSetting("setting_Mandatory_Inspection", "").equals("0")) {
                    // Now check if mandatory inspection is required or not
                    //Check if Commodities Field and Shipper Field is not empty
                    //or Check if the Documents Field is empty
                    boolean isCommodities = false, isShipper = false, isDocuments = false;
                    // The loop stops at the first blank Start odometer it finds, even if the
                    // Shipper, Commodities or Documents flags are not all set yet.
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Shipper") && fields.get(i).val.equals("")) {
                            isShipper = true;
                        }
                        if (fields.get(i).name.equals("Commodities") && fields.get(i).val.equals("")) {
                            isCommodities = true;
                        }
                        if (fields.get(i).name.equals("Documents") && fields.get(i).val.equals("")) {
                            isDocuments = true;
                        }
                        if (fields.get(i).name.equals("Start odometer") && fields.get(i).val.equals("")) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                            builder.setTitle("Missing Value").setMessage("Start Odometer must be a non-zero value to save this inspection");
                            builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            return;
                        }
                    }
                    // The save is blocked only when Documents is blank and Shipper or Commodities
                    // is also blank. Filling in Documents alone is enough.
                    if ((isShipper || isCommodities) && isDocuments) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        builder.setTitle("Missing Value").setMessage("Please provide a value for attribute Commodities and Shipper or Documents");
                        builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return;
                    }
                }
            } else if (activity.equals("IDDLInspection") && VehicleUUID.isEmpty()) {//IDDL Inspection Activity
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                builder.setTitle("Saving Not Allowed!!").setMessage("Inspections must have at least one Equipment selected before Saving is allowed.");
                builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return;
            } else if (activity.equals("IFTA")) {
                boolean emptyFlag = false, ifEmptyFuel = false;
                // The loop breaks at the first blank required field in list order, so the order of
                // the fields decides which message is shown.
                for (Field field : fields) {
                    if (field.name.equals("Equipment") || field.name.equals("Equipment Number") || field.name.equals("Vehicle")) {
                        if (field.val.equals("")) {
                            emptyFlag = true;
                            // Resetting ifEmptyFuel here makes sure an equipment or state error
                            // never shows the fuel message.
                            ifEmptyFuel = false;
                            break;
                        }
                    }

                    if (field.name.equals("State/Prov")) {
                        if (field.val.equals("")) {
                            emptyFlag = true;
                            ifEmptyFuel = false;
                            break;
                        }
                    }
                    if (field.name.equals("Fuel") && field.val.equals("")) {
                        emptyFlag = true;
                        ifEmptyFuel = true;
                        break;
                    }
                }

                if (emptyFlag) {
                    if (ifEmptyFuel) {
                        showAlert("Saving Not Allowed!!", "IFTA Fuel record must have Fuel field value.");
                    } else {
                        showAlert("Saving Not Allowed!!", "IFTA record must have Equipment and State/Prov field values.");
                    }
                    return;
                }

            } else if (activity.equals("Vehicle") && !new ApplicationUtil(context).isValidVehicleRecord(uuid, fields, getActivity())) {
                return;
            }

            // All checks above either return early or reach this point. Dialog buttons that save
            // call saveRecord themselves instead.
            saveRecord();

            // The cached driver log data is cleared so alert calculations reread the saved values.
            if (activity.equals("DriverLog")) {
                // Removed driver logs data to get new values for calculations
                SharedPrefUtil.removeSetting(context, "DriverLogsData");
                // Stop alert calculation worker and restart as new driver log record is updated
                AlertsCalculationService.stopAlertWorker();
                // 15 minutes is the shortest repeat interval WorkManager allows for periodic work.
                PeriodicWorkRequest alertsWorkRequest = new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15, TimeUnit.MINUTES)
                        .addTag("AlertsCalculationService")
                        .build();
                // REPLACE restarts the unique periodic job, so the next run is scheduled from now
                // rather than from the old schedule.
                WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService", ExistingPeriodicWorkPolicy.REPLACE, alertsWorkRequest);
            }

            // Sync runs after every save that reaches this point, whatever the activity type.
            SynchronizationComponent.getInstance().startSynchronization();
        } catch (Throwable undeclared$) {
            // Any Throwable, checked or not, is rethrown without being declared, so callers get
            // the original failure.
            throw rethrow$(undeclared$);
        }
    }

}
