/*
 * Checks that FilterActivity lists the vehicle types of the stored vehicles and hands a tapped
 * type back as a filter. The test inserts one Tractor for the owner and builds the activity with
 * the extras the vehicle look-up uses. It then clicks the matching row in the dynamicsorting list.
 * The activity must start LookUpVehicle with FilterBy and EntriesFor set, and finish itself.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vehicle look-up's filter lists the vehicle types; a tapped type goes back to the look-up as its filter. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    @Test
    public void pickedTypeFiltersTheLookUp() {
        // Opening the hub first sets up the app state the vehicle insert needs.
        HubTest.hub("vehicle");
        // The owner is stored before the vehicle is inserted, under the "OWNER " key with its
        // trailing space.
        SharedPrefUtil.setSetting(RuntimeEnvironment.getApplication(), "OWNER ", "owner-1");
        VehicleChoiceTest.vehicle("Truck 7", "Tractor", "WA-123", "1HGCM82633A004352");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class); // as LookUpVehicle's filter button puts it
        i.putExtra("activity", "VehicleLookup");
        i.putExtra("ActivityLayout", "main");
        i.putExtra("EntriesFor", "Vehicles");
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class, i).setup().get();
        android.view.View root = f.getWindow().getDecorView();
        // The whole window's text is checked, so the type may appear anywhere on screen.
        assertTrue(Screens.texts(root).toString(), Screens.texts(root).contains("Tractor"));
        android.view.ViewGroup rows = f.findViewById(R.id.dynamicsorting);
        // Every row whose text contains "Tractor" is clicked; only one such row exists here.
        for (int r = 0; r < rows.getChildCount(); r++) {
            android.view.View row = rows.getChildAt(r).findViewById(R.id.item);
            if (Screens.texts(row).contains("Tractor")) row.performClick();
        }
        // The first activity started after the click is taken as the return to the look-up.
        Intent back = shadowOf(f).getNextStartedActivity();
        assertEquals(LookUpVehicle.class.getName(), back.getComponent().getClassName());
        assertEquals("Tractor", back.getStringExtra("FilterBy"));
        // EntriesFor is passed through unchanged from the incoming intent.
        assertEquals("Vehicles", back.getStringExtra("EntriesFor"));
        assertTrue(f.isFinishing());
    }
}
