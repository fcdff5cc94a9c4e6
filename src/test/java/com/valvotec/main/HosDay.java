/*
 * Shared set-up for the hours-of-service tests. driver stops any running alert worker, stores the
 * zone and ruleset settings, and drops the cached ruleset. It must run before
 * RulesetInfo.getInstance, so the next instance is built from the new settings. log creates
 * statuses through the app and then backdates them from Chicago midnight.
 */
package com.valvotec.main;

import android.content.Context;

import androidx.work.WorkManager;

import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/** Test set-up shared by the hours-of-service tests: the driver's zone and ruleset, and a day of duty statuses. */
final class HosDay {
    /**
     * Every day built by these helpers is counted from midnight in this zone.
     */
    static final String ZONE = "America/Chicago";

    private HosDay() {
    }

    /**
     * Sets the driver's zone and ruleset as the app stores them, and drops the cached ruleset. The alert worker's
     * timer is static, so one left by an earlier test is stopped first (it would load its own ruleset meanwhile).
     */
    static void driver(Context ctx, String rule, String rulename) {
        AlertsCalculationService.stopAlertWorker();
        // Also cancels any queued unique work under the same name.
        WorkManager.getInstance().cancelUniqueWork("AlertsCalculationService");
        SharedPrefUtil.setSetting(ctx, "ZoneID", ZONE);
        SharedPrefUtil.setSetting(ctx, "rule", rule);
        SharedPrefUtil.setSetting(ctx, "rulename", rulename);
        RulesetInfo.clearRulesetInstance();
    }

    /** Local midnight of the given day in the driver's zone. */
    static DateTime midnight(DateTime day) {
        // withTimeAtStartOfDay returns the first valid instant of the day, even on a day whose
        // midnight is skipped.
        return day.withZone(DateTimeZone.forID(ZONE)).withTimeAtStartOfDay();
    }

    /** Adds DriverLog rows through the app's own record helper, then dates each at (day + minutes). */
    static void log(Context ctx, DateTime day, Object... minutesAndStatus) {
        CommonData data = new CommonData(ctx);
        for (int i = 0; i < minutesAndStatus.length; i += 2) {
            String uuid = data.createDriverLogRecord((String) minutesAndStatus[i + 1], "0", null);
            // Both Start and modified are overwritten with the same UTC instant, with milliseconds
            // and a Z suffix.
            String start = midnight(day).plusMinutes((Integer) minutesAndStatus[i]).withZone(DateTimeZone.UTC)
                    .toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            IDDLDbAdapter.getInstance(ctx).execSQL("UPDATE DriverLog SET Start='" + start + "', modified='" + start
                    + "' WHERE uuid='" + uuid + "'");
        }
    }
}
