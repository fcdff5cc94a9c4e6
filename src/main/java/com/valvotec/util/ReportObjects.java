/*
 * Builds the data pieces of driver log and inspection reports from the local SQLite store: driver
 * details, merged duty and inspection rows, load and vehicle lists, odometer and engine-hour
 * totals, telemetry rows, and HTML fragments of absolutely positioned divs whose coordinates and
 * colors come from template Properties. The constructor records which tables exist, and many query
 * methods test those flags before querying, returning empty results when the table they need is
 * absent. Callers pass SQL column expressions that are spliced into strftime('%Y-%m-%d', ...)
 * filters, while days and the owner from the "OWNER " preference are bound as arguments. UTC
 * timestamps in the ISO pattern ending in a literal Z are moved into a zone by convertGMTtoLocal
 * before display. The later methods normalize single export fields by turning commas and line
 * breaks into semicolons, truncating or padding to fixed lengths, clamping numbers and
 * upper-casing.
 */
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
import android.util.SparseArray;
import android.util.Log;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import java.io.IOException;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xmlpull.v1.XmlPullParserException;
import java.text.DecimalFormat;
import org.json.JSONArray;
import android.text.TextUtils;
import java.util.TreeMap;
import android.content.SharedPreferences;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import org.joda.time.DateTimeZone;
import android.annotation.SuppressLint;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every constructor call re-reads the table list, so an instance does not see tables created after
 * it was built; apart from the existence flags, an instance holds the context, the wait_time_rule
 * flag and an ApplicationUtil built from the context.
 */
public class ReportObjects {

    /**
     * Static and reassigned by each constructor, so all instances share the adapter from
     * IDDLDbAdapter.getInstance; the static checkTable reads it, so it depends on an instance
     * having been constructed first.
     */
    private static IDDLDbAdapter dbAdapter;
    /**
     * The existence flags are filled once in the constructor and never refreshed; queries guarded
     * by them fall back to empty results instead of failing on a missing table.
     */
    private boolean driverInfoTableExists = false;
    private boolean driverLogTableExists = false;
    private boolean inspectionTableExists = false;
    private boolean inspectionFailureTableExists = false;
    private boolean vehicleTableExists = false;
    private boolean linkTableExists = false;
    private boolean historyTableExists = false;
    private boolean loadTableExists = false;
    private boolean telemetryTableExists = false;
    /**
     * When true, getDriverLogItemList and getDotReportItemList read the _Oil_Field variants of the
     * item-list top, minimum-rows and maximum-rows properties; row height and column positions
     * come from the same keys either way.
     */
    boolean wait_time_rule = false;
    /**
     * Used for the IDDLPref shared preferences, for resolving the state abbreviation XML resource
     * and for building ApplicationUtil helpers.
     */
    private Context context;
    /**
     * Used by getFileName for sumDigits and removeNonAlphaNumericCharacters; other methods build
     * their own ApplicationUtil.
     */
    private ApplicationUtil appUtil;

