/*
 * Drives the dialog that pairs a found ELD plug-in with a vehicle, or a vehicle with a plug-in,
 * against a backend rule and a signed-in context. Each test first seeds the shared BlackBoxValues
 * singleton with one filtered Bluetooth device, then opens the dialog through the host activity
 * with a Bundle whose "Activity" key picks the mode. Choosing a vehicle should lock the box to it
 * and bring the connection to "Connected". The action button should start the admin lookup in box
 * mode and the Bluetooth pairing pane in vehicle mode. The black-box service is stopped after each
 * test.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Choosing the vehicle for a found plug-in (ELD tab "Assign Vehicle") or the plug-in for a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class SelectItemForELDTest {

    /**
     * One plug-in and one vehicle shared by both tests; BOX doubles as the device name the dialog
     * receives and the serial later written to the vehicle row.
     */
    private static final String ADDRESS = "00:11:22:33:44:55", VIN = "1FUJGLDR5CLBP8834", BOX = "BB1234";
    @Rule
    public final Backend server = Backend.create();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // BlackBoxValues is a process-wide singleton, so it is cleared first to keep a device
        // found in an earlier test out of this one.
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
        ctx = EldSupport.signedIn(server, "ELD");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Both Bluetooth permissions are granted and the adapter is enabled so the connect step
        // does not stop at a permission or enable prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers the box under its address as an already-filtered device, so no real scan is
        // needed for the dialog or the connect step to find it.
        BlackBoxValues.INSTANCE.bluetoothFilteredDeviceMap.put(ADDRESS, EldSupport.found(BOX, ADDRESS));
    }

    @After
    public void tearDown() {
        // The service started by the connect step would otherwise keep running into the next test.
        new BlackBoxHelper(ctx).stopBlackBoxService();
    }

    @Test
    public void pickedVehicleIsLockedToThePlugInAndTheEldConnects() throws Exception {
        String vehicle = EldSupport.vehicle(ctx, "Truck 7", "PLATE7", VIN);
        MainFragmentActivity host = EldSupport.eldTab();
        // In BlackBox mode the list shows vehicles, and exactly one exists: the one made above.
        ListView list = dialog(host, blackBoxArgs()).getView().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Truck 7", ((Map<?, ?>) list.getAdapter().getItem(0)).get("vehiclename"));
        // Tapping the row's own view at position 0 is what starts the assignment and then the
        // connection.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Connecting runs off the main thread, so this polls for up to five seconds, idling the
        // main looper so posted results land and sleeping 20 ms between checks; on timeout the
        // asserts below report the failure.
        long end = System.currentTimeMillis() + 5000;
        while (!"Connected".equals(SharedPrefUtil.getSetting(ctx, "STATUS", "")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ShadowToast.showedToast("Vehicle Auto Assignment Done!"));
        assertEquals("Connected", SharedPrefUtil.getSetting(ctx, "STATUS", ""));
        assertTrue(ShadowToast.showedToast("Connecting ELD Plug-in please wait..."));
        // The settings record the chosen vehicle's uuid, its VIN as the lock, the box serial and
        // the Bluetooth address.
        assertEquals(vehicle, SharedPrefUtil.getSetting(ctx, "BBUuid", ""));
        assertEquals(VIN, SharedPrefUtil.getSetting(ctx, "VINTOLOCK", ""));
        assertEquals(BOX, SharedPrefUtil.getSetting(ctx, "ELD_ID", ""));
        assertEquals(ADDRESS, SharedPrefUtil.getSetting(ctx, "BlackBoxAddress", ""));
        // The serial is also written to the vehicle's own row in the local database.
        assertEquals(BOX, DutyStatusTest.last(ctx, "SELECT Black_Box_Serial FROM Vehicle WHERE uuid = '" + vehicle + "'"));
    }

    @Test
    public void actionButtonOpensAdminLookupForAPlugInAndBluetoothForAVehicle() {
        MainFragmentActivity host = EldSupport.eldTab();
        // In BlackBox mode the action button starts LookUpActivity and passes the box name as
        // "BBSelected".
        dialog(host, blackBoxArgs()).getView().findViewById(R.id.actionButton).performClick();
        Intent lookup = shadowOf(host).getNextStartedActivity();
        assertEquals(LookUpActivity.class.getName(), lookup.getComponent().getClassName());
        assertEquals(BOX, lookup.getStringExtra("BBSelected"));

        // Vehicle mode takes the vehicle's uuid and VIN instead of a box name; the list then shows
        // found devices by "DeviceName".
        Bundle vehicle = new Bundle();
        vehicle.putString("Activity", "Vehicle");
        vehicle.putString("VehicleUuid", "v-1");
        vehicle.putString("VehicleVin", VIN);
        SelectItemForELDFragment devices = dialog(host, vehicle);
        ListView list = devices.getView().findViewById(R.id.listview);
        assertEquals(BOX, ((Map<?, ?>) list.getAdapter().getItem(0)).get("DeviceName"));
        devices.getView().findViewById(R.id.actionButton).performClick();
        // The pairing pane replaces the host's pane in a fragment transaction, so the looper is
        // idled before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothPairFragment pair = (BluetoothPairFragment) host.getSupportFragmentManager().findFragmentById(host.pane());
        // The pair fragment gets "Telemetry" as its activity and the vehicle uuid it was opened
        // for.
        assertEquals("Telemetry", pair.getArguments().getString("activity"));
        assertEquals("v-1", pair.getArguments().getString("VehicleUuid"));
    }

    /** As the ELD tab's "Assign Vehicle" puts them (BluetoothDeviceListFragment). */
    private Bundle blackBoxArgs() {
        // Source, password and email are copied from the settings the sign-in stored, as the real
        // caller does.
        Bundle b = new Bundle();
        b.putString("Activity", "BlackBox");
        b.putString("DeviceName", BOX);
        b.putString("Source", SharedPrefUtil.getSetting(ctx, "SOURCE", ""));
        b.putString("Password", SharedPrefUtil.getSetting(ctx, "PASSWORD", ""));
        b.putString("Email", SharedPrefUtil.getSetting(ctx, "username", ""));
        return b;
    }

    private static SelectItemForELDFragment dialog(MainFragmentActivity host, Bundle args) {
        // The host shows the dialog fragment under the tag "dialog"; idling commits the
        // transaction so the lookup below finds it with its view built.
        host.getSelectItemDialogWithBundle(args);
        shadowOf(Looper.getMainLooper()).idle();
        return (SelectItemForELDFragment) host.getSupportFragmentManager().findFragmentByTag("dialog");
    }
}
