package com.valvotec.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

/** After log-in, the attachment worker the loader enqueues fetches a record's attachment into files/iddl/<uuid>/. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadTest {

    @Rule
    public final Backend server = Backend.create();

    @Test
    public void signatureOnTheServerLandsAsAFile() throws Exception {
        String base = server.getBaseUrl();
        Context context = AppStart.process(base);
        // The Basic credentials are the value account returns, joined to the password by a colon.
        String auth = ServerCalls.account(base, "att@example.com", "pw") + ":pw";
        server.verify("att@example.com");
        String driver = UUID.randomUUID().toString();
        String rev = ServerCalls.putRecord(base, auth, driver, "IDDLDriverInformation", null, "Name", "Ada Attach")[1];
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        // The regex keeps only the _rev value of the response body at index 1; for example
        // {"ok":true,"_rev":"1-a"} gives 1-a, which upload sends as its rev parameter.
        upload(base, auth, driver, "Signature", rev.replaceAll(".*\"_rev\":\"([^\"]+)\".*", "$1"), image);
        // attachmentList is static, so entries left by other tests are cleared first; otherwise
        // the emptiness check below could pass or fail on their account.
        AttachmentService.attachmentList.clear();

        MainLoaderActivity loader = Robolectric.buildActivity(MainLoaderActivity.class, ServerCalls.logIn("att@example.com", "pw")).setup().get();
        Intent next = ServerCalls.nextScreen(loader, 60);
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName()); // signature present: no signature screen
        File file = new File(context.getFilesDir(), "iddl/" + driver + "/Signature.png");
        assertTrue(file.getPath(), ServerCalls.await(20, file::exists));
        // An empty list after the file appears shows the worker has drained its queue, not just
        // written the file.
        assertTrue(ServerCalls.await(5, () -> AttachmentService.attachmentList.isEmpty()));
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }

    /** Stores an attachment as the app's upload does (multipart part "upload"). */
    private static void upload(String base, String auth, String id, String name, String rev, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "content/" + id + "/" + name + "?contentType=image/jpg&rev=" + rev).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        // This boundary must match the delimiters written into the body; the closing delimiter
        // adds a trailing "--".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0und");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0und\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + name
                + "\"\r\nContent-Type: image/*\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--b0und--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        assertEquals(200, c.getResponseCode());
    }
}
