// Stands in for androidx.work.Data of the WorkManager 1.0-alpha API (not served): the string
// key/value input a request hands to its worker.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, String> values;

    private Data(Map<String, String> values) {
        this.values = values;
    }

    /** The value stored under key, or null. */
    public String getString(String key) {
        return values.get(key);
    }

    public static final class Builder {
        private final Map<String, String> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /**
         * build sets no size limit, unlike WorkManager, whose build throws IllegalStateException
         * past Data.MAX_DATA_BYTES.
         */
        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
