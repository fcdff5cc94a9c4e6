/*
 * Holds the answers to a QI read as the text the terminal sent, with no parsing or units applied.
 * By count, the first 18 fields line up with A01-A18 and the remaining 26 with B01-B26. Every
 * field starts empty, so a read that fills only one group leaves the other group blank rather than
 * null.
 */
package com.lorvatix.info;

import java.io.Serializable;

/**
 * Terminal settings read with a QI package: A01-A18 terminal parameters, B01-B26 alarm settings.
 */
public class SettingInfo implements Serializable {
    public String terminalSN = "";
    public String bluetoothDeviceName = "";
    public String terminalRTCTime = "";
    public String terminalWorkMode = "";
    public String theFuelConsumptionType = "";
    public String theengineEmission = "";
    public String vehicleVINCode = "";
    public String licensePlateNumber = "";
    public String totalMileage = "";
    public String totalFuelConsumption = "";
    public String engineFlameOurDelayTime = "";
    public String swVersion = "";
    public String hardwareVersion = "";
    public String pidCollectType = "";
    public String comprehensiveDataIntervalTime = "";
    public String obdswVersion = "";
    public String obdhardwareVersion = "";
    public String historyCompletionSwitch = "";
    /**
     * The alarm settings begin here. Most ...Switch fields are followed by the ...ThresholdValue
     * field that goes with them.
     */
    public String powerOnAlarmSwitch = "";
    public String ignitiOnAlarmSwitch = "";
    public String flameOutAlarmSwitch = "";
    public String overSpeedAlarmSwitch = "";
    public String overSpeedThresholdValue = "";
    public String packingWithoutFlameOutSwitch = "";
    public String packingWithoutFlameOurTimeThresholdValue = "";
    public String lowVoltageAlarmSwitch = "";
    public String lowVoltageAlarmThresholdValue = "";
    public String engineCoolantTemperatureTooHighAlarmSwitch = "";
    public String engineCoolantTemperatureTooHighAlarmThresholdValue = "";
    public String engineRevolutionTooHighAlarmSwitch = "";
    public String engineRevolutionTooHighAlarmThresholdValue = "";
    public String collisionAlarmSwitch = "";
    public String collisionAlarmThresholdValue = "";
    public String shakeEventSwitch = "";
    public String shakeThresholdValue = "";
    public String towAlarmSwitch = "";
    public String dangerousDriving = "";
    public String dangerousDrivingThresholdValue = "";
    public String fatigueDrivingSwitch = "";
    public String fatigueDrivingThresholdValue = "";
    public String accelerationAlarmSwitch = "";
    public String accelerationAlarmThresholdValue = "";
    public String slowdownAlarmSwitch = "";
    public String slowdownAlarmThresholdValue = "";
}
