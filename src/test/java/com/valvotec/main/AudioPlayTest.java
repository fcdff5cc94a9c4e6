/*
 * Walks the edit-form audio path. A new Activity record is saved, and a 64-byte clip is placed
 * where the app keeps attachments and registered in the record's attachments column. The entry
 * list then opens the record, its multi-field row opens the audio screen, and record, play and
 * back are pressed in turn. Robolectric's media player is fed fake media info so playback starts
 * without real media.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.valvotec.util.IDDLDbAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A record's audio attachment is recorded and played from its edit form, which it returns to. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {

    @Test
    public void attachedAudioIsPlayed() throws Exception {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        RecordTest.click(a, R.id.save);
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        File clip = new File(a.getFilesDir(), "iddl/" + uuid + "/Memo.3gp");
        clip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Sixty-four zero bytes match the "length":"64" written into the attachments JSON
            // below.
            out.write(new byte[64]);
        }
        IDDLDbAdapter.getInstance(a).execSQL("UPDATE Activity SET attachments = " + android.database.DatabaseUtils.sqlEscapeString(
                "{\"Memo\":{\"length\":\"64\",\"content_type\":\"audio/mp3\"}}") + " WHERE uuid = " + android.database.DatabaseUtils.sqlEscapeString(uuid));
        // Every data source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(DataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        RecordTest.click(a, R.id.entries);
        int row = RecordTest.listed(a).indexOf(uuid);
        shadowOf((ListView) HubTest.shown(a).getView().findViewById(R.id.listview)).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.fieldrowmulti);
        assertEquals(AudioFragment.class, HubTest.shown(a).getClass());
        View screen = HubTest.shown(a).getView();
        // The first record press starts recording and hides play; the second stops it and shows
        // play again.
        RecordTest.click(a, R.id.record);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        RecordTest.click(a, R.id.record);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While playing, the play button reads Stop and record is hidden; the second press stops
        // playback.
        RecordTest.click(a, R.id.play);
        assertEquals("Stop", ((Button) screen.findViewById(R.id.play)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.record).getVisibility());
        RecordTest.click(a, R.id.play);
        RecordTest.click(a, R.id.audiobackbutton);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Memo"));
    }
}
