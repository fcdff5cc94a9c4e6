/*
 * Binds a vehicle to a plug-in logging device and records the assignment, as an AsyncTask whose
 * three stages share state through fields. onPreExecute takes the filtered device map and cancels
 * when it is empty. doInBackground picks the device whose label matches the given serial, stores
 * vehicle and device in settings, then returns "BLECONNECT", asks the server for the vehicle and
 * returns "autoAssign", or, offline, queues a sharing row and extends the vehicle's access list.
 * onPostExecute branches on that string to start the device service or close dialogs, then may
 * finish the parent activity.
 */
package com.valvotec.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.google.gson.JsonObject;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.BlackBoxConnectionAdapter;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.IDDLBluetoothDevice;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Run with at least eleven string parameters in the order doInBackground reads them; the twelfth,
 * equipment type, is optional. The chosen device name and address, the serial-update flag, the
 * view and the equipment type are written in the background and read later in onPostExecute.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LookUpAndAssignVehicle extends AsyncTask<String, String, String> {

    /**
     * Only "Initiate ELD" and "InitiateELDWithVehicle" are tested for; any other action skips
     * device selection and, when online, goes to the server lookup.
     */
    String action = "";
    private Activity parentActivity;
    /**
     * Set only in onPreExecute for the two ELD actions; for other actions it stays null and
     * doInBackground skips device selection.
     */
    private LinkedHashMap<String, IDDLBluetoothDevice> bluetoothDeviceMap;

    private String VehicleUuid = "";
    private String blackBoxName = "";
    private String blackBoxAddress = "";
    /**
     * Taken from params[9]; it is stored into the CurrentView setting only in onPostExecute.
     */
    private String currentView = "";
    private String equipmentType = "";
    private String equipNumber = "";

    String licensePlate = "", vin = "";
    private IDDLDbAdapter dbAdapter;
    private BlackBoxConnectionAdapter connectionAdapter = null;
    int index = -1;
    /**
     * When true, onPostExecute saves the chosen device name as the vehicle's ELD ID. It is set
     * when the map holds exactly one device, and on a serial match it is replaced by the caller's
     * flag.
     */
    private boolean isUpdateBlackBoxSerial = false;
    private boolean isFinishParentActivity = false;
    Context context;
    private ApplicationUtil appUtil;
    BlackBoxValues blackBoxValues;
    Logger logger;

    LookUpAndAssignVehicle(Context context,Activity activity,String action,boolean isFinishParentActivity){
        this.context = context;
        this.action = action;
        this.parentActivity =activity;
        this.isFinishParentActivity = isFinishParentActivity;
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        connectionAdapter = BlackBoxConnectionAdapter.getConnectionAdapter(this.context);
        this.dbAdapter = IDDLDbAdapter.getInstance(this.context);
        logger =  LoggerFactory.getLogger("BB_LOGS");
        appUtil = new ApplicationUtil(this.context);
        blackBoxValues = BlackBoxValues.INSTANCE;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This HUD is dismissed on every onPostExecute branch and on the empty-map path below.
        MWProgressHUD.showProgressHUD(parentActivity,"Working...");
        logger.info("      Action "+ action);

        try {
            if (action.equals("Initiate ELD") || action.equals("InitiateELDWithVehicle")) {
                bluetoothDeviceMap = this.blackBoxValues.bluetoothFilteredDeviceMap;
                logger.info("      bluetoothDeviceMap size = "+bluetoothDeviceMap.size());
                // With no devices the task cancels itself, so onCancelled runs instead of
                // onPostExecute; the HUD is dismissed and listeners are told to close their
                // dialogs here instead.
                if (bluetoothDeviceMap.size() == 0) {
                    String deviceLabel = "ELD";
                    // The toast names the device "AOBRD" under that subscription and "ELD"
                    // otherwise.
                    if(appUtil.isAOBRDSubscription())
                        deviceLabel = "AOBRD";

                    Toast.makeText(context, deviceLabel + " Plug-in Device not available", Toast.LENGTH_SHORT).show();
                    logger.info("     "+deviceLabel + " Plug-in Device not available");
                    appUtil.sendBroadcast("CloseProgressDialog");
                    appUtil.sendBroadcast("fragmentupdater");
                    cancel(true);
                    MWProgressHUD.dismiss();
                } else {
                    if(action.equals("Initiate ELD")){
                        Toast.makeText(context, "Vehicle Auto Assignment Started!",Toast.LENGTH_SHORT).show();
                        logger.info("      Vehicle Auto Assignment Started!");
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
            logger.info("      Exception at onPreExecute().LookUpAndAssignVehicle");
        }



    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        // Order: vendor type, equipment number, plate, VIN, user name, password, email, vehicle
        // uuid, device serial, view, update-serial flag ("true" or anything else), optional
        // equipment type. Fewer than eleven throws ArrayIndexOutOfBoundsException.
        String vendorType = params[0];
        equipNumber = params[1];
        licensePlate = params[2];
        vin = params[3];
        String userName = params[4];
        String password = params[5];
        String userEmail = params[6];
        VehicleUuid = params[7];
        String blackBoxSerial = params[8];
        currentView = params[9];
        String updateBlackBoxSerial = params[10];
        if(params.length > 11){
            equipmentType = params[11];
        }
        // Records the start of this ELD process as epoch milliseconds in text form.
        appUtil.setSetting(context, "ELDProcessStartTime", Long.toString(new DateTime().getMillis()));
        LogUtil.i("     Vehicle VIN = "+ vin);
        LogUtil.i("     BlackBoxSerial = " + blackBoxSerial);
        LogUtil.i("     Action = " + action);

        logger.info("      connect" +appUtil.getSetting(context,"connect","").equals("Yes"));

        // Device selection runs only when the "connect" setting is exactly "Yes" and an adapter
        // was obtained; otherwise blackBoxName and blackBoxAddress keep their earlier values,
        // empty on a first run.
        if (appUtil.getSetting(context,"connect","").equals("Yes") && connectionAdapter != null) {

            logger.info("      Getting the information of remote device to connect");

            blackBoxName = "";
            blackBoxAddress = "";


            if (bluetoothDeviceMap != null) {
                // A lone device is taken even if its label does not match the serial, because the
                // flag lets the else-if branch below adopt it.
                if (bluetoothDeviceMap.size() == 1) {
                    isUpdateBlackBoxSerial = true;
                }
                for (IDDLBluetoothDevice iddlDevice : bluetoothDeviceMap.values()) {
                    BluetoothDevice device = iddlDevice.getBluetoothDevice();
                    UsbDevice usbDevice = iddlDevice.getUsbDevice();

                    String btDeviceBLEName = "";

                    // USB entries carry no BluetoothDevice, so their decimal vendor ID is the
                    // label compared with the serial; a Bluetooth device without a name gets an
                    // empty label.
                    if(device != null) {
                        if (device.getName() == null) {
                            btDeviceBLEName = "";
                        } else {
                            btDeviceBLEName = device.getName();
                        }
                    } else {
                        btDeviceBLEName = Integer.toString(usbDevice.getVendorId());
                    }
                    // The comparison ignores case, so serial "abc12" matches a device named
                    // "ABC12"; a match is used and the loop stops.
                    if (btDeviceBLEName.equalsIgnoreCase(blackBoxSerial)) {


                        // For "Serial Port" connections the product ID becomes the address and the
                        // vendor ID the name, both in decimal; otherwise only a named Bluetooth
                        // device fills them, and they are left unchanged when it has no name.
                        if (appUtil.getSetting(context, "ConnectionType", "BLE").equals("Serial Port")) {
                            blackBoxAddress = Integer.toString(usbDevice.getProductId());
                            blackBoxName = Integer.toString(usbDevice.getVendorId());
                        }else {
                            if (device != null && device.getName() != null) {
                                blackBoxAddress = device.getAddress();
                                blackBoxName = device.getName();
                            }
                        }
                        // On a match, the caller's flag decides whether the name is later saved as
                        // the ELD ID, overriding the single-device default.
                        if (updateBlackBoxSerial.equals("true")) {
                            isUpdateBlackBoxSerial = true;
                        } else {
                            isUpdateBlackBoxSerial = false;
                        }
                        break;
                    } else if (isUpdateBlackBoxSerial) {


                        // With no match so far, each device seen while the flag is set overwrites
                        // the choice, so the last device visited wins unless a later one matches.
                        if (appUtil.getSetting(context, "ConnectionType", "BLE").equals("Serial Port")) {
                            blackBoxAddress = Integer.toString(usbDevice.getProductId());
                            blackBoxName = Integer.toString(usbDevice.getVendorId());
                        }else {
                            if (device != null && device.getName() != null) {
                                blackBoxAddress = device.getAddress();
                                blackBoxName = device.getName();
                            }
                        }
                        isUpdateBlackBoxSerial = true;
                    }
                }
            }

        }
        // Network state picks between the server path and the local database path.
        boolean isConnected = ConnectionUtil.isConnectedToNetwork(context);
        logger.info("      isConnectedToNetwork  "+isConnected);
        if (isConnected) {
            // A VIN together with an ELD action goes straight to a device connection; every other
            // case, including an ELD action with an empty VIN, uses the server lookup below.
            if (vin != null && !vin.equals("") && action != null && (action.equals("Initiate ELD") || action.equals("InitiateELDWithVehicle"))) {
                logger.info("     Connecting BB ...");
                logger.info("     BB Name--"+blackBoxName+", BB Address--"+blackBoxAddress);
                // Only "Initiate ELD" registers vehicle and device remotely and extends the local
                // access list first; "InitiateELDWithVehicle" just stores the selection.
                if (action.equals("Initiate ELD")) {
                    new Common().assignVehicleBB(vendorType, equipNumber, licensePlate, vin, userName, password, userEmail, blackBoxSerial,context);
                    updateVehicleRecord();
                }
                // These four settings hold the vehicle and device for the connection that
                // onPostExecute starts.
                appUtil.setSetting(context, "VINTOLOCK", vin);
                appUtil.setSetting(context, "BBUuid", VehicleUuid);
                appUtil.setSetting(context, "ELD_ID", blackBoxName);
                appUtil.setSetting(context, "BlackBoxAddress", blackBoxAddress);

                result = "BLECONNECT";
            }
            else {
                logger.info("      Calling api "+"retreiveVehicle");
                JsonObject params1 = new JsonObject();
                params1.addProperty("email",userEmail);
                params1.addProperty("equipment",equipNumber);
                params1.addProperty("license",licensePlate);
                ApiInterface apiInterface = BackgroundServiceGenerator.getInstance(context).createService(ApiInterface.class, userName, password);
                Call<JsonObject> call;
                // CyntrX and Vecima vendors are looked up by email, equipment and plate only;
                // other vendors also send the VIN.
                if(vendorType.equals("CyntrX") || vendorType.equals("Vecima")){
                    call = apiInterface.retreiveVehicleCyntrxOrVecima(params1);
                } else {
                    params1.addProperty("vin",vin);
                    call = apiInterface.retreiveVehicle(params1);
                }
                // enqueue returns at once, so "autoAssign" reaches onPostExecute before the reply
                // arrives. A successful response later updates the access list and syncs again; a
                // failure only shows a toast that names a socket problem or the exception class.
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(response.isSuccessful()){
                            updateVehicleRecord();
                            syncData();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if ((t instanceof SocketException) || (t instanceof SocketTimeoutException)) {
                            appUtil.showToastMessage("Connection Error",Toast.LENGTH_SHORT);
                        } else {
                            appUtil.showToastMessage("Please try again..."+t.getClass().getName(),Toast.LENGTH_SHORT);
                        }
                    }
                });
                result = "autoAssign";

            }
        } else {
            // Offline, the same four settings are stored for a device connection without
            // contacting the server.
            if (!vin.equals("") && (action.equals("Initiate ELD") || action.equals("InitiateELDWithVehicle"))) {
                logger.info("     Connecting BB ...");
                logger.info("     BB Name--"+blackBoxName+", BB Address--"+blackBoxAddress);
                appUtil.setSetting(context, "VINTOLOCK", vin);
                appUtil.setSetting(context, "BBUuid", VehicleUuid);
                appUtil.setSetting(context, "ELD_ID", blackBoxName);
                appUtil.setSetting(context, "BlackBoxAddress", blackBoxAddress);

                result = "BLECONNECT";
            }
            // Every action except "InitiateELDWithVehicle" records the assignment locally, so an
            // offline "Initiate ELD" both returns BLECONNECT and writes the sharing row.
            if (!action.equals("InitiateELDWithVehicle")) {
                String MWEditAccess = "";
                String owner = "";
                String provider = appUtil.getSetting(context, "OWNER ", "");
                JSONArray MWEditAccessNewJSONArray = new JSONArray();
                Cursor cursor = null;
                try {
                    // Reads the access list and owner of the vehicle's non-deleted rows; the owner
                    // becomes admin_uuid if a sharing row has to be inserted.
                    cursor = dbAdapter.rawQuery("SELECT MWEditAccess, owner FROM Vehicle WHERE uuid = "
                            + sqlString(VehicleUuid) + " AND deleted != 1 ", null);
                    if (cursor != null) {
                        cursor.moveToFirst();

                        int line = 0;

                        // If several rows match, the last one whose access list lacks the provider
                        // supplies MWEditAccess and owner. If every row already lists the
                        // provider, the first row supplies both and its list is kept as it is.
                        while (line < cursor.getCount()) {
                            if (!cursor.getString(0).contains(provider) || MWEditAccess.equals("")) {
                                MWEditAccess = cursor.getString(0);
                                owner = cursor.getString(1);
                            }
                            cursor.moveToNext();
                            line++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // An existing list gets the provider appended unless it already lists the provider. If the stored text is not valid
                // JSON, the exception leaves the array empty, and the Vehicle row is then written
                // with "[]".
                if (!MWEditAccess.equals("")) {
                    try {
                        MWEditAccessNewJSONArray = new JSONArray(MWEditAccess);
                        // Presence is tested by substring on the raw JSON text, so the provider is
                        // appended at most once; for example, ["p1"] with provider p2 becomes
                        // ["p1","p2"].
                        if (!MWEditAccess.contains(provider)) MWEditAccessNewJSONArray.put(provider);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no matching row or an empty list, the new array holds only the
                    // provider.
                    MWEditAccessNewJSONArray = new JSONArray();
                    MWEditAccessNewJSONArray.put(provider);
                }

                // UTC time with milliseconds and a literal Z suffix, used for both the created and
                // the modified columns.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String currentTime = sdf.format(new Date());
                boolean isContentIdExists = false;
                // The count decides between updating and inserting, so repeated runs for the same
                // uuid refresh the existing sharing row instead of adding another one.
                try {
                    cursor = dbAdapter.rawQuery("SELECT COUNT(*) FROM OfflineVehicleSharing WHERE content_id = "
                            + sqlString(VehicleUuid), null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        if (cursor.getInt(0) > 0) {
                            isContentIdExists = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                try {
                    if (isContentIdExists) {
                        dbAdapter.execSQL("UPDATE OfflineVehicleSharing SET Assignment = '1', created = "
                                + sqlString(currentTime) + " WHERE content_id = " + sqlString(VehicleUuid));
                    } else {
                        dbAdapter.execSQL("INSERT INTO OfflineVehicleSharing(content_id, Assignment, created, admin_uuid, isNew_Equipment) VALUES"
                                + "(" + sqlString(VehicleUuid) + ", '1', " + sqlString(currentTime) + ", " + sqlString(owner) + ", '0')");
                    }

                    // The array is written as its JSON text, with modified set to the same
                    // timestamp and synced reset to '0'.
                    dbAdapter.execSQL("UPDATE Vehicle SET MWEditAccess = " + sqlString(MWEditAccessNewJSONArray) + ", "
                            + "modified = " + sqlString(currentTime) + ", "
                            + "synced = '0' WHERE uuid = " + sqlString(VehicleUuid));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Inspection and IFTA views receive the vehicle identifiers and the "inspections" popup
        // key.
        if (currentView.equals("IDDLInspection") || currentView.equals("IFTA")) {
            appUtil.setSetting(context, "dialogpopup", "inspections");
            appUtil.setSetting(context, "Ins_licensePlate", licensePlate);
            appUtil.setSetting(context, "Ins_vin", vin);
            appUtil.setSetting(context, "Ins_equipNumber", equipNumber);
        }
        // Runs on every path, so a server lookup that succeeds triggers synchronization twice.
        syncData();
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Written only here, so updateVehicleRecord calls made during doInBackground read the
        // CurrentView that was stored before this run.
        appUtil.setSetting(context, "CurrentView", currentView);

        logger.info("      Result  "+ result);

        // Before the service starts, addNewColumn is called for four Vehicle columns tied to this
        // vehicle's uuid.
        if (result.equals("BLECONNECT")) {
            appUtil.setSetting(context, "STATUS", "Connecting");

            CommonData data = new CommonData(context);
            data.addNewColumn("Vehicle", "Black_Box_Serial", VehicleUuid, "STRING", "Text", "1", "0", "1", true);
            data.addNewColumn("Vehicle", "Odometer_Offset", VehicleUuid, "NUMBER", "Number", "1", "0", "1", true);
            data.addNewColumn("Vehicle", "Offset_Ratio", VehicleUuid, "NUMBER", "Number", "1", "0", "1", true);
            data.addNewColumn("Vehicle", "Sequence_ID", VehicleUuid, "STRING", "Text", "0", "1", "1", true);

            if(action.equals("Initiate ELD")) {
                Toast.makeText(context, "Vehicle Auto Assignment Done!", Toast.LENGTH_SHORT).show();
            }
            // Only when the flag is set is the device name stored as the vehicle's ELD ID and a
            // sync started; otherwise the stored ID is left as it is.
            if (isUpdateBlackBoxSerial) {
                appUtil.updateVehicleELD_ID(VehicleUuid, blackBoxName);
                SynchronizationComponent synchronizationComponent = SynchronizationComponent.getInstance();
               synchronizationComponent.startSynchronization();
            }

            MWProgressHUD.dismiss();
            BlackBoxHelper mBlackBoxHelper = new BlackBoxHelper(context);

            // Uses the name and address picked in doInBackground; both are empty when no device
            // was selected.
            mBlackBoxHelper.startBlackBoxService(context, blackBoxName, blackBoxAddress, equipNumber, licensePlate, vin);

        } else if (result.equals("autoAssign")) {
            MWProgressHUD.dismiss();
            // In the Vehicle view, an equipment type that is non-empty and not among the non-power
            // units requests the "VehicleAssign" popup; closeDialog is broadcast in either case.
            if (currentView.equals("Vehicle")) {
                if(equipmentType != null && !equipmentType.equals("") &&  !appUtil.getNonPowerUnits(null).contains(equipmentType)){
                    appUtil.setSetting(context, "dialogpopup", "VehicleAssign");
                }
                Intent intent = new Intent("fragmentupdater");
                intent.putExtra("key", "closeDialog");
                context.sendBroadcast(intent);
            } else if (currentView.equals("IDDLInspection") || currentView.equals("IFTA")) {
                appUtil.setSetting(context, "startDialog", "true");
                Intent intent = new Intent("dialogupdater");
                intent.putExtra("key", "stopDialog");
                context.sendBroadcast(intent);
            }
        }else if(!result.equals("")){
            // Any other non-empty result is shown as the message of a "Failed" dialog.
            MWProgressHUD.dismiss();
            try {
                CustomAlertDialog.Builder alert = new CustomAlertDialog.Builder(parentActivity);
                alert.setTitle("Failed").setMessage(result);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alert.create().show();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else {
            // An empty result comes only from the offline path without a device connection; it is
            // handled like autoAssign, except the popup key is "Vehicle" and IFTA gets no
            // broadcast.
            if (currentView.equals("Vehicle")) {
                if(equipmentType != null && !equipmentType.equals("") &&  !appUtil.getNonPowerUnits(null).contains(equipmentType)){
                    appUtil.setSetting(context, "dialogpopup", "Vehicle");
                }
                Intent intent = new Intent("fragmentupdater");
                intent.putExtra("key", "closeDialog");
                context.sendBroadcast(intent);
            } else if (currentView.equals("IDDLInspection")) {
                appUtil.setSetting(context, "startDialog", "true");
                Intent intent = new Intent("dialogupdater");
                intent.putExtra("key", "stopDialog");
                context.sendBroadcast(intent);
            }
            MWProgressHUD.dismiss();
        }

        try{
            // When the constructor flag is set, finish is attempted after whichever branch ran,
            // including the failure dialog.
            if(isFinishParentActivity)
                parentActivity.finish();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Wraps the value's text in single quotes and doubles any inner quote, so ab'c becomes
     * 'ab''c'; a null value becomes the quoted text null.
     */
    private static String sqlString(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Starts synchronization while a context is set; exceptions are printed and swallowed so the
     * caller carries on.
     */
    private void syncData(){
        try {
            if (context != null) {
                SynchronizationComponent synchronizationComponent = SynchronizationComponent.getInstance();
                synchronizationComponent.startSynchronization();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the Vehicle table is missing, or when no vehicle owned by someone else
     * lists the current owner in its access list; a table with no non-deleted rows returns false.
     * Example: owner A, with B's vehicle listing A, gives count 1 and false.
     */
    public boolean isNoAssignedVehicle() {
        boolean isNoAssignedVehicle = true;

        if (appUtil.checkTableExists("Vehicle")) {
            Cursor cursor = dbAdapter.rawQuery("SELECT * FROM Vehicle WHERE deleted != 1", null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                int count = 0;

                while (!cursor.isAfterLast()) {

                    // A row counts only when its owner differs from the setting and its
                    // access-list text contains that setting.
                    if (!appUtil.getSetting(context, "OWNER ", "").equals(cursor.getString(cursor.getColumnIndex("owner")))) {
                        if (cursor.getString(cursor.getColumnIndex("MWEditAccess")).contains(appUtil.getSetting(context, "OWNER ", ""))) {
                            count = count +1;

                            if (cursor.getColumnIndex("Black_Box_Serial") != -1
                                    && !cursor.isNull(cursor.getColumnIndex("Black_Box_Serial"))) {
                                cursor.getString(cursor.getColumnIndex("Black_Box_Serial"));
                            }
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                logger.info("   Total Vehicles already assigned----"+count);
                if(count != 0){
                    isNoAssignedVehicle = false;
                }
            } else {
                isNoAssignedVehicle = false;
            }
        }


        return isNoAssignedVehicle;
    }

    /**
     * Adds the provider to the vehicle's access list like the offline path, but leaves owner,
     * modified and synced untouched, then closes or refreshes dialogs according to the stored
     * CurrentView. Exceptions are printed and swallowed.
     */
    private void updateVehicleRecord() {
        try {
            Cursor cursor = null;
            String MWEditAccess = "";
            // This reads the setting, not the field; during doInBackground it still holds the
            // value from before this run.
            String currentView = appUtil.getSetting(context,"CurrentView","");
            String provider = appUtil.getSetting(context, "OWNER ", "");
            JSONArray MWEditAccessNewJSONArray = new JSONArray();

            cursor = dbAdapter.rawQuery("SELECT MWEditAccess, owner FROM Vehicle WHERE uuid = " + sqlString(VehicleUuid) + " AND deleted != 1 ", null);
            if (cursor != null) {
                cursor.moveToFirst();

                int line = 0;

                // Same row choice as the offline block: the last row missing the provider wins,
                // and the first row is used when every row has it.
                while (line < cursor.getCount()) {
                    if (!cursor.getString(0).contains(provider) || MWEditAccess.equals("")) {
                        MWEditAccess = cursor.getString(0);
                    }
                    cursor.moveToNext();
                    line++;
                }
                cursor.close();
            }


            if (!MWEditAccess.equals("")) {
                try {
                    MWEditAccessNewJSONArray = new JSONArray(MWEditAccess);
                    if (!MWEditAccess.contains(provider)) MWEditAccessNewJSONArray.put(provider);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                MWEditAccessNewJSONArray = new JSONArray();
                MWEditAccessNewJSONArray.put(provider);
            }



            // The update has no deleted filter, so every row with this uuid receives the list.
            dbAdapter.execSQL("UPDATE Vehicle SET MWEditAccess = " + sqlString(MWEditAccessNewJSONArray) + " WHERE uuid = " + sqlString(VehicleUuid));

            // The Vehicle view requests the VehicleAssign popup; inspection and IFTA views set
            // both the start and the vehicle-popup flags before broadcasting stopDialog.
            if (currentView.equals("Vehicle")) {
                appUtil.setSetting(context, "dialogpopup", "VehicleAssign");

                Intent intent = new Intent("fragmentupdater");
                intent.putExtra("key", "closeDialog");
                context.sendBroadcast(intent);

            } else if (currentView.equals("IDDLInspection") || currentView.equals("IFTA")) {

                appUtil.setSetting(context, "startDialog", "true");
                appUtil.setSetting(context, "inspectionVehiclepopup", "true");

                Intent intent = new Intent("dialogupdater");
                intent.putExtra("key", "stopDialog");
                context.sendBroadcast(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
