package com.valvotec.main;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Bundle;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** J1: the duty-status chart as the host shows it in landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DashBoardFragmentTest {

    /** The app's host; it records the entry form it is asked to open (the form itself is another job's). */
    public static class Host extends MainFragmentActivity {
        Bundle opened;

        @Override
        public void fieldBackClcik(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7,
                                   String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
            opened = args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14);
        }
    }

    @Test
    public void dutyButtonOpensNewDriverLogAndFutureDateIsRefused() {
        HosDay.driver(RuntimeEnvironment.getApplication(), "us_standard", "US Standard - 7/60 Rule");
        new ApplicationUtil(RuntimeEnvironment.getApplication()).setRodsChartDate();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DashBoardFragment chart = (DashBoardFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        DateTime tomorrow = HosDay.midnight(new DateTime()).plusDays(1);
        chart.setSelectedDate(tomorrow.getYear(), tomorrow.getMonthOfYear(), tomorrow.getDayOfMonth());
        assertEquals("Date cannot be greater than today", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        chart.getView().findViewById(R.id.dr).performClick();
        Bundle entry = host.opened;
        assertEquals("DriverLog", entry.getString("activity"));
        assertEquals("new", entry.getString("action"));
        String status = null;
        ArrayList<Field> fields = entry.getParcelableArrayList("FIELDS-KEYS");
        for (Field f : fields) if (f.name.equals("Type Driver Log")) status = f.val;
        assertEquals("Driving", status);
    }
}
