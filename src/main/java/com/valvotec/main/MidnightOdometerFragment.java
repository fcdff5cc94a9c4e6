/*
 * Asks for a midnight odometer reading and stores it on the newest Pre-trip inspection row, then
 * hands control back to the host activity. Arguments read in onCreateView fill the fields that
 * both button handlers later pass to the host's FieldListener. Skip stores '0' and Recorded stores
 * the typed text. Both then make sure IDDLInspection has a Midnight_odometer column and that
 * attribute_metadata has a matching row for that inspection uuid, adding them if absent, before
 * calling fieldBackClcik.
 */
package com.valvotec.main;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;

/**
 * Extends Common, whose inherited dbAdapter, checkTable and getSetting carry all database and
 * settings access here.
 */
public class MidnightOdometerFragment extends Common {
	public String index;
	EditText odoEditText;
	String action;
	String activity = "",exttype,attval;
	String LicensePlate = "",uuid,act = "",insUuid = "";
	String ReturnActivity = "",linkuuid = "";
	View view = null;
    FieldFragment.FieldListener click;
    private ArrayList<Field> fields = new ArrayList<Field>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID=new ArrayList<String>();
	/**
	 * If the host activity does not implement FieldFragment.FieldListener, the failed cast is
	 * swallowed and click keeps its previous value.
	 */
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			this.click = (FieldFragment.FieldListener) activity;

		} catch (Exception e) {

		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.midnightodometer, container, false);
		// Copies the launch arguments into fields; they are passed unchanged to fieldBackClcik,
		// except linkuuid, which a button handler may overwrite.
		Bundle args = getArguments();
		fields = args.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia=args.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = args.getString("uuid");
		action = args.getString("action");
		activity = args.getString("activity");
		exttype = args.getString("exttype");
		linkuuid = args.getString("LINK-UUID");
		ReturnActivity = args.getString("LINK-Activity");
		VehicleUUID=args.getStringArrayList("VEHICLE-UUID");
		odoEditText = (EditText) view.findViewById(R.id.odometeredittext); 
		odoEditText.requestFocus();
		// Skip records 0 as the midnight odometer, using the same database steps as Recorded.
		view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkTable("IDDLInspection")){
					String uuidStr = "";
					// Picks the most recent non-deleted Pre-trip inspection by its created
					// timestamp; when none exists, nothing is written but the host is still called
					// back.
					Cursor cu=dbAdapter.rawQuery("SELECT * FROM IDDLInspection where deleted !=1 AND Type='Pre-trip' order by Datetime(created) desc limit 1", null);
					cu.moveToFirst();
					if(cu.getCount() > 0){
						uuidStr = cu.getString(cu.getColumnIndex("uuid"));
						// SELECT * returns every table column, so an index of -1 means
						// Midnight_odometer is not yet a column of IDDLInspection.
						if((cu.getColumnIndex("Midnight_odometer"))==-1){
							try{
								// Adds the column with no declared type, then writes the value and
								// registers a metadata row; an SQLException anywhere in this block
								// is only logged.
								dbAdapter.execSQL("ALTER TABLE IDDLInspection ADD COLUMN Midnight_odometer");
								dbAdapter.execSQL("UPDATE IDDLInspection set Midnight_odometer='0',synced = '0' WHERE uuid='"+uuidStr+"'");
								
								Cursor c =dbAdapter.rawQuery("select * From attribute_metadata WHERE uuid='"+uuidStr+"'", null);
								c.moveToFirst();
								// Appends the new attribute after the inspection's existing
								// metadata rows: with 5 rows for this uuid the position is 6.
								int po = c.getCount()+1;				
								  c.close();			
								  
								  dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES ('"+uuidStr+"','Midnight_odometer', '"+po+"', 'NUMBER', 'Integer')");
									
							}catch(SQLException e){
								Log.i("Midnight_odometer", "ADD COLUMN -> Midnight_odometer already exists");
							}
						}else{
							// When the column already exists, the value is written, and a metadata
							// row is added only if one is missing.
							dbAdapter.execSQL("UPDATE IDDLInspection set Midnight_odometer='0',synced = '0' WHERE uuid='"+uuidStr+"'");
							
							Cursor c =dbAdapter.rawQuery("select * From attribute_metadata WHERE uuid='"+uuidStr+"'", null);
							c.moveToFirst();
							int position = c.getCount()+1;	
							//Check position is added already for perticular column or not
							boolean flag = true;
							int count = c.getCount();
							// Walks every metadata row of this inspection; any row named
							// Midnight_odometer clears the flag so no duplicate is inserted.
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
				
                // Unless the typeodometer setting is exactly "preTrip", the link uuid sent back is
                // this fragment's own uuid rather than the LINK-UUID argument.
                if(!getSetting("typeodometer", "").equals("preTrip"))
                	linkuuid=uuid;
				// Returns to the host with the launch data and the possibly replaced link uuid;
				// the empty strings fill the callback's remaining parameters.
				click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "", "", "", "","",action);
			}
		});

		view.findViewById(R.id.recorded).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				odoEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);	
				// Doubles single quotes so the text stays one SQL string literal, so 12'3 is
				// stored through '12''3'; empty input stores an empty string.
				String odoval = odoEditText.getText().toString().replace("'", "''");
				
				if(checkTable("IDDLInspection")){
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
				
                if(!getSetting("typeodometer", "").equals("preTrip"))
                	linkuuid=uuid;
                click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, "", "", "", "", "","",action);
		}
		});
		return view;
	}
}
