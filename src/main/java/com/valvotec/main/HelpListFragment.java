/*
 * Builds a list of tutorial rows for one help topic from the tutorvideos XML resource and routes
 * taps on those rows. The hosting activity is cast to two listener interfaces when the fragment
 * attaches. Later, onCreateView parses the XML into a map keyed by topic and inflates one row per
 * entry of the topic named by the "HelpItem" argument. Each row's listener calls onHelpRowClick,
 * which either shows the shared tutorial slider dialog (topic "2.25") or hands the topic and row
 * text back to the activity.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.Common;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class HelpListFragment extends Common {
    /**
     * Both listeners come from the activity in onAttach. If the first cast throws, neither is
     * assigned and both stay null. If only the second throws, hclick stays null.
     */
    HelpListListener click;
    MoreFragment.MoreListener hclick;
    ArrayList<String> list = new ArrayList<>();
    View view = null;
    /**
     * Outer key is the topic name, inner map is entry key to displayed row text; rebuilt on every
     * onCreateView.
     */
    HashMap<String, HashMap<String, String>> helpItemMap = null;

    @Override
    public void onAttach(Activity act)
    {
        super.onAttach(act);
        try{
            this.click = (HelpListListener) act;
            this.hclick = (MoreFragment.MoreListener) act;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final HelpListFragment v = this;
        view = inflater.inflate(R.layout.helplist,container, false);
        // Layouts without a MoreTab view skip the tab bar styling.
        if (view.findViewById(R.id.MoreTab) != null)
        {
            setTabBarStyle(view, view.findViewById(R.id.MoreTab));
        }
        Bundle args = getArguments();
        // Assumes arguments were set with a "HelpItem" string; only the topic equal to it produces
        // rows.
        String helpItem = args.getString("HelpItem");
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        helpItemMap = parseXML();
        LinearLayout myView = (LinearLayout) view.findViewById(R.id.inflatecontainer);
        // Clears the container first so that recreating the view does not add the rows a second
        // time.
        myView.removeAllViews();
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (Map.Entry<String, HashMap<String, String>> entry : helpItemMap.entrySet()) {
            String key = entry.getKey();
            if (key.equals(helpItem)) {
                HashMap<String, String> values = entry.getValue();
                // Copying into a TreeMap orders rows by entry key as strings, so keys "1", "10",
                // "2" appear in that order, not numerically.
                Map<String, String> treeMap = new TreeMap<String, String>(values);
                for (Map.Entry<String, String> entry2 : treeMap.entrySet()) {
                    String value2 = entry2.getValue();
                    // Rows whose text starts with "Equipment" are hidden on tablets. The
                    // phone-only Equipment branch in onHelpRowClick relies on this.
                    if (value2.startsWith("Equipment") && isTablet){continue;}
                    View item = inflater2.inflate(R.layout.sortitems, null);
                    LinearLayout column = item.findViewById(R.id.item);
                    TextView rowTextView = item.findViewById(R.id.rowTextView);
                    // Caps the row text at 50 characters.
                    rowTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                    rowTextView.setText(value2);
                    // The listener captures the fragment, topic, device flag and row values so the
                    // static handler needs no fragment state.
                    column.setOnClickListener(new HelpRowClickListener(v, helpItem, isTablet, key, value2));
                    myView.addView(item);
                }
            }
        }
        // The back button returns to the help menu through the activity's MoreListener.
        view.findViewById(R.id.backhelp).setOnClickListener(v2->{v.hclick.getHelp();});

        return view;
    }
    /** The click of a help row, handed the values it needs by the row's click listener. */
    static void onHelpRowClick(HelpListFragment v, String helpItem, boolean isTablet, String key, String value2, View v2)
    {
        TextView t = v2.findViewById(R.id.rowTextView);
        // Topic "2.25" is handled inside this fragment by a slider dialog. Every other topic is
        // passed back to the activity as {key, value2} via getTutorial.
        if (helpItem.equals("2.25"))
        {
            // The dialog is created once and kept in a static field, so later taps reuse the same
            // instance.
            if (TutorialSliderDialog.tutorialSliderDialog == null) {TutorialSliderDialog.tutorialSliderDialog = new TutorialSliderDialog().newInstance();}
            // Matching is by substring of the visible row text, checked in order: "iPad" needs a
            // tablet, while "iPhone" and "Equipment" need a phone. Any other combination does
            // nothing.
            if (t.getText().toString().contains("iPad") && isTablet)
            {
                TutorialSliderDialog.tutorialSliderDialog.show(v.getActivity().getSupportFragmentManager(),"dialog");
            }
            else if (t.getText().toString().contains("iPhone") && !isTablet)
            {
                Bundle istab = new Bundle();
                TutorialSliderDialog.tutorialSliderDialog.setArguments(istab);
                TutorialSliderDialog.tutorialSliderDialog.show(v.getActivity().getSupportFragmentManager(),"dialog");
            }
            else if (t.getText().toString().contains("Equipment") && !isTablet)
            {
                // The "Tutorial" argument selects the Equipment slides. The iPhone branch instead
                // passes an empty bundle to clear it.
                Bundle istab = new Bundle();
                istab.putString("Tutorial","Equipment");
                TutorialSliderDialog.tutorialSliderDialog.setArguments(istab);
                TutorialSliderDialog.tutorialSliderDialog.show(v.getActivity().getSupportFragmentManager(),"dialog");
            }
        }
        else{v.click.getTutorial(new String[] {key,value2});}
    }
    /**
     * Reads a plist-style layout: a top-level key names a topic, and the dict after it holds
     * key/string pairs. For example, <key>A</key><dict><key>1</key><string>Intro</string></dict>
     * yields {"A": {"1": "Intro"}}.
     */
    private HashMap<String, HashMap<String, String>> parseXML()
    {
        HashMap<String, HashMap<String,String>> helpMenuMap = new HashMap<>();
        HashMap<String,String> data = null;
        String key = "";
        String value = "";
        String value2 = "";
        String value3 = "";
        boolean adddict = false;
        boolean isString = false;
        boolean isKey = false;
        try {
            //Using the XmlResourceParser to parse the XML file
            XmlResourceParser xpp = this.getResources().getXml(R.xml.tutorvideos);

            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    if (name.equals("key")) {
                        isKey = true;
                    }
                    if (name.equals("dict")) {
                        adddict = true;
                        data = new HashMap<>();
                    }
                    if (name.equals("string")) {
                        isString = true;
                    }
                }
                if (eventType == XmlPullParser.TEXT) {
                    String name = xpp.getText();
                    // Outside a dict, key text names the topic. Inside a dict, it names the entry.
                    // Whitespace text between tags is ignored because neither flag is set then.
                    if (!adddict && isKey) {
                        value = name;
                    }
                    else if (isKey)
                    {
                        value3 = name;
                    }
                    else if (isString)
                    {
                        value2 = name;
                    }

                }
                if (eventType == XmlPullParser.END_TAG) {
                    String name = xpp.getName();
                    if (name.equals("key")) {
                        isKey = false;
                    }
                    else if (name.equals("string"))
                    {
                        // Each closing string tag stores the pair and resets both parts for the
                        // next entry.
                        data.put(value3,value2);
                        value2 = "";
                        isString = false;
                        value3 = "";
                    }
                    else if (name.equals("dict"))
                    {
                        // A closing dict tag files the whole entry map under the topic key read
                        // before it.
                        helpMenuMap.put(value,data);
                        adddict = false;
                        value = "";
                    }
                }
                eventType = xpp.next();
            }

        } catch (Exception x) {
            // On a parse error, the entries read so far are still returned.
            x.printStackTrace();
        }
        return helpMenuMap;
    }
    /**
     * Implemented by the hosting activity to open a tutorial from {topic, row text}.
     */
    public interface HelpListListener{
        void getTutorial(String[] s);
    }
}
