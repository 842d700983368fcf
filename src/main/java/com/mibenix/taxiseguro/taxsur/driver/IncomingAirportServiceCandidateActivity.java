package com.mibenix.taxiseguro.taxsur.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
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
import com.mibenix.taxiseguro.taxsur.driver.routing.Route;
import com.mibenix.taxiseguro.taxsur.driver.routing.RoutingListener;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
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
 * Activity which presents an airport service request.
 */
public class IncomingAirportServiceCandidateActivity extends FragmentActivity implements RoutingListener, OnMapReadyCallback {
    /**
     * Null until onMapReady delivers the map from getMapAsync.
     */
    protected GoogleMap mMap;

    protected LatLng mVehiclePosition;
    protected LatLng mPassengerPosition;

    // Values from the received service request
    private String mServiceCode,
                   mServiceVoucherCode,
                   mServiceVoucherCompanyCode,
                   mServiceObservation;

    /**
     * Stays 0 if parsing fails before the id is read.
     */
    private Long mServiceId = 0L;
    private int mServicePaymentMode,
                mDispatchTimeMode;

    // Arrival airport information
    private String mArrivalAirport,
                   mArrivalTerminal,
                   mArrivalGate,
                   mArrivalTime,
                   mPassengerLatitude,
                   mPassengerLongitude,
                   mPassengerPickupTime;

    // Passenger information
    private String mPassengerName,
                   mPassengerLastName,
                   mPassengerMobileNumber;

    // JSON string of the message received through the socket
    private String mJsonAirportServiceSolicitudeString;

    // SQLite object to deletes/retrieves data
    private SQLiteHelper mSQLHelper;

    // Controller with the user, company and vehicle data
    private Controller Controller;

    // Message textviews
    private TextView mTextViewTimeout,
                     mTextViewTimeoutConfirmation;

    // Action views
    private TextView mTextViewActionTitle,
                     mTextViewActionMessage;

    // Passenger information views
    private TextView mTextViewPassengerName,
                     mTextViewPassengerMobileNumber,
                     mTextViewPassengerPickupTime;

    // Airport information views
    private TextView mTextViewAirportName,
                     mTextViewTerminal,
                     mTextViewGate,
                     mTextViewArrivalTime;

    // Buttons to accept/reject a received service request
    private Button mButtonAcceptService,
                   mButtonRejectService;

    private TextView mTextViewServiceType,
                     mTextViewServiceObservation;

    // Bound SocketService used to talk to the server
    private SocketService mSocketService;
    /**
     * True once bindService has taken the binding, until onDestroy unbinds.
     */
    boolean mServiceBound = false;

    // To store all the information related to the intent that triggered this activity
    private Bundle mBundleIncomeExtras = null;

    private CountDownTimer mCountDownTimer,
                           mCountDownConfirmationTimer;

    /**
     * mProgressStatus is in seconds and is replaced by the configured timeout in onCreate.
     * mTimeLeft switches from milliseconds to seconds, as noted where it is set.
     */
    private Integer        mProgressStatus = 16,
            mTimeLeft = 15000,
            mRingingIntervalCounter = 0;

    // Custom broadcast receiver to handle intents sent by this App or other Apps
    private MyBroadcastReceiver mMyReceiver;

    /**
     * Set by both the accept and the reject button. While it is true, the countdown's onFinish
     * sends no timeout message to the server.
     */
    private Boolean mAcceptedService = false;

    // Views to be shown/hidden
    private View mViewIncomingService,
                 mViewPassengerInformation,
                 mViewAirportInformation,
                 mViewServiceTariffInformation,
                 mViewAdditionalServiceInformation,
                 mViewEndLocation,
                 mViewEndLocationComplement,
                 mViewPassengerPickupTime,
                 mViewServiceType,
                 mViewClientVehicleExpedient,
                 mViewClientVehiclePlate,
                 mViewApplicantName,
                 mViewServiceObservations,
                 mViewConfirmationAcknowledge;

    /**
     * Midpoint along the great circle between two points given in degrees; returns degrees.
     * Example: (0, 0) and (0, 90) give (0, 45).
     */
    private LatLng midPoint(double lat1,double long1,double lat2,double long2){

        // The longitude difference is taken from the degree values before conversion. That is why
        // long2 is never converted on its own and only long1 is.
        double dLon = Math.toRadians(long2 - long1);

        //convert to radians
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        long1 = Math.toRadians(long1);

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        // The midpoint longitude is an offset from the first point's longitude, not from the prime
        // meridian.
        double lon3 = long1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    // Service connection
    private ServiceConnection mConnection = new ServiceConnection() {
        // The cast works only because SocketService returns its LocalBinder to in-process clients.
        public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            mServiceBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Still bound: the binding lasts until unbindService
        }
    };

