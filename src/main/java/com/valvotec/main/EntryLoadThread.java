/*
 * Loads the rows of the fragment's current activity table from SQLite on a background thread and
 * turns each kept row into a HashMap of display strings. The date window is either a look-back
 * period chosen from settings or one day given by dateValue, and it is checked against a
 * table-specific date column shifted into the configured time zone. DriverLog rows go to their own
 * list, which is also written to shared preferences; rows of every other activity go to the
 * entries list. Both lists are built locally and handed to the UI thread, which swaps them into
 * the fragment only when their contents differ, refreshes the list view and, for a
 * receiver-triggered load, runs follow-up reloads for the current view before dismissing the
 * progress HUD.
 */
package com.valvotec.main;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/*
* package private
* */
class EntryLoadThread extends Thread {

    /**
     * Source of settings, conversion helpers, the shared lists, the adapter and the list view;
     * this thread also writes some of its fields, such as failureCount and the sharedVehicle
     * values, from the background.
     */
    private final EntryFragment entryFragment;

    /**
     * When false, no query runs and both local lists stay empty, so the UI step clears any entries
     * the fragment showed, provided its adapter is set.
     */
    private final boolean activityTableExists;
    /**
     * Empty or null means load the look-back window ending today; otherwise this yyyy-MM-dd value
     * is both the lower and the upper bound, which limits the load to that single day.
     */
    private final String dateValue;
    /**
     * Base directory handed to getStaticImagePath when resolving a row's thumbnail from its
     * attachments value.
     */
    private final String dirPath;
    /**
     * A non-null Intent marks a load triggered by a broadcast; it enables the per-view follow-ups
     * on the UI thread, and its "key" extra selects some of them.
     */
    private final Intent isFromReceiver;
    /**
     * When true, the progress HUD is dismissed after the UI update finishes.
     */
    private final boolean shouldShowHUD;

    EntryLoadThread(EntryFragment entryFragment, boolean activityTableExists, String dateValue, String dirPath, Intent isFromReceiver, boolean shouldShowHUD) {
        super();
        this.entryFragment = entryFragment;
        this.activityTableExists = activityTableExists;
        this.dateValue = dateValue;
        this.dirPath = dirPath;
        this.isFromReceiver = isFromReceiver;
        this.shouldShowHUD = shouldShowHUD;
    }

