/*
 * Shows a tappable list of North American time zones, each labelled with its current UTC offset,
 * and writes the chosen zone's abbreviation back into one field of a form. onCreateView reads the
 * form's field list and routing values from the fragment arguments, builds the labels through
 * isStandardOffset and getOffsetHours, and inflates one row per label. A row tap edits the
 * selected Field in place and hands the whole field list, plus the routing values, to the host
 * activity through the listener captured in onAttach, so onAttach must run before any tap.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SelectTimeZoneFragment extends Common {
	
	/**
	 * Host activity seen as a FieldListener; it stays null when the host does not implement that
	 * interface, because the failed cast in onAttach is swallowed.
	 */
	FieldFragment.FieldListener click;
	/**
	 * The Field being edited; it is the same object held at fields[index], so setting its val
	 * changes that list entry as well.
	 */
	Field obj;
	
	ArrayList<String> zoneList = new ArrayList<String>();
	int year, month, day, hour, minute;
	DatePicker dpResult;
	TimePicker tpResult;
	
	String attvalue,uuid,attname, action,index,DateTimeFormate , getValue, pickdate,picktime;
	EditText txtVal;
	Button btnChangeDate;
	InputMethodManager imm;
	EditText tvDisplayDate;
	String activity = "";
	String ReturnActivity = "";
	String linkuuid = "";
	String id = "";
	String listitem;
	String exttype = "";
	private ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	View view = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			click = (FieldFragment.FieldListener) activity;
		} catch (Exception e) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.selecttimezone, container, false);

		Bundle extras = getArguments();
		listitem = extras.getString("LISTITEM");
		exttype = extras.getString("exttype");
		index=extras.getString("Index");
		fields = extras.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = extras.getParcelableArrayList("FIELDS-KEYS-MULTI");
		// The "Index" argument arrives as a string and must parse as an int within the bounds of
		// the field list; a missing or non-numeric value throws here.
		obj = fields.get(Integer.parseInt(index));
		getValue = obj.type;
		attname = obj.name;
		attvalue = obj.val;
		uuid = extras.getString("uuid");
		// The "action" argument must be present, since toString is called on it directly.
		action = extras.getString("action").toString();
		activity = extras.getString("activity");
		linkuuid = extras.getString("LINK-UUID");
		ReturnActivity = extras.getString("LINK-Activity");
		VehicleUUID = extras.getStringArrayList("VEHICLE-UUID");
		
		zoneList.clear();
		
		
		// Each zone gets standard or daylight wording according to isStandardOffset, while the
		// number comes from getOffsetHours at the current instant, so the labels reflect the
		// moment the screen is opened.
		if(isStandardOffset("America/Anchorage"))
		{
			zoneList.add("Alaska Standard Time (AKST) = UTC "+getOffsetHours("America/Anchorage"));
		}
		else
		{
			zoneList.add("Alaska Daylight Time (AKDT) = UTC "+getOffsetHours("America/Anchorage"));
		}
		
		if(isStandardOffset("America/Chicago"))
		{
			zoneList.add("Central Standard Time (CST) = UTC "+getOffsetHours("America/Chicago"));
		}
		else
		{
			zoneList.add("Central Daylight Time (CDT) = UTC "+getOffsetHours("America/Chicago"));
		}
		
		if(isStandardOffset("America/New_York"))
		{
			zoneList.add("Eastern Standard Time (EST) = UTC "+getOffsetHours("America/New_York"));
		}
		else
		{
			zoneList.add("Eastern Daylight Time (EDT) = UTC "+getOffsetHours("America/New_York"));
		}
		
		if(isStandardOffset("Pacific/Honolulu"))
		{
			zoneList.add("Hawaii-Aleutian Standard Time (HST) = UTC "+getOffsetHours("Pacific/Honolulu"));
		}
		else
		{
			zoneList.add("Hawaii-Aleutian Daylight Time (HDT) = UTC "+getOffsetHours("Pacific/Honolulu"));
		}
		
		if(isStandardOffset("America/Denver"))
		{
			zoneList.add("Mountain Standard Time (MST) = UTC "+getOffsetHours("America/Denver"));
		}
		else
		{
			zoneList.add("Mountain Daylight Time (MDT) = UTC "+getOffsetHours("America/Denver"));
		}
		
		if(isStandardOffset("America/Los_Angeles"))
		{
			zoneList.add("Pacific Standard Time (PST) = UTC "+getOffsetHours("America/Los_Angeles"));
		}
		else
		{
			zoneList.add("Pacific Daylight Time (PDT) = UTC "+getOffsetHours("America/Los_Angeles"));
		}
		
		if(isStandardOffset("America/Halifax"))
		{
			zoneList.add("Atlantic Standard Time (AST) = UTC "+getOffsetHours("America/Halifax"));
		}
		else
		{
			zoneList.add("Atlantic Daylight Time (ADT) = UTC "+getOffsetHours("America/Halifax"));
		}
		
		if(isStandardOffset("America/St_Johns"))
		{
			zoneList.add("Newfoundland Standard Time (NST) = UTC "+getOffsetHours("America/St_Johns"));
		}
		else
		{
			zoneList.add("Newfoundland Daylight Time (NDT) = UTC "+getOffsetHours("America/St_Johns"));
		}
		
		if(isStandardOffset("America/Miquelon"))
		{
			zoneList.add("Pierre & Miquelon Standard Time (PMST) = UTC "+getOffsetHours("America/Miquelon"));
		}
		else
		{
			zoneList.add("Pierre & Miquelon Daylight Time (PMDT) = UTC "+getOffsetHours("America/Miquelon"));
		}
		
		// These four are always labelled as standard time with no check, and their offsets are
		// read the same way as the others.
		zoneList.add("Mountain Standard Time (MST No DST) = UTC "+getOffsetHours("America/Dawson_Creek"));
		zoneList.add("Central Standard Time (CST No DST) = UTC "+getOffsetHours("America/Regina"));
		zoneList.add("Eastern Standard Time (EST No DST) = UTC "+getOffsetHours("America/Resolute"));
		zoneList.add("Atlantic Standard Time (AST No DST) = UTC "+getOffsetHours("America/Blanc-Sablon"));
		
		TableLayout tl = (TableLayout) view.findViewById(R.id.dynamiczonfields);
		tl.removeAllViews();
		
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(int i = 0; i < zoneList.size(); i++)
		{
			View v = vi.inflate(R.layout.dynamicgenrallist, null);
			LinearLayout genralfields = (LinearLayout) v.findViewById(R.id.genralfields);
			ImageView ex_palm = (ImageView) v.findViewById(R.id.palm);
			ImageView tick = (ImageView) v.findViewById(R.id.tickimage);
			ex_palm.setVisibility(View.GONE);
			tick.setVisibility(View.GONE);
			
			TextView maintiltle = (TextView) v.findViewById(R.id.maintitle);
			maintiltle.setText(zoneList.get(i));
			
			genralfields.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Store the abbreviation between the parentheses as the field value
					TextView maintiltle = (TextView) v.findViewById(R.id.maintitle);
					String selected = maintiltle.getText().toString();
					// Example: "Eastern Standard Time (EST) = UTC -5:00 hrs" yields "EST", and
					// "Mountain Standard Time (MST No DST) = UTC ..." yields "MST No DST".
					selected = selected.substring(selected.indexOf("(")+1,selected.indexOf(")"));
					obj.val = selected;
					fields.set(Integer.parseInt(index), obj);
					
					// Returns control to the host with the updated field list and the routing
					// values taken from the arguments; the empty strings fill listener slots this
					// screen leaves blank.
					click.fieldBackClcik(activity,uuid, fields, fieldsmultimedia, VehicleUUID,linkuuid, ReturnActivity,"",exttype,"","","","",action);
					}
			});
			tl.addView(v);
		}
		
		return view;
	}
	
	@SuppressLint("NewApi")
	private String getOffsetHours(String timeZoneString)
	{
		String timeZone = "";
		try {
			DateTime now = new DateTime();
			
			 // Offset in milliseconds for the zone at this instant, so daylight saving is
			 // included; an unknown zone ID throws, which the catch below turns into an empty
			 // offset and a result of " hrs".
			 long offsetInMilliseconds = DateTimeZone.forID(timeZoneString).getOffset(now);
			 long offsetInSeconds = offsetInMilliseconds / 1000;
			 long minutes = TimeUnit.SECONDS.toMinutes(offsetInSeconds);
			 // Integer division truncates toward zero, so hours keep the sign and the minute
			 // remainder is made positive: Newfoundland at -12,600,000 ms gives -210 minutes, -3
			 // hours and a remainder of 30, printed as "-3:30".
			 long offsetHrs = minutes/60;
			 long offsetMin =  Math.abs(minutes%60);
			 
			 // Positive hours get an explicit "+", negative ones are rebuilt as "-" plus the
			 // digits after the minus sign, and zero prints as "0".
			 if(offsetHrs>0)
				 timeZone = "+"+String.valueOf(offsetHrs); 
			 else if (offsetHrs<0)
				 timeZone = "-"+String.valueOf(offsetHrs).substring(1);
			 else
				 timeZone = String.valueOf(offsetHrs); 

			 // Pads minutes to two digits; New York at -18,000,000 ms gives -300 minutes, -5 hours
			 // and remainder 0, so the result is "-5:00 hrs".
			 if(offsetMin<10) 
					timeZone+=":0"+minutes%60;
			 else timeZone+=":"+offsetMin; 
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return timeZone + " hrs";
	}
}
