/*
 * Checks that opening the ELD tab for a signed-in driver with an ELD subscription raises a dialog
 * asking for incomplete details. The test signs in and opens the tab, then takes Robolectric's
 * latest dialog. It gathers every TextView string in that dialog with collect and looks for the
 * title and the Edit button text. collect is static and is reusable by other tests in the package.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The ELD tab, opened from the More tab, asks for the driver's missing licence details. */
@RunWith(RobolectricTestRunner.class)
public class EldTabTest {

    @Rule
    public final Backend server = Backend.create();

    @Before
    public void setUp() throws Exception {
        // BlackBoxValues.INSTANCE is process-wide state that outlives one test, so it is reset
        // before each run.
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eldTabAsksForMissingLicence() throws Exception {
        EldSupport.signedIn(server, "ELD");
        EldSupport.eldTab();
        // A second idle lets a dialog posted after the tab's own setup reach the window.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // Starting from the decor view takes in the dialog's title and buttons as well as its
        // message.
        collect(dialog.getWindow().getDecorView(), texts);
        // The whole list is the failure message, so a miss shows every text that was found.
        assertTrue(texts.toString(), texts.contains("Incomplete Information"));
        assertTrue(texts.toString(), texts.contains("Edit"));
    }

    /**
     * Depth-first and pre-order: a TextView's text is added before its children's. Subclasses such
     * as Button count too, and empty views add "".
     */
    static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
