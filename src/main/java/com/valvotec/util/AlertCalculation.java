/*
 * Computes per-day hours-of-service totals, colour flags and alert records for one calendar month
 * of a driver's duty-status logs under the loaded ruleset. _calculateTotalsForCacheForCMC walks
 * each day from a look-back start through today or the month's end. For each day it reads the
 * entries from the DriverLogsCache, finds cycle resets with filterLogsAfterReset or
 * isCanadaOilFieldMainReset, runs totalAfterDailyResetForRuleset for the daily reset and daily
 * limits, and keeps rolling day windows for the cycle checks. The reset filters share one pattern:
 * consecutive rest-type entries are merged into stretches, and the entries after a qualifying
 * stretch are returned. Alerts enter the shared alerts list only while generateAlertOnCheck is on;
 * the daily pass, the monthly loop and the 30-minute probes switch it. Deferral, main-reset,
 * sleeper-split and extension-counter fields carry state from one day to the next, so days are
 * processed in ascending order and a ruleset must be set first.
 */
package com.valvotec.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Run state lives in fields rather than locals, so two calculations interleaved on one instance
 * would share lastMainReset, the deferral data and the alert list.
 */
public class AlertCalculation {
	
	/**
	 * When true, breakRuleAlertForLogs skips the Alberta break-rule pairs, so a ruleset that
	 * defines only those pairs yields no break notification.
	 */
	private boolean defaultSliderValue = false;
	/**
	 * Alert records built during a run. _calculateTotalsForCacheForCMC clears this list at its
	 * start, and getAlertsForDateCMC hands out the same list object, so a caller holding it sees
	 * it emptied by the next run.
	 */
	protected ArrayList<Alert> alerts;
	protected String timeZone;
	protected int daysBack;
	protected String ownerUUID;
	protected RulesetInfo rulesetInfo;
	protected Hashtable<DateTime,Double> hoursWorkedSinceDayCache;
	protected Hashtable<DateTime,Double> hoursDrivenSinceDayCache;
	/**
	 * Source of day logs, last-log dates and the current status. releaseDriverLogCache nulls it,
	 * after which the monthly calculation and the daily pass cannot fetch logs.
	 */
	private DriverLogsCache driverLogCache;
	protected ArrayList<DateTime> resetDates;
	protected ArrayList<DateTime> offDutyResetDates;
	protected boolean calculationsPerformedSinceLastRebuild = false;
	/**
	 * Set by setRuleset from the ruleset's larger day rule and zeroed by releaseCalculationCache.
	 */
	protected int daysAddedForRuleset = 0;
	/**
	 * Compared against the day being handled when the daily pass picks its filter. checkTwoDates
	 * returns false while this is null, and releaseCalculationCache sets it back to null.
	 */
	protected DateTime startDate = null;
	/**
	 * Seconds of off-duty time for a deferral stretch, keyed by the stretch's start time.
	 * calculateDeferralForCMC replaces the whole table each time it finds a stretch, so it holds
	 * the last one found. The day-2 requirement reads it through deferralDay1.
	 */
	protected Hashtable<DateTime, Double> deferralDay;
	/**
	 * First and second day of an open deferral. The daily pass and
	 * dateOfFirstDutyStatusAfterResetForDay set both when a deferral starts on the day they
	 * handle. A reported deferral failure clears deferralDay2, and
	 * dateOfFirstDutyStatusAfterResetForDay clears both.
	 */
	protected DateTime deferralDay1 = null;
	protected DateTime deferralDay2 = null;
	/**
	 * Gate for adding Alert objects. The check methods still return their over or under result
	 * while it is false. The warning probes turn it off while they call the rule checks with
	 * padded totals, then restore the saved value.
	 */
	protected boolean generateAlertOnCheck = true;
	/**
	 * Day of the latest cycle reset found in the current run; it is cleared at the start of each
	 * run. The weekly limit checks measure from it, and the 16-hour extension window starts at it.
	 */
	protected DateTime lastMainReset = null;
	/**
	 * Uses of the 16-hour on-duty extension since the last cycle reset; it is set back to 0 when a
	 * cycle reset is found.
	 */
	protected int counter = 0;
	/**
	 * Previous main reset given to the constructor. It decides where the monthly look-back begins.
	 * For rulesets with a mandatory main reset period, the filters replace it with the start of
	 * each reset they accept.
	 */
	protected DateTime previousMainReset = null;
	/**
	 * Times parsed from the ruleset's main reset period strings. Only their hour and minute are
	 * compared in checkMainResetPeriodForLog.
	 */
	protected DateTime periodStartDate = null;
	protected DateTime periodEndDate = null;
	protected DateTime lastMainResetEnd = null;
	/**
	 * End times of sleeper berth split segments recorded by
	 * filterLogsAfterSleeperBerthSplittingReset. isSetContainDate finds the one on a given day, so
	 * later checks count only the logs after it. The set is created on first use and kept across
	 * days until releaseCalculationCache.
	 */
	private Set<DateTime> sbSegments = null;
	
	/**
	 * Constructor used for the monthly calculation. It leaves resetDates, offDutyResetDates and
	 * the work-hour tables null, and starts with an empty alert list and generateAlertOnCheck
	 * true. previousMainReset may be null; the look-back then comes from the cache's last log
	 * date.
	 */
	public AlertCalculation(DriverLogsCache cache, RulesetInfo ruleset,String timeZone,DateTime previousMainReset,boolean defaultSliderValue) {
		driverLogCache = cache;
		rulesetInfo = ruleset;
		this.timeZone = timeZone;
		this.previousMainReset = previousMainReset;
		this.alerts =  new ArrayList<Alert>();
		this.defaultSliderValue = defaultSliderValue;
	}
	
	/**
	 * Builds an instance with UTC as the zone and with no log cache and no ruleset. setRuleset
	 * must run before any calculation that reads rulesetInfo.
	 */
	protected AlertCalculation(String uuid) {
		ownerUUID = uuid;
		timeZone = DateTimeZone.UTC.getID(); 
		daysBack = 0;
		rulesetInfo = null;
		hoursWorkedSinceDayCache = null;
		hoursDrivenSinceDayCache = null;
		resetDates = new ArrayList<DateTime>();
		offDutyResetDates = new ArrayList<DateTime>();
		driverLogCache = null;
		alerts =  new ArrayList<Alert>();
	}
	
	/**
	 * Runs the protected constructor, then replaces its UTC zone with timezoneid. Date-building
	 * code throughout the class passes this value to DateTimeZone.forID, which throws on an
	 * unknown ID.
	 */
	public AlertCalculation(String uuid, String dbfile, String timezoneid) {
		this(uuid);
		timeZone = timezoneid;
	}
	
	/**
	 * Loads the ruleset for the given regulation and jurisdiction, or throws
	 * RulesetNotFoundException and leaves the current one in place. daysAddedForRuleset takes the
	 * solo larger day rule.
	 */
	public void setRuleset(String regulationId, String jurisdictionId) throws RulesetNotFoundException {
		rulesetInfo = new RulesetInfo(regulationId,jurisdictionId);
		daysAddedForRuleset = rulesetInfo.getLargerDayRule(RulesetInfo.DRIVING_OPTION.SOLO);
	}
	
	/**
	 * Trims both IDs, which must be non-null, and ignores a missing ruleset. The method returns an
	 * empty string in both cases, so the caller cannot tell whether the ruleset changed.
	 */
	public String setAndReturnRulesetAsJSONString(String regulationId, String jurisdictionId) {
		try {
			setRuleset(regulationId.trim(), jurisdictionId.trim());
		}
		catch (RulesetNotFoundException e) {
			// could not find ruleset
		}
		return "";
	}
	
