/*
 * Decodes comma-separated text messages into info objects, reading every field by its position.
 * parseMsgType names a message's kind from its second field. Each other public parser handles one
 * kind of message. Counts carried inside a message are clamped to the fields actually present
 * before any indexing. PID readings pass through parsePidData, which turns a hex id and a hex
 * value into a unit-suffixed string on a PIDInfo. These readings come from PID messages and from
 * the '/'-separated pid, freeze-frame and snapshot fields of an IDR message.
 */
package com.lorvatix.util;

import android.content.Context;

import com.lorvatix.info.DTCInfo;
import com.lorvatix.info.IDRInfo;
import com.lorvatix.info.PIDInfo;
import com.lorvatix.info.SettingInfo;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Has only static methods and declares no fields, so it keeps no state between calls; all results
 * live in the objects or values each method returns.
 */
public class DataParseUtil {
    /**
     * Compares the second comma field, ignoring case, against nine known kinds and returns the
     * matching upper-case name. For example, "X,pidt,1" gives "PIDT". Any other text gives an
     * empty string. Input with no comma splits into a single field, so str[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String parseMsgType(String data) {
        String[] str = data.split(",");
        String res = "";
        if ("IDR".equalsIgnoreCase(str[1])) {
            res = "IDR";
        } else if ("CI".equalsIgnoreCase(str[1])) {
            res = "CI";
        } else if ("SI".equalsIgnoreCase(str[1])) {
            res = "SI";
        } else if ("QI".equalsIgnoreCase(str[1])) {
            res = "QI";
        } else if ("PIDT".equalsIgnoreCase(str[1])) {
            res = "PIDT";
        } else if ("PID".equalsIgnoreCase(str[1])) {
            res = "PID";
        } else if ("DTC".equalsIgnoreCase(str[1])) {
            res = "DTC";
        } else if ("OTA".equalsIgnoreCase(str[1])) {
            res = "OTA";
        } else if ("TEST".equalsIgnoreCase(str[1])) {
            res = "TEST";
        }
        return res;
    }

    /**
     * Copies fields 0 to 24 into an IDRInfo by position, so the message needs at least 25 comma
     * fields or an ArrayIndexOutOfBoundsException escapes. String.split drops trailing empty
     * strings, so empty final fields count against that minimum. The pid, freeze-frame and
     * snapshot fields are then each decoded into a PIDInfo of their own.
     */
    public static IDRInfo parseIDR(Context context, String data) {
        String[] str = data.split(",");
        IDRInfo idr = new IDRInfo();
        // Drops the first two characters of field 0 to form the serial. A field 0 shorter than two
        // characters throws StringIndexOutOfBoundsException, and this is not caught.
        idr.terminalSN = str[0].substring(2);
        idr.idr = str[1];
        idr.ignitionTime = str[2];
        idr.runTime = str[3];
        idr.locateStatus = str[4];
        idr.latitude = str[5];
        idr.longitude = str[6];
        idr.gpsDataAndTime = str[7];
        idr.satelliteNumber = str[8];
        idr.gpsSpeed = str[9];
        idr.direction = str[10];
        idr.altitude = str[11];
        idr.horizontalPositionPrecision = str[12];
        idr.vehicleStatusBit = str[13];
        idr.alarmEvents = str[14];
        idr.alarmValues = str[15];
        idr.mileage = str[16];
        idr.fuelConsumption = str[17];
        idr.vehicleVoltage = str[18];
        idr.mil = str[19];
        idr.diagnosisProtocol = str[20];
        idr.pid = str[21];
        idr.dtc = str[22];
        idr.freezeFrame = str[23];
        idr.snapshot = str[24];
        // An empty or null pid field skips decoding entirely, so idr.pidValues is not set by this
        // method.
        if (idr.pid != null && !idr.pid.equals("")) {
            try {
                String pids[] = idr.pid.split("/");
                PIDInfo info = new PIDInfo();
                info.diagnoseProtocol = "";
                // entries alternate pid and value
                info.pidNumber = pids.length / 2;
                // Integer division drops an unpaired trailing id. For example, "210C/0BB8/210D"
                // gives pidNumber 1, and 210D is neither recorded nor decoded.
                if (info.pidNumber > 0) {
                    // Example: "210C/0BB8/210D/3C" gives pidNumber 2. Id 0x210C turns 0x0BB8 into
                    // engineRPM "3000 Round/min", and id 0x210D turns 0x3C into vehicleSpeed "60
                    // Km/h".
                    for (int i = 0; i < (info.pidNumber * 2); i += 2) {
                        String pid_s = pids[i];
                        String pidValues = pids[i + 1];
                        info.pids.add(pid_s);
                        info.pidVlaues.add(pidValues);
                        // parsePidData returns the same instance it receives, so one PIDInfo
                        // collects every reading. Ids and raw values are added before decoding, so
                        // ids with no matching case still appear in both lists.
                        info = parsePidData(context, info, pid_s, pidValues);
                    }
                }
                // Assigned only after the whole loop succeeds. If any id or value is not valid
                // hex, the catch below discards this entire PIDInfo. The freeze-frame and snapshot
                // sections still run afterwards.
                idr.pidValues = info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Uses the same alternating id/value pairing and decoding as the pid field, but the result
        // goes to freezeFramePids. A failure here is caught separately and leaves the pid result
        // in place.
        if (idr.freezeFrame != null && !idr.freezeFrame.equals("")) {
            try {
                String pids[] = idr.freezeFrame.split("/");
                PIDInfo info = new PIDInfo();
                info.diagnoseProtocol = "";
                info.pidNumber = pids.length / 2;
                if (info.pidNumber > 0) {
                    for (int i = 0; i < (info.pidNumber * 2); i += 2) {
                        String pid_s = pids[i];
                        String pidValues = pids[i + 1];
                        info.pids.add(pid_s);
                        info.pidVlaues.add(pidValues);
                        info = parsePidData(context, info, pid_s, pidValues);
                    }
                }
                idr.freezeFramePids = info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same pairing again for the snapshot field, stored in snapshotPids; its own catch keeps a
        // bad snapshot from affecting the two earlier sections.
        if (idr.snapshot != null && !idr.snapshot.equals("")) {
            try {
                String pids[] = idr.snapshot.split("/");
                PIDInfo info = new PIDInfo();
                info.diagnoseProtocol = "";
                info.pidNumber = pids.length / 2;
                if (info.pidNumber > 0) {
                    for (int i = 0; i < (info.pidNumber * 2); i += 2) {
                        String pid_s = pids[i];
                        String pidValues = pids[i + 1];
                        info.pids.add(pid_s);
                        info.pidVlaues.add(pidValues);
                        info = parsePidData(context, info, pid_s, pidValues);
                    }
                }
                idr.snapshotPids = info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Logs the record even when one or more PID sections were discarded by their catch blocks.
        LogUtil.i(idr.toString());

        return idr;
    }

    /**
     * Reads a trouble-code message: field 2 is a type, field 3 a protocol, field 4 a count, and
     * the codes follow from field 5.
     */
    public static DTCInfo parseDTC(String data) {
        DTCInfo info = new DTCInfo();
        String[] str = data.split(",");
        // A non-numeric type throws NumberFormatException, and nothing here catches it.
        info.dtcType = Integer.parseInt(str[2]);
        LogUtil.d("error code:" + info.dtcType);

        // Any type above 1 returns a DTCInfo with only dtcType set. Types 0, 1 and negative values
        // go on to read the protocol and the codes.
        if (Integer.parseInt(str[2]) > 1) {
            return info;
        }

        info.diagnosisProtocol = str[3];
        // Clamps the declared count to the fields actually present and to no less than zero. For
        // example, with 7 fields and a declared count of 3, min(3, 7 - 5) gives 2 codes. A count
        // of -1 gives 0, which makes an empty array.
        info.dtcNumber = Math.max(0, Math.min(Integer.parseInt(str[4]), str.length - 5));
        info.dtcs = new String[info.dtcNumber];
        for (int i = 0; i < info.dtcNumber; i++) {
            // Codes are copied as raw strings, with no parsing.
            info.dtcs[i] = str[5 + i];
        }
        LogUtil.i(info.toString());
        return info;
    }

    /**
     * Returns true only when the third field is exactly "0"; "00" or " 0" give false. Fewer than
     * three fields, including a message whose third field is empty and is therefore dropped by
     * split, throw ArrayIndexOutOfBoundsException.
     */
    public static boolean parseSetting(String data) {
        String[] str = data.split(",");
        return "0".equals(str[2]);
    }

    /**
     * Field 2 holds the number of key/value pairs, which start at field 3 and alternate key then
     * value. Each recognised key fills one SettingInfo field.
     */
    public static SettingInfo parseQI(String data) {
        String[] str = data.split(",");
        SettingInfo info = new SettingInfo();
        // Clamps the pair count to the complete pairs present. For example, 8 fields with a
        // declared count of 3 give min(3, (8 - 3) / 2) = 2, so an unpaired last key is ignored. A
        // non-numeric count throws NumberFormatException.
        int len = Math.max(0, Math.min(Integer.parseInt(str[2]), (str.length - 3) / 2));
        for (int i = 0; i < len * 2; i += 2) {
            // Keys are matched exactly and case-sensitively against A01 to A18 and B01 to B26. An
            // unknown key is skipped along with its value, and when a key repeats, the later value
            // overwrites the earlier one.
            if ("A01".equals(str[3 + i])) {
                info.terminalSN = str[4 + i];
            } else if ("A02".equals(str[3 + i])) {
                info.bluetoothDeviceName = str[4 + i];
            } else if ("A03".equals(str[3 + i])) {
                info.terminalRTCTime = str[4 + i];
            } else if ("A04".equals(str[3 + i])) {
                info.terminalWorkMode = str[4 + i];
            } else if ("A05".equals(str[3 + i])) {
                info.theFuelConsumptionType = str[4 + i];
            } else if ("A06".equals(str[3 + i])) {
                info.theengineEmission = str[4 + i];
            } else if ("A07".equals(str[3 + i])) {
                info.vehicleVINCode = str[4 + i];
            } else if ("A08".equals(str[3 + i])) {
                info.licensePlateNumber = str[4 + i];
            } else if ("A09".equals(str[3 + i])) {
                info.totalMileage = str[4 + i];
            } else if ("A10".equals(str[3 + i])) {
                info.totalFuelConsumption = str[4 + i];
            } else if ("A11".equals(str[3 + i])) {
                info.engineFlameOurDelayTime = str[4 + i];
            } else if ("A12".equals(str[3 + i])) {
                info.swVersion = str[4 + i];
            } else if ("A13".equals(str[3 + i])) {
                info.hardwareVersion = str[4 + i];
            } else if ("A14".equals(str[3 + i])) {
                info.pidCollectType = str[4 + i];
            } else if ("A15".equals(str[3 + i])) {
                info.comprehensiveDataIntervalTime = str[4 + i];
            } else if ("A16".equals(str[3 + i])) {
                info.obdswVersion = str[4 + i];
            } else if ("A17".equals(str[3 + i])) {
                info.obdhardwareVersion = str[4 + i];
            } else if ("A18".equals(str[3 + i])) {
                info.historyCompletionSwitch = str[4 + i];
            } else if ("B01".equals(str[3 + i])) {
                info.powerOnAlarmSwitch = str[4 + i];
            } else if ("B02".equals(str[3 + i])) {
                info.ignitiOnAlarmSwitch = str[4 + i];
            } else if ("B03".equals(str[3 + i])) {
                info.flameOutAlarmSwitch = str[4 + i];
            } else if ("B04".equals(str[3 + i])) {
                info.overSpeedAlarmSwitch = str[4 + i];
            } else if ("B05".equals(str[3 + i])) {
                info.overSpeedThresholdValue = str[4 + i];
            } else if ("B06".equals(str[3 + i])) {
                info.packingWithoutFlameOutSwitch = str[4 + i];
            } else if ("B07".equals(str[3 + i])) {
                info.packingWithoutFlameOurTimeThresholdValue = str[4 + i];
            } else if ("B08".equals(str[3 + i])) {
                info.lowVoltageAlarmSwitch = str[4 + i];
            } else if ("B09".equals(str[3 + i])) {
                info.lowVoltageAlarmThresholdValue = str[4 + i];
            } else if ("B10".equals(str[3 + i])) {
                info.engineCoolantTemperatureTooHighAlarmSwitch = str[4 + i];
            } else if ("B11".equals(str[3 + i])) {
                info.engineCoolantTemperatureTooHighAlarmThresholdValue = str[4 + i];
            } else if ("B12".equals(str[3 + i])) {
                info.engineRevolutionTooHighAlarmSwitch = str[4 + i];
            } else if ("B13".equals(str[3 + i])) {
                info.engineRevolutionTooHighAlarmThresholdValue = str[4 + i];
            } else if ("B14".equals(str[3 + i])) {
                info.collisionAlarmSwitch = str[4 + i];
            } else if ("B15".equals(str[3 + i])) {
                info.collisionAlarmThresholdValue = str[4 + i];
            } else if ("B16".equals(str[3 + i])) {
                info.shakeEventSwitch = str[4 + i];
            } else if ("B17".equals(str[3 + i])) {
                info.shakeThresholdValue = str[4 + i];
            } else if ("B18".equals(str[3 + i])) {
                info.towAlarmSwitch = str[4 + i];
            } else if ("B19".equals(str[3 + i])) {
                info.dangerousDriving = str[4 + i];
            } else if ("B20".equals(str[3 + i])) {
                info.dangerousDrivingThresholdValue = str[4 + i];
            } else if ("B21".equals(str[3 + i])) {
                info.fatigueDrivingSwitch = str[4 + i];
            } else if ("B22".equals(str[3 + i])) {
                info.fatigueDrivingThresholdValue = str[4 + i];
            } else if ("B23".equals(str[3 + i])) {
                info.accelerationAlarmSwitch = str[4 + i];
            } else if ("B24".equals(str[3 + i])) {
                info.accelerationAlarmThresholdValue = str[4 + i];
            } else if ("B25".equals(str[3 + i])) {
                info.slowdownAlarmSwitch = str[4 + i];
            } else if ("B26".equals(str[3 + i])) {
                info.slowdownAlarmThresholdValue = str[4 + i];
            }
        }
        // Logs the populated settings; fields whose keys never appeared keep whatever SettingInfo
        // initialises them to.
        LogUtil.i(info.toString());
        return info;
    }

    /**
     * Reads a list of ids only. Field 2 is the protocol, field 3 the count, and the ids start at
     * field 4. No values are read and nothing is decoded, so pidVlaues is left untouched and no
     * Context is needed.
     */
    public static PIDInfo parsePIDT(String data) {
        String[] str = data.split(",");
        PIDInfo info = new PIDInfo();

        info.diagnoseProtocol = str[2];
        // Clamps the count to the ids present. For example, 6 fields with a declared count of 5
        // give min(5, 6 - 4) = 2 ids.
        info.pidNumber = Math.max(0, Math.min(Integer.parseInt(str[3]), str.length - 4));

        // A count of zero or less skips the loop, leaving an empty id list.
        if (info.pidNumber > 0) {
            for (int i = 0; i < info.pidNumber; i++) {
                info.pids.add(str[4 + i]);
            }
        }
        return info;
    }

    /**
     * Uses the same layout as parsePIDT, except that every id is followed by its hex value, which
     * is decoded through parsePidData. Unlike parseIDR, this method does not catch malformed hex,
     * so the NumberFormatException reaches the caller.
     */
    public static PIDInfo parsePID(Context context, String data) {
        String[] str = data.split(",");
        PIDInfo info = new PIDInfo();

        info.diagnoseProtocol = str[2];
        // Clamps to complete id/value pairs. For example, 7 fields with a declared count of 3 give
        // min(3, (7 - 4) / 2) = 1 pair, and the trailing unpaired id is ignored.
        info.pidNumber = Math.max(0, Math.min(Integer.parseInt(str[3]), (str.length - 4) / 2));

        if (info.pidNumber > 0) {
            for (int i = 0; i < (info.pidNumber * 2); i += 2) {
                String pid = str[4 + i];
                String pidValues = str[5 + i];
                info.pids.add(pid);
                info.pidVlaues.add(pidValues);
                // The returned instance is the same info, so the reassignment only keeps the loop
                // working on one object.
                info = parsePidData(context, info, pid, pidValues);
            }
        }

        return info;
    }

    /**
     * Parses the id as hex and switches on its decimal value; the comment on each case gives the
     * hex form. Each case that sets a field decodes the value, appends a unit, stores the text on
     * info and usually logs it. Ids with no case leave info unchanged, apart from the lists the
     * caller already filled. Returns the same info instance.
     */
    private static PIDInfo parsePidData(Context context, PIDInfo info, String pid, String value) {
        // An id that is not valid hex throws NumberFormatException before the switch is reached.
        int pid_i = Integer.parseInt(pid, 16);
        switch (pid_i) {
            case 100:// 64
                // Long.parseLong accepts up to 16 hex digits, and the result is printed in full
                // with no cast.
                info.engineOilPressure = Long.parseLong(value, 16) + " kPa";
                LogUtil.i("     PidInfo engineOilPressure = " + info.engineOilPressure);
                break;
            case 101:// 65
                // The (int) cast keeps only the low 32 bits, so eight-digit values above 7FFFFFFF
                // come out negative. For example, "FFFFFFF6" gives "-10 kPa".
                info.engineCrankcasePressure = (int) Long.parseLong(value, 16) + " kPa";
                LogUtil.i("     PidInfo engineCrankcasePressure = " + info.engineCrankcasePressure);
                break;
            case 102:// 66
                // Integer.parseInt with radix 16 accepts values only up to 7FFFFFFF. "80000000"
                // throws NumberFormatException, which parseIDR catches and parsePID passes on.
                info.engineIntakeManifold1Pressure = Integer.parseInt(value, 16) + " kPa";
                LogUtil.i("     PidInfo engineIntakeManifold1Pressure = " + info.engineIntakeManifold1Pressure);
                break;
            case 110:// 6e
                info.engineCoolantTemperature1 = (int) Long.parseLong(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo engineCoolantTemperature1 = " + info.engineCoolantTemperature1);
                break;
            case 111:// 6f
                // The BigInteger route accepts hex of any length, and doubleValue prints with a
                // fractional part. For example, "4B" gives "75.0 %", and very large values switch
                // to exponent notation such as "1.0E20".
                info.engineCoolantLevel = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " %";
                LogUtil.i("     PidInfo engineCoolantLevel = " + info.engineCoolantLevel);
                break;
            case 174:// ae
                info.engineFuelTemperature1 = (int) Long.parseLong(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo engineFuelTemperature1 = " + info.engineFuelTemperature1);
                break;
            case 175:// af
                info.engineOilTemperature1 = (int) Long.parseLong(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo engineOilTemperature1 = " + info.engineOilTemperature1);
                break;
            case 182:// b6
                info.engineTripFuel = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo engineTripFuel = " + info.engineTripFuel);
                break;
            case 183:// b7
                info.engineFuelRate = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L/H";
                LogUtil.i("     PidInfo engineFuelRate = " + info.engineFuelRate);
                break;
            case 184:// b8
                info.engineInstantaneousFuelEconomy = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " Km/L";
                LogUtil.i("     PidInfo engineInstantaneousFuelEconomy = " + info.engineInstantaneousFuelEconomy);
                break;
            case 185:// b9
                info.engineAverageFuelEconomy = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " Km/L";
                LogUtil.i("     PidInfo engineAverageFuelEconomy = " + info.engineAverageFuelEconomy);
                break;
            case 244:// f4
                info.tripDistance = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " KM";
                LogUtil.i("     PidInfo tripDistance = " + info.tripDistance);
                break;
            case 245:// f5
                // The int is widened to double only for printing. For example, "3E8" gives "1000.0
                // Km", and values above 7FFFFFFF still throw in parseInt.
                info.totalVehicleDistance = (double) Integer.parseInt(value, 16) + " Km";
                LogUtil.i("     PidInfo totalVehicleDistance = " + info.totalVehicleDistance);
                break;
            case 249:// f9
                info.engineTotalRevolutions = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " 1000rounds";
                LogUtil.i("     PidInfo engineTotalRevolutions = " + info.engineTotalRevolutions);
                break;
            case 250:// fa
                info.engineTotalFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo engineTotalFuelUsed = " + info.engineTotalFuelUsed);
                break;
            case 917:// 395
                info.highResolutionTotalVehicleDistance = (double) Integer.parseInt(value, 16) + " Km";
                LogUtil.i("     PidInfo highResolutionTotalVehicleDistance = " + info.highResolutionTotalVehicleDistance);
                break;
            case 918:// 396
                info.highResolutionTripDistance = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " KM";
                LogUtil.i("     PidInfo highResolutionTripDistance = " + info.highResolutionTripDistance);
                break;
            case 1001:// 3e9
                info.tripDriveFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo tripDriveFuelUsed = " + info.tripDriveFuelUsed);
                break;
            case 1002:// 3ea
                info.tripPTOGovernorMovingFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo tripPTOGovernorMovingFuelUsed = " + info.tripPTOGovernorMovingFuelUsed);
                break;
            case 1003:// 3eb
                info.tripPTOGovernorNonMovingFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo tripPTOGovernorNonMovingFuelUsed = " + info.tripPTOGovernorNonMovingFuelUsed);
                break;
            case 1004:// 3ec
                info.tripVehicleIdleFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo tripVehicleIdleFuelUsed = " + info.tripVehicleIdleFuelUsed);
                break;
            case 1005:// 3ed
                info.tripCruiseFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo tripCruiseFuelUsed = " + info.tripCruiseFuelUsed);
                break;
            case 1006:// 3ee
                info.tripDriveFuelEconomy = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " Km/L";
                LogUtil.i("     PidInfo tripDriveFuelEconomy = " + info.tripDriveFuelEconomy);
                break;
            case 1028:// 404
                info.totalEnginePTOGovernorFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " Km/L";
                LogUtil.i("     PidInfo totalEnginePTOGovernorFuelUsed = " + info.totalEnginePTOGovernorFuelUsed);
                break;
            case 1029:// 405
                info.tripAverageFuelRate = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L/h";
                LogUtil.i("     PidInfo tripAverageFuelRate = " + info.tripAverageFuelRate);
                break;
            // This case and the two other empty cases further down set no field; their value
            // survives only in the pidVlaues list filled by the caller.
            case 8451:// 2103
                break;
            case 8452:// 2104
                info.calculatedLoadValue = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo calculatedLoadValue = " + info.calculatedLoadValue);
                break;
            case 8453:// 2105
                info.engineCoolantTemperature = Integer.parseInt(value, 16) + " \ufffdC";
                LogUtil.i("     PidInfo engineCoolantTemperature = " + info.engineCoolantTemperature);
                break;
            case 8454:// 2106
                info.shortTermFuelTrimBank1AndBank3 = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo shortTermFuelTrimBank1AndBank3 = " + info.shortTermFuelTrimBank1AndBank3);
                break;
            case 8455:// 2107
                info.longTermFuelTrimBank1AndBank3 = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo longTermFuelTrimBank1AndBank3 = " + info.longTermFuelTrimBank1AndBank3);
                break;
            case 8456:// 2108
                info.shortTermFuelTrimBank2AndBank4 = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo shortTermFuelTrimBank2AndBank4 = " + info.shortTermFuelTrimBank2AndBank4);
                break;
            case 8457:// 2109
                info.longTermFuelTrimBank2AndBank4 = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo longTermFuelTrimBank2AndBank4 = " + info.longTermFuelTrimBank2AndBank4);
                break;
            case 8458:// 210A
                info.fuelRailPressure = Integer.parseInt(value, 16) + " kPa";
                LogUtil.i("     PidInfo fuelRailPressure = " + info.fuelRailPressure);
                break;
            case 8459:// 210B
                info.intakeManifoldAbsolutePressure = Integer.parseInt(value, 16) + " kPa";
                LogUtil.i("     PidInfo intakeManifoldAbsolutePressure = " + info.intakeManifoldAbsolutePressure);
                break;
            case 8460:// 210C
                info.engineRPM = Integer.parseInt(value, 16) + " Round/min";
                LogUtil.i("     PidInfo engineRPM = " + info.engineRPM);
                break;
            case 8461:// 210D
                info.vehicleSpeed = Integer.parseInt(value, 16) + " Km/h";
                LogUtil.i("     PidInfo vehicleSpeed = " + info.vehicleSpeed);
                break;
            case 8462:// 210E
                info.ignitionTimingAdvanceFor1Cylinder = Integer.parseInt(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo ignitionTimingAdvanceFor1Cylinder = " + info.ignitionTimingAdvanceFor1Cylinder);
                break;
            case 8463:// 210F
                info.intakeAirTemperature = Integer.parseInt(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo intakeAirTemperature = " + info.intakeAirTemperature);
                break;
            case 8464:// 2110
                // Scales the raw count by 0.01. For example, 0x1F4 = 500 gives about 5.0 g/s; the
                // double product is printed as-is, so binary rounding can show extra digits.
                info.airFlowRateFromMassAirFlowSensor = Integer.parseInt(value, 16) * 0.01 + " g/s";
                LogUtil.i("     PidInfo airFlowRateFromMassAirFlowSensor = " + info.airFlowRateFromMassAirFlowSensor);
                break;
            case 8465:// 2111
                info.absoluteThrottlePosition = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo absoluteThrottlePosition = " + info.absoluteThrottlePosition);
                break;
            case 8466:// 2112
                // Stored as the raw hex text, neither decoded nor logged; the next case works the
                // same way.
                info.commandedSecondaryAirStatus = value;
                break;
            case 8467:// 2113
                info.locationOfOxygenSensors = value;
                break;
            case 8476:// 211C
                // The only case that uses context: the parsed integer and context go to
                // Utils.getOBDRequirementsDescription, and its result is stored.
                info.OBDrequirements = Utils.getOBDRequirementsDescription(context, Integer.parseInt(value, 16));
                LogUtil.i("     PidInfo OBDrequirements = " + info.OBDrequirements);
                break;
            case 8479:// 211F
                info.timeSinceEngineStart = Integer.parseInt(value, 16) + " Seconds";// (seconds)
                LogUtil.i("     PidInfo timeSinceEngineStart = " + info.timeSinceEngineStart);
                break;
            case 8481:// 2121
                info.distanceTraveledWhileMILisActivated = Integer.parseInt(value, 16) + " km";// (km)
                LogUtil.i("     PidInfo distanceTraveledWhileMILisActivated = " + info.distanceTraveledWhileMILisActivated);
                break;
            case 8494:// 212E
                info.commandedEvaporativePurge = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo commandedEvaporativePurge = " + info.commandedEvaporativePurge);
                break;
            case 8495:// 212F
                info.fuelLevelInput = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo fuelLevelInput = " + info.fuelLevelInput);
                break;
            case 8496:// 2130
                info.numberOfWarmUpsSinceDTCsCleared = Integer.parseInt(value, 16) + " warm-ups";
                LogUtil.i("     PidInfo numberOfWarmUpsSinceDTCsCleared = " + info.numberOfWarmUpsSinceDTCsCleared);
                break;
            case 8497:// 2131
                info.distanceTraveledSinceDTCsCleared = Integer.parseInt(value, 16) + " km";
                LogUtil.i("     PidInfo distanceTraveledSinceDTCsCleared = " + info.distanceTraveledSinceDTCsCleared);
                break;
            case 8498:// 2132
                info.evapSystemVaporPressure = Integer.parseInt(value, 16) + 0.25 + " Pa";
                LogUtil.i("     PidInfo evapSystemVaporPressure = " + info.evapSystemVaporPressure);
                break;
            case 8499:// 2133
                info.barometricPressure = Integer.parseInt(value, 16) + " Kpa";
                LogUtil.i("     PidInfo barometricPressure = " + info.barometricPressure);
                break;
            case 8500:// 2134
                break;
            case 8508:// 213C
                info.catalystTemperatureBank1Sensor1B1S1 = Integer.parseInt(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo catalystTemperatureBank1Sensor1B1S1 = " + info.catalystTemperatureBank1Sensor1B1S1);
                break;
            case 8509:// 213D
                info.catalystTemperatureBank2Sensor1B2S1 = Integer.parseInt(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo catalystTemperatureBank2Sensor1B2S1 = " + info.catalystTemperatureBank2Sensor1B2S1);
                break;
            case 8513:// 2141
                break;
            case 8514:// 2142
                // Scales by 0.001. For example, 0x2EE0 = 12000 gives roughly 12.0, again printed
                // as an unrounded double.
                info.controlModuleVoltage = Integer.parseInt(value, 16) * 0.001 + " V";
                LogUtil.i("     PidInfo controlModuleVoltage = " + info.controlModuleVoltage);
                break;
            case 8515:// 2143
                info.absoluteLoadValue = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo absoluteLoadValue = " + info.absoluteLoadValue);
                break;
            case 8516:// 2144
                // Scales by 3.05e-05. For example, 0x8000 = 32768 gives roughly 0.9994.
                info.fuelAirCommandedEquivalenceRatio = Integer.parseInt(value, 16) * 3.05e-05 + " V";
                LogUtil.i("     PidInfo fuelAirCommandedEquivalenceRatio = " + info.fuelAirCommandedEquivalenceRatio);
                break;
            case 8517:// 2145
                info.relativeThrottlePosition = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo relativeThrottlePosition = " + info.relativeThrottlePosition);
                break;
            case 8518:// 2146
                info.ambientAirTemperature = (int) Long.parseLong(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo ambientAirTemperature = " + info.ambientAirTemperature);
                break;
            case 8519:// 2147
                info.absoluteThrottlePositionB = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo absoluteThrottlePositionB = " + info.absoluteThrottlePositionB);
                break;
            case 8521:// 2149
                info.acceleratorPedalPositionD = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo acceleratorPedalPositionD = " + info.acceleratorPedalPositionD);
                break;
            case 8522:// 214A
                info.acceleratorPedalPositionE = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo acceleratorPedalPositionE = " + info.acceleratorPedalPositionE);
                break;
            case 8530:// 2152
                info.alcoholFuelPercentage = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo alcoholFuelPercentage = " + info.alcoholFuelPercentage);
                break;
            case 84:// 54
                info.wheelBasedVehicleSpeed = Integer.parseInt(value, 16) + " Km/h";
                LogUtil.i("     PidInfo wheelBasedVehicleSpeed = " + info.wheelBasedVehicleSpeed);
                break;
            case 86:// 56
                info.cruiseControlSetSpeed = Integer.parseInt(value, 16) + " km/h";
                LogUtil.i("     PidInfo cruiseControlSetSpeed = " + info.cruiseControlSetSpeed);
                break;
            case 92:// 5c
                info.enginePercentLoadAtCurrentSpeed = Integer.parseInt(value, 16) + " %";
                LogUtil.i("     PidInfo enginePercentLoadAtCurrentSpeed = " + info.enginePercentLoadAtCurrentSpeed);
                break;
            case 105:// 69
                info.engineIntakeManifold1Temperature = (int) Long.parseLong(value, 16) + " \u00b0C";
                LogUtil.i("     PidInfo engineIntakeManifold1Temperature = " + info.engineIntakeManifold1Temperature);
                break;
            case 132:// 84
                info.engineInletAirMassFlowRate = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " kg/h";
                LogUtil.i("     PidInfo engineInletAirMassFlowRate = " + info.engineInletAirMassFlowRate);
                break;
            case 190:// be
                info.engineSpeed = Integer.parseInt(value, 16) + " rpm";
                LogUtil.i("     PidInfo engineSpeed = " + info.engineSpeed);
                break;
            case 236:// ec
                info.engineTotalIdleFuelUsed = new BigDecimal(new BigInteger(value, 16)).doubleValue() + " L";
                LogUtil.i("     PidInfo engineTotalIdleFuelUsed = " + info.engineTotalIdleFuelUsed);
                break;
            case 247:// f7
                info.engineTotalHoursOfOperation = (double) Integer.parseInt(value, 16) + " h";
                LogUtil.i("     PidInfo engineTotalHoursOfOperation = " + info.engineTotalHoursOfOperation);
                break;
            case 515:// 203
                info.engineDesiredOperatingSpeed = (int) Long.parseLong(value, 16) + " Rpm/min";
                LogUtil.i("     PidInfo engineDesiredOperatingSpeed = " + info.engineDesiredOperatingSpeed);
                break;
            case 527:// 20f
                // Re-renders hex as decimal text with no unit. For example, "1A" gives "26".
                info.cruiseControlStates = Integer.toString(Integer.parseInt(value, 16));
                LogUtil.i("     PidInfo cruiseControlStates = " + info.cruiseControlStates);
                break;
            case 595:// 253
                // Parsed as base 10, unlike the cases above, so "01" becomes "1". A value holding
                // hex letters throws NumberFormatException. The two cases below read their values
                // the same way.
                info.cruiseControlEnableSwitch = Integer.toString(Integer.parseInt(value));
                LogUtil.i("     PidInfo cruiseControlEnableSwitch = " + info.cruiseControlEnableSwitch);
                break;
            case 602:// 25a
                info.cruiseControlAccelerateSwitch = Integer.toString(Integer.parseInt(value));
                LogUtil.i("     PidInfo cruiseControlAccelerateSwitch = " + info.cruiseControlAccelerateSwitch);
                break;
            case 976:// 3d0
                info.PTOState = Integer.toString(Integer.parseInt(value));
                LogUtil.i("     PidInfo PTOState = " + info.PTOState);
                break;
        }

        // Returns the caller's own instance, now holding any field this id set.
        return info;
    }

    /**
     * Returns field 3 as a decimal int. Non-numeric text throws NumberFormatException, and fewer
     * than four fields throw ArrayIndexOutOfBoundsException; neither is caught.
     */
    public static int parseOTA(String data) {
        String[] str = data.split(",");
        return Integer.parseInt(str[3]);
    }

    /**
     * Returns field 2 as a decimal int. It throws the same uncaught exceptions as parseOTA when
     * the field is missing or not numeric.
     */
    public static int parseUpgradeType(String data) {
        String[] str = data.split(",");
        return Integer.parseInt(str[2]);
    }
}
