/*
 * Walks a section's sort and filter screens from its list through the hub and checks the settings
 * they leave. The sort test sets the first column to ascending and expects the section's whole
 * sort string to be stored. The date test saves a record today and filters to today, then checks
 * the day buttons move the list off that day and back. The vehicle test picks the first filter row
 * and expects its text to be stored as the section's filter.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A section's sort and filter screens, reached from its list. */
@RunWith(RobolectricTestRunner.class)
public class SortFilterTest {

    @Test
    public void sortColumnDirectionIsStoredForTheSection() {
        MainFragmentActivity a = HubTest.hub("");
        // the dashboard writes each section's default sort columns; its tab bar leads to More
        RecordTest.click(a, R.id.MoreTab);
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.sortbtn);
        assertEquals(SortingFragment.class, HubTest.shown(a).getClass());
        ViewGroup rows = HubTest.shown(a).getView().findViewById(R.id.dynamicsorting);
        // The sort screen lists the section's sort columns with Start first and Project second.
        assertTrue(RecordTest.texts(rows), RecordTest.texts(rows).startsWith("Start |Project |"));
        View start = rows.getChildAt(0).findViewById(R.id.item);
        // Tapping a column row opens the direction screen for that column.
        FieldTest.tap(start);
        assertEquals(SortingTypeFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.ascending);
        // Only Start is changed here; the string keeps Project's direction, so the stored value
        // lists both columns, comma-separated.
        assertEquals("Start ASC,Project ASC", SharedPrefUtil.getSetting(a, "Activity_sortby", ""));
        RecordTest.click(a, R.id.typebackbtn);
        assertEquals(SortingFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.sortback);
        assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
        // Backing out of both screens returns to the Activity section's list, not to the hub.
        assertEquals("Activity", HubTest.section(HubTest.shown(a)));
    }

    /** A chosen day filters the section's list, and the day buttons step through days */
    @Test
    public void dateFilterShowsOneDay() {
        MainFragmentActivity a = HubTest.hub("more");
        // the driver's time zone is the device's, so "today" is the same day for the picker and the list
        SharedPrefUtil.setSetting(a, "ZoneID", java.util.TimeZone.getDefault().getID());
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.newbtn);
        // Saving a new record with default fields gives one record dated today.
        RecordTest.click(a, R.id.save);
        String uuid = HubTest.shown(a).getArguments().getString("uuid");
        RecordTest.click(a, R.id.entries);
        RecordTest.click(a, R.id.alldates);
        assertEquals(AllDatesFragment.class, HubTest.shown(a).getClass());
        // These taps pick today in the date screen and confirm it; the list then shows only that
        // day.
        RecordTest.click(a, R.id.toggle1);
        RecordTest.click(a, R.id.button2);
        RecordTest.click(a, R.id.button1);
        assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
        // Today is formatted in the device's zone, which the ZoneID setting above makes the
        // driver's zone too.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        assertEquals(today, SharedPrefUtil.getSetting(a, "Activity_alldates", ""));
        assertTrue(RecordTest.listed(a).contains(uuid));
        RecordTest.click(a, R.id.next);
        // The next day holds no records, so the list is empty.
        assertTrue(RecordTest.listed(a).isEmpty());
        RecordTest.click(a, R.id.previous);
        assertTrue(RecordTest.listed(a).contains(uuid));
    }

    /** The Vehicle list's filter screen lists the vehicle types and stores the one picked */
    @Test
    public void vehicleFilterIsStored() {
        MainFragmentActivity a = HubTest.hub("vehicle");
        RecordTest.click(a, R.id.alldates);
        assertEquals(FilterFragment.class, HubTest.shown(a).getClass());
        ViewGroup rows = HubTest.shown(a).getView().findViewById(R.id.dynamicsorting);
        // "No Filter" must be among the choices besides the vehicle types.
        assertTrue(RecordTest.texts(rows), RecordTest.texts(rows).contains("No Filter|"));
        FieldTest.tap(rows.getChildAt(0).findViewById(R.id.item));
        // The first row's texts without the separator give the stored filter value, whichever type
        // that row shows.
        String type = RecordTest.texts(rows.getChildAt(0)).replace("|", "");
        assertEquals(type, SharedPrefUtil.getSetting(a, "Vehicle_filterBy", ""));
        assertEquals("Vehicle", HubTest.section(HubTest.shown(a)));
    }
}
