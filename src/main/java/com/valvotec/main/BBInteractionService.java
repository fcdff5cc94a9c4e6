/*
 * Runs one connection to a plug-in over a Bluetooth socket, started from an Intent. The
 * constructor resets any earlier connection, reads the device and vehicle extras and starts
 * connect on a new thread. connect either hands over to BootLoaderProcess for reset and
 * boot-loader requests, or registers the three receivers, marks the link as up and blocks in
 * readStream until the link drops. State lives in the shared BlackBoxValues instance and in app
 * settings such as ELD, VINTOLOCK and STATUS, which other screens read after the refreshELD and
 * fragmentupdater broadcasts.
 */
package com.valvotec.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.BlackBoxConnectionAdapter;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for a plug-in of any other name over the classic Bluetooth socket, and the reset and
 * boot-loader paths of such a plug-in. The VIN is locked through the VIN dialog's
 * Command_K (confirm) and Command_S (skip) broadcasts.
 */
public class BBInteractionService {

    private Context context;
    private Logger logger;
    private ApplicationUtil appUtil;
    private BlackBoxValues blackBoxValues;
    private BlackBoxHelper blackBoxHelper;
    private BlackBoxConnectionAdapter connectionAdapter;
    private String deviceAddress = "";
    private String licensePlate = "";
    private String mileageUnit = "Mi/h";
    private String odometerUnit = "Mi";
    private String eldAobrdStr = "ELD";
    private boolean isResetBlackBox = false;
    private boolean isResetWithECommand = false;
    private boolean isBootLoaderOnly = false;
    private boolean isManualBootLoader = false;

    public BBInteractionService(Context context, Intent paramIntent) {
        // The receivers are registered on this context, so they are tied to the application rather
        // than to the caller's lifecycle.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        logger = LoggerFactory.getLogger("BB_LOGS");
        appUtil = new ApplicationUtil(this.context);
        blackBoxValues = BlackBoxValues.INSTANCE;
        blackBoxHelper = new BlackBoxHelper(this.context);
        connectionAdapter = BlackBoxConnectionAdapter.getConnectionAdapter(this.context);
        eldAobrdStr = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
        String rulename = appUtil.getSetting(this.context, "rulename", "");
        // Canada or Mexico rule sets switch the units written into telemetry records to km; any
        // other rule set keeps miles.
        if (rulename.contains("Canada") || rulename.contains("Mexico")) {
            odometerUnit = "Km";
            mileageUnit = "Km/h";
        }

        // Runs before the extras are read, clearing state and receivers left by an earlier
        // connection.
        resetConnection();

        Bundle extras = paramIntent.getExtras();
        // With no extras nothing connects, and the object holds only the reset state.
        if (extras != null) {
            deviceAddress = extras.getString("deviceAddr") != null ? extras.getString("deviceAddr") : "";
            blackBoxValues.vehicleName = extras.getString("EquipmentName") != null ? extras.getString("EquipmentName") : "";
            licensePlate = extras.getString("LicensePlate") != null ? extras.getString("LicensePlate") : "";
            // A missing flag reads as false, and all four false means a normal session.
            isResetBlackBox = extras.getBoolean("ResetBlackBox");
            isResetWithECommand = extras.getBoolean("ResetWithECommand");
            isBootLoaderOnly = extras.getBoolean("BootLoaderOnly");
            isManualBootLoader = extras.getBoolean("ManualBootLoader");
            // An empty address means the plug-in connected last.
            if (deviceAddress.equals("")) {
                // Falls back to the adapter's last address and then to the BlackBoxAddress
                // setting; if all are empty, the socket call gets an empty address.
                deviceAddress = connectionAdapter.getDeviceAddress().equals("") ? appUtil.getSetting(this.context, "BlackBoxAddress", "") : connectionAdapter.getDeviceAddress();
            }
            // The socket connect and the read loop block, so they run off the caller's thread.
            new Thread(this::connect).start();
        }
    }

    private void connect() {
        logger.info("    Connecting " + eldAobrdStr + " Plug-in " + deviceAddress);
        // On failure the UI is told to close its progress dialog and refresh, isRunning is cleared
        // and no receivers are registered.
        if (!connectionAdapter.createBluetoothSocketConnection(deviceAddress)) {
            appUtil.setSetting(context, "STATUS", "Disconnected");
            appUtil.sendBroadcast("CloseProgressDialog");
            appUtil.sendBroadcast("refreshELD");
            blackBoxValues.isRunning = false;
            appUtil.showToastMessage("Not Connected to " + eldAobrdStr + " Plug-in!", 0);
            return;
        }
        appUtil.setSetting(context, "DEVICE", connectionAdapter.getDeviceAddress());
        blackBoxValues.mDeviceAddress = connectionAdapter.getDeviceAddress();
        // Any of the three flags skips the normal session, so there are no receivers, no
        // isConnected and no read loop.
        if (isResetBlackBox || isBootLoaderOnly || isManualBootLoader) {
            logger.info("    Start BootLoader Process (Reset = " + isResetBlackBox + ", E Command = " + isResetWithECommand + ")");
            // Starts BootLoaderProcess on the main looper, with the reset and E-command flags
            // passed as text in the third and fourth arguments.
            new Handler(Looper.getMainLooper()).post(() -> new BootLoaderProcess(context).execute("", "",
                    Boolean.toString(isResetBlackBox), Boolean.toString(isResetWithECommand)));
            return;
        }
        // Registered only once the socket is open, so the VIN answers have a socket to write to.
        registerAppReceiver(force_Stop_Receiver, new IntentFilter("Force_Stop_Sender"));
        registerAppReceiver(command_K_Receiver, new IntentFilter("Command_K_Sender"));
        registerAppReceiver(command_S_Receiver, new IntentFilter("Command_S_Sender"));
        // isConnected must be true before readStream, whose loop runs only while it is set.
        blackBoxValues.isConnected = true;
        appUtil.setSetting(context, "STATUS", "Connected");
        appUtil.sendBroadcast("refreshELD");
        appUtil.sendBroadcast("fragmentupdater");
        // Unless the ELD setting is already true, the user must confirm or skip the VIN, and the
        // answer arrives as a Command_K or Command_S broadcast.
        if (!appUtil.getSetting(context, "ELD", "").equals("true")) {
            blackBoxHelper.showVinConfirmDialog(appUtil.getSetting(context, "VINTOLOCK", ""), blackBoxValues.vehicleName, licensePlate);
        }
        readStream();
    }

