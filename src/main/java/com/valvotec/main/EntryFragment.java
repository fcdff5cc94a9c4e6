/*
 * Shows one list screen for the record kind named by the "activity" argument, such as inspections,
 * equipment, loads, IFTA or driver logs. onCreateView sets the title, tabs and buttons for that
 * kind, binds an EntryAdapter to entriesList (or logEntriesList for DriverLog) and calls getData,
 * which replaces any running EntryLoadThread with a new one. Row taps, swipes and the new button
 * fill the shared uuid, fields, fieldsmultimedia and VehicleUUID and pass them to host callbacks
 * that onAttach requires. A "fragmentupdater" receiver reloads the list through getData. Helpers
 * compute inspection distances, match a paired Bluetooth device, round numbers and build equipment
 * queries.
 */
package com.valvotec.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.ScreenUtil;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.SwipeDetector;
import com.valvotec.util.SwipeDetector.Action;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on Common, from which it inherits the helpers used throughout without being defined here:
 * getSetting, setSetting, removeSetting, checkTable, select, attachImage, the getDefaultFields
 * family, isAlreadyOpened and dbAdapter.
 */
public class EntryFragment extends Common
{
	/**
	 * Root of the inflated layout. Every listener and getData find their child views through it,
	 * so getData and setButtonMore only work after onCreateView has assigned it.
	 */
	View view = null;
	/** bottom buttons of entries fragment */
	Button btn, backdone;
	Activity cxt;
	/**
	 * Application context taken once in onCreate. The receiver is registered and unregistered on
	 * this same object, and the preference and database helpers read through it.
	 */
	Context context;
	/**
	 * Installed as the list's touch listener, so by the time onItemClick runs it already knows
	 * whether the gesture was a horizontal swipe or a plain tap.
	 */
	SwipeDetector swipeDetector;
	/**
	 * Holds the vehicles linked to the inspection row just tapped. It is opened and closed within
	 * the click handler.
	 */
	Cursor curEqp;
	// listener methods for Entries Fragment
	OnEntrySelectedListener mCallback;
	FieldFragment.FieldListener fclick;
	DashBoardFragment.OnDashBoardClick dclick;
	/**
	 * Fields of the record being opened or created. A row tap or the new button replaces the list.
	 * Later handlers (btn1, the contact pick) reuse whatever the last action left here, and the
	 * contact pick writes indexes 0 to 3 directly.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Attachment descriptors sent along with fields. A row tap and the Vehicle, Load and Expense
	 * new paths clear and rebuild it, while btn1, btn2 and the permission callback only append a
	 * "Picture" entry.
	 */
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	/**
	 * Rows shown for every activity except DriverLog. Each map carries keys read on tap such as
	 * uuid, vin, vehiclename, numplate, blackboxSN, owner, vehicletype and completed.
	 */
	ArrayList<HashMap<String, String>> entriesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows shown for DriverLog, seeded in onCreateView from the serialized "LogEntriesList"
	 * preference. The delete handler edits this list in place so the adapter that holds it sees
	 * the change.
	 */
	ArrayList<HashMap<String, String>> logEntriesList = new ArrayList<HashMap<String, String>>();
	/**
	 * For a tapped inspection, one string per linked vehicle in the form Type, space, "=", uuid,
	 * "=", Name, space, "=", plate, space; for example "Truck =u1=Unit 5 =ABC123 ".
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	ApplicationUtil appUtil;
	/**
	 * Receiver object implementation
	 */
	FragmentReceiver entryFragRcv;
	/**
	 * The single loader thread. getData interrupts the previous one before starting another, and
	 * onDestroy interrupts it, so at most one load started by this fragment is meant to be live.
	 */
	Thread listUpdateThread;
	/** adapter object */
	EntryAdapter adapter;
	/** list view object */
	ListView listView;
	LogEntryFragment.FieldClickInterface click;
	Common.TabClick t;

	Logger logger;
	/**
	 * Set to the first "IFTA Type" value of a tapped IFTA record. It is also passed as the third
	 * argument to every new Field built for image attachments.
	 */
	String exttype;
	/**
	 * Request code for the contact picker, matched in onActivityResult. The permission callback
	 * reuses it when it starts the pick.
	 */
	private final int PICK_CONTACT = 1;
	/** blackbox integration */
	BlackBoxValues blackBoxValues;
	/**
	 * Day currently shown, in "yyyy-MM-dd" form. The previous and next buttons parse it, so it
	 * must hold a valid date whenever they are visible.
	 */
	String getdatesvalue;
	int index = 0;
	/**
	 * Record kind and table name. It is compared with equals everywhere, so when arguments are
	 * given they must include "activity"; a missing key would leave it null.
	 */
	String activity = "";
	int failureCount = 0;
	/**
	 * uuid starts random, is overwritten with the tapped row's uuid, and is replaced by a fresh
	 * random value when the new button is pressed. The delete popup acts on whatever value it
	 * holds.
	 */
	String uuid = UUID.randomUUID().toString(), vin = "", sharedVehicleUuid = "", sharedVehicleVin = "", sharedVehicleEquip = "", sharedVehicleLicense = "", equipNumber = "", licensePlate = "", blackboxSN = "";
	AssignTelemetryFragment.AssignTelemetryListener assignTelemetryListener;
	String filterBy = "";
	Calendar c = Calendar.getInstance();
	/**
	 * Odometer distance carried past midnight into the next inspection day. calculateTMDT writes
	 * it and persists it as "DistanceFromPreviousDay", and onCreateView reloads it.
	 */
	int distanceFromPreviousDay = 0;
	/**
	 * Date of the last inspection row processed by calculateTMDT, persisted as "PreviousDate".
	 * Empty means no earlier day, so nothing is carried.
	 */
	String previousDate = "";
	/**
	 * Looked up only in the Telemetry branch of onCreateView, which is also the only branch that
	 * attaches a listener to it.
	 */
	Button telemetryAssignBtn;
	/**
	 * Delete icon of the most recently tapped row. The confirm handler hides it after a delete.
	 */
	ImageView deleteButton;

	BluetoothAdapter mBluetoothAdapter = null;
	BluetoothDevice bdDevice = null;

	/**
	 * Written by the worker thread in onResume and read on the main thread after join returns.
	 */
	boolean isNetConnected = false;

	/**
	 * Units default to miles and gallons. The DriverLog new path switches all three to kilometres
	 * and litres when the rule name mentions Canada or Mexico.
	 */
	String milageUnit = "Mi/h";
	String odometerUnit = "Mi";
	String fuelUnit = "Units Gal";

	/**
	 * This method is use to assign view for FragmentBuilder
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onCreateView registers the receiver on this context and onDestroy unregisters it from
		// the same object.
		context = getActivity().getApplicationContext();
		entryFragRcv = new FragmentReceiver();

		logger = LoggerFactory.getLogger("BB_LOGS");
		appUtil = new ApplicationUtil(context);
		blackBoxValues = BlackBoxValues.INSTANCE;
		// When the "index" argument is non-empty it must be a decimal integer, or parseInt throws
		// NumberFormatException. A null or empty value leaves index at 0.
		Bundle bundle1 = getArguments();
		if (bundle1 != null)
		{
			activity = bundle1.getString("activity");
			String i = bundle1.getString("index");
			if (i != null && !i.equals(""))
			{
				index = Integer.parseInt(i);
			}
		}

		// Default expenses are created only when the Expense table exists, this screen is Expense
		// and the "Cost" setting is exactly "Total_cost". Without arguments activity stays "", so
		// the comparison is still valid.
		if (checkTable("Expense"))
		{
			if (activity.equals("Expense") && getSetting("Cost", "").equals("Total_cost"))
			{
				defaultExpenses();
			}
		}
	}

	/**
	 * This method is fired automatically after onCreate(). This method is use to
	 * assign ui component to variable for FragmentBuilder
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		view = inflater.inflate(R.layout.entries, container, false);
		if (bundle != null)
		{
			activity = bundle.getString("activity");
		}
		// Clears the vehicle pop-up marker each time the view is built.
		setSetting("vehiclePopUp", "");
		/** Empty pop-up from vehicle fragment will be set **/
		previousDate = getSetting("PreviousDate", "");
		// Integer.parseInt relies on calculateTMDT having stored a plain integer. The "0" default
		// covers a first run.
		distanceFromPreviousDay = Integer.parseInt(getSetting("DistanceFromPreviousDay", "0"));
		logEntriesList = (ArrayList<HashMap<String, String>>) SharedPrefUtil
				.readObject(context, "LogEntriesList");

