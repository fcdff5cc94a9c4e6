/*
 * Runs the three sign-up steps and the signature step against a backend rule, each test starting
 * the app process on the rule's base url. Step one must flag mismatched email and password fields
 * and ask for a permission before passing its values to step two. Step two must create the server
 * account and an unsynced driver row, and must refuse an email already in use. Step three must
 * flag a missing carrier and store the carrier's addresses. Signing must then open the main screen
 * with the loader's settings and the alerts worker started.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sign-up's first step checks its fields and passes them on; the second creates the account; the carrier step stores the carrier, and signing then opens the main screen as the loader does. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Rule
    public final Backend server = Backend.create();
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each test gets the rule's base url so AppStart and ServerCalls use the same backend.
        base = server.getBaseUrl();
    }

    @Test
    public void firstStepChecksAndPassesOn() {
        AppStart.process(base);
        SignUp1Activity step1 = Robolectric.buildActivity(SignUp1Activity.class).setup().get();
        EditText email = step1.findViewById(R.id.emailAddress), remail = step1.findViewById(R.id.retypeemail);
        EditText pass = step1.findViewById(R.id.password), cpass = step1.findViewById(R.id.confirmpassword);
        email.setText("new@example.com");
        remail.setText("other@example.com");
        step1.findViewById(R.id.conti1).performClick();
        // The email mismatch is checked first and shown as the retyped field's error.
        assertEquals(step1.getText(R.string.emailnotmatch).toString(), String.valueOf(remail.getError()));
        remail.setText("new@example.com");
        pass.setText("pw1");
        cpass.setText("pw2");
        step1.findViewById(R.id.conti1).performClick();
        // With the emails matching, the password mismatch is shown on the confirm field.
        assertEquals(step1.getText(R.string.match_pass).toString(), String.valueOf(cpass.getError()));
        cpass.setText("pw1");
        step1.findViewById(R.id.conti1).performClick();
        // With valid fields a permission dialog comes first; the screen only opens after "Grant
        // Permission" is clicked.
        assertTrue(Screens.dialogTexts().contains("Permission Request"));
        Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Grant Permission");
        // A one-second wait is enough here, since step one opens step two without calling the
        // backend.
        Intent next = ServerCalls.nextScreen(step1, 1);
        assertEquals(SignUp2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("signUp", next.getStringExtra("action"));
        assertEquals("new@example.com", next.getStringExtra("emailAddress"));
        assertEquals("pw1", next.getStringExtra("password"));
    }

    @Test
    public void secondStepCreatesTheAccountAndTheDriverRecord() throws Exception {
        Context context = AppStart.process(base);
        SignUp2Activity step2 = ServerCalls.signUp("new@example.com", "pw1");
        Intent next = ServerCalls.nextScreen(step2, 20);
        assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
        // The account exists on the server: logging in as another device returns a 36-character
        // uuid-shaped source.
        assertTrue(ServerCalls.source(base, "new@example.com", "pw1").matches("[0-9a-f-]{36}"));
        try (Cursor c = IDDLDbAdapter.getInstance(context).rawQuery(
                "SELECT Email, Name, Phone_Number, synced FROM IDDLDriverInformation WHERE uuid=?", new String[]{next.getStringExtra("UUID")})) {
            assertTrue(c.moveToFirst());
            assertEquals("new@example.com", c.getString(0));
            assertEquals("Ann Driver", c.getString(1));
            assertEquals("5551234", c.getString(2));
            // synced "0" marks the row as not yet sent to the server.
            assertEquals("0", c.getString(3));
        }
    }

    @Test
    public void duplicateEmailIsRefused() throws Exception {
        AppStart.process(base);
        // The account is made first with another password, so step two hits the duplicate email.
        ServerCalls.createAccount(base, "new@example.com", "pw0");
        ServerCalls.signUp("new@example.com", "pw1");
        // The refusal is a dialog titled "Duplicate Account" with the message checked below; the
        // wait covers the backend call.
        assertTrue(ServerCalls.await(20, () -> Screens.dialogTexts().contains("Duplicate Account")));
        assertTrue(Screens.dialogTexts().contains("Email address already exists."));
    }

    @Test
    public void carrierStepChecksAndStoresTheCarrier() throws Exception {
        Context context = AppStart.process(base);
        // Step two is run for real so that a driver row exists for step three to update.
        String driver = ServerCalls.nextScreen(ServerCalls.signUp("carrier@example.com", "pw1"), 20).getStringExtra("UUID");
        SignUp3Activity step3 = Robolectric.buildActivity(SignUp3Activity.class,
                new Intent(context, SignUp3Activity.class).putExtra("UUID", driver)).setup().get();
        EditText carrier = step3.findViewById(R.id.carriername);
        step3.findViewById(R.id.cont3).performClick();
        // With the carrier empty, sending sets the car_req error on that field and does not move
        // on.
        assertEquals(step3.getText(R.string.car_req).toString(), String.valueOf(carrier.getError()));
        carrier.setText("Acme Haulage");
        ((EditText) step3.findViewById(R.id.mainoffice)).setText("1 Main St");
        ((EditText) step3.findViewById(R.id.terminaladdress)).setText("2 Yard Rd");
        step3.findViewById(R.id.cont3).performClick();
        // Only once the carrier is set does step three open the signature screen.
        Intent toSign = ServerCalls.nextScreen(step3, 10);
        assertEquals(DriverSignatureActivity.class.getName(), toSign.getComponent().getClassName());
        try (Cursor c = IDDLDbAdapter.getInstance(context).rawQuery(
                "SELECT Carrier, Main_Office_Address, Home_Terminal, synced FROM IDDLDriverInformation WHERE uuid=?", new String[]{driver})) {
            assertTrue(c.moveToFirst());
            assertEquals("Acme Haulage", c.getString(0));
            assertEquals("1 Main St", c.getString(1));
            assertEquals("2 Yard Rd", c.getString(2));
            assertEquals("0", c.getString(3));
        }

        // Signing opens the main screen as the loader does: alert dialogs on, the chart's date, the alerts worker.
        assertEquals(MainFragmentActivity.class.getName(), ServerCalls.nextScreen(ReportFlowsTest.sign(toSign), 1).getComponent().getClassName());
        // After signing, alert dialogs are on and pagedates holds a date in the form 2024-01-31.
        assertEquals("true", SharedPrefUtil.getSetting(context, "ShowAlertDialogs", ""));
        assertTrue(SharedPrefUtil.getSetting(context, "pagedates", "").matches("\\d{4}-\\d\\d-\\d\\d"));
        // The alerts worker may start after the screen opens, so this waits for it for up to 10 s.
        assertTrue(ServerCalls.await(10, AlertsCalculationService::isWorkerRunning));
    }
}
