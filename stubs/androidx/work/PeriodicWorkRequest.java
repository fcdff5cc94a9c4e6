// Stands in for androidx.work.PeriodicWorkRequest of the WorkManager 1.0-alpha API (not served):
// a worker class run once at once and then once every period.
package androidx.work;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    final UUID id = UUID.randomUUID();
    final Class<? extends Worker> workerClass;
    final long periodMillis;
    final Data inputData;

    private PeriodicWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        periodMillis = builder.periodMillis;
        inputData = builder.inputData;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final long periodMillis;
        private Data inputData = new Data.Builder().build();

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            this.workerClass = workerClass;
            // Any period is kept, unlike WorkManager, which raises a period under 15 minutes to 15
            // minutes (PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS).
            this.periodMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        /** Tags only serve look-ups by tag, which the app never makes, so none is kept. */
        public Builder addTag(String tag) {
            return this;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
