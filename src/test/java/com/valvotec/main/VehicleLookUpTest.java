/*
 * Checks the equipment look-up against the test Backend. The admin's vehicle is listed and picked,
 * and once confirmed, the driver's owner id appears in that vehicle's edit access on the server; a
 * second test checks that a partly filled form is refused. The flow crosses three activity
 * instances, each built from the intent the one before it started. LookUpActivity opens
 * LookUpVehicle, whose pick returns to LookUpActivity with the chosen vehicle's uuid. Server reads
 * go through ServerCalls with "id:password" credential strings.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The look-up lists the admin's vehicles from the server; the chosen one is assigned to the driver there. */
@RunWith(RobolectricTestRunner.class)
public class VehicleLookUpTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own backend.
     */
    @Rule
    public final Backend server = Backend.create();

    @Test
    public void adminVehicleIsPickedAndAssigned() throws Exception {
        String base = server.getBaseUrl();
        // Signs the driver in against this backend. The username setting is then set to the
        // driver's email, the same email the admin link below is made for.
        Context context = EldSupport.signedIn(server, null);
        SharedPrefUtil.setSetting(context, "username", EldSupport.EMAIL);
        // account returns the new account's id; appending ":pw" gives the credential string that
        // later reads of the vehicle use.
        String admin = ServerCalls.account(base, "admin@example.com", "pw") + ":pw";
        // Links the driver to the admin, so the look-up lists this admin's vehicles.
        server.addAdmin(EldSupport.EMAIL, "admin@example.com", "Acme Haulage");
        String truck = UUID.randomUUID().toString();
        // The vehicle is stored on the server under the admin with a random uuid, and the pick is
        // later matched against that uuid.
        ServerCalls.putRecord(base, admin, truck, "Vehicle", null, "Name", "T-100", "Type", "Tractor",
                "License Plates", "ABC123", "VIN", "1HGCM82633A004352");

        // Opened as the equipment screen opens it; without an ELD/AOBRD subscription there is no ELD ID field.
        Intent open = new Intent(context, LookUpActivity.class).putExtra("ActivityLayout", "main").putExtra("EquipmentNumber", "")
                .putExtra("LicensePlate", "").putExtra("VehicleUuid", "").putExtra("Index", -1).putExtra("GetAdminEquipments", true);
        // setup() takes the activity through create, start and resume, so its views can be
        // clicked.
        LookUpActivity lookUp = Robolectric.buildActivity(LookUpActivity.class, open).setup().get();
        // Checking "not VISIBLE" lets both GONE and INVISIBLE pass.
        assertNotEquals(View.VISIBLE, lookUp.findViewById(R.id.blackboxtextLayout).getVisibility());
        lookUp.findViewById(R.id.btnEquipmentLookUp).performClick();
        // Waits, up to the given limit, for the next intent the activity starts.
        Intent list = ServerCalls.nextScreen(lookUp, 10);
        assertEquals(LookUpVehicle.class.getName(), list.getComponent().getClassName());
        assertEquals("Equipment Number", list.getStringExtra("EntriesFor"));

        LookUpVehicle vehicles = Robolectric.buildActivity(LookUpVehicle.class, list).setup().get();
        ListView rows = vehicles.findViewById(R.id.listview);
        // The list can fill after setup returns, so its count is polled rather than read at once.
        assertTrue(ServerCalls.await(5, () -> rows.getAdapter().getCount() == 1));
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent picked = ServerCalls.nextScreen(vehicles, 5);
        assertEquals(truck, picked.getStringExtra("SelectedVehicleUuid"));

        // The look-up screen is opened again with the returned intent, and it fills the three
        // fields from the chosen vehicle.
        LookUpActivity chosen = Robolectric.buildActivity(LookUpActivity.class, picked).setup().get();
        assertEquals("T-100", ((EditText) chosen.findViewById(R.id.equipnumbertext)).getText().toString());
        assertEquals("ABC123", ((EditText) chosen.findViewById(R.id.licenseplatetext)).getText().toString());
        assertEquals("1HGCM82633A004352", ((EditText) chosen.findViewById(R.id.vintext)).getText().toString());
        chosen.findViewById(R.id.lookupbtn).performClick();
        // Fetches this driver's owner id with the SOURCE setting and the driver's password;
        // element 1 of the result is the response body.
        String owner = ServerCalls.call(base, "GET", "owner", SharedPrefUtil.getSetting(context, "SOURCE", "") + ":" + EldSupport.PASSWORD, null)[1];
        // Assignment finishes asynchronously, so the vehicle's MWEditAccess is polled until it
        // contains that owner id.
        assertTrue(ServerCalls.await(10, () -> editors(base, admin, truck).contains(owner)));
    }

    @Test
    public void incompleteValuesAreRefused() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Intent open = new Intent(context, LookUpActivity.class).putExtra("ActivityLayout", "main").putExtra("GetAdminEquipments", true);
        LookUpActivity lookUp = Robolectric.buildActivity(LookUpActivity.class, open).setup().get();
        ((EditText) lookUp.findViewById(R.id.equipnumbertext)).setText("T-100");
        lookUp.findViewById(R.id.lookupbtn).performClick();
        assertTrue(Screens.dialogTexts().toString(), Screens.dialogTexts().contains("Incomplete or inaccurate"));
    }

    /**
     * Returns the JSON text of the record's MWEditAccess, or "" on any failure, including a
     * missing field. Either way the poll above just keeps waiting.
     */
    private static String editors(String base, String auth, String id) {
        try {
            return JsonParser.parseString(ServerCalls.call(base, "GET", "content/" + id, auth, null)[1]).getAsJsonObject().get("MWEditAccess").toString();
        } catch (Exception e) {
            return "";
        }
    }
}
