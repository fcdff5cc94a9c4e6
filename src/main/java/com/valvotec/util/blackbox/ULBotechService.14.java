package com.valvotec.util.blackbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.AsyncTask;
import android.util.Base64;

import com.lorvatix.util.LogUtil;
import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.ConnectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import org.slf4j.Logger;

public class ULBotechService {

    // CDC Device USB card driver related declarations
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbSerialDevice serialPort;

    private int gpsSpeed;

    private Logger logger;
    private Context context;
    private ApplicationUtil appUtil;
    private BlackBoxValues blackBoxValues;
    private String eldAobrdStr;

    private int deviceFrameIndex;

    // FIRMWARE UPDATE
    private Vector<Byte> firmwareData = new Vector<Byte>();
    private Vector<byte[]> deviceFrameAcks = new Vector<byte[]>(10);
    private Vector<BLECommandQueue> sentCommandQueue = new Vector<BLECommandQueue>();

    BroadcastReceiver bootLoader_Process_Receiver;

    private UsbSerialInterface.UsbReadCallback mCallback;

    private double latitude;
    private double longitude;
    private String gpsStatus;
    private double gpsHdop;
    private int gpsDirection;
    private String softwareVersion;
    private boolean isProtocolFieldExists;
    private int protocolNumber;
    private String vehicleProtocol;
    private String protocolDescription;
    private double vehicleSpeed_OBDII;
    private double vehicleSpeed_65265;
    private double vehicleSpeed_65096;
    private double vehicleSpeed_J1708;

    private boolean validateFrameData(byte[] frameData) {
        try {
            byte[] crcBytes = Arrays.copyOfRange(frameData, frameData.length - 2, frameData.length);

            byte[] message = Arrays.copyOfRange(frameData, 0, frameData.length - 2);
            short crc16 = (short) crc16ccitt_xmodem(message);
            byte[] checkBytes = BlackBoxUtils.listToByteArray(new ArrayList<Byte>(Arrays.asList(BlackBoxUtils.toObjects(ByteBuffer.allocate(2).putShort(crc16).array()))));

            return Arrays.equals(crcBytes, checkBytes);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("     Exception:  [validateFrameData] " + e.getMessage());
        }
        return false;
    }

    private synchronized void addDeviceFrameAckToQueue(byte[] bypass) {
        if (blackBoxValues.isConnected) {
            deviceFrameAcks.clear();

            if (bypass != null) {
                deviceFrameAcks.add(bypass);
            }
        }
    }

    private synchronized void sendDeviceFrameAckToELD() {
        if (blackBoxValues.isConnected && deviceFrameAcks.size() > 0) {
            sendByteData(deviceFrameAcks.get(0));

            deviceFrameAcks.clear();
        }
    }

    private synchronized int isDeviceFrameAckPending() {
        return deviceFrameAcks != null ? deviceFrameAcks.size() : 0;
    }


    private void gpsDecodeFromString(String gpsStatus) {
        String[] gpsInfo = gpsStatus.split(";");

        if (gpsInfo.length != 6) {
            return;
        }

        LogUtil.i("     GPS:");

        DecimalFormat twoDForm = new DecimalFormat("#.##");
        DecimalFormat decimalFormat = new DecimalFormat("#.######");

        String status = "2D";
        if (gpsInfo[0].endsWith("0")) {
            status = "NoFix";

        } else if (gpsInfo[0].endsWith("3")) {
            status = "3D";
        }

        double latitude = gpsInfo[1].startsWith("N") ? Double.parseDouble(gpsInfo[1].substring(1, gpsInfo[1].length())) : 0 - Double.parseDouble(gpsInfo[1].substring(1, gpsInfo[1].length()));
        double longitude = gpsInfo[2].startsWith("E") ? Double.parseDouble(gpsInfo[2].substring(1, gpsInfo[2].length())) : 0 - Double.parseDouble(gpsInfo[2].substring(1, gpsInfo[2].length()));

        this.gpsStatus = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsSpeed = Integer.parseInt(gpsInfo[3]);
        this.gpsDirection = Integer.parseInt(gpsInfo[4]);
        this.gpsHdop = Double.parseDouble(gpsInfo[5]);

        LogUtil.i("     Status: " + status);
        LogUtil.i("     Latitude: " + decimalFormat.format(latitude));
        LogUtil.i("     Longitude: " + decimalFormat.format(longitude));
        LogUtil.i("     Speed: " + twoDForm.format(gpsSpeed) + " Km/h");
        LogUtil.i("     Course: " + gpsDirection);
        LogUtil.i("     HDOP: " + twoDForm.format(gpsHdop));
    }

