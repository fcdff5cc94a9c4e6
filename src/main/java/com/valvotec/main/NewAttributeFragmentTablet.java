/*
 * Runs a dialog where the user types a name for a new attribute and picks its kind, then hands the
 * enlarged field list back to the hosting activity. onCreateView reads the current fields,
 * multimedia fields and link identifiers from the arguments bundle and wires a clear button to the
 * name box. It also gives each kind row a listener that stores the typed name in attval and calls
 * createAttribute with a storage type and a label. createAttribute rejects a name already present,
 * ignoring case, then appends a new Field and passes everything to one of three host callbacks
 * chosen by the label before dismissing. The host must implement both listener interfaces, and
 * arguments must be set before the view is created.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;

import java.util.ArrayList;

public class NewAttributeFragmentTablet extends DialogFragment {
	 LogEntryFragment.FieldClickInterface click;
	/**
	 * When activity is not "IDDLInspectionFailure", insUuid, LicensePlate and act keep these ""
	 * initial values and are passed to the callbacks as they are.
	 */
	String activity = "", LicensePlate = "",act="",insUuid="",ReturnActivity="",linkuuid="";
	/**
	 * attval holds the name read from the text box when a kind row is clicked; createAttribute
	 * compares and stores this field, so each row listener sets it before calling.
	 */
	String uuid, attval, action, exttype;
	View view = null;
	String index;
	/**
	 * Replaced in onCreateView by the list from the arguments; createAttribute appends to that
	 * list and passes it to the host.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	NewAttributeFragment.NewAttributeListener newClick;
	/**
	 * Returns an instance with no arguments, so the caller must call setArguments before showing
	 * it, because onCreateView reads getArguments() without a null check.
	 */
	public NewAttributeFragmentTablet newInstace() {
        NewAttributeFragmentTablet f = new NewAttributeFragmentTablet();
        return f;
    }
	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Incremented here and decremented in onStop, so each start/stop pair leaves the shared
		// counter where it was.
		GlobalData.appvisibility++;
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d("onstop", "called");
		GlobalData.appvisibility--;

	}
	
	Activity attachedActivity;

	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        // Both casts run at attach time, so a host missing either interface fails here with
	        // ClassCastException rather than later on a row click.
	        try {
	        		
	            click = (LogEntryFragment.FieldClickInterface) activity;
	            newClick = (NewAttributeFragment.NewAttributeListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
	        }
	    }
	 	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Theme 0 keeps the default theme; only the title bar is removed, and the inflated
	        // layout supplies its own back control.
	        setStyle(STYLE_NO_TITLE, 0);
	    }
	 	
	 	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        view = inflater.inflate(R.layout.newattribute, container, false);
		view.findViewById(R.id.backnewatt).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		// Resize mode shrinks the dialog window when the keyboard opens, so the kind rows below
		// the text box stay reachable.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Bundle args = getArguments();
		fields = args.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = args.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = args.getString("uuid");
		action = args.getString("action");
		activity = args.getString("activity");
		exttype = args.getString("exttype");
		linkuuid= args.getString("LINK-UUID");
		ReturnActivity= args.getString("LINK-Activity");
		VehicleUUID = args.getStringArrayList("VEHICLE-UUID");
		// Only callers with this activity value supply the three extra values read below.
		if(activity.equals("IDDLInspectionFailure")){
			insUuid = args.getString("INS-UUID");
		LicensePlate = args.getString("LICENSE-PLATE");
		act = args.getString("act");
		}
		final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
		final Button btnClear = (Button) view.findViewById(R.id.btnClearTextBox);
		// Sets the starting state; the watcher below fires only on later edits.
		if (editText.getText().toString().equals("")) { 
			btnClear.setVisibility(View.INVISIBLE);
		}
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence charSequence,
					int arg1, int arg2, int arg3) {
			}
			public void beforeTextChanged(CharSequence charSequence,
					int arg1, int arg2, int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				// Looks up the same clear button again, since this callback reads it from the view
				// field rather than the outer local.
				final Button btnClear = (Button) view.findViewById(R.id.btnClearTextBox);
				if (editText.getText().toString().equals("")) {
					btnClear.setVisibility(View.INVISIBLE);
				} else {
					btnClear.setVisibility(View.VISIBLE);
				}
			}
		});
		final Button btnClear22 = (Button) view.findViewById(R.id.btnClearTextBox);
		btnClear22.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged above, which hides this button again.
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				editText.setText("");
			}
		});
		// Each kind row repeats one pattern: an empty name shows the alert, otherwise a fixed type
		// and label pair goes to createAttribute. For example, typing "Fee" and tapping the money
		// row calls createAttribute("ARRAY", "Money").
		LinearLayout text = (LinearLayout) view.findViewById(R.id.text);
		text.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("STRING", "Text");
				}
			}
		});
		LinearLayout memo = (LinearLayout) view.findViewById(R.id.memo);
		memo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("MEMO", "Memo");
				}
			}
		});
		LinearLayout name = (LinearLayout) view.findViewById(R.id.name);
		name.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("STRING", "Name");
				}
			}
		});
		LinearLayout email = (LinearLayout) view.findViewById(R.id.email);
		email.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("STRING", "Email");
				}
			}
		});
		LinearLayout web = (LinearLayout) view.findViewById(R.id.web);
		web.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("STRING", "Web");
				}
			}
		});
		LinearLayout telephone = (LinearLayout) view
				.findViewById(R.id.telephone);
		telephone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("STRING", "Telephone");
				}
			}
		});
		LinearLayout number = (LinearLayout) view.findViewById(R.id.number);
		number.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					// This row and the integer row below both produce a NUMBER field labelled
					// Integer.
					createAttribute("NUMBER", "Integer");
				}
			}
		});
		LinearLayout integer = (LinearLayout) view.findViewById(R.id.integer);
		integer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("NUMBER", "Integer");
				}
			}
		});
		LinearLayout money = (LinearLayout) view.findViewById(R.id.money);
		money.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("ARRAY", "Money");
				}
			}
		});
		LinearLayout distance = (LinearLayout) view
				.findViewById(R.id.distance);
		distance.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("ARRAY", "Distance");
				}
			}
		});
		LinearLayout wieght = (LinearLayout) view.findViewById(R.id.wieght);
		wieght.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("ARRAY", "Weight");
				}
			}
		});
		LinearLayout quantity = (LinearLayout) view.findViewById(R.id.quantity);
		quantity.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("ARRAY", "Quantity");
				}
			}
		});
		LinearLayout boolian = (LinearLayout) view.findViewById(R.id.boolian);
		boolian.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					// Stored with type NUMBER, but the "Boolean" label sends it down the
					// getBooleanFragment path in createAttribute.
					createAttribute("NUMBER", "Boolean");
				}
			}
		});
		LinearLayout dateandtime = (LinearLayout) view
				.findViewById(R.id.dateandtime);
		dateandtime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("DATE", "Date and time");
				}
			}
		});
		LinearLayout date = (LinearLayout) view.findViewById(R.id.date);
		date.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("DATE", "Date");
				}
			}
		});
		LinearLayout date1 = (LinearLayout) view.findViewById(R.id.date);
		date1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					createAttribute("DATE", "Date");
				}
			}
		});
		LinearLayout newlocation = (LinearLayout) view
				.findViewById(R.id.newlocation);
		newlocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final EditText editText = (EditText) view.findViewById(R.id.attributelevel);
				attval = editText.getText().toString();
				if (attval.equals("")) {
					showAlert();
				} else {
					// The "Location" label sends it down the getLocation path in createAttribute.
					createAttribute("LOCATION", "Location");
				}
			}
		});

		return view;
	}

	public void createAttribute(String type, String label) {
		// Linear scan over existing names; typing "name" when a field "Name" exists shows the
		// alert and adds nothing.
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).name.equalsIgnoreCase(attval)) {
				showAlert();
				return;
			}
		}
		// Every new field gets the key "1", passed as the fifth Field argument.
		String attribkey = "1";
		Field fld = new Field(attval, type, label, "", attribkey);
		// The new field goes at the end, so the index string passed below is fields.size() - 1;
		// with three existing fields the new one sits at index 3 and "3" is sent.
		fields.add(fld);

		// Only the label decides the route: "Location" and "Boolean" have their own callbacks, and
		// every other label goes to onFieldClicked.
		if (label.equals("Location")) {

			// getLocation takes activity before uuid, the reverse of the other two callbacks, and
			// receives ReturnActivity in both link positions.
			click.getLocation(activity, uuid, fields, fieldsmultimedia,
					VehicleUUID, linkuuid,
					ReturnActivity, "" + (fields.size() - 1), label, "",
					insUuid, ReturnActivity, LicensePlate, action);
			// Dismisses only after the host callback returns, so the host has already received the
			// list before the dialog closes.
			getDialog().dismiss();
		} else if (label.equals("Boolean")) {

			newClick.getBooleanFragment(uuid, activity, fields,
					fieldsmultimedia, VehicleUUID, linkuuid,
					ReturnActivity, "" + (fields.size() - 1), label, "",
					insUuid, ReturnActivity, LicensePlate, action);
			getDialog().dismiss();
		} else {

			// This path passes act where the other two pass ReturnActivity for the same argument
			// position.
			click.onFieldClicked(uuid, activity, fields, fieldsmultimedia,
					VehicleUUID, linkuuid,
					ReturnActivity, "" + (fields.size() - 1), label, "",
					insUuid, act, LicensePlate, action);
			getDialog().dismiss();
		}

	}

	/**
	 * Used for both an empty name and a duplicate name, so both cases show the same message. Any
	 * exception while building or showing the alert, such as a null getActivity() after detach, is
	 * swallowed and nothing is shown.
	 */
	private void showAlert() {
		try { 
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
					getActivity()); 
			builder.setTitle("").setMessage(
					"Please select an attribute name that has not been already used");
			builder.setPositiveButton("Continue",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}
	
}
