/*
 * Drives the ELD tab: it lists the telematics devices held in the shared BlackBoxValues.INSTANCE,
 * shows live speed, odometer and engine hours, and lets the driver connect a device, assign a
 * vehicle or stop. onCreate builds three broadcast receivers and a list refresh timer.
 * onCreateView binds widgets and shows the first readings. onStart registers the receivers and
 * onStop unregisters them. onResume rebuilds the list adapter from bluetoothFilteredDeviceMap, and
 * RefreshELDReceiver keeps the list and readings current on each "fragmentupdater" broadcast. A
 * row button either opens an assignment dialog or starts discovery, whose "Finish" broadcast
 * reaches BluetoothDiscoveryReceiver, which then calls viewVehicle.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.NumberProgressBar;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.DiscoverBluetoothDevices;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;
import com.valvotec.util.blackbox.ULBotechService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lint's API-level checks are suppressed for the whole class. getSetting, setSetting, getData,
 * checkTable, select, isAlreadyOpened and setTabBarStyle are not declared here, so they are
 * inherited through Common.
 */
@SuppressLint("NewApi")
public class BluetoothDeviceListFragment extends Common {
    ApplicationUtil appUtil;
    BlackBoxHelper blackBoxHelper;
    String blackBoxSerial;
    IDDLDbAdapter dbAdapter;
    BlackBoxValues blackBoxValues;
    Button manageBluetoothBtn;
    Button gaugeBtn, updateOdometerBtn;
    Context context;
    TextView odometerValTextView, speedValTextView, tripOdoValTextView, tripEngineHoursValTextView, tripEngineHoursTextView;
    /**
     * isBleAvailable is set in onCreateView from the package manager's BLE feature flag, and
     * apiJBorAbove is assigned true there with no condition.
     */
    boolean isBleAvailable = false, apiJBorAbove = false;
    ListView deviceListView;
    Logger logger;
    /**
     * Filled by init(). If it stays null, onCreateView returns right after the toast and onResume
     * skips the Bluetooth-enabled check.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    FieldFragment.FieldListener fieldListener;
    EntryFragment.OnEntrySelectedListener entrySelectedListener;
    WorkingDialogReceiver workingDialogReceiver;
    BlackBoxTriggerFragment.TriggerListener triggerListener;
    TextView status;
    LeDeviceListAdapter mLeDeviceListAdapter;
    View view = null;
    DashBoardFragment.OnDashBoardClick entryClicked;
    RelativeLayout pairedLayout;
    /**
     * The three receivers are created in onCreate, registered on the application context in
     * onStart, and unregistered in onStop, so they only react while the fragment is started.
     */
    RefreshELDReceiver refreshELDRcv = null;

    /**
     * Number of vehicles assigned to the owner. getView recomputes it for each not-connected row,
     * so it holds the result of the row bound most recently.
     */
    int count = 0;
    /**
     * bbs, vin, name, licensePlate and vehicleUuid are filled in getView when exactly one vehicle
     * matches. They are then read by the row button and by BluetoothDiscoveryReceiver. All rows
     * share these fields, so the last row bound decides their values.
     */
    String bbs = "", vin = "", name = "", licensePlate = "",
            vehicleUuid = "", speedUnit = "", odometerUnit = "", uuid = "",
            owner = "", connectionType = "", sharedVehicleVin = "", equipmentNumber = "";
    /**
     * tripOdometer is recomputed only when odometerCommand_O is positive. Otherwise it keeps its
     * previous value, which starts at 0.0.
     */
    double tripOdometer = 0.0, odometer = 0.0, speed = 0.0;

    /**
     * Saved by onSaveInstanceState and read back by restoreProgress. BluetoothDiscoveryReceiver
     * resets it to false when a search finishes, and a "Device Not Found" toast is shown only
     * while it is true.
     */
    boolean isSearching = false;
    BluetoothDiscoveryReceiver bluetoothDiscoveryReceiver;

    /**
     * The casts run in order, so an activity missing one of the interfaces throws at that cast and
     * leaves the later listeners, dbAdapter and blackBoxValues unassigned. The exception is only
     * printed. onCreate sets dbAdapter again, but blackBoxValues is assigned only here.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            entryClicked = (DashBoardFragment.OnDashBoardClick) activity;
            triggerListener = (BlackBoxTriggerFragment.TriggerListener) activity;
            entrySelectedListener = (EntryFragment.OnEntrySelectedListener) activity;
            fieldListener = (FieldFragment.FieldListener) activity;
            dbAdapter = IDDLDbAdapter.getInstance(activity.getApplicationContext());
            blackBoxValues = BlackBoxValues.INSTANCE;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for settings, receivers and database access, so these
        // calls do not hold a reference to the activity.
        context = getActivity().getApplicationContext();
        dbAdapter = IDDLDbAdapter.getInstance(context);
        refreshELDRcv = new RefreshELDReceiver();
        appUtil = new ApplicationUtil(context);
        workingDialogReceiver = new WorkingDialogReceiver();
        // Every log line written by this fragment goes to the logger named "BB_LOGS".
        logger = LoggerFactory.getLogger("BB_LOGS");
        blackBoxHelper = new BlackBoxHelper(context);
        bluetoothDiscoveryReceiver = new BluetoothDiscoveryReceiver();

        // The timer is created only here. onStop cancels it and sets it to null, and nothing
        // recreates it before the next onCreate. Timer.schedule fixes the delay and period at 2000
        // ms when it is called, so the later assignments of 2000 or 5000 to refreshFreq do not
        // change this timer's rate.
        if (listUpdateTimer == null) {
            listUpdateTimer = new Timer();
            listUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The list is redrawn only while the ELD setting is not true and the
                        // filtered map has entries. When the ELD setting is true, the redraws come
                        // from RefreshELDReceiver instead.
                        if (!SharedPrefUtil.getBoolean(context, "ELD", false) && blackBoxValues.bluetoothFilteredDeviceMap != null && blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                            refreshFreq = 2000;
                            // The task runs on the timer thread, so the adapter is notified on the
                            // UI thread. If the fragment is detached, getActivity() returns null
                            // and the surrounding catch absorbs the resulting exception.
                            getActivity().runOnUiThread(() -> {
                                if (mLeDeviceListAdapter != null) {
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            refreshFreq = 5000;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, refreshFreq, refreshFreq);
        }
    }

    /**
     * Period in milliseconds for each adapter's countdown timer. It is read only when an adapter
     * is constructed. RefreshELDReceiver sets it to 10000 while the ELD setting is true and to
     * 1000 otherwise, so a change affects only adapters built later.
     */
    int viewHolderUpdateCountDownVal = 1000;
    int refreshFreq = 2000;
    Timer listUpdateTimer = null;

