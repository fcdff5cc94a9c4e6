/*
 * Opens the Reports tab under different subscription states and checks what it does. A trial shows
 * a countdown banner and a signature prompt, and tapping the banner opens the server's
 * subscriptions page. An expired subscription starts SubscribeActivity and hides the ELD and
 * variance rows. An ELD-only account with no home terminal is asked to complete its driver
 * information. Because the tab's subscription check completes asynchronously, results are polled
 * with ReportsSupport.await. The last test walks several tab screens and checks that each one's
 * Logs button returns to the dashboard.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The Reports tab, its subscription banner and redirect and its "No Signature" prompt; it and the More tab's screens show the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTabTest {
    /**
     * One day in milliseconds, 86,400,000; the L suffix keeps products such as 10 * DAY in long
     * arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
        ReportsSupport.signIn(context, server.getBaseUrl(), "jane@example.com");
        ReportsSupport.addDriver(context, "Jane Roadie");
    }

    /**
     * Unlike hub in ReportTypesTest, this does not idle the looper, so callers wait for
     * asynchronous results themselves.
     */
    MainFragmentActivity openReports() {
        Intent toReports = new Intent(context, MainFragmentActivity.class).putExtra("more", "reports");
        return Robolectric.buildActivity(MainFragmentActivity.class, toReports).setup().get();
    }

    @Test
    public void trialShowsBannerToSubscribeAndAsksForSignature() throws Exception {
        // The trial expires ten days from now, to the millisecond.
        server.grantSubscription("jane@example.com", "iDDL", "Account Verification", new Date(System.currentTimeMillis() + 10 * DAY));
        // call returns an array whose element 1 is the response body, here the owner id, fetched
        // with the SOURCE and password as credentials.
        String owner = ServerCalls.call(server.getBaseUrl(), "GET", "owner", SharedPrefUtil.getSetting(context, "SOURCE", "") + ":pw1", null)[1];
        IDDLDbAdapter.getInstance(context).open().getWritableDatabase().execSQL("UPDATE IDDLDriverInformation SET owner = ?", new Object[]{owner}); // the account's own driver row
        MainFragmentActivity host = openReports();
        View banner = host.findViewById(R.id.subsbutton);
        assertTrue("no banner", ReportsSupport.await(() -> banner.getVisibility() == View.VISIBLE));
        String text = ((TextView) host.findViewById(R.id.subtitlesubscrib)).getText().toString();
        // Either 9 or 10 is accepted, because the expiry is not a whole number of days from when
        // the banner is computed.
        assertTrue(text, text.matches("Lose access to reports and rule sets in (9|10) days"));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull("no signature prompt", prompt);
        // The driver row written by addDriver has no signature, which is what is expected to raise
        // this prompt on opening.
        assertNotNull(ReportsSupport.byText(prompt.getWindow().getDecorView(), "No Signature"));

        banner.performClick();
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL is the base URL plus Subscriptions, with the owner id from the server and
        // appName=IDDL.
        assertEquals(server.getBaseUrl() + "Subscriptions?uuid=" + owner + "&appName=IDDL", browser.getDataString());
        // Following the link must return a page listing the trial granted above.
        assertTrue(ServerCalls.call(browser.getDataString(), "GET", "", null, null)[1].contains("<li>iDDL (Account Verification) until "));
    }

    @Test
    public void expiredSubscriptionRedirectsToSubscribeAndHidesEldReports() {
        server.grantSubscription("jane@example.com", "iDDL", "Admin Portal", new Date(System.currentTimeMillis() - 3 * DAY));
        MainFragmentActivity host = openReports();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent it popped, because a captured
        // local must be effectively final.
        assertTrue("no redirect", ReportsSupport.await(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null));
        assertEquals(SubscribeActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Reports", next[0].getStringExtra("ActivitySubs"));
        assertEquals("owner-1", next[0].getStringExtra("driverId"));
        assertEquals(View.GONE, host.findViewById(R.id.eldDotReportLayout).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.varianceReport).getVisibility());
    }

    @Test
    public void eldOnlySubscriberWithoutHomeTerminalIsAskedToCompleteDriverInfo() {
        EldSupport.subscribe(server, context, "jane@example.com", "ELD", "Admin Portal", 10);
        // An empty Home_Terminal is the missing field that should bring up the Incomplete
        // Information prompt.
        IDDLDbAdapter.getInstance(context).execSQL("UPDATE IDDLDriverInformation SET Home_Terminal = ''");
        openReports();
        assertTrue("no incomplete-information prompt", ReportsSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && ReportsSupport.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Incomplete Information") != null));
    }

    @Test
    public void tabScreensShowTheTabBarWhoseLogsGoesToTheDashboard() {
        MainFragmentActivity a = openReports();
        // Each entry opens one screen through the activity's own methods, so the loop covers the
        // tab screens and several More-tab screens.
        Runnable[] screens = {() -> a.getReports(null), a::getHelp, () -> a.getHelpList("Hours Summary and Alerts"), a::logoutScreen,
                () -> a.openELDTab(null), a::getIFTA_DistanceSum};
        for (Runnable open : screens) {
            open.run();
            shadowOf(Looper.getMainLooper()).idle();
            String screen = HubTest.shown(a).getClass().getSimpleName();
            View logs = HubTest.shown(a).getView().findViewById(R.id.logmenu);
            assertTrue(screen + " shows no tab bar", logs != null && logs.isShown());
            RecordTest.click(a, R.id.logmenu);
            // The screen's simple name is the assertion message, so a failure names the screen
            // whose Logs button went elsewhere.
            assertEquals(screen, DashBoardFragment.class, HubTest.shown(a).getClass());
        }
    }
}
