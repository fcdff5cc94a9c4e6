package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.ApplicationUtil;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

public class ULBotechService
{
    private BlackBoxValues blackBoxValues;                                          // Store the BlackBox values.

    private Logger logger;

    private ApplicationUtil appUtil;

    private BlackBoxHelper blackBoxHelper;

    private Context context;

    private final BroadcastReceiver UARTStatusChangeReceiver;

    BroadcastReceiver vinConfirmationReceiver;

    BroadcastReceiver force_Stop_Receiver;

    BroadcastReceiver update_Odometer_Receiver;

    BroadcastReceiver binFrame_State_Receiver;

    BroadcastReceiver sendCommand_Receiver;

    BroadcastReceiver updateVehicleProtocol_Receiver;

    BroadcastReceiver trigger_Data_Receiver;

    BroadcastReceiver send_Odometer_Receiver;

    BroadcastReceiver bootLoader_Process_Receiver;

    BroadcastReceiver stopTrigger_GoOnDuty_Prompt_Receiver;

    BroadcastReceiver stopTrigger_Send_Data_Receiver;

    BroadcastReceiver update_offset_Receiver;

    private boolean isOdometerConfirmed;                                            // Flag to indicate if odometer is confirmed.

    private boolean isParameterConfigurationDone;                                   // Is vehicle protocol parameters are already configured.

    private boolean isMGSResponseReceived;                                          //Flag to indicate if the Odometer merge command is executed or not.

    private boolean isAutoUpdateOdometer;                                           //Flag to indicate if the odometer is auto-synced or not.

    private String vehicleProtocol;                                                 // Store Vehicle protocol related info.

    private int protocolNumber;                                                     // Stores protocol number.

    private String protocolDescription;                                             // Stores protocol description.

    private String vehicleUuid;                                                     // Stores vehicle uuid.
    private String odometerUnit;


    private boolean isNormalized;
    private Vector<Byte> firmwareData = new Vector<>();

    private long firmwareSize;

    private long lastFirmwareDataSize;

    private int firmwareFrameIndex;              //Current firmware frame index.

    private String offsetCalculationType;                   //Type of operation to be performed for Odometer Offset.

    private DecimalFormat decimalFormat_8_digit;                    //Format for 8 decimal digits.

    private boolean isProtocolFieldExists;                                          // Stores boolean flag for entry of vehicle protocol field.

    private boolean isDataFieldAvailable;                                           //Stores boolean value entry of any one data field.

    private boolean isConfigureParameters;                                          //Stores when retrieving vehicle protocol parameters.

    private boolean isNewDataSetFound;                                              //Flag to indicate if new odometer values are received or not.

