/*
 * Builds and serves an in-memory map of driver duty-status logs from the DriverLog table, keyed by
 * each log's local midnight in the configured time zone. getDriverLogs or one of the two generate
 * methods fills driverLogCache from SQL. The per-day readers then look up that map and pad a day
 * with synthetic entries: a carry-over of the previous day's last status at 00:00 and a closing
 * entry at 23:59:59.999. A few helpers query the database directly for the latest log, the last
 * log date before a day, or the first log after the latest On Duty or Driving entry. setTimeZone
 * must be called before generating, because the same zone is used both to build keys and to look
 * them up.
 */
package com.valvotec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;

public class DriverLogsCache {

	/**
	 * Last duty type seen by synthesizedLastLogForPreviousDayCMC; it persists across calls, so a
	 * later call whose previous day is empty reuses it.
	 */
	String lastDutyStatus = null;
	protected String ownerUUID;
	protected String timeZone;
	
	IDDLDbAdapter dbAdapter;
	/**
	 * Size of the window last loaded by a generate method; getDriverLogs only reloads when asked
	 * for more days than this.
	 */
	protected int daysBack;
	
	// Driver logs keyed by the start of their day
	protected Hashtable<DateTime, ArrayList<DriverStatus>> driverLogCache;
	Context applicationContext;
	/**
	 * When true, the constructor loads the map from shared preferences under "DriverLogsData" and
	 * the month summary method writes it back; generateDriverLogCache does not persist.
	 */
	boolean createDriverLogCache = false;

