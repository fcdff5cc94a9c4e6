/*
 * Runnable that pulls server content into the local database and refreshes the UI. run shows
 * notification 1 and quits early when GlobalData.appvisibility is 0, ELD is not "true" and
 * syncflag is "false". Otherwise, with stored credentials, it checks the subscription, stores the
 * admin list, then for each table pages through the Retrofit getContent endpoint in pages of 20,
 * with callDownloadApi parsing each page, saving the table's next dateAfter and broadcasting
 * "fragmentupdater" updates through notifyPostCallActions. It ends with getEOBR, which sets
 * ELD_Text from recent History entries. SERVER_TABLE and lastSynchDate are set by run's table loop
 * and read by callDownloadApi, so that method only works inside the loop.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lorvatix.util.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CreateOrModifyRecordFromJSON;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DownloadDataComponent implements Runnable {

    /**
     * Start time of the current table's pass, taken just before its paging begins; callDownloadApi
     * saves it as that table's next dateAfter.
     */
    private DateTime lastSynchDate;
    IDDLDbAdapter dbAdapter;
    String posturl;
    String source;
    String password;
    String posturl1;
    Context context;
    /**
     * Table currently being paged, shared by run, callDownloadApi and notifyPostCallActions.
     */
    private String SERVER_TABLE="";
    ApplicationUtil appUtil;

    /**
     * Tables are synced one after another in this order.
     */
    private String tables[] = {"Vehicle", "DriverLog", "IDDLInspection", "IDDLDriverInformation", "IFTA", "Load",
            "History", "Telemetry", "Expense", "Activity", "Contact", "Settings", "GEOFence"};

    public DownloadDataComponent(Context context){
        this.context=context;
        dbAdapter = IDDLDbAdapter.getInstance(context);
        appUtil=new ApplicationUtil(context);

    }

    @Override
    public void run() {
        Common.showNotification(context, 1);
        source = appUtil.getSetting(context, "SOURCE", "");
        password = appUtil.getSetting(context, "PASSWORD", "");

        // All three conditions must hold for the sync to stop; any one of them failing lets it
        // continue.
        if(GlobalData.appvisibility==0&& !appUtil.getSetting(context,"ELD", "false").equals("true")
                &&appUtil.getSetting(context, "syncflag","false").equals("false")){
            Log.d("download service","stopped");
            Common.cancelNotification(context, 1);
            return;
        }
        // Without both credentials only the notification is cancelled and nothing is downloaded.
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(password)){
            Log.d("Download Service","Download Service Running");
            new CommonData(context).checkSubscription();

            try {
                //Admin List
                String result = new Common().callGetService(source, password, "adminList", context);
                System.out.println("Admin List JSON >>>" + result);

                // A null or empty result leaves AdminList untouched, while "[]" clears it.
                if(!TextUtils.isEmpty(result)){
                    JSONArray jsonArray = new JSONArray(result);
                    if(jsonArray.length() > 0){
                        SharedPrefUtil.setSetting(context, "AdminList", result);
                    } else
                        SharedPrefUtil.setSetting(context, "AdminList", "");

                    // If several entries carry "recent", the last one's owner is kept; an entry
                    // without "owner" throws and ends the loop through the catch below.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("recent"))
                            SharedPrefUtil.setSetting(context, "AdminOwner", jsonObject.getString("owner"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i("     Exception: SyncTimer [Admin List] " + e.getMessage());
            }

            try{
                String distance = appUtil.getSetting(context,"LocationDistance", "0.0");
                String direction = appUtil.getSetting(context,"LocationDirection", "0.0");


                // 'Z' is a literal here; the GMT DateTimes below are printed in GMT, so the text
                // shows UTC time.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                ApiInterface service = BackgroundServiceGenerator.getInstance(context).createService(ApiInterface.class, source, password);


                CreateOrModifyRecordFromJSON cud = new CreateOrModifyRecordFromJSON(context);
                for(String tableName : tables){
                    SERVER_TABLE=tableName;
                    if(SERVER_TABLE.equals("Telemetry"))SharedPrefUtil.removeSetting(context, "BroadcastOrigin");
                    // On a table's first sync dateAfter is two minutes before now, for example a
                    // start of 10:00:00.000 GMT gives "…T09:58:00.000Z"; later syncs use the
                    // stored value instead.
                    lastSynchDate=new DateTime(DateTimeZone.forID("GMT"));
                    DateTime dt1 = lastSynchDate.minusMinutes(2);
                    String dateAfter=formatter.print(dt1);
                    // The stored value is lastSynchDate.toString(), written only after a
                    // successful page, and parsed back in GMT here.
                    if(!(appUtil.getSetting(context, "dateAfter"+ SERVER_TABLE, "")).equals("")){
                        dateAfter=formatter.print(new DateTime(appUtil.getSetting(context, "dateAfter"+ SERVER_TABLE, ""),DateTimeZone.forID("GMT")));
                    }
                    try {
                        Map<String, String> queries = new HashMap<>();
                        queries.put("contentClass", SERVER_TABLE);
                        queries.put("ignoreSource", "true");
                        queries.put("includeSharedContent", "true");
                        queries.put("initialLoad", "false");
                        queries.put("dateAfter", dateAfter);

                        // The first request carries no skip; later ones carry 20, 40 and so on. A
                        // table with 45 new records takes pages of 20, 20 and 5, and the short
                        // third page ends the loop; with exactly 40 a third, empty page is needed
                        // to stop.
                        int limit = 20;
                        int skip = 0;
                        boolean loadMoreData = true;

                        // Page through the table until a page comes back short
                        while (loadMoreData){
                            queries.put("limit", String.valueOf(limit));
                            // A failed call also returns false, so an error ends paging for this
                            // table.
                            loadMoreData = callDownloadApi(service, queries, distance, direction, limit, cud);

                            skip = skip + limit;
                            queries.put("skip", String.valueOf(skip));
                        }
                    } catch (Exception e) {
                        // An exception for one table is printed and the loop moves on to the next
                        // table.
                        e.printStackTrace();
                    }

                }
                // Runs after the table pass even if some tables failed.
                getEOBR();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // AfterLogin is removed only after every table, so notifyPostCallActions still sees
            // "login" during the pass.
            SharedPrefUtil.removeSetting(context, "AfterLogin");
            Common.cancelNotification(context, 1);
        } else {
            Common.cancelNotification(context, 1);
        }
    }

    private boolean callDownloadApi(ApiInterface service, Map<String, String> queries, String distance, String direction, int limit, CreateOrModifyRecordFromJSON cud){
        boolean isLoadMoreData = false;

        Call<JsonArray> call = service.getContent(queries);
        try {
            // execute() blocks for the network call, so run has to be on a background thread;
            // Android forbids network access on the main thread.
            Response<JsonArray> response = call.execute();
            if (response.isSuccessful()) {
                try {
                    System.out.println("***************** Request Url = "+response.raw().request().url());

                    JsonParser parser = new JsonParser();

                    String responseStr = response.body() != null ? response.body().toString() : null;
                    // A null body makes requireNonNull throw; the catch below skips parsing and
                    // the method returns false.
                    JsonArray responseArray = parser.parse(Objects.requireNonNull(responseStr)).getAsJsonArray();
                    // A full page means more rows may follow; anything shorter ends the table's
                    // paging.
                    if(responseArray.size() == limit)
                        isLoadMoreData = true;

                    appUtil.parseResponseData(context, cud, responseArray, SERVER_TABLE, password, distance, direction);

                    if(SERVER_TABLE.equals("Settings")){
                        appUtil.getSettingsFromDatabase();
                        appUtil.getELDSettingsFromDatabase();
                    }
                    // The next dateAfter is the time taken before paging began, not the two-minute
                    // earlier default.
                    appUtil.setSetting(context,"dateAfter"+SERVER_TABLE,lastSynchDate.toString());

                    boolean flag=false;
                    if (response.body()!=null){
                        flag = true;
                    }
                    notifyPostCallActions(SERVER_TABLE, flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    System.out.println("Response Code = " + response.code());
                    System.out.println("Response Url = " + response.raw().request().url());
                    System.out.println("Response ErrorBody = " + (response.errorBody() != null ? response.errorBody().string() : null));
                } catch (Exception e){
                    e.printStackTrace();
                }

                // A failed response sends false, which broadcasts nothing.
                notifyPostCallActions(SERVER_TABLE, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isLoadMoreData;
    }

    /**
     * The first matching branch wins: DriverLog sends "reloadChart" only when it is the
     * CurrentView; any other table that is the CurrentView sends "data"; otherwise a pending
     * SignUpVerify sends "data"; otherwise Settings sends "UpdateSettings" and reloads the
     * settings. So Settings with CurrentView "Settings" sends "data", not "UpdateSettings".
     */
    private void notifyPostCallActions(String serverTable, boolean isServerData){
        try{
            Intent intent1 = new Intent("fragmentupdater");
            if(isServerData){
                if(serverTable.equals("DriverLog")){
                    if((SharedPrefUtil.getSetting(context, "AfterLogin", "")).equals("login")){
                        SharedPrefUtil.setSetting(context, "BroadcastOrigin", "DownloadDataActivity");
                    }
                    if(serverTable.equals(appUtil.getSetting(context, "CurrentView", ""))){
                        //Lets Update it
                        intent1.putExtra("key", "reloadChart");
                        context.getApplicationContext().sendBroadcast(intent1);
                    }
                } else if(serverTable.equals(appUtil.getSetting(context, "CurrentView", ""))){
                    //Lets Update it
                    intent1.putExtra("key", "data");
                    context.getApplicationContext().sendBroadcast(intent1);
                } else if(appUtil.getSetting(context, "SignUpVerify", "").equals("true")){
                    //Refresh the view while sign-up verification is pending
                    intent1.putExtra("key", "data");
                    context.getApplicationContext().sendBroadcast(intent1);
                } else if(serverTable.equals("Settings")){
                    intent1.putExtra("key", "UpdateSettings");
                    context.getApplicationContext().sendBroadcast(intent1);
                    appUtil.getSettingsFromDatabase();
                    appUtil.getELDSettingsFromDatabase();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the response body with its lines joined without separators, for example "[" and "]"
     * become "[]", or null on a non-200 status or any exception.
     */
    private String callService(String username, String password, String filter) {
        HttpURLConnection connection;
        String ret = null;

        try {
            //Connect
            connection = (HttpURLConnection) ((new URL(ConnectionUtil.getWebServiceBaseUrl(context) + filter).openConnection()));
            String auth = username + ":" + password;
            // NO_WRAP keeps the encoded credentials on one line so the header value has no line
            // breaks.
            connection.setRequestProperty("Authorization", "basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
            if (200 == connection.getResponseCode()) {
                // Let's read the response
                StringBuilder lines = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.append(line);
                }
                ret = lines.toString();
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private void getEOBR() {
        String username = appUtil.getSetting(context, "SOURCE", "");
        String password=appUtil.getSetting(context, "PASSWORD", "");
        DateTime now = new DateTime();
        DateTime dateTime = now.minusMinutes(30);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateTimeZone timeZone = DateTimeZone.getDefault();
        // Subtracting the zone offset and printing in the default zone yields UTC wall time: at
        // UTC+2, a local 12:00 prints as "…T10:00:00.000Z".
        long fromDateTimeMillis = timeZone.convertLocalToUTC(dateTime.getMillis(), false);
        long toDateTimeMillis = timeZone.convertLocalToUTC(now.getMillis(), false);

        String dateAfter = formatter.print(fromDateTimeMillis);
        String dateBefore = formatter.print(toDateTimeMillis);


        String result = null;
        // Kept when there are no History entries or none is recent.
        String prevAlert = "Electronic Log";
        try {
            result = callService(username, password, "content?contentClass=History&dateAfter=" + dateAfter + "&dateBefore=" + dateBefore + "&ignoreSource=true&includeSharedContent=true&limit=10");
            // ELD_Text falls back to "Electronic Log" when there is no result or an empty array;
            // otherwise it is enabled once any entry is less than 30 minutes old.
            if(result != null && !result.equals("[]")){

                JSONArray historyArray=new JSONArray(result);
                DateTime dt = new DateTime(DateTimeZone.getDefault());
                String alertName = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";

                // At most 10 entries come back; the first one less than 30 minutes old, including
                // one with a future time and so negative minutes, ends the search.
                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject historyObject=historyArray.getJSONObject(i);
                    // Each entry needs a Time object with a value; a missing one throws, and
                    // ELD_Text keeps its previous value.
                    String historyTime = historyObject.getJSONObject("Time").getString("value");
                    DateTime historyDtime = new DateTime(historyTime, DateTimeZone.getDefault());
                    Minutes minutes = Minutes.minutesBetween(historyDtime, dt);
                    int eobrminutes = minutes.getMinutes();
                    if(eobrminutes < 30) {
                        prevAlert = alertName + " Enabled";
                        break;
                    }
                }
            }
            // Written on every successful pass, so a pass with no recent entry resets ELD_Text to
            // "Electronic Log".
            appUtil.setSetting(context, "ELD_Text", prevAlert);
        } catch (Exception e) {
            Log.d("ELD EXCEPTION", "" + e.getMessage());
            e.printStackTrace();
        }
    }
}
