package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J9 trigger settings and box maintenance, J10 the plug-in console: both opened from the ELD tab's settings button. */
@RunWith(RobolectricTestRunner.class)
public class EldTriggerSettingsTest {

    @Rule
    public final Backend server = Backend.create();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        BlackBoxValues.INSTANCE.resetAllValues(RuntimeEnvironment.getApplication());
        ctx = EldSupport.signedIn(server, "ELD");
    }

    @Test
    public void startSpeedPickedInTheListIsStoredAndShown() {
        MainFragmentActivity host = triggerScreen();
        host.findViewById(R.id.startViewOne).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = host.getSupportFragmentManager().findFragmentById(host.pane()).getView().findViewById(R.id.mainListView);
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("10 mph".equals(list.getAdapter().getItem(i))) pos = i;
        assertTrue(pos >= 0);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10 mph", ((TextView) host.findViewById(R.id.startSpeedText)).getText().toString());
        assertEquals("10 mph", SharedPrefUtil.getSetting(ctx, "ELD_StartSpeed", ""));
        // opened again, the screen shows the stored value
        assertEquals("10 mph", ((TextView) triggerScreen().findViewById(R.id.startSpeedText)).getText().toString());
    }

    @Test
    public void restoreIsRefusedForAPlugInAndOtherwiseOpensThePairScreen() {
        MainFragmentActivity host = triggerScreen();
        host.findViewById(R.id.restoreBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(host.pane()) instanceof BluetoothPairFragment);

        host = triggerScreen();
        BlackBoxValues.INSTANCE.bluetoothFilteredDeviceMap.put("00:11:22:33:44:55", EldSupport.found("2401A1B2C3", "00:11:22:33:44:55"));
        host.findViewById(R.id.restoreBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This feature is not available for Plug-In device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consoleSendsTheChosenCommandAndTogglesBinaryFrames() {
        BlackBoxValues.INSTANCE.isConnected = true;
        BlackBoxValues.INSTANCE.boxType = "ELM";
        MainFragmentActivity host = triggerScreen();
        View config = host.findViewById(R.id.configViewBtn);
        assertEquals(View.VISIBLE, config.getVisibility());
        config.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> written = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                written.add(i.getStringExtra("EXTRA_WEITE"));
            }
        }, new IntentFilter("ACTION_WRITE"));
        Spinner commands = host.findViewById(R.id.spinner1);
        for (int i = 0; i < commands.getCount(); i++) if ("ATZ (Reset)".equals(commands.getItemAtPosition(i))) commands.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.sendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ATZ\r]", written.toString());
        assertEquals("Sending Command = ATZ", ShadowToast.getTextOfLatestToast());

        // a ULBotech box: the binary-frame switch is stored and told to the box driver
        BlackBoxValues.INSTANCE.boxType = "ULBotech";
        host.showConfigView();
        shadowOf(Looper.getMainLooper()).idle();
        ToggleButton bin = host.findViewById(R.id.toggleBtn);
        assertTrue(bin.isShown());
        bin.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.toString(bin.isChecked()), SharedPrefUtil.getSetting(ctx, "BinFrame", ""));
        Intent sent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("BinFrame_State_Update".equals(i.getAction())) sent = i;
        assertEquals(bin.isChecked(), sent.getBooleanExtra("BinFrameState", !bin.isChecked()));
    }

    /** The ELD tab, then its settings button. */
    private MainFragmentActivity triggerScreen() {
        MainFragmentActivity host = EldSupport.eldTab();
        host.findViewById(R.id.setting_tele).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(host.pane()) instanceof BlackBoxTriggerFragment);
        return host;
    }
}
