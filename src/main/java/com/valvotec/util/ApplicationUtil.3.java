package com.valvotec.util;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import com.valvotec.main.R;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.blackbox.BlackBoxValues;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;

/**
 * Builds and stores telemetry records from the live black box values and the saved settings. It
 * may also add an IFTA border crossing record and update the matching Vehicle rows.
 */
public class ApplicationUtil {

	/**
	 * Used by getOdoOffset. createTelemetryRecord takes its own context parameter, which hides
	 * this field inside that method.
	 */
	private Context context;

	/**
	 * Returns the new Telemetry uuid, or "" if anything throws before the insert. In both cases
	 * PrevLocName is still saved at the end.
	 */
	public String createTelemetryRecord(Context context, String type, String remarks, String distanceUnit, String volumeUnit, String origin, String errorCode, Logger logger) {

		String uuid_tm = "";
		String modified = "";
		String create = "new";
		String reverseAltitude = "0";
		String reverseAzimuth = "";
		String reverseLocation = "";
		int reverseRadius = 0;
		String reverseType = "";
		String reverseBuilding = "";
		String hit_latitude = "";
		String hit_longitude = "";

		BlackBoxValues liveData = BlackBoxValues.INSTANCE;
		DecimalFormat odometerFormatter = new DecimalFormat("#.##");

		String sequenceId = "";
		String Vehicle_ID = getSetting(context,"BBUuid","");
		sequenceId = getSequenceIdFromVehicle(Vehicle_ID);

		String blackBoxDate = liveData.blackBoxDate;
		String eldManufacturer = liveData.eldManufacture;
		boolean isPassive = liveData.isPassiveData;
		double odometer = liveData.odometer;
		double speed = liveData.vehicleSpeed;
		double fuelVolume = liveData.totalFuelUsed;
		double idleFuel = liveData.totalIdleFuelUsed;
		double totalengineHours = liveData.totalEngineHours;
		double engineHours = liveData.engineHours;
		double tripengineHours = liveData.tripEngineHours;
		double fuelLevel = liveData.fuelLevel;
		double idleHours = liveData.totalIdleHours;
		boolean isPtoEngaged=liveData.isPtoStatus;
		boolean seatBelt  = liveData.isSeatBelt;

		// Keeps at most two decimals, so 12345.678 becomes "12345.68" and 100.0 becomes "100".
		String odometerValue = String.valueOf(odometerFormatter.format(odometer));
		// The unit label follows the setting, but the number is only rounded and never converted,
		// so 55.6 becomes "56 Km/h" or "56 Mi/h".
		String speedValue = distanceUnit.equals("Km/h") ? (int) Math.round(speed) + " Km/h"
				: (int) Math.round(speed) + " Mi/h";
		String totalFuelValue;
		String idleFuelValue;
		if (volumeUnit.equals("Units Liter")) {
			totalFuelValue = fuelVolume + " L";
			idleFuelValue = idleFuel + " L";
		} else {
			totalFuelValue = fuelVolume + " Gal";
			idleFuelValue = idleFuel + " Gal";
		}

		String currentDate = getCurrentDateGMT();
		String parties;
		String logComment;
		if (isPassive) {
			// Passive records take the owner from the Vehicle row of the current black box. Other
			// records use the OWNER setting.
			parties = getValue("Owner", "Vehicle", "WHERE uuid = " + DatabaseUtils.sqlEscapeString(getSetting(context, "BBUuid", "")));
			logComment = "Unidentified Driver - "
					+ DateTimeFormat.forPattern("MM/dd/yy, h:mm aa").print(new DateTime(currentDate));
		} else {
			// Records that are not passive use the current date instead of the black box date
			blackBoxDate = "";
			parties = getSetting(context, "OWNER ", "");
			logComment = remarks;
		}

		String eventLocation ="";
		// This branch always runs because the value was just set to "". Despite its name,
		// eventLocation holds the longitude.
		if(eventLocation.equals("")){
			eventLocation = this.getSetting(context, "Longitude", "0.0");
		}
		String eventLatitude ="";
		if(eventLatitude.equals("")){
			eventLatitude = this.getSetting(context, "Latitude", "0.0");
		}
		String eventAddress = this.getSetting(context, "Location", "");
		String eventDistance = this.getSetting(context, "LocationDistance", "0.0");
		String eventBearing = this.getSetting(context, "LocationDirection", "0.0");

		String eldStatus = new CommonData(context).getCurrentELD_Status(false);
		logger.info("     " + (isAOBRDSubscription() ? "AOBRD" : "ELD") + " Status = " + eldStatus);
		logger.info("     Location = "+eventAddress);
		String recordAddress;
		// When the status ends in "-PC", the location is rebuilt with coordinates cut to one
		// decimal, so 43.6532 becomes "43.7". The "#.0" pattern drops the leading zero, so 0.5
		// becomes ".5".
		if(eldStatus.endsWith("-PC")) {
			try {
				DecimalFormat decimalFormat = new DecimalFormat("#.0");
				JSONArray recordLocation = null;
				try {
					recordLocation = new JSONArray(eventAddress);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A non-numeric Latitude or Longitude setting throws here, and the outer catch
				// then leaves the record location as "".
				String smallLat = decimalFormat.format(Double.parseDouble(eventLatitude));
				String smallLon = decimalFormat.format(Double.parseDouble(eventLocation));
				// The address is not a JSON array, so it is wrapped into the five-part form [lat,
				// lon, "name", distance, bearing].
				if (recordLocation == null) {
					//This is an unknown or new location, So add the user entered text in the 3rd field here
					if (!eventAddress.contains("["))
						recordAddress = "[" + smallLat + "," + smallLon + ", \"" + eventAddress + "\", " + eventDistance + ", " + eventBearing + "]";
					else
						recordAddress = eventAddress;
				} else {
					// A five-part array keeps its name, distance and bearing, and only the
					// coordinates are replaced by the shortened ones.
					if (recordLocation.length() == 5) {
						recordAddress = "[" + smallLat + "," + smallLon + ", \"" + recordLocation.getString(2) + "\", " + recordLocation.getString(3) + ", " + recordLocation.getString(4) + "]";
					} else if (recordLocation.length() == 3) {//To handle cases with just [lat, lng, address]
						recordAddress = "[" + smallLat + "," + smallLon + ", \"" + recordLocation.getString(2) + "\", " + eventDistance + ", " + eventBearing + "]";
					} else {
						// Any other array length gives an empty location.
						recordAddress = "";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				recordAddress = "";
			}
		} else {
			recordAddress = eventAddress;
		}
		logger.info("     Record Location = "+recordAddress);

		ArrayList<Field> attributes = new ArrayList<Field>();
		Field attribute;

		attribute = new Field();
		attribute.setName("Date");
		attribute.setType("DATE");
		attribute.setExtendedtype("Date and time");
		// For records that are not passive, blackBoxDate was cleared above, so they always get the
		// current GMT date.
		if(blackBoxDate == null || blackBoxDate.equals(""))
			attribute.setVal(currentDate);
		else
			attribute.setVal(blackBoxDate);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Type");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(type);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Location");
		attribute.setType("ARRAY");
		attribute.setExtendedtype("Location");
		attribute.setVal(recordAddress);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Vehicle_VIN");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		if(getSetting(context,"ELD","false").equals("true") || isPassive)
			attribute.setVal(getSetting(context,"VINTOLOCK","").trim());
		else
			attribute.setVal("");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Speed");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(speedValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Odometer");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(odometerValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Engine_Hours");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(Double.toString(totalengineHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Engine_Hours");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(Double.toString(engineHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Trip_Engine_Hours");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Number");
		attribute.setVal(Double.toString(tripengineHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("PTO");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Boolean");
		attribute.setVal(isPtoEngaged + "");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Fuel_Level");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(fuelLevel + "");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Fuel_Used");
		attribute.setType("ARRAY");
		attribute.setExtendedtype("Quantity");
		attribute.setVal(totalFuelValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Idle_Hours");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(Double.toString(idleHours));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Total_Idle_Fuel_Used");
		attribute.setType("ARRAY");
		attribute.setExtendedtype("Quantity");
		attribute.setVal(idleFuelValue);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Seatbelt");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Boolean");
		attribute.setVal(Boolean.toString(seatBelt));
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Remarks");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(logComment);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Sequence ID");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(sequenceId);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("ELDManufacture");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(eldManufacturer);
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Event Record Status");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Integer");
		// 2 marks a passive record and 1 marks any other.
		attribute.setVal(isPassive ? "2" : "1");
		attributes.add(attribute);

		attribute = new Field();
		attribute.setName("Event Record Origin");
		attribute.setType("NUMBER");
		attribute.setExtendedtype("Integer");
		// Passive records always get 2. Otherwise "Auto" gives 1 and any other origin gives 2.
		attribute.setVal((isPassive ?  "2" : "" + (origin.equals("Auto") ? "1" : "2")));
		attributes.add(attribute);

		// Odometer events carry the offset, the ratio and the raw stream readings so the recorded
		// value can be traced back.
		if(type.equals("Odometer")) {
			double odoOffset = getOdoOffset(getSetting(context, "BBUuid", ""));
			double odoRatio = getOffsetRatioValue(getSetting(context, "BBUuid", ""));

			attribute = new Field();
			attribute.setName("Odometer Offset");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(odoOffset));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Offset Ratio");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(odoRatio));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Dashboard Odometer");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(liveData.odometerCommand_O));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Stream Odometer");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(liveData.streamOdometer));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Stream Odometer RAW");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(liveData.rawStreamOdometer);
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Previous Stream Odometer");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(Double.toString(liveData.previousStreamOdometer));
			attributes.add(attribute);

			attribute = new Field();
			attribute.setName("Previous Stream Odometer RAW");
			attribute.setType("NUMBER");
			attribute.setExtendedtype("Number");
			attribute.setVal(liveData.rawPreviousStreamOdometer);
			attributes.add(attribute);
		}
		else if(type.equals("Diagnostic")) {
			attribute = new Field();
			attribute.setName("Diagnostic");
			attribute.setType("STRING");
			attribute.setExtendedtype("Text");
			attribute.setVal(errorCode);
			attributes.add(attribute);
		}
		// The ELD ID is added only when the ELD setting is "true". The VIN above is also filled
		// for passive records.
		if(getSetting(context,"ELD","false").equals("true")){
			attribute = new Field();
			attribute.setName("ELD ID");
			attribute.setType("STRING");
			attribute.setExtendedtype("Text");
			attribute.setVal(getSetting(context,"ELD_ID",""));
			attributes.add(attribute);
		}

		attribute = new Field();
		attribute.setName("Origin");
		attribute.setType("STRING");
		attribute.setExtendedtype("Text");
		attribute.setVal(origin);
		attributes.add(attribute);

		String prevLocState = "";
		String prevLocStart = "";
		String prevIftaState = "";
		String vehiclesUUID = "";
		String vehiclesUUID_EquipNum = "";
		try{
			if(checkTableExists("IFTA")) {
				// Takes the first day of the previous month at midnight, local time. Run in March,
				// this gives the first of February, so only recent crossings count.
				String startDate = DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime(DateTimeZone.getDefault()).dayOfMonth().withMinimumValue().withTime(0, 0, 0, 0).minusMonths(1));
				// Only the latest border crossing is read, because its state is the "previous"
				// jurisdiction.
				String query = "SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= '" + startDate +"' ORDER BY Start DESC LIMIT 1 ";
				Cursor mIFTACursor =IDDLDbAdapter.getInstance(context).rawQuery(query, null);
				if (mIFTACursor != null) {
					mIFTACursor.moveToFirst();
					int count = mIFTACursor.getCount();
					if(count>0) {
						prevLocStart = mIFTACursor.getString(0);
						prevIftaState = mIFTACursor.getString(1);
						String links = mIFTACursor.getString(2);
						if(!links.equals("")) {
							if (links.contains(":") && links.contains("Vehicle")) {
								// Skips past the Vehicle key and its quote characters to read the
								// linked uuid. The value is not used further.
								links = links.substring(links.lastIndexOf("Vehicle")+10);
								String linkedVehicleUUID = links.substring(0, links.indexOf('"'));
							}
						}
					}
					mIFTACursor.close();
				}
			}

			// The previous state counts only if a crossing row was found.
			if(!prevLocStart.equals(""))
				prevLocState = prevIftaState;

			// ELD Start saves the location here, and it is saved again after the try block.
			if(type.equals("ELD Start")) {
				this.setSetting(context,"PrevLocName",eventAddress);
			}

			// The uuid is assigned just before the insert, so an earlier failure returns "".
			uuid_tm = UUID.randomUUID().toString();
			new Common().createOrModifyTable(
					"Telemetry",
					attributes,
					parties,
					getSetting(context, "SOURCE", ""),
					uuid_tm,
					create,
					eventAddress,
					currentDate,
					reverseType,
					currentDate,
					eventLocation,
					eventLatitude,
					"" + reverseAltitude,
					reverseAzimuth,
					reverseBuilding,
					reverseRadius,
					hit_latitude,
					hit_longitude,
					eventLocation,
					eventLatitude,
					eventDistance,
					eventBearing);
			logger.info("     Inserted Telemetry Record : ["+type+"] Id : "+uuid_tm+"]");

			String currLocName = "";
			if(!eventAddress.equals("") && eventAddress.contains(",")) {
				// Takes the second comma-separated piece as the state, so "Springfield, IL" gives
				// "IL".
				String [] arr = eventAddress.split(",");
				if(arr != null && arr.length > 0){
					currLocName = arr[1].trim();
				}
			}

			//Handle the issue of receiving abbreviations for few jurisdictions like MA, AB, QC
			if(currLocName.length()==2)
				currLocName = new CommonData(context).getFullStateFromAbbreviation(currLocName);

			boolean isSameJurisdiction = false;
			String jurisdiction = "";
			// The check is case-insensitive against the jurisdiction list, and the list spelling
			// is kept.
			for(String jurisdictionValue : context.getResources().getStringArray(R.array.jurisdiction_values)){
				if(currLocName.equalsIgnoreCase(jurisdictionValue)){
					isSameJurisdiction = true;
					jurisdiction = jurisdictionValue;
				}
			}

			if(checkTableExists("Vehicle")) {
				try {
					// Only vehicles with this VIN and non-empty MWEditAccess are matched. The same
					// filter is used by the update below.
					String vehicleQuery = "SELECT uuid, Name FROM Vehicle WHERE deleted != 1 AND VIN = " + DatabaseUtils.sqlEscapeString(getSetting(context, "VINTOLOCK", "")) + " AND MWEditAccess IS NOT NULL AND MWEditAccess != '[]' AND MWEditAccess != '' ";
					Cursor vehicleCursor = IDDLDbAdapter.getInstance(context).rawQuery(vehicleQuery, null);
					// With no matching row, getString throws into the ignored catch, and the uuid
					// and name stay "".
					vehicleCursor.moveToFirst();
					vehiclesUUID = "";
					for (int i = 0; i < vehicleCursor.getCount(); i++) {
						vehiclesUUID = vehicleCursor.getString(0);
						vehiclesUUID_EquipNum = vehicleCursor.getString(1);
					}
					vehicleCursor.close();
				} catch (Exception ignored) {
				}
			}

			//If the current location has a valid state
			//And previous and current state are not same(i.e, not empty)
			//And current location state is part of ELD jurisdictions
			if(!currLocName.equals("")
					&& !prevLocState.equals("")
					&& !currLocName.equalsIgnoreCase(prevLocState) && isSameJurisdiction)
			{
				// A new IFTA border crossing is written only when the state changed to a known
				// jurisdiction.
				ArrayList<Field> iftaAttributes = getDefaultFields("IFTA");
				for(Field f : iftaAttributes){
					if(f.getName().equals("Start")){
						if(blackBoxDate == null)
							f.setVal(currentDate);
						else if(blackBoxDate.equals(""))
							f.setVal(currentDate);
						else
							f.setVal(blackBoxDate);
					}else if(f.getName().equals("Odometer")){
						// The IFTA odometer is a whole number, with the fraction cut off, so
						// "12345.68" becomes "12345".
						f.setVal(String.valueOf((long) Double.parseDouble(odometerValue)));
					}else if(f.getName().equals("Equipment Number")){
						f.setVal(vehiclesUUID_EquipNum);
					}else if(f.getName().equals("State/Prov")){
						f.setVal(jurisdiction);
					}else if(f.getName().equals("IFTA Type")){
						f.setVal("Border Crossing");
					}else if(f.getName().equals("Location")){
						f.setVal(recordAddress);
					}
				}

				Field field = new Field();
				field.setName("Origin");
				field.setType("STRING");
				field.setExtendedtype("Text");
				field.setVal("Auto");
				iftaAttributes.add(field);

				String createIFTA = "new";

				String iftaUUID = UUID.randomUUID().toString();

				new Common().createOrModifyTable(
						"IFTA",
						iftaAttributes,
						parties,
						getSetting(context, "SOURCE", ""),
						iftaUUID,
						createIFTA,
						eventAddress,
						modified,
						reverseType,
						reverseLocation,
						eventLocation,
						eventLatitude,
						"" + reverseAltitude,
						reverseAzimuth,
						reverseBuilding,
						reverseRadius,
						hit_latitude,
						hit_longitude,
						eventLocation,
						eventLatitude,
						eventDistance,
						eventBearing);

				// Ties the vehicle to the new IFTA record. INSERT OR REPLACE avoids a failure on a
				// duplicate pair.
				if(checkTableExists("link")){
					IDDLDbAdapter.getInstance(context).execSQL(
							"INSERT OR REPLACE INTO link VALUES("
									+ DatabaseUtils.sqlEscapeString(vehiclesUUID) + ", " + DatabaseUtils.sqlEscapeString(iftaUUID) + ", 'IFTA')");
				}

				// The links JSON is set after the insert. Setting synced to '0' marks the row for
				// the next sync.
				String linksJson = "{\"Vehicle\":\"" + vehiclesUUID + "\"}";
				IDDLDbAdapter.getInstance(context).execSQL(
						"UPDATE " + "IFTA" + " SET links = " + DatabaseUtils.sqlEscapeString(linksJson)
								+ ", synced = '0' "
								+ " WHERE uuid = " + DatabaseUtils.sqlEscapeString(iftaUUID));
			}
			//update vehicles
			if(checkTableExists("Vehicle")) {
				final String attrNameOrangesync = "ELD_Status";
				try {
					// Checks whether ELD_Status exists. If the select fails, the column is added
					// so the update below can run on older tables.
					String qry = new StringBuilder("SELECT ").append(attrNameOrangesync).append(" FROM ").append("Vehicle").append(" ").toString();
					IDDLDbAdapter.getInstance(context).rawQuery(qry, null).close();
				} catch (Exception e) {
					String alterVehicle = new StringBuilder("ALTER TABLE ").append("Vehicle").append(" ADD COLUMN [").append(attrNameOrangesync).append("] Text").toString();
					IDDLDbAdapter.getInstance(context).execSQL(alterVehicle);
				}
				try{
					// Stamps the vehicle with the latest event type, time and sequence id, and
					// flags it for sync. A failure here is only printed.
					IDDLDbAdapter.getInstance(context).execSQL("UPDATE Vehicle SET ELD_Status = "+DatabaseUtils.sqlEscapeString(type)+", modified = "+DatabaseUtils.sqlEscapeString(currentDate)+", Sequence_ID = "+DatabaseUtils.sqlEscapeString(sequenceId)+", synced = '0' "+
							" WHERE VIN = "+DatabaseUtils.sqlEscapeString(getSetting(context,"VINTOLOCK","")) +
							" AND MWEditAccess NOT IN ('','[]') AND MWEditAccess NOT NULL"
					);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			// Login events are stored but do not start a sync.
			if(!type.equals("Login"))
				SynchronizationComponent.getInstance().startSynchronization();
		} catch(Exception e)	{ logger.info("     -----Error creating Telemetry records-----"); e.printStackTrace(); }

		// Runs even when the block above failed, so the next call compares against this location.
		this.setSetting(context,"PrevLocName",eventAddress);

		return uuid_tm;
	}

	/**
	 * Returns the vehicle's odometer offset. It returns 0.0 unless attribute_metadata lists
	 * Odometer_Offset for this uuid and the Vehicle row has a number there. It uses the context
	 * field, not a parameter.
	 */
	private double getOdoOffset(String uuid) {

		boolean isOdometerAllowed = false;
		double odoOffset = 0.0;
		Cursor cursor = null;

		//For Checking Offset is allowed or not
		try {
			cursor = IDDLDbAdapter
					.getInstance(this.context)
					.rawQuery(
							"SELECT attributeName FROM attribute_metadata "
									+ "WHERE uuid = " + DatabaseUtils.sqlEscapeString(uuid)
									+ " AND attributeName = 'Odometer_Offset'",
							null);
			// An empty result means the offset is not allowed for this uuid, and 0.0 is returned.
			if (cursor != null && cursor.getCount() > 0)
				isOdometerAllowed = true;
			if (cursor != null)
				cursor.close();
		} catch (SQLiteException ex) {
		}

		//To check the table exists or not
		boolean hasVehicleTable = checkTableExists("Vehicle");
		if (hasVehicleTable && isOdometerAllowed) {
			try {
				//To get offset value from that uuid
				try {
					cursor = IDDLDbAdapter
							.getInstance(this.context)
							.rawQuery(
									"SELECT Odometer_Offset FROM Vehicle "
											+ "WHERE deleted != 1 AND uuid = "
											+ DatabaseUtils.sqlEscapeString(uuid), null);

				} catch (SQLiteException ex) {

				}
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// A null column is treated as no offset.
					if (cursor.getString(cursor
							.getColumnIndex("Odometer_Offset")) == null) {
						odoOffset = 0.0;
					} else {
						String offset = cursor.getString(cursor
								.getColumnIndex("Odometer_Offset"));
						// An empty string is read as 0, so parseDouble gets a valid number.
						if (offset.equals(""))
							offset = "0";
						odoOffset = Double.parseDouble(offset);
					}

					cursor.close();
					return odoOffset;
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Closes the cursor on paths that did not return early.
		if (cursor != null)
			cursor.close();
		return odoOffset;
	}
}
