/*
 * Shows one entry from a list of Field records for viewing or editing, and hands the updated list
 * back to the host activity. onCreateView reads the list and the chosen index from the arguments,
 * then builds an editor that matches the field's type: plain text with suggestions, a memo, a
 * number, a date or date-time picker, an amount with a unit, or a choice shown as a unit label.
 * The back button is the only commit point. It reads the text box, normalizes the value by type,
 * writes it into both the Field and the list, and then picks which host callback receives the
 * list. Several STRING and ARRAY values are also kept in shared preferences as a per-field
 * suggestion history. For the Expense screen, a linked IFTA row's Fuel column is updated as well.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvotec.MWDateTimePicker.MWDateTimePicker;
import com.valvotec.util.AlphaNumericInputFilter;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.ToastUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * getSetting, setSetting, getTimeZoneId, convertTime and timeConvLocalToUtc are inherited from
 * Common, so settings and time conversion follow that base class.
 */
public class FieldFragment extends Common {

    /**
     * The four host callbacks are all cast from the same activity in onAttach and then chosen
     * between by the click handlers.
     */
    FieldListener click;
    BlackBoxTriggerFragment.TriggerListener triggerClick;
    LogEntryFragment.FieldClickInterface backClick;
    VehiclePopupFragment.FieldClicker fClicker;
    /**
     * getValue holds the field's base type and extendedType its extended type; exttype comes from
     * the arguments instead. listitem is the unit or choice label that ARRAY and Boolean values
     * carry.
     */
    String getValue, attname, exttype = "", extendedType, linkuuid = "", listitem, rule_file, act = "", insUuid = "", LicensePlate = "";
    EditText textAttribute;
    EditText tvDisplayDate;
    MWDateTimePicker mwDateTimePicker;
    /**
     * Holds the whole field list. The edited element is written back into it at the parsed index
     * before the list goes to a callback.
     */
    private ArrayList<Field> fields = new ArrayList<>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<>();
    ArrayList<String> VehicleUUID = new ArrayList<>();
    /**
     * The record at index in fields; its val is overwritten on commit.
     */
    Field attribute;
    String index, action;
    String uuid;
    String attvalue = "";
    EditText txtVal;
    View view = null;
    String activity = "";
    String ReturnActivity = "";
    ApplicationUtil appUtil;
    int year, month, hour, minute;
    int day;
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    /**
     * Built in the DATE branch from DateTimeFormate, and reused later by the picker's change
     * listener, so it must be set before the listener fires.
     */
    DateFormat dateFormat = null;
    /**
     * Set only when the stored value is "Waiting Time"; it records whether the active ruleset
     * allows that status.
     */
    boolean wait_time_rule = false;
    ListView suggestionListView;
    /**
     * Shared with TextChangeListener, which creates it on its own only when the STRING setup left
     * it null.
     */
    ArrayAdapter<String> myAdapter;
    InputMethodManager imm;
    String timeZone;
    /**
     * Either "dd-MMM-yyyy h:mm:ss aa" for date-time fields or "dd-MMM-yyyy" for date-only fields;
     * the Today button and the initial display format with it.
     */
    String DateTimeFormate;

    /**
     * Casts the host to all four listener interfaces, so a host that lacks any one of them fails
     * here with a ClassCastException rather than later on a click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            click = (FieldListener) activity;
            backClick = (LogEntryFragment.FieldClickInterface) activity;
            fClicker = (VehiclePopupFragment.FieldClicker) activity;
            triggerClick = (BlackBoxTriggerFragment.TriggerListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * Reads the arguments, builds the single editor that matches the field type, and wires up the
     * back, clear and keyboard behaviour. The click handlers run later and read the fields set
     * here.
     */
    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments must hold "Index" as a decimal string within the bounds of FIELDS-KEYS;
        // otherwise parseInt or get throws before any view exists.
        Bundle args = getArguments();
        listitem = args.getString("LISTITEM");
        exttype = args.getString("exttype");
        index = args.getString("Index");
        fields = args.getParcelableArrayList("FIELDS-KEYS");
        fieldsmultimedia = args.getParcelableArrayList("FIELDS-KEYS-MULTI");
        attribute = fields.get(Integer.parseInt(index));
        getValue = attribute.type;
        extendedType = attribute.extendedtype;
        attname = attribute.name;
        // A null value is treated as empty, so every later equals or split on attvalue works on a
        // real string.
        attvalue = attribute.val == null ? "" : attribute.val;
        appUtil = new ApplicationUtil(getActivity());

        // Only the label changes; attribute.name keeps "DriverID", and the suggestion history and
        // name checks use that.
        if (attname.equals("DriverID")) {

            attname = "Driver ID";
        }

        // fall back to Off Duty when the ruleset has no waiting time
        if (attvalue.equals("Waiting Time")) {

            // When no ruleset has been saved, "us_standard" is written first, so this read and any
            // later ones see the same default.
            rule_file = getSetting("rule", "");
            if (rule_file.equals("")) {
                setSetting("rule", "us_standard");
                rule_file = getSetting("rule", "");
            }
            RulesetInfo info = RulesetInfo.getInstance(getSetting("rulename", ""), rule_file, getActivity());

            wait_time_rule = info.isWaitTime();
            if (!wait_time_rule) {
                attvalue = "Off Duty";
            }
        }

        // activity and action must be present in the arguments, because equals is called on both
        // without a null check.
        uuid = args.getString("uuid");
        action = args.getString("action");
        activity = args.getString("activity");
        linkuuid = args.getString("LINK-UUID");
        ReturnActivity = args.getString("LINK-Activity");
        VehicleUUID = args.getStringArrayList("VEHICLE-UUID");

        // Only this activity supplies the inspection uuid, plate and act. For the others they stay
        // "" as they were initialised.
        if (activity.equals("IDDLInspectionFailure")) {
            insUuid = args.getString("INS-UUID");
            LicensePlate = args.getString("LICENSE-PLATE");
            act = args.getString("act");
        }

