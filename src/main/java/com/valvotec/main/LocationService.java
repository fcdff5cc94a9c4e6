/*
 * Tracks the device's GPS position through one lazily created instance, and turns each accepted
 * fix into stored preferences and geofence activity records. The context constructor asks for GPS
 * updates on the main looper when fine-location permission is granted, and registers a Bluetooth
 * broadcast receiver for discovery, bond and adapter state actions. Each fix that isBetterLocation
 * accepts is handled on a new background thread. That thread checks the move against the
 * non-deleted GEOFence rows, reverse-geocodes the position into the "Location" preference, then
 * geocodes that text back to store a distance and direction. A boundary or warning-band crossing
 * found by calculateGEOFence calls createGeoFenceActivityRecord, which works out the odometer,
 * vehicle name and VIN and writes a GEOFenceActivity row linked to its fence.
 */
package com.valvotec.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.BluetoothBroadcastReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService {
    /**
     * The shared instance, created by whichever getInstance overload runs first.
     */
    private static LocationService single_instance = null;
    /**
     * Thirty seconds in milliseconds; fixes further apart than this are judged on time alone.
     */
    private static final int MIN_TIME = 1000 * 30;
    Context context;
    /**
     * The last fix that isBetterLocation accepted, used as the baseline for the next comparison;
     * it is replaced on the listener thread as soon as the worker thread is started.
     */
    private Location previousBestLocation = null;
    /**
     * The previous point for geofence crossing checks; it only ever holds a fix whose latitude and
     * longitude are both nonzero, and worker threads read and replace it.
     */
    private Location recentLocationForGeoFence = null;
    Logger logger;
    private MWLocationListener locationListener = null;
    /**
     * Becomes true only inside the posted runnable after updates are requested, so a denied
     * permission leaves it false and a later registerForLocationUpdates call tries again.
     */
    private boolean isHandlerRegistered = false;
    private LocationManager locationManager;
    ApplicationUtil appUtil;
    /**
     * Registered in the constructor and removed only by unregisterBluetoothReceiver.
     */
    private BluetoothBroadcastReceiver bluetoothReceiver;
    Intent intent;

    /**
     * Leaves context, logger, appUtil and locationManager null; since getInstance(Context) returns
     * an existing instance unchanged, whichever overload is called first decides whether a context
     * is ever set.
     */
    private LocationService() {
    }

    private LocationService(final Context context) {
        this.context = context;
        try {
            // Failure here is only printed, so later logger calls rely on this lookup having
            // succeeded.
            logger = LoggerFactory.getLogger("BB_LOGS");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Not able to initialize BB Logger: " + e.getMessage());
        }
        try {
            appUtil = new ApplicationUtil(context);
            locationListener = new MWLocationListener();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // requestLocationUpdates without a Looper argument delivers callbacks on the calling
            // thread's looper, so the request is posted to the main looper, which always has one.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // A result of 0 is PackageManager.PERMISSION_GRANTED; without the permission no
                // updates are requested and the flag stays false.
                if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    // A minimum time of 0 ms and a minimum distance of 50 meters, so updates are
                    // limited by movement only.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 50, locationListener);
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    isHandlerRegistered = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Not able to start Location Manager: " + e.getMessage());
        }

        // Kept in its own try block so a failed location setup does not stop the Bluetooth
        // receiver from being registered, and the reverse.
        try {
            bluetoothReceiver = new BluetoothBroadcastReceiver();
            context.registerReceiver(bluetoothReceiver, intentFilter());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Not able to register BluetoothBroadcastReceiver: " + e.getMessage());
        }
    }

    /**
     * The context is used only on the first call; every later call returns the same object and
     * ignores the argument.
     */
    public static LocationService getInstance(Context context) {
        if (single_instance == null) {
            single_instance = new LocationService(context);
        }
        return single_instance;
    }

    /**
     * Creates an instance with no context if none exists yet; calls that need the context then
     * fail on that instance.
     */
    public static LocationService getInstance() {
        if (single_instance == null) {
            single_instance = new LocationService();
        }
        return single_instance;
    }

    /**
     * Safe to call repeatedly: it does nothing once updates are registered. Otherwise it rebuilds
     * a missing listener or manager and repeats the main-looper request from the constructor. It
     * needs a non-null context.
     */
    void registerForLocationUpdates() {
        if (!isHandlerRegistered) {
            if (locationListener == null) {
                locationListener = new MWLocationListener();
            }
            if (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                try {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 50, locationListener);
                        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        isHandlerRegistered = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Not able to start Location Manager: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Decides whether a new fix should replace the current best. No current best accepts the fix.
     * A fix more than 30 s newer is accepted, and one more than 30 s older is rejected at once.
     * Otherwise the accuracy radius in meters decides.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;

        if (currentBestLocation == null) {
            isBetter = true;
        } else {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > MIN_TIME;
            boolean isSignificantlyOlder = timeDelta < -MIN_TIME;
            boolean isNewer = timeDelta > 0;

            // A significantly newer fix is already accepted here, and the accuracy checks below
            // can only set true, so nothing after this can reject it.
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
                return isBetter;
            }

            // The float difference is truncated to int, so a gap under one meter, such as 0.5,
            // counts as neither more nor less accurate.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

            // Example: current best at time 0 with accuracy 10, new fix 20000 ms later with
            // accuracy 15 from the same provider. The delta is 5, so it is less accurate but not
            // by more than 200. It is newer, so the third branch accepts it.
            if (isMoreAccurate) {
                isBetter = true;
            } else if (isNewer && !isLessAccurate) {
                isBetter = true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                isBetter = true;
            }
        }
        return isBetter;
    }

    /**
     * Null-safe provider comparison; two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Reverse-geocodes a point and stores its coordinates and a "locality, admin area" label in
     * shared preferences. Those are read by onLocationChanged and by createGeoFenceActivityRecord.
     */
    public void getAddress(double lat, double lng) {
        Geocoder geo = new Geocoder(context, Locale.getDefault());
        try {
            // The counter is raised before the lookup, so lookups that throw are still counted.
            int usageCounter = Integer.parseInt(SharedPrefUtil.getSetting(context, "GoogleAPI_UsageCounter", "0")) + 1;
            SharedPrefUtil.setSetting(context, "GoogleAPI_UsageCounter", Integer.toString(usageCounter));
            // At most one result is requested, so the loop below runs at most once.
            List<Address> addresses = geo.getFromLocation(lat, lng, 1);
            if (addresses.size() > 0) {
                StringBuilder sb2 = new StringBuilder();
                StringBuilder sb = new StringBuilder();
                int index = 0;
                for (index = 0; index < addresses.size(); index++) {
                    Address obj = addresses.get(0);
                    int maxlines = obj.getMaxAddressLineIndex();

                    // sb2 joins every address line with the locality and is only logged.
                    for (int i = 0; i <= maxlines; i++) {
                        sb2.append(obj.getAddressLine(i));
                        sb2.append(" ");
                        sb2.append(obj.getLocality());
                    }
                    Log.i("Dashboard", sb2.toString());
                    Log.i("Location val", "Your Location is - " + "\nLat: " + lat + "\nLong: " + lng);
                    // Both parts must be present and not the literal text "null". Example:
                    // locality "Springfield" and admin area "Illinois" store "Springfield,
                    // Illinois".
                    if (obj != null && obj.getLocality() != null && !obj.getLocality().equals("null") && obj.getAdminArea() != null && !obj.getAdminArea().equals("null")) {
                        sb.append(obj.getLocality());
                        sb.append(", ");
                        sb.append(obj.getAdminArea());
                        Log.i("Location", sb.toString());
                        SharedPrefUtil.setSetting(context, "Latitude", Double.toString(lat));
                        SharedPrefUtil.setSetting(context, "Longitude", Double.toString(lng));
                        SharedPrefUtil.setSetting(context, "Location", sb.toString());
                    } else if (obj != null) {
                        SharedPrefUtil.setSetting(context, "Latitude", Double.toString(lat));
                        SharedPrefUtil.setSetting(context, "Longitude", Double.toString(lng));
                        SharedPrefUtil.setSetting(context, "Location", sb.toString());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class so the callbacks can use the outer instance's fields and its context.
     */
    public class MWLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location location) {
            Log.i("***********************", "Location changed");
            logger.info("******** Location changed [" + location.toString() + "] ********");
            if (isBetterLocation(location, previousBestLocation)) {
                Thread t = new Thread(() -> {
                    double prevlat = 0.0, prevlon = 0.0, currlat = 0.0, currlon = 0.0;
                    // With no previous geofence point, prevlat and prevlon stay 0.0, which the
                    // checks below treat as missing.
                    if (recentLocationForGeoFence != null) {
                        prevlat = recentLocationForGeoFence.getLatitude();
                    }
                    if (recentLocationForGeoFence != null) {
                        prevlon = recentLocationForGeoFence.getLongitude();
                    }
                    currlat = location.getLatitude();
                    currlon = location.getLongitude();
                    // A coordinate of exactly 0.0 counts as missing. Example: with no previous
                    // point and a fix at (40.1, -75.2), the second branch only seeds the previous
                    // point, so the first crossing check needs a second nonzero fix. A fix with a
                    // zero coordinate changes nothing.
                    if (0.0 != prevlat && 0.0 != prevlon && 0.0 != currlat && 0.0 != currlon) {
                        calculateGEOFence(prevlat, prevlon, currlat, currlon);
                        // Replaced only after calculateGEOFence, so each check compares the
                        // previous point with this fix.
                        recentLocationForGeoFence = location;
                    } else if (0.0 == prevlat && 0.0 == prevlon && 0.0 != currlat && 0.0 != currlon) {
                        recentLocationForGeoFence = location;
                    }
                    int usageCounter = Integer.parseInt(SharedPrefUtil.getSetting(context, "LocationService_UsageCounter", "0")) + 1;
                    SharedPrefUtil.setSetting(context, "LocationService_UsageCounter", Integer.toString(usageCounter));
                    // Runs before the "Location" preference is read below, so destination is
                    // normally the label just stored for this same fix, or an older label if that
                    // lookup failed.
                    getAddress(location.getLatitude(), location.getLongitude());
                    double startLat = 0;
                    double startLon = 0;
                    double endLat = 0;
                    double endLon = 0;
                    startLat = location.getLatitude();
                    startLon = location.getLongitude();
                    String destination = SharedPrefUtil.getSetting(context, "Location", "");
                    // Location.getSpeed is in meters per second; it is stored as float text.
                    SharedPrefUtil.setSetting(context, "DeviceGPSSpeed", Float.toString(location.getSpeed()));

                    // An empty label leaves LocationDistance and LocationDirection at their
                    // earlier values.
                    if (!destination.equals("")) {
                        List<Address> gcoderAddress = null;
                        Geocoder geo = new Geocoder(context, Locale.getDefault());
                        try {
                            int googleAPIService = Integer.parseInt(SharedPrefUtil.getSetting(context, "GoogleAPI_UsageCounter", "0")) + 1;
                            SharedPrefUtil.setSetting(context, "GoogleAPI_UsageCounter", Integer.toString(googleAPIService));
                            // Forward-geocodes the stored label, asking for at most one match.
                            gcoderAddress = geo.getFromLocationName(destination, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The result stays null when the lookup threw, and then this step is
                        // skipped.
                        if (gcoderAddress != null) {
                            if (gcoderAddress.size() > 0) {
                                endLat = gcoderAddress.get(0).getLatitude();
                                endLon = gcoderAddress.get(0).getLongitude();
                                ApplicationUtil objApp = new ApplicationUtil(context);
                                float[] distances = new float[1];
                                double direction = objApp.getLocationDirection(startLat, startLon, endLat, endLon);
                                //results[0] is the distance between the two points
                                Location.distanceBetween(startLat, startLon, endLat, endLon, distances);
                                // Location.distanceBetween gives meters; this is the distance from
                                // the fix to the geocoded position of its own label.
                                double distance = distances[0];
                                System.out.println("Direction >>>>>" + direction);
                                System.out.println("Distance (Difference of Start and End locations)>>>>" + distance);
                                SharedPrefUtil.setSetting(context, "LocationDirection", Double.toString(direction));
                                SharedPrefUtil.setSetting(context, "LocationDistance", Double.toString(distance));
                            }
                        }
                    }
                });
                t.start();
                // Set right after the thread starts, so the next fix is compared with this one
                // even while this one is still being processed.
                previousBestLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * The four Bluetooth actions handled by bluetoothReceiver: device found, bond state changed,
     * adapter state changed and discovery finished.
     */
    private IntentFilter intentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    /**
     * For each non-deleted GEOFence row, compares the fence center's distance from the previous
     * and current points with its Radius and Warning_Distance. It creates an activity record when
     * the move crosses the boundary or enters the warning band. Nothing happens when the table is
     * missing.
     */
    private void calculateGEOFence(double prevlat, double prevlon, double currlat, double currlon) {
        boolean tableIs = appUtil.checkTableExists("GEOFence");
        if (tableIs) {
            String query = "SELECT * FROM GEOFence WHERE deleted != 1";
            Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Each row has its own try block, so a row with a bad column or bad JSON is
                // skipped and the loop goes on to the next.
                while (!cursor.isAfterLast()) {
                    try {
                        double radius = cursor.getDouble(cursor.getColumnIndex("Radius"));
                        double warningDistance = cursor.getDouble(cursor.getColumnIndex("Warning_Distance"));
                        String geoFenceUUID = cursor.getString(cursor.getColumnIndex("uuid"));
                        String geoFenceName = cursor.getString(cursor.getColumnIndex("Name"));
                        String geoFenceType = cursor.getString(cursor.getColumnIndex("Alert"));
                        double geoFenceLat = 0.0;
                        double geoFenceLon = 0.0;
                        // Center_Location holds a JSON array whose first two values are read as
                        // latitude and longitude; shorter arrays leave the 0.0 defaults, which
                        // then skip the row.
                        JSONArray center_location = new JSONArray(cursor.getString(cursor.getColumnIndex("Center_Location")));
                        if (center_location.length() >= 2) {
                            geoFenceLat = center_location.getDouble(0);
                            geoFenceLon = center_location.getDouble(1);
                        }
                        // A radius of zero or less, or a zero center coordinate, turns the row
                        // off.
                        if (radius > 0.0 && 0.0 != geoFenceLat && 0.0 != geoFenceLon) {
                            float[] prevresults = new float[1];
                            float[] currresults = new float[1];
                            //results[0] is the distance between the two points
                            Location.distanceBetween(geoFenceLat, geoFenceLon, prevlat, prevlon, prevresults);
                            double prevDistance = prevresults[0];
                            Location.distanceBetween(geoFenceLat, geoFenceLon, currlat, currlon, currresults);
                            double currDistance = currresults[0];
                            logger.info("******** Calculations for GEO-Fence [" + geoFenceName + "] ********");
                            logger.info("Distance From (Previous&Current) location = [" + prevDistance + "] [" + currDistance + "]");
                            logger.info("Radius = [" + radius + "] Warning Distance = [" + warningDistance + "] Type = [" + geoFenceType + "]");
                            // Arrival example: radius 100 and warning 50 give givenValue 150. From
                            // 200 to 120 the first test passes, and "Arrived" is recorded with
                            // alert false. From 200 to 80 the first test fails because 80 is not
                            // above 100, and the boundary test records "Arrived" with alert true.
                            if (geoFenceType.equals("Alert on Arrival") || geoFenceType.equals("Arrival or Departure")) {
                                if (warningDistance > 0) {
                                    double givenValue = radius + warningDistance;
                                    if (prevDistance >= givenValue && currDistance < givenValue && currDistance > radius) {
                                        createGeoFenceActivityRecord("Arrived", geoFenceUUID, center_location.toString(), geoFenceName, false);
                                    } else if (prevDistance >= radius && currDistance < radius) {
                                        createGeoFenceActivityRecord("Arrived", geoFenceUUID, center_location.toString(), geoFenceName, true);
                                    }
                                } else {
                                    if (prevDistance >= radius && currDistance < radius) {
                                        createGeoFenceActivityRecord("Arrived", geoFenceUUID, center_location.toString(), geoFenceName, true);
                                    }
                                }
                            }
                            // Departure example: radius 100 and warning 30 give givenValue 70.
                            // From 50 to 80 it records "Departed" with alert false. From 90 to 110
                            // only the boundary test passes, giving alert true. "Arrival or
                            // Departure" fences run both blocks.
                            if (geoFenceType.equals("Alert on Departure") || geoFenceType.equals("Arrival or Departure")) {
                                if (warningDistance > 0) {
                                    double givenValue = radius - warningDistance;
                                    if (prevDistance < givenValue && currDistance >= givenValue && currDistance < radius) {
                                        createGeoFenceActivityRecord("Departed", geoFenceUUID, center_location.toString(), geoFenceName, false);
                                    } else if (prevDistance < radius && currDistance >= radius) {
                                        createGeoFenceActivityRecord("Departed", geoFenceUUID, center_location.toString(), geoFenceName, true);
                                    }
                                } else {
                                    if (prevDistance < radius && currDistance >= radius) {
                                        createGeoFenceActivityRecord("Departed", geoFenceUUID, center_location.toString(), geoFenceName, true);
                                    }
                                }
                            }
                        }
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
            // Closed even when the query returned no rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes one GEOFenceActivity row for a crossing. Its last argument becomes the Alert field:
     * true for a boundary crossing, false for entering the warning band. The odometer, vehicle and
     * preference values are gathered first, then the record is created and linked to the fence by
     * uuid.
     */
    private void createGeoFenceActivityRecord(String type, String geoFenceUUID, String geoFenceAddress, String geoFenceName, boolean value) {
        String VIN = "";
        String Name = "";
        String odometerTable = "";
        String odometerQuery = "";
        String[] odometerArgs = null;
        double odometerVal = 0;
        boolean IsOdometerTablePresent = false;
        BlackBoxValues blackBoxValues = BlackBoxValues.INSTANCE;
        String owner = SharedPrefUtil.getSetting(context, "OWNER ", "");
        String source = SharedPrefUtil.getSetting(context, "SOURCE", "");
        int numberOfAssignedVehicle = 0;
        int numberOfOwners = 0;
        // A nonzero odometer from BlackBoxValues is used as is; only zero triggers the database
        // search below.
        odometerVal = blackBoxValues.odometer;
        if (odometerVal == 0) {
            Cursor cursor = null;
            IsOdometerTablePresent = appUtil.checkTableExists("IDDLInspection");
            if (IsOdometerTablePresent) {
                // Reads one row only to learn which odometer column the IDDLInspection table has.
                odometerTable = "SELECT * FROM IDDLInspection LIMIT 0, 1";
                cursor = IDDLDbAdapter.getInstance(context).rawQuery(odometerTable, null);
                cursor.moveToFirst();
                // Uses Start_odometer only when there is no Odometer column. If neither exists, no
                // inspection query is added, and odometerArgs stays null, matching a query with no
                // placeholder.
                if (cursor.getColumnIndex("Odometer") == -1 && cursor.getColumnIndex("Start_odometer") != -1) {
                    odometerQuery = odometerQuery + "SELECT Start_odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
                    odometerArgs = new String[]{owner};
                } else if (cursor.getColumnIndex("Odometer") > -1) {
                    odometerQuery = odometerQuery + "SELECT Odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
                    odometerArgs = new String[]{owner};
                }
            }

            IsOdometerTablePresent = appUtil.checkTableExists("DriverLog");
            if (IsOdometerTablePresent) {
                if (odometerQuery.length() > 0) {
                    // The queries are joined with UNION so one ordered query can pick the newest
                    // reading across IDDLInspection, DriverLog and History.
                    odometerQuery += " UNION ";
                }
                odometerQuery += "SELECT Odometer, DriverLog.Start AS RecordDate FROM DriverLog WHERE deleted != 1";
            }

            IsOdometerTablePresent = appUtil.checkTableExists("History");
            if (IsOdometerTablePresent) {
                if (odometerQuery.length() > 0) {
                    odometerQuery += " UNION ";
                }
                odometerQuery += "SELECT Odometer, History.Time AS RecordDate FROM History WHERE deleted != 1";
            }

            if (odometerQuery.length() > 0) {
                // The newest RecordDate across all joined sources wins; with no source tables no
                // query runs and the odometer stays 0.
                odometerQuery += " ORDER BY RecordDate DESC LIMIT 1 ";
                cursor = IDDLDbAdapter.getInstance(context).rawQuery(odometerQuery, odometerArgs);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // A null odometer in the chosen row is read as 0.
                    odometerVal = cursor.isNull(cursor.getColumnIndex("Odometer")) ? 0 : cursor.getDouble(cursor.getColumnIndex("Odometer"));
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // The flag variable is reused here: the ELD preference "true" takes the vehicle name and
        // VIN from BlackBoxValues instead of the database.
        IsOdometerTablePresent = SharedPrefUtil.getSetting(context, "ELD", "false").equals("true");
        if (IsOdometerTablePresent) {
            VIN = blackBoxValues.VIN;
            Name = blackBoxValues.vehicleName;

        } else {
            numberOfAssignedVehicle = appUtil.getNumberOfAssignedVehicle(owner);
            numberOfOwners = appUtil.getNumberOfDriverOwnedPowerUnits(owner);
            // Exactly one assigned vehicle: match the owner inside MWEditAccess with LIKE,
            // skipping non-power-unit types.
            if (numberOfAssignedVehicle == 1) {
                String query = "SELECT Type, Name, VIN FROM " + "Vehicle" + " WHERE deleted != 1 AND Type NOT IN (" + appUtil.getNonPowerUnitsAsString(null) + ") AND MWEditAccess LIKE ?";
                Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery(query, new String[]{"%" + owner + "%"});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        Name = cursor.getString(cursor.getColumnIndex("Name"));
                        VIN = cursor.getString(cursor.getColumnIndex("VIN"));
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

            } else if (numberOfOwners == 1) {
                String query = "SELECT Type, Name, VIN FROM " + "Vehicle" + " WHERE deleted != 1 AND Type NOT IN (" + appUtil.getNonPowerUnitsAsString(null) + ") AND Owner = ?";
                Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery(query, new String[]{owner});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        Name = cursor.getString(cursor.getColumnIndex("Name"));
                        VIN = cursor.getString(cursor.getColumnIndex("VIN"));
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

            } else if (appUtil.checkTableExists("IDDLInspection")) {
                String timezone = SharedPrefUtil.getSetting(context, "ZoneID", "GMT");
                // Spaces in the stored zone name become underscores before getTimeZoneId resolves
                // it.
                timezone = timezone.replace(" ", "_");
                timezone = appUtil.getTimeZoneId(timezone);
                DateTimeFormatter sysTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                DateTime dt = null;
                String FirstLogDateAfterReset = SharedPrefUtil.getSetting(context, "FirstLogDateAfterReset", "");
                if (FirstLogDateAfterReset.equals("")) {
                    // Without a stored reset date, the window starts at midnight today in the
                    // configured zone, converted to UTC so the formatter's literal 'Z' matches.
                    dt = new DateTime(DateTimeZone.forID(timezone)).withTimeAtStartOfDay().withZone(DateTimeZone.UTC);
                } else {
                    // A stored reset date is parsed in the configured zone and used as the window
                    // start.
                    dt = new DateTime(SharedPrefUtil.getSetting(context, "FirstLogDateAfterReset", ""), DateTimeZone.forID(timezone));
                }
                // Newest inspections come first, so the most recent pre-trip links are tried
                // first.
                String preTripQuery = "SELECT links FROM " + "IDDLInspection" + " WHERE deleted != 1 AND DATETIME(Date) >= Datetime('" + sysTimeFormat.print(dt) + "') AND Type = 'Pre-trip' AND owner = ? ORDER BY Date DESC";
                Cursor cursor = IDDLDbAdapter.getInstance(context).rawQuery(preTripQuery, new String[]{owner});
                cursor.moveToFirst();
                // Each link entry is "key:uuid"; take the first linked vehicle of type Truck
                while (!cursor.isAfterLast() && VIN.equals("")) {
                    // A comma means several entries. Example: '{"a":"x1","b":"y2"}' splits into
                    // '{"a":"x1"' and '"b":"y2"}'.
                    if (cursor.getString(0).contains(",")) {
                        String[] parts = cursor.getString(0).split(",");
                        for (String str : parts) {
                            // The value after the first colon is the uuid. Example: '"b":"y2"}'
                            // gives '"y2"}', then the brace and quotes are stripped, leaving y2.
                            String[] part1 = str.split(":");
                            if (part1[1].contains("}")) {
                                part1[1] = part1[1].replace("}", "");
                            }
                            Cursor cs = IDDLDbAdapter.getInstance(context).rawQuery("SELECT Type, Name, VIN FROM " + "Vehicle" + " WHERE deleted != 1 AND uuid = ?", new String[]{part1[1].replace("\"", "").trim()});
                            if (cs != null) {
                                if (cs.getCount() > 0) {
                                    cs.moveToFirst();
                                    // Column 0 is Type; only a Truck supplies the name and VIN.
                                    if (cs.getString(0).equals("Truck")) {
                                        Name = cs.getString(cs.getColumnIndex("Name"));
                                        VIN = cs.getString(cs.getColumnIndex("VIN"));
                                    }
                                }
                            }
                            if (cs != null) {
                                cs.close();
                            }

                            // Stops at the first linked vehicle of type Truck, since VIN is then
                            // non-empty; the row loop then stops too.
                            if (!(VIN.equals(""))) {
                                break;
                            }
                        }
                    } else {
                        // A single entry is split without a comma step; entries without a colon
                        // are skipped.
                        String[] parts = cursor.getString(0).split(":");
                        if (parts.length >= 2) {
                            if (parts[1].contains("}")) {
                                parts[1] = parts[1].replace("}", "");
                            }
                            Cursor cs = IDDLDbAdapter.getInstance(context).rawQuery("SELECT Type, Name, VIN FROM " + "Vehicle" + " WHERE deleted != 1 AND uuid = ?", new String[]{parts[1].replace("\"", "").trim()});
                            if (cs != null) {
                                if (cs.getCount() > 0) {
                                    cs.moveToFirst();
                                    if (cs.getString(0).equals("Truck")) {
                                        Name = cs.getString(cs.getColumnIndex("Name"));
                                        VIN = cs.getString(cs.getColumnIndex("VIN"));
                                    }
                                }
                            }
                            if (cs != null) {
                                cs.close();
                            }

                            if (!(VIN.equals(""))) {
                                // Here there is no inner loop, so this break leaves the row loop
                                // directly.
                                break;
                            }
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        try {
            // The record time is the current time in GMT.
            String currentDateTime = new Common().getCurrentDateGMT();
            ArrayList<Field> entityFields = new ArrayList<Field>();
            Field field = null;
            // These values come from the preferences stored by getAddress and onLocationChanged,
            // with "0.0" or empty defaults when nothing was stored.
            String longitude = SharedPrefUtil.getSetting(context, "Longitude", "0.0");
            String latitude = SharedPrefUtil.getSetting(context, "Latitude", "0.0");
            String location = SharedPrefUtil.getSetting(context, "Location", "");
            String distance = SharedPrefUtil.getSetting(context, "LocationDistance", "0.0");
            String direction = SharedPrefUtil.getSetting(context, "LocationDirection", "0.0");
            field = new Field();
            field.name = "Type";
            field.type = "STRING";
            field.extendedtype = "Text";
            field.val = type;
            entityFields.add(field);
            field = new Field();
            field.name = "Time";
            field.type = "DATE";
            field.extendedtype = "Date and time";
            field.val = currentDateTime;
            entityFields.add(field);
            field = new Field();
            field.name = "Vehicle VIN";
            field.type = "STRING";
            field.extendedtype = "Text";
            field.val = VIN;
            entityFields.add(field);
            field = new Field();
            field.name = "Vehicle Name";
            field.type = "STRING";
            field.extendedtype = "Text";
            field.val = Name;
            entityFields.add(field);

            field = new Field();
            field.name = "Odometer";
            field.type = "NUMBER";
            field.extendedtype = "Number";
            field.val = Double.toString(odometerVal);
            entityFields.add(field);

            field = new Field();
            field.name = "Location";
            field.type = "ARRAY";
            field.extendedtype = "Location";
            field.val = location;
            entityFields.add(field);

            field = new Field();
            field.name = "GEOFence Name";
            field.type = "STRING";
            field.extendedtype = "Text";
            field.val = geoFenceName;
            entityFields.add(field);

            field = new Field();
            field.name = "GEOFence Address";
            field.type = "ARRAY";
            field.extendedtype = "Location";
            field.val = geoFenceAddress;
            entityFields.add(field);

            field = new Field();
            field.name = "Alert";
            field.type = "NUMBER";
            field.extendedtype = "Boolean";
            // The Boolean field is stored as a number: 1 for a boundary crossing and 0 for a
            // warning-band entry.
            field.val = (value ? "1" : "0");
            entityFields.add(field);
            try {
                // A random UUID becomes the record's uuid, which the link row and the update below
                // use to find it.
                UUID eventId = UUID.randomUUID();
                new Common().createOrModifyTable("GEOFenceActivity", entityFields, owner, source, eventId.toString(), "new", location, "", "", "", longitude, latitude, "0", "", "", 0, "", "", longitude, latitude, distance, direction);
                appUtil.showToastMessage("GEOFenceActivity = " + type, 0);
                logger.info("    Created GEOFenceActivity Record Id : [" + eventId + "]   Type : [" + type + "]");
                boolean linkTableExists = appUtil.checkTableExists("link");
                if (linkTableExists) {
                    // sqlEscapeString quotes each value; INSERT OR REPLACE lets the same pair be
                    // written again.
                    String sqlQuery = "INSERT OR REPLACE INTO link VALUES(" + DatabaseUtils.sqlEscapeString(geoFenceUUID) + ", " + DatabaseUtils.sqlEscapeString(eventId.toString()) + ", 'GEOFenceActivity')";
                    IDDLDbAdapter.getInstance(context).execSQL(sqlQuery);
                }
                String linksArray = "";
                // Links the activity to its fence in the same {"GEOFence":"uuid"} form that the
                // pre-trip parsing above reads.
                linksArray = "{\"GEOFence\":\"" + geoFenceUUID + "\"}";
                // synced is set to '0' after the links change.
                String sqlQuery = "UPDATE GEOFenceActivity SET links = " + DatabaseUtils.sqlEscapeString(linksArray) + ", synced = '0' WHERE uuid = " + DatabaseUtils.sqlEscapeString(eventId.toString());
                IDDLDbAdapter.getInstance(context).execSQL(sqlQuery);
            } catch (Exception e) {
                logger.error("    -----Error creating GEOFenceActivity record-----" + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception localException) {
        }
    }

    /**
     * Pairs with the constructor's registration; Android throws IllegalArgumentException for a
     * receiver that is not registered, so this is meant to run once after that registration
     * succeeded.
     */
    public void unregisterBluetoothReceiver() {
        context.unregisterReceiver(bluetoothReceiver);
    }
}
