/*
 * Builds an in-memory view of a driving ruleset from an Apple property-list stream, and keeps one
 * shared instance for the app. getInstance opens raw Android resources and passes each stream to a
 * constructor. Each constructor sets rulesetChoice as "name - variant" and runs _commonInit.
 * _commonInit sets the region flags by substring tests, then calls producesAlerts, which parses
 * the stream and lets readPropertiesFromDictionary fill the limit fields. Most limits live in
 * two-slot arrays indexed by DRIVING_OPTION. The getters then return the values cached during
 * construction, without parsing again.
 */
package com.valvotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.sf.plist.NSArray;
import net.sf.plist.NSBoolean;
import net.sf.plist.NSDictionary;
import net.sf.plist.NSNumber;
import net.sf.plist.NSObject;
import net.sf.plist.NSString;
import net.sf.plist.io.PropertyListParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds the limits read from one parsed ruleset. The two-slot arrays use slot 0 for
 * solo driving and slot 1 for two-up driving. Slots whose keys are absent from the plist keep
 * their Java defaults (0, false or an empty list).
 */
public class RulesetInfo {
	/**
	 * Maps solo and two-up driving to the array slot used by every per-option field and getter.
	 */
	public static enum DRIVING_OPTION {
		SOLO(0), TWO_UP(1);

		public final int index;

		DRIVING_OPTION(int index) {
			this.index = index;
		}
		
		/**
		 * Filled once in the static block from every enum constant, so it holds exactly the keys 0
		 * and 1.
		 */
		private static final Map<Integer, DRIVING_OPTION> lookup = new HashMap<Integer, DRIVING_OPTION>();

		static {
			for (DRIVING_OPTION s : EnumSet.allOf(DRIVING_OPTION.class)) {
				lookup.put(s.index, s);
			}
		}

		/**
		 * Returns the constant whose index matches, or null for any other number (for example 2 or
		 * -1), because the lookup map has no entry for it.
		 */
		public static DRIVING_OPTION forIndex(int index) {
			return lookup.get(index);
		}
	}
	
	// The actual ruleset properties as loaded from the property list file.
	private NSDictionary rulesetProperties;
	// Is this an Australian ruleset?
	private boolean b_isAustralianRuleset;
	private boolean b_isCanadianRuleset;
	private boolean b_isCanadianOilFieldRuleset;
	private boolean b_isMexicanRuleset;
	// Is this a ruleset with two up info?
	private boolean b_containsTwoUpInfo;
	// Does this ruleset produce alerts?
	private boolean b_producesAlerts;

	/**
	 * Shared instance returned by getInstance. Both reset and clearRulesetInstance set it back to
	 * null, so the next getInstance call reads the resources again.
	 */
	private static volatile RulesetInfo ruleSetInfoInstance = null;
	/**
	 * Stream parsed by getRulesetProperties during construction. Only the InputStream constructor
	 * assigns it, and it must do so before init runs.
	 */
	private InputStream ruleSetFile;

	/**
	 * False while _commonInit runs, so the is* checks and producesAlerts compute their values from
	 * rulesetChoice and the plist. Once true, those methods return the cached fields.
	 */
	private boolean initializationDone;

	
	/**
	 * Builds the shared instance only when none exists; otherwise it returns the existing one and
	 * ignores all three arguments. The filename is resolved as a raw resource in the app's
	 * package, and rulesetName must follow the "name - variant" form that
	 * readPropertiesFromDictionary splits on.
	 */
	public static RulesetInfo getInstance(String rulesetName, String filename, 
			Context context) {
		if (ruleSetInfoInstance == null) {
			// Load the default ruleset first, then the requested one.
			int defaultRulesetId = context.getResources().getIdentifier("raw/limited_default", "raw", context.getPackageName());
			// This call sits outside the try, so a missing default resource throws straight to the
			// caller.
			InputStream is = context.getResources().openRawResource(defaultRulesetId);
			// This name is split on " - " during parsing, which gives "7/60 Rule" as the key
			// looked up in the default file's day_hour_rules.
			String defaultRulesetName = "No Alerts - 7/60 Rule";

		    try {
				// Assigned to the shared field right away, so it stays in place if the next steps
				// fail.
				ruleSetInfoInstance = new RulesetInfo(defaultRulesetName, is);
				
				// getIdentifier returns 0 when no raw resource matches the filename;
				// openRawResource then throws a Resources.NotFoundException, which the generic
				// catch below logs.
				int rulesetId = context.getResources().getIdentifier("raw/" + filename, "raw", context.getPackageName());
				is = context.getResources().openRawResource(rulesetId);

				// On success this replaces the default, which was built only as a fallback.
				ruleSetInfoInstance = new RulesetInfo(rulesetName, is);
			} catch (Exception e) {
				e.printStackTrace();
				// Only RulesetNotFoundException gets a retry of the requested file. Any other
				// exception leaves the last instance assigned, which may be the default or null.
				if (e instanceof RulesetNotFoundException) {
					try {
						// Repeats the requested lookup once with a freshly opened stream, because
						// the previous stream may already have been read.
						int rulesetId = context.getResources().getIdentifier("raw/" + filename, "raw", context.getPackageName());
						is = context.getResources().openRawResource(rulesetId);
						
						ruleSetInfoInstance = new RulesetInfo(rulesetName, is);
					} catch (Resources.NotFoundException e1) {
						e1.printStackTrace();
					} catch (RulesetNotFoundException e1) {
						e1.printStackTrace();
						// A second RulesetNotFoundException falls back to the default ruleset and
						// saves it as the current choice.
						try {
							Logger log = LoggerFactory.getLogger("BB_LOGS");
							log.info("     Exception while loading ruleset = RulesetNotFoundException");
							log.info("     Loading default ruleset..." + defaultRulesetName);
							is = context.getResources().openRawResource(defaultRulesetId);
							ruleSetInfoInstance = new RulesetInfo(defaultRulesetName,is);		
							// The "rule" and "rulename" preferences are overwritten, so later code
							// reading those settings sees the default file and name rather than
							// the failed request.
							setSetting("rule","limited_default", context);
							setSetting("rulename","No Alerts - 7/60 Rule", context);
						}catch (Resources.NotFoundException e2){
							e1.printStackTrace();
						} catch (RulesetNotFoundException e2) {
							e1.printStackTrace();
						}
					}
				}
			}
		} 
		// May be null if building the default threw anything other than RulesetNotFoundException.
		return ruleSetInfoInstance;
	}
	
