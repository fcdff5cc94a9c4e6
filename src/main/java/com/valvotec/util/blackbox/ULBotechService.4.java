package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.lorvatix.util.Utils;
import com.valvotec.main.AsyncHandlerService;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

public class ULBotechService {
    public static float lastProgress;
    private IDDLDbAdapter dbAdapter;
    private ApplicationUtil appUtil;
    private Vector<Byte> incomingData;
    private DateTime eldStartDate;
    private boolean isMGSResponseReceived;
    private boolean isProtocolFieldExists;
    private boolean isIgnitionOff;
    private boolean isLoginPerformed;
    private boolean isVINConfirmed;
    private boolean isConfigureParameters;
    private boolean isVIN1CommandSent;
    private boolean isParameterConfigurationDone;
    private boolean isDataFieldAvailable;
    private String eventCode;
    private String eldAobrdStr;
    private String connectionType;
    private boolean isBinFrameEnabled;
    private byte[] binFrameAckBytes;
    private int deviceFrameIndex;
    private BlackBoxValues blackBoxValues;
    private BlackBoxHelper blackBoxHelper;
    private int firmwareFrameIndex;
    private Vector<Byte> firmwareData = new Vector<Byte>();
    private long firmwareSize;
    private long lastFirmwareDataSize;
    private Context context;
    private Vector<BLECommandQueue> sentCommandQueue = new Vector<BLECommandQueue>();
    private String deviceID;
    private int commandFrameRetryCounter;
    private double engineRpm;
    private String softwareVersion;
    private Logger logger;
    private double vehicleSpeed;
    private boolean isNewDataSetFound;
    private int configureParameterCounter;
    private boolean isVerifyFirmwareUpdate;
    private int dataDelay;
    private int engineStatus;
    private String vehicleUuid;
    private String vehicleEldId;
    private int protocolNumber;
    private String vehicleProtocol;
    private String protocolDescription;

