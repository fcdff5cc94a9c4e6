/*
 * Holds one driver log entry's start date and entry type as two strings and passes them between
 * Android components through a Parcel, rebuilt by CREATOR.
 */
package com.valvotec.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class DriverLogEntries implements Parcelable {

	public String entryType;
	public String startDate;
	Context context;
	
    public DriverLogEntries(String startDate, String entryType) {
		this.startDate = startDate;
		this.entryType = entryType;
	}
    
    public DriverLogEntries(Parcel in) {
    	startDate = in.readString();
    	entryType = in.readString();		
	}
    
    public DriverLogEntries() {
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor's read order, startDate then entryType, or
		// the two fields come back swapped.
		dest.writeString(startDate);
		dest.writeString(entryType);
    }

	@Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DriverLogEntries> CREATOR = new Parcelable.Creator<DriverLogEntries>() {
		@Override
        public DriverLogEntries createFromParcel(Parcel in) {
            return new DriverLogEntries(in);
        }

		@Override
        public DriverLogEntries[] newArray(int size) {
            return new DriverLogEntries[size];
        }
    };
}
