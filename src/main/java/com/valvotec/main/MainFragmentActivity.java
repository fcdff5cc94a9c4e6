/*
 * Routes every screen change of the app's fragments. Each listener callback turns its values into
 * a Bundle, usually through args with its fixed key layout, and passes a new fragment to replace
 * or show. The twoPane flag, fixed once in onCreate from the inflated layout, decides pane or
 * dialog placement everywhere. Screens replace one another without a back stack, except the video
 * player and the phone mail screen. The camera flow spans two calls: getCamera keeps the arguments
 * in cameraArgs, which survive recreation through the saved state, and onActivityResult saves the
 * picture and reopens the photo screen from them.
 */
package com.valvotec.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvotec.util.Alert;
import com.valvotec.util.Common;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's main screen. It hosts every section, record and editor fragment and routes each
 * listener call of its fragments to the next screen. On a phone each screen replaces
 * fragment_container; on a tablet (sw600dp) lists go to headlines_fragment, records to
 * article_fragment and every screen with a Tablet twin is shown as that dialog.
 * The extra "more" picks the first screen.
 */
public class MainFragmentActivity extends CommonActivity implements Common.TabClick,
		LogEntryFragment.FieldClickInterface, VehiclePopupFragment.FieldClicker, FieldFragment.FieldListener,
		EntryFragment.OnEntrySelectedListener, DashBoardFragment.OnDashBoardClick, MoreFragment.MoreListener,
		HelpFragment.HelpListener, HelpListFragment.HelpListListener, ChangeFragment.ChangeListener,
		AllDatesFragment.AllDatesListener, IFTATypeFragment.IFTATypeInterface, LogoutFragment.LogoutListener,
		NonSyncFragment.LogoutListener, SubscriptionFragmentTablet.SubscriptionListener,
		AssignTelemetryFragment.AssignTelemetryListener, LogEntryDetailFragment.LogEntryDetailListener,
		ConfigViewFragment.ConfigViewListener, ResultFragment.ResultListener, AlertFragment.AlerListener,
		TypeOdometerFragment.TypeOdometerListener, BlackBoxTriggerFragment.TriggerListener,
		BluetoothPairFragment.TriggerListener, NewAttributeFragment.NewAttributeListener,
		MultimediaFragmentTablet.MultimediaListener, CheckListFragment.CheckListListener,
		PhotoFragment.PhotoFragmentListner {

	/** Request code of the camera capture started by getCamera */
	private static final int CAMERA_CAPTURE = 401;
	/** Request code of the contact pick started by SharedFragment ("AddContact") */
	private static final int PICK_CONTACT = 1;

	/**
	 * True for the tablet layout, that is, when the inflated layout contains article_fragment. It
	 * is set once in onCreate and read by every routing method.
	 */
	boolean twoPane;
	/** Arguments of the photo screen to reopen once the camera returns */
	Bundle cameraArgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainfragment);
		twoPane = findViewById(R.id.article_fragment) != null;
		// Restored because the activity can be recreated while the camera app is in front;
		// onActivityResult then still finds the photo screen's arguments.
		if (savedInstanceState != null) cameraArgs = savedInstanceState.getBundle("cameraArgs");
		// This runs only on a fresh start: after recreation the fragment manager restores the
		// shown fragments itself, and routing again would replace them.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraArgs != null) outState.putBundle("cameraArgs", cameraArgs);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see these extras rather than the ones the activity
		// was first started with.
		setIntent(intent);
		handleIntent(intent);
	}

	/** Shows the first screen for the extra "more" */
	void handleIntent(Intent i) {
		// A missing extra becomes "", which matches none of the branches and falls through to the
		// dashboard.
		String more = s(i.getStringExtra("more"));
		// This is a copy, so the keys added below do not change the intent's own extras; an intent
		// with no extras gives an empty bundle.
		Bundle b = i.getExtras() == null ? new Bundle() : new Bundle(i.getExtras());
		if (more.equals("more")) {
			getMore(null);
		} else if (more.equals("inspection")) {
			getInspections(null);
		} else if (more.equals("vehicle")) {
			getEquipments(null);
		} else if (more.equals("reports")) {
			getReports(null);
		} else if (more.equals("editInfo") || more.equals("map")) {
			// Missing keys become "", so the form reads empty strings rather than null; for
			// example, an intent carrying only uuid gets action, type and the link keys as "".
			for (String k : new String[]{"uuid", "action", "activity", "exttype", "LINK-Activity", "LINK-UUID", "LISTITEM", "type"})
				b.putString(k, s(b.getString(k)));
			replace(pane(), new LogEntryFragment(), b, false);
		} else if (more.equals("OdometerHelp")) {
			// The odometer-help extras are copied to KEY, TITLE and sdPath, the same key names
			// getTutorial uses for the tutorial screen.
			b.putString("KEY", b.getString("OdoHelpKey"));
			b.putString("TITLE", b.getString("OdoHelpTitle"));
			b.putString("sdPath", b.getString("sdpath"));
			replace(pane(), new TutorialFragment(), b, false);
		} else if (more.equals("Telemetry")) {
			Bundle e = new Bundle();
			e.putString("OpenAssignView", "true");
			// The Telemetry list gets OpenAssignView "true" in its arguments, next to its activity
			// key.
			entries("Telemetry", e);
		} else if (more.equals("GaugeView")) {
			dashboard("true");
		} else if (more.equals("boxpair")) {
			showBluetoothDevices(new Bundle());
		} else if (more.equals("BlackBoxTabMain") || more.equals("CalibrateOffset")) {
			// Both values open the same device-list screen with no arguments.
			openELDTab(null);
		} else if (more.equals("sort")) {
			// Sent by DragNDropListActivity's Done; reopens the section whose sort order was just
			// stored.
			getEntries(s(i.getStringExtra("sortActivity")));
		} else {
			getLogs(null);
		}
	}

	// ---------------------------------------------------------------- helpers

	static String s(String v) {
		// Used throughout so that Bundle values and equals calls never see null.
		return v == null ? "" : v;
	}

	/** Pane of a record screen */
	int pane() {
		return twoPane ? R.id.article_fragment : R.id.fragment_container;
	}

	/** Replaces the fragment in the given container */
	void replace(int id, Fragment f, Bundle b, boolean backStack) {
		// A null bundle leaves the fragment's arguments unset, so getArguments returns null inside
		// that fragment.
		if (b != null) f.setArguments(b);
		if (twoPane) {
			// a section or record brings back the panes a full-screen view has hidden
			for (int v : new int[]{R.id.headlines_fragment, R.id.top_fragment, R.id.bottom_fragment, R.id.article_fragment})
				findViewById(v).setVisibility(View.VISIBLE);
		}
		// commitAllowingStateLoss lets routing run even after onSaveInstanceState, for example
		// from onActivityResult before the activity resumes, where commit would throw. Such a
		// change may be lost if the activity is then recreated.
		android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(id, f);
		// Only getVideoPlayer and the phone branch of sendMail pass true; every other screen
		// replaces the previous one outright, so Back cannot return to it.
		if (backStack) t.addToBackStack(null);
		t.commitAllowingStateLoss();
	}

	/** Phone: the fragment replaces the container; tablet: its dialog twin is shown */
	void show(Fragment phone, DialogFragment tablet, Bundle b) {
		// A null tablet twin falls back to the pane even on a tablet. A null phone fragment is
		// passed only by sendMail, and only when twoPane is true. Every dialog uses the tag
		// "dialog".
		if (twoPane && tablet != null) {
			tablet.setArguments(b);
			tablet.show(getSupportFragmentManager(), "dialog");
		} else {
			replace(pane(), phone, b, false);
		}
	}

	/** Arguments of the 14-value listener methods */
	Bundle args(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> multi, ArrayList<String> vehicles,
				String linkUuid, String linkActivity, String index, String exttype, String listItem, String insUuid,
				String act, String plate, String action) {
		// Worked mapping for the 14-value listener methods, whose p6 to p14 arrive in this order:
		// p6 LINK-UUID, p7 LINK-Activity, p8 Index, p9 exttype (also stored as type), p10 LISTITEM
		// (also attval and selector), p11 INS-UUID, p12 act, p13 LICENSE-PLATE, p14 action. Null
		// strings become "" and null lists become empty lists, so no receiving screen reads a
		// missing key.
		Bundle b = new Bundle();
		b.putString("activity", s(activity));
		b.putString("uuid", s(uuid));
		b.putParcelableArrayList("FIELDS-KEYS", fields == null ? new ArrayList<Field>() : fields);
		b.putParcelableArrayList("FIELDS-KEYS-MULTI", multi == null ? new ArrayList<Field>() : multi);
		b.putStringArrayList("VEHICLE-UUID", vehicles == null ? new ArrayList<String>() : vehicles);
		b.putString("LINK-UUID", s(linkUuid));
		b.putString("LINK-Activity", s(linkActivity));
		b.putString("Index", s(index));
		b.putString("exttype", s(exttype));
		b.putString("type", s(exttype));
		b.putString("LISTITEM", s(listItem));
		b.putString("attval", s(listItem));
		b.putString("selector", s(listItem));
		b.putString("INS-UUID", s(insUuid));
		b.putString("act", s(act));
		b.putString("LICENSE-PLATE", s(plate));
		b.putString("action", s(action));
		return b;
	}

	Bundle one(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		return b;
	}

	/** Dashboard: phone container, tablet list of logs + dashboard */
	void dashboard(String showGauge) {
		// type is always empty here. ShowGauge is added only for a non-null argument, as the
		// GaugeView start passes "true".
		Bundle b = one("type", "");
		if (showGauge != null) b.putString("ShowGauge", showGauge);
		// On a tablet the left pane shows the DriverLog list beside the dashboard.
		if (twoPane) replace(R.id.headlines_fragment, new EntryFragment(), one("activity", "DriverLog"), false);
		replace(pane(), new DashBoardFragment(), b, false);
	}

	/** Section list: phone container, tablet list + default right pane */
	void entries(String activity, Bundle extra) {
		// CurrentView records the open section before any fragment is placed.
		setSetting("CurrentView", activity);
		Bundle b = one("activity", activity);
		// Extra keys are merged after activity, so an extra carrying activity would override it.
		if (extra != null) b.putAll(extra);
		if (twoPane) {
			replace(R.id.headlines_fragment, new EntryFragment(), b, false);
			// The DriverLog section pairs its list with the dashboard. Any other section gets its
			// default record pane, which ParentFragment tells which pane it sits in.
			if (activity.equals("DriverLog")) {
				replace(R.id.article_fragment, new DashBoardFragment(), one("type", ""), false);
			} else {
				Bundle d = one("activity", activity);
				d.putString("ParentFragment", "article_fragment");
				replace(R.id.article_fragment, new DefaultEntryFragment(), d, false);
			}
		} else {
			replace(R.id.fragment_container, new EntryFragment(), b, false);
		}
	}

	// ---------------------------------------------------------------- tabs (also the tab bars' onClick)

	@Override
	public void getLogs(View view) {
		// This and getEntriesByRule both show the dashboard without the gauge flag.
		dashboard(null);
	}

	@Override
	public void getEntriesByRule(View view) {
		dashboard(null);
	}

	@Override
	public void getIFTA(View view) {
		getEntries("IFTA");
	}

	@Override
	public void getInspections(View view) {
		// Inspections and vehicles are ordinary section lists under IDDLInspection and Vehicle.
		getEntries("IDDLInspection");
	}

	@Override
	public void getEquipments(View view) {
		getEntries("Vehicle");
	}

	@Override
	public void getReports(View view) {
		// Reports and More take the pane with no arguments.
		replace(pane(), new ReportsFragment(), null, false);
	}

	@Override
	public void getMore(View view) {
		replace(pane(), new MoreFragment(), null, false);
	}

	// ---------------------------------------------------------------- dashboard

	@Override
	public void getEntries(String s) {
		entries(s, null);
	}

	@Override
	public void getAlerts(ArrayList<Alert> list) {
		Bundle b = new Bundle();
		b.putParcelableArrayList("ALERTS", list);
		show(new AlertFragment(), new AlertFragmentTablet(), b);
	}

	@Override
	public void getSubcribe(String uuid, String subs) {
		Bundle b = one("uuid", uuid);
		b.putString("ActivitySubs", subs);
		show(new SubscriptionFragment(), new SubscriptionFragmentTablet(), b);
	}

	@Override
	public void getDashboardPopup() {
		// Always a dialog, on phone and tablet alike.
		new DashboardPopup().newInstace().show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void getDrivingStandered() {
		show(new LimitsFragment(), new LimitsFragmentTablet(), new Bundle());
	}

	// ---------------------------------------------------------------- section lists

	@Override
	public void onEntrySelected(int position) {
	}

	@Override
	public void newButtonClicked(ArrayList<Field> fields, ArrayList<Field> multi, String uuid, String type, String activity, ArrayList<String> vehicles) {
		// The type argument is stored as action (the last slot), not as exttype; the index, link
		// and inspection keys are empty.
		replace(pane(), new LogEntryFragment(), args(activity, uuid, fields, multi, vehicles, "", "", "", "", "", "", "", "", type), false);
	}

	@Override
	public void dragNDropView(String activity, String[] list) {
		// DragNDropListActivity returns here through an intent with more "sort" when Done is
		// pressed.
		Intent i = new Intent(this, DragNDropListActivity.class);
		i.putExtra("activity", activity);
		i.putExtra("LIST", list);
		startActivity(i);
	}

	@Override
	public void getTypeOdometer(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// Like most 14-value callbacks, this passes its values positionally to args and lets show
		// pick the phone screen or its tablet dialog.
		show(new TypeOdometerFragment(), new TypeOdometerFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void allDates(String activity) {
		show(new AllDatesFragment(), new AllDatesFragmentTablet(), one("activity", activity));
	}

	@Override
	public void getAllDatesEntries(String activity, String date) {
		// called with the chosen date, or with null when the date filter is off
		if (date == null && !getSetting(activity + "_alldates", "0").equals("0")) return;
		// With no date and a section _alldates setting other than "0" (unset counts as "0"), the
		// check above returns without change. Otherwise the list reloads, filtered by dateval when
		// a date is given.
		entries(activity, date == null ? null : one("dateval", date));
	}

	@Override
	public void showRecordsOnMap(String activity) {
		// The query is stored under Sql before either map screen opens; it selects the section's
		// rows whose deleted is not 1.
		setSetting("Sql", "select * from " + activity + " where deleted != 1");
		if (twoPane) {
			// On a tablet the map is a separate activity, not a pane.
			startActivity(new Intent(this, MapFragmentTablet.class).putExtra("activity", activity));
		} else {
			replace(pane(), new MapFragment(), one("activity", activity), false);
		}
	}

	@Override
	public void sorting(String activity) {
		show(new SortingFragment(), new SortingFragmentTablet(), one("activity", activity));
	}

	@Override
	public void sortingType(String activity, String type) {
		Bundle b = one("activity", activity);
		b.putString("sort-by", type);
		show(new SortingTypeFragment(), new SortingTypeFragmentTablet(), b);
	}

	/** Adds the layoutType the shared and ELD dialogs pass on as ActivityLayout */
	Bundle layoutType(Bundle b) {
		b = b == null ? new Bundle() : b;
		// layoutType is "article" on a tablet and "fragment_container" on a phone; a null bundle
		// is replaced by a new one, so getSharedDialog can pass null.
		b.putString("layoutType", twoPane ? "article" : "fragment_container");
		return b;
	}

	@Override
	public void getSelectItemDialogWithBundle(Bundle bundle) {
		SelectItemForELDFragment f = new SelectItemForELDFragment();
		f.setArguments(layoutType(bundle));
		f.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void getSharedDialogWithBundle(Bundle bundle) {
		SharedFragment f = new SharedFragment();
		f.setArguments(layoutType(bundle));
		f.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void getSharedDialog() {
		getSharedDialogWithBundle(null);
	}

	@Override
	public void getDeleted(String activity) {
		// After a delete, the section list is simply reloaded.
		getEntries(activity);
	}

	@Override
	public void filterEntries(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new FilterFragment(), new FilterFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getIFTALogs() {
		// Starts a new IFTA record with the default fields, a fresh random uuid and action "new".
		ArrayList<Field> fields = new CommonData(this).getDefaultFields("IFTA");
		replace(pane(), new IFTATypeFragment(), args("IFTA", UUID.randomUUID().toString(), fields, null, null, "", "", "", "", "", "", "", "", "new"), false);
	}

	@Override
	public void getIFTA_DistanceSum() {
		replace(pane(), new IFTADistanceSumFragment(), null, false);
	}

	@Override
	public void getItem(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> multi, ArrayList<String> vehicles, String linkUuid, String linkActivity, String photo, String odometer, String latitude, String longitude, String options, String engine, String action, String logType) {
		// Only activity, uuid, the field lists, vehicles and the link keys are passed on. logType
		// becomes exttype and type, and action stays action. Photo, odometer, latitude, longitude,
		// options and engine are not placed in the arguments.
		replace(pane(), new LogEntryFragment(), args(activity, uuid, fields, multi, vehicles, linkUuid, linkActivity, "", logType, "", "", "", "", action), false);
	}

	// ---------------------------------------------------------------- record form and its editors

	@Override
	public void onFieldClicked(String uuid, String activity, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// every caller passes the uuid first and the activity second
		show(new FieldFragment(), new FieldFragmentTablet(), args(activity, uuid, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void editType(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// Opens the same screens as onFieldClicked, but callers here pass the activity first and
		// the uuid second.
		show(new FieldFragment(), new FieldFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getAttributeListDetail(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new AttributeListDetailFragment(), new AttributeListDetailFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getChangeActivity(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new ChangeFragment(), new ChangeFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getBooleanFragment(String uuid, String activity, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// every caller passes the uuid first and the activity second
		show(new ChangeFragment(), new ChangeFragmentTablet(), args(activity, uuid, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getActivityFieldactivity(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new ActivityFieldFragment(), new ActivityFieldFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getSticky(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new StickyFieldFragment(), new StickyFieldFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void showNewAttribute(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new NewAttributeFragment(), new NewAttributeFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getMultimediaOption(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new MultimediaFragment(), new MultimediaFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getTimeZone(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// The time-zone picker always takes the pane, even on a tablet.
		replace(pane(), new SelectTimeZoneFragment(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14), false);
	}

	@Override
	public void getLocation(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		Bundle b = args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14);
		if (twoPane) {
			// On a tablet the location screen is an activity, given the same values as extras.
			startActivity(new Intent(this, LocationFragmentTablet.class).putExtras(b));
		} else {
			replace(pane(), new LocationFragment(), b, false);
		}
	}

	@Override
	public void getVehicle(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new EntryVehicleFragment(), new EntryVehicleFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getVehiclePopUpDialog(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// The vehicle popup is a dialog on both layouts.
		VehiclePopupFragment d = new VehiclePopupFragment().newInstance();
		d.setArguments(args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
		d.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void save(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// Saving leads to the record's detail view in the pane.
		replace(pane(), new LogEntryDetailFragment(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14), false);
	}

	@Override
	public void fieldBackClcik(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// Editors return here; the form is rebuilt from the passed field lists, which carry the
		// edited values.
		replace(pane(), new LogEntryFragment(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14), false);
	}

	@Override
	public void fieldBackClcikExpenseIFTA(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		fieldBackClcik(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14);
	}

	@Override
	public void getMidNightOdometer(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new MidnightOdometerFragment(), new MidnightOdometerFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	// ---------------------------------------------------------------- media

	@Override
	public void getVideo(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14, String check) {
		// The check argument does not reach the video or audio screens; only the photo screen and
		// the camera receive it as Check.
		show(new VedioFragment(), new VedioFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getAudio(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14, String check) {
		show(new AudioFragment(), new AudioFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getPgotoFragment(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14, String check) {
		Bundle b = args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14);
		b.putString("Check", s(check));
		show(new PhotoFragment(), new PhotoFragmentTablet().newInstace(), b);
	}

	@Override
	public void getVideoPlayer(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14, String play) {
		// Pushed on the back stack, so Back closes the player and shows the previous screen again.
		replace(pane(), new PlayVideoFragment(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14), true);
	}

	@Override
	public void getCamera(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14, String check) {
		// The capture result reaches onActivityResult with only its Intent, so the photo screen's
		// arguments wait here until then.
		cameraArgs = args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14);
		cameraArgs.putString("Check", s(check));
		// Without EXTRA_OUTPUT the camera app returns only a small bitmap, read from the data
		// extra in onActivityResult.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_CAPTURE);
	}

	/** Reopens the photo screen with the arguments kept by getCamera */
	void showPhoto() {
		Bundle b = cameraArgs;
		// Cleared before showing, so a later camera result with no new getCamera call fails the
		// cameraArgs check in onActivityResult.
		cameraArgs = null;
		show(new PhotoFragment(), new PhotoFragmentTablet().newInstace(), b);
	}

	@Override
	public void getSignature(final String a, final String u, final ArrayList<Field> f, final ArrayList<Field> m, final ArrayList<String> v, final String p6, final String p7, final String p8, final String p9, final String p10, final String p11, final String p12, final String p13, final String p14, String check) {
		// The driver-signature pad: the drawn lines are stored as <media path><uuid>/<field>.png
		final DriverSignatureActivity.SignatureView pad = new DriverSignatureActivity.SignatureView(this);
		final Dialog dialog = new Dialog(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The pad is 400 pixels tall inside the dialog.
		layout.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
		Button done = new Button(this);
		done.setText("Done");
		layout.addView(done);
		dialog.setTitle("Signature");
		dialog.setContentView(layout);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// p8 is the Index slot of args, the position of the signature field in the
					// multimedia list. A non-numeric or out-of-range value throws, the error is
					// printed, and the form reopens unchanged.
					Field field = m.get(Integer.parseInt(p8));
					File dir = new File(((GlobalData) getApplication()).getMultiMediaFilePath() + u);
					dir.mkdirs();
					// The file is named after the field, so signing the same field again for the
					// record overwrites it.
					File file = new File(dir, field.name + ".png");
					FileOutputStream out = new FileOutputStream(file);
					pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					// The path and size are written into the Field object itself; m is passed back
					// to the form, which therefore sees the new value.
					field.val = file.toString();
					field.filelength = file.length();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog is dismissed and the form reopened whether or not the save succeeded.
				dialog.dismiss();
				fieldBackClcik(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14);
			}
		});
		dialog.show();
	}

	// ---------------------------------------------------------------- record view

	@Override
	public void getEntryContact(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14, String pdf) {
		// Builds a new Contact record form with the default Contact fields, one empty Picture
		// image field, the given uuid and action "new". The incoming activity and field lists are
		// replaced by these, and only uuid, vehicles and the link values p6 and p7 are carried
		// over.
		Field picture = new Field();
		picture.name = "Picture";
		picture.contentType = "image/jpg";
		picture.val = "";
		ArrayList<Field> multi = new ArrayList<Field>();
		multi.add(picture);
		replace(pane(), new LogEntryFragment(), args("Contact", u, new CommonData(this).getDefaultFields("Contact"), multi, v, p6, p7, "", "", "", "", "", "", "new"), false);
	}

	@Override
	public void getSynchronize(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		show(new SynchronizedFragment(), new SynchronizedFragmentTablet(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14));
	}

	@Override
	public void getBackFromDriverInfo() {
		// Back from the driver info goes to the More screen.
		getMore(null);
	}

	@Override
	public void getResultActivity(ArrayList<String> result, String insUuid) {
		Bundle b = one("INS-UUID", insUuid);
		b.putStringArrayList("RETURN", result);
		// result is passed as RETURN and the inspection uuid as INS-UUID.
		show(new ResultFragment(), new ResultFragmentTablet(), b);
	}

	@Override
	public void sendMail(String activity, String uuid, ArrayList<Field> f, ArrayList<Field> m, String text, String title) {
		// No vehicle list is passed; title goes in as TITLE and text as SUB-TITLE, on top of the
		// usual keys.
		Bundle b = args(activity, uuid, f, m, null, "", "", "", "", "", "", "", "", "");
		b.putString("TITLE", title);
		b.putString("SUB-TITLE", text);
		// On a tablet only the dialog is used; the phone screen is pushed on the back stack, so
		// Back returns to the previous screen.
		if (twoPane) show(null, new SendMailFragmentTablet(), b);
		else replace(pane(), new SendMailFragment(), b, true);
	}

	@Override
	public void getCheckList(String vehicleUuid, String insUuid, String plate) {
		// VEHICLE-UUID is a single string here, whereas args stores a list under the same key.
		Bundle b = one("VEHICLE-UUID", vehicleUuid);
		b.putString("INS-UUID", insUuid);
		b.putString("LICENSE-PLATE", plate);
		show(new CheckListFragment(), new CheckListFragmentTablet(), b);
	}

	@Override
	public void getGenralList(ArrayList<Field> f, ArrayList<Field> m, String vehicleUuid, String insUuid, String plate, String act, ArrayList<String> vehicles, String mode) {
		// The vehicle uuid goes under VEHICLE-ID, while VEHICLE-UUID holds the vehicle list;
		// insUuid, act and plate take the p11 to p13 slots.
		Bundle b = args("", "", f, m, vehicles, "", "", "", "", "", insUuid, act, plate, "");
		b.putString("VEHICLE-ID", vehicleUuid);
		b.putString("mode", s(mode));
		show(new GenralFragment(), new GenralFragmentTablet(), b);
	}

	@Override
	public void showAssignTelemetryView(String fromScreen) {
		// fromScreen does not affect the route; twoPane alone decides between dialog and pane.
		if (twoPane) {
			AssignTelemetryFragmentTablet d = new AssignTelemetryFragmentTablet().newInstance();
			d.show(getSupportFragmentManager(), "dialog");
		} else {
			replace(pane(), new AssignTelemetryFragment(), null, false);
		}
	}

	@Override
	public void getAlertDiscription(String rulesType, String discription, ArrayList<Alert> alerts) {
		// The rules type, description and alerts go in under RULES-TYPE, DISCRIPTION and ALERTS.
		Bundle b = one("RULES-TYPE", rulesType);
		b.putString("DISCRIPTION", discription);
		b.putParcelableArrayList("ALERTS", alerts);
		show(new AlertDiscriptionFragment(), new AlertDiscriptionFragmentTablet(), b);
	}

	// ---------------------------------------------------------------- ELD, more, help, logout

	@Override
	public void showTriggerSetting(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
		// The ELD screens (trigger setting, pairing, config, device list) always take the pane on
		// both layouts.
		replace(pane(), new BlackBoxTriggerFragment(), args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14), false);
	}

	@Override
	public void showBluetoothDevices(Bundle b) {
		replace(pane(), new BluetoothPairFragment(), b, false);
	}

	@Override
	public void showGaugeDialog(Bundle bundle) {
		// The gauge dialog is given the caller's bundle unchanged.
		GaugeDialogFragment d = new GaugeDialogFragment().newInstace();
		d.setArguments(bundle);
		d.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void showConfigView() {
		replace(pane(), new ConfigViewFragment(), null, false);
	}

	@Override
	public void openELDTab(Bundle bundle) {
		replace(pane(), new BluetoothDeviceListFragment(), bundle, false);
	}

	@Override
	public void getLogout() {
		replace(pane(), new LogoutFragment(), null, false);
	}

	@Override
	public void logoutScreen() {
		// logoutScreen and getLogout open the same screen.
		getLogout();
	}

	@Override
	public void nonsyncscreen() {
		// This is the same layout value as layoutType, but stored under ActivityLayout.
		replace(pane(), new NonSyncFragment(), one("ActivityLayout", twoPane ? "article" : "fragment_container"), false);
	}

	@Override
	public void removeStack() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the last screen
		// committed without the back stack.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void getHelp() {
		replace(pane(), new HelpFragment(), null, false);
	}

	@Override
	public void getHelpList(String item) {
		// The chosen help item goes in as HelpItem.
		replace(pane(), new HelpListFragment(), one("HelpItem", item), false);
	}

	@Override
	public void getTutorial(String[] s) {
		// s must hold at least two entries: the key first, the title second.
		Bundle b = one("KEY", s[0]);
		b.putString("TITLE", s[1]);
		replace(pane(), new TutorialFragment(), b, false);
	}

	// ---------------------------------------------------------------- results

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a capture started by getCamera is handled, and its arguments must still be present.
		if (requestCode == CAMERA_CAPTURE && cameraArgs != null) {
			// Cancelled or empty results skip saving but still reopen the photo screen below.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				try {
					String uuid = cameraArgs.getString("uuid");
					File dir = new File(((GlobalData) getApplication()).getMultiMediaFilePath() + uuid);
					dir.mkdirs();
					// The picture is saved as <uuid>.png in the record's folder, so a new capture
					// replaces the previous one.
					FileOutputStream out = new FileOutputStream(new File(dir, uuid + ".png"));
					((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					// ImageCaptured is set only after the file has been written.
					setSetting("ImageCaptured", "true");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			showPhoto();
		} else if (requestCode == PICK_CONTACT) {
			// the address-book pick of SharedFragment ("AddContact") is read by the section list
			for (Fragment f : getSupportFragmentManager().getFragments())
				if (f instanceof EntryFragment) f.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Codes with zero upper 16 bits came from the activity itself. The support library routes
		// codes it packed for a fragment (nonzero upper bits) straight to that fragment, so only
		// the activity's own codes are passed to every added fragment here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// PermissionUtils asks through the activity, so the fragments hear the answer from here
		if ((requestCode >> 16) == 0) {
			for (Fragment f : getSupportFragmentManager().getFragments())
				if (f != null && f.isAdded()) f.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
