package com.valvotec.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

// Validation and formatting helpers that normalise report field values and dates for output.
public class ReportObjects {
	 /**
	  * Only an exact "8" survives after stripping non-digits; anything else, including "88" or
	  * empty, becomes "7". For example, "8 day" gives "8".
	  */
	 public String validateMultidayBasisUsed(String multidayBasis) {
	        
	        // keep only digits
	        multidayBasis = multidayBasis.replaceAll("[^\\d]", "");
	        
	        if (TextUtils.isEmpty(multidayBasis) || !multidayBasis.equals("8")) {
	            multidayBasis = "7";
	        }
	        return multidayBasis;
	    }

	 

 /**
  * Converts a signed millisecond offset to a two-digit hour string, ignoring the sign. For
  * example, -18000000 ms gives 5.0 hours, which becomes "05", and 12600000 ms (3.5 h) rounds down
  * to "03", which falls outside 04–11 and so gives "00". Non-numeric input throws
  * NumberFormatException.
  */
 public String validateTimeZoneOffset(String timeZoneData) {
     // The offset is given in milliseconds; it is turned into whole hours,
     // rounded down. Only 04 to 11 are kept, anything else gives 00.
     DecimalFormat df = new DecimalFormat("#");
     df.setRoundingMode(RoundingMode.DOWN);
     df.setMinimumIntegerDigits(2);
     
     // Math.abs drops the sign, so east and west offsets of the same size give the same result.
     double last = Math.abs(Double.parseDouble(timeZoneData)) / (3600 * 1000);
     timeZoneData = df.format(last);

     Pattern pattern = Pattern.compile("^(0[4-9]|1[0-1])$");
     Matcher matcher = pattern.matcher(timeZoneData);
     if (matcher.find()) { // Valid
         String h = matcher.group(1);
             timeZoneData = h;
     } else {
         timeZoneData = "00";// GMT
     }
     return timeZoneData;
 }


 /**
  * Any value other than exactly "0" or "E" (case-insensitive) gets a "0" appended, so "X" becomes
  * "X0". A lowercase "e" is kept and then uppercased to "E".
  */
 public String validateExemptDriverConfiguration(String exemptDriverStatus) {

     // replace commas with semicolons
     exemptDriverStatus = exemptDriverStatus.replaceAll(",",";");

     // replace any line breaks with a single semicolon
     exemptDriverStatus = exemptDriverStatus.replaceAll("[\\n\\r]+", ";");

     // if empty, add a zero
     if (exemptDriverStatus.length() == 0)
         exemptDriverStatus += "0";

     if (!exemptDriverStatus.equals("0") && !exemptDriverStatus.equalsIgnoreCase("E"))
         exemptDriverStatus += "0";
     exemptDriverStatus = exemptDriverStatus.toUpperCase(Locale.US);
     return exemptDriverStatus;
 }
 
 /**
  * Returns the value truncated, not rounded, to at most two decimals, or "X" if it cannot be
  * parsed or is outside ±90. For example, "47.6789" gives "47.67". Empty input is treated as 0 and
  * gives "0".
  */
 public String validateLatitude (String latitude) {

     try {
         // replace commas with semicolons
         latitude = latitude.replaceAll(",",";");

         // replace any line breaks with a single semicolon
         latitude = latitude.replaceAll("[\\n\\r]+", ";");


         DecimalFormat dfLatitude = new DecimalFormat("#.#");
         dfLatitude.setRoundingMode(RoundingMode.DOWN);
         // The range check below keeps the integer part within two digits, so this never cuts
         // digits from a valid value.
         dfLatitude.setMaximumIntegerDigits(2);
         dfLatitude.setMaximumFractionDigits(2);

         double latitudeInt = 0;
         if (!TextUtils.isEmpty(latitude)) {
             latitudeInt = Double.parseDouble(latitude);
         }

         if (latitudeInt >= -90 && latitudeInt <= 90) {
             latitude = dfLatitude.format(latitudeInt);
         } else {
             latitude = "X";
         }
     } catch (Exception e) {
         e.printStackTrace();
         latitude = "X";
     }

     return latitude;
 }

