/*
 * Renders a driver's daily duty-status graphs and monthly on-duty totals from the local DriverLog
 * table, and onCreateView chooses one of two layouts. On the chart path, getChartLoaded or
 * redrawChartIfRequired picks a window of days. redrawChartView then fills per-day hour, status
 * and time-code lists from SQL, ChartView paints each day onto a copy of a background bitmap, and
 * MyPagerAdapter pages through the resulting views list. The shared setting "pagedates" and the
 * field chartDate hold the selected day; ChartScrollListener, setSelectedDate and the today button
 * move it and rebuild the window when paging reaches its edge. On the summary path,
 * CalculateSummary asks AlertsCalculationService for month data and generateSummaryFromData turns
 * the stored maps into table rows, while broadcast receivers trigger reloads and the status
 * buttons hand new DriverLog records to the host through FieldListener.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.androidquery.callback.BitmapAjaxCallback;
import com.lorvatix.util.LogUtil;
import com.valvotec.MWDateTimePicker.dialog.MWDateTimePickerDialog;
import com.valvotec.util.Alert;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.DiskLruImageCache;
import com.valvotec.util.Field;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.ToastUtil;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the driver log chart pages and, in portrait with a fragment container,
 * the monthly hours summary. The chart is redrawn whenever the logs change.
 */
public class DashBoardFragment extends Common {
    /**
     * Day offset that gates the previous-month button. buttonNext and onResume set it to the
     * target day of month minus the "limits" setting, and a positive result disables buttonPrev.
     * The refresh and Prev handlers turn a negative value into days-in-month minus its magnitude,
     * so -5 in a 31-day month becomes 26.
     */
    int LimitDays;
    /**
     * Host activity saved in onAttach, or filled lazily from getActivity by showProgress and
     * CalculateSummary; it is the context for progress HUDs and for reading the stored summary
     * maps.
     */
    Activity activity;
    /**
     * Pager adapter, created once in getChartLoaded; later loads only notify it that the views
     * list changed.
     */
    MyPagerAdapter adapter;
    ApplicationUtil appUtil;
    /**
     * Disk cache of rendered day charts keyed by background resource id plus date; redrawChartView
     * clears and recreates it before each window is drawn.
     */
    DiskLruImageCache cache;
    ChartReceiver chartReceiver;
    OnDashBoardClick click;
    Context context;
    TextView date, dateColumn;
    Dialog dialog1;
    TextView driving_onduty;
    /**
     * Rule values kept as whole-hour strings by setRules for the summary header; off_duty_rule is
     * also the hour threshold handed to getResetDates in the chart layout.
     */
    String driving_rule, main_reset, off_duty_rule, off_duty_rule_24hr, on_duty_rule, rule_file, work_rule;
    FrameLayout headLinesFragmentLayout;
    LayoutInflater layoutInflater;
    TextView rule_heading, totalEligibleHours, totalHourLast6, totalHourLast7, totalHourWorked;
    TableLayout tableLayout;
    /**
     * Host callback cast in onAttach; it opens the reports screen after the certify prompt and the
     * rule-based entries screen when a page view cannot be added.
     */
    Common.TabClick tap;
    ViewPager viewPager;
    /**
     * Display size ratios computed once in onCreate from the default display.
     */
    float scaleW;
    float scaleH = 0.0f;
    TextView onDutyDayView, eligibleView;

    /**
     * Signed day offset from a window's last day to its first: -6 gives seven pages per window,
     * because redrawChartView includes both ends. Its magnitude halved, 3, is how far a rebuilt
     * window reaches on each side of the chosen day and how far getChartLoaded moves a past date
     * forward.
     */
    final int cachedViews = -6;
    final int cacheViewPadding = 3;
    /**
     * typeClass comes from the "type" argument and selects the main-screen wiring when empty.
     * redrawChart records whether pages were drawn ("drawnChart") or a back navigation asked for a
     * redraw ("popback").
     */
    String typeClass = "", redrawChart = "";
    Date da = null, da1 = null;
    /**
     * True when the ruleset has a waiting-time status; it selects the oil-field chart layout,
     * which has a fifth row and a waiting-time button.
     */
    boolean wait_time_rule = false;
    /**
     * Both calendars are captured when the fragment is constructed and only get the driver zone in
     * onCreate, so they keep that moment. calNew supplies the month name compared in
     * generateSummaryFromData, and warnAlertDt is the "now" that getResetDates measures off-duty
     * time against.
     */
    Calendar calNew = Calendar.getInstance();
    Calendar warnAlertDt = Calendar.getInstance();
    /**
     * Month offset of the summary from the current month: 0 is this month and -1 the month before.
     * Prev and Next change it by one; the refresh button and onResume reset it to 0.
     */
    int dateIndex = 0;
    /**
     * Parallel per-day lists that redrawChartView rebuilds for one day at a time and that
     * ChartView.getChartView reads right after. Entry i is the hour of day as a fraction (06:30 is
     * 6.5), the status in force from then on, and its time code; all three always have the same
     * length.
     */
    ArrayList<Float> hour_array = new ArrayList<Float>();
    ArrayList<String> type_array = new ArrayList<String>();
    ArrayList<String> timeCode_array = new ArrayList<String>();
    /**
     * Window dates in yyyy-MM-dd form, in the same order as views, so an index here is a pager
     * position and indexOf on a date finds its page.
     */
    ArrayList<String> dates_array = new ArrayList<String>();
    /**
     * Rendered page for each date of the current window; redrawChartIfRequired treats an absent
     * key as "outside the window" and rebuilds.
     */
    HashMap<String, ImageView> linearLayoutMap = new HashMap<String, ImageView>();
    /**
     * Date of the page being shown, in yyyy-MM-dd form; createDriverLog stamps new records with
     * this date and the date picker opens on it.
     */
    String chartDate = "";
    View view = null;
    LinearLayout topFragmentLayout = null;
    String rule_setting = "";
    /**
     * Background drawable of the chart. It is part of each cache key and gives imgWidth and
     * imgHeight, so the standard and oil-field charts never share cached bitmaps.
     */
    int chart_by_rule = R.drawable.chart_bg;
    int imgHeight = 0;
    int imgWidth = 0;
    String driverTimeZone = "";
    String last_offduty_reset = "";
    /**
     * Pager index of the last selected page; comparing it with a newly selected index tells
     * ChartScrollListener which way the user paged. onStop saves it under "LastScrollPosition" and
     * onCreateView reads it back.
     */
    int lastScrollPosition = 0;
    /**
     * dashFragRcv listens for "DashboardRefresh" and is registered in onCreateView; refreshELDRcv
     * listens for "fragmentupdater" and is registered in onStart. onStop unregisters all three
     * receivers.
     */
    IntentReceiver dashFragRcv = null;
    RefreshELDReceiver refreshELDRcv = null;
    /**
     * Units passed with telemetry records; createDriverLog switches them to metric when the rule
     * name mentions Canada or Mexico, so before its first call they hold these imperial defaults.
     */
    String milageUnit = "Mi/h";
    String odometerUnit = "Mi";
    String fuelUnit = "Units Gal";
    /**
     * Set around code-driven setCurrentItem calls so that onPageSelected only updates the label
     * instead of treating the move as a user page change and rebuilding the window.
     */
    boolean setDateFromButton = false;
    /**
     * Set from the "ShowGauge" argument; after the chart or summary has loaded, the gauge dialog
     * opens for ELD or AOBRD subscriptions.
     */
    private boolean showGauge = false;
    /**
     * Ruleset limits loaded in onCreateView from the "rulename" and "rule" settings; setRules, the
     * slider check and the chart layout choice all read it.
     */
    RulesetInfo ruleSetInfo = null;
    String previousMainResetDate = "";
    String owner = "";

    /**
     * Page views for the current window, shared with MyPagerAdapter; redrawChartView clears and
     * refills this same list so the adapter keeps seeing it.
     */
    ArrayList<ImageView> views;
    FieldFragment.FieldListener dutyClick;

    boolean isTablet = false;

    /**
     * Navigation callbacks the host activity has to implement; onAttach casts the activity to this
     * type.
     */
    public interface OnDashBoardClick {

        /**
         * Receives the stored alert list when the alert button finds at least one alert.
         */
        public void getAlerts(ArrayList<Alert> arraylist);

        public void getSubcribe(String s, String s1);

        /**
         * Called by the entry button on the main chart screen.
         */
        public void getDashboardPopup();

        /**
         * Called from the ruleset button's worker thread once the subscription check passes, so it
         * runs off the UI thread.
         */
        public void getDrivingStandered();

        /**
         * Opens the entries list; both callers in this class pass "DriverLog".
         */
        public void getEntries(String s);
    }

    BlackBoxTriggerFragment.TriggerListener triggerListener;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment;
     * settings arrive through arguments instead.
     */
    public DashBoardFragment() {

    }

