/*
 * Turns the report picked by the "name" extra into a PDF and, for ELD, into an output CSV file.
 * onCreate picks the format from shared preferences and sets both date buttons to today in the
 * driver's zone; the button text is the only store of the range, read back by from() and to().
 * generateReport loads the format's HTML template and layout properties, builds a value map per
 * day with values(), which draws its data from ReportObjects, and feeds the filled HTML to
 * ParseHTMLReport. writeOutputFile builds every CSV line through line(), which adds to
 * fileCheckSum, so all lines must be built in file order in one pass. local() and localIso()
 * supply SQL expressions that shift GMT columns to the driver's zone.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.valvotec.util.DriverInfoBean;
import com.valvotec.util.FMCSAWebService;
import com.valvotec.util.ParseHTMLReport;
import com.valvotec.util.ReportObjects;
import com.valvotec.util.RulesetInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Builds the report tapped on the Reports tab (extra "name": DDL, DVIR, ELD, AOBRD or Variance) for the
 * picked days, from the chosen format's template and layout properties in assets/reports, writes it as a
 * PDF through ParseHTMLReport and shows it in PDFViewActivity. The ELD DOT report also writes the ELD
 * output file (CSV) and submits it to FMCSA or pings the service.
 */
public class ReportsTypeActivity extends Activity {
    private static final String TAG = "ReportsTypeActivity";
    /** DDL formats in the order of the DDL setting (0-6) written by ReportFormatsActivity. */
    static final String[] DDL_FORMATS = {"DDL_FMCSA_Portrait", "DDL_FMCSA_Standard", "DDL_Australia_Work_Diary", "DDL_Canada",
            "DDL_Canada_Enterprise", "DDL_Enterprise", "DDL_Basic"};
    /** Highest odometer the ELD output fields hold (ReportObjects.validateTotalVehicleMiles). */
    private static final double ODOMETER_LIMIT = 9999999;

