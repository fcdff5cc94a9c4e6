/*
 * Lists records from a fixed set of local tables that are not yet synced, and hands a tapped
 * record's field values and attachments to the host activity. onCreateView builds the screen,
 * stores "nonsync" as CurrentView and calls getUnSyncheddata. That method queries each table in
 * turn, turns matching rows into string maps in logEntriesList and binds a new adapter to the
 * list. onResume registers FragmentReceiver for "fragmentupdater" broadcasts only while
 * CurrentView is "nonsync", a broadcast received while that still holds reruns getUnSyncheddata,
 * and onPause unregisters it. The back button and row taps call back into the host activity, and
 * the sync button calls SynchronizationComponent.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings, database and date helpers used below (getSetting, setSetting, dbAdapter, select,
 * getvalue, ParseExtendedTypes, convertGMTtoTimeZone) are inherited, not defined in this class.
 */
public class NonSyncFragment extends Common {

	 
	 View view = null;
	 ListView listView;
	 /**
	  * Replaced on every getUnSyncheddata call, and null until the first one, which is why the
	  * receiver checks it before notifying.
	  */
	 nonsyncadapter adapter;
	 /**
	  * Both listeners are set from the host activity in onAttach, so the host must implement both
	  * interfaces for the back button and row taps to work.
	  */
	 LogoutListener click;
	 LogEntryFragment.FieldClickInterface fieldClick;
	 /**
	  * Implemented by the host activity; within this class only logoutScreen is called, from the
	  * back button.
	  */
	 public interface LogoutListener {  
	       public void logoutScreen();
	       public void removeStack();
	 }  
	
