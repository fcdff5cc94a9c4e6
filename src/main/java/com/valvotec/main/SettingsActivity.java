/*
 * Displays the stored record-retention and behaviour settings. It lets the user apply a one-week,
 * one-month or default retention preset, or open a separate screen to edit one setting. onCreate
 * loads the edit permission and the defaults map, registers UpdateReceiver, and wires the preset
 * and sync buttons. Each preset writes settings, calls updateSettingsRecord, starts a
 * synchronization and then calls refreshRecordPruningSettings. That method is the one place that
 * redraws the values, works out which preset the stored values match, stores the match as
 * default_setting and highlights the matching button. isAllowDriverEdit gates the preset buttons
 * and the edit-screen launchers, and it is reloaded with settingsMap when an UpdateSettings
 * broadcast arrives.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.SettingsValues;
import com.valvotec.util.SharedPrefUtil;

import java.util.HashMap;

public class SettingsActivity extends CommonActivity {

    Button oneWeek;
    Button oneMonth;
    Button allDefault;
    /**
     * Built-in defaults that isDefaultSetting compares against. onCreate and UpdateReceiver
     * replace it with a map from getDefaultSettingValues, so the empty map created here is only
     * seen before onCreate runs.
     */
    HashMap<String, String> settingsMap = new HashMap<String, String>();;

    UpdateReceiver settingUpdateReceiver = null;
    /**
     * Holds this activity so the anonymous click listeners can pass it to showAlert; inside a
     * listener, this refers to the listener, not the activity.
     */
    Activity activity;
    ApplicationUtil appUtil;
    /**
     * Whether the user may change settings. It is true until onCreate loads it from appUtil, and
     * UpdateReceiver reloads it. When it is false, the preset buttons and startFrequency/startFuel
     * only show an alert.
     */
    boolean isAllowDriverEdit=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        ToggleButton resetBtn = (ToggleButton) findViewById(R.id.reset);
        appUtil = new ApplicationUtil(getApplicationContext());
        settingUpdateReceiver = new UpdateReceiver();

        activity = this;
        // Registered here and unregistered in onStop. onRestart registers it again when the
        // screen returns.
        registerReceiver(settingUpdateReceiver, new IntentFilter("fragmentupdater"));
        // The permission and the defaults map must be loaded before refreshRecordPruningSettings
        // runs, because the refresh compares stored values against settingsMap.
        isAllowDriverEdit = appUtil.getSettingsFromDatabase();
        settingsMap = getDefaultSettingValues();
        oneWeek = (Button) findViewById(R.id.oneWeek);
        oneMonth = (Button) findViewById(R.id.oneMonth);
        allDefault = (Button) findViewById(R.id.allDefault);
        // Runs only after the three preset buttons are bound, because the refresh sets their
        // backgrounds and text colours.
        refreshRecordPruningSettings();

        String source = SharedPrefUtil.getSetting(getApplicationContext(), "SOURCE", "");
        String password = SharedPrefUtil.getSetting(getApplicationContext(), "PASSWORD", "");

        // Manual sync needs both a stored source and a stored password. If either is empty, the
        // sync button is set to GONE, so it is hidden and takes no layout space.
        if(TextUtils.isEmpty(source) || TextUtils.isEmpty(password)){
            findViewById(R.id.syncButton).setVisibility(View.GONE);
        }

        // Any stored value other than "0" shows the toggle as checked. saveReset stores "0" when
        // unchecked and the toggle's text otherwise.
        if (getSetting("setting_reset", "0").equals("0")) {
            resetBtn.setChecked(false);
        } else {
            resetBtn.setChecked(true);
        }

        // Shown once when the screen opens; the values are still displayed, but edit actions below
        // are refused.
        if (!isAllowDriverEdit) {
            appUtil.showAlert(this, "Alert", "See admin to change premissions to allow editing of settings.", "Ok", "");
        }

        // One-week preset: highlights this button and stores "0" in all nine retention keys, then
        // persists, syncs and redraws. The refresh recomputes default_setting from the stored
        // values, so the "OneWeek" label written here stays only because all nine keys now equal
        // "0".
        oneWeek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isAllowDriverEdit) {

                    oneWeek.setBackgroundResource(R.drawable.round_button_tabbar_active);
                    oneWeek.setTextColor(getResources().getColor(R.color.SelectedTextColor));
                    oneMonth.setBackgroundResource(R.drawable.round_button_tabbar);
                    oneMonth.setTextColor(getResources().getColor(R.color.TabsTitleColor));
                    allDefault.setBackgroundResource(R.drawable.round_button_tabbar);
                    allDefault.setTextColor(getResources().getColor(R.color.TabsTitleColor));


                    // These are the same nine keys that allRetentionSettingsEqual checks, so the
                    // refresh recognises this preset afterwards.
                    setSetting("setting_DriverLog", "0");
                    setSetting("setting_IDDLInspection", "0");
                    setSetting("setting_History", "0");
                    setSetting("setting_Telemetry", "0");
                    setSetting("setting_Load", "0");
                    setSetting("setting_IFTA", "0");
                    setSetting("setting_Vehicle", "0");
                    setSetting("setting_Expense", "0");
                    setSetting("setting_Activity", "0");
                    setSetting("default_setting", "OneWeek");
                    // Settings are written before updateSettingsRecord and the synchronization
                    // start. The redraw runs last so it reads the values just stored.
                    updateSettingsRecord();
                    SynchronizationComponent.getInstance().startSynchronization();
                    refreshRecordPruningSettings();
                } else {
                    appUtil.showAlert(activity, "Alert", "See admin to change premissions to allow editing of settings.", "Ok", "");
                }

            }
        });

        // One-month preset: the same steps as the one-week listener, with "3" in every retention
        // key. Trace: all nine keys become "3", so the refresh sets isOneMonth. isAllDefault turns
        // false at setting_IDDLInspection, whose default is "1", so the stored label is
        // "OneMonth".
        oneMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isAllowDriverEdit) {

                    oneWeek.setBackgroundResource(R.drawable.round_button_tabbar);
                    oneWeek.setTextColor(getResources().getColor(R.color.TabsTitleColor));
                    oneMonth.setBackgroundResource(R.drawable.round_button_tabbar_active);
                    oneMonth.setTextColor(getResources().getColor(R.color.SelectedTextColor));
                    allDefault.setBackgroundResource(R.drawable.round_button_tabbar);
                    allDefault.setTextColor(getResources().getColor(R.color.TabsTitleColor));

                    setSetting("setting_DriverLog", "3");
                    setSetting("setting_IDDLInspection", "3");
                    setSetting("setting_History", "3");
                    setSetting("setting_Telemetry", "3");
                    setSetting("setting_Load", "3");
                    setSetting("setting_IFTA", "3");
                    setSetting("setting_Vehicle", "3");
                    setSetting("setting_Expense", "3");
                    setSetting("setting_Activity", "3");
                    setSetting("default_setting", "OneMonth");
                    updateSettingsRecord();
                    SynchronizationComponent.getInstance().startSynchronization();
                    refreshRecordPruningSettings();
                } else {
                    appUtil.showAlert(activity, "Alert", "See admin to change premissions to allow editing of settings.", "Ok", "");
                }

            }
        });

        // Default preset: instead of writing keys itself, it calls
        // SharedPrefUtil.setDefaultSettings. It then lets refreshRecordPruningSettings decide the
        // label, which is "AllDefault" only if every compared key then equals settingsMap.
        allDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isAllowDriverEdit) {

                    oneWeek.setBackgroundResource(R.drawable.round_button_tabbar);
                    oneWeek.setTextColor(getResources().getColor(R.color.TabsTitleColor));
                    oneMonth.setBackgroundResource(R.drawable.round_button_tabbar);
                    oneMonth.setTextColor(getResources().getColor(R.color.TabsTitleColor));
                    allDefault.setBackgroundResource(R.drawable.round_button_tabbar_active);
                    allDefault.setTextColor(getResources().getColor(R.color.SelectedTextColor));


                    SharedPrefUtil.setDefaultSettings(getApplicationContext(), true);
                    updateSettingsRecord();
                    SynchronizationComponent.getInstance().startSynchronization();
                    refreshRecordPruningSettings();
                } else {
                    appUtil.showAlert(activity, "Alert", "See admin to change premissions to allow editing of settings.", "Ok", "");
                }
            }
        });


        // Starts a synchronization without changing any setting and without checking the edit
        // permission.
        findViewById(R.id.syncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynchronizationComponent.getInstance().startSynchronization();
            }
        });

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Pairs with unregisterReceiver in onStop. onCreate covers the first start, so a screen
        // that stops and restarts is registered once again.
        registerReceiver(settingUpdateReceiver, new IntentFilter("fragmentupdater"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch logs it so onStop still completes.
        try {
            unregisterReceiver(settingUpdateReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return so values stored while the screen was hidden are shown. It
        // re-reads setting_reset with the same "0" rule as onCreate.
        refreshRecordPruningSettings();
        ToggleButton resetBtn = (ToggleButton) findViewById(R.id.reset);
        if (getSetting("setting_reset", "0").equals("0")) {
            resetBtn.setChecked(false);
        } else {
            resetBtn.setChecked(true);

        }
    }

    /**
     * Returns the built-in default value for each setting.
     */
    public static HashMap<String, String> getDefaultSettingValues() {
        // Builds a new map on each call, so onCreate and UpdateReceiver can each hold and replace
        // their own map. The nine retention defaults mix "3" and "1", so the defaults match
        // neither the one-week preset ("0") nor the one-month preset ("3").
        HashMap<String, String> settingMap = new HashMap<String, String>();

        settingMap.put("setting_DriverLog", "3");
        settingMap.put("setting_IDDLInspection", "1");
        settingMap.put("setting_History", "1");
        settingMap.put("setting_Telemetry", "1");
        settingMap.put("setting_Load", "1");
        settingMap.put("setting_IFTA", "3");
        settingMap.put("setting_Vehicle", "3");
        settingMap.put("setting_Expense", "3");
        settingMap.put("setting_Activity", "1");
        settingMap.put("setting_Mandatory_Inspection", "0");
        settingMap.put("setting_Mandatory_Odometer", "0");
        settingMap.put("setting_Populate_New_Inspection", "0");
        settingMap.put("setting_Apply_TDT_Limit", "0");
        settingMap.put("setting_Require_Inspection_Pass", "0");
        settingMap.put("setting_AlertsRecal", "5");
        settingMap.put("setting_AutoIFTA", "0");
        settingMap.put("setting_AutoIFTA_Freq", "2");
        settingMap.put("setting_AutoIFTA_Odometer_Prompt", "0");
        settingMap.put("setting_AutoIFTA_Sum_CalculateBy", "0");
        settingMap.put("setting_ShowGauge", "0");
        settingMap.put("setting_SaveImages", "1");
        settingMap.put("setting_MidNight_Odometer_Capture", "0");
        settingMap.put("setting_Sync", "4");
        settingMap.put("setting_Auto_Unassign", "0");
        settingMap.put("setting_Disallow_Equipment_Add", "1");

        return settingMap;
    }

    /**
     * On a "fragmentupdater" broadcast whose "key" extra equals "UpdateSettings", reloads the
     * defaults map and the edit permission, then redraws. Intents with no extras are ignored. As
     * an inner class, it writes the activity's fields directly.
     */
    public class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null || intent.getExtras() == null)
                return;
            if (intent.getExtras().get("key").equals("UpdateSettings")) {
                settingsMap = getDefaultSettingValues();
                isAllowDriverEdit = appUtil.getSettingsFromDatabase();
                refreshRecordPruningSettings();
            }
        }
    }


    // Shows the current setting values and highlights the preset button that matches them.
    private void refreshRecordPruningSettings() {
        // Each block below shows one setting and folds it into three flags. isAllDefault starts
        // from setting_DriverLog and is never set true again once it is false. It therefore ends
        // true only if every compared key equals its settingsMap entry.
        SettingsValues dict = new SettingsValues();
        TextView setting;
        boolean isAllDefault = true;
        boolean isOneMonth = false;
        boolean isOneWeek = false;

        setting = ((TextView) findViewById(R.id.logentries_value));
        // Every stored value must parse as an integer; Integer.parseInt throws
        // NumberFormatException on anything else. The retention keys are read with an empty
        // default.
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_DriverLog", "")), "Days"));

        isAllDefault = isDefaultSetting("setting_DriverLog");

        // The week and month flags are set only when all nine retention values match the preset.
        // Later keys only ever assign true again and never clear a flag.
        if (getSetting("setting_DriverLog", "").equals("3")) {
            isOneMonth = allRetentionSettingsEqual("3");
        } else if (getSetting("setting_DriverLog", "").equals("0")) {
            isOneWeek = allRetentionSettingsEqual("0");
        }

        setting = ((TextView) findViewById(R.id.inspection_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_IDDLInspection", "")), "Days"));

        // While isAllDefault is true, only it is updated here, and the preset flags keep the
        // result that allRetentionSettingsEqual gave them.
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_IDDLInspection");
        } else {
            if (isOneMonth) {
                if (getSetting("setting_IDDLInspection", "").equals("3")) {
                    isOneMonth = true;

                }

            } else if (isOneWeek) {
                if (getSetting("setting_IDDLInspection", "").equals("0")) {
                    isOneWeek = true;

                }
            }

        }

        setting = ((TextView) findViewById(R.id.history_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_History", "")), "Days"));

        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_History");

        } else {

            if (isOneMonth) {
                if (getSetting("setting_History", "").equals("3")) {
                    isOneMonth = true;
                }

            } else {
                if (isOneWeek) {
                    if (getSetting("setting_History", "").equals("0")) {
                        isOneWeek = true;

                    }

                }
            }

        }

        setting = ((TextView) findViewById(R.id.telemetry_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_Telemetry", "")), "Days"));

        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Telemetry");

        } else {
            if (isOneMonth) {
                if (getSetting("setting_Telemetry", "").equals("3")) {
                    isOneMonth = true;

                }
            } else {
                if (isOneWeek) {
                    if (getSetting("setting_Telemetry", "").equals("0")) {
                        isOneWeek = true;
                    }

                }
            }

        }

        setting = ((TextView) findViewById(R.id.load_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_Load", "")), "Days"));

        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Load");
        } else {
            if (isOneMonth) {
                if (getSetting("setting_Load", "").equals("3")) {
                    isOneMonth = true;
                }

            } else {
                if (isOneWeek) {
                    if (getSetting("setting_Load", "").equals("0")) {
                        isOneWeek = true;
                    }

                }
            }

        }

        setting = ((TextView) findViewById(R.id.ifta_logentries_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_IFTA", "")), "Days"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_IFTA");
        } else {
            if (isOneMonth) {
                if (getSetting("setting_IFTA", "").equals("3")) {
                    isOneMonth = true;
                }
            } else {
                if (isOneWeek) {
                    if (getSetting("setting_IFTA", "").equals("0")) {
                        isOneWeek = true;
                    }

                }
            }

        }

        setting = ((TextView) findViewById(R.id.vehicle_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_Vehicle", "")), "Days"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Vehicle");
        } else {
            if (isOneMonth) {
                if (getSetting("setting_Vehicle", "").equals("3")) {
                    isOneMonth = true;
                }

            } else {
                if (isOneWeek) {
                    if (getSetting("setting_Vehicle", "").equals("0")) {
                        isOneWeek = true;
                    }

                }
            }

        }

        setting = ((TextView) findViewById(R.id.expense_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_Expense", "")), "Days"));

        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Expense");
        } else {

            if (isOneMonth) {
                if (getSetting("setting_Expense", "").equals("3")) {
                    isOneMonth = true;
                }

            } else {
                if (isOneWeek) {
                    if (getSetting("setting_Expense", "").equals("0")) {
                        isOneWeek = true;

                    }

                }
            }

        }

        setting = ((TextView) findViewById(R.id.activity_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_Activity", "")), "Days"));

        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Activity");
        } else {
            if (isOneMonth) {
                if (getSetting("setting_Activity", "").equals("3")) {
                    isOneMonth = true;
                }

            } else {
                if (isOneWeek) {
                    if (getSetting("setting_Activity", "").equals("0")) {
                        isOneWeek = true;

                    }

                }
            }

        }

        // From here on only isAllDefault is updated, because the preset flags depend on the nine
        // retention keys alone.
        setting = ((TextView) findViewById(R.id.sync_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_Sync", "0")), "Time"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Sync");
        }

        setting = ((TextView) findViewById(R.id.insp_value));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_Mandatory_Inspection", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Mandatory_Inspection");
        }

        setting = ((TextView) findViewById(R.id.odo_value));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_Mandatory_Odometer", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Mandatory_Odometer");
        }

        setting = ((TextView) findViewById(R.id.new_insp_value));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_Populate_New_Inspection", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Populate_New_Inspection");
        }

        setting = ((TextView) findViewById(R.id.tdt_setting_value));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_Apply_TDT_Limit", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Apply_TDT_Limit");
        }

        setting = ((TextView) findViewById(R.id.inspection_pass_setting_value));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_Require_Inspection_Pass", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Require_Inspection_Pass");
        }

        setting = ((TextView) findViewById(R.id.auto_unassign_setting_valuetv));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_Auto_Unassign", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Auto_Unassign");
        }

        setting = ((TextView) findViewById(R.id.alertRecal_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_AlertsRecal", "0")), "AlertTime"));

        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_AlertsRecal");
        }

        setting = ((TextView) findViewById(R.id.autoIFTA_Flag));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_AutoIFTA", "0")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_AutoIFTA");
        }

        setting = ((TextView) findViewById(R.id.autoIFTA_value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_AutoIFTA_Freq", "0")), "AutoIFTATime"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_AutoIFTA_Freq");
        }

        setting = ((TextView) findViewById(R.id.autoIFTA_Odometer_Prompt_Flag));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_AutoIFTA_Odometer_Prompt", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_AutoIFTA_Odometer_Prompt");
        }

        setting = ((TextView) findViewById(R.id.autoIFTA_Sum_CalculteBy_Value));
        setting.setText(dict.getKey(Integer.parseInt(getSetting("setting_AutoIFTA_Sum_CalculateBy", "0")), "AutoIFTASumCalculateBy"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_AutoIFTA_Sum_CalculateBy");
        }

        setting = ((TextView) findViewById(R.id.showGauge_Flag));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_ShowGauge", "")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_ShowGauge");
        }

        setting = ((TextView) findViewById(R.id.saveImages_Flag));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_SaveImages", "1")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_SaveImages");
        }

        setting = ((TextView) findViewById(R.id.midnight_odometer_flag));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_MidNight_Odometer_Capture", "1")), "Boolean"));
        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_MidNight_Odometer_Capture");
        }

        setting = ((TextView) findViewById(R.id.disallowEquipmentAdding_Flag));
        setting.setText(dict.getValue(Integer.parseInt(getSetting("setting_Disallow_Equipment_Add", "1")), "Boolean"));

        if (isAllDefault) {
            isAllDefault = isDefaultSetting("setting_Disallow_Equipment_Add");
        }


        // AllDefault wins over the presets, then OneMonth, then OneWeek; when none matches, an
        // empty label is stored. Example: if only setting_ShowGauge was changed to "1", the
        // retention keys keep their mixed defaults and both preset checks fail. isAllDefault then
        // becomes false at setting_ShowGauge, so "" is stored.
        if (isAllDefault) {
            setSetting("default_setting", "AllDefault");

        } else if (isOneMonth) {
            setSetting("default_setting", "OneMonth");

        } else if (isOneWeek) {
            setSetting("default_setting", "OneWeek");
        } else {
            setSetting("default_setting", "");
        }


        // Reads back the label stored just above, so the button highlight follows the computed
        // match. The last branch resets all three buttons when no preset matches.
        if (getSetting("default_setting", "").equals("OneWeek")) {
            oneWeek.setBackgroundResource(R.drawable.round_button_tabbar_active);
            oneWeek.setTextColor(getResources().getColor(R.color.SelectedTextColor));
            oneMonth.setBackgroundResource(R.drawable.round_button_tabbar);
            allDefault.setBackgroundResource(R.drawable.round_button_tabbar);

        } else if (getSetting("default_setting", "").equals("OneMonth")) {

            oneWeek.setBackgroundResource(R.drawable.round_button_tabbar);
            oneMonth.setBackgroundResource(R.drawable.round_button_tabbar_active);
            oneMonth.setTextColor(getResources().getColor(R.color.SelectedTextColor));
            allDefault.setBackgroundResource(R.drawable.round_button_tabbar);

        } else if (getSetting("default_setting", "").equals("AllDefault")) {

            oneWeek.setBackgroundResource(R.drawable.round_button_tabbar);
            oneMonth.setBackgroundResource(R.drawable.round_button_tabbar);
            allDefault.setBackgroundResource(R.drawable.round_button_tabbar_active);
            allDefault.setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else {

            oneWeek.setBackgroundResource(R.drawable.round_button_tabbar);
            oneWeek.setTextColor(getResources().getColor(R.color.TabsTitleColor));
            oneMonth.setBackgroundResource(R.drawable.round_button_tabbar);
            oneMonth.setTextColor(getResources().getColor(R.color.TabsTitleColor));
            allDefault.setBackgroundResource(R.drawable.round_button_tabbar);
            allDefault.setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }

    }

    /**
     * Returns false at the first of the nine retention keys whose stored value differs from value.
     * Example: if every key is "0" except setting_Load at "3", a check for "0" fails at
     * setting_Load, the fifth key.
     */
    private boolean allRetentionSettingsEqual(String value) {
        String[] keys = {"setting_DriverLog", "setting_IDDLInspection", "setting_History", "setting_Telemetry",
                "setting_Load", "setting_IFTA", "setting_Vehicle", "setting_Expense", "setting_Activity"};
        for (String key : keys) {
            if (!getSetting(key, "").equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the stored value equals the built-in default. A key missing from settingsMap never
     * counts as default, because equals(null) is false.
     */
    private boolean isDefaultSetting(String settingName) {
        return getSetting(settingName, "").equals(settingsMap.get(settingName));
    }

    /**
     * Bound from the layout; because onBackPressed is empty, this is the screen's own way to
     * close.
     */
    public void goBack(View v) {
        finish();
    }


    public void startFrequency(View v) {

        if (isAllowDriverEdit) {
            // v.findViewById(v.getId()) returns v itself, because a view matches its own id first.
            // The clicked view must be a LinearLayout whose tag is the setting key as a String, or
            // the casts throw ClassCastException.
            LinearLayout ll = (LinearLayout) v.findViewById(v.getId());
            String settingName = (String) ll.getTag();

            Intent intent = new Intent(this, FrequencyActivity.class);
            intent.putExtra("name", settingName);
            // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing FrequencyActivity in
            // the task. Without FLAG_ACTIVITY_SINGLE_TOP, that existing instance is also finished
            // and recreated with this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            appUtil.showAlert(activity, "Alert", "See admin to change premissions to allow editing of settings.", "Ok", "");
        }

    }

    /**
     * Uses the same steps and permission check as startFrequency, opening FrequencyActivity with
     * the view's tag as "name".
     */
    public void startFuel(View v) {

        if (isAllowDriverEdit) {
            LinearLayout ll = (LinearLayout) v.findViewById(v.getId());
            String settingName = (String) ll.getTag();

            Intent intent = new Intent(this, FrequencyActivity.class);
            intent.putExtra("name", settingName);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        } else {
            appUtil.showAlert(activity, "Alert", "See admin to change premissions to allow editing of settings.", "Ok", "");
        }

    }

    public void saveReset(View v) {

        ToggleButton resetBtn = (ToggleButton) findViewById(R.id.reset);
        // Stores the toggle's current text label when checked and "0" when unchecked. onCreate
        // and onResume treat only "0" as unchecked.
        setSetting("setting_reset", resetBtn.isChecked() ? resetBtn.getText().toString() : "0");

    }

    /**
     * The empty body makes the system back key do nothing on this screen, so goBack is the way
     * out.
     */
    @Override
    public void onBackPressed() {
    }



}
