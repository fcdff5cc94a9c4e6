package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17-J19: a section's sort and filter screens, reached from its list. */
@RunWith(RobolectricTestRunner.class)
public class SortFilterTest {

    @Test
    public void sortColumnDirectionIsStoredForTheSection() {
        MainFragmentActivity a = HubTest.hub("more");
        // the section's default sort columns, as the dashboard writes them on each visit
        SharedPrefUtil.setSetting(a, "Activity_sortby", "Start DESC,Project ASC");
        RecordTest.click(a, R.id.act);
        RecordTest.click(a, R.id.sortbtn);
        assertEquals(SortingFragment.class, HubTest.shown(a).getClass());
        ViewGroup rows = HubTest.shown(a).getView().findViewById(R.id.dynamicsorting);
        assertTrue(RecordTest.texts(rows), RecordTest.texts(rows).startsWith("Start |Project |"));
        View start = rows.getChildAt(0).findViewById(R.id.item);
        FieldTest.tap(start);
        assertEquals(SortingTypeFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.ascending);
        assertEquals("Start ASC,Project ASC", SharedPrefUtil.getSetting(a, "Activity_sortby", ""));
        RecordTest.click(a, R.id.typebackbtn);
        assertEquals(SortingFragment.class, HubTest.shown(a).getClass());
        RecordTest.click(a, R.id.sortback);
        assertEquals(EntryFragment.class, HubTest.shown(a).getClass());
        assertEquals("Activity", HubTest.section(HubTest.shown(a)));
    }
}
