/*
 * Shows a loading screen that cycles through table names for five seconds and then sets the
 * hours-of-service rule from the app name. It updates and re-saves the driver's
 * IDDLDriverInformation record, starts synchronization and routes to the next screen. The driver
 * uuid, email, password and self-register flag come from the launching intent. Drivers whose
 * status setting is still pending either self-register or go to SignUpVerify, and the others go to
 * DriverSignatureActivity or MainFragmentActivity depending on the MissingSignature extra.
 */
package com.valvotec.main;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.Field;

import org.joda.time.DateTimeZone;

public class LoaderActivity extends CommonActivity {
    String WEBSERVICE = "http://webservices.example/service/";
    String emailAddress = "";
    String password = "";
    String uuid, source;
    /**
     * Indexed by the timer's tick counter, so the countdown must not tick more times than this
     * array has entries.
     */
    String[] tables = {"DriverLog", "IDDLInspections", "Activity", "Vehicle",
            "Expense", "Contact"};
    boolean isSelfRegister = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader);
        Intent intent = getIntent();
        uuid = intent.getStringExtra("UUID");
        emailAddress = intent.getStringExtra("EmailId");
        password = intent.getStringExtra("Password");
        isSelfRegister = intent.getBooleanExtra("SelfRegister", false);
        final TextView service = (TextView) findViewById(R.id.service);

        // Runs for 5000 ms with 1000 ms ticks; onFinish calls updateDriverInformation only after
        // the countdown ends.
        new CountDownTimer(5000, 1000) {
            int i = 0;

            public void onTick(long millisUntilFinished) {
                service.setText(tables[i]);
                i++;
            }

            public void onFinish() {

                updateDriverInformation();

            }

        }.start();

    }

    /**
     * The rule settings are chosen first because the UPDATE below writes rulename into
     * Default_Ruleset. The fields are then read back with the updated values, and
     * createOrModifyTable saves them before synchronization and navigation start.
     */
    protected void updateDriverInformation() {
        String appName = getAppName();

        // Maps the app name to a rule name and rule key; for example iDDL Canada or iDDL Driver 2
        // gives canada_standard, and any unlisted name gets the US Standard rule, the same as iDDL
        // USA.
        if (appName.equals("iDDL USA")) {
            setSetting("rulename", "US Standard - 7/60 Rule");
            setSetting("rule", "us_standard");
        } else if (appName.equals("iDDL Canada")
                || appName.equals("iDDL Driver 2")) {
            setSetting("rulename", "Canada Cycle 1 - 7/70 Rule");
            setSetting("rule", "canada_standard");
        } else if (appName.equals("iDDL Mexico")
                || appName.equals("iDDL Driver 3")) {
            setSetting("rulename", "Mexico DayShift - 7/54 Rule");
            setSetting("rule", "mexico_dayshift");
        } else if (appName.equals("iDDL OilField")
                || appName.equals("iDDL Driver 4")) {
            setSetting("rulename", "Canada Oil Field - 24/294 Rule");
            setSetting("rule", "canada_oilfieldexception");
        } else if (appName.equals("iDDL Australia")) {
            setSetting("rulename", "BFM Driver - 7/84 Rule");
            setSetting("rule", "bfm_driver");
        } else if (appName.equals("iDDL Bus")) {
            setSetting("rulename", "Passenger - 7/60 Rule");
            setSetting("rule", "passenger");
        } else {
            setSetting("rulename", "US Standard - 7/60 Rule");
            setSetting("rule", "us_standard");
        }

        // Sets Time_Zone to the Joda default zone id, Default_Ruleset to the chosen rule name,
        // synced to '0' and a fixed Signature attachments entry on the row for this uuid.
        dbAdapter.execSQL("UPDATE IDDLDriverInformation SET Time_Zone = '"
                + DateTimeZone.getDefault().getID()
                + "',  Default_Ruleset = '" + getSetting("rulename", "")
                + "',  synced='0',  attachments = '{\"Signature\":{\"stub\":true,\"length\":\"14165\",\"revpos\":5,\"content_type\":\"image/jpg\"}}'  WHERE uuid="
                + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));

        setSetting("ZoneID", DateTimeZone.getDefault().getID());

        setSetting("rulename", getSetting("rulename", ""));
/******* Get fields ******/
        Cursor fieldcursor = dbAdapter.rawQuery(
                "SELECT * FROM DefaultFields WHERE Activities = 'IDDLDriverInformation'", null);
        // Each DefaultFields row for IDDLDriverInformation becomes a Field; its name with spaces
        // turned into underscores is the column read for this uuid, so a name like First Name
        // reads column First_Name.
        fieldcursor.moveToFirst();
        while (fieldcursor.isAfterLast() == false) {
            String fieldValue = getvalue(fieldcursor.getString(fieldcursor
                    .getColumnIndex("name")).replace(" ", "_"), "IDDLDriverInformation",
                    "WHERE uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));

            // Built from fixed column positions 2, 3, 4, 6, 8 and 7 of DefaultFields, so that
            // table's column order must stay as this code expects.
            fields.add(new Field(fieldcursor.getString(2), fieldcursor
                    .getString(3), fieldcursor.getString(4), fieldValue,
                    fieldcursor.getString(6), fieldcursor.getString(8),
                    fieldcursor.getString(7)));

            fieldcursor.moveToNext();
        }
        fieldcursor.close();

        String owner = getvalue("owner", "IDDLDriverInformation",
                "WHERE uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
        // The stored location distance and direction default to 0.0 and are saved with the record
        // along with the SOURCE setting and the owner read back from the row.
        String distance = getSetting("LocationDistance", "0.0");
        String direction = getSetting("LocationDirection", "0.0");

        createOrModifyTable("IDDLDriverInformation", fields, owner,getSetting("SOURCE", ""), uuid,
                "edit", "", "", "", "", "", "", "0",
                "{\"Signature\":{\"stub\":true,\"length\":\"14165\",\"revpos\":5,\"content_type\":\"image/jpg\"}}", "", 0, "", "", distance, direction);

        SynchronizationComponent.getInstance().startSynchronization();

        /* Check if driver is already verified and signature is added.  */
        if (getSetting("status", "pending").equals("pending")) {

            /* Self-registering drivers register here, others go to the Sign Up Verify screen */
            if (isSelfRegister) {
                selfRegisterAccount();
            } else {
                Intent i = new Intent(getApplicationContext(), SignUpVerify.class);
                i.putExtra("UUID", uuid);
                i.putExtra("MissingSignature", "true");
                i.putExtra("DriverEmailId", emailAddress);
                i.putExtra("DriverPassword", password);
                // CLEAR_TOP together with finish keeps the loader out of the back stack.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        } else {
            String signature = null;
            // "true" sends the driver to sign with the MissingSignature flag and any other value
            // goes to the main screen; an absent extra also goes to signing, but without the flag.
            signature = getIntent().getStringExtra("MissingSignature");
            if (signature != null) {

                if (signature.equals("true")) {

                    Intent i = new Intent(getApplicationContext(),
                            DriverSignatureActivity.class);
                    i.putExtra("UUID", uuid);
                    i.putExtra("MissingSignature", "true");

                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                    finish();

                } else {
                    Intent i = new Intent(getApplicationContext(),
                            MainFragmentActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();

                }
            } else {

                Intent i = new Intent(getApplicationContext(),
                        DriverSignatureActivity.class);
                i.putExtra("UUID", uuid);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }
    }

}
