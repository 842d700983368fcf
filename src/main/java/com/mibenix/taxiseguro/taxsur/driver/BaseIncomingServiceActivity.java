package com.mibenix.taxiseguro.taxsur.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.receiver.MyBroadcastReceiver;
import com.mibenix.taxiseguro.taxsur.driver.routing.AbstractRouting;
import com.mibenix.taxiseguro.taxsur.driver.routing.Route;
import com.mibenix.taxiseguro.taxsur.driver.routing.Routing;
import com.mibenix.taxiseguro.taxsur.driver.routing.RoutingListener;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common screen of the service offers that SocketService opens (codes 10, 401, 421, 137 and 510),
 * built like IncomingAirportServiceCandidateActivity: it shows the offer, counts down
 * Controller.getServiceTimeout(), sends the accept, decline or timeout message of its kind and
 * waits for the acknowledgement. Each subclass names its messages, its texts and what the
 * acknowledgement does.
 */
public abstract class BaseIncomingServiceActivity extends FragmentActivity implements RoutingListener, OnMapReadyCallback {
    /**
     * Null until onMapReady delivers the map from getMapAsync.
     */
    protected GoogleMap mMap;

    protected LatLng mVehiclePosition;
    protected LatLng mPassengerPosition;

    // Values from the received service request
    protected Long mServiceId;
    protected int mServicePaymentMode;
    protected String mServiceObservation,
                     mStartLocation,
                     mStartLocationComplement,
                     mEndLocation,
                     mEndLocationComplement,
                     mTariff,
                     mTariffName,
                     mPassengerName,
                     mPassengerLastName,
                     mPassengerPickupTime;

    // Meters in a straight line from the vehicle to the pickup point, 0 when a position is unknown
    protected int mDistance = 0;

    // JSON string of the message received through the socket
    protected String mJsonServiceSolicitudeString;

    // SQLite object to save the accepted service
    protected SQLiteHelper mSQLHelper;

    // Controller with the user, company and vehicle data
    protected Controller Controller;

    private TextView mTextViewTimeout,
                     mTextViewTimeoutConfirmation,
                     mTextViewActionTitle,
                     mTextViewActionMessage,
                     mTextViewPassengerName,
                     mTextViewPassengerPickupTime,
                     mTextViewStartLocation,
                     mTextViewStartLocationComplement,
                     mTextViewEndLocation,
                     mTextViewEndLocationComplement,
                     mTextViewServiceType,
                     mTextViewServiceObservation,
                     mTextViewTariffValue,
                     mTextViewTariffName;

    // Airport information views, shown only by the airport service
    protected TextView mTextViewAirportName,
                       mTextViewTerminal,
                       mTextViewGate;

    // Buttons to accept/reject a received service request
    private Button mButtonAcceptService,
                   mButtonRejectService;

    // Bound SocketService used to talk to the server
    protected SocketService mSocketService;
    boolean mServiceBound = false;

    // To store all the information related to the intent that triggered this activity
    protected Bundle mBundleIncomeExtras = null;

    private CountDownTimer mCountDownTimer,
                           mCountDownConfirmationTimer;

    /**
     * mProgressStatus is the configured timeout in seconds; mTimeLeft the seconds still left.
     */
    private Integer mProgressStatus = 16,
                    mTimeLeft = 15,
                    mRingingIntervalCounter = 0;

    // Custom broadcast receiver to handle the acknowledgement sent by SocketService
    private MyBroadcastReceiver mMyReceiver;

    /**
     * Set by the accept button only. The countdown then sends no timeout and the acknowledgement
     * is taken.
     */
    private Boolean mAcceptedService = false;

    // Views to be shown/hidden
    private View mViewIncomingService,
                 mViewConfirmationAcknowledge,
                 mViewServiceTariffInformation,
                 mViewAdditionalServiceInformation,
                 mViewServiceType,
                 mViewPassengerPickupTime,
                 mViewServiceObservations,
                 mViewEndLocation,
                 mViewEndLocationComplement;

    protected View mViewAirportInformation;

