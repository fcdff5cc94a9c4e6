/*
 * Reacts to Bluetooth ACL disconnect broadcasts for the device whose address is stored in
 * BlackBoxValues.mDeviceAddress, comparing addresses without regard to case. It acts when the
 * saved STATUS is Connected or when either the BluetoothDisconnect or the ELD setting is "true".
 * It then shows a toast, disconnects through ApplicationUtil, opens DialogActivity with a
 * broken-connection notice, clears the BluetoothDisconnect flag and plays the Disconnected sound
 * for the AOBRD or ELD subscription. Other actions and other devices are ignored.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.widget.Toast;

import androidx.work.Data;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingBBStream extends BroadcastReceiver {

    /**
     * Assigned afresh on every onReceive, so showConnBrokenAlert and initBluetoothAdapter depend
     * on onReceive having run first.
     */
    Context context;
    MediaPlayer mMediaPlayer;
    Logger logger;
    BlackBoxValues blackBoxValues;
    ApplicationUtil appUtil;

    public void onReceive(Context ctx, Intent intent) {
        context = ctx;
        appUtil = new ApplicationUtil(context);
        logger = LoggerFactory.getLogger("BB_LOGS");
        blackBoxValues = BlackBoxValues.INSTANCE;
        final String action = intent.getAction();
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // A broadcast without a device extra is skipped, and a null saved address never matches
        // because equalsIgnoreCase returns false for null.
        if (device != null && device.getAddress()
                .equalsIgnoreCase(blackBoxValues.mDeviceAddress)
        ) {

            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                logger.info("     Received Bluetooth Disconnect Request");

                // Only handle the disconnect while a connection is known or expected.
                if (
                        appUtil.getSetting(context, "STATUS", "").equals("Connected") ||
                                appUtil.getSetting(context, "BluetoothDisconnect", "false").equals("true") ||
                                appUtil.getSetting(context, "ELD", "false").equals("true")) {
                    /*Disconnect Device*/
                    appUtil.showToastMessage("Successfully disconnected from BlackBox!", Toast.LENGTH_SHORT);

                    appUtil.actionDisconnect();
                    showConnBrokenAlert();
                    // Cleared after the alert, so a later disconnect is acted on only if STATUS or
                    // ELD still calls for it or the flag is set again.
                    appUtil.setSetting(context, "BluetoothDisconnect", "false");


                    // Any failure while choosing the subscription or playing the sound is printed
                    // and swallowed; the disconnect and alert above have already happened.
                    try {
                        String subType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
                        Data mydata = new Data.Builder().putString("type", "Disconnected").putString("subscription", subType).build();
                        ((GlobalData) context.getApplicationContext()).playSound("Disconnected", subType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    private void showConnBrokenAlert() {
        if (context != null) {
            String title = new ApplicationUtil(context).isAOBRDSubscription() ? "AOBRD" : "ELD";
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("Title", title + " Connection Notice");
            intent.putExtra("ConnBroken", "The Connection to the " + title + " Plug-in has been broken. You are no longer operating as an " + title + ".");
            // NEW_TASK is needed because the activity is started from a receiver's context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @SuppressLint("NewApi")
    public BluetoothAdapter initBluetoothAdapter() {
        // From API 18 the adapter comes from BluetoothManager; older versions fall back to the
        // static default adapter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            return bluetoothAdapter;
        } else {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }
}
