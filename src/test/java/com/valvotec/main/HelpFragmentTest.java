/*
 * Tests the Help screen as reached through the host. Rows are read and clicked by the text inside
 * each row of the inflatecontainer list. The test checks the topic order, that the training-videos
 * row starts WebViewActivity with the URL from resources, and that a topic lists its tutorials. It
 * also checks that a tutorial opens TutorialFragment, whose WebView has loaded a bundled asset
 * page.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Help topics, a topic's tutorials and a tutorial page, and the training videos, through the host's routing. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    /**
     * Every child of the list must hold a TextView with the given id, or the cast or lookup
     * throws.
     */
    private static List<String> rows(MainFragmentActivity host, int textId) {
        List<String> texts = new ArrayList<>();
        ViewGroup list = host.findViewById(R.id.inflatecontainer);
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /**
     * Clicks the item view of every row whose text matches, not just the first. It then runs the
     * main looper so the resulting fragment changes are committed.
     */
    private static void click(MainFragmentActivity host, int textId, String text) {
        ViewGroup list = host.findViewById(R.id.inflatecontainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) row.findViewById(R.id.item).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topicsOpenTheirTutorials() {
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        host.getHelp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Duty Status and Logs, Hours Summary and Alerts, Tutorial Slides, Inspections, Equipment, IFTA, "
                + "Reports and Settings, All Training Videos]", rows(host, R.id.help_item).toString());

        click(host, R.id.help_item, "All Training Videos");
        // Returns the intent the click queued; Robolectric does not launch it.
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(host.getString(R.string.training_video_url), web.getStringExtra("URL"));

        // The topic rows are still in place after the video row started another activity.
        click(host, R.id.help_item, "Hours Summary and Alerts");
        assertEquals("[Hours Summary, Alerts and the Gauge]", rows(host, R.id.rowTextView).toString());

        // Tutorial rows carry their text in rowTextView, not help_item.
        click(host, R.id.rowTextView, "Alerts and the Gauge");
        Fragment page = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(TutorialFragment.class, page.getClass());
        WebView web2 = findWebView(page.getView());
        assertEquals("file:///android_asset/Alerts_and_the_Gauge.html", shadowOf(web2).getLastLoadedUrl());
    }

    /**
     * Depth-first search that returns the first WebView in the tree. It returns null if there is
     * none, including for a null root.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
