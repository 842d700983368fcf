/*
 * Shows a full-screen alert for an edited scheduled taxi service. onCreate parses the JSON payload
 * from the intent extras, fills the detail rows and shows or hides them, and requests a driving
 * route; onRoutingSuccess draws that route with two markers on the map that onMapReady stored. Two
 * countdowns of the configured timeout run side by side: one updates a counter and plays the
 * notification sound, and the other updates a second counter and closes the screen. The window
 * wakes the device and shows over the lock screen, and the back key is ignored. onStart binds
 * SocketService, and onDestroy resets its incoming-service flag, cancels both timers and unbinds.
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
 * Acts as its own map and routing callback, so both asynchronous results land on this instance and
 * share the map and position fields.
 */
public class NotificationTaxiServiceScheduledEditedGeodriverActivity extends AppCompatActivity implements RoutingListener, OnMapReadyCallback {

    /**
     * The field has the same name as its type. In an expression such as
     * Controller.getServiceTimeout(), Java resolves the simple name to this field, so the call
     * goes to the instance built in onCreate, while new Controller(...) still names the class.
     */
    private Controller Controller;

    private Button mButtonAcceptService;

    /**
     * Raw values copied in onCreate from the payload's service and passenger objects; the
     * coordinates and the tariff stay strings until Double.valueOf parses them.
     */
    private String mTariffName,
            mTariff,
            mClientVehicleExpedient,
            mClientVehiclePlate,
            mApplicantName,
            mStartLocation,
            mStartLocationComplement,
            mEndLocation,
            mEndLocationComplement,
            mPassengerMobileNumber,
            mPassengerLastname,
            mPassengerPickupTime,
            mPassengerName,
            mPassengerLatitude,
            mPassengerLongitude,
            mServiceObservation,
            mJsonTaxiServiceSolicitudeString,
            mServiceVoucherCompanyCode,
            mServiceCode,
            mServiceVoucherCode;
    /**
     * mProgressStatus is the timeout in seconds, and onCreate replaces both initial values with
     * values from Controller.getServiceTimeout(). mTimeLeft gets milliseconds there but whole
     * seconds on each tick, and mRingingIntervalCounter counts ringing ticks to pace the sound.
     */
    private Integer mTimeLeft = 15000,
            mProgressStatus = 16,
            mRingingIntervalCounter = 0,
            mDispatchTimeMode,
            mServicePaymentMode,
            mServiceID;

    private TextView    mTextViewStartLocation,
            mTextViewStartLocationComplement,
            mTextViewEndLocation,
            mTextViewEndLocationComplement,
            mTextViewPassengerName,
            mTextViewPassengerMobileNumber,
            mTextViewPassengerPickupTime,
            mTextViewServiceType,
            mTextViewTimeoutConfirmation,
            mTextViewServiceObservation,
            mTextViewServiceTariff,
            mTextViewServiceTariffName,
            mTextViewTimeout,
            mTextViewClientVehicleExpedient,
            mTextViewClientVehiclePlate,
            mTextViewApplicantName,
            mTextViewActionTitle,
            mTextViewActionMessage;

    private Bundle mBundleIncomeExtras = null;
    private Boolean mAcceptedService = false;

    private CountDownTimer  mCountDownTimer,
                            mCountDownConfirmationTimer;

    /**
     * Row containers that are toggled as whole sections; onCreate hides the optional ones first
     * and shows each one only when its data is present.
     */
    private View mViewConfirmationAcknowledge,
            mViewIncomingService,
            mViewServiceTariffInformation,
            mViewAdditionalServiceInformation,
            mViewPassengerPickupTime,
            mViewServiceObservations,
            mViewServiceType,
            mViewClientVehiclePlate,
            mViewClientVehicleExpedient,
            mViewApplicantName;

    /**
     * Set in onCreate from the extras and the payload; passengerPosition stays null when parsing
     * fails before it, and onMapReady checks for that.
     */
    protected LatLng destinyPosition, passengerPosition;
    protected GoogleMap map;

    private SocketService mSocketService;
    /**
     * True while a binding is held. It is set from the result of bindService and by the connection
     * callbacks, so onDestroy knows whether to unbind.
     */
    boolean isServiceBound = false;

