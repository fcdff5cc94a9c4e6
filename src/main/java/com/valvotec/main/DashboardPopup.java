/*
 * Shows a dialog with a month-by-month table of the driver's on-duty hour totals and a panel that
 * sums up the active ruleset's limits. onCreateView wires the views, reads settings, fills the
 * rule panel through setRules and starts CalculateSummary. The background step of CalculateSummary
 * calls AlertsCalculationService when new data is needed, and its onPostExecute rebuilds the table
 * from maps kept in SharedPrefUtil. dateIndex is the shared month offset: prev and next change it,
 * and both the background step and generateSummaryFromData read it. A "chartReceiver" broadcast
 * reruns the same task, and a destroy that does not follow a state save hands the root view to the
 * host's getEntriesByRule.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.Alert;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A dialog fragment whose host activity must implement three callback interfaces, which onAttach
 * checks by casting.
 */
public class DashboardPopup extends DialogFragment {
    /**
     * click, dutyClick and tap are the same host activity cast to different interfaces in
     * onAttach. They are null until the fragment is attached.
     */
    DashBoardFragment.OnDashBoardClick click;
    FieldFragment.FieldListener dutyClick;
    Button prev, next;
    TableLayout tableLayout;
    TextView monthYear, dateColumn, totalHourWorked, totalHourLast6;
    TextView totalHourLast7, totalEligibleHours, rule_heading, driving_onduty;
    /**
     * Filled by setRules from the ruleset's SOLO values, cast to whole hours and turned into text
     * for the rule panel.
     */
    String driving_rule, on_duty_rule, off_duty_rule, off_duty_rule_24hr, work_rule, main_reset;
    LayoutInflater layoutInflater;
    Activity activity;
    String driverTimeZone = "";
    IDDLDbAdapter dbAdapter;
    ApplicationUtil appUtil;
    String rule_file = "";
    /**
     * Created with the fragment in the device's default zone and never moved, so every month label
     * built from it shows the month in which the fragment was created. It also supplies the year
     * in the next-button check in generateSummaryFromData.
     */
    public Calendar cal = Calendar.getInstance();
    /**
     * Also fixed at creation time. generateSummaryFromData compares its month name with the label
     * to decide whether the current month is showing.
     */
    public Calendar calNew = Calendar.getInstance();
    Context mContext;
    /**
     * Reset in onCreateView and set to null in getSummaryView once the first summary is drawn. No
     * other code here reads it.
     */
    Calendar Curcal = Calendar.getInstance();
    /**
     * dateIndex is the offset in months from the current month: 0 is this month and negative
     * values are earlier months. LimitDays is derived from the "limits" setting and decides
     * whether prev stays enabled.
     */
    int dateIndex = 0, LimitDays;
    /**
     * Fields, but reassigned for every table row, so after a rebuild they refer to the cells of
     * the last row added.
     */
    TextView tt, tt5;
    ArrayList<Alerts> alert = new ArrayList<Alerts>();
    Common.TabClick tap;
    View view = null;
    /**
     * True between a state save and the next resume. onDestroy skips the host callback while it is
     * set.
     */
    boolean isRotate = false;
    RulesetInfo ruleSetInfo = null;
    /**
     * Both are read once in onCreateView and passed unchanged to every summary calculation.
     */
    String previousMainResetDate = "";
    String owner = "";
    /**
     * Created in onCreate, registered for "chartReceiver" in each onCreateView and unregistered in
     * onDestroyView, so one registration exists per view.
     */
    IntentReceiver intentReceiver = null;
    boolean isTablet = false;

