/*
 * Uploads locally changed records to the web service in one pass per run() call. It first posts
 * any pending OfflineVehicleSharing rows in one batch. It then walks a fixed list of tables,
 * builds a JSON document for each unsynced row from its columns plus one entry per
 * attribute_metadata row (values read through getvalue), and posts it with basic authentication
 * from the stored SOURCE and PASSWORD settings. A 409 reply is resolved by fetching the server
 * copy through callService, merging the edit-access list and posting again. After a successful
 * post, flagged attachments are sent through uploadAttachment, and each upload's returned revision
 * is passed on to the next.
 */
package com.valvotec.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.lorvatix.util.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;
import com.valvotec.util.retrofit.ForegroundServiceGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Each run() call reads the credentials afresh and makes one pass over all tables, so one instance
 * can be run repeatedly.
 */
public class UploadDataComponent implements Runnable {

	/**
	 * Base directory for attachment images; the code appends uuid + "/" + key + ".png" to it
	 * directly, with no separator added.
	 */
	String filePath = "";

	Handler handler;
	Context context;
	ApplicationUtil appUtil;
	IDDLDbAdapter dbAdapter;

	/**
	 * Set at the start of each run(); used for the Basic header of every post and for the Retrofit
	 * services in callService and uploadAttachment.
	 */
	private String source;
	private String password;

	/**
	 * The cast requires the context to be a GlobalData instance, otherwise construction throws
	 * ClassCastException.
	 */
	public UploadDataComponent(Context context) {
		this.context = context;
		appUtil = new ApplicationUtil(context);
		filePath = ((GlobalData) context).getMultiMediaFilePath();
		dbAdapter = IDDLDbAdapter.getInstance(context);
	}

