/*
 * Shows a map for viewing or editing one location-type field in a list of fields passed in through
 * the fragment arguments, and hands the list back to the host activity through its listener
 * interfaces. onCreateView reads the arguments, wires the buttons and requests the map
 * asynchronously; onMapReady then parses the stored field value, builds the LocationHelper that
 * the button handlers depend on, and installs a long-press handler. Done writes the helper's
 * coordinates, address, distance and direction back into the field as a JSON-style array and also
 * stores them as settings. The Info and Change dialogs share one inflated layout whose three
 * panels are shown or hidden per step.
 */
package com.valvotec.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.LocationHelper;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationFragment extends Common implements OnMapReadyCallback
{
	private String action, listitem;
	private String getValue="",index="",attvalue="";
	/**
	 * Bundle values that are passed back unchanged to fieldBackClcik or save so the host can
	 * rebuild its previous screen.
	 */
	private String activity="", ReturnActivity="",uuid,linkuuid ="";
	private FieldFragment.FieldListener click;
	private LogEntryFragment.FieldClickInterface fieldClickInterface;
	
	private GoogleMap mMap;
	/**
	 * Values parsed from the stored field in onMapReady; they stay 0.0 when the field is empty or
	 * unparsable, which Fix Location treats as having no stored position.
	 */
	private double latitude = 0.0, longitude =0.0, distance =0.0, direction =0.0;
	private LocationHelper locationHelper;
    private Field obj;
	private Button btnCancel,btnDone,btnChange, btnInfo;
	
	private String exttype = "";
	private ArrayList<Field> fields = new ArrayList<Field>(), fieldsmultimedia = new ArrayList<Field>();
	private ArrayList<String> VehicleUUID = new ArrayList<String>();
	/**
	 * view starts as the fragment layout but is replaced by getContentView each time a dialog
	 * opens, so later findViewById calls on it search the dialog layout.
	 */
	private View view = null, mapView = null;
	/**
	 * Chooses what the dialog's Done button does with the typed text: true after Find by Address
	 * (geocode it), false after Edit Location (only rename the address).
	 */
	private boolean findAddress = false;
    // ==========================================================================================
    @Override
    public void onAttach(Activity activity)
    {
        // If the activity lacks either interface the cast exception is swallowed; if the first
        // cast fails the second is never tried, so both listeners stay null.
        super.onAttach(activity);

        try
        {
            click = (FieldFragment.FieldListener) activity;
            fieldClickInterface = (LogEntryFragment.FieldClickInterface) activity;
        }
        catch (Exception e) {}
    }
    // ==========================================================================================
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.location, container, false);

		// Index is the position in fields of the entry being edited; an empty string means no
		// entry is selected, and onMapReady then hides Cancel, Change and Info.
		Bundle args = getArguments();
		listitem = args.getString("LISTITEM");
		exttype = args.getString("exttype");
		index = args.getString("Index");
		fields = args.getParcelableArrayList("FIELDS-KEYS");
		fieldsmultimedia = args.getParcelableArrayList("FIELDS-KEYS-MULTI");
		uuid = args.getString("uuid");
		action = args.getString("action");
		activity = args.getString("activity");
		linkuuid = args.getString("LINK-UUID");
		ReturnActivity = args.getString("LINK-Activity");
        VehicleUUID = args.getStringArrayList("VEHICLE-UUID");

		btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btnDone = (Button) view.findViewById(R.id.btn_done);
		btnChange  = (Button) view.findViewById(R.id.btn_change);
		btnInfo = (Button) view.findViewById(R.id.btn_info);

		// getMapAsync returns at once; onMapReady runs later and creates locationHelper, so
		// handlers that use it only work after the map has loaded.
		SupportMapFragment frag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		frag.getMapAsync(this);
	    mapView = view.findViewById(R.id.map);
		mapView.setVisibility(View.INVISIBLE);
		
		if(action.equals("view"))
		{
			btnChange.setVisibility(View.GONE);
		}
		
		((LinearLayout) view.findViewById(R.id.locationMain)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Tapping the background closes the soft keyboard.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	
		/*==========================  CANCEL button  ============================= */
		
	    btnCancel.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v)  
	    	{	    		    		
	    		/* IF-ACTION is VIEW 		*/
	    		if(action.equals("view"))
	    		{
	    			// In view mode with no selected entry, action is switched to "edit" before
	    			// going back; with an entry, save is called with an empty index instead. Done
	    			// repeats this same branch.
	    			if(index.equals(""))
	    			{
	    				action = "edit";
	    				click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia ,VehicleUUID, linkuuid, ReturnActivity, index, exttype, listitem, "", "","" ,action);
	    			}
	    			else
	    				fieldClickInterface.save(activity, uuid, fields, fieldsmultimedia ,VehicleUUID, linkuuid, ReturnActivity, "", exttype, listitem,"","","",action);
	    		}
	    		else
	    		{
                    click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, listitem, "", "", "", action);
	    		}
	    	}
	    });

	    /*==========================  DONE button  ============================= */

	    btnDone.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v) 
	    	{
	    		if(action.equals("view"))
	    		{
	    			if(index.equals("")) 
	    			{
	    				action = "edit";
	    				click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia ,VehicleUUID, linkuuid, ReturnActivity, index, exttype, listitem, "", "","" ,action);
	    			}
	    			else
	    				fieldClickInterface.save(activity, uuid, fields, fieldsmultimedia ,VehicleUUID, linkuuid, ReturnActivity, "", exttype, listitem,"","","",action);
	    		}
	    		else if(locationHelper != null)
	    		{
	    			/*-------  World Location Attribute Value = (Latitude,Longitude,Attribute Value,Distance,Direction) ---------*/
	    			
	    			attvalue = locationHelper.attributeValue;
	    			// Example: lat 43.5, lng -79.2, address Main St, distance 120.0, direction
	    			// 90.0 give [43.5,-79.2, "Main St",120.0,90.0], the same layout onMapReady
	    			// reads back with JSONArray.
	    			obj.val = "[" + locationHelper.lat + "," + locationHelper.lng + ", \"" + attvalue
                            + "\"," + locationHelper.distance  + "," + locationHelper.direction  +  "]";
	    			// The edited obj replaces the entry at its original position, so index must be
	    			// a valid integer here.
	    			fields.set(Integer.parseInt(index), obj);
	    			
	    			// The same values are also kept as settings under the Map* keys in addition to
	    			// the field.
	    			setSetting("MapLocation", locationHelper.attributeValue);
					setSetting("MapLatitude", Double.toString(locationHelper.lat));
					setSetting("MapLongitude", Double.toString(locationHelper.lng));
					setSetting("MapDirection", Double.toString(locationHelper.direction));
					setSetting("MapDistance", Double.toString(locationHelper.distance));					

	    			click.fieldBackClcik(activity, uuid, fields, fieldsmultimedia ,VehicleUUID, linkuuid, ReturnActivity, index, exttype, listitem,"","","",action);    			

	    		}
	    	}
	    }); 
	    
	    /*==========================  INFO button  ============================= */

	    btnInfo.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
	    		// getContentView must run before the findViewById calls below, because it repoints
	    		// view at the freshly inflated dialog layout whose panels are toggled next.
	    		alertDialog.setView(getContentView());
	    		
	    		view.findViewById(R.id.linearLayout_info).setVisibility(View.VISIBLE);
	    		view.findViewById(R.id.linearLayout_edit).setVisibility(View.GONE);
	    		view.findViewById(R.id.linearLayout_sub).setVisibility(View.GONE);
	    		
	    		// The conversion factors treat the distance as meters: 2500 becomes 2.5 Km for
	    		// Canada or Mexico rules, and 1609.34 becomes about 1 Mi otherwise.
	    		double lpMil = locationHelper.distance; String unit = "Mi";
	    		String direction = new ApplicationUtil(getActivity()).getCompassBearing(locationHelper.direction);
			    	
	    		String rulename = getSetting("rulename","");
	    		if(rulename.contains("Canada") || rulename.contains("Mexico"))
	    		{
	    			lpMil *= 0.001; unit = "Km";
	    		}
	    		else 
	    			lpMil *= 0.000621371;

	    		TextView addTV = (TextView) view.findViewById(R.id.addrsTxt);
	    		addTV.setText("Address: " + locationHelper.attributeValue);
	    		
	    		TextView latTV = (TextView) view.findViewById(R.id.latTxt);
	    		latTV.setText("Latitude: " + locationHelper.lat);
	    		
	    		TextView lngTV = (TextView) view.findViewById(R.id.lngTxt);
	    		lngTV.setText("Longitude: " + locationHelper.lng);
	    		
	    		TextView distTV = (TextView) view.findViewById(R.id.distanceTxt);
	    		// The pattern keeps at most two decimals, so 1.23456 is shown as 1.23.
	    		DecimalFormat df = new DecimalFormat("###.##");				
	    		distTV.setText("Distance: " + df.format(lpMil) + " " + unit);
	    		
	    		TextView dirTV = (TextView) view.findViewById(R.id.directionTxt);
	    		dirTV.setText("Direction: " + direction);

	    		alertDialog.setCanceledOnTouchOutside(true);
	    		alertDialog.show();
	    	}
	    });

	    
	    /*==========================  CHANGE  ============================= */ 
	    
	    btnChange.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();  		
	    		alertDialog.setView(getContentView());
	    			    		
	    		view.findViewById(R.id.linearLayout_info).setVisibility(View.GONE); 
	    		view.findViewById(R.id.linearLayout_edit).setVisibility(View.VISIBLE);
	    		view.findViewById(R.id.linearLayout_sub).setVisibility(View.GONE);
	    		
	    		alertDialog.setCanceledOnTouchOutside(true);
	    		alertDialog.show();
	    		
	    		// Address field and its clear button
	    		
	    		AutoCompleteTextView addrsEdit = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);
	    		// Each Change click adds another watcher to the dialog's address field; the
	    		// watcher only toggles the clear button.
	    		addrsEdit.addTextChangedListener(new LocTextWatcher(addrsEdit, view));	    		
	    		view.findViewById(R.id.btnClearLoc).setOnClickListener(new View.OnClickListener()
		    	{
					public void onClick(View v)
					{
						AutoCompleteTextView addrsEdit = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);	
						addrsEdit.setText("");
					}		    		
		    	});
	    		
	    		// Find by Address button 
	    		
	    		view.findViewById(R.id.btn_findByAddrs).setOnClickListener(new View.OnClickListener()
	    		{
					public void onClick(View v)
					{
						view.findViewById(R.id.linearLayout_info).setVisibility(View.GONE); 
						view.findViewById(R.id.linearLayout_edit).setVisibility(View.GONE);
						view.findViewById(R.id.linearLayout_sub).setVisibility(View.VISIBLE);
						
						AutoCompleteTextView addrsEdit = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);
						// Find by Address shows the input panel empty, with a hint, while Edit
						// Location fills it with the current address.
						addrsEdit.setHint("Address");
						
						// Address-autocomplete
						String [] addrsNamesList = locationHelper.getLocationList();
						if(addrsNamesList != null)
						{
							ArrayAdapter<String> adapter = new ArrayAdapter<String> (getActivity(), R.layout.autocompletelistview, addrsNamesList);
							// Suggestions from the helper's location list appear after two typed
							// characters; without a list the field stays plain text.
							addrsEdit.setThreshold(2);
							addrsEdit.setAdapter(adapter);
							addrsEdit.setFocusable(true);
						}
						findAddress = true;
					}
				});
	    		
	    		// My Location button 
	    		
	    		view.findViewById(R.id.btn_myLocation).setOnClickListener(new View.OnClickListener()
			    {
			    	public void onClick(View v)
			    	{
			    		try
			    		{
			    			// The device position comes from the saved Latitude and Longitude
			    			// settings, defaulting to 0.0; a non-numeric setting throws and is
			    			// caught by the outer catch, which shows a toast.
			    			Location location = new Location("");
			    		    location.setLatitude(Double.parseDouble(getSetting("Latitude" ,"0.0")));
			    		    location.setLongitude(Double.parseDouble(getSetting("Longitude" ,"0.0")));
					
				    		double latitude =  location.getLatitude();
				    		double longitude = location.getLongitude();
				    		LatLng latlang = new LatLng(latitude,longitude);

			    			// Both early returns dismiss the dialog themselves because they skip
			    			// the dismiss at the end of this handler.
			    			if(mMap == null)
	    					{
	    						ToastUtil.ToastLong(getActivity(), "Google Maps not available"); 
	    						alertDialog.dismiss();
	    						return;
	    					}
	    					try 
	    					{
	    						MapsInitializer.initialize(getActivity());
	    					} catch (Exception e) 
	    					{
	    						alertDialog.dismiss();
	    						ToastUtil.ToastLong(getActivity(), "Have GoogleMap but then error"); 
	    						e.printStackTrace();
	    						return;
	    					}
	    					mMap.moveCamera(CameraUpdateFactory.newLatLng(latlang));	
			    			// EditMap is given an empty address plus coordinates here, as on a
			    			// long press and Fix Location; the dialog's Done passes an address
			    			// with "0","0" instead.
			    			locationHelper.new EditMap().execute("",String.valueOf(latitude),String.valueOf(longitude));
		    	    		} catch (Exception e)
		    	    		{
		    	    			e.printStackTrace();		    	    			
		    	    			ToastUtil.ToastLong(getActivity(), "Location Provider is NULL"); 		    	    			
		    	    		}
		    	    		alertDialog.dismiss();
			    	}

			    });
	    		
	    		view.findViewById(R.id.btn_editLocation).setOnClickListener(new View.OnClickListener()
	    		{	    			
	    			@SuppressLint("NewApi")
					public void onClick(View v)
					{
						view.findViewById(R.id.linearLayout_info).setVisibility(View.GONE); 
						view.findViewById(R.id.linearLayout_edit).setVisibility(View.GONE);
						view.findViewById(R.id.linearLayout_sub).setVisibility(View.VISIBLE);						
						AutoCompleteTextView addrsEdit = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);
						addrsEdit.setText(locationHelper.attributeValue);
						
						// Address-autocomplete
						String [] addrsNamesList = locationHelper.getLocationList();
						if(addrsNamesList != null)
						{
							ArrayAdapter<String> adapter = new ArrayAdapter<String> (getActivity(), R.layout.autocompletelistview, addrsNamesList);
							addrsEdit.setThreshold(2);
							addrsEdit.setAdapter(adapter);
							addrsEdit.setFocusable(true);
						}						
						findAddress = false;
					}
				});
	    		
	    		// Fix Location button 
	    		
	    		view.findViewById(R.id.btn_fixLocation).setOnClickListener(new View.OnClickListener()
		    	{
					public void onClick(View v)
					{
						// Fix Location returns to the position parsed from the stored field, and
						// skips it when either coordinate is exactly 0.0, the default for a
						// missing value.
						if(latitude == 0.0 || longitude == 0.0)
		    	    	{
							alertDialog.dismiss();
		    	    		return;
		    	    	}
						locationHelper.new EditMap().execute("",String.valueOf(latitude),String.valueOf(longitude));
						alertDialog.dismiss();
					}
		    		
		    	});
	    		// Inside dialog EditText Done button 
	    		view.findViewById(R.id.btn_editAddr_done).setOnClickListener(new View.OnClickListener()
		    	{
					public void onClick(View v)
					{
						AutoCompleteTextView addrsEdit = (AutoCompleteTextView) view.findViewById(R.id.editTxt_addr);
						String input = addrsEdit.getText().toString();
						// Empty or whitespace-only input changes nothing; otherwise the text is
						// geocoded when findAddress is set, or stored as the new address label
						// with the map left unmoved.
						if(!input.trim().equals("") && findAddress)
						{
							locationHelper.new EditMap().execute(input,"0","0");	
						}
						else if (!input.trim().equals(""))
						{
							locationHelper.attributeValue = input;
						}
    	
						alertDialog.dismiss();
					}
		    		
		    	});
	    		
	    	}
	    });
	    
	    return view;
    }

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// The map reference is kept before the permission check so onRequestPermissionsResult can
		// enable the my-location layer later.
		this.mMap = googleMap;
		if(mMap != null && checkForPermission())
        {
			mMap.setMyLocationEnabled(true);
			// The usage counter is read as an integer, increased by one and saved each time the
			// my-location layer is switched on.
			setSetting("GoogleAPI_UsageCounter", Integer.toString(Integer.parseInt(getSetting("GoogleAPI_UsageCounter", "0")) + 1));
        }
		
		if(!index.equals(""))
	    {
    		// getValue and attvalue start from the raw field; attvalue is overwritten with the
    		// address element when the value parses as an array.
    		obj = fields.get(Integer.parseInt(index));
    		getValue = obj.type;
    		attvalue = obj.val;
    		
    		try 
	    	{
    			JSONArray jsonObj = null;
    			if(!TextUtils.isEmpty(obj.val))
    			{
	    			try
					{
						jsonObj = new JSONArray(obj.val);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
    			}
	    		// An array needs at least latitude and longitude to be used; the address, distance
	    		// and direction entries are optional and default to "" and 0.0, and underscores
	    		// are stripped from the address.
	    		if(jsonObj!=null && 2 <= jsonObj.length())
	    		{
	    			latitude = Double.valueOf(jsonObj.get(0).toString());
	    			longitude = Double.valueOf(jsonObj.get(1).toString());
	    			attvalue  = (2 < jsonObj.length())? jsonObj.get(2).toString().replace("_", "") : "";
	    			distance = (3 < jsonObj.length())? Double.valueOf(jsonObj.get(3).toString()) : 0.0;
					direction = (4 < jsonObj.length())? Double.valueOf(jsonObj.get(4).toString()) : 0.0;
	    		}
			} catch (Exception e)
	    	{
				e.printStackTrace();
			}
            // locationHelper is only created here, once the map is ready; Done does nothing
            // before that, Info is set up below, and the Change dialog's buttons dereference it.
            locationHelper  = new LocationHelper(getActivity(),dbAdapter,mMap, mapView, activity, uuid, attvalue, latitude, longitude, distance, direction);	
    	}	
		else
    	{
    		// With no selected entry the helper starts from the 0.0 defaults and an empty address,
    		// and getRouteLatLng is called instead of showing a stored point.
    		locationHelper  = new LocationHelper(getActivity(),dbAdapter,mMap, mapView,activity, uuid, attvalue, latitude, longitude, distance, direction);
    		locationHelper.getRouteLatLng();

    		btnCancel.setVisibility(View.GONE);
    		btnChange.setVisibility(View.GONE);
    		btnInfo.setVisibility(View.GONE);		    		
    	}
		// Runs in both branches, after locationHelper has been assigned.
		locationHelper.new CheckConnectionTask().execute();
		if(mMap != null)
		{
			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() 
			{
				@Override
				public void onMapLongClick(LatLng latlang) 
				{
					// A long press moves the location to the pressed point by passing its
					// coordinates to EditMap with an empty address.
					locationHelper.new EditMap().execute("",String.valueOf(latlang.latitude),String.valueOf(latlang.longitude));
				} 
			});	      	    
		}
	}
    // ==========================================================================================  
	@Override
	public void onDestroy()
	{		
		super.onDestroy();
		
		try
		{
    	// The map fragment is looked up in the activity's fragment manager and removed if present;
    	// any exception, for example when the activity is already gone, is printed and ignored.
    	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    	Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
		if(frag != null) ft.remove(frag);  
		ft.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    // ==========================================================================================
	private class LocTextWatcher implements TextWatcher 
	{
		/**
		 * parentView is the dialog layout captured at creation, used to find the clear button even
		 * after the outer view field changes.
		 */
		private View view, parentView;
		
		private LocTextWatcher(View view, View parentView) 
		{
			this.view = view;
			this.parentView = parentView;
		}
		
		@Override
		public void afterTextChanged(Editable arg0)
		{
			String text = arg0.toString();
			Button clearBtn = (Button) parentView.findViewById(R.id.btnClearLoc);
			
			// The clear button is shown only while the address field holds text.
			if(text.equals(""))
				clearBtn.setVisibility(View.GONE);
			else
				clearBtn.setVisibility(View.VISIBLE);
				
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
	
    // ==========================================================================================	
	private View getContentView()
	{	
		// Each call inflates a new copy of the dialog layout without a parent and also stores it
		// in the shared view field.
		view = getActivity().getLayoutInflater().inflate(R.layout.map_info_edit, null);
		return view;
	}
	
    // ==========================================================================================
	private boolean checkForPermission()
	{
		// Returns true only when both fine and coarse location are granted; otherwise it starts a
		// request and returns false, and the answer arrives in onRequestPermissionsResult.
		if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) 
				&& PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			return true;
		}
		else
		{
			// Request code LOCATION_PERMISSION_REQUEST_CODE must match the check in onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE);
		}
		return false;
	}
    // ==========================================================================================	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE)
		{
			// Only the first result is checked; checkForPermission then confirms both permissions
			// before the my-location layer is enabled and the usage counter increased.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if(mMap != null && checkForPermission())
                {
					mMap.setMyLocationEnabled(true);
					setSetting("GoogleAPI_UsageCounter", Integer.toString(Integer.parseInt(getSetting("GoogleAPI_UsageCounter", "0")) + 1));	
                }
			}

		}
	}
    // ==========================================================================================    
}