    /**
     * Reads the plug-in's stream (logged to BB_LOGS) until the connection drops.
     */
    private void readStream() {
        // read blocks until bytes arrive, so this thread stays in the loop for the whole session.
        DataInputStream mmInStream = connectionAdapter.getInputStream();
        byte[] buffer = new byte[1024];
        while (blackBoxValues.isConnected) {
            try {
                int bytes = mmInStream.read(buffer);
                // -1 means the peer closed the stream; it is turned into an IOException so it
                // takes the shared disconnect path.
                if (bytes < 0) {
                    throw new IOException("End of stream");
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : Arrays.copyOf(buffer, bytes)) {
                    // Each byte is logged as two hex digits and a space, so bytes 0x41 and 0x0D
                    // log as "41 0D ".
                    sb.append(String.format("%02X ", b));
                }
                logger.info("    RX: " + sb);
            } catch (IOException | NullPointerException e) {
                if (blackBoxValues.isConnected) {
                    logger.error("    Error reading from mmInStream " + e.getMessage());
                    blackBoxHelper.actions_OnDisconnect();
                }
                break;
            }
            // Checked after every read, so an ELD setting of GONE set elsewhere makes the loop run
            // processDisconnect.
            if (appUtil.getSetting(context, "ELD", "false").equals("GONE")) {
                blackBoxHelper.processDisconnect();
            }
        }
    }

    private void sendCommand(String command) {
        // Every command ends in a carriage return, so "S" goes out as S then \r.
        char[] chars = (command + "\r").toCharArray();
        connectionAdapter.writeByte(chars);
    }

    /**
     * VIN confirmed: the plug-in is told the VIN and the ELD is locked to it.
     */
    private BroadcastReceiver command_K_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // onReceive runs on the main thread, so the socket write and the settings work go to a
            // new thread.
            new Thread(() -> {
                String vin = appUtil.getSetting(context, "VINTOLOCK", "");
                blackBoxValues.VIN = vin;
                logger.info("    Command K, VIN = " + vin);
                // The plug-in gets K followed by the VIN from VINTOLOCK; VIN 123 sends "K123\r".
                sendCommand("K" + vin);
                appUtil.setSetting(context, "VINLOCK", "true");
                // ELD Start is recorded only on the first confirmation; when ELD is already true,
                // only VINLOCK and the broadcasts change.
                if (!appUtil.getSetting(context, "ELD", "").equals("true")) {
                    appUtil.setSetting(context, "ELD", "true");
                    appUtil.createTelemetryRecord(context, "ELD Start", "", mileageUnit, odometerUnit, "Auto", "", logger);
                    appUtil.showToastMessage(eldAobrdStr + " Started Successfully.", 0);
                }
                appUtil.sendBroadcast("refreshELD");
                appUtil.sendBroadcast("fragmentupdater");
            }).start();
        }
    };

    /**
     * VIN skipped: the plug-in goes on without a VIN lock.
     */
    private BroadcastReceiver command_S_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            new Thread(() -> {
                logger.info("    Command S, no VIN lock");
                // Leaves the ELD setting as it is and records VINLOCK as false.
                sendCommand("S");
                appUtil.setSetting(context, "VINLOCK", "false");
                appUtil.sendBroadcast("refreshELD");
            }).start();
        }
    };

    private BroadcastReceiver force_Stop_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Acts only when the ELD setting is GONE; with any other value the broadcast is
            // ignored.
            if (appUtil.getSetting(context, "ELD", "false").equals("GONE")) {
                // processDisconnect runs only when ForceStop is exactly "false", so a missing
                // extra skips it.
                if ("false".equals(intent.getStringExtra("ForceStop"))) {
                    blackBoxHelper.processDisconnect();
                }
                // resetConnection also unregisters this receiver, so it handles at most one stop.
                resetConnection();
                appUtil.setSetting(context, "BluetoothDisconnect", "true");
            }
        }
    };

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from sending these
        // actions; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    public void resetConnection() {
        // Cleared before closing, so readStream, woken by the closed socket, skips its own
        // disconnect handling.
        blackBoxValues.isConnected = false;
        connectionAdapter.closeConnection();
        blackBoxValues.resetAllValues(context);
        appUtil.setSetting(context, "ELDType", "ELD");
        appUtil.sendBroadcast("refreshELD");
        // Also runs from the constructor before anything is registered, so unregistering receivers
        // that aren't registered is an expected case here.
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{force_Stop_Receiver, command_K_Receiver, command_S_Receiver}) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                // Exception if receiver already unregistered
            }
        }
    }
}
