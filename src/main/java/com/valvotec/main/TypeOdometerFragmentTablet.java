/*
 * A tablet dialog where the driver picks an inspection type (pre-trip, load check, post-trip or
 * daily), may enter an odometer reading, and then hands the inspection's field list back to the
 * host activity. onAttach takes the two listeners from the host. onCreateDialog inflates the
 * layout through getContentView, reads the arguments, restores or resets the stored "typeodometer"
 * setting, prefills the odometer from the ELD black box or the last driver log, and wires the
 * buttons. Each tab click writes the chosen type to that shared setting. The skip and record
 * buttons read it back to fill the Type field, call the listener and dismiss the dialog.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.TypeOdometerUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class TypeOdometerFragmentTablet extends DialogFragment {
    /**
     * Host activity as a FieldListener, set in onAttach; fieldBackClcik on it receives the
     * finished field list from both action buttons.
     */
    FieldFragment.FieldListener click;
    /**
     * Host activity as a TypeOdometerListener, used only by the record button for a pre-trip when
     * the midnight odometer capture setting is "0".
     */
    TypeOdometerFragment.TypeOdometerListener typeClick;
    /**
     * Inspection form fields from the "FIELDS-KEYS" argument. Tab clicks rename the odometer field
     * in place, and the action buttons fill the Type and odometer values before passing the list
     * on.
     */
    private ArrayList<Field> fields = new ArrayList<Field>();
    private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    /**
     * Vehicle entries handed to the listener. They are replaced by populateNewInspection or
     * rebuilt by prePopulateDailyInspection.
     */
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    Context context;
    String uuid;
    String action;
    String activity;
    String exttype;
    Button preTrip;
    Button check;
    Button postTrip;
    Button daily;
    Button skipOdometerBtn;
    Button recordOdometerBtn;
    EditText odometerEditText;
    TextView odometerTitleText;
    Dialog dialog;
    IDDLDbAdapter dbAdapter;
    // format for displaying the odometer value
    DecimalFormat decimalFormat = new DecimalFormat(
            "#.##");

    /**
     * Read from the "LINK-Activity" argument and passed to the listener unchanged.
     */
    String ReturnActivity = "";
    /**
     * Read from the "LINK-UUID" argument. Both action buttons replace it with this record's uuid
     * for any type other than pre-trip before handing it back.
     */
    String linkuuid = "";

    ApplicationUtil appUtil;

    /**
     * Returns a fragment with no arguments. onCreateDialog reads every value from getArguments, so
     * the caller must set a Bundle carrying those keys before the dialog is shown.
     */
    public TypeOdometerFragmentTablet newInstace() {
        return new TypeOdometerFragmentTablet();
    }

    public void onStart() {
        super.onStart();
        try {
            // The visibility counter goes up on every start, as onStop lowers it on every stop.
            if (getActivity() != null && !getActivity().isFinishing()) {
                Log.d("onStart ", "called");
            }
            GlobalData.appvisibility++;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lowers the shared visibility counter that onStart raised, so each start and stop of this
     * dialog cancel out.
     */
    public void onStop() {
        super.onStop();
        Log.d("onstop", "called");
        GlobalData.appvisibility--;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The settings helper, the database adapter and the settings calls below all get the
        // application context, not the activity.
        context = getActivity().getApplicationContext();
        appUtil = new ApplicationUtil(context);
        dbAdapter = IDDLDbAdapter.getInstance(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getContentView assigns the view field, so it must run before the findViewById calls
        // below, which all read that field.
        builder.setView(getContentView());

        // Every later step depends on these arguments: action must be non-null because equals is
        // called on it, and fields is looped over in each click handler.
        Bundle args = getArguments();
        fields = args.getParcelableArrayList("FIELDS-KEYS");
        fieldsmultimedia = args.getParcelableArrayList("FIELDS-KEYS-MULTI");
        uuid = args.getString("uuid");
        action = args.getString("action");
        activity = args.getString("activity");
        exttype = args.getString("exttype");
        linkuuid = args.getString("LINK-UUID");
        ReturnActivity = args.getString("LINK-Activity");

        preTrip = (Button) view.findViewById(R.id.pretrip);
        check = (Button) view.findViewById(R.id.cheack);
        postTrip = (Button) view.findViewById(R.id.posttrip);
        daily = (Button) view.findViewById(R.id.daily);
        skipOdometerBtn = (Button) view.findViewById(R.id.skipodometer);
        recordOdometerBtn = (Button) view
                .findViewById(R.id.recordedodometer);
        odometerEditText = (EditText) view.findViewById(R.id.odometeredittext);
        odometerTitleText = (TextView) view.findViewById(R.id.textView2);

        // In edit mode the highlight follows the stored type. A stored value outside the four
        // known ones matches no branch and is reset to pre-trip by the block below.
        if (action.equals("edit")) {

            if (appUtil.getSetting(context,
                    "typeodometer", "").equals(
                    "preTrip")) {

                preTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
                preTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));

                check.setBackgroundResource(R.drawable.round_button_tabbar);

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);

                daily.setBackgroundResource(R.drawable.round_button_tabbar);

            } else if (appUtil.getSetting(context,
                    "typeodometer", "").equals(
                    "check")) {

                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);

                check.setBackgroundResource(R.drawable.round_button_tabbar_active);
                check.setTextColor(getResources().getColor(R.color.SelectedTextColor));

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);

                daily.setBackgroundResource(R.drawable.round_button_tabbar);

            } else if (appUtil.getSetting(context,
                    "typeodometer", "").equals(
                    "postTrip")) {

                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);

                check.setBackgroundResource(R.drawable.round_button_tabbar);

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
                postTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));

                daily.setBackgroundResource(R.drawable.round_button_tabbar);

            } else if (appUtil.getSetting(context,
                    "typeodometer", "").equals(
                    "daily")) {
                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);

                check.setBackgroundResource(R.drawable.round_button_tabbar);

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);

                daily.setBackgroundResource(R.drawable.round_button_tabbar_active);
                daily.setTextColor(getResources().getColor(R.color.SelectedTextColor));

            }
        }

        // Unless an edit restored Load Check, Post-trip or Daily above, the selection is reset
        // to pre-trip. The stored setting and the highlighted button then agree before any tab
        // is tapped.
        String storedType = appUtil.getSetting(context, "typeodometer", "");
        // For example, action "new" with a stored "daily" still resets to "preTrip", and action
        // "edit" with a stored "check" keeps "check".
        if (!action.equals("edit") || !(storedType.equals("check") || storedType.equals("postTrip") || storedType.equals("daily"))) {
            appUtil.setSetting(context, "typeodometer", "preTrip");
            preTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
            preTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));

            check.setBackgroundResource(R.drawable.round_button_tabbar);
            postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
            daily.setBackgroundResource(R.drawable.round_button_tabbar);
        }

        /* [ELD value populate] */
        if (appUtil.getSetting(context, "ELD", "false").equals("true") && BlackBoxValues.INSTANCE.odometer > 0.0) {
            // With ELD on and a positive black box reading, the raw double is shown without the
            // two-decimal formatting, e.g. 12345.6 becomes "12345.6".
            odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
        } else {
            // Fallback when ELD is off or reads zero. A null or empty result leaves the field's
            // text unchanged, and a non-empty value must parse as a number for parseDouble.
            String previousOdometer = getPreviousOdomenter();
            if (previousOdometer != null && !previousOdometer.equals("")) {
                odometerEditText.setText(decimalFormat.format(Double
                        .parseDouble(previousOdometer)));
            }
        }
        /* [ELD value populate] */

        view.findViewById(R.id.btn_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves without calling either listener, so no field list is handed back
                        // and the stored type stays as last set.
                        dialog.dismiss();
                    }
                });

        // Pre-trip tab: labels the odometer field "Start odometer", restores the odometer input
        // that the daily tab hides, and stores "preTrip".
        preTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // count runs one ahead of the loop position, so count - 1 is the index of the
                // field being visited.
                int count = 0;
                for (Field field : fields) {
                    count++;
                    // Only the pre-trip tab renames "Odometer" to "Start odometer"; the other
                    // three tabs rename it back, so the label follows the last tab tapped.
                    if (field.name.equals("Odometer")) {
                        field.name = "Start odometer";
                        fields.set((count - 1), field);
                    }
                }

                preTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
                preTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));

                check.setBackgroundResource(R.drawable.round_button_tabbar);
                check.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                postTrip.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                daily.setBackgroundResource(R.drawable.round_button_tabbar);
                daily.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                // Restores the label that the daily tab changes to "Continue".
                skipOdometerBtn.setText("Skip Odometer");

                // Undoes the daily tab's hiding of the record button, the input and its title.
                recordOdometerBtn.setVisibility(View.VISIBLE);
                odometerEditText.setVisibility(View.VISIBLE);
                odometerEditText.requestFocus();
                odometerTitleText.setVisibility(View.VISIBLE);

                /* [ELD value populate] */
                if (appUtil.getSetting(context, "ELD", "false").equals("true") && BlackBoxValues.INSTANCE.odometer > 0.0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                } else {
                    String previousOdometer = getPreviousOdomenter();
                    if (previousOdometer != null && !previousOdometer.equals("")) {
                        odometerEditText.setText(decimalFormat.format(Double
                                .parseDouble(previousOdometer)));
                    }
                }
                /* [ELD value populate] */

                appUtil.setSetting(context, "typeodometer", "preTrip");
            }
        });

        // Load Check tab: the same steps as post-trip, but the type stored is "check".
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reverts a pre-trip rename so the form shows the plain "Odometer" label.
                int count = 0;
                for (Field field : fields) {
                    count++;
                    if (field.name.equals("Start odometer")) {
                        field.name = "Odometer";
                        fields.set((count - 1), field);
                    }
                }

                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                preTrip.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                check.setBackgroundResource(R.drawable.round_button_tabbar_active);
                check.setTextColor(getResources().getColor(R.color.SelectedTextColor));

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                postTrip.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                daily.setBackgroundResource(R.drawable.round_button_tabbar);
                daily.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                skipOdometerBtn.setText("Skip Odometer");

                recordOdometerBtn.setVisibility(View.VISIBLE);
                odometerEditText.setVisibility(View.VISIBLE);
                odometerEditText.requestFocus();
                odometerTitleText.setVisibility(View.VISIBLE);

                /* [ELD value populate] */
                odometerEditText.setText("");
                // The field was just cleared, so when neither the black box nor a previous log
                // gives a value it stays empty. The pre-trip tab instead keeps whatever text was
                // there.
                appUtil.setSetting(context, "typeodometer", "check");
                if (appUtil.getSetting(context, "ELD", "false").equals("true") && BlackBoxValues.INSTANCE.odometer > 0.0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                } else {
                    String previousOdometer = getPreviousOdomenter();
                    if (previousOdometer != null && !previousOdometer.equals("")) {
                        odometerEditText.setText(decimalFormat.format(Double
                                .parseDouble(previousOdometer)));
                    }
                }
                /* [ELD value populate] */
            }
        });

        // Post-trip tab: reverts the odometer label, clears and prefills the input, and stores
        // "postTrip".
        postTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same index walk as the pre-trip tab, renaming "Start odometer" back to
                // "Odometer".
                int count = 0;
                for (Field field : fields) {
                    count++;
                    if (field.name.equals("Start odometer")) {
                        field.name = "Odometer";
                        fields.set((count - 1), field);
                    }
                }

                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                preTrip.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                check.setBackgroundResource(R.drawable.round_button_tabbar);
                check.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
                postTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));

                daily.setBackgroundResource(R.drawable.round_button_tabbar);
                daily.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                skipOdometerBtn.setText("Skip Odometer");

                recordOdometerBtn.setVisibility(View.VISIBLE);
                odometerEditText.setVisibility(View.VISIBLE);
                odometerEditText.requestFocus();
                odometerTitleText.setVisibility(View.VISIBLE);

                /* [ELD value populate] */
                odometerEditText.setText("");
                // Stored before the prefill; the prefill itself reads only the ELD setting and the
                // previous log.
                appUtil.setSetting(context, "typeodometer", "postTrip");
                if (appUtil.getSetting(context, "ELD", "false").equals("true") && BlackBoxValues.INSTANCE.odometer > 0.0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                } else {
                    String previousOdometer = getPreviousOdomenter();
                    if (previousOdometer != null && !previousOdometer.equals("")) {
                        odometerEditText.setText(decimalFormat.format(Double
                                .parseDouble(previousOdometer)));
                    }
                }
                /* [ELD value populate] */
            }
        });

        // Daily tab: hides odometer entry, renames the skip button "Continue" so it becomes the
        // way forward, and stores "daily".
        daily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reverts a pre-trip rename, as the load check and post-trip tabs do.
                int count = 0;
                for (Field field : fields) {
                    count++;
                    if (field.name.equals("Start odometer")) {
                        field.name = "Odometer";
                        fields.set((count - 1), field);
                    }
                }

                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                preTrip.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                check.setBackgroundResource(R.drawable.round_button_tabbar);
                check.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                postTrip.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                daily.setBackgroundResource(R.drawable.round_button_tabbar_active);
                daily.setTextColor(getResources().getColor(R.color.SelectedTextColor));

                skipOdometerBtn.setText("Continue");

                // GONE removes the record button from the layout; INVISIBLE on the next two lines
                // keeps their space, so the dialog does not change size.
                recordOdometerBtn.setVisibility(View.GONE);
                odometerEditText.setVisibility(View.INVISIBLE);
                odometerTitleText.setVisibility(View.INVISIBLE);

                // Closes the keyboard that an earlier requestFocus on the now hidden input may
                // have opened.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(odometerEditText.getWindowToken(), 0);

                appUtil.setSetting(context, "typeodometer", "daily");
                /* [ELD value populate] */
                if (appUtil.getSetting(context, "ELD", "false").equals("true") && BlackBoxValues.INSTANCE.odometer > 0.0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                } else {
                    String previousOdometer = getPreviousOdomenter();
                    if (previousOdometer != null && !previousOdometer.equals("")) {
                        // Unlike the other tabs, the previous log value is set as stored, without
                        // "#.##" formatting or parsing.
                        odometerEditText.setText(previousOdometer);
                    }
                }
                /* [ELD value populate] */
            }
        });

        // Skip or Continue: finishes the inspection setup without reading the odometer input.
        skipOdometerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TypeOdometerUtil typeOdometerUtil = new TypeOdometerUtil(
                        getActivity());
                // TypeOdometerUtil refreshes the fields and vehicles only when the IDDLInspection
                // table exists and "setting_Populate_New_Inspection" is not "1". The returned
                // map's "FieldList" and "VehicleList" entries replace both lists.
                if (appUtil.checkTableExists("IDDLInspection")) {
                    if (!appUtil.getSetting(context,
                            "setting_Populate_New_Inspection", "").equals("1")) {
                        HashMap<String, Object> hashMap = typeOdometerUtil
                                .populateNewInspection(fields, VehicleUUID);

                        fields = (ArrayList<Field>) hashMap.get("FieldList");
                        VehicleUUID = (ArrayList<String>) hashMap
                                .get("VehicleList");
                    }
                }
                // Maps the stored type to the Type field's text: preTrip to "Pre-trip", check to
                // "Load Check", postTrip to "Post-trip", daily to "Daily". Any other stored value
                // leaves Type as it was.
                for (Field field : fields) {
                    if (field.name.equals("Type")) {
                        if (appUtil.getSetting(context,
                                "typeodometer", "").equals(
                                "preTrip")) {
                            field.val = "Pre-trip";
                        } else if (appUtil
                                .getSetting(context,
                                        "typeodometer", "").equals(
                                        "check")) {
                            field.val = "Load Check";
                        } else if (appUtil
                                .getSetting(context,
                                        "typeodometer", "").equals(
                                        "postTrip")) {
                            field.val = "Post-trip";
                        } else if (appUtil
                                .getSetting(context,
                                        "typeodometer", "").equals(
                                        "daily")) {
                            field.val = "Daily";
                        }
                    }
                }

                // Only a pre-trip keeps the linkuuid from the arguments.
                if (!appUtil.getSetting(context,
                        "typeodometer", "").equals(
                        "preTrip")) {
                    linkuuid = uuid;
                }

                // Hands the list back with the "new" mode and empty strings for the remaining
                // parameters, then closes the dialog.
                click.fieldBackClcik(activity, uuid, fields,
                        fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "",
                        "", "", "", "", "new");
                dialog.dismiss();
            }
        });

        // Record: stores the typed odometer in the field list, then either routes to midnight
        // odometer capture or hands the list back.
        recordOdometerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TypeOdometerUtil typeOdometerUtil = new TypeOdometerUtil(
                        getActivity());
                if (appUtil.checkTableExists("IDDLInspection")) {
                    if (!appUtil.getSetting(context,
                            "setting_Populate_New_Inspection", "").equals("1")) {
                        HashMap<String, Object> hashMap = typeOdometerUtil
                                .populateNewInspection(fields, VehicleUUID);
                        fields = (ArrayList<Field>) hashMap.get("FieldList");
                        VehicleUUID = (ArrayList<String>) hashMap
                                .get("VehicleList");
                    }
                }
                // Runs after populateNewInspection, so for a daily the last daily inspection's
                // Shipper, Commodities, Documents and vehicles override that refresh.
                if (appUtil.getSetting(context,
                        "typeodometer", "").equals("daily")) {
                    prePopulateDailyInspection();
                }
                // Reads the same odometeredittext view that odometerEditText holds.
                EditText odometerEdittext = (EditText) view
                        .findViewById(R.id.odometeredittext);
                odometerEdittext.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                Field odometerField = new Field();
                // One pass sets Type from the stored type and copies the input text into the
                // odometer field under either label, so the value lands wherever the last tab's
                // rename left it.
                for (Field field : fields) {
                    if (field.name.equals("Type")) {
                        if (appUtil.getSetting(context,
                                "typeodometer", "").equals("preTrip")) {
                            field.val = "Pre-trip";
                        } else if (appUtil
                                .getSetting(context,
                                        "typeodometer", "").equals(
                                        "check")) {
                            field.val = "Load Check";
                        } else if (appUtil
                                .getSetting(context,
                                        "typeodometer", "").equals(
                                        "postTrip")) {
                            field.val = "Post-trip";
                        } else if (appUtil
                                .getSetting(context,
                                        "typeodometer", "").equals(
                                        "daily")) {
                            field.val = "Daily";
                        }
                    } else if (field.name.equals("Start odometer")
                            || field.name.equals("Odometer")) {
                        // The text is copied as typed, e.g. "12345.68", not reparsed or
                        // reformatted.
                        field.val = odometerEdittext.getText().toString();
                    }
                }

                odometerField.Removable = "1";

                // As with skip, every type but pre-trip links to this record's uuid.
                if (!appUtil.getSetting(context,
                        "typeodometer", "").equals("preTrip")) {
                    linkuuid = uuid;
                }
                // With MidNight Odometer Capture Yes (stored index "0"), a Pre-trip asks for the
                // midnight odometer first; that screen then opens the form.
                if (appUtil.getSetting(context, "typeodometer", "").equals("preTrip")
                        && appUtil.getSetting(context, "setting_MidNight_Odometer_Capture", "").equals("0"))
                    typeClick.getMidNightOdometer(activity, uuid, fields,
                            fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "",
                            "", "", "", "", "new");
                else
                    click.fieldBackClcik(activity, uuid, fields,
                            fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "",
                            "", "", "", "", "new");
                // Dismissed after either route, so the next screen opens with this dialog already
                // closing.
                dialog.dismiss();
            }
        });

        // Shows the soft keyboard whenever the input gains focus, including the requestFocus calls
        // in the pre-trip, load check and post-trip tabs.
        odometerEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(odometerEditText, 4);
                        }
                    }
                });

        // Kept in a field because the back, skip and record handlers dismiss through it; they can
        // only run after this assignment.
        dialog = builder.create();
        return dialog;
    }

    /**
     * For a daily inspection, copies Shipper, Commodities and Documents from the newest
     * non-deleted Daily inspection of the stored owner into fields, and rebuilds VehicleUUID. It
     * does nothing unless the stored type is "daily" and IDDLInspection exists.
     */
    public void prePopulateDailyInspection() {
        String preDailyVehicle = "";
        String preDailyShipperValue = "";
        String preDailyCommodityValue = "";
        String preDailyDocuments = "";
        String preDailyOwner = appUtil.getSetting(context,
                "OWNER ", "");
        if (appUtil.getSetting(context, "typeodometer", "").equals(
                "daily")) {
            if (appUtil.checkTableExists("IDDLInspection")) {
                // "ORDER BY Datetime(Date) DESC LIMIT 1" returns at most the latest Daily row for
                // this owner.
                Cursor dailyInspectionCursor = dbAdapter
                        .rawQuery(
                                "SELECT uuid, Shipper, Commodities, Documents FROM IDDLInspection WHERE deleted != 1 AND Type = 'Daily' AND Owner = ?"
                                        + " ORDER BY Datetime(Date) DESC LIMIT 1",
                                new String[]{preDailyOwner});
                dailyInspectionCursor.moveToFirst();
                // With no matching row all four values stay "", so the three fields are
                // overwritten with empty text and the link lookup uses an empty uuid.
                if (dailyInspectionCursor.getCount() > 0) {
                    preDailyVehicle = dailyInspectionCursor
                            .getString(dailyInspectionCursor
                                    .getColumnIndex("uuid"));

                    preDailyShipperValue = dailyInspectionCursor
                            .getString(dailyInspectionCursor
                                    .getColumnIndex("Shipper"));
                    preDailyCommodityValue = dailyInspectionCursor
                            .getString(dailyInspectionCursor
                                    .getColumnIndex("Commodities"));

                    preDailyDocuments = dailyInspectionCursor
                            .getString(dailyInspectionCursor
                                    .getColumnIndex("Documents"));
                }
                dailyInspectionCursor.close();
                // Values are written even when empty, replacing whatever these fields held before.
                for (Field field : fields) {
                    if (field.name.equals("Shipper")) {
                        field.val = preDailyShipperValue;

                    } else if (field.name.equals("Commodities")) {
                        field.val = preDailyCommodityValue;

                    } else if (field.name.equals("Documents")) {
                        field.val = preDailyDocuments;

                    }

                }
                // Cleared before the rebuild; when the Vehicle or link table is missing, the list
                // stays empty.
                VehicleUUID.clear();
                if (appUtil.checkTableExists("Vehicle")
                        && appUtil.checkTableExists("link")) {
                    Cursor cr;
                    // With ELD on, vehicles are chosen by the stored "VINTOLOCK" VIN among rows
                    // with non-empty MWEditAccess. Otherwise they are the vehicles that the link
                    // table ties to the last daily inspection's uuid under the name 'Vehicle'.
                    if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
                        String DATABASE_SELECT = "SELECT Type, uuid, Name, License_Plates  from Vehicle WHERE deleted !=1" +
                                " AND VIN = ?  AND  MWEditAccess IS NOT NULL AND MWEditAccess !='[]' AND MWEditAccess!='' ";
                        cr = dbAdapter.rawQuery(DATABASE_SELECT,
                                new String[]{appUtil.getSetting(context, "VINTOLOCK", "")});
                    } else {
                        cr = dbAdapter
                                .rawQuery(
                                        "SELECT Type, uuid, Name, License_Plates FROM Vehicle WHERE deleted != 1 AND uuid IN (SELECT destination_uuid FROM link WHERE source_uuid = ?"
                                                + " AND name = 'Vehicle')",
                                        new String[]{preDailyVehicle == null ? "null" : preDailyVehicle});
                    }

                    cr.moveToFirst();
                    // For example, a row with Type "Truck", uuid "u1", Name "T1" and
                    // License_Plates "P1" becomes "Truck =u1=T1 =P1 ".
                    for (int i = 0; i < cr.getCount(); i++) {
                        // entry format: Type =uuid=Name =License_Plates
                        VehicleUUID.add(cr.getString(cr.getColumnIndex("Type"))
                                + " ="
                                + cr.getString(cr.getColumnIndex("uuid"))
                                + "="
                                + cr.getString(cr.getColumnIndex("Name"))
                                + " ="
                                + cr.getString(cr.getColumnIndex("License_Plates"))
                                + " ");
                        cr.moveToNext();
                    }
                    cr.close();
                }
            }

        }
    }

    /**
     * Set by getContentView. onCreateDialog and the record handler find their widgets through it,
     * so it must not be replaced after the dialog is built.
     */
    View view = null;

    /**
     * Inflates with no parent; AlertDialog.Builder.setView attaches the view to the dialog.
     */
    public View getContentView() {
        view = getActivity().getLayoutInflater().inflate(R.layout.typeodometer,
                null);
        return view;
    }

    /**
     * Both listeners come from the host activity here, before onCreateDialog wires handlers that
     * call them. The second cast is attempted only if the first succeeds.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            click = (FieldFragment.FieldListener) activity;
            typeClick = (TypeOdometerFragment.TypeOdometerListener) activity;
        } catch (Exception e) {
        }
    }

    /*
     * [ELD validations] returns the odometer value of the most recent driver
     * log after the first log reset date, or null if there is none.
     */
    private String getPreviousOdomenter() {
        String odometerValue = null;
        String DrivingLogTableResetdate = appUtil.getSetting(context,
                "FirstLogDateAfterReset", "");
        // Without a stored reset date no lookup is made and null is returned.
        if (DrivingLogTableResetdate != null
                && !DrivingLogTableResetdate.equals("")) {
            CommonData commonData = new CommonData(getActivity());
            // CommonData finds the latest driver log after the reset date and returns its odometer
            // as text.
            String previousDateOdometer = commonData
                    .getRecentDriverLogAfterReset(DrivingLogTableResetdate);
            // An empty result is treated like null, so the caller leaves the odometer input
            // unchanged.
            if (previousDateOdometer != null
                    && !previousDateOdometer.equals("")) {
                odometerValue = previousDateOdometer;

            }
        }
        return odometerValue;

    }
}
