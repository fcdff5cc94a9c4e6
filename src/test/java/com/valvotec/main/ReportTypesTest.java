package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

/** J4 for DVIR, ELD DOT and variance, and the ELD output file's event list, each from records the app made. */
@RunWith(RobolectricTestRunner.class)
public class ReportTypesTest {
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
        ReportsSupport.signIn(context, server.getBaseUrl(), "jane@example.com");
        ReportsSupport.addDriver(context, "Jane Roadie");
    }

    MainFragmentActivity hub(String more) {
        Intent i = new Intent(context, MainFragmentActivity.class).putExtra("more", more);
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Taps the report row on the Reports tab and returns the report screen it starts. */
    ReportsTypeActivity tapReport(int row) {
        MainFragmentActivity host = hub("reports");
        View view = host.findViewById(row);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        Intent toType = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ReportsTypeActivity.class, toType).setup().get();
    }

    /** Creates the report and returns the text of the PDF that the viewer is started with. */
    static String createReport(ReportsTypeActivity type) throws Exception {
        ReportsSupport.byText(type.getWindow().getDecorView(), "Create Report").performClick();
        Intent toPdf = shadowOf(type).getNextStartedActivity();
        assertNotNull("no PDF screen started", toPdf);
        assertEquals(PDFViewActivity.class.getName(), toPdf.getComponent().getClassName());
        PdfReader reader = new PdfReader(toPdf.getStringExtra("uriPath"));
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        return text;
    }

    /** ELD on with an ELD subscription (the gate), and events as the ELD box's service records them. */
    void eldWithEvents() {
        hub(""); // the main screen is up while the ELD box's service records
        EldSupport.subscribe(server, context, "jane@example.com", "ELD", "Admin Portal", 30);
        SharedPrefUtil.setSetting(context, "ELD", "true");
        SharedPrefUtil.setSetting(context, "ELD_ID", "73215501"); // the paired box's name, as pairing stores it
        SharedPrefUtil.setSetting(context, "VINTOLOCK", "1FUJGLDR12LM12345");
        ApplicationUtil util = new ApplicationUtil(context);
        util.createTelemetryRecord(context, "ELD Start", "", "", "Mi/h", "Units Gallon", false, 15230, 0, 0, 0, 812, 812, 0,
                50, 0, false, true, "Auto", "", "Acme ELD", LoggerFactory.getLogger("BB_LOGS"));
        util.createTelemetryRecord(context, "Ignition On", "", "", "Mi/h", "Units Gallon", false, 15242, 0, 0, 0, 813, 813, 1,
                50, 0, false, true, "Auto", "", "Acme ELD", LoggerFactory.getLogger("BB_LOGS"));
    }

    @Test
    public void dvirReportShowsAnInspectionMadeInTheApp() throws Exception {
        hub(""); // the main screen is up while the inspection is saved
        ApplicationUtil util = new ApplicationUtil(context);
        ArrayList<Field> fields = util.getDefaultFields("IDDLInspection");
        for (Field f : fields)
            if (f.name.equals("Date"))
                f.setVal(util.getCurrentDateGMT());
            else if (f.name.equals("Observation"))
                f.setVal("Brakes adjusted");
        // the inspection form's save: a new IDDLInspection record with the section's default fields
        new Common().createOrModifyTable("IDDLInspection", fields, "owner-1", "app", UUID.randomUUID().toString(), "new",
                "Ottawa, ON", "", "", "", "-75.0", "45.0", "0", "", "", 0, "", "", "-75.0", "45.0", "0", "0");

        String text = createReport(tapReport(R.id.dvirReport));
        assertTrue(text, text.contains("Jane Roadie"));
        assertTrue(text, text.contains("Pre-trip") && text.contains("Brakes adjusted"));
    }

    @Test
    public void eldDotReportListsTheTelemetryEvents() throws Exception {
        eldWithEvents();
        String text = createReport(tapReport(R.id.eldDotReportLayout));
        assertTrue(text, text.contains("Jane Roadie"));
        assertTrue(text, text.contains("73215501"));
        assertTrue(text, text.contains("Acme ELD"));
        assertTrue(text, text.contains("ELD Start") && text.contains("Power Up"));
        assertTrue(text, text.contains("15242"));
    }

    @Test
    public void eldOutputFileListsTheTelemetryEvents() throws Exception {
        eldWithEvents();
        ReportsTypeActivity type = tapReport(R.id.eldDotReportLayout);
        ReportsSupport.byText(type.getWindow().getDecorView(), "Output File").performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("ELD output file: "));
        String csv = new String(Files.readAllBytes(new File(toast.substring("ELD output file: ".length())).toPath()), "UTF-8");
        String events = csv.substring(csv.indexOf("ELD Event List:"), csv.indexOf("End of File:"));
        String[] lines = events.split("\r\n");
        assertEquals(events, 3, lines.length);
        // ELD Start (type 5) then Ignition On (type 6), oldest first, automatic, at the place recorded, on CMV 1 of the list.
        assertTrue(lines[1], lines[1].matches("[0-9A-F]{4},1,1,5,1,\\d{6},\\d{6},\\d+,[0-9.]*,45,-75,0,1,1,0,0,,OTTAWA; ON,[0-9A-F]{2}"));
        assertTrue(lines[2], lines[2].matches("[0-9A-F]{4},1,1,6,\\d,\\d{6},\\d{6},\\d+,[0-9.]*,45,-75,0,1,1,0,0,,OTTAWA; ON,[0-9A-F]{2}"));
        assertTrue(csv, csv.contains(",MW7321,")); // the ELD identifier of the header segment
    }

    @Test
    public void varianceReportShowsTheVehicleHistory() throws Exception {
        EldSupport.subscribe(server, context, "jane@example.com", "ELD", "Admin Portal", 30);
        hub("");
        ReportsSupport.addStatus(context, "On Duty", "15290");
        String now = new ApplicationUtil(context).getCurrentDateGMT();
        for (String type : new String[]{"Vehicle Started", "Vehicle Stopped"}) {
            JSONObject item = new JSONObject().put("Type", type).put("Time", now).put("Vehicle_VIN", "1FUJGLDR12LM12345")
                    .put("Odometer", "15300").put("Speed", "0 Mi/h").put("Location", "[\"45.0\",\"-75.0\",\"Ottawa, ON\"]")
                    .put("owner", "owner-1").put("source", "app").put("locationName", "Ottawa, ON").put("longitude", "-75.0")
                    .put("latitude", "45.0").put("Distance", "0").put("Direction", "N");
            new ApplicationUtil(context).createHistoryRecord(context, item, "", "", LoggerFactory.getLogger("BB_LOGS"));
        }
        String text = createReport(tapReport(R.id.varianceReport));
        assertTrue(text, text.contains("Vehicle Started") && text.contains("Vehicle Stopped"));
        assertTrue(text, text.contains("15300"));
    }
}
