/*
 * Shows a single text entry screen that edits one value of a field list passed in through the
 * fragment arguments, then hands the updated list back to the host activity. onAttach takes the
 * host as both listener types. onCreateView unpacks the arguments and wires the back button. That
 * button's click writes the typed text into the list and picks which listener receives it.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;

public class ActivityFieldFragment extends Common {

	EditText txtVal;
	Button btnChangeDate;
	View view = null;
	DatePicker dpResult;
	TimePicker tpResult;
	String pickdate, picktime;
	EditText tvDisplayDate;
	String index;
	String getValue, attname, attvalue;
	String listitem;
	String activity = "";
	String uuid;
	String action;
	String LicensePlate = "";
	String act = "";
	String insUuid = "";
	String exttype = "";
	String ReturnActivity = "";
	String linkuuid = "";
	Field obj;
	private ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();

	// vehiclePopUpDialog
	VehiclePopupFragment.FieldClicker fClicker;

	FieldFragment.FieldListener click;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both listener interfaces, or these casts throw
		// ClassCastException during attach.
		click = (FieldFragment.FieldListener) activity;
		fClicker = (VehiclePopupFragment.FieldClicker) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activityfield, container, false);
		Bundle bundle = this.getArguments();
		
		listitem = bundle.getString("LISTITEM");
		exttype = bundle.getString("exttype");
		fields = bundle.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = bundle.getString("uuid");
		action = bundle.getString("action");
		activity = bundle.getString("activity");
		linkuuid = bundle.getString("LINK-UUID");
		ReturnActivity = bundle.getString("LINK-Activity");
		VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");
		
		// Only the inspection failure flow reads these three extra keys. For any other activity
		// name, insUuid and LicensePlate keep their empty string values and are still passed to
		// the listeners below.
		if(activity.equals("IDDLInspectionFailure")){
			insUuid = bundle.getString("INS-UUID");
			LicensePlate = bundle.getString("LICENSE-PLATE");
			act = bundle.getString("act");
		}
		
		view.findViewById(R.id.bacfromactivity).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText txtText = (EditText) view.findViewById(R.id.texfield);
				Field obj = new Field();
				
				// The typed text goes into the fourth entry for the "Activity" flow and into the
				// first entry otherwise. The list must therefore hold at least four entries, or at
				// least one, or get throws IndexOutOfBoundsException.
				if (activity.equals("Activity")) {

					obj = fields.get(3);
					obj.val = txtText.getText().toString();
					fields.set(3, obj);
				} else {
					obj = fields.get(0);
					obj.val = txtText.getText().toString();
					fields.set(0, obj);
				}

				// listitem is compared with the string "true". Any other value, such as "false",
				// sends the result to the field listener instead of the vehicle popup.
				if (listitem.equals("true")) {

					fClicker.getVehiclePopUpDialog(activity, uuid, fields,
							fieldsmultimedia, VehicleUUID, linkuuid,
							ReturnActivity, index, exttype, "",insUuid,ReturnActivity,LicensePlate,action);
				} else {

					click.fieldBackClcik(activity, uuid, fields,
							fieldsmultimedia, VehicleUUID, linkuuid,
							ReturnActivity, index, exttype, "",insUuid,ReturnActivity,LicensePlate,action);
				}
			}
		});

		
		

		return view;
	}

	
}
