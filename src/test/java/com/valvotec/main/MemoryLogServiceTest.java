/*
 * Enqueues the memory logger as a unique periodic work request, waits until it has a timer and the
 * alert worker runs, then flips the isAppKilled setting. After the flip it waits until the timer
 * is cleared and the alert worker has stopped. Setup primes chart data with reloadChartData.
 * tearDown stops both workers so they do not carry into the next test.
 */
package com.valvotec.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.valvotec.util.CommonData;
import com.valvotec.util.SharedPrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The memory logger worker, enqueued as the log-in screen enqueues it, stops the background work once the app is killed. */
@RunWith(RobolectricTestRunner.class)
public class MemoryLogServiceTest {

    @After
    public void tearDown() {
        // Runs even when an assertion failed, so neither worker outlives the test.
        MemoryLogService.stopMemoryLogWorker();
        AlertsCalculationService.stopAlertWorker();
    }

    /**
     * Polls every 50 ms for up to 10 s and evaluates once more at the end, so a condition met
     * right at the deadline still counts.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        return condition.getAsBoolean();
    }

    @Test
    public void appKilledStopsTheLoggerAndTheAlertWorker() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Set to false first so the worker starts in its running state.
        SharedPrefUtil.setSetting(ctx, "isAppKilled", "false");
        new CommonData(ctx).reloadChartData();
        // REPLACE swaps out any earlier work under the same name; 15 minutes is WorkManager's
        // minimum period, and the first run starts without waiting for it.
        WorkManager.getInstance().enqueueUniquePeriodicWork("MemoryLogService", ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(MemoryLogService.class, 15, TimeUnit.MINUTES).addTag("MemoryLogService").build());
        assertTrue(waitFor(() -> MemoryLogService.timer != null && AlertsCalculationService.isWorkerRunning()));

        // Only the setting changes; the worker must notice it on its own.
        SharedPrefUtil.setSetting(ctx, "isAppKilled", "true");
        assertTrue(waitFor(() -> MemoryLogService.timer == null));
        assertFalse(AlertsCalculationService.isWorkerRunning());
    }
}
