/*
 * Walks a view tree depth-first, in child order, to gather the non-empty texts of visible text
 * views, so that tests can read what a screen or the shown dialogs display and can click a view by
 * its exact text. texts, dialogTexts and click all go through the one recursive collect. click
 * hands it a two-slot array holding the wanted text and a list for the matches, then clicks the
 * first match in tree order.
 */
package com.valvotec.main;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Reads what a screen or dialog shows and taps its buttons by their text. */
public final class Screens {

    private Screens() {
    }

    /** The texts of the visible text views under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, null);
        return texts;
    }

    /** The texts the dialogs on screen show. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Shown-dialog records can include dialogs already dismissed, so only dialogs still
            // showing with a window are read.
            if (d.isShowing() && d.getWindow() != null) collect(d.getWindow().getDecorView(), texts, null);
        }
        return texts;
    }

    /** Clicks the view under root that shows the text. */
    public static void click(View root, String text) {
        List<View> hit = new ArrayList<>();
        // A null text disables the search, so hit stays empty and the assertion below fails with
        // the screen's texts.
        collect(root, new ArrayList<>(), text == null ? null : new Object[]{text, hit});
        if (hit.isEmpty()) throw new AssertionError("No \"" + text + "\" in " + texts(root));
        hit.get(0).performClick();
    }

    @SuppressWarnings("unchecked")
    private static void collect(View view, List<String> texts, Object[] find) {
        // An invisible view is skipped together with its whole subtree, so text inside a hidden
        // container is neither listed nor clickable.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (!shown.isEmpty()) texts.add(shown);
            // find[0] is the wanted text and find[1] the match list; the match is exact, so "Save"
            // does not hit "Save All".
            if (find != null && shown.equals(find[0])) ((List<View>) find[1]).add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, find);
        }
    }
}
