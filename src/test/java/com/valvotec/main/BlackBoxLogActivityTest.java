/*
 * Signs in with ELD on, registers a vehicle and makes it the BBUuid vehicle. It then opens the log
 * console from the ELD tab twice: first to calibrate and save an offset ratio, then to check the
 * logged lines and the saved ratio before clearing it. openConsole clicks the tab's console button
 * and builds the activity from the intent that click recorded.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ELD log console shows the plug-in log (BB_LOGS) and calibrates the vehicle's offset ratio. */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxLogActivityTest {

    @Rule
    public final Backend server = Backend.create();

    @Before
    public void setUp() throws Exception {
        // BlackBoxValues is a shared singleton, so its values are reset before each test to keep
        // earlier tests' state out.
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
    }

    @Test
    public void consoleShowsTheLoggedLinesAndSavesTheCalibratedOffset() throws Exception {
        Context ctx = EldSupport.signedIn(server, "ELD");
        SharedPrefUtil.setSetting(ctx, "ELD", "true");
        String vehicle = EldSupport.vehicle(ctx, "Truck 7", "PLATE7", "1FUJGLDR5CLBP8834");
        // The console calibrates the vehicle whose uuid BBUuid holds; the SQL checks read that
        // same row.
        SharedPrefUtil.setSetting(ctx, "BBUuid", vehicle);

        BlackBoxLogActivity console = openConsole();
        View offset = console.findViewById(R.id.offsetBtn);
        assertEquals(View.VISIBLE, offset.getVisibility());
        offset.performClick(); // logs "Pressed 'Offset' button..." and "Calibrate Offset View is visible..." to BB_LOGS
        assertEquals(View.VISIBLE, console.findViewById(R.id.adjustOffsetLayout).getVisibility());
        TextView ratio = console.findViewById(R.id.offsetRatioVal);
        assertEquals("0.000000", ratio.getText().toString());
        console.findViewById(R.id.incrBtn1).performClick();
        console.findViewById(R.id.incrBtn1).performClick();
        // Each incrBtn1 press adds one to the ratio: 0.000000, then 1.000000, then 2.000000.
        assertEquals("2.000000", ratio.getText().toString());
        console.findViewById(R.id.saveOffsetBtn).performClick();
        assertEquals("2.000000", DutyStatusTest.last(ctx, "SELECT Offset_Ratio FROM Vehicle WHERE uuid = '" + vehicle + "'"));

        // opened again, the console lists the lines the Offset button logged, and the panel shows the saved ratio
        console.finish();
        console = openConsole();
        String lines = lines(console.getListAdapter());
        assertTrue(lines, lines.contains("Calibrate Offset View is visible..."));
        console.findViewById(R.id.offsetBtn).performClick();
        assertEquals("2.000000", ((TextView) console.findViewById(R.id.offsetRatioVal)).getText().toString());
        console.findViewById(R.id.offsetClearBtn).performClick();
        // Clearing stores a bare 0, not the six-decimal form the panel shows.
        assertEquals("0", DutyStatusTest.last(ctx, "SELECT Offset_Ratio FROM Vehicle WHERE uuid = '" + vehicle + "'"));
    }

    /** The ELD tab's console button, and the activity it starts. */
    private static BlackBoxLogActivity openConsole() {
        MainFragmentActivity tab = EldSupport.eldTab();
        tab.findViewById(R.id.consoleBtn).performClick();
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(BlackBoxLogActivity.class.getName(), started.getComponent().getClassName());
        BlackBoxLogActivity console = Robolectric.buildActivity(BlackBoxLogActivity.class, started).setup().get();
        // Idling lets the console's queued work fill its list before lines reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return console;
    }

    private static String lines(ListAdapter adapter) {
        StringBuilder b = new StringBuilder();
        // Each item's string form goes on its own line, so contains can search the whole log at
        // once.
        for (int i = 0; i < adapter.getCount(); i++) b.append(adapter.getItem(i)).append('\n');
        return b.toString();
    }
}
