/*
 * Shows a full-screen alert for a pending scheduled taxi service and gives the driver a fixed
 * number of seconds to see it before it closes itself. onCreate parses the service JSON from the
 * intent extras, reveals or hides detail sections from its fields, and requests a driving route
 * between a destination point and the passenger's origin. onMapReady centers the camera between
 * those points, and onRoutingSuccess draws the route and two markers. Two countdown timers of the
 * same length run side by side: one updates a counter and plays a sound every fourth tick, the
 * other updates a second counter and closes the screen when it runs out. The activity binds to
 * SocketService from onStart so that onDestroy can clear the service's incoming-service flag.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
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

public class NotificationPendingScheduledTaxiServiceActivity extends FragmentActivity implements RoutingListener, OnMapReadyCallback {

    protected GoogleMap map;

    protected LatLng destinyPoint;
    protected LatLng passengerPoint;

    private Bundle mBundleIncomeExtras = null;
    /**
     * Timeout in seconds; this default is replaced in onCreate by the Controller's service timeout
     * before any timer is built.
     */
    private Integer mProgressStatus = 16;
    /**
     * Counts ringing-timer ticks so the sound plays only on every fourth tick.
     */
    private Integer mRingingIntervalCounter = 0;

    /**
     * Starts as milliseconds (timeout * 1000) but both timers overwrite it with whole seconds
     * left, so its unit depends on whether a tick has run.
     */
    private Integer mTimeLeft = 15000;

    private Boolean mAcceptedService = false;

    private Controller Controller;

    private String mJsonTaxiServiceSolicitudeString;

    private Integer mServiceID;
    private String      mServiceCode;
    private Integer     mServicePaymentMode;
    private Integer     mServiceAssignmentMode;
    private String      mServiceObservation;
    private String      mServiceVoucherCode;
    private String      mServiceVoucherCompanyCode;

    private String      mClientVehiclePlate;
    private String      mClientVehicleExpedient;

    private String      mApplicantName;

    private String      mPassengerName;
    private String      mPassengerLastname;
    private String      mPassengerMobileNumber;
    private String      mPassengerLatitude;
    private String      mPassengerLongitude;

    private String      mPassengerPickupTime;

    private String  mStartLocation;
    private String  mEndLocation;
    private String  mStartLocationComplement;
    private String  mEndLocationComplement;

    private String  mTariff;
    private String  mTariffName;

    private SocketService mSocketService;
    /**
     * Set from the result of bindService in onStart, then true or false as the connection reports;
     * onDestroy unbinds only while it is true.
     */
    boolean isServiceBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only because SocketService hands back its own LocalBinder to clients
            // in this process.
            SocketService.LocalBinder mLocalBinder = (SocketService.LocalBinder)binder;
            mSocketService = mLocalBinder.getService();
            isServiceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
        }
    };

    private View mViewServiceTariffInformation;
    private View mViewAdditionalServiceInformation;
    private View mViewPassengerPickupTime;
    private View mViewServiceType;
    private View mViewServiceObservations;
    private View mViewClientVehicleExpedient;
    private View mViewClientVehiclePlate;
    private View mViewEndLocation;
    private View mViewEndLocationComplement;
    private View mViewConfirmationAcknowledge;
    private View mViewApplicantName;
    private View mViewIncomingService;

    private TextView mTextViewApplicantName;

    private TextView mTextViewClientVehicleExpedient;
    private TextView mTextViewClientVehiclePlate;
    private TextView mTextViewTimeoutConfirmation;

    private TextView mTextViewPassengerName;
    private TextView mTextViewPassengerMobileNumber;
    private TextView mTextViewEndLocation;
    private TextView mTextViewEndLocationComplement;
    private TextView mTextViewStartLocation;
    private TextView mTextViewStartLocationComplement;
    private TextView mTextViewPassengerPickupTime;
    private TextView mTextViewServiceType;
    private TextView mTextViewServiceObservation;
    private TextView mTextViewServiceTariff;
    private TextView mTextViewServiceTariffName;

    private Button mButtonRejectService;
    private Button mButtonAcceptService;

    private TextView mTextViewActionMessage;
    private TextView mTextViewActionTitle;
    private TextView mTextViewTimeout;

    private CountDownTimer mCountDownTimer;
    private CountDownTimer mCountDownConfirmationTimer;

    /**
     * Spherical midpoint of two lat/lon pairs given in degrees, worked in radians. Example: (0, 0)
     * and (0, 90) give dLon = π/2, Bx = 0, By = 1, lat3 = atan2(0, √2) = 0 and lon3 = atan2(1, 1)
     * = π/4, so the result is (0, 45).
     */
    private LatLng midPoint(double lat1,double lon1,double lat2,double lon2){

        double dLon = Math.toRadians(lon2 - lon1);

        //convert to radians
        double x = Math.toRadians(lat1);
        double y = Math.toRadians(lat2);
        double x1 = Math.toRadians(lon1);

        double Bx = Math.cos(y) * Math.cos(dLon);
        double By = Math.cos(y) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(x) + Math.sin(y), Math.sqrt((Math.cos(x) + Bx) * (Math.cos(x) + Bx) + By * By));
        double lon3 = x1 + Math.atan2(By, Math.cos(x) + Bx);

        //convert back to degrees
        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    private void setUpMapIfNeeded() {

        // getMapAsync delivers the map later through onMapReady, so map stays null until then and
        // callers cannot rely on it right after this returns.
        if (map == null) {

            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fragment.getMapAsync(this);

        }

    }

    @Override
    public void onAttachedToWindow() {
        // Passing the same flags as value and mask turns all four on: the window shows over the
        // lock screen, dismisses the keyguard, runs fullscreen and wakes the screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Back is swallowed, so the screen closes only through the two buttons or the confirmation
     * timeout.
     */
    @Override
    public void onBackPressed() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_taxi_service_scheduled_pending);

        mBundleIncomeExtras = getIntent().getExtras();
        // Without extras there is no service data to show; the early return leaves the timers
        // null, which onDestroy checks for.
        if(mBundleIncomeExtras == null){ finish(); return; }

        Controller = new Controller(getApplicationContext());

        mProgressStatus = Controller.getServiceTimeout();
        // Seconds to milliseconds, e.g. a timeout of 15 gives 15000.
        mTimeLeft = (mProgressStatus * 1000);

        setUpMapIfNeeded();

        mViewConfirmationAcknowledge = findViewById(R.id.linearLayoutAcknowledge);

        mViewIncomingService = findViewById(R.id.linearLayoutIncomingService);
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

        mTextViewActionTitle = (TextView)findViewById(R.id.textViewActionTitle);
        mTextViewActionMessage = (TextView)findViewById(R.id.textViewActionMesssage);

        mTextViewTimeout = (TextView)findViewById(R.id.textViewTimeoutCounter);
        mTextViewTimeoutConfirmation = (TextView)findViewById(R.id.textViewTimeoutCounterConfirmation);

        mTextViewPassengerName = (TextView)findViewById(R.id.textViewPassengerName);
        mTextViewPassengerMobileNumber = (TextView)findViewById(R.id.textViewPassengerMobileNumber);
        mTextViewStartLocation = (TextView)findViewById(R.id.textViewStartLocation);
        mTextViewStartLocationComplement = (TextView)findViewById(R.id.textViewStartLocationComplement);
        mTextViewEndLocation = (TextView)findViewById(R.id.textViewEndLocation);
        mTextViewEndLocationComplement = (TextView)findViewById(R.id.textViewEndLocationComplement);
        mTextViewPassengerPickupTime = (TextView)findViewById(R.id.textViewPassengerPickupTime);
        mTextViewServiceType = (TextView)findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView)findViewById(R.id.textViewServiceObservations);
        mTextViewServiceTariff = (TextView)findViewById(R.id.textViewTariffValue);
        mTextViewServiceTariffName = (TextView)findViewById(R.id.textViewTariffName);
        mTextViewClientVehicleExpedient = (TextView)findViewById(R.id.textViewClientExpedient);
        mTextViewClientVehiclePlate = (TextView)findViewById(R.id.textViewClientVehiclePlate);

        mTextViewApplicantName = (TextView)findViewById(R.id.textViewApplicantName);

        mButtonAcceptService = (Button)findViewById(R.id.buttonAccept);
        mButtonRejectService = (Button)findViewById(R.id.buttonDecline);
        mButtonAcceptService.setOnClickListener(new AcceptServiceClickListener());
        mButtonRejectService.setOnClickListener(new RejectServiceClickListener());

        // Optional sections start hidden and are revealed below only when the JSON carries data
        // for them.
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewPassengerPickupTime.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);


        mTextViewActionTitle.setText(R.string.layout_textview_notification_title_pending_scheduled_taxi_service);
        mTextViewActionMessage.setText(R.string.layout_textview_notification_message_pending_scheduled_taxi_service);

        mJsonTaxiServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE);

        try {

            // Every getString and getInt below throws JSONException if its key is missing. That
            // skips the rest of this block, including the routing, but the timers after the catch
            // are still created.
            JSONObject objectTaxiServiceSolicitudeResponseJSON = new JSONObject(mJsonTaxiServiceSolicitudeString);

            JSONObject objectTaxiServiceResponse = objectTaxiServiceSolicitudeResponseJSON.getJSONObject("data");
            JSONObject objectTaxiService = objectTaxiServiceResponse.getJSONObject("service");
            JSONObject objectPassenger = objectTaxiServiceResponse.getJSONObject("passenger");

            mServiceID = objectTaxiService.getInt("id");
            mServicePaymentMode = objectTaxiService.getInt("idPaymentMode");
            mServiceAssignmentMode  = objectTaxiService.getInt("idAssignmentMode");
            mServiceCode = objectTaxiService.getString("tripCode");
            mServiceVoucherCode = objectTaxiService.getString("voucherCode");
            mServiceVoucherCompanyCode = objectTaxiService.getString("voucherCompanyCode");
            mServiceObservation = objectTaxiService.getString("observations");

            mPassengerName = objectPassenger.getString("name");
            mPassengerLastname = objectPassenger.getString("lastname");
            mPassengerMobileNumber = objectPassenger.getString("cellphoneNumber");
            mPassengerLatitude = objectTaxiService.getString("originLatitude");
            mPassengerLongitude = objectTaxiService.getString("originLongitude");

            mApplicantName = objectPassenger.getString("applicantName");
            mClientVehicleExpedient = objectPassenger.getString("clientVehicleExpedient");
            mClientVehiclePlate = objectPassenger.getString("clientVehiclePlate");

            mStartLocation = objectTaxiService.getString("originAddress");
            mStartLocationComplement = objectTaxiService.getString("originAddressComplement");

            mEndLocation = objectTaxiService.getString("destinyAddress");
            mEndLocationComplement = objectTaxiService.getString("destinyAddressComplement");

            mPassengerPickupTime =  objectTaxiService.getString("pickUpTime");

            int idTariff =  objectTaxiService.getInt("idTariff");
            mTariff = objectTaxiService.getString("tariff");
            mTariffName = objectTaxiService.getString("nameTariff");

            // Tariff details appear only for a positive tariff id; a tariff string that is not a
            // number throws NumberFormatException, which the generic catch below logs.
            if(idTariff > 0){

                mViewServiceTariffInformation.setVisibility(View.VISIBLE);

                mTextViewServiceTariff.setText(Utils.double2Currency(Double.valueOf(mTariff)));
                mTextViewServiceTariffName.setText(mTariffName);

            }

            // Drops the last four characters and appends "...". Example: "Calle 10 #5-20" (14
            // chars) shows as "Calle 10 #...". Text of four characters or fewer shows as "..."
            // alone.
            if(mStartLocation.length() > 4) {
                mTextViewStartLocation.setText(mStartLocation.substring(0, mStartLocation.length() - 4) + "...");
            }else{
                mTextViewStartLocation.setText("...");
            }

            if(mStartLocationComplement.length() > 4) {
                mTextViewStartLocationComplement.setText(mStartLocationComplement.substring(0, mStartLocationComplement.length() - 4) + "...");
            }else {
                mTextViewStartLocationComplement.setText("...");
            }

            // The destination rows appear only when the text is not blank after trimming;
            // whitespace-only addresses leave them as the layout set them.
            if(mEndLocation.trim().length() > 0) {
                mViewEndLocation.setVisibility(View.VISIBLE);
                mTextViewEndLocation.setText(mEndLocation);
            }

            if(mEndLocationComplement.trim().length() > 0) {
                mViewEndLocationComplement.setVisibility(View.VISIBLE);
                mTextViewEndLocationComplement.setText(mEndLocationComplement);
            }

            // Name and last name are joined with one space even when either is empty.
            mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastname);

            // TextUtils.isEmpty is true only for null or zero length, so an observation made of
            // spaces is still shown.
            if(!TextUtils.isEmpty(mServiceObservation)){
                mViewServiceObservations.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setText(mServiceObservation);

            }

            // Only assignment mode 1 reveals the pickup time, the service type row and the client
            // plate and expedient; other modes leave those rows hidden.
            switch (mServiceAssignmentMode){

                case 1:

                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mViewPassengerPickupTime.setVisibility(View.VISIBLE);

                    mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(), mServiceAssignmentMode));

                    mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(mPassengerPickupTime, 1).toUpperCase());

                    if(!TextUtils.isEmpty(mClientVehicleExpedient)){
                        // Appends the value to the label text already in the layout, producing
                        // "label: value".
                        mTextViewClientVehicleExpedient.setText(mTextViewClientVehicleExpedient.getText().toString() + ": " + mClientVehicleExpedient);
                        mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
                    }


                    if(!TextUtils.isEmpty(mClientVehiclePlate)){
                        mTextViewClientVehiclePlate.setText(mTextViewClientVehiclePlate.getText().toString() + ": " +mClientVehiclePlate);
                        mViewClientVehiclePlate.setVisibility(View.VISIBLE);
                    }

                    break;

            }

            // Runs after the assignment switch, so for payment modes 1 and 2 it overwrites the
            // service type text set above. Example: assignment 1 with payment 2 shows the text for
            // code 7; assignment 1 with payment 3 keeps the dispatch-mode text.
            switch (mServicePaymentMode){

                case 1:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    break;

                case 2:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    if(mServiceAssignmentMode == 1) {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 7));
                    }else{
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    }
                    break;

            }


            if(!TextUtils.isEmpty(mApplicantName)){
                mTextViewApplicantName.setText(mTextViewApplicantName.getText().toString() + ": " + mApplicantName);
                mViewApplicantName.setVisibility(View.VISIBLE);
            }

            // Shows the full timeout before the first tick replaces it.
            mTextViewTimeout.setText(mProgressStatus.toString());

            // Bundle.getDouble returns 0.0 for an absent key, so missing destination extras put
            // this point at (0, 0) rather than failing.
            destinyPoint = new LatLng(mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY), mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY));
            // A coordinate string that does not parse as a double throws here and skips the
            // routing below.
            passengerPoint = new LatLng(Double.valueOf(mPassengerLatitude), Double.valueOf(mPassengerLongitude));

            // The route runs from destinyPoint to passengerPoint; results come back through the
            // RoutingListener callbacks on this activity.
            Routing routing = new Routing(AbstractRouting.TravelMode.DRIVING);
            routing.registerListener(this);
            routing.execute(destinyPoint, passengerPoint);

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }

        // Runs for the whole timeout in one-second steps and is the timer that closes the screen,
        // whether or not the JSON above was parsed.
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

                // Integer division truncates, so 14999 ms remaining shows as 14. This writes the
                // same mTimeLeft field the ringing timer writes.
                mTimeLeft = (int) (millisUntilFinished / 1000);
                mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());

            }

            public void onFinish() {

               finish();

            }

        };

        // Same length as the confirmation timer; its onFinish is empty because closing is left to
        // the other timer.
        mCountDownTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

                mTimeLeft = (int) (millisUntilFinished / 1000);

                // True at counter values 0, 4, 8 and so on, so with one-second ticks the sound
                // plays on the first tick and then about every four seconds.
                if((mRingingIntervalCounter % 4) == 0) {
                    Controller.playServiceSound();
                }

                mRingingIntervalCounter++;

                mTextViewTimeout.setText(mTimeLeft.toString());

            }

            public void onFinish() {}

        };

        // Both timers start one after the other here, so their counters stay roughly in step.
        mCountDownTimer.start();
        mCountDownConfirmationTimer.start();

    }

    @Override
    protected void onDestroy() {

        // mSocketService is set only once the binding has connected, so the flag is cleared only
        // when the service was reached.
        if(mSocketService != null) {
            mSocketService.setHasIncomingService(false);
        }
        // Stops both timers so they do not tick or play the sound after the activity is gone.
        // They are null when onCreate returned early for missing extras.
        if (mCountDownConfirmationTimer != null) {
            mCountDownConfirmationTimer.cancel();
            mCountDownTimer.cancel();
        }
        if (isServiceBound) {
            unbindService(mConnection);
            isServiceBound = false;
        }
        super.onDestroy();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Keeps the map for onRoutingSuccess, which draws on it.
        map = googleMap;

        // passengerPoint is null when parsing stopped before it was built; then the camera is left
        // where the map starts. Zoom 14 is applied around the midpoint of the two points.
        if (passengerPoint != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(midPoint(destinyPoint.latitude, destinyPoint.longitude, passengerPoint.latitude, passengerPoint.longitude), 14));
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with activityResumed in onResume so MyApplication is told of each pause and resume
        // of this screen.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    /**
     * A failed route only leaves the map without a line or markers; the rest of the screen still
     * works.
     */
    @Override
    public void onRoutingFailure() {}

    @Override
    public void onRoutingStart() {}

    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route mRoute) {
        try {

            // Logs distance and duration at error level; they are not shown on screen.
            Log.e("route.getDistanceText()", mRoute.getDistanceText());
            Log.e("route.getDurationText()", mRoute.getDurationText());

            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(Color.BLUE);
            polyOptions.width(10);
            polyOptions.addAll(mPolyOptions.getPoints());

            map.addPolyline(polyOptions);

            MarkerOptions destinyMarkerOptions = new MarkerOptions();
            destinyMarkerOptions.position(destinyPoint);
            destinyMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));

            map.addMarker(destinyMarkerOptions);

            MarkerOptions passengerMarkerOptions = new MarkerOptions();
            passengerMarkerOptions.position(passengerPoint);
            passengerMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_marker));

            map.addMarker(passengerMarkerOptions);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the screen; nothing is sent from this listener.
     */
    class RejectServiceClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * Does the same as the reject listener in the shown code: it only closes the screen.
     */
    class AcceptServiceClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
           finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, SocketService.class);
        // Flags of 0 mean this binding does not create SocketService; mSocketService stays null
        // until the service is running and the connection is delivered.
        isServiceBound = bindService(intent, mConnection, 0);
    }

}
