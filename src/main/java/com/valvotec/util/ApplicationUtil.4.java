package com.valvotec.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import com.valvotec.main.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Builds records for vehicle telemetry, IFTA border crossings, history and driver logs,
 * and reads the offset ratio of a vehicle.
 */
public class ApplicationUtil {

	private double getOffsetRatioValue(String uuid){
		double offsetRatio = 0.0;
		boolean offsetRatioExists = false;
		Cursor metadataCursor;
		try {
			metadataCursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT attributeName FROM attribute_metadata WHERE uuid = '" + uuid + "' AND attributeName = 'Offset_Ratio'", null);
			if (metadataCursor != null && metadataCursor.getCount() > 0) offsetRatioExists = true;
			if (metadataCursor != null) metadataCursor.close();
		} catch (SQLiteException e) {
		}
		if (checkTableExists("Vehicle") && offsetRatioExists) {
			Cursor cursor = null;
			try {
				cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT Offset_Ratio FROM Vehicle WHERE deleted != 1 AND uuid = '" + uuid + "'", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					offsetRatio = cursor.getDouble(cursor.getColumnIndex("Offset_Ratio"));
				}
			} catch (SQLiteException exception) {
			}finally {
				if(cursor != null) cursor.close();
			}
		}
		return offsetRatio;
	}
	private Context context;

	public ArrayList<Field> getDefaultFields(String tableName) {
		ArrayList<Field> defaultFieldsList = new ArrayList<Field>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentDateAndTime = sdf.format(new Date());

		String query = "SELECT * FROM DefaultFields WHERE Activities = '" + tableName + "'";
		Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String val = null;
			String indexFour = cursor.getString(4);

			if (indexFour.equals("Date and time")) {
				if (tableName.equals("DriverLog")) {
					val = null;
				} else {
					val = currentDateAndTime;
				}
			} else if (indexFour.equals("Location")) {
				val = getSetting(context, "Location", "");
			} else if (indexFour.equals("Weight")) {
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else if (indexFour.equals("Money")) {
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else if (indexFour.equals("Distance")) {
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else if (indexFour.equals("Quantity")) {
				String[] measurementVals = cursor.getString(5).split(",");
				if (measurementVals.length > 1) {
					measurementVals[0] = measurementVals[0].replace("[\"", "");
					measurementVals[0] = measurementVals[0].replace("\"", "");
					measurementVals[1] = measurementVals[1].replace("]", "");
					val = measurementVals[1] + " " + measurementVals[0];
				}else{
					val = cursor.getString(5);
				}
			} else {
				val = cursor.getString(5);
			}
			Field field=new Field(cursor.getString(2),cursor.getString(3),cursor.getString(4),val,cursor.getString(6),cursor.getString(8),cursor.getString(7));
			defaultFieldsList.add(field);
			cursor.moveToNext();
		}
		cursor.close();
		return defaultFieldsList;
	}
	public void createVehicleTelemetryRecord(Context context, JSONObject itemObj, boolean unidentifiedDriver,Logger log) {
		String vidSeqID = "";
		try {
			String vehicleUuid = getSetting(context, "BBUuid", "");
			vidSeqID = getSequenceIdFromVehicle(vehicleUuid);
			ArrayList<Field> defaultFieldsList = new ArrayList<Field>();
			Field field=new Field();
			field.name="Date";
			field.type="DATE";
			field.extendedtype="Date and time";
			field.val=itemObj.getString("Date");
			defaultFieldsList.add(field);
			Field field2=new Field();
			field2.name="Type";
			field2.type="STRING";
			field2.extendedtype="Text";
			field2.val=itemObj.getString("Type");
			defaultFieldsList.add(field2);
			Field field8=new Field();
			field8.name="Location";
			field8.type="ARRAY";
			field8.extendedtype="Location";
			field8.val=itemObj.getString("Location");
			defaultFieldsList.add(field8);
			Field field3=new Field();
			field3.name="Vehicle_VIN";
			field3.type="STRING";
			field3.extendedtype="Text";
			field3.val=itemObj.getString("Vehicle_VIN");
			defaultFieldsList.add(field3);
			Field field4=new Field();
			field4.name="Speed";
			field4.type="STRING";
			field4.extendedtype="Text";
			field4.val=itemObj.getString("Speed");
			defaultFieldsList.add(field4);
			Field field5=new Field();
			field5.name="Odometer";
			field5.type="NUMBER";
			field5.extendedtype="Number";
			field5.val=itemObj.getString("Odometer");
			defaultFieldsList.add(field5);
			Field field9=new Field();
			field9.name="Total_Engine_Hours";
			field9.type="NUMBER";
			field9.extendedtype="Number";
			field9.val=itemObj.getString("Total_Engine_Hours");
			defaultFieldsList.add(field9);
			Field field10=new Field();
			field10.name="Engine_Hours";
			field10.type="NUMBER";
			field10.extendedtype="Number";
			field10.val=itemObj.getString("Engine_Hours");
			defaultFieldsList.add(field10);
			Field field11=new Field();
			field11.name="Trip_Engine_Hours";
			field11.type="NUMBER";
			field11.extendedtype="Number";
			field11.val=itemObj.getString("Trip_Engine_Hours");
			defaultFieldsList.add(field11);
			Field field12=new Field();
			field12.name="PTO";
			field12.type="NUMBER";
			field12.extendedtype="Boolean";
			field12.val=itemObj.getString("PTO");
			defaultFieldsList.add(field12);
			Field field6=new Field();
			field6.name="Fuel_Level";
			field6.type="STRING";
			field6.extendedtype="Text";
			field6.val=itemObj.getString("Fuel_Level");
			defaultFieldsList.add(field6);
			Field field14=new Field();
			field14.name="Total_Fuel_Used";
			field14.type="ARRAY";
			field14.extendedtype="Quantity";
			field14.val=itemObj.getString("Total_Fuel_Used");
			defaultFieldsList.add(field14);
			Field field15=new Field();
			field15.name="Total_Idle_Hours";
			field15.type="STRING";
			field15.extendedtype="Text";
			field15.val=itemObj.getString("Total_Idle_Hours");
			defaultFieldsList.add(field15);
			Field field16=new Field();
			field16.name="Total_Idle_Fuel_Used";
			field16.type="ARRAY";
			field16.extendedtype="Quantity";
			field16.val=itemObj.getString("Total_Idle_Fuel_Used");
			defaultFieldsList.add(field16);
			Field field17=new Field();
			field17.name="Seatbelt";
			field17.type="NUMBER";
			field17.extendedtype="Boolean";
			field17.val=itemObj.getString("Seatbelt");
			defaultFieldsList.add(field17);
			Field field7=new Field();
			field7.name="Sequence ID";
			field7.type="STRING";
			field7.extendedtype="Text";
			field7.val=vidSeqID;
			defaultFieldsList.add(field7);
			Field field18=new Field();
			field18.name="ELDManufacture";
			field18.type="STRING";
			field18.extendedtype="Text";
			field18.val=itemObj.getString("ELDManufacture");
			defaultFieldsList.add(field18);
			if (getSetting(context, "ELD", "false").equals("true")) {
				Field field19=new Field();
				field19.name="ELD ID";
				field19.type="STRING";
				field19.extendedtype="Text";
				field19.val=getSetting(context, "ELD_ID", "");
				defaultFieldsList.add(field19);
			}
			Field field19=new Field();
			field19.name="Origin";
			field19.type="STRING";
			field19.extendedtype="Text";
			field19.val="Auto";
			defaultFieldsList.add(field19);

			Field field20=new Field();
			field20.name="Event Record Status";
			field20.type="NUMBER";
			field20.extendedtype="Integer";
			field20.val=(unidentifiedDriver)?"2":"1";
			defaultFieldsList.add(field20);

			Field field21=new Field();
			field21.name="Event Record Origin";
			field21.type="NUMBER";
			field21.extendedtype="Integer";
			field21.val=(unidentifiedDriver)?"2":"1";
			defaultFieldsList.add(field21);

			//current date, also written to the vehicle table
			String currentDateGMT = getCurrentDateGMT();
			if (unidentifiedDriver) {
				DateTimeFormatter outputFormatter = DateTimeFormat.forPattern("MM/dd/yy, h:mm aa");
				DateTime dateTime = new DateTime(currentDateGMT);
				Field field22=new Field();
				field22.name="Remarks";
				field22.type="STRING";
				field22.extendedtype="Text";
				field22.val="Unidentified Driver - "+ outputFormatter.print(dateTime);
				defaultFieldsList.add(field22);
			}
			String uuid = UUID.randomUUID().toString();
			new Common().createOrModifyTable("Telemetry", defaultFieldsList,itemObj.getString("owner") , itemObj.getString("source"), uuid, "new", itemObj.getString("locationName"),currentDateGMT, "",currentDateGMT, itemObj.getString("longitude"), itemObj.getString("latitude"), "0", "", "", 0, "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
			log.info("    Inserted Telemetry Record : ["+itemObj.getString("Type")+"] Id : "+uuid);
			if (getSetting(context, "Subscriptionname", "").equals("IFTA")) {
				insertIFTARecord(context, defaultFieldsList, itemObj.getString("locationName"), itemObj.getString("Date"), itemObj.getString("Odometer"), itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("latitude"), itemObj.getString("longitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
			}
			String columnName = "ELD_Status";
			try {
				IDDLDbAdapter.getInstance(context).rawQuery("SELECT " + columnName + " FROM " + "Vehicle" + " ", null).close();
			} catch (Exception e) {
				IDDLDbAdapter.getInstance(context).execSQL("ALTER TABLE " + "Vehicle" + " ADD COLUMN [" + columnName + "] " + "Text");
			}
			try {
				IDDLDbAdapter.getInstance(context).execSQL("UPDATE Vehicle SET ELD_Status = "+DatabaseUtils.sqlEscapeString(itemObj.getString("Type"))+", modified = "+DatabaseUtils.sqlEscapeString(currentDateGMT)+", Sequence_ID = "+DatabaseUtils.sqlEscapeString(String.valueOf(vidSeqID))+", synced = '0' WHERE VIN = "+DatabaseUtils.sqlEscapeString(getSetting(context, "VINTOLOCK", ""))+" AND MWEditAccess NOT IN ('','[]') AND MWEditAccess NOT NULL");
			} catch (Exception e) { e.printStackTrace(); }
		} catch (Exception e) { e.printStackTrace(); }
		// Remember this record's location as the previous location
		try {
			setSetting(context, "PrevLocName", itemObj.getString("locationName"));
		} catch (JSONException e) { e.printStackTrace(); }
	}
	public void insertIFTARecord (Context context, java.util.ArrayList <Field> telemetryRecordFields, String currentLocation, String currentTimeStamp, String currentOdometer, String currentLongitude, String currentLatitude, String endLatitude, String endLongitude, String distance, String heading) {
		try {
			String previousLocation = "";
			String previousRecordedStateProv = "";
			String currentRecordedVehicle = "";
			String vehicleEquipmentNumber = "";

			DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
			DateTime todayDate = new DateTime(DateTimeZone.getDefault());
			DateTime firstDayOfThisMonth = todayDate.dayOfMonth().withMinimumValue();
			firstDayOfThisMonth = firstDayOfThisMonth.withTime(0, 0, 0, 0);
			DateTime firstDayOfPrevMonth = firstDayOfThisMonth.minusMonths(1);
			String firstDayOfPrevMonthDate = dtf.print(firstDayOfPrevMonth);

			// Getting previous recorded state/prov from IFTA table
			Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= '" + firstDayOfPrevMonthDate + "' ORDER BY Start DESC LIMIT 1 ", null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					previousLocation = cursor.getString(0);
					previousRecordedStateProv = cursor.getString(1);
					String tempVal = cursor.getString(2);
					if (!tempVal.equals("") && tempVal.contains(":") && tempVal.contains("Vehicle")) {
						String tVal = tempVal.substring(tempVal.lastIndexOf("Vehicle") + 10);
						tVal.substring(0, tVal.indexOf('"'));
					}
				}
				cursor.close();
			}
			if (previousLocation.equals("")) previousRecordedStateProv = "";

			// Current state/prov taken from the location name
			String currentStateProv = "";
			if (!currentLocation.equals("") && currentLocation.contains(",")) {
				String[] locationParts = currentLocation.split(",");
				if (locationParts != null && locationParts.length > 1) {
					currentStateProv = locationParts[1].trim();
				}
			}

			if (currentStateProv.length() == 2) {
				CommonData cData = new CommonData(context);
				String tempValue = cData.getFullStateFromAbbreviation(currentStateProv);
				currentStateProv = tempValue;
			}

			String[] stateCodeItMap = context.getResources().getStringArray(R.array.jurisdiction_values);
			String defaultJurisdiction = "";
			boolean isValidJurisdiction = false;
			for (String codeToIt : stateCodeItMap) {
				if (currentStateProv.equalsIgnoreCase(codeToIt)) {
					defaultJurisdiction = codeToIt;
					isValidJurisdiction = true;
				}
			}

			// Getting vehicle number
			if (checkTableExists("Vehicle")) {
				try {
					cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT uuid, Name FROM Vehicle WHERE deleted != 1 AND VIN = " + DatabaseUtils.sqlEscapeString(getSetting(context, "VINTOLOCK", "")) + " AND MWEditAccess IS NOT NULL AND MWEditAccess != '[]' AND MWEditAccess != '' ", null);
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						currentRecordedVehicle = cursor.getString(0);
						vehicleEquipmentNumber = cursor.getString(1);
					}
					cursor.close();
				} catch (Exception ex) {}
			}

			boolean continueIFTATest = false;
			if (!currentStateProv.equals("") && !previousRecordedStateProv.equals("") && !currentStateProv.equalsIgnoreCase(previousRecordedStateProv))
				continueIFTATest = true;

			if (continueIFTATest && isValidJurisdiction) {
				// Set defaults for IFTA table
				ArrayList <Field> iftaFieldsList = getDefaultFields("IFTA");
				for (Field field : iftaFieldsList) {
					if (field.getName().equals("Start")) field.setVal(currentTimeStamp);
					if (field.getName().equals("Odometer")) field.setVal(String.valueOf((long) Double.parseDouble(currentOdometer)));
					if (field.getName().equals("Equipment Number")) field.setVal(vehicleEquipmentNumber);
					if (field.getName().equals("State/Prov")) field.setVal(defaultJurisdiction);
					if (field.getName().equals("IFTA Type")) field.setVal("Border Crossing");
				}

				Field field=new Field();
				field.name="Origin";
				field.type="STRING";
				field.extendedtype="Text";
				field.val="Auto";
				iftaFieldsList.add(field);
				// Insert new record
				String uuid = UUID.randomUUID().toString();

				new Common().createOrModifyTable("IFTA", iftaFieldsList,getSetting(context, "OWNER ", "") , getSetting(context, "SOURCE", ""), uuid, "new", currentLocation, "", "", "", currentLongitude, currentLatitude, "0", "", "", 0, "", "", endLongitude, endLatitude, distance, heading);

				// Adding linked vehicle to table
				String currentRecordLinks = "";
				if (checkTableExists("link")) IDDLDbAdapter.getInstance(context).execSQL("INSERT OR REPLACE INTO link VALUES('" + currentRecordedVehicle + "', '" + uuid + "', 'IFTA')");
				currentRecordLinks = "{\"Vehicle\":\"" + currentRecordedVehicle + "\"}";
				IDDLDbAdapter.getInstance(context).execSQL("UPDATE IFTA SET links = '" + currentRecordLinks + "', synced = '0' WHERE uuid = '" + uuid + "'");
			}
		} catch (NumberFormatException e) { e.printStackTrace(); } catch (SQLException e) { e.printStackTrace(); } catch (Resources.NotFoundException e) { e.printStackTrace(); }
	}
	public void createHistoryRecord (Context context, JSONObject itemObj, String info, String dtc,Logger log) {
		try {
			try {
				ArrayList <Field> historyFieldsList = new ArrayList<Field>();
				Field field=new Field();
				field.name="Type";
				field.type="STRING";
				field.extendedtype="Text";
				field.val=itemObj.getString("Type");
				historyFieldsList.add(field);
				Field field1=new Field();
				field1.name="Time";
				field1.type="DATE";
				field1.extendedtype="Date and time";
				field1.val=itemObj.getString("Time");
				historyFieldsList.add(field1);
				Field field2=new Field();
				field2.name="Vehicle_VIN";
				field2.type="STRING";
				field2.extendedtype="Text";
				field2.val=itemObj.getString("Vehicle_VIN");
				historyFieldsList.add(field2);
				Field field3=new Field();
				field3.name="Odometer";
				field3.type="NUMBER";
				field3.extendedtype="Number";
				field3.val=itemObj.getString("Odometer");
				historyFieldsList.add(field3);
				Field field4=new Field();
				field4.name="Speed";
				field4.type="STRING";
				field4.extendedtype="Text";
				field4.val=itemObj.getString("Speed");
				historyFieldsList.add(field4);
				Field field5=new Field();
				field5.name="Location";
				field5.type="ARRAY";
				field5.extendedtype="Location";
				field5.val=itemObj.getString("Location");
				historyFieldsList.add(field5);
				Field field6=new Field();
				field6.name="Origin";
				field6.type="STRING";
				field6.extendedtype="Text";
				field6.val="Auto";
				historyFieldsList.add(field6);
				try {
					String uuid = UUID.randomUUID().toString();
					new Common().createOrModifyTable("History", historyFieldsList, itemObj.getString("owner"), itemObj.getString("source"),uuid, "new", itemObj.getString("locationName"), "", "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), "0", "", "", 0, "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
					log.info("    Inserted History Record : ["+ itemObj.getString("Type")+"] Id : "+uuid);
				} catch (Exception e) {
					log.error("    -----Error inserting History records-----");
					e.printStackTrace();
				}
			} catch (Exception e) { }
			setSetting(context, "PrevLocName", itemObj.getString("locationName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void createDriverLogRecord(Context context, JSONObject itemObj,Logger log, String Origin) {
		try {
			ArrayList<Field> defaultFieldsList = getDefaultFields("DriverLog");
			for (int i = 0; i < defaultFieldsList.size(); i++) {
				if (defaultFieldsList.get(i).name.equals("Type Driver Log")) {
					defaultFieldsList.get(i).val = itemObj.getString("Type Driver Log");
				}
				if (defaultFieldsList.get(i).name.equals("Start")) {
					defaultFieldsList.get(i).val = itemObj.getString("Start");
				}
				if (defaultFieldsList.get(i).name.equals("Location")) {
					defaultFieldsList.get(i).val = itemObj.getString("Location");
				}
				if (defaultFieldsList.get(i).name.equals("Odometer")) {
					defaultFieldsList.get(i).val = itemObj.getString("Odometer");
				}
			}
			if (Origin!=null&&Origin.equals("Auto")){
				Field field=new Field();
				field.name="Origin";
				field.type="STRING";
				field.extendedtype="Text";
				field.val="Auto";
				defaultFieldsList.add(field);
			}
			Field field1=new Field();
			field1.name="Event Record Status";
			field1.type="NUMBER";
			field1.extendedtype="Integer";
			field1.val="1";
			defaultFieldsList.add(field1);
			Field field2=new Field();
			field2.name="Event Record Origin";
			field2.type="NUMBER";
			field2.extendedtype="Integer";
			field2.val=("Auto".equals(Origin))?"1":"2";
			defaultFieldsList.add(field2);
			// adding project ID for driver logs
			CommonData cData = new CommonData(context);
			int count = cData.getNumberOfRecordsInTable("Project_Number");

			if (count > 0) {
				defaultFieldsList.add(new Field("Project Number", "STRING", "Text", "", "1", "0", "0"));
			}
			try {
				String uuid = UUID.randomUUID().toString();
				new Common().createOrModifyTable("DriverLog", defaultFieldsList, itemObj.getString("owner"), itemObj.getString("source"), uuid, "new", itemObj.getString("locationName"), "", "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), "0", "", "", 0, "", "", itemObj.getString("longitude"), itemObj.getString("latitude"), itemObj.getString("Distance"), itemObj.getString("Direction"));
				log.info("    Inserted DriverLog Record : ["+itemObj.getString("Type Driver Log")+"] Id : "+uuid);
				new CommonData(context).reloadChartData();
			} catch (Exception e) {
				log.error("    -----Error inserting DriverLog records-----");
				e.printStackTrace();
			}
		} catch (Exception e) { }
		// Remember this record's location as the previous location
		try {
			setSetting(context, "PrevLocName", itemObj.getString("locationName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
