package com.lorvatix.obd;

public class OBD {
    /**
     * CRC-16/XMODEM (poly 0x1021, init 0, MSB first) of the string's bytes, the 16-bit check the
     * Sinocastel frames carry as 4 hex digits after '*'. Replaces the native "CRC" library, which
     * cannot be loaded on this JVM.
     */
    public static int CRC(String s) {
        int crc = 0;
        for (byte b : s.getBytes()) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
