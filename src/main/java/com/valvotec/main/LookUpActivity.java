package com.valvotec.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvatix.util.Utils;
import com.google.gson.JsonArray;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.DiscoverBluetoothDevices;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.ForegroundServiceGenerator;

import java.util.LinkedHashMap;
import java.util.Timer;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

@TargetApi(18)
public class LookUpActivity extends CommonActivity {

    /**
     * "article" switches onCreate to overlay window flags and hides the bottom button bar; the
     * value is also forwarded to LookUpVehicle and to relaunches of this screen.
     */
    String mainLayout="";
    Button btn;
    String activity="";
    Timer timer=new Timer();
    /**
     * Read from the "Subscriptionsource" setting; it decides the title and button captions,
     * whether the VIN field is shown and read, and whether all three of equipment number, plate
     * and VIN are required on submit.
     */
    String lookupSource="";
    /**
     * Uuid of the vehicle whose values fill the form, taken from the selected uuid or from a
     * matching Vehicle row; it is the eighth argument given to LookUpAndAssignVehicle.
     */
    String equipUuid ="";
    EditText equipnumbertext,licensePlateText,blackBoxText,vinText;
    BluetoothAdapter mBluetoothAdapter=null;
    String selectedVehicleUuid="";
    /**
     * Serial from the extras; when non-empty, onCreate searches the Vehicle table for a row with
     * this Black_Box_Serial and copies that row into the form.
     */
    String BBSelected="";
    String blackboxSN="";
    /**
     * True while a device search started here is running; saved in onSaveInstanceState so
     * restoreProgress can restart the search after recreation, and cleared when the receiver sees
     * the "Finish" state.
     */
    boolean isSearching=false;
    /**
     * Stays true only when no extras arrive; with extras, getBoolean gives false if the key is
     * missing. When false, the list buttons skip the server fetch, and findVehicle sets it to
     * false.
     */
    boolean isGetAdminEquipments =true;
    /**
     * Written into the equipment number and plate fields only on the path where the
     * "blackBoxSN->VIN" setting is non-empty.
     */
    String initEld_EquipNumber="", initEld_LicensePlate="";
    /**
     * Type of the chosen vehicle; a type listed among the non-power units clears the "connect"
     * setting, any other non-empty type sets it, and the value is passed last to
     * LookUpAndAssignVehicle.
     */
    String equipmentType = "";
    Button lookupButton;
    String VehicleUuid = "";
    Button refreshButton;

    RelativeLayout blackboxtextLayout;
    LogEntryFragment.FieldClickInterface click;
    ActivityManager manager;
    Logger logger;
    BluetoothDeviceReceiver bluetoothDeviceReceiver;
    BlackBoxValues blackBoxValues;

    Context context;
    ApplicationUtil appUtil;
    Activity lookUpActivity;
    /**
     * JSON array text of admin vehicles, each object holding "_id" and field objects such as
     * "Name" or "VIN" that carry a "value"; loaded from GlobalData in onCreate and refreshed after
     * every admin vehicle fetch.
     */
    String adminVehiclesJson = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        logger = LoggerFactory.getLogger("BB_LOGS");