    /**
     * Each receiver is unregistered in its own try block, so one that was never registered, or was
     * already removed, cannot stop the rest from being unregistered. The UART receiver goes
     * through LocalBroadcastManager and every other receiver through the context.
     */
    private void unregisterAllBroadcasts()
    {
        try { LocalBroadcastManager.getInstance(context).unregisterReceiver(UARTStatusChangeReceiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(update_Odometer_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(send_Odometer_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(force_Stop_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(vinConfirmationReceiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(binFrame_State_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(sendCommand_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(updateVehicleProtocol_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(trigger_Data_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(bootLoader_Process_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(stopTrigger_GoOnDuty_Prompt_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(stopTrigger_Send_Data_Receiver); } catch (Exception e) { e.printStackTrace(); }

        try { context.unregisterReceiver(update_offset_Receiver); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *
     * @param streamOdometer : Stream Odometer value reported by the device.
     * @param odometerDelta : Odometer delta added to the stream odometer.
     *
     * Use this method to calculate odometer.
     *
     * In this method we perform the following operations:-
     *                                                  1) Store stream odometer in {@link ULBotechService#blackBoxValues}'s streamOdometer.
     *                                                  2) Convert the stream odometer to the device unit and store its hex form as raw stream odometer.
     *                                                  3) Store odometer offset and offset ratio that received from {@link BlackBoxHelper#getOdoOffset(String)} and {@link BlackBoxHelper#getOffsetRatioValue(String)}.
     *                                                  4) If the original odometer is 0 then read it from the recent telemetry record given by {@link BlackBoxHelper#getTelemetryRecordData(String, String, String, String)}.
     *                                                  5) Store the odometerdata  = streamOdometer + odometerDelta.
     *                                                  6) Calculate and normalize the odometer with {@link BlackBoxHelper#calculateAndNormalizeOdometer} and act on the resulting action.
     *                                                  7) Set UI Odometer value in {@link ULBotechService#blackBoxValues} once the merge command response is received.
     */
    private void calculateOdometer(double streamOdometer, double odometerDelta)
    {
        blackBoxValues.streamOdometer = streamOdometer;

        long deviceOdometer;

        // The device works in metres. A value in miles is scaled by 1609.344 and any other unit by
        // 1000, then truncated. For example, 10.5 Mi becomes 16898 and 10.5 km becomes 10500.
        if(odometerUnit.equals("Mi"))
        {
            deviceOdometer = (long) (streamOdometer * 1609.344);
        }
        else
        {
            deviceOdometer = (long) (streamOdometer * 1000);
        }

        double odometerTelemetry = blackBoxHelper.getOdometerFromDriverLogsOrTelemetry();

        String rawStreamOdometerTemp;

        if(Long.toString(deviceOdometer).length() > 0)
        {

            rawStreamOdometerTemp = Long.toHexString(deviceOdometer);

            if (rawStreamOdometerTemp.equals(""))
            {
                rawStreamOdometerTemp = "0";
            }

            // The hex string is padded to an even number of digits so that it splits into whole
            // bytes. An even length stays the same and an odd length gains one digit. For example,
            // 1000 gives "3e8", so the target length is 4.
            int divisionPointUnit = rawStreamOdometerTemp.length() % 2;

            int divisionPoint = 0;

            if (divisionPointUnit == 0)
            {
                divisionPoint = rawStreamOdometerTemp.length();
            }
            else
            {
                divisionPoint = divisionPointUnit + rawStreamOdometerTemp.length();
            }

            rawStreamOdometerTemp = appUtil.appendStringBefore(rawStreamOdometerTemp, divisionPoint, "0");

            blackBoxValues.rawStreamOdometer = rawStreamOdometerTemp.toUpperCase(Locale.US);

            logger.info("     Raw Stream Odometer = " + blackBoxValues.rawStreamOdometer);
        }

        // The offset is recalculated from the stream odometer only after new data has arrived and
        // the MGS merge response has been received.
        if(isNewDataSetFound && isMGSResponseReceived)
        {
            offsetCalculationType = blackBoxHelper.calculateOffsetWithStreamOdo(streamOdometer, offsetCalculationType);
        }

        double odoOffsetRatio = blackBoxHelper.getOdoOffset(appUtil.getSetting(context, "BBUuid", ""));
        double offsetRatioValue = blackBoxHelper.getOffsetRatioValue(appUtil.getSetting(context, "BBUuid", ""));
        // The offset is rounded to 8 decimal places before it is used, so the calculation and the
        // logs see the same value.
        double odoOffsetRatioFormat = Double.parseDouble(decimalFormat_8_digit.format(odoOffsetRatio));

        // If the original odometer is still 0, it is seeded from the last five days of Odometer
        // telemetry for the locked VIN, using GMT dates. Dashboard_Odometer is preferred over
        // Odometer. If no record is found, or any step throws, the value stays 0.
        if(blackBoxValues.odometerCommand_O == 0)
        {
            double prevRecords = 0.0;

            try
            {
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.forID("GMT"));

                DateTime today = new DateTime().withZone(DateTimeZone.forID("GMT"));

                DateTime fiveDaysAgo = today.minusDays(5);

                HashMap<String, String> odometerTelemetry_ = blackBoxHelper.getTelemetryRecordData("Odometer", dateFormatter.print(fiveDaysAgo), dateFormatter.print(today), appUtil.getSetting(context, "VINTOLOCK", ""));

                if (odometerTelemetry_.containsKey("Dashboard_Odometer"))
                {
                    prevRecords = Double.parseDouble(odometerTelemetry_.get("Dashboard_Odometer"));
                }
                else if(odometerTelemetry_.get("Odometer") != null)
                {
                    prevRecords = Double.parseDouble(odometerTelemetry_.get("Odometer"));
                }

                logger.info("     Odometer value from recent [Odometer] record = " + prevRecords);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("     Exception:  [odometerTelemetry] " + e.getMessage());
            }
            blackBoxValues.odometerCommand_O = prevRecords;
        }

        double odometerdata = streamOdometer + odometerDelta;

        logger.info("     isODBII = " + blackBoxValues.isODBII);
        logger.info("     =============== Values before calculation ==============");
        logger.info("     Recorded Odometer(from recent DriverLog/Telemetry record) = " + odometerTelemetry);
        logger.info("     Original Odometer = " + blackBoxValues.odometerCommand_O);
        logger.info("     Formatted Offset Value = " + decimalFormat_8_digit.format(odoOffsetRatioFormat));
        logger.info("     Offset = " + decimalFormat_8_digit.format(odoOffsetRatioFormat) + ", Offset Ratio = " + decimalFormat_8_digit.format(offsetRatioValue));
        logger.info("     Odometer Value = " + odometerdata);
        logger.info("     =======================================================");

        // J1708 vehicles are passed to the calculation with the same flag as OBDII vehicles.
        BlackBoxHelper.Result result = blackBoxHelper.calculateAndNormalizeOdometer(odometerdata, blackBoxValues.odometerCommand_O, odoOffsetRatioFormat, offsetRatioValue, odometerTelemetry, blackBoxValues.isODBII || protocolDescription.contains("J1708"), isNormalized);

        // The normalized state is carried into the next call.
        isNormalized = result.isNormalized();

        // For SetOriginal, the stored original is the result's original minus its offset. Every
        // other action stores the result's original unchanged.
        if(result.getAction().equals("SetOriginal"))
        {
            blackBoxValues.odometerCommand_O = result.getOriginalOdo() - result.getOffset();
        }
        else
        {
            blackBoxValues.odometerCommand_O = result.getOriginalOdo();
        }

        logger.info("     Result Action = " + result.getAction());
        logger.info("     Use-Case Number = " + result.getUseCaseNumber());
        logger.info("     =============== Values after calculation ==============");
        logger.info("     Recorded Odometer(from recent DriverLog/Telemetry record) = " + odometerTelemetry);
        logger.info("     Original Odometer = " + blackBoxValues.odometerCommand_O);
        if(!result.getAction().equals("SetOffset"))
        {
            logger.info("     Offset = " + decimalFormat_8_digit.format(odoOffsetRatioFormat));
        }
        logger.info("     Offset Ratio = " + decimalFormat_8_digit.format(offsetRatioValue));
        logger.info("     Odometer Value = " + result.getCalculatedOdo());
        logger.info("     =======================================================");

        // The confirmation prompt appears at most once while isOdometerConfirmed stays false, and
        // only while vehicle speed is 0.
        if(result.getAction().equals("ShowPrompt") && !isOdometerConfirmed && blackBoxValues.vehicleSpeed == 0)
        {
            isOdometerConfirmed = true;
            showDialogOdometerConfirm(result.getCalculatedOdo());
        }
        else if(result.getAction().equals("AutoUpdateOdometer"))
        {
            // Only one MGS merge is sent until isAutoUpdateOdometer is cleared. The merge value is
            // the recorded telemetry odometer converted to device metres, not the stream value.
            if(!isAutoUpdateOdometer)
            {
                long merged_deviceOdometer = (long) (odometerTelemetry * (odometerUnit.equals("Mi") ? 1609.344 : 1000) );

                logger.info("     Auto update device odometer = " + merged_deviceOdometer);
                logger.info("     Send Odometer Command = MGS;" + merged_deviceOdometer);

                // The previous stream values are captured before the merge command changes what
                // the device reports.
                blackBoxValues.previousStreamOdometer = blackBoxValues.streamOdometer;
                blackBoxValues.rawPreviousStreamOdometer = blackBoxValues.rawStreamOdometer;

                sendCommandToBox("MGS;" + merged_deviceOdometer);

                // Clearing isMGSResponseReceived stops the UI odometer from updating until the
                // device answers the merge.
                isNewDataSetFound = false;
                isMGSResponseReceived = false;
                isAutoUpdateOdometer = true;
            }
            offsetCalculationType = "Offset";
        }
        else if(result.getAction().equals("SetOffsetFrom0"))
        {
            final double odometerOffset = result.getOffset();

            logger.info("     Updated Offset = " + decimalFormat_8_digit.format(odometerOffset));

            // The new offset is stored for the vehicle and then synchronized. The prompt below
            // uses the same rule as ShowPrompt: once, and only while stopped.
            blackBoxHelper.updateVehicleOdometerOffset(odometerOffset, vehicleUuid);

            SynchronizationComponent.getInstance().startSynchronization();

            if(!isOdometerConfirmed && blackBoxValues.vehicleSpeed == 0)
            {
                isOdometerConfirmed = true;
                showDialogOdometerConfirm(result.getCalculatedOdo());
            }
        }
        else if(result.getAction().equals("SetOriginalAndOffset"))
        {
            final double odometerOffset = result.getOffset();

            logger.info("     Updated Offset = " + decimalFormat_8_digit.format(odometerOffset));

            blackBoxHelper.updateVehicleOdometerOffset(odometerOffset, vehicleUuid);

            SynchronizationComponent.getInstance().startSynchronization();
        }

        // The UI odometer is updated only after the merge response, so values calculated before
        // the merge are never shown.
        if(isMGSResponseReceived)
        {
            blackBoxValues.odometer = result.getCalculatedOdo();

            logger.info("     Calculated Odometer Value for UI = " + blackBoxValues.odometer);
        }
    }

    /**
     *
     * @param protocol : Assign protocol description to this variable.
     * @return : Returns the protocol number.
     *
     * Uses to get the protocol number based on the given protocol description.
     */
    private int getProtocolNumber(String protocol)
    {
        // The result is 1-based, so "OBDIIJ1850PWM" gives 1 and "J1939CAN29.500" gives 11.
        // Matching ignores case because the input is upper-cased first. J1708 is not in this list.
        int protocolNumber = 0;
        ArrayList<String> ProtocolNumbers = new ArrayList<>();
        ProtocolNumbers.add("OBDIIJ1850PWM");
        ProtocolNumbers.add("OBDIIJ1850VPW");
        ProtocolNumbers.add("OBDII9141.10.4");
        ProtocolNumbers.add("OBDIIKWP.5.10.4");
        ProtocolNumbers.add("OBDIIKWP.FAST.10.4");
        ProtocolNumbers.add("OBDIICAN11.500");
        ProtocolNumbers.add("OBDIICAN29.500");
        ProtocolNumbers.add("OBDIICAN11.250");
        ProtocolNumbers.add("OBDIICAN29.250");
        ProtocolNumbers.add("J1939CAN29.250");
        ProtocolNumbers.add("J1939CAN29.500");

        protocol = protocol.toUpperCase(Locale.US);

        protocolNumber = ProtocolNumbers.indexOf(protocol);
        // An unknown name gives -1, except that any name containing "OBDII" gives 0. For example,
        // "obdiican11.500" gives 6 and "J1708" gives -1.
        protocolNumber += (protocolNumber > -1) ? 1 : 0;

        if(protocolNumber == -1 && protocol.contains("OBDII"))
        {
            protocolNumber = 0;
        }
        return protocolNumber;
    }

    /**
     *
     * @param protocolNumber : Assign protocol number to this variable.
     * @return : returns the protocol description.
     *
     * Use this method to get protocol description based on the given protocol number.
     */
    private String getProtocolDescription(int protocolNumber)
    {
        // This list is the 1-based inverse of getProtocolNumber, with J1708 added as 12. A number
        // of 0 or below gives an empty string, and a number above 12 throws
        // IndexOutOfBoundsException.
        String protocolName = "";
        ArrayList<String> ProtocolNumbers = new ArrayList<>();
        ProtocolNumbers.add("OBDIIJ1850PWM");
        ProtocolNumbers.add("OBDIIJ1850VPW");
        ProtocolNumbers.add("OBDII9141.10.4");
        ProtocolNumbers.add("OBDIIKWP.5.10.4");
        ProtocolNumbers.add("OBDIIKWP.FAST.10.4");
        ProtocolNumbers.add("OBDIICAN11.500");
        ProtocolNumbers.add("OBDIICAN29.500");
        ProtocolNumbers.add("OBDIICAN11.250");
        ProtocolNumbers.add("OBDIICAN29.250");
        ProtocolNumbers.add("J1939CAN29.250");
        ProtocolNumbers.add("J1939CAN29.500");
        ProtocolNumbers.add("J1708");

        if(protocolNumber > 0)
        {
            protocolName = ProtocolNumbers.get(protocolNumber - 1);
        }
        return protocolName;
    }

    private void setDataElements()
    {
        // Protocol numbers below 10 get OBDII read parameters, including 0 and -1. Numbers 10 and
        // 11 get J1939, and 12 gets J1708.
        int protocolID = protocolNumber;
        if(blackBoxValues.isConnected)
        {
            // Parameters are uploaded only when no data field exists yet, or when the vehicle is
            // stopped and the stream odometer is 0.
            if((!isDataFieldAvailable) || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0 && blackBoxValues.streamOdometer == 0))
            {
                if(protocolID < 10)
                {
                    uploadODBIIReadParameters();
                }
                else if(protocolID == 10 || protocolID == 11)
                {
                    uploadJ1939ReadParameters();
                }
                else if(protocolID == 12)
                {
                    uploadJ1708ReadParameters();
                }
            }
        }
    }

    private void selectProtocolOnTheBox()
    {
        if(blackBoxValues.isConnected)
        {
            // The same gate as setDataElements applies, so the protocol is not reselected while
            // data is already flowing.
            if((!isDataFieldAvailable) || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0 && blackBoxValues.streamOdometer == 0))
            {
                // "SOP;0,OBS" is sent when no protocol field exists or the name is unknown (-1).
                String protocolNo = "SOP;0,OBS";
                if(isProtocolFieldExists)
                {
                    int protocolNumber = getProtocolNumber(vehicleProtocol);

                    if(protocolNumber > -1)
                    {
                        // The protocol number is sent in upper-case hex, so 10 becomes "A" and 11
                        // becomes "B".
                        protocolNo = "SOP;" + Integer.toHexString(protocolNumber).toUpperCase(Locale.US) + ",OBS";
                    }
                }
                sendCommandToBox(protocolNo);
                isConfigureParameters = true;
                isParameterConfigurationDone = true;
            }
        }
    }

    @SuppressLint("NewApi")
    private long getIntValue(final byte[] buf, int offset, int length, boolean littleEndian)
    {
        // The bytes are assembled into an int. For example, {0x34, 0x12} gives 0x1234 when
        // littleEndian is true and 0x3412 when it is false. A length above 4 shifts out the high
        // bytes.
        int endIndex = offset + length;

        // Accumulated as int, so the result is sign-extended when widened to long.
        int value = 0;

        if (littleEndian)
        {
            for (int i = length - 1; i >= 0; i--)
            {
                value <<= 8;
                value |= (buf[offset + i] & 0x0ff);
            }
        }
        else
        {
            for (int i = 0; i < length; i++)
            {
                value <<= 8;
                value += (buf[offset + i] & 0x0ff);
            }
        }
        return value;
    }

    private void startFirmwareUpdate()
    {
        try
        {
            // firmwareSize is the amount of data that remains, not the original image size.
            firmwareSize = firmwareData.size();

            // Each frame carries at most 15 bytes, and the sent bytes are removed from the front
            // of firmwareData.
            int bufferSize = (firmwareData.size() > 15) ? 15 : firmwareData.size();

            byte[] firmwarePayload = new byte[bufferSize];

            for(int i=0;i<bufferSize;i++)
            {
                firmwarePayload[i] = firmwareData.get(i);
            }

            lastFirmwareDataSize += bufferSize;

            firmwareData = appUtil.removeElements(0, bufferSize, firmwareData);

            sendByteData(firmwareDataPackage(firmwarePayload, firmwareFrameIndex));

            // The frame index cycles from 0 to 15 so that it fits the 4-bit field in the packet
            // header.
            firmwareFrameIndex = (firmwareFrameIndex < 15) ? firmwareFrameIndex+1 : 0;

            blackBoxValues.isBootLoaderRunning = true;
            appUtil.sendBroadcast("fragmentupdater");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("     Exception:  [Firmware Update Exception] " + e.getMessage());

            // If any step fails, the box falls back to protocol selection.
            selectProtocolOnTheBox();
        }
    }

    /**
     *
     * @param payload : Assign f/w data to this variable.
     * @param frameIndex : Assign frame index to this variable.
     * @return : Return byte array with all required data to send.
     *
     * Creates a packet and returns a byte array.
     *
     * Structure:- |11000011| frame Index (4 bits) | f/w data length (12 bits) | f/w data |CRC Value (2 bytes)|.
     */
    @SuppressLint("NewApi")
    private byte[] firmwareDataPackage(byte[] payload, int frameIndex)
    {
        List<Byte> firmwarePackage = new ArrayList<>();

        try
        {
            int preample = 1;
            int startTransmission = 100;
            int endTransmission = 0;
            String reserved = "011";

            // The bits "1" + "100" + "0" + "011" form "11000011", which is 0xC3 as the first byte.
            String firstByte = preample + "" + startTransmission + endTransmission + reserved;
            int firstByteInt = Integer.parseInt(firstByte, 2);

            byte[] firstByteBuf = {(byte) firstByteInt};

            Byte[] objects = BlackBoxUtils.toObjects(firstByteBuf);

            List<Byte> firstByteList = new ArrayList<>(Arrays.asList(objects));

            firmwarePackage.addAll(firstByteList);

            int firmwareTotalLength = payload.length;

            // The 4-bit index and the 12-bit length form 16 bits, and the two low bytes of the int
            // are sent big-endian. For example, index 3 and length 15 give 0x30 0x0F.
            String fwDataLen = BlackBoxUtils.toBinary(frameIndex, 4) + BlackBoxUtils.toBinary(firmwareTotalLength,12);
            int fwDataLength = Integer.parseInt(fwDataLen, 2);

            byte[] lengthBuff = ByteBuffer.allocate(4).putInt(fwDataLength).array();

            Byte[] objects_1 = BlackBoxUtils.toObjects( Arrays.copyOfRange(lengthBuff , lengthBuff.length-2 , lengthBuff.length));

            firmwarePackage.addAll(new ArrayList<>(Arrays.asList(objects_1)));


            Byte[] objects_2 = BlackBoxUtils.toObjects(payload);

            firmwarePackage.addAll(new ArrayList<>(Arrays.asList(objects_2)));

            byte[] firmwareArray = BlackBoxUtils.listToByteArray(firmwarePackage);

            // The CRC covers the header and the payload, and is appended big-endian. The cast to
            // short keeps only its low 16 bits.
            int crcValue = crc16ccitt_xmodem(firmwareArray);

            byte[] crcByteBuff = ByteBuffer.allocate(2).putShort((short) crcValue).array();

            Byte[] objects_3 = BlackBoxUtils.toObjects(crcByteBuff);

            firmwarePackage.addAll(new ArrayList<>(Arrays.asList(objects_3)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("     Exception:  [firmwareDataPackage] " + e.getMessage());
        }
        // If an exception occurs, the bytes built so far are returned, which can be a packet
        // without its CRC or an empty array.
        return BlackBoxUtils.listToByteArray(firmwarePackage);
    }
}
