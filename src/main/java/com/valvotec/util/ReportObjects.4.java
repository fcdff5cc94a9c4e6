package com.valvotec.util;
import android.database.Cursor;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Builds report fields (mileage, odometer lists, shippers, commodities, documents, vehicles) from
 * the inspection, load and driver-log tables; each query runs only when the matching *TableExists
 * flag is true, and all flags start false.
 */
public class ReportObjects {

	private static IDDLDbAdapter dbAdapter;
	private boolean vehicleTableExists = false;
	private boolean linkTableExists = false;
	private boolean loadTableExists = false;
	private boolean inspectionTableExists = false;
	private boolean driverLogTableExists = false;
	
	
	/**
	 * Get total miles driven and the odometer values for a date
	 */
	public HashMap<String, String> getTotalMiles(String dateDL, String dateColumnDL, String dateColumnLog,
												 int balanceOdometer, String product, String startOdometer, String endOdometer) {
		String owner = getSetting("OWNER ", "");
		int totalMilesDriven = 0;
		int balanceOdo = balanceOdometer;
		HashMap<String, String> odometerMap = new HashMap<String, String>();
		String startOdo = "";
		String endOdo = "";
		String prevStartOdo = "";
		String prevEndOdo = "";

		// Pre-trip inspections are used first. Without them the code falls back to a post-trip
		// odometer, and after that to driver logs.
		if(inspectionTableExists){
			// The balance carried over is counted into the total first
			totalMilesDriven = balanceOdometer;

			// Kiểm tra xem cột Midnight_odometer có tồn tại không
			boolean hasMidnightOdometer = field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' AND sql LIKE '%Midnight_odometer%' ");

			Cursor cursor = null;
			// Column presence is found through sqlite_master, so older schemas without
			// Midnight_odometer still get a query; without Start/End columns the cursor stays
			// null.
			if(hasMidnightOdometer){
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer, Midnight_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{String.valueOf(dateDL), String.valueOf(owner)});
			} else if(field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' ")){
				// Nếu cột Midnight_odometer không tồn tại, chỉ sử dụng Start_odometer và End_odometer
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{String.valueOf(dateDL), String.valueOf(owner)});
			}

