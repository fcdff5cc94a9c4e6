/*
 * Checks that each report type is built from records the app itself writes. Before every test,
 * setUp starts the app against the Backend rule's server, signs in and inserts a driver row, so
 * every report has a driver header. A test seeds statuses, inspections, telemetry or vehicle
 * history through the app's own helpers. tapReport then opens the report screen from the Reports
 * tab, and createReport follows the next started intent to the PDF and reads back page one.
 * eldWithEvents turns on the ELD settings and pins telemetry timestamps one second apart, so the
 * order of events in the outputs is predictable.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;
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
import java.time.LocalDate;
import java.time.ZoneOffset;

/** Reports for DVIR, ELD DOT and variance, and the ELD output file's event list, each from records the app made. */
@RunWith(RobolectricTestRunner.class)
public class ReportTypesTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own Backend and no
     * subscription granted in one test is seen by another.
     */
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        // AppStart.process returns the Context every later helper writes through, so signIn and
        // addDriver must come after it.
        context = AppStart.process(server.getBaseUrl());
        ReportsSupport.signIn(context, server.getBaseUrl(), "jane@example.com");
        ReportsSupport.addDriver(context, "Jane Roadie");
    }

    /**
     * Starts MainFragmentActivity with the given "more" extra ("" for the main screen, "reports"
     * for the Reports tab). It then idles the main looper so posted work has run before the caller
     * reads views.
     */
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
        // The Reports tab can hide rows (ReportsTabTest sees the ELD and variance rows GONE on an
        // expired subscription), so this fails clearly instead of clicking a hidden view.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // getNextStartedActivity pops the intent the click recorded, and that same intent, extras
        // included, builds the report screen.
        Intent toType = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ReportsTypeActivity.class, toType).setup().get();
    }

    /** Creates the report and returns the text of the PDF that the viewer is started with. */
    static String createReport(ReportsTypeActivity type) throws Exception {
        // byText returns null when no view shows exactly this text, so a renamed button fails here
        // with a NullPointerException.
        ReportsSupport.byText(type.getWindow().getDecorView(), "Create Report").performClick();
        Intent toPdf = shadowOf(type).getNextStartedActivity();
        assertNotNull("no PDF screen started", toPdf);
        assertEquals(PDFViewActivity.class.getName(), toPdf.getComponent().getClassName());
        // The uriPath extra is opened as a plain file path, and only page 1 is extracted, so
        // assertions can only see first-page content.
        PdfReader reader = new PdfReader(toPdf.getStringExtra("uriPath"));
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        return text;
    }

    /**
     * ELD on with an ELD subscription (the gate), and events (type, odometer) as the ELD box's service records them,
     * dated a second apart from today's midnight (GMT).
     */
    void eldWithEvents(Object... typesAndOdometers) {
        hub(""); // the main screen is up while the ELD box's service records
        // The subscription is set up before the ELD setting is switched on, because it is the gate
        // for ELD reports.
        EldSupport.subscribe(server, context, "jane@example.com", "ELD", "Admin Portal", 30);
        SharedPrefUtil.setSetting(context, "ELD", "true");
        SharedPrefUtil.setSetting(context, "ELD_ID", "73215501"); // the paired box's name, as pairing stores it
        SharedPrefUtil.setSetting(context, "VINTOLOCK", "1FUJGLDR12LM12345");
        ApplicationUtil util = new ApplicationUtil(context);
        // The arguments come in pairs: a String type at even indexes and an Integer odometer after
        // it. An odd count throws ArrayIndexOutOfBoundsException, and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < typesAndOdometers.length; i += 2) {
            String id = util.createTelemetryRecord(context, (String) typesAndOdometers[i], "", "", "Mi/h", "Units Gallon", false,
                    (Integer) typesAndOdometers[i + 1], 0, 0, 0, 812, 812, 0, 50, 0, false, true, "Auto", "P", "Acme ELD", LoggerFactory.getLogger("BB_LOGS"));
            // The stored Date is overwritten so pair i/2 sits i/2 seconds after today's UTC
            // midnight; for example, the third pair (i = 4) becomes T00:00:02.000Z. The seconds
            // digit is a single character, which holds for up to ten pairs.
            IDDLDbAdapter.getInstance(context).open().getWritableDatabase().execSQL("UPDATE Telemetry SET Date = ? WHERE uuid = ?",
                    new Object[]{LocalDate.now(ZoneOffset.UTC) + "T00:00:0" + i / 2 + ".000Z", id});
        }
    }

    @Test
    public void dvirReportShowsAnInspectionMadeInTheApp() throws Exception {
        hub(""); // the main screen is up while the inspection is saved
        // The inspection is dated with the current GMT time so it falls in today's records. The
        // empty shipper keeps the default.
        ReportsSupport.addInspection(context, new ApplicationUtil(context).getCurrentDateGMT(), "Brakes adjusted", "");

        String text = createReport(tapReport(R.id.dvirReport));
        assertTrue(text, text.contains("Jane Roadie"));
        // Pre-trip comes from the inspection's default fields, because addInspection only sets the
        // date, observation and shipper.
        assertTrue(text, text.contains("Pre-trip") && text.contains("Brakes adjusted"));
    }

    /** Each DDL format with its own builders, over the same day: 8 hours off duty, a pre-trip inspection, then work. */
    @Test
    public void ddlFormatsShowWhatTheirBuildersCompute() throws Exception {
        hub(""); // the main screen is up while the records are saved
        SharedPrefUtil.setSetting(context, "rule", "canada_standard"); // its daily off duty of 10 hours may be deferred
        SharedPrefUtil.setSetting(context, "rulename", "Canada Cycle 1 - 7/70 Rule");
        // RulesetInfo holds a cached ruleset instance, so it is cleared after the rule settings
        // change to make the reports read the Canadian rule.
        RulesetInfo.clearRulesetInstance();
        // The day runs: off duty from midnight, inspection at 07:30, on duty at 08:00 at the same
        // odometer, then driving at 09:00 after 80 more units.
        ReportsSupport.addStatus(context, "Off Duty", "20400", "2026-03-10T00:00:00.000Z");
        ReportsSupport.addInspection(context, "2026-03-10T07:30:00.000Z", "Brakes adjusted", "Prairie Grain");
        ReportsSupport.addStatus(context, "On Duty", "20400", "2026-03-10T08:00:00.000Z");
        ReportsSupport.addStatus(context, "Driving", "20480", "2026-03-10T09:00:00.000Z");
        // the 160 km rule switched on that day, as the settings' switch records it
        new CommonData(context).createHistoryWithType("Ruleset", 0, 0, "", "2026-03-10T06:00:00.000Z", "",
                "Ruleset change Canada (Disabled 160Km) > Canada (Enabled 160Km)");
        // The array is sized 7 so the format number indexes it directly; slots 0, 4 and 6 stay
        // null.
        String[] text = new String[7];
        for (int format : new int[]{1, 2, 3, 5}) {
            SharedPrefUtil.setSetting(context, "DDL", String.valueOf(format)); // as Report Formats stores the pick
            // A new screen is built for each format, after the DDL setting for that format has
            // been written.
            ReportsTypeActivity type = Robolectric.buildActivity(ReportsTypeActivity.class,
                    new Intent(context, ReportsTypeActivity.class).putExtra("name", "DDL")).setup().get();
            ((Button) type.findViewById(R.id.fromDate)).setText("2026-03-10");
            ((Button) type.findViewById(R.id.toDate)).setText("2026-03-10");
            // Runs of whitespace collapse to one space, so phrases that the PDF wraps across lines
            // still match.
            text[format] = createReport(type).replaceAll("\\s+", " ");
        }
        // Clearing the cache again keeps the Canadian ruleset from carrying into later tests.
        RulesetInfo.clearRulesetInstance();
        String fmcsa = text[1];
        assertTrue(fmcsa, fmcsa.contains("Shipper: Prairie Grain"));
        // the work diary's table: each entry with the inspections up to the next, at the place recorded
        assertTrue(text[2], text[2].contains("Pre-trip Inspection [\"45.0\",\"-75.0\",\"Ottawa, ON\"] Brakes adjusted"));
        assertTrue(text[3], text[3].contains("Off-duty Deferral: Day 1") && text[3].contains("160 km Rule On"));
        assertTrue(text[5], text[5].contains("Pre-trip Inspection: 07:30:00 AM Pass") && text[5].contains("Non-Failure Observation"));
        // Format 1 must show none of the other formats' extras, which shows each format is built
        // by its own builder.
        for (String other : new String[]{"Ottawa, ON", "Deferral", "160 km", "07:30:00 AM", "Non-Failure Observation"})
            assertFalse(fmcsa, fmcsa.contains(other));
    }

    @Test
    public void eldDotReportListsTheTelemetryEvents() throws Exception {
        // Ignition On is expected to print as Power Up, with its odometer of 20480.
        eldWithEvents("ELD Start", 20468, "Ignition On", 20480);
        String text = createReport(tapReport(R.id.eldDotReportLayout));
        assertTrue(text, text.contains("Jane Roadie"));
        // This is the ELD_ID setting written by eldWithEvents.
        assertTrue(text, text.contains("73215501"));
        assertTrue(text, text.contains("Acme ELD"));
        assertTrue(text, text.contains("ELD Start") && text.contains("Power Up"));
        assertTrue(text, text.contains("20480"));
    }

    @Test
    public void eldDotReportShowsNoMalfunctionWhenNoneFallsInTheDay() throws Exception {
        eldWithEvents("Diagnostic", 20468, "Ignition On", 20480);
        // Moving the diagnostic to an earlier year keeps a diagnostic row in the table but outside
        // today's day, so the header must still read no malfunction.
        IDDLDbAdapter.getInstance(context).execSQL("UPDATE Telemetry SET Date = '2020-01-01T00:00:00.000Z', Diagnostic = 'Engine sync' WHERE Type = 'Diagnostic'");
        String text = createReport(tapReport(R.id.eldDotReportLayout));
        assertTrue(text, text.contains("ELD Malfunction: No"));
    }

    @Test
    public void eldOutputFileListsTheTelemetryEvents() throws Exception {
        eldWithEvents("ELD Start", 20468, "Ignition On", 20480, "Driving", 20480, "On Duty", 20496, "Diagnostic", 20496);
        ReportsTypeActivity type = tapReport(R.id.eldDotReportLayout);
        // Output File writes the file and reports its path in a toast, which is the only place
        // this test learns the path.
        ReportsSupport.byText(type.getWindow().getDecorView(), "Output File").performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("ELD output file: "));
        String csv = new String(Files.readAllBytes(new File(toast.substring("ELD output file: ".length())).toPath()), "UTF-8");
        // The text is cut between the event-list header and the end-of-file marker and split on
        // CRLF. lines[0] is the header itself, so events start at index 1, and split drops the
        // trailing empty string.
        String[] lines = csv.substring(csv.indexOf("ELD Event List:"), csv.indexOf("End of File:")).split("\r\n");
        // Oldest first, automatic, at the place recorded, on CMV 1 of the list: event type and code, then the miles
        // since the last engine power-up (Ignition On at 20480; none before it).
        String[] typeCodeMiles = {"5,1,\\d{6},\\d{6},0", "6,1,\\d{6},\\d{6},0", "1,3,\\d{6},\\d{6},0", "1,4,\\d{6},\\d{6},16", "7,1,\\d{6},\\d{6},16"};
        for (int i = 0; i < typeCodeMiles.length; i++)
            assertTrue(lines[i + 1], lines[i + 1].matches("[0-9A-F]{4},1,1," + typeCodeMiles[i] + ",[0-9.]*,45,-75,0,1,1,0,0,,OTTAWA; ON,[0-9A-F]{2}"));
        // the diagnostic event again in its own segment, with its malfunction/diagnostic code
        assertEquals("Malfunctions and Data Diagnostic Events:", lines[6]);
        // The segment line carries code P, odometer 20496 and the 812 passed to
        // createTelemetryRecord, printed as 812.0.
        assertTrue(lines[7], lines[7].matches("[0-9A-F]{4},1,P,\\d{6},\\d{6},20496,812.0,[^,]*,1,[0-9A-F]{2}"));
        // Eight lines means header, five events, segment title and one diagnostic, with nothing
        // else before the end marker.
        assertEquals(8, lines.length);
        // The surrounding commas make this match a whole field, not part of a longer value.
        assertTrue(csv, csv.contains(",MW7321,")); // the ELD identifier of the header segment
    }

    @Test
    public void varianceReportShowsTheVehicleHistory() throws Exception {
        // The subscription is granted before the main screen starts, so the variance row is
        // expected to be visible when the Reports tab opens.
        EldSupport.subscribe(server, context, "jane@example.com", "ELD", "Admin Portal", 30);
        hub("");
        ReportsSupport.addStatus(context, "On Duty", "15290");
        String now = new ApplicationUtil(context).getCurrentDateGMT();
        for (String type : new String[]{"Vehicle Started", "Vehicle Stopped"}) {
            JSONObject item = new JSONObject().put("Type", type).put("Time", now).put("Vehicle_VIN", "1FUJGLDR12LM12345")
                    .put("Odometer", "15300").put("Speed", "0 Mi/h").put("Location", "[\"45.0\",\"-75.0\",\"Ottawa, ON\"]")
                    .put("owner", "owner-1").put("source", "app").put("locationName", "Ottawa, ON").put("longitude", "-75.0")
                    .put("latitude", "45.0").put("Distance", "0").put("Direction", "N");
            // Both records share the same time, VIN and odometer and differ only in Type, so the
            // report must list them both and not merge them.
            new ApplicationUtil(context).createHistoryRecord(context, item, "", "", LoggerFactory.getLogger("BB_LOGS"));
        }
        String text = createReport(tapReport(R.id.varianceReport));
        assertTrue(text, text.contains("Vehicle Started") && text.contains("Vehicle Stopped"));
        assertTrue(text, text.contains("15300"));
    }
}
