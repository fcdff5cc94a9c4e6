package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.valvotec.main.R;
import com.valvotec.util.ApplicationUtil;
import com.nordicsemi.nrfUARTv2.UartService;
import com.peltanex.UsbService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;

public class ULBotechService {
    private UartService mService;

    private Logger logger;
    private Context context;
    private boolean isLoginPerformed;
    private byte[] binFrameAckBytes;

    private Vector<Byte> incomingData;
    private Vector<ArrayList<Byte>> packageByteDataQueue = new Vector<>();
    private int supportedMTU;

    private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor();
    private ExecutorService readExecutorService = Executors.newSingleThreadExecutor();

    private int resendDataBytesCounter;

    private void bleServiceInit() {
        Intent bindIntent = new Intent(context, UartService.class);
        context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private void usbServiceInit() {
        setFilters();
        Intent bindingIntent = new Intent(context, UsbService.class);
        // BIND_AUTO_CREATE creates the service if needed, so binding alone is enough to start it.
        context.bindService(bindingIntent, usbServiceConnection, Context.BIND_AUTO_CREATE); // Start UsbService(if it was not started before) and Bind it
    }

    private void requestUserPermission() {
        // The request code 0 and flags 0 mean repeat calls reuse a matching PendingIntent for the
        // same permission action.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These action strings must match exactly what the UART service broadcasts, or the
        // receiver never fires.
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("ACTION_BLUETOOTH_STATUS");
        return intentFilter;
    }

    /**
     * ++++++++++++++++++++++++++++++  BLE Communication Methods  ++++++++++++++++++++++++++++++
     */

    private String odometerUnit;
    private ApplicationUtil appUtil;
    private BlackBoxHelper blackBoxHelper;
    private void showDialogOdometerConfirm(double odometer) {
        blackBoxHelper.showOdometerConfirmDialog(odometer,odometerUnit);
    }

    // Send message's byte data to the UART Service
    private void sendByteMessage() {
        // An empty queue skips the write so that no pass is scheduled with nothing to send.
        if (packageByteDataQueue.size() > 0) {
            try {
                writeRXCharacteristic();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("     Exception:  [writeRXCharacteristic] " + e.getMessage());
            }
        }
    }

    @SuppressLint("NewApi")
    public void writeRXCharacteristic() {

        Thread thread = new Thread() {
            public void run() {
                byte[] value;

                if (isLoginPerformed && incomingData != null && incomingData.size() > 0) {

                    if (binFrameAckBytes == null) {

                        logger.info("     Waiting for parsing of IncomingData to finish...");
                        return;
                    } else {
                        // While logged in with unparsed incoming data, the queue is written only
                        // when the pending ack frame sits at the very start of the queue.
                        // Otherwise this run returns and leaves the queue untouched until a later
                        // call.
                        int startAckBytesIndex = Collections.indexOfSubList(packageByteDataQueue, Arrays.asList(BlackBoxUtils.toObjects(binFrameAckBytes)));

                        if (startAckBytesIndex == -1 || startAckBytesIndex > 0) {


                            logger.info("     Waiting for parsing of IncomingData to finish...");
                            return;


                        }

                    }

                }
                // The ack gate is cleared before sending, so each ack found in the queue lets
                // exactly one write pass through the check above.
                binFrameAckBytes = null;

                // Chunks are written one per loop pass. A message longer than supportedMTU stays
                // at the head of the queue with its sent prefix removed. For example, with an MTU
                // of 20, a 45-byte message goes out as 20, 20 and then 5 bytes.
                while (packageByteDataQueue.size() > 0) {


                    // Send at most one MTU-sized chunk of the first queued message
                    ArrayList<Byte> messageBytes = packageByteDataQueue.get(0);
                    if (messageBytes.size() > supportedMTU) {

                        value = new byte[supportedMTU];
                        for (int i = 0; i < supportedMTU; i++) {
                            value[i] = messageBytes.get(i);
                        }


                    } else {

                        value = new byte[messageBytes.size()];
                        for (int i = 0; i < messageBytes.size(); i++) {
                            value[i] = messageBytes.get(i);
                        }

                    }
                    // When the Bluetooth status flag is false, nothing is sent or removed and the
                    // queue is kept for the next call.
                    if (UartService.bBTStatus) {
                        BluetoothGattService RxService = mService.getService();
                        // A missing service or characteristic means the device cannot take UART
                        // writes. The connection is torn down rather than retried.
                        if (RxService == null) {
                            LogUtil.i("Rx service not found!");
                            appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
                            blackBoxHelper.actions_OnDisconnect("Rx service not found!");
                            stopService();
                            return;
                        }
                        BluetoothGattCharacteristic RxChar = mService.getCharacteristic(RxService);
                        if (RxChar == null) {
                            LogUtil.i("Rx charateristic not found!");
                            blackBoxHelper.actions_OnDisconnect("Rx charateristic not found!");
                            appUtil.showToastMessage(R.string.device_not_support, Toast.LENGTH_SHORT);
                            stopService();
                            return;
                        }

                        RxChar.setValue(value);
                        // Writing without response means a true status only says the write was
                        // queued locally, not that the device received it.
                        RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        boolean status = mService.writeCharacteristic(RxChar);
                        String hex = "";
                        try {
                            hex = BlackBoxUtils.bytesToHex(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("     Exception:  [BlackBoxUtils.bytesToHex] " + e.getMessage());

                        }
                        LogUtil.i("TX: " + hex);
                        LogUtil.i("Status: " + status);

                        if (status) {
                            // A successful write resets the retry count, so every chunk gets its
                            // own single retry.
                            resendDataBytesCounter = 0;
                            ArrayList<Byte> localSendBytes = packageByteDataQueue.get(0);
                            if (localSendBytes.size() > supportedMTU) {
                                // Clearing the subList view removes the sent prefix from the same
                                // list in place.
                                localSendBytes.subList(0, supportedMTU).clear();
                                packageByteDataQueue.set(0, localSendBytes);

                            } else {
                                packageByteDataQueue.remove(0);
                            }
                        } else {

                            // Retry a failed chunk once, then drop the message
                            if (resendDataBytesCounter == 0) {
                                LogUtil.i("     Write operation failed");
                                LogUtil.i("     Re-sending last data chunk...");
                                resendDataBytesCounter++;
                            } else {
                                resendDataBytesCounter = 0;
                                packageByteDataQueue.remove(0);
                            }

                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        };
        // The single-thread executor runs write passes one after another, so two passes never
        // change the queue head at the same time.
        writeExecutorService.execute(thread);
    }


    @SuppressLint("NewApi")
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final byte[] txValue = characteristic.getValue();
        final UUID charUuid = characteristic.getUuid();
        if ("ACTION_DATA_AVAILABLE".equals(action)) {
            if (UartService.TX_CHAR_UUID.equals(characteristic.getUuid())) {

                try {
                    // incomingData is created lazily and grows across notifications. Bytes are
                    // appended here on the callback thread, before parsing runs on
                    // readExecutorService.
                    if (incomingData == null) {
                        incomingData = new Vector<>();
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte byteChar : txValue) {
                        incomingData.add(byteChar);
                        stringBuilder.append(String.format("%02X", byteChar)).append(" ");
                    }
                    LogUtil.i("     RX: " + stringBuilder.toString());
                    // The parse loop repeats while parseBroadcastData returns true. That lets one
                    // notification drain several complete frames that have built up in
                    // incomingData.
                    Runnable runnable = () -> {
                        boolean continueParsing = true;
                        while (continueParsing) {
                            continueParsing = parseBroadcastData(txValue);
                        }
                    };
                    // A single-thread executor keeps parse runs in arrival order.
                    readExecutorService.execute(runnable);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("     Exception:  [broadcastUpdate] " + e.getMessage());

                }

            } else {
                LogUtil.e("     broadcastUpdate ELSE 1 | action=" + action + "| UUID=" + charUuid.toString() + "| data=" + Arrays.toString(txValue));

            }
        } else {
            LogUtil.e("     broadcastUpdate ELSE 2 | action=" + action + "| UUID=" + charUuid.toString() + "| data=" + Arrays.toString(txValue));

        }
    }

    private UsbDevice usbDevice;
    private UsbManager usbManager;

    private final ServiceConnection usbServiceConnection;

    private ServiceConnection mServiceConnection;

    private final BroadcastReceiver UARTStatusChangeReceiver;
}
