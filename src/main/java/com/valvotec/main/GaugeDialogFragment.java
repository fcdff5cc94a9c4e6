/*
 * Shows the driver's remaining driving, break or on-duty, shift reset and cycle reset times as
 * four quarter-circle pie charts or as text rows, next to live vehicle readings from the shared
 * BlackBoxValues. A Timer started in onCreateView calls refreshGaugeVeiw at a fixed rate. Each
 * call runs CalculateValuesAndDrawGauge, which resets the charts, computes the shared duration,
 * value, title and color fields off the UI thread, then draws them. Two receivers, live from
 * onStart to onStop, update speed and odometer between runs. When under two minutes remain,
 * countToZero hands a row to a per-second Handler countdown that onStop saves and onStart resumes.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvatix.util.LogUtil;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.valvotec.util.Alert;
import com.valvotec.util.AlertCalculation;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.DriverStatus;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.SettingsValues;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.ToastUtil;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The lifecycle order matters: onAttach stores the activity, and onCreate builds context, appUtil,
 * dbAdapter and both receivers before onCreateView and onStart use them. Every view helper also
 * needs the view that onCreateView inflates.
 */
public class GaugeDialogFragment extends DialogFragment {
	/**
	 * Root of the inflated layout. All text and chart helpers look up widgets through it, so none
	 * of them may run before onCreateView.
	 */
	View                    view                     = null;

	private ApplicationUtil appUtil;
	Context                 context;
	IDDLDbAdapter           dbAdapter;
	/**
	 * Shared singleton holding the latest device readings; it is read on each refresh and each
	 * broadcast, and nothing in this class writes to it.
	 */
	BlackBoxValues          blackBoxValues;
	Common                  common;
	/**
	 * Loaded in onCreateView from the stored rule name and rule file, and stays null if that
	 * lookup throws. Every hours calculation reads its limits from here, in hours.
	 */
	private RulesetInfo     ruleSetInfo;
	Activity                activity;
	/**
	 * Created once per view in onCreateView, then cancelled and cleared in onDestroyView, so a
	 * recreated view starts a new timer instead of adding a second one.
	 */
	Timer                   timerForCountdown;
	Button                  eldBtn;
	Button                  alertsBtn;
	Button                  inMotionBtn;
	/**
	 * Four 90-degree quadrants: mChart shows driving, mChart2 break or on-duty, mChart3 cycle
	 * reset and mChart4 shift reset, matching the setData calls in onPostExecute.
	 */
	private          PieChart mChart;
	private          PieChart mChart2;
	private          PieChart mChart3;
	private          PieChart mChart4;
	/**
	 * Full rings drawn behind the quadrants; onPostExecute recolors each of the inner ring's four
	 * segments to match its quadrant.
	 */
	private          PieChart mChartOuter;
	private          PieChart mChartInner;
	protected        Typeface mTfRegular;
	protected        Typeface mTfLight;
	/**
	 * Hex strings that rgb() turns into colors; the progress and label color fields below each
	 * hold one of these.
	 */
	private          String   COLOR_RED            = "#FB1D04";
	private          String   COLOR_BLACK          = "#000000";
	private          String   COLOR_WHITE          = "#FFFFFF";
	private          String   COLOR_ORANGE         = "#FFA500";
	private          String   COLOR_GREEN          = "#00FF00";
	/**
	 * Break-row state written by calculateValuesForGauge and read by the drawing and text methods.
	 * Duration is the filled share of the quadrant out of 100, negative once the time is used up.
	 * Value is the hh:mm or seconds text. Quadrant color replaces the whole slice when duration is
	 * negative.
	 */
	private          String   breakProgressColor   = COLOR_GREEN;
	private          double   breakRuleDuration    = 0.0;
	private          String   breakRuleValue       = "";
	private          String   breakRuleTitle       = "";
	private          String   breakRuleQuadrantColor = "";
	private          String   breakRuleLabelTextColor = "";

	/**
	 * Same roles as the break fields, for remaining driving time.
	 */
	private String drivingProgressColor   = COLOR_GREEN;
	private double drivingDuration        = 0.0;
	private String drivingValue           = "";
	private String drivingTitle           = "";
	private String drivingQuadrantColor   = "";
	private String drivingLabelTextColor = "";

	/**
	 * Shift reset row. It has no quadrant or label color because its remaining time is floored at
	 * 0, so its duration is never negative.
	 */
	private String shiftProgressColor   = COLOR_GREEN;
	private double shiftResetDuration   = 0.0;
	private String shiftResetValue      = "";
	private String shiftResetTitle      = "";

	/**
	 * Cycle reset row, kept non-negative in the same way as the shift row.
	 */
	private String cycleProgressColor = COLOR_GREEN;
	private double cycleResetDuration = 0.0;
	private String cycleResetValue    = "";
	private String cycleResetTitle    = "";

	/**
	 * Created in onCreate and registered in onStart. The fragmentupdater broadcast carries device
	 * readings, and gaugeviewupdater carries GPS speed.
	 */
	RefreshELDReceiver refreshELDRcv = null;
	MotionSpeedReceiver motionSpeedReceiver = null;

	String rule_file         = "";
	/**
	 * Zone id used for every Joda DateTime here and for the day offset in the log query.
	 */
	String driverTimeZone    = "";
	/**
	 * In seconds, read on each refresh from today's summary entry. It caps the remaining driving
	 * and on-duty times, and a value of 0 or less forces the shift reset to 0.
	 */
	double eligibleTomorrow  = 0;
	/**
	 * Seconds of driving and of on-duty time since the last reset, read from today's summary
	 * entry. Both keep their last value when there is no entry for today.
	 */
	double totalDrivingForDaySinceReset = 0.0;
	double totalOnDutyForDaySinceReset  = 0.0;

	/**
	 * True only when setting_ShowGauge equals "0". It picks the pie charts over the text layout,
	 * and calculateValuesForGauge fills different titles and colors for each mode.
	 */
	boolean showGauge        = false;
	String speedUnit         = "";
	String odometerUnit      = "";
	String uuid              = "";
	/**
	 * Trip distance, computed as odometer minus odometerCommand_O. It keeps its last value
	 * whenever odometerCommand_O is not positive.
	 */
	double tripOdometer      = 0.0;
	double odometer          = 0.0;
	double speed             = 0.0;

	/**
	 * End of the most recent off-duty reset, set in doInBackground. A null value sends the break
	 * row to its "None" case.
	 */
	private DateTime lastResetEndDate = null;

	/**
	 * Both handlers are created with the fragment, so their posts run on the looper of the thread
	 * that constructed it, even when startTimer is reached from doInBackground.
	 */
	Handler  drivingHandler = new Handler();
	Handler  breakHandler = new Handler();
	Runnable drivingRunnable;
	Runnable breakRunnable;
	/**
	 * Per-second counters for the final minute: 60 means idle and 1 to 59 means an active
	 * countdown. onStop saves only values under 60, and countToZero shows only values from 1 to
	 * 59.
	 */
	int      drivingSeconds = 60;
	int      breakSeconds = 60;
	/**
	 * Whole minutes and leftover seconds set by startTimer. sec drives the "00:01" phase that runs
	 * before the per-second count.
	 */
	int      min = 0;
	int      sec = 0;
    /**
     * Set when a countdown reaches zero, so countToZero pins that row's text to 00:00. Cleared
     * once two or more minutes remain.
     */
    private boolean isBreakTimeFinished    = false;
    private boolean isDrivingTimeFinished  = false;
    /**
     * True until the first refresh finishes, so the progress HUD shows only during the first
     * calculation.
     */
    private boolean showProgress           = true;

	/**
	 * Registers both receivers, forces a full-screen portrait dialog on phones, and resumes any
	 * countdown that onStop saved after subtracting the seconds the dialog was away.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ","called");
		// Incremented here and decremented in onStop, so the two calls must stay paired.
		GlobalData.appvisibility++;
		getActivity().registerReceiver(refreshELDRcv, new IntentFilter("fragmentupdater"));
		getActivity().registerReceiver(motionSpeedReceiver, new IntentFilter("gaugeviewupdater"));

		boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);
		Dialog  dialog   = getDialog();

		if (dialog != null && !isTablet) {
			// Phones only: the window is stretched to fill the screen and portrait is locked.
			// onStop sets the orientation back to sensor.
			Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Seconds since the epoch. savedSystemTime is stored in milliseconds and divided by 1000
		// below so the two match.
		long  systemTimeInSec = System.currentTimeMillis() / 1000;

		// An empty key means no driving countdown was interrupted, so nothing resumes.
		if (TextUtils.isEmpty(appUtil.getSetting(context, "DrivingTimeSecondsCountdown", ""))) {
		} else {
			drivingSeconds = Integer.parseInt(appUtil.getSetting(context, "DrivingTimeSecondsCountdown", ""));
			if (TextUtils.isEmpty(appUtil.getSetting(context, "savedSystemTime", ""))) {
			} else {
				double   prevSystemTime = Double.parseDouble(appUtil.getSetting(context, "savedSystemTime", "")) / 1000;
				// Subtracts the time spent away. Example: 45 seconds were saved and 20 seconds
				// passed, so the count resumes at 25. After 70 seconds it would be -25, and only
				// the saved keys are cleared.
				drivingSeconds = drivingSeconds - (int) (systemTimeInSec - prevSystemTime);
				if (drivingSeconds > 0) {
					// Ticks once a second, updating the value and the title row, and reposts
					// itself until zero. At zero it clears the saved keys, returns the counter to
					// the idle 60, marks driving finished and triggers a full refresh.
					drivingRunnable = new Runnable() {
						public void run() {
							if(drivingSeconds > 0) {
                                drivingSeconds--;

                                drivingValue = drivingSeconds + "";
                                ((TextView) view.findViewById(R.id.drivingValTxt)).setText(drivingValue);

                                ((TextView) view.findViewById(R.id.drivingTitleValTxt)).setText(
                                        String.format("%s   - %s", Html.fromHtml("<font color='" + drivingLabelTextColor + "'>" + drivingValue + "</font>"), drivingTitle));
                                drivingHandler.postDelayed(this, 1000);
							} else {
								clearTimerCache();
								drivingSeconds = 60; isDrivingTimeFinished  = true;
								drivingValue = "00:00";
								refreshGaugeVeiw();
							}
						}
					};
					// The first tick comes one second later, matching the cadence of the later
					// ticks.
					drivingHandler.postDelayed(drivingRunnable, 1000);
				} else {
					clearTimerCache();
				}
			}
		}
		if (TextUtils.isEmpty(appUtil.getSetting(context, "BreakRuleTimeSecondsCountdown", ""))) {
		} else {
			// Same resume logic for the break countdown, using the same single saved timestamp.
			breakSeconds = Integer.parseInt(appUtil.getSetting(context, "BreakRuleTimeSecondsCountdown", ""));
			if (TextUtils.isEmpty(appUtil.getSetting(context, "savedSystemTime", ""))) {
			} else {
				double   prevSystemTime = Double.parseDouble(appUtil.getSetting(context, "savedSystemTime", "")) / 1000;
				breakSeconds = breakSeconds - (int) (systemTimeInSec - prevSystemTime);
				if (breakSeconds > 0) {
					breakRunnable = new Runnable() {
						public void run() {
							if(breakSeconds > 0){
								breakSeconds--;
                                breakRuleValue = breakSeconds + "";
                                ((TextView) view.findViewById(R.id.nextBreakValTxt)).setText(breakRuleValue);

                                ((TextView) view.findViewById(R.id.breakRuleTitleValTxt)).setText(
                                        String.format("%s   - %s", Html.fromHtml("<font color='" + breakRuleLabelTextColor + "'>" + breakRuleValue + "</font>"), breakRuleTitle));


                                breakHandler.postDelayed(this, 1000);
							}else{
								clearTimerCache();
								breakSeconds = 60; isBreakTimeFinished = true;
								breakRuleValue = "00:00";
								refreshGaugeVeiw();
							}
						}
					};
					breakHandler.postDelayed(breakRunnable, 1000);
				} else {
					clearTimerCache();
				}
			}
		}
	}

	/**
	 * Stops both countdowns, saves their state for onStart, dismisses the HUD and unregisters the
	 * receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop","called");
		GlobalData.appvisibility--;
		// A null token removes every pending callback and message, so no tick runs against the
		// view after the fragment stops.
		drivingHandler.removeCallbacksAndMessages(null);
		breakHandler.removeCallbacksAndMessages(null);

		// When both counters are idle there is no countdown to resume, so the saved keys are
		// cleared instead of written.
		if (drivingSeconds >= 60 && breakSeconds >= 60) {
			clearTimerCache();
		} else {
			// One timestamp in milliseconds serves both counters; onStart subtracts the elapsed
			// seconds from each.
			appUtil.setSetting(context, "savedSystemTime", System.currentTimeMillis() + "");
			if (drivingSeconds < 60) {
				appUtil.setSetting(context, "DrivingTimeSecondsCountdown", drivingSeconds + "");
			}
			if (breakSeconds < 60) {
				appUtil.setSetting(context, "BreakRuleTimeSecondsCountdown", breakSeconds + "");
			}
		}
		MWProgressHUD.dismiss();


		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; catching it lets onStop finish.
		try {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			getActivity().unregisterReceiver(refreshELDRcv);
			getActivity().unregisterReceiver(motionSpeedReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a fresh fragment with no arguments. It is an instance method, so a caller already
	 * needs an instance.
	 */
	public GaugeDialogFragment newInstace(){
		return new GaugeDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		// The application context is not tied to the hosting activity, and settings, database and
		// broadcasts all go through it.
		context = getActivity().getApplicationContext();
		dbAdapter = IDDLDbAdapter.getInstance(context);
		refreshELDRcv = new RefreshELDReceiver();
		motionSpeedReceiver = new MotionSpeedReceiver();
		blackBoxValues = BlackBoxValues.INSTANCE;
		appUtil = new ApplicationUtil(context);
		common = new Common();
	}

