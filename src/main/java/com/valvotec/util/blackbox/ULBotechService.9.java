package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.valvotec.util.ApplicationUtil;
import com.nordicsemi.nrfUARTv2.UartService;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.slf4j.Logger;

public class ULBotechService {

    private Timer ulbotechDataTimer;
    private Timer ulbotechCommandTimer;
    private Timer firmwareUpgradeTimer;

    private boolean isBinFrameEnabled = false;
    private Timer binFrameRecoveryTimer;


    private int gpsSpeed;
    private int jamming;
    private String licensePlate;
    private String mileageUnit;
    private String odometerUnit;

    private Logger logger;
    private ApplicationUtil appUtil;
    private String eldAobrdStr;
    private boolean isVINConfirmed;
    private boolean isWaitVINConfirm;
    BroadcastReceiver vinConfirmationReceiver;

    private double engineRpm;
    private double totalFuelUsed;
    private double fuelLevel;
    private double highResolutionTotalVehicleDistance;
    private double lowResolutionTotalVehicleDistance;
    private double vehicleSpeed_65096;
    private double vehicleSpeed_65265;

    private int dataDelay;
    private DateTime elapsedTime;
    private BlackBoxHelper blackBoxHelper;
    private BlackBoxValues blackBoxValues;


    @SuppressLint("NewApi")
    private void J1939DataDecode(byte[] raw) {
        int size, start, end;
        int totalLength = 0;
        byte[] data;

        while (totalLength < raw.length) {
            size = raw[totalLength] & 0xFF;//Length of Data
            // A length that runs past the end of raw means the last record was cut short; the loop
            // stops instead of reading out of bounds, and the partial record is dropped.
            if (totalLength + size + 1 > raw.length) {
                //The record is incomplete
                break;
            } else if (size < 4 || (raw[totalLength + 1] & 0xFF) != 0) {
                totalLength += size + 1;//Go to the next record
                continue;
            } else {
                //Type ID
                int ID = (raw[totalLength + 3] & 0xFF) | ((raw[totalLength + 2] & 0xFF) << 8);

                start = totalLength + 4;
                // Data covers the N-3 bytes after the ID. For N=11 at offset 0: start=4, end=12,
                // giving 8 data bytes, which ends exactly at the record's last byte (offset 11).
                end = start + size - 3;
                //Data
                data = Arrays.copyOfRange(raw, start, end);
                J1939PgnDecode(data, ID);//Decode J1939
                totalLength += size + 1;//Go to the next data
            }
        }
    }

