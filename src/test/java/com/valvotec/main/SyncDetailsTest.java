/*
 * Inserts one IDDLDriverInformation row by hand and shows its sync details in the host activity
 * through getSynchronize. The detail views must show the row's uuid, source and owner. The status
 * line follows the synced column: '0' shows as queued and '1' as synchronized. Only the column
 * changes between the two calls, so the status can come from nothing else.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A record's sync details show its ids and whether it still waits in the sync queue. */
@RunWith(RobolectricTestRunner.class)
public class SyncDetailsTest {

    @Test
    public void showsQueuedThenSynchronized() {
        Context context = RuntimeEnvironment.getApplication();
        // The owner setting matches the row's owner column, owner-1.
        SharedPrefUtil.setSetting(context, "OWNER ", "owner-1");
        IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
        // synced is the string '0', and created and modified are fixed ISO timestamps.
        db.execSQL("INSERT INTO IDDLDriverInformation (uuid, created, modified, source, owner, synced)"
                + " VALUES ('rec-1', '2024-01-02T03:04:05.000Z', '2024-01-02T03:04:05.000Z', 'source-1', 'owner-1', '0')");
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(context, MainFragmentActivity.class).putExtra("more", "")).setup().get();

        // Only the table name and the uuid are given; every other argument is null or empty.
        main.getSynchronize("IDDLDriverInformation", "rec-1", null, null, null, "", "", "", "", "", "", "", "", "");
        // The condition is always true, so this is a single pass of ServerCalls.await before the
        // views are read.
        ServerCalls.await(1, () -> true);
        assertEquals("Queued for synchronization", ((TextView) main.findViewById(R.id.synclevel)).getText().toString());
        assertEquals("rec-1", ((TextView) main.findViewById(R.id.content)).getText().toString());
        assertEquals("source-1", ((TextView) main.findViewById(R.id.source)).getText().toString());
        assertEquals("owner-1", ((TextView) main.findViewById(R.id.owner)).getText().toString());

        // Only synced changes, so the second call shows that the status line tracks that column.
        db.execSQL("UPDATE IDDLDriverInformation SET synced='1' WHERE uuid='rec-1'");
        main.getSynchronize("IDDLDriverInformation", "rec-1", null, null, null, "", "", "", "", "", "", "", "", "");
        ServerCalls.await(1, () -> true);
        assertEquals("Synchronized", ((TextView) main.findViewById(R.id.synclevel)).getText().toString());
    }
}
