/*
 * Updates or force-resets the Black Box firmware over the open stream connection as a background
 * task. doInBackground may download an Intel HEX file, waits for a user answer delivered by
 * broadcast to bootLoader_Process_Receiver, sends Enter BootLoader and then loops on blocking
 * reads. Each read goes to getBytesRead, which buffers bytes in incomingData and calls
 * parseCommand to move _CURRENT_STATE from Enter BootLoader (1) through Erase (2), Write Flash (3)
 * and Verify (4) to Reset Device (5), sending the next command on each ACK; parseHexFileData
 * builds the flash frames. The shared isBootLoaderRunning flag ends the loop.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.BlackBoxConnectionAdapter;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes positional string parameters (see doInBackground); the progress and result types carry no
 * values, since every return in doInBackground is null.
 */
public class BootLoaderProcess extends AsyncTask<String, String, String> {
    Context applicationContext;
    private ApplicationUtil appUtil;
    private DataInputStream mmInStream;
    private DataOutputStream mmOutStream;
    private BlackBoxConnectionAdapter connectionAdapter;
    /**
     * Shared singleton whose isBootLoaderRunning flag keeps the read loop alive; parseCommand, the
     * watchdog timer and actions_OnDisconnect clear it to stop the loop.
     */
    private BlackBoxValues blackBoxValues;
    /**
     * Data records still to be sent, consumed from the front by parseHexFileData; the head is
     * either a raw ':'-prefixed line or, after a block boundary split one, the bare hex remainder
     * of that line.
     */
    private ArrayList<String> hexFileDataList = new ArrayList<String>();
    private String bootLoaderFileName = "BootLoader.hex";
    /**
     * Protocol step whose reply is awaited: 0 before the first command, then 1 to 5 matching the
     * sendCommand numbers, with 3 for Write Flash replies. parseCommand returns false for any
     * other value.
     */
    private int _CURRENT_STATE = 0;
    private String milageUnit = "Mi/h";
    private String fuelUnit = "Units Gal";
    /**
     * Receive buffer, created on the first read; it is a CopyOnWriteArrayList because the 5 s
     * resend timer thread may clear it while the reading thread parses it.
     */
    private CopyOnWriteArrayList<Byte> incomingData;
    /**
     * Offset added to address / 2 for the next Write Flash frame. It grows by each block's byte
     * count and is reset to 0 on a NACK or before the final block.
     */
    private int numberOfDataBytesForNextAddress = 0;
    /**
     * The three address fields are concatenated and parsed as hex into address: "30" + "00" + ""
     * gives 0x3000 = 12288, so the first frame targets 12288 / 2 = 6144.
     */
    private String addressByte1 = "30";
    private String addressByte2 = "00";
    private String addressByte3 = "";
    Logger logger;
    /**
     * Stream watchdog, rescheduled on every pass of the read loop, so it fires only after 30 s in
     * which no read has returned.
     */
    private Timer timer;
    private boolean isConnectionError = false;
    /**
     * Limits resending Enter BootLoader to one time; the 5 s timer and the reset-only NACK path
     * share this count.
     */
    private int resendEnterBootloaderCount = 0;
    private int address = Integer.parseInt((addressByte1 + addressByte2 + addressByte3), 16);
    /**
     * Fires 5 s after the latest read-loop pass if the task is still in state 1; getBytesRead
     * cancels it as soon as bytes arrive in state 1.
     */
    private Timer _E_Command_Timer;
    /**
     * isUpdateFirmware and isCanceled are written by the receiver on the main thread and polled by
     * the background wait loop, hence volatile.
     */
    private volatile boolean isUpdateFirmware = false;
    private volatile boolean isCanceled = false;
    /**
     * Set from params[2]: skips the download and flash steps and goes straight from Enter
     * BootLoader to Reset Device. isResetWithECommand, from params[3], also skips the confirmation
     * dialog.
     */
    private boolean isResetOnly = false;
    private boolean isResetWithECommand = false;

