/*
 * Parses degree-minute-second text into decimal degrees and tracks the best device location for
 * one caller. requestLocationUpdates stores a LocationManager and a listener, seeds the best fix
 * from the last known network and GPS fixes, and registers for updates from each enabled provider.
 * Every fix, seeded or live, passes through makeUseOfNewLocation, which keeps it only if
 * isBetterLocation prefers it over the current best. getLocation, the distance method and the
 * project cursor builder all read that shared best fix. dispose, or getLocationAndDispose,
 * unregisters the listener; if neither is called, the finalizer does it and logs a warning.
 */
package com.Sydavio.Core.Utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.BaseColumns;

import androidx.core.app.ActivityCompat;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LocationUtils {

    private static final String TAG = "LocationUtils";
    
    /**
     * Sentinel for a missing or unparsable coordinate. It lies far outside the valid ±180 range.
     * convertDmsToDecimal also uses it internally to tell that no part has been read yet.
     */
    public static final double OutOfRangeLatLong = 1000;
    
    public static final String DISTANCE_IN_METERS  = "distanceInMeters";

    public static final String POSITION = "position";
    
    public static Address getAddress(String addressLine, String localityName, String adminArea, String postalCode, String countryName) {
        // Address(Locale locale)
        Address address = new Address(Locale.getDefault());
    
        address.setLocality(localityName);
        address.setCountryName(countryName);
        address.setPostalCode(postalCode);
        address.setAdminArea(adminArea);
        address.setAddressLine(0, addressLine);

        return address;
    }

    /**
     * An S or W anywhere in the cleaned text makes the result negative. For example, "40° 26' 46\"
     * S" is cleaned to "40 26 S 46"-style parts without S, giving 40 + 26/60 + 46/3600 = 40.4461,
     * then -40.4461. Empty input returns OutOfRangeLatLong.
     */
    public static double convertDmsToDecimal(String dms) {
        dms = cleanDmsString(dms);
        double dir = 1;
        if (dms.indexOf('S') >= 0 || dms.indexOf('W') >= 0) {
            dir = -1;
            dms = dms.replace("S", "").replace("W", "").trim();
        }
        
        if (dms.length() == 0) return OutOfRangeLatLong;  // out of range.
        
        String[] subParts = dms.split(" ");
        double decimal = OutOfRangeLatLong;
        double sign = 1;
        double power = 60;
        double partD = 0;
        // The first part becomes the whole degrees. Later parts are divided by 60, then by 3600,
        // and so on. A part that fails to parse counts as 0. Once any part is negative, all later
        // parts are subtracted: "-40 26 46" gives -40 - 0.4333 - 0.0128 = -40.446.
        for(String part : subParts) {
            partD = 0;
            try { partD = Double.parseDouble(part); } catch (Exception e) { }
            if (decimal == OutOfRangeLatLong) decimal = partD;
            else {
                decimal += sign * partD / power;
                power *= 60;
            }
            // All parts but the first will have the same sign.
            if (partD < 0) sign = -1;
        }
        
        return decimal * dir;
    }

    /**
     * Upper-cases the text, keeps digits, '-', '.', 'S' and 'W', and collapses every run of other
     * characters into one space. N and E are therefore dropped like separators. Null or empty
     * input gives "".
     */
    private static String cleanDmsString(String value) {
        if (value == null || value.length() == 0) return "";
        StringBuilder sb = new StringBuilder(value.length());
        char[] chars = value.trim().toUpperCase().toCharArray();
        boolean prevWasSpace = true;
        for (char ch : chars) {
            if ((ch >= '0' && ch <= '9') || ch == '-' || ch ==  '.' || ch == 'S' || ch == 'W') {
                sb.append(ch);
                prevWasSpace = false;
            } else {
                if (!prevWasSpace) {
                    sb.append(' ');
                    prevWasSpace = true;
                }
            }
        }
        return sb.toString().trim();
    }

    public static String toStringLocation(Location location) {
        return (location == null) ? "unknown" : "provider=" + location.getProvider() +
                                        ", latitude=" + location.getLatitude() +
                                        ", longitude=" + location.getLongitude()  +
                                        ", altitude=" + location.getAltitude() +
                                        ", bearing=" + location.getBearing();
    }
    
    //
    // Start by just using LocationManager
    //
    LocationManager locationManager = null;
    /**
     * These fields are set by requestLocationUpdates and cleared by dispose. currentBestLocation
     * outlives dispose, so it can still be read afterward.
     */
    LocationListener locationListener = null;
    Location currentBestLocation = null;
    private String _callersTag;

    public LocationUtils(String callersTag) {
        _callersTag = callersTag;
        Log.i(TAG, "LocationUtils created by " + _callersTag);
    }
    
    /**
     * Runs dispose(false) so the listener is removed even if the owner never disposed this object.
     * The false argument triggers the warning log.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        dispose(false);
        super.finalize();
    }
    
    public void dispose() {
        dispose(true);
    }
    
    /**
     * removeUpdates runs only when both the manager and the listener are set. The listener is
     * nulled afterward, so repeated calls do nothing but null the manager again.
     */
    private void dispose(boolean calledFromDispose) {
        if (locationManager != null && locationListener != null) {
            if (!calledFromDispose) Log.w(TAG, "finalize: dispose() was not called to stop requesting location updates by " + _callersTag + "!");
            locationManager.removeUpdates(locationListener);
            Log.d(TAG, _callersTag + " no longer requesting location updates...");
            locationListener = null;
        }
        locationManager = null;
    }

    public static final int DEFAULT_MIN_TIME_MILLISECONDS = 2000;
    public static final int DEFAULT_MIN_DISTANCE_METERS = 4;

    /**
     * The listener exists before the permission check, so live fixes feed makeUseOfNewLocation
     * just like the seeded ones. minTimeMillis and minDistanceMeters are passed to both providers
     * unchanged; DEFAULT_MIN_TIME_MILLISECONDS and DEFAULT_MIN_DISTANCE_METERS give 2000 ms and 4
     * m.
     */
    public void requestLocationUpdates(Context context, int minTimeMillis, int minDistanceMeters) {
        
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found by a location provider.
                makeUseOfNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i(TAG, "onStatusChanged: " + provider + ", status=" + getStatusStr(status));
            }

            private String getStatusStr(int status) {
                switch (status) {
                case LocationProvider.OUT_OF_SERVICE: return "Out of Service";
                case LocationProvider.TEMPORARILY_UNAVAILABLE: return "Temporarily Unavailable";
                case LocationProvider.AVAILABLE: return "Available";
                default: return Integer.toString(status);
                }
            }
            
            public void onProviderEnabled(String provider) {
                Log.i(TAG, "onProviderEnabled: " + provider);
            }

            public void onProviderDisabled(String provider) {
                Log.w(TAG, "onProviderDisabled: " + provider);
            }
        };
        

        // The method goes on only when at least one of fine or coarse location permission is
        // granted. Without either, nothing is seeded or registered.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Location Permission has not been granted.");
            return;
        }
        // The network fix goes first so that the GPS fix then replaces it only if isBetterLocation
        // prefers it. With no best fix yet, even a null result is accepted and stored.
        makeUseOfNewLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        makeUseOfNewLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        
        // Register the listener with the Location Manager to receive location updates
        Log.d(TAG, _callersTag + " requesting location updates...");
        // Each provider is registered in its own try block, so a missing or failing network
        // provider does not stop GPS registration, and the reverse.
        try { 
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
            } else {
                Log.w(TAG, "Unable to request location updates for " + _callersTag + "; provider is not enabled: " + LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) { Log.w(TAG, "Unable to request network location updates for " + _callersTag, e); }
        try { 
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
            } else {
                Log.w(TAG, "Unable to request location updates for " + _callersTag + "; provider is not enabled: " + LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) { Log.w(TAG, "Unable to request GPS location updates for " + _callersTag, e); }
    }
    
    /**
     * Called both from the seed step and from the listener, so every fix goes through the same
     * comparison.
     */
    protected void makeUseOfNewLocation(Location location) {
        if (isBetterLocation(location, currentBestLocation)) {
            currentBestLocation = location;
            Log.v(TAG, "Saved better location for " + _callersTag + ": " + LocationUtils.toStringLocation(location));
        } else {
            Log.v(TAG, "New location not better than previous location for " + _callersTag + ": " + LocationUtils.toStringLocation(location));
        }
    }

    public Location getLocation() {
        Location result = currentBestLocation;
        Log.d(TAG, "getLocation: " + toStringLocation(result));
        return result;
    }
    
    /**
     * Updates stop before the read, so the returned fix is the final best one.
     */
    public Location getLocationAndDispose() {
        dispose();
        return getLocation();
    }
    
    /**
     * Returns 1e9 when there is no current fix, no project, or the project's coordinates are
     * exactly 0,0. Those projects therefore sort after any real distance.
     */
    public double getDistanceInMetersFromProject(Project p) {
        double result = 1e9;
        if (currentBestLocation == null) return result;
        if (p == null) return result;
        if (p.getLatitudeCalculated() == 0 && p.getLongitudeCalculated() == 0) return result;
        
        // Location.distanceBetween writes the distance in metres to index 0 and the initial
        // bearing to index 1. Only the distance is used.
        float distanceInMeters[] = new float[2];
        Location.distanceBetween(currentBestLocation.getLatitude(), currentBestLocation.getLongitude(), p.getLatitudeCalculated(), p.getLongitudeCalculated(), distanceInMeters);

        result = distanceInMeters[0];
        return result;
    }
    
    /**
     * Builds a cursor of the user's projects sorted by distance from the current best fix, nearest
     * first. Rows are copied into a MatrixCursor, so the source cursor can be closed in the
     * finally block. Returns null when getProjects throws or returns no rows.
     */
    public MatrixCursor getProjectsWithDistance(DbAdapter _dbAdapter, User loggedInUser) {
        Cursor projectsCursor = null;
        try {
            // Start with a list of projects and distances
            // 1) create a map of projects and their distances 
            //Get Projects from dbAdapter
            try { projectsCursor = _dbAdapter.getProjects(loggedInUser, false);
            } catch (Exception e) { }
            // A TreeMap keyed by distance keeps keys in ascending order. Projects with equal
            // distances, such as all those at 1e9, share one key and keep their source cursor
            // order.
            if(projectsCursor != null && projectsCursor.moveToFirst()) {
                // Create map of projects and positions
                TreeMap<Double, ArrayList<Integer>> map = new java.util.TreeMap<Double,ArrayList<Integer>>();
                projectsCursor.moveToFirst();
                while(!projectsCursor.isAfterLast()) {
                    Double distance = getDistanceInMetersFromProject(new Project(projectsCursor));
                    if (!map.containsKey(distance)) map.put(distance, new ArrayList<Integer>());
                    map.get(distance).add(projectsCursor.getPosition());
                    projectsCursor.moveToNext();
                }
                // Create new cursor with all values added to it
                ArrayList<String> cols = new ArrayList<String>(Arrays.asList(new String[] { BaseColumns._ID,
                        "name", "number", DISTANCE_IN_METERS, POSITION }));
                cols.add(DISTANCE_IN_METERS);
                MatrixCursor mtxCursor = new MatrixCursor(cols.toArray(new String[cols.size()]), projectsCursor.getCount());
                // Walks the map in ascending distance order and jumps back to each stored position
                // to copy id, name and number. The POSITION column records the row's index in the
                // source cursor.
                for (Map.Entry<Double,ArrayList<Integer>> entry : map.entrySet()) {
                    for (Integer position : entry.getValue()) {
                        projectsCursor.moveToPosition(position);
                        ArrayList<Object> objArray = new ArrayList<Object>();
                        objArray.add(projectsCursor.getLong(projectsCursor.getColumnIndex(BaseColumns._ID)));
                        objArray.add(projectsCursor.getString(projectsCursor.getColumnIndex("name")));
                        objArray.add(projectsCursor.getString(projectsCursor.getColumnIndex("number")));
                        objArray.add(/* DISTANCE_IN_METERS */ entry.getKey());
                        objArray.add(/* POSITION */ position);
                        // The row must fill every column, including the second distance column
                        objArray.add(entry.getKey());
                        mtxCursor.addRow(objArray);
                    }
                }
                return mtxCursor;
            }
        } finally { DbAdapter.closeCursor(projectsCursor); }
        return null;
    }

    /**
     * Fixes more than 8000 ms apart are decided on time alone.
     */
    private static final int SIGNIFICANT_MILLISECONDS_DELTA = (1000 * 8);  // 8 seconds
        
    /**
     * A null current best always loses, even to a null new location; otherwise a null new location
     * never wins. Past the 8-second window, time alone decides. Inside it, accuracy and provider
     * decide.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result = false;

        if (currentBestLocation == null) {
            result = true; // A new location is always better than no location.
        } else if (location == null) {
            result = false; // A null new location is never better than no location.
        } else {
    
            // Now we have two valid locations, begin the game.
            // (1) If this new location is many many many milliseconds newer, take it.
            // (2) If this new location is many many milliseconds older, take a pass.
            // (3) If the new location is newer; 
            //       - The provider may not be the same.  Take the new one and hope it get's more accurate over time.
            //       - The provider may be the same.  If it provide worse location consider ditching it.
            // (4) If the new location is older, take it only if it is more accurate.
            
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            
            boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_MILLISECONDS_DELTA;
            boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_MILLISECONDS_DELTA;
            boolean isNewer = timeDelta > 0;
            boolean isLessAccurate = false;
            boolean isMuchLessAccurate = false;

            if (isSignificantlyNewer) {
                result = true; 
            } else if (isSignificantlyOlder) {
                result  = false;
            } else {
                // getAccuracy is a radius, so a positive delta means the new fix is less accurate.
                // The cast to int truncates fractions of a metre.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                isLessAccurate = accuracyDelta > 0;
                isMuchLessAccurate = accuracyDelta > 200;
                boolean isMoreAccurate = accuracyDelta < 0;
                
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                // && binds tighter than ||. So a new fix wins if it is more accurate; or if it is
                // newer and no less accurate; or if it is newer, at most 200 m less accurate, and
                // from the same provider. For example, 3 s newer with accuracy 50 against 20 gives
                // a delta of 30: the new fix is accepted from the same provider and rejected from
                // a different one.
                result = isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isMuchLessAccurate && isFromSameProvider;
            }
        }
        
        return result;
    }
    
    // Checks whether two providers are the same
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider, while a single null does not.
        if (provider1 == null) {
          return provider2 == null;
        }
      
        return provider1.equals(provider2);
    }
    
}
