/*
 * Drives the hub's "more" screen through the HubTest and RecordTest helpers. Each listed row must
 * show an EntryFragment for its section, and the More tab is tapped to return between rows. The
 * settings row starts SettingsActivity, the help row shows HelpFragment, and the IFTA row stays
 * GONE.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More menu's rows open their sections and screens; IFTA stays behind its subscription. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void rowsOpenTheirScreens() {
        MainFragmentActivity a = HubTest.hub("more");
        assertEquals(View.GONE, HubTest.shown(a).getView().findViewById(R.id.IFTA).getVisibility());
        // Rows and section names are paired by index, so both arrays must keep the same length and
        // order.
        int[] rows = {R.id.Load, R.id.exp, R.id.cont, R.id.act};
        String[] sections = {"Load", "Expense", "Contact", "Activity"};
        for (int i = 0; i < rows.length; i++) {
            RecordTest.click(a, rows[i]);
            assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
            assertEquals(sections[i], HubTest.section(HubTest.shown(a)));
            // Returning to the More tab matters because RecordTest.click finds the next row in the
            // shown fragment's view, and the EntryFragment's view would not hold it.
            RecordTest.click(a, R.id.MoreTab);
        }
        RecordTest.click(a, R.id.settings);
        // Settings is a separate activity, so it is checked through the next started intent rather
        // than the shown fragment.
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        RecordTest.click(a, R.id.help);
        assertEquals(HelpFragment.class, HubTest.shown(a).getClass());
    }
}
