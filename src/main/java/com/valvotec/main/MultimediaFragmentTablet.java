/*
 * Dialog form for naming a new picture or signature attribute and handing the resulting multimedia
 * Field plus the caller's state to the host through MultimediaListener. onCreateDialog inflates
 * the layout, copies state from the arguments and wires the buttons. The picture and signature
 * buttons both check for empty text, the allowed character pattern and a case-insensitive
 * duplicate in fieldsmultimedia. Only then do they append the field, notify the host and dismiss.
 * onStart and onStop keep a shared visibility counter in step with the dialog being shown.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.ToastUtil;

import java.util.ArrayList;

public class MultimediaFragmentTablet extends DialogFragment {
    ArrayList<Field> fields = new ArrayList<Field>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();

    EditText editText;
    String attval;

    ArrayList<String> VehicleUUID = new ArrayList<String>();
    String LicensePlate = "", act = "";
    String uuid = "";
    String insUuid = "";
    String action = "";
    String activity = "";
    String exttype = "";
    MultimediaListener click;
    String ReturnActivity = "";
    String linkuuid = "";
    /**
     * Set only at the end of onCreateDialog; the click handlers read it later to close the dialog.
     */
    Dialog dialog;

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("onStart ", "called");
        // Paired with the decrement in onStop, so the count is raised by one only while this
        // dialog is started.
        GlobalData.appvisibility++;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("onstop", "called");
        GlobalData.appvisibility--;
    }

    /**
     * Returns a new instance with no arguments, so onCreateDialog leaves the default empty state
     * in place.
     */
    public MultimediaFragmentTablet newInstace() {
        MultimediaFragmentTablet multimedia = new MultimediaFragmentTablet();
        return multimedia;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement MultimediaListener fails here with
            // ClassCastException, before any callback can be reached.
            click = (MultimediaListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getContentView assigns the view field, so this call has to come before the findViewById
        // calls below or they would run on null.
        builder.setView(getContentView());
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

            // The arguments must hold an "activity" string because equals is called on it
            // directly; only the inspection-failure flow reads the extra inspection values.
            if (activity.equals("IDDLInspectionFailure")) {
                insUuid = b.getString("INS-UUID");
                LicensePlate = b.getString("LICENSE-PLATE");
                act = b.getString("act");
            }
        }

        editText = (EditText) view.findViewById(R.id.attributelevel);
        Button backbutton = (Button) view.findViewById(R.id.backbuttons);
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back only closes the dialog; no state is sent to the host on this path.
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Trimmed first, so input made only of spaces counts as empty and shows the alert.
                attval = editText.getText().toString().trim();
                if (attval.equals("")) {
                    showAlert();
                } else {
                    // First character must be a digit, letter, underscore or hyphen, and later
                    // ones may also be spaces; "left mirror" passes, "mirror!" shows the toast.
                    if (!TextUtils.isEmpty(attval) && !attval.matches("^[\\da-zA-Z_-][\\da-zA-Z _-]*$")) {
                        ToastUtil.ToastShort(getActivity(), "File name can't contain special characters.");
                        return;
                    } else {
                        for (Field field : fieldsmultimedia) {
                            if (field.name.equalsIgnoreCase(attval)) {
                                showAlert();
                                return;
                            }
                        }

                        Field field = new Field(attval, "", exttype, " ", "1", 0L, "image/jpg");
                        fieldsmultimedia.add(field);
                        // The index is the new field's position after the append, for example "0"
                        // when the list was empty; the dialog is dismissed only after the host has
                        // been told.
                        click.getPgotoFragment(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, (fieldsmultimedia.size() - 1) + "", exttype, "", insUuid, act, LicensePlate, action, "1");
                        dialog.dismiss();

                    }
                }
            }
        });

        view.findViewById(R.id.signature).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Not trimmed here, so a name with trailing spaces goes through the pattern check
                // as typed.
                attval = editText.getText().toString();
                if (attval.equals("")) {
                    showAlert();
                } else {
                    // Changes for alphenumeric validation
                    if (!TextUtils.isEmpty(attval) && !attval.matches("^[\\da-zA-Z_-][\\da-zA-Z _-]*$")) {
                        ToastUtil.ToastShort(getActivity(), "File name can't contain special characters.");
                        return;
                    } else {
                        for (Field field : fieldsmultimedia) {
                            if (field.name.equalsIgnoreCase(attval)) {
                                showAlert();
                                return;
                            }
                        }
                        // Uses attval set just above; the fixed type and extended type mark the
                        // field as a signature.
                        createAttribute("SIGNATURE", "Sig");
                        dialog.dismiss();
                    }
                }
            }
        });

        // Stored in the field so the button handlers can dismiss this same dialog.
        dialog = builder.create();
        return dialog;
    }

    View view = null;

    private View getContentView() {
        view = getActivity().getLayoutInflater().inflate(R.layout.newmultimediaoption, null);
        return view;
    }

    /**
     * Builds the field from attval, appends it, and reports its index and extended type through
     * getSignature.
     */
    public void createAttribute(String name, String exttype) {
        Field field = new Field(attval, name, exttype, " ", "1", 0L, "image/jpg");
        fieldsmultimedia.add(field);
        click.getSignature(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, (fieldsmultimedia.size() - 1) + "", field.getExtendedtype(), "", insUuid, act, LicensePlate, action, "1");
    }

    /**
     * Host callbacks that each take the same fifteen parameters; this dialog passes "" as note and
     * "1" as workItem.
     */
    public interface MultimediaListener {
        public void getVideo(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity, String index, String exttype, String note, String insUuid, String act, String LicensePlate, String action, String workItem);

        public void getAudio(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity, String index, String exttype, String note, String insUuid, String act, String LicensePlate, String action, String workItem);

        public void getPgotoFragment(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity, String index, String exttype, String note, String insUuid, String act, String LicensePlate, String action, String workItem);

        public void getSignature(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity, String index, String exttype, String note, String insUuid, String act, String LicensePlate, String action, String workItem);
    }

    /**
     * Any exception while building or showing the alert is printed and dropped, so a click handler
     * never throws from here.
     */
    private void showAlert() {
        try {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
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