    @SuppressLint("NewApi")
    private boolean parseBroadcastData(byte[] incomingRawData) {
        boolean isValidData = false;

        try {
            // Until the login marker is seen, every chunk is ignored, so frames that arrive before
            // it are never parsed. Once set, the flag stays true and this search is skipped.
            if (!isLoginPerformed) {
                // Login response marker expected before the first frame.
                byte[] incomingStr = {76, 71, 78, 58, 51};
                int i = BlackBoxUtils.indexOf(incomingRawData, incomingStr);
                if (i > -1) {
                    List list2Find;
                    int loopCnt;

                    list2Find = Arrays.asList(BlackBoxUtils.toObjects(incomingStr));
                    // indexOfSubList gives the marker's start, and the marker length is then
                    // subtracted from it. The prefix is trimmed only when that result is above
                    // zero, so a marker sitting within its own length of the start leaves the
                    // buffer as it is.
                    loopCnt = Collections.indexOfSubList(incomingData, list2Find) - incomingStr.length;
                    if (loopCnt > 0) {
                        try {
                            incomingData = appUtil.removeElements(0, loopCnt, incomingData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("     Exception:  [Exception in IncomingData SubList] " + e.getMessage());
                        }
                    }

                    // Marks the session start in UTC. Every later call skips straight to frame
                    // parsing.
                    isLoginPerformed = true;
                    eldStartDate = new DateTime(DateTimeZone.forID("UTC"));
                    LogUtil.i("     " + eldAobrdStr + " Start Date = " + eldStartDate);
                } else {
                    return isValidData;
                }
            }

            LogUtil.i("     Incoming Data List Size = " + incomingData.size());

            // An empty buffer returns false, so the caller waits for more bytes.
            if (incomingData.size() <= 0) {
                return isValidData;
            }

            byte frmType = incomingData.get(0);

            /**
             * 0000	-	Device Type Frame
             * 0001	-	Command data Frame
             * 0010	-	A-GPS data Frame
             * 0011	-	Firmware data Frame
             * 0100	-	Undefined Frame
             * 0101	-	Undefined Frame
             * 0110	-	Unsolicited Result data Frame
             * 0111	-	Test data Frame
             */
            // The upper nibble of the first byte must be the inverse of its lower nibble.
            int ver_inv = ((~(frmType >> 4)) & 0x0F);
            // Worked example: 0xE1 has upper nibble E, and ~E & 0xF = 1, which matches the lower
            // nibble 1. So 0xE1 is a valid Command data Frame header. frmType is a signed byte,
            // but masking with 0x0F after the shift keeps the check correct.
            boolean isValidFrmType = ver_inv == (frmType & 0x0F);
            // Bit 3 flags an ack, and the low three bits give the frame type 0-7.
            boolean isFrameAck = ((frmType & 0x8) == 0x8);
            int frameType = (frmType & 0x7);

            LogUtil.i("     Is Valid Frame = " + isValidFrmType);

            // An invalid header byte is dropped on its own, one byte at a time, until a valid
            // header leads the buffer. A valid header with fewer than 3 bytes in the buffer waits
            // for more data instead.
            if (incomingData.size() < 3 || !isValidFrmType) {
                if (isValidFrmType) {
                    return isValidData;
                }
                LogUtil.i("     Unknown Frame type or invalid ack found.");
                incomingData = appUtil.removeElements(0, 1, incomingData);
                return true;
            }

            // Bytes 1-2: 4-bit frame index followed by the 12-bit payload length.
            int combinedData = ((incomingData.get(1) & 0xFF) << 8 | (incomingData.get(2) & 0xFF));
            byte frmIndex = (byte) ((combinedData >> 12) & 0xF);
            int frmDataSize;
            frmDataSize = (int) (combinedData & 0xFFF);

            boolean isValidFrmIndex = isValidFrameIndex(frmIndex, frameType);

            eventCode = ""; //Reseting

            LogUtil.i("     Is ValidFrameIndex = " + isValidFrmIndex);
            LogUtil.i("     Frame PayLoad Length = " + frmDataSize);

            // Over a serial link, the first Device Type Frame is accepted with whatever index the
            // box sends. deviceFrameIndex == -1 means no device frame has been seen yet, and line
            // 230 then adopts that index.
            if (connectionType.equals("Serial Port") && frameType == 0 && deviceFrameIndex == -1 && !isValidFrmIndex) {
                LogUtil.i("     Box is providing frame index = " + frmIndex);
                isValidFrmIndex = true;
            }

            int cntr_I = 3;

            // A frame is made of 3 header bytes, the payload and 2 trailing bytes.
            if (frmDataSize + cntr_I + 2 > incomingData.size() || !isValidFrmIndex) {
                if (isValidFrmIndex) {
                    return isValidData;
                }
                LogUtil.i("     Invalid frame index " + frmIndex + " found.");
                incomingData = appUtil.removeElements(0, 1, incomingData);
                return true;
            }

            byte[] bitStringArrayAllNeededData = new byte[frmDataSize + cntr_I + 2];

            for (int i = 0; i < bitStringArrayAllNeededData.length; i++) {
                bitStringArrayAllNeededData[i] = incomingData.get(i);
            }

            // On a check failure only the header byte is dropped, not the whole claimed frame.
            // This lets parsing resync if the length field itself was corrupt.
            if (!validateFrameData(bitStringArrayAllNeededData)) {
                LogUtil.i("     CRC check error for the frame.");
                incomingData = appUtil.removeElements(0, 1, incomingData);
                return true;
            }

            //Discarding the extracted data from the incoming data list.
            incomingData = appUtil.removeElements(0, frmDataSize + cntr_I + 2, incomingData);

            LogUtil.i("     ============ Message Frame Attributes ============");
            LogUtil.i("     ACK = " + isFrameAck);
            LogUtil.i("     Frame Type = " + frameType);
            LogUtil.i("     Frame Index = " + frmIndex);
            LogUtil.i("     Frame Payload Length = " + frmDataSize);

            boolean isUpdateRequired = false;
            boolean isDataResponse = false;
            String msgType;

            if (frameType == 0) {
                /**
                 * Device Type Frame: acknowledged to the box and decoded.
                 */

                boolean currentIgnitionState = blackBoxValues.isIgnitionOff;

                // Receiving a Device Type Frame switches to binary mode. From then on, lines
                // 519/553/579 never select a protocol on an empty reading, and the polling timer
                // is not restarted at line 649. The rate timer is restarted to track the gap
                // between device frames.
                isBinFrameEnabled = true; //True only when Device Type Frame available.
                stopValidateRateOfBinFrameTimer();
                stopTempCommandFrameTimer();
                startValidateRateOfBinFrameTimer();

                LogUtil.i("     Frame Type = [Device Type Frame]");
                byte[] payload = Arrays.copyOfRange(bitStringArrayAllNeededData, 3, frmDataSize + 3);
                // The ack must be sent before the payload is decoded. A decode exception then
                // still leaves the box acknowledged.
                byte[] response = dataAcknowledgement(payload, frmIndex, "000", "111");
                LogUtil.i("     Device Type Frame Data = " + BlackBoxUtils.bytesToHex(response));
                LogUtil.i("     Added ACK to Writer(TX) Queue.");

                addDeviceFrameAckToQueue(null);

                // The ack is kept so it can be sent again later.
                binFrameAckBytes = response;

                sendByteData(response);
                LogUtil.i("     ACK Sent to Box.");
                /**
                 * Decoding the data.
                 */

                isDataFieldAvailable = false;
                // isDataFieldAvailable is cleared so dataDecode can set it when the payload
                // carries data fields. The check at line 244 relies on this.
                blackBoxValues.binFrameMsgCounter++;
                deviceFrameIndex = frmIndex;
                isNewDataSetFound = true;

                dataDecode(payload);

                /**
                 * Ignition is still Off after decoding although the engine status is On.
                 */

                if (currentIgnitionState && blackBoxValues.isIgnitionOff && !(blackBoxValues.isPassiveData) && engineStatus == 1) {
                    blackBoxHelper.setIgnitionOn();
                    LogUtil.i("     The BIN Frame started without an Engine EVT. That's why the application is updating its ignition state to On.");
                }

                // Parameter configuration is resent at most twice in a row while data fields stay
                // missing. The counter resets as soon as a frame carries data fields.
                if (!blackBoxValues.isIgnitionOff && !isDataFieldAvailable && configureParameterCounter < 2 && isParameterConfigurationDone) {
                    LogUtil.i("     Data Fields Not available in BIN Frame.");
                    LogUtil.i("     Sending parameter configuraion commands(OBP/HVP)...");
                    configureParameterCounter++;
                    setDataElements();
                } else if (isDataFieldAvailable) {
                    configureParameterCounter = 0;
                }

            } else if (frameType == 1) {
                /**
                 * Command data Frame: comma separated command responses in ASCII.
                 */

                LogUtil.i("     Frame Type Description = [Command data Frame]");
                // The ASCII text starts after the 3 header bytes plus 2 more bytes. It takes
                // frmDataSize - 2 bytes, so it ends right before the 2 trailing bytes. A payload
                // shorter than 2 makes copyOfRange throw, and the catch below then returns false.
                String Ascii_val = new String(Arrays.copyOfRange(bitStringArrayAllNeededData, 5, frmDataSize - 2 + 5), "UTF-8");
                LogUtil.i("     Ascii Val = " + Ascii_val);

                if (Ascii_val.length() > 0) {

                    // Each element starts with a three- or four-letter type followed by one
                    // separator character, which is why the data is read with substring(4), or
                    // substring(5) for VIN1.
                    String[] stringArray = Ascii_val.split(",");

                    for (String element : stringArray) {
                        msgType = parseULMsgType(element);

                        if (msgType.equals("LGN")) {
                            LogUtil.i("     Login command response: " + element);

                        } else if (msgType.equals("CRD")) {
                            LogUtil.i("     CRD command response: " + element);

                        } else if (msgType.equals("TIM")) {
                            /**
                             * TIM - Get device time and timezone
                             */
                            decode_TIM(element.substring(4, element.length()));

                        } else if (msgType.equals("SOP")) {
                            /**
                             * SOP - Select ODBII protocol
                             */

                            LogUtil.i("     Select ODBII protocol command response: " + element);
                            // The protocol number is hexadecimal. A non-hex value throws, which
                            // aborts the whole frame.
                            LogUtil.i("     Protocol Description: " + protocolDescription(Integer.parseInt(element.substring(4, element.length()), 16)));

                        } else if (msgType.equals("OBS")) {
                            /**
                             * OBS - Get ODBII status
                             * Data: Connection status;Protocol number (both hex)
                             * Connection status: 01 = Connected
                             */

                            LogUtil.i("     Get ODBII status command response: " + element);
                            String[] temp;
                            temp = (element.substring(4, element.length())).split(";");
                            // Both fields must be present. A missing ';' makes temp[1] throw,
                            // which aborts the rest of the frame.
                            int connectionStatus = Integer.parseInt(temp[0], 16);
                            int protocolNumber = Integer.parseInt(temp[1], 16);
                            LogUtil.i("     Connection Status: " + (connectionStatus == 1 ? "Connected" : "Not Connected"));
                            LogUtil.i("     Protocol Description: " + protocolDescription(protocolNumber));

                            // When a stored protocol of J1708 exists, it overrides the number the
                            // box reports.
                            if (isProtocolFieldExists && vehicleProtocol.equals("J1708")) {
                                protocolNumber = 12;
                            }

                            protocolDescription = getProtocolDescription(protocolNumber);

                            if (protocolDescription.contains("OBDII")) {
                                blackBoxValues.isODBII = true;
                            }

                            // Storage is changed only when the protocol number changes. Without an
                            // existing Protocol column, the column is added instead of updated.
                            // This local variable shadows the field, so it needs the explicit
                            // this.
                            if (this.protocolNumber != protocolNumber) {
                                this.protocolNumber = protocolNumber;
                                if (isProtocolFieldExists) {
                                    if (!vehicleProtocol.equals(protocolDescription)) {
                                        try {
                                            dbAdapter.execSQL("UPDATE Vehicle SET Protocol = '" + protocolDescription + "', synced = '0' WHERE uuid = '" + vehicleUuid + "'");
                                            SynchronizationComponent.getInstance().startSynchronization();
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            logger.error("     Exception:  [UPDATE Vehicle SET Protocol] " + e.getMessage());
                                        }
                                    }
                                } else {
                                    CommonData commonData = new CommonData(context);
                                    commonData.addNewColumn("Vehicle","Protocol", vehicleUuid, "STRING", "Text", protocolDescription, "1","0", "1", true);
                                    SynchronizationComponent.getInstance().startSynchronization();
                                }

                                // Data elements are reconfigured when none are arriving, or when
                                // speed and odometer both read zero.
                                if(!isDataFieldAvailable || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0.00 && blackBoxValues.streamOdometer == 0.00)) {
                                    setDataElements();
                                }
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("VIN") || msgType.equals("VIN1")) {
                            /**
                             * VIN / VIN1 - Get vehicle identification number
                             * An empty VIN response is followed by a VIN1 request.
                             */

                            LogUtil.i("     Get vehicle identification number command response: " + element);
                            if (msgType.equals("VIN")) {
                                String vin = element.substring(4, element.length());
                                // An empty VIN triggers a VIN1 request. continue skips
                                // isUpdateRequired for this element.
                                if (Utils.isEmpty(vin)) {
                                    sendCommandToBox("VIN1");
                                    isVIN1CommandSent = true;
                                    continue;
                                }
                                String VINToLock = appUtil.getSetting(context, "VINTOLOCK", "");
                                // Only the first 17 characters of the stored VIN are compared.
                                if (VINToLock.length() > 17) {
                                    VINToLock = VINToLock.substring(0, 17);
                                }
                                // On a mismatch, the user is asked to confirm the VIN unless it
                                // was already confirmed or the ELD setting is "true". Otherwise an
                                // empty blackBoxValues.VIN is filled in, and an existing one is
                                // never overwritten.
                                if (!isVINConfirmed && !VINToLock.equalsIgnoreCase(vin) && !appUtil.getSetting(context, "ELD", "false").equals("true")) {
                                    confirmVin(context);
                                } else {
                                    if (blackBoxValues.VIN.equals("")) {
                                        blackBoxValues.VIN = vin;
                                    }
                                }
                            } else {
                                String vin = element.substring(5, element.length());
                                String VINToLock = appUtil.getSetting(context, "VINTOLOCK", "");
                                if (VINToLock.length() > 17) {
                                    VINToLock = VINToLock.substring(0, 17);
                                }
                                // For VIN1, confirmation is asked for only when the reply is
                                // empty.
                                if (!isVINConfirmed && Utils.isEmpty(vin)) {
                                    confirmVin(context);
                                } else {
                                    if (blackBoxValues.VIN.equals("")) {
                                        blackBoxValues.VIN = vin;
                                    }
                                }
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("BAD")) {
                            LogUtil.i("     Get Bluetooth MAC address command response: " + element);
                            String blueToothMacAdr = element.substring(4, element.length());

                        } else if (msgType.equals("DID")) {
                            LogUtil.i("     Get product ID command response: " + element);
                            deviceID = element.substring(4, element.length());
                            // Over serial, a product ID that differs from the stored ELD id
                            // replaces it and triggers a sync. An empty ID is ignored.
                            if (connectionType.equals("Serial Port") && !Utils.isEmpty(deviceID) && !vehicleEldId.equalsIgnoreCase(deviceID)) {
                                appUtil.updateVehicleELD_ID(vehicleUuid, deviceID);
                                SynchronizationComponent.getInstance().startSynchronization();
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("VER")) {
                            /**
                             * VER - Get hardware and software version
                             * Data: Hardware Version;Software Version
                             */

                            LogUtil.i("     Get hardware and software version command response: " + element);
                            String[] temp;
                            // A reply without ';' makes temp[1] throw. The firmware version is
                            // stored and AsyncHandlerService is started only when the software
                            // part is non-empty.
                            temp = (element.substring(4, element.length())).split(";");
                            String hardwareVersion = temp[0];
                            softwareVersion = temp[1];

                            if (softwareVersion != null && softwareVersion.length() > 0) {
                                SharedPrefUtil.setSetting(context, "ELDFirmwareVersion", softwareVersion);
                                Intent broadcastIntent = new Intent(context, AsyncHandlerService.class);
                                context.startService(broadcastIntent);
                            }
                            isUpdateRequired = true;

                        } else if (msgType.equals("AGE")) {
                            LogUtil.i("     Disable AGPS command response: " + element);

                        } else if (msgType.equals("GOE")) {
                            LogUtil.i("     Disable Geo-fence command response: " + element);

                        } else if (msgType.equals("MGE")) {
                            LogUtil.i("     Enable mileage command response: " + element);

                        } else if (msgType.equals("UDM")) {
                            LogUtil.i("     Upload data ID mask command response: " + element);

                        } else if (msgType.equals("FTR")) {
                            LogUtil.i("     Trace to flash enable setting command response: " + element);

                        } else if (msgType.equals("GPS")) {
                            LogUtil.i("     Get GPS information command response: " + element);
                            /**
                             * GPS - Get GPS information
                             */

                            gpsDecodeFromString(element.substring(4, element.length()));
                            isDataResponse = true;

                        } else if (msgType.equals("MGR")) {
                            /**
                             * MGR - Get initial recorded mileage
                             */
                            LogUtil.i("     msgType = MGR");
                            decode_MGR(element.substring(4, element.length()));
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("FUL")) {
                            /**
                             * FUL - Get average oil consumption
                             */
                            LogUtil.i("     msgType = FUL");
                            decode_FUL(element.substring(4, element.length()));
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("OID")) {
                            /**
                             * OID - Get OBDII supported parameters
                             */

                            LogUtil.i("     Get OBDII support parameters command response: " + element);

                        } else if (msgType.equals("STT")) {
                            /**
                             * STT - Get Device status and Alarms triggered
                             */

                            LogUtil.i("     Get Device status and Alarms triggered command response: " + element);
                            decode_STT(element.substring(4, element.length()));

                            // The local isIgnitionOff field keeps the last state that was pushed.
                            // The helper is called only when decode_STT changes the state, so
                            // repeated STT replies don't fire the same event twice.
                            if (blackBoxValues.isIgnitionOff != isIgnitionOff) {
                                if (engineStatus == 1) {
                                    blackBoxHelper.setIgnitionOn();
                                    isIgnitionOff = false;
                                } else {
                                    blackBoxHelper.setIgnitionOff();
                                    isIgnitionOff = true;
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("MGS")) {
                            /**
                             * MGS - Set Mileage initial value
                             */
                            LogUtil.i("     Set Mileage initial value command response: " + element);
                            isMGSResponseReceived = true;
                            decode_MGS(element.substring(4, element.length()));

                        } else if (msgType.equals("ADC")) {
                            /**
                             * ADC - Get AD values
                             */
                            LogUtil.i("     Get AD values command response: " + element);
                            decode_ADC(element.substring(4, element.length()));

                        } else if (msgType.equals("GFS")) {
                            /**
                             * GFS - Get the status of geo-fence
                             */

                            LogUtil.i("     Get the status of geo-fence command response: " + element);
                            decode_GFS(element.substring(4, element.length()));

                        } else if (msgType.equals("OBD")) {
                            /**
                             * OBD - Get OBDII data
                             */
                            LogUtil.i("     Get OBDII data command response: " + element);
                            // RPM, retry counter and speed are reset before decoding, so a reply
                            // that decodes nothing leaves them at zero rather than stale.
                            engineRpm = 0;
                            commandFrameRetryCounter = 0;
                            resetVehicleSpeed();

                            /**
                             * When ULBotech card is not connected to the vehicle connector.
                             */
                            if (element.toUpperCase(Locale.US).contains("UNCONNECTED") && engineStatus == 0) {
                                blackBoxHelper.setIgnitionOff();
                            } else if (!element.toUpperCase(Locale.US).contains("UNCONNECTED")) {
                                String strData = element.substring(4, element.length());
                                // An empty reading in polling mode means no protocol is set yet,
                                // so the box is asked to select one.
                                if (strData.equals("") && !isBinFrameEnabled) {
                                    selectProtocolOnTheBox();
                                } else {
                                    decode_OBD(strData);
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("OAL") && !element.toUpperCase(Locale.US).contains("NOALARM")) {
                            /**
                             * OAL - Get OBD alarm data
                             */
                            LogUtil.i("     Get OBD alarm data command response: " + element);
                            decode_OAL(element.substring(4, element.length()));
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("HVD")) {
                            /**
                             * HVD - Get J1708 data
                             */
                            LogUtil.i("     Get J1708 data command response: " + element);
                            engineRpm = 0;
                            commandFrameRetryCounter = 0;
                            resetVehicleSpeed();

                            /**
                             * When ULBotech card is not connected to the vehicle connector.
                             */
                            if (element.toUpperCase(Locale.US).contains("UNCONNECTED") && engineStatus == 0) {
                                blackBoxHelper.setIgnitionOff();
                            } else if (!element.toUpperCase(Locale.US).contains("UNCONNECTED")) {
                                String strData = element.substring(4, element.length());
                                if (strData.equals("") && !isBinFrameEnabled) {
                                    selectProtocolOnTheBox();
                                } else {
                                    decode_HVD(strData);
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("CAN")) {
                            /**
                             * CAN - Get CANBUS(J1939) data
                             */

                            LogUtil.i("     Get CANBUS(J1939) data command response: " + element);
                            engineRpm = 0;
                            commandFrameRetryCounter = 0;
                            resetVehicleSpeed();

                            /**
                             * When ULBotech card is not connected to the vehicle connector.
                             */
                            if (element.toUpperCase(Locale.US).contains("UNCONNECTED") && engineStatus == 0) {
                                blackBoxHelper.setIgnitionOff();
                            } else if (!element.toUpperCase(Locale.US).contains("UNCONNECTED")) {
                                String strData = element.substring(4, element.length());
                                if (strData.equals("") && !isBinFrameEnabled) {
                                    selectProtocolOnTheBox();
                                } else {
                                    decode_CAN(strData);
                                }
                            }
                            isUpdateRequired = true;
                            isDataResponse = true;

                        } else if (msgType.equals("PTH")) {
                            /**
                             * PTH - Get parameter path
                             */

                            LogUtil.i("     PTH Command Response: " + element);

                        } else if (msgType.equals("PDS")) {
                            /**
                             * PDS - Get OBDII/ODBII parameter path
                             */

                            LogUtil.i("     PDS Command Response: " + element);

                        } else if (msgType.equals("ERR")) {
                            LogUtil.i("     Invalid command response: " + element);

                            // An ERR reply is matched to VIN1 only if VIN1 heads the sent queue.
                            // That entry is then removed so it is not retried.
                            if (sentCommandQueue.size() > 0 && sentCommandQueue.get(0).getMessageType().equals("VIN1")) {
                                sentCommandQueue.remove(0);
                                if (!isVINConfirmed) {
                                    confirmVin(context);
                                    isUpdateRequired = true;
                                }
                            }
                        } else {
                            LogUtil.i("     Command response: " + element);
                        }
                    }

                    // Only the first element's type is reported as the answered command. This
                    // assumes one reply per frame matches the queue head.
                    msgType = parseULMsgType(stringArray[0]);
                    receivedCommandResponse(msgType);

                    // After SOP, data elements, VIN and BLU are sent 2 s later on the main thread.
                    // The flag makes this happen only once per configuration.
                    if (msgType.equals("SOP") && isConfigureParameters) {
                        isConfigureParameters = false;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!isDataFieldAvailable || (isDataFieldAvailable && blackBoxValues.vehicleSpeed == 0.00 && blackBoxValues.streamOdometer == 0.00)) {
                                    setDataElements();
                                }

                                if (!appUtil.getSetting(context, "ELD", "false").equals("true")) {
                                    sendCommandToBox("VIN");
                                }

                                sendCommandToBox("BLU;1");
                            }
                        }, 2000L);
                    }

                    boolean isUpdateAvailable = false;
                    // The polling interval is 5000 ms with ignition on and 15000 ms with it off.
                    // It changes only on a transition, and the timer restarts only in polling
                    // mode.
                    if (!blackBoxValues.isIgnitionOff && dataDelay == 15000) {
                        dataDelay = 5000;
                        isUpdateAvailable = true;
                    } else {
                        if (blackBoxValues.isIgnitionOff && dataDelay == 5000) {
                            dataDelay = 15000;
                            isUpdateAvailable = true;
                        }
                    }

                    if (isUpdateAvailable && !isBinFrameEnabled) {
                        stopULBotechDataTimer();
                        startULBotechDataTimer();
                    }
                }

            } else if (frameType == 2) {
                LogUtil.i("     Frame Type Description = [A-GPS data Frame]");

            } else if (frameType == 3) {
                /**
                 * Firmware data Frame: each ack from the box requests the next firmware chunk.
                 */

                LogUtil.i("     Frame Type Description = [Firmware data Frame]");

                /**
                 * Get the next set of 15 bytes from remaining list and set the payload of frame.
                 */

                if (frmDataSize > 0 && firmwareData != null && firmwareData.size() > 0) {
                    int loopCount;

                    if (firmwareData.size() > 15) {
                        loopCount = 15;
                    } else {
                        loopCount = firmwareData.size();
                    }

                    byte[] payload = new byte[loopCount];
                    for (int i = 0; i < loopCount; i++) {
                        LogUtil.i("     Getting Firmware Data");
                        payload[i] = firmwareData.get(i);
                    }

                    lastFirmwareDataSize = lastFirmwareDataSize + loopCount;
                    // Worked example: 3000 bytes in total with 1500 left gives 50.0.
                    // firmwareData.size() is read before this chunk is removed, so the value lags
                    // by one chunk.
                    lastProgress = ((float) (firmwareSize - firmwareData.size()) / (float) firmwareSize) * 100f;
                    // The progress broadcast fires about once per 1% of the image. For example, a
                    // 3000-byte image broadcasts every 30 bytes sent.
                    if ((firmwareSize / 100) <= lastFirmwareDataSize) {
                        Intent intent = new Intent("fragmentupdater");
                        intent.putExtra("key", "FirmwareValues");
                        intent.putExtra("totalSize", firmwareSize);
                        intent.putExtra("remainingSize", firmwareData.size());
                        context.sendBroadcast(intent);
                        lastFirmwareDataSize = 0;
                    }

                    Log.d("Firmware remaining ", "" + firmwareData.size());

                    /**
                     * Removing the added objects from the firmwareData list.
                     */
                    firmwareData = appUtil.removeElements(0, loopCount, firmwareData);

                    byte[] firmwareAck = firmwareDataPackage(payload, firmwareFrameIndex);
                    sendByteData(firmwareAck);
                    // The firmware frame index runs from 0 to 15 and then wraps to 0, matching the
                    // 4-bit index field.
                    firmwareFrameIndex = (firmwareFrameIndex >= 15) ? 0 : firmwareFrameIndex + 1;
                    stopFirmwareUpgradeTimer();
                    startFirmwareUpgradeTimer();
                    isUpdateRequired = true;

                } else if (firmwareData != null) {
                    byte[] payload = new byte[0];
                    byte[] firmwareAck = firmwareDataPackage(payload, firmwareFrameIndex);
                    sendByteData(firmwareAck);
                    firmwareFrameIndex = (firmwareFrameIndex >= 15) ? 0 : firmwareFrameIndex + 1;
                    // Setting the buffer to null marks the transfer finished, so later firmware
                    // frames fall through both branches and nothing more is sent.
                    firmwareData = null;
                    stopFirmwareUpgradeTimer();

                    Intent intent = new Intent("fragmentupdater");
                    intent.putExtra("key", "FirmwareValues");
                    intent.putExtra("totalSize", firmwareSize);
                    intent.putExtra("remainingSize", 0);
                    intent.putExtra("updateFinished", true);
                    context.sendBroadcast(intent);

                    LogUtil.i("     The firmware update process is successfully completed.");
                    String msg = "The Firmware is successfully Updated. Please wait a minute for the " + eldAobrdStr + " PlugIn Device to activate.";
                    LogUtil.i("     " + msg);
                    appUtil.showToastMessage(msg, Toast.LENGTH_SHORT);

                    /**
                     * One minute delay before verifying the ULBotech PlugIn Device on update.
                     */

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyFirmwareUpdateAndContinue();
                        }
                    }, 60000L);
                    isUpdateRequired = true;
                }

            } else if (frameType == 4) {
                LogUtil.i("     Frame Type Description = [Undefined Frame]");

            } else if (frameType == 5) {
                LogUtil.i("     Frame Type Description = [Undefined Frame]");

            } else if (frameType == 6) {
                /**
                 * Unsolicited Result data Frame: sent by the box without any request.
                 */

                LogUtil.i("     Frame Type Description = [Unsolicited Result data Frame]");
                // The result code is the first payload byte, read as unsigned 0-255.
                int unsolicitedResultCode = Integer.parseInt(String.format("%02X", bitStringArrayAllNeededData[3]), 16);
                LogUtil.i("     Unsolicited result code = " + unsolicitedResultCode);

                // Latitude and longitude are 4-byte big-endian values in millionths of a degree.
                if (frmDataSize > 8) {
                    double latitude = Long.parseLong(String.format("%02X", bitStringArrayAllNeededData[4]) + String.format("%02X", bitStringArrayAllNeededData[5]) + String.format("%02X", bitStringArrayAllNeededData[6]) + String.format("%02X", bitStringArrayAllNeededData[7]), 16) / 1000000.0;
                    double longitude = Long.parseLong(String.format("%02X", bitStringArrayAllNeededData[8]) + String.format("%02X", bitStringArrayAllNeededData[9]) + String.format("%02X", bitStringArrayAllNeededData[10]) + String.format("%02X", bitStringArrayAllNeededData[11]), 16) / 1000000.0;
                    LogUtil.i("     A-GPS Latitude = " + latitude);
                    LogUtil.i("     A-GPS Longitude = " + longitude);
                }

            } else if (frameType == 7) {
                LogUtil.i("     Frame Type Description = [Test data Frame]");

            } else {
                LogUtil.i("     Frame Type Description = [Unknown Frame]");
            }

            // This runs after every parsed frame, whatever its type, so the command queue keeps
            // moving.
            sendNextCommandFromQueue();

            if (isUpdateRequired) {
                updateUlBotechBlackBoxValues(isDataResponse, false);
            }

            // The firmware check waits until a VER reply has filled softwareVersion. The flag is
            // cleared first so the task starts only once.
            if (isVerifyFirmwareUpdate && !Utils.isEmpty(softwareVersion)) {
                LogUtil.i("    Calling Firmware update process >>>>>>>>");
                isVerifyFirmwareUpdate = false;
                new GetFirmwareUpdateData().execute(new Boolean[0]);
                return isValidData;
            }

            // Serial data may still hold further frames to parse.
            if (connectionType.equals("Serial Port") && incomingData.size() > 0) {
                isValidData = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            logger.error("     Exception in parseBroadcastData method = " + errors.toString());
            return false;
        }

        return isValidData;
    }

}