	/**
	 * Drops the shared instance so the next getInstance call rebuilds it, for example after the
	 * user picks another ruleset.
	 */
	public static void reset() {
		ruleSetInfoInstance = null;
	}
	
	/**
	 * Filled from off_duty_rule for rulesets that are not Australian; only the solo slot is ever
	 * set.
	 */
	private double[] offDutyRule = new double[2];
	// used for Canada based rules
	private double[] sleeperBerthRule = new double[2];
	// off duty limit after certain period
	private double[] mandatoryOffDutyRule = new double[2];
	// Used for Canada based rules
	private double[] drivingRule = new double[2];
	// Used for Canada based rules
	private double[] onDutyRule = new double[2];
	// used for Australian based rules
	private double[] workRule = new double[2];
	private double[] restRule = new double[2];
	// this is day rule corresponding to the day_hour_rule property
	private int[] dayRule1 = new int[2];
	// this is hour rule corresponding to the day_hour_rule property
	private double[] hourRule1 = new double[2];
	// this is day rule corresponding to the day_hour_rule property of higher
	// hour in prev. element
	private int[] dayRule2 = new int[2];
	// this is hour rule corresponding to the day_hour_rule property of higher
	// hour in prev. element
	private double[] hourRule2 = new double[2];
	
	/**
	 * Solo slot from main_reset when that key is present; two-up slot from two_up_main_reset,
	 * which is required once the choice mentions Two-up.
	 */
	private double[] resetRule = new double[2];
	private int mandatoryDayResetRule;
	// Used to store the work break rule
	ArrayList[] workBreakRule = new ArrayList[2];
	// Used to store the work rule break length
	private int[] workRuleBreakLength = new int[2];
	// Used to store extra information to be displayed in the summary section for
	// a ruleset.
	String summaryBackground = "";

	// used for Canada base rule
	private double offDutyRule24Hours=0;
	/**
	 * Optional off_duty_split value; stays 0 when the key is absent or the ruleset is Australian.
	 */
	private double offDutySplit=0;
	private double onDutyLimit=0;
	// used for Canada base rule
	private double onDuty16HourAllowed=0;
	/**
	 * Optional mandatory_main_reset_period value; stays 0 when absent.
	 */
	private double mandatoryMainResetPeriod=0;
	/**
	 * Stays null unless the plist has main_reset_periods; callers of getMainResetPeriod must
	 * handle null.
	 */
	private String[] main_reset_period=null;
	// used for Oil field rules in Canada
	private  int newOilFieldMainReset=0;
	
	/**
	 * Set from the wait_time boolean, and only for rulesets that are not Australian.
	 */
	private boolean waitTime = false;
	// Support backwards compatibility for break rule alerts
	private boolean breakRuleAlertForPastDays;
	/**
	 * From sleeper_berth_splitting_rule when present; setSleeperBerthSplitRule can overwrite it
	 * later.
	 */
	private double sleeperBerthSplitRule = 0;
	// Support backwards compatibility for 16 and 8 hour overhour alert.
	// Default is 24 hr alert.
	private boolean overHourAlertForDayRule;
	// support riding as a passenger exception from Default ruleset.
	private boolean ridingAsPassengerException;
	// used to store the default Mandatory Reset
	private boolean mandatoryMainReset;
	
	/**
	 * False unless the plist has 160KM_allowed set to true.
	 */
	private boolean canada160KmAllowed;
	// used to store Alberta Canada specific work_rule
	ArrayList[] albertaWorkBreakRule = new ArrayList[2];
	// Used to store Alberta Canada work rule break length
	ArrayList[] albertaWorkRuleBreakLength = new ArrayList[2];
	/**
	 * From deferral_allowed; false when the key is absent or the ruleset is Australian.
	 */
	private boolean deferalAllowed;

	/**
	 * Either "name - d/h Rule" or "name - Solo: d/h Rule, Two-up: d/h Rule". The text after " - "
	 * must match a key in day_hour_rules exactly.
	 */
	private String rulesetChoice;
	
    /**
     * Passing day 6 and hour 60.0 gives the choice "name - 7/60.0 Rule", because day is shown plus
     * one and a double prints with ".0".
     */
    public RulesetInfo(String name, int day, double hour) throws RulesetNotFoundException {
        init(name, day, hour, null, null);
    }

    /**
     * Builds the combined solo and two-up choice string, so the plist must hold both
     * day_hour_rules and two_up_day_hour_rules with matching keys.
     */
    public RulesetInfo(String name, int day, double hour, int twoUpDay, 
    		double twoUpHour) throws RulesetNotFoundException {
        init(name, day, hour, twoUpDay, twoUpHour);
    }

    /**
     * The stream is stored before init because producesAlerts, called from _commonInit, parses it.
     */
    public RulesetInfo(String rulesetName, InputStream is) throws RulesetNotFoundException{
    	ruleSetFile = is;
    	init(rulesetName);
	}