    /** Title and message shown on top of the offer. */
    protected abstract int getActionTitle();
    protected abstract int getActionMessage();

    /** Message actions of this kind of offer (see Utils.getJsonActionCode). */
    protected abstract String getAcceptAction();
    protected abstract String getDeclineAction();
    protected abstract String getTimeoutAction();

    /** Broadcast action SocketService sends when the server acknowledges the acceptance. */
    protected abstract String getAcknowledgeAction();

    /** Extras key holding the received frame. */
    protected String getResponseKey() {
        return AppSettings.KEY_TAXI_SERVICE_RESPONSE;
    }

    /** True for the kinds whose messages carry "distance". */
    protected boolean hasDistanceField() {
        return false;
    }

    /** True for an immediate service, which becomes the active service once acknowledged. */
    protected boolean becomesActiveService() {
        return false;
    }

    /** Shows what only one kind of offer carries; data is the frame's "data" object. */
    protected void showKindInformation(JSONObject data) {
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            mServiceBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mServiceBound = false;
        }
    };

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Shows the offer over the lock screen and turns the screen on.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Left empty so Back cannot dismiss an offer. The driver has to accept, decline or wait for
     * the countdown.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_incoming_taxi_service);

        mBundleIncomeExtras = getIntent().getExtras();
        if (mBundleIncomeExtras == null) {
            finish();
            return;
        }

        Controller = new Controller(getApplicationContext());
        mSQLHelper = new SQLiteHelper(getApplicationContext());

        // Rescue the timeout value for the service offering
        mProgressStatus = Controller.getServiceTimeout();
        mTimeLeft = mProgressStatus;

        setUpMapIfNeeded();

        // Rescue views references
        mViewConfirmationAcknowledge = findViewById(R.id.linearLayoutAcknowledge);
        mViewIncomingService = findViewById(R.id.linearLayoutIncomingService);
        mViewServiceTariffInformation = findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = findViewById(R.id.linearLayoutAdditionalServiceInformation);
        mViewServiceType = findViewById(R.id.linearLayoutServiceType);
        mViewPassengerPickupTime = findViewById(R.id.linearLayoutPassengerPickupTime);
        mViewServiceObservations = findViewById(R.id.linearLayoutServiceObservations);
        mViewEndLocation = findViewById(R.id.linearLayoutEndLocation);
        mViewEndLocationComplement = findViewById(R.id.linearLayoutEndLocationComplement);
        mViewAirportInformation = findViewById(R.id.linearLayoutAirportServiceInformation);

        mTextViewActionTitle = (TextView) findViewById(R.id.textViewActionTitle);
        mTextViewActionMessage = (TextView) findViewById(R.id.textViewActionMesssage);
        mTextViewTimeout = (TextView) findViewById(R.id.textViewTimeoutCounter);
        mTextViewTimeoutConfirmation = (TextView) findViewById(R.id.textViewTimeoutCounterConfirmation);
        mTextViewPassengerName = (TextView) findViewById(R.id.textViewPassengerName);
        mTextViewPassengerPickupTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);
        mTextViewStartLocation = (TextView) findViewById(R.id.textViewStartLocation);
        mTextViewStartLocationComplement = (TextView) findViewById(R.id.textViewStartLocationComplement);
        mTextViewEndLocation = (TextView) findViewById(R.id.textViewEndLocation);
        mTextViewEndLocationComplement = (TextView) findViewById(R.id.textViewEndLocationComplement);
        mTextViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView) findViewById(R.id.textViewServiceObservations);
        mTextViewTariffValue = (TextView) findViewById(R.id.textViewTariffValue);
        mTextViewTariffName = (TextView) findViewById(R.id.textViewTariffName);
        mTextViewAirportName = (TextView) findViewById(R.id.textViewAirportName);
        mTextViewTerminal = (TextView) findViewById(R.id.textViewTerminal);
        mTextViewGate = (TextView) findViewById(R.id.textViewGate);

        mButtonAcceptService = (Button) findViewById(R.id.buttonAccept);
        mButtonRejectService = (Button) findViewById(R.id.buttonDecline);

        // Set action title
        mTextViewActionTitle.setText(getActionTitle());
        mTextViewActionMessage.setText(getActionMessage());

        // Get the JSON data received with the intent
        mJsonServiceSolicitudeString = mBundleIncomeExtras.getString(getResponseKey());

        // Only the service id is required; a missing id leaves the buttons without listeners while
        // the countdown still runs and reports nothing.
        try {
            JSONObject mJsonServiceSolicitude = new JSONObject(mJsonServiceSolicitudeString);
            JSONObject mJSONDataObject = mJsonServiceSolicitude.getJSONObject("data");
            JSONObject mJsonObjectService = mJSONDataObject.getJSONObject("service");
            JSONObject mJsonObjectPassenger = mJSONDataObject.optJSONObject("passenger");
            if (mJsonObjectPassenger == null) {
                mJsonObjectPassenger = new JSONObject();
            }

            mServiceId = mJsonObjectService.getLong("id");
            mServicePaymentMode = mJsonObjectService.optInt("idPaymentMode");
            mServiceObservation = mJsonObjectService.optString("observations");
            mStartLocation = mJsonObjectService.optString("originAddress");
            mStartLocationComplement = mJsonObjectService.optString("originAddressComplement");
            mEndLocation = mJsonObjectService.optString("destinyAddress");
            mEndLocationComplement = mJsonObjectService.optString("destinyAddressComplement");
            mPassengerPickupTime = mJsonObjectService.optString("pickUpTime");
            mTariff = mJsonObjectService.optString("tariff");
            mTariffName = mJsonObjectService.optString("nameTariff");

            mPassengerName = mJsonObjectPassenger.optString("name");
            mPassengerLastName = mJsonObjectPassenger.optString("lastname");

            mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastName);

            mTextViewStartLocation.setText(mStartLocation);
            mTextViewStartLocationComplement.setText(mStartLocationComplement);

            if (!TextUtils.isEmpty(mEndLocation)) {
                mTextViewEndLocation.setText(mEndLocation);
                mViewEndLocation.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(mEndLocationComplement)) {
                mTextViewEndLocationComplement.setText(mEndLocationComplement);
                mViewEndLocationComplement.setVisibility(View.VISIBLE);
            }

            if (mJsonObjectService.optInt("idTariff") > 0) {
                mTextViewTariffValue.setText(Utils.double2Currency(mJsonObjectService.optDouble("tariff", 0)));
                mTextViewTariffName.setText(mTariffName);
                mViewServiceTariffInformation.setVisibility(View.VISIBLE);
            }

            // Payment mode, as the scheduled notices show it
            if (mServicePaymentMode > 0) {
                mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                mViewServiceType.setVisibility(View.VISIBLE);
                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(mPassengerPickupTime)) {
                mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(mPassengerPickupTime, 1).toUpperCase());
                mViewPassengerPickupTime.setVisibility(View.VISIBLE);
                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(mServiceObservation)) {
                mTextViewServiceObservation.setText(mServiceObservation);
                mViewServiceObservations.setVisibility(View.VISIBLE);
            }

            showKindInformation(mJSONDataObject);

            // The vehicle position travels in the extras, the pickup point in the service
            mVehiclePosition = new LatLng(
                    mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY),
                    mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY));
            mPassengerPosition = new LatLng(
                    mJsonObjectService.optDouble("originLatitude", 0),
                    mJsonObjectService.optDouble("originLongitude", 0));

            if (mVehiclePosition.latitude != 0 && mVehiclePosition.longitude != 0
                    && mPassengerPosition.latitude != 0 && mPassengerPosition.longitude != 0) {
                float[] results = new float[1];
                Location.distanceBetween(mVehiclePosition.latitude, mVehiclePosition.longitude,
                        mPassengerPosition.latitude, mPassengerPosition.longitude, results);
                mDistance = Math.round(results[0]);

                Routing routing = new Routing(AbstractRouting.TravelMode.DRIVING);
                routing.registerListener(this);
                routing.execute(mVehiclePosition, mPassengerPosition);
            }

            // Set progress counter initial value
            mTextViewTimeout.setText(mProgressStatus.toString());

            mButtonAcceptService.setOnClickListener(new AcceptServiceClickListener());
            mButtonRejectService.setOnClickListener(new RejectServiceClickListener());

        } catch (JSONException jsonex) {
            Log.e("JSONException 1: ", String.valueOf(jsonex.getMessage()));
            jsonex.printStackTrace();
        } catch (Exception ex) {
            Log.e("Exception 2: ", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }

        // Register the local BroadcastReceiver to handle the acknowledgement
        mMyReceiver = new MyBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(getAcknowledgeAction())) {
                    Bundle extras = intent.getExtras();
                    int receivedServiceId = extras.getInt(AppSettings.KEY_SERVICE_ID);

                    // Check if the ID of the service of the signal corresponds to the
                    // ID of the service accepted
                    if (mAcceptedService && mServiceId != null && mServiceId.longValue() == receivedServiceId) {
                        if (mCountDownConfirmationTimer != null)
                            mCountDownConfirmationTimer.cancel();

                        if (becomesActiveService()) {
                            startAcceptedService();
                        }
                        BaseIncomingServiceActivity.this.finish();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getAcknowledgeAction());
        registerReceiver(mMyReceiver, intentFilter, AppSettings.BROADCAST_PERMISSION, null);

        // Started by the accept button. It keeps the acknowledgement view up for the same number
        // of seconds; with no acknowledgement by then the acceptance counts as missed.
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                mTimeLeft = (int) (millisUntilFinished / 1000);
                mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());
            }

            public void onFinish() {
                // SocketService's code 202 gives the service back when it carries this id
                if (becomesActiveService() && mServiceId != null) {
                    Controller.setLastServiceAcceptedMissed(mServiceId);
                }
                BaseIncomingServiceActivity.this.finish();
            }
        };

        // Main offer countdown. It rings, updates the counter and reports a timeout when it ends.
        mCountDownTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                mTimeLeft = (int) (millisUntilFinished / 1000);

                // Ring every fourth tick
                if ((mRingingIntervalCounter % 4) == 0) {
                    Controller.playServiceSound();
                }
                mRingingIntervalCounter++;

                mTextViewTimeout.setText(mTimeLeft.toString());
            }

            public void onFinish() {
                mButtonAcceptService.setEnabled(false);

                if (!mAcceptedService && mSocketService != null && mSocketService.isSocketConnectionAlive()) {
                    sendAction(getTimeoutAction(), false);
                }

                BaseIncomingServiceActivity.this.finish();
            }
        };

        mCountDownTimer.start();
    }

    /**
     * Sends one message of this offer through the socket. A decline carries reason 99 and a
     * countdown of 0; accept and timeout carry the seconds the driver let pass, as a String.
     */
    private void sendAction(String action, boolean decline) {
        Integer userId = Controller.getUserId();
        Integer userCompanyId = Controller.getCompanyId();

        if (mServiceId == null || mServiceId <= 0 || userId <= 0 || userCompanyId <= 0) {
            return;
        }

        try {
            JSONObject jsonActionObject = new JSONObject();
            jsonActionObject.put("code", 1);
            jsonActionObject.put("action", action);

            JSONObject jsonActionDataObject = new JSONObject();
            jsonActionDataObject.put("service_id", mServiceId);
            jsonActionDataObject.put("user_id", userId);
            jsonActionDataObject.put("company_id", userCompanyId);
            jsonActionDataObject.put("vehicle_id", Controller.getVehicleId());
            jsonActionDataObject.put("gps_device_id", Controller.getGpsDeviceID());
            if (decline) {
                jsonActionDataObject.put("reason", 99);
                jsonActionDataObject.put("countdown", 0);
            } else {
                jsonActionDataObject.put("countdown", String.valueOf(mProgressStatus - mTimeLeft));
            }
            if (hasDistanceField()) {
                jsonActionDataObject.put("distance", mDistance);
            }
            jsonActionDataObject.put("lang", "english");
            jsonActionDataObject.put("time_zone", 5);

            jsonActionObject.put("data", jsonActionDataObject);

            // Send the message through the socket connection
            mSocketService.sendMessage(jsonActionObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the acknowledged service the active one, as SocketService does for a recovered service
     * (code 202), and opens the ride screen.
     */
    private void startAcceptedService() {
        String message = mJsonServiceSolicitudeString;

        //--- set the new status ---
        Controller.setVehicleStateCode(2);
        Controller.setHasATaxiService(true);
        Controller.setJsonStringTaxiServiceResponse(message);

        //--- add service ---
        String unique_service_id = Controller.createUniqueServiceID();
        Long service_local_id = mSQLHelper.saveService(Controller.getUserId(), Controller.getVehicleId(), unique_service_id, message, Controller.getJsonStringTaximeterConfigurationResponse(), "{}", Utils.currentDateTimeString(), Controller.getServiceType(), Controller.getServiceTypeCode(), Controller.getServiceState(), Controller.getServiceStateCode(), Controller.getServiceAssignmentMode());

        Controller.setServiceLocalID(service_local_id);
        Controller.setTaxiServiceUniqueID(unique_service_id);
        Controller.setTaximeterServiceUniqueID(unique_service_id);

        //go to the ride screen
        Intent intent;
        if (TextUtils.equals(Controller.getAppMode(), "taximeter")) {
            intent = new Intent(this, TaxiServiceTaximeterActivity.class);
        } else {
            intent = new Intent(this, TaxiServiceActivity.class);
        }
        startActivity(intent);
    }

    /**
     * The socket service is told there is no incoming offer while the reference is still held,
     * before unbinding.
     */
    @Override
    protected void onDestroy() {
        if (mSocketService != null)
            mSocketService.setHasIncomingService(false);

        if (mMyReceiver != null)
            unregisterReceiver(mMyReceiver);

        if (mCountDownConfirmationTimer != null)
            mCountDownConfirmationTimer.cancel();

        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
        }

        super.onDestroy();
    }

    /**
     * Centers the camera between the vehicle and the pickup point once the map is there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mVehiclePosition != null && mPassengerPosition != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    (mVehiclePosition.latitude + mPassengerPosition.latitude) / 2,
                    (mVehiclePosition.longitude + mPassengerPosition.longitude) / 2), 14.0f));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();// On Pause notify the Application
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();// On Resume notify the Application
    }

    @Override
    public void onRoutingFailure() {
        // The Routing request failed
    }

    @Override
    public void onRoutingStart() {
        // The Routing Request starts
    }

    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
        try {
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(Color.BLUE);
            polyOptions.width(10);
            polyOptions.addAll(mPolyOptions.getPoints());
            mMap.addPolyline(polyOptions);

            MarkerOptions vehicleMarkerOptions = new MarkerOptions();
            vehicleMarkerOptions.position(mVehiclePosition);
            vehicleMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));
            mMap.addMarker(vehicleMarkerOptions);

            MarkerOptions passengerMarkerOptions = new MarkerOptions();
            passengerMarkerOptions.position(mPassengerPosition);
            passengerMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_marker));
            mMap.addMarker(passengerMarkerOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the acceptance, then swaps the offer view for the acknowledgement view and starts the
     * confirmation countdown. Nothing changes while the socket is unavailable.
     */
    class AcceptServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mSocketService == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                return;
            }
            if (!mSocketService.isSocketConnectionAlive()) {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                return;
            }

            mAcceptedService = true;
            mCountDownTimer.cancel();

            sendAction(getAcceptAction(), false);

            // Show the confirmation and start its countdown
            mViewConfirmationAcknowledge.setVisibility(View.VISIBLE);
            mViewIncomingService.setVisibility(View.GONE);

            mCountDownConfirmationTimer.start();
        }
    }

    /**
     * Sends the decline when the socket is available and closes the screen.
     */
    class RejectServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mCountDownTimer.cancel();

            if (mSocketService != null && mSocketService.isSocketConnectionAlive()) {
                sendAction(getDeclineAction(), true);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
            }

            BaseIncomingServiceActivity.this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind the SocketService; flag 0 does not create it
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, mConnection, 0);
    }
}
