package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * After sign-up the loader seeds the driver record and synchronizes it up; a record made on another device
 * comes down; a record changed on both sides (409) is merged and sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final Backend server = Backend.create();
    private String base;
    private IDDLDbAdapter db;

    @Before
    public void setUp() throws Exception {
        base = server.getBaseUrl();
    }

    @Test
    public void uploadsDownloadsAndMergesConflicts() throws Exception {
        Context context = AppStart.process(base);
        db = IDDLDbAdapter.getInstance(context);
        Intent loaderIntent = ServerCalls.nextScreen(ServerCalls.signUp("sync@example.com", "pw1"), 20);
        String driver = loaderIntent.getStringExtra("UUID");
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class, loaderIntent).setup().get();
        assertEquals(SignUpVerify.class.getName(), ServerCalls.nextScreen(loader, 10).getComponent().getClassName()); // the new account is pending
        String auth = ServerCalls.source(base, "sync@example.com", "pw1") + ":pw1";

        // Up: the driver record made by the sign-up reaches the server, with the time zone and ruleset the loader seeded.
        assertTrue(ServerCalls.await(20, () -> {
            SynchronizationComponent.getInstance(context).startSynchronization();
            return "1".equals(value(driver, "synced")) && attribute(auth, driver, "Default Ruleset").equals("US Standard - 7/60 Rule");
        }));
        JsonObject onServer = record(auth, driver);
        assertEquals("Ann Driver", onServer.getAsJsonObject("Name").get("value").getAsString());
        assertEquals(onServer.get("_rev").getAsString(), value(driver, "rev"));

        // Down: a contact made on another device arrives while the app is in view.
        GlobalData.appvisibility = 1;
        String contact = UUID.randomUUID().toString();
        ServerCalls.putRecord(base, auth, contact, "Contact", null, "Name", "From the office");
        assertTrue(ServerCalls.await(20, () -> {
            SynchronizationComponent.getInstance(context).startSynchronization();
            return "From the office".equals(value(contact, "Name", "Contact"));
        }));
        // An apostrophe in a downloaded value is stored once.
        String quoted = UUID.randomUUID().toString();
        ServerCalls.putRecord(base, auth, quoted, "Contact", null, "Name", "O'Brien's office");
        assertTrue(ServerCalls.await(20, () -> {
            SynchronizationComponent.getInstance(context).startSynchronization();
            return value(quoted, "Name", "Contact") != null;
        }));
        assertEquals("O'Brien's office", value(quoted, "Name", "Contact"));
        // A History record of the last half hour shows the ELD as enabled.
        ServerCalls.putRecord(base, auth, UUID.randomUUID().toString(), "History", null, "Time",
                new DateTime(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        assertTrue(ServerCalls.await(20, () -> {
            SynchronizationComponent.getInstance(context).startSynchronization();
            return "ELD Enabled".equals(SharedPrefUtil.getSetting(context, "ELD_Text", ""));
        }));

        // Conflict: the office renames the driver while the app edits the phone number; the app merges and sends again.
        ServerCalls.putRecord(base, auth, driver, "IDDLDriverInformation", onServer.get("_rev").getAsString(), "Name", "Office Name");
        db.execSQL("UPDATE IDDLDriverInformation SET Phone_Number='999', synced='0' WHERE uuid='" + driver + "'");
        assertTrue(ServerCalls.await(20, () -> {
            SynchronizationComponent.getInstance(context).startSynchronization();
            return "1".equals(value(driver, "synced"));
        }));
        JsonObject merged = record(auth, driver);
        assertTrue(merged.get("_rev").getAsString(), merged.get("_rev").getAsString().startsWith("3-"));
        assertEquals(merged.get("_rev").getAsString(), value(driver, "rev"));
    }

    private JsonObject record(String auth, String id) throws Exception {
        String[] reply = ServerCalls.call(base, "GET", "content/" + id, auth, null);
        assertEquals(reply[1], "200", reply[0]);
        return JsonParser.parseString(reply[1]).getAsJsonObject();
    }

    private String attribute(String auth, String id, String name) {
        try {
            JsonObject o = record(auth, id);
            return o.has(name) ? o.getAsJsonObject(name).get("value").getAsString() : "";
        } catch (Exception | AssertionError e) {
            return "";
        }
    }

    private String value(String uuid, String column) {
        return value(uuid, column, "IDDLDriverInformation");
    }

    private String value(String uuid, String column, String table) {
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE uuid=?", new String[]{uuid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
