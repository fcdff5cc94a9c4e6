/*
 * Fills the placeholder pane shown when a section has no selected item. The "activity" argument
 * picks the highlighted tab, the message in the ads view and which bars and buttons are hidden,
 * and "ParentFragment" says where the fragment is placed. When the host has the side list frame,
 * its width comes from screen size and density for "DriverLog", and from a 1.2 weight otherwise.
 * In portrait, several sections show a Lists button that reveals the list and top panes, and
 * tapping the placeholder hides the top pane again. For "IFTA" and "BlackBox", subscription
 * settings choose between a contact message with tappable phone and email links and a plain info
 * text.
 */
package com.valvotec.main;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.ScreenUtil;

public class DefaultEntryFragment extends Common {
	View view = null;
	String activity;
	FrameLayout frameLayout;
	LinearLayout topLayout;
	TextView ads;
	Button listBtn;
	Button backtomore;
	String parentFragment = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				view = inflater.inflate(R.layout.defaultlayout, container,false);
				ads = (TextView)view.findViewById(R.id.ads);
				listBtn = (Button)view.findViewById(R.id.lists);
				frameLayout = (FrameLayout)getActivity().findViewById(R.id.headlines_fragment);
				topLayout = (LinearLayout)getActivity().findViewById(R.id.top_fragment);
				
				// The arguments must carry an "activity" string, because every later branch calls
				// equals on it. ParentFragment may be null and is null-checked where used.
				Bundle extras = getArguments();
				activity = extras.getString("activity");
				parentFragment = extras.getString("ParentFragment");
				