		// readObject can return null when nothing was saved. An empty list keeps the adapter and
		// the delete loop from seeing null.
		logEntriesList = logEntriesList == null ? new ArrayList<HashMap<String, String>>() : logEntriesList;

		// Registered each time the view is built and unregistered once in onDestroy, whose catch
		// absorbs the IllegalArgumentException thrown when the receiver is not registered.
		context.registerReceiver(entryFragRcv, new IntentFilter("fragmentupdater"));

		// "0" means no day filter and all records are shown. Any other value is a day that the
		// previous and next buttons step from.
		String allDatesValue = getSetting(activity + "_alldates", "0");

		final Button previous = (Button) view.findViewById(R.id.previous);
		final Button next = (Button) view.findViewById(R.id.next);
		final Button allDates = (Button) view.findViewById(R.id.alldates);

		btn = (Button) view.findViewById(R.id.newbtn);
		backdone = (Button) view.findViewById(R.id.backdone);
		// getdatesvalue becomes "" when "dateval" is absent, and stays unset when there are no
		// arguments at all.
		if (bundle != null)
		{
			if (bundle.getString("dateval") != null)
			{
				getdatesvalue = bundle.getString("dateval");
			}
			else
			{
				getdatesvalue = "";
			}
		}

		// Resets a static flag shared with LogEntryDetailFragment whenever this list is rebuilt.
		if (LogEntryDetailFragment.prevInspection)
		{
			LogEntryDetailFragment.prevInspection = false;
		}

		int screen = ScreenUtil.getScreenInches(getActivity());
		int density = ScreenUtil.getScreenDPI(getActivity());