	/**
	 * Inflates the layout, fills in the vehicle readings once, chooses the gauge or text layout,
	 * starts the refresh timer and wires the five buttons.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gauge_layout, container, false);
        // A transparent window background means only the layout's own drawing shows.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The screen stays on while this dialog's window is shown.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        eldBtn               = view.findViewById(R.id.button_ELD);
        alertsBtn            = view.findViewById(R.id.button_Alerts);
        inMotionBtn          = view.findViewById(R.id.button_InMotion);
        TextView speedValTxt      = view.findViewById(R.id.speedValTextView);
		TextView odoClockTxt      = view.findViewById(R.id.odometerValTextView);
        TextView tripodoVal       = view.findViewById(R.id.tripOdoValTextView);
        TextView tripEngnTxt      = view.findViewById(R.id.tripEngineHoursText);
        TextView tripEngnVal      = view.findViewById(R.id.tripEngineHoursValTextView);
        TextView vehicleState     = view.findViewById(R.id.ignitionStateText);
        ImageView wifi_image      = view.findViewById(R.id.internetIndicator);
		// The label follows the subscription, and the fragmentupdater receiver sets it again on
		// every broadcast.
		if(appUtil.isAOBRDSubscription()){
            eldBtn.setText("AOBRD");
        } else
        {
            eldBtn.setText("ELD");
        }

        if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
			// Engine hours show only when ELD is "true". Trip hours show when positive, and also
			// (as 0.00) when all three sources are zero; otherwise total hours show, falling back
			// to engineHours when totalEngineHours is zero. Example: trip 0, total 0, engine
			// 1234.5 gives "Total Engine Hours :" and "1234.50 H".
			if(blackBoxValues.tripEngineHours > 0){
                String tripEngineData = String.format("%.2f", blackBoxValues.tripEngineHours);
                tripEngnVal.setText(tripEngineData+" H");
                tripEngnTxt.setText("Trip Engine Hours :");
            } else if(blackBoxValues.totalEngineHours == 0 && blackBoxValues.engineHours == 0){
                String tripEngineData = String.format("%.2f", blackBoxValues.tripEngineHours);
                tripEngnVal.setText(tripEngineData+" H");
                tripEngnTxt.setText("Trip Engine Hours :");
            }else{
                tripEngnTxt.setText("Total Engine Hours :");
                double EngineHrVal = 0.0;
                if(blackBoxValues.totalEngineHours == 0){
                    EngineHrVal = blackBoxValues.engineHours;
                }else{
                    EngineHrVal = blackBoxValues.totalEngineHours;
                }

                String engineHrsData = String.format("%.2f", EngineHrVal);
                tripEngnVal.setText(engineHrsData+" H");
            }
        }

		//Check Internet Connectivity and set Icon according to result
		if (ConnectionUtil.isConnectedToNetwork(context)) {
			// A connected network still gets a real API round trip, which sets the icon
			// asynchronously; with no network the icon turns red at once.
			checkInternetConnection();
		} else {
			wifi_image.setBackgroundResource(R.drawable.network_red_image);
		}
		// Gauge mode is chosen only when the setting equals "0"; any other value, including the
		// "false" default, shows the text layout.
		showGauge = appUtil.getSetting(context, "setting_ShowGauge", "false").equals("0");
		rule_file = appUtil.getSetting(context, "rule", "");
		// An empty rule setting is replaced with us_standard and stored, so this and later reads
		// find a rule file.
		if(rule_file.equals("")) {appUtil.setSetting(context, "rule", "us_standard");rule_file = appUtil.getSetting(context, "rule", "");}
		try {
			String rule_shortname = appUtil.getSetting(context, "rulename", "");
			ruleSetInfo = RulesetInfo.getInstance(rule_shortname, rule_file, context);
            // Kilometres for rule names containing Canada or Mexico, miles otherwise. The ELD
            // button handler applies the same test.
            if (rule_shortname.contains("Canada") || rule_shortname.contains("Mexico")) {
                speedUnit = "Km/h"; odometerUnit = "Km";
            } else {
                speedUnit = "Mi/h";odometerUnit = "Mi";
            }
        } catch (Exception e) {e.printStackTrace();}

			// With passive data, the readings keep their layout defaults here.
			if (!blackBoxValues.isPassiveData) {

				// Trip distance counts from odometerCommand_O only when that value is positive;
				// otherwise the previous value stays. Example: odometer 1050.3 and command 1000
				// give 50.3, and a negative difference shows as 0.0.
				if(blackBoxValues.odometerCommand_O > 0 ){ tripOdometer = ( blackBoxValues.odometer - blackBoxValues.odometerCommand_O);}
				tripodoVal.setText(String.format("%.1f", (tripOdometer > 0 ? tripOdometer : 0)) + " " + odometerUnit);
				if (blackBoxValues.isConnected) {vehicleState.setText(blackBoxValues.isIgnitionOff ? "Ignition Off" : "Ignition On");}else{vehicleState.setText("");}
				odometer = blackBoxValues.odometer;
				speed = blackBoxValues.vehicleSpeed;
				speedValTxt.setText(String.format("%.2f", (speed > 0 ? speed : 0)) + " " + speedUnit);

					// For that box type, while five or fewer binary frames have arrived and the
					// odometer is not positive, a pending message is shown instead of 0.00.
					if (blackBoxValues.boxType.equals("ULBotech") && blackBoxValues.binFrameMsgCounter <= 5
							&& odometer <= 0) {
						odoClockTxt.setText("Vehicle odometer pending");
					} else {
						odoClockTxt.setText(String.format("%.2f", (odometer > 0 ? odometer : 0)) + " " + odometerUnit);
					}
				LogUtil.i( "    Odometer Value on Gauge View = " + odoClockTxt.getText());
			}

		// Spaces in the stored zone become underscores before the lookup, and GMT is the default.
		driverTimeZone = appUtil.getTimeZoneId(appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_"));
		mTfRegular = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
		mTfLight = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");
		mChart = view.findViewById(R.id.chart1);
		mChart2 = view.findViewById(R.id.chart2);
		mChart3 = view.findViewById(R.id.chart3);
		mChart4 = view.findViewById(R.id.chart4);
		mChartOuter = view.findViewById(R.id.chartOuter);
		mChartInner = view.findViewById(R.id.chartInner);

        if (showGauge) {
            view.findViewById(R.id.pieChartParentView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.textViewLayout).setVisibility(View.GONE);
        }else {
            view.findViewById(R.id.pieChartParentView).setVisibility(View.GONE);
            view.findViewById(R.id.textViewLayout).setVisibility(View.VISIBLE);
        }

        if (appUtil.getSetting(context, "ELD","false").equals("true")) {

            eldBtn.setBackgroundResource(R.drawable.black_border_green_background);
        }

		// The interval comes from the third entry of list_time_val, in seconds. The task starts
		// with delay 0, so the first refresh runs at once and then repeats at a fixed rate.
		SettingsValues settingsValues = new SettingsValues();
		int updateInterval = Integer.parseInt(settingsValues.list_time_val[2]);
		// The null check keeps a single timer per view.
		if(timerForCountdown == null){
			timerForCountdown = new Timer();
			timerForCountdown.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// The timer runs on its own thread, but refreshGaugeVeiw touches views and
					// starts an AsyncTask, and both need the UI thread.
					activity.runOnUiThread(GaugeDialogFragment.this::refreshGaugeVeiw);
				}
			}, 0, updateInterval * 1000);
		}

		// Closing also asks the dashboard chart to redraw, but only when DashBoardView is "true";
		// RedrawChart is stored before the broadcast is sent.
		view.findViewById(R.id.imageView_close).setOnClickListener(v -> {
            getDialog().dismiss();
            if(SharedPrefUtil.getSetting(context, "DashBoardView", "").equals("true")) {
                SharedPrefUtil.setSetting(context, "RedrawChart", "popback");
                Intent intent = new Intent("chartReceiver");
                intent.putExtra("ReloadChart", "reloadchart");
                context.sendBroadcast(intent);//sending intent
            }
        });

		// A manual border crossing record is created only under the IFTA subscription. Any
		// exception is swallowed after its stack trace is printed.
		view.findViewById(R.id.button_IFTA).setOnClickListener(view -> {
            try {
                if(appUtil.getSetting(context, "Subscriptionname", "").equals("IFTA")){
                    ToastUtil.ToastShort(context, "Manually Creating IFTA Border Crossing Record");
                    Logger logger = LoggerFactory.getLogger("IFTA_LOGS");
                    logger.info( "=========== Manual IFTA Border Crossing Record ===========");
                    appUtil.createAutoIFTABorderCrossingRecord(context, logger, false);
                    logger.info( "====================================================");
                } else{
                    ToastUtil.ToastShort(context, "Required IFTA Subscription.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		});

		// Without ELD, only an information dialog appears. With ELD, a telemetry record is built
		// from the current readings and the result dialog is shown.
		eldBtn.setOnClickListener(v -> {
            String titleText ;
            if(appUtil.isAOBRDSubscription()) {
                titleText = "AOBRD";
            } else
            {
                titleText = "ELD";
            }
            if (appUtil.getSetting(context, "ELD","false").equals("false")) {
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
				builder.setTitle(titleText).setMessage("Vehicle is not running as an "+titleText+".");

				builder.setPositiveButton("Ok", (dialog, id) -> dialog.cancel());
				builder.create().show();
			} else {
				// Snapshot of the shared readings at the moment of the tap, passed in this order
				// to createTelemetryRecord.
				double engineValue      = blackBoxValues.engineHours;
				double odometerVal      = blackBoxValues.odometer;
				double speed            = blackBoxValues.vehicleSpeed;
				double fuelUsed         = blackBoxValues.totalFuelUsed;
				double totalEngineHours = blackBoxValues.totalEngineHours;
				double fuelLevel        = blackBoxValues.fuelLevel;
				double engineRpm        = blackBoxValues.engineHours;
				double idleFuel         = blackBoxValues.totalIdleFuelUsed;
				double idleHrs          = blackBoxValues.totalIdleHours;
				boolean ptoStatus       = blackBoxValues.isPtoStatus;
				boolean seatBeltStatus  = blackBoxValues.isSeatBelt;
				String rule_shortname   = appUtil.getSetting(context, "rulename", "");
                String speedUnit = "";
                String unitValue = "";
                // UTC timestamp with milliseconds and a literal Z, formatted in the US locale so
                // the digits are ASCII.
                SimpleDateFormat gmtFormat   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                Calendar gmt = Calendar.getInstance();
                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                String currentTime = gmtFormat.format(gmt.getTime());
                // The local speedUnit hides the field, but odometerUnit here writes the field that
                // later odometer texts use. Fuel units follow the same Canada or Mexico test.
                if (rule_shortname.contains("Canada") || rule_shortname.contains("Mexico")) {
					speedUnit = "Km/h"; odometerUnit = "Km"; unitValue ="Units Liter";
				} else {
					speedUnit = "Mi/h";odometerUnit = "Mi";unitValue = "Units Gal";
				}

                Logger logger = LoggerFactory.getLogger("BB_LOGS");
                String BoxModelNo =  blackBoxValues.eldManufacture;
                String telemetryRecordId = appUtil.createTelemetryRecord(context,
                        "Telemetry", "Manually Created", currentTime,
                        speedUnit, unitValue, false, odometerVal, speed,
                        fuelUsed, idleFuel, totalEngineHours, engineValue,
                        engineRpm, fuelLevel, idleHrs, ptoStatus, seatBeltStatus, "Driver", "", BoxModelNo, logger
                );
                showAlert(telemetryRecordId);
            }
		});

		// Reads the stored summary alerts. A missing or empty list shows a dialog; otherwise the
		// alerts go to AlertFragmentTablet as parcelables under "ALERTS".
		alertsBtn.setOnClickListener(v -> {
            ArrayList<Alert> alerts = new ArrayList<>();
            ArrayList<Alert> summary = (ArrayList<Alert>) SharedPrefUtil.readObject(context, "SummaryAlerts");
            if(summary==null || summary.size()==0){
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                builder.setTitle("Alerts").setMessage("No Alerts Found.");
                builder.setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss());
                builder.create().show();
            }else {
                alerts = summary;
                try {
                    AlertFragmentTablet dialog = new AlertFragmentTablet().newInstace();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("ALERTS", alerts);
                    dialog.setArguments(bundle);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

		inMotionBtn.setOnClickListener(v -> {
            // Informational only: the dialog shows when ELD is off and the last known speed, set
            // by either receiver, is above 0. Otherwise the tap does nothing.
            if (appUtil.getSetting(context, "ELD","false").equals("false") && speed > 0) {
                String titleText ;
                if(appUtil.isAOBRDSubscription()) {
                    titleText = "AOBRD";
                } else
                {
                    titleText = "ELD";
                }
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
				builder.setTitle("In Motion").setMessage("Vehicle is in motion and is not running as an "+titleText+".");

				builder.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
				builder.create().show();
			}
		});



		return view;
	}

	/**
	 * Removes the HUD and the refresh timer together with the view.
	 */
	@Override
	public void onDestroyView() {
		MWProgressHUD.dismiss();

		Dialog dialog = getDialog();
		// For a retained instance, clearing the dismiss message stops the dialog being destroyed
		// from sending its dismiss message to the fragment.
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);
		// Cancelling here stops refreshes that would touch a destroyed view, and setting the field
		// to null lets onCreateView start a new timer.
		if (timerForCountdown != null) {
			timerForCountdown.cancel();
			timerForCountdown = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	/**
	 * Parses a hex color with or without '#' and keeps only the low 24 bits, so the result is
	 * always opaque. Example: "#FFA500" gives red 255, green 165, blue 0.
	 */
	public static int rgb(String hex) {
		int color = (int) Long.parseLong(hex.replace("#", ""), 16);
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = (color >> 0) & 0xFF;
		return Color.rgb(r, g, b);
	}

	/**
	 * Builds a quadrant from an unfilled slice of size invisible and a filled slice of size
	 * numberOfFillElement, which normally add up to 100 across the 90-degree arc. A fill of 0 or
	 * less adds no second slice, so the whole quadrant takes the unfilled color unless a caller
	 * recolors it. Example: 63 and 37 draw 63 parts white and 37 parts in the fill color.
	 */
	private void setData(int invisible, int numberOfFillElement, String colorUnFillPart, String fillPartColor, PieChart chart) {
		// Only the first two colors apply, since at most two entries are added.
		int[] colors = {rgb(colorUnFillPart), rgb(fillPartColor), rgb("#FFFFFF"), rgb("#FFFFFF")};
		ArrayList<PieEntry> yVals1 = new ArrayList<>();
		yVals1.add(new PieEntry(invisible, ""));
		if(numberOfFillElement>0) {
			// A fill of exactly 1 is widened to 2.
			if(numberOfFillElement==1) numberOfFillElement=2;
			yVals1.add(new PieEntry(numberOfFillElement, ""));
		}

		PieDataSet set1 = new PieDataSet(yVals1, "");
		set1.setColors(colors);
		set1.setValueLineWidth(0f);
		PieData data = new PieData(set1);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.WHITE);
		data.setValueTypeface(mTfLight);
		data.setDrawValues(false);
		chart.setData(data);
		chart.invalidate();

	}

