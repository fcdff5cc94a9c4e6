/*
 * Provides a shared Fragment base that wraps the app's SQLite adapter, the "IDDLPref"
 * SharedPreferences store, basic-auth HTTP calls to the web service, and date and time zone
 * conversions. onAttach keeps the host activity, casts it to TabClick and
 * LogEntryFragment.FieldClickInterface, and fills the static dbAdapter that almost every database
 * helper reads, so onAttach or initializeDbAdapter must run before those helpers.
 * createOrModifyTable is the main write path: it stores link rows, creates the per-activity table,
 * rebuilds attribute_metadata, adds missing columns, then inserts or updates the record. Vehicle
 * methods build JSON bodies, send them through the PUT/POST wrappers and read "success" and
 * "message" from the reply.
 */
package com.valvotec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.main.GlobalData;
import com.valvotec.main.LogEntryFragment;
import com.valvotec.main.R;
import com.valvotec.main.SubscriptionFragmentTablet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common extends Fragment implements
		SubscriptionFragmentTablet.SubscriptionListener {

	/**
	 * Field list rebuilt by the "Edit Info" dialog handler and handed to subsclick.save; it is
	 * cleared before each rebuild.
	 */
	ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Attachment descriptors (name, length, content type) parsed from the driver-information
	 * attachments JSON in the same dialog handler.
	 */
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	/**
	 * Vehicle uuid list passed unchanged to subsclick.save from the dialog handler.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	/**
	 * uuid is set by the "Edit Info" handler and read by getIFTARecord; createOrModifyTable has
	 * its own uuid parameter and does not touch this field. linkName and linkDestination keep the
	 * last link pair read in createOrModifyTable.
	 */
	String uuid, linkName, linkDestination;
	/**
	 * Static, so every Common instance and the static checkTable share one adapter; it stays null
	 * until onAttach or initializeDbAdapter assigns it.
	 */
	public static IDDLDbAdapter dbAdapter;
	public static String BCC_EMAILID = "support@vendor.example";
	/**
	 * Host activity seen as a TabClick; set in onAttach.
	 */
	TabClick click;
	/**
	 * Host activity seen as a field-click listener; the "Edit Info" dialog calls save on it.
	 */
	LogEntryFragment.FieldClickInterface subsclick;
	/**
	 * Uptime in milliseconds of the last accepted click, used by isAlreadyOpened; kept per
	 * instance.
	 */
	private long lastClickTime = 0;
	/**
	 * Fallback for the preference helpers when getActivity() returns null, e.g. after the fragment
	 * is detached.
	 */
	Activity activity;

	@Override
	public void onAttach(Activity activity) {
		// The host must implement both TabClick and LogEntryFragment.FieldClickInterface; if
		// either cast fails, the ClassCastException is rethrown with the host's toString in the
		// message.
		super.onAttach(activity);
		try {
			this.activity = activity;
			click = (TabClick) activity;
			subsclick = (LogEntryFragment.FieldClickInterface) activity;
			// The adapter is built from the application context, so the shared static reference
			// does not hold on to this activity.
			dbAdapter = IDDLDbAdapter.getInstance(activity.getApplicationContext());

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TabClick");
		}
	}

	/**
	 * Implemented by the host activity; each method gets the tapped tab view and handles switching
	 * to that section.
	 */
	public interface TabClick {
		public void getLogs(View view);

		public void getIFTA(View view);

		public void getInspections(View view);

		public void getEquipments(View view);

		public void getReports(View view);

		public void getMore(View view);

		public void getEntriesByRule(View view);
	}

	/**
	 * Reads the stream line by line and adds "\n" after every line, so any line ending comes back
	 * as "\n" and non-empty output always ends with one. It uses the platform default charset. On
	 * an IOException it returns what was read so far, and the stream is always closed in finally.
	 */
	public static String convertStreamToString(InputStream is) {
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
	 * Reads the whole entity as a string; returns null if parsing or reading fails.
	 */
	public String convertHttpResponse(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		try {
			return EntityUtils.toString(entity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * PUTs obj as JSON to the service base URL plus the path s. Only status 200 returns the body,
	 * with its lines joined and no separators. Any other status returns a built JSON object with
	 * "success":"false" and a generic message, so callers can parse every non-exception outcome
	 * the same way. If an exception is thrown the result is "" or the body read so far, and a JSON
	 * parse of "" fails in the caller.
	 */
	public String callPutService(String accessUserName, String accessPassword,
			String s, JSONObject obj, Context context) {
		String response = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// Only the connection timeout is set (10 000 ms); no socket read timeout is set, so a
			// stalled response can block the calling thread.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					10000);
			HttpPut httpPut = new HttpPut(
					ConnectionUtil.getWebServiceBaseUrl(context) + s);
			StringEntity entity = new StringEntity(obj.toString());
			entity.setContentType("application/json;charset=UTF-8");
			// Basic auth: "user:password" is Base64-encoded with NO_WRAP so no line break ends up
			// inside the header value; getBytes uses the default charset.
			String authorizationHeader = "basic "
					+ Base64.encodeToString(
							(accessUserName + ":" + accessPassword).getBytes(),
							Base64.NO_WRAP);
			httpPut.setHeader("Authorization", authorizationHeader);
			httpPut.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPut);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			// Any status other than exactly 200 counts as failure, including other 2xx codes.
			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));

				String line;
				while ((line = br.readLine()) != null) {
					response += line;
				}
				br.close();
			} else {
				JSONObject json = new JSONObject();
				json.put("success", "false");
				json.put(
						"message",
						"There was an error completing your request right now. Please try again later.");
				response = json.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Unlike the PUT and POST wrappers, this returns null on a non-200 status or an exception, and
	 * "" only for a 200 with an empty body, so callers must check for null.
	 */
	public String callGetService(String accessUserName, String accessPassword,
			String s, Context context) {
		String response = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					10000);
			HttpGet httpget = new HttpGet(
					ConnectionUtil.getWebServiceBaseUrl(context) + s);
			String authorizationHeader = "basic "
					+ Base64.encodeToString(
							(accessUserName + ":" + accessPassword).getBytes(),
							Base64.NO_WRAP);
			httpget.setHeader("Authorization", authorizationHeader);

			HttpResponse httpResponse = httpClient.execute(httpget);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));

				String line;
				// The result starts as "" only once a 200 arrives, which keeps null as the failure
				// signal.
				response = "";
				while ((line = br.readLine()) != null) {
					response += line;
				}
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Same contract as callPutService but sends a POST: a 200 body is returned with its lines
	 * joined, any other status gives the built "success":"false" JSON, and an exception gives ""
	 * or a partial body.
	 */
	public String callPostService(String accessUserName,
			String accessPassword, String s, JSONObject obj, Context context) {
		String response = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					10000);
			HttpPost httpPost = new HttpPost(
					ConnectionUtil.getWebServiceBaseUrl(context) + s);
			StringEntity entity = new StringEntity(obj.toString());
			entity.setContentType("application/json;charset=UTF-8");
			String authorizationHeader = "basic "
					+ Base64.encodeToString(
							(accessUserName + ":" + accessPassword).getBytes(),
							Base64.NO_WRAP);
			httpPost.setHeader("Authorization", authorizationHeader);

			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));

				String line;
				while ((line = br.readLine()) != null) {
					response += line;
				}
				br.close();
			} else {
				JSONObject json = new JSONObject();
				json.put("success", "false");
				json.put(
						"message",
						"There was an error completing your request right now. Please try again later.");
				response = json.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Overload for a body that is already serialized; obj is sent as-is with a JSON content type
	 * and not checked.
	 */
	public String callPostService(String accessUserName,
			String accessPassword, String s, String obj, Context context) {
		String response = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					10000);
			HttpPost httpPost = new HttpPost(
					ConnectionUtil.getWebServiceBaseUrl(context) + s);
			// StringEntity(String) encodes with its default charset even though the content type
			// header says UTF-8.
			StringEntity entity = new StringEntity(obj);
			entity.setContentType("application/json;charset=UTF-8");
			String authorizationHeader = "basic "
					+ Base64.encodeToString(
							(accessUserName + ":" + accessPassword).getBytes(),
							Base64.NO_WRAP);
			httpPost.setHeader("Authorization", authorizationHeader);

			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));

				String line;
				while ((line = br.readLine()) != null) {
					response += line;
				}
				br.close();
			} else {
				JSONObject json = new JSONObject();
				json.put("success", "false");
				json.put(
						"message",
						"There was an error completing your request right now. Please try again later.");
				response = json.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		// Each started fragment adds one to the shared visibility counter and onStop removes it,
		// so a value above zero means at least one such fragment is on screen.
		GlobalData.appvisibility++;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}

	public void createOrModifyTable(String tableName,
			ArrayList<Field> values, String owner, String source, String uuid,
			String action, String locationName, String modified, String rev,
			String created, String longi, String lati, String synced,
			String attachments, String links, int deleted, String editAccess,
			String viewAccess, String locLongitude, String locLatitude,
			String locAccuracy, String locDirection) {
		// The activity name with spaces turned into underscores becomes the table name, e.g.
		// "Driver Log" becomes table "Driver_Log".
		String displayName = tableName;
		ArrayList<Field> attributeValues = values;
		Field field = new Field();
		String cols = "";
		String updateCols = "";
		String checktChanges = "";
		String createdvalue = "";

		Log.d("created", created);
		displayName = displayName.replaceAll(" ", "_");

		// For every table except Activity, the raw links JSON is also saved under
		// "linkJson"+table, and each link row is stored as (record uuid, destination, name). The
		// Activity branch below stores destination first and uuid second.
		if (!links.equals("")
				&& !displayName.equals("Activity")) {
			try {
				// Link rows are written only when the caller passed a uuid; a uuid is generated
				// later, below, for records that have none.
				setSetting("linkJson" + displayName, links);
				JSONObject linkJson = new JSONObject(links);
				Iterator<?> keys = linkJson.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// Digits are stripped from the key to get the link name, e.g. key "Vehicle2"
					// gives "Vehicle". The "Link" preference is overwritten on each key, so it
					// ends up holding the last key iterated.
					linkName = key.replaceAll("[0-9]", "");
					linkDestination = linkJson.getString(key);
					setSetting("Link", key);

					// A failing insert for one link is swallowed so the remaining links are still
					// processed.
					try {
						if (checkTable("link")
								&& linkDestination != null
								&& !linkDestination.trim().equals("")
								&& uuid != null && !uuid.trim().equals("")) {
							dbAdapter.execSQL("INSERT OR REPLACE INTO link"
									+ " VALUES(" + sqlString(uuid) + ", "
									+ sqlString(linkDestination.trim()) + ", "
									+ sqlString(linkName.trim()) + ")");
						}
					} catch (SQLiteException e) {
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (!links.equals("")
				&& displayName.equals("Activity")) {
			try {
				JSONObject linkJson = new JSONObject(links);
				Iterator<?> keys = linkJson.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					linkName = key.replaceAll("[0-9]", "");
					linkDestination = linkJson.getString(key);
					setSetting("Link", key);
					try {
						if (checkTable("link")
								&& linkDestination != null
								&& !linkDestination.trim().equals("")
								&& uuid != null && !uuid.trim().equals("")) {
							dbAdapter.execSQL("INSERT OR REPLACE INTO link"
									+ " VALUES(" + sqlString(linkDestination.trim())
									+ ", " + sqlString(uuid) + ", "
									+ sqlString(linkName.trim()) + ")");
						}
					} catch (SQLException excep) {
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Missing coordinates fall back to the last position kept in preferences.
		if (lati == null || lati.equals("")) {
			lati = getSetting("Latitude", "");
		}
		if (longi == null || longi.equals("")) {
			longi = getSetting("Longitude", "");
		}

		if (uuid == null || uuid.equals("")) {
			uuid = UUID.randomUUID().toString();
		}

		try {

			// New tables get only the fixed system columns; attribute columns are added one by one
			// with ALTER TABLE in the loop below.
			if (!checkTable(displayName)) {
				dbAdapter
						.execSQL("CREATE TABLE "
								+ sqlIdentifier(displayName)
								+ " (uuid TEXT PRIMARY KEY NOT NULL"
								+ ", rev TEXT, created TEXT NOT NULL, modified TEXT NOT NULL"
								+ ", deleted INTEGER NOT NULL DEFAULT 0"
								+ ", owner TEXT NOT NULL, source TEXT NOT NULL"
								+ ", latitude NUMERIC NOT NULL DEFAULT 0, longitude NUMERIC NOT NULL DEFAULT 0, locationName TEXT, links TEXT, attachments TEXT, MWViewAccess TEXT, MWEditAccess TEXT"
								+ ", synced Text)");

			}

		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		try {
			// Metadata for this record and all non-default DefaultFields rows for the activity are
			// deleted first, and the loop below writes them again, so fields left out of values
			// lose their metadata rows.
			deleteTable("attribute_metadata", "WHERE uuid = " + sqlString(uuid));
			dbAdapter.execSQL("DELETE FROM DefaultFields WHERE Activities = " + sqlString(displayName) + " AND IsDefault = 0");

		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Each field adds one column name to cols and one value to updateCols in the same order,
		// which keeps the INSERT column and value lists lined up.
		for (int selected = 0; selected < attributeValues.size(); selected++) {
			String colName = "";

			try {
				field = attributeValues.get(selected);
				// This changes the caller's Field objects: their names keep the underscores after
				// the call.
				field.name = field.name.replace(" ", "_");
				colName = field.name;
				// A field with an empty name is skipped completely, including its DefaultFields
				// and metadata steps.
				if (colName.equals("")) {
					continue;
				}

				if(displayName.equals("Expense") && field.extendedtype.equals("Boolean") && colName.equals("Taxes_Paid?")){
					field.name = "Tax_Paid";
					colName = field.name;
				}
				
				String equipNumberColumnName = "Equipment Number"; 
				// The replacement column name contains a space, so it only works because
				// sqlIdentifier double-quotes it.
				if(displayName.equals("IFTA") && colName.equals("Equipment")){
					field.name = equipNumberColumnName;
					colName = equipNumberColumnName;
				}
				
				cols += ", " + sqlIdentifier(colName) + " ";

				String fieldvalue = "";
				// A plain location name is wrapped into a JSON-like array
				// [lat,lon,"name",accuracy,direction] with six-decimal coordinates, e.g. lat
				// "12.5" and lon "-3" give [12.500000,-3.000000, "Depot", acc, dir]. A value that
				// already contains "[" is stored verbatim. Without coordinates the array uses 0.0
				// values.
				if (field.extendedtype.equals("Location")) {

					DecimalFormat df = new DecimalFormat("###.000000");
					if (field.val != null && !field.val.contains("[")) {
						if (locLatitude != null && !locLatitude.equals("") && locLongitude != null && !locLongitude.equals("")) {
							String latitude = df.format(Double.parseDouble(locLatitude));
							String longitude = df.format(Double.parseDouble(locLongitude));
							fieldvalue = "[" + latitude + "," + longitude
									+ ", \"" + field.val + "\", "
									+ locAccuracy + ", " + locDirection + "]";
						} else {
							fieldvalue = "[0.0,0.0, \"" + field.val + "\", "
									+ 0.0 + ", " + 0.0 + "]";
						}
					} else {
						fieldvalue = field.val;
					}

				} else if (field.extendedtype.equals("Boolean")) { 

					// Only "Yes"/"No"/"1"/"0" are mapped; any other Boolean text leaves the value
					// as an empty string.
					if (field.val.equals("No") || field.val.equals("0")) {
						fieldvalue = "0";
					} else if (field.val.equals("Yes") || field.val.equals("1")) {
						fieldvalue = "1";
					}

				} else if (field.extendedtype.equals("Weight")) { 
					// "amount unit" text becomes ["unit",amount], taking the first token as the
					// amount and the last as the unit, e.g. "500 Lbs" gives ["Lbs",500]; any
					// middle tokens are dropped and a single token is kept as typed. Money,
					// Distance and Quantity below use the same rule, and ParseExtendedTypes
					// reverses it.
					String[] parsedvalue = field.val.split(" ");
					if (parsedvalue.length > 1) {
						fieldvalue = "[\"" + parsedvalue[parsedvalue.length - 1]
								+ "\"," + parsedvalue[0] + "]";
					} else {
						fieldvalue = field.val;
					}
				} else if (field.extendedtype.equals("Money")) { 
					String[] parsedvalue = field.val.split(" ");
					if (parsedvalue.length > 1) {
						fieldvalue = "[\"" + parsedvalue[parsedvalue.length - 1]
								+ "\"," + parsedvalue[0] + "]";
					} else {
						fieldvalue = field.val;
					}
				} else if (field.extendedtype.equals("Distance")) { 
					String[] parsedvalue = field.val.split(" ");
					if (parsedvalue.length > 1) {
						fieldvalue = "[\"" + parsedvalue[parsedvalue.length - 1]
								+ "\"," + parsedvalue[0] + "]";
					} else {
						fieldvalue = field.val;
					}
				} else if (field.extendedtype.equals("Quantity")) { 
					String[] parsedvalue = field.val.split(" ");
					if (parsedvalue.length > 1) {
						fieldvalue = "[\"" + parsedvalue[parsedvalue.length - 1]
								+ "\"," + parsedvalue[0] + "]";
					} else {
						fieldvalue = field.val;
					}
				} else {
					fieldvalue = field.val;
				}

				// Time zone text is normalized to an ID, e.g. "PST" becomes "America/Los_Angeles"
				// and "MST No DST" becomes "MST_No_DST" before it is looked up.
				if (field.name.equals("Time_Zone")) {
					field.val = field.val.replace(" ", "_");
					fieldvalue = getTimeZoneId(field.val);
				}
				// Single quotes are doubled for SQL. The UPDATE fragment also turns underscores
				// into spaces, and the INSERT path does the same to updateCols later, so a value
				// such as "A_B" is stored as "A B".
				if (fieldvalue != null) {
					updateCols += ", '" + fieldvalue.replace("'", "''") + "' ";
					checktChanges += ", " + sqlIdentifier(colName) + "='"
							+ fieldvalue.replace("_", " ").replace("'", "''")
							+ "' ";
				} else {
					// A null value is written as the quoted text 'null', not as SQL NULL.
					updateCols += ", '" + fieldvalue + "' ";
					checktChanges += ", " + sqlIdentifier(colName) + "='"
							+ fieldvalue + "' ";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Only removable fields are kept in DefaultFields: a default one just gets its
				// sticky flag updated, and a non-default one is added again only when sticky. A
				// non-sticky non-default field stays deleted after the cleanup above.
				if(field.Removable.equals("1")){
					if(field.isDefault.equals("1")){
						dbAdapter.execSQL("UPDATE DefaultFields SET isSticky = "+sqlString(field.isSticky)+" WHERE Activities = "+sqlString(displayName)+" AND name = "+sqlString(field.name));
					}else{
						if(field.isSticky.equals("1")){
							dbAdapter.execSQL("INSERT INTO DefaultFields (Activities, name,type,extendedtype,val,Removable,IsDefault,isSticky) VALUES(" + sqlString(displayName)+"," 
								+ sqlString(field.name) +","+sqlString(field.type)+","+sqlString(field.extendedtype.replace("_", " "))+",'',1,0,1"+ ")");
						}
					}
				}
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				// A field without a position (-1) gets its 1-based loop index, e.g. the third
				// field gets 3.
				int pos = 0;
				if (field.position > -1) {
					pos = field.position;
				} else {
					pos = selected + 1;
				}

				dbAdapter.execSQL("INSERT INTO attribute_metadata"
						+ "(uuid,attributeName ,position ,type ,extendedType)"
						+ " VALUES " + "(" + sqlString(uuid) + "," + sqlString(colName)
						+ ", '" + pos + "', " + sqlString(field.type) + ", "
						+ sqlString(field.extendedtype.replace("_", " ")) + ")");
				// The LIMIT 0 query returns no rows but still exposes the column names, which
				// shows whether the column exists without reading data.
				boolean hasColumn = false;
				try {
					Cursor cursor = dbAdapter.rawQuery("SELECT * FROM "
							+ sqlIdentifier(displayName) + " LIMIT 0", null);
					hasColumn = cursor.getColumnIndex(colName) != -1;
					cursor.close();
				} catch (Exception e) {
				}
				// New attribute columns are always created as Text, whatever the field type.
				if (!hasColumn) {
					dbAdapter.execSQL("ALTER TABLE " + sqlIdentifier(displayName) + " ADD COLUMN "
							+ sqlIdentifier(colName) + " Text");
				}
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		// created defaults to the current GMT time. The current time is also the modified value
		// unless the caller supplies one, and that value goes to the location pick list.
		String curgmt = getCurrentDateGMT();
		if (created.equals("")) {
			createdvalue = curgmt;
		} else {
			createdvalue = created;
		}
		if (!modified.equals("")) {
			curgmt = modified;
		}
		try {

			if (displayName.equals("IDDLDriverInformation")) {
				// The raw value list for the driver-information record is kept in preferences
				// under "VALUES".
				setSetting("VALUES", updateCols);
			}
			// "new" inserts a full row; any other action updates the existing row by uuid. An
			// insert with an existing uuid fails on the primary key, and the error message is kept
			// in preferences under "updateValues".
			if (action.equals("new")) {

				dbAdapter.execSQL("INSERT INTO "
						+ sqlIdentifier(displayName)
						+ " ("
						+ "'uuid', 'rev', 'created', 'modified', 'owner', 'source', 'latitude', 'longitude', 'locationName', 'synced','attachments','links','deleted',MWEditAccess,MWViewAccess "
						+ cols + ")" + " VALUES " + "(" + sqlString(uuid) + ","
						+ sqlString(rev) + "," + sqlString(createdvalue) + "," + sqlString(curgmt)
						+ ", " + sqlString(owner) + "," + sqlString(source) + ", " + sqlString(lati)
						+ ", " + sqlString(longi) + ", " + sqlString(locationName) + ", "
						+ sqlString(synced) + ", " + sqlString(attachments) + "," + sqlString(links)
						+ "," + deleted + "," + sqlString(editAccess) + "," + sqlString(viewAccess)
						+ updateCols.replace("_", " ") + ")");
			} else {
				// The update leaves owner, source, created, rev, coordinates and access lists as
				// they are; only the listed system columns and the attribute columns are
				// rewritten.
				dbAdapter.execSQL("UPDATE "+ sqlIdentifier(displayName) +" SET modified = "+sqlString(curgmt)+", synced = "+sqlString(synced)+", locationName = "+sqlString(locationName)+", attachments = "+sqlString(attachments)+", links = "+sqlString(links)+", deleted = "+deleted+""+checktChanges+"  WHERE uuid = "+sqlString(uuid));
			}
		} catch (Exception e) {
			setSetting("updateValues", e.getMessage());
		}

		// Runs even when the insert or update failed, because that exception was caught above.
		new CommonData(getActivity())
				.updateLocationPickList(curgmt, lati, longi, locationName);
		
	}

	/**
	 * Drops the table only when sqlite_master still lists the name; the cursor is always closed.
	 */
	public void dropTable(String name) {
		if (checkTable(name)) {
			Cursor c = dbAdapter.rawQuery(
					"SELECT name FROM sqlite_master WHERE name = ?",
					new String[] { name });
			if (c.getCount() != 0) {
				dbAdapter.execSQL("DROP TABLE " + sqlIdentifier(name));
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
	}

	public void truncateTable(String name) {
		if (checkTable(name)) {
			// The name is inserted unquoted, so it must be a plain identifier.
			dbAdapter.execSQL("DELETE FROM " + name);
		}
	}

	public void deleteTable(String name, String condition) {
		if (checkTable(name)) {
			// condition is raw SQL appended after the table name, so it must include its own
			// WHERE; an empty condition deletes every row.
			dbAdapter.execSQL("DELETE FROM " + name + " " + condition);
		}
	}

	public Cursor getData(String fields, String TableName, String condition) {
		// The column name MCTD# has a '#' that SQLite does not allow in bare identifiers, so it is
		// double-quoted before the query runs.
		condition = condition.replace("MCTD#", "\"MCTD#\"");
		Cursor cursor = dbAdapter.rawQuery("SELECT " + fields + " FROM "
				+ TableName + " " + condition, null);
		// The cursor comes back on its first row and the caller must close it; on an empty result,
		// reading from it throws.
		cursor.moveToFirst();

		return cursor;
	}

	public Cursor showColumns(String TableName) {
		Cursor columns = dbAdapter.rawQuery("pragma table_info(" + TableName
				+ ")", null);
		columns.moveToFirst();
		return columns;
	}

	/**
	 * Matches any sqlite_master entry with this name, so an index or view with that name also
	 * counts. Any error, including a dbAdapter that is still null, gives false.
	 */
	public static boolean checkTable(String tablename) {
		boolean istable = false;
		try {
			Cursor cursor = dbAdapter.rawQuery(
					"SELECT name FROM sqlite_master WHERE name = ?",
					new String[] { tablename });
			if (cursor.getCount() != 0) {
				istable = true;
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} else {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return istable;
	}

	/**
	 * Wraps a value as a SQL string literal by doubling single quotes, e.g. O'Brien becomes
	 * 'O''Brien'; null becomes the text 'null'.
	 */
	private static String sqlString(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Double-quotes an identifier and doubles inner double quotes, e.g. a"b becomes "a""b", so
	 * names with spaces or symbols can be used as table and column names.
	 */
	private static String sqlIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Same as getData but returns null instead of throwing when the query fails; the cursor sits
	 * on its first row and the caller closes it.
	 */
	public Cursor select(String cols, String tablename, String condition) {
		try {
			Cursor cursor = dbAdapter.rawQuery("SELECT " + cols + " FROM "
					+ tablename + " " + condition, null);
			cursor.moveToFirst();
			return cursor;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Appends one "||"-separated record to a file at the relative path sdcard/log.txt. No newline
	 * is written, so records follow each other on one line.
	 */
	public void logErroMsg(String filename, String ruleID, String data,
			String tablename, String function) {
		File logfile = new File("sdcard/" + "log.txt");
		if (!logfile.exists()) {
			try {
				logfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logfile,
					true));
			buf.append(filename);
			buf.append("||");
			buf.append(ruleID);
			buf.append("||");
			buf.append(data);
			buf.append("||");
			buf.append(tablename);
			buf.append("||");
			buf.append(function);
			buf.append("||");
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first row's value of one column as text: square brackets quote the column name
	 * and ifnull turns SQL NULL into "". It also returns "" when the table is missing, no row
	 * matches, or the query fails, and the cursor is always closed.
	 */
	public String getvalue(String field, String tablename, String condition) {
		Cursor cursor = null;
		String value = "";

		try {

			String query = "SELECT  ifnull([" + field + "],'') FROM "
					+ tablename + " " + condition;
			if (checkTable(tablename)) {
				

				cursor = dbAdapter.rawQuery(query, null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					value = cursor.getString(0).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {

				cursor.close();
			}
		}
		return value;
	}

	/**
	 * field is placed into the query verbatim, so an expression can be passed. The result is ""
	 * when the table is missing or has no rows. A NULL first value throws a NullPointerException
	 * that is not caught here.
	 */
	public String getMaxSyncedTime(String field, String tablename,
			String condition) {
		String value = "";

		if (checkTable(tablename)) {
			String query = "SELECT  " + field + " FROM " + tablename + " "
					+ condition;

			Cursor cursor = dbAdapter.rawQuery(query, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getString(0).toString();
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return value;
	}

	/**
	 * Returns each attribute name used by at least one DriverLog record, once, with the cursor on
	 * its first row.
	 */
	public Cursor getSticky() {
		Cursor cursor = dbAdapter
				.rawQuery(
						"SELECT a.attributeName FROM attribute_metadata a, DriverLog d WHERE a.uuid = d.uuid GROUP BY attributeName",
						null);
		cursor.moveToFirst();

		return cursor;
	}
	


	public void showActivity(View view) {
		LinearLayout linear = (LinearLayout) view.findViewById(view.getId());

	}

	/**
	 * commit() writes synchronously. getActivity() is preferred and the attached activity is the
	 * fallback; if both are null, the exception is swallowed and nothing is saved.
	 */
	public synchronized void setSetting(String header, String Key) {
		try {
			SharedPreferences preferences = null;
			if (getActivity() != null) {
				preferences = getActivity().getSharedPreferences(
						"IDDLPref", 0);
			} else {
				preferences = activity.getSharedPreferences(
						"IDDLPref", 0);
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(header, Key);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On any failure this returns "", not defaultvalue, so callers cannot tell a missing
	 * preference from an error.
	 */
	public synchronized String getSetting(String key, String defaultvalue) {
		String value = "";
		try {
			if (getActivity() != null) {
				value = getActivity().getSharedPreferences(
						"IDDLPref", 0).getString(key, defaultvalue);
			} else {
				value = activity.getSharedPreferences("IDDLPref", 0)
						.getString(key, defaultvalue);
			}

		} catch (Exception e) {
			value = "";
			e.printStackTrace();
		}
		return value;
	}

	public synchronized void removeSetting(String key) {
		try {
			SharedPreferences preferences = null;
			if (getActivity() != null) {
				preferences = getActivity().getSharedPreferences(
						"IDDLPref", 0);
			} else {
				preferences = activity.getSharedPreferences(
						"IDDLPref", 0);
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(key);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists Start and Type_Driver_Log of non-deleted DriverLog rows whose Start text begins with
	 * the given day, in Start order, and drops rows before the day of the last main reset. If the
	 * "previousMainReset" preference is missing or cannot be parsed, the current time is used as
	 * the reset.
	 */
	public ArrayList<DriverLogEntries> getEntries(Date date) {
		Calendar scalendar = Calendar.getInstance();

		SimpleDateFormat s = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		Date sdate = new Date();
		try {
			String dt = getSetting("previousMainReset", "");
			sdate = s.parse(dt);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}



		// The reset is cut down to midnight in the device's default zone; the 'Z' in the pattern
		// is a literal, so the string is not moved to UTC.
		scalendar.setTime(sdate);
		scalendar.set(Calendar.HOUR_OF_DAY, 0);
		scalendar.set(Calendar.MINUTE, 0);
		scalendar.set(Calendar.SECOND, 0); 
		sdate = scalendar.getTime();
		String resetStartTime = s.format(sdate);
		ArrayList<DriverLogEntries> driverEntries = new ArrayList<DriverLogEntries>();
		DriverLogEntries entry;
		Cursor entriesCursor;
		// With no DriverLog table, an empty list is returned instead of a query error.
		if (!checkTable("DriverLog")) {
			return driverEntries;
		}


		SimpleDateFormat datefrmt = new SimpleDateFormat("yyyy-MM-dd");
		String strDate = datefrmt.format(date);

		String startTimeCond = "Start";
		String deletedCondition = "deleted!=1 and ";
		String str = "SELECT "
				+ startTimeCond
				+ ", Type_Driver_Log FROM DriverLog WHERE "
				+ deletedCondition
				+ "DATE(Start) >= DATE('"
				+ resetStartTime
				+ "') and Start"
				+ " like '"
				+ strDate+"%'" + " Order by Start";
				
		
		
		entriesCursor = dbAdapter.rawQuery(str, null);
		entriesCursor.moveToFirst();

		for (int i = 0; i < entriesCursor.getCount(); i++) {
			entry = new DriverLogEntries();

			entry.startDate = entriesCursor.getString(0);
			entry.entryType = entriesCursor.getString(1);

			driverEntries.add(entry);
			entriesCursor.moveToNext();
		}
		if (!entriesCursor.isClosed()) {
			entriesCursor.close();
		}

		return driverEntries;
	}

	/**
	 * Parses a UTC timestamp with milliseconds and prints it in the given zone and format; an
	 * empty format means the same ISO pattern, and an empty zone means the "ZoneID" preference
	 * mapped through getTimeZoneId. A parse failure returns "". An unknown zone ID makes TimeZone
	 * fall back to GMT.
	 */
	public String convertGMTtoTimeZone(String Datetime, String Format,
			String ZoneID) {
		try {
			if (TextUtils.isEmpty(Format)) {
				Format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			}
			if (TextUtils.isEmpty(ZoneID)) {
				ZoneID = getTimeZoneId(getSetting("ZoneID", "GMT")
						.replace(" ", "_"));
			}
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date d = sdf.parse(Datetime);
			sdf = new SimpleDateFormat(Format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone(ZoneID));
			return sdf.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reformats an ISO timestamp into one of three recognised display patterns, and any other
	 * format string gives "dd-MMM-yyyy h:mm:ss aa". No zone is set on either formatter, so the
	 * wall-clock time is kept and not converted. If parsing fails, d keeps the current time, so
	 * the current moment is shown.
	 */
	public String convertTime(String datetime, String format) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				Locale.US);
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yy h:mm aa",Locale.US);
		Date d = Calendar.getInstance(Locale.US).getTime();
		SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa",Locale.US);

		SimpleDateFormat sdf4 = new SimpleDateFormat("MM-dd-yy h:mm aa",Locale.US);
		SimpleDateFormat sdf5 = new SimpleDateFormat("dd-MM-yy h:mm aa",Locale.US);
		try {
			d = sdf1.parse(datetime);
		} catch (java.text.ParseException e) {

			e.printStackTrace();
		}
		String result = "";
		if (format.equals("MM/dd/yy h:mm aa")) {
			try {
				d = sdf1.parse(datetime);
			} catch (java.text.ParseException e) {

				e.printStackTrace();
			}
			result = sdf2.format(d);
		} else if (format.equals("MM-dd-yy h:mm aa")) {
			try {
				d = sdf1.parse(datetime);
			} catch (java.text.ParseException e) {

				e.printStackTrace();
			}
			result = sdf4.format(d);
		} else if (format.equals("dd-MM-yy h:mm aa")) {
			try {
				d = sdf1.parse(datetime);
			} catch (java.text.ParseException e) {

				e.printStackTrace();
			}
			result = sdf5.format(d);
		} else {

			try {
				d = sdf1.parse(datetime);
			} catch (java.text.ParseException e) {

				e.printStackTrace();
			}
			result = sdf3.format(d);
		}
		return result;
	}

	/**
	 * Converts between two patterns in Locale.US. If datetime does not match fromFormat, d stays
	 * null and format throws.
	 */
	public String dateFormat(String datetime, String fromFormat, String toFormat) {
		SimpleDateFormat sdf1 = new SimpleDateFormat(fromFormat, Locale.US);
		SimpleDateFormat sdf2 = new SimpleDateFormat(toFormat, Locale.US);
		Date d = null;
		try {
			d = sdf1.parse(datetime);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		String result = sdf2.format(d);
		return result;
	}

	/**
	 * Moves a UTC instant by the preference zone's offset and prints it again with the UTC
	 * formatter, so the result is local wall-clock time still ending in a literal "Z". For
	 * example, 12:00Z in a zone at -6 hours prints as 06:00Z.
	 */
	public String timeZoneConversion(String date) {
		DateTimeFormatter dtfzone = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withLocale(Locale.US)
		.withZone(DateTimeZone.forID("UTC"));
		DateTimeZone tzone = DateTimeZone.forID(getTimeZoneId(getSetting("ZoneID", "GMT").replace(" ", "_")));

		DateTime covertedDate = dtfzone.parseDateTime(date);
		covertedDate = new DateTime(tzone.convertUTCToLocal(covertedDate.getMillis()));

		String diff = dtfzone.print(covertedDate);
		return diff;
	}

	/**
	 * Uses the "ZoneID" preference (default America/Los_Angeles) and stays on UTC if the lookup
	 * throws. If the text cannot be parsed, the current UTC time is used. The millis are passed
	 * through convertLocalToUTC in non-strict mode and printed with the same display pattern.
	 */
	public String timeConvLocalToUtc(String localDt) {
		DateTimeFormatter fmt = DateTimeFormat
				.forPattern("dd-MMM-yyyy h:mm:ss aa").withLocale(Locale.US);
		DateTime covertedDate = new DateTime(DateTimeZone.UTC);
		DateTimeZone tzone = DateTimeZone.UTC;
		try {
			tzone = DateTimeZone.forID(getTimeZoneId(getSetting(
					"ZoneID", "America/Los_Angeles").replace(
					" ", "_")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			covertedDate = fmt.parseDateTime(localDt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		covertedDate = new DateTime(tzone.convertLocalToUTC(
				covertedDate.getMillis(), false));

		String diff = fmt.print(covertedDate);
		return diff;
	}

	/**
	 * Finds the largest power-of-two sample size that keeps both halved dimensions at least the
	 * requested size. For 1600x1200 and 200x200: the halves are 800x600; 1 passes and gives 2, 2
	 * passes (400x300) and gives 4, 4 fails on height (150), so 4 is returned and decoding gives
	 * about 400x300. Images already within bounds return 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * The first decode reads only the dimensions (inJustDecodeBounds), which fill the options used
	 * to choose inSampleSize; the second decode loads pixels at roughly 200x200 or larger.
	 */
	public Bitmap decodeBitmapFromFilePath(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateInSampleSize(options, 200, 200);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Turns stored values back into display text. Boolean "0" becomes "No" and anything else,
	 * including "", becomes "Yes". A unit array such as ["Lbs",500] is split on the comma,
	 * stripped of brackets and quotes, and becomes "500 Lbs"; an empty unit falls back to a
	 * per-type default. Values without a comma are returned unchanged.
	 */
	public String ParseExtendedTypes(String headername, String logvalue) {
		String value = logvalue;
		if (headername.equals("Boolean")) {

			if (logvalue.equals("0")) {
				value = "No";
			} else {
				value = "Yes";
			}
		} else if (headername.equals("Weight")) {
			String[] unitandvalue = logvalue.split(",");
			if (unitandvalue.length > 1) {
				unitandvalue[0] = unitandvalue[0].replace("[\"", "");
				unitandvalue[0] = unitandvalue[0].replace("\"", "");
				unitandvalue[1] = unitandvalue[1].replace("]", "");

				if (unitandvalue[0].equals("")) {
					unitandvalue[0] = "Lbs";
				}
				value = unitandvalue[1] + " " + unitandvalue[0];
			}
		} else if (headername.equals("Money")) {

			String[] unitandvalue = logvalue.split(",");
			if (unitandvalue.length > 1) {
				unitandvalue[0] = unitandvalue[0].replace("[\"", "");
				unitandvalue[0] = unitandvalue[0].replace("\"", "");
				unitandvalue[1] = unitandvalue[1].replace("]", "");
				if (unitandvalue[0].equals("")) {
					unitandvalue[0] = "USD";
				}
				value = unitandvalue[1] + " " + unitandvalue[0];
			}
		} else if (headername.equals("Distance")) {

			String rule = getSetting("rulename", "");
			String[] unitandvalue = logvalue.split(",");
			if (unitandvalue.length > 1) {
				unitandvalue[0] = unitandvalue[0].replace("[\"", "");
				unitandvalue[0] = unitandvalue[0].replace("\"", "");
				unitandvalue[1] = unitandvalue[1].replace("]", "");
				if (unitandvalue[0].equals("")) {
					unitandvalue[0] = "Mi";
				}
				// Under a rule set whose name contains Canada or Mexico, the unit is shown as Km
				// whatever unit was stored; the number is not converted.
				if (rule.contains("Canada") || rule.contains("Mexico")) {
					unitandvalue[0] = "Km";
				}
				value = unitandvalue[1] + " " + unitandvalue[0];
			}
		} else if (headername.equals("Quantity")) {
			String[] unitandvalue = logvalue.split(",");
			if (unitandvalue.length > 1) {
				unitandvalue[0] = unitandvalue[0].replace("[\"", "");
				unitandvalue[0] = unitandvalue[0].replace("\"", "");
				unitandvalue[1] = unitandvalue[1].replace("]", "");
				if (unitandvalue[0].equals("")) {
					unitandvalue[0] = "Lbs";
				}
				value = unitandvalue[1] + " " + unitandvalue[0];
			}
		} 
		return value;
	}

	/**
	 * Called through SubscriptionListener. "Ok" only closes the dialog. "Edit Info" collects the
	 * driver-information fields and attachments for the first record and passes them to the host's
	 * save with action "new".
	 */
	@Override
	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		CustomAlertDialog.Builder alertDialogBuilder = new CustomAlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title).setMessage(message);

		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialogBuilder.setNegativeButton("Edit Info",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getSetting("IDDLDriverInformation_fieldName",
								"created");
						getSetting("IDDLDriverInformation_sortby", "asc");

						// getData leaves the cursor on its first row, so the first
						// IDDLDriverInformation record's uuid is used; an empty table makes these
						// reads throw.
						Cursor cursor = getData("*",
								"IDDLDriverInformation", "");
						uuid = cursor.getString(cursor
								.getColumnIndex("uuid"));

						Cursor fieldscursor = select("*",
								"attribute_metadata",
								"where uuid = '" + uuid
										+ "' order by position asc");

						fields.clear();
						// With no metadata for the record, a fixed set of fields is built from the
						// known column names; otherwise each metadata row is read by position as
						// name (1), type (3) and extended type (4) in position order, and its
						// value is fetched from the record.
						if (fieldscursor.getCount() == 0) {
						fields.add(new Field(
								"Phone Number",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Phone_Number")), "0"));
						fields.add(new Field("Carrier", "STRING",
								"Text", cursor.getString(cursor
										.getColumnIndex("Carrier")), "0"));
						fields.add(new Field("Drivers License",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Drivers_License")), "0"));
						fields.add(new Field("Default Ruleset",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Default_Ruleset")), "0"));
						fields.add(new Field("Co-Driver",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Co-Driver")), "0"));
						fields.add(new Field("Main Office Address",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Main_Office_Address")), "0"));
						fields.add(new Field("Driver Address",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Driver_Address")), "1"));
						fields.add(new Field("Carrier ID",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Carrier_ID")), "1"));
						fields.add(new Field("Email", "STRING",
								"Text", cursor.getString(cursor
										.getColumnIndex("Email")), "0"));

						fields.add(new Field("DriverID",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("DriverID")), "1"));
						fields.add(new Field("Country", "STRING",
								"Text", cursor.getString(cursor
										.getColumnIndex("Country")), "1"));
						fields.add(new Field("Postal Code",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Postal_Code")), "0"));
						fields.add(new Field("Time Zone",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Time_Zone")), "0"));
						fields.add(new Field("Name", "STRING",
								"Text", cursor.getString(cursor
										.getColumnIndex("Name")), "0"));
						fields.add(new Field("Home Terminal",
								"STRING", "Text", cursor
										.getString(cursor
												.getColumnIndex("Home_Terminal")), "0"));
					}else{
						for (int i = 0; i < fieldscursor.getCount(); i++) {
								String fieldname = fieldscursor.getString(1);
								String value = getvalue(fieldname,
										"IDDLDriverInformation",
										"where uuid = '" + uuid + "'");
								fields.add(new Field(fieldscursor.getString(1),
										fieldscursor.getString(3),
										fieldscursor.getString(4), value, i + ""));
								fieldscursor.moveToNext();
							}
					}

						Cursor attachmentcursor = select(
								"attachments",
								"'IDDLDriverInformation'",
								"where uuid = '" + uuid + "'");
						fieldsmultimedia.clear();
						if (attachmentcursor.getString(0) != null) {
							for (int i = 0; i < attachmentcursor.getCount(); i++) {
								try {
									// The attachments JSON maps each attachment name to an object
									// with "length" and "content_type"; a non-numeric length
									// throws NumberFormatException, which is not caught here.
									JSONObject multimedia = new JSONObject(
											attachmentcursor.getString(0));
									Iterator<?> keys = multimedia.keys();
									Field field = new Field();
									while (keys.hasNext()) {
										field = new Field();
										String key = (String) keys.next();
										field.name = key;
										JSONObject res = new JSONObject(
												multimedia.getString(key));

										field.filelength = Integer.parseInt(res
												.getString("length"));
										field.contentType = res
												.getString("content_type");
										fieldsmultimedia.add(field);

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								attachmentcursor.moveToNext();
							}
						}
						attachmentcursor.close();

						subsclick.save("IDDLDriverInformation",
								uuid, fields, fieldsmultimedia, VehicleUUID, "",
								"", "", "", "", "", "", "", "new");

					}

				});

		alertDialogBuilder.create().show();

	}

	/**
	 * Uses the "vehicles" endpoint for CyntrX and Vecima and "vehiclesAdminPortal" otherwise,
	 * adding the VIN only for the latter. Returns the server's message when "success" is "false".
	 * It returns "" on success and also on any JSON failure, which includes an empty reply from a
	 * thrown exception.
	 */
	public String retrieveVehicle(String eldMandate, String equipment,
			String license, String vin, String MCTD, String auth, String email,
			Context context) {
		try {
			JSONObject obj = new JSONObject();
			String sURL = "";
			if (eldMandate.equals("CyntrX") || eldMandate.equals("Vecima")) {
				sURL = "vehicles";
			} else {
				sURL = "vehiclesAdminPortal";
				obj.put("vin", vin);
			}
			obj.put("email", email);
			obj.put("equipment", equipment);
			obj.put("license", license);
			String result_JSON = callPutService(MCTD, auth, sURL, obj,
					context);
			JSONObject objAssignVehicle = new JSONObject(result_JSON);
			if (objAssignVehicle.getString("success").equals("false")) {
				return objAssignVehicle.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * CyntrX and Vecima return "" without any request. Otherwise the vehicle is sent to
	 * "vehiclesForBB" with the serial number, and the result is read as in retrieveVehicle.
	 */
	public String assignVehicleBB(String eldMandate, String equipment,
			String license, String vin, String MCTD, String auth, String email,
			String serialNumber, Context context) {
		try {
			JSONObject obj = new JSONObject();
			String sURL = "";
			if (eldMandate.equals("CyntrX") || eldMandate.equals("Vecima")) {
				return "";
			}
			sURL = "vehiclesForBB";
			obj.put("vin", vin);
			obj.put("email", email);
			obj.put("SerialNumber", serialNumber);
			obj.put("license", license);
			obj.put("equipment", equipment);

			String result_JSON = callPutService(MCTD, auth, sURL, obj,
					context);
			JSONObject objAssignVehicle = new JSONObject(result_JSON);
			if (objAssignVehicle.getString("success").equals("false")) {
				return objAssignVehicle.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Takes the current owner off one shared vehicle while offline. If the vehicle's MWEditAccess
	 * text contains the owner, that JSON array is rebuilt without it. An OfflineVehicleSharing row
	 * with Assignment '0' is queued, and the vehicle is marked unsynced with a new GMT modified
	 * time. If no matching row is found, json stays null and the text 'null' is stored as
	 * MWEditAccess.
	 */
	private void offlineUnAssignSharedVehicle(String content_id,
			Context context) {
		try {
			String revId = "";
			String admin_uuid = "";
			String owner = SharedPrefUtil.getSetting(context,
					"OWNER ", "");
			String source = SharedPrefUtil.getSetting(context,
					"SOURCE", "");
			Cursor cursor = select("MWEditAccess, owner", "Vehicle",
					"WHERE uuid = " + sqlString(content_id) + " AND "
							+ "deleted != 1" + " ");
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String admins = cursor.getString(0);
					// contains is a plain substring test, so an empty owner preference matches
					// every row; revId holds the MWEditAccess text and admin_uuid the record
					// owner.
					if (admins.contains(owner)) {
						revId = cursor.getString(0);
						admin_uuid = cursor.getString(1);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			JSONArray json = null;
			if (!revId.equals("")) {
				JSONArray jsonArray = new JSONArray(revId);
				List<String> rev_List = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++) {
					if (!jsonArray.getString(i).equals(owner)) {
						rev_List.add(jsonArray.getString(i));
					}
				}
				json = new JSONArray(rev_List);
			}
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String modified = sdf.format(new Date());
			dbAdapter
					.execSQL("INSERT INTO OfflineVehicleSharing(content_id, Assignment, created, admin_uuid, isNew_Equipment) VALUES("
							+ sqlString(content_id)
							+ ", '"
							+ "0"
							+ "', "
							+ sqlString(modified)
							+ ", " + sqlString(admin_uuid) + ", '0')");
			dbAdapter.execSQL("UPDATE Vehicle SET MWEditAccess = " + sqlString(String.valueOf(json))
					+ ", modified = " + sqlString(modified) + ", source = " + sqlString(source)
					+ ", synced = '0' WHERE uuid = " + sqlString(content_id));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Online, it POSTs the vehicle to "vehiclesForBB" and returns any failure message. Offline, it
	 * finds power units owned by someone else whose MWEditAccess mentions the current owner and
	 * unassigns each locally, except the vehicle uuidd itself. The offline path always returns "",
	 * and CyntrX/Vecima return "" at once.
	 */
	public String unassignVehiclesBB(String eldMandate, String equipment,
			String license, String vin, String MCTD, String auth,
			String email, String serialNumber, String uuidd, Context context) {
		try {
			if (eldMandate.equals("CyntrX") || eldMandate.equals("Vecima")) {
				return "";
			}
			if (ConnectionUtil.isConnectedToNetwork(context)
					&& ConnectionUtil.isConnectedToServer(context)) {
				JSONObject obj = new JSONObject();
				obj.put("vin", vin);
				obj.put("email", email);
				obj.put("VehicleUUID", uuidd);
				String result_JSON = callPostService(MCTD, auth,
						"vehiclesForBB", obj, context);
				JSONObject objAssignVehicle = new JSONObject(result_JSON);
				if (objAssignVehicle.getString("success").equals("false")) {
					return objAssignVehicle.getString("message");
				}
			} else {
				String owner = SharedPrefUtil.getSetting(context,
						"OWNER ", "");
				Cursor vehicleSharedCursor = null;
				try {
					// owner and the LIKE pattern are bound as parameters; the Type exclusion list
					// is placed in the query as text from ApplicationUtil.
					vehicleSharedCursor = dbAdapter
							.rawQuery(
									"SELECT uuid FROM Vehicle WHERE "
											+ "deleted != 1"
											+ " AND Type NOT IN ("
											+ new ApplicationUtil(context).getNonPowerUnitsAsString(null)
											+ ") AND owner <> ?"
											+ " AND MWEditAccess LIKE ?",
									new String[] { owner, "%" + owner + "%" });
					if (vehicleSharedCursor != null) {
						vehicleSharedCursor.moveToFirst();
						while (!vehicleSharedCursor.isAfterLast()) {
							String content_id = vehicleSharedCursor
									.getString(0);
							if (!content_id.equals(uuidd)) {
								offlineUnAssignSharedVehicle(content_id, context);
							}
							vehicleSharedCursor.moveToNext();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (vehicleSharedCursor != null
							&& !vehicleSharedCursor.isClosed()) {

						vehicleSharedCursor.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	
	/**
	 * POSTs email, VIN and vehicle uuid to "vehiclesAdminPortal"; returns the server message when
	 * "success" is "false", otherwise "".
	 */
	public String removeAdminSharedVehicleRecord(String uuid,
			String VIN_Number, String savedMCTD, String savedMCTDPassword,
			String savedMCTDEmail, Context context) {
		try {
			JSONObject detailobj = new JSONObject();
			detailobj.put("email", savedMCTDEmail);
			detailobj.put("vin", VIN_Number);
			detailobj.put("vehicleUuid", uuid);
			String result_JSON = callPostService(savedMCTD,
					savedMCTDPassword, "vehiclesAdminPortal", detailobj,
					context);
			JSONObject objRemoveSharedVehicleRecord = new JSONObject(result_JSON);
			if (objRemoveSharedVehicleRecord.getString("success").equals(
					"false")) {
				return objRemoveSharedVehicleRecord.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Always asks for a change of ownership. CyntrX adds an alert flag; Vecima also sends
	 * equipment and license with its own flag. The result is read as in the other vehicle calls.
	 */
	public String removeSharedVehicleRecord(String eldMandate, String uuid,
			String vin, String MCTD, String auth, String email,
			String license, String equipment, Context context) {
		try {
			JSONObject obj1 = new JSONObject();
			obj1.put("email", email);
			obj1.put("vin", vin);
			if (eldMandate.equals("CyntrX")) {
				obj1.put("alertCyntrx", true);
			} else if (eldMandate.equals("Vecima")) {
				obj1.put("equipment", equipment);
				obj1.put("license", license);
				obj1.put("alertVecima", true);
			}

			obj1.put("changeOwnership", true);

			String result_JSON = callPostService(MCTD, auth, "vehicles", obj1, context);
			JSONObject objOwnerTransfer = new JSONObject(result_JSON);
			if (objOwnerTransfer.getString("success").equals("false")) {
				return objOwnerTransfer.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Splits a millisecond offset into "±HH hours" and "±MM minutes" strings. For +19 800 000 ms:
	 * 19 800 s is 330 min, giving "+05 hours" and "+30 minutes". For -12 600 000 ms: -210 min
	 * gives hr -3 and min -30, so "-03 hours" and "-30 minutes". Truncation is toward zero. Zero
	 * gives "0 hours" and "-00 minutes", because the minute sign follows the hour string's leading
	 * "+".
	 */
	@SuppressLint("NewApi")
	public String[] getHourMinFromOffset(long offset) {  
		String[] timezoneoffset = new String[2];

		long post = offset;
		long Hours = post / 1000;

		long hr = TimeUnit.SECONDS.toMinutes(Hours);
		hr = hr / 60;
		long min = TimeUnit.SECONDS.toMinutes(Hours);
		min = min % 60;
		
		long absMin = Math.abs(min);
		String hourString = "";

		if (hr > 0 && hr < 10) {
			hourString = "+0" + String.valueOf(hr);
		} else if (hr >= 10) {
			hourString = "+" + String.valueOf(hr);
		} else if (hr < 0 && hr > -10) {
			hourString = "-0" + String.valueOf(hr).substring(1);
		} else {
			hourString = String.valueOf(hr);
		}

		hourString = hourString + " hours";
		String minString = "";
		if (absMin < 10) {
			minString = "0" + min;
		} else {
			minString = String.valueOf(absMin);
		}
		if (hourString.startsWith("+")) {
			minString = "+" + minString + " minutes";
		} else {
			minString = "-" + minString + " minutes";
		}
		timezoneoffset[0]=hourString ;
		timezoneoffset[1]=minString;
		return timezoneoffset;
	}

	/**
	 * Maps abbreviations to region IDs, with standard and daylight forms going to the same region,
	 * e.g. "EDT" becomes "America/New_York". The "_No_DST" names map to fixed regions of their
	 * own. Anything else, including a region ID that is already valid, is returned unchanged.
	 */
	public String getTimeZoneId(String zoneID) {
		if (zoneID.equals("AKST") || zoneID.equals("AKDT")) {
			zoneID = "America/Anchorage";
		} else if (zoneID.equals("CST") || zoneID.equals("CDT")) {
			zoneID = "America/Chicago";
		} else if (zoneID.equals("EST") || zoneID.equals("EDT")) { 
			zoneID = "America/New_York";
		} else if (zoneID.equals("HST") || zoneID.equals("HDT")) { 
			zoneID = "Pacific/Honolulu";
		} else if (zoneID.equals("MST") || zoneID.equals("MDT")) { 
			zoneID = "America/Denver";
		} else if (zoneID.equals("PST") || zoneID.equals("PDT")) { 
			zoneID = "America/Los_Angeles";
		} else if (zoneID.equals("AST") || zoneID.equals("ADT")) { 
			zoneID = "America/Halifax";
		} else if (zoneID.equals("NST") || zoneID.equals("NDT")) { 
			zoneID = "America/St_Johns";
		} else if (zoneID.equals("PMST") || zoneID.equals("PMDT")) { 
			zoneID = "America/Miquelon";
		} else if (zoneID.equals("MST_No_DST")) { 
			zoneID = "America/Dawson_Creek";
		} else if (zoneID.equals("CST_No_DST")) { 
			zoneID = "America/Regina";
		} else if (zoneID.equals("EST_No_DST")) { 
			zoneID = "America/Resolute";
		} else if (zoneID.equals("AST_No_DST")) { 
			zoneID = "America/Blanc-Sablon";
		}
		return zoneID;
	}

	/**
	 * Returns false when the first driver-information record's attachments mention "Signature",
	 * and true otherwise, including when attachments is null. An empty table makes the read throw.
	 */
	public boolean validateSignature() {
		boolean validate = true;
		Cursor cursor;
		cursor = getData("attachments",
				"IDDLDriverInformation", "");
		cursor.moveToFirst();
		String attachments = cursor.getString(cursor
				.getColumnIndex("attachments"));
		cursor.close();

		if (attachments != null && attachments.contains("Signature")) {

			validate = false;
		}

		return validate;
	}

	/**
	 * Measures the real length of a local day in whole hours, so a daylight-saving change day
	 * gives 23 or 25 and other days give 24.
	 */
	public int getHoursInDay(LocalDate date, DateTimeZone zone) {
		DateTime start = date.toDateTimeAtStartOfDay(zone);
		DateTime end =
		        date.plusDays(1).toDateTimeAtStartOfDay(zone);
		
		return (int) (new Duration(start, end).getMillis() / (60 * 60 * 1000));
	}
	
	/**
	 * On Android O and later, display goes through NotificationHelper; earlier versions build an
	 * ongoing, non-cancelling notification with an indeterminate progress bar. position is the
	 * notification ID, so cancelNotification with the same number removes it.
	 */
	public static void showNotification(Context context, int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationHelper notificationHelper = new NotificationHelper(context);
			notificationHelper.notify(position, notificationHelper.getNotification(context.getResources().getString(R.string.app_name), "Sync in progress"));
			
		} else { 
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(R.drawable.syncwheel)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(false)
					.setOngoing(true);
			mBuilder.setContentTitle(context.getResources()
					.getString(R.string.app_name));
			mBuilder.setContentText("Sync in progress");
			mBuilder.setProgress(0, 0, true);
			mNotificationManager.notify(position, mBuilder.build());
		}
	}

	
	
	public static void cancelNotification(Context context, int position){
		// Get an instance of the NotificationManager service
		NotificationManager mNotificationManager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancel the persistent notification.
		mNotificationManager.cancel(position);
	}


	
	/**
	 * Resets Expense defaults: every Expense row, including non-default ones, is deleted and six
	 * defaults are inserted. The Removable/IsDefault/isSticky columns are set per field, and unit
	 * fields start as ["unit",0.00] arrays.
	 */
	public void defaultExpenses(){
		dbAdapter.execSQL("DELETE FROM DefaultFields WHERE Activities = 'Expense'");
		dbAdapter.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Date','DATE','Date and time','',0,1,1); ");
		dbAdapter.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Project','STRING','Text','',1,1,0); ");
		dbAdapter.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Total cost','ARRAY','Money','[\"USD\",0.00]',0,1,1); ");
		dbAdapter.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Payment Type','STRING','Text','',0,1,1); ");
		dbAdapter.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Description','STRING','Text','Expense',0,1,1); ");
		dbAdapter.execSQL("INSERT INTO DefaultFields (Activities, name , type , extendedtype , val , Removable , IsDefault , isSticky )  VALUES('Expense','Quantity','ARRAY','Quantity','[\"Lbs\",0.00]',1,1,0); ");
	}
 

	/**
	 * Returns the path of key.png in databasePath+morefolder for the key that matches state
	 * without regard to case, using the key's own case in the file name. It returns "" when the
	 * directory or file is missing or unreadable, or when the JSON is invalid. The two path parts
	 * are joined with no separator.
	 */
	public String getStaticImagePath(String databasePath, String stateMap, String state, String morefolder){
		String imagePath = "";
		try {
			JSONObject jsonStateMap = new JSONObject(stateMap);
			Iterator<?> keys = jsonStateMap.keys();
			while(keys.hasNext()){
				final String key = (String) keys.next();
				if(key.equalsIgnoreCase(state)){
					File dirToCreate = new File(databasePath+morefolder);				
					if (dirToCreate.exists()) {				
						File fileImage = new File(dirToCreate, key+".png");
						if(fileImage.exists() && fileImage.canRead()){
							imagePath = fileImage.toString();
						}
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagePath;
	}
	
	/**
	 * Builds fields with default values for a new record from DefaultFields, reading columns by
	 * position: 2 name, 3 type, 4 extended type, 5 stored value, and 6, 8, 7 passed to Field in
	 * that order.
	 */
	public ArrayList<Field> getDefaultFields(String Activity){ 
		ArrayList<Field> fields = new ArrayList<Field>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String defaultDate = sdf.format(new Date());
		String value;
		Cursor cursor = dbAdapter.rawQuery("SELECT * FROM DefaultFields WHERE Activities = ?", new String[] { Activity });
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			
			// Date fields default to the current GMT time, except in DriverLog, where they start
			// empty.
			if(cursor.getString(4).equals("Date and time")){	
				if(Activity.equals("DriverLog")){
					value = null;
				}else{
					value = defaultDate;
				}
			}else if(cursor.getString(4).equals("Location")){
				value = "";
				try {
					// latitude, longitude, location name, distance, direction
					JSONArray array = new JSONArray();   
					array.put(!TextUtils.isEmpty(getSetting("Latitude", "")) ? Double.valueOf(getSetting("Latitude", "")) : 0d);
					array.put(!TextUtils.isEmpty(getSetting("Longitude", "")) ? Double.valueOf(getSetting("Longitude", "")) : 0d);
					array.put(!TextUtils.isEmpty(getSetting("Location", "")) ? getSetting("Location", "") : "");
					array.put(!TextUtils.isEmpty(getSetting("LocationDistance", "")) ? Double.valueOf(getSetting("LocationDistance", "")) : 0d);
					array.put(!TextUtils.isEmpty(getSetting("LocationDirection", "")) ? Double.valueOf(getSetting("LocationDirection", "")) : 0d);
					value = array.toString();    
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(cursor.getString(4).equals("Weight")){
				// Stored unit arrays become "amount unit", e.g. ["USD",0.00] becomes "0.00 USD";
				// unlike ParseExtendedTypes, an empty unit is not given a default.
				String[] unitandvalue = cursor.getString(5).split(",");
				if (unitandvalue.length > 1) {
					unitandvalue[0] = unitandvalue[0].replace("[\"", "");
					unitandvalue[0] = unitandvalue[0].replace("\"", "");
					unitandvalue[1] = unitandvalue[1].replace("]", "");
					value = unitandvalue[1] + " " + unitandvalue[0];
				}else{
					value = cursor.getString(5);
				}
			}else if(cursor.getString(4).equals("Money")){
				String[] unitandvalue = cursor.getString(5).split(",");
				if (unitandvalue.length > 1) {
					unitandvalue[0] = unitandvalue[0].replace("[\"", "");
					unitandvalue[0] = unitandvalue[0].replace("\"", "");
					unitandvalue[1] = unitandvalue[1].replace("]", "");
					value = unitandvalue[1] + " " + unitandvalue[0];
				}else{
					value = cursor.getString(5);
				}
			}else if(cursor.getString(4).equals("Distance")){
				String[] unitandvalue = cursor.getString(5).split(",");
				if (unitandvalue.length > 1) {
					unitandvalue[0] = unitandvalue[0].replace("[\"", "");
					unitandvalue[0] = unitandvalue[0].replace("\"", "");
					unitandvalue[1] = unitandvalue[1].replace("]", "");
					value = unitandvalue[1] + " " + unitandvalue[0];
				}else{
					value = cursor.getString(5);
				}
			}else if(cursor.getString(4).equals("Quantity")){
				String[] unitandvalue = cursor.getString(5).split(",");
				if (unitandvalue.length > 1) {
					unitandvalue[0] = unitandvalue[0].replace("[\"", "");
					unitandvalue[0] = unitandvalue[0].replace("\"", "");
					unitandvalue[1] = unitandvalue[1].replace("]", "");
					value = unitandvalue[1] + " " + unitandvalue[0];
				}else{
					value = cursor.getString(5);
				}
			}else{
				value = cursor.getString(5);
			}
			if(value == null){
				value = "";
			}
			
			fields.add(new Field(cursor.getString(2), cursor.getString(3), cursor.getString(4), value, cursor.getString(6), cursor.getString(8), cursor.getString(7)));
			cursor.moveToNext();
		}
		cursor.close();
		return fields;
	}
	
	/**
	 * Builds the fields of an existing record in metadata position order, with each value read
	 * from the activity table and made readable by ParseExtendedTypes. It returns an empty list
	 * when there is no DefaultFields table.
	 */
	public ArrayList<Field> getDefaultFieldsWithValue(String Activity, String UUID){ 
		ArrayList<Field> fields = new ArrayList<Field>();

		
		Cursor cursor = select("*", "attribute_metadata", "where uuid = "+sqlString(UUID)+" order by position asc");
			if (checkTable("DefaultFields")) {
				for (int i = 0; i < cursor.getCount(); i++) {
					String value = getvalue(cursor.getString(1), Activity,
							"WHERE uuid = " + sqlString(UUID));
					Cursor cursor2 = select(
							"*",
							"DefaultFields",
							"where Activities = " + sqlString(Activity) + " AND name="
									+ sqlString(cursor.getString(1).replace("_", " ")));
					// isFirst is true only when the DefaultFields lookup found a row, and that
					// row's extended type and flags then replace the metadata ones. The lookup
					// uses the name with underscores turned back into spaces.
					if (cursor2.isFirst()) {

						String headername = cursor2.getString(4);
						String logvalue = value;
						String DariedValue = ParseExtendedTypes(headername,
								logvalue);

						fields.add(new Field(cursor.getString(1), cursor
								.getString(3), cursor.getString(4),
								DariedValue, cursor2.getString(6), cursor2
										.getString(8), cursor2.getString(7)));

					} else {
						String headername = cursor.getString(4);
						String logvalue = value;

						String DariedValue = ParseExtendedTypes(headername,
								logvalue);
						// Fields with no DefaultFields row get flags "1","0","0". The exception is
						// an Odometer within the first seven positions of an inspection, which
						// gets "0","0","0".
						if (cursor.getString(1).equals("Odometer")
								&& Activity.equals("IDDLInspection")
								&& cursor.getInt(2) <= 7) {
							fields.add(new Field(cursor.getString(1), cursor
									.getString(3), cursor.getString(4),
									DariedValue, "0", "0", "0"));
						} else {
							fields.add(new Field(cursor.getString(1), cursor
									.getString(3), cursor.getString(4),
									DariedValue, "1", "0", "0"));
						}
					}
					cursor2.close();
					cursor.moveToNext();
				}
			}
		
		return fields;
	}
	
	/**
	 * Returns seven fixed fields for one record, with "0" for each column that is NULL. Values are
	 * read again with getvalue rather than from the cursor, and a missing column makes the isNull
	 * check throw.
	 */
	public ArrayList<Field> getDefaultFieldsHistory(String Activity, String UUID){ 
		ArrayList<Field> fields = new ArrayList<Field>();

		Cursor cursor = select("*", "'"+Activity+"'", "where uuid = '"+UUID+"'");
		String value;

		if(cursor.isNull(cursor.getColumnIndex("Type"))){
			value = "0";
		}else{
			value = getvalue("Type", Activity, "WHERE uuid = '"+UUID+"'");
		}
		fields.add(new Field("Type", "STRING", "Text", value, "0", "1", "1"));
		if(cursor.isNull(cursor.getColumnIndex("Time"))){
			value = "0";
		}else{
			value = getvalue("Time", Activity, "WHERE uuid = '"+UUID+"'");
		}
		fields.add(new Field("Time", "DATE", "Date and time", value, "0", "1", "1"));
		if(cursor.isNull(cursor.getColumnIndex("Vehicle_VIN"))){
			value = "0";
		}else{
			value = getvalue("Vehicle_VIN", Activity, "WHERE uuid = '"+UUID+"'");
		}
		fields.add(new Field("Vehicle_VIN", "STRING", "Text", value, "0", "1", "1"));
		if(cursor.isNull(cursor.getColumnIndex("Odometer"))){
			value = "0";
		}else{
			value = getvalue("Odometer", Activity, "WHERE uuid = '"+UUID+"'");
		}
		fields.add(new Field("Odometer", "NUMBER", "Number", value, "0", "1", "1"));
		if(cursor.isNull(cursor.getColumnIndex("Speed"))){
			value = "0";
		}else{
			value = getvalue("Speed", Activity, "WHERE uuid = '"+UUID+"'");
		}
		fields.add(new Field("Speed", "STRING", "Text", value, "0", "1", "1"));
		if(cursor.isNull(cursor.getColumnIndex("Location"))){
			value = "0";
		}else{
			value = getvalue("Location", Activity, "WHERE uuid = '"+UUID+"'");
		}
		fields.add(new Field("Location", "ARRAY", "Location", value, "0", "1", "1"));
		if(cursor.isNull(cursor.getColumnIndex("Remarks"))){
			value = "0";
		}else{
			value = getvalue("Remarks", Activity, "WHERE uuid = '"+UUID+"'");
		}
		fields.add(new Field("Remarks", "STRING", "Text", value, "0", "1", "1"));
		return fields;
	}

	/**
	 * Compares the package of the top running task with this app's package. getRunningTasks is
	 * limited on newer platforms and may report only the caller's own tasks.
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);
		if (appProcesses.isEmpty()) {
			return false;
		}
		return appProcesses.get(0).topActivity.getPackageName()
				.equalsIgnoreCase(context.getPackageName());
	}
	
	/**
	 * Debounces taps: true means a tap came within 1000 ms of the last accepted one. The time is
	 * refreshed only on accepted taps, so quick repeated taps keep being rejected until a full
	 * second has passed since the last accepted one.
	 */
	public boolean isAlreadyOpened() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L){
            return true;            
        } else {
        	lastClickTime = SystemClock.elapsedRealtime();
        	return false;
        }
    }


	/**
	 * Always shows the "Not Allowed" dialog and returns true; it returns false only if building
	 * the dialog throws. The message names AOBRD or ELD based on the subscription, and duty status
	 * or record editing based on the activity.
	 */
	public boolean disAllowStatusChangeOnELD(String activity) {
		try {
			boolean isAOBRDEnabled = new ApplicationUtil(getActivity()).isAOBRDSubscription();
			String subscription = isAOBRDEnabled ? "AOBRD" : "ELD";
			String message = "";
			if(activity.equals("DriverLog")){
				message = "You are not allowed to change duty status while " + subscription + " state is active and current duty status is 'Driving'";
			}else{
				message = "You are not allowed to create/edit record while "+ subscription + " state is active and current duty status is 'Driving'";
			}
			CustomAlertDialog.Builder alertDialogBuilder = new CustomAlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle("Not Allowed !").setMessage(message);

			alertDialogBuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alertDialogBuilder.create().show();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Highlights the selected tab's background, icon and label, then resets every other tab in the
	 * view to a transparent background, a fixed icon tint and the normal title color. Tabs missing
	 * from the layout are skipped.
	 */
	public void setTabBarStyle(View view, View selectedTab){
		selectedTab.setBackgroundColor(getResources().getColor(R.color.TabBarButtonHightlightColor));
		if(selectedTab.getId() == R.id.logmenu){
			((ImageView) view.findViewById(R.id.logimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.log_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}else if(selectedTab.getId() == R.id.inspectiontab){
			((ImageView)view.findViewById(R.id.inspecimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.ins_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}else if(selectedTab.getId() == R.id.EquipmentTab){
			((ImageView)view.findViewById(R.id.eqpimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.eqp_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}else if(selectedTab.getId() == R.id.ReportsTab){
			((ImageView)view.findViewById(R.id.reportimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.report_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}else if(selectedTab.getId() == R.id.MoreTab){
			((ImageView) view.findViewById(R.id.moreimg)).getDrawable().setColorFilter(getResources().getColor(R.color.SelectedImageColor), PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.more_tab_text)).setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}
		
		if(view.findViewById(R.id.logmenu) != null && selectedTab.getId() != R.id.logmenu){
			view.findViewById(R.id.logmenu).setBackgroundColor(Color.TRANSPARENT);
			((ImageView) view.findViewById(R.id.logimg)).getDrawable().setColorFilter(0xFFB2B2B2, PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.log_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
		}
		if(view.findViewById(R.id.inspectiontab) != null && selectedTab.getId() != R.id.inspectiontab){
			view.findViewById(R.id.inspectiontab).setBackgroundColor(Color.TRANSPARENT);
			((ImageView)view.findViewById(R.id.inspecimg)).getDrawable().setColorFilter(0xFFB2B2B2, PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.ins_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
		}
		if(view.findViewById(R.id.EquipmentTab) != null && selectedTab.getId() != R.id.EquipmentTab){
			view.findViewById(R.id.EquipmentTab).setBackgroundColor(Color.TRANSPARENT);
			((ImageView)view.findViewById(R.id.eqpimg)).getDrawable().setColorFilter(0xFFB2B2B2, PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.eqp_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
		}
		if(view.findViewById(R.id.ReportsTab) != null && selectedTab.getId() != R.id.ReportsTab){
			view.findViewById(R.id.ReportsTab).setBackgroundColor(Color.TRANSPARENT);
			((ImageView)view.findViewById(R.id.reportimg)).getDrawable().setColorFilter(0xFFB2B2B2, PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.report_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
		}
		if(view.findViewById(R.id.MoreTab) != null && selectedTab.getId() != R.id.MoreTab){
			view.findViewById(R.id.MoreTab).setBackgroundColor(Color.TRANSPARENT);
			((ImageView) view.findViewById(R.id.moreimg)).getDrawable().setColorFilter(0xFFB2B2B2, PorterDuff.Mode.MULTIPLY);
			((TextView) view.findViewById(R.id.more_tab_text)).setTextColor(getResources().getColor(R.color.TabsTitleColor));
		}
		
	}
	/**
	 * Reports whether the zone uses its standard (non-daylight) offset right now. An unknown zone
	 * ID is caught and gives false.
	 */
	public boolean isStandardOffset(String zoneId) { 
		boolean isStandardOffset = false;
		try {  
			DateTimeZone tz = DateTimeZone.forID(zoneId); 
			DateTime ldt = new DateTime(DateTimeZone.forID(zoneId));
			isStandardOffset = tz.isStandardOffset(ldt.getMillis()); 
		} catch (Exception e) { 
			e.printStackTrace();
		}  
		return isStandardOffset;
	}

	public void showAlert(String title, String message){
		CustomAlertDialog.Builder alertDialogBuilder = new CustomAlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(title).setMessage(message);

		alertDialogBuilder.setPositiveButton("CONTINUE",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialogBuilder.create().show();
	}

	/**
	 * Saves the bitmap as filename.png under the app's files directory in iddl/folderName,
	 * creating directories as needed. An existing file is not overwritten, but its path is still
	 * returned. Any failure returns "", and the PNG quality value has no effect.
	 */
	public String attachImage(String filename, final Bitmap signature, String folderName){
		String signaturePath = "";
		try {
			String databasePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + "iddl/" + folderName;
			File dirToCreate = new File(databasePath);
			if (!dirToCreate.exists()) {
				dirToCreate.mkdirs();
			}
			File fileImage = new File(dirToCreate, filename + ".png");
			File fileForParser = new File(fileImage.toString());

			if (!fileForParser.exists()){
				FileOutputStream stream = new FileOutputStream(fileForParser);
			    signature.compress(Bitmap.CompressFormat.PNG, 100, stream);
			    stream.flush();
			    stream.close();
			} 
			signaturePath = fileImage.toString();
			
		} catch (Exception e) {
		}
		return signaturePath;
	}
	
	/**
	 * Builds the path of fileName.png when the subdirectory exists, without checking that the file
	 * itself exists; otherwise it returns "".
	 */
	public String getImagePath(String fileName, String subDirectoryName){
		String imagePath = "";
		try {
			String databasePath = ((GlobalData) getActivity().getApplication()).getMultiMediaFilePath() + subDirectoryName;
			File dirToCreate = new File(databasePath);
			if (dirToCreate.exists()) {				
				File file = new File(dirToCreate, fileName + ".png");
				imagePath = file.toString();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagePath;
	}

	/**
	 * Formats to one decimal with DecimalFormat's default HALF_EVEN rounding, e.g. 12.35 gives
	 * "12.4" and 12.25 gives "12.2". Any failure, including a null input, gives "0.0".
	 */
	@SuppressLint("NewApi")
	public String getOneDecimalFormatedValue(BigDecimal odometer){
		String adjOdometer = "0.0";
		try {
			DecimalFormat formatterXX  = new DecimalFormat("0.0");
			adjOdometer = formatterXX.format(odometer);
		} catch (Exception e) {
		}
		return adjOdometer;
	}
	
	/**
	 * Current time in UTC, in the same ISO pattern with a literal Z that the rest of the class
	 * stores and parses.
	 */
	public String getCurrentDateGMT(){
		String currentTime ="";
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
			currentTime = sdf.format(new Date());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentTime;
	}
	
	
	
	/**
	 * Reads the name at index 2 of the location array built in createOrModifyTable. A value with
	 * no double quote cannot hold that string, so it returns "" without parsing.
	 */
	public String getLocationNameFromLocationField(String json) {
		String locName = "";
		try {
			if(json.contains("\"")) {
				JSONArray jsonArray = new JSONArray(json);
				locName = jsonArray.getString(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locName;
	}
	
	/**
	 * Pulls the linked record uuid out of the links JSON text on the cursor's current row. The
	 * Vehicle pair is removed first ("Vehicle" plus the three characters ":" is 10), then the text
	 * between the last ':'+2 and the last quote is taken. For example
	 * {"Vehicle":"v1","IFTA":"abc"} becomes {,"IFTA":"abc"} and then abc. This relies on there
	 * being no spaces after colons.
	 */
	public String getExpenseOrIftaUuidFromLink(Cursor linkCursor) {
		String expenseUuid = "";
		try {
			if(linkCursor.getCount() > 0 && !linkCursor.getString(0).equals("") && linkCursor.getString(0).contains(":")) {
				expenseUuid = linkCursor.getString(0);
				if(expenseUuid.contains("Vehicle")) {
					String s1 = expenseUuid.substring(expenseUuid.lastIndexOf("Vehicle") + 10);
					expenseUuid = expenseUuid.replace("\"Vehicle\":\"" + s1.substring(0, s1.indexOf('"'))+"\"" , "");
				}
				if(expenseUuid.contains(":")){
					expenseUuid = expenseUuid.substring(expenseUuid.lastIndexOf(":") + 2, expenseUuid.lastIndexOf('"'));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return expenseUuid;
	}
	
	/**
	 * Adds the Fuel column to IFTA if it is missing, then sets the first "IFTA Type" field to
	 * eventVal. For "PTO End" and "Fuel" it inserts an empty sticky Fuel field at list index 4
	 * (position 5) and moves two metadata rows to positions 6 and 7. Those rows are picked by the
	 * instance uuid field, not by an argument.
	 */
	public void getIFTARecord(ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, ArrayList<String> vehicleUUID, String eventKey, String eventVal) {
		if (checkTable("IFTA")) {
			Cursor cursor = dbAdapter.rawQuery("SELECT * FROM IFTA LIMIT 1", null);
			cursor.moveToFirst();
			if(cursor.getColumnIndex("Fuel") == -1){
				try {
					dbAdapter.execSQL("ALTER TABLE IFTA ADD COLUMN Fuel Text");
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		int i = 0;
		for(Field field: fields) {
			if(field.name.equals("IFTA Type")) {
				field.val = eventVal;
				fields.set(i, field);
				break;
			}
			i = i+1;
		}
		if(eventVal.equals("PTO End") || eventVal.equals("Fuel")){
			Field field = new Field();
			field.name = "Fuel";
			field.type = "STRING";
			field.extendedtype = "Text";
			field.val = "";
			field.Removable = "0";
			field.isSticky = "1";
			field.isDefault = "1";
			field.position = 5;
	        // add(4, ...) needs at least four fields in the list, or it throws
	        // IndexOutOfBoundsException.
	        fields.add(4, field);	        
	        dbAdapter.execSQL("UPDATE attribute_metadata SET position = 6 WHERE attributeName = 'Equipment_Number' AND uuid = "+sqlString(uuid));
	        dbAdapter.execSQL("UPDATE attribute_metadata SET position = 7 WHERE attributeName = 'State/Prov' AND uuid = "+sqlString(uuid));
		}	    
	}
	
	/**
	 * Follows an Expense record's links to its IFTA record and returns that record's Fuel, Start
	 * and Equipment_Number where those columns exist. If several rows match, later rows overwrite
	 * earlier ones. The map is empty when either table is missing, no link is found, or an error
	 * occurs.
	 */
	public Map<String, String> getIFTADetailsForExpenseRecord(String uuid) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			if (checkTable("IFTA") && checkTable("Expense")) {
				Cursor cursorLinks = dbAdapter.rawQuery(
						"SELECT links FROM Expense WHERE deleted != 1 AND uuid = ?",
						new String[] { uuid });
				cursorLinks.moveToFirst();
				String iftaUUID = getExpenseOrIftaUuidFromLink(cursorLinks);
				cursorLinks.close();
				Cursor iftaCursor = select("*", "IFTA", "WHERE deleted != 1 AND uuid = " + sqlString(iftaUUID));
				if(!iftaUUID.equals("") && iftaCursor != null && iftaCursor.getCount() > 0){
					for(int i = 0; i < iftaCursor.getCount(); i++) {
						int fuelIndex = iftaCursor.getColumnIndex("Fuel");
						if(fuelIndex >= 0) {
							map.put("Fuel", iftaCursor.getString(fuelIndex));
						}
						int startIndex = iftaCursor.getColumnIndex("Start");
						if(startIndex >= 0) {
							map.put("Start", iftaCursor.getString(startIndex));
						}
						int equipmentNumberIndex = iftaCursor.getColumnIndex("Equipment_Number");
						if(equipmentNumberIndex >= 0){
							map.put("Equipment_Number", iftaCursor.getString(equipmentNumberIndex));
						}
						iftaCursor.moveToNext();
					}
					iftaCursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Prompts only when a recent off-duty reset exists and no duty-log entry starts after it. In
	 * that case it prompts if there is an entry in the last 24 hours and either no Certified
	 * telemetry exists or the last one is more than 24 whole hours old. For example, a
	 * certification 30 h ago plus an entry 5 h ago gives true; one 24 h 59 min ago gives 24 whole
	 * hours and so false.
	 */
	public boolean promptToCertifyRecord(String activity){
		boolean promptCertify = false;
		Map dataMap = null;
		try {
			try {
				dataMap = (Map) SharedPrefUtil.readObject(getActivity(), "SummaryDataMap");
			} catch (Exception e) {
				e.printStackTrace();
			}
			DateTime recentResetTime = new ApplicationUtil(getActivity()).recentOffDutyResetEnd(dataMap, activity);
			if(recentResetTime != null) {
				try {
					Cursor dutylogCursor = dbAdapter.rawQuery("SELECT uuid FROM DriverLog WHERE deleted != 1 AND DATETIME(Start) >= DATETIME('"
							+ recentResetTime + "') ORDER BY Start DESC LIMIT 1 ", null);
					dutylogCursor.moveToFirst();
					if(dutylogCursor.getCount() == 0) {
						DateTime now = new DateTime(DateTimeZone.UTC);
						DateTime nowMinus24 = now.minusDays(1);
						Cursor cursorTelemetryCertify = dbAdapter.rawQuery("SELECT Date FROM Telemetry WHERE deleted != 1 AND Type = 'Certified' ORDER BY Date DESC LIMIT 1 ", null);
						cursorTelemetryCertify.moveToFirst();
						Cursor dutylogCursor24 = dbAdapter.rawQuery("SELECT uuid FROM DriverLog WHERE deleted != 1 AND DATETIME(Start) >= DATETIME('"
								+ nowMinus24 + "') AND DATETIME(Start) <= Datetime('"+ now + "') ORDER BY Start DESC LIMIT 1 ", null);
						dutylogCursor24.moveToFirst();
						if(cursorTelemetryCertify.getCount() > 0) {
							DateTime certifiedDate = new DateTime(cursorTelemetryCertify.getString(cursorTelemetryCertify.getColumnIndex("Date")));
							int hours = Hours.hoursBetween(certifiedDate, now).getHours();
							if(hours > 24 && dutylogCursor24.getCount() > 0) {
								promptCertify = true;
							}
						}else if(dutylogCursor24.getCount() > 0) {
							promptCertify = true;
						}
						
						dutylogCursor24.close();
						cursorTelemetryCertify.close();
					} else {
						promptCertify = false;
					}
					dutylogCursor.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return promptCertify;
	}
	
	/**
	 * Initializes the database adapter if it has not been created yet.
	 */
	public void initializeDbAdapter(Context context){
		try {
			// Lets code that never attaches this fragment use the database helpers, and never
			// replaces an adapter already set by onAttach.
			if(dbAdapter == null){
				dbAdapter = IDDLDbAdapter.getInstance(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
