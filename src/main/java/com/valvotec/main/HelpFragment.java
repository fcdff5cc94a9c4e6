/*
 * Builds the Help screen and wires its actions. onCreateView shows the app version, adds this
 * app's transmitted and received byte counts to running totals kept in settings, shows stored API
 * usage counters, and lists help topics read from an XML resource, sorted by key; tapping one
 * passes its key to the host through HelpListener. It also adds training video links that open
 * WebViewActivity, a support email whose body getEmailContents builds from device, admin and
 * driver data, a remote support launcher that falls back to an app store page, and a button that
 * fixes location records. onAttach must run first, since the click handlers use the activity and
 * listener it stores.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.FixLocationRecords;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class HelpFragment extends Common {
    View v = null;
    /**
     * goMore and click are both taken from the host activity in onAttach; they stay null if the
     * cast fails.
     */
    MoreFragment.MoreListener goMore;
    HelpListener click;
    Activity act;
    /**
     * Byte counts held as doubles and persisted through settings as Double.toString text, so the
     * next view can parse them back.
     */
    double totalrx = 0, totaltx = 0;
    double prevtx = 0, prevrx = 0, currtx = 0, currrx = 0;
    /**
     * Topic key to display title, filled from the XML resource; as a field, re-creating the view
     * on the same fragment overwrites entries by key rather than duplicating them.
     */
    HashMap<String, String> helpMap = new HashMap<>();
    /**
     * Set as a side effect of getEmailContents from the driver record it reads.
     */
    String uuid = "";
    /**
     * Logger for all log statements<br>
     */
    Logger logger;


    @Override
    public void onAttach(Activity activity) {
        act = activity;
        // The casts run in order inside one try, so if the host does not implement HelpListener,
        // goMore is not assigned either; the error is only printed.
        try {
            click = (HelpListener) activity;
            goMore = (MoreFragment.MoreListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The logger is created here, so click handlers that log work only after onCreateView has
        // run.
        logger = LoggerFactory.getLogger("BB_LOGS");
        v = inflater.inflate(
                R.layout.help, container, false);
        if (v.findViewById(R.id.MoreTab) != null) {
            // Style the tab bar when the MoreTab view is present
            this.setTabBarStyle(v, v.findViewById(R.id.MoreTab));

        }
        TextView phone = (v.findViewById(R.id.phonenumber));
        // Tapping the phone number only enqueues background work for the host activity; it does
        // not start a call.
        phone.setOnClickListener(v -> AsyncHandlerService.enqueueWork(act));

        phone.setPaintFlags(phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView email = (v.findViewById(R.id.textView4));
        email.setPaintFlags(phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // If the package lookup fails, version stays empty and the label reads "v. ".
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) v.findViewById(R.id.app_version_text)).setText("v." + version + " ");

        // Accumulate this app's network traffic across counter resets
        prevtx = Double.parseDouble(getSetting("prevtx", "0"));
        totaltx = Double.parseDouble(getSetting("totaltx", "0"));
        currtx = (double) TrafficStats.getUidTxBytes(Binder.getCallingUid());
        // prevtx is the raw counter reading saved last time. A larger current reading adds the
        // difference; a smaller one means the counter started over, so the whole current value is
        // new; an equal one adds nothing. Example: prev 5000, total 20000, current 8000 gives
        // total 23000; next time, a current 1000 after a reset gives 24000.
        if (prevtx < currtx) {
            totaltx = totaltx + (currtx - prevtx);
        } else if (prevtx > currtx) {
            totaltx = totaltx + currtx;
        }
        prevtx = currtx;
        // Received bytes follow the same rule as transmitted bytes, using their own saved reading
        // and total.
        prevrx = Double.parseDouble(getSetting("prevrx", "0"));
        totalrx = Double.parseDouble(getSetting("totalrx", "0"));
        currrx = (double) TrafficStats.getUidRxBytes(Binder.getCallingUid());
        if (prevrx < currrx) {
            totalrx = totalrx + (currrx - prevrx);
        } else if (prevrx > currrx) {
            totalrx = totalrx + currrx;
        }
        prevrx = currrx;
        // US symbols make the formatted text use a dot, so Double.parseDouble accepts it in any
        // locale. 23000 bytes / 1024 = 22.4609... shows as 22.46KB, while a whole value such as 12
        // shows as 12.0KB after the parse.
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        TextView descText = (v.findViewById(R.id.textView7));
        TextView descText2 = (v.findViewById(R.id.textView8));
        descText.setText("Total Transmitted" + "\n\n" + "Total Received" + "\n\n" + "Total");
        descText2.setText(" : " + Double.parseDouble(df.format((totaltx / 1024))) + "KB" + "  " + "\n\n" + " : "
                + Double.parseDouble(df.format((totalrx / 1024))) + "KB" + "  " + "\n\n" + " : "
                + Double.parseDouble(df.format(((totaltx + totalrx) / 1024))) + "KB");

        /*Display Usage of Geocode API and Location Service*/
        ((TextView) v.findViewById(R.id.geocodeApiUsageVal)).setText(getSetting("GoogleAPI_UsageCounter", "0"));
        ((TextView) v.findViewById(R.id.locationServiceUsageVal)).setText(getSetting("LocationService_UsageCounter", "0"));

        // Readings and totals are saved after display, so the next visit counts only traffic since
        // this one.
        setSetting("prevtx", Double.toString(prevtx));
        setSetting("totaltx", Double.toString(totaltx));

        setSetting("prevrx", Double.toString(prevrx));
        setSetting("totalrx", Double.toString(totalrx));

        // Text inside a key element sets key; any other text sets val. After each step the pair is
        // put into helpMap when key is non-empty, and the end of a string element clears both. For
        // <key>a</key><string>Topic A</string> the map first gets a with an empty value, then a
        // with Topic A, the last value written.
        try {
            Resources res = getResources();
            XmlResourceParser xrp = res.getXml(R.xml.helplistmain);

            // The first next() moves off START_DOCUMENT before the loop reads event types.
            xrp.next();
            int eventType = xrp.getEventType();
            String key = "";
            String val = "";
            boolean isKey = false;
            String curtag = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //Start Tag
                if (eventType == XmlPullParser.START_TAG) {
                    curtag = xrp.getName();
                    if (curtag.equals("key")) {
                        isKey = true;
                    }
                }
                //Text
                if (eventType == XmlPullParser.TEXT) {
                    String txt = xrp.getText();
                    if (isKey) {
                        key = txt;
                    } else {
                        val = txt;
                    }
                }
                if (eventType == XmlPullParser.END_TAG) {
                    String endtag = xrp.getName();

                    if (endtag.equals("key")) {
                        isKey = false;
                    } else if (endtag.equals("string")) {
                        key = "";
                        val = "";
                    }
                }

                // The put below uses the state from the event just handled, after the parser has
                // already advanced.
                eventType = xrp.next();


                if (!key.equals("")) {
                    helpMap.put(key, val);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // TreeMap orders topics by key string, not by their order in the file; only the values are
        // shown.
        Map<String, String> sortedMap = new TreeMap<>(helpMap);

        LinearLayout ll = v.findViewById(R.id.inflatecontainer);
        // Cleared first so rebuilding the view does not append a second copy of the list.
        ll.removeAllViews();
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (Map.Entry<String, String> stringStringEntry : sortedMap.entrySet()) {
            Map.Entry pairs = (Map.Entry) stringStringEntry;
            String key = (String) pairs.getKey();
            String val = (String) pairs.getValue();

            View dashItem = vi.inflate(R.layout.helpitems, null);
            LinearLayout dashboardLayout = dashItem.findViewById(R.id.item);
            TextView tv = dashItem.findViewById(R.id.help_item);
            tv.setText(val);
            // Each row captures its own key and reports it to the host through HelpListener.
            dashboardLayout.setOnClickListener(v -> click.getHelpList(key));

            ll.addView(dashItem);

        }

        // A fixed training videos row always follows the sorted topics and opens the training
        // video URL in WebViewActivity.
        View dashItem = vi.inflate(R.layout.helpitems, null);
        LinearLayout dashboardLayout = dashItem.findViewById(R.id.item);
        TextView tv = dashItem.findViewById(R.id.help_item);
        tv.setText("All Training Videos");
        dashboardLayout.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra("URL", getResources().getString(R.string.training_video_url));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        });
            ll.addView(dashItem);

        // The recipient is whatever address the tapped view shows; background work is enqueued
        // before the message is built, and a chooser lets the user pick the mail app.
        v.findViewById(R.id.textView4).setOnClickListener(v -> {
            TextView emailid = (TextView) v;
            AsyncHandlerService.enqueueWork(act);
            String contents = getEmailContents();
            Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE");
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailid.getText().toString()});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fleet Vendor - IDDLDriverInformation");
            emailIntent.putExtra(Intent.EXTRA_TEXT, contents);
            emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{Common.BCC_EMAILID});
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        });

        v.findViewById(R.id.mwurl).setOnClickListener(v -> {
            // A boolean resource chooses between the tablet and phone training video URLs.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            if(isTablet)
                i.putExtra("URL", getResources().getString(R.string.training_video_url_tablet));
            else
                i.putExtra("URL", getResources().getString(R.string.training_video_url_phone));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        });

        // The button is shown only when this string resource equals yes, ignoring case; its click
        // handler is attached either way.
        if(getActivity().getResources().getString(R.string.EnableTeamViewerSupport).equalsIgnoreCase("yes"))
        v.findViewById(R.id.btnSupport).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btnSupport).setOnClickListener(v -> {
                String PACKAGE_NAME = getString(R.string.team_viewer_quick_support_package);
                // A null launch intent means the remote support app is not installed, so its store
                // page is opened instead: first through the market-style URL, and if no activity
                // handles that, through the web store URL.
                Intent intent = act.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
                if (intent != null) {
                    logger.info("     Opening TeamViewer Quick Support App | "+PACKAGE_NAME);
                    // We found the activity now start the activity
                    startActivity(intent);
                }
                else {
                    // Not installed: open the store listing
                    String marketURL = getString(R.string.google_market_base_url) + PACKAGE_NAME;
                    try {
                        logger.info("     Opening GoogleMarket to install TeamViewer Quick Support App | "+marketURL);
                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(marketURL));
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ee){
                        marketURL = getString(R.string.google_play_base_url) + PACKAGE_NAME;
                        logger.info("     Opening GooglePlay to install TeamViewer Quick Support App | "+marketURL);
                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(marketURL));
                        startActivity(intent);

                    }
                }
        });

        /**
         * Fill in City, State on location records and log a diagnostic telemetry record
         * **/
        v.findViewById(R.id.btn_fixLocationRecords).setOnClickListener(v -> {
            // fixLocations returns how many records it updated.
            FixLocationRecords fLR = new FixLocationRecords(getActivity().getApplicationContext());
            int recordsUpdated = fLR.fixLocations();

            ApplicationUtil applicationUtil = new ApplicationUtil(getActivity().getApplicationContext());
            // A diagnostic telemetry record is written only when at least one record changed and
            // the subscription is AOBRD or ELD; the remark carries the count, for example Updated
            // 3 records with City, State.
            if (recordsUpdated > 0) {
                if (applicationUtil.isAOBRDSubscription() || applicationUtil.isELDSubscription()) {
                    String remark = "Updated " + recordsUpdated + " records with City, State.";
                    String currentDate = getCurrentDateGMT();
                    applicationUtil.createTelemetryRecord(getActivity().getApplicationContext(), "Diagnostic", remark, currentDate, "", "", false, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, false, false, "Auto", "L", "", logger);

                }

            }
        });

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Builds the support email body in three parts: device model, OS and app version; one line per
     * admin from the AdminList setting; and fields of the oldest non-deleted driver information
     * row. Any exception outside the admin parsing makes the whole result an empty string.
     */
    private String getEmailContents() {
        PackageInfo packageInfo;
        String osVersion, versionName;
        String deviceName = Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        try {
            packageInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            e.printStackTrace();
        }

        // The driver section is built in its own buffer and appended after the device and admin
        // text at the end.
        StringBuffer log = new StringBuffer("\n\nDevice Information :-");
        StringBuffer logIDDLBuffer = new StringBuffer("\n\nIDDLDriverInformation :-");
        String contents;
        try {
            log.append("\n");
            log.append("Device Name = ").append(manufacturer.toUpperCase() + " " + deviceName);
            log.append("\n");
            log.append("OS version = ").append(osVersion);
            log.append("\n");
            log.append("Application Version = ").append(versionName);
            log.append("\n");
            //==============
            // Gathering the Admin data
            String adminListStr = getSetting("AdminList", "");
            // An empty AdminList setting skips the admin section entirely.
            if (!adminListStr.equals("")) {
                try {
                    JSONArray adminArr = new JSONArray(adminListStr);

                    // With two admins the section is a header and dashes, one line per admin in
                    // the form company - UserId: email, then a closing row of dashes after the
                    // last one.
                    if (adminArr.length() > 0) {
                        log.append("\nAdmin:").append("\n");
                        log.append("-----------").append("\n");
                    }
                    for (int i = 0; i < adminArr.length(); i++) {
                        JSONObject iterrObj = adminArr.getJSONObject(i);
                        // A missing company_name or email throws JSONException, which stops the
                        // remaining admins but keeps the lines already appended.
                        String companyName = iterrObj.getString("company_name");
                        String emailFromJson = iterrObj.getString("email");
                        emailFromJson = "UserId: " + emailFromJson;
                        log.append(companyName + " - " + emailFromJson).append("\n");
                        if (i == adminArr.length() - 1) {
                            log.append("\n-----------").append("\n");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //==================
            Cursor helpCursor = getData("*", "IDDLDriverInformation", "WHERE deleted != 1 ORDER BY created ASC LIMIT 1");
            // On an empty cursor moveToFirst just returns false, and the count check then skips
            // all column reads.
            helpCursor.moveToFirst();
            if(helpCursor.getCount() > 0) {

                uuid = helpCursor.getString(helpCursor.getColumnIndex("uuid"));
                logIDDLBuffer.append("\n");
                // The user id comes from the username setting, not from the driver row.
                logIDDLBuffer.append("UserID - "+getSetting("username","")).append("\n");
                logIDDLBuffer.append("Phone Number - " + helpCursor.getString(helpCursor.getColumnIndex("Phone_Number"))).append("\n");
                logIDDLBuffer.append("Carrier - " + helpCursor.getString(helpCursor.getColumnIndex("Carrier"))).append("\n");
                logIDDLBuffer.append("Driver License - " + helpCursor.getString(helpCursor.getColumnIndex("Drivers_License"))).append("\n");
                logIDDLBuffer.append("Default Ruleset - " + helpCursor.getString(helpCursor.getColumnIndex("Default_Ruleset"))).append("\n");
                logIDDLBuffer.append("Group - " + helpCursor.getString(helpCursor.getColumnIndex("Group"))).append("\n");
                logIDDLBuffer.append("Co-Driver - " + helpCursor.getString(helpCursor.getColumnIndex("Co-Driver"))).append("\n");
                logIDDLBuffer.append("State - " + helpCursor.getString(helpCursor.getColumnIndex("State"))).append("\n");
                logIDDLBuffer.append("Carrier Registration ID - " + helpCursor.getString(helpCursor.getColumnIndex("Carrier_Registration_ID"))).append("\n");
                logIDDLBuffer.append("Division - " + helpCursor.getString(helpCursor.getColumnIndex("Division"))).append("\n");
                logIDDLBuffer.append("Main Office Address - " + helpCursor.getString(helpCursor.getColumnIndex("Main_Office_Address"))).append("\n");
                logIDDLBuffer.append("Driver Address - " + helpCursor.getString(helpCursor.getColumnIndex("Driver_Address"))).append("\n");
                logIDDLBuffer.append("Carrier ID - " + helpCursor.getString(helpCursor.getColumnIndex("Carrier_ID"))).append("\n");
                logIDDLBuffer.append("Email - " + helpCursor.getString(helpCursor.getColumnIndex("Email"))).append("\n");
                logIDDLBuffer.append("DriverID - " + helpCursor.getString(helpCursor.getColumnIndex("DriverID"))).append("\n");
                logIDDLBuffer.append("Country - " + helpCursor.getString(helpCursor.getColumnIndex("Country"))).append("\n");
                logIDDLBuffer.append("Postal Code - " + helpCursor.getString(helpCursor.getColumnIndex("Postal_Code"))).append("\n");
                logIDDLBuffer.append("Time Zone - " + helpCursor.getString(helpCursor.getColumnIndex("Time_Zone"))).append("\n");
                logIDDLBuffer.append("Name - " + helpCursor.getString(helpCursor.getColumnIndex("Name"))).append("\n");
                logIDDLBuffer.append("Home Terminal - " + helpCursor.getString(helpCursor.getColumnIndex("Home_Terminal"))).append("\n");
                logIDDLBuffer.append("\n\n");
                logIDDLBuffer.append("============ \n");
                logIDDLBuffer.append("\n\n");
            }
            // Device and admin text come first, then the driver block.
            contents = log.append(logIDDLBuffer).toString();
        } catch (Exception e) {
            e.printStackTrace();
            contents = "";
        }
        return contents;
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Implemented by the host activity, which receives the key of the help topic the user taps.
     */
    public interface HelpListener {
        void getHelpList(String msg);
    }
}
