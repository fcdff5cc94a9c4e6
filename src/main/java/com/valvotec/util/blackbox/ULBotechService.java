package com.valvotec.util.blackbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.nordicsemi.nrfUARTv2.UartService;
import com.peltanex.UsbService;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

/**
 * State used for ULBotech device communication, including timers, transport
 * handles, receivers, counters, flags and cached vehicle and location values.
 */
public class ULBotechService {
    /**
     * This is static and public, so every instance and any caller shares one value. A write from
     * one instance is seen by all the others.
     */
    public static float lastProgress;
    private double VS_t;
    private String bbDate_t;
    private String bbSerialNum_t;
    private String VIN_t;
    /**
     * The 10 is only the starting capacity and the vector grows past it. Each Vector call is
     * synchronized on its own, but a check followed by a remove is not atomic unless both run
     * under one lock.
     */
    private Vector<byte[]> deviceFrameAcks = new Vector<>(10);
    private int dataDelay;
    /**
     * Bytes are stored boxed in a Vector, like the firmware data, so each call is synchronized on
     * its own.
     */
    private Vector<Byte> incomingData;
    private BlackBoxHelper blackBoxHelper;
    /**
     * Final fields like this one must be assigned exactly once in every constructor and cannot be
     * swapped later.
     */
    private final ServiceConnection usbServiceConnection;
    private final int commandResponseTimeout;
    private double mobileDeviceGPSSpeed;
    private IDDLDbAdapter dbAdapter;
    private String deviceID;
    private DateTimeFormatter dateFormat1;
    private BlackBoxValues blackBoxValues;
    /**
     * Each java.util.Timer owns a background thread. Once cancelled it cannot schedule again, so a
     * new Timer is needed to restart it.
     */
    private Timer tempCommandFrameTimer;
    private long firmwareSize;
    private long lastFirmwareDataSize;
    private int firmwareFrameIndex;
    private int deviceFrameIndex;
    private int commandFrameRetryCounter;
    /**
     * Each byte is stored as a boxed Byte, so a large firmware image takes far more memory here
     * than in a byte array.
     */
    private Vector<Byte> firmwareData = new Vector<>();
    /**
     * This is final, so the limit is fixed for the life of the instance.
     */
    private final int maxFrameIndex;
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private UsbService usbService;
    private UsbSerialDevice serialPort;
    private UsbDeviceConnection usbConnection;
    private double mostRecentLatitude;
    private double mostRecentLongitude;
    /**
     * Writes run on a single worker thread, so queued writes go out one at a time in the order
     * they were submitted. Because reads use a separate thread, a slow read does not hold up the
     * next write.
     */
    private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Reads also run on one thread, so incoming data is processed in the order it was submitted
     * and never in parallel with itself.
     */
    private ExecutorService readExecutorService = Executors.newSingleThreadExecutor();
    private double recentLongitude;
    private double recentLatitude;
    private double recentBinFrameLongitude;
    private double recentBinFrameLatitude;
    private double gpsHdop;
    private String gpsStatus;
    private String connectionType;
    private Logger logger;
    BroadcastReceiver update_Odometer_Receiver;
    BroadcastReceiver updateVehicleProtocol_Receiver;
    BroadcastReceiver bootLoader_Process_Receiver;
    BroadcastReceiver send_Odometer_Receiver;
    /**
     * This Timer has the same rule as the others: once cancelled, it must be replaced rather than
     * reused.
     */
    private Timer initialCommandTimer;
    private boolean isInitialCommand;
    private Timer firmwareUpgradeTimer;
    private Timer engineComplianceTimer;
    private Timer ulbotechDataTimer;
    private Timer ulbotechBinFrameValidatorTimer;
    /**
     * This is final, so it is set once per instance and stays constant after construction.
     */
    private final int polynomial;
    private final double _METER_TO_MILE_FACTOR;
    private boolean isBinFrameEnabled;
    BroadcastReceiver binFrame_State_Receiver;
    private boolean isMGSResponseReceived;
    private boolean isAutoUpdateOdometer;
    private final BroadcastReceiver mUsbReceiver;
    private UsbSerialInterface.UsbReadCallback mCallback;
    /**
     * Each call on this queue is synchronized by itself. A size check followed by a read or remove
     * needs outside locking if more than one thread touches the queue.
     */
    private Vector<ArrayList<Byte>> packageByteDataQueue = new Vector<>();
    private boolean isNormalized;
    private boolean isNewDataSetFound;
    private double mileage_t;
    private double highResolutionTotalVehicleDistance_t;
    private double lowResolutionTotalVehicleDistance_t;
    private double fuelLevel_t;
    private double odometer_t;
    private Context context;
    private double tripEngineHours_t;
    private double totalEngineHours_t;
    private double totalFuelUsed_t;
    private boolean isPowerCompliaceProcessed;
    private double distanceMilActivated_t;
    private double distanceCodeCleared_t;
    private Timer ulbotechCommandTimer;
    private DateTime eldStartDate;
    private DateTime elapsedTime;
    private boolean isEngineComplianceProcessed;
    BroadcastReceiver trigger_Data_Receiver;
    BroadcastReceiver sendCommand_Receiver;
    BroadcastReceiver force_Stop_Receiver;
    BroadcastReceiver update_offset_Receiver;
    BroadcastReceiver stopTrigger_Send_Data_Receiver;
    BroadcastReceiver stopTrigger_GoOnDuty_Prompt_Receiver;
    private boolean isTimeComplianceProcessed;
    private ApplicationUtil appUtil;
    private double engineFuelRate_t;
    private double engineHours_t;
    private double engineRpm_t;
    private boolean isDataFieldAvailable;
    private final double _METER_KM_FACTOR;
    private String mileageUnit;
    private DecimalFormat decimalFormat_8_digit;
    private boolean isVerifyFirmwareUpdate;
    private String odometerUnit;
    private String fuelUnit;
    private int gpsDirection;
    private int movingStatus;
    private double distanceCodeCleared;
    private double distanceMilActivated;
    private double totalFuelUsed;
    private double totalVehicleDistance;
    private int engineStatus;
    private String eventCode;
    private double engineRpm;
    private double vehicleSpeed_65096;
    private double vehicleSpeed_65265;
    private String vehicleProtocol;
    private int protocolNumber;
    private boolean isIgnitionOff;
    private boolean isVIN1CommandSent;
    private DateTimeFormatter dateFormat;
    private double mileage;
    private double vehicleSpeed_J1708;
    private double vehicleSpeed_OBDII;
    private boolean isPowerComplianceStage2;
    private byte[] binFrameAckBytes;
    private Timer binFrameRecoveryTimer;
    private int jamming;
    /**
     * This queue has the same rule: single calls are synchronized, but a sequence of calls is not.
     */
    private Vector<BLECommandQueue> sentCommandQueue = new Vector<>();
    private UartService mService;
    private int gpsSpeed;
    private int commandFrameIndex;
    private int resendDataBytesCounter;
    private int supportedMTU;
    private int configureParameterCounter;
    private int retryCounter;
    private boolean isLoginPerformed;
    private boolean isOdometerConfirmed;
    private boolean isWaitVINConfirm;
    private boolean isProtocolFieldExists;
    private boolean isConfigureParameters;
    private boolean isParameterConfigurationDone;
    private final double _MILE_TO_METER_FACTOR;
    private double fuelLevel;
    private double highResolutionTotalVehicleDistance;
    private double lowResolutionTotalVehicleDistance;
    private double vehicleSpeed;
    private double eldStartLatitude;
    private double eldStartLongitude;
    private double deviceGPSBasedOdometer;
    private String vehicleVIN;
    private String licensePlate;
    private String driverTimeZone;
    private String offsetCalculationType;
    private String protocolDescription;
    private String softwareVersion;
    private String vehicleUuid;
    private String vehicleEldId;
    private String eldAobrdStr;
    private ServiceConnection mServiceConnection;
    /**
     * The annotation only silences the lint check for API level. It does not make newer Bluetooth
     * APIs available on older devices.
     */
    @SuppressLint("NewApi")
    private final BluetoothGattCallback mGattCallback;
    private final BroadcastReceiver UARTStatusChangeReceiver;
    BroadcastReceiver vinConfirmationReceiver;

    private double longitude;
    private double latitude;
    private boolean isVINConfirmed;
}
