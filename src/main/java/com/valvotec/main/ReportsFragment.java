/*
 * Builds the reports screen: it inflates the layout, shows report rows based on stored
 * subscription settings, and sends taps to the report, format or subscription screens. On creation
 * it reads the driver record and notes the first empty required field. It then starts a
 * SubscriptionStatusThread. That thread reads this fragment's fields (appUtil, view, context,
 * driverId, editDriverInfo, requiredFieldName) and may later call showAlert, so onAttach and
 * onCreateView must set those fields before the thread starts. onResume warns when no signature
 * exists and sets the report subtitles from stored settings.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that displays a list of report type options.
 *
 */
public class ReportsFragment extends Common {

	/**
	 * Application context set in onCreateView; used for intents and ApplicationUtil, and read by
	 * the status thread for its settings calls.
	 */
	Context context;
	/**
	 * Filled from the first row of the driver information table by checkSubscriptionStatus;
	 * driverId comes from the "owner" column and goes into the subscription URL and the
	 * SubscribeActivity intent.
	 */
	String uuid, driverId;
	View view = null;
	int diff = 0;
	/**
	 * Latest subscription details, written by the status thread only when a fetch returns
	 * non-null, so a null fetch leaves any earlier value in place.
	 */
	JSONArray subResponse=null;
	ApplicationUtil appUtil;
	/**
	 * Host activity cast to the listener; showAlert's Edit button hands the driver record to it.
	 */
	FieldFragment.FieldListener fieldListener;
	Activity activity =null;
	/**
	 * Set by checkSubscriptionStatus; the status thread reads both to decide whether to call
	 * showAlert and with which field name.
	 */
	boolean editDriverInfo=false;
	String requiredFieldName="";
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity =activity;
			// The cast throws when the host does not implement FieldListener; the empty catch then
			// leaves fieldListener null, while activity has already been assigned.
			fieldListener = (FieldFragment.FieldListener) activity;
		} catch (Exception e) {
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.reports, container, false);
		context = getActivity().getApplicationContext();
		appUtil=new ApplicationUtil(context);
		// Tab styling is applied only when the inflated layout contains the ReportsTab view.
		if (view.findViewById(R.id.ReportsTab) != null)
			setTabBarStyle(view, view.findViewById(R.id.ReportsTab));

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// The thread's UI work is posted to the main thread, so it runs only after this method has
		// returned and view and the click listeners are in place.
		checkSubscriptionStatus();

		view.findViewById(R.id.entry).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showFormat(v);
					}
				});
		LinearLayout eldDotReportLayout = (LinearLayout) view.findViewById(R.id.eldDotReportLayout);
		LinearLayout aobrdDotReportLayout = (LinearLayout) view.findViewById(R.id.aobrdDotReportLayout);
		LinearLayout varianceReportLayout = (LinearLayout) view.findViewById(R.id.varianceReport);
		
		// AOBRD is checked first, so it wins over ELD. Either branch shows its rows only when its
		// source is neither "Account Verification" nor "Credit Card". Because && binds tighter
		// than ||, the ELD branch also runs whenever the stored Subscriptionsource equals the
		// fixed value on the right, whatever the ELD checks give. When neither branch runs, the
		// rows keep the visibility set in the layout.
		if (appUtil.isAOBRDSubscription() && !getSetting("AOBRDSubscriptionSource","").equals("Account Verification") && !getSetting("AOBRDSubscriptionSource","").equals("Credit Card")) {
			varianceReportLayout.setVisibility(View.VISIBLE);
			aobrdDotReportLayout.setVisibility(View.VISIBLE);
			view.findViewById(R.id.eldDotReportSeparator).setVisibility(View.VISIBLE);
			view.findViewById(R.id.varianceReportSeparator).setVisibility(View.VISIBLE);
		} else if(appUtil.isELDSubscription() && !getSetting("ELDSubscriptionSource","").equals("Account Verification") && !getSetting("ELDSubscriptionSource","").equals("Credit Card") || getSetting("Subscriptionsource","").equals("Vecima")) {
			varianceReportLayout.setVisibility(View.VISIBLE);
			eldDotReportLayout.setVisibility(View.VISIBLE);
			view.findViewById(R.id.eldDotReportSeparator).setVisibility(View.VISIBLE);
			view.findViewById(R.id.varianceReportSeparator).setVisibility(View.VISIBLE);
		}
 
		// All three rows share showReport, which reads the report name from each row's tag.
		varianceReportLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReportsFragment.this.showReport(v);
			}
		});
		eldDotReportLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReportsFragment.this.showReport(v);
			}
		});
		aobrdDotReportLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReportsFragment.this.showReport(v);
			}
		});

		view.findViewById(R.id.ddlReport).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showReport(v);
					}
				});

		view.findViewById(R.id.dvirReport).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showReport(v);
					}
				});
		view.findViewById(R.id.subsbutton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getSubscribe(v);
					}
				});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();    

		// Subtitles are reset on every resume so that settings changed on other screens show up.
		TextView telemetrySub = (TextView) view.findViewById(R.id.aobrdDotSubtitle);
		TextView dvirSub = (TextView) view.findViewById(R.id.dvirsubtitle);
		TextView ddlSub = (TextView) view.findViewById(R.id.subtitle);
		// A true result is treated as a missing signature and brings up the warning with an Edit
		// Info button.
		boolean bool = validateSignature();
		if(bool)showAlertDialog(getActivity(), "No Signature", "You have not added a signature yet so you will not be able to sign your reports. Go to the driver information tab to add signature",false);
		CommonData sqdb = new CommonData(activity);
        String appName = sqdb.getAppName();
        
        // The DDL setting is forced to "4" before the subtitle is chosen, so this app name always
        // shows "DDL Canada Enterprise".
        if(appName.equals("iDDL Canada")) {
        	setSetting("DDL","4");
        }
		
		 if (getSetting("AOBRD", "0").equals("0")) 
			 telemetrySub.setText("AOBRD Telemetry");
		 else
			 telemetrySub.setText("ELD Telemetry");
		
		 // Maps DDL codes to subtitles; "1" and any unlisted code fall through to "DDL FMCSA
		 // Standard".
		 if (getSetting("DDL", "0").equals("0"))
				ddlSub.setText("DDL FMCSA Portrait");
		 else if(getSetting("DDL", "0").equals("2"))
			 ddlSub.setText("Australia Work Diary");
		 else if (getSetting("DDL", "0").equals("3"))
			 ddlSub.setText("DDL Canada");
		 else if (getSetting("DDL", "0").equals("4"))
			 ddlSub.setText("DDL Canada Enterprise");
		 else if (getSetting("DDL", "0").equals("5"))
			 ddlSub.setText("DDL Enterprise");
		 else if (getSetting("DDL", "0").equals("6"))
			 ddlSub.setText("DDL Basic");
		 else
			 ddlSub.setText("DDL FMCSA Standard");

			if (getSetting("DVIR", "0").equals("0"))
				dvirSub.setText("DVIR FMCSA Standard");
			else
				dvirSub.setText("DVIR PRE and POST Standard");
	}
	
	 
	/**
	 * Replaces the inherited dialog. Ok only closes it; Edit Info reloads the driver uuid and
	 * opens DriverSignatureActivity, flagged as a missing signature reached from reports.
	 */
	@Override
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		 
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
	 
		// Setting Dialog Title
		builder.setTitle(title).setMessage(message);
	 
		// Setting Positive "Ok" Button
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	            	dialog.dismiss();
	            }
	        });
		
		// Setting Negative "Edit Info" Button
				builder.setNegativeButton("Edit Info", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog,int which) {
			            	dialog.dismiss();
			            	// If the table has no rows, uuid keeps its previous value, which may
			            	// be null.
			            	Cursor cursor = getData("uuid",
							"IDDLDriverInformation", "");
					if (cursor.moveToFirst() && cursor.getCount() > 0) {
						uuid = cursor.getString(cursor.getColumnIndex("uuid"));
					}
					cursor.close();
					// The dialog can outlive the fragment's attachment, so the intent is only
					// started while an activity exists.
					if (getActivity() != null) {
						Intent intent = new Intent(getActivity()
								.getApplicationContext(),DriverSignatureActivity.class);
						intent.putExtra("UUID", uuid);
						intent.putExtra("MissingSignature", "true");
						intent.putExtra("reportactivity", "true");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				
		                }         
		        });
	 
		
		// Showing Alert Message
		builder.create().show();
	}

	/**
	 * Each clickable report row needs a tag, because its string form is passed to
	 * ReportsTypeActivity as "name".
	 */
	public void showReport(View v) {
		String name = v.getTag().toString();
		Intent intent = new Intent(context, ReportsTypeActivity.class);
		intent.putExtra("name", name);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void showFormat(View v) {
		Intent intent = new Intent(context, ReportFormatsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Opens the main activity with the "more" extra, clearing the activities above it.
	 */
	public void getMore(View v) {
		Intent intent = new Intent(context, MainFragmentActivity.class);
		intent.putExtra("more", "more");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * For example, with driverId "42" the browser opens the web service base URL followed by
	 * "Subscriptions?uuid=42&appName=IDDL"; the owner id is sent as the uuid parameter.
	 */
	public void getSubscribe(View v) {

		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse(ConnectionUtil.getWebServiceBaseUrl(context)
						+ "Subscriptions?uuid="+driverId+"&appName=IDDL"));
		startActivity(intent);
		
		
	}
	
	
	/**
	 * Loads the driver identity, marks the first missing required field, then starts the
	 * background status check.
	 */
	public void checkSubscriptionStatus(){
		String carrier="",mainAddress="",terminal="";
		Cursor cursor = getData("uuid, owner, Carrier, Main_Office_Address, Home_Terminal",
				"IDDLDriverInformation", "");
		// Only the first row is read. With an empty table the three strings stay "", so
		// editDriverInfo becomes true with requiredFieldName "Carrier".
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			uuid = cursor.getString(cursor.getColumnIndex("uuid"));
			driverId = cursor.getString(cursor.getColumnIndex("owner"));
			carrier = cursor.getString(cursor.getColumnIndex("Carrier"));
			mainAddress = cursor.getString(cursor.getColumnIndex("Main_Office_Address"));
			terminal = cursor.getString(cursor.getColumnIndex("Home_Terminal"));
		}
		cursor.close();
		
		// Only the first gap, checked in the order Carrier, Main_Office_Address, Home_Terminal, is
		// recorded. For example, a filled carrier with an empty address and terminal gives
		// "Main_Office_Address".
		if(carrier==null || carrier.equals("")){
			editDriverInfo=true;
			requiredFieldName="Carrier";
		}
		else if(mainAddress==null || mainAddress.equals("")){
			editDriverInfo=true;
			requiredFieldName="Main_Office_Address";
		}
		else if(terminal==null || terminal.equals("")){
			editDriverInfo=true;
			requiredFieldName="Home_Terminal";
		}	
		
		Log.d("SOURCE RESPONSE", getSetting("SOURCE", ""));
		
		// The thread keeps a reference to this fragment and reads and writes its fields directly.
		SubscriptionStatusThread subscriptionStatusThread=new SubscriptionStatusThread(this);
		subscriptionStatusThread.start();	
	}
	
	public void backTo(View v) {
		Intent intent = new Intent(context, MainFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * The parameter shadows the field of the same name; its value is saved as the "RequiredField"
	 * setting before the edit screen opens.
	 */
	final void showAlert(final String requiredFieldName)
    {
	
    	CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
    	builder.setTitle("Incomplete Information").setMessage("Some of the information needed are missing in Driver info record.");	
    	builder.setPositiveButton("Ignore", new DialogInterface.OnClickListener() {			
           	public void onClick(DialogInterface dialog,int which) {
        		dialog.dismiss();							        
        	}
	    });	
   builder.setNegativeButton("Edit", new DialogInterface.OnClickListener() {			
           	public void onClick(DialogInterface dialog,int which) {

        		String table= "IDDLDriverInformation";
         		dialog.dismiss();

         		ArrayList<Field> defaultFields = new ArrayList<Field>();         		 
           		defaultFields=getDefaultFieldsWithValue(table, uuid);
           	    // LIMIT 1 returns at most one row, the oldest non-deleted attachment record for
           	    // this driver, so the loop body runs at most once.
           	    Cursor cursor= select("attachments","'"+table+"'", "WHERE deleted != 1 AND uuid = '"+uuid+"' ORDER BY created ASC LIMIT 1");
         		ArrayList<Field> attachmentFields=new ArrayList<Field>();
         		ArrayList<String> log=new ArrayList<String>();	
           		if(cursor.getString(0)!=null && !cursor.getString(0).equals("")){         			
         			for(int i=0;i<cursor.getCount();i++)
            		{        				         			
            			try {
            				 // The column holds a JSON object keyed by file name, and each value
            				 // carries "length" and "content_type". For example,
            				 // {"a.jpg":{"length":"2048","content_type":"image/jpeg"}} yields a
            				 // Field named a.jpg with filelength 2048.
            				 JSONObject json = new JSONObject(cursor.getString(0));
     			       			
     			       		Iterator<String> keys= json.keys();
     			       		Field field = new Field();
     			       		 
     				       	while( keys.hasNext() )
     						{
     				       		field = new Field();
     							String  key = keys.next();
     							field.name=key;
     							JSONObject jobj = new JSONObject(json.getString(key));
     							field.filelength=Integer.parseInt(jobj.getString("length"));
     							field.contentType=jobj.getString("content_type");
     							field.Removable="0";
     							attachmentFields.add(field);
     						}
     						
     				    } catch (JSONException e) {
     				        e.printStackTrace();
     				    }	                
            			cursor.moveToNext();
            		}
         			
         		}
           		cursor.close();
         		// Stored before the callback so the edit screen can find which field to require.
         		setSetting("RequiredField", requiredFieldName);
         		// Hands the driver table, uuid, default fields and attachment fields to the host,
         		// with the empty log, blank strings and mode "edit".
         		fieldListener.fieldBackClcik(table, uuid,defaultFields,attachmentFields,log,"","","","","","","","","edit");
    		        	
        
}
	     
	 });
   

     builder.create().show();
    }
}
