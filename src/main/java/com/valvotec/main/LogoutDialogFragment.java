/*
 * Asks the user to confirm logging out. Logout clears the stored data through CommonData, closes
 * the dialog and starts MainActivity with CLEAR_TOP, and Cancel only closes the dialog. onStart
 * and onStop raise and lower the shared GlobalData visibility counter.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutDialogFragment extends DialogFragment {

    View view;
    Dialog dialog;
    IDDLDbAdapter dbAdapter;

    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart ", "called");
        // Each increment here is matched by a decrement in onStop, so the shared counter stays
        // balanced while the dialog is shown and hidden.
        GlobalData.appvisibility++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("onstop", "called");
        GlobalData.appvisibility--;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only removes the title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dbAdapter = IDDLDbAdapter.getInstance(getActivity().getApplicationContext());
        // Set in onAttach, which runs before onCreateView, so both click handlers below have a
        // logger.
        logger = LoggerFactory.getLogger("BB_LOGS");
    }

    Logger logger;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.dialog_box, container, false);
        ((TextView) view.findViewById(R.id.txt_dia)).setText("You will now be logged out of this " + "\n" +
                " account. You can login in again and " + "\n" +
                " restore your data from the login view.");

        Button btn_yes = ((Button) view.findViewById(R.id.btn_yes));
        btn_yes.setText("Logout");
        Button btn_no = ((Button) view.findViewById(R.id.btn_no));
        btn_no.setText("Cancel");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.info("     Pressed 'Logout' button.");
                CommonData mod = new CommonData(getActivity());
                // Data is cleared before the dialog closes and navigation starts.
                mod.clearData();
                getDialog().dismiss();
                Intent i = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                // above it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.info("     Pressed 'Cancel' button.");
                getDialog().dismiss();
            }
        });

        return view;
    }   //  end onCreateView()
}
