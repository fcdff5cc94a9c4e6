package com.valvotec.util;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.location.Location;
import com.valvotec.main.R;
import com.valvotec.main.XMLData;
import com.valvotec.util.blackbox.BlackBoxValues;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;

public class ApplicationUtil {
	private Context context;
	public synchronized void createAutoIFTABorderCrossingRecord(Context ctx, Logger logger, boolean isAuto){
		try {
			String eldOraobrdStr	= "ELD";
			if (isAOBRDSubscription())
				eldOraobrdStr	=	"AOBRD";
			logger.info("IFTA Subscription...." + getSetting(ctx, "Subscriptionname", ""));
			logger.info(eldOraobrdStr + " State...." + getSetting(ctx, "ELD", "False"));
			// Because && binds tighter than ||, this reads (IFTA subscription not from Account
			// Verification or Credit Card, and manual) or (automatic, and ELD off or ELD type PC,
			// YM, OR or "ELD - Ignition Off"). An automatic run does not check the subscription
			// name.
			if (getSetting(ctx, "Subscriptionname", "").equals("IFTA") && !(getSetting(ctx, "IFTASubscriptionSource", "").equals("Account Verification") || getSetting(ctx, "IFTASubscriptionSource", "").equals("Credit Card")) && !isAuto || (isAuto && (!getSetting(ctx, "ELD", "false").equals("true") || getSetting(ctx, "ELD", "false").equals("true") && (getSetting(ctx, "ELDType", "ELD").equals("PC") || getSetting(ctx, "ELDType", "ELD").equals("YM") || getSetting(ctx, "ELDType", "ELD").equals("OR") || getSetting(ctx, "ELDType", "ELD").equals("ELD - Ignition Off"))))){
				// Manual run: IFTA subscription not from Account Verification or Credit Card.
				// Automatic run: ELD off, or ELD in one of the listed special states.
				String recentLogType 								= "";
        		String recentLogStartDate 					= "";
        		String recentLogStartDateLocationString	= "";
        		String FirstLogDateAfterReset						= getSetting(ctx, "FirstLogDateAfterReset","");
        		
        		Cursor cLog	= null;
        		
	    		try {
	    			// Only the newest driver log that is not deleted is read. When it is Driving
	    			// or On Duty, an automatic run may go on.
	    			cLog = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT Type_Driver_Log, Start, Location FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC LIMIT 1 ", null);
	    			cLog.moveToFirst();
	    			// Most recent driver log
	    			if (cLog.getCount() > 0) {
	    				recentLogType							= cLog.getString(0);
	    				recentLogStartDate					= cLog.getString(1);
	    				recentLogStartDateLocationString	= cLog.getString(2);
	    				if(recentLogStartDateLocationString != null && recentLogStartDateLocationString.contains("\""))
	    					recentLogStartDateLocationString = recentLogStartDateLocationString.split("\"")[1].replace("_", "");
	    			}
	    			cLog.close();
	    		} catch (SQLException e) {
					e.printStackTrace();
				}
	    		
	    		logger.info("Recent Driver Log...." + recentLogType);
        		logger.info("Recent Driver Log Location...." + recentLogStartDateLocationString);
        		
        		// Auto IFTA Border Crossing record will be created only if:
        		// - Recent record is of Duty Status 'Driving' or 'On Duty'.
        		if (!isAuto || (isAuto && (recentLogType.equals("Driving") || recentLogType.equals("On Duty")))){
					
        			logger.info("Fetching Recent IFTA 'Boarder Crossing' Record...");
        			String iftaStartDate				= "";
        			String iftaLocation				= "";
        			String defaultEquipmentUuid					= "";
        			String defaultEquipmentNumber					= "";
        			
        			if (checkTableExists("IFTA")) {
        				// Border Crossing records are searched back to the first day of the
        				// previous month. On 15 March the cutoff is 1 February, so a crossing
        				// older than that counts as no recent record.
        				String qry	= "SELECT Start, [State/Prov], Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= '" + DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime(DateTimeZone.getDefault()).dayOfMonth().withMinimumValue().withTime(0, 0, 0, 0).minusMonths(1)) + "' ORDER BY Start DESC LIMIT 1 ";
        				Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery(qry, null);
        				if (c != null) {
							c.moveToFirst();
							if (c.getCount() > 0) {
								iftaStartDate			=		c.getString(0);
								iftaLocation			=		c.getString(1);
								
								String links			=		c.getString(2);
								if (!links.equals("") && links.contains(":") && links.contains("Vehicle")){
									// Skip past the "Vehicle":" key to the uuid
									String uuid					=		links.substring(links.lastIndexOf("Vehicle") + 10);
									uuid					=		uuid.substring(0, uuid.indexOf('"'));
								}
							}
							c.close();
        				}
        			}
        			
        			String locationUsedForComparision	= "";
        			
        			if (!isAuto){
        				if (!iftaStartDate.equals("")) {
        					logger.info("Recent IFTA record found...Aborting Manual 'Bordrer-Crossing' record creation process !!!");
        					return;
        				} else {
	        				// This marker never equals a state name. With a state received, the
	        				// manual run therefore always counts the jurisdiction as changed.
	        				locationUsedForComparision	= "ManualIFTA";
	        			}
        			} else {
        				// An automatic run needs an earlier crossing in the window so the current
        				// state can be compared with it. A manual run, shown above, needs the
        				// window to hold no crossing at all.
        				if (!iftaStartDate.equals("")){ // If Recent IFTA record exists
							// Joda parses the stored Start text as ISO 8601. An empty or malformed
							// value throws, and the outer catch then ends the run.
							DateTime recentLogStartDateTime		= new DateTime(recentLogStartDate);
							DateTime recentIftaStartDateTime		= new DateTime(iftaStartDate);
                            
                            System.out.println("Log Date >>>>" + recentLogStartDateTime + "<<<< Location >>>>" + recentLogStartDateLocationString);
                            System.out.println("IFTA Date >>>>" + recentIftaStartDateTime + "<<<< Location >>>>" + iftaLocation);
                            
							logger.info("Driver Log Date...." + recentLogStartDateTime);
							logger.info("Driver Log Location...." + recentLogStartDateLocationString);
							logger.info("IFTA Record Date...." + recentIftaStartDateTime);
							logger.info("IFTA Record Location...." + iftaLocation);
							
							locationUsedForComparision	= iftaLocation;
							logger.info("Recent Location...." + locationUsedForComparision);
                            System.out.println("Recent Location >>>>" + locationUsedForComparision);
						} else {
        					logger.info("Recent IFTA record not found...Aborting process !!!");
        					return;
        				}
        			}
        			
					String newIftaLocationLatitude					= "";
					String newIftaLocationLongitude					= "";
					String newIftaLocation								= "";
					String newIftaLocationDistance					= "";
					String newIftaLocationDirection					= "";
					newIftaLocationLatitude												= newIftaLocationLatitude.equals("") ? getSetting(ctx, "Latitude", "0.0") : newIftaLocationLatitude;
					newIftaLocationLongitude											= newIftaLocationLongitude.equals("") ? getSetting(ctx, "Longitude", "0.0") : newIftaLocationLongitude;
					
                    
                    newIftaLocation		= getSetting(ctx, "Location", "");
                    newIftaLocationDistance		= getSetting(ctx, "LocationDistance", "0.0");
                    newIftaLocationDirection		= getSetting(ctx, "LocationDirection", "0.0");
					
					String stateReceived	= "";
					if(!newIftaLocation.equals("") && newIftaLocation.contains(",")){
						String[] locationArr	= newIftaLocation.split(",");
						if (locationArr != null && locationArr.length > 0)
							stateReceived	= locationArr[1].trim();
					}
					logger.info("State From Location...." + stateReceived);
					
					// A two-letter code is expanded to the full name before it is matched against
					// the jurisdiction list.
					if (stateReceived.length() == 2){
						stateReceived		= new CommonData(ctx).getFullStateFromAbbreviation(stateReceived);
					}
					if(checkTableExists("Vehicle")) {
						// Default Equipment to be used
						if (defaultEquipmentUuid.equals("")){
							// Use the power unit the driver can edit, if there is exactly one.
		    				try{
								// COUNT(*) without GROUP BY returns a single row. uuid and Name
								// come from one of the matching rows, so they are kept only when
								// the count is exactly 1.
								Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND MWEditAccess LIKE '%' || ? || '%' AND Type NOT IN (" + getNonPowerUnitsAsString(null) + ")", new String[]{ getSetting(ctx, "OWNER ", "") });
			    				if (c != null) {
									c.moveToFirst();
				    				
									for (int index = 0; index < c.getCount(); index++){
										if (c.getInt(0) == 1){	// If there is only one Equipment attached to the given Driver
											defaultEquipmentUuid			=	c.getString(1);		// Equipment uuid
											defaultEquipmentNumber				=	c.getString(2);		// Equipment number
										}
									}
									c.close();
			    				}
		    				} catch (Exception e){}
		    				logger.info("Equipment (Assigned)...." + defaultEquipmentNumber);
						}
						
						if (defaultEquipmentUuid.equals("")){
							// Use the power unit the driver owns, if there is exactly one.
		    				try{
								// This fallback, the driver's own power unit, runs only when the
								// edit-access lookup found nothing. The settings key "OWNER " ends
								// with a space, and every lookup here uses that same spelling.
								Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT COUNT(*), uuid, Name FROM Vehicle WHERE deleted != 1 AND Owner = ? AND Type NOT IN (" + getNonPowerUnitsAsString(null) + ")", new String[]{ getSetting(ctx, "OWNER ", "") });
			    				if (c != null) {
									c.moveToFirst();
				    				
									for (int index = 0; index < c.getCount(); index++){
										if (c.getInt(0) == 1){	// If there is only one Equipment attached to the given Driver
											defaultEquipmentUuid			=	c.getString(1);		// Equipment uuid
											defaultEquipmentNumber				=	c.getString(2);		// Equipment number
										}
									}
									c.close();
			    				}
		    				} catch (Exception e){}
		    				logger.info("Equipment (Driver Owned)...." + defaultEquipmentNumber);
						}
					}
					
					if(defaultEquipmentUuid.equals("")){
						if (checkTableExists("IDDLInspection")) {
							try{
								// The last fallback is the power unit from the most recent
								// inspection after FirstLogDateAfterReset. It is matched by
								// finding the vehicle uuid anywhere inside the inspection's links
								// text.
								Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT b.uuid, b.name FROM IDDLInspection a, Vehicle b WHERE a.Date > ? AND a.deleted != 1 AND a.links LIKE '%' || b.uuid || '%' AND b.type NOT IN (" + getNonPowerUnitsAsString(null) + ") ORDER BY a.Date DESC LIMIT 1", new String[]{ FirstLogDateAfterReset });
								
								if (c != null) {
									c.moveToFirst();
		    						for (int index = 0; index < c.getCount(); index++) {
		    							defaultEquipmentUuid			=	c.getString(0);		// Equipment uuid
		    							defaultEquipmentNumber					=	c.getString(1);		// Equipment number
		    						}
		    						c.close();
								}
							} catch(Exception e){}
						}
						logger.info("Equipment (Most Recent Inspected Power Unit)...." + defaultEquipmentNumber);
					}

					String jurisdiction						=			"";
					boolean jurisdictionFound				=			false;
					
					// Find the current state in the jurisdiction list.
					String[] jCodeArr	= ctx.getResources().getStringArray(R.array.jurisdiction_values);
					for(String irfaCode : jCodeArr){
						if(stateReceived.equalsIgnoreCase(irfaCode)){
							jurisdiction				=	irfaCode;
							jurisdictionFound			=	true;
							break;
						}
					}
					
					logger.info("Location in Jurisdiction List...." + jurisdictionFound);
					
					boolean jurisdictionChanged		= false;
					// Is State/Province is changed.
					if(!stateReceived.equals("") && !locationUsedForComparision.equals("")){
						if (!stateReceived.equalsIgnoreCase(locationUsedForComparision))
							jurisdictionChanged	= true;
					}
					logger.info("Jurisdiction Changed...." + jurisdictionChanged);
					
					boolean boarderCrossing			= false;
					
					// A record is made only when the state differs from the comparison location
					// and also appears in the jurisdiction list.
					if (jurisdictionChanged && jurisdictionFound)
						boarderCrossing			= true;
					
					// IFTA record is created only if State/Province is changed and it is listed in the Jurisdiction List.
					if (boarderCrossing){
						double odometerReading = BlackBoxValues.INSTANCE.odometer;
						logger.info("Creating Fields For New IFTA Record....");
						
						CommonData iftaTypeCommonData =	new CommonData(ctx);
						
						ArrayList<Field>  fields	= getDefaultFields("IFTA");
						for (Field field : fields){
							if(field.getName().equals("Start")){
								// Start is written as UTC ISO 8601 with milliseconds and a literal
								// Z, for example 2024-05-01T14:03:07.123Z.
								SimpleDateFormat	df 		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
								String 	startDate 		= "";
								Calendar 			c 		= Calendar.getInstance();
								df.setTimeZone(TimeZone.getTimeZone("GMT"));
								startDate 		= df.format(c.getTime());

								field.setVal(startDate);
								logger.info("Start Field Value...." + field.getVal());
							} else if (field.getName().equals("Equipment Number")){
								field.setVal(defaultEquipmentNumber);
							} else if (field.getName().equals("State/Prov")){
								field.setVal(jurisdiction);
							} else if (field.getName().equals("IFTA Type")){
								field.setVal("Border Crossing");
							}else if (field.getName().equals("Odometer")){
								if(getSetting(ctx, "ELD", "false").equals("true"))
									field.setVal(Double.toString(odometerReading));
								else{
									String qry 			= 			"";
		        					String Owner  		= 			getSetting(ctx, "OWNER ", "");
		        					String[] qryArgs	= 			null;
									
									if (checkTableExists("IDDLInspection")) {
										Cursor c			=	IDDLDbAdapter.getInstance(ctx).rawQuery("SELECT * FROM IDDLInspection LIMIT 0, 1", null);
										c.moveToFirst();
										// Older schemas use Odometer and newer ones use
										// Start_odometer. When neither column exists the query
										// still names Odometer.
										if (c.getColumnIndex("Odometer") != -1 || c.getColumnIndex("Start_odometer") == -1)
				        					qry += "SELECT Odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
				        				else
				        					qry += "SELECT Start_odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
				        				qryArgs = new String[]{ Owner };
				        			}
									
									if (checkTableExists("DriverLog")) {
				        				if (!qry.equals(""))
				        					qry += " UNION ";
				        				qry += "SELECT Odometer, DriverLog.Start AS RecordDate FROM DriverLog WHERE deleted != 1";
									}
				        			
									if(checkTableExists("History")){
					        			if(!qry.equals(""))
					        				qry+=" UNION ";
					        			qry+="SELECT Odometer, History.Time AS RecordDate FROM History WHERE deleted != 1";
					        		}
									if (!qry.equals("")){
					        			qry			+= " ORDER BY RecordDate DESC LIMIT 1 ";
										// qryArgs stays null when there is no inspection table,
										// and then only the DriverLog and History parts, which
										// have no placeholder, are in the query.
										Cursor c = IDDLDbAdapter.getInstance(ctx).rawQuery(qry, qryArgs);
										c.moveToFirst();
										if (c.getCount() > 0)
											field.setVal(c.getString(c.getColumnIndex("Odometer")));
										if(c != null && !c.isClosed())
											c.close();
									}
								}
							}							
						}
						
						Field field	= new Field();
						field.name			= "Origin";
						field.type = "STRING";
						field.extendedtype = "Text";
						field.val = "Auto";
						fields.add(field);
				
						// The random uuid is made before the insert so that the link row and the
						// links update below can point at this record.
						String recordId = UUID.randomUUID().toString();
						
						iftaTypeCommonData.createOrModifyTable("IFTA", fields, getSetting(ctx, "OWNER ", ""), getSetting(ctx, "SOURCE", ""), recordId, "new", newIftaLocation, "", "", "", newIftaLocationLongitude, newIftaLocationLatitude, "0", "", "", 0, "", "", newIftaLocationLongitude, newIftaLocationLatitude, newIftaLocationDistance, newIftaLocationDirection);
						
						if (!defaultEquipmentUuid.equals("")) {
							if (checkTableExists("link"))
								IDDLDbAdapter.getInstance(ctx).execSQL("INSERT OR REPLACE INTO link VALUES(" + DatabaseUtils.sqlEscapeString(defaultEquipmentUuid) + ", " + DatabaseUtils.sqlEscapeString(recordId) + ", 'IFTA')");
							// Adding link field value in record.
							String links = "{\"Vehicle\":" + "\"" + defaultEquipmentUuid + "\"}"; 
							// synced is set to '0' so the updated links field is picked up again.
							IDDLDbAdapter.getInstance(ctx).execSQL("UPDATE IFTA SET links = " + DatabaseUtils.sqlEscapeString(links) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(recordId));
						}
						
						logger.info("IFTA Record id : " + recordId);
						logger.info("Successfully Created IFTA Record....");
					}
				} else 
					logger.info("Current Driver Status is not Driving or On Duty....Aborting process !!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Each standard or daylight abbreviation maps to an IANA region id, so the offset follows DST
	 * by date. The _No_DST keys map to regions that keep a fixed offset.
	 */
	public String getTimeZoneId(String zoneAbbrev) {
        // Unknown abbreviations are returned unchanged.
        String zonesId		=		zoneAbbrev;
        if (zoneAbbrev.equals("AKST") || zoneAbbrev.equals("AKDT"))				//	Alaska time
        	zonesId							=	"America/Anchorage";
        else if (zoneAbbrev.equals("CST") || zoneAbbrev.equals("CDT"))			//	Central Time Zone
        	zonesId							=	"America/Chicago";
    	else if (zoneAbbrev.equals("EST") || zoneAbbrev.equals("EDT"))			//	Eastern Time Zone
    		zonesId							=	"America/New_York";
    	else if (zoneAbbrev.equals("HST") || zoneAbbrev.equals("HDT"))			//	Hawai Time Zone
    		zonesId							=	"Pacific/Honolulu";
    	else if (zoneAbbrev.equals("MST") || zoneAbbrev.equals("MDT"))			//	Mountain Time Zone
    		zonesId							=	"America/Denver";
    	else if (zoneAbbrev.equals("PST") || zoneAbbrev.equals("PDT"))			//	Pacific Time Zone
    		zonesId							=	"America/Los_Angeles";
    	else if (zoneAbbrev.equals("AST") || zoneAbbrev.equals("ADT"))			//	ATLANTIC_TIME
    		zonesId							=	"America/Halifax";
    	else if (zoneAbbrev.equals("NST") || zoneAbbrev.equals("NDT"))			//	NEWFOUNDLAND_TIME
    		zonesId							=	"America/St_Johns";
        else if (zoneAbbrev.equals("PMST") || zoneAbbrev.equals("PMDT"))		//	PMST : Pierre and Miquelon Time
        	zonesId							=	"America/Miquelon";
        else if (zoneAbbrev.equals("MST_No_DST"))								//	Mountain Time without DST
        	zonesId							=	"America/Dawson_Creek";
        else if (zoneAbbrev.equals("CST_No_DST"))								//	Central Time without DST
        	zonesId							=	"America/Regina";
        else if (zoneAbbrev.equals("EST_No_DST"))								//	Eastern Time without DST
        	zonesId							=	"America/Resolute";
        else if (zoneAbbrev.equals("AST_No_DST"))								//	Atlantic Time without DST
        	zonesId							=	"America/Blanc-Sablon";
        
		return zonesId;
    }
	
	public void setRodsChartDate(){
		try {
			// Spaces in the stored zone setting become underscores before lookup. An id TimeZone
			// does not know falls back to GMT.
			Calendar cal	=	Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId(getSetting(context, "ZoneID", "GMT").replace(" ", "_"))));
			SimpleDateFormat sdf	=	new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			setSetting(context, "pagedates", sdf.format(cal.getTime()));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public String appendStringTillBytesLength(String string, int length, String appendStr){
		StringBuilder returnString	=	new StringBuilder("");
		returnString.append(string);
		// The target length is doubled, since it counts bytes of two hex characters each. With
		// length 4 and "AB", 6 copies of appendStr are added. Nothing is added once the string is
		// already long enough.
		int itrCount		=	length * 2 - string.length(); // Length in bytes.
		try {
			for (int i = 0; i < itrCount; i++)
				returnString.append(appendStr);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return returnString.toString();
	}
	
	public String getSequenceIdFromVehicle(String vehicleUuid){
		int seqId	=	0;
		try {
			Cursor c = IDDLDbAdapter.getInstance(context).rawQuery("SELECT IFNULL(Sequence_ID, '0000') AS Sequence_ID FROM Vehicle WHERE deleted != 1 AND uuid = ?", new String[]{ vehicleUuid });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// The stored Sequence_ID is parsed as hex, and NULL is read as "0000". Text that
				// is not hex leaves seqId at 0.
				seqId				=	Integer.parseInt(c.getString(c.getColumnIndex("Sequence_ID")), 16);
				c.close();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// The sequence wraps after FFFF. 65535 + 1 becomes 0, returned as "0000", and 0x1A becomes
		// "001B".
		int finalSeqId				=	seqId + 1;
		if (finalSeqId > 65535)
			finalSeqId		=		0;
		
		return appendStringBefore(decodeDecToHex(finalSeqId), 4, "0");
	}
	
	public String getDefaultVIN(Context context){
		String defaultVin	=	"";
		try {
			// The three default lookups each read blackbox_defaults again. On any failure they
			// return "", "" or "0".
			int resId		=	context.getResources().getIdentifier("xml/blackbox_defaults", "string", context.getPackageName());
		    XmlResourceParser parser	=	 context.getResources().getXml(resId);
		    XMLData data =	new XMLData(parser);
		    defaultVin	=	data.getValue("VIN");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return defaultVin;
	}
	
	public String getDefaultBBVIN(Context context){
		String defaultBBVin	=	"";
		try {
			int resId		=	context.getResources().getIdentifier("xml/blackbox_defaults", "string", context.getPackageName());
		    XmlResourceParser parser	=	 context.getResources().getXml(resId);
		    XMLData data =	new XMLData(parser);
		    defaultBBVin	=	data.getValue("BBVIN");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return defaultBBVin;
	}
	
	public String getTimeComplianceVariation(Context context){
		String defaultVariation	=	"0";
		try {
			int resId		=	context.getResources().getIdentifier("xml/blackbox_defaults", "string", context.getPackageName());
		    XmlResourceParser parser	=	 context.getResources().getXml(resId);
		    XMLData data =	new XMLData(parser);
		    defaultVariation	=	data.getValue("TimeVariationAllowed");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return defaultVariation;
	}
	
	public boolean isELDSubscription(){
		if(getSetting(context, "Subscriptionname1", "").contains("ELD")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        	try {
        		sdf.parse(getSetting(context, "ELDstart", ""));
				java.util.Date dateend=sdf.parse(getSetting(context, "ELDend", ""));
				java.util.Date dt = new java.util.Date();
				// Active while ELDend is now or later. ELDstart is parsed only so that a malformed
				// value goes to the catch and returns false.
				int dbgtrack=dateend.compareTo(dt);
				if(dbgtrack>=0)
					return true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public boolean isAOBRDSubscription(){
		if(getSetting(context, "AOBRDSubscriptionName", "").contains("AOBRD")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        	try {
        		// An empty or malformed AOBRDend gives false, not an error.
        		int dbgtrack =	sdf.parse(getSetting(context, "AOBRDend", "")).compareTo(new java.util.Date());
				if(dbgtrack >= 0)
					return true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public boolean isValidEldOrAobrd(){
		// Valid only when an active ELD or AOBRD subscription did not come from Account
		// Verification or Credit Card.
		return isAOBRDSubscription() && !(getSetting(context,"AOBRDSubscriptionSource","").equals("Account Verification") || getSetting(context,"AOBRDSubscriptionSource","").equals("Credit Card")) || isELDSubscription() && !(getSetting(context,"ELDSubscriptionSource","").equals("Account Verification") || getSetting(context,"ELDSubscriptionSource","").equals("Credit Card"));
	}
	
	public double getLocationDirection(double lat1, double long1, double lat2, double long2){
		double direction		=    0.0;
        try {
	        double dLon         =    DEGREES_TO_RADIANS(long2) - DEGREES_TO_RADIANS(long1);
	        double y            =    Math.sin(dLon) * Math.cos(DEGREES_TO_RADIANS(lat2));
	        double x            =    Math.cos(DEGREES_TO_RADIANS(lat1)) * Math.sin(DEGREES_TO_RADIANS(lat2)) -
	                                    Math.sin(DEGREES_TO_RADIANS(lat1)) * Math.cos(DEGREES_TO_RADIANS(lat2)) * Math.cos(dLon);
	        // Initial great-circle bearing in degrees from point 1 to point 2. atan2 gives -180 to
	        // 180, and the next step shifts that to 0 to 360, so -90 becomes 270 (west).
	        double radiansBearing	=    Math.atan2(y, x);
	        direction	=	RADIANS_TO_DEGREES(radiansBearing);
	        if(direction < 0.0)
	        	direction=direction+ 360.0;
        } catch(Exception e){
        	e.printStackTrace();
        }
        
        return direction;
	}
	
	public double getLocationDistance(double lat1, double long1, double lat2, double long2){
		float[] results	=	new float[1];
		Location.distanceBetween(lat1, long1, lat2, long2, results);
		
		System.out.println("getLocationDistance >>>>" + results[0] + "   Meters  ");
		double distance	=	getLocationDistance1(lat1, long1, lat2, long2);
		// Returns Android's WGS84 distance in meters. The result of the second calculation is not
		// used.
		return results[0];
	}
	
}
