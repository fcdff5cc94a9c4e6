/*
 * Checks that a record's save is refused when its checks fail. The first test records a pre-trip
 * inspection and then enters an off-duty status with a lower odometer on the same day; saving must
 * show the Negative Total Distance Traveled dialog and stay on the entry form. It pins the default
 * time zone to the driver's zone for both java.util and Joda, and restores both afterwards. The
 * second test uses its own BackendServer: an IFTA fuel record is refused without fuel, and a
 * border crossing without equipment and state.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valvotec.util.SharedPrefUtil;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** A record's save is refused by the negative-TDT check and by the IFTA checks. */
@RunWith(RobolectricTestRunner.class)
public class SaveChecksTest {

    /** An off-duty log whose odometer is below the pre-trip inspection's of the same day is held back */
    @Test
    @Config(qualifiers = "land") // the chart's duty buttons
    public void offDutyBelowThePreTripOdometerIsANegativeTdt() {
        // Both defaults are saved so the finally block can restore them, keeping the zone change
        // from reaching other tests.
        TimeZone device = TimeZone.getDefault();
        DateTimeZone deviceJoda = DateTimeZone.getDefault();
        try {
            HosDay.driver(RuntimeEnvironment.getApplication(), "us_standard", "US Standard - 7/60 Rule");
            // java.util and Joda keep separate default zones, so both are set for the day
            // boundaries to agree.
            TimeZone.setDefault(TimeZone.getTimeZone(HosDay.ZONE)); // the phone keeps the driver's zone
            DateTimeZone.setDefault(DateTimeZone.forID(HosDay.ZONE));
            MainFragmentActivity a = HubTest.hub("");
            InspectionTest.checklist(a); // pre-trip at 120500
            RecordTest.click(a, R.id.btn_inspection_pass);
            RecordTest.click(a, R.id.save);
            // Sets the TDT limit setting to "0" before the off-duty status is entered.
            SharedPrefUtil.setSetting(a, "setting_Apply_TDT_Limit", "0");
            // as the alert calculation stores the day's first duty status after the reset
            SharedPrefUtil.setSetting(a, "FirstLogDateAfterReset", HosDay.midnight(new DateTime()).toString());
            RecordTest.click(a, R.id.logmenu);
            RecordTest.click(a, R.id.off);
            FieldTest.tap(FieldTest.row(HubTest.shown(a).getView(), "Odometer"));
            ((EditText) HubTest.shown(a).getView().findViewById(R.id.textattribute)).setText("1000");
            RecordTest.click(a, R.id.backbtn);
            RecordTest.click(a, R.id.save);
            // RecordTest.dialogs joins the shown dialogs' texts with "|", so the title is matched
            // together with its separator.
            assertTrue(RecordTest.dialogs(), RecordTest.dialogs().contains("You Have a Negative Total Distance Traveled|"));
            // A refused save leaves the log entry form on screen.
            assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        } finally {
            TimeZone.setDefault(device);
            DateTimeZone.setDefault(deviceJoda);
        }
    }

    /** An IFTA fuel record needs its fuel, a border crossing its equipment and state */
    @Test
    public void iftaRecordNeedsEquipmentStateAndFuel() throws Exception {
        // Port 0 lets the server pick a free port.
        BackendServer server = new BackendServer(0);
        server.start();
        try {
            EldSupport.signedIn(server, "IFTA");
            MainFragmentActivity a = HubTest.hub("more");
            RecordTest.click(a, R.id.IFTA);
            RecordTest.click(a, R.id.iftaLogBtn);
            RecordTest.click(a, R.id.typefuel);
            assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
            RecordTest.click(a, R.id.save);
            assertTrue(RecordTest.dialogs(), RecordTest.dialogs().contains("Saving Not Allowed!!|IFTA Fuel record must have Fuel field value.|"));
            // Clearing the dialogs keeps the first refusal's text from satisfying the second
            // check.
            ShadowDialog.reset();
            // A fresh hub gives the border-crossing check a new entry form, not the refused fuel
            // record.
            a = HubTest.hub("more");
            RecordTest.click(a, R.id.IFTA);
            RecordTest.click(a, R.id.iftaLogBtn);
            RecordTest.click(a, R.id.typebordercrossing);
            RecordTest.click(a, R.id.save);
            assertTrue(RecordTest.dialogs(), RecordTest.dialogs().contains("Saving Not Allowed!!|IFTA record must have Equipment and State/Prov field values.|"));
            assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        } finally {
            // The server stops even when an assertion fails.
            server.stop();
        }
    }
}