    /**
     * Returns a new, unconfigured instance. Because it is an instance method, the caller needs an
     * existing instance to reach it.
     */
    public DashboardPopup newInstace(){
        return new DashboardPopup();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            click = (DashBoardFragment.OnDashBoardClick) activity;
            tap = (Common.TabClick) activity;
            dutyClick = (FieldFragment.FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the dialog's title bar. A theme of 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Created here so it already exists when onCreateView registers it.
        intentReceiver = new IntentReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception is logged so a dialog shown during teardown does not crash.
        try{
            if(getActivity() != null && !getActivity().isFinishing()) {
                Log.d("onStart ", "called");
            }
            // A visibility counter shared with other code. onStop undoes this increment, so each
            // start/stop pair leaves it unchanged.
            GlobalData.appvisibility += 1;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("onstop", "called");

        // Matches the increment in onStart.
        GlobalData.appvisibility -= 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag here means that if the dialog is later closed without a new state
        // save, onDestroy notifies the host.
        isRotate = false;
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so each view creation and destruction adds
        // and removes exactly one receiver registration.
        getActivity().unregisterReceiver(intentReceiver);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any save of state counts as a rotation. The flag is read back in onCreateView and
        // cleared in onResume, so only a teardown that follows a save skips the callback.
        outState.putBoolean("isRotate", true);

        super.onSaveInstanceState(outState);
        isRotate = true;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The bundle exists only when the fragment is being recreated. getBoolean returns false if
        // the key is absent.
        if (savedInstanceState != null) {
            try {
                isRotate = savedInstanceState.getBoolean("isRotate");
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        // Window layout: the dialog is centred, sized to its content, and can be dismissed by
        // touching outside it.
        getDialog().getWindow().setGravity(Gravity.CENTER);
        // Settings, the database adapter and ApplicationUtil all use the application context
        // rather than the activity.
        mContext = getActivity().getApplicationContext();
        dbAdapter = IDDLDbAdapter.getInstance(mContext);
        appUtil = new ApplicationUtil(mContext);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // With a gravity set, x acts as an offset, so the dialog is shifted 200 pixels
        // horizontally from the centred position.
        params.x = 200;

        getDialog().getWindow().setAttributes(params);
        getDialog().setCanceledOnTouchOutside(true);
        // The field view must be assigned before setTabBarStyle and setRules, because both look up
        // children through it.
        view = inflater.inflate(R.layout.dashboard, container, false);
        isTablet = mContext.getResources().getBoolean(R.bool.isTablet);

        LinearLayout layout_buttonsBar = (LinearLayout) view.findViewById(R.id.linearLayoutBottom);
        // INVISIBLE hides the bottom button bar but keeps its space in the layout, unlike GONE.
        layout_buttonsBar.setVisibility(View.INVISIBLE);

        ImageView imgLog = (ImageView) view.findViewById(R.id.logimg);
        imgLog.setImageResource(R.drawable.logicon_active);

        // Not every layout variant has the tab bar, so the log tab is highlighted only when it
        // exists.
        if (view.findViewById(R.id.logmenu) != null) {
            setTabBarStyle((LinearLayout) view.findViewById(R.id.logmenu));
        }
        appUtil.setSetting(mContext, "lastActivity1", "HOME");
        prev = (Button) view.findViewById(R.id.buttonprev);
        next = (Button) view.findViewById(R.id.buttonnext);
        monthYear = (TextView) view.findViewById(R.id.textViewMY);
        dateColumn = (TextView) view.findViewById(R.id.textViewDate);
        totalHourWorked = (TextView) view.findViewById(R.id.hourWorked);
        totalHourLast6 = (TextView) view.findViewById(R.id.totallast6);
        totalHourLast7 = (TextView) view.findViewById(R.id.totalLast7);
        totalEligibleHours = (TextView) view.findViewById(R.id.eligibleHours);

        monthYear.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + cal.get(Calendar.YEAR));

        // The zone is read from "ZoneID" with a default of "GMT". Spaces become underscores before
        // getTimeZoneId resolves the name, and every calendar built later in the driver's zone
        // uses the result.
        driverTimeZone = appUtil.getSetting(mContext,"ZoneID","GMT");
        driverTimeZone = appUtil.getTimeZoneId(driverTimeZone.replace(" ","_"));

        rule_file = appUtil.getSetting(mContext, "rule", "");
        // An empty rule setting is replaced by "us_standard" and saved, so this read and all later
        // reads see the same value.
        if (rule_file.equals("")) {
            appUtil.setSetting(mContext, "rule", "us_standard");
            rule_file = appUtil.getSetting(mContext, "rule", "");
        }
        try {
            // Built from the saved rule name and rule file. If construction throws, the exception
            // is only printed.
            ruleSetInfo = RulesetInfo.getInstance(appUtil.getSetting(mContext,"rulename",""), rule_file, getActivity());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // show 160KMs switch only if default canada ruleset.
        if(ruleSetInfo.defaultCanada160KmAllowed()) {
            // The 160 km slider appears only when the ruleset allows it. Its starting state comes
            // from "defaultSliderValue" (default false) and is applied only when the host is a
            // MainFragmentActivity.
            sliderView = (SliderView) view.findViewById(R.id.slider_view);
            sliderView.setEnableText(getResources().getString(R.string.rule_160km_enabled));
            sliderView.setDisableText(getResources().getString(R.string.rule_160km_disabled));
            sliderView.setAnimationSpeed(200);
            sliderView.setTextSize(20f);
            sliderView.setVisibility(View.VISIBLE);

            if(activity != null && activity instanceof MainFragmentActivity) {
                boolean isSwitchOn = SharedPrefUtil.getBoolean(mContext, "defaultSliderValue", false) ;
                sliderView.setState(activity,isSwitchOn);
            }
        }

        previousMainResetDate=appUtil.getSetting(mContext,"previousMainReset","");
        owner=appUtil.getSetting(mContext, "OWNER ", "");


        // Must run after the header views (dateColumn and the total columns) are found above and
        // after ruleSetInfo is built, because setRules sets their backgrounds and reads rule
        // values.
        setRules();

        tableLayout = (TableLayout) view.findViewById(R.id.tableLayout111);
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The ELD button is shown only when the subscription source matches one of the listed
        // values (one of them matched by prefix) and the "ELD" setting is exactly "true". Its
        // label is then AOBRD or ELD depending on the subscription type. Otherwise it is emptied
        // and removed from the layout.
        Button tv = (Button) view.findViewById(R.id.eldbtn);
        if ((appUtil.getSetting(mContext, "Subscriptionsource", "").equals("Admin Portal")
                || appUtil.getSetting(mContext, "Subscriptionsource", "").startsWith("Comet")
                || appUtil.getSetting(mContext, "Subscriptionsource", "").equals("FoleyServices")
                || appUtil.getSetting(mContext, "Subscriptionsource", "").equals("EZmobileGPS")
                || appUtil.getSetting(mContext, "Subscriptionsource", "").equals("PorterandPorter"))
                && appUtil.getSetting(mContext, "ELD", "").equals("true")) {
            tv.setVisibility(View.VISIBLE);
            try {
                tv.setText(appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            tv.setText("");
            tv.setVisibility(View.GONE);
        }

        TextView svtext = (TextView) view.findViewById(R.id.subs_src);
        svtext.setText(appUtil.getSetting(mContext, "Subscriptionsource", ""));

        Button backButton = (Button) view.findViewById(R.id.backBtn);
        backButton.setVisibility(View.VISIBLE);

        // Any broadcast with this action reruns CalculateSummary through IntentReceiver while the
        // view exists.
        getActivity().registerReceiver(intentReceiver, new IntentFilter("chartReceiver"));

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        view.findViewById(R.id.dashboardRefreshBtn).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Refresh goes back to the current month. The label still comes from the
                // creation-time field cal, and LimitDays is recomputed only when it is negative.
                // For example, with a 30-day month and LimitDays of -5, it becomes 30 - 5 = 25.
                dateIndex = 0;
                appUtil.setSetting(mContext,"ShowAlertDialogs","true");
                Calendar tempCalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                monthYear.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + cal.get(Calendar.YEAR));
                tempCalendar.set(Calendar.DAY_OF_MONTH, 1);

                if (LimitDays < 0) {
                    LimitDays = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) - (LimitDays * -1);
                }

                // This handler starts no CalculateSummary itself. The HUD is dismissed in
                // CalculateSummary.onPostExecute, which a "chartReceiver" broadcast also triggers,
                // or in onDestroy.
                MWProgressHUD.showProgressHUD(getActivity(), "Calculating...");
                if(ConnectionUtil.isConnectedToNetwork(mContext)) {
                    // Synchronization is started only when a network connection is present. The
                    // chart reload flag and the worker restart happen either way.
                    SynchronizationComponent.getInstance().startSynchronization();
                }
                appUtil.setSetting(mContext,"RODSChart","Reload");

                // Stops the alert worker, then enqueues it again as unique periodic work every 15
                // minutes (15 * 60 * 1000 = 900000 ms). REPLACE swaps out any work already queued
                // under the same name.
                AlertsCalculationService.stopAlertWorker();
                PeriodicWorkRequest weatherCheckRequest = new PeriodicWorkRequest.Builder(AlertsCalculationService.class,15 * 60 * 1000, TimeUnit.MILLISECONDS).addTag("AlertsCalculationService").build();
                WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService", ExistingPeriodicWorkPolicy.REPLACE, weatherCheckRequest);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // A local calendar in the driver's zone shadows the field cal here. Going from
                // dateIndex 0 to -1 moves it back one month, and the label follows.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                dateIndex -= 1;
                cal.add(Calendar.MONTH, dateIndex);
                monthYear.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + cal.get(Calendar.YEAR));
                cal.set(Calendar.DAY_OF_MONTH, 1);

                if (LimitDays < 0) {
                    LimitDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - (LimitDays * -1);
                }

                // With dateIndex now negative, the task recalculates the chosen month in the
                // background before the table is redrawn.
                new CalculateSummary().execute();

                // prev is disabled whenever LimitDays is zero or positive. With no "limits"
                // setting, LimitDays stays 0, so only one step back is possible. A negative value
                // is first turned into a day count, for example 31 - 3 = 28, which also disables
                // prev.
                if (LimitDays >= 0) {
                    prev.setEnabled(false);
                }
                // After stepping back there is always a later month to return to.
                next.setEnabled(true);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Unlike prev, this calendar uses the device's default zone, not the driver's
                // zone.
                Calendar cal = Calendar.getInstance();
                dateIndex += 1;
                cal.add(Calendar.MONTH, dateIndex);

                // An empty "limits" resets LimitDays to 0. A positive limit gives today's day of
                // month minus the limit; for example, day 10 with limit 14 gives -4, which keeps
                // prev enabled. A limit of zero or less leaves LimitDays as it was. A value that
                // is not numeric makes parseInt throw.
                if (appUtil.getSetting(mContext, "limits", "").equals("")) {
                    LimitDays = 0;
                } else {
                    if (Integer.parseInt(appUtil.getSetting(mContext, "limits", "")) > 0) {
                        LimitDays = cal.getTime().getDate() - Integer.parseInt(appUtil.getSetting(mContext, "limits", ""));
                    }
                }
                if (LimitDays <= 0) {
                    prev.setEnabled(true);
                } else {
                    prev.setEnabled(false);
                }
                cal.set(Calendar.DAY_OF_MONTH, 1);
                monthYear.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + cal.get(Calendar.YEAR));
                new CalculateSummary().execute();

                // Disabled right away, but generateSummaryFromData re-enables next when the task
                // finishes unless the label matches the current month.
                next.setEnabled(false);
            }
        });

