/*
 * Keeps app-wide helpers built on the shared preferences store and the IDDLDbAdapter database:
 * subscription refresh, a short list of recent locations, per-activity record tables, driver log
 * and history inserts, and a full data reset. Most methods read and write string settings through
 * SharedPrefUtil, so their results depend on keys written earlier by checkSubscription, the
 * location code and other callers. Record creation runs through createOrModifyTable. It creates a
 * table per activity on demand, adds a TEXT column whenever a new field name appears, records each
 * field in attribute_metadata and DefaultFields, and then inserts or updates one row by uuid.
 * Timestamps throughout use the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' with Locale.US.
 */
package com.valvotec.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorvatix.util.LogUtil;
import com.valvotec.main.AlertsCalculationService;
import com.valvotec.main.AttachmentService;
import com.valvotec.main.MotionDetectionService;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.main.XMLData;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance is bound to one Context and uses it for every preference, resource and database
 * call; no method here is static except deleteFiles and escapeSqlText.
 */
public class CommonData {
    private Context ctx;

    private String setting_DriverLog = "", setting_IDDLInspection = "", setting_History = "", setting_Telemetry = "", setting_Load = "", setting_IFTA = "", setting_Vehicle = "";
    private String setting_Expense = "", setting_Activity = "", setting_Mandatory_Inspection = "", setting_Mandatory_Odometer = "";
    private String setting_Populate_New_Inspection = "", setting_Require_Inspection_Pass = "";
    private String setting_AlertsRecal = "",
            setting_Sync = "",
            setting_Fuel = "";
    private String setting_Apply_TDT_Limit = "";
    private String setting_AutoIFTA = "",
            setting_AutoIFTA_Freq = "",
            setting_AutoIFTA_Odometer_Prompt = "",
            setting_AutoIFTA_Sum_CalculateBy = "",
            setting_ShowGauge = "",
            setting_SaveImages = "";
    private String setting_MidNight_Odometer_Capture = "";
    private String setting_Disallow_Equipment_Add = "1";

    private String rulename = "";
    /**
     * Taken from IDDLDbAdapter.getInstance at construction and replaced by clearData after the
     * database is removed, so later calls on the same instance use the recreated adapter.
     */
    IDDLDbAdapter dbAdapter;

    public CommonData(Context ctx) {
        this.ctx = ctx;
        dbAdapter = IDDLDbAdapter.getInstance(ctx);
    }

