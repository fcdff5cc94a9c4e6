/*
 * Builds the More tab, a grid of tiles. Stored subscription settings decide which tiles are
 * visible, and every tile click goes to showDriverDetail, which acts on the tile's String tag.
 * onAttach must run first, because the click paths call back into the host activity through the
 * listener references it casts there. Most tags go to the host's listeners or open the settings
 * screen. The DriverInfo tag instead reads the first live driver record and its attachment JSON
 * into the shared fields and fieldsmultimedia lists, then passes them to click.save.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * More Fragment, this fragment holds icons link to other fragments
 */

public class MoreFragment extends Common {

    /**
     * Created in onCreateView; every subscription-type check that decides tile visibility goes
     * through it.
     */
    ApplicationUtil appUtil;
    /**
     * Host callback that receives the driver record's uuid, fields and attachments when the
     * DriverInfo tile is opened.
     */
    LogEntryFragment.FieldClickInterface click;
    /**
     * Host callback for the BlackBox, logout and Help tiles.
     */
    MoreListener moreListener;
    /**
     * Receives the tag of every tile whose tag matches none of the named cases in
     * showDriverDetail.
     */
    DashBoardFragment.OnDashBoardClick dashBoardClick;
    BlackBoxTriggerFragment.TriggerListener triggerClick;
    /**
     * Rebuilt on each DriverInfo open: it is cleared, then filled either from attribute_metadata
     * rows or from a fixed list of driver columns.
     */
    ArrayList<Field> fields = new ArrayList<Field>();
    /**
     * Attachment entries parsed from the driver row's attachments JSON; cleared before each
     * rebuild.
     */
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    /**
     * Starts as a random value and is replaced by the driver row's uuid in showDriverDetail,
     * before it is used in the queries and passed to save.
     */
    String uuid = UUID.randomUUID().toString();
    /**
     * Inflated root of the More layout; onCreateView looks up every tile and companion view
     * through it.
     */
    View view = null;


    /**
     * Callbacks the host activity implements for tiles this fragment does not handle itself.
     */
    public interface MoreListener {
        public void getLogout();

        public void getHelp();

        /**
         * Called with a null bundle when the BlackBox tile is tapped, after CurrentView has been
         * set to ELD.
         */
        public void openELDTab(Bundle bundle);
    }