    /**
     * getMapAsync answers later through onMapReady, so mMap cannot be used right after this call.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Mask and value are the same, so all four flags are switched on. This shows the offer
        // over the lock screen and turns the screen on.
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
    public void onBackPressed(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_incoming_airport_service_candidate);

        // The whole request arrives as a JSON string under KEY_AIRPORT_SERVICE_RESPONSE in these
        // extras.
        mBundleIncomeExtras = getIntent().getExtras();
        if (mBundleIncomeExtras == null) {
            finish();
            return;
        }

        // Init controller object
        Controller = new Controller(getApplicationContext());

        // Init SQLite object
        mSQLHelper = new SQLiteHelper(getApplicationContext());

        // Rescue the timeout value for the service offering
        mProgressStatus = Controller.getServiceTimeout();
        // Holds milliseconds only until the first tick; both timers then overwrite it with whole
        // seconds left. For a 15-second timeout this starts at 15000 and becomes 15, 14, ... once
        // counting.
        mTimeLeft = mProgressStatus * 1000;

        setUpMapIfNeeded();

        // Rescue views references
        mViewConfirmationAcknowledge = findViewById(R.id.linearLayoutAcknowledge);

        mViewIncomingService = findViewById(R.id.linearLayoutIncomingService);

        mViewPassengerInformation = findViewById(R.id.linearLayoutPassengerInformation);
        mViewAirportInformation = findViewById(R.id.linearLayoutAirportServiceInformation);
        mViewServiceTariffInformation = findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = findViewById(R.id.linearLayoutAdditionalServiceInformation);
        mViewEndLocation = findViewById(R.id.linearLayoutEndLocation);
        mViewEndLocationComplement = findViewById(R.id.linearLayoutEndLocationComplement);
        mViewPassengerPickupTime = findViewById(R.id.linearLayoutPassengerPickupTime);
        mViewServiceObservations = findViewById(R.id.linearLayoutServiceObservations);

        mViewServiceType = findViewById(R.id.linearLayoutServiceType);

        mViewClientVehicleExpedient = findViewById(R.id.linearLayoutClientExpedient);
        mViewClientVehiclePlate = findViewById(R.id.linearLayoutClientVehiclePlate);
        mViewApplicantName = findViewById(R.id.linearLayoutApplicantName);

        mTextViewActionTitle = (TextView) findViewById(R.id.textViewActionTitle);
        mTextViewActionMessage = (TextView) findViewById(R.id.textViewActionMesssage);

        mTextViewTimeout = (TextView) findViewById(R.id.textViewTimeoutCounter);
        mTextViewTimeoutConfirmation = (TextView) findViewById(R.id.textViewTimeoutCounterConfirmation);

        mTextViewPassengerName = (TextView) findViewById(R.id.textViewPassengerName);
        mTextViewPassengerMobileNumber = (TextView) findViewById(R.id.textViewPassengerMobileNumber);
        mTextViewPassengerPickupTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);

        mTextViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView) findViewById(R.id.textViewServiceObservations);

        mTextViewAirportName = (TextView) findViewById(R.id.textViewAirportName);
        mTextViewTerminal = (TextView) findViewById(R.id.textViewTerminal);
        mTextViewGate = (TextView) findViewById(R.id.textViewGate);
        mTextViewArrivalTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);

        mButtonAcceptService = (Button) findViewById(R.id.buttonAccept);
        mButtonRejectService = (Button) findViewById(R.id.buttonDecline);

        // Hide views we don't want to present
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        // Set action title
        mTextViewActionTitle.setText(R.string.layout_textview_notification_title_incoming_airport_service_candidate);
        mTextViewActionMessage.setText(R.string.layout_textview_notification_message_incoming_airport_service_candidate);
        mTextViewActionMessage.setVisibility(View.GONE);

        // Get the JSON data received with the intent
        mJsonAirportServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE);

        mButtonAcceptService.setOnClickListener(new AcceptServiceClickListener());
        mButtonRejectService.setOnClickListener(new RejectServiceClickListener());

        // Every get* call throws JSONException when its key is missing. A missing field stops
        // parsing there, leaving the later fields null, while the countdown still runs.
        try {
            // Parse the received service request
            JSONObject mJsonServiceSolicitude = new JSONObject(mJsonAirportServiceSolicitudeString);

            // Store the received data into our objects
            JSONObject mJSONDataObject = mJsonServiceSolicitude.getJSONObject("data");
            JSONObject mJsonObjectService = mJSONDataObject.getJSONObject("service");
            JSONObject mJsonObjectPassenger = mJSONDataObject.getJSONObject("passenger");
            JSONObject mJsonObjectAirport = mJSONDataObject.getJSONObject("flight");

            mServiceId = mJsonObjectService.getLong("id");
            mServicePaymentMode = mJsonObjectService.getInt("idPaymentMode");
            mDispatchTimeMode = mJsonObjectService.getInt("idAssignmentMode");
            mServiceCode = mJsonObjectService.getString("tripCode");
            mServiceVoucherCode = mJsonObjectService.getString("voucherCode");
            mServiceVoucherCompanyCode = mJsonObjectService.getString("voucherCompanyCode");
            mServiceObservation = mJsonObjectService.getString("observations");

            mPassengerName = mJsonObjectPassenger.getString("name");
            mPassengerLastName = mJsonObjectPassenger.getString("lastname");
            mPassengerMobileNumber = mJsonObjectPassenger.getString("cellphoneNumber");

            mPassengerLatitude = mJsonObjectService.getString("originLatitude");
            mPassengerLongitude = mJsonObjectService.getString("originLongitude");
            mPassengerPickupTime = mJsonObjectService.getString("pickUpTime");

            // Set airport information
            mArrivalAirport = mJsonObjectAirport.getString("arrivalAirportName");
            mArrivalTerminal = mJsonObjectAirport.getString("arrivalTerminal");
            mArrivalGate = mJsonObjectAirport.getString("arrivalGate");

            // The full name is filled in, but the name view and the whole passenger section are
            // hidden from the driver.
            mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastName);
            mTextViewPassengerName.setVisibility(View.GONE);
            mViewPassengerInformation.setVisibility(View.GONE);

            // Airport data
            mTextViewAirportName.setText(mArrivalAirport);
            // Terminal and gate are prefixed with their localized titles, for example "Terminal:
            // 2".
            mTextViewTerminal.setText(getString(R.string.layout_text_view_terminal_title) + ": " + mArrivalTerminal);
            mTextViewGate.setText(getString(R.string.layout_text_view_gate_title) + ": "  + mArrivalGate);

            // Pickup time
            mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(mPassengerPickupTime, 1).toUpperCase());

            // Set progress counter initial value
            mTextViewTimeout.setText(mProgressStatus.toString());

        } catch (JSONException jsonex) {
            Log.e("JSONException 1: ", jsonex.getMessage());
            jsonex.printStackTrace();
        } catch (Exception ex) {
            Log.e("Exception 2: ", ex.getMessage());
            ex.printStackTrace();
        }

        // Register the local BroadcastReceiver to handle external signals
        mMyReceiver = new MyBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this action is registered in the filter below, so other intents never reach
                // this receiver.
                if (intent.getAction().equals(AppSettings.BROADCAST_AIRPORT_SERVICE_CANDIDATE_ASSIGNED_ACK)) {
                    Bundle extras = intent.getExtras();
                    int receivedServiceId  = extras.getInt(AppSettings.KEY_SERVICE_ID);

                    // Check if the ID of the service of the signal corresponds to the
                    // ID of the service received
                    if (mServiceId.longValue() == receivedServiceId) {
                        IncomingAirportServiceCandidateActivity.this.finish();
                    }
                }
            }
        };

        // Init an intent filter to listen to the broadcasted SocketService actions
        IntentFilter intentFilter = new IntentFilter();

        // Filter all the service's actions we are interested in
        intentFilter.addAction(AppSettings.BROADCAST_AIRPORT_SERVICE_CANDIDATE_ASSIGNED_ACK);

        // Register the BroadcastReceiver
        registerReceiver(mMyReceiver, intentFilter, AppSettings.BROADCAST_PERMISSION, null);

        // Built here but started only from the accept handler. It keeps the acknowledgement view
        // up for the same number of seconds, then closes the activity.
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Remaining seconds
                mTimeLeft = (int) (millisUntilFinished / 1000);
                mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());

            }

            public void onFinish() {
                IncomingAirportServiceCandidateActivity.this.finish();
            }
        };

        // Main offer countdown, ticking once a second for the configured number of seconds. It
        // rings, updates the counter and reports a timeout when it ends.
        mCountDownTimer = new CountDownTimer(mProgressStatus*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Remaining seconds
                mTimeLeft = (int) (millisUntilFinished / 1000);

                // Ring every fourth tick
                if ((mRingingIntervalCounter % 4) == 0) {
                    Controller.playServiceSound();
                }

                // Counts ticks from the start and is never reset. With one-second ticks the sound
                // plays on ticks 0, 4, 8, 12, about four times for a 15-second timeout.
                mRingingIntervalCounter++;

                mTextViewTimeout.setText(mTimeLeft.toString());

            }

            public void onFinish() {
                // Disabled first, so a tap cannot reach the accept handler while the timeout is
                // being reported.
                mButtonAcceptService.setEnabled(false);

                Integer userId = Controller.getUserId();
                Integer userCompanyId = Controller.getCompanyId();

                // The timeout message goes out only when the service, user and company IDs are all
                // positive. The activity is closed whether or not it was sent.
                if (mServiceId > 0 && userId > 0 && userCompanyId > 0) {
                    // Send a countdown decline to the server
                    // Check if the socket service is available
                    if (mSocketService != null) {
                        // Check if the socket connection is alive
                        if (mSocketService.isSocketConnectionAlive()) {
                            try {
                                if (!mAcceptedService) {

                                    JSONObject jsonActionObject = new JSONObject();
                                    jsonActionObject.put("code", 1);
                                    jsonActionObject.put("action", "mobileTimeoutAirportServiceCandidateSolicitude");

                                    // Build the data JSONObject to send to the server
                                    JSONObject jsonActionDataObject = new JSONObject();
                                    jsonActionDataObject.put("service_id", mServiceId);
                                    jsonActionDataObject.put("user_id", userId);
                                    jsonActionDataObject.put("company_id", userCompanyId);
                                    jsonActionDataObject.put("vehicle_id", Controller.getVehicleId());
                                    jsonActionDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                                    // Seconds the driver let pass before the timeout, since
                                    // mTimeLeft is in seconds by now. For a 15-second timeout with
                                    // 0 seconds left this sends "15".
                                    jsonActionDataObject.put("countdown", String.valueOf(mProgressStatus - mTimeLeft));
                                    jsonActionDataObject.put("lang", "english");
                                    jsonActionDataObject.put("time_zone", 5);

                                    jsonActionObject.put("data", jsonActionDataObject);

                                    // Send the message through the socket connection
                                    mSocketService.sendMessage(jsonActionObject.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Error trying to connect to the server", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                    }

                    if (!mAcceptedService)
                        IncomingAirportServiceCandidateActivity.this.finish();
                }

                // Reached on every timer end, so the offer screen never outlives its countdown.
                IncomingAirportServiceCandidateActivity.this.finish();
            }
        };

        // Only the main countdown starts with the activity. The confirmation countdown waits for
        // an accept.
        mCountDownTimer.start();
    }

    /**
     * The socket service is told there is no incoming offer while the reference is still held,
     * before unbinding.
     */
    @Override
    protected void onDestroy() {
        // Signal the socket service there is no incoming service any more.
        if (mSocketService != null)
            mSocketService.setHasIncomingService(false);

        // Unregister the intent broadcaster of this activity.
        if (mMyReceiver != null)
            unregisterReceiver(mMyReceiver);

        // Both timers are cancelled so no tick or finish callback runs against a destroyed
        // activity.
        if (mCountDownConfirmationTimer != null)
            mCountDownConfirmationTimer.cancel();

        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

        // Unbinds only while bound.
        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
        }

        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the application's paused/resumed record in step with this screen.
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

