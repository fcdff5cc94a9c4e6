/*
 * Lets the user name a new attribute and pick one of many data kinds, with each click handler
 * adding a Field of matching type and extended type to the fields list. onCreate copies state from
 * the launching intent and fixes the screen to portrait. Every handler reads the attribute text
 * the same way, shows the alert when it is empty, and otherwise passes a fixed type pair to
 * createAttribute. Only the empty case is refused here; names are not checked for characters or
 * duplicates.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;

import java.util.ArrayList;

public class NewAttributeActivity extends CommonActivity {
	/**
	 * Receives each new attribute built by createAttribute.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	String attval;
	Activity context;
	String uuid;
	String action;
	String activity = "";
	String exttype;
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String LicensePlate = "", act = "";
	String insUuid = "";
	String ReturnActivity = "";
	String linkuuid = "";
	public String index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newattribute);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent i = getIntent();
		fields = i.getParcelableArrayListExtra("FIELDS-KEYS");
		fieldsmultimedia = i.getParcelableArrayListExtra("FIELDS-KEYS-MULTI");
		// uuid and action are read by calling toString on the extra, so the intent must carry
		// both.
		uuid = i.getExtras().get("uuid").toString();
		action = i.getExtras().get("action").toString();
		activity = i.getStringExtra("activity");
		exttype = i.getStringExtra("exttype");
		linkuuid = i.getStringExtra("LINK-UUID");
		ReturnActivity = i.getStringExtra("LINK-Activity");
		VehicleUUID = i.getStringArrayListExtra("VEHICLE-UUID");

		// The intent must carry an "activity" string because equals is called on it; only the
		// inspection-failure flow reads the inspection uuid, plate and act extras, and other flows
		// keep them empty.
		if (activity.equals("IDDLInspectionFailure")) {
			insUuid = i.getStringExtra("INS-UUID");
			LicensePlate = i.getStringExtra("LICENSE-PLATE");
			act = i.getStringExtra("act");
		}
	}

	public void textEntry(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		// Only the exact empty string is refused, so a name made of spaces is accepted.
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("STRING", "Text");
		}
	}

	public void Name(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("STRING", "Name");
		}
	}

	public void getEmail(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("STRING", "Email");
		}
	}

	public void getWeb(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("STRING", "Text");
		}
	}

	public void getTelephone(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("STRING", "Telephone");
		}
	}

	public void getNumber(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			// Produces the same NUMBER and Integer pair as getInteger.
			createAttribute("NUMBER", "Integer");
		}
	}

	public void getDateTime(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("DATE", "Date and time");
		}
	}

	public void getDate(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("DATE", "Date");
		}
	}

	public void getInteger(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("NUMBER", "Integer");
		}
	}

	public void getMony(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			// Money, distance, weight and quantity share the ARRAY type and differ only in
			// extended type.
			createAttribute("ARRAY", "Money");
		}
	}

	public void getDistance(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("ARRAY", "Distance");
		}
	}

	public void getWieght(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("ARRAY", "Weight");
		}
	}

	public void getQuantity(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("ARRAY", "Quantity");
		}
	}

	public void getBoolean(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("NUMBER", "Boolean");
		}
	}

	public void getMemo(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttribute("MEMO", "Memo");
		}
	}

	/**
	 * Adds to fields rather than fieldsmultimedia, using the five-argument Field constructor;
	 * attval must already hold the typed name.
	 */
	public void createAttribute(String name, String exttype) {
		Field field = new Field(attval, name, exttype, " ", "1");
		fields.add(field);
	}

	public void getLocationActivity(View view) {
		EditText audioEditText = (EditText) findViewById(R.id.attributelevel);
		attval = audioEditText.getText().toString();
		if (attval.equals("")) {
			showAlert();
		} else {
			createAttributeLocation("STRING", "Location");
		}
	}

	public void createAttributeLocation(String name, String exttype) {
		// The fourth argument comes from the stored "Location" setting, with "" passed as its
		// fallback.
		Field field = new Field(attval, name, exttype, getSetting("Location", ""), "1");
	}

	public void onBackClick(View view) {
		// Closes the screen without setting a result.
		finish();
	}

	/**
	 * Empty, so the system back key does nothing and leaving goes only through onBackClick.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Exceptions while building or showing the alert are printed and swallowed, so the click
	 * handlers never throw from here.
	 */
	private void showAlert() {
		try {
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
			builder.setTitle("").setMessage("Please select an attribute name that has not been already used");
			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
