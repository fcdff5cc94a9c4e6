package com.valvotec.util;
import android.content.Context;
import android.database.Cursor;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Builds report data from the local IDDL database. Table presence is checked once at construction,
 * and queries against missing tables return empty results instead of failing.
 */
public class ReportObjects {

    /**
     * Static, so the latest constructed instance sets the adapter for all instances.
     */
    private static IDDLDbAdapter dbAdapter;
    private boolean driverInfoTableExists = false;
    private boolean driverLogTableExists = false;
    private boolean inspectionTableExists = false;
    private boolean inspectionFailureTableExists = false;
    private boolean vehicleTableExists = false;
    private boolean linkTableExists = false;
    private boolean historyTableExists = false;
    private boolean loadTableExists = false;
    private boolean telemetryTableExists = false;
    boolean wait_time_rule = false;
    private Context context;
    private ApplicationUtil appUtil;

    public ReportObjects(Context context, boolean wait_time_rule) {
        this.context = context;
        this.wait_time_rule = wait_time_rule;
        this.appUtil = new ApplicationUtil(context);
        dbAdapter = IDDLDbAdapter.getInstance(context);

        driverInfoTableExists = checkTable("IDDLDriverInformation");
        driverLogTableExists = checkTable("DriverLog");
        inspectionTableExists = checkTable("IDDLInspection");
        inspectionFailureTableExists = checkTable("IDDLInspectionFailure");
        vehicleTableExists = checkTable("Vehicle");
        linkTableExists = checkTable("link");
        historyTableExists = checkTable("History");
        loadTableExists = checkTable("Load");
        telemetryTableExists = checkTable("Telemetry");
    }

    /**
     * Returns the most recently modified driver row that is not deleted, or an empty bean when
     * there is none or the table is missing. Text columns are coalesced to "".
     */
    public DriverInfoBean getDriverData() {
        DriverInfoBean driverInfoBean = new DriverInfoBean();
        if (driverInfoTableExists) {
            String sql = "SELECT Uuid, IFNULL([Name],'') AS Name, IFNULL([Carrier],'') AS Carrier, " +
                    " IFNULL([Carrier_ID],'') AS Carrier_ID, IFNULL([Co-Driver],'') AS CoDriver, " +
                    "IFNULL([Carrier_Registration_ID],'') AS CarrierRegId, " +
                    " IFNULL([DriverID],'') AS DriverId, IFNULL([Main_Office_Address],'') AS Main_Office_Address, " +
                    " IFNULL([Drivers_License],'') AS Drivers_License, IFNULL([Time_Zone],'') AS Time_Zone, " +
                    " IFNULL([State],'') AS State, IFNULL([Home_Terminal],'') AS Home_Terminal, IFNULL([Driver_License_State],'') AS Driver_License_State, IFNULL([Email],'') AS Email FROM IDDLDriverInformation WHERE deleted != 1 ORDER BY modified DESC LIMIT 1";

            Cursor cursor = dbAdapter.rawQuery(sql, null);
            cursor.moveToFirst();

            int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
                // Column lookup here uses "uuid" while the query selects "Uuid"; the lookup relies
                // on the cursor matching it case-insensitively.
                driverInfoBean.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                driverInfoBean.setName(cursor.getString(cursor.getColumnIndex("Name")));
                driverInfoBean.setCarrier(cursor.getString(cursor.getColumnIndex("Carrier")));
                driverInfoBean.setCarrierId(cursor.getString(cursor.getColumnIndex("Carrier_ID")));
                driverInfoBean.setCarrierRegId(cursor.getString(cursor.getColumnIndex("CarrierRegId")));
                driverInfoBean.setCoDriver(cursor.getString(cursor.getColumnIndex("CoDriver")));
                driverInfoBean.setDriverId(cursor.getString(cursor.getColumnIndex("DriverId")));
                driverInfoBean.setMainOfficeAddress(cursor.getString(cursor.getColumnIndex("Main_Office_Address")));
                driverInfoBean.setDriverLicense(cursor.getString(cursor.getColumnIndex("Drivers_License")));
                driverInfoBean.setTimeZone(cursor.getString(cursor.getColumnIndex("Time_Zone")));
                driverInfoBean.setState(cursor.getString(cursor.getColumnIndex("State")));
                driverInfoBean.setHomeTerminal(cursor.getString(cursor.getColumnIndex("Home_Terminal")));
                driverInfoBean.setDriverLicenseState(cursor.getString(cursor.getColumnIndex("Driver_License_State")));
                driverInfoBean.setEmail(cursor.getString(cursor.getColumnIndex("Email")));

                cursor.moveToNext();
            }
            cursor.close();
        }

