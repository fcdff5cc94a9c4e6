/*
 * Fetches subscription details on a background thread, then on the UI thread turns them into
 * stored settings and decides what the reports screen shows. It reads and writes the owning
 * ReportsFragment's fields directly, so it must be started after onCreateView has set them. With
 * fresh details it picks the iDDL or fallback Business subscription, records the ELD, AOBRD and
 * IFTA details, and then shows a countdown banner, opens SubscribeActivity, or hides the banner.
 * Without fresh details it makes the same choice from the last stored settings, and either path
 * may end by calling showAlert.
 */
package com.valvotec.main;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.SharedPrefUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.json.JSONArray;

class SubscriptionStatusThread extends Thread{
/**
 * Held for the life of the thread; every UI and settings step goes through it.
 */
final ReportsFragment fragment;
	
	 SubscriptionStatusThread(ReportsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		// Looper.prepare and the loop call at the end keep this thread alive as a looper thread.
		// The loop is quit once the UI update runs, or at once if the fragment is detached.
		Looper.prepare();
		final Looper looper=Looper.myLooper();
		
		// A fragment that is already detached ends the thread before any fetch, without entering
		// the loop.
		if(fragment.getActivity()==null)
			return;

		// This call blocks this thread, not the UI thread. A null result keeps the earlier
		// subResponse, so the UI step may still use old data.
		final JSONArray response=fragment.appUtil.getSubscriptionDetails();
		if(response!=null)
			fragment.subResponse=response;
		// Checked again because the fetch can outlast the fragment's attachment.
		if(fragment.getActivity()!=null)
			fragment.getActivity().runOnUiThread(() ->
			{				
					
					// Ends the loop this thread waits in, so the thread finishes once this update
					// has been posted.
					looper.quitSafely();
					int days=0;
					String subsEnd="";
					String subsSource="";
					String subsName="";
					String iftaSubsEnd="";

					// The quoted 'Z' is literal text, so the current time is written in the
					// default time zone and then parsed back through getFormattedDate.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					Date date=new Date();					
				if(fragment.subResponse!=null) 
				{
					Log.d("INN", "[]");
					try
					{
					// Fall back to the Business subscription when the iDDL one is inactive or missing
					ArrayList<String> subsExpiryDate=fragment.appUtil.getSubscriptionStatus(fragment.subResponse,"iDDL");
					// The returned lists hold the status at index 0, the source at 1, the end date
					// at 2, the days at 3 and the name at 4. Business replaces iDDL only when
					// Business is not "InActive". If iDDL is absent and Business is inactive, only
					// subsName is set, for example to "InActive", which later opens
					// SubscribeActivity unless an AOBRD or ELD subscription applies.
					if(subsExpiryDate.size()>0 && subsExpiryDate.get(0).equals("InActive"))
					{
						ArrayList<String> businessExpiryDate=fragment.appUtil.getSubscriptionStatus(fragment.subResponse,"Business");
						if(businessExpiryDate.size()>0 && !businessExpiryDate.get(0).equals("InActive"))
							subsExpiryDate=businessExpiryDate;						
					}
					else if(subsExpiryDate.size()==0){
						ArrayList<String> businessExpiryDate=fragment.appUtil.getSubscriptionStatus(fragment.subResponse,"Business");
						if(businessExpiryDate.size()>0 && !businessExpiryDate.get(0).equals("InActive"))
							subsExpiryDate=businessExpiryDate;
						else if(businessExpiryDate.size()>0)
							subsName=businessExpiryDate.get(0);
					}

					// A non-empty list must hold at least four entries. A non-numeric days value
					// throws, and the catch below then skips every later setting and UI step.
					if(subsExpiryDate.size()>0)
					{
						subsName=subsExpiryDate.get(0);
						subsSource=subsExpiryDate.get(1);
						subsEnd=subsExpiryDate.get(2);
						days=Integer.parseInt(subsExpiryDate.get(3));
						if(subsName.equals("Pending"))
							SharedPrefUtil.setSetting(fragment.context, "status", "pending");
						else
							SharedPrefUtil.setSetting(fragment.context, "status", "OK");
					}
					
					LinearLayout layout = (LinearLayout) fragment.view.findViewById(R.id.subsbutton);
					TextView subs = (TextView) fragment.view.findViewById(R.id.subtitlesubscrib);
					// Written even when empty so stale values are cleared; the no-details branch
					// reads these three on a later run.
					SharedPrefUtil.setSetting(fragment.context, "Subscriptionend",subsEnd);
					SharedPrefUtil.setSetting(fragment.context, "Subscriptionsource",subsSource);
					SharedPrefUtil.setSetting(fragment.context, "Subscriptionstatus",subsName);
					
					ArrayList<String> eldDetails=new ArrayList<String>();
					eldDetails=fragment.appUtil.getSubscriptionStatus(fragment.subResponse,"ELD");
					// Index 4 is needed, hence size > 4. Only the listed sources store the name,
					// source and end date; any other source clears Subscriptionname1 and leaves
					// ELDSubscriptionSource and ELDend as they were.
					if(eldDetails.size()>4)
					{
						String source=eldDetails.get(1);
						if(source.equals("Admin Portal") || source.startsWith("Comet") || source.equals("FoleyServices") || source.equals("EZmobileGPS") || source.equals("PorterandPorter") || source.contains("Account Verification"))
						{
							SharedPrefUtil.setSetting(fragment.context, "Subscriptionname1",eldDetails.get(4));
							SharedPrefUtil.setSetting(fragment.context, "ELDSubscriptionSource",source);
							SharedPrefUtil.setSetting(fragment.context, "ELDend",eldDetails.get(2));
						} 
						else
							SharedPrefUtil.setSetting(fragment.context, "Subscriptionname1","");

					}
					String serverDate=dateFormat.format(date);							
					Date currentDate=fragment.appUtil.getFormattedDate(serverDate);
					
					ArrayList<String> aobrdExpiryDate=fragment.appUtil.getSubscriptionStatus(fragment.subResponse,"AOBRD");
					if(aobrdExpiryDate.size()>4)
					{
						String status=aobrdExpiryDate.get(0);
						String source=aobrdExpiryDate.get(1);
						// AOBRD details are stored only for the listed sources and also require
						// status "Active".
						if((source.equals("Admin Portal") || source.startsWith("Comet") || source.equals("FoleyServices") || source.equals("EZmobileGPS") || source.equals("PorterandPorter")) && status.equals("Active")) 
						{
							SharedPrefUtil.setSetting(fragment.context, "AOBRDSubscriptionName",aobrdExpiryDate.get(4));
							SharedPrefUtil.setSetting(fragment.context, "AOBRDend",aobrdExpiryDate.get(2));
							SharedPrefUtil.setSetting(fragment.context, "AOBRDSubscriptionSource",source);
						} 
						else
							SharedPrefUtil.setSetting(fragment.context, "AOBRDSubscriptionName","");
					}

					ArrayList<String> iftaDetails=new ArrayList<String>();
					iftaDetails=fragment.appUtil.getSubscriptionStatus(fragment.subResponse,"IFTA");
					// IFTA details are stored from any source; when absent, only the name and
					// source are cleared, and IFTAend stays.
					if(iftaDetails.size()>4)
					{
						SharedPrefUtil.setSetting(fragment.context, "Subscriptionname" ,iftaDetails.get(4));
						SharedPrefUtil.setSetting(fragment.context, "IFTASubscriptionSource" ,iftaDetails.get(1));
						SharedPrefUtil.setSetting(fragment.context, "IFTAend" ,iftaDetails.get(2));
					} 
					else 
					{
						SharedPrefUtil.setSetting(fragment.context, "Subscriptionname" ,"");
						SharedPrefUtil.setSetting(fragment.context, "IFTASubscriptionSource" ,"");
					}
						
							
					if(iftaDetails.size()>2)
					iftaSubsEnd=iftaDetails.get(2);
							
						// Clear the IFTA subscription once its end date has passed
						if(!iftaSubsEnd.equals(""))
						{
							Date subsCurrentDate=fragment.appUtil.getFormattedDate(iftaSubsEnd);
							// Counts whole days between the two midnights. For example, today the
							// 10th and an end date of the 8th gives -2, so IFTA is cleared; an end
							// date of today gives 0 and is kept.
							int extraDays=Days.daysBetween(new DateMidnight(currentDate), new DateMidnight(subsCurrentDate)).getDays();
							if(extraDays<0){
							SharedPrefUtil.setSetting(fragment.context, "Subscriptionname" ,"");
							SharedPrefUtil.setSetting(fragment.context, "IFTASubscriptionSource" ,"");
							}
						}
								
					// AOBRD or ELD holders skip the banner and redirect; they can only get the
					// missing-field alert.
					if(fragment.appUtil.isAOBRDSubscription() || fragment.appUtil.isELDSubscription())
					{						
						if(fragment.editDriverInfo)
							fragment.showAlert(fragment.requiredFieldName);
					}
					else if(subsSource.contains("Account Verification") && days>0)
							{
								// Shown only for an Account Verification source with days left;
								// for example, days 5 gives "Lose access to reports and rule sets
								// in 5 days".
								layout.setVisibility(View.VISIBLE);
								subs.setText("Lose access to reports and rule sets in "+days+" days");
								if(fragment.editDriverInfo)
									fragment.showAlert(fragment.requiredFieldName);
							}
					else if((subsName.equals("Active") && days<0) || subsName.equals("InActive")){
								// Reached when an Active subscription is past its end or the
								// status is InActive; the driver id and the origin "Reports" go
								// with the intent.
								Intent in=new Intent(fragment.context, SubscribeActivity.class);
								in.putExtra("ActivitySubs", "Reports");
								in.putExtra("driverId", fragment.driverId);
								in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								fragment.startActivity(in);
							}
					else{					
						layout.setVisibility(View.GONE);				
						if(fragment.editDriverInfo)
							fragment.showAlert(fragment.requiredFieldName);
						}
					}
					catch (Exception e) {
						// Any failure, including a missing view or a parse error, is logged here
						// and leaves the remaining settings and UI steps undone.
						e.printStackTrace();
						Log.d("Source exception", e.getMessage()+"");
					}
					
						Log.d("SUBSENDDATE", subsEnd);
						Log.d("SUBSSource", subsSource);
						Log.d("SUBSName","");
					
				} 

				else
				{

					// Runs when no details were ever fetched for this fragment and uses the values
					// saved by an earlier successful run.
					Log.d("ELSE", "with in else");
					LinearLayout layout = (LinearLayout) fragment.view.findViewById(R.id.subsbutton);
					TextView subs = (TextView) fragment.view.findViewById(R.id.subtitlesubscrib);
					subsName = SharedPrefUtil.getSetting(fragment.context, "Subscriptionstatus", "");
					subsSource = SharedPrefUtil.getSetting(fragment.context, "Subscriptionsource", "");
					subsEnd = SharedPrefUtil.getSetting(fragment.context, "Subscriptionend", "");
					String serverDate=dateFormat.format(date);							
					Date currentDate=fragment.appUtil.getFormattedDate(serverDate);
					iftaSubsEnd = SharedPrefUtil.getSetting(fragment.context, "IFTAend", "");
					
					if(!iftaSubsEnd.equals(""))
					{
						Date subsCurrentDate=fragment.appUtil.getFormattedDate(iftaSubsEnd);
						int extraDays=Days.daysBetween(new DateMidnight(currentDate), new DateMidnight(subsCurrentDate)).getDays();
						if(extraDays<0){
							SharedPrefUtil.setSetting(fragment.context, "Subscriptionname" ,"");
						    SharedPrefUtil.setSetting(fragment.context, "IFTASubscriptionSource" ,"");
						}
					}
					
					if(fragment.appUtil.isAOBRDSubscription() || fragment.appUtil.isELDSubscription())
					{					
						if(fragment.editDriverInfo)
							fragment.showAlert(fragment.requiredFieldName);
					}
					else if(!subsEnd.equals(""))
					{
						Date subsEndDate=fragment.appUtil.getFormattedDate(subsEnd);
						// Unlike the server's count, this subtracts one. An end date three days
						// ahead gives 2 ("in 2 days"); tomorrow gives 0 and no banner; today gives
						// -1, which opens SubscribeActivity for an Active status.
						days=Days.daysBetween(new DateMidnight(currentDate), new DateMidnight(subsEndDate)).getDays()-1;
						if(subsSource.contains("Account Verification") && days>0 )
							{
								layout.setVisibility(View.VISIBLE);
								subs.setText("Lose access to reports and rule sets in "+days+" days");
								if(fragment.editDriverInfo)
									fragment.showAlert(fragment.requiredFieldName);
							}
						
						else if((subsName.equals("Active") && days<0) || subsName.equals("InActive"))
							{
								Intent in=new Intent(fragment.context, SubscribeActivity.class);
								in.putExtra("ActivitySubs", "Reports");
								in.putExtra("driverId", fragment.driverId);
								in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								fragment.startActivity(in);
							}
						else
						{
							layout.setVisibility(View.GONE);
							if(fragment.editDriverInfo)
								fragment.showAlert(fragment.requiredFieldName);
						}
					} 
					else
					{
						// With no stored end date the banner is hidden.
						layout.setVisibility(View.GONE);
						
						if(fragment.editDriverInfo)
							fragment.showAlert(fragment.requiredFieldName);
					}
				}				
			});
		else
			looper.quitSafely();
			// Returns once quitSafely has been called on this looper, whether that call came
			// before or after this one.
			Looper.loop();   
		}
}
