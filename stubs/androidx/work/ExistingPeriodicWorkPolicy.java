// Stands in for androidx.work.ExistingPeriodicWorkPolicy of the WorkManager 1.0-alpha API (not
// served): what enqueueUniquePeriodicWork does when work of the same name is already enqueued.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    /** Cancel the enqueued work, then enqueue the new request. */
    REPLACE,
    /** Keep the enqueued work and drop the new request. */
    KEEP
}
