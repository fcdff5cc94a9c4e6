/*
 * Connects the system location service to one callback. startListening registers a single shared
 * listener for GPS fixes, and each fix goes to whatever callback is set at that moment.
 * stopListening removes that same listener and drops the manager.
 */
package com.valvotec.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

/**
 * Delivers the GPS fixes of the LocationManager to a {@link GPSCallback}.
 */
public class GPSManager {

	private LocationManager locationManager;
	/**
	 * This can be set or replaced at any time; fixes that arrive while it is null are dropped.
	 */
	private GPSCallback gpsCallback;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (gpsCallback != null) {
				gpsCallback.onGPSUpdate(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public void setGPSCallback(GPSCallback gpsCallback) {
		this.gpsCallback = gpsCallback;
	}

	/**
	 * Requests GPS updates on the main looper, when location permission is granted.
	 */
	public void startListening(final Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Registration is posted to the main looper, so it runs on a looper thread even when
		// startListening is called from a worker; the null check inside covers stopListening
		// running first.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (locationManager != null && ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
				// A minimum time and distance of zero ask for every fix the provider reports.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}
		});
	}

	public void stopListening() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
	}
}
