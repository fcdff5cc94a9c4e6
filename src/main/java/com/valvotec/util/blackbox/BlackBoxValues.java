/*
 * Process-wide singleton that holds the live black-box state: connection flags, vehicle and device
 * identifiers, telemetry readings, and the Bluetooth device maps filled in by
 * BluetoothBroadcastReceiver. Callers read and write the public fields directly, with no locking.
 * resetAllValues returns the session to a disconnected state: it clears fields, persisted settings
 * and BBTriggerService timers, then stops device discovery. resetTriggerValues clears only vehicle
 * identity and readings, and leaves connection state alone.
 */
package com.valvotec.util.blackbox;

import android.content.Context;

import com.valvotec.main.BBInteractionService;
import com.valvotec.main.BBTriggerService;
import com.valvotec.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;

public class BlackBoxValues {
    /**
     * Created eagerly. The constructor is private and clone is refused, so code shares state
     * through this reference.
     */
    public static BlackBoxValues INSTANCE = new BlackBoxValues();

    /**
     * isELDFullState starts true while every other flag starts false. resetAllValues restores
     * that, but resetTriggerValues does not touch it.
     */
    public boolean isRunning = false,
            isConnected = false,
            isIgnitionOff = false,
            isODBII = false,
            isELDFullState = true,
            isCommand_K_Processed = false,
            isPassiveData = false,
            isPowerComplianceStage1 = false,
            DUMPFLUSH=false,
            isSeatBelt = false,
            isPtoStatus = false,
            isBootLoaderRunning=false;

    /**
     * mDeviceAddress starts null rather than empty, and vehicleDir starts at "0".
     */
    public String mDeviceAddress = null,
            VIN = "",
            vehicleName = "",
            blackBoxDate = "",
            blackBoxSerialNum = "",
            eldManufacture = "",
            boxType = "",
            vehicleDir = "0",
            triggerEvent = "",
            diagnosisProtocol = "",
            rawStreamOdometer = "",
            rawPreviousStreamOdometer = "";

    public double vehicleSpeed = 0.0,
            odometer = 0.0,
            totalEngineHours = 0.0,
            PTO = 0.0,
            fuelLevel = 0.0,
            totalFuelUsed = 0.0,
            totalIdleFuelUsed = 0.0,
            totalIdleHours = 0.0,
            engineHours = 0.0,
            seatBeltSwitch = 0.0,
            tripSuddenDeceleration = 0.0,
            engineFuelRate = 0.0,
            tripEngineHours = 0.0,
            streamOdometer = 0.0,
            previousStreamOdometer = 0.0,
            odometerCommand_O = 0.0,
            startOdo_Command_O = 0.0,
            endOdo_Command_O = 0.0,
            rpm = 0.0;
    public double mileage=0.0;
    public double highResolutionTotalVehicleDistance=0.0;
    public double lowResolutionTotalVehicleDistance=0.0;
    public double distanceMilActivated=0.0;
    public double distanceCodeCleared=0.0;
    /**
     * Only resetAllValues zeroes this counter.
     */
    public int binFrameMsgCounter = 0;

    /**
     * Both maps are keyed by the device's full Bluetooth name, and insertion order is kept. The
     * filtered map holds only supported, assigned or newly paired devices.
     */
    public LinkedHashMap<String, IDDLBluetoothDevice> bluetoothFilteredDeviceMap;
    public LinkedHashMap<String, IDDLBluetoothDevice> bluetoothAllDeviceMap;

    public DateTime eldDisconnectTime;
    /**
     * Stays null until assigned. The receiver creates it when a device pairs and the list is
     * missing.
     */
    public ArrayList<String> supportedDeviceList;
    private ApplicationUtil appUtil;
    /**
     * Held as a plain Object with no type check in the getter or setter.
     */
    private Object runningELDService;
    private BBInteractionService bbInteractionService;

    /**
     * The maps are created only here. Neither reset method clears them, so discovered devices
     * survive a reset.
     */
    private BlackBoxValues() {
        bluetoothFilteredDeviceMap = new LinkedHashMap<>();
        bluetoothAllDeviceMap = new LinkedHashMap<>();
    }

