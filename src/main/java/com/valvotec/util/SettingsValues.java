/*
 * Pairs display labels with stored values for settings lists, each label array running parallel to
 * a value array so that the same index links them. getKey and getValue read by index, getIndex
 * finds a stored value's position, and the two ELD methods turn a stored value into its label and
 * back. All lookups use exact string equality, and an unrecognised list name falls back to the
 * fuel time arrays.
 */
package com.valvotec.util;

import java.util.Arrays;

public class SettingsValues {
    /**
     * Labels and day counts at matching indexes; the Do not prune label is stored as 1825.
     */
    public  String [] list_days ={"One Week","Two Weeks","Three Weeks","One Month","Three Months","Six Months","One Year","Do not prune"};
    public  String [] list_days_val ={"7","14","21","31","90","180","365","1825"};

    /**
     * Values are seconds, and index 2 (60) is the entry labelled recommended.
     */
    public  String [] list_time ={"15 Seconds (servere battery drain)","30 Seconds","1 Minute (recommended)","2 Minutes","5 Minutes"};
    public  String [] list_time_val ={"15","30","60","120","300"};

    /**
     * Values are minutes: 1 Hour 30 Minute is stored as 90.
     */
    public  String [] fuel_time ={"30 Minute","1 Hour","1 Hour 30 Minute","2 Hour"};
    public  String [] fuel_time_val ={"30","60","90","120"};

    /**
     * Reversed compared with the other pairs: list_boolean holds the stored 1 and 0 and
     * list_boolean_val holds Yes and No, so getKey gives 1 or 0 and getValue gives Yes or No.
     */
    public  String [] list_boolean ={"1","0"};
    public  String [] list_boolean_val ={"Yes","No"};

    public String [] alerts_cal_time ={"30 Minutes","1 Hour","2 Hours","3 Hours","6 Hours","Never"};
    /**
     * Values are seconds; Never is stored as -1.
     */
    public String [] alerts_cal_time_val ={"1800","3600","7200","10800","21600","-1"};

    public String [] auto_IFTA_time ={"1 Minute","3 Minutes","5 Minutes","10 Minutes","15 Minutes","30 Minutes","1 Hour"};
    public String [] auto_IFTA_time_val ={"60","180","300","600","900","1800","3600"};

    public String [] auto_IFTA_SumCalculateBy ={"Monthly","Quarterly"};
    /**
     * Monthly and Quarterly are stored as the day counts 31 and 90.
     */
    public String [] auto_IFTA_SumCalculateBy_val ={"31","90"};

    public String [] eld_Start_Speed={"3 mph","5 mph","10 mph","15 mph"};
    public String [] eld_Start_Speed_val={"3","5","10","15"};

    public String [] eld_Start_Time={"30 Seconds","1 Minute","3 Minutes"};
    public String [] eld_Start_Time_val={"30","60","180"};

    public String [] eld_Moving_Time={"15 Minutes","30 Minutes","45 Minutes","60 Minutes"};
    public String [] eld_Moving_Time_val={"900","1800","2700","3600"};

    public String [] eld_Stop_Speed={"0 mph","3 mph","5 mph","10 mph"};
    public String [] eld_Stop_Speed_val={"0","3","5","10"};

    public String [] eld_Stop_Time={"1 Minute","3 Minutes","5 Minutes"};
    public String [] eld_Stop_Time_val={"60","180","300"};

    public String [] eld_Telemetry_Time={"5 Minutes","10 Minutes","15 Minutes","30 Minutes"};
    public String [] eld_Telemetry_Time_val={"300","600","900","1800"};

    public String [] eld_Trigger={"On","Off","Telemetry Only"};
    /**
     * On is stored as 0 and Off as 1, the opposite of list_switch_val.
     */
    public String [] eld_Trigger_val={"0","1","2"};

    public String [] eld_DataDownloadRate ={"4","6","12","15","20"};

    public String [] list_switch ={"On","Off"};
    public String [] list_switch_val ={"1","0"}; //1->On. 0 -> Off

    public SettingsValues(){

    }

    /**
     * Returns the label at index for the named list: getKey(2, "Time") gives "1 Minute
     * (recommended)". Any name other than the six checked falls back to fuel_time, and an index
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    public String getKey(int index, String name){
        String key ="";
        if(name.equals("Days"))
            key = list_days[index];
        else if(name.equals("Boolean"))
            key = list_boolean[index];
        else if(name.equals("Time"))
            key = list_time[index];
        else if(name.equals("AlertTime"))
            key = alerts_cal_time[index];
        else if(name.equals("AutoIFTATime"))
            key = auto_IFTA_time[index];
        else if(name.equals("AutoIFTASumCalculateBy"))
            key = auto_IFTA_SumCalculateBy[index];
        else
            key = fuel_time[index];
        return key;
    }

    /**
     * Same name dispatch as getKey but returns the stored value, so getValue(2, "Time") gives
     * "60"; the same fallback and index limits apply.
     */
    public String getValue(int index, String name){
        String value ="";
        if(name.equals("Days"))
            value = list_days_val[index];
        else if(name.equals("Boolean"))
            value = list_boolean_val[index];
        else if(name.equals("Time"))
            value = list_time_val[index];
        else if(name.equals("AlertTime"))
            value= alerts_cal_time_val[index];
        else if(name.equals("AutoIFTATime"))
            value= auto_IFTA_time_val[index];
        else if(name.equals("AutoIFTASumCalculateBy"))
            value= auto_IFTA_SumCalculateBy_val[index];
        else
            value = fuel_time_val[index];
        return value;
    }

