/*
 * Shows a full-screen notice, lit even over the lock screen, that a scheduled taxi service was
 * canceled, with the trip's details, a map and a countdown. onCreate reads the service JSON and
 * the vehicle coordinates from the intent extras, fills and reveals the detail rows, asks for a
 * driving route from the vehicle to the passenger's origin, and starts two countdowns of the
 * controller's timeout length. The map callback centres the camera between the two points, and a
 * successful route draws the path and both markers. The screen closes when the confirmation
 * countdown ends or the button is pressed, while SocketService is bound in onStart and released in
 * onDestroy.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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

/**
 * The map and the route arrive through separate asynchronous callbacks in no fixed order, so the
 * drawing code must cope with a map that is not ready yet.
 */
public class NotificationTaxiServiceScheduledCanceledGeodriverActivity extends AppCompatActivity implements RoutingListener, OnMapReadyCallback {

    /**
     * Labels bound once in onCreate; the applicant, expedient and plate labels keep their layout
     * text as a prefix before ": " and the value.
     */
    private TextView mTextViewApplicantName,
            mTextViewClientVehicleExpedient,
            mTextViewClientVehiclePlate,
            mTextViewActionTitle,
            mTextViewActionMessage,
            mTextViewTimeout,
            mTextViewStartLocation,
            mTextViewStartLocationComplement,
            mTextViewEndLocation,
            mTextViewEndLocationComplement,
            mTextViewTimeoutConfirmation,
            mTextViewPassengerName,
            mTextViewPassengerMobileNumber,
            mTextViewPassengerPickupTime,
            mTextViewServiceType,
            mTextViewServiceObservation,
            mTextViewServiceTariff, mTextViewServiceTariffName;
    /**
     * Row containers whose visibility is switched in onCreate; the optional rows start hidden and
     * are shown only when the JSON carries data for them.
     */
    private View mViewConfirmationAcknowledge,
            mViewIncomingService,
            mViewServiceTariffInformation,
            mViewPassengerPickupTime,
            mViewAdditionalServiceInformation,
            mViewServiceType,
            mViewServiceObservations,
            mViewClientVehicleExpedient,
            mViewClientVehiclePlate,
            mViewApplicantName;
    /**
     * Ids read from the service JSON; dispatch mode 2 is the scheduled case, and payment modes 1
     * and 2 are the only ones that change the service type row.
     */
    private Integer mServicePaymentMode, mDispatchTimeMode;
    private Button mButtonAcceptService;
    private CountDownTimer mCountDownConfirmationTimer;
    private CountDownTimer mCountDownTimer;
    private SocketService mSocketService;
    private String mServiceCode,
            mServiceVoucherCode,
            mServiceVoucherCompanyCode,
            mServiceObservation,
            mPassengerName,
            mPassengerLastname,
            mPassengerMobileNumber,
            mPassengerPickupTime,
            mPassengerLatitude,
            mPassengerLongitude,
            mApplicantName,
            mStartLocation,
            mStartLocationComplement,
            mEndLocation,
            mEndLocationComplement,
            mClientVehicleExpedient,
            mClientVehiclePlate,
            mTariff,
            mTariffName,
            mJsonTaxiServiceSolicitudeString;
    /**
     * Set from the return of bindService in onStart and by the connection callbacks; onDestroy
     * reads it.
     */
    boolean mServiceBound = false;
    private Integer mServiceID;
    private Controller Controller;
    private Bundle mBundleIncomeExtras = null;
    /**
     * Timeout in seconds; the default is replaced in onCreate by the controller's value, and both
     * countdowns run for this many seconds.
     */
    private Integer mProgressStatus = 16;
    /**
     * Holds milliseconds until the first tick, then whole seconds, because each tick overwrites it
     * with the remaining time divided by 1000.
     */
    private Integer mTimeLeft = 15 * 1000;
    /**
     * Counts main-timer ticks, not seconds, so the ringing pattern follows the tick rate.
     */
    private Integer mRingingIntervalCounter = 0;
    private Boolean mAcceptedService = false;