    /**
     * ruleName is used only in the log lines. Any parse or cast failure is logged and turns into a
     * null return, so the caller fails later when it reads keys from the dictionary.
     */
    private NSDictionary getRulesetProperties(String ruleName) {
    	NSDictionary dict = null;
		try {
			java.util.logging.Logger.getLogger(RulesetInfo.class.toString()).log(Level.INFO, "Loading ruleset: " + ruleName);
	        dict = (NSDictionary) PropertyListParser.parse(ruleSetFile);
		} catch (Exception e) {
			java.util.logging.Logger.getLogger(RulesetInfo.class.toString()).log(
					Level.SEVERE, "Exception trying to load ruleset with name: " + ruleName, e);
		}
        return dict;
     }

	/**
	 * Joins the two parts with " - ", the same separator readPropertiesFromDictionary splits on;
	 * for example ("X", "7/60 Rule") gives "X - 7/60 Rule".
	 */
	public RulesetInfo(String rulesetName, String ruleVariant) throws RulesetNotFoundException {
		init(rulesetName + " - " + ruleVariant);
	}
	
    public boolean isAustralianRuleset() {
    	// The value is true if the choice contains any of the three driver-type phrases anywhere,
    	// not only in the name part.
    	if (!initializationDone) {
    		b_isAustralianRuleset =
                    rulesetChoice.indexOf("Standard Driver") != -1 ||
                            rulesetChoice.indexOf("BFM Driver") != -1 ||
                            rulesetChoice.indexOf("AFM Driver") != -1;
    	}
        return b_isAustralianRuleset;
	}

    public boolean isCanadianRuleset() {
    	// Any occurrence of "Canada" counts, so oil field choices are Canadian too.
    	if (!initializationDone) {
    		b_isCanadianRuleset = rulesetChoice.indexOf("Canada") != -1;
    	}
		return b_isCanadianRuleset;
	}
    
      public boolean isCanadianOilFieldRuleset() {
    	 // Has no fallback computation: the value is only set in the non-Australian branch of
    	 // readPropertiesFromDictionary.
    	 return b_isCanadianOilFieldRuleset;
	}

    public boolean isMexicanRuleset() {
    	if (!initializationDone) {
    		b_isMexicanRuleset =
        			rulesetChoice.indexOf("Mexico") != -1;
    	}
        return b_isMexicanRuleset;
	}
    
    public boolean isPassengerOrOperational() {
		// A solo hour of -1 marks the operational or passenger option. hourRule2 is also forced to
		// -1 when no second solo rule was found, so a plist with a single day_hour_rules key makes
		// this return true.
		return (hourRule1[DRIVING_OPTION.SOLO.index]==-1) || (hourRule2[DRIVING_OPTION.SOLO.index]==-1);
	}

    public int rankHourRules() {
    	// Returns 1 only when the first solo hour is strictly larger: 70 against 60 gives 1, while
    	// a tie such as 60 against 60 gives 2.
    	return this.hourRule1[DRIVING_OPTION.SOLO.index] > hourRule2[DRIVING_OPTION.SOLO.index] ? 1 : 2;
    }

    public boolean containsTwoUpInfo() {
    	if (!initializationDone) {
    		// Used while parsing, before the flag is final, which is why the recompute happens
    		// whenever initialization is not done.
    		b_containsTwoUpInfo = containsTwoUpInfo(rulesetChoice);
    	}
        return b_containsTwoUpInfo;
	}

    public static boolean containsTwoUpInfo(String rulesetChoice) {
		// Case-sensitive substring test on the whole choice string.
		return rulesetChoice.indexOf("Two-up") != -1;
	}

    public boolean producesAlerts() throws RulesetNotFoundException {
    	if (!initializationDone) {
	    	// Start out trying to see if the ruleset has the "produce_alerts" property.
			String rulesetName = rulesetChoice.split(" - ")[0];
			rulesetProperties = getRulesetProperties(rulesetName);
			// All limit fields are filled here, as a side effect of the first producesAlerts call
			// made from _commonInit.
			readPropertiesFromDictionary(rulesetProperties);
	
			NSObject test = (NSObject) rulesetProperties.get("produce_alerts");
			// IF the property doesn't exist then it's a properly formatted ruleset.
			// In this case we're going to treat the property as "not a short ruleset"
			if (test == null) {
				// A missing produce_alerts key means alerts are on. Only an explicit boolean can
				// turn them off.
				b_producesAlerts = true;
			} else {
				// If the key exists but is not a boolean, the cast throws a ClassCastException.
				b_producesAlerts = ((NSBoolean) test).getValue();
			}
    	}
		return b_producesAlerts;
	}

	/**
	 * Uses the dictionary parsed while this object was built. With
	 * two-up options, the list holds every solo × two-up pair: 2 solo and 3 two-up keys give 6
	 * strings. The order follows the dictionary's key set.
	 */
	public ArrayList<String> availableDayHourRules(String rulesetName) throws RulesetNotFoundException {
    	// day_hour_rules must be present, or the keySet call throws. The rulesetName argument is
    	// not read; the list always comes from the dictionary cached at construction.
    	ArrayList<String> options = new ArrayList<String>();

        NSDictionary props = rulesetProperties;
        NSDictionary solo_options = (NSDictionary) props.get("day_hour_rules");
        NSDictionary two_up_options = (NSDictionary) props.get("two_up_day_hour_rules");
        Set<String> soloOptionsSet = solo_options.getValue().keySet();
        Set<String> twoUpOptionsSet = null;
        if (two_up_options != null)
        	twoUpOptionsSet = two_up_options.getValue().keySet();
        for (Object temp1 : soloOptionsSet) {
            String soloOption = (String) temp1;
            if (two_up_options != null) {
            	for (Object temp2 : twoUpOptionsSet) {
            		String twoUpOption = (String) temp2;
            		options.add("Solo: " + soloOption + ", " +
            				"Two-up: " + twoUpOption);
            		
            	}
            } else {
                options.add(soloOption);
            }
        }
        return options;
    }
	