	 @Override  
	    public void onAttach(Activity activity) {  
	        super.onAttach(activity);  
	        try {  
	            // The casts run in order, so a host that is not a LogoutListener also leaves
	            // fieldClick unset; the exception is swallowed and both fields stay null.
	            click = (LogoutListener) activity;  
	            fieldClick = (LogEntryFragment.FieldClickInterface) activity;
	        } catch (Exception ignored) {  
	        
	        }  
	    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment returns the view and the container attaches
		// it.
		view  = inflater.inflate(R.layout.entries, container, false);
		Bundle bundle = this.getArguments();
	     if (bundle != null) {
	    // mainLayout keeps its "" default when no arguments are given, which selects the
	    // non-article layout below.
	    mainLayout = bundle.getString("ActivityLayout");

	     }
	 	 	final Button back = (Button)view.findViewById(R.id.backdone);
	 	 	// This is written before onResume runs in the fragment lifecycle, so onResume's check
	 	 	// sees "nonsync" and registers the receiver; FragmentReceiver tests the same value.
	 	 	setSetting("CurrentView","nonsync");
	 		back.setText("Back");
	 		back.setVisibility(View.VISIBLE);
	 		back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					click.logoutScreen();
					
				}
			});
		 	 	
		 	listView = (ListView)view.findViewById(R.id.listview);
			// listView must be assigned first, since getUnSyncheddata binds its adapter to it.
			getUnSyncheddata();
			
			final Button syncbtn = (Button)view.findViewById(R.id.syncbtn);
			 syncbtn.setVisibility(View.VISIBLE);
			 syncbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This only starts synchronization; the list itself is reloaded by
					// FragmentReceiver on a "fragmentupdater" broadcast, not here.
					SynchronizationComponent.getInstance().startSynchronization();
					
				}
			});
	
			 TextView title = (TextView)view.findViewById(R.id.entriestitle);
			 title.setText("Contents In Sync Queue");
			 
			 // The "article" host hides the bottom bar with GONE, so it takes no space, and shows
			 // the footer. The footer's map, sort, date, paging and new buttons become INVISIBLE,
			 // so they keep their space. Any other value, including the "" default, gets the
			 // bottom bar and an invisible footer.
			 if(mainLayout!=null && mainLayout.equals("article")){
			 	LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutBottom);
		 		linearLayout.setVisibility(View.GONE);
		 		RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.enterymapfooter);
		 		relativeLayout.setVisibility(View.VISIBLE);
		 		view.findViewById(R.id.showmap).setVisibility(View.INVISIBLE);
		 		view.findViewById(R.id.sortbtn).setVisibility(View.INVISIBLE);
		 		view.findViewById(R.id.alldates).setVisibility(View.INVISIBLE);
		 		view.findViewById(R.id.previous).setVisibility(View.INVISIBLE);
		 		view.findViewById(R.id.next).setVisibility(View.INVISIBLE);
		 		view.findViewById(R.id.alldates).setVisibility(View.INVISIBLE);
		 		view.findViewById(R.id.newbtn).setVisibility(View.INVISIBLE);
		 	 	
		 	}else{
		 		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutBottom);
		 		linearLayout.setVisibility(View.VISIBLE);
		 		RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.enterymapfooter);
		 		relativeLayout.setVisibility(View.INVISIBLE);
		 	}
		return view;
	}
    /**
     * Host layout name from the "ActivityLayout" argument; "" when the fragment has no arguments.
     */
    String mainLayout="";
    /**
     * Order sets the display order, since rows are appended table by table. "IFTA" is not in the
     * list, so its branch below is never reached.
     */
    String[] tables = {"IDDLInspectionFailure", "IDDLInspection", "DriverLog", "Vehicle", "Activity",
            "History", "Expense", "Contact", "IDDLDriverInformation", "Load", "Settings"};

    /**
     * Holds one map per listed row in display order. The adapter shows it and the row click
     * listener reads it by list position.
     */
    ArrayList<HashMap<String, String>> logEntriesList = new ArrayList<HashMap<String, String>>();
	
    /**
     * For each existing table, selects rows whose synced is not '1' and that the OWNER setting
     * either owns or appears in through MWEditAccess. Each kept row becomes a map of display keys
     * appended to logEntriesList, and a fresh adapter is then bound. Which rows are kept and which
     * keys they carry depends on the table, as the branches below show.
     */
    public void getUnSyncheddata() {
		
		ArrayList<String> uuidList = new ArrayList<String>();
		// A new list rather than clear(), so the previous adapter keeps its own list; the click
		// listener reads this field, so after a reload it sees the newest list.
		logEntriesList = new ArrayList<HashMap<String, String>>();
		
		for (int k = 0; k < tables.length; k++) {
			
			String tableName = tables[k];

            // A table absent from the local database is skipped, so it contributes no rows instead
            // of causing a query error.
            if (!Common.checkTable(tableName))
				continue;
        
        // MWEditAccess is matched as a substring: with OWNER "abc", a value "x,abc,y" matches, and
        // so does any value containing "abc".
        Cursor cursor = dbAdapter.rawQuery("SELECT * FROM "+tableName+" WHERE synced != '1' AND (Owner = ? OR MWEditAccess LIKE ?)" , new String[]{getSetting("OWNER ",""), "%"+getSetting("OWNER ","")+"%"});
         cursor.moveToFirst();

         if (cursor.getCount() > 0) {
          for(int i=0;i<cursor.getCount();i++)
          {

        	  HashMap<String, String> hashMap = new HashMap<String, String>();
        	  // failcount stays 0 except for IDDLInspection rows owned by the current user, so
        	  // every other table's countFail is "0".
        	  int failcount = 0;
        	  
        	  // IDDLInspection rows are listed only when owner equals the OWNER setting; rows
        	  // matched only through MWEditAccess are skipped here and excluded again by the
        	  // generic branch further down.
        	  if(tableName.equals("IDDLInspection")&&cursor.getCount()>0){
        		  
        	        if(getSetting("OWNER ","").equals(cursor.getString(cursor.getColumnIndex("owner")))){
        	        	if (Common.checkTable("IDDLInspectionFailure")) {
        	        	     // failed items of this inspection that belong to its linked vehicle
        	               	 Cursor cursor1 = dbAdapter.rawQuery("SELECT count(source_uuid) FROM link WHERE  destination_uuid in (SELECT uuid from IDDLInspectionFailure  WHERE deleted=0 AND links like ?)" +  " AND source_uuid in (SELECT uuid from Vehicle WHERE uuid in (select destination_uuid from link WHERE source_uuid=? AND name='Vehicle'))", new String[]{"%"+cursor.getString(cursor.getColumnIndex("uuid"))+"%", cursor.getString(cursor.getColumnIndex("uuid"))});
        	               	 cursor1.moveToFirst();
        	                	 // count() returns exactly one row even when nothing matches, so
        	                	 // reading column 0 after moveToFirst gives 0 rather than failing.
        	                	 failcount = cursor1.getInt(0);
        	                cursor1.close();
        	             
        		  }
        	        
        	        int odometer = 0;
			  // Post-trip, Load Check and Daily inspections report one Odometer value; any other
			  // type, or a missing column, leaves odo at "0".
			  if(cursor.getColumnIndex("Type") != -1){
        	               if(cursor.getString(cursor.getColumnIndex("Type")).equals("Post-trip") || cursor.getString(cursor.getColumnIndex("Type")).equals("Load Check") || cursor.getString(cursor.getColumnIndex("Type")).equals("Daily")){
        	            	   if(cursor.getColumnIndex("Odometer") != -1){
        	                          odometer=cursor.getInt(cursor.getColumnIndex("Odometer"));
        	            	   }
        	               }
			  }
        	              int endodm=0;
        	              int midodm=0;
        	              int startodom=0;
        	               // Pre-trip rows read three separate readings instead, each 0 when its
        	               // column is absent, so a Pre-trip row has odo "0" alongside its start,
        	               // midnight and end values.
        	               if(cursor.getString(cursor.getColumnIndex("Type")).equals("Pre-trip")){
        	            	   
        	            	   if(cursor.getColumnIndex("End_odometer") != -1){
        	                      endodm=cursor.getInt(cursor.getColumnIndex("End_odometer"));
          	            	   }
        	                   if(cursor.getColumnIndex("Midnight_odometer") != -1){
          	                   midodm=cursor.getInt(cursor.getColumnIndex("Midnight_odometer"));
        	            	   }
                               if(cursor.getColumnIndex("Start_odometer") != -1){
                            	   startodom=cursor.getInt(cursor.getColumnIndex("Start_odometer"));
                               }
        	               
        	               }
        					if(Common.checkTable("Vehicle") && Common.checkTable("link")){    
        	               		// Descending Name order with LIMIT 1 keeps at most one linked,
        	               		// non-deleted vehicle, so the loop runs once or not at all; with
        	               		// no match the VEHICLE key is left out of the map.
        	               		Cursor cursor2 = dbAdapter.rawQuery("SELECT Name FROM Vehicle WHERE deleted != 1 AND uuid IN (SELECT destination_uuid FROM link WHERE source_uuid = ? AND name = 'Vehicle') order by Name DESC LIMIT 1", new String[]{cursor.getString(cursor.getColumnIndex("uuid"))});
        	               		cursor2.moveToFirst();
        	               		for(int j=0;j<cursor2.getCount();j++){		            			
        	               			hashMap.put("VEHICLE", cursor2.getString(cursor2.getColumnIndex("Name")));
        	               			cursor2.moveToNext();
        	               			}
        	               		cursor2.close();
        	
        					}
        	         // "da" is set only when Date is non-null, whereas "date" always comes from
        	         // modified.
        	         if(cursor.getString(cursor.getColumnIndex("Date"))!= null){
        	              hashMap.put("da",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("Date")),"MM/dd/yy h:mm aa",null));  
        	         }
        	               hashMap.put("typ",cursor.getString(cursor.getColumnIndex("Type")));
        	               hashMap.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
        	               hashMap.put("date",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));	 
        	               hashMap.put("type", tableName);
        	               // For inspections "number" holds the Type text, while other tables put
        	               // column 16 there. "discription" is column 18 of SELECT *, so it
        	               // depends on each table's column order.
        	               hashMap.put("number",cursor.getString(cursor.getColumnIndex("Type")));
        	               hashMap.put("discription", cursor.getString(18));
        				   hashMap.put("countFail",failcount+"");	
        				   hashMap.put("odo",Integer.toString(odometer));
        				   hashMap.put("endodm",Integer.toString(endodm));
        				   hashMap.put("midodm",Integer.toString(midodm));
        				   hashMap.put("startodm",Integer.toString(startodom));
        				   hashMap.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
        	               hashMap.put("activity", tableName);	
        	               logEntriesList.add(hashMap);
        	               uuidList.add(cursor.getString(cursor.getColumnIndex("uuid")));
        	               }    
        		  }else{
        			  if(tableName.equals("Contact")){
        				  hashMap.put("First_Name",cursor.getString(cursor.getColumnIndex("First_Name")) );
        				  hashMap.put("Last_Name",cursor.getString(cursor.getColumnIndex("Last_Name")) );
        				  hashMap.put("company",cursor.getString(cursor.getColumnIndex("Company")) );   
        			  }else if(tableName.equals("History")){
                             
        				hashMap.put("Time",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));	 
        			  }
        		   } 
        	        // A second dispatch on the table name that runs for every row, including the
        	        // IDDLInspection, Contact and History rows already handled above.
        	        if(tableName.equals("Vehicle")){ 
        	        	String shareOrigin="";
        				// A missing Share_Origin column and a null value are both treated as "",
        				// meaning not shared.
        				if(cursor.getColumnIndex("Share_Origin")>-1){
        					shareOrigin=cursor.getString(cursor.getColumnIndex("Share_Origin"));
        					if(shareOrigin==null){
        						shareOrigin="";
        					}

        				}
        					// && binds tighter than ||, so this reads (owner is me and not shared)
        					// or (MWEditAccess contains me and not shared). For example, owner
        					// "x", MWEditAccess "me,y" and a null Share_Origin give a listed row
        					// with sharedImage "1".
        					if(getSetting("OWNER ","").equals(cursor.getString(cursor.getColumnIndex("owner")))&&shareOrigin.equals("")||
        	        		cursor.getString(cursor.getColumnIndex("MWEditAccess")).contains(getSetting("OWNER ","")) && shareOrigin.equals("")) {
        	        	// sharedImage "0" marks a vehicle the user owns; one reached through edit
        	        	// access gets "1" plus the Subscriptionsource setting.
        	        	if(getSetting("OWNER ","").equals(cursor.getString(cursor.getColumnIndex("owner")))){ 
        	        		hashMap.put("sharedImage","0");
        	        	}else{
        	        		hashMap.put("sharedImage","1");
        	        		hashMap.put("subsSource", getSetting("Subscriptionsource", ""));
        	        	}
        		    	hashMap.put("vehicletype",cursor.getString(cursor.getColumnIndex("Type")));
        	            hashMap.put("owner",cursor.getString(cursor.getColumnIndex("owner")) );
            		    hashMap.put("vehiclename", cursor.getString(cursor.getColumnIndex("Name")));
            		    hashMap.put("numplate", cursor.getString(cursor.getColumnIndex("License_Plates")));
        			    hashMap.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
        			    hashMap.put("date",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));	 									
        				hashMap.put("type", tableName);
        				
        				hashMap.put("number",cursor.getString(16));
        	            hashMap.put("discription", cursor.getString(18));
        				hashMap.put("countFail",Integer.toString(failcount));
                        hashMap.put("activity", tableName);
                        hashMap.put("vin", cursor.getString(cursor.getColumnIndex("VIN")));
                        hashMap.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
        				logEntriesList.add(hashMap);
        				uuidList.add(cursor.getString(cursor.getColumnIndex("uuid")));
        	        }
        	        } else if(tableName.equals("Activity")){
        	               hashMap.put("Description", cursor.getString(cursor.getColumnIndex("Description")));
        	               hashMap.put("project", cursor.getString(cursor.getColumnIndex("Project")));
        	               hashMap.put("start", cursor.getString(cursor.getColumnIndex("Start")));
               		       hashMap.put("end", cursor.getString(cursor.getColumnIndex("End")));
        	          }else{
        	        		if(tableName.equals("Load")){
        	        			// Load rows use the same owner-or-edit-access test as Vehicle, but
        	        			// without the Share_Origin condition.
        	        			if(getSetting("OWNER ","").equals(cursor.getString(cursor.getColumnIndex("owner")))||
        			        	                cursor.getString(cursor.getColumnIndex("MWEditAccess")).contains(getSetting("OWNER ",""))){
        			        	        			        	
	        			        	if(getSetting("OWNER ","").equals(cursor.getString(cursor.getColumnIndex("owner")))){ 
	       			        			hashMap.put("sharedImage","0");
	       			        		}else{
	       			        		    hashMap.put("sharedImage","1");
	       			        		    hashMap.put("subsSource", getSetting("Subscriptionsource", ""));
	       			        		}
        			        	    hashMap.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
        			        		hashMap.put("date",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));	 									
        			        		hashMap.put("type", tableName);
        			        		hashMap.put("number",cursor.getString(16));
        			        		hashMap.put("discription", cursor.getString(18));
        			        			hashMap.put("countFail",Integer.toString(failcount));
        			                hashMap.put("activity", tableName); 
        			                hashMap.put("descrip", cursor.getString(cursor.getColumnIndex("Description"))); 
        			                hashMap.put("completed", cursor.getString(cursor.getColumnIndex("Completed"))); 
        			                // Receiver is optional; without that column the key is absent
        			                // rather than mapped to null.
        			                if(cursor.getColumnIndex("Receiver")!=-1)
        			            	   hashMap.put("receiver", cursor.getString(cursor.getColumnIndex("Receiver")));
	                                hashMap.put("owner", cursor.getString(cursor.getColumnIndex("owner")));
        			                hashMap.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
        			                logEntriesList.add(hashMap);
        			                uuidList.add(cursor.getString(cursor.getColumnIndex("uuid")));
        	        			}
        	        	}else{
     
        	        		if(tableName.equals("Expense")){
        	        			hashMap.put("date",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));	 									
        	        			hashMap.put("type", tableName);
        	        			// The expense total comes from Cost when that column exists,
        	        			// otherwise from Total_cost.
        	        			if(cursor.getColumnIndex("Cost")!=-1)
        	        				hashMap.put("totalcost", cursor.getString(cursor.getColumnIndex("Cost")));
        	        			else
        	        				hashMap.put("totalcost", cursor.getString(cursor.getColumnIndex("Total_cost")));
        			            hashMap.put("activity", tableName);
        			            hashMap.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
        			            hashMap.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
         			            logEntriesList.add(hashMap);
        			            uuidList.add(cursor.getString(cursor.getColumnIndex("uuid")));
        			          }else{
        			    		// DriverLog rows carry only date, type, uuid, countFail, activity
        			    		// and deleted, with no number or discription.
        			    		if(tableName.equals("DriverLog")){
        			    		
        			    			hashMap.put("date",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));	 
                                    hashMap.put("type", tableName);
                                    hashMap.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
        			                hashMap.put("countFail",Integer.toString(failcount));
                                    hashMap.put("activity", tableName);   
                                    hashMap.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
        			                logEntriesList.add(hashMap);
        			                uuidList.add(cursor.getString(cursor.getColumnIndex("uuid")));
        			    	       }else{
        			    	     if(tableName.equals("IFTA")){
        			    	    	 String state="";
        			    	    	 String odometer = "";
        			    	    	 getSetting("rulename", "").contains("Canada");
        			    	    	 
        			    	     if(cursor.getColumnIndex("IFTA_Type")!=-1)
        			    	          state=cursor.getString(cursor.getColumnIndex("IFTA_Type"));
									   if(cursor.getColumnIndex("Odometer")!=-1)
										   odometer=cursor.getString(cursor.getColumnIndex("Odometer"));
									   if(cursor.getColumnIndex("Fuel")!=-1)
										   cursor.getFloat(cursor.getColumnIndex("Fuel"));
									   if(state.equals("Border Crossing"))
		                                       state=state + "- "+ cursor.getString(cursor.getColumnIndex("State/Prov"));
        			    	          
        			    			hashMap.put("date",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));	 
                                    hashMap.put("type", tableName);
                                    hashMap.put("countFail",Integer.toString(failcount));
                                    hashMap.put("odo",odometer);
                                    hashMap.put("activity", tableName);
                                    hashMap.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
        			                hashMap.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
                                    logEntriesList.add(hashMap);
                                    uuidList.add(cursor.getString(cursor.getColumnIndex("uuid")));
        			    	    	 
        			    	       }else{
        			    	       
        			    	    	   // IDDLInspection rows also reach this branch; excluding
        			    	    	   // them keeps them from being added a second time, or added
        			    	    	   // when only edit access matched. Contact, History,
        			    	    	   // IDDLInspectionFailure and Settings rows are appended here
        			    	    	   // with the generic keys.
        			    	    	   if (!tableName.equals("Vehicle") && !tableName.equals("IDDLInspection") && !tableName.equals("Load")) {
			    							hashMap.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                                            hashMap.put("date",convertGMTtoTimeZone(cursor.getString(cursor.getColumnIndex("modified")), "MM/dd/yy h:mm aa", null));
        			    						hashMap.put("type", tableName);
                                            hashMap.put("number",cursor.getString(16));
                                            hashMap.put("discription", cursor.getString(18));
        			    						 hashMap.put("countFail",Integer.toString(failcount));
                                            hashMap.put("activity", tableName);
                                            hashMap.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
        			    						logEntriesList.add(hashMap);
        			    						uuidList.add(cursor.getString(cursor.getColumnIndex("uuid")));
        			    					}
        			    	       }
        			    	       }
        			    		}        			    		
        			    	}
        	        	}
          // The cursor advances at the end of every pass whichever branch ran, so a row that adds
          // nothing is still stepped over.
          cursor.moveToNext();
          }
         }
         // Each table's cursor is closed before the next table is queried.
         cursor.close();
         }
		// Each call builds a new adapter over the new list rather than updating the old one.
		adapter = new nonsyncadapter(getActivity(), logEntriesList);
		listView.setAdapter(adapter);
		 
		 // The listener is set again on every reload. It reads logEntriesList at click time, so
		 // index refers to the list the current adapter shows.
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
	                ArrayList<Field> values = new ArrayList<Field>();
	                values.clear();
	
	                ArrayList<Field> attachments_array = new ArrayList<Field>();
	                attachments_array.clear();

                    ArrayList<String> uuidlist = new ArrayList<String>();
                
                    HashMap<String, String> data = logEntriesList.get(index);

                    String uid = data.get("uuid");
	                String vin = data.get("vin");
	                String activity = data.get("activity");

                    String deleted=data.get("deleted");
                    // A tap on a deleted row does nothing; only rows with deleted "0" load fields
                    // and attachments.
                    if (deleted.equals("0")) {

                        // uid is spliced into the SQL text, so escapeLiteral doubles any single
                        // quotes in it first.
                        Cursor fieldsCursor = select("*", "attribute_metadata", "WHERE uuid = '" + escapeLiteral(uid) + "' ORDER BY position ASC");
                        // The table name is the row's "activity" value, which is its source table,
                        // placed in single quotes in the FROM position.
                        Cursor attachmentsCursor = select("attachments", "'" + escapeLiteral(activity) + "'", "WHERE uuid = '" + escapeLiteral(uid) + "'");

                        // Field values are built only if DefaultFields exists; otherwise values
                        // stays empty and only attachments are passed on.
                        if (Common.checkTable("DefaultFields")) {
                            values.clear();

                            for (int x = 0; x < fieldsCursor.getCount(); x++) {

                                // Column 1 of attribute_metadata names the field. It is passed to
                                // getvalue for the row's value and, with underscores turned to
                                // spaces, matched against DefaultFields: Start_odometer looks up
                                // name 'Start odometer'.
                                String value = getvalue(fieldsCursor.getString(1), activity, "WHERE uuid = '" + escapeLiteral(uid) + "'");
                                String layout = "Activities = '" + escapeLiteral(activity) + "'";


                                Cursor specificFieldsCursor = select("*", "DefaultFields", "WHERE " + layout + " AND name = '" + escapeLiteral(fieldsCursor.getString(1).replace("_", " ")) + "'");
                                // When the cursor sits on a matching DefaultFields row, its
                                // columns 4, 6, 8 and 7 supply the type and the three trailing
                                // Field arguments. Otherwise the metadata row's type is used with
                                // "1", "0", "0".
                                if (specificFieldsCursor.isFirst()) {
                                    String nvalue = ParseExtendedTypes(specificFieldsCursor.getString(4), value);
                                    values.add(new Field(fieldsCursor.getString(1), fieldsCursor.getString(3), fieldsCursor.getString(4), nvalue, specificFieldsCursor.getString(6), specificFieldsCursor.getString(8), specificFieldsCursor.getString(7)));
                                } else {
                                    String nvalue = ParseExtendedTypes(fieldsCursor.getString(4), value);
                                    values.add(new Field(fieldsCursor.getString(1), fieldsCursor.getString(3), fieldsCursor.getString(4), nvalue, "1", "0", "0"));
                                }
                                specificFieldsCursor.close();
                                fieldsCursor.moveToNext();
                            }
                        }
                        attachments_array.clear();
                        // attachments holds a JSON object keyed by attachment name, each value an
                        // object with length and content_type. For example,
                        // {"a.jpg":{"length":"2048","content_type":"image/jpeg"}} gives one Field
                        // named a.jpg with filelength 2048. A null or empty column skips parsing.
                        if (attachmentsCursor.getString(0) != null && !attachmentsCursor.getString(0).equals("")) {
                            for (int x = 0; x < attachmentsCursor.getCount(); x++) {
                                try {
                                    JSONObject json = new JSONObject(attachmentsCursor.getString(0));

                                    Iterator<?> keys = json.keys();
                                    Field metadata = new Field();
                                    while (keys.hasNext()) {
                                        metadata = new Field();
                                        String key = (String) keys.next();
                                        metadata.name = key;
                                        String value = json.getString(key);
                                        // getString on a nested object returns its JSON text,
                                        // which is parsed again here to reach length and
                                        // content_type.
                                        JSONObject json2 = new JSONObject(value);
                                        metadata.filelength = Integer.parseInt(json2.getString("length"));
                                        metadata.contentType = json2.getString("content_type");
                                        attachments_array.add(metadata);
                                    }

                                } catch (JSONException e) {
                                    // A malformed string stops reading that row's remaining keys;
                                    // Fields already added are kept.
                                    e.printStackTrace();
                                }
                                attachmentsCursor.moveToNext();
                            }

                        }
                        fieldsCursor.close();
                        attachmentsCursor.close();


                        // uuidlist is passed empty and the trailing string arguments blank.
                        fieldClick.save(activity, uid, values, attachments_array, uuidlist, "", "", "", "", "", "", "", "", "");

                    }
	            }
	        });
		 
	}
	
	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal: O'Brien becomes
	 * O''Brien. A null input is returned as null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void onPause() {
		 super.onPause();
		 // onResume registers only when CurrentView is "nonsync", so unregister only if it did.
		 if (receiverRegistered) {
			 getActivity().unregisterReceiver(frgnonsync);
			 receiverRegistered = false;
		 }

	}
	
	@Override
	public void onResume() {
		 super.onResume();
		 // The comparison ignores case, so any casing of "nonsync" registers the receiver.
		 if(getSetting("CurrentView", "").equalsIgnoreCase("nonsync")){
		 getActivity().registerReceiver(frgnonsync,
			      new IntentFilter("fragmentupdater"));
		 receiverRegistered = true;
		 }
		 
	}
	
	
	public class FragmentReceiver extends BroadcastReceiver
	  {
	    /**
	     * CurrentView is checked again because the receiver stays registered until onPause, so a
	     * broadcast is ignored if another screen has changed the setting meanwhile.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    { 
	    	if(getSetting("CurrentView", "").equalsIgnoreCase("nonsync")){
	    	getUnSyncheddata();
	    	// getUnSyncheddata has already bound a new adapter; the notify and invalidate calls
	    	// make the list redraw.
	    	if(adapter!=null){
	    		adapter.notifyDataSetChanged();
		    	listView.invalidateViews();
	    	}
	   	  }
	    }
	  } 

	/**
	 * A single instance, so the receiver registered in onResume is the same object unregistered in
	 * onPause.
	 */
	FragmentReceiver frgnonsync = new FragmentReceiver();
	boolean receiverRegistered = false;
	
	
}
