/*
 * Creates an account on a local Backend before each test, then works the log-in screen's fields
 * step by step. A malformed email and a missing password are refused with field errors. A wrong
 * password produces a toast once the server answers. The good password starts the loader, after
 * which settings must hold the source id, the owner the server reports for it, the user name and
 * the pending status.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The log-in screen checks its fields, refuses a wrong password and logs a good account in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final Backend server = Backend.create();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = server.getBaseUrl();
        ServerCalls.createAccount(base, "driver@example.com", "secret1");
    }

    @Test
    public void logsInOnlyWithGoodCredentials() throws Exception {
        // AppStart.process points the app at the local server and returns the context whose
        // settings are checked at the end.
        Context context = AppStart.process(base);
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        email.setText("driver.example.com");
        login.findViewById(R.id.login).performClick();
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals(login.getText(R.string.emailristriction).toString(), String.valueOf(email.getError()));

        email.setText("driver@example.com");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getText(R.string.password_required).toString(), String.valueOf(password.getError()));

        password.setText("wrong");
        login.findViewById(R.id.login).performClick();
        // The refusal arrives asynchronously from the server, so the toast is polled for up to 10.
        assertTrue(ServerCalls.await(10, () -> "Invalid email address or password".equals(ShadowToast.getTextOfLatestToast())));

        password.setText("secret1");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainLoaderActivity.class.getName(), ServerCalls.nextScreen(login, 20).getComponent().getClassName());
        String source = SharedPrefUtil.getSetting(context, "SOURCE", "");
        // The owner is fetched with the stored source as user name, so this also checks that
        // SOURCE holds a working credential.
        String owner = ServerCalls.call(base, "GET", "owner", source + ":secret1", null)[1];
        // This settings key ends with a space.
        assertEquals(owner, SharedPrefUtil.getSetting(context, "OWNER ", ""));
        assertEquals("driver@example.com", SharedPrefUtil.getSetting(context, "username", ""));
        assertEquals("pending", SharedPrefUtil.getSetting(context, "status", "")); // a new account, not verified yet
    }
}
