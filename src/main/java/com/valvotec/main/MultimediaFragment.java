/*
 * Shows a form where the user types an attribute name and picks a picture or a signature, then
 * hands a new multimedia Field plus the screen's whole state to the host activity. onAttach
 * requires the host to implement both listener interfaces. onCreateView copies state from the
 * fragment arguments and wires three buttons. Both add buttons apply one rule set: reject empty
 * text, reject names outside the allowed pattern, reject names already in fieldsmultimedia
 * ignoring case, then append the field and report its position. The back button returns the state
 * unchanged through the field listener.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.Common;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.ToastUtil;

import java.util.ArrayList;

public class MultimediaFragment extends Common {
	ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	String index;

	EditText editText;
	String attval;

	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String LicensePlate = "",act = "";
	String uuid = "";
	String insUuid = "";
	String action = "";
	String activity = "";
	String exttype = "";
	FieldFragment.FieldListener fieldListener;
	String ReturnActivity = "";
	String linkuuid = "";
	
	MultimediaFragmentTablet.MultimediaListener click;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Both casts run in one try, so a host missing either interface gets the same
			// ClassCastException and the fragment never attaches.
			click = (MultimediaFragmentTablet.MultimediaListener) activity;
			fieldListener = (FieldFragment.FieldListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	View view = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.newmultimediaoption, parent, false);
		editText = (EditText) view.findViewById(R.id.attributelevel);
		// Without arguments the lists stay empty and the strings keep their empty defaults.
		Bundle b = getArguments();
		if (b != null) {
			fields = b.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
			uuid = b.getString("uuid");
			action = b.getString("action");
			activity = b.getString("activity");
			exttype = b.getString("exttype");
			linkuuid = b.getString("LINK-UUID");
			VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
			ReturnActivity = b.getString("LINK-Activity");
			
			// The arguments must carry an "activity" string because equals is called on it
			// directly; only the inspection-failure flow also reads the inspection uuid, plate and
			// act values.
			if(activity.equals("IDDLInspectionFailure")){
				insUuid = b.getString("INS-UUID");
				LicensePlate = b.getString("LICENSE-PLATE");
				act = b.getString("act");
			}
		}
		Button backbutton = (Button) view.findViewById(R.id.backbuttons);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Hands the screen's state back unchanged so the host can rebuild the previous
				// screen; no field is added on this path.
				fieldListener.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, ReturnActivity, LicensePlate, action);
			}
		});
		
		view.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				attval = editText.getText().toString();
				if (attval.equals("")) {
					CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
					builder.setTitle("").setMessage("Please select an attribute name that has not been already used");
					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					// changes for alphanumeric validation
					if (!TextUtils.isEmpty(attval) && !attval.matches("^[\\da-zA-Z_-][\\da-zA-Z _-]*$")) {
						ToastUtil.ToastShort(getActivity(), "File name can't contain special characters.");
						return;
					}else{
						// Case-insensitive duplicate check: with an existing "Photo", typing
						// "photo" shows the alert and stops before anything is added.
						for (Field field : fieldsmultimedia) {
							if (field.name.equalsIgnoreCase(attval)) {
								CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
								builder.setTitle("").setMessage("Please select an attribute name that has not been already used");
								builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
								return;
							}
						}
						
							Field field = new Field(attval, "",exttype, " ","1",0L,"image/jpg");
						
						fieldsmultimedia.add(field);
						// The index argument is the position of the field just appended; with two
						// entries before the click the list holds three and "2" is sent.
						click.getPgotoFragment(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity,(fieldsmultimedia.size()-1)+"",exttype,"",insUuid,act,LicensePlate,action,"1");
					}
				}
			}
		});
		
		
		view.findViewById(R.id.signature).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Qualified with MultimediaFragment.this because the click parameter named view
				// hides the inflated layout field.
				EditText audioEditText = (EditText) MultimediaFragment.this.view.findViewById(R.id.attributelevel);
				attval = audioEditText.getText().toString();
				if (attval.equals("")) {
					CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
					builder.setTitle("").setMessage("Please select an attribute name that has not been already used");
					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					// Changes for alphenumeric validation
					if (!TextUtils.isEmpty(attval) && !attval.matches("^[\\da-zA-Z_-][\\da-zA-Z _-]*$")) {
						ToastUtil.ToastShort(getActivity(), "File name can't contain special characters.");
						return;
					}else{
						for (Field field : fieldsmultimedia) {
							if (field.name.equalsIgnoreCase(attval)) {
								CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
								builder.setTitle("").setMessage("Please select an attribute name that has not been already used");
								builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
								return;
							}
						}
						// attval has already been set by this handler, and createAttribute reads
						// it from the field.
						createAttribute("SIGNATURE","Sig");
					}
				}
			}
		});

		return view;
	}
	/**
	 * Appends a field built from attval with the given type and extended type, then reports its
	 * index through getSignature; attval must be set before the call.
	 */
	public void createAttribute(String name, String exttype) {
		Field field = new Field(attval, name,exttype, " ","1",0L,"image/jpg");
		fieldsmultimedia.add(field);
		click.getSignature(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity,(fieldsmultimedia.size()-1)+"",field.getExtendedtype(),"",insUuid,act,LicensePlate,action,"1");
	}
}
