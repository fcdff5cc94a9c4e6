/*
 * Runs the log-in twice in one app process to check the subscription settings it stores. A new
 * account must leave all subscription keys empty and write no Telemetry row. A second account gets
 * three grants on the server. After the preferences are cleared and the process is restarted, its
 * log-in must file each grant under its own key. The Telemetry count is read straight from the
 * app's database by telemetryRows.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The log-in's subscription check finds none for a new account, and reads one the server reports. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Rule
    public final Backend server = Backend.create();

    @Test
    public void unpaidByDefaultAndGrantedOneIsRead() throws Exception {
        String base = server.getBaseUrl();
        Context context = AppStart.process(base);
        ServerCalls.createAccount(base, "free@example.com", "pw");
        ServerCalls.logIn("free@example.com", "pw");
        // All three name and end keys read back as the "" default, meaning log-in wrote nothing
        // for them.
        assertEquals("", SharedPrefUtil.getSetting(context, "Subscriptionname1", ""));
        assertEquals("", SharedPrefUtil.getSetting(context, "Subscriptionname", ""));
        assertEquals("", SharedPrefUtil.getSetting(context, "Subscriptionend", ""));
        assertEquals(0, telemetryRows(context));

        // One year ahead: 365 × 24 × 3600 × 1000 = 31,536,000,000 ms, past int range, so 365L
        // makes the product a long.
        Date end = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        ServerCalls.createAccount(base, "paid@example.com", "pw");
        server.grantSubscription("paid@example.com", "iDDL", "Credit Card", end);
        server.grantSubscription("paid@example.com", "ELD Subscription", "Credit Card", end);
        server.grantSubscription("paid@example.com", "IFTA", "Admin Portal", end);
        // Clearing IDDLPref removes the first account's stored values, so nothing read below can
        // be a leftover.
        context.getSharedPreferences("IDDLPref", 0).edit().clear().commit();
        AppStart.process(base);
        ServerCalls.logIn("paid@example.com", "pw");
        // The ELD grant lands in Subscriptionname1 and the IFTA grant in Subscriptionname with its
        // own source key, while Subscriptionsource keeps the Credit Card source.
        assertEquals("ELD Subscription", SharedPrefUtil.getSetting(context, "Subscriptionname1", ""));
        assertEquals("IFTA", SharedPrefUtil.getSetting(context, "Subscriptionname", ""));
        assertEquals("Admin Portal", SharedPrefUtil.getSetting(context, "IFTASubscriptionSource", ""));
        assertEquals("Credit Card", SharedPrefUtil.getSetting(context, "Subscriptionsource", ""));
        // The row may appear after logIn returns, so the check is retried through
        // ServerCalls.await with a limit of 5.
        assertTrue(ServerCalls.await(5, () -> telemetryRows(context) == 1)); // the "Login" event an ELD subscription records
    }

    private static int telemetryRows(Context context) {
        // COUNT(*) always yields exactly one row, so moveToFirst then getInt(0) reads the count;
        // try-with-resources closes the cursor.
        try (Cursor c = IDDLDbAdapter.getInstance(context).rawQuery("SELECT COUNT(*) FROM Telemetry", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
