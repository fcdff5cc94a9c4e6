/*
 * Shows a date picker limited to year, month and day of month, with a toggle, and reports the
 * chosen date to the hosting activity. The toggle state is kept per caller under the key
 * <activity>_alldates, holding 0 when off or the chosen yyyy-MM-dd date when on. One button resets
 * the picker to now; the other saves the toggle state and calls the host's AllDatesListener.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.valvotec.MWDateTimePicker.MWDateTimePicker;
import com.valvotec.util.Common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AllDatesFragment extends Common {
    AllDatesListener click;
    MWDateTimePicker mwDateTimePicker;
    String activity;
    ToggleButton tb;
    View view = null;

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement AllDatesListener; if it does not, the cast failure
            // is printed and click stays null.
            click = (AllDatesListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.alldates, container, false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mwDateTimePicker = (MWDateTimePicker) view.findViewById(R.id.datePicker);
        mwDateTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mwDateTimePicker.setDisplayMinutes(false);
        mwDateTimePicker.setDisplayHours(false);
        mwDateTimePicker.setDisplayDays(false);
        mwDateTimePicker.setDisplayMonths(true);
        mwDateTimePicker.setDisplayYears(true);
        mwDateTimePicker.setDisplayDaysOfMonth(true);

        // restore the toggle state saved for this screen
        activity = getArguments().getString("activity");
        tb = (ToggleButton) view.findViewById(R.id.toggle1);
        // Any stored value other than 0, such as a saved date, restores the toggle as on. The
        // fragment must be created with arguments holding the activity name, since the key is
        // built from it.
        if (getSetting(activity + "_alldates", "0").equals("0")) {
            tb.setChecked(false);
        } else {
            tb.setChecked(true);
        }


        view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the picker to the current time. The stored zone, which defaults to
                // America/Los_Angeles, goes through getTimeZoneId after spaces become underscores.
                String timezoneServer = getSetting("ZoneID", "America/Los_Angeles").replace(" ", "_");
                timezoneServer = getTimeZoneId(timezoneServer);
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezoneServer));
                Date date = c.getTime();
                mwDateTimePicker.setDefaultDate(date);
            }
        });
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = mwDateTimePicker.getDate();
                // Formats in the device's default zone with Locale.US, giving a four-digit year
                // and zero-padded two-digit month and day.
                String date_yyyy = new SimpleDateFormat("yyyy", Locale.US).format(date);
                String date_MM = new SimpleDateFormat("MM", Locale.US).format(date);
                String date_dd = new SimpleDateFormat("dd", Locale.US).format(date);
                String fullDate = date_yyyy + "-" + date_MM + "-" + date_dd;
                // The checked state is read from the toggle's label, so this branch needs the
                // checked label to be exactly "on".
                if (tb.getText().toString().equals("on")) {
                    setSetting(activity + "_alldates", fullDate);
                    // When on, the listener gets a single call with the date; the null call
                    // below is only for the off case.
                    click.getAllDatesEntries(activity, fullDate);
                    return;
                } else {
                    // Turning the toggle off stores 0, so the next open restores it as off.
                    setSetting(activity + "_alldates", "0");
                }
                click.getAllDatesEntries(activity, null);
            }
        });

        return view;
    }

    public interface AllDatesListener {
        void getAllDatesEntries(String activity, String date);
    }


}
