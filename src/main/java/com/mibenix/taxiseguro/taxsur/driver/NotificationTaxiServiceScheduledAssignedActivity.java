/*
 * Shows a full-screen alert, even over the lock screen, telling the driver that a scheduled taxi
 * service has been assigned. onCreate parses a JSON string from the intent extras and fills the
 * panels, showing only those with data. It then asks for a driving route from a point in the
 * extras to the passenger's pickup point and starts two countdown timers of the same length. One
 * timer updates the main counter and rings and vibrates; the other updates a second counter and
 * closes the screen when it runs out. The map arrives later in onMapReady, and onRoutingSuccess
 * draws the route on it. A bind to SocketService made in onStart is undone in onDestroy, which
 * also clears the service's incoming-service flag and cancels both timers.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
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
 * Esta actividad muestra al taxista información esencial del servicio taxi solicitado por un pasajero,
 * tal como la información básica del cliente, el tipo de pago del servicio, el valor del servicio, entre otros.
 */
public class NotificationTaxiServiceScheduledAssignedActivity extends AppCompatActivity implements RoutingListener,
        OnMapReadyCallback {

    /**
     * View references are looked up once in onCreate; the panel views are hidden or shown there
     * according to the parsed service data.
     */
    private TextView mTextViewActionTitle, mTextViewTimeout, mTextViewActionMessage, mTextViewTimeoutConfirmation;
    private TextView mTextViewPassengerName, mTextViewPassengerMobileNumber;
    private TextView mTextViewStartLocation, mTextViewStartLocationComplement;
    private TextView mTextViewEndLocation, mTextViewEndLocationComplement;
    private TextView mTextViewServiceType, mTextViewServiceObservation;
    private TextView mTextViewServiceTariff, mTextViewServiceTariffName;
    private TextView mTextViewClientVehicleExpedient, mTextViewClientVehiclePlate, mTextViewApplicantName, mTextViewPassengerPickupTime;
    private View mViewIncomingService, mViewConfirmationAcknowledge;
    private View mViewServiceTariffInformation, mViewAdditionalServiceInformation, mViewPassengerPickupTime, mViewServiceType, mViewServiceObservations;
    private View mViewClientVehicleExpedient, mViewClientVehiclePlate, mViewApplicantName, mViewEndLocation, mViewEndLocationComplement;
    private Button mButtonAcceptService;
    /**
     * Intent extras; when they are null, onCreate finishes at once and nothing else is set up.
     */
    private Bundle mBundleIncomeExtras = null;
    /**
     * mProgressStatus is the timeout in seconds and is replaced in onCreate by the Controller
     * value. mTimeLeft is set in milliseconds in onCreate, but both timers then overwrite it with
     * whole seconds. mRingingIntervalCounter counts ticks of mCountDownTimer to decide when to
     * ring.
     */
    private Integer mProgressStatus = 16, mTimeLeft = 15000, mRingingIntervalCounter = 0;

    private Boolean mAcceptedService = false;

    /**
     * Created in onCreate; this file uses it only to read the service timeout.
     */
    private Controller Controller;

    private String mClientVehicleExpedient;
    private String mClientVehiclePlate;

    //service from inform service result TAXI_SERVICE_RESPONSE object
    private String
            mJsonTaxiServiceSolicitudeString, //JSON OBJECT TaxiServiceRequest
            mStartLocation,
            mStartLocationComplement,
            mEndLocation,
            mEndLocationComplement,
            mServiceObservation,
            mTariff,
            mTariffName,
            mServiceCode,
            mServiceVoucherCode,
            mServiceVoucherCompanyCode,
            mPassengerName,
            mPassengerLastname,
            mPassengerMobileNumber,
            mPassengerLatitude,
            mPassengerLongitude,
            mPassengerPickupTime,
            mApplicantName;

    /**
     * Read with getInt from the "service" object; the two mode values choose which panels and
     * labels are shown.
     */
    private Integer mServicePaymentMode, mServiceID, mDispatchTimeMode;

    /**
     * Set in onServiceConnected and used in onDestroy to clear the incoming-service flag; it stays
     * null if the service never connects.
     */
    private SocketService mSocketService;
    /**
     * Holds the result of bindService in onStart so that onDestroy unbinds only after a bind that
     * succeeded.
     */
    boolean serviceBound = false;

    /**
     * Both are created in onCreate after parsing, and both are left null when onCreate returns
     * early, which is why onDestroy checks them.
     */
    private CountDownTimer mCountDownConfirmationTimer, mCountDownTimer;

    /**
     * Null until getMapAsync delivers the map to onMapReady; onRoutingSuccess draws on it.
     */
    protected GoogleMap map;

    /**
     * destinyLatLng comes from the intent extras and passengerLatLng from the JSON origin
     * coordinates; both are set in onCreate and read by the map callbacks.
     */
    protected LatLng destinyLatLng;
    protected LatLng passengerLatLng;

    /**
     * Great-circle midpoint of two points, taken in degrees and returned in degrees. Example: (0,
     * 0) and (0, 90) give dLon = π/2, Bx = 0 and By = 1, so lat3 = atan2(0, √2) = 0 and lon3 =
     * atan2(1, 1) = π/4, which gives (0, 45).
     */
    private LatLng midPoint(double lat1, double lon1, double lat2,  double lon2) {
        Double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);
        Double Bx = Math.cos(lat2) * Math.cos(dLon);
        Double By = Math.cos(lat2) * Math.sin(dLon);
        // The latitude adds the two sines against the length of the summed horizontal vector (cos
        // lat1 + Bx, By).
        Double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        // Adds the bearing of that summed vector to the first longitude, which is already in
        // radians at this point.
        Double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new LatLng(Math.toDegrees(lat3),Math.toDegrees(lon3));
    }


    /**
     * Requests the map only while none is held; the result arrives later through onMapReady,
     * because this activity is the callback.
     */
    private void setUpMapIfNeeded() {
        if (map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }



    /**
     * Pressing the button only calls finish(), which leads into onDestroy's cleanup of the timers
     * and the binding.
     */
    class AcceptServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Passing the same value as flags and mask turns these four window bits on: fullscreen,
        // show over the lock screen, dismiss the keyguard and turn the screen on.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }


    /**
     * Back is swallowed, so the screen closes only through the accept button or the confirmation
     * timer.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_taxi_service_scheduled_assigned);

        //custom action bar
        LayoutInflater mInflater = LayoutInflater.from(this);
        // The inflated action_bar layout becomes the custom action bar view.
        View mCustomView = mInflater.inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        // setDisplayOptions replaces all display options, so only the custom view is shown and the
        // default title is not.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        //show custom action bar
        getSupportActionBar().setCustomView(mCustomView);


        mBundleIncomeExtras = this.getIntent().getExtras();


        // Without extras there is nothing to show. Returning here leaves the timers and the
        // Controller unset.
        if (mBundleIncomeExtras == null) {finish(); return;}

        Controller = new Controller(getApplicationContext());

        // For example, a timeout of 20 seconds makes mTimeLeft 20000 and both timers run for 20000
        // ms.
        mProgressStatus = Controller.getServiceTimeout();
        mTimeLeft = mProgressStatus * 1000;

        // The map is requested before the coordinates are parsed; onMapReady normally runs after
        // onCreate returns, by which time passengerLatLng has been set unless parsing failed.
        setUpMapIfNeeded();

        mViewConfirmationAcknowledge = (View) findViewById(R.id.linearLayoutAcknowledge);
        mViewIncomingService = (View) findViewById(R.id.linearLayoutIncomingService);
        mViewServiceTariffInformation = (View) findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = (View) findViewById(R.id.linearLayoutAdditionalServiceInformation);
        mViewPassengerPickupTime = (View) findViewById(R.id.linearLayoutPassengerPickupTime);
        mViewServiceObservations = (View) findViewById(R.id.linearLayoutServiceObservations);
        mViewServiceType = (View) findViewById(R.id.linearLayoutServiceType);
        mViewClientVehicleExpedient = (View) findViewById(R.id.linearLayoutClientExpedient);
        mViewClientVehiclePlate = (View) findViewById(R.id.linearLayoutClientVehiclePlate);
        mViewApplicantName = (View) findViewById(R.id.linearLayoutApplicantName);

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
        // The button's only action is to close the screen.
        mButtonAcceptService.setOnClickListener(new AcceptServiceClickListener());

        // These panels start hidden and are revealed below only when the parsed data gives them
        // content.
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewPassengerPickupTime.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        mTextViewActionTitle.setText(R.string.layout_textview_notification_title_scheduled_taxi_service_assigned);
        mTextViewActionMessage.setText(R.string.layout_textview_notification_message_scheduled_taxi_service_assigned);

        //inform service result TAXI_SERVICE_RESPONSE object
        mJsonTaxiServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE);




        //=============================================================================================
        //============================= TAXI SERVICE SOLICITUDE FROM OBJECT ===========================
        //=============================================================================================

        try{

            // Expected shape: root, then "data", which holds the "service" and "passenger"
            // objects. getJSONObject throws JSONException if either level is missing.
            JSONObject jsonTaxiServiceSolicitudeObject = new JSONObject(mJsonTaxiServiceSolicitudeString);
            JSONObject jsonTaxiServiceSolicitudeObjectData;
            JSONObject jsonTaxiServiceSolicitudeObjectService;
            JSONObject jsonTaxiServiceSolicitudeObjectPassenger;

            jsonTaxiServiceSolicitudeObjectData = jsonTaxiServiceSolicitudeObject.getJSONObject("data");

            jsonTaxiServiceSolicitudeObjectService = jsonTaxiServiceSolicitudeObjectData.getJSONObject("service");
            jsonTaxiServiceSolicitudeObjectPassenger = jsonTaxiServiceSolicitudeObjectData.getJSONObject("passenger");


            // Each getInt or getString throws when its key is missing or has the wrong type. That
            // aborts the rest of this block: views filled before the failure keep their text, and
            // the timers below still start.
            mServiceID = jsonTaxiServiceSolicitudeObjectService.getInt("id");
            mServicePaymentMode = jsonTaxiServiceSolicitudeObjectService.getInt("idPaymentMode");
            mDispatchTimeMode = jsonTaxiServiceSolicitudeObjectService.getInt("idDispatchMode");
            mServiceCode = jsonTaxiServiceSolicitudeObjectService.getString("tripCode");
            mServiceVoucherCode = jsonTaxiServiceSolicitudeObjectService.getString("voucherCode");
            mServiceVoucherCompanyCode = jsonTaxiServiceSolicitudeObjectService.getString("voucherCompanyCode");
            mServiceObservation = jsonTaxiServiceSolicitudeObjectService.getString("observations");
            mPassengerName = jsonTaxiServiceSolicitudeObjectPassenger.getString("name");
            mPassengerLastname = jsonTaxiServiceSolicitudeObjectPassenger.getString("lastname");
            mPassengerMobileNumber = jsonTaxiServiceSolicitudeObjectPassenger.getString("cellphoneNumber");

            // The coordinates are kept as strings here and converted to doubles when
            // passengerLatLng is built.
            mPassengerLatitude = jsonTaxiServiceSolicitudeObjectService.getString("originLatitude");
            mPassengerLongitude = jsonTaxiServiceSolicitudeObjectService.getString("originLongitude");

            mApplicantName = jsonTaxiServiceSolicitudeObjectPassenger.getString("applicantName");
            mClientVehicleExpedient = jsonTaxiServiceSolicitudeObjectPassenger.getString("clientVehicleExpedient");
            mClientVehiclePlate = jsonTaxiServiceSolicitudeObjectPassenger.getString("clientVehiclePlate");

            mStartLocation = jsonTaxiServiceSolicitudeObjectService.getString("originAddress");
            mStartLocationComplement = jsonTaxiServiceSolicitudeObjectService.getString("originAddressComplement");
            mEndLocation = jsonTaxiServiceSolicitudeObjectService.getString("destinyAddress");
            mEndLocationComplement = jsonTaxiServiceSolicitudeObjectService.getString("destinyAddressComplement");

            mPassengerPickupTime = jsonTaxiServiceSolicitudeObjectService.getString("pickUpTime");

            // Only idTariff decides whether the tariff panel is shown; the tariff string must
            // parse as a double.
            int mIdTariff = jsonTaxiServiceSolicitudeObjectService.getInt("idTariff");
            mTariff = jsonTaxiServiceSolicitudeObjectService.getString("tariff");
            mTariffName = jsonTaxiServiceSolicitudeObjectService.getString("nameTariff");


            if (mIdTariff > 0) {
                mViewServiceTariffInformation.setVisibility(View.VISIBLE);
                // A tariff that is not numeric makes Double.valueOf throw NumberFormatException,
                // which the generic catch below handles, so the rest of the setup in this block is
                // skipped.
                mTextViewServiceTariff.setText(Utils.double2Currency(Double.valueOf(mTariff)));
                mTextViewServiceTariffName.setText(mTariffName);
            }


            // An address with 4 or fewer characters is shown as "..."; for example, "N/A" (3
            // characters) displays as "...".
            if (mStartLocation.length() > 4) {
                mTextViewStartLocation.setText(mStartLocation);
            }
            else {
                mTextViewStartLocation.setText("...");
            }

            if (mStartLocationComplement.length() > 4) {
                mTextViewStartLocationComplement.setText(mStartLocationComplement);
            }
            else {
                mTextViewStartLocationComplement.setText("...");
            }

            // First name and last name are joined with a single space.
            mTextViewPassengerName.setText(mPassengerName +" "+mPassengerLastname);


            // The observations panel and its text are shown only when the observation string is
            // non-empty.
            if (!TextUtils.isEmpty(mServiceObservation)) {
                mViewServiceObservations.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setText(mServiceObservation);

            }

            // ========   SET TYPE OF SERVICE ==================================================
            switch (mDispatchTimeMode) {
                // Only dispatch mode 2 reveals the additional-information, service-type and
                // pickup-time panels and the client vehicle rows. The pickup time is formatted by
                // Utils with argument 1 and upper-cased.
                case 2:

                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mViewPassengerPickupTime.setVisibility(View.VISIBLE);

                    mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(),mDispatchTimeMode));
                    mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(mPassengerPickupTime,1).toUpperCase());

                    if (!TextUtils.isEmpty(mClientVehicleExpedient)) {
                        // Appends the value to the text the layout already gives the view, so the
                        // view shows "label: value".
                        mTextViewClientVehicleExpedient.setText(mTextViewClientVehicleExpedient.getText().toString()+": "+mClientVehicleExpedient);
                        mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(mClientVehiclePlate)) {
                        mTextViewClientVehiclePlate.setText(mTextViewClientVehiclePlate.getText().toString()+": "+mClientVehiclePlate);
                        mViewClientVehiclePlate.setVisibility(View.VISIBLE);
                    }

                    break;
                default:
                    //nothing to do
                    break;
            }



            // This switch runs after the dispatch switch, so payment mode 1 or 2 overwrites the
            // service-type text it set. For example, dispatch 2 with payment 1 ends showing the
            // label for payment mode 1. Other payment values leave the text as it was.
            switch (mServicePaymentMode) {
                case 1:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);

                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(),mServicePaymentMode));
                    break;

                case 2:
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);

                    // When dispatch mode is 2 and payment mode is 2, the label helper receives 7
                    // instead of the payment mode.
                    if (mDispatchTimeMode == 2) {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 7));
                    }
                    else {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    }

                    break;

            }

            // The applicant row is shown for any dispatch mode, whenever a name is present, using
            // the same "label: value" append.
            if (!TextUtils.isEmpty(mApplicantName)) {
                mTextViewApplicantName.setText(mTextViewApplicantName.getText().toString()+": "+mApplicantName);
                mViewApplicantName.setVisibility(View.VISIBLE);
            }



            // Shows the full timeout in seconds until the first tick replaces it.
            mTextViewTimeout.setText(mProgressStatus.toString());

            // Bundle.getDouble returns 0.0 for a missing key, so a missing destination yields (0,
            // 0).
            destinyLatLng = new LatLng(
                    mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LATITUDE_DESTINY),
                    mBundleIncomeExtras.getDouble(AppSettings.KEY_SERVICE_LONGITUDE_DESTINY));
            // A coordinate that is not numeric throws here. The route is then never requested, and
            // passengerLatLng stays null, which onMapReady checks.
            passengerLatLng = new LatLng(
                    Double.valueOf(mPassengerLatitude),
                    Double.valueOf(mPassengerLongitude));

            // The route goes from destinyLatLng to passengerLatLng. Results come back through this
            // activity's RoutingListener methods, registered on the next line.
            Routing routing = new Routing(AbstractRouting.TravelMode.DRIVING);
            routing.registerListener(this);
            routing.execute(destinyLatLng, passengerLatLng);

        }
        catch (JSONException je) {
            Log.e("JSONException: ", je.getMessage());
            je.printStackTrace();
        }
        catch (Exception e) {
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }

        // Runs for the whole timeout with 1-second ticks, updates the confirmation counter, and
        // closes the screen when it finishes.
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {
            @Override
            public void onFinish() {
                finish();
            }

            @Override
            public void onTick (long millisUntilFinished){

                // Integer division truncates. For example, a tick at 14,980 ms left shows 14, so a
                // 15-second timer shows 14 on its first tick.
                mTimeLeft = (int) (millisUntilFinished / 1000);
                mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());
            }
        };


        // Its onFinish does nothing; the confirmation timer, started with it, closes the screen.
        mCountDownTimer = new CountDownTimer(mProgressStatus * 1000,1000) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onTick (long millisUntilFinished){
                // This timer also writes mTimeLeft; both timers store seconds, so the shared field
                // always holds the last tick's value.
                mTimeLeft = (int) (millisUntilFinished / 1000);
                // The counter starts at 0, so the first tick is 1 and rings at once.
                mRingingIntervalCounter++;

                // Rings when the tick count is 1 more than a multiple of 4, up to 29. That is
                // every fourth tick and at most eight rings. With a 15-second timeout there are
                // about 15 ticks, so it rings on ticks 1, 5, 9 and 13.
                if (mRingingIntervalCounter == 1 || mRingingIntervalCounter == 5 || mRingingIntervalCounter == 9 ||
                        mRingingIntervalCounter == 13 || mRingingIntervalCounter == 17 || mRingingIntervalCounter == 21 ||
                        mRingingIntervalCounter == 25 || mRingingIntervalCounter == 29) {
                    // A new MediaPlayer is created for each ring and released once it has played.
                    MediaPlayer mp = MediaPlayer.create(NotificationTaxiServiceScheduledAssignedActivity.this, R.raw.taxi_seguro_woman);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mp.start();
                    // Each ring is paired with a vibration of AppSettings.VIBRATION_TIME.
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(AppSettings.VIBRATION_TIME);
                }


                // Updates the main counter on every tick, whether or not it rang.
                mTextViewTimeout.setText(mTimeLeft.toString());
            }
        };



        // Both timers start together with the same length, so the two counters stay about equal
        // until the confirmation timer finishes the activity.
        mCountDownTimer.start();
        mCountDownConfirmationTimer.start();

    }





    /**
     * Also runs after the early finish() in onCreate, when the timers and service fields may still
     * be null.
     */
    @Override
    protected void onDestroy(){

        if (mSocketService != null) {
            // Clears the incoming-service flag on the bound service when the screen goes away, for
            // any reason it closes.
            mSocketService.setHasIncomingService(false);
        }

        // Cancelling stops pending ticks and onFinish from touching views of a destroyed activity.
        if (mCountDownConfirmationTimer != null) {
            mCountDownConfirmationTimer.cancel();
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // serviceBound holds what bindService returned; onServiceDisconnected clears it.
        if (serviceBound) {
            // Unbinds only when bindService had succeeded, so a failed bind is not undone.
            unbindService(mConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Kept in the field so onRoutingSuccess can draw on it.
        this.map = map;
        // Centers the camera between the two points onCreate parsed, at zoom 14.
        if (passengerLatLng != null) {
            // destinyLatLng is set in the same block as passengerLatLng, so the null check covers
            // both.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(midPoint(destinyLatLng.latitude, destinyLatLng.longitude, passengerLatLng.latitude, passengerLatLng.longitude), 14.0f));
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume; together the two calls bracket the time this screen is in the
        // foreground.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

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

            // Copies the received points into a new blue polyline, 10 pixels wide, instead of
            // drawing the given options.
            PolylineOptions polyOptions = new PolylineOptions();


            polyOptions.color(Color.BLUE);
            polyOptions.width(10);
            polyOptions.addAll(mPolyOptions.getPoints());
            map.addPolyline(polyOptions);


            // Start marker
            MarkerOptions options = new MarkerOptions();
            // Placed at destinyLatLng, the route's first point, with the vehicle icon.
            options.position(destinyLatLng);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));
            map.addMarker(options);

            // End marker
            MarkerOptions options2 = new MarkerOptions();
            // Placed at the pickup point, the route's last point, with the passenger icon.
            options2.position(passengerLatLng);
            options2.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_marker));
            map.addMarker(options2);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to SocketService, cast the IBinder and get SocketService instance
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            // Confirms the flag that bindService already set in onStart.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mSocketService keeps its last value, so onDestroy can
            // still call it.
            serviceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to SocketService
        Intent intent = new Intent(this, SocketService.class);
        // With flags 0, binding does not create SocketService; the connection arrives only if the
        // service is already running.
        serviceBound = bindService(intent, mConnection, 0);
    }
}