    private void resetVehicleSpeed() {
        if (vehicleSpeed_OBDII > 0) {
            vehicleSpeed_OBDII = 0;
        }
        if (vehicleSpeed_65265 > 0) {
            vehicleSpeed_65265 = 0;
        }
        if (vehicleSpeed_65096 > 0) {
            vehicleSpeed_65096 = 0;
        }

        if (vehicleSpeed_J1708 > 0) {
            vehicleSpeed_J1708 = 0;
        }
    }

    private boolean isCommandAlreadyInQueue(String message) {
        try {
            LogUtil.i("    Inside isCommandAlreadyInQueue");
            for (BLECommandQueue command : this.sentCommandQueue) {
                if (command.getCommand().equals(message)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private String protocolDescription(int protocolNumber) {
        String string = "";
        switch (protocolNumber) {
            case 0:
                string = "0 \ufffd Automatic";
                break;
            case 1:
                string = "1 - SAE J1850 PWM (41.6 kbaud)";
                break;
            case 2:
                string = "2 - SAE J1850 VPW (10.4 kbaud)";
                break;
            case 3:
                string = "3 - ISO 9141-2 (5 baud init, 10.4 kbaud)";
                break;
            case 4:
                string = "4 - ISO 14230-4 KWP (5 baud init, 10.4 kbaud)";
                break;
            case 5:
                string = "5 - ISO 14230-4 KWP (fast init, 10.4 kbaud)";
                break;
            case 6:
                string = "6 - ISO 15765-4 CAN (11 bit ID, 500 kbaud)";
                break;
            case 7:
                string = "7 - ISO 15765-4 CAN (29 bit ID, 500 kbaud)";
                break;
            case 8:
                string = "8 - ISO 15765-4 CAN (11 bit ID, 250 kbaud)";
                break;
            case 9:
                string = "9 - ISO 15765-4 CAN (29 bit ID, 250 kbaud)";
                break;
            case 10:
                string = "A - SAE J1939 CAN(29 bit ID, 250kbaud)";
                break;
            case 11:
                string = "B \ufffd SAE J1939 CAN(29bit ID, 500kbaud)";
                break;
        }
        return string;
    }

    // Rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    class GetFirmwareUpdateData extends AsyncTask<Boolean, String, String> {

        String partNumber = "5001";
        String firmwareVersion = softwareVersion;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Boolean... values) {
            try {
                if (ConnectionUtil.isConnectedToNetwork(context)) {

                    String serverUsername = appUtil.getSetting(context, "SOURCE", "");
                    String serverPassword = appUtil.getSetting(context, "PASSWORD", "");
                    String authHeaderStr = serverUsername + ":" + serverPassword;

                    String appVersion = "";
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [applicationVersion] " + e.getMessage());
                    }
                    logger.info("    Calling Server API for firmware version check.....");

                    String GetFirmwareData = "deviceType=Android" +
                            "&appVersion=" + appVersion +
                            "&partNumber=" + partNumber +
                            "&firmwareVersion=" + firmwareVersion;

                    logger.info("    BootLoader API parameters :");
                    logger.info("    [deviceType = Android]");
                    logger.info("    [appVersion = " + appVersion + "]");
                    logger.info("    [partNumber = " + partNumber + "]");
                    logger.info("    [firmwareVersion = " + firmwareVersion + "]");

                    // Calling BOOT_LOADER API
                    String webServiceURL = ConnectionUtil.getWebServiceBaseUrl(context) + "hexFile?" + GetFirmwareData;

                    //Create URLConnection passing URL object
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(webServiceURL).openConnection();
                    httpUrlConnection.setRequestMethod("GET");
                    httpUrlConnection.setConnectTimeout(15000);
                    httpUrlConnection.setReadTimeout(15000);

                    //Create Basic authenticaion and pass header for authorisation
                    httpUrlConnection.setRequestProperty("Authorization", "Basic " +
                            Base64.encodeToString(authHeaderStr.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                    try {
                        int statusCode = httpUrlConnection.getResponseCode();
                        logger.info("    Status = " + httpUrlConnection.getResponseMessage());
                        //Check the status code, if 200 Success.else if code is 404 then requested URL Not Found
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            //open the response stream
                            InputStream inStream = httpUrlConnection.getInputStream();
                            LogUtil.i("     Content Length = " + httpUrlConnection.getContentLength());
                            LogUtil.i("     Reading Firmware File(Please wait...)");
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] data = new byte[4096];

                            for (int count = inStream.read(data); count != -1; count = inStream.read(data)) {
                                buffer.write(data, 0, count);
                            }
                            firmwareData = new Vector<Byte>(Arrays.asList(BlackBoxUtils.toObjects(buffer.toByteArray())));

                            LogUtil.i("     Firmware Data Size = " + firmwareData.size());
                            if (firmwareData != null && firmwareData.size() <= 0) {
                                LogUtil.i("     " + eldAobrdStr + " Plug-in Firmware is up to date.");
                            }

                        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            logger.info("    Requested URI not found!");
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [Firmware Version API call] " + e.getMessage());
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [Firmware Version API call] " + e.getMessage());
                        logger.info("    Socket Timeout Occurred...");
                        logger.info("    Resuming " + eldAobrdStr + " process...");
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("     Exception:  [Firmware Version API call] " + e.getMessage());
                    }
                } else {
                    logger.info("    Connection not available!");
                }
            } catch (ConnectException e) {
                logger.info("    Not able to connect to server...");
                logger.info("    Resuming " + eldAobrdStr + " process...");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [doInBackground] " + e.getMessage());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (firmwareData != null && firmwareData.size() > 0) {
                context.registerReceiver(bootLoader_Process_Receiver, new IntentFilter("BootLoader_Process"));
                showConfirmDialog();
            } else {
                selectProtocolOnTheBox();
            }
        }
    }

    private class UsbConnectionThread extends Thread {
        @Override
        public void run() {
            serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
            if (serialPort != null) {
                LogUtil.i("     Serial Port device object = " + serialPort.getClass().getName());
                if (serialPort.open()) {
                    LogUtil.i("     USB Serial port opened successfully...");
                    serialPort.setBaudRate(9600);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    serialPort.read(mCallback);

                    blackBoxValues.isConnected = true;
                    blackBoxValues.boxType = "ULBotech";
                    deviceFrameIndex = -1;
                    appUtil.setSetting(context, "DEVICE", blackBoxValues.mDeviceAddress);
                    appUtil.setSetting(context, "STATUS", "Connected");
                    appUtil.sendBroadcast("refreshELD");
                    appUtil.sendBroadcast("fragmentupdater");

                    logger.info("     Protocol Field Exists = " + isProtocolFieldExists);
                    logger.info("     Vehicle Protocol Value = " + vehicleProtocol);

                    vehicleProtocol = vehicleProtocol == null ? (vehicleProtocol = "") : vehicleProtocol;
                    protocolNumber = getProtocolNumber(vehicleProtocol);
                    logger.info("     Vehicle Protocol Number = " + protocolNumber);

                    if (isProtocolFieldExists && !vehicleProtocol.equals("")) {
                        sendInitialCommands();
                    } else {
                        showVehicleProtocolDialog();
                    }
                } else if (serialPort instanceof CDCSerialDevice) {
                    LogUtil.i("     CDC Driver not working...");
                } else {
                    LogUtil.i("     USB device not working...");
                }
            } else {
                appUtil.showToastMessage("USB device not supported", 0);
                LogUtil.i("     USB device not supported");
                stopService();
            }
        }
    }
}
