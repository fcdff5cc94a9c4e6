/*
 * Adds a driver and two duty statuses, opens the Reports tab and taps the DDL report to reach
 * ReportsTypeActivity with the name DDL. It then creates the report and reads page one of the
 * resulting PDF with the PDF text extractor. The page must contain the driver's name, Acme
 * Haulage, both statuses and the 1250 odometer value.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A report tapped on the Reports tab becomes a PDF with the driver's header and the day's entries. */
@RunWith(RobolectricTestRunner.class)
public class ReportGenerateTest {
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
    }

    @Test
    public void ddlReportFromTheReportsTabIsAPdfOfTheDay() throws Exception {
        ReportsSupport.addDriver(context, "Jane Roadie");
        ReportsSupport.addStatus(context, "On Duty", "1200");
        ReportsSupport.addStatus(context, "Driving", "1250");

        Intent toReports = new Intent(context, MainFragmentActivity.class).putExtra("more", "reports");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, toReports).setup().get();
        // Idling runs the work posted while the tab starts, before the report row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.ddlReport).performClick();
        Intent toType = shadowOf(host).getNextStartedActivity();
        assertEquals(ReportsTypeActivity.class.getName(), toType.getComponent().getClassName());
        assertEquals("DDL", toType.getStringExtra("name"));

        ReportsTypeActivity type = Robolectric.buildActivity(ReportsTypeActivity.class, toType).setup().get();
        ReportsSupport.byText(type.getWindow().getDecorView(), "Create Report").performClick();
        Intent toPdf = shadowOf(type).getNextStartedActivity();
        // Without this check, a missing intent would surface as a NullPointerException instead of
        // this message.
        assertNotNull("no PDF screen started", toPdf);
        assertEquals(PDFViewActivity.class.getName(), toPdf.getComponent().getClassName());
        File pdf = new File(toPdf.getStringExtra("uriPath"));
        // The uriPath extra and the intent's data URI must name the same file.
        assertEquals(pdf, new File(toPdf.getData().getPath()));

        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        // The extracted text is the failure message, so a miss shows what the page holds.
        assertTrue(text, text.contains("Jane Roadie"));
        assertTrue(text, text.contains("Acme Haulage"));
        assertTrue(text, text.contains("On Duty"));
        assertTrue(text, text.contains("Driving"));
        // 1250 is the Driving entry's value, so finding it shows that the second status reached
        // the page.
        assertTrue(text, text.contains("1250"));
    }
}
