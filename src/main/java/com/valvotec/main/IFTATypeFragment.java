/*
 * Shows a set of IFTA log-type buttons, each of which calls getLog with its own fixed label, while
 * the cancel button routes back through Common.TabClick.getIFTA. getLog writes that label into the
 * "IFTA Type" field, and for PTO End and Fuel it also adds a Fuel field and renumbers two metadata
 * positions. It then hands everything to the host activity through IFTATypeInterface.getItem. The
 * field lists, vehicle UUIDs and link values come from the fragment arguments in onCreateView, so
 * the fragment needs those arguments before any button is pressed. onAttach casts the host
 * activity to three callback types.
 */
package com.valvotec.main;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;

/**
 * Define process for Ifta activity
 *
 */

public class IFTATypeFragment extends Common {

    /**
     * Strings copied from the argument bundle in onCreateView; activity, uuid and action are
     * forwarded to getItem, and uuid also selects the attribute_metadata rows that getLog
     * renumbers.
     */
    String activity, uuid, action, exttype, locale;
    /**
     * Replaced by the argument lists when arguments are present; getLog then edits this list in
     * place, setting the IFTA Type value and possibly inserting a Fuel field at index 4.
     */
    private ArrayList<Field> fields = new ArrayList<Field>();
    private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    /**
     * Host-activity callbacks set in onAttach: click receives the prepared log and tabClick
     * handles cancel.
     */
    IFTATypeInterface click;
    TypeOdometerFragment.TypeOdometerListener popupClick;
    Common.TabClick tabClick;
    /**
     * Start empty, but onCreateView overwrites them with the LINK-Activity and LINK-UUID
     * arguments, which are null if those keys are absent.
     */
    String ReturnActivity = "";
    String linkuuid = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ifta_type, container, false);

        Bundle extras = getArguments();

        if (extras != null) {
            fields = extras.getParcelableArrayList("FIELDS-KEYS");
            fieldsmultimedia = extras.getParcelableArrayList("FIELDS-KEYS-MULTI");
            uuid = extras.getString("uuid");
            action = extras.getString("action");
            activity = extras.getString("activity");
            exttype = extras.getString("exttype");
            linkuuid = extras.getString("LINK-UUID");
            ReturnActivity = extras.getString("LINK-Activity");
            VehicleUUID = extras.getStringArrayList("VEHICLE-UUID");

        }

        // Country name of the current configuration locale, shown in the user's language.
        locale = getResources().getConfiguration().locale.getDisplayCountry();

        Button typePTOStart = (Button) v.findViewById(R.id.typeptostart);
        typePTOStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getLog stores this label as the IFTA Type value and also compares it to decide
                // whether a Fuel field is added.
                getLog(fields, fieldsmultimedia, VehicleUUID, linkuuid, "PTO Start");
            }
        });

        Button typePTOEnd = (Button) v.findViewById(R.id.typeptoend);
        typePTOEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getLog(fields, fieldsmultimedia, VehicleUUID, linkuuid, "PTO End");
            }
        });

        Button typeBorderCrossing = (Button) v.findViewById(R.id.typebordercrossing);
        typeBorderCrossing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getLog(fields, fieldsmultimedia, VehicleUUID, linkuuid, "Border Crossing");
            }
        });

        Button offRoadStart = (Button) v.findViewById(R.id.typeoffroadstart);
        offRoadStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button with the offroadstart id records the exempt-thruway entry label, and
                // the next button, with the publicroadstart id, records the exit label.
                getLog(fields, fieldsmultimedia, VehicleUUID, linkuuid, "On Exempt Thruway");
            }
        });

        Button offRoadEnd = (Button) v.findViewById(R.id.typepublicroadstart);
        offRoadEnd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getLog(fields, fieldsmultimedia, VehicleUUID, linkuuid, "Off Exempt Thruway");
            }
        });

        Button fuel = (Button) v.findViewById(R.id.typefuel);
        fuel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getLog(fields, fieldsmultimedia, VehicleUUID, linkuuid, "Fuel");
            }
        });

        Button cancelLog = (Button) v.findViewById(R.id.typecancelnew);
        cancelLog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel records nothing; it only passes the clicked view to the host's getIFTA.
                tabClick.getIFTA(view);
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Casting to all three interfaces here makes a host that lacks any of them fail at
            // attach time with a ClassCastException instead of later on a click.
            click = (IFTATypeInterface) activity;
            popupClick = (TypeOdometerFragment.TypeOdometerListener) activity;
            tabClick = (Common.TabClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Steps run in order: the IFTA table gets a Fuel column before any fuel value can be saved,
     * then the type is written into the fields, then the optional Fuel field is added, and only
     * then is the list passed to getItem with blank photo, odometer, latitude, longitude, options
     * and engine values.
     */
    public void getLog(ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String Value) {


        //If Fuel Column doesn't exist then Add Fuel Column;
        if (checkTable("IFTA")) {
            // Reads at most one row, only to learn the column set; getColumnIndex works from the
            // cursor's columns even when the table has no rows.
            Cursor query = dbAdapter.rawQuery("Select * from IFTA" + " LIMIT 1", null);
            query.moveToFirst();
            if (query.getColumnIndex("Fuel") == -1) {
                try {
                    // A failure to add the column is printed and ignored, so the method carries on
                    // either way.
                    dbAdapter.execSQL("ALTER TABLE " + "IFTA" + " ADD COLUMN " + "Fuel Text");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }

            query.close();
        }

        int index = 0;
        // Only the first field named "IFTA Type" is updated; if none exists the list is unchanged
        // and the type reaches getItem only as its last argument.
        for (Field logType : fields) {
            String name = logType.name;

            if (name.equals("IFTA Type")) {
                logType.val = Value;
                fields.set(index, logType);
                break;
            }
            index++;
        }

        // For PTO End and Fuel, a blank sticky default Fuel text field with position 5 is inserted
        // at list index 4, making it the fifth entry; ArrayList.add throws if the list has fewer
        // than four entries.
        if (Value.equals("PTO End") || Value.equals("Fuel")) {
            Field fuel = new Field();
            fuel.name = "Fuel";
            fuel.type = "STRING";
            fuel.extendedtype = "Text";
            fuel.val = "";
            fuel.Removable = "0";
            fuel.isSticky = "1";
            fuel.isDefault = "1";
            fuel.position = 5;

            fields.add(4, fuel);
            // Equipment_Number and State/Prov for this uuid move to positions 6 and 7 so they
            // follow the new Fuel field; sqlEscapeString quotes the uuid, and String.valueOf turns
            // a null uuid into the text null instead of failing.
            dbAdapter.execSQL("UPDATE attribute_metadata SET position = 6 WHERE" +
                    " attributeName = 'Equipment_Number' AND uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
            dbAdapter.execSQL("UPDATE attribute_metadata SET position = 7 WHERE" +
                    " attributeName = 'State/Prov' AND uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
        }

        click.getItem(activity, uuid, fields, fieldsmultimedia, VehicleUUID,
                linkuuid, ReturnActivity, "", "", "", "", "", "", action, Value);
    }

    /**
     * Callbacks the host activity must implement; getItem receives the prepared fields together
     * with the chosen log type as its final argument.
     */
    public interface IFTATypeInterface {
        public void getItem(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity, String photo, String odometer, String latitude, String longitude, String options, String engine, String action, String logType);

        public void getIFTA(View view);
    }

}
