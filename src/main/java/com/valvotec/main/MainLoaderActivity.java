/*
 * Runs the first data download after sign-in and then sends the user on to the next screen.
 * onCreate reads the stored credentials and schedules a periodic attachment worker when none is
 * running. It then builds a loader thread that walks the tables array in order, fetches each
 * table's records from the server page by page, turns each record's field descriptions into Field
 * objects and writes them through RecordCreatorThread. A second thread starts the loader and waits
 * for it to end. Only then does it read the stored driver record to choose the sign-up, signature
 * or main screen. Progress reaches the TextViews through updateRunnable, posted to a main-thread
 * Handler, which reads the shared SERVER_TABLE and entries fields.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.AttachmentInfo;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.Field;
import com.valvotec.util.SharedPrefUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class MainLoaderActivity extends CommonActivity
{

	/**
	 * Name of the table being loaded. The loader thread sets it for each table, and updateUI reads
	 * it on the main thread for the progress label.
	 */
	String SERVER_TABLE;
	File mypath;
	JSONArray jarray;
	Thread thread;
	String source;
	String posturl;
	TextView service;
	TextView entCount;
	public String current = null;
	/**
	 * Records handled so far across all tables, including deleted, invalid and failed ones. It is
	 * zeroed when the loader starts and shown by updateUI.
	 */
	int entries = 0;
	JSONObject mainJsonObject;
	Iterator<String> keys;
	Iterator<String> metaKeys;
	JSONObject metaJsonObject;
	JSONObject jsondata;
	/**
	 * Credentials read in onCreate; they are sent with every server call and handed to the
	 * attachment worker and to SignUpVerify.
	 */
	String password = "";
	String email = "";
	String uuid;
    String SyncDateTime = "";
    String status = "";
    String distance = "";
    String direction = "";
    /**
     * Paging flag for the current table. It is set true before the first page and cleared when a
     * page is short, fails to load or parse, or does not move the skip offset.
     */
    boolean continues = false;
    private Context context;
    private ApplicationUtil appUtil;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and updateRunnable posted from the loader runs there.
     */
    private final Handler myHandler = new Handler();
    LocationListener mlistener;
    /**
     * Timestamp of the previous main reset, as returned for DriverLog. Being static, it outlives
     * this activity instance, and it is read again after all tables to store the previousMainReset
     * setting.
     */
    public static String previousMainReset = "";
    
    /**
     * Download order. Settings and IDDLDriverInformation come first and DriverLog third, so
     * records of the earlier tables are written before the later tables are fetched.
     */
    String[] tables = { "Settings", "IDDLDriverInformation", "DriverLog", "History", "Telemetry",
    	"Contact", "Expense", "IDDLInspectionFailure", "Activity", "IFTA", "IDDLInspection", "Vehicle", "Load", "GEOFence"};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader);

        context = getApplicationContext();
        appUtil = new ApplicationUtil(context);
        // Record uuid from the starting intent; it is only passed on to MainFragmentActivity and
        // plays no part in the download.
        uuid = getIntent().getStringExtra("UUID");
        
        service = (TextView) findViewById(R.id.service);
        entCount = (TextView) findViewById(R.id.entcount);
        
        source = appUtil.getSetting(context, "SOURCE", "");
        password = appUtil.getSetting(context, "PASSWORD", "");
        email = appUtil.getSetting(context, "username", "");
        // Defaults to "pending" when unset, which sends the user to SignUpVerify after the
        // download.
        status = appUtil.getSetting(context, "status", "pending");

        initializeSettings();

        // Schedules the attachment worker only when AttachmentService reports none running, with
        // the source and password as its input data. The loader below fills
        // AttachmentService.attachmentList with one entry per downloaded attachment.
        if(!AttachmentService.isWorkerRunning()) {
            Data data = new Data.Builder()
                    .putString("source", source)
                    .putString("password", password)
                    .build();

            AttachmentService.stopAttachmentWorker();
            // Fifteen minutes is the shortest repeat period WorkManager accepts for periodic work.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    AttachmentService.class,
                    15, // repeatInterval (the period cycle)
                    TimeUnit.MINUTES) // repeatIntervalTimeUnit (2nd parameter)
                    .addTag("AttachmentService")
                    .setInputData(data)
                    .build();

            // Unique work under the name "AttachmentService" with REPLACE, so enqueuing again
            // cancels the earlier schedule of that name instead of running two side by side.
            WorkManager.getInstance().enqueueUniquePeriodicWork(
                    "AttachmentService",
                    ExistingPeriodicWorkPolicy.REPLACE, // Overwrites scheduled periodic work
                    request
            );
            // The logging level is set to Verbose only on the path where the worker was just
            // scheduled.
            setSetting("LogType", "Verbose");
        }
        
        // The download runs off the main thread. It is not started here but by the second thread
        // below, which joins it before navigating.
        thread = new Thread()
        {
        	public void run()
        	{
        		try
        		{
        			entries = 0;
        			// Marks the login state in shared preferences before any table is fetched.
        			SharedPrefUtil.setSetting(context, "AfterLogin", "login");
        			// Prints dateAfter timestamps in ISO form with milliseconds and a literal Z
        			// suffix.
        			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        			// Location distance and direction are read once here and handed unchanged to
        			// every record written by this run.
        			distance = getSetting("LocationDistance", "0.0");
        			direction = getSetting("LocationDirection", "0.0");

        			// Maps each ruleset display name the server may send in a "Default Ruleset"
        			// field to the key stored in the "rule" setting. Several names share one key;
        			// for example, both US Standard 7/60 and 8/70 map to us_standard.
        			HashMap<String, String> rulesMap = new HashMap<>();
                    rulesMap.put("US Standard - 7/60 Rule", "us_standard");
                    rulesMap.put("US Standard - 8/70 Rule", "us_standard");
                    rulesMap.put("US Standard PreJul1 - 7/60 Rule", "us_standard_prejul1");
                    rulesMap.put("US Standard PreJul1 - 8/70 Rule", "us_standard_prejul1");
                    rulesMap.put("US Standard PreDec17 - 7/60 Rule", "us_standard_predec17");
                    rulesMap.put("US Standard PreDec17 - 8/70 Rule", "us_standard_predec17");
                    rulesMap.put("Alaska Standard Cycle 1 - 7/70 Rule", "alaska_standard");
                    rulesMap.put("Alaska Standard Cycle 2 - 8/80 Rule", "alaska_standard_80");
                    rulesMap.put("Alaska Passenger Cycle 1 - 7/70 Rule", "alaska_standard_passenger");
                    rulesMap.put("Alaska Passenger Cycle 2 - 8/80 Rule", "alaska_standard_passenger_80");
                    rulesMap.put("Alberta Canada - 7/70 Rule", "albertacanada_standard");
                    rulesMap.put("Canada Cycle 1 - 7/70 Rule", "canada_standard");
                    rulesMap.put("Canada Cycle 2 - 14/120 Rule", "canada_standard_14");
                    rulesMap.put("Canada BC Log Hauling - 7/80 Rule", "canada_bctreetransport_standard");
                    rulesMap.put("NorthCanada Cycle 1 - 7/80 Rule", "northcanada_standard");
                    rulesMap.put("NorthCanada Cycle 2 - 14/120 Rule", "northcanada_standard_14");
                    rulesMap.put("Canada Oil Field - 24/294 Rule", "canada_oilfieldexception");
                    rulesMap.put("Canada Oil Field No Wait Time - 24/294 Rule", "canada_oilfieldexception_nowait");
                    rulesMap.put("Mexico DayShift - 7/54 Rule", "mexico_dayshift");
                    rulesMap.put("Mexico NightShift - 7/51 Rule", "mexico_nightshift");
                    rulesMap.put("Mexico MixedShift - 7/48 Rule", "mexico_mixedshift");
                    rulesMap.put("Operational - 7/60 Rule", "operational");
                    rulesMap.put("Operational - 8/70 Rule", "operational");
                    rulesMap.put("Passenger - 7/60 Rule", "passenger");
                    rulesMap.put("Passenger - 8/70 Rule", "passenger");
                    rulesMap.put("Motion Picture - 7/60 Rule", "motionpicture");
                    rulesMap.put("Motion Picture - 8/70 Rule", "motionpicture");
                    rulesMap.put("Motion Picture PreDec17 - 7/60 Rule", "motionpicture_predec17");
                    rulesMap.put("Motion Picture PreDec17 - 8/70 Rule", "motionpicture_predec17");
                    rulesMap.put("ShortHaul Property - 7/60 Rule", "us_shorthaul_property");
                    rulesMap.put("ShortHaul Property - 8/70 Rule", "us_shorthaul_property");
                    rulesMap.put("ShortHaul Passenger - 7/60 Rule", "us_shorthaul_passenger");
                    rulesMap.put("ShortHaul Passenger - 8/70 Rule", "us_shorthaul_passenger");
                    rulesMap.put("Agricultural Operations - 7/60 Rule", "agriculturaloperationmap21");
                    rulesMap.put("Agricultural Operations - 8/70 Rule", "agriculturaloperationmap21");
                    rulesMap.put("California Intrastate - 8/80 Rule", "californiaintrastate_standard");
                    rulesMap.put("California Farm Products - 8/112 Rule","californiaintrastate_farmproducts_standard");
                    rulesMap.put("California Motion Picture - 8/80 Rule", "californiaintrastate_motionpicture");
                    rulesMap.put("California Passenger Bus - 8/80 Rule", "californiaintrastate_passengerbus_standard");
                    rulesMap.put("California School Bus - 8/80 Rule", "californiaintrastate_schoolbus_standard");
                    rulesMap.put("California Tanker - 8/80 Rule", "californiaintrastate_tanker_500gls_standard");
                    rulesMap.put("Texas Intrastate - 7/70 Rule", "texasintrastate_standard");
                    rulesMap.put("Texas Oil Field - 7/70 Rule", "texasintrastate_oilfield");
                    rulesMap.put("Texas Operational - 7/70 Rule", "texasintrastate_operational");
                    rulesMap.put("Texas ShortHaul - 7/70 Rule", "texasintrastate_shorthaul");
                    rulesMap.put("No Alerts - 7/60 Rule", "limited_default");
                    rulesMap.put("No Alerts - 8/70 Rule", "limited_default");
                    rulesMap.put("US Standard-No Alerts - 7/60 Rule", "us_standard_noalert");
                    rulesMap.put("US Standard-No Alerts - 8/70 Rule", "us_standard_noalert");
                    rulesMap.put("US Standard-No Alerts PreJul1 - 7/60 Rule", "us_standard_noalert_prejul1");
                    rulesMap.put("US Standard-No Alerts PreJul1 - 8/70 Rule", "us_standard_noalert_prejul1");
                    rulesMap.put("Canada Cycle 1-No Alerts - 7/70 Rule", "canada_standard_noalert");
                    rulesMap.put("Canada Cycle 2-No Alerts - 14/120 Rule", "canada_standard_noalert_14");
                    rulesMap.put("NorthCanada Cycle 1-No Alerts - 7/80 Rule", "northcanada_standard_noalert");
                    rulesMap.put("NorthCanada Cycle 2-No Alerts - 14/120 Rule", "northcanada_standard_noalert_14");
                    rulesMap.put("Mexico DayShift-No Alerts - 7/54 Rule", "mexico_dayshift_noalert");
                    rulesMap.put("Mexico NightShift-No Alerts - 7/54 Rule", "mexico_nightshift_noalert");
                    rulesMap.put("Mexico MixedShift-No Alerts - 7/54 Rule", "mexico_mixedshift_noalert");
                    rulesMap.put("US Oil Field - 8/70 Rule", "us_oilfield");
                    rulesMap.put("US Oil Field No Wait Time - 8/70 Rule", "us_oilfield_nowait");
                    rulesMap.put("US Oil Field-No Alerts - 8/70 Rule", "us_oilfield_noalert");

        			// Each table is loaded completely, all its pages, before the next one starts.
        			for(String table : tables)
        			{
        				SERVER_TABLE = table;
        				SharedPrefUtil.setSetting(context, "IsAfterLogin", "true");

                        // The current time in GMT. SyncDateTime is first set to it and then
                        // replaced by one of the windows below, so no branch leaves it at the
                        // current time.
                        DateTime todayGMTTime = new DateTime(DateTimeZone.forID("GMT"));
                        SyncDateTime = fmt.print(todayGMTTime);

                        DateTime today;
        				// Chooses how far back to fetch. A stored dateAfter for this table,
        				// written after each page of any earlier load, limits the request to the
        				// last two minutes. Otherwise the setting_<table> code picks the window:
        				// "3" gives three months back, and an unset or unknown code gives 31 days.
        				if(getSetting("dateAfter" + SERVER_TABLE, "").length() > 0)  {
                            today = todayGMTTime.minusMinutes(2);
                            SyncDateTime = fmt.print(today.getMillis());
                        } else if(getSetting("setting_" + SERVER_TABLE, "").equals("0")) {
                            today = todayGMTTime.minusWeeks(1);
                            SyncDateTime = fmt.print(today.getMillis());
                        } else if(getSetting("setting_" + SERVER_TABLE, "").equals("1")) {
                            today = todayGMTTime.minusWeeks(2);
                            SyncDateTime = fmt.print(today.getMillis());
                        } else if(getSetting("setting_" + SERVER_TABLE, "").equals("2")) {
                            today = todayGMTTime.minusMonths(1);
                            SyncDateTime = fmt.print(today.getMillis());
                        } else if(getSetting("setting_" + SERVER_TABLE, "").equals("3")) {
                            today = todayGMTTime.minusMonths(3);
                            SyncDateTime = fmt.print(today.getMillis());
                        } else if(getSetting("setting_" + SERVER_TABLE, "").equals("4")) {
                            today = todayGMTTime.minusMonths(6);
                            SyncDateTime = fmt.print(today.getMillis());
                        } else if(getSetting("setting_" + SERVER_TABLE, "").equals("5")) {
                            today = todayGMTTime.minusYears(1);
                            SyncDateTime = fmt.print(today.getMillis());
                        } else { //default 1 month
                            today = todayGMTTime.minusDays(31);
                            SyncDateTime = fmt.print(today.getMillis());
                        }

        				// The Calendar uses the device's default time zone, so the year, month and
        				// day sent for the main-reset query are the local date of the window
        				// start, not its GMT date. MONTH is zero-based, hence the +1.
        				Calendar dateAfterObj = Calendar.getInstance();
                        dateAfterObj.setTime(today.toDate());

                        int cY = dateAfterObj.get(Calendar.YEAR);
                        int cM = dateAfterObj.get(Calendar.MONTH) + 1;
                        int cD = dateAfterObj.get(Calendar.DAY_OF_MONTH);

                        // A local that shadows the static field for the rest of this table. It is
                        // reset to "false" for each table, so only a DriverLog reply can turn it
                        // to "true".
                        String previousMainReset = "false";
                        continues = true;
                        // skip counts the records consumed so far. It is advanced inside the
                        // record loop, not by the for header.
                        for(int skip=0; continues;)
                        {
                            // The offset at the start of this page, used after the page to tell
                            // whether the page moved skip at all.
                            int pageStart = skip;

                            if(skip == 0) {

                                // Only DriverLog asks the server for the previous main reset, and
                                // only on its first page. That timestamp then becomes the
                                // dateAfter for every page of that table. An empty response, or one
                                // without those fields, leaves the default window in place.
                                if(SERVER_TABLE.equals("DriverLog")) {
                                    String responseStr;
                                    // Sends the window start's local date as day, month and year;
                                    // the reply is read as JSON with success and previousMainReset
                                    // keys.
                                    responseStr = callServiceHttpPost(source, password, "previousMainReset", cD, cM, cY, email, context);
                                    if(!responseStr.equals("")) {
                                        // A non-empty reply that is not valid JSON throws here and
                                        // ends the whole loader run through the outer catch.
                                        JSONObject jsonObject = new JSONObject(responseStr);
                                        // optString yields "" for a missing key, so a reply
                                        // without the timestamp clears the static value.
                                        MainLoaderActivity.previousMainReset = jsonObject.optString("previousMainReset");
                                        previousMainReset = jsonObject.optString("success");
                                    }
                                }

                                // For DriverLog after a successful reply, the server's main-reset
                                // timestamp replaces SyncDateTime as dateAfter.
                                if(previousMainReset.equals("true")) {
                                    posturl = "content?contentClass=" + SERVER_TABLE + "&dateAfter=" + MainLoaderActivity.previousMainReset + "&ignoreSource=true&includeSharedContent=true&initialLoad=true";
                                } else {
                                    posturl = "content?contentClass=" + SERVER_TABLE + "&dateAfter=" + SyncDateTime + "&ignoreSource=true&includeSharedContent=true&initialLoad=true";
                                }

                                // This override applies only to the first request of these two
                                // tables; later pages take their dateAfter from the branch below.
                                if(SERVER_TABLE.equals("IDDLDriverInformation") || SERVER_TABLE.equals("Settings")) {
                                    // These tables are fetched from ten years back
                                    String dateAfter = fmt.print(todayGMTTime.minusYears(10).getMillis());
                                    posturl = "content?contentClass=" + SERVER_TABLE + "&dateAfter=" + dateAfter + "&ignoreSource=true&includeSharedContent=true&initialLoad=true";
                                }


                            } else {
                                // Pages after the first ask for at most 30 records starting at
                                // skip. The first request has no limit or skip and carries
                                // initialLoad=true instead.
                                if(previousMainReset.equals("true")) {
                                    posturl = "content?contentClass=" + SERVER_TABLE + "&dateAfter=" + MainLoaderActivity.previousMainReset + "&ignoreSource=true&includeSharedContent=true&limit=30&skip=" + skip;
                                } else {
                                    posturl = "content?contentClass=" + SERVER_TABLE + "&dateAfter=" + SyncDateTime + "&ignoreSource=true&includeSharedContent=true&limit=30&skip=" + skip;
                                }
                            }

                            String result = callService(source, password, posturl, context);

                            // A null result, or one that is not a JSON array, ends paging for
                            // this table only, after the progress display is refreshed. The outer
                            // loop then moves on to the next table.
                            if(result == null)
                            {
                                myHandler.post(updateRunnable);
                                continues = false;
                                continue;
                            }

                            try {
                                // The whole page must parse as a JSON array of record objects.
                                jarray = new JSONArray(result);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                myHandler.post(updateRunnable);
                                continues = false;
                                continue;
                            }

                            // The page size decides below whether another page is fetched; a page
                            // of 30 or more keeps paging.
                            int length = jarray.length();

                            for(int i=0;i<length;i++)
                            {
                                String locationName = "";
                                String modified = "";
                                String _rev = "";
                                String SOURCE = "";
                                String _id = "";
                                String created = "";
                                String owner = "";
                                String longitude = "";
                                String latitude = "";
                                String contentClass = "";
                                String _attachments = "";
                                boolean deleted = false;
                                String links = "";
                                String attributeName = "";
                                String type = "";
                                String ExtendedTypeName = "";
                                String values = "";
                                String objVal = "";
                                String MWEditAccess = "";
                                String MWViewAccess = "";
                                // Each record is written as synced unless it is a driver
                                // information record that needed the added Driver License State
                                // field, which sets this to "0".
                                String synced = "1";
                                // Starts at 1 and grows by one per field key, so after the key
                                // loop it is one more than the number of field descriptions in the
                                // record.
                                int position = 1;

                                try
                                {
                                    ArrayList<Field> downloadedFields = new ArrayList<>();
                                    // getJSONObject throws when the element is not an object, and
                                    // the catch at the end of this loop then drops just this
                                    // record.
                                    mainJsonObject = jarray.getJSONObject(i);
                                    keys = mainJsonObject.keys();
                                    downloadedFields.clear();

                                    boolean delete = false;
                                    // deleted may come as a boolean or as text. getBoolean accepts
                                    // true and false values; anything else falls back to comparing
                                    // its string form with "1", so "1" and 1 count as deleted and
                                    // "0" does not.
                                    if(mainJsonObject.has("deleted")) {
                                        try {
                                            delete = mainJsonObject.getBoolean("deleted");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            delete = mainJsonObject.getString("deleted").equals("1");
                                        }
                                    }

                                    // Deleted records are not written. They only advance skip and
                                    // the count, and their attachments are not queued because
                                    // _attachments stays empty.
                                    if(!delete) {
                                        boolean isVehicleStatusExists = false;
                                        boolean isShipperExists = false;
                                        boolean isCommoditiesExists = false;
                                        boolean isDocumentsExists = false;
                                        boolean isDriverLicenseStateExists = false;

                                        // Vehicle records are checked through a Gson copy before
                                        // any field is read. One that fails isValidJsonData is
                                        // logged with its _id, counted and skipped, and skip still
                                        // moves past it. A record without contentClass throws here
                                        // and is dropped by the catch below.
                                        if(mainJsonObject.getString("contentClass").equals("Vehicle")) {
                                            JsonObject expect = (JsonObject) new JsonParser().parse(mainJsonObject.toString());
                                            boolean valid = appUtil.isValidJsonData(expect);
                                            if(!valid) {
                                                LoggerFactory.getLogger("BB_LOGS").info("     Corrupt vehicle record found [Data Download] " + mainJsonObject.getString("_id"));
                                                entries++;
                                                skip++;
                                                myHandler.post(updateRunnable);
                                                continue;
                                            }
                                        }

                                        // Walks the top-level keys. Known record columns are
                                        // copied, deleted is taken from the check above, and every
                                        // other key is read as one field description.
                                        while(keys.hasNext())
                                        {
                                            String key = keys.next();

                                            // getString returns each value as text, so field
                                            // descriptions arrive here as JSON text to be parsed
                                            // below.
                                            String output = mainJsonObject.getString(key);

                                            // Single quotes are doubled in every copied column, as
                                            // in an SQL string literal.
                                            if(key.equals("locationName")) {
                                                output = output.replaceAll("'", "''");
                                                locationName = output;
                                            } else if(key.equals("modified")) {
                                                output = output.replaceAll("'", "''");
                                                modified = output;
                                            } else if(key.equals("_rev")) {
                                                output = output.replaceAll("'", "''");
                                                _rev = output;
                                            } else if(key.equals("source")) {
                                                output = output.replaceAll("'", "''");
                                                SOURCE = output;
                                            } else if(key.equals("_id")) {
                                                output = output.replaceAll("'", "''");
                                                _id = output;
                                                // skip advances once for each record that carries an
                                                // _id, which is what moves the next page's offset; a
                                                // record without _id does not advance it.
                                                skip++;
                                            } else if(key.equals("created")) {
                                                output = output.replaceAll("'", "''");
                                                created = output;
                                            } else if(key.equals("owner")) {
                                                output = output.replaceAll("'", "''");
                                                owner = output;
                                            } else if(key.equals("longitude")) {
                                                output = output.replaceAll("'", "''");
                                                longitude = output;
                                            } else if(key.equals("latitude")) {
                                                output = output.replaceAll("'", "''");
                                                latitude = output;
                                            } else if(key.equals("contentClass")) {
                                                output = output.replaceAll("'", "''");
                                                contentClass = output;
                                            } else if(key.equals("_attachments")) {
                                                output = output.replaceAll("'", "''");
                                                _attachments = output;
                                            } else if(key.equals("links")) {
                                                output = output.replaceAll("'", "''");
                                                links = output;
                                            } else if(key.equals("MWEditAccess"))
                                                MWEditAccess = output.replaceAll("'", "''");
                                            else if(key.equals("MWViewAccess"))
                                                MWViewAccess = output.replaceAll("'", "''");
                                            else if(key.equals("deleted")) {
                                                // Inside this branch delete is false, so every
                                                // written record carries deleted 0.
                                                deleted = delete;
                                            } else {
                                                // Any other key is taken as a field whose value is a
                                                // JSON object with attributeName, type,
                                                // extendedTypeName, value and position. A value that
                                                // is not a JSON object throws, and the catch below
                                                // drops the rest of the record.
                                                position = position + 1;
                                                output = output.replaceAll("'", "''");
                                                // The doubled quotes stay in the parsed text, so
                                                // attributeName and objVal below carry '' wherever
                                                // the server sent '.
                                                metaJsonObject = new JSONObject(output);

                                                metaKeys = metaJsonObject.keys();
                                                // Reset for each field. attributeName, type and
                                                // ExtendedTypeName are not reset, so a description
                                                // missing one of them keeps the previous field's
                                                // value.
                                                values = "";
                                                objVal = "";

                                                while( metaKeys.hasNext() ){

                                                    String metakey = metaKeys.next();

                                                    if(metakey.equals("attributeName")) {
                                                        attributeName = metaJsonObject.getString(metakey);
                                                    }
                                                    if(metakey.equals("type")) {
                                                        type = metaJsonObject.getString(metakey);
                                                    }
                                                    if(metakey.equals("extendedTypeName")) {
                                                        ExtendedTypeName = metaJsonObject.getString(metakey);
                                                    }
                                                    if(metakey.equals("value")) {
                                                        objVal = metaJsonObject.getString(metakey);
                                                    }

                                                }
                                                // A substring test on the whole description text
                                                // selects objVal, with spaces turned to underscores;
                                                // for example, "Main Office" becomes "Main_Office".
                                                // Date and time and Time Zone values get their
                                                // spaces back below.
                                                values = metaJsonObject.toString().contains("value")?objVal.replace(" ", "_"):"";

                                                // These flags record which required fields the
                                                // server sent, so the synthetic fields below are
                                                // added only when absent. Status is flagged for both
                                                // Vehicle and Load, but only the Vehicle check reads
                                                // it.
                                                if(contentClass.equals("Vehicle") && attributeName.equals("Status"))
                                                    isVehicleStatusExists = true;
                                                if(contentClass.equals("Load")) {
                                                    if(attributeName.equals("Status"))
                                                        isVehicleStatusExists = true;
                                                    else if(attributeName.equals("Shipper"))
                                                        isShipperExists = true;
                                                    else if(attributeName.equals("Commodities"))
                                                        isCommoditiesExists = true;
                                                    else if(attributeName.equals("Documents"))
                                                        isDocumentsExists = true;
                                                } else if(contentClass.equals("IDDLDriverInformation")) {
                                                    if(attributeName.equals("Driver License State"))
                                                        isDriverLicenseStateExists = true;
                                                }

                                                // Looks up the stored default field of this name for
                                                // the current table.
                                                String query = "SELECT extendedtype, Removable, IsDefault, isSticky FROM DefaultFields WHERE Activities = ? AND name = ?";

                                                // The metadata text had its quotes doubled above, so undo that for the bound name
                                                String[] queryArgs = { SERVER_TABLE, attributeName.replace(" ", "_").replace("''", "'") };
                                                // A fresh cursor sits before its first row, so
                                                // isFirst() is false and every field gets the fixed
                                                // flags "1", "0", "0", which leave DefaultFields as
                                                // it is. A stored sticky row's own flags would make
                                                // createOrModifyTable insert that row again.
                                                Cursor edt = dbAdapter.rawQuery(query, queryArgs);

                                                Field fld;

                                                if(edt.isFirst()){

                                                    if(contentClass.equals("IDDLDriverInformation") && attributeName.equals("Time Zone")) {
                                                        if(objVal.equals(""))
                                                            setSetting("ZoneID", DateTimeZone.getDefault().getID());
                                                        else
                                                            setSetting("ZoneID", objVal);
                                                    }

                                                    // Date and time values keep their original spacing
                                                    if(ExtendedTypeName.equals("Date and time") && metaJsonObject.toString().contains("value")) {
                                                        values = objVal;
                                                    }
                                                    fld = new Field(attributeName.replace(" ", "_").replace("%23", "#"), type.replace(" ", "_"), ExtendedTypeName.replace(" ", "_"), values, edt.getString(edt.getColumnIndex("Removable")), edt.getString(edt.getColumnIndex("isSticky")), edt.getString(edt.getColumnIndex("IsDefault")));
                                                } else {

                                                    // Here any Date and time field takes objVal as is,
                                                    // which is "" when its description has no value key.
                                                    if(ExtendedTypeName.equals("Date and time")) {
                                                        values = objVal;
                                                    }

                                                    // Applies to a Time Zone field of any table. The
                                                    // ZoneID setting gets the server value, or the
                                                    // device's default zone ID when that is empty, and
                                                    // the field keeps the value with its spaces.
                                                    if(attributeName.equals("Time Zone")) {
                                                        if(objVal.equals(""))
                                                            setSetting("ZoneID", DateTimeZone.getDefault().getID());
                                                        else
                                                            setSetting("ZoneID", objVal);
                                                        values = objVal;
                                                    } else if(attributeName.equals("Default Ruleset")) {
                                                        String appName = getAppName();
                                                        if(objVal == null || objVal.equals("")) {
                                                            switch(appName) {
                                                                case "iDDL USA":
                                                                    setSetting("rulename", "US Standard - 7/60 Rule");
                                                                    setSetting("rule", "us_standard");
                                                                    break;
                                                                case "iDDL Canada":
                                                                case "iDDL Driver 2":
                                                                    setSetting("rulename", "Canada Cycle 1 - 7/70 Rule");
                                                                    setSetting("rule", "canada_standard");
                                                                    break;
                                                                case "iDDL Mexico":
                                                                case "iDDL Driver 3":
                                                                    setSetting("rulename", "Mexico DayShift - 7/54 Rule");
                                                                    setSetting("rule", "mexico_dayshift");
                                                                    break;
                                                                case "iDDL OilField":
                                                                case "iDDL Driver 4":
                                                                    setSetting("rulename", "Canada Oil Field - 24/294 Rule");
                                                                    setSetting("rule", "canada_oilfieldexception");
                                                                    break;
                                                                case "iDDL Australia":
                                                                    setSetting("rulename", "BFM Driver - 7/84 Rule");
                                                                    setSetting("rule", "bfm_driver");
                                                                    break;
                                                                case "iDDL Bus":
                                                                    setSetting("rulename", "Passenger - 7/60 Rule");
                                                                    setSetting("rule", "passenger");
                                                                    break;
                                                                default:
                                                                    setSetting("rulename", "US Standard - 7/60 Rule");
                                                                    setSetting("rule", "us_standard");
                                                                    break;
                                                            }
                                                        } else {
                                                            setSetting("rulename", objVal);
                                                            if(rulesMap.containsKey(objVal)) {
                                                                setSetting("rule", rulesMap.get(objVal));
                                                            }
                                                        }
                                                    }

                                                    // The constructor takes name, type, extended type
                                                    // and value, then Removable, isSticky and IsDefault,
                                                    // in the same order as the branch above. Spaces in
                                                    // names become underscores, and "%23" becomes "#".
                                                    fld = new Field(attributeName.replace(" ", "_").replace("%23", "#"), type.replace(" ", "_"), ExtendedTypeName.replace(" ", "_"), values, "1", "0", "0");
                                                }

                                                // The field's order comes from the description's
                                                // position; a description without position throws
                                                // and drops the record.
                                                fld.position = metaJsonObject.getInt("position");
                                                downloadedFields.add(fld);
                                                edt.close();
                                            }
                                        }

                                        // A Vehicle record without a Status field gets one with
                                        // value "1" at position 11. Its flags differ from
                                        // downloaded fields: Removable is "0", and isSticky and
                                        // IsDefault are "1".
                                        if(contentClass.equals("Vehicle") && !isVehicleStatusExists) {
                                            Field fld = new Field("Status", "NUMBER","Boolean", "1", "0", "1", "1");
                                            fld.position = 11;
                                            downloadedFields.add(fld);
                                        } else if(contentClass.equals("Load")) {
                                            if(!isShipperExists) {
                                                Field fld = new Field("Shipper", "STRING","Text", "", "0", "1", "1");
                                                // All three Load additions share one position, one
                                                // past the counter. For example, a Load with 5 field
                                                // keys leaves position at 6, so each missing field
                                                // gets 7.
                                                fld.position = position + 1;
                                                downloadedFields.add(fld);
                                            }
                                            if(!isCommoditiesExists) {
                                                Field fld = new Field("Commodities", "STRING","Memo", "", "0", "1", "1");
                                                fld.position = position + 1;
                                                downloadedFields.add(fld);
                                            }
                                            if(!isDocumentsExists) {
                                                Field fld = new Field("Documents", "STRING","Text", "", "0", "1", "1");
                                                fld.position = position + 1;
                                                downloadedFields.add(fld);
                                            }
                                        } else if(contentClass.equals("IDDLDriverInformation") && !isDriverLicenseStateExists) {
                                            // A driver information record lacking Driver License
                                            // State is written with sync status "0", together with
                                            // an empty field of that name.
                                            synced = "0";
                                            Field fld = new Field("Driver License State", "STRING","Text", "", "0", "1", "1");
                                            fld.position = position + 1;
                                            downloadedFields.add(fld);
                                        }

                                        // Each record is written on its own new thread, and this
                                        // loop waits for that thread. The join in the starter
                                        // thread therefore covers these writes.
                                        if(contentClass != null && !contentClass.equals("")) {
                                            // The operation argument is "new" for every record,
                                            // and RecordCreatorThread passes "new" itself in any
                                            // case.
                                            Thread thread = new Thread(new RecordCreatorThread(contentClass, downloadedFields, owner, SOURCE, _id, "new", locationName, modified, _rev, created, longitude, latitude, synced, _attachments, links, deleted ? 1 : 0, MWEditAccess, MWViewAccess, distance, direction));
                                            thread.start();
                                            thread.join();
                                        }
                                    } else {
                                        // A deleted record still advances skip, so deleted records
                                        // count toward the next page's offset.
                                        skip++;
                                    }

                                    // Written, unwritten and invalid records are all counted and
                                    // shown, before their attachments are queued.
                                    entries++;
                                    myHandler.post(updateRunnable);

                                    // _attachments is a JSON object keyed by file name. Each entry
                                    // becomes one AttachmentInfo carrying the record's _id and its
                                    // content_type, appended to the shared
                                    // AttachmentService.attachmentList. An entry without
                                    // content_type throws and ends queuing for this record, whose
                                    // data is already written.
                                    if(_attachments.length() != 0){

                                        JSONObject obj = new JSONObject(_attachments);

                                        Iterator keys = obj.keys();

                                        while(keys.hasNext()){
                                            AttachmentInfo attachment_info = new AttachmentInfo();

                                            String jsonKey = keys.next().toString();
                                            attachment_info.setRecordUuid(_id);
                                            attachment_info.setFilename(jsonKey);

                                            String data = obj.getString(jsonKey);
                                            JSONObject dataObj = new JSONObject(data);
                                            String contentType = dataObj.getString("content_type");
                                            attachment_info.setContentType(contentType);
                                            AttachmentService.attachmentList.add(attachment_info);
                                        }
                                    }
                                }

                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            // Written after each page that parsed, so any later run fetches only
                            // the last two minutes of this table. The stored text is the window
                            // start in DateTime's default string form, and only whether it is
                            // non-empty is checked at the start.
                            setSetting("dateAfter" + SERVER_TABLE, today.toString());
                            // Fewer than 30 records ends paging. For example, a first page of 45
                            // records moves skip to 45, and the next request asks for 30 records
                            // from offset 45.
                            if(length<30)
                            {
                                continues = false;
                                skip=0;
                            }
                            else if(skip <= pageStart)
                            {
                                // The page did not advance the skip offset
                                continues = false;
                            }
                        }
        			}

        			/*INSERT LAST MAIN RESET RECORD FOR FIRST SYNC (DRIVER LOGIN)*/
        			if(!previousMainReset.equals("")) {

                        // previousMainReset here is the static field, since the per-table local is
                        // out of scope. A value without Z is parsed as a local date and time and
                        // printed again with milliseconds and a literal Z. Both formats use the
                        // default time zone, so the clock reading is kept and, for a value without
                        // milliseconds, ".000Z" is appended. A parse failure ends the run through
                        // the catch below.
                        if(!previousMainReset.contains("Z")) {
                            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            Date date2 = outputDateFormat.parse(previousMainReset);

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                            previousMainReset = formatter.format(date2);
                        }

                        // Stored only when the static value is non-empty; because the field is
                        // static, the value may remain from an earlier run in the same process.
                        setSetting("previousMainReset", previousMainReset);
                    }

        		}
        		catch(Exception ex)
        		{
        			// Any exception not caught per record, such as a bad main-reset reply or date,
        			// ends the whole download here; the navigating thread still proceeds once its
        			// join returns.
        			ex.printStackTrace();
        		}
        	}
        };

        // Starts the loader and waits for it, so the screen choice below sees the tables as the
        // download left them, whether it completed or stopped on an error.
        new Thread()
        {
	        public void run()
	        {
	        	thread.start();
	        	try {
                    // If this thread is interrupted, navigation goes ahead without waiting for the
                    // loader to end.
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

	        	String CarrierName = "";
	        	String PhoneNumber = "";
	        	String Carrier = "";
	        	String MainOfficeAddress = "";
	        	String HomeTerminal = "";
	        	String CoDriver = "";
	        	String attachments = "";
				String DriverUuid = "";

	        	// Reads the earliest-created driver information row; if the table or the row is
	        	// missing, DriverUuid and attachments stay "".
	        	if(checkTable("IDDLDriverInformation")) {
					Cursor cursor = dbAdapter.rawQuery("SELECT uuid, ifnull([Name],''), ifnull([Phone_Number],''), ifnull([Carrier],''), ifnull([Main_Office_Address],''),ifnull([Home_Terminal],''), ifnull([Co-Driver],''), ifnull([attachments],''), ifnull([Country],''), ifnull([Postal_Code],''), ifnull([State],''), ifnull([Carrier_Registration_ID],'')  FROM IDDLDriverInformation ORDER BY created asc LIMIT 1", null);
					// With no rows, moveToFirst returns false and the count check below skips
					// every getString call.
					cursor.moveToFirst();

					if (cursor.getCount()>0) {
						DriverUuid = cursor.getString(0);
						CarrierName = cursor.getString(1);
						PhoneNumber = cursor.getString(2);
						Carrier = cursor.getString(3);
						MainOfficeAddress = cursor.getString(4);
						HomeTerminal = cursor.getString(5);
						CoDriver = cursor.getString(6);
						attachments = cursor.getString(7);
						String Country = cursor.getString(8);
						String Postal_Code = cursor.getString(9);
						String State = cursor.getString(10);
						String RegistrationId = cursor.getString(11);
					}
					cursor.close();
				}

				Log.d("INFORMATION", Carrier + " " + CarrierName + " " + MainOfficeAddress + " " + HomeTerminal + " " + CoDriver);

				// The stored status decides the next screen. "pending" goes to SignUpVerify with
				// the credentials. Otherwise a driver without attachments goes to
				// DriverSignatureActivity, and only a driver with attachments reaches
				// beforeMainScreen and the main screen. finish() removes this loader from the back
				// stack in each case.
				if(status.equals("pending")) {
					Intent i = new Intent(context, SignUpVerify.class);
					i.putExtra("UUID", DriverUuid);
					i.putExtra("MissingSignature", "true");
					i.putExtra("DriverEmailId", email);
					i.putExtra("DriverPassword", password);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else {
					// An empty attachments column, including the case of no driver row at all, is
					// treated as a missing signature.
					if (attachments.equals("")) {
						Intent i = new Intent(context, DriverSignatureActivity.class);
						i.putExtra("UUID", DriverUuid);
						i.putExtra("MissingSignature", "true");
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
					else {
						beforeMainScreen(context);

						Intent i = new Intent(context, MainFragmentActivity.class);
						i.putExtra("more", "");
						// Passes the uuid this activity received, not the driver row's uuid that
						// the other screens get.
						i.putExtra("UUID", uuid);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				}

                // Runs after the next screen has been started, still on this background thread.
                SharedPrefUtil.setBoolean(context, "defaultSliderValue", appUtil.is160KmRulesetEnabled());

	        }
        }.start();
    }

    /**
     * What the first session needs before the main screen opens, from here or from the
     * signature screen: alert dialogs on, the chart date, the alerts worker.
     */
    static void beforeMainScreen(Context context) {
		ApplicationUtil appUtil = new ApplicationUtil(context);
		appUtil.setSetting(context, "ShowAlertDialogs","true");

		// Set Rodschart date if it is not set
		String dateStored = appUtil.getSetting(context, "pagedates", "");
		// An empty pagedates setting means no chart date has been chosen yet, so one is set; an
		// existing date is kept.
		if(dateStored.equals("")) {
			appUtil.setRodsChartDate();
		}

        AlertsCalculationService.stopAlertWorker();

        // Alerts are recalculated every 15 minutes, the shortest periodic interval WorkManager
        // allows, and REPLACE under the unique name keeps a single schedule.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                AlertsCalculationService.class,
                15, // repeatInterval (the period cycle)
                TimeUnit.MINUTES) // repeatIntervalTimeUnit (2nd parameter)
                .addTag("AlertsCalculationService")
                .build();

        WorkManager.getInstance().enqueueUniquePeriodicWork(
                "AlertsCalculationService",
                ExistingPeriodicWorkPolicy.REPLACE, // Overwrites scheduled periodic work
                request
        );
    }

    /**
     * Resets setting_Auto_Unassign to "0" each time this activity is created.
     */
    private void initializeSettings() {
        setSetting("setting_Auto_Unassign", "0");
    }

    /**
	 * Lifecycle function
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Posted from the loader thread after each record and on page failures; going through
	 * myHandler keeps the TextView updates on the main thread.
	 */
	final Runnable updateRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			updateUI();
		}
	};
	
	/**
	 * Shows the current table and the running count; any exception is printed and swallowed.
	 */
	private void updateUI()
	{
		try
		{
			service.setText(SERVER_TABLE);
			entCount.setText(entries + " entries so far");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		//Nothing here, the back button is disabled
	}

	/**
	 * Carries one record's columns and fields to a separate thread that writes them. The loader
	 * starts and joins each one, so only one record at a time is written from that loop.
	 */
	class RecordCreatorThread implements Runnable
	{
		String locationName = null;
		String modified = null;
		String _rev = null;
		String SOURCE = null;
		String recordUuid = null;
		String created = null;
		String owner = null;
		String longitude = null;
		String latitude = null;
		String contentClass = null;
		String attachment = "";
		String links = "";
		String attributeName = "";
		String type = "";
		String ExtendedTypeName = "";
		String values = "";
		String objVal = "";
		String MWEditAccess = "";
		String MWViewAccess = "";
        String synced = "1";
        String direction = "";
        String distance = "";
		int deleted = 0;

		ArrayList<Field> downloadedFields = new ArrayList<>();

		/**
		 * Keeps the values as given, apart from the operation argument, which is not stored;
		 * deleted arrives as 1 or 0.
		 */
		public RecordCreatorThread(String ContentClass, ArrayList<Field> downloaded_fields, String Owner, String source, String recordUuid, String operation, String LocationName, String Modified, String rev, String Created, String Longitude, String Latitude, String syncStatus, String Attachment, String Links, int deleted, String MWEditAccess, String MWViewAccess, String dist, String direction)
		{
			this.contentClass = ContentClass;
			this.downloadedFields = downloaded_fields;
			this.owner = Owner;
			this.SOURCE = source;
			this.recordUuid = recordUuid;
			this.locationName = LocationName;
			this.modified = Modified;
			this._rev = rev;
			this.created = Created;
			this.longitude = Longitude;
			this.latitude = Latitude;
			this.synced = syncStatus;
			this.attachment = Attachment;
			this.links = Links;
			this.deleted = deleted;
			this.MWEditAccess = MWEditAccess;
			this.MWViewAccess = MWViewAccess;
            this.distance = dist;
            this.direction = direction;
		}

		@Override
		public void run()
		{
			// Writes the record through createOrModifyTable, always with the operation "new".
			createOrModifyTable(contentClass, downloadedFields, owner, SOURCE, recordUuid, "new", locationName, modified, _rev, created, longitude, latitude, synced, attachment, links, deleted, MWEditAccess, MWViewAccess, distance, direction);

            // After a Settings record is written, the general and ELD settings are both reloaded
            // from the database before the loader moves to the next record.
            if(contentClass.equals("Settings")) {
                appUtil.getSettingsFromDatabase();
                appUtil.getELDSettingsFromDatabase();
            }
		}

	}
}
