/*
 * Shows and edits a screen of fifteen black-box trigger and connection settings, and starts reset,
 * restore, gauge, config-view and odometer actions for the box. onCreateView fills the TextViews
 * either from an argument list of Field objects (where one entry has just been edited elsewhere)
 * or from stored settings. It writes an edited list back to settings and, when a Settings table
 * exists, to the database before starting a sync. Each row's click handler calls getValues to
 * rebuild that list from the current texts in a fixed index order 0–14, then passes it to the host
 * activity through getChangeActivity, which edits one entry and returns the list as arguments.
 * Reset and restore read the shared BlackBoxValues device map, pick a plug-in type from Bluetooth
 * name prefixes, and then open a BBDialogActivity confirmation, start a service, or show a toast;
 * onDestroy unregisters the broadcast receivers that drive these steps.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.SettingsValues;
import com.valvotec.util.ToastUtil;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;
import com.valvotec.util.blackbox.SinocastelService;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlackBoxTriggerFragment extends Common {

    /**
     * Static, so these references are shared by every instance of the fragment; each onCreateView
     * call replaces them with the views of the layout it just inflated. They hold entries 0 to 9
     * of the fields list.
     */
    public static TextView startSpeedText, startTimeText, startTriggerText, movingTimeText, movingTriggersText, stopSpeedText, stopTimeText,
            stopTriggersText, telemetryTimeText, ptoTriggersText;
    /**
     * Hold entries 10 and 11 of the fields list; entry 10 also decides the AllowDataDownload
     * column written to the database.
     */
    TextView textViewCommandM, textViewCommandM_Records;
    String action;
    ApplicationUtil appUtil;
    /**
     * Host activity captured in onCreateView; showAlertDialog uses it as the alert's owner.
     */
    Activity parentActivity;
    /**
     * The listener fields below are all the host activity cast in onAttach, so the host must
     * implement every one of these interfaces.
     */
    TriggerListener triggerListener;
    FieldFragment.FieldListener click;
    ChangeFragment.ChangeListener cClick;
    LogEntryFragment.FieldClickInterface changeClick;
    VehiclePopupFragment.FieldClicker fClicker;
    ConfigViewFragment.ConfigViewListener configViewListener;
    Field obj;
    ListAdapter listAdapter;
    /**
     * Filled from the fragment arguments in onCreateView; Bundle.getString yields null for a
     * missing key, replacing these "" defaults. Most are passed back unchanged to
     * getChangeActivity so the edit screen can return to this one.
     */
    String attval, exttype, activity = "", uuid = "", linkuuid = "", getValue, ReturnActivity = "";
    /**
     * The fifteen settings in fixed order: 0 start speed, 1 start time, 2 start trigger, 3 moving
     * time, 4 moving trigger, 5 stop speed, 6 stop time, 7 stop trigger, 8 telemetry time, 9 PTO
     * trigger, 10 M command allowed, 11 M command record count, 12 connection type, 13 log type,
     * 14 BLE connection priority.
     */
    private ArrayList<Field> fields = new ArrayList<>();
    TextView entriestitle, consoleBtn;
    String listItem, attname, index, attvalue;
    ArrayList<Field> fieldsmultimedia = new ArrayList<>();

    /**
     * Passed through to getChangeActivity unchanged, as are fieldsmultimedia, LicensePlate and
     * insUuid.
     */
    ArrayList<String> VehicleUUID = new ArrayList<>();
    String LicensePlate = "";
    String act = "", insUuid = "";
    MoreFragment.MoreListener moreListener;

    /**
     * resetBtn distinguishes short and long presses through its touch listener; restoreBtn is
     * disabled while a manual bootloader process runs.
     */
    private Button resetBtn, gaugeBtn,restoreBtn;
    private Button updateOdometerBtn;
    /**
     * lastDown holds the time of ACTION_DOWN on resetBtn and keyPressedDuration the press length
     * computed at ACTION_UP, both in milliseconds.
     */
    private long lastDown = 0, keyPressedDuration = 0;
    private Logger logger;
    /**
     * Set to the shared BlackBoxValues.INSTANCE in onCreateView; its device map, connection flags,
     * box type and running-service slots are read and written by the reset and restore paths.
     */
    BlackBoxValues blackBoxValues;
    TextView tvBlackBoxConnectionType,tvLogType, tvConnectionPriority;

    /**
     * Each cast throws ClassCastException when the host activity lacks that interface, so
     * attaching fails early rather than at the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        click = (FieldFragment.FieldListener) activity;
        changeClick = (LogEntryFragment.FieldClickInterface) activity;
        cClick = (ChangeFragment.ChangeListener) activity;
        fClicker = (VehiclePopupFragment.FieldClicker) activity;
        moreListener = (MoreFragment.MoreListener) activity;
        this.triggerListener = (TriggerListener) activity;
        this.configViewListener = (ConfigViewFragment.ConfigViewListener) activity;
    }

    /**
     * Root of the inflated layout; the row click handlers look their TextViews up again through
     * BlackBoxTriggerFragment.this.view.
     */
    View view = null;

    /**
     * Gates editing: when false, most rows show showAlertDialog instead of opening the editor, the
     * log type row does nothing, and the connection type and priority rows are not gated.
     */
    boolean isAllowDriverEditELD = true;

    /**
     * Builds the screen, chooses where the values come from, persists an edited list, decides
     * which optional buttons show, wires every handler and binds the USB service. The index
     * argument decides the source: a value 0–14 means the list came back from the editor with
     * entry index changed to listItem; otherwise values come from the database and stored
     * settings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.blackbox_trigger, container, false);
        Bundle extras = getArguments();
        if (extras != null) {
            attval = extras.getString("attval");
            exttype = extras.getString("exttype");
            activity = extras.getString("activity");
            index = extras.getString("Index");
            // Both lists become null when their keys are missing from the arguments; getValues
            // later recreates fields if so.
            fields = extras.getParcelableArrayList("FIELDS-KEYS");
            fieldsmultimedia = extras.getParcelableArrayList("FIELDS-KEYS-MULTI");
            uuid = extras.getString("uuid");
            action = extras.getString("action");
            linkuuid = extras.getString("LINK-UUID");
            ReturnActivity = extras.getString("LINK-Activity");
            VehicleUUID = extras.getStringArrayList("VEHICLE-UUID");
            listItem = extras.getString("LISTITEM");
        }
        parentActivity = getActivity();
        appUtil = new ApplicationUtil(getActivity());

        logger = LoggerFactory.getLogger("BB_LOGS");
        blackBoxValues = BlackBoxValues.INSTANCE;

        consoleBtn = (TextView) view.findViewById(R.id.consoleBtn);
        entriestitle = (TextView) view.findViewById(R.id.entriestitle);

        // Label put into the two title formats: "AOBRD" for an AOBRD subscription, otherwise
        // "ELD". The data download title format receives it twice, the connection type title once.
        String allowBlackBox = "ELD";
        if (appUtil.isAOBRDSubscription())
            allowBlackBox = "AOBRD";
        TextView dataDownloadSettingTitle = (TextView) view.findViewById(R.id.dataDownloadSettingTitle);
        String dataDownloadSettingTitleFormat = getActivity().getResources().getString(R.string.data_download_setting_title);
        String dataDownloadSettingTitleValue = String.format(dataDownloadSettingTitleFormat, allowBlackBox, allowBlackBox);
        dataDownloadSettingTitle.setText(dataDownloadSettingTitleValue);

        TextView tvblackBoxConnectionType = (TextView) view.findViewById(R.id.tvblackBoxConnectionTypeTitle);
        String tvblackBoxConnectionTypeFormat = getActivity().getResources().getString(R.string.blackbox_connection_type_title);
        String tvblackBoxConnectionTypeValue = String.format(tvblackBoxConnectionTypeFormat, allowBlackBox);
        tvblackBoxConnectionType.setText(tvblackBoxConnectionTypeValue);

        startSpeedText = (TextView) view.findViewById(R.id.startSpeedText);
        startTimeText = (TextView) view.findViewById(R.id.startTimeText);
        startTriggerText = (TextView) view.findViewById(R.id.startTriggerText);
        movingTimeText = (TextView) view.findViewById(R.id.movingTimeText);
        movingTriggersText = (TextView) view.findViewById(R.id.movingTriggersText);
        stopSpeedText = (TextView) view.findViewById(R.id.stopSpeedText);
        stopTimeText = (TextView) view.findViewById(R.id.stopTimeText);
        stopTriggersText = (TextView) view.findViewById(R.id.stopTriggersText);
        telemetryTimeText = (TextView) view.findViewById(R.id.telemetryTimeText);
        ptoTriggersText = (TextView) view.findViewById(R.id.ptoTriggersText);
        textViewCommandM = (TextView) view.findViewById(R.id.textViewCommandM);
        textViewCommandM_Records = (TextView) view.findViewById(R.id.textViewCommandM_Recods);
        tvLogType = (TextView) view.findViewById(R.id.tvLogType);
        tvBlackBoxConnectionType = (TextView) view.findViewById(R.id.tvblackBoxConnectionType);
        tvConnectionPriority = (TextView) view.findViewById(R.id.tvConnectionPriority);

        // Registered on every view creation and unregistered in onDestroy; registerAppReceiver
        // picks the not-exported form on newer Android versions.
        registerAppReceiver(refreshViewRcv, new IntentFilter("fragmentupdater"));
        registerAppReceiver(manual_BootLoader_Process_Receiver, new IntentFilter("Manual_BootLoader_Process"));

        // Only an edit result with index 0–14 takes this path; the list is then expected to hold
        // all fifteen entries in the order getValues builds them.
        if (index != null && !index.equals("") && Integer.parseInt(index) <= 14) {
            try {
                // Applies the editor's result to its slot. Example: index "3" and listItem "10"
                // set entry 3 to "10", so movingTimeText shows "10" and ELD_MovingTime is stored
                // as "10" below.
                fields.get(Integer.parseInt(index)).val = listItem;

                // All fifteen reads happen before any setting is written, so a list shorter than
                // fifteen entries reaches the IndexOutOfBoundsException handler with no setting
                // changed.
                startSpeedText.setText(fields.get(0).val);
                startTimeText.setText(fields.get(1).val);
                startTriggerText.setText(fields.get(2).val);
                movingTimeText.setText(fields.get(3).val);
                movingTriggersText.setText(fields.get(4).val);
                stopSpeedText.setText(fields.get(5).val);
                stopTimeText.setText(fields.get(6).val);
                stopTriggersText.setText(fields.get(7).val);
                telemetryTimeText.setText(fields.get(8).val);
                ptoTriggersText.setText(fields.get(9).val);
                textViewCommandM.setText(fields.get(10).val);
                textViewCommandM_Records.setText(fields.get(11).val);
                tvBlackBoxConnectionType.setText(fields.get(12).val);
                tvLogType.setText(fields.get(13).val);
                tvConnectionPriority.setText(fields.get(14).val);

                // "Off" maps to 0 and any other text to 1; the value goes into the SQL unquoted as
                // a number. A null entry 10 throws here, and the generic handler skips the saving
                // below.
                String allowDataDownload;
                if (fields.get(10).val.equals("Off"))
                    allowDataDownload = "0";
                else
                    allowDataDownload = "1";

                // Storing every entry lets setValues rebuild the same texts later, when the screen
                // opens without an edit result.
                setSetting("ELD_StartSpeed", fields.get(0).val);
                setSetting("ELD_StartTime", fields.get(1).val);
                setSetting("ELD_StartTrigger", fields.get(2).val);
                setSetting("ELD_MovingTime", fields.get(3).val);
                setSetting("ELD_MovingTrigger", fields.get(4).val);
                setSetting("ELD_StopSpeed", fields.get(5).val);
                setSetting("ELD_StopTime", fields.get(6).val);
                setSetting("ELD_StopTrigger", fields.get(7).val);
                setSetting("ELD_TelemetryTime", fields.get(8).val);
                setSetting("ELD_PtoTrigger", fields.get(9).val);
                setSetting("AllowCommandM", fields.get(10).val);
                setSetting("CommandM_NumberOfRecords", fields.get(11).val);
                setSetting("ConnectionType", fields.get(12).val);
                setSetting("LogType", fields.get(13).val);
                setSetting("BLEConnectionPriority", fields.get(14).val);

                // The database is only touched when a Settings table exists. Each display text
                // goes through getELDSettingValue with a kind key; the three trigger entries share
                // the key "Trigger".
                if (checkTable("Settings")) {
                    SettingsValues settingsVal = new SettingsValues();
                    String ELDStartSpeed = settingsVal.getELDSettingValue(fields.get(0).val, "StartSpeed");
                    String ELDStartTime = settingsVal.getELDSettingValue(fields.get(1).val, "StartTime");
                    String StartTrigger = settingsVal.getELDSettingValue(fields.get(2).val, "Trigger");
                    String ELDMovingTime = settingsVal.getELDSettingValue(fields.get(3).val, "MovingTime");
                    String MovingTrigger = settingsVal.getELDSettingValue(fields.get(4).val, "Trigger");
                    String ELDStopSpeed = settingsVal.getELDSettingValue(fields.get(5).val, "StopSpeed");
                    String ELDStopTime = settingsVal.getELDSettingValue(fields.get(6).val, "StopTime");
                    String StopTrigger = settingsVal.getELDSettingValue(fields.get(7).val, "Trigger");
                    String ELDTelemetryTime = settingsVal.getELDSettingValue(fields.get(8).val, "TelemetryTime");
                    // The local named AllowCommandM holds entry 11, the record count, and is
                    // written to the DataDownloadRate column; entries 9, 13 and 14 are not part of
                    // this update.
                    String AllowCommandM = fields.get(11).val;

                    String ConnectionType=fields.get(12).val;

                    // Synced = 0 marks the rows for upload and the WHERE clause updates every row
                    // whose deleted flag is not 1; startSynchronization then runs the sync.
                    String queryUpdate = "UPDATE Settings SET ELDStartSpeed = '" + ELDStartSpeed + "', ELDStartTime = '" + ELDStartTime + "', ELDMovingTime = '" + ELDMovingTime + "', ELDStopSpeed = '" + ELDStopSpeed + "', ELDStopTime = '" + ELDStopTime + "', ELDTelemetryTime = '" + ELDTelemetryTime + "', StartTrigger = '" + StartTrigger + "', MovingTrigger = '" + MovingTrigger + "', StopTrigger = '" + StopTrigger + "', AllowDataDownload = " + allowDataDownload + ", DataDownloadRate = '" + AllowCommandM + "', ConnectionType = '"+ConnectionType+"', Synced = 0 WHERE deleted != 1";
                    dbAdapter.execSQL(queryUpdate);
                    SynchronizationComponent.getInstance().startSynchronization();
                }

            } catch (IndexOutOfBoundsException e) {
                // Fallback for a short list: setValues overwrites any texts already set here with
                // the stored settings.
                setValues();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No edit result: appUtil.getELDSettingsFromDatabase runs before setValues reads the
            // stored settings into the views.
            appUtil.getELDSettingsFromDatabase();
            setValues();
        }

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        resetBtn = (Button) view.findViewById(R.id.resetBtn);
        restoreBtn = (Button) view.findViewById(R.id.restoreBtn);
        gaugeBtn = (Button) view.findViewById(R.id.gaugeBtn);

        updateOdometerBtn = (Button) view.findViewById(R.id.updateOdometerBtn);
        Button configViewBtn = (Button) view.findViewById(R.id.configViewBtn);
        // The config-view button is shown only while a box is connected and its type is "ELM" or
        // "ULBotech"; otherwise it keeps the layout's visibility.
        if (blackBoxValues.isConnected && (blackBoxValues.boxType.equals("ELM") || blackBoxValues.boxType.equals("ULBotech")))
            configViewBtn.setVisibility(View.VISIBLE);

        // The gauge button shows for ELD or AOBRD subscriptions, or when the stored
        // Subscriptionname is "IFTA".
        if (appUtil.isELDSubscription() || appUtil.isAOBRDSubscription() || getSetting("Subscriptionname", "").equals("IFTA"))
            gaugeBtn.setVisibility(View.VISIBLE);

        // RefreshOdo is set to "true" here and cleared to "" in onDestroy, so it is "true" only
        // while this screen exists and the ELD setting is on. RefreshViewReceiver may later hide
        // the button again.
        if (appUtil.getSetting(getActivity(), "ELD", "").equals("true")) {
            updateOdometerBtn.setVisibility(View.VISIBLE);
            setSetting("RefreshOdo", "true");
        }

        // On phones the bottom bar is shown only when it holds a visible button; on tablets it
        // keeps the layout's visibility.
        if (!isTablet)
            if (gaugeBtn.getVisibility() == View.VISIBLE || updateOdometerBtn.getVisibility() == View.VISIBLE)
            {
                view.findViewById(R.id.bottomBarLayout).setVisibility(View.VISIBLE);
            }

        // Every row handler follows the same pattern: getValues rebuilds fields from the texts on
        // screen, then getChangeActivity opens the editor with that row's index as a string, a
        // kind label ("Speed", "Time", "Trigger" and so on) and the current text. The index must
        // match the order in getValues, because the result comes back as the Index argument.
        view.findViewById(R.id.startViewOne).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(0), "Speed", startSpeedText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.startViewTwo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    // Looking the view up through this fragment's own root ties the value to this
                    // instance, while the static field of the same name may point to a newer
                    // instance's view.
                    TextView startTimeText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.startTimeText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(1), "Time", startTimeText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.startViewThree).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    // Index 2 with kind "Trigger"; the moving, stop and PTO trigger rows use the
                    // same kind with indexes 4, 7 and 9.
                    TextView startTriggerText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.startTriggerText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(2), "Trigger", startTriggerText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.moveViewOne).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    // Indexes 1, 3, 6 and 8 share the kind "Time"; only the index tells the editor
                    // which entry it is changing.
                    TextView movingTimeText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.movingTimeText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(3), "Time", movingTimeText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.moveViewTwo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    TextView movingTriggersText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.movingTriggersText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(4), "Trigger", movingTriggersText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.stopViewOne).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    // Stop speed is index 5 with the same "Speed" kind as start speed at index 0.
                    TextView stopSpeedText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.stopSpeedText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(5), "Speed", stopSpeedText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.stopViewTwo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    TextView stopTimeText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.stopTimeText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(6), "Time", stopTimeText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.stopViewThree).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    TextView stopTriggersText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.stopTriggersText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(7), "Trigger", stopTriggersText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.teleViewOne).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    TextView telemetryTimeText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.telemetryTimeText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(8), "Time", telemetryTimeText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.ptoViewOne).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    TextView ptoTriggersText = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.ptoTriggersText);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(9), "Trigger", ptoTriggersText.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.uploadCommandViewOne).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    // Index 10 carries the M command on/off text that onCreateView maps to
                    // AllowDataDownload.
                    TextView textViewM = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.textViewCommandM);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(10), "CommandM", textViewM.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        view.findViewById(R.id.uploadCommandViewTwo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    // Index 11 carries the record count that onCreateView stores as
                    // CommandM_NumberOfRecords and writes to DataDownloadRate.
                    TextView textViewCommandM_Records = (TextView) BlackBoxTriggerFragment.this.view.findViewById(R.id.textViewCommandM_Recods);
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(11), "CommandM_Records", textViewCommandM_Records.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                } else {
                    showAlertDialog();
                }
            }
        });

        // Opens the editor for entry 12 whatever isAllowDriverEditELD holds.
        view.findViewById(R.id.lblackBoxConnectionType).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getValues();
                changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, Integer.toString(12), "ConnectionType", tvBlackBoxConnectionType.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
            }
        });

        // When editing is not allowed this handler does nothing and shows no alert.
        view.findViewById(R.id.lLogType).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isAllowDriverEditELD) {
                    getValues();
                    changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(13), "LogType", tvLogType.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
                }
            }
        });

        // Opens the editor for entry 14 whatever isAllowDriverEditELD holds.
        view.findViewById(R.id.lConnectionPriority).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getValues();
                changeClick.getChangeActivity("BlackBoxSettings", uuid, fields, fieldsmultimedia , VehicleUUID, linkuuid, ReturnActivity, Integer.toString(14), "BLEConnectionPriority", tvConnectionPriority.getText().toString(), insUuid, ReturnActivity, LicensePlate, action);
            }
        });

        // The host activity shows the config view.
        configViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configViewListener.showConfigView();
            }
        });


        consoleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing BlackBoxLogActivity to the front,
                // closing activities above it instead of stacking a second copy.
                Intent intent = new Intent(getActivity(), BlackBoxLogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.backdone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands navigation back to the host's ELD tab with a null argument.
                moreListener.openELDTab(null);
            }
        });

        // A press of five seconds or more asks for confirmation first; a short press resets directly.
        resetBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN claims the gesture so ACTION_UP is delivered here.
                // Other actions, including ACTION_CANCEL, fall to default and return false, which
                // leaves the hover background in place.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resetBtn.setBackgroundResource(R.drawable.round_button_navbar_hover);
                        lastDown = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Example: down at time t and up at t + 6200 gives 6200 ms, which takes
                        // the long-press branch; 4999 ms takes the short-press branch.
                        keyPressedDuration = System.currentTimeMillis() - lastDown;

                        if (keyPressedDuration >= 5000) {
                            String pluginType = "";
                            BluetoothDevice device = null;
                            BluetoothDevice sinocastelDevice = null;
                            // Every device in the map is checked, so when several match,
                            // pluginType ends as the last match. sinocastelDevice keeps the last
                            // device whose name starts with "2401" or "2402". Devices with null
                            // names are skipped.
                            if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                                Iterator it = blackBoxValues.bluetoothFilteredDeviceMap.values().iterator();
                                while (it.hasNext()) {
                                    IDDLBluetoothDevice bluetoothDevice = (IDDLBluetoothDevice) it.next();
                                    device = bluetoothDevice.getBluetoothDevice();
                                    if (device != null && device.getName() != null && (device.getName().startsWith("2401") || device.getName().startsWith("2402"))) {
                                        pluginType = "Sinocastel";
                                        sinocastelDevice = device;
                                    }

                                    else if (device != null && device.getName() != null && device.getName().startsWith("LMU"))
                                        pluginType = "CalAMP";

                                    else if (device != null && device.getName() != null && device.getName().startsWith("Viecar"))
                                        pluginType = "ELM";

                                    else if (device != null && device.getName() != null && device.getName().startsWith("5001"))
                                        pluginType = "ULBotech";
                                }
                            }

                            // Registered before the confirmation opens so its
                            // "Reset_BlackBox_Sender" broadcast is received; onDestroy unregisters
                            // it inside a try because a short press never registers it.
                            registerAppReceiver(reset_BlackBox_Receiver, new IntentFilter("Reset_BlackBox_Sender"));

                            // A Sinocastel box gets the forced-reset confirmation with its type
                            // and address, which reset_BlackBox_Receiver later reads back as
                            // extras. The address is "" when no such device was kept.
                            if (pluginType.equals("Sinocastel")) {

                                Intent sinoCastelIntent = new Intent(getActivity(), BBDialogActivity.class);
                                sinoCastelIntent.putExtra("ConfirmType", "ForceResetBlackBox");
                                sinoCastelIntent.putExtra("BoxType", pluginType);
                                sinoCastelIntent.putExtra("DeviceAddress", sinocastelDevice != null ? sinocastelDevice.getAddress() : "");
                                // FLAG_ACTIVITY_NEW_TASK lets the dialog activity start as its own
                                // task.
                                sinoCastelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                try {
                                    getActivity().startActivity(sinoCastelIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (!pluginType.equals("")) {
                                // Any other recognised plug-in type stops here; returning leaves
                                // the button in its hover background.
                                ToastUtil.ToastLong(getActivity(), "This feature is not available for Plug-In device.");
                                return true;
                            } else {

                                // With no recognised device, including an empty map, the regular
                                // ResetBlackBox confirmation opens.
                                Intent intent = new Intent(getActivity(), BBDialogActivity.class);
                                intent.putExtra("ConfirmType", "ResetBlackBox");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Shown after both dialog launches, before the user has confirmed.
                            ToastUtil.ToastLong(getActivity(), "Started Reset Bootloader Process.");
                        } else {
                            // A short press resets at once, with the E-command flag set.
                            startResetBlackBoxProcess(true);
                        }
                        resetBtn.setBackgroundResource(R.drawable.round_button_navbar);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        restoreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // An empty map sends the user to device selection instead, with
                    // RestoreBlackBox set so the choice continues the restore.
                    if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {

                        String pluginType = "";

                        // Same prefix scan as the reset path; the last matching device decides
                        // pluginType.
                        if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                            Iterator it = blackBoxValues.bluetoothFilteredDeviceMap.values().iterator();
                            while (it.hasNext()) {
                                IDDLBluetoothDevice bluetoothDevice = (IDDLBluetoothDevice) it.next();
                                BluetoothDevice device = bluetoothDevice.getBluetoothDevice();

                                if (device != null && device.getName() != null && (device.getName().startsWith("2401") || device.getName().startsWith("2402")))
                                    pluginType = "Sinocastel";
                                else if (device != null && device.getName() != null && device.getName().startsWith("LMU"))
                                    pluginType = "CalAMP";
                                else if (device != null && device.getName() != null && device.getName().startsWith("Viecar"))
                                    pluginType = "ELM";
                                else if (device != null && device.getName() != null && device.getName().startsWith("5001"))
                                    pluginType = "ULBotech";
                            }
                        }
                        // The bootloader restore confirmation opens only when no device in the map
                        // has a recognised plug-in name; the Odometer extra is always "0".
                        if (pluginType.equals("")) {
                            Intent intent = new Intent(getActivity(), BBDialogActivity.class);
                            intent.putExtra("Odometer", "0");
                            intent.putExtra("ConfirmType", "RestoreBootLoader");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                        } else {
                            ToastUtil.ToastLong(getActivity(), "This feature is not available for Plug-In device.");
                        }

                    } else {
                        Bundle args = new Bundle();
                        args.putString("activity", "BlackBoxSettings");
                        args.putBoolean("RestoreBlackBox", true);
                        triggerListener.showBluetoothDevices(args);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        gaugeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    // Forwards the screen's activity argument, which may be null when it was
                    // missing from the arguments.
                    bundle.putString("activity", activity);

                    triggerListener.showGaugeDialog(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        updateOdometerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                logger.info("    Manual Update Odometer Dialog---");
                // Sent as an app-wide broadcast, so a receiver registered for this action
                // elsewhere opens the dialog.
                Intent intent = new Intent("Open_Odometer_Update_Dialog");
                getActivity().sendBroadcast(intent);
            }
        });

        // Runs on every view creation, after all handlers are wired.
        SynchronizationComponent.getInstance().bindUSBService(getContext());

        return view;
    }

    /**
     * Implemented by the host activity and cast in onAttach. This class calls only
     * showBluetoothDevices, for reset or restore device selection, and showGaugeDialog.
     */
    public interface TriggerListener {
        void showTriggerSetting(String addActivity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> strUUIDKey, String link, String linkActivity, String Index, String LISTITEM, String TIME, String INSUUID, String ACTIVITY, String LICENSEPLATE, String lastActivity);

        void showBluetoothDevices(Bundle args);

        void showGaugeDialog(Bundle bundle);
    }

    /**
     * Each unregister is wrapped separately because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, as reset_BlackBox_Receiver
     * is after short presses only; one failure must not stop the others from being removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the flag set in onCreateView when the odometer button was shown.
        setSetting("RefreshOdo", "");

        try {
            getActivity().unregisterReceiver(manual_BootLoader_Process_Receiver);
        } catch (Exception e) {
        }

        try {
            getActivity().unregisterReceiver(reset_BlackBox_Receiver);
        } catch (Exception e) {
        }

        try {
            getActivity().unregisterReceiver(refreshViewRcv);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds fields from the texts on screen so the editor gets the current values. Clearing
     * keeps the existing list object when there is one; add at an index equal to the current size
     * appends, so the entries land at 0 to 14 in order.
     */
    public void getValues() {
        if (fields != null) {
            fields.clear();
        } else {
            fields = new ArrayList<>();
        }

        // Names repeat ("Speed" at 0 and 5, "Time" at 1, 3, 6 and 8), so only the position
        // identifies an entry; onCreateView and the click handlers rely on that order.
        Field speed = new Field();
        speed.name = "Speed";
        speed.type = "STRING";
        speed.extendedtype = "Text";
        speed.val = startSpeedText.getText().toString();
        fields.add(0, speed);

        Field time = new Field();
        time.name = "Time";
        time.type = "STRING";
        time.extendedtype = "Text";
        time.val = startTimeText.getText().toString();
        fields.add(1, time);

        Field startTrigger = new Field();
        startTrigger.name = "Start Trigger";
        startTrigger.type = "STRING";
        startTrigger.extendedtype = "Text";
        startTrigger.val = startTriggerText.getText().toString();
        fields.add(2, startTrigger);

        Field movingTime = new Field();
        movingTime.name = "Time";
        movingTime.type = "STRING";
        movingTime.extendedtype = "Text";
        movingTime.val = movingTimeText.getText().toString();
        fields.add(3, movingTime);

        Field movingTrigger = new Field();
        movingTrigger.name = "Move Trigger";
        movingTrigger.type = "STRING";
        movingTrigger.extendedtype = "Text";
        movingTrigger.val = movingTriggersText.getText().toString();
        fields.add(4, movingTrigger);

        Field stopSpeed = new Field();
        stopSpeed.name = "Speed";
        stopSpeed.type = "STRING";
        stopSpeed.extendedtype = "Text";
        stopSpeed.val = stopSpeedText.getText().toString();
        fields.add(5, stopSpeed);

        Field stopTime = new Field();
        stopTime.name = "Time";
        stopTime.type = "STRING";
        stopTime.extendedtype = "Text";
        stopTime.val = stopTimeText.getText().toString();
        fields.add(6, stopTime);

        Field stopTrigger = new Field();
        stopTrigger.name = "Stop Trigger";
        stopTrigger.type = "STRING";
        stopTrigger.extendedtype = "Text";
        stopTrigger.val = stopTriggersText.getText().toString();
        fields.add(7, stopTrigger);

        Field telemetryTime = new Field();
        telemetryTime.name = "Time";
        telemetryTime.type = "STRING";
        telemetryTime.extendedtype = "Text";
        telemetryTime.val = telemetryTimeText.getText().toString();
        fields.add(8, telemetryTime);

        Field ptoTrigger = new Field();
        ptoTrigger.name = "PTO Trigger";
        ptoTrigger.type = "STRING";
        ptoTrigger.extendedtype = "Text";
        ptoTrigger.val = ptoTriggersText.getText().toString();
        fields.add(9, ptoTrigger);

        Field commandM = new Field();
        commandM.name = "M Command Allowed";
        commandM.type = "STRING";
        commandM.extendedtype = "Text";
        commandM.val = textViewCommandM.getText().toString();
        fields.add(10, commandM);

        Field commandM_Records = new Field();
        commandM_Records.name = "M Command Number Of Records";
        commandM_Records.type = "STRING";
        commandM_Records.extendedtype = "Text";
        commandM_Records.val = textViewCommandM_Records.getText().toString();
        fields.add(11, commandM_Records);

        // Entries 12 to 14 follow the same pattern; their texts come from the non-static TextViews
        // of this instance.
        Field BlackBoxConnectionType = new Field();
        BlackBoxConnectionType.name = "ConnectionType";
        BlackBoxConnectionType.type = "STRING";
        BlackBoxConnectionType.extendedtype = "Text";
        BlackBoxConnectionType.val = tvBlackBoxConnectionType.getText().toString();
        fields.add(12, BlackBoxConnectionType);

        Field LogType = new Field();
        LogType.name = "Log Type";
        LogType.type = "STRING";
        LogType.extendedtype = "Text";
        LogType.val = tvLogType.getText().toString();
        fields.add(13, LogType);

        Field BlackBoxConnectionPriority = new Field();
        BlackBoxConnectionPriority.name = "BLE Connection Type";
        BlackBoxConnectionPriority.type = "STRING";
        BlackBoxConnectionPriority.extendedtype = "Text";
        BlackBoxConnectionPriority.val = tvConnectionPriority.getText().toString();
        fields.add(14, BlackBoxConnectionPriority);
    }

    /**
     * Makes the views and stored settings agree key by key: a non-empty stored value replaces the
     * text, while an empty or missing one is filled with the text already shown. Example: on first
     * run ELD_StartSpeed is "", so the layout's start speed text is stored and shown again next
     * time.
     */
    public void setValues() {
        if (!getSetting("ELD_StartSpeed", "").equals(""))
            startSpeedText.setText(getSetting("ELD_StartSpeed", ""));
        else
            setSetting("ELD_StartSpeed", startSpeedText.getText().toString());

        if (!getSetting("ELD_StartTime", "").equals(""))
            startTimeText.setText(getSetting("ELD_StartTime", ""));
        else
            setSetting("ELD_StartTime", startTimeText.getText().toString());

        if (!getSetting("ELD_StartTrigger", "").equals(""))
            startTriggerText.setText(getSetting("ELD_StartTrigger", ""));
        else
            setSetting("ELD_StartTrigger", startTriggerText.getText().toString());

        if (!getSetting("ELD_MovingTime", "").equals(""))
            movingTimeText.setText(getSetting("ELD_MovingTime", ""));
        else
            setSetting("ELD_MovingTime", movingTimeText.getText().toString());

        if (!getSetting("ELD_MovingTrigger", "").equals(""))
            movingTriggersText.setText(getSetting("ELD_MovingTrigger", ""));
        else
            setSetting("ELD_MovingTrigger", movingTriggersText.getText().toString());

        if (!getSetting("ELD_StopSpeed", "").equals(""))
            stopSpeedText.setText(getSetting("ELD_StopSpeed", ""));
        else
            setSetting("ELD_StopSpeed", stopSpeedText.getText().toString());

        if (!getSetting("ELD_StopTime", "").equals(""))
            stopTimeText.setText(getSetting("ELD_StopTime", ""));
        else
            setSetting("ELD_StopTime", stopTimeText.getText().toString());

        if (!getSetting("ELD_StopTrigger", "").equals(""))
            stopTriggersText.setText(getSetting("ELD_StopTrigger", ""));
        else
            setSetting("ELD_StopTrigger", stopTriggersText.getText().toString());

        if (!getSetting("ELD_TelemetryTime", "").equals(""))
            telemetryTimeText.setText(getSetting("ELD_TelemetryTime", ""));
        else
            setSetting("ELD_TelemetryTime", telemetryTimeText.getText().toString());

        if (!getSetting("ELD_PtoTrigger", "").equals(""))
            ptoTriggersText.setText(getSetting("ELD_PtoTrigger", ""));
        else
            setSetting("ELD_PtoTrigger", ptoTriggersText.getText().toString());

        // AllowCommandM stores the on/off text that onCreateView maps to 0 or 1 for
        // AllowDataDownload.
        if (!getSetting("AllowCommandM", "").equals(""))
            textViewCommandM.setText(getSetting("AllowCommandM", ""));
        else
            setSetting("AllowCommandM", textViewCommandM.getText().toString());

        if (!getSetting("CommandM_NumberOfRecords", "").equals(""))
            textViewCommandM_Records.setText(getSetting("CommandM_NumberOfRecords", ""));
        else
            setSetting("CommandM_NumberOfRecords", textViewCommandM_Records.getText().toString());

        if (!getSetting("LogType", "").equals(""))
            tvLogType.setText(getSetting("LogType", ""));
        else
            setSetting("LogType", tvLogType.getText().toString());

        if (!getSetting("ConnectionType", "").equals(""))
            tvBlackBoxConnectionType.setText(getSetting("ConnectionType", ""));
        else
            setSetting("ConnectionType", tvBlackBoxConnectionType.getText().toString());

        // The order of the keys here does not matter, since each key is handled on its own.
        if (!getSetting("BLEConnectionPriority", "").equals(""))
            tvConnectionPriority.setText(getSetting("BLEConnectionPriority", ""));
        else
            setSetting("BLEConnectionPriority", tvConnectionPriority.getText().toString());
    }

    /**
     * Starts a reset for the box in the shared device map; isResetWithECommand is passed on as the
     * ResetWithECommand extra. With zero or several devices it rescans and either resets a
     * Sinocastel box, refuses other plug-ins, or asks the host to pick a device. With exactly one
     * device it starts a bootloader reset unless a service is already running.
     */
    private void startResetBlackBoxProcess(boolean isResetWithECommand) {
        try {
            // A single device takes the direct path below; zero or several need the scan or device
            // selection.
            if (blackBoxValues.bluetoothFilteredDeviceMap.size() == 0 || blackBoxValues.bluetoothFilteredDeviceMap.size() > 1) {
                try {
                    // Pauses the calling thread for one second; the map is then read again, so
                    // devices added meanwhile are included. From the reset button this runs on the
                    // UI thread.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String pluginType = "";
                BluetoothDevice device = null;
                if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                    Iterator it = blackBoxValues.bluetoothFilteredDeviceMap.values().iterator();
                    // Stops at the first device with a recognised name, unlike the button
                    // handlers, which keep the last match.
                    while (it.hasNext()) {
                        IDDLBluetoothDevice bluetoothDevice = (IDDLBluetoothDevice) it.next();
                        device = bluetoothDevice.getBluetoothDevice();
                        if (device.getName().startsWith("2401") || device.getName().startsWith("2402")) {
                            pluginType = "Sinocastel";
                            break;
                        } else if (device.getName().startsWith("LMU")) {
                            pluginType = "CalAMP";
                            break;
                        } else if (device.getName().startsWith("Viecar")) {
                            pluginType = "ELM";
                            break;
                        } else if (device.getName().startsWith("5001")) {
                            pluginType = "ULBotech";
                            break;
                        }
                    }
                }

                // A Sinocastel box gets a SinocastelService reset, without BootLoaderOnly, and
                // returns before the final toast.
                if (device != null && pluginType.equals("Sinocastel")) {
                    Intent intent = new Intent();
                    intent.putExtra("deviceAddr", device.getAddress());
                    intent.putExtra("EquipmentName", "");
                    intent.putExtra("ResetBlackBox", true);
                    intent.putExtra("ResetWithECommand", isResetWithECommand);
                    try {
                        blackBoxValues.setRunningELDService(new SinocastelService(getContext(), intent));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (!pluginType.equals("")) {
                    // Recognised non-Sinocastel plug-ins stop here without a reset.
                    ToastUtil.ToastLong(getActivity(), "This feature is not available for Plug-In device.");
                    return;
                } else {
                    // No recognised device: device selection opens with the reset flags, so the
                    // chosen device carries on the same reset.
                    Bundle args = new Bundle();
                    args.putString("activity", "BlackBoxSettings");
                    args.putBoolean("ResetBlackBox", true);
                    args.putBoolean("ResetWithECommand", isResetWithECommand);
                    triggerListener.showBluetoothDevices(args);
                }
            } else {
                // Exactly one device: it is taken directly from the map's values.
                BluetoothDevice bluetoothDevice = ((IDDLBluetoothDevice) blackBoxValues.bluetoothFilteredDeviceMap.values().toArray()[0]).getBluetoothDevice();

                // These plug-in prefixes are refused; "2401"/"2402" names and unrecognised names
                // continue.
                if (bluetoothDevice.getName().startsWith("LMU") || bluetoothDevice.getName().startsWith("Viecar") || bluetoothDevice.getName().startsWith("5001")) {
                    ToastUtil.ToastLong(getActivity(), "This feature is not available for Plug-In device.");
                    return;
                }
                // Nothing new starts while isRunning is set; the toast below still appears.
                // isRunning becomes true only after the service constructor returns without
                // throwing.
                if (!blackBoxValues.isRunning) {
                    if (bluetoothDevice.getName().startsWith("2401") || bluetoothDevice.getName().startsWith("2402")) {
                        Intent intent = new Intent();
                        intent.putExtra("deviceAddr", bluetoothDevice.getAddress());
                        intent.putExtra("EquipmentName", "");
                        intent.putExtra("BootLoaderOnly", true);
                        intent.putExtra("ResetBlackBox", true);
                        intent.putExtra("ResetWithECommand", isResetWithECommand);
                        try {
                            blackBoxValues.setRunningELDService(new SinocastelService(getContext(), intent));
                            blackBoxValues.isRunning = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Devices that are not Sinocastel get BBInteractionService with the same
                        // reset extras.
                        Intent intent2 = new Intent();
                        intent2.putExtra("deviceAddr", bluetoothDevice.getAddress());
                        intent2.putExtra("EquipmentName", "");
                        intent2.putExtra("BootLoaderOnly", true);
                        intent2.putExtra("ResetBlackBox", true);
                        intent2.putExtra("ResetWithECommand", isResetWithECommand);
                        try {
                            blackBoxValues.setBbInteractionService(new BBInteractionService(getActivity(), intent2));
                            blackBoxValues.isRunning = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached after device selection opens and on the single-device path, whether or not a
            // service was started.
            ToastUtil.ToastLong(getActivity(), "Started Reset Bootloader Process.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown by the gated rows when isAllowDriverEditELD is false.
     */
    private void showAlertDialog() {
        appUtil.showAlert(parentActivity, "Alert", "See admin to change premissions to allow editing of settings.", "Ok", "");
    }

    /**
     * From Android 13 (TIRAMISU) the exported flag is passed; RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps away from these receivers. Older versions use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Handles "fragmentupdater" broadcasts by recomputing the odometer button's visibility. This
     * rule is stricter than onCreateView's: the ELD setting must be "true", the data must not be
     * passive, and the box type must be Sinocastel, Hegemon or ULBotech.
     */
    private class RefreshViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Local copy of the shared singleton, the same object as the field.
                BlackBoxValues blackBoxValues = BlackBoxValues.INSTANCE;
                if (getSetting("ELD", "").equals("true") && !blackBoxValues.isPassiveData && (blackBoxValues.boxType.equals("Sinocastel") || blackBoxValues.boxType.equals("Hegemon") || blackBoxValues.boxType.equals("ULBotech"))) {
                    updateOdometerBtn.setVisibility(View.VISIBLE);
                } else {
                    updateOdometerBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created with the fragment, so the same instance is registered in onCreateView and
     * unregistered in onDestroy.
     */
    RefreshViewReceiver refreshViewRcv = new RefreshViewReceiver();

    /**
     * Handles "Manual_BootLoader_Process" broadcasts: StartBootLoaderProcess "true" starts
     * BackgroundTask, otherwise FinishedProcess "true" re-enables the restore button. Comparing
     * against non-null values makes missing extras a no-op; when both are "true" only the start
     * branch runs.
     */
    BroadcastReceiver manual_BootLoader_Process_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String startManualBootLoaderProcess_Status = intent.getStringExtra("StartBootLoaderProcess");
                String finishedProcess_Status = intent.getStringExtra("FinishedProcess");
                if (startManualBootLoaderProcess_Status != null && startManualBootLoaderProcess_Status.equals("true")) {
                    new BackgroundTask().execute();
                } else if (finishedProcess_Status != null && finishedProcess_Status.equals("true")) {
                    restoreBtn.setEnabled(true);
                    restoreBtn.setBackgroundResource(R.drawable.round_button_navbar);
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Does no background work; it exists to run onPostExecute on the main thread, where the button
     * and service changes below are made.
     */
    class BackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            logger = LoggerFactory.getLogger("BB_LOGS");
        }

        @Override
        protected void onPostExecute(Void result) {

            // Label only for the log line: "AOBRD" for an AOBRD subscription, otherwise "ELD".
            String pluginType = "ELD";
            if(appUtil.isAOBRDSubscription())
                pluginType = "AOBRD";
            // Disabled with the hover background until a FinishedProcess broadcast re-enables it.
            restoreBtn.setEnabled(false);
            restoreBtn.setBackgroundResource(R.drawable.round_button_navbar_hover);

            logger.info("    Start Manual BootLoader Process------");
            logger.info("    Connecting " + pluginType + " Plug-in....Please wait");
            // Starts BBInteractionService with an empty address and ManualBootLoader set, only
            // when no service is marked running, and then marks one running.
            if (!blackBoxValues.isRunning) {
                Intent intent = new Intent();
                intent.putExtra("deviceAddr", "");
                intent.putExtra("EquipmentName", "");
                intent.putExtra("ManualBootLoader", true);
                blackBoxValues.setBbInteractionService(new BBInteractionService(getActivity(), intent));
                blackBoxValues.isRunning = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is computed; onPostExecute receives null.
            return null;
        }
    }

    /**
     * Handles the confirmed black box reset: Sinocastel boxes get a forced reset,
     * other boxes go through the regular reset process.
     */
    BroadcastReceiver reset_BlackBox_Receiver = new BroadcastReceiver() {
        // Receives the "Reset_BlackBox_Sender" broadcast registered on a long press.
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                // Reads BoxType and DeviceAddress from the broadcast extras; a broadcast without
                // extras throws, and the generic handler logs it.
                String blackBoxType = intent.getExtras().getString("BoxType");
                String deviceAddress = intent.getExtras().getString("DeviceAddress");
                // A Sinocastel box gets a SinocastelService with ForceResetBlackBox at the given
                // address; any other or missing type falls back to startResetBlackBoxProcess with
                // the E-command flag.
                if (blackBoxType != null && blackBoxType.equals("Sinocastel")) {
                    Intent intent2 = new Intent();
                    intent2.putExtra("deviceAddr", deviceAddress);
                    intent2.putExtra("EquipmentName", "");
                    intent2.putExtra("ForceResetBlackBox", true);
                    try {
                        blackBoxValues.setRunningELDService(new SinocastelService(context, intent2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    startResetBlackBoxProcess(true);
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