	/**
	 * Starts in UTC with daysBack 0; the map stays null unless the flag is set, in which case it
	 * holds whatever SharedPrefUtil.readObject returns for "DriverLogsData".
	 */
	public DriverLogsCache(String ownerUUID, Context applicationContext,
			boolean createDriverLogCache) {
		this.ownerUUID = ownerUUID;
		this.timeZone = DateTimeZone.UTC.getID();
		this.daysBack = 0;
		this.driverLogCache = null;
		this.applicationContext = applicationContext;
		this.dbAdapter = IDDLDbAdapter.getInstance(applicationContext);
		this.createDriverLogCache = createDriverLogCache;
		if (this.createDriverLogCache)
			this.driverLogCache = (Hashtable<DateTime, ArrayList<DriverStatus>>) SharedPrefUtil
					.readObject(applicationContext, "DriverLogsData");

	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getDaysBack() {
		return this.daysBack;
	}

	/**
	 * Reloads only for a wider window: after a 7-day load, a request for 3 days returns the 7-day
	 * map unchanged, and a first request for 0 returns the constructor's map, which may be null.
	 */
	public Hashtable<DateTime, ArrayList<DriverStatus>> getDriverLogs(
			int daysBack) {
		if (daysBack > this.daysBack)
			this.generateDriverLogCache(daysBack);

		return this.driverLogCache;
	}

	/**
	 * Replaces the map with all non-deleted logs whose local date is on or after today minus
	 * daysBack, so daysBack 7 covers eight local days including today.
	 */
	public void generateDriverLogCache(int daysBack) {

		this.daysBack = daysBack;
		Hashtable<DateTime, ArrayList<DriverStatus>> driverLogCache = new Hashtable<DateTime, ArrayList<DriverStatus>>();
		DateTime now = new DateTime(DateTimeZone.forID(timeZone));
		DateTime defaultTime = now.minusDays(this.daysBack);
		try {
			
			DateTime startDate = defaultTime;
			String sqlFunction ;
			// The offset is taken once at now and applied to every row, so the SQL shifts each
			// stored Start into the configured zone before taking its date; a zero offset skips
			// the datetime() call.
			long timezoneOffset = DateTimeZone.forID(timeZone).getOffset(now);
			if(timezoneOffset == 0) {
				sqlFunction = "Start";
			} else {
				Common c = new Common();
				String[] hourMinute = c.getHourMinFromOffset(timezoneOffset);
				sqlFunction = "datetime(Start, '" + hourMinute[0] + "', '" + hourMinute[1] + "')";
			}

			// The bound is compared as text, which works because both strftime and the bound use
			// yyyy-MM-dd; ORDER BY Start fills each day's list in ascending order.
			Cursor cursor = dbAdapter
					.rawQuery(
							"SELECT Start, modified, Type_Driver_Log, Odometer, Remark, Location "
									+ " FROM DriverLog WHERE "
									+" deleted != 1 AND strftime('%Y-%m-%d'," + sqlFunction + ") >= ? ORDER BY Start ASC",
							new String[] { startDate.toString("yyyy-MM-dd") });

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Start and modified are parsed as ISO text in the configured zone.
				DateTime startTime = new DateTime(
						cursor.getString(cursor.getColumnIndex("Start")),
						DateTimeZone.forID(timeZone));

				DateTime modifiedDate = new DateTime(
						cursor.getString(cursor.getColumnIndex("modified")),
						DateTimeZone.forID(timeZone));

				String type = cursor.getString(cursor
						.getColumnIndex("Type_Driver_Log"));
				String odometer = cursor.getString(cursor
						.getColumnIndex("Odometer"));
				String remark = cursor.getString(cursor
						.getColumnIndex("Remark"));
				String location = cursor.getString(cursor
						.getColumnIndex("Location"));

				// The key is rebuilt at local midnight in the same zone; lookups elsewhere only
				// match when they build the key the same way, since Joda DateTime equality also
				// compares the zone.
				DateTime keyDateTime = new DateTime(startTime.getYear(),
						startTime.getMonthOfYear(), startTime.getDayOfMonth(),
						0, 0, 0, 0,DateTimeZone.forID(timeZone));

				if (driverLogCache.get(keyDateTime) == null) {
					driverLogCache.put(keyDateTime,
							new ArrayList<DriverStatus>());
				}
				// Odometer text that is not a number is stored as 0 rather than dropping the row.
				double odoMeter;
				try {
					odoMeter = Double.parseDouble(odometer);
				} catch (NumberFormatException nfe) {
					odoMeter = 0;
				}
				driverLogCache.get(keyDateTime).add(
						new DriverStatus(type, startTime,odoMeter, location, remark,modifiedDate));

				cursor.moveToNext();

			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			// A failure is only printed; whatever days were read before it still become the cache
			// below.
			e.printStackTrace();
		}
		Enumeration<DateTime> enums = driverLogCache.keys();
		while (enums.hasMoreElements()) {
			
			// Sorts each day's list into DriverStatus's natural order so the last element can be
			// treated as the day's final status.
			Collections.sort(driverLogCache.get(enums.nextElement()));
		}
		
		this.driverLogCache = driverLogCache;
	}
	
	/**
	 * Runs only when no map exists yet, including one loaded from preferences. It loads from
	 * daysBack days before the 1st of the given month up to that month's last day, or up to today
	 * for the current month, and saves the result when the flag is set.
	 */
	public void generateDriverLogCacheWithMonthDataForSummary(int daysBack, int month, int year) {

		if(this.driverLogCache == null) {
			this.daysBack = daysBack;
			DateTime now = new DateTime(DateTimeZone.forID(timeZone));
			DateTime nowWithoutTime = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.forID(timeZone));;
			DateTime fdt = new DateTime (year, month, 1, 0, 0, 0, 0, DateTimeZone.forID(timeZone));
			int lastDayOfMonth = 0;
			// Both month and year are compared, so only the current month is cut at today's day.
			if(now.getMonthOfYear() == month && now.getYear() == year){
				lastDayOfMonth = now.getDayOfMonth();
			} else {
				// For a 30-day past month this is 30; for the current month on its 12th, the
				// branch above gives 12.
				lastDayOfMonth = fdt.dayOfMonth().getMaximumValue();
			}
			DateTime dt = new DateTime (year, month, lastDayOfMonth, 23, 59, 59, 0, DateTimeZone.forID(timeZone));;
			
			// With daysBack 7 the lower bound is seven days before the 1st, so carry-over lookups
			// for the month's first days can find earlier logs.
			DateTime defaultTime = fdt.minusDays(this.daysBack);
			Hashtable<DateTime, ArrayList<DriverStatus>> driverLogCache = new Hashtable<DateTime, ArrayList<DriverStatus>>();
			
			try {
				
				DateTime startDate = defaultTime;
				String sqlFunction ;
				// The offset here is taken at today's local midnight, not at a time inside the
				// requested month.
				long timezoneOffset = DateTimeZone.forID(timeZone).getOffset(nowWithoutTime);
				if(timezoneOffset == 0) {
					sqlFunction = "Start";
				} else {
					Common c = new Common();
					String[] hourMinute = c.getHourMinFromOffset(timezoneOffset);
					sqlFunction = "datetime(Start, '" + hourMinute[0] + "', '" + hourMinute[1] + "')";
				}

				Cursor cursor = dbAdapter
						.rawQuery(
								"SELECT Start, modified, Type_Driver_Log, Odometer, Remark, Location "
										+ " FROM DriverLog WHERE "
										+" deleted != 1 AND strftime('%Y-%m-%d'," + sqlFunction + ") >= ? AND  strftime('%Y-%m-%d'," + sqlFunction + ") <= ? ORDER BY Start ASC",
								new String[] { startDate.toString("yyyy-MM-dd"), dt.toString() });

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					DateTime startTime = new DateTime(
							cursor.getString(cursor.getColumnIndex("Start")),
							DateTimeZone.forID(timeZone));

					DateTime modifiedDate = new DateTime(
							cursor.getString(cursor.getColumnIndex("modified")),
							DateTimeZone.forID(timeZone));

					String type = cursor.getString(cursor
							.getColumnIndex("Type_Driver_Log"));
					String odometer = cursor.getString(cursor
							.getColumnIndex("Odometer"));
					String remark = cursor.getString(cursor
							.getColumnIndex("Remark"));
					String location = cursor.getString(cursor
							.getColumnIndex("Location"));

					DateTime keyDateTime = new DateTime(startTime.getYear(),
							startTime.getMonthOfYear(), startTime.getDayOfMonth(),
							0, 0, 0, 0,DateTimeZone.forID(timeZone));

					if (driverLogCache.get(keyDateTime) == null) {
						driverLogCache.put(keyDateTime,
								new ArrayList<DriverStatus>());
					}
					double odoMeter;
					try {
						odoMeter = Double.parseDouble(odometer);
					} catch (NumberFormatException nfe) {
						odoMeter = 0;
					}
					driverLogCache.get(keyDateTime).add(
							new DriverStatus(type, startTime,odoMeter, location, remark,modifiedDate));

					cursor.moveToNext();

				}
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Enumeration<DateTime> enums = driverLogCache.keys();
			while (enums.hasMoreElements()) {
				
				Collections.sort(driverLogCache.get(enums.nextElement()));
			}
			
			this.driverLogCache = driverLogCache;
			
			if(this.createDriverLogCache) {
				// Persists under the same key the constructor reads.
				SharedPrefUtil.writeObject(applicationContext, "DriverLogsData", this.driverLogCache);
			} 
		}
	}
	