        return driverInfoBean;
    }

    /**
     * Merges the day's duty log rows with this owner's inspections into one list sorted by time.
     * Any failure is logged and returns what was collected so far, often an empty list.
     */
    public ArrayList<HashMap<String, String>> getDriverLogInspectionDataList(String inspectionColumn, String driverColumn, String logDate, String timeZoneId) {

        ArrayList<HashMap<String, String>> driverLogInspectionList = new ArrayList<>();

        try {
            if (driverLogTableExists) {
                // driverColumn and inspectionColumn are pasted into the SQL text, not bound, so
                // they must be plain column names chosen by the caller.
                String sqlDriverLog = "SELECT Type_Driver_Log, Start AS SortDate, Location, Remark, " +
                        "Odometer, NULL AS Start_odometer, NULL AS owner, Modified FROM DriverLog WHERE deleted !=1 AND strftime('%Y-%m-%d'," + driverColumn + ")=" +
                        "?";

                // The inspection SELECT must keep eight columns in the same order as this one,
                // because UNION ALL matches by position and the row loop reads by index 0..5;
                // SortDate is the only name the ORDER BY can use.
                String sqlInspection = "";
                String sql = "";

                Cursor cursor;
                if (inspectionTableExists) {
                    String sqlType = "SELECT * FROM IDDLInspection LIMIT 0,1";
                    Cursor cursorType = dbAdapter.rawQuery(sqlType, null);
                    cursorType.moveToFirst();
                    // Older IDDLInspection schemas may lack Odometer or Start_odometer, so a NULL
                    // stands in for whichever is absent to keep the column count at eight. The
                    // probe reads only column names, so it works on an empty table too.
                    if (cursorType.getColumnIndex("Odometer") == -1) {
                        sqlInspection = "SELECT Type, Date, Location, Observation, NULL, Start_odometer, owner, Modified FROM " +
                                "IDDLInspection WHERE deleted !=1 AND strftime('%Y-%m-%d'," + inspectionColumn + ") = ? AND owner = ?";

                    } else if (cursorType.getColumnIndex("Start_odometer") == -1) {
                        sqlInspection = "SELECT Type, Date, Location, Observation, Odometer, NULL, owner, Modified FROM " +
                                "IDDLInspection WHERE deleted !=1 AND strftime('%Y-%m-%d'," + inspectionColumn + ") = ? AND owner = ?";
                    } else {
                        sqlInspection = "SELECT Type, Date, Location, Observation, Odometer, Start_odometer, owner, Modified FROM " +
                                "IDDLInspection WHERE deleted !=1 AND strftime('%Y-%m-%d'," + inspectionColumn + ") = ? AND owner = ?";
                    }

                    cursorType.close();
                    sql = sqlDriverLog + " UNION ALL " + sqlInspection + " ORDER BY SortDate, Modified ASC";
                    // Parameters bind in the order the placeholders appear across the union: the
                    // log date for DriverLog, then the log date and owner for IDDLInspection.
                    String[] selectionArgs = new String[]{logDate, logDate, getSetting("OWNER ", "")};

                    cursor = dbAdapter.rawQuery(sql, selectionArgs);
                } else {
                    sql = sqlDriverLog + " ORDER BY SortDate, Modified ASC";
                    cursor = dbAdapter.rawQuery(sql, new String[]{logDate});
                }
                cursor.moveToFirst();
                int rowCount = cursor.getCount();
                for (int i = 0; i < rowCount; i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Type", cursor.getString(0));
                    // Dates are shifted to the given time zone here; getDriverLogItemList later
                    // parses them with the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern, so the converted
                    // value has to keep that shape.
                    map.put("Date", convertGMTtoLocal(cursor.getString(1), "", timeZoneId));
                    String location = cursor.getString(2);
                    // Locations stored with quotes keep only the text between the first pair of
                    // quotes. A null Location throws here, and the catch below then returns only
                    // the rows gathered so far.
                    String[] splitLoc = location.split("\"");
                    if (splitLoc.length > 1) {
                        location = splitLoc[1];
                        location = location.replace("\"]", "");
                    }

                    map.put("Location", location);

                    String remark = cursor.getString(3);
                    if (remark == null)
                        remark = "";
                    map.put("Remark", remark);
                    // A Pre-trip row shows its start odometer; every other row shows Odometer,
                    // which is NULL for inspections on schemas without that column and becomes "".
                    if (cursor.getString(0).equals("Pre-trip")) {
                        String startOdometer = cursor.getString(5);
                        if (startOdometer == null)
                            startOdometer = "";
                        map.put("Odometer", startOdometer);
                    } else {
                        String odometer = cursor.getString(4);
                        if (odometer == null)
                            odometer = "";
                        map.put("Odometer", odometer);
                    }
                    driverLogInspectionList.add(map);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return driverLogInspectionList;
    }

    /**
     * Renders rows as absolutely positioned HTML divs, with a "Page-Break" marker that the caller
     * is expected to split on. dateTypeMap is filled as a side effect.
     */
    public String getDriverLogItemList(ArrayList<HashMap<String, String>> driverLogInspectionList, String driverColumn, String inspectionColumn, Map<String, String> dateTypeMap, Properties properties) {

        String itemList = "";

        try {
            // An empty list gives "" with no page-break marker.
            if (driverLogInspectionList.size() <= 0)
                return "";

            // Default color
            String color = "#000000";

            if (properties.getProperty("Default_Row_Color") != null)
                color = properties.getProperty("Default_Row_Color");

            String lozRowColor = "#000000";
            if (properties.getProperty("LoadCheck_Row_Color") != null)
                lozRowColor = properties.getProperty("LoadCheck_Row_Color");

            String dgRowColor = "#000000";
            if (properties.getProperty("DutyStatus_Row_Color") != null)
                dgRowColor = properties.getProperty("DutyStatus_Row_Color");

            String otherRowColor = "#03F;";
            if (properties.getProperty("Other_Row_Color") != null)
                otherRowColor = properties.getProperty("Other_Row_Color");

            String colFontSize = "";
            if (properties.getProperty("Col_Font_Size") != null)
                colFontSize = properties.getProperty("Col_Font_Size");

            // A left position of -1 means the key is absent, and that column is skipped entirely.
            // A value that is present but not numeric throws, and the method then returns "".
            float dateColX = -1;
            if (properties.getProperty("Date_Col_Left") != null)
                dateColX = Float.parseFloat(properties.getProperty("Date_Col_Left"));
            float typeColX = -1;
            if (properties.getProperty("Type_Col_Left") != null)
                typeColX = Float.parseFloat(properties.getProperty("Type_Col_Left"));
            float locationColX = -1;
            if (properties.getProperty("Location_Col_Left") != null)
                locationColX = Float.parseFloat(properties.getProperty("Location_Col_Left"));
            float odometerColX = -1;
            if (properties.getProperty("Odometer_Col_Left") != null)
                odometerColX = Float.parseFloat(properties.getProperty("Odometer_Col_Left"));
            float observationColX = -1;
            if (properties.getProperty("Observation_Col_Left") != null)
                observationColX = Float.parseFloat(properties.getProperty("Observation_Col_Left"));

            float itemListColY = -1;
            // The Oil_Field variants of top, min rows and max rows apply when wait_time_rule is
            // set. A missing key leaves -1; with max -1 the list is never shorter than it, so the
            // marker comes only at index (int)(-2), which is never reached.
            if (!wait_time_rule) {
                if (properties.getProperty("ItemList_Col_Top") != null)
                    itemListColY = Float.parseFloat(properties.getProperty("ItemList_Col_Top"));
            } else {
                if (properties.getProperty("ItemList_Col_Top_Oil_Field") != null)
                    itemListColY = Float.parseFloat(properties.getProperty("ItemList_Col_Top_Oil_Field"));
            }

            float lineSpacing = 0;
            if (properties.getProperty("Item_List_Row_Height") != null)
                lineSpacing = Float.parseFloat(properties.getProperty("Item_List_Row_Height"));

            float minUsedRow = -1;
            if (!wait_time_rule) {
                if (properties.getProperty("Item_List_Min_Rows") != null)
                    minUsedRow = Float.parseFloat(properties.getProperty("Item_List_Min_Rows"));
            } else {
                if (properties.getProperty("Item_List_Min_Rows_Oil_Field") != null)
                    minUsedRow = Float.parseFloat(properties.getProperty("Item_List_Min_Rows_Oil_Field"));
            }

            float maxUsedRow = -1;
            if (wait_time_rule) {
                if (properties.getProperty("Item_List_Max_Rows_Oil_Field") != null)
                    maxUsedRow = Float.parseFloat(properties.getProperty("Item_List_Max_Rows_Oil_Field"));
            } else {
                if (properties.getProperty("Item_List_Max_Rows") != null) {
                    maxUsedRow = Float.parseFloat(properties.getProperty("Item_List_Max_Rows"));
                }
            }

            // Parsing uses the default time zone because no zone is set on timeSdf, and the
            // literal 'Z' is only matched, never applied as UTC.
            SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateFormat fmt = DateFormat.getDateTimeInstance();
            int usedRowCount = 0;
            boolean pageBreak = false;

            for (int i = 0; i < driverLogInspectionList.size(); i++) {
                HashMap<String, String> map = driverLogInspectionList.get(i);

                Date date = null;
                try {
                    // A date that fails to parse leaves null, and fmt.format then throws. That
                    // ends the loop and returns only the HTML built so far.
                    date = timeSdf.parse(map.get("Date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String location = map.get("Location");
                String remark = map.get("Remark");
                String odometer = map.get("Odometer");
                String DEFAULT = map.get("Type");

                String finalDate = null;
                // Load Check rows and non-duty rows record their UTC timestamp and type into
                // dateTypeMap; duty-status rows do not. Non-duty types are shown with "
                // Inspection" appended.
                if (DEFAULT.equals("Load Check")) {
                    color = lozRowColor;
                    finalDate = fmt.format(date);
                    dateTypeMap.put(timeSdf.format(date).toString(), DEFAULT);

                } else if (DEFAULT.equals("On Duty") || DEFAULT.contains("Off Duty") || DEFAULT.equals("Driving") || DEFAULT.contains("Sleeper Berth") || DEFAULT.equals("Waiting Time")) {
                    color = dgRowColor;
                    finalDate = fmt.format(date);

                } else {
                    color = otherRowColor;
                    finalDate = fmt.format(date);
                    dateTypeMap.put(timeSdf.format(date).toString(), DEFAULT);
                    DEFAULT = DEFAULT + " Inspection";
                }

                // An empty odometer prints as 0; other values are cut to whole units, so "1234.7"
                // shows as 1234. A value that is not numeric keeps its trailing space and is
                // printed as is.
                if (odometer.equals("")) {
                    odometer = "0";
                } else {
                    odometer = odometer + " ";
                }
                try {
                    String trimmedOdometer = odometer.trim();

                    double trimValue = Double.parseDouble(trimmedOdometer);
                    Long l = (long) trimValue;
                    odometer = String.valueOf(l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After the first page break the rows restart near the top of the next page
                if (pageBreak && (itemListColY > 20)) {
                    usedRowCount = 0;
                    itemListColY = 20;
                }
                // top = rows used * row height + start. With start 300 and height 15, the third
                // row (usedRowCount 2) lands at 330.
                float top = usedRowCount * lineSpacing + itemListColY;

                if (dateColX > -1) {
                    //log date
                    itemList += "<div style='position: absolute; left: " + dateColX + "; top: " + top + "'> " +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + color + ";" + " font-weight: normal; font-style: normal; text-decoration: none'>" +
                            finalDate + "</span> " +
                            "</div>";
                }

                if (typeColX > -1) {
                    itemList += "<div style='position: absolute; left: " + typeColX + "; top: " + top + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + color + ";" +
                            " font-weight: normal; font-style: normal; text-decoration: none'>" +
                            DEFAULT + "</span></div>";
                }
                if (locationColX > -1) {
                    itemList += "<div style='position: absolute; left: " + locationColX + "; top: " + top + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + color + ";" +
                            " font-weight: normal; font-style: normal; text-decoration: none'>" +
                            location + "</span></div>";
                }
                if (odometerColX > -1) {
                    itemList += "<div style='position: absolute; left: " + odometerColX + "; top: " + top + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + color + ";" +
                            " font-weight: normal; font-style: normal; text-decoration: none'>" +
                            odometer + "</span></div>";
                }
                //observation
                if (observationColX > -1) {
                    itemList += "<div style='position: absolute; left: " + observationColX + "; top: " + top + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + color + ";" +
                            " font-weight: normal; font-style: normal; text-decoration: none'>" +
                            remark + "</span></div>";
                }

                // When the list is shorter than the maximum, a single marker goes after the last
                // row, once at least the minimum row count has been reached. Otherwise it goes
                // after row maxUsedRow - 1. With max 10 and 14 rows, the marker follows the tenth
                // row, index 9. It is emitted at most once, because pageBreak stays true.
                if ((driverLogInspectionList.size() < maxUsedRow) && !pageBreak) {
                    if (i >= minUsedRow - 1) {
                        if (i == (driverLogInspectionList.size() - 1)) {
                            itemList += "<div style='position: absolute; left: " + 0 + "; top: " + 0 + "'>" +
                                    "Page-Break" +
                                    "</div>";
                            pageBreak = true;
                        }
                    }
                } else {
                    if (!pageBreak && i == (int) (maxUsedRow - 1)) {
                        itemList += "<div style='position: absolute; left: " + 0 + "; top: " + 0 + "'>" +
                                "Page-Break" +
                                "</div>";
                        pageBreak = true;
                    }
                }

                usedRowCount++;
            }

            return itemList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Only Pre-trip and Daily inspections for a single day and for the current owner, oldest
     * first.
     */
    public ArrayList<HashMap<String, String>> getInspectionDataList(String occurredAt, String date) {

        ArrayList<HashMap<String, String>> inspectionList = new ArrayList<>();
        // The key "OWNER " includes a trailing space and must match the stored setting name
        // exactly.
        String owner = getSetting("OWNER ", "");
        try {
            if (inspectionTableExists) {
                String sql = "SELECT uuid, Date, Location, Shipper, " +
                        "Commodities, Documents, Type, Observation FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d', " + occurredAt + ") = ? AND (Type = " +
                        "'Pre-trip' OR Type = 'Daily') AND  Owner = ? ORDER BY Date ASC";

                Cursor cursor = dbAdapter.rawQuery(sql, new String[]{date, owner});

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                    map.put("Date", cursor.getString(cursor.getColumnIndex("Date")));
                    map.put("Location", cursor.getString(cursor.getColumnIndex("Location")));
                    map.put("Shipper", cursor.getString(cursor.getColumnIndex("Shipper")));
                    map.put("Commodities", cursor.getString(cursor.getColumnIndex("Commodities")));
                    map.put("Documents", cursor.getString(cursor.getColumnIndex("Documents")));
                    map.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
                    map.put("Observation", cursor.getString(cursor.getColumnIndex("Observation")));

                    inspectionList.add(map);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inspectionList;
    }

    /**
     * reportOrder is appended after ORDER BY Date and must be ASC, DESC or empty. Odometer columns
     * missing from the schema are reported as "0".
     */
    public ArrayList<HashMap<String, String>> getInspectionDataList(String occurredAt, String fromDate, String toDate, String reportOrder) {

        ArrayList<HashMap<String, String>> dutyGraphList = new ArrayList<>();
        String owner = getSetting("OWNER ", "");
        try {
            if (inspectionTableExists) {
                String sql = "SELECT * FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + occurredAt + ") >= ? AND strftime('%Y-%m-%d'," + occurredAt + ") <= ? AND  Owner = ? ORDER BY Date " + reportOrder;

                Cursor cursor = dbAdapter.rawQuery(sql, new String[]{fromDate, toDate, owner});

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                    map.put("Date", cursor.getString(cursor.getColumnIndex("Date")));
                    map.put("Location", cursor.getString(cursor.getColumnIndex("Location")));
                    map.put("Shipper", cursor.getString(cursor.getColumnIndex("Shipper")));
                    map.put("Commodities", cursor.getString(cursor.getColumnIndex("Commodities")));
                    map.put("Documents", cursor.getString(cursor.getColumnIndex("Documents")));
                    map.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
                    map.put("Observation", cursor.getString(cursor.getColumnIndex("Observation")));
                    // Read from "links", which must exist in IDDLInspection; otherwise
                    // getColumnIndex gives -1, the read throws, and the rows collected so far are
                    // returned.
                    map.put("Links", cursor.getString(cursor.getColumnIndex("links")));
                    if (cursor.getColumnIndex("Odometer") != -1)
                        map.put("Odometer", cursor.getString(cursor.getColumnIndex("Odometer")));
                    else
                        map.put("Odometer", "0");
                    if (cursor.getColumnIndex("Start_odometer") != -1)
                        map.put("StartOdometer", cursor.getString(cursor.getColumnIndex("Start_odometer")));
                    else
                        map.put("StartOdometer", "0");

                    if (cursor.getColumnIndex("Midnight_odometer") != -1)
                        map.put("MidnightOdometer", cursor.getString(cursor.getColumnIndex("Midnight_odometer")));
                    else
                        map.put("MidnightOdometer", "0");
                    if (cursor.getColumnIndex("End_odometer") != -1)
                        map.put("EndOdometer", cursor.getString(cursor.getColumnIndex("End_odometer")));
                    else
                        map.put("EndOdometer", "0");
                    dutyGraphList.add(map);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dutyGraphList;
    }
}
