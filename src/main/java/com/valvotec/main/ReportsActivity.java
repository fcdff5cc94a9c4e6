/*
 * Reports hub: shows which DDL and DVIR formats are selected, routes taps to the report, format,
 * more and subscription screens, and checks the subscription once per creation.
 * checkSubscriptionStatus reads the driver uuid, fetches subscription details on a worker thread
 * into subRes, then posts a UI step that picks one entry and compares its end date with today.
 * Depending on the result it shows a countdown banner, hides it, or replaces this screen with
 * SubscribeActivity; with no usable response, the end date and source cached in settings by an
 * earlier run decide instead.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.ConnectionUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActivity extends CommonActivity 
{

	/**
	 * Subtitle of the DVIR row, looked up again on every resume.
	 */
	TextView dvirsubtitle;
	int diff=0;
	/**
	 * Last line of the subscription response, written on the worker thread before the UI step that
	 * reads it is posted; stays null if the request fails.
	 */
	String subRes=null;
	/**
	 * Driver uuid from IDDLDriverInformation, or null when that table has no row; sent to the
	 * subscription page and to SubscribeActivity.
	 */
	String uuid;
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
   		setContentView(R.layout.reports);
   		// The tab bar is styled only when the layout contains ReportsTab.
   		if(findViewById(R.id.ReportsTab)!=null){
		setTabBarStyle(findViewById(R.id.ReportsTab));
   		}
		// Called only from onCreate, so the subscription check runs once per instance rather than
		// on each resume.
		checkSubscriptionStatus();
	}



	public void onResume()
	{
		super.onResume();
		dvirsubtitle = (TextView)findViewById(R.id.dvirsubtitle);
		 TextView subtitle = (TextView) findViewById(R.id.subtitle);
	    	if(getAppName().equals("iDDL Canada"))
	    	{
	    		// That app name always forces DDL format 4 before the subtitle is chosen, so it
	    		// shows DDL Canada Enterprise.
	    		setSetting("DDL","4");
	    	}
		// DDL codes: 0 portrait, 2 Australia, 3 Canada, 4 Canada Enterprise, 5 Enterprise, 6
		// Basic; any other value, including 1, falls through to FMCSA Standard.
		if(getSetting("DDL","0").equals("0")){
			subtitle.setText("DDL FMCSA Portrait");
		}
		else if(getSetting("DDL","0").equals("2")){
			subtitle.setText("Australia Work Diary");
		}
		else if(getSetting("DDL","0").equals("3")){
			subtitle.setText("DDL Canada");
		}
		else if(getSetting("DDL","0").equals("4")){
			subtitle.setText("DDL Canada Enterprise");
		}
		else if(getSetting("DDL","0").equals("5")){
			subtitle.setText("DDL Enterprise");
		}
		else if(getSetting("DDL","0").equals("6")){
			subtitle.setText("DDL Basic");
		}else{
			subtitle.setText("DDL FMCSA Standard");
		}
		
		// DVIR code 0 means FMCSA Standard; every other value shows the pre and post format.
		if(getSetting("DVIR","0").equals("0")){
			dvirsubtitle.setText("DVIR FMCSA Standard");
		}else{
			dvirsubtitle.setText("DVIR PRE and POST Standard");
		}
		
	}



	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		exitAppAnimate();
	}
	
	// Stops synchronization when the second running task belongs to this app
	private void exitAppAnimate(){
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE); 
		
		List< ActivityManager.RunningTaskInfo > services = activityManager.getRunningTasks(Integer.MAX_VALUE);
		
		for(int i=0; i< services.size(); i++){
			if(i == 1){
				if(services.get(i).baseActivity.toShortString().indexOf(getPackageName()) >-1){
					SynchronizationComponent.getInstance().forceStopSynchronization();
					Log.i("SERVICE", "Services stopped");
													
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		//we dont want to call super.onBackPressed() in this case
	}


	public void showReport(View v)
	{
		// The tapped view's tag names the report and is passed on as the name extra.
		String selected =v.getTag().toString();
		Intent intent = new Intent(this, ReportsTypeActivity.class);
		intent.putExtra("name", selected);
		startActivity(intent);
	}
	
	public void showFormat(View v)
	{

		Intent intent = new Intent(this, ReportFormatsActivity.class);
		startActivity(intent);
	}

	public void getMore(View v)
	{
				Intent intent = new Intent(this, MainFragmentActivity.class);
				intent.putExtra("more","more");
				// CLEAR_TOP reuses a MainFragmentActivity already in the task and removes the
				// activities above it, including this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	}
	
	//Opens the subscription page in the browser
		public void getSubscribe(View view){
			// Builds the page URL from the configured web service base, with the driver uuid and a
			// fixed app name as query parameters.
			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(ConnectionUtil.getWebServiceBaseUrl(getApplicationContext())+"Subscriptions?uuid="+uuid+"&appName=IDDL"));
			startActivity( browse );
		}
		
		public void checkSubscriptionStatus()
		{
			Cursor cursor = getData("uuid","IDDLDriverInformation","");
			// moveToFirst comes before the count check, so uuid is read only when at least one row
			// exists and is left unchanged otherwise.
			cursor.moveToFirst();
			if(cursor.getCount()>0)
				uuid = cursor.getString(cursor.getColumnIndex("uuid"));
			cursor.close();
			
			Log.d("SOURCE RESPONSE",getSetting("SOURCE",""));
			
			// The request runs off the main thread, because Android refuses network calls made on
			// it.
			Thread response =new Thread()
			{ 
	    		public void run() 
	    		{ 
	    			// Prepares a looper for this worker thread, which Looper.loop at the end then
	    			// runs.
	    			Looper.prepare(); 
	    			try
	    			{
	    				URL url = new URL(ConnectionUtil.getWebServiceBaseUrl(getApplicationContext())+"subscriptionDetails");
	    				Log.d("SUBSCRIPTION",getSetting("SOURCE","")+" "+url);
				    	URLConnection connection = url.openConnection();
				        connection.setUseCaches(true); 
			            // Basic auth over "SOURCE:PASSWORD", Base64 encoded with no line breaks so
			            // the header stays one line.
			            connection.setRequestProperty("Authorization","basic "+Base64.encodeToString((getSetting("SOURCE","")+":"+getSetting("PASSWORD","")).getBytes(),Base64.NO_WRAP));
			            Log.v("BufferedReader", "before buffrer reder");
				        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				       String inputLine;
				       Log.v("BufferedReaderAfter", "After buffrer reder");
				 
				       // Each line overwrites subRes, so only the final line of the body is parsed
				       // later.
				       while ((inputLine = in.readLine()) != null) 
				       {
				    	   Log.v("Connection", inputLine);
				    	   subRes=inputLine; 
				       }
				       in.close();
	    			}
	    			catch(Exception ex)
	    			{
	    				// A failed request only logs; subRes keeps its prior value, and when that
	    				// is null the UI step takes the cached-settings branch.
	    				Log.d("SUBSCRIPTION EXCEPTION",ex.getMessage()+"");
	    			}
			        
	    			// Views, finish and startActivity must be used on the main thread, so result
	    			// handling is posted there after subRes is set.
	    			runOnUiThread(new Runnable()
	    			{
	    				
						
						@Override
						public void run() 
						{
							String  enddate = "";
							String source = "";
							String name = "";
							Date today=new Date();
							Log.d("RESPONSE",subRes+"");
							// An empty JSON array is handled the same as no response.
							if(subRes !=null && !subRes.equals("[]")){
							Log.d("INN","[]");
							try
					    	{
					    		JSONArray jsonarray = new JSONArray(subRes);	   
					    		Iterator at;
					    		String sName="";
					    		int k=0;
					    		// Chooses index k: an entry named iDDL wins, and once one is seen
					    		// name stays iDDL so later Business entries are skipped; otherwise
					    		// the last Business entry is used, else index 0. For example
					    		// [Business, iDDL] gives 1, [iDDL, Business] gives 0 and [Other]
					    		// gives 0.
					    		for(int i=0;i<jsonarray.length();i++)
					    		{
					    			JSONObject jsonobject = jsonarray.getJSONObject(i);	   	 
					    			at =  jsonobject.keys();
					    			while(at.hasNext())
					    			{
					    				String jsonValue = (String) at.next();
					    				 if(jsonValue.equals("name"))
					    				 {
					    					sName = jsonobject.getString(jsonValue);
					    					if(sName.equals("iDDL"))
					    					{
					    						k = i;
					    						name ="iDDL";
					    					}
					    				 }
					    			}
					    			// The first key iterator is used up, so a fresh one is taken
					    			// for the Business scan.
					    			at =  jsonobject.keys();
					    			if(!name.equals("iDDL"))
					    			{
						    			while(at.hasNext())
						    			{
						    				String jsonValue = (String) at.next();
						    				 if(jsonValue.equals("name"))
						    				 {
						    					sName = jsonobject.getString(jsonValue);
						    					if(sName.equals("Business"))
						    					{
						    						k = i;
						    					}
						    				 }
						    			}
					    			}
					    		}
					    		
					    		JSONObject jsonobject = jsonarray.getJSONObject(k);
					    		// Reads end, source and name from the chosen entry; name is
					    		// overwritten, so it may now be Business or another value.
					    		at =  jsonobject.keys();
				    			while(at.hasNext())
				    			{
				    				String jsonValue = (String) at.next();
				    				 if(jsonValue.equals("end"))
				    				 {
				    					enddate = jsonobject.getString(jsonValue);
				    				 }
				    				 if(jsonValue.equals("source"))
				    				 {
				    					source = jsonobject.getString(jsonValue);
				    				 }
				    				 if(jsonValue.equals("name"))
				    				 {
				    					name = jsonobject.getString(jsonValue);
				    				 }
				    			}
				    			Log.d("SUBSENDDATE",enddate);
				    			Log.d("SUBSSource",source);
				    			Log.d("SUBSName",name);
				    	}
			            catch(JSONException e)
			            {
			            	e.printStackTrace();
			            	Log.d("Surce exception",e.getMessage()+"");
			            }
						Log.d("SUBSENDDATE",enddate);
		    			Log.d("SUBSSource",source);
		    			Log.d("SUBSName",name);
		    			
		    			// A missing end key or a JSON error leaves enddate empty, and then nothing
		    			// on screen or in settings changes.
		    			if(!enddate.equals(""))
		    			{
		    				// Today is formatted and parsed back with the pattern used for the end
		    				// date; the quoted Z is literal text, so both are read in the device's
		    				// default time zone rather than as UTC.
		    				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		    				String today1 = sdf1.format(today);
		    				sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		    				Date date1 = null;
		    				try {
								date1 = sdf1.parse(today1);
							} catch (ParseException e) {
								e.printStackTrace();
							}
				            
				            sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				            Date date2=null;
				            try {
								date2 = sdf1.parse(enddate);
							} catch (ParseException e) {
								e.printStackTrace();
							}
				            
				            LinearLayout sub = (LinearLayout)findViewById(R.id.subsbutton);
				            TextView subscbtn = (TextView)findViewById(R.id.subtitlesubscrib);
				            
				            // An Account Verification source whose end is still ahead stores the
				            // end and source and shows the banner with the days left.
				            if(source.equals("Account Verification") && date2.after(date1))
				            {
				            	
				            	
				            	setSetting("Subscriptionend",enddate);
				            	setSetting("Subscriptionsource",source);
				            	
                                sub.setVisibility(0);
                                // Both dates are cut to local midnight before counting, then one
                                // is subtracted: today at 09:00 and an end five calendar days
                                // later at 08:00 give 5 days, shown as 4.
                                subscbtn.setText("Lose access to reports and rule sets in "+(Days.daysBetween(new DateMidnight(date1), new DateMidnight(date2)).getDays() - 1) + " days");
				            	
				            }
				            else if(date2.before(date1))
				            {
				            	
				            	setSetting("Subscriptionend",enddate);
				            	setSetting("Subscriptionsource",source);
				            	finish();
				            	Intent intent = new Intent(getApplicationContext(),SubscribeActivity.class);
						    	intent.putExtra("ActivitySubs","Reports");
						    	intent.putExtra("uuid",uuid);
				    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    			startActivity(intent);
				            }
				            else if(name.equals("iDDL"))
				            {
				            	// A live iDDL subscription from a source other than Account
				            	// Verification hides the banner; 8 is View.GONE, while 0 above is
				            	// View.VISIBLE.
				            	sub.setVisibility(8);
				            }
				            else
				            {
				            	
				            	
				            	// Any other live subscription, such as Business, is stored and
				            	// gets the same countdown banner.
				            	setSetting("Subscriptionend",enddate);
				            	setSetting("Subscriptionsource",source);
				            	
                                sub.setVisibility(0);
                                subscbtn.setText("Lose access to reports and rule sets in "+(Days.daysBetween(new DateMidnight(date1), new DateMidnight(date2)).getDays() - 1) + " days");
				            	
				            }
		    			}
		    			
							}
							else
							{
								// No usable response: the end date and source cached by an earlier
								// successful check decide instead.
								Log.d("ELSE","with in else");
								LinearLayout sub = (LinearLayout)findViewById(R.id.subsbutton);
					              TextView subscbtn = (TextView)findViewById(R.id.subtitlesubscrib);
					              if(!getSetting("Subscriptionend","").equals(""))
					              {
					            	  Date today1 = new Date();
					                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					                    String todayString = sdf1.format(today1);
					                    sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					                    Date date1 = null;
					                    try {
											date1 = sdf1.parse(todayString);
										} catch (ParseException e) {
											e.printStackTrace();
										}
					                    
					                    sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					                    Date date2 = null;
					                    try {
											date2 = sdf1.parse(getSetting("Subscriptionend",""));
										} catch (ParseException e) {
											e.printStackTrace();
										}
					                    
					                   
					                    // A live cached Account Verification end shows the
					                    // countdown but clears the cache, so a later run without a
					                    // response takes the branch with no cached end.
					                    if(getSetting("Subscriptionsource","").equals("Account Verification") && date2.after(date1))
					                    {
					                    	setSetting("Subscriptionend","");
					                    	setSetting("Subscriptionsource","");
					                    	
	                                        sub.setVisibility(0);
		                                    subscbtn.setText("Lose access to reports and rule sets in "+(Days.daysBetween(new DateMidnight(date1), new DateMidnight(date2)).getDays() - 1) + " days");
					                    	
					                    }
					                    else if(date2.before(date1))
					                    {
					                    	
					                    	// Expired cache: the banner is made invisible (4 is
					                    	// View.INVISIBLE), the cache is cleared and the
					                    	// subscribe screen replaces this one.
					                    	sub.setVisibility(4);
					                    	setSetting("Subscriptionend","");
					                    	setSetting("Subscriptionsource","");
					                    	
					                    	setSetting("Subscriptionend","");
						                	setSetting("Subscriptionsource","");
						                	finish();
						                	Intent intent = new Intent(getApplicationContext(),SubscribeActivity.class);
									    	intent.putExtra("ActivitySubs","Reports");
									    	intent.putExtra("uuid",uuid);
							    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    			startActivity(intent);
					                    }
					                    else if(name.equals("iDDL"))
					                    {
					                    	sub.setVisibility(4);
					                    }
					                    
					                   
					              }
					              else
					              {
					            	  if(name.equals("iDDL"))
						              {
					            		  sub.setVisibility(4);
						              }
					            	  else
					            	  {
						            	  // With nothing cached, the cache is cleared again, the
						            	  // banner text is set and the subscribe screen opens in
						            	  // place of this one.
						            	  setSetting("Subscriptionend","");
							                setSetting("Subscriptionsource","");
							                
					                       // Joda reads a null instant as the current time, so
					                       // both ends are today and the count is zero before the
					                       // minus one.
					                       subscbtn.setText("Lose access to reports and rule sets in "+(Days.daysBetween(new DateMidnight((Object) null), new DateMidnight((Object) null)).getDays() - 1) + " days");
						                	
							                	finish();
							                	Intent intent = new Intent(getApplicationContext(),SubscribeActivity.class);
										    	intent.putExtra("ActivitySubs","Reports");
										    	intent.putExtra("uuid",uuid);
								    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								    			startActivity(intent);
					            	  }
					            	  
					              }
							}
							
						}
					});
	    			
	    			// Runs the message queue prepared above on this worker thread; the call
	    			// returns only if that looper is quit.
	    			Looper.loop(); 
	    		} 
	    	}; 
	    	response.start();
		}

		public void backTo(View view) 
		{
			// CLEAR_TOP returns to an existing MainFragmentActivity in the task and removes the
			// activities above it.
			Intent i = new Intent(this,MainFragmentActivity.class);
	    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    	
    	    startActivity(i);
		}
	
}
