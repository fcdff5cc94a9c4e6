/*
 * Runs against a local Backend rule. An account is created and verified, and the server receives
 * one driver record, 35 contacts, and one more contact sent with deleted as the string "0". The
 * loader activity is then started with the log-in intent. Its next screen must be the driver
 * signature for that driver, and SQLite must end with all 36 contacts. The contact count is polled
 * because contacts may still be arriving after the loader has routed on.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.valvotec.util.IDDLDbAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** After log-in the loader pulls the account's records page by page into SQLite and routes on. */
@RunWith(RobolectricTestRunner.class)
public class LoadAfterLoginTest {

    @Rule
    public final Backend server = Backend.create();

    @Test
    public void loadsRecordsThenAsksForTheSignature() throws Exception {
        String base = server.getBaseUrl();
        Context context = AppStart.process(base);
        // The returned account id joined with the password forms the credential used for the
        // record puts below.
        String auth = ServerCalls.account(base, "load@example.com", "pw") + ":pw";
        server.verify("load@example.com");
        String driver = UUID.randomUUID().toString();
        ServerCalls.putRecord(base, auth, driver, "IDDLDriverInformation", null, "Name", "Lee Load", "Email", "load@example.com");
        // 35 generated contacts plus the raw one below give the 36 expected later.
        for (int i = 0; i < 35; i++) ServerCalls.putRecord(base, auth, UUID.randomUUID().toString(), "Contact", null, "Name", "C" + i);
        // A record whose deleted flag comes as the string "0" is kept like any other.
        String kept = UUID.randomUUID().toString();
        // Posted as raw JSON so that the deleted field can be given as a string.
        ServerCalls.call(base, "POST", "content/" + kept, auth, "{\"contentClass\":\"Contact\",\"deleted\":\"0\",\"Name\":"
                + "{\"attributeName\":\"Name\",\"type\":\"STRING\",\"extendedTypeName\":\"Text\",\"position\":1,\"value\":\"Kept\"}}");

        Intent loader = ServerCalls.logIn("load@example.com", "pw");
        MainLoaderActivity activity = Robolectric.buildActivity(MainLoaderActivity.class, loader).setup().get();
        // nextScreen is given 60 as its wait for the intent the loader starts.
        Intent next = ServerCalls.nextScreen(activity, 60);
        assertEquals(DriverSignatureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(driver, next.getStringExtra("UUID"));
        IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
        try (Cursor c = db.rawQuery("SELECT Name, synced FROM IDDLDriverInformation WHERE uuid=?", new String[]{driver})) {
            assertTrue(c.moveToFirst());
            assertEquals("Lee Load", c.getString(0));
        }
        // Polls for up to 10, since contacts may still be loading after the signature screen was
        // started; any query error, such as a table not yet created, counts as not yet.
        assertTrue(ServerCalls.await(10, () -> {
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM Contact", null)) {
                return c.moveToFirst() && c.getInt(0) == 36;
            } catch (Exception e) {
                return false;
            }
        }));
        try (Cursor c = db.rawQuery("SELECT Name FROM Contact WHERE uuid=?", new String[]{kept})) {
            assertTrue(c.moveToFirst());
            assertEquals("Kept", c.getString(0));
        }
    }
}