 /**
  * Same rules as validateLatitude, with three integer digits and an accepted range of -179.99 to
  * 180. For example, "-122.3456" gives "-122.34".
  */
 public String validateLongitude(String longitude) {

     try {
         // replace commas with semicolons
         longitude = longitude.replaceAll(",",";");

         // replace any line breaks with a single semicolon
         longitude = longitude.replaceAll("[\\n\\r]+", ";");


         DecimalFormat dfLongitude = new DecimalFormat("#.#");
         dfLongitude.setRoundingMode(RoundingMode.DOWN);
         dfLongitude.setMaximumIntegerDigits(3);
         dfLongitude.setMaximumFractionDigits(2);

         double longitudeInt = 0;
         if (!TextUtils.isEmpty(longitude)) {
             longitudeInt = Double.parseDouble(longitude);
         }
         if (longitudeInt >= -179.99 && longitudeInt <= 180) {
             longitude = dfLongitude.format(longitudeInt);
         } else {
             longitude = "X";
         }
     } catch (Exception e) {
         e.printStackTrace();
         longitude = "X";
     }

     return longitude;
 }

 public String getCurrentDate(DateTime dt) {
     DateTimeFormatter fmt = DateTimeFormat.forPattern("MMddYY");
     return fmt.print(dt);
 }

 public String getCurrentTime(DateTime dt) {
     DateTimeFormatter fmt = DateTimeFormat.forPattern("HHmmss");
     return fmt.print(dt);
 }

 /**
  * Parses an ISO instant with millisecond precision. If that format does not match, Joda's ISO
  * parser handles the text and prints it in UTC; both paths give MMddyy.
  */
 public String getFormattedDateWithOutTime(String date) {
     SimpleDateFormat correctFormat = null;
     SimpleDateFormat wrongFormat = null;
     String finalDate = "";
     try {
         wrongFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
         correctFormat = new SimpleDateFormat("MMddyy",Locale.US);
         finalDate = correctFormat.format(wrongFormat.parse(date));
     } catch (ParseException e) {
         // Text that Joda cannot parse throws IllegalArgumentException from here, and it is not
         // caught.
         DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
         DateTimeFormatter fmt = DateTimeFormat.forPattern("MMddYY");
         return fmt.print(dateTime);
     }
     return finalDate;
 }

 /**
  * Same two-path parsing as getFormattedDateWithOutTime, printing HHmmss instead.
  */
 public String getFormattedTimeFromDate(String date) {
     SimpleDateFormat correctFormat = null;
     SimpleDateFormat wrongFormat = null;
     String finalTime = "";
     try {
         wrongFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
         correctFormat = new SimpleDateFormat("HHmmss",Locale.US);
         finalTime = correctFormat.format(wrongFormat.parse(date));
     } catch (ParseException e) {
         DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
         DateTimeFormatter fmt = DateTimeFormat.forPattern("HHmmss");
         return fmt.print(dateTime);
     }
     return finalTime;
 }

 public String validateTotalEngineHours(double engineHoursInt) {
     DecimalFormat df = new DecimalFormat("0.0");
     // Values above 99999.9 reset to 0.0; negative values pass through unchanged.
     if(engineHoursInt>99999.9) engineHoursInt=0.0;
     String formatedValue = df.format(engineHoursInt);
     return formatedValue;
 }

 public String validateElapsedEngineHours(double engineHoursInt) {
     DecimalFormat df = new DecimalFormat("0.0");
     if(engineHoursInt>99.9) engineHoursInt=0.0;
     String formatedValue = df.format(engineHoursInt);
     return formatedValue;
 }
 