    public ReportObjects(Context context, boolean wait_time_rule) {
        this.context = context;
        this.wait_time_rule = wait_time_rule;
        this.appUtil = new ApplicationUtil(context);
        // This assignment has to precede the checkTable calls below: checkTable is static and runs
        // its sqlite_master query through this field.
        dbAdapter = IDDLDbAdapter.getInstance(context);

        // Each flag comes from an exact-name lookup in sqlite_master, so a view or index with the
        // same name would also make the flag true.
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
     * Returns a DriverInfoBean filled from the most recently modified non-deleted driver
     * information row, or a bean with only its defaults when the table is absent or holds no such
     * row.
     */
    public DriverInfoBean getDriverData() {
        DriverInfoBean driverInfoBean = new DriverInfoBean();
        if (driverInfoTableExists) {
            // IFNULL makes every listed column except Uuid come back as an empty string rather
            // than NULL, and the aliases given here are the names the getColumnIndex calls below
            // look up.
            String sql = "SELECT Uuid, IFNULL([Name],'') AS Name, IFNULL([Carrier],'') AS Carrier, " +
                    " IFNULL([Carrier_ID],'') AS Carrier_ID, IFNULL([Co-Driver],'') AS CoDriver, " +
                    "IFNULL([Carrier_Registration_ID],'') AS CarrierRegId, " +
                    " IFNULL([DriverID],'') AS DriverId, IFNULL([Main_Office_Address],'') AS Main_Office_Address, " +
                    " IFNULL([Drivers_License],'') AS Drivers_License, IFNULL([Time_Zone],'') AS Time_Zone, " +
                    " IFNULL([State],'') AS State, IFNULL([Home_Terminal],'') AS Home_Terminal, IFNULL([Driver_License_State],'') AS Driver_License_State, IFNULL([Email],'') AS Email FROM IDDLDriverInformation WHERE deleted != 1 ORDER BY modified DESC LIMIT 1";

            Cursor cursor = dbAdapter.rawQuery(sql, null);
            cursor.moveToFirst();

            // LIMIT 1 caps the count at one, so the loop runs at most once and an empty result
            // leaves the bean untouched.
            int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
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
     * Merges one day's DriverLog rows and, when the table exists, that day's inspections for the
     * current owner into a time-ordered list of maps keyed Type, Date, Location, Remark and
     * Odometer. driverColumn and inspectionColumn are SQL expressions spliced into the strftime
     * filters; logDate is bound as yyyy-MM-dd.
     */
    public ArrayList<HashMap<String, String>> getDriverLogInspectionDataList(String inspectionColumn, String driverColumn, String logDate, String timeZoneId) {

        ArrayList<HashMap<String, String>> driverLogInspectionList = new ArrayList<>();

        try {
            if (driverLogTableExists) {
                // The NULL placeholders give this select the same eight columns as the inspection
                // select so UNION ALL can join them; the combined result takes its column names
                // from this first select, which is why the shared ORDER BY uses SortDate.
                String sqlDriverLog = "SELECT Type_Driver_Log, Start AS SortDate, Location, Remark, " +
                        "Odometer, NULL AS Start_odometer, NULL AS owner, Modified FROM DriverLog WHERE deleted !=1 AND strftime('%Y-%m-%d'," + driverColumn + ")=" +
                        "?";

                String sqlInspection = "";
                String sql = "";

                Cursor cursor;
                if (inspectionTableExists) {
                    // Reads at most one row only to learn the table's column names; getColumnIndex
                    // works from the result's column list, so the probe also works on an empty
                    // table.
                    String sqlType = "SELECT * FROM IDDLInspection LIMIT 0,1";
                    Cursor cursorType = dbAdapter.rawQuery(sqlType, null);
                    cursorType.moveToFirst();
                    // Picks among three selects by schema: without Odometer a NULL takes its
                    // place, without Start_odometer a NULL takes that place, otherwise both are
                    // read. The first branch assumes Start_odometer exists whenever Odometer does
                    // not.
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
                    // ORDER BY after UNION ALL sorts the combined rows, first by timestamp and
                    // then by Modified to break ties between rows with the same time.
                    sql = sqlDriverLog + " UNION ALL " + sqlInspection + " ORDER BY SortDate, Modified ASC";
                    // Arguments bind by position: the driver-log day, the inspection day, then the
                    // owner read from the "OWNER " preference key, whose trailing space is part of
                    // the key.
                    String[] selectionArgs = new String[]{logDate, logDate, getSetting("OWNER ", "")};

                    cursor = dbAdapter.rawQuery(sql, selectionArgs);
                } else {
                    sql = sqlDriverLog + " ORDER BY SortDate, Modified ASC";
                    // Without the inspection table the query has a single placeholder, so only the
                    // log day is bound.
                    cursor = dbAdapter.rawQuery(sql, new String[]{logDate});
                }
                cursor.moveToFirst();
                int rowCount = cursor.getCount();
                for (int i = 0; i < rowCount; i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Type", cursor.getString(0));
                    // An empty output format makes convertGMTtoLocal return the ISO pattern
                    // shifted into timeZoneId, the same pattern getDriverLogItemList parses.
                    map.put("Date", convertGMTtoLocal(cursor.getString(1), "", timeZoneId));
                    String location = cursor.getString(2);
                    // Locations can be stored as an array of quoted strings; splitting on the
                    // double quote puts the text inside the first pair of quotes at index 1, so
                    // ["Depot A","x"] yields Depot A, while a value without quotes is kept whole.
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
                    // Pre-trip rows show the start odometer from column 5 and other rows the
                    // odometer from column 4; driver-log rows carry NULL in column 5, and a NULL
                    // in either case becomes an empty string.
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
     * Renders the merged rows as HTML divs placed at absolute left/top positions read from the
     * template Properties, one line per row, and adds a single Page-Break marker div. Along the
     * way it records the ISO time and type of each Load Check and inspection row in dateTypeMap.
     */
    public String getDriverLogItemList(ArrayList<HashMap<String, String>> driverLogInspectionList, String driverColumn, String inspectionColumn, Map<String, String> dateTypeMap, Properties properties) {

        String itemList = "";

        try {
            // An empty list returns an empty string before any property is read.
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

            // -1 marks a column the template does not place; each column div below is emitted only
            // when its left position is above -1, so a template drops a column by omitting its
            // key. A value that is not a number throws and the method returns an empty string.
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
            // wait_time_rule switches this top and the minimum and maximum row counts to their
            // _Oil_Field keys.
            if (!wait_time_rule) {
                if (properties.getProperty("ItemList_Col_Top") != null)
                    itemListColY = Float.parseFloat(properties.getProperty("ItemList_Col_Top"));
            } else {
                if (properties.getProperty("ItemList_Col_Top_Oil_Field") != null)
                    itemListColY = Float.parseFloat(properties.getProperty("ItemList_Col_Top_Oil_Field"));
            }

            // With no row height every row gets the same top, since top is the row count times the
            // height plus the list top.
            float lineSpacing = 0;
            if (properties.getProperty("Item_List_Row_Height") != null)
                lineSpacing = Float.parseFloat(properties.getProperty("Item_List_Row_Height"));

            // Minimum and maximum row counts default to -1; with no maximum the size test below
            // fails and the else branch waits for an index of -2, so no page break is emitted.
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

            // timeSdf round-trips the ISO strings produced by convertGMTtoLocal; with a literal Z
            // it parses and formats in the device's default zone, so wall-clock fields are kept as
            // given. fmt renders them in the device's default date-time style.
            SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateFormat fmt = DateFormat.getDateTimeInstance();
            // usedRowCount positions rows on the current page and is reset once after the page
            // break; pageBreak makes sure only one marker is written.
            int usedRowCount = 0;
            boolean pageBreak = false;

            for (int i = 0; i < driverLogInspectionList.size(); i++) {
                HashMap<String, String> map = driverLogInspectionList.get(i);

                // A date that fails to parse stays null and the format calls below then fail,
                // which the outer catch turns into returning the markup built so far.
                Date date = null;
                try {
                    date = timeSdf.parse(map.get("Date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String location = map.get("Location");
                String remark = map.get("Remark");
                String odometer = map.get("Odometer");
                String DEFAULT = map.get("Type");

                String finalDate = null;
                // Load Check rows take the load-check color and are recorded in dateTypeMap under
                // their ISO time; duty changes (On Duty, Driving, Waiting Time, or any type
                // containing Off Duty or Sleeper Berth) take the duty color and are not recorded.
                if (DEFAULT.equals("Load Check")) {
                    color = lozRowColor;
                    finalDate = fmt.format(date);
                    dateTypeMap.put(timeSdf.format(date).toString(), DEFAULT);

                } else if (DEFAULT.equals("On Duty") || DEFAULT.contains("Off Duty") || DEFAULT.equals("Driving") || DEFAULT.contains("Sleeper Berth") || DEFAULT.equals("Waiting Time")) {
                    color = dgRowColor;
                    finalDate = fmt.format(date);

                } else {
                    // Any other type is treated as an inspection: it takes the other-row color, is
                    // recorded in dateTypeMap under its raw type, and is displayed with an
                    // Inspection suffix, so Pre-trip shows as Pre-trip Inspection.
                    color = otherRowColor;
                    finalDate = fmt.format(date);
                    dateTypeMap.put(timeSdf.format(date).toString(), DEFAULT);
                    DEFAULT = DEFAULT + " Inspection";
                }

                // An empty odometer shows as 0; otherwise the value is parsed and truncated to a
                // whole number, so 12345.9 becomes 12345. Text that does not parse stays as read
                // with a trailing space added.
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
                // Example: with ItemList_Col_Top 200 and row height 15 the fourth row
                // (usedRowCount 3) sits at 245; after the page break the next row sits at 20 and
                // later rows follow at 35, 50 and so on.
                float top = usedRowCount * lineSpacing + itemListColY;

                // The date column shows the default-style date-time, while dateTypeMap keeps the
                // ISO form.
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

                // When the list is shorter than the maximum, the marker follows the last row if
                // that row's index is at least minUsedRow - 1; otherwise it follows the row at
                // index maxUsedRow - 1. Example: max 10 and min 3 with 6 rows puts it after row 5;
                // with 12 rows it goes after row 9 and rows 10 and 11 restart near the top; with 2
                // rows no marker is written.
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

                // Counted after the row is drawn, so the reset at the start of the next iteration
                // puts the first row of the new page at position 0.
                usedRowCount++;
            }

            return itemList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Lists one day's Pre-trip and Daily inspections for the current owner in Date order, as maps
     * keyed Uuid, Date, Location, Shipper, Commodities, Documents, Type and Observation; Date
     * keeps the raw stored value without zone conversion.
     */
    public ArrayList<HashMap<String, String>> getInspectionDataList(String occurredAt, String date) {

        ArrayList<HashMap<String, String>> inspectionList = new ArrayList<>();
        String owner = getSetting("OWNER ", "");
        try {
            if (inspectionTableExists) {
                // occurredAt is an SQL expression spliced into strftime; the day and the owner are
                // bound as arguments in that order.
                String sql = "SELECT uuid, Date, Location, Shipper, " +
                        "Commodities, Documents, Type, Observation FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d', " + occurredAt + ") = ? AND (Type = " +
                        "'Pre-trip' OR Type = 'Daily') AND  Owner = ? ORDER BY Date ASC";

                Cursor cursor = dbAdapter.rawQuery(sql, new String[]{date, owner});

                cursor.moveToFirst();
                // Walking with isAfterLast after moveToFirst also covers an empty result, where
                // the cursor is already past the end.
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
     * Lists the current owner's inspections of any type whose day falls between fromDate and
     * toDate inclusive, ordered by Date in the direction given by reportOrder, such as ASC or
     * DESC, which is appended to the SQL as given.
     */
    public ArrayList<HashMap<String, String>> getInspectionDataList(String occurredAt, String fromDate, String toDate, String reportOrder) {

        ArrayList<HashMap<String, String>> dutyGraphList = new ArrayList<>();
        String owner = getSetting("OWNER ", "");
        try {
            if (inspectionTableExists) {
                // SELECT * lets the optional odometer columns be detected per result, since the
                // table may lack them.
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
                    // Links is read from the links column, which this query requires;
                    // calculateMileage searches its text for IDDLInspectionFailure.
                    map.put("Links", cursor.getString(cursor.getColumnIndex("links")));
                    // A missing odometer column is reported as "0", so callers can parse these
                    // values as numbers; a present column holding NULL yields a null entry
                    // instead.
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

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, so a'b becomes
	 * a''b; String.valueOf turns a null into the text null rather than failing.
	 */
	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns one map per distinct load row, holding only Documents, for loads whose actual pickup
	 * window covers insDateAsLocal, minus rows that also come out of the planned pickup window.
	 * The four column arguments are SQL expressions spliced into strftime; orderClause follows
	 * ORDER BY Date.
	 */
	public ArrayList<HashMap<String, String>> getLoadDataList(String pickUpStart,String pickUpEnd,String actualPickUpStart,String actualPickUpEnd,String insDateAsLocal, String orderClause) {
		String ldsql = "";
		getSetting("OWNER ", "");

		Cursor ldc = null;
		ArrayList<HashMap<String, String>> loadDataList = new ArrayList<HashMap<String, String>>();

		try {

			ArrayList<HashMap<String, String>> loadDataList3 = new ArrayList<HashMap<String, String>>();

			if(loadTableExists){
				// EXCEPT compares whole rows, so an actual-pickup row is dropped only when a load
				// with the same Shipper, Commodities and Documents has a PickUp equal to this
				// Actual_PickUp and a planned window covering the day; EXCEPT also removes
				// duplicates. Rows whose Actual_PickUp equals the fixed timestamp literal are left
				// out.
				ldsql = "SELECT '' AS uuid, Shipper, Commodities, Documents, Actual_PickUp AS "
						+ "Date FROM Load WHERE deleted != 1 AND Actual_PickUp != '2222-01-01T23:59:59.000Z' AND "
						+ "(strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', "+actualPickUpStart+") AND "
						+ "strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', "+actualPickUpEnd+")) "
						+ "EXCEPT SELECT '' AS uuid, Shipper, Commodities, Documents, "
						+ "PickUp AS Date FROM Load WHERE deleted != 1 AND "
						+ "(strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', "+pickUpStart+") AND "
						+ "strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', "+pickUpEnd+")) ORDER BY Date " + orderClause;

				// All four placeholders receive the same day, which is tested against the start
				// and end of both windows.
				ldc = dbAdapter.rawQuery(ldsql, new String[] { insDateAsLocal, insDateAsLocal, insDateAsLocal, insDateAsLocal });

				ldc.moveToFirst();

				while (ldc.isAfterLast() == false) {
					HashMap<String, String> loadMap = new HashMap<String, String>();
					loadMap.put("Documents", ldc.getString(ldc.getColumnIndex("Documents")));
					loadDataList3.add(loadMap);
					ldc.moveToNext();
				}
				ldc.close();

				loadDataList.addAll(loadDataList3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return loadDataList;
	}

	//Method for Failed Items List 
	public String getFailedItemList(ArrayList<HashMap<String, String>> list, String dateStr,String timeZone, Map<String, String> notesInspectionMap,java.util.Properties properties){
		// Builds the failed-item section as positioned divs. For each inspection in list it
		// renders the day's Load Check inspections with their linked vehicles into loadTemp, then
		// the failures recorded for the inspection's vehicles, then a Non-Failure Observation row
		// when due, and finally appends loadTemp. dateStr is an SQL expression spliced into the
		// load-check filter.
		String temp = "";
		String owner = getSetting("OWNER ", "");

		// An empty list returns an empty string.
		if(list.size() > 0){
			String equipColor;
			float LOAD_FAILEDLIST_COL_TOP;
			float LOAD_CHECK_COL_LEFT;
			float LOAD_INSPECTIONTYPE_COL_LEFT;
			float LOAD_INSPECTIONITEM_COL_LEFT;
			float LOAD_INSPECTIONRMRK_COL_LEFT;
			float LOAD_FAILEDLIST_ROW_HEIGHT;
			int LOAD_REMARK_MIN_ROWS;
			int LOAD_REMARK_MAX_ROWS;

			// equipColor holds the Col_Font_Size property and is used as the font-size of every
			// span; the text color is fixed at black.
			equipColor =  properties.getProperty("Col_Font_Size") == null ? "" : properties.getProperty("Col_Font_Size");
			// A -1 left position switches its column off; the four columns hold the vehicle or
			// equipment name, the vehicle type, the item name and the remark.
			LOAD_CHECK_COL_LEFT = properties.getProperty("EquipName_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("EquipName_Col_Left"));
			LOAD_INSPECTIONTYPE_COL_LEFT = properties.getProperty("EquipType_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("EquipType_Col_Left"));
			LOAD_INSPECTIONITEM_COL_LEFT = properties.getProperty("FailedItem_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("FailedItem_Col_Left"));
			LOAD_INSPECTIONRMRK_COL_LEFT = properties.getProperty("InspectionRemark_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("InspectionRemark_Col_Left"));
			// LOAD_FAILEDLIST_COL_TOP changes later: it drops to 20 after a page break when it was
			// above 20, and to 0 once a load-check block has been written, and those values carry
			// over to later inspections in the list.
			LOAD_FAILEDLIST_COL_TOP = properties.getProperty("FailedList_Col_Top") == null ? -1 : Float.parseFloat(properties.getProperty("FailedList_Col_Top"));
			LOAD_FAILEDLIST_ROW_HEIGHT = properties.getProperty("FailedItem_List_Row_Height") == null ? 0 : Float.parseFloat(properties.getProperty("FailedItem_List_Row_Height"));
			// Integer.parseInt is used for the row limits, so a fractional value such as 10.0
			// throws NumberFormatException out of this method, which has no catch.
			LOAD_REMARK_MIN_ROWS = properties.getProperty("FailedItem_List_Min_Rows") == null ? 0 : Integer.parseInt(properties.getProperty("FailedItem_List_Min_Rows"));
			LOAD_REMARK_MAX_ROWS = properties.getProperty("FailedItem_List_Max_Rows") == null ? 0 : Integer.parseInt(properties.getProperty("FailedItem_List_Max_Rows"));

			// Load Check inspections already rendered, keyed by uuid, so a load check matched by
			// several entries of the list is drawn once.
			HashMap<String, String> uuidHashMap = new HashMap<String, String>();
			// yDist keeps the top of the last load-check row across entries and is added as an
			// offset to the failure and observation rows.
			float yDist = 0;
			// Shared by the load-check and failure loops so that one Page-Break marker at most is
			// written for the whole list.
			boolean isPageBreakPrinted = false;
			temp = "";

			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> hmap = list.get(i);

				//Get Inspection Date
				String isqlDate = convertGMTtoLocal(hmap.get("Date"),"yyyy-MM-dd",timeZone);

				// The inspection's Date is first shifted to timeZone and cut to yyyy-MM-dd, and
				// that local day is bound here together with the owner.
				String insql1 = "SELECT uuid,Location,Shipper,Commodities,Documents,Type, Observation FROM "
						+ "IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d',"+dateStr+") = ? AND Type = 'Load Check' AND Owner = ? "
						+ "ORDER BY Date ASC";

				Cursor inspectionDetailCursor = dbAdapter.rawQuery(insql1, new String[] { isqlDate, owner });
				inspectionDetailCursor.moveToFirst();
				// previousUuid and uuidHashMap together skip load checks already drawn; count1 and
				// count2 start at 0 for each entry and count vehicle rows.
				String previousUuid = "";
				int count2 = 0;
				int count1 = 0;
				// Load check rows and page breaks, appended after the failed items of this entry
				String loadTemp = "";

				for (int j = 0; j < inspectionDetailCursor.getCount(); j++) {

					String inspectionUuid = inspectionDetailCursor.getString(0);
					if (!uuidHashMap.containsKey(inspectionUuid)&& (!previousUuid.equals(inspectionUuid))) {

						// Vehicles linked from the load check through link rows named Vehicle;
						// deleted vehicles are filtered out.
						String sql2 = "SELECT v.Name, v.uuid FROM Vehicle v, link l WHERE v.deleted != 1 AND "
								+ "v.uuid = l.destination_uuid AND l.source_uuid = ?"
								+ " AND l.name = 'Vehicle'";

						Cursor linkedSourceTableCursor = dbAdapter.rawQuery(sql2, new String[] { inspectionUuid });
						linkedSourceTableCursor.moveToFirst();

						for (int k = 0; k < linkedSourceTableCursor.getCount(); k++) {
							String vehicleName = linkedSourceTableCursor.getString(0);

							// After a page break the rows restart near the top of the new page
							if (isPageBreakPrinted && (LOAD_FAILEDLIST_COL_TOP > 20)) {
								count1 = 0;
								LOAD_FAILEDLIST_COL_TOP = 20;
							}
							// Example: with FailedList_Col_Top 300 and row height 12 the third
							// vehicle row (count1 2) sits at 324.
							yDist = count1 * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP;
							if (LOAD_CHECK_COL_LEFT > -1) {
								loadTemp = loadTemp+ "<div style='position: absolute; left: "
										+ LOAD_CHECK_COL_LEFT + "; top: "
										+ yDist + "'>"
										+ " <span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ vehicleName+ "</span> </div>";
							}
							// The vehicle's Type is looked up by name with the quote-escaped
							// literal; getvalue returns the first match, or an empty string when
							// none exists.
							if (LOAD_INSPECTIONTYPE_COL_LEFT > -1) {
								String sql = "WHERE Name = '"+ escapeLiteral(vehicleName) + "'";
								String type = getvalue("Type", "Vehicle", sql);
								loadTemp = loadTemp+ "<div style='position: absolute; left: "
										+ LOAD_INSPECTIONTYPE_COL_LEFT + "; top: "
										+ yDist + "'>"
										+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ type + "</span></div>";
							}
							if (LOAD_INSPECTIONITEM_COL_LEFT > -1) {
								loadTemp =  loadTemp + "<div style='position: absolute; left: "
										+ LOAD_INSPECTIONITEM_COL_LEFT	+ "; top: "
										+ yDist + "'>"
										+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ "Load Check" + "</span></div>";
							}
							if (LOAD_INSPECTIONRMRK_COL_LEFT > -1) {
								loadTemp = loadTemp
										+ "<div style='position: absolute; left: "
										+ LOAD_INSPECTIONRMRK_COL_LEFT	+ "; top: "
										+ yDist
										+ "'>"
										+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
										+ inspectionDetailCursor.getString(inspectionDetailCursor.getColumnIndex("Observation")) + "</span></div>";
							} 
							// count1 and count2 rise together, so here they are equal and the
							// first test writes the marker after the vehicle row whose index
							// reaches LOAD_REMARK_MIN_ROWS, as long as that index is below
							// LOAD_REMARK_MAX_ROWS.
							if (count2 < LOAD_REMARK_MAX_ROWS && isPageBreakPrinted == false) {
								if (count1 >= LOAD_REMARK_MIN_ROWS && count1 == count2) {
									loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
									isPageBreakPrinted = true;
								}
							}
							else if (isPageBreakPrinted == false && count1 == (LOAD_REMARK_MAX_ROWS-1)) {
								loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
								isPageBreakPrinted = true;
							}

							count2++;
							linkedSourceTableCursor.moveToNext();
							count1++;
						}								
						linkedSourceTableCursor.close();		

						uuidHashMap.put(inspectionUuid, inspectionUuid);
						previousUuid = inspectionUuid;
					}						
					inspectionDetailCursor.moveToNext();
				}
				inspectionDetailCursor.close();

				//Start Fail Item List 
				int linesCount2;
				// Failure rows need both the link and failure tables; otherwise linesCount2 is 0
				// and only the observation row and the load-check block can follow.
				if (linkTableExists && inspectionFailureTableExists) {
					// Distinct vehicle uuids linked to this inspection; each vehicle then gets its
					// own failure query.
					String sql = "SELECT DISTINCT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle'";

					Cursor linkedSourceTableCursor =  dbAdapter.rawQuery(sql, new String[] { hmap.get("Uuid") });
					linkedSourceTableCursor.moveToFirst();
					if (linkedSourceTableCursor.getCount() > 0) {
						linesCount2 = 0;
						while (!linkedSourceTableCursor.isAfterLast()) {

							String equpmentUUID = linkedSourceTableCursor.getString(0);

							// A failure qualifies when a link row named IDDLInspectionFailure
							// points to it from this vehicle and its own links text contains the
							// inspection uuid, which ties the failure to both the vehicle and this
							// inspection.
							String failedQuery = 	"SELECT DISTINCT f.Equipment_Name, f.Name, f.Remark "
									+ "FROM IDDLInspectionFailure f, link l "
									+ "WHERE f.deleted != 1 AND "
									+ "f.uuid = l.destination_uuid AND "
									+ "l.source_uuid = ? AND "
									+ "l.name = 'IDDLInspectionFailure'"
									+ "AND f.links LIKE '%' || ? || '%'";

							// Arguments bind by position: the vehicle uuid for the link, then the
							// inspection uuid inside the LIKE pattern.
							Cursor failedItemCursor =  dbAdapter.rawQuery(failedQuery, new String[] { equpmentUUID, hmap.get("Uuid") });

							failedItemCursor.moveToFirst();
							// linesCount2 is overwritten for each vehicle, so after the loop it
							// holds the failure count of the last vehicle processed; it sizes the
							// gap before the observation row.
							linesCount2 = failedItemCursor.getCount();

							int linesCount1 = 0;
							int rowCount = 0;
							// linesCount1 counts this vehicle's failures for paging and rowCount
							// for placement; only rowCount is reset after the page break.
							while (linesCount1 < failedItemCursor.getCount()) {

								if (isPageBreakPrinted && LOAD_FAILEDLIST_COL_TOP > 20) {
									rowCount = 0;
									LOAD_FAILEDLIST_COL_TOP = 20;
								}

								float failYDist;
								// Once a Non-Failure Observation label exists in temp, later
								// failure rows are pushed down by one extra row height.
								if(temp.contains("Non-Failure Observation</span>")){
									failYDist = (rowCount+1) * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP + yDist;
								}else{
									failYDist = rowCount * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP + yDist;
								}
								if (LOAD_CHECK_COL_LEFT > -1) {
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_CHECK_COL_LEFT + "; top: "
											+ failYDist + "'>"
											+ " <span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+ failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name"))+ "</span> </div>";
								}
								if (LOAD_INSPECTIONTYPE_COL_LEFT > -1) {
									String equipmentName = failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name"));
									String sql1 = "WHERE Name = '" + escapeLiteral(equipmentName)+ "'";
									String type = getvalue("Type","Vehicle", sql1);
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_INSPECTIONTYPE_COL_LEFT + "; top: "
											+ failYDist + "'>"
											+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+ type + "</span></div>";
								}
								if (LOAD_INSPECTIONITEM_COL_LEFT > -1) {
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_INSPECTIONITEM_COL_LEFT + "; top: "
											+ failYDist + "'>"
											+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Name")) + "</span></div>";
								}
								if (LOAD_INSPECTIONRMRK_COL_LEFT > -1) {
									temp = temp + "<div style='position: absolute; left: "
											+ LOAD_INSPECTIONRMRK_COL_LEFT + "; top: "
											+ failYDist 
											+ "'>"
											+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
											+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Remark")) + "</span></div>";
								}
								// Paging mirrors the load-check loop: with fewer failures than the
								// maximum the marker follows the last failure when its index
								// reaches LOAD_REMARK_MIN_ROWS, otherwise it follows the failure
								// at index LOAD_REMARK_MAX_ROWS - 1. The marker goes into
								// loadTemp, so it is written after this entry's failure and
								// observation rows.
								if(failedItemCursor.getCount() < LOAD_REMARK_MAX_ROWS  && isPageBreakPrinted == false){
									if (linesCount1 >= LOAD_REMARK_MIN_ROWS && linesCount1 == (failedItemCursor.getCount()-1)) {
										loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
										isPageBreakPrinted = true;
									}
								}else if(isPageBreakPrinted == false && linesCount1 == (LOAD_REMARK_MAX_ROWS-1)) {
									loadTemp = loadTemp + "<div style='position: absolute; left: 0; top: 0'>Page-Break</div>";
									isPageBreakPrinted = true;
								}
								failedItemCursor.moveToNext();
								linesCount1++;
								rowCount++;
							}
							failedItemCursor.close();
							linkedSourceTableCursor.moveToNext();
						}
					} else {
						linesCount2 = 0;
					}
					linkedSourceTableCursor.close();
				} else {
					linesCount2 = 0;
				}
				//End Fail Item List

				if (!loadTemp.equals("")) {
					// Once a load-check block exists, the list top becomes 0 for the rest of the
					// list and positions rely on yDist.
					LOAD_FAILEDLIST_COL_TOP = 0;
				}
				float rowYDist;
				// Example: top 300, row height 12, yDist 0 and two failures for the last vehicle
				// give (2 + 1) * 12 + 300 = 336; with no failures the row sits one row height
				// below the top, at 312.
				if (linesCount2 == 0) {
					rowYDist = LOAD_FAILEDLIST_COL_TOP + LOAD_FAILEDLIST_ROW_HEIGHT + yDist;
				} else {
					linesCount2++;
					rowYDist = linesCount2 * LOAD_FAILEDLIST_ROW_HEIGHT + LOAD_FAILEDLIST_COL_TOP + yDist;
				}

				// temp is searched for the label span, so once the item column has written a
				// Non-Failure Observation row no further one is added; otherwise the row is added
				// for an entry with a non-empty observation, or for the last entry even when its
				// observation is empty.
				String observation = hmap.get("Observation");	
				if((!temp.contains("Non-Failure Observation</span>") && !observation.equals(""))
						|| (!temp.contains("Non-Failure Observation</span>") && i == list.size()-1)){
					if (LOAD_CHECK_COL_LEFT > -1) {
						temp = temp+ "<div style='position: absolute; left: "+ LOAD_CHECK_COL_LEFT+ "; top: "+ rowYDist
								+ "'> "+ "<span style='font-family: Arial, serif; font-size:"+ equipColor +"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
								+ "-" + "</span> </div>";
					}
					if (LOAD_INSPECTIONTYPE_COL_LEFT > -1) {
						temp = temp+ "<div style='position: absolute; left: "+ LOAD_INSPECTIONTYPE_COL_LEFT + "; top: "+ rowYDist + "'>"
								+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"+"-" + "</span></div>";
					}
					if (LOAD_INSPECTIONITEM_COL_LEFT > -1) {
						temp = temp+ "<div style='position: absolute; left: "+ LOAD_INSPECTIONITEM_COL_LEFT + "; top: "+ rowYDist + "'>"
								+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"+"Non-Failure Observation" + "</span></div>";
					}
					if (LOAD_INSPECTIONRMRK_COL_LEFT > -1) {
						temp = temp
								+ "<div style='position: absolute; left: "
								+ LOAD_INSPECTIONRMRK_COL_LEFT + "; top: "
								+ rowYDist + "'>"
								+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"+ observation
								+ "</span></div>";
					}
				}

				// The load-check rows and any Page-Break markers collected in loadTemp follow this
				// entry's failure rows.
				if (!loadTemp.equals("")) {
					temp = temp + loadTemp;
				}
			} //end of for loop		
		}
		return temp;	
	}

	//Method is used to print Failed Items List 
	public String getFailedItemListForInspectionDate(String insDate, String dateType,String reportType, SparseArray<String> preLoadInsUUIDArr,java.util.Properties properties){
		// Renders failed items for the inspections listed in preLoadInsUUIDArr and then appends
		// Non-Failure Observation rows through getFailedItems. Entries are comma-separated with
		// the inspection uuid second and an optional remedy third; reportType chooses the property
		// keys.
		String temp = "";
		String equipColor =  properties.getProperty("Col_Font_Size") == null ? "" : properties.getProperty("Col_Font_Size");
		float PRETRI_FAILEDLIST_COL_TOP = -1; 
		float PRETRI_INSPECTIONDATE_COL_LEFT= -1;
		float PRETRI_INSPECTIONTIME_COL_LEFT = -1;
		float PRETRI_INSPECTIONLOCATION_COL_LEFT = -1;
		float PRETRI_INSPECTIONRMRK_COL_LEFT = -1;
		float PRETRI_FAILEDLIST_ROW_HEIGHT= 0;

		// Pre-trip reads the plain keys and Post-trip the Post_ prefixed keys; any other report
		// type leaves every left position at -1, so no column divs are produced.
		if(reportType.equals("Pre-trip")){
			PRETRI_INSPECTIONDATE_COL_LEFT = properties.getProperty("EquipName_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("EquipName_Col_Left"));
			PRETRI_INSPECTIONTIME_COL_LEFT = properties.getProperty("EquipType_Col_Left") == null ? -1  : Float.parseFloat(properties.getProperty("EquipType_Col_Left"));
			PRETRI_INSPECTIONLOCATION_COL_LEFT = properties.getProperty("FailedItem_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("FailedItem_Col_Left"));
			PRETRI_INSPECTIONRMRK_COL_LEFT = properties.getProperty("InspectionRemark_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("InspectionRemark_Col_Left"));
			PRETRI_FAILEDLIST_COL_TOP = properties.getProperty("FailedList_Col_Top") == null ? -1 : Float.parseFloat(properties.getProperty("FailedList_Col_Top"));
			PRETRI_FAILEDLIST_ROW_HEIGHT = properties.getProperty("FailedItem_List_Row_Height") == null ? 0 : Float.parseFloat(properties.getProperty("FailedItem_List_Row_Height"));
		} else if(reportType.equals("Post-trip")){
			PRETRI_INSPECTIONDATE_COL_LEFT = properties.getProperty("Post_EquipName_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("Post_EquipName_Col_Left"));
			PRETRI_INSPECTIONTIME_COL_LEFT = properties.getProperty("Post_EquipType_Col_Left") == null ? -1  : Float.parseFloat(properties.getProperty("Post_EquipType_Col_Left"));
			PRETRI_INSPECTIONLOCATION_COL_LEFT = properties.getProperty("Post_FailedItem_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("Post_FailedItem_Col_Left"));
			PRETRI_INSPECTIONRMRK_COL_LEFT = properties.getProperty("Post_InspectionRemark_Col_Left") == null ? -1 : Float.parseFloat(properties.getProperty("Post_InspectionRemark_Col_Left"));
			PRETRI_FAILEDLIST_COL_TOP = properties.getProperty("Post_FailedList_Col_Top") == null ? -1 : Float.parseFloat(properties.getProperty("Post_FailedList_Col_Top"));
			PRETRI_FAILEDLIST_ROW_HEIGHT = properties.getProperty("Post_FailedItem_List_Row_Height") == null ? 0 : Float.parseFloat(properties.getProperty("Post_FailedItem_List_Row_Height"));
		}

		// Without the failure table only the Non-Failure Observation rows from getFailedItems are
		// produced, starting at row 0.
		if(inspectionFailureTableExists){
			String []arrylst = null;
			int size = 0;
			// Entries are read with get(i) for keys 0 to size() - 1, so the array is expected to
			// be keyed densely from 0; a missing key is treated as an empty string.
			for (int i = 0; i < preLoadInsUUIDArr.size(); i++) {
				String value = (preLoadInsUUIDArr.get(i) != null) ? preLoadInsUUIDArr.get(i):"";
				// The uuid is taken from index 1 of the split, so an entry needs at least one
				// comma to supply it.
				if(value.contains(",")){
					arrylst = value.split(",");
				}
				// inspectionPassOrFail reports Fail only when a linked failure row exists and is
				// not deleted, so an inspection whose failures were all deleted is skipped here.
				if(arrylst != null && inspectionPassOrFail(arrylst[1]).equals("Fail"))
				{
					String sql1 = "SELECT DISTINCT f.Equipment_Name,f.Name, f.Remark FROM IDDLInspectionFailure f, link l WHERE f.deleted != 1 AND f.uuid = l.destination_uuid AND l.source_uuid = ? AND l.name = 'IDDLInspectionFailure'";

					Cursor failedItemCursor =  dbAdapter.rawQuery(sql1, new String[] { arrylst[1] });
					failedItemCursor.moveToFirst();
					// size becomes the entry index plus the failure count of the last failing
					// inspection processed; it is passed to getFailedItems as the first row of the
					// observation rows so they start below the failures.
					size = i + failedItemCursor.getCount();
					int count1 = 0;
					for (int j = 0; j < failedItemCursor.getCount(); j++) {

						// Rows are offset by the entry index plus the failure counter: with top
						// 400 and row height 14, the second failure of entry 1 sits at (1 + 1) *
						// 14 + 400 = 428.
						float yDist = ((i+count1) * PRETRI_FAILEDLIST_ROW_HEIGHT) + PRETRI_FAILEDLIST_COL_TOP + 0.0f;
						if (PRETRI_INSPECTIONDATE_COL_LEFT > -1) {
							temp = temp	+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONDATE_COL_LEFT	+ "; top: "
									+ yDist
									+ "'>"	+ " <span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name")) + "</span> </div>";
						} 
						if (PRETRI_INSPECTIONTIME_COL_LEFT > -1) {
							String sql = "WHERE Name = '" + escapeLiteral(failedItemCursor.getString(failedItemCursor.getColumnIndex("Equipment_Name")))+ "'";
							String type = getvalue("Type","Vehicle", sql);

							temp = temp
									+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONTIME_COL_LEFT + "; top: "
									+ yDist + "'>"
									+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+ type + "</span></div>";
						} 
						if (PRETRI_INSPECTIONLOCATION_COL_LEFT > -1) {
							temp = temp
									+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONLOCATION_COL_LEFT + "; top: "
									+ yDist + "'>"
									+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Name")) + "</span></div>";
						} 
						if (PRETRI_INSPECTIONRMRK_COL_LEFT > -1) {
							temp = temp	+ "<div style='position: absolute; left: "
									+ PRETRI_INSPECTIONRMRK_COL_LEFT	+ "; top: "
									+ yDist 
									+ "'>"
									+ "<span style='font-family: Arial, serif; font-size:"+equipColor+"; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
									+  failedItemCursor.getString(failedItemCursor.getColumnIndex("Remark")) + "</span></div>";
						}
						failedItemCursor.moveToNext();
						count1++;
					}
					failedItemCursor.close();
				}						
			}
			
			// The failed-item markup is passed in as str and the observation rows are appended to
			// it; if the combined result is still empty, getFailedItems is called again starting
			// at row 0.
			temp = getFailedItems(preLoadInsUUIDArr,PRETRI_INSPECTIONDATE_COL_LEFT,PRETRI_INSPECTIONTIME_COL_LEFT
					,PRETRI_INSPECTIONLOCATION_COL_LEFT,PRETRI_FAILEDLIST_COL_TOP,PRETRI_INSPECTIONRMRK_COL_LEFT,equipColor,temp,PRETRI_FAILEDLIST_ROW_HEIGHT,0.0f, size);
			if(temp.equals("")){
				temp = getFailedItems(preLoadInsUUIDArr,PRETRI_INSPECTIONDATE_COL_LEFT,PRETRI_INSPECTIONTIME_COL_LEFT
						,PRETRI_INSPECTIONLOCATION_COL_LEFT,PRETRI_FAILEDLIST_COL_TOP,PRETRI_INSPECTIONRMRK_COL_LEFT,equipColor,temp,PRETRI_FAILEDLIST_ROW_HEIGHT,0.0f, 0);
			}
			
		}else{
			if("".equals("")){
				temp = getFailedItems(preLoadInsUUIDArr,PRETRI_INSPECTIONDATE_COL_LEFT,PRETRI_INSPECTIONTIME_COL_LEFT
						,PRETRI_INSPECTIONLOCATION_COL_LEFT,PRETRI_FAILEDLIST_COL_TOP,PRETRI_INSPECTIONRMRK_COL_LEFT,equipColor,"",PRETRI_FAILEDLIST_ROW_HEIGHT, 0.0f, 0);
			}
		}

		return temp;	

	}
	
    /**
     * Get Failed Item List of the Inspection
     * 
     * @param sparseArray
     *            List of failed items of an inspection
     * @param itemNoLeft
     *            left position of the item number
     * @param itemNameLeft
     *            left position of the item name
     * @param itemRemarksLeft
     *            left position of the item remarks
     * @param topVariableVal
     *            top position for item list
     * @param itemRemedyLeft
     *            left position of the item remedy
     * @param fontSize
     *            font size of the columns
     * @param str
     *            item list markup to append to
     * @param itemListVariablePos
     *            row height of the item list
     * @param topPadding
     *            column top
     * @param varCheck
     *            row number of the first appended item
     * @return return item list
     */	

    public String getFailedItems(SparseArray<String> sparseArray,
			float itemNoLeft, float itemNameLeft, float itemRemarksLeft,
			float topVariableVal, float itemRemedyLeft, String fontSize, String str,
			float itemListVariablePos, float topPadding, int varCheck) {

		// Appends one Non-Failure Observation row per qualifying entry to str: a dash in the first
		// two columns, the label in the third and the remedy in the fourth, each written only when
		// its left position is above -1.
		String Type = "";
		String items[] = null;
		String remedy = "";

		// An empty array returns str unchanged.
		if (sparseArray.size() > 0) {
			for (int i = 0; i < sparseArray.size(); i++) {

				String value;
				if (sparseArray.get(i) != null) {
					value = sparseArray.get(i);
				} else {
					value = "";
				}

				// Entries are split on commas: the second field is the inspection uuid and an
				// optional third is the remedy, so a,uuid,Replaced bulb yields the remedy Replaced
				// bulb and a,uuid yields none.
				if (value.contains(",")) {
					items = value.split(",");
				}
				if (items != null) {
					if (items.length == 3) {
						remedy = items[2];
					} else {
						remedy = "";
					}
					// The inspection's Type is read with the uuid placed inside a quoted literal;
					// a missing or deleted inspection gives an empty Type, which counts as not
					// Load Check.
					Type = getvalue("Type", "IDDLInspection",
							"WHERE deleted != 1 AND uuid = '" + items[1] + "'");
				}
				// Load Check items are listed only when they have a remedy
				if (!Type.equals("Load Check") || (Type.equals("Load Check") && !remedy.equals(""))) {

					// varCheck gives the row number and rises only for rows that are written.
					// Example: varCheck 2, row height 14, top 400 and padding 0 give 428.
					float top = (varCheck * itemListVariablePos)
							+ topVariableVal + topPadding;

					if (itemNoLeft > -1){
						str += "<div style='position: absolute; left: "
								+ itemNoLeft
								+ "; top: "
								+ top
								+ "'> <span style='font-family: Arial, serif; font-size:"
							+ fontSize
							+ "; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>-</span> </div>";
					}
					if (itemNameLeft > -1){
						str += "<div style='position: absolute; left: "
								+ itemNameLeft
								+ "; top: "
								+ top
								+ "'><span style='font-family: Arial, serif; font-size:"
								+ fontSize
								+ "; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>-</span></div>";
					}
					if (itemRemarksLeft > -1){
						str += "<div style='position: absolute; left: "
								+ itemRemarksLeft
								+ "; top: "
								+ top
								+ "'><span style='font-family: Arial, serif; font-size:"
								+ fontSize
								+ "; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>Non-Failure Observation</span></div>";
					}
					if (itemRemedyLeft > -1){
						str += "<div style='position: absolute; left: "
								+ itemRemedyLeft
								+ "; top: "
								+ top
								+ "'><span style='font-family: Arial, serif; font-size:"
								+ fontSize
							+ "; color: #000000; font-weight: normal; font-style: normal; text-decoration: none'>"
								+ remedy + "</span></div>";
					}
					varCheck++;
				}
			}
        }
		return str;
	}		
	
	/**
	 * Get Item List For Australia Report
	 * 
	 * @param date
	 *            date column of the inspection table
	 * @param date2
	 *            date column of the driver log table
	 * @param date3
	 *            report day (yyyy-MM-dd)
	 * @param str
	 *            not used
	 * @param timeZone
	 *            Local Time Zone
	 * @param keySet
	 *            not used
	 * @param prop
	 *            template file properties
	 * @return return item list
	 */
	 
    public String getItemListForAustraliaReport(String date, String date2,
			String date3, String str, String timeZone,
			Map<String, String> keySet, java.util.Properties prop) {
		// Builds HTML table rows rather than positioned divs: one row per DriverLog entry of the
		// day, each followed by the owner's inspections timed between that entry and the next one.
		// date and date2 are SQL expressions for the inspection and driver log date columns, and
		// date3 is the day bound as yyyy-MM-dd.
		String str3 = "";
		String str4 = "";
		String OWNER = getSetting("OWNER ", "");

		try {
			if (driverLogTableExists) {
                    String colorVariable = "#03F;";
                    String fontSizeVariable = "";

                    // Inspection rows use Other_Row_Color while driver log rows keep the default
                    // text color; Col_Font_Size and Date_Col_Align apply to both.
                    String rowColor = prop.getProperty("Other_Row_Color");
                    if (rowColor != null) {
                        colorVariable = prop.getProperty("Other_Row_Color");
                    }
                    String fontSizeProp = prop.getProperty("Col_Font_Size");
                    if (fontSizeProp != null) {
                        fontSizeVariable = prop.getProperty("Col_Font_Size");
                    }
                    String columnAlign = "";
                    String dateColumnAlign = prop.getProperty("Date_Col_Align");

                    if (dateColumnAlign != null) {
                        columnAlign = prop.getProperty("Date_Col_Align");
                    }

                    // format1 parses the zone-shifted ISO strings from convertGMTtoLocal and
                    // mediumFormat shows them in the device's default date-time style.
                    SimpleDateFormat format1 = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    DateFormat mediumFormat = DateFormat.getDateTimeInstance();
                    Date date4 = null;
                    // Columns by position: 0 type, 1 start, 2 locationName, 3 odometer; the
                    // odometer cell is written without a span, so it takes no font size.
                    Cursor mCursor = dbAdapter
                            .rawQuery("SELECT Type_Driver_Log, Start, locationName, Odometer, uuid FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',"
                                    + date2
                                    + ") = ? ORDER BY Start ASC", new String[]{date3});
                    mCursor.moveToFirst();
                    int i = 0;
                    while (i < mCursor.getCount()) {

                        String start = convertGMTtoLocal(mCursor.getString(1),
                                "", timeZone);
                        // A parse failure leaves date4 null and the format call that follows
                        // fails, which ends the whole method through the outer catch with the rows
                        // built so far.
                        try {
                            date4 = format1.parse(start);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            date4 = null;
                        }
                        str4 = str4 + "<tr>";
                        str4 = str4 + "<td align='" + columnAlign
                                + "'><span style='font-size:" + fontSizeVariable + ";'>"
                                + mediumFormat.format(date4) + "</span></td>";
                        str4 = str4 + "<td> <span style='font-size:" + fontSizeVariable + ";'>"
                                + mCursor.getString(0) + "</span></td>";
                        str4 = str4 + "<td><span style='font-size:" + fontSizeVariable + ";'>"
                                + mCursor.getString(2) + "</span></td>";
                        str4 = str4 + "<td>" + mCursor.getString(3)
                                + "</td>";
                        str4 = str4 + "</tr>";

                        // startTime is the zone-shifted start string, and it is compared as text
                        // with the stored date2 values to find the next entry.
                        String startTime = "";
                        String endTime = "";
                        startTime = start;
                        // Start of the next driver log entry bounds the inspections listed under this one
                        Cursor cur = dbAdapter
                                .rawQuery(
                                        "SELECT Start FROM DriverLog WHERE "
                                                + date2 + " > ? ORDER BY Start ASC LIMIT 1",
                                        new String[]{startTime});
                        // When no later entry exists, endTime stays empty; compared as text, a
                        // non-empty stored date is greater than the empty string, so no
                        // inspections are listed after the last entry of the day.
                        cur.moveToFirst();

                        if (cur.getCount() > 0) {
                            endTime = convertGMTtoLocal(cur.getString(0),
                                    "", timeZone);
                        }
                        cur.close();

                        // Inspections are bounded inclusively by the two strings and filtered by
                        // owner, with no day filter of their own; date is spliced as the
                        // inspection date expression.
                        Cursor inspectionCursor = dbAdapter
                                .rawQuery(
                                        "SELECT Type, Date, Location, Observation FROM IDDLInspection WHERE deleted != 1 AND "
                                                + date
                                                + " >= ? AND "
                                                + date
                                                + " <= ? AND Owner = ?",
                                        new String[]{startTime, endTime, OWNER});
                        inspectionCursor.moveToFirst();
                        int inspectionCount = inspectionCursor.getCount();
                        // Each inspection row shows its Type with an Inspection suffix, its
                        // Location and its Observation, all in the other-row color.
                        if (inspectionCount > 0) {
                            while (inspectionCursor.isAfterLast() == false) {
                                start = convertGMTtoLocal(
                                        inspectionCursor.getString(1), "", timeZone);

                                try {
                                    date4 = format1.parse(start);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    date4 = null;
                                }
                                str4 = str4 + "<tr>";
                                str4 = str4 + "<td align='" + columnAlign + "'><span style='font-size:"
                                        + fontSizeVariable + "; color:"
                                        + colorVariable + "'>"
                                        + mediumFormat.format(date4) + "</span></td>";
                                str4 = str4 + "<td> <span style='font-size:"
                                        + fontSizeVariable + "; color:"
                                        + colorVariable + "'>" + inspectionCursor.getString(0)
                                        + " Inspection" + "</span></td>";
                                str4 = str4 + "<td><span style='font-size:"
                                        + fontSizeVariable + "; color:"
                                        + colorVariable + "'>" + inspectionCursor.getString(2)
                                        + "</span></td>";
                                str4 = str4
                                        + "<td style='font-size:"
                                        + fontSizeVariable
                                        + "; color:"
                                        + colorVariable
                                        + "'>" + inspectionCursor.getString(3) + "</td>";
                                str4 = str4 + "</tr>";
                                inspectionCursor.moveToNext();
                            }
                        }
                        inspectionCursor.close();

                        mCursor.moveToNext();
                        i++;
                    }
                    mCursor.close();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
		// The catch above keeps str4, so a failure part way through returns the rows built before
		// it.
		str3 = str4;
		return str3;
	}
	
 	/**
	 * Get Item List From History Table
	 * 
	 * @param date
	 *            date column of the combined history and driver log rows
	 * @param date2
	 *            date column of driver log
	 * @param str
	 *            report day (yyyy-MM-dd)
	 * @param timeZone
	 *            Local Time Zone
	 * @param arrayList
	 *            start moving array
	 * @param arrayList2
	 *            stop moving array
	 * @param prop
	 *            template file property
	 * @return return item list
	 */	
	 
	 public String getItemListFromHistoryTable(String date,
			String date2, String str, String timeZone,
			ArrayList<Float> arrayList, ArrayList<Float> arrayList2,
			java.util.Properties prop) {
		// Renders the day's History events merged with DriverLog entries as positioned divs, and
		// refills arrayList with the hour of day of Vehicle Started and Vehicle Moving events and
		// arrayList2 with that of Vehicle Stopped events, both as fractional hours.
		String str2 = "";
		String defaultRowColour = "";
		try {
                // If color of driver log items not set
                if (prop.getProperty("Default_Row_Color") != null) {
                    defaultRowColour = prop.getProperty("Default_Row_Color");
                } else {
                    defaultRowColour = "#000000";
                }
                // If color of start moving items not set
                String startMovingRowColour = "#000000";
                if (prop.getProperty("Vehicle_Started_Moving_Row_Color") != null) {
                    startMovingRowColour = prop
                            .getProperty("Vehicle_Started_Moving_Row_Color");
                }
                // If color of stop moving items not set
                String stopMovingRowColour = "#000000";
                if (prop.getProperty("Vehicle_Stopped_Row_Color") != null) {
                    stopMovingRowColour = prop.getProperty("Vehicle_Stopped_Row_Color");
                }
                String fontSizeVariable = "";
                // Font size for all columns
                if (prop.getProperty("Col_Font_Size") != null) {
                    fontSizeVariable = prop.getProperty("Col_Font_Size");
                }
                // Positions are kept as strings with "-1" or "0" defaults and parsed below; a
                // non-numeric property throws there, and the method returns an empty string.
                String typeColumnLeft = "";
                if (prop.getProperty("Type_Col_Left") == null) {
                    typeColumnLeft = "-1";
                } else {
                    typeColumnLeft = prop.getProperty("Type_Col_Left");
                }
                String timeColumnLeft = "";
                if (prop.getProperty("Time_Col_Left") == null) {
                    timeColumnLeft = "-1";
                } else {
                    timeColumnLeft = prop.getProperty("Time_Col_Left");
                }
                String locationColumnLeft = "";
                if (prop.getProperty("Location_Col_Left") == null) {
                    locationColumnLeft = "-1";
                } else {
                    locationColumnLeft = prop.getProperty("Location_Col_Left");
                }
                String odometerColumnLeft = "";
                if (prop.getProperty("Odometer_Col_Left") == null) {
                    odometerColumnLeft = "-1";
                } else {
                    odometerColumnLeft = prop.getProperty("Odometer_Col_Left");
                }
                String itemListVariableTop = "";
                if (prop.getProperty("ItemList_Col_Top") == null) {
                    itemListVariableTop = "-1";
                } else {
                    itemListVariableTop = prop.getProperty("ItemList_Col_Top");
                }
                String itemListVariablePosition = "";
                if (prop.getProperty("Item_List_Row_Height") == null) {
                    itemListVariablePosition = "0";
                } else {
                    itemListVariablePosition = prop.getProperty("Item_List_Row_Height");
                }
                float timeLeft = Float.parseFloat(timeColumnLeft);
                float locationLeft = Float.parseFloat(locationColumnLeft);
                float typeLeft = Float.parseFloat(typeColumnLeft);
                float otodometerLeft = Float.parseFloat(odometerColumnLeft);
                float topVariableVal = Float.parseFloat(itemListVariableTop);
                float itemListVariablePos = Float
                        .parseFloat(itemListVariablePosition);
                // format1 round-trips the zone-shifted ISO strings in the device's default zone;
                // mediumFormat renders the time column.
                SimpleDateFormat format1 = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                DateFormat mediumFormat = DateFormat.getDateTimeInstance();
                Date date4 = null;
                Cursor mCursor = null;
                // With History present, the outer WHERE applies to the combined rows, so date must
                // name a column of the combined select such as xdatetime; deleted is carried
                // through both selects for that filter.
                if (historyTableExists) {		
                    mCursor = dbAdapter
                        .rawQuery(
                            "SELECT * FROM (SELECT Type AS Type, Time AS xdatetime, Location AS locname, Odometer, uuid, deleted "
                                    + "FROM History UNION ALL SELECT Type_Driver_Log AS Type, Start AS xdatetime,locationName AS locname,"
                                    + " Odometer, uuid, deleted  FROM DriverLog) WHERE deleted != 1"
                                    + " AND strftime('%Y-%m-%d'," + date + ") = ? ORDER BY xdatetime ASC",
                            new String[]{str});
                } else {
                    // Without a History table only driver log rows are listed
                    mCursor = dbAdapter.rawQuery(
                        "SELECT Type_Driver_Log, Start AS xdatetime, Location, Odometer, uuid "
                                + "FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d', " + date2
                                + ") = ? ORDER BY Start ASC", new String[]{str});

                }

                mCursor.moveToFirst();
                int i = 0;
                // Cleared before filling, so once the query has run the caller's lists hold this
                // day's values only.
                arrayList.clear(); // Empty the array list before re-filling it
                arrayList2.clear(); // Empty the array list before re-filling it
                while (i < mCursor.getCount()) {

                    String start = convertGMTtoLocal(mCursor.getString(1), "", timeZone);

                    try {
                        date4 = format1.parse(start);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        date4 = null;
                    }

                    // Example: a local time of 14:45 gives 14 + 45/60 = 14.75; seconds are
                    // ignored.
                    String temp = format1.format(date4).toString();
                    String[] setDateTime = temp.split("T");
                    String[] setTime = setDateTime[1].split(":");
                    float hoursMinutes = Integer.parseInt(setTime[0]) + ((float)Integer.parseInt(setTime[1]))/60;

                    String rowColor;
                    // Started and Moving events share the start color and go to arrayList, Stopped
                    // events go to arrayList2, and other types use the default color.
                    if (mCursor.getString(0).equals("Vehicle Started") || mCursor.getString(0).equals("Vehicle Moving")) {
                        rowColor = startMovingRowColour;
                        arrayList.add(hoursMinutes);
                    } else if (mCursor.getString(0).equals("Vehicle Stopped")) {
                        rowColor = stopMovingRowColour;
                        arrayList2.add(hoursMinutes);
                    } else {
                        rowColor = defaultRowColour;
                    }

                    // Use the first quoted part of the location when there is one
                    String[] locParts = mCursor.getString(2).split("\"");
                    // A location stored as quoted strings shows the text inside the first pair of
                    // quotes.
                    String loc;
                    if (locParts.length > 1) {
                        loc = locParts[1].replace("\"]","");
                    } else {
                        loc = mCursor.getString(2);
                    }

                    // i counts every row, so row n sits n row heights below ItemList_Col_Top; this
                    // list has no page break.
                    float top = (i * itemListVariablePos) + topVariableVal;
                    if (typeLeft > -1) {
                        str2 += "<div style='position: absolute; left: " + typeLeft + "; top: " + top
                                + "'><span style='font-family: Arial, serif; font-size:" + fontSizeVariable + "; color:" + rowColor
                                + "; font-weight: normal; font-style: normal; text-decoration: none'>"
                                + mCursor.getString(0) + "</span></div>";

                    }
                    if (timeLeft > -1) {
                        str2 += "<div style='position: absolute; left: " + timeLeft + "; top: " + top
                                + "'><span style='font-family: Arial, serif; font-size:" + fontSizeVariable + "; color:" + rowColor
                                + "; font-weight: normal; font-style: normal; text-decoration: none'>"
                                + mediumFormat.format(date4) + "</span></div>";
                    }
                    if (locationLeft > -1) {
                        str2 += "<div style='position: absolute; left: " + locationLeft + "; top: " + top
                                + "'><span style='font-family: Arial, serif; font-size:" + fontSizeVariable + "; color:" + rowColor
                                + "; font-weight: normal; font-style: normal; text-decoration: none'>"
                                + loc + "</span></div>";
                    }
                    if (otodometerLeft > -1) {
                        str2 += "<div style='position: absolute; left: " + otodometerLeft + "; top: " + top
                                + "'><span style='font-family: Arial, serif; font-size:" + fontSizeVariable + "; color:" + rowColor
                                + "; font-weight: normal; font-style: normal; text-decoration: none'>" + mCursor.getString(3)
                                + "</span></div>";
                    }

                    mCursor.moveToNext();
                    i++;
                }
                mCursor.close();

		}  catch (Exception e) {
            e.printStackTrace();
        }
		return str2;
	}
	
    // get list of equipment numbers for iddl inspection table
    // this is sometimes related as equipment number but according to the title it is either the vehicle name and/or license plate
    public HashMap<String, String> getEquipmentNumbers(String dateColumn, String reportDate) {

        // Collects, for all of the owner's inspections on reportDate, the names of linked
        // non-deleted vehicles into Equipments and their license plates into LicensePlates;
        // vehicles of one inspection are ordered by Name descending.
        HashMap<String, String> result = new HashMap<String, String>();
        String equipmentNumbers = "";
        String licensePlates = "";
        String OWNER = getSetting("OWNER ", "");

        try{
            if (inspectionTableExists) {
                // dateColumn is spliced into strftime; the day and the owner are bound.
                String query = "SELECT uuid FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d',"+dateColumn+") = ?"
                        + " AND Owner = ?";
                Cursor iddlCursor = dbAdapter.rawQuery(query, new String[]{reportDate, OWNER});
                iddlCursor.moveToFirst();
                // Without both the Vehicle and link tables the inspection cursor is opened and
                // closed without being read, and both values stay empty.
                if ((vehicleTableExists) && (linkTableExists)) {
                    for (int i = 0; i < iddlCursor.getCount(); i++) {
                        Cursor vehicleCursor = dbAdapter.rawQuery("SELECT Name, License_Plates FROM Vehicle WHERE deleted != 1 AND uuid IN " +
                                "(SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle') ORDER BY Name DESC", new String[]{iddlCursor.getString(0)});
                        vehicleCursor.moveToFirst();
                        for (int k = 0; k < vehicleCursor.getCount(); k++) {
                            String vehicleName = vehicleCursor.getString(0);
                            String vehicleLP = vehicleCursor.getString(1);
                            if (k != 0) {
                                equipmentNumbers += ",";
                                licensePlates += ",";
                            }
                            if(vehicleLP.equals("") && vehicleLP.equals("")) {
                                equipmentNumbers += vehicleName;
                            } else if (!vehicleLP.equals("")) {
                                // A vehicle with a plate is written as name (plate) and adds the
                                // plate to LicensePlates; without a plate only the name is
                                // written. Example: T12 with plate AB123 and R4 without one give
                                // T12 (AB123),R4 and AB123,.
                                equipmentNumbers += vehicleName + " (" + vehicleLP + ")";
                                licensePlates += vehicleLP;
                            } else {
                                equipmentNumbers += vehicleName;
                            }
                            vehicleCursor.moveToNext();
                        }
                        vehicleCursor.close();
                    }
                }
                iddlCursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        result.put("Equipments", equipmentNumbers);
        result.put("LicensePlates", licensePlates);
        return result;
    }

    // get list of equipment numbers for specific iddl inspection
    // this is sometimes related as equipment number but according to the title it is either the vehicle name and/or license plate
    public HashMap<String, String> getEquipmentNumbersForInspection(String parentUUID) {

        // Like getEquipmentNumbers for a single inspection uuid, except that Equipments holds bare
        // names without the plate in parentheses. Example: T12 with plate AB123 and R4 without one
        // give T12,R4 and AB123,.
        HashMap<String, String> result = new HashMap<String, String>();
        String equipmentNumbers = "";
        String licensePlates = "";

        try{
            if ((vehicleTableExists) && (linkTableExists)) {
                Cursor vehicleCursor = dbAdapter.rawQuery("SELECT Name, License_Plates FROM Vehicle WHERE deleted != 1 AND uuid IN " +
                        "(SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle') ORDER BY Name DESC", new String[]{parentUUID});
                vehicleCursor.moveToFirst();
                for (int k = 0; k < vehicleCursor.getCount(); k++) {
                    String vehicleName = vehicleCursor.getString(0);
                    String vehicleLP = vehicleCursor.getString(1);
                    if (k != 0) {
                        equipmentNumbers += ",";
                        licensePlates += ",";
                    }
                    if(vehicleLP.equals("") && vehicleLP.equals("")) {
                        equipmentNumbers += vehicleName;
                    } else if (!vehicleLP.equals("")) {
                        equipmentNumbers += vehicleName;
                        licensePlates += vehicleLP;
                    } else {
                        equipmentNumbers += vehicleName;
                    }
                    vehicleCursor.moveToNext();
                }
                vehicleCursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        result.put("Equipments", equipmentNumbers);
        result.put("LicensePlates", licensePlates);
        return result;
    }

    // get if 160KM enabled for created day, to generate duty hours available message in Alberta Canada region
    public boolean isAlbertaCanada160KmEnableForDay(String date) {
        Cursor cursor = null; // declared here so as to use it in the finally block
        try {
            boolean result = false;
            String query = null;
            if (historyTableExists) {
                // True when the day has a History Ruleset entry whose Remarks end with (Enabled
                // 160Km); LIKE in SQLite ignores ASCII case, and deleted rows are not filtered
                // out. Without the History table the result is false.
                query = "SELECT Remarks FROM History WHERE Type = 'Ruleset' AND strftime('%Y-%m-%d', Time) = ?" +
                        " AND Remarks LIKE '%(Enabled 160Km)' ORDER BY Time DESC LIMIT 1";
                cursor = dbAdapter.rawQuery(query, new String[]{date});
                if (cursor.getCount() > 0) {
                    result = true;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false; // default returns false
    }

	
	
	/**
	 * Get total miles driven and the odometer values for a date
	 */
	public HashMap<String, String> getTotalMiles(String dateDL, String dateColumnDL, String dateColumnLog,
												 int balanceOdometer, String product, String startOdometer, String endOdometer) {
		// Computes the day's total distance and the odometer strings for the report. Pre-trip
		// inspections with start, end and optional midnight readings are used first; without them
		// the first Post-trip odometer or the DriverLog entries are used. balanceOdometer is the
		// distance carried from the previous day, and startOdometer and endOdometer are prefixes
		// for the comma-separated reading lists.
		String owner = getSetting("OWNER ", "");
		int totalMilesDriven = 0;
		// balanceOdo is returned as BalanceOdometer: it is reset to 0 when inspection data is used
		// and then collects end minus midnight for rows that cross midnight.
		int balanceOdo = balanceOdometer;
		HashMap<String, String> odometerMap = new HashMap<String, String>();
		// Reading lists are built from "value, " pieces, so two readings look like 1000, 1200,
		// with a trailing separator.
		String startOdo = "";
		String endOdo = "";
		String prevStartOdo = "";
		String prevEndOdo = "";

		if(inspectionTableExists){
			// The balance carried over is counted into the total first
			totalMilesDriven = balanceOdometer;

			// Kiểm tra xem cột Midnight_odometer có tồn tại không
			boolean hasMidnightOdometer = field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' AND sql LIKE '%Midnight_odometer%' ");

			// Schema is probed through the CREATE text in sqlite_master, so a column counts as
			// present when its name appears anywhere in that text; without Start_odometer and
			// End_odometer the cursor stays null and the no-Pre-trip path runs.
			Cursor cursor = null;
			if(hasMidnightOdometer){
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer, Midnight_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{String.valueOf(dateDL), String.valueOf(owner)});
			} else if(field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' ")){
				// Nếu cột Midnight_odometer không tồn tại, chỉ sử dụng Start_odometer và End_odometer
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{String.valueOf(dateDL), String.valueOf(owner)});
			}

			if(cursor != null && cursor.getCount() > 0 ){
				startOdo = startOdometer;
				endOdo = endOdometer;
				// When Pre-trip rows exist the carried balance has already been added to the
				// total, so the balance handed on restarts at 0.
				balanceOdo = 0;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int startOdometer_DB = 0;
					// Blank or NULL readings count as 0; values are parsed as doubles and
					// truncated toward zero, so 1234.9 becomes 1234.
					if((cursor.getString(cursor.getColumnIndex("Start_odometer")) != null) && !cursor.getString(cursor.getColumnIndex("Start_odometer")).equals("")){
						startOdometer_DB = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Start_odometer"))));
					}

					int endOdometer_DB = 0;
					if((cursor.getString(cursor.getColumnIndex("End_odometer")) != null) && !cursor.getString(cursor.getColumnIndex("End_odometer")).equals("")){
						endOdometer_DB = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("End_odometer"))));
					}

					// Kiểm tra xem cột Midnight_odometer có tồn tại và có giá trị không
					int midnightOdometer = 0;
					if(cursor.getColumnIndex("Midnight_odometer") != -1 && 
					   cursor.getString(cursor.getColumnIndex("Midnight_odometer")) != null && 
					   !cursor.getString(cursor.getColumnIndex("Midnight_odometer")).equals("")){
						midnightOdometer = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Midnight_odometer"))));
					}

					Log.i("odometer", startOdometer_DB + "--" + endOdometer_DB + "--" + midnightOdometer);
					// Each start reading is listed, including 0 for a blank one.
					startOdo +=  startOdometer_DB + ", ";

					// Kiểm tra Midnight_odometer có giá trị lớn hơn 0 (tồn tại)
					if(midnightOdometer > 0){
						// Trong trường hợp này, tính từ Start_odometer đến Midnight_odometer và từ Midnight_odometer đến End_odometer
						totalMilesDriven += midnightOdometer - startOdometer_DB;

						// A row that crosses midnight counts only start to midnight for today and
						// carries end minus midnight to the next day. Example: start 1000,
						// midnight 1100 and end 1150 add 100 to the total and 50 to the balance,
						// list 1100 and 1150 as the previous-day start and end, and put 1100 in
						// the end list.
						balanceOdometer = endOdometer_DB - midnightOdometer;
						balanceOdo += balanceOdometer;
						Log.i("Midnight_odometer: ", ": " + balanceOdo);

						prevStartOdo +=  midnightOdometer + ", ";
						prevEndOdo +=  endOdometer_DB + ", ";
						endOdo +=  midnightOdometer + ", ";
						// With no end reading the balance becomes 0 minus midnight, so a row with
						// midnight 1100 and no end leaves a balance of -1100, replacing what
						// earlier rows added.
						if(endOdometer_DB == 0)
							balanceOdo = balanceOdometer;
					}else{
						// Midnight_odometer không tồn tại hoặc bằng 0
						// Chỉ tính từ Start_odometer đến End_odometer
						if(endOdometer_DB > 0)
							totalMilesDriven += (endOdometer_DB - startOdometer_DB);

						// Rows without a midnight reading add end minus start when an end exists
						// and then add the running balance. Example: carried balance 20 and one
						// row from 1000 to 1150 give 20 + 150 + 0 = 170.
						totalMilesDriven += balanceOdo;
						endOdo +=  endOdometer_DB + ", ";
					}
					cursor.moveToNext();
				}
				cursor.close();
			}else{
				balanceOdo = 0;
				startOdo = startOdometer;
				endOdo = endOdometer;
				// Không có record Pre-trip, tìm trong Post-trip lấy odometer
				if(totalMilesDriven > 0){
					try{
							if(field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Odometer%' ")){
								cursor = dbAdapter.rawQuery("SELECT Odometer FROM IDDLInspection " +
										"WHERE deleted != 1 " +
										"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
										"AND Type = 'Post-trip' " +
										"AND Owner = ? " +
										"ORDER BY Date ASC", new String[]{String.valueOf(dateDL), String.valueOf(owner)});
							}
						if(cursor != null && cursor.getCount() > 0){
							cursor.moveToFirst();
							// Lấy odometer từ record đầu tiên
							int lastOdometer = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Odometer"))));
							cursor.close();

							// Cộng odometer này vào totalMilesDriven
							totalMilesDriven += lastOdometer;

						}
					}catch(Exception ex){
						ex.printStackTrace();
					} finally {
						if (cursor != null && !cursor.isClosed())
							cursor.close();
					}
				}else{
					// Lấy odometer từ DriverLog
					if(driverLogTableExists){
						List<String> odometerList = getOdometerFromDriverLogs(product, dateColumnLog, dateDL, balanceOdometer, startOdometer, endOdometer);

						if(odometerList.size() > 2){
							totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
							startOdo = odometerList.get(1);
							endOdo = odometerList.get(2);
						}else if(odometerList.size() == 1){
							totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
						}
					}
				}
			}
		}else if(driverLogTableExists){
			// Lấy odometer từ DriverLog
			List<String> odometerList = getOdometerFromDriverLogs(product, dateColumnLog, dateDL, 0, "", "");

			if(odometerList.size() > 2){
				totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
				startOdo = odometerList.get(1);
				endOdo = odometerList.get(2);
			}else if(odometerList.size() == 1){
				totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
			}
			prevStartOdo = startOdometer;
			prevEndOdo = endOdometer;

		}else{
			prevStartOdo = startOdometer;
			prevEndOdo = endOdometer;
		}
		if(startOdo.contains(",") && ((startOdo.trim()).split(",")).length == 1){
			startOdo = startOdo.replace(",", "");
		}
		if(endOdo.contains(",") && ((endOdo.trim()).split(",")).length == 1){
			endOdo = endOdo.replace(",", "");
		}

		odometerMap.put("TotalMilesDriven", totalMilesDriven >= 0? String.valueOf(totalMilesDriven): "0");
		odometerMap.put("StartOdometer", startOdo);
		odometerMap.put("EndOdometer", endOdo);
		odometerMap.put("PrevStartOdometer", prevStartOdo);
		odometerMap.put("PrevEndOdometer", prevEndOdo);
		odometerMap.put("BalanceOdometer", String.valueOf(balanceOdo));


		return odometerMap;
	}
	private List<String> getOdometerFromDriverLogs(String product, String dateColumn, String dateNeed, int balanceOdometer, String startOdometer, String endOdometer) {
		List<String> result = new ArrayList<>();

		Cursor cursor = null;
		try {

			cursor = dbAdapter.rawQuery("SELECT COUNT(*) FROM DriverLog WHERE deleted != 1 AND type_driver_log IN ('Driving', 'On Duty') " +
					" AND strftime('%Y-%m-%d'," + dateColumn + ") = ?", new String[]{String.valueOf(dateNeed)});

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				// Kiểm tra nếu có ít nhất 1 record
				if (cursor.getInt(0) > 0) {
					String[] alternateResult = getAlternateTMDT(dateColumn, dateNeed, balanceOdometer, startOdometer, endOdometer);
					result.add(alternateResult[2]); // TotalMilesDriven


					if(product.contains("DDL_Basic") || product.contains("DDL_Canada")){
						result.add(alternateResult[0]); // StartOdometer
						result.add(alternateResult[1]); // EndOdometer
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
		return result;
	}
	/**
	 * Get balance odometer from the last day
	 */
	public int getBalanceOdoFromLastDay(String date, String dateColumnDL) {
		// Định dạng ngày
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		// Tính ngày trước đó
		Calendar calendar = Calendar.getInstance(Locale.US);
		Date currentDate = calendar.getTime();
		try {
			currentDate = sdf.parse(date);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		calendar.setTime(currentDate);

		// Trừ đi 1 ngày
		calendar.add(Calendar.DATE, -1);

		// Lấy ngày trước đó dưới dạng chuỗi
		String previousDate = sdf.format(calendar.getTime());

		int balanceOdometer = 0;

		String owner = getSetting("OWNER ", "");
		Cursor cursor = null;
		if(inspectionTableExists){
			// Kiểm tra xem cột Midnight_odometer có tồn tại không
			boolean hasMidnightOdometer = field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' AND sql LIKE '%Midnight_odometer%' ");
			if(hasMidnightOdometer){
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer, Midnight_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{previousDate, String.valueOf(owner)});
			} else if(field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' ")){
				// Nếu cột Midnight_odometer không tồn tại, chỉ sử dụng Start_odometer và End_odometer
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{previousDate, String.valueOf(owner)});
			}

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int endOdometer = 0;
					if ((cursor.getString(cursor.getColumnIndex("End_odometer")) != null) && !cursor.getString(cursor.getColumnIndex("End_odometer")).equals("")) {
						endOdometer = (int) (Double.parseDouble(cursor.getString(cursor.getColumnIndex("End_odometer"))));
					}

					// Kiểm tra xem cột Midnight_odometer có tồn tại và có giá trị không
					int midnightOdometer = 0;
					if (cursor.getColumnIndex("Midnight_odometer") != -1
							&& cursor.getString(cursor.getColumnIndex("Midnight_odometer")) != null
							&& !cursor.getString(cursor.getColumnIndex("Midnight_odometer")).equals("")) {
						midnightOdometer = (int) (Double.parseDouble(cursor.getString(cursor.getColumnIndex("Midnight_odometer"))));
					}

					if (midnightOdometer > 0) {
						// Nếu có Midnight_odometer, tính từ Midnight_odometer đến End_odometer
						balanceOdometer = endOdometer - midnightOdometer;
					}

					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return balanceOdometer;
	}
	/**
	 * Get alternate TMDT data from DriverLog
	 */
	public String[] getAlternateTMDT(String dateColumn, String dateNeed, int balanceOdometer, String startOdometer, String endOdometer) {
		String[] result = new String[3];
		String query = "SELECT Type_Driver_Log, Start, Location, Remark, Odometer FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateColumn + ") = ? ORDER BY Start";
		try {
			Cursor cursor = dbAdapter.rawQuery(query, new String[]{String.valueOf(dateNeed)});
			cursor.moveToFirst();

			int startIndex = 0, restartIndex = 0, odoUsed = 0;
			int prevEnd = 0;
			String odoUsedStart = startOdometer, odoUsedEnd = endOdometer;
			for (int i = 0; i < cursor.getCount(); i++) {
				if (!cursor.isAfterLast() && (cursor.getString(0).equals("On Duty") || cursor.getString(0).equals("Driving") ||  cursor.getString(0).equals("Waiting Time"))) {
					startIndex = i;
					cursor.moveToNext();
					if (cursor.isAfterLast() && startIndex == 0) {
						cursor.moveToPrevious();
						balanceOdometer = !cursor.getString(4).equals("")? -Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue(): 0;
						break;
					}
				} else if (!cursor.isAfterLast()) {
					if (cursor.getString(0).contains("Off Duty") || cursor.getString(0).contains("Sleeper Berth")) {
						odoUsed =  cursor.getString(4).equals("")?  0: Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue();
						cursor.moveToPrevious();
						boolean flag2 = false;
						if (!cursor.isBeforeFirst()) {
							if (cursor.getString(0).contains("Off Duty") || cursor.getString(0).contains("Sleeper Berth")) {
								restartIndex++;
								cursor.moveToPosition(restartIndex);
								continue;
							} else {
								if (restartIndex != 0) {
									cursor.moveToPosition(restartIndex);
								}
								for (int k = i-1; k >= restartIndex; k--) {
									if (cursor.isBeforeFirst())
										break;

									if ((cursor.getString(0).equals("On Duty") || (cursor.getString(0).equals("Driving"))) && !cursor.getString(4).equals("") && !cursor.getString(4).equals("0")) {
										flag2 = true;
										prevEnd = Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue();
										cursor.moveToPrevious();
									} else
										break;
								}
							}
						}
						if (!flag2) {
							cursor.moveToPosition(restartIndex);
							if (!cursor.isAfterLast()) {
								for (int k = i-1; k >= restartIndex; k--) {
									if (cursor.getString(0).equals("On Duty") && !cursor.getString(4).equals("")) {
										prevEnd =  Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue();
										break;
									}

									cursor.moveToPrevious();
									if (cursor.isBeforeFirst())
										break;
								}
							}
						}
						if (odoUsed > 0)
							odoUsedEnd += odoUsed + ", ";

						if (prevEnd > 0) {
							// hứng odometer start của On Duty Hoặc Driving
							odoUsedStart += prevEnd + ", ";
							balanceOdometer += odoUsed - prevEnd;
						}

						for (int j = 0; j <= i; j++) {
							cursor.moveToNext();
							if (cursor.isAfterLast())
								break;
						}

						if (!cursor.isAfterLast()) {
							if (cursor.getString(0).contains("Off Duty") || cursor.getString(0).contains("Sleeper Berth")) {
								cursor.moveToNext();
							}
						}

						restartIndex = i+1;
						cursor.moveToPosition(restartIndex);
					}
				}
			}
			result[0] = odoUsedStart;
			result[1] = odoUsedEnd;
			result[2] = String.valueOf(balanceOdometer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Get data from inspections for specific date
	 * Collects shippers, commodities, documents and vehicles from the Inspection and Load tables
	 */
	public HashMap<String, String> getDataFromInspections(String date, String dateColumn, String pickUpDateNewColumn, String pickUpDateOldColumn, String deliveryDateNewColumn, String deliveryDateOldColumn, boolean isToday) {
		HashMap<String, String> map = new HashMap<String, String>();

		String shipperList = "";
		String commodityList = "";
		String docTypeList = "";
		String vehicleList = "";
		String licensePlates = "";

		String owner = getSetting("OWNER ", "");

		Cursor cursor = null;
		String query = "";
		List<String> queryArgs = new ArrayList<String>();

		List<String> existingItemNames = new ArrayList<String>();
		List<String> existingCmdNames = new ArrayList<String>();
		List<String> existingDocItem = new ArrayList<String>();
		List<String> existingVehicles = new ArrayList<String>();

		// Query IDDLInspection table
		if(inspectionTableExists){
			query = "SELECT uuid AS uuid, Shipper, Commodities, Documents, Date AS Date" + " FROM IDDLInspection" + " WHERE deleted != 1 " + "AND strftime('%Y-%m-%d'," + dateColumn	+ ") = ? " + "AND Owner = ? ";
			queryArgs.add(String.valueOf(date));
			queryArgs.add(String.valueOf(owner));
		}

		// Query Load table for shippers, commodities, and documents
		if (loadTableExists) {

			if (!query.equals("")) query += "UNION ";
			query += "SELECT '' AS uuid, Shipper, Commodities, Documents, Actual_PickUp AS Date FROM Load" + " WHERE deleted != 1 " + "AND Actual_PickUp != '2222-01-01T23:59:59.000Z'"	+ " AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + deliveryDateNewColumn + ")"	+ " AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + deliveryDateOldColumn + "))" + "EXCEPT "
					+ "SELECT '' AS uuid, Shipper, Commodities, Documents, PickUp AS Date FROM Load" + " WHERE deleted != 1 " + "AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + pickUpDateNewColumn + ")" + " AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + pickUpDateOldColumn + "))"
					+ " ORDER BY Date ASC";
			// The date is bound once for each of the four placeholders above
			for (int i = 0; i < 4; i++) {
				queryArgs.add(String.valueOf(date));
			}

		}

		if (!query.equals("")) {

			cursor = dbAdapter.rawQuery(query, queryArgs.toArray(new String[0]));
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Collect unique shippers
				if(cursor.getString(cursor.getColumnIndex("Shipper")) != null && !cursor.getString(cursor.getColumnIndex("Shipper")).equals("") && !existingItemNames.contains(cursor.getString(cursor.getColumnIndex("Shipper")))){
					existingItemNames.add(cursor.getString(cursor.getColumnIndex("Shipper")));
					shipperList += cursor.getString(cursor.getColumnIndex("Shipper")) + ", ";
				}
				// Collect unique commodities
				if(cursor.getString(cursor.getColumnIndex("Commodities")) != null && !cursor.getString(cursor.getColumnIndex("Commodities")).equals("") && !existingCmdNames.contains(cursor.getString(cursor.getColumnIndex("Commodities")))){
					existingCmdNames.add(cursor.getString(cursor.getColumnIndex("Commodities")));
					commodityList += cursor.getString(cursor.getColumnIndex("Commodities")) + ", ";
				}
				// Collect unique documents
				if(cursor.getString(cursor.getColumnIndex("Documents")) != null && !cursor.getString(cursor.getColumnIndex("Documents")).equals("") && !existingDocItem.contains(cursor.getString(cursor.getColumnIndex("Documents")))){
					existingDocItem.add(cursor.getString(cursor.getColumnIndex("Documents")));
					docTypeList += cursor.getString(cursor.getColumnIndex("Documents")) + ", ";
				}
				// Collect vehicle information
				if(vehicleTableExists && linkTableExists){
					Cursor cursorVh = dbAdapter.rawQuery("SELECT v.Name,v.License_Plates, l.destination_uuid " +
							"FROM Vehicle v,link l " +
							"WHERE v.deleted != 1 AND v.uuid = l.destination_uuid and l.source_uuid = ?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("uuid")))});
					cursorVh.moveToFirst();
					while (!cursorVh.isAfterLast()) {
						if(!cursorVh.getString(cursorVh.getColumnIndex("Name")).equals("") && !existingVehicles.contains(cursorVh.getString(cursorVh.getColumnIndex("Name")))){
							existingVehicles.add(cursorVh.getString(cursorVh.getColumnIndex("Name")));
							vehicleList += cursorVh.getString(cursorVh.getColumnIndex("Name")) + ", ";
							licensePlates += cursorVh.getString(cursorVh.getColumnIndex("License_Plates")) + ", ";
						}
						cursorVh.moveToNext();
					}
					cursorVh.close();
				}
				cursor.moveToNext();
			}
			cursor.close();
		}

		if (shipperList.length() > 1){
			shipperList = shipperList.substring(0, shipperList.length() - 2);
		}
		if (commodityList.length() > 1){
			commodityList = commodityList.substring(0, commodityList.length() - 2);
		}
		if (docTypeList.length() > 1){
			docTypeList = docTypeList.substring(0, docTypeList.length() - 2);
		}

		// For today only the first shipper, commodity and document are shown
		if(isToday){
			if(existingDocItem.size() > 0)
				docTypeList = existingDocItem.get(0);
			if(existingItemNames.size() > 0)
				shipperList = existingItemNames.get(0);
			if(existingCmdNames.size() > 0)
				commodityList = existingCmdNames.get(0);
		}

		map.put("Shipper",  shipperList);
		map.put("Commodities",  commodityList);
		map.put("Documents",  docTypeList);
		map.put("Vehicles", vehicleList);
		map.put("LicensePlates", licensePlates);

		return map;
	}


	public HashMap<String,Boolean> getDayCheck(String pTripDate,String tripTimeHours){

		boolean day1Check = false, day2Check = false;

		if(!(tripTimeHours.equals(""))){
			day2Check = getDeferralDay(pTripDate,true,tripTimeHours);

			if(!day2Check){
				day1Check = getDeferralDay(pTripDate,false,tripTimeHours);
			}
		}			

	    HashMap<String, Boolean> dayCheckMap = new HashMap<String, Boolean>();
	    dayCheckMap.put("Day1Check", day1Check);
	    dayCheckMap.put("Day2Check", day2Check);
	    
	    return dayCheckMap;
	 }

	public boolean getDeferralDay(String pTripDate,boolean checkPastDay,String tripTimeHours){

			boolean totalHours = false; 

			Calendar c = Calendar.getInstance();
			SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");

			try {
				c.setTime(formatDate.parse(pTripDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
			c.add(Calendar.DATE, -1);
			String twoDaysPriorDate = formatDate.format(c.getTime());

			SimpleDateFormat gmtSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

            ArrayList<String> eventDurations = new ArrayList<String>();
            ArrayList<Long> finalDurations = new ArrayList<Long>();
            
            Cursor cursor;
            String query = "";

            if(this.driverLogTableExists){

            	String queryDate;
            	if(checkPastDay){
            		query = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',Start) = ? ORDER BY Start ASC";
            		queryDate = twoDaysPriorDate;
            	}else{
            		query = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',Start) = ? ORDER BY Start ASC";
            		queryDate = pTripDate;
            	}

            	cursor = dbAdapter.rawQuery(query, new String[]{ queryDate });
            	cursor.moveToFirst();

            	long total = 0;
            	long hours = 0;


            	while(!cursor.isAfterLast() && cursor.getCount() > 0){

            			String eventType = cursor.getString(1);

            			// Types that neither open nor close a span are passed over.
            			if(!eventType.contains("Off Duty") && !eventType.equals("Driving") && !eventType.contains("Sleeper Berth")
            					&& !eventType.equals("On Duty") && !eventType.equals("Waiting Time")){
            				cursor.moveToNext();
            				continue;
            			}

            			if(eventType.contains("Off Duty")){

            				Long duration = 0L;
            				eventDurations.clear();
            				eventDurations.add(cursor.getString(0));
            				cursor.moveToNext();
            				if (!cursor.isAfterLast()) {
            					continue;            				
            				}
            				/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
            				Calendar c2 = Calendar.getInstance();
	                		c2.setTime(fmt.parseDateTime(eventDurations.get(0)).toDate());					
	                		c2.set(Calendar.HOUR_OF_DAY, 23);
	                		c2.set(Calendar.MINUTE, 59);
	                		c2.set(Calendar.SECOND, 59);

	                		DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
	                		DateTime d = fmt.parseDateTime(eventDurations.get(0));

	                		LocalDateTime aLocalDateTime = new LocalDateTime(d);
	                		LocalDateTime bLocalDateTime = new LocalDateTime(s);	

	                		Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                		duration = timeDifference.getStandardHours();

	                		total = duration;

	                		break;
            			}
            			else if(eventType.equals("Driving") || eventType.contains("Sleeper Berth") 							
            							|| eventType.equals("On Duty") || eventType.equals("Waiting Time")){

            				if(cursor.getPosition() == 0){
            					cursor.moveToNext();
            					continue;
            				}

            				cursor.moveToPrevious();

            				if(cursor.getString(1).contains("Off Duty")){

            					cursor.moveToNext();
            					eventDurations.add(cursor.getString(0));

            					DateTime s = fmt.parseDateTime(eventDurations.get(0));
                				DateTime d = fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1));

                				LocalDateTime aLocalDateTime = new LocalDateTime(s);
                				LocalDateTime bLocalDateTime = new LocalDateTime(d);

                				Duration timeDifference = Hours.hoursBetween(aLocalDateTime, bLocalDateTime).toStandardDuration();
                				Long duration = timeDifference.getStandardHours();

                				total += duration;

            					cursor.moveToNext();

            				}else{
            					cursor.moveToNext();
            					cursor.moveToNext();
            					continue;
            				}


            			}

            	}

            	/*TOTAL HOURS FOR GIVEN DAY*/
            	hours = total;

            	boolean lowHoursFound = false;
            	Long finalDuration = 0L;

            	if(hours == Integer.parseInt(tripTimeHours) - 2){

            		eventDurations.clear();
            		cursor.moveToFirst();
            		while(!cursor.isAfterLast() && cursor.getCount() > 0){

            				if(cursor.getString(1).contains("Off Duty")){
            					eventDurations.add(cursor.getString(0));
            					cursor.moveToNext();
            					/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
                				if(cursor.isAfterLast()){
                					Calendar c2 = Calendar.getInstance();
    		                		c2.setTime(fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1)).toDate());					
    		                		c2.set(Calendar.HOUR_OF_DAY, 23);
    		                		c2.set(Calendar.MINUTE, 59);
    		                		c2.set(Calendar.SECOND, 59);

    		                		DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
    		                		DateTime d = fmt.parseDateTime(eventDurations.get(0));

    		                		LocalDateTime aLocalDateTime = new LocalDateTime(d);
    		                		LocalDateTime bLocalDateTime = new LocalDateTime(s);	

    		                		Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
    		                		finalDuration = timeDifference.getStandardHours();
    		                		
    		                		if(finalDuration == Integer.parseInt(tripTimeHours) - 2){
    		                			lowHoursFound = true;
    		                		}

    		                		break;
                				}
                			}else{

                				if(eventDurations.size() > 0){
                					DateTime s = fmt.parseDateTime(eventDurations.get(0));
                					DateTime d = fmt.parseDateTime(cursor.getString(0));

               						LocalDateTime aLocalDateTime = new LocalDateTime(s);
                					LocalDateTime bLocalDateTime = new LocalDateTime(d);	

                					Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
                					finalDuration = timeDifference.getStandardHours();
                				}

                				if(finalDuration == Integer.parseInt(tripTimeHours) - 2 && eventDurations.size() > 0){

                					lowHoursFound = true;
                					break;

                				}else{

                					if(eventDurations.size() > 0){

                						break;
                					}

                					cursor.moveToNext();

                				} 	            				
                			}

            		}
            	}

            	/*LOW HOURS PRESENT DAY*/
            	if(lowHoursFound && !checkPastDay){
            		return true;
            	}

            	/*LOW HOURS PRIOR DAY*/
            	if(lowHoursFound && checkPastDay){

            		eventDurations.clear();

            		/*HOURS ON THE TRIP DATE*/
            		String q = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d', Start) = ? ORDER BY Start ASC";

            		Cursor c_temp = dbAdapter.rawQuery(q, new String[]{ pTripDate });
	            	c_temp.moveToFirst();

	            	/*THE DURATIONS OF THIS PASS ARE NOT KEPT*/
	            	while(!c_temp.isAfterLast() && c_temp.getCount() > 0){

	            			String eventType = c_temp.getString(1);

	            			if(eventType.contains("Off Duty")){

	            				Long duration = 0L;
	            				eventDurations.clear();
	            				eventDurations.add(c_temp.getString(0));
	            				c_temp.moveToNext();
	            				if (!c_temp.isAfterLast()) {
	            					continue;            				
	            				}
	            				/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
	            				Calendar c2 = Calendar.getInstance();
	                		    c2.setTime(fmt.parseDateTime(eventDurations.get(0)).toDate());					
	                		    c2.set(Calendar.HOUR_OF_DAY, 23);
	                		    c2.set(Calendar.MINUTE, 59);
	                		    c2.set(Calendar.SECOND, 59);

	                		    DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
	                		    DateTime d = fmt.parseDateTime(eventDurations.get(0));

	                		    LocalDateTime aLocalDateTime = new LocalDateTime(d);
	                		    LocalDateTime bLocalDateTime = new LocalDateTime(s);	

	                		    Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                		    duration = timeDifference.getStandardHours();

	                		    break;
	            			}
	            			else if(eventType.equals("Driving") || eventType.contains("Sleeper Berth") 							
	            							|| eventType.equals("On Duty") || eventType.equals("Waiting Time")){

	            				if(c_temp.getPosition() == 0){
	            					c_temp.moveToNext();
	            					continue;
	            				}

	            				c_temp.moveToPrevious();

	            				if(c_temp.getString(1).contains("Off Duty")){

	            					c_temp.moveToNext();
	            					eventDurations.add(c_temp.getString(0));

	            					DateTime s = fmt.parseDateTime(eventDurations.get(0));
	                            	DateTime d = fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1));

	                            	LocalDateTime aLocalDateTime = new LocalDateTime(s);
	                            	LocalDateTime bLocalDateTime = new LocalDateTime(d);

	                            	Duration timeDifference = Hours.hoursBetween(aLocalDateTime, bLocalDateTime).toStandardDuration();
	                            	Long duration = timeDifference.getStandardHours();

	                                c_temp.moveToNext();

	            				}else{
	            					c_temp.moveToNext();
	            					c_temp.moveToNext();
	            					continue;
	            				}


	            			}else{
	            				// Types that neither open nor close a span are passed over.
	            				c_temp.moveToNext();
	            			}

	            	}

	            	/*HIGHER HOURS PRIOR DAY*/
	            	if(finalDuration >= Integer.parseInt(tripTimeHours) + 2){

	            		c_temp.moveToFirst();
	            		eventDurations.clear();

	            		while(!c_temp.isAfterLast() && c_temp.getCount() > 0){

	            				if(c_temp.getString(1).contains("Off Duty")){
	            					eventDurations.add(c_temp.getString(0));
	            					c_temp.moveToNext();
	            					/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
	                				if(c_temp.isAfterLast()){
	                					Calendar c2 = Calendar.getInstance();
	                					c2.setTime(fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1)).toDate());					
	                					c2.set(Calendar.HOUR_OF_DAY, 23);
	                					c2.set(Calendar.MINUTE, 59);
	                					c2.set(Calendar.SECOND, 59);

	                					DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
	                					DateTime d = fmt.parseDateTime(eventDurations.get(0));

	                					LocalDateTime aLocalDateTime = new LocalDateTime(d);
	                					LocalDateTime bLocalDateTime = new LocalDateTime(s);	

	                					Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                					finalDuration = timeDifference.getStandardHours();

	                					if(finalDuration >= Integer.parseInt(tripTimeHours)){

	                						totalHours = true;
	                					}

	                					break;

	                				}

	            				}else{

	                				if(eventDurations.size() > 0){

	                					DateTime s = fmt.parseDateTime(eventDurations.get(0));
	                					DateTime d = fmt.parseDateTime(c_temp.getString(0));

	               						LocalDateTime aLocalDateTime = new LocalDateTime(s);
	                					LocalDateTime bLocalDateTime = new LocalDateTime(d);	

	                					Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                					finalDuration = timeDifference.getStandardHours();

	                				}

	                				if(finalDuration < Integer.parseInt(tripTimeHours) ){

	                					if(eventDurations.size() > 0){

	                						break;

	                					}

	                					c_temp.moveToNext();

	                				}else{

	                					totalHours = true; 
	            					
	                					break; 				

	                				} 	
	            	            				
	                			}

	            		}
	            		c_temp.close();
	            	}
            	}
            }

			return totalHours;

	}

	public String getInspectionTime(ArrayList<HashMap<String, String>> inspectionList, String inspType, Map<String, String> savedTimesAndType, String regCompliant){

		String inspectionTimes = "";
		String minutes;
		String hours;

		if(inspectionList.size() > 0){

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			DateFormat dateFormat = DateFormat.getDateTimeInstance();

			for(int ii = 0; ii < inspectionList.size(); ii++){

				Date date2 = null;
				HashMap<String, String> row = inspectionList.get(ii);

				try {
					date2 = df.parse(row.get("Date"));

				} catch (ParseException e) {
					e.printStackTrace();
				}
				String entryType = row.get("Type");

				if(entryType.equals("Load Check")){

					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}

				}else{

					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}	
				}
				
				Calendar c = Calendar.getInstance();
				c.setTime(date2);

				if(regCompliant.equals("Pre-trip")){

					if(inspectionTimes.equals("") && entryType.equals("Pre-trip")){

						if(String.valueOf(c.get(Calendar.MINUTE)).length() == 1){
							minutes = "0" + c.get(Calendar.MINUTE);
						}else{
							minutes = c.get(Calendar.MINUTE) + "";
						}

						if(c.get(Calendar.HOUR_OF_DAY) < 10){
							hours = "0" + c.get(Calendar.HOUR_OF_DAY);
						}else{
							hours = c.get(Calendar.HOUR_OF_DAY) + "";
						}

						if(c.get(Calendar.AM_PM) == Calendar.PM){
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "PM";
						}else{
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "AM";
						}
					}
				}else if(regCompliant.equals("Daily")){
					if(inspectionTimes.equals("") && (entryType.equals("Pre-trip") || entryType.equals("Daily")) ){

						if(String.valueOf(c.get(Calendar.MINUTE)).length() == 1){
							minutes = "0" + c.get(Calendar.MINUTE);
						}else{
							minutes = c.get(Calendar.MINUTE) + "";
						}

						if(c.get(Calendar.HOUR_OF_DAY) < 10){
							hours = "0" + c.get(Calendar.HOUR_OF_DAY);
						}else{
							hours = c.get(Calendar.HOUR_OF_DAY) + "";
						}

						if(c.get(Calendar.AM_PM) == Calendar.PM){
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "PM";
						}else{
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "AM";
						}
					}
				}
			}

		}

		return inspectionTimes;
	}

    public String getSingleInspectionTime(String time,String timezone){
		
		Date date2 = null;
		String inspectionTimes = "";
		try{
		String minutes;
		String hours;

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		try {
			date2 = df.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date2);
		if(c.get(Calendar.HOUR_OF_DAY) < 10){
			hours = "0" + c.get(Calendar.HOUR_OF_DAY);
		}else{
			hours = c.get(Calendar.HOUR_OF_DAY) + "";
		}
		if(String.valueOf(c.get(Calendar.MINUTE)).length() == 1){
			minutes = "0" + c.get(Calendar.MINUTE);
		}else{
			minutes = c.get(Calendar.MINUTE) + "";
		}

		if(c.get(Calendar.AM_PM) == Calendar.PM){
			inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "PM";
		}else{
			inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "AM";
		}
	}catch(Exception e){
	e.printStackTrace();
	}
		return inspectionTimes;
	}

	public HashMap<Integer, String> getRemarks(ArrayList<HashMap<String, String>> inspectionList, String inspType, Map<String, String> savedTimesAndType){
		HashMap<Integer, String> remarkMap = new HashMap<Integer, String>();
		if(inspectionList.size() > 0){
		
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			DateFormat dateFormat = DateFormat.getDateTimeInstance();

			for(int ii = 0; ii < inspectionList.size(); ii++){
				Date date2 = null;
				HashMap<String, String> row = inspectionList.get(ii);
				try {
					date2 = df.parse(row.get("Date"));
				} catch (ParseException e) {
					
					e.printStackTrace();
				}
				String inspectionLocation = row.get("Location");
				String inspectionRemarks = row.get("Remark");
				String entryType = row.get("Type");
				if(entryType.equals("Load Check")){
					
					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}
					
				}else{
					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}
					
				}

				Calendar c = Calendar.getInstance();
				c.setTime(date2);
			
				if(c.get(Calendar.MINUTE) > 30){
					c.add(Calendar.HOUR_OF_DAY, 1);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					remarkMap.put(hour, inspectionRemarks + " " + getStateAbbreviation(inspectionLocation));
				}else{
					remarkMap.put(c.get(Calendar.HOUR_OF_DAY), inspectionRemarks + " " + getStateAbbreviation(inspectionLocation));
				}
					
										
			}
		}
		return remarkMap;
	}
	
	public String getStateAbbreviation(String state){
		XmlResourceParser xrp = null;
		String newState = state;
		
		try{
			int stateId =
					context.getResources().getIdentifier("xml/state_abbreviations", "string", context.getPackageName());
			xrp = context.getResources().getXml(stateId);
	
			
			 while (xrp.next()!= XmlResourceParser.END_DOCUMENT)
				  {
						
				    			if (xrp.getEventType()==XmlResourceParser.START_TAG)
				    			{
				    				if (xrp.getName().equals("state"))
				    				{	
				    					if(newState.contains(xrp.getAttributeValue(null,"name"))){
				    						newState = newState.replace(xrp.getAttributeValue(null, "name"), xrp.getAttributeValue(null, "abbreviation"));
				    					}
				    					
				    				}
				    			}
				    			
				    
				      	  
				 }		
			 
		
			
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} 
			catch (XmlPullParserException e) {
				e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		return newState;
	}
	
	public String inspectionsFromListPassOrFail(ArrayList<HashMap<String, String>> relatedList){
		String result = "";
		String failureId = "";

		for(int ii = 0; ii < relatedList.size(); ii++){

			HashMap<String, String> row = relatedList.get(ii);

			failureId = getvalue("destination_uuid", "link", "WHERE source_uuid = '" + row.get("Uuid") + "' AND Name = 'IDDLInspectionFailure'");

			if(failureId.equals("")){
				result = "Pass";
			}else{
				result = "Fail";
			}

		}
		return result;
		
	}
	public String inspectionPassOrFail(String compliantUuid){
		Cursor cursor;
		String query = "";
		String result = "Pass";
		query = "SELECT destination_uuid FROM link WHERE source_uuid = ? AND Name = 'IDDLInspectionFailure'";
		
		cursor = dbAdapter.rawQuery(query, new String[]{ compliantUuid });
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			
			while(!cursor.isAfterLast()){
				String failedUuid = cursor.getString(0);
				
				if(getvalue("uuid", "IDDLInspectionFailure", "WHERE deleted != 1 AND uuid = '" + failedUuid + "'").equals("")){
					result = "Pass";	
				}else{
					result = "Fail";
					break;
				}
				
				cursor.moveToNext();
			}	
		}
		
		return result;
	
	}

	public ArrayList<HashMap<String, String>> getAllInspectionsForDateRange(String startDate, String endDate, String startDateIDDL,
																			String endDateIDDL,String selectedReportType, String  regCompilant){
		Cursor cursor;
		String query = "";

		ArrayList<HashMap<String,String>> inspectionsObj = new ArrayList<HashMap<String,String>>();

        String ownerCode = getSetting("OWNER ", "");

		try{

			String[] queryArgs;

			if(selectedReportType.equals("Pre-trip")){

				query = "SELECT Date, uuid, Location, Shipper, Commodities, Documents, Type, Observation FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + startDateIDDL + ") >= ? " +
						"AND strftime('%Y-%m-%d'," + endDateIDDL + ") <= ? AND (Type = 'Pre-trip' OR Type = 'Daily') " +
								"AND Owner = ?" +
						" ORDER BY Date ASC";
				queryArgs = new String[]{ startDate, endDate, ownerCode };
			}else{
				query = "SELECT Date, uuid, Location, Shipper, Commodities, Documents, Type, Observation FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + startDateIDDL + ") >= ? " +
						"AND strftime('%Y-%m-%d'," + endDateIDDL + ") <= ? AND Type = ? " +
								"AND Owner = ?" +
						" ORDER BY Date ASC";
				queryArgs = new String[]{ startDate, endDate, selectedReportType, ownerCode };
			}

			cursor = dbAdapter.rawQuery(query, queryArgs);
	
			cursor.moveToFirst();

			for(int ii = 0; ii < cursor.getCount(); ii++){

                if(selectedReportType.equals("Pre-trip")){
                    System.out.println("Date >>>>>>>>>>>>>>>>>>>" + convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")),"",regCompilant));
                }

				HashMap<String,String> log = new HashMap<String, String>();
				log.put("Date",  convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")),"",regCompilant));
				log.put("uuid",  cursor.getString(cursor.getColumnIndex("uuid")));
				String[] location = cursor.getString(cursor.getColumnIndex("Location")).split("\"");
				if(location.length > 1){
					log.put("Location", location[1].replace("\"]", ""));
				}else{
					log.put("Location", cursor.getString(cursor.getColumnIndex("Location")));
				}
				log.put("Shipper", cursor.getString(cursor.getColumnIndex("Shipper")));
				log.put("Commodities", cursor.getString(cursor.getColumnIndex("Commodities")));
				log.put("Documents", cursor.getString(cursor.getColumnIndex("Documents")));
				log.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
				log.put("Observation", cursor.getString(cursor.getColumnIndex("Observation")));

				inspectionsObj.add(log);

				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return inspectionsObj;
	}
	public String getVehiclesForInspection(String inspectionUuid){
		Cursor cursor;
		String query = "";
		String result = "";

		try{
			query = "SELECT DISTINCT v.Name, v.uuid FROM Vehicle v, link l WHERE v.deleted != 1 AND v.uuid = l.destination_uuid AND l.source_uuid = ? AND l.name = 'Vehicle'";

			cursor = dbAdapter.rawQuery(query, new String[]{ inspectionUuid });

			cursor.moveToFirst();

			for(int i = 0; i < cursor.getCount(); i++){

				result = result + cursor.getString(0);
				if(i < (cursor.getCount())){
					result = result + ", ";
				}

				cursor.moveToNext();
			}

			cursor.close();

			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			return result;
		}


    public HashMap<String,String> getDOTReportData(String fromDate, String toDate, String dateField, String loadPickUp, String loadDropOff, String loadActualPickUp, String loadActualDropOff){
        String ShippingId = "", TrailerId = "", TruckTractorId = "", UnIdentifiedDriverRecords = "No", EldMalfunctionIndicator = "No",
                TruckTractorVin = "", StartEndEngineHours = "", EldIds = "", EldManufacturer = "",
                DataDiagnosticIndicator = "No";

        HashMap<String,String> ELDDataMap = new HashMap<>();

        String selectedCarrier = getSetting("OWNER ", "");

        if(telemetryTableExists){

            try {
                Cursor cursorEldIds = dbAdapter.rawQuery("SELECT DISTINCT IFNULL(ELD_ID, '') FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") >= ? AND strftime('%Y-%m-%d'," + dateField + ") <= ?", new String[]{fromDate, toDate});

                cursorEldIds.moveToFirst();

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

                    if(cursorInspection.getString(1).equals("") || !ShippingId.equals("")) break;
                    ShippingId = cursorInspection.getString(1);

                    //Trailer Id
                    Cursor cursorTrailer = dbAdapter.rawQuery("SELECT DISTINCT v.Name, v.uuid FROM Vehicle v, link l WHERE v.deleted != 1 AND v.uuid = l.destination_uuid AND v.type = 'Trailer' AND l.source_uuid = ? AND l.name = 'Vehicle'", new String[]{InspectionId});

                    cursorTrailer.moveToFirst();

                    for (int j = 0; j < cursorTrailer.getCount(); j++) {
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
                    String query = "SELECT Documents, Actual_PickUp AS Date FROM Load WHERE deleted != 1 AND Actual_PickUp != '2222-01-01T23:59:59.000Z' "
                            + "AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + loadActualPickUp + ") "
                            + "AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + loadActualDropOff + ")) "
                            + "EXCEPT SELECT Documents, PickUp AS Date FROM Load WHERE deleted != 1 AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + loadPickUp + ") "
                            + "AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + loadDropOff + ")) ORDER BY Date ASC";

                    Cursor cursorPickUp = dbAdapter.rawQuery(query, new String[]{fromDate, fromDate, fromDate, fromDate});

                    cursorPickUp.moveToFirst();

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
                    if(remarks != null && remarks.contains("Unidentified Driver")) UnIdentifiedDriverRecords = "Yes";

                    //eld malfunction
                    if(cursorLog.getColumnIndex("Diagnostic") > -1 && !TextUtils.isEmpty(cursorLog.getString(cursorLog.getColumnIndex("Diagnostic")))) EldMalfunctionIndicator = "Yes";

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
                    query = "SELECT Start AS Date, Location, Odometer, '0' AS Total_Engine_Hours, '0' AS Trip_Engine_Hours, Type_Driver_Log AS Type, Origin FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") = ? AND Type NOT IN ('Motion', 'Odometer', 'VIN')";
                } else {
                    query = "SELECT Start AS Date, Location, Odometer, '0' AS Total_Engine_Hours, '0' AS Trip_Engine_Hours, Type_Driver_Log AS Type, Event_Record_Origin AS Origin FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateField + ") = ? AND Type NOT IN ('Motion', 'Odometer', 'VIN')";
                }
                queryArgs.add(toDate);
                cursorDL.close();
            }

            if(telemetryTableExists){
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

                Cursor cursor = dbAdapter.rawQuery(query, queryArgs.toArray(new String[0]));

                cursor.moveToFirst();

                int i = 0;
                while (!cursor.isAfterLast()) {

                    HashMap<String,String> telemeData = new HashMap<>();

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

                        if(JS_Geolocation.length() > 4){

                            double latitude = Double.parseDouble(JS_Geolocation.getString(3));
                            double longitude = Double.parseDouble(JS_Geolocation.getString(4));

                            ApplicationUtil app = new ApplicationUtil(context);
                            String quadrant = app.getCompassBearing(longitude);

                            if(distanceUnit.equals("Mi")){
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

                    double engineHours = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Total_Engine_Hours")).replaceAll("[^\\d.]", ""));
                    if(engineHours == 0) engineHours = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Trip_Engine_Hours")).replaceAll("[^\\d.]", ""));
                    String engHourCal = df.format(engineHours);

                    String origin;

                    if(!cursor.isNull(cursor.getColumnIndex("Origin"))){
                        origin = cursor.getString(cursor.getColumnIndex("Origin"));
                    } else {
                        origin = "";
                    }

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
            e.printStackTrace();
        }

        return telemetryList;
    }


    public TreeMap<DateTime, ArrayList<HashMap<String, String>>> getTelemetryDataListForCSV(
            String dateColumn, String startDate, String endDate, String owner, String timeZone) {

        TreeMap<DateTime, ArrayList<HashMap<String, String>>> treeDateList = new TreeMap<>();

        String sql = "";
        Cursor cursor = null;
        String member = getSetting( "OWNER ", "");

        try {
            if (telemetryTableExists) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

                DateTime t0 = new DateTime(startDate);
                String s = fmt.print(t0);
                DateTime d1 = new DateTime(s);

                s = endDate;

                t0 = new DateTime(s);
                s = fmt.print(t0);
                DateTime d2 = new DateTime(s);

                System.out.println("Start Date >>>" + d1);
                System.out.println("End Date >>>" + d2);

                for (DateTime d = d1; !d.isAfter(d2); d = d.plusDays(1)) {
                    s = fmt.print(d);
                    sql = "SELECT * FROM Telemetry WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateColumn + ") = ? AND Owner = ? ORDER BY Date DESC";
                    cursor = dbAdapter.rawQuery(sql, new String[]{s, member});
                    cursor.moveToFirst();
                    ArrayList<HashMap<String, String>> dateList = new ArrayList<>();
                    while (!cursor.isAfterLast()) {

                        HashMap<String, String> item = new HashMap<>();
                        item.put("Date", convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")), "", timeZone));
                        item.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
                        item.put("Location", cursor.getString(cursor.getColumnIndex("Location")));
                        item.put("Odometer", cursor.getString(cursor.getColumnIndex("Odometer")));

                        if ((cursor.getColumnIndex("ELD_ID") != -1) && !cursor.isNull(cursor.getColumnIndex("ELD_ID")))
                            item.put("EldId", cursor.getString(cursor.getColumnIndex("ELD_ID")));
                        else
                            item.put("EldId", "");

                        item.put("EngineHours", cursor.getString(cursor.getColumnIndex("Engine_Hours")));
                        if (cursor.getColumnIndex("Total_Engine_Hours") != -1) {
                            item.put("TotalEngineHours", cursor.getString(cursor.getColumnIndex("Total_Engine_Hours")));
                        } else {
                            item.put("TotalEngineHours", "0");
                        }
                        if (cursor.getColumnIndex("Trip_Engine_Hours") != -1) {
                            item.put("TripEngineHours", cursor.getString(cursor.getColumnIndex("Trip_Engine_Hours")));
                        } else {
                            item.put("TripEngineHours", "0");
                        }
                        item.put("Origin", cursor.getString(cursor.getColumnIndex("Origin")));
                        item.put("VehicleVIN", cursor.getString(cursor.getColumnIndex("Vehicle_VIN")));
                        String remarks = cursor.getString(cursor.getColumnIndex("Remarks"));
                        if (remarks == null) {
                            remarks = "";
                        }
                        item.put("Remarks", remarks);

                        if (cursor.getColumnIndex("Sequence_ID") != -1) {
                            item.put("SequenceId", cursor.getString(cursor.getColumnIndex("Sequence_ID")));
                        } else {
                            item.put("SequenceId", "");
                        }
                        if (cursor.getColumnIndex("Diagnostic") != -1) {
                            item.put("Diagnostic", cursor.getString(cursor.getColumnIndex("Diagnostic")));
                        } else {
                            item.put("Diagnostic", "");
                        }

                        if (cursor.getColumnIndex("Event_Record_Status") != -1) {
                            item.put("EventRecordStatus", cursor.getString(cursor.getColumnIndex("Event_Record_Status")));
                        } else {
                            item.put("EventRecordStatus", "");
                        }
                        if (cursor.getColumnIndex("Event_Record_Origin") != -1) {
                            item.put("EventRecordOrigin", cursor.getString(cursor.getColumnIndex("Event_Record_Origin")));
                        } else {
                            item.put("EventRecordOrigin", "");
                        }
                        dateList.add(item);
                        cursor.moveToNext();
                    }
                    if (dateList.size() > 0) {
                        treeDateList.put(d, dateList);
                    }
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return treeDateList;
    }


    public String getDotReportItemList(ArrayList<HashMap<String, String>> list, Properties properties) {
        // This method is to generate HTML for Item List
        String date = "";
        String location = "";
        String engineHours = "";
        String odometer = "";
        String type = "";
        String origin = "";

        String itemListMainDiv = "";

        float borderDivStart = 0;

        float dateColLeft = 0;
        float dateColWidth = 0;
        float typeColLeft = 0;
        float typeColWidth = 0;
        float locationColLeft = 0;
        float locationColWidth = 0;
        float odometerColLeft = 0;
        float odometerColWidth = 0;
        float engineHoursColLeft = 0;
        float engineHoursColWidth = 0;

        float originColLeft = 0;
        float originColWidth = 0;

        float itemListTop = 0;
        float itemListRowHeight = 0;
        float itemListMinRows = 0;
        float itemListMaxRows = 0;
        boolean appendPageBreak = false;

        String defaultRowColor = "";
        String logCheckRowColor = "";
        String dutyChangeRowColor = "";
        String otherEventColor = "";
        String colFontSize = "";

        try {
            if (list.size() <= 0) {      // Nothing to report
                return itemListMainDiv;
            }

            if (properties.getProperty("Default_Row_Color") == null)
                defaultRowColor = "#000000";
            else
                defaultRowColor = properties.getProperty("Default_Row_Color");

            if (properties.getProperty("LoadCheck_Row_Color") == null)
                logCheckRowColor = defaultRowColor;
            else
                logCheckRowColor = properties.getProperty("LoadCheck_Row_Color");
            if (properties.getProperty("DutyStatus_Row_Color") == null)
                dutyChangeRowColor = defaultRowColor;
            else
                dutyChangeRowColor = properties.getProperty("DutyStatus_Row_Color");
            if (properties.getProperty("Other_Row_Color") == null)
                otherEventColor = defaultRowColor;
            else
                otherEventColor = properties.getProperty("Other_Row_Color");


            if (properties.getProperty("Col_Font_Size") == null)
                colFontSize = "";
            else
                colFontSize = properties.getProperty("Col_Font_Size");

            if (properties.getProperty("Border_Div_Start") == null)
                borderDivStart = -1;
            else
                borderDivStart = Float.parseFloat(properties.getProperty("Border_Div_Start"));


            if (properties.getProperty("Date_Col_Left") == null)
                dateColLeft = -1;
            else
                dateColLeft = Float.parseFloat(properties.getProperty("Date_Col_Left"));

            if (properties.getProperty("Date_Col_Width") == null)
                dateColWidth = -1;
            else
                dateColWidth = Float.parseFloat(properties.getProperty("Date_Col_Width"));

            if (properties.getProperty("Location_Col_Left") == null)
                locationColLeft = -1;
            else
                locationColLeft = Float.parseFloat(properties.getProperty("Location_Col_Left"));

            if (properties.getProperty("Location_Col_Width") == null)
                locationColWidth = -1;
            else
                locationColWidth = Float.parseFloat(properties.getProperty("Location_Col_Width"));


            if (properties.getProperty("Odometer_Col_Left") == null)
                odometerColLeft = -1;
            else
                odometerColLeft = Float.parseFloat(properties.getProperty("Odometer_Col_Left"));

            if (properties.getProperty("Odometer_Col_Width") == null)
                odometerColWidth = -1;
            else
                odometerColWidth = Float.parseFloat(properties.getProperty("Odometer_Col_Width"));


            if (properties.getProperty("EngineHours_Col_Left") == null)
                engineHoursColLeft = -1;
            else
                engineHoursColLeft = Float.parseFloat(properties.getProperty("EngineHours_Col_Left"));

            if (properties.getProperty("EngineHours_Col_Width") == null)
                engineHoursColWidth = -1;
            else
                engineHoursColWidth = Float.parseFloat(properties.getProperty("EngineHours_Col_Width"));


            if (properties.getProperty("Type_Col_Left") == null)
                typeColLeft = -1;
            else
                typeColLeft = Float.parseFloat(properties.getProperty("Type_Col_Left"));

            if (properties.getProperty("Type_Col_Width") == null)
                typeColWidth = -1;
            else
                typeColWidth = Float.parseFloat(properties.getProperty("Type_Col_Width"));


            if (properties.getProperty("Origin_Col_Left") == null)
                originColLeft = -1;
            else
                originColLeft = Float.parseFloat(properties.getProperty("Origin_Col_Left"));

            if (properties.getProperty("Origin_Col_Width") == null)
                originColWidth = -1;
            else
                originColWidth = Float.parseFloat(properties.getProperty("Origin_Col_Width"));


            if(wait_time_rule) {
                if (properties.getProperty("ItemList_Col_Top_Oil_Field") == null)
                    itemListTop = -1;
                else
                    itemListTop = Float.parseFloat(properties.getProperty("ItemList_Col_Top_Oil_Field"));
            } else {
                if (properties.getProperty("ItemList_Col_Top") == null)
                    itemListTop = -1;
                else
                    itemListTop = Float.parseFloat(properties.getProperty("ItemList_Col_Top"));
            }

            if (properties.getProperty("Item_List_Row_Height") == null)
                itemListRowHeight = 0;
            else
                itemListRowHeight = Float.parseFloat(properties.getProperty("Item_List_Row_Height"));
            if(wait_time_rule) {
                if (properties.getProperty("Item_List_Min_Rows_Oil_Field") == null)
                    itemListMinRows = -1;
                else
                    itemListMinRows = Float.parseFloat(properties.getProperty("Item_List_Min_Rows_Oil_Field"));
            } else {
                if (properties.getProperty("Item_List_Min_Rows") == null)
                    itemListMinRows = -1;
                else
                    itemListMinRows = Float.parseFloat(properties.getProperty("Item_List_Min_Rows"));
            }

            if(wait_time_rule) {
                if (properties.getProperty("Item_List_Max_Rows_Oil_Field") == null)
                    itemListMaxRows = -1;
                else
                    itemListMaxRows = Float.parseFloat(properties.getProperty("Item_List_Max_Rows_Oil_Field"));
            } else {
                if (properties.getProperty("Item_List_Max_Rows") == null)
                    itemListMaxRows = -1;
                else
                    itemListMaxRows = Float.parseFloat(properties.getProperty("Item_List_Max_Rows"));
            }

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateFormat dateFormat = DateFormat.getDateTimeInstance();


            for (int i = 0, j = 0; i < list.size(); i++, j++) {
                HashMap<String, String> itemList = list.get(i);
                date = itemList.get("Date");
                location = itemList.get("Location");
                engineHours = itemList.get("EngineHours");

                odometer = itemList.get("Odometer");
                type = itemList.get("Type");
                if (i == 0) {
                    origin = "";
                } else {
                    if (itemList.get("Origin") != null) {
                        if (!itemList.get("Origin").equals(""))
                            origin = itemList.get("Origin");
                        else {
                            origin = "Driver";
                        }
                    } else {
                        origin = "Driver";
                    }
                }

                if (type.equals("On Duty")) {
                    type = "ODND";
                    origin = "Driver";
                } else if (type.startsWith("Sleeper Berth")) {
                    type = "SB";
                    origin = "Driver";
                } else if (type.startsWith("Waiting Time")) {
                    type = "Wait Time";
                    origin = "Driver";
                } else if (type.equals("Certified")) {
                    type = "Cert";
                    origin = "Driver";
                } else if (type.equals("Ignition Off")) {
                    type = "Shut Down";
                } else if (type.equals("Ignition On")) {
                    type = "Power Up";
                } else if (type.equals("Personal Conveyance")) {
                    type = "PC";
                } else if (type.equals("Yard Moves")) {
                    type = "YM";
                } else if (type.equals("On Rail")) {
                    type = "OR";
                }

                if (odometer != null && !odometer.equals("")) {
                    String trimmedOdometer = odometer.trim();
                    try {
                        odometer = String.valueOf((long) Double.parseDouble(trimmedOdometer));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (appendPageBreak && itemListTop > 20) {
                    j = 0;
                    itemListTop = 20;
                }

                // Offset of the next column's border from borderDivStart
                float columnOffset = 0;

                if (dateColLeft > -1) {
                    columnOffset = dateColWidth;

                    //Date col Div
                    itemListMainDiv = itemListMainDiv + "<div id='wrapper' style='position: absolute; left: " + borderDivStart + "; top: " + (itemListTop + (j * itemListRowHeight) - 2) + "; border: 1 solid #000000; width: " + dateColWidth + "; height: " + itemListRowHeight + ";'></div>";

                    // Div For Time
                    itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: " + dateColLeft + "; top: " + (itemListTop + (j * itemListRowHeight)) + "'>" +
                            " <span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + defaultRowColor + "; font-weight: normal; font-style: normal; text-decoration: none'>" +
                            htmlText(date) +
                            "</span>" +
                            "</div>";
                }

                // Location Col Div
                if (locationColLeft > -1) {
                    itemListMainDiv = itemListMainDiv + "<div id='wrapper' style='position: absolute; left: " + (borderDivStart + columnOffset) + "; top: " + (itemListTop + (j * itemListRowHeight) - 2) + "; border: 1 solid #000000; width: " + locationColWidth + "; height: " + itemListRowHeight + ";'></div>";
                    columnOffset += locationColWidth;

                    itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: " + locationColLeft + "; top: " + (itemListTop + (j * itemListRowHeight)) + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + defaultRowColor + "; font-weight: normal; font-style: normal; text-decoration: none'>" +
                            htmlText(location) +
                            "</span>" +
                            "</div>";
                }
                // Odometer
                if (odometerColLeft > -1) {
                    itemListMainDiv = itemListMainDiv + "<div id='wrapper' style='position: absolute; left: " + (borderDivStart + columnOffset) + "; top: " + (itemListTop + (j * itemListRowHeight) - 2) + "; border: 1 solid #000000; width: " + odometerColWidth + "; height: " + itemListRowHeight + ";'></div>";
                    columnOffset += odometerColWidth;

                    itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: " + odometerColLeft + "; top: " + (itemListTop + (j * itemListRowHeight)) + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + defaultRowColor + "; font-weight: normal; font-style: normal; text-decoration: none'>" +
                            htmlText(odometer) +
                            "</span>" +
                            "</div>";
                }

                if (engineHoursColLeft > -1) {

                    //EngineHours Col Div
                    itemListMainDiv = itemListMainDiv + "<div id='wrapper' style='position: absolute; left: " + (borderDivStart + columnOffset) + "; top: " + (itemListTop + (j * itemListRowHeight) - 2) + "; border: 1 solid #000000; width: " + engineHoursColWidth + "; height: " + itemListRowHeight + ";'></div>";
                    columnOffset += engineHoursColWidth;

                    itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: " + engineHoursColLeft + "; top: " + (itemListTop + (j * itemListRowHeight)) + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + defaultRowColor + "; font-weight: normal; font-style: normal; text-decoration: none'>" +
                            htmlText(engineHours) +
                            "</span>" +
                            "</div>";
                }

                if (typeColLeft > -1) {
                    itemListMainDiv = itemListMainDiv +  "<div id='wrapper' style='position: absolute; left: " + (borderDivStart + columnOffset) + "; top: " + (itemListTop + (j * itemListRowHeight) - 2) + "; border: 1 solid #000000; width: " + typeColWidth + "; height: " + itemListRowHeight + ";'></div>";
                    columnOffset += typeColWidth;

                    itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: " + typeColLeft + "; top: " + (itemListTop + (j * itemListRowHeight)) + "'>" +
                            "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + defaultRowColor + "; font-weight: normal; font-style: normal; text-decoration: none'>" +
                            htmlText(type) +
                            "</span>" +
                            "</div>";
                }

                if (originColLeft > -1) {
                    itemListMainDiv = itemListMainDiv + "<div id='wrapper' style='position: absolute; left: " + (borderDivStart + columnOffset) + "; top: " + (itemListTop + (j * itemListRowHeight) - 2) + "; border: 1 solid #000000; width: " + originColWidth + "; height: " + itemListRowHeight + ";'></div>";
                        itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: " + originColLeft + "; top: " + (itemListTop + (j * itemListRowHeight)) + "'>" +
                                "<span style='font-family: Arial, serif; font-size:" + colFontSize + "; color:" + defaultRowColor + "; font-weight: normal; font-style: normal; text-decoration: none'>" +
                                htmlText(origin) +
                                "</span>" +
                                "</div>";
                }
                if (list.size() >= itemListMaxRows) {
                    // More rows than fit at a time: print a page break after the last row that fits.
                    if (!appendPageBreak && i == (int) (itemListMaxRows - 1)) {
                        itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: 0; top: 0'>" +
                                "Page-Break" +
                                "</div>";
                        appendPageBreak = true;
                    }
                } else {
                    if (!appendPageBreak && i >= (itemListMinRows - 1)) {
                        if (i == list.size() - 1) {
                            // We are at the last record in the list. Print a page-break at the end of this item.
                            itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: 0; top: 0'>" +
                                    "Page-Break" +
                                    "</div>";
                            appendPageBreak = true;
                        }
                    }
                }
            }

            return itemListMainDiv;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return itemListMainDiv;
    }


    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }


    public boolean isRecordCertifiedForDay( String dateColumn, String selectedDate) {
        boolean certified = false;
        try {
            if (telemetryTableExists) {
                String sql = "SELECT COUNT(*) FROM Telemetry WHERE deleted !=1 AND Type = 'Certified' AND strftime('%Y-%m-%d'," + dateColumn + ") = ?";
                Cursor cursor = dbAdapter.rawQuery(sql, new String[]{selectedDate});
                cursor.moveToFirst();
                int c = cursor.getInt(0);
                if (c > 0) {
                    certified = true;
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return certified;
    }


	public String convertGMTtoLocal(String gmtTime, String outputFormat, String timeZoneId) {
		Date date = Calendar.getInstance(Locale.US).getTime();
		SimpleDateFormat defaultSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy h:mm aa", Locale.US);
		SimpleDateFormat sdf4 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);
		SimpleDateFormat sdf5 = new SimpleDateFormat("MM-dd-yy h:mm aa", Locale.US);
		SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat sdf7 = new SimpleDateFormat("dd-MMM-yy", Locale.US);
		SimpleDateFormat sdf8 = new SimpleDateFormat("HH:mm", Locale.US);
		String dateString = "";

		DateTimeZone outputTimeZone = DateTimeZone.forID(timeZoneId);
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.forID("UTC"));
		long instant = formatter.parseDateTime(gmtTime).getMillis();
	    dateString = formatter.print(outputTimeZone.convertUTCToLocal(instant));
	    try {
			date = defaultSDF.parse(gmtTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (outputFormat.equals("MM/dd/yy h:mm aa")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf.format(date);
		} else if(outputFormat.equals("MM-dd-yy h:mm aa")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf5.format(date);
		} else if(outputFormat.equals("dd-MMM-yyyy h:mm:ss aa")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf4.format(date);
		} else if(outputFormat.equals("yyyy-MM-dd")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf6.format(date);
		} else if(outputFormat.equals("dd-MMM-yy")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf7.format(date);
		} else if(outputFormat.equals("HH:mm")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf8.format(date);
		} else {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = defaultSDF.format(date);
		}
		return dateString;
	}
	private static boolean checkTable(String tableName) {
		boolean blnResult = true;
		String sql = "SELECT name FROM sqlite_master WHERE name = '" + tableName + "'";
		Cursor cursor = dbAdapter.rawQuery(sql, null);
		if (cursor.getCount() == 0) {
			blnResult = false;
		}
		if(!cursor.isClosed()) {
			cursor.close();
		}
		
		return blnResult;
	}
	
	/**
	 * Get Value from the DB
	 * 
	 * @param columnName : Column name
	 * @param tableName : Table name
	 * @param whereClause : Where clause
	 * @return : column value
	 */
	
	public String getvalue(String columnName, String tableName, String whereClause) {
		String sReturnValue = "";
		Cursor cursor = null;
		
		if(ReportObjects.checkTable(tableName)) {
			cursor = dbAdapter.rawQuery("SELECT ifnull([" + columnName + "],'') FROM " + tableName + " " + whereClause, null);
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				sReturnValue = cursor.getString(0).toString();
			}
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
        return sReturnValue;
    }
	/**
	 * Get Data from DB using rawQuery 
	 * 
	 * @param Column: Column name
	 * @param TableName : Table name
	 * @param WhereClause : Where clause
	 * @return : data
	 */
	
	public Cursor getData(String Column, String TableName, String WhereClause) {

		WhereClause = WhereClause.replace("MCTD#", "\"MCTD#\"");
		String query = "SELECT " + Column + " FROM " + TableName + " " + WhereClause;
		Cursor cursor = dbAdapter.rawQuery(query, null);

		cursor.moveToFirst();

		return cursor;
		
	}
	
	/**
	 * Runs the query and checks whether it returns at least one row
	 * 
	 * @param query : query to run
	 * @return : true if a row was found
	 */
	
	private boolean field_exists(String query) {

		try {
			Cursor cursor = dbAdapter.rawQuery(query, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				cursor.close();
				return true;
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}
	
	/**
	 * Get setting from our application
	 **/
	//Retreives a string value from the preferences.
	public String getSetting(String key, String defValue) {
		try {
			SharedPreferences settings = context.getSharedPreferences("IDDLPref", Context.MODE_PRIVATE);
			return settings.getString(key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/** 
	 * Creates a filename for outputs based on driver info
	 * */
	
	public String getFileName(DriverInfoBean driverInfo) {
		StringBuilder outputFileName = new StringBuilder();
		try {
			String[] nameLineArray = driverInfo.getName().split(" ");
			String lastName = nameLineArray[(nameLineArray.length - 1)];

			if(lastName.length() > 5) {
				outputFileName.append(lastName.substring(0, 5));
			} else {
				outputFileName.append(lastName);
			}
			if (outputFileName.length() < 5) {
				// Right-pad with underscores if we have less than 5 characters
				outputFileName = new StringBuilder(String.format("%1$-5s", new Object[] { outputFileName }).replace(' ', '_'));
			}
			String license = driverInfo.getDriverLicense();

			if (license.length() >= 2) {
				outputFileName.append(license.substring(license.length() - 2, license.length()));
			} else {
				outputFileName.append(license);
			}
			if (outputFileName.length() < 7) {
				// Right-pad with underscores if we have less than 7 characters
				outputFileName = new StringBuilder(String.format("%1$-7s", new Object[] { outputFileName }).replace(' ', '_'));
			}

			String last4ofLicense = license.replaceAll("\\D+", "");
			int licenseNumber = 0;
			// Sum of the license digits, cut down to 2 characters
			if (!TextUtils.isEmpty(last4ofLicense)) {
				licenseNumber = Integer.parseInt(last4ofLicense);
			}
			int sum = appUtil.sumDigits(licenseNumber);
			license = String.format(Locale.US, "%02d", new Object[] { sum }); 
			outputFileName.append(license.substring(license.length() - 2, 2));

			outputFileName.append(".");

			String today = DateTimeFormat.forPattern("MMddYY").print(new DateTime());
			
			outputFileName.append(today);

			outputFileName.append(".");

			Cursor cursor = dbAdapter.rawQuery("SELECT uuid FROM Telemetry WHERE Type = 'Certified' ORDER BY Date DESC LIMIT 1", null);
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getCount();
				if (count > 0) {
					String engineSerial = cursor.getString(cursor.getColumnIndex("uuid"));
					outputFileName.append(appUtil.removeNonAlphaNumericCharacters(engineSerial).substring(0, 9));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputFileName.toString();
	}
	
	/** Returns the power units, one HashMap each, for the VINs found in the telemetry
	 * */
	public ArrayList<HashMap<String, String>> getAllPowerunitsFromTelemetry(TreeMap<DateTime, ArrayList<HashMap<String, String>>> treeMap) {
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
		Cursor cursor = null;
		Set<HashMap<String, String>> vehicleVinHashSet = new LinkedHashSet<HashMap<String, String>>();
		
		try {
			Iterator<Map.Entry<DateTime, ArrayList<HashMap<String, String>>>> iterator = treeMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<DateTime, ArrayList<HashMap<String, String>>> aTreeMapEntry = iterator.next();
				for (HashMap<String, String> individualHashMap : aTreeMapEntry.getValue()) {
					String vehicleVin = individualHashMap.get("VehicleVIN");
					
					//Make sure that we have a valid and non-null VIN
					if(vehicleVin == null || TextUtils.isEmpty(vehicleVin))
						continue;
					
					String nonPowerUnits = new ApplicationUtil(context).getNonPowerUnitsAsString(null);
					cursor = dbAdapter.rawQuery("SELECT Name, License_Plates, VIN, Links FROM Vehicle WHERE deleted != 1 AND Type NOT IN (" 
							+ nonPowerUnits + ") AND Vin = ?", new String[] { vehicleVin });
					if (cursor != null) {
						cursor.moveToFirst();
						int count = cursor.getCount();
						if (count > 0) {
							HashMap<String, String> conveyanceObjectsHashMap = new HashMap<String, String>();
							conveyanceObjectsHashMap.put("Name", cursor.getString(0));
							conveyanceObjectsHashMap.put("License_Plates", cursor.getString(1));
							conveyanceObjectsHashMap.put("Vin", cursor.getString(2));
							conveyanceObjectsHashMap.put("Links", cursor.getString(3));
							vehicleVinHashSet.add(conveyanceObjectsHashMap);
						}
						cursor.close();
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		arrayList.addAll(vehicleVinHashSet);
		return arrayList;
	}
	
	public HashMap<String, String> getEquipment(String uuid) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		try {
			if(vehicleTableExists && linkTableExists) {
				String query = "SELECT Name, License_Plates, Type FROM Vehicle WHERE deleted != 1 AND uuid = ?" 
						+ " ORDER BY Name DESC";
				Cursor cursor = dbAdapter.rawQuery(query, new String[] { uuid });
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					hashMap.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
					hashMap.put("License_Plates", cursor.getString(cursor.getColumnIndex("License_Plates")));
					hashMap.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashMap;
	}
	
	public double calculateEngineHours(DateTime startDate, DateTime endDate, String columnName) {
		double startEngineHours = 0, endEngineHours = 0, totalEngineHours = 0;
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.forID("UTC"));
		DateTime iterationDate = startDate;
		try {
			while (!iterationDate.isAfter(endDate)) {
				startEngineHours = 0;
				endEngineHours = 0;
				String stopDate = formatter.print(iterationDate);
				String startingDate = formatter.print(iterationDate);
				String whereClause = " WHERE deleted != 1 AND strftime('%Y-%m-%d'," + columnName + ") >= '" 
						+ startingDate + "' AND strftime('%Y-%m-%d'," + columnName + ") <= '" + stopDate + "' ORDER BY DATE ASC";
				String query = "SELECT * FROM Telemetry" + whereClause;
				Cursor cursor = dbAdapter.rawQuery(query, null);
				cursor.moveToFirst();
				for (int row = 0; row < cursor.getCount(); row++) {
					if (cursor.getColumnIndex("Total_Engine_Hours") > -1) {
						String engineHours = cursor.getString(cursor.getColumnIndex("Total_Engine_Hours")).replace("H", "").trim();
						// Here, it seems possible that we can be inadvertently skipping on a single engine 
						// start record between several engine stop records, so we account for that below
						if (!engineHours.equals("")) {
							if (Double.parseDouble(engineHours) > 0) {
								if (startEngineHours == 0) {
									startEngineHours = Double.parseDouble(engineHours);
								} else {
									endEngineHours = Double.parseDouble(engineHours);
								}
							}
						}
					}
					cursor.moveToNext();
				}
				if ((startEngineHours > 0) && (endEngineHours == 0)) {
					endEngineHours = startEngineHours;
					startEngineHours = endEngineHours;
				} else if (startEngineHours == 0) {
					cursor.moveToFirst();
					for (int row = 0; row < cursor.getCount(); row++) {
						if (cursor.getColumnIndex("Trip_Engine_Hours") > -1) {
							String engineHours = cursor.getString(cursor.getColumnIndex("Trip_Engine_Hours")).replace("H", "")
									.trim();
							if (!engineHours.equals("")) {
								if (Double.parseDouble(engineHours) > 0) {
									if (startEngineHours == 0) {
										startEngineHours = Double.parseDouble(engineHours);
									} else {
										endEngineHours = Double.parseDouble(engineHours);
									}
								}
							}
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
				// startEngineHours and endEngineHours are reset at the start of each day's loop.
				if ((startEngineHours > 0) && (endEngineHours == 0)) {
					endEngineHours = startEngineHours;
				}
				iterationDate = iterationDate.plusDays(1);
					totalEngineHours = totalEngineHours + (endEngineHours - startEngineHours);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}		
		return totalEngineHours;
	}
	
	/** 
	 * Calculates the total mileage between the provided start and end dates 
	 * */
	public double calculateMileage(DateTime startDate, DateTime endDate, String vehiclevin) {
		double dayMileage = 0, totalMileage = 0, startOdometer = 0, endOdometer = 0, midnightOdometer = 0;
		
		String stopDate = "";
		String startingDate = "";
		DateTime iterationDate = startDate;
		try {
			while (!iterationDate.isAfter(endDate)) {
				dayMileage = 0;
				String todaysDate = iterationDate.toString("yyyy-MM-dd");
				
				// Only the current iteration date is retrieved
				stopDate = todaysDate;
				startingDate = stopDate;

				String yesterdaysDate = iterationDate.minusDays(1).toString("yyyy-MM-dd");
				midnightOdometer = getMidnightOdometerForDate(yesterdaysDate, vehiclevin);
				endOdometer = getEndOdometerForDate(yesterdaysDate, vehiclevin);
				ArrayList<HashMap<String, String>> tripsTableObject = getInspectionDataList("Date", 
						stopDate, startingDate, "DESC");
				
				if (tripsTableObject.size() > 0) {
					HashMap<String, String> tripsTableHashMap = null;
					boolean anyPrePostInspections = false;
					for (int record = 0; record < tripsTableObject.size(); record++) {
						tripsTableHashMap = tripsTableObject.get(record);
						String type = tripsTableHashMap.get("Type");
						if(tripsTableHashMap.get("Links").contains("IDDLInspectionFailure") || (!type.equals("Pre-trip") && !type.equals("Post-trip"))) {
							anyPrePostInspections = true;
						}
					}
					
					if(anyPrePostInspections == false) {
						if (midnightOdometer > 0) {
							if (endOdometer > 0) {
								dayMileage = endOdometer - midnightOdometer;
							} else {
								startOdometer = Double.parseDouble(tripsTableHashMap.get("StartOdometer"));
								if (startOdometer == 0) {
									startOdometer = Double.parseDouble(tripsTableHashMap.get("Odometer"));
								}
								if (startOdometer > 0) {
									dayMileage = startOdometer - midnightOdometer;
								}
							}
						}
						
						startOdometer = Double.parseDouble(tripsTableHashMap.get("StartOdometer"));
						midnightOdometer = Double.parseDouble(tripsTableHashMap.get("MidnightOdometer"));
						endOdometer = Double.parseDouble(tripsTableHashMap.get("EndOdometer"));
						if ((startOdometer > 0) || (midnightOdometer > 0) || (endOdometer > 0)) {
							if (midnightOdometer > 0) {
								dayMileage = dayMileage + (midnightOdometer - startOdometer);
							} else if (endOdometer > 0) {
								dayMileage = dayMileage + (endOdometer - startOdometer);
							}
						}
	
						// The last record was counted above.
						for(int record = 0; record < tripsTableObject.size() - 1; record++) {
							String inspectionLinks = tripsTableObject.get(record).get("Links");
							
							if(!inspectionLinks.contains("IDDLInspectionFailure")) {
								tripsTableHashMap = tripsTableObject.get(record);
								startOdometer = Double.parseDouble(tripsTableHashMap.get("StartOdometer"));
								midnightOdometer = Double.parseDouble(tripsTableHashMap.get("MidnightOdometer"));
								endOdometer = Double.parseDouble(tripsTableHashMap.get("EndOdometer"));
								if ((startOdometer > 0) || (midnightOdometer > 0) || (endOdometer > 0)) {
									if (midnightOdometer > 0) {
										dayMileage = dayMileage + (midnightOdometer - startOdometer);
									} else if (endOdometer > 0) {
										dayMileage = dayMileage + (endOdometer - startOdometer);
									}
								}
							}
						}
					}
				} else {	//If tripsTableObject is empty
					if (midnightOdometer > 0) {
						dayMileage = endOdometer - midnightOdometer;
					}
				}
				
				totalMileage = totalMileage + dayMileage;
				iterationDate = iterationDate.plusDays(1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return totalMileage;
	}

	public double getMidnightOdometerForDate(String inputDate, String vehicleVin) {
		double midnightOdometer = 0;
		try {
			ArrayList<HashMap<String, String>> tripsTableObject = getInspectionDataList("Date", 
					inputDate, inputDate, "DESC");
			if (tripsTableObject.size() > 0) {
				HashMap<String, String> tripsTableHashMap = null;
				for (int record = 0; record < tripsTableObject.size(); record++) {
					if(tripsTableObject.get(record) == null) {
						continue;
					}
					
					if (!tripsTableObject.get(record).get("Type").equals("Pre-trip")) {
						tripsTableHashMap = tripsTableObject.get(record);
					}
				}
				if(tripsTableHashMap != null) {
					midnightOdometer = Double.parseDouble(tripsTableHashMap.get("MidnightOdometer"));
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return midnightOdometer;
	}

	public double getEndOdometerForDate(String inputDate, String vehicleVin) {
		double endOdometer = 0;
		try {
			ArrayList<HashMap<String, String>> tripsTableObject = getInspectionDataList("Date", 
					inputDate, inputDate, "DESC");
			if (tripsTableObject.size() > 0) {
				HashMap<String, String> tripsTableHashMap = null;
				for (int record = 0; record < tripsTableObject.size(); record++) {
					if(tripsTableObject.get(record) == null) {
						continue;
					}
					
					if (!tripsTableObject.get(record).get("Type").equals("Pre-trip")) {
						tripsTableHashMap = tripsTableObject.get(record);
					}
				}
				if(tripsTableHashMap != null) {
					endOdometer = Double.parseDouble(tripsTableHashMap.get("EndOdometer"));
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return endOdometer;
	}
	
	/**
	 * Get EventType for particular record type
	 **/
    public String getEventTypeForRecordType(String recordType) {

        ArrayList<String> dutyEventTypes = new ArrayList<String>();
        dutyEventTypes.add("On Duty");
        dutyEventTypes.add("Driving");
        dutyEventTypes.add("Sleeper Berth");
        dutyEventTypes.add("Off Duty");
        dutyEventTypes.add("Waiting Time");

        ArrayList<String> inspectionEventTypes = new ArrayList<String>();
        inspectionEventTypes.add("Personal Conveyance");
        inspectionEventTypes.add("Yard Moves");
        inspectionEventTypes.add("On Rail");
        inspectionEventTypes.add("Full ELD State");

        ArrayList<String> malfunctionEventTypes = new ArrayList<String>();
        malfunctionEventTypes.add("Login");
        malfunctionEventTypes.add("ELD Start");
        malfunctionEventTypes.add("ELD Stop");

        ArrayList<String> misdatingEventTypes = new ArrayList<String>();
        misdatingEventTypes.add("Ignition On");
        misdatingEventTypes.add("Ignition Off");
        
        ArrayList<String> loginEventTypes = new ArrayList<String>();
        loginEventTypes.add("Diagnostic");

        ArrayList<String> signoffEventTypes = new ArrayList<String>();
        signoffEventTypes.add("Certified");
        
        String returnValue = "";
        if (dutyEventTypes.contains(recordType) || recordType.contains("Sleeper Berth") || recordType.contains("Off Duty")) {
            returnValue = "1";
        } else if (inspectionEventTypes.contains(recordType)) {
            returnValue = "3";
        } else if (signoffEventTypes.contains(recordType)) {
            returnValue = "4";
        } else if (malfunctionEventTypes.contains(recordType)) {
            returnValue = "5";
        } else if (misdatingEventTypes.contains(recordType)) {
            returnValue = "6";
        } else if (loginEventTypes.contains(recordType))  {
            returnValue = "7";
        } else {
            returnValue = "2";
        }

        return returnValue;
    }

	/**
	 * Get eventCode for particular eventType and record type.
	 **/
    public int getEventCodeForEventType(int recordType, String eventType) {
        int returnValue = 0;
        switch (recordType) {
            case 1: //Duty status events
                if (eventType.equals("Off Duty") || eventType.equals("Waiting Time") || eventType.contains("Off Duty")) {
                    returnValue = 1;
                } else if (eventType.equals("Sleeper Berth") || eventType.contains("Sleeper Berth")) {
                    returnValue = 2;
                } else if (eventType.equals("Driving")) {
                    returnValue = 3;
                } else if (eventType.equals("On Duty")) {
                    returnValue = 4;
                }
                break;
            case 2:
                returnValue = 1;
                break;
            case 3: //Personal conveyance / yard moves
                if (eventType.equals("Personal Conveyance")) {
                    returnValue = 1;
                } else if (eventType.equals("Yard Moves")) {
                    returnValue = 2;
                }
                break;
            case 4: //Certification events
                returnValue = 1;
                break;
            case 5: //Login and ELD start/stop events
                if (eventType.equals("ELD Stop")) {
                    returnValue = 2;
                } else {
                    returnValue = 1;
                }
                break;
            case 6: //Ignition events
                if (eventType.equals("Ignition On")) {
                    returnValue = 1;
                } else {
                    returnValue = 3;
                }
                break;
            case 7: //Diagnostic events
                if (eventType.equals("Diagnostic")) {
                    returnValue = 1;
                } else {
                    returnValue = 3;
                }
                break;
        }
        return returnValue;
    }
    
    /**
     * Validate Power Unit
     */
    public String checkLength_PowerUnitNumber(String powerUnitNumber) {
    	// Length: Truncate 10, min 1
        powerUnitNumber = powerUnitNumber.replaceAll(",", ";")
                .replaceAll("[\\n\\r]+", ";");
        if (powerUnitNumber.length() < 1) {
            powerUnitNumber = "_";
        } else if (powerUnitNumber.length() > 10) {
        	powerUnitNumber = powerUnitNumber.substring(0, 10);
        }       
        
        return powerUnitNumber.toUpperCase(Locale.US);
    }

    public String checkLength_CMVVinNumber(String vin) {
    	String vinNumber = vin;
    	// Length: Truncate to 17
        if(vin.length() > 17) {
        	vinNumber = vinNumber.substring(0, 17);
        }

        return vinNumber.toUpperCase(Locale.US);
    }
    
    public String validateShippingDocumentNumber(String shippingDocNumber) {
    	// Length: Truncate 40
        shippingDocNumber = shippingDocNumber.replaceAll(",", ";")
                .replaceAll("[\\n\\r]+", ";");
        if (shippingDocNumber.length() > 40) {
        	shippingDocNumber = shippingDocNumber.substring(0, 40);
        }

        return shippingDocNumber.toUpperCase(Locale.US);
    }
    
    public String checkLength_TrailerNumber(String trailerNumber) {
    	// Length: Truncate 10
        trailerNumber = trailerNumber.replaceAll(",", ";")
                .replaceAll("[\\n\\r]+", ";");
        if (trailerNumber.length() > 10) {
        	trailerNumber = trailerNumber.substring(0, 10);
        }

        return trailerNumber.toUpperCase(Locale.US);
    }

    public String checkLength_USDOTNumber(String USDOTNumber) {
    	//Length: Max 9, empty becomes "123"
        USDOTNumber = USDOTNumber.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        
        if (USDOTNumber.length() > 9) {
        	USDOTNumber = USDOTNumber.substring(0, 9);
        } else if (USDOTNumber.length() == 0) {
        	USDOTNumber = "123";
        }
        
        return USDOTNumber.toUpperCase(Locale.US);
    }
    
    /**
     * Validate driver firstName/lastName. 
     */
    public String validateName(String name) {
    	//Length: Max 30, min 2
    	String driverNameString = name;
        driverNameString = driverNameString.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        if (driverNameString.length() < 2) {
        	char[] chars = new char[2 - driverNameString.length()];
        	Arrays.fill(chars, '_');
        	driverNameString = new StringBuilder(driverNameString).append(chars).toString();
        } else if (driverNameString.length() > 30) {
        	driverNameString = driverNameString.substring(0, 30);
        }
        
        return driverNameString.toUpperCase(Locale.US);
    }
    
    /**
     * Validate EldUserName. 
     */
    public String validateEldUserName(String name) {
    	//Length: Max 60, min 4
    	String eldUserNameString = name;
        eldUserNameString = eldUserNameString.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        if (eldUserNameString.length() < 4) {
        	char[] chars = new char[4 - eldUserNameString.length()];
        	Arrays.fill(chars, '_');
        	eldUserNameString = new StringBuilder(eldUserNameString).append(chars).toString();
        } else if (eldUserNameString.length() > 60) {
        	eldUserNameString = eldUserNameString.substring(0, 60);
        }

        return eldUserNameString.toUpperCase(Locale.US);
    }
    
    public String checkLength_CarrierName(String carrierName) {
    	//Length: Max 120, min 4
    	String carrierNameString = carrierName;
        carrierNameString = carrierNameString.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        if (carrierNameString.length() < 4) {
        	char[] chars = new char[4 - carrierNameString.length()];
        	Arrays.fill(chars, '_');
        	carrierNameString = new StringBuilder(carrierNameString).append(chars).toString();
        } else if (carrierNameString.length() > 120) {
        	carrierNameString = carrierNameString.substring(0, 120);
        }

        return carrierNameString.toUpperCase(Locale.US);
    }


	 public String validateMultidayBasisUsed(String multidayBasis) {
	        
	        // keep only digits
	        multidayBasis = multidayBasis.replaceAll("[^\\d]", "");
	        
	        if (TextUtils.isEmpty(multidayBasis) || !multidayBasis.equals("8")) {
	            multidayBasis = "7";
	        }
	        return multidayBasis;
	    }

	 

 public String validateTimeZoneOffset(String timeZoneData) {
     // The offset is given in milliseconds; it is turned into whole hours,
     // rounded down. Only 04 to 11 are kept, anything else gives 00.
     DecimalFormat df = new DecimalFormat("#");
     df.setRoundingMode(RoundingMode.DOWN);
     df.setMinimumIntegerDigits(2);
     
     double last = Math.abs(Double.parseDouble(timeZoneData)) / (3600 * 1000);
     timeZoneData = df.format(last);

     Pattern pattern = Pattern.compile("^(0[4-9]|1[0-1])$");
     Matcher matcher = pattern.matcher(timeZoneData);
     if (matcher.find()) { // Valid
         String h = matcher.group(1);
             timeZoneData = h;
     } else {
         timeZoneData = "00";// GMT
     }
     return timeZoneData;
 }


 public String validateExemptDriverConfiguration(String exemptDriverStatus) {

     // replace commas with semicolons
     exemptDriverStatus = exemptDriverStatus.replaceAll(",",";");

     // replace any line breaks with a single semicolon
     exemptDriverStatus = exemptDriverStatus.replaceAll("[\\n\\r]+", ";");

     // if empty, add a zero
     if (exemptDriverStatus.length() == 0)
         exemptDriverStatus += "0";

     if (!exemptDriverStatus.equals("0") && !exemptDriverStatus.equalsIgnoreCase("E"))
         exemptDriverStatus += "0";
     exemptDriverStatus = exemptDriverStatus.toUpperCase(Locale.US);
     return exemptDriverStatus;
 }
 
 public String validateLatitude (String latitude) {

     try {
         // replace commas with semicolons
         latitude = latitude.replaceAll(",",";");

         // replace any line breaks with a single semicolon
         latitude = latitude.replaceAll("[\\n\\r]+", ";");


         DecimalFormat dfLatitude = new DecimalFormat("#.#");
         dfLatitude.setRoundingMode(RoundingMode.DOWN);
         dfLatitude.setMaximumIntegerDigits(2);
         dfLatitude.setMaximumFractionDigits(2);

         double latitudeInt = 0;
         if (!TextUtils.isEmpty(latitude)) {
             latitudeInt = Double.parseDouble(latitude);
         }

         if (latitudeInt >= -90 && latitudeInt <= 90) {
             latitude = dfLatitude.format(latitudeInt);
         } else {
             latitude = "X";
         }
     } catch (Exception e) {
         e.printStackTrace();
         latitude = "X";
     }

     return latitude;
 }

 public String validateLongitude(String longitude) {

     try {
         // replace commas with semicolons
         longitude = longitude.replaceAll(",",";");

         // replace any line breaks with a single semicolon
         longitude = longitude.replaceAll("[\\n\\r]+", ";");


         DecimalFormat dfLongitude = new DecimalFormat("#.#");
         dfLongitude.setRoundingMode(RoundingMode.DOWN);
         dfLongitude.setMaximumIntegerDigits(3);
         dfLongitude.setMaximumFractionDigits(2);

         double longitudeInt = 0;
         if (!TextUtils.isEmpty(longitude)) {
             longitudeInt = Double.parseDouble(longitude);
         }
         if (longitudeInt >= -179.99 && longitudeInt <= 180) {
             longitude = dfLongitude.format(longitudeInt);
         } else {
             longitude = "X";
         }
     } catch (Exception e) {
         e.printStackTrace();
         longitude = "X";
     }

     return longitude;
 }

 public String getCurrentDate(DateTime dt) {
     DateTimeFormatter fmt = DateTimeFormat.forPattern("MMddYY");
     return fmt.print(dt);
 }

 public String getCurrentTime(DateTime dt) {
     DateTimeFormatter fmt = DateTimeFormat.forPattern("HHmmss");
     return fmt.print(dt);
 }

 public String getFormattedDateWithOutTime(String date) {
     SimpleDateFormat correctFormat = null;
     SimpleDateFormat wrongFormat = null;
     String finalDate = "";
     try {
         wrongFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
         correctFormat = new SimpleDateFormat("MMddyy",Locale.US);
         finalDate = correctFormat.format(wrongFormat.parse(date));
     } catch (ParseException e) {
         DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
         DateTimeFormatter fmt = DateTimeFormat.forPattern("MMddYY");
         return fmt.print(dateTime);
     }
     return finalDate;
 }

 public String getFormattedTimeFromDate(String date) {
     SimpleDateFormat correctFormat = null;
     SimpleDateFormat wrongFormat = null;
     String finalTime = "";
     try {
         wrongFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
         correctFormat = new SimpleDateFormat("HHmmss",Locale.US);
         finalTime = correctFormat.format(wrongFormat.parse(date));
     } catch (ParseException e) {
         DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
         DateTimeFormatter fmt = DateTimeFormat.forPattern("HHmmss");
         return fmt.print(dateTime);
     }
     return finalTime;
 }

 public String validateTotalEngineHours(double engineHoursInt) {
     DecimalFormat df = new DecimalFormat("0.0");
     if(engineHoursInt>99999.9) engineHoursInt=0.0;
     String formatedValue = df.format(engineHoursInt);
     return formatedValue;
 }

 public String validateElapsedEngineHours(double engineHoursInt) {
     DecimalFormat df = new DecimalFormat("0.0");
     if(engineHoursInt>99.9) engineHoursInt=0.0;
     String formatedValue = df.format(engineHoursInt);
     return formatedValue;
 }
 
 public String validateTotalVehicleMiles(double miles) {
     
     miles=Math.abs(miles);
     if(miles>9999999.0) miles=0.0; 
     
     int vehilceMileInt = (int)miles;
     return Integer.toString(vehilceMileInt);
 }


 public String validateEventSequenceId (String sequenceId) {
     if(sequenceId == null) sequenceId="";
     // replace commas with semicolons
     sequenceId = sequenceId.replaceAll(",",";");
     // replace any line breaks with a single semicolon
     sequenceId = sequenceId.replaceAll("[\\n\\r]+", ";");
     // makes sure only alphanumeric char
     sequenceId = sequenceId.replaceAll("[^A-Za-z0-9]","");

     if(sequenceId.equals("")) sequenceId="0";

     int sequenceIdInt = Integer.parseInt(sequenceId, 16);
     if(sequenceIdInt>65535) sequenceId="0";
     return sequenceId.toUpperCase(Locale.US);
 }

 @SuppressLint("NewApi")
 public String validateElapsedEngineHorus(String elapsedHours) {
     double elapsedHorusInt = Math.abs(Double.parseDouble(elapsedHours));
     DecimalFormat df = new DecimalFormat("00.0");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(2);
     df.setMaximumFractionDigits(1);
     df.setRoundingMode(RoundingMode.DOWN);
     String formatedValue = df.format(elapsedHorusInt);
     return formatedValue;
 }

 @SuppressLint("NewApi")
 public String validateDistance (String distance) {
     double distanceInt = Math.abs(Double.parseDouble(distance));

     if(distanceInt>6) distanceInt=6;
     DecimalFormat df = new DecimalFormat("0");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(1);
     df.setMaximumFractionDigits(0);
     df.setRoundingMode(RoundingMode.DOWN);
     String formatedValue = df.format(distanceInt);
     distance = formatedValue;
     return distance;
 }

 public String validateDataDiagnosticEventIndicatorStatus (String dataDiagnosticEventIndicatorStatus) {
     dataDiagnosticEventIndicatorStatus = dataDiagnosticEventIndicatorStatus.replaceAll("[^\\d]","");
     if (TextUtils.isEmpty(dataDiagnosticEventIndicatorStatus) || !dataDiagnosticEventIndicatorStatus.equals("1")) {
         dataDiagnosticEventIndicatorStatus = "0";
     }
     return dataDiagnosticEventIndicatorStatus;
 }

 public String validateMalfunctionIndicatorStatus (String malfunctionIndicatorStatus) {
     malfunctionIndicatorStatus = malfunctionIndicatorStatus.replaceAll("[^\\d]","");
     if (TextUtils.isEmpty(malfunctionIndicatorStatus) || !malfunctionIndicatorStatus.equals("1")) {
         malfunctionIndicatorStatus = "0";
     }
     return malfunctionIndicatorStatus;
 }

 public String validateEventRecordStatus (String eventRecordStatus) {
     eventRecordStatus = eventRecordStatus.replaceAll("[^\\d]","");
     if (TextUtils.isEmpty(eventRecordStatus) || !eventRecordStatus.equals("2") &&
             !eventRecordStatus.equals("3") && !eventRecordStatus.equals("4")) {
         eventRecordStatus = "1";
     }
     return eventRecordStatus;
 }

 @SuppressLint("NewApi")
 public String validateAccumulatedVehicleMiles (double accumulatedVehicleMiles) {
     
     accumulatedVehicleMiles = Math.abs(accumulatedVehicleMiles);
     
     
     DecimalFormat df = new DecimalFormat("0000");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(4);
     df.setMaximumFractionDigits(0);
     df.setRoundingMode(RoundingMode.DOWN);

     String formatedValue = df.format(accumulatedVehicleMiles);
     return formatedValue;
 }



 public String validateEventType (String eventType, boolean isUncertified) {
     eventType = eventType.replaceAll("[^\\d]","");
     if (isUncertified) {
         if (TextUtils.isEmpty(eventType) || (!eventType.equals("1") && !eventType.equals("2") && !eventType.equals("3"))) {
             eventType = "2";
         }
     } else {
         if (TextUtils.isEmpty(eventType) || (!eventType.equals("1") && !eventType.equals("2") && !eventType.equals("3") &&
                 !eventType.equals("4") && !eventType.equals("5") && !eventType.equals("6") && !eventType.equals("7"))) {
             eventType = "2";
         }
     }
     return eventType;
 }

 public String validateEventCode(int eventCode) {
     eventCode = Math.abs(eventCode);
     if(eventCode==0||eventCode>9) eventCode=1;
     DecimalFormat df = new DecimalFormat("0");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(1);
     df.setMaximumFractionDigits(0);
     String formatedValue = df.format(eventCode);
     return formatedValue;
 }
 public String validateOutputFileComment(String outputFileComment) {
     if(outputFileComment==null) return "";
     // replace commas with semicolons
     outputFileComment = outputFileComment.replaceAll(",",";");

     // replace any line breaks with a single semicolon
     outputFileComment = outputFileComment.replaceAll("[\\n\\r]+", ";");
     if(outputFileComment.length()>60) {
         outputFileComment=outputFileComment.substring(0,60);
     }
     return outputFileComment.toUpperCase(Locale.US);
 }

public String validateDriverLocationDescription(String driverLocationDescription) {
    // replace commas with semicolons
    driverLocationDescription = driverLocationDescription.replaceAll(",",";");

    // replace any line breaks with a single semicolon
    driverLocationDescription = driverLocationDescription.replaceAll("[\\n\\r]+", ";");

    if(driverLocationDescription.length()>60) {
        driverLocationDescription=driverLocationDescription.substring(0,60);
    } else if (driverLocationDescription.length()<5) {
        // pad to five characters with underscores
        int add = 5 - driverLocationDescription.length();
        char[] ch = new char[add];
        Arrays.fill( ch, '_' );
        driverLocationDescription = driverLocationDescription + new StringBuilder()
                .append(ch).toString();
    }
    return driverLocationDescription.toUpperCase(Locale.US);
}

@SuppressLint("NewApi")
 public String validateTotalVehicleMiles(String totalVehicleMiles) {
     int vehicleMilest = (int)Math.abs(Double.parseDouble(totalVehicleMiles));
     if(vehicleMilest>9999999) vehicleMilest=0;
     return Integer.toString(vehicleMilest);
 }

 @SuppressLint("NewApi")
 public int validateOrderNumber(int orderNumber) {
     orderNumber = Math.abs(orderNumber);
     if(orderNumber==0||orderNumber>99) orderNumber=1;
     return orderNumber;
 }

 public String validateMalfunctionDiagnosticCode(String malfunctionDiagnosticCode) {
     if(malfunctionDiagnosticCode == null) malfunctionDiagnosticCode="";
     malfunctionDiagnosticCode = malfunctionDiagnosticCode.replaceAll("[^A-Za-z0-9]","");
     if(malfunctionDiagnosticCode.length()>1) {
         malfunctionDiagnosticCode=malfunctionDiagnosticCode.substring(0,1);
     }
     if (!Arrays.asList("P", "E", "T", "L", "R", "S", "O", "1", "2", "3", "4", "5", "6").contains(malfunctionDiagnosticCode)) {
         malfunctionDiagnosticCode = "6";
     }
     return malfunctionDiagnosticCode.toUpperCase(Locale.US);
 }

 public String getELDID (TreeMap<DateTime, ArrayList<HashMap<String, String>>> logDataObject) {
     String eldId = "";
     try {
         for (Map.Entry<DateTime, ArrayList<HashMap<String,String>>> entry : logDataObject.entrySet()) {
             for (HashMap<String,String> log : entry.getValue()) {
                 eldId = log.get("EldId");
                 if (eldId != null && !eldId.equals("")) break;
             }
         }
     } catch (Exception e) {
         e.printStackTrace();
     }
     if (eldId != null && eldId.length() > 4) {
         eldId = eldId.substring(0,4);
     } else {
         eldId = "5001";
     }
     return "MW" + eldId;
 }

 public String validateEventRecordOrigin (String eventRecordOrigin) {
     eventRecordOrigin = eventRecordOrigin.replaceAll(",",";");
     eventRecordOrigin = eventRecordOrigin.replaceAll("[\\n\\r]+", ";");
     eventRecordOrigin = eventRecordOrigin.replaceAll("[^\\d]","");
     if (!Arrays.asList("1", "2", "3", "4").contains(eventRecordOrigin)) {
         eventRecordOrigin = "2";
     }
     return eventRecordOrigin;
 }

 public String validateStateValue(String state) {
     state = state.replaceAll(",",";");
     state = state.replaceAll("[\\n\\r]+", ";");
     if (state.length() < 2) {
         state = "WA";
     } else if (state.length() > 2) {
         state = state.substring(0,2);
     }
     return state;
 }

 public String validateLicenseNumber(String licenceNumber) {
     licenceNumber = licenceNumber.replaceAll(",",";");
     licenceNumber = licenceNumber.replaceAll("[\\n\\r]+", ";");
     if (licenceNumber.length() < 1) {
         licenceNumber = "1";
     } else if (licenceNumber.length() > 20) {
         licenceNumber = licenceNumber.substring(0,20);
     }
     return licenceNumber;
 }
}