				// Both values are used only to size the side frame for "DriverLog".
				int inches = ScreenUtil.getScreenInches(getActivity());
				int density = ScreenUtil.getScreenDPI(getActivity());
				
					
				// headlines_fragment exists only in layouts with a side list. It is made visible
				// again here, since ConfigViewFragment hides it.
				if(getActivity().findViewById(R.id.headlines_fragment)!=null){
					getActivity().findViewById(R.id.headlines_fragment).setVisibility(View.VISIBLE);	
					backtomore = (Button)view.findViewById(R.id.backtomore);
					// These sections are top-level entries, so the back-to-More button is hidden.
					if(activity.equals("IDDLDriverInformation") || activity.equals("Logout") || activity.equals("Help") || activity.equals("Reports") || activity.equals("IDDLInspection") || activity.equals("Vehicle")) {
						backtomore.setVisibility(View.GONE);
					}
					
					// For example, a 7-inch screen at 160 dpi gets a 310-pixel frame, and a 7-inch
					// screen at 240 dpi gets 360. An 8-inch screen at 160 dpi matches neither
					// branch, because the first needs inches below 8 and the second needs density
					// above 180, so its width is left unchanged.
					if(activity.equals("DriverLog")  && getActivity().findViewById(R.id.headlines_fragment)!=null && inches < 8 
							&& density <= 180) {
						frameLayout.setLayoutParams(new LinearLayout.LayoutParams(310, LinearLayout.LayoutParams.MATCH_PARENT));
						
						}else if(activity.equals("DriverLog")  && getActivity().findViewById(R.id.headlines_fragment)!=null && inches <= 8 
							&& density > 180){
						frameLayout.setLayoutParams(new LinearLayout.LayoutParams(360, LinearLayout.LayoutParams.MATCH_PARENT));
					}else if(!activity.equals("DriverLog") && getActivity().findViewById(R.id.headlines_fragment)!=null){
						// A width of 0 with weight 1.2 sizes the frame by its share of the free
						// space in its LinearLayout parent.
						frameLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.2f));
					}
				}
				
				// Reveals the side list and top panes, when present, and then hides the Lists
				// button itself.
				listBtn.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
						if(frameLayout!=null)
							frameLayout.setVisibility(View.VISIBLE);
						if(topLayout!=null)
							topLayout.setVisibility(View.VISIBLE);
						view.findViewById(R.id.lists).setVisibility(View.GONE);
				    }
				});
					
				// Tapping anywhere on the placeholder hides the top pane and brings the Lists
				// button back, but only when the host has a top pane.
				view.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
						if(topLayout!=null){
							topLayout.setVisibility(View.GONE);
							view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
						}
				    }
				});
				
			     
				// Highlights the tab bar entry for the section. Any section not named here
				// highlights the More tab.
				if(activity.equals("DriverLog")){
					setTabBarStyle(view,view.findViewById(R.id.logmenu));
				}else if(activity.equals("IDDLInspection")){
					setTabBarStyle(view,view.findViewById(R.id.inspectiontab));
				}else if(activity.equals("Vehicle")){
					setTabBarStyle(view,view.findViewById(R.id.EquipmentTab));
				}else if(activity.equals("Reports")){
					setTabBarStyle(view,view.findViewById(R.id.ReportsTab));
				}else{
					setTabBarStyle(view,view.findViewById(R.id.MoreTab));
				}
				
				// Each branch sets the section's empty-content message. Activities matched by no
				// branch, such as "DriverLog", keep the layout's own text. In portrait the Lists
				// button is shown so the user can open the list.
				if(activity.equals("IDDLInspection")){
					ads.setText(getActivity().getResources().getString(R.string.inspection_empty_content_label));
					
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}else if(activity.equals("Vehicle")){
					ads.setText(getActivity().getResources().getString(R.string.vehicle_empty_content_label));
					
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}
				else if(activity.equals("Load")){
					ads.setText(getActivity().getResources().getString(R.string.load_empty_content_label));
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}else if(activity.equals("Expense")){
					ads.setText(getActivity().getResources().getString(R.string.expense_empty_content_label));
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}else if(activity.equals("Activity")){
					ads.setText(getActivity().getResources().getString(R.string.activity_empty_content_label));
					
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}else if(activity.equals("Contact")){
					ads.setText(getActivity().getResources().getString(R.string.contact_empty_content_label));
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}else if(activity.equals("History")){
					// The message names "AOBRD" when that subscription applies and "ELD"
					// otherwise.
					String logType = "ELD";
					ApplicationUtil appUtil = new ApplicationUtil(getActivity());
					if(appUtil.isAOBRDSubscription()) 
						logType = "AOBRD";
					ads.setText(String.format(getActivity().getResources().getString(R.string.history_empty_content_label), logType));
					
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}else if(activity.equals("Telemetry")){
					ads.setText(getActivity().getResources().getString(R.string.telemetry_empty_content_label));
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
				}else if(activity.equals("IFTA")){
					ads.setText(getActivity().getResources().getString(R.string.ifta_empty_content_label));
					
					if(view.findViewById(R.id.lists)!=null && this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
						view.findViewById(R.id.lists).setVisibility(View.VISIBLE);
					}
					// The IFTA contact message replaces the default text only when ParentFragment
					// is set and is not "article_fragment", the subscription name is "IFTA" and
					// its source is exactly "Account Verification" or "Credit Card".
					if(parentFragment != null && !parentFragment.equals("article_fragment")) {
						if(getSetting("Subscriptionname", "").equals("IFTA") && (getSetting("IFTASubscriptionSource", "").equals("Account Verification") || getSetting("IFTASubscriptionSource", "").equals("Credit Card"))) {
							String iftaMsgCPart1 = getActivity().getResources().getString(R.string.ifta_non_adminportal_subscription_content_label_part1);
							String iftaMsgPart2 = getActivity().getResources().getString(R.string.ifta_non_adminportal_subscription_content_label_part2);
							String iftaMsgPart3 = getActivity().getResources().getString(R.string.ifta_non_adminportal_subscription_content_label_part3);
							String iftaMsgContact = getActivity().getResources().getString(R.string.phone_number);
							String iftaMsgMail = getActivity().getResources().getString(R.string.customer_support_email);
							
							
							// The phone number and email are wrapped in tel: and mailto: anchors,
							// and Html.fromHtml turns them into link spans. Linkify and
							// setLinksClickable then make links in the view tappable.
							ads.setText(Html.fromHtml(iftaMsgCPart1+" <a href='tel:"+iftaMsgContact+"'>"+iftaMsgContact+"</a> "+iftaMsgPart2+" <a href='mailto:"+iftaMsgMail+"'>"+iftaMsgMail+"</a>"+iftaMsgPart3));
							Linkify.addLinks(ads, Linkify.ALL);
							ads.setLinksClickable(true);
							// Inside "fragment_container" only the Lists button is hidden. Any
							// other parent gets the full-screen style: tiled background, with the
							// bottom bar and back button hidden.
							if(parentFragment.equals("fragment_container")) {
								view.findViewById(R.id.lists).setVisibility(View.GONE);
							}else {
								view.setBackgroundResource(R.drawable.bg_repeat);
								view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
								view.findViewById(R.id.backtomore).setVisibility(View.GONE);
							}
						}
					}
				}else if(activity.equals("IDDLDriverInformation")){
					// Driver information shows only the text, with the bottom bar hidden.
					ads.setText(getActivity().getResources().getString(R.string.driverinfo_info_text));
					view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
					
				}else if(activity.equals("Logout")){
					// Logout, Help and Reports share one style: a white text background, a tiled
					// view background and a hidden bottom bar.
					ads.setText(getActivity().getResources().getString(R.string.logout_info_text));
					ads.setBackgroundColor(Color.WHITE);
					view.setBackgroundResource(R.drawable.bg_repeat);
					view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
				}else if(activity.equals("Help")){
					ads.setText(getActivity().getResources().getString(R.string.help_info_text));
					ads.setBackgroundColor(Color.WHITE);
					view.setBackgroundResource(R.drawable.bg_repeat);
					view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
				}else if(activity.equals("Reports")){
					ads.setText(getActivity().getResources().getString(R.string.reports_info_text));
					ads.setBackgroundColor(Color.WHITE);
					view.setBackgroundResource(R.drawable.bg_repeat);
					view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);	
				}else if(activity.equals("IDDLInspectionFailure")){
					// No message is set here, so the layout's text stays. The separate bottomBar
					// is shown while linearLayoutBottom and the back button are hidden.
					ads.setBackgroundColor(Color.WHITE);
					view.setBackgroundResource(R.drawable.bg_repeat);
					view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
					view.findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
					view.findViewById(R.id.backtomore).setVisibility(View.GONE);
				}else if(activity.equals("BlackBox")){
					ads.setBackgroundColor(Color.WHITE);
					// logType goes into the BlackBox messages: "AOBRD" when that subscription
					// applies, "ELD" otherwise.
					String logType = "ELD";
					ApplicationUtil appUtil = new ApplicationUtil(getActivity().getApplicationContext());
					
					if(appUtil.isAOBRDSubscription()) 
						logType = "AOBRD";
					// The contact message needs a parent of "article_fragment",
					// "fragment_container" or "bottom_fragment". It also needs either no ELD
					// subscription or a subscription source matching "Account Verification" (as a
					// substring) or "Credit Card" (exactly), checked for both ELD and AOBRD.
					if(parentFragment != null && (parentFragment.equals("article_fragment") || parentFragment.equals("fragment_container") || parentFragment.equals("bottom_fragment"))  ) {
						if(!appUtil.isELDSubscription() || (getSetting("ELDSubscriptionSource", "").contains("Account Verification")) || (getSetting("ELDSubscriptionSource", "").equals("Credit Card")) || getSetting("AOBRDSubscriptionSource", "").contains("Account Verification") || (getSetting("AOBRDSubscriptionSource", "").equals("Credit Card"))) {
							// Only parts one and three take logType. The phone and email become
							// tel: and mailto: links as in the IFTA branch.
							String eldMsgCPart1 = String.format(getActivity().getResources().getString(R.string.eld_non_adminportal_subscription_content_label_part1),logType);
							String eldMsgPart2 = getActivity().getResources().getString(R.string.eld_non_adminportal_subscription_content_label_part2);
							String eldMsgPart3 = String.format(getActivity().getResources().getString(R.string.eld_non_adminportal_subscription_content_label_part3),logType);
							String eldMsgContact = getActivity().getResources().getString(R.string.phone_number);
							String eldMsgMail = getActivity().getResources().getString(R.string.customer_support_email);
							
							ads.setGravity(Gravity.CENTER);
							ads.setText(Html.fromHtml(eldMsgCPart1+" <a href='tel:"+eldMsgContact+"'>"+eldMsgContact+"</a> "+eldMsgPart2+" <a href='mailto:"+eldMsgMail+"'>"+eldMsgMail+"</a>.<br>"+eldMsgPart3));
							Linkify.addLinks(ads, Linkify.ALL);
							ads.setLinksClickable(true);
						}else {
							ads.setGravity(Gravity.LEFT);
							// The same logType fills all five format arguments of eld_info_text,
							// for example "ELD" five times.
							ads.setText((String.format(getActivity().getResources().getString(R.string.eld_info_text),logType,logType,logType,logType,logType)));
							view.setBackgroundResource(R.drawable.bg_repeat);
							view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
							view.findViewById(R.id.backtomore).setVisibility(View.GONE);
						}
					}else {
						// Any other or missing parent gets the same plain info text and
						// full-screen style as the subscribed case above.
						ads.setGravity(Gravity.LEFT);
						ads.setText((String.format(getActivity().getResources().getString(R.string.eld_info_text),logType,logType,logType,logType,logType)));
						view.setBackgroundResource(R.drawable.bg_repeat);
						view.findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
						view.findViewById(R.id.backtomore).setVisibility(View.GONE);
					}
				}
				
				return view;
	}
}