    /**
     * Casts the host activity to all four listener types. A host that lacks any one of them fails
     * here with a ClassCastException, not later on the first tile click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {

            click = (LogEntryFragment.FieldClickInterface) activity;
            moreListener = (MoreListener) activity;
            dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
            triggerClick = (BlackBoxTriggerFragment.TriggerListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * Inflates the tile grid, wires each tile to showDriverDetail, then shows or hides tiles from
     * stored settings. Each tile is toggled together with a separate companion view that has its
     * own id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.more, container, false);

        // Must be created before the subscription checks below, which all call it.
        appUtil = new ApplicationUtil(getActivity());
        LinearLayout moretab = (LinearLayout) view.findViewById(R.id.MoreTab);
        // The tab bar is styled only when this layout contains the MoreTab container.
        if (moretab != null) {

            setTabBarStyle(view, view.findViewById(R.id.MoreTab));
        }

        LinearLayout driverinfo = (LinearLayout) view.findViewById(R.id.driverinfo);
        driverinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });

        LinearLayout blackbox = (LinearLayout) view.findViewById(R.id.blackbox);
        // The BlackBox tile and its companion view become visible only when either subscription
        // name setting is non-empty. The label changes to AOBRD for that subscription type;
        // otherwise it keeps the layout's text.
        if (!getSetting("AOBRDSubscriptionName", "").equals("") || !getSetting("Subscriptionname1", "").equals("")) {
            if (appUtil.isAOBRDSubscription()) {


                TextView tv = (TextView) view.findViewById(R.id.bbTextView);
                tv.setText("AOBRD");
            }
            blackbox.setVisibility(View.VISIBLE);
            view.findViewById(R.id.bbView).setVisibility(View.VISIBLE);

        }

        blackbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });

        LinearLayout Load = (LinearLayout) view.findViewById(R.id.Load);

        Load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CurrentView is stored before dispatch. Tiles that call showDriverDetail directly
                // leave the setting as it was.
                setSetting("CurrentView", "Load");
                showDriverDetail(v);

            }
        });
        LinearLayout History = (LinearLayout) view.findViewById(R.id.History);

        History.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSetting("CurrentView", "History");
                showDriverDetail(v);

            }
        });

        LinearLayout Telemetry = (LinearLayout) view.findViewById(R.id.Telemetry);

        Telemetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSetting("CurrentView", "Telemetry");
                showDriverDetail(v);

            }
        });

        // History and Telemetry, with their companion views, are shown for an AOBRD or ELD
        // subscription, or when Subscriptionsource exactly equals one of two named sources.
        // Otherwise they keep their layout visibility.
        if (appUtil.isAOBRDSubscription() || appUtil.isELDSubscription() || getSetting("Subscriptionsource", "").equals("CyntrX") || getSetting("Subscriptionsource", "").equals("Vecima")) {
            History.setVisibility(View.VISIBLE);
            Telemetry.setVisibility(View.VISIBLE);
            view.findViewById(R.id.historyView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.telemetryView).setVisibility(View.VISIBLE);
        }

        LinearLayout IFTA = (LinearLayout) view.findViewById(R.id.IFTA);

        // IFTA shows only when Subscriptionname matches exactly; the Subscriptionname1 and AOBRD
        // settings checked above play no part.
        if (getSetting("Subscriptionname", "").equals("IFTA")) {
            IFTA.setVisibility(View.VISIBLE);
            view.findViewById(R.id.iftaView).setVisibility(View.VISIBLE);
        }
        IFTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });

        LinearLayout expense = (LinearLayout) view.findViewById(R.id.exp);
        expense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });
        LinearLayout activity = (LinearLayout) view.findViewById(R.id.act);
        activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });
        LinearLayout contacts = (LinearLayout) view.findViewById(R.id.cont);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });

        // The load, expense, activity and contacts tiles are hidden together in two cases: a
        // Subscriptionsource containing Account Verification, or a subscription end time that has
        // already passed. Both branches hide the same four tiles and their companion views.
        if (getSetting("Subscriptionsource", "").contains("Account Verification")) {
            Load.setVisibility(View.GONE);
            view.findViewById(R.id.loadView).setVisibility(View.GONE);
            expense.setVisibility(View.GONE);
            view.findViewById(R.id.expenseView).setVisibility(View.GONE);
            activity.setVisibility(View.GONE);
            view.findViewById(R.id.activityView).setVisibility(View.GONE);
            contacts.setVisibility(View.GONE);
            view.findViewById(R.id.contactView).setVisibility(View.GONE);
        } else {
            // An empty end date skips the expiry check, so the four tiles keep their layout
            // visibility.
            String endDate = getSetting("Subscriptionend", "");

            if (!endDate.equals("")) {
                // A non-empty value that does not fit this pattern makes parseDateTime throw, and
                // onCreateView does not catch it. isBefore compares instants, so the zone given to
                // CD does not change the result.
                DateTimeFormatter startdateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                DateTime CD = new DateTime(DateTimeZone.forID("GMT"));

                DateTime sdt = startdateTimeFormatter.parseDateTime(endDate);

                if (sdt.isBefore(CD)) {

                    Load.setVisibility(View.GONE);
                    view.findViewById(R.id.loadView).setVisibility(View.GONE);
                    expense.setVisibility(View.GONE);
                    view.findViewById(R.id.expenseView).setVisibility(View.GONE);
                    activity.setVisibility(View.GONE);
                    view.findViewById(R.id.activityView).setVisibility(View.GONE);
                    contacts.setVisibility(View.GONE);
                    view.findViewById(R.id.contactView).setVisibility(View.GONE);


                }
            }
        }
        LinearLayout logout = (LinearLayout) view.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });

        LinearLayout help = (LinearLayout) view.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });

        LinearLayout settings = (LinearLayout) view.findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverDetail(v);

            }
        });




        // Hides the host's headlines pane when the activity has one.
        if (getActivity().findViewById(R.id.headlines_fragment) != null) {
            getActivity().findViewById(R.id.headlines_fragment).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Routes a tile click by the tile's tag. A null view or the DriverInfo tag loads driver
     * information instead of dispatching.
     */
    public void showDriverDetail(View v) {
        Cursor cur = null;
        LinearLayout layout = null;
        if (v != null) {
            // View.findViewById returns the view itself when the id matches, so layout is the
            // clicked tile.
            layout = (LinearLayout) v.findViewById(v.getId());
        }

        // Tags are compared case-sensitively, so lower-case logout and the capitalised names must
        // match the tile tags exactly.
        if (v != null && !((String) layout.getTag()).equals("DriverInfo")) {


            if (((String) layout.getTag()).equals("BlackBox")) {
                setSetting("CurrentView", "ELD");
                moreListener.openELDTab(null);

            } else if (((String) layout.getTag()).equals("Settings")) {

                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);

            } else if (((String) layout.getTag()).equals("logout")) {


                moreListener.getLogout();


            } else if (((String) layout.getTag()).equals("Help")) {


                moreListener.getHelp();


            } else {
                // Every tag not matched above is passed unchanged to the host.
                dashBoardClick.getEntries((String) layout.getTag());

            }
        } else {
            // When the driver table does not exist, nothing happens, not even the alert. The alert
            // below appears only when the table exists but has no row whose deleted flag differs
            // from 1.
            if (checkTable("IDDLDriverInformation")) {
                // Takes the oldest non-deleted driver row by created time, so only one record is
                // ever shown.
                cur = getData("*", "IDDLDriverInformation", "WHERE deleted != 1 ORDER BY created ASC LIMIT 1");


                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    uuid = cur.getString(cur.getColumnIndex("uuid"));
                    // attribute_metadata rows for this uuid define the field list in position
                    // order. When there are none, a fixed set of driver columns is used instead.
                    Cursor cur1 = select("*", "attribute_metadata",
                            "WHERE uuid = '" + uuid + "' ORDER BY position ASC");
                    fields.clear();

                    if (cur1.getCount() == 0) {

                        // Fifteen fixed fields are read straight from the driver row. The last
                        // argument is 0 for most of them and 1 for Driver Address, Carrier ID,
                        // DriverID and Country.
                        fields.add(new Field("Phone Number", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Phone_Number")),
                                "0"));
                        fields.add(new Field("Carrier", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Carrier")),
                                "0"));
                        fields.add(new Field("Drivers License", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Drivers_License")),
                                "0"));
                        fields.add(new Field("Default Ruleset", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Default_Ruleset")),
                                "0"));
                        fields.add(new Field("Co-Driver", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Co-Driver")),
                                "0"));
                        fields.add(new Field("Main Office Address", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Main_Office_Address")),
                                "0"));
                        fields.add(new Field("Driver Address", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Driver_Address")),
                                "1"));
                        fields.add(new Field("Carrier ID", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Carrier_ID")),
                                "1"));
                        fields.add(new Field("Email", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Email")),
                                "0"));
                        fields.add(new Field("DriverID", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("DriverID")),
                                "1"));
                        fields.add(new Field("Country", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Country")),
                                "1"));


                        fields.add(new Field("Postal Code", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Postal_Code")),
                                "0"));
                        fields.add(new Field("Time Zone", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Time_Zone")),
                                "0"));
                        fields.add(new Field("Name", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Name")),
                                "0"));
                        fields.add(new Field("Home Terminal", "STRING",
                                "Text", cur.getString(cur.getColumnIndex("Home_Terminal")),
                                "0"));

                    } else {
                        // Column 1 of each metadata row is the field name, and getvalue also uses
                        // it as the column to read from the driver row. Columns 3 and 4 fill the
                        // two slots that hold STRING and Text in the fixed list.
                        for (int i = 0; i < cur1.getCount(); i++) {


                            String strvalues = getvalue(cur1.getString(1), "IDDLDriverInformation", "WHERE uuid = '" + uuid + "'");


                            fields.add(new Field(cur1.getString(1), cur1.getString(3),
                                    cur1.getString(4), strvalues, String.valueOf(0)));
                            cur1.moveToNext();
                        }
                    }
                    // Reads the attachments column of the same driver row. LIMIT 1 means the loop
                    // below runs at most once.
                    Cursor cur2 = select("attachments", "'IDDLDriverInformation'", "WHERE deleted != 1 AND uuid = '" + uuid + "' ORDER BY created ASC LIMIT 1");
                    fieldsmultimedia.clear();
                    // A null or empty attachments value leaves fieldsmultimedia empty.
                    if (cur2.getString(0) != null && !cur2.getString(0).equals("")) {

                        for (int i = 0; i < cur2.getCount(); i++) {


                            try {
                                // The column holds a JSON object keyed by attachment name, and
                                // each value is itself a JSON string with length and content_type
                                // entries. For example, a key Signature whose value has length
                                // 2048 gives a Field named Signature with filelength 2048 and
                                // Removable 0.
                                JSONObject o = new JSONObject(cur2.getString(0));
                                Iterator keys = o.keys();
                                Field f = new Field();


                                while (keys.hasNext()) {

                                    Field f1 = new Field();
                                    f1.name = (String) keys.next();
                                    JSONObject o2 = new JSONObject(o.getString(f1.name));
                                    f1.filelength = Integer.parseInt(o2.getString("length"));
                                    f1.contentType = o2.getString("content_type");

                                    // Only an attachment named exactly Signature is marked 0;
                                    // every other name gets 1.
                                    if (f1.name.equals("Signature")) {
                                        f1.Removable = "0";
                                    } else {
                                        f1.Removable = "1";
                                    }

                                    fieldsmultimedia.add(f1);


                                }


                            } catch (JSONException e) {
                                // A malformed entry stops parsing for this row, but attachments
                                // added before it stay in the list and are still saved.
                                e.printStackTrace();
                            }
                            cur2.moveToNext();
                        }


                    }
                    cur2.close();

                    // fields is cleared before it is built, so opening the detail again passes a
                    // single copy of the driver fields.
                    click.save("IDDLDriverInformation", uuid, fields, fieldsmultimedia, VehicleUUID, "", "", "", "", "", "", "", "", "");

                } else {
                    // Shown when the table exists but holds no non-deleted driver row.
                    showAlertDialog1(getActivity(), "IDDL", "information not available", false);

                }


            }
            // Only the driver cursor is closed here; it stays null when the table check failed.
            if (cur != null) {
                cur.close();
            }


        }


    }

    /**
     * Both FIX and IGNORE only dismiss the dialog, so it carries a message and takes no action.
     */
    public void showAlertDialog1(Context context, String title, String message, Boolean status) {
        // Setup the new alert builder
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);

        // Setting the title for the popup dialog
        builder.setTitle(title).setMessage(message);

        builder.setPositiveButton("FIX", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        builder.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        // show alert
        builder.create().show();
    }
}