	/**
	 * Builds a day view: a carry-over entry at 00:00, then the cached logs, then for any day but
	 * today a 23:59:59.999 entry. driverLogCache must already be filled. For a past day with Off
	 * Duty then Driving, it returns the carry-over, Off Duty, Driving and a closing Driving entry.
	 */
	public ArrayList<DriverStatus> logsForDay(int yearOfEra, int monthOfYear,
			int dayOfMonth) {

		ArrayList<DriverStatus> logs = new ArrayList<DriverStatus>();
		DateTime searchDateTime = new DateTime(yearOfEra, monthOfYear,
				dayOfMonth, 0, 0, 0, 0,DateTimeZone.forID(timeZone));
		logs.add(this.synthesizedLastLogForPreviousDayOrOffDuty(yearOfEra,
				monthOfYear, dayOfMonth));

		// Days with no cached logs still get both synthetic entries.
		ArrayList<DriverStatus> driverLogs = driverLogCache.get(searchDateTime);
		if (driverLogs != null)
			logs.addAll(driverLogs);

		DateTime now = new DateTime(DateTimeZone.forID(timeZone));

		DateTime todayDate = new DateTime(now.getYear(),
				now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, 0,DateTimeZone.forID(timeZone));

		// Today is left open-ended because its last status is still in effect.
		if (!todayDate.isEqual(searchDateTime)) {
			
			logs.add(this.synthesizedMidnightLog(yearOfEra, monthOfYear,
					dayOfMonth));
		}
		return logs;

		

	}
	
