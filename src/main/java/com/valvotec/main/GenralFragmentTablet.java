/*
 * Shows an inspection checklist as tappable rows and opens a failure record for the row that is
 * tapped. onCreateDialog loads the failures already recorded against the inspection into
 * failureMap, keyed by item name, and loads each vehicle's checklists into checkListMap; getList
 * then draws the rows from both maps. A row whose name has a recorded failure goes to
 * editFailedItem, which rebuilds that failure's fields. Any other row goes to failItem, which
 * builds a new failure from DefaultFields. Both hand the fields to the host activity's
 * FieldListener, and the back and pass buttons go through goBackToInspectionDetailView.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity is expected to implement all three listener interfaces cast in onAttach.
 * The shared fields and fieldsmultimedia lists are cleared and refilled by each action path before
 * they are handed to a listener.
 */
public class GenralFragmentTablet extends DialogFragment {
	/**
	 * Holds the last layout inflated by getContentView. onCreateDialog inflates twice, so every
	 * findViewById resolves against the second copy, which is the one set on the dialog.
	 */
	View view = null;

	/**
	 * Containers for the general items, split by position in genList: 0-6, 7-23, and 24 onward.
	 */
	TableLayout listContainer;
	TableLayout listContainerLevelTwo;
	TableLayout listContainerLevelThree;
	LayoutInflater inflatList;
	/**
	 * These are reassigned for every row that is built, so after a build they point at the last
	 * row only. Click handlers therefore look up the palm view from the clicked row instead.
	 */
	ImageView fingerPalm;
	ImageView tickImage;
	TextView faileduuid;

	/**
	 * These three are set in onAttach from the hosting activity.
	 */
	FieldFragment.FieldListener fieldListener;

	LogEntryFragment.FieldClickInterface click;
	ResultFragment.ResultListener checkClick;
	LinearLayout edFailedPopup;

	/**
	 * Start as the caller's fields from the arguments, then are overwritten by whichever failure,
	 * edit or back path runs.
	 */
	ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	/**
	 * Each entry has the form "key=uuid". Only the token after the first '=' is used as the
	 * vehicle uuid.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	/**
	 * The order matters, because addGeneralCheckListItems picks a table by index.
	 */
	ArrayList<String> genList = new ArrayList<String>();
	/**
	 * Maps a failure name to "uuid#attachments". Having a key means that item is shown as failed,
	 * and a duplicate name keeps the last row read.
	 */
	HashMap<String, String> failureMap = new HashMap<String, String>();
	/**
	 * Maps a checklist name to its item titles. When two vehicles have a checklist with the same
	 * name, the later one replaces the earlier one.
	 */
	HashMap<String, ArrayList<String>> checkListMap = new HashMap<String, ArrayList<String>>();

	Dialog dialog;
	Context context;
	ApplicationUtil appUtil;
	IDDLDbAdapter dbAdapter;
	String uuid;
	String LicensePlate = "";
	String vehicleUuid;
	String listText = "";
	String falureUuid = "";
	String insUuid = "";
	String act = "";
	String viewMode = "";
	Common common;
	/**
	 * Becomes true once any checklist row has AddToDefault equal to "1". After that the column is
	 * no longer read.
	 */
	boolean isAddToDefault = false;

