/*
 * Starts each test with a signed-in driver whose server reports no subscription, then opens
 * SubscribeActivity the way different callers do. The Reports caller passes the id as "driverId"
 * and the dashboard caller passes it as "uuid". Either way, the subscribe button must launch an
 * ACTION_VIEW intent for the server's Subscriptions page carrying that id. The second test grants
 * a subscription first and expects no warning and a hidden button.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Subscribe page, as the Reports banner thread and the dashboard open it, and as the host's fragment. */
@RunWith(RobolectricTestRunner.class)
public class SubscribePageTest {

    /**
     * Each test gets its own server; setUp signs in against it.
     */
    @Rule
    public final Backend server = Backend.create();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so both tests start from the same unpaid state, and the paid
        // test upgrades it itself.
        context = EldSupport.signedIn(server, null); // the server reports no subscription: unpaid
    }

    @Test
    public void unpaidDriverIsWarnedAndSubscribeOpensTheServersPage() {
        Intent fromReports = new Intent(context, SubscribeActivity.class).putExtra("ActivitySubs", "Reports").putExtra("driverId", "owner-7");
        SubscribeActivity page = Robolectric.buildActivity(SubscribeActivity.class, fromReports).setup().get();
        // The collected dialog texts are the failure message, so a wrong dialog shows what was
        // actually on screen.
        assertTrue(Screens.dialogTexts().toString(), Screens.dialogTexts().contains("Incomplete Info"));
        page.findViewById(R.id.subcrip).performClick();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL joins the server base, the id passed as "driverId" and appName=IDDL, for example
        // base + "Subscriptions?uuid=owner-7&appName=IDDL".
        assertEquals(server.getBaseUrl() + "Subscriptions?uuid=owner-7&appName=IDDL", browser.getDataString());
        // The page finishes itself once it has handed the URL to the browser.
        assertTrue(page.isFinishing());

        // The dashboard's caller puts "uuid" and gets no warning; its back button closes the page.
        ShadowDialog.reset();
        Intent fromDashboard = new Intent(context, SubscribeActivity.class).putExtra("ActivitySubs", "Dashboard").putExtra("uuid", "owner-8");
        SubscribeActivity dash = Robolectric.buildActivity(SubscribeActivity.class, fromDashboard).setup().get();
        assertFalse(Screens.dialogTexts().contains("Incomplete Info"));
        dash.findViewById(R.id.subcrip).performClick();
        assertEquals(server.getBaseUrl() + "Subscriptions?uuid=owner-8&appName=IDDL", shadowOf(dash).getNextStartedActivity().getDataString());

        // The host's subscription fragment opens the same page.
        ReportsSupport.addDriver(context, "Sam Sub");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        host.getSubcribe("owner-9", "Reports");
        // getSubcribe shows its page through the main looper, so the looper is idled before the
        // dialog and the button are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.dialogTexts().contains("Incomplete Info"));
        host.findViewById(R.id.subcrip).performClick();
        assertEquals(server.getBaseUrl() + "Subscriptions?uuid=owner-9&appName=IDDL", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void paidDriverIsNotWarnedAndFreeServiceDriversHaveNoButton() {
        // Grants a subscription named iDDL with the source "Account Verification FS"; the next
        // line shows that the app stored an end date.
        EldSupport.subscribe(server, context, EldSupport.EMAIL, "iDDL", "Account Verification FS", 1);
        assertFalse(SharedPrefUtil.getSetting(context, "Subscriptionend", "").isEmpty());
        Intent fromReports = new Intent(context, SubscribeActivity.class).putExtra("ActivitySubs", "Reports").putExtra("driverId", "o");
        SubscribeActivity page = Robolectric.buildActivity(SubscribeActivity.class, fromReports).setup().get();
        assertFalse(Screens.dialogTexts().contains("Incomplete Info"));
        // With that source the button is GONE rather than disabled, so nothing can be clicked.
        assertEquals(View.GONE, page.findViewById(R.id.subcrip).getVisibility());
    }
}
