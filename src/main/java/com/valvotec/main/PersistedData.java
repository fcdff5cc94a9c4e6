package com.valvotec.main;

import com.valvotec.util.Field;

import java.util.ArrayList;

/**
 * Global persisted data that is ought to persist outside of its Active lifecycle
 */
public class PersistedData {

	/**
	 * These static fields are shared by every screen and start empty or null, so callers must
	 * check for null before reading the lists.
	 */
	public static String activity = "";
	public static String action = "", selector = "", type = "", uuid = "",
			extType = "", act = "";
	public static String linkActivity = "", linkUuid = "", insUuid = "",
			licensePlate = "";

	public static ArrayList<Field> fieldsMultiMedia = null;
	public static ArrayList<Field> fields = null;
	public static ArrayList<String> vehicleUuids = null;
}
