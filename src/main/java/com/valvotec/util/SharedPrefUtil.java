/*
 * Every method opens the same private preferences file by name, so all callers share one store.
 * Settings are kept as strings under their own key, and flags as booleans. Objects are kept as
 * Base64 of their Java serialization, and string lists as JSON. All storing methods except
 * setLogFilePath are synchronized on the class and write with commit, which blocks until the write
 * is done.
 */
package com.valvotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvotec.main.SettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Static access to the app's one preferences file "IDDLPref", shared with
 * CommonActivity/ApplicationUtil get/setSetting. Objects are kept there too, so clearing the
 * file drops them.
 */
public class SharedPrefUtil {

	private static final String PREF_NAME = "IDDLPref";
	// Objects are kept under a prefixed key so they never overwrite a setting of the same name.
	private static final String OBJECT_PREFIX = "object_";

	/**
	 * This value lives only in memory and is not kept in the file, so it goes back to empty when
	 * the process restarts.
	 */
	private static String logFilePath = "";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized String getSetting(Context context, String key, String defaultValue) {
		try {
			// Reading through getAll works for any stored type. A boolean true comes back as
			// "true", where getString would throw ClassCastException.
			Object value = getPrefs(context).getAll().get(key);
			return value == null ? defaultValue : String.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public static synchronized void setSetting(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static synchronized void removeSetting(Context context, String key) {
		// Removes both the plain setting and any object stored under the same key.
		getPrefs(context).edit().remove(key).remove(OBJECT_PREFIX + key).commit();
	}

	/**
	 * Reads a flag; values stored as the strings "true"/"false" (e.g. "ELD") are read as well.
	 */
	public static synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
		Object value = getPrefs(context).getAll().get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Any other stored value is parsed as text; only "true", in any letter case, gives true.
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	public static synchronized void setBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns the Serializable object stored under key, or null when there is none.
	 */
	public static synchronized Object readObject(Context context, String key) {
		// Objects are read only from the prefixed key, so a plain setting with the same name is
		// never read here.
		String data = getPrefs(context).getString(OBJECT_PREFIX + key, null);
		if (data == null) {
			return null;
		}
		try {
			// DEFAULT decoding also accepts the unwrapped NO_WRAP text that writeObject stores.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A value that fails to decode or deserialize returns null, exactly as a missing one
			// does.
			return null;
		}
	}

	/**
	 * Stores a Serializable object (Base64 of its Java serialization) under key.
	 */
	public static synchronized void writeObject(Context context, String key, Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// If the object cannot be serialized, this throws, is caught below, and the previously
			// stored value is kept.
			out.writeObject(object);
			out.close();
			getPrefs(context).edit().putString(OBJECT_PREFIX + key,
					Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists use the plain key without a prefix, so they share names with settings, and
	 * removeSetting also clears them.
	 */
	public static synchronized ArrayList<String> getArrayList(Context context, String key, ArrayList<String> defaultValue) {
		String json = getPrefs(context).getString(key, null);
		if (json == null) {
			return defaultValue;
		}
		return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
	}

	public static synchronized void saveArrayList(Context context, ArrayList<String> list, String key) {
		getPrefs(context).edit().putString(key, new Gson().toJson(list)).commit();
	}

	/**
	 * Writes the default settings (those SettingsActivity offers as "All Default").
	 * @param overwrite true replaces stored values, false only fills in the missing ones
	 */
	public static synchronized void setDefaultSettings(Context context, boolean overwrite) {
		Map<String, String> defaults = SettingsActivity.getDefaultSettingValues();
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : defaults.entrySet()) {
			// With overwrite false, a key that already holds a value keeps it, and only missing
			// keys get their default.
			if (overwrite || !prefs.contains(entry.getKey())) {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		// All defaults are written in one commit.
		editor.commit();
	}

	public static String getLogFilePath() {
		return logFilePath;
	}

	public static void setLogFilePath(String path) {
		logFilePath = path;
	}
}