    protected GoogleMap mGoogleMap;
    protected LatLng mVehiclePosition, mPassengerPosition;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works while SocketService hands back its LocalBinder from onBind.
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            mServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mServiceBound = false;
        }
    };

    /**
     * Great-circle midpoint of two points given in degrees, returned in degrees. For (0, 0) and
     * (0, 90): dLon is π/2, Bx is 0 and By is 1, so lat3 is atan2(0, √2) = 0 and lon3 is 0 +
     * atan2(1, 1) = π/4, giving (0, 45).
     */
    private LatLng midPoint(double lat1, double long1, double lat2, double long2) {
        // The longitude difference is taken from the degree values before any conversion, which is
        // why long2 itself is never converted.
        double dLon = Math.toRadians(long2 - long1);

        //convert to radians
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        long1 = Math.toRadians(long1);

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lon3 = long1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * Requests the map only once; onMapReady stores it later. The layout must hold a
     * SupportMapFragment with id map, or the lookup returns null.
     */
    private  void setUpMapIfNeeded(){
        if(mGoogleMap == null){
            SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            map.getMapAsync(this);
        }
    }

    /**
     * Valido boton Back Press en el acitivity
     */

    @Override
    public void onAttachedToWindow() {
        // Using the same four bits as value and mask sets exactly these flags, so the notice shows
        // over the lock screen, wakes the display and hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Without calling super, the screen's only exits are the accept button and the end of the
     * confirmation countdown.
     */
    @Override
    public void onBackPressed()
    {
        // Back button is ignored on this screen
    }

    /**
     * END Valido boton Back Press en el acitivity
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_taxi_service_scheduled_canceled_geodriver);

        // The custom action bar view replaces the title; DISPLAY_SHOW_CUSTOM below makes it the
        // only element shown.
        View actionBar = LayoutInflater.from(this).inflate(R.layout.action_bar, null);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBar);

        mBundleIncomeExtras = getIntent().getExtras();

        // With no extras the activity ends before any timer exists, which is why onDestroy checks
        // the timers for null.
        if (mBundleIncomeExtras == null) {
            finish();
            return;
        }

        Controller = new Controller(getApplicationContext());

        // The timeout drives both countdowns and the initial counter text; with 20 seconds,
        // mTimeLeft becomes 20000 here.
        mProgressStatus = Controller.getServiceTimeout();
        mTimeLeft = mProgressStatus * 1000;

        // Called before the positions are parsed; onMapReady checks for a missing passenger
        // position because parsing may fail.
        setUpMapIfNeeded();

        mViewConfirmationAcknowledge = findViewById(R.id.linearLayoutAcknowledge);
        mViewIncomingService = findViewById(R.id.linearLayoutIncomingService);
        mViewServiceTariffInformation = findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = findViewById(R.id.linearLayoutAdditionalServiceInformation);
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
        mTextViewStartLocation = (TextView) findViewById(R.id.textViewStartLocation);
        mTextViewStartLocationComplement = (TextView) findViewById(R.id.textViewStartLocationComplement);
        mTextViewEndLocation = (TextView) findViewById(R.id.textViewEndLocation);
        mTextViewEndLocationComplement = (TextView) findViewById(R.id.textViewEndLocationComplement);
        mTextViewPassengerPickupTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);
        mTextViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView) findViewById(R.id.textViewServiceObservations);
        mTextViewServiceTariff = (TextView) findViewById(R.id.textViewTariffValue);
        mTextViewServiceTariffName = (TextView) findViewById(R.id.textViewTariffName);
        mTextViewClientVehicleExpedient = (TextView) findViewById(R.id.textViewClientExpedient);
        mTextViewClientVehiclePlate = (TextView) findViewById(R.id.textViewClientVehiclePlate);
        mTextViewApplicantName = (TextView) findViewById(R.id.textViewApplicantName);

        mButtonAcceptService = (Button) findViewById(R.id.buttonAccept);
        mButtonAcceptService.setOnClickListener(new AcceptServiceClickListener());

        // Optional rows start hidden; the parsing below reveals each only when its data is
        // present.
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewPassengerPickupTime.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        mTextViewActionTitle.setText(R.string.layout_textview_notification_title_scheduled_taxi_service_canceled);
        mTextViewActionMessage.setText(R.string.layout_textview_notification_message_scheduled_taxi_service_canceled);

        // The whole payload arrives as one JSON string; a missing key makes the JSONObject
        // constructor throw, which the generic catch below absorbs.
        mJsonTaxiServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE);

        // Any exception stops the remaining fields from being filled and the route from being
        // requested, but the countdowns after the try still start.
        try {
            JSONObject mJsonTaxiServiceResponse = new JSONObject(mJsonTaxiServiceSolicitudeString);

            // The payload must hold data.service and data.passenger objects; org.json getters
            // throw JSONException when a key is missing or has the wrong type.
            JSONObject mJsonDataObject = mJsonTaxiServiceResponse.getJSONObject("data");
            JSONObject mJsonServiceObject = mJsonDataObject.getJSONObject("service");
            JSONObject mJsonPassengerObject = mJsonDataObject.getJSONObject("passenger");

            mServiceID = mJsonServiceObject.getInt("id");
            mServicePaymentMode = mJsonServiceObject.getInt("idPaymentMode");
            mDispatchTimeMode = mJsonServiceObject.getInt("idDispatchMode");
            mServiceCode = mJsonServiceObject.getString("tripCode");
            mServiceVoucherCode = mJsonServiceObject.getString("voucherCode");
            mServiceVoucherCompanyCode = mJsonServiceObject.getString("voucherCompanyCode");
            mServiceObservation = mJsonServiceObject.getString("observations");
            mPassengerName = mJsonPassengerObject.getString("name");
            mPassengerLastname = mJsonPassengerObject.getString("lastname");
            mPassengerMobileNumber = mJsonPassengerObject.getString("cellphoneNumber");
            mPassengerLatitude = mJsonServiceObject.getString("originLatitude");
            mPassengerLongitude = mJsonServiceObject.getString("originLongitude");
            mApplicantName = mJsonPassengerObject.getString("applicantName");
            mStartLocation = mJsonServiceObject.getString("originAddress");
            mStartLocationComplement = mJsonServiceObject.getString("originAddressComplement");
            mEndLocation = mJsonServiceObject.getString("destinyAddress");
            mEndLocationComplement = mJsonServiceObject.getString("destinyAddressComplement");
            mPassengerPickupTime = mJsonServiceObject.getString("pickUpTime");
            mClientVehicleExpedient = mJsonPassengerObject.getString("clientVehicleExpedient");
            mClientVehiclePlate = mJsonPassengerObject.getString("clientVehiclePlate");
            mApplicantName = mJsonPassengerObject.getString("applicantName");

            // Only a positive tariff id shows the tariff row. The tariff string is parsed as a
            // number, e.g. "12.5" becomes 12.5 before currency formatting, and a non-numeric value
            // throws into the generic catch.
            Integer mIdTariff = mJsonServiceObject.getInt("idTariff");
            mTariff = mJsonServiceObject.getString("tariff");
            mTariffName = mJsonServiceObject.getString("nameTariff");

            if (mIdTariff > 0) {
                mViewServiceTariffInformation.setVisibility(View.VISIBLE);
                mTextViewServiceTariff.setText(Utils.double2Currency(Double.valueOf(mTariff)));
                mTextViewServiceTariffName.setText(mTariffName);
            }

            // Texts of four characters or fewer are replaced by "...": "N/A" shows "...", while
            // "Calle 5" shows as is.
            if (mStartLocation.length() > 4)
                mTextViewStartLocation.setText(mStartLocation);
            else
                mTextViewStartLocation.setText("...");

            if (mStartLocationComplement.length() > 4)
                mTextViewStartLocationComplement.setText(mStartLocationComplement);
            else
                mTextViewStartLocationComplement.setText("...");

            mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastname);

            // TextUtils.isEmpty treats both null and "" as empty, so the observations row appears
            // only with real text.
            if (!TextUtils.isEmpty(mServiceObservation)) {
                mViewServiceObservations.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setText(mServiceObservation);
            }

            // Only the scheduled mode reveals the pickup time, formatted by Utils with style 1 and
            // upper-cased, and the optional vehicle lines.
            switch (mDispatchTimeMode) {
                // scheduled dispatch
                case 2:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mViewPassengerPickupTime.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(), mDispatchTimeMode));
                    mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(mPassengerPickupTime, 1).toUpperCase());

                    if (!TextUtils.isEmpty(mClientVehicleExpedient)) {
                        // The label text from the layout is read and extended, e.g. a label
                        // "Plate" becomes "Plate: ABC123"; this relies on running once per view.
                        mTextViewClientVehicleExpedient.setText(mTextViewClientVehicleExpedient.getText().toString() + ": " + mClientVehicleExpedient);
                        mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(mClientVehiclePlate)) {
                        mTextViewClientVehiclePlate.setText(mTextViewClientVehiclePlate.getText().toString() + ": " + mClientVehiclePlate);
                        mViewClientVehiclePlate.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

            // For payment mode 2 on a scheduled dispatch, the label comes from code 7 in place of
            // the payment mode; other payment modes leave the row untouched.
            switch (mServicePaymentMode) {
                case 1:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    break;
                case 2:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);

                    if (mDispatchTimeMode == 2) {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 7));
                    } else {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    }
                    break;
                default:
                    break;
            }

            // Same prefix-and-value pattern as the vehicle lines, shown only for a non-empty
            // applicant name.
            if (!TextUtils.isEmpty(mApplicantName)) {
                mTextViewApplicantName.setText(mTextViewApplicantName.getText().toString() + ": " + mApplicantName);
                mViewApplicantName.setVisibility(View.VISIBLE);
            }

            mViewServiceType.setVisibility(View.GONE);

            // The counter shows the full timeout until the first tick replaces it.
            mTextViewTimeout.setText(mProgressStatus.toString());

            // The vehicle point comes from double extras, which Bundle returns as 0.0 when absent;
            // the passenger point is parsed from the origin strings and throws on non-numeric
            // text. The vehicle point is set first, so a non-null passenger point implies both
            // exist.
            mVehiclePosition = new LatLng(mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY), mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY));
            mPassengerPosition = new LatLng(Double.valueOf(mPassengerLatitude), Double.valueOf(mPassengerLongitude));

            // The route result comes back through the RoutingListener methods of this activity,
            // not as a return value.
            Routing routing = new Routing(AbstractRouting.TravelMode.DRIVING);
            routing.registerListener(this);

            routing.execute(new LatLng[]{mVehiclePosition, mPassengerPosition});

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }

        // This countdown owns closing the screen; it runs for the same length and interval as the
        // main one and only updates its own counter before finishing.
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 14600 ms left shows as 14.
                mTimeLeft = (int) (millisUntilFinished / 1000);
                mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());
            }

            @Override
            public void onFinish() {
                finish();
            }
        };

        // Main countdown shown in mTextViewTimeout. It rings and updates the counter; the
        // confirmation countdown, started with it, closes the screen.
        mCountDownTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeft = (int) (millisUntilFinished / 1000);

                // ring every fourth tick
                if (mRingingIntervalCounter % 4 == 0) {
                    // With a 15-second timeout and one tick per second, the sound plays on ticks
                    // 0, 4, 8 and 12.
                    Controller.playNotificationSound();
                }

                mRingingIntervalCounter++;
                mTextViewTimeout.setText(mTimeLeft.toString());
            }

            @Override
            public void onFinish() {
            }
        };
        // Both countdowns start back to back, so their counters stay roughly in step.
        mCountDownTimer.start();
        mCountDownConfirmationTimer.start();
    }

    @Override
    protected void onDestroy() {
        // mSocketService is set only by onServiceConnected, so the incoming-service flag is
        // cleared only if a connection was delivered.
        if (mSocketService != null) {
            mSocketService.setHasIncomingService(false);
        }
        // Both timers are cancelled so no sound or finish() call fires after destruction. They are
        // null when onCreate returned early for missing extras.
        if (mCountDownConfirmationTimer != null) {
            mCountDownConfirmationTimer.cancel();
            mCountDownTimer.cancel();
        }

        // Unbind only while bindService reported a binding; unbinding an unbound connection throws.
        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
        }
        // Cleanup runs before super so the timers and binding are released while the activity is
        // still whole.
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap mGoogleMap) {
        // The parameter shadows the field, so the explicit this is what stores the map for
        // onRoutingSuccess.
        this.mGoogleMap = mGoogleMap;
        // The camera goes between the two points onCreate parsed.
        if (mPassengerPosition != null) {
            // Zoom 14 centres on the midpoint of vehicle and passenger, so both usually fit on
            // screen for a short pickup distance.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    midPoint(mVehiclePosition.latitude, mVehiclePosition.longitude, mPassengerPosition.latitude, mPassengerPosition.longitude), 14));
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent mIntent = new Intent(this, SocketService.class);
        // The binding uses flags 0 instead of BIND_AUTO_CREATE, and the return value decides
        // whether onDestroy unbinds.
        mServiceBound = bindService(mIntent, mConnection, 0);
    }

    /**
     * Pressing the button only closes the screen; timer, service and binding cleanup happen in
     * onDestroy.
     */
    class AcceptServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * A failed route leaves the map without path or markers, since markers are added only on
     * success.
     */
    @Override
    public void onRoutingFailure() {

    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(PolylineOptions mPolylineOptions, Route route) {

        // If the route arrives before the map, mGoogleMap is still null and the exception is
        // caught here, so nothing is drawn and the screen stays open.
        try {
            Log.e("route.getDistanceText()", route.getDistanceText());
            Log.e("route.getDurationText()", route.getDurationText());

            // The route's points are copied into a new blue polyline of width 10, so the style
            // comes from here and not from the router.
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(Color.BLUE);
            polyOptions.width(10);
            polyOptions.addAll(mPolylineOptions.getPoints());
            mGoogleMap.addPolyline(polyOptions);

            MarkerOptions markerOptions = new MarkerOptions();
            // Vehicle and passenger markers use the same two positions that the route was
            // requested between.
            markerOptions.position(mVehiclePosition);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));
            mGoogleMap.addMarker(markerOptions);

            markerOptions = new MarkerOptions();
            markerOptions.position(mPassengerPosition);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_marker));
            mGoogleMap.addMarker(markerOptions);

        } catch (Exception e) {
            e.printStackTrace();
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

}
