/*
 * Builds a vehicle-inspection checklist screen. Each row either opens the recorded failure for its
 * title or starts a new failure for it. onCreateView reads the fragment arguments and loads this
 * inspection's failures into failureMap and each vehicle's checklists into checkListMap, then
 * getList turns both maps into tappable rows. Tapping a row with the palm icon stores that
 * failure's uuid in the "faileduuid" setting and calls editFailedItem. Any other row calls
 * failItem. Both rebuild the shared fields and fieldsmultimedia lists and hand them to the
 * activity's FieldListener. The back and pass buttons go through goBackToInspectionDetailView,
 * which routes by the act argument.
 */
package com.valvotec.main;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement the three listener interfaces cast in onAttach. The Common
 * methods used here (checkTable, select, getvalue, getSetting, setSetting) read the same database
 * and settings that dbAdapter and the SQL below work on.
 */
public class GenralFragment extends Common {
    /**
     * Root of the inflated genrallist layout; getList, the touch listener and the pass and back
     * buttons all find their child views through it.
     */
    View view = null;
    /**
     * The field list for whichever form is handed off next. It starts as the FIELDS-KEYS argument
     * and is rebuilt by failItem, editFailedItem and edit-mode goBackToInspectionDetailView.
     * failItem and the non-log-entry branch of goBackToInspectionDetailView read it by position
     * (0, 2 and 3).
     */
    ArrayList<Field> fields = new ArrayList<Field>();
    /**
     * Attachment descriptors that travel with fields in every hand-off; cleared and refilled
     * alongside it.
     */
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    /**
     * Entries in "first=second" form; onCreateView uses only the second token as a vehicle uuid,
     * so "a=b" yields "b".
     */
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    /**
     * Fixed general item titles, 33 in all. addGeneralCheckListItems places them by index into
     * three tables, so inserting or removing a title shifts the section boundaries.
     */
    ArrayList<String> genList = new ArrayList<String>();
    /**
     * Maps a failure's Name to "uuid#attachments". A row title shows the palm icon only when it
     * matches a key exactly. With two failures of the same name, the later cursor row replaces the
     * earlier.
     */
    HashMap<String,String> failureMap = new HashMap<String,String>();
    /**
     * Checklist name to its trimmed entries. Being a HashMap, the order of checklists on screen is
     * not fixed, and a name repeated across vehicles keeps the list read last.
     */
    HashMap<String, ArrayList<String>> checkListMap = new HashMap<String, ArrayList<String>>();
    TextView faileduuid;
    LogEntryFragment.FieldClickInterface click;
    FieldFragment.FieldListener fieldListener;
    /**
     * uuid is the failure being edited, set from the "faileduuid" setting in editFailedItem.
     * vehicleUuid comes from the VEHICLE-ID argument. LicensePlate starts empty but takes the
     * argument's value, which may be null if the key is absent.
     */
    String uuid,vehicleUuid,LicensePlate = "";
    ResultFragment.ResultListener checkClick;
    LinearLayout edFailedPopup;
    IDDLDbAdapter dbAdapter;
    /**
     * The three tables that receive general items 0-6, 7-23 and 24 onward; getList empties them
     * before each rebuild.
     */
    TableLayout listContainer,listContainerLevelTwo,listContainerLevelThree;
    /**
     * Reassigned for every row built; the click handlers find their own row's images through the
     * tapped view instead of these fields.
     */
    ImageView fingerPalm,tickImage;
    /**
     * Set in getList before it calls addGeneralCheckListItems, which relies on it already being
     * assigned.
     */
    LayoutInflater inflatList;
    /**
     * Title of the row tapped last; failItem writes it into the first field, and the click
     * handlers use it as the Name to look up.
     */
    String listText = "";
    String falureUuid = "";
    /**
     * The inspection uuid. It filters failures both through the link table and through a LIKE
     * match on the failure's links text.
     */
    String insUuid = "";
    /**
     * Name of the calling activity from the "act" argument; onCreateView and
     * goBackToInspectionDetailView call equals on it, so it must not be null.
     */
    String act = "";
    String viewMode = "";
    /**
     * Becomes true once any checklist row's AddToDefault column holds "1". After that no later row
     * can reset it. When true, the general list is shown below the vehicle checklists.
     */
    boolean isAddToDefault = false;