    /**
     * Decodes one PGN payload into engineering units, stores selected values in blackBoxValues or
     * fields, and logs a readable line. mileageUnit and odometerUnit must be non-null here,
     * because they are compared with equals. The fixed byte offsets assume a full-length payload;
     * a shorter one throws ArrayIndexOutOfBoundsException.
     */
    private void J1939PgnDecode(byte[] data, int ID) {

        String str = "";//Stored data

        DecimalFormat df = new DecimalFormat("#.###");
        switch (ID) {
            case 0x00FD09://PGN64777: High Resolution Fuel Consumption -- liters
                // Scale is 0.001 L per bit. A raw count of 123456 gives 123.456 L.
                totalFuelUsed = getIntValue(data, 4, 4, true) * 0.001;
                str = "PGN" + ID + ": " + new DecimalFormat("#.##").format(totalFuelUsed)
                        + " L--High Resolution Fuel Consumption";
                blackBoxValues.totalFuelUsed = totalFuelUsed;
                break;
            case 0x00FE48://PGN65096: Wheel-based Speed and Distance
                double wheelSpeed = getIntValue(data, 1, 2, true) * 0.001;
                // The wheel speed is treated as m/s here: 2.236936 converts m/s to mph and 3.6
                // converts m/s to km/h. For example, 10 m/s gives 22.37 mph or 36 km/h.
                vehicleSpeed_65096 = mileageUnit.equals("Mi/h") ? wheelSpeed * 2.236936 : wheelSpeed * 3.6;
                String wheelSpeedStr = "PGN" + ID + ": " + vehicleSpeed_65096 + " " + mileageUnit + "--Wheel-based Speed";
                double wheelDistance = getIntValue(data, 2, 4, true) * 0.001;
                // wheelDistance is in metres: 0.000621371 converts m to miles, and /1000 converts
                // m to km.
                str = "PGN" + ID + ": " + (odometerUnit.equals("Mi") ? wheelDistance * 0.000621371 : wheelDistance / 1000.0)
                        + " " + odometerUnit + "--Wheel-based Distance";
                break;
            case 0x00FEF2:// PGN65266: Fuel Rate -- L/h
                // Scale is 0.05 L/h per bit. A raw count of 200 gives 10 L/h.
                double fuelRate = getIntValue(data, 0, 2, true) * 0.05;
                DecimalFormat fuelRateDecimal = new DecimalFormat("#.##");
                str = "PGN" + ID + ": " + fuelRateDecimal.format(fuelRate) + " L/h--Fuel rate";
                blackBoxValues.engineFuelRate = fuelRate;
                break;
            case 0x00FEE9://PGN65257: Fuel Consumption -- liters
                // Here the scale is 0.5 L per bit. This overwrites the same totalFuelUsed field
                // that PGN 64777 sets, so whichever PGN arrived last wins. Only the 64777 path
                // copies the value into blackBoxValues.
                totalFuelUsed = getIntValue(data, 4, 4, true) * 0.5;
                str = "PGN" + ID + ": " + df.format(totalFuelUsed) + " L--Total fuel used";
                break;
            case 0x00F004://PGN61444:Electronic Engine Controller 1 Engine speed -- RPM
                // Scale is 0.125 rpm per bit. A raw count of 12000 gives 1500 rpm.
                engineRpm = getIntValue(data, 3, 2, true) * 0.125;
                str = "PGN" + ID + ": " + df.format(engineRpm) + " RPM--Engine speed";
                blackBoxValues.rpm = engineRpm;
                break;
            case 0x00F003://PGN61443:Electronic Engine Controller 2 Accelerator Pedal Position 1 -- %
                DecimalFormat df0 = new DecimalFormat("#.#");
                // Scale is 0.4 % per bit, so 250 gives 100 %.
                str = "PGN" + ID + ": " + df0.format((data[1] & 0xFF) * 0.4) + " %--Accelerator Pedal Position";
                break;
            case 0x00FECA://PGN65226:Active DTCs
                str = "PGN" + ID + ":--(DM1)Active DTCs and lamp status information\n" + J1939DtcsDecode(data);
                break;
            case 0x00FECB://PGN65227:Previously Active DTCs
                str = "PGN" + ID + ":--(DM2)Previously active DTCs and lamp status information\n" + J1939DtcsDecode(data);
                break;
            case 0x00FEEE://PGN65262: Engine Coolant Temperature  -- deg C
                // Offset is -40 deg C at 1 deg per bit. A raw value of 130 gives 90 deg C.
                str = "PGN" + ID + ": " + df.format((data[0] & 0xFF) - 40.0) + " deg C--Engine Coolant Temperature";
                break;
            case 0x00FEFC://PGN65276: Dash Display PGN   -- Fuel Level
                fuelLevel = (data[1] & 0xFF) * 0.4;// The unit: %
                str = "PGN" + ID + ": " + df.format(fuelLevel) + " %--Fuel Level";
                break;
            case 0x00FEF1:// PGN65265 -- Vehicle speed in Km/h
                // Scale is 1/256 km/h per bit. A raw count of 25600 gives 100 km/h. Values of 255
                // or more are reset to 0 on the next line.
                vehicleSpeed_65265 = getIntValue(data, 1, 2, true) / 256.0;
                if (vehicleSpeed_65265 >= 255) {//If speed >= 255, regard it as invalid
                    vehicleSpeed_65265 = 0;
                }
                //When jamming is flagged and speed <= 0, use speed from GPS.
                if (jamming == 1 && vehicleSpeed_65265 <= 0) {
                    // gpsSpeed is taken as km/h, so it goes through the same Mi/h conversion as
                    // the bus speed.
                    vehicleSpeed_65265 = gpsSpeed;
                    double gpsSpeedMPH = 0;
                    if (mileageUnit.equals("Mi/h")) {
                        gpsSpeedMPH = gpsSpeed * 0.621371;
                        vehicleSpeed_65265 *= 0.621371;//Convert Km/h to MPH
                    }
                    str = "PGN" + ID + ": " + vehicleSpeed_65265 + " " + mileageUnit + "--Vehicle speed\nGPS Speed: "
                            + gpsSpeedMPH + " " + mileageUnit;
                }
                else {
                    if (mileageUnit.equals("Mi/h")) {
                        vehicleSpeed_65265 *= 0.621371;//Convert Km/h to MPH
                    }
                    str = "PGN" + ID + ": " + vehicleSpeed_65265 + " " + mileageUnit + "--Vehicle speed";
                }
                break;
            case 0x00FEE0://PGN65248:Vehicle Distance
                // Scale is 0.125 per bit. In the Mi branch the result is multiplied by 0.621371,
                // which treats the value as km, while the else branch divides by 1000.
                lowResolutionTotalVehicleDistance = getIntValue(data, 4, 4, true) * 0.125;

                if (odometerUnit.equals("Mi")) {
                    lowResolutionTotalVehicleDistance *= 0.621371;
                } else {
                    lowResolutionTotalVehicleDistance /= 1000;
                }
                DecimalFormat lowResolutionTotalVehicleDistanceDecimal = new DecimalFormat("#.##");
                str = "PGN" + ID + ": " + lowResolutionTotalVehicleDistanceDecimal.format(lowResolutionTotalVehicleDistance)
                        + " " + odometerUnit + "--Low Resolution Vehicle Distance";
                LogUtil.i("     Mileage(Low Resolution): " + lowResolutionTotalVehicleDistanceDecimal.format(lowResolutionTotalVehicleDistance) + " " + odometerUnit);
                break;
            case 0x00FEE5://PGN65253: Total Engine Hours
                double totalEngineHours = getIntValue(data, 0, 4, true) * 0.05;// Unit: Hour
                str = "PGN" + ID + ": " + new DecimalFormat("#.##").format(totalEngineHours) + " Hours--Total Engine Hours";
                blackBoxValues.totalEngineHours = totalEngineHours;
                break;
            case 0x00FEC1://PGN65217: High Resolution Vehicle Distance
                // Scale is 5 m per bit. For example, 200000 counts is 1,000,000 m, which shows as
                // 1000 km or about 621.37 Mi.
                highResolutionTotalVehicleDistance = getIntValue(data, 0, 4, true) * 5;

                if (odometerUnit.equals("Mi")) {
                    highResolutionTotalVehicleDistance *= 0.000621371;
                } else {
                    highResolutionTotalVehicleDistance /= 1000;
                }
                DecimalFormat highResolutionTotalVehicleDistanceDecimal = new DecimalFormat("#.##");
                str = "PGN" + ID + ": " + highResolutionTotalVehicleDistanceDecimal.format(highResolutionTotalVehicleDistance)
                        + " " + odometerUnit + "--High Resolution Vehicle Distance";
                LogUtil.i("     Mileage(High Resolution): " + highResolutionTotalVehicleDistanceDecimal.format(highResolutionTotalVehicleDistance) + " " + odometerUnit);
                break;
            case 0x00FEEC://PGN65260: Vehicle Identification Number
                String newData = BlackBoxUtils.bytesTo_ASCII(data);
                if (!Utils.isEmpty(newData)) {
                    LogUtil.i("     " + eldAobrdStr + " Plug-in stream VIN = " + newData);
                    // Every run of characters that is not alphanumeric is stripped, and the rest
                    // is upper-cased in Locale.US so the result does not depend on the device
                    // locale. The VIN is overwritten even when the stripped result is empty.
                    blackBoxValues.VIN = newData.replaceAll("[^a-zA-Z0-9]+", "").toUpperCase(Locale.US);
                    if (!blackBoxValues.VIN.equals("")) {
                        str = "PGN" + ID + ": " + blackBoxValues.VIN + " --Vehicle Identification Number";
                    }
                    LogUtil.i("     VIN After Replacing Special Characters = " + blackBoxValues.VIN);
                } else {
                    LogUtil.i("     " + eldAobrdStr + " Plug-in stream VIN is null. ");
                }
                break;
            default:// log hex data
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    LogUtil.i("     J1939PgnDecode() -> default -> Appending hex");
                    sb.append(String.format("%02X", data[i]));
                }
                str = "PGN" + ID + ": " + sb.toString().toUpperCase(Locale.US);
                break;
        }

