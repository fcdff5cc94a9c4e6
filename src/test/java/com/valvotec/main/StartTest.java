/*
 * Drives the app's cold start against a locally started backend and checks that it lands on
 * MainActivity. It then draws that activity's window into a PNG and gathers every visible text or
 * hint. The server starts first so that its base URL exists before AppStart.start reads it. It
 * stops in a finally block, so a failed assertion doesn't leave the port bound. collectTexts walks
 * the view tree depth-first, and its list feeds the final assertion.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The start: runs the backend stand-in on a free port of this machine, points the app at it, creates
 * what Android creates at process start, launches the splash and lets it route to the log-in screen,
 * then saves a picture of that screen and prints its path and texts.
 * Run it alone with: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashRoutesToLogin() throws Exception {
        // Port 0 lets the server take any free port, which getBaseUrl then reports.
        BackendServer server = new BackendServer(0);
        server.start();
        try {
            Activity login = AppStart.start(server.getBaseUrl());
            assertEquals(MainActivity.class, login.getClass());
            File png = new File("target/start-login.png");
            View root = login.getWindow().getDecorView();
            // The decor view may not have been laid out, and Bitmap.createBitmap rejects a zero
            // size, so each side is raised to at least 1: a 0x0 root gives a 1x1 picture.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("Log-in screen: " + png.getAbsolutePath());
            System.out.println("Texts: " + texts);
            // More than one text is required, so a screen showing a single label fails; the list
            // itself is the failure message.
            assertTrue(texts.toString(), texts.size() > 1);
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is invisible or gone skips its whole subtree, so its children never count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field contributes its hint instead; a null hint becomes "" and is dropped
            // on the next line.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint() == null ? "" : text.getHint());
            if (!shown.isEmpty()) texts.add(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
