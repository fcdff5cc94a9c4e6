/*
 * Registers a content provider under the contacts authority that answers every query with one
 * person, then picks that person through the Contacts section's address book option. The test
 * checks that the name, email and phone fill the new contact form. A second test opens the
 * shared-entry dialog for a vehicle with the device offline and taps assign. It then checks that
 * the change is queued in OfflineVehicleSharing while the vehicle's edit list keeps its one other
 * driver.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;

import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Contacts section's new button offers the address book; the contact picked there fills the new contact's form. */
@RunWith(RobolectricTestRunner.class)
public class SharedDialogTest {

    /** The device's address book holding one person */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Queries are routed by path alone, and selection and args are ignored. A phones path
            // gets one number, an emails path gets one address, and any other path gets the
            // contact row, so every lookup finds the same person.
            String path = uri.getPath();
            if (path.contains("phones")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[]{"555-0142"});
                return c;
            }
            if (path.contains("emails")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS});
                c.addRow(new Object[]{"rosa@example.com"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // Id "7" matches the contact URI returned from the pick, and HAS_PHONE_NUMBER "1"
            // marks the contact as having a number.
            c.addRow(new Object[]{"7", "Rosa Diaz", "1"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The write methods do nothing; the flow under test only queries.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressBookContactFillsTheNewContact() {
        // The provider must be registered before the app's resolver asks for contacts.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        MainFragmentActivity a = HubTest.hub("more");
        // The permission is granted before the new button is tapped, so the address book option
        // can be used.
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        RecordTest.click(a, R.id.cont);
        RecordTest.click(a, R.id.newbtn);
        // In the Contacts section, new first opens a dialog tagged "dialog" instead of the record
        // form.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof SharedFragment);
        assertTrue(RecordTest.texts(dialog.getView()), RecordTest.texts(dialog.getView()).startsWith("Contacts|New Contact|Use Address Book|"));
        dialog.getView().findViewById(R.id.edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pick request is captured from the shadow activity and answered by hand with the
        // contact URI for id 7.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogEntryFragment.class, HubTest.shown(a).getClass());
        String form = RecordTest.texts(HubTest.shown(a).getView());
        assertTrue(form, form.contains("Rosa") && form.contains("Diaz") && form.contains("rosa@example.com") && form.contains("555-0142"));
    }

    /** Offline, unassigning a shared truck whose edit list does not hold the driver leaves the list to the others */
    @Test
    public void offlineUnassignKeepsTheOthersAccess() {
        MainFragmentActivity a = HubTest.hub("vehicle");
        // The owner set here is driver-1, who is not in the vehicle's edit list set below.
        SharedPrefUtil.setSetting(a, "OWNER ", "driver-1");
        String truck = EldSupport.vehicle(a, "Truck 9", "WA-9", "1HGCM82633A004353");
        IDDLDbAdapter.getInstance(a).execSQL("UPDATE Vehicle SET MWEditAccess = '[\"driver-2\"]' WHERE uuid = '" + truck + "'");
        // With no active network info, the app sees the device as offline.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Bundle shared = new Bundle();
        // The dialog reads each of these keys from its bundle, so each is given an empty value.
        for (String key : new String[]{"sharedVehicleVin", "sharedVehicleSource", "source", "password", "email", "licensePlate", "blackboxSN",
                "equipNumber", "equipType"}) shared.putString(key, "");
        shared.putString("activity", "Vehicle");
        shared.putString("sharedEntryUUID", truck);
        a.getSharedDialogWithBundle(shared);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.assign).performClick();
        // Polls for up to 10 seconds until exactly one offline sharing row exists for the truck.
        assertTrue(ServerCalls.await(10, () -> "1".equals(RecordTest.column(a, "SELECT COUNT(*) FROM OfflineVehicleSharing WHERE content_id = ?", truck))));
        // The edit list is unchanged because it never held driver-1.
        assertEquals("[\"driver-2\"]", RecordTest.column(a, "SELECT MWEditAccess FROM Vehicle WHERE uuid = ?", truck));
    }
}
