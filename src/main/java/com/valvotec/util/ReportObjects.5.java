package com.valvotec.util;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xmlpull.v1.XmlPullParserException;

public class ReportObjects {

	private Context context;
	private static IDDLDbAdapter dbAdapter;
	private boolean driverLogTableExists = false;

	/**
	 * Day2Check tests the day before pTripDate and takes precedence. Day1Check is only computed
	 * when Day2Check is false. Both stay false when tripTimeHours is empty.
	 */
	public HashMap<String,Boolean> getDayCheck(String pTripDate,String tripTimeHours){

		boolean day1Check = false, day2Check = false;

		if(!(tripTimeHours.equals(""))){
			day2Check = getDeferralDay(pTripDate,true,tripTimeHours);

			if(!day2Check){
				day1Check = getDeferralDay(pTripDate,false,tripTimeHours);
			}
		}			

	    HashMap<String, Boolean> dayCheckMap = new HashMap<String, Boolean>();
	    dayCheckMap.put("Day1Check", day1Check);
	    dayCheckMap.put("Day2Check", day2Check);
	    
	    return dayCheckMap;
	 }

	/**
	 * Returns true when the given day, or the day before when checkPastDay is set, shows an Off
	 * Duty span measured in whole hours against tripTimeHours. Start values must be in the form
	 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z' or parsing throws. Returns false whenever driverLogTableExists
	 * is false.
	 */
	public boolean getDeferralDay(String pTripDate,boolean checkPastDay,String tripTimeHours){

			boolean totalHours = false; 

			Calendar c = Calendar.getInstance();
			SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");

			try {
				// If pTripDate fails to parse, the Calendar keeps the current time, so the day
				// before today is used instead.
				c.setTime(formatDate.parse(pTripDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
			// Despite the variable name, this date is one day before pTripDate. For example,
			// 2020-03-10 gives 2020-03-09.
			c.add(Calendar.DATE, -1);
			String twoDaysPriorDate = formatDate.format(c.getTime());

			SimpleDateFormat gmtSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

            ArrayList<String> eventDurations = new ArrayList<String>();
            ArrayList<Long> finalDurations = new ArrayList<Long>();
            
            Cursor cursor;
            String query = "";

            if(this.driverLogTableExists){

            	String queryDate;
            	if(checkPastDay){
            		query = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',Start) = ? ORDER BY Start ASC";
            		queryDate = twoDaysPriorDate;
            	}else{
            		query = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',Start) = ? ORDER BY Start ASC";
            		queryDate = pTripDate;
            	}

            	cursor = dbAdapter.rawQuery(query, new String[]{ queryDate });
            	cursor.moveToFirst();

            	long total = 0;
            	long hours = 0;


            	// Loops while the cursor has rows left. When the day has no rows the loop never
            	// runs and the total stays 0.
            	while(!cursor.isAfterLast() && cursor.getCount() > 0){

            			String eventType = cursor.getString(1);

            			// An Off Duty row restarts the span: only its own start time is kept, and
            			// any earlier Off Duty start is dropped. Consecutive Off Duty rows
            			// therefore measure from the last one.
            			if(eventType.contains("Off Duty")){

            				Long duration = 0L;
            				eventDurations.clear();
            				eventDurations.add(cursor.getString(0));
            				cursor.moveToNext();
            				// When more rows follow, the Off Duty span is closed by the next
            				// duty-type row. Only when this is the last row of the day does the
            				// span run to 23:59:59.
            				if (!cursor.isAfterLast()) {
            					continue;            				
            				}
            				/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
            				Calendar c2 = Calendar.getInstance();
	                		c2.setTime(fmt.parseDateTime(eventDurations.get(0)).toDate());					
	                		c2.set(Calendar.HOUR_OF_DAY, 23);
	                		c2.set(Calendar.MINUTE, 59);
	                		c2.set(Calendar.SECOND, 59);

	                		DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
	                		DateTime d = fmt.parseDateTime(eventDurations.get(0));

	                		LocalDateTime aLocalDateTime = new LocalDateTime(d);
	                		LocalDateTime bLocalDateTime = new LocalDateTime(s);	

	                		// Hours.hoursBetween truncates to whole hours. For example, 14:20 to
	                		// 23:59:59 gives 9, not 9.66.
	                		Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                		duration = timeDifference.getStandardHours();

	                		// The final Off Duty span replaces the running total instead of adding
	                		// to it. Hours summed from earlier spans are lost when the day ends
	                		// off duty.
	                		total = duration;

	                		break;
            			}
            			else if(eventType.equals("Driving") || eventType.contains("Sleeper Berth") 							
            							|| eventType.equals("On Duty") || eventType.equals("Waiting Time")){

            				// A duty row in first position has no earlier row to pair with, so it
            				// is skipped.
            				if(cursor.getPosition() == 0){
            					cursor.moveToNext();
            					continue;
            				}

            				// Steps back to see whether this duty row directly follows an Off Duty
            				// row. Every branch below moves the cursor forward again.
            				cursor.moveToPrevious();

            				if(cursor.getString(1).contains("Off Duty")){

            					cursor.moveToNext();
            					eventDurations.add(cursor.getString(0));

            					DateTime s = fmt.parseDateTime(eventDurations.get(0));
                				DateTime d = fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1));

                				LocalDateTime aLocalDateTime = new LocalDateTime(s);
                				LocalDateTime bLocalDateTime = new LocalDateTime(d);

                				Duration timeDifference = Hours.hoursBetween(aLocalDateTime, bLocalDateTime).toStandardDuration();
                				Long duration = timeDifference.getStandardHours();

                				total += duration;

            					// After stepping back and then forward, this second move puts the
            					// cursor past the duty row that closed the span.
            					cursor.moveToNext();

            				}else{
            					// Stepping back and then forward twice skips the current duty row.
            					// The previous row was not Off Duty, so this row closes no span.
            					cursor.moveToNext();
            					cursor.moveToNext();
            					continue;
            				}


            			}

            	}

            	/*TOTAL HOURS FOR GIVEN DAY*/
            	hours = total;

            	boolean lowHoursFound = false;
            	Long finalDuration = 0L;

            	// Parses tripTimeHours on every comparison. A value that is not an integer throws
            	// NumberFormatException here. The empty string never reaches this point because
            	// getDayCheck checks for it first.
            	if(hours == Integer.parseInt(tripTimeHours) - 2){

            		eventDurations.clear();
            		cursor.moveToFirst();
            		while(!cursor.isAfterLast() && cursor.getCount() > 0){

            				if(cursor.getString(1).contains("Off Duty")){
            					eventDurations.add(cursor.getString(0));
            					cursor.moveToNext();
            					/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
                				if(cursor.isAfterLast()){
                					Calendar c2 = Calendar.getInstance();
    		                		c2.setTime(fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1)).toDate());					
    		                		c2.set(Calendar.HOUR_OF_DAY, 23);
    		                		c2.set(Calendar.MINUTE, 59);
    		                		c2.set(Calendar.SECOND, 59);

    		                		DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
    		                		DateTime d = fmt.parseDateTime(eventDurations.get(0));

    		                		LocalDateTime aLocalDateTime = new LocalDateTime(d);
    		                		LocalDateTime bLocalDateTime = new LocalDateTime(s);	

    		                		Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
    		                		finalDuration = timeDifference.getStandardHours();
    		                		
    		                		if(finalDuration == Integer.parseInt(tripTimeHours) - 2){
    		                			lowHoursFound = true;
    		                		}

    		                		break;
                				}
                			}else{

                				// Measures from the first Off Duty start of the day to the first
                				// later non-Off-Duty row.
                				if(eventDurations.size() > 0){
                					DateTime s = fmt.parseDateTime(eventDurations.get(0));
                					DateTime d = fmt.parseDateTime(cursor.getString(0));

               						LocalDateTime aLocalDateTime = new LocalDateTime(s);
                					LocalDateTime bLocalDateTime = new LocalDateTime(d);	

                					Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
                					finalDuration = timeDifference.getStandardHours();
                				}

                				// A low-hours day needs a span of exactly tripTimeHours − 2.
                				// Nothing shorter or longer counts.
                				if(finalDuration == Integer.parseInt(tripTimeHours) - 2 && eventDurations.size() > 0){

                					lowHoursFound = true;
                					break;

                				}else{

                					// Only the first Off Duty span is checked. Once one has been
                					// measured and misses the target, the scan stops.
                					if(eventDurations.size() > 0){

                						break;
                					}

                					cursor.moveToNext();

                				} 	            				
                			}

            		}
            	}

            	/*LOW HOURS PRESENT DAY*/
            	if(lowHoursFound && !checkPastDay){
            		return true;
            	}

            	/*LOW HOURS PRIOR DAY*/
            	if(lowHoursFound && checkPastDay){

            		// Prior-day check: the lowHoursFound result came from the day before, and the
            		// trip date's own log is now scanned.
            		eventDurations.clear();

            		/*HOURS ON THE TRIP DATE*/
            		String q = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d', Start) = ? ORDER BY Start ASC";

            		// The whole trip date is queried without a time bound. The query text matches
            		// the one used for the non-past-day case.
            		Cursor c_temp = dbAdapter.rawQuery(q, new String[]{ pTripDate });
	            	c_temp.moveToFirst();

	            	/*THE DURATIONS OF THIS PASS ARE NOT KEPT*/
	            	while(!c_temp.isAfterLast() && c_temp.getCount() > 0){

	            			String eventType = c_temp.getString(1);

	            			if(eventType.contains("Off Duty")){

	            				Long duration = 0L;
	            				eventDurations.clear();
	            				eventDurations.add(c_temp.getString(0));
	            				c_temp.moveToNext();
	            				if (!c_temp.isAfterLast()) {
	            					continue;            				
	            				}
	            				/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
	            				Calendar c2 = Calendar.getInstance();
	                		    c2.setTime(fmt.parseDateTime(eventDurations.get(0)).toDate());					
	                		    c2.set(Calendar.HOUR_OF_DAY, 23);
	                		    c2.set(Calendar.MINUTE, 59);
	                		    c2.set(Calendar.SECOND, 59);

	                		    DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
	                		    DateTime d = fmt.parseDateTime(eventDurations.get(0));

	                		    LocalDateTime aLocalDateTime = new LocalDateTime(d);
	                		    LocalDateTime bLocalDateTime = new LocalDateTime(s);	

	                		    Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                		    duration = timeDifference.getStandardHours();

	                		    break;
	            			}
	            			else if(eventType.equals("Driving") || eventType.contains("Sleeper Berth") 							
	            							|| eventType.equals("On Duty") || eventType.equals("Waiting Time")){

	            				if(c_temp.getPosition() == 0){
	            					c_temp.moveToNext();
	            					continue;
	            				}

	            				c_temp.moveToPrevious();

	            				if(c_temp.getString(1).contains("Off Duty")){

	            					c_temp.moveToNext();
	            					eventDurations.add(c_temp.getString(0));

	            					DateTime s = fmt.parseDateTime(eventDurations.get(0));
	                            	DateTime d = fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1));

	                            	LocalDateTime aLocalDateTime = new LocalDateTime(s);
	                            	LocalDateTime bLocalDateTime = new LocalDateTime(d);

	                            	Duration timeDifference = Hours.hoursBetween(aLocalDateTime, bLocalDateTime).toStandardDuration();
	                            	Long duration = timeDifference.getStandardHours();

	                                c_temp.moveToNext();

	            				}else{
	            					c_temp.moveToNext();
	            					c_temp.moveToNext();
	            					continue;
	            				}


	            			}

	            	}

