/*
 * Creates an Activity record through the hub, then links a new child activity and a new contact to
 * it from its detail view. The contact's First Name is typed through the field editor. Each link
 * must appear alone in its table on the parent's view. Finally, sendrecord must start an intent
 * wrapping a multi-attachment mail with the fixed BCC and an Activity subject.
 */
package com.valvotec.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A record's view links a new activity and a new contact to it, shows both, and sends the record by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class RecordViewTest {

    /** The uuid of the only linked record listed in the shown view's table */
    static String linked(MainFragmentActivity a, int table) {
        // Exactly one child row is required, so a second link or a leftover one fails here. The
        // uuid is read from that row's uuid TextView.
        ViewGroup rows = HubTest.shown(a).getView().findViewById(table);
        assertEquals(1, rows.getChildCount());
        return ((TextView) rows.getChildAt(0).findViewById(R.id.uuid)).getText().toString();
    }

    @Test
    public void linkedActivityContactAndMail() {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        RecordTest.click(a, R.id.save);
        String parent = HubTest.shown(a).getArguments().getString("uuid");

        RecordTest.click(a, R.id.linkactivity);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        // The link form already has a uuid before it is saved, and the next assert shows that save
        // keeps it.
        String child = HubTest.shown(a).getArguments().getString("uuid");
        RecordTest.click(a, R.id.save);
        assertEquals(child, HubTest.shown(a).getArguments().getString("uuid"));
        RecordTest.click(a, R.id.entries); // back to the record it is linked to
        assertEquals(child, linked(a, R.id.dynamicactivity));

        RecordTest.click(a, R.id.newcontact);
        assertEquals("Contact", HubTest.shown(a).getArguments().getString("activity"));
        // Tapping the First Name row opens the text editor. The value typed there survives back
        // and save, as the Contact query below checks.
        FieldTest.tap(FieldTest.row(HubTest.shown(a).getView(), "First Name"));
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText("Dana");
        RecordTest.click(a, R.id.backbtn);
        RecordTest.click(a, R.id.save);
        String contact = HubTest.shown(a).getArguments().getString("uuid");
        assertEquals("Dana", RecordTest.column(a, "SELECT First_Name FROM Contact WHERE uuid = ?", contact));
        RecordTest.click(a, R.id.entries);
        assertEquals(contact, linked(a, R.id.dynamiccontact));
        assertTrue(RecordTest.texts(HubTest.shown(a).getView().findViewById(R.id.dynamiccontact)).contains("Dana"));

        RecordTest.click(a, R.id.sendrecord);
        // The started activity wraps the mail intent in EXTRA_INTENT, so the mail is read from
        // that extra.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{com.valvotec.util.Common.BCC_EMAILID}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Activity"));
    }
}
