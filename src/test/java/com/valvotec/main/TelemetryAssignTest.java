/*
 * Signs a driver in, has an admin account own a Telemetry record carrying a VIN, then adds a
 * vehicle with that same VIN so the hub's Telemetry screen lists it under one group. It checks
 * that assigning with nothing ticked only shows a toast. It then taps a row while a reload is
 * pending, assigns, and polls the server until the record's owner includes the driver's owner
 * value.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.google.gson.JsonParser;
import com.valvotec.util.SharedPrefUtil;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Telemetry an admin owns for the driver's vehicle is listed and, once assigned, belongs to the driver on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TelemetryAssignTest {

    /**
     * JUnit builds this rule anew for each test; it supplies the base URL and admin links used
     * below.
     */
    @Rule
    public final Backend server = Backend.create();

    @Test
    public void adminTelemetryIsAssignedToTheDriver() throws Exception {
        String base = server.getBaseUrl();
        Context context = EldSupport.signedIn(server, null);
        String admin = ServerCalls.account(base, "admin@example.com", "pw") + ":pw";
        server.addAdmin(EldSupport.EMAIL, "admin@example.com", "Acme Haulage");
        String record = UUID.randomUUID().toString();
        // The VIN here matches the vehicle added below, which is why the record appears under the
        // "Truck 7" group.
        ServerCalls.putRecord(base, admin, record, "Telemetry", null, "Type", "Hard Brake",
                "Date", "2026-03-02T10:15:00.000Z", "Vehicle VIN", "1HGCM82633A004352");
        HubTest.hub("more");
        VehicleChoiceTest.vehicle("Truck 7", "Tractor", "WA-123", "1HGCM82633A004352");

        MainFragmentActivity a = HubTest.hub("Telemetry");
        assertEquals(AssignTelemetryFragment.class, HubTest.shown(a).getClass());
        ExpandableListView list = HubTest.shown(a).getView().findViewById(R.id.listView_main);
        assertTrue(ServerCalls.await(10, () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1));
        assertEquals("Truck 7, 1HGCM82633A004352", RecordTest.texts(list.getExpandableListAdapter().getGroupView(0, true, null, list)).replace("|", ""));
        assertTrue(RecordTest.texts(list.getExpandableListAdapter().getChildView(0, 0, true, null, list)).contains("Hard Brake, "));
        RecordTest.click(a, R.id.assignBtn); // nothing ticked: the list stays as it is
        assertTrue(ServerCalls.await(10, () -> ShadowToast.showedToast("Please select at least one telemetry record!")));
        // Giving the list a size and layout lets performItemClick find position 1, the row after
        // the group header at 0.
        list.measure(800, 600);
        list.layout(0, 0, 800, 600);
        // a row tapped while a reload's answer waits for the main thread still belongs to the list shown
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HubTest.shown(a).getView().findViewById(R.id.syncBtn).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // This tap lands before the looper delivers the reload, and the tap after idle and
        // relayout lands on the rebuilt rows.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 800, 600);
        shadowOf(list).performItemClick(1);
        RecordTest.click(a, R.id.assignBtn);
        // Same user:password form as the admin credentials, using the SOURCE setting as the user.
        String driver = SharedPrefUtil.getSetting(context, "SOURCE", "") + ":" + EldSupport.PASSWORD;
        String owner = ServerCalls.call(base, "GET", "owner", driver, null)[1].trim();
        // Polled because the assignment reaches the server asynchronously.
        assertTrue(ServerCalls.await(10, () -> owner(base, driver, record).contains(owner)));
    }

    /**
     * Returns the owner field as JSON text, or empty on any failure so polling keeps trying.
     */
    private static String owner(String base, String auth, String id) {
        try {
            return JsonParser.parseString(ServerCalls.call(base, "GET", "content/" + id, auth, null)[1]).getAsJsonObject().get("owner").toString();
        } catch (Exception e) {
            return "";
        }
    }
}
