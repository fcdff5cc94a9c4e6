/*
 * Builds a non-cancelable dialog that edits one Field taken from a parcelled list, and picks the
 * editor from the field's type: single-line text with suggestions, memo, number, date or
 * date-and-time with a picker, a value with a unit, or a Boolean unit choice. onAttach casts the
 * host activity to four listener interfaces, and onCreateView reads the arguments, inflates the
 * matching editor into the shared container and wires the Done button. Done writes the edited text
 * back into obj.val in a type-specific format, puts obj back into fields at index and hands the
 * whole list to one host callback, chosen from activity and ReturnActivity. Date-and-time values
 * are shown in the zone from the "ZoneID" setting and stored as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
 * strings. Plain text entries are saved per field name in shared preferences, and
 * TextChangeListener filters them as suggestions while the user types.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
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

public class FieldFragmentTablet extends DialogFragment {
	View view = null;

	/**
	 * Current value of the edited field, turned into "" when null so later equals and split calls
	 * have a string to work on; the Waiting Time, date and unit branches rewrite it before it is
	 * displayed.
	 */
	String attvalue = "";
	/**
	 * timeZone is the zone id resolved from the "ZoneID" setting in the date branch and read again
	 * by timeConvLocalToUtc; DateTimeFormate is the display pattern picked there, full date and
	 * time or date only, and the Today button reads it too.
	 */
	String rule_file, timeZone,  DateTimeFormate;
	int year; 
		
	int month; 
	int day; 
	int hour; 
	int minute;
	
	/**
	 * Picker and read-only text box of the date branch; the picker's change listener and the Today
	 * button both write the formatted choice into tvDisplayDate.
	 */
	MWDateTimePicker mwDateTimePicker;
	EditText tvDisplayDate;

	EditText textAttribute;
	Button amPmBtn;
	/**
	 * Host callbacks assigned in onAttach; which one receives the edited list depends on activity
	 * and ReturnActivity in the Done handler.
	 */
	FieldFragment.FieldListener click;
	BlackBoxTriggerFragment.TriggerListener triggerClick;
	LogEntryFragment.FieldClickInterface backClick;
	/**
	 * The Field being edited, fetched from fields by index; the Done handler changes obj.val in
	 * place and stores obj back at the same position.
	 */
	Field obj;
	String getValue;
	String extendedType;
	Context context;

	/**
	 * Unit or choice passed in as LISTITEM; on save it is appended to unit-bearing values and
	 * becomes the whole value for Boolean fields.
	 */
	String listitem;
    /**
     * Decimal string giving the field's position in fields, parsed with Integer.parseInt both when
     * the dialog opens and when Done stores the result.
     */
    String index;
    String attname;

    EditText txtVal;

    String action;
    String activity = "";
    String ReturnActivity = "";
    String linkuuid = "";
    String LicensePlate = "";
    String act = "";
	String uuid;
	VehiclePopupFragment.FieldClicker fClicker;
    String insUuid = "";
	ApplicationUtil appUtil;

	InputMethodManager imm;
	String pickdate;
							
	String picktime;

    /**
     * Suggestion list and its adapter; the adapter is created here in onCreateView or later by
     * TextChangeListener, whichever runs first.
     */
    ListView suggestionListView;
    ArrayAdapter<String> myAdapter;

    String exttype="";

    /**
     * Replaced by the FIELDS-KEYS argument list in onCreateView; that list is what gets edited and
     * passed back to the host.
     */
    private  ArrayList<Field> fields = new ArrayList <Field>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();

	SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");

	/**
	 * Built in the date branch from DateTimeFormate with Locale.US; the picker listener uses it to
	 * format date-only choices.
	 */
	DateFormat dateFormat = null;

	/**
	 * Set only for a field whose value is "Waiting Time", from the ruleset's isWaitTime flag.
	 */
	boolean wait_time_rule = false;

	/**
	 * Returns a fresh instance that cannot be dismissed by the back key or an outside touch, so it
	 * closes only through its own buttons; the caller still has to set the arguments bundle,
	 * because onCreateView reads it unconditionally.
	 */
	public FieldFragmentTablet newInstace() {
		FieldFragmentTablet f = new FieldFragmentTablet();
		f.setCancelable(false);
		return f;
	}

	/**
	 * Public no-argument constructor, which the framework needs in order to re-create the fragment
	 * after a configuration change.
	 */
	public FieldFragmentTablet(){

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			click = (FieldFragment.FieldListener) activity;
			backClick = (LogEntryFragment.FieldClickInterface) activity;
			fClicker=(VehiclePopupFragment.FieldClicker) activity;
			triggerClick = (BlackBoxTriggerFragment.TriggerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException (activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}
	@SuppressLint("InlinedApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The keys LISTITEM, exttype, Index, FIELDS-KEYS, uuid, action and activity are expected
		// to be present; exttype, action and activity get equals calls later, so they must not be
		// null.
		Bundle bi = getArguments();

		context = getActivity().getApplicationContext();
        appUtil = new ApplicationUtil(context);

		listitem = bi.getString("LISTITEM");
		exttype=bi.getString("exttype");
        index = bi.getString("Index");
		fields =bi.getParcelableArrayList("FIELDS-KEYS");
		 fieldsmultimedia =bi.getParcelableArrayList("FIELDS-KEYS-MULTI");
		 // Index "3", for example, selects the fourth Field of the parcelled list.
		 obj= fields.get(Integer.parseInt(index));

		getValue = obj.type;
		extendedType=obj.extendedtype;
		attname= obj.name;
		attvalue = obj.val;
		attvalue = attvalue == null ? "" : attvalue;
		
		// Changes only the label shown in the dialog; obj.name keeps "DriverID".
		if(attname.equals("DriverID")){
			attname = "Driver ID";
		}

		// When no rule file is saved yet, "us_standard" is stored first so RulesetInfo always gets
		// a file name; if the active ruleset has no waiting time, only the displayed value changes
		// to "Off Duty" and obj.val stays as it is until Done.
		if(attvalue.equals("Waiting Time")) {
			rule_file = appUtil.getSetting(context, "rule", "");
			if (rule_file.equals("")) {
				appUtil.setSetting(context, "rule", "us_standard");
				rule_file = appUtil.getSetting(context, "rule", "");
			}

			wait_time_rule = RulesetInfo.getInstance(appUtil.getSetting(context, "rulename", ""), rule_file, context).isWaitTime();

			if (!wait_time_rule) {
				attvalue = "Off Duty";
			}
		}

        uuid = bi.getString("uuid");
        action = bi.getString("action");
        activity = bi.getString("activity");
        linkuuid = bi.getString("LINK-UUID");
		ReturnActivity=bi.getString("LINK-Activity");
		VehicleUUID=bi.getStringArrayList("VEHICLE-UUID");

		// The inspection-failure keys are read only for that activity; for every other activity
		// insUuid, LicensePlate and act keep their empty defaults.
		if(activity.equals("IDDLInspectionFailure")){
			insUuid = bi.getString("INS-UUID");
			LicensePlate = bi.getString("LICENSE-PLATE");
			act = bi.getString("act");
            
        }
		
		// The base layout holds the title row and the empty container; the back button is hidden,
		// so Done (or the unit-change button) is the only way out of the non-cancelable dialog.
		view = inflater.inflate(R.layout.field, container, false);
		view.setBackgroundResource(R.drawable.roundedborder);
		TextView back = (TextView) view.findViewById(R.id.backbtn);
		TextView done = (TextView) view.findViewById(R.id.backbtndone);
		back.setVisibility(View.INVISIBLE);
		done.setVisibility(View.VISIBLE);		
	//For Text data

		boolean isTextData = false;

		if (getValue.equals("STRING")) {

			isTextData = true;

			LinearLayout containner = (LinearLayout) view
					.findViewById(R.id.contener);
			LinearLayout textlinear = (LinearLayout) view
					.findViewById(R.id.editlinear);

			containner.addView(
					inflater.inflate(R.layout.alltextview, textlinear, false));

			final TextView attrtitle = (TextView) view
					.findViewById(R.id.attrtitle);
            textAttribute = (EditText) view
                    .findViewById(R.id.textattribute);
			final Button removetextbtn = (Button) view
					.findViewById(R.id.btnClearTextBox);

            textAttribute.setFocusable(true);

            textAttribute.requestFocus();

            suggestionListView = (ListView)view.findViewById(R.id.suggestionListView);

            suggestionListView.setTextFilterEnabled(true);

			// Telephone, Web, Email and Name get matching keyboards; for a vehicle VIN the input
			// type is left unchanged, and instead an alphanumeric filter and an upper-case filter
			// are put in front of the existing filters, so letters are upper-cased and other
			// characters are filtered.
			if (exttype.equals("Telephone")) {
				textAttribute.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (exttype.equals("Web")) {
				textAttribute.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
			} else if (exttype.equals("Email")) {
				textAttribute.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			} else if (exttype.equals("Name")) {
				textAttribute.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			}
			else if(activity.equals("Vehicle") && attname.equals("VIN")){
				List<InputFilter> filterList = new ArrayList<>( Arrays.asList( textAttribute.getFilters() ) );
				filterList.add(0, new AlphaNumericInputFilter());
				filterList.add(1,new InputFilter.AllCaps());

				InputFilter[] filters = new InputFilter[filterList.size()];
				filterList.toArray(filters);
				textAttribute.setFilters(filters);
			}
			else{
				textAttribute.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
			}

			// Runs after the exttype choice and overrides it, so this field always gets a numeric
			// keyboard.
			if (attname.equals("Carrier Registration ID")) {
				textAttribute.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			
			if (activity.equals("Vehicle") && attname.equals("Name")) {

				attrtitle.setText("Number");

			} else {
				// Vehicle "Name" is labelled "Number"; other titles turn "%23" into "#", e.g.
				// "Unit %23" becomes "Unit #".
				attrtitle.setText(attname.replace("%23", "#"));
			}

			// Adding the data in to the text data

			if (action.equals("view")) {
				textAttribute.setHint("Tap Back then Edit to edit this Text");
			} else {
				textAttribute.setHint("Enter Some Text Here");
			}
			
			// During an inspection edit the Type field is looked up; for Load Check and Post-trip
			// inspections the Shipper, Commodities and Documents boxes start empty, and if no Type
			// field exists, type stays "" and the stored value is shown.
			if (activity.equals("IDDLInspection") && action.equals("edit")) {
				String type = "";
				for (int i = 0; i < fields.size(); i++) {
					if (fields.get(i).name.equals("Type")) {
						type = fields.get(i).val;
						break;
					}
				}
				
				if ((type.equals("Load Check") || type.equals("Post-trip"))
						&& (attname.equals("Shipper") || attname.equals("Commodities") || attname.equals("Documents"))) {
					textAttribute.setText("");
				} else {
					textAttribute.setText(attvalue);
				}
			} else {
				textAttribute.setText(attvalue);
			}

			// View mode locks the box, hides the clear button and keyboard and clears isTextData;
			// in edit mode the suggestion list becomes visible only for Text and Name fields.
			if (action.equals("view")) {

				textAttribute.setEnabled(false);
				removetextbtn.setVisibility(View.INVISIBLE);

                getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				isTextData = false;
			} else {
                if((exttype.equals("Text") || exttype.equals("Name")))
                {

                    view.findViewById(R.id.suggestionContainer).setVisibility(View.VISIBLE);
                }



			}

			// Hides the clear button when the initial text is empty; after this, the shared
			// watcher further down toggles it, and a TextChangeListener is attached so every
			// keystroke filters the suggestions.
			if (textAttribute.getText().toString().equals(""))
				removetextbtn.setVisibility(View.INVISIBLE);

			//add listener on text change

            textAttribute.addTextChangedListener(new TextChangeListener());


            // State and Country suggest from fixed lists; other fields suggest their own earlier
            // entries, which the Done handler stores under the field name. A tap copies the chosen
            // item into the box.
            if(obj.name.equals("State") || obj.name.equals("Country"))
            {
                String[] suggestStringList;
                if(obj.name.equals("State")) {
                     suggestStringList = getResources().getStringArray(R.array.jurisdiction_values);
                }
                else {
                     suggestStringList = new String[]{"USA", "Canada", "Mexico", "Australia"};
                }
                myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, suggestStringList);

                suggestionListView.setAdapter(myAdapter);

                suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        textAttribute.setText(((TextView) arg1).getText());
                    }
                });
            }
            else {

                //get arraylist from shared preference and load adapter

                ArrayList<String> mArrayList = (ArrayList<String>) SharedPrefUtil.readObject(context, obj.name);

                // No list is stored until a value has been saved for this field name, so a null or
                // empty list leaves the suggestion view without an adapter.
                if (mArrayList != null) {
                    if(mArrayList.size()>0) {
                        myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, mArrayList);

                        suggestionListView.setAdapter(myAdapter);

                        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                    long arg3) {
                                textAttribute.setText(((TextView) arg1).getText());
                                textAttribute.setSelection(textAttribute.getText().length());
                            }
                        });
                    }
                }
            }
            // Puts the cursor after the preset text so typing appends to it.
            textAttribute.setSelection(textAttribute.getText().length());
		}

		//For MEMO

		if (getValue.equals("MEMO")) {
			// The memo layout also uses R.id.textattribute for its box, which lets the shared
			// watcher, the clear button and Done work on it unchanged.
			LinearLayout containner = (LinearLayout) view
					.findViewById(R.id.contener);
			LinearLayout memolayout = (LinearLayout) view
					.findViewById(R.id.memolayout);
			LayoutInflater inflater1 = (LayoutInflater) FieldFragmentTablet.this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			containner.addView(inflater1.inflate(R.layout.memoview, memolayout,
					false));

			final TextView attrtitle = (TextView) view
					.findViewById(R.id.attrtitle);
			final EditText memoattribute = (EditText) view
					.findViewById(R.id.textattribute);
			final Button removetextbtn = (Button) view
					.findViewById(R.id.btnClearTextBox);
			memoattribute
					.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			
			attrtitle.setText(attname);
			// Adding the data in to the text data

			memoattribute.setHint("Enter a memo here");

			memoattribute.setText(attvalue);

			if (action.equals("view")) {

				memoattribute.setEnabled(false);
				removetextbtn.setVisibility(View.INVISIBLE);

			} else {

				// The keyboard is requested only when the memo can be edited.
				isTextData = true;
			}

			if (memoattribute.getText().toString().equals(""))
				removetextbtn.setVisibility(View.INVISIBLE);

			memoattribute.setSelection(memoattribute.getText().length()); 

		}

		///For number

		if (getValue.equals("NUMBER")) {

			LinearLayout containner = (LinearLayout) view
					.findViewById(R.id.contener);
			LinearLayout numberlinear = (LinearLayout) view
					.findViewById(R.id.editlinear);
			LayoutInflater inflater1 = (LayoutInflater) FieldFragmentTablet.this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			containner.addView(inflater1.inflate(R.layout.alltextview,
					numberlinear, false));

			final TextView attrtitle = (TextView) view
					.findViewById(R.id.attrtitle);
			final EditText numberattribute = (EditText) view
					.findViewById(R.id.textattribute);
			final Button removetextbtn = (Button) view
					.findViewById(R.id.btnClearTextBox);
			attrtitle.setText(attname);

			numberattribute.setImeOptions(EditorInfo.IME_ACTION_DONE);

			//Adding the data in to the text data

			numberattribute.setHint("Enter a number here");

			numberattribute.setText(attvalue);

			// An odometer value is shown with exactly two decimals, e.g. "12345.6" becomes
			// "12345.60"; a value below one loses its leading zero, so 0.5 shows as ".50".
			if(attvalue != null && !attvalue.equals("") && attname.equals("Odometer")){
				DecimalFormat df = new DecimalFormat("###.00");
				double angle = Double.parseDouble(attvalue);
				attvalue = df.format(angle);
				numberattribute.setText(attvalue);
			}

			// Only the two offset fields accept a minus sign; every other number field allows
			// unsigned decimals.
			if(attname.equalsIgnoreCase("Odometer Offset") || attname.equalsIgnoreCase("Offset Ratio"))
				numberattribute.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			else
				numberattribute.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			if (action.equals("view")) {

				numberattribute.setEnabled(false);
				removetextbtn.setVisibility(View.INVISIBLE);

			} else {

				isTextData = true;

			}

			// A value that parses to zero, or does not parse at all, shows an empty box so the
			// hint appears instead of "0".
			try {
				if (Double.parseDouble(attvalue) != 0)
					numberattribute.setText(attvalue);
				else
					numberattribute.setText("");
			} catch (Exception e) {
			    numberattribute.setText("");
            }

			if (numberattribute.getText().toString().equals(""))
				removetextbtn.setVisibility(View.INVISIBLE);

			numberattribute.setSelection(numberattribute.getText().length()); 

		}

