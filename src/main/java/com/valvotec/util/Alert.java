/*
 * Value object for a named alert at a point in time, ordered by that time and passable as a Parcel
 * or by Java serialization. The Parcel form writes the time as epoch milliseconds, then the name,
 * text and type. The private Parcel constructor reads them back in exactly that order, so changing
 * one side alone scrambles the fields.
 */
package com.valvotec.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class Alert implements Comparable<Alert>, Parcelable, Serializable{

    private static  final long serialVersionUID = 1L;
    private  DateTime alertTime;
    private String alertName;
    private String alertText;
    private String alertType;

    public Alert(String alertName, String alertText, DateTime alertTime, String alertType){

        this.alertName = alertName;
        this.alertText = alertText;
        this.alertTime = alertTime;
        this.alertType = alertType;
    }

    /**
     * Leaves alertType null. The time becomes the start of that day in the DateMidnight's own
     * zone.
     */
    public Alert(String alertName, String alertText, DateMidnight holidayDateTime){
        this.alertName = alertName;
        this.alertText = alertText;
        this.alertTime = holidayDateTime.toDateTime();
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String getAlertText() {
        return alertText;
    }

    public void setAlertText(String alertText) {
        this.alertText = alertText;
    }

    public DateTime getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(DateTime alertTime) {
        this.alertTime = alertTime;
    }

    public String getAlertType(){return alertType;}

    public void setAlertType(String alertType){this.alertType = alertType;}

    public String toString(){
        return "Alert Type: "+alertName + "\nAlert Text: "+alertText + "\nAlert Date: " +alertTime;
    }

    /**
     * Ordering uses alertTime alone, so two alerts at the same instant compare as 0. Both alerts
     * need a non-null alertTime.
     */
    @Override
    public int compareTo(Alert alert) {
        return this.alertTime.compareTo(alert.alertTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //since Joda has no parcels, use long. can be deserialized later as new DateTime(longvalue)
        Log.v("TAG", "writeToParcel..."+flags);
        dest.writeLong(alertTime.getMillis());
        dest.writeString(alertName);
        dest.writeString(alertText);
        dest.writeString(alertType);
    }

    public static final Parcelable.Creator<Alert> CREATOR
            = new Parcelable.Creator<Alert>() {
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };

    private Alert(Parcel in) {
        // new DateTime(long) restores the instant in the default time zone, not in the zone the
        // alert was made with.
        alertTime = new DateTime(in.readLong());
        alertName = in.readString();
        alertText = in.readString();
        alertType = in.readString();
    }
}