 /**
  * Returns the absolute value, truncated, capped by resetting to 0 above 9999999. For example,
  * -12.9 gives "12".
  */
 public String validateTotalVehicleMiles(double miles) {
     
     miles=Math.abs(miles);
     if(miles>9999999.0) miles=0.0; 
     
     int vehilceMileInt = (int)miles;
     return Integer.toString(vehilceMileInt);
 }


 /**
  * Keeps only alphanumerics, then reads the result as hex. For example, "1A,2" becomes "1A2"
  * (0x1A2 = 418), which is returned uppercased. Anything above 0xFFFF gives "0", and null or empty
  * input gives "0".
  */
 public String validateEventSequenceId (String sequenceId) {
     if(sequenceId == null) sequenceId="";
     // replace commas with semicolons
     sequenceId = sequenceId.replaceAll(",",";");
     // replace any line breaks with a single semicolon
     sequenceId = sequenceId.replaceAll("[\\n\\r]+", ";");
     // makes sure only alphanumeric char
     sequenceId = sequenceId.replaceAll("[^A-Za-z0-9]","");

     if(sequenceId.equals("")) sequenceId="0";

     // Letters beyond F make parseInt throw NumberFormatException.
     int sequenceIdInt = Integer.parseInt(sequenceId, 16);
     if(sequenceIdInt>65535) sequenceId="0";
     return sequenceId.toUpperCase(Locale.US);
 }

 @SuppressLint("NewApi")
 public String validateElapsedEngineHorus(String elapsedHours) {
     // DecimalFormat truncates leading digits past two and cuts off the remaining decimals. For
     // example, 123.45 gives "23.4", and 5 gives "5.0" because the pattern requires one fraction
     // digit.
     double elapsedHorusInt = Math.abs(Double.parseDouble(elapsedHours));
     DecimalFormat df = new DecimalFormat("00.0");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(2);
     df.setMaximumFractionDigits(1);
     df.setRoundingMode(RoundingMode.DOWN);
     String formatedValue = df.format(elapsedHorusInt);
     return formatedValue;
 }

 @SuppressLint("NewApi")
 public String validateDistance (String distance) {
     // Magnitude is capped at 6 and then truncated to one digit. For example, 3.9 gives "3" and 42
     // gives "6".
     double distanceInt = Math.abs(Double.parseDouble(distance));

     if(distanceInt>6) distanceInt=6;
     DecimalFormat df = new DecimalFormat("0");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(1);
     df.setMaximumFractionDigits(0);
     df.setRoundingMode(RoundingMode.DOWN);
     String formatedValue = df.format(distanceInt);
     distance = formatedValue;
     return distance;
 }

 public String validateDataDiagnosticEventIndicatorStatus (String dataDiagnosticEventIndicatorStatus) {
     dataDiagnosticEventIndicatorStatus = dataDiagnosticEventIndicatorStatus.replaceAll("[^\\d]","");
     if (TextUtils.isEmpty(dataDiagnosticEventIndicatorStatus) || !dataDiagnosticEventIndicatorStatus.equals("1")) {
         dataDiagnosticEventIndicatorStatus = "0";
     }
     return dataDiagnosticEventIndicatorStatus;
 }

 public String validateMalfunctionIndicatorStatus (String malfunctionIndicatorStatus) {
     malfunctionIndicatorStatus = malfunctionIndicatorStatus.replaceAll("[^\\d]","");
     if (TextUtils.isEmpty(malfunctionIndicatorStatus) || !malfunctionIndicatorStatus.equals("1")) {
         malfunctionIndicatorStatus = "0";
     }
     return malfunctionIndicatorStatus;
 }

 public String validateEventRecordStatus (String eventRecordStatus) {
     eventRecordStatus = eventRecordStatus.replaceAll("[^\\d]","");
     // Since && binds tighter than ||, any value that is not exactly "2", "3" or "4" becomes "1".
     if (TextUtils.isEmpty(eventRecordStatus) || !eventRecordStatus.equals("2") &&
             !eventRecordStatus.equals("3") && !eventRecordStatus.equals("4")) {
         eventRecordStatus = "1";
     }
     return eventRecordStatus;
 }

