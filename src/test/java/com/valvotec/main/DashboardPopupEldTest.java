/*
 * Robolectric tests that sign in against the Backend rule's server, set the ELD setting and a
 * subscription source, then open the log screen's dashboard popup and read its ELD button. Each
 * check builds a new MainFragmentActivity, so settings changed between checks are read again.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard popup shows the ELD button only for a connected ELD bought through an admin portal source. */
@RunWith(RobolectricTestRunner.class)
public class DashboardPopupEldTest {

    @Rule
    public final Backend server = Backend.create();

    @Test
    public void eldButtonShowsForAnAdminPortalEldThatIsOn() throws Exception {
        Context ctx = EldSupport.signedIn(server, null);
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        SharedPrefUtil.setSetting(ctx, "ELD", "true");
        // The ELD subscription is granted with the Admin Portal source, which is the case where
        // the button must show.
        EldSupport.subscribe(server, ctx, EldSupport.EMAIL, "ELD", "Admin Portal", 30);
        Button eld = eldButton();
        assertEquals(View.VISIBLE, eld.getVisibility());
        assertEquals("ELD", eld.getText().toString());

        // Only the setting changes here. A freshly built host then hides the button even though
        // the subscription still stands.
        SharedPrefUtil.setSetting(ctx, "ELD", "false");
        assertEquals("the ELD is off", View.GONE, eldButton().getVisibility());
    }

    @Test
    public void noEldButtonForACardPaidEld() throws Exception {
        Context ctx = EldSupport.signedIn(server, "ELD"); // bought by credit card
        HosDay.driver(ctx, "us_standard", "US Standard - 7/60 Rule");
        SharedPrefUtil.setSetting(ctx, "ELD", "true");
        // subscribe is never called with the Admin Portal source here, so the button stays gone
        // although ELD is on.
        assertEquals(View.GONE, eldButton().getVisibility());
    }

    /** The popup as the log screen's dashboard button opens it (MainFragmentActivity.getDashboardPopup). */
    private static Button eldButton() {
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)).setup().get();
        // Idling runs the work posted during activity setup before the popup is requested.
        shadowOf(Looper.getMainLooper()).idle();
        host.getDashboardPopup();
        // The second idle lets the popup's fragment transaction run, so that it can be found by
        // the "dialog" tag.
        shadowOf(Looper.getMainLooper()).idle();
        DashboardPopup popup = (DashboardPopup) host.getSupportFragmentManager().findFragmentByTag("dialog");
        // The button is looked up in the popup's own view, not in the host's layout.
        return popup.getView().findViewById(R.id.eldbtn);
    }
}
