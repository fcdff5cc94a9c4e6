/*
 * Repairs location data in a fixed list of tables. For each non-deleted row the owner may edit, it
 * fills an empty locationName by reverse geocoding its latitude and longitude. It then checks
 * every attribute_metadata field of type Location, which is stored as a JSON array of latitude,
 * longitude, name, distance and direction. Missing coordinates or names are filled by geocoding,
 * missing distance and direction are measured against the geocoded place, and malformed values are
 * reset to zeros. Each changed row is written back and flagged unsynced; fixLocations drives the
 * run and returns how many rows changed, while the private helpers do the geocoding, table checks,
 * single-value reads and connectivity test.
 */
package com.valvotec.util;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixLocationRecords {

	private IDDLDbAdapter dbAdapter;
	private ApplicationUtil appUtil;
	private Context context;
	
	public FixLocationRecords(Context context){
		this.context = context;
		dbAdapter = IDDLDbAdapter.getInstance(context);
		appUtil = new ApplicationUtil(context);
	}
	
	/**
	 * Runs only when a network is connected, since every repair needs the Geocoder; offline it
	 * shows a toast and returns 0 without touching the database. Any exception escaping the loops
	 * ends the run at that point, skips the success toast and returns the count gathered so far.
	 */
	public int fixLocations() {
		
		int count = 0; 
		// Each name is tested with checkTable before querying, so tables absent from this database
		// are skipped.
		String tables[] = new String[] {"IDDLDriverInformation", "Vehicle",
										"IDDLInspection", "IDDLInspectionFailure", "DriverLog", "Activity",
										"History", "Expense", "Contact", "IFTA", "Load", "Telemetry"};
										
		try {	
			if (!isOnline()) {
				Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_LONG).show();
				return 0;
			}
			
			Logger LOG = LoggerFactory.getLogger("BB_LOGS");
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			
			for (String table : tables){
				if (checkTable(table)) {
					
					// Rows with deleted = 1 are skipped; under SQL comparison rules a row whose
					// deleted is NULL also fails this test and is skipped.
					Cursor cursor = dbAdapter.rawQuery("SELECT uuid, owner, latitude, longitude, locationName, MWEditAccess FROM " + table 
									+ " WHERE deleted != 1", null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();

						for (int index = 0; index < cursor.getCount(); index++) {
							String uuid = cursor.getString(cursor
									.getColumnIndex("uuid"));
							String MWEditAccess = cursor.getString(cursor.getColumnIndex("MWEditAccess"));
							String owner = cursor.getString(cursor.getColumnIndex("owner"));
							
							// Rows that appUtil.canUpdateRecord rejects are passed over without
							// any write and are not counted.
							if (!appUtil.canUpdateRecord(MWEditAccess, owner, table)) {
								cursor.moveToNext();
								continue;
							}
							
							// Set by either repair below; a row with several repaired fields still
							// adds only one to count.
							boolean isUpdated = false;
							
							String locationName = cursor.getString(cursor.getColumnIndex("locationName"));
							// A missing or empty name triggers reverse geocoding.
							if(TextUtils.isEmpty(locationName)){
								double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
								double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
								
								// Zero in either coordinate is taken as no fix, so such rows keep
								// their empty name.
								if(latitude != 0 && longitude != 0){
									locationName = this.reverseGEOCodeLocation(latitude, longitude);
									System.out.println("Reverse GEO Coded LocationName Value >>>>>" + locationName);
									// Quotes in the name are doubled to fit the SQL string
									// literal; setting synced to '0' next marks the row for sync.
									dbAdapter.execSQL("UPDATE " + table + " SET locationName = '" + locationName.replace("'", "''") + "' WHERE uuid = '" + uuid + "'");
									dbAdapter.execSQL("UPDATE " + table + " SET synced = '0' WHERE uuid = '" + uuid + "'");
									isUpdated = true;
								}
							}
														
							// Metadata rows are keyed by the record uuid, so each record has its
							// own ordered list of extra fields.
							String query = "SELECT * FROM attribute_metadata WHERE uuid = '" + uuid + "' ORDER BY position ASC";
							
							Cursor cursor_meta = dbAdapter.rawQuery(query, null);
							
							if(cursor_meta != null && cursor_meta.getCount() > 0) {
								cursor_meta.moveToFirst();
								
								for (int i = 0; i < cursor_meta.getCount(); i++) {
									
									String fieldType = cursor_meta.getString(cursor_meta.getColumnIndex("extendedType"));
									
									if(fieldType.equals("Location")){
										
										boolean reverseGEOCodeRequired = false;
										boolean isFormatCorrupted = false;
										double latitude = 0.0;
										double longitude = 0.0;
										double locationDirection = 0.0;
										double locationDistance = 0.0;
										
										// The column is named by the attribute, spaces turned into underscores.
										String columnName = cursor_meta.getString(cursor_meta.getColumnIndex("attributeName")).replace(" ", "_");
										// An empty string comes back when the column holds NULL,
										// and that case is then handled as corrupted.
										String columnValue = this.getvalue(columnName, table, "WHERE uuid = '"+ uuid +"'");
										System.out.println("Location Field Value >>>>>" + columnValue);
										
										JSONArray locationArray = null;
										if(columnValue != null && !columnValue.equals("")){
											
											try{
												locationArray = new JSONArray(columnValue);
												// Parsing the first two elements here only tests
												// that they are numeric; a NumberFormatException
												// clears locationArray, and a failed JSONArray
												// constructor leaves it null, so both end as
												// corrupted.
												if(2 <= locationArray.length()){
													Double.valueOf(locationArray.get(0).toString());
													Double.valueOf(locationArray.get(1).toString());
												}
											} catch (JSONException e) {
												e.printStackTrace();
											} catch (NumberFormatException e) {
												locationArray = null;
											}
										}
										
										// Fewer than two elements, non-numeric coordinates or unparsable JSON count as
										// corrupted and resets the field to zeros and an empty
										// name.
										if(locationArray != null && 2 <= locationArray.length()){
											// Element 2 is the name, 3 the distance and 4 the
											// direction; absent trailing elements keep their 0 or
											// empty defaults.
											latitude = Double.valueOf(locationArray.get(0).toString());
											longitude = Double.valueOf(locationArray.get(1).toString());
											
											if(3 < locationArray.length())
												locationDistance = Double.valueOf(locationArray.get(3).toString());
											if(4 < locationArray.length())
												locationDirection = Double.valueOf(locationArray.get(4).toString());
											
											columnValue = "";										
											if(2 < locationArray.length())
												columnValue = locationArray.get(2).toString();
											
											System.out.println("######### Latitude >>>>" + latitude + "<<<< Longitude >>>>" + longitude + "<<< Location >>>>" + columnValue);
											
											// Three cases force a rewrite. Example: [32.7, -96.8]
											// with no name gets a reverse-geocoded name; [0, 0,
											// "Dallas, TX"] gets coordinates from the name; [32.7,
											// -96.8, "Dallas, TX"] has fewer than five elements,
											// so distance and direction are recomputed. A
											// five-element entry with both a name and nonzero
											// coordinates is left unchanged.
											if(TextUtils.isEmpty(columnValue) && latitude != 0.0 && longitude != 0.0){
												columnValue = this.reverseGEOCodeLocation(latitude, longitude);
												System.out.println("Reverse GEO Coded Location Value >>>>>" + columnValue);
												reverseGEOCodeRequired = true;
											} else if(!TextUtils.isEmpty(columnValue) && latitude == 0.0 && longitude == 0.0){
												double[] latlongs = getLatLngFromLocation(columnValue);
												latitude = latlongs[0];
												longitude = latlongs[1];
												reverseGEOCodeRequired = true;
											} else if(5 > locationArray.length()){
												// entries lacking distance or direction are recomputed
												reverseGEOCodeRequired = true;
											}
											
											// The name is geocoded forward, and distance and
											// direction are measured from the stored coordinates
											// to the first match. If the lookup fails or finds
											// nothing, they keep the values read from the array or
											// their zero defaults. When the coordinates themselves
											// came from the same name, both points match and the
											// distance is near zero.
											if(reverseGEOCodeRequired){
												List<Address> address = null;
												
												try{
													// The usage counter setting is raised before every
													// Geocoder request, including requests that then
													// fail.
													int GoogleAPI_UsageCounter = Integer.parseInt(appUtil.getSetting(context, "GoogleAPI_UsageCounter", "0"));
													GoogleAPI_UsageCounter++;
													appUtil.setSetting(context, "GoogleAPI_UsageCounter", Integer.toString(GoogleAPI_UsageCounter));
													
													address = geocoder.getFromLocationName(columnValue, 1);
												} catch (IOException e) {
													e.printStackTrace();
												}
												
												if(address != null){
													if(address.size() > 0){
														double mLatitude = address.get(0).getLatitude();
														double mLongitude = address.get(0).getLongitude();
														
														float results[] = new float[3];
														locationDirection = appUtil.getLocationDirection(latitude, longitude, mLatitude, mLongitude);
														// Location.distanceBetween puts the distance in
														// meters in results[0]; the bearing slots are not
														// used here.
														Location.distanceBetween(latitude, longitude, mLatitude, mLongitude, results);
														locationDistance = results[0];
														
														System.out.println("Direction >>>>>" + locationDirection);
														System.out.println("Distance (Difference of Start and End locations)>>>>" + locationDistance);
													}
												}												
											}
										} else {
											isFormatCorrupted = true;
										}
										
										// Reset after logging, so the log keeps the bad value; the
										// field is then rewritten as [0.0, 0.0, "", 0.0, 0.0].
										if(isFormatCorrupted){
											LOG.info("    Location field is corrupted for recordId : " + uuid);
											LOG.info("    Location field value : " + columnValue);
											
											latitude = 0.0;
											longitude = 0.0;
											locationDirection = 0.0;
											locationDistance = 0.0;										
											columnValue = "";
										}
										
										if(reverseGEOCodeRequired || isFormatCorrupted){
											// Rewritten fields always get all five elements in the
											// order latitude, longitude, name, distance,
											// direction, so on a later run they do not meet the
											// fewer-than-five test.
											JSONArray newLocationArray = new JSONArray();
											newLocationArray.put(latitude);
											newLocationArray.put(longitude);
											newLocationArray.put(columnValue);
											newLocationArray.put(locationDistance);
											newLocationArray.put(locationDirection);
											
											System.out.println("Final Value of Location to update >>>>>" + newLocationArray.toString());
											
											dbAdapter.execSQL("UPDATE " + table + " SET [" + columnName + "] = '" + newLocationArray.toString().replace("'", "''") + "' WHERE uuid = '" + uuid + "'");
											dbAdapter.execSQL("UPDATE " + table + " SET synced = '0' WHERE uuid = '" + uuid + "'");
											isUpdated = true;
										}
									}
									cursor_meta.moveToNext();
								}
							}
							// Closed per record, since a new metadata cursor is opened for each
							// row.
							if (cursor_meta != null)
								cursor_meta.close();
							
							if(isUpdated)
								count++;
							
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
			}
			
			Toast.makeText(context, "Location Updated Successfully!", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
		
	/**
	 * Returns an empty string when the Geocoder finds no address or any exception occurs, so
	 * callers can write its result without a null check. At most one address is requested, so the
	 * loop body runs once. The result is the locality joined by a comma to the admin area, e.g.
	 * "Austin, Texas", or to the country name when the admin area is missing.
	 */
	private String reverseGEOCodeLocation(double latitude, double longitude){
		String location = "";
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		
		try{
			int GoogleAPI_UsageCounter = Integer.parseInt(appUtil.getSetting(context, "GoogleAPI_UsageCounter", "0"));
			GoogleAPI_UsageCounter++;
			appUtil.setSetting(context, "GoogleAPI_UsageCounter", Integer.toString(GoogleAPI_UsageCounter));
			
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			
			if (addresses.size() > 0) {
				StringBuilder sb = new StringBuilder();
				StringBuilder sb1 = new StringBuilder();
				
				for(int index = 0; index < addresses.size(); index++){
					Address address = addresses.get(0);
					int maxLines = address.getMaxAddressLineIndex();
					for (int i = 0; i <= maxLines; i++) {

						sb1.append(address.getAddressLine(index));
						sb1.append(" ");
						sb1.append(address.getLocality());

					}
					
					System.out.println("Location val >>>>>>>>>"
							+ "Your Location is - \nLat: "
							+ latitude + "\nLong: "
							+ longitude );
					
					if (address != null
							&& !address.getLocality().equals("null")
							&& address.getAdminArea() != null
							&& !address.getAdminArea().equals("null")) {
						sb.append(address.getLocality()).append(", ");
						sb.append(address.getAdminArea());
						location = sb.toString();
					} else if (address != null) {
						sb.append(address.getLocality()).append(", ");
						sb.append(address.getCountryName());
						location = sb.toString();
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return location;
	}
	
	/**
	 * Returns {latitude, longitude} of the first match for the name, or {0, 0} when the name is
	 * empty, nothing matches or the lookup throws; the caller treats 0, 0 like unset coordinates.
	 */
	private double[] getLatLngFromLocation(String location){
		double[] latlong = new double[2];
		try {
			
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			if (!location.equals("")){
				List<Address> address = null;
				int GoogleAPI_UsageCounter = Integer.parseInt(appUtil.getSetting(context, "GoogleAPI_UsageCounter", "0"));
				GoogleAPI_UsageCounter++;
				appUtil.setSetting(context, "GoogleAPI_UsageCounter", Integer.toString(GoogleAPI_UsageCounter));
				address = geocoder.getFromLocationName(location, 1);				
				if (address.size() > 0) {					
					latlong[0] = address.get(0).getLatitude();
					latlong[1]	= address.get(0).getLongitude();					
				}
				else {
					latlong[0] = 0;
					latlong[1] = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return latlong;
	}
	
	/**
	 * Looks the name up in sqlite_master, which lists tables, indexes, views and triggers, so any
	 * schema object with that name returns true; the cursor is closed on both paths.
	 */
	private boolean checkTable (String tableName) {
		Cursor cursor = dbAdapter.rawQuery("SELECT name FROM sqlite_master WHERE name = '" + tableName + "'" , null);
		if (cursor.getCount() == 0) {
			if (!cursor.isClosed()){
				cursor.close();
			}
			return false;
		} else {
			if (!cursor.isClosed())
				cursor.close();
		}
		return true;
	}
	
	/**
	 * Reads only the first row matching the clause, which the caller passes with its leading
	 * WHERE. Returns an empty string when the table is absent, no row matches or the value is
	 * NULL; brackets around the column name let SQLite accept names that are reserved words or
	 * hold special characters.
	 */
	private String getvalue(String columnName, String tableName, String where) {
		String columnValue = "";
		Cursor cursor = null;

		// check if table exists
		if (checkTable(tableName)) {
			cursor = dbAdapter.rawQuery("SELECT [" + columnName + "] FROM "
					+ tableName + " " + where, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				if (cursor.getString(0) != null) {
					columnValue = cursor.getString(0).toString();
				}
			} 
		}
		
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return columnValue;
	}
	
	/**
	 * True only when an active network exists and reports itself connected; this does not test
	 * whether the geocoding service answers.
	 */
	private boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
}
