/*
 * Checks that the ELD DOT report row on the reports screen shows only once an ELD subscription has
 * been granted, then drives the report form to submit an output file to a local FMCSA web service
 * and to ping it. setUp starts that service and points the app's FMCSAServiceUrl setting at it
 * before anything is sent. It then signs in and adds a driver with an on-duty status, so the
 * generated file has a named driver to carry. The test reads what the service received and the
 * toasts the app shows. tearDown stops the service, so each test starts with a fresh one.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.valvotec.util.SharedPrefUtil;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import backend.FmcsaServer;

/** The ELD DOT report's output file, submitted to FMCSA and pinged, behind the ELD subscription. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EldOutputFileTest {
    /**
     * The app's backend for each test; its base URL is passed both to AppStart and to the sign-in.
     */
    @Rule
    public final Backend server = Backend.create();
    FmcsaServer fmcsa;
    Context context;

    @Before
    public void setUp() throws Exception {
        fmcsa = new FmcsaServer(0);
        // The service must be running and used as the trust store before the app starts, so the
        // submission's HTTPS connection can reach it.
        fmcsa.start();
        fmcsa.useAsTrustStore();
        context = AppStart.process(server.getBaseUrl());
        // This needs the context that AppStart.process returns, so it must come after it.
        SharedPrefUtil.setSetting(context, "FMCSAServiceUrl", fmcsa.getUrl());
        ReportsSupport.signIn(context, server.getBaseUrl(), "jane@example.com");
        ReportsSupport.addDriver(context, "Jane Roadie");
        ReportsSupport.addStatus(context, "On Duty", "1200");
    }

    @After
    public void tearDown() {
        fmcsa.stop();
    }

    /**
     * Each call builds a new activity, so the report row's visibility reflects the subscription
     * state at the time of the call; the test opens the screen again after subscribing for this
     * reason.
     */
    MainFragmentActivity openReports() {
        Intent toReports = new Intent(context, MainFragmentActivity.class).putExtra("more", "reports");
        return Robolectric.buildActivity(MainFragmentActivity.class, toReports).setup().get();
    }

    @Test
    public void eldSubscriberSubmitsOutputFileAndPings() {
        // Behind the gate: no ELD report row until the app's own check has read the granted subscription.
        MainFragmentActivity first = openReports();
        assertEquals(View.GONE, first.findViewById(R.id.eldDotReportLayout).getVisibility());
        EldSupport.subscribe(server, context, "jane@example.com", "ELD", "Admin Portal", 30); // the app's check, as log-in and the download sync run it
        MainFragmentActivity host = openReports();
        View eldRow = host.findViewById(R.id.eldDotReportLayout);
        assertEquals(View.VISIBLE, eldRow.getVisibility());
        eldRow.performClick();
        // Robolectric only records the started intent, so the test builds the report type activity
        // from that intent itself.
        Intent toType = shadowOf(host).getNextStartedActivity();
        ReportsTypeActivity type = Robolectric.buildActivity(ReportsTypeActivity.class, toType).setup().get();

        ((EditText) type.findViewById(R.id.eldRegistrationId)).setText("AB12");
        ((EditText) type.findViewById(R.id.outputComment)).setText("roadside");
        // The default verifier is captured before the submission, and compared after it, to show
        // the submission did not replace the process-wide default.
        HostnameVerifier appDefault = HttpsURLConnection.getDefaultHostnameVerifier();
        ReportsSupport.byText(type.getWindow().getDecorView(), "Submit to FMCSA").performClick();
        // The toast appears asynchronously, so await polls for it before its text is read.
        assertTrue("no submit toast", ReportsSupport.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("FMCSA Web-Service Submit Successful", ShadowToast.getTextOfLatestToast());
        assertSame("the FMCSA host check is the submission's alone", appDefault, HttpsURLConnection.getDefaultHostnameVerifier());
        assertEquals(1, fmcsa.submissions.size());
        // Going by the assertions, indexes 2, 3 and 4 of each received entry hold the registration
        // id, the file name and the file body.
        String[] sent = fmcsa.submissions.get(0);
        assertEquals("AB12", sent[2]);
        assertTrue(sent[3], sent[3].startsWith("Roadi") && sent[3].endsWith(".csv"));
        // The body carries the driver's surname and first name in upper case, and the typed
        // comment "roadside" upper-cased after the registration id.
        assertTrue(sent[4], sent[4].startsWith("ELD File Header Segment:") && sent[4].contains("ROADIE,JANE")
                && sent[4].contains("AB12,MW5001,ROADSIDE") && sent[4].contains("End of File:"));

        ReportsSupport.byText(type.getWindow().getDecorView(), "Ping FMCSA").performClick();
        assertTrue(ReportsSupport.await(() -> "FMCSA Web-Service Ping Success".equals(ShadowToast.getTextOfLatestToast())));
        // Stopping the service makes the second ping fail, so the test sees both the success toast
        // and the failure toast.
        fmcsa.stop();
        ReportsSupport.byText(type.getWindow().getDecorView(), "Ping FMCSA").performClick();
        assertTrue(ReportsSupport.await(() -> "FMCSA Web-Service Ping Failed".equals(ShadowToast.getTextOfLatestToast())));
    }
}
