// Stands in for com.google.android.gms.maps.GoogleMap (Google Play services, not served): no map
// is drawn; the map keeps its markers, camera target and zoom, my-location flag and long-click
// listener. A long click on the map view reports the camera target to that listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final List<MarkerOptions> markers = new ArrayList<>();
    LatLng cameraTarget = new LatLng(0, 0);
    float zoom = 2;
    boolean myLocationEnabled;
    OnMapLongClickListener onMapLongClickListener;

    GoogleMap() {
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored here; Google Maps throws SecurityException without location permission, and
        // otherwise shows the location layer.
        myLocationEnabled = enabled;
    }

    public void clear() {
        markers.clear();
    }

    public void addMarker(MarkerOptions options) {
        // Returns no Marker, unlike Google Maps.
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom >= 0) {
            zoom = update.zoom;
        }
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }
}