        lookUpActivity = this;
        context = getApplicationContext();
        appUtil = new ApplicationUtil(context);
        blackBoxValues = BlackBoxValues.INSTANCE;
        bluetoothDeviceReceiver = new BluetoothDeviceReceiver();
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            mainLayout = extras.getString("ActivityLayout");
            selectedVehicleUuid =  extras.getString("SelectedVehicleUuid");
            BBSelected = extras.getString("BBSelected");
            blackboxSN = extras.getString("blackboxSN");
            initEld_EquipNumber = extras.getString("EquipmentNumber");
            initEld_LicensePlate = extras.getString("LicensePlate");
            VehicleUuid = extras.getString("VehicleUuid");
            // Only read when extras exist, so a relaunch that omits this key turns the server
            // fetch off for the new instance.
            isGetAdminEquipments = extras.getBoolean("GetAdminEquipments");
        }

        // The cast needs the application object to be GlobalData; this cached JSON feeds the uuid
        // prefill below and the Find search.
        adminVehiclesJson =((GlobalData)getApplication()).getAdminVehicleRecordsJson();

        activity = getSetting("activity", "");

        // Runs before super.onCreate and only obtains the Bluetooth adapter.
        this.init();
        // mainLayout defaults to "" and is only replaced when the extras carry it; extras without
        // the "ActivityLayout" key leave it null.
        if("article".equals(mainLayout))
        {

            // screen overlay
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            );
            // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and
            // FLAG_WATCH_OUTSIDE_TOUCH delivers them here as ACTION_OUTSIDE, which onTouchEvent
            // then ignores.
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            );

            // Window features must be requested before setContentView, so both branches do it
            // ahead of super.onCreate and the layout inflation.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        }
        else
        {
            // Setting the theme before super.onCreate makes it apply to the window created for
            // this activity.
            setTheme(android.R.style.Theme);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookup);

        // Defaults to "BLE"; only "Serial Port" skips registering the discovery receiver and
        // restoring an interrupted search.
        String connectionType = appUtil.getSetting(LookUpActivity.this,"ConnectionType","BLE");

        if(!connectionType.equals("Serial Port"))
        {
            // From API 33 a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits the "BluetoothDiscovery" action to broadcasts sent from
            // within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(bluetoothDeviceReceiver, new IntentFilter("BluetoothDiscovery"), Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(bluetoothDeviceReceiver, new IntentFilter("BluetoothDiscovery"));

            // The receiver is registered just above, so a search restarted by restoreProgress can
            // still deliver its "Finish" state here.
            if (savedInstanceState != null)
                restoreProgress(savedInstanceState);
        }

        equipnumbertext = (EditText) findViewById(R.id.equipnumbertext);
        licensePlateText = (EditText) findViewById(R.id.licenseplatetext);
        vinText = (EditText) findViewById(R.id.vintext);
        blackBoxText = (EditText) findViewById(R.id.blackboxtext);
        refreshButton = (Button) findViewById(R.id.refresh);
        blackboxtextLayout=(RelativeLayout)findViewById(R.id.blackboxtextLayout);


        // The ID row is made visible only for an AOBRD or ELD subscription whose source setting is
        // neither "Account Verification" nor "Credit Card"; otherwise it keeps the visibility set
        // in the layout.
        if((appUtil.isAOBRDSubscription() && (!getSetting("AOBRDSubscriptionSource","").equals("Account Verification") && !getSetting("AOBRDSubscriptionSource", "").equals("Credit Card"))) ||
                (appUtil.isELDSubscription() && (!getSetting("ELDSubscriptionSource","").equals("Account Verification") && !getSetting("ELDSubscriptionSource", "").equals("Credit Card"))) )
            blackboxtextLayout.setVisibility(View.VISIBLE);

        // The same name is used for the field hint and for the "Initiate ..." button caption
        // further down.
        String deviceName = "ELD";
        if(appUtil.isAOBRDSubscription())
            deviceName = "AOBRD";

        blackBoxText.setHint(deviceName+" ID");

        // One watcher serves all four fields, so every setText below also reruns updateButtonState
        // and resets the main button caption.
        LocalTextWatcher watcher = new LocalTextWatcher();
        equipnumbertext.addTextChangedListener(watcher);
        licensePlateText.addTextChangedListener(watcher);
        vinText.addTextChangedListener(watcher);
        blackBoxText.addTextChangedListener(watcher);

        // Called directly once, because no text change may happen while the fields are being
        // filled.
        updateButtonState();

        // A tap on the background hides the soft keyboard of whichever field holds focus; with no
        // focused view nothing happens.
        findViewById(R.id.lookup_layout).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                View focus = LookUpActivity.this.getWindow().getCurrentFocus();
                if (focus != null)
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        });

        if("article".equals(mainLayout))
        {
            // INVISIBLE hides the bottom button bar in overlay mode but keeps its space in the
            // layout.
            LinearLayout addAndCancel =(LinearLayout)findViewById(R.id.linearLayoutBottom);
            addAndCancel.setVisibility(View.INVISIBLE);
        }

        // A stored pairing fills the form from the extras and that pairing, and hides the four
        // list buttons so no other vehicle can be picked here.
        if(!getSetting("blackBoxSN->VIN", "").equals("")){
            equipnumbertext.setText(initEld_EquipNumber);
            licensePlateText.setText(initEld_LicensePlate);

            // stored as "<black box serial>-><VIN>"
            String matchedVIN = getSetting("blackBoxSN->VIN", "");
            // Example: "BB01->V9" splits into "BB01" and "V9"; "BB01->" splits into one element
            // because split drops trailing empty strings, so the VIN part becomes ""; text without
            // "->" leaves both fields empty.
            String[] split = new String[2];
            if(matchedVIN.contains("->")){
                String[] arraySplit = matchedVIN.split("->");
                if(arraySplit!=null && arraySplit.length==1){
                    split[0] =arraySplit[0];
                    split[1] ="";
                }else{
                    split=arraySplit;
                }
            }else{
                split[0] ="";
                split[1] ="";
            }
            vinText.setText(split[1]);
            blackBoxText.setText(split[0]);
            findViewById(R.id.btnEquipmentLookUp).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnLicenseLookUp).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnVinLookUp).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnBlackBoxLookUp).setVisibility(View.INVISIBLE);
        }
        else{
            findViewById(R.id.btnEquipmentLookUp).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLicenseLookUp).setVisibility(View.VISIBLE);
            findViewById(R.id.btnVinLookUp).setVisibility(View.VISIBLE);
            findViewById(R.id.btnBlackBoxLookUp).setVisibility(View.VISIBLE);
            // fill the fields from the cached admin vehicle with the selected uuid
            if (Utils.isEmpty(selectedVehicleUuid) == false)
            {
                String equipName = "",
                        licensePlate = "",
                        vinNo = "",
                        blackBoxSerial = "";

                try
                {

                    // An empty or "[]" cache skips parsing, leaving every field as "".
                    if (adminVehiclesJson != null && !adminVehiclesJson.equals("") && !adminVehiclesJson.equals("[]")) {
                        JSONArray jsonArray = new JSONArray(adminVehiclesJson);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            if (jsonObj.has("_id")) {
                                Object value = jsonObj.get("_id");

                                // The _id is compared as an object, so a record matches only when
                                // its _id is a string equal to the selected uuid; the loop stops
                                // at the first match.
                                if (selectedVehicleUuid.equals(value)) {
                                    if (jsonObj.has("Name"))
                                        equipName = jsonObj.getJSONObject("Name").getString("value");

                                    if (jsonObj.has("Type"))
                                        equipmentType = jsonObj.getJSONObject("Type").getString("value");
                                    else
                                        equipmentType="";

                                    if (jsonObj.has("License Plates"))
                                        licensePlate = jsonObj.getJSONObject("License Plates").getString("value");

                                    if (jsonObj.has("VIN"))
                                        vinNo = jsonObj.getJSONObject("VIN").getString("value");

                                    if (jsonObj.has("Black Box Serial"))
                                        blackBoxSerial = jsonObj.getJSONObject("Black Box Serial").getString("value");

                                    break;
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Set even when no cached record matched, so a later add still carries the uuid
                // that was passed in.
                equipUuid = selectedVehicleUuid;

                equipnumbertext.setText(equipName);
                licensePlateText.setText(licensePlate);
                vinText.setText(vinNo);
                if(blackBoxSerial==null || blackBoxSerial.equals("")){
                    blackBoxText.setText("");
                }else{
                    blackBoxText.setText(blackBoxSerial);
                }
                String matchedVIN = getSetting("blackBoxSN->VIN", "");
                if(matchedVIN.contains("->")){
                    String[] split = matchedVIN.split("->");
                    blackBoxText.setText(split[0]);
                }
            }


        }
        // The extras may deliver null here, so both null and "" skip this lookup.
        if (BBSelected!=null && !BBSelected.equals("")) {
            String eqpName,licensePlate,VINno;
            eqpName= licensePlate= VINno="";
            if (checkTable("Vehicle")) {
                // Deleted rows and non-power unit types are excluded and rows come ordered by
                // name; the first row whose Black_Box_Serial equals the selection, ignoring case,
                // wins.
                Cursor cursor1 = dbAdapter.rawQuery("SELECT * FROM Vehicle WHERE deleted != 1 AND Type NOT IN ("+appUtil.getNonPowerUnitsAsString(null)+") ORDER BY Name", null);
                if (cursor1 != null) {
                    cursor1.moveToFirst();
                    for (int i = 0; i < cursor1.getCount(); i++) {
                        if (cursor1.getColumnIndex("Black_Box_Serial") != -1) {
                            String blackboxSerialNumber = cursor1.getString(cursor1.getColumnIndex("Black_Box_Serial"));
                            if (blackboxSerialNumber!=null && blackboxSerialNumber.equalsIgnoreCase(BBSelected)) {
                                eqpName=cursor1.getString(cursor1.getColumnIndex("Name"));
                                licensePlate=cursor1.getString(cursor1.getColumnIndex("License_Plates"));
                                VINno=cursor1.getString(cursor1.getColumnIndex("VIN"));
                                equipUuid=cursor1.getString(cursor1.getColumnIndex("uuid"));
                                equipmentType = cursor1.getString(cursor1.getColumnIndex("Type"));
                                break;
                            }
                        }
                        cursor1.moveToNext();
                    }
                    cursor1.close();
                }
            }
            // The ID field always takes the selected serial, while the other three fields change
            // only when a matching row supplied a non-empty value.
            blackBoxText.setText(BBSelected);
            if (!eqpName.equals(""))
                equipnumbertext.setText(eqpName);
            if (!licensePlate.equals(""))
                licensePlateText.setText(licensePlate);
            if (!VINno.equals(""))
                vinText.setText(VINno);
        }

        View eld_logo_top_bar=findViewById(R.id.EquipmentTab);
        setTabBarStyle(eld_logo_top_bar);

        backdone = (Button) findViewById(R.id.backdone);
        // Stored for the click listeners and the receiver, which compare it against the two source
        // names checked below and against the sources allowed for the pairing check.
        lookupSource = getSetting("Subscriptionsource", "");
        setButtonVehicles();

        // Credentials are read once here and captured by the click listeners, so changes made
        // later to these settings are not seen by this screen.
        String SOURCE = getSetting("SOURCE", "");
        String PASSWORD = getSetting("PASSWORD", "");
        String USERNAME = getSetting("username","");

        TextView lookUpTitle = (TextView)findViewById(R.id.lookup_title);
        lookupButton = (Button) findViewById(R.id.lookupbtn);

        // For the two sources checked by name, only the ID list button stays visible, the VIN
        // field is hidden and its text is never read on submit.
        if(lookupSource.equals("CyntrX") || lookupSource.equals("Vecima"))
        {
            findViewById(R.id.btnEquipmentLookUp).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnLicenseLookUp).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnVinLookUp).setVisibility(View.INVISIBLE);
            lookUpTitle.setText(lookupSource+" Lookup");
            lookupButton.setText(lookupSource + " Lookup");
            vinText.setVisibility(View.INVISIBLE);
        }
        else
        {
            lookUpTitle.setText("Admin Lookup");
            // A caption of "Add" means the watcher already ran during the prefill; otherwise the
            // layout caption is replaced here.
            if(!lookupButton.getText().toString().equals("Add"))
                lookupButton.setText("Admin Portal Lookup");

            // The "connect" flag is set to "Yes" only for a known type that is not a non-power
            // unit; a missing or empty type clears it.
            if (equipmentType != null  &&  !equipmentType.equals("")) {
                if (appUtil.getNonPowerUnits(null).contains(equipmentType))
                    removeSetting("connect");
                else
                    setSetting("connect","Yes");
            }
            else
                removeSetting("connect");

            // With "connect" not "Yes", or with the vehicle pop-up flag set, the pairing setting
            // is cleared so later launches skip the pairing path.
            if (getSetting("connect", "").equals("Yes") && !appUtil.getSetting(context,"vehiclePopUp","").equals("true"))
            {
                //  Check the device list for a device matching the entered black box id;
                //  if one is there the button changes to 'Initiate' and a click starts the connection.
                boolean deviceFound = false;

                // FOR BLUETOOTH DEVICES
                LinkedHashMap<String, IDDLBluetoothDevice> bluetoothAllDeviceMap = blackBoxValues.bluetoothAllDeviceMap;

                if(bluetoothAllDeviceMap!=null && bluetoothAllDeviceMap.size() > 0)
                {
                    // The entered ID must start with the first four characters of a device name,
                    // or the whole name if shorter; for example "ABCD-77" gives "ABCD", which
                    // matches "ABCD1234". A null name or a missing USB device gives an empty
                    // prefix, which matches any entry.
                    for (IDDLBluetoothDevice device : bluetoothAllDeviceMap.values())
                    {
                        String tempDeviceName = "";

                        if(appUtil.getSetting(LookUpActivity.this,"ConnectionType","BLE").equals("Serial Port"))
                        {
                            UsbDevice usbDevice = device.getUsbDevice();

                            if(usbDevice !=null)
                                tempDeviceName = usbDevice.getDeviceName();

                        }
                        else
                            tempDeviceName = device.getBluetoothDevice().getName();

                        if (blackBoxText.getText().toString().startsWith(tempDeviceName != null ? tempDeviceName.substring(0, tempDeviceName.length() > 4 ? 4 : tempDeviceName.length()) : ""))
                        {
                            deviceFound = true;
                            break;
                        }
                    }
                }

                // The caption becomes "Initiate ELD" or "Initiate AOBRD" depending on the
                // subscription.
                if(deviceFound)
                    lookupButton.setText("Initiate "+deviceName);

                // The search starts without a tap; the check on MWProgressHUD.progressHUD prevents
                // starting a second search while a progress HUD is already shown.
                if (lookupButton.getText().toString().startsWith("Initiate")) {
                    isSearching = true;

                    if (MWProgressHUD.progressHUD == null) {
                        MWProgressHUD.showProgressHUD(this, "Searching Devices...");
                        DiscoverBluetoothDevices.getInstance(this).searchBluetoothDevices("");
                    }
                }
            } else {
                setSetting("blackBoxSN->VIN", "");
            }
        }
        lookupButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Records the tap time in milliseconds as a string setting.
                appUtil.setSetting(context,"AddButtonStartTime",String.valueOf(new DateTime().getMillis()));
                String equipNumber = ((EditText)findViewById(R.id.equipnumbertext)).getText().toString();
                String licensePlateNumber = ((EditText)findViewById(R.id.licenseplatetext)).getText().toString();

                String vinNumber = "",
                        blackBoxSerialNumber = blackBoxText.getText().toString();

                try
                {
                    if(!lookupSource.equals("CyntrX") && !lookupSource.equals("Vecima"))
                        vinNumber = ((EditText)findViewById(R.id.vintext)).getText().toString();

                    // Fields are not trimmed here, so a value of spaces passes this check even
                    // though the watcher treats it as empty.
                    if(!lookupSource.equals("CyntrX") && !lookupSource.equals("Vecima") &&
                            (vinNumber.equals("") || equipNumber.equals("") || licensePlateNumber.equals("")))
                    {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(LookUpActivity.this);

                        builder.setTitle("Incomplete or inaccurate")
                                .setMessage(
                                        "Some of the information needed is missing or not valid. " +
                                                "Use Find to search for complete values or the arrows to select from a list of values.");

                        builder.setPositiveButton("Continue",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });

                        builder.create().show();
                    }
                    else
                    {
                        // Runs only when both VIN and ID are entered and the source is one of
                        // those listed. Example: pairing "BB01->V9" with entered ID "BB01" and VIN
                        // "V8" shows the mismatch dialog and stops; an empty serial part in the
                        // pairing skips the check.
                        if(!vinNumber.equals("") && !blackBoxSerialNumber.equals("") && (lookupSource.equals("Admin Portal") || lookupSource.startsWith("Comet") ||
                                lookupSource.equals("FoleyServices") || lookupSource.equals("EZmobileGPS") || lookupSource.equals("PorterandPorter"))){
                            String matchedVIN = getSetting("blackBoxSN->VIN", "");
                            if (matchedVIN.contains("->")) {
                                String[] split = matchedVIN.split("->");
                                if (!split[0].equals("") && (!split[0].equals(blackBoxSerialNumber) || !split[1].equals(vinNumber))) {
                                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(LookUpActivity.this);

                                    builder.setTitle("Connection Error")
                                            .setMessage(
                                                    "Black Box Serial Mismatch. The selected Black Box Serial Number should match the vehicle Serial Number.");

                                    builder.setPositiveButton("Continue",
                                            new DialogInterface.OnClickListener() {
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

                        // An "Initiate" caption only starts a search here; the connection itself
                        // is launched by BluetoothDeviceReceiver when the search finishes.
                        if(lookupButton.getText().toString().startsWith("Initiate"))
                        {
                            isSearching =true;

                            if (MWProgressHUD.progressHUD == null)
                            {
                                MWProgressHUD.showProgressHUD(LookUpActivity.this, "Searching Devices...");
                                DiscoverBluetoothDevices.getInstance(LookUpActivity.this).searchBluetoothDevices("");
                            }
                        }
                        else
                        {
                            // The button caption tells the task which action to take, and the
                            // twelve strings are passed positionally: source, equipment number,
                            // plate, VIN, credentials, user name, uuid, ID, activity, the
                            // "InitiateELDWithBlackBoxSN" setting and type.
                            LookUpAndAssignVehicle getLookUpData =
                                    new LookUpAndAssignVehicle(context,lookUpActivity, lookupButton.getText().toString(),true);

                            getLookUpData.execute(
                                    lookupSource,
                                    equipNumber,
                                    licensePlateNumber,
                                    vinNumber,
                                    SOURCE,
                                    PASSWORD,
                                    USERNAME,
                                    equipUuid,
                                    blackBoxSerialNumber,
                                    appUtil.getSetting(context,"activity",""),
                                    appUtil.getSetting(context, "InitiateELDWithBlackBoxSN", ""),
                                    equipmentType);
                            // The setting is used once: it is removed right after the task has
                            // been given its value.
                            removeSetting("InitiateELDWithBlackBoxSN");
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Each list button passes a query type that showLookupList maps to a LookUpVehicle list;
        // "EldId" has no branch of its own and reaches the ELD ID list through the final else.
        findViewById(R.id.btnEquipmentLookUp).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getAdminEquipmentsAndShowList("EquipmentNumber",isGetAdminEquipments, SOURCE, PASSWORD);
            }
        });

        findViewById(R.id.btnLicenseLookUp).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getAdminEquipmentsAndShowList("LicensePlate",isGetAdminEquipments, SOURCE, PASSWORD);
            }
        });

        findViewById(R.id.btnVinLookUp).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getAdminEquipmentsAndShowList("VIN",isGetAdminEquipments, SOURCE, PASSWORD);
            }
        });

        findViewById(R.id.btnBlackBoxLookUp).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getAdminEquipmentsAndShowList("EldId",isGetAdminEquipments, SOURCE, PASSWORD);
            }
        });

        findViewById(R.id.cancelbtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.findbtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Find goes through the same optional fetch and then searches the cached JSON in
                // findVehicle instead of opening a list.
                getAdminEquipmentsAndShowList("Find",isGetAdminEquipments, SOURCE, PASSWORD);
            }
        });

        findViewById(R.id.clearvalsbtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each setText reruns the shared watcher, so after clearing, the Find button is
                // disabled and the caption follows the empty-field rule.
                equipnumbertext.setText("");
                licensePlateText.setText("");
                vinText.setText("");
                blackBoxText.setText("");
            }
        });

        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by restoreProgress, which restarts the device search if one was running when
        // the activity was torn down.
        outState.putBoolean("Searching", isSearching);
    }

    /**
     * Called by isVehicleFound as soon as a second match is seen; the dialog only informs, and the
     * form keeps its values.
     */
    public void multipleRecords(String recordName){
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle("Multiple Records Found!!")
                .setMessage(
                        "There are multiple records containing the value \""
                                + recordName + "\".");


        builder.setPositiveButton("Dismiss",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        builder.create().show();
    }

    private class LocalTextWatcher implements TextWatcher
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Runs after every edit in any of the four fields and fetches the button again instead
            // of relying on the field being set yet.
            updateButtonState();
            lookupButton = (Button) findViewById(R.id.lookupbtn);
            String equipnum = equipnumbertext.getText().toString().trim();
            String  lpnum = licensePlateText.getText().toString().trim();
            String vinnum = vinText.getText().toString().trim();

            // Trimmed values are tested, so a field holding only spaces counts as empty. For the
            // two sources checked by name the caption reads "<source> Lookup" until all three
            // fields have text; for every other source both branches give "Add", which also
            // replaces an "Initiate" caption.
            if(equipnum.equals("") || lpnum.equals("") || vinnum.equals(""))
            {
                if(lookupSource.equals("CyntrX") || lookupSource.equals("Vecima"))
                    lookupButton.setText(lookupSource+" Lookup");
                else
                    lookupButton.setText("Add");

            }
            else
            {
                lookupButton.setText("Add");
            }

        }

    }

    /**
     * Enables Find when any of the four fields has text. While enabled it only shows labels of
     * fields with trimmed text, and while disabled it only hides labels of empty fields, so a
     * shown label stays visible until every field is empty.
     */
    void updateButtonState()
    {
        Button button = (Button) findViewById(R.id.findbtn);

        TextView equipLabel = (TextView) findViewById(R.id.equiplabel);
        TextView lpLabel = (TextView) findViewById(R.id.licenseplatelabel);
        TextView vinLabel = (TextView) findViewById(R.id.vinlabel);
        TextView blackBoxLabel = (TextView) findViewById(R.id.blackboxlabel);

        String equipText = equipnumbertext.getText().toString().trim(),
                लाइसेंस_plate = licensePlateText.getText().toString().trim(),
                vIN = vinText.getText().toString().trim(),
                blackBox = blackBoxText.getText().toString().trim();

        // checkEditText does not trim, so a field of spaces enables Find even though its label
        // stays hidden.
        boolean enable = checkEditText(blackBoxText)
                || checkEditText(equipnumbertext) ||
                checkEditText(licensePlateText) || checkEditText(vinText);

        button.setEnabled(enable);

        if(enable)
        {
            if (!equipText.equals(""))
                equipLabel.setVisibility(View.VISIBLE);

            if (!लाइसेंस_plate.equals(""))
                lpLabel.setVisibility(View.VISIBLE);

            if (!vIN.equals(""))
                vinLabel.setVisibility(View.VISIBLE);

            if (!blackBox.equals(""))
                blackBoxLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            if (equipText.equals(""))
                equipLabel.setVisibility(View.INVISIBLE);

            if (लाइसेंस_plate.equals(""))
                lpLabel.setVisibility(View.INVISIBLE);

            if (vIN.equals(""))
                vinLabel.setVisibility(View.INVISIBLE);

            if (blackBox.equals(""))
                blackBoxLabel.setVisibility(View.INVISIBLE);
        }
    }

    private boolean checkEditText(EditText ET)
    {
        return !(ET.getText().toString().equals(""));
    }

    Button backdone;

    public void setButtonVehicles()
    {
        // Opens the vehicle view of MainFragmentActivity with FLAG_ACTIVITY_CLEAR_TOP after
        // storing "CurrentView" as "Vehicle"; this activity does not call finish itself.
        Button back_btn = (Button) findViewById(R.id.backdone);
        back_btn.setText("Vehicles");
        back_btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setSetting("CurrentView", "Vehicle");

                Intent intent = new Intent(LookUpActivity.this,MainFragmentActivity.class);
                intent.putExtra("more","vehicle");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }


    /**
     * Back does nothing here; the screen is left through Cancel, the Vehicles button or the flows
     * that start another screen and call finish.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Outside touches reach this method as ACTION_OUTSIDE in overlay mode; returning false
        // ignores them instead of passing them to the default handling.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * BroadcastReceiver for the results of the bluetooth device discovery.
     */
    public class BluetoothDeviceReceiver extends BroadcastReceiver
    {
        /**
         * Each "BluetoothDiscovery" broadcast rechecks the filtered device map with the same
         * four-character prefix rule as onCreate, but acts only on the "Finish" state; a found
         * match starts LookUpAndAssignVehicle with the "Initiate ELD" caption and the current form
         * values, and no match only dismisses the progress HUD.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isDeviceFound = false;
            LinkedHashMap<String, IDDLBluetoothDevice> bluetoothFilteredDeviceMap = blackBoxValues.bluetoothFilteredDeviceMap;

            // This uses the filtered device map, while the check in onCreate scans the map of all
            // devices.
            if(bluetoothFilteredDeviceMap.size() > 0)
            {
                String currBBText = blackBoxText.getText().toString();

                for(IDDLBluetoothDevice device : bluetoothFilteredDeviceMap.values())
                {
                    String tempText = device.getBluetoothDevice().getName();

                    tempText = tempText.substring(0,tempText.length() > 4 ? 4 : tempText.length());

                    if(currBBText.startsWith(tempText))
                    {
                        isDeviceFound = true;
                        break;
                    }
                }
            }

            // The broadcast must carry a "State" extra; intermediate states only rerun the match
            // above and leave the progress HUD showing.
            if (intent.getExtras().get("State").equals("Finish"))
            {
                isSearching =false;
                MWProgressHUD.dismiss();

                String equipNumber = ((EditText)findViewById(R.id.equipnumbertext)).getText().toString();
                String licensePlateNumber = ((EditText)findViewById(R.id.licenseplatetext)).getText().toString();

                String vinNumber = "", BBSerialNo = blackBoxText.getText().toString();

                String SOURCE = getSetting("SOURCE","");
                String PASSWORD = getSetting("PASSWORD","");
                String username = getSetting("username","");

                // As on submit, VIN is read only for sources other than the two checked by name.
                if(!lookupSource.equals("CyntrX") && !lookupSource.equals("Vecima"))
                    vinNumber = ((EditText)findViewById(R.id.vintext)).getText().toString();

                // Without a match, the caption still begins with "Initiate", so the next tap
                // starts another search.
                if(isDeviceFound)
                {
                    LookUpAndAssignVehicle getLookUpData = new LookUpAndAssignVehicle(context,lookUpActivity,"Initiate ELD",true);
                    getLookUpData.execute(lookupSource, equipNumber, licensePlateNumber, vinNumber, SOURCE, PASSWORD, username, equipUuid,
                            BBSerialNo, appUtil.getSetting(context, "activity", ""), appUtil.getSetting(context, "InitiateELDWithBlackBoxSN", ""), equipmentType);
                    // The setting is consumed here just as on the button path, so it applies to
                    // one connection attempt only.
                    removeSetting("InitiateELDWithBlackBoxSN");
                }
            }
        }
    }

    public void init()
    {
        // BluetoothManager exists from API 18, matching the class-level @TargetApi(18); older
        // versions fall back to the default adapter.
        if (Build.VERSION.SDK_INT >= 18) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The pairing setting is cleared whenever this screen is destroyed, including when it
        // relaunches itself or opens LookUpVehicle.
        setSetting("blackBoxSN->VIN", "");

        try{
            // In "Serial Port" mode the receiver was never registered, and unregistering a
            // receiver that is not registered throws IllegalArgumentException, which the catch
            // absorbs.
            unregisterReceiver(bluetoothDeviceReceiver);
        }catch (Exception e){
            //DO nothing
        }
    }

    /**
     * Counts non-deleted vehicles whose owner differs from the "OWNER " setting and whose
     * MWEditAccess contains it. Returns true when the Vehicle table is missing or when rows exist
     * but none qualify, and false when at least one qualifies or the table is empty.
     */
    public boolean isNoAssignedVehicle(){
        int count = 0;
        boolean isNoVehicle = true;
        if (checkTable("Vehicle")) {
            Cursor cursor = dbAdapter.rawQuery("SELECT * FROM Vehicle WHERE deleted != 1", null);
            cursor.moveToFirst();
            if(cursor.getCount()>0){
                while (!cursor.isAfterLast())
                {
                    //if the current owner is not the admin user
                    //and if the admin user is trying to edit the fields
                    if (!getSetting("OWNER ","").equals(cursor.getString(cursor.getColumnIndex("owner")) ) && cursor.getString(cursor.getColumnIndex("MWEditAccess")).contains(getSetting("OWNER ","")))
                    {
                        //this is an admin vehicle
                        count++;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                logger.info("   Total Vehicles already assigned----"+count);

                if(count==0){
                    return true;
                }
            }
            isNoVehicle = false;
        }
        return isNoVehicle;
    }

    private void restoreProgress(Bundle savedInstanceState)
    {
        // The receiver is already registered when this runs, so the restarted search reports back
        // to this instance.
        isSearching = savedInstanceState.getBoolean("Searching");
        if (isSearching)
        {
            MWProgressHUD.showProgressHUD(this, "Searching Devices...");
            DiscoverBluetoothDevices.getInstance(context).searchBluetoothDevices("");
        }
    }

    /**
     * With the flag set, the admin vehicle list is fetched asynchronously; Retrofit on Android
     * runs these callbacks on the main thread, so they can touch the UI. Without it, the list or
     * search opens at once using the cached JSON.
     */
    private void getAdminEquipmentsAndShowList(final String queryType, boolean getAdminEquipments, String SOURCE, String PASSWORD)
    {
        try
        {
            if(getAdminEquipments){

                //Show Loading popup and show results
                System.out.println("Time before calling server API = "+ new DateTime().getMillis());
                MWProgressHUD.showProgressHUD(LookUpActivity.this, "Fetching Vehicle List...");

                ApiInterface apiService = ForegroundServiceGenerator.getInstance(context).createService(
                        ApiInterface.class, SOURCE, PASSWORD);
                Call<JsonArray> call = apiService.getAdminOwnedVehicles();

                //asynchronous call
                call.enqueue(new retrofit2.Callback<JsonArray>()
                {
                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
                    {
                        System.out.println("Time after calling server API(onResponse) = "+ new DateTime().getMillis());
                        if (response.isSuccessful())
                        {
                            try
                            {
                                String jsonResp = response.body().toString();
                                System.out.println("Admin Vehicles Response = " + jsonResp);

                                // An empty body, "[]", or a body containing "success" anywhere is
                                // not treated as a vehicle list, and the JSON built locally by
                                // ApplicationUtil is used instead.
                                if (jsonResp == null || jsonResp.equals("") || jsonResp.equals("[]") || jsonResp.contains("success"))
                                {
                                    System.out.println("Time before getting vehicles from local db = " + new DateTime().getMillis());
                                    jsonResp =  appUtil.showAdminPortalVehicles();
                                    System.out.println("Time after getting vehicles from local db = " + new DateTime().getMillis());
                                }

                                // The cache is replaced only by non-empty data, so an empty result
                                // keeps the previously cached vehicles for the list and search.
                                if (jsonResp != null && !jsonResp.equals("") && !jsonResp.equals("[]"))
                                {
                                    GlobalData globalData = ((GlobalData) getApplication());
                                    globalData.setAdminVehicleRecordsJson(jsonResp);

                                    adminVehiclesJson = globalData.getAdminVehicleRecordsJson();
                                }

                                MWProgressHUD.dismiss();
                                // After a successful response the list is opened with the flag
                                // false; the error and failure paths below pass true.
                                showLookupList(queryType, false);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            MWProgressHUD.dismiss();
                            // On an HTTP error the locally built JSON is used as well; the
                            // variable holds vehicle data, not an error text.
                            String errorMessage =  appUtil.showAdminPortalVehicles();

                            if(errorMessage!=null && !errorMessage.equals("") && !errorMessage.equals("[]"))
                            {
                                GlobalData globalData = ((GlobalData) getApplication());
                                globalData.setAdminVehicleRecordsJson(errorMessage);

                                adminVehiclesJson = globalData.getAdminVehicleRecordsJson();
                            }
                            showLookupList(queryType, true);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t)
                    {
                        MWProgressHUD.dismiss();
                        System.out.println("Time before getting vehicles from local db = " + new DateTime().getMillis());
                        String jsonResp =  appUtil.showAdminPortalVehicles();
                        System.out.println("Time after getting vehicles from local db = " + new DateTime().getMillis());

                        if (jsonResp != null && !jsonResp.equals("") && !jsonResp.equals("[]"))
                        {
                            GlobalData globalData = ((GlobalData) getApplication());
                            globalData.setAdminVehicleRecordsJson(jsonResp);

                            adminVehiclesJson = globalData.getAdminVehicleRecordsJson();
                        }

                        System.out.println("Time after calling server API(onFailure) = "+ new DateTime().getMillis());

                        showLookupList(queryType, true);

                        System.out.println("GetAdminEquipments onFailure = " + t.getMessage());
                        t.printStackTrace();
                    }
                });
            }else{
                showLookupList(queryType,false);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps the query type to an EntriesFor label, opens LookUpVehicle with FLAG_ACTIVITY_CLEAR_TOP
     * and finishes this screen; "Find" stays here and searches the cached JSON instead.
     */
    private void showLookupList(String queryType,boolean isGetAdminEquipments){
        try{

            if(queryType.equals("EquipmentNumber")){

                Intent intent = new Intent(LookUpActivity.this, LookUpVehicle.class);
                intent.putExtra("ActivityLayout", mainLayout);
                intent.putExtra("EntriesFor","Equipment Number");
                intent.putExtra("GetAdminEquipments",isGetAdminEquipments);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }else if(queryType.equals("LicensePlate")){
                Intent intent = new Intent(LookUpActivity.this, LookUpVehicle.class);
                intent.putExtra("ActivityLayout", mainLayout);
                intent.putExtra("EntriesFor","License Plate");
                intent.putExtra("GetAdminEquipments",isGetAdminEquipments);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }else if(queryType.equals("VIN")){

                Intent intent = new Intent(LookUpActivity.this, LookUpVehicle.class);
                intent.putExtra("ActivityLayout", mainLayout);
                intent.putExtra("EntriesFor", "Vin Number");
                intent.putExtra("GetAdminEquipments",isGetAdminEquipments);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }else if(queryType.equals("Find")) {
                findVehicle();
            } else{
                Intent intent = new Intent(LookUpActivity.this, LookUpVehicle.class);
                intent.putExtra("ActivityLayout", mainLayout);
                intent.putExtra("EntriesFor", "ELD ID");
                intent.putExtra("GetAdminEquipments", isGetAdminEquipments);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void findVehicle()
    {
        // Only the first non-empty trimmed field is searched, in the order ID, equipment number,
        // plate, VIN. A form of only spaces searches nothing and reports "VIN Number Not Found!!".
        try {

            String enteredBBNum =blackBoxText.getText().toString().trim();
            String enteredName =equipnumbertext.getText().toString().trim();
            String enteredLP =licensePlateText.getText().toString().trim();
            String enterenteredVin =vinText.getText().toString().trim();
            String entriesFor="";

            // Clearing the flag makes later list taps on this instance skip the server fetch.
            isGetAdminEquipments =false;
            boolean isVehicleFound=false;

            if(!enteredBBNum.equals("")){
                isVehicleFound = isVehicleFound(enteredBBNum, "Black Box Serial");
            }else if(!enteredName.equals("")){
                isVehicleFound = isVehicleFound(enteredName, "Name");
            }else if(!enteredLP.equals("")){
                isVehicleFound = isVehicleFound(enteredLP, "License Plates");
            }else if(!enterenteredVin.equals("")){
                isVehicleFound = isVehicleFound(enterenteredVin, "VIN");
            }

            // A true result covers both a single match, which relaunches the screen, and several
            // matches, which already showed the multiple-records dialog, so only zero matches
            // reaches this dialog.
            if(!isVehicleFound){

                if(!enteredBBNum.equals("")){
                    // The dialog title uses the same field that was searched, so the fallback
                    // order above is repeated here.
                    entriesFor =  appUtil.isAOBRDSubscription()?"AOBRD ID":"ELD ID";
                }else if(!enteredName.equals("")){
                    entriesFor="Equipment Number";
                }else if(!enteredLP.equals("")){
                    entriesFor="License Plate Number";
                }else{
                    entriesFor="VIN Number";
                }

                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(LookUpActivity.this);

                builder.setTitle(entriesFor+" Not Found!!")
                        .setMessage(
                                "There is not a unique " + entriesFor + " that matches the value provided.");

                builder.setPositiveButton("Dismiss",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                builder.create().show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the cached JSON for records whose bindTo value contains filterText,
     * case-sensitively. Example: "12" against names "A12" and "B123" reaches two matches, shows
     * the multiple-records dialog and returns true. Zero matches returns false. One match reopens
     * this activity with that uuid, so its onCreate fills the form from the cache.
     */
    private boolean isVehicleFound(String filterText,String bindTo){
        int count =0;
        boolean isVehicleFound=false;
        String uuid ="";
        try{

            if (adminVehiclesJson != null &&
                    !adminVehiclesJson.equals("") &&
                    !adminVehiclesJson.equals("[]"))
            {
                JSONArray jsonArray = new JSONArray(adminVehiclesJson);

                for (int i = 0; i < jsonArray.length(); i++)
                {

                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    if (jsonObj.has(bindTo))
                    {

                        String value = jsonObj.getJSONObject(bindTo).getString("value");

                        if (value.contains(filterText))
                        {
                            count=count+1;
                            isVehicleFound=true;
                            // Only the uuid of the most recent match is kept, which is the single
                            // match whenever exactly one is found.
                            uuid = jsonObj.getString("_id");

                            if(count==2){
                                multipleRecords(filterText);
                                return true;
                            }
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        // A parse error after the first match still relaunches with that match, because count is
        // one and the found flag is set.
        if(count <2 && isVehicleFound){
            // The relaunch passes only the uuid and layout, so the new instance gets
            // GetAdminEquipments as false and no black box selection.
            Intent intent = new Intent(LookUpActivity.this, LookUpActivity.class);
            intent.putExtra("SelectedVehicleUuid", uuid);
            intent.putExtra("ActivityLayout", mainLayout);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }


        return isVehicleFound;

    }
}
