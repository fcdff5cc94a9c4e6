package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;

import com.lorvatix.util.LogUtil;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Decodes OBD-II service responses, OBD-II service 03 trouble codes, and J1708/J1587 messages,
 * updating vehicle values.
 */
public class ULBotechService {

    private BlackBoxValues blackBoxValues;

    private double distanceMilActivated;    //0102正常状态memory--里程数,单位Km--在MIL是开着启动后行驶的距离
    private double distanceCodeCleared;     //0102正常状态memory--里程数,单位如距离单位--自从错误码清除后的行驶距离
    private double totalVehicleDistance;    //PID 245--总共行驶距离,单位Km

    private double vehicleSpeed_OBDII;      //0102正常状态memory--车速,单位Km/h
    private double vehicleSpeed_J1708;      //J1708正常状态memory--车速,单位Km/h
    private double fuelLevel;               //燃油液位,单位%
    private double engineRpm;               //引擎转速,单位rpm

    private String mileageUnit;
    private String odometerUnit;

    private String protocolDescription;

    /**
     * Decodes the payload of a single PID into a log line. A length that does not match what the
     * PID expects makes the method return without logging anything. Some PIDs also update the
     * speed, RPM, fuel and distance fields.
     */
    private void obdService0102Decode(byte[] rsp, int mode, int pid){
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        StringBuilder sb = new StringBuilder();
        switch (pid){
            case 0x01:
                if (rsp.length != 4)
                    return;
                // The first byte holds the DTC count in bits 0-6 and the MIL flag in bit 7. For
                // example, 0x83 logs a count of 3 with MIL ON.
                sb.append(mode + "," + pid + ": " + "DTC_CNT: " + ((rsp[0] & 0xFF) & 0x7F)
                        + " MIL: " + ((((rsp[0] & 0xFF) & 0x80) != 0) ? "ON" : "OFF"));
                sb.append("\nMIS_SUP:" + ((((rsp[1] & 0xFF) & 0x01) != 0) ? "YES" : "NO")
                        + ", FUEL_SUP: " + ((((rsp[1] & 0xFF) & 0x02) != 0) ? "YES" : "NO")
                        + ", CCM_SUP: " + ((((rsp[1] & 0xFF) & 0x04) != 0) ? "YES" : "NO")
                        + ", MIS_RDY: " + ((((rsp[1] & 0xFF) & 0x10) != 0) ? "YES" : "NO")
                        + ", FUEL_RDY: " + ((((rsp[1] & 0xFF) & 0x20) != 0) ? "YES" : "NO")
                        + ", CCM_RDY: " + ((((rsp[1] & 0xFF) & 0x40) != 0) ? "YES" : "NO"));
                sb.append("\nCAT_SUP:" + ((((rsp[2] & 0xFF) & 0x01) != 0) ? "YES" : "NO")
                        + ", HCAT_SUP: " + ((((rsp[2] & 0xFF) & 0x02) != 0) ? "YES" : "NO")
                        + ", EVAP_SUP: " + ((((rsp[2] & 0xFF) & 0x04) != 0) ? "YES" : "NO")
                        + ", AIR_SUP: " + ((((rsp[2] & 0xFF) & 0x08) != 0) ? "YES" : "NO")
                        + ", ACRF_SUP: " + ((((rsp[2] & 0xFF) & 0x10) != 0) ? "YES" : "NO")
                        + ", O2S_SUP: " + ((((rsp[2] & 0xFF) & 0x20) != 0) ? "YES" : "NO")
                        + ", HTR_SUP: " + ((((rsp[2] & 0xFF) & 0x40) != 0) ? "YES" : "NO")
                        + ", EGR_SUP: " + ((((rsp[2] & 0xFF) & 0x80) != 0) ? "YES" : "NO"));
                sb.append("\nCAT_RDY: " + ((((rsp[3] & 0xFF) & 0x01) != 0) ? "YES" : "NO")
                        + ", HCAT_RDY: " + ((((rsp[3] & 0xFF) & 0x02) != 0) ? "YES" : "NO")
                        + ", EVAP_RDY: " + ((((rsp[3] & 0xFF) & 0x04) != 0) ? "YES" : "NO")
                        + ", AIR_RDY: " + ((((rsp[3] & 0xFF) & 0x08) != 0) ? "YES" : "NO")
                        + ", ACRF_RDY: " + ((((rsp[3] & 0xFF) & 0x10) != 0) ? "YES" : "NO")
                        + ", O2S_RDY: " + ((((rsp[3] & 0xFF) & 0x20) != 0) ? "YES" : "NO")
                        + ", HTR_RDY: " + ((((rsp[3] & 0xFF) & 0x40) != 0) ? "YES" : "NO")
                        + ", EGR_RDY: " + ((((rsp[3] & 0xFF) & 0x80) != 0) ? "YES" : "NO"));
                break;
            case 0x04:      //Calculated Load Value
                if (rsp.length != 1)
                    return;
                // The raw range 0-255 maps to 0-100%. For example, 128 gives 50.2.
                sb.append(mode + "," + pid + ": " + decimalFormat.format((rsp[0] & 0xFF) * 100.0 / 255.0)
                        + "--Calculated LOAD Value");
                break;
            case 0x05:      //Engine Coolant Temperature
                if (rsp.length != 1)
                    return;
                // The offset is -40, so a raw 0 gives -40 and a raw 130 gives 90.
                sb.append(mode + "," + pid + ": " + ((rsp[0] & 0xFF) - 40) + "Celsius"
                        + "--Engine Coolant Temperature");
                break;
            case 0x06:      //Short Term Fuel Trim Bank 1 & Bank 2
                if (rsp.length == 1) {
                    // The raw byte is centred on 128, which gives -100% to +99.2%. For example,
                    // 138 gives 7.81.
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank2: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else
                    return;
                break;
            case 0x07:      //Long Term Fuel Trim Bank 1 & Bank 2
                if (rsp.length == 1) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank1: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank2: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else
                    return;
                break;
            case 0x08:      //Short Term Fuel Trim Bank 2 & Bank 4
                if (rsp.length == 1) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank4: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Short Term Fuel Trim");
                }else
                    return;
                break;
            case 0x09:      //Long Term Fuel Trim Bank 2 & Bank 4
                if (rsp.length == 1) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else if (rsp.length == 2) {
                    sb.append(mode + "," + pid + ": "
                            + "Bank2: " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 128 * 100)
                            + ", Bank4: " + decimalFormat.format(((rsp[1] & 0xFF) - 128.0) / 128 * 100)
                            + "--Long Term Fuel Trim");
                }else
                    return;
                break;
            case 0x0A:      //Fuel Rail Pressure
                if (rsp.length != 1)
                    return;
                sb.append(mode + "," + pid + ": " + (rsp[0] & 0xFF) * 3 + "kPa"
                        + "--Fuel Rail Pressure");
                break;
            case 0x0B:      //Intake Manifold Absolute Pressure
                if (rsp.length != 1)
                    return;
                sb.append(mode + "," + pid + ": " + (rsp[0] & 0xFF) + "kPa"
                        + "--Intake Manifold Absolute Pressure");
                break;
            case 0x0C:      //Engine RPM
                if (rsp.length != 2)
                    return;
                // While the ignition is off, the reported RPM is forced to 0 whatever the ECU
                // sends.
                if(blackBoxValues.isIgnitionOff){
                    engineRpm = 0;
                } else{
                    // The two bytes are read big-endian as quarter RPM. For example, 0x1A 0xF8 is
                    // 6904, which gives 1726 rpm.
                    engineRpm = ((rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF)) / 4.0;
                }

                sb.append(mode + "," + pid + ": " + decimalFormat.format(engineRpm) + " rpm"
                        + "--Engine RPM");
                blackBoxValues.rpm = engineRpm;
                break;
            case 0x0D:      //Vehicle Speed
                if (rsp.length != 1)
                    return;
                // While the ignition is off, speed is forced to 0. Unlike RPM, the speed is not
                // copied into blackBoxValues here.
                if(blackBoxValues.isIgnitionOff){
                    vehicleSpeed_OBDII = 0;
                } else{
                    vehicleSpeed_OBDII = rsp[0] & 0xFF;
                }

                // The value arrives in km/h and is converted only when the display unit is exactly
                // "Mi/h". A null mileageUnit would throw here.
                if (mileageUnit.equals("Mi/h"))
                    vehicleSpeed_OBDII = vehicleSpeed_OBDII * 0.621371;
                sb.append(mode + "," + pid + ": " + vehicleSpeed_OBDII + " " + mileageUnit
                        + "--Vehicle Speed");
                break;
            case 0x0E:      //Timing Advance
                if (rsp.length != 1)
                    return;
                // This reassignment narrows the formatting to one decimal place, and only for this
                // case. For example, a raw 150 gives 11.
                decimalFormat = new DecimalFormat("#.#");
                sb.append(mode + "," + pid + ": " + decimalFormat.format(((rsp[0] & 0xFF) - 128.0) / 2)
                        + " degree" + "--Ignition Timing Advance for #1 Cylinder");
                break;
            case 0x0F:      //Intake Air Temperature
                if (rsp.length != 1)
                    return;
                int airTemp = (rsp[0] & 0xFF) - 40;
                sb.append(mode + "," + pid + ": " + airTemp + " Celsius"
                        + "--Intake Air Temperature");
                break;
            case 0x10:      //Air Flow Rate from Mass Air Flow Sensor
                if (rsp.length != 2)
                    return;
                double airFlow = ((rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF)) / 100.0;
                sb.append(mode + "," + pid + ": " + decimalFormat.format(airFlow) + " g/s"
                        + "--Air Flow Rate from Mass Air Flow Sensor");
                break;
            case 0x11:      //Absolute Throttle Position
                if (rsp.length != 1)
                    return;
                double throttlePos = (rsp[0] & 0xFF) * 100.0 / 255.0;
                sb.append(mode + "," + pid + ": " + decimalFormat.format(throttlePos) + " %"
                        + "--Absolute Throttle Position");
                break;
            case 0x21:      //Distance Travelled While MIL is Activated
                if (rsp.length != 2)
                    return;
                // The distance is a big-endian count of km, up to 65535. It is converted only when
                // odometerUnit is exactly "Mi".
                distanceMilActivated = (rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF);
                if (odometerUnit.equals("Mi")) {
                    distanceMilActivated = distanceMilActivated * 0.621371;
                    sb.append(mode + "," + pid + ": " + distanceMilActivated + " Mi"
                            + "--Distance Travelled While MIL is Activated");
                }else {
                    sb.append(mode + "," + pid + ": " + distanceMilActivated + " Km"
                            + "--Distance Travelled While MIL is Activated");
                }
                break;
            case 0x2F:      //Fuel Level
                if (rsp.length != 1)
                    return;
                // The raw range 0-255 maps to 0-100%, and the result is also pushed to
                // blackBoxValues.
                fuelLevel = (rsp[0] & 0xFF) * 100.0 / 255;
                sb.append(mode + "," + pid + ": " + decimalFormat.format(fuelLevel) + " %"
                        + "--Fuel level");

                blackBoxValues.fuelLevel = fuelLevel;
                break;
            case 0x31:      //Distance Travelled Since Codes Cleared
                if (rsp.length != 2)
                    return;
                // This uses the same big-endian km decoding and miles conversion as PID 0x21.
                distanceCodeCleared = (rsp[0] & 0xFF) * 256 + (rsp[1] & 0xFF);
                if (odometerUnit.equals("Mi")) {
                    distanceCodeCleared = distanceCodeCleared * 0.621371;
                    sb.append(mode + "," + pid + ": " + distanceCodeCleared + " Mi"
                            + "--Distance Travelled While MIL is Activated");
                }else
                    sb.append(mode + "," + pid + ": " + distanceCodeCleared + " Km"
                            + "--Distance Travelled While MIL is Activated");
                break;
            default:
                StringBuilder strResponse = new StringBuilder();
                // Unknown PIDs are logged as raw uppercase hex, two digits per byte.
                for (byte b : rsp) {
                    LogUtil.i("     " + "Appending hex");
                    strResponse.append(String.format("%02X", b));
                }
                sb.append(mode + "," + pid + ": " + strResponse);
        }
        LogUtil.i("     " + sb);
    }

    /**
     * Logs each two-byte trouble code as its letter prefix, the low six bits of the first byte, a
     * slash, and the second byte. For example, 0x41 0x23 gives "C1/35", because 0x41 >> 6 is 1 and
     * 0x41 & 0x3F is 1.
     */
    private void obdService03Decode(byte[] rsp){
        // With an odd length the first byte is skipped, so the pairs start at index 1. The loop
        // still runs length / 2 times. For example, a length of 5 gives a start of 1 and two
        // pairs, at 1-2 and 3-4.
        int startIndex = (rsp.length % 2 != 0) ? 1 : 0; //如果rsp.length是奇数，有1字节的DTC count
        StringBuilder sb = new StringBuilder();
        final String[] dtcPrefixes = {"P", "C", "B", "U"};
        for(int i = 0; i < rsp.length / 2; i++){
            //mask each byte from negative to positive
            LogUtil.i("     " + "obdService03Decode() -> for loop");
            int byte1 = rsp[startIndex + 2*i] & 0xFF;
            int byte2 = rsp[(startIndex + 2*i) + 1] & 0xFF;
            // A pair of two zero bytes is treated as an empty slot, and nothing is appended for
            // it.
            if (byte1 != 0 || byte2 != 0) { //skip empty trouble code slots
                sb.append(dtcPrefixes[(byte1 >> 6) & 3]);
                sb.append(byte1 & 0x3F);
                sb.append("/");
                sb.append(byte2);
            }
        }
        // The last character is dropped from the built text before logging. An empty builder logs
        // an empty string, so substring never gets a negative end.
        LogUtil.i("     " + "[03]: " + (sb.length() > 0 ? sb.substring(0, sb.length() - 1) : ""));
    }

    private void decode_OAL(String strContent){

        // Odd-length hex text cannot form whole bytes, so it is ignored without any log.
        if (strContent.length() % 2 != 0)
            return;

        LogUtil.i("     " + "OBDII Alarm:");
        byte[] canData = BlackBoxUtils.hexStringToByteArray(strContent);
        obdDataDecode(canData);
    }

    private void decode_HVD(String strContent){

        if (strContent.length() % 2 != 0)
            return;

        LogUtil.i("    " + "J1708:");
        byte[] canData = BlackBoxUtils.hexStringToByteArray(strContent);
        J1708DataDecode(canData);
    }

    @SuppressLint("NewApi")
    private void J1708DataDecode(byte[] buf){
        // This tag is added at most once, because of the contains check.
        if(protocolDescription.contains("J1939") && !protocolDescription.contains("J1708"))
            protocolDescription += "(J1708)";
        int cnt = 0;
        while (cnt < buf.length){
            // The header byte packs two fields. The low six bits give the count of bytes that
            // follow, and the top two bits select the decode path. For example, 0x82 means 2 data
            // bytes with param 2.
            int dataLen = buf[cnt] & 0xFF & 0x3F;
            int param = ((buf[cnt] & 0xFF) >> 6) & 0x03;
            // The check stops when cnt + dataLen reaches buf.length. So a record that would end
            // exactly on the last byte is also dropped, along with anything after it.
            if (cnt + dataLen >= buf.length)//data over range
                break;
            // For a rejected record, the header is still used to skip past it, so the scan stays
            // aligned to the next header.
            if (dataLen < 2 || dataLen > 22 || param == 0) {//invalid data
                cnt += (dataLen+1);
                continue;
            }
            if (param == 1){
                // Param 1 passes all dataLen bytes. The first of these is read later as the
                // message id.
                J1708MidDecode(Arrays.copyOfRange(buf, cnt + 1, cnt + 1 + dataLen));
            }else {
                int pid = buf[cnt + 1] & 0xFF;
                // Param 3 moves the id into the 256 to 511 range, so the same byte value can name
                // a second page of PIDs.
                if(param == 3)
                    pid += 256;
                // The PID byte counts toward dataLen, so only dataLen - 1 value bytes are passed
                // on.
                J1587PidDecode(Arrays.copyOfRange(buf, cnt + 2, cnt + 2 + dataLen - 1), pid);
            }
            cnt += (dataLen + 1);
        }
    }

    private void J1708MidDecode(byte[] message){
        StringBuilder strResponse = new StringBuilder();
        // Index 0 is the message id. It is printed as a decimal MID number rather than as part of
        // the hex.
        for (int i = 1; i < message.length; i++) { // skip message id in response
            LogUtil.i("     " + "J1708MidDecode() -> Appending hex");
            strResponse.append(String.format("%02X", message[i]));
        }
        String strContent = "MID" + (message[0] & 0xFF) + ": " + strResponse.toString().toUpperCase(Locale.US);
        LogUtil.i("     " + strContent);
    }

    private void J1587PidDecode(byte[] buf, int pid){
        DecimalFormat decimalFormat;
        String strContent;
        switch (pid) {
            case 84: // 54 -- Road Speed
                // Each raw unit is 0.805 km/h. For example, 100 gives 80.5 km/h. An empty buf
                // would throw here.
                vehicleSpeed_J1708 = (buf[0] & 0xFF) * 0.805;   //unit:km/h
                if (mileageUnit.equals("Mi/h"))
                    vehicleSpeed_J1708 = vehicleSpeed_J1708 * 0.621371;
                decimalFormat = new DecimalFormat("#.###");
                strContent = "PID" + pid + ": " + decimalFormat.format(vehicleSpeed_J1708)
                        + " " + mileageUnit + " --Road speed";
                break;
            case 96: // 60 -- Fuel Level
                decimalFormat = new DecimalFormat("#.#");
                // The resolution is 0.5% per bit, so 200 gives 100%.
                fuelLevel = (buf[0] & 0xFF) * 0.5;
                strContent = "PID" + pid + ": " + decimalFormat.format(fuelLevel) + " %--Fuel Level";

                blackBoxValues.fuelLevel = fuelLevel;
                break;
            case 110: // 6E -- Engine Coolant Temperature
                // The raw byte is logged directly as Fahrenheit with no offset or scaling.
                strContent = "PID" + pid + ": " + (buf[0] & 0xFF) + " Fahrenheit" + "--Engine Coolant Temperature";
                break;
            case 190: // BE -- Engine speed
                // Engine speed is two bytes at 0.25 rpm per unit. The false flag sets the byte
                // order that getIntValue uses.
                engineRpm = getIntValue(buf, 0, 2, false) * 0.25;
                decimalFormat = new DecimalFormat("#.##");
                strContent = "PID" + pid + ": " + decimalFormat.format(engineRpm) + " RPM--Engine speed";

                blackBoxValues.rpm = engineRpm;
                break;
            case 245: // F5 -- Total Vehicle Distance
                // Four bytes at 0.161 km per unit, then optionally converted to miles. For
                // example, 1000 gives 161 km, or about 100.04 Mi.
                totalVehicleDistance = getIntValue(buf, 0, 4, true) * 0.161;
                if (odometerUnit.equals("Mi"))
                    totalVehicleDistance = totalVehicleDistance * 0.621371;
                decimalFormat = new DecimalFormat("#.###");
                strContent = "PID" + pid + ": " + decimalFormat.format(totalVehicleDistance)
                        + " " + odometerUnit + "--Total Vehicle Distance";
                break;
            default:
                StringBuilder strResponse = new StringBuilder();
                // Other PIDs are logged as raw hex after the PID number.
                for (int i = 0; i < buf.length; i++) {
                    LogUtil.i("     " + "J1587PidDecode() -> default -> Appending hex");
                    strResponse.append(String.format("%02X", buf[i]));
                }
                strContent = "PID" + pid + ": " + strResponse.toString().toUpperCase(Locale.US);
        }
        LogUtil.i("     " + strContent);
    }

    private void decode_CAN(String strContent){

        if (strContent.length() % 2 != 0)
            return;

        LogUtil.i("     " + "J1939:");
        byte[] canData = BlackBoxUtils.hexStringToByteArray(strContent);
        J1939DataDecode(canData);
    }
}
