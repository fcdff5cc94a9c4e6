/*
 * Sets up the app state the ELD tests start from, driving the real sign-in and subscription code
 * against a BackendServer. signedIn starts the app process, creates the account, signs in, and
 * stores the owner id the backend returns under the "OWNER " setting. It then grants a
 * subscription. vehicle reads that same "OWNER " setting, so it must run after signedIn. eldTab
 * and found work only through Robolectric's activity builder and Bluetooth shadows, and keep no
 * state of their own.
 */
package com.valvotec.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;

import java.util.Date;
import java.util.UUID;

import backend.BackendServer;

/** An account on the backend stand-in, signed in as the log-in leaves it, with the app's own subscription check run. */
final class EldSupport {

    /**
     * Fixed credentials shared by every test. subscribe callers pass EMAIL so that a grant lands
     * on the account signedIn created.
     */
    static final String EMAIL = "driver@example.com", PASSWORD = "secret12";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private EldSupport() {
    }

    /** Makes the account, grants the named subscription (none when null) and lets CommonData.checkSubscription read it. */
    static Context signedIn(BackendServer server, String subscription) throws Exception {
        // The process must be started first, pointed at the server's base URL, so that every later
        // call has a Context and reaches this server.
        Context ctx = AppStart.process(server.getBaseUrl());
        // The returned source id doubles as the user part of the "source:PASSWORD" credentials for
        // the owner request below.
        String source = ServerCalls.account(server.getBaseUrl(), EMAIL, PASSWORD);
        ServerCalls.signedIn(ctx, source, PASSWORD);
        // The second element of the call's result is trimmed and kept under the key "OWNER ",
        // trailing space included, which is the exact key vehicle reads back.
        SharedPrefUtil.setSetting(ctx, "OWNER ", ServerCalls.call(server.getBaseUrl(), "GET", "owner", source + ":" + PASSWORD, null)[1].trim());
        subscribe(server, ctx, EMAIL, subscription, "Credit Card", 30);
        return ctx;
    }

    /** Grants the named subscription (none when null) for the given days from now and lets CommonData.checkSubscription read it. */
    static void subscribe(BackendServer server, Context ctx, String email, String subscription, String source, long days) {
        // A null subscription skips the grant, but checkSubscription below still runs so the app
        // records whatever the backend holds.
        if (subscription != null) {
            // The expiry is now plus days × 86400000 ms. For example, 30 days puts it
            // 2,592,000,000 ms ahead; the long literal keeps the product in long arithmetic.
            server.grantSubscription(email, subscription, source, new Date(System.currentTimeMillis() + days * 86400000L));
        }
        // Runs after the grant so the app's own check sees it.
        new CommonData(ctx).checkSubscription();
    }

    /** Opens the ELD tab as the More tab's "BlackBox" row does (MainFragmentActivity, more=BlackBoxTabMain). */
    static MainFragmentActivity eldTab() {
        // The "more" extra set to "BlackBoxTabMain" opens the ELD tab directly, and setup()
        // carries the activity through create, start and resume.
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("more", "BlackBoxTabMain")).setup().get();
        // Runs work the tab posted to the main looper, such as fragment transactions and dialogs,
        // before the caller inspects the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** A truck the driver may edit (MWEditAccess holds the owner), as a synchronization leaves it; returns its uuid. */
    static String vehicle(Context ctx, String name, String plate, String vin) {
        IDDLDbAdapter db = IDDLDbAdapter.getInstance(ctx);
        // IF NOT EXISTS leaves an existing Vehicle table and its rows alone, so this works whether
        // or not a sync already created it.
        db.execSQL("CREATE TABLE IF NOT EXISTS Vehicle (uuid TEXT PRIMARY KEY NOT NULL, rev TEXT, created TEXT NOT NULL, modified TEXT NOT NULL, "
                + "deleted INTEGER NOT NULL DEFAULT 0, owner TEXT NOT NULL, source TEXT NOT NULL, latitude NUMERIC NOT NULL DEFAULT 0, "
                + "longitude NUMERIC NOT NULL DEFAULT 0, locationName TEXT, links TEXT, attachments TEXT, MWViewAccess TEXT, MWEditAccess TEXT, "
                + "synced Text, Name TEXT, Type TEXT, License_Plates TEXT, VIN TEXT, Black_Box_Serial TEXT, Protocol TEXT, Sequence_ID TEXT, "
                + "Odometer_Offset TEXT, Offset_Ratio TEXT, Total_Engine_Hours TEXT)");
        // Reads the owner stored by signedIn; without it the owner is the empty string.
        String uuid = UUID.randomUUID().toString(), owner = SharedPrefUtil.getSetting(ctx, "OWNER ", "");
        // The insert goes through rawQuery, and moveToFirst steps the cursor so the statement
        // actually executes. The owner fills owner, source and a one-element JSON array in
        // MWEditAccess, e.g. ["owner-1"].
        db.rawQuery("INSERT INTO Vehicle (uuid, created, modified, owner, source, MWEditAccess, Name, Type, License_Plates, VIN, Offset_Ratio, Odometer_Offset) "
                + "VALUES (?, '2026-01-01', '2026-01-01', ?, ?, ?, ?, 'Truck', ?, ?, '0', '0')",
                new String[]{uuid, owner, owner, "[\"" + owner + "\"]", name, plate, vin}).moveToFirst();
        return uuid;
    }

    /** A plug-in the Bluetooth scan found, as DiscoverBluetoothDevices puts it in BlackBoxValues.bluetoothFilteredDeviceMap. */
    static IDDLBluetoothDevice found(String name, String address) {
        // getRemoteDevice needs a well-formed MAC address string such as ADDRESS in the tests.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name is set on the shadow so the device reports it when the app reads getName.
        Shadows.shadowOf(device).setName(name);
        IDDLBluetoothDevice found = new IDDLBluetoothDevice();
        found.setBluetoothDevice(device);
        return found;
    }
}