        view.findViewById(R.id.ruleset).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ruleset changes are allowed by default. A non-empty AllowDriverEdit value allows
                // them only when it is exactly "1"; a null or empty value keeps the default.
                boolean allowDriver = true;

                if (appUtil.checkTableExists("Settings")) {
                    Cursor c = getData("AllowDriverEdit", "Settings", "WHERE deleted != 100");

                    if (c != null && c.getCount() > 0) {
                        String allowDriverEdit = c.getString(c.getColumnIndex("AllowDriverEdit"));
                        if (allowDriverEdit != null && !allowDriverEdit.equals("")) {
                            allowDriver = allowDriverEdit.equals("1");
                        }
                        c.close();
                    }
                }
                if (allowDriver) {
                    final String uuid;

                    // getData has already moved to the first row, so uuid comes from the first
                    // driver record. The value is captured for the subscription screen opened from
                    // the thread.
                    Cursor c1 = getData("uuid", "IDDLDriverInformation", "");
                    uuid = (c1.getString(c1.getColumnIndex("uuid")));
                    c1.close();

                    Thread t = new Thread() {

                        public void run() {
                            Looper.prepare(); //For Preparing Message Pool for the child Thread
                            String status = "";
                            int subsDaysLeft = 0;

                            //check default subscription
                            String strSubscriptionInfo = appUtil.getSetting(mContext, "KnownSubscriptions", "");
                            // The subscription check reads the "KnownSubscriptions" JSON. An empty
                            // setting or "[]" goes straight to the subscription screen.
                            if (strSubscriptionInfo != null && strSubscriptionInfo.length() > 0 && !strSubscriptionInfo.equals("[]")) {
                                try {
                                    JSONArray resultArray = new JSONArray(strSubscriptionInfo);

                                    // The iDDL entry takes priority. If it is "InActive", a
                                    // Business entry replaces it only when that entry is not
                                    // "InActive". If iDDL has no entry at all, Business is tried,
                                    // and when Business is not usable its first value becomes the
                                    // status.
                                    ArrayList<String> result = appUtil.getSubscriptionStatus(resultArray, "iDDL");
                                    if (result.size() > 0 && result.get(0).equals("InActive")) {
                                        ArrayList<String> result1 = appUtil.getSubscriptionStatus(resultArray, "Business");
                                        if (result1.size() > 0 && !result1.get(0).equals("InActive")) {
                                            result = result1;
                                        }
                                    } else if (result.size()==0) {
                                        ArrayList<String> result1 = appUtil.getSubscriptionStatus(resultArray, "Business");
                                        if (result1.size() > 0 && !result1.get(0).equals("InActive")) {
                                            result = result1;
                                        }
                                        else{
                                            status=result1.get(0);
                                        }
                                    }

                                    // The first element is the status and the fourth element is
                                    // the number of days left, which is parsed as an integer.
                                    if (result.size() > 0) {
                                        status = result.get(0);
                                        subsDaysLeft = Integer.parseInt(result.get(3));
                                    }

                                    // The ruleset screen opens when the status is "Active" or days
                                    // remain. It also opens when the days are zero or more and the
                                    // status is anything other than "InActive". For example,
                                    // status "InActive" with 0 days falls through to the
                                    // subscription screen.
                                    if(result.size() > 0 && (status.equals("Active") || subsDaysLeft>0)) {
                                        click.getDrivingStandered();
                                        if (getDialog() != null) {
                                            getDialog().dismiss();
                                        }
                                    }
                                    else if(subsDaysLeft>=0 && !status.equals("InActive")){
                                        click.getDrivingStandered();
                                        if (getDialog() != null) {
                                            getDialog().dismiss();
                                        }
                                    }
                                    else {
                                        // CLEAR_TOP removes any activities above an existing
                                        // SubscribeActivity. The extras tell that screen it was
                                        // opened from here and for which driver.
                                        Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                                        intent.putExtra("ActivitySubs","Dashboard");
                                        intent.putExtra("uuid", uuid);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                                intent.putExtra("ActivitySubs","Dashboard");
                                intent.putExtra("uuid", uuid);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                            // loop() handles the messages already due and then returns, so the
                            // thread ends after the checks.
                            Looper.myLooper().quitSafely();
                            Looper.loop(); //Loop in the message queue

                        }
                    };
                    t.start();

                } else {
                    // Shown when the settings table blocks ruleset changes. The dialog only
                    // dismisses itself.
                    CustomAlertDialog.Builder alertDialog = new CustomAlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Alert").setMessage("See admin to change premissions to allow changing of ruleset.");
                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.create().show();
                }

            }

        });

