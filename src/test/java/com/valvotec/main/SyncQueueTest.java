/*
 * Checks the sync queue reached from the logout screen. Two unsynced DriverLog rows exist, one
 * owned by the driver and one by someone else, and only the driver's own row may be listed or
 * uploaded. The first test opens the list, opens the listed row and goes back. It then syncs and
 * confirms through the server that only the driver's row arrived. The second test checks that a
 * History row shows up exactly once. synced reads a row's flag from the database.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "View Records" on the logout screen lists the driver's unsynced rows; Sync uploads them, a tap opens one, Back returns. */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

    @Rule
    public final Backend server = Backend.create();

    @Test
    public void queueListsOwnUnsyncedRowsAndSyncsThem() throws Exception {
        Context context = EldSupport.signedIn(server, null);
        // Gives the driver a US Standard 7/60 ruleset before a log record is made;
        // createDriverLogRecord returns the new row's uuid.
        HosDay.driver(context, "us_standard", "US Standard - 7/60 Rule");
        String mine = new CommonData(context).createDriverLogRecord("On Duty", "0", null);
        IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
        // A foreign unsynced row: it must stay out of the list, and the server must later answer
        // 404 for it.
        db.execSQL("INSERT INTO DriverLog (uuid, created, modified, source, owner, MWEditAccess, deleted, synced)"
                + " VALUES ('theirs', 'x', '2026-01-01T00:00:00.000Z', 'x', 'someone-else', '[]', 0, '0')");
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(context, MainFragmentActivity.class).putExtra("more", "")).setup().get();
        // Shows the logout screen, which holds the viewRecords and logout buttons.
        main.logoutScreen();
        ServerCalls.await(1, () -> true);

        // Only the driver's own row is queued; a tap opens it in the record screen.
        main.findViewById(R.id.viewRecords).performClick();
        ServerCalls.await(1, () -> true);
        assertTrue(Screens.texts(main.getWindow().getDecorView()).contains("Contents In Sync Queue"));
        ListView rows = main.findViewById(R.id.listview);
        // Exactly one row is listed, so the foreign row was filtered out.
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(Screens.texts(rows.getAdapter().getView(0, null, rows)).contains("DriverLog"));
        // The row's view is built through the adapter and clicked at position 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ServerCalls.await(1, () -> true);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LogEntryDetailFragment));

        // Back returns to the logout screen.
        main.logoutScreen();
        ServerCalls.await(1, () -> true);
        main.findViewById(R.id.viewRecords).performClick();
        ServerCalls.await(1, () -> true);
        Screens.click(main.getWindow().getDecorView(), "Back");
        ServerCalls.await(1, () -> true);
        // The logout button's label shows that the logout screen is back in view.
        assertEquals("Logout and Remove Data", ((android.widget.Button) main.findViewById(R.id.logout)).getText().toString());

        // Sync uploads the row, and the queue empties.
        main.findViewById(R.id.viewRecords).performClick();
        ServerCalls.await(1, () -> true);
        Screens.click(main.getWindow().getDecorView(), "Sync");
        // Credentials are the SOURCE setting and the account password joined by a colon, the form
        // ServerCalls.call takes.
        String auth = SharedPrefUtil.getSetting(context, "SOURCE", "") + ":" + EldSupport.PASSWORD;
        // Both must hold within the limit of 20: the row's synced column reads "1" and the list
        // has been refreshed to empty.
        assertTrue(ServerCalls.await(20, () -> "1".equals(synced(db, mine))
                && ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount() == 0));
        // Element 0 of the reply is the HTTP status as a string.
        assertEquals("200", ServerCalls.call(server.getBaseUrl(), "GET", "content/" + mine, auth, null)[0]);
        assertEquals("404", ServerCalls.call(server.getBaseUrl(), "GET", "content/theirs", auth, null)[0]);
    }

    /** An unsynced History row is queued once */
    @Test
    public void historyRowIsQueuedOnce() {
        MainFragmentActivity main = HubTest.hub("more");
        SharedPrefUtil.setSetting(main, "OWNER ", "owner-1");
        // One History row of type Ruleset, created after the owner setting is set.
        new CommonData(main).createHistoryWithType("Ruleset", 0, 0, "", "2026-03-10T06:00:00.000Z", "", "Ruleset change");
        // nonsyncscreen opens the queue list directly, without the logout screen.
        main.nonsyncscreen();
        ServerCalls.await(1, () -> true);
        ListView rows = main.findViewById(R.id.listview);
        // A count of 1 shows that the row is not listed twice.
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(Screens.texts(rows.getAdapter().getView(0, null, rows)).contains("History"));
    }

    private static String synced(IDDLDbAdapter db, String uuid) {
        try (Cursor c = db.rawQuery("SELECT synced FROM DriverLog WHERE uuid=?", new String[]{uuid})) {
            // Returns null when no DriverLog row has that uuid.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