    /**
     * Takes the streams from the shared BlackBoxConnectionAdapter once, so the read loop and all
     * commands use the connection that is open at construction time.
     */
    BootLoaderProcess(Context context) {
        this.applicationContext = context;
        connectionAdapter = BlackBoxConnectionAdapter.getConnectionAdapter(applicationContext);
        mmInStream = connectionAdapter.getInputStream();
        mmOutStream = connectionAdapter.getOutputStream();
        logger = LoggerFactory.getLogger("BB_LOGS");
        appUtil = new ApplicationUtil(applicationContext);
        blackBoxValues = BlackBoxValues.INSTANCE;
        String selectedRuleName = appUtil.getSetting(applicationContext, "rulename", "");
        // Rule names containing Canada or Mexico switch the telemetry units to metric; any other
        // value, including the empty default, keeps US units.
        if (selectedRuleName.contains("Canada") || selectedRuleName.contains("Mexico")) {
            fuelUnit = "Units Liter";
            milageUnit = "Km/h";
        } else {
            fuelUnit = "Units Gal";
            milageUnit = "Mi/h";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logger.info("    ================= Started BootLoader Process ===============");
    }

    /**
     * Expects params[0] and params[1], which are sent as partNumber and firmwareVersion, an
     * optional params[2] of "true" for reset only and params[3] of "true" for a reset without a
     * dialog. Any other value in those slots counts as false.
     */
    @SuppressLint("NewApi")
    @Override
    protected String doInBackground(String... params) {
        try {
            String currentBBFirmwareNumber = params[0];
            String currentBBHardwareVersion = params[1];
            String username = appUtil.getSetting(applicationContext, "SOURCE", "");
            String password = appUtil.getSetting(applicationContext, "PASSWORD", "");
            if (params.length > 2 && params[2] != null) {
                isResetOnly = params[2].equals("true") ? true : false;
            }
            if (params.length > 3 && params[3] != null) {
                // A reset with E command counts as already confirmed, so the wait loop below falls
                // straight through.
                isResetWithECommand = params[3].equals("true") ? true : false;
                if (isResetWithECommand) {
                    isUpdateFirmware = true;
                }
            }
            boolean isSuccess = false;
            String eldAppVersion = "";
            try {
                PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(
                        applicationContext.getPackageName(), 0);
                eldAppVersion = pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // A reset needs no hex file, so the download is skipped and treated as successful.
            if (isResetOnly) {
                isSuccess = true;
            } else {
                logger.info("    Downloading HexFile ------");
                isSuccess = downloadHexFile(currentBBFirmwareNumber, currentBBHardwareVersion, eldAppVersion, username, password);
            }
            if (isSuccess) {
                // Registered before the dialog is started so an early answer is not missed;
                // onPostExecute unregisters it.
                applicationContext.registerReceiver(
                        bootLoader_Process_Receiver,
                        new IntentFilter("BootLoader_Process"));
                // Reset-only without E command shows the force-reset dialog, a full update shows
                // the normal dialog, and a reset with E command shows none. The loop below then
                // spins until the receiver sets one of the two flags.
                if (isResetOnly && !isResetWithECommand) {
                    showConfirmDialogForceReset();
                } else if (!isResetOnly) {
                    showConfirmDialog();
                }
                // waiting until the user confirms or cancels the dialog
                while (!isUpdateFirmware && !isCanceled) {
                }
                // A cancel ends the task here; onPostExecute still sends FinishedProcess and
                // unregisters the receiver.
                if (isCanceled) {
                    return null;
                }
                if (!isResetOnly) {
                    logger.info("    Reading HexFile ------");
                    // The file is read again after confirmation; a missing file or one with no
                    // data records leaves the list empty and skips the whole protocol.
                    hexFileDataList = readHexFile();
                    logger.info("    HexFile Size = " + hexFileDataList.size());
                }
                if (hexFileDataList.size() > 0 || isResetOnly) {
                    blackBoxValues.isBootLoaderRunning = true;
                    appUtil.sendBroadcast("refreshELD");
                    connectionAdapter.sendCommand(1);
                    // From here the next complete frame is parsed as the Enter BootLoader reply.
                    _CURRENT_STATE = 1;
                    logger.info("    Wait 5 Seconds");
                    //Before losing connection with BB , set timer for 30 seconds
                    byte[] buffer = new byte[1024];
                    try {
                        // Drops whatever is already waiting in the stream, so only bytes read from
                        // here on are parsed.
                        mmInStream.skipBytes(mmInStream.available());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Keep listening to the InputStream until an exception occurs.
                    while (blackBoxValues.isBootLoaderRunning) {
                        try {
                            // Cancel the timer if exists
                            if (_E_Command_Timer != null) {
                                _E_Command_Timer.cancel();
                                _E_Command_Timer = null;
                            }
                            if (_E_Command_Timer == null) {
                                _E_Command_Timer = new Timer();
                                _E_Command_Timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Resends only while still waiting in state 1 and only
                                        // once; clearing incomingData drops any partial reply so
                                        // the new reply is parsed from its start.
                                        if (blackBoxValues.isBootLoaderRunning && _CURRENT_STATE == 1 && resendEnterBootloaderCount == 0) {
                                            if (incomingData != null) {
                                                incomingData.clear();
                                            }
                                            logger.info("    Resend Enter BootLoader Command");
                                            connectionAdapter.sendCommand(1);
                                            resendEnterBootloaderCount++;
                                        }
                                        _E_Command_Timer.cancel();
                                        _E_Command_Timer = null;
                                    }
                                }, 5000);
                            }
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (timer == null) {
                                timer = new java.util.Timer();
                                timer.schedule(new java.util.TimerTask() {
                                    @Override
                                    public void run() {
                                        // After 30 s without a returning read, tears the
                                        // connection down: clears the running flags, resets the
                                        // interaction service connection and closes the adapter.
                                        // isConnectionError then makes onPostExecute skip its
                                        // success steps.
                                        if (blackBoxValues.isBootLoaderRunning) {
                                            blackBoxValues.isBootLoaderRunning = false;
                                            appUtil.sendBroadcast("refreshELD");
                                            logger.error("    Loss of Black Box Stream.");
                                            if (blackBoxValues.getBbInteractionService() != null)
                                                blackBoxValues.getBbInteractionService().resetConnection();
                                            blackBoxValues.isRunning = false;
                                            if (connectionAdapter != null)
                                                connectionAdapter.closeConnection();
                                            isConnectionError = true;
                                        }
                                        // Cancel the timer and  make it as null
                                        timer.cancel();
                                        timer = null;
                                    }
                                }, 1000 * 30);
                            }
                            if (blackBoxValues.isBootLoaderRunning) {
                                // Blocks until bytes arrive; the copy trims the reused 1024-byte
                                // buffer to the bytes actually read, so a 7-byte read gives a
                                // 7-element array. A return of -1 passes nothing on and the loop
                                // repeats.
                                int bytesRead = mmInStream.read(buffer);//message received here
                                if (bytesRead > -1) {
                                    byte[] trimmedByteArray;
                                    trimmedByteArray = Arrays.copyOf(buffer, bytesRead);
                                    getBytesRead(buffer.length, -1, trimmedByteArray);
                                }
                            }
                        } catch (java.io.IOException e1) {
                            // Any read or parse failure that escapes to here ends the task as a
                            // connection error, so onPostExecute skips ResumeELD and the finished
                            // broadcast.
                            isConnectionError = true;
                            logger.error("    Error reading from mmInStream " + e1.getMessage());
                            e1.printStackTrace();
                            actions_OnDisconnect();
                            return null;
                        } catch (NullPointerException e1) {
                            isConnectionError = true;
                            logger.error("    Null Pointer Exception mmInStream read");
                            e1.printStackTrace();
                            actions_OnDisconnect();
                            return null;
                        } catch (Exception e1) {
                            isConnectionError = true;
                            logger.error("    Exception mmInStream read" + e1.getMessage());
                            e1.printStackTrace();
                            actions_OnDisconnect();
                            return null;
                        }
                    }
                }
            } else {
                // Reached whenever downloadHexFile returned false: no network, a non-200 status,
                // an empty file or an exception.
                appUtil.showToastMessage("Firmware Update Not Available.", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String unused) {
        // Only a run without connection errors resumes ELD; the FinishedProcess broadcast goes out
        // only when the run got a confirm, a cancel or an E-command reset.
        if (!isConnectionError) {
            logger.info("    ================= Finished BootLoader Process ===============");
            appUtil.setSetting(applicationContext, "ResumeELD", "true");
            if (isUpdateFirmware || isCanceled) {
                Intent intent = new Intent("Manual_BootLoader_Process");
                intent.putExtra("FinishedProcess", "true");
                applicationContext.sendBroadcast(intent);
            }
        }
        // The receiver is registered only after a successful download or in reset mode, and
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the exception is swallowed.
        try {
            applicationContext.unregisterReceiver(bootLoader_Process_Receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Download the Hex File from the server into the app files directory
     *
     * @return true if a non-empty file was saved
     */
    private boolean downloadHexFile(String partNumber, String firmwareVersion, String appVersion, String username, String password) {
        // Returns true only on HTTP 200 with a non-empty saved file; no network, any other status
        // and any exception all give false.
        boolean isDowloadFile = false;
        try {
            if (ConnectionUtil.isConnectedToNetwork(applicationContext)) {
                String url;
                logger.info("    Calling Server API for firmware version check.....");
                logger.info("    BootLoader API parameters :");
                logger.info("    [deviceType = Android]");
                logger.info("    [appVersion = " + appVersion + "]");
                logger.info("    [partNumber = " + partNumber + "]");
                logger.info("    [firmwareVersion = " + firmwareVersion + "]");
                // Builds a GET on the configured base URL with the device type fixed to Android
                // and the three version strings as query parameters.
                url = ConnectionUtil.getWebServiceBaseUrl(applicationContext) + "hexFile?deviceType=Android&appVersion=" + appVersion + "&partNumber=" + partNumber + "&firmwareVersion=" + firmwareVersion;
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
                try {
                    HttpResponse response = null;
                    HttpEntity entity = null;

                    HttpGet getRequest = new HttpGet();
                    getRequest.setURI(new URI(url));
                    // Basic authentication from the SOURCE and PASSWORD settings, Base64-encoded
                    // without line breaks as a single header value.
                    getRequest.setHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

                    response = httpClient.execute(getRequest);
                    entity = response.getEntity();
                    logger.info("    Status = " + response.getStatusLine());
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        InputStream in = entity.getContent();
                        // The same location that readHexFile and deleteHexFile rebuild:
                        // iDDL_HexFile/BootLoader.hex under the app's files directory.
                        String fileDir = applicationContext.getFilesDir().getAbsolutePath() + File.separator + "iDDL_HexFile";
                        File file_dir = new File(fileDir);
                        if (!file_dir.exists()) {
                            file_dir.mkdirs();
                        } else {
                            file_dir.delete();
                            file_dir.mkdirs();
                        }
                        File file = new File(file_dir, bootLoaderFileName);
                        // FileOutputStream truncates any earlier copy, so the file holds only this
                        // response body, copied in 4 KB chunks until end of stream.
                        OutputStream output = new FileOutputStream(file);
                        byte data[] = new byte[4096];
                        int count;
                        while ((count = in.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.close();
                        if (file.length() > 0) {
                            isDowloadFile = true;
                        }
                    } else if (status == HttpStatus.SC_NOT_FOUND) {
                        logger.info("    Requested URI not found!");
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                logger.info("    Connection not available!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDowloadFile;
    }

    /**
     * Read the data records (record type 00) of the Hex File into an ArrayList
     */
    private ArrayList<String> readHexFile() {
        // Keeps only Intel HEX data records and drops other record types, such as extended address
        // or end-of-file lines. The target address therefore comes only from the address fields,
        // never from the file.
        ArrayList<String> hexDataList = new ArrayList<>();
        try {
            String filePath = applicationContext.getFilesDir().getAbsolutePath() + File.separator + "iDDL_HexFile/" + bootLoaderFileName;
            File hexFile = new File(filePath);
            if (hexFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(hexFile));
                try {
                    String line = br.readLine();
                    while (line != null) {
                        // In a record of the form ":LLAAAATT..." characters 7 and 8 are the record
                        // type, so ":10000000..." has type "00" and is kept. A line shorter than 9
                        // characters throws, which ends the read with the records collected so
                        // far.
                        if (line.substring(7, 9).equals("00")) {
                            hexDataList.add(line);
                        }
                        line = br.readLine();
                    }
                } finally {
                    br.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexDataList;
    }

    /**
     * Delete Hex File from File path
     */
    private void deleteHexFile() {
        // Called on the two completion paths in parseCommand; a missing file is simply ignored.
        try {
            String filePath = applicationContext.getFilesDir().getAbsolutePath() + File.separator + "iDDL_HexFile/" + bootLoaderFileName;
            File hexFile = new File(filePath);
            if (hexFile.exists()) {
                hexFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the UpdateBlackBoxFirmware extra of a BootLoader_Process broadcast to the wait flags:
     * "true" confirms, "false" records BootLoaderSuccess as false and cancels, and null or any
     * other value changes nothing.
     */
    BroadcastReceiver bootLoader_Process_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String updateOrCancel = intent.getStringExtra("UpdateBlackBoxFirmware");
                if (updateOrCancel != null && updateOrCancel.equals("true")) {
                    isUpdateFirmware = true;
                } else if (updateOrCancel != null && updateOrCancel.equals("false")) {
                    appUtil.setSetting(applicationContext, "BootLoaderSuccess", "false");
                    isCanceled = true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Collects the bytes read from the Black Box and parses the buffered responses
     */
    public void getBytesRead(int length, int sender, Object objectValue) {
        // Appends each read to incomingData and logs it as hex, then calls parseCommand repeatedly
        // until it returns true or the buffer is empty.
        logger.info("     ----Message Read----");
        StringBuffer stringBuf;
        byte[] data = (byte[]) objectValue;

        if (incomingData == null) {
            incomingData = new CopyOnWriteArrayList<>();
        }
        for (int index = 0; index < data.length; index++) {
            incomingData.add(data[index]);
        }
        stringBuf = new StringBuffer();
        // Logs, for example, the bytes 0x7D and 0x41 as "7D 41 ".
        for (byte b : data)
            stringBuf.append(String.format("%02X", b)).append(" ");
        logger.info("     RX: " + stringBuf.toString());
        logger.info("     Read " + data.length + " bytes from Input Stream");

        try {
            //====== Parse the command sent from Black Box according to sequence and sent reply
            while (incomingData.size() > 0) {
                // In state 1 any incoming data counts as a reply, so the 5 s resend is cancelled.
                if (_CURRENT_STATE == 1 && _E_Command_Timer != null) {
                    _E_Command_Timer.cancel();
                    _E_Command_Timer = null;
                }
                boolean isNeedToExit = parseCommand();
                if (isNeedToExit) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("    Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles at most one reply per call for the current state. Replies are fixed-length frames
     * with the status byte at index 4: 7 bytes, or 11 for Write Flash. Returns true once a frame
     * was consumed or more bytes are needed.
     */
    private boolean parseCommand() {
        if (_CURRENT_STATE == 1) {
            // removeAll strips every '$', '-' and '\r' byte anywhere in the buffer, not only at
            // the ends, before the frame length is checked.
            incomingData.removeAll(new ArrayList<Byte>(Arrays.asList((byte) '$')));
            incomingData.removeAll(new ArrayList<Byte>(Arrays.asList((byte) '-')));
            incomingData.removeAll(new ArrayList<Byte>(Arrays.asList((byte) '\r')));
            if (incomingData.size() >= 7) {
                // The byte at index 4 decides: (byte) 161, which is -95 as a signed byte, is the
                // ACK and anything else is a NACK.
                if (incomingData.get(4) == (byte) 161) {
                    logger.info("    ACK Response: Success (Enter BootLoader)");
                    if (_E_Command_Timer != null) {
                        // Cancel the timer and  make it as null
                        _E_Command_Timer.cancel();
                        _E_Command_Timer = null;
                    }
                    // In reset-only mode the reading thread sleeps 5 s and then jumps to Reset
                    // Device; a full update goes on to Erase Application.
                    if (isResetOnly) {
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        connectionAdapter.sendCommand(5);
                        _CURRENT_STATE = 5;
                    } else {
                        connectionAdapter.sendCommand(2);
                        _CURRENT_STATE = 2;
                    }
                    incomingData.subList(0, 7).clear();
                    return true;
                } else if (incomingData.get(4) != (byte) 161) {
                    // In reset-only mode the command is resent once; otherwise, or on a second
                    // NACK, clearing the flag stops the loop.
                    logger.info("    NACK Response: Failure (Enter BootLoader)");
                    incomingData.subList(0, 7).clear();
                    if (isResetOnly && resendEnterBootloaderCount == 0) {
                        logger.info("    Resend Enter BootLoader Command");
                        connectionAdapter.sendCommand(1);
                        resendEnterBootloaderCount++;
                    } else {
                        blackBoxValues.isBootLoaderRunning = false;
                    }
                    appUtil.sendBroadcast("refreshELD");
                    return true;
                }
            } else if (incomingData.size() >= 3) {
                    /*
                    [Black Box] 125, 65, 2 - ('A' - Unrecognizable command)
                     */
                if (incomingData.get(0) == (byte) 125
                        && incomingData.get(1) == (byte) 65
                        && incomingData.get(2) == (byte) 2) {
                    // With 3 to 6 bytes only the 125, 65, 2 reply is recognized, and it is handled
                    // like a finished update: the file is deleted, the loop stops and
                    // BootLoaderSuccess is set to true.
                    logger.info("    (Command A)--[Unrecognizable command]");
                    incomingData.clear();
                    deleteHexFile();
                    blackBoxValues.isBootLoaderRunning = false;
                    appUtil.setSetting(applicationContext, "BootLoaderSuccess", "true");
                    appUtil.setSetting(applicationContext, "BluetoothDisconnect", "true");
                    appUtil.sendBroadcast("refreshELD");
                    return true;
                }
                // Any other 3 to 6 bytes stay buffered until a later read completes the frame.
                return true;
            } else {
                logger.info("    Complete 'Enter Bootloader' response not found");
                return true;
            }
        } else if (_CURRENT_STATE == 2) {
            if (incomingData.size() >= 7) {
                // On the erase ACK the file is read again, so a restart after a NACK begins from
                // the first record; then the first Write Flash frame is sent, which sets state 3.
                if (incomingData.get(4) == (byte) 81) {
                    logger.info("    ACK Response: Success (Erase Application)");
                    incomingData.subList(0, 7).clear();
                    hexFileDataList = readHexFile();
                    parseHexFileData();
                    return true;
                } else {
                    return checkNackResponse("Erase Application", 7, true);
                }
            } else {
                logger.info("    Complete 'Erase Application' response not found");
                return true;
            }
        } else if (_CURRENT_STATE == 3) {
            if (incomingData.size() >= 11) {
                if (incomingData.get(4) == (byte) 80) {
                    logger.info("    ACK Response: Success (Write Flash)");
                    incomingData.subList(0, 11).clear();
                    // Once parseHexFileData has consumed every record, the next ACK moves on to
                    // Verify Application; otherwise the next block is sent.
                    if (hexFileDataList.size() == 0) {
                        logger.info("    Finished Write Flash with successful ACK");
                        connectionAdapter.sendCommand(4);
                        _CURRENT_STATE = 4;
                        return true;
                    } else {
                        parseHexFileData();
                        return true;
                    }
                } else {
                    return checkNackResponse("Write Flash", 11, true);
                }
            } else {
                logger.info("    Complete 'Write Flash' response not found");
                return true;
            }
        } else if (_CURRENT_STATE == 4) {
            if (incomingData.size() >= 7) {
                if (incomingData.get(4) == (byte) 82) {
                    logger.info("    ACK Response: Success (Verify Application)");
                    incomingData.subList(0, 7).clear();
                    // A verify ACK leads to Reset Device, and that step's ACK (byte 66) is the
                    // normal end of a full update.
                    connectionAdapter.sendCommand(5);
                    _CURRENT_STATE = 5;
                    return true;
                } else {
                    return checkNackResponse("Verify Application", 7, true);
                }
            } else {
                logger.info("    Complete 'Verify Application' response not found");
                return true;
            }
        } else if (_CURRENT_STATE == 5) {
            if (incomingData.size() >= 7) {
                if (incomingData.get(4) == (byte) 66) {
                    logger.info("    ACK Response: Success (Reset Device)");
                    incomingData.subList(0, 7).clear();
                    deleteHexFile();
                    // Clearing the flag ends the read loop in doInBackground, which returns and
                    // lets onPostExecute run.
                    blackBoxValues.isBootLoaderRunning = false;
                    appUtil.setSetting(applicationContext, "BootLoaderSuccess", "true");
                    appUtil.setSetting(applicationContext, "BluetoothDisconnect", "true");
                    appUtil.sendBroadcast("refreshELD");
                    return true;
                } else {
                    return checkNackResponse("Reset Device", 7, true);
                }
            } else {
                logger.info("    Complete 'Reset Device' response not found");
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a complete frame's status byte is not the ACK for the current state. A 127 at
     * index 4 is a NACK: subListSize bytes are dropped and, with isSendLastCommand, the update
     * restarts from Erase Application with the address back at 0x3000 and the offset at 0. Any
     * other byte is taken as misalignment, so only the first byte is dropped and false is returned
     * so that getBytesRead parses again.
     */
    private boolean checkNackResponse(String responseText, int subListSize, boolean isSendLastCommand) {
        boolean isFound = false;
        if (incomingData.get(4) == 127) {
            logger.info("    NACK Response: Failure (" + responseText + ")");
            isFound = true;
            incomingData.subList(0, subListSize).clear();
            if (isSendLastCommand) {
                addressByte1 = "30";
                addressByte2 = "00";
                addressByte3 = "";
                address = Integer.parseInt((addressByte1 + addressByte2 + addressByte3), 16);
                numberOfDataBytesForNextAddress = 0;
                connectionAdapter.sendCommand(2);
                _CURRENT_STATE = 2;
            }
        } else {
            logger.info("    Command Not Found = " + incomingData);
            incomingData.remove(0);
        }
        return isFound;
    }

    /**
     * Builds and writes one Write Flash frame of up to 192 data bytes taken from the front of
     * hexFileDataList, then sets state 3; it does nothing when the list is empty. The frame holds
     * 7D 10, a 2-byte length (data count + 12), a 4-byte address, a 2-byte data count, the data
     * and the checksum from calculateChecksum.
     */
    @SuppressLint("NewApi")
    private void parseHexFileData() {
        try {
            if (hexFileDataList.size() > 0) {
                List<String> copyDataList = new ArrayList<>();
                List<String> dataList = new ArrayList<>();
                copyDataList.add(0, "7D");
                copyDataList.add(1, "10");
                // Fills dataList with two-character hex byte strings from successive records until
                // it holds 192 bytes or the records run out.
                while (dataList.size() < 192 && hexFileDataList.size() > 0) {
                    String hexString = hexFileDataList.get(0);
                    if (hexString.contains(":")) {// raw record line: strip header and checksum
                        // Strips ':', the byte count, the address and the type (9 characters) and
                        // the trailing checksum pair; a remainder saved below has no ':' and is
                        // used as it is.
                        hexString = hexString.substring(9, (hexString.length() - 2));
                    }
                    // Inserts a space after every pair except the last, so "0A1B2C" becomes "0A 1B
                    // 2C"; the loop then turns each pair into one char so the record's bytes can
                    // be matched as text.
                    String formattedHexString = hexString.replaceAll("..(?!$)", "$0 ").trim();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < formattedHexString.length(); i += 3) {
                        sb.append((char) Integer.parseInt(formattedHexString.substring(i, i + 2), 16));
                    }
                    Pattern HEX_PATTERN = Pattern.compile("\\d{3}\0[a-zA-Z]{1}\\d{2}");
                    Matcher m = HEX_PATTERN.matcher(sb.toString());
                    // A matched record never joins a block already started in state 3; instead it
                    // begins the next one. Before state 3, that is in the first frame, adding a
                    // matched record ends the block.
                    boolean isMatched = m.find();
                    String[] arr = formattedHexString.split(" ");

                    int endIndex;
                    if (!isMatched) {
                        // Takes only as many bytes as still fit: with 180 bytes collected and a
                        // 16-byte record, endIndex is 12.
                        if (arr.length > (192 - dataList.size())) {
                            endIndex = 192 - dataList.size();
                        } else {
                            endIndex = arr.length;
                        }
                        if (endIndex == arr.length) {
                            dataList.addAll(Arrays.asList(Arrays.copyOfRange(arr, 0, arr.length)));
                            hexFileDataList.remove(0);
                        } else {
                            dataList.addAll(Arrays.asList(Arrays.copyOfRange(arr, 0, endIndex)));
                            // The unsent tail replaces the head record as bare hex starting at
                            // character endIndex * 2, for example the last 4 bytes as 8 characters
                            // from index 24, and it is finished in the next frame.
                            hexFileDataList.set(0, formattedHexString.replaceAll(" ", "").substring(endIndex * 2, formattedHexString.replaceAll(" ", "").length()));
                        }
                    } else {
                        if (_CURRENT_STATE == 3 && dataList.size() != 0) {
                            break;
                        } else {
                            dataList.addAll(Arrays.asList(Arrays.copyOfRange(arr, 0, arr.length)));
                            hexFileDataList.remove(0);
                            if (_CURRENT_STATE != 3) {
                                break;
                            }
                        }
                    }
                }
                // Pads the block to a multiple of 8 bytes with "F" using
                // appendStringTillBytesLength; for example, 20 bytes need 4 more to make 24, and
                // the list is rebuilt as two-character pairs.
                int mod = dataList.size() % 8;
                if (mod > 0) {
                    // toString gives "[0A, 1B]"; dropping the brackets, commas and spaces leaves
                    // "0A1B".
                    String sampleString = dataList.toString();
                    sampleString = sampleString.substring(1, sampleString.length() - 1).replaceAll(",", "").replaceAll(" ", "");
                    sampleString = appUtil.appendStringTillBytesLength(sampleString, (dataList.size() + (8 - mod)), "F");
                    dataList = new ArrayList<>(appUtil.splitEqually(sampleString, 2));
                }
                /**
                 * no lines left: send the last block to the fixed address 054FF0
                 */
                if (hexFileDataList.size() == 0) {
                    // 0x054FF0 is 348144, so with the offset reset the final frame's address field
                    // is 348144 / 2 = 174072 = 0x2A7F8.
                    addressByte1 = "05";
                    addressByte2 = "4F";
                    addressByte3 = "F0";
                    address = Integer.parseInt((addressByte1 + addressByte2 + addressByte3), 16);
                    numberOfDataBytesForNextAddress = 0;
                }
                // The length field is the data count plus 12; a full block of 192 gives 204 =
                // 0x00CC, sent as "00", "CC".
                copyDataList.addAll(new ArrayList<>(appUtil.splitEqually(appUtil.appendStringBefore(appUtil.decodeDecToHex((dataList.size() + 12)), 4, "0"), 2)));

                // The address field is address / 2 plus the running offset as 8 hex digits in four
                // bytes; the first frame gives 6144 + 0 = 0x00001800.
                copyDataList.addAll(new ArrayList<>(appUtil.splitEqually(appUtil.appendStringBefore(appUtil.decodeDecToHex(((address / 2) + numberOfDataBytesForNextAddress)), 8, "0"), 2)));

                // The data count as two bytes, so 192 gives "00", "C0".
                copyDataList.addAll(new ArrayList<>(appUtil.splitEqually(appUtil.appendStringBefore(appUtil.decodeDecToHex(dataList.size()), 4, "0"), 2)));

                copyDataList.addAll(dataList);

                // The checksum is computed over everything added so far, header included.
                copyDataList.addAll(appUtil.calculateChecksum(copyDataList));
                // The state is still 2 only while the first block is built, so that block adds its
                // full byte count to the offset and every later block adds half. For example, a
                // first 192-byte block sets the offset to 192, and a following 192-byte block adds
                // 96.
                if (_CURRENT_STATE != 3) {
                    numberOfDataBytesForNextAddress = numberOfDataBytesForNextAddress + (dataList.size());
                } else {
                    numberOfDataBytesForNextAddress = numberOfDataBytesForNextAddress + (dataList.size() / 2);
                }
                char[] primitiveCharacter = new char[copyDataList.size()];
                for (int index = 0; index < copyDataList.size(); index++) {
                    // Each pair becomes one char value for writeByte, so "7D" becomes 125.
                    primitiveCharacter[index] = (char) Integer.decode("0x" + copyDataList.get(index)).intValue();
                }
                logger.info("    Sending Write Flash command ------");
                connectionAdapter.writeByte(primitiveCharacter);
                // From here on, Write Flash replies of 11 bytes are expected.
                _CURRENT_STATE = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("    Exception while parsing and sending Flash command : " + e.getMessage());
        }
    }

    /**
     * Function to handle stream is disconnected and connection drops
     */
    private void actions_OnDisconnect() {
        // Called from the read loop's catch blocks. It clears the running flag, records the
        // disconnected status and logs an error telemetry record with zeroed readings, in the
        // units chosen in the constructor.
        try {
            blackBoxValues.isBootLoaderRunning = false;
            appUtil.setSetting(applicationContext, "STATUS", "Disconnected");
            appUtil.setSetting(applicationContext, "BluetoothDisconnect", "true");
            appUtil.sendBroadcast("refreshELD");
            appUtil.createTelemetryRecord(applicationContext, "Error", "The BlueTooth had been disconnected.", "", milageUnit,
                    fuelUnit, false, 0.00,
                    0.00, 0.00,
                    0.00, 0.00,
                    0.00, 0.00,
                    0.00, 0.00, false, false, "Auto", "", blackBoxValues.eldManufacture, logger);
        } catch (Exception e) {
        }
    }

    private void showConfirmDialog() {
        try {
            // NEW_TASK is required because the context is not an Activity. ResetOnly passes the
            // mode to the dialog, and the task then waits for a BootLoader_Process broadcast.
            Intent confirmDialogIntent = new Intent(applicationContext, BBDialogActivity.class);
            confirmDialogIntent.putExtra("ConfirmType", "BootLoaderProcess");
            confirmDialogIntent.putExtra("ResetOnly", isResetOnly);
            confirmDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(confirmDialogIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showConfirmDialogForceReset() {
        try {
            // Shown only for a reset-only run without E command; as with showConfirmDialog, the
            // answer is awaited as a BootLoader_Process broadcast.
            Intent confirmDialogIntent = new Intent(applicationContext, BBDialogActivity.class);
            confirmDialogIntent.putExtra("ConfirmType", "ForceResetBlackBox");
            confirmDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(confirmDialogIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
