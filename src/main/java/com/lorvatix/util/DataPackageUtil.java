/*
 * Builds each outgoing package as text, and pack then appends the CRC and CRLF and logs the result
 * before returning it. Callers send the returned string as is.
 */
package com.lorvatix.util;

import com.lorvatix.obd.OBD;

/**
 * Builds the text packages sent to the terminal: "@@SN,TYPE,...,*CRC\r\n".
 */
public class DataPackageUtil {
    private static final String[] A_KEYS = {"A01", "A02", "A03", "A04", "A05", "A06", "A07", "A08", "A09", "A10", "A11", "A12", "A13", "A14", "A15", "A16", "A17", "A18"};
    private static final String[] B_KEYS = {"B01", "B02", "B03", "B04", "B05", "B06", "B07", "B08", "B09", "B10", "B11", "B12", "B13",
            "B14", "B15", "B16", "B17", "B18", "B19", "B20", "B21", "B22", "B23", "B24", "B25", "B26"};

    /**
     * QI package: reads the terminal parameters (type 1, A01-A18) or the alarm settings (other types, B01-B26).
     */
    public static String qiPackage(int type, String sn) {
        // Any type other than 1 reads the B keys, so type 2 asks for all 26 alarm settings.
        String[] keys = type == 1 ? A_KEYS : B_KEYS;
        // With sn "X" and type 1 this gives "@@X,QI,18,A01,...,A18,*" before the CRC is added.
        return pack("@@" + sn + ",QI," + keys.length + "," + String.join(",", keys) + ",*");
    }

    /**
     * CI package: a control instruction such as "CHD" or "RESET".
     */
    public static String ciPackage(String mode, String sn) {
        return pack("@@" + sn + ",CI," + mode + ",*");
    }

    /**
     * PID package: option, number of PIDs and the comma-separated PIDs to collect.
     */
    public static String pidPackage(String option, int num, String pids, String sn) {
        // An empty pids leaves no trailing comma, so option "1" with num 0 gives "@@SN,PID,1,0,*".
        return pack("@@" + sn + ",PID," + option + "," + num + "," + (Utils.isEmpty(pids) ? "" : pids + ",") + "*");
    }

    private static String pack(String arg) {
        // The CRC covers everything up to and including the "*", and its hex text goes right after
        // it.
        int crc = OBD.CRC(arg);
        arg += Utils.toHexString(crc) + "\r\n";
        LogUtil.e("TX:");
        // CRLF is logged as escaped text so the package stays on one log line.
        LogUtil.i(arg.replace("\r\n", "\\r\\n"));
        return arg;
    }
}
