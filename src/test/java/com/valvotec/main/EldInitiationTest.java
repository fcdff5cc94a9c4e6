/*
 * Robolectric tests for "Initiate ELD". The first places a found plug-in in BlackBoxValues' device
 * maps and creates an admin-owned vehicle whose Black Box Serial is SERIAL. It then drives
 * LookUpActivity, LookUpVehicle and LookUpActivity again by building each screen from the intent
 * the previous one started. Afterwards it checks the settings, the server record and the STATUS
 * values written along the way. The second test runs LookUpAndAssignVehicle directly with no
 * plug-in and reads the toast it leaves.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;

/** "Initiate ELD" with a found plug-in assigns the admin's vehicle and black box on the server and connects. */
@RunWith(RobolectricTestRunner.class)
public class EldInitiationTest {

    private static final String VIN = "1HGCM82633A004352", SERIAL = "LMU3001";
    @Rule
    public final Backend server = Backend.create();

    @Test
    public void initiateEldAssignsVehicleAndStartsBlackBox() throws Exception {
        // The package manager reports BLE support, which matches the found device being marked as
        // BLE below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String base = server.getBaseUrl();
        Context context = EldSupport.signedIn(server, "ELD");
        SharedPrefUtil.setSetting(context, "username", EldSupport.EMAIL);
        // A separate admin account is created, and its source joined with ":pw" is the credential
        // used to write and later read the vehicle.
        String admin = ServerCalls.account(base, "admin@example.com", "pw") + ":pw";
        // The driver's email is tied to the admin under a company name, which the look-up opened
        // with GetAdminEquipments relies on.
        server.addAdmin(EldSupport.EMAIL, "admin@example.com", "Acme Haulage");
        String truck = UUID.randomUUID().toString();
        // The vehicle record gets a random uuid, and that uuid must later turn up as BBUuid.
        ServerCalls.putRecord(base, admin, truck, "Vehicle", null, "Name", "T-100", "Type", "Tractor",
                "License Plates", "ABC123", "VIN", VIN, "Black Box Serial", SERIAL);

        // The plug-in as an earlier scan left it in the device maps (keyed by its advertised name).
        BluetoothDevice box = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(box).setName(SERIAL);
        IDDLBluetoothDevice found = new IDDLBluetoothDevice();
        found.setBLE(true);
        found.setBluetoothDevice(box);
        // The same IDDLBluetoothDevice goes into both the filtered map and the all-devices map.
        BlackBoxValues.INSTANCE.bluetoothFilteredDeviceMap.put(SERIAL, found);
        BlackBoxValues.INSTANCE.bluetoothAllDeviceMap.put(SERIAL, found);

        // The plug-in's service moves STATUS on at once, so every value written is kept.
        List<String> statuses = new CopyOnWriteArrayList<>();
        // Only writes to the STATUS key are kept, read back from the preferences passed to the
        // listener.
        SharedPreferences.OnSharedPreferenceChangeListener watch = (p, key) -> {
            if ("STATUS".equals(key)) statuses.add(p.getString(key, ""));
        };
        // The listener is registered before the look-up opens, so no status written during
        // initiation is missed. It is removed once Connecting has been checked.
        context.getSharedPreferences("IDDLPref", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(watch);

        // The admin's vehicle is picked in the look-up; its serial matches the plug-in, so a scan runs and its end initiates the ELD.
        Intent open = new Intent(context, LookUpActivity.class).putExtra("ActivityLayout", "main").putExtra("GetAdminEquipments", true);
        LookUpActivity lookUp = Robolectric.buildActivity(LookUpActivity.class, open).setup().get();
        lookUp.findViewById(R.id.btnEquipmentLookUp).performClick();
        // Each screen is built from the intent the previous one started, as ServerCalls.nextScreen
        // returns it.
        LookUpVehicle vehicles = Robolectric.buildActivity(LookUpVehicle.class, ServerCalls.nextScreen(lookUp, 10)).setup().get();
        ListView rows = vehicles.findViewById(R.id.listview);
        // The vehicle list is filled from the server after setup, so the test waits for exactly
        // one row.
        assertTrue(ServerCalls.await(5, () -> rows.getAdapter().getCount() == 1));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Building the look-up from the intent that the row click started is what carries the
        // initiation on to the scan.
        Robolectric.buildActivity(LookUpActivity.class, ServerCalls.nextScreen(vehicles, 5)).setup();

        // isRunning turning true shows the black-box service started. The wait is longer than
        // elsewhere to cover the scan.
        assertTrue(ServerCalls.await(30, () -> BlackBoxValues.INSTANCE.isRunning));
        assertTrue(statuses.toString(), statuses.contains("Connecting"));
        context.getSharedPreferences("IDDLPref", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(watch);
        // The assignment stores the vehicle's VIN, its record uuid, the plug-in's serial and its
        // Bluetooth address in settings.
        assertEquals(VIN, SharedPrefUtil.getSetting(context, "VINTOLOCK", ""));
        assertEquals(truck, SharedPrefUtil.getSetting(context, "BBUuid", ""));
        assertEquals(SERIAL, SharedPrefUtil.getSetting(context, "ELD_ID", ""));
        assertEquals("00:11:22:33:44:55", SharedPrefUtil.getSetting(context, "BlackBoxAddress", ""));
        JsonObject onServer = JsonParser.parseString(ServerCalls.call(base, "GET", "content/" + truck, admin, null)[1]).getAsJsonObject();
        // On the server, the vehicle now lists the value of the "OWNER " setting in MWEditAccess
        // and keeps SERIAL as its Black Box Serial.
        assertTrue(onServer.get("MWEditAccess").toString().contains(SharedPrefUtil.getSetting(context, "OWNER ", "")));
        assertEquals(SERIAL, onServer.getAsJsonObject("Black Box Serial").get("value").getAsString());
        // the plug-in's session (it connects 4 s on) is ended, so that it holds the Bluetooth socket of no later test
        assertTrue(ServerCalls.await(10, () -> "Connected".equals(SharedPrefUtil.getSetting(context, "STATUS", ""))));
        new BlackBoxHelper(context).stopBlackBoxService();
    }

    @Test
    public void withoutPlugInTheDeviceKindIsNamed() throws Exception {
        Context context = EldSupport.signedIn(server, "ELD");
        LookUpActivity parent = Robolectric.buildActivity(LookUpActivity.class,
                new Intent(context, LookUpActivity.class).putExtra("ActivityLayout", "main")).setup().get();
        initiate(context, parent);
        // The toast names the subscription kind: the ELD subscription from signedIn gives "ELD",
        // and after an AOBRD subscription the same call gives "AOBRD".
        assertEquals("ELD Plug-in Device not available", ShadowToast.getTextOfLatestToast());

        EldSupport.subscribe(server, context, EldSupport.EMAIL, "AOBRD", "Credit Card", 1);
        initiate(context, parent);
        assertEquals("AOBRD Plug-in Device not available", ShadowToast.getTextOfLatestToast());
        // With no plug-in found, no vehicle is locked, so VINTOLOCK stays empty.
        assertEquals("", SharedPrefUtil.getSetting(context, "VINTOLOCK", ""));
    }

    /** As the ELD screen's vehicle pick starts it (SelectItemForELDFragment). */
    private static void initiate(Context context, LookUpActivity parent) {
        // Runs the task for vehicle T-100, plates ABC123, VIN and SERIAL, using the signed-in
        // SOURCE and EldSupport's password and email.
        new LookUpAndAssignVehicle(context, parent, "Initiate ELD", false).execute("Admin Portal", "T-100", "ABC123", VIN,
                SharedPrefUtil.getSetting(context, "SOURCE", ""), EldSupport.PASSWORD, EldSupport.EMAIL, "v1", SERIAL, "", "true");
        ServerCalls.await(2, () -> true);
    }
}
