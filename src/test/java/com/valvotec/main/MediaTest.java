/*
 * Starts a new Activity record and adds two attachments through the multimedia option. The picture
 * path takes the camera intent Robolectric records and feeds back an 8 by 8 bitmap as its result,
 * then uses it. The signature path presses Done on the pad dialog. After saving, the record's
 * attachments column must name both, and a non-empty PNG of each must exist in a folder named by
 * the record's uuid under the multimedia path.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A record's new picture comes from the camera and a new signature from the pad; both are attached to the saved record. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** Opens the multimedia option of the shown form and names the new attachment */
    static void newAttachment(MainFragmentActivity a, String name) {
        // Leaves the multimedia screen open with the name typed; the caller then picks picture or
        // signature.
        RecordTest.click(a, R.id.multimedia);
        assertEquals(MultimediaFragment.class, HubTest.shown(a).getClass());
        ((EditText) HubTest.shown(a).getView().findViewById(R.id.attributelevel)).setText(name);
    }

    @Test
    public void pictureAndSignatureAreAttached() {
        MainFragmentActivity a = HubTest.hub("more");
        // Granted up front so that the camera button starts the capture intent.
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        String uuid = HubTest.shown(a).getArguments().getString("uuid");

        newAttachment(a, "Receipt");
        RecordTest.click(a, R.id.picture);
        assertEquals(PhotoFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.camera);
        // Robolectric runs no camera; the intent is taken from the started-for-result queue and
        // answered below.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Intent photo = new Intent();
        // The bitmap goes in the data extra, where an image capture result carries its thumbnail
        // when no output file is given.
        photo.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, photo);
        // Idling lets the delivered result reach the photo screen so its Use Photo button becomes
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhotoFragment.class, HubTest.shown(a).getClass());
        assertEquals(View.VISIBLE, HubTest.shown(a).getView().findViewById(R.id.usePhoto).getVisibility());
        RecordTest.click(a, R.id.usePhoto);
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Receipt"));

        newAttachment(a, "Sign");
        RecordTest.click(a, R.id.signature);
        Dialog pad = ShadowDialog.getLatestDialog();
        // Done is found by its text on the pad dialog; pressing it with nothing drawn still yields
        // a non-empty Sign.png below.
        FieldTest.tap(ReportsSupport.byText(pad.getWindow().getDecorView(), "Done"));
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        assertTrue(RecordTest.texts(HubTest.shown(a).getView()).contains("Sign"));

        RecordTest.click(a, R.id.save);
        String attachments = RecordTest.column(a, "SELECT attachments FROM Activity WHERE uuid = ?", uuid);
        // The message prints the stored value if either quoted name is absent.
        assertTrue(attachments, attachments.contains("\"Receipt\"") && attachments.contains("\"Sign\""));
        // The uuid is appended directly to the multimedia path to form the record's folder.
        String media = ((GlobalData) a.getApplication()).getMultiMediaFilePath() + uuid;
        assertTrue(new File(media, "Receipt.png").length() > 0);
        assertTrue(new File(media, "Sign.png").length() > 0);
    }
}