    /**
     * Fetches subscription entries from the server when the device is online and the server
     * answers, and turns them into preference keys. It caches the raw JSON, tracks the ELD entry
     * with the latest end date, sets or clears the IFTA keys, copies AOBRD dates, and takes status
     * and end date from the iDDL entry. When no result arrives and a cached Subscriptionend
     * exists, the offline branch only re-reads and compares dates; it writes nothing.
     */
    public void checkSubscription() {

        String accountID = SharedPrefUtil.getSetting(ctx, "SOURCE", "");
        String password = SharedPrefUtil.getSetting(ctx, "PASSWORD", "");
        String endDate = "", source = "";
        String AOBRDSubscriptionSource = "", Subscriptionstart = "";
        Date todayDate = new Date();
        JSONArray result = null;
        // Both checks must pass before the request is made; otherwise result stays null and
        // control falls to the cached-date branch.
        if (ConnectionUtil.isConnectedToNetwork(ctx)) {
            if (ConnectionUtil.isConnectedToServer(ctx)) {
                ApplicationUtil util = new ApplicationUtil(ctx);
                result = util.getSubscriptionDetails();
            }
        }

        if (result != null) {

            String todayDateStr = "";
            // The quoted 'Z' is a literal, so no offset is written or parsed and every formatter
            // here uses the device default zone; "now" and the stored end dates are compared on
            // that shared basis.
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

            Date todayUYDate = null;

            try {

                // The raw array is cached under KnownSubscriptions before any parsing, so the
                // cache is updated even when a later JSONException ends the try block early.
                SharedPrefUtil.setSetting(ctx, "KnownSubscriptions", result.toString());
                formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                todayDateStr = formatter1.format(todayDate);
                formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                try {
                    todayUYDate = formatter1.parse(todayDateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // These indexes start at 0, so when no entry is named exactly "iDDL" the read
                // after the loop uses the first entry of the array. For example, with [Business,
                // IFTA] the Business entry supplies start, end and source.
                int indexToUseiDDL = 0;
                int indexToUseBusiness = 0;
                int AOBRDindex = 0;
                JSONObject IFTAJson = null;
                String nameToUse = "";


                // Each entry is scanned in array order and a later match overwrites an earlier
                // one, so IFTAJson and AOBRDindex end up pointing at the last IFTA and the last
                // AOBRD entry.
                for (int i = 0; i < result.length(); i++) {

                    JSONObject json = result.getJSONObject(i);

                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.equals("name")) {
                            if (json.getString(key).equals("iDDL")) {
                                nameToUse = "iDDL";
                                indexToUseiDDL = i;
                            }
                            if (json.getString(key).equals("IFTA")) {
                                IFTAJson = json;
                            }
                            // Any name containing "AOBRD" counts, and the full name is stored at
                            // once; isAOBRDSubscription later tests that stored name.
                            if (json.getString(key).contains("AOBRD")) {
                                SharedPrefUtil.setSetting(ctx, "AOBRDSubscriptionName", json.getString(key));
                                AOBRDindex = i;
                            }
                        }
                    }
                    Iterator<String> iterator1 = json.keys();

                    if (!nameToUse.equals("iDDL")) {
                        while (iterator1.hasNext()) {
                            String key = iterator1.next();
                            if (key.equals("name")) {
                                if (json.getString(key).equals("Business")) {
                                    indexToUseBusiness = i;
                                }
                            }
                        }
                    }
                    // getString("name") throws JSONException for an entry with no name, and that
                    // abandons the rest of the loop and all the key updates after it.
                    if (json.getString("name").contains("ELD")) {
                        nameToUse = json.getString("name");
                        String ELDSUbscriptionstart = json.getString("start");
                        endDate = json.getString("end");
                        String ELDSUbscriptionsource = json.getString("source");
                        // The first ELD entry seen when Subscriptionname1 is empty is stored
                        // outright. After that an entry replaces it only if its end date is
                        // strictly later, so with stored end E1 and a new entry ending at E1 the
                        // stored entry stays.
                        if (SharedPrefUtil.getSetting(ctx, "Subscriptionname1", "").equals("")) {
                            SharedPrefUtil.setSetting(ctx, "ELDend", endDate);
                            SharedPrefUtil.setSetting(ctx, "ELDSubscriptionSource", ELDSUbscriptionsource);
                            SharedPrefUtil.setSetting(ctx, "ELDstart", ELDSUbscriptionstart);
                            SharedPrefUtil.setSetting(ctx, "Subscriptionname1", nameToUse);
                        } else {
                            String prevELDend = SharedPrefUtil.getSetting(ctx, "ELDend", "");
                            // If either end string is empty, no comparison is made and the stored
                            // ELD keys are kept.
                            if (!TextUtils.isEmpty(prevELDend) && !TextUtils.isEmpty(endDate)) {
                                try {
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                    Date existingdate = formatter.parse(prevELDend);
                                    Date newdate = formatter.parse(endDate);
                                    if (existingdate.before(newdate)) {
                                        SharedPrefUtil.setSetting(ctx, "ELDend", endDate);
                                        SharedPrefUtil.setSetting(ctx, "ELDSubscriptionSource", ELDSUbscriptionsource);
                                        SharedPrefUtil.setSetting(ctx, "ELDstart", ELDSUbscriptionstart);
                                        SharedPrefUtil.setSetting(ctx, "Subscriptionname1", nameToUse);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // IFTA stays active unless its end is strictly before now. Without an IFTA entry,
                // both IFTA keys are cleared, so an IFTA subscription that disappears from the
                // server result no longer shows as active.
                if (IFTAJson != null) {
                    String enddate = IFTAJson.getString("end");
                    Date tempDate = null;
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        tempDate = formatter.parse(enddate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (tempDate.before(todayUYDate)) {
                        SharedPrefUtil.setSetting(ctx, "Subscriptionname", "");
                        SharedPrefUtil.setSetting(ctx, "IFTASubscriptionSource", "");
                    } else {
                        SharedPrefUtil.setSetting(ctx, "Subscriptionname", "IFTA");
                        SharedPrefUtil.setSetting(ctx, "IFTASubscriptionSource", IFTAJson.getString("source"));
                    }
                } else {
                    SharedPrefUtil.setSetting(ctx, "Subscriptionname", "");
                    SharedPrefUtil.setSetting(ctx, "IFTASubscriptionSource", "");
                }
                // The check reads the persisted AOBRDSubscriptionName rather than a flag from this
                // loop, so the name written during the scan above is what selects this branch.
                if (!(SharedPrefUtil.getSetting(ctx, "AOBRDSubscriptionName", "").equals("")) && SharedPrefUtil.getSetting(ctx, "AOBRDSubscriptionName", "").contains("AOBRD")) {
                    JSONObject json = result.getJSONObject(AOBRDindex);

                    if (json != null) {
                        Iterator<String> iterator2 = json.keys();
                        while (iterator2.hasNext()) {
                            String key = iterator2.next();
                            if (key.equals("start")) {
                                Subscriptionstart = json.getString(key);
                                SharedPrefUtil.setSetting(ctx, "AOBRDstart", Subscriptionstart);
                            }
                            if (key.equals("end")) {
                                endDate = json.getString(key);
                                SharedPrefUtil.setSetting(ctx, "AOBRDend", endDate);
                                // Called right after AOBRDend is saved, so an end date already in
                                // the past clears AOBRDSubscriptionName within this same refresh.
                                isAOBRDSubscription();
                            }
                            if (key.equals("source")) {
                                AOBRDSubscriptionSource = json.getString(key);
                                SharedPrefUtil.setSetting(ctx, "AOBRDSubscriptionSource", AOBRDSubscriptionSource);
                            }
                        }
                    }
                }
                // The chosen entry's end overwrites endDate only when it has an "end" key;
                // otherwise endDate keeps the last value set by the ELD or AOBRD handling above.
                JSONObject json = result.getJSONObject(indexToUseiDDL);
                Iterator<String> iterator2 = json.keys();
                while (iterator2.hasNext()) {
                    String key = iterator2.next();
                    if (key.equals("start")) {
                        Subscriptionstart = json.getString(key);
                    }
                    if (key.equals("end")) {
                        endDate = json.getString(key);
                    }
                    if (key.equals("source")) {
                        source = json.getString(key);
                        // Only the exact source "Pending" marks the status pending; any other
                        // source, including an empty one, gives "OK".
                        if (source.equals("Pending")) {
                            SharedPrefUtil.setSetting(ctx, "status", "pending");
                        } else {
                            SharedPrefUtil.setSetting(ctx, "status", "OK");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With an empty endDate the stored Subscriptionend and Subscriptionsource are left as
            // they were.
            if (!endDate.equals("")) {
                Date subEndDate = null;
                try {

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    subEndDate = formatter.parse(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // "Account Verification" needs an end strictly after now; any other source also
                // accepts an end equal to now. An end in the past writes nothing, so the
                // previously stored end date remains.
                if (source.equals("Account Verification") && subEndDate.after(todayUYDate)) {
                    SharedPrefUtil.setSetting(ctx, "Subscriptionend", endDate);
                    SharedPrefUtil.setSetting(ctx, "Subscriptionsource", source);
                } else if (!subEndDate.before(todayUYDate)) {
                    SharedPrefUtil.setSetting(ctx, "Subscriptionend", endDate);
                    SharedPrefUtil.setSetting(ctx, "Subscriptionsource", source);
                }
            }
        } else if (!(SharedPrefUtil.getSetting(ctx, "Subscriptionend", "").equals(""))) {

            String todayDateStr = "";
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            todayDateStr = formatter1.format(todayDate);

            Date todayUYDate = null;

            formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            try {
                todayUYDate = formatter1.parse(todayDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Date subEndDate = null;
            formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            try {
                subEndDate = formatter1.parse(SharedPrefUtil.getSetting(ctx, "Subscriptionend", ""));
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (SharedPrefUtil.getSetting(ctx, "Subscriptionsource", "").equals("Account Verification") && subEndDate.after(todayUYDate)) {

            } else if (subEndDate.before(todayUYDate)) {

            }
        }
    }

    /**
     * Returns true only when the stored name contains "AOBRD" and AOBRDend parses to an instant
     * not earlier than now. An expired end clears the stored name, so later calls return false
     * without parsing. An empty or unparseable AOBRDend returns false but leaves the name in
     * place.
     */
    public boolean isAOBRDSubscription() {
        boolean isAOBRDSubs = false;
        if (SharedPrefUtil.getSetting(ctx, "AOBRDSubscriptionName", "").contains("AOBRD")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            try {
                // compareTo below 0 means the end is strictly before the current moment; an end
                // equal to now still counts as active.
                if (sdf.parse(SharedPrefUtil.getSetting(ctx, "AOBRDend", "")).compareTo(new Date()) < 0) {
                    SharedPrefUtil.setSetting(ctx, "AOBRDSubscriptionName", "");
                } else {
                    isAOBRDSubs = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isAOBRDSubs;
    }

    /**
     * Looks up this package's own ApplicationInfo and returns its label, or "(unknown)" when the
     * package manager cannot find the package.
     */
    public String getAppName() {
        String pckgName = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        ApplicationInfo applicationInformation;
        try {
            applicationInformation = packageManager.getApplicationInfo(pckgName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInformation = null;
        }
        final String applicationName = (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "(unknown)");
        return applicationName;
    }

    /**
     * Adds a location to the saved LocationList, which holds at most ten entries of the form
     * "record,lat,lon,location" kept in order of their leading timestamp. Nothing is saved when a
     * coordinate is empty or exactly "0" (the string "0.0" passes), or when the location is blank
     * after commas are removed. Exceptions are printed and swallowed.
     */
    public void updateLocationPickList(String geofenceRecord, String lat, String lon, String location) {
        ArrayList<String> latestLocUnk = null;
        try {
            if (!lat.equals("") && !lat.equals("0") && !lon.equals("")
                    && !lon.equals("0") && !location.replace(",", " ").trim().equals("")) {

                // Commas in the location name are turned into spaces so the stored record always
                // splits into exactly four comma-separated parts. For example, "Main St, Town"
                // becomes "…,45.1,-93.2,Main St  Town".
                geofenceRecord = geofenceRecord + "," + lat + "," + lon + "," + location.replace(",", " ");
                latestLocUnk = SharedPrefUtil.getArrayList(ctx, "LocationList", null);

                // compLatestUniqueLoc changes the list object in place, so saving latestLocUnk
                // afterwards persists whatever it added or replaced.
                if (latestLocUnk != null && latestLocUnk.size() > 0) {
                    compLatestUniqueLoc(latestLocUnk, geofenceRecord);
                } else if (latestLocUnk == null || latestLocUnk.size() == 0) {
                    latestLocUnk = new ArrayList<>();
                    latestLocUnk.add(geofenceRecord);

                }
                SharedPrefUtil.saveArrayList(ctx, latestLocUnk, "LocationList");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the stored entries in order, and the first rule that fires ends the walk. A stored
     * entry with the same location, ignoring spaces, stops the walk with no change. In a full
     * list, the first entry older than the new record is replaced. In a list under ten, the record
     * is appended only after the last index is reached without a match. Because sortData keeps the
     * list oldest first, a full list normally loses its oldest entry.
     */
    private void compLatestUniqueLoc(ArrayList<String> latestLocUnk, String geofenceRecord) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        String[] dateTimeArr = geofenceRecord.split(",");
        String recordedDate = dateTimeArr[0];
        String lat = dateTimeArr[1];
        String lon = dateTimeArr[2];
        String location = dateTimeArr[3];
        for (int i = 0; i < latestLocUnk.size(); i++) {
            String[] storedDateTimeArr = latestLocUnk.get(i).split(",");
            String storedRecordedDate = storedDateTimeArr[0];
            String storedLat = storedDateTimeArr[1];
            String storedLon = storedDateTimeArr[2];
            String storedLocation = storedDateTimeArr[3];

            try {

                // Only entries before the one that triggers a replacement are checked for
                // duplicates, so in a full list a matching location further down is never reached.
                if (location.replace(" ", "").equals(storedLocation.replace(" ", ""))) {
                    break;
                }
                // A ParseException on either timestamp skips the remaining checks for this index,
                // including the append test when this is the last index.
                if (sdf.parse(storedRecordedDate).compareTo(sdf.parse(recordedDate)) < 0) {
                    if (latestLocUnk.size() >= 10) {
                        latestLocUnk.remove(i);
                        latestLocUnk.add(geofenceRecord);
                        latestLocUnk = sortData(latestLocUnk);
                        break;
                    }
                }
                // With five entries and no duplicate, the append happens when i reaches 4, after
                // all five have been compared.
                if (latestLocUnk.size() < 10) {
                    if (i == (latestLocUnk.size() - 1)) {
                        latestLocUnk.add(geofenceRecord);
                        latestLocUnk = sortData(latestLocUnk);
                        break;
                    }
                }

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sorts the list in place by the timestamp in the first comma-separated field, oldest first,
     * and returns the same list object. Entries whose timestamp cannot be parsed compare as equal
     * to everything.
     */
    private ArrayList<String> sortData(ArrayList<String> latestLocUnk) {

        Collections.sort(latestLocUnk, new Comparator<String>() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

            @Override
            public int compare(String s1, String s2) {
                Date d1 = null;
                Date d2 = null;
                String[] firstDateTimeArr = s1.split(",");
                String[] secondDateTimeArr = s2.split(",");
                try {
                    d1 = sdf.parse(firstDateTimeArr[0]);
                    d2 = sdf.parse(secondDateTimeArr[0]);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }

                // Returning 0 when parsing fails keeps compare from throwing, but it leaves such
                // entries wherever the sort happens to place them.
                if (d1 != null && d2 != null)
                    return d1.compareTo(d2);
                else
                    return 0;
            }
        });
        return latestLocUnk;
    }

    /**
     * Returns true when sqlite_master holds any object with this exact name. Because sqlite_master
     * lists tables, indexes, views and triggers, an index of the same name also counts. The cursor
     * is closed on both paths.
     */
    public boolean checkTable(String tableName) {
        Cursor cursor = dbAdapter.rawQuery("SELECT name FROM sqlite_master " + "WHERE name = '" + escapeSqlText(tableName) + "'", null);
        if (cursor.getCount() == 0) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return false;
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return true;
    }

    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal; for
     * example O'Neil becomes O''Neil. Null is returned as null, and string concatenation then
     * writes it as the text null.
     */
    private static String escapeSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Starts an external "rm -r" process for an existing path and returns without waiting for it
     * to finish. An IOException from starting the process is ignored, and the log line is written
     * whenever the process starts.
     */
    public static void deleteFiles(String path) {
        File file = new File(path);
        if (file.exists()) {
            String deleteCmd = "rm -r " + path;
            Runtime runtime = Runtime.getRuntime();

            try {
                //deletes files
                runtime.exec(deleteCmd);
                Log.e("Hummm", "Source File Deleted from internal storage");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Removes one key from the IDDLPref preferences file; commit writes it synchronously before
     * returning.
     */
    public void removeSetting(String key) {
        SharedPreferences settings = ctx.getSharedPreferences("IDDLPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Resets the app to a fresh state while keeping the last known position. The five location
     * settings are read first, then background work is stopped, the files, database, log files,
     * preferences and thumbnail cache are cleared, defaults are reapplied, the IFTA timer is
     * restarted, and finally the saved location values are written back. The write-back must stay
     * after editor.clear, or clear would erase it.
     */
    public void clearData() {
        String lat = SharedPrefUtil.getSetting(ctx, "Latitude", "");
        String lon = SharedPrefUtil.getSetting(ctx, "Longitude", "");
        String loc = SharedPrefUtil.getSetting(ctx, "Location", "");
        String dir = SharedPrefUtil.getSetting(ctx, "LocationDirection", "");
        String dis = SharedPrefUtil.getSetting(ctx, "LocationDistance", "");
        // These services are stopped before the database and files are removed below, so none of
        // them keeps running against data that is being deleted.
        SynchronizationComponent.getInstance().stopIftaTimer();
        SynchronizationComponent.getInstance().forceStopSynchronization();
        AttachmentService.stopAttachmentWorker();
        try {
            MotionDetectionService.getInstance(ctx).stopMotionDetection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new BlackBoxHelper(ctx).stopBlackBoxService();
        BlackBoxValues.INSTANCE.resetAllValues(ctx);
        RulesetInfo.clearRulesetInstance();
        deleteFiles(this.ctx.getFilesDir().getPath() + "/iddl");
        // The adapter is replaced and the basic tables recreated only when removal reports
        // success; otherwise this instance keeps its old adapter.
        if (dbAdapter.removeDataBase()) {
            dbAdapter = IDDLDbAdapter.getInstance(ctx);
            dbAdapter.open();
            dbAdapter.createBasicTables();
        }

        // Remove all log files
        String logFilePath = SharedPrefUtil.getLogFilePath();
        if (!TextUtils.isEmpty(logFilePath)) {
            try {
                File logDir = new File(logFilePath);
                if (logDir.exists()) {
                    File[] files = logDir.listFiles();
                    // listFiles returns null for a path that is not a readable directory. Only
                    // files directly inside the log directory are deleted; a non-empty
                    // subdirectory is not removed, because File.delete fails on it.
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // clear wipes every IDDLPref key, including cached subscription data, and
        // setDefaultSettings then reinstates the defaults.
        SharedPreferences settings = ctx.getSharedPreferences("IDDLPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
        SharedPrefUtil.setDefaultSettings(ctx, false);
        // The cache size passed in is a tenth of the app's memory class in bytes. For example, a
        // memory class of 256 gives 1024*1024*256/10 = 26843545 bytes, computed in int arithmetic
        // before the cast to long.
        ActivityManager mam = (ActivityManager) ctx.getSystemService("activity");
        int memoryClass = mam.getMemoryClass();
        long imgcacheSize = (long) (1024 * 1024 * memoryClass / 10);
        new DiskLruImageCache(ctx, "thumbnails", (int) imgcacheSize, Bitmap.CompressFormat.JPEG, 100).clearCache();
        SynchronizationComponent.getInstance().startIftaTimer();
        SharedPrefUtil.setSetting(ctx, "Latitude", lat);
        SharedPrefUtil.setSetting(ctx, "Longitude", lon);
        SharedPrefUtil.setSetting(ctx, "Location", loc);
        SharedPrefUtil.setSetting(ctx, "LocationDirection", dir);
        SharedPrefUtil.setSetting(ctx, "LocationDistance", dis);
    }

    /**
     * Builds the field list for one activity from its DefaultFields template rows. Cursor column 2
     * is used as the field name and column 4 as its extended type; column 5 supplies the default
     * value, and columns 6, 8 and 7 are passed in that order. Date fields get the current GMT
     * time, Location gets the saved Location setting, and unit types are reformatted for display.
     */
    public ArrayList<Field> getDefaultFields(String tableName) {
        Cursor cursor;
        ArrayList<Field> fields = new ArrayList();
        String val = "";
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        s.setTimeZone(TimeZone.getTimeZone("GMT"));
        String createdTime = s.format(new Date());
        cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = '" + escapeSqlText(tableName) + "'", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // DriverLog date fields are left empty (null, then "" below); every other activity
            // gets the current time in GMT.
            if (cursor.getString(4).equals("Date and time")) {
                if (tableName.equals("DriverLog")) {
                    val = null;
                } else {
                    val = createdTime;
                }
            } else if (cursor.getString(4).equals("Location")) {
                val = SharedPrefUtil.getSetting(ctx, "Location", "");
            } else if (cursor.getString(4).equals("Weight")) {
                // Unit values are stored as a JSON-like pair of unit and amount and are turned
                // around for display: ["lbs",500] splits into ["lbs" and 500], the quotes and
                // brackets are stripped, and the result is "500 lbs". createOrModifyTable performs
                // the reverse conversion.
                String[] str = cursor.getString(5).split(",");
                if (str.length > 1) {
                    str[0] = str[0].replace("[\"", "");
                    str[0] = str[0].replace("\"", "");
                    str[1] = str[1].replace("]", "");
                    val = str[1] + " " + str[0];
                } else {
                    val = cursor.getString(5);
                }
            } else if (cursor.getString(4).equals("Money")) {
                String[] str = cursor.getString(5).split(",");
                if (str.length > 1) {
                    str[0] = str[0].replace("[\"", "");
                    str[0] = str[0].replace("\"", "");
                    str[1] = str[1].replace("]", "");
                    val = str[1] + " " + str[0];
                } else {
                    val = cursor.getString(5);
                }
            } else if (cursor.getString(4).equals("Distance")) {
                String[] str = cursor.getString(5).split(",");
                if (str.length > 1) {
                    str[0] = str[0].replace("[\"", "");
                    str[0] = str[0].replace("\"", "");
                    str[1] = str[1].replace("]", "");
                    val = str[1] + " " + str[0];
                } else {
                    val = cursor.getString(5);
                }
            } else if (cursor.getString(4).equals("Quantity")) {
                String[] str = cursor.getString(5).split(",");
                if (str.length > 1) {
                    str[0] = str[0].replace("[\"", "");
                    str[0] = str[0].replace("\"", "");
                    str[1] = str[1].replace("]", "");
                    val = str[1] + " " + str[0];
                } else {
                    val = cursor.getString(5);
                }
            } else {
                val = cursor.getString(5);
            }
            // A null template value from any branch becomes "", so every returned Field carries a
            // non-null val.
            if (val == null) {
                val = "";
            }
            // The cursor is closed only after the loop; an exception thrown inside the loop
            // propagates to the caller with the cursor still open.
            fields.add(new Field(cursor.getString(2), cursor.getString(3), cursor.getString(4), val, cursor.getString(6), cursor.getString(8), cursor.getString(7)));
        }
        cursor.close();
        return fields;

    }

    /**
     * Writes one record of an activity table. It stores link rows, creates the table if it is
     * missing, rebuilds this uuid's attribute_metadata and the table's non-default DefaultFields
     * rows, then encodes each field value and adds any missing column. Finally it converts the
     * created and modified timestamps and either inserts a new row (type "new") or updates the row
     * with this uuid. Most failures are printed or stored in a setting rather than thrown.
     */
    public void createOrModifyTable(String tableName, ArrayList<Field> columns, String owner, String source, String uuid, String type, String locationName, String modified, String rev,
                                    String created, String lon, String lat, String synced, String attachments, String links, int deleted, String MWEditAccess, String MWViewAccess, String displayLon, String displayLat,
                                    String locDistance, String locDirection) {
        Log.d("created", created);
        String attributes = "";
        attributes = "";
        String updateValues = "";
        String locationVal = "";
        String columnNameVal = "";
        String name = "";
        Field specCol = new Field();
        name = tableName.replaceAll(" ", "_");
        // For non-Activity tables, each links key has its digits stripped to give the linked table
        // name (for example "Load2" gives "Load"), and a row (uuid, linked value, table) goes into
        // the link table. The full links JSON is also cached under "linkJson" plus the table name.
        if (!links.equals("") && !name.equals("Activity")) {
            try {
                SharedPrefUtil.setSetting(ctx, "linkJson" + name, links);
                JSONObject json = new JSONObject(links);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String tablename = key.replaceAll("[0-9]", "");
                    String value = json.getString(key);
                    // Each key overwrites the Link setting, so only the last key iterated remains.
                    SharedPrefUtil.setSetting(ctx, "Link", key);
                    try {
                        if (checkTable("link")) {
                            if (value != null && !value.trim().equals("") && uuid != null && !uuid.trim().equals("")) {
                                dbAdapter.execSQL("INSERT OR REPLACE INTO " + "link" + " VALUES(" + "'" + escapeSqlText(uuid) + "', '" + escapeSqlText(value.trim()) + "', '" + escapeSqlText(tablename.trim()) + "')");
                            }
                        }
                    } catch (SQLiteException ex) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!links.equals("") && name.equals("Activity")) {
            try {
                JSONObject json = new JSONObject(links);
                Iterator<String> iterator = json.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String tablename = key.replaceAll("[0-9]", "");
                    String value = json.getString(key);
                    SharedPrefUtil.setSetting(ctx, "Link", key);
                    try {
                        if (checkTable("link")) {
                            if (value != null && !value.trim().equals("") && uuid != null && !uuid.trim().equals("")) {
                                // For Activity records the first two values are swapped, so the
                                // linked record's id comes first and this record's uuid second.
                                dbAdapter.execSQL("INSERT OR REPLACE INTO " + "link" + " VALUES(" + "'" + escapeSqlText(value.trim()) + "', '" + escapeSqlText(uuid) + "', '" + escapeSqlText(tablename.trim()) + "')");
                            }
                        }
                    } catch (SQLException ex) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty latitude or longitude falls back to the current position settings; empty values
        // can still remain when those settings are empty too.
        if (lon.equals("")) {
            lon = SharedPrefUtil.getSetting(ctx, "Longitude", "");
        }
        if (lat.equals("")) {
            lat = SharedPrefUtil.getSetting(ctx, "Latitude", "");
        }
        // A uuid generated here is created after link processing, so a call with an empty uuid
        // writes no link rows.
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
        }
        try {
            // A new table gets only the fixed system columns; every activity-specific field is
            // added later by ALTER TABLE in the loop below.
            if (!checkTable(name)) {
                dbAdapter.execSQL("CREATE TABLE " + name + " (uuid TEXT PRIMARY KEY NOT NULL, rev TEXT, created TEXT NOT NULL, modified TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, owner TEXT NOT NULL, source TEXT NOT NULL, latitude NUMERIC NOT NULL DEFAULT 0, longitude NUMERIC NOT NULL DEFAULT 0, locationName TEXT, links TEXT, attachments TEXT, MWViewAccess TEXT, MWEditAccess TEXT, synced Text)");
            }
        } catch (SQLException sQLException) {
            sQLException.printStackTrace();
        }
        Field column = specCol;
        try {
            // This uuid's metadata is removed and the loop re-adds one row per field, so metadata
            // always reflects the latest field list. Non-default template rows are likewise
            // deleted and re-added below for fields that are removable and sticky.
            deleteTable("attribute_metadata", "WHERE uuid='" + escapeSqlText(uuid) + "'");
            dbAdapter.execSQL("DELETE FROM DefaultFields " + " WHERE Activities" + "='" + escapeSqlText(name) + "' AND IsDefault=0");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Three strings are built in parallel: quoted column names for the insert, quoted values
        // for the insert, and "[column]=value" pairs for the update. They must stay aligned entry
        // by entry.
        for (int i = 0; i < columns.size(); i++) {
            int fieldPosition;
            String columnNameTemp = "";
            String attributesBefore = attributes;
            try {
                column = columns.get(i);
                // Spaces in the field name become underscores, and the Field object itself is
                // renamed, so the DefaultFields and metadata writes below use the new name.
                columnNameTemp = column.name.replace(" ", "_");
                column.name = columnNameTemp;
                if (columnNameTemp == null) {
                    continue;
                }
                if (columnNameTemp.equals("")) {
                    continue;
                }
                // Two names are remapped per activity: an Expense Boolean "Taxes_Paid?" becomes
                // Tax_Paid, and the IFTA "Equipment" field becomes "Equipment Number", the only
                // name kept with a space.
                if (name.equals("Expense")) {
                    if (column.extendedtype.equals("Boolean")) {
                        if (columnNameTemp.equals("Taxes_Paid?")) {
                            column.name = "Tax_Paid";
                            columnNameTemp = "Tax_Paid";
                        }
                    }
                }
                if (name.equals("IFTA")) {
                    if (columnNameTemp.equals("Equipment")) {
                        column.name = "Equipment Number";
                        columnNameTemp = "Equipment Number";
                    }
                }
                // Every name is added to the column list here, before its value is encoded; if
                // encoding throws, the catch below restores the list so the column and value lists
                // keep the same length.
                attributes += ", '" + escapeSqlText(columnNameTemp) + "' ";
                locationVal = "";
                // The value is encoded by extended type: Weight, Money, Distance and Quantity
                // become a unit/amount pair, Boolean becomes 0 or 1, Location becomes a
                // five-element array, and anything else is stored as given.
                if (!column.extendedtype.equals("Location")) {
                    if (!column.extendedtype.equals("Boolean")) {
                        if (column.extendedtype.equals("Weight")) {
                            // The last token is taken as the unit and the first as the amount, so
                            // "500 lbs" becomes ["lbs",500] and "1 200 lbs" becomes ["lbs",1]. A
                            // value without a space is stored unchanged.
                            String[] str = column.val.split(" ");
                            if (str.length > 1) {
                                locationVal = "[" + "\"" + str[str.length - 1] + "\"" + "," + str[0] + "]";
                            } else {
                                locationVal = column.val;
                            }

                        } else if (column.extendedtype.equals("Money")) {
                            String[] str = column.val.split(" ");
                            if (str.length > 1) {
                                locationVal = "[" + "\"" + str[str.length - 1] + "\"" + "," + str[0] + "]";
                            } else {
                                locationVal = column.val;
                            }
                        } else if (column.extendedtype.equals("Distance")) {
                            String[] str = column.val.split(" ");
                            if (str.length > 1) {
                                locationVal = "[" + "\"" + str[str.length - 1] + "\"" + "," + str[0] + "]";
                            } else {
                                locationVal = column.val;
                            }
                        } else if (column.extendedtype.equals("Quantity")) {
                            String[] str = column.val.split(" ");
                            if (str.length > 1) {
                                locationVal = "[" + "\"" + str[str.length - 1] + "\"" + "," + str[0] + "]";
                            } else {
                                locationVal = column.val;
                            }
                        } else {
                            locationVal = column.val;
                        }
                    } else {
                        // Only "Yes"/"1" and "No"/"0" are recognised; any other Boolean text keeps
                        // the empty string set at the top of the iteration.
                        if (column.val.equals("No") || column.val.equals("0")) {
                            locationVal = "0";
                        } else if (column.val.equals("Yes") || column.val.equals("1")) {
                            locationVal = "1";
                        }
                    }
                } else {
                    // Location is stored as [lat, lon, "name", distance, direction]
                    DecimalFormat decimalFormat = new DecimalFormat("###.000000");
                    // A value that already contains "[" is taken as an encoded array and kept.
                    // With no latitude the coordinates, distance and direction are all written as
                    // 0.0 around the name.
                    if (column.val == null || column.val.contains("[")) {
                        locationVal = column.val;
                    } else if (lat.equals("") || lat == null) {
                        locationVal = "[" + 0.0 + "," + 0.0 + ", " + "\"" + column.val + "\", " + 0.0 + ", " + 0.0 + "]";
                    } else {
                        String latVal = "";
                        String lonVal = "";
                        // The display coordinates, not lat and lon, are formatted to six decimals,
                        // so "45.12" becomes "45.120000". parseDouble throws on an empty or
                        // non-numeric display value, and the catch then drops this field from the
                        // record.
                        latVal = decimalFormat.format(Double.parseDouble(displayLat));
                        lonVal = decimalFormat.format(Double.parseDouble(displayLon));
                        locationVal = "[" + latVal + "," + lonVal + ", " + "\"" + column.val + "\", " + locDistance + ", " + locDirection + "]";
                    }
                }
                // Time zone values are stored as region IDs, so "CST" becomes America/Chicago and
                // "MST No DST" becomes MST_No_DST and then America/Dawson_Creek.
                if (column.name.equals("Time_Zone")) {
                    column.val = column.val.replace(" ", "_");
                    locationVal = getTimeZoneId(column.val);
                }
                // Quotes are doubled before the value is wrapped. Underscores become spaces in the
                // update pair here, and in the insert list when that statement is built, so both
                // paths store the same text.
                if (locationVal != null) {
                    locationVal = locationVal.replace("'", "''");
                    locationVal = "'" + locationVal + "' ";
                    columnNameVal = columnNameVal + ", " + locationVal;
                    locationVal = locationVal.replace("_", " ");
                    updateValues = updateValues + ", [" + columnNameTemp + "]=" + locationVal;
                } else {
                    locationVal = "'" + locationVal + "' ";
                    columnNameVal = columnNameVal + ", " + locationVal;
                    updateValues = updateValues + ", [" + columnNameTemp + "]=" + locationVal;
                }
            } catch (Exception e) {
                attributes = attributesBefore;
                e.printStackTrace();
            }
            try {
                // Only removable fields touch DefaultFields. A non-default sticky field is added
                // as a template row with an empty value, and a default field has its isSticky flag
                // updated. A duplicate insert raises SQLiteConstraintException, which is printed
                // and skipped.
                if (column.Removable.equals("1")) {
                    if (!column.isDefault.equals("1")) {
                        if (column.isSticky.equals("1")) {
                            dbAdapter.execSQL("INSERT INTO DefaultFields" + " (Activities" + ", name" + ",type" + ",extendedtype" + ",val" + ",Removable" + ",IsDefault" + ",isSticky" + ")" + " VALUES(" + "'" + escapeSqlText(name) + "'" + ",'" + escapeSqlText(column.name) + "'" + ",'" + escapeSqlText(column.type) + "'" + ",'" + escapeSqlText((column.extendedtype).replace("_", " ")) + "'" + ",'',1,0,1)");
                        }
                    } else {
                        dbAdapter.execSQL("UPDATE DefaultFields" + " SET isSticky=" + column.isSticky + " WHERE Activities" + "='" + escapeSqlText(name) + "' AND name" + " = '" + escapeSqlText(column.name) + "'");
                    }
                }

            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // An explicit position of 0 or more is kept; otherwise the 1-based list index is used,
            // so the first field without a position gets 1.
            fieldPosition = column.position > -1 ? column.position : i + 1;
            try {
                dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType)" + " VALUES ('" + escapeSqlText(uuid) + "','" + escapeSqlText(columnNameTemp) + "', '" + fieldPosition + "', '" + escapeSqlText(column.type) + "', '" + escapeSqlText(String.valueOf((column.extendedtype).replace("_", " "))) + "')");
                try {
                    // Selecting the column is used as an existence probe; any exception from that
                    // query adds the column as TEXT.
                    Cursor cursor = dbAdapter.rawQuery("SELECT " + columnNameTemp + " FROM " + name + " ", null);
                    cursor.close();
                } catch (Exception e) {
                    dbAdapter.execSQL("ALTER TABLE " + name + " ADD COLUMN [" + columnNameTemp + "] Text");
                }
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Incoming created and modified strings are shifted from UTC into the configured zone,
        // while empty ones are replaced with the current GMT time unshifted.
        try {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            s.setTimeZone(TimeZone.getTimeZone("GMT"));
            String createdTime = s.format(new Date());
            if (!created.equals("")) {
                created = timeZoneConversion(created);
            } else {
                created = createdTime;
            }
            if (!modified.equals("")) {
                modified = timeZoneConversion(modified);
            } else {
                modified = createdTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // For the driver information table the raw value list is also saved under the VALUES
            // setting.
            if (name.equals("IDDLDriverInformation")) {
                SharedPrefUtil.setSetting(ctx, "VALUES", columnNameVal);
            }
            // Any type other than "new" runs an update keyed by uuid. The update sets only
            // modified, synced, locationName, attachments, links, deleted and the field columns;
            // created, owner, source and coordinates are left unchanged.
            if (type.equals("new")) {
                dbAdapter.execSQL("insert into " + name +
                        " ('uuid', 'rev', 'created', 'modified', 'owner', 'source', 'latitude', 'longitude', 'locationName', 'synced','attachments','links','deleted',MWEditAccess,MWViewAccess " + attributes + ") values ('" + escapeSqlText(uuid) + "','" + escapeSqlText(rev) + "','" + escapeSqlText(created) + "','" + escapeSqlText(modified) + "', '" + escapeSqlText(owner) + "','" + escapeSqlText(source) + "', '" + escapeSqlText(lat) + "', '" + escapeSqlText(lon) + "', '" + escapeSqlText(locationName) + "', '" + escapeSqlText(synced) + "', '" + escapeSqlText(attachments) + "','" + escapeSqlText(links) + "'," + deleted + ",'" + escapeSqlText(MWEditAccess) + "','" + escapeSqlText(MWViewAccess) + "'" + columnNameVal.replace("_", " ") + ")");
            } else {
                dbAdapter.execSQL("update " + name + " set modified ='" + escapeSqlText(modified)
                        + "', synced='" + escapeSqlText(synced) + "',locationName='" + escapeSqlText(locationName)
                        + "', attachments='" + escapeSqlText(attachments) + "', links='" + escapeSqlText(links) + "', deleted=" + deleted + updateValues + "" + "  WHERE uuid='" + escapeSqlText(uuid) + "'");
            }
        } catch (Exception e) {
            // A failing insert or update is not rethrown; its message is stored under the
            // updateValues setting.
            SharedPrefUtil.setSetting(ctx, "updateValues", e.getMessage());
        }
    }

    /**
     * Reads the ZoneID setting (default "GMT"), maps abbreviations through getTimeZoneId, and
     * returns the same wall-clock time shifted into that zone but still printed with the Z suffix.
     * For example, with ZoneID "CST" in winter (UTC−6), a time of T18:00:00.000Z comes back as
     * T12:00:00.000Z.
     */
    public String timeZoneConversion(String dateStr) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.forID("UTC"));
        String zoneId = SharedPrefUtil.getSetting(ctx, "ZoneID", "GMT");
        zoneId = zoneId.replace(" ", "_");
        zoneId = getTimeZoneId(zoneId);
        // Joda-Time throws IllegalArgumentException for text that does not match the pattern or
        // for an unknown zone ID; this method does not catch it.
        DateTime utcDate = formatter.parseDateTime(dateStr);
        long dateMillis = utcDate.getMillis();
        DateTimeZone tz = DateTimeZone.forID(zoneId);
        // convertUTCToLocal adds the zone's offset at that instant, so daylight saving time is
        // applied according to the zone's rules.
        long converted = tz.convertUTCToLocal(dateMillis);
        return formatter.print(converted);
    }

    /**
     * The where text is appended as given, so callers must pass a complete clause with its WHERE
     * keyword and escaped values. Nothing runs if the table is absent.
     */
    public void deleteTable(String tableName, String where) {
        if (checkTable(tableName)) {
            dbAdapter.execSQL("DELETE FROM " + tableName + " " + where);
        }
    }

    /**
     * Standard and daylight abbreviations map to the same region ID, leaving daylight saving time
     * to the zone rules. The _No_DST names are the underscore forms produced where callers replace
     * spaces. Any other name, including a full region ID, is returned unchanged.
     */
    public String getTimeZoneId(String zoneName) {
        if (zoneName.equals("AKST") || zoneName.equals("AKDT")) {
            zoneName = "America/Anchorage";
        } else if (zoneName.equals("CST") || zoneName.equals("CDT")) {
            zoneName = "America/Chicago";
        } else if (zoneName.equals("EST") || zoneName.equals("EDT")) {
            zoneName = "America/New_York";
        } else if (zoneName.equals("HST") || zoneName.equals("HDT")) {
            zoneName = "Pacific/Honolulu";
        } else if (zoneName.equals("MST") || zoneName.equals("MDT")) {
            zoneName = "America/Denver";
        } else if (zoneName.equals("PST") || zoneName.equals("PDT")) {
            zoneName = "America/Los_Angeles";
        } else if (zoneName.equals("AST") || zoneName.equals("ADT")) {
            zoneName = "America/Halifax";
        } else if (zoneName.equals("NST") || zoneName.equals("NDT")) {
            zoneName = "America/St_Johns";
        } else if (zoneName.equals("PMST") || zoneName.equals("PMDT")) {
            zoneName = "America/Miquelon";
        } else if (zoneName.equals("MST_No_DST")) {
            zoneName = "America/Dawson_Creek";
        } else if (zoneName.equals("CST_No_DST")) {
            zoneName = "America/Regina";
        } else if (zoneName.equals("EST_No_DST")) {
            zoneName = "America/Resolute";
        } else if (zoneName.equals("AST_No_DST")) {
            zoneName = "America/Blanc-Sablon";
        }
        return zoneName;
    }

    /**
     * Walks the xml/state_abbreviations resource and returns the abbreviation attribute of the
     * first state element whose name attribute equals stateName exactly. It returns "" when the
     * document ends without a match or when the resource cannot be read or parsed.
     */
    public String getStateAbbreviation(String stateName) {
        int resourceId;
        XmlPullParser parser = null;
        String attr = "";

        try {
            resourceId = ctx.getResources().getIdentifier("xml/state_abbreviations", "string", ctx.getPackageName());
            parser = ctx.getResources().getXml(resourceId);

            boolean flag = true;
            while (flag)
            {
                switch (parser.next())
                {
                    case XmlPullParser.END_DOCUMENT:
                        return attr;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // The comparison is case-sensitive and exact, so a name with different
                        // capitals or extra spaces finds no match.
                        if ((name.equals("state")) && (parser.getAttributeValue(null, "name").equals(stateName))) {
                            return parser.getAttributeValue(null, "abbreviation");
                        }
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return attr;
    }

    public String getFullStateFromAbbreviation(String abbreviation) {
        int resourceId;
        XmlPullParser parser = null;
        String attr = "";

        try {
            resourceId = ctx.getResources().getIdentifier("xml/state_abbreviations", "string", ctx.getPackageName());
            boolean flag;
            parser = ctx.getResources().getXml(resourceId);

            // The loop condition is always true, so the method leaves only through a return at a
            // match, a return at END_DOCUMENT, or one of the caught exceptions.
            for (flag = true; flag; flag = true)
                switch (parser.next())
                {
                    case XmlPullParser.END_DOCUMENT:
                        return attr;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ((name.equals("state")) && (parser.getAttributeValue(null, "abbreviation").equals(abbreviation))) {
                            return parser.getAttributeValue(null, "name");
                        }
                }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return attr;
    }

    /**
     * Creates a DriverLog record for a duty status change and returns its new uuid, which is
     * returned even when building or inserting the record fails. Values come from the DriverLog
     * template in DefaultFields, with the status, odometer and origin arguments filled in and
     * three event fields appended. The record is written through createOrModifyTable with type
     * "new".
     */
    public String createDriverLogRecord(String status, String CorrectDist, String origin) {
        Field column;
        String tbName = "DriverLog";
        String uuid = UUID.randomUUID().toString();
        String LogLongitude = "";
        String LogLatitude = "";
        try {
            ArrayList<Field> fields = new ArrayList();
            // The display coordinates prefer MapLatitude and MapLongitude, then Latitude and
            // Longitude, then "0.0".
            String MapLatitude = SharedPrefUtil.getSetting(ctx, "MapLatitude", "");
            String MapLongitude = SharedPrefUtil.getSetting(ctx, "MapLongitude", "");
            if (MapLatitude.equals("")) {
                MapLatitude = SharedPrefUtil.getSetting(ctx, "Latitude", "0.0");
            }
            if (MapLongitude.equals("")) {
                MapLongitude = SharedPrefUtil.getSetting(ctx, "Longitude", "0.0");
            }
            SharedPrefUtil.getSetting(ctx, "LocationDistance", "0.0");
            SharedPrefUtil.getSetting(ctx, "LocationDirection", "0.0");
            if (LogLongitude.equals("")) {
                LogLongitude = SharedPrefUtil.getSetting(ctx, "Longitude", "0.0");
            }
            if (LogLatitude.equals("")) {
                LogLatitude = SharedPrefUtil.getSetting(ctx, "Latitude", "0.0");
            }
            String locationStr = SharedPrefUtil.getSetting(ctx, "Location", "");
            String LocationDistance = SharedPrefUtil.getSetting(ctx, "LocationDistance", "0.0");
            String locDir = SharedPrefUtil.getSetting(ctx, "LocationDirection", "0.0");
            String eldstatus = getCurrentELD_Status(false);

            LogUtil.i("     " + (new ApplicationUtil(ctx).isAOBRDSubscription() ? "AOBRD" : "ELD") + " Status = " + eldstatus);
            LogUtil.i("     Location = " + locationStr);
            // Only statuses ending in "-PC" rebuild the location, with coordinates rounded to one
            // decimal. For example, latitude 45.1234 and longitude -93.2678 with the plain name
            // "Main St" give [45.1,-93.3, "Main St", distance, direction].
            if (eldstatus.endsWith("-PC")) {
                JSONArray json = null;
                try {
                    String dispLat, dispLng;
                    DecimalFormat df = new DecimalFormat("#.0");

                    try {
                        json = new JSONArray(locationStr);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    dispLat = df.format(Double.parseDouble(LogLatitude));
                    dispLng = df.format(Double.parseDouble(LogLongitude));
                    // The text is handled by shape. Plain text is wrapped, and text that failed
                    // JSON parsing but contains "[" is kept as is. A 5-element array keeps its
                    // name, distance and direction, and a 3-element array takes the current
                    // distance and direction. Any other length, or any exception, clears the
                    // location.
                    if (json == null) {
                        if (!locationStr.contains("[")) {
                            locationStr = "[" + dispLat + "," + dispLng + ", " + "\"" + locationStr + "\", " + LocationDistance + ", " + locDir + "]";
                        }
                    } else if (json.length() == 5) {
                        locationStr = "[" + dispLat + "," + dispLng + ", " + "\"" + json.getString(2) + "\", " + json.getString(3) + ", " + json.getString(4) + "]";
                    } else if (json.length() == 3) {
                        locationStr = "[" + dispLat + "," + dispLng + ", " + "\"" + json.getString(2) + "\", " + LocationDistance + ", " + locDir + "]";
                    } else {
                        locationStr = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    locationStr = "";
                }
            }

            LogUtil.i("     Record Location = " + locationStr);

            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            s.setTimeZone(TimeZone.getTimeZone("GMT"));
            String createdTime = s.format(new Date());
            // Template values are overridden per row: date fields get the current GMT time,
            // location fields get the location text built above, Type_Driver_Log gets status and
            // Odometer gets CorrectDist.
            Cursor cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'DriverLog'", null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String val;
                if (cursor.getString(4).equals("Date and time")) {
                    val = createdTime;
                } else if (cursor.getString(4).equals("Location")) {
                    val = locationStr;
                } else {
                    val = cursor.getString(5);
                }
                if (cursor.getString(2).equals("Type_Driver_Log")) {
                    val = status;
                    fields.add(new Field(cursor.getString(2), cursor.getString(3), cursor.getString(4), val, cursor.getString(6), cursor.getString(8), cursor.getString(7)));
                } else if (cursor.getString(2).equals("Odometer")) {
                    val = CorrectDist;
                    fields.add(new Field(cursor.getString(2), cursor.getString(3), cursor.getString(4), val, cursor.getString(6), cursor.getString(8), cursor.getString(7)));
                } else {
                    fields.add(new Field(cursor.getString(2), cursor.getString(3), cursor.getString(4), val, cursor.getString(6), cursor.getString(8), cursor.getString(7)));
                }
            }
            cursor.close();

            column = new Field();
            column = fields.get(0);
            fields.set(0, column);

            column = new Field();
            column = fields.get(2);
            fields.set(2, column);

            // The Origin field is added only for automatic entries; manual and null origins leave
            // it out.
            if (origin != null) {
                if (origin.equals("Auto")) {
                    column = new Field();
                    column.name = "Origin";
                    column.type = "STRING";
                    column.extendedtype = "Text";
                    column.val = "Auto";
                    fields.add(column);
                }
            }
            column = new Field();
            column.name = "Event Record Status";
            column.type = "NUMBER";
            column.extendedtype = "Integer";
            column.val = "1";
            fields.add(column);

            column = new Field();
            column.name = "Event Record Origin";
            column.type = "NUMBER";
            column.extendedtype = "Integer";
            // Event Record Origin is "1" only when origin is "Auto"; a null or any other origin
            // gives "2".
            column.val = origin != null ? origin.equals("Auto") ? "1" : "2" : "2";
            fields.add(column);

            // An empty Project Number field is added only when the Project_Number table exists and
            // has at least one non-deleted row.
            if (getNumberOfRecordsInTable("Project_Number") > 0) {
                column = new Field("Project Number", "STRING", "Text", "", "1", "0", "0");
                fields.add(column);
            }
            // locationName receives the raw Location setting, while the Location field holds the
            // possibly reformatted string. Empty created and modified arguments make
            // createOrModifyTable stamp both with the current time.
            createOrModifyTable(tbName, fields, SharedPrefUtil.getSetting(ctx, "OWNER ", ""), SharedPrefUtil.getSetting(ctx, "SOURCE", ""), uuid, "new", SharedPrefUtil.getSetting(ctx, "Location", ""), "", "", "", SharedPrefUtil.getSetting(ctx, "Longitude", "0.0"), SharedPrefUtil.getSetting(ctx, "Latitude", "0.0"), "0", "", "", 0, "", "", MapLongitude, MapLatitude, LocationDistance, locDir);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return uuid;
    }

    /**
     * Forces the chart to rebuild by dropping its cached date list and log data, flagging
     * RODSChart as Reload, and restarting the alerts worker. Any exception is printed and
     * swallowed.
     */
    public void reloadChartData() {
        try {
            SharedPrefUtil.removeSetting(ctx, "DatesList");
            SharedPrefUtil.removeSetting(ctx, "DriverLogsData");

            SharedPrefUtil.setSetting(ctx, "RODSChart", "Reload");
            AlertsCalculationService.stopAlertWorker();

            // Fifteen minutes is the shortest period WorkManager allows for periodic work. REPLACE
            // cancels any existing work with the same unique name, so at most one schedule of this
            // worker remains.
            PeriodicWorkRequest syncWork = new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15, TimeUnit.MINUTES)
                    .addTag("AlertsCalculationService")
                    .build();

            WorkManager.getInstance().enqueueUniquePeriodicWork(
                    "AlertsCalculationService",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    syncWork
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a status label from the subscription type and the ELDType setting. For example, "PC"
     * gives "ELD-PC" or "AOBRD-PC", "YM" gives a "-YJ" suffix, "ELD-Lost" gives "ELD Data Lost",
     * and "Ignition Off" replaces the whole label. useIgnitionLossStatus decides whether "VIN
     * Mismatch" is reported and whether an unconnected state reads "Connected" or "".
     */
    public String getCurrentELD_Status(boolean useIgnitionLossStatus) {
        String eldstatus = "ELD";
        // isAOBRDSubscription may clear the stored AOBRD name as a side effect when its end date
        // has passed.
        if (isAOBRDSubscription())
            eldstatus = "AOBRD";
        try {
            if (SharedPrefUtil.getSetting(ctx, "ELDType", "ELD").equals("PC")) {
                eldstatus += "-PC";
            } else if (SharedPrefUtil.getSetting(ctx, "ELDType", "ELD").equals("YM")) {
                eldstatus += "-YJ";
            } else if (SharedPrefUtil.getSetting(ctx, "ELDType", "ELD").equals("OR")) {
                eldstatus += "-OR";
            } else if (SharedPrefUtil.getSetting(ctx, "ELDType", "ELD").equals("ELD-Lost")) {
                eldstatus += " Data Lost";
            } else if (SharedPrefUtil.getSetting(ctx, "ELDType", "ELD").equals("ELD - Ignition Off")) {
                eldstatus += " - Ignition Off";
            } else if (SharedPrefUtil.getSetting(ctx, "ELDType", "ELD").equals("Ignition Off")) {
                eldstatus = "Ignition Off";
            } else if (useIgnitionLossStatus && SharedPrefUtil.getSetting(ctx, "ELDType", "ELD").equals("VIN Mismatch")) {
                eldstatus = "VIN Mismatch";
            } else if (SharedPrefUtil.getSetting(ctx, "ELDType", "").equals("ELD")) {
                if (SharedPrefUtil.getSetting(ctx, "ELD", "false").equals("true"))
                    eldstatus = eldstatus.toString();
                else if (useIgnitionLossStatus)
                    eldstatus = "Connected";
                else
                    eldstatus = "";
            } else if (useIgnitionLossStatus)
                eldstatus = "Connected";
            else
                eldstatus = "";
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return eldstatus;
    }


    /**
     * Ensures a column exists in an existing table and, when isOverwrite is set, that this uuid's
     * metadata lists it. A new column is added as TEXT and, when Removable is non-empty,
     * registered in DefaultFields with an empty default value. A missing table makes the whole
     * call a no-op.
     */
    public void addNewColumn(String tableName, String columnName, String uuid, String type, String extendedtype, String Removable, String isDefault, String isSticky, boolean isOverwrite) {
        if (checkTable(tableName)) {
            Cursor cursor = null;
            try {
                // A failed select on the column is the signal that it is missing; only
                // SQLException is caught, so other failures propagate to the caller.
                cursor = dbAdapter.rawQuery("SELECT " + columnName + " FROM " + tableName, null);
                cursor.close();
            } catch (SQLException e) {
                dbAdapter.execSQL("ALTER TABLE " + tableName + " ADD COLUMN [" + columnName + "] Text");
                if (!Removable.equals("")) {
                    dbAdapter.execSQL("INSERT INTO DefaultFields" + " (Activities" + ", name" + ",type" + ",extendedtype" + ",val" + ",Removable" + ",IsDefault" + ",isSticky" + ")" + " VALUES(" + "'" + escapeSqlText(tableName) + "'" + ",'" + escapeSqlText(columnName) + "'" + ",'" + escapeSqlText(type) + "'" + ",'" + escapeSqlText(extendedtype.replace("_", " ")) + "'" + ",'" + "'"
                            + ", '" + escapeSqlText(Removable) + "'" + ", '" + escapeSqlText(isDefault) + "'" + ", '" + escapeSqlText(isSticky) + "'" + ")");
                }
            }

            // Metadata is added only when this uuid has no row for the name, at one past the
            // highest existing position; positions 1 to 7 give 8.
            if (isOverwrite) {
                int maxPosition = -1;
                try {
                    Cursor listCursor = dbAdapter.rawQuery("SELECT attributeName FROM attribute_metadata WHERE uuid = '" + escapeSqlText(uuid) + "' AND attributeName = '" + escapeSqlText(columnName) + "'", null);
                    boolean isAlreadyExisting = (listCursor != null && listCursor.getCount() > 0);
                    if (listCursor != null) {
                        listCursor.close();
                    }
                    if (!isAlreadyExisting) {
                        // The position comes from MAX(position) over this uuid's rows only, so
                        // positions are numbered per record.
                        Cursor cursor1 = dbAdapter.rawQuery("SELECT MAX(position) FROM attribute_metadata WHERE uuid = '" + escapeSqlText(uuid) + "'", null);
                        if (cursor1 != null) {
                            cursor1.moveToFirst();
                            maxPosition = cursor1.getInt(0);
                            cursor1.close();
                        }
                        maxPosition += 1;
                        dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType)" + " VALUES ('" + escapeSqlText(uuid) + "','" + escapeSqlText(columnName) + "', '" + maxPosition + "', '" + escapeSqlText(type) + "', '" + escapeSqlText(extendedtype) + "')");
                    }
                } catch (SQLiteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as the other overload, but when the column is newly added a non-empty value is also
     * written into the row with this uuid, marking it synced '0', and the value becomes the
     * DefaultFields default. An existing column gets no value written.
     */
    public void addNewColumn(String tableName, String columnName, String uuid, String type, String extendedtype, String value, String Removable, String isDefault, String isSticky, boolean isOverwrite) {
        if (checkTable(tableName)) {
            Cursor cursor = null;
            try {
                cursor = dbAdapter.rawQuery("SELECT " + columnName + " FROM " + tableName, null);
                cursor.close();
            } catch (SQLException e) {
                dbAdapter.execSQL("ALTER TABLE " + tableName + " ADD COLUMN [" + columnName + "] Text");
                // The row update runs only on the path where the column was just created; an
                // existing column's data is never overwritten here.
                if (!(value == null || value.equals(""))) {
                    dbAdapter.execSQL("UPDATE " + tableName + " SET " + columnName + " = '" + escapeSqlText(value) + "' , synced = '0' WHERE uuid = '" + escapeSqlText(uuid) + "'");
                }
                if (!Removable.equals("")) {
                    dbAdapter.execSQL("INSERT INTO DefaultFields" + " (Activities" + ", name" + ",type" + ",extendedtype" + ",val" + ",Removable" + ",IsDefault" + ",isSticky" + ")" + " VALUES(" + "'" + escapeSqlText(tableName) + "'" + ",'" + escapeSqlText(columnName) + "'" + ",'" + escapeSqlText(type) + "'" + ",'" + escapeSqlText(extendedtype.replace("_", " ")) + "'" + ",'" + escapeSqlText(value) + "'"
                            + ", '" + escapeSqlText(Removable) + "'" + ", '" + escapeSqlText(isDefault) + "'" + ", '" + escapeSqlText(isSticky) + "'" + ")");
                }
            }

            if (isOverwrite) {
                int maxPosition = -1;
                try {
                    Cursor listCursor = dbAdapter.rawQuery("SELECT attributeName FROM attribute_metadata WHERE uuid = '" + escapeSqlText(uuid) + "' AND attributeName = '" + escapeSqlText(columnName) + "'", null);
                    boolean isAlreadyExisting = (listCursor != null && listCursor.getCount() > 0);
                    if (listCursor != null) {
                        listCursor.close();
                    }
                    if (!isAlreadyExisting) {
                        Cursor cursor1 = dbAdapter.rawQuery("SELECT MAX(position) FROM attribute_metadata WHERE uuid = '" + escapeSqlText(uuid) + "'", null);
                        if (cursor1 != null) {
                            cursor1.moveToFirst();
                            maxPosition = cursor1.getInt(0);
                            cursor1.close();
                        }
                        maxPosition = maxPosition + 1;
                        dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType)" + " VALUES ('" + escapeSqlText(uuid) + "','" + escapeSqlText(columnName) + "', '" + maxPosition + "', '" + escapeSqlText(type) + "', '" + escapeSqlText(extendedtype) + "')");
                    }
                } catch (SQLiteException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Writes a value into an existing column of the row with this uuid, marks the row unsynced,
     * and appends a metadata entry at one past the highest position. Unlike addNewColumn it
     * neither checks for a duplicate entry nor creates the column; a missing column throws
     * SQLiteException at the update, and the catch then skips the metadata insert.
     */
    public void addAttributeInMetada(String tableName, String columnName, String uuid, String type, String extendedtype, String value) {
        try {
            dbAdapter.execSQL("UPDATE " + tableName + " SET " + columnName + " = '" + escapeSqlText(value) + "' , synced = '0' WHERE uuid = '" + escapeSqlText(uuid) + "'");
            int maxPosition = -1;
            Cursor cursor = dbAdapter.rawQuery("SELECT MAX(position) FROM attribute_metadata WHERE uuid = '" + escapeSqlText(uuid) + "'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxPosition = cursor.getInt(0);
                cursor.close();
            }
            maxPosition = maxPosition + 1;
            dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType)" + " VALUES ('" + escapeSqlText(uuid) + "','" + escapeSqlText(columnName) + "', '" + maxPosition + "', '" + escapeSqlText(type) + "', '" + escapeSqlText(extendedtype) + "')");
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Counts rows whose deleted flag is not 1, and returns 0 when the table does not exist or the
     * query fails.
     */
    public int getNumberOfRecordsInTable(String tableName) {
        int count = 0;
        try {
            if (checkTable(tableName)) {
                Cursor cursor = dbAdapter.rawQuery("SELECT COUNT(*) FROM " + tableName + " WHERE deleted != 1", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Returns the Odometer of the latest non-Driving DriverLog entry starting at or after
     * lastModified, or "" when there is none or the query fails. The cursor is closed in finally
     * on every path.
     */
    public String getRecentDriverLogAfterReset(String lastModified) {
        String odometerValue = "";
        Cursor cursor = null;
        try {
            if (checkTable("DriverLog")) {
                // SQLite's DateTime normalises both sides before comparing, and column names are
                // case-insensitive, so "start" in ORDER BY is the same column as Start.
                cursor = dbAdapter.rawQuery("SELECT Odometer FROM DriverLog WHERE deleted != 1 AND Type_Driver_Log != 'Driving' AND DateTime(" + "Start" + ") >= DateTime('" + escapeSqlText(lastModified) + "') ORDER BY start DESC LIMIT 1", null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    odometerValue = cursor.getString(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return odometerValue;
    }

    /**
     * Finds the latest DriverLog entry starting at or before dateTime, Driving included, and
     * returns its LogType, Origin and StartDate. All three keys are always present, with "" for no
     * match, a failed query or null column values.
     */
    public Map<String, String> getDriverLogTypeBeforeDate(String dateTime) {
        String logtype = "";
        String origin = "";
        String startDate = "";
        Cursor cursor = null;
        try {
            if (checkTable("DriverLog")) {
                cursor = dbAdapter.rawQuery("SELECT * FROM DriverLog WHERE deleted != 1 AND DateTime(Start) <= DateTime('" + escapeSqlText(dateTime) + "') ORDER BY start DESC LIMIT 1", null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    logtype = cursor.getString(cursor.getColumnIndex("Type_Driver_Log"));
                    startDate = cursor.getString(cursor.getColumnIndex("Start"));
                    // getColumnIndex returns -1 when the table has no Origin column, which happens
                    // when no automatic field list has ever added one; Origin then stays "".
                    int originIndex = cursor.getColumnIndex("Origin");
                    if (originIndex >= 0) {
                        origin = cursor.getString(originIndex);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Map<String, String> data = new HashMap<>();
        data.put("LogType", (logtype == null ? "" : logtype));
        data.put("Origin", (origin == null ? "" : origin));
        data.put("StartDate", (startDate == null ? "" : startDate));
        return data;
    }

    /**
     * Returns the Date of the first Telemetry row of the given types at or after dateTime, or ""
     * when there is no match or the query fails. The order of the search comes from isAscend.
     */
    public String getTelemetryAfterDate(String dateTime, String type, String isAscend) {
        String dateAfter = "";
        Cursor cursor = null;
        try {
            if (checkTable("DriverLog")) {
                // type is placed inside IN(...) as raw SQL and isAscend after ORDER BY, so callers
                // must pass a list of quoted literals such as 'A','B' and a direction such as ASC
                // or DESC.
                cursor = dbAdapter.rawQuery("SELECT * FROM Telemetry WHERE deleted != 1 AND Type IN (" + type + ") AND DateTime(" + "Date" + ") >= DateTime('" + escapeSqlText(dateTime) + "') ORDER BY " + "Date" + " " + isAscend + " LIMIT 1", null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    dateAfter = cursor.getString(cursor.getColumnIndex("Date"));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateAfter;
    }

    /**
     * Takes the text after the first comma of a location and expands a two-letter result to the
     * full state name from the XML resource. For example, "Springfield, IL" gives "IL", which is
     * then looked up. Text with no comma gives "", and an abbreviation with no entry in the
     * resource also ends as "".
     */
    public String getStateFromLocation(String location) {
        String state = "";
        try {
            if (!location.equals("")) {
                if (location.contains(",")) {
                    String value[] = location.split(",");
                    if (value != null && value.length > 0) {
                        state = value[1].trim();
                    }
                }
            }
            // Only exactly two characters trigger the lookup, so "Austin, Texas, USA" returns
            // "Texas" unchanged.
            if (state.length() == 2) {
                state = getFullStateFromAbbreviation(state);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return state;
    }

    /**
     * Builds a History record with Type, Time, Vehicle_VIN, Odometer, Speed, Location, Remarks and
     * Origin fields and inserts it through createOrModifyTable with a new uuid. origin is fixed to
     * "Auto", so the Origin field is always added. Coordinates and location come from the current
     * settings, and PrevLocName is updated whether or not the insert succeeds.
     */
    public void createHistoryWithType(String type, double odometer, double speed, String speedUnit, String locationTime, String selectedVin, String remarks) {
        Logger businessLogger = LoggerFactory.getLogger("BB_LOGS");
        Field column = null;
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        ArrayList<Field> fields = new ArrayList();
        String LogLongitude = "";
        String LogLatitude = "";
        String origin = "Auto";
        // "#.##" keeps at most two decimals, so 12345.678 becomes "12345.68" and 100.0 becomes
        // "100".
        String odometerVal = String.valueOf(decimalFormat.format(odometer));
        // Speed is rounded to a whole number before the unit is added: 54.6 with "Km/h" gives "55
        // Km/h", and any other unit string gives "55 Mi/h".
        String displaySpeed = speedUnit.equals("Km/h") ? String.valueOf((int) Math.round(speed)) + " " + "Km/h" : String.valueOf((int) Math.round(speed)) + " " + "Mi/h";
        String locationStr = "";
        String MapLatitude = "";
        String MapLongitude = "";
        try {
            if (LogLongitude.equals("")) {
                LogLongitude = SharedPrefUtil.getSetting(ctx, "Longitude", "0.0");
            }
            if (LogLatitude.equals("")) {
                LogLatitude = SharedPrefUtil.getSetting(ctx, "Latitude", "0.0");
            }
            MapLatitude = SharedPrefUtil.getSetting(ctx, "MapLatitude", "");
            MapLongitude = SharedPrefUtil.getSetting(ctx, "MapLongitude", "");
            if (MapLatitude.equals("")) {
                MapLatitude = SharedPrefUtil.getSetting(ctx, "Latitude", "0.0");
            }
            if (MapLongitude.equals("")) {
                MapLongitude = SharedPrefUtil.getSetting(ctx, "Longitude", "0.0");
            }
            locationStr = SharedPrefUtil.getSetting(ctx, "Location", "");
            // When the Location setting is empty, the MapLocation setting is used instead; both
            // may be empty, and the record then has an empty location.
            locationStr = locationStr.equals("") ? SharedPrefUtil.getSetting(ctx, "MapLocation", "") : locationStr;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        column = new Field();
        column.name = "Type";
        column.type = "STRING";
        column.extendedtype = "Text";
        column.val = type;
        Field column1 = new Field();
        column1.name = "Time";
        column1.type = "DATE";
        column1.extendedtype = "Date and time";
        column1.val = locationTime;
        Field column2 = new Field();
        column2.name = "Vehicle_VIN";
        column2.type = "STRING";
        column2.extendedtype = "Text";
        column2.val = selectedVin;
        Field column3 = new Field();
        column3.name = "Odometer";
        column3.type = "NUMBER";
        column3.extendedtype = "Number";
        column3.val = odometerVal;
        Field column4 = new Field();
        column4.name = "Speed";
        column4.type = "STRING";
        column4.extendedtype = "Text";
        column4.val = displaySpeed + "";
        Field column5 = new Field();
        column5.name = "Location";
        column5.type = "ARRAY";
        column5.extendedtype = "Location";
        column5.val = locationStr;
        Field column6 = new Field();
        column6.name = "Remarks";
        column6.type = "STRING";
        column6.extendedtype = "Text";
        column6.val = remarks;

        fields.add(column);
        fields.add(column1);
        fields.add(column2);
        fields.add(column3);
        fields.add(column4);
        fields.add(column5);
        fields.add(column6);
        // origin is always "Auto" at this point, so the Origin field is always appended.
        if (origin != null) {
            if (origin.equals("Auto")) {
                column = new Field();
                column.name = "Origin";
                column.type = "STRING";
                column.extendedtype = "Text";
                column.val = origin;
                fields.add(column);
            }
        }

        try {
            if (LogLongitude.equals("")) {
                LogLongitude = SharedPrefUtil.getSetting(ctx, "Longitude", "0.0");
            }
            if (LogLatitude.equals("")) {
                LogLatitude = SharedPrefUtil.getSetting(ctx, "Latitude", "0.0");
            }
            String LocationDistance = SharedPrefUtil.getSetting(ctx, "LocationDistance", "0.0");
            String locDir = SharedPrefUtil.getSetting(ctx, "LocationDirection", "0.0");
            String uuid = UUID.randomUUID().toString();
            createOrModifyTable("History", fields, SharedPrefUtil.getSetting(ctx, "OWNER ", ""), SharedPrefUtil.getSetting(ctx, "SOURCE", ""), uuid, "new", locationStr, "", "", "", LogLongitude, LogLatitude, "0", "", "", 0, "", "", MapLongitude, MapLatitude, LocationDistance, locDir);
            businessLogger.info("    Inserted History Record" + uuid);
        } catch (Exception ex) {
            businessLogger.error("    -----Error inserting History records-----");
            ex.printStackTrace();
        }
        // The location text used for this record is saved as PrevLocName even when the insert
        // threw.
        SharedPrefUtil.setSetting(ctx, "PrevLocName", locationStr);


    }

    /**
     * Reads the xml/blackbox_defaults resource, takes the string XMLData returns for
     * Command_M_Records_Per_Download and splits it on commas. It returns null when that string is
     * empty or when any step throws.
     */
    public String[] getNumberOfRecordsForCommand_M_Settings() {
        String[] values = null;
        try {
            int resourceId = ctx.getResources().getIdentifier("xml/blackbox_defaults", "string", ctx.getPackageName());
            XmlResourceParser parser = ctx.getResources().getXml(resourceId);
            String xmlRecords = new XMLData(parser).getXmlArrVals("Command_M_Records_Per_Download");
            if (!xmlRecords.equals("")) {
                values = xmlRecords.split(",");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return values;
    }
}
