/*
 * Lists telemetry records fetched from the server under the local vehicles whose VIN matches, and
 * lets the user check records and send them back as assigned or removed. A fetch task runs on
 * first view and on the sync button, and its JSON reply feeds createMapDataFromResponse, which
 * rebuilds the group and child maps and a new adapter. Tapping a row toggles that child's
 * selection and marks its group selected when every child in it is. The assign and not-mine
 * buttons run a post task that builds its payload from the selected children, then rebuilds the
 * list from the reply and starts a synchronization.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignTelemetryFragment extends Common {

	ExpandableListView listView = null;
	Context context;
	ExpandableListAdapter m_adapter;
	ApplicationUtil appUtil;
	private DashBoardFragment.OnDashBoardClick dashBoardClick;

	View view = null;
	JSONObject telemetryJsonObj = null;
	HashMap<String, ArrayList<JSONObject>> telemetryDataMap = new HashMap<String, ArrayList<JSONObject>>();
	HashMap<String, List<ChildItemData>> childDataMap = new HashMap<String, List<ChildItemData>>();
	private List<GroupHeaderData> _listDataHeader = new ArrayList<GroupHeaderData>();
	String source = "";
	String password = "";
	String driverTimeZone = "";
	boolean needToSkipRendering = false;

	/**
	 * onAttach runs before this, so in portrait the flag is already set, the host is asked to
	 * switch to landscape, and onCreateView returns no view for this pass.
	 */
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (needToSkipRendering == true) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			needToSkipRendering = true;
		}
		dbAdapter = IDDLDbAdapter.getInstance(activity);
		dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (needToSkipRendering) {
			return null;
		}
		view = inflater.inflate(R.layout.assign_telemetry, container, false);
		if (view.findViewById(R.id.MoreTab) != null) {
			setTabBarStyle(view, view.findViewById(R.id.MoreTab));
		}
		context = getActivity().getApplicationContext();
		listView = (ExpandableListView) view.findViewById(R.id.listView_main);
		appUtil = new ApplicationUtil(context);
		source = appUtil.getSetting(context, "SOURCE", "");
		password = appUtil.getSetting(context, "PASSWORD", "");
		// The zone setting defaults to GMT and has spaces turned into underscores before mapping,
		// and the result is used to show record dates in the driver's zone.
		String time_zone = appUtil.getSetting(context, "ZoneID", "GMT").replace(
				" ", "_");
		driverTimeZone = getTimeZoneId(time_zone);

		// executing the sync on first load

		new GetAdminOwnedTelemetryRecords().execute(source, password);

		m_adapter = new ExpandableListAdapter(context, _listDataHeader,
				childDataMap);
		listView.setAdapter(m_adapter);

		view.findViewById(R.id.backdone).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						dashBoardClick.getEntries("Telemetry");
					}
				});

		// Performing the sync operations on sync button click

		view.findViewById(R.id.syncBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						listView.invalidateViews();
						new GetAdminOwnedTelemetryRecords().execute(source,
								password);
					}
				});

		// assign the selected records

		view.findViewById(R.id.assignBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The third argument becomes each record's Remove value: "0" here assigns
						// the selected records, and "1" from the not-mine button removes them.
						new AssignTelemetryRecords().execute(source, password,
								"0");
					}
				});

		// Removing the selected records

		view.findViewById(R.id.notMineBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new AssignTelemetryRecords().execute(source, password,
								"1");
					}
				});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides any progress overlay that a running task may still be showing when the fragment is
		// destroyed.
		MWProgressHUD.dismiss();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// sets up the listview with data

	private void createMapDataFromResponse(String response) {
		// Expects an object holding a telemetryRecords array. It only appends to childDataMap and
		// _listDataHeader, so callers replace both first or groups would repeat. An exception
		// stops the scan early, but the adapter below is still rebuilt from what was collected.
		try {
			telemetryJsonObj = new JSONObject(response);
			JSONArray telemetryRecordsArr = telemetryJsonObj
					.getJSONArray("telemetryRecords");

			appUtil.getDefaultBBVIN(context);
			Common common = new Common();

			String columns = "Name, VIN";
			String tableName = "Vehicle";
			// Picks vehicles that are not deleted, are not non-power unit types, and whose
			// edit-access column contains the owner setting.
			String selection = "WHERE deleted != 1 AND Type NOT IN ("
					+ appUtil.getNonPowerUnitsAsString(null)
					+ ") AND MWEditAccess LIKE '%"
					+ appUtil.getSetting(context, "OWNER ", "") + "%'";

			Cursor cursor = common.select(columns, tableName, selection);
			// Every vehicle is compared against every record, so V vehicles and R records cost V
			// times R VIN checks, and a record without a "Vehicle VIN" entry compares as an empty
			// VIN.
			while (cursor.isAfterLast() == false) {
				String vin = cursor
						.getString(cursor.getColumnIndex("VIN"));
				String unitNumber = cursor
						.getString(cursor
								.getColumnIndex("Name"));
				for (int i = 0; i < telemetryRecordsArr.length(); i++) {
					String currentvin = "";
					JSONObject jsonobject = ((JSONObject) telemetryRecordsArr
							.get(i));
					if (jsonobject.has("Vehicle VIN")) {
						currentvin = jsonobject.getJSONObject("Vehicle VIN")
								.getString("value");
					}
					if (appUtil.isEqualToVinNumber(currentvin, vin)) {
						// Groups are keyed by unit name and VIN, so unit T7 with VIN X gives the
						// group "T7, X", and each child is labelled with the record's type and its
						// date converted from GMT into the driver's zone.
						String mainListItem = unitNumber + ", " + vin;
						String id = jsonobject.getString("_id");
						String category = jsonobject.getJSONObject("Type")
								.getString("value");

						String date = common.convertGMTtoTimeZone(
								jsonobject.getJSONObject("Date").getString(
										"value"), "MMM dd h:mm aa",
								driverTimeZone);

						String owner = jsonobject.getString("owner");

						items.add(new EntryItem(category + ", " + date, id));

						ChildItemData childItem = new ChildItemData(id,
								category + ", " + date, owner, false);

						// Reuses the group's existing list when it has one, so several records for
						// one vehicle collect under the same key.
						List<ChildItemData> childItemDataMap = new ArrayList<ChildItemData>();
						if (childDataMap.containsKey(mainListItem)) {
							childItemDataMap = childDataMap.get(mainListItem);
						}
						childItemDataMap.add(childItem);

						childDataMap.put(mainListItem, childItemDataMap);
					}

				}
				cursor.moveToNext();
			}

			if ((childDataMap != null) && (childDataMap.size() > 0)) {
				// Headers come from the HashMap's key set, so group order on screen does not
				// follow vehicle or record order.
				for (String key : childDataMap.keySet()) {
					GroupHeaderData item = new GroupHeaderData(key, false);
					_listDataHeader.add(item);
				}
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_adapter = new ExpandableListAdapter(getActivity(), _listDataHeader,
				childDataMap);
		listView.setAdapter(m_adapter);
		if (listView.getCount() > 0) {
			listView.expandGroup(0);
		}
		m_adapter.notifyDataSetChanged();
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1,
					int arg2, int arg3, long arg4) {
				CheckBox isChildSelected = (CheckBox) arg1
						.findViewById(R.id.lblListItemCheckbox);
				ChildItemData model = (ChildItemData) m_adapter.getChild(arg2,
						arg3);
				// Flips the row's checkbox and copies the new state into the child model that the
				// post task later reads back.
				isChildSelected.setChecked((isChildSelected.isChecked() == true) ? false
						: true);
				model.setSelected(isChildSelected.isChecked());
				// check for parent selection
				GroupHeaderData parentItem = _listDataHeader.get(arg2);
				List<ChildItemData> childData = childDataMap.get(parentItem
						.getTitle());
				// A group counts as selected only when every child is: with three children and two
				// checked, checking the third marks the group, and unchecking any one clears it.
				boolean isAllChildSelected = true;
				for (ChildItemData child : childData) {
					if (child.isSelected() == false) {
						isAllChildSelected = false;
						break;
					}
				}
				parentItem.setSelected(isAllChildSelected);
				m_adapter.notifyDataSetChanged();
				return false;
			}
		});
	}

	ArrayList<Item> items = new ArrayList<Item>();

	// assigns or removes the selected telemetry records on the server

	class AssignTelemetryRecords extends AsyncTask<String, String, String> {
		String source = "";
		String password = "";
		String response = "";
		String remove = "";
		/**
		 * Gets one object per checked child, holding its id, its sub-item value as ownerUUID, and
		 * the Remove flag, and stays empty when nothing is checked.
		 */
		JSONArray selectedTelemetryRecordsArr = new JSONArray();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (getActivity() != null
					&& !getActivity().isFinishing())
				MWProgressHUD.showProgressHUD(getActivity(), "Working...");
		}

		@Override
		protected String doInBackground(String... args) {
			source = args[0];
			password = args[1];
			remove = args[2];
			try {
				HashMap<String, List<ChildItemData>> dataForSelectedItem = m_adapter
						.getChildData();
				if ((dataForSelectedItem != null)
						&& (dataForSelectedItem.size() > 0)) {
					for (String key : dataForSelectedItem.keySet()) {
						List<ChildItemData> items = dataForSelectedItem
								.get(key);
						for (ChildItemData obj : items) {
							if (obj.isSelected()) {
								JSONObject object = new JSONObject();
								object.put("Id", obj.getId());
								object.put("ownerUUID", obj.getSubItem());
								object.put("Remove", remove);
								selectedTelemetryRecordsArr.put(object);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The post is sent only when at least one record is selected and the device is online;
			// otherwise response keeps its empty default.
			if (selectedTelemetryRecordsArr.length() > 0) {
				Common common = new Common();
				if (ConnectionUtil.isConnectedToNetwork(context)) {
					try {
						response = common.callPostService(source, password,
								"adminOwnedTelemetrySync",
								selectedTelemetryRecordsArr.toString(),
								context);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (response != null && (!response.equals("") || response.equals("[]"))) {
					// Fresh containers are installed before parsing because
					// createMapDataFromResponse only appends to them.
					childDataMap = new HashMap<String, List<ChildItemData>>();
					_listDataHeader = new ArrayList<GroupHeaderData>();
					m_adapter.notifyDataSetChanged();
					listView.invalidateViews();
					createMapDataFromResponse(response);
					(SynchronizationComponent.getInstance())
							.startSynchronization();
				} else {
					// An empty reply, which comes from no selection, no connection or a failed
					// call, ends here with the toast.
					ToastUtil.ToastShort(context,
							"Please select at least one telemetry record!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when parsing throws, so the overlay from onPreExecute is dismissed in
				// every case.
				MWProgressHUD.dismiss();
			}
		}
	}

	// fetches the admin-owned telemetry records from the server

	class GetAdminOwnedTelemetryRecords extends
			AsyncTask<String, String, String> {
		String source = "";
		String password = "";
		String response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (getActivity() != null
					&& !getActivity().isFinishing())
				MWProgressHUD.showProgressHUD(getActivity(), "Working...");
		}

		@Override
		protected String doInBackground(String... args) {
			source = args[0];
			password = args[1];
			try {
				if (ConnectionUtil.isConnectedToNetwork(context)) {
					Common common = new Common();
					// Calls the same service name as the assign task, but as a GET instead of a
					// POST.
					response = common.callGetService(source, password,
							"adminOwnedTelemetrySync", context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (response != null && (!response.equals("") || !response.equals("[]"))) {
					// These fields are replaced on the main thread, so a row tapped while the
					// request runs still reads the maps its adapter shows.
					childDataMap = new HashMap<String, List<ChildItemData>>();
					_listDataHeader = new ArrayList<GroupHeaderData>();
					createMapDataFromResponse(response);
					if (m_adapter != null) {
						m_adapter.notifyDataSetChanged();
					}
					listView.invalidateViews();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MWProgressHUD.dismiss();
			}
		}
	}

	/**
	 * Marks list entries as section headers or ordinary rows: SectionItem answers true and
	 * EntryItem false.
	 */
	interface Item {
		boolean isSection();
	}

	class SectionItem implements Item {
		private final String title;

		public SectionItem(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public boolean isSection() {
			return true;
		}
	}

	class EntryItem implements Item {
		public final String title;
		public final String subtitle;

		public EntryItem(String title, String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
		}

		@Override
		public boolean isSection() {
			return false;
		}
	}

	public interface AssignTelemetryListener {
		public void showAssignTelemetryView(String fromScreen);
	}
}