	/** Lifecycle */
	@Override
	public void onStart() {
		super.onStart();
		try {
			if (getActivity() == null || getActivity().isFinishing()) {

			} else {
				Log.d("onStart ", "called");
			}
			// Shared visibility counter. It is raised on every start and onStop always lowers
			// it, so the two stay paired.
			GlobalData.appvisibility = GlobalData.appvisibility + 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		// Lowers the shared visibility counter raised in onStart.
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility = GlobalData.appvisibility - 1;
	}

	/**
	 * The casts run in order: click, then fieldListener, then checkClick. If the activity lacks
	 * one of the interfaces, the ClassCastException is swallowed, and that field and the ones
	 * after it stay null.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {

			click = (LogEntryFragment.FieldClickInterface) activity;

			fieldListener = (FieldFragment.FieldListener) activity;
			checkClick = (ResultFragment.ResultListener) activity;

		} catch (Exception e) {

		}
	}

	/**
	 * Returns an instance with no arguments. onCreateDialog takes all of its inputs from
	 * getArguments().
	 */
	public GenralFragmentTablet newInstace() {
		GenralFragmentTablet frag = new GenralFragmentTablet();
		return frag;
	}

	/**
	 * Sets up context, appUtil and dbAdapter first, because the database loads and getList below
	 * depend on them. getList must run after both maps are filled, since the row icons depend on
	 * failureMap.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(context);
		dbAdapter = IDDLDbAdapter.getInstance(context);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setView(getContentView());

		// The dialog is not cancelable, and any touch hides both failure popups. onBackPressed is
		// overridden with an empty body, so the dialog is only dismissed through the button paths.
		dialog = new Dialog(getActivity(), false, this) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				edFailedPopup = (LinearLayout) view
						.findViewById(R.id.editfaildpopup);
				edFailedPopup.setVisibility(View.GONE);
				LinearLayout faildpopup = (LinearLayout) view
						.findViewById(R.id.faildpopup);
				faildpopup.setVisibility(View.GONE);

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					edFailedPopup = (LinearLayout) view
							.findViewById(R.id.editfaildpopup);
					edFailedPopup.setVisibility(View.GONE);
					faildpopup.setVisibility(View.GONE);

				}
				return false;

			}

			public void onBackPressed() {

			}
		};

		// requestFeature has to come before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(getContentView());
		Bundle bundle_info = getArguments();

		// With no arguments, act and viewMode keep their empty-string defaults, so the equals
		// checks below still work.
		if (bundle_info != null) {
			fields = bundle_info.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = bundle_info
					.getParcelableArrayList("FIELDS-KEYS-MULTI");
			VehicleUUID = bundle_info.getStringArrayList("VEHICLE-UUID");
			LicensePlate = bundle_info.getString("LICENSE-PLATE");
			vehicleUuid = bundle_info.getString("VEHICLE-ID");
			insUuid = bundle_info.getString("INS-UUID");
			act = bundle_info.getString("act");
			viewMode = bundle_info.getString("mode");

		}
		// A caller coming from the log entry detail screen sees "Back". Any other caller sees the
		// license plate as the back label.
		if (act.equals("LogEntryDetailActivity")) {
			TextView back_btn_text = (TextView) view.findViewById(R.id.backbtn);
			back_btn_text.setText("Back");
		} else {
			TextView back_btn_text = (TextView) view.findViewById(R.id.backbtn);
			back_btn_text.setText(LicensePlate);
		}
		View btn_layout = view.findViewById(R.id.linearLayoutBottom);
		btn_layout.setVisibility(View.GONE);
		common = new Common();

		genList.add("Driver's License");
		genList.add("Medical Examiner's Certificate");
		genList.add("SPE Certificate");
		genList.add("Record of Duty Status");
		genList.add("Hours of Service");
		genList.add("Seat Belts");
		genList.add("Vehicle Inspection Reports");
		genList.add("Brake Systems");
		genList.add("Coupling Devices");
		genList.add("Exhaust Systems");
		genList.add("Frames");
		genList.add("Fuel Systems");
		genList.add("Fire Extinguishers");
		genList.add("Lighting Devices");
		genList.add("Securement of Cargo");
		genList.add("Steering Mechanisms");
		genList.add("Suspensions");
		genList.add("Tires");
		genList.add("Van & Open Top Trailer Bodies");
		genList.add("Wheels, Rims & Hubs");
		genList.add("Windshield Wipers");
		genList.add("Emergency Exits");
		genList.add("Electrical Cables");
		genList.add("Engine & Battery Compartments");
		genList.add("Shipping Papers");
		genList.add("Placarding");
		genList.add("Bulk Packages");
		genList.add("Transport Vehicle Markings");
		genList.add("PIH Markings");
		genList.add("Non-Bulk Packaging");
		genList.add("Loading Securement");
		genList.add("Forbidden Items");
		genList.add("Radioactive Materials");
		// Loads the non-deleted failures linked to this inspection through the link table. Each
		// name is stored with its uuid and attachments joined by '#'.
		if (appUtil.checkTableExists("IDDLInspectionFailure")) {
			try {
				Cursor importData = dbAdapter
						.rawQuery(
								"SELECT f.Name AS Name, f.uuid AS uuid, f.attachments AS attachments FROM IDDLInspectionFailure f, link l WHERE f.deleted = 0 AND f.links LIKE '%"
										+ insUuid
										+ "%' AND f.uuid = l.destination_uuid AND l.name = 'IDDLInspectionFailure' AND l.source_uuid = '"
										+ insUuid + "'", null);
				importData.moveToFirst();
				for (int i = 0; i < importData.getCount(); i++) {
					String failureName = importData.getString(importData
							.getColumnIndex("Name"));
					// Names are stored with single quotes doubled. Undoing that lets them match
					// the displayed titles, and the click query doubles them again when matching
					// f.Name.
					failureName = failureName.replace("''", "'");
					String fauluresuuid = importData.getString(importData
							.getColumnIndex("uuid"));
					String Attachment = importData.getString(importData
							.getColumnIndex("attachments"));
					failureMap.put(failureName, fauluresuuid + "#" + Attachment);
					importData.moveToNext();
				}
				importData.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (appUtil.checkTableExists("Checklist")) {
			if (VehicleUUID != null)
				for (String s : VehicleUUID) {
					ArrayList<String> tempList = new ArrayList<String>();
					// For example, "Truck=abc" yields "abc", because the first token is skipped.
					StringTokenizer str = new StringTokenizer(s, "=");
					str.nextToken();
					String vehicleuuid = str.nextToken();

					Cursor checklist = dbAdapter
							.rawQuery(
									"SELECT * FROM Checklist WHERE uuid IN (SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = ? )",
									new String[] { vehicleuuid, "checklist" });
					checklist.moveToFirst();

					while (!checklist.isAfterLast()) {
						String name = checklist.getString(checklist
								.getColumnIndex("CheckListName"));
						String entry = checklist.getString(checklist
								.getColumnIndex("entries"));
						// entries holds a JSON array of item titles, and each title is trimmed;
						// ["Tires ","Brakes"] gives Tires and Brakes. A checklist with empty
						// entries is not added to the map.
						if (!entry.equals("")) {
							try {
								JSONArray jsonVal = null;
								jsonVal = new JSONArray(entry);
								tempList = new ArrayList<String>();
								for (int i = 0; i < jsonVal.length(); i++) {
									tempList.add(jsonVal.getString(i).trim());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							checkListMap.put(name, tempList);
						}
						// To get Add To Default
						if (!isAddToDefault
								&& checklist.getColumnIndex("AddToDefault") > -1) {
							String defaultVal = checklist.getString(checklist
									.getColumnIndex("AddToDefault"));
							isAddToDefault = (null != defaultVal && defaultVal
									.equals("1")) ? true : false;
						}

						checklist.moveToNext();
					}
					checklist.close();
				}
		}
		getList();

		// Back passes true, so no End Inspection time is stamped.
		view.findViewById(R.id.backbtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goBackToInspectionDetailView(true);
					}
				});

		// Clears failureMap and records the status. A stored setting of "0" gives "Passed"; any
		// other value, including the empty default, gives "Auto Passed Inspection". Passing false
		// then stamps End Inspection.
		view.findViewById(R.id.btn_inspection_pass).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						failureMap.clear();
						String setting_Require_Inspection_Pass = appUtil
								.getSetting(context,
										"setting_Require_Inspection_Pass", "");
						if (setting_Require_Inspection_Pass.equals("0")) {
							appUtil.setSetting(context, "InspectionStatus",
									"Passed");
						} else {
							appUtil.setSetting(
									context,
									"InspectionStatus",
									"Auto Passed Inspection");
						}
						goBackToInspectionDetailView(false);
					};
				});

		return dialog;
	}

	/**
	 * Inflates a fresh genrallist layout on every call and replaces view with it.
	 */
	public View getContentView() {
		view = getActivity().getLayoutInflater()
				.inflate(R.layout.genrallist, null);
		return view;

	}

	/**
	 * Empties all four containers first, so calling it again rebuilds rather than appends. When
	 * checklists exist, each one with items gets a heading and a table. The general headings are
	 * hidden, and the general items added, according to isAddToDefault; with no checklists, only
	 * the general items are shown.
	 */
	public void getList() {

		listContainer = (TableLayout) view
				.findViewById(R.id.dynamicgenfields);
		listContainer.removeAllViews();
		inflatList = (LayoutInflater) getActivity().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);

		listContainerLevelTwo = (TableLayout) view
				.findViewById(R.id.dynamicgenfieldssecond);
		listContainerLevelTwo.removeAllViews();

		listContainerLevelThree = (TableLayout) view
				.findViewById(R.id.dynamicgenfieldsthird);
		listContainerLevelThree.removeAllViews();

		LinearLayout checkListLayout = (LinearLayout) view
				.findViewById(R.id.checkListContainerLayout);
		checkListLayout.removeAllViews();
		if (checkListMap.size() > 0) {
			LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutparam.setMargins(20, 20, 0, 0);

			LinearLayout.LayoutParams layoutparam1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutparam1.setMargins(0, 20, 0, 0);

			for (Map.Entry<String, ArrayList<String>> map : checkListMap.entrySet()) {
				TextView key = new TextView(getActivity());
				key.setText(map.getKey());
				key.setLayoutParams(layoutparam);
				key.setTextColor(Color.BLACK);
				key.setTextSize(16f);
				// A checklist with no items gets neither a heading nor a table.
				if (map.getValue().size() > 0) {
					TableLayout checkListTableLayout = new TableLayout(
							getActivity());
					checkListTableLayout.setLayoutParams(layoutparam1);
					for (String title : map.getValue()) {
						View layout1 = inflatList.inflate(
								R.layout.dynamicgenrallist, null);
						LinearLayout layout = (LinearLayout) layout1
								.findViewById(R.id.genralfields);
						fingerPalm = (ImageView) layout1
								.findViewById(R.id.palm);
						tickImage = (ImageView) layout1
								.findViewById(R.id.tickimage);
						TextView nametitle = (TextView) layout1
								.findViewById(R.id.maintitle);
						nametitle.setText(title);
						// The palm icon marks a failed item. The tick is always hidden on
						// checklist rows.
						if (failureMap.containsKey(title)) {
							fingerPalm.setVisibility(View.VISIBLE);
						} else {
							fingerPalm.setVisibility(View.GONE);
						}
						tickImage.setVisibility(View.GONE);

						// The palm's visibility on the clicked row decides the path: visible edits
						// the existing failure, hidden creates a new one. listText carries the row
						// title into either path.
						layout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ImageView fp = (ImageView) v
										.findViewById(R.id.palm);
								if (fp.getVisibility() == View.VISIBLE) {
									TextView nametitle = (TextView) v
											.findViewById(R.id.maintitle);
									listText = nametitle.getText().toString();

									// Each matching row overwrites the "faileduuid" setting, so
									// the last row wins. If nothing matches, editFailedItem reads
									// whatever value was stored before.
									if (appUtil
											.checkTableExists("IDDLInspectionFailure")) {
										Cursor importData = dbAdapter
												.rawQuery(
														"SELECT f.uuid AS uuid FROM IDDLInspectionFailure f, link l WHERE f.deleted = 0 AND f.links LIKE '%"
																+ insUuid
																+ "%' AND f.uuid = l.destination_uuid AND f.Name = '"
																+ listText
																		.replace(
																				"'",
																				"''")
																+ "' AND l.name = 'IDDLInspectionFailure' AND l.source_uuid = '"
																+ insUuid
																+ "'", null);
										importData.moveToFirst();
										for (int i = 0; i < importData
												.getCount(); i++) {
											String fauluresuuid = importData
													.getString(importData
															.getColumnIndex("uuid"));
											appUtil.setSetting(context,
													"faileduuid", fauluresuuid);

											importData.moveToNext();
										}
										importData.close();
									}

									editFailedItem();
								} else {
									TextView nametitle = (TextView) v
											.findViewById(R.id.maintitle);
									listText = nametitle.getText().toString();

									failItem();

								}
							}
						});
						checkListTableLayout.addView(layout1);
					}
					checkListLayout.addView(key);
					checkListLayout.addView(checkListTableLayout);
				}
			}

			if (!isAddToDefault) {
				TextView fieldhead = (TextView) view
						.findViewById(R.id.fieldheadingGen);
				fieldhead.setVisibility(View.GONE);

				TextView fieldleveltwo = (TextView) view
						.findViewById(R.id.leveltwo);
				fieldleveltwo.setVisibility(View.GONE);

				TextView fieldlevelthree = (TextView) view
						.findViewById(R.id.levelthree);
				fieldlevelthree.setVisibility(View.GONE);
			}
			if (isAddToDefault) {
				addGeneralCheckListItems();
			}
		} else {
			addGeneralCheckListItems();
		}
	}

	/**
	 * Builds one row per genList entry. A failed row shows the failure's stored picture as its
	 * palm image, when a picture path is found.
	 */
	private void addGeneralCheckListItems() {
		try {
			// Attachments are looked up under the app's private files directory, in the iddl/
			// subfolder.
			String ExtPrivateDirPath = context.getFilesDir()
					.getAbsolutePath()
					+ File.separator
					+ "iddl/";
			for (int j = 0; j < genList.size(); j++) {
				View layout1 = inflatList.inflate(R.layout.dynamicgenrallist,
						null);
				LinearLayout layout = (LinearLayout) layout1
						.findViewById(R.id.genralfields);
				fingerPalm = (ImageView) layout1.findViewById(R.id.palm);
				tickImage = (ImageView) layout1.findViewById(R.id.tickimage);
				TextView nametitle = (TextView) layout1
						.findViewById(R.id.maintitle);
				nametitle.setText(genList.get(j));

				if (failureMap.containsKey(genList.get(j))) {
					fingerPalm.setVisibility(View.VISIBLE);
					String faileduuid = failureMap.get(genList.get(j));
					// Splits "uuid#attachments" back apart: arr[0] is the failure uuid and arr[1]
					// is its attachments text, used to find the "Picture" file.
					String arr[] = faileduuid.split("#");

					if (arr.length >= 2) {
						String staticImagePath = common.getStaticImagePath(
								ExtPrivateDirPath, arr[1], "Picture", arr[0]);

						if (!staticImagePath.equals("")) {
							Bitmap bitmap = common
									.decodeBitmapFromFilePath(staticImagePath);
							fingerPalm.setImageBitmap(bitmap);
						}
					}
					tickImage.setVisibility(View.GONE);
				} else {
					fingerPalm.setVisibility(View.GONE);
					tickImage.setVisibility(View.VISIBLE);
				}
				// This hides the tick on every general row, whichever branch ran above.
				tickImage.setVisibility(View.GONE);
				// Same edit-or-create logic as the checklist rows in getList.
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageView fp = (ImageView) v
								.findViewById(R.id.palm);
						if (fp.getVisibility() == View.VISIBLE) {
							TextView nametitle = (TextView) v
									.findViewById(R.id.maintitle);
							listText = nametitle.getText().toString();

							if (appUtil
									.checkTableExists("IDDLInspectionFailure")) {
								Cursor importData = dbAdapter
										.rawQuery(
												"SELECT f.uuid AS uuid FROM IDDLInspectionFailure f, link l WHERE f.deleted = 0 AND f.links LIKE '%"
														+ insUuid
														+ "%' AND f.uuid = l.destination_uuid AND f.Name = '"
														+ listText.replace(
																"'", "''")
														+ "' AND l.name = 'IDDLInspectionFailure' AND l.source_uuid = '"
														+ insUuid + "'", null);
								importData.moveToFirst();
								for (int i = 0; i < importData.getCount(); i++) {
									String fauluresuuid = importData
											.getString(importData
													.getColumnIndex("uuid"));
									appUtil.setSetting(context, "faileduuid",
											fauluresuuid);

									importData.moveToNext();
								}
								importData.close();
							}

							editFailedItem();
						} else {
							TextView nametitle = (TextView) v
									.findViewById(R.id.maintitle);
							listText = nametitle.getText().toString();

							failItem();

						}
					}
				});

				// For example, index 7 ("Brake Systems") goes to the second table and index 24
				// ("Shipping Papers") to the third. Using & on booleans gives the same result as
				// && here.
				if (j >= 0 & j <= 6) {

					listContainer.addView(layout1);
				}
				if (j >= 7 & j <= 23) {

					listContainerLevelTwo.addView(layout1);
				}
				if (j >= 24) {

					listContainerLevelThree.addView(layout1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cursor already moved to its first row, so isFirst() tells whether any row came
	 * back. The caller must close it.
	 */
	private Cursor select(String columns, String table, String whereClause) {
		Cursor cursor = dbAdapter
				.rawQuery("SELECT " + columns + " FROM " + table + " "
						+ whereClause, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns the first row's value, with SQL NULL turned into "" by ifnull. It also returns ""
	 * when the table is missing or has no rows. The cursor is closed in every case.
	 */
	private String getValue(String field, String table, String whereClause) {
		String result = "";
		boolean isTableExit = appUtil.checkTableExists(table);
		Cursor value = null;
		if (isTableExit) {
			value = dbAdapter.rawQuery("SELECT ifnull([" + field + "],'') FROM "
					+ table + " " + whereClause, null);
			if (value.getCount() > 0) {
				value.moveToFirst();
				result = value.getString(0).toString();
			}
		}
		if (value != null && !value.isClosed()) {
			value.close();
		}

		return result;
	}

	/**
	 * Stamps End Inspection on the current fields and saves them, with their attachments, under
	 * the NEW_INSPECTION_FIELDS keys. Only then are the lists cleared and rebuilt for a new
	 * failure, so the saved copy keeps the end time.
	 */
	private void failItem() {
		try {

			// ADD INTO IDDLInspectionFailure
			addUpdateEndInspectionField();

			SharedPrefUtil.writeObject(context, "NEW_INSPECTION_FIELDS",
					fields);
			SharedPrefUtil.writeObject(context, "NEW_INSPECTION_FIELDS_MULTI",
					fieldsmultimedia);
			fields.clear();
			fieldsmultimedia.clear();

			// Formats the current time as an ISO-style GMT timestamp with milliseconds and a
			// literal 'Z'.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String datetime = sdf.format(new Date());

			Cursor default_fld = dbAdapter
					.rawQuery(
							"SELECT * FROM DefaultFields WHERE Activities = 'IDDLInspectionFailure'",
							null);
			default_fld.moveToFirst();
			while (!default_fld.isAfterLast()) {

				String value = "";
				// Column 4 holds the field type. "Date and time" gets the current timestamp,
				// "Location" gets the stored Location setting, and any other type takes column 5
				// as its default.
				if (default_fld.getString(4).equals("Date and time")) {
					value = datetime;
				} else if (default_fld.getString(4).equals("Location")) {
					value = appUtil.getSetting(context, "Location", "");
				} else {
					value = default_fld.getString(5);
				}
				Field f = new Field(default_fld.getString(2),
						default_fld.getString(3), default_fld.getString(4),
						value, default_fld.getString(6),
						default_fld.getString(8), default_fld.getString(7));
				fields.add(f);

				default_fld.moveToNext();
			}
			default_fld.close();

			// Overwrites positions 2 and 3 with the vehicle's name and license plate, which
			// requires at least four default fields. With fewer, fields.get throws, and the outer
			// catch ends failItem before the listener is called.
			if (appUtil.checkTableExists("Vehicle")) {
				Cursor cursor = null;
				try {
					cursor = select("Name, License_Plates", "Vehicle",
							"WHERE deleted != 1 AND uuid = '" + vehicleUuid
									+ "'");
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						Field f2 = new Field();
						f2 = fields.get(2);
						f2.val = cursor.getString(0);
						fields.set(2, f2);
						f2 = new Field();
						f2 = fields.get(3);
						f2.val = cursor.getString(1);
						fields.set(3, f2);
						cursor.close();
					}
				} catch (Exception ef) {
					ef.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}

			// Position 0 receives the tapped item's title as the failure name.
			Field f = new Field();
			f = fields.get(0);
			f.val = listText;
			fields.set(0, f);

			// Adds one empty picture slot of type image/jpg for the new failure.
			Field fm = new Field("Picture", "", "", "", "1", 0L, "image/jpg");
			fieldsmultimedia.add(fm);

			// Fresh uuids for the failure entry and its link row. The link row is written as
			// (linkUuid, entryUuid, table name).
			String entryUuid = UUID.randomUUID().toString();
			String linkUuid = UUID.randomUUID().toString();
			appUtil.setSetting(context, "insUUIDAutoPretrip", insUuid);

			if (appUtil.checkTableExists("link")) {
				this.dbAdapter
						.execSQL("INSERT OR REPLACE INTO link VALUES('"
								+ linkUuid
								+ "', '"
								+ entryUuid
								+ "', '"
								+ "IDDLInspectionFailure"
								+ "')");
			}

			// Mode "new" tells the listener this is an unsaved failure. The dialog closes only
			// after the handoff.
			fieldListener.fieldBackClcik(
					"IDDLInspectionFailure",
					entryUuid, fields, fieldsmultimedia, VehicleUUID,
					vehicleUuid,
					"IDDLInspectionFailure", "",
					"", "", linkUuid, act, LicensePlate, "new");
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For the log entry detail caller in edit mode, rebuilds the inspection's fields and
	 * attachments from the database before handing them back. Other callers only receive a
	 * checklist request through checkClick.
	 */
	private void goBackToInspectionDetailView(boolean isBack) {

		if (act.equals("LogEntryDetailActivity")) {
			if (viewMode.equals("edit")) {

				Cursor c_attribute_metadata = select("*", "attribute_metadata",
						"WHERE uuid = '" + insUuid + "' ORDER BY position ASC");
				Cursor c_field = select("attachments", "'IDDLInspection'",
						"WHERE uuid = '" + insUuid + "'");
				fields.clear();
				if (appUtil.checkTableExists("DefaultFields")) {
					// Column 1 of attribute_metadata is the attribute name. Underscores become
					// spaces to match DefaultFields names, so "a_b" looks up "a b".
					for (int a = 0; a < c_attribute_metadata.getCount(); a++) {
						String fieldValue = getValue(c_attribute_metadata
								.getString(1), "IDDLInspection", "WHERE deleted != 1 AND uuid = '" + insUuid + "'");
						Cursor _default = select(
								"*",
								"DefaultFields",
								"WHERE Activities = 'IDDLInspection' AND name = '"
										+ c_attribute_metadata.getString(1)
												.replace("_", " ") + "'");

						// isFirst() is true only when a DefaultFields row was found; that row then
						// supplies the last three constructor values.
						if (_default.isFirst()) {
							String val = ParseExtendedTypes(_default.getString(4), fieldValue);

							Field f = new Field(
									c_attribute_metadata.getString(1),
									c_attribute_metadata.getString(3),
									c_attribute_metadata.getString(4), val,
									_default.getString(6),
									_default.getString(8),
									_default.getString(7));
							fields.add(f);
						} else {
							String val = ParseExtendedTypes(c_attribute_metadata.getString(4), fieldValue);

							Field f = null;
							// An Odometer attribute at position 7 or lower gets "0" instead of "1"
							// as its fifth constructor value.
							if(c_attribute_metadata.getString(1).equals("Odometer")
							&& c_attribute_metadata.getInt(2) <= 7) {
								f = new Field(c_attribute_metadata
										.getString(1), c_attribute_metadata
										.getString(3), c_attribute_metadata
										.getString(4), val, "0",
										"0", "0");
							} else {
								f = new Field(c_attribute_metadata
										.getString(1), c_attribute_metadata
										.getString(3), c_attribute_metadata
										.getString(4), val, "1",
										"0", "0");
							}
							fields.add(f);
						}
						_default.close();
						c_attribute_metadata.moveToNext();
					}

				}
				fieldsmultimedia.clear();
				// attachments is a JSON object keyed by file name, with each value holding length
				// and content_type. A NULL column is read as "{}", which adds no entries.
				for (int i = 0; i < c_field.getCount(); i++) {
					JSONObject attachmentObject = null;
					try {
						attachmentObject = new JSONObject(
								c_field.isNull(0) ? "{}" : c_field.getString(0));
						Iterator<String> it = attachmentObject.keys();
						Field o = new Field();
						while (it.hasNext()) {
							Field f = new Field();
							f.name = it.next();
							JSONObject fileJsonObject = new JSONObject(
									attachmentObject.getString(f.name));
							f.filelength = Integer.parseInt(fileJsonObject
									.getString("length"));
							f.contentType = fileJsonObject
									.getString("content_type");
							fieldsmultimedia.add(f);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					c_field.moveToNext();
				}

				c_attribute_metadata.close();
				c_field.close();
			}
			// Only the pass path stamps End Inspection on the rebuilt fields.
			if(!isBack)
				addUpdateEndInspectionField();
			// A non-empty viewMode sends the fields through FieldListener. Otherwise they are
			// saved through the click interface.
			if(viewMode != null && !viewMode.equals("") ) {
				fieldListener.fieldBackClcik("IDDLInspection",
						insUuid, fields, fieldsmultimedia, VehicleUUID,
						"", "",
						"", "exttype", "", "", act, LicensePlate, viewMode );
			} else {
				click.save("IDDLInspection", insUuid, fields,
						fieldsmultimedia,
						VehicleUUID, "", "", "", "", "", "", "", "", "");
			}
			dialog.dismiss();
		} else {
			// Uses position 2 as the license plate when fields exist, matching the position
			// failItem fills with vehicle data. Otherwise the plate from the arguments is used.
			if (fields.size() > 0) {
				Field f2 = new Field();
				f2 = fields.get(2);
				checkClick.getCheckList(vehicleUuid, insUuid, f2.val);
				dialog.dismiss();
			} else {
				checkClick.getCheckList(vehicleUuid, insUuid, LicensePlate);
				dialog.dismiss();
			}
		}
	}

	/**
	 * Reads the failure uuid stored by the row click handler. It then rebuilds that failure's
	 * fields, formatting values the same way ParseExtendedTypes does, and hands them back in
	 * "edit" mode with insUuid and "checklist".
	 */
	private void editFailedItem() {

		try {
			uuid = appUtil.getSetting(context, "faileduuid", "");

			Cursor c_attribute_metadata = select("*", "attribute_metadata",
					"WHERE uuid = '" + uuid + "' ORDER BY position ASC");
			Cursor c_field = select("attachments", "'IDDLInspectionFailure'",
					"WHERE deleted != 1 AND uuid = '" + uuid + "'");
			fields.clear();

			if (appUtil.checkTableExists("DefaultFields")) {
				for (int a = 0; a < c_attribute_metadata.getCount(); a++) {
					String fieldValue = getValue(c_attribute_metadata
							.getString(1), "IDDLInspectionFailure", "WHERE deleted != 1 AND uuid = '" + uuid + "'");
					Cursor _default = select("*", "DefaultFields",
							"WHERE Activities = 'IDDLInspectionFailure' AND name = '"
									+ c_attribute_metadata.getString(1).replace(
											"_", " ") + "'");

					if (_default.isFirst()) {

						// A stored "0" shows as "No", and any other value, empty included, shows
						// as "Yes".
						if (_default.getString(4).equals("Boolean")) {
							if (fieldValue.equals("0"))
								fieldValue = "No";
							else
								fieldValue = "Yes";
						} else if (_default.getString(4).equals("Weight")) {
							String[] withunit = fieldValue.split(",");
							if (withunit.length > 1) {
								withunit[0] = withunit[0].replace("[\"", "");
								withunit[0] = withunit[0].replace("\"", "");
								withunit[1] = withunit[1].replace("]", "");
								if (withunit[0].equals(""))
									withunit[0] = "Lbs";
								fieldValue = withunit[1] + " " + withunit[0];
							}
						} else if (_default.getString(4).equals("Money")) {
							String[] withunit = fieldValue.split(",");
							if (withunit.length > 1) {
								withunit[0] = withunit[0].replace("[\"", "");
								withunit[0] = withunit[0].replace("\"", "");
								withunit[1] = withunit[1].replace("]", "");
								if (withunit[0].equals(""))
									withunit[0] = "USD";
								fieldValue = withunit[1] + " " + withunit[0];
							}

						} else if (_default.getString(4).equals("Distance")) {
							String homeOdoRuleName = appUtil.getSetting(context,
									"rulename", "");
							String[] withunit = fieldValue.split(",");
							if (withunit.length > 1) {
								withunit[0] = withunit[0].replace("[\"", "");
								withunit[0] = withunit[0].replace("\"", "");
								withunit[1] = withunit[1].replace("]", "");
								if (withunit[0].equals(""))
									withunit[0] = "Mi";
								// A rule name containing Canada or Mexico forces "Km", whatever
								// unit was stored.
								if (homeOdoRuleName.contains("Canada")
										|| homeOdoRuleName.contains("Mexico")) {
									withunit[0] = "Km";
								}
								fieldValue = withunit[1] + " " + withunit[0];
							}
						} else if (_default.getString(4).equals("Location")) {
							if (fieldValue.length() > 0) {
								int position = fieldValue.indexOf("\"");
								fieldValue = fieldValue.substring(position + 1,
										fieldValue.length() - 2);
								fieldValue = fieldValue.replace("[", "");
								fieldValue = fieldValue.replace("]", "");
							}
						} else if (_default.getString(4).equals("Quantity")) {
							String[] withunit = fieldValue.split(",");
							if (withunit.length > 1) {
								withunit[0] = withunit[0].replace("[\"", "");
								withunit[0] = withunit[0].replace("\"", "");
								withunit[1] = withunit[1].replace("]", "");
								if (withunit[0].equals(""))
									withunit[0] = "Lbs";
								fieldValue = withunit[1] + " " + withunit[0];
							}
						}
						Field f = new Field(c_attribute_metadata.getString(1),
								c_attribute_metadata.getString(3),
								c_attribute_metadata.getString(4), fieldValue,
								_default.getString(6), _default.getString(8),
								_default.getString(7));
						fields.add(f);
					} else {
						Field f = new Field(c_attribute_metadata.getString(1),
								c_attribute_metadata.getString(3),
								c_attribute_metadata.getString(4), fieldValue,
								"1", "0", "0");
						fields.add(f);
					}
					_default.close();
					c_attribute_metadata.moveToNext();
				}
			}
			fieldsmultimedia.clear();
			JSONObject attachmentObject = null;
			// Attachments are parsed only when a row exists and its column is non-null. A JSON
			// error skips that row's files without ending the method.
			if (c_field.getCount() != 0 && c_field.getString(0) != null) {
				for (int i = 0; i < c_field.getCount(); i++) {
					try {
						attachmentObject = new JSONObject(
								c_field.getString(0));
						Iterator<String> it = attachmentObject.keys();
						Field o = new Field();
						while (it.hasNext()) {
							Field f = new Field();
							f.name = it.next();
							JSONObject fileJsonObject = new JSONObject(
									attachmentObject.getString(f.name));
							f.filelength = Integer.parseInt(fileJsonObject
									.getString("length"));
							f.contentType = fileJsonObject
									.getString("content_type");
							fieldsmultimedia.add(f);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					c_field.moveToNext();
				}
			}
			c_attribute_metadata.close();
			c_field.close();

			// Hands over insUuid and "checklist" so the listener can link the edited failure back
			// to this inspection.
			fieldListener.fieldBackClcik(
					"IDDLInspectionFailure", uuid, fields,
					fieldsmultimedia, VehicleUUID,
					vehicleUuid,
					"IDDLInspectionFailure", "", "",
					"", insUuid, "checklist", LicensePlate, "edit");
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the "End Inspection" field by name, ignoring case, and sets it to the current GMT
	 * time. If there is none, a new DATE field is appended. Errors are printed and the fields are
	 * left as they were.
	 */
	private void addUpdateEndInspectionField() {
		try {
			Field endTimeField = null;
			for (Field field : fields) {
				if (field.getName().equalsIgnoreCase(
						"End Inspection")) {
					endTimeField = field;
					break;
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

			Calendar cal = Calendar.getInstance();
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String datetime = sdf.format(cal.getTime());

			if (null == endTimeField) {
				Field f = new Field("End Inspection",
						"DATE",
						"Date and time",
						datetime, "1");
				fields.add(f);
			} else {
				endTimeField.val = datetime;
				// Puts the same object back at its own index, so the list order is unchanged.
				fields.set(fields.indexOf(endTimeField), endTimeField);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a stored value into display text according to its type name; unknown types pass
	 * through unchanged. For example, Weight ["kg",12] becomes "12 kg", and ["",12] becomes "12
	 * Lbs". Values without a comma keep their raw form.
	 */
	private String ParseExtendedTypes(String containOf, String value) {
		String fieldValue = value;
		if (containOf.equals("Boolean")) {
			if (fieldValue.equals("0"))
				fieldValue = "No";
			else
				fieldValue = "Yes";
		} else if (containOf.equals("Weight")) {
			String[] withunit = fieldValue.split(",");
			if (withunit.length > 1) {
				withunit[0] = withunit[0].replace("[\"", "");
				withunit[0] = withunit[0].replace("\"", "");
				withunit[1] = withunit[1].replace("]", "");
				if (withunit[0].equals(""))
					withunit[0] = "Lbs";
				fieldValue = withunit[1] + " " + withunit[0];
			}
		} else if (containOf.equals("Money")) {
			String[] withunit = fieldValue.split(",");
			if (withunit.length > 1) {
				withunit[0] = withunit[0].replace("[\"", "");
				withunit[0] = withunit[0].replace("\"", "");
				withunit[1] = withunit[1].replace("]", "");
				if (withunit[0].equals(""))
					withunit[0] = "USD";
				fieldValue = withunit[1] + " " + withunit[0];
			}

		} else if (containOf.equals("Distance")) {
			// The rule name setting decides the distance unit below.
			String homeOdoRuleName = appUtil.getSetting(context, "rulename", "");
			String[] withunit = fieldValue.split(",");
			if (withunit.length > 1) {
				withunit[0] = withunit[0].replace("[\"", "");
				withunit[0] = withunit[0].replace("\"", "");
				withunit[1] = withunit[1].replace("]", "");
				if (withunit[0].equals(""))
					withunit[0] = "Mi";
				if (homeOdoRuleName.contains("Canada")
						|| homeOdoRuleName.contains("Mexico")) {
					withunit[0] = "Km";
				}
				fieldValue = withunit[1] + " " + withunit[0];
			}
		} else if (containOf.equals("Location")) {
			// Keeps the text between the first quote and the last two characters. For example,
			// ["Main St"] gives Main St, and any remaining square brackets are then removed.
			if (fieldValue.length() > 0) {
				int position = fieldValue.indexOf("\"");
				fieldValue = fieldValue.substring(position + 1,fieldValue.length() - 2);
				fieldValue = fieldValue.replace("[", "");
				fieldValue = fieldValue.replace("]", "");
			}
		} else if (containOf.equals("Quantity")) {
			String[] withunit = fieldValue.split(",");
			if (withunit.length > 1) {
				withunit[0] = withunit[0].replace("[\"", "");
				withunit[0] = withunit[0].replace("\"", "");
				withunit[1] = withunit[1].replace("]", "");
				if (withunit[0].equals(""))
					withunit[0] = "Lbs";
				fieldValue = withunit[1] + " " + withunit[0];
			}
		}
		return fieldValue;
	}

}