    /**
     * Counts the fragment as visible in GlobalData.appvisibility and registers the chart and ELD
     * receivers that onCreate created, since onCreate runs first in the fragment lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart ", "called");
        GlobalData.appvisibility++;
        getActivity().registerReceiver(chartReceiver, new IntentFilter("chartReceiver"));
        getActivity().registerReceiver(refreshELDRcv, new IntentFilter("fragmentupdater"));
    }

    /**
     * Undoes onStart and onCreateView: dismisses any progress HUD, saves the pager position,
     * lowers the visibility count and unregisters each receiver in its own try block.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * one failure does not keep the others registered.
     */
    @Override
    public void onStop() {
        super.onStop();
        MWProgressHUD.dismiss();
        setSetting("LastScrollPosition", Integer.toString(lastScrollPosition));
        Log.d("onstop", "called");
        GlobalData.appvisibility--;
        try {
            getActivity().unregisterReceiver(chartReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            getActivity().unregisterReceiver(refreshELDRcv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getActivity().unregisterReceiver(dashFragRcv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the receivers and helpers, reads the arguments and fixes the driver time zone that
     * every later date calculation in this class uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();
        chartReceiver = new ChartReceiver();
        refreshELDRcv = new RefreshELDReceiver();
        appUtil = new ApplicationUtil(context);
        isTablet = context.getResources().getBoolean(R.bool.isTablet);

        Bundle arguments = getArguments();
        if (arguments != null) {
            typeClass = arguments.getString("type");
            // A value of "drawnChart" set by an earlier redrawChartView survives re-creation;
            // "popbackBB" is mapped to "popback", and otherwise the "popback" argument is copied
            // as it is, which may be null.
            if (!this.redrawChart.equals("drawnChart")) {
                if (redrawChart.equals("popbackBB")) {
                    redrawChart = "popback";
                } else {
                    redrawChart = arguments.getString("popback");
                }
            }
            // Any non-null "ShowGauge" value enables the gauge, whatever its text.
            if (arguments.getString("ShowGauge") != null) {
                showGauge = true;
            }
        }

        dashFragRcv = new IntentReceiver();

        views = new ArrayList<ImageView>();
        // Scale factors from the display size.
        Display display = ((Activity) getActivity()).getWindowManager().getDefaultDisplay();
        // Both divisions are done on ints before the float assignment, so a 1080-pixel-wide
        // display gives scaleW 2.0.
        scaleW = (display.getWidth() / 537);
        scaleH = (display.getHeight() / 233);

        // The zone id is read with spaces turned into underscores before getTimeZoneId, with
        // America/Los_Angeles when no "ZoneID" is stored. This driverTimeZone is applied to every
        // Calendar and formatter that decides which day a log belongs to.
        driverTimeZone = getTimeZoneId(getSetting("ZoneID", "America/Los_Angeles").replace(" ", "_"));
        calNew.setTimeZone(TimeZone.getTimeZone(driverTimeZone));
        warnAlertDt.setTimeZone(TimeZone.getTimeZone(driverTimeZone));
    }

    /**
     * Shows the ELD button, labelled AOBRD or ELD by subscription type, only when the view exists,
     * the "Subscriptionsource" setting is one of the listed sources and the "ELD" setting is
     * exactly "true". Every other case blanks the label and makes it INVISIBLE, so it still takes
     * its layout space.
     */
    void setEldStatus() {
        if (view != null) {
            Button eldButton = (Button) view.findViewById(R.id.eldbtn);
            String subscriptionsourcevalue = getSetting("Subscriptionsource", "");
            if (subscriptionsourcevalue.equals("Admin Portal")
                    || subscriptionsourcevalue.startsWith("Comet")
                    || subscriptionsourcevalue.equals("FoleyServices")
                    || subscriptionsourcevalue.equals("EZmobileGPS")
                    || subscriptionsourcevalue.equals("PorterandPorter")
            ) {
                String eldenable = getSetting("ELD", "");
                if (eldenable.equals("true")) {
                    try {
                        eldButton.setVisibility(View.VISIBLE);
                        eldButton.setText(appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD");
                    } catch (Exception eldException) {
                        eldException.printStackTrace();
                    }
                } else {
                    eldButton.setText("");
                    eldButton.setVisibility(View.INVISIBLE);
                }
            } else {
                eldButton.setText("");
                eldButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows a telemetry confirmation that closes itself after five seconds unless the driver taps
     * Remark, which opens CustomDialogActivity for the record id. However it closes, the dismiss
     * listener cancels the pending timer and starts a synchronization. dialog1 keeps the dialog so
     * onDestroy can close it.
     */
    private void showAlert(final String recordId) {
        try {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
            builder.setTitle("Telemetry Record.")
                    .setMessage("Telemetry Record Created.");
            builder.setPositiveButton("Remark", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(view.getContext(), CustomDialogActivity.class);
                    intent.putExtra("TelemetryRecordId", recordId);
                    // NEW_TASK is set because the intent is started from the view's context rather
                    // than from the fragment's own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            final Dialog dialog = builder.create();
            dialog.show();
            dialog1 = dialog;
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialog1.isShowing()) {
                            dialog1.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    handler.removeCallbacks(runnable);
                    SynchronizationComponent.getInstance().startSynchronization();
                }
            });
            // 5000 ms; the runnable only dismisses a dialog that is still showing, so a manual
            // close before then leaves it nothing to do.
            handler.postDelayed(runnable, 5000);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Picks the layout and wires every control. Portrait with a fragment_container in the host
     * gets the monthly summary; any other case gets the day chart, in the oil-field variant when
     * the ruleset has waiting time. Each call rebuilds the page lists and registers dashFragRcv
     * again, which onStop unregisters.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rule_setting = getSetting("rulename", "");
        // Registered per created view rather than in onStart; onStop removes it.
        getActivity().registerReceiver(dashFragRcv, new IntentFilter("DashboardRefresh"));

        setSetting("CurrentView", "DriverLog");
        setSetting("DashBoardView", "true");
        // Dropping "RODSChart" here means no chart reload is pending until a refresh or
        // calculateAlertForToday sets it to "Reload" again.
        removeSetting("RODSChart");
        // Fresh lists, so pages of a previous view are not served by the adapter.
        views = new ArrayList<ImageView>();
        hour_array = new ArrayList<Float>();
        type_array = new ArrayList<String>();
        timeCode_array = new ArrayList<String>();
        dates_array = new ArrayList<String>();
        linearLayoutMap = new HashMap<String, ImageView>();
        // The stored value is an integer string, as onStop writes it with Integer.toString.
        lastScrollPosition = Integer.parseInt(getSetting("LastScrollPosition", "0"));

        rule_file = getSetting("rule", "");
        // An empty "rule" setting is replaced by "us_standard" before the ruleset is loaded, so
        // RulesetInfo always gets a file name.
        if (rule_file.equals("")) {
            setSetting("rule", "us_standard");
            rule_file = getSetting("rule", "");
        }
        try {
            // If getInstance throws, the exception is only printed and ruleSetInfo keeps its prior
            // value.
            this.ruleSetInfo = RulesetInfo.getInstance(getSetting("rulename", ""), rule_file, getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        previousMainResetDate = getSetting("previousMainReset", "");
        owner = getSetting("OWNER ", "");
        // This condition is the exact inverse of the one ChartReceiver uses, so a reload broadcast
        // refreshes whichever layout was built here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getActivity().findViewById(R.id.fragment_container) != null) {
            view = inflater.inflate(R.layout.dashboard, container, false);
            // The 160 km slider appears only for rulesets that allow it. Its state is restored
            // from the "defaultSliderValue" preference, false by default, and only when the host
            // is a MainFragmentActivity.
            if (this.ruleSetInfo.defaultCanada160KmAllowed()) {
                SliderView sliderView = (SliderView) view.findViewById(R.id.slider_view);
                sliderView.setEnableText(this.getResources().getString(R.string.rule_160km_enabled));
                sliderView.setDisableText(this.getResources().getString(R.string.rule_160km_disabled));
                sliderView.setAnimationSpeed(200);
                sliderView.setTextSize(14);
                sliderView.setVisibility(View.VISIBLE);
                if (activity != null && activity instanceof MainFragmentActivity) {
                    sliderView.setState(activity,
                            SharedPrefUtil.getBoolean(getActivity().getApplicationContext(), "defaultSliderValue", false));
                }
            }
            date = (TextView) view.findViewById(R.id.txt);
            final Button buttonPrev = (Button) view.findViewById(R.id.buttonprev);
            final Button buttonNext = (Button) view.findViewById(R.id.buttonnext);
            final TextView textViewTitle = (TextView) view.findViewById(R.id.textViewMY);
            dateColumn = (TextView) view.findViewById(R.id.textViewDate);
            totalHourWorked = (TextView) view.findViewById(R.id.hourWorked);
            totalHourLast6 = (TextView) view.findViewById(R.id.totallast6);
            totalHourLast7 = (TextView) view.findViewById(R.id.totalLast7);
            totalEligibleHours = (TextView) view.findViewById(R.id.eligibleHours);
            final Button iftaButton = (Button) view.findViewById(R.id.iftaBtn);

            final View summaryFirst = view.findViewById(R.id.summaryTextView);
            summaryFirst.setVisibility(View.GONE);

            // Captured once per view in the driver zone; the refresh button reuses it, so its
            // title shows the month that was current when the view was built.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            textViewTitle.setText(month + ", " + calendar.get(Calendar.YEAR));
            // setRules styles dateColumn and the total-hour headers, so those views must be looked
            // up above before this call.
            setRules();

            TextView subscription_src = (TextView) view.findViewById(R.id.subs_src);
            subscription_src.setText(getSetting("Subscriptionsource", ""));

            tableLayout = (TableLayout) view.findViewById(R.id.tableLayout111);
            layoutInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View refreshBtn = view.findViewById(R.id.dashboardRefreshBtn);
            refreshBtn.setOnClickListener(new OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {

                    if (isAlreadyOpened()) {
                        return;
                    }

                    // The HUD stays up until something dismisses it, such as
                    // CalculateSummary.onPostExecute, onStop or onDestroy; this handler does not
                    // dismiss it.
                    showProgress("Calculating...");

                    if (ConnectionUtil.isConnectedToNetwork(getActivity().getApplicationContext())) {
                        SynchronizationComponent.getInstance().startSynchronization();
                    }

                    // Refresh always returns the summary to the current month.
                    dateIndex = 0;
                    setSetting("ShowAlertDialogs", "true");
                    Calendar lastDatecalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));

                    textViewTitle.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", "
                            + calendar.get(Calendar.YEAR));
                    lastDatecalendar.set(Calendar.DATE, 1);
                    // A negative LimitDays becomes days in the month minus its magnitude: -5 in a
                    // 30-day month gives 25.
                    if (LimitDays < 0) {
                        LimitDays = lastDatecalendar.getActualMaximum(Calendar.DATE) - (LimitDays * -1);
                    }

                    // Marks that the chart should reload and restarts the alerts worker. The old
                    // work is stopped, and a 15-minute periodic request is enqueued under the
                    // unique name "AlertsCalculationService" with REPLACE, so any existing
                    // schedule with that name is replaced.
                    setSetting("RODSChart", "Reload");
                    AlertsCalculationService.stopAlertWorker();
                    PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15,
                            TimeUnit.MINUTES)
                                    .addTag("AlertsCalculationService")
                                    .build();
                    WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService",
                            ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
                }
            });
            // Steps the summary one month back: dateIndex -1 from the current month is the
            // previous month, and the title, LimitDays and summary follow that month. Next is
            // enabled again because a later month now exists.
            buttonPrev.setOnClickListener(new OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    dateIndex = dateIndex - 1;
                    Calendar lastDatecalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                    lastDatecalendar.add(Calendar.MONTH, dateIndex);
                    String month = lastDatecalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    textViewTitle.setText(month + ", " + lastDatecalendar.get(Calendar.YEAR));
                    lastDatecalendar.set(Calendar.DATE, 1);
                    if (LimitDays < 0) {
                        LimitDays = lastDatecalendar.getActualMaximum(Calendar.DATE) - (LimitDays * -1);
                    }
                    new CalculateSummary().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    buttonNext.setEnabled(true);
                }
            });

            // Steps one month forward. With a positive "limits" value, LimitDays becomes the day
            // of month in the target month minus that limit, so day 20 with limits 7 gives 13,
            // which disables Prev; an empty setting gives 0 and enables it. Next is disabled here,
            // and generateSummaryFromData re-enables it unless the shown month is the current one.
            buttonNext.setOnClickListener(new OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    dateIndex = dateIndex + 1;
                    Calendar lastDatecalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                    lastDatecalendar.add(Calendar.MONTH, dateIndex);

                    if (!getSetting("limits", "").equals("")) {
                        if (Integer.parseInt(getSetting("limits", "")) > 0) {
                            LimitDays = lastDatecalendar.getTime().getDate()
                                    - Integer.parseInt(getSetting("limits", ""));
                        }
                    } else {
                        LimitDays = 0;
                    }

                    if (LimitDays <= 0) {
                        buttonPrev.setEnabled(true);
                    } else {
                        buttonPrev.setEnabled(false);
                    }

                    lastDatecalendar.set(Calendar.DATE, 1);
                    String month = lastDatecalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    textViewTitle.setText(month + ", " + lastDatecalendar.get(Calendar.YEAR));
                    new CalculateSummary().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    buttonNext.setEnabled(false);
                }
            });
            Button editBtn = (Button) view.findViewById(R.id.dashentry);
            editBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    click.getEntries("DriverLog");
                }
            });
            View rulesetBtn = view.findViewById(R.id.ruleset);
            // Opens the ruleset screen when the driver may edit it and a subscription allows it.
            // Otherwise it opens the subscribe screen or explains that an admin must grant
            // permission.
            rulesetBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing is allowed by default; a non-empty AllowDriverEdit value in a
                    // Settings row with deleted != 100 allows it only when it is exactly "1".
                    boolean allowEdit = true;
                    if (appUtil.checkTableExists("Settings")) {
                        Cursor cursor = getData("AllowDriverEdit", "Settings", "WHERE deleted != 100");
                        if (cursor != null && cursor.getCount() > 0) {
                            String allowEditValue =
                                    cursor.getString(cursor.getColumnIndex("AllowDriverEdit"));
                            if (allowEditValue != null && !allowEditValue.equals("")) {
                                allowEdit = allowEditValue.equals("1");
                            }
                            cursor.close();
                        }
                    }
                    if (allowEdit) {
                        // The driver id from IDDLDriverInformation goes to SubscribeActivity as
                        // "uuid".
                        Cursor cursor = getData("owner", "IDDLDriverInformation", "");
                        final String driverId = cursor.getString(cursor.getColumnIndex("owner"));
                        cursor.close();
                        // The subscription check runs off the UI thread, on a thread that
                        // Looper.prepare gives its own Looper. Both exits quit that Looper before
                        // calling loop(), so the thread finishes.
                        new Thread() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                String type = "";
                                int daysLeft = 0;
                                String knownSubscriptions = getSetting("KnownSubscriptions", "");
                                // No known subscriptions (null, empty or "[]") sends the driver
                                // straight to SubscribeActivity.
                                if (knownSubscriptions == null || knownSubscriptions.length() <= 0 || knownSubscriptions.equals("[]")) {
                                    Intent intent2 = new Intent(getActivity(), SubscribeActivity.class);
                                    intent2.putExtra("ActivitySubs", "Dashboard");
                                    intent2.putExtra("uuid", driverId);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent2);
                                    Looper.myLooper().quitSafely();
                                    Looper.loop();
                                    return;
                                }
                                try {
                                    // Each status list is read as index 0 the state and index 3
                                    // the days left. The iDDL entry is used unless it is
                                    // "InActive" or absent; in those cases a Business entry whose
                                    // state is not "InActive" replaces it.
                                    JSONArray subscription = new JSONArray(knownSubscriptions);
                                    ArrayList<String> subscriptionStatus = appUtil.getSubscriptionStatus(subscription, "iDDL");
                                    if (subscriptionStatus.size() > 0 && subscriptionStatus.get(0).equals("InActive")) {
                                        ArrayList<String> subscriptionStatus1 = appUtil.getSubscriptionStatus(subscription, "Business");
                                        if (subscriptionStatus1.size() > 0 && !subscriptionStatus1.get(0).equals("InActive")) {
                                            subscriptionStatus = subscriptionStatus1;
                                        }
                                    } else if (subscriptionStatus.size() == 0) {
                                        ArrayList<String> subscriptionStatus1 = appUtil.getSubscriptionStatus(subscription, "Business");
                                        if (subscriptionStatus1.size() > 0 && !subscriptionStatus1.get(0).equals("InActive")) {
                                            subscriptionStatus = subscriptionStatus1;
                                        } else {
                                            type = subscriptionStatus1.get(0);
                                        }
                                    }

                                    if (subscriptionStatus.size() > 0) {
                                        type = subscriptionStatus.get(0);
                                        daysLeft = Integer.parseInt(subscriptionStatus.get(3));
                                    }

                                    // An Active state or any days left opens the ruleset screen,
                                    // and zero days with a state other than InActive also does.
                                    // Example: iDDL ["InActive", ..., "0"] with no usable Business
                                    // entry gives type InActive and daysLeft 0, so the subscribe
                                    // screen opens.
                                    if (subscriptionStatus.size() > 0 && (type.equals("Active") || daysLeft > 0)) {
                                        click.getDrivingStandered();
                                    } else if (daysLeft >= 0 && !type.equals("InActive")) {
                                        click.getDrivingStandered();
                                    } else {
                                        Intent intent2 = new Intent(getActivity(), SubscribeActivity.class);
                                        intent2.putExtra("ActivitySubs", "Dashboard");
                                        intent2.putExtra("uuid", driverId);
                                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent2);
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                // loop() handles the messages already due and then returns, so
                                // the thread ends after the checks.
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            }
                        }.start();
                    } else {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        builder.setTitle("Alert").setMessage("See admin to change premissions to allow changing of ruleset.");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            View bteAlertButton = view.findViewById(R.id.alert);
            bteAlertButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Past months read the alerts stored under "SummaryAlerts_Other" and the
                    // current month reads "SummaryAlerts", the same keys that
                    // generateSummaryFromData reads.
                    ArrayList<Alert> warningAlert_array = new ArrayList<Alert>();
                    if (dateIndex < 0) {
                        warningAlert_array = (ArrayList<Alert>) SharedPrefUtil.readObject(getActivity(), "SummaryAlerts_Other");
                    } else {
                        warningAlert_array = (ArrayList<Alert>) SharedPrefUtil.readObject(getActivity(), "SummaryAlerts");
                    }

                    if (warningAlert_array != null && warningAlert_array.size() > 0) {
                        ((TextView) view.findViewById(R.id.alert)).setVisibility(View.VISIBLE);
                        click.getAlerts(warningAlert_array);
                    } else {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                        builder.setTitle("Alerts").setMessage("No Alerts Found.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            // First summary for the current month; it ends on the UI thread in
            // generateSummaryFromData.
            new CalculateSummary().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (getSetting("TutorialSlider", "").equals("true")) {
                new TutorialSliderDialog().newInstance().show(getActivity().getSupportFragmentManager(), "dialog");
            }

            // ELD device connection status
            try {
                setEldStatus();
            } catch (Exception keysE) {
                keysE.printStackTrace();
            }

            if (view.findViewById(R.id.logmenu) != null) {
                View tabsView = view.findViewById(R.id.logmenu);
                setTabBarStyle(view, tabsView);
            }

            view.findViewById(R.id.eldbtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isAlreadyOpened()) {
                        return;
                    }
                    createTelemetryAndShowAlert();
                }
            });

            // The gauge button is visible for ELD or AOBRD subscriptions and for the IFTA
            // subscription; its listener is attached in every case.
            if (appUtil.isELDSubscription() || appUtil.isAOBRDSubscription() || getSetting("Subscriptionname", "").equals("IFTA")) {
                view.findViewById(R.id.gaugeBtn).setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.gaugeBtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isAlreadyOpened()) {
                        return;
                    }

                    openGaugeDialog();
                }
            });


            // Only the IFTA subscription gets the manual border-crossing button.
            if (getSetting("Subscriptionname", "").equals("IFTA")) {
                iftaButton.setVisibility(View.VISIBLE);
                iftaButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAlreadyOpened()) {
                            return;
                        }

                        createIFTABorderCrossingRecord();
                    }
                });
            }

            return view;
        } else {
            // Chart layout. getResetDates is called here for last_offduty_reset, which it sets
            // from the reset list it builds.
            off_duty_rule = Integer.toString((int) this.ruleSetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
            wait_time_rule = this.ruleSetInfo.isWaitTime();
            if (!off_duty_rule.equals("")) {
                getResetDates(off_duty_rule);
            }
            // Switching between the standard and oil-field background sets "ZoneIDChanged" to "1".
            // Because chart_by_rule starts as chart_bg, a new fragment with a waiting-time ruleset
            // always sets it; getChartLoaded puts it back to "0".
            if (wait_time_rule) {
                if (chart_by_rule != R.drawable.chart_oil_field) {
                    setSetting("ZoneIDChanged", "1");
                }
                view = inflater.inflate(R.layout.chart_oilfield, container, false);
                chart_by_rule = R.drawable.chart_oil_field;
            } else {
                if (chart_by_rule == R.drawable.chart_oil_field) {
                    setSetting("ZoneIDChanged", "1");
                }
                view = inflater.inflate(R.layout.chart, container, false);
                chart_by_rule = R.drawable.chart_bg;
            }

            date = (TextView) view.findViewById(R.id.txt);
            final Button iftaButton = (Button) view.findViewById(R.id.iftaBtn);

            // Chart refresh: checks the network through CheckConnection and stores the shown day
            // as "pagedates". It enables alert dialogs only when that day is today, drops the
            // stored "DriverLogsData" and restarts the alerts worker with "RODSChart" set to
            // "Reload".
            view.findViewById(R.id.refreshbtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isAlreadyOpened()) {
                        return;
                    }

                    try {
                        new CheckConnection(getActivity().getApplicationContext()).execute();
                        // The label holds the display form, so getFormatedDate turns it back into
                        // yyyy-MM-dd.
                        String formattedDate1 = getFormatedDate(date.getText().toString());
                        setSetting("pagedates", formattedDate1);

                        Calendar paggedCal = getCalendarForDate(formattedDate1, false);
                        Calendar todaysCal = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                        if (compareDatesOnly(todaysCal, paggedCal) == 0) {
                            setSetting("ShowAlertDialogs", "true");
                        }

                        setSetting("RODSChart", "Reload");
                        SharedPrefUtil.removeSetting(context, "DriverLogsData");
                        AlertsCalculationService.stopAlertWorker();
                        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15,
                                TimeUnit.MINUTES)
                                        .addTag("AlertsCalculationService")
                                        .build();
                        WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService",
                                ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // An empty typeClass means the main chart screen. In portrait the side panels are
            // hidden and the lists button shows them again; tapping the chart hides them again, in
            // portrait only.
            if (typeClass.equals("")) {
                headLinesFragmentLayout = (FrameLayout) getActivity().findViewById(
                        R.id.headlines_fragment);
                topFragmentLayout = (LinearLayout) getActivity().findViewById(R.id.top_fragment);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (headLinesFragmentLayout != null) {
                        headLinesFragmentLayout.setVisibility(View.GONE);
                    }
                    if (topFragmentLayout != null) {
                        topFragmentLayout.setVisibility(View.GONE);
                    }
                    view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
                } else {
                    if (headLinesFragmentLayout != null) {
                        headLinesFragmentLayout.setVisibility(View.VISIBLE);
                    }
                }
                view.findViewById(R.id.lists).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (headLinesFragmentLayout != null) {
                            headLinesFragmentLayout.setVisibility(View.VISIBLE);
                        }
                        if (topFragmentLayout != null) {
                            topFragmentLayout.setVisibility(View.VISIBLE);
                        }
                        view.findViewById(R.id.lists).setVisibility(View.GONE);
                    }
                });

                view.findViewById(R.id.chartmain).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getResources().getConfiguration()
                                .orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (headLinesFragmentLayout != null) {
                                headLinesFragmentLayout.setVisibility(View.GONE);
                            }
                            if (topFragmentLayout != null) {
                                topFragmentLayout.setVisibility(View.GONE);
                            }
                            view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // Only the oil-field layout has the waiting-time button, so its presence is checked
            // first.
            if (view.findViewById(R.id.wait) != null) {
                view.findViewById(R.id.wait).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAlreadyOpened()) {
                            return;
                        }

                        createDriverLog("Waiting Time");
                    }
                });
            }

            // Each status button creates a log with the exact status string that the chart and
            // totals code compare against.
            view.findViewById(R.id.od).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAlreadyOpened()) {
                        return;
                    }

                    createDriverLog("On Duty");
                }
            });

            view.findViewById(R.id.dr).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAlreadyOpened()) {
                        return;
                    }

                    createDriverLog("Driving");
                }
            });

            view.findViewById(R.id.sb).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAlreadyOpened()) {
                        return;
                    }

                    createDriverLog("Sleeper Berth");
                }
            });

            view.findViewById(R.id.off).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAlreadyOpened()) {
                        return;
                    }

                    createDriverLog("Off Duty");
                }
            });

            // Jumps to today: stores today's date as "pagedates" and starts a sync. It then either
            // recalculates alerts, when today's page is already in the window, or loads a new
            // window ending today.
            view.findViewById(R.id.showtoday).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAlreadyOpened()) {
                        return;
                    }

                    showProgress("Loading ...");

                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                    String monthPrev = getZeroPaddingField(calendar, Calendar.MONTH, true);
                    String dayPrev = getZeroPaddingField(calendar, Calendar.DAY_OF_MONTH, false);

                    String formattedDate = calendar.get(Calendar.YEAR) + "-" + monthPrev + "-" + dayPrev;
                    setSetting("pagedates", formattedDate);

                    SynchronizationComponent.getInstance().startSynchronization();

                    setSetting("CurrentView", "DriverLog");
                    redrawChart = "popback";
                    // A window never extends past today, so when it holds today that page is the
                    // last one; this is why the pager is set to dates_array.size() - 1 below.
                    if (linearLayoutMap.containsKey(formattedDate)) {
                        // forceCalculations is true, so alert dialogs are enabled even though the
                        // label may still show another day.
                        calculateAlertForToday(true, true);
                    } else {

                        getChartLoaded();
                    }
                    // Reset so that the next user swipe is compared against the start of the
                    // pager.
                    lastScrollPosition = 0;

                    setDateFromButton = true;
                    viewPager.setCurrentItem(dates_array.size() - 1);
                    // Cleared again in case setCurrentItem did not call onPageSelected because
                    // that page was already selected.
                    setDateFromButton = false;
                    chartDate = formattedDate;
                    date.setText(displayDatePattern(chartDate));
                    setChartTotalHourText(chartDate);
                }
            });

            // A pending "RedrawChart" request is consumed once. The thumbnails cache is cleared
            // and recreated with a size of one tenth of the app memory class in bytes: memory
            // class 192 gives 1024*1024*192/10 = 20132659 bytes.
            if (!getSetting("RedrawChart", "").equals("")) {
                removeSetting("RedrawChart");
                redrawChart = "popback";
                final int memClass = ((ActivityManager) getActivity().getSystemService(
                        Context.ACTIVITY_SERVICE))
                                .getMemoryClass();
                final int cacheSize = 1024 * 1024 * memClass / 10;
                cache = new DiskLruImageCache(getActivity().getApplicationContext(), "thumbnails",
                        cacheSize, Bitmap.CompressFormat.JPEG, 100);

                if (cache != null) {
                    cache.clearCache();
                    cache = new DiskLruImageCache(getActivity().getApplicationContext(), "thumbnails",
                            cacheSize, Bitmap.CompressFormat.JPEG, 100);

                }
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
            String monthPrev = getZeroPaddingField(calendar, Calendar.MONTH, true);
            String dayPrev = getZeroPaddingField(calendar, Calendar.DAY_OF_MONTH, false);
            String formattedDate = calendar.get(Calendar.YEAR) + "-" + monthPrev + "-" + dayPrev;
            // A tablet restoring saved state only logs a warning and builds no pages here.
            if (isTablet && savedInstanceState != null) {
                LogUtil.w("Old dashboard fragment for tablet devices.");
            } else {
                // When the stored page is already today, only the label is set and the worker
                // restarted with "RODSChart" set to "Reload". The pages themselves are then built
                // by getChartLoaded, which ChartReceiver runs on a reload broadcast. Any other
                // stored date is loaded directly.
                if (getSetting("pagedates", "").equals(formattedDate)) {
                    date.setText(displayDatePattern(formattedDate));
                    showProgress("Loading ...");
                    calculateAlertForToday(true, false);
                } else {
                    getChartLoaded();
                }
            }

            // The main-screen entry button is highlighted while the popup is open; onResume
            // restores its normal background.
            if (typeClass.equals("")) {
                final Button btnOpenPopup = (Button) view.findViewById(R.id.entry);
                btnOpenPopup.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        if (isAlreadyOpened()) {
                            return;
                        }

                        btnOpenPopup.setBackgroundResource(R.drawable.round_button_navbar_hover);
                        click.getDashboardPopup();
                    }
                });
            } else {
                view.findViewById(R.id.entry).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        click.getEntries("DriverLog");
                    }
                });
            }



            if (getSetting("TutorialSlider", "").equals("true")) {
                new TutorialSliderDialog().newInstance().show(getActivity().getSupportFragmentManager(), "dialog");
            }

            // Only tablets get the ELD, IFTA and gauge controls wired in the chart layout.
            if (getActivity().getResources().getBoolean(R.bool.isTablet)) {

                // ELD device connection status
                try {
                    setEldStatus();
                } catch (Exception keysE) {
                    keysE.printStackTrace();
                }

                view.findViewById(R.id.eldbtn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (isAlreadyOpened()) {
                            return;
                        }

                        createTelemetryAndShowAlert();
                    }
                });

                if (getSetting("Subscriptionname", "").equals("IFTA")) {
                    iftaButton.setVisibility(View.VISIBLE);
                    iftaButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isAlreadyOpened()) {
                                return;
                            }

                            createIFTABorderCrossingRecord();
                        }
                    });
                }

                try {
                    if (appUtil.isELDSubscription() || appUtil.isAOBRDSubscription() || getSetting("Subscriptionname", "").equals("IFTA")) {
                        view.findViewById(R.id.gaugeBtn).setVisibility(View.VISIBLE);
                    }

                    view.findViewById(R.id.gaugeBtn).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (isAlreadyOpened()) {
                                return;
                            }

                            openGaugeDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (view.findViewById(R.id.logmenu) != null) {
                View tabsView = view.findViewById(R.id.logmenu);
                setTabBarStyle(view, tabsView);
            }
            return view;
        }
    }

    /**
     * Requests alert recalculation for the shown day. The label is converted back to yyyy-MM-dd;
     * if it does not parse, getFormatedDate returns an empty string and getCalendarForDate falls
     * back to now, which counts as today. showChart decides whether the next reload redraws the
     * chart ("RODSChart" = "Reload") or not.
     */
    private void calculateAlertForToday(boolean showChart, boolean forceCalculations) {

        String formattedDate1 = getFormatedDate(date.getText().toString());

        Calendar paggedCal = getCalendarForDate(formattedDate1, false);
        Calendar todaysCal = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
        if (forceCalculations || compareDatesOnly(todaysCal, paggedCal) == 0) {
            setSetting("ShowAlertDialogs", "true");
        }

        if (showChart)
            setSetting("RODSChart", "Reload");
        else
            removeSetting("RODSChart");

        // Stopping the worker and enqueuing a new 15-minute periodic request under the same unique
        // name with REPLACE replaces any schedule already in place.
        AlertsCalculationService.stopAlertWorker();
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15,
                                                            TimeUnit.MINUTES)
                                                            .addTag("AlertsCalculationService")
                                                            .build();
        WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService", 
                            ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
    }

    /**
     * Loads a window of up to seven day pages and selects its last day. A stored day before today
     * makes the window end at that day plus the gap to today, capped at 3 days, and "pagedates"
     * moves to that end. For example, a day 10 days back gives pages from 3 days before it to 3
     * days after it, with the later one selected. Today, an empty setting or an unparsable one
     * gives a window ending today.
     */
    public void getChartLoaded() {
        removeSetting("RODSChart");

        Calendar dateCalendar = getCalendarForDate(getSetting("pagedates", ""), true);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
        int checkToday = 0;
        Calendar endcalendar = null;
        if (compareDatesOnly(dateCalendar, calendar) < 0) {
            endcalendar = dateCalendar;
            // move forward by at most half of the cached pages
            int datedif = getDaysDifference(calendar, endcalendar);
            if ((Math.abs(cachedViews) / 2) <= datedif)
                datedif = (Math.abs(cachedViews) / 2);
            endcalendar.add(Calendar.DAY_OF_MONTH, datedif);
        } else {
            // the paged date is today
            endcalendar = (Calendar) calendar.clone();
            checkToday = 1;
        }

        String monthNext = getZeroPaddingField(endcalendar, Calendar.MONTH, true);
        String dayNext = getZeroPaddingField(endcalendar, Calendar.DAY_OF_MONTH, false);
        String dateNext = endcalendar.get(Calendar.YEAR) + "-" + monthNext + "-" + dayNext;
        if (checkToday == 0) {
            setSetting("pagedates", dateNext);
        }

        // Seven pages: the loop in redrawChartView includes both ends, so it covers the end day
        // minus 6 days through the end day.
        Calendar startCal = (Calendar) endcalendar.clone();
        startCal.add(Calendar.DAY_OF_MONTH, cachedViews);

        String monthPrev = getZeroPaddingField(startCal, Calendar.MONTH, true);
        String dayPrev = getZeroPaddingField(startCal, Calendar.DAY_OF_MONTH, false);

        // The background's intrinsic size is stored in imgHeight and imgWidth before drawing.
        BitmapDrawable drawableBMP = (BitmapDrawable) getResources().getDrawable(chart_by_rule);
        imgHeight = drawableBMP.getIntrinsicHeight();
        imgWidth = drawableBMP.getIntrinsicWidth();

        if (getSetting("ZoneIDChanged", "0").equals("1")) {
            setSetting("ZoneIDChanged", "0");
        }
        redrawChartView(startCal, monthPrev, dayPrev, endcalendar);

        viewPager = (ViewPager) view.findViewById(R.id.HView);
        // With getItemPosition returning POSITION_NONE, notifyDataSetChanged makes the pager
        // rebuild every page from the refilled views list.
        if (adapter == null) {
            adapter = new MyPagerAdapter(getActivity().getApplicationContext());
            viewPager.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            viewPager.invalidate();
        }

        // The listeners are set on every load, and each call replaces the previous listener.
        viewPager.setOnPageChangeListener(new ChartScrollListener());
        date.setOnClickListener(new ChartDateClickListener());

        chartDate = getSetting("pagedates", "");
        date.setText(displayDatePattern(chartDate));
        setChartTotalHourText(chartDate);

        setDateFromButton = true;
        // Selects the page of "pagedates"; setDateFromButton keeps onPageSelected from treating
        // the move as a swipe.
        viewPager.setCurrentItem(dates_array.indexOf(getSetting("pagedates", "")));
        setDateFromButton = false;

        MWProgressHUD.dismiss();
        if (showGauge) {
            if(appUtil.isELDSubscription() || appUtil.isAOBRDSubscription())
                openGaugeDialog();
        }
    }

    /**
     * Whole days between two calendars, order ignored. Each is reduced to its date, taken as
     * midnight in the driver zone, and the absolute millisecond difference is truncated to days,
     * so two dates three days apart give 3 whatever the time of day.
     */
    private int getDaysDifference(Calendar calendar1, Calendar calendar2) {
        String dateFirst = getDateStrFromCalendar(calendar1);
        String dateSecond = getDateStrFromCalendar(calendar2);
        Calendar first = getCalendarForDate(dateFirst, false);
        Calendar second = getCalendarForDate(dateSecond, false);
        long m1 = first.getTimeInMillis();
        long m2 = second.getTimeInMillis();
        long diff = Math.abs(m1 - m2);
        return (int) (TimeUnit.MILLISECONDS.toDays(diff));
    }

    /**
     * Parses a yyyy-MM-dd date string. With includeTime it appends the current time of day in the
     * driver zone. If parsing fails, the current moment is used instead. The SimpleDateFormat is
     * set to the driver zone, so it parses in that zone.
     */
    private Calendar getCalendarForDate(String paggerdate, boolean includeTime) {
        Calendar dateCalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
        Date tempDate = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone(driverTimeZone));
        if (includeTime) {
            Date currentDate = dateCalendar.getTime();
            // The time of day is formatted with the same driver-zone formatter before the pattern
            // is switched to date plus time for parsing.
            df.applyPattern("HH:mm:ss");
            String timeString = df.format(currentDate);
            paggerdate += " " + timeString;
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
        }
        try {
            tempDate = df.parse(paggerdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dateCalendar.setTime(tempDate);
        return dateCalendar;
    }

    /**
     * Orders two calendars by calendar date only: each is formatted in its own zone and read back
     * as a driver-zone midnight. 23:59 on one day against 00:01 on the next returns -1, and any
     * two times on the same date return 0.
     */
    private int compareDatesOnly(Calendar calendar1, Calendar calendar2) {
        String dateFirst = getDateStrFromCalendar(calendar1);
        String dateSecond = getDateStrFromCalendar(calendar2);
        Calendar first = getCalendarForDate(dateFirst, false);
        Calendar second = getCalendarForDate(dateSecond, false);
        return first.compareTo(second);
    }

    /**
     * Formats the calendar's moment as yyyy-MM-dd in the calendar's own zone, so the result is the
     * date seen in that zone.
     */
    public static String getDateStrFromCalendar(Calendar calendar) {
        String dateString = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(calendar.getTimeZone());
        Date date = calendar.getTime();
        dateString = df.format(date);
        return dateString;
    }

    /**
     * Rebuilds the window around date when paggerdate is not one of its pages and returns true;
     * otherwise it returns false and changes nothing. The new window runs from date minus 3 days
     * to date plus 3 days, capped at today, and the pager moves to date. Callers pass a neighbour
     * of the selected day as paggerdate: with pages D-6..D, selecting D-5 tests D-7, which is
     * outside the window, so pages D-8..D-2 are built.
     */
    private boolean redrawChartIfRequired(String paggerdate, Date date,
                SimpleDateFormat df) {
        if (!linearLayoutMap.containsKey(paggerdate)) {

            linearLayoutMap.clear();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, -(Math.abs(cachedViews) / 2));

            String monthPrev = getZeroPaddingField(cal, Calendar.MONTH, true);
            String dayPrev = getZeroPaddingField(cal, Calendar.DAY_OF_MONTH, false);

            Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
            cal2.setTime(date);
            cal2.add(Calendar.DAY_OF_MONTH, Math.abs(cachedViews) / 2);
            if (compareDatesOnly(cal2, Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone))) > 0) { // no pages after today
                cal2 = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
            }
            Calendar endCal = (Calendar) cal2.clone();
            redrawChartView((Calendar) cal.clone(), monthPrev, dayPrev, endCal);

            adapter.notifyDataSetChanged();

            viewPager.invalidate();

            cal.setTime(date);
            String tempDate = df.format(cal.getTime());
            // The label gets df's plain yyyy-MM-dd form here, which the indexOf below relies on;
            // callers overwrite it with the display form afterwards.
            this.date.setText(tempDate);
            chartDate = tempDate;
            setDateFromButton = true;
            viewPager.setCurrentItem(dates_array.indexOf(this.date.getText().toString()));
            setDateFromButton = false;
            return true;
        }
        return false;
    }

    /**
     * Two-digit field text; increment adds one for the zero-based Calendar.MONTH. January (0)
     * gives "01" with increment, and day 7 gives "07" without.
     */
    private String getZeroPaddingField(Calendar calendar, int field, boolean increment) {
        String monthNext = "";
        if (increment) {
            int month = calendar.get(field) + 1;
            if (month < 10) {
                monthNext = "0" + month;
            } else {
                monthNext = month + "";
            }
        } else {
            if (calendar.get(field) < 10) {
                monthNext = "0" + calendar.get(field);
            } else {
                monthNext = calendar.get(field) + "";
            }
        }
        return monthNext;
    }

    /**
     * Fills views, dates_array and linearLayoutMap with one chart per day from now through
     * endcalendar, advancing now in place, so callers pass a copy. The status in force before the
     * first day is read first and carried from day to day, so each page starts with the status the
     * previous day ended in.
     */
    public void redrawChartView(Calendar now, String monthPrev, String dayPrev, Calendar endcalendar) {
        String MTCTOccur = "Off Duty";
        String TimeCode = "";

        // The cache is cleared and recreated before each pass, sized at one tenth of the memory
        // class in megabytes.
        if (cache != null) {
            final int memClass = ((ActivityManager) getActivity().getSystemService(
                    Context.ACTIVITY_SERVICE))
                            .getMemoryClass();
            final int cacheSize = 1024 * 1024 * memClass / 10;
            cache.clearCache();
            cache = new DiskLruImageCache(getActivity().getApplicationContext(), "thumbnails",
                    cacheSize, Bitmap.CompressFormat.JPEG, 100);
        } else {
            final int memClass = ((ActivityManager) getActivity().getSystemService(
                    Context.ACTIVITY_SERVICE))
                            .getMemoryClass();
            final int cacheSize = 1024 * 1024 * memClass / 10;
            cache = new DiskLruImageCache(getActivity().getApplicationContext(), "thumbnails",
                    cacheSize, Bitmap.CompressFormat.JPEG, 100);
        }
        // Marks the chart as drawn, so that onCreate keeps this value when the fragment is
        // re-created.
        redrawChart = "drawnChart";
        String dateforLog = "";
        views.clear();
        dates_array.clear();
        linearLayoutMap.clear();

        boolean exists = checkTable("DriverLog");
        if (exists) {
            dateforLog = now.get(Calendar.YEAR) + "-" + monthPrev + "-" + dayPrev;

            // The zone offset at the first day shifts Start so that strftime compares the
            // driver-local date against dateforLog.
            DateTime dt = new DateTime(dateforLog);
            DateTimeZone tz = DateTimeZone.forID(driverTimeZone);
            long tzOffset = tz.getOffset(dt);
            String loglocalDate = getDateColumn(tzOffset);

            // last status before the first page
            Cursor cursor = dbAdapter.rawQuery("SELECT "
                    + "Type_Driver_Log, Time_Code FROM DriverLog "
                    + "WHERE deleted != 1 AND strftime('%Y-%m-%d'," + loglocalDate + ")" + " < ? "
                    + " ORDER BY Start DESC, Modified DESC LIMIT 1", new String[] {
                            dateforLog
                    });
            // Ordered by Start and then Modified, descending, with LIMIT 1, so the latest log
            // before the first day wins and, on equal starts, the later-modified one.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                MTCTOccur = cursor.getString(0);
                TimeCode = cursor.getString(1);
            }
            cursor.close();
        } else {
            MTCTOccur = "Off Duty";
        }

        Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));

        boolean todayAlerts = false;
        int position = 0;

        // One iteration per day. Example: a day entered in Off Duty with one Driving row at 06:30,
        // not today, gives hours [0.0, 6.5, 24.0] and types [Off Duty, Driving, Driving]; Driving
        // is then carried into the next day.
        while (this.compareDatesOnly(now, endcalendar) <= 0) {

            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdfDate.setTimeZone(now.getTimeZone());
            dateforLog = sdfDate.format(now.getTime());
            hour_array.clear();
            type_array.clear();
            timeCode_array.clear();
            hour_array.add(0.0f);
            type_array.add(MTCTOccur);
            timeCode_array.add(TimeCode);
            DateTime dt = new DateTime(now);
            DateTimeZone tz = DateTimeZone.forID(driverTimeZone);

            // The offset is taken for each day, so a daylight-saving change inside the window
            // shifts only the days after it.
            long tzOffset = tz.getOffset(dt);
            if (exists) {
                String localDate = getDateColumn(tzOffset);
                // The day's rows in time order, with ties on Start kept in modification order, so
                // the later edit is drawn last.
                Cursor cursor = dbAdapter.rawQuery("SELECT "
                        + "Type_Driver_Log, Start, IFNULL(Time_Code,'') FROM DriverLog "
                        + "WHERE deleted != 1 AND strftime('%Y-%m-%d', " + localDate + ") = ? "

                        + "ORDER BY Start ASC, Modified ASC", new String[] {
                                dateforLog
                        });

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    MTCTOccur = cursor.getString(0);

                    String getdate = cursor.getString(1);
                    // The converted start is split at "T" and then ":" to get the local hour and
                    // minute; minutes become a fraction, so 06:30 is 6.5.
                    String[] tp = timeZoneConversion(getdate).split("T")[1].split(":");

                    int hours = Integer.parseInt(tp[0]);
                    int min = Integer.parseInt(tp[1]);
                    float dHour = hours + min / 60.0f;
                    TimeCode = cursor.getString(2);

                    // A layout without the waiting-time row draws waiting time as off duty.
                    if (view.findViewById(R.id.wait) == null && MTCTOccur.equals("Waiting Time")) {
                        MTCTOccur = "Off Duty";
                    }

                    hour_array.add(dHour);
                    type_array.add(MTCTOccur);
                    timeCode_array.add(TimeCode);

                    cursor.moveToNext();

                }
                cursor.close();
            }

            // Past days close at hour 24, and today closes at the current driver-local time.
            // Today's alerts flag is raised when "AlertsToday" is "true" and the status now in
            // force is On Duty or Driving. Today is always the last page, so only that page can
            // get red lines.
            Float lastHour = 24.0f;

            if (compareDatesOnly(currentCalendar, now) == 0) {

                lastHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
                        + currentCalendar.get(Calendar.MINUTE) / 60.0f;

                if (getSetting("AlertsToday", "").equals("true")
                        && (MTCTOccur.equals("On Duty") || MTCTOccur.equals("Driving"))) {
                    todayAlerts = true;
                }
            }

            hour_array.add(lastHour);
            type_array.add(MTCTOccur);
            timeCode_array.add(TimeCode);

            // now moves to the next day before drawing; ChartView only reads the lists and
            // dateforLog, which already hold this day.
            now.add(Calendar.DAY_OF_MONTH, 1);

            // position is the page index, stored as the view's tag.
            ImageView expview = new ChartView().getChartView(position, todayAlerts, dateforLog);
            position++;
            linearLayoutMap.put(dateforLog, expview);
            views.add(expview);
            dates_array.add(dateforLog);

        }

    }

    /**
     * Returns the SQL expression for a log's local start: plain Start at zero offset, otherwise
     * Start passed through SQLite datetime with the two modifiers from getHourMinFromOffset. An
     * exception yields an empty string.
     */
    private String getDateColumn(long tzOffset) {
        try {
            if (tzOffset == 0) {
                return "Start";
            } else {
                String[] hoursMin = getHourMinFromOffset(tzOffset);
                return "datetime(Start, " + "'" + hoursMin[0] + "', '" + hoursMin[1] + "')";
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Builds reset times since "previousMainReset" from DriverLog rows in start order. A run of
     * Off Duty or Sleeper Berth rows ended by another status counts as a reset when it lasts at
     * least rules hours, and the reset time is the run start plus rules hours: with rules "10",
     * off duty from 20:00 until driving at 07:00 is 660 minutes, at least 600, so 06:00 is added.
     * The first row that ends or lacks such a run is also added once, as a starting point.
     */
    public ArrayList<String> getResetDates(String rules) {
        DateTimeFormatter dtFmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(DateTimeZone.forID("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        ArrayList<String> startArray = new ArrayList<String>();
        boolean setLastDate = false;

        boolean exists = checkTable("DriverLog");
        if (exists) {
            Cursor cursor = dbAdapter.rawQuery("SELECT "
                    + "Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1" + " AND Start >= ?"
                    + " ORDER BY Start ASC", new String[] {
                            getSetting("previousMainReset", "")
                    });

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                ArrayList<String> hours24 = new ArrayList<String>();
                boolean logFound = false;
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Off-duty rows only collect their start. Every branch moves the cursor once
                    // per pass, so the loop visits each row once.
                    if (!cursor.isAfterLast()
                            && (cursor.getString(1).equals("Off Duty") || cursor.getString(1).equals(
                                    "Sleeper Berth"))) {
                        hours24.add(cursor.getString(0));
                        cursor.moveToNext();
                    } else {
                        if (hours24.size() > 0) {
                            if (!logFound) {
                                startArray.add(cursor.getString(0));
                                logFound = true;
                            }
                            // Both instants are parsed as UTC from the stored ISO form before the
                            // minutes between them are counted.
                            LocalDateTime start = new LocalDateTime(dtFmt.parseDateTime(hours24.get(0)));
                            LocalDateTime end = new LocalDateTime(dtFmt.parseDateTime(cursor.getString(0)));

                            // off duty period long enough to count as a reset
                            if (Minutes.minutesBetween(start, end).getMinutes() >= (Integer
                                    .parseInt(rules))
                                            * 60) {
                                Calendar endCalendar = Calendar.getInstance();
                                try {
                                    endCalendar.setTime(sdf.parse(hours24.get(0)));
                                    endCalendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(rules));
                                    startArray.add(sdf.format(endCalendar.getTime()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            hours24.clear();
                            cursor.moveToNext();
                        } else {
                            if (!logFound) {
                                startArray.add(cursor.getString(0));
                                logFound = true;
                            }
                            cursor.moveToNext();
                        }
                    }
                }
                cursor.close();
            }
            // the latest log decides whether the current period is a reset
            Cursor cursor1 = dbAdapter.rawQuery("SELECT "
                    + "Start, Type_Driver_Log FROM DriverLog WHERE deleted != 1 "
                    + "ORDER BY Start DESC LIMIT 1", null);

            cursor1.moveToFirst();
            // An off-duty latest log that has lasted rules hours up to warnAlertDt adds its start
            // plus rules hours. Any other latest status adds warnAlertDt itself and marks that
            // with setLastDate; an off-duty log that is still too short adds nothing.
            if (cursor1.getCount() > 0
                    && (cursor1.getString(1).equals("Off Duty")
                            || cursor1.getString(1).equals("Sleeper Berth"))) {
                LocalDateTime start = new LocalDateTime(dtFmt.parseDateTime(cursor1.getString(0)));
                LocalDateTime end = new LocalDateTime(dtFmt.parseDateTime(sdf.format(warnAlertDt
                        .getTime())));

                if (Minutes.minutesBetween(start, end).getMinutes() >= (Integer
                        .parseInt(rules))
                                * 60) {
                    Calendar endCalendar = Calendar.getInstance();
                    try {
                        endCalendar.setTime(sdf.parse(cursor1.getString(0)));
                        endCalendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(rules));
                        startArray.add(sdf.format(endCalendar.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                startArray.add(sdf.format(warnAlertDt.getTime()));
                setLastDate = true;
            }
        }

        // When warnAlertDt was appended it is skipped, so last_offduty_reset is the entry before
        // it; a list holding only that entry leaves the field unchanged.
        if (startArray.size() > 0) {
            if (setLastDate && startArray.size() > 1) {
                last_offduty_reset = startArray.get(startArray.size() - 2);
            } else if (!setLastDate) {
                last_offduty_reset = startArray.get(startArray.size() - 1);
            }
        }
        return startArray;
    }

    /**
     * Sums the minutes spent in each status on date (yyyy-MM-dd) and writes them into the total
     * views on the UI thread. The time between two rows goes to the earlier row's status, starting
     * at midnight with the status in force before the day (Off Duty when there is none). Example:
     * carried Off Duty, On Duty at 08:00, Driving at 09:30, not today: off 480, on 90, driving
     * 1440 - 570 = 870.
     */
    public void setChartTotalHourText(final String date) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The priority call affects the thread running this Runnable, which is the UI
                    // thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    if (!Common.checkTable("DriverLog")) {
                        return;
                    }
                    String lastType = "";
                    DateTime dt = new DateTime(date);
                    long tzOffset = DateTimeZone.forID(driverTimeZone).getOffset(dt);
                    String localDate;
                    if (tzOffset == 0) {
                        localDate = "Start";
                    } else {
                        String[] hoursMin = getHourMinFromOffset(tzOffset);
                        localDate = "datetime(Start, '" + hoursMin[0] + "', '" + hoursMin[1] + "')";
                    }
                    // status carried over from the previous days
                    Cursor cursor = dbAdapter.rawQuery("SELECT Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',"
                            + localDate + ") < ? AND strftime('%Y-%m-%d', " + localDate
                            + ") != ? ORDER BY Start DESC, Modified DESC LIMIT 1", new String[] {
                                    date, date
                            });
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        lastType = cursor.getString(0);
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    String previousType = lastType.equals("") ? "Off Duty" : lastType;
                    getvalue("Start", "DriverLog",
                            "WHERE deleted != 1 AND strftime('%Y-%m-%d'," + localDate + ") = '" + date
                                    + "' AND Type_Driver_Log != 'Off Duty' ORDER BY Start ASC, Modified ASC LIMIT 1");
                    Cursor dayCursor = dbAdapter.rawQuery("SELECT Start,Type_Driver_Log FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',"
                            + localDate + ") = ? ORDER BY Start ASC, Modified ASC", new String[] {
                                    date
                            });
                    dayCursor.moveToFirst();
                    int onDutyMinutes = 0;
                    int previousMinutes = 0;
                    int offDutyMinutes = 0;
                    int sleeperMinutes = 0;
                    int drivingMinutes = 0;
                    int waitingMinutes = 0;
                    while (!dayCursor.isAfterLast()) {
                        String currentType = dayCursor.getString(1);
                        // Start is converted from GMT to the driver zone and split into minutes
                        // after midnight, so 09:30 becomes 570.
                        String[] tp = convertGMTtoTimeZone(dayCursor.getString(0), "",
                                driverTimeZone).split("T")[1].split(":");
                        int hourMinutes = Integer.parseInt(tp[0]) * 60;
                        int currentMinutes = Integer.parseInt(tp[1]) + hourMinutes;
                        if (previousType.equals("On Duty")) {
                            onDutyMinutes += currentMinutes - previousMinutes;
                        } else if (previousType.contains("Off Duty")) {
                            offDutyMinutes += currentMinutes - previousMinutes;
                        } else if (previousType.contains("Sleeper Berth")) {
                            sleeperMinutes += currentMinutes - previousMinutes;
                        } else if (previousType.equals("Driving")) {
                            drivingMinutes += currentMinutes - previousMinutes;
                        } else if (previousType.equals("Waiting Time")) {
                            // Without a waiting view, waiting time counts as off duty, matching
                            // how the chart draws it.
                            if (view.findViewById(R.id.waiting) != null) {
                                waitingMinutes += currentMinutes - previousMinutes;
                            } else {
                                offDutyMinutes += currentMinutes - previousMinutes;
                            }
                        }
                        dayCursor.moveToNext();
                        previousType = currentType;
                        previousMinutes = currentMinutes;
                    }
                    dayCursor.close();
                    String nextLog = getvalue("Start", "DriverLog",
                            "WHERE deleted != 1 AND strftime('%Y-%m-%d', " + localDate + ") > '" + date
                                    + "' ORDER BY Start ASC, Modified ASC LIMIT 1");
                    // today is the driver-local date. The current instant is formatted in GMT,
                    // converted to the driver zone and read back without a zone, so its fields and
                    // getHours show driver-local values.
                    DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    DateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    Date currentDate = new Date();
                    gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String gmtTime = gmtFormat.format(currentDate);
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String localTime = convertGMTtoTimeZone(gmtTime, "", driverTimeZone);
                    try {
                        currentDate = localFormat.parse(localTime);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    String today = dayFormat.format(currentDate);
                    // the last status lasts until now for today, otherwise until midnight
                    int endMinutes;
                    // Today ends at the current time only when nextLog is empty; 1440 is midnight
                    // expressed in minutes.
                    if (nextLog.equals("") && today.equals(date)) {
                        endMinutes = currentDate.getHours() * 60 + currentDate.getMinutes();
                    } else {
                        endMinutes = 1440;
                    }
                    if (previousType.equals("On Duty")) {
                        onDutyMinutes += endMinutes - previousMinutes;
                    } else if (previousType.contains("Off Duty")) {
                        offDutyMinutes += endMinutes - previousMinutes;
                    } else if (previousType.contains("Sleeper Berth")) {
                        sleeperMinutes += endMinutes - previousMinutes;
                    } else if (previousType.equals("Driving")) {
                        drivingMinutes += endMinutes - previousMinutes;
                    } else if (previousType.equals("Waiting Time")) {
                        if (view.findViewById(R.id.waiting) != null) {
                            waitingMinutes += endMinutes - previousMinutes;
                        } else {
                            offDutyMinutes += endMinutes - previousMinutes;
                        }
                    }
                    TextView offDutyView = (TextView) view.findViewById(R.id.offduty);
                    TextView onDutyView = (TextView) view.findViewById(R.id.onduty);
                    TextView sleeperView = (TextView) view.findViewById(R.id.sleeper);
                    TextView drivingView = (TextView) view.findViewById(R.id.driving);
                    TextView waitingView = (TextView) view.findViewById(R.id.waiting);
                    // The helper takes seconds as text, so minutes are multiplied by 60.0.
                    offDutyView.setText(appUtil.formatSecondsToMinutesHours("" + offDutyMinutes * 60.0));
                    onDutyView.setText(appUtil.formatSecondsToMinutesHours("" + onDutyMinutes * 60.0));
                    sleeperView.setText(appUtil.formatSecondsToMinutesHours("" + sleeperMinutes * 60.0));
                    drivingView.setText(appUtil.formatSecondsToMinutesHours("" + drivingMinutes * 60.0));
                    // On Duty and Driving totals turn red only for today, with "AlertsToday" set
                    // to "true" and the current status On Duty or Driving; every other case is
                    // black.
                    if (!previousType.equals("On Duty") && !previousType.equals("Driving")
                            || !getSetting("AlertsToday", "").equals("true") || !today.equals(date)) {
                        onDutyView.setTextColor(Color.BLACK);
                        drivingView.setTextColor(Color.BLACK);
                    } else {
                        onDutyView.setTextColor(Color.RED);
                        drivingView.setTextColor(Color.RED);
                    }
                    if (waitingView != null) {
                        waitingView.setText(appUtil.formatSecondsToMinutesHours("" + waitingMinutes * 60.0));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints one day's status graph from hour_array, type_array and timeCode_array onto a copy of
     * the chart background. Each point draws a horizontal line at the previous status's row, from
     * the previous hour to this hour, and then a vertical line at this hour when the status
     * changes between two listed rows. The fields hold the current segment's ends and are
     * overwritten for every point.
     */
    public class ChartView {

        float startHours = 0;
        float endHours = 0;
        float startHeight = 0;
        float endHeight = 0;
        float scale = 0;
        private Paint cPaint;

        /**
         * Returns the page view for one day: taken from the disk cache when a bitmap for
         * chart_by_rule plus dateforLog is stored, otherwise drawn and then stored. todayAlerts
         * turns segments red where On Duty or Driving continues.
         */
        public ImageView getChartView(int position, boolean todayAlerts, String dateforLog) {

            this.cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cPaint.setStyle(Paint.Style.STROKE);
            cPaint.setColor(Color.BLACK);
            float xpathSizeDips = 3.0f;
            cPaint.setStrokeWidth(dipToPixels(getActivity().getApplicationContext(), xpathSizeDips));
            // Screen density; widthIncrement and heightIncrement below are multiplied by it.
            scale = getActivity().getBaseContext().getResources().getDisplayMetrics().density;

            ImageView expandedView = new ImageView(getActivity().getApplicationContext());
            String chartKey = null;

            {

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;

                chartKey = chart_by_rule + dateforLog;
                Bitmap bitmap = cache.getBitmap(chartKey);

                if (bitmap != null) {
                    expandedView.setImageBitmap(bitmap);
                } else {

                    // The decoded resource is copied into a mutable RGB_565 bitmap because a
                    // Canvas can only draw into a mutable bitmap.
                    Bitmap chartBitmap = BitmapFactory.decodeResource(getResources(),
                            chart_by_rule, opt).copy(Bitmap.Config.RGB_565, true);

                    Canvas canvas = new Canvas(chartBitmap);
                    expandedView.setImageBitmap(chartBitmap);
                    String previousType = "";
                    String previousTimeCode = "";
                    float previousHour = 0;
                    // The first point has an empty previous status, so no row is chosen and the
                    // heights keep their start value of 0; with hours 0 to 0 it is a zero-length
                    // line.
                    for (int i = 0; i < hour_array.size(); i++) {
                        float currentHour = hour_array.get(i);
                        String currentDutyMode = type_array.get(i);

                        // Row levels: the oil-field layout uses five levels, from 0.9 to 4.2,
                        // including Waiting Time; the standard layout uses four, from 1.0 to 4.0.
                        if (view.findViewById(R.id.wait) != null) {
                            if (previousType.contains("Off Duty")) {
                                startHeight = 0.9f;
                                endHeight = 0.9f;
                            } else if (previousType.contains("Sleeper Berth")) {
                                startHeight = 1.7f;
                                endHeight = 1.7f;
                            } else if (previousType.equals("Driving")) {
                                startHeight = 2.5f;
                                endHeight = 2.5f;
                            } else if (previousType.equals("On Duty")) {
                                startHeight = 3.3f;
                                endHeight = 3.3f;
                            } else if (previousType.equals("Waiting Time")) {
                                startHeight = 4.2f;
                                endHeight = 4.2f;
                            }
                        } else {
                            if (previousType.contains("Off Duty")) {
                                startHeight = 1.0f;
                                endHeight = 1.0f;
                            } else if (previousType.equals("On Duty")) {
                                startHeight = 4.0f;
                                endHeight = 4.0f;
                            } else if (previousType.equals("Driving")) {
                                startHeight = 3.0f;
                                endHeight = 3.0f;
                            } else if (previousType.contains("Sleeper Berth")) {
                                startHeight = 2.0f;
                                endHeight = 2.0f;
                            }
                        }

                        startHours = previousHour;
                        endHours = currentHour;

                        // The line style follows the previous point's time code. Personal
                        // Conveyance is dashed, 18 px on and 12 off; Yard Moves stamps circles of
                        // radius 2 every 10 px; anything else resets to the plain 3 dp black
                        // stroke.
                        if (previousTimeCode.equals("Personal Conveyance")) {
                            this.cPaint.setPathEffect(new DashPathEffect(new float[] {
                                    18, 12
                            }, 0));
                        } else if (previousTimeCode.equals("Yard Moves")) {
                            Path path = new Path();
                            path.addCircle(0.0f, 0.0f, 2f, Path.Direction.CW);
                            this.cPaint.setPathEffect(new PathDashPathEffect(
                                    path, 10, 0, PathDashPathEffect.Style.ROTATE));
                        } else {
                            resetCanvasPaint();
                        }

                        // Red marks On Duty or Driving time that continued into On Duty, Driving
                        // or Off Duty on today's page.
                        if ((previousType.equals("Driving") || previousType.equals("On Duty")) && (currentDutyMode.contains("Off Duty") || currentDutyMode
                                .equals("Driving") || currentDutyMode.equals("On Duty")) &&
                                todayAlerts) {
                            cPaint.setColor(Color.RED);
                        }

                        // Coordinates: x is hours times widthIncrement, and y is (level * 2 - 1)
                        // times heightIncrement. At density 2, 6.5 hours gives x 193.7, and level
                        // 4.0 gives y 7 * 38.7 = 270.9.
                        float widthIncrement = 14.9f * scale;
                        float heightIncrement = 19.35f * scale;
                        // horizontal line for the previous status
                        canvas.drawLine(startHours * widthIncrement,
                                (startHeight * 2.0f - 1.0f) * heightIncrement,
                                endHours * widthIncrement,
                                (endHeight * 2.0f - 1.0f) * heightIncrement, cPaint);

                        // vertical path
                        boolean isDrawVertical = false;

                        // Each known pair of statuses, in either order, sets the two row levels to
                        // join and collapses both x values to this point's hour. Pairs that are
                        // not listed, such as a status followed by itself, draw no vertical line.
                        if (view.findViewById(R.id.wait) != null) {

                            if (previousType.contains("Off Duty")
                                    && (currentDutyMode.equals("On Duty"))
                                    || (previousType.equals("On Duty") && currentDutyMode.contains(
                                            "Off Duty"))) {
                                startHeight = 0.9f;
                                endHeight = 3.3f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.equals("On Duty")
                                    && currentDutyMode.equals("Driving")
                                    || (previousType.equals("Driving") && currentDutyMode
                                            .equals("On Duty"))) {
                                startHeight = 2.5f;
                                endHeight = 3.3f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.equals("Driving")
                                    && currentDutyMode.contains("Sleeper Berth")
                                    || (previousType.contains("Sleeper Berth") && currentDutyMode
                                            .equals("Driving"))) {
                                startHeight = 1.7f;
                                endHeight = 2.5f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.contains("Sleeper Berth")
                                    && currentDutyMode.contains("Off Duty")
                                    || (previousType.contains("Off Duty") && currentDutyMode
                                            .contains("Sleeper Berth"))) {
                                startHeight = 0.9f;
                                endHeight = 1.7f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.contains("Sleeper Berth")
                                    && currentDutyMode.equals("On Duty")
                                    || (previousType.equals("On Duty") && currentDutyMode
                                            .contains("Sleeper Berth"))) {
                                startHeight = 1.7f;
                                endHeight = 3.3f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.equals("Driving")
                                    && currentDutyMode.contains("Off Duty")
                                    || (previousType.contains("Off Duty") && currentDutyMode
                                            .equals("Driving"))) {
                                startHeight = 0.9f;
                                endHeight = 2.5f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.contains("Off Duty")
                                    && currentDutyMode.equals("Waiting Time")
                                    || (previousType.equals("Waiting Time") && currentDutyMode
                                            .contains("Off Duty"))) {
                                startHeight = 0.9f;
                                endHeight = 4.2f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.contains("Sleeper Berth")
                                    && currentDutyMode.equals("Waiting Time")
                                    || (previousType.equals("Waiting Time") && currentDutyMode
                                            .contains("Sleeper Berth"))) {
                                startHeight = 1.7f;
                                endHeight = 4.2f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.equals("Driving")
                                    && currentDutyMode.equals("Waiting Time")
                                    || (previousType.equals("Waiting Time") && currentDutyMode
                                            .equals("Driving"))) {
                                startHeight = 2.5f;
                                endHeight = 4.2f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if ((previousType.equals("On Duty") && currentDutyMode
                                    .equals("Waiting Time"))
                                    || (previousType.equals("Waiting Time") && currentDutyMode
                                            .equals("On Duty"))) {
                                startHeight = 3.3f;
                                endHeight = 4.2f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            }
                        } else {

                            if (previousType.contains("Off Duty")
                                    && (currentDutyMode.equals("On Duty"))
                                    || (previousType.equals("On Duty") && currentDutyMode.contains(
                                            "Off Duty"))) {
                                startHeight = 1.0f;
                                endHeight = 4.0f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.equals("On Duty")
                                    && currentDutyMode.equals("Driving")
                                    || (previousType.equals("Driving") && currentDutyMode
                                            .equals("On Duty"))) {
                                startHeight = 3.0f;
                                endHeight = 4.0f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.equals("Driving")
                                    && currentDutyMode.contains("Sleeper Berth")
                                    || (previousType.contains("Sleeper Berth") && currentDutyMode
                                            .equals("Driving"))) {
                                startHeight = 2.0f;
                                endHeight = 3.0f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.contains("Sleeper Berth")
                                    && currentDutyMode.contains("Off Duty")
                                    || (previousType.contains("Off Duty") && currentDutyMode
                                            .contains("Sleeper Berth"))) {
                                startHeight = 1.0f;
                                endHeight = 2.0f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.contains("Sleeper Berth")
                                    && currentDutyMode.equals("On Duty")
                                    || (previousType.equals("On Duty") && currentDutyMode
                                            .contains("Sleeper Berth"))) {
                                startHeight = 2.0f;
                                endHeight = 4.0f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            } else if (previousType.equals("Driving")
                                    && currentDutyMode.contains("Off Duty")
                                    || (previousType.contains("Off Duty") && currentDutyMode
                                            .equals("Driving"))) {
                                startHeight = 1.0f;
                                endHeight = 3.0f;
                                startHours = endHours;
                                endHours = startHours;
                                isDrawVertical = true;
                            }
                        }

                        // Vertical lines use the plain black stroke, whatever style the horizontal
                        // line used.
                        if (isDrawVertical) {
                            resetCanvasPaint();

                            canvas.drawLine(startHours * widthIncrement,
                                    (startHeight * 2.0f - 1.0f) * heightIncrement,
                                    endHours * widthIncrement,
                                    (endHeight * 2.0f - 1.0f) * heightIncrement, cPaint);
                        }

                        // This point becomes the previous one; a null time code is stored as an
                        // empty string so the equals checks above keep working.
                        previousHour = hour_array.get(i);
                        previousType = type_array.get(i);
                        if (timeCode_array.get(i) == null) {
                            previousTimeCode = "";
                        } else {
                            previousTimeCode = timeCode_array.get(i);
                        }
                    }

                    canvas.save(Canvas.ALL_SAVE_FLAG);

                    cache.put(chartKey, chartBitmap);
                }
            }

            // FIT_XY stretches the bitmap to fill the page.
            expandedView.setScaleType(ImageView.ScaleType.FIT_XY);
            expandedView.setTag(position);
            try {
                expandedView.setLayoutParams(new
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            } catch (Exception e) {
                e.printStackTrace();
                tap.getEntriesByRule(view);
            }

            return expandedView;
        }

        /**
         * Paint.reset clears the path effect and the colour, so the style, black colour and 3 dp
         * width are set again.
         */
        private void resetCanvasPaint() {
            if (cPaint != null) {
                cPaint.reset();
                cPaint.setStyle(Paint.Style.STROKE);
                cPaint.setColor(Color.BLACK);
                float xpathSizeDips = 3.0f;
                cPaint.setStrokeWidth(dipToPixels(getActivity(), xpathSizeDips));
            }
        }

    }

    /**
     * Converts dp to pixels with the display density: 3 dp at density 2 gives 6 px.
     */
    public float dipToPixels(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources()
                                                                                   .getDisplayMetrics());
    }

    /**
     * Reacts to page selection: updates "pagedates", chartDate, the label and the totals, and
     * rebuilds the window when paging reaches its edge.
     */
    class ChartScrollListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Selections caused by code only refresh the label and the position; the flag is
            // cleared here as well as by the caller.
            if (setDateFromButton) {
                setDateFromButton = false;
                date.setText(displayDatePattern(chartDate));
                lastScrollPosition = position;

                return;
            }
            // Guards against a position beyond a list that has since shrunk.
            if (position >= dates_array.size()) {
                return;
            }

            String dateString = dates_array.get(position);
            // The selected page's date is saved at once, so a reload or the chart refresh keeps
            // this day.
            setSetting("pagedates", dateString);

            if (!getSetting("pagedates", "").equals("")) {
                chartDate = getSetting("pagedates", "");
            } else {
                chartDate = dateString;
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.US);
            simpleDateFormat.setTimeZone(calendar.getTimeZone());
            Date tempDate = new Date();
            try {
                tempDate = simpleDateFormat.parse(dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            calendar.setTime(tempDate);

            // Paging back tests the day two before the selected one, and paging forward tests the
            // day after it. Example: with pages D-6..D, paging forward to D tests D+1, which is
            // outside the window, so a window around D is built. Reaching today skips the test
            // because no page after today exists.
            if (lastScrollPosition > position) {
                try {
                    calendar.add(Calendar.DAY_OF_MONTH, -2);
                    Date tempDate2 = calendar.getTime();
                    String logDate = simpleDateFormat.format(tempDate2);

                    redrawChartIfRequired(logDate, tempDate, simpleDateFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (lastScrollPosition < position) {
                try {
                    Calendar curCalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                    if (compareDatesOnly(calendar, curCalendar) == 0) {// paged to today: show chart and alerts
                        chartDate = simpleDateFormat.format(curCalendar.getTime());
                        date.setText(displayDatePattern(chartDate));
                        calculateAlertForToday(false, false);
                        setChartTotalHourText(chartDate);
                        lastScrollPosition = position;
                        return;
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    Date tempDate2 = calendar.getTime();
                    String logDate = simpleDateFormat.format(tempDate2);
                    redrawChartIfRequired(logDate, tempDate, simpleDateFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The totals use the selected page's date, and lastScrollPosition records this
            // selection for the next comparison.
            setChartTotalHourText(dateString);
            date.setText(displayDatePattern(chartDate));
            lastScrollPosition = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    /**
     * Opens a date picker preset to chartDate, which must be in yyyy-MM-dd form; the picked day
     * goes to setSelectedDate.
     */
    class ChartDateClickListener implements OnClickListener {

        @SuppressLint("NewApi")
        @Override
        public void onClick(final View v) {
            if (isAlreadyOpened()) {
                return;
            }

            Date currDate = new Date();
            String[] date2 = chartDate.split("-");
            // The parts are reordered to dd MM yyyy for parsing; on failure the picker starts at
            // the current date.
            String changeMonthStr = date2[2].trim() + " " + date2[1].trim() + " " + date2[0].trim();
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy",
                        Locale.US);
                currDate = simpleDateFormat.parse(changeMonthStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                final MWDateTimePickerDialog.Builder customBuilder = new MWDateTimePickerDialog.Builder(getActivity());
                customBuilder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Date dateobj = customBuilder.getPickerDate();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy", Locale.US);
                        String year = df.format(dateobj);

                        df = new SimpleDateFormat("MM", Locale.US);
                        String month = df.format(dateobj);

                        df = new SimpleDateFormat("dd", Locale.US);
                        String day = df.format(dateobj);
                        setSelectedDate(Integer.parseInt(year), Integer.parseInt(month),
                                Integer.parseInt(day));

                        // Keeps the soft keyboard hidden after the picker closes.
                        getActivity().getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                customBuilder.setDefaultDate(currDate);
                customBuilder.create().show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Serves the views list to the pager, where each page is the ImageView itself.
     */
    public class MyPagerAdapter extends PagerAdapter {

        public MyPagerAdapter(Context ctx) {
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            try {
                ((ViewPager) container).removeView((ImageView) object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * The same ImageView objects are reused across rebuilds, so each view is removed from the
         * pager before it is added; adding a view that still has a parent throws
         * IllegalStateException.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            View view = views.get(position);
            view.invalidate();
            try {
                ((ViewPager) container).removeView(view);
                ((ViewPager) container).addView(view);

            } catch (IllegalStateException ex) {
                tap.getEntriesByRule(container);
                ex.printStackTrace();
            } catch (ClassCastException ec) {
                tap.getEntriesByRule(container);
                ec.printStackTrace();
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A page is its own key object, so identity is enough.
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so nothing is restored.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every notifyDataSetChanged drop and re-create all pages.
            return POSITION_NONE;
        }

    }

    /**
     * Converts yyyy-MM-dd into the label form EEE MMM d, yyyy (weekday, short month, day, year) in
     * US English. Unparsable input yields an empty string, because formatting the null date throws
     * and the exception is caught.
     */
    private String displayDatePattern(String dateFromDB) {
        Locale loc = new Locale("en", "US");

        String formatedString = "";

        try {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.US);
            Date tempDate = null;
            try {
                tempDate = simpleDateFormat.parse(dateFromDB);
            } catch (Exception e) {
                e.printStackTrace();
            }
            DateFormat writeFormat = new SimpleDateFormat("EEE MMM d, yyyy", loc);
            formatedString = writeFormat.format(tempDate);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatedString;
    }

    /**
     * Inverse of displayDatePattern: turns label text back into yyyy-MM-dd, or an empty string on
     * failure. Both formatters use the device zone, so the date itself is unchanged.
     */
    private String getFormatedDate(String getformatedDate) {

        Locale loc = new Locale("en", "US");

        String formatedString = "";

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d, yyyy",
                    Locale.US);
            Date tempDate = null;
            try {
                tempDate = simpleDateFormat.parse(getformatedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            DateFormat writeFormat = new SimpleDateFormat("yyyy-MM-dd", loc);
            formatedString = writeFormat.format(tempDate);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatedString;
    }

    /**
     * Closes the HUD and any telemetry dialog before the fragment goes, and clears
     * "DashBoardView", which onCreateView and onResume set to "true".
     */
    @Override
    public void onDestroy() {
        MWProgressHUD.dismiss();
        if (this.dialog1 != null) {
            if (dialog1.isShowing()) {
                dialog1.dismiss();
            }
            this.dialog1 = null;
        }
        super.onDestroy();
        removeSetting("DashBoardView");
    }

    /**
     * Returns d2 minus d1 in milliseconds, negative when d2 is earlier.
     */
    public long getDifference(Date d1, Date d2) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(d1);
        Calendar calendar1 = Calendar.getInstance();

        calendar1.setTime(d2);
        long millis1 = calendar.getTimeInMillis();
        long millis2 = calendar1.getTimeInMillis();

        // Calculate difference in milliseconds
        long diff = millis2 - millis1;

        // Calculate difference in minutes
        long diffMinutes = diff / (60 * 1000);

        // Calculate difference in hours
        long diffHours = diff / (60 * 60 * 1000);
        return diff;
    }

    /**
     * Restores the entry button background and writes the sort orders that other lists read from
     * settings. For the portrait summary opened with type "Activity", it also resets to the
     * current month with Next disabled. The Expense order uses the stored "Cost" and "Pay_Type"
     * settings as column names.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (typeClass.equals("")) {
                ((Button) view.findViewById(R.id.entry)).setBackgroundResource(R.drawable.round_button_navbar);
            }

            String costString = getSetting("Cost", "");
            String pay_TypeString = getSetting("Pay_Type", "");

            setSetting("lastActivity1", "HOME");
            setSetting("DriverLog_sortby", "Start DESC, Modified DESC, Type_Driver_Log ASC, Odometer DESC");
            setSetting("Vehicle_sortby", "Type DESC, License_Plates ASC, VIN ASC, MCTD# ASC, Name DESC");
            setSetting("Load_sortby",
                    "Start DESC, PickUp DESC, modified DESC, Description DESC, Delivery DESC, Completed DESC, Actual_PickUp DESC, PickUp_Location DESC, Actual_Delivery DESC, Delivery_Location DESC, Shipper DESC, Commodities DESC, Documents DESC");
            setSetting("Expense_sortby", "Date DESC, Description ASC, " + costString + " DESC, "
                    + pay_TypeString + " DESC");
            setSetting("IFTA_sortby", "Start DESC, IFTA_Type DESC, Odometer DESC");
            setSetting("Activity_sortby", "Start DESC,Project ASC");
            setSetting("Contact_sortby", "First_Name ASC, Last_Name ASC, Email DESC, Phone DESC, Address DESC, Company DESC");
            setSetting("History_sortby", "Time DESC, Type ASC");
            setSetting("IDDLInspection_sortby", "Date DESC");
            setSetting("Telemetry_sortby", "Date DESC, Modified DESC, Type DESC");

            setSetting("mapaction", "");
            setSetting("ScrollView_DriverLog", "0");
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    && typeClass.equals("Activity")) {

                dateIndex = 0;
                Calendar lastDatecalendar = Calendar.getInstance();
                // An empty "limits" setting leaves LimitDays unchanged; this calendar uses the
                // device zone, while the button handlers use the driver zone.
                if (!getSetting("limits", "").equals("")) {
                    if (Integer.parseInt(getSetting("limits", "")) > 0) {
                        LimitDays = lastDatecalendar.getTime().getDate()
                                - Integer.parseInt(getSetting("limits", ""));
                    } else {
                        LimitDays = 0;
                    }
                }
                Button buttonPrev = (Button) view.findViewById(R.id.buttonprev);
                Button buttonNext = (Button) view.findViewById(R.id.buttonnext);

                if (LimitDays <= 0) {
                    buttonPrev.setEnabled(true);
                } else {
                    buttonPrev.setEnabled(false);
                }
                buttonNext.setEnabled(false);

                lastDatecalendar.add(Calendar.MONTH, dateIndex);
                lastDatecalendar.set(Calendar.DATE, 1);
                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewMY);
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                        Locale.getDefault());
                textViewTitle.setText(month + ", " + calendar.get(Calendar.YEAR));
                setSetting("lastActivity1", "HOME");
            }
            setSetting("DashBoardView", "true");
            setSetting("CurrentView", "DriverLog");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The host must implement all four callback interfaces; if any cast fails, a
     * ClassCastException naming the activity is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        try {
            click = (OnDashBoardClick) activity;
            tap = (Common.TabClick) activity;
            dutyClick = (FieldFragment.FieldListener) activity;
            triggerListener = (BlackBoxTriggerFragment.TriggerListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees BitmapAjaxCallback's in-memory bitmap cache.
        BitmapAjaxCallback.clearCache();
    }

    /**
     * Computes the month summary off the UI thread and then fills the table on it. A past month
     * (dateIndex below 0) is always recalculated over 46 days; the current month is calculated
     * over 31 days only when no "SummaryDataMap" is stored yet. generateSummaryFromData reads the
     * stored results.
     */
    class CalculateSummary extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (activity == null && getActivity() != null) {
                activity = getActivity();
            }

            // No HUD is shown while the activity is finishing.
            if (activity != null && !activity.isFinishing()) {
                showProgress("Calculating...");
            }
        }

        @Override
        protected String doInBackground(String... inputs) {

            try {
                if (dateIndex < 0) {
                    Calendar lastDatecalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                    lastDatecalendar.add(Calendar.MONTH, dateIndex);
                    final int calculationDays = 46;
                    AlertsCalculationService alertsCalculationService = new AlertsCalculationService();
                    // Calendar.MONTH is zero-based, so 1 is added to pass a 1-based month.
                    alertsCalculationService.calculateSummaryViewDataWithAlerts(lastDatecalendar.get(Calendar.MONTH) + 1, 
                        lastDatecalendar.get(Calendar.YEAR), calculationDays, ruleSetInfo, 
                        previousMainResetDate, owner, driverTimeZone, false, getActivity());
                }
                else{
                    Map<DateTime, Hashtable<String, Object>> summaryDataMap =
                        (Map<DateTime, Hashtable<String,Object>>) SharedPrefUtil.readObject(activity, "SummaryDataMap");
                    if(summaryDataMap == null){
                        Calendar lastDatecalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
                        final int month = lastDatecalendar.get(Calendar.MONTH) + 1; 
                        final int year = lastDatecalendar.get(Calendar.YEAR);
                        final int calculationDays = 31;
                        AlertsCalculationService alertsCalculationService = new AlertsCalculationService();
                        alertsCalculationService.calculateSummaryViewDataWithAlerts(month, year, calculationDays, 
                            ruleSetInfo, previousMainResetDate, owner, driverTimeZone, true, getActivity());
                    }
                }
                
                publishProgress();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs whether or not the calculation threw, because doInBackground catches every
            // Exception.
            generateSummaryFromData();
            MWProgressHUD.dismiss();
            if (showGauge) {
                if(appUtil.isELDSubscription() || appUtil.isAOBRDSubscription())
                    openGaugeDialog();
            }

        }
    }

    /**
     * Rebuilds the summary table for the month that dateIndex points to: one row per stored day
     * from the month's first day to its last, with totals coloured by the stored colour names. It
     * also sets the alert button's visibility and re-enables Next unless the title shows the
     * current month.
     */
    @SuppressLint("NewApi")
    private void generateSummaryFromData() {
        tableLayout.removeAllViews();
        final Button buttonNext = (Button) view.findViewById(R.id.buttonnext);
        buttonNext.setEnabled(true);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewMY);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
        String monthName = calNew.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.getDefault());
        // calNew holds the month when the fragment was created, so Next is disabled when the title
        // matches that month and the current year.
        if (textViewTitle.getText().equals(monthName + ", " + calendar.get(Calendar.YEAR)))
            buttonNext.setEnabled(false);
        try {
            // Last day of the shown month: the first of this month, plus dateIndex + 1 months,
            // minus one day; with dateIndex -1 that is the last day of the previous month. Only
            // date fields change, so it keeps the current time of day.
            Calendar nextMonthCal = Calendar.getInstance(
                    TimeZone.getTimeZone(driverTimeZone));
            nextMonthCal.set(Calendar.DATE, 1);
            nextMonthCal.add(Calendar.MONTH, dateIndex + 1);
            nextMonthCal.add(Calendar.DATE, -1);
            DateTime lastDate = new DateTime(nextMonthCal);

            Map<DateTime, Hashtable<String, Object>> summaryDataMap;
            ArrayList<Alert> warningAlert_array = new ArrayList<Alert>();
            // The current month uses "SummaryDataMap" and "SummaryAlerts"; any other month uses
            // the "_Other" keys.
            if (dateIndex == 0) {
                summaryDataMap = (Map<DateTime, Hashtable<String, Object>>) SharedPrefUtil.readObject(
                        activity, "SummaryDataMap");
                warningAlert_array = (ArrayList<Alert>) SharedPrefUtil.readObject(activity,
                        "SummaryAlerts");
            } else {
                summaryDataMap = (Map<DateTime, Hashtable<String, Object>>) SharedPrefUtil.readObject(
                        activity, "SummaryDataMap_Other");
                warningAlert_array = (ArrayList<Alert>) SharedPrefUtil.readObject(activity,
                        "SummaryAlerts_Other");
            }

            if (warningAlert_array != null && warningAlert_array.size() > 0) {
                view.findViewById(R.id.alert).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.alert).setVisibility(View.GONE);
            }

            // The ruleset and refresh buttons are shown once a summary has been generated.
            view.findViewById(R.id.ruleset).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dashboardRefreshBtn).setVisibility(View.VISIBLE);

            if (summaryDataMap != null) {
                Calendar monthCal = Calendar.getInstance(
                        TimeZone.getTimeZone(driverTimeZone));
                monthCal.add(Calendar.MONTH, dateIndex);

                int year = monthCal.get(Calendar.YEAR);
                int month = monthCal.get(Calendar.MONTH) + 1;
                DateTime cycleDate = new DateTime(year, month, 1, 0, 0, 0, 0,
                        DateTimeZone.forID(driverTimeZone));
                // Row numbers come from count, which starts at 1 and follows the map's iteration
                // order.
                int count = 1;
                for (Map.Entry<DateTime, Hashtable<String, Object>> date : summaryDataMap.entrySet()) {
                    DateTime key = date.getKey();

                    // only days of the displayed month
                    if ((key.isEqual(cycleDate) || key.isAfter(cycleDate)) &&
                            (key.isBefore(lastDate) || key.isEqual(lastDate))) {

                        Hashtable<String, Object> rulesCal = date.getValue();
                        Hashtable<String, String> txtColors = (Hashtable<String, String>) rulesCal.get(
                                "colors");

                        View childLayout = layoutInflater.inflate(R.layout.dasboard_items,
                                null);
                        TextView textDate = (TextView) childLayout.findViewById(R.id.textView10);
                        onDutyDayView = (TextView) childLayout.findViewById(R.id.th2);
                        final TextView textview3 = (TextView) childLayout
                                .findViewById(R.id.th3);

                        final TextView textView4 = (TextView) childLayout.findViewById(R.id.th4);

                        eligibleView = (TextView) childLayout.findViewById(R.id.th5);

                        textDate.setText(Integer.toString(count));
                        onDutyDayView.setText(
                                appUtil.formatSecondsToMinutesHours(rulesCal.get(
                                        "totalOnDutyForDay").toString()));
                        // Colour names map "Red" to red, "Orange" to RGB 240,155,0 and anything
                        // else to black; each column uses the same rule.
                        if (txtColors.get("totalOnDutyTextColorForDay").equals("Red"))
                            onDutyDayView.setTextColor(Color.RED);
                        else if (txtColors.get("totalOnDutyTextColorForDay").equals(
                                "Orange"))
                            onDutyDayView.setTextColor(Color.rgb(240, 155, 0));
                        else
                            onDutyDayView.setTextColor(Color.BLACK);

                        textview3.setText(
                                appUtil.formatSecondsToMinutesHours(rulesCal.get(
                                        "totalOnDutyLastNumMinusDays").toString()));
                        if (txtColors.get("testColorForNumMinusDays").equals("Red"))
                            textview3.setTextColor(Color.RED);
                        else if (txtColors.get("testColorForNumMinusDays").equals(
                                "Orange"))
                            textview3.setTextColor(Color.rgb(240, 155, 0));
                        else
                            textview3.setTextColor(Color.BLACK);

                        textView4.setText(
                                appUtil.formatSecondsToMinutesHours(rulesCal.get(
                                        "totalOnDutyLastNumDays").toString()));
                        if (txtColors.get("testColorForNumDays").equals("Red"))
                            textView4.setTextColor(Color.RED);
                        else if (txtColors.get("testColorForNumDays").equals("Orange"))
                            textView4.setTextColor(Color.rgb(240, 155, 0));
                        else
                            textView4.setTextColor(Color.BLACK);

                        eligibleView.setText(
                                appUtil.formatSecondsToMinutesHours(rulesCal.get(
                                        "eligibleTomorrow").toString()));
                        if (txtColors.get("elegibleTextColorForDay").equals("Red"))
                            eligibleView.setTextColor(Color.RED);
                        else if (txtColors.get("elegibleTextColorForDay").equals(
                                "Orange"))
                            eligibleView.setTextColor(Color.rgb(240, 155, 0));
                        else
                            eligibleView.setTextColor(Color.BLACK);
                        tableLayout.addView(childLayout);
                        count++;

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a HUD and then checks connectivity in onPostExecute on the UI thread; doInBackground
     * does nothing. When connected it starts a sync; otherwise the refresh button is re-enabled
     * and a toast is shown.
     */
    class CheckConnection extends AsyncTask<String, String, String> {

        Context applicationContext;
        boolean isConnected = false;

        public CheckConnection(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress("Working...");
        }

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                isConnected = ConnectionUtil.isConnectedToNetwork(this.applicationContext);

                if (isConnected) {
                    SynchronizationComponent.getInstance().startSynchronization();
                } else {
                    Button btn = (Button) view.findViewById(R.id.refreshbtn);
                    btn.setEnabled(true);
                    Toast.makeText(this.applicationContext, "No Internet Connection !", Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles "chartReceiver" broadcasts whose ReloadChart extra is "reloadchart". The chart
     * layouts reload their window, while the summary layout clears "RODSChart" and recalculates.
     */
    public class ChartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ((intent.getStringExtra("ReloadChart")).equals("reloadchart")) {

                    // The condition is the inverse of onCreateView's summary choice, so each
                    // layout gets its own refresh.
                    if ((getResources().getConfiguration()
                            .orientation == Configuration.ORIENTATION_PORTRAIT && getActivity().findViewById(
                                    R.id.fragment_container) == null) ||
                            getResources().getConfiguration()
                                    .orientation == Configuration.ORIENTATION_LANDSCAPE)

                    {
                        getChartLoaded();
                    } else {
                        removeSetting("RODSChart");
                        new CalculateSummary().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the chosen day: builds its yyyy-MM-dd text with a two-digit month and day (month 3 and
     * day 7 give "03" and "07"), rejects days after today with a toast and ignores the day already
     * stored in "pagedates". Otherwise it saves the day, moves or rebuilds the window, updates the
     * label and totals, and recalculates alerts when the day is today.
     */
    public void setSelectedDate(int dateYear, int dateMonth, int dateDate) {

        String dateStr = "";
        if (dateDate < 10) {
            dateStr = "0" + dateDate;
        } else {
            dateStr = dateDate + "";
        }
        String monthStr = "";
        if (dateMonth < 10) {
            monthStr = "0" + dateMonth;
        } else {
            monthStr = dateMonth + "";
        }

        Date date = new Date();
        // The date is parsed in the driver zone, as the comparisons below use it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(driverTimeZone));
        try {
            date = simpleDateFormat.parse(dateYear + "-" + monthStr + "-" + dateStr);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        Calendar curCalendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
        Calendar tempCalendar = (Calendar) curCalendar.clone();
        tempCalendar.setTime(date);
        if (compareDatesOnly(tempCalendar, curCalendar) > 0) {
            Toast.makeText(getActivity(), "Date cannot be greater than today", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (compareDatesOnly(tempCalendar, getCalendarForDate(getSetting("pagedates", ""), false)) == 0) {// already showing this date
            return;
        }

        String dateString = dateYear + "-" + monthStr + "-" + dateStr;
        setSetting("pagedates", dateString);
        // When the window already holds the day, the label is set to the plain form so that
        // indexOf finds its page; the display form replaces it below.
        if (!redrawChartIfRequired(dateString, date, simpleDateFormat)) {
            this.date.setText(dateString);
            setDateFromButton = true;
            viewPager.setCurrentItem(dates_array.indexOf(this.date.getText().toString()));
            setDateFromButton = false;
        }
        chartDate = dateString;
        this.date.setText(displayDatePattern(chartDate));

        String todayMonth = getZeroPaddingField(curCalendar, Calendar.MONTH, true);
        String todayDay = getZeroPaddingField(curCalendar, Calendar.DAY_OF_MONTH, false);
        if (dateString.equals(
                curCalendar.get(Calendar.YEAR) + "-" + todayMonth + "-" + todayDay)) {
            calculateAlertForToday(false, false);
        }
        setChartTotalHourText(chartDate);

    }

    /**
     * Fills the ruleset header of the summary layout from ruleSetInfo: heading, column colours by
     * country, day labels, hour limits, and reset and break rules. view, dateColumn and the
     * total-hour views must already be set.
     */
    private void setRules() {
        rule_heading = (TextView) view.findViewById(R.id.rule_heading);
        TextView hourRule = (TextView) view.findViewById(R.id.hour_rule);
        driving_onduty = (TextView) view.findViewById(R.id.driving_onduty);
        TextView reset = (TextView) view.findViewById(R.id.reset);
        TextView offDutyRule = (TextView) view.findViewById(R.id.offduty_rule);
        TextView statusRules = (TextView) view.findViewById(R.id.status_rules);
        TextView break_rule = (TextView) view.findViewById(R.id.break_rule);
        String ruleNameSetting = getSetting("rulename", "");

        try {
            String[] an;

            // Only the part of the rule name before the first "-" is shown, trimmed.
            an = ruleNameSetting.split("-");
            if (an != null && an.length > 0) {
                rule_heading.setText(an[0].trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            rule_heading.setText(ruleNameSetting);
        }

        if (this.ruleSetInfo.isCanadianRuleset()) {
            dateColumn.setBackgroundResource(R.drawable.bg_topheadblue);
            totalHourWorked.setBackgroundResource(R.drawable.bg_bluecolum02);
            totalHourLast6.setBackgroundResource(R.drawable.bg_bluecolum02);
            totalHourLast7.setBackgroundResource(R.drawable.bg_bluecolum02);
            totalEligibleHours.setBackgroundResource(R.drawable.bg_bluecolum02);

        } else if (this.ruleSetInfo.isMexicanRuleset()) {
            dateColumn.setBackgroundResource(R.drawable.bg_topheadgreen);
            totalHourWorked.setBackgroundResource(R.drawable.bg_greencolmn02);
            totalHourLast6.setBackgroundResource(R.drawable.bg_greencolmn02);
            totalHourLast7.setBackgroundResource(R.drawable.bg_greencolmn02);
            totalEligibleHours.setBackgroundResource(R.drawable.bg_greencolmn02);
        } else {
            dateColumn.setBackgroundResource(R.drawable.bg_tbl_head_orange);
            totalHourWorked.setBackgroundResource(R.drawable.bg_tbl_head_red);
            totalHourLast6.setBackgroundResource(R.drawable.bg_tbl_head_red);
            totalHourLast7.setBackgroundResource(R.drawable.bg_tbl_head_red);
            totalEligibleHours.setBackgroundResource(R.drawable.bg_tbl_head_red);
        }

        // The two columns cover the ruleset's first day count and one more, so they read 6 and 7
        // when getDayRule1 gives 6.
        totalHourLast6.setText(
                "Total Hours Last " + this.ruleSetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " days");
        totalHourLast7.setText("Total Hours Last " +
                (this.ruleSetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " days");

        driving_rule = Integer.toString((int) this.ruleSetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO));
        on_duty_rule = Integer.toString((int) this.ruleSetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
        off_duty_rule = Integer.toString((int) this.ruleSetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO));
        off_duty_rule_24hr = Integer.toString((int) this.ruleSetInfo.getOffDutyRule24Hours());

        ArrayList daily_break_rule = this.ruleSetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO);
        ArrayList daily_break_rule_alberta = this.ruleSetInfo.getAlbertaWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO);
        if (daily_break_rule != null && daily_break_rule.size() > 0) {
            // Break rules are joined with "/" and ".0" is removed, so [8.0, 0.5] shows as 8/0.5.
            // The Alberta list is used only when the general one is empty; with both empty,
            // work_rule keeps its earlier value.
            work_rule = TextUtils.join("/", daily_break_rule).replace(".0", "");
        } else if (daily_break_rule_alberta != null && daily_break_rule_alberta.size() > 0) {
            work_rule = TextUtils.join("/", daily_break_rule_alberta).replace(".0", "");
        }
        main_reset = Integer.toString((int) this.ruleSetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO));
        hourRule.setText(
                this.ruleSetInfo.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO) + 1 + " D / " + (int) this.ruleSetInfo.getHourRule1(RulesetInfo.DRIVING_OPTION.SOLO) + " H");
        driving_onduty.setText(driving_rule + " H /" + on_duty_rule + " H");
        reset.setText(main_reset + " H");

        // Canadian oil-field rulesets whose larger day rule is 23 show the reset as three parts
        // instead.
        if (23 == this.ruleSetInfo.getLargerDayRule(RulesetInfo.DRIVING_OPTION.SOLO) && this.ruleSetInfo.isCanadianOilFieldRuleset()) {
            reset.setText("3 D / " + this.ruleSetInfo.getNewOilFieldMainReset() + " H / " + (this.ruleSetInfo.getDayRule1(
                    RulesetInfo.DRIVING_OPTION.SOLO) + 1) + " D");
        }
        // A non-zero 24-hour off-duty rule is shown next to the main one, and the caption switches
        // to the plural form.
        if (!off_duty_rule_24hr.equals("0")) {
            offDutyRule.setText(off_duty_rule + " H/" + off_duty_rule_24hr + " H in 24");
            statusRules.setText("Off Duty Rule/Rules:");
        } else {
            offDutyRule.setText(off_duty_rule + " H");
            statusRules.setText("Off Duty Rule:");
        }
        if (work_rule == null || work_rule.equals("")) {
        } else {
            break_rule.setText(work_rule + " H");
        }
    }

    /**
     * Builds a new DriverLog record for the given status and hands it to the host's field editor.
     * It returns without a record when ELD is on, the vehicle is moving and
     * disAllowStatusChangeOnELD agrees. The certify prompt does not stop creation: the record is
     * built while the dialog is showing.
     */
    public void createDriverLog(String statusValue) {
        Cursor cursor = null;
        BlackBoxValues values = BlackBoxValues.INSTANCE;

        if (getSetting("ELD", "").equals("true") && values.vehicleSpeed > 0.00
                && disAllowStatusChangeOnELD("DriverLog")) {

            return;
        } else {

            if (appUtil.isELDSubscription() || appUtil.isAOBRDSubscription()) {
                boolean showAlert = promptToCertifyRecord(driverTimeZone);
                if (showAlert == true) {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                    builder.setTitle("Certify Duty Status").setMessage("Records show that you have not yet certified your previous Record of Duty Status.");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Certify", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            tap.getReports(view);
                        }
                    });
                    builder.setCloseOnTouchOutside(false);
                    builder.create().show();
                }
            }

            SimpleDateFormat ftd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat ft1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date da = new Date();
            String setting = getSetting("rulename", "");
            // Units follow the rule name: Canada or Mexico switch to km and litres, and the
            // telemetry button uses the values set here.
            if (setting
                    .contains("Canada") || setting.contains("Mexico")) {
                odometerUnit = "Km";
                fuelUnit = "Units Liter";
                milageUnit = "Km/h";
            } else {
                odometerUnit = "Mi";
                fuelUnit = "Units Gal";
                milageUnit = "Mi/h";
            }

            double vv_Odometer = values.odometer;

            Date d = null;
            String logUTCgmtTIme = "";

            try {
                // chart date with the current time of day
                d = combineDateTime(ft.parse(chartDate), ft1.parse(ft1.format(da)));

                // Both parts are parsed in the device zone and then written in GMT, so the record
                // is stamped on the shown day at the current time.
                ftd.setTimeZone(TimeZone.getTimeZone("GMT"));
                logUTCgmtTIme = ftd.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            DecimalFormat numberFormat = new DecimalFormat("#.##");
            ArrayList<Field> fieldsTypDriverlog = new ArrayList<Field>();
            ArrayList<Field> fieldsExpenses = new ArrayList<Field>();
            ArrayList<String> photosList = new ArrayList<String>();
            String value = "";
            // Each DefaultFields row for DriverLog becomes one Field. Column 4 holds the field
            // kind and column 5 the default value, and columns 2, 3, 6, 8 and 7 go into Field in
            // that order.
            cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields"
                    + " WHERE Activities = 'DriverLog'", null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                if (cursor.getString(4).equals("Date and time")) {
                    value = logUTCgmtTIme;
                } else if (cursor.getString(4).equals("Location")) {

                    String currentLocation = getSetting("Location", "");
                    String latitude = getSetting("Latitude", "0.0");
                    String longititude = getSetting("Longitude", "0.0");
                    // Location is stored as [latitude,longitude,"name"] from the last saved
                    // settings, with 0.0 for coordinates that were never stored.
                    value = "["
                            + latitude
                            + ","
                            + longititude
                            + ",\""
                            + currentLocation
                            + "\"]";

                } else {// case for other field
                    value = cursor.getString(5);

                }

                // The status field gets statusValue. With ELD on, Odometer gets the black-box
                // reading rounded by #.##, so 12345.678 becomes 12345.68; every other field gets
                // the value worked out above.
                if (cursor.getString(2).equals("Type_Driver_Log")) {
                    fieldsTypDriverlog.add(new Field(
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            statusValue,
                            cursor.getString(6),
                            cursor.getString(8),
                            cursor.getString(7)));
                } else if (getSetting("ELD", "").equals("true") &&
                        cursor.getString(2).equals("Odometer")) {

                    fieldsTypDriverlog.add(new Field(
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            String.valueOf(numberFormat.format(vv_Odometer)),
                            cursor.getString(6),
                            cursor.getString(8),
                            cursor.getString(7)));

                } else {
                    fieldsTypDriverlog.add(new Field(
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            value,
                            cursor.getString(6),
                            cursor.getString(8),
                            cursor.getString(7)));
                }

                cursor.moveToNext();
            }
            cursor.close();

            Field _ps = new Field();
            _ps = fieldsTypDriverlog.get(0);
            fieldsTypDriverlog.set(0, _ps);
            _ps = new Field();
            _ps = fieldsTypDriverlog.get(2);
            fieldsTypDriverlog.set(2, _ps);

            // A Project Number text field is added only when the Project_Number table has rows.
            if (new CommonData(getActivity()).getNumberOfRecordsInTable("Project_Number") > 0) {
                fieldsTypDriverlog.add(new Field("Project Number", "STRING", "Text", "", "1", "0", "0"));
            }

            // A new UUID identifies the record, and "new" tells the host that this is a fresh
            // entry.
            String chartEntryId = UUID.randomUUID().toString();
            String grade = "";
            String receiptNumber = "";
            String photoID = "";
            String subFolderID = "";

            dutyClick.fieldBackClcik("DriverLog", chartEntryId, fieldsTypDriverlog, fieldsExpenses, photosList, grade, receiptNumber, photoID,
                    subFolderID, "", "", "", "", "new");

        }
    }

    /**
     * Takes the date part from date and the time of day from time, both read in the device zone.
     */
    private Date combineDateTime(Date date, Date time) {
        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(date);
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime(time);

        calendarA.set(Calendar.HOUR_OF_DAY, calendarB.get(Calendar.HOUR_OF_DAY));
        calendarA.set(Calendar.MINUTE, calendarB.get(Calendar.MINUTE));
        calendarA.set(Calendar.SECOND, calendarB.get(Calendar.SECOND));
        calendarA.set(Calendar.MILLISECOND, calendarB.get(Calendar.MILLISECOND));

        return calendarA.getTime();
    }

    /**
     * Uses the stored activity, taking getActivity when none is stored yet.
     */
    private final void showProgress(final String message) {
        if (activity == null && getActivity() != null) {
            activity = getActivity();
        }

        MWProgressHUD.showProgressHUD(activity, message);
    }

    /**
     * Asks the host to show the gauge dialog for the DriverLog screen.
     */
    private void openGaugeDialog() {
        try {
            final Bundle args = new Bundle();
            args.putString("activity", "DriverLog");
            triggerListener.showGaugeDialog(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a manual telemetry record from the current black-box values and shows the
     * confirmation dialog for its id.
     */
    private void createTelemetryAndShowAlert() {
        BlackBoxValues values = BlackBoxValues.INSTANCE;
        Logger logger = LoggerFactory.getLogger("BB_LOGS");        
        final String recordId =
                appUtil.createTelemetryRecord(context, "Telemetry", "Manually Created", values.blackBoxDate, milageUnit, fuelUnit, values.isPassiveData, values.odometer, values.vehicleSpeed, values.totalFuelUsed, values.totalIdleFuelUsed, values.totalEngineHours, values.engineHours, values.tripEngineHours, values.fuelLevel, values.totalIdleHours, values.isPtoStatus, values.isSeatBelt, "Driver", "", values.eldManufacture, logger);
        showAlert(recordId);
    }

    /**
     * Creates a manual IFTA border-crossing record, logging its start and end to the IFTA_LOGS
     * logger; any failure is only printed.
     */
    private void createIFTABorderCrossingRecord() {

        try {
            ToastUtil.ToastShort(getActivity(),"Manually Creating IFTA Border Crossing Record");

            Logger logger = LoggerFactory.getLogger("IFTA_LOGS");

            logger.info("=========== Manual IFTA Border Crossing Record ===========");

            new ApplicationUtil(getActivity()).createAutoIFTABorderCrossingRecord(getActivity(), logger, false);

            logger.info("====================================================");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * On "DashboardRefresh", closes the HUD and re-enables the chart refresh button; the summary
     * layout has no such button, hence the null check.
     */
    public class IntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Button btn = (Button) view.findViewById(R.id.refreshbtn);
            MWProgressHUD.dismiss();

            if (btn != null)
                btn.setEnabled(true);
        }
    }

    /**
     * On "fragmentupdater", only tablets re-evaluate the ELD button.
     */
    public class RefreshELDReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isTablet) {
                try {
                    setEldStatus();
                } catch (Exception keysE) {
                    keysE.printStackTrace();

                }
            }
        }
    }

}
