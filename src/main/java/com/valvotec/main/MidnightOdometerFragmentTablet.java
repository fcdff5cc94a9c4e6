/*
 * Shows the midnight odometer prompt as a dialog and saves the answer on the latest Pre-trip
 * inspection, then returns to the host activity. onCreateDialog sets up the context,
 * ApplicationUtil and database adapter, inflates the shared midnightodometer layout through
 * getContentView and wires both buttons. Skip saves '0' and Recorded saves the entered text. Each
 * then ensures the Midnight_odometer column and its attribute_metadata row exist, calls the host's
 * FieldListener, and dismisses the dialog. onStart and onStop keep GlobalData.appvisibility
 * counting how many of these are visible.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;

import java.util.ArrayList;

public class MidnightOdometerFragmentTablet extends DialogFragment {
	public String index;
	String action,exttype,attval;
	String activity = "",uuid ,LicensePlate = "",act = "",insUuid = "";
	String ReturnActivity = "",linkuuid = "";
	View view = null;
	Context context;
	ApplicationUtil appUtil;
	android.app.Dialog dialog;
	IDDLDbAdapter dbAdapter;
	
    FieldFragment.FieldListener click;
    private ArrayList<Field> fields = new ArrayList<Field>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID=new ArrayList<String>();
    
    /**
     * Returns a bare instance with no arguments; setArguments must be called before it is shown
     * because onCreateDialog reads getArguments without a null check.
     */
    public MidnightOdometerFragmentTablet newInstace(){
		return new MidnightOdometerFragmentTablet();
	}
    
    /**
     * Paired with onStop, so appvisibility rises by one while this dialog is started and falls
     * back when it stops.
     */
    public void onStart(){
    	super.onStart();
    	Log.d("onStart ", "called");
    	GlobalData.appvisibility++;
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	Log.d("onstop", "called");
    	GlobalData.appvisibility--;
    }
    
	/**
	 * A host that does not implement FieldFragment.FieldListener makes the cast fail silently,
	 * leaving click as it was.
	 */
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			this.click = (FieldFragment.FieldListener) activity;

		} catch (Exception e) {

		}

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(context);
		dbAdapter = IDDLDbAdapter.getInstance(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getContentView must run before the findViewById calls below because it is what assigns
		// the view field they read.
		builder.setView(getContentView());
		Bundle args = getArguments();
		// These argument values are the data passed back through fieldBackClcik from either
		// button.
		fields = args.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia=args.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = args.getString("uuid");
		action = args.getString("action");
		activity = args.getString("activity");
		exttype = args.getString("exttype");
		linkuuid = args.getString("LINK-UUID");
		ReturnActivity = args.getString("LINK-Activity");
		VehicleUUID=args.getStringArrayList("VEHICLE-UUID");
		view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(appUtil.checkTableExists("IDDLInspection")){
					String uuidStr = "";
					// Targets the newest non-deleted Pre-trip inspection; with no match only the
					// callback and dismissal happen.
					Cursor cu=dbAdapter.rawQuery("SELECT * FROM IDDLInspection where deleted !=1 AND Type='Pre-trip' order by Datetime(created) desc limit 1", null);
					cu.moveToFirst();
					if(cu.getCount() > 0){
						uuidStr = cu.getString(cu.getColumnIndex("uuid"));
						// An index of -1 on this SELECT * cursor means the table lacks
						// Midnight_odometer, so the column is added first.
						if((cu.getColumnIndex("Midnight_odometer"))==-1){
							try{
								dbAdapter.execSQL("ALTER TABLE IDDLInspection ADD COLUMN Midnight_odometer");
								dbAdapter.execSQL("UPDATE IDDLInspection set Midnight_odometer='0',synced = '0' WHERE uuid='"+uuidStr+"'");
								
								Cursor c =dbAdapter.rawQuery("select * From attribute_metadata WHERE uuid='"+uuidStr+"'", null);
								c.moveToFirst();
								// Metadata position is one past this inspection's current row
								// count, so 3 existing rows give position 4.
								int po = c.getCount()+1;				
								  c.close();			
								  
								  dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES ('"+uuidStr+"','Midnight_odometer', '"+po+"', 'NUMBER', 'Integer')");
									
							}catch(SQLException e){
								Log.i("Midnight_odometer", "ADD COLUMN -> Midnight_odometer already exists");
							}
						}else{
							// The existing-column path writes the value and marks the row
							// unsynced, then adds metadata only if no Midnight_odometer row is
							// found.
							dbAdapter.execSQL("UPDATE IDDLInspection set Midnight_odometer='0',synced = '0' WHERE uuid='"+uuidStr+"'");
							
							Cursor c =dbAdapter.rawQuery("select * From attribute_metadata WHERE uuid='"+uuidStr+"'", null);
							c.moveToFirst();
							int position = c.getCount()+1;	
							//Check position is added already for perticular column or not
							boolean flag = true;
							int count = c.getCount();
							// Scans all metadata rows of the inspection; a row named
							// Midnight_odometer clears the flag so no second one is inserted.
							for(int i =0 ; i <count; i++){
								if(c.getString(c.getColumnIndex("attributeName")).equals("Midnight_odometer"))
									flag = false;
								c.moveToNext();		
							}
							 c.close();	
							 if(flag){
								 try{
									 dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES ('"+uuidStr+"','Midnight_odometer', '"+position+"', 'NUMBER', 'Integer')");
									
								 }catch (SQLException e) {
									 Log.i("Midnight_odometer", "ADD COLUMN -> Midnight_odometer already exists");
								}
							 }
						}
					}
					cu.close();
				}
				
				// For any typeodometer setting other than "preTrip", the returned link uuid
				// becomes this dialog's uuid.
				if(!appUtil.getSetting(context,"typeodometer", "").equals("preTrip"))
                	linkuuid=uuid;
				click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "", "", "", "","",action);
				// dialog is assigned in onCreateDialog before any click can arrive, so it is set
				// by the time this dismiss runs.
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.recorded).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The EditText is looked up at click time from the inflated view, since no field
				// holds it in this class.
				EditText odoEditText = (EditText) view.findViewById(R.id.odometeredittext);
				odoEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);	
				// Doubling single quotes keeps the input one SQL literal: 45'0 becomes '45''0' in
				// the UPDATE.
				String odoval = odoEditText.getText().toString().replace("'", "''");
				
				if(appUtil.checkTableExists("IDDLInspection")){
					String uuidStr = "";
					Cursor cu=dbAdapter.rawQuery("SELECT * FROM IDDLInspection where deleted !=1 AND Type='Pre-trip' order by Datetime(created) desc limit 1", null);
					cu.moveToFirst();
					if(cu.getCount() > 0){
						uuidStr = cu.getString(cu.getColumnIndex("uuid"));						
						if((cu.getColumnIndex("Midnight_odometer"))==-1){
							try{
								dbAdapter.execSQL("ALTER TABLE IDDLInspection ADD COLUMN Midnight_odometer");
								dbAdapter.execSQL("UPDATE IDDLInspection set Midnight_odometer='"+odoval+"',synced = '0' WHERE uuid='"+uuidStr+"'");
								
								Cursor c =dbAdapter.rawQuery("select * From attribute_metadata WHERE uuid='"+uuidStr+"'", null);
								  c.moveToFirst();
								  int po = c.getCount()+1;				
								  c.close();			
								  dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES ('"+uuidStr+"','Midnight_odometer', '"+po+"', 'NUMBER', 'Integer')");
									
							}catch(SQLException e){
								Log.i("Midnight_odometer", "ADD COLUMN -> Midnight_odometer already exists");
							}
						}else{
							dbAdapter.execSQL("UPDATE IDDLInspection set Midnight_odometer='"+odoval+"',synced = '0' WHERE uuid='"+uuidStr+"'");
							
							Cursor c =dbAdapter.rawQuery("select * From attribute_metadata WHERE uuid='"+uuidStr+"'", null);
							c.moveToFirst();
							int position = c.getCount()+1;	
							//Check position is added already for perticular column or not
							boolean flag = true;
							int count = c.getCount();
							for(int i =0 ; i <count; i++){
								if(c.getString(c.getColumnIndex("attributeName")).equals("Midnight_odometer"))
									flag = false;
								c.moveToNext();		
							}
							 c.close();	
							 if(flag){
								 try{
									 dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES ('"+uuidStr+"','Midnight_odometer', '"+position+"', 'NUMBER', 'Integer')");
									
								 }catch (SQLException e) {
									 Log.i("Midnight_odometer", "ADD COLUMN -> Midnight_odometer already exists");
								}
							 }
						}
					}
					cu.close();				
				}
				
                // Same link rule as Skip: only the exact "preTrip" setting keeps the LINK-UUID
                // argument.
                if(!appUtil.getSetting(context, "typeodometer", "").equals("preTrip"))
                	linkuuid=uuid;
                click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "", "", "", "","",action);
				dialog.dismiss();
		}
		});
		dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Inflates the shared layout with no parent and keeps it in view so the button handlers can
	 * find their widgets.
	 */
	public View getContentView() {
		view = getActivity().getLayoutInflater().inflate(R.layout.midnightodometer,
				null);
		return view;
	}
}
