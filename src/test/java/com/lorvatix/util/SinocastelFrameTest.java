/*
 * Checks the parsers for the device's "@@" comma-separated frames under Robolectric. An IDR frame
 * must give its type, its fields and its PID values, and a broken PID block must be dropped
 * without losing the fields before it. QI and SI replies and the frame CRC are checked as well.
 */
package com.lorvatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvatix.info.IDRInfo;
import com.lorvatix.info.SettingInfo;
import com.lorvatix.obd.OBD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Sinocastel '@@' frames a session rests on: message type, IDR fields and PIDs, QI/SI replies, and the frame check. */
@RunWith(RobolectricTestRunner.class)
public class SinocastelFrameTest {

    /**
     * The serial follows the "@@", then come the type and the fields. Near the end, the PID list
     * "210D/3C/210C/1AF8" holds id/value pairs.
     */
    private static final String IDR = "@@240100000123,IDR,2026-12-14 10:00:00,3600,A,45.1,-75.2,2026-12-14 10:00:05,9,64,90,70,1.2,"
            + "2,0,0,160934,12.5,13.8,0,06,210D/3C/210C/1AF8,0,0,0";

    @Test
    public void idrFrameGivesItsFieldsAndPids() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("IDR", DataParseUtil.parseMsgType(IDR));
        IDRInfo idr = DataParseUtil.parseIDR(ctx, IDR);
        assertEquals("240100000123", idr.terminalSN);
        assertEquals("3600", idr.runTime);
        assertEquals("64", idr.gpsSpeed);
        assertEquals("2", idr.vehicleStatusBit);
        assertEquals("160934", idr.mileage);
        assertEquals("06", idr.diagnosisProtocol);
        // The hex value 3C after 210D is reported as 60 Km/h.
        assertEquals("60 Km/h", idr.pidValues.vehicleSpeed);
        // The hex value 1AF8 after 210C is reported as 6904 Round/min.
        assertEquals("6904 Round/min", idr.pidValues.engineRPM);
        // a bad PID block is skipped; the fields before it stay
        IDRInfo bad = DataParseUtil.parseIDR(ctx, IDR.replace("210D/3C", "ZZ/3C"));
        // Only the PID values are dropped; mileage, which comes earlier in the frame, is still
        // parsed.
        assertNull(bad.pidValues);
        assertEquals("160934", bad.mileage);
    }

    @Test
    public void settingAndQueryRepliesAndFrameCheck() {
        // After the count come code/value pairs: A07 holds the VIN and A08 the licence plate.
        assertEquals("QI", DataParseUtil.parseMsgType("@@SN,QI,2,A07,1HGCM82633A004352,A08,ABC123,*1234"));
        SettingInfo qi = DataParseUtil.parseQI("@@SN,QI,2,A07,1HGCM82633A004352,A08,ABC123,*1234");
        assertEquals("1HGCM82633A004352", qi.vehicleVINCode);
        assertEquals("ABC123", qi.licensePlateNumber);
        // An SI reply with status 0 parses as true, and status 1 as false.
        assertTrue(DataParseUtil.parseSetting("@@SN,SI,0,*AB12"));
        assertFalse(DataParseUtil.parseSetting("@@SN,SI,1,*AB12"));
        // The CRC of the usual nine-digit check string must equal a fixed expected value.
        assertEquals(0x31C3, OBD.CRC("123456789"));
    }
}
