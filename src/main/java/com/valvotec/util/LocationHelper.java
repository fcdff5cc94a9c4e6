/*
 * Keeps one record's location in public fields and draws it on the map. The constructor stores the
 * values and shows the point at once. EditMap, run off the UI thread, geocodes a name or a point
 * and then rewrites lat, lng, attributeValue, distance and direction; its onPostExecute then
 * redraws. getRouteLatLng adds the record's start point from its table, and CheckConnectionTask
 * shows or hides the map view.
 */
package com.valvotec.util;

import android.app.Activity;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Location value of a record on the map: the point (lat, lng), its place name (attributeValue)
 * and the distance in metres and direction in degrees of the point from that place.
 * EditMap looks a place up by name or by point; CheckConnectionTask hides the map when offline.
 */
public class LocationHelper {

	/**
	 * These are public and are written by EditMap on a background thread; showPoint reads them
	 * afterwards on the UI thread.
	 */
	public double lat, lng, distance, direction;
	public String attributeValue;

	private final Activity activity;
	private final IDDLDbAdapter dbAdapter;
	private final GoogleMap map;
	private final View mapView;
	private final String table, uuid;

	public LocationHelper(Activity activity, IDDLDbAdapter dbAdapter, GoogleMap map, View mapView, String table,
						  String uuid, String address, double lat, double lng, double distance, double direction) {
		this.activity = activity;
		this.dbAdapter = dbAdapter;
		this.map = map;
		this.mapView = mapView;
		this.table = table;
		this.uuid = uuid;
		this.attributeValue = address;
		this.lat = lat;
		this.lng = lng;
		this.distance = distance;
		this.direction = direction;
		showPoint();
	}

	/** Marks the point on the map and centres it */
	private void showPoint() {
		// A point of exactly (0, 0) counts as no location, so nothing is drawn and the map is left
		// as it is.
		if (map == null || (lat == 0.0 && lng == 0.0)) return;
		// The map is cleared, so only this one marker is left; getRouteLatLng adds to it without
		// clearing.
		map.clear();
		LatLng point = new LatLng(lat, lng);
		map.addMarker(new MarkerOptions().position(point).title(attributeValue));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12));
	}

	/**
	 * Place names already used by records of this table, for the address field's suggestions;
	 * null when there are none.
	 */
	public String[] getLocationList() {
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			// DISTINCT removes repeated names, and empty names are left out of the list.
			c = dbAdapter.rawQuery("SELECT DISTINCT locationName FROM " + table + " WHERE locationName != ''", null);
			while (c.moveToNext()) list.add(c.getString(0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
		}
		// An empty list comes back as null, not as a zero-length array, so callers must check for
		// null.
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	/**
	 * Shows the way from the place where the record was made to this location, both marked and
	 * fitted into the map.
	 */
	public void getRouteLatLng() {
		if (map == null) return;
		Cursor c = null;
		try {
			c = dbAdapter.rawQuery("SELECT latitude, longitude, locationName FROM " + table + " WHERE uuid = ?", new String[]{uuid});
			// The start point is used only if the row exists, its latitude text is non-empty, and
			// this helper has a non-zero point. The coordinates are stored as text and parsed, so
			// a value that is not a number throws and is caught below.
			if (c.moveToFirst() && c.getString(0) != null && !c.getString(0).equals("") && (lat != 0.0 || lng != 0.0)) {
				LatLng start = new LatLng(Double.parseDouble(c.getString(0)), Double.parseDouble(c.getString(1)));
				LatLng end = new LatLng(lat, lng);
				map.addMarker(new MarkerOptions().position(start).title(c.getString(2)));
				// The camera is fitted so that both points lie inside the map, with 50 pixels of
				// padding.
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(start).include(end).build(), 50));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
		}
	}

	/** First geocoder match of a place name or a point; counted in GoogleAPI_UsageCounter */
	private Address lookUp(String name, double latitude, double longitude) throws Exception {
		// The counter goes up on every call, before the lookup, whether or not the lookup
		// succeeds. One EditMap run can make up to three calls.
		int counter = Integer.parseInt(SharedPrefUtil.getSetting(activity, "GoogleAPI_UsageCounter", "0"));
		SharedPrefUtil.setSetting(activity, "GoogleAPI_UsageCounter", Integer.toString(counter + 1));
		Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
		// A null name selects a reverse lookup by point. Either way, at most one match is asked
		// for.
		List<Address> list = name != null ? geocoder.getFromLocationName(name, 1) : geocoder.getFromLocation(latitude, longitude, 1);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * execute(address, lat, lng): with lat and lng "0" the address is looked up, else the point;
	 * then the place, distance and direction are worked out and the point is shown.
	 */
	public class EditMap extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				double la = Double.parseDouble(params[1]), ln = Double.parseDouble(params[2]);
				// The point is geocoded from the address only when both coordinates parse to zero;
				// otherwise the given point is kept as it is.
				if (la == 0.0 && ln == 0.0) {
					Address a = lookUp(params[0], 0, 0);
					if (a == null) return false;
					la = a.getLatitude();
					ln = a.getLongitude();
				}
				lat = la;
				lng = ln;
				Address place = lookUp(null, la, ln);
				// If the reverse lookup finds nothing, the new point is still shown, but the place
				// name, distance and direction keep their earlier values.
				if (place == null) return true;
				// For example, locality "Ottawa" and admin area "Ontario" give "Ottawa, Ontario".
				// With no locality, only the admin area is used, and the country name replaces a
				// missing admin area.
				attributeValue = (place.getLocality() != null ? place.getLocality() + ", " : "") + (place.getAdminArea() != null ? place.getAdminArea() : place.getCountryName());
				// The place name is geocoded forward to get its centre, which is the point that
				// distance and direction are measured from.
				Address centre = lookUp(attributeValue, 0, 0);
				if (centre != null) {
					float[] result = new float[2];
					Location.distanceBetween(centre.getLatitude(), centre.getLongitude(), la, ln, result);
					distance = result[0];
					// result[0] is the distance in metres. result[1] is the initial bearing from
					// the centre, between -180 and 180, so -90 becomes (270 % 360) = 270.
					direction = (result[1] + 360) % 360;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean found) {
			// This runs on the UI thread; false covers both a failed address lookup and any
			// exception.
			if (found) showPoint();
			else ToastUtil.ToastShort(activity, "Location not found");
		}
	}

	/** Shows the map only while the internet can be reached */
	public class CheckConnectionTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				// True only when the server answers; any exception counts as offline and hides the
				// map.
				return ConnectionUtil.isConnectedToServer("http://www.google.com");
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			if (mapView != null) mapView.setVisibility(connected ? View.VISIBLE : View.GONE);
		}
	}
}
