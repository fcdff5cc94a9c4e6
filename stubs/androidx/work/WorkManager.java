// Stands in for androidx.work.WorkManager of the WorkManager 1.0-alpha API (not served). An
// enqueued periodic request runs at once and then once every period on a background thread; each
// run gets a new worker (no-argument constructor) with the application context, the input data
// and the request's id. Cancelling ends the repeats and calls onStopped(true) on the worker of the
// latest run. The application context comes from WorkManagerInitializer at process start.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final String TAG = "WorkManager";
    /** Set by WorkManagerInitializer when the process starts. */
    static Context applicationContext;
    private static WorkManager instance;

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Work> uniqueWork = new HashMap<>();
    /**
     * Requests live only in these maps and are lost with the process, unlike WorkManager, which
     * keeps them in its database across restarts.
     */
    private final Map<UUID, Work> workById = new HashMap<>();

    private WorkManager() {
    }

    /** Throws IllegalStateException when WorkManagerInitializer has not run (it is missing from the manifest). */
    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            if (applicationContext == null) {
                throw new IllegalStateException("WorkManager is not initialized: WorkManagerInitializer did not run");
            }
            instance = new WorkManager();
        }
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        Work existing = uniqueWork.get(uniqueWorkName);
        if (existing != null) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP) {
                return;
            }
            cancel(existing);
        }
        Work work = new Work(request);
        uniqueWork.put(uniqueWorkName, work);
        workById.put(request.id, work);
        // Runs start at once and repeat at an exact fixed rate, unlike WorkManager, which runs
        // periodic work at most once in each interval.
        work.future = executor.scheduleAtFixedRate(work, 0, request.periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        Work work = uniqueWork.get(uniqueWorkName);
        if (work != null) {
            cancel(work);
        }
    }

    public synchronized void cancelWorkById(UUID id) {
        Work work = workById.get(id);
        if (work != null) {
            cancel(work);
        }
    }

    private void cancel(Work work) {
        uniqueWork.values().remove(work);
        workById.remove(work.request.id);
        work.future.cancel(false);
        Worker worker = work.worker;
        if (worker != null) {
            // This is called even after the latest run has ended, unlike WorkManager, which stops
            // only a worker that is still running.
            worker.onStopped(true);
        }
    }

    /** One enqueued periodic request; each run makes a new worker. */
    private static final class Work implements Runnable {
        final PeriodicWorkRequest request;
        ScheduledFuture<?> future;
        volatile Worker worker;

        Work(PeriodicWorkRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                Worker next = request.workerClass.getDeclaredConstructor().newInstance();
                next.applicationContext = applicationContext;
                next.inputData = request.inputData;
                next.id = request.id;
                worker = next;
                next.doWork();
            } catch (Throwable t) {
                // A failed run does not end the repeats.
                Log.e(TAG, "Worker " + request.workerClass.getName() + " failed", t);
            }
        }
    }
}
