/*
 * Shared activity behaviour for the app's screens: SQLite helpers, settings in SharedPreferences,
 * web-service calls, date and unit formatting, tab-bar styling and navigation to
 * MainFragmentActivity. Records are written through createOrModifyTable, which builds tables,
 * columns, link rows, attribute metadata and default-field rows on the fly from a list of Field
 * objects; createTelemetryRecord feeds it a fixed field set built from the black-box singleton.
 * Settings live in the private IDDLPref file and are read back by most methods, so getSetting and
 * setSetting act as state shared across screens and threads. The fields, fieldsmultimedia and uuid
 * members are filled by the Edit Info dialog and sent to MainFragmentActivity, and
 * selfRegisterAccount also reads uuid. The instance database helpers go through the IDDLDbAdapter
 * singleton obtained in onCreate, so they need onCreate to have run first.
 */
package com.valvotec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.main.DriverSignatureActivity;
import com.valvotec.main.GlobalData;
import com.valvotec.main.MainFragmentActivity;
import com.valvotec.main.R;
import com.valvotec.main.SynchronizationComponent;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonActivity extends FragmentActivity 
{
	protected SQLiteDatabase db;
	protected IDDLDbAdapter dbAdapter;
	Fragment f;	
	HttpResponse res = null;
	 /**
	  * Field list rebuilt by the Edit Info dialog and sent as the FIELDS-KEYS extra;
	  * createOrModifyTable takes its own parameter of the same name, which shadows this one inside
	  * that method.
	  */
	 public ArrayList<Field> fields = new ArrayList<Field>();
	 /**
	  * Attachment descriptors (name, length, content type) parsed by the Edit Info dialog and sent
	  * as the FIELDS-KEYS-MULTI extra.
	  */
	 ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	/**
	 * UUID of the driver-information row last read by the Edit Info dialog; selfRegisterAccount
	 * passes whatever value it holds to DriverSignatureActivity, which is null if the dialog never
	 * ran.
	 */
	String uuid;
	ArrayList<String> startTime = new ArrayList<String>();
	ArrayList<String> entryType = new ArrayList<String>();
	/**
	 * Scratch values overwritten for each key while createOrModifyTable walks a links object.
	 */
	String linkName,linkDestination;
	ArrayList<String> linksJson = new ArrayList<String>();
	/**
	 * Sent as VEHICLE-UUID by the Edit Info dialog; nothing in this class adds to it.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	/**
	 * Built in onCreate; selfRegisterAccount calls its subscription checks after storing ELD or
	 * AOBRD end dates.
	 */
	ApplicationUtil appUtil;
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("onStart ", "called");
		// Counter shared through GlobalData: each start of an activity of this class adds one and
		// onStop removes one, so the count stays balanced only while both callbacks run in pairs.
		GlobalData.appvisibility++;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every instance database helper below goes through this singleton; the application
		// context keeps the adapter from holding a reference to this activity.
		dbAdapter = IDDLDbAdapter.getInstance(getApplicationContext());
		appUtil = new ApplicationUtil(getApplicationContext());
	}
	
	/**
	 * Convert inputstream to string
	 * @param The InputStream 
	 * @return String
	 */
	public static String convertStreamToString(InputStream is) 
	{
	    // Reads line by line and re-adds a newline after each, so any non-empty result ends with
	    // one; an IOException mid-read returns what was read so far, and the stream is closed in
	    // every case.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Converts httpresponse to string
	 * @param The HttpResponse 
	 * @return String
	 */
	public String convertHttpResponse(HttpResponse response) 
	{
		// Reads the whole entity body using its declared charset or the library default; on a
		// parse or I/O failure the method logs and returns null, which callers must check.
		HttpEntity entity = response.getEntity();

	    try 
	    {
	       return EntityUtils.toString(entity);	       
	    } 
	    catch (ParseException e) 
	    {
	        e.printStackTrace();
	    } 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * This method is call the webservices in http get
	 * @param username
	 * @param password
	 * @param urlmethod ( webservice method)
	 * @param context ( context of application)
	 * @return the string
	 */
	public String callService(String username, String password,String urlmethod,Context context)
	{
		String line = null;
		try
		  {
			// The base URL comes from ConnectionUtil for this context and urlmethod is appended as
			// is, so it must carry its own path and query text.
			URL baseurl= new URL(ConnectionUtil.getWebServiceBaseUrl(context)+urlmethod);

		     URLConnection conn = baseurl.openConnection();   	     
		     // Connect and read each wait up to 120 seconds, so this call has to run off the main
		     // thread.
		     conn.setConnectTimeout(120000);
		        // set read timeout to 120 seconds  
		     conn.setReadTimeout(120000); 
		     // Basic credentials: user:password Base64-encoded with NO_WRAP so no line break lands
		     // in the header value.
		     conn.setRequestProperty("Authorization", "basic "+Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP));//base64 encoding
		     
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		// Only the first line of the body is returned and any further lines are not read; on any
		// exception the method returns null.
		line = rd.readLine();
		if (line != null) {
		Log.v("Connection",line);
		return line;
		}
		rd.close();
		}
		catch (Exception e)
		{
		Log.d("EXCEPTION", ""+e.getMessage());
		e.printStackTrace();
		}
		return line;
	}
	
	/**
	 * This method is call the website service in http post
	 *   with day,month, year and unique id
	 * @param user
	 * @param password
	 * @param urlpath
	 * @param day
	 * @param month
	 * @param year
	 * @param uniqueid
	 * @param context
	 * @return
	 */
	public String callServiceHttpPost(String user, String password, String urlpath, int day, int month, int year, String uniqueid, Context context) {
		HttpClient httpClient = new DefaultHttpClient();
		// Only the connection timeout is set (10 seconds); socket reads use the client's default.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpPost httppost = new HttpPost(ConnectionUtil.getWebServiceBaseUrl(context) + urlpath);
		
		String jsonString = "";
		try {
			//adding headers
			httppost.setHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
			httppost.setHeader("Content-Type", "application/json");
			
			//creating json for body
			JSONObject jsonObject = new JSONObject();
			
			// Numbers are sent as strings and uniqueid goes under the emailId key; day 5 and month
			// 3 give "day":"5" and "month":"3" in the body.
			jsonObject.put("day", String.valueOf(day));
			
			jsonObject.put("emailId", uniqueid);
			
			jsonObject.put("month", String.valueOf(month));
			
			jsonObject.put("year", String.valueOf(year));
			
			StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
			httppost.setEntity(se);
			
			HttpResponse httpResponse = httpClient.execute(httppost);
			// Only status 200 yields a body; any other status, or a protocol, I/O or JSON error,
			// leaves the empty string, so callers cannot tell a failure from an empty reply.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				jsonString = EntityUtils.toString(httpResponse.getEntity());
				Log.d("response ok", "ok response :/");
			}
			else {
				Log.d("response not ok", "Something went wrong :/");
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	/**
	 * This method is call the website service in http post
	 *   with start, end, email id, user time zone and content classes
	 * @param user
	 * @param password
	 * @param emailId
	 * @param urlpath
	 * @param start
	 * @param end
	 * @param usertimezone
	 * @param ContentClassArr
	 * @param Sign
	 * @param context
	 * @return
	 */
	public String callServiceTotalRecords(String user, String password, String emailId, String urlpath, String start, String end, String usertimezone, JSONArray ContentClassArr,boolean Sign,Context context) {
		HttpClient httpClient = new DefaultHttpClient();
		// Uses a 5-second connection timeout, half that of callServiceHttpPost.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
		
		HttpPost httppost = new HttpPost(ConnectionUtil.getWebServiceBaseUrl(context) + urlpath);
		
		String jsonString = "";
		try {
			//adding headers
			httppost.setHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
			httppost.setHeader("Content-Type", "application/json");
			
			//creating json for body
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("Start", start);
			 
			jsonObject.put("End", end);
			
			jsonObject.put("emailId", emailId);
			
			jsonObject.put("userTimeZone", usertimezone);
			
			// ContentClassArr is nested as a JSON array and Sign as a JSON boolean, unlike the
			// string-valued keys above.
			jsonObject.put("ContentClassArr", ContentClassArr);
			jsonObject.put("Sign", Sign);
			
			StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
			httppost.setEntity(se);
			
			HttpResponse httpResponse = httpClient.execute(httppost);
			// As in callServiceHttpPost, a non-200 status or any caught error returns the empty
			// string.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				jsonString = EntityUtils.toString(httpResponse.getEntity());
				Log.d("response ok", "ok response :/");
			}
			else {
				Log.d("response not ok", "Something went wrong :/");
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	/**
	 * This method is called table have to create or modify in database
	 * @param activityname
	 * @param fields
	 * @param owner
	 * @param src
	 * @param uuidnew
	 * @param action
	 * @param locationname
	 * @param modified
	 * @param rev
	 * @param created
	 * @param longitudevalue
	 * @param latitudevalue
	 * @param synced
	 * @param attachments
	 * @param links
	 * @param deleted
	 * @param editAccess
	 * @param viewAccess
	 * @param GNSSDistance
	 * @param GNSSBearing
	 */
	public synchronized void createOrModifyTable(String activityname, ArrayList<Field> fields, String owner, String src, String uuidnew, String action,String locationname, 
			String modified,String rev,String created,String longitudevalue,String latitudevalue,String synced,String attachments,String links, int deleted,String editAccess, String viewAccess, String GNSSDistance, String GNSSBearing) 
	{
		// An empty or null activity name aborts before any write. Otherwise the method stores
		// links, fills missing coordinates and uuid, ensures the table, rewrites this record's
		// attribute metadata and non-default field rows, then inserts or updates the record, all
		// under this instance's lock.
		if(activityname==null|| activityname.equals(""))
		{
			return;
		}
		
		// Spaces become underscores so the name matches the table created below: Driver Log
		// becomes Driver_Log.
		activityname = activityname.replaceAll(" ", "_");
		 // Links are a JSON object such as {"Vehicle1":"<uuid>"}: digits are stripped from each
		 // key to give the link name (Vehicle) and the value is the destination uuid. For every
		 // activity except Activity the raw JSON is also kept under the setting linkJson plus the
		 // activity name.
		 if (!links.equals("") && !activityname.equals("Activity")) {

			setSetting("linkJson" + activityname, links);

			try {

				JSONObject jsonObject = new JSONObject(links);
				Iterator iterator = jsonObject.keys();

				while (iterator.hasNext()) {
					String currentDynamicKey = (String) iterator.next();
					linkName = currentDynamicKey.replaceAll("[0-9]", "");
					linkDestination = jsonObject.getString(currentDynamicKey);
					// Only the last key processed remains in the Link setting.
					setSetting("Link", currentDynamicKey);


					// A row is written only when the link table exists and both the destination
					// and this record's uuid are non-blank; since uuidnew is generated further
					// down, links on a record arriving without a uuid are skipped.
					if ((checkTable("link")
							&& linkDestination != null
							&& !linkDestination.trim().equals("") && uuidnew != null && !uuidnew
								.trim().equals(""))) {


						try {
							
							// Column order here is (record uuid, destination, name); INSERT OR
							// REPLACE overwrites a row clashing on a unique key, and a constraint
							// failure is ignored.
							String sql1 = "INSERT OR REPLACE INTO link VALUES(" +"'"
									+ escapeLiteral(uuidnew) + "'," + "'" + escapeLiteral(linkDestination.trim())
									+ "'," + "'" + escapeLiteral(linkName.trim()) + "')";

							dbAdapter.execSQL(sql1);

						} catch (SQLiteConstraintException e) {


						}
					}


				}

			} catch (JSONException e) {

			}
		 
		 }
		 else if (!links.equals("") && activityname.equals("Activity")) {

				try {

					// For the Activity table the first two values are swapped, storing
					// (destination, record uuid, name), and no linkJson setting is kept.
					JSONObject jsonObject = new JSONObject(links);
					Iterator iterator = jsonObject.keys();

					while (iterator.hasNext()) {
						String currentDynamicKey = (String) iterator.next();
						linkName = currentDynamicKey.replaceAll("[0-9]", "");
						linkDestination = jsonObject.getString(currentDynamicKey);
						setSetting("Link", currentDynamicKey);


						if ((checkTable("link")
								&& linkDestination != null
								&& !linkDestination.trim().equals("") && uuidnew != null && !uuidnew
									.trim().equals(""))) {


							try {
								
								String sql2 = "INSERT OR REPLACE INTO link VALUES(" +"'"
										+ escapeLiteral(linkDestination.trim()) + "'," + "'"	+ escapeLiteral(uuidnew) + "'" + "," + "'" + escapeLiteral(linkName.trim())
										 + "')";

								dbAdapter.execSQL(sql2);

							} catch (SQLiteConstraintException e) {


							}
						}


					}

				} catch (JSONException e) {

				}
			 
			  
		 }
		 
		// Missing coordinates fall back to the last Longitude and Latitude settings, then to 0, so
		// the Double.parseDouble calls below always get a value; a non-numeric stored setting
		// still makes them throw.
		if ((longitudevalue == null || longitudevalue.equals(""))) {
			if (getSetting("Longitude", "").equals("")) {
				longitudevalue = "0";
			} else {
				longitudevalue = getSetting(
						"Longitude", "");
			}


		}
		if ((latitudevalue == null || latitudevalue.equals(""))) {
			if (getSetting("Latitude", "").equals("")) {
				latitudevalue = "0";
			} else {
				latitudevalue = getSetting("Latitude",
						"");
			}

		}

		
		if(uuidnew==null || uuidnew.equals(""))
		{
		
				// A random UUID is made only when none is supplied; createTelemetryRecord passes
				// its own so it can log the id.
				uuidnew = UUID.randomUUID().toString();
		}

		if(!checkTable(activityname))
		{
			// New activity tables start with the fixed system columns; field columns are added one
			// by one inside the loop with ALTER TABLE, all typed Text.
			String query = "CREATE TABLE if not exists " +bracketName(activityname) + " (uuid TEXT PRIMARY KEY NOT NULL, rev TEXT, created TEXT NOT NULL, modified TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, owner TEXT NOT NULL, source TEXT NOT NULL, latitude NUMERIC NOT NULL DEFAULT 0, longitude NUMERIC NOT NULL DEFAULT 0, locationName TEXT, links TEXT, attachments TEXT, MWViewAccess TEXT, MWEditAccess TEXT, synced Text)";
			
			dbAdapter.execSQL(query);
		}

		Field f = new Field();
		
		// Metadata for this uuid is wiped and rebuilt from the current field list, so fields left
		// out of the list lose their metadata rows.
		deleteTable("attribute_metadata", "WHERE uuid='"+escapeLiteral(uuidnew)+"'");

		// Six decimal places are forced: a latitude of 12.5 prints as 12.500000. These copies are
		// used only inside Location field values; the record's own latitude and longitude columns
		// get the raw strings.
		DecimalFormat format=new DecimalFormat("###.000000");

		String lat=format.format(Double.parseDouble(latitudevalue));
		String longt=format.format(Double.parseDouble(longitudevalue));

		// Every non-default field row for this activity is dropped; the loop re-adds only
		// removable sticky ones.
		dbAdapter.execSQL("DELETE FROM DefaultFields WHERE Activities=" + "'"
				+ escapeLiteral(activityname) + "' AND " + "IsDefault=0");


		String query_columns= "";
		String query_values = "";
		String query_updatevalues = "";
		for(int i=0;i<fields.size();i++)
		{
			
			f = fields.get(i);
			// Names are rewritten in place on the caller's Field objects (First Name becomes
			// First_Name), so the caller's list sees the change.
			f.name = f.name.replace(" ", "_");

			if (f.name == null || f.name.equals("")) {
				continue;
			}

			// Expense records note in settings which field names hold the cost and payment type; a
			// Boolean named Taxes_Paid? is renamed Tax_Paid before it becomes a column.
			if(activityname.equals("Expense"))
			{
				if(f.name.equals("Total_cost"))
				{
					setSetting("Cost", "Total_cost");
				}
				
				if(f.name.equals("Payment_Type"))
				{
					setSetting("Pay_Type", "Payment_Type");
				}

				if(f.extendedtype.equals("Boolean"))
				{
					if(f.name.equals("Taxes_Paid?"))
					{
						f.name="Tax_Paid";
					}
				}
			
			}

			// Column names are quoted as SQL string literals, which SQLite accepts as identifiers
			// in an INSERT column list.
			query_columns += ", '" + escapeLiteral(f.name) +  "' ";

			String filedvalue = null;
			// Plain Location text not already an array is wrapped as [lat,long, "text", distance,
			// bearing]: Depot at 12.5, -98.25 with distance 3.2 and bearing 90 becomes
			// [12.500000,-98.250000, "Depot", 3.2, 90].
			if (f.extendedtype.equals("Location")) {
				if (f.val != null && !f.val.equals("")&& !f.val.contains("[")) {
					if (latitudevalue.equals("") || latitudevalue == null) {

						filedvalue = "[0.0,0.0, \"" + f.val + "\", "+0.0+", "+0.0+"]";
					} else {

						filedvalue = "[" + lat + "," + longt + ", \"" + f.val+"\", "+GNSSDistance+", "+GNSSBearing+"]";
						
					}
				} else {
					filedvalue = f.val;
				}
			}

			else if (f.extendedtype.equals("Weight") || f.extendedtype.equals("Money") || f.extendedtype.equals("Distance") || f.extendedtype.equals("Quantity"))
			{
				// Unit values are stored unit first: "12 Kg" splits on spaces and becomes
				// ["Kg",12]; the last token is taken as the unit, so "12 metric tons" gives
				// ["tons",12]. A single token stays as entered, and ParseExtendedTypes reverses
				// the array form.
				String values[] = f.val.split(" ");

				if(values.length>1)
				{
					filedvalue = "["+"\""+values[values.length-1]+"\"" + "," + values[0]+"]";
				}
				else {
					filedvalue = f.val;
				}
			}

			else {
				filedvalue = f.val;
			}
			
			// Booleans given as 0 or 1 are kept; other text such as true passes through unchanged.
			if(f.extendedtype.equals("Boolean"))
			{
				if(f.val.equals("0"))
				{
					filedvalue="0";
				}
				else if(f.val.equals("1"))
				{
					filedvalue="1";
				}
				
			}
			
			// Time_Zone values get underscores for spaces and are replaced by whatever id
			// Common.getTimeZoneId returns for them.
			if(f.name.equals("Time_Zone")){

				f.val = f.val.replace(" ", "_");
				filedvalue = new Common().getTimeZoneId(f.val);

			}

			if(filedvalue!=null) {
				// Values are single-quote escaped; the UPDATE copy also turns underscores into
				// spaces, and the INSERT path does the same later on the whole values string, so
				// A_B is stored as A B.
				query_values += ", '" + filedvalue.replace("'", "''") + "' ";
				query_updatevalues+=", " + bracketName(f.name) + "=" + "'" + filedvalue.replace("_", " ").replace("'", "''")
						+ "' ";
			}
			else{
				query_values += ", '" + filedvalue  + "' ";
				query_updatevalues+=", " + bracketName(f.name) + "=" + "'" + filedvalue
						+ "' ";
			}

			
			// Only removable fields touch DefaultFields: a default one just has its isSticky flag
			// refreshed, while a non-default sticky one is re-inserted as a removable,
			// non-default, sticky row with an empty value.
			if(f.Removable.equals("1"))
			{
				if(f.isDefault.equals("1"))
				{
					String query1="UPDATE DefaultFields SET " + "isSticky="+f.isSticky+" WHERE " 
							+"Activities='"+escapeLiteral(activityname)
							+ "'" +" AND "+"name = " + "'" + escapeLiteral(f.name)
							+ "'";
					dbAdapter.execSQL(query1);				
				}

				else if(f.isSticky.equals("1"))
				{
					String query1="INSERT INTO DefaultFields"
							+" (Activities, name,type,extendedtype,val,Removable,IsDefault,isSticky)" 
							+" VALUES ('"+escapeLiteral(activityname)+"'"
							+","+"'"+escapeLiteral(f.name)
							+"','"+escapeLiteral(f.type)
							+"','"+escapeLiteral(f.extendedtype.replace("_", " "))
							+"','"+""
							+"',"	+1
							+","+0+","+1+ ")";
					dbAdapter.execSQL(query1);
				}

			}
			try {
				// An explicit position of 0 or more wins; otherwise list order counting from 1 is
				// used, so the third field with position -1 gets 3.
				int position = -1;
				if (f.position > -1)
					position = f.position;
				else
					position = i + 1;
				String query1 = "INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES ("
						+ "'"
						+ escapeLiteral(uuidnew)
						+ "','"
						+ escapeLiteral(f.name)
						+ "', '"
						+ position
						+ "', '"
						+ escapeLiteral(f.type) + "', " + "'" + escapeLiteral(f.extendedtype.replace("_", " ")) + "')";

				dbAdapter.execSQL(query1);

				try {
					
					// Probes for the column by selecting it, with backticks in the name doubled;
					// the query throws if the column is missing, and the catch then adds it as
					// Text unless the name contains a double quote.
					dbAdapter.rawQuery("SELECT `"+f.name.replace("`", "``")+"` FROM "+bracketName(activityname), null).close();
					

				} catch (Exception e) {
					// the column does not exist yet, so it is added
					if (!f.name.contains("\""))
					{
						String query11 = "ALTER TABLE " + bracketName(activityname) + " ADD COLUMN " + bracketName(f.name) + " Text";
						dbAdapter.execSQL(query11);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			
		}
		
		// After the loop, Cost and Pay_Type default to their own names when no Expense field set
		// them, so later readers find a column name.
		if(getSetting("Cost","").equals(""))
		{
			setSetting("Cost", "Cost");
		}
		
		if(getSetting("Pay_Type","").equals(""))
		{
			setSetting("Pay_Type", "Pay_Type");
		}
		
		// The pattern prints a literal Z; the fallback time dt is taken in GMT so the printed text
		// is UTC.
		DateTimeFormatter dateStringFormat = DateTimeFormat
				.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		DateTime dt = new DateTime(DateTimeZone.forID("GMT"));
		String createdDate = "";
		// Supplied timestamps pass through timeZoneConversion; an empty value or a conversion
		// failure falls back to the current GMT time. createdDate is written only by the INSERT
		// branch.
		if(created!=null && !created.equals("")) {

			try {
				createdDate = timeZoneConversion(created);
			}
			catch (Exception e) {
				createdDate = dateStringFormat.print(dt);
			}

		}
		else
		{
			createdDate =dateStringFormat.print(dt);
		}

		String modifiedDate = "";
		if(modified!=null && !modified.equals("")) {
			try {
				modifiedDate = timeZoneConversion(modified);
			}
			catch (Exception e) {
				modifiedDate = dateStringFormat.print(dt);
			}
		}
		else
		{
			modifiedDate =dateStringFormat.print(dt);
		}

		// For driver information the raw values clause is kept in the VALUES setting.
		if(activityname.equals("IDDLDriverInformation")){
			setSetting("VALUES",query_values);
		}
		try {
			// Any action other than exactly new updates by uuid; an UPDATE that matches no row
			// changes nothing and inserts nothing. created, owner, source, rev, coordinates and
			// access columns are left as they were.
			if (!action.equals("new"))
			{

				String updateSql = "UPDATE " + bracketName(activityname) + " SET modified ='" +  escapeLiteral(modifiedDate)
						+ "', synced='"+  escapeLiteral(synced)  + "',locationName='" + escapeLiteral(locationname)+"', attachments='"+escapeLiteral(attachments)+"', links='"+escapeLiteral(links)+"', deleted="+deleted+""+query_updatevalues+"  WHERE " + "uuid=" + "'" + escapeLiteral(uuidnew) + "'";

				dbAdapter.execSQL(updateSql);
			} else {



				// INSERT lists the fixed columns and then the field columns in loop order,
				// matching query_values one to one.
				String insertSql = "INSERT INTO "
						+ bracketName(activityname)
						+ " ('uuid', 'rev', 'created', 'modified', 'owner', 'source', 'latitude', 'longitude', 'locationName', 'synced','attachments','links','deleted',MWEditAccess,MWViewAccess "	
						+ query_columns
						+ ") VALUES ("
						+ "'"
						+ escapeLiteral(uuidnew)
						+ "','"
						+ escapeLiteral(rev)
						+ "','"
						+ escapeLiteral(createdDate)
						+ "','"
						+ escapeLiteral(modifiedDate)
						+ "', "
						+ "'"
						+ escapeLiteral(owner)
						+ "','"
						+ escapeLiteral(src)
						+ "', '"
						+ escapeLiteral(latitudevalue)
						+ "', '"
						+ escapeLiteral(longitudevalue)
						+ "', '"
						+escapeLiteral(locationname)
						+ "', '"
						+escapeLiteral(synced)
						+ "', '"
						+escapeLiteral(attachments)+"','" + escapeLiteral(links) +"',"+ deleted+",'"+escapeLiteral(editAccess)+"','"+escapeLiteral(viewAccess)+"'" + query_values.replace("_", " ") + ")";

				dbAdapter.execSQL(insertSql);
			}


		} catch (Exception e)
		{
			// A failed INSERT or UPDATE is not rethrown; its message is kept in the updateValues
			// setting, which is the only trace of the failure.
			setSetting("updateValues",e.getMessage());			

		}


		// The location pick list is updated even when the record write failed, using the modified
		// time and the coordinates chosen above.
		CommonData commonData=new CommonData(getApplicationContext());
		commonData.updateLocationPickList(modifiedDate, latitudevalue, longitudevalue, locationname);
	}

	/**
	 * Doubles single quotes so the value can stand inside an SQL string literal
	 * @param value
	 * @return
	 */
	private static String escapeLiteral(String value) {
		// Doubles quotes for SQL literals: it's becomes it''s. Null stays null, which then
		// concatenates into SQL as the word null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Encloses an SQL identifier in square brackets
	 * @param name
	 * @return
	 */
	private static String bracketName(String name) {
		// Closing brackets are doubled so the name stays one identifier: a]b becomes [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}
	

	/**
	 * This method is drop the table in database which from parameter name
	 * @param name
	 */
	public void dropTable(String name)
	{
		String sql = null;

		// The name is placed into the DROP statement as given, so it must be a plain identifier;
		// nothing happens when it is absent.
		if (checkTable(name)) 
		{
			sql =  "select name from sqlite_master where name='"+ name+"'"; 
			Cursor cursor = dbAdapter.rawQuery(sql, null);
			if(cursor.getCount()!=0)
			{
				sql = "drop table "+ name;
				dbAdapter.execSQL(sql);
			}
			if (!cursor.isClosed()) 
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * This method is called to truncate the table
	 * @param tname
	 */
	public void truncateTable(String tname) {
		String sql = null;
		if (checkTable(tname)) {
			// Removes every row but keeps the table and its columns; nothing happens if the table
			// is absent.
			sql = "DELETE FROM " + tname+"";
			dbAdapter.execSQL(sql);
		}
	}

	/**
	 * This method is called to delete the all records in table with condition
	 * @param name
	 * @param condition
	 */
	public void deleteTable(String name,String condition)
	{
		String sql = null;
		if (checkTable(name)) 
		{
			// condition is appended as raw SQL, so it must be empty or a full clause such as WHERE
			// uuid='...' with its own quote escaping.
			sql = "DELETE FROM " + name + " "+condition+"";			
			dbAdapter.execSQL(sql);
		}
	}

	
	/**
	 * This method is called to get the cursor value from Database
	 * @param fields
	 * @param tablename
	 * @param condition
	 * @return
	 */
	public Cursor getData(String fields,String tablename,String condition )
	{
		// All three parts are raw SQL text, and the statement is also stored in the Sql setting.
		// The cursor comes back on its first row, or past the end when empty, and the caller must
		// close it.
		String selectSql = "select "+fields+" from "+tablename+" "+condition;		
		setSetting("Sql",selectSql);

		Cursor c = dbAdapter.rawQuery(selectSql, null);
		c.moveToFirst();
		return c;	    
	}

	/**
	 * This method is called to get the cursor value from Database
	 * @param table_Name
	 * @return
	 */
	public Cursor showColumns(String table_Name) {
		String sql = "pragma table_info(" + table_Name + ")";
		Cursor cursor = dbAdapter.rawQuery(sql, null);
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * This method called to check the table exist or not
	 * @param table_name
	 * @return
	 */
	public boolean checkTable(String table_name)
	{	
		// sqlite_master lists tables, indexes, views and triggers, so any object with this name
		// counts as present.
		String sql =  "select name from sqlite_master where name='"+ escapeLiteral(table_name)+"'"; 

		Cursor cursor = dbAdapter.rawQuery(sql, null);

		if(cursor.getCount() != 0)
		{
			if (!cursor.isClosed()) 
			{
				cursor.close();
			}
			return true;
		} 
		else 
		{
			if (!cursor.isClosed()) 
			{
				cursor.close();
			}
			return false;
		}
	}

	/**
	 * This method called to get the value from SQLite with condition
	 * @param fields
	 * @param tablename
	 * @param condition
	 * @return cursor
	 */
	public Cursor select(String fields, String tablename,String condition) {
		// Like getData but without recording the statement in settings; the cursor is on its first
		// row and the caller must close it.
		String sql = "SELECT " + fields + " FROM " + tablename + " "+ condition;
		Cursor cursor = dbAdapter.rawQuery(sql, null);
		cursor.moveToFirst();
		{
			return cursor;
		}
	}
	
	/**
	 * This method is called to log the error message
	 * @param error
	 * @param activity
	 * @param httpresponse
	 * @param ex
	 * @param caller
	 */
	public void logErroMsg(String error,String activity,String httpresponse,String ex,String caller)
	{
		// Each call appends the five values, each followed by ||, with no newline, so successive
		// entries run together on one line.
		File logDir = new File("sdcard/log.txt");
		if (!logDir.exists()) {
			try {
				logDir.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedWriter bufferedWriter;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(logDir, true));
			bufferedWriter.append(error);
			bufferedWriter.append("||");
			bufferedWriter.append(activity);
			bufferedWriter.append("||");
			bufferedWriter.append(httpresponse);
			bufferedWriter.append("||");
			bufferedWriter.append(ex);
			bufferedWriter.append("||");
			bufferedWriter.append(caller);
			bufferedWriter.append("||");
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is called to get the Single value from cursor
	 * @param field
	 * @param tableName
	 * @param condition
	 * @return single string value
	 */
	public String getvalue(String field, String tableName,String condition) {

		String value = "";
		Cursor cursor = null;
		if (checkTable(tableName)) {
			// The field is bracketed and NULL becomes '', so the result is never null; a missing
			// table or no matching row also gives ''. Only the first matching row is read.
			String sql = "SELECT  ifnull([" + field + "],'') FROM " + tableName
					+ " " + condition;
			cursor = dbAdapter.rawQuery(sql, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getString(0).toString();
			}
		}
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return value;
	}
	
	/**
	 * This method is called to get the
	 * max synced time from Database
	 * @param field
	 * @param tableName
	 * @param condition
	 * @return
	 */
	public String getMaxSyncedTime(String field, String tableName,String condition) {

		String value = "";
		if (checkTable(tableName)) {
			// field is inserted verbatim, so it can be an aggregate such as MAX(synced); a NULL
			// result, as MAX gives on an empty table, is returned as ''.
			String sql = "SELECT  " + field + " FROM " + tableName
					+ " " + condition;
			Cursor cursor = dbAdapter.rawQuery(sql, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.isNull(0) ? "" : cursor.getString(0);
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return value;
	}
	
	/**
	 * This method is called to get the sticky attributes of the driver logs
	 * @return cursor
	 */
	public Cursor getSticky() {
		// Joins metadata to DriverLog rows by uuid and groups by name, giving each attribute name
		// used by any driver log once.
		String sql = "SELECT a.attributeName from attribute_metadata a, DriverLog d where a.uuid=d.uuid group by attributeName";
		Cursor c = dbAdapter.rawQuery(sql, null);

		c.moveToFirst();
		return c;
	}
	
	/**
	 * This method is called to look up the layout of the given view
	 * @param view
	 */
	public void showActivity(View view){
		LinearLayout LytActivity = (LinearLayout) view.findViewById(view.getId());
	}
	
	/**
	 * This method is called to set the Setting values in ShredPreferences
	 * @param key
	 * @param value
	 */
	public synchronized void setSetting(String key,String value)
	{
		try{
		@SuppressWarnings("static-access")
		SharedPreferences sp = getSharedPreferences("IDDLPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}catch(Exception e){
		e.printStackTrace();
	}
	}
	/**
	 * This method is called to get the  Setting values in ShredPreferences
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public synchronized String getSetting(String key,String defaultValue)	{
		try{
		@SuppressWarnings("static-access")
	 final SharedPreferences prefs = this.getSharedPreferences("IDDLPref", MODE_PRIVATE);
		// On any exception the result is the empty string, not defaultValue.
		return  prefs.getString(key, defaultValue);
		}catch(Exception e){
		 e.printStackTrace();
		 return "";
		}
	}
	
	/**
	 * This method is called than clear the sharedPreferences with key
	 * @param key
	 */
	public synchronized void removeSetting(String key)
	{	
		try{
		@SuppressWarnings("static-access")
		final SharedPreferences prefs = this.getSharedPreferences("IDDLPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// After removal, getSetting returns its default for this key.
		editor.remove(key);
		editor.commit();
	}catch(Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Opens the more menu
	 * @param view
	 */
	public void getMore(View view)
	{
		// Each navigation method opens MainFragmentActivity with a more extra naming the section;
		// CLEAR_TOP reuses an existing instance in the task and closes the activities above it.
		Intent i = new Intent(CommonActivity.this,MainFragmentActivity.class);
		i.putExtra("more", "more");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
	}
	
	/**
	 * Opens the inspections menu
	 * @param view
	 */
	public void getInspections(View view)
	{
		Intent i = new Intent(CommonActivity.this,MainFragmentActivity.class);
		i.putExtra("more", "inspection");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
	}
	
	/**
	 * Opens the equipment menu
	 * @param view
	 */
	public void getEquipments(View view)
	{
		Intent i = new Intent(CommonActivity.this,MainFragmentActivity.class);
		i.putExtra("more", "vehicle");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
	}
	
	/**
	 * Opens the logs and closes this screen
	 * @param view
	 */
	public void getLogs(View view)
	{
		// Unlike the other navigation methods, this one also finishes the current screen.
		Intent i = new Intent(CommonActivity.this,MainFragmentActivity.class);
		i.putExtra("more", "log");		
		i.setFlags(40);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
		finish();
	}
	
	/**
	 * This method is called to get the List of driver log entries
	 * @return
	 */
	public ArrayList<DriverLogEntries> getEntries(Date date) 
	{
		String sql;
		ArrayList<DriverLogEntries> list = new ArrayList<DriverLogEntries>();

		DriverLogEntries de = new DriverLogEntries();
		
		if(checkTable("DriverLog"))
		{
			DateTimeFormatter dateStringFormat = DateTimeFormat
					.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

			DateTime dt = new DateTime();

			// setting_DriverLog picks the look-back window: 0 is 7 days, 1 is 14 days, 2 one
			// month, 3 three months, 4 six months, 5 one year; anything else, including unset, is
			// six months.
			if(getSetting("setting_DriverLog", "").equals("0"))
			{
				dt = dt.minusDays(7);	
			}

			else if(getSetting("setting_DriverLog", "").equals("1"))
			{
				dt = dt.minusDays(14);	
			}

			else if(getSetting("setting_DriverLog", "").equals("2"))
			{
				dt = dt.minusMonths(1);	
			}

			else if(getSetting("setting_DriverLog", "").equals("3"))
			{
				dt = dt.minusMonths(3);	
			}

			else if(getSetting("setting_DriverLog", "").equals("4"))
			{
				dt = dt.minusMonths(6);	
			}

			else if(getSetting("setting_DriverLog", "").equals("5"))
			{
				dt = dt.minusYears(1);	
			}
			else
			{
				dt = dt.minusMonths(6);	
			}

			String createdDate =dateStringFormat.print(dt);

			Cursor cursor;
			// Rows must be not deleted, have DATE(Start) not before the window text, and a Start
			// beginning with the requested day as a yyyy-MM-dd prefix; results are ordered by
			// Start.
			sql = "SELECT Start, Type_Driver_Log FROM DriverLog WHERE deleted!=1 and DATE(Start) >= '"+createdDate+"' and Start like '"+new SimpleDateFormat("yyyy-MM-dd").format(date)+"%'"+" Order by Start";
		
			cursor = dbAdapter.rawQuery(sql, null);


			cursor.moveToFirst();
			// Each row becomes a fresh DriverLogEntries with the Start text and entry type; a
			// missing DriverLog table gives an empty list.
			for (int j = 0; j < cursor.getCount(); j++) {
				de = new DriverLogEntries();

				de.startDate = cursor.getString(0);
				de.entryType = cursor.getString(1);

				list.add(de);

				cursor.moveToNext();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return list;

	}
	
	/**
	 * This method is called GMT conversion to the localtime
	 * @param args
	 * @param pattern
	 * @return
	 */
	public String convertGMTtoLocal(String args,String pattern){
		
		
		// Input is parsed as GMT and both outputs use the device's default zone: 18:30 GMT on a
		// device at UTC-5 prints as 1:30 PM. Any pattern other than the short one selects the long
		// dd-MMM-yyyy h:mm:ss aa form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yy h:mm aa");
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa");
		
		Date date1 = null;
		try
	    {
	     date1 = sdf.parse(args);
	    }
	    catch (java.text.ParseException e)
	    {
	     e.printStackTrace();
	    }
		if(pattern.equals("dd-MM-yy h:mm aa"))
		{
		    return sdf1.format(date1);
		}else
		{
			return sdf2.format(date1);
		}
	}
	
	/**
	 * This method is called to convert the String to input pattern to 
	 * output pattern AS Date 
	 * @param args
	 * @param inputPattern
	 * @param outputPattern
	 * @return string as Date
	 */
	public String dateFormat(String args,String inputPattern,String outputPattern)
	{
		// Parses with inputPattern and reformats with outputPattern in the default zone and
		// locale: 14:05 read as HH:mm and written as h:mm a gives 2:05 PM in an English locale.
		SimpleDateFormat sdfs = new SimpleDateFormat(inputPattern);
		
		SimpleDateFormat sdfs2 = new SimpleDateFormat(outputPattern);
		
		Date dt = null;
		try 
		{
			dt = sdfs.parse(args);
		} catch (java.text.ParseException e) 
		{
			e.printStackTrace();
		}

		return sdfs2.format(dt);
	}
	
	/**
	 * This method is called to replace the non digits in given String
	 * @param queryString
	 * @return
	 */
	public static String removeNonDigits(final String queryString)
	{
	    // Keeps only characters Character.isDigit accepts, so a1b-2c3 gives 123; digits from other
	    // scripts are kept too. A null input throws.
	    int length = queryString.length();
	    StringBuffer result = new StringBuffer(length);

	    for(int i = 0; i < length; i++)
	    {
	        char c = queryString.charAt(i);
	        if(Character.isDigit(c))
	        {
	            result.append(c);
	        }
	    }
	    return result.toString();
	}
	
	/**
	 * This method is called to convert the given UTC time to the local time
	 * of the configured time zone
	 * @param createdTime
	 * @return
	 */
	public String timeZoneConversion(String createdTime) {
                
                // The trailing Z is literal, so parsing reads the text in the JVM default zone;
                // convertUTCToLocal then adds the configured zone's offset and printing reverses
                // the default-zone step. Net effect: 12:00 becomes 04:00 when the configured zone
                // is eight hours behind UTC.
                DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                
                Common common=new Common();
                
                // The zone comes from the ZoneID setting, spaces made underscores and mapped by
                // Common.getTimeZoneId; an id DateTimeZone does not know makes forID throw, which
                // createOrModifyTable catches to use the current time.
                String defaultTimezone =common.getTimeZoneId(getSetting("ZoneID", "America/Los_Angeles").replace(" ", "_"));

                DateTimeZone tz = DateTimeZone.forID(defaultTimezone);

                DateTime flagDate = dateFormat.parseDateTime(createdTime);

                long newdate = tz.convertUTCToLocal(flagDate.getMillis());

                String date = dateFormat.print(newdate);

              return  date;            
              
	  }
	
	/**
	 * This method is called to show the alert dialog
	 * @param context
	 * @param title
	 * @param message
	 * @param cancel
	 */
	public void showAlertDialog(
			Context context, String title, String message,
			Boolean cancel) {

		// Ok only closes the dialog; Edit Info gathers the driver information record and opens it
		// for editing.
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		builder.setTitle(title)
		.setMessage(message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("Edit Info", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
				
				String fieldName = getSetting("IDDLDriverInformation_fieldName","created");
				String sortby = getSetting("IDDLDriverInformation_sortby", "asc");

				// Reads the first IDDLDriverInformation row, already positioned by getData, and
				// keeps its uuid in the shared uuid field.
				Cursor cur = getData("*","IDDLDriverInformation","");

				{
					int index = cur.getColumnIndex("uuid");
					uuid= cur.getString(index);
				}

				Cursor cursor1 = select("*" , "attribute_metadata","where uuid = '"+ uuid +"'"+" order by position asc");
				fields.clear();

				// With no metadata for this record, a fixed set of driver fields is built, each
				// value read from the column whose name has underscores where the label has
				// spaces.
				if (cursor1.getCount() == 0) 
				{					

					fields.add(new Field("Phone Number", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Phone_Number")), "0"));
					fields.add(new Field("Carrier", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Carrier")), "0"));

					fields.add(new Field("Drivers License", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Drivers_License")), "0"));
					fields.add(new Field("Default Ruleset", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Default_Ruleset")), "0"));
					
					fields.add(new Field("Co-Driver", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Co-Driver")), "0"));

					fields.add(new Field("Main Office Address", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Main_Office_Address")), "0"));
					fields.add(new Field("Driver Address", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Driver_Address")), "1"));

					fields.add(new Field("Carrier ID", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Carrier_ID")), "1"));
					fields.add(new Field("Email", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Email")), "0"));
					fields.add(new Field("DriverID", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("DriverID")), "1"));
					fields.add(new Field("Country", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Country")), "1"));
					fields.add(new Field("Postal Code", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Postal_Code")), "0"));
					fields.add(new Field("Time Zone", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Time_Zone")), "0"));
					fields.add(new Field("Name", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Name")), "0"));
					fields.add(new Field("Home Terminal", "STRING",
							"Text", cur.getString(cur
									.getColumnIndex("Home_Terminal")), "0"));

				} else {

					// Otherwise fields follow metadata order by position: columns 1, 3 and 4 of
					// each row serve as name, type and extended type, the value is fetched from
					// the record by that name, and the loop index is passed as the last argument.
					for (int icolumn = 0; icolumn < cursor1.getCount(); icolumn++) 
					{

						String value = getvalue(cursor1.getString(1),
								"IDDLDriverInformation", "where uuid = '"
										+ uuid + "'");
						fields.add(new Field(cursor1.getString(1),
								cursor1.getString(3),
								cursor1.getString(4), value, ""
										+ icolumn));
						cursor1.moveToNext();
					}

				}
				// The attachments JSON maps each file name to an object with length and
				// content_type; each entry becomes a Field in the multimedia list. The table name
				// is passed wrapped in single quotes.
				Cursor jsoncursor = select("attachments","\'IDDLDriverInformation\'","where uuid = '"+ uuid +"'");
				
				fieldsmultimedia.clear();
				if(jsoncursor.getString(0)!=null)
				{
					for(int j=0;j<jsoncursor.getCount();j++)
					{
						try {
							JSONObject jObj = new JSONObject(jsoncursor.getString(0));		     
	
							Iterator<?> keys = jObj.keys();
							Field f = new Field();
							
							 
	
							while( keys.hasNext() )
							{
								f = new Field();
								String key = (String)keys.next();	        
								f.name = key;
	
								JSONObject innerjObj= new JSONObject(jObj.getString(key));
	
								f.filelength= Integer.parseInt(innerjObj.getString("length"));	        
								f.contentType = innerjObj.getString("content_type");
	
								fieldsmultimedia.add(f);
	
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
	
						jsoncursor.moveToNext();
					}
				}
				
				
				
				
				jsoncursor.close();

				// Opens the edit screen with the fields, attachments, uuid and the
				// IDDLDriverInformation activity name as extras, in edit mode.
				Intent i = new Intent(CommonActivity.this,MainFragmentActivity.class);
				i.putExtra("more", "editInfo");
				i.putParcelableArrayListExtra("FIELDS-KEYS", fields);
				i.putExtra("uuid", uuid);
				i.putExtra("action", "edit");
				i.putExtra("activity", "IDDLDriverInformation");
				i.putStringArrayListExtra("VEHICLE-UUID", VehicleUUID);
				i.putParcelableArrayListExtra("FIELDS-KEYS-MULTI", fieldsmultimedia);
				startActivity(i);	
			}

		});

		builder.create().show();
	}

	/**
	 * This method is called to show the Alert dialog
	 * @param context
	 * @param title
	 * @param message
	 * @param cancel
	 */
	public void showAlertDialogServer(
			Context context, String title, String message,
			Boolean cancel) {

		// Same dialog as showAlertDialog with only the Ok button.
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		builder.setTitle(title)
		.setMessage(message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * This method is called to create a telemetry record
	 * @param blackBoxEvent
	 */
	public void createTelemetryRecord(String blackBoxEvent) {
		Logger blogger = LoggerFactory.getLogger("BB_LOGS");

		// Values come from the shared BlackBoxValues singleton as they stand at call time; nothing
		// here refreshes them.
		BlackBoxValues blackBoxValues = BlackBoxValues.INSTANCE;

		String dataTime = blackBoxValues.blackBoxDate;
		
		DecimalFormat format = new DecimalFormat("#.##");
		
		double hb = blackBoxValues.engineHours;
		double od = blackBoxValues.odometer;
		double vs = blackBoxValues.vehicleSpeed;
		double tfu = blackBoxValues.totalFuelUsed;
		double thb = blackBoxValues.totalEngineHours;
		double votl = blackBoxValues.fuelLevel;
		double teh = blackBoxValues.tripEngineHours;
		boolean isPto = blackBoxValues.isPtoStatus;
		boolean isSeatBelt = blackBoxValues.isSeatBelt;
		String eldManufacture = blackBoxValues.eldManufacture;
		String rulename = getSetting("rulename","");
		

		// An empty device timestamp is replaced by the current GMT time in the same pattern as
		// other records.
		if (dataTime == null || dataTime.equals("")) {
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			Calendar c = Calendar.getInstance();
			simpleDateFormat.setTimeZone(TimeZone
					.getTimeZone("GMT"));
			dataTime = simpleDateFormat.format(c.getTime());
		}
		
		String volumeFormat;
		String distanceFormat;
		
		// A ruleset name containing Canada or Mexico switches to litres and Km/h; otherwise
		// gallons and Mi/h.
		if(rulename.contains("Canada") || rulename.contains("Mexico"))
		{
			volumeFormat = "Units Liter";
			distanceFormat = "Km/h";
		}else
		{
			volumeFormat = "Units Gal";
			distanceFormat = "Mi/h";
		}
		
		// The odometer keeps at most two decimals: 12345.678 gives 12345.68. Speed is rounded to
		// whole units: 54.6 under Canada rules gives 55 Km/h.
		String Odometer = String.valueOf(format.format(od));
		
		String speed;
		if(distanceFormat.equals("Km/h")){
		speed = (int) Math.round(vs)+" "+"Km/h";
		}
		else{
		speed = (int) Math.round(vs)+" "+"Mi/h";
		}
		
		String fuelUpdate;
		
		// Fuel text keeps the raw double, such as 123.4 L; as a Quantity field createOrModifyTable
		// stores it as ["L",123.4].
		if(volumeFormat.equals("Units Liter")){
			fuelUpdate = tfu + " "+"L";
		}
		else{
			fuelUpdate = tfu + " "+"Gal";
		}
			
		ArrayList<Field> fields = new ArrayList<Field>();

		Field fDateTime = new Field();
		fDateTime.name = "Date";
		fDateTime.type = "DATE";
		fDateTime.extendedtype = "Date and time";
		fDateTime.val = dataTime;

		Field fType = new Field();
		fType.name = "Type";
		fType.type = "STRING";
		fType.extendedtype = "Text";
		fType.val = blackBoxEvent;
	
		
		Field fLocation = new Field();
		fLocation.name = "Location";
		fLocation.type = "ARRAY";
		fLocation.extendedtype = "Location";
		// The Location text is wrapped by createOrModifyTable with the stored coordinates, GNSS
		// distance and bearing.
		fLocation.val = getSetting ("Location", "");
		
		Field fVIN = new Field();
		fVIN.name = "Vehicle_VIN";
		fVIN.type = "STRING";
		fVIN.extendedtype = "Text";
		fVIN.val = "";
		
		Field fSpeed = new Field();
		fSpeed.name = "Speed";
		fSpeed.type = "STRING";
		fSpeed.extendedtype = "Text";
		fSpeed.val =speed;

		Field fOdometer = new Field();
		fOdometer.name = "Odometer";
		fOdometer.type = "NUMBER";
		fOdometer.extendedtype = "Number";
		fOdometer.val = Odometer;
		
		Field fTotalEngineHours = new Field();
		fTotalEngineHours.name = "Total_Engine_Hours";
		fTotalEngineHours.type = "NUMBER";
		fTotalEngineHours.extendedtype = "Number";
		fTotalEngineHours.val = Double.toString(thb);
				
		Field fEngineHours = new Field();
		fEngineHours.name = "Engine_Hours";
		fEngineHours.type = "NUMBER";
		fEngineHours.extendedtype = "Number";
		fEngineHours.val = Double.toString(hb);
		
		Field fTripEngineHours = new Field();
		fTripEngineHours.name = "Trip_Engine_Hours";
		fTripEngineHours.type = "NUMBER";
		fTripEngineHours.extendedtype = "Number";
		fTripEngineHours.val = Double.toString(teh);
		
		Field fPTO = new Field();
		fPTO.name = "PTO";
		fPTO.type = "NUMBER";
		fPTO.extendedtype = "Boolean";
		// PTO and Seatbelt carry true or false; createOrModifyTable rewrites Boolean values only
		// when they equal 0 or 1, so this text is stored as it is.
		fPTO.val = Boolean.toString(isPto);
		
		Field fFuelLevel = new Field();
		fFuelLevel.name = "Fuel_Level";
		fFuelLevel.type = "STRING";
		fFuelLevel.extendedtype = "Text";
		fFuelLevel.val = Double.toString(votl);
		
		Field fTotalFuelUsed = new Field();
		fTotalFuelUsed.name = "Total_Fuel_Used";
		fTotalFuelUsed.type = "ARRAY";
		fTotalFuelUsed.extendedtype ="Quantity";
		fTotalFuelUsed.val = fuelUpdate;
		
		Field fSeatbelt = new Field();
		fSeatbelt.name = "Seatbelt";
		fSeatbelt.type = "NUMBER";
		fSeatbelt.extendedtype = "Boolean";
		fSeatbelt.val = Boolean.toString(isSeatBelt);
		
		Field fELDManufacture = new Field();
		fELDManufacture.name = "ELDManufacture";
		fELDManufacture.type = "STRING";
		fELDManufacture.extendedtype = "Text";
		fELDManufacture.val = eldManufacture;
			
		fields.add(fDateTime);
		fields.add(fType);
		fields.add(fLocation);
		fields.add(fVIN);
		fields.add(fSpeed);
		fields.add(fOdometer);
		fields.add(fTotalEngineHours);
		fields.add(fEngineHours);
		fields.add(fTripEngineHours);
		fields.add(fPTO);
		fields.add(fFuelLevel);
		fields.add(fTotalFuelUsed);
		fields.add(fSeatbelt);
		fields.add(fELDManufacture);
		// An ELD ID field is added only while the ELD setting is the string true; every telemetry
		// row also gets Origin set to Auto.
		if(getSetting("ELD" , "false").equals("true")){
			Field eldid = new Field();
			eldid.name = "ELD ID";
			eldid.type = "STRING";
			eldid.extendedtype = "Text";
			eldid.val = getSetting("ELD_ID", "");
			fields.add(eldid);
		}
		{
			Field fOrigin = new Field();
			fOrigin.name = "Origin";
			fOrigin.type = "STRING";
			fOrigin.extendedtype = "Text";
			fOrigin.val = "Auto";
			fields.add(fOrigin);
		}
	
		try {

			String gLatitude = "";
			String gLongtitude = "";
			String gLocation = "";
			String gGNSSDistance ="";
			String gGNSSBearing = "";

			// Coordinates fall back to the last stored Latitude and Longitude or 0.0; distance and
			// bearing come from their stored settings or 0.0.
			if (gLatitude.equals("")) {
				gLatitude = getSetting("Latitude", "0.0");
			}

			if (gLongtitude.equals("")) {
				gLongtitude = getSetting(
						"Longitude", "0.0");
			}

			gLocation = getSetting ("Location", "");
			
			gGNSSDistance = getSetting ("LocationDistance", "0.0");
			
			gGNSSBearing = getSetting ("LocationDirection", "0.0");

			String gUuid = UUID.randomUUID().toString();

			// Always inserted as new under a fresh uuid with synced 0 and empty created and
			// modified values, so createOrModifyTable stamps both with the current GMT time.
			createOrModifyTable("Telemetry", fields,
					getSetting("OWNER ", ""),
					getSetting("SOURCE", ""), gUuid, "new",
					gLocation, "", "", "", gLongtitude,
					gLatitude, "0", "", "", 0,"","",gGNSSDistance,gGNSSBearing);

			blogger.info("     Inserted Telemetry Record : [" + blackBoxEvent + "]" + " Id : " + gUuid + "]");

		} catch (Exception e) {
			blogger.info("     Exception while creating Telemetry Record...." + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Decodes image and scales it to reduce memory consumption
	 * @param f
	 * @return
	 */
	protected Bitmap decodeFile(File f) {
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is allocated.
			o.inJustDecodeBounds = true;

			int REQUIRED_SIZE = 200;

			BitmapFactory.decodeStream(new FileInputStream(f), null, o);
			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZ = REQUIRED_SIZE;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			// Halves both sides while each half stays at least 200: a 1600x1200 image goes
			// 800x600, then 400x300, and stops because 150 is below 200, giving sample size 4.
			// Images under 400 on either side load at full size.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZ
						|| height_tmp / 2 < REQUIRED_SIZ) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			// The second pass decodes from a new stream with that power-of-two sample size; a
			// missing file returns null.
			return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
		}
		return null;
	}
	
	/**
	 * Extendedtypes values while editing 
	 * @param ExtendedType
	 * @param val
	 * @return
	 */
	public String ParseExtendedTypes(String ExtendedType, String val) {

		// Turns stored values back into display text; for Boolean, 0 shows No and anything else
		// Yes.
		if (ExtendedType.equals("Boolean")) {
			if (val.equals("0")) {
				val = "No";
			} else {
				val = "Yes";
			}
		}

		else if (ExtendedType.equals("Weight")) {
			// Weight, Money, Distance and Quantity undo the unit-first array: ["Kg",12] splits on
			// the comma, loses brackets and quotes, and gives 12 Kg. An empty unit falls back to
			// Lbs, USD or Mi; a value without a comma is returned unchanged.
			String[] var = val.split(",");
			if (var.length > 1) {
				var[0] = var[0].replace("[\"", "");
				var[0] = var[0].replace("\"", "");
				var[1] = var[1].replace("]", "");
				if (var[0].equals("")) {
					var[0] = "Lbs";
				}
				val = var[1] + " " + var[0];
			}
		}

		else if (ExtendedType.equals("Money")) {
			String[] var = val.split(",");
			if (var.length > 1) {
				var[0] = var[0].replace("[\"", "");
				var[0] = var[0].replace("\"", "");
				var[1] = var[1].replace("]", "");
				if (var[0].equals("")) {
					var[0] = "USD";
				}
				val = var[1] + " " + var[0];
			}

		}

		else if (ExtendedType.equals("Distance")) {
			String rulename = getSetting("rulename", "");
			String[] var = val.split(",");
			if (var.length > 1) {
				var[0] = var[0].replace("[\"", "");
				var[0] = var[0].replace("\"", "");
				var[1] = var[1].replace("]", "");
				if (var[0].equals("")) {
					var[0] = "Mi";
				}
				// Under Canada or Mexico rules the unit shown is Km, whatever was stored.
				if (rulename.contains("Canada") || rulename.contains("Mexico")) {
					var[0] = "Km";
				}
				val = var[1] + " " + var[0];
			}
		}

		else if (ExtendedType.equals("Location")) {
			if (val.length() > 0) {
				// Drops everything up to the first quote and the last two characters, then any
				// brackets: [1.0,2.0, "Depot"] gives Depot. A value with no quote starts from
				// index 0.
				int position = val.indexOf("\"") + 1;
				val = val.substring(position, val.length() - 2);
				val = val.replace("[", "");
				val = val.replace("]", "");
			}
		}

		else if (ExtendedType.equals("Quantity")) {

			String[] var = val.split(",");
			if (var.length > 1) {
				var[0] = var[0].replace("[\"", "");
				var[0] = var[0].replace("\"", "");
				var[1] = var[1].replace("]", "");
				if (var[0].equals("")) {
					var[0] = "Lbs";
				}
				val = var[1] + " " + var[0];
			}
		}

		return val;
	}
	
	/**
	 * This method is called to convert given long offset to hour and minute format
	 * @param offset
	 * @return
	 */
	@SuppressLint("NewApi")
	public String[] getHourMinFromOffset(long offset)
		{
	    	// Converts milliseconds to whole minutes, then to hours and leftover minutes with
	    	// Java's truncating division, so a negative offset gives negative parts: -12600000 ms
	    	// is -210 minutes, -3 hours and -30 minutes.
	    	long milforsec = offset / 1000;
	    	long minutes = TimeUnit.SECONDS.toMinutes(milforsec);
	    	long hours = minutes/60;
	    	long min = minutes % 60;
	    	long minValue;
	    	
	    	if(min < 0)
	    	{
	    		minValue = -min;
	    	}
	    	else
	    	{
	    		minValue = min;
	    	}
	    	
	    	String hours_to_text;
	    	
	    	// Hours get a sign and two digits: 5 gives +05 hours, 12 gives +12 hours, -3 gives -03
	    	// hours; zero and values of -10 or less use the plain number.
	    	if(hours > 0 && hours < 10)
	    	{
	    		hours_to_text = "+0"+String.valueOf(hours)+" hours";
	    	}
	    	else if(hours >= 10)
	    	{
	    		hours_to_text = "+"+String.valueOf(hours)+" hours";
	    	}
	    	else if(hours < 0 && hours > -10)
	    	{
	    		hours_to_text = "-0"+String.valueOf(hours).substring(1)+" hours";
	    		
	    	}
	    	else
	    	{
	    		hours_to_text = String.valueOf(hours)+" hours";
	    	}
	    	
	    	String minutes_to_text = String.valueOf(minValue);
	    	
	    	if(minValue < 10)
	    	{
	    		minutes_to_text = "0"+min;
	    	}
	    	
	    	String[] offset_value = new String[2];
	    	
	    	// Minutes take the sign of the hours text: the -3:30 example yields -30 minutes and an
	    	// offset of +5:30 yields +30 minutes.
	    	if(hours_to_text.startsWith("+"))
	    	{
	    		minutes_to_text = "+"+minutes_to_text+" minutes";
	    	}
	    	else
	    	{
	    		minutes_to_text = "-"+minutes_to_text+" minutes";
	    	}
	    	
	    	
	    	offset_value[0] = hours_to_text;
	    	offset_value[1] = minutes_to_text;
	    	
	    	return offset_value;
		}
	
	/**
	 * @category fetches the application name
	 * @return application name
	 */
	public String getAppName()
	{
	    // Returns the label from the package manager, or (unknown) if the package lookup fails.
	    PackageManager pm = getApplicationContext().getPackageManager();
	    ApplicationInfo ai;
	    try {
	        ai = pm.getApplicationInfo(this.getApplicationContext().getPackageName(), 0);
	    } catch (final PackageManager.NameNotFoundException e) {
	        ai = null;
	    }
	    final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	    return applicationName;
	}
	
	/**
	 * This function is to set colours of the buttons on the button bar
	 * @param v
	 */
	public void setTabBarStyle(View v)
	{
		  // Highlights the tapped tab's background and, when it is one of the five known tabs,
		  // tints its icon and title with the selected colours.
		  v.setBackgroundColor(getResources().getColor(R.color.TabBarButtonHightlightColor)); //highlights the selected tab
			
		  
		  if(v.getId() == R.id.logmenu)
		  {
			  ImageView	img = (ImageView) findViewById(R.id.logimg);
			  img.getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
		  
			  TextView tv = (TextView) (findViewById(R.id.log_tab_text));
			  tv.setTextColor(getResources().getColor(R.color.SelectedTextColor));
			  
			
		  }
		 
		  
		   else if(v.getId() == R.id.inspectiontab)
		   {
			   ImageView img = (ImageView) findViewById(R.id.inspecimg);
			   img.getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
		   
			   TextView tv = (TextView) (findViewById(R.id.ins_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.SelectedTextColor));
			   
			  
		   }
		   else if(v.getId() == R.id.EquipmentTab)
		   {
			   ImageView img = (ImageView) findViewById(R.id.eqpimg);
			   img.getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
		   
			   TextView tv = (TextView) (findViewById(R.id.eqp_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.SelectedTextColor));
			   
			   
		   }
		   else if(v.getId() == R.id.ReportsTab)
		   {
			   ImageView img = (ImageView) findViewById(R.id.reportimg);
			   img.getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
		   
			   TextView tv = (TextView) (findViewById(R.id.report_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.SelectedTextColor));
			   
			  
		   }
		   else if(v.getId() == R.id.MoreTab)
		   {
			   ImageView img = (ImageView) findViewById(R.id.moreimg);
			   img.getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
		   
			   TextView tv = (TextView) (findViewById(R.id.more_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.SelectedTextColor));
			   
			
		   }
		 
		   
		   // Each of the five tabs that exists in the current layout and was not tapped is reset
		   // to a transparent background, the fixed icon filter and the normal title colour; its
		   // icon and text views must exist whenever the tab does.
		   if(findViewById(R.id.logmenu)!=null){
			   
		   if(v.getId() != R.id.logmenu )
		   { 
			   View buttonbar = findViewById(R.id.logmenu);
			   buttonbar.setBackgroundColor(0);
		   
			   ImageView img = (ImageView) findViewById(R.id.logimg);
			   img.getDrawable().setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
		   
			   TextView tv = (TextView) (findViewById(R.id.log_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			   
			   
		   } 
		   
		   }
		   
		   if(findViewById(R.id.inspectiontab)!=null){
		   
		   if(v.getId() != R.id.inspectiontab )
		   {
			   View buttonbar = findViewById(R.id.inspectiontab);
			   buttonbar.setBackgroundColor(0);
		   
			   ImageView img = (ImageView) findViewById(R.id.inspecimg);
			   img.getDrawable().setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			   
		   
			   TextView tv = (TextView) (findViewById(R.id.ins_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			   
			   
		   } 
		   
		   }
		   if(findViewById(R.id.EquipmentTab)!=null){
			   
		   if(v.getId() != R.id.EquipmentTab)
		   {
			   View buttonbar = findViewById(R.id.EquipmentTab);
			   buttonbar.setBackgroundColor(0);
			   
			   ImageView img = (ImageView) findViewById(R.id.eqpimg);
			   img.getDrawable().setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			   
			  
			   TextView tv = (TextView) (findViewById(R.id.eqp_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			   
			   
		      
		   } 
		   
		   }
		   
		   if(findViewById(R.id.ReportsTab)!=null){
			   
		   if(v.getId() != R.id.ReportsTab)
		   {
			   View buttonbar = findViewById(R.id.ReportsTab);
			   buttonbar.setBackgroundColor(0);
		   
			   ImageView img = (ImageView) findViewById(R.id.reportimg);
			   img.getDrawable().setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			   
			   
			   TextView tv = (TextView) (findViewById(R.id.report_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			   
			   
		   } 
		   
		   }
		   
		   if(findViewById(R.id.MoreTab)!=null){
			   
		   if(v.getId() != R.id.MoreTab)
		   {
			   View buttonbar = findViewById(R.id.MoreTab);
			   buttonbar.setBackgroundColor(0);
		   
			   ImageView img = (ImageView) findViewById(R.id.moreimg);
			   img.getDrawable().setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			   
			  
			   TextView tv = (TextView) (findViewById(R.id.more_tab_text));
			   tv.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			  
			   
		   } 
		   
		 }   
	}
	
	/**
	 * This method is called to update the Settings records in Settings Activitiy 
	 */
	public void updateSettingsRecord()
	{
		
		// Copies numeric preference codes into the Settings rows that are not deleted, mapping
		// each through SettingsValues under a category such as Days, Time, Boolean or AlertTime.
		// Any missing or non-numeric code makes Integer.parseInt throw, and the outer catch then
		// skips the whole update.
		if(checkTable("Settings"))
		{

			try {

				 SettingsValues values = new SettingsValues();
				 
				 String setting_DriverLog=values.getValue(Integer.parseInt(getSetting("setting_DriverLog","")), "Days");
				
				 String setting_IDDLInspection=values.getValue(Integer.parseInt(getSetting("setting_IDDLInspection","")), "Days");
				
				 String setting_History=values.getValue(Integer.parseInt(getSetting("setting_History","")), "Days");
				
				 String setting_Load=values.getValue(Integer.parseInt(getSetting("setting_Load","")), "Days");
				
				 String setting_Vehicle=values.getValue(Integer.parseInt(getSetting("setting_Vehicle","")), "Days");
					 
				 String setting_IFTA=values.getValue(Integer.parseInt(getSetting("setting_IFTA","")), "Days");

				 String setting_Expense=values.getValue(Integer.parseInt(getSetting("setting_Expense","")), "Days");

				 String setting_Activity=values.getValue(Integer.parseInt(getSetting("setting_Activity","")), "Days");

				 String setting_Telemetry=values.getValue(Integer.parseInt(getSetting("setting_Telemetry","")), "Days");
								

				String setting_Sync=values.getValue(Integer.parseInt(getSetting("setting_Sync","")), "Time");

				String setting_MidNight_Odometer_Capture=values.getKey(Integer.parseInt(getSetting("setting_MidNight_Odometer_Capture", "")), "Boolean");

				String setting_Mandatory_Inspection=values.getKey(Integer.parseInt(getSetting("setting_Mandatory_Inspection", "")), "Boolean");

				String setting_PreviousInsValue=values.getKey(Integer.parseInt(getSetting("setting_Populate_New_Inspection", "")), "Boolean");

				String setting_ApplyTDT=values.getKey(Integer.parseInt(getSetting("setting_Apply_TDT_Limit", "")), "Boolean");

				String setting_ShowGauge=values.getKey(Integer.parseInt(getSetting("setting_ShowGauge", "")), "Boolean");

				String setting_DisallowCreateNewEquipment=values.getKey(Integer.parseInt(getSetting("setting_Disallow_Equipment_Add", "")), "Boolean");

				String setting_SaveImages=values.getKey(Integer.parseInt(getSetting("setting_SaveImages", "")), "Boolean");

				String setting_AlertsRecal=values.getValue(Integer.parseInt(getSetting("setting_AlertsRecal", "")), "AlertTime");

				String setting_IsIISPass=values.getKey(Integer.parseInt(getSetting("setting_Require_Inspection_Pass", "")), "Boolean");
				
				String setting_AutoUnAssign=values.getKey(Integer.parseInt(getSetting("setting_Auto_Unassign", "")), "Boolean");
				
				String setting_AutoIFTA=values.getKey(Integer.parseInt(getSetting("setting_AutoIFTA", "")), "Boolean");
				
				String setting_AutoIFTAOdometer=values.getKey(Integer.parseInt(getSetting("setting_AutoIFTA_Odometer_Prompt", "")), "Boolean");
								
				String setting_AutoIFTAFrequency=values.getValue(Integer.parseInt(getSetting("setting_AutoIFTA_Freq", "")), "AutoIFTATime");
				
				String setting_AutoIFTASumCalculateBy=values.getValue(Integer.parseInt(getSetting("setting_AutoIFTA_Sum_CalculateBy", "")), "AutoIFTASumCalculateBy");

				Cursor cursor =null;

				try
				{
					// Adds the DisallowCreateNewEquipment column to Settings tables that lack it;
					// the LIMIT 1 query only serves to read the column list.
					cursor =  dbAdapter.rawQuery("SELECT * FROM Settings LIMIT 1",null);


				if(cursor.getColumnIndex("DisallowCreateNewEquipment")<0)
				{
					dbAdapter.execSQL( "ALTER TABLE Settings ADD COLUMN [DisallowCreateNewEquipment] Text");
				}
				}catch(Exception e){
					e.printStackTrace();
				}
				finally{
					if(cursor!=null){
						if(!cursor.isClosed())
							cursor.close();
					}
				}
				
				StringBuilder query =  new StringBuilder();
				
				// Day, time and frequency values are quoted as text, while the Boolean-category
				// values from getKey go in unquoted, so they must be valid SQL literals.
				query.append("UPDATE Settings SET " + "DriverLogs = " + "'" + setting_DriverLog + "'"
						+  ", " + "Inspection = " + "'" + setting_IDDLInspection + "'"
						+ ", " + "History = " + "'" + setting_History + "'" 
						+ ", " + "Loads = " + "'" + setting_Load + "'"
						+ ", " + "Vehicle = " + "'" + setting_Vehicle + "'"
						+ ", " + "IFTA = " + "'" + setting_IFTA + "'"						
						+ ", " + "Expense = " + "'" + setting_Expense + "'"
						+ ", " + "Activity = " + "'" + setting_Activity + "'" 
						+ ", " + "Telemetry = " + "'" + setting_Telemetry + "'" 
						+ ", " + "SyncFrequency = " + "'" + setting_Sync + "'"
						+ ", " + "ForceCaptureOdometer = " + setting_MidNight_Odometer_Capture
						+ ", " + "RequireAllInsFields = " + setting_Mandatory_Inspection
						+ ", " + "PreviousInsValues = " + setting_PreviousInsValue
						+ ", " + "ApplyTDTLimit = " + setting_ApplyTDT
						+ ", " + "SaveImages = " + setting_SaveImages
						+ ", " + "ExternalAlertFrequency = " + "'"+setting_AlertsRecal+"'"
						+ ", " + "InsPassRequired = " + setting_IsIISPass
						+ ", " + "AutoUnassignVehicle = " + setting_AutoUnAssign
						+ ", " + "AutoIFTAAllowed = " + setting_AutoIFTA
						+ ", " + "IFTAPromptAllowed = " + setting_AutoIFTAOdometer
						+ ", " + "AutoIFTAFrequency = " + "'" + setting_AutoIFTAFrequency + "'"
						+ ", " + "IFTASumCalculatedBy = " + "'" + setting_AutoIFTASumCalculateBy + "'"
						+ ", " + "ShowGauge = " + setting_ShowGauge); 
				
				try {
					
					// If the statement naming the new column fails, it is retried without it; both
					// forms mark the rows unsynced.
					dbAdapter.execSQL(query.toString() + ", " + "DisallowCreateNewEquipment = " +setting_DisallowCreateNewEquipment + ", Synced = 0 WHERE deleted != 1");
					
				} catch (Exception e) {
					e.printStackTrace();
					
					dbAdapter.execSQL(query.toString() + ", " + "Synced = 0 WHERE deleted != 1");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	}

	/**
	 * This method is called to register the pending driver with the server
	 * and to store the subscription details it returns
	 */
	public void selfRegisterAccount() {

		try {
			// Runs on a new thread; Looper.prepare lets code here that needs a Looper work, and
			// Looper.loop at the end keeps the thread processing messages until its looper quits.
			Thread t = new Thread() {

				@Override
				public void run() {
					Looper.prepare(); // For Preparing Message Pool for the child Thread
		            
					try {
						{

							HttpClient httpClient2 = new DefaultHttpClient();
								
							HttpConnectionParams.setConnectionTimeout(httpClient2.getParams(), 20000);
							
							// Posts with no body to autoRegisterPendingDriver, authenticating with
							// the SOURCE and PASSWORD settings; the reply is read as a JSON array
							// of subscription objects with name, start, end and source keys.
							HttpPost httppost = new HttpPost(ConnectionUtil.getWebServiceBaseUrl(getApplicationContext())+"autoRegisterPendingDriver");

							String encodeString =  Base64.encodeToString( (getSetting("SOURCE","")+":"+ getSetting("PASSWORD","")).getBytes(), Base64.NO_WRAP);
							
							httppost.setHeader("Authorization", "basic "+encodeString);//base64 encoding
							HttpResponse result = httpClient2.execute(httppost);
							String resultString = convertHttpResponse(result); /*
															 * Getting response
															 * in string
															 */
							String source="",end="";

							// A null body or an empty array skips all subscription handling, but
							// synchronization still starts below.
							if (resultString != null && !resultString.equals("[]")) {
								Date currentDate = new Date();
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
								Date datat1 = null;
								
								JSONArray myjsonObjects;
								
								try {
									myjsonObjects = new JSONArray(resultString);
									JSONObject myjsonObject = null;
								
									// datat1 is the current time formatted and reparsed with the
									// same pattern, so it is now to the millisecond in the default
									// zone; end dates are parsed the same way.
									String dateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(currentDate);
									try 
									{
										datat1 = df.parse(dateStr);
									} catch (java.text.ParseException e) 
									{
										e.printStackTrace();
									}
									
									int iddlindex=0,elddindex=0;
									String tempSubscriptionName = "";

									JSONObject jsonObject1 = null;
									// One pass over the array: iddlindex marks the iDDL object or,
									// while none has been seen, a Business object; the last IFTA
									// object is kept; the last name containing ELD sets elddindex
									// and Subscriptionname1; a name containing AOBRD is saved in
									// its setting. With no match iddlindex stays 0.
									for (int k = 0; k < myjsonObjects.length(); k++) {
										myjsonObject = myjsonObjects.getJSONObject(k);
										Iterator<?> keys = myjsonObject.keys();

										while (keys.hasNext()) {
											String dynamickeys = (String) keys.next();
											if(dynamickeys.equals("name"))
											{
												if (myjsonObject.getString(dynamickeys).equals("iDDL")) {
													iddlindex = k;
													tempSubscriptionName = "iDDL";
												} 
												if (myjsonObject.getString(dynamickeys).equals("IFTA")) {
													jsonObject1 = myjsonObject;
												}
												if (myjsonObject.getString(dynamickeys).contains("ELD")) {
													setSetting("Subscriptionname1",myjsonObject.getString(dynamickeys));
													elddindex=k;
												}
												if(myjsonObject.getString(dynamickeys).contains("AOBRD"))
												{
													setSetting("AOBRDSubscriptionName",myjsonObject.getString(dynamickeys));
												}

											}

										}

										Iterator<?> keys1 = myjsonObject.keys();

										if (!tempSubscriptionName.equals("iDDL")) {

											while (keys1.hasNext()) {
												String dynamickey = (String) keys1.next();

												if (dynamickey.equals("name")) {
													if (myjsonObject.getString(dynamickey).equals("Business")) {
														iddlindex = k;
													} 
												}
											}
										}

									}

									// An IFTA subscription whose end is already past clears the
									// IFTA settings, a current one stores IFTA and its source, and
									// with no IFTA object both are cleared.
									if (jsonObject1 != null) {

										String End = jsonObject1.getString("end");

										Date datat2 = null;
										try 
										{
											datat2 = df.parse(End);
										} catch (java.text.ParseException e) 
										{
											e.printStackTrace();
										}
										if(datat2.before(datat1))
										{
											setSetting("Subscriptionname","");
											setSetting("IFTASubscriptionSource", "");
										}
										else
										{
											setSetting("Subscriptionname","IFTA");
											setSetting("IFTASubscriptionSource", jsonObject1.getString("source"));								
										}



									}
									else
									{
										setSetting("Subscriptionname","");
										setSetting("IFTASubscriptionSource", "");
									}

									// Stores the ELD start and end, runs the appUtil ELD check
									// after the end is saved, and keeps the source unless it is
									// one of a fixed set of excluded names.
									if (!getSetting("Subscriptionname1","").equals("") && getSetting("Subscriptionname1","").contains("ELD")) {

										JSONObject jsonObject12 = myjsonObjects.getJSONObject(elddindex);
										Iterator<?> keys = jsonObject12.keys();

										while (keys.hasNext()) {
											String dynamickeys = (String) keys.next();
											String value="";
											if(dynamickeys.equals("start"))
											{
												value = jsonObject12.getString(dynamickeys);
												setSetting("ELDstart",value);														
											}
											if(dynamickeys.equals("end"))
											{
												value = jsonObject12.getString(dynamickeys);
												end = value;
												setSetting("ELDend",value);

												appUtil.isELDSubscription();	
											}
											if (dynamickeys.equals("source")) {
												value = jsonObject12.getString(dynamickeys);
												if(!value.equals("Admin Portal"))
												{

													if(!value.startsWith("Comet") && !value.equals("FoleyServices") && !value.equals("EZmobileGPS") && !value.equals("PorterandPorter"))
													{
														setSetting("ELDSubscriptionSource", value);
													}																										
												}
											}

										}
									}

									// Repeats the same steps into the AOBRD settings, running the
									// AOBRD check after the end is saved.
									if (!getSetting("AOBRDSubscriptionName", "").equals("") && getSetting("AOBRDSubscriptionName","").contains("AOBRD")) {

										JSONObject jsonObject12 = myjsonObjects.getJSONObject(elddindex);
										Iterator<?> keys = jsonObject12.keys();

										while (keys.hasNext()) {
											String dynamickeys = (String) keys.next();
											String value="";
											if(dynamickeys.equals("start"))
											{
												value = jsonObject12.getString(dynamickeys);
												setSetting("AOBRDstart",value);														
											}
											if(dynamickeys.equals("end"))
											{
												value = jsonObject12.getString(dynamickeys);
												end = value;
												setSetting("AOBRDend",value);

												appUtil.isAOBRDSubscription();	
											}
											if (dynamickeys.equals("source")) {
												value = jsonObject12.getString(dynamickeys);
												if(!value.equals("Admin Portal"))
												{

													if(!value.startsWith("Comet") && !value.equals("FoleyServices") && !value.equals("EZmobileGPS") && !value.equals("PorterandPorter"))
													{
														setSetting("AOBRDSubscriptionSource", value);
													}																										
												}
											}

										}
									}


									// On the chosen main subscription, source Pending sets status
									// pending and any other source sets OK; its end, when present,
									// replaces any end read above.
									JSONObject jsonObject2 = myjsonObjects.getJSONObject(iddlindex);

									String value="";
									Iterator<?> keys = jsonObject2.keys();

									while (keys.hasNext()) {
										// loop to get key value

										String dynamickeys = (String) keys.next();


										if (dynamickeys.equals("start")) {
											value = jsonObject2.getString(dynamickeys);
										}

										if (dynamickeys.equals("end")) {
											value = jsonObject2.getString(dynamickeys);
											end = value;
										}


										if (dynamickeys.equals("source")) {
											value = jsonObject2.getString(dynamickeys);
											source=value;


											if(value.equals("Pending"))
											{
												setSetting("status", "pending");

											}
											else
											{
												setSetting("status", "OK");
											}
										}
									}

								} catch (JSONException e) 
								{
									e.printStackTrace();
								}

								// With an end date, a source containing Account Verification and
								// an end still in the future save the subscription end and source,
								// open DriverSignatureActivity for the missing signature and
								// finish this screen.
								if (!end.equals("")) {

									Date datet2=null;
									try 
									{
										datet2 = df.parse(end);
									} catch (java.text.ParseException e) 
									{
										e.printStackTrace();
									}




									if(source.contains("Account Verification") && datet2.after(datat1))
									{
										setSetting("Subscriptionend", end);
										setSetting("Subscriptionsource", source);
										
										Intent i = new Intent(getApplicationContext(),DriverSignatureActivity.class);
										i.putExtra("UUID", uuid);
										i.putExtra("MissingSignature", "true");
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
										finish();

									}

								}
							}

							// Synchronization starts after each request that completes, whatever
							// the reply held; an exception earlier in the block skips it.
							SynchronizationComponent.getInstance().startSynchronization();

						}

					} catch (Exception e) {
						e.printStackTrace();

					}

					Looper.loop();
				}
			};
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
