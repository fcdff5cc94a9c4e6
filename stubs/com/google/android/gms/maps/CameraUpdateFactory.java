// Stands in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services, not
// served). A zoom of -1 keeps the map's zoom; a bounds update aims at the middle of the bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, -1);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // This stub ignores the padding and keeps the zoom; Google Maps zooms so that the bounds
        // fit inside the padding.
        return new CameraUpdate(bounds.getCenter(), -1);
    }
}
