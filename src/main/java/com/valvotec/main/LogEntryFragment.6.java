package com.valvotec.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.FixLocationRecords;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEntryFragment extends Common {
    Context context;
    ArrayList<Field> fields = new ArrayList<Field>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    ArrayList<String> AutoPretripVehicleUUID = new ArrayList<String>();
    String uuid = "";
    String action = "";
    String activity = "";
    String exttype = "";
    String iftaLink = "";
    String selector = "";
    String ReturnActivity = "";
    String linkuuid = "";
    String LicensePlate="";
    String act="";
    String insUuid = "";
    String typeClass="";
    String getValue;
    String startOdometers = "";
    String dateInspection = "";
    boolean isRecordSaved = false;
    BlackBoxValues blackBoxValues;
    FieldFragment.FieldListener fieldListener;
    DashBoardFragment.OnDashBoardClick dashBoardClick;
    Common.TabClick tabClick;
    FieldClickInterface click;
    View view = null;
    Field ObjField = new Field();
    String type;

    /**
     * Quotes the value as an SQL string literal and doubles any embedded single quotes.
     * String.valueOf turns a null into the text "null" and a JSONObject into its JSON text, so
     * callers can pass either.
     */
    private static String sqlString(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Saves the current form. It writes the record for this.activity, rebuilds the link rows and
     * the JSON "links" columns that tie it to vehicles and inspections, then picks the next screen
     * or callback. Last, it may adjust inspection odometers, prompt to go Off Duty, or send a new
     * odometer to the ELD device. isRecordSaved becomes true only if the method runs to the end.
     */
    private void saveRecord() {
            String owner = getSetting("OWNER ", "");
            String source = getSetting("SOURCE", "");
            // Builds the attachments JSON by hand, one stub entry per multimedia field. With two
            // fields "a" and "b" it gives {"a":{...},"b":{...}}. With no fields it gives "{}".
            String attachments = "{";
            for (int i = 0; i < fieldsmultimedia.size(); i++) {
                Field field = fieldsmultimedia.get(i);
                long len = field.filelength;
                String type = field.contentType;
                attachments += "\"" + field.name + "\":";
                attachments += "{\"stub\":\"true\","
                        + "\"length\":\"" + len + "\","
                        + "\"revpos\":\"5\","
                        + "\"content_type\":\"" + type + "\"}";
                // A comma goes only between entries, so the last entry has no trailing comma.
                if (i < fieldsmultimedia.size() - 1) {
                    attachments += ",";
                }
            }
            attachments += "}";
            String latitude = getSetting("Latitude", "");
            String longitude = getSetting("Longitude", "");
            String logLatitude = getSetting("MapLatitude", "");
            String logLongitude = getSetting("MapLongitude", "");
            String logLocation = getSetting("Location", "");
            String logAngle = getSetting("LocationDirection", "");
            String logDistance = getSetting("LocationDistance", "");

            // An "Origin" field is added with the value "Driver" only when the form has none. A
            // value already on the form is kept.
            boolean flag = false;
            for (Field field : this.fields) {
                if (field.name.equals("Origin")) {
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                Field field = new Field();
                field.name = "Origin";
                field.type = "STRING";
                field.extendedtype = "Text";
                field.val = "Driver";
                this.fields.add(field);
            }

            // If a map location is set and differs from the current Location, the map coordinates
            // are used only when Location is empty. When editing without such a change, the stored
            // log coordinates come from the saved record's "[lat,lng]" Location column. Otherwise
            // the log coordinates follow the device coordinates.
            if (!getSetting("MapLocation", "").equals("") && !getSetting("MapLocation", "").equals(logLocation)) {
                if (getSetting("Location", "").equals("")) {
                    logLocation = getSetting("MapLocation", "");
                    latitude = logLatitude;
                    longitude = logLongitude;
                }
            } else if (this.action.equals("edit")) {
                for (int i = 0; i < this.fields.size(); i++) {
                    Field field = this.fields.get(i);
                    if (field.name.equals("Location")) {
                        try {
                            Cursor c11 = this.dbAdapter.rawQuery("SELECT Location FROM " + this.activity + " WHERE deleted != 1 AND uuid = " + sqlString(this.uuid), null);
                            if (c11 != null && c11.moveToFirst()) {
                                String location = c11.getString(0);
                                // The column holds "[lat,lng]". With "[45.1,-93.2]", stripping the
                                // brackets and splitting on the comma gives logLatitude "45.1" and
                                // logLongitude "-93.2". Values with fewer than two parts are
                                // ignored.
                                location = location.replace("[", "");
                                location = location.replace("]", "");
                                String[] loc = location.split(",");
                                if (loc != null && loc.length > 1) {
                                    logLatitude = loc[0];
                                    logLongitude = loc[1];
                                }
                            }
                            c11.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else {
                logLatitude = latitude;
                logLongitude = longitude;
            }

            {
                // Stores the current Location as MapLocation, so the next save compares against
                // this value.
                String location = getSetting("Location", "");
                setSetting("MapLocation", location);
            }


            if (this.activity.equals("DriverLog")) {
                String Subscriptionname = getSetting("Subscriptionname", "");
                String ELD = getSetting("ELD", "false");
                String IFTA = getSetting("setting_AutoIFTA", "0");
                // An IFTA record is created only for new driver logs, on an IFTA subscription,
                // without an ELD, and with auto-IFTA off. Its odometer is the form's Odometer
                // value, or "0" when the form has none.
                if (Subscriptionname.equals("IFTA") && !ELD.equals("true") && IFTA.equals("0") && this.action.equals("new")) {
                    String odo = "0";
                    for (int i = 0; i < this.fields.size(); i++) {
                        Field field = this.fields.get(i);
                        if (field.name.equals("Odometer")) {
                            odo = field.val;
                            break;
                        }
                    }
                    createIFTARecord(odo);
                }
                if (this.action.equals("edit")) {
                    for (int i = 0; i < this.fields.size(); i++) {
                        Field field = this.fields.get(i);
                        // When editing, an automatic origin becomes "Edited", and the old status
                        // and origin fields are dropped so they can be appended again below.
                        if (field.name.equals("Origin") && field.val.equals("Auto")) {
                            field.val = "Edited";
                        } else if (field.name.equals("Event Record Status")) {
                            this.fields.remove(i);
                            // Steps back after a removal so the element that moved into slot i is
                            // not skipped.
                            i--;
                        } else if (field.name.equals("Event Record Origin")) {
                            this.fields.remove(i);
                            i--;
                        }
                    }
                }
                // Every saved driver log ends with exactly one "Event Record Status" = 1 and one
                // "Event Record Origin" = 2, because any earlier copies were removed above when
                // editing.
                Field field = new Field();
                field.name = "Event Record Status";
                field.type = "NUMBER";
                field.extendedtype = "Number";
                field.val = "1";
                this.fields.add(field);
                field = new Field();
                field.name = "Event Record Origin";
                field.type = "NUMBER";
                field.extendedtype = "Number";
                field.val = "2";
                this.fields.add(field);
            }

            if (this.activity.equals("IDDLInspectionFailure") && this.linkuuid != null) {
                // A failure report also creates or updates a linked "Failed" inspection record
                // under insUuid. Its odometer comes from the owner's latest Pre-trip
                // Start_odometer.
                ArrayList<Field> fields = getDefaultFields("IDDLInspection");

                String odometer = "0";
                try {
                    if (checkTable("IDDLInspection")) {
                        String query = "SELECT Start_odometer FROM IDDLInspection WHERE deleted != 1 AND Type = 'Pre-trip'";
                        query += " AND Owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1";
                        Cursor c = this.dbAdapter.rawQuery(query, null);
                        if (c != null && c.moveToFirst()) {
                            odometer = c.getString(0);
                        }
                        c.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // A missing or empty start odometer is stored as "0".
                if (odometer == null || odometer.equals(""))
                    odometer = "0";
                for (Field field : fields) {
                    if (field.getName().equals("Type"))
                        field.setVal("Failed");
                    if (field.getName().equals("Start odometer")) {
                        // The default field "Start odometer" is renamed to "Odometer" for the
                        // failed inspection.
                        field.setName("Odometer");
                        field.setVal(odometer);
                    }
                }

                createOrModifyTable("IDDLInspection", fields, owner, source, insUuid,
                        action, logLocation,"", "", "",
                        longitude, latitude, "0", "","",0, "", "",
                        logLongitude, logLatitude, logDistance, logAngle);

                if (checkTable("Vehicle") && checkTable("link")) {
                    Log.i("Linkuuid", linkuuid);
                    try {
                        Cursor cursor1 = dbAdapter.rawQuery("SELECT Type, uuid, Name, License_Plates from Vehicle WHERE deleted != 1 AND uuid = " + sqlString(linkuuid) + " ", null);
                        cursor1.moveToFirst();
                        while (!cursor1.isAfterLast()) {
                            String AutoPretripVehicle = cursor1.getString(cursor1.getColumnIndex("Type")) + " ="+ cursor1.getString(cursor1.getColumnIndex("uuid"))
                                    + "=" + cursor1.getString(cursor1.getColumnIndex("Name")) + " ="+ cursor1.getString(cursor1.getColumnIndex("License_Plates")) +" ";
                            AutoPretripVehicleUUID.add(AutoPretripVehicle);
                            cursor1.moveToNext();
                        }cursor1.close();
                    } catch (Exception e){
                        e.printStackTrace();
                        LogUtil.i("     SQLException: equipment");
                    }

                    String vehicleUUID = "";

                    if(AutoPretripVehicleUUID.size()>0) {
                        // Vehicle entries have the form "Type =uuid=Name =Plate ". The second
                        // "="-separated token is the vehicle uuid. For example, "Truck =abc=Unit 1
                        // =XYZ " gives "abc".
                        StringTokenizer st1 = new StringTokenizer(AutoPretripVehicleUUID.get(0), "=");
                        st1.nextToken();
                        vehicleUUID = st1.nextToken();
                    }

                    if (checkTable("link")) {
                        if(!TextUtils.isEmpty(vehicleUUID) && !TextUtils.isEmpty(linkuuid)){
                            // Links are written in both directions between the inspection, the
                            // vehicle and the failure record, so each can be found from either
                            // side.
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(insUuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(vehicleUUID) + ", " + sqlString(insUuid) + ", 'IDDLInspection')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(uuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(vehicleUUID) + ", " + sqlString(uuid) + ", 'IDDLInspectionFailure')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(uuid) + ", " + sqlString(insUuid) + ", 'IDDLInspection')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(insUuid) + ", " + sqlString(uuid) + ", 'IDDLInspectionFailure')");

                        }

                    }
                    // Marks the vehicle with status 1. This runs even when no vehicle uuid was
                    // found, in which case it matches the empty uuid.
                    this.dbAdapter.execSQL("UPDATE Vehicle SET status = 1 WHERE uuid = " + sqlString(vehicleUUID));
                }
                this.dbAdapter.execSQL("UPDATE IDDLInspection SET Result = '1' WHERE uuid = " + sqlString(insUuid));
                // With an ELD connected, a failure report marks the ELD setting "GONE" and resets
                // the black-box connection state with a new interaction service.
                if (getSetting("ELD", "false").equals("true")) {
                    setSetting("ELD", "GONE");
                    blackBoxValues.isConnected = false;
                    blackBoxValues.setBbInteractionService(new BBInteractionService(context, new Intent()));
                }
            }

            if (this.activity.equals("Vehicle") || this.activity.equals("IDDLInspection")) {
                String links = "";
                if (checkTable(this.activity)) {
                    // The existing "links" JSON is read before the save so createOrModifyTable
                    // receives it and does not replace it with an empty value.
                    Cursor c = select("links", this.activity, "WHERE uuid = " + sqlString(this.uuid) + " ORDER BY modified DESC");
                    if (c != null && c.moveToFirst()) {
                        links = c.getString(c.getColumnIndex("links"));
                    }
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
                createOrModifyTable(this.activity, this.fields, owner, source, this.uuid,
                        this.action, logLocation,"", "", "", longitude,
                        latitude, "0", "", links, 0, "", "",
                        logLongitude, logLatitude, logDistance, logAngle);
            } else {
                if (this.activity.equals("DriverLog")) {
                    String ELD = getSetting("ELD", "false");
                    String DrivingStatus = getSetting("DrivingStatus", "");
                    if (ELD.equals("true") && DrivingStatus.equals("Driving")) {
                        BBTriggerService.showOnDutyPopup = false;
                        String time = getSetting("ELD_StopTime", "1");
                        // Keeps only digits and dots, so "5 min" becomes "5". If nothing is left,
                        // or a dot remains, parseInt throws, and nothing in this method catches
                        // it.
                        time = time.replaceAll("[^\\d.]", "");
                        int eldStopTime = Integer.parseInt(time);
                        // Moves the stop reference time back by the configured number of minutes,
                        // then asks the stop-trigger receiver to send its data.
                        BBTriggerService.elapsedTimeStop = new DateTime(new Date()).minusMinutes(eldStopTime);
                        try {
                            Intent newIntent = new Intent("StopTrigger_Send_Data_Sender");
                            context.sendBroadcast(newIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i("     " + e.toString() + " StopTrigger_Send_Data_Sender");
                        }
                    }
                }
                if (this.activity.equals("IDDLDriverInformation")) {

                    String zoneID = "";
                    CommonData commondata = new CommonData(context);
                    Cursor c = null;
                    try {
                        // The driver's time zone is taken from the oldest driver-information
                        // record. Spaces become underscores to form a zone ID such as
                        // "America/New_York".
                        c = dbAdapter.rawQuery("SELECT Time_Zone FROM IDDLDriverInformation WHERE deleted != 1 ORDER BY created ASC LIMIT 1", null);
                        if (c != null) {
                            c.moveToFirst();
                            zoneID = c.getString(c.getColumnIndex("Time_Zone"));
                            zoneID = zoneID.replaceAll(" ", "_");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i("     SQLException: IDDLDriverInformation");
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                    TimeZone timeZone = TimeZone.getTimeZone(zoneID);
                    String displayName = timeZone.getDisplayName(timeZone.useDaylightTime(), TimeZone.SHORT);
                    String currentDate = getCurrentDateGMT();
                    for (Field field : fields) {
                        // Logs a history entry only when the form's Time Zone differs from the
                        // stored one. At most one entry is written.
                        if (field.getName().equals("Time Zone") && !field.val.equals(zoneID)) {
                            commondata.createHistoryWithType("Time Zone", 0, 0, "", currentDate, "", "Time Zone change " + displayName + " > " + field.val);
                            break;
                        }
                    }
                }
                createOrModifyTable(this.activity, this.fields, owner, source, this.uuid,
                        this.action, logLocation, "","","", longitude, latitude, "0", "","",
                        0, "", "", logLongitude, logLatitude, logDistance, logAngle);

            }

            if (this.activity.equals("DriverLog")) {
                // Tells the chart to redraw and drops cached log and date lists, so they are
                // rebuilt from the new record.
                setSetting("RedrawChart", "popback");
                SharedPrefUtil.removeSetting(context, "LogEntriesList");
                SharedPrefUtil.removeSetting(context, "DatesList");
            }

            if (!TextUtils.isEmpty(activity))
                this.dbAdapter.execSQL("UPDATE " + activity + " SET attachments = " + sqlString(attachments) + " WHERE uuid = " + sqlString(this.uuid));

            if (this.activity.equals("IDDLInspection")) {
                // Clears this inspection's link rows, except those to its failure record, before
                // they are rebuilt from VehicleUUID.
                this.dbAdapter.execSQL("DELETE FROM link WHERE source_uuid = " + sqlString(this.uuid) + " AND name != 'IDDLInspectionFailure'");
                JSONObject object1 = new JSONObject();
                for (int i = 0; i < this.VehicleUUID.size(); i++) {
                    StringTokenizer st1 = new StringTokenizer(this.VehicleUUID.get(i), "=");
                    st1.nextToken();
                    String vehicleUUID = st1.nextToken();
                    if (checkTable("link")) {
                        if (vehicleUUID != null && !vehicleUUID.equals("")) {
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                            try {
                                // The first vehicle is stored under "Vehicle", and later ones
                                // under "Vehicle 1", "Vehicle 2" and so on.
                                if (i == 0) {
                                    object1.put("Vehicle", vehicleUUID);
                                } else {
                                    object1.put("Vehicle " + i, vehicleUUID);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.i("     JSONException: INSERT OR REPLACE INTO link");
                            }
                        }
                    }
                    String inpfailur = "";
                    try {
                        Cursor c = select("links", "Vehicle", "WHERE uuid = " + sqlString(vehicleUUID) + " ORDER BY modified DESC");
                        if (c != null && c.moveToFirst()) {
                            JSONObject object = new JSONObject();
                            try {
                                object = new JSONObject(c.getString(0));
                                if (object.has("IDDLInspectionFailure")) {
                                    inpfailur = object.getString("IDDLInspectionFailure");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.i("     JSONException: links");
                            }
                        }
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i("     " + e.toString() + " links");
                    }
                    JSONObject object = new JSONObject();
                    // The vehicle's links are rewritten to point at this inspection, keeping any
                    // failure link the vehicle already had.
                    if (inpfailur.equals("")) {
                        try {
                            object.put("IDDLInspection", this.uuid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.i("     JSONException: IDDLInspection");
                        }
                    } else {
                        try {
                            object.put("IDDLInspection", this.uuid);
                            object.put("IDDLInspectionFailure", inpfailur);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.i("     JSONException: IDDLInspectionFailure");
                        }
                    }
                    this.dbAdapter.execSQL("UPDATE Vehicle SET status = 1, links = " + sqlString(object) + ",synced = '0' WHERE uuid = " + sqlString(vehicleUUID));
                    this.dbAdapter.execSQL("UPDATE IDDLInspection SET Result = '1' WHERE uuid = " + sqlString(this.uuid));
                }
                // For a Failed inspection, any failure link already stored on the inspection is
                // carried into the rebuilt links object.
                for (Field field : this.fields) {
                    if (field.getName().equals("Type") && field.getVal().equals("Failed")) {
                        String inpfailur = "";
                        try {
                            Cursor c = select("links", "IDDLInspection", "WHERE uuid = " + sqlString(this.uuid) + " ORDER BY modified DESC");
                            if (c != null && c.moveToFirst()) {
                                JSONObject object = new JSONObject();
                                try {
                                    object = new JSONObject(c.getString(0));
                                    if (object.has("IDDLInspectionFailure")) {
                                        inpfailur = object.getString("IDDLInspectionFailure");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.i("     " + e.toString() + " Failed links");
                                }
                            }
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i("     " + e.toString() + " failed links IDDLInspection");
                        }
                        if (!inpfailur.equals("")) {
                            try {
                                object1.put("IDDLInspectionFailure", inpfailur);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.i("     " + e.toString() + " linkInspectionFailure");
                            }
                        }
                        break;
                    }
                }
                this.dbAdapter.execSQL("UPDATE IDDLInspection SET links = " + sqlString(object1) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));

            } else if (this.activity.equals("IFTA") && this.uuid != null && !this.uuid.equals("") && this.action.equals("new") && this.ReturnActivity != null && this.ReturnActivity.equals("Expense")) {
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.linkuuid) + ", " + sqlString(this.uuid) + ", " + sqlString(this.activity) + ")");
                this.iftaLink = createLink(this.linkuuid);
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(this.linkuuid) + ", " + sqlString(this.ReturnActivity) + ")");

            } else if (this.linkuuid != null && !this.linkuuid.equals("") && this.uuid != null && !this.uuid.equals("") && this.action.equals("new")
                    && !this.activity.equals("Vehicle") && !this.activity.equals("IDDLInspectionFailure") && !this.activity.equals("IDDLInspection")
                    && !this.activity.equals("IFTA") && !this.activity.equals("Expense")) {
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.linkuuid) + ", " + sqlString(this.uuid) + ", " + sqlString(this.activity) + ")");

            } else if (this.activity.equals("Expense") && this.linkuuid != null && !this.linkuuid.equals("")
                    && this.uuid != null && !this.uuid.equals("") && this.action.equals("new") && this.ReturnActivity.equals("IFTA")) {
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.linkuuid) + ", " + sqlString(this.uuid) + ", " + sqlString(this.activity) + ")");
                this.iftaLink = createLink(this.linkuuid);
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(this.linkuuid) + ", " + sqlString(this.ReturnActivity) + ")");
            }

            if (this.activity.equals("IFTA")) {
                // When no vehicle was chosen, the IFTA Equipment_Number is used to fill
                // VehicleUUID.
                if (this.VehicleUUID.size() == 0) {
                    for (Field field : fields) {
                        if (field.name.equals("Equipment_Number")) {
                            addVehicleUUID(field.val);
                            break;
                        }
                    }
                }

                for (int i = 0; i < this.VehicleUUID.size(); i++) {
                    StringTokenizer st1 = new StringTokenizer(this.VehicleUUID.get(i), "=");
                    st1.nextToken();
                    String vehicleUUID = st1.nextToken();
                    if (checkTable("link")) {
                        if (vehicleUUID != null && !vehicleUUID.equals("")) {
                            // Each pass deletes all of this record's Vehicle links before
                            // inserting one, so after the loop only the last vehicle's link
                            // remains.
                            this.dbAdapter.execSQL("DELETE FROM link WHERE source_uuid = " + sqlString(this.uuid) + " AND name = 'Vehicle'");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                        }
                    }
                }
            }

            if (this.uuid != null && !this.activity.equals("Vehicle") && !this.activity.equals("IDDLInspectionFailure") && !this.activity.equals("IDDLInspection")) {
                String links = createLink(this.uuid);
                if (checkTable("link")) {
                    for (int i = 0; i < this.VehicleUUID.size(); i++) {
                        StringTokenizer st1 = new StringTokenizer(this.VehicleUUID.get(i), "=");
                        st1.nextToken();
                        String vehicleUUID = st1.nextToken();
                        Cursor c = null;
                        try {
                            c = select("links", "Vehicle", "WHERE uuid = " + sqlString(vehicleUUID) + " ORDER BY modified DESC");
                            if (c != null && c.moveToFirst()) {
                                Map<String, String> map = new HashMap<String, String>();
                                JSONObject object = new JSONObject();
                                try {
                                    object = new JSONObject(c.getString(0));
                                    JSONArray names = object.names();
                                    // Only the "checklist" entry of the vehicle's existing links
                                    // is carried over. The first match wins.
                                    for (int j = 0; j < object.length(); j++) {
                                        if (names.getString(j).contains("checklist")) {
                                            if (!map.containsKey("checklist"))
                                                map.put("checklist", object.getString("checklist"));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.i("     " + e.toString() + " vehical links");
                                }
                                try {
                                    object = new JSONObject();
                                    if (this.uuid != null && !this.uuid.trim().equals("")) {
                                        Cursor c1 = select("*", this.activity, "WHERE uuid = " + sqlString(this.uuid));
                                        if (c1 != null && c1.moveToFirst()) {
                                            object.put(this.activity, this.uuid);
                                            if (this.activity.equals("IDDLInspection")) {
                                                ArrayList<String> inspFailNames = setVehicleRecordLink(vehicleUUID);
                                                for (int l = 0; l < inspFailNames.size(); l++) {
                                                    object.put("IDDLInspectionFailure", inspFailNames.get(l));
                                                }
                                            }
                                        }
                                        if (c1 != null && !c1.isClosed()) {
                                            c1.close();
                                        }
                                    }
                                    // The TreeMap sorts the carried-over entries by table name.
                                    // Each is kept only if its table and row still exist.
                                    for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
                                        String tableName = entry.getKey();
                                        String uuid = entry.getValue();
                                        if (!uuid.trim().equals("")) {
                                            if (checkTable(tableName)) {
                                                try {
                                                    Cursor c1 = select("*", tableName, "WHERE uuid = " + sqlString(uuid));
                                                    if (c1 != null && c1.moveToFirst()) {
                                                        object.put(tableName, uuid);
                                                    }
                                                    if (c1 != null && !c1.isClosed()) {
                                                        c1.close();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (!object.toString().trim().equals("{'IDDLInspection':''}")) {
                                    this.dbAdapter.execSQL("UPDATE Vehicle SET links = " + sqlString(object) + ", synced = '0' WHERE uuid = " + sqlString(vehicleUUID));
                                } else {
                                    this.dbAdapter.execSQL("UPDATE Vehicle SET links = '', synced = '0' WHERE uuid = " + sqlString(vehicleUUID));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i("     " + e.toString() + " vehical links");
                        } finally {
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                    }
                }
                if (this.activity.equals("Activity")) {
                    // For an Activity record, links lists every source that points at it, as
                    // "name":"uuid" pairs. The string ends with a trailing "," that is handled
                    // below.
                    links = "{";
                    if (checkTable("link")) {
                        Cursor c = null;
                        try {
                            c = select("*", "link", "WHERE destination_uuid = " + sqlString(this.uuid) + " AND name = 'Activity'");
                            if (c != null && c.moveToFirst()) {
                                while (!c.isAfterLast()) {
                                    String uuid = c.getString(c.getColumnIndex("source_uuid"));
                                    String name = c.getString(c.getColumnIndex("name"));
                                    links += "\"" + name + "\":\"" + uuid + "\",";
                                    c.moveToNext();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                    }
                }
                // Removes the last two characters and then appends "\"}". For example,
                // {"a":"u1","b":"u2", becomes {"a":"u1","b":"u2"}. This relies on the string
                // ending with a quote followed by a comma.
                if (links.length() > 2) {
                    links = links.substring(0, links.length() - 2);
                }
                links = links + "\"}";

                if (this.activity.equals("IFTA") && this.ReturnActivity != null && this.ReturnActivity.equals("Expense")) {
                    if (this.linkuuid != null && !this.linkuuid.equals("") && this.uuid != null && !this.uuid.equals("")) {
                        if (checkTable(this.activity))
                            this.dbAdapter.execSQL("UPDATE " + this.activity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));
                        if (checkTable(this.ReturnActivity)) {
                            if (this.iftaLink != null && !this.iftaLink.equals("") && !this.iftaLink.equals("{"))
                                this.dbAdapter.execSQL("UPDATE " + this.ReturnActivity + " SET links = " + sqlString(this.iftaLink) + ", synced = '0' WHERE uuid = " + sqlString(this.linkuuid));
                        }
                    }
                } else if (this.activity.equals("Expense") && this.ReturnActivity != null && this.ReturnActivity.equals("IFTA")) {
                    if (this.selector != null && !this.selector.equals("") && this.uuid != null && !this.uuid.equals("")) {
                        if (checkTable(this.activity))
                            this.dbAdapter.execSQL("UPDATE " + this.activity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));
                        if (checkTable(this.ReturnActivity)) {
                            if (this.iftaLink != null && !this.iftaLink.equals("") && !this.iftaLink.equals("{"))
                                this.dbAdapter.execSQL("UPDATE " + this.ReturnActivity + " SET links = " + sqlString(this.iftaLink) + ", synced = '0' WHERE uuid = " + sqlString(this.selector));
                        }
                    }
                } else if (!this.activity.equals("Vehicle") && !this.activity.equals("IDDLInspectionFailure") && !this.activity.equals("IDDLInspection")) {
                    // The links JSON is written to the parent record (ReturnActivity / linkuuid)
                    // when that table exists. Otherwise, and always for Activity, it is written to
                    // the saved record itself.
                    if (checkTable(this.ReturnActivity) && !this.activity.equals("Activity")) {
                        this.dbAdapter.execSQL("UPDATE " + this.ReturnActivity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.linkuuid));
                    } else {
                        this.dbAdapter.execSQL("UPDATE " + this.activity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));
                    }
                }
            }
            if (this.activity.equals("IDDLInspectionFailure")) {
                // A failure record, its inspection and its vehicle each get a links JSON naming
                // the other two. The vehicle's status is set to 0.
                this.dbAdapter.execSQL("UPDATE IDDLInspectionFailure set links=" + sqlString("{\"Vehicle\":\"" + this.linkuuid + "\",\"IDDLInspection\":\"" + this.insUuid + "\"}") + ", synced = '0' WHERE uuid=" + sqlString(this.uuid));
                this.dbAdapter.execSQL("UPDATE IDDLInspection set links=" + sqlString("{\"Vehicle\":\"" + this.linkuuid + "\",\"IDDLInspectionFailure\":\"" + this.uuid + "\"}") + ", synced = '0' WHERE uuid=" + sqlString(this.insUuid));
                String links = "{\"IDDLInspection\":\"" + this.insUuid + "\",\"IDDLInspectionFailure\":\"" + this.uuid + "\"}";
                this.dbAdapter.execSQL("UPDATE Vehicle SET status = 0, links=" + sqlString(links) + ",synced = '0' WHERE uuid=" + sqlString(this.linkuuid));
            }
            if (this.ReturnActivity != null && this.activity.equals("Vehicle") && this.ReturnActivity.equals("IDDLInspection")) {
                String type = "";
                String name = "";
                String lNumber = "";
                // Throws if fields is empty. This branch expects a completed Vehicle form.
                this.ObjField = this.fields.get(0);
                for (Field field : this.fields) {
                    if (field.name.equals("Type")) {
                        type = field.val;
                    } else if (field.name.equals("Name")) {
                        name = field.val;
                    } else if (field.name.equals("License_Plates")) {
                        lNumber = field.val;
                    }
                }
                // The new vehicle is added in the "Type =uuid=Name =Plate " form that the
                // tokenizers above parse.
                this.VehicleUUID.add(type + " =" + this.uuid + "=" + name + " =" + lNumber + " ");
                SimpleDateFormat sdfoutFrom1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                String realtime = sdfoutFrom1.format(new Date());
                this.fields.clear();
                this.fieldsmultimedia.clear();
                try {
                    // Reloads a blank IDDLInspection form from DefaultFields. Date fields are
                    // filled with the current time, and Location fields with the current location.
                    Cursor cr = this.dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'IDDLInspection'", null);
                    if (cr != null && cr.moveToFirst()) {
                        while (!cr.isAfterLast()) {
                            String val = "";
                            Field field;
                            if (cr.getString(4).equals("Date and time")) {
                                val = realtime;
                            } else if (cr.getString(4).equals("Location")) {
                                val = getSetting("Location", null);
                            } else {
                                val = cr.getString(5);
                            }
                            field = new Field(cr.getString(2), cr.getString(3), cr.getString(4), val, cr.getString(6), cr.getString(8), cr.getString(7));
                            fields.add(field);
                            cr.moveToNext();
                        }
                    }
                    if (cr != null && !cr.isClosed()) {
                        cr.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.fieldListener.fieldBackClcik(
                        "IDDLInspection", this.linkuuid, this.fields, this.fieldsmultimedia,
                        this.VehicleUUID, this.linkuuid, this.ReturnActivity, "", this.exttype, "",
                        this.insUuid, this.act, this.LicensePlate, this.action);
            } else {
                if (this.ReturnActivity == null)
                    this.ReturnActivity = "";
                for (Field field : this.fields) {
                    if (field.name.equals("Time_Zone")) {
                        // Saving a Time_Zone field updates the zone setting and flags the change
                        // for other screens.
                        setSetting("ZoneID", field.val);
                        setSetting("ZoneIDChanged", "1");
                    }
                }
                if (this.activity.equals("IFTA"))
                    this.exttype=this.typeClass;
                if (this.activity.equals("DriverLog"))
                    tabClick.getLogs(view);
                else {
                    if (activity.equals("Vehicle")) {
                        Intent mStatusIntent = new Intent("fragmentupdater");
                        mStatusIntent.putExtra("key","data");
                        context.sendBroadcast(mStatusIntent);
                    }
                    if (activity.equals("IDDLInspectionFailure")) {
                        if (action.equals("new")){
                            // For a new failure report, the pending inspection fields saved in
                            // shared preferences replace the current fields.
                            this.fields = (ArrayList<Field>) SharedPrefUtil.readObject(context, "NEW_INSPECTION_FIELDS");
                            this.fieldsmultimedia = (ArrayList<Field>) SharedPrefUtil.readObject(context, "NEW_INSPECTION_FIELDS_MULTI");
                        }
                        if (this.fields != null && this.fields.size() > 0) {
                            for (Field field : this.fields) {
                                // A non-Failed inspection drops the auto pre-trip inspection's
                                // link to this vehicle. Date fields are reset to the current GMT
                                // time.
                                if (field.getName().equals("Type") && !field.getVal().equals("Failed")) {
                                    if (checkTable("link") && this.linkuuid != null && !this.linkuuid.equals("")) {
                                        String insUUID=getSetting("insUUIDAutoPretrip","");
                                        this.dbAdapter.execSQL("DELETE FROM link WHERE source_uuid = " + sqlString(insUUID) + " AND name = 'Vehicle' AND destination_uuid = " + sqlString(this.linkuuid));
                                    }
                                } else if (field.getName().equals("Date")) {
                                    SimpleDateFormat sdfout = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                    sdfout.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    String nowDate = sdfout.format(new Date());
                                    field.val = nowDate;
                                }
                            }
                        }
                        removeSetting("InspectionStatus");
                        dashBoardClick.getEntries("IDDLInspection");
                    } else if (this.activity.equals("IFTA") && this.ReturnActivity.equals("DriverLog")){
                        try {
                            tabClick.getLogs(view);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    else
                        click.save(this.activity, this.uuid, this.fields, this.fieldsmultimedia, this.VehicleUUID,
                                this.linkuuid, this.ReturnActivity, "", this.exttype, "", this.insUuid,
                                this.act, this.LicensePlate, "edit");
                }
            }
            String dateTimeZone = "";
            dateTimeZone = getSetting("ZoneID", "GMT").replace(" ", "_");
            dateTimeZone = getTimeZoneId(dateTimeZone);

            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateTime logTime = new DateTime();
            DateTime firstLogTime = logTime;
            String firstLogAfterCycleReset = getSetting("FirstLogDateAfterReset", "");
            if (!firstLogAfterCycleReset.equals("")) {
                firstLogAfterCycleReset = getSetting("FirstLogDateAfterReset", "");
                if (!TextUtils.isEmpty(firstLogAfterCycleReset)) {
                    firstLogTime = new DateTime(firstLogAfterCycleReset, DateTimeZone.forID(dateTimeZone));
                } else {
                    firstLogTime = new DateTime(DateTimeZone.forID(dateTimeZone));
                }
            }
            DateTimeZone defaultTimeZone = DateTimeZone.getDefault();
            long millisNow = logTime.getMillis();
            // Converts the current local time to a UTC wall-clock string and parses it back, so
            // logTime holds UTC clock values.
            String logFormat = dateFormatter.print(defaultTimeZone.convertLocalToUTC(millisNow, false));
            logTime = dateFormatter.parseDateTime(logFormat);
            dateFormatter.withZone(DateTimeZone.forID(dateTimeZone));

            if (this.activity.equals("IDDLInspection") && (getSetting("typeodometer", "").equals("check") || getSetting("typeodometer", "").equals("postTrip"))) {
                for (Field field : this.fields) {
                    if (field.name.equals("Odometer")) {
                        startOdometers = field.val;
                    } else if (field.name.equals("Date")) {
                        dateInspection = field.val;
                    }
                }
                if (checkTable("IDDLInspection")) {
                    Cursor tempCursor = null;
                    try {
                        // Looks for the owner's latest Pre-trip inspection within two days of now.
                        tempCursor = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND Date >= Datetime('" + logTime.minusDays(2) + "') AND Type = 'Pre-trip' AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tempCursor != null && tempCursor.moveToFirst()) {
                        String inspectionDate = tempCursor.getString(tempCursor.getColumnIndex("Date"));
                        DateTime DateThen = dateFormatter.parseDateTime(convertGMTtoTimeZone(inspectionDate, "", dateTimeZone));
                        try {
                            String nextEventTime = "";
                            String nextEventType = "";
                            // The latest inspection after that pre-trip is checked. A Post-trip,
                            // Load Check or Daily within 24 * 60 = 1440 minutes lets the pre-trip
                            // odometer be updated, provided getOffDutyTime allows it.
                            Cursor tempCursor1 = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND Date > " + sqlString(inspectionDate) + " AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1", null);
                            if (tempCursor1 != null && tempCursor1.moveToFirst()) {
                                nextEventType = tempCursor1.getString(tempCursor1.getColumnIndex("Type"));
                                if(nextEventType.equals("Post-trip") || nextEventType.equals("Load Check") || nextEventType.equals("Daily")){
                                    nextEventTime = tempCursor1.getString(tempCursor1.getColumnIndex("Date"));
                                    DateTime nextDate = dateFormatter.parseDateTime(convertGMTtoTimeZone(nextEventTime, "", dateTimeZone));
                                    final Minutes minutes = Minutes.minutesBetween(DateThen, nextDate);
                                    final int totalMinutes = minutes.getMinutes();
                                    if (totalMinutes <= 24 * 60) {
                                        boolean isCurrentDutyTimeOnly = false;
                                        try {
                                            isCurrentDutyTimeOnly = getOffDutyTime(inspectionDate, nextEventTime, dateTimeZone);
                                            if (isCurrentDutyTimeOnly) {
                                                setInspectionOdo(tempCursor, startOdometers);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            tempCursor1.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if ((tempCursor != null) && !tempCursor.isClosed()) {
                        tempCursor.close();
                    }
                }

                boolean isGoOffDutyPrompt = false;
                String driverLogStatus = "";
                if (getSetting("typeodometer", "").equals("postTrip") || getSetting("typeodometer", "").equals("daily")) {
                    if (checkTable("DriverLog")) {
                        try {
                            Cursor tempCursor = dbAdapter.rawQuery("SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1  ORDER BY Datetime(Start) DESC LIMIT 1", null);
                            if (tempCursor != null && tempCursor.moveToFirst()) {
                                driverLogStatus = tempCursor.getString(0);
                            }
                            if (tempCursor != null && !tempCursor.isClosed()) {
                                tempCursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    boolean isInspectionExisted = false;
                    if (checkTable("IDDLInspection")) {
                        try {
                            Cursor c = dbAdapter.rawQuery("SELECT * FROM IDDLInspection where deleted != 1 AND Date > " + sqlString(dateInspection) + " AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date)", null);
                            c.moveToFirst();

                            // isInspectionExisted becomes true only when no inspection is dated
                            // after the one just saved.
                            if (c.getCount() == 0) {
                                isInspectionExisted = true;
                            }
                            c.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The Off Duty prompt appears only when the last driver-log status is neither
                    // Off Duty nor Sleeper Berth and this is the latest inspection.
                    if (driverLogStatus != null && !driverLogStatus.equals("Off Duty") && !driverLogStatus.equals("Sleeper Berth") && isInspectionExisted) {
                        isGoOffDutyPrompt = true;
                    }

                    if (isGoOffDutyPrompt) {
                        CustomAlertDialog.Builder alertDialog = new CustomAlertDialog.Builder(getActivity());
                        alertDialog.setTitle("Go Off Duty or Stay On Duty");
                        alertDialog.setMessage("Do you want to go Off Duty at this time ?");
                        alertDialog.setPositiveButton("Go Off Duty", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                try {
                                    String lastTripOdometer = "";
                                    if (getSetting("ELD", "").equals("true")) {
                                        // With an ELD, the device odometer is used; otherwise the
                                        // inspection's odometer is used.
                                        lastTripOdometer = Double.toString(blackBoxValues.odometer);
                                    } else {
                                        lastTripOdometer = startOdometers;
                                    }

                                    CommonData commonData = new CommonData(context);
                                    String offDutyId = commonData.createDriverLogRecord("Off Duty", lastTripOdometer, "Driver");
                                    commonData.reloadChartData();

                                    Logger loggerMain = LoggerFactory.getLogger("BB_LOGS");
                                    loggerMain.info("    Inserted DriverLog Record : [Off Duty] Id : " + offDutyId);

                                    SynchronizationComponent sc = SynchronizationComponent.getInstance();
                                    sc.startSynchronization();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        alertDialog.setNegativeButton("Stay On Duty", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        alertDialog.create().show();

                        // Returns before the ELD odometer step, so isRecordSaved stays false on
                        // this path.
                        return;
                    }
                }
            } else if (this.activity.equals("DriverLog")) {
                String dutyType = "";
                for (Field field : this.fields) {
                    if (field.name.equals("Type_Driver_Log") && (field.val.equals("Off Duty") || field.val.equals("Sleeper Berth"))) {
                        dutyType = field.val;
                    }
                }

                String odoValue = "";
                if (!dutyType.equals("")) {
                    if (dutyType.equals("Off Duty") || dutyType.equals("Sleeper Berth")) {
                        for (Field field : this.fields) {
                            if (field.name.equals("Odometer")) {
                                odoValue = field.val;
                            }
                        }
                        boolean isOBStatus = false;
                        if (checkTable("IDDLInspection")) {
                            Cursor cursor = null;
                            try {
                                cursor = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND Type = 'Pre-trip' AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1", null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    String preTripTime = cursor.getString(cursor.getColumnIndex("Date"));
                                    DateTime DateThen = dateFormatter.parseDateTime(convertGMTtoTimeZone(preTripTime, "", dateTimeZone));
                                    // A pre-trip inspection earlier than the first log after the
                                    // cycle reset belongs to an earlier cycle. Only a
                                    // current-cycle pre-trip gets its odometer updated.
                                    isOBStatus = DateThen.compareTo(firstLogTime) < 0;
                                    boolean isCurrentCycleOBStatus = (isOBStatus) ? false : true;
                                    if (isCurrentCycleOBStatus) {
                                        try {
                                            setInspectionOdo(cursor, odoValue);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        }
                        // Fills in missing City, State on location records in the background
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                FixLocationRecords flr = new FixLocationRecords(context);
                                int fixCount = flr.fixLocations();
                                ApplicationUtil appUtil = new ApplicationUtil(context);
                                if (fixCount > 0 && (appUtil.isAOBRDSubscription() || appUtil.isELDSubscription())) {
                                    String deviceIdentifier = blackBoxValues.eldManufacture;
                                    String messageText = "Updated " + fixCount + " records with City, State.";
                                    Logger logger = LoggerFactory.getLogger("BB_LOGS");
                                    String timestamp = getCurrentDateGMT();
                                    String deviceLocation = "";
                                    String recordGroup = "L";
                                    appUtil.createTelemetryRecord(context, "Diagnostic", messageText, timestamp,
                                            "", deviceLocation, false,
                                            0, 0, 0, 0, 0,
                                            0, 0, 0, 0,
                                            false, false,
                                            "Auto", recordGroup, deviceIdentifier, logger);
                                }
                            }
                        };
                        thread.start();
                    }
                }
            }
            try {
                String rule = getSetting("rulename", "");
                String uom = "Mi";
                // Rule names containing Canada or Mexico use kilometres; all others use miles.
                if (rule.contains("Canada") || rule.contains("Mexico")) {
                    uom = "Km";
                }
                double currentVehicleOdometer = blackBoxValues.odometer;
                String ELD = getSetting("ELD", "false");
                if (ELD.equals("true")) {
                    if (this.activity.equals("DriverLog")) {
                        // field based values
                        String fieldName = "Odometer";
                        double enteredOdometerValue = getEnteredOdometerValue(this.fields, fieldName);
                        // Sends the entered odometer to the device only when it is positive,
                        // differs from the device reading, and belongs to the newest driver log.
                        if (enteredOdometerValue > 0 && enteredOdometerValue != currentVehicleOdometer) {
                            try {
                                Cursor c = dbAdapter.rawQuery("SELECT uuid FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC LIMIT 1 ", null);
                                if (c != null && c.moveToFirst()) {
                                    String uuidTemp = c.getString(0);
                                    if (uuidTemp.equals(uuid)) {
                                        runOCommand(enteredOdometerValue, uom);
                                    }
                                }
                                c.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (this.activity.equals("IDDLInspection") && this.action.equals("New") && getSetting("typeodometer", "").equals("preTrip")) {
                        // Pre trip inspection odometer
                        String fieldName = "Start odometer";
                        double enteredOdometerValue = getEnteredOdometerValue(this.fields, fieldName);
                        if (enteredOdometerValue > 0 && enteredOdometerValue != currentVehicleOdometer) {
                            runOCommand(enteredOdometerValue, uom);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when no earlier return was taken.
            isRecordSaved = true;
    }
}