        view = inflater.inflate(R.layout.field, container, false);
        // Every type except DATE asks for the keyboard; DATE hides it below because input there
        // goes through the picker.
        if (!getValue.equals("DATE"))
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The text editor is shared by every exttype. Only the input type, the filters, the title,
        // the hint, the starting text and the suggestion source change.
        if (getValue.equals("STRING")) {

            LinearLayout mycon = (LinearLayout) view.findViewById(R.id.contener);
            mycon.addView(inflater.inflate(R.layout.alltextview, (LinearLayout) view.findViewById(R.id.editlinear), false));
            TextView txtAtt = (TextView) view.findViewById(R.id.attrtitle);
            textAttribute = (EditText) view.findViewById(R.id.textattribute);
            Button clear = (Button) view.findViewById(R.id.btnClearTextBox);

            textAttribute.setFocusable(true);
            textAttribute.requestFocus();

            suggestionListView = (ListView) view.findViewById(R.id.suggestionListView);
            suggestionListView.setTextFilterEnabled(true);


            // The exttype chain and the Vehicle VIN case exclude each other. A VIN field keeps the
            // layout's default input type and gets only the filters.
            if (exttype.equals("Telephone")) {

                textAttribute.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (exttype.equals("Web")) {
                textAttribute.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);

            } else if (exttype.equals("Email")) {

                textAttribute.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            } else if (exttype.equals("Name")) {

                textAttribute.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            } else if (activity.equals("Vehicle") && attname.equals("VIN")) {
                // The existing filters are copied and the alphanumeric filter and AllCaps are put
                // at positions 0 and 1, so they run first, in that order, before any filter the
                // layout already had.
                List<InputFilter> filters = new ArrayList<InputFilter>(Arrays.asList(textAttribute.getFilters()));
                filters.add(0, new AlphaNumericInputFilter());
                filters.add(1, new InputFilter.AllCaps());
                InputFilter[] newFilters = new InputFilter[filters.size()];
                filters.toArray(newFilters);
                textAttribute.setFilters(newFilters);


            } else {
                textAttribute.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

            // Runs after the chain above, so this name gets a numeric keyboard whatever its
            // exttype is.
            if (attname.equals("Carrier Registration ID")) {

                textAttribute.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            if (activity.equals("Vehicle") && attname.equals("Name")) {
                txtAtt.setText("Number");
            } else {
                // "%23" in a stored name is shown as "#" on screen only; attname itself is not
                // changed.
                txtAtt.setText(attname.replace("%23", "#"));
            }
            if (action.equals("view")) textAttribute.setHint("Tap Back then Edit to edit this Text");
            else textAttribute.setHint("Enter Some Text Here");

            // For an inspection being edited, the value of the field named "Type" is looked up. If
            // there is no such field, type stays "" and the stored value is shown.
            if (activity.equals("IDDLInspection") && action.equals("edit")) {

                String type = "";

                for (int i = 0; i < fields.size(); i++) {

                    if (fields.get(i).name.equals("Type")) {
                        type = fields.get(i).val;
                        break;
                    }
                }

                // On Load Check or Post-trip inspections, Shipper, Commodities and Documents start
                // blank instead of showing the value saved before.
                if ((type.equals("Load Check") || type.equals("Post-trip")) &&
                        (attname.equals("Shipper") || attname.equals("Commodities") ||
                                attname.equals("Documents"))) {

                    textAttribute.setText("");
                } else {
                    textAttribute.setText(attvalue);
                }
            } else {
                textAttribute.setText(attvalue);
            }
            // View mode disables input and hides the keyboard; the back button then commits
            // nothing.
            if (action.equals("view")) {
                textAttribute.setEnabled(false);
                clear.setVisibility(View.INVISIBLE);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            } else if (exttype.equals("Text") || exttype.equals("Name")) {

                view.findViewById(R.id.suggestionContainer).setVisibility(View.VISIBLE);

            }

            // The clear button starts hidden for an empty box; the watcher added later toggles it
            // as the text changes.
            if (textAttribute.getText().toString().equals("")) {
                clear.setVisibility(View.INVISIBLE);
            }
            textAttribute.addTextChangedListener(new TextChangeListener());

            // State and Country use a fixed list rather than history; for State the list is the
            // jurisdiction_values resource.
            if (attribute.name.equals("State") || attribute.name.equals("Country")) {

                String[] lookup = new String[]{"USA", "Canada", "Mexico", "Australia"};
                if (attribute.name.equals("State")) {
                    lookup = getResources().getStringArray(R.array.jurisdiction_values);

                }

                myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, lookup);
                suggestionListView.setAdapter(myAdapter);
                suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View view,
                                            int arg2,
                                            long arg3) {
                        // Tapping a suggestion copies its text into the box, which also fires
                        // TextChangeListener and filters the list again.
                        textAttribute.setText(((TextView) view).getText());

                    }
                });
            } else {
                // load previouse value

                ArrayList<String> lookup = (ArrayList<String>) SharedPrefUtil.readObject(getActivity(), attribute.name);

                // A missing or empty history sets no adapter, and TextChangeListener then skips
                // filtering for the same reason.
                if (lookup != null && lookup.size() > 0) {

                    myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, lookup);
                    suggestionListView.setAdapter(myAdapter);
                    suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View view,
                                                int arg2,
                                                long arg3) {
                            textAttribute.setText(((TextView) view).getText());
                            // The cursor is moved to the end so typing continues after the picked
                            // text.
                            textAttribute.setSelection(textAttribute.getText().length());

                        }
                    });
                }
            }


            // The cursor starts after any prefilled text.
            textAttribute.setSelection(textAttribute.getText().length());
        }
        // The memo editor is a multi-line text box with no suggestions; its text is committed as
        // plain text by the back handler.
        if (getValue.equals("MEMO")) {

            LinearLayout mycon = (LinearLayout) view.findViewById(R.id.contener);
            LinearLayout myedit = (LinearLayout) view.findViewById(R.id.memolayout);
            LayoutInflater myinflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myview = myinflate.inflate(R.layout.memoview, myedit, false);

            mycon.addView(myview);
            TextView txtAtt = (TextView) view.findViewById(R.id.attrtitle);
            textAttribute = (EditText) view.findViewById(R.id.textattribute);
            textAttribute.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            Button clear = (Button) view.findViewById(R.id.btnClearTextBox);
            txtAtt.setText(attname);
            textAttribute.setHint("Enter a memo here");
            textAttribute.setText(attvalue);
            if (action.equals("view")) {
                textAttribute.setEnabled(false);
                clear.setVisibility(View.INVISIBLE);
            }
            if (textAttribute.getText().toString().equals(""))
                clear.setVisibility(View.INVISIBLE);

            textAttribute.setSelection(textAttribute.getText().length());

        }
        // The number editor shows zero or unparsable values as an empty box. The back handler
        // later stores the result with a fixed number of decimals.
        if (getValue.equals("NUMBER")) {

            LinearLayout mycon = (LinearLayout) view.findViewById(R.id.contener);
            LinearLayout myedit = (LinearLayout) view.findViewById(R.id.editlinear);
            LayoutInflater myinflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myview = myinflate.inflate(R.layout.alltextview, myedit, false);

            mycon.addView(myview);
            TextView txtAtt = (TextView) view.findViewById(R.id.attrtitle);
            textAttribute = (EditText) view.findViewById(R.id.textattribute);
            Button clear = (Button) view.findViewById(R.id.btnClearTextBox);
            txtAtt.setText(attname);
            // The Done action is what the inspection listener below reacts to.
            textAttribute.setImeOptions(EditorInfo.IME_ACTION_DONE);
            textAttribute.setHint("Enter a number here");
            textAttribute.setText(attvalue);

            // An odometer value is shown with two decimals, for example "12345.6" becomes
            // "12345.60". This runs only for non-empty values and only for that name.
            if (attvalue != null && !attvalue.equals("") && attname.equals("Odometer")) {
                NumberFormat f = new DecimalFormat("###.00");
                attvalue = f.format(Double.valueOf(attvalue));
                textAttribute.setText(attvalue);
            }

            // Only the two offset fields accept a sign; every other number field allows digits and
            // a decimal point only.
            if (attname.equalsIgnoreCase("Odometer Offset") || attname.equalsIgnoreCase("Offset Ratio")) {
                textAttribute.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else {
                textAttribute.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            }
            if (action.equals("view")) {
                textAttribute.setEnabled(false);
                clear.setVisibility(View.INVISIBLE);
            }
            // A value equal to zero, or one that Double cannot parse, leaves the box empty so the
            // hint shows; for example "0.0" shows as "".
            try {
                Double num = Double.valueOf(attvalue);
                if (num != 0)
                    textAttribute.setText(attvalue);
                else textAttribute.setText("");
            } catch (Exception e) {
                textAttribute.setText("");

            }
            if (textAttribute.getText().toString().equals(""))
                clear.setVisibility(View.INVISIBLE);

            // In inspections, Done or Enter commits the number at once and returns to the host
            // without the back button, passing "" as listitem.
            if (activity.equals("IDDLInspection")) {

                textAttribute.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            attribute.val = v.getText().toString();
                            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            im.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                            fields.set(Integer.parseInt(index), attribute);
                            click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, ReturnActivity, LicensePlate, action);
                        }
                        // Returning false lets the editor's default action handling run as well.
                        return false;
                    }
                });
            }
            textAttribute.setSelection(textAttribute.getText().length());
        }
        // The date editor drives a read-only text box from a picker. Stored values are converted
        // from their saved form for display, and the back handler converts them back.
        if (getValue.equals("DATE")){

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            LinearLayout mycon = (LinearLayout) view.findViewById(R.id.contener);
            RelativeLayout myedit = (RelativeLayout) view.findViewById(R.id.datelinear);
            LayoutInflater myinflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myview = myinflate.inflate(R.layout.datetimeview, myedit, false);

            mycon.addView(myview);

            final TextView txtAtt = (TextView) view.findViewById(R.id.dateattrtitle);
            Button today = (Button) view.findViewById(R.id.btntoday);

            // The display box has the same textattribute id as the other editors, so the back
            // handler reads the formatted date text through that id.
            tvDisplayDate = (EditText) view.findViewById(R.id.textattribute);
            tvDisplayDate.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


            mwDateTimePicker = (MWDateTimePicker) view.findViewById(R.id.dateTimePicker);
            // Blocking descendant focus keeps the picker's inner fields from taking focus and
            // raising the keyboard.
            mwDateTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            // The zone id comes from settings with spaces turned into underscores, defaulting to
            // America/Los_Angeles, and is then passed through getTimeZoneId.
            timeZone = getSetting("ZoneID", "America/Los_Angeles").replace(" ", "_");
            timeZone = getTimeZoneId(timeZone);

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

            // Underscores are turned into spaces first, so "Date_and_time" and "Date and time"
            // both choose the date-time mode.
            if (attribute.extendedtype.replace("_", " ").equals("Date and time")) {

                DateTimeFormate = "dd-MMM-yyyy h:mm:ss aa";
                mwDateTimePicker.setVisibility(View.VISIBLE);

            } else {

                // Date-only values may carry ", <time>" added by the back handler when committing
                // a DATE; only the part before the first comma is kept.
                if (attvalue.contains(",")) {
                    attvalue = attvalue.split(",")[0];
                }

                // For date-only fields the picker shows only day of month, month and year.
                DateTimeFormate = "dd-MMM-yyyy";
                mwDateTimePicker.setDisplayMinutes(false);
                mwDateTimePicker.setDisplayHours(false);
                mwDateTimePicker.setDisplayDays(false);
                mwDateTimePicker.setDisplayMonths(true);
                mwDateTimePicker.setDisplayYears(true);
                mwDateTimePicker.setDisplayDaysOfMonth(true);
            }
            // Locale.US keeps the month abbreviations in English, which matches the patterns the
            // stored values are parsed with.
            dateFormat = new SimpleDateFormat(DateTimeFormate, Locale.US);


            // Today resets both the picker and the display to the current moment, formatted with
            // the current DateTimeFormate.
            today.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

                    mwDateTimePicker.setDefaultDate(calendar.getTime());

                    try {

                        SimpleDateFormat simpleDateFormate = new SimpleDateFormat(DateTimeFormate, Locale.US);
                        String msg = simpleDateFormate.format(calendar.getTime());
                        tvDisplayDate.setText(msg);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }
            });


            // With no stored value, the editor is prefilled with the current moment in the
            // configured zone.
            if (attvalue.equals("")) {


                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DAY_OF_MONTH);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);

                String msg = "";
                if (attribute.extendedtype.replace("_", " ").equals("Date and time")) {
                    // The hand-built string is overwritten at once by the time formatted in the
                    // configured zone. Only attvalue keeps the raw "d-M-yyyy H:m" form.
                    msg = attvalue = day + "-" + month + "-" + year + " " + hour + ":" + minute;
                    SimpleDateFormat zoneFormat = new SimpleDateFormat(DateTimeFormate, Locale.US);
                    zoneFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                    msg = zoneFormat.format(cal.getTime());

                } else {
                    // The date-only case does the same: attvalue keeps the raw "d-M-yyyy" form and
                    // the display uses dateFormat.
                    msg = attvalue = day + "-" + month + "-" + year;
                    msg = dateFormat.format(cal.getTime());
                }

                // The picker starts on the current moment as well.
                mwDateTimePicker.setDefaultDate(cal.getTime());

                tvDisplayDate.setText(msg);

            } else {

                // A stored value is first read as the ISO UTC pattern and then as the display
                // pattern. If both fail, dt stays the current moment in UTC.
                String atvalue = attvalue;

                SimpleDateFormat sdf;
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                Calendar cald = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
                Date date = cald.getTime();

                DateTimeZone dt_tzone = null;
                try {


                    dt_tzone = DateTimeZone.forID(timeZone.replace(" ", "_"));

                    DateTimeFormatter dt_formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    DateTimeFormatter formate = DateTimeFormat.forPattern("dd-MMM-yyyy h:mm:ss aa");
                    DateTime dt = new DateTime(DateTimeZone.UTC);
                    try {
                        dt = dt_formatter.parseDateTime(atvalue);
                    } catch (Exception e) {

                        try {
                            dt = formate.parseDateTime(atvalue);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    long ldate = dt.getMillis();
                    ;
                    // Load times are used as read; every other activity shifts the instant from
                    // UTC into the configured zone with convertUTCToLocal.
                    if (activity.equals("Load")) {

                        ldate = dt.getMillis();
                    } else {

                        ldate = dt_tzone.convertUTCToLocal(dt.getMillis());
                    }

                    // The shifted instant is printed back in the ISO pattern and parsed into a
                    // Date, which then sets the calendar fields below.
                    String dateFormated = dt_formatter.print(ldate);
                    date = sdf.parse(dateFormated);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                cal.setTime(date);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);

                SimpleDateFormat formate = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss a", Locale.US);
                Date date1 = Calendar.getInstance().getTime();

                // Load values go through the inherited convertTime into the display pattern, and
                // the picker keeps the default it was built with.
                if (activity.equals("Load")) {
                    String msg = convertTime(attvalue, "dd-MMM-yyyy h:mm:ss aa");
                    tvDisplayDate.setText(msg);
                } else {

                    String msg = "";
                    if (attribute.extendedtype.replace("_", " ").equals("Date and time")) {

                        // For date-time fields the stored value is converted into the configured
                        // zone for display, then parsed back so the picker starts on the same
                        // moment.
                        Common c = new Common();
                        msg = c.convertGMTtoTimeZone(attvalue, DateTimeFormate, timeZone);


                        try {
                            date1 = formate.parse(msg);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    } else {

                        try {
                            // For date-only fields the stored text is parsed as "dd-MMM-yyyy". If
                            // that fails, date1 stays the current time and msg stays "", so the
                            // box is empty.
                            date1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).parse(atvalue);
                            msg = dateFormat.format(date1.getTime());

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    mwDateTimePicker.setDefaultDate(date1);
                    tvDisplayDate.setText(msg);

                }

            }
            // The picker works in 12-hour mode for both field kinds.
            mwDateTimePicker.setIsAmPm(true);

            // Every picker change rewrites the display text. Date-time fields use the seconds and
            // AM/PM pattern and date-only fields use dateFormat, so the committed text keeps a
            // pattern the back handler can parse.
            mwDateTimePicker.addOnDateChangedListener(new MWDateTimePicker.OnDateChangedListener() {

                @Override

                public void onDateChanged(String displayed, Date date) {

                    String msg = "";
                    if (attribute.extendedtype.replace("_", " ").equals("Date and time")) {

                        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss a", Locale.US);
                        String text = format.format(date);
                        msg = text;

                    } else {

                        String text = dateFormat.format(date);
                        msg = text;
                    }
                    tvDisplayDate.setText(msg);
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });


            // View mode disables the Today button and the picker as well.
            if (action.equals("view")) {
                today.setEnabled(false);
                mwDateTimePicker.setEnabled(false);
                tvDisplayDate.setEnabled(false);
            }
            txtAtt.setText(attname);

            // The display box is always disabled, so a date can change only through the picker or
            // the Today button.
            tvDisplayDate.setEnabled(false);
        }

        // The amount editor shows a number and a unit label. The unit is split off the stored
        // value here and appended again on commit.
        if (getValue.equals("ARRAY")) {

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            LinearLayout mycon = (LinearLayout) view.findViewById(R.id.contener);
            LinearLayout myedit = (LinearLayout) view.findViewById(R.id.distancelayout);
            LayoutInflater myinflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myview = myinflate.inflate(R.layout.distanceview, myedit, false);

            mycon.addView(myview);
            TextView txtAtt = (TextView) view.findViewById(R.id.attrtitle);
            textAttribute = (EditText) view.findViewById(R.id.textattribute);
            textAttribute.setFocusable(true);
            final TextView txtdis = (TextView) view.findViewById(R.id.distype);
            // The default unit depends on the active ruleset name: metric when it contains
            // "Canada" or "Mexico", otherwise imperial. Money always defaults to USD.
            String rulename = getSetting("rulename", "");
            if (exttype.equals("Distance")) {

                if (rulename.contains("Canada") || rulename.contains("Mexico"))
                    txtdis.setText("Units Km");
                else
                    txtdis.setText("Units Mi");

            } else if (exttype.equals("Weight")) {

                if (rulename.contains("Canada") || rulename.contains("Mexico"))
                    txtdis.setText("Units Kg");
                else
                    txtdis.setText("Units Lbs");
            } else if (exttype.equals("Quantity")) {
                if (rulename.contains("Canada") || rulename.contains("Mexico"))
                    txtdis.setText("Units Liter");
                else
                    txtdis.setText("Units Gal");

            } else if (exttype.equals("Money")) {

                txtdis.setText("Units USD");
            }

            // Only these suffixes are recognised as units when a stored value is split.
            String[] weightlabels = {"Km", "Mi", "Kg", "Lbs", "T", "Gal", "L", "ea", "USD", "AUD", "GBP"};

            // Example: "120.5 Km" splits into "120.5" and "Km". Km is in the list, so attvalue
            // becomes "120.5", with every occurrence of "Km" removed and the rest trimmed.
            String[] array = attvalue.split(" ");


            if (array.length > 1) {

                for (int i = 0; i < weightlabels.length; i++) {

                    if (array[array.length - 1].equals(weightlabels[i])) {

                        // When listitem arrived holding the whole stored value, it is reduced to
                        // just that unit.
                        if (attvalue.equals(listitem))
                            listitem = array[array.length - 1];

                        attvalue = attvalue.replace(array[array.length - 1], "").trim();

                        break;
                    }

                }
            }


            // A unit passed in the arguments, such as one chosen on the change screen, overrides
            // the default label. Otherwise listitem is taken from the label from its first space
            // on, so "Units Mi" gives " Mi" with the leading space.
            if (listitem != null && !listitem.equals("")) {

                txtdis.setText("Units " + listitem);
            } else {

                listitem = txtdis.getText().toString().substring(txtdis.getText().toString().indexOf(" "));
            }
            textAttribute.setText(attname);

            txtAtt.setText(attname);
            textAttribute.setHint("00.0");
            textAttribute.setText(attvalue);
            // This key listener allows signed decimal digits only, which replaces the input type
            // set by the layout.
            textAttribute.setKeyListener(new DigitsKeyListener(true, true));

            Button change = (Button) view.findViewById(R.id.change);

            if (action.equals("view"))
                change.setEnabled(false);
            else change.setEnabled(true);

            // Change hands the whole state to the host so another unit can be picked, with attname
            // passed in the listitem slot.
            change.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    backClick.getChangeActivity(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, attname, insUuid, ReturnActivity, LicensePlate, action);
                }
            });
        }

        // A Boolean extended type reuses the amount layout with the text box hidden. The chosen
        // value is carried only in listitem and is shown as the units label.
        if (extendedType.equals("Boolean")) {

            LinearLayout mycon = (LinearLayout) view.findViewById(R.id.contener);
            LinearLayout myedit = (LinearLayout) view.findViewById(R.id.distancelayout);
            LayoutInflater myinflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myview = myinflate.inflate(R.layout.distanceview, myedit, false);

            mycon.addView(myview);
            TextView txtAtt = (TextView) view.findViewById(R.id.attrtitle);
            textAttribute = (EditText) view.findViewById(R.id.textattribute);
            textAttribute.setVisibility(View.GONE);
            final TextView txtdis = (TextView) view.findViewById(R.id.distype);

            txtdis.setText("Unit " + listitem);
            // When listitem is present the label is rewritten with "Units "; with a null listitem
            // the "Unit null" text set above remains.
            if (listitem != null)
                txtdis.setText("Units " + listitem);


            textAttribute.setText(attname);

            txtAtt.setText(attname);
            textAttribute.setHint("Enter weight here");
            textAttribute.setText(attvalue.trim());
            textAttribute.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

            Button change = (Button) view.findViewById(R.id.change);

            if (action.equals("view"))
                change.setEnabled(false);
            else change.setEnabled(true);

            change.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // As with amounts, choosing another value is handed to the host with attname
                    // in the listitem slot.
                    backClick.getChangeActivity(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, attname, insUuid, ReturnActivity, LicensePlate, action);
                }
            });
        }


        // textAttribute stays null for DATE and for any type no branch built, so the clear-button
        // watcher is added only for the text-box editors.
        if (textAttribute != null)

        {


            textAttribute.addTextChangedListener(new TextWatcher() {

                @Override

                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                }


                @Override

                public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                }


                @Override

                public void afterTextChanged(Editable s) {

                    // The clear button is looked up on every change because some layouts have
                    // none, and then nothing is toggled.
                    Button clear = (Button) view.findViewById(R.id.btnClearTextBox);

                    if (clear != null) {
                        if (textAttribute.getText().toString().equals("")) {

                            clear.setVisibility(View.INVISIBLE);
                        } else {
                            clear.setVisibility(View.VISIBLE);
                        }
                    }


                }

            });
        }

        // Back is the commit point. It hides the keyboard, normalizes the value by type, writes it
        // into fields and routes the list to one of the host callbacks.
        TextView back = (TextView) view.findViewById(R.id.backbtn);
        back.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {


                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                // Telemetry commits nothing and returns the list to the trigger screen, with "" in
                // the remaining slots.
                if (activity.equals("Telemetry")) {
                    triggerClick.showTriggerSetting("Telemetry", uuid, fields, fieldsmultimedia, VehicleUUID, "", "", "", "", "", "", "", "", "");
                } else {


                    // In view mode nothing is written. The host's save receives index "" and
                    // "edit" as its last argument.
                    if (action.equals("view"))
                        backClick.save(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", exttype, "", insUuid, act, LicensePlate, "edit");
                    else {
                        // The suggestion history for this name; it is extended below only on the
                        // plain-text path.
                        ArrayList<String> arry = (ArrayList<String>) SharedPrefUtil.readObject(getActivity(), attribute.name);

                        if (arry == null)
                            arry = new ArrayList<String>();

                        // The current text is read through the shared id, so for DATE this is the
                        // formatted display string.
                        txtVal = (EditText) FieldFragment.this.view.findViewById(R.id.textattribute);

                        // Distance, Weight and Quantity are saved as "<text> <unit>", the same
                        // form the ARRAY branch splits when the field opens again.
                        if (exttype.equals("Distance"))
                            attribute.val = txtVal.getText().toString() + " " + listitem;
                        else if (exttype.equals("Weight"))
                            attribute.val = txtVal.getText().toString() + " " + listitem;
                        else if (exttype.equals("Quantity")) {

                            attribute.val = txtVal.getText().toString() + " " + listitem;
                        } else if (exttype.equals("Money")) {

                            // Money is saved with thousands separators and two decimals. For
                            // example "1234.5" becomes "1,234.50 USD". An empty box leaves the old
                            // value, and so does text that is not numeric.
                            if (txtVal.getText().toString().length() > 0) {

                                String priceVal = txtVal.getText().toString().replace(",", "");
                                try {
                                    double i = Double.parseDouble(priceVal);
                                    attribute.val = priceWithDecimal(i) + " " + listitem;
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (exttype.equals("Boolean")) {

                            // A Boolean commit stores only the selected choice; the hidden text
                            // box is ignored.
                            attribute.val = listitem;

                        } else if (extendedType.replace("_", " ").equals("Date and time")) {

                            // The previous value is kept so a refused edit can be put back
                            // unchanged.
                            String previousVal = attribute.val;
                            attribute.val = txtVal.getText().toString();
                            boolean canSaveEntry = true;

                            // The driving-time checks run only under an ELD or AOBRD subscription
                            // and only for DriverLog; every other case goes straight to
                            // conversion.
                            if (appUtil.isELDSubscription() || appUtil.isAOBRDSubscription()) {

                                if (activity.equals("DriverLog")) {

                                    String today_str = attribute.val;

                                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss a", Locale.US);
                                    DateTime today = null;
                                    DateTimeFormatter dt_formatter = DateTimeFormat.forPattern("dd-MMM-yyyy h:mm:ss a");

                                    today = new DateTime(DateTimeZone.UTC);
                                    try {
                                        today = dt_formatter.parseDateTime(attribute.val);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    today.withSecondOfMinute(0).withMillisOfSecond(0);

                                    // The entered local time is converted to UTC and parsed with
                                    // the display pattern. If that fails, the raw entry is parsed
                                    // instead, and when both fail only a short "Error" toast
                                    // appears.
                                    today_str = timeConvLocalToUtc(attribute.val);

                                    Calendar today_cal = Calendar.getInstance(Locale.US);
                                    Date today_cal_date = today_cal.getTime();
                                    try {
                                        today_cal_date = format.parse(today_str);
                                    } catch (ParseException e1) {
                                        try {
                                            today_cal_date = format.parse(attribute.val);
                                        } catch (Exception e2) {
                                            e1.printStackTrace();

                                            ToastUtil.ToastShort(getActivity(), "Error");
                                        }

                                    }

                                    // The new time is reformatted in the ISO pattern so it can be
                                    // compared as a DateTime with the dates CommonData returns.
                                    format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);


                                    DateTime newDate = new DateTime(format.format(today_cal_date));
                                    String LogType = "";
                                    String origin = "";
                                    // The log type and origin are taken from the fields named
                                    // "Type Driver Log" and "Origin"; if a name repeats, the last
                                    // match wins.
                                    for (Field field : fields) {

                                        if (field.name.equals("Type Driver Log"))
                                            LogType = field.val;

                                        if (field.name.equals("Origin"))
                                            origin = field.val;
                                    }


                                    // Only the wording of the refusal message changes with the
                                    // subscription kind.
                                    String check_type = "ELD";

                                    if (appUtil.isAOBRDSubscription()) {

                                        check_type = "AOBRD";

                                    }

                                    // For an automatic Driving entry, the first Driving telemetry
                                    // date after the new time is fetched in ascending order. A new
                                    // time later than that date refuses the edit.
                                    if (origin.equals("Auto") && LogType.equals("Driving")) {

                                        CommonData common = new CommonData(getActivity());

                                        String DateAfter = common.getTelemetryAfterDate(format.format(today_cal_date), "'Driving'", "ASC");

                                        if (DateAfter != null && !DateAfter.equals("")) {

                                            DateTime dateB4OldLog = new DateTime(DateAfter);
                                            if (newDate.isAfter(dateB4OldLog)) { //new driving log can't decreased the driving time of telemetry
                                                ToastUtil.ToastLong(getActivity(), "Decreaseing the Driving Time created by the " + check_type + " can not be reduced.");
                                                canSaveEntry = false;
                                            }
                                        }

                                    } else {

                                        // Otherwise the log just before the new time is fetched.
                                        // If it was an automatic Driving log, the first Ignition
                                        // Off or On Duty telemetry after its start bounds the
                                        // edit, and a new time before that date refuses it.
                                        CommonData common = new CommonData(getActivity());
                                        Map<String, String> data = common.getDriverLogTypeBeforeDate(format.format(today_cal_date));


                                        String oldLogType = data.get("LogType");
                                        String origin_before = data.get("Origin");
                                        String startDate = data.get("StartDate");

                                        if (origin_before.equals("Auto") && oldLogType.equals("Driving")) { //new driving log can't increased based on the driving time on telemetry

                                            CommonData ComData = new CommonData(getActivity());
                                            String DateAfetr = ComData.getTelemetryAfterDate(startDate, "'Ignition Off', 'On Duty'", "ASC");

                                            if (DateAfetr != null && !DateAfetr.equals("")) {


                                                DateTime dateAfterOldLog = new DateTime(DateAfetr);
                                                if (newDate.isBefore(dateAfterOldLog)) { //new driving log can't decreased the driving time of telemetry
                                                    ToastUtil.ToastLong(getActivity(), "Decreaseing the Driving Time created by the " + check_type + " can not be reduced.");
                                                    canSaveEntry = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // When the edit is allowed, the value is stored as an ISO UTC string;
                            // a refused edit keeps the value stored before it. Load times are kept
                            // as entered and are not converted from local time.
                            if (canSaveEntry) {

                                // Both branches feed the parse below, which expects the
                                // "dd-MMM-yyyy h:mm:ss a" pattern.
                                if (activity.equals("Load"))
                                    attribute.val = txtVal.getText().toString();
                                else
                                    attribute.val = timeConvLocalToUtc(txtVal.getText().toString());

                                // If parsing fails, a toast is shown and the current time is
                                // stored instead.
                                SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss a", Locale.US);
                                Date today_cal_date = Calendar.getInstance(Locale.US).getTime();
                                try {
                                    today_cal_date = format.parse(attribute.val);
                                } catch (ParseException e1) {
                                    e1.printStackTrace();

                                    ToastUtil.ToastShort(getActivity(), "Error");

                                }

                                // The stored form is the ISO pattern with a literal trailing Z,
                                // the same first pattern the DATE branch tries when the field is
                                // reopened.
                                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                attribute.val = format.format(today_cal_date);
                            } else attribute.val = previousVal;

                        } else if (getValue.equals("NUMBER")) {

                            double num;
                            try {
                                num = Double.valueOf(txtVal.getText().toString()).doubleValue();

                                if (num != 0) {

                                    if (attribute.name.equals("Odometer Offset") || attribute.name.equals("Offset Ratio"))
                                        attribute.val = new DecimalFormat("0.000000;-0.000000", DecimalFormatSymbols.getInstance(Locale.US)).format(num).toString();
                                    else
                                        attribute.val = new DecimalFormat("0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.US)).format(num).toString();
                                } else attribute.val = "0.0";
                            } catch (Exception e) {
                                attribute.val = "0.0";
                            }

                        } else {

                            // Every remaining type, including DATE, is first taken as the plain
                            // text of the box.
                            attribute.val = txtVal.getText().toString();

                            // A State entry is replaced by its abbreviation whenever the lookup
                            // returns a non-empty one, so the full name and the abbreviation both
                            // save the same value.
                            if (attribute.name.equals("State")) {

                                CommonData com = new CommonData(getActivity());
                                String abbr = com.getStateAbbreviation(attribute.val);

                                if (!abbr.equals("")) {

                                    attribute.val = abbr;
                                }

                            }

                            // Non-empty values not yet in the history are appended and written
                            // back, so they show as suggestions the next time this name is edited.
                            if ((!attribute.name.equals("State") || (!attribute.name.equals("Country")))) {

                                if (!attribute.val.equals("") && !arry.contains(attribute.val)) {

                                    arry.add(attribute.val);

                                    SharedPrefUtil.writeObject(getActivity(), attribute.name, arry);
                                }
                            }

                            // DATE values get ", " plus the current UTC time as "h:mm:ss aa"
                            // appended. The DATE branch drops this suffix again at the first
                            // comma.
                            if (getValue.equals("DATE")) {

                                TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");
                                Calendar cald = Calendar.getInstance(UTCTimeZone);

                                SimpleDateFormat UTCsdf = new SimpleDateFormat("h:mm:ss aa", Locale.US);
                                UTCsdf.setTimeZone(UTCTimeZone);
                                String MSG = UTCsdf.format(cald.getTime());
                                attribute.val += ", " + MSG;

                            }
                        }

                        // The edited record is placed back at its index before any callback
                        // receives the list.
                        fields.set(Integer.parseInt(index), attribute);

                        // The route depends on the activity and the return activity. Expense
                        // returning to IFTA passes linkuuid in the listitem slot, and IFTA passes
                        // the current unit.
                        if (ReturnActivity != null && ReturnActivity.equals("Expense") && activity.equals("IFTA"))
                            click.fieldBackClcikExpenseIFTA(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, listitem, insUuid, ReturnActivity, LicensePlate, action);
                        else if (activity.equals("IFTA"))
                            click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, listitem, insUuid, ReturnActivity, LicensePlate, action);
                        else if (activity.equals("Expense") && (ReturnActivity != null && ReturnActivity.equals("IFTA"))) {
                            click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, linkuuid, insUuid, ReturnActivity, LicensePlate, action);
                        } else if (activity.equals("Expense") && (ReturnActivity == null || ReturnActivity.equals("") || ReturnActivity.equals("ExpenseIFTA"))) {

                            try {

                                IDDLDbAdapter mDatabase;
                                mDatabase = IDDLDbAdapter.getInstance(getActivity());

                                String iftauuid = linkuuid;
                                if (linkuuid == null || linkuuid.equals("")) {

                                    // Without a link uuid in the arguments, the expense's links
                                    // column is read with a bound parameter and the IFTA uuid is
                                    // taken from it.
                                    Cursor cur = mDatabase.rawQuery("SELECT links FROM Expense WHERE deleted != 1 AND uuid = ?", new String[]{uuid});
                                    cur.moveToFirst();
                                    Common c = new Common();
                                    iftauuid = c.getExpenseOrIftaUuidFromLink(cur);
                                    cur.close();
                                }

                                if (!iftauuid.equals("")) {

                                    // An amount with a unit is stored as a two-element array, unit
                                    // first. For example "45.2 Gal" becomes ["Gal",45.2], and a
                                    // value without a space is stored as it is.
                                    String val = attribute.val;
                                    String[] array = attribute.val.split(" ");
                                    if (array.length > 1) {

                                        val = "[\"" + array[array.length - 1] + "\"," + String.valueOf(array[0]) + "]";

                                    }

                                    // quotes are doubled so the values stay inside their SQL literals
                                    mDatabase.execSQL("UPDATE IFTA SET Fuel = '" + val.replace("'", "''") + "', synced = '0' WHERE uuid = '" + iftauuid.replace("'", "''") + "'");
                                }
                            } catch (Exception e) {
                                // Database errors are only printed; the callback below still runs,
                                // so navigation goes on either way.
                                e.printStackTrace();
                            }
                            click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, linkuuid, insUuid, ReturnActivity, LicensePlate, action);
                        } else if (getSetting("vehiclePopUp", "").equals("true"))
                            fClicker.getVehiclePopUpDialog(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action);
                        else
                            click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, ReturnActivity, LicensePlate, action);
                    }

                }
            }

        });

        // Only layouts that contain a clear button get this handler, which empties the box found
        // by the shared id.
        if (view.findViewById(R.id.btnClearTextBox) != null)

        {

            final Button clear = (Button) view.findViewById(R.id.btnClearTextBox);
            clear.setOnClickListener(new View.OnClickListener() {

                @Override

                public void onClick(View view) {

                    ((EditText) FieldFragment.this.view.findViewById(R.id.textattribute)).setText("");

                }
            });
        }
        // For editable non-date fields, the request to show the keyboard is posted on the text box
        // with a 50 ms delay; any exception there is only printed.
        if (!getValue.equals("DATE") && !action.equals("view")) {

            textAttribute.postDelayed(new Runnable() {

                @Override

                public void run() {

                    try {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(textAttribute, 0);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }, 50);
        }

        return view;
    }

    /**
     * Host callbacks that receive the whole edit state once a value is committed. The last
     * parameter receives the fragment's action.
     */
    public static interface FieldListener {

        void fieldBackClcik(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity,
                            String index, String exttype, String listitem, String insUuid, String act, String LicensePlate, String checktype);

        /**
         * The variant used when an IFTA field is edited on the way back to an expense; it takes
         * the same arguments.
         */
        void fieldBackClcikExpenseIFTA(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity,
                                       String index, String exttype, String listitem, String insUuid, String act, String LicensePlate, String checktype);
    }

    /**
     * Groups thousands and always shows two decimals, for example 1234.5 gives "1,234.50". The
     * separators follow the device's default locale.
     */
    private String priceWithDecimal(Double price) {
        DecimalFormat formatter = new DecimalFormat("###,###,###.00");
        return formatter.format(price);
    }

    /**
     * Parses the ISO pattern and formats it as "dd-MM-yy h:mm aa" when that exact pattern is asked
     * for, otherwise in the long display pattern. If parsing fails, the current time is formatted.
     */
    @SuppressLint("SimpleDateFormat")
    private String convertGMTtoLocalval(String time, String DateFormat) {

        Date today_cal_date = Calendar.getInstance(Locale.US).getTime();

        SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yy h:mm aa");
        SimpleDateFormat fmt1 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa");

        try {
            today_cal_date = formate.parse(time);


        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        if (DateFormat.equals("dd-MM-yy h:mm aa")) {

            return fmt.format(today_cal_date);


        } else {

            return fmt1.format(today_cal_date);

        }

    }


    /**
     * Filters the suggestion list on each keystroke, using the same two sources as the STRING
     * setup: fixed lists for State and Country, and the saved history for other names.
     */
    private class TextChangeListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (attribute.name.equals("State") || attribute.name.equals("Country")) {

                String[] lookup = new String[]{"USA", "Canada", "Mexico", "Australia"};
                if (attribute.name.equals("State")) {
                    lookup = getResources().getStringArray(R.array.jurisdiction_values);

                }


                // The adapter is created here only when the setup left it null, and later
                // keystrokes reuse it.
                if (myAdapter == null) {
                    myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, lookup);
                    suggestionListView.setAdapter(myAdapter);
                }

                if (s.equals("")) {
                    myAdapter.notifyDataSetChanged();
                } else
                    myAdapter.getFilter().filter(s);


            } else {

                // The history is read again from shared preferences on every change; a missing or
                // empty history leaves the list as it is.
                ArrayList<String> lookup = (ArrayList<String>) SharedPrefUtil.readObject(getActivity(), attribute.name);

                if (lookup != null && lookup.size() > 0) {


                    if (myAdapter == null) {
                        myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, lookup);
                        suggestionListView.setAdapter(myAdapter);
                    }

                    if (s.equals("")) {
                        myAdapter.notifyDataSetChanged();
                    } else
                        myAdapter.getFilter().filter(s);

                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
