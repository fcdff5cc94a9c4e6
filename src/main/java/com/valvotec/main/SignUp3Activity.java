/*
 * Runs the third sign-up step, which edits carrier, main office, terminal and co-driver text for
 * the driver row whose uuid arrives in the intent. Fields are prefilled from intent extras, and
 * focus goes to the first empty one. Watchers and clear listeners toggle per-field clear buttons
 * as in the first step. On continue, the first three fields must be non-empty. It then stores a
 * default rule set picked from the app name, updates the driver row with SQL and builds a field
 * list from DefaultFields for createOrModifyTable. Finally it moves to signature capture or the
 * main screen, depending on the MissingSignature extra.
 */
package com.valvotec.main;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.Field;

import org.joda.time.DateTimeZone;

/*
 * SignUp3Activity Third SignUp Activity
 * 
 * */
public class SignUp3Activity extends CommonActivity {

    /**
     * Identifies the driver row. It is read once in onCreate and used in every WHERE clause
     * through escapeSqlString.
     */
    String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup3);
        Intent in = getIntent();
        uuid = in.getStringExtra("UUID");
        Button contButton = (Button) this.findViewById(R.id.cont3);
        final EditText cname = (EditText) findViewById(R.id.carriername);
        final EditText cmo = (EditText) findViewById(R.id.mainoffice);
        final EditText tma = (EditText) findViewById(R.id.terminaladdress);
        final EditText cod = (EditText) findViewById(R.id.codriver);
        // Receiving values passed in the intent

        cname.setText(getIntent().getStringExtra("Carrier"));
        cmo.setText(getIntent().getStringExtra("mainOfficeAddress"));
        tma.setText(getIntent().getStringExtra("carrierMainTerminal"));
        cod.setText(getIntent().getStringExtra("co_Driver"));

        Button clearCarrierNameBtn = (Button) findViewById(R.id.btnClearCarrierName);
        clearCarrierNameBtn.setOnClickListener(new ClearButtonListener(clearCarrierNameBtn));

        Button clearMainOfficeBtn = (Button) findViewById(R.id.btnClearMainOffice);
        clearMainOfficeBtn.setOnClickListener(new ClearButtonListener(clearMainOfficeBtn));

        Button clearCarrierMainTerminalBtn = (Button) findViewById(R.id.btnClearTerminalAddress);
        clearCarrierMainTerminalBtn.setOnClickListener(new ClearButtonListener(clearCarrierMainTerminalBtn));

        Button clearCoDriverBtn = (Button) findViewById(R.id.btnClearCoDriver);
        clearCoDriverBtn.setOnClickListener(new ClearButtonListener(clearCoDriverBtn));

        // The watchers are attached after the prefill above, so the prefilled text toggles no
        // clear button. The block below sets visibility by hand instead.
        cname.addTextChangedListener(new SignUp3TextWatcher(cname));
        cmo.addTextChangedListener(new SignUp3TextWatcher(cmo));
        tma.addTextChangedListener(new SignUp3TextWatcher(tma));
        cod.addTextChangedListener(new SignUp3TextWatcher(cod));

        // initailly first emtpty text box the fouces will change
        if (cname.getText().toString().equals("")) {
            cname.requestFocus();
        } else if (cmo.getText().toString().equals("")) {
            cmo.requestFocus();
        } else if (tma.getText().toString().equals("")) {
            tma.requestFocus();
        } else if (cod.getText().toString().equals("")) {
            cod.requestFocus();
        }

        // show the clear button of the first field that already has text
        if (!cname.getText().toString().equals("")) {
            // This else-if chain shows only one button. If carrier and co-driver both hold text,
            // only the carrier clear button becomes visible.
            clearCarrierNameBtn.setVisibility(View.VISIBLE);
        } else if (!cmo.getText().toString().equals("")) {
            clearMainOfficeBtn.setVisibility(View.VISIBLE);
        } else if (!tma.getText().toString().equals("")) {
            clearCarrierMainTerminalBtn.setVisibility(View.VISIBLE);
        } else if (!cod.getText().toString().equals("")) {
            clearCoDriverBtn.setVisibility(View.VISIBLE);
        }

        contButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The co-driver length is not read, so that field may stay empty.
                int cnameLength = cname.length();
                int cmoLength = cmo.length();
                int tmaLength = tma.length();

                // Checked in order, and only the first empty field gets focus, an error and its
                // padding reset. For example, with carrier filled and both addresses empty, only
                // the main office field is flagged.
                if (cnameLength <= 0) {
                    cname.requestFocus();
                    cname.setError(getText(R.string.car_req));
                    cname.setPadding(5, 0, 0, 0);
                } else if (cmoLength <= 0) {
                    cmo.requestFocus();
                    cmo.setError(getText(R.string.cmo_req));
                    cmo.setPadding(5, 0, 0, 0);
                } else if (tmaLength <= 0) {
                    tma.requestFocus();
                    tma.setError(getText(R.string.cta_required));
                    tma.setPadding(5, 0, 0, 0);
                } else {
                    // The app name picks a display name (rulename) and a key (rule) as a pair. Any
                    // name not listed falls back to the same pair as the first branch. These must
                    // be stored before the UPDATE below, which reads rulename back.
                    String appName = getAppName();
                    // pick the default ruleset for this app edition
                    if (appName.equals("iDDL USA")) {
                        setSetting("rulename", "US Standard - 7/60 Rule");
                        setSetting("rule", "us_standard");
                    } else if (appName.equals("iDDL Canada") || appName.equals("iDDL Driver 2")) {
                        setSetting("rulename", "Canada Cycle 1 - 7/70 Rule");
                        setSetting("rule", "canada_standard");
                    } else if (appName.equals("iDDL Mexico") || appName.equals("iDDL Driver 3")) {
                        setSetting("rulename", "Mexico DayShift - 7/54 Rule");
                        setSetting("rule", "mexico_dayshift");
                    } else if (appName.equals("iDDL OilField") || appName.equals("iDDL Driver 4")) {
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

                    // Updates the one row matching uuid. Each quote in user text is doubled so it
                    // stays inside the SQL literal; for example, O'Neil becomes O''Neil.
                    // Driver_Address is blanked and Time_Zone gets the device's default zone id.
                    // synced is set to 0, and attachments gets a fixed JSON stub.
                    dbAdapter.execSQL("UPDATE IDDLDriverInformation SET Driver_Address = '', Time_Zone = '" + DateTimeZone.getDefault().getID() + "',  Default_Ruleset = '" + getSetting("rulename", "")
                            + "',  Carrier = '" + cname.getText().toString().replace("'", "''") + "',  Main_Office_Address = '" + cmo.getText().toString().replace("'", "''") + "',  Home_Terminal = '" + tma.getText().toString().replace("'", "''")
                            + "',  [Co-Driver] = '" + cod.getText().toString().replace("'", "''") + "' ," + "  synced='0', "
                            + " attachments = '{\"Signature\":{\"stub\":true,\"length\":\"14165\",\"revpos\":5,\"content_type\":\"image/jpg\"}}'" + " " + " WHERE uuid='" + escapeSqlString(uuid) + "'");

                    // Stores the same zone id that was written to Time_Zone above.
                    setSetting("ZoneID", DateTimeZone.getDefault().getID());
                    // set the default ruleset name to setting table
                    setSetting("rulename", getSetting("rulename", ""));

                    // Each DefaultFields row for this table becomes one Field. Its values are read
                    // by fixed cursor positions 2, 3, 4, 6, 8 and 7, in that argument order, so
                    // the table's column layout must match.
                    Cursor dfCursor = dbAdapter.rawQuery("select * from DefaultFields WHERE Activities='IDDLDriverInformation'", null);
                    dfCursor.moveToFirst();
                    while (!dfCursor.isAfterLast()) {
                        // Spaces in the field name become underscores to form the column name. For
                        // example, Home Terminal becomes Home_Terminal, whose value was just
                        // written by the UPDATE and is read back here.
                        String columnOnline = dfCursor.getString(dfCursor.getColumnIndex("name")).replace(" ", "_");
                        String lv = getvalue(columnOnline, "IDDLDriverInformation", "WHERE uuid = '" + escapeSqlString(uuid) + "'");
                        // fields is not declared in this class. This loop only appends to it.
                        fields.add(new Field(dfCursor.getString(2), dfCursor.getString(3), dfCursor.getString(4), lv, dfCursor.getString(6), dfCursor.getString(8), dfCursor.getString(7)));
                        dfCursor.moveToNext();
                    }
                    dfCursor.close();
                    // Reads the row's owner value and passes it to createOrModifyTable, together
                    // with the SOURCE setting, the uuid and edit mode.
                    String lv = getvalue("owner", "IDDLDriverInformation", "WHERE uuid = '" + escapeSqlString(uuid) + "'");
                    createOrModifyTable("IDDLDriverInformation", fields, lv, getSetting("SOURCE", ""), uuid, "edit", "", "", "", "", "", "", "0", "{\"Signature\":{\"stub\":true,\"length\":\"14165\",\"revpos\":5,\"content_type\":\"image/jpg\"}}", "", 0, "", "", "0", "0");

                    // If the extra is absent, or equals true, the next screen is signature
                    // capture, and only the true case forwards the flag. Any other value goes to
                    // MainFragmentActivity.
                    if (getIntent().getStringExtra("MissingSignature") != null) {
                        if (getIntent().getStringExtra("MissingSignature").equals("true")) {
                            Intent in = new Intent(getApplicationContext(), DriverSignatureActivity.class);
                            in.putExtra("UUID", uuid);
                            in.putExtra("MissingSignature", "true");
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(in);
                            finish();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), MainFragmentActivity.class);
                            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), DriverSignatureActivity.class);
                        intent.putExtra("UUID", uuid);
                        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });

    }

    /**
     * String.valueOf turns null into the text null. So a missing uuid yields WHERE uuid='null'
     * rather than an exception. Each single quote is doubled.
     */
    private static String escapeSqlString(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * This empty override swallows the back key, so continue is the only way off this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Toggles the clear button that belongs to the watched field, chosen by the field's id. Right
     * padding is set to 30 while the button shows.
     */
    private class SignUp3TextWatcher implements TextWatcher {

        private View view;

        private SignUp3TextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String val = s.toString();
            if (view.getId() == R.id.carriername) {
                Button btnClearcName = (Button) findViewById(R.id.btnClearCarrierName);
                if (val.equals("")) {
                    btnClearcName.setVisibility(View.GONE);
                } else {
                    btnClearcName.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            } else if (view.getId() == R.id.mainoffice) {
                Button btnClearMainOffice = (Button) findViewById(R.id.btnClearMainOffice);
                if (val.equals("")) {
                    btnClearMainOffice.setVisibility(View.GONE);
                } else {
                    btnClearMainOffice.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            } else if (view.getId() == R.id.terminaladdress) {
                Button btnClearCarierMainTerminal = (Button) findViewById(R.id.btnClearTerminalAddress);
                if (val.equals("")) {
                    btnClearCarierMainTerminal.setVisibility(View.GONE);
                } else {
                    btnClearCarierMainTerminal.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            } else if (view.getId() == R.id.codriver) {
                Button btnClearCoDriver = (Button) findViewById(R.id.btnClearCoDriver);
                if (val.equals("")) {
                    btnClearCoDriver.setVisibility(View.GONE);
                } else {
                    btnClearCoDriver.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            }
        }
    }

    /**
     * Maps a clear button's id to its field, empties the field and resets its right padding to 0.
     */
    private class ClearButtonListener implements OnClickListener {

        private View view;

        private ClearButtonListener(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            if (view.getId() == R.id.btnClearCarrierName) {
                EditText carrierNameEdTxt = (EditText) findViewById(R.id.carriername);
                // Emptying the text fires the field's watcher, which hides this same button.
                carrierNameEdTxt.setText("");
                carrierNameEdTxt.setPadding(5, 0, 0, 0);
            } else if (view.getId() == R.id.btnClearMainOffice) {
                EditText mainOfficeEdTxt = (EditText) findViewById(R.id.mainoffice);
                mainOfficeEdTxt.setText("");
                mainOfficeEdTxt.setPadding(5, 0, 0, 0);
            } else if (view.getId() == R.id.btnClearTerminalAddress) {
                EditText terminalAddrEdTxt = (EditText) findViewById(R.id.terminaladdress);
                terminalAddrEdTxt.setText("");
                terminalAddrEdTxt.setPadding(5, 0, 0, 0);
            } else if (view.getId() == R.id.btnClearCoDriver) {
                EditText coDriverEdTxt = (EditText) findViewById(R.id.codriver);
                coDriverEdTxt.setText("");
                coDriverEdTxt.setPadding(5, 0, 0, 0);
            }
        }
    }
}
