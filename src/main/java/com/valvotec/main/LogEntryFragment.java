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

public class LogEntryFragment extends Common {

    FieldClickInterface click;
    EntryFragment.OnEntrySelectedListener entrySelectedListener;
    CheckListFragment.CheckListListener checkListListener;
    DashBoardFragment.OnDashBoardClick dashBoardClick;
    Common.TabClick tabClick;
    MultimediaFragmentTablet.MultimediaListener mclick;
    NewAttributeFragment.NewAttributeListener boolClick;
    BlackBoxValues blackBoxValues;
    View view = null;
    ArrayList<Field> fields = new ArrayList<Field>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    ArrayList<String> AutoPretripVehicleUUID = new ArrayList<String>();
    String PicType;
    private String multiMediaFilePath;
    String uuid = "", action = "", activity = "", exttype = "", iftaLink = "";
    String selector = "", linkactivity = "", ReturnActivity = "", linkuuid = "";
    String LicensePlate = "", act = "", insUuid = "";
    String attname, attribute, attval, attvalue, getValue, listitem, type;
    Field obj;
    LinearLayout fieldrow, plus, endOdometer, midnightOdometer;
    TextView eqpHead, performInspection;
    DatePicker dpResult;
    int year, month, day, hour, minute;
    String typeClass = "", listItem = "";
    String startOdometers = "";
    String dateInspection = "";
    int j = 0;