    /**
     * Restores the flags, strings and most readings to their declared defaults.
     * previousStreamOdometer, eldDisconnectTime, supportedDeviceList, the device maps and both
     * service references keep their values. context must be non-null because it is used for the
     * settings and discovery calls.
     */
    public void resetAllValues(Context context) {
        //Static Values
        isRunning = false;
        isConnected = false;
        isIgnitionOff = false;
        isODBII = false;
        isELDFullState = true;
        isCommand_K_Processed = false;
        isPassiveData = false;
        isPowerComplianceStage1 = false;
        DUMPFLUSH=false;
        isSeatBelt = false;
        isPtoStatus = false;
        isBootLoaderRunning=false;
        mDeviceAddress = null;
        VIN = "";
        vehicleName = "";
        blackBoxDate = "";
        blackBoxSerialNum = "";
        eldManufacture = "";
        boxType = "";
        vehicleDir = "0";
        triggerEvent = "";
        diagnosisProtocol = "";
        rawStreamOdometer = "";
        rawPreviousStreamOdometer = "";


        //Calculated Values
        vehicleSpeed = 0.0;
        odometer = 0.0;
        totalEngineHours = 0.0;
        PTO = 0.0;
        fuelLevel = 0.0;
        totalFuelUsed = 0.0;
        totalIdleFuelUsed = 0.0;
        totalIdleHours = 0.0;
        engineHours = 0.0;
        seatBeltSwitch = 0.0;
        tripSuddenDeceleration = 0.0;
        engineFuelRate = 0.0;
        tripEngineHours = 0.0;
        streamOdometer = 0.0;
        odometerCommand_O = 0;
        startOdo_Command_O = 0;
        endOdo_Command_O = 0;
        rpm = 0.0;
        mileage=0.0;
        highResolutionTotalVehicleDistance=0;
        lowResolutionTotalVehicleDistance=0;
        distanceMilActivated=0;
        distanceCodeCleared=0;
        binFrameMsgCounter = 0;

        // A new ApplicationUtil replaces the stored one on each call before the persisted settings
        // are rewritten.
        appUtil = new ApplicationUtil(context);
        appUtil.setSetting(context, "VINLOCK", "false");
        appUtil.setSetting(context, "ELD", "false");
        appUtil.setSetting(context, "ELDType", "ELD");
        appUtil.setSetting(context, "DEVICE", "");
        appUtil.setSetting(context, "STATUS", "Disconnected");
        appUtil.setSetting(context, "VehicleStatus", "");
        appUtil.setSetting(context, "DrivingStatus", "");
        appUtil.setSetting(context, "connect", "No");
        // These keys are deleted rather than set, so later reads fall back to their callers'
        // defaults.
        appUtil.removeSetting(context, "initNewVehicleTelemetry");
        appUtil.removeSetting(context, "initNewHistoryWithType");
        appUtil.removeSetting(context, "initNewDriverLogWithType");
        appUtil.removeSetting(context, "ResumeELD");
        appUtil.removeSetting(context, "isDownloadedData");

        // Clears BBTriggerService's static timing fields so the next session starts its
        // elapsed-time tracking from scratch.
        BBTriggerService.elapsedTimeMoving = null;
        BBTriggerService.elapsedTimeStart = null;
        BBTriggerService.elapsedTimeStop = null;
        BBTriggerService.elapsedTimeTelemetry = null;


        // Stopping discovery comes last, after the in-memory and persisted state has been cleared.
        DiscoverBluetoothDevices discoverBluetoothDevices = DiscoverBluetoothDevices.getInstance(context);
        discoverBluetoothDevices.stopSearchingDevices();
    }


    /**
     * Clears vehicle identity and most readings, but leaves connection flags, mDeviceAddress,
     * vehicleName, boxType, triggerEvent, diagnosisProtocol, vehicleDir, rpm, the Command_O
     * odometers, previousStreamOdometer and binFrameMsgCounter unchanged. No persisted settings
     * are touched.
     */
    public void resetTriggerValues() {
        isPtoStatus = false;
        VIN = "";
        blackBoxDate = "";
        blackBoxSerialNum = "";
        eldManufacture = "";
        rawStreamOdometer = "";
        rawPreviousStreamOdometer = "";


        //Calculated Values
        vehicleSpeed = 0.0;
        odometer = 0.0;
        streamOdometer = 0.0;
        totalEngineHours = 0.0;
        PTO = 0.0;
        fuelLevel = 0.0;
        totalFuelUsed = 0.0;
        totalIdleFuelUsed = 0.0;
        totalIdleHours = 0.0;
        engineHours = 0.0;
        seatBeltSwitch = 0.0;
        tripSuddenDeceleration = 0.0;
        engineFuelRate = 0.0;
        tripEngineHours = 0.0;
        mileage=0.0;
        highResolutionTotalVehicleDistance=0;
        lowResolutionTotalVehicleDistance=0;
        distanceMilActivated=0;
        distanceCodeCleared=0;
    }

    /**
     * Refuses cloning so the singleton cannot be copied this way.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public Object getRunningELDService() {
        return runningELDService;
    }

    public void setRunningELDService(Object runningELDService) {
        this.runningELDService = runningELDService;
    }

    public BBInteractionService getBbInteractionService() {
        return bbInteractionService;
    }

    public void setBbInteractionService(BBInteractionService bbInteractionService) {
        this.bbInteractionService = bbInteractionService;
    }

}