	@Override
	public void run() {
		LocationService.getInstance(context).registerForLocationUpdates();

		// Tables are uploaded in this order; any table that does not exist in the local database
		// is skipped.
		String[] table = { "IDDLDriverInformation", "Vehicle", "IDDLInspection", "IDDLInspectionFailure", "DriverLog", "Load",
				"Activity", "History", "Expense", "Contact", "IFTA", "Telemetry", "Settings","GEOFenceActivity" };

		source = appUtil.getSetting(context, "SOURCE", "");
		password = appUtil.getSetting(context, "PASSWORD", "");

		// Without both credentials nothing is sent: notification 1 is cancelled and the pass ends
		// before any network call.
		if (TextUtils.isEmpty(source) || TextUtils.isEmpty(password)) {
			Common.cancelNotification(context, 1);
			return;
		}

		// Notification 1 stays up during the pass; the cancel at the end runs after normal
		// completion or a caught exception.
		Common.showNotification(context, 1);
		String webServiceBaseUrl = ConnectionUtil.getWebServiceBaseUrl(context);

		try {
			// This return leaves the try block, so the cancel call at the end of run() is not
			// reached on this path.
			if (!ConnectionUtil.isConnectedToNetwork(context)) {
				appUtil.showToastMessage("No Internet Connection!",
						Toast.LENGTH_LONG);
				return;
			}

			// The flag is only reset here; nothing else in this method reads it.
			if (appUtil.getSetting(context, "syncflag", "false")
					.equals("true")) {

				appUtil.setSetting(context, "syncflag", "false");

			}

			Log.d("SERVICE", "UPLOAD SERVICE RUNNING");

			boolean isSyncAll = SharedPrefUtil.getSetting(context,
					"SyncDeviceRecord", "false").equals("true");

			// start the device record sync service when requested
			if (isSyncAll) {
				Intent service = new Intent(context, AsyncHandlerService.class);
				context.startService(service);
			}
			
			CommonData commonData = new CommonData(context);
			commonData.checkSubscription();

			Cursor c = null;
			// Keys are content_id values of rows with a non-empty assignment; filled before the
			// batch post, so Vehicle uploads are still tagged OffLineSharedVehicle even if that
			// post succeeds and empties the table.
			HashMap<String, String> shareList = new HashMap<String, String>();
			if (appUtil.checkTableExists("OfflineVehicleSharing")) {
				Common common = new Common();
				// Spaces in the stored zone become underscores before lookup, e.g. "US Eastern"
				// becomes "US_Eastern"; the default is "GMT".
				String zone = appUtil.getSetting(context, "ZoneID", "GMT").replace(" ", "_");
				String timeZone = common.getTimeZoneId(zone);
				try {
					c = dbAdapter.rawQuery(
							"SELECT * FROM OfflineVehicleSharing WHERE assignment != ''",
							null);
					if (c != null) {
						if (c.moveToFirst()) {
							JSONArray jArr = new JSONArray();
							while (!c.isAfterLast()) {
								// Columns are read by position from SELECT *, so the table's
								// column order must be content_id, assignment, start, admin,
								// isNewEquipment.
								shareList.put(c.getString(0), c.getString(0));

								JSONObject updateObj = new JSONObject();
								updateObj.put("content_id", c.getString(0));
								updateObj.put("assignment", c.getString(1));
								updateObj.put("start", c.getString(2));
								updateObj.put("admin", c.getString(3));
								updateObj.put("isNewEquipment", c.getString(4));
								updateObj.put("TimeZone", timeZone);

								jArr.put(updateObj);
								c.moveToNext();
							}

							// All pending sharing rows go in one JSON array to manageTrip, with a
							// 20 s connection timeout.
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(
									client.getParams(), 20000);
							HttpPost post = new HttpPost(webServiceBaseUrl+"manageTrip");
							StringEntity entity = new StringEntity(
									jArr.toString());
							entity.setContentType("application/json;charset=UTF-8");
							post.setEntity(entity);
							String userpass1 = source + ":"
									+ password;

							// NO_WRAP keeps the header value on one line with no trailing
							// newline.
							post.setHeader(
									"Authorization",
									"basic "
											+ Base64.encodeToString(
													userpass1.getBytes(), Base64.NO_WRAP));
							HttpResponse response = client.execute(post);

							// The table is cleared only for a 200 reply whose success field is
							// "true"; any other outcome leaves the rows for the next run.
							if (response.getStatusLine().getStatusCode() == 200) {
								JSONObject json = new JSONObject(
										convertHttpResponse(response));
								// A missing success field throws JSONException, which the catch
								// below logs.
								if (json.getString("success").equals("true")) {
									dbAdapter.execSQL("DELETE FROM OfflineVehicleSharing");
								}

							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.i("     Exception: SyncTimer [OfflineVehicleSharing] "
							+ e.getMessage());
				} finally {
					if (c != null) {
						if (!c.isClosed()) {
							c.close();
						}
					}
				}
			}

			for (int j = 0; j < table.length; j++) {
				if (!appUtil.checkTableExists(table[j])) {
					continue;
				}
				String tableName = table[j];
				// Matches rows whose synced value is anything other than '1'; in SQL a NULL synced
				// value does not satisfy != and is not selected.
				Cursor cursor = dbAdapter.rawQuery("SELECT * FROM " + tableName
						+ " WHERE synced != '1'", null);
				// The row loop runs getCount() times, so every path through its body advances the
				// cursor exactly once, either before a continue or at the bottom.
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					String MWEditAccess = cursor.getString(cursor.getColumnIndex("MWEditAccess"));
					String owner = cursor.getString(cursor.getColumnIndex("owner"));
					String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

					// Records this user may not update are marked synced locally without being
					// sent, so they are not selected again.
					if (!appUtil.canUpdateRecord(MWEditAccess, owner, tableName)) {
						dbAdapter.execSQL("UPDATE " + tableName
								+ " SET synced = '1' WHERE uuid = '" + uuid + "'");
						cursor.moveToNext();
						continue;
					}
					
					// Stores the row's raw links value under the setting "Link" + table name
					// before the document is built.
					appUtil.setSetting(context,"Link"+tableName,cursor.getString(cursor.getColumnIndex("links")));

					JSONObject json = new JSONObject();
					String url;
					String str;

					try {
						url = webServiceBaseUrl+"content/" + uuid;
						json.put("source", source);
						json.put("contentClass", tableName);

						// A NULL coordinate is sent as 0; otherwise the float value is widened to
						// double.
						double longitude = (cursor.getString(cursor
								.getColumnIndex("longitude")) != null ? cursor
								.getFloat(cursor.getColumnIndex("longitude")) : 0);

						json.put("longitude", longitude);

						double latitude = (cursor.getString(cursor
								.getColumnIndex("latitude")) != null ? cursor
								.getFloat(cursor.getColumnIndex("latitude")) : 0);
						json.put("latitude", latitude);

						String location = cursor.getString(cursor
								.getColumnIndex("locationName")) != null ? cursor
										.getString(cursor.getColumnIndex("locationName")) : "";
										json.put("locationName", location);

										// Links are sent only when the text is longer than 10
										// characters.
										if (cursor.getString(
												cursor.getColumnIndex("links")) != null
												&& cursor.getString(cursor.getColumnIndex("links"))
												.length() > 10) {

											String jsonobj = cursor.getString(cursor.getColumnIndex("links"));
											// stored links may end with a trailing comma instead of a closing brace
											if (jsonobj.endsWith(",")) {
												// For example {"a":"b", becomes {"a":"b"} before
												// parsing.
												jsonobj = (jsonobj.substring(0,
														jsonobj.length() - 1))
														+ "}";
											}

											json.put("links", new JSONObject(jsonobj));
										}
										// Any non-zero deleted value sends deleted: true;
										// otherwise the key is omitted.
										if (cursor.getInt(cursor
												.getColumnIndex("deleted")) != 0) {
											json.put("deleted", true);
										}

										// An empty created value is left out; the column must not
										// be NULL, since equals is called on it directly and the
										// exception would skip the row for this run.
										if (!(cursor.getString(cursor
												.getColumnIndex("created")).equals(""))) {
											json.put("created", cursor.getString(cursor
													.getColumnIndex("created")));
											Log.d("date created", cursor.getString(cursor
													.getColumnIndex("created")));
										}
										if (!(cursor.getString(cursor
												.getColumnIndex("modified")).equals(""))) {
											json.put("modified", cursor.getString(cursor
													.getColumnIndex("modified")));
											Log.d("date modified", cursor.getString(cursor
													.getColumnIndex("modified")));
										}

										// The text between the first [ and the first ] is split on
										// commas after quotes are removed, e.g. ["u1","u2"] gives
										// the array [u1, u2]; spaces after commas are kept. Empty
										// and "[]" values send no MWEditAccess.
										String edit = (cursor.getString(cursor
												.getColumnIndex("MWEditAccess")) == null ? ""
												: cursor.getString(cursor
														.getColumnIndex("MWEditAccess")));
										edit = edit.trim();
										if (!(edit.equals(""))) {

											if (!(edit.equals("[]"))) {
												edit = edit.substring(edit.indexOf("[") + 1,
														edit.indexOf("]"));
												edit = edit.replaceAll("\"", "");
												String[] editArray = edit.split(",");

												JSONArray jArr = new JSONArray();
												for (int p = 0; p < editArray.length; p++) {
													jArr.put(editArray[p]);

												}
												json.put("MWEditAccess", jArr);
											}
										}

										if (!(cursor.getString(cursor
												.getColumnIndex("rev")).equals(""))) {
											json.put("_rev", cursor.getString(cursor
													.getColumnIndex("rev")));

										}

										// source was first set to the credential source above and
										// is overwritten here by the row's own source column.
										json.put("_id", uuid);
										json.put("owner", cursor.getString(cursor
												.getColumnIndex("owner")));
										json.put("source", cursor.getString(cursor
												.getColumnIndex("source")));

										// Each metadata row becomes a key in the document, and
										// position order decides the order in which the entries
										// are added.
										Cursor attribute_metadata = dbAdapter.rawQuery(
												"SELECT * FROM attribute_metadata WHERE uuid = '"
														+ uuid + "' ORDER BY position ASC", null);
										attribute_metadata.moveToFirst();

										for (int metaDataPosition = 0; metaDataPosition < attribute_metadata
												.getCount(); metaDataPosition++) {
											String name = "", type = "", extendedType = "";
											int position = 0;
											String value = "";

											try {

												type = (attribute_metadata.getString(attribute_metadata
														.getColumnIndex("type")));
												extendedType = (attribute_metadata.getString(attribute_metadata
														.getColumnIndex("extendedType")));
												position = Integer.parseInt(attribute_metadata
														.getString(attribute_metadata
																.getColumnIndex("position")));
												String attributeName = (attribute_metadata
														.getString(attribute_metadata
																.getColumnIndex("attributeName")));

												// Underscores become spaces, e.g. Black_Box_Serial
												// becomes the key "Black Box Serial" used in
												// conflict handling below.
												name = attributeName.replace("_", " ");

												// Reads the column named by the underscore form of
												// attributeName from this record's row.
												value = getvalue(attribute_metadata.getString(attribute_metadata
														.getColumnIndex("attributeName")),
														tableName, "WHERE uuid = '"
																+ uuid + "'");

												if(attribute_metadata
														.getString(attribute_metadata
														.getColumnIndex("attributeName")).equals("Time_Zone")){
													value = value.replace(" ","_");
												}

												Object objects = value;

												// ARRAY values are parsed as JSON arrays. A Location
												// with a NULL or empty value gets a default
												// five-element array. Text that does not parse is
												// sent as "", and an empty value ends up as 0 or ""
												// through the null rule below.
												if (type.equals("ARRAY")) {

													if(extendedType.equals("Location")){
														if (value != null) {
															if(value.equals("")){
																value = "[0,0, "+"\""+"\""+", 0, 0]";
																objects = value;
															}

														}else{
															value = "[0,0, "+"\""+"\""+", 0, 0]";
															objects = value;
														}
													}

													if (!(TextUtils.isEmpty(value))) {

														try {
															objects = new JSONArray(value);
														} catch (JSONException e) {
															objects = "";
															LoggerFactory.getLogger("BB_LOGS").info("     Corrupt Array Field Attribute  [" + name + "] >>" + uuid);
															e.printStackTrace();
														}
													} else {
														objects = null;
													}
												} else {

													// Boolean sends 1 only for exactly "1", otherwise 0.
													// Integer is parsed as BigDecimal, so "12.50" keeps
													// its scale; text that is not a number throws and
													// falls to the catch.
													if (extendedType.equals("Boolean")) {
														if (TextUtils.isEmpty(value)) {
															objects = 0;
														} else {
															objects = value.equals("1") ? 1 : 0;
														}
													} else if (extendedType.equals("Integer")) {
														if (!TextUtils.isEmpty(value)) {
															objects = new BigDecimal(value);
														} else
															objects = 0;
													}
												}
												// A NUMBER type with no value is sent as 0, and any
												// other type as "".
												if (objects == null) {
													if (type.equals("NUMBER")) {
														objects = 0;
													} else {
														objects = "";
													}
												}

												// The metadata cursor is advanced on both the normal
												// path and the catch path, so one bad attribute does
												// not stop the loop.
												attribute_metadata.moveToNext();
												JSONObject jsonTemp = new JSONObject();
												jsonTemp.put("extendedTypeName", extendedType);
												jsonTemp.put("position", position);
												jsonTemp.put("attributeName", name);
												jsonTemp.put("value", objects);
												jsonTemp.put("defaultValue", JSONObject.NULL);
												jsonTemp.put("name", name);
												jsonTemp.put("type", type);

												json.put(name, jsonTemp);

											} catch (Exception e) {
												e.printStackTrace();

												LogUtil.i("     Exception: SyncTimer JSON Data [Uploads = " + uuid + "]" + e.getMessage());

												Object objects;
												if (type.equals("NUMBER")) {
													objects = 0;
												} else {
													objects = "";
												}

												attribute_metadata.moveToNext();
												JSONObject jsonTemp = new JSONObject();
												jsonTemp.put("extendedTypeName", extendedType);
												jsonTemp.put("position", position);
												jsonTemp.put("attributeName", name);
												jsonTemp.put("value", objects);
												jsonTemp.put("defaultValue", JSONObject.NULL);
												jsonTemp.put("name", name);
												jsonTemp.put("type", type);
												json.put(name, jsonTemp);
											}
										}
										attribute_metadata.close();

										// An invalid Vehicle document is skipped without being
										// marked synced, so it is selected and checked again next
										// run.
										if(tableName.equals("Vehicle")){
											JsonObject obj = (JsonObject) new JsonParser().parse(json.toString());
											if(!appUtil.isValidJsonData(obj)){
												LoggerFactory.getLogger("BB_LOGS").info("     Corrupt vehicle record found [SyncTimer] "+uuid);
												cursor.moveToNext();
												continue;
											}
										}

										if (tableName.equals("Vehicle")) {
											if (shareList.containsKey(uuid)) {
												json.put("OffLineSharedVehicle", "true");
											}
										}

										str = json.toString();
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.i("     Exception: SyncTimer [Uploads = " + uuid + "]"
								+ e.getMessage());
						cursor.moveToNext();
						continue;
					}

										HttpResponse response;

										// One client per record; it is reused for the repost in
										// the 409 branch.
										HttpClient client = new DefaultHttpClient();

										HttpConnectionParams.setConnectionTimeout(
												client.getParams(), 20000);

					try {
										// checking internet is connected or not
										if (ConnectionUtil.isConnectedToNetwork(context)) {
											Log.d("online status ", "true");
											HttpPost post = new HttpPost(url);
											StringEntity entity = new StringEntity(str);
											Log.d("json data", str);

											entity.setContentType("application/json;charset=UTF-8");
											post.setEntity(entity);
											String userpass = source
													+ ":" + password;

											post.setHeader(
													"Authorization",
													"basic "
															+ Base64.encodeToString(
																	userpass.getBytes(), Base64.NO_WRAP));
											response = client.execute(post);

											int statusCode = response.getStatusLine()
													.getStatusCode();

											String MyrevInfo = "";

											// A record without attachments is marked synced at
											// once with the returned revision. With attachments,
											// only MyrevInfo is set, and synced is written after
											// the uploads below.
											if (200 == statusCode) {

												try {
													String str1 = convertHttpResponse(response);

													Log.i("Sync response string :"
															+ tableName, str1);
													JSONObject json1 = new JSONObject(str1);

													if (cursor.getString(
															cursor.getColumnIndex("attachments"))
															.equals("")) {
														dbAdapter.execSQL("UPDATE "
																+ tableName + " SET rev = "
																+ DatabaseUtils.sqlEscapeString(json1.getString("_rev"))
																+ ", synced = '1' WHERE uuid = '" + uuid
																+ "'");
														MyrevInfo = json1
																.getString("_rev");
													} else {

														MyrevInfo = json1
																.getString("_rev");
													}

													// remove the record from the offline sharing table
													dbAdapter.execSQL("DELETE FROM OfflineVehicleSharing WHERE content_id = '"
															+ uuid + "'");

												} catch (Exception e) {
													e.printStackTrace();
													LogUtil.i("     Exception: SyncTimer [Update revision] " + e.getMessage());
												}

												Log.i("Yes", tableName + " : Synced ");

												// Refreshes the screen through a "fragmentupdater"
												// broadcast only while CurrentView is "nonsync".
												if (appUtil.getSetting(context,
														"CurrentView", "")
														.equalsIgnoreCase(
																"nonsync")) {
													Intent intent = new Intent(
															"fragmentupdater");
													intent.putExtra("key", "data");
													context.getApplicationContext()
													.sendBroadcast(intent);
												}

											}
											else if (403 == statusCode) {
												// permission denied to update this record 
												LoggerFactory.getLogger("BB_LOGS").info("Permission denied to update record: [" + uuid +"]");

												// A 403 is treated as final: the row is marked
												// synced so it is not retried.
												dbAdapter.execSQL("UPDATE "
														+ tableName
														+ " SET synced = '1' WHERE uuid = '"
														+ uuid + "'");

												cursor.moveToNext();
												continue;


											}
											else if (409 == statusCode) { // Conflict
												// The error body is consumed so the same client can
												// be used for the repost below.
												org.apache.http.util.EntityUtils.consume(response.getEntity());
												// handle
												// response
												// here ...

												JsonObject result = callService(source,
														password, uuid, webServiceBaseUrl);

												try {

													if (result != null) {
														JSONObject obj = new JSONObject(
																result.toString());
														String links = null;

														// The server's links value is kept as its string
														// form and written to the row after a successful
														// repost.
														if (obj.has("links")) {
															String linkGet = obj
																	.getString("links");
															links = linkGet;
														} else {
															links = "";
														}

														// Holds the text of the local JSON array; the
														// membership test below is a substring match on that
														// text.
														String localAccess = "";
														if (json.has("MWEditAccess")) {
															localAccess = json.getString("MWEditAccess");
														} else {
															localAccess = "";
														}

														String serverAccess = "";
														if (obj.has("MWEditAccess")) {
															serverAccess = obj.getString("MWEditAccess");
														} else {
															serverAccess = "";
														}
														MyrevInfo = "";

														JSONArray jArrServerMerge = null;

														// If the local list contains the user, add the user to the server list,
														// otherwise remove the user from it; then send the merged object to the server.

														// current time in UTC for the modified field
														SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
														fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
														String modifiedDate = fmt.format(new Date());

														String systemUserId = appUtil.getSetting(context,
																"OWNER ","");
														serverAccess = serverAccess.trim();

														// When the local list includes the user, the user is
														// appended to the server list. Otherwise every
														// occurrence is removed, e.g. server ["u1","u2"] and
														// user u1 give ["u2"].
														JSONArray jArr=new JSONArray();
														if(localAccess.contains(systemUserId)){
															if(serverAccess.equals("")){
																jArrServerMerge=new JSONArray();
																jArrServerMerge.put(systemUserId);
															}else {
																//Server List contains data
																jArrServerMerge = new JSONArray(serverAccess);
																jArrServerMerge.put(systemUserId);
															}
														}
														else{
															if(serverAccess.equals("")){
																jArrServerMerge=new JSONArray();
															}else {
																jArr = new JSONArray(serverAccess);
																List<String> myList = new ArrayList<String>();
																for (int q = 0; q < jArr.length(); q++) {
																	// check item is equal with my
																	// name or not if not then add this
																	// item in list
																	if(!jArr.getString(q).equals(systemUserId)){
																		myList.add(jArr.getString(q));
																	}
																}
																jArrServerMerge = new JSONArray(myList);
															}
														}
														// When the server copy has no MWEditAccess, its
														// Black Box Serial value is replaced with the local
														// one, which requires that key in the local
														// document; otherwise the exception is logged by the
														// catch below.
														if(obj.has("MWEditAccess")){
															obj.remove("MWEditAccess");
														}
														else{
															if(obj.has("Black Box Serial")){
																JSONObject obj2=obj.getJSONObject("Black Box Serial");
																obj2.put("value",json.getJSONObject("Black Box Serial").get("value"));
																obj.remove("Black Box Serial");
																obj.put("Black Box Serial",obj2);

															}
														}

														// An empty merged list sends no MWEditAccess key at
														// all.
														if(jArrServerMerge.length()>0){
															obj.put("MWEditAccess",jArrServerMerge);
														}
														// The server copy is sent back with modified set to
														// the current UTC time.
														obj.remove("modified");
														obj.put("modified", modifiedDate);
														if (tableName.equals("Vehicle")) {
															if (shareList.containsKey(uuid)) {
																obj.put("OffLineSharedVehicle", "true");
															}
														}

														String obj4 = obj.toString();

														HttpPost post456 = new HttpPost(url);
														StringEntity entity456 = new StringEntity(
																obj4);
														Log.d("json data", obj4);
														entity456
														.setContentType("application/json;charset=UTF-8");
														post456.setEntity(entity456);

														String userpass456 = source
																+ ":" + password;
														post456.setHeader(
																"Authorization",
																"basic "
																		+ Base64.encodeToString(
																				userpass456
																				.getBytes(),
																				Base64.NO_WRAP));
														HttpResponse response456 = client
																.execute(post456);
														// statusCode now holds the repost's status, so a
														// successful repost also leads into the attachment
														// step below, using the new revision.
														statusCode = response456
																.getStatusLine()
																.getStatusCode();
														// On success the row takes the revision, links,
														// merged access list and server modified time, and
														// is marked synced. Any other status is only logged,
														// and the row is retried next run.
														if (statusCode == 200) {

															JSONObject json456 = new JSONObject(
																	convertHttpResponse(response456));
															MyrevInfo = json456
																	.getString("_rev");
															String modifiedNew = json456
																	.getString("modified");

															// executing update query

															dbAdapter.execSQL("UPDATE "
																	+ tableName
																	+ " SET rev="
																	+ DatabaseUtils.sqlEscapeString(MyrevInfo)
																	+ ", links = "
																	+ DatabaseUtils.sqlEscapeString(links)
																	+ ", MWEditAccess = "
																	+ DatabaseUtils.sqlEscapeString(String.valueOf(jArrServerMerge))
																	+ ", modified = "
																	+ DatabaseUtils.sqlEscapeString(modifiedNew)
																	+ ", synced = '1' WHERE uuid = '"
																	+ uuid
																	+ "'");

															Log.i("Yes",
																	tableName
																	+ " : Conflicted Synced ");

															if (tableName.equals("Vehicle")) {
																// remove the vehicle from the offline sharing table
																try
																{
																	dbAdapter.execSQL("DELETE FROM OfflineVehicleSharing WHERE content_id = '"
																			+ uuid + "'");
																}
																catch(Exception e)
																{
																	e.printStackTrace();
																	LogUtil.i("     Exception: SyncTimer [DELETE FROM OfflineVehicleSharing] "
																			+ e.getMessage());
																}
															}

															if (appUtil
																	.getSetting(
																			context,
																			"CurrentView",
																			"")
																			.equalsIgnoreCase(
																					"nonsync")) {
																Intent intent = new Intent(
																		"fragmentupdater");
																intent.putExtra(
																		"key",
																		"data");
																context.getApplicationContext()
																.sendBroadcast(
																		intent);
															}

														} else {
															Log.i("NOT SYNCED !!!!!",
																	tableName + " : AGAIN CONFLICT *********");
														}
													}

												} catch (Exception e) {
													LoggerFactory.getLogger("BB_LOGS").info("     Exception in conflict resolution = ", e);
													e.printStackTrace();
												}
											}

											// need to update
											// attachment if exist
											if (200 == statusCode
													&& !cursor.getString(
															cursor.getColumnIndex("attachments"))
															.equals("")
															&& !TextUtils.isEmpty(MyrevInfo)) {
												JSONObject json1;
												try {

													// The attachments column holds a JSON object keyed
													// by attachment name, and each value carries a
													// content_type.
													json1 = new JSONObject(
															cursor.getString(cursor
																	.getColumnIndex("attachments")));
													Iterator<?> keys = json1.keys();
													File image = null;
													boolean allAttachmentsUploaded = true;
													while (keys.hasNext()) {
														Boolean isExist = false;
														String key = (String) keys.next();

														// Only attachments flagged in shared preferences
														// under uuid + key are sent; others are left as they
														// are.
														if (SharedPrefUtil.getBoolean(context,
																uuid + key, false)) {

															JSONObject jsonTemp = new JSONObject(
																	json1.getString(key));

															String content_type = jsonTemp
																	.getString("content_type");
															String imageUrl = webServiceBaseUrl+"content/"
																	+ uuid + "/"
																	+ URLEncoder.encode(key, "UTF-8")
																	+ "?contentType=" + content_type
																	+ "&rev=" + MyrevInfo;

															// Only image/jpg entries are looked up on disk as
															// key.png; other types keep isExist false, so their
															// flag is cleared without an upload.
															if (content_type.equals("image/jpg")) {
																String imagePath = filePath + uuid + "/"
																		+ key + ".png";

																image = new File(imagePath);

																if (image.exists() && 0 < image.length()) {
																	isExist = true;
																} else {
																	isExist = false;
																}

																if (isExist) {
																	try {
																		// The file is decoded and rewritten in place as PNG
																		// before it is uploaded.
																		Bitmap bitmap = new Common().decodeBitmapFromFilePath(image.getAbsolutePath());

																		if(bitmap!=null) {
																			FileOutputStream out = new FileOutputStream(
																					image);
																			bitmap.compress(
																					Bitmap.CompressFormat.PNG,
																					50, out);
																			out.flush();
																			out.close();
																		}
																	} catch (Exception e) {
																		e.printStackTrace();
																		Log.v("log_tag",
																				e.toString());
																		Log.i("images",
																				" : png images Error");
																		LogUtil.i("     Exception: SyncTimer [PNG images Error] "
																				+ e
																				.getMessage());
																	}
																}
															}

															if (!isExist) {
																LoggerFactory.getLogger("BB_LOGS").info("     Attachment is not exist: ["
																		+ uuid + "] Name: [" + key + ".png]");
															}

															// Revisions chain: if the record is at rev R1 and an
															// upload returns R2, the next attachment is sent
															// with R2.
															String attachmentRev = MyrevInfo;
															if (isExist) {
																String pathToList = image
																		.toString();
																attachmentRev = uploadAttachment(
																		pathToList,
																		key,
																		content_type,
																		uuid,
																		MyrevInfo);
																// An empty return means the upload failed, so the
																// record will not be marked synced below.
																if (!TextUtils.isEmpty(attachmentRev)) {
																	MyrevInfo = attachmentRev;
																} else {
																	allAttachmentsUploaded = false;
																}
															}

															// A missing file still has its flag cleared, so it
															// is not retried; a failed upload leaves the flag in
															// place for the next run.
															if ((!TextUtils
																	.isEmpty(attachmentRev))
																	|| !isExist) {
																dbAdapter.execSQL("UPDATE "
																		+ tableName
																		+ " SET rev = "
																		+ DatabaseUtils.sqlEscapeString(String.valueOf(attachmentRev))
																		+ " WHERE uuid = '"
																		+ uuid + "'");

																Log.d("current activity",
																		appUtil.getSetting(
																				context,
																				"CurrentView",
																				""));

																if (appUtil
																		.getSetting(
																				context,
																				"CurrentView",
																				"")
																				.equalsIgnoreCase(
																						"nonsync")) {
																	Intent intent = new Intent(
																			"fragmentupdater");
																	intent.putExtra(
																			"key",
																			"data");
																	context.getApplicationContext()
																	.sendBroadcast(
																			intent);

																}

																// Clearing the flag keeps this attachment from being
																// sent on later runs.
																SharedPrefUtil.removeSetting(context, uuid + key);
															}

														}

													}

													// The final revision write uses MyrevInfo, the
													// latest revision after the attachment uploads; the
													// record is marked synced only if no upload failed.
													if (!TextUtils
															.isEmpty(MyrevInfo)) {
														dbAdapter.execSQL("UPDATE "
																+ tableName
																+ " SET rev = "
																+ DatabaseUtils.sqlEscapeString(MyrevInfo)
																+ (allAttachmentsUploaded ? ", synced = '1'" : "")
																+ " WHERE uuid = '"
																+ uuid + "'");
													}

												} catch (JSONException e1) {
													// Only JSONException is caught here; other
													// exceptions in this block reach the catch for the
													// whole record.
													e1.printStackTrace();
													Log.i("attachments ",
															" :attachments Error");
													LogUtil.i("     Exception: SyncTimer [Attachments Error] "
															+ e1.getMessage());
												}

											}
										}
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("MainJson", " : MainJson Error" + e.getMessage());
						LogUtil.i("     Exception: SyncTimer [MainJson Error] "
								+ e.getMessage());
					}

					cursor.moveToNext();
				}

				// Closed once per table after all of its rows are processed.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			// Logs the full stack trace of anything that escaped the inner handlers and ends the
			// pass early.
			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			LogUtil.i("     SyncTimer Exception: " + stringWriter.toString());
		}
		Common.cancelNotification(context, 1);

	}

	/**
	 * converts '<code>org.apache.http.HttpResponse</code>' to a string
	 * 
	 */
	private String convertHttpResponse(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		String str = null;
		try {
			str = EntityUtils.toString(entity);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("     Exception: SyncTimer [convertHttpResponse] "
					+ e.getMessage());
		}

		return str;
	}

	/**
	 * Returns the first column of the first matching row, or "" when the table is missing, no row
	 * matches, or the value is NULL. The column name is bracketed so names with spaces work.
	 */
	public String getvalue(String column, String table, String where) {
		Cursor cursor = null;

		boolean tableExists = appUtil.checkTableExists(table);
		String value = "";

		if (tableExists) {
			cursor = dbAdapter.rawQuery("SELECT [" + column + "] FROM " + table + " " + where, null);

			if ((cursor.getCount() > 0)) {
				cursor.moveToFirst();

				if (cursor.getString(0) != null)
					value = cursor.getString(0).toString();
				else
					value = "";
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
	 * Blocks on a synchronous Retrofit call for the server copy of the record; it uses this.source
	 * with the given password. Returns the body on success, and null for a non-success reply or an
	 * I/O error.
	 */
	public JsonObject callService(String source, String password,
								  String contentId, String url) {
		JsonObject result = null;

		Call<JsonObject> call_updated = BackgroundServiceGenerator.getInstance(context).createService(
				ApiInterface.class, this.source, password).getServerRecord(contentId);
		try {
			Response<JsonObject> records = call_updated.execute();
			if (records.isSuccessful()) {
				result = records.body();
			}
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.i("     Exception: SyncTimer [callService] "
					+ e.getMessage());
		}

		return result;

	}


	private String uploadAttachment(String image, String key, String content_type, final String uuid, final String rev) {

		String revInfo = "";
		ApiInterface apiService = ForegroundServiceGenerator.getInstance(context).createService(
				ApiInterface.class, this.source, this.password);

		File file = new File(image);

		RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);


		MultipartBody.Part body = MultipartBody.Part.createFormData("upload", key, requestFile);

		String descriptionString = "image-type";
		RequestBody description = RequestBody.create(MediaType.parse("text/plain"), descriptionString);

		Call<String> call = apiService.uploadImage(body, description, uuid, key, content_type, rev);
		try {
			Response<String> response = call.execute();
			if (response.isSuccessful()) {
				revInfo = response.body();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("     Exception: SyncTimer [upLoad2Server] " + e.getMessage());

		}
		return revInfo;
	}

	/**
	 * Above API level 22, returns true only when both fine and coarse location are granted; on
	 * older levels it always returns true.
	 */
	private boolean checkForPermission(Context context) {

		if (Build.VERSION.SDK_INT > 22) {


			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  ||
					context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED  )
				return false;

		}
		return true;

	}



}
