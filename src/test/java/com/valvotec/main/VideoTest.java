/*
 * Takes a saved Activity record through a video attachment. A stub "Clip" attachment entry gives
 * the record a video field. The capture chooser's result is then answered with a 3000-byte file,
 * which is copied into the record's folder and counted in the saved attachments. Finally the clip
 * plays until ShadowMediaPlayer reports its end. The record's uuid ties together the database row,
 * its position in the list and the copied file path iddl/<uuid>/Clip.mp4. Idling the main looper
 * after each step lets queued fragment changes and playback callbacks run.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.valvotec.util.IDDLDbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A record's video attachment is taken with the camera app, kept with the record and played from the record's view. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void videoIsRecordedAndPlayed() throws Exception {
        MainFragmentActivity a = HubTest.hub("more");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        RecordTest.click(a, R.id.save);
        // After the save, the shown fragment's arguments carry the new record's uuid.
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        // Writes a zero-length video/mp4 "Clip" entry so the record shows a video field.
        // sqlEscapeString quotes both the JSON and the uuid for the SQL text.
        IDDLDbAdapter.getInstance(a).execSQL("UPDATE Activity SET attachments = " + DatabaseUtils.sqlEscapeString(
                "{\"Clip\":{\"length\":\"0\",\"content_type\":\"video/mp4\"}}") + " WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid));
        RecordTest.click(a, R.id.entries);
        // The list position of the uuid selects this record even when other records are listed.
        shadowOf((ListView) HubTest.shown(a).getView().findViewById(R.id.listview)).performItemClick(RecordTest.listed(a).indexOf(uuid));
        shadowOf(Looper.getMainLooper()).idle();

        RecordTest.click(a, R.id.fieldrowmulti);
        assertEquals(VedioFragment.class, HubTest.shown(a).getClass());
        // The fragment starts a chooser for a result, and the camera capture request is the intent
        // wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File taken = new File(a.getCacheDir(), "taken.mp4");
        try (FileOutputStream out = new FileOutputStream(taken)) {
            out.write(new byte[3000]);
        }
        // A RESULT_OK reply carrying the file's Uri takes the camera app's place. The copied file
        // must then be exactly the 3000 bytes written above.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(taken)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertEquals(3000, new File(a.getFilesDir(), "iddl/" + uuid + "/Clip.mp4").length());
        RecordTest.click(a, R.id.save);
        // The saved attachments JSON holds the new length as the string "3000".
        assertTrue(RecordTest.column(a, "SELECT attachments FROM Activity WHERE uuid = ?", uuid).contains("\"length\":\"3000\""));

        // Every source reports a 1000 ms duration. Playback is still running after 500 ms and has
        // ended after another second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecordTest.click(a, R.id.fieldrowmulti);
        assertEquals(PlayVideoFragment.class, HubTest.shown(a).getClass());
        SurfaceView surface = HubTest.shown(a).getView().findViewById(R.id.SurfaceView);
        // Robolectric has no window to create the surface, so its callbacks are called directly to
        // start playback.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder()); // the window makes the surface
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PlayVideoFragment.class, HubTest.shown(a).getClass()); // playing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LogEntryDetailFragment.class, HubTest.shown(a).getClass()); // the clip ended
    }
}