    /**
     * All three are set in onCreate before any button handler can run; zone is a Joda zone ID and
     * falls back to "GMT".
     */
    String name, format, zone;
    ReportObjects ro;
    Button fromDate, toDate;
    /**
     * Reset at the start of each generateReport and set by checkOdometer or by a day whose end
     * odometer is below its start; passed on to the viewer as an extra.
     */
    boolean odometerNotInLimit;
    /**
     * Set by writeOutputFile and read right after it by createOutputFile and submitFmcsa.
     */
    File csvFile;
    /**
     * Running total of the line check values, reset at the start of writeOutputFile and folded
     * into the end-of-file check value.
     */
    int fileCheckSum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports_type);
        name = getIntent().getStringExtra("name");
        // ReportObjects is told whether the ruleset name contains "Oil Field".
        ro = new ReportObjects(this, getSetting("rulename", "").contains("Oil Field"));
        zone = getSetting("ZoneID", "GMT");
        // The DDL setting must be a number from 0 to 6, or parsing or the array lookup throws in
        // onCreate. ELD and AOBRD both follow the AOBRD setting: "0" gives AOBRD_Telemetry,
        // anything else ELD_Telemetry.
        if ("DDL".equals(name))
            format = DDL_FORMATS[Integer.parseInt(getSetting("DDL", "0"))];
        else if ("DVIR".equals(name))
            format = getSetting("DVIR", "0").equals("0") ? "DVIR_FMCSA_Standard" : "DVIR_PRE_POST_Standard";
        else if ("ELD".equals(name) || "AOBRD".equals(name))
            format = getSetting("AOBRD", "0").equals("0") ? "AOBRD_Telemetry" : "ELD_Telemetry";
        else
            format = "Variance";
        ((TextView) findViewById(R.id.reportTitle)).setText(format.replace('_', ' '));
        fromDate = (Button) findViewById(R.id.fromDate);
        toDate = (Button) findViewById(R.id.toDate);
        // ISO yyyy-MM-dd text, the form that from(), to() and pickDate parse back.
        String today = LocalDate.now(DateTimeZone.forID(zone)).toString();
        fromDate.setText(today);
        toDate.setText(today);
        // The output-file and FMCSA controls are shown only for the ELD report.
        findViewById(R.id.eldFileLayout).setVisibility("ELD".equals(name) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The counter goes up on every start and down on every stop, so the two must stay paired.
        GlobalData.appvisibility += 1;
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalData.appvisibility -= 1;
    }

    /** Opens a date picker for the tapped date button (from or to) and shows the picked day on it. */
    public void pickDate(View v) {
        final Button button = (Button) v;
        // Parsing the button's current text makes the dialog open on the day already shown.
        LocalDate day = LocalDate.parse(button.getText().toString());
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months run from 0 and Joda months from 1, so picking March delivers 2
                // and stores month 3.
                button.setText(new LocalDate(year, month + 1, dayOfMonth).toString());
            }
        }, day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth()).show();
    }

    /** Writes one page (or two when the entries overflow) per picked day into report.pdf and shows it. */
    public void generateReport(View v) {
        try {
            Properties props = new Properties();
            // Properties and template share the format's base name, so DVIR_FMCSA_Standard loads
            // reports/DVIR_FMCSA_Standard.properties and .html. A missing asset throws and ends in
            // the toast below.
            props.load(getAssets().open("reports/" + format + ".properties"));
            String template = readAsset("reports/" + format + ".html");
            // The fixed report file that PrintActivity and SendMail ("PDF") also read.
            File pdf = new File(Environment.getExternalStorageDirectory(), "report.pdf");
            Document document = new Document();
            // The writer has to be bound to the document before document.open().
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
            document.open();
            // Cleared here so a flag from an earlier run does not carry over.
            odometerNotInLimit = false;
            ParseHTMLReport parser = new ParseHTMLReport();
            // to() never returns a day before from(), so a reversed range gives a single day.
            LocalDate from = from(), to = to();
            // The loop includes both ends: a range of three days gives three passes, with a new
            // page started before every day but the first.
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                if (day.isAfter(from))
                    document.newPage();
                // Each day fills a fresh copy of the template, and the parser writes it into the
                // same open document.
                parser.parseHTMLAndGeneratePDF(document, pdf.getName(), fill(template, values(day.toString(), props)), writer, 1f, 1f);
            }
            // The document has to be closed before the viewer opens the file.
            document.close();

            Intent intent = new Intent(this, PDFViewActivity.class);
            intent.setData(Uri.fromFile(pdf));
            intent.putExtra("uriPath", pdf.getAbsolutePath());
            // The viewer's title is the format with spaces plus the from day, and " - " plus the
            // to day only when the range spans more than one day.
            intent.putExtra("sdpath", format.replace('_', ' ') + " " + from + (to.equals(from) ? "" : " - " + to));
            if (odometerNotInLimit)
                intent.putExtra("OdometerNotInLimit", true);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "report failed", e);
            Toast.makeText(this, "Report could not be created", Toast.LENGTH_SHORT).show();
        }
    }

    /** The template values of one day: the driver header, the report's own data and its rows (ITEMS). */
    Map<String, String> values(String day, Properties props) {
        Map<String, String> v = new HashMap<>();
        DriverInfoBean driver = ro.getDriverData();
        // Both are SQL expressions over the Start and Date columns shifted to the driver's zone,
        // which the ReportObjects queries use to match the day.
        String start = local("Start"), date = local("Date");
        v.put("DATE", day);
        v.put("DRIVER", driver.getName());
        v.put("CO_DRIVER", driver.getCoDriver());
        v.put("DRIVER_ID", driver.getDriverId());
        v.put("LICENSE", driver.getDriverLicense() + " " + driver.getDriverLicenseState());
        v.put("CARRIER", driver.getCarrier());
        v.put("CARRIER_ID", driver.getCarrierId());
        v.put("MAIN_OFFICE", driver.getMainOfficeAddress());
        v.put("HOME_TERMINAL", driver.getHomeTerminal());
        v.put("TIME_ZONE", zone);
        v.put("CERTIFIED", ro.isRecordCertifiedForDay(date, day) ? "Certified" : "Not certified");
        // Each branch below sets items; failedItems stays empty unless the format is an Enterprise
        // DDL.
        String items, failedItems = "";
        if ("DDL".equals(name)) {
            // The same list also feeds the odometer checks further down.
            ArrayList<HashMap<String, String>> list = ro.getDriverLogInspectionDataList(date, start, day, zone);
            if (format.contains("Australia")) // the work diary's table rows, each entry with the inspections up to the next one
                items = ro.getItemListForAustraliaReport(localIso("Date"), localIso("Start"), day, "", zone, null, props);
            else
                items = ro.getDriverLogItemList(list, start, date, new HashMap<String, String>(), props);
            if (format.contains("FMCSA") || format.contains("Enterprise")) { // shipping data of the day's inspections and loads
                HashMap<String, String> load = ro.getDataFromInspections(day, date, "PickUp", "Delivery", "Actual_PickUp", "Actual_Delivery",
                        day.equals(LocalDate.now(DateTimeZone.forID(zone)).toString()));
                v.put("SHIPPER", load.get("Shipper"));
                v.put("COMMODITIES", load.get("Commodities"));
                v.put("DOCUMENTS", load.get("Documents"));
            }
            if (format.contains("Canada")) { // off-duty deferral day and the Alberta 160 km rule of the day
                RulesetInfo rules = RulesetInfo.getInstance(getSetting("rulename", ""), getSetting("rule", ""), this);
                // When the ruleset allows deferral, the 24-hour off-duty rule is passed as a whole
                // number of hours in text; otherwise an empty string is passed.
                HashMap<String, Boolean> deferral = ro.getDayCheck(day, rules != null && rules.defaultDeferralAllowed()
                        ? String.valueOf((int) rules.getOffDutyRule24Hours()) : "");
                // Day 2 takes precedence, so a day flagged as both Day 1 and Day 2 shows "Day 2".
                v.put("DEFERRAL", deferral.get("Day2Check") ? "Day 2" : deferral.get("Day1Check") ? "Day 1" : "None");
                v.put("RULE_160KM", getString(ro.isAlbertaCanada160KmEnableForDay(day) ? R.string.rule_160km_enabled : R.string.rule_160km_disabled));
            }
            if (format.contains("Enterprise")) { // the day's pre-trip (Canada: daily) inspection, its result and failed or load-check items
                ArrayList<HashMap<String, String>> trips = ro.getInspectionDataList(date, day);
                // Canada formats look up a "Daily" inspection time; the others look up "Pre-trip".
                v.put("INSPECTION_TIME", ro.getInspectionTime(ro.getAllInspectionsForDateRange(day, day, date, date, "Pre-trip", zone), "Pre-trip",
                        new HashMap<String, String>(), format.contains("Canada") ? "Daily" : "Pre-trip"));
                v.put("INSPECTION_RESULT", ro.inspectionsFromListPassOrFail(trips));
                failedItems = ro.getFailedItemList(trips, date, zone, new HashMap<String, String>(), props);
            }
            // The odometer balance carried over from the previous day goes into the day's mileage
            // figures.
            HashMap<String, String> miles = ro.getTotalMiles(day, date, start, ro.getBalanceOdoFromLastDay(day, date), format, "", "");
            v.put("TOTAL_MILES", miles.get("TotalMilesDriven"));
            v.put("START_ODOMETER", miles.get("StartOdometer"));
            v.put("END_ODOMETER", miles.get("EndOdometer"));
            v.put("EQUIPMENT", ro.getEquipmentNumbers(date, day).get("Equipments"));
            // number() turns blank or unparseable readings into 0, which lies inside the limit and
            // so never sets the flag.
            for (HashMap<String, String> row : list)
                checkOdometer(number(row.get("Odometer")));
            checkOdometer(number(miles.get("StartOdometer")));
            checkOdometer(number(miles.get("EndOdometer")));
            // A day whose odometer goes backwards, such as start 1200 and end 1150, is flagged as
            // well.
            if (number(miles.get("EndOdometer")) < number(miles.get("StartOdometer")))
                odometerNotInLimit = true;
        } else if ("DVIR".equals(name)) {
            items = dvirItems(day, date, props);
        } else if ("Variance".equals(name)) {
            items = ro.getItemListFromHistoryTable(local("xdatetime"), start, day, zone, new ArrayList<Float>(), new ArrayList<Float>(), props);
        } else {
            // This branch covers ELD and AOBRD; the DOT report fields are merged straight into the
            // value map.
            v.putAll(ro.getDOTReportData(day, day, date, "PickUp", "Delivery", "Actual_PickUp", "Actual_Delivery"));
            items = ro.getDotReportItemList(ro.getTelemetryDataList(day, date, day, distanceUnit(), zone), props);
        }
        // Only the plain values are HTML-encoded, and null becomes empty text; ITEMS, FAILED_ITEMS
        // and SIGNATURE are added afterwards because they hold markup that must survive.
        for (Map.Entry<String, String> e : v.entrySet())
            e.setValue(TextUtils.htmlEncode(e.getValue() == null ? "" : e.getValue()));
        v.put("ITEMS", items);
        v.put("FAILED_ITEMS", failedItems);
        File signature = new File(getFilesDir(), "iddl/" + driver.getUuid() + "/Signature.png");
        // The image tag uses the file's absolute path; a driver with no signature file gets an
        // empty placeholder.
        v.put("SIGNATURE", signature.exists() ? "<img src='" + signature.getAbsolutePath() + "' width='120' height='40'>" : "");
        return v;
    }

    /** The day's inspections as rows, then the failed items of the pre-trip (and, in PRE/POST format, post-trip) ones. */
    String dvirItems(String day, String date, Properties p) {
        StringBuilder html = new StringBuilder();
        SparseArray<String> pre = new SparseArray<>(), post = new SparseArray<>();
        // Only formats whose properties define Post_FailedList_Col_Top list post-trip failures
        // separately.
        boolean split = p.getProperty("Post_FailedList_Col_Top") != null;
        // These properties must be present, or parsing them throws and the whole report fails.
        float top = Float.parseFloat(p.getProperty("ItemList_Col_Top")), height = Float.parseFloat(p.getProperty("Item_List_Row_Height"));
        String font = p.getProperty("Col_Font_Size");
        int row = 0;
        // Inspections come oldest first, so rows run down the page in time order.
        for (HashMap<String, String> ins : ro.getInspectionDataList(date, day, day, "ASC")) {
            String type = ins.get("Type"), uuid = ins.get("Uuid");
            // Post-trip inspections go to the post list only in split formats; all others go to
            // the pre list.
            SparseArray<String> failed = split && "Post-trip".equals(type) ? post : pre;
            // Keys run 0, 1, 2 … in insertion order, and each value is "type,uuid" for the
            // failed-item builder below.
            failed.put(failed.size(), type + "," + uuid);
            // Each row sits one row height below the last: with a top of 200 and a height of 15,
            // the third inspection lands at 230.
            float y = top + row++ * height;
            cell(html, p, "Date_Col_Left", y, font, ro.convertGMTtoLocal(ins.get("Date"), "HH:mm", zone));
            cell(html, p, "Type_Col_Left", y, font, type);
            cell(html, p, "Location_Col_Left", y, font, place(ins.get("Location")));
            cell(html, p, "Odometer_Col_Left", y, font, ro.getVehiclesForInspection(uuid));
            cell(html, p, "Observation_Col_Left", y, font, ro.inspectionPassOrFail(uuid) + " " + (ins.get("Observation") == null ? "" : ins.get("Observation")));
        }
        // Failed items follow all the rows, pre-trip first, then post-trip in split formats.
        html.append(ro.getFailedItemListForInspectionDate(day, date, "Pre-trip", pre, p));
        if (split)
            html.append(ro.getFailedItemListForInspectionDate(day, date, "Post-trip", post, p));
        return html.toString();
    }

    /**
     * A column whose key the format does not define is simply left out. The left position is the
     * raw property text, and the cell text is HTML-encoded.
     */
    void cell(StringBuilder html, Properties p, String key, float top, String font, String text) {
        if (p.getProperty(key) != null)
            html.append("<div style='position: absolute; left: ").append(p.getProperty(key)).append("; top: ").append(top)
                    .append("'><span style='font-size:").append(font).append("; color:#000000; font-weight: normal'>")
                    .append(TextUtils.htmlEncode(text)).append("</span></div>");
    }

    /** Writes the ELD output file for the picked days. */
    public void createOutputFile(View v) {
        try {
            // writeOutputFile sets csvFile, so the toast can name the file just written.
            writeOutputFile();
            Toast.makeText(this, "ELD output file: " + csvFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "output file failed", e);
            Toast.makeText(this, "ELD output file could not be created", Toast.LENGTH_SHORT).show();
        }
    }

    /** Writes the ELD output file and submits it to the FMCSA web service. */
    public void submitFmcsa(View v) {
        try {
            final String eldId = writeOutputFile();
            // The file is captured now because csvFile can be replaced by a later tap before the
            // thread runs.
            final File file = csvFile;
            // Field text is read here on the UI thread, before the background thread starts.
            final String regId = text(R.id.eldRegistrationId), comment = ro.validateOutputFileComment(text(R.id.outputComment));
            // The test flag is passed as the text "true" or "false".
            final String test = String.valueOf(((CheckBox) findViewById(R.id.testFlag)).isChecked());
            final Context context = getApplicationContext();
            // The network call runs off the main thread, and this method returns before the
            // submission ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new FMCSAWebService().submitAction(context, file, eldId, regId, comment, test);
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "output file failed", e);
            Toast.makeText(this, "ELD output file could not be created", Toast.LENGTH_SHORT).show();
        }
    }

    /** Checks the connection to the FMCSA web service. */
    public void pingFmcsa(View v) {
        // The ELD identifier is worked out from the picked range's telemetry on the UI thread
        // before the ping starts.
        final String eldId = ro.getELDID(telemetry());
        final String regId = text(R.id.eldRegistrationId);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new FMCSAWebService().pingAction(context, eldId, regId);
            }
        }).start();
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Writes the ELD output file (header segment, user and CMV lists, event list, each line with its
     * check value) named by ReportObjects.getFileName; returns the ELD identifier.
     */
    String writeOutputFile() throws Exception {
        // The map is keyed by day, so iterating its values walks the days in ascending order.
        TreeMap<DateTime, ArrayList<HashMap<String, String>>> log = telemetry();
        DriverInfoBean d = ro.getDriverData();
        HashMap<String, String> dot = ro.getDOTReportData(from().toString(), to().toString(), local("Date"), "PickUp", "Delivery", "Actual_PickUp", "Actual_Delivery");
        String eldId = ro.getELDID(log);
        DateTime now = DateTime.now(DateTimeZone.forID(zone));
        String[] driver = names(d.getName()), coDriver = names(d.getCoDriver());
        List<HashMap<String, String>> events = new ArrayList<>();
        // Reversing each day's newest-first list gives one list ordered oldest to newest across
        // the whole range.
        for (ArrayList<HashMap<String, String>> dayEvents : log.values())
            for (int i = dayEvents.size() - 1; i >= 0; i--) // each day comes newest first
                events.add(dayEvents.get(i));
        // The newest event supplies the header's position, odometer and engine hours; with no
        // events the map is empty, which gives blank positions and 0 readings.
        HashMap<String, String> last = events.isEmpty() ? new HashMap<String, String>() : events.get(events.size() - 1);
        String[] lastPlace = location(last.get("Location"));

        // Must be reset before the first line() call so that only this file's lines are counted.
        fileCheckSum = 0;
        // Section titles are appended directly instead of through line(), so they carry no check
        // value and add nothing to fileCheckSum.
        StringBuilder csv = new StringBuilder("ELD File Header Segment:\r\n");
        csv.append(line(ro.validateName(driver[1]), ro.validateName(driver[0]), ro.validateEldUserName(d.getDriverId()),
                ro.validateStateValue(d.getDriverLicenseState()), ro.validateLicenseNumber(d.getDriverLicense())));
        csv.append(line(ro.validateName(coDriver[1]), ro.validateName(coDriver[0]), ro.validateEldUserName("")));
        csv.append(line(ro.checkLength_PowerUnitNumber(dot.get("TruckTractorId")), ro.checkLength_CMVVinNumber(dot.get("TruckTractorVin")),
                ro.checkLength_TrailerNumber(dot.get("TrailerId"))));
        // The zone's current offset is passed in milliseconds, for example -18000000 for a zone
        // five hours behind GMT.
        csv.append(line(ro.checkLength_USDOTNumber(d.getCarrierId()), ro.checkLength_CarrierName(d.getCarrier()),
                ro.validateMultidayBasisUsed(getSetting("rulename", "")), "000000",
                ro.validateTimeZoneOffset(String.valueOf(DateTimeZone.forID(zone).getOffset(now.getMillis())))));
        csv.append(line(ro.validateShippingDocumentNumber(dot.get("ShippingId")), ro.validateExemptDriverConfiguration("0")));
        csv.append(line(ro.getCurrentDate(now), ro.getCurrentTime(now), ro.validateLatitude(lastPlace[0]), ro.validateLongitude(lastPlace[1]),
                ro.validateTotalVehicleMiles(number(last.get("Odometer"))), ro.validateTotalEngineHours(number(last.get("TotalEngineHours")))));
        csv.append(line(text(R.id.eldRegistrationId), eldId, ro.validateOutputFileComment(text(R.id.outputComment))));
        // The user list has a single entry, order number 1, type "D", for the driver.
        csv.append("User List:\r\n").append(line(1, "D", ro.validateName(driver[1]), ro.validateName(driver[0])));
        csv.append("CMV List:\r\n");
        ArrayList<HashMap<String, String>> units = ro.getAllPowerunitsFromTelemetry(log);
        // CMV order numbers start at 1 and match the numbers that unit() assigns to events.
        for (int i = 0; i < units.size(); i++)
            csv.append(line(ro.validateOrderNumber(i + 1), ro.checkLength_PowerUnitNumber(units.get(i).get("Name")), ro.checkLength_CMVVinNumber(units.get(i).get("Vin"))));
        csv.append("ELD Event List:\r\n");
        // Stays null until the first power-up event, so earlier events report 0 accumulated miles.
        Double powerUp = null; // odometer at the last engine power-up event (type 6, code 1) before the event
        for (HashMap<String, String> e : events) {
            String eventType = ro.getEventTypeForRecordType(e.get("Type"));
            int eventCode = ro.getEventCodeForEventType((int) number(eventType), e.get("Type"));
            // Updated before the event's own line is written, so a power-up event shows 0
            // accumulated miles; with a power-up at 1000 and a later event at 1012.5, the later
            // one shows 12.5.
            if (eventType.equals("6") && eventCode == 1)
                powerUp = number(e.get("Odometer"));
            String[] place = location(e.get("Location"));
            csv.append(line(ro.validateEventSequenceId(e.get("SequenceId")), ro.validateEventRecordStatus(e.get("EventRecordStatus")),
                    ro.validateEventRecordOrigin(e.get("EventRecordOrigin")), ro.validateEventType(eventType, false), ro.validateEventCode(eventCode),
                    ro.getFormattedDateWithOutTime(e.get("Date")), ro.getFormattedTimeFromDate(e.get("Date")),
                    ro.validateAccumulatedVehicleMiles(powerUp == null ? 0 : number(e.get("Odometer")) - powerUp), ro.validateElapsedEngineHorus(e.get("TripEngineHours")),
                    ro.validateLatitude(place[0]), ro.validateLongitude(place[1]), ro.validateDistance("0"), ro.validateOrderNumber(unit(units, e)), 1,
                    ro.validateMalfunctionIndicatorStatus(dot.get("EldMalfunctionIndicator")),
                    ro.validateDataDiagnosticEventIndicatorStatus(dot.get("DataDiagnosticIndicator")),
                    ro.validateOutputFileComment(e.get("Remarks") == null ? "" : e.get("Remarks")), ro.validateDriverLocationDescription(place[2])));
        }
        csv.append("Malfunctions and Data Diagnostic Events:\r\n");
        // A second pass over the same events keeps only type "7" records.
        for (HashMap<String, String> e : events)
            if (ro.getEventTypeForRecordType(e.get("Type")).equals("7"))
                csv.append(line(ro.validateEventSequenceId(e.get("SequenceId")), ro.validateEventCode(ro.getEventCodeForEventType(7, e.get("Type"))),
                        ro.validateMalfunctionDiagnosticCode(e.get("Diagnostic")), ro.getFormattedDateWithOutTime(e.get("Date")),
                        ro.getFormattedTimeFromDate(e.get("Date")), ro.validateTotalVehicleMiles(number(e.get("Odometer"))),
                        ro.validateTotalEngineHours(number(e.get("TotalEngineHours"))), ro.validateEldUserName(d.getDriverId()),
                        ro.validateOrderNumber(unit(units, e))));
        // The file value takes the low 16 bits of the summed line values, rotates them left by 3
        // within 16 bits and XORs the result with 0x969C. A sum of 0x1234 rotates to 0x91A0 and
        // gives "073C".
        int sum = fileCheckSum & 0xFFFF;
        sum = ((sum << 3) | (sum >>> 13)) & 0xFFFF;
        csv.append("End of File:\r\n").append(String.format("%04X", sum ^ 0x969C)).append("\r\n");

        // The name comes from ReportObjects.getFileName, and the file goes to external storage.
        csvFile = new File(Environment.getExternalStorageDirectory(), ro.getFileName(d) + ".csv");
        FileOutputStream out = new FileOutputStream(csvFile);
        out.write(csv.toString().getBytes("UTF-8"));
        out.close();
        return eldId;
    }

    /** The order number (1-based) in the CMV list of the event's vehicle, 0 when it is not listed. */
    static int unit(ArrayList<HashMap<String, String>> units, HashMap<String, String> event) {
        int unit = 0;
        for (int i = 0; i < units.size(); i++)
            if (units.get(i).get("Vin") != null && units.get(i).get("Vin").equals(event.get("VehicleVIN")))
                unit = i + 1;
        return unit;
    }

    /** One output-file line: the fields, then the line check value of the ELD output format. */
    String line(Object... fields) {
        // Fields are joined with commas, and the commas do not count toward the check value.
        String s = TextUtils.join(",", fields);
        // Each ASCII letter or digit adds its code minus 48. For "AB,1" that is 17 + 18 + 1 = 36
        // (0x24); rotated left by 3 within 8 bits this becomes 0x21, and XOR 0x96 gives "B7".
        int sum = 0;
        for (char c : s.toCharArray())
            if (c < 128 && Character.isLetterOrDigit(c))
                sum += c - 48;
        sum &= 0xFF;
        sum = (((sum << 3) | (sum >>> 5)) & 0xFF) ^ 0x96;
        // Every call adds to the file total, so calling line() outside writeOutputFile's single
        // pass would throw off the end-of-file value.
        fileCheckSum += sum;
        return s + "," + String.format("%02X", sum) + "\r\n";
    }

    TreeMap<DateTime, ArrayList<HashMap<String, String>>> telemetry() {
        // Telemetry for the picked range, grouped by day, filtered by the "OWNER " setting and
        // read in the driver's zone.
        return ro.getTelemetryDataListForCSV(local("Date"), from().toString(), to().toString(), getSetting("OWNER ", ""), zone);
    }

    /** First names and last name of "First [Middle] Last". */
    static String[] names(String name) {
        // "First Middle Last" gives {"First Middle", "Last"}; a single word gives {"", word}; null
        // gives two empty strings.
        String n = name == null ? "" : name.trim();
        int space = n.lastIndexOf(' ');
        return space < 0 ? new String[]{"", n} : new String[]{n.substring(0, space), n.substring(space + 1)};
    }

    /** Latitude, longitude and description of a stored location ["lat","lon","name",...]. */
    static String[] location(String json) {
        String[] place = {"", "", ""};
        try {
            // Null or non-JSON text lands in the catch, where the whole text becomes the
            // description and the coordinates stay empty.
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < 3 && i < a.length(); i++)
                place[i] = a.getString(i);
        } catch (Exception e) {
            place[2] = json == null ? "" : json;
        }
        return place;
    }

    /** Text between the first quotes of a stored location, as the report rows show it. */
    static String place(String location) {
        // Text with no quote character comes back unchanged.
        if (location == null)
            return "";
        String[] parts = location.split("\"");
        return parts.length > 1 ? parts[1] : location;
    }

    void checkOdometer(double odometer) {
        // The range 0 to 9999999 is inclusive at both ends.
        if (odometer < 0 || odometer > ODOMETER_LIMIT)
            odometerNotInLimit = true;
    }

    static double number(String s) {
        try {
            // Everything but digits, dots and minus signs is dropped, so "12,345.6 mi" gives
            // 12345.6; null, empty or malformed text such as "1.2.3" gives 0.
            return Double.parseDouble(s.replaceAll("[^0-9.\\-]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** A GMT date column shifted to the driver's zone, so strftime('%Y-%m-%d', ...) gives the local day. */
    String local(String column) {
        // The offset is taken at the start of the from day and used for the whole range, so a zone
        // five hours behind gives "datetime(Date,'-300 minutes')" even for days after an offset
        // change.
        int minutes = DateTimeZone.forID(zone).getOffset(from().toDateTimeAtStartOfDay(DateTimeZone.forID(zone)).getMillis()) / 60000;
        return "datetime(" + column + ",'" + minutes + " minutes')";
    }

    /** The same shifted column as the stored text yyyy-MM-ddTHH:mm:ss.SSSZ, for builders that compare it with convertGMTtoLocal's. */
    String localIso(String column) {
        // Gives strftime('%Y-%m-%dT%H:%M:%fZ',Date,'-300 minutes') for the same zone, where %f is
        // seconds with milliseconds.
        return local(column).replace("datetime(", "strftime('%Y-%m-%dT%H:%M:%fZ',");
    }

    String distanceUnit() {
        String rule = getSetting("rulename", "");
        // Rule names containing Canada or Mexico report in kilometres; all others in miles.
        return rule.contains("Canada") || rule.contains("Mexico") ? "Km" : "Mi";
    }

    LocalDate from() {
        // The button text must stay in ISO date form, or parsing throws.
        return LocalDate.parse(fromDate.getText().toString());
    }

    LocalDate to() {
        LocalDate to = LocalDate.parse(toDate.getText().toString());
        // A to day earlier than the from day is replaced by the from day.
        return to.isBefore(from()) ? from() : to;
    }

    String text(int id) {
        // The id must belong to an EditText, or the cast throws.
        return ((EditText) findViewById(id)).getText().toString();
    }

    static String fill(String template, Map<String, String> values) {
        // Each {{KEY}} placeholder is replaced everywhere it appears; placeholders with no entry
        // in the map remain as literal text.
        for (Map.Entry<String, String> e : values.entrySet())
            template = template.replace("{{" + e.getKey() + "}}", e.getValue() == null ? "" : e.getValue());
        return template;
    }

    String readAsset(String path) throws Exception {
        InputStream in = getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        // The asset's bytes are decoded as UTF-8.
        return out.toString("UTF-8");
    }

    public String getSetting(String key, String defStr) {
        // Settings come from the "IDDLPref" preferences, the store ReportFormatsActivity writes
        // the DDL setting to.
        return getSharedPreferences("IDDLPref", Context.MODE_PRIVATE).getString(key, defStr);
    }
}
