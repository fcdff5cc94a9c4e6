/*
 * A detail screen for one stored record, such as a driver log entry, inspection, inspection
 * failure, vehicle, expense, IFTA entry, load, activity, contact or driver profile, built from
 * Field lists passed in the fragment arguments. onAttach binds the host activity as every listener
 * the screen calls. onCreateView reads the arguments, picks the tab bar and buttons from the
 * record kind in activity, and runs SetupScreen, which draws attribute rows, attachment rows and
 * linked activity, contact and vehicle rows. Handlers change the shared fields, fieldsmultimedia,
 * uuid, activity and link members, then pass them to host callbacks. Some state travels between
 * screens through stored settings, such as record_state, ifta_uuid and expense_uuid.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers such as getSetting, setSetting, select, getvalue, checkTable, dbAdapter,
 * convertGMTtoTimeZone and isAlreadyOpened are called unqualified and are not declared here, so
 * they come from Common or a type above it.
 */
public class LogEntryDetailFragment extends Common {

    Button listBtn;
    /**
     * activity holds the record kind, such as "Vehicle", "IFTA" or "IDDLInspection". Almost every
     * branch in this class switches on it, and some handlers reassign it, so its current value
     * decides what the next redraw shows.
     */
    String typeClass, action, activity = "", uuid = "";
    /**
     * exttype starts as the bundle's extended type. createFieldView overwrites it with each row's
     * extended type, so after a redraw it holds the last row's value, with underscores turned into
     * spaces.
     */
    String exttype = "", type = "", listItem = "", act = "";
    /**
     * Each cursor is opened and closed inside one build pass. It is kept as a field only so the
     * build loop can walk it.
     */
    Cursor curActivity, curContact, curEqp;
    /**
     * Ordered attribute rows of the shown record. Row tags hold indexes into this list, so
     * callbacks that receive an index expect this same list. Handlers that open another record
     * clear and refill it.
     */
    ArrayList<Field> fields = new ArrayList<Field>();
    /**
     * Attachments of the shown record. Each entry is parsed from an attachments JSON object, with
     * name, filelength and contentType set. createMultimediaFieldView later sets val to the local
     * file path.
     */
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    /**
     * Linked vehicles, one string per vehicle in the form "Type =uuid=Name =Plate ".
     * createVehicleView rebuilds it, and it is forwarded unchanged to every host callback.
     */
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    /**
     * Filled by createVehicleView with one "Type =Name =uuid" string per linked vehicle.
     */
    ArrayList<String> resultType = new ArrayList<String>();
    LinearLayout topLayout, bottomLayout;
    TextView maintitle, subtitle;
    TimePicker tpResult;
    EditText tvDisplayDate;
    DatePicker dpResult;
    int year;
    int day;
    int hour;
    LinearLayout logDetailLayout;
    int month;
    int minute;
    LinearLayout fieldrow;
    String DateTimeFormate, attvalue, attname, uuidstrip = "", listitem, lplate;
    Context context;
    Field obj;
    FieldFragment.FieldListener fieldListener;
    MultimediaFragmentTablet.MultimediaListener mclick;
    CheckListFragment.CheckListListener backCheckClick;
    NewAttributeFragment.NewAttributeListener boolClick;
    ResultFragment.ResultListener resultClick;
    /**
     * The host seen as this fragment's own LogEntryDetailListener. It serves contact creation,
     * sync, video playback and leaving the driver profile.
     */
    LogEntryDetailListener contactLinkClick;
    LogEntryFragment.FieldClickInterface backClick;
    LogEntryFragment.FieldClickInterface fclick;
    DashBoardFragment.OnDashBoardClick click;
    Common.TabClick tabClick;
    /**
     * linkuuid and ReturnActivity name the record this screen was opened from. When ReturnActivity
     * is non-empty, the entries button reloads that record through BackFromLinkActivity instead of
     * going back to a list.
     */
    String getValue, linkuuid = "", insUuid = "", rule_file, ReturnActivity = "", attribute,
            multiMediaFilePath = "", LicensePlate = "";
    /**
     * failureCount is set by createFieldView to the number of matching inspection rows whose links
     * mention an inspection failure. A value above zero marks the inspection as failed.
     */
    int PicType = 0, failureCount = 0;
    Field ObjFieldMedia = new Field();
    String vuuid = "";
    /**
     * Static, so the flag is shared by every instance. It is set to true when showPrevInspection
     * hands a previous inspection to the host.
     */
    static boolean prevInspection;
    View view = null;
    /**
     * The State/Prov value of an IFTA record. It is captured while rows are drawn or a saved state
     * is restored, and it is passed to the edit and sync callbacks.
     */
    String selector = "";
    /**
     * Comes from the active ruleset. When it is false, a stored "Waiting Time" value is shown as
     * "Off Duty" in both the title and the value column.
     */
    boolean wait_time_rule = false;
    /**
     * Body and subject for the send-record mail. createMailTextAndUri builds them just before the
     * send intent reads them.
     */
    String mailText = "", mailSubject = "";

    /**
     * Callbacks the host activity must provide. The host also opens contact, sync, video, result
     * and mail screens with the same state bundle of fields, attachments and link data.
     */
    public interface LogEntryDetailListener {
        void getVideoPlayer(String type, String uuid, ArrayList<Field> attributeList, ArrayList<Field> multimediaAttributeList, ArrayList<String> vehiclelist, String linkeduuid, String ReturnActivity, String exttype, String extEdittype, String listItem, String insUuid, String action, String LicensePlate, String flag, String playFlag);

        void getEntryContact(String type, String uuid, ArrayList<Field> attributeList, ArrayList<Field> multimediaAttributeList, ArrayList<String> vehiclelist, String linkeduuid, String ReturnActivity, String extEdittype, String exttype, String listItem, String insUuid, String action, String LicensePlate, String action1, String pdfpath);

        void getSynchronize(String type, String uuid, ArrayList<Field> attributeList, ArrayList<Field> multimediaAttributeList, ArrayList<String> vehiclelist, String linkeduuid, String ReturnActivity, String extEdittype, String exttype, String listItem, String insUuid, String action, String LicensePlate, String action1);

        void getBackFromDriverInfo();

        void getResultActivity(ArrayList<String> resultType, String uuid);

        void sendMail(String type, String uuid, ArrayList<Field> attributeList, ArrayList<Field> multimediaAttributeList, String mailText, String mailTitle);
    }

    /**
     * Binds the host activity as all ten listener types at once, so the host must implement every
     * one of them. If any cast fails, a ClassCastException naming the activity is thrown and the
     * fragment cannot attach.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            backClick = (LogEntryFragment.FieldClickInterface) activity;
            click = (DashBoardFragment.OnDashBoardClick) activity;
            fclick = (LogEntryFragment.FieldClickInterface) activity;
            mclick = (MultimediaFragmentTablet.MultimediaListener) activity;
            backCheckClick = (CheckListFragment.CheckListListener) activity;
            resultClick = (ResultFragment.ResultListener) activity;
            boolClick = (NewAttributeFragment.NewAttributeListener) activity;
            contactLinkClick = (LogEntryDetailListener) activity;
            fieldListener = (FieldFragment.FieldListener) activity;
            tabClick = (Common.TabClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Builds the screen. It reads the arguments, chooses the layout pieces for the record kind,
     * draws the rows through SetupScreen, and wires every button. If the record was opened from an
     * Expense or IFTA cross-link, it can hand control straight back to the host before the user
     * acts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.log_entry_detail, container, false);
        // These panes are looked up in the host activity, not in the fragment view, so they can be
        // null when the host layout lacks them. Every use checks topLayout for null.
        topLayout = (LinearLayout) getActivity().findViewById(R.id.top_fragment);
        bottomLayout = (LinearLayout) getActivity().findViewById(R.id.bottom_fragment);
        listBtn = (Button) view.findViewById(R.id.lists);
        logDetailLayout = (LinearLayout) view.findViewById(R.id.logDetailLayout);
        context = getActivity().getApplicationContext();
        // The application context must be GlobalData. The attachment folder path it returns is the
        // base for the copies made when mailing a record.
        multiMediaFilePath = ((GlobalData) context).getMultiMediaFilePath();
        rule_file = getSetting("rule", "");
        // When no ruleset file is stored yet, "us_standard" is written first and then read back,
        // so rule_file always holds a stored, non-empty setting.
        if (rule_file.equals("")) {
            setSetting("rule", "us_standard");
            rule_file = getSetting("rule", "");
        }
        // Ruleset info is looked up from the stored rule name and file. Only its wait-time flag is
        // used here.
        RulesetInfo ruleInfo = RulesetInfo.getInstance(getSetting("rulename", ""), rule_file, context);
        wait_time_rule = ruleInfo.isWaitTime();
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Every later step reads these members, so a screen opened with no arguments keeps the
            // defaults: empty lists and "" for activity and uuid.
            fields = bundle.getParcelableArrayList("FIELDS-KEYS");
            fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
            typeClass = bundle.getString("type");
            uuid = bundle.getString("uuid");
            action = bundle.getString("action");
            activity = bundle.getString("activity");
            exttype = bundle.getString("exttype");
            linkuuid = bundle.getString("LINK-UUID");
            listItem = bundle.getString("LISTITEM");
            ReturnActivity = bundle.getString("LINK-Activity");
            VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");
            // Only an inspection failure carries the inspection uuid, licence plate and act keys.
            // Its header is retitled to match.
            if (activity.equals("IDDLInspectionFailure")) {
                insUuid = bundle.getString("INS-UUID");
                LicensePlate = bundle.getString("LICENSE-PLATE");
                act = bundle.getString("act");
                TextView tv = (TextView) view.findViewById(R.id.entriestitle);
                tv.setText("Inspection Failure");
            }

            // Set TypeClass on click Cell From Expense Entries
            if (ReturnActivity != null) {
                // For an IFTA record, typeClass normally becomes the extended type. It keeps the
                // bundle's type only when the record was reached from an Expense.
                if (ReturnActivity.equals("Expense") && activity.equals("IFTA")) {
                    typeClass = bundle.getString("type");
                } else if (activity.equals("IFTA")) {
                    typeClass = exttype;
                }
            } else if (activity.equals("IFTA")) {
                typeClass = exttype;
            }
        }

        // The list toggle button appears only when the host has a bottom pane, and never on the
        // driver profile.
        if ((getActivity().findViewById(R.id.bottom_fragment) != null) && (!activity.equals("IDDLDriverInformation"))) {
            listBtn.setVisibility(View.VISIBLE);
        }

        // Picks which tab of the bar is highlighted from the record kind. Anything not listed
        // falls to the More tab.
        if (activity.equals("DriverLog")) {
            setTabBarStyle(view, view.findViewById(R.id.logmenu));
        } else if (activity.equals("IDDLInspection")) {
            setTabBarStyle(view, view.findViewById(R.id.inspectiontab));
        } else if (activity.equals("Vehicle")) {

            setTabBarStyle(view, view.findViewById(R.id.EquipmentTab));

            // Previous inspections section
            TextView textviewprevinspections = (TextView) view.findViewById(R.id.textviewprevinspections);
            TextView previnspectionsheading = (TextView) view.findViewById(R.id.previnspectionsheading);
            LinearLayout previnspections = (LinearLayout) view.findViewById(R.id.previnspections);
            textviewprevinspections.setVisibility(View.VISIBLE);
            previnspections.setVisibility(View.VISIBLE);

            //set Odometer Offset button if need it.

            boolean powerUnit = false;
            // The vehicle counts as a power unit when its MWEditAccess column contains the stored
            // "OWNER " setting. getvalue reads that one column for this uuid.
            if (checkTable("Vehicle")) {
                String Owner = getvalue("MWEditAccess", "Vehicle", "WHERE uuid = " + sqlLiteral(uuid));
                powerUnit = Owner.contains(getSetting("OWNER ", ""));
            }


            boolean offsetvalue = false;
            boolean type = false;
            // Scans the vehicle's fields for an existing Odometer Offset row and for a Type value
            // outside the non-power-unit list. Both checks decide whether the offset button is
            // offered.
            int sizevehicleattributes = fields.size();


            if (powerUnit) {
                if (sizevehicleattributes > 0) {
                    for (Field field : fields) {

                        if (field.getName().equalsIgnoreCase("Odometer Offset")) {
                            offsetvalue = true;
                        }
                        if (field.getName().equalsIgnoreCase("Type")) {


                            // getNonPowerUnits(null) returns the vehicle types treated as
                            // non-power units. A Type missing from that list sets type to true.
                            if (!new ApplicationUtil(context).getNonPowerUnits(null).contains(field.getVal())) {
                                type = true;
                            }
                        }
                    }
                }


                // The button is shown only for a power-unit vehicle that has no Odometer Offset
                // field yet and whose Type is not a non-power unit.
                if (powerUnit && (offsetvalue == false && type == true)) {
                    view.findViewById(R.id.btn_Offset).setVisibility(View.VISIBLE);


                    Button btn_offset = (Button) view.findViewById(R.id.btn_Offset);
                    btn_offset.setVisibility(View.VISIBLE);
                    btn_offset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks the list again at tap time, because a field added by an
                            // earlier tap would otherwise be added twice.
                            boolean fieldexist = false;


                            for (Field f : fields) {
                                if (f.getName().equalsIgnoreCase("Odometer Offset")) {
                                    showAlert("Duplicate Field!", "Odometer Offset field already exists.");
                                    fieldexist = true;
                                    break;
                                }
                            }


                            if (!fieldexist) {


                                // Appends a new Odometer Offset field with an empty value to the
                                // end of fields.
                                Field field = new Field("Odometer Offset", "NUMBER", "Integer", "", "1");

                                fields.add(field);

                                /*****   Create View    *******/

