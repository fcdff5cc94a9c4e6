/*
 * Shows the last part of the app's text log file in a list, re-reads it every ten seconds while
 * the user stays at the bottom, and sends it by email through a chooser, together with device and
 * driver details and an optional Bluetooth snoop file. The same screen holds an offset panel: a
 * seekbar picks one digit of the offset ratio, plus and minus buttons (tap or hold) step that
 * digit, and the save, clear and calibrate buttons write into the Vehicle row whose uuid is kept
 * in preferences. LoadLogFile calls readDataFromLogFile, which fills logItemsTemp; that list is
 * then copied into logItems, which BBLogListAdapter reads directly. The refresh Timer is created
 * in LoadLogFile and is cancelled and nulled in onPause and onDestroy, so onResume reloads only
 * after a pause.
 */
package com.valvotec.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.SharedPrefUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OnScrollListener only to track whether the last row is on screen, which decides
 * whether the periodic refresh re-reads the file and jumps to the end.
 */
public class BlackBoxLogActivity extends ListActivity implements OnScrollListener {

    ListView listView;
    StringBuilder builder = null;
    /**
     * Static, so every instance of this activity shares one adapter; it is fetched again in each
     * onCreate.
     */
    protected static IDDLDbAdapter dbAdapter;
    /**
     * Reopened on every read in readDataFromLogFile and closed at the end of a successful read.
     */
    private RandomAccessFile Raf;
    ArrayAdapter<String> adapter;
    Button offsetBtn, incrBtn1, incrBtn2, decrBtn1, decrBtn2;
    LinearLayout adjustOffsetLayout;
    TextView offsetRatioTextView, odometerOffsetTextView;

    BBLogListAdapter mBBLogListAdapter;
    /**
     * The rows the list shows; BBLogListAdapter reads this field on every call, so giving it a new
     * list and then calling notifyDataSetChanged is enough to show new data.
     */
    private ArrayList<String> logItems = new ArrayList<String>();
    /**
     * Filled again by each readDataFromLogFile call and then copied into logItems.
     */
    private ArrayList<String> logItemsTemp = new ArrayList<String>();
    /**
     * Null means no refresh is scheduled; onResume uses that to decide whether to reload, and
     * LoadLogFile creates a new Timer when it finds null.
     */
    private Timer autoUpdate;
    Logger logger;

    /**
     * Locale.US makes the decimal separator a '.', which getIntervals and
     * incermentOrDecrementDigit depend on when they split the text or search it for ".".
     */
    DecimalFormat decimalFormat_6_digit = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
    DecimalFormat decimalFormat_3_digit = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
    String vehicleUuid = "";
    private int isCancelled = 0;
    /**
     * Holds "Info" until the end of onCreate reads the LogType setting, so the first load, run
     * from the top of onCreate, keeps only INFO lines.
     */
    String change_logtype = "Info";
    /**
     * Starts true so the first load and refresh jump to the newest line; onScroll then keeps it up
     * to date.
     */
    boolean isScrollToLast = true;

    double odometerOffset = 0d; // odometer offset integer and decimal
    /**
     * Held only in memory while the panel is edited; it reaches the Vehicle row only when Save or
     * Clear is pressed.
     */
    double offsetRatio = 0d;

    /**
     * One tap or one repeat step moves the odometer offset by 0.001.
     */
    double decimalFraction_OdometerOffset = 0.001;

    /**
     * Set by a long press and cleared by ACTION_UP on the same button; while one is true,
     * RepetetiveUpdater keeps posting itself.
     */
    private boolean autoIncrementOffsetRatio = false;
    private boolean autoDecrementOffsetRatio = false;
    private boolean autoIncrementOdoOffset = false;
    private boolean autoDecrementOdoOffset = false;

    /**
     * Delay in milliseconds between repeat steps, about twenty steps a second while a button is
     * held.
     */
    private final long REPEAT_DELAY = 50;
    /**
     * Created during field setup on the UI thread, so the posted RepetetiveUpdater runs on the UI
     * thread and can change views.
     */
    private Handler repeatUpdateHandler = new Handler();

    /**
     * Found through getSeekbarWithIntervals, which looks it up once and caches it.
     */
    private SeekbarWithIntervals seekbarWithIntervals = null;

    /**
     * Formatted text of offsetRatio with six decimals; getIntervals builds it again each time
     * before splitting it into digits.
     */
    private String offsetRatioTextValue = "0.000000";
    /**
     * Seekbar position of the selected digit: 0 is the first character left of the point, 1 is the
     * point itself and is skipped, and 2 and up are the digits after it.
     */
    private int seekBarIndex = 0;