	/**
	 * Computes the per-day results for one calendar month. The map is keyed by each day's midnight
	 * in timeZone, from the first look-back day through today or the month's last day, whichever
	 * is earlier, so look-back days before the 1st are included. Each value holds totals in
	 * seconds, a colours Hashtable and eligibleTomorrow.
	 */
	public HashMap<DateTime, Hashtable<Object, Object>> _calculateTotalsForCacheForCMC(int month,int Year,boolean isCanadaCelendar){
		// Debug output to standard out only; it does not affect the results.
		System.out.println("PreviousMainReset Date >>>>"+this.previousMainReset);
		if(previousMainReset!=null)
		System.out.println("Month >>>>"+month+"<<< PreviousMainReset Month >>>>"+this.previousMainReset.getMonthOfYear());
		// Drops alerts from a previous run. releaseCalculationCache leaves the field null, so in
		// that case a fresh list is created instead.
		if(alerts!=null){
			alerts.clear();
		}
		else{
			alerts = new ArrayList<Alert>();
		}
		// Reset detection below sets this again. Clearing it keeps a reset found in an earlier run
		// from starting this month's weekly window.
		lastMainReset = null;
		DateTime currentDate = new DateTime(DateTimeZone.forID(timeZone));
		// Midnight of today in the driver's zone, so day comparisons ignore the time of day.
		DateTime today = new DateTime(currentDate.getYear(),currentDate.getMonthOfYear(),currentDate.getDayOfMonth(),0,0,0,0,DateTimeZone.forID(timeZone));
		DateTime startCalcDate = new DateTime(Year,month,1,0,0,0,0,DateTimeZone.forID(timeZone));
		// Midnight of the month's last day; dayOfMonth().getMaximumValue() gives 30 for a 30-day
		// month.
		DateTime endCalcDate = new DateTime(Year,month,startCalcDate.dayOfMonth().getMaximumValue(),0,0,0,0,DateTimeZone.forID(timeZone));
	    // For a past month, today moves back to the month's last day, so both day loops stop there
	    // instead of running into later months.
	    if (today.isBefore(endCalcDate) == false) {
	    	today = endCalcDate;
	    }
	    // A month that starts after today has no days to total yet.
	    if (today.isBefore(startCalcDate)) {
	    	return new HashMap<DateTime, Hashtable<Object,Object>>();
	    }
		// Ruleset limits used below. driveHourLimit and hourLimit serve as day counts that cap the
		// sizes of the two rolling day lists. reset and maxShift are in hours and are turned into
		// seconds where they are used.
		int driveHourLimit;
		int hourLimit;
		double reset;
		double maxShift;
		boolean isOffdutyOnly;
		if (rulesetInfo != null) {
			driveHourLimit = rulesetInfo.getLargerDayRule(RulesetInfo.DRIVING_OPTION.SOLO);
			hourLimit = rulesetInfo.getSmallerDayRule(RulesetInfo.DRIVING_OPTION.SOLO);
			reset = rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO);
			// Cycle hour limit
			maxShift = rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO);
			// Passenger or operational rulesets get false here, which changes how the shorter
			// window is summed below.
			isOffdutyOnly = ! rulesetInfo.isPassengerOrOperational();
		}
		else {
			// Without a ruleset the limits fall to 0. Later steps still read rulesetInfo directly,
			// so callers set one before calculating.
			driveHourLimit = 0;
			hourLimit = 0;
			maxShift = 0;
			isOffdutyOnly = true;
			reset = 0;
		}
		// && binds tighter than ||, so the test reads (ruleset choice set and day rule 1 is 7) or
		// (day rule 1 is 23 on a Canadian oil-field ruleset). In either case both windows grow by
		// one day; for example, limits of 7 and 2 become 8 and 3.
		if(rulesetInfo.getRulesetChoice()!=null && 7==rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO)||(rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO)==23 && rulesetInfo.isCanadianOilFieldRuleset()))
		{
			driveHourLimit=driveHourLimit+1;
			hourLimit=hourLimit+1;
		}
		HashMap<DateTime, Hashtable<Object,Object>> dailyCalculationResults  = new HashMap<DateTime, Hashtable<Object,Object>>();
		// The look-back starts at midnight of the previous main reset's day when one is known.
		DateTime earliestLogDateTime = null;
		if (previousMainReset != null) { 
			earliestLogDateTime = new DateTime(previousMainReset.getYear(),previousMainReset.getMonthOfYear(),previousMainReset.getDayOfMonth(),0,0,0,0,DateTimeZone.forID(timeZone));
		}
		int daysToLookBack = 0;
		// Counts the whole days from that midnight to the month's first day. Example: a reset day
		// six days before the 1st gives 518400 seconds, and 518400 / 86400 = 6, so six earlier
		// days are read. A reset on or after the 1st falls to the final else and uses
		// driveHourLimit.
		if (previousMainReset != null && earliestLogDateTime.isBefore(startCalcDate)) {
			long differenceInSeconds = (startCalcDate.getMillis() - earliestLogDateTime.getMillis()) / 1000;
			daysToLookBack = (int)differenceInSeconds / (24 * 60 * 60);
		}
		else if (previousMainReset == null){ 
	    	// Without a previous reset, the date the cache's getLastLogDate returns decides the
	    	// look-back in the same way. An empty answer, or a date inside the month, falls back
	    	// to driveHourLimit days.
	    	String earliestLogDate = driverLogCache.getLastLogDate(today);
		    	if (earliestLogDate.equals("") != true) {
		    		// The string is parsed as an instant in timeZone and then cut to that day's
		    		// midnight.
		    		DateTime dateTime = new DateTime (earliestLogDate,DateTimeZone.forID(timeZone));
		    		earliestLogDateTime = new DateTime (dateTime.getYear(),dateTime.getMonthOfYear(),dateTime.getDayOfMonth(),0,0,0,0,DateTimeZone.forID(timeZone));
		    		if (earliestLogDateTime.isBefore(startCalcDate)) {
		    		long differenceInSeconds = (startCalcDate.getMillis() - earliestLogDateTime.getMillis()) / 1000;
					daysToLookBack = (int)differenceInSeconds / (24 * 60 * 60);
		    		}
		    		else {
		    			daysToLookBack = driveHourLimit;
		    		}
		    	}
		    	else {
		    		daysToLookBack = driveHourLimit;
		    	}
		    }
		    else {
		    	daysToLookBack = driveHourLimit;
		    }
	    
		ArrayList<DateTime> logDates = new ArrayList<DateTime>();
		// Builds the list of days from -daysToLookBack through today, inclusive. The end test
		// compares calendar days; today is not before the month's first day here.
		int k = - daysToLookBack;
		// Example: a look-back of 3 with today on the 5th gives k = -3..4, eight days: the last
		// three of the previous month and the 1st to the 5th.
		boolean flag = true;
		while (flag) {
			DateTime periodDate = null;
			if (k  < 0) {
				 // Both branches count from startCalcDate, so each entry is a midnight in timeZone
				 // that equals the dates the main loop rebuilds the same way.
				 periodDate= startCalcDate.minusDays(-k);
			}
			 else {
				 periodDate = startCalcDate.plusDays(k);
			    }
			
			logDates.add(periodDate);
			if (checkTwoDates(periodDate, today) == true) {
				flag = false;
			}
			k++;
		}
		
		// Logs per day, keyed by the same midnights.
		Hashtable<DateTime,ArrayList<DriverStatus>> logsForDay = new Hashtable<DateTime,ArrayList<DriverStatus>>();
		for (int j = 0; j < logDates.size(); j++) {
			ArrayList<DriverStatus> logs;
				 // When a previous main reset is known, the first day gets an empty list instead
				 // of its logs. That first day is the reset's own day when the reset falls before
				 // the month.
				 if (previousMainReset != null && j == 0) {
					logs = new ArrayList<DriverStatus>();
				}
				else {
				    // The final false argument goes to the cache as is; the daily pass calls the
				    // same method with true.
				    logs = driverLogCache.getLogsForDayForCMC(logDates.get(j).getYear(),logDates.get(j).getMonthOfYear(),logDates.get(j).getDayOfMonth(),false);
				}
			logsForDay.put(logDates.get(j), logs);
		}
		
			// The main loop reads days from the map this call returns for the range from the first
			// look-back day to today, not from logsForDay directly.
			Hashtable<DateTime,ArrayList<DriverStatus>>	 mailedLogsForDay = driverLogCache.getLogsForDayForCMCSame(logsForDay,logDates.get(0), today);
		
		// logs of the day before the previous day and of the previous day
		ArrayList<DriverStatus> lastLogs = new ArrayList<DriverStatus>();
		ArrayList<DriverStatus> lastTempLogs = new ArrayList<DriverStatus>();
		// Per-day on-duty plus driving seconds for the long (driveHourLimit) and short (hourLimit)
		// rolling windows. Both are emptied when a cycle reset is found.
		ArrayList<Double> totalOnDutySinceDayForTwoDays = new ArrayList<Double>();
		ArrayList<Double> totalOnDutySinceDayForSevenDays = new ArrayList<Double>();
		// Wall-clock now. It limits warnings to the current day and keeps mandatory reset times
		// that are still in the future from being inserted.
		DateTime currentDateTime = new DateTime(DateTimeZone.forID(timeZone));
		// Maximum on-duty seconds before becoming ineligible
		double totalOnDutyForDayEligibilityMaximum  = maxShift * 60 * 60;
		// Cycle seconds left. It starts at the full maxShift, drops by each day's total, and is
		// zeroed when the weekly limit is exceeded. Example: maxShift 70 gives 252000 s, and after
		// three 10-hour days of 36000 s each, 144000 s remain.
		double eligibleTime = totalOnDutyForDayEligibilityMaximum;
		DateTime resetEngineStartTimestamp = null;
		// Second pass over the same day range as logDates. Each date is rebuilt the same way, so
		// the map lookup finds equal keys.
		int i =-daysToLookBack;
		boolean flag2 = true;
		while (flag2) {
			DateTime date = null;
			if (i < 0) {
				 date = startCalcDate.minusDays(- i);
			}
			 else {
				 date = startCalcDate.plusDays(i);
			    }
			if (checkTwoDates(date, today) == true) {
				flag2 = false;
			}
			// Null for a day the returned map lacks; sumLogs and the daily pass treat null as no
			// logs.
			ArrayList<DriverStatus> logs = mailedLogsForDay.get(date);	
			
				// With a mandatory main reset period, the moment that period ends after the
				// previous reset is inserted as a synthetic entry on the day it falls, if it has
				// already passed, so durations split at that time.
				if (rulesetInfo.getMandatoryMainResetPeriod() > 0  && previousMainReset!=null && logs != null)
				{
					DateTime resettime=previousMainReset.plusHours((int) rulesetInfo.getMandatoryMainResetPeriod());
					if (checkTwoDates(resettime, date) == true && resettime.isBefore(currentDateTime)) {
						logs=insertFakeEntryAtNextMainReset(resettime,logs);
					}
				}	
			
			// Per-day flags: hasBeenReset marks a cycle reset found in the window ending today,
			// and isOilFieldMainReset marks the oil-field variant.
			double totalOnDutyForDay = 0;
			ArrayList<DriverStatus> logsAfterReset = new ArrayList<DriverStatus>();
			boolean hasBeenReset = false;
			boolean isOilFieldMainReset = false;
			// Reset detection needs earlier days. From the second day on, the day before
			// yesterday, yesterday and today are joined in time order; on the first day
			// lastTempLogs is empty and only the day's own total is taken. lastLogs is null on the
			// day after a reset, so that day joins only yesterday and today.
			if (lastTempLogs.size() > 0) {
				ArrayList<DriverStatus> combinedLogs = new ArrayList<DriverStatus>();
				if (lastLogs != null) {
					combinedLogs.addAll(lastLogs);
				}
				combinedLogs.addAll(lastTempLogs);
				if (logs != null) {
					combinedLogs.addAll(logs);
				}
				ArrayList<ArrayList<DriverStatus>> filtered = null;
				//this code applies to Canada oil field rulesets
				if (rulesetInfo.getNewOilFieldMainReset() > 0) {
					int totalDaysToCheck = - rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO);
					boolean check = true;
					while (check) {
						DateTime dateToAddLogs;
						if (totalDaysToCheck  < 0) {
							dateToAddLogs = date.minusDays(-totalDaysToCheck);
						}
						else {
							dateToAddLogs = date.plusDays(totalDaysToCheck);
						}

						ArrayList<DriverStatus> logsForDay2 = mailedLogsForDay.get(dateToAddLogs);
						
						// A day without logs becomes one synthetic Off Duty entry at its midnight,
						// so it counts as off duty from that midnight until the next entry.
						if (logsForDay2 == null || logsForDay2.size() == 0) {
							    DriverStatus newDriverStatus = createFakeDutyStatusForLog("Off Duty",dateToAddLogs);
								logsAfterReset.add(newDriverStatus);
						}
						else {
							logsAfterReset.addAll(logsForDay2);
						}
						if (checkTwoDates(dateToAddLogs, date) == true) {
							check = false;
						}
						totalDaysToCheck++;
					}
					if (logsAfterReset.size() > 0) {
						// Recorded once per run, from the first entry of the first window.
						// canadaOilFieldMainResetAlertOnDay measures its deadline from here when
						// no main reset has been found.
						if (resetEngineStartTimestamp == null) {
							resetEngineStartTimestamp = logsAfterReset.get(0).getDriverLogStartTime();
						}
					}

					// Converts the reset hours to seconds. The check needs three reset-length
					// segments; see isCanadaOilFieldMainReset.
					isOilFieldMainReset = isCanadaOilFieldMainReset(logsAfterReset,rulesetInfo.getNewOilFieldMainReset() * 60 * 60);
					if (isOilFieldMainReset == true) {
						// Record main reset date
						lastMainReset = date;
					}
				}
				else {
					// Other rulesets look for one off-duty stretch of the reset length. With
					// returnLogResults false, the result is a one-group list of the entries after
					// the first such stretch, or null when none qualifies.
					filtered = filterLogsAfterReset(combinedLogs, reset * 60 * 60,false,date);
				}
			
				// filtered stays null on the oil-field path, so only the plain reset path clears
				// the windows here; a reset rule of 0 disables it.
				if (filtered != null && reset != 0 && filtered.get(0) != null) {
					// Record main reset date
					lastMainReset = date;
					// A cycle reset starts a fresh cycle: the extension counter, both rolling
					// windows, the previous-day logs and eligibility all start over.
					counter = 0;
					totalOnDutySinceDayForTwoDays = new ArrayList<Double>();
					totalOnDutySinceDayForSevenDays = new ArrayList<Double>();
					lastLogs = null;
					lastTempLogs = null;
					eligibleTime = totalOnDutyForDayEligibilityMaximum;
					hasBeenReset = true;
				}
				// The day's own on-duty plus driving seconds, whether or not a reset was found.
				totalOnDutyForDay = totalDrivingAndOndutytimeForLogAfterReset(logs);
			}
			else {
				totalOnDutyForDay = totalDrivingAndOndutytimeForLogAfterReset(logs);
			}

			// Daily-reset pass over yesterday's and today's logs. It also records daily alerts and
			// toggles generateAlertOnCheck, leaving it off. startCalcDate goes in as todayNum, so
			// inside the pass alerts are re-enabled only for days from the 1st on.
			Hashtable<String, String> data = totalAfterDailyResetForRuleset(logs,lastTempLogs,date,startCalcDate,true);
		
			// Drops the oldest day before today is added, so the window sum covers driveHourLimit
			// days. Example: with 7 the list is full after seven days; on the eighth its first
			// entry is removed, and six stored days plus today are summed.
			if (totalOnDutySinceDayForSevenDays != null
					&& driveHourLimit != 0
					&& totalOnDutySinceDayForSevenDays.size() == driveHourLimit) {
				totalOnDutySinceDayForSevenDays.remove(0);
			}
			// Same trimming for the short window. This list grows only once i reaches -hourLimit.
			if (totalOnDutySinceDayForTwoDays != null
					&& totalOnDutySinceDayForTwoDays.size() == hourLimit) {
				totalOnDutySinceDayForTwoDays.remove(0);
			}
			// Day totals are stored as strings of seconds, except the two HOSViolate values and
			// eligibleTomorrow, which are stored as Double objects, so readers must cast by key.
			Hashtable<Object,Object> dayData = new Hashtable<Object,Object>();
			dayData.put("totalOnDutyForDay", Double.toString(totalOnDutyForDay));
			dayData.put("totalDrivingForDaySinceReset", data.get("totalDrivingSinceLastReset"));
			dayData.put("totalOnDutyForDaySinceReset", data.get("totalOnDutySinceLastReset"));
			// Raw sums of the day's own Driving and On Duty entries, independent of any reset.
			dayData.put("totalDrivingForHOSViolate", sumLogs(logs,"Driving"));
			dayData.put("totalOnDutyForForHOSViolate", sumLogs(logs,"On Duty"));

			if (data.containsKey("resetEndDate")) {
				dayData.put("resetEndDate",data.get("resetEndDate"));
			}
			// On a reset day both windows hold only today. Passenger or operational rulesets
			// report 0 for the short window, because they add only 0 to it below.
			if (hasBeenReset == true) {
				if (isOffdutyOnly == true) {
					dayData
							.put("totalOnDutyLastNumDays", Double
									.toString(totalOnDutyForDay));
					dayData.put("totalOnDutyLastNumMinusDays", Double
							.toString(totalOnDutyForDay));
				}
				else {
					dayData
							.put("totalOnDutyLastNumDays", Double
									.toString(totalOnDutyForDay));
					dayData.put("totalOnDutyLastNumMinusDays", Double
							.toString(0.0));
				}
			} else {
				// Long window: stored days plus today.
				dayData.put("totalOnDutyLastNumDays", Double
						.toString(addTime(totalOnDutySinceDayForSevenDays,
								totalOnDutyForDay)));

				// The short window is reported only for days from -hourLimit on; earlier look-back
				// days report 0.
				if (i >= -hourLimit) {
					// For passenger or operational rulesets, every stored short-window entry is 0
					// and the extra is 0, so this total is 0.
					if (isOffdutyOnly == false) {
						dayData.put("totalOnDutyLastNumMinusDays", Double
								.toString(addTime(totalOnDutySinceDayForTwoDays,
										0)));
					} else {
						dayData
								.put("totalOnDutyLastNumMinusDays", Double
										.toString(addTime(
												totalOnDutySinceDayForTwoDays,
												totalOnDutyForDay)));
					}
				} else {
					dayData.put("totalOnDutyLastNumMinusDays", Double
							.toString(0.0));
				}
			}
			// Today joins the long window after its sum was taken, so tomorrow's sum includes it.
			totalOnDutySinceDayForSevenDays.add(totalOnDutyForDay);
			// The short window gets 0 instead of today's total for passenger or operational
			// rulesets, matching the sum above.
			if (i >= -hourLimit) {
				if (isOffdutyOnly == false) {
					totalOnDutySinceDayForTwoDays.add((double) 0);
				} else {
					totalOnDutySinceDayForTwoDays.add(totalOnDutyForDay);
				}
			}

			// Alerts are only produced for days of the requested month
			if (startCalcDate.isBefore(date) || checkTwoDates(startCalcDate, date)) {
				// Turning the flag on undoes the off state the daily pass left, so the cycle
				// checks below add alerts for this day.
				generateAlertsOnCheck(true);
			}
			// key 2 checks the short-window total when day rule 1 equals hourLimit; otherwise key
			// 1 checks the long window.
			int key = 0;
			if (rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) == hourLimit) {
				key = 2;
			} else {
				key = 1;
			}
			boolean overMax = false;
			// The oil-field over-maximum check runs only when this day did not complete an
			// oil-field main reset.
			if (rulesetInfo.getNewOilFieldMainReset() > 0 && isOilFieldMainReset == false) {
				overMax = canadaOilFieldMainResetAlertOnDay(date,resetEngineStartTimestamp);
			}
			boolean overDriveLimit;
			boolean overDriveWarning;
			boolean overWeekLimit;
			boolean overWeekWarning;
			switch (key) {
			case 1:
					// Cycle-hour check on the long-window total, which the map holds as a string
					// of seconds.
					overDriveLimit = isOverHourRuleOnDay(date,Double
							.parseDouble((String) dayData
									.get("totalOnDutyLastNumDays")));

					// Only remind for the current day
					if (overDriveLimit == false && checkTwoDates(date,currentDateTime)) {
						overDriveWarning = isOverHourWarningOnDay(date,Double
								.parseDouble((String) dayData
										.get("totalOnDutyLastNumDays")));
					} else {
						overDriveWarning = false;
					}

					// The weekly limit and its warning need a cycle reset in this run; without one
					// both stay false.
					if (lastMainReset!=null) {
						overWeekLimit = isOverMaximumHourRuleOnDay(date,lastMainReset);
						if (overWeekLimit == false && checkTwoDates(date,currentDateTime)) {
							overWeekWarning = isOverMaximumHourWarningOnDay(date,lastMainReset);
						} else {
							overWeekWarning = false;
						}
					} else {
						overWeekLimit = false;
						overWeekWarning = false;
					}
					// Exceeding the weekly limit leaves no eligible time. Otherwise today's total
					// is subtracted from the running eligibility.
					if (overWeekLimit) {
						eligibleTime = 0;
						break;
					}
					eligibleTime -= totalOnDutyForDay;
					break;

				case 2:
					// Same checks as case 1, on the short-window total.
					overDriveLimit = isOverHourRuleOnDay(date,Double
							.parseDouble((String) dayData
									.get("totalOnDutyLastNumMinusDays")));
					// Only remind for the current day
					if (overDriveLimit == false && checkTwoDates(date,currentDateTime)) {
						overDriveWarning = isOverHourWarningOnDay(date,Double
								.parseDouble((String) dayData
										.get("totalOnDutyLastNumMinusDays")));
					} else {
						overDriveWarning = false;
					}
					if (lastMainReset!=null) {
						overWeekLimit = isOverMaximumHourRuleOnDay(date,lastMainReset);
						if (overWeekLimit == false && checkTwoDates(date, currentDateTime)) {
							overWeekWarning = isOverMaximumHourWarningOnDay(date,lastMainReset);
						} else {
							overWeekWarning = false;
						}
					} else {
						overWeekLimit = false;
						overWeekWarning = false;
					}
					if (overWeekLimit) {
						eligibleTime = 0;
						break;
					}
					eligibleTime -= totalOnDutyForDay;
					break;
				default:
					overDriveWarning = false;
					overWeekLimit = false;
					overWeekWarning = false;
					overDriveLimit = false;
					break;
			}// END SWITCH
			// Colour checks for the day-rule window. When day rule 1 plus one equals
			// driveHourLimit, the long-window total is tested against the cycle hours; when it
			// equals hourLimit, the short one is. Example: day rule 1 of 6 with driveHourLimit 7
			// tests the long window.
			int key2 = rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1;
			boolean testColor = false;
			boolean testColor2 = false;

			if (key2 == driveHourLimit) {
				testColor = isOverHourRuleInDayRuleOnDay(date,Double.parseDouble((String)
						dayData.get("totalOnDutyLastNumDays")));
				testColor2 = false;
			} else if (rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1 == hourLimit) {
				testColor2 = isOverHourRuleInDayRuleOnDay(date,Double.parseDouble((String)
						dayData.get("totalOnDutyLastNumMinusDays")));
				testColor = false;
			}else
			{
				testColor = false;
				testColor2 = false;
			}
			// For oil-field rulesets without a main reset on this day, eligibility is recomputed
			// from the whole window's on-duty and driving time instead of the running subtraction.
			// A negative result marks the day over maximum when isDefaultProduceAlert is true, and
			// is clamped to 0.
			if (rulesetInfo.getNewOilFieldMainReset() > 0 && isOilFieldMainReset == false ) {
				eligibleTime = totalOnDutyForDayEligibilityMaximum - totalDrivingAndOndutytimeForLogAfterReset(logsAfterReset);
				if (eligibleTime < 0) {
					if (rulesetInfo.isDefaultProduceAlert() == true) {
						overMax = true; 
					}
					eligibleTime = 0;
				}
			}

			// Store results
			Hashtable<String,String> top = new Hashtable<String,String>();
			// Red marks a day-rule overrun for the matching window, Black otherwise.
			if (testColor == true) {
				top.put("testColorForNumDays", "Red");
			} 
			else {
				top.put("testColorForNumDays", "Black");
			}
			if (testColor2 == true) {
				top.put("testColorForNumMinusDays", "Red");
			} 
			else {
				top.put("testColorForNumMinusDays", "Black");
			}

			// Eligibility text colour: Red for an exceeded limit, negative eligibility or
			// over-maximum, Orange for a warning alone, Black when neither.
			if (overDriveLimit == false && !(eligibleTime < 0) && overWeekLimit == false && overMax == false) {
				if (overDriveWarning == false && overWeekWarning == false) {
					top.put("elegibleTextColorForDay", "Black");
				} 
				else {
					top.put("elegibleTextColorForDay", "Orange");
				}
			} 
			else {
				top.put("elegibleTextColorForDay", "Red");
					// A limit breach also turns the daily total colour Red, overriding what the
					// daily pass chose.
					data.put("dailyTotalTextColorForDay","Red");
			}
			top.put("totalOnDutyTextColorForDay", data.get("dailyTotalTextColorForDay"));
			dayData.put("colors", top);
		
			// Remaining cycle seconds for the next day, clamped so it is not negative.
			dayData.put("eligibleTomorrow", ((eligibleTime < 0) ? 0.0
					: eligibleTime));
			dailyCalculationResults.put(date, dayData);
			
			// Shifts the day windows: yesterday's logs become the day before, and today's become
			// yesterday. New lists are filled, so the stored lists are not the map's. After a
			// reset lastTempLogs is null here, so lastLogs stays null for the next day.
			if (lastTempLogs != null) {
				lastLogs = new ArrayList<DriverStatus>();
				lastLogs.addAll(lastTempLogs);
			}
			
			if (logs == null) {
				lastTempLogs = new ArrayList<DriverStatus>();
			}
			else {
				lastTempLogs = new ArrayList<DriverStatus>();
				lastTempLogs.addAll(logs);
			}
			i++;
		}
		return dailyCalculationResults;
	}


	/**
	 * Same-calendar-day test on each value's own year, month and day fields, so instants in
	 * different zones are compared by their local dates. A null argument gives false, which
	 * callers rely on for unset deferral and start dates.
	 */
	public boolean checkTwoDates(DateTime date1,DateTime date2) {
		boolean result = false;
		if (date1 == null || date2 == null) {
			return false; 
		}
		if (date1.getYear() == date2.getYear() 
		&& date1.getMonthOfYear() == date2.getMonthOfYear() && date1.getDayOfMonth() == date2.getDayOfMonth()) {
			result = true;
		}
		return result;
		
	}

	/**
	 * Returns a copy of logs with a synthetic entry at resetTime carrying the type in effect then,
	 * so durations split at the reset. Example: [On Duty 06:00, Off Duty 12:00] with a reset at
	 * 09:00 becomes [On Duty 06:00, On Duty 09:00, Off Duty 12:00]. When no entry after the first
	 * starts after resetTime, the synthetic entry is appended after the last one, with its type.
	 * An empty list yields an empty list.
	 */
	private ArrayList<DriverStatus> insertFakeEntryAtNextMainReset(DateTime resetTime, ArrayList<DriverStatus> logs){
		ArrayList<DriverStatus> logList = new ArrayList<DriverStatus>();
		DriverStatus firstLog=null;
		for( int i=0;i<logs.size();i++)
		{
			if(logs.get(i).getDriverLogStartTime().isAfter(resetTime) && firstLog==null && i>=1) {
				firstLog=createFakeDutyStatusForLog(logs.get(i-1).getDriverLogType(),resetTime);
				logList.add(firstLog);
				logList.add(logs.get(i));
			}
			else if((i+1)==logs.size() &&firstLog==null) {
				firstLog=createFakeDutyStatusForLog(logs.get(i).getDriverLogType(),resetTime);
				logList.add(logs.get(i));
				logList.add(firstLog);
			}else {
				logList.add(logs.get(i));
			}
		}
		return logList;
	}
	
	/**
	 * A DriverStatus with only a start time and a type set. It is used for inserted reset points
	 * and for empty days in the oil-field window.
	 */
	public DriverStatus createFakeDutyStatusForLog(String logType,DateTime logStartTime) {
		DriverStatus status = new DriverStatus();
		status.setDriverLogStartTime(logStartTime);
		status.setDriverLogType(logType);
		return status;
	}

	/**
	 * Over-maximum test for oil-field rulesets that produce alerts. When no main reset has been
	 * found in the run, the deadline is 23 days after the first entry of the run's first window.
	 * The day is over once the deadline is passed by the current time (for today) or by 23:59:59
	 * (for a past day). Exceptions are printed, and the flag keeps the value it had at that point.
	 */
	private boolean canadaOilFieldMainResetAlertOnDay(DateTime date,DateTime earliestLogTimeAfterPreviousReset) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts() == true) {
				DateTime nextDate = null;
				if (lastMainReset != null) {
					nextDate = lastMainReset;
				}
				else if (earliestLogTimeAfterPreviousReset != null) {
					nextDate = earliestLogTimeAfterPreviousReset.plusDays(23);
				}
				if (lastMainReset != null) {
					over = true;
					if (generateAlertOnCheck == true) {
						Alert alert = new Alert(
								"Over Maximum Days",
								"You have been On Duty/Driving more then 24 days without taking 3 days of 24hrs of OffDuty/Sleeper Berth.",
								date, "Alert");
						alerts.add(alert);
					}					
				}
				else if (nextDate != null) {
					//if not reset, check if we are going over past 
					DateTime dateToUse = null;
					if (checkTwoDates(date,new DateTime(DateTimeZone.forID(timeZone)))) {
						// if current date we want to use the actual timestamp, so we may extend out
						dateToUse = new DateTime(DateTimeZone.forID(timeZone));
					}
					else {
						dateToUse = getEndOfDate(date);
					}
					if (dateToUse != null && nextDate != null && dateToUse.isAfter(nextDate)) {
						over = true;
						if (generateAlertOnCheck == true) {
							Alert alert = new Alert(
							"Over Maximum Days",
							"You have been On Duty/Driving more then 24 days without taking 3 days of 24hrs of OffDuty/Sleeper Berth.",
							date, "Alert");
					alerts.add(alert);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return over;
	}
	
	/**
	 * Counts off-duty segments of hourLimit seconds across consecutive rest entries, carries the
	 * surplus over after each count, and returns true at the third. Example with a 24-hour limit:
	 * Off 30 h, Sleeper 30 h, Off 20 h, then On Duty gives 30 h (count 1, 6 h left), 6 + 30 = 36 h
	 * (count 2, 12 h left), 12 + 20 = 32 h (count 3), so true. The count carries across separate
	 * stretches in the list.
	 */
	protected boolean isCanadaOilFieldMainReset(
			ArrayList<DriverStatus> dutyStatuses, double hourLimit) {
		ArrayList<String> allowedReset = new ArrayList<String>();
		allowedReset.add("Rest");
		allowedReset.add("Off Duty");
		allowedReset.add("Sleeper Berth");
		allowedReset.add("Sleeper Berth - Passenger");
		allowedReset.add("Off Duty - Passenger");
		allowedReset.add("Waiting Time");
		
		int segmentCount = 0;

		for (int i = 0; i < dutyStatuses.size(); i++) {
			DriverStatus status = dutyStatuses.get(i);
			// if we found a valid segment, check how long it is
			if (allowedReset.contains(status.getDriverLogType())) {
				i++;
				DriverStatus nextStatus = null;
				if (i < dutyStatuses.size()) {
					nextStatus = dutyStatuses.get(i);
				}
				double durationInSeconds = durationInSecondsForLog(status,
						nextStatus);
				// every full reset length inside the off-duty stretch counts as one segment
				if ((durationInSeconds) >= (hourLimit)) {
					segmentCount++;
					durationInSeconds = durationInSeconds - hourLimit;
				}
				if (segmentCount >= 3) {
					return true;
				}
				String nextEntryType = "";
				if (nextStatus != null) {
					nextEntryType = nextStatus.getDriverLogType();
				}
				// Extends the stretch through the following rest entries. i advances here, so the
				// outer loop resumes after the stretch.
				while (allowedReset.contains(nextEntryType)) {
					i++;
					DriverStatus followingStatus;
					if (i < dutyStatuses.size()) {
						followingStatus = dutyStatuses.get(i);
					} else {
						followingStatus = null;
					}
					durationInSeconds += durationInSecondsForLog(nextStatus,
							followingStatus);
					if (durationInSeconds >= (hourLimit)) {
						segmentCount++;
						durationInSeconds = durationInSeconds - hourLimit;
					}
					if (segmentCount >= 3) {
						return true;
					}
					nextEntryType = followingStatus != null ? followingStatus.getDriverLogType() : "";
					nextStatus = followingStatus;
				}
			}
		}
		return false;
	}

	
	/**
	 * Seconds from status's start to nextStatus's start. For the last entry, the end is now when
	 * it started today, otherwise the following midnight. Example: a last entry at 22:00 on a past
	 * day lasts 7200 s. Month and year ends roll over to the 1st of the next month or of January.
	 * status must be non-null.
	 */
	public double durationInSecondsForLog(DriverStatus status,
			DriverStatus nextStatus) {
		DateTime startTime = null;
		DateTime endTime = null;
		if (status != null) {
			startTime = status.getDriverLogStartTime();
		}
		if (nextStatus != null) {
			endTime = nextStatus.getDriverLogStartTime();
		}
		if (endTime == null) {
			DateTime currentDateTime = new DateTime(DateTimeZone.forID(timeZone));
			
			if (checkTwoDates(currentDateTime, startTime) == true) {
				return (currentDateTime.getMillis() - startTime.getMillis()) / 1000.0;
			} 
			else {
				
			DateTime newStartTime = null;
			if (startTime.getDayOfMonth() ==startTime.dayOfMonth().getMaximumValue()) 
			{
				if (startTime.getMonthOfYear() ==12) 
				{
					newStartTime = new DateTime(startTime.getYear()+1,1,1,0,0,0,0,DateTimeZone.forID(timeZone));
				}
				else {
					newStartTime = new DateTime(startTime.getYear(),startTime.getMonthOfYear()+1,1,0,0,0,0,DateTimeZone.forID(timeZone));
				}
			}
			else {
				newStartTime = new DateTime(startTime.getYear(),startTime.getMonthOfYear(),startTime.getDayOfMonth()+1,0,0,0,0,DateTimeZone.forID(timeZone));
			}
				endTime = newStartTime;
			}
		}

		return (endTime.getMillis() - startTime.getMillis()) / 1000.0;
	}

	/**
	 * Finds off-duty stretches of DW_REGULATION_HOURS seconds, merging consecutive Rest, Off Duty,
	 * Sleeper Berth, passenger and Waiting Time entries. With returnLogResults false, the first
	 * qualifying stretch yields a one-group list of all entries after it; otherwise the result is
	 * null. With true, a group is collected after each stretch until a later rest run reaches the
	 * same length, and earlier groups whose derived end falls before date are dropped. For
	 * main-reset checks on rulesets with a main reset period, the stretch must also cover that
	 * period on two days.
	 */
	protected ArrayList<ArrayList<DriverStatus>> filterLogsAfterReset(
			ArrayList<DriverStatus> dutyStatuses, double DW_REGULATION_HOURS,
			boolean returnLogResults,DateTime date) {

		ArrayList<ArrayList<DriverStatus>> results = new ArrayList<ArrayList<DriverStatus>>();
		ArrayList<String> unPairedLogs = new ArrayList<String>();
		unPairedLogs.add("Rest");
		unPairedLogs.add("Off Duty");
		unPairedLogs.add("Sleeper Berth");
		unPairedLogs.add("Sleeper Berth - Passenger");
		unPairedLogs.add("Off Duty - Passenger");
		unPairedLogs.add("Waiting Time");

		// Number of days covering the main reset period; rulesets without such a period
		// start out with enough of them
		int mainResetPeriodCount = (rulesetInfo.getMainResetPeriod() != null
				&& DW_REGULATION_HOURS == rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60 * 60) ? 0 : 2;
		ArrayList<DriverStatus> validLogs = null;
		
		if (dutyStatuses != null) {
			// True when this call checks the cycle reset length rather than a daily one. Example:
			// a 10-hour daily check does not match a longer reset rule, so the period count starts
			// at 2 and the period test is skipped.
			boolean isMainResetDuration = DW_REGULATION_HOURS == (rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60 * 60);
			int previousUnpairedDutyType = 0;
			DateTime pairedDutyStart = null;
			int segmentCount = 0;
			DateTime resetStartTime = null;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				// if we found a valid segment, check how long it is
				if (unPairedLogs.contains(status.getDriverLogType())) {
					// Counts the rest entries in the current stretch, for the group-trimming
					// arithmetic; it is set back to 0 after each stretch.
					previousUnpairedDutyType++;
					int nextIndex = i + 1;
					DriverStatus nextStatus = null;
					if (nextIndex < dutyStatuses.size()) {
						nextStatus = dutyStatuses.get(nextIndex);
					}
					double durationInSeconds = durationInSecondsForLog(status,nextStatus);
					// With a mandatory main reset period, stretches that start before
					// previousMainReset plus that period are ignored. When no previous reset is
					// known, the field is seeded with the first entry's start minus 34 hours, and
					// that seed persists.
					if(isMainResetDuration && rulesetInfo.getMandatoryMainResetPeriod()>0 ){
							if(previousMainReset == null) {
								previousMainReset = dutyStatuses.get(0).getDriverLogStartTime().minusHours(34);
							}
							resetStartTime=status.getDriverLogStartTime();
							if (resetStartTime.isBefore(previousMainReset.plusHours((int)rulesetInfo.getMandatoryMainResetPeriod()))) {
								// continue also skips the extension loop, so the next rest entry
								// of the same run is examined as a stretch of its own.
								continue;                           
							}
					}
					
					//Checks for jurisdiction which have a mandatory main reset period in a set period.
					if (rulesetInfo.getMainResetPeriod() != null
					&& isMainResetDuration
					&& rulesetInfo.getMainResetPeriod().length > 0) {
						// Pairs the run's start with its end to count the days on which the
						// off-duty time covers the main reset period window.
						if (pairedDutyStart == null) {
							pairedDutyStart = status.getDriverLogStartTime();
						}
				        String nextDuty = "";
				        if (nextStatus != null) {
				              nextDuty = nextStatus.getDriverLogType();
				        }
				        // The run ends at this entry, and the period count is replaced by the days
				        // this entry covers. For the last entry the end is now, or the next
				        // midnight when the run started on an earlier day.
				        if (unPairedLogs.contains(nextDuty) == false) {
				        	DateTime end;
				   	        if (nextStatus == null) {
				   	        	end = new DateTime(DateTimeZone.forID(timeZone));
	                            if(checkTwoDates(end, pairedDutyStart) == false) {
	                               end = status.getDriverLogStartTime().plusDays(1);
                                   end = new DateTime(end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), 0,0,0,0, DateTimeZone.forID(timeZone));
	                            }
	                        } 
	                        else {
	                            end = nextStatus.getDriverLogStartTime();
	                        }

	                        mainResetPeriodCount = checkMainResetPeriodForLog(pairedDutyStart,end);
	                        pairedDutyStart=null;
				        }
				        else {
				        	// The run continues, so the count restarts here and is summed in the
				        	// extension loop below.
				        	mainResetPeriodCount = 0;
				        }
					}

					// A single entry that is long enough and covers enough period days is a reset
					// by itself.
					if ((durationInSeconds) >= (DW_REGULATION_HOURS) && (mainResetPeriodCount >= 2)) {
						if (validLogs == null) {
							validLogs = new ArrayList<DriverStatus>();
						}
						// An open earlier group is cut back to the entries before this stretch. It
						// is kept only if the end time derived from statusA and statusB is not
						// before date, or replaced by an empty group when the index arithmetic
						// leaves no earlier entry.
						if (validLogs.size() >0 && returnLogResults == true) {
							int totalNumberLogsFromEnd = (nextIndex - segmentCount - previousUnpairedDutyType);
							int totalNumberLogsFromStart = totalNumberLogsFromEnd + segmentCount;
							for (int k = totalNumberLogsFromEnd+1; k < validLogs.size();) {
								validLogs.remove(k);
							}
							if (totalNumberLogsFromEnd >= 1) {
								totalNumberLogsFromEnd -= 1;
								if (totalNumberLogsFromEnd >= validLogs.size()) {
									totalNumberLogsFromEnd = validLogs.size() - 1;
								}
								DriverStatus statusA = validLogs.get(totalNumberLogsFromEnd);
								int startIndex = totalNumberLogsFromStart - 1;
								DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
								DateTime endTime = statusB.getDriverLogStartTime();
								long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
										- (int) statusB.getDriverLogStartTime().getMillis();
								long actualEndTime = endTime.getMillis() + offsetMillis;
								DateTime actualEndDateTime = new DateTime(actualEndTime, DateTimeZone.forID(timeZone));
								if (actualEndDateTime.isBefore(date) == false) {
									ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
									toReturnB.addAll(validLogs);
									results.add(toReturnB);
								}
							}
							else {
								results.add(new ArrayList<DriverStatus>());
							}
							validLogs.clear();
						}
					
						// Collects the entries after the stretch. With returnLogResults true it
						// stops once a following rest run reaches the same length, so the group
						// spans one duty period.
						int k = nextIndex;
						DriverStatus previousLog = null;
						double duration = 0;

						while (k < dutyStatuses.size()) {
							DriverStatus theCurrentDutyLog = dutyStatuses.get(k);
							if (previousLog != null) {
								if (unPairedLogs.contains(previousLog.getDriverLogType()) == false) {
									duration = 0;
								}
								else {
									duration += durationInSecondsForLog(previousLog, theCurrentDutyLog);
									if ((duration >= DW_REGULATION_HOURS) && (returnLogResults == true)) { break; }
								}
							}
							validLogs.add(theCurrentDutyLog);
							k++;
							previousLog = theCurrentDutyLog;
						}
						// First-match mode returns at once. For mandatory main reset rulesets, the
						// accepted stretch's start becomes previousMainReset, so the next search
						// waits out the mandatory period after it.
						if (returnLogResults == false) {
							results.add(validLogs);
							if(isMainResetDuration && rulesetInfo.getMandatoryMainResetPeriod()>0){
								previousMainReset=resetStartTime;
							}
							return results;
						}
						durationInSeconds = 0;
						// segmentCount now marks the index where the collected group starts, for
						// the next trimming step.
						segmentCount = nextIndex;
					}

					String nextEntryType = "";
					if (nextStatus != null) {
						nextEntryType = nextStatus.getDriverLogType();
					}
					int followingIndex;
					// Extends the stretch through the following rest entries, adding each entry's
					// duration and, for main reset period rulesets, the days each finished run
					// covers. The stretch is re-tested after each addition.
					while (true) {
						// The stretch ends at a non-rest entry. followingIndex takes segmentCount,
						// so the assignment after the loop leaves segmentCount unchanged.
						if (unPairedLogs.contains(nextEntryType) == false) {
							followingIndex = segmentCount;
							break;
						}
						previousUnpairedDutyType++;
						followingIndex = nextIndex + 1;
						DriverStatus followingStatus;
						if (followingIndex < dutyStatuses.size()) {
							followingStatus = dutyStatuses.get(followingIndex);
						} else {
							followingStatus = null;
						}
						durationInSeconds += durationInSecondsForLog(nextStatus,
								followingStatus);
						if (rulesetInfo.getMainResetPeriod() != null
								&& isMainResetDuration
								&& rulesetInfo.getMainResetPeriod().length > 0) {

							if (pairedDutyStart == null) {
								pairedDutyStart = nextStatus.getDriverLogStartTime();
							}
							String nextDuty = "";
							if (followingStatus != null) {
								nextDuty = followingStatus.getDriverLogType();
							}
							if (unPairedLogs.contains(nextDuty) == false) {
								DateTime end;
								if (followingStatus == null) {
									end = new DateTime(DateTimeZone.forID(timeZone));
									if (checkTwoDates(end,pairedDutyStart) == false) 
									{
										end = nextStatus.getDriverLogStartTime().plusDays(1);
										end = new DateTime(end.getYear(), end.getMonthOfYear(),
										end.getDayOfMonth(), 0, 0, 0, 0,DateTimeZone.forID(timeZone));
									}
								} 
								else 
								{
									end = followingStatus.getDriverLogStartTime();
								}
								// Days covered by each finished run are added to the count, so a
								// long rest made of several entries can reach two days.
								mainResetPeriodCount += checkMainResetPeriodForLog(pairedDutyStart,end);
								pairedDutyStart = null;
							}
						}
						if ((durationInSeconds) >= (DW_REGULATION_HOURS)
								&& (mainResetPeriodCount >= 2)) {
							if (validLogs == null) {
								validLogs = new ArrayList<DriverStatus>();
							}
							if (validLogs.size() >0 && returnLogResults == true) {
								int totalNumberLogsFromEnd = (followingIndex - segmentCount - previousUnpairedDutyType);
								int totalNumberLogsFromStart = totalNumberLogsFromEnd + segmentCount;

								for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
									validLogs.remove(k);
								}
								if (totalNumberLogsFromEnd >= 1) {
									totalNumberLogsFromEnd -= 1;
									DriverStatus statusA = totalNumberLogsFromEnd < validLogs.size()
											? validLogs.get(totalNumberLogsFromEnd)
											: validLogs.get(validLogs.size() - 1);
									int startIndex = totalNumberLogsFromStart - 1;
									DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
									DateTime endTime = statusB.getDriverLogStartTime();
									long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
											- (int) statusB.getDriverLogStartTime().getMillis();
									long actualEndTime =endTime.getMillis() + offsetMillis;
									DateTime actualEndDateTime = new DateTime(actualEndTime,DateTimeZone.forID(timeZone));
									if (actualEndDateTime.isBefore(date) == false) {
										ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
										toReturnB.addAll(validLogs);
										results.add(toReturnB);
									}
								} 
								else {
									results.add(new ArrayList<DriverStatus>());
								}
								validLogs.clear();
							}
							int k2 = followingIndex;
							double duration = 0;
							DriverStatus previousLog = null;

							while (k2 < dutyStatuses.size()) {
								DriverStatus theCurrentDutyLog = dutyStatuses.get(k2);
								if (previousLog != null) {
									if (unPairedLogs.contains(previousLog.getDriverLogType()) == false) {
										duration = 0;
									}
									else {
										duration += durationInSecondsForLog(previousLog, theCurrentDutyLog);
										if ((duration >= DW_REGULATION_HOURS)&& (returnLogResults == true)) 
										{
											break;
										}
									}
								}
								validLogs.add(theCurrentDutyLog);
								k2++;
								previousLog = theCurrentDutyLog;
							}
							if (returnLogResults == false) {
								results.add(validLogs);
								if(isMainResetDuration && rulesetInfo.getMandatoryMainResetPeriod()>0){
									previousMainReset=resetStartTime;
								}
								return results;
							}
							// Stops extending once a reset is found; i moves on to nextIndex
							// below.
							break;
						}
						nextEntryType = "";
						if (followingStatus != null) {
							nextEntryType = followingStatus.getDriverLogType();
						}
						nextStatus = followingStatus;
						nextIndex = followingIndex;
					}
					// Resumes after the stretch with the rest-entry counter cleared.
					i = nextIndex;
					segmentCount = followingIndex;
					previousUnpairedDutyType = 0;
				}
			}
		}

		// In collection mode the open group is added last. Null means no reset was found;
		// first-match mode reaches this point only in that case.
		if (validLogs != null && returnLogResults == true) {
			results.add(validLogs);
		}
		if (results.size() > 0 && returnLogResults == true) {
			return results;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Counts the calendar days in [start, end] whose piece of the interval covers the main reset
	 * period's time-of-day window. The first two period strings are parsed as yyyy-MM-dd HH:mm:ss,
	 * and only their hours and minutes are compared. Pieces end at 23:59:59, and later pieces
	 * start at midnight. Example: with a 00:00–05:00 window and off duty from 22:00 to 07:00 the
	 * next day, the 22:00 piece misses and the 00:00–07:00 piece covers, giving 1. The result is 0
	 * while the period fields are null.
	 */
	public int checkMainResetPeriodForLog(DateTime start,DateTime end){
	     
	       String[] resetPeriod=rulesetInfo.getMainResetPeriod();
	         int dayWorked=0;
	      if(resetPeriod!=null && resetPeriod.length>0){
	       if(resetPeriod.length>=2) {
	    	   DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	    	   periodStartDate =fmt.parseDateTime(resetPeriod[0]);
	    	   periodEndDate=fmt.parseDateTime(resetPeriod[1]);
	    	       }
	    	  }

	    	if(periodStartDate!=null && periodEndDate!=null){
	    		int cnt=1;
	    		boolean flag=true;
    			 DateTime startTime = start;
	    	      while(flag) {
	    	    	  DateTime endTime = getEndOfDate(startTime);
	    	    	  if(endTime.isAfter(end) || endTime.isEqual(end)) {
	    	    		endTime=end; 
	    	    	  flag=false;
	    	    	  }
	    	    	   // count the days on which the off-duty time covers the reset period
	    	    	   if((startTime.getHourOfDay() < periodStartDate.getHourOfDay()
	    	    		&& endTime.getHourOfDay() > periodEndDate.getHourOfDay())
	    	    		||(startTime.getHourOfDay() == periodStartDate.getHourOfDay()
	    	    		&&  	endTime.getHourOfDay() == periodEndDate.getHourOfDay() 
	    	    	 && 	startTime.getMinuteOfHour() <= periodStartDate.getMinuteOfHour() 
	    	    	 && 	endTime.getMinuteOfHour() >= periodEndDate.getMinuteOfHour())
	    	    	||(startTime.getHourOfDay() == periodStartDate.getHourOfDay() 
	    	    	&& endTime.getHourOfDay() > periodEndDate.getHourOfDay() 
	    	   	&& startTime.getMinuteOfHour() <= periodStartDate.getMinuteOfHour())
	    	    	|| (startTime.getHourOfDay() < periodStartDate.getHourOfDay() 
	    	    	&& endTime.getHourOfDay() == periodEndDate.getHourOfDay() 
	    	    	&& endTime.getMinuteOfHour() >= periodEndDate.getMinuteOfHour()))
	    	    	{
	    	    		dayWorked++;
	    	    	}
	    	  
	    	    	  DateTime date = start.plusDays(cnt);
	    	    	   startTime=new DateTime(date.getYear(),date.getMonthOfYear(),date.getDayOfMonth(),0,0,0,0);  	    
	    	    	   cnt++;
	    	    	   }
	    	       }
	      return dayWorked; 
	}
	
	/**
	 * Seconds of On Duty plus Driving; null or empty input gives 0.
	 */
	protected double totalDrivingAndOndutytimeForLogAfterReset(
			ArrayList<DriverStatus> dutyStatuses) {
		double totalOnDutyTimeSeconds = 0;
		double totalDrivingTimeSeconds = 0;

		totalOnDutyTimeSeconds = sumLogs(dutyStatuses, "On Duty");
		totalDrivingTimeSeconds = sumLogs(dutyStatuses, "Driving");
		return totalOnDutyTimeSeconds + totalDrivingTimeSeconds;
	}
	
	/**
	 * Adds the duration of each entry whose type equals logTypeToSumOn exactly, up to the next
	 * entry's start; the last entry ends as durationInSecondsForLog decides. Example: On Duty
	 * 08:00, Driving 09:00, On Duty 12:00, Off Duty 12:30 gives 5400 s for On Duty and 10800 s for
	 * Driving.
	 */
	protected double sumLogs(ArrayList<DriverStatus> dutyStatuses,
			String logTypeToSumOn) {
		double sum = 0;

		if (dutyStatuses != null) {
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				if (status.getDriverLogType().equals(logTypeToSumOn)) {
					DriverStatus nextStatus = null;
					if ((i + 1) < dutyStatuses.size()) {
						nextStatus = dutyStatuses.get(i + 1);
					}
					double duration = durationInSecondsForLog(status, nextStatus);
					sum += duration;
				}
			}
		}
		return sum;
	}

	
	/**
	 * Daily-reset pass for one day. logsAfterReset holds the previous day's logs and logs holds
	 * the day's own. The two are joined, the daily reset is searched with the filter the ruleset
	 * calls for, and the on-duty and driving seconds after it are checked against the daily rules,
	 * adding alerts. Returns the total text colour, both totals as strings of seconds and, when
	 * found, resetEndDate. It reads and updates the deferral fields, so days must come in
	 * ascending order.
	 */
	public Hashtable<String,String> totalAfterDailyResetForRuleset(ArrayList<DriverStatus> logs,
			 ArrayList<DriverStatus> logsAfterReset,DateTime logDayNum, DateTime todayNum, boolean insertTimeZoneConversion) 
	{
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		
		// resetScenario is true when the day handled is today; it enables the live limit and
		// warning checks.
		DateTime currentDate = new DateTime(DateTimeZone.forID(timeZone));
		boolean resetScenario = checkTwoDates(currentDate,logDayNum);
		ArrayList<DriverStatus> dutyStatuses = new ArrayList<DriverStatus>();
		if (logsAfterReset != null) {
			dutyStatuses.addAll(logsAfterReset);
		}
		if (logs !=null) {
			dutyStatuses.addAll(logs);
		}
		// True when the joined list is empty or its last entry is not a rest type, meaning the day
		// is still on duty or driving at its end. Several warnings need it.
		boolean dayEndsNotOnDuty; 
		if (dutyStatuses.size() > 0 && unpairedDutyStatuses.contains(dutyStatuses.get(dutyStatuses.size() - 1).getDriverLogType())) {
			dayEndsNotOnDuty = false; 
		}
		else {
			dayEndsNotOnDuty = true;
		}
		boolean startDeferral = false;
		
		// For deferral rulesets, logs from two days before to two days after this day are sorted
		// and searched for deferral stretches; the search also rebuilds deferralDay.
		if (rulesetInfo.defaultDeferralAllowed() ) {
			
			DateTime nextDate = logDayNum.plusDays(3);
			ArrayList<DriverStatus> totalLogs = new ArrayList<DriverStatus>();
			for (DateTime currentDay = logDayNum.minusDays(2); currentDay.isBefore(nextDate); currentDay = currentDay.plusDays(1)) {
				ArrayList<DriverStatus> logList = driverLogCache.getLogsForDayForCMC(currentDay.getYear(),currentDay.getMonthOfYear(),currentDay.getDayOfMonth(),true);
				if (logList != null && logList.size() > 0) {
					totalLogs.addAll(logList);
				}
			}
			Collections.sort(totalLogs);
			
			// The solo off-duty rule, in hours, is the minimum stretch length for a deferral.
			ArrayList<DateTime> deferralDayArray = calculateDeferralForCMC(totalLogs, rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO),true,logDayNum);
			for (int i = 0; i < deferralDayArray.size(); i++) {
				DateTime deferralDate = deferralDayArray.get(i);
				// Starts a deferral when one is found for this day, unless the one already open
				// began the day before, which makes this day its second.
				if (checkTwoDates(deferralDate, logDayNum) == true
						&& (deferralDay1 == null || checkTwoDates(deferralDay1, logDayNum.minusDays(1)) == false)) {
					deferralDay1 = deferralDate;
					deferralDay2 = deferralDate.plusDays(1);
					startDeferral = true;
				}
			}

		}
		ArrayList<ArrayList<DriverStatus>> filtered;

		double resetDuration = 0;
		boolean deferralOver;
		
		// On deferral day 2 the requirement grows by the time deferred. For example, a 10 h daily
		// rule with 8 h taken on day 1 requires 10 + (10 - 8) = 12 h. deferralDay holds seconds,
		// keyed by the start of day 1's off-duty stretch, which deferralDay1 holds.
		if (rulesetInfo.defaultDeferralAllowed() && deferralDay1 != null && deferralDay2 != null
				&& deferralDay != null && deferralDay.get(deferralDay1) != null
				&& deferralDay.get(deferralDay1).doubleValue() > 0
				&& checkTwoDates(deferralDay2, logDayNum)) {
			// second deferral day: add the deferred off-duty time to the normal requirement
			resetDuration = (rulesetInfo.getOffDutyRule24Hours() * 60 * 60)
					+ ((rulesetInfo.getOffDutyRule24Hours() * 60 * 60) - deferralDay
							.get(deferralDay1).doubleValue());
			// calculateOverDeferral decides whether the day-2 requirement failed; the failure is
			// reported further down, and only for today.
			deferralOver = calculateOverDeferral(dutyStatuses, resetDuration);
			startDeferral = true;
		} else {
			// Otherwise the requirement is the 24-hour off-duty rule when both rules are set and
			// no deferral starts today, and the off-duty rule in every other case.
			if (rulesetInfo.getOffDutyRule24Hours() > 0 && startDeferral == false 
					&& rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0) {
				resetDuration = (rulesetInfo.getOffDutyRule24Hours() * 60 * 60);
			} else {
				resetDuration = (rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60 * 60);
			}
			deferralOver = false;
		}
		// Filter choice, first match wins: off-duty splitting; sleeper berth splitting; deferral
		// day 2; combined 24-hour and off-duty rules; no search for rulesets without an off-duty
		// rule, except on startDate; and the plain search otherwise. Splitting always uses the
		// 24-hour rule length, not resetDuration.
		if (rulesetInfo.getOffDutyRule24Hours() > 0 && startDeferral == false && rulesetInfo.getOffdutySplittingRule() > 0) {
			filtered = filterLogsAfterResetSplitting(dutyStatuses,rulesetInfo.getOffDutyRule24Hours() * 60 * 60, true,logDayNum);
		} else if (rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0
				&& (rulesetInfo.getSleeperBerthSplitRule() > 0)) {
			filtered = filterLogsAfterSleeperBerthSplittingReset(dutyStatuses,resetDuration, true,logDayNum);
		}
		else if (checkTwoDates(deferralDay2, logDayNum)) {
			filtered = this.filterLogsAfterReset(dutyStatuses, resetDuration,true, logDayNum);
		} else if (rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0 && rulesetInfo.getOffDutyRule24Hours() > 0 && startDeferral == false) {
			filtered = filterLogsAfterResetForCMC(dutyStatuses, resetDuration,true, logDayNum);
		} 
		else if (!(rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0) && checkTwoDates(startDate, logDayNum) == false) {
			filtered = null;
		} 
		else {
			filtered = this.filterLogsAfterReset(dutyStatuses, resetDuration,true, logDayNum);
		}

		// The day's own on-duty plus driving seconds, used to skip the on-duty limit check on idle
		// days.
		double totalHoursAndOndutyforDay = totalDrivingAndOndutytimeForLogAfterReset(logs);
		double totalOnDuty;
		double totalDriving;
		boolean alertFound;
		boolean warningFound;
		DateTime resetEndDate;
		String color;
		// No reset in the two days: totals run over both days, and resetEndDate is the start of
		// the first non-rest entry.
		if (filtered == null || filtered.size() <= 0) {
			resetEndDate = null;
			for(int i=0;i<dutyStatuses.size();i++) {
				DriverStatus status = dutyStatuses.get(i);
				if(!unpairedDutyStatuses.contains(status.getDriverLogType())) {
					resetEndDate = status.getDriverLogStartTime();	
					break;
				}
			}
			DateTime setContainDate = isSetContainDate(logDayNum);
			totalOnDuty = sumLogs(dutyStatuses, "On Duty");
			totalDriving = sumLogs(dutyStatuses, "Driving");
			// Driving limit in hours for the checks below. A sleeper split segment ending on this
			// day replaces it with the on-duty rule.
			double sodPeriod = this.rulesetInfo
					.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO);
			// split-sleeping option applies
			if (rulesetInfo.getSleeperBerthSplitRule() > 0 && setContainDate != null) {
				sodPeriod = rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO);
			}
			// The monthly caller passes the month's first day as todayNum, so this re-enables
			// alerts for days of the month.
			if (insertTimeZoneConversion && (todayNum.isBefore(logDayNum) || checkTwoDates(todayNum,logDayNum))) {
				generateAlertsOnCheck(true);
			}
			// The on-duty limit since coming on duty is checked only for today, and only when the
			// day has work time.
			if (resetScenario && (totalHoursAndOndutyforDay > 0)
					&& (rulesetInfo.getOnDutyLimit() > 0)) {
				String notification = checkOverOnDutyLimit(dutyStatuses,logDayNum);
				if (notification.equals("Alert") == true) {
					this.isOverOnDutyLimitOnDay(logDayNum, true);
					warningFound = false;
					alertFound = true;
				} 
				else {
					if (notification.equals("Warning") == true) {
						isOverOnDutyLimitOnDay(logDayNum, false);
						warningFound = true;
					}
					else {
						warningFound = false;
					}
					alertFound = false;
				}
			}
			else {
				warningFound = false;
				alertFound = false;
			}
			// Off-duty warning for today when no splitting rule applies or a deferral started.
			if ((startDeferral || rulesetInfo.getOffdutySplittingRule() == 0) && resetScenario
					&& (rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0)
					&& calculateOffDutyWarningForToday()) {
				isOverOffDutyWarningOnDay(logDayNum);
				warningFound = true;
			}
			// Splitting rulesets instead warn when the split segments fall just short.
			if (startDeferral == false && (rulesetInfo.getOffdutySplittingRule() > 0)
					&& resetScenario && calculateOverSplitting(dutyStatuses,logDayNum)) {
				isOverOffDutySplittingWarningOnDay(logDayNum);
				warningFound = true;
			}
			if (resetScenario && dayEndsNotOnDuty
					&& rulesetInfo.getOnDutyLimit() > 0
					&& calculateOnDutyLimitWarning(dutyStatuses,logDayNum)) {
				this.isOverOnDutyLimitWarningOnDay(logDayNum);
				warningFound = true;
			}
			// A break-rule Alert counts for any day, and a Warning only for today while the day
			// ends on duty.
			String breakRuleNotification = isOverWorkBreakRule(logDayNum,dutyStatuses,dayEndsNotOnDuty);
			if (breakRuleNotification.equals("Alert") == true) {
				alertFound = true;			
			} 
			else if (breakRuleNotification.equals("Warning") == true && resetScenario && dayEndsNotOnDuty) {
				warningFound = true;
			}
			if (rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0 && rulesetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0 ) {
				if (rulesetInfo.getSleeperBerthSplitRule() > 0 && setContainDate != null) {
					sodPeriod = rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO);
				}
				// sumLogs returns seconds, the rule checks expect hours.
				double driveHours = totalDriving / 3600.0;
				// Alert when the driving hours exceed the limit. Otherwise, for today while on
				// duty, being over the on-duty rule or hitting either 30-minute probe becomes a
				// warning.
				if (getOverDrivingRuleAlertsForDateCMC(logDayNum,driveHours, sodPeriod)) {
					alertFound = true;
				} 
				else if (resetScenario && dayEndsNotOnDuty) {
					boolean overOnDuty = getOverOnDutyRuleAlertsForDateCMC(logDayNum,totalOnDuty / 3600.0 + driveHours);
					boolean onDutyWarning = isOverOnDutyWarningOnDay(logDayNum, totalOnDuty + totalDriving);
					boolean drivingWarning = isOverDrivingWarningOnDay(logDayNum, totalDriving, sodPeriod);
					if (onDutyWarning || drivingWarning || overOnDuty) {
						warningFound = true;
					}
				}
			} 
			else if (resetScenario && dayEndsNotOnDuty
					&& (getOverOnDutyRuleAlertsForDateCMC(logDayNum, 0.0) || isOverOnDutyWarningOnDay(logDayNum, 0.0))) {
				warningFound = true;
			}
			// Alerts are switched off before leaving this branch; the monthly loop turns them back
			// on for each day.
			generateAlertsOnCheck(false);
			color = "Black";
		}
		else {
			// Reset found: each group after a reset is checked in turn. The totals are overwritten
			// for each group, so the values returned and used after the loop are the last group's.
			double sodPeriod = this.rulesetInfo
					.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO);
			totalOnDuty = 0;
			totalDriving = 0;
			warningFound = false;
			alertFound = false;
			resetEndDate = null;
			for (int i = 0; i < filtered.size(); i++) {
				// resetEndDate defaults to now for today or 23:59:59 for a past day, and becomes
				// the start of the group's first entry when the group has entries.
				resetEndDate = resetScenario ? currentDate : getEndOfDate(logDayNum);
				ArrayList<DriverStatus> filteredLogGroup = filtered.get(i);
				if (filteredLogGroup != null && filteredLogGroup.size() > 0) {
					resetEndDate = filteredLogGroup.get(0).getDriverLogStartTime();
				}
				DateTime setContainDate = isSetContainDate(logDayNum);
				if (insertTimeZoneConversion && (todayNum.isBefore(logDayNum) || checkTwoDates(todayNum,logDayNum))) {
					generateAlertsOnCheck(true);
				}
				if (resetScenario && (totalHoursAndOndutyforDay > 0)
						&& (rulesetInfo.getOnDutyLimit() > 0)) {
					String notification = checkOverOnDutyLimit(filteredLogGroup,logDayNum);
					if (notification.equals("Alert") == true) {
						this.isOverOnDutyLimitOnDay(logDayNum, true);
						alertFound = true;
					} 
					else if (notification.equals("Warning") == true) {
						isOverOnDutyLimitOnDay(logDayNum, false);
						warningFound = true;
					}
				}
				if (startDeferral == false && (rulesetInfo.getOffdutySplittingRule() > 0)
						&& resetScenario && calculateOverSplitting(dutyStatuses,logDayNum)) {
					isOverOffDutySplittingWarningOnDay(logDayNum);
					warningFound = true;
				}
				if ((startDeferral || rulesetInfo.getOffdutySplittingRule() == 0) && resetScenario
						&& calculateOffDutyWarningForToday()) {
					isOverOffDutyWarningOnDay(logDayNum);
					warningFound = true;
				}
				if (resetScenario && dayEndsNotOnDuty
						&& rulesetInfo.getOnDutyLimit() > 0
						&& calculateOnDutyLimitWarning(filteredLogGroup,logDayNum)) {
					this.isOverOnDutyLimitWarningOnDay(logDayNum);
					warningFound = true;
				}
				String breakRuleNotification = isOverWorkBreakRule(logDayNum,filteredLogGroup,dayEndsNotOnDuty);
				if (breakRuleNotification.equals("Alert") == true) {
					alertFound = true;			
				} 
				else if (breakRuleNotification.equals("Warning") == true && resetScenario && dayEndsNotOnDuty) {
					warningFound = true;
				}
				totalOnDuty = sumLogs(filteredLogGroup, "On Duty");
				totalDriving = sumLogs(filteredLogGroup, "Driving");
				// Sums for the types Solo and Two-up feed only the fallback on-duty check used
				// when the daily rules are not both set.
				double soloDriving = sumLogs(filteredLogGroup, "Solo");
				double teamDriving = sumLogs(filteredLogGroup, "Two-up");
				if (rulesetInfo.getSleeperBerthSplitRule() > 0 && setContainDate != null) {
					sodPeriod = rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO);
				}
				if (rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0 && rulesetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0 ) {
					if (getOverDrivingRuleAlertsForDateCMC(logDayNum, totalDriving / 3600.0, sodPeriod)) {
						alertFound = true;
					}
				}
				else if (resetScenario && dayEndsNotOnDuty
						&& (getOverOnDutyRuleAlertsForDateCMC(logDayNum, soloDriving / 3600.0 + teamDriving / 3600.0)
						|| isOverOnDutyWarningOnDay(logDayNum, soloDriving + teamDriving))) {
					warningFound = true;
				}
			}
			// Today's on-duty and driving warnings use the last group's totals.
			if (resetScenario && dayEndsNotOnDuty) {
				if (getOverOnDutyRuleAlertsForDateCMC(logDayNum, totalOnDuty / 3600.0 + totalDriving / 3600.0)
						|| isOverOnDutyWarningOnDay(logDayNum, totalOnDuty + totalDriving)) {
					warningFound = true;
				}
				if (isOverDrivingWarningOnDay(logDayNum, totalDriving, sodPeriod)) {
					warningFound = true;
				}
			}
			// Red for an alert, Orange for a warning, Black otherwise; the same order is applied
			// again after the deferral check.
			if (alertFound) {
				color = "Red";
			}
			else if (warningFound) {
				color = "Orange";
			}
			else {
				color = "Black";
			}
			generateAlertsOnCheck(false);
		}

		// Re-enabled for the month's days so that a deferral failure below can add its alerts.
		if (insertTimeZoneConversion && (todayNum.isBefore(logDayNum) || checkTwoDates(todayNum,logDayNum))) {
			generateAlertsOnCheck(true);
		}
		// A failed deferral is reported once: its stored seconds are zeroed and deferralDay2 is
		// cleared, so the next day does not report it again.
		if (resetScenario && deferralOver) {
			double timeOnDutyAndDrivingForDay = 0;
			if (deferralDay != null && deferralDay.get(deferralDay1) != null) {
				timeOnDutyAndDrivingForDay = deferralDay.get(deferralDay1).doubleValue();
			}
			// The stored seconds are passed as the hours the message gives.
			isOverDeferralRuleOnDay(logDayNum, timeOnDutyAndDrivingForDay / 60.0 / 60.0,
					((rulesetInfo.getOffDutyRule24Hours() * 60 * 60) - timeOnDutyAndDrivingForDay) / 60.0 / 60.0);
			deferralDay.put(deferralDay1, 0.0);
			deferralDay2 = null;
		}
		// Left off on return; the monthly loop turns it back on for the next day.
		generateAlertsOnCheck(false);
		if (alertFound) {
			color = "Red";
		}
		else if (warningFound && color.equals("Red") == false) {
			color = "Orange";
		}
		
		// Keys read by the monthly loop: the colour, the totals in seconds since the last daily
		// reset, and resetEndDate as the DateTime's ISO string.
		Hashtable<String,String> results = new Hashtable<String,String>();
		results.put("dailyTotalTextColorForDay", color);
		results.put("totalOnDutySinceLastReset", Double.toString(totalOnDuty));
		results.put("totalDrivingSinceLastReset", Double.toString(totalDriving));

		if (resetEndDate != null) {
			results.put("resetEndDate", resetEndDate.toString());
		}

		return results;
	}

	/**
	 * True when the qualifying split segments add up to less than the 24-hour off-duty rule but
	 * within 30 minutes of it, and there are at most two of them. Each rest entry is measured on
	 * its own with seconds truncated, and entries shorter than the splitting rule are ignored.
	 * Example: rule 10 h and split 2 h, with segments of 4 h and 5 h 45 m, give 35100 s, under
	 * 36000 and over 34200, so true.
	 */
	private boolean calculateOverSplitting(ArrayList<DriverStatus> dutyStatuses,DateTime date) {
		boolean isOverSplitting = false;
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		try {
			if (rulesetInfo.producesAlerts() == true) {
				
				double totalOffDuty = 0;
				int offDutyCount = 0;
				for (int i = 0; i < dutyStatuses.size(); i++) {
					DriverStatus status = dutyStatuses.get(i);
					String currentType = status.getDriverLogType();
					
					if (unpairedDutyStatuses.contains(currentType) == true) {
						DriverStatus nextStatus = null;
						
						if ((i + 1) < dutyStatuses.size()) {
							nextStatus = dutyStatuses.get(i + 1);
						}
						double durationSeconds = durationWithoutSecondsForLog(status,nextStatus);
						// a whole day off duty is not a split segment
						if (durationSeconds == 86400) {
							durationSeconds = 0;
						}
						
						if (durationSeconds >=(rulesetInfo.getOffdutySplittingRule()* 60* 60)){  
							offDutyCount += 1;
							totalOffDuty += durationSeconds;
						}
					}
				}
				// warn when less than 30 minutes of off-duty time are missing
				if (totalOffDuty < (rulesetInfo.getOffDutyRule24Hours() * 60 * 60) && (totalOffDuty + (30*60) > rulesetInfo.getOffDutyRule24Hours() * 60 * 60) && offDutyCount <= 2) {
					isOverSplitting = true;
				}
	
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return isOverSplitting;
	}

	/**
	 * True when, during an On Duty or Driving entry, the running total falls within the last 30
	 * minutes before the on-duty limit. The total runs from the first entry, or from after a
	 * sleeper split segment ending on this day, and includes the rest entries after the first.
	 * Example: a 13 h limit (46800 s) and a running total of 45500 s give true.
	 */
	private boolean calculateOnDutyLimitWarning(ArrayList<DriverStatus> dutyStatuses,DateTime date) {

		boolean isOverLimit = false;
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		try {
			if (rulesetInfo.producesAlerts() == true) {

				DateTime startSetContainedInDate = isSetContainDate(date);
				if (startSetContainedInDate != null) {
					dutyStatuses = filterLogs(dutyStatuses,startSetContainedInDate);
				}	
					
				double totalOnDuty = 0;
				isOverLimit = false;
				for (int i = 0; i < dutyStatuses.size(); i++) {
					DriverStatus status = dutyStatuses.get(i);
					String currentType = status.getDriverLogType();
					
					// an off-duty status at the start of the list is skipped
					if (i != 0 || !unpairedDutyStatuses.contains(currentType) && !currentType.equals("Waiting Time")) {
						DriverStatus nextStatus = null;
						
						if ((i + 1) < dutyStatuses.size()) {
							nextStatus = dutyStatuses.get(i + 1);
						}
						totalOnDuty += durationWithoutSecondsForLog(status,nextStatus);
						
						if ((currentType.equals("On Duty") || currentType.equals("Driving"))
								&& totalOnDuty < (rulesetInfo.getOnDutyLimit() * 60 * 60)
								&& (totalOnDuty > ((rulesetInfo.getOnDutyLimit()  * 60 * 60) - (30*60)))) {
							isOverLimit = true;
						}
					}
				}
			}
			else {
				isOverLimit = false;
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return isOverLimit;

	}
	
	/**
	 * Deferral day-2 check that counts only rest entries starting at or after deferralDay1.
	 * Returns true when no counted run reaches hourLimit or when their total reaches twice the
	 * 24-hour off-duty rule. Returns false otherwise, or when the ruleset produces no alerts.
	 */
	private boolean calculateOverDeferral(ArrayList<DriverStatus> dutyStatuses,double hourLimit) {
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		try {
			if (rulesetInfo.producesAlerts() == true) {

			double totalOffDuty = 0;
			double offDutyInterval = 0;
			boolean timeFound=false;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				String currentType = status.getDriverLogType();
				
				if (unpairedDutyStatuses.contains(currentType) == true) {
					DriverStatus nextStatus = null;
					
					if ((i + 1) < dutyStatuses.size()) {
						nextStatus = dutyStatuses.get(i + 1);
					}
					double intervalSeconds = offDutyInterval + durationWithoutSecondsForLog(status,nextStatus);
					DateTime logDate = status.getDriverLogStartTime();
					// only off-duty time from the first deferral day on is counted
					if ((logDate.isAfter(deferralDay1) || logDate.isEqual(deferralDay1)) ) {
						totalOffDuty+=intervalSeconds;
						if(intervalSeconds >= hourLimit) {
							intervalSeconds = 0;
							timeFound = true;
						}
					}
					if (nextStatus != null) {
						currentType = nextStatus.getDriverLogType();
					}
					if (unpairedDutyStatuses.contains(currentType) == true){
						offDutyInterval = intervalSeconds + intervalSeconds;
					}
					else {
						offDutyInterval =  0;
					}
				}

			}
			if (timeFound != true || (totalOffDuty >= rulesetInfo.getOffDutyRule24Hours() * 2 * 60 * 60)) {
				return true;
			}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the start times of rest stretches that last at least hourLimit hours but under 36000
	 * seconds and end in On Duty or Driving, at most one per calendar day. deferralDay is replaced
	 * by a table holding the last such stretch's start and seconds. Example: off-duty rule 8 h and
	 * Off Duty from 21:00 to 06:00, then On Duty, give 32400 s, so 21:00 is returned and stored
	 * with 32400.
	 */
	private ArrayList<DateTime> calculateDeferralForCMC(ArrayList<DriverStatus> dutyStatuses,double hourLimit, boolean returnLogResults,DateTime date) {

		double shiftRegulationSeconds = hourLimit* 60 * 60;

		 ArrayList<DriverStatus> results = new ArrayList<DriverStatus>();
		 ArrayList<DriverStatus> validLogs = new ArrayList<DriverStatus>();
		 ArrayList<DateTime> deferralDayArray = new ArrayList<DateTime>(); 
		 ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		 unpairedDutyStatuses.add("Off Duty");
		 unpairedDutyStatuses.add("Sleeper Berth");
		 unpairedDutyStatuses.add("Rest");
		 unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		 unpairedDutyStatuses.add("Off Duty - Passenger");
		 unpairedDutyStatuses.add("Waiting Time");

		if (dutyStatuses != null) {
			int segmentCount = 0;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				if (unpairedDutyStatuses.contains(status.getDriverLogType())) {
					i++;
					DriverStatus nextStatus = null;
					if (i < dutyStatuses.size()) {
						nextStatus = dutyStatuses.get(i);
					}
					double durationInSeconds = durationInSecondsForLog(status,nextStatus);
					
					if (nextStatus != null) {
						String nextDutyStatusType = nextStatus.getDriverLogType();
						// an off-duty stretch between the off-duty rule and 10 hours defers time
						if ((nextDutyStatusType.equals("On Duty")
								|| nextDutyStatusType.equals("Driving")
								|| nextStatus == null)
								&& durationInSeconds >= shiftRegulationSeconds
								&& durationInSeconds < 36000) {
							DateTime endTime = status.getDriverLogStartTime();
							deferralDay = new Hashtable<DateTime,Double>();
							deferralDay.put(endTime,durationInSeconds);
							boolean contains = false;
							for (int ii = 0; ii < deferralDayArray.size(); ii++) {
								if (checkTwoDates(deferralDayArray.get(ii),endTime) ==true) {
									contains = true;
									break;
								}
							}
							if (contains == false) {
								deferralDayArray.add(endTime);
							}

							if (validLogs.size() >0 && returnLogResults == true) {
								int totalNumberLogsFromEnd = (i - segmentCount - 1);
								int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;
					
								for (int k = totalNumberLogsFromEnd+1; k < validLogs.size();) {
									validLogs.remove(k);
								}
								totalNumberLogsFromEnd -= 1;
								DriverStatus statusA = totalNumberLogsFromEnd < validLogs.size()
										? validLogs.get(totalNumberLogsFromEnd)
										: validLogs.get(validLogs.size() - 1);
								int startIndex = totalNumberLogsFromStart - 1;
								DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
								DateTime logStartTime = statusB.getDriverLogStartTime();
								long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
										- (int) statusB.getDriverLogStartTime().getMillis();
								long actualEndTime = logStartTime.getMillis() + offsetMillis;
								DateTime actualEndDateTime = new DateTime(actualEndTime,DateTimeZone.forID(timeZone));
								if (actualEndDateTime.isAfter(date) == true) {
									results.addAll(validLogs);
								}
								validLogs.clear();
							}
							int k = i;
							DriverStatus previousLog = null;
							int offDutySeconds = 0;
		
							while (k < dutyStatuses.size()) {
								DriverStatus theCurrentDutyLog = dutyStatuses.get(k);
								if (previousLog != null) {
									if (unpairedDutyStatuses.contains(previousLog.getDriverLogType()) == false) {
										offDutySeconds = 0;
									}
									else {
										offDutySeconds += ((int) previousLog.getDriverLogStartTime().getMillis()
												- (int) theCurrentDutyLog.getDriverLogStartTime().getMillis()) / 1000;
										if (offDutySeconds > shiftRegulationSeconds) {
											break;
										}
									}
								}
								validLogs.add(theCurrentDutyLog);
								k++;
								previousLog = theCurrentDutyLog;
							}
							durationInSeconds = 0;
							segmentCount = i;
						}
					}
					
					String nextEntryType = "";
					if (nextStatus != null) {
						nextEntryType = nextStatus.getDriverLogType();
					}
					// Multi-entry stretches: durations are added entry by entry, and the first
					// length that lies in range and ends in work, or at the list's end, is
					// recorded; the scan of that stretch then stops.
					int unpairedCount = 1;
					while (unpairedDutyStatuses.contains(nextEntryType)) {
						unpairedCount++;
						int followingIndex = i + 1;
						DriverStatus followingStatus;
						if (followingIndex < dutyStatuses.size()) {
							followingStatus = dutyStatuses.get(followingIndex);
						} 
						else {
							followingStatus = null;
						}
						durationInSeconds += durationInSecondsForLog(nextStatus,
								followingStatus);
						String followingType = "";
						if (followingStatus != null) {
							followingType = followingStatus.getDriverLogType();
						}
						if (!followingType.equals("On Duty") && !followingType.equals("Driving") && followingStatus != null
								|| !(durationInSeconds >= shiftRegulationSeconds) || !(durationInSeconds < 36000)) {
							nextEntryType = followingStatus != null ? followingStatus.getDriverLogType() : "";
							nextStatus = followingStatus;
							i = followingIndex;
							continue;
						}
						// Here the recorded start is that of the entry reached last in the
						// stretch.
						DateTime endTime = nextStatus.getDriverLogStartTime();
						deferralDay = new Hashtable<DateTime,Double>();
						deferralDay.put(endTime,durationInSeconds);
						boolean contains = false;
						for (int ii = 0; ii < deferralDayArray.size(); ii++) {
							if (checkTwoDates(deferralDayArray.get(ii),endTime) ==true) {
								contains = true;
								break;
							}
						}
						if (contains == false) {
							deferralDayArray.add(endTime);
						}
						if (validLogs.size() >0 && returnLogResults == true) {
							int totalNumberLogsFromEnd = (followingIndex - segmentCount - unpairedCount);
							int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;

							for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
								validLogs.remove(k);
							}
							totalNumberLogsFromEnd -= 1;
							DriverStatus statusA = totalNumberLogsFromEnd < validLogs.size()
									? validLogs.get(totalNumberLogsFromEnd)
									: validLogs.get(validLogs.size() - 1);
							int startIndex = totalNumberLogsFromStart - 1;
							DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
							DateTime logStartTime = statusB.getDriverLogStartTime();
							long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
									- (int) statusB.getDriverLogStartTime().getMillis();
							long actualEndTime = logStartTime.getMillis() + offsetMillis;
							DateTime actualEndDateTime = new DateTime(actualEndTime,DateTimeZone.forID(timeZone));
							if (actualEndDateTime.isAfter(date) == true) {
								results.addAll(validLogs);
							}
							validLogs.clear();
						}
						int k2 = followingIndex;
						int offDutySeconds = 0;
						DriverStatus previousLog = null;
						while (k2 < dutyStatuses.size()) {
							DriverStatus theCurrentDutyLog = dutyStatuses.get(k2);
							if (previousLog != null) {
								if (unpairedDutyStatuses.contains(previousLog.getDriverLogType()) == false) {
									offDutySeconds = 0;
								}
								else {
									offDutySeconds += ((int) previousLog.getDriverLogStartTime().getMillis()
											- (int) theCurrentDutyLog.getDriverLogStartTime().getMillis()) / 1000;
									if (offDutySeconds > shiftRegulationSeconds) {
										break;
									}
								}
							}
							validLogs.add(theCurrentDutyLog);
							k2++;
							previousLog = theCurrentDutyLog;
						}
						segmentCount = followingIndex;
						break;
					}
				}
			}
		}

		if (validLogs.size() >0 && returnLogResults == true) {
			results.addAll(validLogs);
		}
		
		return deferralDayArray;
	}
	
	// Checks for a reset made of off-duty segments, each at least the off-duty splitting length
	public ArrayList<ArrayList<DriverStatus>> filterLogsAfterResetSplitting(
			ArrayList<DriverStatus> dutyStatuses, double DW_REGULATION_HOURS,
			boolean returnLogResults, DateTime date) {
		// Sums rest stretches that each reach the splitting rule length and finds a reset once the
		// sum exceeds DW_REGULATION_HOURS; the sum carries across work periods until then.
		// Example: a 10 h rule (36000 s), a 2 h split, and stretches of 3 h, 4 h and 4 h reach
		// 39600 s at the third, which is where the reset is found. Shorter stretches add nothing.
		// Results follow filterLogsAfterReset: a first-match list or collected groups, and null
		// when none is found.
		ArrayList<ArrayList<DriverStatus>> results = new ArrayList<ArrayList<DriverStatus>>();
		ArrayList<DriverStatus> validLogs = null;
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		if (dutyStatuses != null) {
			double totalOffDuty = 0;
			int segmentCount = 0;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				if (unpairedDutyStatuses.contains(status.getDriverLogType())) {
					i++;
					DriverStatus nextLog = null;
					if (i < dutyStatuses.size()) {
						nextLog = dutyStatuses.get(i);
					}
					double durationInSeconds = durationInSecondsForLog(status,nextLog);
					if (durationInSeconds >= rulesetInfo.getOffdutySplittingRule() * 60 * 60) {
						totalOffDuty += durationInSeconds;
						if (totalOffDuty > DW_REGULATION_HOURS) {
							if (validLogs == null) {
								validLogs = new ArrayList<DriverStatus>();
							}
							if (validLogs.size() > 0 && returnLogResults == true) {
								int totalNumberLogsFromEnd = (i - segmentCount - 1);
								int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;
								for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
									validLogs.remove(k);
								}
								if (totalNumberLogsFromEnd >= 1) {
									totalNumberLogsFromEnd -= 1;
									DriverStatus statusA = totalNumberLogsFromEnd < validLogs.size()
											? validLogs.get(totalNumberLogsFromEnd)
											: validLogs.get(validLogs.size() - 1);
									int startIndex = totalNumberLogsFromStart - 1;
									DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
									DateTime endTime = statusB.getDriverLogStartTime();
									long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
											- (int) statusB.getDriverLogStartTime().getMillis();
									long actualEndTime = endTime.getMillis() + offsetMillis;
									if (new DateTime(actualEndTime, DateTimeZone.forID(timeZone)).isBefore(date) == false) {
										ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
										toReturnB.addAll(validLogs);
										results.add(toReturnB);
									}
								} else {
									results.add(new ArrayList<DriverStatus>());
								}
								validLogs.clear();
							}
							int k = i;
							DriverStatus previousLog = null;
							double duration = 0;
							while (k < dutyStatuses.size()) {
								DriverStatus theCurrentDutyLog = dutyStatuses.get(k);
								if (previousLog != null) {
									if (unpairedDutyStatuses.contains(previousLog.getDriverLogType()) == false) {
										duration = 0;
									} else {
										duration += durationInSecondsForLog(previousLog, theCurrentDutyLog);
										if (duration > DW_REGULATION_HOURS && returnLogResults == true) {
											break;
										}
									}
								}
								validLogs.add(theCurrentDutyLog);
								k++;
								previousLog = theCurrentDutyLog;
							}
							if (returnLogResults == false) {
								results.add(validLogs);
								return results;
							}
							segmentCount = i;
							totalOffDuty = 0;
							durationInSeconds = 0;
						}
					}
					String nextEntryType = "";
					if (nextLog != null) {
						nextEntryType = nextLog.getDriverLogType();
					}
					int unpairedCount = 1;
					while (unpairedDutyStatuses.contains(nextEntryType)) {
						unpairedCount++;
						int followingIndex = i + 1;
						DriverStatus followingLog;
						if (followingIndex < dutyStatuses.size()) {
							followingLog = dutyStatuses.get(followingIndex);
						} else {
							followingLog = null;
						}
						durationInSeconds += durationInSecondsForLog(nextLog, followingLog);
						if (durationInSeconds >= rulesetInfo.getOffdutySplittingRule() * 60 * 60) {
							totalOffDuty += durationInSeconds;
							if (totalOffDuty > DW_REGULATION_HOURS) {
								if (validLogs == null) {
									validLogs = new ArrayList<DriverStatus>();
								}
								if (validLogs.size() > 0 && returnLogResults == true) {
									int totalNumberLogsFromEnd = (followingIndex - segmentCount - unpairedCount);
									int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;
									for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
										validLogs.remove(k);
									}
									if (totalNumberLogsFromEnd >= 1) {
										totalNumberLogsFromEnd -= 1;
										DriverStatus statusA = totalNumberLogsFromEnd < validLogs.size()
												? validLogs.get(totalNumberLogsFromEnd)
												: validLogs.get(validLogs.size() - 1);
										int startIndex = totalNumberLogsFromStart - 1;
										DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
										DateTime endTime = statusB.getDriverLogStartTime();
										long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
												- (int) statusB.getDriverLogStartTime().getMillis();
										long actualEndTime = endTime.getMillis() + offsetMillis;
										if (new DateTime(actualEndTime, DateTimeZone.forID(timeZone)).isBefore(date) == false) {
											ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
											toReturnB.addAll(validLogs);
											results.add(toReturnB);
										}
									} else {
										results.add(new ArrayList<DriverStatus>());
									}
									validLogs.clear();
								}
								int k2 = followingIndex;
								DriverStatus previousLog = null;
								double duration = 0;
								while (k2 < dutyStatuses.size()) {
									DriverStatus theCurrentDutyLog = dutyStatuses.get(k2);
									if (previousLog != null) {
										if (unpairedDutyStatuses.contains(previousLog.getDriverLogType()) == false) {
											duration = 0;
										} else {
											duration += durationInSecondsForLog(previousLog, theCurrentDutyLog);
											if (duration > DW_REGULATION_HOURS && returnLogResults == true) {
												break;
											}
										}
									}
									validLogs.add(theCurrentDutyLog);
									k2++;
									previousLog = theCurrentDutyLog;
								}
								if (returnLogResults == false) {
									results.add(validLogs);
									return results;
								}
								segmentCount = followingIndex;
								totalOffDuty = 0;
								break;
							}
						}
						nextEntryType = followingLog != null ? followingLog.getDriverLogType() : "";
						i = followingIndex;
						nextLog = followingLog;
					}
				}
			}
		}
		if (validLogs != null && returnLogResults == true) {
			results.add(validLogs);
		}

		if (results.size() > 0 && returnLogResults == true) {
			return results;
		} else {
			return null;
		}
	}

	/**
	 * A single rest stretch of DW_REGULATION_HOURS seconds is a reset. A shorter stretch starts a
	 * search, over the entries filterLogs cuts from one second before it to 86402 seconds later,
	 * for a split reset by calculateSplittingResetForCanadaOilField. When one is found, the reset
	 * is taken at the entry starting at that time, and long single stretches are not accepted
	 * until it is used. Results follow filterLogsAfterReset.
	 */
	protected ArrayList<ArrayList<DriverStatus>> filterLogsAfterResetForCMC(
			ArrayList<DriverStatus> dutyStatuses, double DW_REGULATION_HOURS,
			boolean returnLogResults, DateTime date) {
		ArrayList<ArrayList<DriverStatus>> results = new ArrayList<ArrayList<DriverStatus>>();
		ArrayList<DriverStatus> validLogs = new ArrayList<DriverStatus>();
		ArrayList<String> unPairedLogs = new ArrayList<String>();
		unPairedLogs.add("Rest");
		unPairedLogs.add("Off Duty");
		unPairedLogs.add("Sleeper Berth");
		unPairedLogs.add("Sleeper Berth - Passenger");
		unPairedLogs.add("Off Duty - Passenger");
		unPairedLogs.add("Waiting Time");
		if (dutyStatuses != null) {
			DateTime splitResetTime = null;
			int segmentCount = 0;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				boolean resetFound = true;
				if (unPairedLogs.contains(status.getDriverLogType())) {
					i++;
					DriverStatus nextStatus = null;
					if (i < dutyStatuses.size()) {
						nextStatus = dutyStatuses.get(i);
					}
					double durationInSeconds = durationInSecondsForLog(status, nextStatus);
					if (!(durationInSeconds >= DW_REGULATION_HOURS)) {
						// too short on its own: look for a split reset within the following day
						if (splitResetTime == null) {
							DateTime windowStart = status.getDriverLogStartTime().minusSeconds(1);
							splitResetTime = calculateSplittingResetForCanadaOilField(filterLogs(dutyStatuses, windowStart,
									windowStart.plusSeconds(86402)), DW_REGULATION_HOURS);
						}
						resetFound = false;
					}
					if (resetFound && splitResetTime == null
							|| splitResetTime != null && status.getDriverLogStartTime().isEqual(splitResetTime)) {
						if (validLogs.size() > 0 && returnLogResults == true) {
							int totalNumberLogsFromEnd = (i - segmentCount - 1);
							int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;
							for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
								validLogs.remove(k);
							}
							if (totalNumberLogsFromEnd >= 1) {
								totalNumberLogsFromEnd -= 1;
								if (totalNumberLogsFromEnd >= validLogs.size()) {
									totalNumberLogsFromEnd = validLogs.size() - 1;
								}
								DriverStatus statusA = validLogs.get(totalNumberLogsFromEnd);
								int startIndex = totalNumberLogsFromStart - 1;
								DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
								DateTime endTime = statusB.getDriverLogStartTime();
								long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
										- (int) statusB.getDriverLogStartTime().getMillis();
								long actualEndTime = endTime.getMillis() + offsetMillis;
								if (new DateTime(actualEndTime, DateTimeZone.forID(timeZone)).isBefore(date) == false) {
									ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
									toReturnB.addAll(validLogs);
									results.add(toReturnB);
								}
							} else {
								results.add(new ArrayList<DriverStatus>());
							}
							validLogs.clear();
						}
						int k = i;
						double duration = 0;
						DriverStatus previousLog = null;
						while (k < dutyStatuses.size()) {
							DriverStatus theCurrentDutyLog = dutyStatuses.get(k);
							if (previousLog != null) {
								if (unPairedLogs.contains(previousLog.getDriverLogType()) == false) {
									duration = 0;
								} else {
									duration += durationInSecondsForLog(previousLog, theCurrentDutyLog);
									if (duration >= DW_REGULATION_HOURS && returnLogResults == true) {
										break;
									}
								}
							}
							validLogs.add(theCurrentDutyLog);
							k++;
							previousLog = theCurrentDutyLog;
						}
						if (returnLogResults == false) {
							results.add(validLogs);
							// For mandatory main reset rulesets, the split reset time becomes
							// previousMainReset; it is null when the reset came from a single long
							// stretch.
							if (DW_REGULATION_HOURS == rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60 * 60
									&& rulesetInfo.getMandatoryMainResetPeriod() > 0) {
								previousMainReset = splitResetTime;
							}
							return results;
						}
						durationInSeconds = 0;
						segmentCount = i;
						resetFound = false;
						splitResetTime = null;
					}
					String nextEntryType = nextStatus != null ? nextStatus.getDriverLogType() : "";
					int unpairedCount = 1;
					while (unPairedLogs.contains(nextEntryType)) {
						unpairedCount++;
						int followingIndex = i + 1;
						DriverStatus followingStatus;
						if (followingIndex < dutyStatuses.size()) {
							followingStatus = dutyStatuses.get(followingIndex);
						} else {
							followingStatus = null;
						}
						durationInSeconds += durationInSecondsForLog(nextStatus, followingStatus);
						if (durationInSeconds >= DW_REGULATION_HOURS) {
							resetFound = true;
						} else if (splitResetTime == null) {
							DateTime windowStart = nextStatus.getDriverLogStartTime().minusSeconds(1);
							splitResetTime = calculateSplittingResetForCanadaOilField(filterLogs(dutyStatuses, windowStart,
									windowStart.plusSeconds(86402)), DW_REGULATION_HOURS);
						}
						if (resetFound && splitResetTime == null
								|| splitResetTime != null && nextStatus.getDriverLogStartTime().isEqual(splitResetTime)) {
							if (validLogs.size() > 0 && returnLogResults == true) {
								int totalNumberLogsFromEnd = (followingIndex - segmentCount - unpairedCount);
								int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;
								for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
									validLogs.remove(k);
								}
								if (totalNumberLogsFromEnd >= 1) {
									totalNumberLogsFromEnd -= 1;
									if (totalNumberLogsFromEnd >= validLogs.size()) {
										totalNumberLogsFromEnd = validLogs.size() - 1;
									}
									DriverStatus statusA = validLogs.get(totalNumberLogsFromEnd);
									int startIndex = totalNumberLogsFromStart - 1;
									DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
									DateTime endTime = statusB.getDriverLogStartTime();
									long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
											- (int) statusB.getDriverLogStartTime().getMillis();
									long actualEndTime = endTime.getMillis() + offsetMillis;
									if (new DateTime(actualEndTime, DateTimeZone.forID(timeZone)).isBefore(date) == false) {
										ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
										toReturnB.addAll(validLogs);
										results.add(toReturnB);
									}
								} else {
									results.add(new ArrayList<DriverStatus>());
								}
								validLogs.clear();
							}
							int k2 = followingIndex;
							double duration = 0;
							DriverStatus previousLog = null;
							while (k2 < dutyStatuses.size()) {
								DriverStatus theCurrentDutyLog = dutyStatuses.get(k2);
								if (previousLog != null) {
									if (unPairedLogs.contains(previousLog.getDriverLogType()) == false) {
										duration = 0;
									} else {
										duration += durationInSecondsForLog(previousLog, theCurrentDutyLog);
										if (duration >= DW_REGULATION_HOURS && returnLogResults == true) {
											break;
										}
									}
								}
								validLogs.add(theCurrentDutyLog);
								k2++;
								previousLog = theCurrentDutyLog;
							}
							if (returnLogResults == false) {
								results.add(validLogs);
								if (DW_REGULATION_HOURS == rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60 * 60
										&& rulesetInfo.getMandatoryMainResetPeriod() > 0) {
									previousMainReset = splitResetTime;
								}
								return results;
							}
							segmentCount = followingIndex;
							splitResetTime = null;
							break;
						}
						nextEntryType = followingStatus != null ? followingStatus.getDriverLogType() : "";
						nextStatus = followingStatus;
						i = followingIndex;
					}
				}
			}
		}
		if (validLogs.size() > 0 && returnLogResults == true) {
			results.add(validLogs);
		}
		if (results.size() > 0 && returnLogResults == true) {
			return results;
		} else {
			return null;
		}
	}

	/**
	 * Entries starting strictly after start, in order, up to but not including the first one whose
	 * end, minus 10 minutes, is not before end. Example with end 18:00: an entry from 16:00 to
	 * 17:55 gives 17:45 and is kept, while one from 17:55 to 18:30 gives 18:20 and stops the scan.
	 */
	public ArrayList<DriverStatus> filterLogs(ArrayList<DriverStatus> dutyStatuses, DateTime start, DateTime end) {
		ArrayList<DriverStatus> filteredLogs = new ArrayList<DriverStatus>();
		for (int i = 0; i < dutyStatuses.size(); i++) {
			DriverStatus status = dutyStatuses.get(i);
			DateTime logStartTime = status.getDriverLogStartTime();
			if (status.getDriverLogStartTime().isAfter(start)) {
				int nextIndex = i + 1;
				// stop at the first status ending (less 10 minutes) at or after the end
				if (!logStartTime.plusSeconds((int) durationInSecondsForLog(status,
						nextIndex < dutyStatuses.size() ? dutyStatuses.get(nextIndex) : null)).minusMinutes(10).isBefore(end)) {
					return filteredLogs;
				}
				filteredLogs.add(status);
			}
		}
		return filteredLogs;
	}

	/**
	 * Returns the start time at which a split or full reset is complete, or null. A rest run of
	 * 36000 s or more is a reset by itself. Otherwise a run of at least 28800 s that ends in a
	 * non-rest entry is the long segment, and later runs ending in non-rest entries add their
	 * length. Example with hourLimit 36000: 8 h of Sleeper Berth, work, then 2 h Off Duty give
	 * 28800 + 7200 = 36000, so the Off Duty entry's start is returned.
	 */
	public DateTime calculateSplittingResetForCanadaOilField(ArrayList<DriverStatus> dutyStatuses, double hourLimit) {
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		if (dutyStatuses != null) {
			double totalOffDuty = 0;
			int longSegmentCount = 0;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				if (unpairedDutyStatuses.contains(status.getDriverLogType())) {
					i++;
					DriverStatus nextStatus = null;
					if (i < dutyStatuses.size()) {
						nextStatus = dutyStatuses.get(i);
					}
					double durationInSeconds = durationInSecondsForLog(status, nextStatus);
					String nextType = nextStatus != null ? nextStatus.getDriverLogType() : "";
					// 10 hours off in one piece is a reset on its own
					if (durationInSeconds >= 36000) {
						return status.getDriverLogStartTime();
					}
					// otherwise an 8 hour segment plus further segments must reach the limit
					if (durationInSeconds >= 28800 && !unpairedDutyStatuses.contains(nextType)) {
						longSegmentCount++;
						totalOffDuty += durationInSeconds;
					} else if (!unpairedDutyStatuses.contains(nextType) && longSegmentCount >= 1) {
						totalOffDuty += durationInSeconds;
					}
					if (longSegmentCount >= 1 && totalOffDuty >= hourLimit) {
						return status.getDriverLogStartTime();
					}
					while (unpairedDutyStatuses.contains(nextType)) {
						i++;
						DriverStatus followingStatus;
						if (i < dutyStatuses.size()) {
							followingStatus = dutyStatuses.get(i);
						} else {
							followingStatus = null;
						}
						durationInSeconds += durationInSecondsForLog(nextStatus, followingStatus);
						nextType = followingStatus != null ? followingStatus.getDriverLogType() : "";
						if (durationInSeconds >= 36000) {
							return nextStatus.getDriverLogStartTime();
						}
						if (durationInSeconds >= 28800 && !unpairedDutyStatuses.contains(nextType)) {
							longSegmentCount++;
							totalOffDuty += durationInSeconds;
						} else if (!unpairedDutyStatuses.contains(nextType) && longSegmentCount >= 1) {
							totalOffDuty += durationInSeconds;
						}
						if (longSegmentCount >= 1 && totalOffDuty >= hourLimit) {
							return nextStatus.getDriverLogStartTime();
						}
						nextStatus = followingStatus;
					}
				}
			}
		}
		return null;
	}

	/**
	 * True when drivingHours exceeds drivingLimit and the ruleset produces alerts, whether or not
	 * an alert is added. The message names the 24-hour off-duty rule when it is set, else the
	 * off-duty rule. The warning probes call this with alerts switched off.
	 */
	public boolean getOverDrivingRuleAlertsForDateCMC(DateTime date, double drivingHours, double drivingLimit) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts() && drivingHours > drivingLimit) {
				if (generateAlertOnCheck) {
					Alert alert;
					if (rulesetInfo.getOffDutyRule24Hours() > 0) {
						alert = new Alert("Over Driving Rule",
								"Your Driving Time is more than "
								+ (int) rulesetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO)
								+ " hours. You must take " + (int) rulesetInfo.getOffDutyRule24Hours()
								+ " hours Off-Duty to reset you available hours.", date, "Alert");
					} else {
						alert = new Alert("Over Driving Rule",
								"Your Driving Time is more than "
								+ (int) rulesetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO)
								+ " hours. You must now take "
								+ (int) rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO)
								+ " hours Off-Duty to reset you available hours.", date, "Alert");
					}
					alerts.add(alert);
				}
				over = true;
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Returns Alert, Warning or an empty string for the day. Past days are checked only when the
	 * ruleset enables break alerts for them, and Warning is returned only for today. The message
	 * joins the break intervals and lengths with slashes and removes .0, so intervals 5.0 and 8.0
	 * read 5/8. An exception is printed and gives an empty string.
	 */
	public String isOverWorkBreakRule(DateTime date, ArrayList<DriverStatus> dutyStatuses, boolean dayEndsNotOnDuty) {
		DateTime currentDateTime = new DateTime(DateTimeZone.forID(timeZone));
		if (dutyStatuses.size() > 0) {
			try {
				if (rulesetInfo.producesAlerts()) {
					String notification = "";
					if (rulesetInfo.defaultBreakRuleAlertForPastDays()) {
						notification = breakRuleAlertForLogs(dutyStatuses, date);
					} else if (checkTwoDates(date, currentDateTime)) {
						notification = breakRuleAlertForLogs(dutyStatuses, date);
					}
					if (notification != null && notification.equals("Alert")) {
						if (generateAlertOnCheck) {
							String breakEvery;
							String breakLength;
							if (rulesetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).size() > 0) {
								breakEvery = TextUtils.join("/",
										rulesetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO))
										.replace(".0", "");
								breakLength = TextUtils.join("/",
										rulesetInfo.getAlbertaWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO))
										.replace(".0", "");
							} else {
								breakEvery = TextUtils.join("/", rulesetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO))
										.replace(".0", "");
								breakLength = "" + rulesetInfo.getWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO);
							}
							Alert alert = new Alert("Over Break Rule",
									"You must take breaks every " + breakEvery + " hours and you have not today. Please take "
									+ breakLength + " minute breaks on the prescribed break schedule.", date, "Alert");
							alerts.add(alert);
						}
						return "Alert";
					}
					// The warning record is added only while the day ends on duty, but Warning is
					// returned for today either way.
					if (notification != null && notification.equals("Warning") && checkTwoDates(date, currentDateTime)) {
						if (generateAlertOnCheck && dayEndsNotOnDuty) {
							String breakEvery;
							String breakLength;
							if (rulesetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).size() > 0) {
								breakEvery = TextUtils.join("/",
										rulesetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO))
										.replace(".0", "");
								breakLength = TextUtils.join("/",
										rulesetInfo.getAlbertaWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO))
										.replace(".0", "");
							} else {
								breakEvery = TextUtils.join("/", rulesetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO))
										.replace(".0", "");
								breakLength = "" + rulesetInfo.getWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO);
							}
							Alert alert = new Alert("Break Rule Warning",
									"You must take breaks every " + breakEvery + " hours and you have not today. Please take "
									+ breakLength + " minute breaks on the prescribed break schedule.", date, "Warning");
							alerts.add(alert);
						}
						return "Warning";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * With work-break intervals, worked time (On Duty and Driving, seconds truncated) builds until
	 * a rest run reaches the break length in minutes, which restarts it; shorter breaks are added
	 * to worked time. Alert when worked time exceeds an interval in a work period ending on date;
	 * Warning when the open last entry is within 30 minutes of it. Example: a 5 h interval with 30
	 * min breaks, and 4 h work, 20 min off, 1 h work, gives 19200 s, over 18000. Without
	 * intervals, the Alberta pairs apply unless defaultSliderValue is set.
	 */
	private String breakRuleAlertForLogs(ArrayList<DriverStatus> dutyStatuses, DateTime date) {
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		ArrayList<String> workingDutyStatuses = new ArrayList<String>();
		workingDutyStatuses.add("On Duty");
		workingDutyStatuses.add("Driving");
		ArrayList workBreakRule = rulesetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO);
		String notification = "";
		if (workBreakRule.size() > 0) {
			notification = "";
			double workedSeconds = 0;
			for (int r = 0; r < workBreakRule.size(); r++) {
				double breakEvery = (Double) workBreakRule.get(r);
				for (int i = 0; i < dutyStatuses.size(); i++) {
					DriverStatus status = dutyStatuses.get(i);
					if (workingDutyStatuses.contains(status.getDriverLogType())) {
						int nextIndex = i + 1;
						DriverStatus nextStatus;
						if (nextIndex < dutyStatuses.size()) {
							nextStatus = dutyStatuses.get(nextIndex);
						} else {
							nextStatus = null;
						}
						workedSeconds += durationWithoutSecondsForLog(status, nextStatus);
						String nextType = nextStatus != null ? nextStatus.getDriverLogType() : "";
						double limitSeconds = breakEvery * 60.0 * 60.0;
						if (workedSeconds > limitSeconds) {
							if (nextStatus != null && checkTwoDates(nextStatus.getDriverLogStartTime(), date)
									|| nextStatus == null && checkTwoDates(status.getDriverLogStartTime(), date)) {
								notification = "Alert";
								break;
							}
						} else if (workedSeconds < limitSeconds && nextStatus == null && workedSeconds > limitSeconds - 1800.0) {
							notification = "Warning";
							break;
						}
						double breakSeconds = 0;
						while (unpairedDutyStatuses.contains(nextType)) {
							i++;
							int followingIndex = i + 1;
							DriverStatus followingStatus;
							if (followingIndex < dutyStatuses.size()) {
								followingStatus = dutyStatuses.get(followingIndex);
							} else {
								followingStatus = null;
							}
							breakSeconds += durationWithoutSecondsForLog(nextStatus, followingStatus);
							nextType = followingStatus != null ? followingStatus.getDriverLogType() : "";
							// a long enough break starts the count over
							if (breakSeconds >= rulesetInfo.getWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO) * 60) {
								breakSeconds = 0;
								workedSeconds = 0;
								break;
							}
							if (breakSeconds < rulesetInfo.getWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO) * 60
									&& followingStatus == null && workedSeconds == limitSeconds) {
								return "Warning";
							}
							nextStatus = followingStatus;
						}
						workedSeconds += breakSeconds;
					}
				}
			}
		} else if (!defaultSliderValue
				&& rulesetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).size() > 0) {
			// pairs of [hours worked before a break, break length in minutes]
			ArrayList<ArrayList<Double>> breakSegments = new ArrayList<ArrayList<Double>>();
			for (int r = 0; r < rulesetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).size(); r++) {
				ArrayList<Double> breakSegment = new ArrayList<Double>();
				breakSegment.add((Double) rulesetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).get(r));
				breakSegment.add((Double) rulesetInfo.getAlbertaWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO).get(r));
				breakSegments.add(breakSegment);
			}
			double workedSeconds = 0;
			int selected = 0;
			// pick the break segment that applies to the logged working time
			segmentLoop:
			while (true) {
				// Each pass walks the log with the current pair. Comparing the worked time at the
				// first qualifying stop with this pair's hours and the next pair's, it keeps this
				// pair or moves to the next. A pass that ends undecided tries the next pair, and
				// running past the last one falls back to the first.
				if (selected >= breakSegments.size()) {
					selected = 0;
					break;
				}
				ArrayList<Double> breakSegment = breakSegments.get(selected);
				int nextSelected = selected + 1;
				ArrayList<Double> nextBreakSegment;
				if (nextSelected < breakSegments.size()) {
					nextBreakSegment = breakSegments.get(nextSelected);
				} else {
					nextBreakSegment = null;
				}
				logLoop:
				for (int i = 0; i < dutyStatuses.size(); i++) {
					DriverStatus status = dutyStatuses.get(i);
					if (workingDutyStatuses.contains(status.getDriverLogType())) {
						int nextIndex = i + 1;
						DriverStatus nextStatus;
						if (nextIndex < dutyStatuses.size()) {
							nextStatus = dutyStatuses.get(nextIndex);
						} else {
							nextStatus = null;
						}
						double totalWorked = workedSeconds + durationWithoutSecondsForLog(status, nextStatus);
						String nextType;
						if (nextStatus != null) {
							nextType = nextStatus.getDriverLogType();
						} else {
							nextType = "";
						}
						segmentCheck: {
							if (nextType.length() == 0 || !workingDutyStatuses.contains(nextType)) {
								if (breakSegment.get(0) * 60.0 * 60.0 == totalWorked
										|| nextType.length() == 0 && breakSegment.get(0) * 60.0 * 60.0 > totalWorked) {
									break segmentLoop;
								}
								if (breakSegment.get(0) * 60.0 * 60.0 < totalWorked
										&& (nextBreakSegment == null || nextBreakSegment.get(0) * 60.0 * 60.0 >= totalWorked)) {
									if (nextBreakSegment == null) {
										break segmentLoop;
									}
									break segmentCheck;
								}
							}
							double breakSeconds = 0;
							while (true) {
								if (!unpairedDutyStatuses.contains(nextType)) {
									workedSeconds = totalWorked + breakSeconds;
									continue logLoop;
								}
								i++;
								int followingIndex = i + 1;
								DriverStatus followingStatus;
								if (followingIndex < dutyStatuses.size()) {
									followingStatus = dutyStatuses.get(followingIndex);
								} else {
									followingStatus = null;
								}
								breakSeconds += durationWithoutSecondsForLog(nextStatus, followingStatus);
								nextType = followingStatus != null ? followingStatus.getDriverLogType() : "";
								if (breakSegment.get(1) * 60.0 <= breakSeconds) {
									if (nextBreakSegment != null && nextBreakSegment.get(0) * 60.0 * 60.0 <= totalWorked) {
										break;
									}
									break segmentLoop;
								}
								nextStatus = followingStatus;
							}
						}
						selected = nextSelected;
						break segmentLoop;
					}
				}
				selected = nextSelected;
			}
			// Debug output through android.util.Log.
			Log.d("Break Rule Calculation:", "===================================================================");
			Log.d("Break Rule Calculation:", "Selected break segment >>>>>>>>>>>>>>>" + selected);
			Log.d("Break Rule Calculation:", "===================================================================");
			ArrayList<Double> breakSegment;
			if (selected < breakSegments.size()) {
				breakSegment = breakSegments.get(selected);
			} else {
				breakSegment = null;
			}
			// Check with the chosen pair: worked time builds until a break of the pair's length,
			// which counts as a break taken and restarts it. Alerts and warnings need a break
			// already taken or a pair after the first, so work before the first break under the
			// first pair does not flag.
			if (breakSegment != null) {
				double workedSinceBreak = 0;
				int breaksTaken = 0;
				for (int i = 0; i < dutyStatuses.size(); i++) {
					DriverStatus status = dutyStatuses.get(i);
					if (workingDutyStatuses.contains(status.getDriverLogType())) {
						int nextIndex = i + 1;
						DriverStatus nextStatus;
						if (nextIndex < dutyStatuses.size()) {
							nextStatus = dutyStatuses.get(nextIndex);
						} else {
							nextStatus = null;
						}
						double totalWorked = workedSinceBreak + durationWithoutSecondsForLog(status, nextStatus);
						String nextType = nextStatus != null ? nextStatus.getDriverLogType() : "";
						if (breakSegment.get(0) * 60.0 * 60.0 < totalWorked) {
							if ((nextStatus != null && checkTwoDates(nextStatus.getDriverLogStartTime(), date)
									|| nextStatus == null && checkTwoDates(status.getDriverLogStartTime(), date))
									&& (selected > 0 || selected == 0 && breaksTaken > 0)) {
								return "Alert";
							}
						} else if (totalWorked < breakSegment.get(0) * 60.0 * 60.0 && nextStatus == null
								&& totalWorked > breakSegment.get(0) * 60.0 * 60.0 - 1800.0
								&& (selected > 0 || selected == 0 && breaksTaken > 0)) {
							return "Warning";
						}
						double breakSeconds = 0;
						while (unpairedDutyStatuses.contains(nextType)) {
							i++;
							int followingIndex = i + 1;
							DriverStatus followingStatus;
							if (followingIndex < dutyStatuses.size()) {
								followingStatus = dutyStatuses.get(followingIndex);
							} else {
								followingStatus = null;
							}
							breakSeconds += durationWithoutSecondsForLog(nextStatus, followingStatus);
							nextType = followingStatus != null ? followingStatus.getDriverLogType() : "";
							if (breakSeconds >= breakSegment.get(1) * 60.0) {
								breaksTaken++;
								totalWorked = 0;
								breakSeconds = 0;
								break;
							}
							if (breakSeconds < breakSegment.get(1) * 60.0 && followingStatus == null
									&& totalWorked == breakSegment.get(1) * 60.0 * 60.0 && (selected > 0 || breaksTaken > 0)) {
								return "Warning";
							}
							nextStatus = followingStatus;
						}
						workedSinceBreak = totalWorked + breakSeconds;
					}
				}
				return notification;
			}
			Log.d("Break Rule Calculation:",
					">>>>>>>>>>>>>>>>>> Not a valid break rule found for selected ruleset <<<<<<<<<<<<<<<<<<<<");
			return notification;
		}
		return notification;
	}

	/**
	 * Same as durationInSecondsForLog, but both start times are first cut to the whole minute; an
	 * open last entry that started today still runs to the exact current time. Example: 08:15:40
	 * to 09:30:20 counts 08:15 to 09:30, which is 4500 s. status must be non-null.
	 */
	protected double durationWithoutSecondsForLog(DriverStatus status, DriverStatus nextStatus) {
		DateTime startTime;
		DateTime endTime = null;
		if (status != null) {
			DateTime logStartTime = status.getDriverLogStartTime();
			startTime = new DateTime(logStartTime.getYear(), logStartTime.getMonthOfYear(),
					logStartTime.getDayOfMonth(), logStartTime.getHourOfDay(),
					logStartTime.getMinuteOfHour(), 0, 0, DateTimeZone.forID(timeZone));
		} else {
			startTime = null;
		}
		if (nextStatus != null) {
			DateTime logStartTime = nextStatus.getDriverLogStartTime();
			endTime = new DateTime(logStartTime.getYear(), logStartTime.getMonthOfYear(),
					logStartTime.getDayOfMonth(), logStartTime.getHourOfDay(),
					logStartTime.getMinuteOfHour(), 0, 0, DateTimeZone.forID(timeZone));
		}
		if (endTime == null) {
			DateTime currentDateTime = new DateTime(DateTimeZone.forID(timeZone));
			if (checkTwoDates(currentDateTime, startTime)) {
				return (currentDateTime.getMillis() - startTime.getMillis()) / 1000.0;
			}
			if (startTime.getDayOfMonth() == startTime.dayOfMonth().getMaximumValue()) {
				if (startTime.getMonthOfYear() == 12) {
					endTime = new DateTime(startTime.getYear() + 1, 1, 1, 0, 0, 0, 0, DateTimeZone.forID(timeZone));
				} else {
					endTime = new DateTime(startTime.getYear(), startTime.getMonthOfYear() + 1, 1, 0, 0, 0, 0,
							DateTimeZone.forID(timeZone));
				}
			} else {
				endTime = new DateTime(startTime.getYear(), startTime.getMonthOfYear(), startTime.getDayOfMonth() + 1, 0, 0, 0, 0,
						DateTimeZone.forID(timeZone));
			}
		}
		return (endTime.getMillis() - startTime.getMillis()) / 1000.0;
	}

	/**
	 * isAlert true builds an "Alert" severity and false builds a "Warning".
	 */
	private void isOverOnDutyLimitOnDay(DateTime date, boolean isAlert) {
		// The message names the 24-hour off-duty rule when its value cast to int is positive, else
		// the off-duty rule; for example, a 24-hour rule of 0.5 truncates to 0.
		try {
			if (rulesetInfo.producesAlerts() && generateAlertOnCheck) {
				int offDutyHours = (int) ((int) rulesetInfo.getOffDutyRule24Hours() > 0 ? rulesetInfo.getOffDutyRule24Hours()
						: rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
				Alert alert;
				if (isAlert) {
					alert = new Alert("Over On-Duty Limit",
							"Your time since coming On-Duty or Driving is more than " + (int) rulesetInfo.getOnDutyLimit()
							+ " hours. You must take " + offDutyHours + " hours Off-Duty to reset your available Driving time.", date,
							"Alert");
				} else {
					alert = new Alert("Over On-Duty Limit",
							"Your time since coming On-Duty or Driving is more than " + (int) rulesetInfo.getOnDutyLimit()
							+ " hours. You must take " + offDutyHours + " hours Off-Duty to reset your available Driving time.", date,
							"Warning");
				}
				alerts.add(alert);
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Measures elapsed time from the first On Duty or Driving entry, after a sleeper split segment
	 * ending on this day when there is one, through a chain of On Duty, Driving, Off Duty and
	 * Sleeper Berth entries. Past the on-duty limit, a Driving entry gives Alert and an On Duty
	 * entry gives Warning. Example: a 14 h limit (50400 s) with On Duty at 06:00 and Driving from
	 * 19:00 to 21:00 reaches 54000 s on the Driving entry, so Alert. Empty when
	 * isDefaultProduceAlert is false.
	 */
	private String checkOverOnDutyLimit(ArrayList<DriverStatus> dutyStatuses, DateTime date) {
		String notification = "";
		if (rulesetInfo.isDefaultProduceAlert()) {
			DateTime setContainDate = isSetContainDate(date);
			if (setContainDate != null) {
				dutyStatuses = filterLogs(dutyStatuses, setContainDate);
			}
			double elapsedSeconds = 0;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				String currentType = status.getDriverLogType();
				if ((i != 0 || !currentType.equals("Off Duty") && !currentType.equals("Sleeper Berth"))
						&& (currentType.equals("On Duty") || currentType.equals("Driving")
						|| currentType.equals("Off Duty") || currentType.equals("Sleeper Berth"))) {
					i++;
					DriverStatus nextStatus;
					if (i < dutyStatuses.size()) {
						nextStatus = dutyStatuses.get(i);
					} else {
						nextStatus = null;
					}
					elapsedSeconds += durationInSecondsForLog(status, nextStatus);
					String nextType;
					if (nextStatus != null) {
						nextType = nextStatus.getDriverLogType();
					} else {
						nextType = "";
					}
					while (nextType.equals("On Duty") || nextType.equals("Driving")
							|| nextType.equals("Off Duty") || nextType.equals("Sleeper Berth")) {
						int followingIndex = i + 1;
						DriverStatus followingStatus;
						if (followingIndex < dutyStatuses.size()) {
							followingStatus = dutyStatuses.get(followingIndex);
						} else {
							followingStatus = null;
						}
						elapsedSeconds += durationInSecondsForLog(nextStatus, followingStatus);
						if (elapsedSeconds > rulesetInfo.getOnDutyLimit() * 60.0 * 60.0) {
							if (nextType.equals("Driving")) {
								notification = "Alert";
								break;
							}
							if (nextType.equals("On Duty")) {
								notification = "Warning";
							}
						}
						if (followingStatus != null) {
							nextType = followingStatus.getDriverLogType();
						} else {
							nextType = "";
						}
						i = followingIndex;
						nextStatus = followingStatus;
					}
				}
			}
		}
		return notification;
	}

	/**
	 * True when onDutyHours exceed the on-duty rule and alerts are produced. With alerts enabled,
	 * an overrun of up to 16 hours before lastMainReset plus day-rule-1 days uses one allowed
	 * 16-hour extension instead of adding an alert. The silenced probes therefore neither add
	 * alerts nor use extensions. Without a main reset, the window counts from epoch millisecond 0.
	 * The added alert has Warning severity.
	 */
	public boolean getOverOnDutyRuleAlertsForDateCMC(DateTime date, double onDutyHours) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts() && onDutyHours > rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO)) {
				if (generateAlertOnCheck) {
					long mainResetMillis = lastMainReset != null ? lastMainReset.getMillis() : 0L;
					long cycleMillis = rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) * 24 * 60 * 60 * 1000;
					// the 16 hour extension may be used a limited number of times per cycle
					if (date.isBefore(new DateTime(mainResetMillis + cycleMillis, DateTimeZone.forID(timeZone)))
							&& rulesetInfo.getOnDuty16HourAllowed() > 0.0
							&& counter < rulesetInfo.getOnDuty16HourAllowed() && onDutyHours <= 16.0) {
						counter++;
					} else {
						Alert alert;
						if (rulesetInfo.getOffDutyRule24Hours() > 0.0) {
							alert = new Alert("Over On-Duty Rule",
									"Your On-Duty Time is more than "
									+ (int) rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO)
									+ " hours. You must now take " + (int) rulesetInfo.getOffDutyRule24Hours()
									+ " hours Off-Duty before driving is allowed.", date, "Warning");
						} else {
							alert = new Alert("Over On-Duty Rule",
									"Your On-Duty Time is more than "
									+ (int) rulesetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO)
									+ " hours. You must now take "
									+ (int) rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO)
									+ " hours Off-Duty before driving is allowed.", date, "Warning");
						}
						alerts.add(alert);
					}
				}
				over = true;
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Sum of the stored day totals plus extra, in seconds.
	 */
	private double addTime(ArrayList<Double> times, double extra) {
		double total = 0;
		for (int i = 0; i < times.size(); i++) {
			total += times.get(i).doubleValue();
		}
		return total + extra;
	}

	/**
	 * Only for rulesets with a mandatory reset: a day is over once it is after the main reset day
	 * plus day rule 1 plus one days. Example: with day rule 1 of 6 and a reset on day 1, the limit
	 * is day 8's midnight, so day 9 is the first day over.
	 */
	private boolean isOverMaximumHourRuleOnDay(DateTime date, DateTime mainReset) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts() && rulesetInfo.defaultResetMandatory()) {
				over = mainReset.plusDays(rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1).isBefore(date);
				if (over && generateAlertOnCheck) {
					Alert alert = new Alert("Over Maximum Hours/Days",
							"Your Logs shows that you have driven more than "
							+ (int) rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " in "
							+ (rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " days. You must take "
							+ (int) rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO)
							+ " hours Off-Duty to reset you available hours.", date, "Alert");
					alerts.add(alert);
				}
			} else {
				over = false;
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * True when the limit falls within the 30 minutes starting at date. The monthly loop passes a
	 * day's midnight, so this catches a limit in the first half hour of today.
	 */
	private boolean isOverMaximumHourWarningOnDay(DateTime date, DateTime mainReset) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts() && rulesetInfo.defaultResetMandatory()) {
				DateTime limit = mainReset.plusDays(rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1);
				if (!limit.isBefore(date) && limit.isBefore(date.plusMinutes(30))) {
					over = true;
				}
				if (over && generateAlertOnCheck) {
					Alert alert = new Alert("Maximum Hours/Days 30Min Warning",
							"Within the next 30 minutes you will need to stop and go Off Duty or you will be Out-Of-Service for driving more then "
							+ (int) rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " hours in "
							+ (rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " days.", date,
							"Warning");
					alerts.add(alert);
				}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Converts the window total from seconds to hours and compares it with the cycle hour rule,
	 * for rulesets that allow this alert. Example: 252360 s is 70.1 h, over a 70-hour rule.
	 */
	private boolean isOverHourRuleInDayRuleOnDay(DateTime date, double seconds) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts() && rulesetInfo.isOverHourRuleAlertForDayRuleAllowed()) {
				if (seconds / 3600.0 > rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO)) {
					over = true;
				}
				if (over && generateAlertOnCheck) {
					Alert alert = new Alert("Over Hour Rule In Day Rule",
							"If your motor carrier operates every day of the week you are Out Of Service for driving more then "
							+ (int) rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " hours in "
							+ (rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " days.", date, "Alert");
					alerts.add(alert);
					over = true;
				}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Adds a Warning on date and an Alert on the following day, both describing the deferred time.
	 * Returns true for deferral rulesets that produce alerts, even when no alert is added.
	 */
	private boolean isOverDeferralRuleOnDay(DateTime date, double offDutyTaken, double deferredTime) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts() && rulesetInfo.defaultDeferralAllowed()) {
				if (rulesetInfo.getOffDutyRule24Hours() > 0.0 && generateAlertOnCheck) {
					double requiredOffDuty = rulesetInfo.getOffDutyRule24Hours() + deferredTime;
					Alert alert = new Alert("Off-Duty Deferral 1 Warning",
							"You took " + offDutyTaken
							+ " hours of Off Duty previously, this being Day 1 on the report, this conditon is deferring "
							+ deferredTime
							+ " hours to be added to the Off Duty time for this day. Off Duty time for deferral day 2 should be "
							+ requiredOffDuty + " hours Off Duty which was not taken.", date, "Warning");
					alerts.add(alert);
					Alert alert1 = new Alert("Off-Duty Deferral 2 Warning",
							"You took " + offDutyTaken
							+ " hours of Off Duty previously, this being Day 1 on the report,  this conditon is deferring "
							+ deferredTime
							+ " hours to be added to the Off Duty time for this day.  Off Duty time for deferral day 2 should be "
							+ requiredOffDuty + " hours Off Duty which was not taken.", date.plusDays(1), "Alert");
					alerts.add(alert1);
				}
				over = true;
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Cycle hour rule check on a window total in seconds; for example, 255600 s is 71 h, which is
	 * over a 70-hour rule.
	 */
	private boolean isOverHourRuleOnDay(DateTime date, double seconds) {
		boolean over = false;
		try {
			if (rulesetInfo.producesAlerts()) {
				if (seconds / 3600.0 > rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO)) {
					over = true;
				}
				if (over && generateAlertOnCheck) {
					Alert alert = new Alert("Over Hour Rule",
							"Your Logs shows that you have driven more than "
							+ (int) rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " in "
							+ (rulesetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " days. You must take "
							+ (int) rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO)
							+ " hours Off-Duty to reset you available hours.", date, "Alert");
					alerts.add(alert);
					over = true;
				}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Warning probe: alerts are off while isOverHourRuleOnDay tests the total and the total plus
	 * 1800 s. Not over now but over within 30 minutes means a warning, and the saved flag is then
	 * restored. Example: with a 70-hour rule (252000 s), a total of 250500 s is not over but
	 * 252300 s is, so true.
	 */
	private boolean isOverHourWarningOnDay(DateTime date, double seconds) {
		boolean generate = this.generateAlertOnCheck;
		boolean over = false;
		try {
			this.generateAlertOnCheck = false;
			if (rulesetInfo.producesAlerts()) {
				// over the limit within the next 30 minutes
				if (!isOverHourRuleOnDay(date, seconds) && isOverHourRuleOnDay(date, seconds + 1800.0)) {
					over = true;
				}
				this.generateAlertOnCheck = generate;
				if (over && this.generateAlertOnCheck) {
					Alert alert = new Alert("Day/Hour Warning",
							"Within the next 30 minutes you will need to stop and go Off Duty or you will be Out-Of-Service for driving more then "
							+ (int) rulesetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " hours in "
							+ (int) rulesetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO) + " days.", date,
							"Warning");
					alerts.add(alert);
					over = true;
				}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Same 30-minute probe for the on-duty rule. Seconds are converted to hours for the check, and
	 * the silenced calls leave the extension counter unchanged.
	 */
	private boolean isOverOnDutyWarningOnDay(DateTime date, double seconds) {
		boolean generate = this.generateAlertOnCheck;
		boolean over = false;
		try {
			this.generateAlertOnCheck = false;
			if (rulesetInfo.producesAlerts()) {
				if (!getOverOnDutyRuleAlertsForDateCMC(date, seconds / 3600.0)
						&& getOverOnDutyRuleAlertsForDateCMC(date, (seconds + 1800.0) / 3600.0)) {
					over = true;
				}
				this.generateAlertOnCheck = generate;
				if (over && this.generateAlertOnCheck) {
					Alert alert = new Alert("On Duty Warning",
							"Within the next 30 minutes you will need to stop and go Off Duty or you will be Out-Of-Service.",
							date, "Warning");
					alerts.add(alert);
					over = true;
				}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Same 30-minute probe for the driving limit; drivingLimit is in hours, and seconds is
	 * converted before each check.
	 */
	private boolean isOverDrivingWarningOnDay(DateTime date, double seconds, double drivingLimit) {
		boolean generate = this.generateAlertOnCheck;
		boolean over = false;
		try {
			this.generateAlertOnCheck = false;
			if (rulesetInfo.producesAlerts()) {
				if (!getOverDrivingRuleAlertsForDateCMC(date, seconds / 3600.0, drivingLimit)
						&& getOverDrivingRuleAlertsForDateCMC(date, (1800.0 + seconds) / 3600.0, drivingLimit)) {
					over = true;
				}
				this.generateAlertOnCheck = generate;
				if (over && this.generateAlertOnCheck) {
					Alert alert = new Alert("Driving Warning",
							"Within the next 30 minutes you will need to stop and go Off Duty or you will be Out-Of-Service.",
							date, "Warning");
					alerts.add(alert);
					over = true;
				}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return over;
	}

	/**
	 * Adds the on-duty limit warning record; the caller has already decided that it applies.
	 */
	private void isOverOnDutyLimitWarningOnDay(DateTime date) {
		try {
			if (rulesetInfo.producesAlerts() && generateAlertOnCheck) {
				Alert alert = new Alert("On-Duty Limit Warning",
						"Within the next 30 minutes you will need to stop and go Off Duty or you will be Out-Of-Service for being On-Duty and Driving more than "
						+ (int) rulesetInfo.getOnDutyLimit() + " since coming on duty.", date, "Warning");
				alerts.add(alert);
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a plain insufficient off-duty warning record for the day.
	 */
	private void isOverOffDutyWarningOnDay(DateTime date) {
		try {
			if (rulesetInfo.producesAlerts() && generateAlertOnCheck) {
				Alert alert = new Alert("Off-Duty Warning", "Insufficeint Off-Duty time has been taken.", date,
						"Warning");
				alerts.add(alert);
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the off-duty splitting warning record for the day.
	 */
	private void isOverOffDutySplittingWarningOnDay(DateTime date) {
		try {
			if (rulesetInfo.producesAlerts() && generateAlertOnCheck) {
				Alert alert = new Alert("Off-Duty Splitting Warning",
						"Insufficeint Off-Duty time has been taken today. The required Off-Duty time can be taken in 2, 2 hours or more segments to reach the minimum Off-Duty or Sleeper Berth time.",
						date, "Warning");
				alerts.add(alert);
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the current status is On Duty or Driving and the seconds since the time
	 * getLastLogDateAfterOnDuty returns lie within the last 30 minutes before the off-duty rule.
	 * Example: an 8 h rule (28800 s) with 27500 s elapsed gives true. Without such a date the
	 * elapsed time stays 0, which lies in that window only for rules under half an hour.
	 */
	private boolean calculateOffDutyWarningForToday() {
		try {
			if (rulesetInfo.producesAlerts()) {
				double secondsSinceOffDuty = 0;
				DateTime currentDateTime = new DateTime(DateTimeZone.forID(timeZone));
				String lastLogDateAfterOnDuty = driverLogCache.getLastLogDateAfterOnDuty(currentDateTime);
				if (lastLogDateAfterOnDuty != null && !lastLogDateAfterOnDuty.equals("")) {
					DateTime lastLogDate = new DateTime(lastLogDateAfterOnDuty, DateTimeZone.forID(timeZone));
					secondsSinceOffDuty = (currentDateTime.getMillis() - lastLogDate.getMillis()) / 1000L;
				}
				String currentType = driverLogCache.getCurrentDriverStatus().getDriverLogType();
				if (currentType != null && (currentType.equals("On Duty") || currentType.equals("Driving"))
						&& secondsSinceOffDuty < rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60.0 * 60.0
						&& secondsSinceOffDuty + 1800.0 > rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60.0 * 60.0) {
					return true;
				}
			}
		} catch (RulesetNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Start of the first non-rest entry after the latest daily reset on date, from logs of the
	 * three days before through date. It uses the daily pass's deferral detection and filter
	 * order, without the sleeper berth branch. It then clears deferralDay1, deferralDay2 and the
	 * stored deferral seconds, which changes the state the daily pass reads. Returns null when no
	 * reset or no non-rest entry is found, or on any exception.
	 */
	public DateTime dateOfFirstDutyStatusAfterResetForDay(DateTime date) {
		try {
			ArrayList<DriverStatus> totalLogs = new ArrayList<DriverStatus>();
			for (DateTime day = date.minusDays(3); day.isBefore(date) || day.isEqual(date); day = day.plusDays(1)) {
				ArrayList<DriverStatus> logList = driverLogCache.getLogsForDayForCMC(day.getYear(),
						day.getMonthOfYear(), day.getDayOfMonth(), true);
				if (logList != null && logList.size() > 0) {
					totalLogs.addAll(logList);
				}
			}
			Collections.sort(totalLogs);
			boolean startDeferral = false;
			if (rulesetInfo.defaultDeferralAllowed()) {
				for (DateTime deferralDate : calculateDeferralForCMC(totalLogs,
						rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO), true, date)) {
					if (checkTwoDates(deferralDate, date) && (deferralDay1 == null || !checkTwoDates(deferralDay1, date.minusDays(1)))) {
						deferralDay1 = deferralDate;
						deferralDay2 = deferralDate.plusDays(1);
						startDeferral = true;
					}
				}
			}
			double resetDuration;
			if (rulesetInfo.defaultDeferralAllowed() && deferralDay1 != null && deferralDay2 != null
					&& deferralDay != null && deferralDay.get(deferralDay1) != null
					&& deferralDay.get(deferralDay1).doubleValue() > 0.0 && checkTwoDates(deferralDay2, date)) {
				resetDuration = rulesetInfo.getOffDutyRule24Hours() * 60.0 * 60.0
						+ (rulesetInfo.getOffDutyRule24Hours() * 60.0 * 60.0 - deferralDay.get(deferralDay1).doubleValue());
				startDeferral = true;
			} else if (rulesetInfo.getOffDutyRule24Hours() > 0.0 && !startDeferral
					&& rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0.0) {
				resetDuration = rulesetInfo.getOffDutyRule24Hours() * 60.0 * 60.0;
			} else {
				resetDuration = rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60.0 * 60.0;
			}
			ArrayList<ArrayList<DriverStatus>> filtered;
			if (rulesetInfo.getOffDutyRule24Hours() > 0.0 && !startDeferral && rulesetInfo.getOffdutySplittingRule() > 0.0) {
				filtered = filterLogsAfterResetSplitting(totalLogs, rulesetInfo.getOffDutyRule24Hours() * 60.0 * 60.0, true,
						date);
			} else if (checkTwoDates(deferralDay2, date)) {
				filtered = filterLogsAfterReset(totalLogs, resetDuration, true, date);
			} else if (rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0.0
					&& rulesetInfo.getOffDutyRule24Hours() > 0.0 && !startDeferral) {
				filtered = filterLogsAfterResetForCMC(totalLogs, resetDuration, true, date);
			} else if (!(rulesetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) > 0.0)
					&& !checkTwoDates(startDate, date)) {
				filtered = null;
			} else {
				filtered = filterLogsAfterReset(totalLogs, resetDuration, true, date);
			}
			if (deferralDay1 != null && deferralDay != null) {
				deferralDay.put(deferralDay1, 0.0);
			}
			deferralDay2 = null;
			deferralDay1 = null;
			if (filtered != null && filtered.size() != 0) {
				ArrayList<DriverStatus> filteredLogGroup = filtered.get(filtered.size() - 1);
				ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
				unpairedDutyStatuses.add("Rest");
				unpairedDutyStatuses.add("Off Duty");
				unpairedDutyStatuses.add("Sleeper Berth");
				unpairedDutyStatuses.add("Sleeper Berth - Passenger");
				unpairedDutyStatuses.add("Off Duty - Passenger");
				unpairedDutyStatuses.add("Waiting Time");
				// Skips the rest entries at the head of the last group.
				for (DriverStatus status : filteredLogGroup) {
					if (unpairedDutyStatuses.contains(status.getDriverLogType())) {
						continue;
					}
					return status.getDriverLogStartTime();
				}
				return null;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
		
	// Checks for a reset when the sleeper berth split option applies
	private ArrayList<ArrayList<DriverStatus>> filterLogsAfterSleeperBerthSplittingReset(
			ArrayList<DriverStatus> dutyStatuses, double DW_REGULATION_HOURS,
			boolean returnLogResults,DateTime date) {
		// Reset search for sleeper berth split rulesets. A Sleeper Berth run of at least the split
		// rule length, or any rest run of DW_REGULATION_HOURS, adds to a running sum, and reaching
		// DW_REGULATION_HOURS is a reset. Shorter split runs also store their end time in
		// sbSegments. Example: a 10 h requirement and 2 h split rule, with 7 h Sleeper Berth,
		// work, then 3 h Sleeper Berth, sum to 36000 s, a reset at the second run, and both end
		// times are stored. Results follow filterLogsAfterReset.
		ArrayList<ArrayList<DriverStatus>> results = new ArrayList<ArrayList<DriverStatus>>();
		ArrayList<String> unpairedDutyStatuses = new ArrayList<String>();
		unpairedDutyStatuses.add("Off Duty");
		unpairedDutyStatuses.add("Sleeper Berth");
		unpairedDutyStatuses.add("Rest");
		unpairedDutyStatuses.add("Sleeper Berth - Passenger");
		unpairedDutyStatuses.add("Off Duty - Passenger");
		unpairedDutyStatuses.add("Waiting Time");
		double shiftRegulationSeconds = (rulesetInfo.getSleeperBerthSplitRule()* 60 * 60);
		ArrayList<DriverStatus> validLogs;
		if (dutyStatuses != null) {
			validLogs = null;
			double durationInSecondsForDayGroup = 0;
			int segmentCount = 0;
			for (int i = 0; i < dutyStatuses.size(); i++) {
				DriverStatus status = dutyStatuses.get(i);
				String previousDutyType = status.getDriverLogType();
				if (unpairedDutyStatuses.contains(previousDutyType)) {
					i++;
					DriverStatus nextLog = null;
					if (i < dutyStatuses.size()) {
						nextLog = dutyStatuses.get(i);
					}
					double durationInSeconds = durationInSecondsForLog(status,nextLog);
					double sleeperSeconds;
					if (previousDutyType.contains("Sleeper Berth")) {
						sleeperSeconds = durationInSeconds;
					} else {
						sleeperSeconds = 0;
					}

					// remember where a sleeper berth split segment ends
					if (sleeperSeconds >= shiftRegulationSeconds && sleeperSeconds < DW_REGULATION_HOURS
							&& (nextLog == null || !nextLog.getDriverLogType().contains("Sleeper Berth"))) {
						DateTime endTime = status.getDriverLogStartTime();
						if (nextLog != null) {
							endTime = nextLog.getDriverLogStartTime();
						}
						if (sbSegments == null) {
							sbSegments = new HashSet<DateTime>();
						}
						sbSegments.add(endTime);
					}
					if (sleeperSeconds >= shiftRegulationSeconds|| durationInSeconds >= DW_REGULATION_HOURS) {
						durationInSecondsForDayGroup += durationInSeconds;
						if (durationInSecondsForDayGroup >= DW_REGULATION_HOURS) {
							if (validLogs == null) {
								validLogs = new ArrayList<DriverStatus>();
							}
							if (validLogs.size() > 0 && returnLogResults == true) {
								int totalNumberLogsFromEnd = (i - segmentCount - 1);
								int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;
								for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
									validLogs.remove(k);
								}
								if (totalNumberLogsFromEnd >= 1) {
									totalNumberLogsFromEnd -= 1;
									if (totalNumberLogsFromEnd >= validLogs.size()) {
										totalNumberLogsFromEnd = validLogs.size() - 1;
									}
									DriverStatus statusA = validLogs
											.get(totalNumberLogsFromEnd);
									int startIndex = totalNumberLogsFromStart - 1;
									DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
									DateTime endTime = statusB
											.getDriverLogStartTime();
									long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
											- (int) statusB.getDriverLogStartTime().getMillis();
									long actualEndTime = endTime.getMillis()
											+ offsetMillis;
									DateTime actualEndDateTime = new DateTime(
											actualEndTime,
											DateTimeZone.forID(timeZone));
									if (actualEndDateTime.isBefore(date) == false) {
										ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
										toReturnB.addAll(validLogs);
										results.add(toReturnB);
									}
								} else {
									results.add(new ArrayList<DriverStatus>());
								}
								validLogs.clear();
							}
							int k = i;
							DriverStatus previousLog2 = null;
							double duration = 0;
							while (k < dutyStatuses.size()) {
								DriverStatus theCurrentDutyLog = dutyStatuses
										.get(k);
								if (previousLog2 != null) {
									if (unpairedDutyStatuses.contains(previousLog2.getDriverLogType()) == false) {
										duration = 0;
									}
									else {
										duration += durationInSecondsForLog(previousLog2, theCurrentDutyLog);
										if ((duration >= DW_REGULATION_HOURS)&& (returnLogResults == true)) 
										{
											break;
										}
									}
								}
								validLogs.add(theCurrentDutyLog);
								k++;
								previousLog2 = theCurrentDutyLog;
							}
							if (returnLogResults == false) {
								results.add(validLogs);
								return results;
							}
							segmentCount = i;
							durationInSecondsForDayGroup = 0;
							durationInSeconds = 0;
						}
					}
					String nextEntryType;
					if (nextLog != null) {
						nextEntryType = nextLog.getDriverLogType();
					} else {
						nextEntryType = "";
					}
					int unpairedCount = 1;
					int followingIndex;
					while (true) {
						if (unpairedDutyStatuses.contains(nextEntryType) == false) {
							followingIndex = segmentCount;
							break;
						}
						unpairedCount++;
						followingIndex = i + 1;
						DriverStatus followingLog;
						if (followingIndex < dutyStatuses.size()) {
							followingLog = dutyStatuses.get(followingIndex);
						} else {
							followingLog = null;
						}
						durationInSeconds += durationInSecondsForLog(nextLog, followingLog);
						double sleeperSeconds2;
						if (nextEntryType.contains("Sleeper Berth")) {
							sleeperSeconds2 = durationInSeconds;
						} else {
							sleeperSeconds2 = 0;
						}
						if (sleeperSeconds2 >= shiftRegulationSeconds && sleeperSeconds2 < DW_REGULATION_HOURS
								&& (followingLog == null || !followingLog.getDriverLogType().equals("Sleeper Berth"))) {
							DateTime endTime = nextLog.getDriverLogStartTime();
							if (followingLog != null) {
								endTime = followingLog.getDriverLogStartTime();
							}
							if (sbSegments == null) {
								sbSegments = new HashSet<DateTime>();
							}
							sbSegments.add(endTime);
						}
						if (sleeperSeconds2 >= shiftRegulationSeconds || durationInSeconds >= DW_REGULATION_HOURS) {
							durationInSecondsForDayGroup += durationInSeconds;
							if (durationInSecondsForDayGroup >= DW_REGULATION_HOURS) {
								if (validLogs == null) {
									validLogs = new ArrayList<DriverStatus>();
								}
								if (validLogs.size() > 0 && returnLogResults == true) {
									int totalNumberLogsFromEnd = (followingIndex - segmentCount - unpairedCount);
									int totalNumberLogsFromStart = segmentCount + totalNumberLogsFromEnd;
									for (int k = totalNumberLogsFromEnd + 1; k < validLogs.size();) {
										validLogs.remove(k);
									}
									if (totalNumberLogsFromEnd >= 1) {
										totalNumberLogsFromEnd -= 1;
										if (totalNumberLogsFromEnd >= validLogs.size()) {
											totalNumberLogsFromEnd = validLogs.size() - 1;
										}
										DriverStatus statusA = validLogs.get(totalNumberLogsFromEnd);
										int startIndex = totalNumberLogsFromStart - 1;
										DriverStatus statusB = startIndex < dutyStatuses.size() ? dutyStatuses.get(startIndex) : null;
										DateTime endTime = statusB.getDriverLogStartTime();
										long offsetMillis = (int) statusA.getDriverLogStartTime().getMillis()
												- (int) statusB.getDriverLogStartTime().getMillis();
										long actualEndTime = endTime.getMillis() + offsetMillis;
										if (new DateTime(actualEndTime, DateTimeZone.forID(timeZone)).isBefore(date) == false) {
											ArrayList<DriverStatus> toReturnB = new ArrayList<DriverStatus>();
											toReturnB.addAll(validLogs);
											results.add(toReturnB);
										}
									} else {
										results.add(new ArrayList<DriverStatus>());
									}
									validLogs.clear();
								}
								int k2 = followingIndex;
								DriverStatus previousLog2 = null;
								double duration = 0;
								while (k2 < dutyStatuses.size()) {
									DriverStatus theCurrentDutyLog = dutyStatuses.get(k2);
									if (previousLog2 != null) {
										if (unpairedDutyStatuses.contains(previousLog2.getDriverLogType()) == false) {
											duration = 0;
										} else {
											duration += durationInSecondsForLog(previousLog2, theCurrentDutyLog);
											if ((duration >= DW_REGULATION_HOURS) && (returnLogResults == true)) {
												break;
											}
										}
									}
									validLogs.add(theCurrentDutyLog);
									k2++;
									previousLog2 = theCurrentDutyLog;
								}
								if (returnLogResults == false) {
									results.add(validLogs);
									return results;
								}
								durationInSecondsForDayGroup = 0;
								break;
							}
						}
						if (followingLog != null) {
							nextEntryType = followingLog.getDriverLogType();
						} else {
							nextEntryType = "";
						}
						i = followingIndex;
						nextLog = followingLog;
					}
					segmentCount = followingIndex;
				}
			}
		}
		else {
			validLogs = null;
		}
		if (validLogs != null && returnLogResults == true) {
			results.add(validLogs);
		}
		if (results.size() > 0 && returnLogResults == true) {
			return results;
		} else {
			return null;
		}
	}

	private void generateAlertsOnCheck(boolean generate) {
		this.generateAlertOnCheck = generate;
	}

	/**
	 * 23:59:59 of the argument's calendar day, taken from its own zone fields and built in
	 * timeZone.
	 */
	private DateTime getEndOfDate(DateTime periodDate) {
	  	  return new DateTime(periodDate.getYear(),periodDate.getMonthOfYear(),periodDate.getDayOfMonth(),0,0,0,0,DateTimeZone.forID(timeZone)).plusDays(1).minusSeconds(1);
	}
		
	/**
	 * Same as releaseCaches: drops the log cache and the calculation state.
	 */
	public void clearCaches() {
		releaseCaches();
	}
	
	public void releaseCaches() {
		releaseDriverLogCache();
		releaseCalculationCache();
	}

	public void releaseDriverLogCache() {
		driverLogCache = null;
	}
	
	/**
	 * Resets the run state, including setting rulesetInfo and alerts to null. getAlertsForDateCMC
	 * then returns null, and setRuleset must run before the next calculation.
	 */
	public void releaseCalculationCache() {
		hoursWorkedSinceDayCache = null;
		hoursDrivenSinceDayCache = null;
		resetDates = new ArrayList<DateTime>();
		offDutyResetDates = new ArrayList<DateTime>();
		daysBack = 0;
		calculationsPerformedSinceLastRebuild = false;
		daysAddedForRuleset = 0;
		daysAddedForRuleset = 0;
		startDate = null;
		deferralDay = null;
		deferralDay2 = null;
		generateAlertOnCheck = true;
		alerts = null;
		lastMainReset = null;
		counter = 0;
		rulesetInfo = null;
		previousMainReset = null;
		periodStartDate = null;
		periodEndDate = null;
		sbSegments = null;
	}
	
	/**
	 * Returns the list object the last run filled; a later run clears that same object while the
	 * field still holds it.
	 */
	public ArrayList<Alert> getAlertsForDateCMC() {
		return alerts;
	}

	/**
	 * Returns a recorded split end time on the same calendar day as date1, or null; when several
	 * fall on that day, HashSet iteration order decides which one is returned.
	 */
	private DateTime isSetContainDate(DateTime date1) {
		if(sbSegments != null) {
			for(DateTime date:sbSegments) {
				if (checkTwoDates(date,date1) ==true) {
					return date;
				}
			}
		}
		return null;
	}

	public void _generateDriverLogCacheForOneCallSummary(int moth,int year,int mode) {
		
	}
	
	/**
	 * Entries starting strictly after the given time; an entry starting exactly at it is dropped.
	 */
	private ArrayList<DriverStatus> filterLogs(ArrayList<DriverStatus> logsAfterReset,DateTime isSetContainDate) {
		ArrayList<DriverStatus> logsAfterResetOnly = new ArrayList<DriverStatus>();
		for(int i=0;i<logsAfterReset.size();i++) {
			DriverStatus status = logsAfterReset.get(i);
			DateTime date = status.getDriverLogStartTime();	
			if (date.isAfter(isSetContainDate)) {
				logsAfterResetOnly.add(status);
			}
		}
		return logsAfterResetOnly;
	}

	/**
	 * Whole seconds between the two start times via Seconds.secondsBetween. Unlike
	 * durationInSecondsForLog, an open last entry runs to now even on past days, and a null status
	 * gives 0.
	 */
	public double gaugeDurationInSecondsForLog(DriverStatus status,
			DriverStatus nextStatus) {
		DateTime startTime = null;
		DateTime endTime = null;
		if (status != null) {
			startTime = status.getDriverLogStartTime();
		}
		if (nextStatus != null) {
			endTime = nextStatus.getDriverLogStartTime();
		}
		if (startTime == null) {
			return 0;
		}
		if (endTime == null) {
			DateTime currentDateTime = new DateTime(DateTimeZone.forID(timeZone));
			return Seconds.secondsBetween(startTime,currentDateTime).getSeconds(); 
		}
		return Seconds.secondsBetween(startTime,endTime).getSeconds();
	}

	// Type of the most recent duty status in the list
	public String getRecentStatusTypeFromLogs(ArrayList<DriverStatus> value) {
		// Takes the list's last element, so callers pass lists in time order; null or empty gives
		// an empty string.
		String type = "";
		
		if (value != null && value.size() > 0) {
			type =  value.get(value.size()-1).getDriverLogType();
		}
		return type;
	}

	// Start time of the latest On Duty or Driving status starting at or after logDate
	public DateTime getFirstOndutyStatusTimeFromLogs(ArrayList<DriverStatus> dutyStatuses, DateTime logDate) {
		// Passing logDate minus one second to the strict-after filter keeps an entry starting
		// exactly at logDate. The scan then runs from the end, so the latest qualifying entry is
		// returned. A null logDate leaves the list unfiltered.
		DateTime retval = null;
		ArrayList<String> validDriving = new ArrayList<String>();
		validDriving.add("On Duty");
		validDriving.add("Driving");
		if(logDate!=null) {
			dutyStatuses=filterLogs(dutyStatuses,logDate.minusSeconds(1));
		}
		for(int i=dutyStatuses.size()-1;i>=0;i--) {
			DriverStatus status = dutyStatuses.get(i);
			if (validDriving.contains(status.getDriverLogType())) {
				retval = status.getDriverLogStartTime();
				return retval;
			}
		}
		return retval;
	}

}