                                createFieldView();

                                /***** Find the position of the new Odometer Offset field *******/
                                int position = 0;
                                Field odometerOffsetField = new Field();
                                for (Field field1 : fields) {
                                    position++;
                                    if (field1.getName().equals("Odometer Offset")) {
                                        odometerOffsetField = field1;
                                        break;
                                    }
                                }
                                // Opens the field editor for the new row straight away, passing
                                // the whole field list so the host can save it with the vehicle.
                                backClick.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "" + (position - 1), odometerOffsetField.extendedtype, odometerOffsetField.val, insUuid, ReturnActivity, LicensePlate, action);
                            }
                        }
                    });


                }
            }


            /*****get  Previous Inspection   *******/
            previnspectionsheading.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String iddlInspectionUUD = "";

                            // Reads the vehicle's links JSON, newest modified row first, and takes
                            // the uuid stored under the IDDLInspection key when there is one. A
                            // parse failure leaves the uuid empty.
                            Cursor linkCur = select("links", "Vehicle", "WHERE uuid=" + sqlLiteral(uuid) + " ORDER BY modified DESC");
                            // The cursor is moved to its first row before getString is called.
                            // getString runs only when at least one row came back.
                            linkCur.moveToFirst();
                            if (linkCur.getCount() > 0) {

                                JSONObject links = new JSONObject();
                                try {
                                    links = new JSONObject(linkCur.getString(0));
                                    if (links.has("IDDLInspection")) {
                                        iddlInspectionUUD = links.getString("IDDLInspection");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            linkCur.close();
                            if (!iddlInspectionUUD.equals("")) {
                                // showPrevInspection reads tables named by activity, so activity
                                // must become "IDDLInspection" before the call. When no link
                                // exists, activity stays "Vehicle".
                                activity = "IDDLInspection";
                                showPrevInspection(iddlInspectionUUD);

                            } else {
                                activity = "Vehicle";
                            }
                        }
                    });


        } else if (activity.equals("IDDLInspectionFailure")) {
            setTabBarStyle(view, view.findViewById(R.id.inspectiontab));
        } else {
            setTabBarStyle(view, view.findViewById(R.id.MoreTab));

        }


        // A failure while drawing rows is only logged, so the screen is still returned with
        // whatever was drawn before the exception.
        try {


            SetupScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the top list pane and hides this button. A tap on the detail area, handled below,
        // does the reverse.
        listBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (topLayout != null) topLayout.setVisibility(View.VISIBLE);
                        listBtn.setVisibility(View.GONE);
                    }
                });
        logDetailLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (topLayout != null) {
                            if (topLayout.getVisibility() == View.VISIBLE) {
                                topLayout.setVisibility(View.GONE);
                            }
                        }
                        listBtn.setVisibility(View.VISIBLE);
                    }
                });


        Button entries = (Button) view.findViewById(R.id.entries);

        // An Expense opened from an IFTA entry does not stay on screen. getPreviousIFTARecord
        // hands the saved IFTA record straight back to the host.
        if (activity.equals("Expense") && ReturnActivity != null && ReturnActivity.equals("IFTA")) {
            getPreviousIFTARecord();
        } else if (activity.equals("Expense")) {
            View eqpLayout = view.findViewById(R.id.eqp);
            eqpLayout.setVisibility(View.VISIBLE);
            TextView eqpLabel = (TextView) view.findViewById(R.id.eqpLabel);
            eqpLabel.setVisibility(View.VISIBLE);
            eqpLabel.setText("IFTA FUEL");

            Map<String, String> expenseRecord = getIFTADetailsForExpenseRecord(uuid);
            if (expenseRecord != null && expenseRecord.size() > 0) {
                String fuel = expenseRecord.get("Fuel");
                if (fuel != null) {
                    // A list-like fuel value is turned into "amount type" order. Example:
                    // ["x","y"] loses its brackets and quotes to become x,y, which is split and
                    // shown as "y x".
                    if (fuel.contains("[")) {
                        fuel = fuel.replace("[", "").replace("]", "").replaceAll("\"", "");
                        String[] amtAndIftaType = fuel.split(",");
                        fuel = amtAndIftaType[1] + " " + amtAndIftaType[0];
                    }
                }
                String start = expenseRecord.get("Start");

                view.findViewById(R.id.blankVehicleLayout).setVisibility(View.GONE);
                view.findViewById(R.id.vehicleDetailsLayout).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.descTitle)).setText("Fuel - " + fuel);
                ((TextView) view.findViewById(R.id.descSubTitle)).setText(convertGMTtoTimeZone(start, "MM/dd/yy h:mm aa", null) + " - " + expenseRecord.get("Equipment_Number"));
                View eqpAddLayout = view.findViewById(R.id.eqpAddLayout);
                eqpAddLayout.setVisibility(View.GONE);
            }
        }

        if (ReturnActivity != null) {
            // An IFTA entry opened from an Expense restores the Expense fields saved as JSON in
            // expenseRecord_state and reopens that Expense in new mode, with this IFTA uuid as its
            // link. The local fields hides the member list.
            if (ReturnActivity.equals("Expense") && activity.equals("IFTA")) {
                String expenseuuid = getSetting("expense_uuid", "");
                String state = getSetting("expenseRecord_state", "");
                Gson gson = new Gson();
                ArrayList<Field> fields = gson.fromJson(state, new TypeToken<List<Field>>() {
                }.getType());
                fieldListener.fieldBackClcik("Expense", expenseuuid, fields, fieldsmultimedia, VehicleUUID, uuid, "ExpenseIFTA", "", "Fuel", selector, insUuid, act, LicensePlate, "new");

            }
        }


        // Back-style navigation. The branch is chosen from the record kind and where the record
        // was opened from.
        entries.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // ReturnActivity can be null here, so it is compared from the constant
                        // side.
                        if (activity.equals("IDDLInspection") && "Vehicle".equals(ReturnActivity)) {

                            // Only switches the kind back to Vehicle. No reload or callback
                            // happens on this tap.
                            activity = "Vehicle";

                        } else if (activity.equals("Vehicle") && "Vehicle".equals(ReturnActivity)) {
                            // Reloads the vehicle named by uuidstrip, which createVehicleView sets
                            // to the last linked vehicle. The vehicle is rebuilt from its
                            // attribute metadata and attachments, then reopened in view mode.
                            Cursor dataCursor = select("*", "attribute_metadata", "WHERE uuid = " + sqlLiteral(uuidstrip) + " ORDER BY position ASC");
                            Cursor multiMediaCursor = select("attachments", "'Vehicle'", "WHERE uuid = " + sqlLiteral(uuidstrip));
                            fields.clear();
                            if (checkTable("DefaultFields")) {

                                // Each metadata row gives a field name (column 1) and its type
                                // columns (3 and 4). The value is read from the Vehicle table. A
                                // matching DefaultFields row, matched with underscores turned into
                                // spaces, supplies columns 6, 8 and 7. Without one, "1", "0" and
                                // "0" are used.
                                for (int ik = 0; ik < dataCursor.getCount(); ik++) {

                                    String value = getvalue(dataCursor.getString(1), "Vehicle", "WHERE uuid = " + sqlLiteral(uuidstrip));
                                    Cursor datarow = select("*", "DefaultFields", "WHERE Activities = 'Vehicle' AND name = " + sqlLiteral(dataCursor.getString(1).replace("_", " ")));

                                    // isFirst() is true only when the returned cursor sits on its
                                    // first row. An empty DefaultFields result therefore takes the
                                    // fallback branch.
                                    if (datarow.isFirst()) {
                                        value = ParseExtendedTypes(datarow.getString(4), value);
                                        Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, datarow.getString(6), datarow.getString(8), datarow.getString(7));

                                        fields.add(link);
                                    } else {
                                        value = ParseExtendedTypes(dataCursor.getString(4), value);
                                        Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, "1", "0", "0");

                                        fields.add(link);
                                    }
                                    datarow.close();
                                    dataCursor.moveToNext();
                                }
                            }

                            fieldsmultimedia.clear();
                            if (multiMediaCursor != null && multiMediaCursor.moveToFirst()) {

                                if (multiMediaCursor.getString(0) != null) {
                                    if (!multiMediaCursor.getString(0).equals("")) {

                                        // Each attachments value is a JSON object keyed by
                                        // attachment name, whose value holds length and
                                        // content_type. Example:
                                        // {"Icon":{"length":"120","content_type":"image/jpg"}}
                                        // adds one Field named Icon with filelength 120. A
                                        // non-numeric length throws NumberFormatException, which
                                        // this catch does not handle.
                                        for (int ik = 0; ik < multiMediaCursor.getCount(); ik++) {

                                            try {

                                                JSONObject jsonobj = new JSONObject(multiMediaCursor.getString(0));
                                                Iterator<?> keys = jsonobj.keys();
                                                Field multifield = new Field();

                                                while (keys.hasNext()) {
                                                    multifield = new Field();
                                                    String key = (String) keys.next();
                                                    multifield.name = key;
                                                    JSONObject jsonobj1 = new JSONObject(jsonobj.getString(key));
                                                    multifield.filelength = Integer.parseInt(jsonobj1.getString("length"));
                                                    multifield.contentType = jsonobj1.getString("content_type");
                                                    fieldsmultimedia.add(multifield);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            multiMediaCursor.moveToNext();
                                        }
                                    }
                                }
                            }

                            dataCursor.close();
                            multiMediaCursor.close();

                            // Hands the rebuilt vehicle to the host in view mode. The return stops
                            // the branches below from also running.
                            backClick.save("Vehicle", uuidstrip, fields, fieldsmultimedia, VehicleUUID, "", "", "", "", "", "", "", "", "View");
                            return;
                        } else if (activity.equals("IDDLDriverInformation")) {

                            contactLinkClick.getBackFromDriverInfo();

                        } else if (activity.equals("IDDLInspectionFailure")) {

                            Log.i("Click Tag", "Inside Click");

                            // The stored insUUIDAutoPretrip setting wins over the inspection uuid
                            // from the arguments whenever it is non-empty.
                            uuid = (getSetting("insUUIDAutoPretrip", "").equals("")) ? insUuid : getSetting("insUUIDAutoPretrip", "");
                            activity = "IDDLInspection";

                            fields.clear();
                            fieldsmultimedia.clear();
                            // For a new inspection, the unsaved fields and attachments are read
                            // back from SharedPrefUtil. The Date field is stamped with the current
                            // UTC time in the same pattern the rest of this class parses.
                            if (action.equals("new")) {
                                fields = (ArrayList<Field>) SharedPrefUtil.readObject(context, "NEW_INSPECTION_FIELDS");
                                fieldsmultimedia = (ArrayList<Field>) SharedPrefUtil.readObject(context, "NEW_INSPECTION_FIELDS_MULTI");
                                for(Field f:fields){

                                    if(f.getName().equals("Date")){

                                        SimpleDateFormat df_utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                        df_utc.setTimeZone(TimeZone.getTimeZone("GMT"));
                                        f.val = df_utc.format(new Date());
                                        break;
                                    }
                                }
                            }

                            // Returns to the inspection checklist with the restored lists and the
                            // tagged source "LogEntryDetailActivity".
                            backCheckClick.getGenralList(fields, fieldsmultimedia, linkuuid, insUuid, LicensePlate, "LogEntryDetailActivity", VehicleUUID, action);
                        } else if (ReturnActivity != null) {
                            // An empty ReturnActivity means there is no source record, so the
                            // screen goes back to the list. Any other value reloads the source
                            // record in place.
                            if (ReturnActivity.equals("")) {
                                Back();
                            } else {
                                BackFromLinkActivity();
                            }
                        } else {
                            Back();
                        }
                    }
                });


        Button editBtn = (Button) view.findViewById(R.id.edtbtn);

        // History and Telemetry records are read-only here, so the edit button is removed.
        if (activity.equals("History") || activity.equals("Telemetry")) {
            editBtn.setVisibility(View.GONE);
        }

        if (ReturnActivity != null) {
            // INVISIBLE, unlike GONE above, keeps the button's space in the layout while hiding
            // it.
            if (ReturnActivity.equals("Vehicle") || (activity.equals("Expense") && ReturnActivity.equals("IFTA"))) {
                editBtn.setVisibility(View.INVISIBLE);
            }
        }
        editBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // For IFTA, the title text was set from the IFTA Type field by
                        // createFieldView, so the edit screen receives the current type.
                        if (activity.equals("IFTA")) {
                            exttype = maintitle.getText().toString();
                        }
                        // An inspection failure keeps its own action, while every other record
                        // opens the editor in "edit" mode.
                        if (activity.equals("IDDLInspectionFailure")) {
                            fieldListener.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "", selector, insUuid, "", LicensePlate, action);

                        } else {
                            fieldListener.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", exttype, selector, insUuid, act, LicensePlate, "edit");
                        }
                        return;
                    }
                });


        View bttonCreateAttachment = view.findViewById(R.id.newcontact);
        bttonCreateAttachment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isAlreadyOpened guards each of these buttons, so a repeated tap while another
                // screen is opening does nothing.
                if (isAlreadyOpened())
                    return;
                String _Type = "Contact";
                // A new contact gets a fresh random uuid and this record's uuid as its link, so it
                // can be attached back to this record.
                String _uuid = UUID.randomUUID().toString();
                contactLinkClick.getEntryContact(_Type, _uuid, fields, fieldsmultimedia, VehicleUUID, uuid, activity, "", exttype, "", insUuid, act, LicensePlate, "new", "");
            }
        });

        View buttonLinkActivity = view.findViewById(R.id.linkactivity);
        buttonLinkActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAlreadyOpened())
                    return;
                // This formatter is set to GMT, so the literal Z matches the written time, as for
                // a new inspection's Date above.
                java.text.SimpleDateFormat df_utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df_utc.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateOnPhone = df_utc.format(new java.util.Date());

                // Builds a blank Activity from the DefaultFields template rows. Date-and-time
                // fields get the current UTC time, Location fields get the stored Location
                // setting, and all others get the template default in column 5. This replaces the
                // shown record's fields and attachments in memory.
                Cursor clr = dbAdapter.rawQuery("select * from DefaultFields WHERE Activities='Activity'", null);
                fields.clear();
                fieldsmultimedia.clear();
                for (clr.moveToFirst(); !clr.isAfterLast(); clr.moveToNext()) {
                    String fValue = "";
                    if (clr.getString(4).equals("Date and time")) fValue = dateOnPhone;
                    else if (clr.getString(4).equals("Location"))
                        fValue = getSetting("Location", null);
                    else fValue = clr.getString(5);

                    Field link = new Field(clr.getString(2), clr.getString(3), clr.getString(4),
                            fValue, clr.getString(6), clr.getString(8), clr.getString(7));
                    fields.add(link);
                }
                clr.close();

                String _Type = "Activity";
                String _uuid = UUID.randomUUID().toString();

                // Opens the new Activity in new mode, with this record as the source to return to.
                fieldListener.fieldBackClcik(_Type, _uuid, fields, fieldsmultimedia, VehicleUUID, uuid, activity, "", exttype, "", insUuid, act, LicensePlate, "new");
            }
        });

        View inspected = view.findViewById(R.id.inspassed);
        inspected.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        View failedInspect = view.findViewById(R.id.failedfieldsondetail);
        failedInspect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        View sync = view.findViewById(R.id.synchronize);
        sync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isAlreadyOpened())
                    return;
                // Hands the current record and its link state to the host's sync screen in edit
                // mode.
                contactLinkClick.getSynchronize(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", exttype, selector, insUuid, act, LicensePlate, "edit");
            }
        });

        View sendrecord = view.findViewById(R.id.sendrecord);
        sendrecord.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                if (isAlreadyOpened())
                    return;


                // uris have all path of attachment
                uris1.clear();


                // Copies attachments into the record's folder and builds mailSubject and mailText.
                // The intent below reads all three results, so this call must come first.
                createMailTextAndUri();


                // Sends all attachments at once. The subject and body come from the build step,
                // and BCC_EMAILID is inherited.
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.putExtra(android.content.Intent.EXTRA_BCC, new String[]{BCC_EMAILID});
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailText);
                sendIntent.setType("plain/text");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris1);
                startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));
            }

        });


        // Only Load records show the route button. It asks the host for the location screen in
        // view mode.
        if (activity.equals("Load")) {
            View lr = view.findViewById(R.id.linearLayout_LoadRoute);
            lr.setVisibility(View.VISIBLE);
            View btroute = view.findViewById(R.id.btn_Route);
            btroute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backClick.getLocation(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", exttype, listItem, insUuid, ReturnActivity, LicensePlate, "view");
                }
            });
        }


        return view;
    }

    /**
     * Reopens the IFTA record an Expense was reached from. The IFTA fields saved by
     * maintainRecordState are restored, and the Fuel field is replaced with this Expense's current
     * fuel amount plus a unit. The State/Prov value is kept in selector. The record reopens in
     * edit mode when an undeleted IFTA row with the saved uuid exists, and in new mode otherwise.
     */
    public void getPreviousIFTARecord() {
        String fuelValue = "", rulename = "";
        ArrayList<Field> fields = null;
        Gson gson = new Gson();

        String recordState = getSetting("record_state", "");
        fields = gson.fromJson(recordState, new TypeToken<List<Field>>() {
        }.getType());

        // The local uuid is the saved IFTA uuid, while this.uuid below is the Expense being shown.
        String uuid = getSetting("ifta_uuid", "");
        Cursor iftaCur = null;
        Cursor cur = dbAdapter.rawQuery("SELECT Fuel FROM Expense where deleted != 1 and uuid= " + sqlLiteral(this.uuid), null);
        cur.moveToFirst();

        if (cur.getCount() > 0) {
            fuelValue = cur.getString(0);
            rulename = getSetting("rulename", "");
            String unit = "";
            // Rule names containing Canada or Mexico use litres. Every other ruleset uses gallons.
            if (rulename.contains("Canada") || rulename.contains("Mexico")) {
                unit = "L";
            } else {
                unit = "Gal";
            }

            // Fuel is stored as a list-like string. The second element is the amount, shown with
            // the unit. Example: a value ending ,"40.5"] gives 40.5 Gal, because ']' and quotes are
            // stripped. A value with no comma leaves fuelValue as stored.
            String[] amtAndIftaType = fuelValue.split(",");
            if (amtAndIftaType.length > 1) {
                amtAndIftaType[1] = amtAndIftaType[1].replace("]", "").replace("\"", "");
                fuelValue = amtAndIftaType[1] + " " + unit;
            }
        }

        // Only the Fuel value is replaced. Every other restored field keeps the value it had when
        // the state was saved.
        for (Field field : fields) {
            if (field.name.equals("Fuel")) {
                field.val = fuelValue;
            }
            if (field.name.equals("State/Prov")) {
                selector = field.val;
            }
        }
        String status;
        if (checkTable("IFTA")) {
            iftaCur = select("*", "IFTA", "where deleted != 1 and uuid = " + sqlLiteral(uuid));
        }
        if (iftaCur != null && iftaCur.getCount() > 0) {
            status = "edit";
        } else {
            status = "new";
        }
        // Attachments are cleared so the IFTA record is not reopened with the Expense's
        // attachments.
        fieldsmultimedia.clear();
        fieldListener.fieldBackClcik("IFTA", uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, "", "", "Fuel", selector, insUuid, act, LicensePlate, status);
    }

    /**
     * Loads a stored inspection by uuid and shows it through the host. Fields are rebuilt from
     * attribute metadata, with value columns read from the table named by activity, and
     * attachments are parsed from the same table. The caller sets activity to "IDDLInspection"
     * first.
     */
    public void showPrevInspection(String iddlInspectionUUD) {
        Cursor dataCursor = select("*", "attribute_metadata", "where uuid = " + sqlLiteral(iddlInspectionUUD) + " order by position asc");
        Cursor multiMediaCursor = select("attachments", "'" + activity + "'", "where uuid = " + sqlLiteral(iddlInspectionUUD));

        fields.clear();

        if (checkTable("DefaultFields")) {

            for (int ik = 0; ik < dataCursor.getCount(); ik++) {

                String value = getvalue(dataCursor.getString(1), activity, "WHERE uuid = " + sqlLiteral(iddlInspectionUUD));
                // The metadata name is matched against DefaultFields with underscores turned into
                // spaces, as in the vehicle reload.
                Cursor datarow = select("*", "DefaultFields", "where Activities = " + sqlLiteral(activity) + " AND name=" + sqlLiteral(dataCursor.getString(1).replace("_", " ")));
                if (datarow.isFirst()) {
                    value = ParseExtendedTypes(datarow.getString(4), value);
                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, datarow.getString(6), datarow.getString(8), datarow.getString(7));
                    fields.add(link);
                } else {
                    value = ParseExtendedTypes(dataCursor.getString(4), value);
                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, "1", "0", "0");
                    fields.add(link);
                }
                datarow.close();
                dataCursor.moveToNext();
            }
        }
        fieldsmultimedia.clear();
        if (multiMediaCursor.getCount() > 0) {
            if (multiMediaCursor.getString(0) != null) {
                if (!multiMediaCursor.getString(0).equals("")) {

                    // The attachments column is parsed once per cursor row. Keys become attachment
                    // names, and length and content_type fill filelength and contentType.
                    for (int ik = 0; ik < multiMediaCursor.getCount(); ik++) {
                        try {
                            if (multiMediaCursor.getString(0) != null) {
                                JSONObject jsonobj = new JSONObject(multiMediaCursor.getString(0));
                                Iterator<?> keys = jsonobj.keys();
                                Field multifield = new Field();

                                while (keys.hasNext()) {
                                    multifield = new Field();
                                    String key = (String) keys.next();
                                    multifield.name = key;
                                    JSONObject jsonobj1 = new JSONObject(jsonobj.getString(key));
                                    multifield.filelength = Integer.parseInt(jsonobj1.getString("length"));
                                    multifield.contentType = jsonobj1.getString("content_type");
                                    fieldsmultimedia.add(multifield);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        multiMediaCursor.moveToNext();
                    }

                }
            }
        }

        dataCursor.close();
        multiMediaCursor.close();

        // The host is called only when at least one field was loaded. The inspection is handed
        // over with "Vehicle" as the place to return to.
        if (fields.size() > 0) {
            prevInspection = true;
            backClick.save(activity, iddlInspectionUUD, fields, fieldsmultimedia, VehicleUUID, "", "Vehicle", "", "", "", "", "", "", "");
        }
    }

    /**
     * Relabels the entries button, sets tab texts and the equipment section from the record kind,
     * then redraws all row groups. It is also called after BackFromLinkActivity swaps in the
     * source record, so it must rely only on the current members.
     */
    public void SetupScreen() {

        TextView contacttab = (TextView) view.findViewById(R.id.contacts);
        TextView activitytab = (TextView) view.findViewById(R.id.loadtracking);
        TextView multimediatab = (TextView) view.findViewById(R.id.sharedcontent);
        Button entriesbtn = (Button) view.findViewById(R.id.entries);
        Button backToMoreBtn = (Button) view.findViewById(R.id.backtomore);


        // The button names where it leads. Example: a Contact opened from a Load has
        // ReturnActivity "Load", so the button reads "Load". A DriverLog with no source reads
        // "Entries".
        if (ReturnActivity != null) {
            if (ReturnActivity.equals("")) {
                if (activity.equals("DriverLog")) {
                    entriesbtn.setText("Entries");
                } else if (activity.equals("IDDLInspectionFailure")) {
                    entriesbtn.setText("Back");
                } else if (activity.equals("IDDLDriverInformation")) {
                    // The driver profile replaces the entries button with the back-to-more button,
                    // but only when ReturnActivity is an empty string. A null ReturnActivity gives
                    // a "Back" label instead.
                    entriesbtn.setVisibility(View.GONE);
                    backToMoreBtn.setVisibility(View.VISIBLE);
                } else {

                    entriesbtn.setText(activity);
                }
            } else {

                if (activity.equals("IDDLInspectionFailure")) {
                    entriesbtn.setText("Back");
                } else if (ReturnActivity.equals("DriverLog")) {
                    entriesbtn.setText("Entries");
                } else if (ReturnActivity.equals("Vehicle")) {
                    entriesbtn.setText("Back");
                } else if (activity.equals("IDDLDriverInformation")) {
                    entriesbtn.setText("Back");

                } else if (ReturnActivity.equals("IDDLInspectionFailure")) {
                    entriesbtn.setText("Back");
                } else {
                    entriesbtn.setText(ReturnActivity);
                }
            }
        } else {

            if (activity.equals("DriverLog")) {
                entriesbtn.setText("Entries");
            } else if (activity.equals("IDDLInspectionFailure")) {
                entriesbtn.setText("Back");
            } else if (activity.equals("IDDLDriverInformation")) {
                entriesbtn.setText("Back");
            } else {
                entriesbtn.setText(activity);
            }
        }


        TextView fieldheadereqp = (TextView) view.findViewById(R.id.fieldheadingeqp);
        TableLayout dynamictableeqp = (TableLayout) view.findViewById(R.id.dynamiceqp);
        LinearLayout eqp = (LinearLayout) view.findViewById(R.id.eqp);

        // The equipment heading and table are shown only for inspections. The eqp block is hidden
        // here in all cases, and onCreateView shows it again for Expense.
        if (activity.equals("IDDLInspection")) {

            fieldheadereqp.setVisibility(View.VISIBLE);
            dynamictableeqp.setVisibility(View.VISIBLE);
            eqp.setVisibility(View.GONE);
        } else if (activity.equals("IDDLInspection")) {
            fieldheadereqp.setVisibility(View.VISIBLE);
            dynamictableeqp.setVisibility(View.VISIBLE);
            eqp.setVisibility(View.GONE);
        } else {

            fieldheadereqp.setVisibility(View.GONE);
            dynamictableeqp.setVisibility(View.GONE);
            eqp.setVisibility(View.GONE);
        }


        // Tab labels depend on the kind. The driver profile hides the activity tab entirely.
        if (activity.equals("DriverLog") || activity.equals("IDDLInspection")) {

            contacttab.setText("Contact");
            activitytab.setText("Load Tracking");
            multimediatab.setText("Shared Content");
        } else if (activity.equals("Vehicle") || activity.equals("Load") || activity.equals("Expense") || activity.equals("Activity") || activity.equals("Contact")) {

            contacttab.setText("Contact");
            activitytab.setText("Activity");
            multimediatab.setText("Shared Content");
        } else if (activity.equals("IDDLDriverInformation")) {
            contacttab.setText("Contact");
            activitytab.setVisibility(View.GONE);
            multimediatab.setText("Shared Content");
        }

        // Order matters. Attribute rows set the header title, subtitle and image first. Attachment
        // rows may then replace the header image with a picture. Linked vehicles then prefix the
        // subtitle with the vehicle name.
        createFieldView();
        createMultimediaFieldView();

        if (!activity.equals("IDDLInspectionFailure"))
            createVehicleView();

    }


    /**
     * Redraws the attribute rows from fields. On each row it also sets the header title, subtitle
     * and image for the record kind. It renames labels, formats values by extended type, hides
     * rows not meant for this kind, and wires a tap that opens the matching editor. Some branches
     * change field names in the shared list, so later lookups see the renamed values.
     */
    public void createFieldView() {

        if (checkTable("IDDLInspection")) {
            // Counts inspection rows for this uuid whose links text contains
            // IDDLInspectionFailure. Any count above zero shows the inspection as failed.
            Cursor cur = dbAdapter.rawQuery("SELECT * FROM IDDLInspection" + " " + "WHERE deleted = 0 AND links LIKE '%" + "IDDLInspectionFailure" + "%' AND uuid = " + sqlLiteral(uuid), null);
            failureCount = cur.getCount();
            cur.moveToFirst();
            cur.close();
        }

        TableLayout dynamictable = (TableLayout) view.findViewById(R.id.dynamic);
        LinearLayout passedfieldlayoutindetail = (LinearLayout) view.findViewById(R.id.passedlayoutindetail);
        LinearLayout inspected = (LinearLayout) view.findViewById(R.id.inspassed);
        LinearLayout failedfieldsondetail = (LinearLayout) view.findViewById(R.id.failedfieldsondetail);
        TextView faileditems = (TextView) view.findViewById(R.id.faileditems);
        maintitle = (TextView) view.findViewById(R.id.fieldheading);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        TextView passed = (TextView) view.findViewById(R.id.pass);
        dynamictable.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        Field obj = new Field();

        Field multiObj = new Field();

        // Admin list Show ================
        if (activity.equals("IDDLDriverInformation")) {
            String sAdminList = getSetting("AdminList", "");


            if (!sAdminList.equals("")) {
                try {

                    view.findViewById(R.id.adminListHeading).setVisibility(View.VISIBLE);

                    TableLayout adminListTable = (TableLayout) view.findViewById(R.id.dynamicAdminList);
                    adminListTable.setVisibility(View.VISIBLE);
                    adminListTable.removeAllViews();


                    JSONArray jArr = new JSONArray(sAdminList);

                    for (int index = 0; index < jArr.length(); index++) {
                        View retval = inflater.inflate(R.layout.detail_itemlistrow, null);
                        JSONObject jObj = jArr.getJSONObject(index);
                        String AdminCompYrNme = jObj.getString("company_name");
                        String AdminEmail = jObj.getString("email");

                        TextView ACYname = (TextView) retval.findViewById(R.id.entrytype);
                        ACYname.setText(AdminCompYrNme);
                        TextView ACYNemail = (TextView) retval.findViewById(R.id.entrydate);
                        ACYNemail.setText("UserId: " + AdminEmail);

                        ImageView selectorIcone = (ImageView) retval.findViewById(R.id.imageView1);
                        selectorIcone.setVisibility(View.GONE);
                        adminListTable.addView(retval);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < fields.size(); i++) {
            View retval = inflater.inflate(R.layout.dynamiclayoutdetail, null);
            // Each row view is tagged with its index. The clickable inner row gets its own "000"+i
            // tag below, which Integer.parseInt turns back into the index, so "0003" gives 3.
            retval.setTag("FieldView" + i);
            TextView attributetitle = (TextView) retval.findViewById(R.id.atitle);
            TextView attributevalue = (TextView) retval.findViewById(R.id.attvalue);
            TextView exp_link = (TextView) retval.findViewById(R.id.exp_link);
            fieldrow = (LinearLayout) retval.findViewById(R.id.fieldrow);

            obj = fields.get(i);
            // Before any kind-specific rule runs, the header title falls back to the first field's
            // value. The kind-specific branches below then overwrite it.
            Field firstObj = fields.get(0);

            // For IFTA, typeClass follows the IFTA Type field. The expense link on the Fuel row
            // and its tap handler both depend on it.
            if (activity.equals("IFTA") && obj.name.equals("IFTA Type")) {
                typeClass = obj.val;
            }

            // The expense link marker shows only on the Fuel row of a Fuel-type IFTA entry.
            if (activity.equals("IFTA") && obj.name.equals("Fuel") && typeClass.equals("Fuel")) {
                exp_link.setVisibility(View.VISIBLE);
            } else {
                exp_link.setVisibility(View.GONE);
            }


            if (!wait_time_rule && firstObj.val.equals("Waiting Time")) {
                maintitle.setText("Off Duty");
            } else {
                maintitle.setText(firstObj.val);
            }

            // The header rules scan the whole list on every row pass, so each pass ends with the
            // same result. Example: First Name "A", Last Name "B" and Company "C" give title "A B"
            // and subtitle "C", as long as First Name comes before Last Name.
            if (activity.equals("Contact")) {
                for (Field field : fields) {
                    if (field.name.equals("First Name")) {
                        maintitle.setText(field.val);
                    } else if (field.name.equals("Last Name")) {
                        maintitle.setText(maintitle.getText() + " " + field.val);
                    } else if (field.name.equals("Company")) {
                        subtitle.setText(field.val);
                    }
                }

                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.contactimage);

            } else if (activity.equals("Expense")) {
                // Renames the tax flag in the shared list. The underscore form becomes "Taxes
                // Paid?" later, when underscores are turned into spaces.
                if (obj.name.equals("Tax_Paid")) {
                    obj.name = "Taxes_Paid?";
                }
                if (obj.name.equals("Tax Paid")) {
                    obj.name = "Taxes Paid?";
                }
                for (Field field : fields) {
                    if (field.name.equals("Description")) {
                        maintitle.setText(field.val);
                    } else if (field.name.equals("Date")) {
                        subtitle.setText("Date: " + convertGMTtoTimeZone(field.val, "MM/dd/yy h:mm aa", null));
                    } else if (field.name.equals("Description")) {
                        subtitle.setText(subtitle.getText() + "Total: " + field.val.replace("[", "").replace("]", "").replace(",", "").replace("\"", " "));
                    }
                }

                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.moneyatt);
            } else if (activity.equals("IDDLInspection")) {

                // Result fields are removed from the shared list, so neither this row loop nor the
                // callbacks see them.
                for (int il = 0; il < fields.size(); il++) {
                    if (fields.get(il).name.equals("Result")) {
                        fields.remove(il);
                    }
                }

                passedfieldlayoutindetail.setVisibility(View.VISIBLE);
                // The pass or fail banner depends only on failureCount from the failure-link query
                // above.
                if (failureCount > 0) {
                    passed.setText("Failed");
                    passed.setTextColor(Color.RED);
                    failedfieldsondetail.setVisibility(View.VISIBLE);
                    faileditems.setText(failureCount + " Failured recorded");
                    inspected.setVisibility(View.GONE);
                } else {
                    passed.setText("Passed");
                    passed.setTextColor(getResources().getColor(R.color.green));
                    failedfieldsondetail.setVisibility(View.GONE);
                    inspected.setVisibility(View.VISIBLE);
                }

                for (Field field : fields) {
                    if (field.name.equals("Date")) {
                        maintitle.setText(convertGMTtoTimeZone(field.val, "MM/dd/yy h:mm aa", null));
                    } else if (field.name.equals("Type")) {
                        subtitle.setText(field.val);
                    }
                }

                // Start and End Inspection rows stay in the list but are not shown.
                if ((obj.name.equals("Start Inspection")) || obj.name.equals("End Inspection")) {
                    retval.setVisibility(View.GONE);
                }
                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.inspections);
            } else if (activity.equals("IDDLInspectionFailure")) {
                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.inspections);
                subtitle.setText("");
            } else if (activity.equals("Vehicle")) {
                for (Field field : fields) {
                    if (field.name.equals("Name")) {
                        maintitle.setText(field.val);
                    } else if (field.name.equals("Type")) {
                        subtitle.setText(field.val);
                    } else if (field.name.equals("License Plates")) {
                        subtitle.setText(subtitle.getText() + " - " + field.val);
                    }
                }
                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.equipments);
            } else if (activity.equals("Load")) {
                // A Load takes its title from Description. Distance rows are hidden.
                if (obj.name.equals("Description")) {
                    maintitle.setText(obj.val);
                } else if (obj.name.equals("Distance")) {
                    retval.setVisibility(View.GONE);
                }
                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.equipments);
            } else if (activity.equals("IDDLDriverInformation")) {
                ImageView selectorIcone = (ImageView) view.findViewById(R.id.imageView1);

                // The profile title uses Name with underscores shown as spaces. The subtitle shows
                // the Email as the user id.
                for (Field field : fields) {
                    if (field.name.equals("Name")) {
                        if (field.val != null)
                            maintitle.setText(field.val.replace("_", " "));
                    } else if (field.name.equals("Email")) {
                        subtitle.setText("UserId : " + field.val);
                    }
                }
                selectorIcone.setVisibility(View.GONE);
            } else if (activity.equals("IFTA")) {
                for (Field field : fields) {
                    if (field.name.equals("IFTA Type")) {
                        maintitle.setText(field.val);
                    }
                    if (field.name.equals("Start")) {
                        String start = convertGMTtoTimeZone(field.val, "MM/dd/yy h:mm aa", null);
                        subtitle.setText(start);
                    }
                    if (field.name.equals("State/Prov")) {
                        // selector takes the State/Prov value, which may be null, and is forwarded
                        // to the edit and sync callbacks.
                        if (selector == null) {
                            selector = "";
                        }
                        selector = field.val;
                    }
                    // Renames the Vehicle or Equipment field in the shared list to "Equipment
                    // Number".
                    if (field.name.equals("Vehicle") || field.name.equals("Equipment")) {
                        field.name = "Equipment Number";
                    }
                    ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                    im.setImageResource(R.drawable.equipments);
                }

            } else if (activity.equals("Activity")) {
                String son = "";
                for (Field field : fields) {
                    if (field.name.equals("Description")) {
                        maintitle.setText(field.val);
                    } else if (field.name.equals("Project")) {
                        if (field.val.equals("")) subtitle.setText("No Project" + ":");
                        else subtitle.setText(field.val);
                    } else if (field.name.equals("Start")) {

                        son = field.val;
                    } else if (field.name.equals("End")) {
                        String end = field.val;
                        // Integer division truncates, so 2h59m shows as 2 hour. This relies on
                        // Start coming before End in the field order; otherwise son is still ""
                        // and getDifference returns 0.
                        subtitle.setText(subtitle.getText() + ": Duration: " + getDifference(son, end) / (1000 * 60 * 60) + " hour");

                    }
                }
                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.activitycellimage);
            } else if (activity.equals("DriverLog")) {
                for (Field field : fields) {
                    if (field.name.equals("Type_Driver_Log")) {
                        maintitle.setText(field.val);
                    } else if (field.name.equals("Start")) {
                        subtitle.setText(convertGMTtoTimeZone(field.val, "MM/dd/yy h:mm aa", null));
                    }
                }
                ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                im.setImageResource(R.drawable.driving_icon);
            } else if (activity.equals("History")) {
                // Uses the first non-empty Odometer value, or "0" when there is none. The title
                // then reads "Type - odometer".
                String odometer = "0";
                for (Field field : fields) {
                    if (field.name.equals("Odometer")) {
                        if (!field.val.equals("")) {
                            odometer = field.val;
                            break;
                        }
                    }
                }

                for (Field field : fields) {
                    if (field.name.equals("Type")) {
                        maintitle.setText(field.val + " - " + odometer);
                    } else if (field.name.equals("Time")) {
                        try {
                            String hours = convertGMTtoTimeZone(field.val, "MM/dd/yy h:mm aa", null);
                            subtitle.setText(hours);
                            // For History, the row label also becomes the local time. The loop
                            // stops at the first Time field.
                            attributetitle.setText(hours);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            } else if (activity.equals("Telemetry")) {
                String vin = "";

                // Uses the first non-empty Vehicle VIN, so the title reads "Type - VIN".
                for (Field field : fields) {
                    if (field.name.equals("Vehicle VIN")) {
                        if (!field.val.equals("")) {
                            vin = field.val;
                            break;
                        }
                    }
                }

                for (Field field : fields) {
                    if (field.name.equals("Type")) {
                        maintitle.setText(field.val + " - " + vin);
                    } else if (field.name.equals("Date")) {
                        try {
                            String d = convertGMTtoTimeZone(field.val, "MM/dd/yy h:mm aa", null);
                            subtitle.setText(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            }

            // Display labels that differ from stored names. These branches change only the label,
            // not obj.name.
            if (obj.name.replace("_", " ").equals("Type Driver Log")) {
                attributetitle.setText("Type");
            } else if (activity.equals("Vehicle") && obj.name.equals("Name")) {
                attributetitle.setText("Number");       // for Vehicle Name Field
            } else if (activity.equals("IDDLInspectionFailure") && obj.name.equals("Vehicle ID")) {
                attributetitle.setText("License Plate Number");       // for Vehicle ID Field
            } else if (activity.equals("Vehicle") && obj.name.equals("Black_Box_Serial")) {
                String eld = "ELD";
                // The Black_Box_Serial label is prefixed AOBRD under an AOBRD subscription and ELD
                // otherwise.
                if (new ApplicationUtil(context).isAOBRDSubscription()) {
                    eld = "AOBRD";
                }

                attributetitle.setText(eld + " ID");       // for Vehicle Black Box Serial Field

            } else if (activity.equals("IDDLDriverInformation") && obj.name.equals("DriverID")) {
                attributetitle.setText("Driver ID");       // for Driver ID   Field
            } else {
                // Every other field is renamed in the shared list, with underscores becoming
                // spaces and "%23" becoming "#". Example: "Taxes_Paid?" becomes "Taxes Paid?", and
                // name checks after this point use the new form.
                obj.name = obj.name.replace("_", " ");
                obj.name = obj.name.replace("%23", "#");
                attributetitle.setText(obj.name);
            }


            // Stores the inspection type as typeodometer. Load Check maps to check, Post-trip to
            // postTrip, Daily to daily and Failed to Failed, and anything else to preTrip.
            if (activity.equals("IDDLInspection")) {
                if (obj.name.equals("Type")) {
                    if (obj.val.equals("Load Check")) {
                        setSetting("typeodometer", "check");
                    } else if (obj.val.equals("Post-trip")) {
                        setSetting("typeodometer", "postTrip");
                    } else if (obj.val.equals("Daily")) {
                        setSetting("typeodometer", "daily");
                    } else if (obj.val.equals("Failed")) {
                        setSetting("typeodometer", "Failed");
                    } else {
                        setSetting("typeodometer", "preTrip");
                    }
                }
                // The Start odometer label depends on typeodometer. The Type row must come earlier
                // in fields for this record's type to apply; otherwise the stored value from an
                // earlier screen is used.
                if (obj.name.equals("Start odometer")) {

                    if (getSetting("typeodometer", "").equals("check") || (getSetting("typeodometer", "").equals("postTrip"))) {
                        attributetitle.setText("Odometer");
                    } else {
                        attributetitle.setText("Start odometer");
                    }

                }
            }


            // Date-and-time values are only test-parsed here. A parse failure shows a short
            // "Error" toast, and the value is still formatted below.
            if (obj.extendedtype.equals("Date and time") && !obj.val.equals("")) {
                java.text.SimpleDateFormat df_utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                try {
                    df_utc.parse(obj.val);
                } catch (ParseException e) {
                    e.printStackTrace();
                    ToastUtil.ToastShort(getActivity(),"Error");
                }
                java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa");

                // Load times go through convertTime. Every other kind converts from GMT to the
                // local zone in "MM-dd-yy h:mm aa" form.
                if (activity.equals("Load")) {
                    if (obj.name.equals("PickUp")) {
                        subtitle.setText(convertTime(obj.val, "MM/dd/yy h:mm aa"));
                        attributevalue.setText(convertTime(obj.val, "MM/dd/yy h:mm aa"));
                    } else if (obj.name.equals("Delivery")) {
                        attributevalue.setText(convertTime(obj.val, "MM/dd/yy h:mm aa"));
                    } else if (obj.name.equals("Actual PickUp")) {
                        attributevalue.setText(convertTime(obj.val, "MM/dd/yy h:mm aa"));
                        // Actual PickUp replaces the subtitle set by PickUp unless its value is
                        // that one fixed timestamp.
                        if (!obj.val.equals("2222-01-01T23:59:59.000Z")) {
                            subtitle.setText(convertTime(obj.val, "MM/dd/yy h:mm aa"));

                        }
                    } else if (obj.name.equals("Actual Delivery")) {
                        attributevalue.setText(convertTime(obj.val, "MM/dd/yy h:mm aa"));
                    } else {
                        attributevalue.setText(convertTime(obj.val, "MM/dd/yy h:mm aa"));
                    }
                } else {
                    attributevalue.setText(convertGMTtoTimeZone(obj.val, "MM-dd-yy h:mm aa", null));
                }
            } else if (obj.extendedtype.equals("Location")) {
                // A Location value containing a quote is structured text, which
                // getLocationNameFromLocationField turns into a place name. Plain text is shown as
                // stored.
                if (null != obj.val && obj.val.contains("\"")) {
                    attributevalue.setText(getLocationNameFromLocationField(obj.val));
                } else if (null != obj.val) {
                    attributevalue.setText(obj.val);
                }
            } else {
                if (null != obj.val) {
                    if (!wait_time_rule && obj.val.equals("Waiting Time")) {
                        attributevalue.setText("Off Duty");
                    } else if (obj.name.equals("Status")) {
                        if (obj.val.equals("Yes")) {
                            attributevalue.setText("Pass");
                        } else {
                            attributevalue.setText("Fail");
                        }
                    } else {
                        attributevalue.setText(obj.val);
                    }
                }
            }

            // Rows are hidden per kind. Status, Sequence ID and Total Engine Hours are hidden on
            // vehicles. Origin is hidden outside Telemetry, ELD ID outside Telemetry and Vehicle,
            // Travel Time and Type on loads, Event Record Status everywhere, and Event Record
            // Origin on driver logs and telemetry.
            if (obj.name.equals("RestrictedDrivers") && activity.equals("Telemetry")) {
                retval.setVisibility(View.GONE);
            } else if (obj.name.equals("Status") || obj.name.equals("Sequence ID") || obj.name.equals("Total Engine Hours")) {

                if (activity.equals("Vehicle")) {
                    retval.setVisibility(View.GONE);
                }
            } else if (obj.name.equals("Origin")) {
                if (!activity.equals("Telemetry")) {
                    retval.setVisibility(View.GONE);
                }

            } else if (obj.name.equals("ELD ID")) {
                if (!activity.equals("Telemetry") && !activity.equals("Vehicle")) {
                    retval.setVisibility(View.GONE);


                }

            } else if (obj.name.equals("Travel Time")) {

                if (activity.equals("Load")) {
                    retval.setVisibility(View.GONE);
                }
            } else if (obj.name.equals("Type")) {

                if (activity.equals("Load")) {
                    retval.setVisibility(View.GONE);
                }
            } else if (obj.name.equals("Event Record Status")) {
                retval.setVisibility(View.GONE);
            } else if (obj.name.equals("Event Record Origin")) {

                if (activity.equals("DriverLog") || activity.equals("Telemetry")) {
                    retval.setVisibility(View.GONE);
                }
            }

            // Stored zone names are shown as abbreviations. The standard or daylight form is
            // picked by isStandardOffset for the matching zone id, which uses underscores where
            // the stored value may have a space, as with "America/New York". Fixed-offset zones
            // are marked "No DST", and unknown zones keep their stored text.
            if (obj.name.equals("Time Zone") && obj.val != null) {
                if (obj.val.equals("America/Anchorage")) {

                    if (isStandardOffset("America/Anchorage"))
                        attributevalue.setText("AKST");
                    else
                        attributevalue.setText("AKDT");

                } else if (obj.val.equals("America/Chicago")) {

                    if (isStandardOffset("America/Chicago"))
                        attributevalue.setText("CST");
                    else
                        attributevalue.setText("CDT");

                } else if (obj.val.equals("America/New York")) {

                    if (isStandardOffset("America/New_York"))
                        attributevalue.setText("EST");
                    else
                        attributevalue.setText("EDT");

                } else if (obj.val.equals("Pacific/Honolulu")) {

                    if (isStandardOffset("Pacific/Honolulu"))
                        attributevalue.setText("HST");
                    else
                        attributevalue.setText("HDT");

                } else if (obj.val.equals("America/Denver")) {

                    if (isStandardOffset("America/Denver"))
                        attributevalue.setText("MST");
                    else
                        attributevalue.setText("MDT");

                } else if (obj.val.equals("America/Los Angeles")) {

                    if (isStandardOffset("America/Los_Angeles"))
                        attributevalue.setText("PST");
                    else
                        attributevalue.setText("PDT");

                } else if (obj.val.equals("America/Halifax")) {
                    if (isStandardOffset("America/Halifax"))
                        attributevalue.setText("AST");
                    else
                        attributevalue.setText("ADT");

                } else if (obj.val.equals("America/St_Johns")) {
                    if (isStandardOffset("America/St_Johns"))
                        attributevalue.setText("NST");
                    else
                        attributevalue.setText("NDT");

                } else if (obj.val.equals("America/Miquelon")) {
                    if (isStandardOffset("America/Miquelon"))
                        attributevalue.setText("PMST");
                    else
                        attributevalue.setText("PMDT");

                } else if (obj.val.equals("America/Dawson_Creek")) {
                    attributevalue.setText("MST No DST");

                } else if (obj.val.equals("America/Regina")) {
                    attributevalue.setText("CST No DST");
                } else if (obj.val.equals("America/Resolute")) {
                    attributevalue.setText("EST No DST");

                } else if (obj.val.equals("America/Blanc-Sablon")) {
                    attributevalue.setText("AST No DST");
                }
            }

            // Odometer readings are shown with one decimal through getOneDecimalFormatedValue. A
            // non-numeric value makes the BigDecimal constructor throw NumberFormatException,
            // which ends the redraw.
            if (obj.name.equals("Odometer") || obj.name.equals("Start odometer") || obj.name.equals("Midnight odometer") || obj.name.equals("End odometer")) {
                if (obj.val != null && !obj.val.equals("")) {

                    BigDecimal bd = new BigDecimal(obj.val);
                    attributevalue.setText(getOneDecimalFormatedValue(bd));

                } else {
                    attributevalue.setText("");
                }
            }

            // Overwritten on every row, so after the loop exttype holds the last row's extended
            // type.
            exttype = obj.extendedtype.replace("_", " ");
            fieldrow.setTag("000" + i);
            fieldrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAlreadyOpened())
                        return;
                    // When the list pane is open, the first tap only closes it. The next tap opens
                    // the field.
                    if ((topLayout != null) && (topLayout.getVisibility() == View.VISIBLE)) {
                        fieldrow.setClickable(false);
                        topLayout.setVisibility(View.GONE);
                        listBtn.setVisibility(View.VISIBLE);
                    } else {
                        fieldrow.setClickable(true);
                        // The tag parses back to the row's index in fields. This holds only while
                        // the list has not changed since the redraw.
                        Field obj = fields.get(Integer.parseInt(view.getTag().toString()));
                        // IFTA Type, the Type of driver logs and activities, and Location fields
                        // open nothing when tapped.
                        if (obj.name.equals("IFTA Type")) {

                        } else if (obj.name.equals("Type") && activity.equals("DriverLog")) {

                        } else if (obj.name.equals("Type") && activity.equals("Activity")) {

                        } else if (obj.name.equals("Status")) {
                            // Status fields open the yes/no editor in view mode, with the row
                            // index as a string.
                            boolClick.getBooleanFragment(uuid, activity, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "" + (Integer.parseInt(view.getTag().toString())), obj.extendedtype, obj.val, insUuid, ReturnActivity, LicensePlate, "view");

                        } else if (obj.extendedtype.equals("Location")) {
                            // location fields are not opened from here
                        } else if (obj.name.equals("Fuel") && activity.equals("IFTA") && typeClass.equals("Fuel")) {
                            maintainRecordState(uuid, fields);
                            Cursor _cur = null;
                            String expenseUuid = "";
                            if (checkTable("IFTA") && checkTable("Expense")) {
                                _cur = dbAdapter.rawQuery("select links from IFTA where deleted != 1 and uuid= " + sqlLiteral(uuid), null);
                                _cur.moveToFirst();
                                // The Expense uuid is taken from the IFTA links text by
                                // getuuidFromLink. This cursor is moved to its first row before
                                // the call.
                                expenseUuid = getuuidFromLink(_cur);
                                Cursor dataCursor = select("*", "Expense", "where deleted != 1 and uuid = " + sqlLiteral(expenseUuid));
                                _cur = dataCursor;
                            }

                            if (!expenseUuid.equals("") && _cur != null && _cur.getCount() > 0) {
                                fieldsmultimedia.clear();
                                for (int ik = 0; ik < _cur.getCount(); ik++) {

                                    try {

                                        JSONObject jsonobj = new JSONObject(_cur.getString(_cur.getColumnIndex("attachments")));
                                        Iterator<?> keys = jsonobj.keys();
                                        Field multifield = new Field();

                                        while (keys.hasNext()) {
                                            multifield = new Field();
                                            String key = (String) keys.next();
                                            multifield.name = key;
                                            JSONObject jsonobj1 = new JSONObject(jsonobj.getString(key));
                                            multifield.filelength = Integer.parseInt(jsonobj1.getString("length"));
                                            multifield.contentType = jsonobj1.getString("content_type");
                                            fieldsmultimedia.add(multifield);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    _cur.moveToNext();
                                }
                                _cur.close();
                                ArrayList<Field> defaultFields = getDefaultFieldsWithValue("Expense", expenseUuid);
                                // Opens the Expense in edit mode with its default fields and
                                // values, with "IFTA" as the return kind.
                                backClick.save("Expense", expenseUuid, defaultFields, fieldsmultimedia, VehicleUUID, "", "IFTA", "", "", "", "", "", "", "edit");
                            } else {
                                fclick.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "" + (Integer.parseInt(view.getTag().toString())), obj.extendedtype, obj.val, insUuid, ReturnActivity, LicensePlate, "view");
                            }
                        } else {

                            fclick.onFieldClicked(uuid, activity, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "" + (Integer.parseInt(view.getTag().toString())), obj.extendedtype, obj.val, insUuid, ReturnActivity, LicensePlate, "view");
                        }
                    }
                }
            });
            dynamictable.addView(retval);
        }

    }

    /**
     * Turns any value into a quoted SQL string literal. String.valueOf turns null into the text
     * null, and sqlEscapeString wraps the text in single quotes and doubles inner quotes. Example:
     * a'b becomes 'a''b'.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Saves the IFTA uuid and its fields as Gson JSON in settings. getPreviousIFTARecord reads
     * both keys back.
     */
    public void maintainRecordState(String uuid, ArrayList<Field> fields) {
        Gson gson = new Gson();
        String state = gson.toJson(fields);
        setSetting("ifta_uuid", uuid);
        setSetting("record_state", state);
    }

    /**
     * Pulls a non-Vehicle uuid from the links text in column 0 of the cursor's current row. The
     * Vehicle pair is dropped first, then the text between the last ":" plus two characters and
     * the last quote is taken. Example: {"Vehicle":"v1","Expense":"e1"} becomes {,"Expense":"e1"}
     * and then gives e1. A links text with only a Vehicle pair, or an empty cursor, returns "".
     */
    public String getuuidFromLink(Cursor cur) {
        String uuid = "";
        if (cur.getCount() > 0) {
            if (!cur.getString(0).equals("")) {
                if (cur.getString(0).contains(":")) {
                    String str = cur.getString(0);
                    if (str.contains("Vehicle")) {
                        // Skips past Vehicle":" (10 characters), leaving the text that starts with
                        // the vehicle uuid. The uuid ends at the next quote.
                        str = str.substring(str.lastIndexOf("Vehicle") + "Vehicle\":\"".length());
                        String uid = str.substring(0, str.indexOf('"'));
                        String vehicle = "\"Vehicle\":\"" + uid + "\"";
                        str = cur.getString(0).replace(vehicle, "");
                    }
                    if (str.contains(":")) {
                        str = str.substring(str.lastIndexOf(":") + 2, str.lastIndexOf('"'));
                        uuid = str;
                    }
                }
            }
        }
        return uuid;
    }

    /**
     * Draws one row per attachment with an icon by content type, and can replace the header image
     * with a matching picture. It then lists Activities and Contacts linked from this uuid in the
     * link table. Tapping a linked entry loads it from attribute metadata and attachments and
     * opens it through the host. The member fields and fieldsmultimedia are replaced at tap time.
     */
    public void createMultimediaFieldView() {

        TableLayout dynamictablemultimedia = (TableLayout) view.findViewById(R.id.dynamicmultimedia);
        dynamictablemultimedia.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < fieldsmultimedia.size(); i++) {
            View retval = inflater.inflate(R.layout.multimediaviewdynamiclayout, null);

            retval.setTag("FieldView" + i);
            TextView attributetitle = (TextView) retval.findViewById(R.id.atitle);


            ImageView signimage = (ImageView) retval.findViewById(R.id.sighn);
            LinearLayout fieldrowmulti = (LinearLayout) retval.findViewById(R.id.fieldrowmulti);
            ObjFieldMedia = fieldsmultimedia.get(i);
            String type = ObjFieldMedia.contentType;

            // An attachment whose type is "Pic" gets a placeholder icon by record kind before any
            // file is checked.
            if (type.equals("Pic")) {
                if (activity.equals("Load")) {
                    signimage.setImageResource(R.drawable.equipments);
                } else if (activity.equals("Vehicle")) {
                    signimage.setImageResource(R.drawable.equipments);
                } else if (activity.equals("Expense")) {
                    signimage.setImageResource(R.drawable.money);
                }

            }

            attributetitle.setText(ObjFieldMedia.name);

            // val is set only when getImagePath finds a local file. It is the path later read when
            // the record is mailed, and without it the row shows only the name.
            String pathName = getImagePath(ObjFieldMedia.name, uuid);

            if (!pathName.equals("")) {
                ObjFieldMedia.val = pathName;

                if (ObjFieldMedia.contentType.equals("audio/mp3")) {
                    signimage.setImageResource(R.drawable.audio);
                } else if (ObjFieldMedia.contentType.equals("video/mp4")) {
                    signimage.setImageResource(R.drawable.video);
                } else if (type.equals("SIGNATURE")) {
                    Drawable d = Drawable.createFromPath(ObjFieldMedia.val);
                    signimage.setImageDrawable(d);

                } else if (ObjFieldMedia.contentType.equals("image/jpg")) {

                    Bitmap image = decodeBitmapFromFilePath(ObjFieldMedia.val);
                    String pictureType = "";
                    // The header image is replaced only by a picture whose name matches the kind's
                    // picture name. Vehicle and Load use Icon, Contact uses Picture, and Expense
                    // uses Receipt. Case is ignored, and inspection failures never change the
                    // header.
                    if (activity.equals("Vehicle") || activity.equals("Load")) {
                        pictureType = "Icon";

                    } else if (activity.equals("IDDLInspectionFailure") || activity.equals("Contact")) {
                        pictureType = "Picture";

                    } else if (activity.equals("Expense")) {

                        pictureType = "Receipt";
                    }

                    if (!activity.equals("IDDLInspectionFailure")) {
                        if (ObjFieldMedia.name.equalsIgnoreCase(pictureType)) {
                            ImageView im = (ImageView) view.findViewById(R.id.imageView1);
                            im.setImageBitmap(image);
                        }
                    }

                    // A JPEG that cannot be decoded falls back to the kind's placeholder icon.
                    if (image == null) {


                        if (activity.equals("Load")) {
                            signimage.setImageResource(R.drawable.equipments);
                        } else if (activity.equals("Vehicle")) {
                            signimage.setImageResource(R.drawable.equipments);
                        } else if (activity.equals("Expense")) {
                            signimage.setImageResource(R.drawable.money);
                        }
                    } else {
                        signimage.setImageBitmap(image);
                    }
                }
            }
            fieldrowmulti.setTag("000" + i);
            fieldrowmulti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAlreadyOpened())
                        return;
                    Field obj = fieldsmultimedia.get(Integer.parseInt(view.getTag().toString()));
                    // Audio opens the audio fragment, video opens the host's player, and JPEG
                    // opens the photo fragment. The last argument is "1" for the players and "0"
                    // for photos.
                    if (obj.contentType.equals("audio/mp3")) {
                        mclick.getAudio(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "" + Integer.parseInt(view.getTag().toString()), exttype, "", insUuid, act, LicensePlate, "view", "1");
                    } else if (obj.contentType.equals("video/mp4")) {
                        contactLinkClick.getVideoPlayer(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "" + Integer.parseInt(view.getTag().toString()), exttype, "", insUuid, act, LicensePlate, "view", "1");
                    } else if (obj.contentType.equals("image/jpg")) {
                        mclick.getPgotoFragment(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "" + Integer.parseInt(view.getTag().toString()), exttype, "", insUuid, act, LicensePlate, "view", "0");
                    }
                }
            });
            dynamictablemultimedia.addView(retval);
        }

        if (checkTable("Activity")) {
            // Linked Activities are those whose uuid appears as destination_uuid in link rows with
            // this uuid as source and name 'Activity', skipping deleted ones.
            curActivity = dbAdapter.rawQuery("SELECT * from Activity WHERE deleted !=1 AND uuid in (select destination_uuid from link WHERE source_uuid=" + sqlLiteral(uuid) + " AND name='Activity')", null);
            curActivity.moveToFirst();

            TableLayout dynamictableactivity = (TableLayout) view.findViewById(R.id.dynamicactivity);
            dynamictableactivity.removeAllViews();
            LayoutInflater inflaterActivity = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < curActivity.getCount(); i++) {

                View retvalActivity = inflaterActivity.inflate(R.layout.linkdynamic, null);
                retvalActivity.setTag("FieldView" + i);

                ImageView selectorIcone = (ImageView) retvalActivity.findViewById(R.id.linkimage);
                selectorIcone.setImageResource(R.drawable.activityred);

                TextView maintitle = (TextView) retvalActivity.findViewById(R.id.fieldheading);
                maintitle.setText(curActivity.getString(curActivity.getColumnIndex("Description")));

                TextView subtitle = (TextView) retvalActivity.findViewById(R.id.subtitle);
                TextView seleteuuid = (TextView) retvalActivity.findViewById(R.id.uuid);
                seleteuuid.setText(curActivity.getString(curActivity.getColumnIndex("uuid")));
                String project = "No Project";
                if (!curActivity.getString(curActivity.getColumnIndex("Project")).equals(""))
                    project = curActivity.getString(curActivity.getColumnIndex("Project"));
                // Linked activity rows always show a duration of 0 hour. The project reads "No
                // Project" when its column is empty.
                subtitle.setText(project + " : Duration 0 hour");

                LinearLayout dynamiclink = (LinearLayout) retvalActivity.findViewById(R.id.dynamiclink);
                dynamiclink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isAlreadyOpened())
                            return;
                        // The linked uuid is read from the row's hidden uuid text. The local
                        // variable hides the member uuid inside this handler.
                        TextView uuidTextView = (TextView) view.findViewById(R.id.uuid);
                        String uuid = uuidTextView.getText().toString();

                        Cursor dataCursor = select("*", "attribute_metadata", "where uuid = " + sqlLiteral(uuid) + " order by position asc");
                        Cursor multiMediaCursor = select("attachments", "'Activity'", "where uuid = " + sqlLiteral(uuid));


                        fields.clear();


                        if (checkTable("DefaultFields")) {


                            for (int ik = 0; ik < dataCursor.getCount(); ik++) {

                                String value = getvalue(dataCursor.getString(1), "Activity", "where uuid = " + sqlLiteral(uuid));
                                // Here the metadata name is matched as stored, without turning
                                // underscores into spaces as the vehicle and inspection reloads
                                // do.
                                Cursor datarow = select("*", "DefaultFields", "where Activities = 'Activity' AND name=" + sqlLiteral(dataCursor.getString(1)));


                                if (datarow.isFirst()) {
                                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, datarow.getString(6), datarow.getString(8), datarow.getString(7));
                                    fields.add(link);
                                } else {
                                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, "1", "0", "0");
                                    fields.add(link);
                                }

                                datarow.close();
                                dataCursor.moveToNext();
                            }

                        }
                        fieldsmultimedia.clear();
                        for (int ik = 0; ik < multiMediaCursor.getCount(); ik++) {
                            try {
                                JSONObject jsonobj = new JSONObject(multiMediaCursor.getString(0));
                                Iterator<?> keys = jsonobj.keys();
                                Field multifield = new Field();

                                while (keys.hasNext()) {
                                    multifield = new Field();
                                    String key = (String) keys.next();
                                    multifield.name = key;
                                    JSONObject jsonobj1 = new JSONObject(jsonobj.getString(key));
                                    multifield.filelength = Integer.parseInt(jsonobj1.getString("length"));
                                    multifield.contentType = jsonobj1.getString("content_type");
                                    fieldsmultimedia.add(multifield);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            multiMediaCursor.moveToNext();
                        }

                        dataCursor.close();
                        multiMediaCursor.close();

                        // Opens the tapped Activity through the host. The member lists now hold
                        // that Activity's fields and attachments.
                        backClick.save("Activity", uuid, fields, fieldsmultimedia, VehicleUUID, "", "", "", "", "", "", "", "", "");


                    }
                });

                dynamictableactivity.addView(retvalActivity);
                curActivity.moveToNext();
            }
            curActivity.close();

        }

        if (checkTable("Contact")) {

            TableLayout dynamictablecontact = (TableLayout) view.findViewById(R.id.dynamiccontact);
            dynamictablecontact.removeAllViews();
            LayoutInflater inflaterContact = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);


            // Linked contacts are found the same way as activities, through link rows named
            // 'Contact' from this uuid.
            curContact = dbAdapter.rawQuery("SELECT * from Contact WHERE deleted !=1 AND uuid in (select destination_uuid from link WHERE source_uuid=" + sqlLiteral(uuid) + " AND name='Contact')", null);
            curContact.moveToFirst();


            for (int i = 0; i < curContact.getCount(); i++) {


                View retvalcontact = inflaterContact.inflate(R.layout.linkdynamic, null);
                retvalcontact.setTag("FieldView" + i);

                ImageView selectorIcone = (ImageView) retvalcontact.findViewById(R.id.linkimage);
                selectorIcone.setImageResource(R.drawable.contactimage);

                TextView maintitle = (TextView) retvalcontact.findViewById(R.id.fieldheading);

                String name = curContact.getString(curContact.getColumnIndex("First_Name"));
                name += " " + curContact.getString(curContact.getColumnIndex("Last_Name"));
                maintitle.setText(name);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) maintitle.getLayoutParams();
                // The contact row has no subtitle, so the title gets a 12 px top margin.
                param.setMargins(0, 12, 0, 0);
                maintitle.setLayoutParams(param);
                TextView subtitle = (TextView) retvalcontact.findViewById(R.id.subtitle);
                subtitle.setText("");

                TextView seleteuuid = (TextView) retvalcontact.findViewById(R.id.uuid);
                seleteuuid.setText(curContact.getString(curContact.getColumnIndex("uuid")));

                LinearLayout dynamiclinkcontact = (LinearLayout) retvalcontact.findViewById(R.id.dynamiclink);
                dynamiclinkcontact.setTag(i);
                dynamiclinkcontact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isAlreadyOpened())
                            return;
                        TextView uuidTextView = (TextView) view.findViewById(R.id.uuid);
                        String uuid = uuidTextView.getText().toString();

                        Cursor dataCursor = select("*", "attribute_metadata", "where uuid = " + sqlLiteral(uuid) + " order by position asc");
                        // Attachments are read from the Contact table for the tapped contact.
                        Cursor multiMediaCursor = select("attachments", "'Contact'", "where uuid = " + sqlLiteral(uuid));

                        fields.clear();
                        if (checkTable("DefaultFields")) {
                            for (int ik = 0; ik < dataCursor.getCount(); ik++) {

                                String value = getvalue(dataCursor.getString(1), "Contact", "where uuid = " + sqlLiteral(uuid));
                                Cursor datarow = select("*", "DefaultFields", "where Activities = 'Contact' AND name=" + sqlLiteral(dataCursor.getString(1)));


                                if (datarow.isFirst()) {
                                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, datarow.getString(6), datarow.getString(8), datarow.getString(7));
                                    fields.add(link);
                                } else {
                                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, "1", "0", "0");
                                    fields.add(link);
                                }

                                datarow.close();
                                dataCursor.moveToNext();
                            }

                        }

                        fieldsmultimedia.clear();
                        for (int ik = 0; ik < multiMediaCursor.getCount(); ik++) {
                            try {
                                JSONObject jsonobj = new JSONObject(multiMediaCursor.getString(0));
                                Iterator<?> keys = jsonobj.keys();
                                Field multifield = new Field();

                                while (keys.hasNext()) {
                                    multifield = new Field();
                                    String key = (String) keys.next();
                                    multifield.name = key;
                                    JSONObject jsonobj1 = new JSONObject(jsonobj.getString(key));
                                    multifield.filelength = Integer.parseInt(jsonobj1.getString("length"));
                                    multifield.contentType = jsonobj1.getString("content_type");
                                    fieldsmultimedia.add(multifield);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            multiMediaCursor.moveToNext();
                        }

                        dataCursor.close();
                        multiMediaCursor.close();

                        backClick.save("Contact", uuid, fields, fieldsmultimedia, VehicleUUID, "", "", "", "", "", "", "", "", "");
                    }
                });

                dynamictablecontact.addView(retvalcontact);
                curContact.moveToNext();
            }
            curContact.close();

        }


    }


    /**
     * Lists vehicles linked from this record and rebuilds VehicleUUID from them. Each row is
     * marked "F - Inspect" in red when an inspection failure's links mention both this record and
     * the vehicle, and "P - Inspect" in green otherwise. It also records the last vehicle's uuid
     * in uuidstrip.
     */
    public void createVehicleView() {

        if (checkTable("Vehicle")) {

            if (checkTable("link")) {


                curEqp = dbAdapter.rawQuery("SELECT * from Vehicle WHERE deleted !=1 AND uuid in (select destination_uuid from link WHERE source_uuid=" + sqlLiteral(uuid) + " AND name='Vehicle')", null);
                curEqp.moveToFirst();


                TableLayout dynamictableeqp = (TableLayout) view.findViewById(R.id.dynamiceqp);
                dynamictableeqp.removeAllViews();
                LayoutInflater inflatereqp = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);


                if (VehicleUUID != null) {
                    // VehicleUUID is cleared and refilled on every call, so it matches the rows
                    // drawn.
                    VehicleUUID.clear();
                }

                int vehicleFailureCount = 0;
                for (int i = 0; i < curEqp.getCount(); i++) {


                    if (checkTable("IDDLInspectionFailure")) {
                        // A failure matches when its links text contains both this uuid and the
                        // vehicle's first column, each as a LIKE substring. The count is taken
                        // fresh for each vehicle.
                        Cursor cur = dbAdapter.rawQuery("SELECT * FROM IDDLInspectionFailure" + " " + "WHERE deleted !=1 and links like " + sqlLiteral("%" + this.uuid + "%") + " and links like " + sqlLiteral("%" + curEqp.getString(0) + "%"), null);
                        vehicleFailureCount = cur.getCount();
                        cur.moveToFirst();
                        cur.close();
                    }

                    View retval = inflatereqp.inflate(R.layout.linkdynamic, null);
                    retval.setTag("FieldView" + i);

                    ImageView selectorIcone = (ImageView) retval.findViewById(R.id.linkimage);
                    TextView inspeted = (TextView) retval.findViewById(R.id.inspected);
                    inspeted.setVisibility(View.VISIBLE);
                    selectorIcone.setImageResource(R.drawable.equipments);

                    TextView maintitle = (TextView) retval.findViewById(R.id.fieldheading);
                    maintitle.setText(curEqp.getString(curEqp.getColumnIndex("Name")));

                    // For the last vehicle, the header subtitle is prefixed with the vehicle name.
                    // Example: a subtitle "Pre-trip" with last vehicle "Truck 7" becomes "Truck 7
                    // - Pre-trip". The subtitle here is the member header view, since the row's
                    // local subtitle is declared below.
                    if (i == curEqp.getCount() - 1) {
                        TextView subtitle1 = (TextView) view.findViewById(R.id.subtitle);
                        subtitle.setText(curEqp.getString(curEqp.getColumnIndex("Name")) + " - " + subtitle1.getText().toString());
                    }

                    if (vehicleFailureCount > 0) {
                        inspeted.setText("F - Inspect");
                        inspeted.setTextColor(Color.RED);
                    } else {
                        inspeted.setText("P - Inspect");
                        inspeted.setTextColor(getResources().getColor(R.color.green));
                    }
                    TextView subtitle = (TextView) retval.findViewById(R.id.subtitle);
                    subtitle.setText(curEqp.getString(curEqp.getColumnIndex("Type")) + " - " + curEqp.getString(curEqp.getColumnIndex("License_Plates")));
                    // Stored as "Type =Name =uuid", with a space before each "=".
                    resultType.add((curEqp.getString(curEqp.getColumnIndex("Type")) + " =" + curEqp.getString(curEqp.getColumnIndex("Name"))) + " =" + curEqp.getString(curEqp.getColumnIndex("uuid")));


                    LinearLayout dynamiclink = (LinearLayout) retval.findViewById(R.id.dynamiclink);
                    final TextView uuidTextView = (TextView) retval.findViewById(R.id.uuid);
                    uuidTextView.setText(curEqp.getString(curEqp.getColumnIndex("uuid")));
                    lplate = curEqp.getString(curEqp.getColumnIndex("License_Plates"));
                    dynamiclink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isAlreadyOpened())
                                return;
                            // Opens the checklist for the tapped vehicle. The vehicle uuid comes
                            // from the row's hidden uuid text, and this record's uuid is the
                            // inspection link.
                            backCheckClick.getGenralList(fields, fieldsmultimedia, uuidTextView.getText().toString(), uuid, lplate, "LogEntryDetailActivity", VehicleUUID, action);


                        }
                    });
                    dynamictableeqp.addView(retval);
                    // Example: Type "Tractor", uuid u1, Name "7" and Plate "P1" give "Tractor
                    // =u1=7 =P1 ", with no space before the second "=".
                    VehicleUUID.add((curEqp.getString(curEqp.getColumnIndex("Type")) + " =" + curEqp.getString(curEqp.getColumnIndex("uuid")) + '=' + curEqp.getString(curEqp.getColumnIndex("Name"))) + " =" + curEqp.getString(curEqp.getColumnIndex("License_Plates")) + " ");
                    // Left holding the last linked vehicle's uuid. The entries button reloads this
                    // vehicle when going back to Vehicle.
                    uuidstrip = curEqp.getString(curEqp.getColumnIndex("uuid"));
                    curEqp.moveToNext();

                }
                curEqp.close();

            }
        }

    }

    /**
     * Returns the span from oldDate to newDate in milliseconds. Both must match
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; if either fails to parse, 0 is returned. The format has no
     * time zone set, so both are read in the device zone; that cancels
     * out in the difference. Example: 08:00 to 10:30 on the same day gives 9000000.
     */
    public static long getDifference(String oldDate, String newDate) {

        java.text.SimpleDateFormat df_utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        java.util.Date d1 = null;
        java.util.Date d2 = null;

        try {
            d1 = df_utc.parse(oldDate);
            d2 = df_utc.parse(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d1);

        Calendar c1 = Calendar.getInstance();
        c1.setTime(d2);
        long tt = c.getTimeInMillis();
        // Negative when newDate is earlier than oldDate.
        long diff = c1.getTimeInMillis() - c.getTimeInMillis();

        long diffh = diff / (60 * 60 * 1000);
        long diffm = diff / (60 * 1000);

        return diff;

    }

    /**
     * Leaves the detail screen for the list. The driver profile returns through the host. A
     * DriverLog with an empty typeClass goes to the logs tab, and other kinds go to the entries
     * list for activity. The field list is then cleared.
     */
    public void Back() {

        if (activity.equals("IDDLDriverInformation")) {
            contactLinkClick.getBackFromDriverInfo();
        } else {
            if (activity.equals("DriverLog") && typeClass.equals("")) {
                tabClick.getLogs(view);
            } else {
                click.getEntries(activity);
            }
            fields.clear();
        }
    }


    //********** Reload the linked record and show it again *******/
    public void BackFromLinkActivity() {

        this.fields.clear();
        Cursor dataCursor = select("*", "attribute_metadata", "where uuid = " + sqlLiteral(linkuuid) + " order by position asc");
        Cursor multiMediaCursor = select("attachments", "'" + ReturnActivity + "'", "where uuid = " + sqlLiteral(linkuuid));

        fields.clear();

        if (checkTable("DefaultFields")) {

            for (int ik = 0; ik < dataCursor.getCount(); ik++) {

                String value = getvalue(dataCursor.getString(1), ReturnActivity, "where uuid = " + sqlLiteral(linkuuid));
                // DefaultFields rows are matched by the kind named in ReturnActivity and the
                // stored field name.
                Cursor datarow = select("*", "DefaultFields", "where Activities = " + sqlLiteral(ReturnActivity) + " AND name=" + sqlLiteral(dataCursor.getString(1)));


                if (datarow.isFirst()) {
                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, datarow.getString(6), datarow.getString(8), datarow.getString(7));
                    fields.add(link);
                } else {
                    Field link = new Field(dataCursor.getString(1), dataCursor.getString(3), dataCursor.getString(4), value, "1", "0", "0");
                    fields.add(link);
                }
                datarow.close();
                dataCursor.moveToNext();
            }

        }
        fieldsmultimedia.clear();

        for (int ik = 0; ik < multiMediaCursor.getCount(); ik++) {

            try {

                JSONObject jsonobj = new JSONObject(multiMediaCursor.getString(0));
                Iterator<?> keys = jsonobj.keys();
                Field multifield = new Field();

                while (keys.hasNext()) {
                    multifield = new Field();
                    String key = (String) keys.next();
                    multifield.name = key;
                    JSONObject jsonobj1 = new JSONObject(jsonobj.getString(key));
                    multifield.filelength = Integer.parseInt(jsonobj1.getString("length"));
                    multifield.contentType = jsonobj1.getString("content_type");
                    fieldsmultimedia.add(multifield);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            multiMediaCursor.moveToNext();
        }

        dataCursor.close();
        multiMediaCursor.close();

        // The source record becomes the current one. Clearing the link makes the entries button go
        // back to the list, not to another link, and SetupScreen then redraws everything for the
        // new kind.
        uuid = linkuuid;
        activity = ReturnActivity;
        linkuuid = "";
        ReturnActivity = "";

        SetupScreen();

    }

    /**
     * URIs of attachment copies for the send intent. The send handler clears it before each build,
     * so attachments from earlier sends are not repeated.
     */
    ArrayList<Uri> uris1 = new ArrayList<Uri>();

    /**
     * Builds the attachments and text for mailing the shown record. Each attachment is copied into
     * multiMediaFilePath plus uuid, audio as name.3gp and video as name.mp4, and images are
     * re-encoded as name.png. The file URIs go into uris1. The body starts with the header title
     * and subtitle, followed by the admin list and one "name - value" line per field. Extra
     * sections are added for attachments and loads. The subject is chosen by record kind.
     */
    private void createMailTextAndUri() {
        boolean isAtt = false;
        String signtxt = "_____________";
        int i;
        String deltime = "";

        String loca = "";


        //Create Attached file if any
        for (int iii = 0; iii < fieldsmultimedia.size(); iii++) {

            // Decoded for every attachment, but the bitmap is used only in the image branch.
            Bitmap image = BitmapFactory.decodeFile(fieldsmultimedia.get(iii).val);

            String Directory = multiMediaFilePath + uuid;

            File direct = new File(Directory);
            if (!direct.exists()) {
                // The per-record folder is created when missing, so the copies below have a place
                // to go.
                direct.mkdirs();
            }

            FileOutputStream out;
            File path2 = null;

            if (fieldsmultimedia.get(iii).contentType.equals("audio/mp3")) {
                try {
                    path2 = new File(direct, fieldsmultimedia.get(iii).name + ".3gp");
                    // The source path is the stored path with "png" replaced. Example: ".../a.png"
                    // is read as ".../a.3gp". The bytes are copied in 128-byte chunks until read
                    // returns -1.
                    FileInputStream in = new FileInputStream(fieldsmultimedia.get(iii).val.replace("png", "3gp"));
                    FileOutputStream sm = new FileOutputStream(path2);
                    byte[] buff = new byte[128];
                    int i1;
                    while ((i1 = in.read(buff, 0, 128)) > -1) {
                        sm.write(buff, 0, i1);
                    }
                    in.close();
                    sm.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fieldsmultimedia.get(iii).contentType.equals("video/mp4")) {
                try {
                    path2 = new File(direct, fieldsmultimedia.get(iii).name + ".mp4");
                    // Video uses the same path rewrite with "mp4".
                    FileInputStream in = new FileInputStream(fieldsmultimedia.get(iii).val.replace("png", "mp4"));
                    FileOutputStream sm = new FileOutputStream(path2);
                    byte[] buff = new byte[128];
                    int i1;
                    while ((i1 = in.read(buff, 0, 128)) > -1) {
                        sm.write(buff, 0, i1);
                    }
                    in.close();
                    sm.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fieldsmultimedia.get(iii).contentType.equals("image/jpg")) {

                File imageFile = null;
                try {
                    if (fieldsmultimedia.get(iii).name != null) {
                        // Any image not named Signature is written as a full-quality PNG. isAtt is
                        // set only here, so the Multimedia section below appears only when an
                        // image was written.
                        if (!fieldsmultimedia.get(iii).name.equals("Signature")) {
                            imageFile = new File(direct, fieldsmultimedia.get(iii).name + ".png");
                            out = new FileOutputStream(imageFile);
                            image.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            path2 = imageFile;
                            isAtt = true;

                        }
                    }
                } catch (Exception e) {
                    Log.v("log_tag", e.toString());
                    imageFile.deleteOnExit();
                }
            }

            // A URI is added only for attachments that set path2, so other content types and
            // Signature images are left out.
            if (path2 != null) {
                Uri pathUri = Uri.fromFile(path2);
                uris1.add(pathUri);
            }
        }

        // PDF report attachment
        if (activity.equals("PDF")) {
            Uri pdf = Uri.fromFile(new File("/sdcard/report.pdf"));
            uris1.add(pdf);
        }

        //************** Create MailText ***************

        if (!activity.equals("PDF")) {
            // The body opens with the header title and subtitle as drawn on screen. PDF reports
            // skip it.
            mailText = maintitle.getText() + " - " + subtitle.getText() + "\n";
            mailText += "\n";
            mailText += "-----------\n";
        }


        String sAdminList = getSetting("AdminList", "");


        // When AdminList holds a non-empty JSON array, an Admin block lists each "company -
        // UserId: email" line and closes with a rule after the last entry. Bad JSON is logged and
        // the block may be partial.
        if (!sAdminList.equals("")) {

            try {
                JSONArray jArr = new JSONArray(sAdminList);

                if (jArr.length() > 0) {
                    mailText += "Admin:" + "\n";
                    mailText += "-----------\n";
                }
                for (int index = 0; index < jArr.length(); index++) {
                    JSONObject jObj = jArr.getJSONObject(index);
                    String AdminCompYrNme = jObj.getString("company_name");
                    String AdminEmail = jObj.getString("email");
                    String admin = AdminCompYrNme + " - UserId: " + AdminEmail;
                    mailText += admin + "\n";
                    if (index == jArr.length() - 1) {
                        mailText += "\n-----------\n";
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (i = 0; i < fields.size(); i++) {
            // Each field adds "name - value", with null values showing as the text null.
            String fieldmailtext = fields.get(i).name + " - " + fields.get(i).val + "\n";
            mailText += fieldmailtext;

            // The subject is reset to its base text on every pass and rebuilt by scanning all
            // fields, so the value left after the last field is the one sent. Example for a
            // Contact: First Name "A" and Last Name "B" give the base text plus " - A B".
            mailSubject = "Mobile Warrior - DriverLog";
            if (activity.equals("DriverLog")) {
                for (Field field : fields) {
                    if (field.name.equals("Type Driver Log") && !"".equals(field.val)) {
                        mailSubject = mailSubject + " - " + field.val;
                    }
                }
            } else if (activity.equals("IDDLInspection")) {
                mailSubject = "Mobile Warrior - " + "IDDLInspection";
                for (Field field : fields) {
                    if (field.name.equals("Date") && !"".equals(field.val)) {
                        mailSubject = mailSubject + " - " + field.val;
                    }
                }
            } else if (activity.equals("IDDLInspectionFailure")) {
                // For an inspection failure, the subject is rebuilt only on the Equipment Name
                // pass, from that value and any Name field.
                if (fields.get(i).name.equals("Equipment Name")) {

                    mailSubject = "Vehicle(" + fields.get(i).val + ") ";
                    for (Field field : fields) {
                        if (field.name.equals("Name")) {
                            mailSubject += "InspectionFailure" + " " + field.val;
                        }
                    }

                }
            } else if (activity.equals("Vehicle")) {
                mailSubject = "Mobile Warrior - " + "Vehicle";
                for (Field field : fields) {
                    if (field.name.equals("Name") && !"".equals(field.val)) {
                        mailSubject = mailSubject + " - " + field.val;
                    }
                }
            } else if (activity.equals("Activity")) {
                mailSubject = "Mobile Warrior - " + "Activity";
                for (Field field : fields) {
                    if (field.name.equals("Description") && !"".equals(field.val)) {
                        mailSubject = mailSubject + " - " + field.val;
                    }
                }
            } else if (activity.equals("Contact")) {
                mailSubject = "Mobile Warrior - " + "Contact";
                for (Field field : fields) {
                    if (field.name.equals("First Name") && !"".equals(field.val)) {
                        mailSubject = mailSubject + " - " + field.val;
                    } else if (field.name.equals("Last Name")) {
                        mailSubject = mailSubject + " " + field.val;
                    }
                }
            } else if (activity.equals("Load")) {


                mailSubject = "Mobile Warrior - " + "Load";

                for (Field field : fields) {
                    if (field.name.equals("Description") && !"".equals(field.val)) {
                        mailSubject = mailSubject + " - " + field.val;
                    } else if (field.name.equals("Receiver") && !"".equals(field.val)) {
                        // For loads, the receiver, delivery time and delivery location are kept
                        // for the acknowledgement sentence added after the loop.
                        signtxt = field.val;
                    } else if (field.name.equals("Delivery")) {
                        deltime = field.val;
                    } else if (field.name.equals("Delivery Location")) {
                        loca = field.val;
                    }
                }
            } else if (activity.equals("Expense")) {
                mailSubject = "Mobile Warrior - " + "Expense";
                for (Field field : fields) {
                    if (field.name.equals("Description")) {
                        mailSubject = mailSubject + " - " + field.val;
                    }
                }
            } else if (activity.equals("IDDLDriverInformation")) {
                mailSubject = "Mobile Warrior";
                for (Field field : fields) {
                    if (field.name.equals("Name") && !"".equals(field.val)) {
                        mailSubject = mailSubject + " - " + field.val;
                    }
                    if (field.name.equals("Email")) {
                        mailSubject = mailSubject + " - " + field.val;
                    }
                }
            }
        }

        if (!activity.equals("PDF")) {
            // The Multimedia section appears only when a PNG was written. For loads, the line says
            // the receipt is attached.
            if (isAtt) {
                mailText += "-----------\n";
                mailText += "\n";
                mailText += "Multimedia\n";
                mailText += "-----------\n";

                if (activity.equals("Load")) {
                    mailText += "Received By - (attached to email)\n";
                    mailText += "-----------\n";
                } else
                    mailText += "Icon attached to email\n";
            }
        }

        //Loads
        if (activity.equals("Load")) {
            mailText += "\n";
            // When no non-empty Receiver field exists, the sentence keeps the underline
            // placeholder where the name would go.
            mailText += "The receivor " + "" + signtxt + " acknowledges that the shippment was received at " + deltime + " " + loca + "" + " in good order and as expected.\n";

        }

        // A PDF report always gets the fixed report subject, replacing any subject set above.
        if (activity.equals("PDF"))
            mailSubject = "Mobile Warrior Report";
    }


}
