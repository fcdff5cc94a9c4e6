/*
 * Carries one named field with its type, extended type and value, plus a file length and content
 * type, and string flags for removable, sticky and default that start as "1", "0" and "0". It
 * moves between Android components as a Parcelable: writeToParcel writes nine values, and CREATOR
 * rebuilds a Field through the private Parcel constructor, which reads them back in the same
 * order. It is also Serializable with a fixed serialVersionUID.
 */
package com.valvotec.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

public class Field implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String type;
    public String extendedtype;
    public String val;
    public long filelength;
    public String contentType;
    public String Removable = "1";
    public String isSticky = "0";
    public String isDefault = "0";

    /**
     * Starts at -1 and is not written to a Parcel, so a Field rebuilt through CREATOR always has
     * -1.
     */
    public int position = -1;

    public Field() {}

    /**
     * The only constructor that keeps the name unchanged and sets file length and content type;
     * isSticky and isDefault keep their "0" defaults.
     */
    public Field(String name, String type, String extendedtype, String val, String Removable, long filelength, String contentType) {
        this.name = name;
        this.type = type;
        this.extendedtype = extendedtype;
        this.val = val;
        this.Removable = Removable;
        this.filelength = filelength;
        this.contentType = contentType;
    }

    /**
     * Replaces each underscore in the name with a space, so "Trip_No" becomes "Trip No"; a null
     * name throws NullPointerException. File length stays 0 and content type null.
     */
    public Field(String name, String type, String extendedtype, String val, String Removable) {
        this.name = name.replace("_"," ");
        this.type = type;
        this.extendedtype = extendedtype;
        this.val = val;
        this.Removable = Removable;
    }

    /**
     * Same name handling as the five-argument constructor, also setting the sticky and default
     * flags.
     */
    public Field(String name, String type, String extendedtype, String val, String Removable, String isSticky, String isDefault) {
        this.name = name.replace("_"," ");
        this.type = type;
        this.extendedtype = extendedtype;
        this.val = val;
        this.Removable = Removable;
        this.isSticky = isSticky;
        this.isDefault = isDefault;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding a member means changing both, or
     * later values land in the wrong members.
     */
    private Field(Parcel in) {
        this.name = in.readString();
        this.type = in.readString();
        this.extendedtype = in.readString();
        this.val = in.readString();
        this.Removable = in.readString();
        this.filelength = in.readLong();
        this.contentType = in.readString();
        this.isSticky = in.readString();
        this.isDefault = in.readString();
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getExtendedtype() {
        return extendedtype;
    }
    public void setExtendedtype(String extendedtype) {
        this.extendedtype = extendedtype;
    }
    public String getVal() {
        return val;
    }
    public void setVal(String val) {
        this.val = val;
    }
    public long getFilelength() {
        return filelength;
    }
    public void setFilelength(long filelength) {
        this.filelength = filelength;
    }
    public String getContentType() {
        return contentType;
    }
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Log.v("TAG", "writeToParcel..." + flags);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.extendedtype);
        dest.writeString(this.val);
        dest.writeString(this.Removable);
        dest.writeLong(this.filelength);
        dest.writeString(this.contentType);
        dest.writeString(this.isSticky);
        dest.writeString(this.isDefault);
    }

    /**
     * Required by the Parcelable contract: Android calls createFromParcel to rebuild a Field and
     * newArray to allocate typed arrays.
     */
    public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
        @Override
        public Field createFromParcel(Parcel in) {
            return new Field(in);
        }

        @Override
        public Field[] newArray(int size) {
            return new Field[size];
        }
    };


}
