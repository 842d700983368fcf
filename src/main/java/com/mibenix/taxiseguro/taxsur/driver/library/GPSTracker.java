package com.mibenix.taxiseguro.taxsur.driver.library;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows the device position through the LocationManager: the GPS provider, and the network
 * provider when it is enabled. The updates arrive on the Looper of the thread that builds the
 * tracker, and the getters return the latest fix (the last known one until a new fix arrives).
 * The getters are read from Timer threads, so the fix is kept in a volatile field.
 */
public class GPSTracker implements LocationListener {

    private static final String TAG = "GPSTracker";

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000;

    // The minimum distance to change updates in meters
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    private final LocationManager locationManager;

    private volatile Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location lastNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastNetwork != null && (location == null || lastNetwork.getTime() > location.getTime())) {
                    location = lastNetwork;
                }
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
        }
    }

    /**
     * True while the GPS or the network provider is enabled.
     */
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 0 while there is no fix.
     */
    public double getLatitude() {
        Location current = location;
        return current != null ? current.getLatitude() : 0;
    }

    /**
     * 0 while there is no fix.
     */
    public double getLongitude() {
        Location current = location;
        return current != null ? current.getLongitude() : 0;
    }

    public double getAltitude() {
        Location current = location;
        return current != null ? current.getAltitude() : 0;
    }

    public float getSpeed() {
        Location current = location;
        return current != null ? current.getSpeed() : 0;
    }

    public float getBearing() {
        Location current = location;
        return current != null ? current.getBearing() : 0;
    }

    public float getAccuracy() {
        Location current = location;
        return current != null ? current.getAccuracy() : 0;
    }

    /**
     * The provider of the latest fix, or "" while there is none.
     */
    public String getProvider() {
        Location current = location;
        return current != null && current.getProvider() != null ? current.getProvider() : "";
    }

    /**
     * Asks the GPS engine to drop its aiding data (ephemeris, almanac, last position), so the
     * next fix is computed afresh.
     */
    public void deleteGpsProviderCacheData() {
        try {
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to delete the GPS aiding data: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