	/**
	 * A single entry of 100 paints the whole outer ring in the first color.
	 */
	private void setDataBorderCircle() {
        int[] colors = {rgb("#000000"), rgb("#FFFFFF"), rgb("#e74c3c"), rgb("#3498db")};
		ArrayList<PieEntry> yVals1 = new ArrayList<>();
		yVals1.add(new PieEntry(100, ""));

		PieDataSet set1 = new PieDataSet(yVals1, "");
		set1.setColors(colors);
		PieData data = new PieData(set1);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.BLUE);
		data.setValueTypeface(mTfLight);
		data.setDrawValues(false);
		mChartOuter.setExtraOffsets(-1.2f, -2.0f, -1.2f, -1.2f);
		mChartOuter.setData(data);
		mChartOuter.invalidate();

	}

	/**
	 * Adds one equal entry per color, so the ring splits into that many equal segments in array
	 * order. onPostExecute recolors this data set in place and relies on the four entries that
	 * onPreExecute creates.
	 */
	private void setDataBorderCircleInner(int[] colors) {
		ArrayList<PieEntry> yVals1 = new ArrayList<>();
		for (int ignored : colors) {
			yVals1.add(new PieEntry(100, ""));
		}

		PieDataSet set1 = new PieDataSet(yVals1, "");
		set1.setColors(colors);
		PieData data = new PieData(set1);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.BLUE);
		data.setValueTypeface(mTfLight);
		data.setDrawValues(false);
		mChartInner.setData(data);
		mChartInner.invalidate();

	}

	private void renderSeparator() {
		view.findViewById(R.id.dividerViewHor).setVisibility(View.VISIBLE);
		view.findViewById(R.id.dividerViewVertical).setVisibility(View.VISIBLE);
		view.findViewById(R.id.odometerValuesLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the computed fields into the gauge labels and into the text layout; each title row
	 * reads "value   - title".
	 */
	private void setGaugeTextValues() {
		TextView drivingTxt = view.findViewById(R.id.drivingTxt);


        		drivingTxt.setVisibility(View.VISIBLE);
                drivingTxt.setTextColor(Color.BLUE);
        		TextView nextBreakTxt = view.findViewById(R.id.nextBreakTxt);
        		nextBreakTxt.setVisibility(View.VISIBLE);
        		nextBreakTxt.setTextColor(Color.BLUE);
        		nextBreakTxt.setText(breakRuleTitle);
        		TextView shiftResetTxt = view.findViewById(R.id.shiftResetTxt);
        		shiftResetTxt.setVisibility(View.VISIBLE);
        		shiftResetTxt.setTextColor(Color.BLUE);
        		shiftResetTxt.setText(shiftResetTitle);
        		TextView cycleResetTxt = view.findViewById(R.id.cycleResetTxt);
        		cycleResetTxt.setVisibility(View.VISIBLE);
        		cycleResetTxt.setTextColor(Color.BLUE);
        		cycleResetTxt.setText(cycleResetTitle);
        		TextView drivingValTxt = view.findViewById(R.id.drivingValTxt);
        		drivingValTxt.setVisibility(View.VISIBLE);
        		drivingValTxt.setText(drivingValue);
        		TextView nextBreakValTxt = view.findViewById(R.id.nextBreakValTxt);
        		nextBreakValTxt.setVisibility(View.VISIBLE);
        		nextBreakValTxt.setText(breakRuleValue);
        		TextView shiftResetValTxt = view.findViewById(R.id.shiftResetValTxt);
        		shiftResetValTxt.setVisibility(View.VISIBLE);
        		shiftResetValTxt.setText(shiftResetValue);
        		TextView cycleResetValTxt = view.findViewById(R.id.cycleResetValTxt);
        		cycleResetValTxt.setVisibility(View.VISIBLE);
        		cycleResetValTxt.setText(cycleResetValue);

				((TextView) view.findViewById(R.id.drivingTitleValTxt)).setText(
                        String.format("%s   - %s", Html.fromHtml("<font color='" + drivingLabelTextColor + "'>" + drivingValue + "</font>"), drivingTitle));


				((TextView) view.findViewById(R.id.breakRuleTitleValTxt)).setText(
                        String.format("%s   - %s", Html.fromHtml("<font color='" + breakRuleLabelTextColor + "'>" + breakRuleValue + "</font>"), breakRuleTitle));


				((TextView) view.findViewById(R.id.shiftResetTitleValTxt)).setText(
                        String.format("%s   - %s", shiftResetValue, shiftResetTitle));
				((TextView) view.findViewById(R.id.cycleResetTitleValTxt)).setText(
                        String.format("%s   - %s", cycleResetValue, cycleResetTitle));
	}

	private ArrayList<DriverStatus> getDriverLogsForDateRange(DateTime fromDate, DateTime toDate) {
		ArrayList<DriverStatus> driverLogs = new ArrayList<DriverStatus>();
		try {
			// Offset of the driver's zone at toDate, in milliseconds. When it is non-zero, Start
			// is wrapped in SQLite datetime modifiers from getHourMinFromOffset so the day test
			// uses the driver's local date.
			long   differenceInMillis = DateTimeZone.forID(driverTimeZone).getOffset(toDate);
			String tempStartTime      = "Start";
			if (differenceInMillis != 0) {
				String[] strings = common.getHourMinFromOffset(differenceInMillis);
				tempStartTime = "datetime(" + tempStartTime + ", '" + strings[0] + "', '" + strings[1] + "')";
			}

			// Deleted rows are skipped and rows come newest first, which the break and reset walks
			// below depend on.
			String query             = "SELECT Start, modified, Type_Driver_Log, Odometer, Remark, Location  FROM DriverLog WHERE deleted != 1 AND strftime('%Y-%m-%d',"
					+ tempStartTime + ") >= ? AND  strftime('%Y-%m-%d'," + tempStartTime + ") <= ? ORDER BY Start DESC";
			// The upper bound is the full ISO string of toDate. A yyyy-MM-dd date equal to its
			// date part sorts before it, so toDate's own day is included.
			String[] selectionArgs = {fromDate.toString("yyyy-MM-dd"), toDate.toString()};
			Cursor   cursor        = dbAdapter.rawQuery(query, selectionArgs);//select query
			// An empty result leaves the cursor after the last row, so the loop does not run.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DateTime startTime = new DateTime(cursor.getString(cursor.getColumnIndex("Start")), DateTimeZone.forID(driverTimeZone));
				DateTime modifiedTime = new DateTime(cursor.getString(cursor.getColumnIndex("modified")), DateTimeZone.forID(driverTimeZone));
				String type = cursor.getString(cursor.getColumnIndex("Type_Driver_Log"));
				String odometerValue = cursor.getString(cursor.getColumnIndex("Odometer"));
				String remark = cursor.getString(cursor.getColumnIndex("Remark"));
				String location = cursor.getString(cursor.getColumnIndex("Location"));
                // An odometer that does not parse becomes 0.0 and the row is still kept.
                double driverLogOdometer = 0.0;
                try {
					driverLogOdometer = Double.parseDouble(odometerValue);
				} catch (NumberFormatException e) {
				}
				DriverStatus driverStatus = new DriverStatus(type, startTime, driverLogOdometer, location, remark, modifiedTime);
				driverLogs.add(driverStatus);
				cursor.moveToNext();
			}
			cursor.close();


		} catch (Exception e) {
			// Any failure returns the rows read so far, which may be none.
			e.printStackTrace();
		}
		return driverLogs;

	}

	/**
	 * Resets all six charts to transparent, label-free, non-interactive defaults. The four
	 * quadrants get 90-degree arcs starting at 180, 270, 0 and 90, so together they form a full
	 * circle.
	 */
	private void renderBlankGauge() {
		mChartOuter.setBackgroundColor(Color.TRANSPARENT);
		mChartOuter.setHoleColor(Color.TRANSPARENT);
		mChartOuter.setTransparentCircleColor(Color.BLACK);
		mChartOuter.setTransparentCircleAlpha(110);

		mChartOuter.setHoleRadius(98f);
		mChartOuter.setTransparentCircleRadius(92f);
		mChartOuter.setDescription("");
		mChartOuter.setCenterText("");
		mChartOuter.setNoDataText("");
		mChartOuter.setMaxAngle(360f);
		mChartOuter.setRotationAngle(0);
		mChartOuter.setCenterTextOffset(0, 0);
		mChartOuter.setDrawCenterText(false);

		mChartInner.setBackgroundColor(Color.TRANSPARENT);
		mChartInner.setHoleColor(Color.TRANSPARENT);
		mChartInner.setTransparentCircleColor(Color.BLACK);
		mChartInner.setTransparentCircleAlpha(255);

		mChartInner.setHoleRadius(89f);
		mChartInner.setTransparentCircleRadius(90f);
		mChartInner.setDescription("");
		mChartInner.setCenterText("");
		mChartInner.setDrawCenterText(false);
		mChartInner.setNoDataText("");
		mChartInner.setMaxAngle(360f);
		mChartInner.setRotationAngle(0);
		mChartInner.setCenterTextOffset(0, 0);


		mChart.setBackgroundColor(Color.TRANSPARENT);
		mChart2.setBackgroundColor(Color.TRANSPARENT);
		mChart3.setBackgroundColor(Color.TRANSPARENT);
		mChart4.setBackgroundColor(Color.TRANSPARENT);


		mChart.setUsePercentValues(false);
		mChart.setDescription("");
		mChart.setCenterText("");
		mChart.setNoDataText("");
		mChart2.setUsePercentValues(false);
		mChart2.setDescription("");
		mChart2.setCenterText("");
		mChart2.setNoDataText("");
		mChart3.setUsePercentValues(false);
		mChart3.setDescription("");
		mChart3.setCenterText("");
		mChart3.setNoDataText("");
		mChart4.setUsePercentValues(false);
		mChart4.setDescription("");
		mChart4.setCenterText("");
		mChart4.setNoDataText("");

		mChart.setCenterTextTypeface(mTfLight);
		mChart.setCenterText("");
		mChart.setDrawHoleEnabled(true);
		mChart.setHoleColor(Color.TRANSPARENT);
		mChart2.setDrawHoleEnabled(true);
		mChart2.setHoleColor(Color.TRANSPARENT);
		mChart3.setDrawHoleEnabled(true);
		mChart3.setHoleColor(Color.TRANSPARENT);
		mChart4.setDrawHoleEnabled(true);
		mChart4.setHoleColor(Color.TRANSPARENT);

		mChart.setTransparentCircleColor(Color.BLACK);
		mChart.setTransparentCircleAlpha(110);
		mChart2.setTransparentCircleColor(Color.BLACK);
		mChart2.setTransparentCircleAlpha(110);
		mChart3.setTransparentCircleColor(Color.BLACK);
		mChart3.setTransparentCircleAlpha(110);
		mChart4.setTransparentCircleColor(Color.BLACK);
		mChart4.setTransparentCircleAlpha(110);

		mChart.setHoleRadius(90f);
		mChart.setTransparentCircleRadius(90f);

		mChart2.setHoleRadius(90f);
		mChart2.setTransparentCircleRadius(90f);

		mChart3.setHoleRadius(90f);
		mChart3.setTransparentCircleRadius(90f);

		mChart4.setHoleRadius(90f);
		mChart4.setTransparentCircleRadius(90f);

		mChart.setDrawCenterText(false);
		mChart2.setDrawCenterText(false);
		mChart3.setDrawCenterText(false);
		mChart4.setDrawCenterText(false);

		mChart.setRotationEnabled(false);
		mChart.setHighlightPerTapEnabled(false);
		mChart2.setRotationEnabled(false);
		mChart2.setHighlightPerTapEnabled(false);
		mChart3.setRotationEnabled(false);
		mChart3.setHighlightPerTapEnabled(false);
		mChart4.setRotationEnabled(false);
		mChart4.setHighlightPerTapEnabled(false);
		mChart.setMaxAngle(90f);
		mChart.setRotationAngle(180);
		mChart.setCenterTextOffset(0, -20);

		mChart2.setMaxAngle(90f);
		mChart2.setRotationAngle(270);
		mChart2.setCenterTextOffset(0, -20);

		mChart3.setMaxAngle(90f);
		mChart3.setRotationAngle(0);
		mChart3.setCenterTextOffset(0, -30);

		mChart4.setMaxAngle(90f);
		mChart4.setRotationAngle(90);
		mChart4.setCenterTextOffset(0, -30);
		mChart.setEntryLabelColor(Color.WHITE);
		mChart.setEntryLabelTypeface(mTfRegular);
		mChart.setEntryLabelTextSize(12f);

		mChart2.setEntryLabelColor(Color.WHITE);
		mChart2.setEntryLabelTypeface(mTfRegular);
		mChart2.setEntryLabelTextSize(12f);

		mChart3.setEntryLabelColor(Color.WHITE);
		mChart3.setEntryLabelTypeface(mTfRegular);
		mChart3.setEntryLabelTextSize(12f);

		mChart4.setEntryLabelColor(Color.WHITE);
		mChart4.setEntryLabelTypeface(mTfRegular);
		mChart4.setEntryLabelTextSize(12f);
	}

	/**
	 * Runs inside doInBackground and writes only fields. It loads three days of logs and works out
	 * the remaining driving, break, on-duty, shift and cycle times in seconds. It then sets each
	 * row's value text, title and colors, plus the quadrant percentages in gauge mode.
	 */
	@SuppressLint("NewApi")
	private void calculateValuesForGauge() {
		// Limits are in hours. The 24-hour off-duty rule wins when positive, and the oilfield main
		// reset wins over the reset rule when positive.
		double offDutyRule = ruleSetInfo.getOffDutyRule24Hours()>0? ruleSetInfo.getOffDutyRule24Hours():ruleSetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO);
		double breakRuleHours = 0.0;
		if(ruleSetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).size()>0) {
			// Only the first work break rule entry is used; an empty list means no break rule.
			breakRuleHours = (double) ruleSetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).get(0);
		}
		double breakRuleLength =ruleSetInfo.getWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO);
		double resetRule = ruleSetInfo.getNewOilFieldMainReset()>0? ruleSetInfo.getNewOilFieldMainReset() :ruleSetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO);
		double drivingRule = ruleSetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO);
		double onDutyRule = ruleSetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO);

		AlertCalculation alertCalc = new AlertCalculation("", "", driverTimeZone);
		// The window runs from three days before now, in UTC, up to now.
		DateTime endTime = new DateTime(DateTimeZone.forID("UTC"));
		DateTime startTime = endTime.minusDays(3);

		ArrayList<DriverStatus> driverLogs = getDriverLogsForDateRange(startTime, endTime);

		// lastResetEndDate is set by the preceding doInBackground step, so this method must run
		// after that step.
		DateTime firstOnDutyStatusTime = alertCalc.getFirstOndutyStatusTimeFromLogs(driverLogs, lastResetEndDate);
		String currentDriverState = alertCalc.getRecentStatusTypeFromLogs(driverLogs);
		HashMap<String, Double> breaks = getRemainingBreakTime(driverLogs, ruleSetInfo, lastResetEndDate);

		double remainingDrivingTimeWithRuleSet = getRemainingDrivingTimeWithRuleSet(ruleSetInfo, firstOnDutyStatusTime);
		double remainingBreakRule = breaks.get("RemainingBreakRule");
		// Despite their names, both values are in seconds; millisecondsToHours divides them by
		// 3600.
		double remainingOffDutyShiftResetTimeMilliSec = getRemainingShiftResetTime(driverLogs, ruleSetInfo);
		double remainingResetTimeMilliSec = getRemainingCycleResetTime(driverLogs, ruleSetInfo);
		double remainingOnDutyTimeWithRuleSet = getRemainingOnDutyTimeWithRuleSet(ruleSetInfo, firstOnDutyStatusTime);
		double remainingBreakSec;

        double drivingHrl = remainingDrivingTimeWithRuleSet;

        // A negative driving time is shown as 00:00.
        String remainingDrivingTime = secondsToHours(drivingHrl<= 0? 0 : drivingHrl, "DrivingTime");
		String remainingShiftTime = millisecondsToHours(remainingOffDutyShiftResetTimeMilliSec);
		String remainingCycleTime = millisecondsToHours(remainingResetTimeMilliSec);

        // When driving ends before the next break is due, the break row falls to its "None" case.
        boolean drivingLimitedByRemainingBreakRule = (remainingDrivingTimeWithRuleSet < remainingBreakRule);
        if (showGauge) {
            if (breakRuleHours > 0 && drivingLimitedByRemainingBreakRule == false && lastResetEndDate != null) {
                // A positive RemainingBreak means the driver is in a break that is still too
                // short, so the row counts down the rest of it.
                if (breaks.get("RemainingBreak")!=null && (remainingBreakSec = breaks.get("RemainingBreak")) > 0) {
                    // Percentage of the break length left. Example: a 30-minute break with 600
                    // seconds left gives 100 / 1800 × 600 = 33.3. A value of 100 or more is drawn
                    // as 0.
                    double remainingDuration = 100.0 / (breakRuleLength * 60.0) * remainingBreakSec;
                    if (remainingDuration >= 100.0) {
                        remainingDuration = 0;
                    }
                    breakRuleDuration = remainingDuration;
                    breakRuleValue = secondsToHours(remainingBreakSec, "BreakRuleTime");
                    breakRuleTitle = "Break";
                    breakProgressColor = COLOR_GREEN;
                    breakRuleQuadrantColor = COLOR_WHITE;
                } else {
                    // Percentage of the break interval left before the next break. A negative
                    // remaining time gives a negative percentage, which onPostExecute draws as a
                    // solid quadrant.
                    double remainingDuration = 100.0 / (breakRuleHours * 60.0 * 60.0) * remainingBreakRule;
                    if (remainingDuration >= 100.0) {
                        remainingDuration = 0;
                    }
                    breakRuleDuration = remainingDuration;
                    breakRuleValue = secondsToHours(remainingBreakRule < 0 ? 0 : remainingBreakRule, "BreakRuleTime");
                    breakRuleTitle = "Next Break";
                    double remainingBreakRuleMin = remainingBreakRule / 60.0;
                    // Under 16 minutes is red, under 31 is orange, otherwise green; the on-duty
                    // and driving rows use the same thresholds.
                    breakProgressColor = remainingBreakRuleMin < 16.0 ? COLOR_RED : remainingBreakRuleMin < 31.0 ? COLOR_ORANGE : COLOR_GREEN;
                    int remain  = remainingBreakRuleMin < 1 ? -1 : remainingBreakRuleMin == 1 ? 0 : 1;
                    breakRuleQuadrantColor = remainingBreakRuleMin < 1.0 ? COLOR_RED : COLOR_RED;
                }

            } else if (lastResetEndDate != null && drivingLimitedByRemainingBreakRule == false) {
                // Without a break rule, the quadrant shows the on-duty time left as a share of the
                // on-duty rule.
                double remainingDuration = 100.0 / (onDutyRule * 60.0 * 60.0) * remainingOnDutyTimeWithRuleSet;
                if (remainingDuration >= 100.0) {
                    remainingDuration = 0;
                }
                breakRuleDuration = remainingDuration;
                breakRuleValue = secondsToHours(remainingOnDutyTimeWithRuleSet < 0 ? 0 : remainingOnDutyTimeWithRuleSet, "BreakRuleTime");
                breakRuleTitle = "On Duty";
                double remainingOnDutyMin = remainingOnDutyTimeWithRuleSet / 60.0;
                breakProgressColor = remainingOnDutyMin < 16.0 ? COLOR_RED : remainingOnDutyMin < 31.0 ? COLOR_ORANGE : COLOR_GREEN;
                breakRuleQuadrantColor = remainingOnDutyMin < 1.0 ? COLOR_RED : COLOR_WHITE;
            } else {
                breakRuleDuration = 0;
                breakRuleValue = "None";
                breakRuleTitle = "";
            }
            // Not capped: remaining time at or above the driving rule gives 100 or more, and a
            // negative time gives a negative share. Example: an 11-hour rule with 19800 seconds
            // left gives 50.
            drivingDuration = 100.0 / (drivingRule * 60.0 * 60.0) * remainingDrivingTimeWithRuleSet;
            drivingValue = remainingDrivingTime;
            drivingTitle = "Driving";
            ArrayList<String> passiveLogTypes = new ArrayList<String>();
            passiveLogTypes.add("Rest");
            passiveLogTypes.add("Off Duty");
            passiveLogTypes.add("Sleeper Berth");
            passiveLogTypes.add("Sleeper Berth - Passenger");
            passiveLogTypes.add("Off Duty - Passenger");
            double remainingDrivingMin = remainingDrivingTimeWithRuleSet / 60.0;
            drivingProgressColor = remainingDrivingMin < 16.0 ? COLOR_RED : remainingDrivingMin < 31.0 ? COLOR_ORANGE : COLOR_GREEN;
            // With under one minute of driving left the quadrant turns red, except while the
            // newest log is a resting status, when it stays white.
            if (remainingDrivingMin < 1.0 && currentDriverState != null && passiveLogTypes.contains(currentDriverState)) {
                drivingQuadrantColor = COLOR_WHITE;
            } else {
                drivingQuadrantColor = remainingDrivingMin < 1.0 ? COLOR_RED : COLOR_WHITE;
            }

            // Shift and cycle shares use their reset rules. Their times are never negative, so
            // after the cap these shares are at least 0 and below 100.
            double remainingDuration = 100.0 / (offDutyRule * 60.0 * 60.0) * remainingOffDutyShiftResetTimeMilliSec;
            if (remainingDuration >= 100.0) {
                remainingDuration = 0;
            }
            shiftResetDuration = remainingDuration;
            shiftResetValue = remainingShiftTime;
            shiftResetTitle = "Shift Reset";
            shiftProgressColor = COLOR_GREEN;

             remainingDuration = 100.0 / (resetRule * 60.0 * 60.0) * remainingResetTimeMilliSec;
            if (remainingDuration >= 100.0) {
                remainingDuration = 0;
            }
            cycleResetDuration = remainingDuration;
            cycleResetValue = remainingCycleTime;
            cycleResetTitle = "Cycle Reset";
            cycleProgressColor = COLOR_GREEN;
        } else {
            // Text mode follows the same three cases, with longer titles and black instead of
            // green for the label colors.
            if(breakRuleHours>0 && drivingLimitedByRemainingBreakRule==false && lastResetEndDate!=null) {
                if (breaks.get("RemainingBreak")!=null && (remainingBreakSec = breaks.get("RemainingBreak")) > 0 ) {
                    breakRuleTitle =  "Break Time Remaining" ;
                    breakRuleValue = secondsToHours(remainingBreakSec, "BreakRuleTime");
                    breakRuleLabelTextColor = COLOR_BLACK;
                } else {
                    breakRuleTitle = "Until Next Break";
                    breakRuleValue = secondsToHours(remainingBreakRule<0 ? 0 : remainingBreakRule, "BreakRuleTime");
                    double remainingBreakRuleMin = remainingBreakRule / 60.0;
                    breakRuleLabelTextColor = remainingBreakRuleMin < 16.0 ? COLOR_RED : remainingBreakRuleMin < 31.0 ? COLOR_ORANGE : COLOR_BLACK;
                }

            } else if(lastResetEndDate!=null && drivingLimitedByRemainingBreakRule == false) {

                breakRuleTitle = "OnDuty Time Remaining" ;
                breakRuleValue = secondsToHours(remainingOnDutyTimeWithRuleSet <0 ? 0 : remainingOnDutyTimeWithRuleSet, "BreakRuleTime");
                double remainingOnDutyMin = remainingOnDutyTimeWithRuleSet / 60.0;
                breakRuleLabelTextColor = remainingOnDutyMin < 16.0 ? COLOR_RED : remainingOnDutyMin < 31.0 ? COLOR_ORANGE : COLOR_BLACK;

            } else {
                breakRuleTitle = "Until Next Break" ;
                breakRuleValue = "None";
                breakRuleLabelTextColor = COLOR_BLACK;
            }
            drivingTitle = "Driving Time Remaining";
            drivingValue = remainingDrivingTime;
            double remainingDrivingMin = remainingDrivingTimeWithRuleSet / 60.0;
            drivingLabelTextColor = remainingDrivingMin < 16.0 ? COLOR_RED : remainingDrivingMin < 31.0 ? COLOR_ORANGE : COLOR_BLACK;
            shiftResetTitle = "Shift Reset";
            shiftResetValue = remainingShiftTime;

            cycleResetTitle = "Cycle Reset";
            cycleResetValue = remainingCycleTime;

        }
	}

	/**
	 * Returns the smallest of four values: the driving rule minus driving so far, the remaining
	 * on-duty time, eligibleTomorrow, and the time left in the open on-duty window. Example: an
	 * 11-hour rule with 30000 seconds driven leaves 9600. With 12000 on-duty seconds left, 50000
	 * eligible, and a 14-hour window opened 45000 seconds ago, the window's 5400 is returned. The
	 * result can be negative.
	 */
	private double getRemainingDrivingTimeWithRuleSet(RulesetInfo ruleSetInfo, DateTime firstOnDutyStatusTime) {
		double drivingRuleInSec    = ruleSetInfo.getDrivingRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60.0 * 60;
		double onDutyLimitHr       = ruleSetInfo.getOnDutyLimit();
		double totalOnDutyForDay   = totalOnDutyForDaySinceReset;
		double totalDrivingForDay  = totalDrivingForDaySinceReset;
		double onDutyRemainSec     = getRemainingOnDutyTimeWithRuleSet(ruleSetInfo, firstOnDutyStatusTime);
		double remainDrivingRuleSec = drivingRuleInSec - totalDrivingForDay;

		// Each check only lowers the value, so their order does not change the result.
		if (onDutyRemainSec < remainDrivingRuleSec) {
			remainDrivingRuleSec = onDutyRemainSec;
		}

		if (eligibleTomorrow < remainDrivingRuleSec) {
			remainDrivingRuleSec = eligibleTomorrow;
		}

		// The window applies only when the first on-duty time is known, the rule has a positive
		// limit, and some duty or driving has happened since the reset.
		if (firstOnDutyStatusTime != null && 0.0 < onDutyLimitHr && (0.0 < totalOnDutyForDay || 0.0 < totalDrivingForDay)) {   
			Seconds secondsDiff       = Seconds.secondsBetween(firstOnDutyStatusTime, new DateTime(DateTimeZone.forID(driverTimeZone)));
			double  driverOnDutyLimitSec = (onDutyLimitHr * 60.0 * 60.0) - secondsDiff.getSeconds();
			if (remainDrivingRuleSec > driverOnDutyLimitSec) {
				return driverOnDutyLimitSec;
			}
		}
		return remainDrivingRuleSec;
	}


	/**
	 * The on-duty rule minus on-duty plus driving since the reset, capped by eligibleTomorrow and
	 * by the open on-duty window, the same way as the driving method.
	 */
	private double getRemainingOnDutyTimeWithRuleSet(RulesetInfo ruleSetInfo, DateTime firstOnDutyStatusTime) {
		double onDutyRuleInSec     = ruleSetInfo.getOnDutyRule(RulesetInfo.DRIVING_OPTION.SOLO) * 60 * 60;
		double onDutyLimitHr       = ruleSetInfo.getOnDutyLimit();
		double totalOnDutyForDay   = totalOnDutyForDaySinceReset;
		double totalDrivingForDay  = totalDrivingForDaySinceReset;
		double remainOnDutyRuleSec = onDutyRuleInSec - (totalOnDutyForDay + totalDrivingForDay);
		if (eligibleTomorrow < remainOnDutyRuleSec) {
			remainOnDutyRuleSec = eligibleTomorrow;
		}

		if (firstOnDutyStatusTime != null && 0.0 < onDutyLimitHr && (0.0 < totalOnDutyForDay || 0.0 < totalDrivingForDay)) {  
			Seconds secondsDiff       = Seconds.secondsBetween(firstOnDutyStatusTime, new DateTime(DateTimeZone.forID(driverTimeZone)));
			double  driverOnDutyLimitSec = (onDutyLimitHr * 60 * 60) - secondsDiff.getSeconds();
			if (remainOnDutyRuleSec > driverOnDutyLimitSec) {
				return driverOnDutyLimitSec;
			}
		}
		return remainOnDutyRuleSec;
	}

	/**
	 * Walks the logs since the reset from oldest to newest. It returns RemainingBreakRule, the
	 * seconds of work left before a break is due, and adds RemainingBreak when the newest log is a
	 * rest that has not yet reached the minimum break.
	 */
	private HashMap<String, Double> getRemainingBreakTime(ArrayList<DriverStatus> driverStatuses, RulesetInfo ruleSetInfo, DateTime lastResetEndDate) {
		HashMap<String, Double> returnData = new HashMap<String, Double>();
		try {
			double breakRuleHours = 0.0;
			if (ruleSetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).size() > 0) {
				breakRuleHours = (double) ruleSetInfo.getWorkBreakRule(RulesetInfo.DRIVING_OPTION.SOLO).get(0);
			}
			System.out.println("Break Rule >>>>" + breakRuleHours);

            AlertCalculation alertCalc = new AlertCalculation("", "", driverTimeZone);
			// Stored first, so the key exists even if a later step throws.
			returnData.put("RemainingBreakRule", 0.0);
			// Logs come newest first, so index 0 is the newest and the loop below starts from the
			// end. Joda treats a null filter time as the current time.
			ArrayList<DriverStatus> newDriverStatuses = filterLogsAfterOrEqual(driverStatuses, lastResetEndDate);

			// The minimum break is in minutes here and is converted to seconds for the
			// comparisons.
			int minimumBreakTime = ruleSetInfo.getWorkRuleBreakLength(RulesetInfo.DRIVING_OPTION.SOLO);
			int minimumBreakInSeconds = minimumBreakTime * 60;
			DriverStatus driverStatus = null;
			DriverStatus previousStatus = null;

			ArrayList<String> workingTypes = new ArrayList<String>();
			workingTypes.add("On Duty");
			workingTypes.add("Driving");
			ArrayList<String> resetingTypes = new ArrayList<String>();
			resetingTypes.add("Rest");
			resetingTypes.add("Off Duty");
			resetingTypes.add("Sleeper Berth");
			resetingTypes.add("Sleeper Berth - Passenger");
			resetingTypes.add("Off Duty - Passenger");
			resetingTypes.add("Waiting Time");
			double breakRule = breakRuleHours * 60.0 * 60.0;
			double remainingBreakRule = breakRule;
			// length of the most recent run of resting logs, capped at the minimum break
			double breakPeriod = 0;
			// Each log's duration comes from AlertCalculation together with its neighbour at index
			// l-1, which is the next newer log, or null for the newest.
			for (int l = newDriverStatuses.size()-1 ; l >= 0; l--) {
				driverStatus = newDriverStatuses.get(l);
				previousStatus = l-1 >= 0 ? newDriverStatuses.get(l-1):null;


				// On Duty and Driving logs use up the remaining time; any other type starts a rest
				// run.
				if (workingTypes.contains(driverStatus.getDriverLogType())) {
					remainingBreakRule = remainingBreakRule - alertCalc.gaugeDurationInSecondsForLog(driverStatus, previousStatus);
				} else  {
					breakPeriod = alertCalc.gaugeDurationInSecondsForLog(driverStatus, previousStatus);
					String prevType = previousStatus == null?"":previousStatus.getDriverLogType();
					// Consecutive logs whose types are in resetingTypes are merged into one run by
					// stepping l back, so the outer loop skips them.
					while(resetingTypes.contains(prevType)) {
						l--;
						DriverStatus ds = l-1 >= 0 ? newDriverStatuses.get(l-1):null;
						breakPeriod = breakPeriod + alertCalc.gaugeDurationInSecondsForLog(previousStatus, ds);
						prevType = ds == null?"":ds.getDriverLogType();
						previousStatus = ds;
					}


					double minimumBreakInSecondsDouble = minimumBreakInSeconds;

					// A run that reaches the minimum break restores the full interval, and a
					// shorter run still counts against it. Example: with an 8-hour rule (28800)
					// and a 30-minute minimum, driving 10800 leaves 18000, a 1200-second rest
					// leaves 16800, and driving 7200 leaves 9600.
					if (breakPeriod >= minimumBreakInSecondsDouble ) {
						// Capping at the minimum makes the RemainingBreak check after the loop
						// fail for a completed break.
						breakPeriod = minimumBreakInSecondsDouble;

						remainingBreakRule = breakRule;
					} else {

						remainingBreakRule = remainingBreakRule - breakPeriod;
					}
				}
			}

			returnData.put("RemainingBreakRule", remainingBreakRule);
			// breakPeriod describes the current run only when the newest log is a rest. Example: a
			// 600-second rest with an 1800-second minimum gives a RemainingBreak of 1200.
			if (newDriverStatuses.size() > 0 && remainingBreakRule < breakRule && (breakPeriod < minimumBreakInSeconds && resetingTypes.contains(newDriverStatuses.get(0).getDriverLogType()))) {
				double minimumBreakInSecondsDouble = minimumBreakInSeconds;
                double remainingBreak = minimumBreakInSecondsDouble - breakPeriod;

				returnData.put("RemainingBreak", remainingBreak);
				returnData.put("RemainingBreakRule", remainingBreakRule);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return returnData;
	}

	/**
	 * Seconds until an off-duty shift reset completes, counted from the start of the current
	 * unbroken rest run. Returns 0 once the reset is complete or when eligibleTomorrow is 0 or
	 * less.
	 */
	private double getRemainingShiftResetTime(ArrayList<DriverStatus> driverStatuses, RulesetInfo ruleSetInfo) {
		double driverTenthState = 0;
		DateTime restStartTime = null;
		try {
			
			double breakRuleHours = ruleSetInfo.getOffDutyRule24Hours()>0? ruleSetInfo.getOffDutyRule24Hours():ruleSetInfo.getOffDutyRule(RulesetInfo.DRIVING_OPTION.SOLO);
			ArrayList<String> resetingTypes = new ArrayList<String>();
			resetingTypes.add("Rest");
			resetingTypes.add("Off Duty");
			resetingTypes.add("Sleeper Berth");
			resetingTypes.add("Sleeper Berth - Passenger");
			resetingTypes.add("Off Duty - Passenger");
			resetingTypes.add("Waiting Time");

			double shiftResetRule = breakRuleHours * 60.0 * 60.0;
			driverTenthState = shiftResetRule;
			DateTime currentDateTime = new DateTime(DateTimeZone.forID(driverTimeZone));
			// Logs come newest first, so the loop stops at the first working log, leaving
			// restStartTime at the start of the oldest log in the current rest run. Example: a
			// 10-hour rule (36000) with rest since 25200 seconds ago leaves 10800. With no rest
			// run, the full rule is returned.
			for (DriverStatus driverLog : driverStatuses) {
				if (resetingTypes.contains(driverLog.getDriverLogType())) {
					restStartTime = driverLog.getDriverLogStartTime();
				} else {
					break;
				}
			}

			if (null != restStartTime) {
				int secondsDiff = Seconds.secondsBetween(restStartTime, currentDateTime).getSeconds();
				driverTenthState = shiftResetRule - secondsDiff;
			}
			// An eligibleTomorrow of 0 or less forces 0 even while a rest is in progress.
			if (eligibleTomorrow <= 0) {
				driverTenthState = 0;
			}
			driverTenthState = driverTenthState < 0 ? 0 : driverTenthState;

		} catch (Exception e) {
			e.printStackTrace();

		}
		return driverTenthState;
	}

	/**
	 * Same walk as the shift reset, measured against the cycle reset rule and without the
	 * eligibleTomorrow check.
	 */
	private double getRemainingCycleResetTime(ArrayList<DriverStatus> driverStatuses, RulesetInfo ruleSetInfo) {
		double driverTenthState = 0;
		DateTime restStartTime = null;
		try {
			
			double breakRuleHours = ruleSetInfo.getNewOilFieldMainReset()>0 ? ruleSetInfo.getNewOilFieldMainReset():ruleSetInfo.getResetRule(RulesetInfo.DRIVING_OPTION.SOLO);
			ArrayList<String> resetingTypes = new ArrayList<String>();
			resetingTypes.add("Rest");
			resetingTypes.add("Off Duty");
			resetingTypes.add("Sleeper Berth");
			resetingTypes.add("Sleeper Berth - Passenger");
			resetingTypes.add("Off Duty - Passenger");
			resetingTypes.add("Waiting Time");
			double breakRule = breakRuleHours * 60.0 * 60.0;
			driverTenthState = breakRule;
			DateTime currentDateTime = new DateTime(DateTimeZone.forID(driverTimeZone));
			for (DriverStatus driverLog : driverStatuses) {
				if (resetingTypes.contains(driverLog.getDriverLogType())) {
					restStartTime = driverLog.getDriverLogStartTime();
				} else {
					break;
				}
			}

			if (null != restStartTime) {
				int secondsDiff = Seconds.secondsBetween(restStartTime, currentDateTime).getSeconds();
				driverTenthState = breakRule - secondsDiff;
			}
			driverTenthState = driverTenthState < 0 ? 0 : driverTenthState;

		} catch (Exception e) {
			e.printStackTrace();

		}

		return driverTenthState;
	}







	/**
	 * Treats its input as seconds: dividing by 3600 gives decimal hours, which customFormat turns
	 * into hh:mm. Example: 10800 gives "3.0", then "03:00".
	 */
	private String millisecondsToHours(Object value) {
		String valueToShow = "";

		String result = Double.toString(Double.parseDouble(String.valueOf(value)) / 3600);

		valueToShow = customFormat(result);

		return valueToShow;
	}


	/**
	 * Splits decimal hours at the point, turns the fraction into floored minutes, and zero-pads
	 * single digits. Example: "2.5" gives "02" and 30, so "02:30"; hours of 10 or more stay
	 * unpadded.
	 */
	private String customFormat(String value) {
		String result = null;

		if (value.contains(".")) {

			String[] parts = value.split("\\.");

			String hours = parts[0];
			String mins = ".".concat(parts[1]);

			double minutes = Double.parseDouble(mins) * 60;
			double floor = Math.floor(minutes);

			String minsToConvert = Double.toString(floor);
			minsToConvert = minsToConvert.substring(0, minsToConvert.indexOf("."));

			if (minsToConvert.length() == 1) {
				minsToConvert = "0".concat(minsToConvert);
			}
			if (hours.length() == 1) {
				hours = "0".concat(hours);
			}

			result = hours.concat(":").concat(minsToConvert);

		} else {
			if (value.length() == 1) {
				value = "0".concat(value);
			}
			result = value.concat(":00");
		}

		return result;
	}

	/**
	 * Same conversion as millisecondsToHours, but it goes through countToZero, which can start the
	 * final-minute countdown and override the text.
	 */
	private String secondsToHours(Object value, String type) {
		String valueToShow = "";

		String result = Double.toString(Double.parseDouble(String.valueOf(value)) / 3600);

		valueToShow = countToZero(result, type);

		return valueToShow;
	}

	/**
	 * Formats decimal hours as hh:mm, then lets active countdowns and the finished flags override
	 * the text. Minutes are floored, so 59.9 minutes shows as 59.
	 */
	private String countToZero(String value, String type) {
		String result = "";

		if (value.contains(".")) {

			String[] parts = value.split("\\.");

			String hours = parts[0];
			String mins = ".".concat(parts[1]);

			double minutes = Double.parseDouble(mins) * 60;
			double floor = Math.floor(minutes);
			// No hours and exactly one whole minute means 60 to 119 seconds are left: the
			// per-second countdown starts and the caller gets an empty value. Example: 90 seconds
			// is 0.025 hours, and 0.025 × 60 = 1.5, floored to 1.
			if (Double.parseDouble(String.valueOf(hours)) == 0 && floor == 1) {
				startTimer(value, type);
				return "";
			}
			// Two or more minutes clears the finished flag, so a new countdown can show later.
			if (Double.parseDouble(String.valueOf(hours)) > 0 || floor > 1) {
				if (type.equals("DrivingTime")) {
					isDrivingTimeFinished = false;
				} else if (type.equals("BreakRuleTime")) {
					isBreakTimeFinished = false;
				}
			}

			String minsToConvert = Double.toString(floor);
			minsToConvert = minsToConvert.substring(0, minsToConvert.indexOf("."));

			if (minsToConvert.length() == 1) {
				minsToConvert = "0".concat(minsToConvert);
			}
			if (hours.length() == 1) {
				hours = "0".concat(hours);
			}

			result = hours.concat(":").concat(minsToConvert);

		} else {
			if (value.length() == 1) {
				value = "0".concat(value);
			}
			result = value.concat(":00");
		}
		// An active countdown of 1 to 59 seconds shows its count instead of hh:mm, matched to the
		// row by type.
		if (drivingSeconds > 0  && drivingSeconds < 60 &&  type.equals("DrivingTime")) {
			result = "" + drivingSeconds;
		} else if (breakSeconds > 0  && breakSeconds < 60 && type.equals("BreakRuleTime") ) {
			result = "" + breakSeconds;
		}

        // After a countdown reaches zero, its text stays pinned at 00:00 until two minutes or
        // more are available again.
        if (isDrivingTimeFinished  && type.equals("DrivingTime")) {
            result = "00:00";
        } else if (isBreakTimeFinished && type.equals("BreakRuleTime") ) {
            result = "00:00";
        }

		return result;
	}

	/**
	 * Starts the final-stretch countdown for one row. value is in decimal hours, and sec becomes
	 * the seconds beyond the whole minute. Example: "0.025" gives 1.5 minutes, so min is 1 and sec
	 * is 30. The row shows "00:01" for 30 ticks, then counts drivingSeconds or breakSeconds down
	 * from 60.
	 */
	private void startTimer(String value, String type) {
		double minutes = Double.parseDouble(String.valueOf(value)) * 60;
		min = (int) (minutes % 60);
		sec = (int) ((minutes * 60) % 60);

		if (type.equals("DrivingTime")) {
            // Removing pending callbacks first keeps one runnable per row; a later refresh in the
            // same window restarts it with a fresh sec.
            drivingHandler.removeCallbacksAndMessages(null);
            // The runnable is also kept in the field. At zero it resets the counter to the idle
            // 60, marks the row finished and triggers a full refresh, like the resumed countdown
            // in onStart.
            drivingHandler.post(drivingRunnable = new Runnable(){
                public void run() {
                if (sec > 0) {
                    drivingValue = "00:01";
                    setGaugeTextValues();
                    drivingHandler.postDelayed(this, 1000);
                    sec--;
                } else {
                    if(drivingSeconds > 0){
                        drivingSeconds--;
                        drivingValue = drivingSeconds + "";
                        ((TextView) view.findViewById(R.id.drivingValTxt)).setText(drivingValue);

                        ((TextView) view.findViewById(R.id.drivingTitleValTxt)).setText(
                                String.format("%s   - %s", Html.fromHtml("<font color='" + drivingLabelTextColor + "'>" + drivingValue + "</font>"), drivingTitle));


                        drivingHandler.postDelayed(this, 1000);
                    }else{
                        clearTimerCache();
                        drivingSeconds = 60;
                        isDrivingTimeFinished  = true;
                        drivingValue = "00:00";
                        refreshGaugeVeiw();
                    }
                }
                }
            });
        } else if (type.equals("BreakRuleTime")) {
            // Same two-phase countdown for the break row.
            breakHandler.removeCallbacksAndMessages(null);
            breakHandler.post(breakRunnable = new Runnable(){
                public void run() {
                    if (sec > 0) {
                        breakRuleValue = "00:01";
                        setGaugeTextValues();
                        breakHandler.postDelayed(this, 1000);
                        sec--;

                    } else {
                        if(breakSeconds > 0){
                            breakSeconds--;
                            breakRuleValue = breakSeconds + "";
                            ((TextView) view.findViewById(R.id.nextBreakValTxt)).setText(breakRuleValue);

                            ((TextView) view.findViewById(R.id.breakRuleTitleValTxt)).setText(
                                    String.format("%s   - %s", Html.fromHtml("<font color='" + breakRuleLabelTextColor + "'>" + breakRuleValue + "</font>"), breakRuleTitle));


                            breakHandler.postDelayed(this, 1000);
                        }else{
                            clearTimerCache();
                            breakSeconds = 60; isBreakTimeFinished = true;
                            breakRuleValue = "00:00";
                            refreshGaugeVeiw();
                        }
                    }
                }
            });
		}
	}

	/**
	 * Empties the three saved keys; onStart reads empty keys as no countdown to resume.
	 */
	private void clearTimerCache() {
		appUtil.setSetting(context, "BreakRuleTimeSecondsCountdown", "");
		appUtil.setSetting(context, "DrivingTimeSecondsCountdown", "");
		appUtil.setSetting(context, "savedSystemTime", "");
	}

	/**
	 * Each call starts a new CalculateValuesAndDrawGauge, and execute must be called on the UI
	 * thread, which is why the timer posts here through runOnUiThread. Legends are hidden on all
	 * six charts.
	 */
	final void refreshGaugeVeiw() {
		new CalculateValuesAndDrawGauge().execute();
		mChartInner.getLegend().setEnabled(false);
		mChartOuter.getLegend().setEnabled(false);
		mChart.getLegend().setEnabled(false);
		mChart2.getLegend().setEnabled(false);
		mChart3.getLegend().setEnabled(false);
		mChart4.getLegend().setEnabled(false);
	}

	/**
	 * Keeps, in their original order, the logs starting at or after filterTime; Joda compares a
	 * null filterTime with the current time.
	 */
	public ArrayList<DriverStatus> filterLogsAfterOrEqual(ArrayList<DriverStatus> openLogs, DateTime filterTime) {

		ArrayList<DriverStatus> returnArray = new ArrayList<DriverStatus>();

		for (int i=0;i<openLogs.size();i++) {
			DriverStatus status = openLogs.get(i);
			DateTime dateTime = status.getDriverLogStartTime();
			if (dateTime.isAfter(filterTime) || dateTime.isEqual(filterTime)) {
				returnArray.add(status);
			}
		}
		return returnArray;
	}
	/**
	 * True when a summary alert falls between today minus the first day rule and today, comparing
	 * dates only. If none is found and that window starts in an earlier month or year, the earlier
	 * month's summary is recomputed and its SummaryAlerts_Other list is checked as well.
	 */
	private boolean isAlertWithInLastDayRuleDays(Context context, ApplicationUtil appUtil, RulesetInfo ruleSet, String driverTimeZone) {
		int lastDayRule_1 = ruleSet.getDayRule1(RulesetInfo.DRIVING_OPTION.SOLO);
		DateTime todayInfo    = new DateTime();
		DateTime searchedDate = todayInfo.minusDays(lastDayRule_1);
		boolean alertFound = false;
		ArrayList<Alert> alerts = null;
		try {
			alerts = (ArrayList<Alert>) SharedPrefUtil.readObject(context, "SummaryAlerts");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(alerts != null && alerts.size() > 0) {
			for (Alert alert : alerts) {
				if (DateTimeComparator.getDateOnlyInstance().compare(alert.getAlertTime(), searchedDate) < 0
						|| DateTimeComparator.getDateOnlyInstance().compare(alert.getAlertTime(), todayInfo) > 0) {
					continue;
				} else {
					alertFound = true;
					break;
				}
			}
		}
		// Example: eight days before the 5th of a month falls in the previous month, so that month
		// is recalculated.
		if(!alertFound && (searchedDate.getMonthOfYear() < todayInfo.getMonthOfYear() || searchedDate.getYear() < todayInfo.getYear())) {//if month/year changed create alerts for that month
			String previousMainReset = appUtil.getSetting(context, "previousMainReset", "");
			String fleetName = appUtil.getSetting(context, "OWNER ", "");

			AlertsCalculationService als = new AlertsCalculationService();
			als.calculateSummaryViewDataWithAlerts(searchedDate.getMonthOfYear(), searchedDate.getYear(), 30, ruleSet, previousMainReset, fleetName, driverTimeZone,false, context);
			ArrayList<Alert> alertsOther = null;
			try{
				alertsOther = (ArrayList<Alert>) SharedPrefUtil.readObject(context,"SummaryAlerts_Other");
			}catch (Exception e){
				e.printStackTrace();
			}
			if(alertsOther != null && alertsOther.size()>0) {
				for (Alert alert : alertsOther) {
					if (DateTimeComparator.getDateOnlyInstance().compare(alert.getAlertTime(), searchedDate) < 0
							|| DateTimeComparator.getDateOnlyInstance().compare(alert.getAlertTime(), todayInfo) > 0) {
						continue;
					} else {
						alertFound = true;
						break;
					}
				}
			}

		}

		return alertFound;

	}

	/**
	 * Returns the State/Prov of the newest non-deleted border crossing starting on or after the
	 * first day of the previous month in the default zone. Returns an empty string when there is
	 * none or the query fails.
	 */
	private String getRecentIFTARecordState() {
		String state = "";
		try {
			// The lower bound is midnight on the first day of this month, minus one month.
			// Example: on the 17th, the bound is the 1st of the previous month.
			String queryStringMax = "SELECT [State/Prov] FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= '" +
					DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime(DateTimeZone.getDefault()).dayOfMonth().withMinimumValue()
					.withTime(0, 0, 0, 0).minusMonths(1)) + "' ORDER BY Start DESC LIMIT 1 ";

			Cursor cursor = dbAdapter.rawQuery(queryStringMax, null);//select query
			if (null != cursor) {
				if (cursor.moveToFirst()) {

					state = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}



	/**
	 * Calls getOwner with the stored credentials. The icon turns black on any HTTP response,
	 * whatever its status, and red on failure or exception. Each UI change first checks that the
	 * activity is present and not finishing.
	 */
	private void checkInternetConnection() {
	    ImageView internetIndicatorImageView = view.findViewById(R.id.internetIndicator);
				try {
					String      SOURCE      = SharedPrefUtil.getSetting(context, "SOURCE", "");
					String      PASSWORD    = SharedPrefUtil.getSetting(context, "PASSWORD", "");
					BackgroundServiceGenerator.getInstance(context).createService(ApiInterface.class, SOURCE, PASSWORD).getOwner().enqueue(new Callback<String>() {
						@Override
						public void onResponse(Call<String> call, Response<String> response) {
							if(getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(() -> internetIndicatorImageView.setBackgroundResource(R.drawable.network_black_image));
							}
						}
						@Override
						public void onFailure(Call<String> call, Throwable t) {
							if(getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(() -> internetIndicatorImageView.setBackgroundResource(R.drawable.network_red_image));
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					if(getActivity() != null && !getActivity().isFinishing()) {
						getActivity().runOnUiThread(() -> internetIndicatorImageView.setBackgroundResource(R.drawable.network_red_image));
					}
				}
	}

	/**
	 * Shows a confirmation with a Remark button that opens CustomDialogActivity for the new
	 * record; the dialog dismisses itself after five seconds.
	 */
	private void showAlert(String telemetryRecordId) {
		try {
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
			builder.setTitle("Telemetry Record.").setMessage("Telemetry Record Created.");

			builder.setPositiveButton("Remark", (dialog, id) -> {
                Intent dialogIntent = new Intent(view.getContext(), CustomDialogActivity.class);
                dialogIntent.putExtra("TelemetryRecordId", telemetryRecordId);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialogIntent);
            });
			Dialog alertDialog = builder.create();

			alertDialog.show();
			Handler handler = new Handler();
			Runnable runnable = () -> {
                try {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
			// However the dialog closes, the pending auto-dismiss is removed and synchronization
			// starts.
			alertDialog.setOnDismissListener(dialogInterface -> {
                handler.removeCallbacks(runnable);
                SynchronizationComponent synchronizationComponent = SynchronizationComponent.getInstance();
                synchronizationComponent.startSynchronization();
            });
			handler.postDelayed(runnable, 5000);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One full refresh: the charts are reset on the UI thread, the calculation runs in the
	 * background, and drawing happens back on the UI thread. The background step writes the shared
	 * fields, so the draw step sees the values from the calculation that just finished.
	 */
	private class CalculateValuesAndDrawGauge extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The HUD shows only until the first run finishes, because onPostExecute clears
			// showProgress.
			if(showProgress) {
				MWProgressHUD.showProgressHUD(activity, "Working...");
			}
			renderBlankGauge();
			setDataBorderCircle();
			// Four white entries create the inner ring's four segments, which onPostExecute
			// recolors.
			int[] colors = {rgb("#FFFFFF"), rgb("#FFFFFF"), rgb("#FFFFFF"), rgb("#FFFFFF")};
			setDataBorderCircleInner(colors);
			renderSeparator();
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				// Calendar months start at 0, so 1 is added before recalculating the current
				// month's summary in the driver's zone.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(driverTimeZone));
				String previousMainReset = appUtil.getSetting(context, "previousMainReset", "");
				String fleetName = appUtil.getSetting(context, "OWNER ", "");
				AlertsCalculationService als = new AlertsCalculationService();
				als.calculateSummaryViewDataWithAlerts(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR), 30,
						ruleSetInfo, previousMainReset, fleetName, driverTimeZone, true, context);
				DateTime todayInfo = new DateTime(DateTimeZone.forID(driverTimeZone));


				// Summary entries are keyed by midnight in the driver's zone. Joda DateTime
				// equality compares the instant and the chronology, including the zone, so the key
				// must be built in that same zone.
				DateTime todayinThePhoneTimeZone = new DateTime(todayInfo.getYear(), todayInfo.getMonthOfYear(), todayInfo.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.forID(driverTimeZone));
				Map<DateTime, Hashtable<Object, Object>> summaryDataMap = null;
				try {
					summaryDataMap = (Map<DateTime, Hashtable<Object, Object>>) SharedPrefUtil.readObject(context,"SummaryDataMap");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Must be set before calculateValuesForGauge, which reads it for the break and
				// reset rows.
				lastResetEndDate = appUtil.recentOffDutyResetEnd(summaryDataMap, driverTimeZone);
				// Without an entry for today, the three totals keep their previous values; empty
				// strings count as 0.
				if (summaryDataMap!=null && null != summaryDataMap.get(todayinThePhoneTimeZone)) {
					String totalDuration =  summaryDataMap.get(todayinThePhoneTimeZone).get("totalDrivingForDaySinceReset").toString();
					totalDrivingForDaySinceReset = totalDuration.equals("") ? 0.0 : Double.parseDouble(totalDuration);
					String onDutyduration  = summaryDataMap.get(todayinThePhoneTimeZone).get("totalOnDutyForDaySinceReset").toString();
					totalOnDutyForDaySinceReset = onDutyduration.equals("")? 0.0 :Double.parseDouble(onDutyduration);
					String eligibleTomorrow_ = summaryDataMap.get(todayinThePhoneTimeZone).get("eligibleTomorrow").toString();
					eligibleTomorrow_ = eligibleTomorrow_.equals("") ? "0" : eligibleTomorrow_;
					eligibleTomorrow = Double.parseDouble(eligibleTomorrow_);
					System.out.println("TotalDrivingForDaySinceReset  >>>>>" + totalDrivingForDaySinceReset);
					System.out.println("TotalOnDutyForDaySinceReset  >>>>>" + totalOnDutyForDaySinceReset);
					System.out.println("EligibleTomorrow  >>>>>" + eligibleTomorrow);

				}

				// Exceptions here are only logged, so onPostExecute still draws whatever the
				// fields hold.
				calculateValuesForGauge();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}


		/**
		 * Sets the texts, turns the alerts button red when an alert falls within the first day
		 * rule window, and in gauge mode fills the quadrants and rings.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				setGaugeTextValues();
				boolean valid = isAlertWithInLastDayRuleDays(context, appUtil,ruleSetInfo, driverTimeZone);
				if(valid ) alertsBtn.setBackgroundResource(R.drawable.black_border_red_background);
                else alertsBtn.setBackgroundResource(R.drawable.black_border_white_background);

				if (showGauge) {
					// The inner ring order is cycle, shift, driving, break, matching the four
					// white entries from onPreExecute.
					int[] colors = {rgb(cycleProgressColor), rgb(shiftProgressColor), rgb(drivingProgressColor), rgb(breakProgressColor)};
					PieDataSet set = (PieDataSet) mChartInner.getData().getDataSet();
					set.setColors(colors);
					mChartInner.invalidate();
					// Shares are truncated to whole numbers and the rest of 100 goes to the white
					// slice. Example: 37.8 gives 63 white and 37 colored.
					setData(100 - (int) (drivingDuration), (int) (drivingDuration), "#FFFFFF", drivingProgressColor, mChart);
					setData(100 - (int) (breakRuleDuration), (int) (breakRuleDuration), "#FFFFFF", breakProgressColor, mChart2);
					setData(100 - (int) (cycleResetDuration), (int) (cycleResetDuration), "#FFFFFF", cycleProgressColor, mChart3);
					setData(100 - (int) (shiftResetDuration), (int) (shiftResetDuration), "#FFFFFF", shiftProgressColor, mChart4);
					mChart.animateY(3000, Easing.EasingOption.EaseInOutQuad);
					mChart2.animateY(3000, Easing.EasingOption.EaseInOutQuad);
					mChart3.animateY(3000, Easing.EasingOption.EaseInOutQuad);
					mChart4.animateY(3000, Easing.EasingOption.EaseInOutQuad);

					// A negative share leaves only the white slice; setColor then paints that
					// whole quadrant in the quadrant color, and its inner segment turns white
					// below.
					if (drivingDuration < 0) {
						PieDataSet dataSet = (PieDataSet) mChart.getData().getDataSet();
						dataSet.setColor(rgb(drivingQuadrantColor));
						mChart.setExtraOffsets(9f, 9f, 9f, 9f);
						mChart.setDrawHoleEnabled(true);
						mChart.setDrawSlicesUnderHole(true);
					}

					if (breakRuleDuration < 0) {
						PieDataSet dataSet = (PieDataSet) mChart2.getData().getDataSet();
						dataSet.setColor(rgb(breakRuleQuadrantColor));
						mChart2.setExtraOffsets(9f, 9f, 9f, 9f);
						mChart2.setDrawHoleEnabled(true);
						mChart2.setDrawSlicesUnderHole(true);
					}

					if (drivingDuration < 0 || breakRuleDuration < 0) {
						int[] innerColors = {rgb(cycleProgressColor), rgb(shiftProgressColor), rgb(COLOR_WHITE), rgb(COLOR_WHITE)};
						set = (PieDataSet) mChartInner.getData().getDataSet();
						set.setColors(innerColors);
						mChartInner.invalidate();
					}
				}

		        TextView dutyStatusText = (TextView) view.findViewById(R.id.currentDutyStatusText);
        		TextView jurisdictionText = (TextView) view.findViewById(R.id.jurisdictionText);
        		TextView vehicleState = (TextView) view.findViewById(R.id.ignitionStateText);
            ImageView wifi_image      = view.findViewById(R.id.internetIndicator);
        		// Duty status and jurisdiction are read again on every refresh.
        		dutyStatusText.setText(appUtil.getRecentDriverLogType());
		        	jurisdictionText.setText(getRecentIFTARecordState());

                if (blackBoxValues.isConnected && !blackBoxValues.isPassiveData) {
                    vehicleState.setText(blackBoxValues.isIgnitionOff ? "Ignition Off" : "Ignition On");
                }else{
                    vehicleState.setText("");
                }

              //Check Internet Connectivity and set Icon according to result
              if (ConnectionUtil.isConnectedToNetwork(context)) {
                  // The connectivity icon is checked again on every refresh, as in onCreateView.
                  checkInternetConnection();
              } else {
                  wifi_image.setBackgroundResource(R.drawable.network_red_image);
              }


			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// Runs even after an exception, so the HUD never stays up and later refreshes run
				// without it.
				MWProgressHUD.dismiss();
				showProgress = false;
			}
		}
	}

	/**
	 * Handles fragmentupdater broadcasts on the main thread. Between timer refreshes it updates
	 * speed, odometer, trip distance, engine hours, ignition, the ELD and In Motion buttons, and
	 * the duty status.
	 */
	private class RefreshELDReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if(!blackBoxValues.isPassiveData) {
				odometer = blackBoxValues.odometer;
				speed    = blackBoxValues.vehicleSpeed;
				TextView speedValTxt = (TextView) view.findViewById(R.id.speedValTextView);
				TextView odoClockTxt = (TextView) view.findViewById(R.id.odometerValTextView);
                TextView tripDistance = (TextView) view.findViewById(R.id.tripOdoValTextView);
				speedValTxt.setText(String.format("%.2f", (speed >0 ? speed :0)) +" "+ speedUnit);


                    if (blackBoxValues.boxType.equals("ULBotech") && blackBoxValues.binFrameMsgCounter <= 5  && odometer <= 0){
                        odoClockTxt.setText("Vehicle odometer pending");
                    } else {
                        odoClockTxt.setText(String.format("%.2f", (odometer > 0 ? odometer : 0)) + " " + odometerUnit);
                    }
                    LogUtil.i( "    Odometer Value on Gauge View = " +odoClockTxt.getText());

                    // Same trip rule as in onCreateView: the old value stays when
                    // odometerCommand_O is not positive.
                    if(blackBoxValues.odometerCommand_O > 0 ){ tripOdometer = (blackBoxValues.odometer - blackBoxValues.odometerCommand_O);}
                    tripDistance.setText(String.format("%.1f", (tripOdometer > 0 ? tripOdometer : 0)) + " " + odometerUnit);

				}
				if (appUtil.getSetting(context, "ELD", "false").equals("true")) {

                    TextView tripEngnTxtVal = (TextView) view.findViewById(R.id.tripEngineHoursText);
                    TextView tripEngnVal      = (TextView) view.findViewById(R.id.tripEngineHoursValTextView);
                    if(blackBoxValues.tripEngineHours > 0){
                        String tripEngineData = String.format("%.2f", blackBoxValues.tripEngineHours);
                        tripEngnVal.setText(tripEngineData+" H");
                        tripEngnTxtVal.setText("Trip Engine Hours :");
                    } else if(blackBoxValues.totalEngineHours == 0 && blackBoxValues.engineHours == 0){
                        String tripEngineData = String.format("%.2f", blackBoxValues.tripEngineHours);
                        tripEngnVal.setText(tripEngineData+" H");
                        tripEngnTxtVal.setText("Trip Engine Hours :");
                    }else{
                        tripEngnTxtVal.setText("Total Engine Hours :");
                        double EngineHrVal = 0.0;
                        if(blackBoxValues.totalEngineHours == 0){
                            EngineHrVal = blackBoxValues.engineHours;
                        }else{
                            EngineHrVal = blackBoxValues.totalEngineHours;
                        }

                        String engineHrsData = String.format("%.2f", EngineHrVal);
                        tripEngnVal.setText(engineHrsData+" H");
                    }
                }

                 TextView vehicleStateVal = (TextView) view.findViewById(R.id.ignitionStateText);
                 TextView dutyStatusText = (TextView) view.findViewById(R.id.currentDutyStatusText);
                 TextView speedTxt = (TextView) view.findViewById(R.id.speedText);
                if (blackBoxValues.isConnected && !blackBoxValues.isPassiveData) {
                    vehicleStateVal.setText(blackBoxValues.isIgnitionOff ? "Ignition Off" : "Ignition On");
                }else{
                    vehicleStateVal.setText("");
                }

                if (appUtil.isAOBRDSubscription()) {
                    eldBtn.setText("AOBRD");
                } else {
                    eldBtn.setText("ELD");
                }
                // Unlike onCreateView, this turns the button red when ELD is not "true".
                if (appUtil.getSetting(context, "ELD", "false").equals("true")) {
                    eldBtn.setBackgroundResource(R.drawable.black_border_green_background);
                } else {
                    eldBtn.setBackgroundResource(R.drawable.black_border_red_background);
                }
                // White at a speed of exactly 0, green otherwise; MotionSpeedReceiver applies the
                // same rule to GPS speed.
                if(speed == 0) {
                    inMotionBtn.setBackgroundResource(R.drawable.black_border_white_background);
                } else {
                    inMotionBtn.setBackgroundResource(R.drawable.black_border_green_background);
                }
                dutyStatusText.setText(appUtil.getRecentDriverLogType());
                speedTxt.setText("Speed :");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles gaugeviewupdater broadcasts only while ELD is not "true", taking the speed from the
	 * Speed extra.
	 */
	private class MotionSpeedReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			try{
                String  eld_data = appUtil.getSetting(context, "ELD", "false");
				if (intent != null && !eld_data.equals("true")) {
                    String gpsSpeed = intent.getStringExtra("Speed");
                    // A missing or empty extra counts as 0. A non-numeric one throws
                    // NumberFormatException, which is caught below and leaves the display
                    // unchanged.
                    speed = (gpsSpeed!=null && !gpsSpeed.equals("")) ? Double.parseDouble(gpsSpeed):0;
                    if(speed == 0) inMotionBtn.setBackgroundResource(R.drawable.black_border_white_background);
                else                 inMotionBtn.setBackgroundResource(R.drawable.black_border_green_background);
				// The raw extra text is shown rather than the parsed number, and the label changes
				// to name GPS as the source.
				String displayValue = gpsSpeed+" "+speedUnit;
				TextView speedValTxt = (TextView) view.findViewById(R.id.speedValTextView);
				TextView speedTxt = (TextView) view.findViewById(R.id.speedText);
				speedValTxt.setText(displayValue);
				speedTxt.setText("Speed(GPS):");
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
}
