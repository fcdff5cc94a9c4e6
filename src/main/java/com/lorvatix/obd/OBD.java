package com.lorvatix.obd;

public class OBD {
    static {
        // The native library loads when the class initialises, so CRC can be called; if it is
        // missing, class initialisation fails.
        System.loadLibrary("CRC");
    }
    public static native int CRC(String s);
}