 @SuppressLint("NewApi")
 public String validateAccumulatedVehicleMiles (double accumulatedVehicleMiles) {
     
     // Because the maximum is four integer digits, higher-order digits are dropped: 12345.9 gives
     // "2345". Setting the minimum integer digits to 1 overrides the "0000" padding, so 7 gives
     // "7".
     accumulatedVehicleMiles = Math.abs(accumulatedVehicleMiles);
     
     
     DecimalFormat df = new DecimalFormat("0000");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(4);
     df.setMaximumFractionDigits(0);
     df.setRoundingMode(RoundingMode.DOWN);

     String formatedValue = df.format(accumulatedVehicleMiles);
     return formatedValue;
 }



 /**
  * Uncertified events allow only types 1 to 3, and others allow 1 to 7. Anything else, including
  * empty input, becomes "2".
  */
 public String validateEventType (String eventType, boolean isUncertified) {
     eventType = eventType.replaceAll("[^\\d]","");
     if (isUncertified) {
         if (TextUtils.isEmpty(eventType) || (!eventType.equals("1") && !eventType.equals("2") && !eventType.equals("3"))) {
             eventType = "2";
         }
     } else {
         if (TextUtils.isEmpty(eventType) || (!eventType.equals("1") && !eventType.equals("2") && !eventType.equals("3") &&
                 !eventType.equals("4") && !eventType.equals("5") && !eventType.equals("6") && !eventType.equals("7"))) {
             eventType = "2";
         }
     }
     return eventType;
 }

 public String validateEventCode(int eventCode) {
     eventCode = Math.abs(eventCode);
     // Zero and values above 9 are replaced by 1, so the output is always a single digit from 1 to
     // 9.
     if(eventCode==0||eventCode>9) eventCode=1;
     DecimalFormat df = new DecimalFormat("0");
     df.setMinimumIntegerDigits(1);
     df.setMaximumIntegerDigits(1);
     df.setMaximumFractionDigits(0);
     String formatedValue = df.format(eventCode);
     return formatedValue;
 }
 public String validateOutputFileComment(String outputFileComment) {
     if(outputFileComment==null) return "";
     // replace commas with semicolons
     outputFileComment = outputFileComment.replaceAll(",",";");

     // replace any line breaks with a single semicolon
     outputFileComment = outputFileComment.replaceAll("[\\n\\r]+", ";");
     // The 60-character limit is applied after replacements, so a run of line breaks counts as one
     // character.
     if(outputFileComment.length()>60) {
         outputFileComment=outputFileComment.substring(0,60);
     }
     return outputFileComment.toUpperCase(Locale.US);
 }

public String validateDriverLocationDescription(String driverLocationDescription) {
    // replace commas with semicolons
    driverLocationDescription = driverLocationDescription.replaceAll(",",";");

    // replace any line breaks with a single semicolon
    driverLocationDescription = driverLocationDescription.replaceAll("[\\n\\r]+", ";");

    // Values shorter than five characters are padded with underscores. For example, "AB" gives
    // "AB___".
    if(driverLocationDescription.length()>60) {
        driverLocationDescription=driverLocationDescription.substring(0,60);
    } else if (driverLocationDescription.length()<5) {
        // pad to five characters with underscores
        int add = 5 - driverLocationDescription.length();
        char[] ch = new char[add];
        Arrays.fill( ch, '_' );
        driverLocationDescription = driverLocationDescription + new StringBuilder()
                .append(ch).toString();
    }
    return driverLocationDescription.toUpperCase(Locale.US);
}

@SuppressLint("NewApi")
 public String validateTotalVehicleMiles(String totalVehicleMiles) {
     // The cast truncates toward zero, and anything above 9999999 resets to 0.
     int vehicleMilest = (int)Math.abs(Double.parseDouble(totalVehicleMiles));
     if(vehicleMilest>9999999) vehicleMilest=0;
     return Integer.toString(vehicleMilest);
 }

