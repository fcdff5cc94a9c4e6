/*
 * Carries one integrated data report as text fields, one per comma-separated field of the package,
 * plus three PIDInfo slots for parsed PID lists. Every text field starts empty rather than null.
 * The class is Serializable, so a report can be passed whole between components, and toString
 * prints the text fields for logging.
 */
package com.lorvatix.info;

import java.io.Serializable;

/**
 * IDR (integrated data report) package of the terminal, one field per comma-separated field.
 */
public class IDRInfo implements Serializable {
    public String terminalSN = "";
    public String idr = "";
    public String ignitionTime = "";
    /** Engine run time */
    public String runTime = "";
    public String locateStatus = "";
    public String latitude = "";
    public String longitude = "";
    public String gpsDataAndTime = "";
    public String satelliteNumber = "";
    public String gpsSpeed = "";
    public String direction = "";
    public String altitude = "";
    public String horizontalPositionPrecision = "";
    /** Vehicle status bits (hex): power, ignition on, ignition off */
    public String vehicleStatusBit = "";
    public String alarmEvents = "";
    public String alarmValues = "";
    public String mileage = "";
    public String fuelConsumption = "";
    public String vehicleVoltage = "";
    public String mil = "";
    public String diagnosisProtocol = "";
    /** PID data "pid/value/pid/value..." */
    public String pid = "";
    public String dtc = "";
    public String freezeFrame = "";
    public String snapshot = "";
    /**
     * Null until assigned. Unlike the text fields these three have no default, so check them
     * before use.
     */
    public PIDInfo pidValues;
    public PIDInfo freezeFramePids;
    public PIDInfo snapshotPids;

    @Override
    public String toString() {
        // Prints horizontalPositionPrecision under the label hdop, and leaves idr and the three
        // PIDInfo fields out.
        return "IDRInfo [terminalSN=" + terminalSN + ", ignitionTime=" + ignitionTime + ", runTime=" + runTime
                + ", locateStatus=" + locateStatus + ", latitude=" + latitude + ", longitude=" + longitude
                + ", gpsDataAndTime=" + gpsDataAndTime + ", satelliteNumber=" + satelliteNumber + ", gpsSpeed=" + gpsSpeed
                + ", direction=" + direction + ", altitude=" + altitude + ", hdop=" + horizontalPositionPrecision
                + ", vehicleStatusBit=" + vehicleStatusBit + ", alarmEvents=" + alarmEvents + ", alarmValues=" + alarmValues
                + ", mileage=" + mileage + ", fuelConsumption=" + fuelConsumption + ", vehicleVoltage=" + vehicleVoltage
                + ", mil=" + mil + ", diagnosisProtocol=" + diagnosisProtocol + ", pid=" + pid + ", dtc=" + dtc
                + ", freezeFrame=" + freezeFrame + ", snapshot=" + snapshot + "]";
    }
}
