/*
 * Robolectric tests that build the odometer, VIN and work-mode activities, click their buttons and
 * read field errors, isFinishing, settings and the application's recorded broadcasts. A refused
 * value must leave the activity open. An accepted one finishes it and broadcasts the command,
 * which last() finds among the sent intents.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** Odometer update and VIN update / work mode: the dialogs a plug-in session opens. */
@RunWith(RobolectricTestRunner.class)
public class EldDialogsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shared BlackBoxValues is reset so that a VIN or box type set by an earlier test does
        // not carry over.
        BlackBoxValues.INSTANCE.resetAllValues(app);
    }

    @Test
    public void odometerUpdateRefusesEmptyAndTooLargeThenSendsCommandO() {
        BlackBoxValues.INSTANCE.boxType = "ULBotech";
        Intent start = new Intent(app, UpdateODBII_OdometerActivity.class)
                .putExtra("Odometer", "1234.5").putExtra("Unit", "Mi").putExtra("OffsetCapture", "Manual");
        UpdateODBII_OdometerActivity a = Robolectric.buildActivity(UpdateODBII_OdometerActivity.class, start).setup().get();
        EditText odometer = a.findViewById(R.id.odometerValue);
        // The odometer 1234.5 passed at start is shown with two decimals, as 1234.50.
        assertEquals("1234.50", odometer.getText().toString());
        Button send = a.findViewById(R.id.sentButton);
        odometer.setText("");
        send.performClick();
        assertEquals("Please enter odometer value", String.valueOf(odometer.getError()));
        // 1677722 is refused and 1677721 accepted, so 1677721 is the largest value the dialog
        // sends.
        odometer.setText("1677722");
        send.performClick();
        assertEquals("Invalid odometer value", String.valueOf(odometer.getError()));
        // Clearing the error first makes sure the next message comes from this click.
        odometer.setError(null);
        odometer.setText("."); // a lone dot passes the field's filter
        send.performClick();
        assertEquals("Invalid odometer value", String.valueOf(odometer.getError()));
        // None of the refused values finished the activity.
        assertFalse(a.isFinishing());
        odometer.setText("1677721");
        send.performClick();
        assertTrue(a.isFinishing());
        Intent sent = last("Command_O_Sender");
        // The sent odometer is formatted with two decimals, so 1677721 becomes 1677721.00. The
        // unit and offset-capture extras passed at start go along with it.
        assertEquals("1677721.00", sent.getStringExtra("Odometer"));
        assertEquals("Mi", sent.getStringExtra("OdometerUnit"));
        assertEquals("Manual", sent.getStringExtra("OffsetCapture"));
    }

    @Test
    public void vinUpdateRefusesEmptyAndInvalidThenLocksVin() {
        UpdateBB_VinActivity a = Robolectric.buildActivity(UpdateBB_VinActivity.class).setup().get();
        EditText vin = a.findViewById(R.id.vinValue);
        Button update = a.findViewById(R.id.btnUpdateVIN);
        update.performClick();
        assertEquals("Please enter VIN value", String.valueOf(vin.getError()));
        String invalid = a.getString(R.string.invalid_vin_msg);
        // The first VIN has 16 characters and the second contains the letter O, and both must show
        // invalid_vin_msg.
        for (String bad : new String[]{"1HGCM82633A00435", "1HGCM82633A0O4352"}) {
            // Each try clears the error first, so a message left from the previous value cannot
            // satisfy the assertion.
            vin.setError(null);
            vin.setText(bad);
            update.performClick();
            assertEquals(bad, invalid, String.valueOf(vin.getError()));
        }
        assertFalse(a.isFinishing());
        vin.setText("1HGCM82633A004352");
        update.performClick();
        assertTrue(a.isFinishing());
        // A valid 17-character VIN is stored under VINTOLOCK and set on BlackBoxValues, and a
        // Command_K_Sender broadcast is sent.
        assertEquals("1HGCM82633A004352", SharedPrefUtil.getSetting(app, "VINTOLOCK", ""));
        assertEquals("1HGCM82633A004352", BlackBoxValues.INSTANCE.VIN);
        assertTrue(last("Command_K_Sender") != null);
    }

    @Test
    public void workModeHeavyDutyIsSentToTheBox() {
        UpdateWorkModeActivity a = Robolectric.buildActivity(UpdateWorkModeActivity.class).setup().get();
        Button heavy = a.findViewById(R.id.actionButton2);
        // actionButton2 is checked by its heavy_duty label before the click, so the assertion
        // below ties WorkMode "1" to that choice.
        assertEquals(a.getString(R.string.heavy_duty), heavy.getText().toString());
        heavy.performClick();
        assertEquals("1", last("WorkModeUpdater").getStringExtra("WorkMode"));
        assertTrue(a.isFinishing());
    }

    /**
     * Searches the application's recorded broadcasts from newest to oldest and returns the latest
     * one with the action, or null when none was sent.
     */
    private Intent last(String action) {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }
}
