/*
 * A dialog version of the inspection result screen: trucks and every other vehicle type are listed
 * in two tables, each row with its failure count and a pass or fail icon. onCreateDialog fetches
 * the database adapter, inflates the content view, reads the inspection uuid from the arguments
 * and fills both tables through createResultFields. Tapping a row reports the vehicle to the
 * host's ResultListener and closes the dialog. The back control rebuilds the inspection's field
 * and attachment lists, passes them to the host's save method and closes the dialog. Its own
 * select, checkTable and getvalue helpers run raw SQL through the shared adapter.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultFragmentTablet extends DialogFragment {
	LogEntryFragment.FieldClickInterface fClick;
	IDDLDbAdapter dbAdapter;
	String insUuid = "";
	ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> resultType = new ArrayList<String>();
	ArrayList<String> failedPlate = new ArrayList<String>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	Cursor curEqp;
	int countItems = 0;
	ResultFragment.ResultListener click;
	View view = null;
	/**
	 * Assigned at the end of onCreateDialog; handlers only use it when clicked, after it has been
	 * set.
	 */
	Dialog dialog;

	/**
	 * Returns a new instance with no arguments. The caller must add a Bundle holding RETURN and
	 * INS-UUID before showing it, since onCreateDialog reads both.
	 */
	public ResultFragmentTablet newInstace() {
		return new ResultFragmentTablet();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Paired with the decrement in onStop, so the counter stays raised by one while this
		// dialog is started.
		GlobalData.appvisibility++;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			click = (ResultFragment.ResultListener) activity;
			// The casts run in order. If the first fails, the exception is swallowed and fClick is
			// never assigned.
			fClick = (LogEntryFragment.FieldClickInterface) activity;
		} catch (Exception e) {
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Must come first: createResultFields and both click handlers query through dbAdapter.
		dbAdapter = IDDLDbAdapter.getInstance(getActivity()
				.getApplicationContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView stores the inflated layout in view, which createResultFields and the
		// backentrydetail lookup depend on.
		builder.setView(getContentView());
		Bundle b = getArguments();
		resultType = b.getStringArrayList("RETURN");
		insUuid = b.getString("INS-UUID");
		createResultFields();

		view.findViewById(R.id.backentrydetail).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Metadata rows for this inspection in position order; column 1 is the
						// field name used in both lookups below.
						Cursor curAll_Fields = select("*", "attribute_metadata",
								"where uuid = '" + escape(insUuid)
										+ "' order by position asc");
						Cursor curAllattachments = select("attachments",
								"'IDDLInspection'", "where uuid = '" + escape(insUuid) + "'");
						Cursor cur;
						fields.clear();
						// When DefaultFields is absent the field list stays empty.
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
								// isFirst is true only when DefaultFields had a matching row. That
								// row then supplies columns 6, 8 and 7, in that order. With no
								// match, the defaults 1, 0 and 0 are used.
								if (cur.isFirst()) {
									if (cur.getString(4).equals("Boolean")) {
										// "0" maps to "No", an empty value stays empty and
										// anything else maps to "Yes".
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
						// Each cell is a JSON object keyed by attachment name, each value holding
						// length and content_type. For example,
						// {"b.png":{"length":"64","content_type":"image/png"}} adds one Field with
						// filelength 64.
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
						// VehicleUUID comes from the last createResultFields call, and the nine
						// trailing arguments are empty strings. The dialog closes after save
						// returns.
						fClick.save("IDDLInspection", insUuid, fields,
								fieldsmultimedia, VehicleUUID, "", "", "", "",
								"", "", "", "", "");
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		return dialog;
	}

	private View getContentView() {
		view = getActivity().getLayoutInflater().inflate(R.layout.result, null);
		return view;
	}

	/**
	 * Fills the truck and trailer tables from scratch. The uuid list is refilled each time; the
	 * plate list only grows.
	 */
	public void createResultFields() {
		// Without a Vehicle table nothing is rebuilt.
		if (checkTable("Vehicle")) {
			// Non-deleted vehicles linked from this inspection through link rows named Vehicle;
			// column 0 is read as the vehicle uuid.
			curEqp = dbAdapter
					.rawQuery(
							"SELECT * from Vehicle WHERE deleted !=1 " + "AND uuid in (select destination_uuid from link WHERE source_uuid='"
									+ escape(insUuid)
									+ "' AND name='Vehicle')",
							null);
			TableLayout view = (TableLayout) this.view
					.findViewById(R.id.dynamictruck);
			// Clearing both tables first keeps a second call from stacking rows.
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
					// Failures that are link destinations of this vehicle and whose links text
					// contains the inspection uuid.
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
				// Only the exact string Truck selects the truck table; every other Type goes to
				// the trailer table.
				if (curEqp.getString(curEqp.getColumnIndex("Type")).equals(
						"Truck")) {
					View rowView = inflater.inflate(
							R.layout.dynamicresult, null);
					// The tag uses the overall index, so vehicles ordered trailer, truck give the
					// truck row tag FieldView1.
					rowView.setTag("FieldView" + i);
					TextView resultType = (TextView) rowView
							.findViewById(R.id.resulttype);
					LinearLayout passedTrailer = (LinearLayout) rowView
							.findViewById(R.id.passedtrailer);
					ImageView imgpassfail = (ImageView) rowView
							.findViewById(R.id.failpassimg);
					TextView failurecount = (TextView) rowView
							.findViewById(R.id.subcount);
					// With three failures this reads "3 Failured recorded" and shows the red icon;
					// zero shows the passed icon.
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
					// uuid and type are read from the clicked view's subtree, so both TextViews
					// must lie inside passedtrailer. The dialog is dismissed after the listener
					// returns.
					passedTrailer.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							TextView type = (TextView) view
									.findViewById(R.id.resulttype);
							TextView uuidtext = (TextView) view
									.findViewById(R.id.vehicleuuid);
							click.getCheckList(uuidtext.getText().toString(),
									insUuid, type.getText().toString());
							dialog.dismiss();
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
							dialog.dismiss();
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
	 * The parts are joined with spaces, so where must include its own where keyword. For example,
	 * ("*", "Vehicle", "where uuid = 'x'") becomes SELECT * FROM Vehicle where uuid = 'x'. The
	 * cursor is returned on its first row, or with isFirst false when empty, and the caller closes
	 * it.
	 */
	public Cursor select(String select, String from, String where) {
		Cursor cursor = dbAdapter.rawQuery("SELECT " + select + " FROM " + from
				+ " " + where, null);
		// Move the cursor to the first row.
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns true when sqlite_master lists an object with exactly this name. The cursor is closed
	 * on both paths.
	 */
	public boolean checkTable(String name) {
		// checks if a table exists in the database
		Cursor cursor = dbAdapter
				.rawQuery(
						"select name from sqlite_master where name='" + name + "'",
						null);
		if (cursor.getCount() != 0) {
			if (!(cursor.isClosed())) {
				cursor.close();
			}
			return true;
		} else {
			if (!(cursor.isClosed())) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Reads one column from the first matching row. The name is bracket-quoted with ] doubled, so
	 * a]b becomes [a]]b]. ifnull turns NULL into an empty string, so the result is never null.
	 */
	public String getvalue(String field, String tablename, String whereCondition) {
		String valuereturnString = "";
		Cursor cur = null;
		if (checkTable(tablename)) {
			cur = dbAdapter.rawQuery("SELECT  ifnull([" + String.valueOf(field).replace("]", "]]") + "],'') FROM "
					+ tablename + " " + whereCondition, null);
			// No matching row, or no such table, leaves the empty string as the result.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				valuereturnString = cur.getString(0).toString();
			}
		}
		// cur stays null when the table is absent, hence the null check before closing.
		if (cur != null && !(cur.isClosed())) {
			cur.close();
		}
		return valuereturnString;
	}

	/**
	 * Doubles single quotes for a quoted SQL literal, so it's becomes it''s. A null argument
	 * becomes the text null.
	 */
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}
}
