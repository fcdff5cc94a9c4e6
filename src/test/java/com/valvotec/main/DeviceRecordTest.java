/*
 * Robolectric tests for the Device record. Log-in or a package-replaced broadcast queues job 1000,
 * and the tests run that job by hand through AsyncHandlerService.onHandleWork. They then read the
 * Device records back from the Backend rule's server with the account's source and password. The
 * same context and base URL are shared by all steps, and each run of the job first needs a fresh
 * enqueue, because runQueuedJob cancels the pending job.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The log-in and the upgrade receiver queue AsyncHandlerService's job; run as Android runs it, it creates
 * this device's Device record on the server, and updates that record the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRecordTest {

    @Rule
    public final Backend server = Backend.create();
    private String base;
    private Context context;

    @Before
    public void setUp() throws Exception {
        base = server.getBaseUrl();
        // AppStart.process points the app at this server's base URL before the account is created
        // and used.
        context = AppStart.process(base);
        ServerCalls.createAccount(base, "dev@example.com", "pw");
    }

    @Test
    public void logInCreatesThenUpdatesTheDeviceRecord() throws Exception {
        ServerCalls.logIn("dev@example.com", "pw");
        runQueuedJob(new Intent(context, AsyncHandlerService.class));
        // The SOURCE setting joined to the password "pw" forms the source:password credential that
        // ServerCalls.call sends.
        String auth = SharedPrefUtil.getSetting(context, "SOURCE", "") + ":pw";
        JsonArray devices = devices(auth);
        assertEquals(1, devices.size());
        JsonObject device = devices.get(0).getAsJsonObject();
        // The "OWNER " key is read with its trailing space, as it stands.
        assertEquals(SharedPrefUtil.getSetting(context, "OWNER ", ""), device.get("owner").getAsString());
        assertEquals(context.getString(R.string.app_name), device.getAsJsonObject("AppName").get("value").getAsString());
        // After a successful send, SyncDeviceRecord reads "false". The last step checks that it
        // turns "true" when the server is down.
        assertEquals("false", SharedPrefUtil.getSetting(context, "SyncDeviceRecord", ""));

        // Next time the same record is updated, now with the plug-in's firmware version.
        SharedPrefUtil.setSetting(context, "ELDFirmwareVersion", "2.7");
        // A new enqueue is needed because runQueuedJob cancelled job 1000 before running the
        // service.
        AsyncHandlerService.enqueueWork(context);
        runQueuedJob(new Intent(context, AsyncHandlerService.class));
        devices = devices(auth);
        assertEquals(1, devices.size());
        // A _rev that starts with "2-", together with a count of one, shows that the same record
        // was revised rather than a second one created.
        assertTrue(devices.get(0).getAsJsonObject().get("_rev").getAsString().startsWith("2-"));
        assertEquals("2.7", devices.get(0).getAsJsonObject().getAsJsonObject("Firmware Version").get("value").getAsString());

        // Server unreachable: the record is marked to be sent by the next sync.
        server.stop();
        AsyncHandlerService.enqueueWork(context);
        runQueuedJob(new Intent(context, AsyncHandlerService.class));
        assertEquals("true", SharedPrefUtil.getSetting(context, "SyncDeviceRecord", ""));
    }

    @Test
    public void upgradeQueuesTheDeviceRecordOnlyForASignedInUser() throws Exception {
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName());
        context.sendBroadcast(replaced);
        // The condition is never true, so await simply waits out its limit. This gives the
        // receiver time to act before the check that nothing was queued.
        ServerCalls.await(1, () -> false);
        // With no SOURCE or PASSWORD set, the replace broadcast must leave job 1000 unscheduled.
        assertNull(scheduler().getPendingJob(1000));

        String source = ServerCalls.source(base, "dev@example.com", "pw");
        SharedPrefUtil.setSetting(context, "SOURCE", source);
        SharedPrefUtil.setSetting(context, "PASSWORD", "pw");
        context.sendBroadcast(replaced);
        // Once SOURCE and PASSWORD are set, the same broadcast must queue job 1000 within the
        // wait.
        ServerCalls.await(1, () -> scheduler().getPendingJob(1000) != null);
        // The work intent carries Device_Info set to "create". One Device for that source
        // afterwards shows that the record was made.
        runQueuedJob(new Intent(context, AsyncHandlerService.class).putExtra("Device_Info", "create"));
        assertEquals(1, devices(source + ":pw").size());
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs the job the app queued (id 1000, AsyncHandlerService) as the system would: its service handles the work. */
    private void runQueuedJob(Intent work) {
        // The method fails when nothing is pending and checks that the job targets
        // AsyncHandlerService. Cancelling it first means each run uses up exactly one enqueue.
        JobInfo job = scheduler().getPendingJob(1000);
        assertTrue("no job queued", job != null);
        assertEquals(AsyncHandlerService.class.getName(), job.getService().getClassName());
        scheduler().cancel(1000);
        // onHandleWork is called directly on the test thread, so the server calls finish before
        // the caller's assertions run.
        AsyncHandlerService service = Robolectric.buildService(AsyncHandlerService.class, work).create().get();
        service.onHandleWork(work);
    }

    private JsonArray devices(String auth) throws Exception {
        String body = ServerCalls.call(base, "GET", "content?contentClass=Device", auth, null)[1];
        // An empty body becomes an empty array, so size checks still work when no Device exists.
        return body.isEmpty() ? new JsonArray() : JsonParser.parseString(body).getAsJsonArray();
    }
}
