package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.ApplicationUtil;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

/**
 * Decodes ULBotech device reports, from binary fields and text command replies, into log lines,
 * and copies VIN, device time and fuel totals into blackBoxValues.
 */
public class ULBotechService {
    private Context context;
    private Logger logger;
    private BlackBoxValues blackBoxValues;
    private ApplicationUtil appUtil;
    private boolean isIgnitionOff;
    private String eldAobrdStr;
    private double totalFuelUsed;
    private int engineStatus;
    private int movingStatus;
    private double mileage;
    private String odometerUnit;
    private DateTimeFormatter dateFormat;
    private double engineRpm;
    private int jamming;
    private String eventCode;


    private void hdbDecodeFromBinary(byte[] hdbValueBa) {
        int hdbValue;

        if (hdbValueBa.length != 1) {
            return;
        }

        // Masking with 0xff turns the byte into an unsigned value, 0..255. A value of zero means
        // no behavior flags are set, so nothing is logged.
        hdbValue = hdbValueBa[0] & 0xff;
        if (hdbValue == 0) return;

        LogUtil.i("     Driver Behavior:");
        int hdbBitCount = 8;
        String[] hdbBitStrings = {
                "Rapid acceleration", "Rough braking", "Harsh course",
                "No warmup", "Long idle", "Fatigue driving",
                "Rough terrain", "High RPM",
        };
        String hdbBitStr;
        int currBit;
        for (int i = 0; i < hdbBitCount; i++) {
            hdbBitStr = "";
            // Bit i maps to hdbBitStrings[i].
            currBit = (1 << i);
            if ((currBit & hdbValue) != 0) {
                hdbBitStr = "[Bit" + i + "]--" + hdbBitStrings[i];
            }
            if (!hdbBitStr.equals("")) {
                LogUtil.i(hdbBitStr);
            }
        }
    }

    private void canDecodeFromBinary(byte[] canDataBa) {
        LogUtil.i("     J1939:");
        J1939DataDecode(canDataBa);
    }

    private void hvdDecodeFromBinary(byte[] hvdDataBa) {
        LogUtil.i("     J1708:");
        J1708DataDecode(hvdDataBa);
    }

    private void vinDecodeFromBinary(byte[] vinDataBa) {
        String vinStr;

        /* Get VIN number in string format from byte array */
        try {
            vinStr = BlackBoxUtils.bytesTo_ASCII(vinDataBa);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [BlackBoxUtils.bytesTo_ASCII] " + e.getMessage());
            vinStr = "";
        }
        /* Get VIN number in string format from byte array */

        if (vinStr != null && vinStr.length() > 0) {
            // Non-alphanumeric characters are stripped and the rest is upper-cased. "1hg-cm 82"
            // becomes "1HGCM82".
            blackBoxValues.VIN = vinStr.replaceAll("[^a-zA-Z0-9]+","").toUpperCase(Locale.US);
            LogUtil.i("     VIN After Replacing Special Characters = " + blackBoxValues.VIN);
        } else {
            LogUtil.i("     " + eldAobrdStr + " Plug-in stream VIN is null.");
        }
        // This logs the raw decoded string, before the characters are stripped.
        LogUtil.i("     VIN: " + vinStr);
    }

