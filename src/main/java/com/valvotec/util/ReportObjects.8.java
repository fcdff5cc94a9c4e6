package com.valvotec.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReportObjects {
	private Context context;
	private ApplicationUtil appUtil;
	private boolean vehicleTableExists = false;
	private boolean linkTableExists = false;
	public String convertGMTtoLocal(String gmtTime, String outputFormat, String timeZoneId) {
		Date date = Calendar.getInstance(Locale.US).getTime();
		// Pattern for the incoming timestamp. It has no time zone set, so it parses and formats in
		// the device's default zone, and the literal 'Z' is not read as UTC.
		SimpleDateFormat defaultSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy h:mm aa", Locale.US);
		SimpleDateFormat sdf4 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa", Locale.US);
		SimpleDateFormat sdf5 = new SimpleDateFormat("MM-dd-yy h:mm aa", Locale.US);
		SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat sdf7 = new SimpleDateFormat("dd-MMM-yy", Locale.US);
		SimpleDateFormat sdf8 = new SimpleDateFormat("HH:mm", Locale.US);
		String dateString = "";

		// DateTimeZone.forID throws IllegalArgumentException for an unknown id. This method does
		// not catch it.
		DateTimeZone outputTimeZone = DateTimeZone.forID(timeZoneId);
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.forID("UTC"));
		// Joda parses gmtTime as UTC. A string that does not match the pattern throws here, before
		// any of the ParseException handlers below are reached.
		long instant = formatter.parseDateTime(gmtTime).getMillis();
	    // convertUTCToLocal shifts the millis by the zone offset. Printing them with the UTC
	    // formatter therefore gives the local wall-clock time, still ending in a literal Z. For
	    // example, 12:00:00.000Z in a zone at UTC-5 becomes 07:00:00.000Z.
	    dateString = formatter.print(outputTimeZone.convertUTCToLocal(instant));
	    try {
			date = defaultSDF.parse(gmtTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Each branch reparses the shifted string with defaultSDF and formats it in the same
		// default zone, so the local wall-clock time shown in dateString is kept. Only exact
		// pattern strings match; any other outputFormat returns the full ISO-style string.
		if (outputFormat.equals("MM/dd/yy h:mm aa")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf.format(date);
		} else if(outputFormat.equals("MM-dd-yy h:mm aa")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf5.format(date);
		} else if(outputFormat.equals("dd-MMM-yyyy h:mm:ss aa")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf4.format(date);
		} else if(outputFormat.equals("yyyy-MM-dd")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf6.format(date);
		} else if(outputFormat.equals("dd-MMM-yy")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf7.format(date);
		} else if(outputFormat.equals("HH:mm")) {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = sdf8.format(date);
		} else {
			try {
				date = defaultSDF.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateString = defaultSDF.format(date);
		}
		return dateString;
	}

	private static IDDLDbAdapter dbAdapter;
	/**
	 * Returns true only when sqlite_master has an entry with this exact name. The cursor is closed
	 * before returning.
	 */
	private static boolean checkTable(String tableName) {
		boolean blnResult = true;
		String sql = "SELECT name FROM sqlite_master WHERE name = '" + tableName + "'";
		Cursor cursor = dbAdapter.rawQuery(sql, null);
		if (cursor.getCount() == 0) {
			blnResult = false;
		}
		if(!cursor.isClosed()) {
			cursor.close();
		}
		
		return blnResult;
	}
	
	/**
	 * Get Value from the DB
	 * 
	 * @param columnName : Column name
	 * @param tableName : Table name
	 * @param whereClause : Where clause
	 * @return : column value
	 */
	
	public String getvalue(String columnName, String tableName, String whereClause) {
		String sReturnValue = "";
		Cursor cursor = null;
		
		if(ReportObjects.checkTable(tableName)) {
			// ifnull turns a NULL column into '', so getString(0) below does not return null. The
			// column name is wrapped in brackets, and whereClause must carry its own WHERE
			// keyword.
			cursor = dbAdapter.rawQuery("SELECT ifnull([" + columnName + "],'') FROM " + tableName + " " + whereClause, null);
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				sReturnValue = cursor.getString(0).toString();
			}
		}
		
		// cursor stays null when the table is missing, so that path returns "".
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
        return sReturnValue;
    }
	/**
	 * Get Data from DB using rawQuery 
	 * 
	 * @param Column: Column name
	 * @param TableName : Table name
	 * @param WhereClause : Where clause
	 * @return : data
	 */
	
	public Cursor getData(String Column, String TableName, String WhereClause) {

		// MCTD# is put in double quotes because # is not allowed in a bare SQLite identifier.
		WhereClause = WhereClause.replace("MCTD#", "\"MCTD#\"");
		String query = "SELECT " + Column + " FROM " + TableName + " " + WhereClause;
		Cursor cursor = dbAdapter.rawQuery(query, null);

		// The cursor is returned already moved to its first row. The caller owns it and must close
		// it.
		cursor.moveToFirst();

		return cursor;
		
	}
	
	/**
	 * Runs the query and checks whether it returns at least one row
	 * 
	 * @param query : query to run
	 * @return : true if a row was found
	 */
	
	private boolean field_exists(String query) {

		try {
			Cursor cursor = dbAdapter.rawQuery(query, null);
			// True only when the query yields at least one row. Any exception, such as bad SQL,
			// gives false.
			if ((cursor != null) && (cursor.moveToFirst())) {
				cursor.close();
				return true;
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}
	
	/**
	 * Get setting from our application
	 **/
	//Retreives a string value from the preferences.
	public String getSetting(String key, String defValue) {
		try {
			SharedPreferences settings = context.getSharedPreferences("IDDLPref", Context.MODE_PRIVATE);
			return settings.getString(key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception. It returns "" rather than defValue.
		return "";
	}
	
	/** 
	 * Creates a filename for outputs based on driver info
	 * */
	
	public String getFileName(DriverInfoBean driverInfo) {
		// The name is built as five letters of the last name, the last two license characters, two
		// checksum digits, a dot, MMddYY, a dot, and nine engine-serial characters. Any exception
		// stops the build and returns whatever has been appended so far.
		StringBuilder outputFileName = new StringBuilder();
		try {
			// The last space-separated word is taken as the last name. A name that ends with a
			// space yields an empty last name, which is then padded to "_____".
			String[] nameLineArray = driverInfo.getName().split(" ");
			String lastName = nameLineArray[(nameLineArray.length - 1)];

			if(lastName.length() > 5) {
				outputFileName.append(lastName.substring(0, 5));
			} else {
				outputFileName.append(lastName);
			}
			// Pads with underscores to five characters, for example "Li" becomes "Li___".
			if (outputFileName.length() < 5) {
				// Right-pad with underscores if we have less than 5 characters
				outputFileName = new StringBuilder(String.format("%1$-5s", new Object[] { outputFileName }).replace(' ', '_'));
			}
			String license = driverInfo.getDriverLicense();

			if (license.length() >= 2) {
				outputFileName.append(license.substring(license.length() - 2, license.length()));
			} else {
				outputFileName.append(license);
			}
			// Pads with underscores to seven characters, for example "Li___" plus license "7"
			// becomes "Li___7_".
			if (outputFileName.length() < 7) {
				// Right-pad with underscores if we have less than 7 characters
				outputFileName = new StringBuilder(String.format("%1$-7s", new Object[] { outputFileName }).replace(' ', '_'));
			}

			// Keeps every digit of the license, not only the last four. A digit run too large for
			// int makes parseInt throw, which ends the name after the license part.
			String last4ofLicense = license.replaceAll("\\D+", "");
			int licenseNumber = 0;
			// Sum of the license digits, cut down to 2 characters
			if (!TextUtils.isEmpty(last4ofLicense)) {
				licenseNumber = Integer.parseInt(last4ofLicense);
			}
			int sum = appUtil.sumDigits(licenseNumber);
			license = String.format(Locale.US, "%02d", new Object[] { sum }); 
			// "%02d" gives two characters for sums 0 to 99, and this takes both of them. With
			// three characters, substring(1, 2) keeps only the middle digit.
			outputFileName.append(license.substring(license.length() - 2, 2));

			outputFileName.append(".");

			// The date in the name comes from the device clock in the default zone, not from any
			// record.
			String today = DateTimeFormat.forPattern("MMddYY").print(new DateTime());
			
			outputFileName.append(today);

			outputFileName.append(".");

			Cursor cursor = dbAdapter.rawQuery("SELECT uuid FROM Telemetry WHERE Type = 'Certified' ORDER BY Date DESC LIMIT 1", null);
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getCount();
				if (count > 0) {
					String engineSerial = cursor.getString(cursor.getColumnIndex("uuid"));
					// Uses the uuid of the newest Certified telemetry row, stripped to
					// alphanumerics. If fewer than nine characters remain, substring throws and
					// the name ends at the second dot.
					outputFileName.append(appUtil.removeNonAlphaNumericCharacters(engineSerial).substring(0, 9));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputFileName.toString();
	}
	
	/** Returns the power units, one HashMap each, for the VINs found in the telemetry
	 * */
	public ArrayList<HashMap<String, String>> getAllPowerunitsFromTelemetry(TreeMap<DateTime, ArrayList<HashMap<String, String>>> treeMap) {
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
		Cursor cursor = null;
		// A LinkedHashSet of maps drops vehicles whose four fields are all equal. A VIN seen in
		// several telemetry entries therefore appears once, in first-seen order.
		Set<HashMap<String, String>> vehicleVinHashSet = new LinkedHashSet<HashMap<String, String>>();
		
		try {
			Iterator<Map.Entry<DateTime, ArrayList<HashMap<String, String>>>> iterator = treeMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<DateTime, ArrayList<HashMap<String, String>>> aTreeMapEntry = iterator.next();
				for (HashMap<String, String> individualHashMap : aTreeMapEntry.getValue()) {
					String vehicleVin = individualHashMap.get("VehicleVIN");
					
					//Make sure that we have a valid and non-null VIN
					if(vehicleVin == null || TextUtils.isEmpty(vehicleVin))
						continue;
					
					String nonPowerUnits = new ApplicationUtil(context).getNonPowerUnitsAsString(null);
					// nonPowerUnits is placed inside IN (...) as text, so it must already be a
					// comma-separated list of quoted values. Only the first matching row is used.
					cursor = dbAdapter.rawQuery("SELECT Name, License_Plates, VIN, Links FROM Vehicle WHERE deleted != 1 AND Type NOT IN (" 
							+ nonPowerUnits + ") AND Vin = ?", new String[] { vehicleVin });
					if (cursor != null) {
						cursor.moveToFirst();
						int count = cursor.getCount();
						if (count > 0) {
							HashMap<String, String> conveyanceObjectsHashMap = new HashMap<String, String>();
							conveyanceObjectsHashMap.put("Name", cursor.getString(0));
							conveyanceObjectsHashMap.put("License_Plates", cursor.getString(1));
							conveyanceObjectsHashMap.put("Vin", cursor.getString(2));
							conveyanceObjectsHashMap.put("Links", cursor.getString(3));
							vehicleVinHashSet.add(conveyanceObjectsHashMap);
						}
						cursor.close();
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		arrayList.addAll(vehicleVinHashSet);
		return arrayList;
	}
	
	public HashMap<String, String> getEquipment(String uuid) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		try {
			// Returns an empty map unless both table flags are true. Only the first row in Name
			// DESC order is read.
			if(vehicleTableExists && linkTableExists) {
				String query = "SELECT Name, License_Plates, Type FROM Vehicle WHERE deleted != 1 AND uuid = ?" 
						+ " ORDER BY Name DESC";
				Cursor cursor = dbAdapter.rawQuery(query, new String[] { uuid });
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					hashMap.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
					hashMap.put("License_Plates", cursor.getString(cursor.getColumnIndex("License_Plates")));
					hashMap.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashMap;
	}
	
	/**
	 * For each day from startDate through endDate, the first positive reading becomes the start
	 * and the last positive one becomes the end. The difference is added to the total. For
	 * example, readings 1200.5, 1203 and 1207.5H give 7.0 for that day.
	 */
	public double calculateEngineHours(DateTime startDate, DateTime endDate, String columnName) {
		double startEngineHours = 0, endEngineHours = 0, totalEngineHours = 0;
		
		// Both date strings are the same formatted instant, so each query covers a single day. The
		// 'H' suffix is stripped from readings before parsing.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.forID("UTC"));
		DateTime iterationDate = startDate;
		try {
			while (!iterationDate.isAfter(endDate)) {
				String stopDate = formatter.print(iterationDate);
				String startingDate = formatter.print(iterationDate);
				String whereClause = " WHERE deleted != 1 AND strftime('%Y-%m-%d'," + columnName + ") >= '" 
						+ startingDate + "' AND strftime('%Y-%m-%d'," + columnName + ") <= '" + stopDate + "' ORDER BY DATE ASC";
				String query = "SELECT * FROM Telemetry" + whereClause;
				Cursor cursor = dbAdapter.rawQuery(query, null);
				cursor.moveToFirst();
				for (int row = 0; row < cursor.getCount(); row++) {
					if (cursor.getColumnIndex("Total_Engine_Hours") > -1) {
						String engineHours = cursor.getString(cursor.getColumnIndex("Total_Engine_Hours")).replace("H", "").trim();
						// Here, it seems possible that we can be inadvertently skipping on a single engine 
						// start record between several engine stop records, so we account for that below
						if (!engineHours.equals("")) {
							if (Double.parseDouble(engineHours) > 0) {
								if (startEngineHours == 0) {
									startEngineHours = Double.parseDouble(engineHours);
								} else {
									endEngineHours = Double.parseDouble(engineHours);
								}
							}
						}
					}
					cursor.moveToNext();
				}
				// With only one positive reading, end equals start, so the day adds 0.
				if ((startEngineHours > 0) && (endEngineHours == 0)) {
					endEngineHours = startEngineHours;
					startEngineHours = endEngineHours;
				} else if (startEngineHours == 0) {
					cursor.moveToFirst();
					for (int row = 0; row < cursor.getCount(); row++) {
						if (cursor.getColumnIndex("Trip_Engine_Hours") > -1) {
							String engineHours = cursor.getString(cursor.getColumnIndex("Trip_Engine_Hours")).replace("H", "")
									.trim();
							if (!engineHours.equals("")) {
								if (Double.parseDouble(engineHours) > 0) {
									if (startEngineHours == 0) {
										startEngineHours = Double.parseDouble(engineHours);
									} else {
										endEngineHours = Double.parseDouble(engineHours);
									}
								}
							}
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
				// startEngineHours and endEngineHours are not reset, so their values carry into
				// the next day's loop.
				if ((startEngineHours > 0) && (endEngineHours == 0)) {
					endEngineHours = startEngineHours;
				}
				iterationDate = iterationDate.plusDays(1);
					totalEngineHours = totalEngineHours + (endEngineHours - startEngineHours);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}		
		return totalEngineHours;
	}
	
	/** 
	 * Calculates the total mileage between the provided start and end dates 
	 * */
	public double calculateMileage(DateTime startDate, DateTime endDate, String vehiclevin) {
		// Sums a daily mileage for each day from startDate through endDate. Each day uses the
		// previous day's midnight and end odometers as its baseline.
		double dayMileage = 0, totalMileage = 0, startOdometer = 0, endOdometer = 0, midnightOdometer = 0;
		
		String stopDate = "";
		String startingDate = "";
		DateTime iterationDate = startDate;
		try {
			while (!iterationDate.isAfter(endDate)) {
				dayMileage = 0;
				String todaysDate = iterationDate.toString();
				
				// Only the current iteration date is retrieved
				stopDate = todaysDate;
				startingDate = stopDate;

				// Yesterday's readings are looked up so mileage that crosses midnight can be
				// credited to today.
				String yesterdaysDate = iterationDate.minusDays(1).toString();
				midnightOdometer = getMidnightOdometerForDate(yesterdaysDate, vehiclevin);
				endOdometer = getEndOdometerForDate(yesterdaysDate, vehiclevin);
				ArrayList<HashMap<String, String>> tripsTableObject = getInspectionDataList(vehiclevin, 
						stopDate, startingDate, "DESC");
				
				if (tripsTableObject.size() > 0) {
					HashMap<String, String> tripsTableHashMap = null;
					boolean anyPrePostInspections = false;
					for (int record = 0; record < tripsTableObject.size(); record++) {
						tripsTableHashMap = tripsTableObject.get(record);
						String type = tripsTableHashMap.get("Type");
						if(tripsTableHashMap.get("Links").contains("IDDLInspectionFailure") || !type.equals("Pre-trip") || !type.equals("Post-trip")) {
							anyPrePostInspections = true;
						}
					}
					
					if(anyPrePostInspections == false) {
						if (midnightOdometer > 0) {
							if (endOdometer > 0) {
								dayMileage = endOdometer - midnightOdometer;
							} else {
								startOdometer = Double.parseDouble(tripsTableHashMap.get("StartOdometer"));
								if (startOdometer == 0) {
									startOdometer = Double.parseDouble(tripsTableHashMap.get("Odometer"));
								}
								if (startOdometer > 0) {
									dayMileage = startOdometer - midnightOdometer;
								}
							}
						}
						
						startOdometer = Double.parseDouble(tripsTableHashMap.get("StartOdometer"));
						midnightOdometer = Double.parseDouble(tripsTableHashMap.get("MidnightOdometer"));
						endOdometer = Double.parseDouble(tripsTableHashMap.get("EndOdometer"));
						if ((startOdometer > 0) || (midnightOdometer > 0) || (endOdometer > 0)) {
							if (midnightOdometer > 0) {
								dayMileage = dayMileage + (midnightOdometer - startOdometer);
							} else if (endOdometer > 0) {
								dayMileage = dayMileage + (endOdometer - startOdometer);
							}
						}
	
						for(int record = 0; record < tripsTableObject.size(); record++) {
							String inspectionLinks = tripsTableObject.get(record).get("Links");
							
							if(!inspectionLinks.contains("IDDLInspectionFailure")) {
								startOdometer = Double.parseDouble(tripsTableHashMap.get("StartOdometer"));
								midnightOdometer = Double.parseDouble(tripsTableHashMap.get("MidnightOdometer"));
								endOdometer = Double.parseDouble(tripsTableHashMap.get("EndOdometer"));
								if ((startOdometer > 0) || (midnightOdometer > 0) || (endOdometer > 0)) {
									if (midnightOdometer > 0) {
										dayMileage = dayMileage + (midnightOdometer - startOdometer);
									} else if (endOdometer > 0) {
										dayMileage = dayMileage + (endOdometer - startOdometer);
									}
								}
							}
						}
					}
				} else {	//If tripsTableObject is empty
					if (midnightOdometer > 0) {
						dayMileage = endOdometer - midnightOdometer;
					}
				}
				
				totalMileage = totalMileage + dayMileage;
				iterationDate = iterationDate.plusDays(1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return totalMileage;
	}

	/**
	 * Uses the last non-Pre-trip record in list order. Null entries are skipped. Returns 0 when
	 * there is none or when the value does not parse.
	 */
	public double getMidnightOdometerForDate(String inputDate, String vehicleVin) {
		double midnightOdometer = 0;
		try {
			ArrayList<HashMap<String, String>> tripsTableObject = getInspectionDataList(vehicleVin, 
					inputDate, inputDate, "DESC");
			if (tripsTableObject.size() > 0) {
				HashMap<String, String> tripsTableHashMap = null;
				for (int record = 0; record < tripsTableObject.size(); record++) {
					if(tripsTableObject.get(record) == null) {
						continue;
					}
					
					if (!tripsTableObject.get(record).get("Type").equals("Pre-trip")) {
						tripsTableHashMap = tripsTableObject.get(record);
					}
				}
				if(tripsTableHashMap != null) {
					midnightOdometer = Double.parseDouble(tripsTableHashMap.get("MidnightOdometer"));
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return midnightOdometer;
	}

	/**
	 * Uses the same record choice as getMidnightOdometerForDate, but reads EndOdometer. Returns 0
	 * on no record or on a parse failure.
	 */
	public double getEndOdometerForDate(String inputDate, String vehicleVin) {
		double endOdometer = 0;
		try {
			ArrayList<HashMap<String, String>> tripsTableObject = getInspectionDataList(vehicleVin, 
					inputDate, inputDate, "DESC");
			if (tripsTableObject.size() > 0) {
				HashMap<String, String> tripsTableHashMap = null;
				for (int record = 0; record < tripsTableObject.size(); record++) {
					if(tripsTableObject.get(record) == null) {
						continue;
					}
					
					if (!tripsTableObject.get(record).get("Type").equals("Pre-trip")) {
						tripsTableHashMap = tripsTableObject.get(record);
					}
				}
				if(tripsTableHashMap != null) {
					endOdometer = Double.parseDouble(tripsTableHashMap.get("EndOdometer"));
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return endOdometer;
	}
	
	/**
	 * Get EventType for particular record type
	 **/
    public String getEventTypeForRecordType(String recordType) {

        ArrayList<String> dutyEventTypes = new ArrayList<String>();
        dutyEventTypes.add("On Duty");
        dutyEventTypes.add("Driving");
        dutyEventTypes.add("Sleeper Berth");
        dutyEventTypes.add("Off Duty");
        dutyEventTypes.add("Waiting Time");

        ArrayList<String> inspectionEventTypes = new ArrayList<String>();
        inspectionEventTypes.add("Personal Conveyance");
        inspectionEventTypes.add("Yard Moves");
        inspectionEventTypes.add("On Rail");
        inspectionEventTypes.add("Full ELD State");

        ArrayList<String> malfunctionEventTypes = new ArrayList<String>();
        malfunctionEventTypes.add("Login");
        malfunctionEventTypes.add("ELD Start");
        malfunctionEventTypes.add("ELD Stop");

        ArrayList<String> misdatingEventTypes = new ArrayList<String>();
        misdatingEventTypes.add("Ignition On");
        misdatingEventTypes.add("Ignition Off");
        
        ArrayList<String> loginEventTypes = new ArrayList<String>();
        loginEventTypes.add("Diagnostic");

        ArrayList<String> signoffEventTypes = new ArrayList<String>();
        signoffEventTypes.add("Certified");
        
        String returnValue = "";
        // The contains checks also map labels that merely include "Sleeper Berth" or "Off Duty" to
        // "1". Anything unlisted maps to "2".
        if (dutyEventTypes.contains(recordType) || recordType.contains("Sleeper Berth") || recordType.contains("Off Duty")) {
            returnValue = "1";
        } else if (inspectionEventTypes.contains(recordType)) {
            returnValue = "3";
        } else if (signoffEventTypes.contains(recordType)) {
            returnValue = "4";
        } else if (malfunctionEventTypes.contains(recordType)) {
            returnValue = "5";
        } else if (misdatingEventTypes.contains(recordType)) {
            returnValue = "6";
        } else if (loginEventTypes.contains(recordType))  {
            returnValue = "7";
        } else {
            returnValue = "2";
        }

        return returnValue;
    }

	/**
	 * Get eventCode for particular eventType and record type.
	 **/
    public int getEventCodeForEventType(int recordType, String eventType) {
        int returnValue = 0;
        switch (recordType) {
            case 1: //Duty status events
                // Waiting Time shares code 1 with Off Duty.
                if (eventType.equals("Off Duty") || eventType.equals("Waiting Time") || eventType.contains("Off Duty")) {
                    returnValue = 1;
                } else if (eventType.equals("Sleeper Berth") || eventType.contains("Sleeper Berth")) {
                    returnValue = 2;
                } else if (eventType.equals("Driving")) {
                    returnValue = 3;
                } else if (eventType.equals("On Duty")) {
                    returnValue = 4;
                }
                break;
            case 2:
                returnValue = 1;
                break;
            case 3: //Personal conveyance / yard moves
                if (eventType.equals("Personal Conveyance")) {
                    returnValue = 1;
                } else if (eventType.equals("Yard Moves")) {
                    returnValue = 2;
                }
                break;
            case 4: //Certification events
                returnValue = 1;
                break;
            case 5: //Login and ELD start/stop events
                if (eventType.equals("ELD Stop")) {
                    returnValue = 2;
                } else {
                    returnValue = 1;
                }
                break;
            case 6: //Ignition events
                if (eventType.equals("Ignition On")) {
                    returnValue = 1;
                } else {
                    returnValue = 3;
                }
                break;
            case 7: //Diagnostic events
                if (eventType.equals("Diagnostic")) {
                    returnValue = 1;
                } else {
                    returnValue = 3;
                }
                break;
        }
        return returnValue;
    }
    
    /**
     * Validate Power Unit
     */
    public String checkLength_PowerUnitNumber(String powerUnitNumber) {
    	// Length: Truncate 10, min 1
        powerUnitNumber = powerUnitNumber.replaceAll(",", ";")
                .replaceAll("[\\n\\r]+", ";");
        // Empty input becomes "_". Truncation happens before upper-casing, so characters that
        // expand under Locale.US, such as ß to SS, can push the result past 10.
        if (powerUnitNumber.length() < 1) {
            powerUnitNumber = "_";
        } else if (powerUnitNumber.length() > 10) {
        	powerUnitNumber = powerUnitNumber.substring(0, 10);
        }       
        
        return powerUnitNumber.toUpperCase(Locale.US);
    }

    public String checkLength_CMVVinNumber(String vin) {
    	String vinNumber = vin;
    	// Length: Truncate to 17
        if(vin.length() > 17) {
        	vinNumber = vinNumber.substring(0, 17);
        }

        return vinNumber.toUpperCase(Locale.US);
    }
    
    public String validateShippingDocumentNumber(String shippingDocNumber) {
    	// Length: Truncate 40
        shippingDocNumber = shippingDocNumber.replaceAll(",", ";")
                .replaceAll("[\\n\\r]+", ";");
        if (shippingDocNumber.length() > 40) {
        	shippingDocNumber = shippingDocNumber.substring(0, 40);
        }

        return shippingDocNumber.toUpperCase(Locale.US);
    }
    
    public String checkLength_TrailerNumber(String trailerNumber) {
    	// Length: Truncate 10
        trailerNumber = trailerNumber.replaceAll(",", ";")
                .replaceAll("[\\n\\r]+", ";");
        if (trailerNumber.length() > 10) {
        	trailerNumber = trailerNumber.substring(0, 10);
        }

        return trailerNumber.toUpperCase(Locale.US);
    }

    public String checkLength_USDOTNumber(String USDOTNumber) {
    	//Length: Max 9, empty becomes "123"
        USDOTNumber = USDOTNumber.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        
        if (USDOTNumber.length() > 9) {
        	USDOTNumber = USDOTNumber.substring(0, 9);
        } else if (USDOTNumber.length() == 0) {
        	USDOTNumber = "123";
        }
        
        return USDOTNumber.toUpperCase(Locale.US);
    }
    
    /**
     * Validate driver firstName/lastName. 
     */
    public String validateName(String name) {
    	//Length: Max 30, min 2
    	String driverNameString = name;
        driverNameString = driverNameString.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        // Pads to two characters, for example "a" becomes "A_".
        if (driverNameString.length() < 2) {
        	char[] chars = new char[2 - driverNameString.length()];
        	Arrays.fill(chars, '_');
        	driverNameString = new StringBuilder(driverNameString).append(chars).toString();
        } else if (driverNameString.length() > 30) {
        	driverNameString = driverNameString.substring(0, 30);
        }
        
        return driverNameString.toUpperCase(Locale.US);
    }
    
    /**
     * Validate EldUserName. 
     */
    public String validateEldUserName(String name) {
    	//Length: Max 60, min 4
    	String eldUserNameString = name;
        eldUserNameString = eldUserNameString.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        // Pads to four characters, for example "bob" becomes "BOB_".
        if (eldUserNameString.length() < 4) {
        	char[] chars = new char[4 - eldUserNameString.length()];
        	Arrays.fill(chars, '_');
        	eldUserNameString = new StringBuilder(eldUserNameString).append(chars).toString();
        } else if (eldUserNameString.length() > 60) {
        	eldUserNameString = eldUserNameString.substring(0, 60);
        }

        return eldUserNameString.toUpperCase(Locale.US);
    }
    
    public String checkLength_CarrierName(String carrierName) {
    	//Length: Max 120, min 4
    	String carrierNameString = carrierName;
        carrierNameString = carrierNameString.replaceAll(",", ";")
        .replaceAll("[\\n\\r]+", ";");
        // Pads to four characters and truncates at 120.
        if (carrierNameString.length() < 4) {
        	char[] chars = new char[4 - carrierNameString.length()];
        	Arrays.fill(chars, '_');
        	carrierNameString = new StringBuilder(carrierNameString).append(chars).toString();
        } else if (carrierNameString.length() > 120) {
        	carrierNameString = carrierNameString.substring(0, 120);
        }

        return carrierNameString.toUpperCase(Locale.US);
    }

}