		// For DriverLog on small screens, the side frame gets a fixed pixel width from the screen
		// density and the sort button is hidden. For example, 160 dpi gives 310, 200 gives 415,
		// 300 gives 400 and 400 gives 615. The first case needs a screen under 8 inches, while the
		// others accept up to 8.
		if (activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment) != null
				&& screen < 8 && density <= 180)
		{
			FrameLayout bannerFrame = (FrameLayout) getActivity().findViewById(R.id.headlines_fragment);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(310,
					LinearLayout.LayoutParams.FILL_PARENT);
			bannerFrame.setLayoutParams(params);

			if (view.findViewById(R.id.sortbtn) != null)
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
			}
		}
		else if (activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment) != null
				&& screen <= 8 && density > 180 && density <= 240)
		{
			FrameLayout bannerFrame = (FrameLayout) getActivity().findViewById(R.id.headlines_fragment);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(density + 215,
					LinearLayout.LayoutParams.FILL_PARENT);
			bannerFrame.setLayoutParams(params);
			if (view.findViewById(R.id.sortbtn) != null)
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
			}
		}
		else if (activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment) != null
				&& screen <= 8 && density > 240 && density <= 320)
		{
			FrameLayout bannerFrame = (FrameLayout) getActivity().findViewById(R.id.headlines_fragment);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(density + 100,
					LinearLayout.LayoutParams.FILL_PARENT);
			bannerFrame.setLayoutParams(params);
			if (view.findViewById(R.id.sortbtn) != null)
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
			}
		}
		else if (activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment) != null
				&& screen <= 8 && density > 320 && density <= 480)
		{
			FrameLayout bannerFrame = (FrameLayout) getActivity().findViewById(R.id.headlines_fragment);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(density + 215,
					LinearLayout.LayoutParams.FILL_PARENT);
			bannerFrame.setLayoutParams(params);

			if (view.findViewById(R.id.sortbtn) != null)
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
			}
		}
		else
		{
			// For any other activity, the side frame takes a 1.2 weight share with zero base
			// width, so the layout divides the space between the frames.
			if (!activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment) != null)
			{
				FrameLayout bannerFrame = (FrameLayout) getActivity().findViewById(R.id.headlines_fragment);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.FILL_PARENT, 1.2f);
				bannerFrame.setLayoutParams(params);
				if (view.findViewById(R.id.sortbtn) != null)
				{
					view.findViewById(R.id.sortbtn).setVisibility(View.VISIBLE);
				}
			}
			else if (activity.equals("IDDLInspection"))
			{
				if (view.findViewById(R.id.sortbtn) != null)
				{
					view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
				}
			}
			else
			{
				if (view.findViewById(R.id.sortbtn) != null)
				{
					view.findViewById(R.id.sortbtn).setVisibility(View.VISIBLE);
				}
			}
		}

		TextView title = (TextView) view.findViewById(R.id.entriestitle);

		// Each record kind picks its title, highlighted tab and visible buttons. "More" kinds turn
		// backdone into a More button through setButtonMore.
		if (activity.equals("DriverLog"))
		{
			view.findViewById(R.id.syncButton).setVisibility(View.INVISIBLE);
			title.setText("Entries");

			((LinearLayout) view.findViewById(R.id.linearLayoutBottom)).setVisibility(View.GONE);
			View logTop = view.findViewById(R.id.logmenu);
			setTabBarStyle(view, logTop);

		}
		else if (activity.equals("IDDLInspection"))
		{
			view.findViewById(R.id.syncButton).setVisibility(View.INVISIBLE);
			Button sort = (Button) view.findViewById(R.id.sortbtn);
			sort.setVisibility(View.INVISIBLE);
			title.setText("Inspections");
			backdone.setVisibility(View.INVISIBLE);
			View inspectiontop = view.findViewById(R.id.inspectiontab);
			setTabBarStyle(view, inspectiontop);
		}
		else if (activity.equals("Vehicle"))
		{
			btn.setText("Add");
			backdone.setVisibility(View.INVISIBLE);
			view.findViewById(R.id.syncButton).setVisibility(View.VISIBLE);
			title.setText("Equipment");
			View cliptop = view.findViewById(R.id.EquipmentTab);
			setTabBarStyle(view, cliptop);

			filterBy = getSetting("Vehicle_filterBy", "");
			if (!filterBy.equals("") && !filterBy.equals("No Filter"))
			{
				allDates.setText(filterBy);
			}
			else
			{
				allDates.setText("All Type");
			}
		}
		else if (activity.equals("Reports"))
		{
			title.setText(activity);
			View moreTop = view.findViewById(R.id.ReportsTab);
			setTabBarStyle(view, moreTop);
		}
		else if (activity.equals("DriverInfo"))
		{
			view.findViewById(R.id.syncButton).setVisibility(View.INVISIBLE);
			title.setText(activity);
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);
		}
		else if (activity.equals("IFTA"))
		{

			title.setText("IFTA");
			view.findViewById(R.id.entryIftaSumFooter).setVisibility(View.VISIBLE);
			Button iftaLog = (Button) view.findViewById(R.id.iftaLogBtn);
			Button sum = (Button) view.findViewById(R.id.sumButton);
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);

			setButtonMore();

			Button refresh = (Button) view.findViewById(R.id.refresBtn);
			filterBy = getSetting("IFTA_filterBy", "");
			if (!filterBy.equals("") && !filterBy.equals("No Filter"))
			{
				allDates.setText(filterBy);
			}
			else
			{
				allDates.setText("All Type");
			}
			iftaLog.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					mCallback.getIFTALogs();
				}
			});

			sum.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mCallback.getIFTA_DistanceSum();
				}
			});
			// The manual record is created only with an IFTA subscription, but synchronization
			// starts in either case. Any exception is printed and the refresh is abandoned.
			refresh.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						if (appUtil.getSetting(context, "Subscriptionname", "").equals("IFTA"))
						{
							appUtil.showToastMessage("Manually Creating IFTA Border Crossing Record",
									Toast.LENGTH_SHORT);

							Logger logger = LoggerFactory.getLogger("IFTA_LOGS");
							logger.info("=========== Manual IFTA Border Crossing Record ===========");

							appUtil.createAutoIFTABorderCrossingRecord(context, logger, false);

							logger.info("====================================================");
						}
						else
						{
							appUtil.showToastMessage("Required IFTA Subscription.", Toast.LENGTH_SHORT);
						}

						SynchronizationComponent.getInstance().startSynchronization();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});
		}
		else if (activity.equals("Load"))
		{
			title.setText("Loads");

			view.findViewById(R.id.syncButton).setVisibility(View.VISIBLE);
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);

			setButtonMore();

			// Asks CommonData to add a "Start" column to the Load table before Load rows are
			// loaded.
			CommonData cmnData = new CommonData(context);
			cmnData.addNewColumn("Load", "Start", "", "", "", "", "", "", false);
		}
		else if (activity.equals("History"))
		{
			title.setText(activity);
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);
			btn.setVisibility(View.INVISIBLE);

			view.findViewById(R.id.syncButton).setVisibility(View.INVISIBLE);
			setButtonMore();

		}
		else if (activity.equals("Expense"))
		{
			title.setText("Expenses");
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);
			setButtonMore();
		}
		else if (activity.equals("Activity"))
		{
			title.setText("Activities");
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);
			setButtonMore();
		}
		else if (activity.equals("Contact"))
		{
			title.setText("Contacts");
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);
			setButtonMore();
		}
		else if (activity.equals("LogOut"))
		{
			title.setText("Logout");
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);
			btn.setVisibility(View.INVISIBLE);
		}
		else if (activity.equals("Help"))
		{
			title.setText(activity);
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);
		}
		else if (activity.equals("Vehicle"))
		{
			title.setText(activity);
		}
		else if (activity.equals("Telemetry"))
		{
			title.setText(activity);
			View moreTop = view.findViewById(R.id.MoreTab);
			setTabBarStyle(view, moreTop);

			// The button is looked up only here, so the Telemetry listener set further down
			// depends on this branch having run.
			telemetryAssignBtn = (Button) view.findViewById(R.id.telemetryAssignBtn);
			telemetryAssignBtn.setVisibility(View.VISIBLE);
			btn.setVisibility(View.INVISIBLE);

			view.findViewById(R.id.syncButton).setVisibility(View.INVISIBLE);
			setButtonMore();

		}

		listView = (ListView) view.findViewById(R.id.listview);

		// Tablet layout is detected by the host having an article_fragment pane. getData instead
		// reads the isTablet resource flag.
		boolean isTablet = false;
		if (getActivity().findViewById(R.id.article_fragment) != null)
		{
			isTablet = true;
		}

		// The adapter keeps a reference to one of the two lists. Later changes must be made to
		// that same list object and followed by notifyDataSetChanged, not by assigning a new list.
		if (activity.equals("DriverLog"))
		{
			adapter = new EntryAdapter(context, logEntriesList, screen, density, isTablet);
		}
		else
		{
			adapter = new EntryAdapter(context, entriesList, screen, density, isTablet);
		}

		listView.setAdapter(adapter);

		// With no stored day, the step buttons are hidden and all records load. Otherwise the
		// stored day is shown and loaded. In both cases "sortDate" is updated so broadcast reloads
		// use the same filter.
		if (allDatesValue.equals("0"))
		{
			previous.setVisibility(View.GONE);
			next.setVisibility(View.GONE);

			getData("", null);
			setSetting("sortDate", "");
		}
		else
		{
			getdatesvalue = allDatesValue;
			allDates.setText(getdatesvalue);
			getData(getdatesvalue, null);
			setSetting("sortDate", getdatesvalue);
		}

		swipeDetector = new SwipeDetector();
		listView.setOnTouchListener(swipeDetector);

		listView.setSelector(R.drawable.selector);
		/**
		 * implement on click listener to show details
		 * */
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Uses the same list the adapter shows, so the position matches the row tapped.
				HashMap<String, String> o = new HashMap<String, String>();
				if (activity.equals("DriverLog"))
				{
					o = logEntriesList.get(position);
				}
				else
				{
					o = entriesList.get(position);
				}

				deleteButton = (ImageView) view.findViewById(R.id.deletebtn);
				// Copies the row's identifiers into fields shared by the delete popup and the
				// new-record dialogs.
				uuid = o.get("uuid");
				vin = o.get("vin");
				equipNumber = o.get("vehiclename");
				licensePlate = o.get("numplate");
				blackboxSN = o.get("blackboxSN");
				String selectedEntryText = ((TextView) view.findViewById(R.id.entry_source)).getText()
						.toString();

				Log.i("Click Tag", swipeDetector.getAction().name());

				// A horizontal swipe only reveals or hides the delete icon. Both inner branches
				// give the same result: for Vehicle and Load the icon shows only when the row's
				// owner equals the "OWNER " setting, it stays hidden for IDDLDriverInformation,
				// Telemetry and History, and it shows for everything else.
				if (swipeDetector.swipeDetected()
						&& ((swipeDetector.getAction() == Action.LR) || (swipeDetector.getAction() == Action.RL)))
				{

					if (deleteButton.getVisibility() == View.VISIBLE)
					{
						deleteButton.setVisibility(View.GONE);
						if (activity.equals("Vehicle") || activity.equals("Load"))
						{
							if (getSetting("OWNER ", "").equals(o.get("owner")))
							{
								deleteButton.setVisibility(View.VISIBLE);
							}
							else
							{
								deleteButton.setVisibility(View.GONE);
							}
						}
						else
						{
							if (activity.equals("IDDLDriverInformation")
									|| activity.equals("Telemetry") || activity.equals("History"))
							{
								deleteButton.setVisibility(View.GONE);
							}
							else
							{
								deleteButton.setVisibility(View.VISIBLE);
							}
						}
					}
					else
					{
						if (activity.equals("Vehicle") || activity.equals("Load"))
						{
							if (getSetting("OWNER ", "").equals(o.get("owner")))
							{
								deleteButton.setVisibility(View.VISIBLE);
							}
							else
							{
								deleteButton.setVisibility(View.GONE);
							}
						}
						else
						{
							if (activity.equals("IDDLDriverInformation")
									|| activity.equals("Telemetry") || activity.equals("History"))
							{
								deleteButton.setVisibility(View.GONE);
							}
							else
							{
								deleteButton.setVisibility(View.VISIBLE);
							}
						}
					}

					// The icon only opens the confirmation popup. The delete itself happens in the
					// delteentries handler, which uses the uuid saved above.
					deleteButton.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							((LinearLayout) EntryFragment.this.view.findViewById(R.id.deletepopupentries))
									.setVisibility(View.VISIBLE);
							deleteButton.setVisibility(View.GONE);
						}
					});

				}
				else
				{

					Log.i("Click Tag", "Inside Click");

					// A tapped equipment row opens the shared-equipment dialog instead of the
					// editor when an AdminOwner is set and the subscription source is one of those
					// listed. The dialog is given ownership rights when the row's owner matches
					// the current owner.
					String adminOwner = appUtil.getSetting(context, "AdminOwner", "");
					deleteButton.setVisibility(View.GONE);
					if (activity.equals("Vehicle") && !TextUtils.isEmpty(adminOwner))
					{
						Bundle bundle = new Bundle();
						bundle.putString("activity", "Vehicle");
						bundle.putString("sharedEntryUUID", uuid);
						bundle.putString("sharedVehicleVin", vin);
						bundle.putString("sharedVehicleSource", selectedEntryText);

						bundle.putString("source", getSetting("SOURCE", ""));
						bundle.putString("password", getSetting("PASSWORD", ""));
						bundle.putString("email", getSetting("username", ""));

						bundle.putString("licensePlate", licensePlate);
						bundle.putString("blackboxSN", blackboxSN);
						bundle.putString("equipNumber", equipNumber);
						bundle.putString("equipOwner", o.get("owner"));
						bundle.putString("equipType", o.get("vehicletype"));

						String sourceStr = getSetting("Subscriptionsource", "");

						if (sourceStr.equals("Admin Portal") || sourceStr.equals("Account Verification")
								|| sourceStr.equals("Merchant Account AP") || sourceStr.equals("AdminPrime")
								|| sourceStr.equals("Admin Prime") || sourceStr.equalsIgnoreCase("EZmobileGPS")
								|| sourceStr.startsWith("Comet") || sourceStr.equals("FoleyServices")
								|| sourceStr.equals("PorterandPorter"))
						{
							if (getSetting("OWNER ", "").equals(o.get("owner")))
							{
								bundle.putString("changeOwnership", "true");
							}

							mCallback.getSharedDialogWithBundle(bundle);
							return;
						}
					}

					// A load owned by someone else that is not finished ("completed" empty or "0")
					// opens the shared-load dialog. A null "completed" falls through to the normal
					// editor.
					if (activity.equals("Load") && !getSetting("OWNER ", "").equals(o.get("owner")))
					{
						deleteButton.setVisibility(View.GONE);

						if (o.get("completed") != null
								&& (o.get("completed").equals("") || o.get("completed").equals("0")))
						{
							Bundle bundle = new Bundle();
							bundle.putString("activity", "Load");
							bundle.putString("sharedEntryUUID", uuid);
							bundle.putString("sharedLoadSource", selectedEntryText);

							bundle.putString("source", getSetting("SOURCE", ""));
							bundle.putString("password", getSetting("PASSWORD", ""));
							bundle.putString("email", getSetting("username", ""));

							mCallback.getSharedDialogWithBundle(bundle);
							return;
						}
					}

					// With ELD on and the vehicle moving (speed above 0),
					// disAllowStatusChangeOnELD decides whether the tap is blocked. A true result
					// ends the handler with nothing opened.
					boolean eldStatus = false;
					if (getSetting("ELD", "").equals("true"))
					{
						if (blackBoxValues.vehicleSpeed > 0)
						{
							eldStatus = disAllowStatusChangeOnELD(activity);

							if (eldStatus == true)
								return;
						}
					}

					uuid = o.get("uuid");
					// No moveToFirst is called, so select must return a cursor already positioned
					// on its first row before getString(0) is read.
					Cursor cur = select("attachments", "'" + activity + "'", "WHERE uuid = " + sqlLiteral(uuid));

					fields.clear();

					// History rows use their own default field set. Every other kind gets defaults
					// filled with the stored values for this uuid.
					if (activity.equals("History"))
					{
						fields = getDefaultFieldsHistory(activity, uuid);
					}
					else
					{
						fields = getDefaultFieldsWithValue(activity, uuid);
					}
					fieldsmultimedia.clear();
					// The attachments column is a JSON object keyed by attachment name. For
					// example, {"Icon":{"length":"2048","content_type":"image/jpg"}} yields one
					// Field named Icon with filelength 2048. A malformed value only skips that
					// row.
					if (cur.getString(0) != null && !cur.getString(0).equals(""))
					{
						while (!cur.isAfterLast())
						{
							try
							{
								JSONObject img = new JSONObject(cur.getString(0));
								Iterator<?> i = img.keys();
								Field field = new Field();
								while (i.hasNext())
								{
									field = new Field();
									field.name = (String) i.next();
									JSONObject attachment = new JSONObject(img.getString(field.name));

									field.filelength = Integer.parseInt(attachment.getString("length"));
									field.contentType = attachment.getString("content_type");

									fieldsmultimedia.add(field);
								}

							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							cur.moveToNext();
						}
					}
					cur.close();

					// History and Telemetry go straight to the LogEntryFragment save callback.
					// Other kinds first gather kind-specific data.
					if (!activity.equals("History") && !activity.equals("Telemetry"))
					{
						String selectedInspectionType = "";
						if (activity.equals("IDDLInspection"))
						{
							removeSetting("InspectionStatus");
							if (checkTable("Vehicle") && checkTable("link"))
							{
								// Linked vehicles are found through the link table, where this
								// inspection is the source and a vehicle is the destination. The
								// list is rebuilt from empty on every tap.
								String Vehicle_Query = "SELECT * FROM Vehicle WHERE deleted != 1 AND uuid IN (SELECT destination_uuid FROM link WHERE source_uuid = "
										+ sqlLiteral(uuid) + " AND name = 'Vehicle')";

								curEqp = dbAdapter.rawQuery(Vehicle_Query, null);
								curEqp.moveToFirst();
								if (VehicleUUID != null)
									VehicleUUID.clear();
								while (!curEqp.isAfterLast())
								{
									VehicleUUID.add(curEqp.getString(curEqp.getColumnIndex("Type")) + " ="
											+ curEqp.getString(curEqp.getColumnIndex("uuid")) + "="
											+ curEqp.getString(curEqp.getColumnIndex("Name")) + " ="
											+ curEqp.getString(curEqp.getColumnIndex("License_Plates")) + " ");
									curEqp.moveToNext();
								}
								curEqp.close();
							}

							// The inspection result is the value of the field named "Type". A
							// "Failed" value changes which callback receives the record.
							for (Field f : fields)
							{
								if (f.name.equals("Type"))
								{
									selectedInspectionType = f.val;
									break;
								}
							}
						}

						// Only the first "IFTA Type" field is used; the loop stops once exttype is
						// non-empty.
						if (activity.equals("IFTA"))
						{
							exttype = "";

							for (Field f : fields)
							{
								if (exttype.equals(""))
								{
									if (f.name.equals("IFTA Type"))
									{
										exttype = f.val;
									}
								}
								else
								{
									break;
								}
							}
						}

						if (activity.equals("IDDLInspection") && selectedInspectionType.equals("Failed"))
						{
							// Failed inspections go to the LogEntryFragment save callback, passing
							// the row position as text.
							click.save(activity, uuid, fields, fieldsmultimedia, VehicleUUID, "", "",
									Integer.toString(position), "", "", "", "", "", "");
						}
						else
						{
							// IFTA passes its type; the others pass the marker "exttype", which opens an inspection editable.
							fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, "", "",
									Integer.toString(position), activity.equals("IFTA") ? exttype : "exttype", "", "", "", "", "edit");
						}
					}
					else
					{
						click.save(activity, uuid, fields, fieldsmultimedia, VehicleUUID, "", "",
								Integer.toString(position), "", "", "", "", "", "");
					}
				}
			}
		});

		btn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				/**
				 * get selected activity string ,recordUUID and vehicleUUID
				 * arraylist
				 */
				if (isAlreadyOpened())
				{
					return;
				}

				boolean eldStatus = false;
				if (getSetting("ELD", "").equals("true"))
				{
					if (blackBoxValues.vehicleSpeed > 0)
					{
						eldStatus = disAllowStatusChangeOnELD(activity);

						if (eldStatus == true)
							return;
					}
				}

				if (getActivity().findViewById(R.id.top_fragment) != null)
				{
					getActivity().findViewById(R.id.top_fragment).setVisibility(View.GONE);
				}

				// Resets the saved scroll position for this kind, so the editor for the new record
				// starts at the top.
				setSetting("ScrollView_" + activity, "0");/** Last Pos=0 **/
				// A new random uuid identifies the record being created. attachImage also receives
				// it, so the default images are stored under the same id.
				uuid = UUID.randomUUID().toString();

				fields.clear();

				fields = getDefaultFields(activity);

				// Contacts open the add-contact dialog through the host, not the field editor.
				if (activity.equals("Contact"))
				{
					Bundle bundle = new Bundle();
					bundle.putString("activity", "AddContact");
					mCallback.getSharedDialogWithBundle(bundle);
				}
				else if (activity.equals("IDDLInspection"))
				{
					// An inspection cannot be created without a Vehicle table, so an alert is
					// shown instead.
					if (!checkTable("Vehicle"))
					{
						CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
						builder.setTitle("No vehicles").setMessage(
								"Please define at least one vehicle to create an inspection");
						builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
					else
					{
						removeSetting("InspectionStatus");
						mCallback.getTypeOdometer(activity, uuid, fields, fieldsmultimedia, VehicleUUID, "", "",
								"", "", "", "", "", "", "new");
					}
				}
				else if (activity.equals("Vehicle"))
				{

					// For the listed subscription sources a new equipment is looked up through a
					// dialog. For other sources it is created locally, unless
					// "setting_Disallow_Equipment_Add" is "0", which blocks it; the default "1"
					// allows it.
					setSetting("connect", "No");
					String sourceStr = getSetting("Subscriptionsource", "");

					if (sourceStr.equals("CyntrX") || sourceStr.equals("Admin Portal")
							|| sourceStr.equals("Vecima") || sourceStr.startsWith("Comet")
							|| sourceStr.equals("FoleyServices") || sourceStr.equals("EZmobileGPS")
							|| sourceStr.equals("PorterandPorter"))
					{
						Bundle bundle2 = new Bundle();
						bundle2.putString("activity", "VehicleLookUp");
						bundle2.putString("sharedSource", getSetting("Subscriptionsource", ""));
						bundle2.putString("sharedVehicleUuid", sharedVehicleUuid);
						bundle2.putString("sharedVehicleVin", sharedVehicleVin);

						bundle2.putString("mainAct", "Vehicle");
						bundle2.putString("source", getSetting("SOURCE", ""));
						bundle2.putString("password", getSetting("PASSWORD", ""));
						bundle2.putString("username", getSetting("username", ""));

						bundle2.putString("licensePlate", sharedVehicleLicense);
						bundle2.putString("equipNumber", sharedVehicleEquip);

						mCallback.getSharedDialogWithBundle(bundle2);
					}
					else
					{
						String stp = appUtil.getSetting(context, "setting_Disallow_Equipment_Add", "1");

						if (stp.equals("0"))
						{
							appUtil.showToastMessage("Not allowed to create new equipment.",
									Toast.LENGTH_SHORT);

							return;
						}

						// New local equipment starts with the equipments drawable as its Icon
						// attachment and with "Status" set to "Yes".
						fieldsmultimedia.clear();
						Bitmap icon = BitmapFactory.decodeResource(getResources(),
								R.drawable.equipments);
						Field imageField = new Field("Icon", "", exttype, "", "1", 0, "image/jpg");
						String str = attachImage("Icon", icon, uuid);
						imageField.val = str;
						fieldsmultimedia.add(imageField);
						for (Field field : fields)
						{
							if (field.name.equals("Status"))
								field.val = "Yes";
						}
						mCallback.newButtonClicked(fields, fieldsmultimedia, uuid, "new", activity,
								VehicleUUID);
					}
				}
				else
				{
					// Load and Expense records start with one default image: "Icon" with the
					// equipments drawable for Load, "Receipt" with the money drawable for Expense.
					if (activity.equals("Load") || activity.equals("Expense"))
					{

						fieldsmultimedia.clear();
						Bitmap imgbitmap;
						String name = "";
						if (activity.equals("Load"))
						{
							name = "Icon";
							Bitmap icon = BitmapFactory.decodeResource(getResources(),
									R.drawable.equipments);
							imgbitmap = icon;
						}
						else
						{
							name = "Receipt";

							Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.money);
							imgbitmap = icon;
						}

						Field imageField = new Field(name, "", exttype, "", "1", 0, "image/jpg");
						String str = attachImage(name, imgbitmap, uuid);
						imageField.val = str;

						fieldsmultimedia.add(imageField);
					}

					// A new driver log under ELD gets the black box odometer, rounded to two
					// decimals, in field index 1. For example, 12345.678 becomes "12345.68" and
					// 12345.0 becomes "12345". The default field list must therefore have at least
					// two entries.
					if (activity.equals("DriverLog") && getSetting("ELD", "").equals("true"))
					{
						String blackListedCountries = getSetting("rulename", "");

						if (blackListedCountries.contains("Canada")
								|| blackListedCountries.contains("Mexico"))
						{
							odometerUnit = "Km";
							fuelUnit = "Units Liter";
							milageUnit = "Km/h";
						}
						else
						{
							odometerUnit = "Mi";
							fuelUnit = "Units Gal";
							milageUnit = "Mi/h";
						}

						double odometer = blackBoxValues.odometer;

						/** Rounding value upto 2 decimal place. **/
						DecimalFormat format = new DecimalFormat("#.##");

						Field updateField = new Field();
						updateField = fields.get(1);
						updateField.val = String.valueOf(format.format(odometer));
						fields.set(1, updateField);
					}

					if (activity.equals("Load"))
					{

						// The delivery time defaults to one hour from now, formatted as UTC ISO
						// text with milliseconds and a trailing Z. setHours rolls past midnight
						// into the next day.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						Date loadDate = new Date();
						loadDate.setHours(loadDate.getHours() + 1);
						String etaTime = sdf.format(loadDate);

						String getShipper = "", getCommodities = "", getDocuments = "";

						try
						{
							// Unless "setting_Populate_New_Inspection" is "1", Shipper,
							// Commodities and Documents are copied from this owner's load with the
							// latest PickUp. With no such load, or on any error, they stay "".
							if (!getSetting("setting_Populate_New_Inspection", "").equals("1"))
							{
								if (checkTable("Load"))
								{
									Cursor c = dbAdapter
											.rawQuery(
													"SELECT Shipper, Commodities, Documents FROM Load WHERE deleted != 1 AND Owner = "
															+ sqlLiteral(getSetting("OWNER ", ""))
															+ " ORDER BY Datetime(PickUp) DESC LIMIT 1",
													null);
									c.moveToFirst();

									if (c.getCount() > 0)
									{
										getShipper = c.getString(c.getColumnIndex("Shipper"));
										getCommodities = c.getString(c.getColumnIndex("Commodities"));
										getDocuments = c.getString(c.getColumnIndex("Documents"));
									}

									c.close();
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						for (Field field : fields)
						{
							if (field.name.equals("Delivery"))
								field.val = etaTime;

							if (field.name.equals("Shipper"))
								field.val = getShipper;

							if (field.name.equals("Commodities"))
								field.val = getCommodities;

							if (field.name.equals("Documents"))
								field.val = getDocuments;
						}

						// Each new load also gets placeholder "Bill of Lading" and "Received By"
						// images, both from the equipments drawable.
						Bitmap icon = BitmapFactory.decodeResource(getResources(),
								R.drawable.equipments);
						Field imageField1 = new Field("Bill of Lading", "", exttype, "", "1", 0,
								"image/jpg");
						String str2 = attachImage("Bill of Lading", icon, uuid);
						imageField1.val = str2;

						fieldsmultimedia.add(imageField1);

						Field imageField2 = new Field("Received By", "", exttype, "", "1", 0, "image/jpg");
						String str3 = attachImage("Received By", icon, uuid);
						imageField2.val = str3;

						fieldsmultimedia.add(imageField2);

					}

					mCallback.newButtonClicked(fields, fieldsmultimedia, uuid, "new", activity, VehicleUUID);
				}
			}
		});

		if (activity.equals("DriverLog"))
		{
			// For DriverLog this bottom button goes back to MainFragmentActivity.
			// FLAG_ACTIVITY_CLEAR_TOP closes the activities above it.
			Button backdone = (Button) view.findViewById(R.id.backdone);
			backdone.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(getActivity(), MainFragmentActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		else if (activity.equals("Vehicle") || activity.equals("Load"))
		{
			Button syncButton = (Button) view.findViewById(R.id.syncButton);
			syncButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					SynchronizationComponent.getInstance().startSynchronization();

				}
			});
		}
		else if (activity.equals("Telemetry"))
		{
			// The "OpenAssignView" argument set to "true" opens the assign view as soon as this
			// screen is built.
			if (bundle != null)
			{
				String assignTelemetry = bundle.getString("OpenAssignView");
				if (assignTelemetry != null && assignTelemetry.equals("true"))
				{
					assignTelemetryListener.showAssignTelemetryView("");
				}
			}

			telemetryAssignBtn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					assignTelemetryListener.showAssignTelemetryView("");
				}
			});
		}

		view.findViewById(R.id.showmap).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (isAlreadyOpened())
				{
					return;
				}

				mCallback.showRecordsOnMap(activity);
			}
		});

		view.findViewById(R.id.sortbtn).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (isAlreadyOpened())
				{
					return;
				}

				mCallback.sorting(activity);
			}
		});

		view.findViewById(R.id.alldates).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (isAlreadyOpened())
				{
					return;
				}

				// Vehicle and IFTA filter by type through the host. Other kinds open the day
				// picker.
				if (activity.equals("Vehicle") || activity.equals("IFTA"))
				{
					mCallback.filterEntries(activity, uuid, fields, fieldsmultimedia, VehicleUUID, "", "",
							"", exttype, "", "", "", "", "");
				}
				else
				{
					mCallback.allDates(activity);
				}
			}
		});

		view.findViewById(R.id.btn1).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Appends a Picture slot to the current attachments and opens the field editor as
				// a new record with the current fields.
				Field imageField = new Field("Picture", "", exttype, "", "1", 0, "image/jpg");
				fieldsmultimedia.add(imageField);
				fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, "", "", "", "",
						"", "", "", "", "new");

			}
		});
		view.findViewById(R.id.btn2).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				/**
				 * To check and request permission for contact read
				 */
				if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS))
				{
					PermissionUtils.requestPermissions(getActivity(), new String[]
					{ Manifest.permission.READ_CONTACTS }, PermissionUtils.READ_CONTACTS_PERMISSION_REQUEST_CODE);
				}
				else
				{
					Field imageField = new Field("Picture", "", exttype, "", "1", 0, "image/jpg");

					fieldsmultimedia.add(imageField);
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

					startActivityForResult(intent, PICK_CONTACT);
				}
			}
		});

		previous.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String dateStart = getdatesvalue;

				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Date dateObj = null;
				try
				{
					// Steps the shown day back by one. setDate rolls over month and year, so the
					// first of a month becomes the last day of the previous month.
					dateObj = format1.parse(dateStart);
					dateObj.setDate(dateObj.getDate() - 1);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					appUtil.showToastMessage("Error", Toast.LENGTH_SHORT);
				}
				SimpleDateFormat format11 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				getdatesvalue = format11.format(dateObj);

				// The day is stored per activity so reopening the screen keeps it, and "sortDate"
				// is stored so broadcast reloads use it too.
				setSetting(activity + "_alldates", getdatesvalue);
				Button allDates = (Button) view.findViewById(R.id.alldates);

				allDates.setText(getdatesvalue);
				getData(getdatesvalue, null);
				setSetting("sortDate", getdatesvalue);
			}
		});

		next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String dateStart = getdatesvalue;

				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Date dateObj = null;
				try
				{
					dateObj = format1.parse(dateStart);
					// Steps forward by one day with the same rollover rules as the previous
					// button.
					dateObj.setDate(dateObj.getDate() + 1);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					appUtil.showToastMessage("Error", Toast.LENGTH_SHORT);
				}
				SimpleDateFormat format11 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				getdatesvalue = format11.format(dateObj);

				setSetting(activity + "_alldates", getdatesvalue);
				Button allDates = (Button) view.findViewById(R.id.alldates);

				allDates.setText(getdatesvalue);
				getData(getdatesvalue, null);
				setSetting("sortDate", getdatesvalue);
			}
		});

		view.findViewById(R.id.delteentries).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// An IFTA or Expense record also soft-deletes the record it links to in the other
				// table, but only when both tables exist. getExpenseOrIftaUuidFromLink reads that
				// uuid from the links column.
				if ((activity.equals("IFTA") || activity.equals("Expense")) && checkTable("IFTA")
						&& checkTable("Expense"))
				{
					Cursor cur = dbAdapter.rawQuery("SELECT links FROM " + activity
							+ " WHERE deleted != 1 AND uuid = " + sqlLiteral(uuid), null);
					cur.moveToFirst();

					String updateUuid = getExpenseOrIftaUuidFromLink(cur);

					// the linked record lives in the other table
					String deleteFromTable = activity.equals("IFTA") ? "Expense" : "IFTA";

					cur.close();

					dbAdapter.execSQL("UPDATE " + deleteFromTable
							+ " SET deleted = 1, synced = 0 WHERE uuid = " + sqlLiteral(updateUuid));
				}

				// Rows are marked deleted and unsynced rather than removed, so the next
				// synchronization sends the delete.
				dbAdapter.execSQL("UPDATE " + activity + " SET deleted = 1, synced = 0 WHERE uuid = "
						+ sqlLiteral(uuid));

				deleteButton.setVisibility(View.GONE);
				if (activity.equals("DriverLog"))
				{
					// Clears the cached date list and driver log data, removes rows whose values
					// contain the uuid, and then restarts the alert worker. It runs every 15
					// minutes and its unique name with REPLACE keeps a single schedule.
					SharedPrefUtil.removeSetting(context, "DatesList");

					for (int i = 0; i < logEntriesList.size(); ++i)
					{
						if (logEntriesList.get(i).containsValue(uuid))
						{
							logEntriesList.remove(i);
						}
					}

					SharedPrefUtil.removeSetting(context, "DriverLogsData");

					AlertsCalculationService.stopAlertWorker();

					PeriodicWorkRequest alertWorkRequest = new PeriodicWorkRequest.Builder(
							AlertsCalculationService.class, 15, TimeUnit.MINUTES).addTag(
							"AlertsCalculationService").build();

					WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService",
							ExistingPeriodicWorkPolicy.REPLACE, alertWorkRequest);
				}
				else
				{
					logEntriesList.clear();
				}

				// Updates the list in place, notifies the host, then starts synchronization for
				// the new delete flags.
				adapter.notifyDataSetChanged();
				listView.invalidateViews();

				mCallback.getDeleted(activity);

				SynchronizationComponent.getInstance().startSynchronization();
			}
		});
		view.findViewById(R.id.keepentries).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				((LinearLayout) view.findViewById(R.id.deletepopupentries)).setVisibility(View.GONE);
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs only when auto-unassign is off and a progress HUD is still showing. An offline
		// device then gets the HUD dismissed and a toast.
		if (getSetting("setting_Auto_Unassign", "0").equals("0") && MWProgressHUD.progressHUD != null
				&& MWProgressHUD.progressHUD.isShowing())
		{
			try
			{
				// the connectivity check must not run on the main thread
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							isNetConnected = ConnectionUtil.isConnectedToNetwork(context);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				thread.start();
				// join waits for the check, so isNetConnected is read only after the worker has
				// set it. If the check throws, the earlier value is kept.
				thread.join();

				if (!isNetConnected)
				{
					MWProgressHUD.dismiss();
					appUtil.showToastMessage("No Internet Connection !", Toast.LENGTH_LONG);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// Stops the loader so it cannot keep running for a destroyed fragment.
			if (listUpdateThread != null && !listUpdateThread.isInterrupted())
			{
				listUpdateThread.interrupt();
			}
			listUpdateThread = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			context.unregisterReceiver(entryFragRcv);
		}
		catch (IllegalArgumentException e)
		{
			// receiver was not registered
		}
	}

	/**
	 * Handles "fragmentupdater" broadcasts. Any broadcast with extras must carry a "key" extra,
	 * which selects dismissing the HUD ("endDialog", "close"), refreshing ELD rows, or showing the
	 * Bluetooth failure alert. Every broadcast then reloads the list.
	 */
	public class FragmentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			int sizecount = entriesList.size();

			if (arg1 != null && arg1.getExtras() != null)
			{
				if (arg1.getExtras().get("key").equals("startDialog"))
				{
					if (getActivity() != null)
					{
						getActivity().isFinishing();
					}
				}
				else if (arg1.getExtras().get("key").equals("endDialog"))
				{
					MWProgressHUD.dismiss();
				}
				else if (arg1.getExtras().get("key").equals("refreshELD"))
				{
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						listView.invalidateViews();
					}
				}

				if (arg1.getExtras().get("key").equals("connectionFailed"))
				{
					CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
					builder.setTitle("Failed").setMessage("Connection failed due to Invalid Bluetooth address");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}

				if (arg1.getExtras().get("key").equals("closeDialog"))
				{
					if (getActivity() != null)
					{
						getActivity().isFinishing();
					}
				}

				if (arg1.getExtras().get("key").equals("close"))
				{
					MWProgressHUD.dismiss();
				}
			}

			// Reloads with the stored "sortDate", "" meaning all days. Passing the intent makes
			// getData skip its loading HUD.
			getData(getSetting("sortDate", "").equals("") ? "" : getSetting("sortDate", ""), arg1);
		}
	}

	/**
	 * Shows the loading HUD only for direct calls (no intent) on phones when the current view is
	 * not DriverLog. When the table is missing, sort and filter are hidden. Any running loader is
	 * interrupted, and a new EntryLoadThread starts with the table flag, day, media path, intent
	 * and HUD flag.
	 */
	@SuppressLint("NewApi")
	public void getData(final String sortDate, Intent intent)
	{
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		boolean dialogFlag = false;
		if (intent == null && !isTablet
				&& !"DriverLog".equals(appUtil.getSetting(context, "CurrentView", "")))
		{
			dialogFlag = true;
		}

		if (dialogFlag)
		{
			MWProgressHUD.showProgressHUD(getActivity(), "Loading...", "", true);
		}

		final String mediapath = ((GlobalData) getActivity().getApplication()).getMultiMediaFilePath();
		final boolean flag = checkTable(activity);

		if (!flag)
		{
			view.findViewById(R.id.sortbtn).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.alldates).setVisibility(View.INVISIBLE);
		}
		else
		{
			int screen = ScreenUtil.getScreenInches(getActivity());
			int density = ScreenUtil.getScreenDPI(getActivity());
			// Mirrors the onCreateView rule: DriverLog with the side frame on screens up to 8
			// inches hides sort, and so does IDDLInspection; every other case shows it.
			if (activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment) != null
					&& screen < 8 && density <= 180 && view.findViewById(R.id.sortbtn) != null)
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
			}
			else if (activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment) != null
					&& screen <= 8 && density > 180 && view.findViewById(R.id.sortbtn) != null)
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
			}
			else if (activity.equals("IDDLInspection") && view.findViewById(R.id.sortbtn) != null)
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.GONE);
			}
			else
			{
				view.findViewById(R.id.sortbtn).setVisibility(View.VISIBLE);
			}
			view.findViewById(R.id.alldates).setVisibility(View.VISIBLE);
		}

		try
		{
			if (listUpdateThread != null && !listUpdateThread.isInterrupted())
			{
				listUpdateThread.interrupt();
			}
			listUpdateThread = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		final boolean dialogflag = dialogFlag;

		listUpdateThread = new EntryLoadThread(this, flag, sortDate, mediapath, intent, dialogflag);

		listUpdateThread.start();
	}

	/**
	 * filterType and owner are escaped, while condition and orderBy are inserted as raw SQL. For
	 * example, "Truck", "1=1", "Name" and "o1" give SELECT * FROM Vehicle WHERE deleted != 1 AND
	 * Type = 'Truck' AND ((Owner = 'o1' AND 1=1 ) OR MWEditAccess LIKE '%o1%') ORDER BY Name. An
	 * empty filter or "No Filter" drops the Type test.
	 */
	final String getDatabyFilter(String filterType, String condition, String orderBy, String owner)
	{
		return !filterType.equals("") && !filterType.equals("No Filter")
				? "SELECT * FROM Vehicle WHERE deleted != 1 AND Type = " + sqlLiteral(filterType) + " AND ((Owner = " + sqlLiteral(owner)
						+ " AND " + condition + " ) OR MWEditAccess LIKE " + sqlLiteral("%" + owner + "%") + ") ORDER BY " + orderBy
				: "SELECT * FROM Vehicle WHERE deleted != 1 AND ((Owner = " + sqlLiteral(owner) + " AND " + condition
						+ " ) OR MWEditAccess LIKE " + sqlLiteral("%" + owner + "%") + ") ORDER BY " + orderBy;
	}

	/**
	 * Quotes a value for SQL text, doubling inner quotes, so O'Brien becomes 'O''Brien'.
	 * String.valueOf turns null into the text null, which is then quoted.
	 */
	private static String sqlLiteral(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onAttach(Activity cxt)
	{
		super.onAttach(cxt);
		this.cxt = cxt;
		// This makes sure that the hosting activity has implemented the
		// callback interfaces. If not it throws an exception
		try
		{
			// The host must implement all six callback interfaces. The first failing cast raises
			// the ClassCastException below, and the remaining callbacks are not set.
			mCallback = (OnEntrySelectedListener) cxt;
			click = (LogEntryFragment.FieldClickInterface) cxt;
			t = (Common.TabClick) cxt;
			fclick = (FieldFragment.FieldListener) cxt;
			dclick = (DashBoardFragment.OnDashBoardClick) cxt;
			assignTelemetryListener = (AssignTelemetryFragment.AssignTelemetryListener) cxt;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(cxt.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	/**
	 * Turns the backdone button into "More", which calls the host's getMore. It needs view to be
	 * inflated.
	 */
	public void setButtonMore()
	{
		Button btn = (Button) view.findViewById(R.id.backdone);

		btn.setText("More");
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				t.getMore(v);
			}
		});
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode)
		{
			case (PICK_CONTACT):
				if (resultCode == Activity.RESULT_OK)
				{
					// Every contact row is handled in turn. Phone and email keep the last value
					// their queries return, and the display name is split on spaces; "Ana Maria
					// Lopez" gives first "Ana" and last "Maria". These fill fields 0 to 3, so the
					// current fields list must hold at least four entries before the field editor
					// opens as a new record.
					Uri contactData = data.getData();
					Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
					if (c.moveToFirst())
					{
						String phoneNumber = "", email = null;

						for (int index = 0; index < c.getCount(); index++)
						{
							String displayName = c.getString(c
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							String idContact = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

							if (Integer
									.parseInt(c.getString(c
											.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
							{
								Cursor pCur = getActivity()
										.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID
														+ " = ?",
												new String[]
												{ idContact }, null);
								while (pCur.moveToNext())
								{
									phoneNumber = pCur
											.getString(pCur
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								}
							}

							if (Integer
									.parseInt(c.getString(c
											.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
							{
								Cursor pCur = getActivity()
										.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Email.CONTACT_ID
														+ " = ?",
												new String[]
												{ idContact }, null);
								while (pCur.moveToNext())
								{
									email = pCur
											.getString(pCur
													.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
								}
							}

							c.moveToNext();
							StringTokenizer st = new StringTokenizer(displayName, " ");

							String firstName = st.hasMoreTokens() ? st.nextToken() : "";
							String lastName = st.hasMoreTokens() ? st.nextToken() : "";

							Field updateField = new Field();
							updateField = fields.get(0);
							updateField.val = firstName;
							fields.set(0, updateField);

							updateField = fields.get(1);
							updateField.val = lastName;
							fields.set(1, updateField);

							updateField = fields.get(2);
							updateField.val = email;
							fields.set(2, updateField);

							updateField = fields.get(3);
							updateField.val = phoneNumber;
							fields.set(3, updateField);

							fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, "", "",
									"", "", "", "", "", "", "new");
						}
					}
				}
				break;
		}
	}

	/**
	 * Contract the host activity implements. The list asks it to open editors, dialogs, maps,
	 * sorting and filters and reports deletes to it.
	 */
	public interface OnEntrySelectedListener
	{
		public void onEntrySelected(int position);

		public void newButtonClicked(ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, String uuid,
				String type, String activity, ArrayList<String> VehicleUUID);

		public void dragNDropView(String activity, String selectedDropText[]);

		public void getTypeOdometer(String activity, String uuid, ArrayList<Field> fields,
				ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String editValue,
				String refid, String dateid, String exitype, String refindex, String status, String conId,
				String uuidStatus, String callfrom);

		public void allDates(String activity);

		public void showRecordsOnMap(String activity);

		public void sorting(String activity);

		public void sortingType(String activity, String type);

		public void getSelectItemDialogWithBundle(Bundle bundle);

		public void getDeleted(String activity);

		public void filterEntries(String activity, String uuid, ArrayList<Field> fields,
				ArrayList<Field> fieldsmultimedia, ArrayList<String> VehicleUUID, String editValue,
				String refid, String dateid, String exitype, String refindex, String status, String conId,
				String uuidStatus, String callfrom);

		public void getIFTALogs();

		public void getIFTA_DistanceSum();

		public void getSharedDialogWithBundle(Bundle bundle);

		public void getSharedDialog();
	}

	/**
	 * Gives each Pre-trip inspection of the current owner, keyed by uuid, its day's distance as
	 * text. Rows are read in date order. Example: row one has start 100, midnight 150 and end 180,
	 * giving 50 and carrying 30. The next day has start 180, end 250 and no midnight, giving 30 +
	 * 70 = 100. Had it been two days later, the carry would reset and give 70.
	 */
	final HashMap<String, String> calculateTMDT()
	{
		HashMap<String, String> map = new HashMap<String, String>();

		// Every row is read again from the oldest, so the chain starts with no previous day and
		// nothing carried.
		previousDate = "";
		distanceFromPreviousDay = 0;

		try
		{
			Cursor cursor = dbAdapter.rawQuery("SELECT * FROM IDDLInspection WHERE "
					+ "deleted != 1 AND Type = 'Pre-trip' AND owner = " + sqlLiteral(getSetting("OWNER ", ""))
					+ " ORDER BY date ASC", null);
			if (cursor != null)
			{
				cursor.moveToFirst();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				int day = 0;
				while (!cursor.isAfterLast())
				{
					// Both fields start empty and zero at the top of this method. Within the loop
					// they hold the values left by the previous row. While previousDate is empty,
					// day stays 0 and the carried distance is kept.
					if (previousDate != null && !previousDate.equals(""))
					{
						DateTime dataInspection = new DateTime(format.parse(cursor.getString(cursor
								.getColumnIndex("Date"))));
						DateTime previousDay = new DateTime(format.parse(previousDate));
						// Counts whole days between the two dates. The same day gives 0 and the
						// next day 1, and both keep the carried distance.
						Days d = Days.daysBetween(previousDay, dataInspection);

						day = d.getDays();
					}

					if (day > 1)
					{/** Reset to Zero **/
						distanceFromPreviousDay = 0;
					}

					// The row starts from the carried distance, and the carry is zeroed so that
					// only a row with both midnight and end readings passes distance on.
					int mida = distanceFromPreviousDay;
					distanceFromPreviousDay = 0;

					int end = 0;

					// A missing column or a NULL value counts as 0, so a row without an end
					// reading adds nothing unless it has a midnight reading.
					if (cursor.getColumnIndex("End_odometer") != -1
							&& cursor.getString(cursor.getColumnIndex("End_odometer")) != null)
					{
						end = cursor.getInt(cursor.getColumnIndex("End_odometer"));
					}

					int midnight = 0;
					if (cursor.getColumnIndex("Midnight_odometer") != -1
							&& cursor.getString(cursor.getColumnIndex("Midnight_odometer")) != null)
					{
						midnight = cursor.getInt(cursor.getColumnIndex("Midnight_odometer"));
					}

					int start = 0;
					if (cursor.getColumnIndex("Start_odometer") != -1
							&& cursor.getString(cursor.getColumnIndex("Start_odometer")) != null)
					{
						start = cursor.getInt(cursor.getColumnIndex("Start_odometer"));
					}

					if (midnight > 0)
					{
						// With a midnight reading, only the part before midnight counts for this
						// day.
						mida += midnight - start;

						if (end > 0)
						{
							// distance after midnight is carried over to the next day
							distanceFromPreviousDay = end - midnight;
						}
					}
					else
					{
						if (end > 0)
						{
							mida += end - start;
						}
					}

					map.put(cursor.getString(cursor.getColumnIndex("uuid")), String.valueOf(mida));
					previousDate = cursor.getString(cursor.getColumnIndex("Date"));
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The final state is persisted. This runs even after an exception, which saves whatever
		// state was reached.
		setSetting("PreviousDate", previousDate);
		setSetting("DistanceFromPreviousDay", Integer.toString(distanceFromPreviousDay));

		return map;
	}

	/**
	 * Initializes a Bluetooth adapter. For API level 18 and above, get a
	 * reference to BluetoothAdapter through BluetoothManager.
	 */
	@SuppressLint("NewApi")
	public void init()
	{
		// On API 18 and later the adapter comes from BluetoothManager; earlier versions use the
		// default adapter. Either path may leave it null.
		if (Build.VERSION.SDK_INT >= 18)
		{
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(
					Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		else
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	/**
	 * Looks for power units shared with the current owner (MWEditAccess contains the owner but the
	 * owner column differs), keeping the last one that has a black box serial. Only when exactly
	 * one is found does it search the paired devices for a name equal to that serial, ignoring
	 * case.
	 */
	public boolean isAutoInitiateELD()
	{
		boolean status = false;
		String bindedDeviceName = "", blueToothModel = "AOBRD";

		// The model name is only used in log text.
		if (appUtil.isAOBRDSubscription())
		{
			blueToothModel = "AOBRD";
		}
		else
		{
			blueToothModel = "ELD";
		}

		// This value could be null sometime on some devices
		if (mBluetoothAdapter == null)
		{
			init();
		}

		Set<BluetoothDevice> devices = null;

		// To get paired devices
		if (mBluetoothAdapter != null)
		{
			devices = mBluetoothAdapter.getBondedDevices();
		}

		if (checkTable("Vehicle"))
		{
			String Vehicle_Query = "SELECT * FROM Vehicle WHERE deleted != 1 AND Type NOT IN ("
					+ appUtil.getNonPowerUnitsAsString(null) + ")";

			Cursor cur = dbAdapter.rawQuery(Vehicle_Query, null);
			String eqpName = "";
			String bbSerialNumber = "";
			int count = 0;
			String blackBoxUuid = "";
			String licensePlate = "";

			String vin = "";

			cur.moveToFirst();

			if (cur.getCount() > 0)
			{
				while (!cur.isAfterLast())
				{
					// If vehicle already assigned for current driver (Owner)
					if (!getSetting("OWNER ", "").equals(cur.getString(cur.getColumnIndex("owner")))
							&& cur.getString(cur.getColumnIndex("MWEditAccess")).contains(
									getSetting("OWNER ", "")))
					{
						count++;

						if (cur.getColumnIndex("Black_Box_Serial") != -1
								&& !cur.isNull(cur.getColumnIndex("Black_Box_Serial")))
						{
							// Black Box exists
							bbSerialNumber = cur.getString(cur.getColumnIndex("Black_Box_Serial"));
							blackBoxUuid = cur.getString(cur.getColumnIndex("uuid"));
							vin = cur.getString(cur.getColumnIndex("VIN"));
							eqpName = cur.getString(cur.getColumnIndex("Name"));
							licensePlate = cur.getString(cur.getColumnIndex("License_Plates"));
						}
					}

					cur.moveToNext();
				}

				cur.close();
			}

			Log.i("Auto Init ELD", "Total Vehicles already assigned----" + count);

			// With zero or several shared vehicles, or no paired devices, nothing is tried and
			// false is returned.
			if (count == 1 && devices != null)
			{// Assigned to 1 vehicle and some paired devices exists

				for (BluetoothDevice device : devices)
				{
					bindedDeviceName = device.getName() == null ? "" : device.getName();
					// bdDevice is updated on every pass, so after a failed search it holds the
					// last device, but status stays false and no service starts.
					bdDevice = device;

					if (bindedDeviceName.equalsIgnoreCase(bbSerialNumber))
					{
						// A match stores the vehicle uuid, VIN and serial in settings before any
						// connection attempt.
						setSetting("BBUuid", blackBoxUuid);
						setSetting("VINTOLOCK", vin);
						setSetting("ELD_ID", bbSerialNumber);

						status = true;

						break;
					}
				}

				// The service starts only when it is not already running.
				if (bdDevice != null && status && !blackBoxValues.isRunning)
				{
					logger.info("     " + blueToothModel
							+ " Plug-In BlueTooth name is matching with Power Unit " + blueToothModel
							+ " ID....");
					logger.info("     Connecting Address (Auto Initiate Process)-----" + bdDevice.getAddress());

					new BlackBoxHelper(context).startBlackBoxService(context, bindedDeviceName,
							bdDevice.getAddress(), eqpName, licensePlate, vin);
				}
			}
		}

		return status;
	}

	/**
	 * Returns a whole-number string. "" gives "0", "12.5" gives "13", "-2.5" gives "-2" because
	 * Math.round rounds half up, "12" stays "12", and text that BigDecimal rejects, or null, gives
	 * "0".
	 */
	final String getRoundedValue(String value)
	{
		String result = "";

		if ("".equals(value))
		{
			result = "0";
		}
		else
		{
			try
			{
				result = new BigDecimal(value).toString();

				if (result.indexOf(".") != -1)
				{
					result = String.valueOf(Math.round(Double.parseDouble(result)));
				}
				else if (result.equals(""))
				{
					result = "0";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();

				result = "0";
			}
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// READ_CONTACTS_PERMISSION_REQUEST_CODE is the request code used when asking for contact access on the btn2 click. Once
		// access is granted, the same contact pick starts as if access had already been held.
		if (requestCode == PermissionUtils.READ_CONTACTS_PERMISSION_REQUEST_CODE)
		{
			// An empty result, as from a cancelled request, or a denial does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Field imageField = new Field("Picture", "", exttype, "", "1", 0, "image/jpg");

				fieldsmultimedia.add(imageField);
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

				startActivityForResult(intent, PICK_CONTACT);
			}
		}
	}
}
