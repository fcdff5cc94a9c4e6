/*
 * Acts as the crash report sender: when the crash reporting library passes it a report, it reads
 * the first non-deleted driver row from the local database, builds an email subject and body from
 * that row and the report fields, and starts an ACTION_SEND email activity. When the "ELD" setting
 * is "true", it then picks units from the rule name, writes an "Error" telemetry record (plus an
 * IFTA border-crossing record when the state changed), shows a connection notice, starts
 * synchronization and may play a disconnect sound. It always ends by resetting the cached vehicle
 * readings in settings and calling a disconnect action. Fields carry state between steps: send
 * sets the unit strings that createTelemetryRecord reads, and buildBody fills remarks, which
 * becomes the telemetry Remarks value, so buildBody must run before createTelemetryRecord.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.work.Data;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ACRA calls send with the collected report; everything else in the class is reached from send or
 * from callers of the public helpers.
 */
public class ErrorLogSender implements ReportSender {
    /**
     * Used for settings, resources, database access and starting activities; send casts it to
     * GlobalData inside a try block, so any other context type only skips the sound.
     */
    private Context ctx;
    /**
     * getDriverInfo and buildBody reassign it with IDDLDbAdapter.getInstance, and
     * createTelemetryRecord fills it only when null; getDefaultFields and getvalue use it with no
     * null check, so one of those must have run first.
     */
    protected IDDLDbAdapter dbAdapter;
    ApplicationUtil AppUtil;

    Logger LOGS;

    /**
     * Unit labels default to miles and gallons; send overwrites all three on every ELD call, so a
     * metric choice from one call cannot leak into the next.
     */
    String milageUnit = "Mi/h";
    String odometerUnit = "Mi";
    String fuelUnit = "Units Gal";
    /**
     * Stays empty until buildBody sees a user comment that is neither null nor the text "null"; it
     * is never cleared, so a later report with no comment reuses the previous one.
     */
    String remarks = "";

    MediaPlayer mMediaPlayer;
    /**
     * Keeps at most two decimals, e.g. 123.456 formats as "123.46" and 100.0 as "100"; it uses the
     * default locale, and the IFTA step reads the text back with the same format.
     */
    public final DecimalFormat df = new DecimalFormat("#.##");

    /**
     * Only stores the context and builds the logger and settings helper; no database is opened
     * here.
     */
    public ErrorLogSender(Context ctx) {
        this.ctx = ctx;
        LOGS = LoggerFactory.getLogger("BB_LOGS");
        AppUtil = new ApplicationUtil(ctx);
    }

