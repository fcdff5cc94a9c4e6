/*
 * Shows, for one calendar month or quarter, how far each linked vehicle drove and how much fuel it
 * bought in each state or province, built from IFTA border-crossing and fuel records in the local
 * database. onCreateView sets the period from a setting and fills uuidStateDistanceMap through
 * calculateDistance, which also merges fuel rows through getIFTAFuelValuesForDateRange.
 * createViewFromMap then draws that map, on resume and after each period change. The previous and
 * next buttons move startDate and endDate by one period and rerun the same fill-then-draw
 * sequence, so the map always holds only the period currently shown.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.IFTAStateDistanceEntry;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Extends Common, which supplies dbAdapter, getSetting, checkTable, getvalue, ParseExtendedTypes
 * and setTabBarStyle as used below.
 */
public class IFTADistanceSumFragment extends Common {

	View view = null;
	private Button month1, month2;
	private Activity activity;
	private DashBoardFragment.OnDashBoardClick dashBoardClick;
	private String frequency = "";
	
	/**
	 * Keyed by vehicle uuid, or by an empty string for fuel rows with no vehicle link, and cleared
	 * before every recalculation.
	 */
	private Map<String, IFTAStateDistanceEntry> uuidStateDistanceMap = new HashMap<String, IFTAStateDistanceEntry>();
	
	private Button nextBtn, prevBtn;
	/**
	 * Offset in months of the shown period from the current one; it is only ever zero or negative,
	 * and the next button is hidden at zero.
	 */
	private int monthCount = 0;
	/**
	 * Months per period: 1 for monthly, 3 for quarterly; both buttons step the dates by this
	 * amount.
	 */
	private int frequencyValue = 0;
	DateTime mainStartDate = new DateTime();
	DateTime mainEndDate = new DateTime();
	/**
	 * These start as the current time and are reshaped in onCreateView into the bounds of the
	 * current period, from the first day at 00:00:00 to the last second of its final month.
	 */
	DateTime startDate = new DateTime();
	DateTime endDate = new DateTime();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The host activity must implement DashBoardFragment.OnDashBoardClick, or this cast throws
		// ClassCastException.
		this.dashBoardClick = (DashBoardFragment.OnDashBoardClick) activity;
		dbAdapter = IDDLDbAdapter.getInstance(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.ifta_sum, container, false);
		
		if (view.findViewById(R.id.MoreTab) != null)
			setTabBarStyle(view, view.findViewById(R.id.MoreTab));
		
		// Only the exact value "0" selects monthly, so an empty or missing setting gives
		// quarterly.
		if (getSetting("setting_AutoIFTA_Sum_CalculateBy", "").equals("0")) //0 - Monthly, anything else - Quarterly
		{
			frequency = "Monthly";
		}
		else
		{
			frequency = "Quarterly";
		}
		
		frequencyValue = frequency.equals("Monthly") ? 1 : 3;
		prevBtn = (Button) view.findViewById(R.id.previous);
		nextBtn = (Button) view.findViewById(R.id.next);
		month1 = (Button) view.findViewById(R.id.month1);
		month2 = (Button) view.findViewById(R.id.month2);
		
		if(frequency.equals("Monthly")) {
			// Example: on any day of May, the period becomes May 1 00:00:00 to May 31 23:59:59,
			// because endDate is June 1 minus one second.
			startDate  = new DateTime(startDate.getYear(), startDate.getMonthOfYear(), 1, 0, 0, 0, 0);
			endDate = new DateTime(startDate.getYear(), startDate.getMonthOfYear(), 1, 0, 0, 0, 0);
			endDate = endDate.plusMonths(1);
			endDate = endDate.minusSeconds(1);
		} else {
			month2.setVisibility(View.VISIBLE); //Showing both months of the quarter
			startDate = quarterStartDate(startDate);
			endDate = quarterEndDate(startDate);
		}
		
		month1.setText(startDate.toString("MMM"));
		month2.setText(endDate.toString("MMM"));
		
		// Fills the map now, but nothing is drawn here; onResume calls createViewFromMap after the
		// view exists.
		calculateDistance();
		
		// The first period shown is the current one, so there is nothing later to move to.
		nextBtn.setVisibility(View.GONE);
		
		prevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextBtn.setVisibility(View.VISIBLE);
				monthCount = monthCount - frequencyValue;
				// Dropping the day back to the month's maximum matters because months differ in
				// length; June 30 minus 3 months is March 30, which becomes March 31 23:59:59.
				endDate = endDate.minusMonths(frequencyValue);
				endDate = endDate.dayOfMonth().withMaximumValue();
				if(frequencyValue - 1 == 0) {
					startDate = new DateTime();
					startDate = new DateTime(endDate.getYear(), endDate.getMonthOfYear(), 1, 0, 0, 0, 0);
				} else {
				
					// Quarterly example: an end of March 31 gives January 31, which is then pinned
					// to January 1 00:00:00.
					startDate = endDate.minusMonths(frequencyValue - 1);
					startDate = new DateTime(startDate.getYear(), startDate.getMonthOfYear(), 1, 0, 0, 0, 0);
				}
				month1.setText(startDate.toString("MMM"));
				month2.setText(endDate.toString("MMM"));
				// calculateDistance clears the map itself as well, so a refill never mixes in the
				// old period.
				uuidStateDistanceMap.clear();
				calculateDistance();
				createViewFromMap();
			}	
		});
		
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				monthCount = monthCount + frequencyValue;
				// The clamp to zero keeps the view from moving past the current period, even if
				// the offset would overshoot.
				monthCount = (monthCount > 0) ? 0 : monthCount;
				if(monthCount == 0)
					nextBtn.setVisibility(View.GONE);		
				
				endDate = endDate.plusMonths(frequencyValue);
				endDate = endDate.dayOfMonth().withMaximumValue();
				if(frequencyValue - 1 == 0) {
					startDate = new DateTime();
					startDate = new DateTime(endDate.getYear(), endDate.getMonthOfYear(), 1, 0, 0, 0, 0);
				} else {
					
					// Unlike the previous button, this branch steps from the old start rather than
					// from endDate; e.g. January 1 becomes April 1 for an April to June end.
					startDate = startDate.plusMonths(frequencyValue);
					startDate = new DateTime(startDate.getYear(), startDate.getMonthOfYear(), 1, 0, 0, 0, 0);
				}
				month1.setText(startDate.toString("MMM"));
				month2.setText(endDate.toString("MMM"));
				uuidStateDistanceMap.clear();
				calculateDistance();
				createViewFromMap();
			}
		});
		
		view.findViewById(R.id.backdone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands "IFTA" to the host activity's getEntries, with no state from this screen.
				dashBoardClick.getEntries("IFTA");
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from whatever the map holds at this point, so it shows the data computed in
		// onCreateView.
		createViewFromMap();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private DateTime quarterStartDate(DateTime datetime) {
		// Integer division maps each month to its quarter's first month; for May (5), (4 / 3) * 3
		// + 1 = 4, giving April 1 00:00:00.
		DateTime tempStartDateTime = datetime.withDayOfMonth(1).withMonthOfYear(((datetime.getMonthOfYear() - 1) / 3) * 3 + 1);
		return (new DateTime(tempStartDateTime.getYear(), tempStartDateTime.getMonthOfYear(), 1, 0, 0, 0, 0));
	}

	private DateTime quarterEndDate(DateTime datetime) {
		// Adding one day and then subtracting one day cancel out, so the net result is three
		// months past the quarter start, minus one second; April 1 gives June 30 23:59:59.
		return quarterStartDate(datetime).plusMonths(3).minusDays(1).plusDays(1).minusSeconds(1);
	}

	/**
	 * Distance for a segment is credited to the state the truck was in when the segment began,
	 * using the odometer difference between consecutive border crossings. The last crossing before
	 * the period supplies the opening state, odometer and vehicle. Any exception, including a link
	 * string without a closing quote, is printed and ends the calculation, leaving the map partly
	 * filled.
	 */
	private void calculateDistance() {
		try {
			uuidStateDistanceMap.clear();
			// The Z here is a quoted literal character, not a zone offset, so the printed time is
			// in the DateTime's own zone.
			DateTimeFormatter dtFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			String formattedStartTime = dtFormat.print(startDate);
			String formattedEndTime = dtFormat.print(endDate);
			
			if(checkTable("IFTA"))
			{
				String fullState = "";
				CommonData data = new CommonData(getActivity());
				// One second before the period start, so that lookup and the in-period query do
				// not both return a crossing exactly at the start.
				String firstStartDate = dtFormat.print(startDate.minusSeconds(1));
				
				String prevVehicleUUID = "";
				String highStateVin = "";
				String highStateUnitNum = "";
				String lastState = "";
				double previousOdometer = 0;
				
				// last border crossing before the period gives the starting state and odometer
				String query = "SELECT Start, [State/Prov], Equipment_Number, Odometer, Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) <= '" + firstStartDate + "' ORDER BY Start DESC LIMIT 1";
				// If no earlier crossing exists, prevVehicleUUID stays empty and the first
				// crossing in the period credits no miles.
				Cursor cursor = dbAdapter.rawQuery(query, null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					String equip = cursor.getString(cursor.getColumnIndex("Equipment_Number"));
					String state = cursor.getString(cursor.getColumnIndex("State/Prov"));
					String links = cursor.getString(cursor.getColumnIndex("links"));
					previousOdometer = cursor.getDouble(cursor.getColumnIndex("Odometer"));
					String startTime = cursor.getString(cursor.getColumnIndex("Start"));
					
					// State codes are replaced by full names when CommonData knows them; otherwise
					// the raw value is kept, so map keys match the fuel rows, which are converted
					// the same way.
					if(!state.equals(""))
					{
						String fullStateTemp = data.getFullStateFromAbbreviation(state);
						fullState = fullStateTemp.equals("") ? state : fullStateTemp;
						
						lastState = fullState;
					}
					
					// the linked Vehicle uuid follows the "Vehicle" key up to the closing quote
					if(!links.equals("") && links.contains(":") && links.contains("Vehicle"))
					{
						// Adding 10 skips the seven letters of the key and the next three
						// characters before the uuid value.
						String afterVehicle = links.substring(links.lastIndexOf("Vehicle") + 10);
						String endQ = afterVehicle.substring(0, afterVehicle.indexOf('"'));
						if(!endQ.equals(""))
						{
							String vin = getvalue("VIN", "Vehicle", "WHERE uuid = '" + endQ + "'"); 
							prevVehicleUUID = endQ;
							highStateUnitNum = equip;
							highStateVin = vin;
						}
					}
					cursor.close();
				}
				
				// Rows are ordered by Start, because each row's miles depend on the row before it.
				String query2 = "SELECT Start, [State/Prov], Equipment_Number, Odometer, Links FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Border Crossing' AND DATE(Start) >= DATE('" + formattedStartTime + "') AND DATE(Start) <= '" + formattedEndTime + "' ORDER BY Start";
				Cursor cursor2 = dbAdapter.rawQuery(query2, null);
				if(cursor2 != null && cursor2.getCount() > 0)
				{
					cursor2.moveToFirst();
					while(!cursor2.isAfterLast())
					{						
						String equip = cursor2.getString(cursor2.getColumnIndex("Equipment_Number"));
						String state = cursor2.getString(cursor2.getColumnIndex("State/Prov"));
						String links = cursor2.getString(cursor2.getColumnIndex("links"));
						String vehicleVin = "";
						String vehicleUUID = "";
						double odometer = cursor2.getDouble(cursor2.getColumnIndex("Odometer"));
						String startTime = cursor2.getString(cursor2.getColumnIndex("Start"));
						
						if(!state.equals(""))
						{
							String fullStateTemp = data.getFullStateFromAbbreviation(state);
							state = fullStateTemp.equals("") ? state : fullStateTemp;
						}
						
						if(!links.equals("") && links.contains(":") && links.contains("Vehicle"))
						{
							String afterVehicle = links.substring(links.lastIndexOf("Vehicle") + 10);
							String endQ = afterVehicle.substring(0, afterVehicle.indexOf('"'));
							if(!endQ.equals(""))
							{
								String vin = getvalue("VIN", "Vehicle", "WHERE uuid = '" + endQ + "'"); 
								vehicleVin = vin;
								vehicleUUID = endQ;
							}
						}
						
						// Example: the previous crossing read 1000 in Ohio and this one reads
						// 1150, so 150 is added to Ohio under the previous vehicle's uuid, its
						// equipment number and its VIN.
						if(!prevVehicleUUID.equals(""))
						{
							double miles = odometer - previousOdometer;
							if(lastState.equals("")) lastState = "Unknown";
							addStateDistanceFuelEntry(prevVehicleUUID, highStateUnitNum, highStateVin, lastState, miles, 0d);
						}
						else if(!lastState.equals(""))
						{
							// keep the previous odometer reading
							odometer = previousOdometer;
						}
						// Whatever odometer value remains here becomes the start of the next
						// segment.
						previousOdometer = odometer;
						
						// This crossing's vehicle and state become the owner of the segment that
						// the next crossing will close.
						highStateUnitNum = equip;
						highStateVin = vehicleVin;
						prevVehicleUUID = vehicleUUID;
						
						lastState = state;
						
						cursor2.moveToNext();
					}
					cursor2.close();				
				}
				
				System.out.println("Start Date >>>" + formattedStartTime);
				System.out.println("End Date >>>" + formattedEndTime);
				// Fuel rows use the exact period bounds and are added into the same map after the
				// distances.
				getIFTAFuelValuesForDateRange(formattedStartTime, formattedEndTime);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds containerLayout from scratch: one header per vehicle entry, then one row per state
	 * with its distance and fuel.
	 */
	private void createViewFromMap() {
		try {
			String term = "";
			// A rule name containing Canada or Mexico switches both labels to metric; the values
			// themselves are shown as stored, with no conversion.
			String ruleName = getSetting("rulename", "");
			if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
				term = " Km";
			} else {
				term = " Mi";
			}
			
			String qte = "";
			if (ruleName.contains("Canada") || ruleName.contains("Mexico")) {
				qte = " L";
			} else {
				qte = " Gal";
			}
			
			LinearLayout cL = (LinearLayout) view.findViewById(R.id.containerLayout);
			cL.removeAllViews();
			if (uuidStateDistanceMap.size() > 0) {
				DecimalFormat df = new DecimalFormat("0.00");
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (Map.Entry<String, IFTAStateDistanceEntry> entry : uuidStateDistanceMap.entrySet()) {
					String uuid = entry.getKey();
					IFTAStateDistanceEntry ob = entry.getValue();
					
					String unitNo = ob.getName();
					String trailerNo = ob.getVin();
					
					TextView textView1 = new TextView(activity);
					LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textViewParams.setMargins(10, 20, 0, 5);
					
					textView1.setText("EQUIPMENT NUMBER: " + unitNo);
					textView1.append("\n" + "VIN: " + trailerNo);
					textView1.setLayoutParams(textViewParams);
					textView1.setTextColor(Color.BLACK);
					cL.addView(textView1);
					
					Map<String, Double> pairs = ob.getStateMiles();
					Map<String, Double> pairs2 = ob.getStateFuel();
					for (Map.Entry<String, Double> pair : pairs.entrySet()) {
						String state = pair.getKey();
						double miles = pair.getValue();
						
						// A missing fuel map counts as zero fuel for every state.
						double fuel = (pairs2 == null) ? 0d : pairs2.get(state);
						
						View view = inflater.inflate(R.layout.dynamiclayoutdetail, null);
						TextView title1 = (TextView) view.findViewById(R.id.atitle);
						title1.setText(state);
						title1.setTextColor(Color.BLACK);
						((TextView) view.findViewById(R.id.attvalue)).setVisibility(View.INVISIBLE);
						view.findViewById(R.id.exp_link).setVisibility(View.GONE);
						view.findViewById(R.id.editimage).setVisibility(View.GONE);
						view.findViewById(R.id.linearLayoutVerticalData).setVisibility(View.VISIBLE);
						
						TextView tv = (TextView) view.findViewById(R.id.textView1);
						// Positive values are shown to two decimals, e.g. 123.456 as "123.46 Mi";
						// zero or negative values are shown as a plain "0".
						if (miles > 0) {
							tv.setText(df.format(miles) + term);
						} else {
							tv.setText("0" + term);
						}
						
						TextView tv2 = (TextView) view.findViewById(R.id.textView2);
						if (fuel > 0d) {
							tv2.setText(df.format(fuel) + qte);
						} else {
							tv2.setText("0" + qte);
						}
						
						cL.addView(view);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Name and VIN are set only when a uuid's entry is first created, so the first call for a
	 * vehicle fixes its header; later calls only add per-state miles and fuel.
	 */
	private void addStateDistanceFuelEntry(String uuid, String name, String vin, String state, Double miles, Double fuel) {
		IFTAStateDistanceEntry serviceEntry = uuidStateDistanceMap.get(uuid);
		if (serviceEntry == null) {
			serviceEntry = new IFTAStateDistanceEntry();
			serviceEntry.setName(name);
			serviceEntry.setVin(vin);
			serviceEntry.setUuid(uuid);
		}
		serviceEntry.addStateMiles(state, miles);
		serviceEntry.addStateFuel(state, fuel);
		uuidStateDistanceMap.put(uuid, serviceEntry);
	}
	
	/**
	 * Returns null when the uuid has no entry in the current map.
	 */
	private IFTAStateDistanceEntry getStateDistanceForUuid(String uuid) {
		IFTAStateDistanceEntry serviceEntry = uuidStateDistanceMap.get(uuid);
		return serviceEntry;
	}
	
	/**
	 * Returns the total fuel quantity over the range, across all vehicles and states; read errors
	 * are printed and the total gathered so far is returned.
	 */
	private double getIFTAFuelSumValueForDateRange(String from, String to)
	{
		double fuelSumValue = 0d;
		try
		{
			// STRFTIME('%s') compares the times as epoch seconds, not as text.
			String query = "SELECT Start, [State/Prov], Equipment_Number, Odometer, Links, Fuel FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Fuel' AND STRFTIME('%s', Start) >= STRFTIME('%s', '" + from + "') AND STRFTIME('%s', Start) <= STRFTIME('%s', '" + to + "') ORDER BY Start";
			Cursor cursor = dbAdapter.rawQuery(query, null);
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				while(!cursor.isAfterLast())
				{
					String cursorStartTime = cursor.getString(cursor.getColumnIndex("Start"));
					// Each row is checked again in Java against the upper bound, and rows later
					// than `to` are skipped.
					DateTime dateStartTime = new DateTime(cursorStartTime);
					DateTime dateEndTime = new DateTime(to);
					if(!dateStartTime.isAfter(dateEndTime))
					{
						double fuelGallons = 0;
						if(cursor.getColumnIndex("Fuel") != -1)
						{
							String fuelQuantity = cursor.getString(cursor.getColumnIndex("Fuel"));
							// A value holding both "[" and "," is passed through
							// ParseExtendedTypes with the key Quantity before the number is read.
							if(fuelQuantity != null && fuelQuantity.contains("[") && fuelQuantity.contains(","))
							{
								 fuelQuantity = ParseExtendedTypes("Quantity", fuelQuantity);
							}
							
							// Only the first space-separated token is parsed, e.g. "45.5 Gal"
							// gives 45.5; an empty token counts as zero.
							String g[] = fuelQuantity.split(" ");
							String value = g[0];
							if(!value.equals(""))
							{
								fuelGallons = Double.parseDouble(value);
							}
						}
						
						fuelSumValue += fuelGallons;
					}
					cursor.moveToNext();
				}
				
				cursor.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fuelSumValue;
	}
	
	/**
	 * Adds each fuel row in the range to the map as zero miles plus its fuel quantity, under the
	 * linked vehicle and the full state name.
	 */
	private void getIFTAFuelValuesForDateRange(String from, String to)
	{
		try
		{
			String query3 = "SELECT Start, [State/Prov], Equipment_Number, Odometer, Links, Fuel FROM IFTA WHERE deleted != 1 AND IFTA_Type = 'Fuel' AND STRFTIME('%s', Start) >= STRFTIME('%s', '" + from + "') AND STRFTIME('%s', Start) <= STRFTIME('%s', '" + to + "') ORDER BY Start";
			Cursor cursor3 = dbAdapter.rawQuery(query3, null);
			if(cursor3 != null && cursor3.getCount() > 0)
			{
				cursor3.moveToFirst();
				CommonData data = new CommonData(getActivity());
				while(!cursor3.isAfterLast())
				{
					String equip = cursor3.getString(cursor3.getColumnIndex("Equipment_Number"));
					String links = cursor3.getString(cursor3.getColumnIndex("links"));
					String state = cursor3.getString(cursor3.getColumnIndex("State/Prov"));
					
					if(!state.equals(""))
					{
						String fullStateTemp = data.getFullStateFromAbbreviation(state);
						state = fullStateTemp.equals("") ? state : fullStateTemp;
					}
					
					String vin = "";
					String vehicleUUID = "";
					if(!links.equals("") && links.contains(":") && links.contains("Vehicle"))
					{
						String afterVehicle = links.substring(links.lastIndexOf("Vehicle") + 10);
						String endQ = afterVehicle.substring(0, afterVehicle.indexOf('"'));
						if(!endQ.equals(""))
						{
							vin = getvalue("VIN", "Vehicle", "WHERE uuid = '" + endQ + "'");
						}
						// Set even when empty, so fuel rows without a linked vehicle uuid are
						// grouped under the empty key.
						vehicleUUID = endQ;
					}
					
					double fuelGallons = 0;
					if(cursor3.getColumnIndex("Fuel") != -1)
					{
						String fuelQuantity = cursor3.getString(cursor3.getColumnIndex("Fuel"));
						if(fuelQuantity != null && fuelQuantity.contains("[") && fuelQuantity.contains(","))
						{
							 fuelQuantity = ParseExtendedTypes("Quantity", fuelQuantity);
						}
						
						String g[] = fuelQuantity.split(" ");
						String value = g[0];
						if(!value.equals(""))
						{
							fuelGallons = Double.parseDouble(value);
						}
					}
					
					// Zero miles here means a fuel-only stop still creates a state entry alongside
					// any crossing-based distance.
					addStateDistanceFuelEntry(vehicleUUID, equip, vin, state, 0d, fuelGallons);
					
					cursor3.moveToNext();
				}
				
				cursor3.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