    @Override
    public void onAttach(Activity activity) {
        // The casts run in order, so if one fails the catch skips the ones after it and those
        // listeners stay null for the later calls through them.
        super.onAttach(activity);

        try {
            click = (LogEntryFragment.FieldClickInterface) activity;
            fieldListener = (FieldFragment.FieldListener) activity;
            checkClick = (ResultFragment.ResultListener) activity;

        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the application context so the adapter does not hold on to the activity.
        dbAdapter = IDDLDbAdapter.getInstance(getActivity().getApplicationContext());

        view = inflater.inflate(R.layout.genrallist, container, false);

        // Without arguments every field keeps its initial value, and act stays "" so the back
        // button shows LicensePlate.
        Bundle b = getArguments();

        if (b != null) {
            fields = b.getParcelableArrayList("FIELDS-KEYS");
            fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
            VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
            LicensePlate = b.getString("LICENSE-PLATE");
            vehicleUuid = b.getString("VEHICLE-ID");
            insUuid = b.getString("INS-UUID");
            act = b.getString("act");
            viewMode = b.getString("mode");
        }

        // Coming from a log entry the back button just reads "Back"; otherwise it shows the
        // vehicle's license plate.
        if(act.equals("LogEntryDetailActivity")){
            TextView backbtn = (TextView) view.findViewById(R.id.backbtn);
            backbtn.setText("Back");
        }else{
            TextView backbtn = (TextView) view.findViewById(R.id.backbtn);
            backbtn.setText(LicensePlate);
        }

        // Appended on each onCreateView call; the order of these adds sets which table each title
        // lands in.
        genList.add("Driver's License");
        genList.add("Medical Examiner's Certificate");
        genList.add("SPE Certificate");
        genList.add("Record of Duty Status");
        genList.add("Hours of Service");
        genList.add("Seat Belts");
        genList.add("Vehicle Inspection Reports");
        genList.add("Brake Systems");
        genList.add("Coupling Devices");
        genList.add("Exhaust Systems");
        genList.add("Frames");
        genList.add("Fuel Systems");
        genList.add("Fire Extinguishers");
        genList.add("Lighting Devices");
        genList.add("Securement of Cargo");
        genList.add("Steering Mechanisms");
        genList.add("Suspensions");
        genList.add("Tires");
        genList.add("Van & Open Top Trailer Bodies");
        genList.add("Wheels, Rims & Hubs");
        genList.add("Windshield Wipers");
        genList.add("Emergency Exits");
        genList.add("Electrical Cables");
        genList.add("Engine & Battery Compartments");
        genList.add("Shipping Papers");
        genList.add("Placarding");
        genList.add("Bulk Packages");
        genList.add("Transport Vehicle Markings");
        genList.add("PIH Markings");
        genList.add("Non-Bulk Packaging");
        genList.add("Loading Securement");
        genList.add("Forbidden Items");
        genList.add("Radioactive Materials");

        // Without the failure table failureMap stays empty and no row gets the palm icon.
        if(Common.checkTable("IDDLInspectionFailure")) {

            try {

                // A failure counts only if it is not deleted, its links text contains insUuid, and
                // a link row named IDDLInspectionFailure points to it from this inspection.
                Cursor data = dbAdapter.rawQuery("SELECT f.Name AS Name, f.uuid AS uuid, f.attachments AS attachments " +
                        "FROM IDDLInspectionFailure f, link l " +
                        "WHERE f.deleted = 0 AND f.links LIKE ? " +
                        "AND f.uuid = l.destination_uuid " +
                        "AND l.name = 'IDDLInspectionFailure' " +
                        "AND l.source_uuid = ?", new String[]{"%" + insUuid + "%", String.valueOf(insUuid)});

                data.moveToFirst();
                for (int i = 0; i < data.getCount(); i++) {

                    // Undoes doubled quotes so names match the titles, e.g. "Driver''s License"
                    // becomes "Driver's License", equal to the first genList entry.
                    String val = data.getString(data.getColumnIndex("Name")).replace("''", "'");
                    String uuid = data.getString(data.getColumnIndex("uuid"));
                    String attachments = data.getString(data.getColumnIndex("attachments"));

                    // A null attachments value is concatenated as the text "null", so the entry
                    // still splits into two parts later.
                    failureMap.put(val,uuid+"#"+attachments);
                    data.moveToNext();
                }
                data.close();
            }catch (Exception e){
                // A failure part way through keeps the entries already read and skips the rest.
                e.printStackTrace();
            }
        }

        // Each vehicle's checklists are looked up separately, and all of them go into the one
        // checkListMap.
        if (Common.checkTable("Checklist") && VehicleUUID != null) {
            for (String vehicleUuidAndTypeString : VehicleUUID) {
                ArrayList<String> itemList = new ArrayList<String>();
                // the vehicle uuid is the part after '='
                StringTokenizer st2 = new StringTokenizer(vehicleUuidAndTypeString, "=");
                // Discards the first token. Each entry needs two non-empty parts, because
                // StringTokenizer skips empty tokens and the second nextToken call otherwise finds
                // none.
                st2.nextToken();
                // This local shadows the vehicleUuid field, which keeps its VEHICLE-ID value for
                // failItem and the back navigation.
                String vehicleUuid = st2.nextToken();

                // Selects every Checklist row that a link row named "checklist" ties to this
                // vehicle as its destination.
                Cursor checkListCursor = dbAdapter.rawQuery("SELECT * " +
                        "FROM Checklist WHERE uuid IN ( " +
                        "SELECT destination_uuid FROM link " +
                        "WHERE source_uuid = ? " +
                        "AND name = ? )", new String[]{vehicleUuid, "checklist"});

                checkListCursor.moveToFirst();

                while (!checkListCursor.isAfterLast()) {
                    String itemKey = checkListCursor.getString(checkListCursor.getColumnIndex("CheckListName"));
                    String items = checkListCursor.getString(checkListCursor.getColumnIndex("entries"));

                    // A checklist whose entries column is empty gets no map entry, so it never
                    // appears on screen.
                    if (!items.equals("")) {
                        try {
                            // entries holds a JSON array of strings, e.g. ["Horn"," Mirrors "]
                            // becomes the list Horn, Mirrors after trimming.
                            JSONArray newList = new JSONArray(items);
                            itemList = new ArrayList<String>();
                            for (int i = 0; i < newList.length(); i++) {
                                itemList.add(newList.getString(i).trim());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        checkListMap.put(itemKey, itemList);
                    }

                    // Once one row has set the flag, the column is no longer read for later rows
                    // or vehicles.
                    if(!isAddToDefault) {
                        int colIdx = checkListCursor.getColumnIndex("AddToDefault");
                        // getColumnIndex gives -1 when the table has no AddToDefault column; the
                        // flag then stays as it was.
                        if (colIdx > -1) {
                            String atd = checkListCursor.getString(colIdx);
                            isAddToDefault = (atd != null && atd.equals("1"));
                        }
                    }

                    checkListCursor.moveToNext();
                }

                checkListCursor.close();
            }
        }

        // Runs after both maps are filled, since each row's palm icon depends on failureMap.
        getList();

        view.findViewById(R.id.backbtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // true tells goBackToInspectionDetailView not to stamp End Inspection.
                        goBackToInspectionDetailView(true);
                    }
                });

        view.findViewById(R.id.btn_inspection_pass).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the map is cleared; the rows already on screen keep their icons
                        // because getList is not called again.
                        failureMap.clear();
                        // Only a stored "0" gives "Passed". Any other value, including the ""
                        // default when the setting is unset, gives "Auto Passed Inspection".
                        if(getSetting("setting_Require_Inspection_Pass","").equals("0")) {
                            setSetting("InspectionStatus", "Passed");
                        }else {
                            setSetting("InspectionStatus", "Auto Passed Inspection");
                        }

                        // false lets the log-entry branch stamp End Inspection before the
                        // hand-off.
                        goBackToInspectionDetailView(false);
                    }
                }
        );

        // Any touch on this layout hides both failure popups.
        view.findViewById(R.id.linearLayout1).setOnTouchListener(onEdittice);


        return view;

    }
    /**
     * Rebuilds every list from checkListMap and failureMap. If checklists exist, each non-empty
     * one gets a heading and a table, and the general list follows only when isAddToDefault is
     * set. If none exist, the general list is shown alone.
     */
    public void getList() {

        listContainer = (TableLayout) view.findViewById(R.id.dynamicgenfields);
        listContainer.removeAllViews();

        // Must be assigned before addGeneralCheckListItems runs, which inflates its rows with it.
        inflatList = (LayoutInflater) getActivity().getSystemService(

                getActivity().LAYOUT_INFLATER_SERVICE);

        listContainerLevelTwo = (TableLayout) view.findViewById(R.id.dynamicgenfieldssecond);
        listContainerLevelTwo.removeAllViews();

        listContainerLevelThree = (TableLayout) view.findViewById(R.id.dynamicgenfieldsthird);
        listContainerLevelThree.removeAllViews();

        LinearLayout checkListContainerLayout = (LinearLayout) view.findViewById(R.id.checkListContainerLayout);
        checkListContainerLayout.removeAllViews();

        if(checkListMap.size() > 0) {

            LinearLayout.LayoutParams tvLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tvLayout.setMargins(20, 20, 0, 0);

            LinearLayout.LayoutParams tableLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tableLayout.setMargins(0, 20, 0, 0);

            // Builds one heading and one table per checklist.
            for (Map.Entry<String, ArrayList<String>> list : checkListMap.entrySet()) {

                TextView tv = new TextView(getActivity());
                tv.setText(list.getKey());
                tv.setLayoutParams(tvLayout);
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(16);

                // The heading is created above but added only with a non-empty table, so empty
                // checklists leave no trace.
                if(list.getValue().size() > 0) {

                    TableLayout tableList = new TableLayout(getActivity());
                    tableList.setLayoutParams(tableLayout);

                    for (String title : list.getValue()) {

                        // This local view is the inflated row; it shadows the fragment's root view
                        // only inside this loop.
                        View view = inflatList.inflate(R.layout.dynamicgenrallist, null);

                        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.genralfields);
                        fingerPalm = (ImageView) view.findViewById(R.id.palm);
                        tickImage = (ImageView) view.findViewById(R.id.tickimage);

                        TextView tvTitle = (TextView) view.findViewById(R.id.maintitle);

                        tvTitle.setText(title);

                        // Entries were trimmed and failure names had their quotes restored, so the
                        // match is an exact string comparison.
                        if (failureMap.containsKey(title)) {
                            fingerPalm.setVisibility(View.VISIBLE);
                        } else {
                            fingerPalm.setVisibility(View.GONE);
                        }

                        tickImage.setVisibility(View.GONE);

                        linearLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                // Each row's palm visibility, fixed when the row was built,
                                // decides whether the tap edits an existing failure or records a
                                // new one.
                                if (((ImageView) arg0.findViewById(R.id.palm)).getVisibility() == View.VISIBLE) {

                                    TextView txt = (TextView) arg0.findViewById(R.id.maintitle);
                                    listText = txt.getText().toString();

                                    if (Common.checkTable("IDDLInspectionFailure")) {

                                        // Looks up the failure uuid for the tapped title, filtered
                                        // the same way as the load in onCreateView.
                                        Cursor data = dbAdapter.rawQuery("SELECT f.uuid AS uuid " +
                                                "FROM IDDLInspectionFailure f, link l " +
                                                "WHERE f.deleted = 0 AND f.links LIKE ? " +
                                                "AND f.uuid = l.destination_uuid " +
                                                "AND f.Name = ? " +
                                                "AND l.name = 'IDDLInspectionFailure' " +
                                                "AND l.source_uuid = ?", new String[]{"%" + insUuid + "%", listText, String.valueOf(insUuid)});

                                        data.moveToFirst();

                                        // Every matching row overwrites the setting, so the last
                                        // one wins. With no match the setting keeps its earlier
                                        // value, and editFailedItem then opens that failure.
                                        for (int i = 0; i < data.getCount(); i++) {

                                            String value = data.getString(data.getColumnIndex("uuid"));
                                            setSetting("faileduuid", value);

                                            data.moveToNext();
                                        }
                                        data.close();
                                    }

                                    editFailedItem();

                                } else {
                                    TextView txt = (TextView) arg0.findViewById(R.id.maintitle);
                                    listText = txt.getText().toString();

                                    failItem();
                                }
                            }
                        });

                        tableList.addView(view);
                    }

                    checkListContainerLayout.addView(tv);
                    checkListContainerLayout.addView(tableList);
                }

            }

            // Here view is the fragment's root again. Without AddToDefault the three general
            // section headings are hidden, because their tables stay empty.
            if(!isAddToDefault){
                ((TextView) view.findViewById(R.id.fieldheadingGen)).setVisibility(View.GONE);

                ((TextView) view.findViewById(R.id.leveltwo)).setVisibility(View.GONE);

                ((TextView) view.findViewById(R.id.levelthree)).setVisibility(View.GONE);
            }

            if(isAddToDefault) {
                addGeneralCheckListItems();
            }

        }else{
            // With no vehicle checklists, the general items are the whole list.
            addGeneralCheckListItems();
        }
    }

    /**
     * Inflates one row per genList title. Failed titles get the palm icon, showing the failure's
     * stored picture when getStaticImagePath finds one. The click behaviour matches the checklist
     * rows in getList, and each row goes into one of three tables by index.
     */
    private void addGeneralCheckListItems() {
        try {
            // Base folder passed to getStaticImagePath, the app's files directory plus "iddl/".
            String filePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + "iddl/";

            for (int i = 0; i < genList.size(); i++) {

                View view = inflatList.inflate(R.layout.dynamicgenrallist, null);

                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.genralfields);
                fingerPalm = (ImageView) view.findViewById(R.id.palm);
                tickImage = (ImageView) view.findViewById(R.id.tickimage);

                TextView tvTitle = (TextView) view.findViewById(R.id.maintitle);

                tvTitle.setText(genList.get(i));

                if (failureMap.containsKey(genList.get(i))) {
                    fingerPalm.setVisibility(View.VISIBLE);
                    String fieldValues = failureMap.get(genList.get(i));
                    // Splits the "uuid#attachments" value from failureMap, e.g. "abc#{...}" gives
                    // uuid "abc" and the attachments text.
                    String values[] = fieldValues.split("#");

                    if (values.length >= 2) {
                        String attachments = values[1];
                        String uuid = values[0];
                        String fieldName = "Picture";

                        String pathToFile = getStaticImagePath(filePath, attachments, fieldName, uuid);

                        // An empty path leaves the palm icon's default image.
                        if (!pathToFile.equals("")) {
                            fingerPalm.setImageBitmap(decodeBitmapFromFilePath(pathToFile));
                        }
                    }
                    tickImage.setVisibility(View.GONE);
                } else {
                    fingerPalm.setVisibility(View.GONE);
                    tickImage.setVisibility(View.VISIBLE);
                }

                tickImage.setVisibility(View.GONE);

                linearLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Same decision as the checklist rows: a visible palm edits the stored
                        // failure, otherwise a new failure is started for this title.
                        if (((ImageView) arg0.findViewById(R.id.palm)).getVisibility() == View.VISIBLE) {

                            TextView txt = (TextView) arg0.findViewById(R.id.maintitle);
                            listText = txt.getText().toString();

                            if (Common.checkTable("IDDLInspectionFailure")) {

                                Cursor data = dbAdapter.rawQuery("SELECT f.uuid AS uuid " +
                                        "FROM IDDLInspectionFailure f, link l " +
                                        "WHERE f.deleted = 0 AND f.links LIKE ? " +
                                        "AND f.uuid = l.destination_uuid " +
                                        "AND f.Name = ? " +
                                        "AND l.name = 'IDDLInspectionFailure' " +
                                        "AND l.source_uuid = ?", new String[]{"%" + insUuid + "%", listText, String.valueOf(insUuid)});

                                data.moveToFirst();

                                // With several failures of this name the last uuid is kept, and
                                // with none the previous setting stays.
                                for (int i = 0; i < data.getCount(); i++) {

                                    String value = data.getString(data.getColumnIndex("uuid"));
                                    setSetting("faileduuid", value);

                                    data.moveToNext();
                                }
                                data.close();
                            }

                            editFailedItem();

                        } else {
                            TextView txt = (TextView) arg0.findViewById(R.id.maintitle);
                            listText = txt.getText().toString();

                            failItem();
                        }
                    }
                });

                // Index 0-6 covers Driver's License to Vehicle Inspection Reports (7 titles).
                // Index 7-23 covers Brake Systems to Engine & Battery Compartments (17). Index 24
                // onward covers Shipping Papers to Radioactive Materials (9).
                if (i >= 0 && i <= 6) {
                    listContainer.addView(view);
                }
                if (i >= 7 && i <= 23) {
                    listContainerLevelTwo.addView(view);
                }
                if (i >= 24) {
                    listContainerLevelThree.addView(view);
                }
            }

        } catch (Exception e) {
            // An exception stops the loop; rows already added stay on screen.
            e.printStackTrace();
        }
    }

    /**
     * Hides both popups on every touch and returns false, so the touch is not consumed and the
     * layout's other handlers still get it. Inside onTouch, view means the fragment's root, not
     * the touched view v.
     */
    View.OnTouchListener onEdittice = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            edFailedPopup = (LinearLayout) view.findViewById(R.id.editfaildpopup);
            edFailedPopup.setVisibility(View.GONE);

            LinearLayout faeldPopup = (LinearLayout) view
                    .findViewById(R.id.faildpopup);
            faeldPopup.setVisibility(View.GONE);

            int ev = event.getAction();
            switch (ev) {
                case MotionEvent.ACTION_OUTSIDE:

                    edFailedPopup = (LinearLayout) view.findViewById(R.id.editfaildpopup);
                    edFailedPopup.setVisibility(View.GONE);

                    LinearLayout faeldPopup1 = (LinearLayout) view
                            .findViewById(R.id.faildpopup);
                    faeldPopup1.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Stamps and saves the current inspection fields, then reuses the same lists for a new failure
     * form. That form is built from the DefaultFields rows for IDDLInspectionFailure, with the
     * vehicle's name and plate and the tapped title filled in and one empty Picture slot. A new
     * link row is written before the form goes to the FieldListener in "new" mode.
     */
    private void failItem() {

        try {
            try {
                // The stamp goes into fields before they are written, so the saved inspection
                // carries its End Inspection time.
                addUpdateEndInspectionField();
                // The writes must come before the clear below, because the same list objects are
                // emptied and refilled for the failure form.
                SharedPrefUtil.writeObject(getActivity(), "NEW_INSPECTION_FIELDS", fields);
                SharedPrefUtil.writeObject(getActivity(), "NEW_INSPECTION_FIELDS_MULTI", fieldsmultimedia);

                fields.clear();
                fieldsmultimedia.clear();

                // A "Z"-suffixed stamp in GMT, like the one in addUpdateEndInspectionField.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // The 'Z' in the pattern is a literal character, so setting GMT here is what makes
                // the text a true UTC time.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateNow = sdf.format(new Date());
                Field field;
                // Columns are read by position: 2 is the name, 4 the type, 5 the default value;
                // column 8 is passed to Field before column 7.
                Cursor c = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = 'IDDLInspectionFailure'", null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String fieldValue = "";
                    // date and time fields get the current time, location fields the last
                    // known location; everything else uses the form field's default value
                    if (c.getString(4).equals("Date and time")) {
                        fieldValue = dateNow;
                    } else if (c.getString(4).equals("Location")) {
                        fieldValue = getSetting("Location", "");
                    } else {
                        fieldValue = c.getString(5);
                    }
                    field = new Field(c.getString(2), c.getString(3),
                            c.getString(4), fieldValue, c.getString(6),
                            c.getString(8), c.getString(7));

                    fields.add(field);
                    c.moveToNext();
                }
                c.close();

                // fill the vehicle name and license plate fields from the Vehicle table
                if (checkTable("Vehicle")) {
                    Cursor cur = null;
                    try {
                        // Positions 2 and 3 take the vehicle's Name and License_Plates. This
                        // assumes the DefaultFields rows put those fields there; with fewer than
                        // four rows the exception is caught here and the form goes on without
                        // them.
                        cur = select("Name, License_Plates", "Vehicle", "WHERE deleted != 1 AND uuid = '" + escapeSqlLiteral(vehicleUuid) + "'");
                        if (cur != null && cur.getCount() > 0) {
                            cur.moveToFirst();
                            field = new Field();
                            field = fields.get(2);
                            field.val = cur.getString(0);
                            fields.set(2, field);
                            field = new Field();
                            field = fields.get(3);
                            field.val = cur.getString(1);
                            fields.set(3, field);
                            cur.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cur != null) cur.close();
                    }
                }

                field = new Field();
                // The first field takes the tapped row's title. With no DefaultFields rows this
                // throws, and the outer catch ends the method before the listener is called.
                field = fields.get(0);
                field.val = listText;
                fields.set(0, field);
                // One empty Picture attachment slot of type image/jpg with length 0.
                Field multi = new Field("Picture", "", "", "", "1",0L,"image/jpg");
                fieldsmultimedia.add(multi);

                // LogEntryUuid becomes the new failure's uuid; LinkUuid is passed in the hand-off
                // as well as stored in the link row.
                String LogEntryUuid = UUID.randomUUID().toString();
                String LinkUuid = UUID.randomUUID().toString();

                setSetting("insUUIDAutoPretrip", insUuid);

                if (checkTable("link")) {
                    // A positional insert, so the three values must match the link table's column
                    // order.
                    String qry = "INSERT OR REPLACE INTO link VALUES('" + LinkUuid + "', '" + LogEntryUuid + "', '" + "IDDLInspectionFailure" + "')";
                    dbAdapter.execSQL(qry);
                }
                // Mode "new" with both the argument vehicle list and the single vehicleUuid.
                fieldListener.fieldBackClcik("IDDLInspectionFailure", LogEntryUuid,fields,fieldsmultimedia,VehicleUUID,vehicleUuid,
                        "IDDLInspectionFailure", "", "","", LinkUuid, act , LicensePlate, "new");

            }catch (Exception ex){
                ex.printStackTrace();
            }
            return;
        }catch (Throwable throwable){
            throw throwable;
        }
    }

    /**
     * From a log entry it returns the inspection form. In edit mode it first reloads the fields
     * and attachments from the stored IDDLInspection row, and it stamps End Inspection unless
     * isPreTrip. From any other caller it asks the ResultListener for the checklist instead.
     */
    private void goBackToInspectionDetailView(boolean isPreTrip) {
        if (act.equals("LogEntryDetailActivity")){

            if("edit".equals(viewMode)) {
                // Attribute rows come in position order, so fields is rebuilt in the same order
                // the form lays them out.
                Cursor c = select("*","attribute_metadata","WHERE uuid = '" + escapeSqlLiteral(insUuid) + "' ORDER BY position ASC"); // Get data from db
                Cursor attachments = select("attachments","'IDDLInspection'","WHERE uuid = '" + escapeSqlLiteral(insUuid) + "'"); // Get data from db

                fields.clear();

                if(checkTable("DefaultFields")){
                    // c is read without a moveToFirst call, so this loop relies on select
                    // returning its cursor already on the first row.
                    for(int temp=0; temp<c.getCount(); temp++) {

                        String value = getvalue(c.getString(1), "IDDLInspection", "WHERE deleted != 1 AND uuid = '" + escapeSqlLiteral(insUuid) + "'");
                        // Attribute names use underscores where DefaultFields names use spaces,
                        // e.g. "End_Inspection" is looked up as "End Inspection".
                        Cursor cc = select("*","DefaultFields" , "WHERE Activities = 'IDDLInspection' AND name = '" + c.getString(1).replace("_", " ") + "'");
                        String formattedValue = null;

                        // isFirst is true only when the cursor sits on its first row, which is how
                        // a matching DefaultFields entry is detected.
                        if (cc.isFirst()) {
                            formattedValue = ParseExtendedTypes(cc.getString(4), value);
                            fields.add(new Field(c.getString(1), c.getString(3),
                                    c.getString(4), formattedValue, cc.getString(6),
                                    cc.getString(8), cc.getString(7)));
                        } else {
                            formattedValue = ParseExtendedTypes(c.getString(4), value);
                            // Without a DefaultFields entry, Odometer at position 7 or lower gets
                            // "0" for all three flag arguments, and any other attribute gets
                            // "1","0","0".
                            if (c.getString(1).equals("Odometer") && c.getInt(2) <= 7) {
                                fields.add(new Field(c.getString(1), c.getString(3),
                                        c.getString(4), formattedValue, "0", "0", "0"));
                            }else{
                                fields.add(new Field(c.getString(1), c.getString(3),
                                        c.getString(4), formattedValue, "1", "0", "0"));
                            }
                        }
                        cc.close();
                        c.moveToNext();
                    }
                }

                fieldsmultimedia.clear();
                for (int temp = 0 ; temp < attachments.getCount() ; temp++) { // For Multimedia's data
                    try {
                        // A null attachments column is read as "{}", giving no attachment fields.
                        JSONObject jsonObj = new JSONObject(attachments.isNull(0) ? "{}" : attachments.getString(0));
                        Iterator<String> keys = jsonObj.keys();
                        Field field = new Field();
                        while (keys.hasNext()) {
                            field = new Field();
                            field.name = keys.next();
                            JSONObject jsonFileObject = new JSONObject(jsonObj.getString(field.name));
                            // Each key maps to an object with "length" and "content_type", e.g.
                            // {"Picture":{"length":"2048","content_type":"image/jpeg"}} gives a
                            // Picture field of length 2048. A length that is not an integer throws
                            // NumberFormatException, which this JSONException catch does not take.
                            field.filelength = Integer.parseInt(jsonFileObject.getString("length"));
                            field.contentType = jsonFileObject.getString("content_type");
                            fieldsmultimedia.add(field);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    attachments.moveToNext();
                }

                c.close();
                attachments.close();

            }

            // Only the pass button (isPreTrip false) writes the End Inspection time.
            if (!isPreTrip)
                addUpdateEndInspectionField();

            // A non-empty mode goes back through the FieldListener with "exttype". An empty or
            // null mode saves through the click interface instead.
            if (viewMode != null && !viewMode.equals(""))
                fieldListener.fieldBackClcik("IDDLInspection", insUuid, fields,fieldsmultimedia,VehicleUUID,"","","","exttype","","",act,LicensePlate,viewMode);
            else
                click.save("IDDLInspection", insUuid, fields,fieldsmultimedia,VehicleUUID,"","","","","","","","","");

        }
        else {

            // If fields is non-empty it must hold at least three entries, since the third one's
            // value goes in place of the license plate.
            if(fields.size() > 0){
                Field field = new Field();
                field = fields.get(2);
                checkClick.getCheckList(vehicleUuid,insUuid,field.val);
            }else {
                checkClick.getCheckList(vehicleUuid, insUuid, LicensePlate);
            }
        }
    }

    /**
     * Opens the failure whose uuid was stored in "faileduuid". It rebuilds fields from the
     * failure's attribute values, using DefaultFields types to turn stored values into display
     * text, and rebuilds fieldsmultimedia from the attachments JSON. It then hands both to the
     * FieldListener in "edit" mode. Here insUuid takes the link argument's slot and "checklist"
     * takes act's.
     */
    private void editFailedItem() {

        try {

            // This setting is written by the row click handlers just before the call, or keeps its
            // earlier value when their lookup found nothing.
            uuid = getSetting("faileduuid", "");


            Cursor c = select("*", "attribute_metadata", "WHERE uuid = '" + escapeSqlLiteral(uuid) + "' ORDER BY position ASC"); // Get data from db
            Cursor attachments = select("attachments", "'IDDLInspectionFailure'", "WHERE deleted != 1 AND uuid = '" + escapeSqlLiteral(uuid) + "'"); // Get data from db

            fields.clear();

            if (checkTable("DefaultFields")) {
                for (int temp = 0; temp < c.getCount(); temp++) {
                    String value = getvalue(c.getString(1), "IDDLInspectionFailure", "WHERE deleted != 1 AND uuid = '" + escapeSqlLiteral(uuid) + "'");
                    Cursor cc = select("*", "DefaultFields", "WHERE Activities = 'IDDLInspectionFailure' AND name = '" + c.getString(1).replace("_", " ") + "'");

                    if (cc.isFirst()) {
                        // Only "0" reads as "No"; any other stored value, including empty, shows
                        // "Yes".
                        if(cc.getString(4).equals("Boolean"))
                        {
                            if(value.equals("0"))
                                value="No";
                            else
                                value="Yes";
                        }
                        else if(cc.getString(4).equals("Weight"))
                        {
                            // Unit values are stored as ["unit",number]. For example ["kg",12]
                            // splits into ["kg" and 12], which are cleaned to kg and 12 and shown
                            // as "12 kg". ["",12] shows as "12 Lbs". A value with no comma is left
                            // as stored.
                            String append[]=value.split(",");
                            if(append.length>1){
                                append[0]=append[0].replace("[\"","");
                                append[0]=append[0].replace("\"","");
                                append[1]=append[1].replace("]","");
                                if(append[0].equals("")){
                                    append[0]="Lbs";
                                }
                                value=append[1] + " " + append[0];
                            }
                        }
                        else if(cc.getString(4).equals("Money"))
                        {
                            String append[]=value.split(",");
                            if(append.length>1){
                                append[0]=append[0].replace("[\"","");
                                append[0]=append[0].replace("\"","");
                                append[1]=append[1].replace("]","");
                                if(append[0].equals("")){
                                    append[0]="USD";
                                }
                                value =  append[1] +" "+append[0];
                            }
                        }
                        else if(cc.getString(4).equals("Distance"))
                        {
                            String append[]=value.split(",");
                            String settingRuleName = getSetting("rulename","");
                            if(append.length>1){
                                append[0]=append[0].replace("[\"","");
                                append[0]=append[0].replace("\"","");
                                append[1]=append[1].replace("]","");
                                if(append[0].equals("")){
                                    append[0]="Mi";
                                }
                                // The rule setting overrides any stored unit, so a Canada or
                                // Mexico rule always shows Km.
                                if(settingRuleName.contains("Canada")||settingRuleName.contains("Mexico")) {
                                    append[0]="Km";
                                }
                                value=append[1] + " " + append[0];
                            }
                        }
                        else if(cc.getString(4).equals("Location"))
                        {
                            if(value.length()>0){
                                // Drops everything up to the first quote and the last two
                                // characters, then any brackets; ["12.5,-80.1"] becomes
                                // 12.5,-80.1.
                                value = value.substring(value.indexOf("\"")+1,value.length()-2).replace("[","").replace("]","");
                            }
                        }
                        else if(cc.getString(4).equals("Quantity"))
                        {
                            String append[]=value.split(",");
                            if(append.length>1){
                                append[0]=append[0].replace("[\"","");
                                append[0]=append[0].replace("\"","");
                                append[1]=append[1].replace("]","");
                                if(append[0].equals("")){
                                    append[0]="Lbs";
                                }
                                value=append[1] + " " + append[0];
                            }
                        }

                        fields.add(new Field(c.getString(1), c.getString(3),
                                c.getString(4), value, cc.getString(6),
                                cc.getString(8), cc.getString(7)));
                    }else{
                        // An attribute with no DefaultFields entry gets "1","0","0" for the three
                        // flag arguments.
                        fields.add(new Field(c.getString(1), c.getString(3), c.getString(4), value, "1", "0", "0"));
                    }
                    cc.close();
                    c.moveToNext();
                }
            }

            fieldsmultimedia.clear();
            // Skips the attachment parsing when the failure has no row or a null attachments
            // column, leaving fieldsmultimedia empty.
            if (!(attachments.getCount() == 0 || attachments.getString(0) == null)) {
                for (int temp = 0; temp < attachments.getCount(); temp++) {
                    try {
                        JSONObject jsonObj = new JSONObject(attachments.getString(0));
                        Iterator<String> keys = jsonObj.keys();
                        Field field = new Field();
                        while (keys.hasNext()) {
                            field = new Field();
                            field.name = keys.next();
                            JSONObject jsonFileObject = new JSONObject(jsonObj.getString(field.name));
                            field.filelength = Integer.parseInt(jsonFileObject.getString("length"));
                            field.contentType = jsonFileObject.getString("content_type");
                            fieldsmultimedia.add(field);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    attachments.moveToNext();
                }
            }

            c.close();
            attachments.close();

            // Passing insUuid here ties the edited failure back to its inspection.
            fieldListener.fieldBackClcik("IDDLInspectionFailure", uuid,fields,fieldsmultimedia,VehicleUUID,vehicleUuid,
                    "IDDLInspectionFailure", "", "", "", insUuid, "checklist", LicensePlate, "edit");

        } catch (Exception e) {
            // Any failure above, including a bad length number, ends here without calling the
            // listener.
            e.printStackTrace();
        }
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. a'b becomes
     * a''b. Null stays null, which string concatenation then writes as the text null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Sets the first field named End Inspection, in any letter case, to the current GMT time. If
     * no such field exists, it appends one with type "Date and time". Exceptions are printed and
     * leave fields as they were at that point.
     */
    private void addUpdateEndInspectionField(){

        Field field = null;

        try {

            for( Field f : fields){
                if(f.getName().equalsIgnoreCase("End Inspection")){
                    field = f;
                    break;
                }
            }

            // Gives text like 2024-01-01T00:00:00.000Z shape: the date, then T, then time with
            // milliseconds, then a literal Z.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Calendar cal = Calendar.getInstance();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateNow = sdf.format(cal.getTime());

            if(field == null) {

                // A new field uses the five-argument Field constructor with "DATE" and flag "1".
                field = new Field("End Inspection","DATE","Date and time",dateNow,"1");
                fields.add(field);

            }else{

                // The found field is updated in place, so its position in the list does not
                // change.
                field.val = dateNow;
                fields.set(fields.indexOf(field),field);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
