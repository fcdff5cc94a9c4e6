/*
 * Holds the custom maps-receive permission name as a constant.
 */
package com.valvotec.main;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.valvotec.auto_ifta.permission.MAPS_RECEIVE";
    }
}
