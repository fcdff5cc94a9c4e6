// Stands in for androidx.work.Worker of the WorkManager 1.0-alpha API (not served): WorkManager
// creates one through its no-argument constructor for each run and hands it the application
// context, its input data and the id of its request.
package androidx.work;

import android.content.Context;

import java.util.UUID;

/**
 * Result has only SUCCESS, unlike the WorkManager alpha Worker.Result, which also has FAILURE and
 * RETRY.
 */
public abstract class Worker {
    /** Outcome of one doWork run. */
    public enum Result { SUCCESS }

    Context applicationContext;
    Data inputData;
    UUID id;

    /** The work of one run; WorkManager calls it on a background thread. */
    public abstract Result doWork();

    /** Called when the work is cancelled (cancelled is then true). */
    public void onStopped(boolean cancelled) {
    }

    /** Id of the request this worker runs for; it stays the same for every run of a periodic request. */
    public final UUID getId() {
        return id;
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public final Data getInputData() {
        return inputData;
    }
}
