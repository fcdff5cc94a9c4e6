/*
 * Shows an odometer step that comes before an inspection form. Four tabs pick the inspection type
 * (Pre-trip, Load Check, Post-trip, Daily), and the choice is kept in the "typeodometer" setting.
 * The odometer box is prefilled from the live ELD reading or from the latest driver log since the
 * last reset. The host activity must implement FieldFragment.FieldListener, TypeOdometerListener
 * and TabClick, and the fragment must be created with arguments holding the field lists, uuid and
 * action. Tab handlers change only the UI, field names and stored type, while the Skip and Record
 * buttons read that stored type, fill the Type and odometer fields and hand the lists back to the
 * host.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.TypeOdometerUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * getSetting, setSetting and checkTable are not declared here and come through Common; the
 * "typeodometer" setting they hold is the only link between the tab handlers and the two submit
 * buttons.
 */
public class TypeOdometerFragment extends Common {

    /**
     * Root of the inflated layout; the Record handler looks the odometer box up through it again
     * rather than using odometerEditText.
     */
    View view = null;
    /**
     * Form fields from the "FIELDS-KEYS" argument; tab handlers rename entries in place, and the
     * submit handlers may replace the whole list with the one returned by populateNewInspection.
     */
    private ArrayList<Field> fields = new ArrayList<>();
    /**
     * Passed through to the host unchanged.
     */
    private ArrayList<Field> fieldsmultimedia = new ArrayList<>();
    /**
     * action decides whether a stored type from an earlier visit is restored ("edit") or reset to
     * preTrip; it must not be null because onCreateView calls equals on it.
     */
    String uuid, action, activity, exttype;
    FieldFragment.FieldListener click;
    TypeOdometerListener typeClick;
    Button preTrip, check, postTrip, daily, skipOdometerBtn, recordOdometerBtn;
    /**
     * Starts empty and is filled only when populateNewInspection runs in a submit handler, then
     * forwarded to the host.
     */
    ArrayList<String> VehicleUUID = new ArrayList<>();
    EditText odometerEditText;
    TextView odometerTitleText;
    ApplicationUtil appUtil;
    /**
     * linkuuid starts as the "LINK-UUID" argument and is overwritten with uuid by the submit
     * handlers for certain types.
     */
    String ReturnActivity = "", linkuuid = "";
    TabClick tabClick;
    /**
     * "#.##" keeps at most two decimals and drops trailing zeros, so 48210.456 becomes "48210.46"
     * and 48210.0 becomes "48210"; the decimal separator follows the default locale.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Implemented by the host activity and called only from the Record button, for a Pre-trip when
     * midnight odometer capture is on, with the same arguments fieldBackClcik would get; the
     * condition parameters are empty and searchtxt carries "new".
     */
    public interface TypeOdometerListener {
        public void getMidNightOdometer(String Activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID,
                                        String LinkUuid, String ReturnActivity, String ConditionOperator, String ConditionVariable, String ConditionValue,
                                        String ConditionShow, String ConditionType, String ConditionScript, String searchtxt);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            click = (FieldFragment.FieldListener) activity;
            typeClick = (TypeOdometerListener) activity;
            tabClick = (TabClick) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the arguments, restores or resets the selected type, prefills the odometer and wires
     * every listener; getArguments() must be non-null and carry the keys read below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.typeodometer, container, false);
        appUtil = new ApplicationUtil(getActivity().getApplicationContext());
        Bundle b = getArguments();

