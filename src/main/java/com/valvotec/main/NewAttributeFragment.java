/*
 * Lets the user name a new attribute and pick its type, then hands the enlarged field list back to
 * the host activity. onAttach casts the host to three callback interfaces. onCreateView loads the
 * field lists and context strings from the arguments and gives each type row its own click
 * handler. Each handler reads the name box and either shows an alert for an empty name or calls
 * createAttribute. createAttribute rejects a name already in fields, ignoring case; otherwise it
 * appends a new Field and routes to the location, boolean or general field callback with the new
 * field's index.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvotec.util.Common;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;

import java.util.ArrayList;

/**
 * The instance state is filled in onCreateView and read by createAttribute, so createAttribute can
 * only run after the view has been created.
 */
public class NewAttributeFragment extends Common {

	/**
	 * These default to empty strings. When activity is not "IDDLInspectionFailure", insUuid,
	 * LicensePlate and act stay "" instead of null when they are forwarded to the callbacks.
	 */
	String activity = "", LicensePlate = "", act = "", insUuid = "",
			ReturnActivity = "", linkuuid = "";
	LogEntryFragment.FieldClickInterface click;
	Activity host;
	View view = null;
	/**
	 * Nothing in this class assigns index. The back handler forwards whatever value it holds,
	 * which is null by default.
	 */
	public String index;
	NewAttributeListener newClick;
	private ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * attval holds the name last read from the edit box. Each type handler sets it just before
	 * createAttribute reads it.
	 */
	String uuid, action, attval;
	FieldFragment.FieldListener fieldListener;
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String exttype;
	
	public NewAttributeFragment() {
	}

