/*
 * Runs three report flows against a Backend rule, using an app started by AppStart and a driver
 * named Jane Roadie. An over-limit odometer leads through an alert to the odometer help page and
 * back to the same PDF. PrintActivity hands a PDF to PrintDialogActivity. A missing signature
 * prompted on the Reports tab is drawn and saved, after which the prompt is gone and page one
 * paints an image. ddlReport and sign are the shared steps.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The odometer help round trip, PrintActivity and adding the missing signature from the Reports tab. */
@RunWith(RobolectricTestRunner.class)
public class ReportFlowsTest {
    @Rule
    public final Backend server = Backend.create();
    /**
     * Set freshly in setUp before each test, from the app that AppStart started.
     */
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
        ReportsSupport.addDriver(context, "Jane Roadie");
    }

    /** The DDL report of today, as the report screen starts its viewer. */
    Intent ddlReport() {
        Intent toType = new Intent(context, ReportsTypeActivity.class).putExtra("name", "DDL");
        ReportsTypeActivity type = Robolectric.buildActivity(ReportsTypeActivity.class, toType).setup().get();
        ReportsSupport.byText(type.getWindow().getDecorView(), "Create Report").performClick();
        // The next started intent is the viewer's, and it carries the PDF path in uriPath.
        return shadowOf(type).getNextStartedActivity();
    }

    /** Opens the signature screen, signs on its pad and saves. */
    static DriverSignatureActivity sign(Intent toSign) {
        DriverSignatureActivity sign = Robolectric.buildActivity(DriverSignatureActivity.class, toSign).setup().get();
        // The pad's drawing view is the first child of the signaturePad container, so touches go
        // to it directly.
        View pad = ((ViewGroup) sign.findViewById(R.id.signaturePad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down, move and up from (5,5) to (60,30) draw one stroke, so the pad holds a signature
        // before Save.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 60, 30, 0));
        ReportsSupport.byText(sign.getWindow().getDecorView(), "Save").performClick();
        return sign;
    }

    @Test
    public void odometerOutOfLimitLeadsToTheHelpAndBackToTheReport() throws Exception {
        ReportsSupport.addStatus(context, "On Duty", "12000000"); // more than the ELD odometer field holds
        Intent toPdf = ddlReport();
        // The report screen flags the value that is out of range in an extra, and the viewer
        // reacts to it.
        assertTrue(toPdf.getBooleanExtra("OdometerNotInLimit", false));
        PDFViewActivity viewer = Robolectric.buildActivity(PDFViewActivity.class, toPdf).setup().get();
        // Building the viewer shows the alert during setup, so the latest alert dialog is the
        // viewer's.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show me How to Fix", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click start the help screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toHelp = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), toHelp.getComponent().getClassName());

        // The help intent targets MainFragmentActivity, which opens straight onto the odometer
        // troubleshooting page.
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, toHelp).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Odometer Troubleshooting Process", ((TextView) host.findViewById(R.id.headingstut)).getText().toString());
        String page = shadowOf((WebView) host.findViewById(R.id.webhtml)).getLastLoadedUrl();
        assertEquals("file:///android_asset/Odometer_Troubleshooting_Process.html", page);
        context.getAssets().open("Odometer_Troubleshooting_Process.html").close(); // the page is there, not the error page
        Button back = host.findViewById(R.id.backhelplist);
        // The back button is labelled with the screen it returns to.
        assertEquals("Reports", back.getText().toString());
        back.performClick();
        Intent again = shadowOf(host).getNextStartedActivity();
        assertEquals(PDFViewActivity.class.getName(), again.getComponent().getClassName());
        // Going back must reopen the viewer on the same file, with uriPath, sdpath and the data
        // URI path all matching the first viewer's intent.
        assertEquals(toPdf.getStringExtra("uriPath"), again.getStringExtra("uriPath"));
        assertEquals(toPdf.getStringExtra("sdpath"), again.getStringExtra("sdpath"));
        assertEquals(toPdf.getStringExtra("uriPath"), again.getData().getPath());
    }

    @Test
    public void printActivityOpensThePrintDialogForTheReport() {
        ReportsSupport.addStatus(context, "On Duty", "1200");
        // The returned intent is discarded; the call only creates the report before PrintActivity
        // starts.
        ddlReport();
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class).setup().get();
        Intent toDialog = shadowOf(print).getNextStartedActivity();
        assertEquals(PrintDialogActivity.class.getName(), toDialog.getComponent().getClassName());
        assertEquals("application/pdf", toDialog.getType());
        assertEquals("/sdcard/report.pdf", toDialog.getData().getPath());
        assertEquals("docTitle", toDialog.getStringExtra("title"));
        // The dialog activity built from that intent must still be running after setup.
        assertFalse(Robolectric.buildActivity(PrintDialogActivity.class, toDialog).setup().get().isFinishing());
    }

    @Test
    public void missingSignatureIsAddedFromReportsAndSignsTheReport() throws Exception {
        Intent toReports = new Intent(context, MainFragmentActivity.class).putExtra("more", "reports");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, toReports).setup().get();
        // Opening the Reports tab with no signature on file shows this prompt at once.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(ReportsSupport.byText(prompt.getWindow().getDecorView(), "No Signature"));
        ReportsSupport.byText(prompt.getWindow().getDecorView(), "Edit Info").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toSign = shadowOf(host).getNextStartedActivity();
        assertEquals(DriverSignatureActivity.class.getName(), toSign.getComponent().getClassName());

        DriverSignatureActivity sign = sign(toSign);
        // Saving finishes the signature screen without starting another, so the user returns to
        // the Reports tab.
        assertTrue(sign.isFinishing());
        assertNull("reports left for the main screen", shadowOf(sign).getNextStartedActivity());

        // Clearing the shown-dialog record means getLatestDialog only sees dialogs from the
        // rebuilt hub.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainFragmentActivity.class, toReports).setup();
        assertNull("still asks for a signature", ShadowDialog.getLatestDialog());
        PdfReader reader = new PdfReader(ddlReport().getStringExtra("uriPath"));
        // ISO-8859-1 maps each content-stream byte to one character. " Do" is the PDF operator
        // that paints an XObject such as an image.
        String page = new String(reader.getPageContent(1), "ISO-8859-1");
        reader.close();
        assertTrue("report carries no signature image", page.contains(" Do"));
    }
}