    /**
     * Returns the great-circle midpoint of two points given in degrees, computing in radians and
     * converting back. For example, (0,0) and (0,90) give dLon=π/2, bx=0 and by=1, so
     * lat3=atan2(0,√2)=0 and lon3=atan2(1,1)=π/4, which is (0°, 45°); for nearby points the result
     * is close to the plain average.
     */
    private LatLng midPoint(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double dLon = Math.toRadians(lon2 - lon1);

        final double la1 = Math.toRadians(lat1);
        final double la2 = Math.toRadians(lat2);
        final double lo1 = Math.toRadians(lon1);

        final double bx = Math.cos(la2) * Math.cos(dLon);
        final double by = Math.cos(la2) * Math.sin(dLon);

        final double lat3 = Math.atan2(Math.sin(la1) + Math.sin(la2), Math.sqrt((Math.cos(la1) + bx) * (Math.cos(la1) + bx) + by * by));
        final double lon3 = lo1 + Math.atan2(by, Math.cos(la1) + bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * Asks for the map only while none is stored. getMapAsync delivers it later to onMapReady,
     * which saves it in map, so map is null until then.
     */
    private void setUpMapIfNeeded() {
        if (map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Passing the same set as both value and mask changes only these three bits: show above
        // the lock screen, dismiss the keyguard and turn the screen on, so the alert is seen on a
        // sleeping device.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                ,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    @Override
    public void onBackPressed() {
        // The back key is swallowed, so the screen closes only through the accept button or the
        // confirmation countdown.
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_taxi_service_scheduled_edited_geodriver);

        View actionBarLayout = LayoutInflater.from(this).inflate(R.layout.action_bar,null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);
        // Shows only the custom view inflated above, in place of the standard title items.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBarLayout);

        mBundleIncomeExtras = getIntent().getExtras();

        // Without extras there is no payload to show. Returning here, before the timers exist, is
        // why onDestroy checks them for null.
        if (mBundleIncomeExtras == null) {
            finish();
            return;
        }

        Controller = new Controller(getApplicationContext());

        // This timeout in seconds drives both countdowns and the first counter text; for example,
        // 16 gives two 16,000 ms timers.
        mProgressStatus = Controller.getServiceTimeout();
        mTimeLeft = mProgressStatus * 1000;

        //region Maps configuration
        setUpMapIfNeeded();
        //endregion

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
        mButtonAcceptService.setOnClickListener(new AcceptServiceClickListener());

        // Optional sections start hidden, and the parse below shows only those with data, so a
        // parse failure leaves them hidden.
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewPassengerPickupTime.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        mTextViewActionTitle.setText(R.string.layout_textview_notification_title_scheduled_taxi_service_edited);
        mTextViewActionMessage.setText(R.string.layout_textview_notification_message_scheduled_taxi_service_edited);

        mJsonTaxiServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE);

        // A missing key makes getString or getInt throw, which skips every later step in this
        // block, including the route request; the timers below still start.
        try {
            JSONObject jsonObject = new JSONObject(mJsonTaxiServiceSolicitudeString);

            JSONObject data = jsonObject.getJSONObject("data");

            JSONObject service = data.getJSONObject("service");
            JSONObject passenger = data.getJSONObject("passenger");

            mServiceID = service.getInt("id");

            mServicePaymentMode = service.getInt("idPaymentMode");
            mDispatchTimeMode = service.getInt("idDispatchMode");

            mServiceCode = service.getString("tripCode");
            mServiceVoucherCode = service.getString("voucherCode");

            mServiceVoucherCompanyCode = service.getString("voucherCompanyCode");

            mServiceObservation = service.getString("observations");

            mPassengerName = passenger.getString("name");
            mPassengerLastname = passenger.getString("lastname");
            mPassengerMobileNumber = passenger.getString("cellphoneNumber");

            mPassengerLatitude = service.getString("originLatitude");
            mPassengerLongitude = service.getString("originLongitude");

            mApplicantName = passenger.getString("applicantName");

            mStartLocation = service.getString("originAddress");
            mStartLocationComplement = service.getString("originAddressComplement");

            mEndLocation = service.getString("destinyAddress");
            mEndLocationComplement = service.getString("destinyAddressComplement");

            mPassengerPickupTime = service.getString("pickUpTime");

            mClientVehicleExpedient = passenger.getString("clientVehicleExpedient");
            mClientVehiclePlate = passenger.getString("clientVehiclePlate");
            mApplicantName = passenger.getString("applicantName");

            int idTariff = service.getInt("idTariff");
            mTariff = service.getString("tariff");
            mTariffName = service.getString("nameTariff");

            // The tariff row appears only for a positive tariff id. Double.valueOf throws
            // NumberFormatException on a non-numeric tariff, and the generic handler below catches
            // it.
            if (idTariff > 0) {
                mViewServiceTariffInformation.setVisibility(View.VISIBLE);
                mTextViewServiceTariff.setText(Utils.double2Currency(Double.valueOf(mTariff)));
                mTextViewServiceTariffName.setText(mTariffName);
            }

            // An address of four characters or fewer, such as an empty string, is shown as "..."
            // instead.
            if (mStartLocation.length() > 4) {
                mTextViewStartLocation.setText(mStartLocation);
            } else {
                mTextViewStartLocation.setText("...");
            }

            // The complement uses the same four-character threshold.
            if (mStartLocationComplement.length() > 4) {
                mTextViewStartLocationComplement.setText(mStartLocationComplement);
            } else {
                mTextViewStartLocationComplement.setText("...");
            }

            mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastname);

            if (!TextUtils.isEmpty(mServiceObservation)) {
                mViewServiceObservations.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setText(mServiceObservation);
            }

            // Only dispatch mode 2 adds the pickup time, the type row and the client vehicle
            // details; other modes leave those rows hidden.
            switch (mDispatchTimeMode) {
                case 2:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mViewPassengerPickupTime.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(), mDispatchTimeMode));
                    mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(mPassengerPickupTime, 1).toUpperCase());
                    if (!TextUtils.isEmpty(mClientVehicleExpedient)) {
                        // Appends to the label text already set in the layout, giving the label,
                        // then ": ", then the value.
                        mTextViewClientVehicleExpedient.setText(mTextViewClientVehicleExpedient.getText().toString() + ": " + mClientVehicleExpedient);
                        mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(mClientVehiclePlate)) {
                        mTextViewClientVehiclePlate.setText(mTextViewClientVehiclePlate.getText().toString() + ": " + mClientVehiclePlate);
                        mViewClientVehiclePlate.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // Runs after the dispatch switch, so for payment modes 1 and 2 its text replaces the
            // type text set there; other payment modes keep the earlier text.
            switch (mServicePaymentMode) {
                case 1:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    break;
                case 2:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    // With dispatch mode 2, payment mode 2 is rendered through code 7 instead of
                    // its own value.
                    if(mDispatchTimeMode == 2) {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 7));
                    }else{
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    }
                    break;
            }