    /**
     * Filled by RefreshELDReceiver from a "FirmwareValues" broadcast and turned into a percentage
     * in getView while the boot loader runs.
     */
    int firmwareTotalSize = 0, firmwareRemainingSize = 0;
    boolean isFirmwareUpdateFinished = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.device_scan, container, false);
        if (view.findViewById(R.id.MoreTab) != null) {
            // The MoreTab view is styled only when the layout contains it.
            setTabBarStyle(view, view.findViewById(R.id.MoreTab));
        }
        // Records this tab as the current view in the inherited settings store.
        setSetting("CurrentView", "ELD");

        status = view.findViewById(R.id.status);
        deviceListView = view.findViewById(R.id.deviceList);

        isBleAvailable = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Whether the device reports Bluetooth LE support. This is stored here and nothing else in
        // this class reads it.
        apiJBorAbove = true;

        // init() must run before the null check below, because it is the only place that assigns
        // mBluetoothAdapter.
        init();
        // Returning here leaves every later view unbound and every button without a listener.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return view;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only requests that Bluetooth be turned on. A false result means the request
            // was refused at once, and the toast asks the user to power cycle.
            if (!mBluetoothAdapter.enable()) {
                Toast.makeText(getActivity(), "Turning ON Bluetooth Failed! Please Power Cycle your device to turn it ON.", Toast.LENGTH_LONG).show();
            }
        }

        String rulesetName = getSetting("rulename", "");

        // Ruleset names containing "Canada" or "Mexico" switch both units to metric. For example,
        // "Canada South" gives "Km/h" and "Km", and any other name gives "Mi/h" and "Mi".
        if (rulesetName.contains("Canada") || rulesetName.contains("Mexico")) {
            speedUnit = "Km/h";
            odometerUnit = "Km";
        } else {
            speedUnit = "Mi/h";
            odometerUnit = "Mi";
        }

        // RefreshOdo stays "true" while the tab is shown. onStop clears it.
        appUtil.setSetting(context, "RefreshOdo", "true");
        owner = appUtil.getSetting(context, "OWNER ", "");
        // The connection type defaults to "BLE" when it is unset. A value of "Serial Port" makes
        // the list show USB devices and hides the pair button.
        connectionType = appUtil.getSetting(context, "ConnectionType", "BLE");

        manageBluetoothBtn = (Button) view.findViewById(R.id.searchPair);
        speedValTextView = (TextView) view.findViewById(R.id.speedValTextView);
        odometerValTextView = (TextView) view.findViewById(R.id.odometerValTextView);
        updateOdometerBtn = (Button) view.findViewById(R.id.updateOdometerBtn);
        gaugeBtn = (Button) view.findViewById(R.id.gaugeBtn);
        speedValTextView = (TextView) view.findViewById(R.id.speedValTextView);
        tripOdoValTextView = view.findViewById(R.id.tripOdoValTextView);
        tripEngineHoursTextView = view.findViewById(R.id.tripEngineHoursText);
        tripEngineHoursValTextView = view.findViewById(R.id.tripEngineHoursValTextView);

        // These readings are a snapshot of the shared values. RefreshELDReceiver updates them on
        // later broadcasts.
        odometer = blackBoxValues.odometer;
        speed = blackBoxValues.vehicleSpeed;

        if (blackBoxValues.isPassiveData == false) {
            // Negative speeds are shown as 0. Because String.format uses the default locale, a
            // speed of 55.456 prints as "55.46 Mi/h", or with a comma as the decimal separator in
            // some locales.
            speedValTextView.setText(String.format("%.2f", speed > 0 ? speed : 0) + " " + speedUnit);
            // For one box type, while no more than five binary frames have arrived and the
            // odometer is still not positive, a pending message is shown instead of "0.00".
            if (blackBoxValues.boxType.equals("ULBotech") && blackBoxValues.binFrameMsgCounter <= 5 && odometer <= 0)
                odometerValTextView.setText("Vehicle odometer pending");
            else
                odometerValTextView.setText(String.format("%.2f", odometer > 0 ? odometer : 0) + " " + odometerUnit);            // logging the value of odometer
            logger.info("    Odometer Value on ELD tab = " + odometerValTextView.getText());

            if (blackBoxValues.odometerCommand_O > 0) {
                // For example, an odometer of 1250.7 with odometerCommand_O at 1200.2 gives a trip
                // value of 50.5, shown as "50.5 Mi".
                tripOdometer = blackBoxValues.odometer - blackBoxValues.odometerCommand_O;
            }
            tripOdoValTextView.setText(String.format("%.1f", tripOdometer > 0 ? tripOdometer : 0) + " " + odometerUnit);
            // This is only a placeholder. The engine-hours block further down overwrites it when
            // the ELD setting is "true".
            tripEngineHoursValTextView.setText("0.0 H");
        }

        if (appUtil.isAOBRDSubscription()) {
            TextView title = (TextView) view.findViewById(R.id.entriestitle);
            title.setText("AOBRD");
        }

        // when tapped 'Update Odometer' button
        updateOdometerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.info("    Manual Update Odometer Dialog---");
                // For one box type the odometer is updated from here: a moving vehicle gets a
                // "disallowed" dialog, and a stationary one gets a confirmation dialog showing the
                // current value. Every other box type sends the "Open_Odometer_Update_Dialog"
                // broadcast for another receiver to handle.
                if (blackBoxValues.boxType.equals("Sinocastel")) {
                    try {
                        if (blackBoxValues.vehicleSpeed > 0) {
                            blackBoxHelper.showUpdateOdoDisallowedDialog();
                        } else {
                            blackBoxHelper.showOdometerConfirmDialog(blackBoxValues.odometer, odometerUnit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent updateOdometerIntent = new Intent("Open_Odometer_Update_Dialog");
                    context.sendBroadcast(updateOdometerIntent);
                }
            }
        });

        // When tapped 'Gauge' button
        gaugeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("activity", "BlackBox");
                    triggerListener.showGaugeDialog(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // when tapped on 'Console' button
        view.findViewById(R.id.consoleBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, BlackBoxLogActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing log activity on the back stack
                    // instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The pair button is hidden when a box is already running or the link is a serial port.
        // The same check is repeated in onResume and in both receivers so the button stays hidden
        // after later updates.
        if (blackBoxValues.isRunning || appUtil.getSetting(context, "ConnectionType", "BLE")
                .equals("Serial Port")) {
            // check if the blackbox is already connected
            manageBluetoothBtn.setVisibility(View.GONE);
        }

        manageBluetoothBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clears the connection type and unregisters the discovery receiver, so that a
                // finishing search no longer triggers viewVehicle while the device manager is
                // open. The IllegalArgumentException is expected when the receiver was already
                // unregistered.
                appUtil.setConnectionTypeSetting(context, "");
                try {
                    context.unregisterReceiver(bluetoothDiscoveryReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("activity", "BlackBoxSettings");
                bundle.putString("ParentView", "ELDTab");
                triggerListener.showBluetoothDevices(bundle);
            }
        });

        view.findViewById(R.id.setting_tele).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Opens the trigger settings screen with empty field lists and empty strings, and
                // names "BlackBoxSettings" as the source.
                triggerListener.showTriggerSetting("BlackBoxSettings", "", new ArrayList<Field>(), new ArrayList<Field>(), new ArrayList<String>(), "", "", "", "", "", "", "", "", "");
            }
        });

        String licence = "", state = "";
        try {
            // Only the first driver-information row is read. Missing columns or a missing table
            // end in the catch, and no alert is shown in that case.
            Cursor cursor = getData("uuid, Drivers_License, Driver_License_State",
                    "IDDLDriverInformation", "");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    uuid = cursor.getString(cursor.getColumnIndex("uuid"));

                    licence = cursor.getString(cursor.getColumnIndex("Drivers_License"));
                    state = cursor.getString(cursor.getColumnIndex("Driver_License_State"));
                }
                cursor.close();
            }

            // At most one alert is shown. A missing licence takes precedence, and the state is
            // checked only when a licence exists.
            if (licence == null || licence.equals("")) {
                showAlert("Drivers_License");
            } else {
                if (state == null || state.equals("")) {
                    showAlert("Driver_License_State");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Positive trip hours are shown first. Otherwise total hours are preferred over
        // engineHours, and the label changes. For example, total 0 with engineHours 1523.4 shows
        // "1523.40 H" under "Total Engine Hours :". When all three are zero, the trip value prints
        // as "0.00 H".
        if (getSetting("ELD", "false").equals("true")) {
            if (blackBoxValues.tripEngineHours > 0) {
                tripEngineHoursValTextView.setText(String.format("%.2f", blackBoxValues.tripEngineHours) + " H");
            } else if (blackBoxValues.totalEngineHours != 0 || blackBoxValues.engineHours != 0) {
                double tempEngineHours = 0;
                if (blackBoxValues.totalEngineHours == 0) {
                    tempEngineHours = blackBoxValues.engineHours;
                } else {
                    tempEngineHours = blackBoxValues.totalEngineHours;
                }
                tripEngineHoursTextView.setText("Total Engine Hours :");
                tripEngineHoursValTextView.setText(String.format("%.2f", tempEngineHours) + " H");
            } else {
                tripEngineHoursValTextView.setText(String.format("%.2f", blackBoxValues.tripEngineHours) + " H");
            }
        }

        // With ELD active, live data and a stationary vehicle, the update-odometer button appears,
        // except for two box types. With ELD active and a moving vehicle, the gauge button
        // appears. Passive data, negative speed or ELD off hide both buttons. RefreshELDReceiver
        // applies the same rules.
        if (getSetting("ELD", "").equals("true") && blackBoxValues.isPassiveData == false && speed == 0) {
            if (!blackBoxValues.boxType.equals("ELM") && !blackBoxValues.boxType.equals("CalAMP")) {
                updateOdometerBtn.setVisibility(View.VISIBLE);
            }
            gaugeBtn.setVisibility(View.GONE);
        } else if (getSetting("ELD", "").equals("true") && speed > 0) {
            updateOdometerBtn.setVisibility(View.GONE);
            gaugeBtn.setVisibility(View.VISIBLE);
        } else {
            updateOdometerBtn.setVisibility(View.GONE);
            gaugeBtn.setVisibility(View.GONE);
        }

        if (!connectionType.equals("Serial Port")) {
            // A search that was running before the fragment was recreated is restarted, but only
            // for Bluetooth connections.
            if (savedInstanceState != null) {
                try {
                    restoreProgress(savedInstanceState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the search flag is saved. restoreProgress uses it to resume discovery after
        // recreation.
        outState.putBoolean("Searching", isSearching);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Two receivers listen for the same "fragmentupdater" action, and each one branches on the
        // "key" extra it carries.
        context.registerReceiver(refreshELDRcv, new IntentFilter("fragmentupdater"));
        context.registerReceiver(workingDialogReceiver, new IntentFilter("fragmentupdater"));
        context.registerReceiver(bluetoothDiscoveryReceiver, new IntentFilter("BluetoothDiscovery"));
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Each receiver is unregistered in its own try block, so one that is not registered
            // does not stop the others from being removed.
            context.unregisterReceiver(refreshELDRcv);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(workingDialogReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(bluetoothDiscoveryReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The refresh timer's thread is stopped and the field is set to null. onStart does not
        // recreate it.
        if (listUpdateTimer != null) {
            listUpdateTimer.cancel();
            listUpdateTimer = null;
        }
        MWProgressHUD.dismiss();
        setSetting("RefreshOdo", "");
    }

    @Override
    public void onPause() {
        // The list is emptied on pause so no stale rows are shown. onResume refills it from the
        // shared map.
        super.onPause();
        try {
            if (mLeDeviceListAdapter != null) {
                mLeDeviceListAdapter.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            logger.info("     Bluetooth Adapter = " + mBluetoothAdapter);

            if (mBluetoothAdapter != null) {
                logger.info("     Bluetooth Adapter Enabled = " + mBluetoothAdapter.isEnabled());
            }
            // When Bluetooth is off, the main activity is relaunched with "more" set to "boxpair"
            // and the list is not built.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent i = new Intent(context, MainFragmentActivity.class);
                i.putExtra("more", "boxpair");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return;
            }

            if (blackBoxValues.isRunning || appUtil.getSetting(context, "ConnectionType", "BLE")
                    .equals("Serial Port")) {
                manageBluetoothBtn.setVisibility(View.GONE);
            }

            // A fresh adapter is created on every resume. The previous adapter's timer is
            // stopped first.
            if (mLeDeviceListAdapter != null)
                mLeDeviceListAdapter.stopUpdateTimer();
            // The new adapter starts its own countdown timer in its constructor. That is why the
            // previous adapter's timer is cancelled above.
            mLeDeviceListAdapter = new LeDeviceListAdapter();
            deviceListView.setAdapter(mLeDeviceListAdapter);
            // This assumes bluetoothFilteredDeviceMap is not null. If it were, the catch would
            // leave the new adapter empty.
            logger.info("     Device Map Size = " + blackBoxValues.bluetoothFilteredDeviceMap.size());
            if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                // On a serial link, each map entry contributes its UsbDevice. Otherwise BLE
                // devices are listed as they are, and classic devices only when they are bonded.
                for (IDDLBluetoothDevice deviceFromMap : blackBoxValues.bluetoothFilteredDeviceMap.values()) {
                    if (connectionType.equals("Serial Port")) {
                        UsbDevice usbDevice = deviceFromMap.getUsbDevice();
                        mLeDeviceListAdapter.addDevice(usbDevice);
                    } else {
                        if (deviceFromMap.isBLE() == false) {
                            if (deviceFromMap.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                                continue;
                            }
                        }
                        BluetoothDevice device = deviceFromMap.getBluetoothDevice();
                        mLeDeviceListAdapter.addDevice(device);
                    }
                }
            }
            // The adapter was just assigned, so this check always passes here.
            if (mLeDeviceListAdapter != null)
                mLeDeviceListAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter's Timer runs its own thread, which would keep posting to the handler after
        // detach unless it is stopped.
        if (mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.stopUpdateTimer();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.stopUpdateTimer();
    }

    /**
     * Holds one row's widgets. It also drives that row's 30-second reconnect countdown, ticked by
     * the adapter's timer.
     */
    static class ViewHolder {
        TextView deviceName, vin, status, bondedState, btnStatusELD, buttonELD, rssiLabel, countDownText;
        ProgressBar bootLoaderProgressBar;
        NumberProgressBar numberProgressBar;

        /**
         * Takes the absolute gap in seconds between futureTime and the current UTC time. Under 30
         * seconds it shows the remaining count, hides the row button and returns true. For
         * example, a disconnect 12 seconds ago shows "18". Because the gap is absolute, a time up
         * to 30 seconds in the future also counts. A null time changes nothing and returns false.
         */
        private boolean updateTimeRemaining(DateTime futureTime) {
            boolean isCounting = false;
            if (futureTime != null) {
                Seconds s = Seconds.secondsBetween(futureTime, new DateTime(DateTimeZone.forID("UTC")));
                double secondsAgo = Math.abs(s.getSeconds());
                if (secondsAgo < 30) {
                    countDownText.setVisibility(View.VISIBLE);
                    isCounting = true;
                    countDownText.setText(Integer.toString((30 - (int) secondsAgo)));
                    buttonELD.setVisibility(View.GONE);
                } else
                    countDownText.setVisibility(View.GONE);
            }
            return isCounting;
        }
    }

    /**
     * Rows are backed by a list of mixed objects, each either a BluetoothDevice or a UsbDevice.
     * getView branches on the exact class.
     */
    class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<Object> mLeDevices;
        private LayoutInflater mInflator;
        /**
         * Every ViewHolder this adapter inflates is added here, and none is removed. The countdown
         * runnable walks the whole list, including holders of rows scrolled out of view.
         */
        private List<ViewHolder> lstHolders;
        private Timer timer;
        /**
         * The Handler binds to the looper of the thread that builds the adapter. onResume builds
         * it on the main thread, so timer ticks reach the views there.
         */
        private Handler mHandler = new Handler();
        private Runnable updateRemainingTimeRunnable = new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor that getView uses when it adds holders, so the list is
                // not changed while it is being walked.
                synchronized (lstHolders) {
                    for (ViewHolder holder : lstHolders) {
                        holder.updateTimeRemaining(blackBoxValues.eldDisconnectTime);
                    }
                }
            }
        };

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<Object>();
            mInflator = getActivity().getLayoutInflater();
            lstHolders = new ArrayList<ViewHolder>();
            startUpdateTimer();
        }

        private void startUpdateTimer() {
            // The timer starts only when none exists. Its delay and period come from
            // viewHolderUpdateCountDownVal as it was at that moment.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(updateRemainingTimeRunnable);
                    }

                }, viewHolderUpdateCountDownVal, viewHolderUpdateCountDownVal);
            }
        }

        private void stopUpdateTimer() {
            // The cancelled Timer stays in the field, and a cancelled Timer accepts no new tasks.
            // A stopped adapter is therefore never restarted, and onResume creates a new one
            // instead. Removing callbacks drops any tick already posted.
            if (timer != null)
                timer.cancel();
            mHandler.removeCallbacks(updateRemainingTimeRunnable);
        }

        /**
         * A BluetoothDevice is added only when it has a name and is not already present, as judged
         * by its equals. Any other object is cast to UsbDevice. A null passes the cast and is
         * skipped by the null check, while an object of another type throws ClassCastException.
         */
        public void addDevice(Object object) {
            if (object instanceof BluetoothDevice) {
                BluetoothDevice device = (BluetoothDevice) object;
                if ((device.getName() != null) && (!mLeDevices.contains(device))) {
                    mLeDevices.add(device);
                }
            } else {
                UsbDevice device = (UsbDevice) object;
                if ((device != null) && (!mLeDevices.contains(device))) {
                    mLeDevices.add(device);
                }
            }
        }

        public Object getDevice(int position) {
            // Indexes straight into the backing list. Positions come from the list view and range
            // from 0 to getCount() minus 1.
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids are not stable across updateDeviceList
            // calls.
            return i;
        }

        private void updateDeviceList(ArrayList<Object> list) {
            // Replaces the contents wholesale. Unlike addDevice, it does not drop unnamed or
            // duplicate devices.
            mLeDevices.clear();
            mLeDevices.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            String tabs;
            try {
                // The label used in row text and button captions is "AOBRD" for that subscription
                // and "ELD" otherwise.
                if (appUtil.isAOBRDSubscription()) {
                    tabs = "AOBRD";
                } else {
                    tabs = "ELD";
                }

                // New rows get a holder stored as the view's tag and registered for countdown
                // ticks. Recycled rows reuse the holder from their tag.
                if (view == null) {
                    view = mInflator.inflate(R.layout.listitem_device, null);
                    viewHolder = new ViewHolder();
                    viewHolder.rssiLabel = (TextView) view.findViewById(R.id.rssilabel);
                    viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                    viewHolder.vin = (TextView) view.findViewById(R.id.vin);
                    viewHolder.status = (TextView) view.findViewById(R.id.status);
                    viewHolder.buttonELD = (TextView) view.findViewById(R.id.buttonELD);
                    viewHolder.btnStatusELD = (TextView) view.findViewById(R.id.eldbtn);
                    viewHolder.bootLoaderProgressBar = (ProgressBar) view.findViewById(R.id.bootLoaderProgressBar);
                    viewHolder.numberProgressBar = (NumberProgressBar) view.findViewById(R.id.firmwareProgressBar);
                    viewHolder.bondedState = (TextView) view.findViewById(R.id.bondedState);
                    viewHolder.countDownText = (TextView) view.findViewById(R.id.countDownText);
                    view.setTag(viewHolder);

                    synchronized (lstHolders) {
                        lstHolders.add(viewHolder);
                    }
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Recycled rows keep the previous row's visibility, so both status widgets are
                // hidden first, and each branch below shows what it needs.
                viewHolder.buttonELD.setVisibility(View.GONE);
                viewHolder.btnStatusELD.setVisibility(View.GONE);

                Object eldElement = mLeDevices.get(i);
                String device = "";
                // Defaults used for USB rows and for Bluetooth rows without a supported-device
                // list: RSSI -127, bond state -1, and no signal label.
                int rssiValue = -127, bondState = -1;
                boolean isBle = false;
                if (eldElement.getClass() == BluetoothDevice.class) {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) eldElement;
                    device = (bluetoothDevice.getName() == null) ? "" : bluetoothDevice.getName();
                    bondState = bluetoothDevice.getBondState();

                    if (blackBoxValues.supportedDeviceList != null) {
                        // The filtered map is keyed by device name. A name with no entry makes get
                        // return null, and the next line then throws into the outer catch.
                        IDDLBluetoothDevice deviceFromMap = blackBoxValues.bluetoothFilteredDeviceMap.get(device);
                        rssiValue = deviceFromMap.getRssiValue();
                        isBle = deviceFromMap.isBLE();
                    }
                } else {
                    UsbDevice usbDevice = (UsbDevice) eldElement;
                    // A USB row is identified by its vendor id written as decimal text. This is
                    // the string compared with the ELD_ID setting below.
                    device = Integer.toString(usbDevice.getVendorId());
                }
                // Rows whose name is empty keep only the reset state set above.
                if (device != null && device.length() > 0) {
                    if (connectionType.equals("Serial Port")) {
                        viewHolder.deviceName.setText(tabs + " ID:");
                    } else {
                        final String deviceAddress = tabs + " ID: ";
                        final SpannableString s =
                                new SpannableString(deviceAddress + device);
                        s.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                                deviceAddress.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.deviceName.setText(s);
                    }

                    if (!isBle) {
                        viewHolder.rssiLabel.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.rssiLabel.setVisibility(View.VISIBLE);
                        final SpannableString rssiLabel =
                                new SpannableString("Signal: " + rssiValue + " dBm");
                        rssiLabel.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                                7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.rssiLabel.setText(rssiLabel);
                    }

                    // A row counts as the connected device when its name matches the ELD_ID
                    // setting, ignoring case, and STATUS is "Connected".
                    if (device.equalsIgnoreCase(getSetting("ELD_ID", "")) && getSetting("STATUS", "")
                            .equals("Connected")) {
                        if (!blackBoxValues.diagnosisProtocol.equals("")) {
                            viewHolder.bondedState.setText("Bonded State: " + blackBoxValues.diagnosisProtocol);
                        } else {
                            viewHolder.bondedState.setText("Bonded State: " + blackBoxHelper.updateBondState(bondState));
                        }
                        // The previous caption is kept so that the status is logged only when it
                        // changes, not on every redraw.
                        String previousBtnStatus = viewHolder.btnStatusELD.getText().toString();
                        String btnStatus = (new CommonData(context).getCurrentELD_Status(true));

                        // On a serial link, the connected row replaces the bare label with the box
                        // serial number from the shared values.
                        if (connectionType.equals("Serial Port")) {
                            final String deviceStatus = tabs + " ID: ";
                            final SpannableString s =
                                    new SpannableString(deviceStatus + blackBoxValues.blackBoxSerialNum);
                            s.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                                    deviceStatus.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            viewHolder.deviceName.setText(s);
                        }

                        if (!previousBtnStatus.equals(btnStatus)) {
                            logger.info( tabs + " Status = " + btnStatus);
                        }

                        if (!blackBoxValues.VIN.equals("")) {
                            viewHolder.vin.setVisibility(View.VISIBLE);
                            final SpannableString vin =
                                    new SpannableString("VIN: " + blackBoxValues.VIN);
                            // Only the first four characters are grey, which covers "VIN:", so the
                            // VIN itself stays in the default colour.
                            vin.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                                    4,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            viewHolder.vin.setText(vin);
                        }

                        // With ELD active, the status is green and the button reads "Stop ELD" or
                        // "Stop AOBRD". With ELD off and the status "Ignition Off", it is red with
                        // "Stop". A "Connected" status is blue with "Stop". Any other status is
                        // shown in blue with no button.
                        if (getSetting("ELD", "false").equals("true")) {
                            viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                            viewHolder.btnStatusELD.setText(btnStatus);
                            viewHolder.btnStatusELD.setTextColor(getResources().getColor(R.color.green));

                            viewHolder.buttonELD.setVisibility(View.VISIBLE);
                            viewHolder.buttonELD.setText("Stop " + tabs);
                        } else if (getSetting("ELD", "false").equals("false") && btnStatus.equals("Ignition Off")) {
                            viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                            viewHolder.btnStatusELD.setText(btnStatus);
                            viewHolder.btnStatusELD.setTextColor(getResources().getColor(R.color.red));
                            viewHolder.buttonELD.setVisibility(View.VISIBLE);
                            viewHolder.buttonELD.setText("Stop");
                        } else if (btnStatus.equals("Connected")) {
                            viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                            viewHolder.btnStatusELD.setText(btnStatus);
                            viewHolder.btnStatusELD.setTextColor(getResources().getColor(R.color.blue));
                            viewHolder.buttonELD.setVisibility(View.VISIBLE);
                            viewHolder.buttonELD.setText("Stop");
                        } else {
                            viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                            viewHolder.btnStatusELD.setText(btnStatus);
                            viewHolder.btnStatusELD.setTextColor(getResources().getColor(R.color.blue));
                        }

                        if (blackBoxValues.isBootLoaderRunning || blackBoxValues.isPassiveData) {
                            viewHolder.bootLoaderProgressBar.setVisibility(View.VISIBLE);
                            if (blackBoxValues.isBootLoaderRunning) {
                                viewHolder.numberProgressBar.setVisibility(View.VISIBLE);
                                viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                                viewHolder.btnStatusELD.setText("Firmware update in progress");
                                viewHolder.btnStatusELD.setTextColor(getResources().getColor(R.color.blue));
                                // For example, a total of 200000 with 50000 remaining gives 75%.
                                // The value never goes below the static lastProgress, so the bar
                                // cannot move backwards. A total of 0 gives 0/0, which is NaN; the
                                // comparison is then false, and the last value is kept. A finished
                                // update forces 100.
                                float currentProgressFloat = firmwareTotalSize - firmwareRemainingSize;
                                float currentProgress = currentProgressFloat / firmwareTotalSize * 100;

                                if (!(currentProgress > ULBotechService.lastProgress))
                                    currentProgress = ULBotechService.lastProgress;
                                ULBotechService.lastProgress = currentProgress;
                                Log.d("Firmwares TotalSize ", "" + firmwareTotalSize);
                                Log.d("Firmwares Rem. Size ", "" + firmwareRemainingSize);
                                Log.d("Firmwares Progress ", "" + currentProgress);

                                if (isFirmwareUpdateFinished) {
                                    currentProgress = 100;
                                }
                                viewHolder.numberProgressBar.setProgress((int) currentProgress);
                            }
                            // The stop button is hidden during a firmware update or while data is
                            // passive.
                            viewHolder.buttonELD.setVisibility(View.GONE);
                        } else {
                            viewHolder.bootLoaderProgressBar.setVisibility(View.GONE);
                            viewHolder.numberProgressBar.setVisibility(View.GONE);
                            // Sets the button's visibility to its current value, so the choice
                            // made by the status branch above is kept.
                            viewHolder.buttonELD.setVisibility(viewHolder.buttonELD.getVisibility());
                        }
                    } else if (blackBoxValues.isRunning && !blackBoxValues.isConnected && device.equalsIgnoreCase(getSetting("ELD_ID", ""))
                            && !getSetting("STATUS", "").equals("Connected")) {
                        viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                        viewHolder.btnStatusELD.setText("Connecting...");
                        viewHolder.btnStatusELD.setTextColor(getResources().getColor(R.color.blue));
                        viewHolder.vin.setVisibility(View.GONE);
                        viewHolder.buttonELD.setVisibility(View.GONE);
                        viewHolder.bootLoaderProgressBar.setVisibility(View.GONE);
                        viewHolder.numberProgressBar.setVisibility(View.GONE);
                        viewHolder.bondedState.setText("Bonded State: NOT BONDED");
                    } else {
                        viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                        viewHolder.btnStatusELD.setText("Not Connected");
                        viewHolder.btnStatusELD.setTextColor(getResources().getColor(R.color.blue));
                        viewHolder.vin.setVisibility(View.GONE);
                        viewHolder.buttonELD.setVisibility(View.GONE);
                        viewHolder.bootLoaderProgressBar.setVisibility(View.GONE);
                        viewHolder.numberProgressBar.setVisibility(View.GONE);
                        viewHolder.bondedState.setText("Bonded State: NOT BONDED");

                        // While the 30-second countdown is showing, the assignment buttons below
                        // are not offered.
                        boolean isCounting = viewHolder.updateTimeRemaining(blackBoxValues.eldDisconnectTime);
                        if (!getSetting("STATUS", "").equals("Connected") && isCounting == false) {
                            count = 0;
                            // count is the owner's assigned vehicles in total, and vehicleCount is
                            // those assigned for this device. When exactly one vehicle is assigned
                            // and it matches the device, "Initiate" is offered. In every other
                            // non-negative case, "Assign Vehicle" is offered.
                            count = appUtil.getNumberOfAssignedVehicle(owner);
                            int vehicleCount = 0;
                            vehicleCount = appUtil.getNumberOfAssignedVehicle(owner, device);
                            if (count == 1) {
                                viewHolder.buttonELD.setVisibility(View.VISIBLE);

                                if (vehicleCount == 1) {
                                    bbs = "";
                                    vin = "";
                                    name = "";
                                    licensePlate = "";
                                    if (checkTable("Vehicle")) {
                                        // Deleted rows and the types returned by
                                        // getNonPowerUnitsAsString are excluded. Those types are
                                        // spliced into the NOT IN list as raw SQL text.
                                        Cursor cursor = dbAdapter.rawQuery("SELECT * FROM Vehicle WHERE deleted != 1 AND Type NOT IN ("
                                                + appUtil.getNonPowerUnitsAsString(null) + ")", null);
                                        cursor.moveToFirst();
                                        if (cursor.getCount() > 0) {
                                            while (!cursor.isAfterLast()) {
                                                // A row matches when another user owns it,
                                                // MWEditAccess contains this owner, and it has a
                                                // non-null Black_Box_Serial. The column-index check
                                                // comes first, so isNull is only reached for an
                                                // existing column. When several rows match, the last
                                                // one wins.
                                                if (!owner.equals(cursor.getString(cursor.getColumnIndex("owner")))
                                                        && cursor.getString(cursor.getColumnIndex("MWEditAccess")).contains(owner)
                                                        && cursor.getColumnIndex("Black_Box_Serial") != -1 && !cursor.isNull(cursor.getColumnIndex("Black_Box_Serial"))) {
                                                    bbs = cursor.getString(cursor.getColumnIndex("Black_Box_Serial"));
                                                    vehicleUuid = cursor.getString(cursor.getColumnIndex("uuid"));
                                                    vin = cursor.isNull(cursor.getColumnIndex("VIN")) ? "" : cursor.getString(cursor.getColumnIndex("VIN"));
                                                    name = cursor.isNull(cursor.getColumnIndex("Name")) ? "" : cursor.getString(cursor.getColumnIndex("Name"));
                                                    licensePlate = cursor.isNull(cursor.getColumnIndex("License_Plates")) ? "" : cursor.getString(cursor.getColumnIndex("License_Plates"));
                                                }
                                                cursor.moveToNext();
                                            }
                                        }
                                        cursor.close();
                                    }
                                    viewHolder.buttonELD.setText("Initiate " + tabs);
                                    // The row's VIN view receives the matched vehicle's VIN here.
                                    // The click handler later reads this text back.
                                    viewHolder.vin.setText(vin);
                                } else {
                                    viewHolder.buttonELD.setText("Assign Vehicle");
                                    if (vehicleCount == 0) {
                                        viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                                        viewHolder.btnStatusELD.setText(Html.fromHtml("<font color='#ff0000'>No Available Matching Vehicle</font>"));
                                    }
                                }
                            } else {
                                // Here count is anything but 1. A value of zero or more offers
                                // "Assign Vehicle", and a negative count leaves the button hidden.
                                if (count >= 0) {
                                    viewHolder.buttonELD.setVisibility(View.VISIBLE);
                                    viewHolder.buttonELD.setText("Assign Vehicle");
                                    if (count == 0 || vehicleCount == 0) {
                                        viewHolder.btnStatusELD.setVisibility(View.VISIBLE);
                                        viewHolder.btnStatusELD.setText(Html.fromHtml("<font color='#ff0000'>No Available Matching Vehicle</font>"));
                                    }
                                }
                            }
                        }
                        // The VIN view is hidden for not-connected rows, but its text remains, and
                        // the click handler reads it as sharedVehicleVin.
                        viewHolder.vin.setVisibility(View.GONE);
                    }

                    // A new listener is set on each bind, so a recycled row's button always acts
                    // on the device it currently shows.
                    final ViewHolder finalViewHolder = viewHolder;
                    final String finalDevice = device;
                    viewHolder.buttonELD.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Returns early when the inherited isAlreadyOpened check reports true,
                            // so the rest of this handler does not run.
                            if (isAlreadyOpened())
                                return;
                            TextView textView = (TextView) v;
                            // Starting with "Initiate" clears the stored connection type before
                            // connecting.
                            if (textView.getText().toString().contains("Initiate")) {
                                appUtil.setConnectionTypeSetting(context, "");
                            }

                            sharedVehicleVin = finalViewHolder.vin.getText().toString();
                            String source = getSetting("SOURCE", "");
                            String password = getSetting("PASSWORD", "");
                            String email = getSetting("username", "");
                            // The serial number from the matched vehicle is preferred over the
                            // row's device name. Because bbs is a shared field, it holds the value
                            // from the last row that ran the vehicle query.
                            String blackBoxSerial = (bbs != null && !bbs.equals("")) ? bbs : finalDevice;
                            String equipmentNumber = name;
                            String tabs;
                            if (appUtil.isAOBRDSubscription()) {
                                tabs = "AOBRD";
                            } else {
                                tabs = "ELD";
                            }
                            // When ELD is not active and nothing is connected, "Assign Vehicle"
                            // opens the selection dialog and marks InitiateELDWithBlackBoxSN.
                            // Otherwise a serial link goes straight to viewVehicle, while
                            // Bluetooth stores the serial and equipment number in fields and
                            // starts discovery. BluetoothDiscoveryReceiver then completes the
                            // connection on "Finish".
                            if (!getSetting("ELD", "false").equals("true") &&
                                    !getSetting("STATUS", "").equals("Connected")) {
                                if (textView.getText().equals("Assign Vehicle")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Activity", "BlackBox");
                                    bundle.putString("DeviceName", blackBoxSerial);
                                    bundle.putString("Source", source);
                                    bundle.putString("Password", password);
                                    bundle.putString("Email", email);
                                    setSetting("InitiateELDWithBlackBoxSN", "true");
                                    entrySelectedListener.getSelectItemDialogWithBundle(bundle);
                                } else {
                                    setSetting("connect", "Yes");
                                    if (appUtil.getSetting(context, "ConnectionType", "BLE")
                                            .equals("Serial Port")) {
                                        viewVehicle(sharedVehicleVin, source, password,
                                                equipmentNumber, licensePlate, vehicleUuid, "LookUp", blackBoxSerial, email);
                                    } else {
                                        BluetoothDeviceListFragment.this.blackBoxSerial = blackBoxSerial;
                                        BluetoothDeviceListFragment.this.equipmentNumber = equipmentNumber;
                                        MWProgressHUD.showProgressHUD(getActivity(), "Searching Devices...");
                                        DiscoverBluetoothDevices discoverBluetoothDevices = DiscoverBluetoothDevices.getInstance(context);
                                        discoverBluetoothDevices.searchBluetoothDevices("");
                                    }
                                }
                            } else {
                                // The stop path looks up the active vehicle by the BBUuid setting
                                // and the black box serial, and opens the shared-vehicle dialog
                                // with its details. If no row matches, the bundle carries empty
                                // strings.
                                LogUtil.i("     Pressed 'Stop " + tabs + "' button on " + tabs + " tab.");
                                sharedVehicleVin = "";
                                //----shared vehicle attributes----//
                                String vehicleSource = getSetting("SOURCE", "");
                                String vehiclePassword = getSetting("PASSWORD", "");
                                String vehicleEmail = getSetting("username", "");
                                String vehicleBlackboxSN = "";
                                String vehicleName = "";
                                String vehicleLicensePlate = "";
                                String vehicleOwner = "";
                                String ownerType = "";
                                try {
                                    if (checkTable("Vehicle")) {
                                        Cursor cursor = dbAdapter.rawQuery("SELECT * FROM Vehicle WHERE deleted != 1"
                                                + " AND uuid = ?"
                                                + " AND Black_Box_Serial = ?",
                                                new String[]{getSetting("BBUuid", ""), blackBoxSerial});
                                        cursor.moveToFirst();
                                        if (cursor.getCount() > 0) {
                                            while (!cursor.isAfterLast()) {
                                                cursor.getString(cursor.getColumnIndex("uuid"));
                                                vehicleBlackboxSN = cursor.getString(cursor.getColumnIndex("Black_Box_Serial"));
                                                sharedVehicleVin = cursor.isNull(cursor.getColumnIndex("VIN")) ? "" : cursor.getString(cursor.getColumnIndex("VIN"));
                                                vehicleName = cursor.isNull(cursor.getColumnIndex("Name")) ? "" : cursor.getString(cursor.getColumnIndex("Name"));
                                                vehicleLicensePlate = cursor.isNull(cursor.getColumnIndex("License_Plates")) ? "" : cursor.getString(cursor.getColumnIndex("License_Plates"));
                                                vehicleOwner = cursor.getString(cursor.getColumnIndex("owner"));
                                                ownerType = cursor.isNull(cursor.getColumnIndex("Type")) ? "" : cursor.getString(cursor.getColumnIndex("Type"));

                                                cursor.moveToNext();
                                            }
                                        }
                                        cursor.close();
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // Send to vehicle shared dialog
                                Bundle bundle = new Bundle();
                                bundle.putString("activity", "Vehicle");
                                bundle.putString("sharedEntryUUID", getSetting("BBUuid", ""));
                                bundle.putString("sharedVehicleVin", sharedVehicleVin);
                                bundle.putString("sharedVehicleSource", "");
                                bundle.putString("source", vehicleSource);
                                bundle.putString("password", vehiclePassword);
                                bundle.putString("email", getSetting("username", ""));
                                bundle.putString("licensePlate", vehicleLicensePlate);
                                bundle.putString("blackboxSN", vehicleBlackboxSN);
                                bundle.putString("equipNumber", vehicleName);
                                bundle.putString("equipOwner", vehicleOwner);
                                bundle.putString("equipType", ownerType);
                                entrySelectedListener.getSharedDialogWithBundle(bundle);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }
    }


    /**
     * Builds the lookup task in "InitiateELDWithVehicle" mode and passes eleven positional
     * strings: subscription source, equipment number, licensePlate field, VIN, source, password,
     * email, vehicle uuid, device name, the "activity" setting, and "false". Reordering them
     * changes what each one means.
     */
    public void viewVehicle(String vin, String source, String password, String equipmentNumber,
                            String licensePlate, String vehicleUuid, String stringActivity,
                            String deviceName, String email) {
        String subscriptionSource = getSetting("Subscriptionsource", "");
        LookUpAndAssignVehicle vlu = new LookUpAndAssignVehicle(context, getActivity(), "InitiateELDWithVehicle", false);
        vlu.execute(subscriptionSource, equipmentNumber, this.licensePlate, vin, source, password, email, vehicleUuid, deviceName,
                getSetting("activity", ""), "false");
    }

    /**
     * Prefers the adapter from the system BluetoothManager and falls back to the default adapter
     * when that service is unavailable. Either way, the result is null on hardware without
     * Bluetooth.
     */
    public void init() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Acts only on a "State" extra of "Finish". It scans the full device map for a device whose
     * name equals blackBoxSerial, ignoring case. A match keeps the name, breaks the loop, and
     * calls viewVehicle with it. No match shows a toast, but only while isSearching is true. The
     * progress HUD is dismissed in both cases.
     */
    public class BluetoothDiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = "";
            // A broadcast without a "State" extra leaves state as "" and is ignored.
            if (intent.getExtras() != null && intent.getExtras().get("State") != null)
                state = (String) intent.getExtras().get("State");

            if (state.equals("Finish")) {
                String deviceSearched = "";

                Collection<IDDLBluetoothDevice> tempPairedDeviceList = blackBoxValues.bluetoothAllDeviceMap.values();
                for (IDDLBluetoothDevice tempDevice : tempPairedDeviceList) {
                    BluetoothDevice device = tempDevice.getBluetoothDevice();
                    // Entries without a BluetoothDevice, such as USB entries, are skipped.
                    if (device == null)
                        continue;
                    deviceSearched = device.getName();
                    if (blackBoxSerial != null && blackBoxSerial.equalsIgnoreCase(deviceSearched)) {
                        break;
                    } else {
                        deviceSearched = "";
                    }
                }
                MWProgressHUD.dismiss();
                if (!deviceSearched.equals("")) {
                    String source = getSetting("SOURCE", "");
                    String password = getSetting("PASSWORD", "");
                    String email = getSetting("username", "");

                    // found the device, now initiate
                    viewVehicle(sharedVehicleVin, source, password, equipmentNumber, licensePlate,
                            vehicleUuid, "LookUp", deviceSearched, email);
                } else if (isSearching)
                    appUtil.showToastMessage("Device Not Found", Toast.LENGTH_SHORT);
                // The flag is cleared after every finished search, whether or not the device was
                // found.
                isSearching = false;
            }
        }
    }

    /**
     * Each "fragmentupdater" broadcast refreshes firmware progress, rebuilds the device list,
     * dismisses the HUD when appropriate, and redraws readings, buttons and engine hours. The
     * outer catch absorbs any failure, which skips the rest of the refresh.
     */
    private class RefreshELDReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                try {
                    if (intent != null && intent.getExtras().get("key").equals("FirmwareValues")) {
                        // totalSize arrives as a long and is narrowed to int, so sizes above
                        // Integer.MAX_VALUE wrap to negative. The inner catch absorbs a broadcast
                        // that has no extras or no "key" extra.
                        firmwareTotalSize = (int) intent.getExtras().getLong("totalSize");
                        firmwareRemainingSize = intent.getExtras().getInt("remainingSize");
                        isFirmwareUpdateFinished = intent.getExtras().getBoolean("updateFinished", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mLeDeviceListAdapter != null && blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {

                    mLeDeviceListAdapter.clear();
                    ArrayList<Object> list = new ArrayList<Object>();

                    // Uses the same filter as onResume: USB devices on a serial link, and bonded
                    // classic or any BLE device otherwise.
                    for (IDDLBluetoothDevice deviceFromMap : blackBoxValues.bluetoothFilteredDeviceMap.values()) {

                        if (connectionType.equals("Serial Port")) {
                            list.add(deviceFromMap.getUsbDevice());
                        } else {
                            if (deviceFromMap.isBLE() == false) {
                                if (deviceFromMap.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                                    continue;
                                }
                            }
                            list.add(deviceFromMap.getBluetoothDevice());
                        }
                    }
                    mLeDeviceListAdapter.updateDeviceList(list);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }

                boolean cancelWoringDialog = false;
                // Intents with a "key" of "CloseProgressDialog" dismiss the HUD, as does a
                // "Connected" status. A broadcast without a key throws here, and the outer catch
                // skips every step below.
                if (intent != null && intent.getExtras().get("key").equals("CloseProgressDialog")) {
                    cancelWoringDialog = true;
                }
                if (getSetting("STATUS", "").equals("Connected") || cancelWoringDialog) {
                    MWProgressHUD.dismiss();
                }

                // Repeats the reading display from onCreateView. For example, speed -1 prints
                // "0.00", and a trip of 50.46 prints "50.5".
                if (blackBoxValues.isPassiveData == false) {
                    odometer = blackBoxValues.odometer;
                    speed = blackBoxValues.vehicleSpeed;
                    speedValTextView.setText(String.format("%.2f", speed > 0 ? speed : 0) + " " + speedUnit);
                    if (blackBoxValues.boxType.equals("ULBotech") && blackBoxValues.binFrameMsgCounter <= 5 && odometer <= 0)
                        odometerValTextView.setText("Vehicle odometer pending");
                    else
                        odometerValTextView.setText(String.format("%.2f", odometer > 0 ? odometer : 0) + " " + odometerUnit);
                    // logging the value of odometer
                    logger.info("    Odometer Value on ELD tab = " + odometerValTextView.getText());

                    if (blackBoxValues.odometerCommand_O > 0) {
                        tripOdometer = blackBoxValues.odometer - blackBoxValues.odometerCommand_O;
                    }
                    tripOdoValTextView.setText(String.format("%.1f", tripOdometer > 0 ? tripOdometer : 0) + " " + odometerUnit);
                }

                if (getSetting("ELD", "").equals("true") && blackBoxValues.isPassiveData == false && speed == 0) {
                    if (!blackBoxValues.boxType.equals("ELM") && !blackBoxValues.boxType.equals("CalAMP")) {
                        updateOdometerBtn.setVisibility(View.VISIBLE);
                    }
                    gaugeBtn.setVisibility(View.GONE);
                } else if (getSetting("ELD", "").equals("true") && speed > 0) {
                    updateOdometerBtn.setVisibility(View.GONE);
                    gaugeBtn.setVisibility(View.VISIBLE);
                } else {
                    updateOdometerBtn.setVisibility(View.GONE);
                    gaugeBtn.setVisibility(View.GONE);
                }

                // Unlike onCreateView, this block also resets the engine-hours label. It sets the
                // countdown period to 10 s while ELD is active and 1 s otherwise, for adapters
                // created afterwards.
                if (getSetting("ELD", "false").equals("true")) {
                    if (blackBoxValues.tripEngineHours > 0) {
                        tripEngineHoursValTextView.setText(String.format("%.2f", blackBoxValues.tripEngineHours) + " H");
                        tripEngineHoursTextView.setText("Trip Engine Hours :");
                    } else if (blackBoxValues.totalEngineHours != 0 || blackBoxValues.engineHours != 0) {
                        double tempEngineHours = 0;
                        if (blackBoxValues.totalEngineHours == 0) {
                            tempEngineHours = blackBoxValues.engineHours;
                        } else {
                            tempEngineHours = blackBoxValues.totalEngineHours;
                        }
                        tripEngineHoursTextView.setText("Total Engine Hours :");
                        tripEngineHoursValTextView.setText(String.format("%.2f", tempEngineHours) + " H");
                    } else {
                        tripEngineHoursValTextView.setText(String.format("%.2f", blackBoxValues.tripEngineHours) + " H");
                        tripEngineHoursTextView.setText("Trip Engine Hours :");
                    }
                    viewHolderUpdateCountDownVal = 10000;
                } else {
                    viewHolderUpdateCountDownVal = 1000;
                }

                // The pair button shows only while ELD is off, but the check after it can hide it
                // again. Order matters: the running or serial-port rule must come last to win.
                if (getSetting("ELD", "false").equals("true")) {
                    view.findViewById(R.id.searchPair).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.searchPair).setVisibility(View.VISIBLE);
                }

                if (blackBoxValues.isRunning || appUtil.getSetting(context, "ConnectionType", "BLE")
                        .equals("Serial Port")) {
                    manageBluetoothBtn.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The field name passed in is stored as RequiredField when "Edit" is chosen. "Ignore" just
     * dismisses the dialog.
     */
    private void showAlert(String string) {
        CustomAlertDialog.Builder alertDialog = new CustomAlertDialog.Builder(getActivity());
        alertDialog.setTitle("Incomplete Information")
                .setMessage("Some of the information needed are missing in Driver info record.");
        alertDialog.setPositiveButton("Ignore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reads the driver record's attachments column. Each JSON key becomes a Field with
                // a length and content type. For example,
                // {"Photo":{"length":"2048","content_type":"image/png"}} yields Photo, 2048,
                // image/png, and a removable flag of "1". Only "Signature" gets "0".
                ArrayList<Field> data = getDefaultFieldsWithValue("IDDLDriverInformation", uuid);
                Cursor cursor = select("attachments", "'IDDLDriverInformation'",
                        "WHERE deleted != 1 AND uuid = '" + uuid
                                + "' ORDER BY created ASC LIMIT 1");
                ArrayList<Field> entriesFields = new ArrayList<Field>();
                ArrayList<String> info = new ArrayList<String>();
                // Moves to the first row before reading column 0; an empty result adds no
                // attachment fields.
                if (cursor.moveToFirst() && cursor.getString(0) != null && !cursor.getString(0).equals("")) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        try {
                            JSONObject json = new JSONObject(cursor.getString(0));
                            Iterator it = json.keys();
                            Field field = new Field();
                            while (it.hasNext()) {
                                field = new Field();
                                field.name = (String) it.next();
                                JSONObject file = new JSONObject(json.getString(field.name));
                                // A JSONException skips the rest of that row's keys. A non-numeric
                                // length throws NumberFormatException, which this catch does not
                                // handle.
                                field.filelength = Integer.parseInt(file.getString("length"));
                                field.contentType = file.getString("content_type");
                                if (field.name.equals("Signature")) {
                                    field.Removable = "0";
                                } else {
                                    field.Removable = "1";
                                }
                                entriesFields.add(field);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                setSetting("RequiredField", string);
                fieldListener.fieldBackClcik("IDDLDriverInformation", uuid,
                        data, entriesFields, info, "", "", "", "", "",
                        "", "", "", "edit");

            }
        });
        alertDialog.create().show();
    }

    /**
     * Restarts discovery only when a search was running and the activity is still alive. The same
     * HUD text is used as for a search started from a row button.
     */
    private void restoreProgress(Bundle savedInstanceState) {
        isSearching = savedInstanceState.getBoolean("Searching");
        if (isSearching && getActivity() != null && !getActivity().isFinishing()) {
            MWProgressHUD.showProgressHUD(getActivity(), "Searching Devices...");
            DiscoverBluetoothDevices discoverBluetoothDevices = DiscoverBluetoothDevices.getInstance(context);
            discoverBluetoothDevices.searchBluetoothDevices("");
        }
    }

    /**
     * Handles "fragmentupdater" broadcasts by their "key": "startDialog" and "closeDialog" show
     * the working HUD, "endDialog" and "close" dismiss it, and "connectionFailed" shows an alert.
     * Afterwards it reapplies the pair-button hiding rule.
     */
    private class WorkingDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String dialogValue = "";
            try {
                // A missing or null "key" leaves dialogValue as "", so none of the branches below
                // match.
                if (intent.getExtras() != null && intent.getExtras().get("key") != null) {
                    dialogValue = (String) intent.getExtras().get("key");
                }
                if (dialogValue.equals("startDialog")) {
                    MWProgressHUD.showProgressHUD(context, "Working...");
                } else if (dialogValue.equals("endDialog")) {
                    MWProgressHUD.dismiss();
                }

                if (dialogValue.equals("connectionFailed")) {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                    builder.setTitle("Failed").setMessage("Connection failed due to Invalid Bluetooth address");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    builder.create().show();
                    logger.info("    Connection failed due to Invalid Bluetooth address");

                }
                if (dialogValue.equals("closeDialog")) {
                    MWProgressHUD.showProgressHUD(context, "Working ...");
                }
                if (dialogValue.equals("close")) {
                    MWProgressHUD.dismiss();
                }

                if (blackBoxValues.isRunning || appUtil.getSetting(context, "ConnectionType", "BLE")
                        .equals("Serial Port")) {
                    manageBluetoothBtn.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