    TextView signTextView;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView; the list and its adapter come through ListActivity's own
        // list handling, and change_logtype still holds its "Info" default at this point.
        try {
            LoadLogFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned here, so getData and updateVehicleOffset must not run before onCreate.
        dbAdapter = IDDLDbAdapter.getInstance(getApplicationContext());
        logger = LoggerFactory.getLogger("BB_LOGS");
        setContentView(R.layout.blackbox_logs);

        // The bottom bar is optional in the layout; when it is present, the More tab is
        // highlighted.
        if (findViewById(R.id.MoreTab) != null) {
            LinearLayout more = (LinearLayout) findViewById(R.id.MoreTab);
            setTabBarStyle(more);
        }

        listView = (ListView) findViewById(android.R.id.list);
        // Lets onScroll keep isScrollToLast current as the user scrolls.
        listView.setOnScrollListener(this);
        if (builder == null) {
            builder = new StringBuilder();
        }

        // The uuid in the Vehicle table that every offset read and write targets; with no setting
        // it is empty and matches only a row whose uuid is empty.
        vehicleUuid = getSetting("BBUuid", "");

        View backbutton = findViewById(R.id.backdone);
        backbutton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(BlackBoxLogActivity.this, MainFragmentActivity.class);
                i.putExtra("more", "BlackBoxTabMain");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                BlackBoxLogActivity.this.finish();

            }
        });

        // The OpenOffsetView extra only has to be present; its value is not read.
        Bundle bundle = getIntent().getExtras();
        boolean calibrateView = false;
        if (bundle != null) {
            if (bundle.getString("OpenOffsetView") != null) {
                calibrateView = true;
            }
        }


        offsetBtn = (Button) findViewById(R.id.offsetBtn);
        adjustOffsetLayout = (LinearLayout) findViewById(R.id.adjustOffsetLayout);
        offsetRatioTextView = (TextView) findViewById(R.id.offsetRatioVal);
        odometerOffsetTextView = (TextView) findViewById(R.id.odoOffsetVal);
        signTextView = (TextView) findViewById(R.id.signTextView);
        incrBtn1 = (Button) findViewById(R.id.incrBtn1);
        incrBtn2 = (Button) findViewById(R.id.incrBtn2);
        decrBtn1 = (Button) findViewById(R.id.decrBtn1);
        decrBtn2 = (Button) findViewById(R.id.decrBtn2);
        Button email = (Button) findViewById(R.id.log_email);

        // Hides the odometer offset row and its buttons, so only the offset ratio can be edited
        // from this screen.
        findViewById(R.id.entriestitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.odoOffsetText).setVisibility(View.GONE);
        odometerOffsetTextView.setVisibility(View.GONE);
        incrBtn2.setVisibility(View.GONE);
        decrBtn2.setVisibility(View.GONE);


        // set round-down option
        decimalFormat_3_digit.setRoundingMode(RoundingMode.DOWN);
        // RoundingMode.DOWN truncates instead of rounding: 1.2345679 is shown as 1.234567 and
        // 0.0019999 as 0.001.
        decimalFormat_6_digit.setRoundingMode(RoundingMode.DOWN);
        seekbarWithIntervals = getSeekbarWithIntervals();

        // The offset button and the auto-open of the panel depend on the ELD setting being the
        // text "true"; the periodic refresh checks the same setting again.
        if (getSetting("ELD", "").equals("true")) {
            offsetBtn.setVisibility(View.VISIBLE);
            if (calibrateView)
                openOffsetView();
        }

        offsetBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.i("     Pressed 'Offset' button...");
                openOffsetView();
            }
        });

        // Hides the panel and enables the offset button again, with the normal background; edited
        // values are neither saved nor reset.
        findViewById(R.id.offsetDoneBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.i("     Calibrate Offset view 'Done' button pressed.");
                adjustOffsetLayout.setVisibility(View.GONE);
                offsetBtn.setEnabled(true);
                offsetBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_navbar));
            }
        });

        // Saves the text of both values truncated to six decimals, not the raw doubles.
        findViewById(R.id.saveOffsetBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // insert calibrated offset values into Vehicle table
                LogUtil.i("     Saved Offset Values in vehicle record.");
                LogUtil.i("     Calibrated Offset Ratio = " + decimalFormat_6_digit.format(offsetRatio));
                LogUtil.i("     Calibrated Odometer Offset = " + decimalFormat_6_digit.format(odometerOffset));
                updateVehicleOffset(decimalFormat_6_digit.format(offsetRatio), decimalFormat_6_digit.format(odometerOffset));

            }
        });

        // Zeroes the database row and the in-memory values, then rebuilds the seekbar digits from
        // the new 0.000000.
        findViewById(R.id.offsetClearBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // clear offset values from vehicle table
                LogUtil.i("     Cleared Offset values from vehicle record.");
                updateVehicleOffset("0", "0");
                offsetRatio = 0;
                odometerOffset = 0;
                offsetRatioTextValue = "0.000000";

                seekbarWithIntervals.refreshSeekbar(getIntervals());

                offsetRatioTextView.setText(decimalFormat_6_digit.format(offsetRatio));
                odometerOffsetTextView.setText(decimalFormat_6_digit.format(odometerOffset));
            }
        });

        // Writes zeros into the Vehicle row before opening the calibrate screen in
        // MainFragmentActivity, then closes this activity.
        findViewById(R.id.calibrateBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // navigate to calibrate offset view

                LogUtil.i("     Pressed 'Calibrate' button.");
                // insert 0 offset values in vehicle table
                LogUtil.i("     Setting vehicle offset values to 0.");
                updateVehicleOffset("0", "0");

                Intent i = new Intent(getApplicationContext(), MainFragmentActivity.class);
                i.putExtra("more", "CalibrateOffset");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                BlackBoxLogActivity.this.finish();

            }
        });

        // increment offset ratio click
        incrBtn1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The seekbar is rebuilt after each step because the digit count or sign can
                // change, for example 9.5 becomes 10.5 and gains a digit.
                incrementOffsetRatio();
                seekbarWithIntervals.refreshSeekbar(getIntervals());
            }
        });

        // increment offset ratio continuously (long-press)
        incrBtn1.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Sets the flag and starts the repeat chain; the touch listener below ends it on
                // release.
                autoIncrementOffsetRatio = true;
                repeatUpdateHandler.post(new RepetetiveUpdater());

                return false;
            }
        });

        // increment odometer offset click
        incrBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adds one step of 0.001 through incrementOdometerOffset.
                incrementOdometerOffset();
            }
        });

        // increment odometer offset continuously (long-click)
        incrBtn2.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Same repeat chain as the ratio buttons, but stepping the odometer offset.
                autoIncrementOdoOffset = true;
                repeatUpdateHandler.post(new RepetetiveUpdater());
                return false;
            }
        });

        // increment offset ratio end-point
        incrBtn1.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releasing the button clears the flag, so the next RepetetiveUpdater run posts no
                // successor and the chain stops; returning false lets click and long-click
                // handling go on as normal.
                if (event.getAction() == MotionEvent.ACTION_UP && autoIncrementOffsetRatio) {
                    autoIncrementOffsetRatio = false;
                }
                return false;
            }
        });

        // increment odometer offset end-point
        incrBtn2.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && autoIncrementOdoOffset) {
                    autoIncrementOdoOffset = false;
                }
                return false;
            }
        });

        // decrement offset ratio click
        decrBtn1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same digit selected on the seekbar as the increment button.
                decrementOffsetRatio();
                seekbarWithIntervals.refreshSeekbar(getIntervals());

            }
        });

        // decrement offset ratio continuously (long-click)
        decrBtn1.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Starts the repeat chain for decrementing the ratio; decrBtn1's touch listener
                // ends it.
                autoDecrementOffsetRatio = true;
                repeatUpdateHandler.post(new RepetetiveUpdater());

                return false;
            }
        });

        // decrement odometer offset click
        decrBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                decrementOdometerOffset();
            }
        });

        // decrement odometer offset continuously (long-click)
        decrBtn2.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                autoDecrementOdoOffset = true;
                repeatUpdateHandler.post(new RepetetiveUpdater());

                return false;
            }
        });


        // decrement offset ratio end-point
        decrBtn1.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ends the decrement repeat chain for the offset ratio on release.
                if (event.getAction() == MotionEvent.ACTION_UP && autoDecrementOffsetRatio) {
                    autoDecrementOffsetRatio = false;
                }
                return false;
            }
        });

        // decrement odometer offset end-point
        decrBtn2.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ends the odometer decrement repeat chain on release.
                if (event.getAction() == MotionEvent.ACTION_UP && autoDecrementOdoOffset) {
                    autoDecrementOdoOffset = false;
                }
                return false;
            }
        });

        seekbarWithIntervals.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the drag ends, the thumb snaps to seekBarIndex, which may differ from the
                // raw progress because of the skip rule below.
                seekbarWithIntervals.setProgress(seekBarIndex);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Position 1 is the decimal point and is never kept: moving right from 0 onto 1
                // goes to 2, and moving left from 2 onto 1 goes back to 0.
                int backupProgress = progress;

                // avoid decimal value fall on position 1
                if (seekBarIndex == 0 && progress == 1) {
                    progress = backupProgress + 1;
                }
                if (seekBarIndex == 2 && progress == 1) {
                    progress = backupProgress - 1;
                }
                // The corrected index is stored here; the thumb itself moves only when
                // onStopTrackingTouch sets the progress.
                seekBarIndex = progress;
            }
        });

        email.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                send_logs();
            }
        });
        // Read only here, so a change to LogType shows only when this activity is created again.
        change_logtype = getSetting("LogType", "Verbose");
        // Tries to show the last row; the timer and the posted runnable in LoadLogFile also scroll
        // to the end.
        listView.setSelection(listView.getCount() - 1);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getId() == android.R.id.list) {
            // Example: first visible 90 and 10 visible of 100 rows gives 100 >= 100, so the list
            // counts as being at the bottom; scrolling up to row 80 gives 90 < 100 and the
            // auto-refresh stops reading.
            int position = firstVisibleItem + visibleItemCount;
            if (position >= totalItemCount) {
                isScrollToLast = true;
            } else {
                isScrollToLast = false;
            }
        }
    }

    @SuppressLint("NewApi")
    public void incrementOffsetRatio() {
        
        // Steps the digit chosen on the seekbar; see incermentOrDecrementDigit for how the index
        // maps to a power of ten.
        offsetRatio = incermentOrDecrementDigit(seekBarIndex, offsetRatio, true);
        offsetRatioTextView.setText(decimalFormat_6_digit.format(offsetRatio));

    }

    public void incrementOdometerOffset() {
        // Fixed step of 0.001, whatever digit is selected on the seekbar.
        odometerOffset += decimalFraction_OdometerOffset + 0;

        odometerOffsetTextView.setText(decimalFormat_6_digit.format(odometerOffset));
    }

    public void decrementOffsetRatio() {
        offsetRatio = incermentOrDecrementDigit(seekBarIndex, offsetRatio, false);
        offsetRatioTextView.setText(decimalFormat_6_digit.format(offsetRatio));
    }

    public void decrementOdometerOffset() {
        // Fixed step of 0.001; the value can go below zero.
        odometerOffset -= decimalFraction_OdometerOffset;
        odometerOffsetTextView.setText(decimalFormat_6_digit.format(odometerOffset));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic refresh so the TimerTask no longer posts work to this destroyed
        // activity.
        isCancelled = 1;
        MWProgressHUD.dismiss();
        if (autoUpdate != null) {
            autoUpdate.cancel();
            autoUpdate = null;
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when onPause has nulled the timer; right after onCreate the timer already
        // exists, so the first onResume does not read the file a second time.
        if (autoUpdate == null) {
            try {
                LoadLogFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (autoUpdate != null) {
            // A cancelled java.util.Timer can't take new tasks, so it is also nulled, letting
            // LoadLogFile create a fresh one.
            autoUpdate.cancel();
        }
        autoUpdate = null;
        // Dropping the adapter makes the next LoadLogFile build a new one.
        mBBLogListAdapter = null;
        
    }

    @Override
    public void onStart() {
        super.onStart();
        // Raises the shared visible-screen counter; onStop lowers it again, so the two calls must
        // stay paired.
        GlobalData.appvisibility = GlobalData.appvisibility + 1;
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the settings dialog from showSettingsDialog if it is still showing when the
        // activity leaves the screen.
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        }
        GlobalData.appvisibility = GlobalData.appvisibility - 1;
        
    }

    /* **************** Bottom Tab Menu Clicks **************** */

    public void getMore(View v) {
        // Opens MainFragmentActivity on the tab named in the "more" extra; CLEAR_TOP clears
        // activities above it in the task.
        Intent i = new Intent(this, MainFragmentActivity.class);
        i.putExtra("more", "more");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void getInspections(View v) {

        Intent i = new Intent(this, MainFragmentActivity.class);
        i.putExtra("more", "inspection");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void getEquipments(View v) {

        Intent i = new Intent(this, MainFragmentActivity.class);
        i.putExtra("more", "vehicle");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void getLogs(View v) {

        Intent i = new Intent(this, MainFragmentActivity.class);
        i.putExtra("more", "log");
        i.setFlags(40);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Set Tab Bar Style
     *
     * @param linearLayout
     */
    private void setTabBarStyle(LinearLayout linearLayout) {

        // Highlights the tab passed in, with the selected background, icon tint and text color,
        // then dims every other tab found in the layout.
        linearLayout.setBackgroundColor(getResources().getColor(R.color.TabBarButtonHightlightColor));

        if (linearLayout.getId() == R.id.logmenu) {
            final ImageView logimg = (ImageView) findViewById(R.id.logimg);
            final Drawable drawablelogimg = logimg.getDrawable();
            drawablelogimg.setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.log_tab_text);
            textView.setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (linearLayout.getId() == R.id.inspectiontab) {
            final ImageView logimg = (ImageView) findViewById(R.id.inspecimg);
            final Drawable drawablelogimg = logimg.getDrawable();
            drawablelogimg.setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.ins_tab_text);
            textView.setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (linearLayout.getId() == R.id.EquipmentTab) {
            final ImageView logimg = (ImageView) findViewById(R.id.eqpimg);
            final Drawable drawablelogimg = logimg.getDrawable();
            drawablelogimg.setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.eqp_tab_text);
            textView.setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (linearLayout.getId() == R.id.ReportsTab) {
            final ImageView rimg = (ImageView) findViewById(R.id.reportimg);
            final Drawable drawablelogimg = rimg.getDrawable();
            drawablelogimg.setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.report_tab_text);
            textView.setTextColor(getResources().getColor(R.color.SelectedTextColor));
        } else if (linearLayout.getId() == R.id.MoreTab) {
            final ImageView rimg = (ImageView) findViewById(R.id.moreimg);
            final Drawable drawablelogimg = rimg.getDrawable();
            drawablelogimg.setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.more_tab_text);
            textView.setTextColor(getResources().getColor(R.color.SelectedTextColor));
        }

        // Each other tab gets a transparent background, a grey multiply tint on its icon and the
        // normal title color; tabs missing from the layout are skipped.
        if (findViewById(R.id.logmenu) != null && linearLayout.getId() != R.id.logmenu) {
            findViewById(R.id.logmenu).setBackgroundColor(0x00000000);

            final ImageView log = (ImageView) findViewById(R.id.logimg);
            final Drawable drawablelog = log.getDrawable();

            drawablelog.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.log_tab_text);
            textView.setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }

        if (findViewById(R.id.inspectiontab) != null && linearLayout.getId() != R.id.inspectiontab) {
            findViewById(R.id.inspectiontab).setBackgroundColor(0x00000000);

            final ImageView log = (ImageView) findViewById(R.id.inspecimg);
            final Drawable drawablelog = log.getDrawable();

            drawablelog.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.ins_tab_text);
            textView.setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }

        if (findViewById(R.id.EquipmentTab) != null && linearLayout.getId() != R.id.EquipmentTab) {
            findViewById(R.id.EquipmentTab).setBackgroundColor(0x00000000);

            final ImageView log = (ImageView) findViewById(R.id.eqpimg);
            final Drawable drawablelog = log.getDrawable();

            drawablelog.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.eqp_tab_text);
            textView.setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }

        if (findViewById(R.id.ReportsTab) != null && linearLayout.getId() != R.id.ReportsTab) {
            findViewById(R.id.ReportsTab).setBackgroundColor(0x00000000);

            final ImageView log = (ImageView) findViewById(R.id.reportimg);
            final Drawable drawablelog = log.getDrawable();

            drawablelog.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.report_tab_text);
            textView.setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }

        if (findViewById(R.id.MoreTab) != null && linearLayout.getId() != R.id.MoreTab) {
            findViewById(R.id.MoreTab).setBackgroundColor(0x00000000);

            final ImageView log = (ImageView) findViewById(R.id.moreimg);
            final Drawable drawablelog = log.getDrawable();

            drawablelog.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
            TextView textView = (TextView) findViewById(R.id.more_tab_text);
            textView.setTextColor(getResources().getColor(R.color.TabsTitleColor));
        }
    }

    public void getReports(View view) {
        Intent i = new Intent(this, MainFragmentActivity.class);
        i.putExtra("more", "reports");
        i.setFlags(40);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void copyFileUsingStream(File source, File dest) throws IOException {
        // Creates the destination if it is missing; FileOutputStream then overwrites it from the
        // start.
        if (!dest.exists()) {
            dest.createNewFile();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KiB chunks until read returns -1 at end of file.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    public void send_logs() {
        // Asks for both storage permissions and returns; onRequestPermissionsResult calls
        // send_logs again once the first result is granted.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(BlackBoxLogActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, PermissionUtils.STORAGE_PERMISSION_REQUEST_CODE);
            return;
        }

        // With nothing loaded, shows a toast and closes this activity instead of sending an empty
        // report.
        if (logItems == null || logItems.size() == 0) {
            Toast.makeText(this, "No Black Box Logs to Send", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String VersionName = "";
        try {
            VersionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Writes the release date and app version through the BB_LOGS logger just before the log
        // file is copied.
        logger.info("####(MainActivity) Release Date = " + getApplicationContext().getResources().getString(R.string.releaseDate));
        logger.info("####(MainActivity) Application Version = " + VersionName);

        // ACTION_SEND_MULTIPLE lets the log copy and the snoop file go as attachments on one
        // message.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Black Box Logs");
        // The support address from resources goes in CC; no To address is set, so the user picks
        // the recipient in the mail app.
        String[] carbon_copy = {getResources().getString(R.string.customer_support_email)};
        emailIntent.putExtra(Intent.EXTRA_CC, carbon_copy);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailContents());

        // The log is copied to a folder under external storage, deleting any copy left from
        // before, so the attachment matches the file at send time.
        File file = new File(SharedPrefUtil.getLogFilePath() + "logcat.txt");
        File destLogFile = new File(Environment.getExternalStorageDirectory() + File.separator + "iDDL_Logs");
        if (!destLogFile.exists()) {
            destLogFile.mkdirs();
        }
        File destLogFile1 = new File(Environment.getExternalStorageDirectory() + File.separator + "iDDL_Logs" + File.separator + "logcat.txt");
        if (destLogFile1.exists()) {
            destLogFile1.delete();
        }

        try {
            copyFileUsingStream(file, destLogFile1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Makes the copy readable by every user, so the receiving mail app can open it.
        destLogFile1.setReadable(true, false);
        String HCILogfilepath = "";
        try {
            // The Bluetooth stack config is read as a properties file; its BtSnoopFileName entry
            // gives the path of the snoop log, if one is set.
            FileInputStream inputStream1 = new FileInputStream(File.separator + "etc" + File.separator + "/bluetooth/bt_stack.conf");
            Properties prop = new Properties();
            prop.load(inputStream1);
            HCILogfilepath = prop.getProperty("BtSnoopFileName");
            logger.info("     HCI Log File Path = " + HCILogfilepath);
        } catch (Exception e) {
            logger.info("     Not able to find bt_stack.conf file.");
            Toast.makeText(getApplicationContext(), "Not able to find bt_stack.conf file.", Toast.LENGTH_SHORT).show();
        }
        try {
            ArrayList<Uri> files = new ArrayList<>();
            // The authority string must match a FileProvider declared in the manifest, and the
            // file must lie under one of its configured paths.
            files.add(FileProvider.getUriForFile(this, "com.valvotec.auto_ifta.provider", destLogFile1));

            // The snoop file is attached only when the config names a path and that file exists;
            // otherwise only the log copy is sent.
            if (HCILogfilepath != null && !HCILogfilepath.equals("")) {
                File BTfile = new File(HCILogfilepath);
                if (BTfile.exists()) {
                    BTfile.setReadable(true, false);
                    files.add(FileProvider.getUriForFile(this, "com.valvotec.auto_ifta.provider", BTfile));
                } else {
                    Toast.makeText(getApplicationContext(), "HCI file not present in filesystem. Check in Developer Section that btsnoop file log is activated", Toast.LENGTH_SHORT).show();
                    logger.info("     HCI file not present in filesystem. Check in Developer Section that btsnoop file log is activated.");
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        } catch (NullPointerException nex) {
            nex.printStackTrace();
        }
        // The chooser lets the user pick which app handles the send intent.
        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    public void LoadLogFile() {
        if (logItems != null) {
            logItems.clear();
        } else {
            logItems = new ArrayList<>();
        }

        // Shown and dismissed within this same synchronous call on the UI thread.
        MWProgressHUD.showProgressHUD(BlackBoxLogActivity.this, "Loading...");
        readDataFromLogFile();
        // Copies the freshly read lines into a new list, so the adapter never sees logItemsTemp
        // while it is being refilled.
        logItems = new ArrayList<>(logItemsTemp);
        if (mBBLogListAdapter == null) {
            mBBLogListAdapter = new BBLogListAdapter();
        }
        mBBLogListAdapter.notifyDataSetChanged();
        // Called after the data changes, so the list picks up the adapter with the current rows.
        setListAdapter(mBBLogListAdapter);
        if (isScrollToLast) {
            setListAdapter(mBBLogListAdapter);
        }

        if (autoUpdate == null) {
            autoUpdate = new Timer();
        }
        if (isScrollToLast && listView != null) {
            // Posted so the jump to the last row runs after the list has laid out its new rows; at
            // that point getCount reflects the new data.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (mBBLogListAdapter != null)
                        mBBLogListAdapter.notifyDataSetChanged();
                    listView.setSelection(listView.getCount() - 1);
                }
            });
        }
        MWProgressHUD.dismiss();
        if (mBBLogListAdapter != null)
            mBBLogListAdapter.notifyDataSetChanged();

        // First run after 10 s, then every 10 s. TimerTask runs on the Timer's own thread, so the
        // work is handed to runOnUiThread before it touches views or the adapter's list.
        autoUpdate.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Skips reading while the user is scrolled up, so the list doesn't move
                        // under them.
                        if (isScrollToLast) {
                            readDataFromLogFile();
                            logItems = new ArrayList<>(logItemsTemp);
                            if (mBBLogListAdapter != null) {
                                mBBLogListAdapter.notifyDataSetChanged();
                            }
                            listView.setSelection(listView.getCount() - 1);
                        }
                        // Shows or hides the offset button on each tick, following the current ELD
                        // setting.
                        if (getSetting("ELD", "").equals("true")) {
                            offsetBtn.setVisibility(View.VISIBLE);
                        } else {
                            offsetBtn.setVisibility(View.GONE);
                        }
                    }
                });
            }

        }, 10000, 10000);
    }

    public void clear_logs(View v) {
        try {
            // Calls onPause to cancel and drop the timer; otherwise LoadLogFile below would add a
            // second repeating task.
            onPause();
            File file = new File(SharedPrefUtil.getLogFilePath() + "logcat.txt");
            if (file.exists()) {
                // A FileWriter without append empties the file, and writing "" leaves it at length
                // zero.
                FileWriter fw = new FileWriter(file);
                fw.write("");
                fw.close();
            } else {
                LoggerFactory.getLogger("BB_LOGS");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Reloads the now empty file, creates a new adapter and starts a new refresh timer.
            LoadLogFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's TextView in the view's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView bb_logs;
    }

    /**
     * Inner class with no list of its own: every call reads the activity's current logItems.
     */
    private class BBLogListAdapter extends BaseAdapter {

        private LayoutInflater mInflator;

        public BBLogListAdapter() {
            super();
            mInflator = BlackBoxLogActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return logItems.size();
        }

        @Override
        public Object getItem(int i) {
            return logItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as the id; rows have no stable ids.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // A row is inflated only when the list has no recycled view to give.
                view = mInflator.inflate(R.layout.blackbox_log_items, null);
                viewHolder = new ViewHolder();
                viewHolder.bb_logs = (TextView) view.findViewById(R.id.bb_logs);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            try {
                // The guard skips setText when the list is empty; a recycled row then keeps its
                // old text.
                if (logItems != null && logItems.size() > 0)
                    viewHolder.bb_logs.setText(logItems.get(i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Builds the email body: a device section from the DeviceRecord JSON setting, followed by a
     * driver section from the first non-deleted driver row. Any exception leaves the result as an
     * empty string, so a partly built body is never returned.
     */
    private String getEmailContents() {
        StringBuffer builder = new StringBuffer("\n\nDevice Information :-");
        StringBuffer builder1 = new StringBuffer("\n\nIDDLDriverInformation :-");
        String returnString = "";
        try {
            // Each key in DeviceRecord holds an object whose "value" field is the text shown;
            // missing keys leave the label with no value after it.
            if (!getSetting("DeviceRecord", "").equals("")) {
                JSONObject json1 = new JSONObject(getSetting("DeviceRecord", ""));
                builder.append("\n");
                builder.append("Device Name = ");
                if (json1.has("Device Name")) {
                    builder.append(json1.getJSONObject("Device Name").getString("value"));
                }
                builder.append("\n");
                builder.append("OS version = ");
                if (json1.has("OS version")) {
                    builder.append(json1.getJSONObject("OS version").getString("value"));
                }
                builder.append("\n");
                builder.append("Application Version = ");
                if (json1.has("Application Version")) {
                    builder.append(json1.getJSONObject("Application Version").getString("value"));
                }

                builder.append("\n");
                builder.append("Release Date = ");
                builder.append(getResources().getString(R.string.releaseDate));

            }
            builder.append("\n");
            // Takes the oldest non-deleted row by created time; getData has already moved the
            // cursor to the first row.
            Cursor c1 = getData("*", "IDDLDriverInformation", "WHERE deleted != 1 ORDER BY created ASC LIMIT 1");
            c1.moveToFirst();
            // With no driver row, only the section heading is added after the device section.
            if (c1.getCount() > 0) {
                builder1.append("\n");
                builder1.append("UserID - " + getSetting("username", "") + "\n");
                builder1.append("Phone Number - " + c1.getString(c1.getColumnIndex("Phone_Number")) + "\n");
                builder1.append("Carrier - " + c1.getString(c1.getColumnIndex("Carrier")) + "\n");
                builder1.append("Driver License - " + c1.getString(c1.getColumnIndex("Drivers_License")) + "\n");
                builder1.append("Default Ruleset - " + c1.getString(c1.getColumnIndex("Default_Ruleset")) + "\n");
                builder1.append("Group - " + c1.getString(c1.getColumnIndex("Group")) + "\n");
                builder1.append("Co-Driver - " + c1.getString(c1.getColumnIndex("Co-Driver")) + "\n");
                builder1.append("State - " + c1.getString(c1.getColumnIndex("State")) + "\n");
                builder1.append("Carrier Registration ID - " + c1.getString(c1.getColumnIndex("Carrier_Registration_ID")) + "\n");
                builder1.append("Division - " + c1.getString(c1.getColumnIndex("Division")) + "\n");
                builder1.append("Main Office Address - " + c1.getString(c1.getColumnIndex("Main_Office_Address")) + "\n");
                builder1.append("Driver Address - " + c1.getString(c1.getColumnIndex("Driver_Address")) + "\n");
                builder1.append("Carrier ID - " + c1.getString(c1.getColumnIndex("Carrier_ID")) + "\n");
                builder1.append("Email - " + c1.getString(c1.getColumnIndex("Email")) + "\n");
                builder1.append("DriverID - " + c1.getString(c1.getColumnIndex("DriverID")) + "\n");
                builder1.append("Country - " + c1.getString(c1.getColumnIndex("Country")) + "\n");
                builder1.append("Postal Code - " + c1.getString(c1.getColumnIndex("Postal_Code")) + "\n");
                builder1.append("Time Zone - " + c1.getString(c1.getColumnIndex("Time_Zone")) + "\n");
                builder1.append("Name - " + c1.getString(c1.getColumnIndex("Name")) + "\n");
                builder1.append("Home Terminal - " + c1.getString(c1.getColumnIndex("Home_Terminal")) + "\n");
                builder1.append("\n\n");
                builder1.append("============ \n");

            }
            builder.append(builder1);
            returnString = builder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnString;
    }

    /**
     * Builds the SELECT from its three parts by plain string concatenation, so callers must quote
     * values inside whereClause themselves.
     */
    public Cursor getData(String columns, String tableName, String whereClause) {
        Cursor c = null;
        String query1 = whereClause;
        // Wraps the column name MCTD# in double quotes, since a '#' in a bare identifier would not
        // parse.
        query1 = query1.replace("MCTD#", "\"MCTD#\"");
        c = dbAdapter.rawQuery("SELECT " + columns + " FROM " + tableName + " " + query1, null);
        // Moves to the first row, so callers can read columns straight away when getCount is above
        // zero.
        c.moveToFirst();
        return c;
    }

    /**
     * Reads from the private "IDDLPref" preferences; on an exception it returns "" instead of the
     * given default.
     */
    public String getSetting(String key, String defaultValue) {
        try {
            SharedPreferences pref = getSharedPreferences("IDDLPref", MODE_PRIVATE);
            return pref.getString(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public void readDataFromLogFile() {
        // A new list each time, so LoadLogFile's copy in logItems is never changed by a later
        // read.
        logItemsTemp = new ArrayList<>();
        try {
            // Mode "rw" creates the file when it is missing, so a missing file alone does not
            // throw FileNotFoundException; a missing folder does.
            Raf = new RandomAccessFile(SharedPrefUtil.getLogFilePath() + "logcat.txt", "rw");
            // Keeps the list short by reading only the last 51200 bytes (50 KiB); for example a
            // 200000-byte file is read from byte 148800.
            if (Raf.length() > 51200) {
                Raf.seek(Raf.length() - 51200);

            } else {
                Raf.seek((long) 0);
            }
            String strLine;
            Raf.readLine(); // Skip the first line, which the seek may have cut off
            while ((strLine = Raf.readLine()) != null) {
                // "Info" keeps lines containing INFO, "Verbose" keeps every line, and "Error"
                // keeps lines containing ERROR; any other LogType value keeps none.
                if (change_logtype.equalsIgnoreCase("Info")) {
                    if (strLine.contains("INFO"))
                        logItemsTemp.add(strLine);
                } else if (change_logtype.equalsIgnoreCase("Verbose")) {
                    logItemsTemp.add(strLine);
                } else if (change_logtype.equalsIgnoreCase("Error")) {
                    if (strLine.contains("ERROR"))
                        logItemsTemp.add(strLine);
                }
            }
            Raf.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(), "File not found .", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * inserts offset values into vehicle table
     */
    private void updateVehicleOffset(String offsetRatio, String odometerOffset) {

        try {
            // Doubling single quotes keeps each value inside its SQL string literal; the values
            // are stored as the formatted text passed in.
            String updateOffsetQuery = "UPDATE Vehicle SET Offset_Ratio = '" + offsetRatio.replace("'", "''")
                    + "', Odometer_Offset = '" + odometerOffset.replace("'", "''")
                    + "'  WHERE uuid = '" + vehicleUuid.replace("'", "''") + "'";
            dbAdapter.execSQL(updateOffsetQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * opens Offset view and sets initial textview values to vehicle's offset values
     */
    private void openOffsetView() {
        // Shows the panel, disables and greys the offset button while it is open, and loads the
        // saved values for the current vehicle.
        LogUtil.i("    Calibrate Offset View is visible...");
        adjustOffsetLayout.setVisibility(View.VISIBLE);

        // Keep the offset button not clickable
        offsetBtn.setEnabled(false);
        offsetBtn.setBackgroundResource(R.drawable.round_button_navbar_hover);

        // set initial values of offset ratio & offset on textview
        Cursor c = null;
        try {
            // When no row matches, the cursor is empty and the values already in memory are kept.
            c = getData("Offset_Ratio, Odometer_Offset", "Vehicle", "WHERE deleted != 1 AND uuid = '" + vehicleUuid.replace("'", "''") + "'");
            if (c != null) {
                if (c.getCount() > 0) {
                    offsetRatio = c.getDouble(c.getColumnIndex("Offset_Ratio"));
                    odometerOffset = c.getDouble(c.getColumnIndex("Odometer_Offset"));
                }
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The text and the seekbar digits are built from the same value, so the seekbar positions
        // line up with the characters shown.
        offsetRatioTextValue = decimalFormat_6_digit.format(offsetRatio);
        offsetRatioTextView.setText(decimalFormat_6_digit.format(offsetRatio)); // offset ratio

        odometerOffsetTextView.setText(decimalFormat_6_digit.format(odometerOffset)); // odometer offset

        List<String> values = getIntervals();
        seekbarWithIntervals.setIntervals(values);
    }

    private List<String> getIntervals() {
        // Splits the formatted ratio into one entry per character for the seekbar and shows the
        // minus sign in a separate view. Example: -0.5 becomes "-0.500000", the sign view shows
        // "-", and the list is 0 . 5 0 0 0 0 0.
        offsetRatioTextValue = decimalFormat_6_digit.format(offsetRatio);
        int startIndex = 0;
        // check if offset ratio is negative
        if (offsetRatioTextValue.startsWith("-")) {
            signTextView.setText("-");
            startIndex = 1; // skip the "-" sign
        } else {
            signTextView.setText("");
            startIndex = 0;
        }

        // strip off '-' sign and split into single characters
        List<String> values = new ArrayList<String>(Arrays.asList(offsetRatioTextValue.substring(startIndex, offsetRatioTextValue.length()).split("")));
        // remove empty item at start of list
        if (!values.isEmpty() && values.get(0).isEmpty())
            values.remove(0);
        return values;
    }

    private SeekbarWithIntervals getSeekbarWithIntervals() {
        // Looked up on first use only; later calls return the cached view.
        if (seekbarWithIntervals == null)
            seekbarWithIntervals = (SeekbarWithIntervals) findViewById(R.id.seekbarWithIntervals);
        return seekbarWithIntervals;
    }

    /**
     * Adds or subtracts the place value of the digit at a seekbar position and returns the new
     * value. Position 1 is the point and returns the value unchanged; higher positions drop by one
     * to skip it. Example with 1.234567: the text is "1.234567" with the point at 1, position 2
     * becomes index 1, and the loop from 1 to 7 builds 1000000, so 0.1 is added or subtracted;
     * position 0 steps the value by 1.
     */
    @SuppressLint("NewApi")
    private double incermentOrDecrementDigit(int index, double value, boolean flag) {
        double returnValue = 0;
        // The absolute value is formatted, so a leading minus sign does not shift the character
        // positions.
        String dataset = decimalFormat_6_digit.format(Math.abs(value));

        int decimalIndex = dataset.indexOf("."); // get index of decimal point '.'

        if (index == 1) {// "." handling
            return value;
        } else if (index > 1) {
            index = index - 1;
        }

        // Index 0, or any index left of the point, changes the value by a whole unit.
        if ((index == 0) || (index < decimalIndex)) { // integer part: change by 1
            if (flag)
                returnValue = value + 1;
            else
                returnValue = value - 1;
        } else {
            double decimalFraction = 0d;
            String decimalZero = "";
            // Writes a 1 at the chosen index and 0 elsewhere; with a one-digit integer part, index
            // 1 gives 0.1 and index 6 gives 0.000001.
            for (int i = decimalIndex; i <= (dataset.length() - decimalIndex); i++) {
                if (i == index) {
                    decimalZero = decimalZero + "1";
                } else {
                    decimalZero = decimalZero + "0";
                }
            }

            // Double.valueOf on the built text gives the fraction added to or taken from the
            // value.
            decimalFraction = Double.valueOf("0." + decimalZero); // fraction to be added to decimal portion

            if (flag)
                returnValue = value + decimalFraction;
            else
                returnValue = value - decimalFraction;

        }

        return returnValue;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Each run does one step for the first flag that is set, in the order below, then posts a new
     * instance after REPEAT_DELAY; with every flag cleared, nothing more is posted.
     */
    class RepetetiveUpdater implements Runnable {
        public void run() {

            if (autoIncrementOffsetRatio) {
                incrementOffsetRatio();
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(), REPEAT_DELAY);
            } else if (autoIncrementOdoOffset) {
                incrementOdometerOffset();
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(), REPEAT_DELAY);
            } else if (autoDecrementOffsetRatio) {
                decrementOffsetRatio();
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(), REPEAT_DELAY);
            } else if (autoDecrementOdoOffset) {
                decrementOdometerOffset();
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(), REPEAT_DELAY);
            }
            // Rebuilds the seekbar digits on every run, including the last run after release.
            seekbarWithIntervals.refreshSeekbar(getIntervals());
        }
    }

    /**
     * Kept so onStop can dismiss it while it is still showing.
     */
    Dialog customDialog = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // STORAGE_PERMISSION_REQUEST_CODE is the same request code used by send_logs. Sending resumes only when the first
        // result is granted, after a 500 ms delay.
        if (requestCode == PermissionUtils.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send_logs();
                    }
                }, 500);
            }
        }
    }

    /**
     * The Settings button closes the dialog and opens this app's details screen, where the user
     * can grant permissions by hand.
     */
    public void showSettingsDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customDialog = builder.create();
        customDialog.show();
    }

    private void openSettings() {
        // Opens the system app-details page for this package; request code 101 has no
        // onActivityResult handler in this class.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }
}
