package com.valvotec.main;

import android.content.Context;
import android.database.Cursor;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Log-entry helpers that read link, Vehicle, IFTA and inspection tables and write border-crossing
 * IFTA records.
 */
public class LogEntryFragment extends Common {

    String activity = "";
    Context context;
    ArrayList<String> VehicleUUID = new ArrayList<>();

    /**
     * Builds the opening of a JSON-like object from link rows whose source is uuid, one
     * "name":"destination", pair per row. The result keeps its trailing comma and has no closing
     * brace, so callers append to it. It is just "{" when the table or the rows are missing.
     */
    public String createLink(String uuid) {
        String link = "{";
        // Without this check, querying a missing link table would only be caught and logged below.
        if (checkTable("link")) {
            Cursor cursor = null;
            try {
                // Activity links are left out on purpose; only the other link kinds are gathered.
                cursor = select("*", "link", "WHERE source_uuid = '" + escapeSql(uuid) + "' AND name != 'Activity'");
                if (cursor != null && cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        String destinationuuid = cursor.getString(cursor.getColumnIndex("destination_uuid"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        if (activity.equals("IFTA") && name.equals("Vehicle")) {
                            link += "\"" + name + "\":\"" + destinationuuid + "\",";
                        } else {
                            link += "\"" + name + "\":\"" + destinationuuid + "\",";
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return link;
    }

    /**
     * Doubles single quotes so a value fits inside a quoted SQL literal. A null value becomes the
     * text "null" rather than throwing.
     */
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the IDDLInspectionFailure uuids linked from the vehicle uuid, keeping only those
     * whose failure row links to an IDDLInspection row that is not deleted. It returns an empty
     * list when nothing matches or any step throws.
     */
    public ArrayList<String> setVehicleRecordLink(String uuid) {
        ArrayList<String> vehicleuuids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = select("links", "Vehicle", "WHERE deleted != 1 and uuid='" + escapeSql(uuid) + "'");
            if (cursor != null && cursor.moveToFirst()) {
                // The links column is split on commas and colons by hand, so it must be a flat
                // object without commas or colons inside its values.
                if (cursor.getString(0).contains("IDDLInspectionFailure")) {
                    String[] links = cursor.getString(0).split(",");
                    for (int i = 0; i < links.length; ++i) {
                        if (links[i].contains("IDDLInspectionFailure")) {
                            // Only element [1] is used, so a value containing ':' would be cut
                            // short.
                            String[] IDDLInspectionFailureuuid = links[i].split(":");
                            String vehicleuuid;
                            if (IDDLInspectionFailureuuid.length > 1 && IDDLInspectionFailureuuid[1].contains("}")) {
                                // The last entry carries the closing brace. For `"abc"}`,
                                // substring(1, length - 2) gives abc, dropping both the quote and
                                // the brace.
                                vehicleuuid = IDDLInspectionFailureuuid[1].substring(1, IDDLInspectionFailureuuid[1].length() - 2);
                            } else {
                                // An inner entry such as `"abc"` only loses its two quotes, which
                                // gives abc.
                                vehicleuuid = IDDLInspectionFailureuuid[1].substring(1, IDDLInspectionFailureuuid[1].length() - 1);
                            }
                            // The cursor2 and cursor3 cursors are closed inline, not in the
                            // finally block, so an exception thrown between open and close leaves
                            // them open.
                            Cursor cursor2 = select("links", "IDDLInspectionFailure", "WHERE deleted != 1 AND uuid = '" + escapeSql(vehicleuuid) + "'");
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                if (cursor2.getString(0).contains("IDDLInspection")) {
                                    String IDDLInspection = "";
                                    String[] links2 = cursor2.getString(0).split(",");
                                    for (int i2 = 0; i2 < links2.length; ++i2) {
                                        if (links2[i2].contains("IDDLInspection")) {
                                            String[] inspectionuuid = links2[i2].split(":");
                                            if (inspectionuuid[1].contains("}")) {
                                                IDDLInspection = inspectionuuid[1].substring(1, inspectionuuid[1].length() - 2);
                                            } else {
                                                IDDLInspection = inspectionuuid[1].substring(1, inspectionuuid[1].length() - 1);
                                            }
                                            // Only the first IDDLInspection entry counts. Any
                                            // later entries are ignored.
                                            break;
                                        }
                                    }
                                    // If no inspection entry was found, IDDLInspection stays ""
                                    // and this query matches no row unless a row has an empty
                                    // uuid.
                                    Cursor cursor3 = select("*", "IDDLInspection", "WHERE deleted != 1 AND uuid = '" + escapeSql(IDDLInspection) + "'");
                                    if (cursor3 != null && cursor3.moveToFirst()) {
                                        // The failure uuid is added, not the inspection uuid, and
                                        // only when the inspection row exists.
                                        vehicleuuids.add(vehicleuuid);
                                    }
                                    if (cursor3 != null && !cursor3.isClosed()) {
                                        cursor3.close();
                                    }
                                }
                            }
                            if (cursor2 != null && !cursor2.isClosed()){
                                cursor2.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return vehicleuuids;
    }

    /**
     * Appends a "Type =uuid=Name =Plates " string to VehicleUUID for every non-deleted vehicle
     * whose Name equals vehiclename exactly. Duplicates accumulate across calls.
     */
    public void addVehicleUUID(String vehiclename) {
        Cursor cursor = null;
        String filterBy = getSetting("Vehicle_filterBy", "");
        String sortBy = getSetting("Vehicle_sortby", "");
        // sortBy goes into the SQL unescaped. When the setting is empty the query ends in "ORDER
        // BY " and fails, which leads to the fallback below.
        String query = "WHERE deleted != 1 ORDER BY " + sortBy;
        // An empty filter and "No Filter" both mean every vehicle type.
        if (!(filterBy.equals("") || filterBy.equals("No Filter"))) {
            query = "WHERE deleted != 1 AND Type = '" + escapeSql(filterBy) + "' ORDER BY " + sortBy;
        }
        if (checkTable("Vehicle")) {
            try {
                cursor = getData("*", "Vehicle", query);
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                    // The retry has no filter and no ordering, so a bad sort or filter setting
                    // still yields vehicles.
                    cursor = getData("*", "Vehicle", "WHERE deleted != 1");
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (vehiclename.equals(cursor.getString(cursor.getColumnIndex("Name")))) {
                        // Column 0 is taken as the uuid, so the Vehicle table is assumed to keep
                        // uuid first.
                        VehicleUUID.add(cursor.getString(cursor.getColumnIndex("Type")) + " =" + cursor.getString(0) + "=" + cursor.getString(cursor.getColumnIndex("Name")) + " =" + cursor.getString(cursor.getColumnIndex("License_Plates")) + " ");
                    }
                    cursor.moveToNext();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // Creates a border crossing IFTA record when the current jurisdiction differs from the last recorded one.
    private void createIFTARecord(String Odometer) {
        // This method decides on a new record only when both the jurisdiction differs (dataFound)
        // and the name is a known jurisdiction (found).
        int createNewIFTARecord = 0;
        String canadianProvinces = "";
        String firstLogDateAfterReset = getSetting("FirstLogDateAfterReset", "");
        String logName = "";
        String logLatitude = "";
        String logLongitude = "";
        String provinceFromIFTATable = "";
        String vehicleUUIDFromIFTA = "";
        String vehicleNameFromIFTA = "";
        Cursor cursor = null;
        if (checkTable("IFTA")) {
            DateTime dt = new DateTime(DateTimeZone.getDefault());
            // Gives the first day of the previous month at local midnight. On the 17th of a month
            // it yields the 1st of the month before, so only crossings since then count.
            DateTime prevMonth = dt.dayOfMonth().withMinimumValue().withTime(0, 0, 0, 0).minusMonths(1);
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
            String prevMonthStr = formatter.print(prevMonth);
            try {
                // Only the newest border crossing in that window is read. The crossing it records
                // is the last known jurisdiction.
                cursor = dbAdapter.rawQuery("SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= ? ORDER BY Start DESC LIMIT 1 ", new String[]{prevMonthStr});
                if (cursor != null && cursor.moveToFirst()) {
                    provinceFromIFTATable = cursor.getString(1);
                    String linkFromIFTATable = cursor.getString(2);
                    if (!linkFromIFTATable.equals("") && linkFromIFTATable.contains(":") && linkFromIFTATable.contains("Vehicle")) {
                        // The offset 10 skips the text `Vehicle":"` (7 letters plus quote, colon,
                        // quote) to reach the uuid.
                        String vehicleFromLink = linkFromIFTATable.substring(linkFromIFTATable.lastIndexOf("Vehicle") + 10);
                        vehicleFromLink.substring(0, vehicleFromLink.indexOf('"'));
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // With no recent crossing the comparison value stays "", and no record is created.
        if (!provinceFromIFTATable.equals("")) {
            canadianProvinces = provinceFromIFTATable;
        }
        if ("".equals("")) {
            logLatitude = getSetting("Latitude", "0.0");
        }
        if ("".equals("")) {
            logLongitude = getSetting("Longitude", "0.0");
        }
        String logMapLatitude = getSetting("MapLatitude", "");
        String logMapLongitude = getSetting("MapLongitude", "");
        // Map coordinates fall back to the plain GPS settings when they are unset.
        if (logMapLatitude.equals("")) {
            logMapLatitude = getSetting("Latitude", "0.0");
        }
        if (logMapLongitude.equals("")) {
            logMapLongitude = getSetting("Longitude", "0.0");
        }
        String location = getSetting("Location", "");
        String logLocationDistance = getSetting("LocationDistance", "0.0");
        String logLocationDirection = getSetting("LocationDirection", "0.0");
        // Location is expected as "place, region". The second part is the jurisdiction name, for
        // example "Town, ON" gives "ON".
        String[] caStates = location.split(",");
        if (location.equals("") == false && location.contains(",")) {
            String[] caValues = location.split(",");
            if (caStates != null && caStates.length > 1) {
                logName = caValues[1].trim();
            }
        }
        // Two-letter codes are expanded to full names so they can match the jurisdiction list and
        // the stored State/Prov.
        if (logName.length() == 2) {
            CommonData cd = new CommonData(context);
            logName = cd.getFullStateFromAbbreviation(logName);
        }
        String[] value = getResources().getStringArray(R.array.jurisdiction_values);
        String state = "";
        int found = 0;
        for (String result : value) {
            // This is a substring match, and the last matching entry wins, so list order matters
            // when one name contains another.
            if (logName.contains(result) == true) {
                state = result;
                found = 1;
            }
        }
        int dataFound = 0;
        // The comparison ignores case. An empty value on either side means no crossing is
        // recorded.
        if (logName.equals("") == false && canadianProvinces.equals("") == false) {
            if (logName.equalsIgnoreCase(canadianProvinces) == false) {
                dataFound = 1;
            }
        }
        if (checkTable("Vehicle")) {
            if ("".equals("")) {
                cursor = null;
                try {
                    // Vehicle resolution tries three sources in turn: edit access, then ownership,
                    // then the latest inspection since the reset date. Each later source runs only
                    // while the uuid is still empty.
                    String qry = "SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND MWEditAccess LIKE ? AND Type NOT IN (" + new ApplicationUtil(context).getNonPowerUnitsAsString(null) + ")";
                    cursor = dbAdapter.rawQuery(qry, new String[]{"%" + getSetting("OWNER ", "") + "%"});
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            int CountColumnIndex = 0;
                            // COUNT(*) with no GROUP BY returns one row. A vehicle is chosen only
                            // when exactly one power unit matches, so two or more candidates leave
                            // it unresolved.
                            if (cursor.getInt(CountColumnIndex) == 1) {
                                vehicleUUIDFromIFTA = cursor.getString(1);
                                vehicleNameFromIFTA = cursor.getString(2);
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            if (vehicleUUIDFromIFTA.equals("")) {
                cursor = null;
                try {
                    String qry = "SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND Owner = ? AND Type NOT IN (" + new ApplicationUtil(context).getNonPowerUnitsAsString(null) + ")";
                    // The setting key "OWNER " includes a trailing space and must match how it was
                    // stored.
                    cursor = dbAdapter.rawQuery(qry, new String[]{getSetting("OWNER ", "")});
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            int CountColumnIndex = 0;
                            if (cursor.getInt(CountColumnIndex) == 1) {
                                vehicleUUIDFromIFTA = cursor.getString(1);
                                vehicleNameFromIFTA = cursor.getString(2);
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
        if (vehicleUUIDFromIFTA.equals("") && checkTable("IDDLInspection")) {
            cursor = null;
            try {
                String order = "ORDER BY a.Date DESC LIMIT 1";
                // Links match through a substring LIKE on the vehicle uuid. Non-power units are
                // excluded so trailers are not picked.
                String qry = "SELECT b.uuid, b.name FROM IDDLInspection a, Vehicle b WHERE a.Date > ? AND a.deleted != 1 AND a.links LIKE '%' || b.uuid || '%' AND b.type NOT IN (" + new ApplicationUtil(context).getNonPowerUnitsAsString(null) + ") " + order;
                cursor = dbAdapter.rawQuery(qry, new String[]{firstLogDateAfterReset});
                if (cursor != null && cursor.moveToFirst()) {
                    vehicleUUIDFromIFTA = cursor.getString(0);
                    vehicleNameFromIFTA = cursor.getString(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (dataFound == 1 && found == 1) {
            createNewIFTARecord = 1;
        }
        if (createNewIFTARecord == 1) {
            CommonData cd = new CommonData(context);
            ArrayList<Field> tableData = cd.getDefaultFields("IFTA");
            for (Field f : tableData) {
                if (f.getName().equals("Start")) {
                    // Start is stored as UTC ISO-8601 with milliseconds, for example
                    // 2000-01-01T00:00:00.000Z, to match DATE(Start) in the lookup above.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    Calendar calendar = Calendar.getInstance();
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String timeStampStr = dateFormat.format(calendar.getTime());
                    f.setVal(timeStampStr);
                }
                if (f.getName().equals("Odometer")) {
                    f.setVal(Odometer);
                }
                if (f.getName().equals("Equipment Number")) {
                    f.setVal(vehicleNameFromIFTA);
                }
                if (f.getName().equals("State/Prov")) {
                    f.setVal(state);
                }
                if (f.getName().equals("IFTA Type")) {
                    f.setVal("Border Crossing");
                }
            }
            // Marks the record as created by the driver. It is appended after the default fields.
            Field rrField = new Field();
            rrField.name = "Origin";
            rrField.type = "STRING";
            rrField.extendedtype = "Text";
            rrField.val = "Driver";
            tableData.add(rrField);
            // The uuid is generated here so the link row and the links update below can refer to
            // the new record.
            String iftauuid = UUID.randomUUID().toString();
            cd.createOrModifyTable("IFTA", tableData, getSetting("OWNER ", ""), getSetting("SOURCE", ""), iftauuid, "new", location, "", "", "", logLongitude, logLatitude, "0", "", "", 0, "", "", logMapLongitude, logMapLatitude, logLocationDistance, logLocationDirection);
            // INSERT OR REPLACE keeps a single link row per key if the same pair is written twice.
            if (checkTable("link")){
                dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES('" + escapeSql(vehicleUUIDFromIFTA) + "', '" + escapeSql(iftauuid) + "', 'IFTA')");
            }
            // The links JSON is written after creation and synced is reset to 0 so the change is
            // picked up again. If no vehicle was found, the uuid here is "".
            String links = "{\"Vehicle\":\"" + vehicleUUIDFromIFTA + "\"}";
            dbAdapter.execSQL("UPDATE IFTA SET links = '" + escapeSql(links) + "', synced = '0' WHERE uuid = '" + escapeSql(iftauuid) + "'");
        }
    }
}
