/*
 * Logs a new account in, opens the host with the more extra, and shows the logout screen twice.
 * The first time nothing is unsynced and the button reads Logout. The second time follows the
 * insert of a driver row with synced '0' for the stored owner, and the button reads Logout and
 * Remove Data. Confirming in the dialog must start the log-in screen, empty the source and user
 * name settings, and leave the driver table empty.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;

import android.support.v4.app.DialogFragment;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The logout screen warns about unsynced records; logging out removes the account's data and returns to log-in. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public final Backend server = Backend.create();

    @Test
    public void logoutWarnsOfUnsyncedRecordsAndClearsData() throws Exception {
        String base = server.getBaseUrl();
        Context context = AppStart.process(base);
        ServerCalls.createAccount(base, "out@example.com", "pw");
        ServerCalls.logIn("out@example.com", "pw");
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(context, MainFragmentActivity.class).putExtra("more", "")).setup().get();

        // logoutScreen is called again after the insert, so the label reflects the data at each
        // call.
        main.logoutScreen();
        ServerCalls.await(1, () -> true);
        Button logout = main.findViewById(R.id.logout);
        assertEquals("Logout", logout.getText().toString());

        IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
        // The row's owner is the stored owner and its synced is '0'; with it present the label
        // turns into the remove-data warning.
        db.execSQL("INSERT INTO IDDLDriverInformation (uuid, created, modified, source, owner, synced) VALUES ('d1', 'x', 'x', 'x', '"
                + SharedPrefUtil.getSetting(context, "OWNER ", "") + "', '0')");
        main.logoutScreen();
        ServerCalls.await(1, () -> true);
        logout = main.findViewById(R.id.logout);
        assertEquals("Logout and Remove Data", logout.getText().toString());

        logout.performClick();
        ServerCalls.await(1, () -> true);
        // The confirmation is found by its fragment tag, and its Yes button is clicked directly.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(MainActivity.class.getName(), ServerCalls.nextScreen(main, 10).getComponent().getClassName());
        assertEquals("", SharedPrefUtil.getSetting(context, "SOURCE", ""));
        assertEquals("", SharedPrefUtil.getSetting(context, "username", ""));
        // Zero rows shows the unsynced row was removed along with the account's data.
        try (Cursor c = IDDLDbAdapter.getInstance(context).rawQuery("SELECT COUNT(*) FROM IDDLDriverInformation", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }
}
