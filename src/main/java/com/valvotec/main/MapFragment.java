/*
 * Shows locations from the local database as markers on a Google map inside a fragment, once both
 * the map and a connectivity check are ready. onCreateView starts the async map load and
 * CheckConnectionTask. onMapReady sets mMap and the task's onPostExecute sets serverReachable, and
 * whichever of the two runs second calls setLocationsOnMap. setLocationsOnMap runs the SQL stored
 * under the "Sql" setting and moves the camera to the markers. checkForPermission and
 * onRequestPermissionsResult turn on the my-location layer once both location permissions are
 * held, and the cancel button hands the "activity" argument back to the host through
 * OnDashBoardClick.
 */
package com.valvotec.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.valvotec.util.Common;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.PermissionUtils;

public class MapFragment extends Common implements OnMapReadyCallback {
    /**
     * Host callback, set in onAttach; the cancel button uses it to leave the map.
     */
    DashBoardFragment.OnDashBoardClick dashBoardClick;
    View view = null, mapView = null;
    /**
     * Coordinates of the last row parsed in setLocationsOnMap; they also centre the camera when
     * fewer than two markers were placed.
     */
    double lat = 0, lng = 0;
    private GoogleMap mMap;
    /**
     * Set only by CheckConnectionTask; it tells onMapReady whether the check has already
     * succeeded, so the markers are drawn exactly when both are ready.
     */
    private boolean serverReachable = false;
    /**
     * The "activity" argument, passed back unchanged to getEntries when cancel is pressed.
     */
    String activity = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDashBoardClick, or this cast throws
        // ClassCastException.
        dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.location, container, false);
        // The fragment must be created with an arguments bundle; the value read here is what the
        // cancel button later returns to the host.
        activity = getArguments().getString("activity");
        // The map is a child fragment of the location layout, so it is looked up through the child
        // fragment manager; getMapAsync later calls onMapReady on this fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mapView = view.findViewById(R.id.map);
        // Kept invisible until the connectivity check chooses between VISIBLE and GONE.
        mapView.setVisibility(View.INVISIBLE);
        // Markers are drawn once this task has reported a connection and onMapReady has set mMap,
        // whichever of the two happens last.
        new CheckConnectionTask().execute();
        LinearLayout locationMain = (LinearLayout) view.findViewById(R.id.locationMain);
        locationMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background closes the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dashBoardClick.getEntries(activity);
            }
        });

        ((TextView) view.findViewById(R.id.mapviewtitle)).setText("Map");
        // The shared location layout carries buttons this screen doesn't use, so they are hidden.
        view.findViewById(R.id.btn_done).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.btn_info).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.btn_change).setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            if (serverReachable)
                setLocationsOnMap();
            // The my-location layer is enabled only when both permissions are already held;
            // otherwise checkForPermission starts a request and onRequestPermissionsResult tries
            // again.
            if (checkForPermission())
                mMap.setMyLocationEnabled(true);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the fragment found under R.id.map in the activity's fragment manager;
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once the
        // activity's state has been saved.
        FragmentTransaction fragment = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment frg = getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        if (frg != null)
            fragment.remove(frg);
        fragment.commitAllowingStateLoss();
    }


    private void setLocationsOnMap() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int count = 0;
        try {

            // Clearing first means each call redraws the markers instead of adding duplicates.
            mMap.clear();

            // The query text comes from the "Sql" setting; when it is empty no rows are read and
            // the camera falls to the zero-marker case below.
            String strSql = getSetting("Sql", "");
            if (!strSql.equals("")) {
                // Wraps MCTD# in double quotes so the query reads it as a quoted identifier.
                if (strSql.contains("#"))
                    strSql = strSql.replace("MCTD#", "\"MCTD#\"");
                Cursor cursor = dbAdapter.rawQuery(strSql, null);

                cursor.moveToFirst();

                String locationName = null;
                // Each row gives coordinates either from a "Location" column holding text such as
                // [12.5,77.6,"Depot"], or from separate latitude, longitude and locationName
                // columns when Location is absent or empty.
                for (int a = 0; a < cursor.getCount(); a++) {

                    String strLat = "0", strLng = "0";

                    if (cursor.getColumnIndex("Location") != -1) {
                        String strLoc = cursor.getString(cursor.getColumnIndex("Location"));
                        if (strLoc != null && !strLoc.equals("")) {
                            // For [12.5,77.6,"Depot"] the parts are "[12.5", "77.6" and
                            // "\"Depot\"]", giving lat 12.5, lng 77.6 and the title Depot once the
                            // brackets and quotes are stripped.
                            String[] latlng = strLoc.split(",");
                            if (latlng != null && latlng.length > 0) {
                                strLat = latlng[0];
                                if (strLat.contains("["))
                                    strLat = strLat.replace("[", "");
                                strLng = latlng[1];
                                locationName = latlng[2].contains("]") ? latlng[2].replace("]", "") : latlng[2];
                                // A name that itself holds one comma arrives as a fourth part and
                                // is joined back, so "A, B" stays one title.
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

                    // A null or empty value counts as zero for this row. Text that isn't a number
                    // throws NumberFormatException, which ends the loop.
                    lat = 0;
                    lng = 0;
                    if (strLat != null && !strLat.equals("")) {
                        lat = Double.parseDouble(strLat);
                    }
                    if (strLng != null && !strLng.equals("")) {
                        lng = Double.parseDouble(strLng);
                    }

                    // A zero in either coordinate is treated as no location, so that row gets no
                    // marker and is not counted.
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
            // Any failure stops reading rows, but markers already added stay and the camera is
            // still moved below.
            e.printStackTrace();
        }


        // With two or more markers the camera fits their bounds with 10 pixels of padding;
        // otherwise the zoom is count * 11, so 11 for one marker and 0, the widest view, for none,
        // centred on lat and lng from the last row read.
        if (count > 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), count * 11));
        }


    }

    private boolean checkForPermission() {
        // Both fine and coarse location must be held; if either is missing, both are requested and
        // false is returned, so the caller does not enable the layer yet.
        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        }

        // Request code LOCATION_PERMISSION_REQUEST_CODE must match the check in onRequestPermissionsResult.
        PermissionUtils.requestPermissions(getActivity(), new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked; checkForPermission then confirms both
        // and asks again if coarse is still missing.
        if (requestCode == PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mMap != null) {
                if (checkForPermission())
                    mMap.setMyLocationEnabled(true);
            }

        }
    }

    /**
     * Checks whether a public host can be reached, on a background thread, then shows or hides the
     * map on the main thread.
     */
    class CheckConnectionTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isconnected;
            try {
                // Any exception from the check counts as not connected.
                isconnected = ConnectionUtil.isConnectedToServer("http://www.google.com");
            } catch (Exception e) {
                isconnected = false;
            }
            return isconnected;
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            // Recorded so that onMapReady, if it runs later, knows it must draw the markers.
            serverReachable = isConnected;
            if (isConnected) {
                mapView.setVisibility(View.VISIBLE);
                if (mMap != null) {
                    setLocationsOnMap();
                }
            } else {
                // GONE takes the map out of the layout, and any existing markers are cleared.
                mapView.setVisibility(View.GONE);
                if (mMap != null) {
                    mMap.clear();
                }
            }
        }
    }

}
