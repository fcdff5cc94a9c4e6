package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.blackbox.BlackBoxValues;
import java.util.ArrayList;

public class LogEntryFragment extends Common
{
	TextView eqpHead;
	ArrayList<Field> fields = new ArrayList<Field>();
	FieldClickInterface click;
	FieldFragment.FieldListener fieldListener;
	MultimediaFragmentTablet.MultimediaListener mclick;
	NewAttributeFragment.NewAttributeListener boolClick;
	String activity = "";

	private boolean ifexttype;

	TabClick tabClick;
	EntryFragment.OnEntrySelectedListener entrySelectedListener;
	CheckListFragment.CheckListListener checkListListener;
	DashBoardFragment.OnDashBoardClick dashBoardClick;
	BlackBoxValues blackBoxValues;
	boolean isEnabled = false;

	/**
	 * Method responsible for changing the UI depending on whether the user is inspecting or not
	 * 
	 * @param v - currentView of the Main Layout 
	 */
	@SuppressLint("NewApi")
	protected void changeEquipment(final View v)
	{
		// The read-only inspection look applies only in the "IDDLInspection" activity when the
		// Type field is not "Failed"; otherwise the view is left as it is.
		if(activity.equals("IDDLInspection") && !insType().equals("Failed"))
		{
			v.setBackgroundColor(Color.GRAY);
			v.findViewById(R.id.midntodotitleview).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.endodotitleview).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.sticky).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.recordheadtitle).setBackgroundResource(R.drawable.roundedborderltgrey);
			v.findViewById(R.id.addnewfieldview).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.addnewmultimediaview).setBackgroundColor(Color.LTGRAY);
			
			v.findViewById(R.id.save).setEnabled(false);
			v.findViewById(R.id.save).setVisibility(View.GONE);
			
			// The edit button is shown only when this setting is exactly "1"; a missing setting
			// defaults to "" and leaves the button as it is.
			if(getSetting("setting_Require_Inspection_Pass", "").equals("1"))
			{
				v.findViewById(R.id.edtButton).setEnabled(true);
				v.findViewById(R.id.edtButton).setVisibility(View.VISIBLE);
			}
			v.findViewById(R.id.plusbtn).setEnabled(false);
			
			v.findViewById(R.id.midnightodometer).setEnabled(false);
			v.findViewById(R.id.endodometer).setEnabled(false);
			v.findViewById(R.id.sticky).setEnabled(false);
			
			v.findViewById(R.id.multimedia).setEnabled(false);
			eqpHead.setBackgroundColor(Color.GRAY);
			
			// Both flags are cleared before the field views are rebuilt below.
			isEnabled = false;
			ifexttype = false;
			v.findViewById(R.id.inspectionHelpFrame).setVisibility(View.VISIBLE);
			createFieldView();
			createMultimediaFieldView();
			if(activity.equals("IDDLInspection"))
			createVehicleField();
		}
	}

	/**
	 * @return the Insepction type
	 */
	private String insType()
	{
		if(activity.equals("IDDLInspection"))
		{
			// The first field named "Type" wins; with no such field the result is "", which does
			// not equal "Failed".
			for(Field f: fields)
			{
				if(f.getName().equals("Type"))
					return f.getVal();
			}
		}
		return "";
	}
	@Override
	public void onStart()
	{
		super.onStart();

		// Runs on every start, so any field list kept from an earlier start is replaced by the
		// "FIELDS-KEYS" argument; insType() and the field views read this list.
		fields = getArguments().getParcelableArrayList("FIELDS-KEYS");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Every cast must succeed, so the host activity has to implement all of these listener
		// interfaces.
		try
		{
			click = (FieldClickInterface) activity;
			mclick = (MultimediaFragmentTablet.MultimediaListener) activity;
			boolClick = (NewAttributeFragment.NewAttributeListener) activity;
			fieldListener = (FieldFragment.FieldListener) activity;
			tabClick = (TabClick) activity;
			entrySelectedListener = (EntryFragment.OnEntrySelectedListener) activity;
			checkListListener = (CheckListFragment.CheckListListener) activity;
			dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
			blackBoxValues = BlackBoxValues.INSTANCE;
		}
		catch (ClassCastException e)
		{
			// Whichever cast fails, the rethrown exception carries this same message.
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
