/*
 * Covers paths for a user who has used the app before. With a saved SOURCE and PASSWORD, the
 * splash refreshes the log-in in the background, changing the stored status from pending to OK,
 * and then moves on to MainActivity. On the log-in screen, Forgot Password? opens the server's
 * ResetPassword page in a browser intent. When lastActivity1 is WELCOME, the splash reopens
 * WelcomeLogActivity, and its Cancel continues to the main hub.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash refreshes a saved log-in in the background; "Forgot Password?" opens the server's reset page; the welcome log. */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    @Rule
    public final Backend server = Backend.create();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = server.getBaseUrl();
    }

    @Test
    public void splashRefreshesTheSavedLogIn() throws Exception {
        Context context = AppStart.process(base);
        // account creates the server account and returns its source, stored as the saved log-in.
        SharedPrefUtil.setSetting(context, "SOURCE", ServerCalls.account(base, "back@example.com", "pw"));
        // The account is verified before the splash runs, so the refresh can reach OK.
        server.verify("back@example.com");
        SharedPrefUtil.setSetting(context, "PASSWORD", "pw");
        // status starts at pending, so it reads OK only after the background refresh has run.
        SharedPrefUtil.setSetting(context, "status", "pending");
        DispatureActivity splash = Robolectric.buildActivity(DispatureActivity.class).setup().get();
        assertTrue(ServerCalls.await(10, () -> "OK".equals(SharedPrefUtil.getSetting(context, "status", ""))));
        assertEquals(MainActivity.class.getName(), ServerCalls.nextScreen(splash, 5).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        AppStart.process(base);
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(login.getWindow().getDecorView(), "Forgot Password?");
        Intent browser = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) browser = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(base + "ResetPassword", browser.getDataString());
    }

    @Test
    public void splashReopensTheWelcomeLog() {
        Context context = AppStart.process(base);
        // This setting is what makes the splash reopen the welcome log.
        SharedPrefUtil.setSetting(context, "lastActivity1", "WELCOME");
        DispatureActivity splash = Robolectric.buildActivity(DispatureActivity.class).setup().get();
        Intent welcome = ServerCalls.nextScreen(splash, 5);
        assertEquals(WelcomeLogActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeLogActivity activity = Robolectric.buildActivity(WelcomeLogActivity.class, welcome).setup().get();
        Screens.click(activity.getWindow().getDecorView(), "Cancel");
        assertEquals(MainFragmentActivity.class.getName(), ServerCalls.nextScreen(activity, 1).getComponent().getClassName());
    }
}
