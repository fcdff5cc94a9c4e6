/*
 * Adapter that shows a list of maps as rows, each with a "type" text and a "date" text, and sizes
 * that text from a dpi reading. It also offers a static helper for the gap in milliseconds between
 * two timestamp strings and a method that estimates the screen diagonal. The inflater is static,
 * so each new adapter replaces the one every instance uses.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class nonsyncadapter extends BaseAdapter {
	String ActivityName;
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater=null;

	public nonsyncadapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the row's map. Callers wanting the data must index the list
	 * they passed in.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// A recycled row is reused as it is and only a missing one is inflated. Its texts are set
		// again below in either case.
		if(convertView==null)
			vi = inflater.inflate(R.layout.nonsyncitemlistrow, null);

		TextView text=(TextView)vi.findViewById(R.id.entrytype);
		TextView textDate=(TextView)vi.findViewById(R.id.entrydate);

		HashMap<String, String> str=data.get(position);
		textDate.setText(str.get("date"));
		text.setText( str.get("type"));

		getScreenDimentions();
		DisplayMetrics metrics = new DisplayMetrics();
		int ScreenResolution=(int) metrics.ydpi;

		// setTextSize(float) takes scaled pixels. Above 180 the type text gets 14 and the date 12;
		// otherwise they get 16 and 14.
		if(ScreenResolution>180)
		{
			text.setTextSize(14);
			textDate.setTextSize(12);
		}
		else
		{
			text.setTextSize(16);
			textDate.setTextSize(14);
		}
		return vi;
	}

	/**
	 * Both strings must fit the pattern, with millisecond digits; if either fails to parse, 0 is
	 * returned. The 'Z' is a literal, so both are read in the default time zone. The result is
	 * sDate2 minus sDate1 in milliseconds, and it is negative when sDate2 is earlier.
	 */
	public static long getDifference(String sDate1, String sDate2){
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		Date date1 = null;
		Date date2 = null;
		try {
			date1 = myFormat.parse(sDate1);
			date2 = myFormat.parse(sDate2);
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}

		Calendar start = Calendar.getInstance();
		start.setTime(date1);
		Calendar end = Calendar.getInstance();
		end.setTime(date2);

		return difference(start,end);
	}

	/**
	 * Returns end minus start in milliseconds, so two timestamps 90 seconds apart give 90000.
	 */
	private static long difference(Calendar start, Calendar end) {

		long tend = end.getTimeInMillis();

		long tstart = start.getTimeInMillis();

		long diffInMillis = tend - tstart;

		long hours = diffInMillis / (1000 * 60 * 60);

		long minutes = diffInMillis / (1000 * 60);

		return diffInMillis;
	}

	/**
	 * Diagonal in whole inches, from the pixel size divided by densityDpi. Example: 1080x1920 at
	 * 480 gives 2.25 and 4.0 inches, sqrt(21.0625) is about 4.59, and that rounds to 5.
	 */
	public int getScreenDimentions()
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int dens = dm.densityDpi;
		double wi = (double) width / (double) dens;
		double hi = (double) height / (double) dens;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		double screenInches = Math.sqrt(x + y);
		int ScreenDimension=(int) Math.round(screenInches);
		return ScreenDimension;
	}
}
