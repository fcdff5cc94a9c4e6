/*
 * Holds one driver log entry: a log type and start time, plus optional odometer, location, remarks
 * and creation and modified times, each time kept both as a Joda DateTime and as a separate string
 * field that nothing here keeps in step. Entries sort by start time, with the modified time
 * breaking ties, so a list of them can be put in time order. toJSONString serialises part of the
 * entry to a JSON string, and toString gives a short two-line summary.
 */
package com.valvotec.util;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverStatus implements Comparable<DriverStatus>, Serializable {
	
	private static final long serialVersionUID = 1L;
	private String driverLogType;
	private DateTime driverLogStartTime;
	private String driverLogStartTimeStr;
	private Double odometer;
	private String locationName;
	private String remarks;
	private DateTime creationDateTime;
	private DateTime modifiedDateTime;	
	private String creationDateStr;
	private String modifiedDateStr;

	public DriverStatus() {
		
	}
	
	/**
	 * Leaves odometer, location, remarks and all timestamps null, so such an instance can only be
	 * compared with one whose start time differs, because a tie reads modifiedDateTime.
	 */
	public DriverStatus(String driverLogType, DateTime driverLogStartTime) {
		this.driverLogStartTime = driverLogStartTime;
		this.driverLogType = driverLogType;
	}
	/**
	 * creationDateTime is not set here and stays null; modifiedDateTime is the value compareTo
	 * uses to break start-time ties.
	 */
	public DriverStatus(String driverLogType, DateTime driverLogStartTime, Double odometer, String locationName, String remarks, DateTime modifiedDateTime) {
		this.driverLogStartTime = driverLogStartTime;
		this.driverLogType = driverLogType;
		this.odometer = odometer;
		this.locationName = locationName;
		this.remarks = remarks;
		this.modifiedDateTime = modifiedDateTime;
	}
	
	public String getDriverLogType() {
		return driverLogType;
	}
	public void setDriverLogType(String driverLogType) {
		this.driverLogType = driverLogType;
	}
	public DateTime getDriverLogStartTime() {
		return driverLogStartTime;
	}
	public void setDriverLogStartTime(DateTime driverLogStartTime) {
		this.driverLogStartTime = driverLogStartTime;
	}
	@Override
	public int compareTo(DriverStatus another) {
		// Example: two entries starting at the same instant give 0 here, so the one with the
		// earlier modifiedDateTime sorts first; the receiver's start time must be non-null and, on
		// a tie, so must its modified time.
		int result =  this.driverLogStartTime.compareTo(another.getDriverLogStartTime());
		if (result == 0) {
			return this.modifiedDateTime.compareTo(another.modifiedDateTime);
		} else {
			return result;
		}
	}

	public Double getOdometer() {
		return odometer;
	}

	public void setOdometer(Double odometer) {
		this.odometer = odometer;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public DateTime getCreationDateTime() {
		return creationDateTime;
	}

	public void setCreationDateTime(DateTime creationDateTime) {
		this.creationDateTime = creationDateTime;
	}

	public DateTime getModifiedDateTime() {
		return modifiedDateTime;
	}

	public void setModifiedDateTime(DateTime modifiedDateTime) {
		this.modifiedDateTime = modifiedDateTime;
	}

	public String getCreationDateStr() {
		return creationDateStr;
	}

	public void setCreationDateStr(String creationDateStr) {
		this.creationDateStr = creationDateStr;
	}

	public String getModifiedDateStr() {
		return modifiedDateStr;
	}

	public void setModifiedDateStr(String modifiedDateStr) {
		this.modifiedDateStr = modifiedDateStr;
	}

	public String getDriverLogStartTimeStr() {
		return driverLogStartTimeStr;
	}

	public void setDriverLogStartTimeStr(String driverLogStartTimeStr) {
		this.driverLogStartTimeStr = driverLogStartTimeStr;
	}

	public String toJSONString(){
		JSONObject j = new JSONObject();
		
		// The start time is dereferenced with toString, so a null start throws
		// NullPointerException, which the JSONException catch below does not handle; optional
		// fields map null to JSONObject.NULL so their keys still appear.
		try {
			j.put("Type Driver Log", this.driverLogType);
			j.put("Start", this.driverLogStartTime.toString());
			j.put("Odometer", this.odometer == null ? JSONObject.NULL : this.odometer);
			j.put("Location", this.locationName == null ? JSONObject.NULL : this.locationName);
			j.put("Remark", this.remarks == null ? JSONObject.NULL : this.remarks);
			j.put("Modified", this.modifiedDateTime == null ? JSONObject.NULL : this.modifiedDateTime);
			// success is true only when every preceding put went through.
			j.put("success", true);
		} catch (JSONException e) {
			// On failure the partly filled object is still returned, with success set to false; a
			// second failure here is only logged.
			try {
				j.put("success", false);
			} catch (JSONException e1) {
				Logger.getLogger(DriverStatus.class.toString()).log(Level.SEVERE, "Error creating JSON string of error.", e1);
			}
			Logger.getLogger(DriverStatus.class.toString()).log(Level.SEVERE, "Error creating JSON string of driver log.", e);
		}
		
		return j.toString();
	}
	
	@Override
	public String toString() {
		// Only type and start time are shown; a null value prints as the text null through string
		// concatenation.
		return "Log Type: " + this.getDriverLogType() + "\nStart Time: " + this.getDriverLogStartTime() + "\n";
	}
	
	
}
