package com.valvotec.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import com.valvotec.main.R;
import com.valvotec.main.SynchronizationComponent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;

public class ApplicationUtil {

    /**
     * This method creates a Telemetry record
     *
     * @param context           application context
     * @param type              record type
     * @param remarks           remarks of the record, replaced for unidentified driver records
     * @param userId            date of the record, used for unidentified driver records
     * @param distanceUnit      unit of the speed
     * @param unitVolume        unit of volume
     * @param withDriver        whether the record is an unidentified driver record
     * @param odometer          odometer
     * @param speed             speed
     * @param fuel              total fuel used
     * @param fuelIdle          total idle fuel used
     * @param totalEngineHr     total engine hours
     * @param engineHr          engine hours
     * @param tripEngineHr      trip engine hours
     * @param fuelLevel         fuel level
     * @param idleTime          total idle hours
     * @param pto               pto
     * @param seatbelt          seatbelt
     * @param manualOrAutoEvent origin of the event
     * @param diagnosticStr     diagnostic text
     * @param ELDManufacture    ELD manufacture
     * @param LOGGER            logger
     * @return id of the created Telemetry record, empty if it was not created
     */
    public String createTelemetryRecord(Context context, String type, String remarks,
                                        String userId, String distanceUnit, String unitVolume,
                                        boolean withDriver, double odometer, double speed, double fuel,
                                        double fuelIdle, double totalEngineHr, double engineHr,
                                        double tripEngineHr, double fuelLevel, double idleTime,
                                        boolean pto, boolean seatbelt, String manualOrAutoEvent,
                                        String diagnosticStr, String ELDManufacture, Logger LOGGER) {

        // "#.##" keeps at most two decimals and drops trailing zeros, so 1234.5 is written as
        // "1234.5".
        DecimalFormat df = new DecimalFormat("#.##");
        String record_id = "";
        String BBUuid = getSequenceIdFromVehicle(ApplicationUtil.this.getSetting(
                context, "BBUuid", ""));
        String odometerv = String.valueOf(df.format(odometer));
        String speedv = "";
        String fuelv = "";
        String fuelIdlev = "";

        // Speed is rounded to a whole number before the unit is appended, so 55.6 with "Km/h"
        // gives "56 Km/h". Any unit string other than "Km/h" is labelled miles.
        if (distanceUnit.equals("Km/h")) {
            speedv = (int) Math.round(speed) + " Km/h";

        } else {
            speedv = (int) Math.round(speed) + " Mi/h";
        }

        // Fuel values are appended unrounded. Any volume setting other than "Units Liter" is
        // labelled gallons.
        if (unitVolume.equals("Units Liter")) {
            fuelv = fuel + " L";
            fuelIdlev = fuelIdle + " L";
        } else {
            fuelv = fuel + " Gal";
            fuelIdlev = fuelIdle + " Gal";
        }


        String currentDate = this.getCurrentDateGMT(); // Getting the current date
        // Unidentified driver records get a remarks text stamped with the current GMT time. For
        // all other records userId is cleared, so the Date field falls back to the current date.
        if (withDriver) { // If record type is Unidentified driver
            remarks = "Unidentified Driver - " + DateTimeFormat.forPattern("MM/dd/yy, h:mm aa").print(new org.joda.time.DateTime(currentDate));
        } else {
            userId = "";
        }

        String latitude = "";
        String longitude = "";
        if (longitude.equals(""))
            longitude = ApplicationUtil.this.getSetting(context, "Longitude", "0.0");
        if (latitude.equals(""))
            latitude = ApplicationUtil.this.getSetting(context, "Latitude", "0.0");

        String recLoc = ApplicationUtil.this.getSetting(context, "Location", "");
        // locationName keeps the unformatted setting. It is used for PrevLocName, for the province
        // lookup and as the stored location name, while recLoc may be reformatted below.
        String locationName = recLoc; // Location as stored in the settings, before any reformatting
        String locDistance = ApplicationUtil.this.getSetting(context, "LocationDistance", "0.0");
        String locDir = ApplicationUtil.this.getSetting(context, "LocationDirection", "0.0");
        CommonData commonData = new CommonData(context);
        String ELDStatus = commonData.getCurrentELD_Status(false);
        String apiName = "";
        if (isAOBRDSubscription()) {
            apiName = "AOBRD";
        } else {
            apiName = "ELD";
        }
        LOGGER.info("     " + apiName + " Status = " + ELDStatus);
        LOGGER.info("     Location = " + recLoc);

        // Only statuses ending in "-PC" get the location rebuilt as a bracketed array of
        // "lat,long", place name, distance and direction. Other statuses keep the stored location
        // text unchanged.
        if (ELDStatus.endsWith("-PC")) {
            try {

                // We need a specific location format for these records
                DecimalFormat format = new DecimalFormat("#.0");
                JSONArray jArray = null;
                try {
                    jArray = new JSONArray(recLoc);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String latLong = "";
                // The "#.0" format keeps one decimal, so 45.678 becomes "45.7". A coordinate
                // setting that does not parse as a double throws here, and the outer catch then
                // clears the location.
                latLong = format.format((Double.parseDouble(latitude))) + "," + format.format((Double.parseDouble(longitude)));
                if (null != jArray) { // If location is having array of co-ordinates
                    // A five-element stored array keeps its own place, distance and direction
                    // entries and only gets fresh coordinates. A three-element array takes
                    // distance and direction from the settings. Any other length leaves the
                    // location empty.
                    if (jArray.length() == 5) {
                        recLoc = "[" + latLong + ", " + "\"" + jArray.getString(2) + "\", " + jArray.getString(3) + ", " + jArray.getString(4) + "]";
                    } else if (jArray.length() == 3) { // If only city available for location
                        recLoc = "[" + latLong + ", " + "\"" + jArray.getString(2) + "\", " + locDistance + ", " + locDir + "]";
                    } else {
                        recLoc = "";
                    }
                } else if (!recLoc.contains("[")) { // If only city available for location
                    recLoc = "[" + latLong + ", " + "\"" + recLoc + "\", " + locDistance + ", " + locDir + "]";
                }
            } catch (Exception e) {
                e.printStackTrace();
                recLoc = "";
            }
        }

        LOGGER.info("     Record Location = " + recLoc);


        ArrayList<Field> fields = new ArrayList<>(); // Filling the fields for Telemetry record
        Field dateField = new Field();
        dateField.name = "Date";
        dateField.type = "DATE";
        dateField.extendedtype = "Date and time";
        // A non-empty userId replaces the current date as the record date.
        if (userId != null && !userId.equals(""))
            dateField.setVal(userId);
        else
            dateField.setVal(currentDate);

        Field typeField = new Field();
        typeField.name = "Type";
        typeField.type = "STRING";
        typeField.extendedtype = "Text";
        typeField.setVal(type);

        Field locField = new Field();
        locField.name = "Location";
        locField.type = "ARRAY";
        locField.extendedtype = "Location";
        locField.setVal(recLoc);

        Field vinField = new Field();
        vinField.name = "Vehicle_VIN";
        vinField.type = "STRING";
        vinField.extendedtype = "Text";
        // The VIN is filled in when the ELD setting is "true" or for unidentified driver records.
        // Otherwise it stays empty.
        boolean isELDOnTeam = ApplicationUtil.this.getSetting(context, "ELD", "false").equals("true") ||
                withDriver;
        vinField.setVal(isELDOnTeam ? ApplicationUtil.this.getSetting(context, "VINTOLOCK", "").trim() : "");

        Field speedField = new Field();
        speedField.name = "Speed";
        speedField.type = "STRING";
        speedField.extendedtype = "Text";
        speedField.setVal(speedv);

        Field odometerField = new Field();
        odometerField.name = "Odometer";
        odometerField.type = "NUMBER";
        odometerField.extendedtype = "Number";
        odometerField.setVal(odometerv);

        Field totalEngineHrsField = new Field();
        totalEngineHrsField.name = "Total_Engine_Hours";
        totalEngineHrsField.type = "NUMBER";
        totalEngineHrsField.extendedtype = "Number";
        totalEngineHrsField.setVal(Double.toString(totalEngineHr));

        Field engineHrsField = new Field();
        engineHrsField.name = "Engine_Hours";
        engineHrsField.type = "NUMBER";
        engineHrsField.extendedtype = "Number";
        engineHrsField.setVal(Double.toString(engineHr));

        Field tripEngineHrsField = new Field();
        tripEngineHrsField.name = "Trip_Engine_Hours";
        tripEngineHrsField.type = "NUMBER";
        tripEngineHrsField.extendedtype = "Number";
        tripEngineHrsField.setVal(Double.toString(tripEngineHr));

        Field PTOField = new Field();
        PTOField.name = "PTO";
        PTOField.type = "NUMBER";
        PTOField.extendedtype = "Boolean";
        PTOField.setVal(pto + "");

        Field fuelLevelField = new Field();
        fuelLevelField.name = "Fuel_Level";
        fuelLevelField.type = "STRING";
        fuelLevelField.extendedtype = "Text";
        fuelLevelField.setVal(fuelLevel + "");

        Field fuelUsedField = new Field();
        fuelUsedField.name = "Total_Fuel_Used";
        fuelUsedField.type = "ARRAY";
        fuelUsedField.extendedtype = "Quantity";
        fuelUsedField.setVal(fuelv);

        Field idleTimeField = new Field();
        idleTimeField.name = "Total_Idle_Hours";
        idleTimeField.type = "STRING";
        idleTimeField.extendedtype = "Text";
        idleTimeField.setVal(Double.toString(idleTime));

        Field idleFuelField = new Field();
        idleFuelField.name = "Total_Idle_Fuel_Used";
        idleFuelField.type = "ARRAY";
        idleFuelField.extendedtype = "Quantity";
        idleFuelField.setVal(fuelIdlev);

        Field seatbeltField = new Field();
        seatbeltField.name = "Seatbelt";
        seatbeltField.type = "NUMBER";
        seatbeltField.extendedtype = "Boolean";
        seatbeltField.setVal(Boolean.toString(seatbelt));

        Field remarksField = new Field();
        remarksField.name = "Remarks";
        remarksField.type = "STRING";
        remarksField.extendedtype = "Text";
        remarksField.setVal(remarks);

        Field seqIDField = new Field();
        seqIDField.name = "Sequence ID";
        seqIDField.type = "STRING";
        seqIDField.extendedtype = "Text";
        seqIDField.setVal(BBUuid);

        Field ELDManufactureField = new Field();
        ELDManufactureField.name = "ELDManufacture";
        ELDManufactureField.type = "STRING";
        ELDManufactureField.extendedtype = "Text";
        ELDManufactureField.setVal(ELDManufacture);

        fields.add(dateField);
        fields.add(typeField);
        fields.add(locField);
        fields.add(vinField);
        fields.add(speedField);
        fields.add(odometerField);
        fields.add(totalEngineHrsField);
        fields.add(engineHrsField);
        fields.add(tripEngineHrsField);
        fields.add(PTOField);
        fields.add(fuelLevelField);
        fields.add(fuelUsedField);
        fields.add(idleTimeField);
        fields.add(idleFuelField);
        fields.add(seatbeltField);
        fields.add(remarksField);
        fields.add(seqIDField);
        fields.add(ELDManufactureField);

        // Odometer records also carry the offset and ratio for the current BBUuid. Diagnostic
        // records carry the diagnostic text.
        if (type.equals("Odometer")) { // If record type is odometer
            double offset = getOdoOffset(ApplicationUtil.this.getSetting(context, "BBUuid", ""));
            double offsetRatio = getOffsetRatioValue(ApplicationUtil.this.getSetting(context, "BBUuid", ""));
            Field odoOffsetField = new Field();
            odoOffsetField.name = "Odometer Offset";
            odoOffsetField.type = "NUMBER";
            odoOffsetField.extendedtype = "NUMBER";
            odoOffsetField.setVal(Double.toString(offset));

            Field offsetRatioField = new Field();
            offsetRatioField.name = "Offset Ratio";
            offsetRatioField.type = "NUMBER";
            offsetRatioField.extendedtype = "NUMBER";
            offsetRatioField.setVal(Double.toString(offsetRatio));
            fields.add(odoOffsetField);
            fields.add(offsetRatioField);
        } else if (type.equals("Diagnostic")) { // If record type is diagnostic
            Field diagnosticField = new Field();
            diagnosticField.name = "Diagnostic";
            diagnosticField.type = "STRING";
            diagnosticField.extendedtype = "Text";
            diagnosticField.setVal(diagnosticStr);
            fields.add(diagnosticField);
        }

        // The ELD ID field is present only when the ELD setting is "true".
        if (ApplicationUtil.this.getSetting(context, "ELD", "false").equals("true")) {
            Field eldIdField = new Field();
            eldIdField.name = "ELD ID";
            eldIdField.type = "STRING";
            eldIdField.extendedtype = "Text";
            eldIdField.setVal(ApplicationUtil.this.getSetting(context, "ELD_ID", ""));
            fields.add(eldIdField);
        }

        Field originField = new Field(); // For maintaining record origin (Manual or Auto event)
        originField.name = "Origin";
        originField.type = "STRING";
        originField.extendedtype = "Text";
        originField.setVal(manualOrAutoEvent);
        fields.add(originField);

        Field locFiled = new Field(); // Record status is 2 for unidentified driver events
        locFiled.name = "Event Record Status";
        locFiled.type = "NUMBER";
        locFiled.extendedtype = "Integer";
        // Event record status is "2" for unidentified driver records and "1" otherwise.
        locFiled.setVal(withDriver ? "2" : "1");
        fields.add(locFiled);

        Field locOriginFiled = new Field(); // Record origin is 2 for unidentified driver or non-automatic events
        locOriginFiled.name = "Event Record Origin";
        locOriginFiled.type = "NUMBER";
        locOriginFiled.extendedtype = "Integer";
        // Event record origin is "1" only for automatic events with a driver. Everything else gets
        // "2".
        locOriginFiled.setVal(withDriver || !manualOrAutoEvent.equals("Auto") ? "2" : "1");
        fields.add(locOriginFiled);


        try { // Creates the Telemetry record and, on a region change, an IFTA border crossing record
            String lastIFTAState = "";
            String prevState = "";
            String vehicleName = "";
            String prevIFTADateTime = "";
            String currentVehicle = "";
            if(checkTableExists("IFTA")) {
                // The lower bound is the first day of the previous month, at midnight in the
                // default zone. For example, any day in March gives February 1. Older crossings
                // are not considered.
                String startDate = DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime(DateTimeZone
                        .getDefault())
                        .dayOfMonth()
                        .withMinimumValue()
                        .withTime(0, 0, 0, 0)
                        .minusMonths(1)); // Getting the last month firstday date
                // Only the newest non-deleted border crossing is read (ORDER BY Start DESC LIMIT
                // 1). It serves as the previous state for the region change test.
                String getIftaSQL = "SELECT Start, [State/Prov], Links FROM IFTA "
                        + "WHERE deleted != 1 AND "
                        + "IFTA_Type = 'Border Crossing' "
                        + "AND DATE(Start) >= '" + startDate
                        + "' ORDER BY Start DESC LIMIT 1 ";
                Cursor getIftaCursor = IDDLDbAdapter.getInstance(context).rawQuery(getIftaSQL, null);
                if (getIftaCursor != null) {
                    getIftaCursor.moveToFirst();
                    if (getIftaCursor.getCount() > 0) {
                        prevIFTADateTime = getIftaCursor.getString(0);
                        lastIFTAState = getIftaCursor.getString(1);
                        String links = getIftaCursor.getString(2);
                        if(!links.equals("") && links.contains(":") && links.contains("Vehicle")) {
                            links = links.substring(links.lastIndexOf("Vehicle") + 10);
                            links.substring(0, links.indexOf('"'));
                        }
                    }
                    getIftaCursor.close();
                }
            }

            // The previous state only counts when the latest border crossing row had a start
            // value; otherwise prevState stays empty and no border crossing is written.
            if(!prevIFTADateTime.equals("") )
                prevState = lastIFTAState;

            // An "ELD Start" record stores the location name before the insert. The end of the
            // method stores it again for every record type.
            if (type.equals("ELD Start"))
                this.setSetting(context, "PrevLocName", locationName);


            // Creating Telemetry record
            String telemetryTblRecOwner = ApplicationUtil.this.getSetting(context, "OWNER ", "");
            String telemetryTblRecSrc = ApplicationUtil.this.getSetting(context, "SOURCE", "");
            // The id is assigned just before the insert. If anything before this line throws, the
            // method returns the empty string.
            record_id = UUID.randomUUID().toString();
            Common common = new Common();
            common.createOrModifyTable("Telemetry", fields, telemetryTblRecOwner, telemetryTblRecSrc, record_id, "new", locationName, currentDate, "", currentDate, longitude, latitude, "0", "", "", 0, "", "", longitude, latitude, locDistance, locDir);
            LOGGER.info("     Inserted Telemetry Record : [" + type + "] Id : " + record_id + "]");
            String prov = "";
            // The province is taken as the text after the first comma of the location name, for
            // example "Austin, TX" gives "TX".
            if (!locationName.equals("") && locationName.contains(",")) {
                String[] str = locationName.split(",");
                if (str != null && str.length > 0) {
                    prov = str[1].trim();
                }
            }

            // Two-letter codes are expanded to the full name so they can be compared with the
            // jurisdiction list and the stored IFTA state.
            if (prov.length() == 2)
                prov = new CommonData(context).getFullStateFromAbbreviation(prov);


            String currentReg = "";
            String[] jariArray = context.getResources().getStringArray(R.array.jurisdiction_values);
            boolean isCurrentStateInList = false;
            // The loop goes over the whole list without breaking, so if several entries match
            // ignoring case, the last one becomes currentReg.
            for (String s : jariArray) {
                if (prov.equalsIgnoreCase(s)) {
                    currentReg = s;
                    isCurrentStateInList = true;
                }
            }

            if (checkTableExists("Vehicle")) {
                try {
                    String vehicleSQL = "SELECT uuid, Name FROM Vehicle "
                            + "WHERE deleted != 1 AND VIN"
                            + " = ?"
                            + " AND MWEditAccess"
                            + " IS NOT NULL AND MWEditAccess != '[]'" + " AND MWEditAccess != '' ";
                    Cursor vehicleCursor = IDDLDbAdapter.getInstance(context).rawQuery(vehicleSQL,
                            new String[]{ApplicationUtil.this.getSetting(context, "VINTOLOCK", "")});
                    vehicleCursor.moveToFirst();
                    // If several vehicles share the VIN, the cursor is never advanced, so the
                    // first row is read on every pass.
                    for (int i = 0; i < vehicleCursor.getCount(); i++) {
                        try {
                            currentVehicle = vehicleCursor.getString(0);
                            vehicleName = vehicleCursor.getString(1);
                        } catch (Exception ignore) {
                            break;
                        }
                    }
                    try {
                        vehicleCursor.close();
                    } catch (Exception ignore) {
                    }
                } catch (Exception ignore) {
                }
            }

            // An IFTA border crossing record is written only when the current province is known, a
            // previous border crossing state exists, the two differ ignoring case, and the
            // province matched an entry of the jurisdiction list.
            if (((!prov.equals("")) && (!prevState.equals("")) && (!prov.equalsIgnoreCase(prevState))) && isCurrentStateInList) { // If region has changed for Telemetry record

                ArrayList<Field> fieldList = ApplicationUtil.this.getDefaultFields("IFTA");
                for (Field field : fieldList) // Filling the fields for IFTA record
                {

                    if (field.getName().equals("Start")) {
                        // A non-empty userId is used as the start time, the same rule that fills
                        // the telemetry Date field.
                        if (userId == null)
                            field.setVal(currentDate);
                        else if (userId.equals(""))
                            field.setVal(currentDate);
                        else
                            field.setVal(userId);
                    } else if (field.getName().equals("Odometer")) {
                        // The IFTA odometer is the formatted odometer truncated to a whole number,
                        // so "1234.56" becomes 1234.
                        field.setVal(String.valueOf((long) Double.parseDouble(odometerv)));
                    } else if (field.getName().equals("Equipment Number")) {
                        field.setVal(vehicleName);
                    } else if (field.getName().equals("State/Prov")) {
                        field.setVal(currentReg);
                    } else if (field.getName().equals("IFTA Type")) {
                        field.setVal("Border Crossing");
                    } else if (field.getName().equals("Location")) {
                        field.setVal(recLoc);
                    }
                }
                Field originField1 = new Field();
                originField1.name = "Origin";
                originField1.type = "STRING";
                originField1.extendedtype = "Text";
                originField1.setVal("Auto");
                // The border crossing record is always marked as an automatic origin, whatever the
                // origin of the telemetry record.
                fieldList.add(originField1);

                String iftaID = UUID.randomUUID().toString(); // IFTA tbl record creation
                new Common().createOrModifyTable("IFTA", fieldList, ApplicationUtil.this.getSetting(context, "OWNER ", ""),
                        ApplicationUtil.this.getSetting(context, "SOURCE", ""), iftaID, "new",
                        locationName, "", "", "", longitude, latitude, "0", "", "", 0, "", "", longitude, latitude, locDistance, locDir);


                if (checkTableExists("link")) {
                    // INSERT OR REPLACE keeps a single link row for each vehicle and IFTA pair
                    // when this runs again.
                    String linkSQL = "INSERT OR REPLACE INTO link VALUES(" + DatabaseUtils.sqlEscapeString(currentVehicle) + ", "
                            + DatabaseUtils.sqlEscapeString(iftaID) + ", 'IFTA')";
                    IDDLDbAdapter.getInstance(context).execSQL(linkSQL);  // linking the IFTA record to the vehicle
                }

                // The vehicle link is also kept as JSON in the IFTA links column, and synced is
                // reset so the row is uploaded.
                String updateIFTALinks = "UPDATE IFTA SET links = "
                        + DatabaseUtils.sqlEscapeString("{\"Vehicle\":\"" + currentVehicle + "\"}") + ", synced = '0'" + " WHERE "
                        + "uuid = " + DatabaseUtils.sqlEscapeString(iftaID);
                IDDLDbAdapter.getInstance(context).execSQL(updateIFTALinks); // Update IFTA record with link

            }

            // The probe query throws when the ELD_Status column is missing. Only in that case is
            // the column added, so the update below can run against older tables.
            try { // Make sure the Vehicle table has the ELD_Status column
                String vehicleSQL = "SELECT ELD_Status FROM Vehicle ";
                IDDLDbAdapter.getInstance(context).rawQuery(vehicleSQL, null).close();
            } catch (Exception e) {
                IDDLDbAdapter.getInstance(context).execSQL("ALTER TABLE "
                        + "Vehicle"
                        + " ADD COLUMN [ELD_Status] Text");
            }
            try { // Update Vehicle ELD Status
                // The vehicle row is marked with the record type as its ELD status and with synced
                // = '0', so the next synchronization picks it up. Only rows with a VIN matching
                // VINTOLOCK and a non-empty MWEditAccess are updated.
                String updateVehicleSQL = "UPDATE Vehicle SET ELD_Status = " + DatabaseUtils.sqlEscapeString(type) + ", modified"
                        + " = " + DatabaseUtils.sqlEscapeString(currentDate) + ", Sequence_ID = "
                        + DatabaseUtils.sqlEscapeString(BBUuid) + ", synced = '0'"
                        + " WHERE VIN = " + DatabaseUtils.sqlEscapeString(ApplicationUtil.this.getSetting(context, "VINTOLOCK", ""))
                        + " AND MWEditAccess NOT IN ('','[]') AND MWEditAccess NOT NULL";
                IDDLDbAdapter.getInstance(context).execSQL(updateVehicleSQL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Synchronization starts only after the telemetry row and any IFTA or vehicle updates
            // are written. An earlier failure skips it through the outer catch.
            SynchronizationComponent syncComponent = SynchronizationComponent.getInstance();
            syncComponent.startSynchronization();
        } catch (Exception e) {
            LOGGER.info("     -----Error creating Telemetry records-----");
            e.printStackTrace();
        }

        // This runs even when record creation failed, so PrevLocName always ends up holding this
        // call's location name.
        this.setSetting(context, "PrevLocName", locationName);
        return record_id;
    }



}