	/**
	 * Returns the raw Start of the latest non-deleted log whose local date is before dt's day,
	 * with ties on Start going to the most recently modified; returns "" when no row is found or
	 * the query fails.
	 */
	protected String getLastLogDate(DateTime dt) {
		
		String lastLogDate = "";
		// Uses the private formatter below rather than Common.
		long timezoneOffset = DateTimeZone.forID(timeZone).getOffset(dt);
		String sqlFunction ;
		if(timezoneOffset == 0) {
			sqlFunction = "Start";
		} else {
			String[] hourMinute = getHourMinFromOffset(timezoneOffset);
			sqlFunction = "datetime(Start, '" + hourMinute[0] + "', '" + hourMinute[1] + "')";
		}
		// Zero-padded so it compares correctly with strftime('%Y-%m-%d', ...)
		String currentDate = dt.toString("yyyy-MM-dd");
		
		try {			
			Cursor cursor = dbAdapter.rawQuery("SELECT Start FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d'," + sqlFunction + ") < ? ORDER BY Start DESC, Modified DESC LIMIT 1", new String[]{currentDate});
			cursor.moveToFirst();
			if(cursor.getCount()>0) {
				lastLogDate = cursor.getString(0);
			}
			cursor.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return lastLogDate;
	}
	
	/**
	 * Returns the Start of the earliest non-deleted log after the latest On Duty or Driving entry
	 * on or before dt's day. Returns "" if none.
	 */
	protected String getLastLogDateAfterOnDuty(DateTime dt) {
		
		String lastLogDate = "";
		long timezoneOffset = DateTimeZone.forID(timeZone).getOffset(dt);
		String sqlFunction ;
		if(timezoneOffset == 0) {
			sqlFunction = "Start";
		} else {
			String[] hourMinute = getHourMinFromOffset(timezoneOffset);
			sqlFunction = "datetime(Start, '" + hourMinute[0] + "', '" + hourMinute[1] + "')";
		}
		// Zero-padded so it compares correctly with strftime('%Y-%m-%d', ...)
		String currentDate = dt.toString("yyyy-MM-dd");
		
		try {			
			// If no On Duty or Driving entry exists on or before that day, the subquery gives
			// NULL, the outer comparison matches nothing, and "" is returned.
			Cursor cursor = dbAdapter.rawQuery("SELECT Start FROM DriverLog WHERE deleted != 1 AND start > (SELECT Start FROM DriverLog WHERE deleted != 1 AND Type_Driver_Log IN ('On Duty', 'Driving') AND strftime('%Y-%m-%d'," + sqlFunction + ") <= ? ORDER BY Start DESC, Modified DESC LIMIT 1) ORDER BY Start ASC LIMIT 1", new String[]{currentDate});
			cursor.moveToFirst();
			if(cursor.getCount()>0) {
				lastLogDate = cursor.getString(0);
			}
			cursor.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return lastLogDate;
	}
	
	/**
	 * Reads the non-deleted log with the latest Start straight from the database, ignoring the
	 * cache and any day; an empty DriverStatus comes back when there is no such row or the read
	 * fails.
	 */
	protected DriverStatus getCurrentDriverStatus(){
		
		DriverStatus driverStatus = new DriverStatus();
		try {
			
			Cursor cursor = dbAdapter
					.rawQuery(
							"SELECT Start, modified, Type_Driver_Log, Odometer, Remark, Location"
									+" FROM DriverLog WHERE deleted != 1 ORDER BY Start DESC LIMIT 1", 
							null);
			
			cursor.moveToFirst();
			if(cursor.getCount() > 0) {
				DateTime startTime = new DateTime(
						cursor.getString(cursor.getColumnIndex("Start")),
						DateTimeZone.forID(timeZone));

				DateTime modifiedDate = new DateTime(
						cursor.getString(cursor.getColumnIndex("modified")),
						DateTimeZone.forID(timeZone));

				String type = cursor.getString(cursor
						.getColumnIndex("Type_Driver_Log"));
				String odometer = cursor.getString(cursor
						.getColumnIndex("Odometer"));
				String remark = cursor.getString(cursor
						.getColumnIndex("Remark"));
				String location = cursor.getString(cursor
						.getColumnIndex("Location"));

				double odoMeter;
				try {
					odoMeter = Double.parseDouble(odometer);
				} catch (NumberFormatException nfe) {
					odoMeter = 0;
				}
				driverStatus = new DriverStatus(type, startTime,odoMeter, location, remark, modifiedDate);
			}


			if(cursor !=null)
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return driverStatus;
	}

	/**
	 * Returns the cached logs for one day. When modified is true, it puts a carry-over entry first
	 * unless the first log already starts at exactly 00:00:00 local; milliseconds are not checked.
	 */
	public ArrayList<DriverStatus> getLogsForDayForCMC(int year, int monthOfYear,
			int dayOfMonth, boolean modified) {

		ArrayList<DriverStatus> driverStatusList = new ArrayList<DriverStatus>();
		DateTime searchDateTime = new DateTime(year, monthOfYear,
				dayOfMonth, 0, 0, 0, 0,DateTimeZone.forID(timeZone));
		
		ArrayList<DriverStatus> driverLogs = driverLogCache.get(searchDateTime);
		
		if(modified){
		
			DriverStatus driverStatusToAdd = null;
		
			if(driverLogs != null && driverLogs.size() > 0) {
				
				DriverStatus dsTemp = null;
				dsTemp = driverLogs.get(0);
				// Each check falls through only on zero, so a first log at 00:00:30 still gets a
				// carry-over, while one at 00:00:00 does not.
				if(dsTemp.getDriverLogStartTime().getHourOfDay() != 0) {
					driverStatusToAdd = this.synthesizedLastLogForPreviousDayOrOffDuty(year,
							monthOfYear, dayOfMonth);
				} else if(dsTemp.getDriverLogStartTime().getMinuteOfHour()!=0) {
					driverStatusToAdd = this.synthesizedLastLogForPreviousDayOrOffDuty(year,
							monthOfYear, dayOfMonth);
				} else if(dsTemp.getDriverLogStartTime().getSecondOfMinute() != 0) {
					driverStatusToAdd = this.synthesizedLastLogForPreviousDayOrOffDuty(year,
							monthOfYear, dayOfMonth);
				} 
				
			} else {
				driverStatusToAdd = this.synthesizedLastLogForPreviousDayOrOffDuty(year,
						monthOfYear, dayOfMonth);
			}
			
			// Drops a carry-over whose type came out null, for example when the previous day's
			// last log had no type.
			if(driverStatusToAdd != null && driverStatusToAdd.getDriverLogType() != null && 
					driverStatusToAdd.getDriverLogStartTime() != null)
				driverStatusList.add(driverStatusToAdd);

		} 
		
		if(driverLogs != null)
			driverStatusList.addAll(driverLogs);
		
		return driverStatusList;
	}
	
	/**
	 * Works like the OrOffDuty variant but falls back to the type remembered in lastDutyStatus
	 * instead of Off Duty. It returns a DriverStatus with neither type nor start set when nothing
	 * has been remembered yet. Calling it day by day in ascending order carries a status across
	 * days with no logs.
	 */
	public DriverStatus synthesizedLastLogForPreviousDayCMC(int yearOfEra, int monthOfYear,
			int dayOfMonth){

		// Start of the requested day in the configured time zone
		DateTime searchDateTime = new DateTime(yearOfEra, monthOfYear,
				dayOfMonth, 0, 0, 0, 0,DateTimeZone.forID(timeZone));

		// Start of the previous day
		DateTime previousSearchDateTime = searchDateTime.minusDays(1);

		// Fetch the previous days Logs
		ArrayList<DriverStatus> previousLogs = driverLogCache
				.get(previousSearchDateTime);
		DriverStatus lastDriverStatusForPreviousDay = null;
		if (previousLogs != null && !previousLogs.isEmpty())
			lastDriverStatusForPreviousDay = previousLogs
			.get(previousLogs.size() - 1);

		DriverStatus syntheticDriverStatus = new DriverStatus();
		if (lastDriverStatusForPreviousDay != null) {
			lastDutyStatus = lastDriverStatusForPreviousDay
					.getDriverLogType();

			syntheticDriverStatus.setDriverLogStartTime(searchDateTime);
			syntheticDriverStatus.setDriverLogType(lastDutyStatus);
		} else if (lastDutyStatus != null) {
			
			syntheticDriverStatus.setDriverLogStartTime(searchDateTime);
			syntheticDriverStatus.setDriverLogType(lastDutyStatus);
			
		}

		return syntheticDriverStatus;
	}

	public String logsForDayAsJSONString(int yearOfEra, int monthOfYear,
			int dayOfMonth) {

		ArrayList<DriverStatus> logs = this.logsForDay(yearOfEra, monthOfYear,
				dayOfMonth);

		// Sorts the combined list, since the carry-over and closing entries were appended at the
		// ends.
		Collections.sort(logs);
		
		JSONArray driverStatusJSONArray = new JSONArray();
		for (DriverStatus driverStatus : logs) {
			// Each element is the string returned by toJSONString, so the array holds strings
			// rather than nested objects.
			driverStatusJSONArray.put(driverStatus.toJSONString());
		}
		return driverStatusJSONArray.toString();
	}

	public ArrayList<DriverStatus> logsForDay(DateTime requestDateTime) {
		return this.logsForDay(requestDateTime.getYear(),
				requestDateTime.getMonthOfYear(),
				requestDateTime.getDayOfMonth());
	}

	public String logsForDayAsJSONString(DateTime requestDateTime) {
		return this.logsForDayAsJSONString(requestDateTime.getYear(),
				requestDateTime.getMonthOfYear(),
				requestDateTime.getDayOfMonth());
	}

	/**
	 * Looks back exactly one day. If the previous local day has cached logs, the new entry at this
	 * day's 00:00 takes the type of the last one; otherwise it is Off Duty, and earlier days are
	 * not consulted.
	 */
	public DriverStatus synthesizedLastLogForPreviousDayOrOffDuty(
			int yearOfEra, int monthOfYear, int dayOfMonth) {
		
		// Start of the requested day in the configured time zone
		DateTime searchDateTime = new DateTime(yearOfEra, monthOfYear,
				dayOfMonth, 0, 0, 0, 0,DateTimeZone.forID(timeZone));

		// Start of the previous day
		DateTime previousSearchDateTime = searchDateTime.minusDays(1);

		// Fetch the previous days Logs
		ArrayList<DriverStatus> previousLogs = driverLogCache
				.get(previousSearchDateTime);
		DriverStatus lastDriverStatusForPreviousDay = null;
		if (previousLogs != null && !previousLogs.isEmpty())
			lastDriverStatusForPreviousDay = previousLogs
					.get(previousLogs.size() - 1);

		// New driver status with the requested day's date
		DriverStatus syntheticDriverStatus = new DriverStatus();
		if (lastDriverStatusForPreviousDay != null) {
			syntheticDriverStatus.setDriverLogStartTime(searchDateTime);
			syntheticDriverStatus.setDriverLogType(lastDriverStatusForPreviousDay
					.getDriverLogType());
		} else {
			syntheticDriverStatus.setDriverLogType("Off Duty");
			syntheticDriverStatus.setDriverLogStartTime(searchDateTime);
		}
		return syntheticDriverStatus;
	}

	/**
	 * Same as the OrOffDuty variant but searches backward day by day, stopping at the nearest
	 * earlier day with logs, and also sets the modified time to this day's midnight. If the last
	 * logs were three days earlier, dateCount reaches 3 and that day's final type is used.
	 */
	public DriverStatus synthesizedLastLogForPreviousDayOrOffDutyModified(
			int yearOfEra, int monthOfYear, int dayOfMonth) {
		
		// Start of the requested day in the configured time zone
		DateTime searchDateTime = new DateTime(yearOfEra, monthOfYear,
				dayOfMonth, 0, 0, 0, 0,DateTimeZone.forID(timeZone));

		DriverStatus lastDriverStatusForPreviousDay = null;
		
		// Look back up to 14 days for the most recent day with logs
		for(int dateCount = 1; dateCount < 15; dateCount++) {
			
			DateTime previousSearchDateTime = searchDateTime.minusDays(dateCount);
			ArrayList<DriverStatus> previousLogs = driverLogCache
					.get(previousSearchDateTime);
			if (previousLogs != null && !previousLogs.isEmpty()) {
				lastDriverStatusForPreviousDay = previousLogs
						.get(previousLogs.size() - 1);
						break;
			}
			
		}

		// New driver status with the requested day's date
		DriverStatus syntheticDriverStatus = new DriverStatus();
		if (lastDriverStatusForPreviousDay != null) {
			syntheticDriverStatus.setDriverLogStartTime(searchDateTime);
			syntheticDriverStatus.setDriverLogType(lastDriverStatusForPreviousDay
					.getDriverLogType());

			syntheticDriverStatus.setModifiedDateTime(searchDateTime);
			
		} else {
			syntheticDriverStatus.setDriverLogType("Off Duty");
			syntheticDriverStatus.setDriverLogStartTime(searchDateTime);
			syntheticDriverStatus.setModifiedDateTime(searchDateTime);
		}
		return syntheticDriverStatus;
	}


	/**
	 * Closing entry at 23:59:59.999 that repeats the day's last cached type, or Off Duty when the
	 * day has no logs; its modified time equals its start.
	 */
	public DriverStatus synthesizedMidnightLog(int yearOfEra, int monthOfYear,
			int dayOfMonth) {
		DateTime startOfTodayDateTime = new DateTime(yearOfEra, monthOfYear,
				dayOfMonth, 0, 0, 0, 0,DateTimeZone.forID(timeZone));

		DateTime endOfTodayDateTime = new DateTime(yearOfEra, monthOfYear,
				dayOfMonth, 23, 59, 59, 999, DateTimeZone.forID(timeZone));

		ArrayList<DriverStatus> todaysLogs = driverLogCache.get(startOfTodayDateTime);
		DriverStatus lastDriverStatusForToday = null;
		if (todaysLogs != null && !todaysLogs.isEmpty())
			lastDriverStatusForToday = todaysLogs.get(todaysLogs.size() - 1);

		DriverStatus syntheticDriverStatus = new DriverStatus();
		if (lastDriverStatusForToday != null) {
			syntheticDriverStatus.setDriverLogStartTime(endOfTodayDateTime);
			syntheticDriverStatus.setDriverLogType(lastDriverStatusForToday
					.getDriverLogType());
			
			syntheticDriverStatus.setModifiedDateTime(endOfTodayDateTime);
			
		} else {
			syntheticDriverStatus.setDriverLogStartTime(endOfTodayDateTime);
			syntheticDriverStatus.setDriverLogType("Off Duty");
			
			syntheticDriverStatus.setModifiedDateTime(endOfTodayDateTime);
		}
		
		return syntheticDriverStatus;
	}
	
	/**
	 * Walks days from startDateTime up to, but not including, endDateTime and mutates the passed
	 * map in place. Whenever a day has logs and the next day does not begin exactly at midnight,
	 * the next day's list is replaced by a new one that starts with a midnight entry of the
	 * carried type. endDateTime must be a whole number of days after startDateTime, or isEqual
	 * never matches and the loop does not end.
	 */
	public Hashtable<DateTime, ArrayList<DriverStatus>>  getLogsForDayForCMCSame(
			Hashtable<DateTime, ArrayList<DriverStatus>>  driverLogCache, DateTime startDateTime, DateTime endDateTime) {

		DateTime searchDateTime = startDateTime;
		
		while(!searchDateTime.isEqual(endDateTime)) {
		
			ArrayList<DriverStatus> driverStatusList = driverLogCache.get(searchDateTime);
		
			if(driverStatusList != null) {
				int driverCount = driverStatusList.size();
				if(driverCount > 0) {
					DriverStatus lastDriverStatus = driverStatusList.get(driverCount-1);
					
					
					DateTime nextDayDateTime = searchDateTime.plusDays(1);
					ArrayList<DriverStatus> tomDtStatusList = driverLogCache.get(nextDayDateTime);
					DriverStatus firstDriverStatus = null;
					if(tomDtStatusList != null && tomDtStatusList.size() > 0) {
						firstDriverStatus = tomDtStatusList.get(0);
					}
					
					if(firstDriverStatus == null || firstDriverStatus.getDriverLogStartTime().isEqual(nextDayDateTime) != true) {
						
						DriverStatus syntheticDriverStatus = new DriverStatus();
						syntheticDriverStatus.setDriverLogType(lastDriverStatus.getDriverLogType());
						syntheticDriverStatus.setDriverLogStartTime(nextDayDateTime);
						ArrayList<DriverStatus> tempLogsList = new ArrayList<DriverStatus>();
						tempLogsList.add(syntheticDriverStatus);
						if(tomDtStatusList != null && tomDtStatusList.size() > 0) {
							tempLogsList.addAll(tomDtStatusList);
						}
						// Because the next day now has an entry, the following pass carries the
						// same type on: with logs only on day 1 and the end at day 4, days 2, 3
						// and 4 each get one.
						driverLogCache.put(nextDayDateTime, tempLogsList);
					}
				} 
			} 
			searchDateTime = searchDateTime.plusDays(1);
		}
		return driverLogCache;
	}
	
	/**
	 * Turns a millisecond offset into SQLite datetime() modifiers. For +5:30 (19,800,000 ms) it
	 * gets 19,800 s, 330 min, hr 5 and remainder 30, giving "+05 hours" and "+30 minutes". For
	 * -5:00 it gives "-05 hours" and "-00 minutes".
	 */
	@SuppressLint("NewApi")
	private String[] getHourMinFromOffset(long offsetMs) {
		String[] hourMinute = new String[2];
		String hour;
		long millis = offsetMs;
		millis = millis / 1000;
		long minutes = TimeUnit.SECONDS.toMinutes(millis);
		long hr = minutes / 60;
		long remainder = minutes % 60;
		long minute = Math.abs(remainder);
		if(hr > 0 && hr < 10) {
			hour = "+0" + String.valueOf(hr);
		} else if(hr >= 10) {
			hour = "+" + String.valueOf(hr);
		} else if(hr < 0 && hr > -10) {
			String h = String.valueOf(hr);
			h = h.substring(1);
			hour = "-0" + h;
		} else {
			hour = String.valueOf(hr);
		}
		
		hour = hour + " hours";
		
		String min = String.valueOf(minute);
		if(minute < 10)
			min = "0" + remainder;
		
		if(hour.startsWith("+")) {
			min = "+" + min + " minutes";
		} else {
			min = "-" + min + " minutes";
		}
		hourMinute[0] = hour;
		hourMinute[1] = min;
		return hourMinute;
	}
}
