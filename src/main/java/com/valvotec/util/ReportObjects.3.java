package com.valvotec.util;
import android.database.Cursor;
import android.util.SparseArray;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds report markup from the local database. Each table is queried only when its matching
 * exists flag is true. All flags start false, so every query is skipped until they are set.
 */
public class ReportObjects {

    private static IDDLDbAdapter dbAdapter;
    private boolean driverLogTableExists = false;
    private boolean inspectionTableExists = false;
    private boolean vehicleTableExists = false;
    private boolean linkTableExists = false;
    private boolean historyTableExists = false;
	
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

		String Type = "";
		String items[] = null;
		String remedy = "";

		// An empty array leaves str unchanged.
		if (sparseArray.size() > 0) {
			// Keys are read as 0..size-1, so only entries whose keys are exactly those positions
			// are seen. A missing key is treated as an empty value.
			for (int i = 0; i < sparseArray.size(); i++) {

				String value;
				if (sparseArray.get(i) != null) {
					value = sparseArray.get(i);
				} else {
					value = "";
				}

				if (value.contains(",")) {
					items = value.split(",");
				}
				// items keeps its value from the previous entry when the current value has no
				// comma, so that entry reuses the previous entry's remedy and Type.
				if (items != null) {
					if (items.length == 3) {
						remedy = items[2];
					} else {
						remedy = "";
					}
					// The second comma-separated field is used as the inspection uuid. It is
					// concatenated straight into the WHERE clause, so it must not contain a quote.
					Type = getvalue("Type", "IDDLInspection",
							"WHERE deleted != 1 AND uuid = '" + items[1] + "'");
				}
				// Load Check items are listed only when they have a remedy
				if (!Type.equals("Load Check") || (Type.equals("Load Check") && !remedy.equals(""))) {

					// Row position grows by one row height per listed item, counted from varCheck.
					// With varCheck 2, row height 15, top 100 and padding 5, the top is 2*15+100+5
					// = 135.
					float top = (varCheck * itemListVariablePos)
							+ topVariableVal + topPadding;

					// A column left of -1 or below means the column is omitted from the template.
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
					// Only listed items advance the row counter, so a Load Check item with no
					// remedy leaves no gap in the layout.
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
		String str3 = "";
		String str4 = "";
		// The settings key is looked up with a trailing space, exactly as written.
		String OWNER = getSetting("OWNER ", "");

		try {
			// Without a DriverLog table the method returns an empty string.
			if (driverLogTableExists) {
                    String colorVariable = "#03F;";
                    String fontSizeVariable = "";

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

                    SimpleDateFormat format1 = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    DateFormat mediumFormat = DateFormat.getDateTimeInstance();
                    Date date4 = null;
                    // date2 is a column name spliced into the SQL, so it must be a plain
                    // identifier. The report day in yyyy-MM-dd form is bound as the parameter.
                    Cursor mCursor = dbAdapter
                            .rawQuery("SELECT Type_Driver_Log, Start, locationName, Odometer, uuid FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',"
                                    + date2
                                    + ") = ? ORDER BY Start ASC", new String[]{date3});
                    mCursor.moveToFirst();
                    int i = 0;
                    // The loop runs getCount times and moves forward once per pass, so every
                    // driver log row of the day is visited exactly once.
                    while (i < mCursor.getCount()) {

                        String start = convertGMTtoLocal(mCursor.getString(1),
                                "", timeZone);
                        try {
                            // format1 expects the ISO form with milliseconds and a literal Z. If
                            // parsing fails, date4 is null, and mediumFormat.format then throws,
                            // which ends the whole method through the outer catch.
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

                        String startTime = "";
                        String endTime = "";
                        startTime = start;
                        // Start of the next driver log entry bounds the inspections listed under this one
                        Cursor cur = dbAdapter
                                .rawQuery(
                                        "SELECT Start FROM DriverLog WHERE "
                                                + date2 + " > ? ORDER BY Start ASC LIMIT 1",
                                        new String[]{startTime});
                        cur.moveToFirst();

                        // When there is no later log entry, endTime stays "", so the inspection
                        // range start..end matches no rows for the last entry of the day.
                        if (cur.getCount() > 0) {
                            endTime = convertGMTtoLocal(cur.getString(0),
                                    "", timeZone);
                        }
                        cur.close();

                        // Inspections are bound by the local-converted log start and the next log
                        // start. They are compared as strings, so both must share the same text
                        // format as the stored column for the range to work.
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
                        // Inspection rows are rendered right after their driver log row in the
                        // configured other-row colour, which defaults to #03F.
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
                String typeColumnLeft = "";
                // A missing column position defaults to -1, which hides that column. A missing row
                // height defaults to 0, which stacks every row at the same top.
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
                // A non-numeric property value throws here and yields an empty result through the
                // catch.
                float timeLeft = Float.parseFloat(timeColumnLeft);
                float locationLeft = Float.parseFloat(locationColumnLeft);
                float typeLeft = Float.parseFloat(typeColumnLeft);
                float otodometerLeft = Float.parseFloat(odometerColumnLeft);
                float topVariableVal = Float.parseFloat(itemListVariableTop);
                float itemListVariablePos = Float
                        .parseFloat(itemListVariablePosition);
                SimpleDateFormat format1 = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                DateFormat mediumFormat = DateFormat.getDateTimeInstance();
                Date date4 = null;
                Cursor mCursor = null;
                // Only with a History table are History and DriverLog rows merged and ordered by
                // time. The date argument must name a column of that union, such as xdatetime.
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
                // The lists are output parameters. They are cleared even if the query returns
                // nothing, so callers get only this day's times.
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

                    // The parsed date is formatted back into the same pattern to split off the
                    // hour and minute. For 13:45 this gives 13 + 45/60 = 13.75.
                    String temp = format1.format(date4).toString();
                    String[] setDateTime = temp.split("T");
                    String[] setTime = setDateTime[1].split(":");
                    float hoursMinutes = Integer.parseInt(setTime[0]) + ((float)Integer.parseInt(setTime[1]))/60;

                    String rowColor;
                    // Started and Moving times go to arrayList, and Stopped times go to
                    // arrayList2. The type string must match exactly.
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
                    String loc;
                    if (locParts.length > 1) {
                        loc = locParts[1].replace("\"]","");
                    } else {
                        loc = mCursor.getString(2);
                    }

                    // Rows are placed at i row heights below the configured top, so with a height
                    // of 20 and a top of 300, row 3 lands at 360.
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

        HashMap<String, String> result = new HashMap<String, String>();
        String equipmentNumbers = "";
        String licensePlates = "";
        // Only inspections belonging to the current OWNER setting are counted.
        String OWNER = getSetting("OWNER ", "");

        try{
            if (inspectionTableExists) {
                String query = "SELECT uuid FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d',"+dateColumn+") = ?"
                        + " AND Owner = ?";
                Cursor iddlCursor = dbAdapter.rawQuery(query, new String[]{reportDate, OWNER});
                iddlCursor.moveToFirst();
                // Vehicles from every inspection of the day are appended in turn. The comma is
                // only added between vehicles of the same inspection, so names from two
                // inspections run together with no separator.
                if ((vehicleTableExists) && (linkTableExists)) {
                    for (int i = 0; i < iddlCursor.getCount(); i++) {
                        Cursor vehicleCursor = dbAdapter.rawQuery("SELECT Name, License_Plates FROM Vehicle WHERE deleted != 1 AND uuid IN " +
                                "(SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle') ORDER BY Name DESC", new String[]{iddlCursor.getString(0)});
                        vehicleCursor.moveToFirst();
                        for (int k = 0; k < vehicleCursor.getCount(); k++) {
                            String vehicleName = vehicleCursor.getString(0);
                            String vehicleLP = vehicleCursor.getString(1);
                            // For the second and later vehicles both lists get a comma, even when
                            // a vehicle has no plate. So the plate list can hold empty slots such
                            // as ",ABC".
                            if (k != 0) {
                                equipmentNumbers += ",";
                                licensePlates += ",";
                            }
                            // Both conditions test the plate. An empty plate lists just the name,
                            // and a plate of null throws, which leaves the lists as built so far.
                            if(vehicleLP.equals("") && vehicleLP.equals("")) {
                                equipmentNumbers += vehicleName;
                            } else if (!vehicleLP.equals("")) {
                                // The name carries its plate in brackets, for example Truck1
                                // (ABC123). The plate also goes on the separate list.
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
        // Both keys are always present. They hold empty strings when a table is missing or on
        // error.
        result.put("Equipments", equipmentNumbers);
        result.put("LicensePlates", licensePlates);
        return result;
    }

    // get list of equipment numbers for specific iddl inspection
    // this is sometimes related as equipment number but according to the title it is either the vehicle name and/or license plate
    public HashMap<String, String> getEquipmentNumbersForInspection(String parentUUID) {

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
                        // Unlike the daily version, names are listed here without their plate in
                        // brackets.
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
                // The day only counts as enabled when a Ruleset history entry on that day ends in
                // "(Enabled 160Km)". The LIKE match is on that suffix.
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
            // The cursor is closed on both the normal and the error path. It stays null when there
            // is no History table.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false; // default returns false
    }

}