			if(cursor != null && cursor.getCount() > 0 ){
				startOdo = startOdometer;
				endOdo = endOdometer;
				// balanceOdo is reset here and rebuilt only from rows that hold a midnight
				// reading.
				balanceOdo = 0;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int startOdometer_DB = 0;
					if((cursor.getString(cursor.getColumnIndex("Start_odometer")) != null) && !cursor.getString(cursor.getColumnIndex("Start_odometer")).equals("")){
						startOdometer_DB = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Start_odometer"))));
					}

					int endOdometer_DB = 0;
					if((cursor.getString(cursor.getColumnIndex("End_odometer")) != null) && !cursor.getString(cursor.getColumnIndex("End_odometer")).equals("")){
						endOdometer_DB = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("End_odometer"))));
					}

					// Kiểm tra xem cột Midnight_odometer có tồn tại và có giá trị không
					int midnightOdometer = 0;
					if(cursor.getColumnIndex("Midnight_odometer") != -1 && 
					   cursor.getString(cursor.getColumnIndex("Midnight_odometer")) != null && 
					   !cursor.getString(cursor.getColumnIndex("Midnight_odometer")).equals("")){
						midnightOdometer = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Midnight_odometer"))));
					}

					Log.i("odometer", startOdometer_DB + "--" + endOdometer_DB + "--" + midnightOdometer);
					startOdo +=  startOdometer_DB + ", ";

					// Kiểm tra Midnight_odometer có giá trị lớn hơn 0 (tồn tại)
					if(midnightOdometer > 0){
						// Trong trường hợp này, tính từ Start_odometer đến Midnight_odometer và từ Midnight_odometer đến End_odometer
						totalMilesDriven += midnightOdometer - startOdometer_DB;

						balanceOdometer = endOdometer_DB - midnightOdometer;
						balanceOdo += balanceOdometer;
						Log.i("Midnight_odometer: ", ": " + balanceOdo);

						prevStartOdo +=  midnightOdometer + ", ";
						prevEndOdo +=  endOdometer_DB + ", ";
						endOdo +=  midnightOdometer + ", ";
						// With no end reading the balance is endOdometer_DB - midnight, a negative
						// value, which replaces the running balance.
						if(endOdometer_DB == 0)
							balanceOdo = balanceOdometer;
					}else{
						// Midnight_odometer không tồn tại hoặc bằng 0
						// Chỉ tính từ Start_odometer đến End_odometer
						if(endOdometer_DB > 0)
							totalMilesDriven += (endOdometer_DB - startOdometer_DB);

						// The running balance is added again for each row without a midnight
						// reading, so one carried balance can be counted more than once.
						totalMilesDriven += balanceOdo;
						endOdo +=  endOdometer_DB + ", ";
					}
					cursor.moveToNext();
				}
				cursor.close();
			}else{
				balanceOdo = 0;
				startOdo = startOdometer;
				endOdo = endOdometer;
				// Không có record Pre-trip, tìm trong Post-trip lấy odometer
				if(totalMilesDriven > 0){
					try{
							// When this schema check fails, cursor is still the earlier empty
							// pre-trip cursor, so the block below sees no rows.
							if(field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Odometer%' ")){
								cursor = dbAdapter.rawQuery("SELECT Odometer FROM IDDLInspection " +
										"WHERE deleted != 1 " +
										"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
										"AND Type = 'Post-trip' " +
										"AND Owner = ? " +
										"ORDER BY Date ASC", new String[]{String.valueOf(dateDL), String.valueOf(owner)});
							}
						if(cursor != null && cursor.getCount() > 0){
							cursor.moveToFirst();
							// Lấy odometer từ record đầu tiên
							int lastOdometer = (int)(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Odometer"))));
							cursor.close();

							// Cộng odometer này vào totalMilesDriven
							totalMilesDriven += lastOdometer;

						}
					}catch(Exception ex){
						ex.printStackTrace();
					} finally {
						if (cursor != null && !cursor.isClosed())
							cursor.close();
					}
				}else{
					// Lấy odometer từ DriverLog
					if(driverLogTableExists){
						List<String> odometerList = getOdometerFromDriverLogs(product, dateColumnLog, dateDL, balanceOdometer, startOdometer, endOdometer);

						// The list holds one item (total) or three (total, start, end) depending
						// on product, so a size of 2 is never produced.
						if(odometerList.size() > 2){
							totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
							startOdo = odometerList.get(1);
							endOdo = odometerList.get(2);
						}else if(odometerList.size() == 1){
							totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
						}
					}
				}
			}
		}else if(driverLogTableExists){
			// Lấy odometer từ DriverLog
			List<String> odometerList = getOdometerFromDriverLogs(product, dateColumnLog, dateDL, 0, "", "");

			if(odometerList.size() > 2){
				totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
				startOdo = odometerList.get(1);
				endOdo = odometerList.get(2);
			}else if(odometerList.size() == 1){
				totalMilesDriven = (int)(Double.parseDouble(odometerList.get(0)));
			}
			// With no inspection table, the odometer values passed in are returned as the
			// previous-day pair.
			prevStartOdo = startOdometer;
			prevEndOdo = endOdometer;

		}else{
			prevStartOdo = startOdometer;
			prevEndOdo = endOdometer;
		}
		// A single entry such as "1200, " splits into one part, so its comma is removed to give
		// "1200 "; a list of several keeps every separator.
		if(startOdo.contains(",") && ((startOdo.trim()).split(",")).length == 1){
			startOdo = startOdo.replace(",", "");
		}
		if(endOdo.contains(",") && ((endOdo.trim()).split(",")).length == 1){
			endOdo = endOdo.replace(",", "");
		}

		// A negative total, for instance when an end odometer is below its start, is reported as
		// "0".
		odometerMap.put("TotalMilesDriven", totalMilesDriven >= 0? String.valueOf(totalMilesDriven): "0");
		odometerMap.put("StartOdometer", startOdo);
		odometerMap.put("EndOdometer", endOdo);
		odometerMap.put("PrevStartOdometer", prevStartOdo);
		odometerMap.put("PrevEndOdometer", prevEndOdo);
		odometerMap.put("BalanceOdometer", String.valueOf(balanceOdo));


		return odometerMap;
	}
	/**
	 * Returns [] when no Driving/On Duty rows exist that day; otherwise [total], or [total, start,
	 * end] for products containing "DDL_Basic" or "DDL_Canada".
	 */
	private List<String> getOdometerFromDriverLogs(String product, String dateColumn, String dateNeed, int balanceOdometer, String startOdometer, String endOdometer) {
		List<String> result = new ArrayList<>();

		Cursor cursor = null;
		try {

			cursor = dbAdapter.rawQuery("SELECT COUNT(*) FROM DriverLog WHERE deleted != 1 AND type_driver_log IN ('Driving', 'On Duty') " +
					" AND strftime('%Y-%m-%d'," + dateColumn + ") = ?", new String[]{String.valueOf(dateNeed)});

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				// Kiểm tra nếu có ít nhất 1 record
				if (cursor.getInt(0) > 0) {
					String[] alternateResult = getAlternateTMDT(dateColumn, dateNeed, balanceOdometer, startOdometer, endOdometer);
					result.add(alternateResult[2]); // TotalMilesDriven


					if(product.contains("DDL_Basic") || product.contains("DDL_Canada")){
						result.add(alternateResult[0]); // StartOdometer
						result.add(alternateResult[1]); // EndOdometer
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * Get balance odometer from the last day
	 */
	public int getBalanceOdoFromLastDay(String date, String dateColumnDL) {
		// Định dạng ngày
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		// Tính ngày trước đó
		Calendar calendar = Calendar.getInstance(Locale.US);
		// If parsing fails, the current time stays in use, so the previous date becomes yesterday
		// relative to now.
		Date currentDate = calendar.getTime();
		try {
			currentDate = sdf.parse(date);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		calendar.setTime(currentDate);

		// Trừ đi 1 ngày
		calendar.add(Calendar.DATE, -1);

		// Lấy ngày trước đó dưới dạng chuỗi
		String previousDate = sdf.format(calendar.getTime());

		int balanceOdometer = 0;

		String owner = getSetting("OWNER ", "");
		Cursor cursor = null;
		if(inspectionTableExists){
			// Kiểm tra xem cột Midnight_odometer có tồn tại không
			boolean hasMidnightOdometer = field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' AND sql LIKE '%Midnight_odometer%' ");
			if(hasMidnightOdometer){
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer, Midnight_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{previousDate, String.valueOf(owner)});
			} else if(field_exists("SELECT * FROM sqlite_master WHERE name = 'IDDLInspection' AND sql LIKE '%Start_odometer%' AND sql LIKE '%End_odometer%' ")){
				// Nếu cột Midnight_odometer không tồn tại, chỉ sử dụng Start_odometer và End_odometer
				cursor = dbAdapter.rawQuery("SELECT Start_odometer, End_odometer FROM IDDLInspection " +
						"WHERE deleted != 1 " +
						"AND strftime('%Y-%m-%d'," + dateColumnDL + ") = ? " +
						"AND Type = 'Pre-trip' " +
						"AND Owner = ? " +
						"ORDER BY Date ASC", new String[]{previousDate, String.valueOf(owner)});
			}

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int endOdometer = 0;
					if ((cursor.getString(cursor.getColumnIndex("End_odometer")) != null) && !cursor.getString(cursor.getColumnIndex("End_odometer")).equals("")) {
						endOdometer = (int) (Double.parseDouble(cursor.getString(cursor.getColumnIndex("End_odometer"))));
					}

					// Kiểm tra xem cột Midnight_odometer có tồn tại và có giá trị không
					int midnightOdometer = 0;
					if (cursor.getColumnIndex("Midnight_odometer") != -1
							&& cursor.getString(cursor.getColumnIndex("Midnight_odometer")) != null
							&& !cursor.getString(cursor.getColumnIndex("Midnight_odometer")).equals("")) {
						midnightOdometer = (int) (Double.parseDouble(cursor.getString(cursor.getColumnIndex("Midnight_odometer"))));
					}

					// Every row with a midnight reading overwrites the result, so only the last
					// such pre-trip of the previous day counts; a missing end reading gives a
					// negative balance.
					if (midnightOdometer > 0) {
						// Nếu có Midnight_odometer, tính từ Midnight_odometer đến End_odometer
						balanceOdometer = endOdometer - midnightOdometer;
					}

					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return balanceOdometer;
	}
	/**
	 * Get alternate TMDT data from DriverLog
	 */
	public String[] getAlternateTMDT(String dateColumn, String dateNeed, int balanceOdometer, String startOdometer, String endOdometer) {
		String[] result = new String[3];
		String query = "SELECT Type_Driver_Log, Start, Location, Remark, Odometer FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d'," + dateColumn + ") = ? ORDER BY Start";
		try {
			// Any exception, such as a blank odometer that fails to parse, leaves every element of
			// result null.
			Cursor cursor = dbAdapter.rawQuery(query, new String[]{String.valueOf(dateNeed)});
			cursor.moveToFirst();

			int startIndex = 0, restartIndex = 0, odoUsed = 0;
			int prevEnd = 0;
			String odoUsedStart = startOdometer, odoUsedEnd = endOdometer;
			for (int i = 0; i < cursor.getCount(); i++) {
				if (!cursor.isAfterLast() && (cursor.getString(0).equals("On Duty") || cursor.getString(0).equals("Driving") ||  cursor.getString(0).equals("Waiting Time"))) {
					startIndex = i;
					cursor.moveToNext();
					// A single work row with no off-duty row after it gives a negative balance of
					// its own odometer, replacing the balance passed in.
					if (cursor.isAfterLast() && startIndex == 0) {
						cursor.moveToPrevious();
						balanceOdometer = !cursor.getString(4).equals("")? -Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue(): 0;
						break;
					}
				} else if (!cursor.isAfterLast()) {
					if (cursor.getString(0).contains("Off Duty") || cursor.getString(0).contains("Sleeper Berth")) {
						odoUsed =  cursor.getString(4).equals("")?  0: Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue();
						cursor.moveToPrevious();
						boolean flag2 = false;
						// Two off-duty rows in a row move restartIndex on and re-enter the loop
						// without processing a stretch.
						if (!cursor.isBeforeFirst()) {
							if (cursor.getString(0).contains("Off Duty") || cursor.getString(0).contains("Sleeper Berth")) {
								restartIndex++;
								cursor.moveToPosition(restartIndex);
								continue;
							} else {
								if (restartIndex != 0) {
									cursor.moveToPosition(restartIndex);
								}
								// Moves backwards over consecutive On Duty/Driving rows with
								// non-zero readings, so prevEnd ends as the earliest reading of
								// that run.
								for (int k = i-1; k >= restartIndex; k--) {
									if (cursor.isBeforeFirst())
										break;

									if ((cursor.getString(0).equals("On Duty") || (cursor.getString(0).equals("Driving"))) && !cursor.getString(4).equals("") && !cursor.getString(4).equals("0")) {
										flag2 = true;
										prevEnd = Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue();
										cursor.moveToPrevious();
									} else
										break;
								}
							}
						}
						// If no driving run was found, the nearest On Duty reading at or after
						// restartIndex is used instead.
						if (!flag2) {
							cursor.moveToPosition(restartIndex);
							if (!cursor.isAfterLast()) {
								for (int k = i-1; k >= restartIndex; k--) {
									if (cursor.getString(0).equals("On Duty") && !cursor.getString(4).equals("")) {
										prevEnd =  Double.valueOf(Double.parseDouble(cursor.getString(4))).intValue();
										break;
									}

									cursor.moveToPrevious();
									if (cursor.isBeforeFirst())
										break;
								}
							}
						}
						if (odoUsed > 0)
							odoUsedEnd += odoUsed + ", ";

						if (prevEnd > 0) {
							// hứng odometer start của On Duty Hoặc Driving
							odoUsedStart += prevEnd + ", ";
							// Each stretch adds its own distance: off-duty 1150 after on-duty 1000
							// adds 150.
							balanceOdometer += odoUsed - prevEnd;
						}

						for (int j = 0; j <= i; j++) {
							cursor.moveToNext();
							if (cursor.isAfterLast())
								break;
						}

						if (!cursor.isAfterLast()) {
							if (cursor.getString(0).contains("Off Duty") || cursor.getString(0).contains("Sleeper Berth")) {
								cursor.moveToNext();
							}
						}

						// The next stretch starts just after the current off-duty row.
						restartIndex = i+1;
						cursor.moveToPosition(restartIndex);
					}
				}
			}
			result[0] = odoUsedStart;
			result[1] = odoUsedEnd;
			result[2] = String.valueOf(balanceOdometer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Get data from inspections for specific date
	 * Collects shippers, commodities, documents and vehicles from the Inspection and Load tables
	 */
	public HashMap<String, String> getDataFromInspections(String date, String dateColumn, String pickUpDateNewColumn, String pickUpDateOldColumn, String deliveryDateNewColumn, String deliveryDateOldColumn, boolean isToday) {
		// Output values are comma-separated lists; every key is always present, holding an empty
		// string when no rows match.
		HashMap<String, String> map = new HashMap<String, String>();

		String shipperList = "";
		String commodityList = "";
		String docTypeList = "";
		String vehicleList = "";
		String licensePlates = "";

		String owner = getSetting("OWNER ", "");

		Cursor cursor = null;
		String query = "";
		List<String> queryArgs = new ArrayList<String>();

		List<String> existingItemNames = new ArrayList<String>();
		List<String> existingCmdNames = new ArrayList<String>();
		List<String> existingDocItem = new ArrayList<String>();
		List<String> existingVehicles = new ArrayList<String>();

		// Query IDDLInspection table
		if(inspectionTableExists){
			query = "SELECT uuid AS uuid, Shipper, Commodities, Documents, Date AS Date" + " FROM IDDLInspection" + " WHERE deleted != 1 " + "AND strftime('%Y-%m-%d'," + dateColumn	+ ") = ? " + "AND Owner = ? ";
			queryArgs.add(String.valueOf(date));
			queryArgs.add(String.valueOf(owner));
		}

		// Query Load table for shippers, commodities, and documents
		if (loadTableExists) {

			// With both tables present the two selects are joined by UNION, so the arguments must
			// be added in the same order: inspection date and owner first, then the four load
			// dates.
			if (!query.equals("")) query += "UNION ";
			// Load rows whose actual pickup falls inside the delivery-date window are kept unless
			// the same Shipper/Commodities/Documents row also lies inside the pickup window;
			// '2222-01-01T23:59:59.000Z' rows are left out. The literal "EXCEPT" follows ")" with
			// no space, which SQLite accepts.
			query += "SELECT '' AS uuid, Shipper, Commodities, Documents, Actual_PickUp AS Date FROM Load" + " WHERE deleted != 1 " + "AND Actual_PickUp != '2222-01-01T23:59:59.000Z'"	+ " AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + deliveryDateNewColumn + ")"	+ " AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + deliveryDateOldColumn + "))" + "EXCEPT "
					+ "SELECT '' AS uuid, Shipper, Commodities, Documents, PickUp AS Date FROM Load" + " WHERE deleted != 1 " + "AND (strftime('%Y-%m-%d', ?) >= strftime('%Y-%m-%d', " + pickUpDateNewColumn + ")" + " AND strftime('%Y-%m-%d', ?) <= strftime('%Y-%m-%d', " + pickUpDateOldColumn + "))"
					+ " ORDER BY Date ASC";
			// The date is bound once for each of the four placeholders above
			for (int i = 0; i < 4; i++) {
				queryArgs.add(String.valueOf(date));
			}

		}

		if (!query.equals("")) {

			cursor = dbAdapter.rawQuery(query, queryArgs.toArray(new String[0]));
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Collect unique shippers
				if(cursor.getString(cursor.getColumnIndex("Shipper")) != null && !cursor.getString(cursor.getColumnIndex("Shipper")).equals("") && !existingItemNames.contains(cursor.getString(cursor.getColumnIndex("Shipper")))){
					existingItemNames.add(cursor.getString(cursor.getColumnIndex("Shipper")));
					shipperList += cursor.getString(cursor.getColumnIndex("Shipper")) + ", ";
				}
				// Collect unique commodities
				if(cursor.getString(cursor.getColumnIndex("Commodities")) != null && !cursor.getString(cursor.getColumnIndex("Commodities")).equals("") && !existingCmdNames.contains(cursor.getString(cursor.getColumnIndex("Commodities")))){
					existingCmdNames.add(cursor.getString(cursor.getColumnIndex("Commodities")));
					commodityList += cursor.getString(cursor.getColumnIndex("Commodities")) + ", ";
				}
				// Collect unique documents
				if(cursor.getString(cursor.getColumnIndex("Documents")) != null && !cursor.getString(cursor.getColumnIndex("Documents")).equals("") && !existingDocItem.contains(cursor.getString(cursor.getColumnIndex("Documents")))){
					existingDocItem.add(cursor.getString(cursor.getColumnIndex("Documents")));
					docTypeList += cursor.getString(cursor.getColumnIndex("Documents")) + ", ";
				}
				// Collect vehicle information
				if(vehicleTableExists && linkTableExists){
					// Load rows carry an empty uuid, so the link lookup for them matches only
					// links whose source_uuid is an empty string.
					Cursor cursorVh = dbAdapter.rawQuery("SELECT v.Name,v.License_Plates, l.destination_uuid " +
							"FROM Vehicle v,link l " +
							"WHERE v.deleted != 1 AND v.uuid = l.destination_uuid and l.source_uuid = ?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("uuid")))});
					cursorVh.moveToFirst();
					while (!cursorVh.isAfterLast()) {
						// A null vehicle Name would throw here; unlike the other columns, no null
						// check is made.
						if(!cursorVh.getString(cursorVh.getColumnIndex("Name")).equals("") && !existingVehicles.contains(cursorVh.getString(cursorVh.getColumnIndex("Name")))){
							existingVehicles.add(cursorVh.getString(cursorVh.getColumnIndex("Name")));
							vehicleList += cursorVh.getString(cursorVh.getColumnIndex("Name")) + ", ";
							// License plates are added only with a new vehicle name, so plates
							// stay aligned one-to-one with vehicleList.
							licensePlates += cursorVh.getString(cursorVh.getColumnIndex("License_Plates")) + ", ";
						}
						cursorVh.moveToNext();
					}
					cursorVh.close();
				}
				cursor.moveToNext();
			}
			cursor.close();
		}

		// Each collected list ends in ", ", so the last two characters are removed; an empty list
		// is left as it is.
		if (shipperList.length() > 1){
			shipperList = shipperList.substring(0, shipperList.length() - 2);
		}
		if (commodityList.length() > 1){
			commodityList = commodityList.substring(0, commodityList.length() - 2);
		}
		if (docTypeList.length() > 1){
			docTypeList = docTypeList.substring(0, docTypeList.length() - 2);
		}

		// For today only the first shipper, commodity and document are shown
		if(isToday){
			if(existingDocItem.size() > 0)
				docTypeList = existingDocItem.get(0);
			if(existingItemNames.size() > 0)
				shipperList = existingItemNames.get(0);
			if(existingCmdNames.size() > 0)
				commodityList = existingCmdNames.get(0);
		}

		map.put("Shipper",  shipperList);
		map.put("Commodities",  commodityList);
		map.put("Documents",  docTypeList);
		map.put("Vehicles", vehicleList);
		map.put("LicensePlates", licensePlates);

		return map;
	}

}