    @Override
    public void run() {


        // Holds the rows of every activity except DriverLog. It is built here, and not in the
        // fragment's list, so the adapter's data is only changed on the UI thread.
        final ArrayList entryArray = new ArrayList<HashMap<String, String>>();

        // Filled only when the activity is DriverLog. It stays empty otherwise, and in that case
        // the fragment's log list is also cleared.
        final ArrayList logsEntriesArray = new ArrayList<HashMap<String, String>>();

        if (activityTableExists) {
            // populate the list of entries
            HashMap<String, String> mapFL = null;
            Cursor cur = null;
            String owner = "";
            String start = "";
            HashMap<String, String> TDTList = null;
            int defaultTDT = 0;
            // Owner id used to keep only the current owner's rows for IDDLInspection, Vehicle,
            // Load and Telemetry. It is read with the key exactly as written here.
            owner = entryFragment.getSetting("OWNER ", "");
            // The pattern prints dt's own fields followed by a literal Z. The result is the lower
            // bound of the window and is compared as text against DATE() output.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateTime dt = new DateTime();
            // Every activity except DriverLog takes its look-back from setting_<activity>: "0" is
            // 7 days, "1" is 14 days, "2" is 1 month, "3" is 3 months, "4" is 6 months and "5" is
            // 1 year. Any other value, including a missing setting, falls back to 6 months.
            if (!entryFragment.activity.equals("DriverLog")) {

                if (entryFragment.getSetting("setting_" + entryFragment.activity, "").equals("0")) {

                    start = fmt.print(dt.minusDays(7));
                } else if (entryFragment.getSetting("setting_" + entryFragment.activity, "").equals("1")) {

                    start = fmt.print(dt.minusDays(14));
                } else if (entryFragment.getSetting("setting_" + entryFragment.activity, "").equals("2")) {


                    start = fmt.print(dt.minusMonths(1));
                } else if (entryFragment.getSetting("setting_" + entryFragment.activity, "").equals("3")) {
                    start = fmt.print(dt.minusMonths(3));

                } else if (entryFragment.getSetting("setting_" + entryFragment.activity, "").equals("4")) {

                    start = fmt.print(dt.minusMonths(6));
                } else if (entryFragment.getSetting("setting_" + entryFragment.activity, "").equals("5")) {

                    start = fmt.print(dt.minusYears(1));
                } else {
                    start = fmt.print(dt.minusMonths(6));
                }
            } else {
                // DriverLog rows start from the stored previousMainReset value, not from a
                // look-back period.
                start = entryFragment.getSetting("previousMainReset", "");
            }

            // The sort clause is pasted after ORDER BY as given, so it must be valid SQL for this
            // table. A bad clause makes the queries below throw SQLiteException and take their
            // fallbacks.
            String sortby = entryFragment.getSetting(entryFragment.activity + "_sortby", "created");

            // Spaces become underscores so the value takes the usual zone id form. For example,
            // "America/New York" becomes "America/New_York". The result then goes through
            // getTimeZoneId.
            String zoneId = entryFragment.getSetting("ZoneID", "America/Los_Angeles").replace(" ", "_");
            zoneId = entryFragment.getTimeZoneId(zoneId);

            String date;

            // Without dateValue, the window ends on the fragment's calendar date c, formatted as
            // yyyy-MM-dd in the configured zone, so the day boundary follows that zone and not the
            // device zone.
            if (TextUtils.isEmpty(dateValue)) {

                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                sdfDate.setTimeZone(TimeZone.getTimeZone(zoneId));

                date = sdfDate.format(entryFragment.c.getTime());
            } else {
                date = dateValue;

                // Setting start to the same day turns dateStr into DATE(col) <= d AND DATE(col) >=
                // d, which matches only rows on day d.
                start = date;
            }

            // The offset is taken at the requested date itself, so a zone with daylight saving
            // gets the offset in force on that day. For example, a zone seven hours behind UTC on
            // that date gives -25200000.
            DateTime dt1 = new DateTime(date);
            long offsetInMilliseconds1 = DateTimeZone.forID(zoneId).getOffset(dt1);
            // The date column depends on the activity: Start for DriverLog, Load and IFTA; Date
            // for IDDLInspection, Telemetry and Expense; Time for History; and Created for
            // everything else.
            String targetDateColumn = "Created";
            if (entryFragment.activity.equals("DriverLog") || entryFragment.activity.equals("Load") ||
                    entryFragment.activity.equals("IFTA")) {
                targetDateColumn = "Start";
            } else if (entryFragment.activity.equals("IDDLInspection") || entryFragment.activity.equals("Telemetry") ||
                    entryFragment.activity.equals("Expense")) {
                targetDateColumn = "Date";
            } else if (entryFragment.activity.equals("History")) {
                targetDateColumn = "Time";
            }
            String dateConversion;

            // With a zero offset the stored timestamp's own day is used. Otherwise the two strings
            // from getHourMinFromOffset are passed as SQLite date modifiers, so the timestamp is
            // shifted into the local zone before its day is taken.
            if (offsetInMilliseconds1 == 0) {
                dateConversion = "DATE(" + targetDateColumn + ")";
            } else {
                String[] hourMin = entryFragment.getHourMinFromOffset(offsetInMilliseconds1);
                dateConversion = "DATE(" + targetDateColumn + ", '" + hourMin[0] + "', '" + hourMin[1] + "')";
            }

            // SQLite compares these as text. A bound in yyyy-MM-dd form matches whole days. A
            // look-back start in the longer timestamp form sorts after the bare date of the same
            // day, so only later days meet the >= test.
            String dateStr = " " + dateConversion + " <= '" + date + "'" + " AND " + dateConversion + " >= '" + start + "'";
            // A specific day is loaded through the first branch. Otherwise the rows of the
            // look-back window, from start to today, are loaded.
            if (!TextUtils.isEmpty(dateValue)) {
                // For a specific day, Vehicle rows go through getDatabyFilter with MCTD# quoted,
                // because # cannot appear in a bare identifier. On SQLiteException the code
                // retries without the leading MCTD# sort term, and then sorts by Type DESC. The
                // third attempt has no catch, so a failure there leaves run.
                if (entryFragment.activity.equals("Vehicle")) {
                    sortby = sortby.replace("MCTD#", "\"MCTD#\"");
                    String query = entryFragment.getDatabyFilter(entryFragment.filterBy, dateStr, sortby, owner);
                    try {
                        cur = Common.dbAdapter.rawQuery(query, null);
                    } catch (SQLiteException e) {
                        String sortbyClause = sortby;
                        if (sortbyClause.contains("\"MCTD#\" ASC,")) {
                            sortbyClause = sortbyClause.replace("\"MCTD#\" ASC,", "");
                        } else if (sortbyClause.contains("\"MCTD#\" DESC,")) {
                            sortbyClause = sortbyClause.replace("\"MCTD#\" DESC,", "");
                        }
                        query = entryFragment.getDatabyFilter(entryFragment.filterBy, dateStr, sortbyClause, owner);
                        try {
                            cur = Common.dbAdapter.rawQuery(query, null);
                        } catch (SQLiteException e1) {
                            e1.printStackTrace();
                            // if sorting by MCTD not work then set default sorting by
                            query = entryFragment.getDatabyFilter(entryFragment.filterBy, dateStr, "Type DESC", owner);
                            cur = Common.dbAdapter.rawQuery(query, null);
                        }
                    }
                    // The row loop starts from the cursor's current position, so it is moved to
                    // the first row before reading.
                    cur.moveToFirst();
                } else {
                    try {
                        // IFTA rows are narrowed to the chosen IFTA_Type unless the filter is
                        // empty or "No Filter". Telemetry rows are limited to those the owner owns
                        // or has in MWEditAccess.
                        if (entryFragment.activity.equals("IFTA") && (!(entryFragment.filterBy.equals("") || entryFragment.filterBy.equals("No Filter")))) {
                            cur = entryFragment.getData("*", entryFragment.activity, " WHERE deleted != 1 AND " + dateStr + " AND IFTA_Type = '" + entryFragment.filterBy + "' ORDER BY " + sortby);

                        } else if (entryFragment.activity.equals("Telemetry")) {
                            cur = entryFragment.getData("*", entryFragment.activity, " WHERE deleted != 1 AND (Owner = '" + owner + "' OR MWEditAccess LIKE '%" + owner + "%') AND " + dateStr + " ORDER BY " + sortby);

                        } else {
                            cur = entryFragment.getData("*", entryFragment.activity, " WHERE deleted != 1 AND " + dateStr + " ORDER BY " + sortby);

                        }
                    } catch (SQLiteException e) {
                        // The fallback drops the date window and the sort, so every undeleted row
                        // of the table is loaded in the order the query returns.
                        cur = entryFragment.getData("*", entryFragment.activity, " WHERE deleted !=1");
                    }
                }
            } else {
                // The window case builds one WHERE clause per activity. Unlike the single-day
                // path, Vehicle rows here are filtered on the Type column directly, without
                // getDatabyFilter.
                String selection = "WHERE deleted != 1 AND " + dateStr + " ORDER BY " + sortby;
                if (entryFragment.activity.equals("Vehicle")) {
                    if (!(entryFragment.filterBy.equals("") || entryFragment.filterBy.equals("No Filter"))) {
                        selection = "WHERE deleted != 1 AND " + dateStr + " AND Type = '" + entryFragment.filterBy + "' ORDER BY " + sortby;
                    }
                } else if (entryFragment.activity.equals("IFTA")) {
                    if (!(entryFragment.filterBy.equals("") || entryFragment.filterBy.equals("No Filter"))) {
                        selection = "WHERE deleted != 1 AND " + dateStr + " AND IFTA_Type = '" + entryFragment.filterBy + "' ORDER BY " + sortby;
                    }
                } else if (entryFragment.activity.equals("Telemetry")) {
                    selection = "WHERE deleted != 1 AND (Owner = '" + owner + "' OR MWEditAccess LIKE '%" + owner + "%') AND " + dateStr + " ORDER BY " + sortby;
                }
                String selectQuery = "SELECT * FROM " + entryFragment.activity + " "
                        + selection;
                try {
                    // If the windowed query fails, the fallback again loads all undeleted rows
                    // with no date bound or ordering.
                    cur = entryFragment.getData("*", entryFragment.activity, selection);
                } catch (SQLiteException e) {
                    cur = entryFragment.getData("*", entryFragment.activity, " WHERE deleted != 1");
                }
            }
            // A null cursor skips row building, so both lists reach the UI step empty.
            if (cur != null) {
                CommonData mom = null;
                // Created only for IFTA, where Border Crossing rows need getStateAbbreviation.
                if (entryFragment.activity.equals("IFTA")) {
                    mom = new CommonData(entryFragment.context);
                }

                // TDT colouring is prepared only for IDDLInspection when setting_Apply_TDT_Limit
                // is "0". The limit comes from a string resource chosen by whether the rule name
                // contains "US Standard". calculateTMDT returns values looked up below by the
                // inspection's first column.
                if (entryFragment.activity.equals("IDDLInspection") && entryFragment.getSetting("setting_Apply_TDT_Limit", "").equals("0")) {
                    if (entryFragment.getSetting("rulename", "").contains("US Standard")) {
                        defaultTDT = Integer.parseInt(entryFragment.getText(R.string.us_standard_tdt_limit).toString());
                    } else {
                        defaultTDT = Integer.parseInt(entryFragment.getText(R.string.default_tdt_limit).toString());
                    }
                    TDTList = entryFragment.calculateTMDT();
                }
                // Each row is built inside its own try, so a row that throws is logged and dropped
                // while the loop goes on to the next one.
                while (!cur.isAfterLast()) {
                    try {
                        mapFL = new HashMap<String, String>();
                        String thumbImageFile = cur.getString(cur.getColumnIndex("attachments"));
                        if (entryFragment.activity.equals("IDDLInspection")) {

                            // Inspections are listed only when their owner column equals the
                            // current owner; other owners' rows produce no entry.
                            if (owner.equals(cur.getString(cur.getColumnIndex("owner")))) {
                                // The count is of vehicles linked to this inspection that are also
                                // linked to undeleted failure records whose links text contains
                                // the inspection uuid. It is kept in the fragment's failureCount,
                                // so when the failure table is missing, the value left from an
                                // earlier row or load is used.
                                if (Common.checkTable("IDDLInspectionFailure")) {

                                    String inspectionUuid = String.valueOf(cur.getString(0));
                                    entryFragment.curEqp = Common.dbAdapter.rawQuery("SELECT COUNT(source_uuid) FROM link "
                                            + "WHERE destination_uuid IN "
                                            + "(SELECT uuid from IDDLInspectionFailure WHERE deleted = 0 AND links LIKE '%' || ? || '%') "
                                            + "AND source_uuid IN "
                                            + "(SELECT uuid from Vehicle WHERE uuid IN (SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle'))",
                                            new String[]{inspectionUuid, inspectionUuid});
                                    entryFragment.curEqp.moveToFirst();
                                    entryFragment.failureCount = entryFragment.curEqp.getInt(0);
                                    entryFragment.curEqp.close();

                                }

                                Log.i("countL ", cur.getCount() + "");
                                String tapType = "";
                                if (cur.getColumnIndex("Type") != -1) {
                                    if (cur.getString(cur.getColumnIndex("Type")) != null) {
                                        tapType = cur.getString(cur.getColumnIndex("Type"));
                                    }
                                }
                                // Odometer fields default to "0". Post-trip, Load Check and Daily
                                // rows fill only "odo" from Odometer. Pre-trip rows fill the end,
                                // midnight and start odometers. Any other type keeps all four at
                                // "0".
                                String st1 = "0";
                                String st2 = "0";
                                String st3 = "0";
                                String st = "0";
                                if (tapType.equals("Post-trip") || tapType.equals("Load Check")
                                        || tapType.equals("Daily")) {
                                    if (cur.getColumnIndex("Odometer") != -1) {
                                        st = (cur.getString(cur.getColumnIndex("Odometer")) != null) ?
                                                entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("Odometer"))) : "0";
                                    }
                                }
                                if (tapType.equals("Pre-trip")) {
                                    if (cur.getColumnIndex("End_odometer") != -1) {
                                        st1 = (cur.getString(cur.getColumnIndex("End_odometer")) != null) ?
                                                entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("End_odometer"))) : "0";
                                    }
                                    if (cur.getColumnIndex("Midnight_odometer") != -1) {
                                        st3 = (cur.getString(cur.getColumnIndex("Midnight_odometer")) != null) ?
                                                entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("Midnight_odometer"))) : "0";
                                    }
                                    if (cur.getColumnIndex("Start_odometer") != -1) {
                                        st2 = (cur.getString(cur.getColumnIndex("Start_odometer")) != null) ?
                                                entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("Start_odometer"))) : "0";
                                    }
                                }
                                // LIMIT 1 with ORDER BY Name DESC means at most one vehicle name
                                // is taken, the greatest by text order, so the loop runs zero or
                                // one time.
                                if (Common.checkTable("Vehicle") && Common.checkTable("link")) {
                                    IDDLDbAdapter db = Common.dbAdapter;
                                    Cursor vehicleName = db.rawQuery("SELECT Name FROM Vehicle WHERE deleted != 1 AND uuid IN " +
                                                    "(SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle') ORDER BY Name DESC LIMIT 1",
                                            new String[]{cur.getString(0)});
                                    vehicleName.moveToFirst();
                                    for (int i = 0; i < vehicleName.getCount(); i++) {
                                        mapFL.put("VEHICLE", vehicleName.getString(vehicleName.getColumnIndex("Name")));
                                        vehicleName.moveToNext();
                                    }
                                    vehicleName.close();
                                }

                                // The inspection time shown in the list is stored under "da",
                                // converted to the display zone and format. The raw value goes
                                // under "date" from column 2.
                                if (cur.getString(cur.getColumnIndex("Date")) != null) {
                                    mapFL.put("da", entryFragment.convertGMTtoTimeZone(cur.getString(cur.getColumnIndex("Date")), "MM/dd/yy h:mm aa", null));
                                }
                                mapFL.put("typ", tapType);
                                mapFL.put("uuid", cur.getString(0));

                                // Columns 2 and 18 are read by position, so these values depend on
                                // the column order of the inspection table.
                                mapFL.put("date", cur.getString(2));
                                mapFL.put("type", tapType);
                                mapFL.put("number", tapType);
                                mapFL.put("discription", cur.getString(18));
                                mapFL.put("countFail", "" + entryFragment.failureCount);
                                mapFL.put("odo", st);
                                mapFL.put("endodm", st1);
                                mapFL.put("midodm", st3);
                                mapFL.put("startodm", st2);
                                mapFL.put("activity", entryFragment.activity);
                                // For Pre-trip rows, a TDT value in the range 0 up to but not
                                // including defaultTDT is shown in black; a negative value or one
                                // at or above the limit is shown in red. For example, with a limit
                                // of 30, "12" is black and "30" and "-1" are red. A uuid absent
                                // from the map shows a black 0.
                                if (tapType.equals("Pre-trip")) {
                                    if (entryFragment.getSetting("setting_Apply_TDT_Limit", "").equals("0")) {
                                        if (TDTList.containsKey(cur.getString(0))) {
                                            // A TDT value that does not parse as an int throws
                                            // here, and the row's catch drops the whole entry.
                                            if (defaultTDT > Integer.parseInt(TDTList.get(cur.getString(0))) && Integer.parseInt(TDTList.get(cur.getString(0))) >= 0) {
                                                mapFL.put("TDT", "<font color=#000000>" + TDTList.get(cur.getString(0)) + "</font>");
                                            } else {
                                                mapFL.put("TDT", "<font color=#FF0000>" + TDTList.get(cur.getString(0)) + "</font>");
                                            }
                                        } else {
                                            mapFL.put("TDT", "<font color=#000000>0</font>");
                                        }
                                    }
                                }

                                entryArray.add(mapFL);
                            }

                        } else if (entryFragment.activity.equals("Contact")) {

                            // Contacts are listed without any owner filter, and their thumbnail is
                            // resolved with the "Picture" kind.
                            mapFL.put("First_Name", cur.getString(cur.getColumnIndex("First_Name")));
                            mapFL.put("Last_Name", cur.getString(cur.getColumnIndex("Last_Name")));
                            mapFL.put("company", cur.getString(cur.getColumnIndex("Company")));
                            if (thumbImageFile != null && !thumbImageFile.equals("")) {
                                String thumFile = entryFragment.getStaticImagePath(dirPath, thumbImageFile, "Picture", cur.getString(0));
                                if (thumFile != null && !thumFile.equals(""))
                                    mapFL.put("staticImage", thumFile);
                            }
                            mapFL.put("uuid", cur.getString(0));
                            mapFL.put("activity", entryFragment.activity);
                            entryArray.add(mapFL);
                        } else if (entryFragment.activity.equals("Vehicle")) {
                            // Share_Origin is treated as "" when the column is absent or null, so
                            // only vehicles with no share origin can pass the check below.
                            String share = "";
                            if (cur.getColumnIndex("Share_Origin") > -1) {
                                share = cur.getString(cur.getColumnIndex("Share_Origin"));
                                if (share == null)
                                    share = "";
                            }
                            String ownerId = cur.getString(cur.getColumnIndex("owner"));
                            // only unshared vehicles that are owned by or editable for the current owner
                            if ((owner.equals(ownerId) && share.equals(""))
                                    || ((cur.getString(cur.getColumnIndex("MWEditAccess")).contains(owner)) && (share.equals("")))) {
                                // A vehicle the owner owns gets sharedImage "0". One seen through
                                // edit access gets "1" plus the subscription source. When that
                                // source's owner id constant in ConnectionUtil matches the row's
                                // owner, the fragment's sharedVehicle fields are set, and the last
                                // such row wins.
                                if (owner.equals(cur.getString(cur.getColumnIndex("owner")))) {
                                    mapFL.put("sharedImage", "0");
                                } else {
                                    mapFL.put("sharedImage", "1");
                                    mapFL.put("subsSource", entryFragment.getSetting("Subscriptionsource", ""));
                                    if (entryFragment.getSetting("Subscriptionsource", "").equals("CyntrX") && cur.getString(cur.getColumnIndex("owner")).equals(ConnectionUtil.CYNTRX_OWNERID)) {
                                        entryFragment.sharedVehicleUuid = cur.getString(0);
                                        entryFragment.sharedVehicleVin = cur.getString(cur.getColumnIndex("VIN"));
                                    }
                                    if (entryFragment.getSetting("Subscriptionsource", "").equals("Vecima") && cur.getString(cur.getColumnIndex("owner")).equals(ConnectionUtil.VECIMA_OWNERID)) {
                                        entryFragment.sharedVehicleUuid = cur.getString(0);
                                        entryFragment.sharedVehicleVin = cur.getString(cur.getColumnIndex("VIN"));
                                        entryFragment.sharedVehicleEquip = cur.getString(cur.getColumnIndex("Name"));
                                        entryFragment.sharedVehicleLicense = cur.getString(cur.getColumnIndex("License_Plates"));
                                    }
                                }
                                if (thumbImageFile != null && !thumbImageFile.equals("")) {
                                    String thumFile = entryFragment.getStaticImagePath(dirPath, thumbImageFile, "Icon", cur.getString(0));
                                    if (thumFile != null && !thumFile.equals(""))
                                        mapFL.put("staticImage", thumFile);
                                }
                                mapFL.put("vehicletype", cur.getString(cur.getColumnIndex("Type")));
                                mapFL.put("owner", cur.getString(cur.getColumnIndex("owner")));
                                mapFL.put("vehiclename", cur.getString(cur.getColumnIndex("Name")));
                                mapFL.put("numplate", cur.getString(cur.getColumnIndex("License_Plates")));
                                // Black_Box_Serial is optional in the schema; without the column
                                // the key is still present as "", so consumers always find it.
                                if (cur.getColumnIndex("Black_Box_Serial") != -1) {
                                    mapFL.put("blackboxSN", cur.getString(cur.getColumnIndex("Black_Box_Serial")));
                                } else {
                                    mapFL.put("blackboxSN", "");
                                }
                                mapFL.put("uuid", cur.getString(0));

                                mapFL.put("date", cur.getString(2));
                                // Type, number and description come from fixed column positions 16
                                // and 18, so they depend on the Vehicle table's column order.
                                mapFL.put("type", cur.getString(16));
                                mapFL.put("number", cur.getString(16));
                                mapFL.put("discription", cur.getString(18));
                                mapFL.put("countFail", Integer.toString(entryFragment.failureCount));
                                mapFL.put("activity", entryFragment.activity);
                                mapFL.put("vin", cur.getString(cur.getColumnIndex("VIN")));

                                entryArray.add(mapFL);
                            }
                        } else if (entryFragment.activity.equals("Activity")) {
                            // Start and End are stored raw here, with no time zone conversion,
                            // unlike the other activities' dates.
                            mapFL.put("Description", cur.getString(cur.getColumnIndex("Description")));
                            mapFL.put("project", cur.getString(cur.getColumnIndex("Project")));
                            mapFL.put("start", cur.getString(cur.getColumnIndex("Start")));
                            mapFL.put("end", cur.getString(cur.getColumnIndex("End")));
                            mapFL.put("uuid", cur.getString(0));
                            mapFL.put("activity", entryFragment.activity);
                            entryArray.add(mapFL);
                        } else if (entryFragment.activity.equals("Load")) {
                            // Loads are kept when the owner owns them or appears in MWEditAccess.
                            // A shared load gets sharedImage "1" only when Completed is non-null
                            // and not "1", so a completed shared load has no sharedImage key at
                            // all.
                            if (owner.equals(cur.getString(cur.getColumnIndex("owner"))) ||
                                    (cur.getString(cur.getColumnIndex("MWEditAccess")).contains(owner))) {
                                String cmpl = cur.getString(cur.getColumnIndex("Completed"));
                                if (owner.equals(cur.getString(cur.getColumnIndex("owner")))) {
                                    mapFL.put("sharedImage", "0");
                                } else {
                                    if (cmpl != null && !cmpl.equals("1")) {
                                        mapFL.put("sharedImage", "1");
                                        mapFL.put("subsSource", entryFragment.getSetting("Subscriptionsource", ""));
                                    }
                                }
                                if (thumbImageFile != null && !thumbImageFile.equals("")) {
                                    String thumFile = entryFragment.getStaticImagePath(dirPath, thumbImageFile, "Icon", cur.getString(0));
                                    if (thumFile != null && !thumFile.equals(""))
                                        mapFL.put("staticImage", thumFile);
                                }
                                mapFL.put("uuid", cur.getString(0));

                                mapFL.put("date", cur.getString(2));
                                mapFL.put("type", cur.getString(16));
                                mapFL.put("number", cur.getString(16));
                                mapFL.put("discription", cur.getString(18));
                                mapFL.put("countFail", Integer.toString(entryFragment.failureCount));
                                mapFL.put("activity", entryFragment.activity);
                                mapFL.put("descrip", cur.getString(cur.getColumnIndex("Description")));
                                mapFL.put("completed", cmpl);
                                // titleDate is set in order of precedence: Start converted by
                                // zone; then overwritten by PickUp through convertTime when PickUp
                                // is non-null; then by Actual_PickUp when it differs from PickUp
                                // and from the fixed literal checked below. Without a PickUp
                                // column, title stays "", so Actual_PickUp is compared against "".
                                String title = "";
                                if (cur.getColumnIndex("Receiver") != -1) {
                                    mapFL.put("receiver", cur.getString(cur.getColumnIndex("Receiver")));
                                }
                                if (cur.getColumnIndex("Start") != -1) {
                                    if (cur.getString(cur.getColumnIndex("Start")) != null) {
                                        mapFL.put("titleDate", entryFragment.convertGMTtoTimeZone(cur.getString(cur.getColumnIndex("Start")), "MM/dd/yy h:mm aa", null));
                                    }
                                }
                                if (cur.getColumnIndex("PickUp") != -1) {
                                    title = cur.getString(cur.getColumnIndex("PickUp"));
                                    if (title != null) {
                                        mapFL.put("titleDate", entryFragment.convertTime(title, "MM/dd/yy h:mm aa"));
                                    }
                                }
                                if (cur.getColumnIndex("Actual_PickUp") != -1) {
                                    String pickUp = cur.getString(cur.getColumnIndex("Actual_PickUp"));
                                    if (pickUp != null && title != null) {
                                        if (!pickUp.equals(title) && !pickUp.equals("2222-01-01T23:59:59.000Z")) {
                                            mapFL.put("titleDate", entryFragment.convertTime(pickUp, "MM/dd/yy h:mm aa"));
                                        }
                                    }
                                }
                                mapFL.put("owner", cur.getString(cur.getColumnIndex("owner")));
                                entryArray.add(mapFL);
                            }
                        } else if (entryFragment.activity.equals("Expense")) {

                            // Both column layouts of the expense table are handled: Pay_Type is
                            // preferred over Payment_Type and Cost over Total_cost. Category falls
                            // back to "" when its column is absent.
                            mapFL.put("date", entryFragment.convertGMTtoTimeZone(cur.getString(cur.getColumnIndex("Date")), "MM/dd/yy h:mm aa", null));


                            if (cur.getColumnIndex("Pay_Type") != -1) {
                                mapFL.put("type", cur.getString(cur.getColumnIndex("Pay_Type")));
                            } else {
                                mapFL.put("type", cur.getString(cur.getColumnIndex("Payment_Type")));
                            }
                            if (cur.getColumnIndex("Cost") != -1) {
                                mapFL.put("totalcost", cur.getString(cur.getColumnIndex("Cost")));
                            } else {
                                mapFL.put("totalcost", cur.getString(cur.getColumnIndex("Total_cost")));
                            }
                            if (thumbImageFile != null && !thumbImageFile.equals("")) {
                                String thumFile = entryFragment.getStaticImagePath(dirPath, thumbImageFile, "Receipt", cur.getString(0));
                                if (thumFile != null && !thumFile.equals(""))
                                    mapFL.put("staticImage", thumFile);
                            }
                            if (cur.getColumnIndex("Category") != -1) {
                                mapFL.put("category", cur.getString(cur.getColumnIndex("Category")));
                            } else {
                                mapFL.put("category", "");
                            }
                            mapFL.put("activity", entryFragment.activity);
                            mapFL.put("uuid", cur.getString(0));

                            entryArray.add(mapFL);
                        } else if (entryFragment.activity.equals("IFTA")) {

                            // This inner try means a failing IFTA row is logged and dropped here,
                            // before the row-level catch is reached.
                            String ftype = "";
                            String qtty = "";
                            String vlic = "";
                            String vehcl = "";

                            try {
                                if (cur.getColumnIndex("IFTA_Type") != -1) {
                                    ftype = cur.getString(cur.getColumnIndex("IFTA_Type"));
                                }
                                if (cur.getColumnIndex("Odometer") != -1) {
                                    qtty = entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("Odometer")));
                                }
                                if (cur.getColumnIndex("Fuel") != -1) {
                                    vlic = cur.getString(cur.getColumnIndex("Fuel"));
                                    if (vlic != null) {
                                        // A Fuel value containing both "[" and "," is reduced to
                                        // its Quantity part by ParseExtendedTypes. A null or blank
                                        // result becomes zero gallons, or zero litres when the
                                        // rule name contains "Canada" or "Mexico". The
                                        // concatenation leaves two spaces before the unit, as in
                                        // "0.00  L".
                                        if (vlic.contains("[") && vlic.contains(",")) {
                                            vlic = entryFragment.ParseExtendedTypes("Quantity", vlic);
                                        }
                                    }
                                    if ((vlic == null) || (vlic != null && vlic.trim().equals(""))) {
                                        String md = entryFragment.getSetting("rulename", "");
                                        vlic = ((!md.contains("Canada")) && (!md.contains("Mexico"))) ? "0.00 " + " Gal" : "0.00 " + " L";
                                    }
                                }

                                // The vehicle label is the first non-null of Vehicle, Equipment
                                // and Equipment_Number. If none is present or the chosen value is
                                // empty, a red "Vehicle Missing" marker is shown.
                                if (cur.getColumnIndex("Vehicle") != -1 && !cur.isNull(cur.getColumnIndex("Vehicle"))) {
                                    vehcl = cur.getString(cur.getColumnIndex("Vehicle"));
                                } else if (cur.getColumnIndex("Equipment") != -1 && !cur.isNull(cur.getColumnIndex("Equipment"))) {
                                    vehcl = cur.getString(cur.getColumnIndex("Equipment"));
                                } else if (cur.getColumnIndex("Equipment_Number") != -1 && !cur.isNull(cur.getColumnIndex("Equipment_Number"))) {
                                    vehcl = cur.getString(cur.getColumnIndex("Equipment_Number"));
                                }
                                if (vehcl != null) {
                                    if (vehcl.equals("")) {
                                        vehcl = "<font color=#FF0000>Vehicle Missing</font>";
                                    }
                                } else {
                                    vehcl = "<font color=#FF0000>Vehicle Missing</font>";
                                }

                                // Border Crossing rows append the state's abbreviation. If no
                                // abbreviation is found, the raw state is appended; if the state
                                // is also empty, a red missing marker is appended. For example, a
                                // known state gives "Border Crossing- " followed by its
                                // abbreviation.
                                if (ftype.equals("Border Crossing")) {
                                    String state = cur.getString(cur.getColumnIndex("State/Prov"));
                                    if (state == null) {
                                        state = "";
                                    }
                                    String stateAbbreviation = mom.getStateAbbreviation(state);
                                    if (stateAbbreviation.equals("")) {
                                        if (state.equals("")) {
                                            ftype = ftype + "- <font color=#FF0000>State/Prov Missing</font>";
                                        } else {
                                            ftype = ftype + "- " + state;
                                        }
                                    } else {
                                        ftype = ftype + "- " + stateAbbreviation;
                                    }
                                }


                                // The "date" key combines the converted Start time and the vehicle
                                // label, so the list line shows both.
                                mapFL.put("date", entryFragment.convertGMTtoTimeZone(cur.getString(cur.getColumnIndex("Start")), "MM/dd/yy h:mm aa", null) + " - " + vehcl);
                                // Only PTO End and Fuel rows show the fuel quantity after their
                                // type.
                                if (ftype.equals("PTO End") || ftype.equals("Fuel")) {
                                    mapFL.put("type", (ftype + " - " + vlic));
                                } else {
                                    mapFL.put("type", ftype);
                                }
                                mapFL.put("countFail", Integer.toString(entryFragment.failureCount));
                                mapFL.put("odo", qtty);
                                mapFL.put("activity", entryFragment.activity);
                                // IFTA and DriverLog read uuid by column name, while most other
                                // branches use column 0.
                                mapFL.put("uuid", cur.getString(cur.getColumnIndex("uuid")));
                                entryArray.add(mapFL);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (entryFragment.activity.equals("History")) {
                            try {
                                // A null or empty Time is only logged, and the entry is still
                                // added without a "Time" key. Odometer and Type are added only
                                // when non-null.
                                if (!cur.isNull(cur.getColumnIndex("Time")) && !cur.getString(cur.getColumnIndex("Time")).equals("")) {
                                    String currentDate = entryFragment.convertGMTtoTimeZone(cur.getString(cur.getColumnIndex("Time")), "MM/dd/yy h:mm aa", null);
                                    mapFL.put("Time", currentDate);
                                } else {
                                    entryFragment.logger.info("     No History Time");
                                }
                                if (!cur.isNull(cur.getColumnIndex("Odometer")))
                                    mapFL.put("odo", entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("Odometer"))));
                                if (!cur.isNull(cur.getColumnIndex("Type")))
                                    mapFL.put("type", cur.getString(cur.getColumnIndex("Type")));
                                mapFL.put("activity", entryFragment.activity);
                                mapFL.put("uuid", cur.getString(0));
                                entryArray.add(mapFL);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (entryFragment.activity.equals("Telemetry")) {
                            try {
                                // Telemetry follows the History pattern, with Date in place of
                                // Time and an extra Vin from Vehicle_VIN when present.
                                if (!cur.isNull(cur.getColumnIndex("Date")) && !cur.getString(cur.getColumnIndex("Date")).equals("")) {
                                    mapFL.put("Date", entryFragment.convertGMTtoTimeZone(cur.getString(cur.getColumnIndex("Date")), "MM/dd/yy h:mm aa", null));
                                } else {
                                    entryFragment.logger.info("     No Telemetry Date");
                                }

                                if (!cur.isNull(cur.getColumnIndex("Odometer")))
                                    mapFL.put("odo", entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("Odometer"))));
                                if (!cur.isNull(cur.getColumnIndex("Type")))
                                    mapFL.put("type", cur.getString(cur.getColumnIndex("Type")));
                                if (!cur.isNull(cur.getColumnIndex("Vehicle_VIN")))
                                    mapFL.put("Vin", cur.getString(cur.getColumnIndex("Vehicle_VIN")));
                                mapFL.put("activity", entryFragment.activity);
                                mapFL.put("uuid", cur.getString(0));
                                entryArray.add(mapFL);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (entryFragment.activity.equals("DriverLog")) {
                            // The odometer is "0" when the column is absent or null; otherwise it
                            // goes through getRoundedValue.
                            String odometer = (cur.getColumnIndex("Odometer") != -1) ?
                                    ((cur.getString(cur.getColumnIndex("Odometer")) != null) ?
                                            entryFragment.getRoundedValue(cur.getString(cur.getColumnIndex("Odometer"))) : "0") : "0";
                            mapFL.put("date", entryFragment.convertGMTtoTimeZone(cur.getString(cur.getColumnIndex("Start")), "MM/dd/yy h:mm aa", null));
                            mapFL.put("type", cur.getString(cur.getColumnIndex("Type_Driver_Log")));
                            mapFL.put("uuid", cur.getString(cur.getColumnIndex("uuid")));
                            mapFL.put("countFail", Integer.toString(entryFragment.failureCount));
                            mapFL.put("activity", entryFragment.activity);
                            mapFL.put("odo", odometer);
                            // DriverLog rows go only to the log list, so entryArray stays empty
                            // for this activity.
                            logsEntriesArray.add(mapFL);
                        } else {
                            // Any other activity is read purely by position: uuid from column 0,
                            // date from column 2, type and number from column 16, description from
                            // column 18.
                            mapFL.put("uuid", cur.getString(0));
                            mapFL.put("date", cur.getString(2));
                            mapFL.put("type", cur.getString(16));
                            mapFL.put("number", cur.getString(16));
                            mapFL.put("discription", cur.getString(18));
                            mapFL.put("countFail", Integer.toString(entryFragment.failureCount));
                            mapFL.put("activity", entryFragment.activity);
                            entryArray.add(mapFL);
                        }
                    } catch (Exception e1) {

                        e1.printStackTrace();
                    }
                    // The advance has its own try. If moveToNext throws, the cursor cannot move
                    // past the row, so the loop breaks to avoid repeating it forever.
                    try {
                        cur.moveToNext();
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // For DriverLog, the built list is saved under "LogEntriesList" after each load,
                // even when it is empty.
                cur.close();
                if (entryFragment.activity.equals("DriverLog")) {
                    SharedPrefUtil.writeObject(entryFragment.context, "LogEntriesList", logsEntriesArray);
                }
            }
        }

        // The fragment's lists, adapter and views are changed only inside this block, on the UI
        // thread.
        entryFragment.cxt.runOnUiThread(() -> {
            boolean isTableUpdated = false;
            // The size is captured before the lists are replaced. The follow-ups below compare
            // against it to tell whether the number of entries changed.
            int size = entryFragment.entriesList.size();
            // Without an adapter, the fragment's lists are left as they were, and only the
            // receiver and HUD steps run.
            if (entryFragment.adapter != null) {
                // HashMap equality compares keys and values, so an identical reload leaves
                // isTableUpdated false and skips notifying the adapter.
                if (!entryFragment.logEntriesList.equals(logsEntriesArray)) {
                    entryFragment.logEntriesList.clear();
                    entryFragment.logEntriesList.addAll(logsEntriesArray);
                    isTableUpdated = true;
                }
                if (!entryFragment.entriesList.equals(entryArray)) {
                    entryFragment.entriesList.clear();
                    entryFragment.entriesList.addAll(entryArray);
                    isTableUpdated = true;
                }

                if (isTableUpdated) {
                    entryFragment.adapter.notifyDataSetChanged();
                    entryFragment.listView.invalidateViews();
                    // A saved index restores the scroll position once, then is reset to 0 so later
                    // reloads don't jump back.
                    if (entryFragment.index > 0) {
                        entryFragment.listView.setSelection(entryFragment.index);
                        entryFragment.index = 0;
                    }
                }
            }

            // Receiver follow-ups are chosen by the CurrentView setting, not by the activity this
            // thread loaded.
            if (isFromReceiver != null) {
                if (entryFragment.adapter != null) {
                    String mView = entryFragment.getSetting("CurrentView", "");
                    if (mView.equalsIgnoreCase("DriverLog")) {
                        // A "reloadChart" key asks for the chart to be redrawn by setting
                        // RedrawChart to "popback".
                        if (isFromReceiver != null && isFromReceiver.getExtras() != null && isFromReceiver.getExtras().get("key").equals("reloadChart")) {
                            entryFragment.appUtil.setSetting(entryFragment.context, "RedrawChart", "popback");
                        }
                    }
                    if (mView.equalsIgnoreCase("Vehicle")) {
                        // The vehicle follow-up runs only when dialogpopup holds one of these
                        // three values. It clears the setting first, so it runs once per dialog.
                        if (entryFragment.getSetting("dialogpopup", "").equalsIgnoreCase("unassignVehicle") ||
                                entryFragment.getSetting("dialogpopup", "").equalsIgnoreCase("Vehicle") ||
                                entryFragment.getSetting("dialogpopup", "").equalsIgnoreCase("VehicleAssign")) {
                            entryFragment.setSetting("dialogpopup", "");
                            entryFragment.t.getEquipments(entryFragment.getView()); // Reload the Eqp List
                            // && binds tighter than ||, so this reads (AOBRD subscription with a
                            // source other than the two listed) or (ELD subscription with a source
                            // other than the two listed).
                            if (entryFragment.appUtil.isAOBRDSubscription() && (!entryFragment.getSetting("AOBRDSubscriptionSource", "").equals("Account Verification"))
                                    && !entryFragment.getSetting("AOBRDSubscriptionSource", "").equals("Credit Card") ||
                                    (entryFragment.appUtil.isELDSubscription() && !entryFragment.getSetting("ELDSubscriptionSource", "").equals("Account Verification")
                                            && !entryFragment.getSetting("ELDSubscriptionSource", "").equals("Credit Card"))) {
                                // Auto-initiation also needs a key other than "connectionFailed"
                                // and a change in the entry count.
                                if (isFromReceiver.getExtras() != null && !isFromReceiver.getExtras().get("key").equals("connectionFailed")) {
                                    if (size != entryFragment.entriesList.size()) {
                                        entryFragment.isAutoInitiateELD();
                                    }
                                }
                            }
                            // In the vehicle branch, the HUD is dismissed here whether or not
                            // shouldShowHUD is set.
                            MWProgressHUD.dismiss();
                        }
                    }
                    // History, Expense, IFTA and Telemetry entries are reloaded through dclick
                    // only when the count changed; Load is reloaded every time its view is
                    // current.
                    if (mView.equalsIgnoreCase("History")) {
                        if (size != entryFragment.entriesList.size()) {
                            entryFragment.dclick.getEntries("History");
                        }
                    }
                    if (mView.equalsIgnoreCase("Load")) {
                        entryFragment.dclick.getEntries("Load");
                    }
                    if (mView.equalsIgnoreCase("Expense")) {
                        if (size != entryFragment.entriesList.size()) {
                            entryFragment.dclick.getEntries("Expense");
                        }
                    }

                    if (mView.equalsIgnoreCase("IFTA")) {
                        if (size != entryFragment.entriesList.size()) {
                            entryFragment.dclick.getEntries("IFTA");
                        }
                    }

                    if (mView.equalsIgnoreCase("Telemetry")) {
                        if (size != entryFragment.entriesList.size()) {
                            entryFragment.dclick.getEntries("Telemetry");
                        }
                    }

                } else {
                    // With no adapter, the only receiver follow-up is the DriverLog chart redraw
                    // flag.
                    String mView = entryFragment.getSetting("CurrentView", "");
                    if (mView.equalsIgnoreCase("DriverLog")) {
                        if (isFromReceiver != null && isFromReceiver.getExtras() != null && isFromReceiver.getExtras().get("key").equals("reloadChart")) {
                            entryFragment.appUtil.setSetting(entryFragment.context, "RedrawChart", "popback");
                        }
                    }
                }
            }

            // Runs last, after the lists and follow-ups, so the HUD stays up until the refresh is
            // done.
            if (shouldShowHUD) {
                MWProgressHUD.dismiss();
            }

        });

    }
}