	            	/*HIGHER HOURS PRIOR DAY*/
	            	if(finalDuration >= Integer.parseInt(tripTimeHours) + 2){

	            		c_temp.moveToFirst();
	            		eventDurations.clear();

	            		while(!c_temp.isAfterLast() && c_temp.getCount() > 0){

	            				if(c_temp.getString(1).contains("Off Duty")){
	            					eventDurations.add(c_temp.getString(0));
	            					c_temp.moveToNext();
	            					/*FINAL OFF DUTY ENTRY - HOURS UNTIL THE END OF THE DAY*/
	                				if(c_temp.isAfterLast()){
	                					Calendar c2 = Calendar.getInstance();
	                					c2.setTime(fmt.parseDateTime(eventDurations.get(eventDurations.size() - 1)).toDate());					
	                					c2.set(Calendar.HOUR_OF_DAY, 23);
	                					c2.set(Calendar.MINUTE, 59);
	                					c2.set(Calendar.SECOND, 59);

	                					DateTime s = fmt.parseDateTime(gmtSdf.format(c2.getTime()));
	                					DateTime d = fmt.parseDateTime(eventDurations.get(0));

	                					LocalDateTime aLocalDateTime = new LocalDateTime(d);
	                					LocalDateTime bLocalDateTime = new LocalDateTime(s);	

	                					Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                					finalDuration = timeDifference.getStandardHours();

	                					// On the trip date a span counts once it reaches at least
	                					// the full trip hours.
	                					if(finalDuration >= Integer.parseInt(tripTimeHours)){

	                						totalHours = true;
	                					}

	                					break;

	                				}

	            				}else{

	                				if(eventDurations.size() > 0){

	                					DateTime s = fmt.parseDateTime(eventDurations.get(0));
	                					DateTime d = fmt.parseDateTime(c_temp.getString(0));

	               						LocalDateTime aLocalDateTime = new LocalDateTime(s);
	                					LocalDateTime bLocalDateTime = new LocalDateTime(d);	

	                					Duration timeDifference = Hours.hoursBetween(aLocalDateTime,bLocalDateTime).toStandardDuration();
	                					finalDuration = timeDifference.getStandardHours();

	                				}

	                				if(finalDuration < Integer.parseInt(tripTimeHours) ){

	                					if(eventDurations.size() > 0){

	                						break;

	                					}

	                					c_temp.moveToNext();

	                				}else{

	                					totalHours = true; 
	            					
	                					break; 				

	                				} 	
	            	            				
	                			}

	            		}
	            		// Only c_temp is closed. The main cursor opened above is not closed in
	            		// this method.
	            		c_temp.close();
	            	}
            	}
            }

			return totalHours;

	}

	/**
	 * Returns the first matching inspection time as HH:mm:00 AM/PM. The hour is 24-hour, so 14:05
	 * shows as "14:05:00 PM". Returns "" for an empty list or no match. Every row's normalised
	 * time is also added to savedTimesAndType, keeping the first type seen for each time.
	 */
	public String getInspectionTime(ArrayList<HashMap<String, String>> inspectionList, String inspType, Map<String, String> savedTimesAndType, String regCompliant){

		String inspectionTimes = "";
		String minutes;
		String hours;

		if(inspectionList.size() > 0){

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			DateFormat dateFormat = DateFormat.getDateTimeInstance();

			for(int ii = 0; ii < inspectionList.size(); ii++){

				Date date2 = null;
				HashMap<String, String> row = inspectionList.get(ii);

				try {
					// A Date value that fails to parse leaves date2 null, and the df.format call
					// below then throws.
					date2 = df.parse(row.get("Date"));

				} catch (ParseException e) {
					e.printStackTrace();
				}
				String entryType = row.get("Type");

				if(entryType.equals("Load Check")){

					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}

				}else{

					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}	
				}
				
				Calendar c = Calendar.getInstance();
				c.setTime(date2);

				// With regCompliant "Pre-trip" only Pre-trip rows match. With "Daily", Pre-trip or
				// Daily rows match. Any other value always returns "".
				if(regCompliant.equals("Pre-trip")){

					if(inspectionTimes.equals("") && entryType.equals("Pre-trip")){

						if(String.valueOf(c.get(Calendar.MINUTE)).length() == 1){
							minutes = "0" + c.get(Calendar.MINUTE);
						}else{
							minutes = c.get(Calendar.MINUTE) + "";
						}

						if(c.get(Calendar.HOUR_OF_DAY) < 10){
							hours = "0" + c.get(Calendar.HOUR_OF_DAY);
						}else{
							hours = c.get(Calendar.HOUR_OF_DAY) + "";
						}

						if(c.get(Calendar.AM_PM) == Calendar.PM){
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "PM";
						}else{
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "AM";
						}
					}
				}else if(regCompliant.equals("Daily")){
					if(inspectionTimes.equals("") && (entryType.equals("Pre-trip") || entryType.equals("Daily")) ){

						if(String.valueOf(c.get(Calendar.MINUTE)).length() == 1){
							minutes = "0" + c.get(Calendar.MINUTE);
						}else{
							minutes = c.get(Calendar.MINUTE) + "";
						}

						if(c.get(Calendar.HOUR_OF_DAY) < 10){
							hours = "0" + c.get(Calendar.HOUR_OF_DAY);
						}else{
							hours = c.get(Calendar.HOUR_OF_DAY) + "";
						}

						if(c.get(Calendar.AM_PM) == Calendar.PM){
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "PM";
						}else{
							inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "AM";
						}
					}
				}
			}

		}

		return inspectionTimes;
	}

    /**
     * Formats one timestamp the same way as getInspectionTime. Any failure, including a parse
     * error that leaves date2 null, is caught and "" is returned. The timezone argument is not
     * used.
     */
    public String getSingleInspectionTime(String time,String timezone){
		
		Date date2 = null;
		String inspectionTimes = "";
		try{
		String minutes;
		String hours;

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		try {
			date2 = df.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date2);
		if(c.get(Calendar.HOUR_OF_DAY) < 10){
			hours = "0" + c.get(Calendar.HOUR_OF_DAY);
		}else{
			hours = c.get(Calendar.HOUR_OF_DAY) + "";
		}
		if(String.valueOf(c.get(Calendar.MINUTE)).length() == 1){
			minutes = "0" + c.get(Calendar.MINUTE);
		}else{
			minutes = c.get(Calendar.MINUTE) + "";
		}

		if(c.get(Calendar.AM_PM) == Calendar.PM){
			inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "PM";
		}else{
			inspectionTimes = hours + ":" +  minutes + ":" + "00" + " " + "AM";
		}
	}catch(Exception e){
	e.printStackTrace();
	}
		return inspectionTimes;
	}

	/**
	 * Maps an hour of the day to remark text followed by the location, with state names shortened.
	 * A later row with the same hour replaces an earlier one.
	 */
	public HashMap<Integer, String> getRemarks(ArrayList<HashMap<String, String>> inspectionList, String inspType, Map<String, String> savedTimesAndType){
		HashMap<Integer, String> remarkMap = new HashMap<Integer, String>();
		if(inspectionList.size() > 0){
		
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			DateFormat dateFormat = DateFormat.getDateTimeInstance();

			for(int ii = 0; ii < inspectionList.size(); ii++){
				Date date2 = null;
				HashMap<String, String> row = inspectionList.get(ii);
				try {
					date2 = df.parse(row.get("Date"));
				} catch (ParseException e) {
					
					e.printStackTrace();
				}
				String inspectionLocation = row.get("Location");
				String inspectionRemarks = row.get("Remark");
				String entryType = row.get("Type");
				if(entryType.equals("Load Check")){
					
					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}
					
				}else{
					if(!savedTimesAndType.containsKey(df.format(date2).toString())){
						savedTimesAndType.put(df.format(date2).toString(), entryType);
					}
					
				}

				Calendar c = Calendar.getInstance();
				c.setTime(date2);
			
				// Rounds to the nearest hour: minutes 31 to 59 move to the next hour, so 23:45
				// maps to hour 0. Minute 30 stays in the same hour.
				if(c.get(Calendar.MINUTE) > 30){
					c.add(Calendar.HOUR_OF_DAY, 1);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					remarkMap.put(hour, inspectionRemarks + " " + getStateAbbreviation(inspectionLocation));
				}else{
					remarkMap.put(c.get(Calendar.HOUR_OF_DAY), inspectionRemarks + " " + getStateAbbreviation(inspectionLocation));
				}
					
										
			}
		}
		return remarkMap;
	}
	
	/**
	 * Replaces each state name found in the text with its abbreviation from the
	 * xml/state_abbreviations resource. If the resource cannot be read, the text is returned as it
	 * was read up to that point.
	 */
	public String getStateAbbreviation(String state){
		XmlResourceParser xrp = null;
		String newState = state;
		
		try{
			int stateId =
					context.getResources().getIdentifier("xml/state_abbreviations", "string", context.getPackageName());
			xrp = context.getResources().getXml(stateId);
	
			
			 while (xrp.next()!= XmlResourceParser.END_DOCUMENT)
				  {
						
				    			if (xrp.getEventType()==XmlResourceParser.START_TAG)
				    			{
				    				if (xrp.getName().equals("state"))
				    				{	
				    					if(newState.contains(xrp.getAttributeValue(null,"name"))){
				    						newState = newState.replace(xrp.getAttributeValue(null, "name"), xrp.getAttributeValue(null, "abbreviation"));
				    					}
				    					
				    				}
				    			}
				    			
				    
				      	  
				 }		
			 
		
			
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} 
			catch (XmlPullParserException e) {
				e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		return newState;
	}
	
	/**
	 * Only the last row decides the result. It is "" for an empty list, and "Fail" when that row's
	 * link lookup finds a destination.
	 */
	public String inspectionsFromListPassOrFail(ArrayList<HashMap<String, String>> relatedList){
		String result = "";
		String failureId = "";

		for(int ii = 0; ii < relatedList.size(); ii++){

			HashMap<String, String> row = relatedList.get(ii);

			failureId = getvalue("destination_uuid", "link", "WHERE source_uuid = '" + row.get("Uuid") + "' AND Name = 'IDDLInspectionFailure'");

			if(failureId.equals("")){
				result = "Pass";
			}else{
				result = "Fail";
			}

		}
		return result;
		
	}
	public String inspectionPassOrFail(String compliantUuid){
		Cursor cursor;
		String query = "";
		// Stays "Pass" when no link exists. It becomes "Fail" at the first linked failure that is
		// not deleted.
		String result = "Pass";
		query = "SELECT destination_uuid FROM link WHERE source_uuid = ? AND Name = 'IDDLInspectionFailure'";
		
		cursor = dbAdapter.rawQuery(query, new String[]{ compliantUuid });
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			
			while(!cursor.isAfterLast()){
				String failedUuid = cursor.getString(0);
				
				if(getvalue("uuid", "IDDLInspectionFailure", "WHERE deleted != 1 AND uuid = '" + failedUuid + "'").equals("")){
					result = "Pass";	
				}else{
					result = "Fail";
					break;
				}
				
				cursor.moveToNext();
			}	
		}
		
		return result;
	
	}

	public ArrayList<HashMap<String, String>> getAllInspectionsForDateRange(String startDate, String endDate, String startDateIDDL,
																			String endDateIDDL,String selectedReportType, String  regCompilant){
		Cursor cursor;
		String query = "";

		ArrayList<HashMap<String,String>> inspectionsObj = new ArrayList<HashMap<String,String>>();

        // The settings key includes a trailing space.
        String ownerCode = getSetting("OWNER ", "");

		try{

			String[] queryArgs;

			// A "Pre-trip" report also includes Daily inspections. Any other type must match
			// exactly.
			if(selectedReportType.equals("Pre-trip")){

				// startDateIDDL and endDateIDDL are put into the SQL as column expressions, not as
				// bound values.
				query = "SELECT Date, uuid, Location, Shipper, Commodities, Documents, Type, Observation FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + startDateIDDL + ") >= ? " +
						"AND strftime('%Y-%m-%d'," + endDateIDDL + ") <= ? AND (Type = 'Pre-trip' OR Type = 'Daily') " +
								"AND Owner = ?" +
						" ORDER BY Date ASC";
				queryArgs = new String[]{ startDate, endDate, ownerCode };
			}else{
				query = "SELECT Date, uuid, Location, Shipper, Commodities, Documents, Type, Observation FROM IDDLInspection WHERE deleted != 1 AND strftime('%Y-%m-%d'," + startDateIDDL + ") >= ? " +
						"AND strftime('%Y-%m-%d'," + endDateIDDL + ") <= ? AND Type = ? " +
								"AND Owner = ?" +
						" ORDER BY Date ASC";
				queryArgs = new String[]{ startDate, endDate, selectedReportType, ownerCode };
			}

			cursor = dbAdapter.rawQuery(query, queryArgs);
	
			cursor.moveToFirst();

			for(int ii = 0; ii < cursor.getCount(); ii++){

                if(selectedReportType.equals("Pre-trip")){
                    System.out.println("Date >>>>>>>>>>>>>>>>>>>" + convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")),"",regCompilant));
                }

				HashMap<String,String> log = new HashMap<String, String>();
				log.put("Date",  convertGMTtoLocal(cursor.getString(cursor.getColumnIndex("Date")),"",regCompilant));
				log.put("uuid",  cursor.getString(cursor.getColumnIndex("uuid")));
				// A Location stored with quotes keeps only the first quoted segment. For example,
				// ["Ohio"] becomes Ohio.
				String[] location = cursor.getString(cursor.getColumnIndex("Location")).split("\"");
				if(location.length > 1){
					log.put("Location", location[1].replace("\"]", ""));
				}else{
					log.put("Location", cursor.getString(cursor.getColumnIndex("Location")));
				}
				log.put("Shipper", cursor.getString(cursor.getColumnIndex("Shipper")));
				log.put("Commodities", cursor.getString(cursor.getColumnIndex("Commodities")));
				log.put("Documents", cursor.getString(cursor.getColumnIndex("Documents")));
				log.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
				log.put("Observation", cursor.getString(cursor.getColumnIndex("Observation")));

				inspectionsObj.add(log);

				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return inspectionsObj;
	}
	public String getVehiclesForInspection(String inspectionUuid){
		Cursor cursor;
		String query = "";
		String result = "";

		try{
			query = "SELECT DISTINCT v.Name, v.uuid FROM Vehicle v, link l WHERE v.deleted != 1 AND v.uuid = l.destination_uuid AND l.source_uuid = ? AND l.name = 'Vehicle'";

			cursor = dbAdapter.rawQuery(query, new String[]{ inspectionUuid });

			cursor.moveToFirst();

			for(int i = 0; i < cursor.getCount(); i++){

				result = result + cursor.getString(0);
				// i is always less than getCount(), so every name, including the last, is followed
				// by ", ".
				if(i < (cursor.getCount())){
					result = result + ", ";
				}

				cursor.moveToNext();
			}

			cursor.close();

			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			return result;
		}

}
