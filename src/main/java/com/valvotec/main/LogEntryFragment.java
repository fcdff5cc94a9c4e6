/*
 * Shows one stored or new record as editable rows and saves it to the local database. The record
 * kind comes from the "activity" argument, such as DriverLog, IDDLInspection,
 * IDDLInspectionFailure, Expense, IFTA, Vehicle, Load, Contact, Activity or IDDLDriverInformation.
 * onCreateView copies the arguments into shared fields (fields, fieldsmultimedia, VehicleUUID,
 * uuid, action and others) and installs the click handlers. createFieldView,
 * createMultimediaFieldView and createVehicleField rebuild the three row tables from those lists,
 * and a row click hands the current lists to the host activity through the listener interfaces
 * cast in onAttach. Saving runs commonSaveAction, which validates and may stop at a dialog, then
 * saveRecord, which writes the record, link rows and links JSON and then may prompt or send
 * odometer broadcasts, then starts synchronization.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import android.app.Activity;
import com.valvotec.util.CommonData;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.widget.ProgressBar;
import com.google.gson.Gson;
import com.valvotec.util.ImageLoader;
import java.io.File;
import android.database.DatabaseUtils;
import android.database.SQLException;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import android.content.DialogInterface;
import android.text.TextUtils;
import com.lorvatix.util.LogUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.FixLocationRecords;
import java.util.HashMap;
import java.util.TreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import java.util.concurrent.TimeUnit;
import org.joda.time.DateTimeComparator;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Settings, the database adapter and formatting helpers come from Common. The state lives in
 * package-private fields that the anonymous listeners read when they run, not when they are
 * installed, so a value changed after onCreateView (for example action or fields) is what a later
 * click sees.
 */
public class LogEntryFragment extends Common {

    /**
     * Host activity cast in onAttach. Nearly every row click and the save paths pass it the
     * fragment's current lists so it can open an editor or the next screen, always with the same
     * fourteen-argument shape.
     */
    FieldClickInterface click;
    /**
     * These listeners are all the same host activity, cast in onAttach, and they stay null until
     * then, so no click handler may run before the fragment is attached.
     */
    EntryFragment.OnEntrySelectedListener entrySelectedListener;
    CheckListFragment.CheckListListener checkListListener;
    DashBoardFragment.OnDashBoardClick dashBoardClick;
    Common.TabClick tabClick;
    MultimediaFragmentTablet.MultimediaListener mclick;
    NewAttributeFragment.NewAttributeListener boolClick;
    /**
     * Singleton assigned in onAttach. Its odometer reading prefills new IFTA odometers and is
     * compared with typed odometers when the ELD setting is "true".
     */
    BlackBoxValues blackBoxValues;
    /**
     * Root of the inflated layout. Every rebuild method finds its tables through it, so
     * createFieldView, createMultimediaFieldView and createVehicleField only work after
     * onCreateView has set it.
     */
    View view = null;
    /**
     * Editable attribute list. Rows are bound to it by position, so removing or appending an entry
     * requires a full rebuild to re-tag rows, and onStart replaces it with the list stored in the
     * arguments.
     */
    ArrayList<Field> fields = new ArrayList<Field>();
    /**
     * Attachment list for the multimedia table. saveRecord turns it into the attachments stub
     * JSON, so each entry needs name, filelength and contentType set.
     */
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    /**
     * Equipment entries as built in saveRecord and addVehicleUUID, in the form "Type =uuid=Name
     * =Plate ". Splitting on "=" with StringTokenizer gives type, uuid, name and plate in that
     * order, and code here reads tokens by position.
     */
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    /**
     * Filled in saveRecord for a failure report with entries in the same "Type =uuid=Name =Plate "
     * form. Only the first entry's second token (the vehicle uuid) is read.
     */
    ArrayList<String> AutoPretripVehicleUUID = new ArrayList<String>();
    String PicType;
    /**
     * Base folder from GlobalData. createMailTextAndUri writes attachment copies under this path
     * followed by the record uuid.
     */
    private String multiMediaFilePath;
    /**
     * action is "new" or "edit" and is compared with equals in many places, so most paths need it
     * non-null. iftaLink holds the open links text from createLink, taken between the two link
     * inserts in saveRecord.
     */
    String uuid = "", action = "", activity = "", exttype = "", iftaLink = "";
    /**
     * selector comes from the arguments. For IFTA it may hold a jurisdiction picked elsewhere, and
     * for an Expense opened from IFTA it is the IFTA uuid. linkuuid and ReturnActivity identify
     * the record this one was opened from.
     */
    String selector = "", linkactivity = "", ReturnActivity = "", linkuuid = "";
    /**
     * Context for inspection failures. insUuid is the parent inspection, while LicensePlate and
     * act are passed through to the host callbacks unchanged.
     */
    String LicensePlate = "", act = "", insUuid = "";
    String attname, attribute, attval, attvalue, getValue, listitem, type;
    Field obj;
    /**
     * Reassigned for every row built, so fieldrow and plus refer to the last row. midnightOdometer
     * and endOdometer are looked up only for IDDLInspection and hidden once those fields exist.
     */
    LinearLayout fieldrow, plus, endOdometer, midnightOdometer;
    TextView eqpHead, performInspection;
    DatePicker dpResult;
    int year, month, day, hour, minute;
    /**
     * For IFTA, typeClass is the IFTA Type value (for example Fuel) read while rows are built.
     * listItem remembers a chosen jurisdiction across rebuilds so State/Prov keeps it.
     */
    String typeClass = "", listItem = "";
    /**
     * Odometer and Date of the inspection being saved. saveRecord captures them for the pre-trip
     * end-odometer update and the go-off-duty check.
     */
    String startOdometers = "";
    String dateInspection = "";
    int j = 0;

    /**
     * ObjField is set to the first field when a vehicle is created from an inspection.
     * ObjFieldMedia is reassigned to each multimedia row's field while that table is rebuilt.
     */
    Field ObjField = new Field();
    Field ObjFieldMedia = new Field();
    TextView maintitle;
    TableLayout linlActivityContainer;
    /**
     * Application context, which outlives the activity. It is used for shared preferences,
     * broadcasts and the helper classes.
     */
    Context context;
    ImageView deleteBtn;
    FieldFragment.FieldListener fieldListener;
    /**
     * Off-duty rule hours as whole-number text. getOffDutyTime multiplies it by 60, so "10" allows
     * up to 600 minutes of off-duty time.
     */
    String off_duty_rule = "";
    /**
     * Taken from the ruleset. When false, a "Waiting Time" value is shown as "Off Duty" in the
     * title and in rows.
     */
    boolean wait_time_rule = false;
    /**
     * Paired with ifexttype. When both are true an inspection's rows are drawn enabled; when both
     * are false they are greyed and disabled.
     */
    boolean isEnabled = false;
    /**
     * Built by createMailTextAndUri just before the report mail is sent.
     */
    String mailText = "";
    String mailSubject = "";
    /**
     * Attachment URIs for the report mail. createMailTextAndUri appends to it on each call.
     */
    ArrayList<Uri> uris1 = new ArrayList<Uri>();
    /**
     * Set to true only on the last line of saveRecord. A validation dialog or the go-off-duty
     * prompt returns earlier and leaves it unchanged, which the report and viewOnly buttons check
     * after calling commonSaveAction.
     */
    boolean isRecordSaved = false;

