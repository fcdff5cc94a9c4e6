/*
 * Fills the to, subject and body fields and taps send on two screens: the compose view opened by
 * MainFragmentActivity.sendMail, and SendMailActivity started with activity PDF. Both sent intents
 * must carry the typed subject and text. The first is unwrapped from the started intent's
 * EXTRA_INTENT and is also checked for the recipient.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valvotec.util.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The mail screens send the subject and body the user typed. */
@RunWith(RobolectricTestRunner.class)
public class ReportMailTest {
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
        ReportsSupport.addDriver(context, "Jane Roadie");
    }

    /**
     * Both screens use this helper, so both layouts must have the too, subject, body and sendbtn
     * ids.
     */
    static void typeAndSend(android.view.View root) {
        ((EditText) root.findViewById(R.id.too)).setText("boss@example.com");
        ((EditText) root.findViewById(R.id.subject)).setText("Week 12 report");
        ((EditText) root.findViewById(R.id.body)).setText("See the attached log.");
        root.findViewById(R.id.sendbtn).performClick();
    }

    @Test
    public void mailScreensSendWhatTheUserTyped() {
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, new Intent(context, MainFragmentActivity.class)).setup().get();
        // Empty strings and lists supply no record data, so only the typed values can reach the
        // mail.
        host.sendMail("PDF", "", new ArrayList<Field>(), new ArrayList<Field>(), "", "");
        // Idling lets the compose view appear before the fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        typeAndSend(host.getWindow().getDecorView());
        Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Week 12 report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See the attached log.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The recipient lands as the first element of the EXTRA_EMAIL array.
        assertEquals("boss@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        SendMailActivity screen = Robolectric.buildActivity(SendMailActivity.class,
                new Intent(context, SendMailActivity.class).putExtra("activity", "PDF")).setup().get();
        typeAndSend(screen.getWindow().getDecorView());
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The intent is unwrapped only when a chooser was started, so either a direct or a wrapped
        // send passes.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Week 12 report", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See the attached log.", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