    @SuppressLint("NewApi")
    private void rfiDecodeFromBinary(byte[] rfiValueBa) {
        String rfiValueStr;
        int rfiAuth;
        String rfiValuePrintStr;

        // The RFID field is 10 ID bytes followed by 1 authorization byte.
        if (rfiValueBa.length != 11) {
            return;
        }

        try {
            /* Get RFID from byte array */
            rfiValueStr = new String(Arrays.copyOfRange(rfiValueBa, 0, 10), "UTF-8");
            /* Get RFID from byte array */
            rfiAuth = (rfiValueBa[10] & 0xff);
            // An authorization byte of zero prints "Unauthorized". Any other value prints
            // "Authorized".
            rfiValuePrintStr = "RFID: " + rfiValueStr + " (" + (rfiAuth == 0 ? "Unauthorized" : "Authorized") + ")";
            LogUtil.i("     " + rfiValuePrintStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            logger.error("     Exception:  [rfiDecodeFromBinary] " + e.getMessage());
        }
    }

    private void egtDecodeFromBinary(byte[] egtValueBa) {
        long egtValue;

        if (egtValueBa.length != 4) {
            return;
        }
        egtValue = getIntValue(egtValueBa, 0, egtValueBa.length, false); //seconds
        // The engine seconds value is kept in the engineRpm field.
        engineRpm = (double) egtValue;
        LogUtil.i("     Engine seconds: " + engineRpm + "(seconds)");
    }

    private void evtDecodeFromBinary(byte[] evtValueBa) {
        int evtValue;
        long evtPara;

        // An event is either a lone 1-byte code or a code followed by a 4-byte parameter. With no
        // parameter, extParam is 0.
        if (evtValueBa.length != 1 && evtValueBa.length != 5) {
            return;
        }
        evtValue = evtValueBa[0] & 0xff;
        evtPara = 0;
        if (evtValueBa.length == 5) {
            evtPara = getIntValue(evtValueBa, 1, 4, false);
        }
        evtCodeStringOut(evtValue, evtPara);
    }

    private void evtCodeStringOut(int evtCode, long extParam) {
        int rfidArraySize = 5;
        String[] rfidArray = {"None", "Interval upload",
                "Angle change upload", "Distance upload", "Request upload"
        }; // 0x00 ~ 0x04

        int accessoryInputArraySize = 2;
        String[] accessoryInputArray = {
                "Rfid reader", "iBeacon"
        };// 0x10 ~ 0x11

        int gFStatusArraySize = 32;
        int gFStatusUnit = 2;
        // The mask is built as a long so that bit 31 tests only that bit of extParam.
        long gFStatusSample = 1; // needing long

        int driverBehaviorArraySize = 8;
        String[] driverBehaviorArray = {
                "Rapid acceleration", "Rough braking", "Harsh course",
                "No warmup", "Long idle", "Fatigue driving",
                "Rough terrain", "High RPM",
        }; // 0x90

        int alarmArraySize = 16;
        String[] alarmArray = {
                "Power cut", "Moved", "Over speed",
                "Jamming", "Geo-fence", "Towing",
                "Reserved", "Input low", "Input high",
                "Reserved", "Panic", "OBD",
                "Reserved", "Reserved", "Accident",
                "Battery low"
        }; // 0xe0

        int conditionStatusArraySize = 16;
        String[] conditionStatusArray = {
                "Power cut", "Moving", "Over speed",
                "Jamming", "Geo-fence alarming", "Immobolizer",
                "ACC", "Input high level", "Input mid level",
                "Engine", "Panic", "OBD alarm",
                "Course rapid change", "Speed rapid change", "Bluetooth connection",
                "OBDII connection"
        }; // 0xf0

        String evtCodeOutput = "";

        if (evtCode < 0x10) {
            // [0x00 ~ 0x04]
            if (evtCode < rfidArraySize) {
                evtCodeOutput = rfidArray[evtCode];
            }
        } else if (evtCode < 0x80) {
            // [0x10 ~ 0x11]
            evtCode -= 0x10;
            if (evtCode < accessoryInputArraySize) {
                evtCodeOutput = accessoryInputArray[evtCode];
            }
        } else if (evtCode == 0x80) {
            // [0x80]
            StringBuilder gFStatus = new StringBuilder();
            for (int i = 0; i < gFStatusArraySize; i++) {
                if ((extParam & (gFStatusSample << i)) != 0) {
                    // Each set bit i is reported as fence number i * 2. Bits 0 and 3 print as
                    // "0|6".
                    gFStatus.append((i * gFStatusUnit) + "|");
                }
            }
            // substring drops the trailing "|" separator.
            evtCodeOutput = "GeoFence status changed: " + gFStatus.substring(0, gFStatus.length() - 1);
        } else if (evtCode == 0x90) {
            // [0x90]
            long driverBehaviorSample = 1; // needing long

            StringBuilder driverBehavior = new StringBuilder();
            for (int i = 0; i < driverBehaviorArraySize; i++) {
                if ((extParam & (driverBehaviorSample << i)) != 0) {
                    driverBehavior.append(driverBehaviorArray[i] + "|");
                }
            }
            evtCodeOutput = "Hash driving detected: " + driverBehavior.substring(0, driverBehavior.length() - 1);
        } else if (evtCode == 0xe0) {
            // [0xe0]
            long alarmSample = 1; // needing long

            StringBuilder alarm = new StringBuilder();
            for (int i = 0; i < alarmArraySize; i++) {
                if ((extParam & (alarmSample << i)) != 0) {
                    alarm.append(alarmArray[i] + "|");
                }
            }
            evtCodeOutput = "Alarm trigged: " + alarm.substring(0, alarm.length() - 1);
        } else if (evtCode == 0xf0) {
            // [0xf0]
            long conditionStatusSample = 1; // needing long
            StringBuilder conditionStatus = new StringBuilder();
            for (int i = 0; i < conditionStatusArraySize; i++) {
                if ((extParam & (conditionStatusSample << i)) != 0) {
                    conditionStatus.append(conditionStatusArray[i] + "|");
                }
            }
            eventCode = conditionStatus.toString();
            if (eventCode.contains("Engine")) {
                // Each 0xf0 event with the Engine bit set flips isIgnitionOff. The flag is not set
                // directly from the bit's value.
                isIgnitionOff = !isIgnitionOff;
            }
            evtCodeOutput = "Device status changed: " + conditionStatus.substring(0, conditionStatus.length() - 1);
        }

        /* String output */
        if (evtCodeOutput.equals("")) {
            // Codes with no matching entry, or entries out of range, print as "Unknown".
            evtCodeOutput = "Unknown";
        }
        evtCodeOutput = "Event code: " + evtCodeOutput;
        /* String output */

        LogUtil.i("     " + evtCodeOutput);
    }

    private void bcnDecodeFromBinary(byte[] bcnValueBa) {
        int i;
        int cPos;
        StringBuilder bcnIdBuilder;
        int bcnSize;
        int bcgLimit;
        long bcMajor;
        long bcMinor;
        String bcnValuePrintStr;
        int bcnBoundary = 0x80;

        // The buffer holds one or more groups in a row. cPos is advanced only inside the loop
        // body.
        for (cPos = 0; cPos < bcnValueBa.length; ) {
            // The top bit of a group's count byte picks the record layout. Clear means 20-byte
            // records, and set means 22-byte records that also carry power level and RSSI.
            if (((bcnValueBa[cPos] & 0xff) & bcnBoundary) == 0) { // Boundary: 0xxx xxxx
                cPos++;
                // The low 7 bits give the number of records in the group, so a group holds at most
                // 127.
                bcgLimit = (bcnValueBa[cPos - 1] & 0xff) & 0x7f; //Trim it: "* 0x7f"
                // The whole group must fit in the buffer, or the rest of the buffer is dropped.
                // For example, a count of 2 read at offset 0 needs 1 + 40 = 41 bytes.
                if (bcnValueBa.length < cPos + bcgLimit * 20) { // 20: 16 + 2 + 2
                    return;
                }

                for (i = 0; i < bcgLimit; i++) {
                    /* Get iBeacon Id from byte array */
                    bcnIdBuilder = new StringBuilder();
                    int bcnUUIDSize = 16;
                    for (int k = 0; k < bcnUUIDSize; k++) {
                        bcnIdBuilder.append(String.format("%02X", bcnValueBa[cPos]));
                        cPos++;
                    }
                    /* Get Major from byte array */
                    bcMajor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    /* Get Minor from byte array */
                    bcMinor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    // "%X0000" writes the value in hex followed by four literal zeros. Major 0x1A
                    // prints as "1A0000".
                    bcnValuePrintStr = "iBeacon lost UUID:" + bcnIdBuilder.toString().toUpperCase(Locale.US)
                            + " Major:" + String.format("%X0000", bcMajor)
                            + " Minor:" + String.format("%X0000", bcMinor);
                    LogUtil.i("     " + bcnValuePrintStr);
                }
            } else { // Boundary: 1xxx xxxx
                cPos++;
                bcgLimit = (bcnValueBa[cPos - 1] & 0xff) & 0x7f; //Trim it: "* 0x7f"
                // The same whole-group check applies here with 22-byte records. A count of 2 needs
                // 1 + 44 = 45 bytes.
                if (bcnValueBa.length < cPos + bcgLimit * 22) { // 22: 16 + 2 + 2 + 1 + 1
                    return;
                }

                for (i = 0; i < bcgLimit; i++) {
                    /* Get iBeacon Id from byte array */
                    bcnIdBuilder = new StringBuilder();
                    bcnSize = 16;
                    for (int k = 0; k < bcnSize; k++) {
                        bcnIdBuilder.append(String.format("%02X", bcnValueBa[cPos]));
                        cPos++;
                    }
                    /* Get Major from byte array */
                    bcMajor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    /* Get Minor from byte array */
                    bcMinor = getIntValue(bcnValueBa, cPos, 2, false);
                    cPos += 2;
                    // The last two bytes of each record are power level and RSSI. RSSI is printed
                    // with a leading minus, so 60 shows as "-60 dbm".
                    Byte PowerLevel = bcnValueBa[cPos++];
                    Byte BcRssiValue = bcnValueBa[cPos++];
                    bcnValuePrintStr = "iBeacon lost UUID:" + bcnIdBuilder.toString().toUpperCase(Locale.US)
                            + " Major:" + String.format("%X0000", bcMajor)
                            + " Minor:" + String.format("%X0000", bcMinor)
                            + " Power:" + (String.format("0x%X0000", PowerLevel))
                            + " RSSI:-" + String.format("%d", BcRssiValue)
                            + " dbm";
                    LogUtil.i("     " + bcnValuePrintStr);
                }
            }
        }
    }
    //******************************************************************************************************************
    private void tripReportDataDecodeFromBinary(byte[] tripReportValueBa) {
        long tempValue;
        int cPos;
        int tripStartTime, tripEndTime;
        double tripFuelConsumptionStart, tripFuelConsumptionEnd;
        StringBuilder tripReportStr;
        double my_gallon = 11.024;

        // The 49 bytes are made up of eight 4-byte fields, one skipped byte, three more 4-byte
        // fields and two 2-byte fields: 32 + 1 + 12 + 4 = 49.
        if (tripReportValueBa.length != 49) {
            return;
        }
        cPos = 0;
        // Trip report
        //    - Start time
        //    - End time
        //    - Start latitude
        //    - Start longitude
        //    - End latitude
        //    - End longitude
        //    - Start mileage (m)
        //    - End mileage (m)
        //    - Start fuel consumption
        //    - End fuel consumption
        //    - Idle time (seconds)
        //    - Max speed (Km/h)
        //    - Max RPM

        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        final DecimalFormat fuelUsageFormat = new DecimalFormat("#.####");
        final DecimalFormat gpsFormat = new DecimalFormat("#.######");
        tripReportStr = new StringBuilder();
        tripReportStr.append("\n     Trip report data:");

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        // Masking the top bit keeps the seconds count non-negative before it is added to the UTC
        // base time built below.
        tripStartTime = (int) tempValue & 0x7fffffff; //seconds
        // A zero seconds count means the device reported no time, so the time is printed as
        // "Unknown".
        if (tripStartTime == 0) {
            tripReportStr.append("\n          Start time: Unknown");
        } else {
            tripReportStr.append("\n          Start time: " +
                    new DateTime(2000, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"))
                            .plusSeconds(tripStartTime).toString()
            );
        }

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        tripEndTime = (int) tempValue & 0x7fffffff; //seconds
        if (tripEndTime == 0) {
            tripReportStr.append("\n          End time: Unknown");
        } else {
            tripReportStr.append("\n          End time: " +
                    new DateTime(2000, 1, 1, 0, 0, 0, 0, DateTimeZone.forID("UTC"))
                            .plusSeconds(tripEndTime).toString()
            );
        }

        // Coordinates are signed millionths of a degree. A raw value of 31234567 prints as
        // 31.234567.
        tripReportStr.append("\n          Start latitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;
        tripReportStr.append("\n          Start longitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;
        tripReportStr.append("\n          End latitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;
        tripReportStr.append("\n          End longitude: " + gpsFormat.format(getIntValue(tripReportValueBa, cPos, 4, true) / (double) 1000000));
        cPos += 4;

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        // Mileage arrives in meters. A raw value of 123456 prints as 123.46 Km.
        tripReportStr.append("\n          Start mileage: " + (decimalFormat.format((double) tempValue / 1000)) + " Km");

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value
        cPos += 4;
        tripReportStr.append("\n          End mileage: " + (decimalFormat.format((double) tempValue / 1000)) + " Km");

        // one byte is skipped before the fuel values
        cPos++;
        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value (1/10000)
        cPos += 4;
        // The raw value is in 1/10000 units and is then divided by my_gallon. A raw value of
        // 110240 gives 11.024 / 11.024 = 1.
        tripFuelConsumptionStart = (double) tempValue / 10000 / my_gallon;
        tripReportStr.append("\n          Start fuel consumption: " + fuelUsageFormat.format(tripFuelConsumptionStart) + " (L)");

        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //long value (1/10000)
        cPos += 4;
        tripFuelConsumptionEnd = (double) tempValue / 10000 / my_gallon;
        tripReportStr.append("\n          End fuel consumption: "
                + fuelUsageFormat.format(tripFuelConsumptionEnd) + " (L)"
        );

        //---------------------------------------------------------------------------------------------------
        tempValue = getIntValue(tripReportValueBa, cPos, 4, false); //Idle time
        cPos += 4;
        tripReportStr.append("\n          Idle seconds: " + tempValue + " seconds");

        tempValue = getIntValue(tripReportValueBa, cPos, 2, false);
        cPos += 2;
        tripReportStr.append("\n          Maximum speed: " + (decimalFormat.format((double) tempValue)) + " Km/h");

        tempValue = getIntValue(tripReportValueBa, cPos, 2, false);
        cPos += 2;
        tripReportStr.append("\n          Maximum RPM: " + (decimalFormat.format((double) tempValue)) + " rpm");

        LogUtil.i("     " + tripReportStr);
        //****************************** Decode Trip Report *******************************
    }

    // **************************** Text(Commands) data decode functions ****************************
    private void decode_TIM(String timeStr) {
        // The device sends time as "HH:mm:ss-dd.MM.yy", read as UTC. It is then re-printed with
        // the dateFormat field.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").withZone(DateTimeZone.forID("UTC"));
        DateTime deviceTime = dtf.parseDateTime(timeStr);
        blackBoxValues.blackBoxDate = dateFormat.print(deviceTime);
        LogUtil.i("     " + eldAobrdStr + " Device Time clock: " + blackBoxValues.blackBoxDate);
    }

    private void decode_STT(String sttStr) {
        String printStrDevice, printStrAlarm;
        int bitValue;
        String[] printStrDeviceArray = {"Power cut", "Moving", "Over speed", "Jamming", "Geo-fence alarming", "Immobolizer",
                "ACC", "Input high level", "Input mid level", "Engine", "Panic", "OBD alarm",
                "Course rapid change", "Speed rapid change", "Bluetooth connection", "OBDII connection"};
        String[] printStrAlarmArray = {"Power cut", "Moved", "Over speed", "Jamming", "Geo-fence", "Towing",
                "Input low", "Input high", "Reserved", "Reserved", "Panic", "OBD",
                "Reserved", "Reserved", "Accident", "Battery low"};
        int sttValue;
        int alarmValue;
        String[] sttAlarmArray;

        sttAlarmArray = sttStr.split(";");
        // The expected form is "status;alarm", both in hex. Any other number of parts is ignored.
        if (sttAlarmArray.length != 2) {
            return;
        }
        LogUtil.i("     STT(Device status and Alarms triggered):");

        sttValue = Integer.parseInt(sttAlarmArray[0], 16);
        alarmValue = Integer.parseInt(sttAlarmArray[1], 16);

        printStrDevice = "Status:";
        LogUtil.i(printStrDevice);
        for (int i = 0; i < 16; i++) {
            // Bit i of the status word maps to printStrDeviceArray[i]. Bits 1, 3 and 9 also set
            // movingStatus, jamming and engineStatus.
            bitValue = (short) (1 << i) & (sttValue);
            printStrDevice = "[Bit " + i + "]: " + ((bitValue != 0) ? "1" : "0") + "--" + printStrDeviceArray[i];
            printStrDevice = "     " + printStrDevice;
            LogUtil.i(printStrDevice);
            // Jamming
            if (i == 3) {
                jamming = (bitValue != 0) ? 1 : 0;
            }
            // Moving
            if (i == 1) {
                movingStatus = (bitValue != 0) ? 1 : 0;
            }
            // Engine
            if (i == 9) {
                engineStatus = (bitValue != 0) ? 1 : 0;
            }
        }

        printStrAlarm = "Alarm:";
        LogUtil.i(printStrAlarm);
        for (int i = 0; i < 16; i++) {
            bitValue = (short) (1 << i) & (alarmValue);
            printStrAlarm = "[Bit " + i + "]: " + ((bitValue != 0) ? "1" : "0") + "--" + printStrAlarmArray[i];
            printStrAlarm = "     " + printStrAlarm;
            LogUtil.i(printStrAlarm);
        }
        // Moving and engine status are saved to settings. The jamming value stays only in its
        // field.
        appUtil.setSetting(context, "ULBotech_MovingStatus", Integer.toString(movingStatus));
        appUtil.setSetting(context, "ULBotech_EngineStatus", Integer.toString(engineStatus));
    }

    private void decode_FUL(String fulStr) {
        double myGallon = 11.024;
        totalFuelUsed = Double.parseDouble(fulStr);
        // This uses the same scaling as the trip report fuel fields. The result is also stored in
        // blackBoxValues.
        totalFuelUsed = totalFuelUsed / 10000 / myGallon;
        final DecimalFormat fuelUsageFormat = new DecimalFormat("#.####");
        LogUtil.i("     Fuel consumed: " + fuelUsageFormat.format(totalFuelUsed) + " (L)");
        blackBoxValues.totalFuelUsed = totalFuelUsed;
    }

    private void decode_ADC(String adcStr) {
        String[] adcArray;
        int adcChannel;
        String adcValueOutput;
        int adcValueOutputCount;
        String[] adcValueOutputArray = {"Car Battery", "Device Temp.", "Inner Battery", "Input voltage"};
        String[] adcValueUnit = {"(V)", "(Celsius)", "(V)", "(V)"};
        adcArray = adcStr.split(";");
        // The input is "channel;value" pairs. An odd number of parts skips the whole reply.
        if (adcArray.length % 2 != 0) return;
        LogUtil.i("Analog value:");
        for (int i = 0; i < adcArray.length / 2; i++) {
            LogUtil.i("     decode_ADC() -> for loop");
            adcValueOutput = "";
            adcChannel = Integer.parseInt(Integer.toString(i));
            // A pair is printed only when its channel field equals its position. For example,
            // "0;12.5;1;35" prints both pairs.
            if (Integer.toString(adcChannel).equals(adcArray[i * 2])) {
                adcValueOutputCount = adcValueOutputArray.length;
                adcValueOutput = adcChannel + ": " + adcArray[i * 2 + 1] + adcValueUnit[adcChannel] + "--"
                        + ((adcChannel < adcValueOutputCount) ? (adcValueOutputArray[adcChannel]) : ("Unknown"));
                LogUtil.i("     " + adcValueOutput);
            }
        }
    }

    private void decode_GFS(String gfsStr) {
        String[] gfStatusGry;
        String printStrGf, gfStatusStr, gfAlarmStr;
        long gfStatusValue, gfAlarmValue;
        long bitValue;
        gfStatusGry = gfsStr.split(";");
        if (gfStatusGry.length != 2) {
            return;
        }
        LogUtil.i("     Geo-fence:");

        int gfStatusBits = 32;
        gfStatusStr = gfStatusGry[0];
        gfAlarmStr = gfStatusGry[1];
        // There is one bit per fence, 32 fences in all. The values are parsed as long so that a
        // top bit set in 8-digit hex still parses.
        gfStatusValue = Long.parseLong(gfStatusStr, 16);
        gfAlarmValue = Long.parseLong(gfAlarmStr, 16);
        LogUtil.i("     Status (I: Inside the fence, O: Outside the fence or no fence set):");
        for (int i = 0; i < gfStatusBits / 2; i++) {
            bitValue = (1 << i) & (gfStatusValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "I" : "O");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
        for (int i = (gfStatusBits / 2); i < gfStatusBits; i++) {
            bitValue = (1 << i) & (gfStatusValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "I" : "O");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
        LogUtil.i("     Alarm (Y: Alarm triggered in fence, N: No alarm triggered in fence):");
        for (int i = 0; i < gfStatusBits / 2; i++) {
            bitValue = (1 << i) & (gfAlarmValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "Y" : "N");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
        for (int i = (gfStatusBits / 2); i < gfStatusBits; i++) {
            bitValue = (1 << i) & (gfAlarmValue);
            printStrGf = i + ": " + ((bitValue != 0) ? "Y" : "N");
            printStrGf = "     " + printStrGf;
            LogUtil.i(printStrGf);
        }
    }

    private void decode_MGR(String mgrStr) {
        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        if(odometerUnit.equals("Mi")){
            // In miles mode the meters value is converted to miles, so 1609 gives about 1.0.
            // Otherwise it is shown in Km.
            mileage = Double.parseDouble(mgrStr) * 0.000621371;
        }else{
            mileage = Double.parseDouble(mgrStr) / 1000;
        }
        LogUtil.i("     Mileage: " + decimalFormat.format(mileage) + " " + odometerUnit);
    }

    private void decode_MGS(String mgsStr) {
        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // This local variable hides the field, so an MGS reply never updates the stored mileage.
        double mileage;
        if(odometerUnit.equals("Mi")){
            mileage = Double.parseDouble(mgsStr) * 0.000621371;
        }else{
            mileage = Double.parseDouble(mgsStr) / 1000;
        }
        LogUtil.i("     Mileage: " + decimalFormat.format(mileage) + " " + odometerUnit);
    }

    private void decode_OBD(String obdStr) {
        // Each byte needs two hex digits, so a string of odd length is ignored.
        if (obdStr.length() % 2 != 0) {
            return;
        }
        LogUtil.i("     OBDII:");
        byte[] obdValueByteArray = BlackBoxUtils.hexStringToByteArray(obdStr);
        obdDataDecode(obdValueByteArray);
    }

    @SuppressLint("NewApi")
    private void obdDataDecode(byte[] obdDataBa) {
        int cPos;
        int obdPidLength;
        byte[] obdValue;
        int obdSerialNumber;
        int obdServiceId;
        int wrongHeaderCount;
        cPos = 0;
        wrongHeaderCount = 0;
        while (cPos < obdDataBa.length) {
            // For example, head byte 0x41 gives record length 4 and service id 1.
            obdSerialNumber = (obdDataBa[cPos] & 0xff) >> 4 & 0x0f;
            // The high nibble of the head byte is the record's total length, head byte included.
            // Decoding stops if that length would run past the end of the buffer.
            if ((cPos + obdSerialNumber) > obdDataBa.length) {
                break;
            }
            //Head byte: [Record length, 4-bit] [Service id, 4-bit]
            if ((obdSerialNumber < 3) || (obdSerialNumber > 8)) {
                wrongHeaderCount++;
                if (wrongHeaderCount <= 2) {
                    cPos += obdSerialNumber;
                    continue;
                } else {
                    logger.info("     Wrong OBD Data(Discarding...)");
                    break; // Discard wrong pattern(OBD data)
                }
            }
            obdServiceId = (obdDataBa[cPos] & 0xff) & 0x0f;
            switch (obdServiceId) {
                case 0x01:
                case 0x02:
                    obdPidLength = 2; //[head byte + PID byte]
                    // The value is whatever follows the head and PID bytes. A record of length 5
                    // leaves 3 value bytes.
                    obdValue = Arrays.copyOfRange(obdDataBa, cPos + obdPidLength, cPos + obdSerialNumber);
                    int obdPidId = obdDataBa[cPos + 1] & 0xff;
                    obdService0102Decode(obdValue, obdServiceId, obdPidId);
                    break;
                case 0x03:
                    obdPidLength = 1;//[head byte]
                    // Service 03 has no PID byte, so the value starts right after the head byte.
                    obdValue = Arrays.copyOfRange(obdDataBa, cPos + obdPidLength, cPos + obdSerialNumber);
                    obdService03Decode(obdValue);
                    break;
            }
            // Records with any other service id are not decoded, but decoding still moves past
            // them by their length.
            cPos += obdSerialNumber;
            // a valid record resets the wrong header count
            wrongHeaderCount = 0;
        }
    }

}
