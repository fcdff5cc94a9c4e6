/*
 * Drives the ELD settings screen, opened from the tab's settings button, against a CalAmpBox that
 * talks to the app over a shadowed Bluetooth socket. eldStarted binds the app to a test vehicle
 * and starts the black-box service. It then waits for the connection and for the first report to
 * switch the ELD on. minuteLater and drivingSpeed advance a Joda-Time fixed clock in 61-second
 * steps so each report counts as a new minute. Other tests cover Restore's two paths and the
 * command console, which is checked through local and global broadcasts. tearDown stops the
 * service and restores the system clock that minuteLater froze.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import plugins.CalAmpBox;

/** Trigger settings (shown defaults, a picked value) as a plug-in's drive meets them, and box maintenance, and the plug-in console: opened from the ELD tab's settings button. */
@RunWith(RobolectricTestRunner.class)
public class EldTriggerSettingsTest {

    @Rule
    public final Backend server = Backend.create();
    /**
     * ADDRESS names both the shadowed socket and the device the service connects to. VIN is given
     * to the vehicle row, the VINTOLOCK setting and the box alike.
     */
    private static final String ADDRESS = "00:11:22:33:44:55", VIN = "1FUJGLDR5CLBP8834";
    private Context ctx;
    /**
     * Starts at real time and only ever moves forward, by 61 s per report.
     */
    private long clock = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
        // Every test runs signed in with the ELD subscription.
        ctx = EldSupport.signedIn(server, "ELD");
    }

    @After
    public void tearDown() {
        // Stops the service started by eldStarted so its work does not run into the next test,
        // then undoes the fixed Joda clock.
        new BlackBoxHelper(ctx).stopBlackBoxService();
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void screenOpenedOnceKeepsTheDefaultsThatStartDriving() throws Exception {
        CalAmpBox box = eldStarted();
        // The screen is opened after the ELD has started and before any value is picked, so it
        // shows the stored default.
        assertEquals("5 mph", ((TextView) triggerScreen().findViewById(R.id.startSpeedText)).getText().toString());
        assertEquals(10, drivingSpeed(box, 10), 0.5); // past the 5 mph start speed for its minute
    }

    @Test
    public void startSpeedPickedInTheListIsStoredShownAndDrivenBy() throws Exception {
        CalAmpBox box = eldStarted();
        MainFragmentActivity host = triggerScreen();
        // Opens the list of start speeds in the host's pane.
        host.findViewById(R.id.startViewOne).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = host.getSupportFragmentManager().findFragmentById(host.pane()).getView().findViewById(R.id.mainListView);
        int pos = -1;
        // The entry is found by its label rather than a fixed position; if it appeared twice, the
        // last match would win.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("15 mph".equals(list.getAdapter().getItem(i))) pos = i;
        assertTrue(pos >= 0);
        // The click goes through the adapter's own row view, as a real tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15 mph", ((TextView) host.findViewById(R.id.startSpeedText)).getText().toString());
        // The setting stores the label itself, unit included.
        assertEquals("15 mph", SharedPrefUtil.getSetting(ctx, "ELD_StartSpeed", ""));
        // opened again, the screen shows the stored value
        assertEquals("15 mph", ((TextView) triggerScreen().findViewById(R.id.startSpeedText)).getText().toString());
        // 12 mph for three minutes stays On Duty: Driving comes with the first report past 15 mph
        for (int i = 0; i < 3; i++) minuteLater(box, 12);
        // 16 mph is the first speed above the 15 mph threshold, so Driving is recorded at that
        // speed.
        assertEquals(16, drivingSpeed(box, 16), 0.5);
    }

    @Test
    public void restoreIsRefusedForAPlugInAndOtherwiseOpensThePairScreen() {
        // With no found device under any address, Restore leads to the pairing screen.
        MainFragmentActivity host = triggerScreen();
        host.findViewById(R.id.restoreBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(host.pane()) instanceof BluetoothPairFragment);

        host = triggerScreen();
        // With this found device under ADDRESS, Restore is refused with a toast instead of opening
        // a screen.
        BlackBoxValues.INSTANCE.bluetoothFilteredDeviceMap.put("00:11:22:33:44:55", EldSupport.found("2401A1B2C3", "00:11:22:33:44:55"));
        host.findViewById(R.id.restoreBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This feature is not available for Plug-In device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consoleSendsTheChosenCommandAndTogglesBinaryFrames() {
        // Both values are set before the screen opens so the console button is visible.
        BlackBoxValues.INSTANCE.isConnected = true;
        BlackBoxValues.INSTANCE.boxType = "ELM";
        MainFragmentActivity host = triggerScreen();
        View config = host.findViewById(R.id.configViewBtn);
        assertEquals(View.VISIBLE, config.getVisibility());
        config.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> written = new ArrayList<>();
        // Registered after the console opens and before Send, so only the sent command is
        // captured.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The extra key is used exactly as the app spells it.
                written.add(i.getStringExtra("EXTRA_WEITE"));
            }
        }, new IntentFilter("ACTION_WRITE"));
        Spinner commands = host.findViewById(R.id.spinner1);
        // The command is chosen by its label and selected on the spinner.
        for (int i = 0; i < commands.getCount(); i++) if ("ATZ (Reset)".equals(commands.getItemAtPosition(i))) commands.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.sendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one write is expected, carrying the command with a trailing carriage return.
        assertEquals("[ATZ\r]", written.toString());
        assertEquals("Sending Command = ATZ", ShadowToast.getTextOfLatestToast());

        // a ULBotech box: the binary-frame switch is stored and told to the box driver
        BlackBoxValues.INSTANCE.boxType = "ULBotech";
        // The config view is rebuilt after boxType changes, so the binary-frame toggle appears for
        // this box type.
        host.showConfigView();
        shadowOf(Looper.getMainLooper()).idle();
        ToggleButton bin = host.findViewById(R.id.toggleBtn);
        assertTrue(bin.isShown());
        bin.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The setting holds "true" or "false", matching the toggle after the click.
        assertEquals(Boolean.toString(bin.isChecked()), SharedPrefUtil.getSetting(ctx, "BinFrame", ""));
        Intent sent = null;
        // If the broadcast was sent more than once, the last one is kept.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("BinFrame_State_Update".equals(i.getAction())) sent = i;
        // The default is the opposite of the toggle, so a missing extra fails the check. A missing
        // broadcast fails with a NullPointerException.
        assertEquals(bin.isChecked(), sent.getBooleanExtra("BinFrameState", !bin.isChecked()));
    }

    /** The ELD tab, then its settings button. */
    private MainFragmentActivity triggerScreen() {
        // Every call builds a fresh activity, so reopening shows what was stored rather than
        // leftover view state.
        MainFragmentActivity host = EldSupport.eldTab();
        host.findViewById(R.id.setting_tele).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails at once if the settings button led to any other fragment.
        assertTrue(host.getSupportFragmentManager().findFragmentById(host.pane()) instanceof BlackBoxTriggerFragment);
        return host;
    }

    /** A CalAmp plug-in stand-in on the truck's Bluetooth socket, its first report having started the ELD. */
    private CalAmpBox eldStarted() throws Exception {
        // VINTOLOCK and BBUuid tie the app to the VIN and to the vehicle row inserted here.
        SharedPrefUtil.setSetting(ctx, "VINTOLOCK", VIN);
        SharedPrefUtil.setSetting(ctx, "BBUuid", EldSupport.vehicle(ctx, "Truck 7", "PLATE7", VIN));
        // Both permissions and an enabled adapter are required before the service's connection can
        // succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The shadow's sink captures what the app writes, and its feeder carries what the box
        // sends back.
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        CalAmpBox box = new CalAmpBox(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), "4561234567", VIN);
        new BlackBoxHelper(ctx).startBlackBoxService(ctx, "LMU4230", ADDRESS, "Truck 7", "PLATE7", VIN);
        // Waits up to 15 s for the service to report "Connected" in the STATUS setting.
        assertTrue(ServerCalls.await(15, () -> "Connected".equals(SharedPrefUtil.getSetting(ctx, "STATUS", ""))));
        // The first argument is the speed, 0 here, as minuteLater also passes it.
        box.report(0, 1000, 5, true);
        // The ELD counts as started only once this first report sets the ELD setting to "true".
        assertTrue(ServerCalls.await(15, () -> "true".equals(SharedPrefUtil.getSetting(ctx, "ELD", ""))));
        return box;
    }

    /** The box reports the speed a minute (past the start time) after its last report. */
    private void minuteLater(CalAmpBox box, double mph) throws Exception {
        // 61 s rather than 60, so each report falls just past a full minute after the previous
        // one.
        clock += 61_000;
        // Joda-Time's now is fixed at the advanced clock, so the app stamps the report with it.
        DateTimeUtils.setCurrentMillisFixed(clock);
        box.report(mph, 1000, 5, true);
    }

    /** Reports the speed a minute apart until the app records Driving; the speed of its Driving record. */
    private double drivingSpeed(CalAmpBox box, double mph) throws Exception {
        String[] speed = new String[1];
        // At most five reports; the loop stops as soon as a Driving speed has been read.
        for (int i = 0; i < 5 && speed[0] == null; i++) {
            minuteLater(box, mph);
            // Each report waits up to 3 s for the newest non-deleted DriverLog row to be Driving
            // and a Driving Telemetry speed to exist. The one-element array lets the lambda hand
            // the speed out.
            ServerCalls.await(3, () -> "Driving".equals(DutyStatusTest.last(ctx, "SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC"))
                    && (speed[0] = DutyStatusTest.last(ctx, "SELECT Speed FROM Telemetry WHERE Type = 'Driving'")) != null);
        }
        assertTrue("no Driving recorded", speed[0] != null);
        // Only the first space-separated token is parsed, so a stored value such as "16 mph" gives
        // 16.0.
        return Double.parseDouble(speed[0].split(" ")[0]);
    }
}