    /**
     * Only the points are copied from the received options, so the blue color and width set here
     * take effect. Any exception, including one from an unset map or position, is logged and
     * dropped.
     */
    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
        try {
            Log.e("route.getDistanceText()", route.getDistanceText());
            Log.e("route.getDurationText()", route.getDurationText());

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
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Cancels the offer countdown, sends the acceptance, then swaps the offer view for the
     * acknowledgement view and starts the confirmation countdown that closes the screen. Nothing
     * is sent, the view is not swapped and the offer countdown goes on when an ID is not positive
     * or the socket is unavailable.
     */
    class  AcceptServiceClickListener
            implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Integer userId = Controller.getUserId();
            Integer userCompanyId = Controller.getCompanyId();

            if (mServiceId <= 0 || userId <= 0 || userCompanyId <= 0) {
                Toast.makeText(getApplicationContext(), "No user ID", Toast.LENGTH_LONG).show();
                return;
            }

            // Send a service accepted confirmation to the server
            // Check if the socket service is available
            if (mSocketService != null) {
                // Check if the socket connection is alive
                if (mSocketService.isSocketConnectionAlive()) {
                    mAcceptedService = true;

                    // Stop all the timers
                    mCountDownTimer.cancel();

                    try {
                        JSONObject jsonActionObject = new JSONObject();
                        jsonActionObject.put("code", 1);
                        jsonActionObject.put("action", "mobileAcceptAirportServiceCandidateSolicitude");

                        // Build the data JSONObject to send to the server
                        JSONObject jsonActionDataObject = new JSONObject();
                        jsonActionDataObject.put("service_id", mServiceId);
                        jsonActionDataObject.put("user_id", userId);
                        jsonActionDataObject.put("company_id", userCompanyId);
                        jsonActionDataObject.put("vehicle_id", Controller.getVehicleId());
                        jsonActionDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                        // Seconds elapsed before accepting. CountDownTimer ticks once right after
                        // start, so mTimeLeft is already in seconds here. A 15-second timeout
                        // accepted with 9 seconds left sends "6".
                        jsonActionDataObject.put("countdown", String.valueOf(mProgressStatus - mTimeLeft));
                        jsonActionDataObject.put("lang", "english");
                        jsonActionDataObject.put("time_zone", 5);

                        jsonActionObject.put("data", jsonActionDataObject);

                        // Send the message through the socket connection
                        mSocketService.sendMessage(jsonActionObject.toString());
                    } catch (JSONException jsone) {
                        Log.e("JSONException", "acceptService: " + jsone.getMessage());
                        jsone.printStackTrace();
                    } catch (Exception e) {
                        Log.e("Exception", "acceptService: " + e.getMessage());
                        e.printStackTrace();
                    }

                    // Show the confirmation and start its countdown
                    mViewConfirmationAcknowledge.setVisibility(View.VISIBLE);
                    mViewIncomingService.setVisibility(View.GONE);

                    mCountDownConfirmationTimer.start();

                } else {
                    Toast.makeText(getApplicationContext(), "No es posible comunicarse con el servidor de Geotaxi", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cancels the countdown and sends a decline with a fixed reason and a countdown of 0. The
     * screen closes even when nothing could be sent.
     */
    class  RejectServiceClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // Sharing the accepted flag keeps the timeout message from also being sent for a
            // declined offer.
            mAcceptedService = true;

            // Stop all the timers
            mCountDownTimer.cancel();

            Integer userId = Controller.getUserId();
            Integer userCompanyId = Controller.getCompanyId();

            if (mServiceId <= 0 || userId <= 0 || userCompanyId <= 0) {
                IncomingAirportServiceCandidateActivity.this.finish();
                return;
            }

            if (mSocketService != null) {
                if (mSocketService.isSocketConnectionAlive()) {
                    try {
                        JSONObject jsonActionObject = new JSONObject();
                        jsonActionObject.put("code", 1);
                        jsonActionObject.put("action", "mobileDeclineAirportServiceCandidateSolicitude");

                        // Build the data JSONObject to send to the server
                        JSONObject jsonActionDataObject = new JSONObject();
                        jsonActionDataObject.put("service_id", mServiceId);
                        jsonActionDataObject.put("user_id", userId);
                        jsonActionDataObject.put("company_id", userCompanyId);
                        jsonActionDataObject.put("vehicle_id", Controller.getVehicleId());
                        jsonActionDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                        jsonActionDataObject.put("reason", 99);
                        jsonActionDataObject.put("countdown", 0);
                        jsonActionDataObject.put("lang", "english");
                        jsonActionDataObject.put("time_zone", 5);

                        jsonActionObject.put("data", jsonActionDataObject);

                        // Send the message through the socket connection
                        mSocketService.sendMessage(jsonActionObject.toString());

                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No es posible comunicarse con el servidor de Geotaxi", Toast.LENGTH_LONG).show();
                }

                // Closes after the decline attempt, whether or not the connection was alive.
                IncomingAirportServiceCandidateActivity.this.finish();

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                IncomingAirportServiceCandidateActivity.this.finish();
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds on each start. The binding is released only in onDestroy.
        super.onStart();
        // Bind the SocketService
        Intent intent = new Intent(this, SocketService.class);
        // Flag 0 does not create the service. mSocketService stays null until a running
        // SocketService accepts the binding, and every send below checks for that.
        mServiceBound = bindService(intent, mConnection, 0);
    }
}
