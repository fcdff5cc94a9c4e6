/*
 * Shows the locations returned by a stored SQL query as markers on a Google map in a full-screen
 * activity. onCreate loads the layout and starts both the async map load and CheckConnectionTask.
 * onMapReady stores mMap and the task's onPostExecute sets connected, and whichever finishes
 * second calls setLocationsOnMap. The query text is read from the "IDDLPref" preferences through
 * getSetting and run on the shared IDDLDbAdapter. The my-location layer is enabled once both
 * location permissions are granted, and cancel or back closes the activity.
 */
package com.valvotec.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.PermissionUtils;

public class MapFragmentTablet extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Static, so every instance shares the adapter obtained from IDDLDbAdapter.getInstance in
     * onCreate.
     */
    protected static IDDLDbAdapter dbAdapter;
    View view = null, mapView = null;
    /**
     * Last parsed coordinates; they centre the camera when fewer than two markers are drawn.
     */
    double lat = 0, lng = 0;
    private GoogleMap mMap;
    /**
     * Becomes true only when the connectivity check succeeds and is never set back to false here.
     */
    private boolean connected = false;

    /**
     * Only constructs an object; it does not start the activity.
     */
    public MapFragmentTablet newInstace() {
        return new MapFragmentTablet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which follows, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location);
        // Uses the application context so the shared adapter does not hold this activity.
        dbAdapter = IDDLDbAdapter.getInstance(getApplicationContext());

        // The map is declared in the activity's own layout, so the activity's fragment manager
        // finds it; getMapAsync later calls onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mapView = findViewById(R.id.map);
        // Hidden until CheckConnectionTask chooses VISIBLE or GONE.
        mapView.setVisibility(View.INVISIBLE);
        // Markers are placed by whichever of onMapReady or this task finishes last.
        new CheckConnectionTask().execute();

        LinearLayout locationMain = (LinearLayout) findViewById(R.id.locationMain);
        locationMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Tapping the background hides the soft keyboard.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.mapviewtitle)).setText("Map");
        // These buttons belong to the shared location layout and have no role on this screen.
        findViewById(R.id.btn_done).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_info).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_change).setVisibility(View.INVISIBLE);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            // When the connectivity check finished first, the markers are drawn now; otherwise
            // onPostExecute draws them.
            if (connected)
                setLocationsOnMap();
            if (checkForPermission())
                mMap.setMyLocationEnabled(true);
        }
    }


    private void setLocationsOnMap() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int count = 0;
        try {

            // Clears old markers so a second call does not duplicate them.
            mMap.clear();

            String strSql = getSetting("Sql", "");
            if (!strSql.equals("")) {
                // Puts the MCTD# name in double quotes as an identifier before the query runs.
                if (strSql.contains("#"))
                    strSql = strSql.replace("MCTD#", "\"MCTD#\"");
                Cursor cursor = dbAdapter.rawQuery(strSql, null);

                cursor.moveToFirst();

                String locationName = null;
                for (int a = 0; a < cursor.getCount(); a++) {

                    String strLat = "0", strLng = "0";

                    // Coordinates come from a bracketed "Location" value like [48.1,11.6,"Yard"]
                    // when that column exists and is filled, and otherwise from the latitude,
                    // longitude and locationName columns.
                    if (cursor.getColumnIndex("Location") != -1) {
                        String strLoc = cursor.getString(cursor.getColumnIndex("Location"));
                        if (strLoc != null && !strLoc.equals("")) {
                            String[] latlng = strLoc.split(",");
                            if (latlng != null && latlng.length > 0) {
                                // For [48.1,11.6,"Yard"]: "[48.1" loses its bracket to give 48.1,
                                // "11.6" is the longitude, and "\"Yard\"]" becomes Yard.
                                strLat = latlng[0];
                                if (strLat.contains("["))
                                    strLat = strLat.replace("[", "");
                                strLng = latlng[1];
                                locationName = latlng[2].contains("]") ? latlng[2].replace("]", "") : latlng[2];
                                // A name that itself holds one comma arrives as a fourth part and
                                // is rejoined with a comma.
                                if (latlng.length > 3)
                                    locationName = locationName + "," + (latlng[3].contains("]") ? latlng[3].replace("]", "") : latlng[3]);
                                locationName = locationName.replaceAll("\"", "");
                            }
                        } else {
                            strLat = cursor.getString(cursor.getColumnIndex("latitude"));
                            strLng = cursor.getString(cursor.getColumnIndex("longitude"));
                            locationName = cursor.getString(cursor.getColumnIndex("locationName"));

                        }
                    } else {
                        strLat = cursor.getString(cursor.getColumnIndex("latitude"));
                        strLng = cursor.getString(cursor.getColumnIndex("longitude"));
                        locationName = cursor.getString(cursor.getColumnIndex("locationName"));
                    }

                    // A null or empty value sets lat or lng to 0, so the row gets no marker.
                    if (strLat != null && !strLat.equals(""))
                        lat = Double.parseDouble(strLat);
                    else
                        lat = 0;
                    if (strLng != null && !strLng.equals(""))
                        lng = Double.parseDouble(strLng);
                    else
                        lng = 0;

                    // Rows with a zero latitude or longitude get no marker and are not counted.
                    if (lat != 0 && lng != 0) {
                        count++;
                        builder.include(new LatLng(lat, lng));
                        mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(locationName));
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Rows read before a failure keep their markers, and the camera is still positioned
            // below.
            e.printStackTrace();
        }
        // With two or more markers the camera fits their bounds with 200 pixels of padding;
        // otherwise the zoom is count * 11, so 11 for one marker and 0, the widest view, for none,
        // centred on the last lat and lng.
        if (count > 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), count * 11));
        }
    }

    /**
     * Reads a string from the private "IDDLPref" preferences, returning defaultValue when the key
     * is absent and "" if the read throws.
     */
    public String getSetting(String id, String defaultValue) {
        try {
            SharedPreferences prefs = getSharedPreferences("IDDLPref", Context.MODE_PRIVATE);
            return prefs.getString(id, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Succeeds only when fine and coarse location are both granted; otherwise it asks for both and
     * returns false.
     */
    private boolean checkForPermission() {
        if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        }

        // Code LOCATION_PERMISSION_REQUEST_CODE must match the check in onRequestPermissionsResult.
        PermissionUtils.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the fine permission, is checked here; checkForPermission then
        // verifies both again.
        if (requestCode == PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mMap != null) {
                if (checkForPermission())
                    mMap.setMyLocationEnabled(true);
            }

        }
    }

    /**
     * Tests whether a public host is reachable on a background thread, then updates the map on the
     * main thread.
     */
    class CheckConnectionTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isconnected;
            try {
                isconnected = ConnectionUtil.isConnectedToServer("http://www.google.com");
            } catch (Exception e) {
                // An exception from the check is treated as offline.
                isconnected = false;
            }
            return isconnected;
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            if (isConnected) {
                // Marks the check as passed so that onMapReady draws the markers if the map
                // arrives later.
                connected = true;
                mapView.setVisibility(View.VISIBLE);
                if (mMap != null) {
                    setLocationsOnMap();
                }
            } else {
                // With no connection the map is taken out of the layout and any markers are
                // cleared.
                mapView.setVisibility(View.GONE);
                if (mMap != null) {
                    mMap.clear();
                }
            }
        }
    }

}
