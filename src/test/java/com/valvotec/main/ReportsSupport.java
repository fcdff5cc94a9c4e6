/*
 * Static helpers that seed report-test state the way the app's own code does. They write the prefs
 * and a driver row, sign in through ServerCalls, record duty statuses through CommonData, and save
 * inspections through Common.createOrModifyTable with ApplicationUtil's default fields. byText
 * finds a view by its exact text, and await pumps the main looper until an asynchronous condition
 * holds. The dated addStatus depends on the undated one returning the new row's uuid.
 */
package com.valvotec.main;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared set-up of the report tests: a signed-up driver and the records the app itself makes. */
final class ReportsSupport {

    private ReportsSupport() {
    }

    /** The driver row as sign-up writes it, with the header fields filled in the driver info screen. */
    static String addDriver(Context context, String name) {
        String uuid = UUID.randomUUID().toString();
        // The pref key is used exactly as written. The owner-1 value matches the owner column of
        // the driver row and of inspections, and ReportsTabTest expects it as the redirect's
        // driverId.
        SharedPrefUtil.setSetting(context, "OWNER ", "owner-1");
        SharedPrefUtil.setSetting(context, "ZoneID", "GMT");
        SharedPrefUtil.setSetting(context, "Location", "[\"45.0\",\"-75.0\",\"Ottawa, ON\"]");
        // Plain SQL with fixed created and modified stamps and synced '0'. Only uuid and name
        // vary, so each call adds another driver row and never replaces one.
        IDDLDbAdapter.getInstance(context).open().getWritableDatabase().execSQL(
                "INSERT INTO IDDLDriverInformation (uuid, rev, created, modified, deleted, owner, source, Email, Name,"
                        + " Drivers_License, Carrier, Main_Office_Address, Home_Terminal, synced) VALUES (?,'','2026-01-01T00:00:00.000Z',"
                        + "'2026-01-01T00:00:00.000Z',0,'owner-1','app','driver@example.com',?,'D1234567','Acme Haulage','1 Main St','Yard 5','0')",
                new Object[]{uuid, name});
        return uuid;
    }

    /** An account on the backend stand-in, signed in as log-in leaves it (source and password kept). */
    static void signIn(Context context, String baseUrl, String email) throws Exception {
        ServerCalls.signedIn(context, ServerCalls.account(baseUrl, email, "pw1"), "pw1");
    }

    /** A duty status change as the app records it. */
    static String addStatus(Context context, String status, String odometer) {
        // Returns the value createDriverLogRecord gives back, which the dated overload uses as the
        // row's uuid.
        return new CommonData(context).createDriverLogRecord(status, odometer, "Manual");
    }

    /** A duty status change as the app records it, dated at start (GMT). */
    static void addStatus(Context context, String status, String odometer, String start) {
        // The returned uuid selects exactly the row just created, so only that status gets the
        // fixed Start.
        IDDLDbAdapter.getInstance(context).open().getWritableDatabase().execSQL("UPDATE DriverLog SET Start = ? WHERE uuid = ?",
                new Object[]{start, addStatus(context, status, odometer)});
    }

    /** The inspection form's save: a new pre-trip IDDLInspection record with the section's default fields. */
    static void addInspection(Context context, String date, String observation, String shipper) {
        ApplicationUtil util = new ApplicationUtil(context);
        ArrayList<Field> fields = util.getDefaultFields("IDDLInspection");
        // Only Date, Observation and Shipper are overwritten; every other field, including the
        // inspection type, keeps its default.
        for (Field f : fields)
            if (f.name.equals("Date"))
                f.setVal(date);
            else if (f.name.equals("Observation"))
                f.setVal(observation);
            else if (f.name.equals("Shipper"))
                f.setVal(shipper);
        // A random uuid each time means repeated calls add separate inspections.
        new Common().createOrModifyTable("IDDLInspection", fields, "owner-1", "app", UUID.randomUUID().toString(), "new",
                "Ottawa, ON", "", "", "", "-75.0", "45.0", "0", "", "", 0, "", "", "-75.0", "45.0", "0", "0");
    }

    /** The first view under root showing exactly this text. */
    static View byText(View root, String text) {
        // contentEquals compares characters against any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        // The search is depth-first, in child order, and returns the first match. It returns null
        // when nothing under root matches.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean await(BooleanSupplier condition) {
        // The ten-second deadline is measured in wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            // Each round advances looper time by 100 ms and sleeps 50 ms of real time so
            // background threads can progress. An interrupt ends the wait and returns false.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
