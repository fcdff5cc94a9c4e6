/*
 * Shows a map for one location field of a form, lets the user view or change that location, and
 * sends the updated field list back to MainFragmentActivity. onCreate reads the field list, field
 * index and return data from the intent and wires the buttons, while onMapReady parses the field's
 * stored JSON value and builds the LocationHelper that holds the current point. The Change dialog
 * updates that point through LocationHelper's EditMap tasks, from a typed address, the saved
 * Latitude/Longitude settings or the originally stored coordinates, and Info reads it back. Done
 * writes the helper's values into the field and into settings, and nothing that needs the helper
 * runs before onMapReady.
 */
package com.valvotec.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.LocationHelper;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every extra received (field lists, uuid, action, return activity, link uuid, list item, vehicle
 * uuids) is forwarded on Done; only the element at Index is replaced.
 */
public class LocationFragmentTablet extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Holds the current lat, lng, attributeValue, distance and direction that Done saves and Info
     * displays; null until onMapReady builds it.
     */
    private LocationHelper locationHelper;

    private String uuid;

    private String action;

    /**
     * Position of the location field in fields, kept as a string; an empty value makes onMapReady
     * take the route branch and hide Cancel, Change and Info.
     */
    private String index = "";

    /**
     * Address text: starts as the field's raw value, is replaced by the third JSON element when
     * the value parses, and is passed to EditMap only when non-empty.
     */
    private String attvalue = "";

    private Button btnCancel;

    private Button btnChange;

    private Button btnInfo;

    private IDDLDbAdapter dbAdapter;

    /**
     * Passed to LocationHelper and, like ReturnActivity, linkuuid, exttype and listitem below,
     * copied into the intent sent on Done.
     */
    private String activity = "";

    private String ReturnActivity = "";

    private String linkuuid = "";

    private String exttype = "";

    private String listitem;

    Context context;

    private GoogleMap mMap;

    /**
     * The map fragment's view; it is made invisible in onCreate, is never made visible again in
     * this class, and is handed to LocationHelper.
     */
    private View mapView = null;

    ApplicationUtil appUtil;

    /**
     * The Field at index; Done overwrites its val and puts it back at the same position.
     */
    private Field obj;

    private ArrayList<Field> fields = new ArrayList<Field>();

    private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();

    private ArrayList<String> VehicleUUID = new ArrayList<String>();

    /**
     * Layout of the most recently opened dialog; getContentView replaces it on each open, so the
     * dialog listeners look up children of the dialog currently shown.
     */
    private View view = null;

    /**
     * Set true by the find-by-address button and false by the edit-location button; decides
     * whether the edit dialog's Done geocodes the typed text or only renames the address.
     */
    private boolean findAddress = false;


    /**
     * Constructs the activity object directly, without an intent or any of the state onCreate
     * sets.
     */
    public LocationFragmentTablet newInstace() {

        LocationFragmentTablet locationFragmentTablet = new LocationFragmentTablet();

        return locationFragmentTablet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.location);


        Intent i = getIntent();
        listitem = i.getStringExtra("LISTITEM");
        exttype = i.getStringExtra("exttype");
        index = i.getStringExtra("Index");
        fields = i.getParcelableArrayListExtra("FIELDS-KEYS");
        fieldsmultimedia = i.getParcelableArrayListExtra("FIELDS-KEYS-MULTI");


        btnCancel = (Button) findViewById(R.id.btn_cancel);
        Button btnDone = (Button) findViewById(R.id.btn_done);
        btnChange = (Button) findViewById(R.id.btn_change);
        btnInfo = (Button) findViewById(R.id.btn_info);

        context = getApplicationContext();
        appUtil = new ApplicationUtil(context);

        dbAdapter = IDDLDbAdapter.getInstance(context);

        Bundle extras = i.getExtras();
        // uuid and action must be present in the extras, because toString on a missing entry
        // throws NullPointerException.
        String tmpUUID = extras.get("uuid").toString();

        uuid = tmpUUID;

        String tmpACTION = extras.get("action").toString();
        action = tmpACTION;

        activity = i.getStringExtra("activity");

        linkuuid = i.getStringExtra("LINK-UUID");
        ReturnActivity = i.getStringExtra("LINK-Activity");
        VehicleUUID = i.getStringArrayListExtra("VEHICLE-UUID");


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map arrives later in onMapReady, which is also where locationHelper and obj are
        // first set. Until then Done and Info do nothing.
        mapFragment.getMapAsync(this);

        mapView = findViewById(R.id.map);
        mapView.setVisibility(View.INVISIBLE);

        // In view mode Change is hidden and Done only closes the screen.
        if (action.equals("view")) {
            btnChange.setVisibility(View.GONE);
        }

        // hide the keyboard when user click somewhere outside
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.locationMain);
        main_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // View mode saves nothing and returns no data.
                if (action.equals("view")) {
                    finish();
                } else if (locationHelper != null) {

                    // store map data in Settings table
                    appUtil.setSetting(context, "MapLocation", locationHelper.attributeValue);
                    appUtil.setSetting(context, "MapLatitude", Double.toString(locationHelper.lat));
                    appUtil.setSetting(context, "MapLongitude", Double.toString(locationHelper.lng));
                    appUtil.setSetting(context, "MapDirection", Double.toString(locationHelper.direction));
                    appUtil.setSetting(context, "MapDistance", Double.toString(locationHelper.distance));

                    // also return the map data to the input field
                    attvalue = locationHelper.attributeValue;
                    Intent extras = new Intent(LocationFragmentTablet.this, MainFragmentActivity.class);

                    extras.putExtra("more", "map");

                    // Builds the same five-element order onMapReady parses; lat 43.65, lng -79.38,
                    // address Main St, distance 1200.0 and direction 90.0 give [43.65,-79.38,
                    // "Main St",1200.0,90.0].
                    obj.val = "[" + locationHelper.lat + "," + locationHelper.lng + ", \"" + attvalue + "\"," + locationHelper.distance + "," + locationHelper.direction + "]";

                    // Replaces the element in the list that is sent back, so MainFragmentActivity
                    // receives the edited value at the same index.
                    fields.set(Integer.parseInt(index), obj);

                    extras.putParcelableArrayListExtra("FIELDS-KEYS", fields);
                    extras.putParcelableArrayListExtra("FIELDS-KEYS-MULTI", fieldsmultimedia);
                    extras.putExtra("uuid", uuid);
                    extras.putExtra("action", action);
                    extras.putExtra("activity", activity);
                    extras.putExtra("exttype", exttype);
                    extras.putExtra("LINK-Activity", ReturnActivity);
                    extras.putExtra("LINK-UUID", linkuuid);
                    extras.putExtra("LISTITEM", listitem);
                    extras.putStringArrayListExtra("VEHICLE-UUID", VehicleUUID);

                    // CLEAR_TOP brings an existing MainFragmentActivity forward and drops the
                    // activities above it; finish then closes this screen as well.
                    extras.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(extras);
                    finish();
                }
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationHelper == null) {
                    return;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(LocationFragmentTablet.this).create();
                // getContentView inflates a fresh layout and stores it in view, so the lookups
                // below act on this dialog's copy.
                alertDialog.setView(getContentView());

                view.findViewById(R.id.linearLayout_info).setVisibility(View.VISIBLE);
                view.findViewById(R.id.linearLayout_edit).setVisibility(View.GONE);
                view.findViewById(R.id.linearLayout_sub).setVisibility(View.GONE);

                // The conversion factors below treat distance as metres.
                double dist = locationHelper.distance;
                ApplicationUtil util = new ApplicationUtil(getApplicationContext());
                String bearing = util.getCompassBearing(locationHelper.direction);

                String distUnit;
                String rule = appUtil.getSetting(context, "rulename", "");

                // A rule name containing Canada or Mexico selects kilometres; any other name,
                // including the empty default, selects miles, so 1609.344 m shows as 1 Mi.
                if (rule.contains("Canada") || rule.contains("Mexico")) {
                    distUnit = "Km";
                } else {
                    distUnit = "Mi";
                }
                if (distUnit.equals("Mi")) {

                    dist = dist * 0.000621371;
                } else {
                    dist = dist * 0.001; // convert to KM
                }
                ((TextView) view.findViewById(R.id.addrsTxt)).setText("Address: " + locationHelper.attributeValue);
                ((TextView) view.findViewById(R.id.latTxt)).setText("Latitude: " + locationHelper.lat);
                ((TextView) view.findViewById(R.id.lngTxt)).setText("Longitude: " + locationHelper.lng);
                ((TextView) view.findViewById(R.id.distanceTxt)).setText("Distance: " + new DecimalFormat("###.##").format(dist) + " " + distUnit);
                ((TextView) view.findViewById(R.id.directionTxt)).setText("Direction: " + bearing);


                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                // Set dialog width and height
                alertDialog.getWindow().setLayout(750, 550);
            }
        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Declared final because the nested button listeners dismiss it.
                final AlertDialog alertDialog = new AlertDialog.Builder(LocationFragmentTablet.this).create();
                alertDialog.setView(getContentView());

                // The dialog opens on the edit section; its buttons either switch to the address
                // section or act at once and close the dialog.
                view.findViewById(R.id.linearLayout_info).setVisibility(View.GONE);
                view.findViewById(R.id.linearLayout_edit).setVisibility(View.VISIBLE);
                view.findViewById(R.id.linearLayout_sub).setVisibility(View.GONE);


                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                // Set dialog width and height
                alertDialog.getWindow().setLayout(800, 600);

                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);
                // The watcher only toggles the clear button's visibility as the text changes.
                autoCompleteTextView.addTextChangedListener(new LocTextWatcher(autoCompleteTextView, view));

                // clear the address text on click
                view.findViewById(R.id.btnClearLoc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AutoCompleteTextView) view.findViewById(R.id.editTxt_addr)).setText("");
                    }
                });

                // for find address button
                view.findViewById(R.id.btn_findByAddrs).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.findViewById(R.id.linearLayout_info).setVisibility(View.GONE);
                        view.findViewById(R.id.linearLayout_edit).setVisibility(View.GONE);
                        view.findViewById(R.id.linearLayout_sub).setVisibility(View.VISIBLE);

                        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);
                        autoCompleteTextView.setHint("Address");
                        // Earlier locations from the helper become suggestions, which appear once
                        // two characters are typed; with no list the field has no suggestions.
                        String[] previousLoc = locationHelper.getLocationList();

                        if (previousLoc != null) {
                            ArrayAdapter<String> addrAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.autocompletelistview, previousLoc);

                            autoCompleteTextView.setThreshold(2);
                            autoCompleteTextView.setAdapter(addrAdapter);
                        }
                        autoCompleteTextView.setFocusable(true);
                        // Marks the typed text as an address to look up when the dialog's Done is
                        // pressed.
                        findAddress = true;
                    }
                });

                view.findViewById(R.id.btn_myLocation).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        try {
                            // The Location only carries the saved Latitude and Longitude settings,
                            // which default to 0.0; a setting that is not a number throws and
                            // reaches the outer catch.
                            Location location = new Location("");
                            location.setLatitude(Double.parseDouble(appUtil.getSetting(context, "Latitude", "0.0")));
                            location.setLongitude(Double.parseDouble(appUtil.getSetting(context, "Longitude", "0.0")));

                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();

                            LatLng currentLatLng = new LatLng(latitude, longitude);

                            // Without a map the dialog closes with a message and no location
                            // change is started.
                            if (mMap == null) {
                                ToastUtil.ToastLong(getApplicationContext(), "Google Maps not available");
                                alertDialog.dismiss();
                                return;
                            }

                            try {
                                MapsInitializer.initialize(getApplicationContext());
                            } catch (Exception E) {

                                alertDialog.dismiss();
                                ToastUtil.ToastLong(getApplicationContext(), "Have GoogleMap but then error");
                                E.printStackTrace();
                                return;
                            }

                            mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));

                            // An empty address with coordinates, the same form the long-press
                            // handler uses, makes EditMap work from the point.
                            locationHelper.new EditMap().execute("", String.valueOf(latitude), String.valueOf(longitude));

                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.ToastLong(getApplicationContext(), "Location Provider is NULL");
                        }
                        // Reached after success and after the caught exception; the early returns
                        // above dismiss the dialog themselves.
                        alertDialog.dismiss();
                    }

                });

                // userclicked edit location
                view.findViewById(R.id.btn_editLocation).setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        view.findViewById(R.id.linearLayout_info).setVisibility(View.GONE);
                        view.findViewById(R.id.linearLayout_edit).setVisibility(View.GONE);
                        view.findViewById(R.id.linearLayout_sub).setVisibility(View.VISIBLE);

                        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);
                        // Prefilled with the current address, and findAddress is cleared, so Done
                        // keeps the coordinates and only renames the point.
                        autoCompleteTextView.setText(locationHelper.attributeValue);
                        String[] previousLoc = locationHelper.getLocationList();

                        if (previousLoc != null) {
                            ArrayAdapter<String> addrAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.autocompletelistview, previousLoc);

                            autoCompleteTextView.setThreshold(2);
                            autoCompleteTextView.setAdapter(addrAdapter);
                            autoCompleteTextView.setFocusable(true);
                        }

                        findAddress = false;
                    }
                });

                view.findViewById(R.id.btn_fixLocation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These are the activity fields filled in onMapReady from the stored
                        // value, not the helper's current point, so this restores the originally
                        // saved coordinates; it is skipped when either is exactly 0.0.
                        if (latitude != 0.0 && longitude != 0.0) {
                            locationHelper.new EditMap().execute("", String.valueOf(latitude), String.valueOf(longitude));
                        }

                        alertDialog.dismiss();
                    }
                });

                view.findViewById(R.id.btn_editAddr_done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String addrText = ((AutoCompleteTextView) view.findViewById(R.id.editTxt_addr)).getText().toString();

                        // With findAddress true, 12 King St starts EditMap with 12 King St, 0 and
                        // 0; with it false the text only replaces attributeValue; blank text
                        // changes nothing.
                        if (!addrText.trim().equals("") && findAddress) {
                            locationHelper.new EditMap().execute(addrText, "0", "0");
                        } else if (!addrText.trim().equals("")) {
                            locationHelper.attributeValue = addrText;
                        }

                        alertDialog.dismiss();
                    }
                });

            }
        });

    }

    /**
     * Parsed from the field's stored value in onMapReady; they stay 0.0 when there is no index or
     * the parse fails before reaching them.
     */
    private double latitude = 0.0;

    private double longitude = 0.0;

    private double distance = 0.0;

    private double direction = 0.0;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // The location layer is enabled only while both permissions are held; otherwise
        // checkForPermission requests them and onRequestPermissionsResult enables it later.
        if (mMap != null && checkForPermission()) {
            mMap.setMyLocationEnabled(true);
            // The counter is kept as a string setting and is raised by one each time the location
            // layer is enabled.
            int counter = Integer.parseInt(appUtil.getSetting(context, "GoogleAPI_UsageCounter", "0"));
            counter++;
            appUtil.setSetting(context, "GoogleAPI_UsageCounter", Integer.toString(counter));
        }


        if (!(index.equals(""))) {
            obj = fields.get(Integer.parseInt(index));
            attvalue = obj.val;
            // the stored value is parsed as a JSON array: [lat, lng, address, distance, direction]
            JSONArray jsonArray = null;


            try {

                // An empty value or one that is not valid JSON leaves jsonArray null; attvalue
                // then keeps the raw text, which is later sent to EditMap as an address.
                if (!TextUtils.isEmpty(obj.val)) {
                    try {
                        jsonArray = new JSONArray(obj.val);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // At least lat and lng are needed; [43.6,-79.4] gives an empty address and zero
                // distance and direction.
                if (jsonArray != null && 2 <= jsonArray.length()) {

                    latitude = Double.valueOf(jsonArray.get(0).toString());

                    longitude = Double.valueOf(jsonArray.get(1).toString());

                    // Underscores are stripped from the address, so Main_St becomes MainSt.
                    attvalue = (2 < jsonArray.length()) ? jsonArray.get(2).toString().replace("_", "") : "";

                    distance = (3 < jsonArray.length()) ? Double.valueOf(jsonArray.get(3).toString()) : 0;

                    direction = (4 < jsonArray.length()) ? Double.valueOf(jsonArray.get(4).toString()) : 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            locationHelper = new LocationHelper(this, dbAdapter, mMap, mapView, activity, uuid, attvalue, latitude, longitude, distance, direction);
        } else {
            // Without an index the helper starts from an empty address and zero values, route
            // coordinates are requested, and only Done remains visible.
            locationHelper = new LocationHelper(this, dbAdapter, mMap, mapView, activity, uuid, attvalue, latitude, longitude, distance, direction);

            locationHelper.getRouteLatLng();

            btnCancel.setVisibility(View.GONE);
            btnChange.setVisibility(View.GONE);
            btnInfo.setVisibility(View.GONE);
        }

        // Started on every map load, whichever branch was taken above.
        locationHelper.new CheckConnectionTask().execute();

        // The initial lookup uses the stored address together with the stored coordinates; a value
        // with coordinates but no address triggers no lookup here.
        if (!attvalue.equals("")) {
            locationHelper.new EditMap().execute(attvalue, Double.toString(latitude), Double.toString(longitude));
        }

        // Listeners

        if (mMap != null) {
            // A long press starts EditMap with an empty address and the pressed point.
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                public void onMapLongClick(LatLng point) {
                    locationHelper.new EditMap().execute("", String.valueOf(point.latitude), String.valueOf(point.longitude));
                }
            });
        }


    }

    // dialog component

    private View getContentView() {

        // Inflated with no parent, and the result replaces the shared view field on every call.
        view = this.getLayoutInflater().inflate(R.layout.map_info_edit, null);

        return view;
    }

    /**
     * Shows the dialog's clear button only while the address field holds text; parentView is the
     * dialog layout that contains that button.
     */
    private class LocTextWatcher implements TextWatcher {

        private View view;
        private View parentView;

        private LocTextWatcher(View v, View parent) {
            view = v;
            parentView = parent;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            Button btnCancel = (Button) parentView.findViewById(R.id.btnClearLoc);
            if (text.equals("")) {
                btnCancel.setVisibility(View.GONE);
            } else {
                btnCancel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }

    /**
     * Returns true only when both permissions are granted; a false result has already issued the
     * request.
     */
    private boolean checkForPermission() {
        boolean permissionFine = PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean permissionCoarse = PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse must be held. If either is missing, both are requested under code
        // LOCATION_PERMISSION_REQUEST_CODE and the layer stays off until the result arrives.
        if (!permissionFine || !permissionCoarse) {
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, and checkForPermission then checks both again,
            // issuing a new request if either is still missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mMap != null) {
                    if (checkForPermission()) {
                        mMap.setMyLocationEnabled(true);
                        int counter = Integer.parseInt(appUtil.getSetting(context, "GoogleAPI_UsageCounter", "0"));
                        counter++;
                        appUtil.setSetting(context, "GoogleAPI_UsageCounter", Integer.toString(counter));
                    }
                }
            }
        }
    }

}
