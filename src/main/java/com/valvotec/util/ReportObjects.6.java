package com.valvotec.util;

import android.content.Context;
import android.database.Cursor;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;

public class ReportObjects {

    private Context context;
    private static IDDLDbAdapter dbAdapter;

    private boolean loadTableExists = false;
    private boolean driverLogTableExists = false;
    private boolean telemetryTableExists = false;

    /**
     * dateField and the four load column arguments are concatenated into the SQL as column
     * expressions, not bound. Only the date values go through placeholders. Dates are compared as
     * 'YYYY-MM-DD' text, both ends inclusive.
     */
    public HashMap<String,String> getDOTReportData(String fromDate, String toDate, String dateField, String loadPickUp, String loadDropOff, String loadActualPickUp, String loadActualDropOff){
        String ShippingId = "", TrailerId = "", TruckTractorId = "", UnIdentifiedDriverRecords = "No", EldMalfunctionIndicator = "No",
                TruckTractorVin = "", StartEndEngineHours = "", EldIds = "", EldManufacturer = "",
                DataDiagnosticIndicator = "No";

        HashMap<String,String> ELDDataMap = new HashMap<>();

        String selectedCarrier = getSetting("OWNER ", "");

        // Without a Telemetry table every field keeps its default: empty text, or "No" for the
        // three indicators. Each step has its own try, so one failing query leaves only its own
        // fields at their defaults.
        if(telemetryTableExists){

            try {
                Cursor cursorEldIds = dbAdapter.rawQuery("SELECT DISTINCT IFNULL(ELD_ID, '') FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") >= ? AND strftime('%Y-%m-%d'," + dateField + ") <= ?", new String[]{fromDate, toDate});

                cursorEldIds.moveToFirst();

                // The loop takes the first non-empty ELD_ID. IFNULL maps NULL to '' so equals()
                // never receives null.
                for (int eId = 0; eId < cursorEldIds.getCount(); eId++) {
                    if (!cursorEldIds.getString(0).equals("")) {
                        EldIds = cursorEldIds.getString(0);
                        if(!EldIds.equals("")) break;
                    }
                    cursorEldIds.moveToNext();
                }
                cursorEldIds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Cursor cursorEldManu = dbAdapter.rawQuery("SELECT DISTINCT IFNULL(ELDManufacture, '') FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") >= ? AND strftime('%Y-%m-%d'," + dateField + ") <= ?", new String[]{fromDate, toDate});

                cursorEldManu.moveToFirst();

                for (int eId = 0; eId < cursorEldManu.getCount(); eId++) {
                    EldManufacturer = cursorEldManu.getString(0);
                    if(!EldManufacturer.equals("")) break;
                    cursorEldManu.moveToNext();
                }
                cursorEldManu.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // COUNT(*) always returns exactly one row, so moveToFirst always lands on data.
                Cursor cursorDataDigIndi = dbAdapter.rawQuery("SELECT COUNT(*) FROM Telemetry WHERE deleted != 1 AND Type = 'Diagnostic' AND strftime('%Y-%m-%d'," + dateField + ") >= ? AND strftime('%Y-%m-%d'," + dateField + ") <= ?", new String[]{fromDate, toDate});

                cursorDataDigIndi.moveToFirst();

                if(cursorDataDigIndi.getInt(0) > 0) DataDiagnosticIndicator = "Yes";
                cursorDataDigIndi.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Cursor cursorInspection = dbAdapter.rawQuery("SELECT uuid, documents FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") >= ? AND strftime('%Y-%m-%d'," + dateField + ") <= ? AND (Type = 'Pre-trip' OR Type = 'Daily') AND Owner = ? ORDER BY Date ASC", new String[]{fromDate, toDate, selectedCarrier});

                cursorInspection.moveToFirst();

                for (int i = 0; i < cursorInspection.getCount(); i++) {
                    //Shipping Id (Documents)
                    String InspectionId = cursorInspection.getString(0);

                    // The first inspection decides the outcome. If its documents are empty, the
                    // loop stops with ShippingId blank. Otherwise the second pass breaks once
                    // ShippingId is set, so the trailer lookup runs only for that first
                    // inspection.
                    if(cursorInspection.getString(1).equals("") || !ShippingId.equals("")) break;
                    ShippingId = cursorInspection.getString(1);

                    //Trailer Id
                    Cursor cursorTrailer = dbAdapter.rawQuery("SELECT DISTINCT v.Name, v.uuid FROM Vehicle v, link l WHERE v.deleted != 1 AND v.uuid = l.destination_uuid AND v.type = 'Trailer' AND l.source_uuid = ? AND l.name = 'Vehicle'", new String[]{InspectionId});

                    cursorTrailer.moveToFirst();

                    for (int j = 0; j < cursorTrailer.getCount(); j++) {
                        // TrailerId takes the first non-empty vehicle name. An empty first name
                        // stops the search.
                        if(cursorTrailer.getString(0).equals("") || !TrailerId.equals("")) break;
                        TrailerId = cursorTrailer.getString(0);
                        cursorTrailer.moveToNext();
                    }

                    cursorTrailer.close();
                    cursorInspection.moveToNext();

                }
                cursorInspection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Shipping Id (PickUp)
            if(loadTableExists && ShippingId.equals("")){
                try {
                    // Takes loads whose actual pickup-to-dropoff range covers fromDate and whose
                    // actual pickup date is not the '2222-01-01T23:59:59.000Z' value. The EXCEPT
                    // then removes rows that also appear with the same Documents and date among
                    // loads whose planned range covers fromDate.
                    String query = "SELECT Documents, Actual_PickUp AS Date FROM Load WHERE deleted != 1 AND Actual_PickUp != '2222-01-01T23:59:59.000Z' "
                            + "AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + loadActualPickUp + ") "
                            + "AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + loadActualDropOff + ")) "
                            + "EXCEPT SELECT Documents, PickUp AS Date FROM Load WHERE deleted != 1 AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + loadPickUp + ") "
                            + "AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + loadDropOff + ")) ORDER BY Date ASC";

                    Cursor cursorPickUp = dbAdapter.rawQuery(query, new String[]{fromDate, fromDate, fromDate, fromDate});

                    cursorPickUp.moveToFirst();

                    // The loop stops at the first empty Documents value, so a leading empty row
                    // leaves ShippingId blank. Only the first row can ever be taken, because
                    // ShippingId stops being empty after one assignment.
                    for (int i = 0; i < cursorPickUp.getCount() && !cursorPickUp.getString(0).equals("") && ShippingId.equals(""); i++) {
                        ShippingId = cursorPickUp.getString(0);
                        cursorPickUp.moveToNext();
                    }
                    cursorPickUp.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                Cursor cursorVIN = dbAdapter.rawQuery("SELECT DISTINCT IFNULL(Vehicle_VIN, '') FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") >= ? AND strftime('%Y-%m-%d'," + dateField + ") <= ?", new String[]{fromDate, toDate});

                cursorVIN.moveToFirst();

                for (int v = 0; v < cursorVIN.getCount(); v++) {
                    String Vin = cursorVIN.getString(0);

                    // The first non-empty VIN wins. Its vehicle name is looked up once, and the
                    // outer loop then stops.
                    if(!Vin.equals("")){

                        TruckTractorVin = Vin;

                        Cursor cursorName = dbAdapter.rawQuery("SELECT DISTINCT Name FROM Vehicle WHERE deleted != 1 AND VIN = ?", new String[]{Vin});

                        cursorName.moveToFirst();

                        for (int i = 0; i < cursorName.getCount(); i++) {
                            TruckTractorId = cursorName.getString(0);
                            if(!TruckTractorId.equals("")) break;
                            cursorName.moveToNext();
                        }
                        cursorName.close();

                        break;
                    }
                    cursorVIN.moveToNext();
                }
                cursorVIN.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Cursor cursorLog = dbAdapter.rawQuery("SELECT * FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") >= ? AND strftime('%Y-%m-%d'," + dateField + ") <= ? ORDER BY DATE ASC", new String[]{fromDate, toDate});

                cursorLog.moveToFirst();

                String finalHour = "", closingHour = "";

                for (int i = 0; i < cursorLog.getCount(); i++) {
                    //un-identified driver
                    String remarks = cursorLog.getString(cursorLog.getColumnIndex("Remarks"));
                    // One matching remark in the date range is enough to report Yes.
                    if(remarks != null && remarks.contains("Unidentified Driver")) UnIdentifiedDriverRecords = "Yes";

                    //eld malfunction
                    if(cursorLog.getColumnIndex("Diagnostic") > -1) EldMalfunctionIndicator = "Yes";

                    //engine hours
                    if(cursorLog.getColumnIndex("Total_Engine_Hours") > -1){
                        String startingHour = cursorLog.getString(cursorLog.getColumnIndex("Total_Engine_Hours")).replace("H", "").trim();
                        if(!startingHour.equals("") && Double.parseDouble(startingHour) > 0){
                            if (finalHour.equals("")) {
                                finalHour = startingHour;
                            } else {
                                closingHour = startingHour;
                            }
                        }
                    }
                    cursorLog.moveToNext();
                }

                if(!finalHour.equals("") && closingHour.equals("")){
                    closingHour = finalHour;
                } else if (finalHour.equals("")){
                    cursorLog.moveToFirst();
                    for (int i = 0; i < cursorLog.getCount(); i++) {
                        //engine hours
                        if(cursorLog.getColumnIndex("Trip_Engine_Hours") > -1){
                            String startingHour = cursorLog.getString(cursorLog.getColumnIndex("Trip_Engine_Hours")).replace("H", "").trim();
                            if(!startingHour.equals("") && Double.parseDouble(startingHour) > 0){
                                if (finalHour.equals("")) {
                                    finalHour = startingHour;
                                } else {
                                    closingHour = startingHour;
                                }
                            }
                        }
                        cursorLog.moveToNext();
                    }
                }

                cursorLog.close();

                // With no readings at all, the output is "0 - 0". A single reading is shown as
                // both start and end, so 1234.9 gives "1234 - 1234". Casting to int truncates the
                // fraction.
                if(finalHour.equals("")) finalHour = "0";
                if(!finalHour.equals("") && closingHour.equals("")) closingHour = finalHour;

                StartEndEngineHours = Integer.toString((int) Double.parseDouble(finalHour)) + " - " + Integer.toString((int) Double.parseDouble(closingHour));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ELDDataMap.put("EldIds", EldIds);
        ELDDataMap.put("EldManufacturer", EldManufacturer);
        ELDDataMap.put("DataDiagnosticIndicator", DataDiagnosticIndicator);
        ELDDataMap.put("ShippingId", ShippingId);
        ELDDataMap.put("TrailerId", TrailerId);
        ELDDataMap.put("TruckTractorId", TruckTractorId);
        ELDDataMap.put("UnIdentifiedDriverRecords", UnIdentifiedDriverRecords);
        ELDDataMap.put("EldMalfunctionIndicator", EldMalfunctionIndicator);
        ELDDataMap.put("TruckTractorVin", TruckTractorVin);
        ELDDataMap.put("StartEndEngineHours", StartEndEngineHours);

        return ELDDataMap;
    }

    /**
     * Returns one list entry per event on the single day toDate, in the argument order fromDate,
     * dateField, toDate. fromDate is not used.
     */
    public ArrayList<HashMap<String,String>> getTelemetryDataList(String fromDate, String dateField, String toDate, String distanceUnit, String timeZone){

        ArrayList<HashMap<String,String>> telemetryList = new ArrayList<>();

        DecimalFormat df = new DecimalFormat("##0.0#");

        try{

            String query = "";
            ArrayList<String> queryArgs = new ArrayList<>();

            if(driverLogTableExists){
                Cursor cursorDL = dbAdapter.rawQuery("SELECT * FROM DriverLog LIMIT 0,1",null);
                cursorDL.moveToFirst();

                if(cursorDL.getColumnIndex("Event_Record_Origin") == -1){
                    // Older DriverLog tables have no Event_Record_Origin column, so the Origin
                    // column is chosen from the schema of a one-row probe. Each DriverLog row
                    // reports '0' for both engine-hour columns, so their engine hours fall back to
                    // 0.
                    query = "SELECT Start AS Date, Location, Odometer, '0' AS Total_Engine_Hours, '0' AS Trip_Engine_Hours, Type_Driver_Log AS Type, Origin FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") = ? AND Type NOT IN ('Motion', 'Odometer', 'VIN')";
                } else {
                    query = "SELECT Start AS Date, Location, Odometer, '0' AS Total_Engine_Hours, '0' AS Trip_Engine_Hours, Type_Driver_Log AS Type, Event_Record_Origin AS Origin FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") = ? AND Type NOT IN ('Motion', 'Odometer', 'VIN')";
                }
                queryArgs.add(toDate);
                cursorDL.close();
            }

            if(telemetryTableExists){
                // The DriverLog and Telemetry selects are joined with UNION, which drops duplicate
                // rows. The ORDER BY at the end of the Telemetry select sorts the combined result.
                // Each select adds one toDate argument, so queryArgs stays in step with the
                // placeholders.
                if(query.length() > 0) query += " UNION ";
                Cursor cursorT = dbAdapter.rawQuery("SELECT * FROM Telemetry LIMIT 0,1",null);
                cursorT.moveToFirst();

                if(cursorT.getColumnIndex("Event_Record_Origin") == -1){
                    query += "SELECT Date, Location, Odometer, Total_Engine_Hours, Trip_Engine_Hours, Type, Origin FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") = ? AND Type NOT IN ('Motion', 'Odometer', 'VIN') ORDER BY Date ASC";
                } else {
                    query += "SELECT Date, Location, Odometer, Total_Engine_Hours, Trip_Engine_Hours, Type, Event_Record_Origin AS Origin FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") = ? AND Type NOT IN ('Motion', 'Odometer', 'VIN') ORDER BY Date ASC";
                }
                queryArgs.add(toDate);
                cursorT.close();

                // Rows are read only when the Telemetry table exists. When it does not, a
                // DriverLog-only query is built but never run, and the list comes back empty.
                Cursor cursor = dbAdapter.rawQuery(query, queryArgs.toArray(new String[0]));

                cursor.moveToFirst();

                int i = 0;
                while (!cursor.isAfterLast()) {

                    HashMap<String,String> telemeData = new HashMap<>();

                    // Row 0 is preceded by a header entry that holds only the date as "dd-MMM-yy",
                    // with every other field blank. All later entries carry the time as "HH:mm".
                    if(i == 0) {

                        telemeData.put("Date", convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")), "dd-MMM-yy", timeZone));
                        telemeData.put("Location", "");
                        telemeData.put("Odometer", "");
                        telemeData.put("EngineHours", "");
                        telemeData.put("Type", "");
                        telemeData.put("Origin", "");

                        telemetryList.add(telemeData);

                        telemeData = new HashMap<>();

                        telemeData.put("Date", convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")), "HH:mm", timeZone));

                    } else {
                        telemeData.put("Date", convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")), "HH:mm", timeZone));
                    }

                    // Neither union branch selects a Diagnostic column, so this check keeps the
                    // plain Type whenever the column is absent.
                    if(cursor.getColumnIndex("Diagnostic") > -1 && !cursor.isNull(cursor.getColumnIndex("Diagnostic"))){

                        String diagnostic = cursor.getString(cursor.getColumnIndex("Diagnostic"));
                        if (diagnostic == null) diagnostic = "";

                        if(diagnostic.equals("")){
                            telemeData.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
                        } else {
                            telemeData.put("Type", cursor.getString(cursor.getColumnIndex("Type")) + "/" + cursor.getString(cursor.getColumnIndex("Diagnostic")));
                        }

                    } else {
                        telemeData.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
                    }

                    String latLong = "";

                    //Location
                    String location = cursor.getString(cursor.getColumnIndex("Location"));
                    if(location == null || location.equals("")) location = "[]";

                    JSONArray JS_Geolocation = new JSONArray(location);

                    if(JS_Geolocation.length() > 2){

                        // Five or more elements means indexes 3 and 4 are read as numbers. Index 3
                        // is scaled as a distance and index 4 is passed to getCompassBearing. With
                        // only three or four elements, the distance is shown as "0" followed by
                        // the text at index 2.
                        if(JS_Geolocation.length() > 4){

                            double latitude = Double.parseDouble(JS_Geolocation.getString(3));
                            double longitude = Double.parseDouble(JS_Geolocation.getString(4));

                            ApplicationUtil app = new ApplicationUtil(context);
                            String quadrant = app.getCompassBearing(longitude);

                            if(distanceUnit.equals("Mi")){
                                // Multiplies by 0.000621371 for "Mi" and by 0.001 otherwise. This
                                // reads index 3 as metres, so 1609 becomes 1 Mi, or 1.61 for any
                                // other unit.
                                latitude *= 0.000621371;
                            } else {
                                latitude *= 0.001;
                            }

                            DecimalFormat decFormat = new DecimalFormat("###.##");

                            String distance = decFormat.format(latitude)+" "+distanceUnit;

                            latLong = distance+", "+quadrant+" "+getSetting("Location","");
                        } else {
                            latLong = "0 "+distanceUnit+", "+JS_Geolocation.getString(2);
                        }
                    }

                    telemeData.put("Location", latLong);

                    telemeData.put("Odometer", cursor.getString(cursor.getColumnIndex("Odometer")));

                    // Strips every character but digits and dots before parsing, so "12.5H"
                    // becomes 12.5. A value with no digits leaves an empty string, which throws
                    // and ends the whole list at that row. If the total is 0, the trip engine
                    // hours are used instead.
                    double engineHours = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Total_Engine_Hours")).replaceAll("[^\\d.]", ""));
                    if(engineHours == 0) engineHours = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Trip_Engine_Hours")).replaceAll("[^\\d.]", ""));
                    String engHourCal = df.format(engineHours);

                    String origin;

                    if(!cursor.isNull(cursor.getColumnIndex("Origin"))){
                        origin = cursor.getString(cursor.getColumnIndex("Origin"));
                    } else {
                        origin = "";
                    }

                    // "2" and "Driver" both map to "Driver", and "1" maps to "Auto". Any other
                    // value, including an empty one, passes through unchanged.
                    if (origin.equals("2") || origin.equals("Driver")) {
                        origin = "Driver";
                    } else if (origin.equals("1")) {
                        origin = "Auto";
                    }

                    telemeData.put("EngineHours", engHourCal);
                    telemeData.put("Origin", origin);

                    telemetryList.add(telemeData);

                    cursor.moveToNext();
                    i++;
                }

                cursor.close();
            }

        }catch (Exception e) {
            // Any failure returns whatever entries were collected up to that point.
            e.printStackTrace();
        }

        return telemetryList;
    }
}
