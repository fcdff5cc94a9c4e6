/*
 * Lists nearby Bluetooth devices found by a shared scanner and lets the user pair or unpair
 * classic devices. It also links a device to a power-unit vehicle by matching the device name
 * against the vehicle's Black_Box_Serial. Found devices live in the maps of the BlackBoxValues
 * singleton, and a "BluetoothDiscovery" broadcast makes the list rebuild its rows from those maps.
 * A "NotifyDevicePaired" broadcast leads to a reset, restore or auto-initiate flow. The field
 * bdDevice is shared: the list tap, the scan's dismiss handler and isAutoInitiateELD write it, and
 * the paired receiver reads it. onAttach must run before onCreateView, and init must set
 * bluetoothAdapter before any button or scan runs.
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.DiscoverBluetoothDevices;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothPairFragment extends Fragment {
    /**
     * The device last tapped or matched. The paired receiver stops early while this is null, so no
     * flow starts and no tab opens until something sets it.
     */
    BluetoothDevice bdDevice = null;
    BluetoothAdapter bluetoothAdapter = null;
    ListItemClickedonPaired listItemClickedonPaired;
    ListView listViewPaired, listViewDetected;
    Button buttonSearch, buttonOn, buttonAllpair, buttonOff;
    RelativeLayout pairedLayout;
    TextView detectedNone;
    Context context;
    IDDLDbAdapter dbAdapter;
    private ButtonClicked clicked;
    ListItemClicked listItemClicked;
    BluetoothDiscoveryReceiver bluetoothDiscoveryReceiver;
    BluetoothPairedReceiver bluetoothPairedReceiver;
    ArrayList<BluetoothDevice> arrayListPairedBluetoothDevices;
    ArrayList<BluetoothDevice> arrayListBluetoothDevices = null;
    /**
     * Set to 1 only in onDestroy. A pair or unpair task that finishes later then skips dismissing
     * the progress HUD.
     */
    int isCancelled = 0;
    ApplicationUtil appUtil;
    DetectedDeviceListAdapter mDetectedDeviceListAdapter;
    DashBoardFragment.OnDashBoardClick entryClicked;
    Common.TabClick tabClick;
    View view = null;
    MoreFragment.MoreListener moreListener;
    ArrayList<String> arrayListpaired;
    private Toast toastDeviceFound;
    private Toast toastBluetoothAction;
    /**
     * 0 means pair and 1 means unpair. PairUnpairBackgroundTask reads it in both onPreExecute and
     * doInBackground, so it must be set before execute is called.
     */
    int flagPairUnpair = 0;
    /**
     * Filled from the fragment arguments. Bundle.getString returns null for a missing key, so
     * vehicleUuid and parentView can be null, and the code that reads them checks for that.
     */
    String vehicleUuid = "", vehicleVin = "", parentView = "";
    /**
     * After onCreateView this points at the singleton's bluetoothAllDeviceMap itself, not a copy,
     * so rows rebuilt from it show whatever the scanner has stored so far.
     */
    LinkedHashMap<String, IDDLBluetoothDevice> bluetoothDeviceMap;
    DiscoverBluetoothDevices discoverBluetoothDevices;
    /**
     * The reset and restore flags come from the arguments. The paired receiver checks reset first
     * and restore second, and uses each only when the device name has no known prefix.
     */
    private boolean isResetBlackBox = false;
    private boolean isResetWithECommand = false;
    private boolean isRestoreBlackBox = false;
    BlackBoxValues blackBoxValues;

    Logger logger;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The application context, not the activity, is kept for the settings, database and
            // scanner calls made from receivers and tasks.
            context = activity.getApplicationContext();
            // The host activity must implement all three listener interfaces. If a cast fails, the
            // exception is caught and every later assignment in this block is skipped, so
            // dbAdapter, appUtil and both receivers stay null.
            entryClicked = (DashBoardFragment.OnDashBoardClick) activity;
            tabClick = (Common.TabClick) activity;
            moreListener = (MoreFragment.MoreListener) activity;

            dbAdapter = IDDLDbAdapter.getInstance(context);
            appUtil = new ApplicationUtil(context);
            blackBoxValues = BlackBoxValues.INSTANCE;

            // The receivers are only created here. onStart registers them and onDestroy
            // unregisters them.
            bluetoothDiscoveryReceiver = new BluetoothDiscoveryReceiver();
            bluetoothPairedReceiver = new BluetoothPairedReceiver();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // discoverBluetoothDevices is assigned in onCreateView only after the adapter check
            // passes. A null value here throws, and the exception is caught and printed.
            discoverBluetoothDevices.stopSearchingDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bluetooth_pair, container, false);

        // Only layouts that contain the tab bar get the More tab highlighted.
        if (view.findViewById(R.id.MoreTab) != null)
            setTabBarStyle(view, view.findViewById(R.id.MoreTab));

        listViewDetected = (ListView) view.findViewById(R.id.listViewDetected);
        listViewPaired = (ListView) view.findViewById(R.id.listViewPaired);
        buttonSearch = (Button) view.findViewById(R.id.buttonSearch);
        buttonOn = (Button) view.findViewById(R.id.buttonOn);
        buttonAllpair = (Button) view.findViewById(R.id.buttonAllPair);
        buttonOff = (Button) view.findViewById(R.id.buttonOff);
        pairedLayout = (RelativeLayout) view.findViewById(R.id.pairedLayout);
        detectedNone = (TextView) view.findViewById(R.id.detectedNone);


        // Arguments are optional. A missing boolean key reads as false, so by default neither the
        // reset nor the restore flow runs.
        Bundle bundle = getArguments();
        if (bundle != null) {
            vehicleUuid = bundle.getString("VehicleUuid");
            vehicleVin = bundle.getString("VehicleVin");
            isResetBlackBox = bundle.getBoolean("ResetBlackBox");
            isResetWithECommand = bundle.getBoolean("ResetWithECommand");
            isRestoreBlackBox = bundle.getBoolean("RestoreBlackBox");
            parentView = bundle.getString("ParentView");
        }

        arrayListpaired = new ArrayList<>();
        // The named logger collects the black-box messages. It is created before init and before
        // any scan, and the receivers use it later.
        logger = LoggerFactory.getLogger("BB_LOGS");
        // init must run before the null check below, because it is what assigns bluetoothAdapter.
        init();

        // With no adapter the view is returned early, so the click listeners, list adapters and
        // discoverBluetoothDevices all stay null for the fragment's lifetime.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT)
                    .show();

            return view;
        }
        // enable() returns false only when the request cannot start. A true result means the radio
        // is still turning on in the background, so only an outright failure shows the long toast.
        if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.enable())
                Toast.makeText(getActivity().getApplicationContext(), "Turning ON Bluetooth Failed! Please Power Cycle your device to turn it ON.", Toast.LENGTH_LONG).show();
        }

        clicked = new ButtonClicked();
        arrayListPairedBluetoothDevices = new ArrayList<>();

        listItemClickedonPaired = new ListItemClickedonPaired();

        arrayListBluetoothDevices = new ArrayList<>();

        // The paired list uses the row layout with arrayListpaired as its data; that list is
        // created empty above.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.blackboxlistrow,
                android.R.id.text1, arrayListpaired);
        mDetectedDeviceListAdapter = new DetectedDeviceListAdapter();
        // The detected list gets its adapter here, but its click listener is attached in onStart,
        // once listItemClicked exists.
        listViewDetected.setAdapter(mDetectedDeviceListAdapter);
        listItemClicked = new ListItemClicked();
        mDetectedDeviceListAdapter.notifyDataSetChanged();

        listViewPaired.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The scanner is a shared instance, so devices it already found before this fragment
        // opened stay visible.
        discoverBluetoothDevices = DiscoverBluetoothDevices.getInstance(getActivity().getApplicationContext());

        bluetoothDeviceMap = blackBoxValues.bluetoothAllDeviceMap;

        // This label only decorates log lines here.
        String deviceType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";

        if (blackBoxValues.supportedDeviceList != null)
            logger.info("     Supported " + deviceType + " Device(s) : " + blackBoxValues.supportedDeviceList.size());

        // A scan starts automatically only when either shared map is empty, so reopening the
        // screen after a scan reuses the devices already found. The "Serial Port" connection type
        // never scans, and an unset connection type defaults to "BLE".
        if (blackBoxValues.bluetoothAllDeviceMap.size() == 0 || blackBoxValues.bluetoothFilteredDeviceMap.size() == 0) {
            if (!appUtil.getSetting(context, "ConnectionType", "BLE").equals("Serial Port")) {
                startSearching();
            }
        }

        return view;
    }

    /**
     * Highlights one tab of the tab bar and resets the others. Each tab is handled only when it
     * exists in the given view, so layouts without some tabs are fine.
     */
    private void setTabBarStyle(View phonemainView, View subtab) {
        subtab.setBackgroundColor(getResources().getColor(R.color.TabBarButtonHightlightColor));

        // The selected tab's icon is tinted with SelectedImageColor in MULTIPLY mode and its title
        // gets SelectedTextColor.
        if (subtab.getId() == R.id.logmenu) {
            ((ImageView) phonemainView.findViewById(R.id.logimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.log_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (subtab.getId() == R.id.inspectiontab) {
            ((ImageView) phonemainView.findViewById(R.id.inspecimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.ins_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (subtab.getId() == R.id.EquipmentTab) {
            ((ImageView) phonemainView.findViewById(R.id.eqpimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.eqp_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (subtab.getId() == R.id.ReportsTab) {
            ((ImageView) phonemainView.findViewById(R.id.reportimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.report_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (subtab.getId() == R.id.MoreTab) {
            ((ImageView) phonemainView.findViewById(R.id.moreimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.more_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
        }


        // Every other tab in the layout gets a transparent background, the same fixed tint on its
        // icon and the normal TabsTitleColor title.
        if (phonemainView.findViewById(R.id.logmenu) != null && subtab.getId() != R.id.logmenu) {
            phonemainView.findViewById(R.id.logmenu).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) phonemainView.findViewById(R.id.logimg)).getDrawable().setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.log_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }
        if (phonemainView.findViewById(R.id.inspectiontab) != null && subtab.getId() != R.id.inspectiontab) {
            phonemainView.findViewById(R.id.inspectiontab).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) phonemainView.findViewById(R.id.inspecimg)).getDrawable().setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.ins_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }
        if (phonemainView.findViewById(R.id.EquipmentTab) != null && subtab.getId() != R.id.EquipmentTab) {
            phonemainView.findViewById(R.id.EquipmentTab).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) phonemainView.findViewById(R.id.eqpimg)).getDrawable().setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.eqp_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }
        if (phonemainView.findViewById(R.id.ReportsTab) != null && subtab.getId() != R.id.ReportsTab) {
            phonemainView.findViewById(R.id.ReportsTab).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) phonemainView.findViewById(R.id.reportimg)).getDrawable().setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.report_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }
        if (phonemainView.findViewById(R.id.MoreTab) != null && subtab.getId() != R.id.MoreTab) {
            phonemainView.findViewById(R.id.MoreTab).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) phonemainView.findViewById(R.id.moreimg)).getDrawable().setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) phonemainView.findViewById(R.id.more_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the fragment as gone before any pending task's onPostExecute can run.
        isCancelled = 1;
        MWProgressHUD.dismiss();

        try {
            discoverBluetoothDevices.stopSearchingDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unregistering a receiver that was never registered throws IllegalArgumentException, for
        // example when onStart never ran. Each call has its own try block, so a failure in one
        // does not skip the next.
        try {
            getActivity().unregisterReceiver(bluetoothDiscoveryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getActivity().unregisterReceiver(bluetoothPairedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pending toasts are cancelled so none outlives the screen.
        try {
            if (toastDeviceFound != null)
                toastDeviceFound.cancel();
            if (toastBluetoothAction != null)
                toastBluetoothAction.cancel();
        } catch (Exception e) {

        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached here and not in onCreateView, so they are set each time the
        // fragment becomes visible.
        buttonOn.setOnClickListener(clicked);
        buttonSearch.setOnClickListener(clicked);
        buttonAllpair.setOnClickListener(clicked);
        buttonOff.setOnClickListener(clicked);
        listViewDetected.setOnItemClickListener(listItemClicked);

        // These are the app's own action strings. The discovery receiver rebuilds rows from the
        // scanner's map, and the paired receiver starts the linking flow.
        registerAppReceiver(bluetoothDiscoveryReceiver, new IntentFilter("BluetoothDiscovery"));
        registerAppReceiver(bluetoothPairedReceiver, new IntentFilter("NotifyDevicePaired"));
    }

    /**
     * From API 33 (TIRAMISU) a receiver needs an export flag. RECEIVER_NOT_EXPORTED means only
     * broadcasts from inside the app are delivered; older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            if (toastDeviceFound != null)
                toastDeviceFound.cancel();
            if (toastBluetoothAction != null)
                toastBluetoothAction.cancel();
        } catch (Exception e) {

        }

    }

    /**
     * Calls the device's removeBond method through reflection. Its boolean result is ignored, any
     * failure is only printed, and the call returns before the bond is actually removed.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls createBond through reflection the same way. Bonding then goes on in the background, so
     * the bond state read right after this call may still be BONDING.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the detected list before pausing and cancels toasts so they do not show over other
     * screens.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (mDetectedDeviceListAdapter != null)
                mDetectedDeviceListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (toastDeviceFound != null)
                toastDeviceFound.cancel();
            if (toastBluetoothAction != null)
                toastBluetoothAction.cancel();
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the detected rows from the shared map on return, since the scanner may have added
     * devices while the screen was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (mDetectedDeviceListAdapter != null)
                mDetectedDeviceListAdapter.notifyDataSetChanged();

            // bluetoothDeviceMap is null when onCreateView returned early; the exception that
            // follows is caught below.
            if (bluetoothDeviceMap.size() > 0) {

                mDetectedDeviceListAdapter.clear();
                for (IDDLBluetoothDevice iddlBluetoothDevice : bluetoothDeviceMap.values()) {
                    BluetoothDevice device = iddlBluetoothDevice.getBluetoothDevice();

                    // Devices whose name is null, empty or the literal text "null" are left out,
                    // the same filter the discovery receiver uses.
                    if (device.getName() != null &&
                            !device.getName().equals("") && !device.getName().equalsIgnoreCase("null")) {
                        mDetectedDeviceListAdapter.addDevice(device.getName()
                                + "\n" + device.getAddress(), iddlBluetoothDevice.getState(), iddlBluetoothDevice.isBLE());
                    }
                }
                mDetectedDeviceListAdapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new task, so pressing Search twice queues two scans.
     */
    private void startSearching() {
        new StartBluetoothScan().execute("");
    }

    /**
     * onPreExecute runs on the UI thread and shows the HUD whose dismiss handler does the
     * auto-connect. doInBackground runs the scan, and the discovery receiver dismisses the HUD
     * when the scanner reports "Finish", which fires that handler.
     */
    private class StartBluetoothScan extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing here means the dismiss handler's size check only sees entries added after
            // the search began.
            blackBoxValues.bluetoothFilteredDeviceMap.clear();

            MWProgressHUD.showProgressHUD(getActivity(), "Searching for Devices...", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        LogUtil.i("     In onDismiss method...");
                        LogUtil.i("     Connection Type = " + appUtil.getSetting(context, "ConnectionType", ""));
                        // The setting key is used exactly as written, "OWNER " with a trailing
                        // space. Auto-connect is tried only when exactly one vehicle is counted as
                        // assigned.
                        int assignedVehicles = appUtil.getNumberOfAssignedVehicle(appUtil.getSetting(context, "OWNER ", ""));
                        LogUtil.i("     Number of assigned vehicles = " + assignedVehicles);
                        LogUtil.i("     isRunning = " + blackBoxValues.isRunning);

                        if (assignedVehicles == 1) {
                            // Skips the whole match when a black box service is already marked as
                            // running.
                            if (!blackBoxValues.isRunning) {
                                boolean isInitiate = false;
                                String compareName = "";
                                String eldUuid = "";
                                String vinToLock = "";
                                String vehicleName = "";
                                String vehicleLicense = "";
                                String deviceType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";

                                LogUtil.i("     FilteredDeviceMap Size = " + blackBoxValues.bluetoothFilteredDeviceMap.size());

                                // An empty filtered map leaves isInitiate false, so nothing is
                                // started.
                                if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                                    if (appUtil.checkTableExists("Vehicle")) {
                                        // Loads non-deleted vehicles whose Type is not in the
                                        // non-power-unit list that appUtil builds into the SQL
                                        // text.
                                        String query = "SELECT * FROM Vehicle WHERE deleted != 1 AND Type NOT IN (" + appUtil.getNonPowerUnitsAsString(null) + ")";

                                        Cursor cursor = dbAdapter.rawQuery(query, null);
                                        // moveToFirst on an empty cursor returns false, and the
                                        // getCount check keeps the loop from running in that case.
                                        cursor.moveToFirst();

                                        if (cursor.getCount() > 0) {
                                            while (!cursor.isAfterLast()) {
                                                // A row qualifies when its owner differs from the
                                                // current owner setting and its MWEditAccess text
                                                // contains that setting. Each qualifying row with a
                                                // non-null Black_Box_Serial overwrites the locals,
                                                // so the last such row wins.
                                                if (!(appUtil.getSetting(context, "OWNER ", "").equals(cursor.getString(cursor.getColumnIndex("owner"))))
                                                        && cursor.getString(cursor.getColumnIndex("MWEditAccess")).contains(appUtil.getSetting(context, "OWNER ", ""))) {
                                                    // getColumnIndex returns -1 for a missing column;
                                                    // that test guards the later reads.
                                                    if (cursor.getColumnIndex("Black_Box_Serial") != -1 && !cursor.isNull(cursor.getColumnIndex("Black_Box_Serial"))) {
                                                        compareName = cursor.getString(cursor.getColumnIndex("Black_Box_Serial"));
                                                        eldUuid = cursor.getString(cursor.getColumnIndex("uuid"));
                                                        vinToLock = cursor.getString(cursor.getColumnIndex("VIN"));
                                                        vehicleName = cursor.getString(cursor.getColumnIndex("Name"));
                                                        vehicleLicense = cursor.getString(cursor.getColumnIndex("License_Plates"));
                                                    }
                                                }
                                                cursor.moveToNext();
                                            }
                                        }
                                        if (cursor != null)
                                            cursor.close();

                                        LogUtil.i("     Vehicle " + deviceType + " ID = " + compareName);

                                        // Compares each filtered device's name with the vehicle's
                                        // serial.
                                        for (IDDLBluetoothDevice iddlBluetoothDevice : blackBoxValues.bluetoothFilteredDeviceMap.values()) {
                                            BluetoothDevice device = iddlBluetoothDevice.getBluetoothDevice();
                                            // A null device name becomes an empty string, so
                                            // equalsIgnoreCase never sees null.
                                            String compareWith = device.getName() == null ? "" : device.getName();

                                            LogUtil.i("     Device Name = " + device.getName());
                                            LogUtil.i("     Device isBLE = " + iddlBluetoothDevice.isBLE());
                                            LogUtil.i("     Device State = " + iddlBluetoothDevice.getState());

                                            // A BLE device may match whatever its bond state. A
                                            // classic device must also have state "BONDED". The
                                            // name must equal the serial ignoring case; for
                                            // example, a serial "abc1" matches a device named
                                            // "ABC1". The first match wins, and its vehicle uuid,
                                            // VIN and serial are stored as BBUuid, VINTOLOCK and
                                            // ELD_ID.
                                            if ((iddlBluetoothDevice.isBLE() || (!iddlBluetoothDevice.isBLE() && iddlBluetoothDevice.getState().equals("BONDED"))) &&
                                                    (compareWith.equalsIgnoreCase(compareName))) {
                                                isInitiate = true;
                                                bdDevice = device;
                                                LogUtil.i("     Vehicle Uuid = " + eldUuid);
                                                LogUtil.i("     Vehicle VIN = " + vinToLock);

                                                appUtil.setSetting(context, "BBUuid", eldUuid);
                                                appUtil.setSetting(context, "VINTOLOCK", vinToLock);
                                                appUtil.setSetting(context, "ELD_ID", compareName);

                                                break;
                                            }
                                        }
                                    }
                                }

                                LogUtil.i("     Initiate " + deviceType + " = " + isInitiate);

                                // On a match, connect is set to "Yes". LookUpAndAssignVehicle then
                                // gets eleven strings in a fixed order: source, vehicle name,
                                // plates, VIN, URL, password, user, uuid, device name, activity
                                // setting and "false". After that the ELD tab opens.
                                if (isInitiate) {
                                    String email = appUtil.getSetting(context, "Subscriptionsource", "");
                                    String sourceUrl = appUtil.getSetting(context, "SOURCE", "");
                                    String password = appUtil.getSetting(context, "PASSWORD", "");
                                    String userName = appUtil.getSetting(context, "username", "");

                                    appUtil.setSetting(context, "connect", "Yes");

                                    LogUtil.i("     vinToLock = " + vinToLock);
                                    LogUtil.i("     Device Name = " + bdDevice.getName());
                                    LogUtil.i("     Uuid = " + eldUuid);

                                    new LookUpAndAssignVehicle(getActivity().getApplicationContext(),
                                            getActivity(), "InitiateELDWithVehicle", false)
                                            .execute(email, vehicleName, vehicleLicense, vinToLock, sourceUrl, password, userName,
                                                    eldUuid, bdDevice.getName(), appUtil.getSetting(context, "activity", ""), "false");

                                    moreListener.openELDTab(null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Old rows are cleared before scanning so the list only fills from broadcasts sent
            // during this scan.
            arrayListBluetoothDevices.clear();
            mDetectedDeviceListAdapter.clear();
            mDetectedDeviceListAdapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... params) {

            // The connection type is checked again here because the Search button reaches this
            // task without the check made in onCreateView.
            if (!appUtil.getSetting(context, "ConnectionType", "BLE").equals("Serial Port")) {
                // Runs off the UI thread. Results come back only through the "BluetoothDiscovery"
                // broadcast, not through the return value, which is always null.
                discoverBluetoothDevices.searchBluetoothDevices("Scan");
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * enable() only starts turning the radio on, so the log line means the request was made, not
     * that Bluetooth is on yet.
     */
    private void onBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            Log.i("Log", "Bluetooth is Enabled");
        }
    }

    /**
     * disable() likewise only starts turning the radio off.
     */
    private void offBluetooth() {
        if (bluetoothAdapter.isEnabled()) {

            bluetoothAdapter.disable();
        }
    }

    private void makeDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks the system to make this phone discoverable for 300 seconds; the system shows its
        // own prompt first.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivity(discoverableIntent);
        Log.i("Log", "Discoverable ");
    }

    /**
     * Rows are stored as "name\naddress,state,isBle". The device whose name, newline, address and
     * a comma begin the row is returned; for example, row "Dev1\nAA:BB,NOT BONDED,true" matches a
     * device named Dev1 with address AA:BB. If no device matches, for example because the map
     * changed after the rows were built, null is returned.
     */
    private IDDLBluetoothDevice deviceForRow(int position) {
        String row = (String) mDetectedDeviceListAdapter.getItem(position);
        for (IDDLBluetoothDevice iddlBluetoothDevice : bluetoothDeviceMap.values()) {
            BluetoothDevice device = iddlBluetoothDevice.getBluetoothDevice();
            if (device != null && row.startsWith(device.getName() + "\n" + device.getAddress() + ","))
                return iddlBluetoothDevice;
        }
        return null;
    }

    /**
     * Only classic (non-BLE) rows open a dialog; tapping a BLE row does nothing. A bonded device
     * offers Unpair and any other state offers Pair.
     */
    class ListItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                // The clicked row is matched back to the device map by name and address, since the
                // adapter skips unnamed devices and drops duplicate rows.
                IDDLBluetoothDevice iddlBluetoothDevice = deviceForRow(position);
                bdDevice = iddlBluetoothDevice.getBluetoothDevice();

                Log.i("Log", "The device : " + bdDevice.toString());

                // The bond state is read from the live device, not from the row text, so it is
                // current even if the row is stale.
                if (bdDevice != null && !iddlBluetoothDevice.isBLE()) {
                    if (bdDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        builder.setTitle("This device is already paired!")
                                .setMessage("Do you want to unpair ?");

                        builder.setPositiveButton("UNPAIR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The flag is set before execute because the task reads it when it
                                // starts.
                                flagPairUnpair = 1;
                                // bdDevice is read when the button is pressed, so a tap on another
                                // row while the dialog is open would change the target.
                                new PairUnpairBackgroundTask().execute(bdDevice);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        builder.setTitle("This device is not paired!")
                                .setMessage("Do you want to pair ?");

                        builder.setPositiveButton("PAIR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // 0 selects pairDevice in the background task.
                                flagPairUnpair = 0;
                                new PairUnpairBackgroundTask().execute(bdDevice);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Taps on paired rows only stop any ongoing classic discovery.
     */
    class ListItemClickedonPaired implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Handles all four buttons by view id. A missing adapter stops every action with a toast.
     */
    class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (bluetoothAdapter == null) {
                Toast.makeText(getActivity(), "No support bluetooth",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (v.getId() == R.id.buttonOn) {
                onBluetooth();
            } else if (v.getId() == R.id.buttonSearch) {
                startSearching();
            } else if (v.getId() == R.id.buttonAllPair) {
                // Rebuilds the detected rows from every device in the map without the name filter,
                // so devices with no name appear too. addDevice still drops rows that are exactly
                // the same.
                arrayListBluetoothDevices.clear();
                mDetectedDeviceListAdapter.clear();

                for (IDDLBluetoothDevice iddlBluetoothDevice : bluetoothDeviceMap.values()) {
                    if (!arrayListBluetoothDevices.contains(iddlBluetoothDevice)) {
                        BluetoothDevice device = iddlBluetoothDevice.getBluetoothDevice();
                        mDetectedDeviceListAdapter.addDevice(device.getName()
                                + "\n" + device.getAddress(), iddlBluetoothDevice.getState(), iddlBluetoothDevice.isBLE());
                        mDetectedDeviceListAdapter.notifyDataSetChanged();
                    }
                }

            } else if (v.getId() == R.id.buttonOff) {
                // Turns Bluetooth off only if it is on; the change happens in the background.
                offBluetooth();
            }
        }

    }

    /**
     * Each scanner broadcast re-reads the shared map and rebuilds all named rows, so the list
     * always matches the map rather than adding rows one by one.
     */
    public class BluetoothDiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The map is assigned again here, so the list follows the singleton even if
            // bluetoothDeviceMap was still null.
            bluetoothDeviceMap = blackBoxValues.bluetoothAllDeviceMap;

            if (bluetoothDeviceMap.size() > 0) {
                mDetectedDeviceListAdapter.clear();
                for (IDDLBluetoothDevice iddlBluetoothDevice : bluetoothDeviceMap.values()) {
                    BluetoothDevice device = iddlBluetoothDevice.getBluetoothDevice();

                    if (device != null && device.getName() != null &&
                            !device.getName().equals("") && !device.getName().equalsIgnoreCase("null")) {
                        mDetectedDeviceListAdapter.addDevice(device.getName()
                                + "\n" + device.getAddress(), iddlBluetoothDevice.getState(), iddlBluetoothDevice.isBLE());
                        mDetectedDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            }

            // The intent must carry a "State" extra or this throws. Only the value "Finish" ends
            // the search and dismisses the HUD, which then runs the scan task's dismiss handler.
            Object state = intent.getExtras().get("State");
            if (state.equals("Finish")) {

                MWProgressHUD.dismiss();
            }
        }
    }

    /**
     * Reads the paired device's name and address from the broadcast, but decides the flow from the
     * name of bdDevice. A name with a known prefix, or the absence of both flags, leads to
     * isAutoInitiateELD. After that it opens the ELD tab when parentView is "ELDTab", and the
     * equipment list otherwise.
     */
    public class BluetoothPairedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String deviceName = (String) intent.getExtras().get("DeviceName");
            String deviceAddress = (String) intent.getExtras().get("DeviceAddress");

            if (bluetoothAdapter != null) {
                System.out.println("Reset Black Box Flag >>>>>" + isResetBlackBox);
                logger.info("     Reset Black Box Flag >>>>>" + isResetBlackBox);

                String deviceType = "";
                logger.info("     Device = " + bdDevice);

                // Returning here also skips the tab navigation at the end.
                if (bdDevice == null)
                    return;

                // The four name prefixes each map to a type label. The label is only compared with
                // "" below, so any known prefix sends control to isAutoInitiateELD.
                if (bdDevice.getName() != null && (bdDevice.getName().startsWith("2401") || bdDevice.getName().startsWith("2402")))
                    deviceType = "Sinocastel";
                else if (bdDevice.getName() != null && bdDevice.getName().startsWith("LMU"))
                    deviceType = "CalAMP";
                else if (bdDevice.getName() != null && bdDevice.getName().startsWith("Viecar"))
                    deviceType = "ELM";
                else if (bdDevice.getName() != null && bdDevice.getName().startsWith("5001"))
                    deviceType = "ULBotech";

                // The reset flow runs only when no service is marked running. isRunning is set
                // right after the service is built, so a second broadcast does not start another
                // one.
                if (isResetBlackBox && deviceType.equals("")) {
                    if (!blackBoxValues.isRunning) {
                        logger.info("     Connecting Address (Reset BlackBox)-----" + bdDevice.getAddress());

                        Intent serviceIntent = new Intent();
                        // Unlike the bootloader-only intents in isAutoInitiateELD, this one
                        // carries the real address from the broadcast.
                        serviceIntent.putExtra("deviceAddr", deviceAddress);
                        serviceIntent.putExtra("EquipmentName", "");
                        serviceIntent.putExtra("ResetBlackBox", true);
                        serviceIntent.putExtra("ResetWithECommand", isResetWithECommand);

                        try {
                            blackBoxValues.setBbInteractionService(new BBInteractionService(getActivity(), serviceIntent));
                            blackBoxValues.isRunning = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (isRestoreBlackBox && deviceType.equals("")) {
                    // The restore flow opens the confirmation activity with odometer "0" and type
                    // RestoreBootLoader. FLAG_ACTIVITY_NEW_TASK starts it in a new task.
                    Intent serviceIntent = new Intent(getActivity(), BBDialogActivity.class);
                    serviceIntent.putExtra("Odometer", "0");
                    serviceIntent.putExtra("ConfirmType", "RestoreBootLoader");
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(serviceIntent);
                } else {
                    isAutoInitiateELD(deviceName, deviceAddress);
                }
            }

            if (parentView != null && parentView.equals("ELDTab"))
                moreListener.openELDTab(null);
            else
                tabClick.getEquipments(view);

        }
    }

    /**
     * Shows a HUD labelled by flagPairUnpair, calls pair or unpair off the UI thread, then keeps
     * the HUD up for a fixed time. The result of the bond change is not checked.
     */
    private class PairUnpairBackgroundTask extends AsyncTask<BluetoothDevice, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (flagPairUnpair == 0)
                MWProgressHUD.showProgressHUD(getActivity(), "Pairing Device ...");
            else
                MWProgressHUD.showProgressHUD(getActivity(), "UnPairing Device ...");

        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the dismiss once onDestroy has run, since the HUD was already dismissed there.
            if (isCancelled == 0)
                MWProgressHUD.dismiss();

        }

        @Override
        protected Void doInBackground(BluetoothDevice... params) {
            try {

                if (flagPairUnpair == 0)
                    pairDevice(params[0]);
                else
                    unpairDevice(params[0]);

                // The 2000 ms sleep keeps the HUD visible about two seconds, whether or not
                // bonding has finished by then.
                Thread.sleep(2000);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Counts qualifying vehicles with the same owner and MWEditAccess rule as the scan handler,
     * then picks one of three paths. If the arguments named a vehicle, it is bound directly. If
     * exactly one vehicle qualifies, its serial is matched against the filtered devices.
     * Otherwise, or when nothing matches, a bootloader-only service may start. It returns true
     * only when the one-vehicle path finds a name match; every other path returns false.
     */
    public boolean isAutoInitiateELD(String deviceName, String deviceAddress) {
        String compareName = "";
        String eldUuid = "";
        String vinToLock = "";
        String vehicleName = "";
        String vehicleLicense = "";
        String deviceType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";

        if (appUtil.checkTableExists("Vehicle")) {
            String query = "SELECT * FROM Vehicle WHERE deleted != 1 AND Type NOT IN (" + appUtil.getNonPowerUnitsAsString(null) + ")";

            Cursor cursor = dbAdapter.rawQuery(query, null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                int count = 0;
                while (!cursor.isAfterLast()) {
                    if (!(appUtil.getSetting(context, "OWNER ", "").equals(cursor.getString(cursor.getColumnIndex("owner")))) &&
                            cursor.getString(cursor.getColumnIndex("MWEditAccess")).contains(appUtil.getSetting(context, "OWNER ", ""))) {
                        // Every qualifying row is counted, including rows with no serial, so count
                        // can be 1 while compareName stays empty.
                        count = count + 1;
                        if (cursor.getColumnIndex("Black_Box_Serial") != -1 && !cursor.isNull(cursor.getColumnIndex("Black_Box_Serial"))) {
                            compareName = cursor.getString(cursor.getColumnIndex("Black_Box_Serial"));
                            eldUuid = cursor.getString(cursor.getColumnIndex("uuid"));
                            vinToLock = cursor.getString(cursor.getColumnIndex("VIN"));
                            vehicleName = cursor.getString(cursor.getColumnIndex("Name"));
                            vehicleLicense = cursor.getString(cursor.getColumnIndex("License_Plates"));
                        }
                    }
                    cursor.moveToNext();
                }
                // The cursor is closed here only when it had rows.
                cursor.close();

                System.out.println("Total Vehicles already assigned----" + count);
                System.out.println("BBS# is----" + compareName + ", BlackBox Device is-----" + deviceName);

                // A vehicle uuid from the arguments takes priority over matching by name.
                if (vehicleUuid != null && !vehicleUuid.equals("")) {
                    String compareWith = "";
                    String compareName1 = "";
                    String local = "";

                    // This query binds the uuid as a parameter. If several rows share the uuid,
                    // the last one wins; compareWith and local both receive the VIN.
                    query = "SELECT Name, License_Plates, VIN FROM Vehicle WHERE deleted != 1 AND uuid = ?";

                    cursor = dbAdapter.rawQuery(query, new String[]{vehicleUuid});
                    cursor.moveToFirst();

                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            compareName1 = cursor.getString(cursor.getColumnIndex("Name"));
                            compareWith = cursor.getString(cursor.getColumnIndex("VIN"));
                            local = cursor.getString(cursor.getColumnIndex("VIN"));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                    // The broadcast's device name is written as that vehicle's ELD id before the
                    // service starts, so the binding is stored even if the connection later fails.
                    appUtil.updateVehicleELD_ID(vehicleUuid, deviceName);
                    // Starts the service with the broadcast's name and address and the vehicle's
                    // name and VIN.
                    new BlackBoxHelper(getActivity()).startBlackBoxService(getActivity(), deviceName, deviceAddress, compareName1, compareWith, local);
                    appUtil.setSetting(context, "BBUuid", vehicleUuid);
                    appUtil.setSetting(context, "VINTOLOCK", local);
                    // ELD_ID is set from the device name just written to the vehicle.
                    appUtil.setSetting(context, "ELD_ID", deviceName);
                } else {
                    // Exactly one assigned vehicle allows matching by serial.
                    if (count == 1) {
                        boolean manuFName = false;

                        String deviceTypeBased = "";

                        if (blackBoxValues.bluetoothFilteredDeviceMap.size() > 0 && blackBoxValues.bluetoothFilteredDeviceMap.size() > 0) {
                            // bdDevice ends up as the matching device, or the last one checked
                            for (IDDLBluetoothDevice iddlBluetoothDevice : blackBoxValues.bluetoothFilteredDeviceMap.values()) {
                                BluetoothDevice device = iddlBluetoothDevice.getBluetoothDevice();
                                String compareWith = device.getName() == null ? "" : device.getName();
                                bdDevice = device;

                                // A match stops the loop with bdDevice set to the matching device.
                                // With no match, bdDevice is the last device iterated, and that
                                // device's name decides the prefix check below.
                                if (compareWith.equalsIgnoreCase(compareName)) {
                                    manuFName = true;
                                    break;
                                }
                            }

                                // The prefix label found here only decides whether the bootloader
                                // path below may run.
                                if (bdDevice != null && bdDevice.getName() != null && (bdDevice.getName().startsWith("2401") || bdDevice.getName().startsWith("2402"))) {
                                    deviceTypeBased = "Sinocastel";
                                } else if (bdDevice != null && bdDevice.getName() != null && bdDevice.getName().startsWith("LMU")) {
                                    deviceTypeBased = "CalAMP";
                                } else if (bdDevice != null && bdDevice.getName() != null && bdDevice.getName().startsWith("Viecar")) {
                                    deviceTypeBased = "ELM";
                                } else if (bdDevice != null && bdDevice.getName() != null && bdDevice.getName().startsWith("5001")) {
                                    deviceTypeBased = "ULBotech";
                                }

                            // Settings are stored only when the names matched.
                            if (manuFName) {
                                appUtil.setSetting(context, "BBUuid", eldUuid);
                                appUtil.setSetting(context, "VINTOLOCK", vinToLock);
                                appUtil.setSetting(context, "ELD_ID", compareName);
                            }
                        }

                        // The service gets the broadcast's name and address, with the vehicle
                        // details from the single qualifying row.
                        if (manuFName) {
                            logger.info("     " + deviceType + " Plug-In BlueTooth name is matching with Power Unit " + deviceType + " ID....");
                            logger.info("     Connecting Address (Auto Initiate Process)-----" + bdDevice.getAddress());

                            new BlackBoxHelper(getActivity())
                                    .startBlackBoxService(getActivity(), deviceName, deviceAddress, vehicleName, vehicleLicense, vinToLock);
                            return manuFName;
                        } else if (deviceTypeBased.equals("") && !blackBoxValues.isRunning) {
                            logger.info("     " + deviceType + " Plug-In BlueTooth name is not matching with Power Unit " + deviceType + " ID....");
                            logger.info("     Connecting Address (Run BootLoader Process)-----" + bdDevice.getAddress());

                            Intent serviceIntent = new Intent();
                            serviceIntent.putExtra("deviceAddr", "");
                            serviceIntent.putExtra("EquipmentName", "");
                            serviceIntent.putExtra("BootLoaderOnly", true);

                            try {
                                blackBoxValues.setBbInteractionService(new BBInteractionService(getActivity(), serviceIntent));
                                blackBoxValues.isRunning = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return manuFName;
                        } else {
                            return manuFName;
                        }
                    } else {
                        // With zero or several qualifying vehicles, no name match is tried. Only
                        // the prefix of bdDevice, as the receiver left it, decides whether the
                        // bootloader-only service starts.
                        String deviceNameWithout = bdDevice.getName() == null ? "" : bdDevice.getName();

                        if (!deviceNameWithout.startsWith("2401") && !deviceNameWithout.startsWith("2402") &&
                                !deviceNameWithout.startsWith("LMU") &&
                                !deviceNameWithout.startsWith("Viecar") &&
                                !deviceNameWithout.startsWith("5001") &&
                                !blackBoxValues.isRunning) {
                            logger.info("     " + deviceType + " Plug-In BlueTooth name is not matching with Power Unit " + deviceType + " ID....");
                            logger.info("     Connecting Address (Run BootLoader Process)-----" + bdDevice.getAddress());

                            Intent serviceIntent = new Intent();
                            serviceIntent.putExtra("deviceAddr", "");
                            serviceIntent.putExtra("EquipmentName", "");
                            serviceIntent.putExtra("BootLoaderOnly", true);

                            try {
                                blackBoxValues.setBbInteractionService(new BBInteractionService(getActivity(), serviceIntent));
                                blackBoxValues.isRunning = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Also reached when the Vehicle table does not exist or has no rows.
        return false;
    }


    /**
     * ViewHolder for list renders.
     * @description ViewHolder pattern consists of storing a reference to the views
     * inside the view's tag, so they can be quickly accessed without the need of a
     * call to findViewById()
     */
    static class ViewHolder {
        /**
         * Holds the two text views of one row so a recycled view skips findViewById.
         */
        TextView deviceName;
        TextView pairStatus;
    }

    /**
     * Keeps each row as one string, "name\naddress,state,isBle", for example
     * "Dev1\nAA:BB,BONDED,false". getView splits that string again. Duplicates are spotted by
     * comparing the whole string, so the same device with a new state becomes a separate row
     * unless clear runs first.
     */
    private class DetectedDeviceListAdapter extends BaseAdapter {
        private ArrayList<String> mLeDevices;
        private LayoutInflater mInflator;

        public DetectedDeviceListAdapter() {
            super();

            mLeDevices = new ArrayList<>();
            mInflator = getActivity().getLayoutInflater();
        }

        public void addDevice(String device, String state, boolean isBle) {
            // Two devices count as duplicates only if name, address, state and BLE flag are all
            // equal.
            String value = device + "," + state + "," +  isBle;
            if (!mLeDevices.contains(value))
                mLeDevices.add(value);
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
            // The position is used as the id, so ids are not stable when rows are rebuilt.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // A view is inflated only when none is given for recycling; otherwise the holder
                // stored in its tag is reused.
                view = mInflator.inflate(R.layout.blackboxlistrow, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(R.id.text1);
                viewHolder.pairStatus = (TextView) view.findViewById(R.id.text2);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The split gives name-with-address, state and BLE flag. A row with no comma fails the
            // length check and keeps whatever text the recycled view had.
            String[] value = mLeDevices.get(i).split(",");
            if (value.length > 1) {
                String deviceName = value[0];
                String pairStatus = value[1];
                boolean isBle = Boolean.valueOf(value[2]);

                viewHolder.deviceName.setText(deviceName);
                viewHolder.pairStatus.setText(pairStatus);

                // Bond states are mapped to labels and colors: BONDED becomes green "Paired", NOT
                // BONDED becomes red "Not Paired" and BONDING becomes yellow "Pairing". Any other
                // state is shown as it is.
                if (pairStatus.equals("BONDED")) {
                    viewHolder.pairStatus.setText("Paired");
                    viewHolder.pairStatus.setTextColor(Color.parseColor("#00ff00"));
                } else if (pairStatus.equals("NOT BONDED")) {
                    viewHolder.pairStatus.setText("Not Paired");
                    viewHolder.pairStatus.setTextColor(Color.parseColor("#ff0000"));
                } else if (pairStatus.equals("BONDING")) {
                    viewHolder.pairStatus.setText("Pairing");
                    viewHolder.pairStatus.setTextColor(Color.parseColor("#FFE920"));
                }
                
                // For BLE devices the first four characters of the name line, or fewer if it is
                // shorter, are looked up in the supported list. "Dev1XYZ\nAA:BB" gives "Dev1", and
                // "AB\nCD" gives "AB\nC". A hit shows the green ELD or AOBRD label and a miss
                // shows red "Not Bonded", replacing the state label.
                if (isBle) {
                    String deviceType = appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD";
                    String nameController = deviceName.substring(0, deviceName.length() <= 4 ? deviceName.length() : 4);

                    if (blackBoxValues.supportedDeviceList != null &&
                            appUtil.listContainsString(blackBoxValues.supportedDeviceList, nameController)) {
                        viewHolder.pairStatus.setText(deviceType);
                        viewHolder.pairStatus.setTextColor(Color.parseColor("#00ff00"));
                    } else {
                        viewHolder.pairStatus.setText("Not Bonded");
                        viewHolder.pairStatus.setTextColor(Color.parseColor("#ff0000"));
                    }
                } else {
                    // Classic rows use the same four-character prefix lookup, but only when the
                    // state is BONDED.
                    String nameController = deviceName.substring(0, deviceName.length() <= 4 ? deviceName.length() : 4);

                    if (pairStatus.equals("BONDED") && blackBoxValues.supportedDeviceList != null &&
                            appUtil.listContainsString(blackBoxValues.supportedDeviceList, nameController)) {
                        viewHolder.pairStatus.setText("Not Bonded");
                        viewHolder.pairStatus.setTextColor(Color.parseColor("#ff0000"));
                    }
                }
            }
            return view;
        }

    }

    /**
     * From API 18 (JELLY_BEAN_MR2) the adapter comes from the BluetoothManager service; older
     * versions use the default adapter. On hardware without Bluetooth the adapter is null, and
     * onCreateView checks for that.
     */
    @SuppressLint("NewApi")
    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

    }

    /**
     * A callback contract that passes a trigger's ids and codes, two Field lists, labels, keys, a
     * description and three values to whatever shows the trigger settings.
     */
    public interface TriggerListener {
        void showTriggerSetting(String pid, String pcode, ArrayList<Field> fields, ArrayList<Field> subitems, ArrayList<String> labels,
                                String mainkey, String subkey, String code1, String code2, String settingkey, String description, String value1, String value2, String value3);
    }
}