    /**
     * Inflates the layout, loads ruleset values and arguments, chooses which sections show for the
     * activity type, installs all click handlers, then builds the rows. Rows are built only after
     * argument handling so values adjusted here, such as Fuel, appear in them.
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.log_entry, container, false);

        Log.d("OWNERonLogENTRYACTIVITY", getSetting("OWNER ", ""));

        // The application object must be GlobalData or this cast throws. It supplies the
        // multimedia folder used when mailing a report.
        context = getActivity().getApplicationContext();
        multiMediaFilePath = ((GlobalData) context).getMultiMediaFilePath();

        //get the driver's rulesetinfo
        String ruleName = getSetting("rule", "");
        // An empty "rule" setting falls back to us_standard before the ruleset is looked up
        // together with the "rulename" setting.
        if(ruleName.equals(""))
            ruleName = "us_standard";
        RulesetInfo rulesetInfo = RulesetInfo.getInstance(getSetting("rulename", ""), ruleName, getActivity().getApplicationContext());
        // The solo off-duty rule is truncated to an int before being stored as text, so a value of
        // 10.5 becomes "10".
        off_duty_rule = Integer.toString((int)rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
        wait_time_rule = rulesetInfo.isWaitTime();
        // Phones in portrait hide the failure screen's title so the report button has room;
        // tablets keep it.
        boolean isTablet=getResources().getBoolean(R.bool.isTablet);

        Bundle args = getArguments();

        // Without arguments the string fields keep their empty defaults and activity stays "", so
        // no activity-specific branch below runs.
        if (args != null) {
            // The arguments must contain "activity", because it is compared with equals just below
            // and in nearly every handler.
            fields = args.getParcelableArrayList("FIELDS-KEYS");
            fieldsmultimedia = args
                    .getParcelableArrayList("FIELDS-KEYS-MULTI");
            typeClass = args.getString("type");
            action = args.getString("action");
            activity = args.getString("activity");
            exttype = args.getString("exttype");
            selector = args.getString("selector");
            linkuuid = args.getString("LINK-UUID");
            ReturnActivity = args.getString("LINK-Activity");
            VehicleUUID = args.getStringArrayList("VEHICLE-UUID");
            uuid = args.getString("uuid");
            // A failure report gets its own title and a back button that returns to the inspection
            // it belongs to.
            if (activity.equals("IDDLInspectionFailure")) {
                insUuid = args.getString("INS-UUID");
                LicensePlate = args.getString("LICENSE-PLATE");
                act = args.getString("act");
                TextView titlescreen = (TextView) view
                        .findViewById(R.id.entriestitle);
                titlescreen.setText("Inspection Failure");
                Button back = (Button) view.findViewById(R.id.btn_back);
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Cursor c = null;
                        // For a new failure the parent inspection uuid comes from the
                        // insUUIDAutoPretrip setting instead of the argument.
                        if (action.equals("new")) {
                            insUuid = getSetting("insUUIDAutoPretrip", "");
                        }
                        try {
                            // When the parent inspection row already exists, action switches to
                            // "edit" so the checklist treats it as stored. A query error leaves
                            // action as it was.
                            c = dbAdapter
                                    .rawQuery(
                                            "SELECT COUNT(*) FROM IDDLInspection WHERE uuid = '"
                                                    + insUuid + "'", null);
                            if (c != null) {
                                c.moveToFirst();
                                if (c.getInt(0)>0) {
                                    action = "edit";
                                }
                                c.close();
                            }
                        } catch (Exception ef) {
                            ef.printStackTrace();
                        }

                        // A still-new inspection is restored from the field lists kept in shared
                        // preferences, and its Date is restamped with the current GMT time in the
                        // ISO pattern.
                        if (action.equals("new")) {
                            fields = (ArrayList<Field>) SharedPrefUtil
                                    .readObject(context, "NEW_INSPECTION_FIELDS");
                            fieldsmultimedia = (ArrayList<Field>) SharedPrefUtil
                                    .readObject(context, "NEW_INSPECTION_FIELDS_MULTI");
                            Iterator<Field> myIterator = fields.iterator();
                            while (myIterator.hasNext()) {
                                Field f = myIterator.next();
                                if (f.getName().equals("Date")) {
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    f.val = sdf
                                            .format(new Date());
                                    break;
                                }
                            }
                        }
                        // The pass/fail status cleared here is shown again only after the next
                        // inspection is set up.
                        removeSetting("InspectionStatus");
                        // With restored fields the user goes back to the checklist. With none, the
                        // host save callback runs instead, using the uuid from the setting.
                        if (fields != null && fields.size() > 0) {
                            checkListListener.getGenralList(fields,
                                    fieldsmultimedia, linkuuid, insUuid, LicensePlate, "LogEntryDetailActivity",
                                    VehicleUUID, action);
                        } else {
                            click.save(activity, getSetting("insUUIDAutoPretrip", ""), fields,
                                    fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "",
                                    "exttype", "", insUuid, act,
                                    LicensePlate, "edit");
                        }
                    }
                });

            }
            // For IFTA, LISTITEM carries a previously chosen list value, and a non-empty exttype
            // overrides typeClass for the rows built below.
            if (activity.equals("IFTA")) {
                listItem = args.getString("LISTITEM");
            }
            if (activity.equals("IFTA")) {
                if (exttype != null) {
                    if (!exttype.equals(""))
                        typeClass = exttype;
                }
            }
        }
        // Keeps the soft keyboard hidden, since values are edited on other screens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        TextView Contact = (TextView) view.findViewById(R.id.contacts);
        TextView Load = (TextView) view.findViewById(R.id.loadtracking);

        TextView Shared = (TextView) view.findViewById(R.id.sharedcontent);

        eqpHead = (TextView) view.findViewById(R.id.changeequipfield);
        performInspection = (TextView) view.findViewById(R.id.performinspectionfield);
        TableLayout eqpDisplay = (TableLayout) view.findViewById(R.id.dynamiceqp);
        LinearLayout eqpDisplayName = (LinearLayout) view.findViewById(R.id.eqp);

        TextView addneweqp = (TextView) view.findViewById(R.id.addneweqp);

        // The equipment header, perform-inspection button and equipment table appear only for
        // inspections.
        if (activity.equals("IDDLInspection")) {
            eqpHead.setVisibility(View.VISIBLE);
            performInspection.setVisibility(View.VISIBLE);
            eqpDisplay.setVisibility(View.VISIBLE);
            eqpDisplayName.setVisibility(View.VISIBLE);
        } else {
            eqpHead.setVisibility(View.GONE);
            performInspection.setVisibility(View.GONE);
            eqpDisplay.setVisibility(View.GONE);
            eqpDisplayName.setVisibility(View.GONE);
        }
        // DriverLog, failure and Expense records get a viewOnly button that saves and returns
        // through the host. The failure screen also gets the report button.
        if ((activity.equals("DriverLog"))
                || (activity.equals("IDDLInspectionFailure"))
                || (activity.equals("Expense"))) {
            if (activity.equals("DriverLog")) {
                setTabBarStyle(view, view.findViewById(R.id.logmenu));
            } else if (activity.equals("IDDLInspectionFailure")) {
                setTabBarStyle(view, view.findViewById(R.id.inspectiontab));

                Button reportBtn = (Button) view.findViewById(R.id.reportBtn);
                reportBtn.setVisibility(View.VISIBLE);
                if(!isTablet) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        view.findViewById(R.id.entriestitle).setVisibility(View.INVISIBLE);
                    }
                }
                reportBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// Mail text and URIs are built from the current lists before saving. The
						// chooser opens only if saveRecord completed, because a validation dialog
						// returns first and isRecordSaved stays as it was.
						createMailTextAndUri();
                        commonSaveAction();
                        if (isRecordSaved) {
                            Intent intent = new Intent(
                                    Intent.ACTION_SEND_MULTIPLE);
                            // A single BCC recipient is taken from BCC_EMAILID. The subject, body
                            // and attachment URIs come from createMailTextAndUri.
                            String[] receipientlist = new String[1];
                            receipientlist[0] = BCC_EMAILID;
                            intent.putExtra(Intent.EXTRA_BCC, receipientlist);
                            intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                            intent.putExtra(Intent.EXTRA_TEXT, mailText);
                            intent.setType("plain/text");
                            intent.putParcelableArrayListExtra(
                                    Intent.EXTRA_STREAM, uris1);
                            startActivity(Intent.createChooser(intent,
                                    "Choose an Email client :"));
                            // After the chooser starts, the dashboard switches to the inspections
                            // list.
                            dashBoardClick.getEntries("IDDLInspection");
                        }
                    }
                });
            } else if (activity.equals("Expense")) {
                setTabBarStyle(view, view.findViewById(R.id.MoreTab));
            }
            Button viewOnly = (Button) view.findViewById(R.id.viewOnly);
            viewOnly.setVisibility(View.VISIBLE);
            // New records are saved first. A failure always goes back through the host save
            // callback, while other kinds do so only in edit mode or once the save succeeded.
            viewOnly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The outer lists are copied to locals so the failure branch passes the lists
                    // as they are at click time.
                    ArrayList<Field> fields = LogEntryFragment.this.fields;
                    ArrayList<Field> fieldsmultimedia = LogEntryFragment.this.fieldsmultimedia;
                    if(LogEntryFragment.this.action!=null && LogEntryFragment.this.action.equals("new")) {
                        commonSaveAction();
                    }
                    if(LogEntryFragment.this.activity.equals("IDDLInspectionFailure")) {
                        click.save(LogEntryFragment.this.activity, uuid, fields,
                                fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", exttype,
                                "", insUuid, act,
                                LicensePlate, action);
                    }
                    //to check if save button is clicked in edit mode where 'action' will be 'edit' or
                    //save button is clicked in new mode where isRecordSaved will be true
                    else if ((action != null && action.equals("edit")) || isRecordSaved) {
                        click.save(LogEntryFragment.this.activity, uuid,
                                LogEntryFragment.this.fields, LogEntryFragment.this.fieldsmultimedia, VehicleUUID,
                                "", "", "", "", "",
                                "", "", "", "");
                    }


                }
            });
        } else {
            // Non-viewOnly kinds. Inspections get odometer shortcuts and the locked, greyed look
            // until they are started or edited.
            if (activity.equals("IDDLInspection")) {
                setTabBarStyle(view, view.findViewById(R.id.inspectiontab));
                midnightOdometer = (LinearLayout) view.findViewById(R.id.midnightodometer);
                endOdometer = (LinearLayout) view.findViewById(R.id.endodometer);
                midnightOdometer.setVisibility(View.VISIBLE);
                endOdometer.setVisibility(View.VISIBLE);
                // An inspection starts editable when exttype was given or its Type field is
                // "Failed". Otherwise ifexttype stays false and the view is locked below.
                if ((exttype != null && !exttype.equals("")) || insType().equals("Failed")) {
                    ifexttype = true;
                    isEnabled = true;
                    view.findViewById(R.id.passedlayoutindetail).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.passIndicator)).setText(getSetting("InspectionStatus", ""));
                } else {
                    ifexttype = false;
                }
                if (!ifexttype) {
                    // read-only look until the inspection is started or edited
                    view.setBackgroundColor(Color.GRAY);
                    view.findViewById(R.id.midntodotitleview).setBackgroundColor(Color.LTGRAY);
                    view.findViewById(R.id.endodotitleview).setBackgroundColor(Color.LTGRAY);
                    view.findViewById(R.id.sticky).setBackgroundColor(Color.LTGRAY);
                    view.findViewById(R.id.recordheadtitle).setBackgroundResource(R.drawable.roundedborderltgrey);
                    view.findViewById(R.id.addnewfieldview).setBackgroundColor(Color.LTGRAY);
                    view.findViewById(R.id.addnewmultimediaview).setBackgroundColor(Color.LTGRAY);
                    view.findViewById(R.id.save).setEnabled(false);
                    view.findViewById(R.id.save).setVisibility(View.GONE);
                    // The edit button appears only when setting_Require_Inspection_Pass is "1".
                    // Otherwise a locked inspection can only be unlocked through perform
                    // inspection.
                    if (getSetting("setting_Require_Inspection_Pass", "").equals("1")) {
                        view.findViewById(R.id.edtButton).setEnabled(true);
                        view.findViewById(R.id.edtButton).setVisibility(View.VISIBLE);
                    }
                    view.findViewById(R.id.midnightodometer).setEnabled(false);
                    view.findViewById(R.id.endodometer).setEnabled(false);
                    view.findViewById(R.id.sticky).setEnabled(false);
                    view.findViewById(R.id.plusbtn).setEnabled(false);
                    view.findViewById(R.id.multimedia).setEnabled(false);
                    eqpHead.setBackgroundColor(Color.GRAY);
                    view.findViewById(R.id.inspectionHelpFrame).setVisibility(View.VISIBLE);
                }
                // Appends a Midnight odometer field, rebuilds the rows and opens its editor. count
                // is increased before the name test, so a match at index 4 gives count 5 and the
                // selector "4".
                midnightOdometer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Field field = new Field("Midnight odometer", "NUMBER", "Number", "", "1");
                        fields.add(field);
                        midnightOdometer.setVisibility(View.GONE);
                        createFieldView();
                        Field f = new Field();
                        int count = 0;
                        for (Field field1 : fields) {
                            count = count + 1;
                            if (field1.getName().equals("Midnight odometer")) {
                                f = field1;
                                break;
                            }
                        }
                        click.onFieldClicked(uuid, activity, fields,
                                fieldsmultimedia, VehicleUUID, linkuuid,
                                ReturnActivity, "" + (count - 1), f.extendedtype, f.val, insUuid,
                                ReturnActivity, LicensePlate, action);
                    }
                });
                // Same flow as the midnight odometer, for an End odometer field.
                endOdometer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Field field = new Field("End odometer", "NUMBER", "Number", "", "1");
                        fields.add(field);
                        endOdometer.setVisibility(View.GONE);
                        createFieldView();
                        Field f = new Field();
                        int count = 0;
                        for (Field field1 : fields) {
                            count = count + 1;
                            if (field1.getName().equals("End odometer")) {
                                f = field1;
                                break;
                            }
                        }
                        click.onFieldClicked(uuid, activity, fields,
                                fieldsmultimedia, VehicleUUID, linkuuid,
                                ReturnActivity, "" + (count - 1), f.extendedtype, f.val, insUuid,
                                ReturnActivity, LicensePlate, action);
                    }
                });
                // Back on a new inspection discards edits by reloading the default fields, then
                // reopens odometer type selection in new mode.
                if (action.equals("new")) {
                    Button back = (Button) view.findViewById(R.id.btn_back);
                    back.setVisibility(View.VISIBLE);
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fields = getDefaultFields(activity);
                            tabClick.getInspections(view);
                            entrySelectedListener.getTypeOdometer(activity, uuid, fields,
                                    fieldsmultimedia, VehicleUUID, "", "",
                                    "", "", "", "", "", "", "new");
                        }
                    });
                }
            } else if (activity.equals("Vehicle")) {
                // The offset button needs edit access for the owner (MWEditAccess contains the
                // "OWNER " setting, whose key ends with a space), no existing Odometer Offset
                // field, and a Type that is not a non-power unit.
                setTabBarStyle(view, (LinearLayout) view.findViewById(R.id.EquipmentTab));
                if (checkTable("Vehicle") && getvalue("MWEditAccess", "Vehicle", "WHERE uuid = '" + uuid + "'")
                        .contains(getSetting("OWNER ", ""))) {
                    boolean isoffsetExists = false;
                    boolean isPowerUnit = false;
                    for (Field field : fields) {
                        if (field.getName().equalsIgnoreCase("Odometer Offset")) {
                            isoffsetExists = true;
                            continue;
                        }
                        if (field.getName().equalsIgnoreCase("Type")
                                && !new ApplicationUtil(context).getNonPowerUnits(null).contains(field.getVal())) {
                            isPowerUnit = true;
                        }
                    }
                    // offset can only be added once, and only to power units
                    if (!isoffsetExists && isPowerUnit) {
                        view.findViewById(R.id.btn_Offset).setVisibility(View.VISIBLE);
                    }
                }
                // Vehicles return to the equipment list without saving.
                Button back = (Button) view.findViewById(R.id.btn_back);
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tabClick.getEquipments(view);
                    }
                });
            } else {
                setTabBarStyle(view, view.findViewById(R.id.MoreTab));
            }
        }
        // Tab captions depend on the kind. Load also gets a route button that opens the location
        // screen in view mode.
        if (!((activity.equals("DriverLog")) || (activity
                .equals("IDDLInspection")))) {
            if (activity.equals("Vehicle") || activity.equals("Load")
                    || activity.equals("Expense") || activity.equals("Activity")
                    || activity.equals("Contact")) {
                Contact.setText("Contact");
                Load.setText("Activity");
                Shared.setText("Shared Content");

                if (activity.equals("Load")) {
                    view.findViewById(R.id.linearLayout_LoadRoute).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.btn_Route).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            click.getLocation(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid,
                                    ReturnActivity, "", exttype, listItem, insUuid, ReturnActivity, LicensePlate, "view");
                        }
                    });
                }

            } else if (activity.equals("IDDLDriverInformation")) {
                Contact.setText("Contact");
                Load.setVisibility(View.GONE);
                Shared.setText("Shared Content");

            }
        } else {
            Contact.setText("Contact");
            Load.setText("Load Tracking");
            Shared.setText("Shared Content");
            // When setting_Populate_New_Inspection is "0", the equipment button reads "Add
            // Equipment".
            if (getSetting("setting_Populate_New_Inspection", "").equals("0")) {
                addneweqp.setText("Add Equipment");
            }
        }

        // An Expense under the IFTA subscription, not opened from IFTA, shows its linked IFTA fuel
        // summary or an add button.
        if (activity.equals("Expense")
                && getSetting("Subscriptionname", "").equals("IFTA") && (ReturnActivity==null || !ReturnActivity.equals("IFTA"))) {
            eqpDisplay.setVisibility(View.VISIBLE);
            eqpDisplayName.setVisibility(View.VISIBLE);
            addneweqp.setText("IFTA");
            TextView iftaFUELLabel = (TextView) view.findViewById(R.id.eqpLabel);
            iftaFUELLabel.setVisibility(View.VISIBLE);
            iftaFUELLabel.setText("IFTA FUEL");
            String isIFTATemp = "";
            for(Field field : fields) {
                if(field.getName().equals("IFTA")) {
                    isIFTATemp = field.getVal();
                    break;
                }
            }
            // When opened from ExpenseIFTA, the IFTA record at linkuuid supplies the fuel, start
            // time and equipment shown, and its fuel text replaces this expense's Fuel value.
            if(ReturnActivity!=null && ReturnActivity.equals("ExpenseIFTA")) {
                if (linkuuid!=null && !linkuuid.equals("")) {
                    if(checkTable("IFTA")) {
                        Cursor c = select("Fuel, Start, Equipment_Number",
                                "IFTA", "WHERE deleted != 1 AND uuid = '" + linkuuid + "'");
                        if (c != null && c.moveToFirst()) {
                            String fuel = c.getString(c.getColumnIndex("Fuel"));
                            // Fuel is stored as array text. Brackets and quotes are removed and
                            // the text is split on commas, and the second element plus the unit is
                            // kept. For example ["x","12"] becomes "12 Gal", or "12 L" under a
                            // Canada or Mexico rule.
                            if(fuel!=null && fuel.contains("[")) {
                                fuel = fuel.replace("[", "").replace("]", "").replaceAll("\"", "");
                                String[] fuels = fuel.split(",");
                                String rulenameforifta = getSetting("rulename", "");
                                String unit;
                                if(rulenameforifta.contains("Canada") || rulenameforifta.contains("Mexico"))
                                    unit = " L";
                                else
                                    unit = " Gal";
                                if(fuels!=null && fuels.length>1)
                                    fuel = fuels[1].trim()+" "+unit.trim();
                            }
                            String start = c.getString(c.getColumnIndex("Start"));
                            view.findViewById(R.id.blankVehicleLayout).setVisibility(View.GONE);
                            view.findViewById(R.id.vehicleDetailsLayout).setVisibility(View.VISIBLE);
                            ((TextView)view.findViewById(R.id.descTitle)).setText("Fuel - " + fuel);
                            ((TextView) view.findViewById(R.id.descSubTitle)).setText(convertGMTtoTimeZone(start, "MM/dd/yy h:mm aa", null) + " - " + c.getString(c.getColumnIndex("Equipment_Number")));
                            for (Field field : fields) {
                                if (field.getName().equals("Fuel")) {
                                    field.val = fuel;
                                    break;
                                }
                            }
                        }
                        if(c!=null && !c.isClosed())
                            c.close();
                    }
                    view.findViewById(R.id.eqpAddLayout).setVisibility(View.GONE);
                }
            } else {
                // Otherwise the IFTA details linked to this expense are looked up. Here the array
                // order is second element then first, so ["u","12"] becomes "12 u".
                Map iftaDetails = getIFTADetailsForExpenseRecord(uuid);
                if(iftaDetails!=null && iftaDetails.size() > 0) {
                    String fuels = (String) iftaDetails.get("Fuel");
                    if(fuels!=null && fuels.contains("[")) {
                        fuels = fuels.replace("[", "").replace("]", "").replaceAll("\"", "");
                        String[] map = fuels.split(",");

                        if(map!=null && map.length>1)
                            fuels = map[1].trim()+" "+map[0].trim();
                    }
                    String start = (String) iftaDetails.get("Start");
                    view.findViewById(R.id.blankVehicleLayout).setVisibility(View.GONE);
                    view.findViewById(R.id.vehicleDetailsLayout).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.descTitle)).setText("Fuel - " + fuels);
                    ((TextView)view.findViewById(R.id.descSubTitle)).setText(convertGMTtoTimeZone(start,"MM/dd/yy h:mm aa",null) + " - " + (String) iftaDetails.get("Equipment_Number"));
                    for(Field field : fields) {
                        if(field.getName().equals("Fuel")) {
                            field.val = fuels;
                            break;
                        }
                    }
                    // Hiding the add layout makes a click on the equipment area open the existing
                    // IFTA link instead of creating one.
                    view.findViewById(R.id.eqpAddLayout).setVisibility(View.GONE);
                }
            }
            // The expense state is saved to settings first so it can be restored later. While the
            // add layout is visible, a new IFTA Fuel record is created with a Receipt image
            // placeholder and this expense's Fuel value, linked back with uuid and "Expense".
            eqpDisplayName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    maintainExpenseRecordState(uuid, fields);
                    if (view.findViewById(R.id.eqpAddLayout).getVisibility() == View.VISIBLE) {
                        Field f = new Field("Receipt", "", exttype, "", "1", 0L, "image/jpg");
                        ArrayList<Field> receiptphotofields = new ArrayList<>();
                        receiptphotofields.add(f);
                        ArrayList<Field> iftafields = getDefaultFields("IFTA");
                        getIFTARecord(iftafields, receiptphotofields, VehicleUUID, uuid, "Fuel");
                        String value = "";
                        for(Field field1 : fields) {
                            if(field1.name.equals("Fuel")){
                                value = field1.val;
                                break;
                            }
                        }
                        // The IFTA Fuel field is rewritten as a non-removable, non-sticky default
                        // ARRAY with Quantity type at position 5, carrying the expense's value.
                        for(int i=0;i<iftafields.size();i++) {
                            Field field1 = iftafields.get(i);
                            if(field1.name.equals("Fuel")) {
                                field1.name = "Fuel";
                                field1.type = "ARRAY";
                                field1.extendedtype = "Quantity";
                                field1.val = value;
                                field1.Removable = "0";
                                field1.isSticky = "0";
                                field1.isDefault = "1";
                                field1.position = 5;
                                iftafields.set(i, field1);
                                break;
                            }
                        }
                        //linking based on expense and updating the Ifta Expense link/UUID
                        String id = UUID.randomUUID().toString();
                        fieldListener
                                .fieldBackClcik("IFTA", id, iftafields, receiptphotofields, VehicleUUID,
                                        uuid, "Expense", "", typeClass, "", "", "", "", "new");
                        return;
                    }
                    // When a link exists, the linked IFTA record opens for editing.
                    showIFTALinkInExpense();
                }

            });
        }
        // Rows are built after all argument handling so prefilled and adjusted values show.
        createFieldView();
        createMultimediaFieldView();
        // Equipment rows and their header click exist only for inspections. The header click locks
        // the view through changeEquipment before the vehicle picker opens.
        if (activity.equals("IDDLInspection")) {
            view.findViewById(R.id.eqp).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // isAlreadyOpened guards against double taps opening two screens.
                            if (isAlreadyOpened()) {
                                return;
                            }
                            changeEquipment(view);
                            click.getVehicle(activity, uuid, fields,
                                    fieldsmultimedia, VehicleUUID, linkuuid,
                                    activity, "", exttype, "",
                                    uuid, act,
                                    LicensePlate, action);
                        }
                    });
            createVehicleField();
        }

        // Quick entry sets RequiredField to a field name with underscores for spaces. The matching
        // field's index becomes the selector "000" plus the index, so "Driver_License_State" at
        // index 3 gives "0003", and the setting is removed so this redirect happens once.
        if (activity.equals("IDDLDriverInformation") && !getSetting("RequiredField","").equals("")) { //from quick entry
            int count = -1;
            String value = "";
            for (Field field : fields) {
                if (field.name.equals(getSetting("RequiredField", "").replaceAll("_", " "))) {
                    count = fields.indexOf(field);
                    value = field.name;
                    removeSetting("RequiredField");
                    break;
                }
            }
            if (count > -1) {
                String selector = "000" + count;
                // Driver License State opens the list picker; any other field opens the plain
                // editor.
                if(value.equals("Driver License State")) {
                    click.getChangeActivity(activity, uuid, fields,
                            fieldsmultimedia, VehicleUUID, linkuuid,
                            ReturnActivity, selector, value, "Driver License State",
                            insUuid, ReturnActivity,
                            LicensePlate, action);
                }
                else {
                    click.onFieldClicked(uuid, activity, fields,
                            fieldsmultimedia, VehicleUUID, linkuuid,
                            ReturnActivity, "" + selector, typeClass, listItem,
                            insUuid, ReturnActivity,
                            LicensePlate, action);
                }
            }
        }

        // Same quick-entry redirect for IFTA records, always into the plain editor with typeClass
        // and listItem.
        if (activity.equals("IFTA") && !getSetting("RequiredField","").equals("")) { //from quick entry
            int count = -1;
            for(Field field : fields) {
                if(field.name.equals(getSetting("RequiredField", "").replaceAll("_", " "))) {
                    count = fields.indexOf(field);
                    removeSetting("RequiredField");
                    break;
                }
            }
            if(count > -1) {
                String selector = "000" + count;
                click.onFieldClicked(uuid, activity, fields,
                        fieldsmultimedia, VehicleUUID, linkuuid,
                        ReturnActivity, "" + selector, typeClass, listItem,
                        insUuid, ReturnActivity,
                        LicensePlate, action);
            }
        }

        // Edit unlocks a locked inspection. It restores normal backgrounds, enables save and the
        // add controls, and sets isEnabled and ifexttype so the rebuilt rows come out enabled.
        view.findViewById(R.id.edtButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        view.setBackgroundResource(R.drawable.bg_repeat);
                        view.findViewById(R.id.midntodotitleview).setBackgroundResource(R.drawable.plain);
                        view.findViewById(R.id.endodotitleview).setBackgroundResource(R.drawable.plain);
                        view.findViewById(R.id.sticky).setBackgroundResource(R.drawable.bottum_roounded);
                        view.findViewById(R.id.recordheadtitle)
                                .setBackgroundResource(R.drawable.roundedborder);
                        view.findViewById(R.id.addnewfieldview)
                                .setBackgroundResource(R.drawable.plain);
                        view.findViewById(R.id.addnewmultimediaview).setBackgroundResource(R.drawable.bottum_roounded);
                        view.findViewById(R.id.save).setEnabled(true);
                        view.findViewById(R.id.save).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.edtButton).setEnabled(false);
                        view.findViewById(R.id.edtButton).setVisibility(View.GONE);
                        view.findViewById(R.id.midnightodometer).setEnabled(true);
                        view.findViewById(R.id.endodometer).setEnabled(true);
                        view.findViewById(R.id.sticky).setEnabled(true);
                        view.findViewById(R.id.plusbtn).setEnabled(true);
                        view.findViewById(R.id.multimedia).setEnabled(true);
                        eqpHead.setBackgroundResource(R.drawable.btn_blue_xml);
                        isEnabled = true;
                        ifexttype = true;
                        createFieldView();
                        createMultimediaFieldView();
                        if (activity.equals("IDDLInspection")) {
                            createVehicleField();
                        }
                    }
                });
        // Save runs validation and, if that passes, saveRecord and synchronization.
        Button save = (Button) view.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*
                 * Save Button
                 */
                commonSaveAction();

            }
        });

        LinearLayout multimedia = (LinearLayout) view
                .findViewById(R.id.multimedia);
        // Opens the attachment type chooser with the current lists.
        multimedia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAlreadyOpened()) {
                    return;
                }
                click.getMultimediaOption(activity, uuid, fields,
                        fieldsmultimedia, VehicleUUID, linkuuid,
                        ReturnActivity, "", exttype, "",
                        insUuid, act,
                        LicensePlate, action);

            }
        });

        // Opens the sticky screen with the current lists.
        view.findViewById(R.id.sticky).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAlreadyOpened()) {
                    return;
                }
                click.getSticky(activity, uuid, fields,
                        fieldsmultimedia, VehicleUUID, linkuuid,
                        ReturnActivity, "", exttype, "",
                        insUuid, ReturnActivity,
                        LicensePlate, action);
            }
        });

        // Adds a single Odometer Offset field. If one exists an alert is shown; otherwise the
        // field is appended, rows are rebuilt and its editor opens at index count minus 1.
        view.findViewById(R.id.btn_Offset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAlreadyOpened()) {
                    return;
                }
                boolean isoffsetExists = false;
                Iterator<Field> myIterator = fields.iterator();
                while (myIterator.hasNext()) {
                    Field f = myIterator.next();
                    if (f.getName().equalsIgnoreCase("Odometer Offset")) {
                        isoffsetExists = true;
                        showAlert("Duplicate Field!", "Odometer Offset field already exists.");
                        break;
                    }
                }


                if (!isoffsetExists) {

                    Field field = new Field("Odometer Offset", "NUMBER", "Integer", "", "1");
                    fields.add(field);
                    createFieldView();
                    Field f = new Field();
                    int count = 0;
                    Iterator<Field> iterator = fields.iterator();
                    while (iterator.hasNext()) {
                        count = count + 1;
                        Field field1 = iterator.next();
                        if (field1.getName().equals("Odometer Offset")) {
                            f = field1;
                            break;
                        }
                    }
                    click.onFieldClicked(uuid, activity, fields,
                            fieldsmultimedia, VehicleUUID, linkuuid,
                            ReturnActivity, "" + (count - 1), f.extendedtype, f.val, insUuid,
                            ReturnActivity, LicensePlate, action);
                }

            }
        });

        // The equipment header locks the inspection view again through changeEquipment.
        eqpHead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                changeEquipment(view);

            }
        });

        // Starts an inspection. It unlocks the view exactly like edit, hides the help frame,
        // stamps Start Inspection with the current GMT time, then opens the checklist for the
        // first equipment entry.
        performInspection.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                view.setBackgroundResource(R.drawable.bg_repeat);
                view.findViewById(R.id.midntodotitleview).setBackgroundResource(R.drawable.plain);
                view.findViewById(R.id.endodotitleview).setBackgroundResource(R.drawable.plain);
                view.findViewById(R.id.sticky).setBackgroundResource(R.drawable.bottum_roounded);
                view.findViewById(R.id.recordheadtitle)
                        .setBackgroundResource(R.drawable.roundedborder);
                view.findViewById(R.id.addnewfieldview)
                        .setBackgroundResource(R.drawable.plain);
                view.findViewById(R.id.addnewmultimediaview).setBackgroundResource(R.drawable.bottum_roounded);
                view.findViewById(R.id.save).setEnabled(true);
                view.findViewById(R.id.save).setVisibility(View.VISIBLE);
                view.findViewById(R.id.edtButton).setEnabled(false);
                view.findViewById(R.id.edtButton).setVisibility(View.GONE);
                view.findViewById(R.id.midnightodometer).setEnabled(true);
                view.findViewById(R.id.endodometer).setEnabled(true);
                view.findViewById(R.id.sticky).setEnabled(true);
                view.findViewById(R.id.plusbtn).setEnabled(true);
                view.findViewById(R.id.multimedia).setEnabled(true);
                eqpHead.setBackgroundResource(R.drawable.btn_blue_xml);
                isEnabled = true;
                ifexttype = true;
                view.findViewById(R.id.inspectionHelpFrame).setVisibility(View.GONE);
                createFieldView();
                createMultimediaFieldView();
                if (activity.equals("IDDLInspection")) {
                    createVehicleField();
                }
                // The guard comes after the unlock, so a repeated tap still redraws the view but
                // does not open the checklist twice.
                if (isAlreadyOpened()) {
                    return;
                }


                String autoPreTripVUUID = "";
                String licensePlate = "";
                // The first entry's tokens are type, uuid, name and plate. An entry with fewer
                // than four "="-separated parts makes nextToken throw.
                if (VehicleUUID != null && VehicleUUID.size() > 0) {
                    StringTokenizer tokenizer = new StringTokenizer(VehicleUUID.get(0), "=");
                    tokenizer.nextToken();
                    autoPreTripVUUID = tokenizer.nextToken();
                    tokenizer.nextToken();
                    licensePlate = tokenizer.nextToken();
                }


                // When no Start Inspection field exists, a new Date and time field is appended.
                // Otherwise the found field's value is replaced in place.
                Field f = null;
                boolean gotfield = false;
                Iterator<Field> iterator = fields.iterator();
                while (iterator.hasNext()) {
                    f = iterator.next();
                    if (f.getName().equalsIgnoreCase("Start Inspection")) {
                        gotfield = true;
                        break;
                    }
                }
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                Calendar calendar = Calendar.getInstance();
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String time = sdf.format(calendar.getTime());
                if (!gotfield) {
                    Field field = new Field("Start Inspection", "DATE", "Date and time", time, "1");
                    fields.add(field);
                } else {
                    f.val = time;
                    fields.set(fields.indexOf(f), f);
                }
                // The checklist receives the first vehicle's uuid and plate, this inspection's
                // uuid and the full equipment list.
                checkListListener.getGenralList(fields, fieldsmultimedia, autoPreTripVUUID, uuid, licensePlate,
                        "LogEntryDetailActivity", VehicleUUID, action);
            }
        });


        return view;
    }

    /**
     * Paired with isEnabled. Set true by exttype or a Failed type, by edit and by perform
     * inspection, and set false by changeEquipment; row builders read both flags.
     */
    private boolean ifexttype = false;


	/**
	 * Method responsible for changing the UI depending on whether the user is inspecting or not
	 * 
	 * @param v - currentView of the Main Layout 
	 */
	@SuppressLint("NewApi")
	protected void changeEquipment(final View v)
	{
		// Locks the view only for inspections whose type is not Failed. It greys backgrounds,
		// hides save, disables the add controls, clears both enable flags and rebuilds all three
		// tables so rows take the disabled look.
		if(activity.equals("IDDLInspection") && !insType().equals("Failed"))
		{
			v.setBackgroundColor(Color.GRAY);
			v.findViewById(R.id.midntodotitleview).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.endodotitleview).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.sticky).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.recordheadtitle).setBackgroundResource(R.drawable.roundedborderltgrey);
			v.findViewById(R.id.addnewfieldview).setBackgroundColor(Color.LTGRAY);
			v.findViewById(R.id.addnewmultimediaview).setBackgroundColor(Color.LTGRAY);
			
			v.findViewById(R.id.save).setEnabled(false);
			v.findViewById(R.id.save).setVisibility(View.GONE);
			
			if(getSetting("setting_Require_Inspection_Pass", "").equals("1"))
			{
				v.findViewById(R.id.edtButton).setEnabled(true);
				v.findViewById(R.id.edtButton).setVisibility(View.VISIBLE);
			}
			v.findViewById(R.id.plusbtn).setEnabled(false);
			
			v.findViewById(R.id.midnightodometer).setEnabled(false);
			v.findViewById(R.id.endodometer).setEnabled(false);
			v.findViewById(R.id.sticky).setEnabled(false);
			
			v.findViewById(R.id.multimedia).setEnabled(false);
			eqpHead.setBackgroundColor(Color.GRAY);
			
			isEnabled = false;
			ifexttype = false;
			v.findViewById(R.id.inspectionHelpFrame).setVisibility(View.VISIBLE);
			createFieldView();
			createMultimediaFieldView();
			if(activity.equals("IDDLInspection"))
			createVehicleField();
		}
	}

	/**
	 * @return the Insepction type
	 */
	private String insType()
	{
		// Returns the value of the first field named Type for inspections, and "" for other kinds
		// or when no Type field exists.
		if(activity.equals("IDDLInspection"))
		{
			for(Field f: fields)
			{
				if(f.getName().equals("Type"))
					return f.getVal();
			}
		}
		return "";
	}
	@Override
	public void onStart()
	{
		super.onStart();

		// On every start, fields is replaced with the list stored under FIELDS-KEYS in the
		// arguments.
		fields = getArguments().getParcelableArrayList("FIELDS-KEYS");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host must implement all eight listener interfaces. If any one is missing, the
			// ClassCastException is rethrown with the activity name in the message.
			click = (FieldClickInterface) activity;
			mclick = (MultimediaFragmentTablet.MultimediaListener) activity;
			boolClick = (NewAttributeFragment.NewAttributeListener) activity;
			fieldListener = (FieldFragment.FieldListener) activity;
			tabClick = (TabClick) activity;
			entrySelectedListener = (EntryFragment.OnEntrySelectedListener) activity;
			checkListListener = (CheckListFragment.CheckListListener) activity;
			dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
			blackBoxValues = BlackBoxValues.INSTANCE;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	TextView subtitle;

	/**
	 * Trims, then removes one surrounding pair of matching quotes. For example, a value of "u1" in
	 * double quotes becomes u1 and 'u1' becomes u1, while a single quote character or a value like
	 * 'u1 is returned unchanged.
	 */
	private static String linkValue(String raw) {
		String value = raw.trim();
		if (value.length() > 1
				&& ((value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
				|| (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\''))) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Rebuilds the whole attribute table from fields, one inflated row per field, and wires the
	 * click handlers for each row. It is called again after a row is deleted, so every step here
	 * must tolerate running repeatedly on the same view. Any Throwable is passed to rethrow
	 * rather than swallowed.
	 */
	public void createFieldView() {

		try {

			// Owner identity comes from the "OWNER " setting, whose key has a trailing space here
			// as everywhere else in this class.
			String owner = getSetting("OWNER ", "");

			TableLayout table = (TableLayout) view
					.findViewById(R.id.dynamics);

			maintitle = ((TextView) view.findViewById(R.id.fieldheading));
			subtitle = (TextView) view.findViewById(R.id.subtitle);

			// Old rows are removed because this method runs again after a delete, an unlock or a
			// field append.
			table.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Field f3 = new Field();
			Field f4 = new Field();

			String odometerVal = "";
			// The admin table is filled from the AdminList setting, a JSON array of objects with
			// company_name and email. A JSON error stops the loop with the rows added so far.
			if (activity.equals("IDDLDriverInformation")) {
				String AdminListInfo = getSetting("AdminList", "");
				if (!AdminListInfo.equals("")) {
					try {
						view.findViewById(R.id.adminListHeading)
								.setVisibility(View.VISIBLE);
						TableLayout adminTable = (TableLayout) view
								.findViewById(R.id.dynamicAdminList);
						adminTable.setVisibility(View.VISIBLE);
						adminTable.removeAllViews();

						JSONArray jsonArray = new JSONArray(AdminListInfo);
						for (int i = 0; i < jsonArray.length(); i++) {
							View createThisView = inflater.inflate(
									R.layout.detail_itemlistrow, null);
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							((TextView) createThisView
									.findViewById(R.id.entrytype))
									.setText(jsonObject
											.getString("company_name"));
							((TextView) createThisView
									.findViewById(R.id.entrydate))
									.setText("UserId: "
											+ jsonObject.getString("email"));
							createThisView.findViewById(R.id.imageView1)
									.setVisibility(View.GONE);
							adminTable.addView(createThisView);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Reads the newest non-deleted DriverLog. Only if it is On Duty is its odometer kept,
			// to prefill an empty Odometer on an Off Duty log.
			if (checkTable("DriverLog")
					&& (activity.equals("DriverLog") || activity
							.equals("IDDLInspection"))) {
				Cursor cursor = null;
				try {
					cursor = dbAdapter
							.rawQuery(
									"SELECT Type_Driver_Log, Odometer, Start FROM DriverLog"
											+ " WHERE deleted != 1 ORDER BY Start DESC LIMIT 1",
									null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							if (cursor.getString(0).equals("On Duty")) {
								odometerVal = cursor.getString(1);
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}

			}

			// isOffDuty carries over between rows. It is set at the Type Driver Log row and used
			// at a later Odometer row, so the prefill only works when Type precedes Odometer in
			// the list. iftaType likewise records that an IFTA Type row was seen.
			boolean isOffDuty = false;
			boolean iftaType = false;
			for (int i = 0; i < fields.size(); i++) {

				View createThisView = inflater.inflate(R.layout.dynamiclayout,
						null);

				// Inspection rows follow the two enable flags: both false gives grey disabled
				// rows, and both true gives normal enabled rows.
				if (activity.equals("IDDLInspection") && !isEnabled
						&& !ifexttype) {
					createThisView.findViewById(R.id.fieldrow)
							.setBackgroundColor(Color.LTGRAY);
					createThisView.findViewById(R.id.fieldrow).setEnabled(false);
					createThisView.findViewById(R.id.minusimage).setEnabled(
							false);
				} else if (activity.equals("IDDLInspection") && isEnabled
						&& ifexttype) {
					createThisView.findViewById(R.id.fieldrow)
							.setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.plain));
					createThisView.findViewById(R.id.fieldrow).setEnabled(true);
					createThisView.findViewById(R.id.minusimage).setEnabled(
							true);
				}
				// Each row tags its view "FieldView" plus i, its minus icon with the int i, and
				// its delete button with "0" plus i. The minus icon's handler finds the delete
				// button through these tags.
				createThisView.setTag("FieldView" + i);
				TextView ftitle = (TextView) createThisView
						.findViewById(R.id.atitle);
				TextView attvalue = (TextView) createThisView
						.findViewById(R.id.attvalue);
				TextView ifta_Driver = (TextView) createThisView
						.findViewById(R.id.exp_link);
				ImageView imageview = (ImageView) createThisView
						.findViewById(R.id.minusimage);
				imageview.setTag(i);

				deleteBtn = (ImageView) createThisView
						.findViewById(R.id.detaildeletebtn);
				deleteBtn.setTag("0" + i);

				fieldrow = (LinearLayout) createThisView
						.findViewById(R.id.fieldrow);

				Field f1 = fields.get(i);
				// The first field's value is used as the header title unless a kind-specific block
				// below sets it.
				Field f2 = fields.get(0);
				// The IFTA Type row sets typeClass for every row after it. Rows placed before it
				// see the earlier typeClass.
				if (activity.equals("IFTA")) {
					if (f1.name.equals("IFTA Type")) {
						typeClass = f1.val;
						iftaType = true;
					}

				}
				// For a Fuel IFTA record, State/Prov is prefilled from the second comma part of
				// the Location setting, falling back to MapLocation. This happens only when that
				// text matches a jurisdiction value ignoring case, and it overwrites the stored
				// value.
				if (activity.equals("IFTA")) {
					if (null != typeClass && typeClass.equals("Fuel")
							&& f1.name.equals("State/Prov")) {
						String dripLocation = getSetting("Location", "");
						if (dripLocation.equals("")) {
							dripLocation = getSetting("MapLocation", "");
						}

						if (!dripLocation.equals("")
								&& dripLocation.contains(",")) {
							String[] tempArry = dripLocation.split(",");
							String stParam = "";
							if (tempArry != null && tempArry.length > 1) {
								stParam = tempArry[1].trim();
							}
							String[] locstrings = getResources()
									.getStringArray(R.array.jurisdiction_values);
							for (String stateName : locstrings) {
								if (stParam.equalsIgnoreCase(stateName)) {
									f1.val = stParam;
									break;
								}
							}

						}
					}
				}

				// The expense link label on the IFTA Fuel row appears only when this record was
				// not opened from an Expense.
				boolean isType = false;

				if (ReturnActivity != null
						&& ReturnActivity.equals("Expense")) {
					isType = true;
				}
				if (activity.equals("IFTA") && f1.name.equals("Fuel")
						&& typeClass != null && typeClass.equals("Fuel")
						&& isType == false) {
					ifta_Driver.setVisibility(View.VISIBLE);
				} else {
					ifta_Driver.setVisibility(View.GONE);
				}

				// The title shows "Off Duty" instead of "Waiting Time" when the ruleset has no
				// waiting-time rule.
				if (!wait_time_rule && f2.val.equals("Waiting Time")) {
					maintitle.setText("Off Duty");
				} else {
					maintitle.setText(f2.val);
				}

				// Contact title is "First Last", built in list order, and the subtitle is Company.
				if (activity.equals("Contact")) {
					for (Field f : fields) {
						if (f.name.equals("First Name")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Last Name")) {
							maintitle
									.setText(maintitle.getText() + " " + f.val);
						} else if (f.name.equals("Company")) {
							subtitle.setText(f.val);
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.contactimage);
				} else if (activity.equals("DriverLog")) {
					String OffDuty = "";
					if (f1.name.equals("Type Driver Log")
							&& f1.val.equals("Off Duty") && !odometerVal.equals(
							"")) {
						isOffDuty = true;
					} else if (f1.name.equals("Odometer") && isOffDuty
							&& f1.val.equals("")) {
						f1.val = odometerVal;
					} else if (f1.name.equals("Start")) {
						if (f1.val == null || f1.val.equals("")) {
							SimpleDateFormat sdf1 = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
							Date date1 = new Date();
							sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
							f1.val = sdf1.format(date1);
						}
						subtitle.setText(convertGMTtoTimeZone(f1.val,
								"MM/dd/yy h:mm aa", null));
					}
					// When the type is Waiting Time and a Remark field exists, an empty Remark is
					// filled with "Waiting Time". OffDuty is set during this same loop, so only a
					// Remark listed after the type row is filled.
					for (Field f : fields) {
						if (f.name.equals("Type Driver Log")) {
							maintitle.setText(f.val);
							if (f.val.equals("Waiting Time")) {
								for (Field remark : fields) {
									if (remark.name.equals("Remark")) {
										OffDuty = "Waiting Time";
										break;
									}
								}

							}
						} else if (f.name.equals("Remark")) {
							if (f.val.equals("")) {
								if (!OffDuty.equals("")) {
									f.val = OffDuty;
								}
							}
						}
					}

					// The duty type row can never be removed.
					if (f1.name.equals("Type Driver Log"))
						f1.Removable = "0";
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.driving_icon);
				} else if (activity.equals("Expense")) {
					// Defaults for new Expense records: Tax Paid is renamed "Taxes Paid?" and set
					// to Yes, an empty Fuel Type becomes Diesel, and an empty Category becomes
					// Fuel. The rename changes the saved field name.
					if (f1.name.equals("Tax Paid")) {
						f1.name = "Taxes Paid?";
						if (action.equals("new"))
							f1.val = "Yes";
					}
					if (f1.name.equals("Fuel Type")) {
						if (f1.val.equals("") && action.equals("new"))
							f1.val = "Diesel";
					}
					// The Fuel unit is normalized to the ruleset unit by keeping the first word.
					// "12 L" under a US rule becomes "12 Gal", and an empty value becomes " Gal"
					// because splitting "" yields one empty element.
					if (f1.name.equals("Fuel")) {
						String owner_rulename = getSetting("rulename", "");
						String fuel_unit = "";
						if (owner_rulename.contains("Canada")
								|| owner_rulename.contains("Mexico")) {
							fuel_unit = " L";
						} else {
							fuel_unit = " Gal";
						}
						String[] split_fuel = f1.val.split(" ");
						if (split_fuel != null && split_fuel.length > 0) {

							f1.val = split_fuel[0] + fuel_unit;
						}

					}
					if (f1.name.equals("Category")) {
						if (f1.val.equals("") && action.equals("new"))
							f1.val = "Fuel";
					}
					// The subtitle is built in list order: Date sets it, and Cost appends to
					// whatever is already there.
					for (Field f : fields) {
						if (f.name.equals("Description")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Date")) {
							subtitle.setText("Date: "
									+ convertGMTtoTimeZone(f.val,
											"MM/dd/yy h:mm aa", null));
						} else if (f.name.equals("Cost")) {
							subtitle.setText(subtitle.getText() + " Cost: "
									+ f.val);
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.moneyatt);
				} else if (activity.equals("IDDLInspection")) {
					// The inspection type is stored in the typeodometer setting: Load Check gives
					// check, Post-trip gives postTrip, Daily gives daily, Failed gives Failed, and
					// anything else gives preTrip. saveRecord and commonSaveAction branch on this
					// setting.
					if (f1.name.equals("Type")) {
						String val = f1.val;
						if (val.equals("Load Check")) {
							setSetting("typeodometer", "check");
						} else if (val.equals("Post-trip")) {
							setSetting("typeodometer", "postTrip");
						} else if (val.equals("Daily")) {
							setSetting("typeodometer", "daily");
						} else if (val.equals("Failed")) {
							setSetting("typeodometer", "Failed");
						} else {
							setSetting("typeodometer", "preTrip");
						}

					}
					// An existing odometer field hides its matching add button so it cannot be
					// added twice.
					if (f1.name.equals("Midnight odometer")) {
						midnightOdometer.setVisibility(View.GONE);
					} else if (f1.name.equals("End odometer")) {
						endOdometer.setVisibility(View.GONE);
					}

					// Start and End Inspection are kept in the list for saving but not shown.
					if (f1.name.equals("Start Inspection")
							|| f1.name.equals("End Inspection")) {
						createThisView.setVisibility(View.GONE);
					}
					for (Field f : fields) {
						if (f.name.equals("Date")) {
							maintitle.setText(""
									+ convertGMTtoTimeZone(f.val,
											"MM/dd/yy h:mm aa", null));
						} else if (f.name.equals("Type")) {
							subtitle.setText(f.val);
						}
						// Odometer add buttons only apply to pre-trips. A Failed type also hides
						// the equipment and perform buttons.
						if (f.name.equals("Type")) {
							if (f.val.equals("Load Check")
									|| f.val.equals("Post-trip")
									|| f.val.equals("Daily")
									|| f.val.equals("Failed")) {

								midnightOdometer.setVisibility(View.GONE);
								endOdometer.setVisibility(View.GONE);
							}
							if (f.val.equals("Failed")) {
								eqpHead.setVisibility(View.GONE);
								performInspection.setVisibility(View.GONE);
							}
						}

					}
					// Location cannot be removed from an inspection.
					if (f1.name.equals("Location")) {
						f1.Removable = "0";
					}

					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.inspections);
				} else if (activity.equals("IDDLInspectionFailure")) {
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.inspections);
					// Failure reports show no subtitle.
					subtitle.setText("");
				} else if (activity.equals("Vehicle")) {
					// Vehicle title is the Name, and the subtitle is Type followed by License
					// Plates.
					for (Field f : fields) {
						if (f.name.equals("Name")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Type")) {
							subtitle.setText(f.val);
						} else if (f.name.equals("License Plates")) {
							subtitle.setText(subtitle.getText() + ": " + f.val);
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.equipments);
				} else if (activity.equals("Load")) {
					// Load title is the Description. Distance is kept but hidden.
					if (f1.name.equals("Description")) {
						maintitle.setText(f1.val);
					} else if (f1.name.equals("Distance")) {
						createThisView.setVisibility(View.GONE);
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.equipments);
				} else if (activity.equals("IDDLDriverInformation")) {
					activity = "IDDLDriverInformation";
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					// Driver info title is the Name with underscores as spaces, and the subtitle
					// is the email as a user id.
					for (Field f : fields) {
						if (f.name.equals("Name")) {
							maintitle.setText(f.val.replace("_", " "));

						} else if (f.name.equals("Email")) {
							subtitle.setText("UserId : " + f.val);
						}
					}
					imageView1.setVisibility(View.GONE);
				} else if (activity.equals("Activity")) {
					activity = "Activity";
					String s = "";
					// Activity subtitle shows Project, or "No Project:", then the duration.
					// Integer division of milliseconds by 3600000 gives whole hours, so 5400000 ms
					// shows "1 hour". Start must be listed before End, because s is read from the
					// Start row.
					for (Field f : fields) {
						if (f.name.equals("Description")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Project")) {
							String sk = f.val;
							if (sk.equals("")) {
								subtitle.setText("No Project:");
							} else {
								subtitle.setText(f.val);
							}
						} else if (f.name.equals("Start")) {
							s = f.val;
						} else if (f.name.equals("End")) {
							String ss = f.val;
							subtitle.setText(subtitle.getText() + ": Duration: "
									+ (getDifference(s, ss) / 3600000)
									+ " hour");
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.activitycellimage);
				} else if (activity.equals("IFTA")) {

					// The IFTA title follows typeClass once the IFTA Type row was seen. The
					// subtitle shows Start in the driver's zone.
					for (Field f : fields) {
						if (iftaType == true) {
							if (f.name.equals("IFTA Type")) {
								f.val = typeClass;
								maintitle.setText(f.val);
							}
						}
						if (f.name.equals("Start")) {
							String ss = convertGMTtoTimeZone(f.val,
									"MM/dd/yy h:mm aa", null);
							subtitle.setText(ss);
						}
						// Equipment is renamed "Equipment Number". Its value is the third token
						// (the name) of the last equipment entry. Without entries, an empty value
						// is filled from the owner's single assigned vehicle, else the single
						// owned power unit, else recent Pre-trip links.
						if (f.name.equals("Equipment Number")
								|| f.name.equals("Equipment")) {
							f.name = "Equipment Number";
							if (!VehicleUUID.isEmpty()) {
								StringTokenizer st = new StringTokenizer(VehicleUUID.get(VehicleUUID.size()-1), "=");
								st.nextToken();
								st.nextToken();
								f.val = st.nextToken();
							} else {
								String assignedEquipment = "";
								ApplicationUtil util = new ApplicationUtil(context);
								int numberOfAssignedNVehicles = util.getNumberOfAssignedVehicle(owner);
								int numOfPartialOffices = util.getNumberOfDriverOwnedPowerUnits(owner);
								if (numberOfAssignedNVehicles == 1) {

									Cursor OwnerEq = null;
									try {

										OwnerEq = Common.dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND Type NOT IN ("+util.getNonPowerUnitsAsString(null)+") AND MWEditAccess LIKE ?",
												new String[]{"%"+owner+"%"});
										if(OwnerEq != null && OwnerEq.moveToFirst()) {
											assignedEquipment = OwnerEq.getString(OwnerEq.getColumnIndex("Name"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (OwnerEq != null && !OwnerEq.isClosed())
											OwnerEq.close();
									}

								} else if (numOfPartialOffices == 1) {
									Cursor OwnerEq = null;
									try {
										OwnerEq = Common.dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND Type NOT IN ("+util.getNonPowerUnitsAsString(null)+") AND Owner = ?",
												new String[]{owner});
										if(OwnerEq != null && OwnerEq.moveToFirst()) {
											assignedEquipment = OwnerEq.getString(OwnerEq.getColumnIndex("Name"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (OwnerEq != null && !OwnerEq.isClosed())
											OwnerEq.close();
									}

								} else if (checkTable("IDDLInspection")) {
									Cursor Inspec = null;
									// The cycle reset date is read in the driver's zone, or now
									// when unset. Only Pre-trips on or after it are searched.
									String locatedState = getTimeZoneId(getSetting("ZoneID", "GMT").replace(" ", "_"));
									DateTimeFormatter sdf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									DateTime dateTime = getSetting("FirstLogDateAfterReset", "").equals("") ? new DateTime() : new DateTime(getSetting("FirstLogDateAfterReset", ""), DateTimeZone.forID(locatedState));

									try {
										// links holds JSON text. Each comma part is split at ':',
										// and the value is stripped of '}' and quotes. For example
										// {"Vehicle":"u1","Vehicle 1":"u2"} yields u1, then u2,
										// and each is looked up until one is a Truck.
										Inspec = dbAdapter.rawQuery("SELECT links FROM IDDLInspection"
																		+ " WHERE deleted != 1 AND DATETIME(Date) >="
																		+ " Datetime('"+sdf.print(dateTime)+"') "
																		+ "AND Type = 'Pre-trip' AND owner = ? "
																		+ "ORDER BY Date DESC", new String[]{owner});
										if (Inspec != null) {
											if (Inspec.moveToFirst()) {
												for (; !Inspec.isAfterLast(); Inspec.moveToNext()) {
													String links = Inspec.getString(0);
													if (links.contains(",")) {
														String[] link = Inspec.getString(0).split(",");
														// the first truck found among the links ends this record only
														for(String ss : link) {
															String[] substring = ss.split(":");
															if(substring.length > 1) {
																if(substring[1].contains("}")) {
																	substring[1] = substring[1].replace("}", "");

																}
																Cursor equip = null;
																try {
																	equip = dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND uuid = ?", new String[]{linkValue(substring[1])});
																	if (equip != null && equip.moveToFirst()
																			&& equip.getString(0).equals("Truck")) {
																		assignedEquipment = equip.getString(1);
																		break;
																	}
																	equip.close();
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
													} else {
														// With a single link the same parsing applies, and
														// finding a Truck ends the scan over all
														// inspections.
														String[] link = Inspec.getString(0).split(":");
														if (link.length > 1) {
															if(link[1].contains("}")) {
																link[1] = link[1].replace("}", "");

															}
															Cursor equip = null;
															try {
																equip = dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND uuid = ?", new String[]{linkValue(link[1])});
																if(equip != null) {
																	if(equip.moveToFirst()) {

																		if (equip.getString(0).equals("Truck")) {
																			assignedEquipment = equip.getString(1);
																			break;
																		}
																	}
																}
															} catch (Exception e) {
																e.printStackTrace();
															}

														}
													}

												}
											}

										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (Inspec != null && !Inspec.isClosed())
											Inspec.close();
									}
								}
								// The lookups only fill an empty value; a stored equipment name is
								// kept.
								if (f.val.equals(""))
									f.val = assignedEquipment;
							}

						}
						if (f.name.equals("State/Prov")) {
							// A null selector becomes "". A non-empty selector that is a
							// jurisdiction value sets State/Prov and is remembered in listItem;
							// with an empty selector the remembered listItem is used.
							if (selector == null) {
								selector = "";
							} else {
								if (selector != null && !selector.equals("")) {
									String[] locstrings = getResources()
											.getStringArray(
													R.array.jurisdiction_values);
									ArrayList<String> list = new ArrayList<String>();
									list.addAll(Arrays.asList(locstrings));
									if (list.contains(selector)) {
										f.val = selector;
										listItem = selector;
									}
								} else {
									if (listItem != null && !listItem.equals(""))
										f.val = listItem;
								}
							}
						}
						if (f.name.equals("Odometer")) {
							// A new IFTA record with no odometer gets the live device reading when
							// ELD is "true". Otherwise it takes the newest odometer across
							// inspections, driver logs and History, ordered by record date.
							if (action.equals("new")) {
								if (f.val == null || f.val.equals("")) {
									if (getSetting("ELD", "false").equals("true")) {
										f.val = Double.toString(blackBoxValues.odometer);
									} else {
										try {
											String sql = "";
											String[] sqlArgs = null;
											if (checkTable("IDDLInspection")) {
												// This probe row is only used for its column names.
												// Without an Odometer column but with
												// Start_odometer, that column is aliased as
												// Odometer.
												Cursor cursor = dbAdapter.rawQuery("SELECT * FROM IDDLInspection LIMIT 0, 1", null);
												cursor.moveToFirst();
												if (cursor.getColumnIndex("Odometer") == -1 && cursor.getColumnIndex("Start_odometer") != -1)
													sql = "SELECT Start_odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
												else
													sql = "SELECT Odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
												// Only the inspection part has a placeholder, so
												// sqlArgs is null when the IDDLInspection table is
												// missing and the UNION holds no '?'.
												sqlArgs = new String[]{owner};
												if (cursor != null && !cursor.isClosed())
													cursor.close();
											}
											if (checkTable("DriverLog")) {
												if (!sql.equals("")) {
													sql = sql + " UNION ";
												}
												sql = sql + "SELECT Odometer, DriverLog.Start AS RecordDate FROM DriverLog WHERE deleted != 1";
											}
											if (checkTable("History")) {
												if (!sql.equals("")) {
													sql = sql + " UNION ";
												}
												sql = sql + "SELECT Odometer, History.Time AS RecordDate FROM History WHERE deleted != 1";
											}
											if (!sql.equals("")) {
												try {
													sql = sql + " ORDER BY RecordDate DESC LIMIT 1 ";
													Cursor cursor = dbAdapter.rawQuery(sql, sqlArgs);
													if (cursor != null) {
														if (cursor.moveToFirst()) {
															f.val = cursor.getString(cursor.getColumnIndex("Odometer"));
														}
													}
													if (cursor != null && !cursor.isClosed())
														cursor.close();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}

					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.ifta_place_holder);
				}

				// Display titles differ from stored names for a few fields. "%23" in a stored name
				// is shown as "#".
				if (f1.name.replace("_", " ").equals("Type Driver Log")) {
					ftitle.setText("Type");
				} else if (activity.equals("Vehicle")
						&& f1.name.equals("Name")) {

					ftitle.setText("Number");
				} else if (activity.equals("IDDLInspectionFailure")
						&& f1.name.equals("Vehicle ID")) {
					ftitle.setText("License Plate Number");
				} else if (activity.equals("Vehicle")
						&& f1.name.equals("Black Box Serial")) {

					// The vehicle's device id label reads AOBRD under an AOBRD subscription, and
					// ELD otherwise.
					String deviceTitle = "ELD";
					ApplicationUtil utility = new ApplicationUtil(context);
					if (utility.isAOBRDSubscription()) {
						deviceTitle = "AOBRD";
					}
					ftitle.setText(deviceTitle + " ID");
				} else {
					ftitle.setText(f1.name.replace("%23", "#"));
				}

				// Date and time fields: an empty value is filled with the current GMT time. Load
				// rows are formatted with convertTime, and all other kinds in the driver's zone. A
				// parse failure only logs.
				if (f1.extendedtype.equals("Date and time")) {
					SimpleDateFormat sdf1 = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					Calendar calendar = Calendar.getInstance(Locale.US);
					Date date = calendar.getTime();
					try {
						if (f1.val == null || f1.val.equals("")) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
							sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
							f1.val = sdf.format(new Date());
						}
						date = sdf1.parse(f1.val);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd-MMM-yyyy h:mm:ss aa", Locale.US);
					if (activity.equals("Load")) {
						if (f1.name.equals("PickUp")) {
							subtitle.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						} else if (f1.name.equals("Delivery")) {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						} else if (f1.name.equals("Actual PickUp")) {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
							// The placeholder value compared here marks an unset actual pickup, so
							// it never replaces the subtitle.
							if (!f1.val.equals("2222-01-01T23:59:59.000Z")) {
								subtitle.setText(convertTime(f1.val,
										"MM/dd/yy h:mm aa"));
							}
						} else if (f1.name.equals("Actual Delivery")) {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						} else {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						}
					} else {
						attvalue.setText(convertGMTtoTimeZone(f1.val,
								"MM-dd-yy h:mm aa", null));
					}

				} else if (f1.extendedtype.equals("Location")) {
					// A Location value containing a quote is structured and decoded by
					// getLocationNameFromLocationField; plain text is shown as is.
					if (f1.val != null && f1.val.contains("\"")) {
						attvalue.setText(getLocationNameFromLocationField(f1.val));
					} else {
						if (f1.val != null) {
							attvalue.setText(f1.val);
						}
					}
				}

				else {
					if (f1.val != null) {
						// Status shows Pass for Yes and Fail for anything else. Other values show
						// underscores as spaces.
						if (!wait_time_rule
								&& f1.val.replace("_", " ").equals(
										"Waiting Time")) {
							attvalue.setText("Off Duty");
						} else if (f1.name.equals("Status")) {
							if (f1.val.equals("Yes")) {
								attvalue.setText("Pass");
							} else {
								attvalue.setText("Fail");
							}
						} else {
							attvalue.setText(f1.val.replace("_", " "));
						}

					}
				}

				// The minus icon, which leads to delete, appears only for fields whose Removable
				// is "1".
				if (f1.Removable.equals("1"))
					imageview.setVisibility(View.VISIBLE);
				else
					imageview.setVisibility(View.GONE);

				// Several bookkeeping fields are hidden depending on the kind, for example Origin
				// outside Telemetry and Event Record fields for driver logs. IFTA equipment rows
				// keep the row but lose the minus icon.
				if (f1.name.equals("RestrictedDrivers")
						&& activity.equals("Telemetry")) {
					createThisView.setVisibility(View.GONE);
				}
				if ((f1.name.equals("Status") || f1.name.equals("Result")
						|| f1.name.equals("Sequence ID") || f1.name
						.equals("Total Engine Hours"))
						&& (activity.equals("IDDLInspection") || activity
								.equals("Vehicle")))
					createThisView.setVisibility(View.GONE);

				if (f1.name.equals("Origin")
						&& !activity.equals("Telemetry")) {
					createThisView.setVisibility(View.GONE);
				} else if ((f1.name.equals("ELD ID") || f1.name.equals("AOBRD ID"))
						&& !activity.equals("Telemetry")
						&& !activity.equals("Vehicle")) {
					createThisView.setVisibility(View.GONE);
				} else if (activity.equals("Load")
						&& (f1.name.equals("Travel Time") || f1.name
								.equals("Type"))) {
					createThisView.setVisibility(View.GONE);
				} else if (activity.equals("IFTA")
						&& (f1.name.equals("Vehicle") || f1.name
								.equals("Equipment"))) {
					imageview.setVisibility(View.GONE);

				} else if (f1.name.equals("Event Record Status")
						|| (f1.name.equals("Event Record Origin")
								&& (activity.equals("DriverLog")
										|| activity.equals("Telemetry")))) {
					createThisView.setVisibility(View.GONE);
				}
				// Stored zone ids map to short names. isStandardOffset picks standard or daylight,
				// and ids stored with spaces are checked under their underscore form. Zones
				// without daylight time get a fixed "No DST" label.
				if (f1.name.equals("Time Zone")) {
					if (f1.val.equals("America/Anchorage")) {
						if (isStandardOffset("America/Anchorage"))
							attvalue.setText("AKST");
						else
							attvalue.setText("AKDT");
					} else if (f1.val.equals("America/Chicago")) {
						if (isStandardOffset("America/Chicago"))
							attvalue.setText("CST");
						else
							attvalue.setText("CDT");
					} else if (f1.val.equals("America/New York")) {
						if (isStandardOffset("America/New_York"))
							attvalue.setText("EST");
						else
							attvalue.setText("EDT");
					} else if (f1.val.equals("Pacific/Honolulu")) {
						if (isStandardOffset("Pacific/Honolulu"))
							attvalue.setText("HST");
						else
							attvalue.setText("HDT");
					} else if (f1.val.equals("America/Denver")) {
						if (isStandardOffset("America/Denver"))
							attvalue.setText("MST");
						else
							attvalue.setText("MDT");
					} else if (f1.val.equals("America/Los Angeles")) {
						if (isStandardOffset("America/Los_Angeles"))
							attvalue.setText("PST");
						else
							attvalue.setText("PDT");
					} else if (f1.val.equals("America/Halifax")) {
						if (isStandardOffset("America/Halifax"))
							attvalue.setText("AST");
						else
							attvalue.setText("ADT");
					} else if (f1.val.equals("America/St_Johns")) {
						if (isStandardOffset("America/St_Johns"))
							attvalue.setText("NST");
						else
							attvalue.setText("NDT");
					} else if (f1.val.equals("America/Miquelon")) {
						if (isStandardOffset("America/Miquelon"))
							attvalue.setText("PMST");
						else
							attvalue.setText("PMDT");
					} else if (f1.val.equals("America/Dawson_Creek")) {
						attvalue.setText("MST No DST");
					} else if (f1.val.equals("America/Regina")) {
						attvalue.setText("CST No DST");
					} else if (f1.val.equals("America/Resolute")) {
						attvalue.setText("EST No DST");
					} else if (f1.val.equals("America/St_Thomas")) {
						attvalue.setText("AST No DST");
					}
				}
				// Odometer values are shown with one decimal. Empty or "null" shows "0.0".
				// Non-numeric text makes the BigDecimal constructor throw, and the outer catch
				// rethrows that.
				if (f1.name.equals("Odometer")
						|| f1.name.equals("Start odometer")
						|| f1.name.equals("Midnight odometer")
						|| f1.name.equals("End odometer")) {
					if (f1.val == null || f1.val.equals("")
							|| f1.val.equalsIgnoreCase("null")) {
						attvalue.setText("0.0");
					} else {
						BigDecimal amount;
						amount = new BigDecimal(f1.val);
						attvalue.setText(getOneDecimalFormatedValue(amount));
					}
				}
				if (activity.equals("IDDLInspectionFailure")
						&& (f1.name.equals("Equipment Name") || f1.name
								.equals("Vehicle ID"))) {

					imageview.setVisibility(View.GONE);

				}

				imageview.setTag(i);
				// The row tag "000" plus i parses back to i, since Integer.parseInt ignores
				// leading zeros, so "0003" gives 3.
				fieldrow.setTag("000" + i);

				// The first matching condition decides what the tap opens, so the order of these
				// branches matters. The final else opens the plain editor.
				fieldrow.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onClick(View v) {

						if (isAlreadyOpened()) {
							return;
						}
						// The field is read again at click time from the row's index tag, so it
						// reflects edits made since the rows were built.
						Field f = fields.get(Integer.parseInt(v.getTag()
								.toString()));
						if (f.name.replace("_", " ").equals("Type Driver Log")
								&& activity.equals("DriverLog")) {
							click.editType(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), exttype, "",
									insUuid, ReturnActivity, LicensePlate,
									action);
						} else if (f.name.equals("Time Zone")
								&& activity.equals("IDDLDriverInformation")) {
							click.getTimeZone(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.extendedtype,
									f.val, insUuid, "", LicensePlate, action);

						}

						else if (f.extendedtype.equals("Location")) {

							// IFTA location editing passes typeClass through exttype so the IFTA
							// type survives the round trip.
							if (activity.equals("IFTA")) {
								exttype = typeClass;
							}
							click.getLocation(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), exttype,
									listItem, insUuid, ReturnActivity,
									LicensePlate, action);
						} else if (f.name.equals("Type")
								&& (activity.equals("Activity") || activity
										.equals("Vehicle"))) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, "", "other",
									"" + Integer.parseInt(v.getTag().toString()),
									insUuid, ReturnActivity, LicensePlate,
									action);
						} else if (f.name.equals("Type")
								&& activity.equals("IDDLInspection")) {
							// not editable here
						} else if (f.name.equals("Status")
								&& (activity.equals("IDDLInspection") || activity
										.equals("Vehicle"))) {
							// not editable here
						} else if (f.name.equals("Time Code")
								&& (activity.equals("DriverLog") || activity
										.equals("IDDLInspection"))) {
							// Time Code opens the lookup list when the Time_Code table has rows,
							// and the free-form change screen otherwise.
							if (activity.equals("DriverLog")) {
								CommonData data = new CommonData(context);
								int count = data
										.getNumberOfRecordsInTable("Time_Code");
								if (count > 0)
									click.getAttributeListDetail(
											activity,
											uuid,
											fields,
											fieldsmultimedia,
											VehicleUUID,
											linkuuid,
											ReturnActivity,
											""
													+ Integer.parseInt(v
															.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
								else
									click.getChangeActivity(activity, uuid,
											fields, fieldsmultimedia,
											VehicleUUID, linkuuid,
											ReturnActivity,
											""
													+ Integer.parseInt(v
															.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
							} else
								click.getChangeActivity(activity, uuid,
										fields, fieldsmultimedia, VehicleUUID,
										linkuuid, ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);

						} else if (f.name.equals("Project Number")
								&& activity.equals("DriverLog")) {
							// Project Number uses the lookup list when Project_Number has rows,
							// and the plain editor otherwise.
							CommonData data = new CommonData(context);
							int count = data
									.getNumberOfRecordsInTable("Project_Number");
							if (count > 0)
								click.getAttributeListDetail(activity, uuid,
										fields, fieldsmultimedia, VehicleUUID,
										linkuuid, ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
							else
								click.onFieldClicked(
										uuid,
										activity,
										fields,
										fieldsmultimedia,
										VehicleUUID,
										linkuuid,
										ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
						} else if (f.name.equals("Fuel Type")
								&& activity.equals("Expense")) {
							click.getChangeActivity(activity, uuid, fields, fieldsmultimedia, VehicleUUID,
									linkuuid, ReturnActivity, "" + Integer.parseInt(v.getTag().toString()),
									f.name, selector, insUuid, ReturnActivity, LicensePlate, action);
						} else if (f.name.equals("Pay Type") && activity.equals("Expense")) {
							click.getChangeActivity(activity, uuid, fields, fieldsmultimedia, VehicleUUID,
									linkuuid, ReturnActivity, "" + Integer.parseInt(v.getTag().toString()),
									f.name, selector, insUuid, ReturnActivity, LicensePlate, action);
						} else if (f.name.equals("Fuel")
								&& activity.equals("Expense")
								&& ReturnActivity != null
								&& ReturnActivity.equals("IFTA")) {

							// For an Expense opened from IFTA, selector (the IFTA uuid) is passed
							// in the link slot.
							click.onFieldClicked(uuid, activity, fields,
									fieldsmultimedia, VehicleUUID, selector,
									ReturnActivity, "" + Integer.parseInt(v
											.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
						} else if (f.name.equals("Fuel") && activity.equals("IFTA")
								&& ReturnActivity != null && ReturnActivity.equals("Expense")) {

							click.onFieldClicked(uuid, activity, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, "" + Integer.parseInt(v
											.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
						} else if (f.name.equals("Category")
								&& activity.equals("Expense")) {
							// Category uses the lookup list when Expense_Category has rows.
							CommonData data = new CommonData(context);
							int count = data
									.getNumberOfRecordsInTable("Expense_Category");
							if (count > 0)
								click.getAttributeListDetail(activity, uuid,
										fields, fieldsmultimedia, VehicleUUID,
										linkuuid, ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
							else
								click.onFieldClicked(
										uuid,
										activity,
										fields,
										fieldsmultimedia,
										VehicleUUID,
										linkuuid,
										ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
						} else if (f.extendedtype.equals("Boolean")) {
							boolClick.getBooleanFragment(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									"" + Integer.parseInt(v.getTag().toString()),
									f.extendedtype, f.val, insUuid,
									ReturnActivity, LicensePlate, action);
						} else if ((f.name.equals("Jurisdiction") && activity
								.equals("Vehicle"))
								|| (activity.equals("IDDLDriverInformation") && f.name
										.equals("Driver License State"))) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.name, f.val,
									insUuid, ReturnActivity, LicensePlate,
									action);

						} else if (f.name.equals("IFTA Type")
								&& activity.equals("IFTA")) {
							// not editable here
						} else if ((f.name.equals("Equipment Number")
								|| f.name.equals("Equipment") || f.name
									.equals("Vehicle"))
								&& activity.equals("IFTA")) {

							click.getVehicle("IFTA-Vehicle", uuid,
									fields, fieldsmultimedia, VehicleUUID,
									linkuuid, ReturnActivity, "", typeClass,
									listItem, insUuid, act, LicensePlate,
									action);

						} else if ((f.name.equals("Odometer") || f.name
								.equals("Equipment"))
								&& activity.equals("IFTA")) {
							click.onFieldClicked(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
									listItem, insUuid, ReturnActivity,
									LicensePlate, action);
						} else if (f.name.equals("Fuel")
								&& activity.equals("IFTA")
								&& typeClass.equals("Fuel")) {
							// An IFTA Fuel row opens the linked Expense. The IFTA state is saved
							// to settings first. The expense uuid comes from the IFTA links,
							// falling back to linkuuid, and the expense's attachments replace
							// fieldsmultimedia.
							maintainRecordState(uuid, fields);
							String expUuid = "";
							Cursor recordCursor = null, ExpenseCursor = null;
							if (checkTable("IFTA") && checkTable("Expense")) {
								try {
									ExpenseCursor = dbAdapter.rawQuery("SELECT links FROM IFTA"
											+ " WHERE deleted != 1 AND uuid = ?", new String[]{uuid});
									if (ExpenseCursor != null && ExpenseCursor.moveToFirst()) {
										expUuid = getExpenseOrIftaUuidFromLink(ExpenseCursor);
									}
									if (ExpenseCursor != null && !ExpenseCursor.isClosed())
										ExpenseCursor.close();

									if (expUuid.equals("") && linkuuid != null && !linkuuid.equals("")) {
										expUuid = linkuuid;
									}
									recordCursor = dbAdapter.rawQuery("SELECT * FROM Expense"
											+ " WHERE deleted != 1 AND uuid = ?", new String[]{expUuid});

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (expUuid != null && !expUuid.equals("") && recordCursor != null
									&& recordCursor.moveToFirst()) {

								fieldsmultimedia.clear();
								for (; !recordCursor.isAfterLast(); recordCursor.moveToNext()) {
									JSONObject jsAttachment = null;
									try {
										// Attachments JSON maps each name to an object with length
										// and content_type, and each key becomes one multimedia
										// field.
										jsAttachment = new JSONObject(recordCursor.getString(
												recordCursor.getColumnIndex("attachments")));
										@SuppressWarnings("unchecked")
										Iterator<String> i = jsAttachment.keys();
										Field multiMediaField = new Field();
										while (i.hasNext()) {
											multiMediaField = new Field();
											multiMediaField.name = i.next();
											JSONObject object = new JSONObject(jsAttachment.getString(multiMediaField.name));
											multiMediaField.filelength = Integer.parseInt(object.getString("length"));
											multiMediaField.contentType = object.getString("content_type");
											fieldsmultimedia.add(multiMediaField);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
								if (recordCursor != null && !recordCursor.isClosed())
									recordCursor.close();
								ArrayList<Field> expenseFields = getDefaultFieldsWithValue("Expense",
										expUuid);
								fieldListener.fieldBackClcik("Expense", expUuid,
										expenseFields, fieldsmultimedia, VehicleUUID,
										uuid, "IFTA", "", "Text", uuid,
										"", "", "", "edit");
							} else {
								// With no linked expense, a new Expense opens with a single
								// Receipt image placeholder and a fresh uuid, linked back to this
								// IFTA record.
								fieldsmultimedia.clear();
								Field imageField = new Field("Receipt",
														"", exttype, "", "1", 0, "image/jpg");
								fieldsmultimedia.add(imageField);
								ArrayList<Field> expenseFields = getDefaultFields("Expense");
								fieldListener.fieldBackClcik("Expense", UUID
										.randomUUID().toString(), expenseFields,
										fieldsmultimedia, VehicleUUID, uuid,
										"IFTA", "", typeClass, uuid, "", "", "",
										"new");
							}
						} else if (f.name.equals("Fuel")
								&& activity.equals("IFTA")) {
							click.onFieldClicked(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
									listItem, insUuid, ReturnActivity,
									LicensePlate, action);
						}

						else

						if (f.name.equals("State/Prov")
								&& activity.equals("IFTA")) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
									"State/Prov", insUuid, ReturnActivity,
									LicensePlate, action);
						}

						else if (f.name.equals("Start")
								&& activity.equals("IFTA")) {
							click.onFieldClicked(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
											listItem, insUuid,
											ReturnActivity, LicensePlate,
											action);
						} else if (f.name.equals("Protocol")
								&& activity.equals("Vehicle")) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.name, f.val,
									insUuid, ReturnActivity, LicensePlate,
									action);
						} else if (f.name
								.equals("Vehicle ID")
								&& activity.equals("IDDLInspectionFailure")
								|| f.name.equals("Equipment Name")
								&& activity.equals("IDDLInspectionFailure")) {

							// Failure vehicle rows open the vehicle picker, with this record's
							// uuid passed in the link slot.
							click.getVehicle(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, uuid,
									ReturnActivity, "", exttype, "", insUuid,
									act, LicensePlate, action);

						} else {
							click.onFieldClicked(uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.extendedtype,
											f.val, insUuid, ReturnActivity,
											LicensePlate, action);
						}
					}
				});

				imageview.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						// Reveals the row's delete button. From the grandparent view, "0" plus the
						// tag finds the delete button and the plain int tag finds this icon, which
						// is then drawn rotated.
						View v1 = (View) v.getParent().getParent();
						ImageView ivarrow = (ImageView) v1
								.findViewWithTag("0" + v.getTag());
						ImageView imageview1 = (ImageView) v1.findViewWithTag(v
								.getTag());
						ivarrow.setVisibility(View.VISIBLE);
						imageview1.setImageResource(R.drawable.minus_icon_rotate);

					}
				});

				deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes by the row index and rebuilds, which re-tags every row so later
						// indexes stay correct.
						fields.remove(Integer.parseInt(v.getTag().toString()));
						createFieldView();
					}
				});

				// The same plus-button listener is installed once per row, each install replacing
				// the last.
				plus = (LinearLayout) view.findViewById(R.id.plusbtn);

				plus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						click.showNewAttribute(activity, uuid, fields,
								fieldsmultimedia, VehicleUUID, linkuuid,
								ReturnActivity, "", exttype, "", insUuid,
								act, LicensePlate, action);

					}

				});


				table.addView(createThisView);

			}


		} catch (Throwable thrown) {
			// rethrow passes the original Throwable on unchecked, so callers see the real failure.
			throw rethrow(thrown);
		}

	}


    /**
     * Serializes the fields with Gson into the record_state setting and keeps the IFTA uuid in
     * ifta_uuid, so the record can be restored after returning from the Expense screen.
     */
    public void maintainRecordState(String uuid, ArrayList<Field> fields) {
        // save the fields and uuid in the settings

            Gson gson = new Gson();
            String jsonfields = gson.toJson(fields);
            setSetting("ifta_uuid", uuid);
            setSetting("record_state", jsonfields);
        
    }
    
    /**
     * Same as maintainRecordState for an Expense, using expense_uuid and expenseRecord_state.
     */
    public void maintainExpenseRecordState(String uuid, ArrayList<Field> fields) {
        // save the fields and uuid in the settings
    
        Gson gson = new Gson();
        String jsonfields = gson.toJson(fields);
        setSetting("expense_uuid", uuid);
        setSetting("expenseRecord_state", jsonfields);
        
    }

    // Extracts the uuid from the link string in the first column of the cursor
    public String getuuidFromLink(Cursor tempcursor) {
        String uuid = "";
        // The cursor must already be on a row. An empty value or one without ':' returns "".
        if ((tempcursor.getCount() > 0)
                && (!tempcursor.getString(0).equals(""))
                && (tempcursor.getString(0).contains(":"))) {
            String activity = tempcursor.getString(0);

            // Removes the Vehicle pair first. Starting 10 characters after "Vehicle" skips the
            // closing quote, colon and opening quote, so in {"Vehicle":"v1","Expense":"e1"} the
            // name v1 is found and its pair removed.
            if (activity.contains("Vehicle")) {
                int startVehicle = activity.lastIndexOf("Vehicle");
                String vehicleString = activity.substring(startVehicle + 10);
                int endVehicle = vehicleString.indexOf('"');
                String vehicle = vehicleString.substring(0, endVehicle);
                String in = "\"Vehicle\":\"" + vehicle + "\"";
                activity = activity.replace(in, "");
            }
           
            // The uuid is the text from two characters past the last ':' to the last quote, so the
            // example above yields e1.
            if (activity.contains(":")) {
                int start = activity.lastIndexOf(":");
                int end = activity.lastIndexOf('"');
                uuid = activity.substring(start + 2, end);

            }
        }
        return uuid;
    }

    @SuppressLint("NewApi")
	public void createMultimediaFieldView() {
		TextView atitle;
		ImageView imgview, delimgview;
		LinearLayout fieldrow;

		// Rebuilds the attachment rows from fieldsmultimedia. It is called again after a delete or
		// an unlock, so old rows are removed first.
		TableLayout linl = (TableLayout) view.findViewById(R.id.dynamicmultimedias);
		linl.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < fieldsmultimedia.size(); i++) {
			final View row = inflater
					.inflate(R.layout.multimediadynamiclayout, null);

			// to disable the fields by default do the following
			if (activity.equals("IDDLInspection") && isEnabled == false && ifexttype == false) {
				row.findViewById(R.id.fieldrowmulti).setBackgroundColor(
						Color.LTGRAY);
				row.findViewById(R.id.fieldrowmulti).setEnabled(false);
				row.findViewById(R.id.minusimage).setEnabled(false);
			} else if (activity.equals("IDDLInspection") && isEnabled == true && ifexttype == true) {
				row.findViewById(R.id.fieldrowmulti).setBackgroundResource(
						R.drawable.plain);
				row.findViewById(R.id.fieldrowmulti).setEnabled(true);
				row.findViewById(R.id.fieldrowmulti).setEnabled(true);
			}

			row.setTag("FieldView" + i);
			atitle = (TextView) row.findViewById(R.id.atitle);
			imgview = (ImageView) row.findViewById(R.id.minusimage);
			imgview.setTag(i);

			delimgview = (ImageView) row.findViewById(R.id.detaildeletebtn);
			// The delete button is tagged "00" plus i, so the minus icon's handler can find it in
			// the same row.
			delimgview.setTag("00" + i);

			ImageView imgsign = (ImageView) row.findViewById(R.id.sighn);
			// The placeholder icon depends on the record kind.
			if (activity.equals("Load"))
				imgsign.setImageResource(R.drawable.equipments);
			else if (activity.equals("Vehicle"))
				imgsign.setImageResource(R.drawable.equipments);
			else if (activity.equals("Expense"))
				imgsign.setImageResource(R.drawable.money);

			fieldrow = (LinearLayout) row.findViewById(R.id.fieldrowmulti);
			ObjFieldMedia = fieldsmultimedia.get(i);

			type = ObjFieldMedia.contentType;
			PicType = ObjFieldMedia.type;
			atitle.setText(ObjFieldMedia.name);
			attribute = ObjFieldMedia.name;
			// A non-empty local path stored in the field's value means the media exists on the
			// device. Its content type picks the audio, video or image icon.
			String mediaPath = this.getImagePath(ObjFieldMedia.name,  uuid);
			
			 if ( !mediaPath.equals(""))
		        {
				 ObjFieldMedia.val = mediaPath;
				if (type.equals("audio/mp3"))
					imgsign.setImageResource(R.drawable.audio);
				else if (type.equals("video/mp4"))
					imgsign.setImageResource(R.drawable.video);
				else if (type.equals("image/jpg")) {
					File imgFile = new File(ObjFieldMedia.val);

					Bitmap myBitmap = decodeBitmapFromFilePath(ObjFieldMedia.val);
					String nameImage = "";
					// The image named Icon (Vehicle, Load), Picture (Contact, failure) or Receipt
					// (Expense) also becomes the header image.
					if (activity.equals("Vehicle") || activity.equals("Load"))
						nameImage = "Icon";
					else if (activity.equals("Contact")
							|| activity.equals("IDDLInspectionFailure"))
						nameImage = "Picture";
					else if (activity.equals("Expense"))
						nameImage = "Receipt";

					if (ObjFieldMedia.name.equalsIgnoreCase(nameImage)) {
						ImageView myImage = (ImageView) view
								.findViewById(R.id.imageView1);
						myImage.setImageBitmap(myBitmap);
					}

					if (myBitmap == null) {
						if (activity.equals("Load"))
							imgsign.setImageResource(R.drawable.equipments);
						else if (activity.equals("Vehicle"))
							imgsign.setImageResource(R.drawable.equipments);
						else if (activity.equals("Expense"))
							imgsign.setImageResource(R.drawable.money);
					} else {
						// A decodable image shows a progress bar while ImageLoader loads it into
						// the row icon, but only when the file exists.
						final ProgressBar img = (ProgressBar) row
								.findViewById(R.id.progressbar);
						img.setVisibility(View.VISIBLE);
						imgsign.setVisibility(View.INVISIBLE);
						if (imgFile.exists()) {
							ImageLoader loader = new ImageLoader(imgsign, img,
									ObjFieldMedia.val);
							loader.execute();
						}

					}

				}
			} else {
				// An existing record without local media keeps the placeholder icon visible.
				if (!action.equals("new")) {
					imgsign.setVisibility(View.VISIBLE);
				} 
			}

			// The minus icon appears only for Removable "1".
			if (ObjFieldMedia.Removable.equals("1"))
				imgview.setVisibility(View.VISIBLE);
			else
				imgview.setVisibility(View.GONE);
			imgview.setTag(i);

			fieldrow.setTag("000" + i);

			fieldrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// preventing double clicks
					
					if (isAlreadyOpened()) return;
					
					ObjFieldMedia.type = "";
					// The content type decides the viewer. The final string argument is "1" for
					// audio and video and "0" for images.
					String BundleContentType = fieldsmultimedia.get(
							Integer.parseInt(v.getTag().toString())).contentType;

					String BundleName = fieldsmultimedia.get(
							Integer.parseInt(v.getTag().toString())).name;

					if (BundleContentType.equals("audio/mp3"))
						mclick.getAudio(activity, uuid, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, ReturnActivity, ""
										+ Integer.parseInt(v.getTag()
												.toString()), exttype, "",insUuid, act, LicensePlate, action,"1");
					else if (BundleContentType.equals("video/mp4"))
						mclick.getVideo(activity, uuid, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, ReturnActivity, ""
										+ Integer.parseInt(v.getTag()
												.toString()), exttype, "",insUuid, act, LicensePlate, action,"1");
					else if (BundleContentType.equals("image/jpg")) {
						ObjFieldMedia.type = "";
						mclick.getPgotoFragment(activity, uuid, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, ReturnActivity, ""
										+ Integer.parseInt(v.getTag()
												.toString()), exttype, "", insUuid, act, LicensePlate, action,"0");

					}

					 
				}
			});
			imgview.setOnClickListener(new View.OnClickListener() {

				@Override
				@SuppressLint("NewApi")
				public void onClick(View tempv) {
					Log.d("TAg", "clicked" + tempv.getTag());

					// The minus icon's grandparent is the row view, where "00" plus its tag finds
					// the delete button.
					View rowview = (View) tempv.getParent().getParent();
					ImageView imgdelete = (ImageView) rowview
							.findViewWithTag("00" + tempv.getTag());
					ImageView img = (ImageView) rowview.findViewWithTag(tempv
							.getTag());

					imgdelete.setVisibility(View.VISIBLE);
					img.setImageResource(R.drawable.minus_icon_rotate);

				}
			});
			
			delimgview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes by row index and rebuilds to re-tag the remaining rows.
					fieldsmultimedia.remove(Integer.parseInt(v.getTag()
							.toString()));
					createMultimediaFieldView();

				}
			});
			
			linl.addView(row);

		}

	}

    /**
     * Rebuilds the equipment rows from VehicleUUID. Each row shows the vehicle name and the first
     * and fourth tokens, and it prepends each name to the header subtitle.
     */
    public void createVehicleField() {

        ImageView imgview, delimgview;
        LinearLayout fieldrow;
        StringTokenizer st;
        linlActivityContainer = (TableLayout) view
               .findViewById(R.id.dynamiceqp);
        linlActivityContainer.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < VehicleUUID.size(); i++) {

            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            final View row = inflater.inflate(R.layout.dynamicvehicleadd,
                    null);

            row.findViewById(R.id.fieldrow).setEnabled(true);
            row.findViewById(R.id.minusimageeqp).setEnabled(true);

            row.setTag("FieldView" + i);
           
            imgview = (ImageView) row.findViewById(R.id.minusimageeqp);
            delimgview = (ImageView) row.findViewById(R.id.editimage);
            imgview.setTag(i);
            
            // The edit image gets tag "123" plus i for the minus icon's lookup, and id i, which
            // its own click uses as the index to remove.
            delimgview.setTag("123" + i);
            delimgview.setId(i);

            fieldrow = (LinearLayout) row.findViewById(R.id.fieldrow);
            imgview.setTag(i);

            fieldrow.setTag("000" + i);
            String EqpUuid = VehicleUUID.get(i);

            String key = "", value = "", UUID = "";

            // entries are "key=link=name=uuid"; the second token is skipped
            st = new StringTokenizer(EqpUuid, "=");
            // Each token is read only if present, so a short entry leaves the remaining parts
            // empty instead of throwing.
            if (st.hasMoreTokens())
                key = st.nextToken();
            if (st.hasMoreTokens())
                st.nextToken();
            if (st.hasMoreTokens())
                value = st.nextToken();
            if (st.hasMoreTokens())
                UUID = st.nextToken();

            // Names are prepended in list order. After createFieldView sets the subtitle to the
            // inspection type, vehicles A then B give "B - A - Pre-trip".
            subtitle.setText(value + " - " + subtitle.getText().toString());

            TextView aattvalue, vehiclename;
            aattvalue = (TextView) row.findViewById(R.id.aattvalue);
            vehiclename = (TextView) row.findViewById(R.id.vehiclename);
            vehiclename.setText(value);

            aattvalue.setText(key + ": " + UUID);

            final int k = i;
            fieldrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // preventing double clicks
                	if (isAlreadyOpened()) return;
                      // Tapping a vehicle locks the view, then opens the picker with this row's
                      // index k as the cookie.
                      changeEquipment(view);
                    click.getVehicle(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, activity, Integer.toString(k), exttype, "",uuid, act, LicensePlate, action);
                }
            });

            linlActivityContainer.addView(row);
            imgview.setOnClickListener(new View.OnClickListener() {

              @SuppressLint("NewApi")
			  @Override
              public void onClick(View tempv) {
                  View rowview = (View) tempv.getParent().getParent();
                  ImageView imgedit = (ImageView) rowview
                        .findViewWithTag("123" + tempv.getTag());
                  ImageView img = (ImageView) rowview.findViewWithTag(tempv
                        .getTag());

                  imgedit.setVisibility(View.VISIBLE);
                  imgedit.setImageResource(R.drawable.deletex);
                  img.setImageResource(R.drawable.minus_icon_rotate);

              }
          });
             delimgview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing by the view id drops the matching entry, then all three tables are
				// rebuilt so tags and the subtitle match the shorter list.
				VehicleUUID.remove(v.getId());
				createFieldView();
				createMultimediaFieldView();
				if(activity.equals("IDDLInspection")){
					createVehicleField();
				}
			}
		});

        }

    }

    // helper functions
    public static long getDifference(String DateStart, String DateEnd) {
        // Returns End minus Start in milliseconds, despite the hour and minute locals. Both values
        // must follow the ISO pattern shown, and a parse failure returns 0.
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        
        Date dateStart = null, dateEnd = null;
        long diffInHours = 0;
        try {
            dateStart = sdf.parse(DateStart);
            dateEnd = sdf.parse(DateEnd);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(dateStart);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(dateEnd);

        long startTime = calendarStart.getTimeInMillis();
        long diffTime = calendarEnd.getTimeInMillis() - startTime;

        // For a start at 10:00 and an end at 11:30 on the same day, diffTime is 5400000.
        diffInHours = diffTime / (1000 * 60 * 60);
        long diffInMinutes = diffTime / (1000 * 60);
        return diffTime;
    }

    

	/**
	 * Writes End_odometer on the inspection row at the cursor. If the column is missing, it is
	 * first added and registered in attribute_metadata. The cursor is closed here, so the caller
	 * must not use it afterwards.
	 */
	public void setInspectionOdo(Cursor c, String checkIsInspectioned)
	{
		try
		{
		String uuid = c.getString(c.getColumnIndex("uuid"));
		boolean uuidFound = true;
		
		int count = c.getColumnIndex("End_odometer");
		
		if(count != -1)
        {
      	  // An existing column is updated only for a value above zero. Text that is not numeric
      	  // makes parseDouble throw, and that is rethrown.
      	  if(!checkIsInspectioned.equals(""))
            {
            	if(Double.parseDouble(checkIsInspectioned) > 0)
            	{
            		dbAdapter.execSQL("UPDATE IDDLInspection SET End_odometer = " + DatabaseUtils.sqlEscapeString(checkIsInspectioned) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid));
            	}
            }
      	  
      	  int attCount = 0;
      	  Cursor checkAttribute = null;
      	  try
      	  {
      		  checkAttribute = dbAdapter.rawQuery("SELECT * FROM attribute_metadata WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid), null);
      		  checkAttribute.moveToFirst();
      		  // A new attribute row's position is the current metadata count plus one, so three
      		  // existing rows give position 4.
      		  attCount = checkAttribute.getCount() + 1;
      		  while(!checkAttribute.isAfterLast())
      	  	  {
      			  // no insert needed once End_odometer is already registered
      			  if(checkAttribute.getString(checkAttribute.getColumnIndex("attributeName")).equals("End_odometer"))
      				  uuidFound = false;
      			  checkAttribute.moveToNext();
      	  	  }
      	  }
      	  catch(Exception ex)
      	  {
      		  ex.printStackTrace();
      	  }
      	  finally
      	  {
      		  if(checkAttribute != null && !checkAttribute.isClosed())
	            	checkAttribute.close();
      	  }
      	  
      	  // The metadata row is inserted only when End_odometer is not already listed for this
      	  // uuid.
      	  if(uuidFound)
      	  {
      		  try
      		  {
      			  dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES (" + DatabaseUtils.sqlEscapeString(uuid) + ",'End_odometer', '" + attCount + "', 'NUMBER', 'Integer')");
      		  }
      		  catch(SQLException error)
      		  {
      			  error.printStackTrace();
      			  Log.i("ADD COLUMN End_odometer", "End_odometer already exists");
          	  }
      	  }
        }
      	else
      	{
      		try
      		{
      			// When the column is missing it is added, the value is written unchecked, and it
      			// is registered at the next position.
      			dbAdapter.execSQL("ALTER TABLE IDDLInspection ADD COLUMN End_odometer");
      			dbAdapter.execSQL("UPDATE IDDLInspection SET End_odometer = " + DatabaseUtils.sqlEscapeString(checkIsInspectioned) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid));
      			
      			Cursor attribute = dbAdapter.rawQuery("SELECT * FROM attribute_metadata WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid), null);
        		attribute.moveToFirst();
        		count = attribute.getCount() + 1;
        		
        		dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid, attributeName, position, type, extendedType) VALUES (" + DatabaseUtils.sqlEscapeString(uuid) + ",'End_odometer', '" + count + "', 'NUMBER', 'Integer')");
        		attribute.close();
      		}
      		catch(SQLException error)
      		{
      			error.printStackTrace();
      			Log.i("ADD COLUMN End_odometer", "End_odometer already exists");
      		}
      	}
      	
      	c.close();
		}
		catch(Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Sums the off-duty or sleeper minutes between start and end from DriverLog rows and returns
	 * false when the sum exceeds off_duty_rule hours times 60. login_cycle_rule is not read.
	 */
	public boolean getOffDutyTime(String start, String end,String login_cycle_rule)
	{
		try
		{
		boolean flag=true;
		int total=0;
		Cursor previousLog = null;
		Cursor listLog = null;
		ArrayList<String> off_duty = new ArrayList<String>();
		DateTimeFormatter fmt =DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		boolean previous_flag=false;
		boolean is_find=false;
		// 0: no off duty row yet, 1: inside an off duty run, 2: off duty run reaches the last row
		int offduty_state=0;

		try {
			// If the last log at or before start is off duty or sleeper, start is queued as the
			// run's beginning and previous_flag is set.
			previousLog = dbAdapter.rawQuery("SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND Start <= " + DatabaseUtils.sqlEscapeString(start) + " ORDER BY Start DESC LIMIT 1", null);
			if (previousLog != null && previousLog.moveToFirst()) {
				String log = previousLog.getString(1);
				if (log.equals("Off Duty") ||  log.equals("Sleeper Berth")) {
					off_duty.add(start);
					previous_flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (previousLog != null && !previousLog.isClosed())
				previousLog.close();
		}

		// Rows come oldest first, so the off_duty list holds Start values in ascending order
		// after any queued start.
		String query = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND Start >= " + DatabaseUtils.sqlEscapeString(start) + " AND Start <= " + DatabaseUtils.sqlEscapeString(end) + " ORDER BY Start ASC";
		try
		{
			listLog = dbAdapter.rawQuery(query, null);
			listLog.moveToFirst();


			// Only the first off-duty run is measured. A run ended by an on-duty row adds minutes
			// from the first queued entry to that row's Start, and is_find then skips all later
			// rows.
			while (!listLog.isAfterLast()) {
				if(is_find) {
					listLog.moveToNext();
					continue;
				}
				if (listLog.getString(1).equals("Off Duty") || listLog.getString(1).equals("Sleeper Berth")) {
					off_duty.add(listLog.getString(0));
					listLog.moveToNext();
					if(listLog.isAfterLast())
						offduty_state = 2;
					else
						offduty_state = 1;
				}
				else if(offduty_state != 0)
				{
					off_duty.add(listLog.getString(0));
					is_find=true;
					DateTime a = fmt.parseDateTime(off_duty.get(0));
					DateTime b = fmt.parseDateTime(off_duty.get(off_duty.size() - 1));
					Minutes min = Minutes.minutesBetween(new LocalDateTime(a),new LocalDateTime(b));
					total += min.getMinutes();
					off_duty.clear();
					listLog.moveToNext();
				}
				else
				{
					listLog.moveToNext();
				}
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		} finally 
		{
			if(listLog != null && !listLog.isClosed())
				listLog.close();
		}

		try
		{
			// A run reaching the last row counts up to end. With previous_flag, index 1 skips the
			// queued start and measures from the first off-duty row in the window.
			if(offduty_state==2 && is_find==false && previous_flag==true)
			{
				DateTime a = fmt.parseDateTime(off_duty.get(1));
				DateTime b = fmt.parseDateTime(end);
				Minutes min = Minutes.minutesBetween(new LocalDateTime(a),new LocalDateTime(b));
				total += min.getMinutes();
			} else if(offduty_state==2 && is_find==false && previous_flag==false)
			{
				DateTime a = fmt.parseDateTime(off_duty.get(0));
				DateTime b = fmt.parseDateTime(end);
				Minutes min = Minutes.minutesBetween(new LocalDateTime(a),new LocalDateTime(b));
				total += min.getMinutes();
			}
			// With a rule of "10", a total of 630 minutes exceeds 600 and the method returns
			// false. An empty rule never blocks, and any exception leaves flag true.
			if(!off_duty_rule.equals("") && total > (Integer.parseInt(off_duty_rule))*60)
			{
				flag=false;
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return flag;
		}
		catch(Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

    private static String sqlString(Object value) {
        // String.valueOf turns null into the text null, and sqlEscapeString wraps in single quotes
        // and doubles inner ones, so O'Neil becomes 'O''Neil'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Writes the current record and its side records. It takes no validation path, which is why
     * the IGNORE buttons call it directly. Work runs in this order: attachments JSON, location,
     * kind-specific field changes, the table write, then attachments, links, navigation and
     * follow-up checks.
     */
    private void saveRecord() {
            String owner = getSetting("OWNER ", "");
            String source = getSetting("SOURCE", "");
            // Builds the attachments stub JSON by hand, with names not escaped. One Receipt of
            // length 2048 and type image/jpg gives
            // {"Receipt":{"stub":"true","length":"2048","revpos":"5","content_type":"image/jpg"}},
            // and with no attachments the result is {}.
            String attachments = "{";
            for (int i = 0; i < fieldsmultimedia.size(); i++) {
                Field field = fieldsmultimedia.get(i);
                long len = field.filelength;
                String type = field.contentType;
                attachments += "\"" + field.name + "\":";
                attachments += "{\"stub\":\"true\","
                        + "\"length\":\"" + len + "\","
                        + "\"revpos\":\"5\","
                        + "\"content_type\":\"" + type + "\"}";
                if (i < fieldsmultimedia.size() - 1) {
                    attachments += ",";
                }
            }
            attachments += "}";
            String latitude = getSetting("Latitude", "");
            String longitude = getSetting("Longitude", "");
            String logLatitude = getSetting("MapLatitude", "");
            String logLongitude = getSetting("MapLongitude", "");
            String logLocation = getSetting("Location", "");
            String logAngle = getSetting("LocationDirection", "");
            String logDistance = getSetting("LocationDistance", "");

            // Adds an Origin field with value Driver only when none exists.
            boolean flag = false;
            for (Field field : this.fields) {
                if (field.name.equals("Origin")) {
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                Field field = new Field();
                field.name = "Origin";
                field.type = "STRING";
                field.extendedtype = "Text";
                field.val = "Driver";
                this.fields.add(field);
            }

            // When MapLocation differs from Location and Location is empty, the map location and
            // coordinates are used. When editing, the stored Location text "[12.5,-3.25]" gives
            // logLatitude 12.5 and logLongitude -3.25. New records copy the device coordinates.
            if (!getSetting("MapLocation", "").equals("") && !getSetting("MapLocation", "").equals(logLocation)) {
                if (getSetting("Location", "").equals("")) {
                    logLocation = getSetting("MapLocation", "");
                    latitude = logLatitude;
                    longitude = logLongitude;
                }
            } else if (this.action.equals("edit")) {
                for (int i = 0; i < this.fields.size(); i++) {
                    Field field = this.fields.get(i);
                    if (field.name.equals("Location")) {
                        try {
                            Cursor c11 = this.dbAdapter.rawQuery("SELECT Location FROM " + this.activity + " WHERE deleted != 1 AND uuid = " + sqlString(this.uuid), null);
                            if (c11 != null && c11.moveToFirst()) {
                                String location = c11.getString(0);
                                location = location.replace("[", "");
                                location = location.replace("]", "");
                                String[] loc = location.split(",");
                                if (loc != null && loc.length > 1) {
                                    logLatitude = loc[0];
                                    logLongitude = loc[1];
                                }
                            }
                            c11.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else {
                logLatitude = latitude;
                logLongitude = longitude;
            }

            {
                // MapLocation is overwritten with Location after the choice, so the next save
                // compares against this value.
                String location = getSetting("Location", "");
                setSetting("MapLocation", location);
            }


            if (this.activity.equals("DriverLog")) {
                String Subscriptionname = getSetting("Subscriptionname", "");
                String ELD = getSetting("ELD", "false");
                String IFTA = getSetting("setting_AutoIFTA", "0");
                // A new manual driver log under the IFTA subscription, without ELD and with
                // setting_AutoIFTA "0", checks for a border crossing using this log's Odometer.
                if (Subscriptionname.equals("IFTA") && !ELD.equals("true") && IFTA.equals("0") && this.action.equals("new")) {
                    String odo = "0";
                    for (int i = 0; i < this.fields.size(); i++) {
                        Field field = this.fields.get(i);
                        if (field.name.equals("Odometer")) {
                            odo = field.val;
                            break;
                        }
                    }
                    createIFTARecord(odo);
                }
                // When editing, an Auto origin becomes Edited and both Event Record fields are
                // removed. i-- keeps the index on the element that shifted into place.
                if (this.action.equals("edit")) {
                    for (int i = 0; i < this.fields.size(); i++) {
                        Field field = this.fields.get(i);
                        if (field.name.equals("Origin") && field.val.equals("Auto")) {
                            field.val = "Edited";
                        } else if (field.name.equals("Event Record Status")) {
                            this.fields.remove(i);
                            i--;
                        } else if (field.name.equals("Event Record Origin")) {
                            this.fields.remove(i);
                            i--;
                        }
                    }
                }
                // Every DriverLog save appends Event Record Status 1 and Event Record Origin 2, so
                // after the removals above each appears once.
                Field field = new Field();
                field.name = "Event Record Status";
                field.type = "NUMBER";
                field.extendedtype = "Number";
                field.val = "1";
                this.fields.add(field);
                field = new Field();
                field.name = "Event Record Origin";
                field.type = "NUMBER";
                field.extendedtype = "Number";
                field.val = "2";
                this.fields.add(field);
            }

            // A failure report also creates or updates a Failed inspection under insUuid, built
            // from the default inspection fields with Type set to Failed.
            if (this.activity.equals("IDDLInspectionFailure") && this.linkuuid != null) {
                // A failure report also creates or updates a linked "Failed" inspection record
                // under insUuid. Its odometer is the one typed for that inspection, else the
                // owner's latest Pre-trip Start_odometer.
                ArrayList<Field> fields = getDefaultFields("IDDLInspection");

                String odometer = "0";
                try {
                    if (checkTable("IDDLInspection")) {
                        String query = "SELECT Start_odometer FROM IDDLInspection WHERE deleted != 1 AND Type = 'Pre-trip'";
                        query += " AND Owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1";
                        Cursor c = this.dbAdapter.rawQuery(query, null);
                        if (c != null && c.moveToFirst()) {
                            odometer = c.getString(0);
                        }
                        c.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // A new failure's inspection is not saved yet: its typed odometer is in the pending fields.
                if (action.equals("new"))
                    for (Field f : (ArrayList<Field>) SharedPrefUtil.readObject(context, "NEW_INSPECTION_FIELDS"))
                        if ((f.getName().equals("Start odometer") || f.getName().equals("Odometer")) && !TextUtils.isEmpty(f.getVal()))
                            odometer = f.getVal();
                // With no Pre-trip and no typed odometer, the Failed inspection's odometer is "0".
                if (odometer == null || odometer.equals(""))
                    odometer = "0";
                for (Field field : fields) {
                    if (field.getName().equals("Type"))
                        field.setVal("Failed");
                    // The default Start odometer field is renamed Odometer and carries the chosen
                    // reading.
                    if (field.getName().equals("Start odometer")) {
                        field.setName("Odometer");
                        field.setVal(odometer);
                    }
                }

                createOrModifyTable("IDDLInspection", fields, owner, source, insUuid,
                        action, logLocation,"", "", "",
                        longitude, latitude, "0", "","",0, "", "",
                        logLongitude, logLatitude, logDistance, logAngle);

                if (checkTable("Vehicle") && checkTable("link")) {
                    Log.i("Linkuuid", linkuuid);
                    try {
                        // The failing vehicle is found by linkuuid and added in the standard entry
                        // form. The first entry's second token is its uuid.
                        Cursor cursor1 = dbAdapter.rawQuery("SELECT Type, uuid, Name, License_Plates from Vehicle WHERE deleted != 1 AND uuid = " + sqlString(linkuuid) + " ", null);
                        cursor1.moveToFirst();
                        while (!cursor1.isAfterLast()) {
                            String AutoPretripVehicle = cursor1.getString(cursor1.getColumnIndex("Type")) + " ="+ cursor1.getString(cursor1.getColumnIndex("uuid"))
                                    + "=" + cursor1.getString(cursor1.getColumnIndex("Name")) + " ="+ cursor1.getString(cursor1.getColumnIndex("License_Plates")) +" ";
                            AutoPretripVehicleUUID.add(AutoPretripVehicle);
                            cursor1.moveToNext();
                        }cursor1.close();
                    } catch (Exception e){
                        e.printStackTrace();
                        LogUtil.i("     SQLException: equipment");
                    }

                    String vehicleUUID = "";

                    if(AutoPretripVehicleUUID.size()>0) {
                        StringTokenizer st1 = new StringTokenizer(AutoPretripVehicleUUID.get(0), "=");
                        st1.nextToken();
                        vehicleUUID = st1.nextToken();
                    }

                    if (checkTable("link")) {
                        // Six link rows tie the Failed inspection, the vehicle and the failure
                        // report to each other in both directions. They are written only when both
                        // uuids are non-empty.
                        if(!TextUtils.isEmpty(vehicleUUID) && !TextUtils.isEmpty(linkuuid)){
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(insUuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(vehicleUUID) + ", " + sqlString(insUuid) + ", 'IDDLInspection')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(uuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(vehicleUUID) + ", " + sqlString(uuid) + ", 'IDDLInspectionFailure')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(uuid) + ", " + sqlString(insUuid) + ", 'IDDLInspection')");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(insUuid) + ", " + sqlString(uuid) + ", 'IDDLInspectionFailure')");

                        }

                    }
                    this.dbAdapter.execSQL("UPDATE Vehicle SET status = 1 WHERE uuid = " + sqlString(vehicleUUID));
                }
                // The Failed inspection is marked with Result 1.
                this.dbAdapter.execSQL("UPDATE IDDLInspection SET Result = '1' WHERE uuid = " + sqlString(insUuid));
                // When ELD is "true", the setting becomes "GONE", the connection flag is cleared
                // and a fresh BBInteractionService replaces the current one.
                if (getSetting("ELD", "false").equals("true")) {
                    setSetting("ELD", "GONE");
                    blackBoxValues.isConnected = false;
                    blackBoxValues.setBbInteractionService(new BBInteractionService(context, new Intent()));
                }
            }

            // Vehicles and inspections keep their existing links value when rewritten; other kinds
            // pass an empty links value.
            if (this.activity.equals("Vehicle") || this.activity.equals("IDDLInspection")) {
                String links = "";
                if (checkTable(this.activity)) {
                    Cursor c = select("links", this.activity, "WHERE uuid = " + sqlString(this.uuid) + " ORDER BY modified DESC");
                    if (c != null && c.moveToFirst()) {
                        links = c.getString(c.getColumnIndex("links"));
                    }
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
                createOrModifyTable(this.activity, this.fields, owner, source, this.uuid,
                        this.action, logLocation,"", "", "", longitude,
                        latitude, "0", "", links, 0, "", "",
                        logLongitude, logLatitude, logDistance, logAngle);
            } else {
                if (this.activity.equals("DriverLog")) {
                    String ELD = getSetting("ELD", "false");
                    String DrivingStatus = getSetting("DrivingStatus", "");
                    // Saving a driver log while the ELD reports Driving suppresses the on-duty
                    // popup and sets the stop time back by ELD_StopTime minutes. Only digits and
                    // dots are kept, so "5 min" becomes 5.
                    if (ELD.equals("true") && DrivingStatus.equals("Driving")) {
                        BBTriggerService.showOnDutyPopup = false;
                        String time = getSetting("ELD_StopTime", "1");
                        time = time.replaceAll("[^\\d.]", "");
                        int eldStopTime = Integer.parseInt(time);
                        BBTriggerService.elapsedTimeStop = new DateTime(new Date()).minusMinutes(eldStopTime);
                        try {
                            Intent newIntent = new Intent("StopTrigger_Send_Data_Sender");
                            context.sendBroadcast(newIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i("     " + e.toString() + " StopTrigger_Send_Data_Sender");
                        }
                    }
                }
                if (this.activity.equals("IDDLDriverInformation")) {

                    String zoneID = "";
                    CommonData commondata = new CommonData(context);
                    Cursor c = null;
                    try {
                        // The zone of the earliest driver info row is compared with the new Time
                        // Zone field. A change writes a History entry naming the old short zone
                        // and the new value.
                        c = dbAdapter.rawQuery("SELECT Time_Zone FROM IDDLDriverInformation WHERE deleted != 1 ORDER BY created ASC LIMIT 1", null);
                        if (c != null) {
                            c.moveToFirst();
                            zoneID = c.getString(c.getColumnIndex("Time_Zone"));
                            zoneID = zoneID.replaceAll(" ", "_");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i("     SQLException: IDDLDriverInformation");
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                    TimeZone timeZone = TimeZone.getTimeZone(zoneID);
                    String displayName = timeZone.getDisplayName(timeZone.useDaylightTime(), TimeZone.SHORT);
                    String currentDate = getCurrentDateGMT();
                    for (Field field : fields) {
                        if (field.getName().equals("Time Zone") && !field.val.equals(zoneID)) {
                            commondata.createHistoryWithType("Time Zone", 0, 0, "", currentDate, "", "Time Zone change " + displayName + " > " + field.val);
                            break;
                        }
                    }
                }
                // All remaining kinds are written with empty links; their links are set further
                // below.
                createOrModifyTable(this.activity, this.fields, owner, source, this.uuid,
                        this.action, logLocation, "","","", longitude, latitude, "0", "","",
                        0, "", "", logLongitude, logLatitude, logDistance, logAngle);

            }

            if (this.activity.equals("DriverLog")) {
                // Driver log caches are cleared so lists and the chart reload with this record.
                setSetting("RedrawChart", "popback");
                SharedPrefUtil.removeSetting(context, "LogEntriesList");
                SharedPrefUtil.removeSetting(context, "DatesList");
            }

            // Attachments are written after the table write, so the row exists for the update.
            if (!TextUtils.isEmpty(activity))
                this.dbAdapter.execSQL("UPDATE " + activity + " SET attachments = " + sqlString(attachments) + " WHERE uuid = " + sqlString(this.uuid));

            if (this.activity.equals("IDDLInspection")) {
                // An inspection's own links are rebuilt: every link row except the failure link is
                // deleted, then one Vehicle link row is added per equipment entry.
                this.dbAdapter.execSQL("DELETE FROM link WHERE source_uuid = " + sqlString(this.uuid) + " AND name != 'IDDLInspectionFailure'");
                JSONObject object1 = new JSONObject();
                for (int i = 0; i < this.VehicleUUID.size(); i++) {
                    StringTokenizer st1 = new StringTokenizer(this.VehicleUUID.get(i), "=");
                    st1.nextToken();
                    String vehicleUUID = st1.nextToken();
                    if (checkTable("link")) {
                        if (vehicleUUID != null && !vehicleUUID.equals("")) {
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                            try {
                                // Vehicles go into the links JSON as "Vehicle", "Vehicle 1",
                                // "Vehicle 2" and so on by list position.
                                if (i == 0) {
                                    object1.put("Vehicle", vehicleUUID);
                                } else {
                                    object1.put("Vehicle " + i, vehicleUUID);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.i("     JSONException: INSERT OR REPLACE INTO link");
                            }
                        }
                    }
                    String inpfailur = "";
                    try {
                        Cursor c = select("links", "Vehicle", "WHERE uuid = " + sqlString(vehicleUUID) + " ORDER BY modified DESC");
                        if (c != null && c.moveToFirst()) {
                            JSONObject object = new JSONObject();
                            try {
                                object = new JSONObject(c.getString(0));
                                if (object.has("IDDLInspectionFailure")) {
                                    inpfailur = object.getString("IDDLInspectionFailure");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.i("     JSONException: links");
                            }
                        }
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i("     " + e.toString() + " links");
                    }
                    // Each vehicle's links are replaced with this inspection and any failure it
                    // already had, and the vehicle status is set to 1.
                    JSONObject object = new JSONObject();
                    if (inpfailur.equals("")) {
                        try {
                            object.put("IDDLInspection", this.uuid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.i("     JSONException: IDDLInspection");
                        }
                    } else {
                        try {
                            object.put("IDDLInspection", this.uuid);
                            object.put("IDDLInspectionFailure", inpfailur);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.i("     JSONException: IDDLInspectionFailure");
                        }
                    }
                    this.dbAdapter.execSQL("UPDATE Vehicle SET status = 1, links = " + sqlString(object) + ",synced = '0' WHERE uuid = " + sqlString(vehicleUUID));
                    this.dbAdapter.execSQL("UPDATE IDDLInspection SET Result = '1' WHERE uuid = " + sqlString(this.uuid));
                }
                // A Failed inspection also keeps its existing failure link in its own links JSON.
                for (Field field : this.fields) {
                    if (field.getName().equals("Type") && field.getVal().equals("Failed")) {
                        String inpfailur = "";
                        try {
                            Cursor c = select("links", "IDDLInspection", "WHERE uuid = " + sqlString(this.uuid) + " ORDER BY modified DESC");
                            if (c != null && c.moveToFirst()) {
                                JSONObject object = new JSONObject();
                                try {
                                    object = new JSONObject(c.getString(0));
                                    if (object.has("IDDLInspectionFailure")) {
                                        inpfailur = object.getString("IDDLInspectionFailure");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.i("     " + e.toString() + " Failed links");
                                }
                            }
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i("     " + e.toString() + " failed links IDDLInspection");
                        }
                        if (!inpfailur.equals("")) {
                            try {
                                object1.put("IDDLInspectionFailure", inpfailur);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.i("     " + e.toString() + " linkInspectionFailure");
                            }
                        }
                        break;
                    }
                }
                this.dbAdapter.execSQL("UPDATE IDDLInspection SET links = " + sqlString(object1) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));

            } else if (this.activity.equals("IFTA") && this.uuid != null && !this.uuid.equals("") && this.action.equals("new") && this.ReturnActivity != null && this.ReturnActivity.equals("Expense")) {
                // A new IFTA record opened from an Expense links both ways. createLink runs
                // between the two inserts, so iftaLink includes the row just added.
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.linkuuid) + ", " + sqlString(this.uuid) + ", " + sqlString(this.activity) + ")");
                this.iftaLink = createLink(this.linkuuid);
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(this.linkuuid) + ", " + sqlString(this.ReturnActivity) + ")");

            } else if (this.linkuuid != null && !this.linkuuid.equals("") && this.uuid != null && !this.uuid.equals("") && this.action.equals("new")
                    && !this.activity.equals("Vehicle") && !this.activity.equals("IDDLInspectionFailure") && !this.activity.equals("IDDLInspection")
                    && !this.activity.equals("IFTA") && !this.activity.equals("Expense")) {
                // Other new records opened from a parent record get a single link row from the
                // parent to this record.
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.linkuuid) + ", " + sqlString(this.uuid) + ", " + sqlString(this.activity) + ")");

            } else if (this.activity.equals("Expense") && this.linkuuid != null && !this.linkuuid.equals("")
                    && this.uuid != null && !this.uuid.equals("") && this.action.equals("new") && this.ReturnActivity.equals("IFTA")) {
                // A new Expense opened from IFTA links both ways, like the IFTA case above.
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.linkuuid) + ", " + sqlString(this.uuid) + ", " + sqlString(this.activity) + ")");
                this.iftaLink = createLink(this.linkuuid);
                this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(this.linkuuid) + ", " + sqlString(this.ReturnActivity) + ")");
            }

            if (this.activity.equals("IFTA")) {
                // An IFTA record without equipment entries looks its vehicle up by the
                // Equipment_Number field's name.
                if (this.VehicleUUID.size() == 0) {
                    for (Field field : fields) {
                        if (field.name.equals("Equipment_Number")) {
                            addVehicleUUID(field.val);
                            break;
                        }
                    }
                }

                for (int i = 0; i < this.VehicleUUID.size(); i++) {
                    StringTokenizer st1 = new StringTokenizer(this.VehicleUUID.get(i), "=");
                    st1.nextToken();
                    String vehicleUUID = st1.nextToken();
                    if (checkTable("link")) {
                        if (vehicleUUID != null && !vehicleUUID.equals("")) {
                            // Each entry first deletes all Vehicle link rows of this record, so
                            // only the last entry's link remains.
                            this.dbAdapter.execSQL("DELETE FROM link WHERE source_uuid = " + sqlString(this.uuid) + " AND name = 'Vehicle'");
                            this.dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES(" + sqlString(this.uuid) + ", " + sqlString(vehicleUUID) + ", 'Vehicle')");
                        }
                    }
                }
            }

            if (this.uuid != null && !this.activity.equals("Vehicle") && !this.activity.equals("IDDLInspectionFailure") && !this.activity.equals("IDDLInspection")) {
                // createLink returns an open object such as {"Vehicle":"v1", which is closed
                // further below.
                String links = createLink(this.uuid);
                if (checkTable("link")) {
                    for (int i = 0; i < this.VehicleUUID.size(); i++) {
                        StringTokenizer st1 = new StringTokenizer(this.VehicleUUID.get(i), "=");
                        st1.nextToken();
                        String vehicleUUID = st1.nextToken();
                        Cursor c = null;
                        try {
                            c = select("links", "Vehicle", "WHERE uuid = " + sqlString(vehicleUUID) + " ORDER BY modified DESC");
                            if (c != null && c.moveToFirst()) {
                                Map<String, String> map = new HashMap<String, String>();
                                JSONObject object = new JSONObject();
                                try {
                                    object = new JSONObject(c.getString(0));
                                    JSONArray names = object.names();
                                    for (int j = 0; j < object.length(); j++) {
                                        // From the vehicle's current links only a checklist entry
                                        // is kept; every other key is rebuilt.
                                        if (names.getString(j).contains("checklist")) {
                                            if (!map.containsKey("checklist"))
                                                map.put("checklist", object.getString("checklist"));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.i("     " + e.toString() + " vehical links");
                                }
                                try {
                                    object = new JSONObject();
                                    if (this.uuid != null && !this.uuid.trim().equals("")) {
                                        // The vehicle's new links name this record only if its row
                                        // exists. The kept checklist entry is added in sorted
                                        // order if that row also exists.
                                        Cursor c1 = select("*", this.activity, "WHERE uuid = " + sqlString(this.uuid));
                                        if (c1 != null && c1.moveToFirst()) {
                                            object.put(this.activity, this.uuid);
                                            if (this.activity.equals("IDDLInspection")) {
                                                ArrayList<String> inspFailNames = setVehicleRecordLink(vehicleUUID);
                                                for (int l = 0; l < inspFailNames.size(); l++) {
                                                    object.put("IDDLInspectionFailure", inspFailNames.get(l));
                                                }
                                            }
                                        }
                                        if (c1 != null && !c1.isClosed()) {
                                            c1.close();
                                        }
                                    }
                                    for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
                                        String tableName = entry.getKey();
                                        String uuid = entry.getValue();
                                        if (!uuid.trim().equals("")) {
                                            if (checkTable(tableName)) {
                                                try {
                                                    Cursor c1 = select("*", tableName, "WHERE uuid = " + sqlString(uuid));
                                                    if (c1 != null && c1.moveToFirst()) {
                                                        object.put(tableName, uuid);
                                                    }
                                                    if (c1 != null && !c1.isClosed()) {
                                                        c1.close();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (!object.toString().trim().equals("{'IDDLInspection':''}")) {
                                    this.dbAdapter.execSQL("UPDATE Vehicle SET links = " + sqlString(object) + ", synced = '0' WHERE uuid = " + sqlString(vehicleUUID));
                                } else {
                                    this.dbAdapter.execSQL("UPDATE Vehicle SET links = '', synced = '0' WHERE uuid = " + sqlString(vehicleUUID));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i("     " + e.toString() + " vehical links");
                        } finally {
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                    }
                }
                if (this.activity.equals("Activity")) {
                    // Activity links are built in reverse, from link rows whose destination is
                    // this record.
                    links = "{";
                    if (checkTable("link")) {
                        Cursor c = null;
                        try {
                            c = select("*", "link", "WHERE destination_uuid = " + sqlString(this.uuid) + " AND name = 'Activity'");
                            if (c != null && c.moveToFirst()) {
                                while (!c.isAfterLast()) {
                                    String uuid = c.getString(c.getColumnIndex("source_uuid"));
                                    String name = c.getString(c.getColumnIndex("name"));
                                    links += "\"" + name + "\":\"" + uuid + "\",";
                                    c.moveToNext();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                    }
                }
                // Removes the last two characters and then appends "\"}". For example,
                // {"a":"u1","b":"u2", becomes {"a":"u1","b":"u2"}. This relies on the string
                // ending with a quote followed by a comma. With no entries, "{" becomes "{}".
                if (links.length() > 2) {
                    links = links.substring(0, links.length() - 2) + "\"";
                }
                links = links + "}";

                // IFTA opened from an Expense writes its links to itself, and iftaLink to the
                // Expense at linkuuid when that is more than "{".
                if (this.activity.equals("IFTA") && this.ReturnActivity != null && this.ReturnActivity.equals("Expense")) {
                    if (this.linkuuid != null && !this.linkuuid.equals("") && this.uuid != null && !this.uuid.equals("")) {
                        if (checkTable(this.activity))
                            this.dbAdapter.execSQL("UPDATE " + this.activity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));
                        if (checkTable(this.ReturnActivity)) {
                            if (this.iftaLink != null && !this.iftaLink.equals("") && !this.iftaLink.equals("{"))
                                this.dbAdapter.execSQL("UPDATE " + this.ReturnActivity + " SET links = " + sqlString(this.iftaLink) + ", synced = '0' WHERE uuid = " + sqlString(this.linkuuid));
                        }
                    }
                } else if (this.activity.equals("Expense") && this.ReturnActivity != null && this.ReturnActivity.equals("IFTA")) {
                    if (this.selector != null && !this.selector.equals("") && this.uuid != null && !this.uuid.equals("")) {
                        if (checkTable(this.activity))
                            this.dbAdapter.execSQL("UPDATE " + this.activity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));
                        if (checkTable(this.ReturnActivity)) {
                            if (this.iftaLink != null && !this.iftaLink.equals("") && !this.iftaLink.equals("{"))
                                this.dbAdapter.execSQL("UPDATE " + this.ReturnActivity + " SET links = " + sqlString(this.iftaLink) + ", synced = '0' WHERE uuid = " + sqlString(this.selector));
                        }
                    }
                } else if (!this.activity.equals("Vehicle") && !this.activity.equals("IDDLInspectionFailure") && !this.activity.equals("IDDLInspection")) {
                    // Otherwise the links go to the parent record (linkuuid) when ReturnActivity
                    // names an existing table, except for Activity, and to this record when it
                    // does not.
                    if (checkTable(this.ReturnActivity) && !this.activity.equals("Activity")) {
                        this.dbAdapter.execSQL("UPDATE " + this.ReturnActivity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.linkuuid));
                    } else {
                        this.dbAdapter.execSQL("UPDATE " + this.activity + " SET links = " + sqlString(links) + ", synced = '0' WHERE uuid = " + sqlString(this.uuid));
                    }
                }
            }
            if (this.activity.equals("IDDLInspectionFailure")) {
                // A failure report fixes the three-way links among itself, its inspection and the
                // vehicle, and sets the vehicle status to 0.
                this.dbAdapter.execSQL("UPDATE IDDLInspectionFailure set links=" + sqlString("{\"Vehicle\":\"" + this.linkuuid + "\",\"IDDLInspection\":\"" + this.insUuid + "\"}") + ", synced = '0' WHERE uuid=" + sqlString(this.uuid));
                this.dbAdapter.execSQL("UPDATE IDDLInspection set links=" + sqlString("{\"Vehicle\":\"" + this.linkuuid + "\",\"IDDLInspectionFailure\":\"" + this.uuid + "\"}") + ", synced = '0' WHERE uuid=" + sqlString(this.insUuid));
                String links = "{\"IDDLInspection\":\"" + this.insUuid + "\",\"IDDLInspectionFailure\":\"" + this.uuid + "\"}";
                this.dbAdapter.execSQL("UPDATE Vehicle SET status = 0, links=" + sqlString(links) + ",synced = '0' WHERE uuid=" + sqlString(this.linkuuid));
            }
            // A vehicle created from an inspection screen is added to the equipment list. A new
            // inspection then opens with fresh default fields, stamping Date and time defaults
            // with the current time and Location with the Location setting.
            if (this.ReturnActivity != null && this.activity.equals("Vehicle") && this.ReturnActivity.equals("IDDLInspection")) {
                String type = "";
                String name = "";
                String lNumber = "";
                this.ObjField = this.fields.get(0);
                for (Field field : this.fields) {
                    if (field.name.equals("Type")) {
                        type = field.val;
                    } else if (field.name.equals("Name")) {
                        name = field.val;
                    } else if (field.name.equals("License_Plates")) {
                        lNumber = field.val;
                    }
                }
                this.VehicleUUID.add(type + " =" + this.uuid + "=" + name + " =" + lNumber + " ");
                SimpleDateFormat sdfoutFrom1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                String realtime = sdfoutFrom1.format(new Date());
                this.fields.clear();
                this.fieldsmultimedia.clear();
                try {
                    Cursor cr = this.dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'IDDLInspection'", null);
                    if (cr != null && cr.moveToFirst()) {
                        while (!cr.isAfterLast()) {
                            String val = "";
                            Field field;
                            if (cr.getString(4).equals("Date and time")) {
                                val = realtime;
                            } else if (cr.getString(4).equals("Location")) {
                                val = getSetting("Location", null);
                            } else {
                                val = cr.getString(5);
                            }
                            // DefaultFields columns are read by position: 2 name, 3 type, 4
                            // extended type, 5 default value, then 6, 8 and 7 as the remaining
                            // constructor arguments.
                            field = new Field(cr.getString(2), cr.getString(3), cr.getString(4), val, cr.getString(6), cr.getString(8), cr.getString(7));
                            fields.add(field);
                            cr.moveToNext();
                        }
                    }
                    if (cr != null && !cr.isClosed()) {
                        cr.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.fieldListener.fieldBackClcik(
                        "IDDLInspection", this.linkuuid, this.fields, this.fieldsmultimedia,
                        this.VehicleUUID, this.linkuuid, this.ReturnActivity, "", this.exttype, "",
                        this.insUuid, this.act, this.LicensePlate, this.action);
            } else {
                // After saving, a null ReturnActivity is normalized and a Time_Zone field updates
                // ZoneID and flags the change.
                if (this.ReturnActivity == null)
                    this.ReturnActivity = "";
                for (Field field : this.fields) {
                    if (field.name.equals("Time_Zone")) {
                        setSetting("ZoneID", field.val);
                        setSetting("ZoneIDChanged", "1");
                    }
                }
                if (this.activity.equals("IFTA"))
                    this.exttype=this.typeClass;
                // A driver log returns to the logs tab, and a vehicle broadcasts "fragmentupdater"
                // so lists refresh.
                if (this.activity.equals("DriverLog"))
                    tabClick.getLogs(view);
                else {
                    if (activity.equals("Vehicle")) {
                        Intent mStatusIntent = new Intent("fragmentupdater");
                        mStatusIntent.putExtra("key","data");
                        context.sendBroadcast(mStatusIntent);
                    }
                    if (activity.equals("IDDLInspectionFailure")) {
                        // For a failure, the pending new inspection is reloaded from shared
                        // preferences. If its type is not Failed, the pre-trip's Vehicle link to
                        // this vehicle is removed, then the dashboard returns to inspections.
                        if (action.equals("new")){
                            this.fields = (ArrayList<Field>) SharedPrefUtil.readObject(context, "NEW_INSPECTION_FIELDS");
                            this.fieldsmultimedia = (ArrayList<Field>) SharedPrefUtil.readObject(context, "NEW_INSPECTION_FIELDS_MULTI");
                        }
                        if (this.fields != null && this.fields.size() > 0) {
                            for (Field field : this.fields) {
                                if (field.getName().equals("Type") && !field.getVal().equals("Failed")) {
                                    if (checkTable("link") && this.linkuuid != null && !this.linkuuid.equals("")) {
                                        String insUUID=getSetting("insUUIDAutoPretrip","");
                                        this.dbAdapter.execSQL("DELETE FROM link WHERE source_uuid = " + sqlString(insUUID) + " AND name = 'Vehicle' AND destination_uuid = " + sqlString(this.linkuuid));
                                    }
                                } else if (field.getName().equals("Date")) {
                                    SimpleDateFormat sdfout = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                    sdfout.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    String nowDate = sdfout.format(new Date());
                                    field.val = nowDate;
                                }
                            }
                        }
                        removeSetting("InspectionStatus");
                        dashBoardClick.getEntries("IDDLInspection");
                    } else if (this.activity.equals("IFTA") && this.ReturnActivity.equals("DriverLog")){
                        try {
                            tabClick.getLogs(view);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    else
                        click.save(this.activity, this.uuid, this.fields, this.fieldsmultimedia, this.VehicleUUID,
                                this.linkuuid, this.ReturnActivity, "", this.exttype, "", this.insUuid,
                                this.act, this.LicensePlate, "edit");
                }
            }
            String dateTimeZone = "";
            dateTimeZone = getSetting("ZoneID", "GMT").replace(" ", "_");
            dateTimeZone = getTimeZoneId(dateTimeZone);

            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateTime logTime = new DateTime();
            DateTime firstLogTime = logTime;
            String firstLogAfterCycleReset = getSetting("FirstLogDateAfterReset", "");
            if (!firstLogAfterCycleReset.equals("")) {
                firstLogAfterCycleReset = getSetting("FirstLogDateAfterReset", "");
                if (!TextUtils.isEmpty(firstLogAfterCycleReset)) {
                    firstLogTime = new DateTime(firstLogAfterCycleReset, DateTimeZone.forID(dateTimeZone));
                } else {
                    firstLogTime = new DateTime(DateTimeZone.forID(dateTimeZone));
                }
            }
            DateTimeZone defaultTimeZone = DateTimeZone.getDefault();
            long millisNow = logTime.getMillis();
            // logTime is now, shifted by the device zone's offset through convertLocalToUTC, and
            // firstLogTime is the cycle reset date in the driver's zone, or now if unset.
            String logFormat = dateFormatter.print(defaultTimeZone.convertLocalToUTC(millisNow, false));
            logTime = dateFormatter.parseDateTime(logFormat);
            dateFormatter.withZone(DateTimeZone.forID(dateTimeZone));

            // A post-trip or load check looks for a Pre-trip within the last two days. If the
            // newest inspection after it is Post-trip, Load Check or Daily and no more than 1440
            // minutes later, 900 minutes for example, this Odometer becomes the pre-trip's
            // End_odometer when getOffDutyTime allows it.
            if (this.activity.equals("IDDLInspection") && (getSetting("typeodometer", "").equals("check") || getSetting("typeodometer", "").equals("postTrip"))) {
                for (Field field : this.fields) {
                    if (field.name.equals("Odometer")) {
                        startOdometers = field.val;
                    } else if (field.name.equals("Date")) {
                        dateInspection = field.val;
                    }
                }
                if (checkTable("IDDLInspection")) {
                    Cursor tempCursor = null;
                    try {
                        tempCursor = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND Date >= Datetime('" + logTime.minusDays(2) + "') AND Type = 'Pre-trip' AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tempCursor != null && tempCursor.moveToFirst()) {
                        String inspectionDate = tempCursor.getString(tempCursor.getColumnIndex("Date"));
                        DateTime DateThen = dateFormatter.parseDateTime(convertGMTtoTimeZone(inspectionDate, "", dateTimeZone));
                        try {
                            String nextEventTime = "";
                            String nextEventType = "";
                            Cursor tempCursor1 = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND Date > " + sqlString(inspectionDate) + " AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1", null);
                            if (tempCursor1 != null && tempCursor1.moveToFirst()) {
                                nextEventType = tempCursor1.getString(tempCursor1.getColumnIndex("Type"));
                                if(nextEventType.equals("Post-trip") || nextEventType.equals("Load Check") || nextEventType.equals("Daily")){
                                    nextEventTime = tempCursor1.getString(tempCursor1.getColumnIndex("Date"));
                                    DateTime nextDate = dateFormatter.parseDateTime(convertGMTtoTimeZone(nextEventTime, "", dateTimeZone));
                                    final Minutes minutes = Minutes.minutesBetween(DateThen, nextDate);
                                    final int totalMinutes = minutes.getMinutes();
                                    if (totalMinutes <= 24 * 60) {
                                        boolean isCurrentDutyTimeOnly = false;
                                        try {
                                            isCurrentDutyTimeOnly = getOffDutyTime(inspectionDate, nextEventTime, dateTimeZone);
                                            if (isCurrentDutyTimeOnly) {
                                                setInspectionOdo(tempCursor, startOdometers);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            tempCursor1.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if ((tempCursor != null) && !tempCursor.isClosed()) {
                        tempCursor.close();
                    }
                }

                boolean isGoOffDutyPrompt = false;
                String driverLogStatus = "";
                // After a post-trip or daily inspection, the driver is asked to go off duty when
                // the newest log is not Off Duty or Sleeper Berth and no inspection is dated after
                // this one.
                if (getSetting("typeodometer", "").equals("postTrip") || getSetting("typeodometer", "").equals("daily")) {
                    if (checkTable("DriverLog")) {
                        try {
                            Cursor tempCursor = dbAdapter.rawQuery("SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1  ORDER BY Datetime(Start) DESC LIMIT 1", null);
                            if (tempCursor != null && tempCursor.moveToFirst()) {
                                driverLogStatus = tempCursor.getString(0);
                            }
                            if (tempCursor != null && !tempCursor.isClosed()) {
                                tempCursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    boolean isInspectionExisted = false;
                    if (checkTable("IDDLInspection")) {
                        try {
                            Cursor c = dbAdapter.rawQuery("SELECT * FROM IDDLInspection where deleted != 1 AND Date > " + sqlString(dateInspection) + " AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date)", null);
                            c.moveToFirst();

                            if (c.getCount() == 0) {
                                isInspectionExisted = true;
                            }
                            c.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (driverLogStatus != null && !driverLogStatus.equals("Off Duty") && !driverLogStatus.equals("Sleeper Berth") && isInspectionExisted) {
                        isGoOffDutyPrompt = true;
                    }

                    if (isGoOffDutyPrompt) {
                        CustomAlertDialog.Builder alertDialog = new CustomAlertDialog.Builder(getActivity());
                        alertDialog.setTitle("Go Off Duty or Stay On Duty");
                        alertDialog.setMessage("Do you want to go Off Duty at this time ?");
                        alertDialog.setPositiveButton("Go Off Duty", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // Going off duty creates an Off Duty log with the device odometer
                                // under ELD, or this inspection's Odometer otherwise, then reloads
                                // the chart and starts synchronization.
                                try {
                                    String lastTripOdometer = "";
                                    if (getSetting("ELD", "").equals("true")) {
                                        lastTripOdometer = Double.toString(blackBoxValues.odometer);
                                    } else {
                                        lastTripOdometer = startOdometers;
                                    }

                                    CommonData commonData = new CommonData(context);
                                    String offDutyId = commonData.createDriverLogRecord("Off Duty", lastTripOdometer, "Driver");
                                    commonData.reloadChartData();

                                    Logger loggerMain = LoggerFactory.getLogger("BB_LOGS");
                                    loggerMain.info("    Inserted DriverLog Record : [Off Duty] Id : " + offDutyId);

                                    SynchronizationComponent sc = SynchronizationComponent.getInstance();
                                    sc.startSynchronization();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        alertDialog.setNegativeButton("Stay On Duty", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        alertDialog.create().show();

                        // Returning here while the prompt is shown skips the odometer broadcast
                        // below and leaves isRecordSaved unchanged.
                        return;
                    }
                }
            } else if (this.activity.equals("DriverLog")) {
                // An Off Duty or Sleeper Berth driver log writes its Odometer as End_odometer on
                // the newest Pre-trip, but only when that pre-trip is not before the cycle reset.
                String dutyType = "";
                for (Field field : this.fields) {
                    if (field.name.equals("Type_Driver_Log") && (field.val.equals("Off Duty") || field.val.equals("Sleeper Berth"))) {
                        dutyType = field.val;
                    }
                }

                String odoValue = "";
                if (!dutyType.equals("")) {
                    if (dutyType.equals("Off Duty") || dutyType.equals("Sleeper Berth")) {
                        for (Field field : this.fields) {
                            if (field.name.equals("Odometer")) {
                                odoValue = field.val;
                            }
                        }
                        boolean isOBStatus = false;
                        if (checkTable("IDDLInspection")) {
                            Cursor cursor = null;
                            try {
                                cursor = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND Type = 'Pre-trip' AND owner = " + sqlString(owner) + " ORDER BY Datetime(Date) DESC LIMIT 1", null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    String preTripTime = cursor.getString(cursor.getColumnIndex("Date"));
                                    DateTime DateThen = dateFormatter.parseDateTime(convertGMTtoTimeZone(preTripTime, "", dateTimeZone));
                                    isOBStatus = DateThen.compareTo(firstLogTime) < 0;
                                    boolean isCurrentCycleOBStatus = (isOBStatus) ? false : true;
                                    if (isCurrentCycleOBStatus) {
                                        try {
                                            setInspectionOdo(cursor, odoValue);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        }
                        // Fills in missing City, State on location records in the background
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                FixLocationRecords flr = new FixLocationRecords(context);
                                int fixCount = flr.fixLocations();
                                ApplicationUtil appUtil = new ApplicationUtil(context);
                                if (fixCount > 0 && (appUtil.isAOBRDSubscription() || appUtil.isELDSubscription())) {
                                    String deviceIdentifier = blackBoxValues.eldManufacture;
                                    String messageText = "Updated " + fixCount + " records with City, State.";
                                    Logger logger = LoggerFactory.getLogger("BB_LOGS");
                                    String timestamp = getCurrentDateGMT();
                                    String deviceLocation = "";
                                    String recordGroup = "L";
                                    appUtil.createTelemetryRecord(context, "Diagnostic", messageText, timestamp,
                                            "", deviceLocation, false,
                                            0, 0, 0, 0, 0,
                                            0, 0, 0, 0,
                                            false, false,
                                            "Auto", recordGroup, deviceIdentifier, logger);
                                }
                            }
                        };
                        thread.start();
                    }
                }
            }
            try {
                String rule = getSetting("rulename", "");
                // Km is used as the unit under a Canada or Mexico rule, and Mi otherwise.
                String uom = "Mi";
                if (rule.contains("Canada") || rule.contains("Mexico")) {
                    uom = "Km";
                }
                double currentVehicleOdometer = blackBoxValues.odometer;
                String ELD = getSetting("ELD", "false");
                if (ELD.equals("true")) {
                    if (this.activity.equals("DriverLog")) {
                        // field based values
                        String fieldName = "Odometer";
                        double enteredOdometerValue = getEnteredOdometerValue(this.fields, fieldName);
                        // Under ELD, a typed odometer above zero that differs from the device
                        // reading is sent to the device. For a driver log this happens only when
                        // this record is the newest log; for a new pre-trip it uses Start
                        // odometer.
                        if (enteredOdometerValue > 0 && enteredOdometerValue != currentVehicleOdometer) {
                            try {
                                Cursor c = dbAdapter.rawQuery("SELECT uuid FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC LIMIT 1 ", null);
                                if (c != null && c.moveToFirst()) {
                                    String uuidTemp = c.getString(0);
                                    if (uuidTemp.equals(uuid)) {
                                        runOCommand(enteredOdometerValue, uom);
                                    }
                                }
                                c.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (this.activity.equals("IDDLInspection") && this.action.equals("new") && getSetting("typeodometer", "").equals("preTrip")) {
                        // Pre trip inspection odometer
                        String fieldName = "Start odometer";
                        double enteredOdometerValue = getEnteredOdometerValue(this.fields, fieldName);
                        if (enteredOdometerValue > 0 && enteredOdometerValue != currentVehicleOdometer) {
                            runOCommand(enteredOdometerValue, uom);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isRecordSaved = true;
    }

    /**
     * Validates the record for its kind and shows a dialog instead of saving when a check fails.
     * On success it calls saveRecord, restarts the alert worker for driver logs and starts
     * synchronization. IGNORE and Fix buttons call saveRecord directly, skipping those last steps.
     */
    public void commonSaveAction() {
        // Anything thrown is passed on unchecked
        try {
            //Check if it is a DriverLog and the Odometer or Time Code or Project Number fields are empty
            if (activity.equals("DriverLog")) {
                // first to check if Time Code Manditory
                if (maintitle.getText().toString().equals("On Duty") || maintitle.getText().toString().equals("Driving")) {
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Time Code") || fields.get(i).name.equals("Project Number")) {
                            int total = new CommonData(context).getNumberOfRecordsInTable(fields.get(i).name.replaceAll(" ", "_"));
                            if (total > 0) {
                                String val = fields.get(i).val;
                                if (val == null || val.equals("")) {
                                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                    builder.setTitle("Missing Value").setMessage("Please provide a value for attribute " + fields.get(i).name);
                                    builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    return;
                                }
                            }
                        }
                    }
                }

                //Check each of the individual Status/Odometer Logic
                //Check for a valid Odometer Range based on an existing vehicle
                if (maintitle.getText().toString().equals("Off Duty") || maintitle.getText().toString().equals("Sleeper Berth")) {
                    int logsAfterThisEventExist = 0;
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Start")) {
                            // Date compare the value with the others
                            String current = fields.get(i).val;
                            DateTimeZone timeZone = DateTimeZone.forID(getTimeZoneId(getSetting("ZoneID", "GMT").replace(" ", "_")));
                            DateTime currentDateTime = new DateTime(current, timeZone);

                            logsAfterThisEventExist = 0;
                            Cursor csLogsAfterThisEvent = null;
                            try {
                                csLogsAfterThisEvent = dbAdapter.rawQuery("SELECT Start FROM DriverLog WHERE deleted != 1 AND Start > ?", new String[]{fields.get(i).val});
                                logsAfterThisEventExist = (csLogsAfterThisEvent != null && csLogsAfterThisEvent.moveToFirst()) ? csLogsAfterThisEvent.getCount() : 0;
                                if (csLogsAfterThisEvent != null && !csLogsAfterThisEvent.isClosed()) {
                                    csLogsAfterThisEvent.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (logsAfterThisEventExist != 0) {
                                break;
                            }

                            for (int j = 0; j < fields.size(); j++) {
                                //If the setting for Odometer is required and the field is empty do not allow the save
                                if (getSetting("setting_Mandatory_Odometer", "").equals("0") && fields.get(j).name.equals("Odometer") && fields.get(j).val.equals("")) {
                                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                    builder.setTitle("Missing Value").setMessage("Please provide a value for attribute Odometer");
                                    builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    return;
                                } // Add in the check for TDT on save
                                else if (fields.get(j).name.equals("Odometer") && !fields.get(j).val.equals("") && getSetting("setting_Apply_TDT_Limit", "").equals("0") && checkTable("IDDLInspection")) {
                                    int endOdometer = (int) Double.parseDouble(fields.get(j).val);

                                    //check if the First Log Date is set
                                    String firstLogDate = getSetting("FirstLogDateAfterReset", "");
                                    int startOdometer = 0;

                                    // The start odometer is looked up only when this log falls on
                                    // the cycle reset date. The SQL shifts the inspection Date by
                                    // the zone offset so it can be compared as a local day.
                                    if (!firstLogDate.equals("")) {
                                        // We need this to adjust for the TimeZoneOffset
                                        String timezoneOffsetString = "";
                                        long timeZoneOffset = timeZone.getOffset(currentDateTime);
                                        if (timeZoneOffset == 0) {
                                            timezoneOffsetString = "Date";
                                        } else {
                                            String[] hourMinForTimeZone = getHourMinFromOffset(timeZoneOffset);
                                            if (hourMinForTimeZone != null && hourMinForTimeZone.length > 1) {
                                                timezoneOffsetString = "datetime(Date, '" + hourMinForTimeZone[0] + "', '" + hourMinForTimeZone[1] + "')";
                                            }
                                        }

                                        // Find a previous Pre-trip inspection Odometer first
                                        DateTime firstLogDateTime = new DateTime(firstLogDate);
                                        if (DateTimeComparator.getDateOnlyInstance().compare(currentDateTime, firstLogDateTime) == 0) {
                                            // Day and month are zero-padded for the strftime
                                            // comparison, so day 7 of month 3 becomes "-03-07"
                                            // after the year.
                                            String day = (currentDateTime.getDayOfMonth() < 10) ? "0" + currentDateTime.getDayOfMonth() : Integer.toString(currentDateTime.getDayOfMonth());
                                            String month = (currentDateTime.getMonthOfYear() < 10) ? "0" + currentDateTime.getMonthOfYear() : Integer.toString(currentDateTime.getMonthOfYear());
                                            String currentDate = currentDateTime.getYear() + "-" + month + "-" + day;

                                            Cursor csLatestPreTripInspection = null;
                                            try {
                                                csLatestPreTripInspection = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + timezoneOffsetString + ") = ? AND Type = 'Pre-trip' AND Owner = ? ORDER BY Datetime(Date) DESC LIMIT 1", new String[]{currentDate, getSetting("OWNER ", "")});
                                                startOdometer = (csLatestPreTripInspection != null && csLatestPreTripInspection.moveToFirst() && csLatestPreTripInspection.getString(csLatestPreTripInspection.getColumnIndex("Start_odometer")) != null) ? csLatestPreTripInspection.getInt(csLatestPreTripInspection.getColumnIndex("Start_odometer")) : 0;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                if (csLatestPreTripInspection != null && !csLatestPreTripInspection.isClosed()) {
                                                    csLatestPreTripInspection.close();
                                                }
                                            }
                                        }
                                    }

                                    int tdtLimit;
                                    // Determine TDT for regulation
                                    String setting_rulename = getSetting("rulename", "");
                                    if (setting_rulename.contains("US Standard")) {
                                        // The limit is a string resource parsed as int, with a
                                        // separate value for US Standard rules.
                                        tdtLimit = Integer.parseInt(getText(R.string.us_standard_tdt_limit).toString());
                                    } else {
                                        tdtLimit = Integer.parseInt(getText(R.string.default_tdt_limit).toString());
                                    }
                                    // With a known start odometer, a negative distance or one
                                    // above the limit shows FIX or IGNORE. A start of 1000 and an
                                    // end of 1900 against a limit of 800 gives 900 and the dialog.
                                    int totalTraveledDistanceKilometres = endOdometer - startOdometer;
                                    if (totalTraveledDistanceKilometres < 0 && startOdometer != 0) {
                                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                        builder.setTitle("You Have a Negative Total Distance Traveled").setMessage("Your calculated TDT value is negative. " + "\n" + "\n" + " Press 'Fix' to re-enter the odometer value or press the 'Ignore' button to save these odometers as is.");
                                        builder.setPositiveButton("FIX", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                saveRecord();
                                            }
                                        });
                                        builder.create().show();
                                        return;
                                    } else if (totalTraveledDistanceKilometres > tdtLimit && startOdometer != 0) {
                                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                                        builder.setTitle("TDT Limit Exceeded").setMessage("Your start odometer is " + startOdometer + " and you have input a proposed end odometer as " + endOdometer + ". This would make your TDT " + totalTraveledDistanceKilometres + " which is not possible.");
                                        builder.setPositiveButton("FIX", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                saveRecord();
                                            }
                                        });
                                        builder.create().show();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    //check if auto ifta calculation is ON then borderCrossing logs should not have blank odometer logs
                    if (getSetting("setting_AutoIFTA", "0").equals("0") && getSetting("setting_AutoIFTA_Odometer_Prompt", "0").equals("0") && checkTable("IFTA") && action.equals("new")) {
                        String firstLogDate = "", iftaUUID = "";
                        firstLogDate = getSetting("FirstLogDateAfterReset", "");

                        ArrayList<Field> iftaFields = new ArrayList<>();
                        ArrayList<Field> iftaMultiMediaFields = new ArrayList<>();

                        String query = "SELECT uuid, attachments FROM ( SELECT * FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND Start > ? ORDER BY Start DESC LIMIT 1) WHERE Odometer <= 0";
                        Cursor csIFTA = null;
                        try {
                            csIFTA = dbAdapter.rawQuery(query, new String[]{firstLogDate});
                            if (csIFTA != null && csIFTA.moveToFirst()) {
                                iftaUUID = csIFTA.getString(csIFTA.getColumnIndex("uuid"));
                                iftaFields = getDefaultFieldsWithValue("IFTA", iftaUUID);
                                try {
                                    JSONObject json_attachments = new JSONObject(csIFTA.getString(csIFTA.getColumnIndex("attachments")));
                                    Iterator<String> keys = json_attachments.keys();
                                    Field attachmentField = new Field();
                                    while (keys.hasNext()) {
                                        attachmentField = new Field();
                                        attachmentField.name = keys.next();
                                        JSONObject json_key = new JSONObject(json_attachments.getString(attachmentField.name));
                                        attachmentField.filelength = Integer.parseInt(json_key.getString("length"));
                                        attachmentField.contentType = json_key.getString("content_type");
                                        iftaMultiMediaFields.add(attachmentField);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (csIFTA != null && !csIFTA.isClosed()) {
                                csIFTA.close();
                            }
                        }

                        if (!iftaUUID.equals("")) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                            builder.setTitle("Missing Value").setMessage("Some IFTA records still have blank odometer readings.");
                            builder.setPositiveButton("Ignore", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    saveRecord();
                                }
                            });
                            final String blankIftaUUID = iftaUUID;
                            final ArrayList<Field> blankIftaFields = iftaFields;
                            // Fix saves this log first, then opens that IFTA record with
                            // RequiredField set to Odometer, so its screen opens the odometer
                            // editor through the quick-entry redirect.
                            builder.setNegativeButton("Fix", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    saveRecord();
                                    setSetting("RequiredField", "Odometer");
                                    fieldListener.fieldBackClcik("IFTA", blankIftaUUID, blankIftaFields, iftaMultiMediaFields, VehicleUUID,"","DriverLog","","","","","","", "edit");
                                }
                            });
                            builder.create().show();
                            return;
                        }
                    }

                }
            }
            //If the activity is IDDLInspection with equipment selected on a pre-trip, check the mandatory values
            if (activity.equals("IDDLInspection") && !VehicleUUID.isEmpty() && getSetting("typeodometer", "").equals("preTrip")) {
                //check the setting for Odometer is required and the field is empty do not allow the save
                if (getSetting("setting_Mandatory_Odometer", "").equals("0")) {
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Odometer") && fields.get(i).val.equals("")) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                            builder.setTitle("Missing Value").setMessage("Odometer must be a non-zero value to save this inspection");
                            builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            return;
                        }
                    }
                }

                //Is mandatory Inspection
                if (getSetting("setting_Mandatory_Inspection", "").equals("0")) {
                    // Now check if mandatory inspection is required or not
                    //Check if Commodities Field and Shipper Field is not empty
                    //or Check if the Documents Field is empty
                    boolean isCommodities = false, isShipper = false, isDocuments = false;
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).name.equals("Shipper") && fields.get(i).val.equals("")) {
                            isShipper = true;
                        }
                        if (fields.get(i).name.equals("Commodities") && fields.get(i).val.equals("")) {
                            isCommodities = true;
                        }
                        if (fields.get(i).name.equals("Documents") && fields.get(i).val.equals("")) {
                            isDocuments = true;
                        }
                        if (fields.get(i).name.equals("Start odometer") && fields.get(i).val.equals("")) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                            builder.setTitle("Missing Value").setMessage("Start Odometer must be a non-zero value to save this inspection");
                            builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            return;
                        }
                    }
                    if ((isShipper || isCommodities) && isDocuments) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        builder.setTitle("Missing Value").setMessage("Please provide a value for attribute Commodities and Shipper or Documents");
                        builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return;
                    }
                }
            } else if (activity.equals("IDDLInspection") && VehicleUUID.isEmpty()) {//IDDL Inspection Activity
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                builder.setTitle("Saving Not Allowed!!").setMessage("Inspections must have at least one Equipment selected before Saving is allowed.");
                builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return;
            } else if (activity.equals("IFTA")) {
                // For IFTA, the first empty field in list order among equipment, State/Prov and
                // Fuel decides which message is shown.
                boolean emptyFlag = false, ifEmptyFuel = false;
                for (Field field : fields) {
                    if (field.name.equals("Equipment") || field.name.equals("Equipment Number") || field.name.equals("Vehicle")) {
                        if (field.val.equals("")) {
                            emptyFlag = true;
                            ifEmptyFuel = false;
                            break;
                        }
                    }

                    if (field.name.equals("State/Prov")) {
                        if (field.val.equals("")) {
                            emptyFlag = true;
                            ifEmptyFuel = false;
                            break;
                        }
                    }
                    if (field.name.equals("Fuel") && field.val.equals("")) {
                        emptyFlag = true;
                        ifEmptyFuel = true;
                        break;
                    }
                }

                if (emptyFlag) {
                    if (ifEmptyFuel) {
                        showAlert("Saving Not Allowed!!", "IFTA Fuel record must have Fuel field value.");
                    } else {
                        showAlert("Saving Not Allowed!!", "IFTA record must have Equipment and State/Prov field values.");
                    }
                    return;
                }

            } else if (activity.equals("Vehicle") && !new ApplicationUtil(context).isValidVehicleRecord(uuid, fields, getActivity())) {
                return;
            }

            saveRecord();

            if (activity.equals("DriverLog")) {
                // Removed driver logs data to get new values for calculations
                SharedPrefUtil.removeSetting(context, "DriverLogsData");
                // Stop alert calculation worker and restart as new driver log record is updated
                AlertsCalculationService.stopAlertWorker();
                // The alert worker is replaced with a fresh 15-minute periodic job, so
                // calculations pick up the saved log.
                PeriodicWorkRequest alertsWorkRequest = new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15, TimeUnit.MINUTES)
                        .addTag("AlertsCalculationService")
                        .build();
                WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService", ExistingPeriodicWorkPolicy.REPLACE, alertsWorkRequest);
            }

            SynchronizationComponent.getInstance().startSynchronization();
        } catch (Throwable undeclared) {
            // Any Throwable, checked or not, is rethrown unchanged.
            throw rethrow(undeclared);
        }
    }


    /**
     * Returns an open object text of this record's link rows other than Activity, each followed by
     * a comma. Two rows give {"Vehicle":"v1","IFTA":"i1", and no rows give "{".
     */
    public String createLink(String uuid) {
        String link = "{";
        if (checkTable("link")) {
            Cursor cursor = null;
            try {
                cursor = select("*", "link", "WHERE source_uuid = '" + escapeSql(uuid) + "' AND name != 'Activity'");
                if (cursor != null && cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        String destinationuuid = cursor.getString(cursor.getColumnIndex("destination_uuid"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        if (activity.equals("IFTA") && name.equals("Vehicle")) {
                            link += "\"" + name + "\":\"" + destinationuuid + "\",";
                        } else {
                            link += "\"" + name + "\":\"" + destinationuuid + "\",";
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return link;
    }

    private static String escapeSql(String value) {
        // Doubles single quotes for use inside quoted SQL. Null becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Collects the failure uuids listed in a vehicle's links whose failure record still points to
     * an existing inspection.
     */
    public ArrayList<String> setVehicleRecordLink(String uuid) {
        ArrayList<String> vehicleuuids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = select("links", "Vehicle", "WHERE deleted != 1 and uuid='" + escapeSql(uuid) + "'");
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getString(0).contains("IDDLInspectionFailure")) {
                    String[] links = cursor.getString(0).split(",");
                    for (int i = 0; i < links.length; ++i) {
                        if (links[i].contains("IDDLInspectionFailure")) {
                            String[] IDDLInspectionFailureuuid = links[i].split(":");
                            String vehicleuuid;
                            // A part ending in '}' drops one leading and two trailing characters,
                            // and any other part drops one of each. Both "f1"} and "f1" in quotes
                            // yield f1.
                            if (IDDLInspectionFailureuuid.length > 1 && IDDLInspectionFailureuuid[1].contains("}")) {
                                vehicleuuid = IDDLInspectionFailureuuid[1].substring(1, IDDLInspectionFailureuuid[1].length() - 2);
                            } else {
                                vehicleuuid = IDDLInspectionFailureuuid[1].substring(1, IDDLInspectionFailureuuid[1].length() - 1);
                            }
                            Cursor cursor2 = select("links", "IDDLInspectionFailure", "WHERE deleted != 1 AND uuid = '" + escapeSql(vehicleuuid) + "'");
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                if (cursor2.getString(0).contains("IDDLInspection")) {
                                    String IDDLInspection = "";
                                    String[] links2 = cursor2.getString(0).split(",");
                                    for (int i2 = 0; i2 < links2.length; ++i2) {
                                        if (links2[i2].contains("IDDLInspection")) {
                                            String[] inspectionuuid = links2[i2].split(":");
                                            if (inspectionuuid[1].contains("}")) {
                                                IDDLInspection = inspectionuuid[1].substring(1, inspectionuuid[1].length() - 2);
                                            } else {
                                                IDDLInspection = inspectionuuid[1].substring(1, inspectionuuid[1].length() - 1);
                                            }
                                            break;
                                        }
                                    }
                                    Cursor cursor3 = select("*", "IDDLInspection", "WHERE deleted != 1 AND uuid = '" + escapeSql(IDDLInspection) + "'");
                                    if (cursor3 != null && cursor3.moveToFirst()) {
                                        vehicleuuids.add(vehicleuuid);
                                    }
                                    if (cursor3 != null && !cursor3.isClosed()) {
                                        cursor3.close();
                                    }
                                }
                            }
                            if (cursor2 != null && !cursor2.isClosed()){
                                cursor2.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return vehicleuuids;
    }

    public void addVehicleUUID(String vehiclename) {
        Cursor cursor = null;
        String filterBy = getSetting("Vehicle_filterBy", "");
        String sortBy = getSetting("Vehicle_sortby", "");
        // The user's equipment filter and sort order are applied. An empty sort leaves a bare
        // ORDER BY, which fails and falls back to the unsorted query.
        String query = "WHERE deleted != 1 ORDER BY " + sortBy;
        if (!(filterBy.equals("") || filterBy.equals("No Filter"))) {
            query = "WHERE deleted != 1 AND Type = '" + escapeSql(filterBy) + "' ORDER BY " + sortBy;
        }
        if (checkTable("Vehicle")) {
            try {
                cursor = getData("*", "Vehicle", query);
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                    cursor = getData("*", "Vehicle", "WHERE deleted != 1");
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Every vehicle whose Name matches exactly is appended in the standard entry
                    // form, with column 0 taken as its uuid.
                    if (vehiclename.equals(cursor.getString(cursor.getColumnIndex("Name")))) {
                        VehicleUUID.add(cursor.getString(cursor.getColumnIndex("Type")) + " =" + cursor.getString(0) + "=" + cursor.getString(cursor.getColumnIndex("Name")) + " =" + cursor.getString(cursor.getColumnIndex("License_Plates")) + " ");
                    }
                    cursor.moveToNext();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // Creates a border crossing IFTA record when the current jurisdiction differs from the last recorded one.
    private void createIFTARecord(String Odometer) {
        // A border crossing is created when the current Location state differs from the latest
        // Border Crossing since the first day of the previous month. With no earlier crossing,
        // none is created.
        int createNewIFTARecord = 0;
        String canadianProvinces = "";
        String firstLogDateAfterReset = getSetting("FirstLogDateAfterReset", "");
        String logName = "";
        String logLatitude = "";
        String logLongitude = "";
        String provinceFromIFTATable = "";
        String vehicleUUIDFromIFTA = "";
        String vehicleNameFromIFTA = "";
        Cursor cursor = null;
        if (checkTable("IFTA")) {
            DateTime dt = new DateTime(DateTimeZone.getDefault());
            // Takes the first day of the current month at midnight and steps back one month, so
            // any day of month M gives the first day of month M-1.
            DateTime prevMonth = dt.dayOfMonth().withMinimumValue().withTime(0, 0, 0, 0).minusMonths(1);
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
            String prevMonthStr = formatter.print(prevMonth);
            try {
                cursor = dbAdapter.rawQuery("SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= ? ORDER BY Start DESC LIMIT 1 ", new String[]{prevMonthStr});
                if (cursor != null && cursor.moveToFirst()) {
                    provinceFromIFTATable = cursor.getString(1);
                    String linkFromIFTATable = cursor.getString(2);
                    if (!linkFromIFTATable.equals("") && linkFromIFTATable.contains(":") && linkFromIFTATable.contains("Vehicle")) {
                        String vehicleFromLink = linkFromIFTATable.substring(linkFromIFTATable.lastIndexOf("Vehicle") + 10);
                        vehicleFromLink.substring(0, vehicleFromLink.indexOf('"'));
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!provinceFromIFTATable.equals("")) {
            canadianProvinces = provinceFromIFTATable;
        }
        if ("".equals("")) {
            logLatitude = getSetting("Latitude", "0.0");
        }
        if ("".equals("")) {
            logLongitude = getSetting("Longitude", "0.0");
        }
        String logMapLatitude = getSetting("MapLatitude", "");
        String logMapLongitude = getSetting("MapLongitude", "");
        if (logMapLatitude.equals("")) {
            logMapLatitude = getSetting("Latitude", "0.0");
        }
        if (logMapLongitude.equals("")) {
            logMapLongitude = getSetting("Longitude", "0.0");
        }
        String location = getSetting("Location", "");
        String logLocationDistance = getSetting("LocationDistance", "0.0");
        String logLocationDirection = getSetting("LocationDirection", "0.0");
        // The state is the second comma part of Location. A two-letter value is expanded to the
        // full name through CommonData.
        String[] caStates = location.split(",");
        if (location.equals("") == false && location.contains(",")) {
            String[] caValues = location.split(",");
            if (caStates != null && caStates.length > 1) {
                logName = caValues[1].trim();
            }
        }
        if (logName.length() == 2) {
            CommonData cd = new CommonData(context);
            logName = cd.getFullStateFromAbbreviation(logName);
        }
        String[] value = getResources().getStringArray(R.array.jurisdiction_values);
        String state = "";
        int found = 0;
        // There is no break, so the last jurisdiction value contained in the name wins.
        for (String result : value) {
            if (logName.contains(result) == true) {
                state = result;
                found = 1;
            }
        }
        int dataFound = 0;
        if (logName.equals("") == false && canadianProvinces.equals("") == false) {
            if (logName.equalsIgnoreCase(canadianProvinces) == false) {
                dataFound = 1;
            }
        }
        if (checkTable("Vehicle")) {
            if ("".equals("")) {
                cursor = null;
                try {
                    // COUNT(*) groups all matching rows, so uuid and Name are used only when
                    // exactly one owner-editable power unit exists. Owned units are tried next,
                    // and then the latest inspection since reset linking a power unit.
                    String qry = "SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND MWEditAccess LIKE ? AND Type NOT IN (" + new ApplicationUtil(context).getNonPowerUnitsAsString(null) + ")";
                    cursor = dbAdapter.rawQuery(qry, new String[]{"%" + getSetting("OWNER ", "") + "%"});
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            int CountColumnIndex = 0;
                            if (cursor.getInt(CountColumnIndex) == 1) {
                                vehicleUUIDFromIFTA = cursor.getString(1);
                                vehicleNameFromIFTA = cursor.getString(2);
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            if (vehicleUUIDFromIFTA.equals("")) {
                cursor = null;
                try {
                    String qry = "SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND Owner = ? AND Type NOT IN (" + new ApplicationUtil(context).getNonPowerUnitsAsString(null) + ")";
                    cursor = dbAdapter.rawQuery(qry, new String[]{getSetting("OWNER ", "")});
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            int CountColumnIndex = 0;
                            if (cursor.getInt(CountColumnIndex) == 1) {
                                vehicleUUIDFromIFTA = cursor.getString(1);
                                vehicleNameFromIFTA = cursor.getString(2);
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
        if (vehicleUUIDFromIFTA.equals("") && checkTable("IDDLInspection")) {
            cursor = null;
            try {
                String order = "ORDER BY a.Date DESC LIMIT 1";
                String qry = "SELECT b.uuid, b.name FROM IDDLInspection a, Vehicle b WHERE a.Date > ? AND a.deleted != 1 AND a.links LIKE '%' || b.uuid || '%' AND b.type NOT IN (" + new ApplicationUtil(context).getNonPowerUnitsAsString(null) + ") " + order;
                cursor = dbAdapter.rawQuery(qry, new String[]{firstLogDateAfterReset});
                if (cursor != null && cursor.moveToFirst()) {
                    vehicleUUIDFromIFTA = cursor.getString(0);
                    vehicleNameFromIFTA = cursor.getString(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (dataFound == 1 && found == 1) {
            createNewIFTARecord = 1;
        }
        if (createNewIFTARecord == 1) {
            CommonData cd = new CommonData(context);
            ArrayList<Field> tableData = cd.getDefaultFields("IFTA");
            // Default IFTA fields get the current GMT time, this odometer, the vehicle name, the
            // detected state and the Border Crossing type. Origin Driver is appended.
            for (Field f : tableData) {
                if (f.getName().equals("Start")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    Calendar calendar = Calendar.getInstance();
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String timeStampStr = dateFormat.format(calendar.getTime());
                    f.setVal(timeStampStr);
                }
                if (f.getName().equals("Odometer")) {
                    f.setVal(Odometer);
                }
                if (f.getName().equals("Equipment Number")) {
                    f.setVal(vehicleNameFromIFTA);
                }
                if (f.getName().equals("State/Prov")) {
                    f.setVal(state);
                }
                if (f.getName().equals("IFTA Type")) {
                    f.setVal("Border Crossing");
                }
            }
            Field rrField = new Field();
            rrField.name = "Origin";
            rrField.type = "STRING";
            rrField.extendedtype = "Text";
            rrField.val = "Driver";
            tableData.add(rrField);
            String iftauuid = UUID.randomUUID().toString();
            cd.createOrModifyTable("IFTA", tableData, getSetting("OWNER ", ""), getSetting("SOURCE", ""), iftauuid, "new", location, "", "", "", logLongitude, logLatitude, "0", "", "", 0, "", "", logMapLongitude, logMapLatitude, logLocationDistance, logLocationDirection);
            // A link row from the vehicle to the new record is written, and its links JSON names
            // the vehicle.
            if (checkTable("link")){
                dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES('" + escapeSql(vehicleUUIDFromIFTA) + "', '" + escapeSql(iftauuid) + "', 'IFTA')");
            }
            String links = "{\"Vehicle\":\"" + vehicleUUIDFromIFTA + "\"}";
            dbAdapter.execSQL("UPDATE IFTA SET links = '" + escapeSql(links) + "', synced = '0' WHERE uuid = '" + escapeSql(iftauuid) + "'");
        }
    }

	/**
	 * Builds the report mail: attachment copies and their URIs, a body of "name - value" lines
	 * under the title and subtitle, and a subject chosen by kind.
	 */
	private void createMailTextAndUri() {
		boolean isSignatureFound = false;
		File file = null;
		for (int i = 0; i < fieldsmultimedia.size(); i++) {

			try {
				file = null;
				// Each attachment path is also inserted into the device media store, and a missing
				// file only logs.
				if ((fieldsmultimedia.get(i).val) != null) {

					MediaStore.Images.Media.insertImage(
							getActivity().getContentResolver(),
							fieldsmultimedia.get(i).val, "title", null);
				}

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			Bitmap bitmap = BitmapFactory
					.decodeFile(fieldsmultimedia.get(i).val);

			// Copies go into a folder named after the record uuid under the multimedia path,
			// created if missing.
			String path = multiMediaFilePath + uuid;
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();
			// Audio and video are copied in 128-byte chunks, with "png" in the stored path
			// replaced by the media extension.
			if (fieldsmultimedia.get(i).contentType.equals("audio/mp3")) {
				try {
					File destinationFile = null;

					FileInputStream in = null;

					try {

						destinationFile = new File(dir,
								fieldsmultimedia.get(i).name + ".3gp");
 
						in = new FileInputStream(
								fieldsmultimedia.get(i).val.replace("png", "3gp"));
 
						FileOutputStream out = new FileOutputStream(
								destinationFile);
 
						int bytesRead;
						byte[] buf = new byte[128];
						while ((bytesRead = in.read(buf, 0, 128)) > -1) {
							out.write(buf, 0, bytesRead);
						}

						in.close();
						out.close();

					}

					catch (Exception ex) {
						ex.printStackTrace();
					}
					file = destinationFile;

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fieldsmultimedia.get(i).contentType.equals("video/mp4")) {
				try {
					File destinationFile = null;

					FileInputStream in = null;

					try {

						destinationFile = new File(dir,
								fieldsmultimedia.get(i).name + ".mp4");
 
						in = new FileInputStream(
								fieldsmultimedia.get(i).val.replace("png", "mp4"));
 
						FileOutputStream out = new FileOutputStream(
								destinationFile);
 
						int bytesRead;
						byte[] buf = new byte[128];
						while ((bytesRead = in.read(buf, 0, 128)) > -1) {
							out.write(buf, 0, bytesRead);
						}

						in.close();
						out.close();

					}

					catch (Exception ex) {
						ex.printStackTrace();
					}
					file = destinationFile;

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (fieldsmultimedia.get(i).contentType.equals("image/jpg")) {
				file = null;
				File destinationFile = null;
				try {
					// Images other than Signature are re-encoded as PNG. isSignatureFound becomes
					// true when one is written, which adds the multimedia note to the body.
					if ((fieldsmultimedia.get(i).name != null)
							&& (!fieldsmultimedia.get(i).name.equals("Signature"))) {

						destinationFile = new File(dir,
								fieldsmultimedia.get(i).name + ".png");
						FileOutputStream out = new FileOutputStream(
								destinationFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						isSignatureFound = true;
						file = destinationFile;

					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.v("log_tag", e.toString());
					destinationFile.deleteOnExit();
				}
			}
			// Only files actually produced are attached.
			if (file != null) {
				Uri u = Uri.fromFile(file);
				uris1.add(u);
			}

		}

		if (activity.equals("PDF")) {

			uris1.add(Uri.fromFile(new File("/sdcard/report.pdf")));
		}
		if (!activity.equals("PDF")) {
			mailText = maintitle.getText() + " - " + subtitle.getText() + "\n";
			mailText += "\n";
			mailText += "-----------\n";
		}
		// The subject is chosen again for every field line, reading the whole list each time. For
		// a failure it is set only at the Equipment Name row, then Name is appended.
		for (int i = 0; i < fields.size(); i++) {

			mailText += fields.get(i).name + " - " + fields.get(i).val + "\n";
			if (activity.equals("DriverLog")) {
				for (Field field : fields) {
					if (field.name.equals("Type Driver Log")) {
						mailSubject = "Mobile Warrior - DriverLog - "
								+ field.val;
					}
				}
			} else if (activity.equals("IDDLInspection")) {
				for (Field field : fields) {
					if (field.name.equals("Date")) {
						mailSubject = "Mobile Warrior - IDDLInspection - "
								+ field.val;
					}
				}
			} else if (activity.equals("IDDLInspectionFailure")) {
				if (fields.get(i).name.equals("Equipment Name")) {

					mailSubject = "Vehicle(" + fields.get(i).val + ") ";
					for (Field field : fields) {
						if (field.name.equals("Name")) {
							mailSubject = mailSubject + "InspectionFailure "
									+ field.val;
						}
					}
				}
			} else if (activity.equals("Vehicle")) {
				for (Field field : fields) {
					if (field.name.equals("Name")) {
						mailSubject = "Mobile Warrior - Vehicle - " + field.val;
					}
				}
			} else if (activity.equals("Activity")) {
				for (Field field : fields) {
					if (field.name.equals("Description")) {
						mailSubject = "Mobile Warrior - Activity - "
								+ field.val;
					}
				}
			} else if (activity.equals("Contact")) {
				for (Field field : fields) {
					if (field.name.equals("First Name")) {
						mailSubject = "Mobile Warrior - Contact - " + field.val;
					} else if (field.name.equals("Last Name")) {
						mailSubject = mailSubject + " " + field.val;
					}
				}
			} else if (activity.equals("Load")) {
				for (Field field : fields) {
					if (field.name.equals("Description")) {
						mailSubject = "Mobile Warrior - Load - " + field.val;
					}
				}
			} else if (activity.equals("Expense")) {
				for (Field field : fields) {
					if (field.name.equals("Description")) {
						mailSubject = "Mobile Warrior - Expense - "
								+ field.val;
					}
				}
			} else if (activity.equals("IDDLDriverInformation")) {
				for (Field field : fields) {
					if (field.name.equals("Name")) {
						mailSubject = "Mobile Warrior  - " + field.val;
					}
					if (field.name.equals("Email")) {
						mailSubject = mailSubject + " -" + field.val;
					}
				}
			}
		}

		// The multimedia note is added only for non-PDF mails that attached an image.
		if ((!activity.equals("PDF")) && (isSignatureFound == true)) {
			mailText += "-----------\n";
			mailText += "\n";
			mailText += "Multimedia\n";
			mailText += "-----------\n";
			mailText += "Icon attached to email\n";
		}
		if ((activity.equals("PDF"))) {
			mailSubject = "Mobile Warrior Report";
		}
	}

	// Looks the value up in the fragment's own field list; the list argument is not read.
	private double getEnteredOdometerValue(ArrayList<Field> fieldList,
			String FieldName) {

		// The fragment's own list is read. Only the first matching field counts, and an empty
		// value gives 0.
		double Odometer_Value = 0;
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).name.equals(FieldName)) {

				if (!fields.get(i).val.equals("")) {
					Odometer_Value = Double.parseDouble(fields.get(i).val);
				}
				break;
			}
		}
		return Odometer_Value;
	}

	private void runOCommand(double odometer, String odometerValueUnit) {

		// The odometer is formatted with two decimals in US format, so 12345.6 becomes "12345.60"
		// and 0.5 becomes ".50". It is broadcast with its unit.
		DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
		Intent i = new Intent("Command_O_Sender");
		i.putExtra("Odometer", df.format(odometer));
		i.putExtra("OdometerUnit", odometerValueUnit);
		context.sendBroadcast(i);
	}

	/**
	 * Opens the IFTA record linked to this expense: linkuuid when set, otherwise the uuid taken
	 * from the expense's links. Nothing opens when no such IFTA row exists.
	 */
	private void showIFTALinkInExpense() {
		Cursor mCursor = null;
		String linkedUUID = "";
		if (checkTable("IFTA") && checkTable("Expense")) {
			if (linkuuid != null && !linkuuid.equals("")) {
				linkedUUID = linkuuid;
			}
			else {
				try {
					Cursor lCursor = dbAdapter.rawQuery("SELECT links FROM Expense WHERE deleted != 1 AND uuid = ?", new String[] { uuid });
					lCursor.moveToFirst();
					String IFTA_UUID = getExpenseOrIftaUuidFromLink(lCursor);
					lCursor.close();
					linkedUUID = IFTA_UUID;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			mCursor = select("*", "IFTA", "WHERE deleted != 1 AND uuid = '" + linkedUUID.replace("'", "''") + "'");
		}
		
		ArrayList<Field> tmpFields = new ArrayList<Field>();
		if (!linkedUUID.equals("") && mCursor != null && mCursor.moveToFirst()) {
			
			// Attachments JSON becomes multimedia fields, one per key, with length and content
			// type.
			while (!mCursor.isAfterLast()) {
				try {
					JSONObject anotherJSONObject;
					Field field = new Field();
					JSONObject jsonObject = new JSONObject(
							mCursor.getString(mCursor
									.getColumnIndex("attachments")));
					Iterator<String> keys = jsonObject.keys();

					while (keys.hasNext()) {
						field = new Field();
						field.name = keys.next();
						anotherJSONObject = new JSONObject(
								jsonObject.getString(field.name));
						field.filelength = Integer.parseInt(anotherJSONObject
								.getString("length"));
						field.contentType = anotherJSONObject
								.getString("content_type");
						tmpFields.add(field);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				mCursor.moveToNext();
			}
			ArrayList<Field> iftaFields = getDefaultFieldsWithValue("IFTA", linkedUUID);
			String EXTENDED_VALUE_TYPE_Quantity = "Quantity";
			// The Fuel field is reshaped into the same non-removable ARRAY Quantity form at
			// position 5 used when creating a linked record.
			for (int i=0; i<iftaFields.size(); i++) {
				Field field = iftaFields.get(i);
				if (field.name.equals("Fuel")) {
					Field temp = field;
	
					temp.name = "Fuel";
					temp.type = "ARRAY";
					temp.extendedtype = EXTENDED_VALUE_TYPE_Quantity;
					temp.val = temp.getVal();
					temp.Removable = "0";
					temp.isSticky = "0";
					temp.isDefault = "1";
					temp.position = 5;
					iftaFields.set(i, temp);
					break;
				}
			}
			fieldListener.fieldBackClcik("IFTA", linkedUUID, iftaFields, tmpFields,
					VehicleUUID, uuid, "Expense", "", typeClass, "", "", "",
					"", "edit");
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

	/**
	 * Host navigation callbacks, all taking the same fourteen values in order. In most calls from
	 * this class the eighth string carries the tapped row's index as text.
	 */
	public interface FieldClickInterface {
		public void onFieldClicked(String Activity,
				String uuid, ArrayList<Field> fields,
				ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getAttributeListDetail(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getChangeActivity(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void save(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void editType(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getMultimediaOption(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getLocation(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getTimeZone(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getVehicle(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void showNewAttribute(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getSticky(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);
	}

    /** Rethrows any Throwable, checked or not, without declaring it, so callers get the original failure. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked at run time, so any Throwable passes through, and the
        // RuntimeException return type lets callers write throw rethrow(thrown).
        throw (T) thrown;
    }
}
