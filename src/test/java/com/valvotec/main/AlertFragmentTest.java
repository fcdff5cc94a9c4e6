/*
 * Starts the main activity, hands it one alert, and checks that the alert list shows its date and
 * name. It then clicks the row and checks that the description view shows the alert's title and
 * text. The main looper is idled after each step, because the activity does this work through
 * posted UI tasks.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.Alert;
import com.valvotec.util.SharedPrefUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The alert list the summary's Alerts button opens, and an alert's description. */
@RunWith(RobolectricTestRunner.class)
public class AlertFragmentTest {

    @Test
    public void alertListOpensTheDescription() {
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The zone setting makes dates display in HosDay.ZONE, the same zone as the alert's time.
        SharedPrefUtil.setSetting(host, "ZoneID", HosDay.ZONE);
        ArrayList<Alert> alerts = new ArrayList<>();
        alerts.add(new Alert("Over Driving Rule", "Your Driving Time is more than 11 hours.",
                new DateTime(2026, 5, 4, 0, 0, DateTimeZone.forID(HosDay.ZONE)), "Alert"));
        host.getAlerts(alerts);
        // The main looper is idled to run the UI work that getAlerts posted.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup list = host.findViewById(R.id.alertcontainer);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("05/04", ((TextView) row.findViewById(R.id.ruledate)).getText().toString());
        assertEquals("Over Driving Rule", ((TextView) row.findViewById(R.id.ruletype)).getText().toString());
        // Clicking the row's alert field opens the description; the main looper is idled again
        // before checking it.
        row.findViewById(R.id.fieldalert).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Over Driving Rule", ((TextView) host.findViewById(R.id.alerttitle)).getText().toString());
        assertEquals("Your Driving Time is more than 11 hours.", ((TextView) host.findViewById(R.id.alertdiscription)).getText().toString());
    }
}