    /**
     * Reverse of getValue, returned as a string: getIndex("60", "Time") gives "2", and a value not
     * in the list gives "-1". For Boolean it searches list_boolean, which holds the stored 1 and
     * 0.
     */
    public String getIndex(String number, String name){
        String index ="";
        if(name.equals("Days"))
            index = Integer.toString(Arrays.asList(list_days_val).indexOf(number));
        else if(name.equals("Boolean"))
            index = Integer.toString(Arrays.asList(list_boolean).indexOf(number));
        else if(name.equals("Time"))
            index = Integer.toString(Arrays.asList(list_time_val).indexOf(number));
        else if(name.equals("AlertTime"))
            index= Integer.toString(Arrays.asList(alerts_cal_time_val).indexOf(number));
        else if(name.equals("AutoIFTATime"))
            index= Integer.toString(Arrays.asList(auto_IFTA_time_val).indexOf(number));
        else if(name.equals("AutoIFTASumCalculateBy"))
            index= Integer.toString(Arrays.asList(auto_IFTA_SumCalculateBy_val).indexOf(number));
        else
            index = Integer.toString(Arrays.asList(fuel_time_val).indexOf(number));
        return index;
    }

    /**
     * Finds the stored value's index in the value array and reads the label array at that index,
     * so StartSpeed with "5" gives "5 mph". A value not in the list makes indexOf return -1 and
     * the array read throws ArrayIndexOutOfBoundsException; an unrecognised settingKey returns an
     * empty string.
     */
    public String getELDSettingText(String value, String settingKey) {
        final String SETTING_START_SPEED = "StartSpeed";
        final String SETTING_STOP_SPEED = "StopSpeed";
        final String SETTING_START_TIME = "StartTime";
        final String SETTING_STOP_TIME = "StopTime";
        final String SETTING_MOVING_TIME = "MovingTime";
        final String SETTING_TELEMETRY_TIME = "TelemetryTime";
        final String SETTING_SWITCH = "Switch";
        final String SETTING_TRIGGER = "Trigger";

        String text = "";
        if (settingKey.equals(SETTING_START_SPEED)) {
            int index = Arrays.asList(eld_Start_Speed_val).indexOf(value);
            text = eld_Start_Speed[index];
        } else if (settingKey.equals(SETTING_START_TIME)) {
            int index = Arrays.asList(eld_Start_Time_val).indexOf(value);
            text = eld_Start_Time[index];
        } else if (settingKey.equals(SETTING_STOP_SPEED)) {
            int index = Arrays.asList(eld_Stop_Speed_val).indexOf(value);
            text = eld_Stop_Speed[index];
        } else if (settingKey.equals(SETTING_STOP_TIME)) {
            int index = Arrays.asList(eld_Stop_Time_val).indexOf(value);
            text = eld_Stop_Time[index];
        } else if (settingKey.equals(SETTING_MOVING_TIME)) {
            int index = Arrays.asList(eld_Moving_Time_val).indexOf(value);
            text = eld_Moving_Time[index];
        } else if (settingKey.equals(SETTING_TELEMETRY_TIME)) {
            int index = Arrays.asList(eld_Telemetry_Time_val).indexOf(value);
            text = eld_Telemetry_Time[index];
        } else if (settingKey.equals(SETTING_SWITCH)) {
            int index = Arrays.asList(list_switch_val).indexOf(value);
            text = list_switch[index];
        } else if (settingKey.equals(SETTING_TRIGGER)) {
            int index = Arrays.asList(eld_Trigger_val).indexOf(value);
            text = eld_Trigger[index];
        }
        return text;
    }

    /**
     * Inverse of getELDSettingText: the label's index in the label array picks the stored value,
     * so StopTime with "3 Minutes" gives "180". An unknown label throws the same out-of-bounds
     * exception, and an unrecognised settingKey returns an empty string.
     */
    public String getELDSettingValue(String value, String settingKey) {
        final String SETTING_START_SPEED = "StartSpeed";
        final String SETTING_STOP_SPEED = "StopSpeed";
        final String SETTING_START_TIME = "StartTime";
        final String SETTING_STOP_TIME = "StopTime";
        final String SETTING_MOVING_TIME = "MovingTime";
        final String SETTING_TELEMETRY_TIME = "TelemetryTime";
        final String SETTING_SWITCH = "Switch";
        final String SETTING_TRIGGER = "Trigger";

        String text = "";
        if (settingKey.equals(SETTING_START_SPEED)) {
            int index = Arrays.asList(eld_Start_Speed).indexOf(value);
            text = eld_Start_Speed_val[index];
        } else if (settingKey.equals(SETTING_START_TIME)) {
            int index = Arrays.asList(eld_Start_Time).indexOf(value);
            text = eld_Start_Time_val[index];
        } else if (settingKey.equals(SETTING_STOP_SPEED)) {
            int index = Arrays.asList(eld_Stop_Speed).indexOf(value);
            text = eld_Stop_Speed_val[index];
        } else if (settingKey.equals(SETTING_STOP_TIME)) {
            int index = Arrays.asList(eld_Stop_Time).indexOf(value);
            text = eld_Stop_Time_val[index];
        } else if (settingKey.equals(SETTING_MOVING_TIME)) {
            int index = Arrays.asList(eld_Moving_Time).indexOf(value);
            text = eld_Moving_Time_val[index];
        } else if (settingKey.equals(SETTING_TELEMETRY_TIME)) {
            int index = Arrays.asList(eld_Telemetry_Time).indexOf(value);
            text = eld_Telemetry_Time_val[index];
        } else if (settingKey.equals(SETTING_SWITCH)) {
            int index = Arrays.asList(list_switch).indexOf(value);
            text = list_switch_val[index];
        } else if (settingKey.equals(SETTING_TRIGGER)) {
            int index = Arrays.asList(eld_Trigger).indexOf(value);
            text = eld_Trigger_val[index];
        }
        return text;
    }

}
