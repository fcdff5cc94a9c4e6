// Stands in for com.google.android.gms.maps.SupportMapFragment (Google Play services, not served):
// a support Fragment with a plain view. getMapAsync hands its GoogleMap over on the main thread
// after the call returns; a long click on the view goes to the map's long-click listener with the
// camera target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnLongClickListener(v -> {
            if (map.onMapLongClickListener == null) {
                return false;
            }
            // Reports the camera target rather than the pressed point, which Google Maps would
            // report.
            map.onMapLongClickListener.onMapLongClick(map.cameraTarget);
            return true;
        });
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
