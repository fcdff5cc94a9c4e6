/*
 * Lets a listener receive each new Location through onGPSUpdate.
 */
package com.valvotec.util;

import android.location.Location;

public interface GPSCallback {
	
	public void onGPSUpdate(Location location);
}
