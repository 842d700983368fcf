package com.mibenix.taxiseguro.taxsur.driver;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map centred on the driver's position, as the socket service knows it. The map and the service
 * binding both arrive asynchronously; the position is drawn once both are there.
 */
public class MapMyPositionActivity extends AppCompatActivity implements OnMapReadyCallback {

    protected GoogleMap map;


    private SocketService mSocketService;
    boolean isServiceBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SocketService.LocalBinder mLocalBinder = (SocketService.LocalBinder) binder;
            mSocketService = mLocalBinder.getService();
            showMyPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSocketService = null;
        }
    };

    private void setUpMapIfNeeded() {
        if (map == null) {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // Requests the map asynchronously; onMapReady receives it.
            fragment.getMapAsync(this);
        }
    }

    /**
     * Puts the vehicle marker on the driver's position and moves the camera there.
     */
    private void showMyPosition() {
        if (map == null || mSocketService == null) {
            return;
        }
        LatLng myPosition = new LatLng(mSocketService.getLatitude(), mSocketService.getLongitude());

        MarkerOptions vehiclePoint = new MarkerOptions();
        vehiclePoint.position(myPosition);
        vehiclePoint.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));
        map.addMarker(vehiclePoint);

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_my_position);

        // Set up the action bar.
        Utils.setUpActionBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setUpMapIfNeeded();

        // Bound for the life of the screen, so the marker is drawn once. Flags 0 means no
        // BIND_AUTO_CREATE: the connection is made only while SocketService is running.
        Intent intent = new Intent(this, SocketService.class);
        isServiceBound = bindService(intent, mConnection, 0);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map arrives asynchronously after getMapAsync, so map is null until this runs.
        map = googleMap;
        showMyPosition();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while bound, because unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        if (isServiceBound) {
            unbindService(mConnection);
            isServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }
}