        LogUtil.i("     " + str);
    }

    /**
     * DM1/DM2 layout: byte 0 holds four 2-bit lamp fields, bytes 0-1 form the header, and each DTC
     * after that is 4 bytes. Payloads shorter than 7 bytes return an empty string.
     */
    private String J1939DtcsDecode(byte[] data) {
        StringBuilder str = new StringBuilder();
        if (data.length < 7) {
            return str.toString();
        }
        // The lamp codes are 0=OFF, 1=ON, and 2 and 3 shown as Unknown. Masking with 0x03 keeps
        // every index within 0..3.
        String[] MIL = new String[]{"OFF", "ON", "Unknown", "Unknown"};
        str.append("MIL: ").append(MIL[((int) data[0] & 0xFF) >> 6 & 0x03]);
        str.append("RSL: ").append(MIL[((int) data[0] & 0xFF) >> 4 & 0x03]);
        str.append("AWL: ").append(MIL[((int) data[0] & 0xFF) & 0x03]);
        str.append("PL: ").append(MIL[((int) data[0] & 0xFF) >> 2 & 0x03]);

        // Any bytes past the last full 4-byte group are ignored. For 10 bytes, (10-2)/4 gives 2
        // DTCs, at offsets 2 and 6.
        int DTCCount = (data.length - 2) / 4;
        for (int DTCIndex = 0; DTCIndex < DTCCount; DTCIndex++) {
            LogUtil.i("     J1939DtcsDecode() -> for loop");
            str.append("\nDTC" + DTCIndex + ":");
            long ID = getIntValue(data, DTCIndex * 4 + 2, 4, true);
            str.append("\nSPN: " + ((ID >> 13) & 0x7ffff));
            str.append("\nFMI: " + ((ID >> 8) & 0x1f));
            str.append("\nOC: " + (ID & 0x7f));
        }
        return str.toString();
    }

    /**
     * CRC-16/XMODEM (poly 0x1021, init 0) computed bit by bit, MSB first, over the whole array.
     * crc can grow past 16 bits during the loop, so the final mask is required.
     */
    private int crc16ccitt_xmodem(byte[] arr) {
        int crc = 0;
        for (byte b : arr) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= 4129; // 0x1021;
                }
            }
        }
        return (crc & 0xFFFF);
    }

    /**
     * Byte-wise variant over the first size bytes, using a short accumulator. The return value is
     * sign-extended and not masked to 16 bits.
     */
    private int crc16ccitt_xmodem(byte[] arr, int size) {
        short crc = 0;
        for (int i = 0; i < size; i++) {
            crc = (short) (crc ^ (byte) (arr[i] << 8));
            int crcBits = 8;
            while (crcBits > 0) {
                if ((crc & 0x8000) > 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc = (short) (crc << 1);
                }
                crcBits--;
            }
        }
        return crc;
    }

    @SuppressLint("NewApi")
    private byte[] dataAcknowledgement(byte[] payload, int packageNumber, String printable, String hasMark) {
        ArrayList byteList = new ArrayList<>();

        try {
            int PATTERN_INT_FORMAT = Integer.parseInt("0" + hasMark + "1" + printable, 2);
            byte PATTERN_byte_FORMAT = (byte) PATTERN_INT_FORMAT;
            int PAYLOAD_CRC = crc16ccitt_xmodem(payload);
            short S_PAYLOAD_CRC = (short) PAYLOAD_CRC;

            // Add pattern & mark to byte array
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(new byte[]{PATTERN_byte_FORMAT}))));

            // Add message counter and message length to byte array
            String messageCounter = BlackBoxUtils.toBinary(packageNumber, 4);
            // The ack body is only the 2-byte payload CRC, so the length field is always 2.
            String messageLengthInBinary = BlackBoxUtils.toBinary(2, 12);
            String combination = messageCounter + messageLengthInBinary;

            int S_MESSAGE_COUNTER_MESSAGE_LENGTH = Integer.parseInt(combination, 2);
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE = ByteBuffer.allocate(4).putInt(S_MESSAGE_COUNTER_MESSAGE_LENGTH).array();
            // Only the low 16 bits of the int hold the counter and length fields. Example: counter
            // 3, length 2 gives 0x3002, which is sent as bytes 30 02.
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES = Arrays.copyOfRange(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length - 2, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length);
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES))));


            byte[] PAYLOAD_CRC_BYTE = ByteBuffer.allocate(2).putShort(S_PAYLOAD_CRC).array();
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(PAYLOAD_CRC_BYTE))));

            // Calculate CRC
            int TOTAL_CRC = crc16ccitt_xmodem(BlackBoxUtils.listToByteArray(byteList));
            byte[] TOTAL_CRC_BYTE = ByteBuffer.allocate(2).putShort((short) TOTAL_CRC).array();

            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(TOTAL_CRC_BYTE))));
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [dataAcknowledgement] " + e.getMessage());
        }
        return BlackBoxUtils.listToByteArray(byteList);
    }

    @SuppressLint("NewApi")
    private byte[] commandDataPackage(String command, int packageNumber) {
        ArrayList byteList = new ArrayList<>();

        try {
            byte[] PAYLOAD = command.getBytes("UTF-8");//Command bytes

            String ACK_REQUEST_FIELD = "0";
            String MESSAGE_TYPE_FIELD = "110";
            String PATTERN = "001";

            // The pattern string is 1 110 0 001, which gives the byte 0xE1.
            String PATTERN_STR = "1" + MESSAGE_TYPE_FIELD + ACK_REQUEST_FIELD + PATTERN;

            int PATTERN_INT_FORMAT = Integer.parseInt(PATTERN_STR, 2);
            byte PATTERN_byte_FORMAT = (byte) PATTERN_INT_FORMAT;


            //Add pattern & mark to byte array
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(new byte[]{PATTERN_byte_FORMAT}))));

            // Add message counter and message length to byte array
            String messageCounter_Str = BlackBoxUtils.toBinary(packageNumber, 4);

            String messageLengthInBinary = BlackBoxUtils.toBinary(PAYLOAD.length, 12);
            String combination = messageCounter_Str + messageLengthInBinary;

            int S_MESSAGE_COUNTER_MESSAGE_LENGTH = Integer.parseInt(combination, 2);
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE = ByteBuffer.allocate(4).putInt(S_MESSAGE_COUNTER_MESSAGE_LENGTH).array();
            byte[] MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES = Arrays.copyOfRange(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length - 2, MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE.length);
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(MESSAGE_COUNTER_MESSAGE_LENGTH_BYTE_LAST_2_BYTES))));


            //command
            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(PAYLOAD))));

            //Calculate CRC
            int TOTAL_CRC = crc16ccitt_xmodem(BlackBoxUtils.listToByteArray(byteList));

            byte[] TOTAL_CRC_BYTE = ByteBuffer.allocate(2).putShort((short) TOTAL_CRC).array();

            byteList.addAll(new ArrayList<>(Arrays.asList(BlackBoxUtils.toObjects(TOTAL_CRC_BYTE))));
        } catch (Exception e) {
            logger.error("     Exception:  [commandDataPackage] " + e.getMessage());
            e.printStackTrace();
        }

        return BlackBoxUtils.listToByteArray(byteList);
    }

    private void confirmVin(Context context) {
        String VIN = "";
        // The VIN is cut to its first 17 characters, the standard VIN length.
        if (appUtil.getSetting(context, "VINTOLOCK", "").trim().length() > 17) {
            VIN = appUtil.getSetting(context, "VINTOLOCK", "").trim().substring(0, 17);
        } else {
            VIN = appUtil.getSetting(context, "VINTOLOCK", "").trim();
        }

        // The two flags make sure the dialog is shown and the receiver registered only once per
        // pending confirmation. Registering the same receiver twice would lead to duplicate
        // callbacks.
        if (!isVINConfirmed && !isWaitVINConfirm) {
            logger.info("     Showing VIN Confirmation Window......");
            blackBoxHelper.showVinConfirmDialog(VIN, blackBoxValues.vehicleName, licensePlate);
            logger.info("     Registering receiver for VIN Confirm -------");
            IntentFilter vinConfirmationFilter = new IntentFilter("VinConfirmation");
            context.registerReceiver(vinConfirmationReceiver, vinConfirmationFilter);
            isWaitVINConfirm = true;
            logger.info("     Waiting for VIN Confirmation......");
        }
    }

    private void stopULBotechDataTimer() {
        if (ulbotechDataTimer != null) {
            ulbotechDataTimer.cancel();
            ulbotechDataTimer = null;
        }
    }

    private void startULBotechDataTimer() {
        if (ulbotechDataTimer == null) {
            ulbotechDataTimer = new Timer();
            ulbotechDataTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The timer cancels itself once Bluetooth drops or binary frames take over,
                    // and nulls the field so that start can create a new timer later.
                    if (!UartService.bBTStatus || isBinFrameEnabled) {
                        ulbotechDataTimer.cancel();
                        ulbotechDataTimer = null;
                    } else {
                        if (!blackBoxValues.isPassiveData) {
                            queryBusParameters();
                            appUtil.sendBroadcast("refreshELD");
                            appUtil.sendBroadcast("fragmentupdater");
                        }
                        // If the last data mark is 2 or more hours old, the service stops.
                        if (elapsedTime != null) {
                            Hours hours = Hours.hoursBetween(elapsedTime, new DateTime());
                            int hoursPassed = hours.getHours();
                            if (hoursPassed >= 2) {
                                LogUtil.i("     BlackBox is sending 'NO DATA' since last 2 hours");
                                LogUtil.i("     Stopping Service...");
                                stopService();
                            }
                        }
                    }
                }
            }, dataDelay, dataDelay);
        }
    }

    /**
     * Sends the next queued command every 30 s while Bluetooth is connected. The timer stops
     * itself once the link drops.
     */
    private void startULBotechCommandTimer() {
        if (ulbotechCommandTimer == null) {
            ulbotechCommandTimer = new Timer();
            ulbotechCommandTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!UartService.bBTStatus) {
                        stopULBotechCommandTimer();
                    } else {
                        sendNextCommandFromQueue();
                    }
                }
            }, 30000, 30000);
        }
    }

    private void stopULBotechCommandTimer() {
        if (ulbotechCommandTimer != null) {
            ulbotechCommandTimer.cancel();
            ulbotechCommandTimer = null;
        }
    }

    private void stopFirmwareUpgradeTimer() {
        if (firmwareUpgradeTimer != null) {
            firmwareUpgradeTimer.cancel();
            firmwareUpgradeTimer = null;
        }
    }

    /**
     * One-shot watchdog that fires 30 s after a firmware upgrade starts. If the bootloader flag is
     * still set, no ACK arrived, so the upgrade is abandoned and normal operation resumes with a
     * VER query and protocol selection.
     */
    private void startFirmwareUpgradeTimer() {
        if (firmwareUpgradeTimer == null) {
            firmwareUpgradeTimer = new Timer();
            long STEP_DELAY = 30000;//ms
            firmwareUpgradeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (blackBoxValues.isBootLoaderRunning) {
                        LogUtil.i("     Didn't receive Firmware Upgrade command ACK.");
                        LogUtil.i("     Aborting Firmware upgrade process...");

                        blackBoxValues.isBootLoaderRunning = false;
                        appUtil.sendBroadcast("fragmentupdater");

                        LogUtil.i("     Resuming " + eldAobrdStr + " process...");

                        sendCommandToBox("VER");
                        selectProtocolOnTheBox();
                    }
                    // This cancels only the TimerTask. The firmwareUpgradeTimer field stays
                    // non-null until stopFirmwareUpgradeTimer runs, so start will not schedule the
                    // watchdog again before that.
                    cancel();
                }
            }, STEP_DELAY);
        }
    }

    private void stopBinFrameRecoveryTimer() {
        if (binFrameRecoveryTimer != null) {
            binFrameRecoveryTimer.cancel();
            binFrameRecoveryTimer = null;
        }
    }
}
