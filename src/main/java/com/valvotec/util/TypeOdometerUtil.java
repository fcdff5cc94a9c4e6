/*
 * Copies values from the owner's newest inspection that is not deleted into a new one. It first
 * fills any empty Shipper, Commodities or Documents fields. Then, if the caller has no vehicles
 * yet and both tables exist, it adds that inspection's linked vehicles. The lists passed in are
 * changed in place and also returned in the map.
 */
package com.valvotec.util;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fills a new inspection from the owner's most recent one: its Shipper, Commodities and
 * Documents values and, when no vehicle is chosen yet, the vehicles linked to it.
 */
public class TypeOdometerUtil {

	private Activity activity;
	private ApplicationUtil appUtil;
	private IDDLDbAdapter dbAdapter;

	public TypeOdometerUtil(Activity activity) {
		this.activity = activity;
		appUtil = new ApplicationUtil(activity);
		dbAdapter = IDDLDbAdapter.getInstance(activity);
	}

	/**
	 * Returns the updated lists under "FieldList" and "VehicleList". Only empty fields are filled,
	 * and vehicles are added in the form "Type =uuid=Name =License_Plates ". With no earlier
	 * inspection both lists come back unchanged.
	 */
	public HashMap<String, Object> populateNewInspection(ArrayList<Field> fields, ArrayList<String> vehicleUUIDs) {
		// The map holds the same list objects the caller passed in, not copies.
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("FieldList", fields);
		values.put("VehicleList", vehicleUUIDs);
		String owner = appUtil.getSetting(activity, "OWNER ", "");
		Cursor c = dbAdapter.rawQuery("SELECT uuid, Shipper, Commodities, Documents FROM IDDLInspection WHERE deleted != 1 AND Owner = ?"
				+ " ORDER BY Datetime(Date) DESC LIMIT 1", new String[]{owner});
		if (!c.moveToFirst()) {
			c.close();
			return values;
		}
		String previousUuid = c.getString(c.getColumnIndex("uuid"));
		for (Field field : fields) {
			if ((field.name.equals("Shipper") || field.name.equals("Commodities") || field.name.equals("Documents"))
					&& (field.val == null || field.val.equals(""))) {
				String previous = c.getString(c.getColumnIndex(field.name));
				// A null column becomes an empty string, so the field is never left null.
				field.val = previous == null ? "" : previous;
			}
		}
		c.close();
		// The vehicle lookup is skipped when the caller already has vehicles or when either table
		// is missing.
		if (vehicleUUIDs.isEmpty() && appUtil.checkTableExists("Vehicle") && appUtil.checkTableExists("link")) {
			Cursor cr = dbAdapter.rawQuery("SELECT Type, uuid, Name, License_Plates FROM Vehicle WHERE deleted != 1 AND uuid IN"
					+ " (SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle')", new String[]{previousUuid});
			while (cr.moveToNext()) {
				// For example, Type "Truck", uuid "u1", Name "T1" and plates "AB12" give "Truck
				// =u1=T1 =AB12 ".
				vehicleUUIDs.add(cr.getString(0) + " =" + cr.getString(1) + "=" + cr.getString(2) + " =" + cr.getString(3) + " ");
			}
			cr.close();
		}
		return values;
	}
}
