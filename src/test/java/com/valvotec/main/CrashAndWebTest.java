/*
 * Covers two error paths, with the backend address set in setUp. ErrorLogSender must turn a crash
 * report into a mail intent and an Error telemetry row, and the web page activity must show a
 * toast when no network is active. The crash test first gives the app a driver, ELD on and a PTO
 * value, because the mail and the record draw on them.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The crash report mail and its Error telemetry record; the in-app web page offline. */
@RunWith(RobolectricTestRunner.class)
public class CrashAndWebTest {
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
    }

    @Test
    public void crashIsMailedAndRecordedWhileOnEld() throws Exception {
        // The driver's name heads the mail subject checked below.
        ReportsSupport.addDriver(context, "Jane Roadie");
        SharedPrefUtil.setSetting(context, "ELD", "true");
        // currPTO feeds the PTO column of the Error record.
        SharedPrefUtil.setSetting(context, "currPTO", "1");
        CrashReportData crash = new CrashReportData();
        crash.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        crash.put(ReportField.USER_COMMENT, "It froze on the map");
        new ErrorLogSender(RuntimeEnvironment.getApplication()).send(crash);

        Intent mail, started;
        // Every started activity is drained and the last ACTION_SEND one kept, so any other
        // started activity is skipped; the loop ends when none remain.
        for (mail = null; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_SEND.equals(started.getAction()))
                mail = started;
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Jane Roadie - Crash Log from "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        Cursor c = IDDLDbAdapter.getInstance(context).rawQuery("SELECT Remarks, PTO FROM Telemetry WHERE Type = ?", new String[]{"Error"});
        assertTrue("no Error telemetry record", c.moveToFirst());
        assertTrue(c.getString(0), c.getString(0).contains("It froze on the map"));
        assertEquals("1", c.getString(1));
        c.close();
        // Sending the crash leaves ELD switched off.
        assertEquals("false", SharedPrefUtil.getSetting(context, "ELD", ""));
    }

    @Test
    public void webPageOfflineSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the test puts the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(WebViewActivity.class,
                new Intent(context, WebViewActivity.class).putExtra("URL", server.getBaseUrl() + "ResetPassword")).setup();
        assertEquals("No Internet Connection !", ShadowToast.getTextOfLatestToast());
    }
}