        fields = b.getParcelableArrayList("FIELDS-KEYS");
        fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
        uuid = b.getString("uuid");
        action = b.getString("action");
        activity = b.getString("activity");
        exttype = b.getString("exttype");
        linkuuid = b.getString("LINK-UUID");
        ReturnActivity = b.getString("LINK-Activity");
        preTrip = (Button) view.findViewById(R.id.pretrip);
        check = (Button) view.findViewById(R.id.cheack);
        postTrip = (Button) view.findViewById(R.id.posttrip);
        daily = (Button) view.findViewById(R.id.daily);
        skipOdometerBtn = (Button) view.findViewById(R.id.skipodometer);
        recordOdometerBtn = (Button) view.findViewById(R.id.recordedodometer);
        odometerEditText = (EditText) view.findViewById(R.id.odometeredittext);
        odometerTitleText = (TextView) view.findViewById(R.id.textView2);
        // In edit mode the tab matching the stored type is highlighted; an empty or unknown stored
        // value changes nothing here and is handled by the reset below.
        if (action.equals("edit")) {
            if (getSetting("typeodometer", "").equals("preTrip")) {
                preTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
                preTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));
                check.setBackgroundResource(R.drawable.round_button_tabbar);
                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                daily.setBackgroundResource(R.drawable.round_button_tabbar);
            }
            else if (getSetting("typeodometer", "").equals("check")) {
                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                check.setBackgroundResource(R.drawable.round_button_tabbar_active);
                check.setTextColor(getResources().getColor(R.color.SelectedTextColor));
                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                daily.setBackgroundResource(R.drawable.round_button_tabbar);
            }
            else if (getSetting("typeodometer", "").equals("postTrip")) {
                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                check.setBackgroundResource(R.drawable.round_button_tabbar);
                postTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
                postTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));
                daily.setBackgroundResource(R.drawable.round_button_tabbar);
            }
            else if (getSetting("typeodometer", "").equals("daily")) {
                preTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                check.setBackgroundResource(R.drawable.round_button_tabbar);
                postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
                daily.setBackgroundResource(R.drawable.round_button_tabbar_active);
                daily.setTextColor(getResources().getColor(R.color.SelectedTextColor));
            }
        }
        // Unless an edit restored Load Check, Post-trip or Daily above, the stored type is reset
        // to preTrip and the Pre-trip tab is drawn as active, so a fresh screen starts on
        // Pre-trip and the submit handlers read "preTrip" until another tab is tapped.
        String storedType = getSetting("typeodometer", "");
        if (!action.equals("edit") || !(storedType.equals("check") || storedType.equals("postTrip") || storedType.equals("daily"))) {
            setSetting("typeodometer","preTrip");
            preTrip.setBackgroundResource(R.drawable.round_button_tabbar_active);
            preTrip.setTextColor(getResources().getColor(R.color.SelectedTextColor));
            check.setBackgroundResource(R.drawable.round_button_tabbar);
            postTrip.setBackgroundResource(R.drawable.round_button_tabbar);
            daily.setBackgroundResource(R.drawable.round_button_tabbar);
        }

        // A positive live reading wins when the ELD setting is "true" and is shown unformatted
        // through Double.toString, e.g. "48210.5". Otherwise the latest log after reset is parsed
        // and reformatted, which throws NumberFormatException if that stored text is not a number.
        // With neither source the box keeps its layout text.
        if(getSetting("ELD","false").equals("true") && BlackBoxValues.INSTANCE.odometer>0) {
            odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
        }else {
            String setOdometerText = getPreviousOdomenter();
            if (setOdometerText != null && !setOdometerText.equals("")) {
                odometerEditText.setText(decimalFormat.format(Double.parseDouble(setOdometerText)));
            }
        }

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back hands the root view to the host's TabClick listener.
                tabClick.getInspections(view);
            }
        });

        preTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For Pre-trip the "Odometer" entry is renamed "Start odometer"; the other three
                // tabs do the reverse. ArrayList.set is not a structural change, so calling it
                // inside the for-each loop does not trigger ConcurrentModificationException; it
                // puts back the same object, so the rename on the object is what takes effect.
                int i = 0;
                for (Field field : fields) {
                    i++;
                    if (field.name.equals("Odometer")) {
                        field.name = "Start odometer";
                        fields.set(i - 1, field);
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

                // Undoes what the Daily tab hides, so the input, its title and the Record button
                // reappear when switching away from Daily.
                skipOdometerBtn.setText("Skip Odometer");
                recordOdometerBtn.setVisibility(View.VISIBLE);
                odometerEditText.setVisibility(View.VISIBLE);
                // Clearing and then requesting focus lets the focus listener at the end of this
                // method see focus arrive again and open the keyboard, even if the box already had
                // focus.
                odometerEditText.clearFocus();
                odometerEditText.requestFocus();
                odometerTitleText.setVisibility(View.VISIBLE);
                // Unlike Load Check and Post-trip, this tab does not clear the box first, so with
                // no ELD reading and no previous log a value typed earlier stays.
                if(getSetting("ELD","false").equals("true") && BlackBoxValues.INSTANCE.odometer>0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                }else {
                    String setOdometerText = getPreviousOdomenter();
                    if (setOdometerText != null && !setOdometerText.equals("")) {
                        odometerEditText.setText(decimalFormat.format(Double.parseDouble(setOdometerText)));
                    }
                }
                setSetting("typeodometer","preTrip");
            }
        });

        check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int i = 0;
                for (Field field : fields) {
                    i++;
                    if (field.name.equals("Start odometer")) {
                        field.name = "Odometer";
                        fields.set(i - 1, field);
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
                odometerEditText.clearFocus();
                odometerEditText.requestFocus();
                odometerTitleText.setVisibility(View.VISIBLE);
                // Cleared first so that, when neither prefill source has a value, a reading typed
                // under another tab does not carry over.
                odometerEditText.setText("");
                setSetting("typeodometer","check");
                if(getSetting("ELD","false").equals("true") && BlackBoxValues.INSTANCE.odometer>0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                }else {
                    String setOdometerText = getPreviousOdomenter();
                    if (setOdometerText != null && !setOdometerText.equals("")) {
                        odometerEditText.setText(decimalFormat.format(Double.parseDouble(setOdometerText)));
                    }
                }
            }
        });

        postTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int i = 0;
                for (Field field : fields) {
                    i++;
                    if (field.name.equals("Start odometer")) {
                        field.name = "Odometer";
                        fields.set(i - 1, field);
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
                odometerEditText.clearFocus();
                odometerEditText.requestFocus();
                odometerTitleText.setVisibility(View.VISIBLE);
                odometerEditText.setText("");
                setSetting("typeodometer","postTrip");
                if(getSetting("ELD","false").equals("true") && BlackBoxValues.INSTANCE.odometer>0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                }else {
                    String setOdometerText = getPreviousOdomenter();
                    if (setOdometerText != null && !setOdometerText.equals("")) {
                        odometerEditText.setText(decimalFormat.format(Double.parseDouble(setOdometerText)));
                    }
                }
            }
        });

        daily.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int i = 0;
                for (Field field : fields) {
                    i++;
                    if (field.name.equals("Start odometer")) {
                        field.name = "Odometer";
                        fields.set(i - 1, field);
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

                // Daily records no odometer: the input and its title are hidden, with INVISIBLE
                // keeping their space in the layout, and Skip becomes the only submit button,
                // relabelled "Continue".
                skipOdometerBtn.setText("Continue");
                recordOdometerBtn.setVisibility(View.GONE);
                odometerEditText.setVisibility(View.INVISIBLE);
                odometerTitleText.setVisibility(View.INVISIBLE);
                appUtil.hideSoftKeyboard(getActivity(), odometerEditText);
                setSetting("typeodometer","daily");
                // The box is still filled though hidden, and here the previous log text goes in
                // raw, without the two-decimal format the other tabs use; Skip never reads the
                // box, so this value is not submitted.
                if(getSetting("ELD","false").equals("true") && BlackBoxValues.INSTANCE.odometer>0) {
                    odometerEditText.setText(Double.toString(BlackBoxValues.INSTANCE.odometer));
                }else {
                    String setOdometerText = getPreviousOdomenter();
                    if (setOdometerText != null && !setOdometerText.equals("")) {
                        odometerEditText.setText(setOdometerText);
                    }
                }
            }
        });

        skipOdometerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skip submits without the typed reading. When the IDDLInspection table exists and
                // "setting_Populate_New_Inspection" is anything but "1", populateNewInspection
                // rebuilds fields and VehicleUUID, which come back under "FieldList" and
                // "VehicleList"; the casts are unchecked, so the map must hold those list types.
                TypeOdometerUtil util = new TypeOdometerUtil(getActivity());
                if (checkTable("IDDLInspection") && !getSetting("setting_Populate_New_Inspection", "").equals("1")) {
                    HashMap<String, Object> values;
                    values = util.populateNewInspection(fields,VehicleUUID);
                    fields = (ArrayList<Field>) values.get("FieldList");
                    VehicleUUID = (ArrayList<String>)values.get("VehicleList");
                }

                // Under Daily, pos ends as the index of the last field named "Odometer", and only
                // that one is removed. Removal waits until after the loop because removing inside
                // a for-each over an ArrayList throws ConcurrentModificationException. Example:
                // [Type, Odometer, Notes] under Daily gives pos 1 and leaves [Type, Notes].
                int pos = -1;
                int i = 0;
                for (Field field : fields) {
                    // Maps the stored type to the value the form shows: preTrip to "Pre-trip",
                    // check to "Load Check", postTrip to "Post-trip", daily to "Daily"; any other
                    // stored value leaves Type as it was.
                    if (field.name.equals("Type")) {
                        if (getSetting("typeodometer","").equals("preTrip")) {
                            field.val = "Pre-trip";
                        }
                        else if (getSetting("typeodometer","").equals("check")) {
                            field.val = "Load Check";
                        }
                        else if (getSetting("typeodometer","").equals("postTrip")) {
                            field.val = "Post-trip";
                        }
                        else if (getSetting("typeodometer","").equals("daily")) {
                            field.val = "Daily";
                        }
                    }
                    // Matches only "Odometer", so it relies on the Daily tab having renamed "Start
                    // odometer" back; a Daily type restored in edit mode without tapping the tab
                    // keeps whatever name the list arrived with.
                    if (getSetting("typeodometer","").equals("daily") && field.name.equals("Odometer")) {
                        pos = i;
                    }

                    i++;
                }
                if (pos > -1) {
                    fields.remove(pos);
                }

                // On Skip every type except Pre-trip links the new record to uuid, and Pre-trip
                // keeps the "LINK-UUID" argument; the Record button applies the opposite rule.
                if (!getSetting("typeodometer","").equals("preTrip")) {
                    linkuuid = uuid;
                }
                // Hands the updated lists to the host; the empty strings and "new" fill the
                // remaining parameters in the same order as getMidNightOdometer.
                click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid,
                        ReturnActivity, "", "", "", "", "", "", "new");
            }
        });

        recordOdometerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TypeOdometerUtil util = new TypeOdometerUtil(getActivity());
                if (checkTable("IDDLInspection") && !getSetting("setting_Populate_New_Inspection", "").equals("1")) {
                    HashMap<String, Object> values;
                    values = util.populateNewInspection(fields,VehicleUUID);
                    fields = (ArrayList<Field>) values.get("FieldList");
                    VehicleUUID = (ArrayList<String>)values.get("VehicleList");
                }

                // The same EditText as odometerEditText, fetched again from the root view; its
                // input type becomes numeric only here, when the user is already submitting.
                EditText odometer = (EditText) view.findViewById(R.id.odometeredittext);
                odometer.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                Field field = new Field();
                // One pass sets the Type value as Skip does and copies the raw box text,
                // unvalidated and possibly empty, into whichever of "Start odometer" or "Odometer"
                // the list holds; the else-if keeps the Type field from being treated as an
                // odometer field.
                for (Field field1 : fields) {
                    if (field1.name.equals("Type")) {
                        if (getSetting("typeodometer","").equals("preTrip")) {
                            field1.val = "Pre-trip";
                        }
                        else if (getSetting("typeodometer","").equals("check")) {
                            field1.val = "Load Check";
                        }
                        else if (getSetting("typeodometer","").equals("postTrip")) {
                            field1.val = "Post-trip";
                        }
                        else if (getSetting("typeodometer","").equals("daily")) {
                            field1.val = "Daily";
                        }
                    }
                    else if (field1.name.equals("Start odometer") || field1.name.equals("Odometer")) {
                        field1.val = odometer.getText().toString();
                    }
                }
                field.Removable = "1";

                // For Record only Pre-trip links to uuid; the other types keep the "LINK-UUID"
                // argument.
                if (getSetting("typeodometer","").equals("preTrip")) {
                    linkuuid = uuid;
                }
                // The keyboard is closed before the host swaps screens.
                appUtil.hideSoftKeyboard(getActivity(), getView());
                // With MidNight Odometer Capture Yes (stored index "0"), a Pre-trip asks for the
                // midnight odometer first; that screen then opens the form.
                if (getSetting("typeodometer","").equals("preTrip") && getSetting("setting_MidNight_Odometer_Capture", "").equals("0"))
                    typeClick.getMidNightOdometer(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid,
                            ReturnActivity, "", "", "", "", "", "", "new");
                else
                    click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid,
                            ReturnActivity, "", "", "", "", "", "", "new");
            }
        });

        odometerEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Opens the keyboard whenever the box gains focus, including the refocus done by
                // the tab handlers.
                if(hasFocus) {
                    appUtil.showSoftKeyboard(getActivity(), odometerEditText);
                }
            }
        });
        return view;
    }

    /**
     * Reopens the keyboard on return unless the stored type is Daily; the type check matters
     * because a Daily type restored in edit mode leaves the box visible, since only the Daily tab
     * handler hides it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!getSetting("typeodometer","").equals("daily") && odometerEditText.getVisibility() == View.VISIBLE) {
            odometerEditText.requestFocus();
            appUtil.showSoftKeyboard(getActivity(), odometerEditText);
        }
    }

    /**
     * Closes the keyboard so it does not stay up after the view is gone; appUtil and
     * odometerEditText are set in onCreateView, so that must have run.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appUtil.hideSoftKeyboard(getActivity(), odometerEditText);
    }

    /**
     * Returns the most recent odometer text from driver logs after the date in
     * "FirstLogDateAfterReset", or null when that setting is empty or the lookup gives null or
     * empty text; it never returns an empty string, so the callers' empty check is only a second
     * guard.
     */
    private String getPreviousOdomenter() {
        String dateString = getSetting("FirstLogDateAfterReset","");
        String setOdometerText = "";
        if(dateString!=null && !dateString.equals("")){
            CommonData tableObj = new CommonData(getActivity());
            setOdometerText = tableObj.getRecentDriverLogAfterReset(dateString);
            if (setOdometerText!=null && !setOdometerText.equals("")) {
                return setOdometerText;
            }
        }
        return null;
    }
}
