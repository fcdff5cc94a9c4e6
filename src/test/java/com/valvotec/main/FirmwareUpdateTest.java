/*
 * Drives Restore from the trigger screen for a found device named "BB1234", through the
 * boot-loader process. restore signs in, shadows the Bluetooth socket at ADDRESS, opens the
 * trigger screen, presses Restore and confirms the first dialog. A BootLoaderBox on the socket's
 * streams then plays the device's side. It records the reset and every byte flashed. started
 * drains Robolectric's queue of started activities to find a dialog of a given confirm type. await
 * idles the main looper and polls for up to 15 s, because the process runs off the main thread.
 */
package com.valvotec.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import plugins.BootLoaderBox;

/**
 * The trigger screen's Restore for a plug-in of another name: the boot-loader process downloads the firmware
 * (hexFile on the backend) and, once the driver confirms, flashes it through the plug-in's boot loader to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * The same address is stored as BlackBoxAddress, used for the socket and used as the key in
     * the found-device map.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    @Rule
    public final Backend server = Backend.create();
    private Application app;
    /**
     * Set by restore. tearDown uses it, so a test that fails before restore also fails in
     * tearDown.
     */
    private ShadowBluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BlackBoxValues.INSTANCE.resetAllValues(app);
    }

    @After
    public void tearDown() throws Exception {
        // The flag lives on a shared object, so it is cleared for the next test. Closing the
        // feeder ends the box's reads.
        BlackBoxValues.INSTANCE.isBootLoaderRunning = false;
        socket.getInputStreamFeeder().close();
    }

    @Test
    public void confirmedFirmwareUpdateFlashesTheWholeImage() throws Exception {
        byte[] image = new byte[224]; // 14 records of 16 bytes: two Write Flash frames (192 + 32)
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < image.length; i++) {
            // Each byte is i × 7 truncated to a byte; for example i = 40 gives 280, stored as 24.
            image[i] = (byte) (i * 7);
            // Each 16-byte record opens with Intel HEX fields: byte count 0x10, a four-digit
            // address and record type 00. For example, i = 32 gives ":10002000".
            if (i % 16 == 0) hex.append(String.format(":10%04X00", i));
            hex.append(String.format("%02X", image[i]));
            // After the 16th data byte, two more hex digits close the record and the line ends.
            if (i % 16 == 15) hex.append("00\n");
        }
        // ":00000001FF" is the Intel HEX end-of-file record.
        server.addFirmware("", "2.0", hex + ":00000001FF\n");
        MainFragmentActivity host = restore();
        BootLoaderBox box = new BootLoaderBox(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // The box is started before the boot-loader process reaches its socket.
        box.start();
        Intent[] confirm = new Intent[1];
        // The assignment inside the lambda keeps the BootLoaderProcess confirmation intent for the
        // dialog below.
        assertTrue(await(() -> (confirm[0] = started("BootLoaderProcess")) != null));
        // Restore stays disabled while the update runs.
        assertFalse(host.findViewById(R.id.restoreBtn).isEnabled());
        BBDialogActivity dialog = Robolectric.buildActivity(BBDialogActivity.class, confirm[0]).setup().get();
        dialog.findViewById(R.id.positiveButton).performClick();

        // Restore being enabled again marks the end of the process.
        assertTrue(await(() -> host.findViewById(R.id.restoreBtn).isEnabled()));
        assertTrue(box.reset);
        // The flashed bytes must equal the image exactly, in order, with no gaps or padding.
        assertArrayEquals(image, box.flash.toByteArray());
        assertEquals("true", SharedPrefUtil.getSetting(app, "BootLoaderSuccess", ""));
        // Some broadcast must carry FinishedProcess set to "true".
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "true".equals(i.getStringExtra("FinishedProcess"))));
        assertFalse(BlackBoxValues.INSTANCE.isBootLoaderRunning);
    }

    @Test
    public void withoutNewFirmwareTheDriverIsTold() throws Exception {
        restore();
        // With no firmware added to the server, the process ends with this toast.
        assertTrue(await(() -> "Firmware Update Not Available.".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Signed in, the trigger screen's Restore with a found plug-in of no known make, and the dialog's Continue. */
    private MainFragmentActivity restore() throws Exception {
        Context ctx = EldSupport.signedIn(server, "ELD");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The process reads the device address from this setting.
        SharedPrefUtil.setSetting(ctx, "BlackBoxAddress", ADDRESS);
        socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // Registering this name under ADDRESS makes Restore take the boot-loader path rather than
        // refusing.
        BlackBoxValues.INSTANCE.bluetoothFilteredDeviceMap.put(ADDRESS, EldSupport.found("BB1234", ADDRESS));
        MainFragmentActivity host = EldSupport.eldTab();
        host.findViewById(R.id.setting_tele).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.restoreBtn).performClick();
        // The RestoreBootLoader dialog is looked for right after the click, with no looper idle in
        // between.
        Intent restore = started("RestoreBootLoader");
        BBDialogActivity dialog = Robolectric.buildActivity(BBDialogActivity.class, restore).setup().get();
        dialog.findViewById(R.id.positiveButton).performClick();
        return host;
    }

    /** The next started BBDialogActivity of the given type, or null. */
    private Intent started(String confirmType) {
        Intent i;
        // Every started activity up to the match is removed from the queue, so a later call sees
        // only newer ones.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (confirmType.equals(i.getStringExtra("ConfirmType"))) return i;
        }
        return null;
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 s of real time. Each pass idles the main looper, tests the condition,
        // then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