    /**
     * Clears the cached live readings: date, VIN and the two engine-hour strings become empty,
     * numeric readings "0", seat belt and PTO status "false". send calls it last on every path, so
     * the next telemetry record starts from these defaults.
     */
    public void initELDValues() {
        AppUtil.setSetting(ctx, "currbbDate", "");
        AppUtil.setSetting(ctx, "currVIN", "");
        AppUtil.setSetting(ctx, "currVS", String.valueOf(0));
        AppUtil.setSetting(ctx, "currodometer", String.valueOf(0));
        AppUtil.setSetting(ctx, "currtotalEngineHours", String.valueOf(0));
        AppUtil.setSetting(ctx, "currengineHours", "");
        AppUtil.setSetting(ctx, "currtripEngineHours", "");
        AppUtil.setSetting(ctx, "currPTO", String.valueOf(0));
        AppUtil.setSetting(ctx, "currfuelLevel", String.valueOf(0));
        AppUtil.setSetting(ctx, "currtotalFuelUsed", String.valueOf(0));
        AppUtil.setSetting(ctx, "currtotalIdleHours", String.valueOf(0));
        AppUtil.setSetting(ctx, "currtotalIdleFuelUsed", String.valueOf(0));
        AppUtil.setSetting(ctx, "currseatBelt", String.valueOf(false));
        AppUtil.setSetting(ctx, "currptostatus", String.valueOf(false));
    }

    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException {

        // LIMIT 1 in the query means the cursor holds zero or one row.
        Cursor c = getDriverInfo();
        String reportSubject = buildSubject(c);
        String reportBody = buildBody(errorContent, c);

        final Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Needed because ctx may not be an Activity, and starting an activity from a non-Activity
        // context requires a new task.
        sendEmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message/rfc822 type limits the handlers offered to email apps.
        sendEmailIntent.setType("message/rfc822");
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, reportSubject);
        sendEmailIntent.putExtra(Intent.EXTRA_TEXT, reportBody.toString());
        // The single recipient comes from the ACRA configuration.
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                ACRA.getConfig().mailTo()});
        ctx.startActivity(sendEmailIntent);

        ApplicationUtil appUtil = new ApplicationUtil(ctx);
        // Stays "ELD" unless the AOBRD subscription check passes; it is inserted into the dialog
        // title and text, e.g. "AOBRD Connection Notice".
        String connType = "ELD";
        if (appUtil.getSetting(ctx, "ELD", "false").equals("true")) {

            if (appUtil.isAOBRDSubscription()) {
                connType = "AOBRD";
            }

            String ruleName = appUtil.getSetting(ctx, "rulename", "");
            // A rule name containing "Canada" or "Mexico" switches to kilometres and litres; any
            // other name, including an empty one, restores miles and gallons.
            if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
                odometerUnit = "Km";
                fuelUnit = "Units Liter";
                milageUnit = "Km/h";
            } else {
                odometerUnit = "Mi";
                fuelUnit = "Units Gal";
                milageUnit = "Mi/h";
            }

            // Set before the record is written so the flag is on when synchronization starts
            // below.
            appUtil.setSetting(ctx, "syncflag", "true");

            // Writes an "Error" record using the units chosen just above and the remarks that
            // buildBody extracted from the report.
            createTelemetryRecord("Error", remarks);

            Intent dialogIntent = new Intent(ctx, DialogActivity.class);
            dialogIntent.putExtra("Title", connType + " Connection Notice");
            dialogIntent.putExtra("ConnBroken", "The Connection to the " + connType + " Plug-in has been broken. You are no longer operating as an " + connType + ".");
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(dialogIntent);


            // Runs after the telemetry record and the dialog have been issued.
            SynchronizationComponent.getInstance().startSynchronization();

            try {
                // The sound plays only when STATUS is exactly "Connected"; any failure here,
                // including a failed cast of ctx, is printed and ignored.
                if (appUtil.getSetting(ctx, "STATUS", "").equals("Connected")) {
                    final Data input = new Data.Builder()
                            .putString("type", "Disconnected")
                            .putString("subscription", connType).build();

                    ((GlobalData) ctx).playSound("Disconnected", connType);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached whether or not the ELD branch ran, so readings are always reset and the
        // disconnect action always called.
        initELDValues();
        ApplicationUtil appUtil1 = new ApplicationUtil(ctx);
        appUtil1.actionDisconnect();
    }

    /**
     * Builds a field list from the cached readings in settings, inserts a Telemetry row, adds an
     * IFTA border-crossing row when the state changed into a listed jurisdiction, marks the locked
     * vehicle's ELD_Status with type, and finally saves the current location name for the next
     * comparison.
     */
    public void createTelemetryRecord(final String type, final String remark) {

        // A non-numeric setting throws NumberFormatException here, before the try block, so it
        // propagates to the caller.
        double dodometer = Double.parseDouble(AppUtil.getSetting(ctx, "currodometer", "0"));
        // E.g. a stored "123.456" becomes "123.46".
        String odometer = String.valueOf(df.format(dodometer));

        String speedStr = "";
        if (milageUnit.equals("Km/h")) {
            // Speed is rounded to a whole number, e.g. "54.6" gives "55 Km/h".
            speedStr = (int) Math.round((Double.parseDouble(AppUtil.getSetting(ctx, "currVS", "0")))) + " Km/h";
        } else {
            speedStr = (int) Math.round((Double.parseDouble(AppUtil.getSetting(ctx, "currVS", "0")))) + " Mi/h";
        }

        String fuelUsedStr = "";
        String fuelIdleStr = "";

        if (fuelUnit.equals("Units Liter")) {
            // Values pass through Double, so a stored "12" is written as "12.0 L".
            fuelUsedStr = (Double.parseDouble(AppUtil.getSetting(ctx, "currtotalFuelUsed", "0")) + " L");
            fuelIdleStr = (Double.parseDouble(AppUtil.getSetting(ctx, "currtotalIdleFuelUsed", "0")) + " L");
        } else {
            fuelUsedStr = (Double.parseDouble(AppUtil.getSetting(ctx, "currtotalFuelUsed", "0")) + " Gal");
            fuelIdleStr = (Double.parseDouble(AppUtil.getSetting(ctx, "currtotalIdleFuelUsed", "0")) + " Gal");
        }

        String stime = "";
        // Formats UTC time with a literal Z suffix; the later IFTA Start field reuses this same
        // timestamp.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Calendar cal = Calendar.getInstance();
        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
        stime = sdf2.format(cal.getTime());

        ArrayList<Field> telemetryFields = new ArrayList<Field>();

        Field Date = new Field();
        Date.setName("Date");
        Date.setType("DATE");
        Date.setExtendedtype("Date and time");
        Date.setVal(stime);
        // A non-empty currbbDate overrides the current time set just above.
        if (AppUtil.getSetting(ctx, "currbbDate", "").equals("")) {
            Date.setVal(stime);
        } else {
            Date.setVal(AppUtil.getSetting(ctx, "currbbDate", ""));
        }

        Field Type = new Field();
        Type.setName("Type");
        Type.setType("STRING");
        Type.setExtendedtype("Text");
        Type.setVal(type);

        Field Location = new Field();
        Location.setName("Location");
        Location.setType("ARRAY");
        Location.setExtendedtype("Location");
        // Stored as the raw Location setting, which may be empty.
        Location.setVal(AppUtil.getSetting(ctx, "Location", ""));

        Field VehicleVIN = new Field();
        VehicleVIN.setName("Vehicle_VIN");
        VehicleVIN.setType("STRING");
        VehicleVIN.setExtendedtype("Text");
        VehicleVIN.setVal(AppUtil.getSetting(ctx, "currVIN", "0"));

        Field Speed = new Field();
        Speed.setName("Speed");
        Speed.setType("STRING");
        Speed.setExtendedtype("Text");
        Speed.setVal("" + speedStr);

        Field Odometer = new Field();
        Odometer.setName("Odometer");
        Odometer.setType("NUMBER");
        Odometer.setExtendedtype("Number");
        Odometer.setVal(odometer);

        Field TotalEngineHours = new Field();
        TotalEngineHours.setName("Total_Engine_Hours");
        TotalEngineHours.setType("NUMBER");
        TotalEngineHours.setExtendedtype("Number");
        TotalEngineHours.setVal(AppUtil.getSetting(ctx, "currtotalEngineHours", "0"));

        Field EngineHours = new Field();
        EngineHours.setName("Engine_Hours");
        EngineHours.setType("NUMBER");
        EngineHours.setExtendedtype("Number");
        EngineHours.setVal(AppUtil.getSetting(ctx, "currengineHours", "0"));

        Field TripEngineHours = new Field();
        TripEngineHours.setName("Trip_Engine_Hours");
        TripEngineHours.setType("NUMBER");
        TripEngineHours.setExtendedtype("Number");
        TripEngineHours.setVal(AppUtil.getSetting(ctx, "currtripEngineHours", "0"));

        // PTO is typed NUMBER with a Boolean extended type and passed through as stored.
        Field PTO = new Field();
        PTO.setName("PTO");
        PTO.setType("NUMBER");
        PTO.setExtendedtype("Boolean");
        PTO.setVal(AppUtil.getSetting(ctx, "currPTO", "0"));

        Field FuelLevel = new Field();
        FuelLevel.setName("Fuel_Level");
        FuelLevel.setType("STRING");
        FuelLevel.setExtendedtype("Text");
        FuelLevel.setVal(AppUtil.getSetting(ctx, "currfuelLevel", "0"));

        Field TotalFuelUsed = new Field();
        TotalFuelUsed.setName("Total_Fuel_Used");
        TotalFuelUsed.setType("ARRAY");
        TotalFuelUsed.setExtendedtype("Quantity");
        TotalFuelUsed.setVal(""+fuelUsedStr);

        Field TotalIdleHours = new Field();
        TotalIdleHours.setName("Total_Idle_Hours");
        TotalIdleHours.setType("STRING");
        TotalIdleHours.setExtendedtype("Text");
        TotalIdleHours.setVal(AppUtil.getSetting(ctx, "currtotalIdleHours", "0"));

        Field TotalIdleFuelUsed = new Field();
        TotalIdleFuelUsed.setName("Total_Idle_Fuel_Used");
        TotalIdleFuelUsed.setType("ARRAY");
        TotalIdleFuelUsed.setExtendedtype("Quantity");
        TotalIdleFuelUsed.setVal(fuelIdleStr);

        Field Seatbelt = new Field();
        Seatbelt.setName("Seatbelt");
        Seatbelt.setType("NUMBER");
        Seatbelt.setExtendedtype("Boolean");
        Seatbelt.setVal(AppUtil.getSetting(ctx,"currseatBelt","0"));

        Field Remarks = new Field();
        Remarks.setName("Remarks");
        Remarks.setType("STRING");
        Remarks.setExtendedtype("Text");
        Remarks.setVal(remark);

        // The insertion order here is the order in which fields reach createOrModifyTable.
        telemetryFields.add(Date);
        telemetryFields.add(Type);
        telemetryFields.add(Location);
        telemetryFields.add(VehicleVIN);
        telemetryFields.add(Speed);
        telemetryFields.add(Odometer);
        telemetryFields.add(TotalEngineHours);
        telemetryFields.add(EngineHours);
        telemetryFields.add(TripEngineHours);
        telemetryFields.add(PTO);
        telemetryFields.add(FuelLevel);
        telemetryFields.add(TotalFuelUsed);
        telemetryFields.add(TotalIdleHours);
        telemetryFields.add(TotalIdleFuelUsed);
        telemetryFields.add(Seatbelt);
        telemetryFields.add(Remarks);
        // The ELD ID field is present only when the ELD setting is "true"; Origin is always
        // appended last with "Auto".
        if (AppUtil.getSetting(ctx, "ELD", "false").equals("true")) {
            Field ELDID = new Field();
            ELDID.setName("ELD ID");
            ELDID.setType("STRING");
            ELDID.setExtendedtype("Text");
            ELDID.setVal(AppUtil.getSetting(ctx, "ELD_ID", ""));
            telemetryFields.add(ELDID);
        }
        Field Origin = new Field();
        Origin.setName("Origin");
        Origin.setType("STRING");
        Origin.setExtendedtype("Text");

        Origin.setVal("Auto");
        telemetryFields.add(Origin);
        String loc = "";
        try {

            String latitude = "";
            String longitude = "";

            // Longitude and Latitude settings default to "0.0" when missing.
            if (latitude.equals(""))
                longitude = AppUtil.getSetting(ctx, "Longitude", "0.0");
            if (latitude.equals(""))
                latitude = AppUtil.getSetting(ctx, "Latitude", "0.0");

            String mapLatitude = AppUtil.getSetting(ctx, "MapLatitude", "");
            String mapLongitude = AppUtil.getSetting(ctx, "MapLongitude", "");

            // Map coordinates fall back to the plain Latitude and Longitude settings when empty.
            if (mapLatitude.equals("")) {
                mapLatitude = AppUtil.getSetting(ctx, "Latitude", "0.0");
            }

            if (mapLongitude.equals("")) {
                mapLongitude = AppUtil.getSetting(ctx, "Longitude", "0.0");
            }

            // loc falls back to MapLocation when Location is empty; if an exception is thrown
            // before this line, loc stays "" and that empty value is saved as PrevLocName at the
            // end.
            loc = AppUtil.getSetting(ctx, "Location", "");
            if (loc.equals("")) {
                loc = AppUtil.getSetting(ctx, "MapLocation", "");
            }

            // Obtains the shared adapter if none is held yet and publishes it through
            // Common.dbAdapter when that is still unset.
            if (dbAdapter == null) {
                dbAdapter = IDDLDbAdapter.getInstance(ctx);
            }
            if (Common.dbAdapter == null) {
                Common.dbAdapter = dbAdapter;
            }

            final String emptyString = "";
            final String syncType = "new";

            String distance = AppUtil.getSetting(ctx, "LocationDistance", "0.0");
            String direction = AppUtil.getSetting(ctx, "LocationDirection", "0.0");

            // Each call inserts a new Telemetry row under a fresh random UUID with sync type
            // "new".
            new Common().createOrModifyTable("Telemetry",
                    telemetryFields, AppUtil.getSetting(ctx, "OWNER ", ""), AppUtil.getSetting(ctx, "SOURCE", ""),
                    UUID.randomUUID().toString(), syncType,
                    loc, emptyString, emptyString, emptyString, longitude, latitude, "0", "", "", 0,
                    emptyString, emptyString, mapLongitude, mapLatitude, distance, direction);

            LOGS.info("      Telemetry Record Inserted");

            ArrayList<Field> IFTAFields;
            // Current and previous states are both derived from location names; an empty result
            // for either suppresses the border-crossing step.
            String currState = new CommonData(ctx).getStateFromLocation(loc);

            String prevLoc = AppUtil.getSetting(ctx, "PrevLocName", "");
            String prevState = new CommonData(ctx).getStateFromLocation(prevLoc);

            String sName = "";
            boolean found = false;
            // The loop does not stop at a match, so when several entries are contained in
            // currState the last one in the array wins.
            String listItems[] = ctx.getResources().getStringArray(R.array.jurisdiction_values);
            for (String sCountry : listItems) {
                if (currState.contains(sCountry)) {
                    sName = sCountry;
                    found = true;
                }
            }

            // A border crossing is recorded when the state changed into a known jurisdiction
            if (!currState.equals("") && !prevState.equals("") && !currState.equalsIgnoreCase(prevState) && found) {
                // Starts from the configured IFTA defaults and overwrites only the named fields
                // below.
                IFTAFields = getDefaultFields("IFTA");
                String vehicleUUID = "";
                for (Field field : IFTAFields) {
                    if (field.getName().equals("Start"))
                        field.setVal(stime);
                    if (field.getName().equals("Odometer"))
                        field.setVal(String.valueOf((long) df.parse(odometer).doubleValue()));

                    // Looks up the editable vehicle with the locked VIN; any error is swallowed,
                    // leaving the field at its default and vehicleUUID empty.
                    if (field.getName().equals("Equipment Number") && AppUtil.checkTableExists("Vehicle")) {
                        try {
                            Cursor vehicleCursor = dbAdapter.rawQuery("SELECT uuid, Name FROM Vehicle WHERE deleted != 1 AND VIN = " + DatabaseUtils.sqlEscapeString(AppUtil.getSetting(ctx, "VINTOLOCK", "")) + " AND MWEditAccess IS NOT NULL AND MWEditAccess != '[]' AND MWEditAccess != '' ", null);
                            vehicleCursor.moveToFirst();
                            String vehicleName = "";
                            for (int i = 0; i < vehicleCursor.getCount(); i++) {
                                vehicleName = vehicleCursor.getString(1);
                                field.setVal(vehicleName);
                                vehicleUUID = vehicleCursor.getString(0);
                            }
                            vehicleCursor.close();
                        } catch (Exception e) {
                        }
                    }

                    // Receives the jurisdiction name matched by the loop above.
                    if (field.getName().equals("State/Prov"))
                        field.setVal(sName);
                    if (field.getName().equals("IFTA Type"))
                        field.setVal("Border Crossing");
                }

                Field Origin1 = new Field();
                Origin1.setName("Origin");
                Origin1.setType("STRING");
                Origin1.setExtendedtype("Text");

                Origin1.setVal("Auto");
                IFTAFields.add(Origin1);

                // The same uuid identifies the IFTA row, the link row and the links update below.
                String uuid = UUID.randomUUID().toString();
                new Common().createOrModifyTable("IFTA", IFTAFields, AppUtil.getSetting(ctx, "OWNER ", ""),
                        AppUtil.getSetting(ctx, "SOURCE", ""), uuid, "new",
                        loc, "", "", "", longitude, latitude, "0", "", "", 0, "", "",
                        mapLongitude, mapLatitude, distance, direction);

                // The link row pairs the vehicle uuid with the IFTA uuid and is written only when
                // the link table exists.
                if (AppUtil.checkTableExists("link")) {
                    dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES('" + vehicleUUID + "',"
                            + " '" + uuid + "', 'IFTA')");
                }
                // E.g. a vehicle uuid "abc" gives {"Vehicle":"abc"}; with no vehicle found it
                // becomes {"Vehicle":""}. synced is reset to '0'.
                String links = "{\"Vehicle\":\"" + vehicleUUID + "\"}";
                dbAdapter.execSQL("UPDATE IFTA SET links = '" + links + "', synced = '0' WHERE uuid = '" + uuid + "'");

            }

            try {
                // A probe query: if selecting ELD_Status fails, the catch adds the column as Text
                // so the update below can run.
                String query = "SELECT " + "ELD_Status" + " FROM " + "Vehicle" + " " + "";
                Cursor columnCursor = dbAdapter.rawQuery(query, null);
                columnCursor.close();
            } catch (Exception e) {
                String query = "ALTER TABLE " + "Vehicle" + " ADD COLUMN [" + "ELD_Status" + "]" + " " + "Text" + "";
                dbAdapter.execSQL(query);
            }

            try {
                // Sets ELD_Status to type (send passes "Error") on the editable vehicle with the
                // locked VIN, stamps modified with stime and resets synced; a failure is only
                // printed.
                dbAdapter.execSQL("UPDATE Vehicle SET ELD_Status = " + DatabaseUtils.sqlEscapeString(type) + ", modified = '" + stime + "', synced = '0' WHERE VIN = " + DatabaseUtils.sqlEscapeString(AppUtil.getSetting(ctx, "VINTOLOCK", "")) + " AND MWEditAccess NOT IN ('', '[]') AND MWEditAccess NOT NULL");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e1) {
            // Any failure in the block above is logged and printed, and execution continues to
            // save PrevLocName.
            LOGS.info("     -----Error creating Telemetry records-----");
            e1.printStackTrace();
        }

        // Saved even when record creation failed, so the next call compares states against this
        // location.
        AppUtil.setSetting(ctx, "PrevLocName", loc);
    }

    /**
     * Reads every DefaultFields row whose Activities equals type and builds one Field per row;
     * column 4 selects how the default value is built and column 5 holds the raw default. An empty
     * result gives an empty list, and dbAdapter must already be set.
     */
    public ArrayList<Field> getDefaultFields(String type) {
        ArrayList<Field> fields = new ArrayList<Field>();

        String nowAsISO = "";
        // This local formatter shadows the df field and fixes Locale.US so the digits stay ASCII.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        nowAsISO = df.format(new Date());

        String query = "SELECT * FROM " + "DefaultFields" + " WHERE Activities = " + DatabaseUtils.sqlEscapeString(type);
        Cursor columnCursor = dbAdapter.rawQuery(query, null);
        columnCursor.moveToFirst();
        while (!columnCursor.isAfterLast()) {

            String val = "";

            // DriverLog dates are left null; every other type defaults to the current UTC time.
            if (columnCursor.getString(4).equals("Date and time")) {
                if (type.equals("DriverLog"))
                    val = null;
                else
                    val = nowAsISO;
            } else if (columnCursor.getString(4).equals("Location")) {
                val = AppUtil.getSetting(ctx, "Location", "");
            } else if (columnCursor.getString(4).equals("Weight")) {
                // Splits a two-part unit default, e.g. ["lb",10] splits into ["lb" and 10], cleans
                // to lb and 10, and yields "10 lb"; a value with no comma is used as is, and parts
                // after the second are ignored.
                String[] units = columnCursor.getString(5).split(",");
                if (units.length > 1) {
                    units[0] = units[0].replace("[\"", "");
                    units[0] = units[0].replace("\"", "");
                    units[1] = units[1].replace("]", "");
                    val = units[1] + " " + units[0];
                } else {
                    val = columnCursor.getString(5);
                }
            } else if (columnCursor.getString(4).equals("Money")) {
                // Money uses the same two-part parsing as Weight.
                String[] units = columnCursor.getString(5).split(",");
                if (units.length > 1) {
                    units[0] = units[0].replace("[\"", "");
                    units[0] = units[0].replace("\"", "");
                    units[1] = units[1].replace("]", "");
                    val = units[1] + " " + units[0];
                } else {
                    val = columnCursor.getString(5);
                }
            } else if (columnCursor.getString(4).equals("Distance")) {
                // Distance uses the same two-part parsing as Weight.
                String[] units = columnCursor.getString(5).split(",");
                if (units.length > 1) {
                    units[0] = units[0].replace("[\"", "");
                    units[0] = units[0].replace("\"", "");
                    units[1] = units[1].replace("]", "");
                    val = units[1] + " " + units[0];
                } else {
                    val = columnCursor.getString(5);
                }
            } else if (columnCursor.getString(4).equals("Quantity")) {
                // Quantity uses the same two-part parsing as Weight.
                String[] units = columnCursor.getString(5).split(",");
                if (units.length > 1) {
                    units[0] = units[0].replace("[\"", "");
                    units[0] = units[0].replace("\"", "");
                    units[1] = units[1].replace("]", "");
                    val = units[1] + " " + units[0];
                } else {
                    val = columnCursor.getString(5);
                }
            } else {
                // Any other extended type takes column 5 unchanged; a null in column 4 would
                // already have thrown at the first equals check.
                val = columnCursor.getString(5);
            }

            // The Field is built from columns 2, 3, 4, the computed value, then columns 6, 8 and 7
            // in that order.
            Field field = new Field(columnCursor.getString(2), columnCursor.getString(3), columnCursor.getString(4), val,
                    columnCursor.getString(6), columnCursor.getString(8), columnCursor.getString(7));
            fields.add(field);
            columnCursor.moveToNext();
        }
        columnCursor.close();

        return fields;
    }

    /**
     * Returns an open cursor holding at most one non-deleted driver row; callers read columns by
     * position (17 is Name, 0 to 18 in buildBody), so the select list order must not change, and
     * the caller must close the cursor.
     */
    private Cursor getDriverInfo() {

        String driverDetailsQuery = "SELECT " +
                "Phone_Number, Carrier, Drivers_License, `Group`, " +
                " Default_Ruleset, `Co-Driver`, State, Carrier_Registration_ID, " +
                "Division, Main_Office_Address, Driver_Address, Carrier_ID, Email, " +
                "DriverID, Country, Postal_Code, Time_Zone, Name, Home_Terminal FROM IDDLDriverInformation " +
                " where deleted != 1 LIMIT 1";
        // Reassigns dbAdapter, so the later helpers run with a valid adapter.
        dbAdapter = IDDLDbAdapter.getInstance(ctx);
        Cursor c = dbAdapter.rawQuery(driverDetailsQuery, null);

        return c;

    }

    /**
     * Produces "<driver name> - Crash Log from <time>", with time in yyyy:MM:dd:HH:mm:ss; with no
     * driver row the subject starts with " - Crash Log from". The cursor is left open for
     * buildBody.
     */
    private String buildSubject(Cursor c) {

        SimpleDateFormat d = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss", Locale.US);

        // Spaces in the ZoneID setting become underscores before Common maps it to a zone id; the
        // default is "GMT".
        d.setTimeZone(TimeZone.getTimeZone(new Common().getTimeZoneId(AppUtil.getSetting(ctx, "ZoneID", "GMT").replace(" ", "_"))));

        Calendar now = Calendar.getInstance();
        String username = "";

        c.moveToFirst();
        if (c.getCount() > 0) {
            username = c.getString(17);
        }
        String subject = username + " - Crash Log from " + d.format(now.getTime());
        return subject;
    }

    /**
     * Assembles the email text from the configured report fields and the driver row; it also
     * closes the cursor and records the user comment into remarks.
     */
    private String buildBody(CrashReportData content, Cursor c) {

        ReportField[] fields = ACRA.getConfig().customReportContent();
        // LinkedHashMap keeps insertion order, so body lines appear in the order of the puts
        // below.
        Map<String, Object> messageMap = new LinkedHashMap<String, Object>();

        // An empty configured list falls back to ACRA's default mail fields.
        if (fields.length == 0) {
            fields = ACRAConstants.DEFAULT_MAIL_REPORT_FIELDS;
        }

        String phoneNumber = "";
        String carrier = "";
        String stack_trace = "";
        String licenseNumber = "";
        String homeTerminal = "";
        String coDrivers = "";
        String group = "";
        String State = "";
        String defaultRuleSet = "";
        String registrationId = "";
        String division = "";
        String officeAddr = "";
        String carrierId = "";
        String email = "";
        String drID = "";
        String country = "";
        String zipCode = "";
        String timeZone = "";
        String drName = "";
        String userComment = "";
        String manufacturer = "";
        String model = "";
        String app_version = "";
        String android_version = "";
        String driverAddr = "";

        dbAdapter = IDDLDbAdapter.getInstance(ctx);

        c.moveToFirst();

        // With no driver row all driver values stay ""; a null column is later printed as "null"
        // by StringBuilder.
        if (c.getCount() > 0) {
            phoneNumber = c.getString(0);
            carrier = c.getString(1);
            licenseNumber = c.getString(2);
            group = c.getString(3);
            defaultRuleSet = c.getString(4);
            coDrivers = c.getString(5);
            State = c.getString(6);
            registrationId = c.getString(7);
            division = c.getString(8);
            officeAddr = c.getString(9);
            driverAddr = c.getString(10);
            carrierId = c.getString(11);
            email = c.getString(12);
            drID = c.getString(13);
            country = c.getString(14);
            zipCode = c.getString(15);
            timeZone = c.getString(16);
            drName = c.getString(17);
            homeTerminal = c.getString(18);
        }

         // Closes the cursor opened in send, so it must not be used after this call.
         c.close();

        messageMap.put("Device Information :", "");
        // Only fields in the list are copied; a field missing from it, such as STACK_TRACE, leaves
        // its value "".
        for (ReportField field : fields) {

            if(field.toString().equals("BRAND"))
                manufacturer =  content.get(field);
            else if(field.toString().equals("PHONE_MODEL"))
                model = content.get(field);
            else if(field.toString().equals("APP_VERSION_NAME"))
                app_version = content.get(field);
            else if(field.toString().equals("USER_COMMENT")){
                userComment = content.get(field);
                if(userComment!=null && !userComment.equals("null"))
                    remarks = userComment;
            }
            else if(field.toString().equals("ANDROID_VERSION"))
                android_version = content.get(field);
             else if(field.toString().equals("STACK_TRACE"))
                stack_trace = content.get(field);
        }

        messageMap.put("Device Name ", manufacturer + " " + model);
        messageMap.put("OS Version ", android_version);
        messageMap.put("Application Version ", app_version);
        messageMap.put("Release Date ", ctx.getResources().getString(R.string.releaseDate));
        messageMap.put("User Comment ", userComment);
        // key1 to key8 are placeholders that render as blank lines, and "============" renders as
        // the key alone.
        messageMap.put("key1", "");

        messageMap.put("IDDL Driver Information :","");
        messageMap.put("UserID", AppUtil.getSetting(ctx, "username", ""));
        messageMap.put("Phone Number ", phoneNumber);
        messageMap.put("Carrier ", carrier);
        messageMap.put("Drivers License ", licenseNumber);
        messageMap.put("Group ", group);
        messageMap.put("Default Ruleset ", defaultRuleSet);
        messageMap.put("Co-Driver ", coDrivers);
        messageMap.put("State", State);
        messageMap.put("Carrier Registration ID ", registrationId);
        messageMap.put("Division ", division);
        messageMap.put("Main Office Address ", officeAddr);
        messageMap.put("Driver Address ", driverAddr);
        messageMap.put("Carrier ID ", carrierId);
        messageMap.put("Email ", email);
        messageMap.put("DriverID ", drID);
        messageMap.put("Country ", country);
        messageMap.put("Postal Code ", zipCode);
        messageMap.put("Time Zone ", timeZone);
        messageMap.put("Name ", drName);
        messageMap.put("Home Terminal ", homeTerminal);
        messageMap.put("key2","");

        messageMap.put("============","");
        messageMap.put("key7","");
        messageMap.put("key8","");

        messageMap.put("Stack Trace",stack_trace);

        StringBuilder builder = new StringBuilder();
        // Each other entry renders as key, "- ", value; e.g. key "OS Version " with value 13 gives
        // "OS Version - 13".
        for (Map.Entry<String, Object> entry : messageMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(key.equals("key1") || key.equals("key2") || key.equals("key3") || key.equals("key4") || key.equals("key5") || key.equals("key6")
                    || key.equals("key7") || key.equals("key8"))
                builder.append('\n');
            else if(key.equals("============") || key.equals("=============") || key.equals("Multimedia")) {
                builder.append(key).append('\n');
            }
            else
                builder.append(key).append("- ").append(value).append('\n');
        }

        String reportBody = builder.toString();
        return reportBody;

    }

    /**
     * This method is used to retrieve an attachment for example signature image in this one exists
     *
     * @return returns the uri of the signature (or null if not found)
     */
    private Uri getSignature() {

        String uuid = getvalue("uuid", "IDDLDriverInformation", "");
        // If the table is missing, uuid is "" and the path becomes iddl//Signature.png under the
        // files directory, which the existence check below then tests.
        String signaturePath = ctx.getFilesDir().getAbsolutePath() + File.separator + "iddl/" + uuid + "/Signature.png";

        File f = new File(signaturePath);
        if (!f.exists()) {
            return null;
        }

        return Uri.parse("file://" + signaturePath);
    }

    /**
     * Fetches a single value from a table. If the table does not exist or the
     * value
     * queried for does not exist then an empty string "" is returned.
     *
     * @param column    the column in the database to retrieve
     * @param table     the table in the database to retrieve
     * @param condition the condition needed to determine what data to pull from the table
     * @return the data in the field -or- "" if no data exists
     */
    public String getvalue(String column, String table, String condition) {
        String ret = "";
        Cursor c = null;
        // A missing table skips the query and returns "".
        if (AppUtil.checkTableExists(table)) {
            String query = "SELECT ifnull([" + column + "],'')" + " FROM " + table + " " + condition;
            c = dbAdapter.rawQuery(query, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                ret = c.getString(0).toString();
            }
        }
        // Closes the cursor only when a query actually opened one.
        if (c != null && !c.isClosed())
            c.close();
        return ret;
    }
}
