// Stands in for com.google.android.gms.maps.MapsInitializer (Google Play services, not served):
// the stand-in map needs no set-up, so there is nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /**
     * Does nothing and returns nothing; Google Maps returns a status code here.
     */
    public static void initialize(Context context) {
    }
}