    Field ObjField = new Field();
    Field ObjFieldMedia = new Field();
    TextView maintitle;
    TableLayout linlActivityContainer;
    Context context;
    ImageView deleteBtn;
    FieldFragment.FieldListener fieldListener;
    String off_duty_rule = "";
    boolean wait_time_rule = false;
    boolean isEnabled = false;
    String mailText = "";
    String mailSubject = "";
    ArrayList<Uri> uris1 = new ArrayList<Uri>();
    boolean isRecordSaved = false;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.log_entry, container, false);

        Log.d("OWNERonLogENTRYACTIVITY", getSetting("OWNER ", ""));

        context = getActivity().getApplicationContext();
        multiMediaFilePath = ((GlobalData) context).getMultiMediaFilePath();

        //get the driver's rulesetinfo
        String ruleName = getSetting("rule", "");
        // An empty saved rule falls back to "us_standard" before the ruleset is built.
        if(ruleName.equals(""))
            ruleName = "us_standard";
        RulesetInfo rulesetInfo = RulesetInfo.getInstance(getSetting("rulename", ""), ruleName, getActivity().getApplicationContext());
        // The off-duty hours are cast to int before becoming text, so a fractional value such as
        // 10.5 is stored as "10".
        off_duty_rule = Integer.toString((int)rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
        wait_time_rule = rulesetInfo.isWaitTime();
        boolean isTablet=getResources().getBoolean(R.bool.isTablet);

        Bundle args = getArguments();

        if (args != null) {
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
            // If args were given without an "activity" entry, activity is null here and equals()
            // throws. Without args it stays "".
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
                        // A new failure entry has no inspection uuid of its own, so it uses the
                        // pending auto-pretrip inspection uuid.
                        if (action.equals("new")) {
                            insUuid = getSetting("insUUIDAutoPretrip", "");
                        }
                        try {
                            c = dbAdapter
                                    .rawQuery(
                                            "SELECT COUNT(*) FROM IDDLInspection WHERE uuid = '"
                                                    + insUuid + "'", null);
                            if (c != null) {
                                c.moveToFirst();
                                // If that inspection row already exists, the entry is treated as
                                // an edit from here on. This also affects the later fields reload
                                // and save calls.
                                if (c.getInt(0)>0) {
                                    action = "edit";
                                }
                                c.close();
                            }
                        } catch (Exception ef) {
                            ef.printStackTrace();
                        }

                        // For a still-new inspection, the unsaved field set kept in shared
                        // preferences replaces the current fields, and its Date field is reset to
                        // the current GMT time.
                        if (action.equals("new")) {
                            fields = (ArrayList<Field>) SharedPrefUtil
                                    .readObject(context, "NEW_INSPECTION_FIELDS");
                            fieldsmultimedia = (ArrayList<Field>) SharedPrefUtil
                                    .readObject(context, "NEW_INSPECTION_FIELDS_MULTI");
                            // This throws if nothing was stored under NEW_INSPECTION_FIELDS,
                            // because fields would be null.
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
                        // The status is cleared before leaving, so a stale pass or fail is not
                        // shown on the next inspection screen.
                        removeSetting("InspectionStatus");
                        // With fields present, the user returns to the checklist. With none, the
                        // failure is saved as an edit under the auto-pretrip uuid.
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
            if (activity.equals("IFTA")) {
                listItem = args.getString("LISTITEM");
            }
            // An IFTA entry with a non-empty extended type uses that type as its class.
            if (activity.equals("IFTA")) {
                if (exttype != null) {
                    if (!exttype.equals(""))
                        typeClass = exttype;
                }
            }
        }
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
						createMailTextAndUri();
                        // The mail is only sent after commonSaveAction has set isRecordSaved. The
                        // text and attachments are prepared before the save.
                        commonSaveAction();
                        if (isRecordSaved) {
                            Intent intent = new Intent(
                                    Intent.ACTION_SEND_MULTIPLE);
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
                            // The inspection list is opened right after the chooser starts,
                            // without waiting for the mail client.
                            dashBoardClick.getEntries("IDDLInspection");
                        }
                    }
                });
            } else if (activity.equals("Expense")) {
                setTabBarStyle(view, view.findViewById(R.id.MoreTab));
            }
            Button viewOnly = (Button) view.findViewById(R.id.viewOnly);
            viewOnly.setVisibility(View.VISIBLE);
            viewOnly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Field> fields = LogEntryFragment.this.fields;
                    ArrayList<Field> fieldsmultimedia = LogEntryFragment.this.fieldsmultimedia;
                    // A new record is saved before navigating, so isRecordSaved below reflects
                    // this save.
                    if(LogEntryFragment.this.action!=null && LogEntryFragment.this.action.equals("new")) {
                        commonSaveAction();
                    }
                    // Inspection failures are always handed to save with their full inspection
                    // context, whatever the save result.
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
            if (activity.equals("IDDLInspection")) {
                setTabBarStyle(view, view.findViewById(R.id.inspectiontab));
                midnightOdometer = (LinearLayout) view.findViewById(R.id.midnightodometer);
                endOdometer = (LinearLayout) view.findViewById(R.id.endodometer);
                midnightOdometer.setVisibility(View.VISIBLE);
                endOdometer.setVisibility(View.VISIBLE);
                // An inspection with an extended type, or one already marked "Failed", opens
                // editable and shows its pass status. All others start in the read-only look.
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
                    // The edit button is offered in read-only mode only when the Require
                    // Inspection Pass setting is "1".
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
                        // count - 1 is the index of the first field named "Midnight odometer". The
                        // field was just appended, so with 6 earlier fields the index is "6". If a
                        // field with that name already exists, its earlier index is used instead.
                        click.onFieldClicked(uuid, activity, fields,
                                fieldsmultimedia, VehicleUUID, linkuuid,
                                ReturnActivity, "" + (count - 1), f.extendedtype, f.val, insUuid,
                                ReturnActivity, LicensePlate, action);
                    }
                });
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
                        // Same indexing as the midnight odometer: count - 1 is the position of the
                        // first "End odometer" field in fields.
                        click.onFieldClicked(uuid, activity, fields,
                                fieldsmultimedia, VehicleUUID, linkuuid,
                                ReturnActivity, "" + (count - 1), f.extendedtype, f.val, insUuid,
                                ReturnActivity, LicensePlate, action);
                    }
                });
                // Back on a new inspection reloads the default fields, so unsaved changes are
                // dropped.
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
                setTabBarStyle(view, (LinearLayout) view.findViewById(R.id.EquipmentTab));
                // The offset button is considered only when the owner appears in the record's
                // MWEditAccess value.
                if (checkTable("Vehicle") && getvalue("MWEditAccess", "Vehicle", "WHERE uuid = '" + uuid + "'")
                        .contains(getSetting("OWNER ", ""))) {
                    boolean isoffsetExists = false;
                    boolean isPowerUnit = false;
                    for (Field field : fields) {
                        if (field.getName().equalsIgnoreCase("Odometer Offset")) {
                            isoffsetExists = true;
                            continue;
                        }
                        // A vehicle counts as a power unit when its Type value is not in the
                        // non-power-unit list.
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
        // DriverLog and IDDLInspection use the "Load Tracking" label. The other listed activities
        // use "Activity", and IDDLDriverInformation hides it.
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
            // When populating new inspections is turned off ("0"), the equipment prompt is shown
            // as an add action.
            if (getSetting("setting_Populate_New_Inspection", "").equals("0")) {
                addneweqp.setText("Add Equipment");
            }
        }

        // The IFTA fuel block applies only to expenses under an IFTA subscription. It is skipped
        // when the expense was opened from IFTA, which avoids linking back to the record that
        // opened it.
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
            if(ReturnActivity!=null && ReturnActivity.equals("ExpenseIFTA")) {
                if (linkuuid!=null && !linkuuid.equals("")) {
                    if(checkTable("IFTA")) {
                        Cursor c = select("Fuel, Start, Equipment_Number",
                                "IFTA", "WHERE deleted != 1 AND uuid = '" + linkuuid + "'");
                        if (c != null && c.moveToFirst()) {
                            String fuel = c.getString(c.getColumnIndex("Fuel"));
                            // A bracketed Fuel value is treated as a list. Brackets and quotes are
                            // stripped, it is split on commas, and the second item is kept with a
                            // volume unit, e.g. [“a”,“40”] becomes "40 Gal", or "40 L" under a
                            // Canada or Mexico ruleset.
                            if(fuel!=null && fuel.contains("[")) {
                                fuel = fuel.replace("[", "").replace("]", "").replaceAll("\"", "");
                                String[] fuels = fuel.split(",");
                                String rulenameforifta = getSetting("rulename", "");
                                String unit;
                                if(rulenameforifta.contains("Canada") || rulenameforifta.contains("Mexico"))
                                    unit = " L";
                                else
                                    unit = " Gal";
                                // A list with a single item leaves fuel as the stripped string
                                // with no unit added.
                                if(fuels!=null && fuels.length>1)
                                    fuel = fuels[1].trim()+" "+unit.trim();
                            }
                            String start = c.getString(c.getColumnIndex("Start"));
                            view.findViewById(R.id.blankVehicleLayout).setVisibility(View.GONE);
                            view.findViewById(R.id.vehicleDetailsLayout).setVisibility(View.VISIBLE);
                            ((TextView)view.findViewById(R.id.descTitle)).setText("Fuel - " + fuel);
                            ((TextView) view.findViewById(R.id.descSubTitle)).setText(convertGMTtoTimeZone(start, "MM/dd/yy h:mm aa", null) + " - " + c.getString(c.getColumnIndex("Equipment_Number")));
                            // The displayed fuel text is also written into the Expense "Fuel"
                            // field, so saving stores it.
                            for (Field field : fields) {
                                if (field.getName().equals("Fuel")) {
                                    field.val = fuel;
                                    break;
                                }
                            }
                        }
                        // The cursor is closed on both the found and not-found paths.
                        if(c!=null && !c.isClosed())
                            c.close();
                    }
                    // The add layout is hidden whenever a link uuid is present, even if no
                    // matching IFTA row was found.
                    view.findViewById(R.id.eqpAddLayout).setVisibility(View.GONE);
                }
            } else {
                Map iftaDetails = getIFTADetailsForExpenseRecord(uuid);
                if(iftaDetails!=null && iftaDetails.size() > 0) {
                    String fuels = (String) iftaDetails.get("Fuel");
                    if(fuels!=null && fuels.contains("[")) {
                        fuels = fuels.replace("[", "").replace("]", "").replaceAll("\"", "");
                        String[] map = fuels.split(",");

                        // Here the second item is followed by the first instead of a unit, e.g.
                        // [“a”,“40”] becomes "40 a".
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
                    // The add layout is hidden only when IFTA details were found. While it stays
                    // visible, a tap on the equipment row creates a new IFTA record rather than
                    // showing the link.
                    view.findViewById(R.id.eqpAddLayout).setVisibility(View.GONE);
                }
            }
            eqpDisplayName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expense state is kept before leaving, so it can be restored when
                    // returning from the IFTA screens.
                    maintainExpenseRecordState(uuid, fields);
                    // The visibility of eqpAddLayout decides between creating a new linked IFTA
                    // record and showing the existing link.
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
                                fields.set(i, field1);
                                break;
                            }
                        }
                        //linking based on expense and updating the Ifta Expense link/UUID
                        String id = UUID.randomUUID().toString();
                        fieldListener
                                .fieldBackClcik("IFTA", id, iftafields, receiptphotofields, VehicleUUID,
                                        uuid, "Expense", "", typeClass, "", "", "", "", "new");
                        // Stops here so the existing-link view is not also opened.
                        return;
                    }
                    showIFTALinkInExpense();
                }

            });
        }
        createFieldView();
        createMultimediaFieldView();
        if (activity.equals("IDDLInspection")) {
            view.findViewById(R.id.eqp).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Ignores the tap while another screen is already open, so it is not
                            // opened twice.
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
            // The vehicle row is built after the field views so it reflects the current
            // VehicleUUID.
            createVehicleField();
        }

        if (activity.equals("IDDLDriverInformation") && !getSetting("RequiredField","").equals("")) { //from quick entry
            int count = -1;
            String value = "";
            for (Field field : fields) {
                // The stored required-field name uses underscores in place of spaces, e.g.
                // "Driver_License_State" matches the field "Driver License State".
                if (field.name.equals(getSetting("RequiredField", "").replaceAll("_", " "))) {
                    count = fields.indexOf(field);
                    value = field.name;
                    // The setting is removed once matched, so the quick-entry jump happens only
                    // once. If nothing matches, the setting stays and this check runs again on the
                    // next view creation.
                    removeSetting("RequiredField");
                    break;
                }
            }
            if (count > -1) {
                // The selector is the field index with "000" in front, e.g. index 7 gives "0007"
                // and index 12 gives "00012", so the prefix has a fixed width and the total length
                // does not.
                String selector = "000" + count;
                // The license state field opens the change-activity picker, and every other
                // required field opens the normal field editor.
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

        if (activity.equals("IFTA") && !getSetting("RequiredField","").equals("")) { //from quick entry
            int count = -1;
            for(Field field : fields) {
                // Same quick-entry lookup as for driver information, but every IFTA field opens
                // the field editor.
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

        view.findViewById(R.id.edtButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // This restores the same editable look that performInspection sets, but
                        // without hiding the help frame or starting a checklist.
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

                    // Only reached when the scan above found no offset field, so at most one
                    // "Odometer Offset" is added through this button.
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
                    // count is incremented before next(), so count - 1 is the zero-based index of
                    // the first "Odometer Offset" field, e.g. "4" after four existing fields.
                    click.onFieldClicked(uuid, activity, fields,
                            fieldsmultimedia, VehicleUUID, linkuuid,
                            ReturnActivity, "" + (count - 1), f.extendedtype, f.val, insUuid,
                            ReturnActivity, LicensePlate, action);
                }

            }
        });

        eqpHead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                changeEquipment(view);

            }
        });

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
                // The screen is switched to editable before this guard, so a second tap still
                // re-enables the controls but opens no second checklist.
                if (isAlreadyOpened()) {
                    return;
                }


                String autoPreTripVUUID = "";
                String licensePlate = "";
                if (VehicleUUID != null && VehicleUUID.size() > 0) {
                    // Each VehicleUUID entry is read as "=" separated tokens: the second token is
                    // the vehicle uuid and the fourth is the license plate, while the first and
                    // third are skipped. An entry with fewer than four tokens throws
                    // NoSuchElementException here.
                    StringTokenizer tokenizer = new StringTokenizer(VehicleUUID.get(0), "=");
                    tokenizer.nextToken();
                    autoPreTripVUUID = tokenizer.nextToken();
                    tokenizer.nextToken();
                    licensePlate = tokenizer.nextToken();
                }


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
                // Only one "Start Inspection" field is kept. It is appended on the first start,
                // and a later start overwrites its value with the current GMT time, e.g.
                // "2020-01-05T14:03:22.117Z".
                if (!gotfield) {
                    Field field = new Field("Start Inspection", "DATE", "Date and time", time, "1");
                    fields.add(field);
                } else {
                    f.val = time;
                    // indexOf finds f itself, so this writes the updated field back into the same
                    // slot.
                    fields.set(fields.indexOf(f), f);
                }
                // The vehicle uuid taken from VehicleUUID goes in as the link uuid, and this
                // record's uuid goes in as the inspection uuid.
                checkListListener.getGenralList(fields, fieldsmultimedia, autoPreTripVUUID, uuid, licensePlate,
                        "LogEntryDetailActivity", VehicleUUID, action);
            }
        });


        return view;
    }

    /**
     * This flag starts false. onCreateView sets it for inspections, and the edit and perform
     * buttons switch it to true.
     */
    private boolean ifexttype = false;

}
