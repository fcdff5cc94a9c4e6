package com.valvotec.util;
import android.database.Cursor;
import android.text.TextUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReportObjects {

    private static IDDLDbAdapter dbAdapter;

    private boolean telemetryTableExists = false;

    boolean wait_time_rule = false;


    /**
     * Returns rows grouped by local calendar day, newest first within each day as given by ORDER
     * BY Date DESC. If the Telemetry table is flagged as absent, or on any error, the result is
     * empty or partial rather than an exception.
     */
    public TreeMap<DateTime, ArrayList<HashMap<String, String>>> getTelemetryDataListForCSV(
            String dateColumn, String startDate, String endDate, String owner, String timeZone) {

        TreeMap<DateTime, ArrayList<HashMap<String, String>>> treeDateList = new TreeMap<>();

        String sql = "";
        Cursor cursor = null;
        // The owner filter comes from the "OWNER " setting, trailing space included, not from the
        // owner argument; a different key would read a different setting.
        String member = getSetting( "OWNER ", "");

        try {
            if (telemetryTableExists) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

                // Each bound is cut to its calendar date and parsed again, so d1 and d2 fall at
                // the start of their day and the loop steps whole days from there.
                DateTime t0 = new DateTime(startDate);
                String s = fmt.print(t0);
                DateTime d1 = new DateTime(s);

                s = endDate;

                t0 = new DateTime(s);
                s = fmt.print(t0);
                DateTime d2 = new DateTime(s);

                System.out.println("Start Date >>>" + d1);
                System.out.println("End Date >>>" + d2);

                // Both ends are inclusive: a start and end on the same day give one pass, and an
                // end before the start gives none and an empty map.
                for (DateTime d = d1; !d.isAfter(d2); d = d.plusDays(1)) {
                    s = fmt.print(d);
                    // dateColumn is joined into the SQL text rather than bound, so it must be a
                    // column name from this code, never user input. The day string and owner are
                    // bound as parameters.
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

                        // ELD_ID may be missing from the table or null in a row; both cases give
                        // an empty string so the CSV column is never absent.
                        if ((cursor.getColumnIndex("ELD_ID") != -1) && !cursor.isNull(cursor.getColumnIndex("ELD_ID")))
                            item.put("EldId", cursor.getString(cursor.getColumnIndex("ELD_ID")));
                        else
                            item.put("EldId", "");

                        item.put("EngineHours", cursor.getString(cursor.getColumnIndex("Engine_Hours")));
                        // These optional columns default to "0" for hour totals and "" for text
                        // fields when the column does not exist. A present column with a null
                        // value is stored as null.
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
                        // Remarks is the one always-present column whose null is turned into an
                        // empty string.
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
                    // Only days with at least one row get a key, so callers see no entries for
                    // empty days and the map stays ordered by day.
                    if (dateList.size() > 0) {
                        treeDateList.put(d, dateList);
                    }
                    // The cursor is closed at the end of each day so only one query is open at a
                    // time. If an exception is thrown mid-loop, the catch logs it and returns the
                    // days gathered so far, and the open cursor is left unclosed.
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return treeDateList;
    }


    /**
     * Builds absolutely positioned HTML rows from the list using layout values in properties.
     * Returns "" for an empty list. A malformed number in properties makes the method return only
     * what was built before the error.
     */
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

            // Each per-event colour falls back to the default row colour, which itself falls back
            // to black.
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

            // A missing position means -1, and a column whose left value is -1 or less is not
            // drawn at all. A missing row height is 0, which would stack every row at the same
            // top.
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


            // When wait_time_rule is set, the top position and the min and max row counts are read
            // from the _Oil_Field keys instead of the plain ones.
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


            // i indexes the list, and j counts rows on the current page, so j is reset to 0 after
            // a page break while i keeps going.
            for (int i = 0, j = 0; i < list.size(); i++, j++) {
                HashMap<String, String> itemList = list.get(i);
                date = itemList.get("Date");
                location = itemList.get("Location");
                engineHours = itemList.get("EngineHours");

                odometer = itemList.get("Odometer");
                type = itemList.get("Type");
                // The first row always shows an empty origin. Later rows with a missing or blank
                // origin show "Driver".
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

                // Duty-status types are shortened and forced to the "Driver" origin. The engine
                // and movement types are only shortened and keep the origin from the row. Any
                // other type passes through unchanged.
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

                // The odometer is shown as whole units by cutting off the fraction, for example
                // "12345.9" becomes "12345". Text that does not parse is kept as it is.
                if (odometer != null && !odometer.equals("")) {
                    String trimmedOdometer = odometer.trim();
                    try {
                        odometer = String.valueOf((long) Double.parseDouble(trimmedOdometer));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // After the first page break, rows restart at top 20 with j set to 0. The reset
                // only happens while the top is above 20, so it runs once.
                if (appendPageBreak && itemListTop > 20) {
                    j = 0;
                    itemListTop = 20;
                }

                // Offset of the next column's border from borderDivStart
                float columnOffset = 0;

                // Border boxes are laid side by side from borderDivStart by adding up the widths
                // of the columns that are drawn. The date column must come first because it sets
                // the starting offset. If the date column is hidden, the next border starts at
                // borderDivStart. Text positions use each column's own Left value instead.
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
                    // Worked example: with borderDivStart 10, date width 100 and location width
                    // 200, the location border starts at 110 and the odometer border at 310.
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
                // If the list has at least the maximum number of rows, a single "Page-Break"
                // marker follows the row at index max-1. For max 20, that is the 20th row.
                if (list.size() >= itemListMaxRows) {
                    // More rows than fit at a time: print a page break after the last row that fits.
                    if (!appendPageBreak && i == (int) (itemListMaxRows - 1)) {
                        itemListMainDiv = itemListMainDiv + "<div style='position: absolute; left: 0; top: 0'>" +
                                "Page-Break" +
                                "</div>";
                        appendPageBreak = true;
                    }
                } else {
                    // With fewer rows than the maximum, a marker is added after the last row, but
                    // only if the list reaches the minimum row count. A missing minimum of -1
                    // always passes.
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


    /**
     * String.valueOf turns null into the text "null" before encoding, so a missing field shows up
     * as that word in the HTML.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }


    /**
     * True if any non-deleted Certified event falls on selectedDate, given as yyyy-MM-dd. This
     * check is not filtered by owner. It returns false if the table is flagged as absent or if the
     * query fails.
     */
    public boolean isRecordCertifiedForDay( String dateColumn, String selectedDate) {
        boolean certified = false;
        try {
            if (telemetryTableExists) {
                // dateColumn is placed into the SQL text as is, the same as in the CSV query, so
                // it must be a known column name.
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


}
