package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.lorvatix.util.LogUtil;
import com.valvotec.main.BBDialogActivity;
import com.valvotec.util.ApplicationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

public class ULBotechService {
	private Logger			logger;

	private ApplicationUtil appUtil;

	/**
	 * Vector is synchronised, so enqueuing here and draining in sendByteMessage do not need extra
	 * locking.
	 */
	private Vector<ArrayList<Byte>>	packageByteDataQueue	= new Vector<ArrayList<Byte>>();		// Byte array list used for Multi-packet commands.

	private Context context;
    private String connectionType;

    private int protocolNumber;
    private boolean isBinFrameEnabled;
	
    private BlackBoxValues blackBoxValues;

    //-- Background operation when the box connected device
    private void sendInitialCommands() {
        if (blackBoxValues.isConnected) {
            StringBuilder runCommand = new StringBuilder();
            // Login is sent first, and the other settings ride in the same comma-separated
            // command.
            runCommand.append("LGN;3;0123456789").append(";").append("0");
            // Binary frame mode is turned on here and also saved in the settings.
            isBinFrameEnabled = true;
            appUtil.setSetting(this.context, "BinFrame", "true");
            // CRD is left out only when the AllowCommandM setting is exactly "On". A missing
            // setting reads as "" and so includes CRD.
            if (!appUtil.getSetting(this.context, "AllowCommandM", "").equals("On")) {
                runCommand.append(",").append("CRD");
            }
            runCommand.append(",").append("OBE;2").append(",").append("DNU;40").append(",").append("PSS;1");
            this.sendCommandToBox(runCommand.toString());
            // after sending the LGN
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.error("     Exception:  [Thread has been interrupted - sleep2] "
                        + e.getMessage());
            }
            sendCommandToBox("PTH;120,UDM;9C5F,FTR;1,DUM;05S;12H;B,PDS;60;18");
            // The time is sent as HH:mm:ss-dd.MM.yy in UTC, whatever the device's own time zone.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").withZone(DateTimeZone.forID("UTC"));
            String utcTime = fmt.print(new DateTime(DateTimeZone.forID("UTC")));
            sendCommandToBox("TIM;" + utcTime
				+ ",BAD,DID,MGE;1,TRS;0,VER");
        }
    }

    private void showVehicleProtocolDialog() {
        Intent intent = new Intent(this.context, BBDialogActivity.class);
        intent.putExtra("ConfirmType", "VehicleProtocol");
        // NEW_TASK is needed because this context may not be an Activity, and Android refuses
        // startActivity from such a context without this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    private void queryBusParameters(){ //query status, time, GPS and the protocol's bus data
        if (blackBoxValues.isConnected) {
            // With the ignition off, only status, time and GPS are queried; no bus data is
            // requested.
            if (blackBoxValues.isIgnitionOff) {
                sendCommandToBox("STT,TIM,GPS");
            } else {
                // Protocols 1-9 read OBD, 10 and 11 read CAN, and 12 reads HVD. A value of 0 or
                // less, or above 12, sends nothing while the ignition is on.
                if (protocolNumber > 0) {
                    if (protocolNumber < 10) {
                        sendCommandToBox("STT,TIM,GPS,MGR,FUL,OBD");
                    } else if (protocolNumber == 10 || protocolNumber == 11) {  // all CAN protocols enabled
                        sendCommandToBox("STT,TIM,GPS,MGR,FUL,CAN");
                    } else if (protocolNumber == 12) {
                        sendCommandToBox("STT,TIM,GPS,MGR,FUL,HVD");
                    }
                }
            }
        }
    }

    private void uploadJ1708ReadParameters(){
        // Each J1708 slot is set before OBS is sent, so the slots are in place when OBS follows.
        sendCommandToBox("HVP0;2;54,HVP1;2;96,HVP2;2;6E");
        sendCommandToBox("HVP3;2;BE,HVP4;2;F5,HVP5;1;88");
        sendCommandToBox("OBS");
    }

    private void uploadJ1939ReadParameters(){
        // Slots 0-8 are loaded with J1939 values before OBS is sent.
        sendCommandToBox("OBP0;00FEEC,OBP1;00FEF1,OBP2;00FEC1");
        sendCommandToBox("OBP3;00FEE0,OBP4;00F004,OBP5;00FEE5");
        sendCommandToBox("OBP6;00FEE9,OBP7;00FD09,OBP8;00FE48");
        sendCommandToBox("OBS");
    }

    private void uploadODBIIReadParameters(){ //upload 16
        // Sixteen OBD-II slots (0-15) are sent as four commands of four each, followed by OBS.
        sendCommandToBox("OBP0;0101,OBP1;0104,OBP2;0105,OBP3;0106");
        sendCommandToBox("OBP4;0107,OBP5;0108,OBP6;0109,OBP7;010A");
        sendCommandToBox("OBP8;010B,OBP9;010C,OBP10;010D,OBP11;010E");
        sendCommandToBox("OBP12;010F,OBP13;0110,OBP14;012F,OBP15;0131");
        sendCommandToBox("OBS");
    }

    //-- Background operation when the box connected device
    private void verifyFirmwareUpdateAndContinue() {
        if (blackBoxValues.isConnected) {
            // The bootloader flag is cleared before the values are refreshed and the box is logged
            // into again.
            blackBoxValues.isBootLoaderRunning = false;
            updateUlBotechBlackBoxValues(false, false);
            sendCommandToBox("LGN;3;0123456789;0,VER");
            // The vehicle protocol is reselected only after the new login and the version query
            // have been sent.
            selectProtocolOnTheBox();
        }
    }

    private void sendByteData(byte[] bytes) {
        LogUtil.i("     Sending Byte Command = "+ BlackBoxUtils.bytesToHex(bytes));
        // A serial link is written to directly. Any other connection type queues the bytes and
        // then starts the send.
        if (connectionType.equals("Serial Port")){
            this.usbDataWrite(bytes);
        }else {
            ArrayList<Byte> tempByteList = new ArrayList<Byte>();
            tempByteList.addAll(Arrays.asList(BlackBoxUtils.toObjects(bytes)));
            packageByteDataQueue.add(tempByteList);
            sendByteMessage();
        }
    }

    private String parseULMsgType(String msg) {
        String strMsgType = "";

        // For messages longer than 3 characters, the type is the text before the first ':' or,
        // failing that, the first ';'. Only a message with neither separator is upper-cased.
        if (msg.length() > 3) {
            if (msg.contains(":")) {
                strMsgType = msg.substring(0, msg.indexOf(":"));
            } else if (msg.contains(";")) {
                strMsgType = msg.substring(0, msg.indexOf(";"));
            } else {
                strMsgType = msg.substring(0, msg.length()).toUpperCase(Locale.US);
            }

            // Prefix matching folds suffixed types onto their three-letter name. A prefix not
            // listed here keeps the raw text taken above.
            if (strMsgType.startsWith("FWU")) {
                strMsgType = "FWU";
            } else if (strMsgType.startsWith("APW")) {
                strMsgType = "APW";
            } else if (strMsgType.startsWith("MSS")) {
                strMsgType = "MSS";
            } else if (strMsgType.startsWith("RFD")) {
                strMsgType = "RFD";
            } else if (strMsgType.startsWith("UPS")) {
                strMsgType = "UPS";
            } else if (strMsgType.startsWith("TTE")) {
                strMsgType = "TTE";
            } else if (strMsgType.startsWith("PDS")) {
                strMsgType = "PDS";
            } else if (strMsgType.startsWith("SOP")) {
                strMsgType = "SOP";
            } else if (strMsgType.startsWith("ADT")) {
                strMsgType = "ADT";
            } else if (strMsgType.startsWith("ADT")) {
                strMsgType = "ADT";
            } else if (strMsgType.startsWith("BTC")) {
                strMsgType = "BTC";
            } else if (strMsgType.startsWith("BPR")) {
                strMsgType = "BPR";
            } else if (strMsgType.startsWith("UPW")) {
                strMsgType = "UPW";
            } else if (strMsgType.startsWith("DUM"))
            {
                strMsgType = "DUM";
            } else if (strMsgType.startsWith("MAC"))
            {
                strMsgType = "MAC";
            } else if (strMsgType.startsWith("AGE"))
            {
                strMsgType = "AGE";
            } else if (strMsgType.startsWith("OSS"))
            {
                strMsgType = "OSS";
            } else if (strMsgType.startsWith("MSE"))
            {
                strMsgType = "MSE";
            }
            else if (strMsgType.startsWith("GOE"))
            {
                strMsgType = "GOE";
            } else if (strMsgType.startsWith("GOS"))
            {
                strMsgType = "GOS";
            } else if (strMsgType.startsWith("MGE"))
            {
                strMsgType = "MGE";
            } else if (strMsgType.startsWith("FTR"))
            {
                strMsgType = "FTR";
            } else if (strMsgType.startsWith("PSS"))
            {
                strMsgType = "PSS";
            } else if (strMsgType.startsWith("RST"))
            {
                strMsgType = "RST";
            } else if (strMsgType.startsWith("IMM")) {
                strMsgType = "IMM";
            } else if (strMsgType.startsWith("DAU")) {
                strMsgType = "DAU";
            } else if (strMsgType.startsWith("ACA")) {
                strMsgType = "ACA";
            } else if (strMsgType.startsWith("SCA")) {
                strMsgType = "SCA";
            } else if (strMsgType.startsWith("DNU")) {
                strMsgType = "DNU";
            } else if (strMsgType.startsWith("MGS")) {
                strMsgType = "MGS";
            } else if (strMsgType.startsWith("UDM")) {
                strMsgType = "UDM";
            } else if (strMsgType.startsWith("PTH")) {
                strMsgType = "PTH";
            } else if (strMsgType.startsWith("IMD")) {
                strMsgType = "IMD";
            } else if (strMsgType.startsWith("IDL")) {
                strMsgType = "IDL";
            } else if (strMsgType.startsWith("IDA")) {
                strMsgType = "IDA";
            } else if (strMsgType.startsWith("IDD")) {
                strMsgType = "IDD";
            } else if (strMsgType.startsWith("HVP")) {
                // keeps its parameter index, e.g. "HVP0"
            } else if (strMsgType.startsWith("BFM")) {
                strMsgType = "BFM";
            } else if (strMsgType.startsWith("BAU")) {
                strMsgType = "BAU";
            } else if (strMsgType.startsWith("BTE")) {
                strMsgType = "BTE";
            } else if (strMsgType.startsWith("OBE")) {
                strMsgType = "OBE";
            } else if (strMsgType.startsWith("FCS")) {
                strMsgType = "FCS";
            } else if (strMsgType.startsWith("OBP")) {
                // keeps its parameter index, e.g. "OBP0"
            } else if (strMsgType.startsWith("OBC")) {
                strMsgType = "OBC";
            } else if (strMsgType.startsWith("OBA")) {
                strMsgType = "OBA";
            } else if (strMsgType.startsWith("MPW")) {
                strMsgType = "MPW";
            } else if (strMsgType.startsWith("DID")) {
                strMsgType = "DID";
            } else if (strMsgType.startsWith("NAM")) {
                strMsgType = "NAM";
            } else if (strMsgType.startsWith("VER")) {
                strMsgType = "VER";
            } else if (strMsgType.startsWith("GPS")) {
                strMsgType = "GPS";
            } else if (strMsgType.startsWith("STT")) {
                strMsgType = "STT";
            } else if (strMsgType.startsWith("ADC")) {
                strMsgType = "ADC";
            } else if (strMsgType.startsWith("MGR")) {
                strMsgType = "MGR";
            } else if (strMsgType.startsWith("GFS")) {
                strMsgType = "GFS";
            } else if (strMsgType.startsWith("GFT")) {
                strMsgType = "GFT";
            } else if (strMsgType.startsWith("TIM"))
            {
                strMsgType = "TIM";
            } else if (strMsgType.startsWith("EFT")) {
                strMsgType = "EFT";
            } else if (strMsgType.startsWith("BTS")) {
                strMsgType = "BTS";
            } else if (strMsgType.startsWith("BAD")) {
                strMsgType = "BAD";
            } else if (strMsgType.startsWith("OBS")) {
                strMsgType = "OBS";
            } else if (strMsgType.startsWith("OBD")) {
                strMsgType = "OBD";
            } else if (strMsgType.startsWith("FUL")) {
                strMsgType = "FUL";
            } else if (strMsgType.startsWith("OAL")) {
                strMsgType = "OAL";
            } else if (strMsgType.startsWith("VIN1")) {
                strMsgType = "VIN1";
            } else if (strMsgType.startsWith("VIN")) {
                strMsgType = "VIN";
            } else if (strMsgType.startsWith("CAN")) {
                strMsgType = "CAN";
            } else if (strMsgType.startsWith("HVD")) {
                strMsgType = "HVD";
            } else if (strMsgType.startsWith("OID")) {
                strMsgType = "OID";
            } else if (strMsgType.startsWith("BTI")) {
                strMsgType = "BTI";
            } else if (strMsgType.startsWith("SIV")) {
                strMsgType = "SIV";
            } else if (strMsgType.startsWith("LGN")) {
                strMsgType = "LGN";
            } else if (strMsgType.startsWith("FST")) {
                strMsgType = "FST";
            } else if (strMsgType.startsWith("GCS")) {
                strMsgType = "GCS";
            } else if (strMsgType.startsWith("BER")) {
                strMsgType = "BER";
            } else if (strMsgType.startsWith("BLU")) {
                strMsgType = "BLU";
            } else if (strMsgType.startsWith("CRD")) {
                strMsgType = "CRD";
            } else if (strMsgType.startsWith("TRS")) {
                strMsgType = "TRS";
            }
        } else if (msg.length() == 3) {
            String message3= msg.toUpperCase(Locale.US);
            if (message3.equals("OBS")){
                strMsgType = message3;
            } else if (message3.equals("VIN")) {
                strMsgType = message3;
            } else if (message3.equals("ERR")) {
                strMsgType = message3;
            } else if (message3.equals("CRD")) {
                strMsgType = message3;
            }
        }

        return strMsgType;
    }

    @SuppressLint("NewApi")
    private void dataDecode(byte[] readedBytes) {
        int positionFrameStart = 0; // start index of the frame
        int positionFrameEnd = 0; // end index of the frame

        if(readedBytes.length == 0){
            LogUtil.i("     Empty data!");
            return;
        }
        //-- Look for a frame delimited by two 0xF8 markers
        while ((positionFrameStart + 22 < readedBytes.length) && blackBoxValues.isConnected) {
            // Bytes are signed in Java, so each is masked to 0..255 before it is compared with the
            // 0xF8 marker.
            if (0xF8 == (0x00ff & readedBytes[positionFrameStart])) {
                int positionAfterStart = positionFrameStart + 1;
                // The end marker is the next 0xF8 after the start. The bytes between the two
                // markers are the escaped frame body.
                positionFrameEnd = ArrayUtils.indexOf(readedBytes, (byte) 0xF8, positionAfterStart);
                // A start and end marker fewer than 12 bytes apart are not treated as a frame.
                // Scanning then resumes one byte after the start marker.
                if ((positionFrameEnd != -1) && (positionFrameEnd - positionFrameStart) >= 12) {
                    StringBuilder strHexFrame = new StringBuilder();
                    LogUtil.i("     Preparing strHexFrame");
                    // This logging loop moves positionFrameStart on to positionFrameEnd + 1. Every
                    // later branch resets it, so the scan position is never left here.
                    while (positionFrameStart < positionFrameEnd + 1) {
                        strHexFrame.append(String.format("%02X ", readedBytes[positionFrameStart++]));
                    }
                    LogUtil.i("     BIN frame: " + strHexFrame.toString().toUpperCase(Locale.US));
                    // bytes between the markers, unescaped and CRC-checked
                    byte[] crcCheck = binFrameFormatCheck(Arrays.copyOfRange(readedBytes, positionAfterStart, positionFrameEnd));
                    if (crcCheck != null) {
                        try {
                           // The last two bytes of the unescaped body are the CRC, so they are
                           // excluded from the length passed for decoding.
                           binaryFrameDecode(crcCheck, crcCheck.length - 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("     Exception:  [Bin Frame Parsing Error] "
                                    + e.getMessage());
                        }
                        // After a frame passes its CRC check, scanning resumes right after its end
                        // marker, which is never reused as a start.
                        positionFrameStart = positionFrameEnd + 1;
                        continue;
                    }
                    // crc validation failed!
                    LogUtil.i("     CRC check error");
                }
                // After a CRC failure or a too-short span, scanning restarts one byte after the
                // start marker. The old end marker can then become the next start.
                positionFrameStart = positionAfterStart;
            } else {
                positionFrameStart++;
            }
        } //while
    }

    @SuppressLint("NewApi")
    private byte[] binFrameFormatCheck (byte[] arrFrameSlashed) {
        byte nextChar = 0;
        int toHex = 0;
        boolean prevCharIsSlash = false;
        LogUtil.i("     Inside binFrameFormatCheck(byte[])");
        // The body is unescaped in place. toHex never exceeds i, so a write never overwrites a
        // byte that has not been read yet.
        for (int i=0; i<arrFrameSlashed.length; i++) {
            nextChar = arrFrameSlashed[i];
            if (prevCharIsSlash == true) {
                // The byte after an escape is XORed with 0xF7. For example, 0xF7 0x0F decodes to
                // 0xF8 and 0xF7 0x00 decodes to 0xF7. This is how marker and escape values travel
                // inside a frame.
                arrFrameSlashed[toHex] = (byte) ((0x00ff & nextChar) ^ 0xf7);
                toHex++;
                prevCharIsSlash = false;
            } else if ((0x00ff & nextChar) == 0xf7) { // binary marker 0xf7; escape byte
                prevCharIsSlash = true;
            } else {
                arrFrameSlashed[toHex] = nextChar;
                toHex++;
            }
        }
        // A nonzero result from the CRC routine rejects the frame, and the caller then sees null.
        if (crc16ccitt_xmodem(arrFrameSlashed, arrFrameSlashed.length) != 0) { // crc error
            return null;
        } else {
            // The result is trimmed to the unescaped length, so its last two bytes are the
            // received CRC.
            return Arrays.copyOfRange(arrFrameSlashed, 0, toHex);
        }
    }

}