	/**
	 * Builds the same list as the instance method, but from a dictionary the caller supplies. This
	 * lets option lists be built without creating a RulesetInfo.
	 */
	public static ArrayList<String> availableDayHourRules(NSDictionary props, String dummy) {
    	ArrayList<String> options = new ArrayList<String>();

        NSDictionary solo_options = (NSDictionary) props.get("day_hour_rules");
        NSDictionary two_up_options = (NSDictionary) props.get("two_up_day_hour_rules");
        Set<String> soloOptionsSet = solo_options.getValue().keySet();
        Set<String> twoUpOptionsSet = null;
        if (two_up_options != null)
        	twoUpOptionsSet = two_up_options.getValue().keySet();
        for (Object temp1 : soloOptionsSet) {
            String soloOption = (String) temp1;
            if (two_up_options != null) {
            	for (Object temp2 : twoUpOptionsSet) {
            		String twoUpOption = (String) temp2;
            		options.add("Solo: " + soloOption + ", " +
            				"Two-up: " + twoUpOption);
            		
            	}
            } else {
                options.add(soloOption);
            }
        }
        return options;
    }

	private void init(String name, int day, double hour, 
	Integer twoUpDay, Double twoUpHour) throws RulesetNotFoundException {
        // The " - " written here is what readPropertiesFromDictionary splits on to find the
        // variant key.
        rulesetChoice = name + " - ";
        if (twoUpDay != null && twoUpHour != null) {
            // With day 6, hour 60.0, twoUpDay 6 and twoUpHour 70.0 this yields "Solo: 7/60.0 Rule,
            // Two-up: 7/70.0 Rule".
            rulesetChoice += "Solo: " + (day + 1) + "/" + hour + " Rule, "
                    + "Two-up: " + (twoUpDay + 1) + "/" + twoUpHour + " Rule"; 
        } else {
            // Used when either two-up value is null, as with the three-argument constructor.
            rulesetChoice += (day + 1) + "/" + hour + " Rule";
        }
        
        _commonInit();

	}

    private void init(String name) throws RulesetNotFoundException {
        // The name is taken as the full choice and is expected to contain " - " already.
        rulesetChoice = name;
        _commonInit();
    }
	
    private void _commonInit() throws RulesetNotFoundException {
    	// The lists must exist before producesAlerts triggers parsing, because parsing appends to
    	// them rather than creating them.
    	workBreakRule[DRIVING_OPTION.SOLO.index] = new ArrayList();
		workBreakRule[DRIVING_OPTION.TWO_UP.index] = new ArrayList();
		albertaWorkBreakRule[DRIVING_OPTION.SOLO.index] = new ArrayList();
		albertaWorkBreakRule[DRIVING_OPTION.TWO_UP.index] = new ArrayList();
		albertaWorkRuleBreakLength[DRIVING_OPTION.SOLO.index] = new ArrayList();
		albertaWorkRuleBreakLength[DRIVING_OPTION.TWO_UP.index] = new ArrayList();
		
		// Reset here so the checks below compute fresh values even on an object built twice.
		initializationDone = false;
		containsTwoUpInfo();
		// The Mexico check runs only when neither of the other regions matched. Parsing sets the
		// Mexican flag again for every ruleset that is not Australian.
		if (!isAustralianRuleset() && !isCanadianRuleset()) {
			isMexicanRuleset();
		}
		// Parses the plist and fills every limit field, so it must come after rulesetChoice and
		// the lists are ready.
		producesAlerts();
		// From here on, the is* methods and producesAlerts return stored flags and never read the
		// stream again.
		initializationDone = true;
    }