 @SuppressLint("NewApi")
 public int validateOrderNumber(int orderNumber) {
     orderNumber = Math.abs(orderNumber);
     // The result stays within 1 to 99; 0 and values above 99 become 1.
     if(orderNumber==0||orderNumber>99) orderNumber=1;
     return orderNumber;
 }

 public String validateMalfunctionDiagnosticCode(String malfunctionDiagnosticCode) {
     if(malfunctionDiagnosticCode == null) malfunctionDiagnosticCode="";
     malfunctionDiagnosticCode = malfunctionDiagnosticCode.replaceAll("[^A-Za-z0-9]","");
     // Only the first alphanumeric character is kept.
     if(malfunctionDiagnosticCode.length()>1) {
         malfunctionDiagnosticCode=malfunctionDiagnosticCode.substring(0,1);
     }
     // The check runs before uppercasing, so a lowercase code such as "p" is not matched and
     // becomes "6".
     if (!Arrays.asList("P", "E", "T", "L", "R", "S", "O", "1", "2", "3", "4", "5", "6").contains(malfunctionDiagnosticCode)) {
         malfunctionDiagnosticCode = "6";
     }
     return malfunctionDiagnosticCode.toUpperCase(Locale.US);
 }

 /**
  * Walks every log in key order, reading the "EldId" field. Break leaves only the inner loop, so
  * the value from the last date entry scanned is what remains. Only IDs longer than four
  * characters keep their first four; anything else gives "MW5001".
  */
 public String getELDID (TreeMap<DateTime, ArrayList<HashMap<String, String>>> logDataObject) {
     String eldId = "";
     try {
         for (Map.Entry<DateTime, ArrayList<HashMap<String,String>>> entry : logDataObject.entrySet()) {
             for (HashMap<String,String> log : entry.getValue()) {
                 eldId = log.get("EldId");
                 if (eldId != null && !eldId.equals("")) break;
             }
         }
     } catch (Exception e) {
         e.printStackTrace();
     }
     if (eldId != null && eldId.length() > 4) {
         eldId = eldId.substring(0,4);
     } else {
         eldId = "5001";
     }
     return "MW" + eldId;
 }

 public String validateEventRecordOrigin (String eventRecordOrigin) {
     eventRecordOrigin = eventRecordOrigin.replaceAll(",",";");
     eventRecordOrigin = eventRecordOrigin.replaceAll("[\\n\\r]+", ";");
     // The earlier replacements only add ';', which this step strips, so only the digits count.
     // The result must be exactly 1 to 4, or it becomes "2".
     eventRecordOrigin = eventRecordOrigin.replaceAll("[^\\d]","");
     if (!Arrays.asList("1", "2", "3", "4").contains(eventRecordOrigin)) {
         eventRecordOrigin = "2";
     }
     return eventRecordOrigin;
 }

 public String validateStateValue(String state) {
     state = state.replaceAll(",",";");
     state = state.replaceAll("[\\n\\r]+", ";");
     // Values shorter than two characters become "WA", and longer ones are cut to their first two
     // characters without changing case.
     if (state.length() < 2) {
         state = "WA";
     } else if (state.length() > 2) {
         state = state.substring(0,2);
     }
     return state;
 }

 public String validateLicenseNumber(String licenceNumber) {
     licenceNumber = licenceNumber.replaceAll(",",";");
     licenceNumber = licenceNumber.replaceAll("[\\n\\r]+", ";");
     // Empty input becomes "1", and values are cut to at most 20 characters.
     if (licenceNumber.length() < 1) {
         licenceNumber = "1";
     } else if (licenceNumber.length() > 20) {
         licenceNumber = licenceNumber.substring(0,20);
     }
     return licenceNumber;
 }

}