        dateIndex = 0;

        Curcal = Calendar.getInstance();

        // On first creation LimitDays is set from today's date. For example, on the 20th with
        // limit 14, 20 - 14 = 6, so prev starts disabled; on the 5th it is -9, so prev starts
        // enabled. A limit of zero or less gives 0, and an empty setting leaves the field's
        // current value.
        if (!appUtil.getSetting(mContext, "limits", "").equals("")) {
            if (Integer.parseInt(appUtil.getSetting(mContext, "limits", "")) > 0) {
                LimitDays = Curcal.getTime().getDate() - Integer.parseInt(appUtil.getSetting(mContext, "limits", ""));
            } else {
                LimitDays = 0;
            }
        }

        if (LimitDays <= 0) {

            prev.setEnabled(true);
        } else {
            prev.setEnabled(false);
        }
        Curcal.add(Calendar.MONTH, dateIndex);
        Curcal.set(Calendar.DAY_OF_MONTH, 1);

        monthYear.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + cal.get(Calendar.YEAR));
        // The view opens on the current month, so there is no later month yet.
        // generateSummaryFromData makes the final decision once data arrives.
        next.setEnabled(false);
        // The table is emptied here. Rows are added only when CalculateSummary finishes.
        tableLayout.removeAllViews();

        View transparentView = view.findViewById(R.id.dashentry);
        transparentView.setVisibility(View.INVISIBLE);

        view.findViewById(R.id.alert).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Earlier months use the "_Other" alert list and the current month uses the main
                // list. A null or empty list shows a "No Alerts Found" dialog instead of passing
                // the list to the host.
                ArrayList<Alert> summaryAlerts = new ArrayList<>();
                if(dateIndex < 0){
                    summaryAlerts = (ArrayList<Alert>) SharedPrefUtil.readObject(getActivity(), "SummaryAlerts_Other");
                }
                else{
                    summaryAlerts = (ArrayList<Alert>) SharedPrefUtil.readObject(getActivity(), "SummaryAlerts");
                }

                if(summaryAlerts != null && summaryAlerts.size() != 0) {
                    click.getAlerts(summaryAlerts);
                }
                else{
                    CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(getActivity());
                    dialog.setTitle("Alerts").setMessage("No Alerts Found.");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        });

        // First calculation for the current month. On finishing, it fills the table and dismisses
        // any progress HUD.
        CalculateSummary calculateSummary = new CalculateSummary();
        calculateSummary.execute();

        return view;
    }

    // get entries for specific date and create row for each day and add in table
    private void getSummaryView() {
        // Rebuilds the table, then records HOME as the last activity. Curcal is not needed after
        // this.
        generateSummaryFromData();

        appUtil.setSetting(mContext, "lastActivity1", "HOME");
        Curcal = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MWProgressHUD.dismiss();

        // The host is called only on a real close. After a state save the flag stays true until
        // onResume, so a teardown for recreation does not trigger it.
        if (!isRotate) {
            tap.getEntriesByRule(view);
        }
    }

    /**
     * Fills the rule panel and colours the table header for the current ruleset. Driving, on-duty,
     * off-duty and reset values come from the SOLO driving option.
     */
    private void setRules() {
        rule_heading = (TextView) view.findViewById(R.id.rule_heading);
        TextView hour_rule = (TextView) view.findViewById(R.id.hour_rule);
        driving_onduty = (TextView) view.findViewById(R.id.driving_onduty);
        TextView reset1 = (TextView) view.findViewById(R.id.reset);
        TextView offduty = (TextView) view.findViewById(R.id.offduty_rule);
        TextView offduty_rule_text = (TextView) view.findViewById(R.id.status_rules);
        TextView workbreak = (TextView) view.findViewById(R.id.break_rule);
        String str = appUtil.getSetting(mContext, "rulename", "");
        try {
            // The heading is the rule name up to the first "-", trimmed; for example, "A - B"
            // shows as "A". If splitting throws, the full name is shown instead.
            String [] array = str.split("-");
            if(array != null && array.length > 0) {
                rule_heading.setText(array[0].trim());
            }
        }catch (Exception ex){
            ex.printStackTrace();
            rule_heading.setText(str);
        }
        // The int casts drop any fraction, so a rule value of 13.5 is shown as "13".
        driving_rule = Integer.toString((int) ruleSetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO));
        on_duty_rule = Integer.toString((int) ruleSetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
        off_duty_rule = Integer.toString((int) ruleSetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
        off_duty_rule_24hr = Integer.toString((int) ruleSetInfo.getOffDutyRule24Hours());

        ArrayList alWorkBreakRule = ruleSetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO);
        ArrayList alBCAlbertaWorkBreakRule = ruleSetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO);
        // The work-break rule is preferred and the Alberta work-break rule is the fallback. The
        // values are joined with "/" and every ".0" is removed; for example, [8.0, 0.5] becomes
        // "8.0/0.5" and then "8/0.5". If both lists are empty, work_rule keeps its previous value.
        if(alWorkBreakRule != null && alWorkBreakRule.size() > 0) {
            work_rule = TextUtils.join("/", alWorkBreakRule).replace(".0","");
        }
        else if(alBCAlbertaWorkBreakRule != null && alBCAlbertaWorkBreakRule.size() > 0){
            work_rule = TextUtils.join("/", alBCAlbertaWorkBreakRule).replace(".0","");
        }

        main_reset = Integer.toString((int) ruleSetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO));

        // Canadian rulesets use blue headers, Mexican rulesets use green, and all others use the
        // orange and red set.
        if(ruleSetInfo.isCanadianRuleset()) {
            dateColumn.setBackgroundResource(R.drawable.bg_topheadblue);
            totalHourWorked.setBackgroundResource(R.drawable.bg_bluecolum02);
            totalHourLast6.setBackgroundResource(R.drawable.bg_bluecolum02);
            totalHourLast7.setBackgroundResource(R.drawable.bg_bluecolum02);
            totalEligibleHours.setBackgroundResource(R.drawable.bg_bluecolum02);
        }
        else if(ruleSetInfo.isMexicanRuleset()) {
            dateColumn.setBackgroundResource(R.drawable.bg_topheadgreen);
            totalHourWorked.setBackgroundResource(R.drawable.bg_greencolmn02);
            totalHourLast6.setBackgroundResource(R.drawable.bg_greencolmn02);
            totalHourLast7.setBackgroundResource(R.drawable.bg_greencolmn02);
            totalEligibleHours.setBackgroundResource(R.drawable.bg_greencolmn02);
        }
        else {
            dateColumn.setBackgroundResource(R.drawable.bg_tbl_head_orange);
            totalHourWorked.setBackgroundResource(R.drawable.bg_tbl_head_red);
            totalHourLast6.setBackgroundResource(R.drawable.bg_tbl_head_red);
            totalHourLast7.setBackgroundResource(R.drawable.bg_tbl_head_red);
            totalEligibleHours.setBackgroundResource(R.drawable.bg_tbl_head_red);
        }
        totalEligibleHours.setText("Eligible Hours\nTomorrow");
        totalHourWorked.setText("Hours   Worked\nToday");
        // Uses the day rule D for the first total column and D + 1 for the second. For example, a
        // day rule of 6 gives "Last 6 days", "Last 7 days" and a cycle label "7 D / H".
        totalHourLast6.setText("Total Hours\nLast " + ruleSetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " days");
        totalHourLast7.setText("Total Hours\nLast " + (ruleSetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " days");
        hour_rule.setText(ruleSetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1 + " D / " + (int) ruleSetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " H");
        driving_onduty.setText(driving_rule + " H /" + on_duty_rule + " H");
        reset1.setText(main_reset + " H");

        // show oil field rules if canada oil field ruleset
        if(ruleSetInfo.getLargerDayRule(RulesetInfo.DRIVING_OPTION.SOLO) == 23 && ruleSetInfo.isCanadianOilFieldRuleset()) {
            reset1.setText("3 D / "+ruleSetInfo.getNewOilFieldMainReset()+" H"+" / "+(ruleSetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " D");
        }

        // A 24-hour off-duty value of "0" means there is no second rule, so only the single
        // off-duty figure and the singular label are shown.
        if (!off_duty_rule_24hr.equals("0")) {
            offduty.setText(off_duty_rule + " H/" + off_duty_rule_24hr + " H in 24");
            offduty_rule_text.setText("Off Duty Rule/Rules:");
        }
        else {
            offduty.setText(off_duty_rule + " H");
            offduty_rule_text.setText("Off Duty Rule:");
        }
        if (work_rule != null && !work_rule.equals("")) {
            workbreak.setText(work_rule + " H");
        }

    }
    /**
     * Builds the SQL by concatenating its arguments, so condition must be a complete clause such
     * as "WHERE ..." or empty. The cursor is moved to the first row before it is returned; on an
     * empty result no row is current, so callers check getCount before reading. Callers close the
     * cursor.
     */
    public Cursor getData(String fieldName, String tableName, String condition) {
        String QUERY = "SELECT " + fieldName + " FROM " + tableName + " " + condition;

        Cursor cur = dbAdapter.rawQuery(QUERY, null);

        cur.moveToFirst();
        return cur;
    }

    @SuppressLint("NewApi")
    private void generateSummaryFromData() {
        // next is enabled unless the label equals the current month name with the creation-time
        // year. The label text built by prev and next must match this exact format for the check
        // to work.
        tableLayout.removeAllViews();
        next.setEnabled(true);
        if (monthYear.getText().equals(calNew.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + cal.get(Calendar.YEAR))) {
            next.setEnabled(false);
        }

        try {
            // Finds the last day of the displayed month: day 1, plus dateIndex + 1 months, minus
            // one day. For example, with dateIndex -1 in March, March 1 plus 0 months minus one
            // day gives the last day of February. The time of day is kept from now.
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
            today.set(Calendar.DAY_OF_MONTH,1);
            today.add(Calendar.MONTH,dateIndex + 1);
            today.add(Calendar.DATE,-1);

            DateTime todayDate = new DateTime(today);

            Map<DateTime, Hashtable<String, Object>> dataMap;
            ArrayList<Alert> summaryAlerts = new ArrayList<>();
            // The current month reads the "SummaryDataMap" and "SummaryAlerts" keys, and every
            // earlier month reads the "_Other" pair.
            if(dateIndex == 0){
                dataMap = (Map<DateTime, Hashtable<String, Object>>) SharedPrefUtil
                        .readObject(getActivity(), "SummaryDataMap");
                summaryAlerts = (ArrayList<Alert>) SharedPrefUtil.readObject(getActivity(), "SummaryAlerts");
            }
            else{
                dataMap = (Map<DateTime, Hashtable<String, Object>>) SharedPrefUtil
                        .readObject(getActivity(), "SummaryDataMap_Other");
                summaryAlerts = (ArrayList<Alert>) SharedPrefUtil.readObject(getActivity(), "SummaryAlerts_Other");
            }

            // The alerts button appears only when the chosen alert list is non-empty.
            if (summaryAlerts != null && summaryAlerts.size() > 0) {
                view.findViewById(R.id.alert).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.alert).setVisibility(View.GONE);
            }

            view.findViewById(R.id.ruleset).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dashboardRefreshBtn).setVisibility(View.VISIBLE);

            // A null map leaves the table empty. The ruleset and refresh buttons are still shown
            // above.
            if (dataMap != null) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                cal.add(Calendar.MONTH, dateIndex);
                // Midnight on the 1st of the displayed month in the driver's zone. Entries are
                // kept when their key lies between this and the end-of-month time computed above,
                // both ends included.
                DateTime firstDayOfMonth = new DateTime(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)+1), 1, 0, 0, 0, 0, DateTimeZone.forID(driverTimeZone));
                Set<Map.Entry<DateTime, Hashtable<String, Object>>> entrySet = dataMap.entrySet();
                // Rows are numbered from 1 in the order the map yields matching entries.
                int count = 1;
                for (Map.Entry<DateTime, Hashtable<String, Object>> entry : entrySet) {
                    DateTime dateTime = entry.getKey();
                    if((dateTime.isEqual(firstDayOfMonth) || dateTime.isAfter(firstDayOfMonth)) && (dateTime.isBefore(todayDate) || dateTime.isEqual(todayDate))) {
                        Hashtable<String, Object> tempHashtable = entry.getValue();
                        Hashtable<String, Object> hashColorsProperties = (Hashtable<String, Object>) tempHashtable
                                .get("colors");
                        // A fresh row is inflated with no parent, and addView attaches it below.
                        View tableRow = layoutInflater.inflate(R.layout.dasboard_items, null);

                        TextView tv = ((TextView) tableRow.findViewById(R.id.textView10));
                        tt = ((TextView) tableRow.findViewById(R.id.th2)); // Hours Worked On Today
                        TextView tt2 = ((TextView) tableRow.findViewById(R.id.th3)); // Hours Worked On Last(RULE NUM-1) days
                        TextView tt3 = ((TextView) tableRow.findViewById(R.id.th4)); // Hours Worked On Last(RULE NUM) days
                        tt5 = ((TextView) tableRow.findViewById(R.id.th5));

                        tv.setText(Integer.toString(count));
                        // The stored totals are in seconds and are formatted for display.
                        tt.setText(appUtil.formatSecondsToMinutesHours(tempHashtable.get("totalOnDutyForDay").toString()));

                        // Each cell's colour comes from its own key in the "colors" table: "Red"
                        // gives red, "Orange" gives rgb(240, 155, 0) and anything else gives
                        // black. A missing table or key throws, and the outer catch stops the
                        // loop, so rows already added stay.
                        if (hashColorsProperties.get("totalOnDutyTextColorForDay").equals("Red")) {
                            tt.setTextColor(Color.RED);
                        } else if (hashColorsProperties.get("totalOnDutyTextColorForDay").equals("Orange")) {
                            tt.setTextColor(Color.rgb(240, 155, 0));
                        } else {
                            tt.setTextColor(Color.BLACK);
                        }

                        tt2.setText(appUtil.formatSecondsToMinutesHours(tempHashtable.get("totalOnDutyLastNumMinusDays").toString()));
                        if (hashColorsProperties.get("testColorForNumMinusDays").equals("Red")) {
                            tt2.setTextColor(Color.RED);
                        } else if (hashColorsProperties.get("testColorForNumMinusDays").equals("Orange")) {
                            tt2.setTextColor(Color.rgb(240, 155, 0));
                        } else {
                            tt2.setTextColor(Color.BLACK);
                        }

                        tt3.setText(appUtil.formatSecondsToMinutesHours(tempHashtable.get("totalOnDutyLastNumDays").toString()));
                        if (hashColorsProperties.get("testColorForNumDays").equals("Red")) {
                            tt3.setTextColor(Color.RED);
                        } else if (hashColorsProperties.get("testColorForNumDays").equals("Orange")) {
                            tt3.setTextColor(Color.rgb(240, 155, 0));
                        } else {
                            tt3.setTextColor(Color.BLACK);
                        }

                        tt5.setText(appUtil.formatSecondsToMinutesHours(tempHashtable.get("eligibleTomorrow").toString()));
                        if (hashColorsProperties.get("elegibleTextColorForDay").equals("Red")) {
                            tt5.setTextColor(Color.RED);
                        } else if (hashColorsProperties.get("elegibleTextColorForDay").equals("Orange")) {
                            tt5.setTextColor(Color.rgb(240, 155, 0));
                        } else {
                            tt5.setTextColor(Color.BLACK);
                        }
                        tableLayout.addView(tableRow);
                        count++;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Earlier months are always recalculated through AlertsCalculationService. The current month
     * is calculated only when no "SummaryDataMap" is stored yet. The service is called with 46 and
     * false for earlier months and with 31 and true for the current month. onPostExecute then
     * redraws the table on the UI thread.
     */
    class CalculateSummary extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                if (dateIndex < 0) {
                    // dateIndex is read when the task runs, so the month used is the one selected
                    // at that moment.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                    cal.add(Calendar.MONTH, dateIndex);
                    AlertsCalculationService service=new AlertsCalculationService();
                    service.calculateSummaryViewDataWithAlerts(cal.get(Calendar.MONTH) + 1, cal.get(cal.YEAR), 46,
                            ruleSetInfo,previousMainResetDate,owner,driverTimeZone,false, getActivity());
                }
                else{
                    // Uses the activity saved in onAttach rather than getActivity().
                    Map<DateTime, Hashtable<String, Object>> dataMap = (Map<DateTime, Hashtable<String, Object>>) SharedPrefUtil
                            .readObject(activity, "SummaryDataMap");
                    if(dataMap == null) {
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                        int month = cal.get(Calendar.MONTH) + 1;
                        int year = cal.get(cal.YEAR);
                        AlertsCalculationService service=new AlertsCalculationService();
                        service.calculateSummaryViewDataWithAlerts(month, year, 31,
                                ruleSetInfo,previousMainResetDate,owner,driverTimeZone,true, getActivity());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String total) {
            try {
                // Exceptions from the rebuild are printed and skip the HUD dismissal in this call.
                getSummaryView();
                MWProgressHUD.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Highlights the given tab with the highlight background, a multiplied tint on its icon and
     * the selected text colour. Every other tab present in the layout is then reset to a
     * transparent background, a fixed grey tint and the normal title colour. Here it is only
     * called with the log tab.
     */
    private void setTabBarStyle(LinearLayout tabItem) {
        tabItem.setBackgroundColor(getResources()
                .getColor(R.color.TabBarButtonHightlightColor));

        if (tabItem.getId() == R.id.logmenu) { // Can switch based on id to different colors
            ((ImageView) view.findViewById(R.id.logimg)).getDrawable()
                    .setColorFilter(getResources().getColor(R.color.SelectedImageColor),
                            PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.log_tab_text))
                    .setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (tabItem.getId() == R.id.inspectiontab) {
            ((ImageView) view.findViewById(R.id.inspecimg)).getDrawable().setColorFilter(
                    getResources().getColor(R.color.SelectedImageColor),
                    PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.ins_tab_text))
                    .setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (tabItem.getId() == R.id.EquipmentTab) {
            ((ImageView) view.findViewById(R.id.eqpimg)).getDrawable().setColorFilter(
                    getResources().getColor(R.color.SelectedImageColor),
                    PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.eqp_tab_text))
                    .setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (tabItem.getId() == R.id.ReportsTab) {
            ((ImageView) view.findViewById(R.id.reportimg)).getDrawable()
                    .setColorFilter(getResources().getColor(R.color.SelectedImageColor),
                            PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.report_tab_text)).setTextColor(getResources()
                    .getColor(R.color.SelectedTextColor));
        } else if (tabItem.getId() == R.id.MoreTab) {
            ((ImageView) view.findViewById(R.id.moreimg)).getDrawable().setColorFilter(
                    getResources().getColor(R.color.SelectedImageColor),
                    PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.more_tab_text))
                    .setTextColor(getResources().getColor(R.color.SelectedTextColor));
        }

        if (view.findViewById(R.id.logmenu) != null
                && tabItem.getId() != R.id.logmenu) {
            view.findViewById(R.id.logmenu).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) view.findViewById(R.id.logimg)).getDrawable()
                    .setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.log_tab_text)).setTextColor(
                    getResources().getColor(R.color.TabsTitleColor));
        }
        if (view.findViewById(R.id.inspectiontab) != null
                && tabItem.getId() != R.id.inspectiontab) {
            view.findViewById(R.id.inspectiontab).setBackgroundColor(
                    Color.TRANSPARENT);
            ((ImageView) view.findViewById(R.id.inspecimg)).getDrawable()
                    .setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.ins_tab_text)).setTextColor(
                    getResources().getColor(R.color.TabsTitleColor));
        }
        if (view.findViewById(R.id.EquipmentTab) != null
                && tabItem.getId() != R.id.EquipmentTab) {
            view.findViewById(R.id.EquipmentTab).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) view.findViewById(R.id.eqpimg)).getDrawable()
                    .setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.eqp_tab_text)).setTextColor(
                    getResources().getColor(R.color.TabsTitleColor));
        }
        if (view.findViewById(R.id.ReportsTab) != null
                && tabItem.getId() != R.id.ReportsTab) {
            view.findViewById(R.id.ReportsTab).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) view.findViewById(R.id.reportimg)).getDrawable()
                    .setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.report_tab_text)).setTextColor(
                    getResources().getColor(R.color.TabsTitleColor));
        }
        if (view.findViewById(R.id.MoreTab) != null && tabItem.getId() != R.id.MoreTab) {
            view.findViewById(R.id.MoreTab).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) view.findViewById(R.id.moreimg)).getDrawable()
                    .setColorFilter(-5066062, PorterDuff.Mode.MULTIPLY);
            ((TextView) view.findViewById(R.id.more_tab_text)).setTextColor(
                    getResources().getColor(R.color.TabsTitleColor));
        }
    }

    /**
     * Each broadcast starts a new CalculateSummary for the month selected at that time.
     */
    private class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CalculateSummary calculateSummary=new CalculateSummary();
            calculateSummary.execute();
        }
    }

    /**
     * Assigned only when the ruleset allows the 160 km option; otherwise it stays null.
     */
    private SliderView sliderView;




}