	private void readPropertiesFromDictionary(NSDictionary rulesetProperties) {
		// Takes the text after the first " - "; a choice without that separator throws
		// ArrayIndexOutOfBoundsException here.
		String simpleRulesetChoice = rulesetChoice.split(" - ")[1];
		String twoUpRuleChoice = null;
		if (containsTwoUpInfo()) {
			// For example, "Solo: 7/60 Rule, Two-up: 7/70 Rule" gives simpleRulesetChoice "7/60
			// Rule" and twoUpRuleChoice "7/70 Rule".
			String parts[] = simpleRulesetChoice.split(", ");
			simpleRulesetChoice = parts[0].substring("Solo: ".length());
			twoUpRuleChoice = parts[1].substring("Two-up: ".length());
    	}

		// summary_background is required; a missing key makes getValue throw a
		// NullPointerException.
		summaryBackground = ((NSString) rulesetProperties.get("summary_background")).getValue();

		// Get the acceptable day hour rules.
		NSDictionary day_hour_rules=(NSDictionary) rulesetProperties.get("day_hour_rules");
		// we need to store the day hour rule for which user has applied the ruleset                    
		NSArray dayhourrule=(NSArray) day_hour_rules.get(simpleRulesetChoice); 
		// Each day_hour_rules value is a two-element array [day, hours], where each element may be
		// a string or a number. The string parse is tried first; the ClassCastException for an
		// NSNumber sends it to the numeric branch.
		try {                                                          
			// If hour is Operation & Passenger the value is -1                                      
			hourRule1[DRIVING_OPTION.SOLO.index]=Double.parseDouble(((NSString)dayhourrule.get(1)).getValue());			
		}catch(Exception e1) {   
			hourRule1[DRIVING_OPTION.SOLO.index]=((NSNumber)dayhourrule.get(1)).getValue().doubleValue();
		}
		try{
		dayRule1[DRIVING_OPTION.SOLO.index]=Integer.parseInt(((NSString)dayhourrule.get(0)).getValue());
		}catch (java.lang.Exception e1){
			dayRule1[DRIVING_OPTION.SOLO.index]=((NSNumber)dayhourrule.get(0)).getValue().intValue();
		}
		// Looks for a second solo rule among the other keys. A key with real hours overwrites
		// dayRule2 and hourRule2 and the scan goes on, so the last such key in key-set order wins.
		// A key with -1 hours copies hourRule1 into hourRule2, takes that key's day, and stops the
		// scan.
		Set<String> allRulesetNames = day_hour_rules.getValue().keySet();
		for (Object otherRulesetName : allRulesetNames) {
			// Skip the rule that is specific to this file because we already
			// have that info.
			if (((String)otherRulesetName).equals(simpleRulesetChoice)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			NSArray arrayValue =  (NSArray) day_hour_rules.get((String)otherRulesetName);
			
			double arrayHourValue = -1;
			try {
				arrayHourValue = Double.parseDouble(((NSString)arrayValue.get(1)).getValue());
			} catch (Exception e1) {
				arrayHourValue = ((NSNumber)arrayValue.get(1)).getValue().doubleValue();
			}
			// IF the hours are NOT -1 then store this rule and keep looking.
			if (arrayHourValue != -1) {
				try {
					hourRule2[DRIVING_OPTION.SOLO.index]=Double.parseDouble(((NSString)arrayValue.get(1)).getValue());
				} catch (Exception e) {
					hourRule2[DRIVING_OPTION.SOLO.index]=((NSNumber)arrayValue.get(1)).getValue().doubleValue();
				}
				try{
					dayRule2[DRIVING_OPTION.SOLO.index]=Integer.parseInt(((NSString)arrayValue.get(0)).getValue());
				} catch (Exception e) {
					dayRule2[DRIVING_OPTION.SOLO.index]=((NSNumber)arrayValue.get(0)).getValue().intValue();
				}
				
				continue;
			}
			else {
				// If the hour is -1, then we need to save the first rule.
				hourRule2[DRIVING_OPTION.SOLO.index] = hourRule1[DRIVING_OPTION.SOLO.index];
				try{
					dayRule2[DRIVING_OPTION.SOLO.index]=Integer.parseInt(((NSString)arrayValue.get(0)).getValue());
				} catch (Exception e1) {
					dayRule2[DRIVING_OPTION.SOLO.index]=((NSNumber)arrayValue.get(0)).getValue().intValue();
				}

				break;
			}
		}
		// With no other key, both values remain 0 and become -1. The same happens when the found
		// rule itself has day or hours 0, so -1 means no usable second rule.
		if(hourRule2[DRIVING_OPTION.SOLO.index] ==0||dayRule2[DRIVING_OPTION.SOLO.index]==0) {
			hourRule2[DRIVING_OPTION.SOLO.index]=-1;
			dayRule2[DRIVING_OPTION.SOLO.index]=-1;
		}

		// Get the day hour rule for Two-up rule option.
		NSDictionary two_up_day_hour_rules= (NSDictionary) 
		rulesetProperties.get("two_up_day_hour_rules");
		
		// The two-up keys are read with the same rules as the solo keys. twoUpRuleChoice is set
		// only when the choice mentions Two-up, so that dictionary is expected only with a two-up
		// choice.
		if (two_up_day_hour_rules != null) {
			NSArray twoUpDayHourRules=(NSArray) two_up_day_hour_rules.get(twoUpRuleChoice); 
			try {                                                          
				// If hour is Operation & Passenger the value is "-1"                                      
				hourRule1[DRIVING_OPTION.TWO_UP.index]=Double.parseDouble(((NSString)twoUpDayHourRules.get(1)).getValue());			
			}catch(Exception e1) {   
				hourRule1[DRIVING_OPTION.TWO_UP.index]=((NSNumber)twoUpDayHourRules.get(1)).getValue().doubleValue();
			}
			try{
			dayRule1[DRIVING_OPTION.TWO_UP.index]=Integer.parseInt(((NSString)twoUpDayHourRules.get(0)).getValue());
			}catch (java.lang.Exception e1){
				dayRule1[DRIVING_OPTION.TWO_UP.index]=((NSNumber)twoUpDayHourRules.get(0)).getValue().intValue();
			}

			allRulesetNames = two_up_day_hour_rules.getValue().keySet();
			for (Object otherRulesetName : allRulesetNames) {
				// Skip the rule that is specific to this file because we already
				// have that info.
				if (((String)otherRulesetName).equals(twoUpRuleChoice)) {
					continue;
				}
				@SuppressWarnings("unchecked")
				NSArray arrayValue =  (NSArray) two_up_day_hour_rules.get((String)otherRulesetName);
				
				double arrayHourValue = -1;
				try {
					arrayHourValue = Double.parseDouble(((NSString)arrayValue.get(1)).getValue());
				} catch (Exception e1) {
					arrayHourValue = ((NSNumber)arrayValue.get(1)).getValue().doubleValue();
				}
				// IF the hours are NOT -1 then store this rule and keep looking.
				if (arrayHourValue != -1) {
					try {
						hourRule2[DRIVING_OPTION.TWO_UP.index]=Double.parseDouble(((NSString)arrayValue.get(1)).getValue());
					} catch (Exception e) {
						hourRule2[DRIVING_OPTION.TWO_UP.index]=((NSNumber)arrayValue.get(1)).getValue().doubleValue();
					}
					try{
						dayRule2[DRIVING_OPTION.TWO_UP.index]=Integer.parseInt(((NSString)arrayValue.get(0)).getValue());
					} catch (Exception e) {
						dayRule2[DRIVING_OPTION.TWO_UP.index]=((NSNumber)arrayValue.get(0)).getValue().intValue();
					}
					
					continue;
				}
				else {
					// If the hour is -1, then we need to save the first rule.
					hourRule2[DRIVING_OPTION.TWO_UP.index] = hourRule1[DRIVING_OPTION.TWO_UP.index];
					try{
						dayRule2[DRIVING_OPTION.TWO_UP.index]=Integer.parseInt(((NSString)arrayValue.get(0)).getValue());
					} catch (Exception e1) {
						dayRule2[DRIVING_OPTION.TWO_UP.index]=((NSNumber)arrayValue.get(0)).getValue().intValue();
					}
					break;
				}
			}
			if(hourRule2[DRIVING_OPTION.TWO_UP.index] ==0||dayRule2[DRIVING_OPTION.TWO_UP.index]==0) {
				hourRule2[DRIVING_OPTION.TWO_UP.index]=-1;
				dayRule2[DRIVING_OPTION.TWO_UP.index]=-1;
			}
		
		}
		// Australian rulesets store their on and off duty limits as work and rest rules. The float
		// values are widened to double, so 10.5 stays exact while a value like 0.1 gains float
		// rounding.
		if  (isAustralianRuleset())  {
			if  (containsTwoUpInfo()) {
				// The two-up keys are required once the choice mentions Two-up; a missing key
				// throws a NullPointerException.
				workRule[DRIVING_OPTION.TWO_UP.index]= ((NSNumber)rulesetProperties.get("two_up_on_duty_rule")).getValue().floatValue();
				restRule[DRIVING_OPTION.TWO_UP.index]= ((NSNumber)rulesetProperties.get("two_up_off_duty_rule")).getValue().floatValue();
			}

			workRule[DRIVING_OPTION.SOLO.index]= ((NSNumber)rulesetProperties.get("on_duty_rule")).getValue().floatValue();
			restRule[DRIVING_OPTION.SOLO.index]= ((NSNumber)rulesetProperties.get("off_duty_rule")).getValue().floatValue();


		}
		
		
		// on_duty_rule, driving_rule and off_duty_rule are required here. The keys guarded by null
		// checks are optional and keep their defaults when absent.
		if  (!isAustralianRuleset())  {
					onDutyRule[DRIVING_OPTION.SOLO.index]=((NSNumber)rulesetProperties.get("on_duty_rule")).getValue().floatValue();
					
					if (rulesetProperties.get("sleeper_birth_rule")!=null)
					sleeperBerthRule[DRIVING_OPTION.SOLO.index]=((NSNumber)rulesetProperties.get("sleeper_birth_rule")).getValue().floatValue();
					drivingRule[DRIVING_OPTION.SOLO.index]= ((NSNumber)rulesetProperties.get("driving_rule")).getValue().floatValue();
					offDutyRule[DRIVING_OPTION.SOLO.index]= ((NSNumber)rulesetProperties.get("off_duty_rule")).getValue().floatValue();
					if (rulesetProperties.get("off_duty_rule_24hr")!=null)
					offDutyRule24Hours=((NSNumber)rulesetProperties.get("off_duty_rule_24hr")).getValue().floatValue();
					if (rulesetProperties.get("off_duty_split")!=null)
					offDutySplit=((NSNumber)rulesetProperties.get("off_duty_split")).getValue().floatValue();
					if  (rulesetProperties.get("onduty_limit")!=null) 
					onDutyLimit=((NSNumber)rulesetProperties.get("onduty_limit")).getValue().floatValue();                       
                     if (rulesetProperties.get("onduty_16hr_allowed")!=null)
					onDuty16HourAllowed=((NSNumber)rulesetProperties.get("onduty_16hr_allowed")).getValue().floatValue();
					if (rulesetProperties.get("sleeper_berth_splitting_rule")!=null)
					sleeperBerthSplitRule=((NSNumber)rulesetProperties.get("sleeper_berth_splitting_rule")).getValue().floatValue();
					//Read the default deferral and Mandatory main reset
					NSObject nsObject=(NSObject) rulesetProperties.get("deferral_allowed");
					if(nsObject!=null)
					deferalAllowed=((NSBoolean)nsObject).getValue();
					
					nsObject=(NSObject) rulesetProperties.get("mandatory_main_reset");
					if(nsObject!=null)
					mandatoryMainReset =((NSBoolean)nsObject).getValue();
					if (rulesetProperties.get("mandatory_main_reset_period")!=null)
					mandatoryMainResetPeriod=((NSNumber)rulesetProperties.get("mandatory_main_reset_period")).getValue().floatValue();
					
					if (rulesetProperties.get("main_reset_periods")!=null){
						// Each array element must hold a string, or the cast to String throws a
						// ClassCastException.
						List mainResetPeriods = ((NSArray) rulesetProperties.get("main_reset_periods")).getValue();
						main_reset_period = new String[mainResetPeriods.size()];
						for (int i=0; i < mainResetPeriods.size(); i++) {
							main_reset_period[i] = (String) ((NSObject) mainResetPeriods.get(i)).getValue();
						}
					}

					// Boolean to store the default break_rule_alerts_for_past_days property
					nsObject=(NSObject) rulesetProperties.get("break_rule_alert_for_past_days");
					if(nsObject!=null)
					breakRuleAlertForPastDays = ((NSBoolean)nsObject).getValue();
					
					nsObject=(NSObject) rulesetProperties.get("OverHourRule_alert_ForDayRule");
					if (nsObject!=null)
					overHourAlertForDayRule = ((NSBoolean)nsObject).getValue();
					
					// flag to support Riding as a Passenger Exception
					nsObject=(NSObject) rulesetProperties.get("riding_as_a_Passenger_Exception");
					if (nsObject!=null) 
					ridingAsPassengerException = ((NSBoolean)nsObject).getValue();
					
					// Region flags are set again from the choice string; "Canada Oil Field" also
					// contains "Canada", so an oil field ruleset is Canadian as well.
					b_isCanadianOilFieldRuleset = rulesetChoice.indexOf("Canada Oil Field") != -1;
					b_isCanadianRuleset =
			                rulesetChoice.indexOf("Canada") != -1;
					b_isMexicanRuleset =
		        			rulesetChoice.indexOf("Mexico") != -1;
					if(rulesetProperties.get("new_main_reset")!=null)
						newOilFieldMainReset = ((NSNumber) rulesetProperties.get("new_main_reset")).getValue().intValue();
					
					nsObject=(NSObject) rulesetProperties.get("wait_time");
					if(nsObject!=null)
					waitTime = ((NSBoolean)nsObject).getValue();
					    
		}
		// Applies to every region, so Australian rulesets also get a solo reset when they define
		// main_reset.
		if (rulesetProperties.get("main_reset")!=null)
		resetRule[DRIVING_OPTION.SOLO.index]=((NSNumber)rulesetProperties.get("main_reset")).getValue().floatValue();
		if  (containsTwoUpInfo())  {
		resetRule[DRIVING_OPTION.TWO_UP.index]= ((NSNumber)rulesetProperties.get("two_up_main_reset")).getValue().floatValue();
		}
		
		if (null !=rulesetProperties.get("work_rule")) { 
			// For example, "5/7.5" adds 5.0 and 7.5. A part that is not a number throws a
			// NumberFormatException out of construction.
			String workRules[] = ((NSString) rulesetProperties.get("work_rule")).getValue().split("/");
			if(workRules.length > 0)
			{
				for (String postWorkRule : workRules) {
					workBreakRule[DRIVING_OPTION.SOLO.index].add(Double.valueOf(postWorkRule));
				}
				// Read only when work_rule exists, and then required; a missing
				// work_rule_break_length throws a NullPointerException.
				workRuleBreakLength[DRIVING_OPTION.SOLO.index] = ((NSNumber)rulesetProperties.get("work_rule_break_length")).getValue().intValue();
			}
		}
		if (null != rulesetProperties.get("two_up_work_rule")) {
			String workRules[] = ((NSString) rulesetProperties.get("two_up_work_rule")).getValue().split("/");
			if(workRules.length > 0)
			{
				for (String postWorkRule : workRules) {
					workBreakRule[DRIVING_OPTION.TWO_UP.index].add(Double.valueOf(postWorkRule));
				}
				// Same rule for two-up: two_up_work_rule_break_length must be present when
				// two_up_work_rule is.
				workRuleBreakLength[DRIVING_OPTION.TWO_UP.index] = ((NSNumber)rulesetProperties.get("two_up_work_rule_break_length")).getValue().intValue();
			}
		}
		NSObject object = rulesetProperties.get("160KM_allowed");
		// The boolean cast happens only when the key exists, so an absent key simply means false.
		canada160KmAllowed = object != null && ((NSBoolean)object).getValue();
		// read the alberta canada specific rules
		 object = (NSObject)rulesetProperties.get("alberta_canada_work_rule");
		if(object != null ) {
			// Only the solo slot is filled; the two-up Alberta list stays empty.
			String albertaRules[]  = ((NSString)object).getValue().split("/");
			for(String rules  : albertaRules) {
				albertaWorkBreakRule[DRIVING_OPTION.SOLO.index].add(Double.valueOf(rules));
			}
		}
		 object = (NSObject)rulesetProperties.get("alberta_canada_work_rule_break_lengths");
		 if(object != null ) {
			 // Parsed as Doubles even though they are lengths; "30/60" gives [30.0, 60.0].
			 String albertaBreakRules[]  = ((NSString)object).getValue().split("/");
			 for(String rules  : albertaBreakRules) {
				 albertaWorkRuleBreakLength[DRIVING_OPTION.SOLO.index].add(Double.valueOf(rules));
			 }
		 }
	}
	public String getRulesetChoice() {
		return rulesetChoice;
	}
	/**
	 * The array getters return the internal arrays themselves, so a caller that writes into them
	 * changes this object.
	 */
	public double[] getOffDutyRule() {
		return offDutyRule;
	}
	public double getOffDutyRule(DRIVING_OPTION drivingOption) {
		return offDutyRule[drivingOption.index];
	}
	public double[] getSleeperBerthRule() {
		return sleeperBerthRule;
	}
	public double getSleeperBerthRule(DRIVING_OPTION drivingOption) {
		return this.sleeperBerthRule[drivingOption.index];
	}
	public double[] getMandatoryOffDutyRule() {
		return mandatoryOffDutyRule;
	}
	
	public double getMandatoryOffDutyRule(DRIVING_OPTION drivingOption) {
		return mandatoryOffDutyRule[drivingOption.index];
	}
	public double[] getDrivingRule() {
		return drivingRule;
	}
	public double getDrivingRule(DRIVING_OPTION drivingOption) {
		return drivingRule[drivingOption.index];
	}
	public double[] getOnDutyRule() {
		return onDutyRule;
	}
	public double getOnDutyRule(DRIVING_OPTION drivingOption) {
		return onDutyRule[drivingOption.index];
	}
	public double[] getWorkRule() {
		return workRule;
	}
	public double getWorkRule(DRIVING_OPTION drivingOption) {
		return workRule[drivingOption.index];
	}
	public int[] getDayRule1() {
		return dayRule1;
	}
	public int getNewOilFieldMainReset() {
		return this.newOilFieldMainReset;
	}
	public int getDayRule1(DRIVING_OPTION drivingOption) {
		return dayRule1[drivingOption.index];
	}
	/**
	 * dayRule2 may be -1 when there is no second rule: with dayRule1 7 and dayRule2 -1, this
	 * returns 7 and getSmallerDayRule returns -1.
	 */
	public int getLargerDayRule(DRIVING_OPTION drivingOption) {
		return Math.max(getDayRule1(drivingOption), getDayRule2(drivingOption));
	}
	public int getSmallerDayRule(DRIVING_OPTION drivingOption) {
		return Math.min(getDayRule1(drivingOption), getDayRule2(drivingOption));
	}
	public double[] getRestRule() {
		return restRule;
	}
	public double getRestRule(DRIVING_OPTION drivingOption) {
		return restRule[drivingOption.index];
	}
	public double[] getHourRule1() {
		return hourRule1;
	}
	public double getHourRule1(DRIVING_OPTION option) {
		return hourRule1[option.index];
	}
	public int[] getDayRule2() {
		return dayRule2;
	}
	public int getDayRule2(DRIVING_OPTION drivingOption) {
		return dayRule2[drivingOption.index];
	}
	public double[] getHourRule2() {
		return hourRule2;
	}
	public double getHourRule2(DRIVING_OPTION drivingOption) {
		return hourRule2[drivingOption.index];
	}
	public double[] getResetRule() {
		return resetRule;
	}
	public double getResetRule(DRIVING_OPTION drivingOption) {
		return resetRule[drivingOption.index];
	}
	public int getMandatoryDayResetRule() {
		return mandatoryDayResetRule;
	}

	public ArrayList[] getWorkBreakRule() {
		return workBreakRule;
	}
	public ArrayList getWorkBreakRule(DRIVING_OPTION drivingOption) {
		return workBreakRule[drivingOption.index];
	}
	public int[] getWorkRuleBreakLength() {
		return workRuleBreakLength;
	}
	public int getWorkRuleBreakLength(DRIVING_OPTION drivingOption) {
		return workRuleBreakLength[drivingOption.index];
	}
	public String getSummaryBackground() {
		return summaryBackground;
	}

	public boolean defaultDeferralAllowed() {
		return deferalAllowed;
	}

	/**
	 * Stays 0 unless off_duty_rule_24hr was present in a ruleset that is not Australian.
	 */
	public double getOffDutyRule24Hours(){
		return offDutyRule24Hours;
	}

	public double getOffdutySplittingRule(){
		return offDutySplit;
	}

	public double getOnDutyLimit(){
		return onDutyLimit;
	}

	public boolean defaultResetMandatory(){
		return mandatoryMainReset;
	}
	public boolean defaultBreakRuleAlertForPastDays(){
		return breakRuleAlertForPastDays;
	}
	public boolean isOverHourRuleAlertForDayRuleAllowed(){
		return overHourAlertForDayRule;
	}
	public boolean isRidingAsPassengerExceptionAllowed(){
		return ridingAsPassengerException;
	}

	public double getOnDuty16HourAllowed(){
		return onDuty16HourAllowed;
	}
	
	public double getMandatoryMainResetPeriod() {
		return mandatoryMainResetPeriod;
	}
	
	/**
	 * Returns null when the plist has no main_reset_periods.
	 */
	public String[] getMainResetPeriod(){
		return main_reset_period;
	}

	public boolean defaultCanada160KmAllowed() {
		return canada160KmAllowed;
		
	}
	public ArrayList[] getAlbertaWorkBreakRule() {
		return albertaWorkBreakRule;
	}
	
	public ArrayList getAlbertaWorkBreakRule(DRIVING_OPTION drivingOption) {
		return albertaWorkBreakRule[drivingOption.index];
	}
	
	public ArrayList[] getAlbertaWorkRuleBreakLength() {
		return albertaWorkRuleBreakLength;
	}
	
	public ArrayList getAlbertaWorkRuleBreakLength(DRIVING_OPTION drivingOption) {
		return albertaWorkRuleBreakLength[drivingOption.index];
	}

	public boolean isWaitTime() {
		return waitTime;
	}
	// Returns whether or not the default ruleset produces alerts.
	public boolean isDefaultProduceAlert(){

		// Returns the flag producesAlerts cached while this instance was built, without reading
		// the plist again.
		return b_producesAlerts;
	}
	
	private static void setSetting(String settingName, String settingValue, Context context) {
	    // A null context makes this a no-op, so nothing is saved.
	    if (context == null) {
	    	return;
	    }
		         
	    String PREFS_NAME = "IDDLPref";
    	// Uses the app's "IDDLPref" preferences in private mode (0). commit writes synchronously
    	// before getInstance continues.
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(settingName, settingValue);
        edit.commit();
	}
	public double getSleeperBerthSplitRule() {
		return sleeperBerthSplitRule;
	}
	public void setSleeperBerthSplitRule(double sleeperBerthSplitRule) {
		// Replaces the value read from sleeper_berth_splitting_rule for this instance only; a
		// rebuilt instance reads the plist value again.
		this.sleeperBerthSplitRule = sleeperBerthSplitRule;
	}

	public static void clearRulesetInstance() {
		// Does the same as reset: the next getInstance call loads the rulesets again.
		ruleSetInfoInstance = null;
		
	}

}
