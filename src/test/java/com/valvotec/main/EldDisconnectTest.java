/*
 * Robolectric tests for the plug-in's link ending: a Bluetooth ACL disconnect for the watched
 * address, and the input stream of the box's socket closing. They also check the 30-second
 * lock-out that startBlackBoxService applies after eldDisconnectTime. Each test signs in with an
 * ELD subscription, grants Bluetooth permissions and enables the shadow adapter. tearDown stops
 * any session still running and restores Joda's clock. The await helper polls settings and
 * database rows while idling the main looper, because the service's work finishes after the calls
 * return.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvotec.util.CommonData;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The plug-in's link drops (IncomingBBStream, a box's stream ending) and the 30-second lock-out before a new connect. */
@RunWith(RobolectricTestRunner.class)
public class EldDisconnectTest {

    /**
     * One plug-in address is used throughout, and the VIN is passed to every connect.
     */
    private static final String ADDRESS = "00:11:22:33:44:55", VIN = "1FUJGLDR5CLBP8834";
    @Rule
    public final Backend server = Backend.create();
    private Application app;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BlackBoxValues.INSTANCE.resetAllValues(app);
        ctx = EldSupport.signedIn(server, "ELD");
        // Granting connect and scan permissions and enabling the adapter lets startBlackBoxService
        // go ahead under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The service is stopped after every test, so no session started here stays running for a
        // later one.
        new BlackBoxHelper(ctx).stopBlackBoxService();
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void droppedLinkOfThePlugInEndsTheEldAndWarnsTheDriver() throws Exception {
        SharedPrefUtil.setSetting(ctx, "ELD", "true");
        SharedPrefUtil.setSetting(ctx, "STATUS", "Connected");
        // The watched address lets the disconnect handling tell the plug-in's drop from another
        // device's.
        BlackBoxValues.INSTANCE.mDeviceAddress = ADDRESS;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        // Idling delivers the broadcast before STATUS is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("another device's drop is ignored", "Connected", SharedPrefUtil.getSetting(ctx, "STATUS", ""));

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                adapter.getRemoteDevice(ADDRESS)));
        shadowOf(Looper.getMainLooper()).idle();
        // A drop of the watched address sets STATUS to Disconnected and ELD to false. It also
        // shows a toast and starts DialogActivity titled "ELD Connection Notice".
        assertEquals("Disconnected", SharedPrefUtil.getSetting(ctx, "STATUS", ""));
        assertEquals("false", SharedPrefUtil.getSetting(ctx, "ELD", ""));
        assertTrue(ShadowToast.showedToast("Successfully disconnected from BlackBox!"));
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("ELD Connection Notice", notice.getStringExtra("Title"));

        // a box's stop notes the time: a connect within 30 s is refused, later it goes ahead
        BlackBoxValues.INSTANCE.eldDisconnectTime = new DateTime(DateTimeZone.UTC);
        // The disconnect time is now, so this start falls within 30 seconds: it only shows the
        // retry toast, and isRunning stays false.
        new BlackBoxHelper(ctx).startBlackBoxService(ctx, "BB1234", ADDRESS, "Truck 7", "PLATE7", VIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please try again after 30 Seconds", ShadowToast.getTextOfLatestToast());
        assertFalse(BlackBoxValues.INSTANCE.isRunning);
        // The clock is frozen 31 seconds past the noted time, so 31 s is more than 30 s and the
        // same start goes ahead.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 31_000);
        new BlackBoxHelper(ctx).startBlackBoxService(ctx, "BB1234", ADDRESS, "Truck 7", "PLATE7", VIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecting ELD Plug-in please wait...", ShadowToast.getTextOfLatestToast());
        // The connect must reach Connected within await's 5 seconds. The running session is left
        // for tearDown to stop.
        await(() -> "Connected".equals(SharedPrefUtil.getSetting(ctx, "STATUS", "")));
    }

    @Test
    public void streamEndingWhileDrivingLogsOnDutyAndEldStop() throws Exception {
        // The session starts with a locked VIN and, as BBUuid, the value returned by
        // EldSupport.vehicle.
        SharedPrefUtil.setSetting(ctx, "VINTOLOCK", VIN);
        SharedPrefUtil.setSetting(ctx, "BBUuid", EldSupport.vehicle(ctx, "Truck 7", "PLATE7", VIN));
        EldSupport.eldTab();
        // A Driving record exists beforehand, so the drop has a driving status to replace with On
        // Duty.
        new CommonData(ctx).createDriverLogRecord("Driving", "1000", "Auto");
        // The shadow of an RFCOMM socket to the same address exposes an input-stream feeder, and
        // closing that feeder is how the stream ends below.
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        new BlackBoxHelper(ctx).startBlackBoxService(ctx, "BB1234", ADDRESS, "Truck 7", "PLATE7", VIN);
        await(() -> "Connected".equals(SharedPrefUtil.getSetting(ctx, "STATUS", "")));
        app.sendBroadcast(new Intent("Command_K_Sender")); // the VIN dialog's Confirm
        // ELD is awaited as true only after the Command_K_Sender broadcast is sent.
        await(() -> "true".equals(SharedPrefUtil.getSetting(ctx, "ELD", "")));

        socket.getInputStreamFeeder().close(); // the plug-in's stream ends
        // The drop is handled after close returns, so the test polls until Vehicle Stopped is the
        // newest history entry before checking the rest.
        await(() -> "Vehicle Stopped".equals(DutyStatusTest.last(ctx, "SELECT Type FROM History WHERE deleted != 1 ORDER BY Time DESC")));
        assertEquals("Disconnected", SharedPrefUtil.getSetting(ctx, "STATUS", ""));
        assertEquals("On Duty", DutyStatusTest.last(ctx, "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC"));
        assertEquals("Vehicle Stopped", DutyStatusTest.last(ctx, "SELECT Type FROM History WHERE deleted != 1 ORDER BY Time DESC"));
        // The ELD Stop telemetry row carries the lost-connection remark, and BluetoothDisconnect
        // is set to true.
        assertEquals("ELD Connected status is lost.", DutyStatusTest.last(ctx, "SELECT Remarks FROM Telemetry WHERE Type = 'ELD Stop'"));
        assertEquals("true", SharedPrefUtil.getSetting(ctx, "BluetoothDisconnect", ""));
    }

    /**
     * Polls the condition every 20 ms and idles the main looper between checks so that posted work
     * runs. It fails with "timed out" after 5 seconds.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
