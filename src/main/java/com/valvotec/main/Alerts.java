/*
 * Parcelable holder for three strings: a date, an alert type and a description. The private Parcel
 * constructor must read the fields in the same order writeToParcel writes them. CREATOR exposes
 * that constructor for unparceling and array creation.
 */
package com.valvotec.main;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/* List view Item - Date , alert Type , discription
 * 
 */

public class Alerts implements Parcelable{
	
	String date= null;
	String alertType= null;
	String discription= null;
	
	public Alerts(){

	}
	
	/**
	 * Reads date, then alertType, then discription. Changing this order or the order in
	 * writeToParcel on only one side would swap values between fields.
	 */
	private Alerts(Parcel in) {
		date= in.readString();
		alertType= in.readString();
		discription= in.readString();	
	}
	
	public Alerts(String date,String AlertType,String Discription) {
		this.date = date;
		this.alertType = AlertType;
		this.discription = Discription;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	public String getDiscription() {
		return discription;
	}

	public void setDiscription(String discription) {
		this.discription = discription;
	}

	public static final Parcelable.Creator<Alerts> CREATOR = new Parcelable.Creator<Alerts>() {
		
		@Override
		public Alerts createFromParcel(Parcel source) {
			return new Alerts(source);
		}
		@Override
		public Alerts[] newArray(int size) {
			return new Alerts[size];
		}
	};
	
	@Override
	public int describeContents() {
		// Returns 0 because only strings are written, with no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		 // Logs the flags value under the tag "TAG" on every write.
		 Log.v("TAG", "writeToParcel..."+ flags);
		parcel.writeString(date);
		parcel.writeString(alertType);
		parcel.writeString(discription);		
	}
}
