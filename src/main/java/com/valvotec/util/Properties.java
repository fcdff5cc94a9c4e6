/*
 * Holds owner, source and password in static fields, so every caller in the process sees the last
 * value set. Each starts as an empty string.
 */
package com.valvotec.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Properties {
    private Cursor cursor;
    SQLiteDatabase db;

    static String owner = "";
    static String source = "";
    static String password = "";

    public static String getOwner() {
        return owner;
    }
    public static void setOwner(String owner) {
        Properties.owner = owner;
    }
    public static String getSource() {
        return source;
    }
    public static void setSource(String source) {
        Properties.source = source;
    }
    public static String getPassword() {
        return password;
    }
    public static void setPassword(String password) {
        Properties.password = password;
    }
}
