/*
 * Keeps this device's record on the server current, run as queued background work with a fixed job
 * id. doBackgroundWork looks up the account's Device content through callService, then either
 * refreshes the first returned record's device name, OS, app version, app name and firmware
 * attributes, or builds a new record with a random id. It sends it with an Apache HTTP POST using
 * basic credentials. A stored "SyncDeviceRecord" flag records whether this must be retried, and
 * "DeviceRecord" caches the JSON last accepted by the server.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Base64;
import android.util.Log;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.SharedPrefUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncHandlerService extends JobIntentService
{
	/**
	 * post and the HttpResponse field are reused by both branches of doBackgroundWork; inside that
	 * method the local String response shadows the field, so the HTTP result is reached as
	 * this.response.
	 */
	HttpPost post;
	HttpResponse response;
	
	Context ctx = this;
	ApplicationUtil appUtil = new ApplicationUtil(ctx);
	
	/**
	 * Unique job ID for this service.
	 */
	static final int DOWNLOAD_JOB_ID = 1000;

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueWork(Context context)
	{
		// JobIntentService expects the same job id for every enqueue of one service class, hence
		// the constant.
		enqueueWork(context, AsyncHandlerService.class, DOWNLOAD_JOB_ID, new Intent(context, AsyncHandlerService.class));
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent)
	{
		// We have received work to do.  The system or framework is already
		// holding a wake lock for us at this point, so we can just go.
		
		doBackgroundWork();
	}
	
	/**
	 * Creates or updates this device's record on the server
	 */
	public void doBackgroundWork()
	{
		try 
		{
			if(ConnectionUtil.isConnectedToServer(ctx))
			{
				HttpClient httpClient = new DefaultHttpClient();
			    // Limits connecting to 20 seconds; no read timeout is set here.
			    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000); //Timeout Limit
				
				String source = appUtil.getSetting(ctx, "SOURCE", "");
	    		String password = appUtil.getSetting(ctx, "PASSWORD", "");
				String owner = appUtil.getSetting(ctx, "OWNER ", "");
				
				String firmwareVersion = SharedPrefUtil.getSetting(ctx, "ELDFirmwareVersion", "");
				
				String model = android.os.Build.MODEL; 
				String androidOS = android.os.Build.VERSION.RELEASE; 
				String manufactureName = Build.MANUFACTURER;
				// The installed app's versionName is sent as the "Application Version" attribute.
				String appVersionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
				String appName = ctx.getResources().getString(R.string.app_name);
				
				// Only the first line of the reply is parsed. null means the request failed; then the
				// record is marked for another sync and nothing is sent. An empty body, as an empty
				// array, means there is no record yet, so a new device record is created.
				String response = callService(source, password, "content?contentClass=Device", ctx);
				if (response == null) {
					SharedPrefUtil.setSetting(ctx, "SyncDeviceRecord", "true");
					return;
				}
	   			
	   			// An empty array or an empty body goes to the create branch below.
	   			if (response.length() > 0 && new JSONArray(response).length() > 0) {
	   				
	   				JSONArray array = new JSONArray(response);
	   				// Only the first Device record in the array is updated.
	   				JSONObject jsonObj = array.getJSONObject(0);
	   				String deviceID = jsonObj.getString("_id");
	   				
	   				// These attributes are dropped so the new objects below replace them rather
	   				// than sitting beside the server's copies.
	   				jsonObj.remove("Device Name");
	   				jsonObj.remove("OS version");
	   				jsonObj.remove("Application Version");
	   				
	   				if(jsonObj.has("Firmware Version") && firmwareVersion.length() > 0)
	   					jsonObj.remove("Firmware Version");
	   				
	   				// Each attribute is an object with a type name, a display position 1 to 5 and
	   				// a value; for example manufacturer "maker" and model "M1" give the value
	   				// "MAKER M1".
	   				JSONObject objDN = new JSONObject();
		   			objDN.put("extendedTypeName", "Text");
		   			objDN.put("position", 1);
		   			objDN.put("attributeName", "Device Name");
		   			objDN.put("value", manufactureName.toUpperCase() + " " + model);
		   			objDN.put("defaultValue", JSONObject.NULL);
		   			objDN.put("name", "Device Name");
		   			objDN.put("type", "STRING");
		   			jsonObj.put("Device Name", objDN);
		   			
		   			JSONObject objOS = new JSONObject();
		   			objOS.put("extendedTypeName", "Text");
		   			objOS.put("position", 2);
		   			objOS.put("attributeName", "OS version");
		   			objOS.put("value", androidOS);
		   			objOS.put("defaultValue", JSONObject.NULL);
		   			objOS.put("name", "OS version");
		   			objOS.put("type", "STRING");
		   			jsonObj.put("OS version", objOS);
			   			
			   		JSONObject objAV = new JSONObject();
			   		objAV.put("extendedTypeName", "Text");
			   		objAV.put("position", 3);
			   		objAV.put("attributeName", "Application Version");
			   		objAV.put("value", appVersionName);
			   		objAV.put("defaultValue", JSONObject.NULL);
			   		objAV.put("name", "Application Version");
			   		objAV.put("type", "STRING");
			   		jsonObj.put("Application Version", objAV);
	   			
		   			JSONObject objAN = new JSONObject();
			   		objAN.put("extendedTypeName", "Text");
			   		objAN.put("position", 4);
			   		objAN.put("attributeName", "AppName");
			   		objAN.put("value", appName);
			   		objAN.put("defaultValue", JSONObject.NULL);
			   		objAN.put("name", "AppName");
			   		objAN.put("type", "STRING");
			   		jsonObj.put("AppName", objAN);
			   		
			   		if (firmwareVersion.length() > 0 || !jsonObj.has("Firmware Version")) {
			   			JSONObject objFV = new JSONObject();
				   		objFV.put("extendedTypeName", "Text");
				   		objFV.put("position", 5);
				   		objFV.put("attributeName", "Firmware Version");
				   		objFV.put("value", firmwareVersion);
				   		objFV.put("defaultValue", JSONObject.NULL);
				   		objFV.put("name", "Firmware Version");
				   		objFV.put("type", "STRING");
				   		jsonObj.put("Firmware Version", objFV);
			   		}
			   			
			   		// The zone is set to GMT so the literal 'Z' suffix matches the time written,
			   		// to the millisecond.
			   		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String nowAsISO = sdf.format(new Date());
					
					// The refreshed timestamp replaces the server's "modified"; "created" is left
					// untouched on updates.
					jsonObj.remove("modified");
					jsonObj.put("modified", nowAsISO);
			   			
		   			String WEBSERVICE_URL = ConnectionUtil.getWebServiceBaseUrl(ctx);
					post = new HttpPost(WEBSERVICE_URL + "content/" + deviceID);
		   			
					StringEntity stringEntity = new StringEntity(jsonObj.toString());
		    		stringEntity.setContentType("application/json;charset=UTF-8");
		    		
		    		// The header carries Base64 of "source:password"; for example "a:b" encodes to
		    		// "YTpi". NO_WRAP keeps a line break out of the header value.
		    		String creds = source + ":" + password;
		    		String base64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
		    		post.setHeader("Authorization", "basic " + base64);
		    		post.setEntity(stringEntity);
		    		// A status of 300 or above leaves the record uncached and marks it for another sync.
		    		this.response = httpClient.execute(post);
		    		if (this.response.getStatusLine().getStatusCode() >= 300) {
		    			SharedPrefUtil.setSetting(ctx, "SyncDeviceRecord", "true");
		    			return;
		    		}
		    		
		    		appUtil.setSetting(ctx, "DeviceRecord", jsonObj.toString());
	   			}
	   			else {
	   				// A new random id names the record both in its "_id" and in the URL it is
	   				// posted to.
	   				String uuid = UUID.randomUUID().toString();
	   				
	   				JSONObject jsonObj = new JSONObject();
	   				jsonObj.put("_id", uuid);
	   				jsonObj.put("owner", owner);
	   				jsonObj.put("source", source);
	   				jsonObj.put("contentClass", "Device");
	   				// Location fields come from stored settings and are "" when unset.
	   				jsonObj.put("longitude", appUtil.getSetting(ctx, "Longitude", ""));
	   				jsonObj.put("latitude", appUtil.getSetting(ctx, "Latitude", ""));
	   				jsonObj.put("locationName", appUtil.getSetting(ctx, "Location", ""));
		   			
		   			JSONObject objDN = new JSONObject();
		   			objDN.put("extendedTypeName", "Text");
		   			objDN.put("position", 1);
		   			objDN.put("attributeName", "Device Name");
		   			objDN.put("value", manufactureName.toUpperCase() + " " + model);
		   			objDN.put("defaultValue", JSONObject.NULL);
		   			objDN.put("name", "Device Name");
		   			objDN.put("type", "STRING");
		   			jsonObj.put("Device Name", objDN);
		   			
		   			JSONObject objOS = new JSONObject();
		   			objOS.put("extendedTypeName", "Text");
		   			objOS.put("position", 2);
		   			objOS.put("attributeName", "OS version");
		   			objOS.put("value", androidOS);
		   			objOS.put("defaultValue", JSONObject.NULL);
		   			objOS.put("name", "OS version");
		   			objOS.put("type", "STRING");
		   			jsonObj.put("OS version", objOS);
			   			
			   		JSONObject objAV = new JSONObject();
			   		objAV.put("extendedTypeName", "Text");
			   		objAV.put("position", 3);
			   		objAV.put("attributeName", "Application Version");
			   		objAV.put("value", appVersionName);
			   		objAV.put("defaultValue", JSONObject.NULL);
			   		objAV.put("name", "Application Version");
			   		objAV.put("type", "STRING");
			   		jsonObj.put("Application Version", objAV);
	   			
		   			JSONObject objAN = new JSONObject();
			   		objAN.put("extendedTypeName", "Text");
			   		objAN.put("position", 4);
			   		objAN.put("attributeName", "AppName");
			   		objAN.put("value", appName);
			   		objAN.put("defaultValue", JSONObject.NULL);
			   		objAN.put("name", "AppName");
			   		objAN.put("type", "STRING");
			   		jsonObj.put("AppName", objAN);
			   		
			   		JSONObject objFV = new JSONObject();
			   		objFV.put("extendedTypeName", "Text");
			   		objFV.put("position", 5);
			   		objFV.put("attributeName", "Firmware Version");
			   		objFV.put("value", firmwareVersion);
			   		objFV.put("defaultValue", JSONObject.NULL);
			   		objFV.put("name", "Firmware Version");
			   		objFV.put("type", "STRING");
			   		jsonObj.put("Firmware Version", objFV);
			   			
			   		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String nowAsISO = sdf.format(new Date());
					
					// A new record gets the same instant as both created and modified.
					jsonObj.put("created", nowAsISO);
					jsonObj.put("modified", nowAsISO);
		   			
		   			String WEBSERVICE_URL = ConnectionUtil.getWebServiceBaseUrl(ctx);
					post = new HttpPost(WEBSERVICE_URL + "content/" + uuid);
		   			
					StringEntity stringEntity = new StringEntity(jsonObj.toString());
		    		stringEntity.setContentType("application/json;charset=UTF-8");
		    		String creds = source + ":" + password;
		    		String base64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
		    		post.setHeader("Authorization", "basic " + base64);
		    		post.setEntity(stringEntity);
		    		this.response = httpClient.execute(post);
		    		if (this.response.getStatusLine().getStatusCode() >= 300) {
		    			SharedPrefUtil.setSetting(ctx, "SyncDeviceRecord", "true");
		    			return;
		    		}
		    		
		    		// Only a status below 300 caches the JSON that was sent.
		    		appUtil.setSetting(ctx, "DeviceRecord", jsonObj.toString());
	   			}
				// "SyncDeviceRecord" is set to "true" when the server was unreachable, the lookup
				// failed or the record was rejected, which marks the device record as still
				// needing a sync. An exception thrown after the
				// connectivity check leaves the flag unchanged.
				SharedPrefUtil.setSetting(ctx, "SyncDeviceRecord", "false");
			}
			else {
				// Reached when the connectivity check fails.
				SharedPrefUtil.setSetting(ctx, "SyncDeviceRecord", "true");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns only the first line of the body, "" on an empty body, or null on any exception. The
	 * reader is closed only when that first line is null.
	 */
	public String callService(String source, String password, String url, Context context)
	{
		String line = null;
			
		try
		{
			String BASE_URL = ConnectionUtil.getWebServiceBaseUrl(context);
				
			URL url_new = new URL(BASE_URL + url);
			// The same basic credentials scheme as the POSTs in doBackgroundWork is used for this
			// GET.
			URLConnection conn = url_new.openConnection();
			
			String creds = source + ":" + password;
			String base64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "basic " + base64);
			 
        	// An error status or a failed connection throws here, so the caller gets null and
        	// marks the record for another sync.
        	BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the response is used
            line = rd.readLine();
            if (line != null) 
            {
            	Log.v("Connection", line);
            	return line;
            }
            rd.close();
            return "";
		}
		catch (Exception e) {
			// Appending "" turns a null exception message into text before it is logged.
			Log.d("EXCEPTION", e.getMessage() + "");
		}
		
		return line;
	}
}