	/**
	 * Implemented by the host activity. It receives the field list, with the new Boolean attribute
	 * at the position given by the index string.
	 */
	public interface NewAttributeListener {
		public void getBooleanFragment(String parentPlotId, String myparent,
				ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia,
				ArrayList<String> VehicleUUID, String linkuuid,
				String ReturnActivity, String index, String attvalue,
				String exttype, String insUuid, String subAct,
				String LicensePlate, String action);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Each cast throws ClassCastException if the host lacks that interface. The catch
			// rethrows it with the host's name, so attaching fails at once rather than at the
			// first click.
			click = (LogEntryFragment.FieldClickInterface) activity;
			newClick = (NewAttributeListener) activity;
			this.fieldListener = (FieldFragment.FieldListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated layout is kept in the view field because the listeners below look up their
		// widgets through it.
		view = inflater.inflate(R.layout.newattribute, container, false);
		// Resizes the window when the soft keyboard opens, instead of panning it.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// The arguments bundle and its "activity" string are required, because the equals check
		// below calls a method on activity.
		Bundle args = getArguments();
		// fields becomes the caller's list, so new attributes are appended to that list and then
		// passed back.
		fields = args.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = args.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = args.getString("uuid");
		action = args.getString("action");
		activity = args.getString("activity");
		exttype = args.getString("exttype");
		linkuuid = args.getString("LINK-UUID");
		ReturnActivity = args.getString("LINK-Activity");
		VehicleUUID = args.getStringArrayList("VEHICLE-UUID");
		// The inspection id, license plate and act are read only for this activity; otherwise they
		// keep their empty defaults.
		if (activity.equals("IDDLInspectionFailure")) {
			insUuid = args.getString("INS-UUID");
			LicensePlate = args.getString("LICENSE-PLATE");
			act = args.getString("act");

		}

		View back = view.findViewById(R.id.backnewatt);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view1) {
				// Back returns the current state to the host with an empty attribute value.
				// ReturnActivity fills two argument positions.
				fieldListener.fieldBackClcik(activity, uuid, fields,
						fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity,
						index, exttype, "", insUuid, ReturnActivity,
						LicensePlate, action);
			}
		});
		final EditText editText = (EditText) view
				.findViewById(R.id.attributelevel);

		final Button button = (Button) view.findViewById(R.id.btnClearTextBox);
		// A fresh box is empty, so the clear button stays hidden until text is typed.
		if (editText.getText().toString().equals("")) {
			button.setVisibility(View.INVISIBLE);
		}
		editText.addTextChangedListener(new TextWatcher() {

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
				// Checked after every edit: an empty box hides the button and any text shows it.
				// INVISIBLE keeps the button's space in the layout, so the row does not shift.
				Button button = (Button) view
						.findViewById(R.id.btnClearTextBox);
				if (editText.getText().toString().equals("")) {
					button.setVisibility(View.INVISIBLE);
				} else {
					button.setVisibility(View.VISIBLE);
				}
			}
		});
		Button clearText = (Button) view.findViewById(R.id.btnClearTextBox);
		clearText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The field has to be qualified because the parameter named view shadows it.
				// Clearing the text fires afterTextChanged, which hides this button again.
				EditText editText = (EditText) NewAttributeFragment.this.view
						.findViewById(R.id.attributelevel);
				editText.setText("");
			}
		});
		// Every type row below follows the same pattern: read the box, alert on empty, otherwise
		// call createAttribute with a storage type and a label. The label alone decides the
		// routing inside createAttribute.
		LinearLayout textlayout = (LinearLayout) view.findViewById(R.id.text);
		textlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("STRING", "Text");
			}
		});

		LinearLayout memo = (LinearLayout) view.findViewById(R.id.memo);
		memo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("MEMO", "Memo");
			}

		});
		LinearLayout name = (LinearLayout) view.findViewById(R.id.name);
		name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("STRING", "Name");
			}

		});
		LinearLayout email = (LinearLayout) view.findViewById(R.id.email);
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("STRING", "Email");
			}

		});
		LinearLayout web = (LinearLayout) view.findViewById(R.id.web);
		web.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("STRING", "Web");
			}

		});
		LinearLayout telephone = (LinearLayout) view
				.findViewById(R.id.telephone);
		telephone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("STRING", "Telephone");
			}

		});
		// The number row and the integer row both create the same NUMBER / "Integer" pair.
		LinearLayout number = (LinearLayout) view.findViewById(R.id.number);
		number.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("NUMBER", "Integer");
			}

		});
		LinearLayout integer = (LinearLayout) view.findViewById(R.id.integer);
		integer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else
					createAttribute("NUMBER", "Integer");
			}

		});
		// Money, Distance, Weight and Quantity all use the ARRAY type and differ only by label.
		LinearLayout money = (LinearLayout) view.findViewById(R.id.money);
		money.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("ARRAY", "Money");
			}
		});

		LinearLayout distance = (LinearLayout) view
				.findViewById(R.id.distance);
		distance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("ARRAY", "Distance");

			}
		});

		LinearLayout wieght = (LinearLayout) view.findViewById(R.id.wieght);
		wieght.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("ARRAY", "Weight");
			}
		});

		LinearLayout quantity = (LinearLayout) view
				.findViewById(R.id.quantity);
		quantity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("ARRAY", "Quantity");
			}
		});

		// Boolean is stored as NUMBER, but its label sends createAttribute to getBooleanFragment
		// instead of the general field callback.
		LinearLayout boolyn = (LinearLayout) view.findViewById(R.id.boolian);
		boolyn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();

				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("NUMBER", "Boolean");
			}
		});

		// Both date rows use the DATE type; only the label separates "Date and time" from "Date".
		LinearLayout dateandtime = (LinearLayout) view
				.findViewById(R.id.dateandtime);
		dateandtime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("DATE", "Date and time");
			}

		});

		LinearLayout date = (LinearLayout) view.findViewById(R.id.date);
		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("DATE", "Date");
			}
		});

		// The "Location" label makes createAttribute call click.getLocation instead of
		// onFieldClicked.
		LinearLayout loaction = (LinearLayout) view
				.findViewById(R.id.newlocation);
		loaction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editText = (EditText) view
						.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();

				} else
					createAttribute("LOCATION", "Location");
			}
		});
		return view;

	}


	/**
	 * Requires onCreateView to have run, so that fields and attval are set. Example: with fields
	 * named "Color" and "Size", entering "size" matches ignoring case, so the alert shows and
	 * nothing is added. Entering "Weight" appends a Field at index 2 and passes "2" to the chosen
	 * callback.
	 */
	public void createAttribute(String type, String label) {
		// Attribute names must be unique, ignoring case
		boolean attributeExists = false;
		for (int i = 0; i < fields.size(); i++) {
			// Every existing field needs a non-null name, or the comparison below throws
			// NullPointerException.
			String fv = fields.get(i).name;
			if (fv.equalsIgnoreCase(attval)) {
				attributeExists = true;

				// One match is enough to reject the name, so the scan stops early.
				break;
			}
		}
		if (attributeExists) {
			showAlert();
		} else {

			Field field = null;
			field = new Field(attval, type, label, "", "1");
			// The field is appended before any callback runs, so fields.size() - 1 is the new
			// field's position in the list that is passed on.
			fields.add(field);

			// Routing depends only on the label. Location and Boolean get dedicated host
			// callbacks; every other label goes to onFieldClicked. All three receive the same
			// context strings and the new index as a string.
			if (label.equals("Location")) {
				click.getLocation(activity, uuid, fields, fieldsmultimedia,
						VehicleUUID, linkuuid, ReturnActivity, ""
								+ (fields.size() - 1), label, "", insUuid,
						ReturnActivity, LicensePlate, action);

			} else if (label.equals("Boolean")) {

				newClick.getBooleanFragment(uuid, activity, fields,
						fieldsmultimedia, VehicleUUID, linkuuid,
						ReturnActivity, "" + (fields.size() - 1), label, "",
						insUuid, ReturnActivity, LicensePlate, action);
			} 
			else {
				click.onFieldClicked(uuid, activity, fields, fieldsmultimedia,
						VehicleUUID, linkuuid, ReturnActivity, ""
								+ (fields.size() - 1), label, "", insUuid,
						ReturnActivity, LicensePlate, action);
			}
		}
	}

	/**
	 * Used both for an empty name and for a duplicate name, always with the same message. The
	 * Continue button only dismisses the dialog, leaving the typed text in place for editing.
	 */
	private void showAlert() {
		// Any exception while building or showing the dialog is printed and swallowed, so the
		// calling click handler never throws from here.
		try {

			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
			// The empty title leaves the dialog showing only the message and the button.
			builder.setTitle("")
					.setMessage(
							"Please select an attribute name that has not been already used");
			builder.setPositiveButton("Continue",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
