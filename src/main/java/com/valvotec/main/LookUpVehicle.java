/*
 * Shows a picker of vehicle and equipment records taken from the admin vehicle JSON cached on the
 * GlobalData application object. The caller's extras choose the layout mode, the title and an
 * optional type filter. onResume rebuilds the rows each time, labels them by the field the title
 * names, and sorts them by that label. Tapping a free row sends its id back to LookUpActivity and
 * closes this screen. A row marked in use first asks whether to re-check, then CheckInUseAsync
 * fetches the server record and lets the selection through only if the vehicle is no longer busy.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvatix.util.Utils;
import com.google.gson.JsonObject;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.ScreenUtil;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LookUpVehicle extends CommonActivity {

    /**
     * Rows shared by the adapter and the item click listener. Each map holds "id", "type" (the
     * display label, not the vehicle type), "activity" and "isInUse" ("true" or "false"). onResume
     * replaces the list and the adapter together so clicked positions match what is drawn.
     */
    ArrayList<HashMap<String, String>> entriesList;
    ListView listView;
    EntryAdapter adapter;
    Button btn;
    ApplicationUtil appUtil;
    /**
     * Layout mode from the caller, handed back to LookUpActivity or FilterActivity on every exit
     * path.
     */
    String mainLayout = "";
    ArrayList<String> vehicleList = new ArrayList<String>();
    ArrayList<String> vehicleTypeList = new ArrayList<String>();
    /**
     * Selects which record field becomes the row label: "Equipment Number", "License Plate", "Vin
     * Number" or "ELD ID". Any other value leaves labels empty.
     */
    String title = "";
    /**
     * Vehicle type to keep; null, "" and "No Filter" all mean no filtering.
     */
    String filterBy = "";
    Button backdone;
    Context context;
    CustomAlertDialog customDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept as a field so CheckInUseAsync can reach the activity for settings, the progress HUD
        // and new intents.
        context = this;
        System.out.println("LookUpVehicle Start Time = " + new DateTime().getMillis());
        // Extras are read before super.onCreate because the layout mode decides the theme, and
        // setTheme must run before the window is created.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mainLayout = bundle.getString("ActivityLayout");
            vehicleList = bundle.getStringArrayList("VehicleList");
            vehicleTypeList = bundle.getStringArrayList("VehicleTypeList");
            title = bundle.getString("EntriesFor");
            filterBy = bundle.getString("FilterBy");
        }
        // Both branches drop the title bar; requestWindowFeature has to run before setContentView.
        // Only non-"article" layouts also switch to the platform theme.
        if ("article".equals(mainLayout)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTheme(android.R.style.Theme);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE, which onTouchEvent
        // declines.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setContentView(R.layout.mapentries);

        appUtil = new ApplicationUtil(getApplicationContext());

        TextView textView = findViewById(R.id.entriestitle);
        // For the "ELD ID" lookup the header names the device kind from the subscription, e.g.
        // "AOBRD ID" when isAOBRDSubscription is true.
        if (title != null && title.equals("ELD ID")) {
            String resolvedDeviceType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
            textView.setText(resolvedDeviceType + " ID");
        } else
            textView.setText(title);

        Button button = findViewById(R.id.newbtn);
        button.setVisibility(View.INVISIBLE);

        Button button1 = findViewById(R.id.sortbtn);
        button1.setVisibility(View.INVISIBLE);

        Button button3 = findViewById(R.id.filterBtn);
        // The filter button shows the active type, or "All Type" under the same conditions that
        // onResume treats as no filter.
        if (filterBy != null && !filterBy.equals("") && !filterBy.equals("No Filter")) {
            button3.setText(filterBy);
        } else {
            button3.setText("All Type");
        }

        findViewById(R.id.backdone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LookUpVehicle.this, LookUpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ActivityLayout", mainLayout);
                // Index -1 goes back with the layout mode; no vehicle id is attached on this path.
                bundle.putInt("Index", -1);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // The list starts empty here and is filled in onResume, which also replaces this adapter.
        entriesList = new ArrayList<HashMap<String, String>>();
        listView = findViewById(R.id.listview);
        boolean dualPane = findViewById(R.id.article_fragment) != null;

        adapter = new EntryAdapter(getApplicationContext(),
                entriesList, ScreenUtil.getScreenInches(this),
                ScreenUtil.getScreenDPI(this), dualPane);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // "isInUse" is always set by getPortalVehicles, so the lookup cannot return null
                // for these rows.
                if (entriesList.get(position).get("isInUse").equals("true")) {
                    showInUsePopup(entriesList.get(position).get("id"));
                } else {
                    Intent intent = new Intent(LookUpVehicle.this, LookUpActivity.class);
                    // For "ELD ID" the row label is the Black Box Serial, so it also goes out as
                    // BBSelected.
                    if (title != null && title.equals("ELD ID")) {
                        intent.putExtra("SelectedVehicleUuid", entriesList.get(position).get("id"));
                        intent.putExtra("BBSelected", entriesList.get(position).get("type"));
                    } else
                        intent.putExtra("SelectedVehicleUuid", entriesList.get(position).get("id"));
                    intent.putExtra("ActivityLayout", mainLayout);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // Opens the filter screen and finishes this one. The chosen filter comes back only through
        // a fresh launch's "FilterBy" extra.
        findViewById(R.id.filterBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LookUpVehicle.this, FilterActivity.class);
                intent.putExtra("activity", "VehicleLookup");
                intent.putExtra("ActivityLayout", mainLayout);
                intent.putExtra("EntriesFor", title);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Asks whether to re-check a busy row. Yes dismisses the dialog and starts CheckInUseAsync
     * with the record id; No only closes the dialog.
     */
    private void showInUsePopup(String id) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle("Error!!")
                .setMessage("The selected equipment is currently in use by another driver. Do you want to verify the status again?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new CheckInUseAsync().execute(id);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customDialog = builder.create();
        customDialog.show();
    }

    /**
     * Outside touches return false so they are not consumed here and the activity stays open.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Back is swallowed without calling super. The screen is left only through the done button, a
     * row selection or the filter button.
     */
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // Same no-filter test as in onCreate. getPortalVehicles catches its own errors, so a
            // parse failure yields a partial or empty list rather than reaching this catch.
            if (filterBy != null && !filterBy.equals("") && !filterBy.equals("No Filter")) {
                entriesList = getPortalVehicles(title, filterBy);
            } else {
                entriesList = getPortalVehicles(title, "");
            }
        } catch (Exception xx) {
            xx.printStackTrace();
        }
        // A new adapter is built because entriesList now points to a different list object than
        // the one the old adapter holds.
        boolean dualPane = findViewById(R.id.article_fragment) != null;
        adapter = new EntryAdapter(getApplicationContext(),
                entriesList, ScreenUtil.getScreenInches(this),
                ScreenUtil.getScreenDPI(this), dualPane);
        listView.setAdapter(adapter);
        System.out.println("LookUpVehicle End Time = " + new DateTime().getMillis());
    }


    /**
     * Builds rows from the cached admin JSON. Deleted records are skipped, and the type filter
     * applies when type is non-empty. Each kept record is then handled by the first matching
     * branch: restricted non-power unit, record with a "Black Box Serial" key, or unrestricted
     * record. The result is sorted by label, ignoring case. Any exception stops the loop, and the
     * rows built so far are still returned.
     */
    private ArrayList<HashMap<String, String>> getPortalVehicles(String title, String type) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {
            System.out.println("Time before getting vehicles on Lookup View = " + new DateTime().getMillis());
            // The "activity" setting is compared with "IFTA" and the owner setting is matched
            // against each record's MWEditAccess; the setting keys are used exactly as written.
            String activity = getSetting("activity", "");
            String owner = getSetting("OWNER ", "");

            String adminVehicleRecordsJson = ((GlobalData) getApplication()).getAdminVehicleRecordsJson();
            // Restricted when offline or when a subscription comes from another source
            boolean boo = false;
            // boo marks a restricted session. It is true when offline, or when an active AOBRD or
            // ELD subscription came from a source other than "Account Verification" or "Credit
            // Card".
            if (!ConnectionUtil.isConnectedToNetwork(getApplicationContext())) {
                boo = true;
            }
            if (appUtil.isAOBRDSubscription()) {
                if (!(getSetting("AOBRDSubscriptionSource", "").equals("Account Verification") || getSetting("AOBRDSubscriptionSource", "").equals("Credit Card"))) {
                    boo = true;
                }
            }
            if (appUtil.isELDSubscription()) {
                if (!(getSetting("ELDSubscriptionSource", "").equals("Account Verification") || getSetting("ELDSubscriptionSource", "").equals("Credit Card"))) {
                    boo = true;
                }
            }
            // An empty string or "[]" gives no rows at all.
            if (adminVehicleRecordsJson != null && !adminVehicleRecordsJson.equals("") && !adminVehicleRecordsJson.equals("[]")) {
                JSONArray jsonArray = new JSONArray(adminVehicleRecordsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boolean boo1 = false;
                    // "deleted" may be a JSON boolean or a string; the fallback treats only "1" as
                    // deleted. A missing key counts as not deleted.
                    if (jsonObject.has("deleted")) {
                        try {
                            boo1 = jsonObject.getBoolean("deleted");
                        } catch (Exception xx) {
                            xx.printStackTrace();
                            boo1 = jsonObject.getString("deleted").equals("1");
                        }

                    }
                    if (!boo1) {
                        String vehicleType = "";
                        String vehicleId = jsonObject.getString("_id");
                        boolean equipCheck = false;
                        // Only the presence of the key matters here; its value is read later, and
                        // only for the "ELD ID" label.
                        if (jsonObject.has("Black Box Serial")) {
                            equipCheck = true;
                        }
                        String eldStatus = "";
                        if (jsonObject.has("ELD Status")) {
                            if (jsonObject.getJSONObject("ELD Status").has("value"))
                                eldStatus = jsonObject.getJSONObject("ELD Status").getString("value");
                        }
                        if (jsonObject.has("Type")) {
                            if (jsonObject.getJSONObject("Type").has("value"))
                                vehicleType = jsonObject.getJSONObject("Type").getString("value");
                        }
                        // A record is dropped when the session is restricted, activity is "IFTA"
                        // and the type is a non-power unit, or when a filter is set and the type
                        // differs. E.g. offline with activity "IFTA" and a non-power type drops
                        // the record; the same record with another activity reaches the next
                        // branch.
                        if ((!boo || !activity.equals("IFTA") || !appUtil.getNonPowerUnits(null).contains(vehicleType)) && (TextUtils.isEmpty(type) || vehicleType.equals(type))) {
                            // In a restricted session, non-power units are listed without the
                            // in-use check and are never marked in use.
                            if (boo && appUtil.getNonPowerUnits(null).contains(vehicleType)) {
                                String str = "";
                                if (!Utils.isEmpty(title)) {
                                    if (title.equals("Equipment Number")) {
                                        if (jsonObject.has("Name") && jsonObject.getJSONObject("Name").has("value")) {
                                            str = jsonObject.getJSONObject("Name").getString("value");
                                        }
                                    } else if (title.equals("License Plate")) {
                                        if (jsonObject.has("License Plates") && jsonObject.getJSONObject("License Plates").has("value")) {
                                            str = jsonObject.getJSONObject("License Plates").getString("value");
                                        }
                                    } else if (title.equals("Vin Number")) {
                                        if (jsonObject.has("VIN") && jsonObject.getJSONObject("VIN").has("value")) {
                                            str = jsonObject.getJSONObject("VIN").getString("value");
                                        }
                                    } else if (title.equals("ELD ID")) {
                                        if (jsonObject.has("Black Box Serial") && jsonObject.getJSONObject("Black Box Serial").has("value")) {
                                            str = jsonObject.getJSONObject("Black Box Serial").getString("value");
                                        }
                                        // For the "ELD ID" lookup, records without a serial value
                                        // are skipped; the other titles keep records whose label
                                        // stays empty.
                                        if (Utils.isEmpty(str)) {
                                            continue;
                                        }
                                    }
                                }
                                HashMap<String, String> map = new HashMap<>();
                                map.put("id", vehicleId);
                                map.put("type", str);
                                map.put("activity", "VehicleLookUp");
                                map.put("isInUse", "false");
                                list.add(map);
                            } else if (equipCheck) {
                                String editAccess = "";
                                if (jsonObject.has("MWEditAccess")) {
                                    editAccess = jsonObject.getString("MWEditAccess");
                                }
                                if (!editAccess.contains(owner)) {
                                    String str = "";
                                    if (!Utils.isEmpty(title)) {
                                        if (title.equals("Equipment Number")) {
                                            if (jsonObject.has("Name") && jsonObject.getJSONObject("Name").has("value")) {
                                                str = jsonObject.getJSONObject("Name").getString("value");
                                            }
                                        } else if (title.equals("License Plate")) {
                                            if (jsonObject.has("License Plates") && jsonObject.getJSONObject("License Plates").has("value")) {
                                                str = jsonObject.getJSONObject("License Plates").getString("value");
                                            }
                                        } else if (title.equals("Vin Number")) {
                                            if (jsonObject.has("VIN") && jsonObject.getJSONObject("VIN").has("value")) {
                                                str = jsonObject.getJSONObject("VIN").getString("value");
                                            }
                                        } else if (title.equals("ELD ID")) {
                                            if (jsonObject.has("Black Box Serial") && jsonObject.getJSONObject("Black Box Serial").has("value")) {
                                                str = jsonObject.getJSONObject("Black Box Serial").getString("value");
                                            }
                                            if (Utils.isEmpty(str)) {
                                                continue;
                                            }
                                        }
                                    }
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("id", vehicleId);
                                    map.put("type", str);
                                    map.put("activity", "VehicleLookUp");
                                    // Marked in use only when ELD Status is "Driving" and
                                    // MWEditAccess is longer than 36 characters; e.g. "Driving"
                                    // with an empty MWEditAccess gives "false".
                                    String inUseStatus = String.valueOf(eldStatus.equals("Driving") && 36 < editAccess.length());
                                    map.put("isInUse", inUseStatus);
                                    list.add(map);
                                }
                            } else if (!boo) {
                                String str = "";
                                if (!Utils.isEmpty(title)) {
                                    if (title.equals("Equipment Number")) {
                                        if (jsonObject.has("Name") && jsonObject.getJSONObject("Name").has("value")) {
                                            str = jsonObject.getJSONObject("Name").getString("value");
                                        }
                                    } else if (title.equals("License Plate")) {
                                        if (jsonObject.has("License Plates") && jsonObject.getJSONObject("License Plates").has("value")) {
                                            str = jsonObject.getJSONObject("License Plates").getString("value");
                                        }
                                    } else if (title.equals("Vin Number")) {
                                        if (jsonObject.has("VIN") && jsonObject.getJSONObject("VIN").has("value")) {
                                            str = jsonObject.getJSONObject("VIN").getString("value");
                                        }
                                    } else if (title.equals("ELD ID")) {
                                        if (jsonObject.has("Black Box Serial") && jsonObject.getJSONObject("Black Box Serial").has("value")) {
                                            str = jsonObject.getJSONObject("Black Box Serial").getString("value");
                                        }
                                        if (Utils.isEmpty(str)) {
                                            continue;
                                        }
                                    }
                                }
                                HashMap<String, String> map = new HashMap<>();
                                map.put("id", vehicleId);
                                map.put("type", str);
                                map.put("activity", "VehicleLookUp");
                                map.put("isInUse", "false");
                                list.add(map);
                            }
                        }
                    }
                }
            }

            System.out.println("Time after getting vehicles on Lookup View = " + new DateTime().getMillis());
            System.out.println("Time before sorting vehicles records = " + new DateTime().getMillis());
            if (list.size() > 0) {
                // Every "type" is a non-null string (at least ""), so the comparator never
                // dereferences null.
                Collections.sort(list,
                        new Comparator<HashMap<String, String>>() {
                            public int compare(HashMap<String, String> map,
                                               HashMap<String, String> map1) {
                                return map.get("type").compareToIgnoreCase(
                                        map1.get("type"));
                            }
                        });
            }
            System.out.println("Time after sorting vehicles records = " + new DateTime().getMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Re-checks one record on the server. doInBackground returns "true" when the vehicle may be
     * selected, "false" when it is still busy, and "" when the request failed or was unsuccessful.
     */
    private class CheckInUseAsync extends AsyncTask<String, com.google.gson.JsonObject, String> {
        JsonObject vehicleObj;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The HUD is shown before the request and dismissed at the end of onPostExecute.
            MWProgressHUD.showProgressHUD(context, "Working...");
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // The stored source and password serve as credentials for the service; the request
            // runs synchronously because this is already off the main thread.
            String userName = SharedPrefUtil.getSetting(context, "SOURCE", "");
            String password = SharedPrefUtil.getSetting(context, "PASSWORD", "");
            BackgroundServiceGenerator backend = BackgroundServiceGenerator.getInstance(context);
            ApiInterface service = backend.createService(ApiInterface.class, userName, password);
            // params[0] is the record id passed from showInUsePopup.
            Call<JsonObject> call = service.getServerRecord(params[0]);
            try {
                retrofit2.Response<JsonObject> response = call.execute();
                if (response.isSuccessful()) {
                    vehicleObj = response.body();
                    boolean value = true;
                    // A successful response with a null body leaves value true, but vehicleObj
                    // stays null, so onPostExecute reports an error instead of selecting.
                    if (vehicleObj != null) {
                        boolean isUsed = false;
                        String eldStatus = "";
                        if (vehicleObj.has("ELD Status") && vehicleObj.getAsJsonObject("ELD Status").has("value")) {
                            eldStatus = vehicleObj.getAsJsonObject("ELD Status").get("value").getAsString();
                        }
                        // MWEditAccess counts as taken when it is a non-empty array, or a string
                        // longer than 36 characters.
                        if (vehicleObj.has("MWEditAccess")) {
                            if (vehicleObj.get("MWEditAccess").isJsonArray()) {
                                if (vehicleObj.get("MWEditAccess").getAsJsonArray().size() > 0) {
                                    isUsed = true;
                                }
                            } else {
                                String s = vehicleObj.get("MWEditAccess").getAsString();
                                if (36 < s.length()) {
                                    isUsed = true;
                                }
                            }
                        }
                        // Busy only when both hold. E.g. ELD Status "Off Duty" with a long
                        // MWEditAccess still allows selection.
                        if (eldStatus.equals("Driving") && isUsed) {
                            value = false;
                        } else {
                            value = true;
                        }
                    }
                    result = String.valueOf(value);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Both a missing body and an empty result lead to the generic error toast.
            if (vehicleObj != null && !s.equals("")) {
                if (s.equals("true")) {
                    Intent intent = new Intent(context, LookUpActivity.class);
                    if (title != null && title.equals("ELD ID")) {
                        // Matches the extras the list click sends for "ELD ID", taking the serial
                        // from the fresh record and using "" when it has none.
                        String bb = vehicleObj.has("Black Box Serial") && vehicleObj.get("Black Box Serial").getAsJsonObject().has("value") ? vehicleObj.get("Black Box Serial").getAsJsonObject().get("value").getAsString() : "";
                        intent.putExtra("SelectedVehicleUuid", vehicleObj.get("_id").getAsString());
                        intent.putExtra("BBSelected", bb);
                    } else
                        intent.putExtra("SelectedVehicleUuid", vehicleObj.get("_id").getAsString());
                    intent.putExtra("ActivityLayout", mainLayout);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    appUtil.showToastMessage("The selected equipment is still in use by another driver.", 0);
                }
            } else {
                appUtil.showToastMessage("An error occurred while verifying the current status of the selected equipment. Please try again later.", 0);
            }
            // Dismissed on every path that reaches here, after any navigation or toast.
            MWProgressHUD.dismiss();
        }
    }

}
