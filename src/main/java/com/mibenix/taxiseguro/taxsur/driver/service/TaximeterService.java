package com.mibenix.taxiseguro.taxsur.driver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;

/**
 * Taximetro: convierte las posiciones del GPS del equipo en registros de la tabla Taximeter.
 *
 * While a trip counts (a street taximeter trip, Controller.hasATaximeterService(), or a dispatched
 * service between pause(false) at pickup and pause(true) at its end) every fix is compared with the
 * previous one: a move at or above the minimum speed (km/h) and distance adds a "DISTANCE" row in
 * meters, anything else adds a "TIME" row with the milliseconds spent stopped. Fixes less precise
 * than the minimum precision are dropped; a minimum of 0 is off. Each row is announced with
 * AppSettings.BROADCAST_NEW_TAXIMETER.
 */
public class TaximeterService extends Service implements LocationListener {

    private static final String TAG = "TaximeterService";

    // Binder given to the screens bound to this service
    private final IBinder mBinder = new LocalTaximeterBinder();

    // Controller with the user, vehicle and service data
    private Controller Controller;

    // SQLite object to save the taximeter rows
    private SQLiteHelper mSQLHelper;

    private LocationManager mLocationManager;

    // Previous fix of the trip; null until the first fix after a start, a pause or a cache reset
    private Location mLastLocation;

    // A dispatched service counts only while not paused (pause(false) is called at pickup)
    private boolean mPaused = true;

    // Whether the current GPS request uses the interval of a counting trip; null before the first one
    private Boolean mRequestedCounting;

    public class LocalTaximeterBinder extends Binder {
        public TaximeterService getTaximeterService() {
            return TaximeterService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Controller = new Controller(getApplicationContext());
        mSQLHelper = new SQLiteHelper(getApplicationContext());
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // After a restart a passenger already aboard (service status 7) keeps counting
        mPaused = !(Controller.hasATaxiService() && Controller.getServiceStateCode() == 7);

        requestLocationUpdates(isCounting());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * true stops counting a dispatched service, false starts it. Street taximeter trips count
     * while Controller.hasATaximeterService() whatever this says.
     */
    public void pause(boolean paused) {
        mPaused = paused;
        mLastLocation = null;
        requestLocationUpdates(isCounting());
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Forgets the previous fix, so the next trip starts measuring from a fresh one, and asks the
     * GPS provider to drop its assistance data.
     */
    public void deleteGpsProviderCacheData() {
        mLastLocation = null;
        try {
            mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
        } catch (Exception e) {
            Log.e(TAG, "deleteGpsProviderCacheData: " + e.getMessage());
        }
    }

    private boolean isCounting() {
        return Controller.hasATaximeterService() || (Controller.hasATaxiService() && !mPaused);
    }

    /**
     * GPS updates on the main looper: the fast taximeter interval while a trip counts, the normal
     * one otherwise (seconds; 0 lets the provider decide).
     */
    private void requestLocationUpdates(boolean counting) {
        int seconds = Controller.getIntervaloNormalGPSTaximetro();
        if (counting && Controller.getIntervaloRapidoGPSTaximetro() > 0) {
            seconds = Controller.getIntervaloRapidoGPSTaximetro();
        }
        try {
            mLocationManager.removeUpdates(this);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, seconds * 1000L, 0, this, Looper.getMainLooper());
            mRequestedCounting = counting;
        } catch (SecurityException e) {
            Log.e(TAG, "requestLocationUpdates: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "requestLocationUpdates: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A service that ended without pause(true) (canceled by dispatch) stops counting
        if (!Controller.hasATaxiService() && !Controller.hasATaximeterService()) {
            mPaused = true;
        }

        boolean counting = isCounting();
        if (mRequestedCounting == null || mRequestedCounting != counting) {
            requestLocationUpdates(counting);
        }

        if (!counting) {
            mLastLocation = null;
            return;
        }

        double minimumPrecision = Controller.getCondicionalPrecisionGPS();
        if (minimumPrecision > 0 && location.getAccuracy() > minimumPrecision) {
            return;
        }

        if (mLastLocation == null) {
            mLastLocation = location;
            return;
        }

        // Time between the fixes on the monotonic clock; getTime() is wall-clock time and can jump
        long milliseconds = (location.getElapsedRealtimeNanos() - mLastLocation.getElapsedRealtimeNanos()) / 1000000;
        if (milliseconds <= 0) {
            return;
        }

        float meters = mLastLocation.distanceTo(location);
        double metersPerSecond = location.hasSpeed() ? location.getSpeed() : meters / (milliseconds / 1000.0);
        double kilometersPerHour = metersPerSecond * 3.6;

        String metric;
        double value;
        if (meters > 0 && meters >= Controller.getCondicionalDistancia() && kilometersPerHour >= Controller.getCondicionalVelocidad()) {
            metric = "DISTANCE";
            value = meters;
        } else {
            metric = "TIME";
            value = milliseconds;
        }
        mLastLocation = location;

        String serviceUniqueId = Controller.getServiceUniqueId();
        if (TextUtils.equals(serviceUniqueId, "0")) {
            return;
        }

        mSQLHelper.saveTaximeter(Controller.getUserId(), serviceUniqueId, Controller.getServiceId(),
                Controller.getServiceTypeCode(), Controller.getJsonStringTaxiServiceResponse(), metric, value);

        Intent intent = new Intent(AppSettings.BROADCAST_NEW_TAXIMETER);
        intent.putExtra(AppSettings.KEY_TAXIMETER_LOG, metric + ": " + value + ("DISTANCE".equals(metric) ? " m" : " ms"));
        sendBroadcast(intent);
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
