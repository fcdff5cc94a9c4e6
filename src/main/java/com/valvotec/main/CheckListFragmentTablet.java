/*
 * Shows a dialog listing the inspection failures recorded for one vehicle in one inspection, and
 * lets the user soft-delete or edit one of them. onCreateDialog reads the license plate, vehicle
 * uuid and inspection uuid from the arguments and inflates the layout. getList then fills a table
 * with one row per non-deleted IDDLInspectionFailure row linked from that vehicle. Tapping a row
 * shows the edit popup and stores that failure's uuid in the "faileduuid" setting. The edit button
 * later reads that setting back, builds Field lists from attribute_metadata, DefaultFields and the
 * attachments JSON, and hands them to the host activity through one of the three callbacks cast in
 * onAttach.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckListFragmentTablet extends DialogFragment{

	/**
	 * Created at the end of onCreateDialog; every button handler dismisses it.
	 */
	Dialog dialog;
	ApplicationUtil appUtil;
	IDDLDbAdapter dbAdapter;
	Context context;
	/**
	 * Filled by the edit handler and passed both to click.save and to gClick.getGenralList, so the
	 * general-list button sends whatever the last edit left here, possibly nothing.
	 */
	ArrayList<Field> fields = new ArrayList<Field>();
    /**
     * One entry per attachment key, carrying that attachment's length and content type.
     */
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    String LicensePlate = "";
    LogEntryFragment.FieldClickInterface click;
    String vehicleUuid = "",insUuid ="";
    /**
     * uuid is the failure being edited, read from the stored setting; listText is the tapped row's
     * title, such as "Brake Pads Failed".
     */
    String uuid ,listText;
    /**
     * Found when a row or btn2 is tapped; btn1 hides it, so btn1 expects a row to have been tapped
     * first.
     */
    LinearLayout edFailedPopup;
    /**
     * The inflated dialog layout; getList reads it, so getContentView must run before getList.
     */
    View view = null;
    CheckListFragment.CheckListListener gClick;
    LogEntryDetailFragment.LogEntryDetailListener getResulback;
    /**
     * GlobalData.appvisibility counts started screens: each onStart adds one and each onStop takes
     * one away.
     */
    public void onStart() {
        super.onStart();
        Log.d("onStart ", "called");
        GlobalData.appvisibility = GlobalData.appvisibility+1;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("onstop", "called");
        GlobalData.appvisibility = GlobalData.appvisibility-1;
    }

	/**
	 * Returns a fragment with no arguments; onCreateDialog reads the arguments bundle, so the
	 * caller must set one holding the three keys before showing it.
	 */
	public CheckListFragmentTablet newInstace(){
		return new CheckListFragmentTablet();
	}
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The casts run in order inside one try, so if the activity lacks an interface, that field
		// and every later one stay null.
		try {
			click = (LogEntryFragment.FieldClickInterface) activity;
			gClick = (CheckListFragment.CheckListListener) activity;
			getResulback = (LogEntryDetailFragment.LogEntryDetailListener) activity;
		} catch (Exception e) {
			
		}
		
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		dbAdapter = IDDLDbAdapter.getInstance(context);
		appUtil = new ApplicationUtil(context);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		// getContentView assigns the view field here, before getList and the findViewById calls
		// below use it.
		alertDialog.setView(getContentView());
		Bundle b = getArguments();
		LicensePlate = b.getString("LICENSE-PLATE");
		vehicleUuid = b.getString("VEHICLE-UUID");
		insUuid = b.getString("INS-UUID");
		getList();
		view.findViewById(R.id.edt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The uuid comes from the setting written when a row was tapped, so the
						// edit acts on the last tapped failure, which may be one tapped in an
						// earlier dialog.
						uuid = appUtil.getSetting(context, "faileduuid", "");
						Cursor c = dbAdapter.rawQuery("SELECT * FROM attribute_metadata where uuid = ? order by position asc",
								new String[] { String.valueOf(uuid) });
						c.moveToFirst();
						Cursor c1 = dbAdapter.rawQuery("SELECT attachments FROM 'IDDLInspectionFailure' where deleted !=1 AND uuid = ?",
								new String[] { String.valueOf(uuid) });
						c1.moveToFirst();
						// If no non-deleted failure has that uuid, nothing is saved and the dialog
						// stays open.
						if (c1.getCount() == 0) {
							c.close();
							c1.close();
							return;
						}
			    		fields.clear();
			    		// Values are built only when DefaultFields exists; otherwise fields stays
			    		// empty but save is still called.
			    		if(appUtil.checkTableExists("DefaultFields")){
				    		for (int i = 0; i < c.getCount(); i++) {
				    				// Column 1 of attribute_metadata is the field name, used as
				    				// the column to read and, with underscores turned into spaces,
				    				// as the DefaultFields name; e.g. brake_pad looks up "brake
				    				// pad".
				    				String value = getvalue(c.getString(1) ,"IDDLInspectionFailure","WHERE deleted !=1 AND uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
									Cursor c12 = dbAdapter.rawQuery("SELECT * FROM DefaultFields where Activities ='IDDLInspectionFailure' AND name=?",
											new String[] { c.getString(1).replace("_", " ") });
									c12.moveToFirst();
												// When DefaultFields has a matching row, its column
												// 4 is the type that decides how the raw value is
												// shown; with no row the Field gets "1", "0", "0" in
												// place of columns 6, 8 and 7.
												if(c12.isFirst()){
													// "0" becomes No; any other value, including an
													// empty one, becomes Yes.
													if(c12.getString(4).equals("Boolean")){
														if(value.equals("0")){
															 value = "No";
														}else{
															value = "Yes";
														}
													}else if(c12.getString(4).equals("Weight")){
														// A value stored as ["kg","12"] splits into unit and
														// amount, loses its quotes and brackets, and becomes
														// "12 kg"; an empty unit defaults to Lbs, and a
														// value without a comma is kept as stored.
														String[]valueonly = value.split(",");
														if(valueonly.length > 1){
															valueonly[0] = valueonly[0].replace("[\"", "");
															valueonly[0] = valueonly[0].replace("\"", "");
															valueonly[1] = valueonly[1].replace("]", "").replace("\"", "");
															if(valueonly[0].equals("")){
																valueonly[0] = "Lbs";
															}
															value = valueonly[1] +" "+ valueonly[0];
														}
													}else if(c12.getString(4).equals("Money")){
														// Same format as Weight, with USD as the default
														// unit.
														String[]valueonly = value.split(",");
														if(valueonly.length > 1){
															valueonly[0] = valueonly[0].replace("[\"", "");
															valueonly[0] = valueonly[0].replace("\"", "");
															valueonly[1] = valueonly[1].replace("]", "").replace("\"", "");
															if(valueonly[0].equals("")){
																valueonly[0] = "USD";
															}
															value = valueonly[1] +" "+ valueonly[0];
														}
													}else if(c12.getString(4).equals("Distance")){
														// Same format as Weight, with Mi as the default
														// unit.
														String[]valueonly = value.split(",");
														if(valueonly.length > 1){
															valueonly[0] = valueonly[0].replace("[\"", "");
															valueonly[0] = valueonly[0].replace("\"", "");
															valueonly[1] = valueonly[1].replace("]", "").replace("\"", "");
															if(valueonly[0].equals("")){
																valueonly[0] = "Mi";
															}
															value = valueonly[1] +" "+ valueonly[0];
														}
														
													}else if(c12.getString(4).equals("Location")){
														// Keeps the text from just after the first quote up
														// to two characters before the end, then drops
														// square brackets; e.g. ["12.5,7.3"] yields
														// 12.5,7.3.
														if(value.length() > 0){
															value =value.substring(value.indexOf("\"") + 1, value.length()-2)
											  						.replace("[", "").replace("]", "");
														}
													}else if(c12.getString(4).equals("Quantity")){
														// Same format as Weight, with Lbs as the default
														// unit.
														String[]valueonly = value.split(",");
														if(valueonly.length > 1){
															valueonly[0] = valueonly[0].replace("[\"", "");
															valueonly[0] = valueonly[0].replace("\"", "");
															valueonly[1] = valueonly[1].replace("]", "").replace("\"", "");
															if(valueonly[0].equals("")){
																valueonly[0] = "Lbs";
															}
															value = valueonly[1] +" "+ valueonly[0];
														}
													}
													// Metadata columns 1, 3 and 4 and DefaultFields
													// columns 6, 8 and 7, in that order, fill the Field.
													fields.add(new Field(c.getString(1), c.getString(3), c.getString(4), value,c12.getString(6),c12.getString(8),c12.getString(7)));
											}else{
												fields.add(new Field(c.getString(1), c.getString(3), c.getString(4), value,"1","0","0"));
											}
											c12.close();
										
										c.moveToNext();
				    					}
				    		}
				    		fieldsmultimedia.clear();
				    		
				    		// Attachments are read only when the first row's value is non-null;
				    		// each row's JSON maps a file name to an object holding length and
				    		// content_type, and each key becomes one Field.
				    		if(c1.getString(0) !=null){
					    		for (int i = 0; i < c1.getCount(); i++) {
					    			
									JSONObject json;
									try {
										json = new JSONObject(c1.getString(0));
					    				Iterator<?> keys = json.keys();
					    					Field f = new Field();
					    				while( keys.hasNext() ){
						    				f = new Field();
						    				f.name = (String)keys.next();
						    				JSONObject valuejson = new JSONObject(json.getString(f.name));
						    				f.filelength = Integer.parseInt(valuejson.getString("length"));
						    				f.contentType = valuejson.getString("content_type");
						    				fieldsmultimedia.add(f);
					    					}
									} catch (JSONException e) {
										e.printStackTrace();
									}
					    					c1.moveToNext();
					    			}
				    		}
				    		c.close();
				    		c1.close();
				    		// Hands the collected fields to the host activity as an edit of this
				    		// failure in checklist mode, then closes the dialog.
				    		click.save("IDDLInspectionFailure",uuid, fields,fieldsmultimedia, VehicleUUID, vehicleUuid, "IDDLInspectionFailure", "", "", "",insUuid,"checklist",LicensePlate,"edit");
				    		dialog.dismiss();
					}
				});
		
	    	view.findViewById(R.id.btn1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Marks the matching failure deleted and unsynced, then hides the popup
						// and rebuilds the list. It matches on the tapped title without the word
						// Failed, with quotes doubled for the SQL literal; e.g. "Driver's Seat
						// Failed" matches f.name='Driver''s Seat'.
						dbAdapter
								.execSQL("update IDDLInspectionFailure set deleted = 1, synced = 0 " +
										"WHERE uuid=(SELECT uuid " +
										"FROM  IDDLInspectionFailure f, link l WHERE " +
										"f.deleted=0 and f.links like " + DatabaseUtils.sqlEscapeString("%" + insUuid + "%") + " and " +
										"l.destination_uuid = f.uuid and l.source_uuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(vehicleUuid)) + " and "
										+ "f.name='"
										+ removeWord("Failed", listText)
												.replace("'", "''") + "')");
						edFailedPopup.setVisibility(View.GONE);
						getList();
					}
				});
	    	view.findViewById(R.id.btn2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						edFailedPopup = (LinearLayout) view
								.findViewById(R.id.editfaildpopup);
						edFailedPopup.setVisibility(View.GONE);
					}
				});
	    	view.findViewById(R.id.getgenral).setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Sends the current field lists, from the last edit or empty, to the
							// host activity.
							gClick.getGenralList(fields,fieldsmultimedia,vehicleUuid,insUuid,LicensePlate,"CheackListActivity",VehicleUUID,"");
							dialog.dismiss();	
						}
					});
			view.findViewById(R.id.backresult).setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							// Returns to the results for this inspection, passing no other data.
							getResulback.getResultActivity(null,insUuid);
							dialog.dismiss();	
						}
					});
	    	dialog = alertDialog.create();
		
		return dialog;
	}
	/**
	 * Inflates the layout and stores it in view, which getList and the button setup read.
	 */
	public View getContentView() {
	     view = getActivity().getLayoutInflater().inflate(R.layout.cheacklist, null);
	     return view;
	}
	/**
	 * Clears the table and adds one row per non-deleted failure whose links text contains the
	 * inspection uuid and that is linked from the vehicle; each row shows the name, with doubled
	 * quotes undone, plus " Failed". Only the plate text is set when the failure table is missing.
	 */
	public void getList()
	{
			((TextView) view.findViewById(R.id.lplate)).setText(LicensePlate);
			
			if(appUtil.checkTableExists("IDDLInspectionFailure")){
			Cursor c4 = dbAdapter
					.rawQuery(
							"select * from IDDLInspectionFailure f , link l WHERE f.deleted=0 AND f.links like ?"
									+ " and f.uuid = l.destination_uuid and l.source_uuid=?",
							new String[] { "%" + insUuid + "%", String.valueOf(vehicleUuid) });
			
			TableLayout l3 = (TableLayout) view.findViewById(R.id.dynamictfalure);
			l3.removeAllViews();
			
			LayoutInflater Inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			c4.moveToFirst();
			for (int t = 0; t < c4.getCount(); t++) {
				// This local view shadows the field, so the click handler uses
				// CheckListFragmentTablet.this.view to reach the dialog layout.
				View view = Inflater.inflate(
						R.layout.dynamicgenrallist, null);
				final LinearLayout q1 = (LinearLayout) view
						.findViewById(R.id.genralfields);
				TextView t1 = (TextView) view
						.findViewById(R.id.maintitle);
				ImageView t2 = (ImageView) view.findViewById(R.id.tickimage);
				t1.setText(c4.getString(c4.getColumnIndex("Name")).replace("''", "'" )
						+ " Failed");
				t2.setVisibility(View.GONE);

				q1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						edFailedPopup = (LinearLayout) CheckListFragmentTablet.this.view
								.findViewById(R.id.editfaildpopup);
						edFailedPopup.setVisibility(View.VISIBLE);
						TextView t1 = (TextView) v
								.findViewById(R.id.maintitle);
						listText = t1.getText().toString();
						if(appUtil.checkTableExists("IDDLInspectionFailure")){
						Cursor c5 = dbAdapter
								.rawQuery(
										"select * from IDDLInspectionFailure f , link l WHERE f.Name =?"
												+ " and f.deleted=0  AND f.links like ?"
												+ " and f.uuid = l.destination_uuid and l.source_uuid=?",
										new String[] { removeWord("Failed", listText),
												"%" + insUuid + "%", String.valueOf(vehicleUuid) });
						c5.moveToFirst();
						// When several failures share the name, each overwrites the setting and
						// the last one's uuid is kept; when none match, the previous value stays.
						for (int r = 0; r < c5.getCount(); r++) {
							String c34 = c5.getString(c5
									.getColumnIndex("uuid"));
							appUtil.setSetting(context, "faileduuid", c34);
							c5.moveToNext();
						}
				       c5.close();
						}
					}
				});

				l3.addView(view);
				c4.moveToNext();
			}
			c4.close();
			}
			}

	// Returns result from SQL Table.
		public Cursor select(String column, String Table, String LimitClauselow) {
			Cursor cItem;
			
			// The returned cursor is already on its first row and stays open, so the caller must
			// close it.
			cItem = dbAdapter.rawQuery("SELECT " + column + " FROM " + Table
					+ " " + LimitClauselow, null);
			cItem.moveToFirst();
			return cItem;
		}
		/**
		 * Returns the first row's value of one column, with NULL read as empty, or an empty string
		 * when the table is missing or no row matches. The name is wrapped in backticks with inner
		 * backticks doubled, and LimitClauselow is appended as given.
		 */
		public String getvalue(String FieldName, String TableName, String LimitClauselow) {
			String values = "";
			Cursor cItem = null;
			if(appUtil.checkTableExists(TableName)){
				cItem = dbAdapter.rawQuery("SELECT  ifnull(`" + FieldName.replace("`", "``") + "`,'') FROM " + TableName + " " + LimitClauselow, null);
				if(cItem.getCount() >0){
					cItem.moveToFirst();
					values = cItem.getString(0).toString();
				}
			}
			if (cItem != null && !cItem.isClosed()) {
				cItem.close();
			}
			
			return values;
		}
		/**
		 * Splits on whitespace, drops tokens equal to key and rejoins with single spaces; e.g.
		 * "Brake Pads Failed" becomes "Brake Pads".
		 */
		private String removeWord(String key, String str) {
			StringTokenizer st = new StringTokenizer(str);
			String newStr = "";

			while (st.hasMoreTokens()) {
				String token = st.nextToken();

				if (!token.equals(key))
					newStr = newStr + token + " ";
			}

			return newStr.trim();
		}
}