//For Date and time data

		if (getValue.equals("DATE")) {

			// Date fields are edited only through the picker and the Today button, so the keyboard
			// is kept hidden.
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			LinearLayout containner = (LinearLayout) view
					.findViewById(R.id.contener);
			RelativeLayout datelinear = (RelativeLayout) view
					.findViewById(R.id.datelinear);
			LayoutInflater inflater1 = (LayoutInflater) FieldFragmentTablet.this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			containner.addView(inflater1.inflate(R.layout.datetimeview,
					datelinear, false));

			final TextView attrtitle = (TextView) view
					.findViewById(R.id.dateattrtitle);
			final Button btntoday = (Button) view
					.findViewById(R.id.btntoday);

			tvDisplayDate = (EditText)view.findViewById(R.id.textattribute);
			tvDisplayDate.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			mwDateTimePicker = (MWDateTimePicker)view.findViewById(R.id.dateTimePicker);

            // Blocking descendant focus stops the picker's inner views from taking focus and
            // bringing up a keyboard.
            mwDateTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// Spaces in the saved zone setting are replaced with underscores before the id is
			// resolved, so an entry such as "America/New York" becomes "America/New_York".
			timeZone = new Common().getTimeZoneId(appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_"));

			Calendar now = Calendar.getInstance( TimeZone.getTimeZone(timeZone));


			// Extended types "Date_and_time" and "Date and time" both pick the full pattern;
			// anything else is date only, with hours and minutes hidden in the picker and a stored
			// value cut at its first comma, e.g. "05-Mar-2021, 3:04:05 PM" becomes "05-Mar-2021",
			// which removes the time that Done appends to date-only values.
			if (obj.extendedtype.replace("_", " ").equals("Date and time")) {
				DateTimeFormate = "dd-MMM-yyyy h:mm:ss aa";
				mwDateTimePicker.setVisibility(View.VISIBLE);
			} else {
                if (attvalue.contains(",")) {
                    attvalue = attvalue.split(",")[0];
                }
				DateTimeFormate = "dd-MMM-yyyy";
				mwDateTimePicker.setDisplayMinutes(false);
				mwDateTimePicker.setDisplayHours(false);
				mwDateTimePicker.setDisplayDays(false);
				mwDateTimePicker.setDisplayMonths(true);
				mwDateTimePicker.setDisplayYears(true);
				mwDateTimePicker.setDisplayDaysOfMonth(true);
			}

			dateFormat = new SimpleDateFormat(DateTimeFormate, Locale.US);

			// Resets both the picker and the text box to the current moment in the configured
			// zone, using the same display pattern as the rest of the editor.
			btntoday.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// set current time to datepicker when user clicked today button
					Calendar now = Calendar.getInstance( TimeZone.getTimeZone(timeZone));
					mwDateTimePicker.setDefaultDate(now.getTime());

					try {
						//Format date and set it to the editText
						SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeFormate, Locale.US);
						String strDate = dateFormat.format(now.getTime());
						tvDisplayDate.setText(strDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// With no stored value, the picker and box start at the current time in the configured
			// zone, and attvalue is rebuilt from its parts, e.g. "5-3-2021 14:7" for a
			// date-and-time field.
			if (attvalue.equals("")) {

				year = now.get(Calendar.YEAR);
				month = now.get(Calendar.MONTH);
				month = month + 1;
				day = now.get(Calendar.DAY_OF_MONTH);
				hour = now.get(Calendar.HOUR_OF_DAY);
				minute = now.get(Calendar.MINUTE);

                String currentDate = "";
				if (obj.extendedtype.replace("_", " ")
						.equals("Date and time")) {
					attvalue = day + "-" + month + "-" + year + " " + hour + ":" + minute;
					SimpleDateFormat zoneFormat = new SimpleDateFormat(DateTimeFormate, Locale.US);
					zoneFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					currentDate = zoneFormat.format(now.getTime());
				} else {
					attvalue = day + "-" + month + "-" + year;
                    currentDate = dateFormat.format(now.getTime());
				}

				mwDateTimePicker.setDefaultDate(now.getTime());
				tvDisplayDate.setText(currentDate);
			} else {

                    // With a stored value, its parts are fed to the calendar and the picker: the
                    // value is parsed as a UTC ISO string or, failing that, as display text; it is
                    // then reprinted as an ISO string and parsed back into d, which stays at the
                    // current time if that last parse fails.
                    String val = attvalue;

                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

					Calendar now1 = Calendar.getInstance( TimeZone.getTimeZone(timeZone));
                    Date d = now1.getTime();

                    try {
                        DateTimeZone userZone = DateTimeZone.forID(timeZone.replace(" ", "_"));

                        org.joda.time.format.DateTimeFormatter isoDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        org.joda.time.format.DateTimeFormatter isoDateFormat1 = DateTimeFormat.forPattern("dd-MMM-yyyy h:mm:ss aa");

                        DateTime jodaTime = new DateTime(DateTimeZone.UTC);

                        try {
                            // Stored values are normally ISO UTC strings; the second pattern
                            // accepts a value saved as display text. If both fail, jodaTime stays
                            // at the current UTC time.
                            jodaTime = isoDateFormat.parseDateTime(val);
                        } catch (Exception e) {
                            try {
                                jodaTime = isoDateFormat1.parseDateTime(val);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        String finalDate = "";

                        // Load values are printed as parsed; for every other activity the instant
                        // is first shifted by the user zone's offset, so the printed string
                        // carries that zone's wall-clock time.
                        if(activity.equals("Load")){
                            finalDate = isoDateFormat.print(jodaTime.getMillis());
                        } else {
                            finalDate = isoDateFormat.print(userZone.convertUTCToLocal(jodaTime.getMillis()));
                        }

                        d = format1.parse(finalDate);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    now1.setTime(d);

					year = now1.get(Calendar.YEAR);
					month = now1.get(Calendar.MONTH);
					day = now1.get(Calendar.DAY_OF_MONTH);
					hour = now1.get(Calendar.HOUR_OF_DAY);
					minute = now1.get(Calendar.MINUTE);

                    Date date = new Date();

                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss a", Locale.US);

                    // The visible text for Load comes from Common.convertTime; for date and time
                    // it is the stored GMT value converted into the configured zone and parsed
                    // again for the picker; for a date only, "dd-MMM-yyyy" is parsed and
                    // reformatted. A failed parse leaves the picker at the current time and, for a
                    // date only, an empty box.
                    if (activity.equals("Load")) {
                        tvDisplayDate.setText(new Common().convertTime(val, "dd-MMM-yyyy h:mm:ss aa"));
                    }
                    else {
                        String setDate = "";
                        if (obj.extendedtype.replace("_", " ").equals("Date and time")) {
							String currentDate = new Common().convertGMTtoTimeZone(val, DateTimeFormate, timeZone);
							setDate = currentDate;
                            try {
                                date = sdf1.parse(setDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            sdf1 = (SimpleDateFormat) dateFormat;
                            try {
                                date = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).parse(val);
                                setDate = sdf1.format(date.getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        mwDateTimePicker.setDefaultDate(date);
                        tvDisplayDate.setText(setDate);
                    }
            }

            // Shows the picker in twelve-hour form, which matches the "h:mm:ss a" display pattern
            // used for date-and-time values.
            mwDateTimePicker.setIsAmPm(true);

            // On change listener that gives you the timestamp when the user changes either date or time
			mwDateTimePicker.addOnDateChangedListener(new MWDateTimePicker.OnDateChangedListener() {
				// Each picker change reformats the chosen moment into the same pattern the box was
				// first filled with and keeps the host window's keyboard hidden.
				@Override
				public void onDateChanged(String displayDate, Date selectedDate) {
					String setDate  = "";

					if (obj.extendedtype.replace("_", " ").equals("Date and time")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss a", Locale.US);
						setDate = sdf.format(selectedDate);
					}
					else{
						setDate = dateFormat.format(selectedDate);
					}
					tvDisplayDate.setText(setDate);

                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});

			// The box is disabled in both modes, so the value can change only through the picker
			// or Today; view mode also disables Today.
			if (action.equals("view")) {
				btntoday.setEnabled(false);
				tvDisplayDate.setEnabled(false);
			}
			attrtitle.setText(attname);
			tvDisplayDate.setEnabled(false);

		} //end if of date

		if (getValue.equals("ARRAY")) {

			// Unlike the other editors, which set the dialog window, this branch changes the host
			// activity's window so the keyboard stays visible for number entry.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE  );

			LinearLayout containner = (LinearLayout) view
					.findViewById(R.id.contener);
			LinearLayout distancelayout = (LinearLayout) view
					.findViewById(R.id.distancelayout);
			LayoutInflater inflater1 = (LayoutInflater) FieldFragmentTablet.this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			containner.addView(inflater1.inflate(R.layout.distanceview,
					distancelayout, false));

			TextView attrtitle = (TextView) view.findViewById(R.id.attrtitle);
            EditText distanceattrtitle = (EditText) view
					.findViewById(R.id.textattribute);
            distanceattrtitle.setFocusable(true);

            TextView distanceType = (TextView) view.findViewById(R.id.distype);
			String rule = appUtil.getSetting(context, "rulename", "");

			// A ruleset whose name contains "Canada" or "Mexico" selects metric units (Km, Kg,
			// Liter); others select Mi, Lbs and Gal, and Money always starts as USD. These labels
			// are overridden below when listitem carries a unit.
			if (exttype.equals("Distance")) {
				if(rule.contains("Canada") || rule.contains("Mexico")) {
					distanceType.setText("Units Km");
				}else {
					distanceType.setText("Units Mi");
				}
			} else if (exttype.equals("Weight")) {
				if(rule.contains("Canada") || rule.contains("Mexico")) {
					distanceType.setText("Units Kg");
				}else {
					distanceType.setText("Units Lbs");
				}
			} else if (exttype.equals("Quantity")) {
				if(rule.contains("Canada") || rule.contains("Mexico")) {
					distanceType.setText("Units Liter");
				}else {
					distanceType.setText("Units Gal");
				}
			}else if (exttype.equals("Money")) {
				distanceType.setText("Units USD");
			}

			// A known unit at the end of the stored value is split off, e.g. "120.5 Km" leaves
			// "120.5" in the box; when listitem still equals the whole value "120.5 Km", it
			// becomes "Km". Values with no space keep their text.
			String unit[] = {"Km","Mi","Kg","Lbs","T","Gal","L","ea","USD","AUD","GBP"};
			String t[]=  attvalue.split(" ");
			if(t.length > 1){
				for(int i=0;i<unit.length;i++){
					if(t[t.length-1].equals(unit[i])){

						if(listitem.equals(attvalue)){
							listitem = t[t.length-1];
						}
						attvalue = attvalue.replace(t[t.length-1], "").trim();
						break;
					}
				}

			}

			// A non-empty listitem relabels the unit; otherwise listitem is cut from the label
			// from its first space on, so "Units Mi" gives " Mi" with its leading space.
			if(!(listitem.equals("")) && listitem != null){
				distanceType.setText("Units "+listitem);
			}else{
				listitem = distanceType.getText().toString().substring(distanceType.getText().toString().indexOf(" "));
			}
			
			distanceattrtitle.setText(attname);

			attrtitle.setText(attname);

			distanceattrtitle.setHint("00.0");

			distanceattrtitle.setText(attvalue);


			// Allows only digits with an optional sign and decimal point, whatever the layout
			// declares.
			distanceattrtitle.setKeyListener(new DigitsKeyListener(true, true));
			
			final Button changetype = (Button) view.findViewById(R.id.change);
			if(action.equals("view"))
				changetype.setEnabled(false);
			else
				changetype.setEnabled(true);

			// Opens the unit chooser through the host and closes this dialog; typed but unsaved
			// text is not written into fields first, so the host receives the list as it was when
			// the dialog opened.
			changetype.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					backClick.getChangeActivity(activity, uuid,fields,fieldsmultimedia,VehicleUUID,linkuuid,ReturnActivity, index, exttype, attname, insUuid,ReturnActivity,LicensePlate, action);
					getDialog().dismiss();

				}
			});


		}

		// Decided by obj.extendedtype rather than obj.type, so this editor can be added after one
		// of the type branches above; it reuses the unit layout with the text box hidden and shows
		// only the chosen unit.
		if(extendedType.equals("Boolean")){

			
			LinearLayout containner = (LinearLayout) view
					.findViewById(R.id.contener);
			LinearLayout distancelayout = (LinearLayout) view
					.findViewById(R.id.distancelayout);
			LayoutInflater inflater1 = (LayoutInflater) FieldFragmentTablet.this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			containner.addView(inflater1.inflate(R.layout.distanceview,
					distancelayout, false));
			
			TextView attrtitle = (TextView) view.findViewById(R.id.attrtitle);
			EditText distanceattrtitle = (EditText) view
					.findViewById(R.id.textattribute);
			distanceattrtitle.setVisibility(View.GONE);
			TextView distanceType = (TextView) view.findViewById(R.id.distype);
			distanceType.setText("Unit "+listitem);
			
			if(!(listitem == null)){
				distanceType.setText("Units "+listitem);
			}
			distanceattrtitle.setText(attname);

			attrtitle.setText(attname);

			distanceattrtitle.setHint("Enter weight here");

			distanceattrtitle.setText(attvalue.trim());
			distanceattrtitle.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			final Button changetype = (Button) view.findViewById(R.id.change);
			if(action.equals("view"))
				changetype.setEnabled(false);
			else
				changetype.setEnabled(true);

			changetype.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					backClick.getChangeActivity(activity, uuid,fields,fieldsmultimedia,VehicleUUID,linkuuid,ReturnActivity, index, exttype, attname, insUuid,ReturnActivity,LicensePlate, action);
					getDialog().dismiss();

				}
			});
			
		}

        // Every editor inflates R.id.textattribute, so this watcher shows the clear button
        // whenever its box has text and hides it when the box is empty.
        final  EditText cancel = (EditText) view
                .findViewById(R.id.textattribute);

        cancel.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Button removetextbtn = (Button) view
                        .findViewById(R.id.btnClearTextBox);
                if (removetextbtn != null) {
                    if (cancel.getText().toString().equals("")) {

                        removetextbtn.setVisibility(View.INVISIBLE);

                    } else {

                        removetextbtn.setVisibility(View.VISIBLE);

                    }
                }

            }
        });

		// taking the click on back button
		done = (TextView) view.findViewById(R.id.backbtndone);
		// Telemetry hands the unchanged list to the trigger settings screen, and view mode just
		// closes; otherwise the edited text is turned into obj.val in a type-specific format and
		// passed back to the host.
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity.equals("Telemetry")) {
					triggerClick.showTriggerSetting(activity, uuid, fields,
							fieldsmultimedia, VehicleUUID, "", "", "","", "",
							"", "", "", "");

					getDialog().dismiss();

				} else {
					if (action.equals("view")) {
						getDialog().dismiss();

					} else {

                        // Suggestion history for this field name, created empty when nothing has
                        // been saved yet; only the plain-text branch below adds to it.
                        ArrayList<String> mArrayList = (ArrayList<String>) SharedPrefUtil.readObject(context, obj.name);

                        if(mArrayList == null)
                            mArrayList = new ArrayList<String>();

						txtVal = (EditText) view
								.findViewById(R.id.textattribute);

						// Unit values are saved as number, space, unit, e.g. "120.5" and "Km" give
						// "120.5 Km", the form the unit editor splits again when it reopens.
						if(exttype.equals("Distance")){

							obj.val = txtVal.getText().toString()+" "+listitem ;
						}else if(exttype.equals("Weight")){

							obj.val = txtVal.getText().toString()+" "+listitem ;
						}else if(exttype.equals("Quantity")){

							obj.val = txtVal.getText().toString()+" "+listitem;
						}else if(exttype.equals("Money")){

							// Commas are removed before parsing, and the result is reformatted
							// with grouping and two decimals, e.g. "1234.5" becomes "1,234.50";
							// empty or unparsable text leaves obj.val as it was.
							if(txtVal.getText().toString().length()>0) {

								try {
									double price = Double.parseDouble(txtVal.getText().toString().replace(",",""));

									obj.val = priceWithDecimal(price)+" "+listitem;
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}else if(exttype.equals("Boolean")){

							// For Boolean fields the chosen unit becomes the whole value, and the
							// text box is ignored.
							obj.val = listitem;

						}else if(extendedType.replace("_", " ").equals("Date and time")){
							// The value stored before this edit is kept so it can be put back when
							// a driving-time check rejects the edit.
							String previousVal = obj.val;
							obj.val=txtVal.getText().toString();

							boolean result = true;

							// Only for driver logs with an AOBRD or ELD subscription: the new time
							// is compared with recorded telemetry, so an edit cannot shorten
							// driving time that was logged automatically.
							if( (appUtil.isAOBRDSubscription() || appUtil.isELDSubscription()) && activity.equals("DriverLog")){

                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);

                                org.joda.time.format.DateTimeFormatter isoDateFormat = DateTimeFormat.forPattern("dd-MMM-yyyy h:mm:ss aa");

                                DateTime jodaTime = new DateTime(DateTimeZone.UTC);
                                try {
                                    jodaTime = isoDateFormat.parseDateTime(obj.val);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                jodaTime.withSecondOfMinute(0).withMillisOfSecond(0);

                                // The conversion returns "" on failure, and parsing "" then fails,
                                // so the raw display text is parsed instead; if that fails too,
                                // "Error" is shown and d stays at the current time.
                                String finalDate = timeConvLocalToUtc(obj.val);

                                Date d = Calendar.getInstance(Locale.US).getTime();
                                try {
                                    d = sdf.parse(finalDate);
                                } catch (ParseException e) {
                                    try {
                                        d = sdf.parse(obj.val);
                                    } catch (Exception e1) {
                                        e.printStackTrace();
                                        ToastUtil.ToastShort(getActivity(),"Error");
                                    }
                                }

                                // The edited time as an ISO string, which the telemetry and log
                                // queries below receive as their reference date.
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                String value = sdf1.format(d);

                                DateTime driverLogTime = new DateTime(value);

								String driverStatus = "", logOrigin = "";

								// When several fields carry the same name, the last one in the
								// list wins.
								for (Field ft : fields) {
									if (ft.name.equals("Type Driver Log")) {
										driverStatus = ft.val;
									}
									if (ft.name.equals("Origin")) {
										logOrigin = ft.val;
									}
								}

								// Picks the name used in the rejection message to match the active
								// subscription.
								String ELD = "ELD";

								if(appUtil.isAOBRDSubscription()){
									ELD = "AOBRD";
								}

                                // For an automatic Driving log, moving its time past the first
                                // Driving telemetry after the new time is refused; for other logs,
                                // when the log before the new time is an automatic Driving log,
                                // moving earlier than the first Ignition Off or On Duty telemetry
                                // after its start is refused.
                                if (logOrigin.equals("Auto") && driverStatus.equals("Driving")) {
                                    CommonData cd = new CommonData(context);
									String date = cd.getTelemetryAfterDate(value, "'Driving'", "ASC");

									if (date != null && !date.equals("")) {
										DateTime afterTelemetryTime = new DateTime(date);
										if (driverLogTime.isAfter(afterTelemetryTime)) {
											result = false;
											appUtil.showToastMessage("Decreaseing the Driving Time created by the "+ELD+" can not be reduced.", 1);
										}
									}
                                } else {
                                    CommonData cd = new CommonData(context);
                                    Map<String, String> logData = cd.getDriverLogTypeBeforeDate(value);
                                    String logType = logData.get("LogType");
                                    String origin = logData.get("Origin");
                                    String date = logData.get("StartDate");

                                    if (origin.equals("Auto") && logType.equals("Driving")) {
										String date1 = cd.getTelemetryAfterDate(date, "'Ignition Off', 'On Duty'", "ASC");

										if (date1 != null && !date1.equals("")) {
											DateTime afterTelemetryTime = new DateTime(date1);
											if (driverLogTime.isBefore(afterTelemetryTime)) {
												result = false;
												appUtil.showToastMessage("Decreaseing the Driving Time created by the "+ELD+" can not be reduced.", 1);
											}
										}
                                    }
                                }
                            }

							// When a driving-time check fails, result stays false and obj.val
							// is put back to the value stored before this edit.
							if(result) {

                                // Load keeps the display text as typed; other activities convert
                                // it to UTC first. Both are then parsed and reprinted with the
                                // same default zone, so only the format changes, e.g. "05-Mar-2021
                                // 3:04:05 PM" becomes "2021-03-05T15:04:05.000Z".
                                if (activity.equals("Load")) {
                                    obj.val = txtVal.getText().toString();
                                } else {
                                    obj.val = timeConvLocalToUtc(txtVal.getText().toString());
                                }

                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);

                                Date d = Calendar.getInstance(Locale.US).getTime();
                                try {
                                    d = sdf.parse(obj.val);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                obj.val = sdf1.format(d);
                            } else {
                                obj.val = previousVal;
                            }

						}else if(getValue.equals("NUMBER")){
                            // Non-zero numbers keep one decimal, e.g. 12.34 becomes "12.3", and
                            // the two offset fields keep six, e.g. -0.5 becomes "-0.500000"; US
                            // symbols always give a dot as separator. Zero, empty or unparsable
                            // text stores "0.0".
                            try {

                                double d = Double.parseDouble(txtVal.getText().toString());
                                    if(d != 0) {
                                        if(obj.name.equals("Odometer Offset") || obj.name.equals("Offset Ratio")) {
                                            DecimalFormat df3 = new DecimalFormat("0.000000;-0.000000", DecimalFormatSymbols.getInstance(Locale.US));
                                            obj.val = df3.format(d);
                                        } else {
                                            DecimalFormat df3 = new DecimalFormat("0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.US));
                                            obj.val = df3.format(d);
                                        }
                                    }
                                    else
                                        obj.val = "0.0";
                            } catch(Exception e) {
                                obj.val = "0.0";
                            }

                        }else{
							// Plain text, memo and date values land here; a State value is
							// replaced by what getStateAbbreviation returns whenever that result
							// is not empty.
							obj.val = txtVal.getText().toString();

                            if (obj.name.equals("State")){
                                String fullStateVal = new CommonData(context).getStateAbbreviation(obj.val);

                                if (!fullStateVal.equals("")) {
                                    obj.val = fullStateVal;
                                }
                            }

                            // State, Country, empty and already-known values are not added; any
                            // other value is appended to the history and written back under the
                            // field name, so it is offered as a suggestion next time.
                            if((obj.name.equals("State") || obj.name.equals("Country"))
                                    || obj.val.equals("") || mArrayList.contains(obj.val)){

                            }else {
                                mArrayList.add(obj.val);
                                // Storing MyArrayList to SharedPref
                                SharedPrefUtil.writeObject(context, obj.name, mArrayList);
                            }

							// Date-only values get the current UTC time of day appended, e.g.
							// "05-Mar-2021, 3:04:05 PM", which is why the date editor cuts stored
							// values at the comma.
							if(getValue.equals("DATE")) {
                                TimeZone gmtZone = TimeZone.getTimeZone("UTC");

                                Calendar time = Calendar.getInstance( gmtZone );

                                DateFormat formatter = new SimpleDateFormat("h:mm:ss aa", Locale.US);
                                formatter.setTimeZone(gmtZone);

                                String currentTime = formatter.format(time.getTime());

                                obj.val = obj.val + ", " + currentTime;
                            }
                        }

						// obj is the same object already held in the list, so this keeps the list
						// consistent before it is handed to the host.
						fields.set(Integer.parseInt(index), obj);
						
						// The order of these checks matters: an IFTA edit opened from an expense
						// goes to the expense-specific callback, and the other IFTA and expense
						// cases reuse fieldBackClcik with differing list item arguments.
						if (ReturnActivity !=null
								&& ReturnActivity.equals("Expense")
								&& activity.equals("IFTA")) {

							click.fieldBackClcikExpenseIFTA(activity, uuid,
									fields, fieldsmultimedia, VehicleUUID,
									linkuuid, ReturnActivity, index, exttype,
									listitem, insUuid,ReturnActivity,LicensePlate, action);

						} else if (activity.equals("IFTA")) {

							click.fieldBackClcik(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, index, exttype, listitem, insUuid,
									ReturnActivity, LicensePlate, action);

						} else if (activity.equals("Expense")
								&& ReturnActivity != null
								&& ReturnActivity.equals("IFTA")) {

							click.fieldBackClcik(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, index, exttype, linkuuid, insUuid,
									ReturnActivity, LicensePlate, action);

						} else if (activity.equals("Expense")
                                && ((ReturnActivity == null) || (ReturnActivity
                                .equals("")) || ReturnActivity.equals("ExpenseIFTA"))) {

                            try {

                                // The target IFTA record is linkuuid when one was passed;
                                // otherwise it is read from the expense's links column.
                                IDDLDbAdapter db = IDDLDbAdapter.getInstance(context);
                                String linkId = "";

                                if (linkuuid != null && !linkuuid.equals("")) {
                                    linkId = linkuuid;
								} else {
									Cursor cur = db.rawQuery("SELECT links FROM Expense WHERE deleted != 1 AND uuid = ?", new String[]{uuid});
									cur.moveToFirst();
									linkId = new Common().getExpenseOrIftaUuidFromLink(cur);
									cur.close();
								}

                                if (!linkId.equals("")) {
									String val =  obj.val;
                                    String[] fVal = val.split(" ");

									// A value with a unit is rewritten as a unit-first array
									// string, e.g. "50.0 Gal" becomes ["Gal",50.0]; a value
									// without a space is stored unchanged. The record is marked
									// unsynced, and any failure is only printed, so the callback
									// below still runs.
									if (fVal.length > 1) {
										val = "[\""+fVal[fVal.length-1]+"\","+fVal[0]+"]";
                                    } else {
                                        val =   obj.val;
                                    }

									// single quotes are doubled so the values stay inside the SQL literals
									db.execSQL("UPDATE IFTA SET Fuel = '" + val.replace("'", "''") + "', synced = '0' WHERE uuid = '" + linkId.replace("'", "''") + "'");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

							click.fieldBackClcik(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, index, exttype, linkuuid, insUuid,
									ReturnActivity, LicensePlate, action);

						}else if (appUtil.getSetting(context, "vehiclePopUp","").equals("true")) {
							fClicker.getVehiclePopUpDialog(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action);
						} else {
							click.fieldBackClcik(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, index, exttype, "", insUuid,
									ReturnActivity, LicensePlate, action);

						}
						// The keyboard is hidden on the host window before the dialog is
						// dismissed, so it does not stay open over the host screen.
						getActivity().getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						getDialog().dismiss();
					}

				}
			}
			});


        // Not every layout need have a clear button, so the lookup is checked; emptying the box
        // fires the shared watcher, which hides the button again.
        if( view.findViewById(R.id.btnClearTextBox) != null) {

            final Button removetextbtn = (Button) view
                    .findViewById(R.id.btnClearTextBox);
            removetextbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    EditText obitem = (EditText) view
                            .findViewById(R.id.textattribute);
                    obitem.setText("");

                }
            });
        }

		// Shown only for editable text, memo or number editors; date editors asked for the
		// keyboard to stay hidden, and the unit editor already set the host window.
		if (isTextData && !action.equals("view")) {
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		return view;
	}

    /**
     * Parses display text in "dd-MMM-yyyy h:mm:ss aa", moves it by the configured zone's offset
     * and prints it back in the same pattern; with a zone at UTC+2, "3:04:05 PM" becomes "1:04:05
     * PM". Any parse or zone failure returns "", which callers must handle.
     */
    @SuppressWarnings("deprecation")
    private String timeConvLocalToUtc(String jsonTime) {

        try {
            org.joda.time.format.DateTimeFormatter isoDateFormat = DateTimeFormat.forPattern("dd-MMM-yyyy h:mm:ss aa").withLocale(Locale.US);

            jsonTime = isoDateFormat.print(DateTimeZone.forID(timeZone).convertLocalToUTC(isoDateFormat.parseDateTime(jsonTime).getMillis(), false));
        } catch (Exception e) {
            jsonTime = "";
            e.printStackTrace();
        }
        return jsonTime;
    }

    /**
     * Neither formatter sets a zone, so no shift is applied and the wall time in the ISO string is
     * reprinted: "2021-03-05T15:04:05.000Z" gives "05-03-21 3:04 PM" for the short pattern and
     * "05-Mar-2021 3:04:05 PM" for any other pattern string. An unparsable input formats the
     * current time.
     */
    @SuppressLint("SimpleDateFormat")
    public String convertGMTtoLocal(String isoDate, String format) {

        String formattedDate = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy h:mm aa", Locale.US);
        SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);

        Date d = Calendar.getInstance(Locale.US).getTime();

        try {

            d = sdf.parse(isoDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (format.equals("dd-MM-yy h:mm aa")) {
            formattedDate = formatter.format(d);
        } else {
            formattedDate = formatter1.format(d);
        }

        return formattedDate;

    }

    /**
     * Groups thousands and forces two decimals with no leading zero, e.g. 1234.5 becomes
     * "1,234.50" and 0.5 becomes ".50".
     */
    private String priceWithDecimal (Double price) {
        DecimalFormat formatter = new DecimalFormat("###,###,###.00");
        return formatter.format(price);
    }

    /**
     * Each start adds to the shared visibility counter and each stop takes one away, so the count
     * goes up by one while this dialog is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart ", "called");
        GlobalData.appvisibility++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("onstop", "called");
        GlobalData.appvisibility--;
    }

    /**
     * Filters the suggestion list on every keystroke with the same sources as onCreateView: fixed
     * State and Country lists, or the saved history for other field names.
     */
    private class TextChangeListener implements TextWatcher
    {
        public void onTextChanged(CharSequence s, int start, int before,int count)
        {
            if(obj.name.equals("State") || obj.name.equals("Country"))
            {
                String[] suggestStringList;
                if(obj.name.equals("State")) {
                    suggestStringList = getResources().getStringArray(R.array.jurisdiction_values);
                }
                else {
                    suggestStringList = new String[]{"USA", "Canada", "Mexico", "Australia"};
                }
                // Creates the adapter only if onCreateView did not, so the list set up there is
                // kept and filtered rather than replaced.
                if(myAdapter == null) {
                    myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, suggestStringList);
                    suggestionListView.setAdapter(myAdapter);
                }
                if(s.equals(""))
                {
                    myAdapter.notifyDataSetChanged();
                }
                else
                {
                    // ArrayAdapter's filter runs asynchronously and narrows the visible items to
                    // those matching the typed text.
                    myAdapter.getFilter().filter(s);
                }
            }
            else {
                //get arraylist from shared preference and load listview
                ArrayList<String> mArrayList = (ArrayList<String>) SharedPrefUtil.readObject(context, obj.name);

                // With no saved history for this field there is nothing to filter, so the list is
                // left as it is.
                if (mArrayList != null) {
                    if (mArrayList.size() > 0) {
                        if(myAdapter == null) {
                            myAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, mArrayList);
                            suggestionListView.setAdapter(myAdapter);
                        }
                        if (s.equals("")) {
                            myAdapter.notifyDataSetChanged();
                        } else {
                            myAdapter.getFilter().filter(s);
                        }
                    }
                }
            }
        }
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
    }
}
