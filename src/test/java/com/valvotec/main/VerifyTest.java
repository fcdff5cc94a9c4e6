/*
 * Walks sign-up through verification against the test backend. A pending account lands on
 * SignUpVerify: Sync moves on once a subscription is granted, and Edit opens the sign-up form in
 * edit mode. A self-registered sign-up skips the verification screen. Each test first points the
 * app at this backend, then builds each activity from the intent ServerCalls.nextScreen captured
 * from the one before. verifyScreen holds the shared sign-up steps and asserts that the pending
 * account reaches SignUpVerify.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** A pending driver sees the details sent for verification, and "Sync" moves on once the account is verified; "Edit" changes them; self-registration. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    @Rule
    public final Backend server = Backend.create();

    @Test
    public void pendingDriverSyncsOnceVerified() {
        // AppStart.process points the app at this test's backend and returns its context, so it
        // must run before any sign-up.
        Context context = AppStart.process(server.getBaseUrl());
        SignUpVerify verify = verifyScreen("verify@example.com");
        // The driver's uuid arrives in the verify intent and must be the same uuid handed on after
        // the sync.
        String driver = verify.getIntent().getStringExtra("UUID");
        String details = ((TextView) verify.findViewById(R.id.driverDetailtv)).getText().toString();
        assertTrue(details, details.contains("Ann Driver") && details.contains("5551234"));
        assertEquals(View.VISIBLE, verify.findViewById(R.id.btnSync).getVisibility());

        // 86_400_000 ms is one day. The subscription granted here is what Sync then finds.
        server.grantSubscription("verify@example.com", "iDDL", "Admin Portal", new Date(System.currentTimeMillis() + 86_400_000L));
        verify.findViewById(R.id.btnSync).performClick();
        // Sync makes a server round trip, so the next screen is awaited for up to 20.
        Intent next = ServerCalls.nextScreen(verify, 20);
        assertEquals(DriverSignatureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(driver, next.getStringExtra("UUID"));
        // The stored status becomes "OK" after the successful sync.
        assertEquals("OK", SharedPrefUtil.getSetting(context, "status", ""));
    }

    @Test
    public void editFromVerificationUpdatesTheDriver() {
        Context context = AppStart.process(server.getBaseUrl());
        SignUpVerify verify = verifyScreen("edit@example.com");
        String driver = verify.getIntent().getStringExtra("UUID");
        SharedPrefUtil.setSetting(context, "status", "OK");
        verify.findViewById(R.id.btnEdit).performClick();
        Intent edit = ServerCalls.nextScreen(verify, 1);
        // With the "editInfo" action, the sign-up form's continue button reads "Save".
        assertEquals("editInfo", edit.getStringExtra("action"));
        SignUp2Activity form = Robolectric.buildActivity(SignUp2Activity.class, edit).setup().get();
        assertEquals("Save", ((TextView) form.findViewById(R.id.cont2)).getText().toString());
        ((TextView) form.findViewById(R.id.firstname)).setText("Bea");
        ((TextView) form.findViewById(R.id.lastname)).setText("Driver");
        ((TextView) form.findViewById(R.id.phone)).setText("5550000");
        form.findViewById(R.id.cont2).performClick();
        assertEquals(DriverSignatureActivity.class.getName(), ServerCalls.nextScreen(form, 10).getComponent().getClassName());
        // The local IDDLDriverInformation row for this uuid must now hold the first and last name
        // joined by a space, and the new phone number.
        try (Cursor c = IDDLDbAdapter.getInstance(context).rawQuery(
                "SELECT Name, Phone_Number FROM IDDLDriverInformation WHERE uuid=?", new String[]{driver})) {
            assertTrue(c.moveToFirst());
            assertEquals("Bea Driver", c.getString(0));
            assertEquals("5550000", c.getString(1));
        }
    }

    @Test
    public void selfRegistrationActivatesThePendingDriver() {
        Context context = AppStart.process(server.getBaseUrl());
        // SelfRegister is added to the loader's intent, and the subscription is granted before the
        // loader is built, so the pending account goes on to the signature screen.
        Intent loader = ServerCalls.nextScreen(ServerCalls.signUp("self@example.com", "pw1"), 20).putExtra("SelfRegister", true);
        // 30 × 86_400_000 ms is thirty days.
        server.grantSubscription("self@example.com", "iDDL", "Account Verification", new Date(System.currentTimeMillis() + 30 * 86_400_000L));
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class, loader).setup().get();
        assertEquals(DriverSignatureActivity.class.getName(), ServerCalls.nextScreen(activity, 20).getComponent().getClassName());
        assertEquals("OK", SharedPrefUtil.getSetting(context, "status", ""));
    }

    /** Signs up; the account is pending, so the loader opens the verification screen. */
    private static SignUpVerify verifyScreen(String email) {
        // Signing up leads to the loader. Building the loader runs the account check that sends a
        // pending account to SignUpVerify.
        Intent loader = ServerCalls.nextScreen(ServerCalls.signUp(email, "pw1"), 20);
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class, loader).setup().get();
        Intent verify = ServerCalls.nextScreen(activity, 10);
        assertEquals(SignUpVerify.class.getName(), verify.getComponent().getClassName());
        return Robolectric.buildActivity(SignUpVerify.class, verify).setup().get();
    }
}
