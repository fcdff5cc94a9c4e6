/*
 * Opens the host activity on the pair screen, with Bluetooth off, on a device that reports BLE. It
 * checks that the screen enables the adapter and registers a scan callback. A second search must
 * be answered with a wait toast, and the callback must be dropped once enough looper time has
 * passed. await polls the main looper in real time because these checks depend on work queued
 * there.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The pair screen (ELD tab "Manage Bluetooth"): Bluetooth off is turned on, a BLE scan starts, a second search waits. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairTest {

    @Test
    public void pairScreenTurnsBluetoothOnScansAndRefusesASecondScan() throws Exception {
        // a phone with BLE
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting disabled makes the enabling assertion below meaningful.
        Shadows.shadowOf(adapter).setEnabled(false);
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("more", "boxpair")).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
        // A registered scan callback is taken as the sign that a scan started.
        assertTrue(await(() -> !Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        host.findViewById(R.id.buttonSearch).performClick();
        assertTrue(await(() -> "Scan process is running please wait...".equals(ShadowToast.getTextOfLatestToast())));
        // Sixteen seconds of looper time lets the scan's timed stop run, after which no callback
        // is left.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * For up to 5000 ms of wall time, the main looper is idled and the condition tested about
     * every 20 ms; the result is false on time-out or interruption.
     */
    private static boolean await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
