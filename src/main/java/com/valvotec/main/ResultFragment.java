/*
 * Shows one inspection's results as two tables of vehicle rows: trucks in one table and every
 * other type in the other. Each row gives the vehicle's count of recorded failures and a pass or
 * fail icon. onCreateView reads the inspection uuid from the arguments, inflates the layout and
 * calls createResultFields, which queries the linked vehicles and their failures. Tapping a row
 * passes its vehicle uuid, the inspection uuid and its type to the host's ResultListener. The back
 * control rebuilds the field and attachment lists from the database and hands them, with the
 * gathered vehicle uuids, to the host's save method.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * select, getvalue, checkTable and dbAdapter are inherited through Common. The host activity is
 * expected to implement both ResultListener and LogEntryFragment.FieldClickInterface.
 */
public class ResultFragment extends Common {
	LogEntryFragment.FieldClickInterface fClick;
	String insUuid = "";
	ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> resultType = new ArrayList<String>();
	ArrayList<String> failedPlate = new ArrayList<String>();
	/**
	 * Vehicle uuids in query order, refilled by createResultFields and passed to save by the back
	 * control.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	Cursor curEqp;
	int countItems = 0;
	ResultListener click;
	View view = null;

	/**
	 * getCheckList receives a row's vehicle uuid, the inspection uuid and the row's type text.
	 */
	public interface ResultListener {
		public void getCheckList(String vUUID, String insUUID, String Type);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The casts run in order. An activity that implements only ResultListener leaves click
			// set and fClick null, and one that implements neither leaves both null.
			click = (ResultListener) activity;
			fClick = (LogEntryFragment.FieldClickInterface) activity;
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle savedInstanceState) {
		this.view = layoutInflater.inflate(R.layout.result, viewGroup, false);
		Bundle b = getArguments();
		// createResultFields needs both insUuid and this.view set, so it runs only after these
		// lines and the inflate above.
		resultType = b.getStringArrayList("RETURN");
		insUuid = b.getString("INS-UUID");
		createResultFields();

		view.findViewById(R.id.backentrydetail).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Column 1 of each metadata row is the field name, looked up in both
						// IDDLInspection and DefaultFields.
						Cursor curAll_Fields = select("*", "attribute_metadata",
								"where uuid = '" + escape(insUuid)
										+ "' order by position asc");
						Cursor curAllattachments = select("attachments",
								"'IDDLInspection'", "where uuid = '" + escape(insUuid) + "'");
						Cursor cur;
						fields.clear();
						// Without a DefaultFields table no field rows are built, so save gets an
						// empty field list.
						if (checkTable("DefaultFields")) {
							for (int i = 0; i < curAll_Fields.getCount(); i++) {
								String value = getvalue(
										curAll_Fields.getString(1),
										"IDDLInspection", "where uuid = '"
												+ escape(insUuid) + "'");
								cur = select(
										"*",
										"DefaultFields",
										"where Activities = 'IDDLInspection' AND name='"
												+ escape(curAll_Fields.getString(1))
												+ "'");
								// isFirst is true only when the DefaultFields lookup returned a
								// row. That row then supplies columns 6, 8 and 7, in that order.
								// With no match, the defaults 1, 0 and 0 are used.
								if (cur.isFirst()) {
									if (cur.getString(4).equals("Boolean")) {
										// A stored "0" shows as "No", an empty value stays empty
										// and any other value shows as "Yes".
										if (value.equals("0")) {
											fields.add(new Field(curAll_Fields
													.getString(1),
													curAll_Fields.getString(3),
													curAll_Fields.getString(4),
													"No", cur.getString(6),
													cur.getString(8), cur
															.getString(7)));
										} else {
											fields.add(new Field(curAll_Fields
													.getString(1),
													curAll_Fields.getString(3),
													curAll_Fields.getString(4),
													value.equals("") ? "" : "Yes", cur.getString(6),
													cur.getString(8), cur
															.getString(7)));

										}
									} else {
										value = getvalue(
												curAll_Fields.getString(1),
												"IDDLInspection",
												"where uuid = '" + escape(insUuid)
														+ "'");
										fields.add(new Field(curAll_Fields
												.getString(1), curAll_Fields
												.getString(3), curAll_Fields
												.getString(4), value, cur
												.getString(6), cur
												.getString(8), cur
												.getString(7)));
									}
								} else {
									fields.add(new Field(curAll_Fields
											.getString(1), curAll_Fields
											.getString(3), curAll_Fields
											.getString(4), value, "1", "0", "0"));
								}
								cur.close();
								curAll_Fields.moveToNext();
							}
						}
						// FOR BACK CAPTURED MULTIMEDIA
						fieldsmultimedia.clear();
						Field innerField;
						// Each attachments cell is a JSON object keyed by attachment name, and
						// each value holds length and content_type. For example,
						// {"a.jpg":{"length":"120","content_type":"image/jpeg"}} yields one Field
						// named a.jpg with filelength 120.
						for (int i = 0; i < curAllattachments.getCount(); i++) {
							JSONObject jobjMain = null;
							try {
								jobjMain = new JSONObject(
										curAllattachments.getString(0));
								JSONObject jobj;
								Iterator<?> itr = jobjMain.keys();
								innerField = new Field();
								while (itr.hasNext()) {
									innerField = new Field();
									innerField.name = (String) itr.next();
									jobj = new JSONObject(jobjMain
											.getString(innerField.name));
									innerField.filelength = Integer
											.parseInt(jobj.getString("length"));
									innerField.contentType = jobj
											.getString("content_type");
									fieldsmultimedia.add(innerField);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							curAllattachments.moveToNext();
						}
						curAll_Fields.close();
						curAllattachments.close();
						// VehicleUUID holds whatever the last createResultFields call gathered;
						// the nine trailing arguments are empty strings.
						fClick.save("IDDLInspection", insUuid, fields,
								fieldsmultimedia, VehicleUUID, "", "", "", "",
								"", "", "", "", "");
					}
				});
		return view;
	}

	/**
	 * Rebuilds both row tables from scratch. VehicleUUID is refilled each time. failedPlate is
	 * only appended to, so calling this twice duplicates its entries.
	 */
	public void createResultFields() {
		// With no Vehicle table both tables and VehicleUUID are left as they were.
		if (checkTable("Vehicle")) {
			curEqp = dbAdapter
					.rawQuery(
							"SELECT * from Vehicle WHERE deleted !=1 " + "AND uuid in (select destination_uuid from link WHERE source_uuid='"
									+ escape(insUuid)
									+ "' AND name='Vehicle')",
							null);
			TableLayout view = (TableLayout) this.view
					.findViewById(R.id.dynamictruck);
			// Both tables are emptied first so a repeated call does not stack rows.
			view.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TableLayout view2 = (TableLayout) this.view
					.findViewById(R.id.dynamictrailer);
			view2.removeAllViews();
			LayoutInflater inflater2 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Cursor cur;
			curEqp.moveToFirst();
			VehicleUUID.clear();
			for (int i = 0; i < curEqp.getCount(); i++) {
				VehicleUUID.add(curEqp.getString(0));
				if (checkTable("IDDLInspectionFailure")) {
					// Counts failures that are link destinations of this vehicle and whose links
					// text contains the inspection uuid.
					cur = dbAdapter.rawQuery("select * "
							+ "from IDDLInspectionFailure f , link l "
							+ "WHERE f.deleted=0 "
							+ "AND f.links like '%" + escape(insUuid) + "%'"
							+ "and f.uuid = l.destination_uuid "
							+ "and l.source_uuid='" + escape(curEqp.getString(0)) + "'",
							null);
					countItems = cur.getCount();
					cur.moveToFirst();
					for (int k = 0; k < cur.getCount(); k++) {
						failedPlate.add(cur.getString(cur
								.getColumnIndex("Equipment_Name")));
						cur.moveToNext();
					}
					cur.close();
				}
				// Only a Type of exactly Truck goes to the truck table; any other value, including
				// truck in lower case, goes to the trailer table.
				if (curEqp.getString(curEqp.getColumnIndex("Type")).equals(
						"Truck")) {
					View rowView = inflater.inflate(
							R.layout.dynamicresult, null);
					// The tag uses the overall vehicle index i. Vehicles ordered truck, trailer,
					// truck give the truck table tags FieldView0 and FieldView2.
					rowView.setTag("FieldView" + i);
					TextView resultType = (TextView) rowView
							.findViewById(R.id.resulttype);
					LinearLayout passedTrailer = (LinearLayout) rowView
							.findViewById(R.id.passedtrailer);
					ImageView imgpassfail = (ImageView) rowView
							.findViewById(R.id.failpassimg);
					TextView failurecount = (TextView) rowView
							.findViewById(R.id.subcount);
					// With countItems 2 this reads "2 Failured recorded" beside the red icon; with
					// 0 the passed icon is shown.
					failurecount.setText(countItems + " "
							+ "Failured recorded");
					if (countItems > 0) {
						imgpassfail
								.setImageResource(R.drawable.failedinspectionred);
					} else {
						imgpassfail
								.setImageResource(R.drawable.inspectionspassed);
					}
					TextView vUUID = (TextView) rowView
							.findViewById(R.id.vehicleuuid);
					resultType.setText(curEqp.getString(curEqp
							.getColumnIndex("Type")));
					vUUID.setText(curEqp.getString(0));
					// The handler reads uuid and type back from the clicked view. findViewById
					// searches only that view's subtree, so both TextViews must sit inside the
					// passedtrailer layout.
					passedTrailer.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							TextView type = (TextView) view
									.findViewById(R.id.resulttype);
							TextView uuidtext = (TextView) view
									.findViewById(R.id.vehicleuuid);
							click.getCheckList(uuidtext.getText().toString(),
									insUuid, type.getText().toString());
						}
					});
					view.addView(rowView);
				} else {
					View rowView = inflater2.inflate(
							R.layout.dynamicresult, null);
					rowView.setTag("FieldView" + i);
					TextView resultType = (TextView) rowView
							.findViewById(R.id.resulttype);
					LinearLayout passedTrailer = (LinearLayout) rowView
							.findViewById(R.id.passedtrailer);
					TextView vUUID = (TextView) rowView
							.findViewById(R.id.vehicleuuid);
					ImageView imgpassfail = (ImageView) rowView
							.findViewById(R.id.failpassimg);
					TextView failurecount = (TextView) rowView
							.findViewById(R.id.subcount);
					failurecount.setText(countItems + " "
							+ "Failured recorded");
					if (countItems > 0) {
						imgpassfail
								.setImageResource(R.drawable.failedinspectionred);
					} else {
						imgpassfail
								.setImageResource(R.drawable.inspectionspassed);
					}
					resultType.setText(""
							+ curEqp.getString(curEqp.getColumnIndex("Type")));
					vUUID.setText(curEqp.getString(0));
					passedTrailer.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							TextView type = (TextView) view
									.findViewById(R.id.resulttype);
							TextView uuidtext = (TextView) view
									.findViewById(R.id.vehicleuuid);
							click.getCheckList(uuidtext.getText().toString(),
									insUuid, type.getText().toString());
						}
					});
					view2.addView(rowView);
				}
				curEqp.moveToNext();
			}
			curEqp.close();
		}
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal, so O'Neil becomes O''Neil.
	 * String.valueOf turns null into the text null.
	 */
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}
}