            if (!TextUtils.isEmpty(mApplicantName)) {
                mTextViewApplicantName.setText(mTextViewApplicantName.getText().toString() + ": " + mApplicantName);
                mViewApplicantName.setVisibility(View.VISIBLE);
            }

            // Hides the type row after both switches, whatever they chose; its text stays set but
            // is not shown.
            mViewServiceType.setVisibility(View.GONE);

            // Shows the full timeout before the first tick arrives.
            mTextViewTimeout.setText(mProgressStatus.toString());

            // Bundle.getDouble returns 0.0 for a missing key, so absent extras give a (0,0) point
            // rather than an exception.
            destinyPosition = new LatLng(mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY), mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY));
            // Double.valueOf throws on a non-numeric coordinate; in that case no route is
            // requested and passengerPosition stays null.
            passengerPosition = new LatLng(Double.valueOf(mPassengerLatitude), Double.valueOf(mPassengerLongitude));

            // Requests a driving route from the point in the extras to the pickup point; the
            // RoutingListener callbacks below receive the outcome.
            Routing routing = new Routing(AbstractRouting.TravelMode.DRIVING);
            routing.registerListener(this);
            routing.execute(destinyPosition, passengerPosition);

        } catch (JSONException e) {
            // Errors are only logged, so the screen keeps whatever was filled in before the
            // failure.
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }

        // Started with the ringing countdown below; it closes the screen when it ends.
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus * 1000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, truncated: 14,999 ms left shows as 14.
                mTimeLeft = (int) (millisUntilFinished / 1000);
                mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());
            }

            @Override
            public void onFinish() {
                finish();
            }
        };

        // onFinish is empty; the confirmation countdown closes the screen.
        mCountDownTimer = new CountDownTimer(mProgressStatus * 1000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeft = (int) (millisUntilFinished / 1000);

                // Plays on the first tick and on every fourth tick after it; with a 16-second
                // timeout and one-second ticks, that is ticks 0, 4, 8 and 12.
                if (mRingingIntervalCounter % 4 == 0) {
                    Controller.playNotificationSound();
                }

                mRingingIntervalCounter++;

                mTextViewTimeout.setText(mTimeLeft.toString());
            }

            @Override
            public void onFinish() {
            }
        }.start();
        // The two timers start back to back with the same length, so both counters show about the
        // same values.
        mCountDownConfirmationTimer.start();
    }

    @Override
    protected void onDestroy() {
        if(mSocketService != null){
            // Runs only when the connection has delivered the service; it sets the service's
            // incoming-service flag to false as this screen goes away.
            mSocketService.setHasIncomingService(false);
        }
        // Cancelling keeps ticks from updating views or playing sound after destroy. Both timers
        // are created whatever the parse outcome; they are null only when extras were missing.
        if (mCountDownConfirmationTimer != null) {
            mCountDownConfirmationTimer.cancel();
            mCountDownTimer.cancel();
        }
        // Unbind only while bindService reported a binding. onServiceDisconnected clears the flag,
        // so a lost connection is not unbound twice.
        if(isServiceBound){
            unbindService(mConnection);
            isServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // The camera goes between the two points onCreate parsed.
        if (passengerPosition != null) {
            // Zoom level 14 is fixed and does not adapt to the distance between the two points.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(midPoint(destinyPosition.latitude, destinyPosition.longitude, passengerPosition.latitude, passengerPosition.longitude), 14.0f));
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to MyApplication; onResume balances it with activityResumed.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    /**
     * A routing failure is ignored, so the map keeps only the camera move, with no line or
     * markers.
     */
    @Override
    public void onRoutingFailure() {

    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
        try {
            Log.e("route.getDistanceText()", route.getDistanceText());
            Log.e("route.getDurationText()", route.getDurationText());

            PolylineOptions polyOptions = new PolylineOptions();

            polyOptions.color(Color.BLUE);
            polyOptions.width(10);
            // Copies only the points, so the style set here replaces any style on the received
            // options.
            polyOptions.addAll(mPolyOptions.getPoints());
            map.addPolyline(polyOptions);

            MarkerOptions markerOptions = new MarkerOptions();

            markerOptions.position(destinyPosition);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));

            map.addMarker(markerOptions);

            MarkerOptions markerOptions2 = new MarkerOptions();

            markerOptions2.position(passengerPosition);
            markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_marker));

            map.addMarker(markerOptions2);
        }
        catch(Exception e){
            // Any exception, such as one from a map not yet set, is printed and skips the
            // remaining drawing steps.
            e.printStackTrace();
        }
    }

    /**
     * Connection for the binding made in onStart; the cast expects the binder to be
     * SocketService.LocalBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mSocketService is left set, so onDestroy still resets its flag after a disconnect.
            isServiceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Intent service_for_binding = new Intent(this, SocketService.class);
        // Flags of 0 leave out BIND_AUTO_CREATE, so this call does not create SocketService, and
        // onServiceConnected fires only while the service is running by other means. The returned
        // value records whether the binding is held.
        isServiceBound = bindService(service_for_binding, mConnection, 0);
    }

    class AcceptServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Accepting only closes the screen, after which the onDestroy cleanup runs.
            finish();
        }
    }
}
