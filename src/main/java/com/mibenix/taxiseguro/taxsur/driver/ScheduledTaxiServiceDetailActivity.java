/*
 * Shows one scheduled taxi request, passed in the launching intent as a JSON string, and lets the
 * driver start it now or close the screen. onCreate parses the "service" and "passenger" objects,
 * fills the labels, and shows or hides sections according to tariff, dispatch mode and payment
 * mode. It also builds a 16-second countdown. onStart binds to SocketService, and the
 * ServiceConnection stores the instance in mSocketService. The start listener then sends a JSON
 * start request through it, swaps in the acknowledgement view and starts the countdown, whose end
 * closes the activity. onDestroy cancels the countdown and unbinds; the map callbacks store the
 * map and draw a received route with vehicle and passenger markers.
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
import android.widget.Button;
import android.widget.ImageView;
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
 * Receives the asynchronous map from setUpMapIfNeeded through onMapReady and route results through
 * the RoutingListener callbacks; drawing a route relies on googleMap having been stored first.
 */
public class ScheduledTaxiServiceDetailActivity extends AppCompatActivity implements RoutingListener, OnMapReadyCallback {

    /* Controllers */
    private Controller Controller;

    /* Broadcast receiver */
    private MyBroadcastReceiver mMyReceiver;

    /* Initialize local SQLITE helper */
    private SQLiteHelper mSQLHelper;

    /* Components */
    private ImageView mButtonBack;

    /* Container views */
    private View mViewConfirmationAcknowledge;
    /**
     * Hidden once the start request is sent, at the same moment mViewConfirmationAcknowledge is
     * made visible in its place.
     */
    private View mViewIncomingService;
    private View mViewServiceTariffInformation;
    private View mViewAdditionalServiceInformation;
    private View mViewEndLocation;
    private View mViewEndLocationComplement;
    private View mViewPassengerPickupTime;
    private View mViewServiceType;
    private View mViewServiceObservations;
    private View mViewClientVehicleExpedient;
    private View mViewClientVehiclePlate;
    private View mViewApplicantName;

    /* TextViews */
    private TextView mTextViewActionTitle;
    private TextView mTextViewActionMessage;
    private TextView mTextViewTimeout;
    private TextView mTextViewTimeoutConfirmation;
    private TextView mTextViewPassengerName;
    private TextView mTextViewPassengerMobileNumber;
    private TextView mTextViewStartLocation;
    private TextView mTextViewStartLocationComplement;
    private TextView mTextViewEndLocation;
    private TextView mTextViewEndLocationComplement;
    private TextView mTextViewPassengerPickupTime;
    private TextView mTextViewServiceType;
    private TextView mTextViewServiceObservation;
    private TextView mTextViewServiceTariff;
    private TextView mTextViewServiceTariffName;
    private TextView mTextViewClientVehicleExpedient;
    private TextView mTextViewClientVehiclePlate;
    private TextView mTextViewApplicantName;

    /*Buttons*/
    private Button mButtonStartService;
    private Button mButtonCancelService;

    private CountDownTimer mCountDownTimer;
    /**
     * Created at the end of onCreate and started only by the start listener; it stays null when
     * onCreate closes early for missing extras, which is why onDestroy checks it before
     * cancelling.
     */
    private CountDownTimer mCountDownConfirmationTimer;


    /* Google maps */
    protected GoogleMap googleMap;
    /**
     * onRoutingSuccess places the vehicle and passenger markers at these points, so both need
     * values before a route result is handled.
     */
    protected LatLng vehicleLocation, passengerLocation;

    /* Service bound flag */
    boolean isServiceBound = false;

    /* Application views values */
    private String mJsonTaxiServiceSolicitudeString;
    private String mPassengerName;
    private String mPassengerLastname;
    private String mServiceCode;
    private String mPassengerLatitude;
    private String mPassengerLongitude;
    private String mStartLocation;
    private String mStartLocationComplement;
    private String mEndLocation;
    private String mEndLocationComplement;
    private String mApplicantName;
    private String mPassengerPickupTime;
    private String mServiceObservation;
    private String mPassengerMobileNumber;
    private String mTariff;
    private String mTariffName;
    private String mClientVehiclePlate;
    private String mClientVehicleExpedient;
    private String mServiceVoucherCode;
    private String mServiceVoucherCompanyCode;
    private Integer mServiceID = 0;
    private Integer mServicePaymentMode;
    private Integer mDispatchTimeMode;

    /* Default bundle instance */
    private Bundle mBundleIncomeExtras = null;

    /* Timeout values */
    private Integer mProgressStatus = 16;
    /**
     * Replaced on every tick of the confirmation countdown with the whole seconds remaining;
     * CountDownTimer ticks as soon as it starts, so this starting value is never displayed.
     */
    private Integer mTimeLeft = 15000;
    private Integer mRingingIntervalCounter = 0;

    /* Socket service instance  */
    private SocketService mSocketService;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Runs on the main thread once the bound service is available; the cast holds only when
        // SocketService returns its LocalBinder from onBind.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to SocketService, cast the IBinder and get the SocketService instance

            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Android calls this when the connection to the service is lost, not in response to
            // unbindService; clearing the flag means onDestroy skips unbindService afterwards.
            isServiceBound = false;
        }
    };

    /**
     * Spherical midpoint of two points given in degrees, returned in degrees. Example: (0,0) and
     * (0,90) give dLon = pi/2, Bx = 0, By = 1, lat3 = atan2(0, sqrt(1 + 1)) = 0 and lon3 =
     * atan2(1, 1) = pi/4, so the result is (0, 45).
     */
    private LatLng midPoint(double lat1,double lon1,double lat2,double lon2){

        double dLon = Math.toRadians(lon2 - lon1);

        //convert to radians
        double lat1Rads = Math.toRadians(lat1);
        double lat2Rads = Math.toRadians(lat2);
        double lon1Rad = Math.toRadians(lon1);

        double Bx = Math.cos(lat2Rads) * Math.cos(dLon);
        double By = Math.cos(lat2Rads) * Math.sin(dLon);
        // Using atan2 of the summed sines over the horizontal length keeps the latitude defined
        // even when the two points lie on opposite sides of the equator.
        double lat3 = Math.atan2(Math.sin(lat1Rads) + Math.sin(lat2Rads), Math.sqrt((Math.cos(lat1Rads) + Bx) * (Math.cos(lat1Rads) + Bx) + By * By));
        // The longitude is not wrapped here and can pass 180 when the inputs straddle the
        // antimeridian; the LatLng constructor brings it back into the -180..180 range.
        double lon3 = lon1Rad + Math.atan2(By, Math.cos(lat1Rads) + Bx);

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * The map is requested only while googleMap is still null. getMapAsync delivers it later to
     * onMapReady, which stores it, so calls after that do nothing. The fragment with id map must
     * already be in the layout, so this must run after setContentView.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
    }

    /**
     * The order of steps matters here. The layout is set before any view lookup, and the activity
     * closes before touching helpers when there are no extras. The countdown is built last, so it
     * exists whether or not the JSON parsed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_taxi_service_detail);

        /* Set action bar values*/
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View actionBar = inflater.inflate(R.layout.action_bar, null);
        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        // DISPLAY_SHOW_CUSTOM makes the inflated action_bar layout take the place of the default
        // title; its back image is made visible and only finishes the activity.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBar);

        mButtonBack = (ImageView) actionBar.findViewById(R.id.imageViewBack);
        mButtonBack.setVisibility(View.VISIBLE);

        mButtonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                /* Close current activity */
                finish();
            }
        });


        /* Checks if bundle was parsed from previous activity */
        mBundleIncomeExtras = getIntent().getExtras();

        // Without extras there is no service JSON to show, so the activity closes before helpers,
        // views or the timer are set up. onDestroy still runs afterwards and must cope with those
        // fields being null.
        if (mBundleIncomeExtras == null) {
            this.finish();
            return;
        }

        /* Initialize controllers and helpers */
        Controller = new Controller(getApplicationContext());

        /* Initialize SQLite helper */
        mSQLHelper = new SQLiteHelper(getApplicationContext());

        // Map loading starts here and completes later in onMapReady, independent of the JSON
        // parsing below.
        setUpMapIfNeeded();

        /* Get view elements and set action bar values to use this activity*/
        mViewConfirmationAcknowledge = (View)findViewById(R.id.linearLayoutAcknowledge);
        mViewIncomingService = (View)findViewById(R.id.linearLayoutIncomingService);
        mViewServiceTariffInformation = (View)findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = (View)findViewById(R.id.linearLayoutAdditionalServiceInformation);
        mViewEndLocation = (View)findViewById(R.id.linearLayoutEndLocation);
        mViewEndLocationComplement = (View)findViewById(R.id.linearLayoutEndLocationComplement);
        mViewPassengerPickupTime = (View)findViewById(R.id.linearLayoutPassengerPickupTime);
        mViewServiceObservations = (View)findViewById(R.id.linearLayoutServiceObservations);
        mViewServiceType = (View)findViewById(R.id.linearLayoutServiceType);
        mViewClientVehicleExpedient = (View)findViewById(R.id.linearLayoutClientExpedient);
        mViewClientVehiclePlate = (View)findViewById(R.id.linearLayoutClientVehiclePlate);
        mViewApplicantName = (View)findViewById(R.id.linearLayoutApplicantName);

        /* Get label elements*/
        mTextViewActionTitle = (TextView)findViewById(R.id.textViewActionTitle);
        mTextViewActionMessage = (TextView)findViewById(R.id.textViewActionMesssage);
        mTextViewTimeout = (TextView)findViewById(R.id.textViewTimeoutCounter);
        mTextViewTimeoutConfirmation = (TextView)findViewById(R.id.textViewTimeoutCounterConfirmation);
        mTextViewPassengerName = (TextView)findViewById(R.id.textViewPassengerName);
        mTextViewPassengerMobileNumber = (TextView)findViewById(R.id.textViewPassengerMobileNumber);
        mTextViewStartLocation = (TextView)findViewById(R.id.textViewStartLocation);
        mTextViewStartLocationComplement  = (TextView)findViewById(R.id.textViewStartLocationComplement);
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

        /* Get buttons elements*/
        mButtonStartService = (Button)findViewById(R.id.buttonStart);
        mButtonCancelService = (Button)findViewById(R.id.buttonCancel);

        /* Hide views*/
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewPassengerPickupTime.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        mTextViewActionTitle.setText(R.string.layout_textview_title_scheduled_taxi_service_detail);
        mTextViewActionMessage.setText(R.string.layout_textview_message_scheduled_taxi_service_detail);
        mTextViewActionMessage.setVisibility(View.GONE);

        /* Set default click listener*/
        mButtonStartService.setOnClickListener(new StartServiceClickListener());
        mButtonCancelService.setOnClickListener(new CancelServiceClickListener());

        /* Read content from bundle and set values to case record*/
        mJsonTaxiServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE);

        JSONObject jsonObjectServiceTaxi;
        JSONObject jsonObjectServiceRecord;
        JSONObject jsonObjectPassengerRecord;

        // Any missing key makes getJSONObject, getInt or getString throw. That skips every later
        // assignment and view update in this block, so fields read after the failing key keep
        // their defaults.
        try {

            /* Set views with parsed values */
            jsonObjectServiceTaxi = new JSONObject(mJsonTaxiServiceSolicitudeString);
            // The expected input is an object with a "service" object and a "passenger" object;
            // the address, tariff and mode keys come from "service", while name, applicant and
            // vehicle keys come from "passenger".
            jsonObjectServiceRecord = jsonObjectServiceTaxi.getJSONObject("service");
            jsonObjectPassengerRecord = jsonObjectServiceTaxi.getJSONObject("passenger");

            // mServiceID stays 0 when parsing stops before this key, and the start listener's
            // "> 0" check then sends nothing.
            mServiceID = jsonObjectServiceRecord.getInt("id");
                /* Get the id of service payment mode */
            mServicePaymentMode = jsonObjectServiceRecord.getInt("idPaymentMode");
                /* Get the service dispatch mode */
            mDispatchTimeMode = jsonObjectServiceRecord.getInt("idDispatchMode");
            mServiceObservation = jsonObjectServiceRecord.getString("observations");

            mPassengerName = jsonObjectPassengerRecord.getString("name");
            mPassengerLastname = jsonObjectPassengerRecord.getString("lastname");

            // The coordinates are kept as strings and are not converted or used for the map in
            // this method.
            mPassengerLatitude = jsonObjectServiceRecord.getString("originLatitude");
                /* Get the longitude */
            mPassengerLongitude = jsonObjectServiceRecord.getString("originLongitude");
            mApplicantName = jsonObjectPassengerRecord.getString("applicantName");
            mClientVehicleExpedient = jsonObjectPassengerRecord.getString("clientVehicleExpedient");
            mClientVehiclePlate = jsonObjectPassengerRecord.getString("clientVehiclePlate");


            mStartLocation = jsonObjectServiceRecord.getString("originAddress");
            mStartLocationComplement = jsonObjectServiceRecord.getString("originComplement");
            mEndLocation = jsonObjectServiceRecord.getString("destinyAddress");
            mEndLocationComplement = jsonObjectServiceRecord.getString("destinyComplement");

            mPassengerPickupTime = jsonObjectServiceRecord.getString("pickUpTime");

            // A positive _idTariff reveals the tariff block. The tariff string must parse as a
            // number: "12500" becomes 12500.0 before Utils.double2Currency formats it. A
            // non-numeric value makes Double.valueOf throw NumberFormatException, caught by the
            // generic catch, and the remaining views stay unfilled.
            int _idTariff = jsonObjectServiceRecord.getInt("idTariff");
            mTariff = jsonObjectServiceRecord.getString("tariff");
            mTariffName = jsonObjectServiceRecord.getString("nameTariff");

            if(_idTariff > 0){

                mViewServiceTariffInformation.setVisibility(View.VISIBLE);
                mTextViewServiceTariff.setText(Utils.double2Currency(Double.valueOf(mTariff)));
                mTextViewServiceTariffName.setText(mTariffName);

            }

            // Values of four characters or fewer are treated as no address and show an ellipsis:
            // "Cl 5" (4 chars) shows "...", while "Cl 50" shows as written. The complement below
            // follows the same rule.
            if(mStartLocation.length() > 4){

                mTextViewStartLocation.setText(mStartLocation);

            }else{

                mTextViewStartLocation.setText("...");
            }

            if(mStartLocationComplement.length() > 4){

                mTextViewStartLocationComplement.setText(mStartLocationComplement);

            }else{

                mTextViewStartLocationComplement.setText("...");
            }

            // The end address is trimmed before the check, so whitespace-only text counts as
            // empty. In that case the section keeps whatever visibility the layout gives it, since
            // nothing here hides it.
            if(mEndLocation.trim().length() > 0){

                mViewEndLocation.setVisibility(View.VISIBLE);
                mTextViewEndLocation.setText(mEndLocation);
            }

            if(mEndLocationComplement.trim().length() > 0){

                mViewEndLocationComplement.setVisibility(View.VISIBLE);
                mTextViewEndLocationComplement.setText(mEndLocationComplement);
            }

            mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastname);

            // TextUtils.isEmpty is true only for null or zero length, so observations made of
            // spaces are still shown.
            if (!TextUtils.isEmpty(mServiceObservation)) {

                mViewServiceObservations.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setVisibility(View.VISIBLE);
                mTextViewServiceObservation.setText(mServiceObservation);
            }

            /* Set dispatch mode type */
            switch (mDispatchTimeMode) {


                /* Dispatch mode with pickup time */
                case 2:

                    /* Show additional views*/
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    // Dispatch mode 2 reveals the service type and pickup time. The type text set
                    // here is replaced by the payment-mode switch below whenever the payment mode
                    // is 1 or 2, because that switch runs second.
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mViewPassengerPickupTime.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(), mDispatchTimeMode));
                    mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(mPassengerPickupTime, 1).toUpperCase());

                    if(!TextUtils.isEmpty(mClientVehicleExpedient)){

                        // The layout's own label text is kept as a prefix: a label L and value V
                        // display as "L: V". The plate and applicant name below are built the same
                        // way.
                        mTextViewClientVehicleExpedient.setText(mTextViewClientVehicleExpedient.getText().toString() + ": " + mClientVehicleExpedient);
                        mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
                    }

                    if(!TextUtils.isEmpty(mClientVehiclePlate)){

                        mTextViewClientVehiclePlate.setText(mTextViewClientVehiclePlate.getText().toString() + ": " + mClientVehiclePlate);
                        mViewClientVehiclePlate.setVisibility(View.VISIBLE);
                    }

                    break;


                default:

                    break;
            }

            /* Set payment mode type */
            switch (mServicePaymentMode) {

                // Payment mode 1 always sets the type text from the payment mode, overriding any
                // text the dispatch switch put there.
                case 1:

                    /* Show additional views*/
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);

                    /* Set text */
                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));


                    break;


                case 2:

                    /* Show additional views*/
                    mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                    mViewServiceType.setVisibility(View.VISIBLE);
                    // With payment mode 2, the code passed to Utils.servicePaymentMode2String
                    // depends on dispatch mode. Payment 2 with dispatch 1 passes 2, while payment
                    // 2 with dispatch 2 passes 7.
                    if (mDispatchTimeMode == 2) {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 7));
                    } else {
                        mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), mServicePaymentMode));
                    }

                    break;

                /* default */
                default:

                    // Any other payment mode leaves the type text, and its visibility, as the
                    // dispatch switch left them.
                    break;
            }

            // The applicant row appears only for a non-empty name; otherwise it keeps its layout
            // visibility.
            if(!TextUtils.isEmpty(mApplicantName)){

                mTextViewApplicantName.setText(mTextViewApplicantName.getText().toString() + ": " + mApplicantName);
                mViewApplicantName.setVisibility(View.VISIBLE);
            }

       /* Set default click listener*/
            mButtonStartService.setOnClickListener(new StartServiceClickListener());
            mButtonCancelService.setOnClickListener(new CancelServiceClickListener());

        } catch (JSONException e) {

            // Parse failures are only logged. The activity stays open showing whatever was filled
            // before the failing key.
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();

        } catch (Exception e) {

            // Runtime failures inside the block, such as NumberFormatException from the tariff or
            // an exception from a Utils formatter, end up here with the same partial result.
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }

        /* Count down timer used to auto finish this activity */
        mCountDownConfirmationTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {

            // The total time is mProgressStatus * 1000 = 16000 ms with 1000 ms ticks. When it runs
            // out the activity finishes, which closes the acknowledgement screen without further
            // input.
            @Override
            public void onFinish() {

                /* Close current activity */
                finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {

                // Integer division truncates to whole seconds: 15400 ms remaining shows 15.
                mTimeLeft = (int) (millisUntilFinished / 1000);
                mTextViewTimeoutConfirmation.setText(mTimeLeft.toString());

            }
        };
    }

    @Override
    protected void onDestroy() {

        // Cancelling prevents a later tick from writing to views, or onFinish from calling finish,
        // after the activity is destroyed. The unbind step releases the connection requested in
        // onStart.
        if (mCountDownConfirmationTimer != null) {
            mCountDownConfirmationTimer.cancel();
        }

        /* Unbind socket service */
        if (isServiceBound) {
            unbindService(mConnection);
            isServiceBound = false;
        }

        super.onDestroy();
    }

    /*
     * Called once the map is ready, passing in the GoogleMap object.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        // Storing the map lets setUpMapIfNeeded skip any further request and gives
        // onRoutingSuccess a map to draw on.
        this.googleMap = map;

        /* Confirm if location permissions are enabled; nothing is done when they are missing */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume, so MyApplication is told each time this screen
        // leaves and returns to the foreground.
        MyApplication.activityPaused();// On Pause notify the Application
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();// On Resume notify the Application
    }

    @Override
    public void onRoutingFailure() {

    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {

        // The received points are copied into a new blue polyline, 10 screen pixels wide, instead
        // of drawing the received options as they are. A vehicle marker and a passenger marker are
        // then added, and googleMap must already be set by onMapReady.
        PolylineOptions polyOptions = new PolylineOptions();

        polyOptions.color(Color.BLUE);
        polyOptions.width(10);
        polyOptions.addAll(mPolyOptions.getPoints());

        googleMap.addPolyline(polyOptions);
        // Start marker
        MarkerOptions options = new MarkerOptions();
        options.position(vehicleLocation);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker));
        googleMap.addMarker(options);

        MarkerOptions options1 = new MarkerOptions();
        options1.position(passengerLocation);
        options1.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_marker));
        googleMap.addMarker(options1);

    }


    /** Binds the socket service */
    @Override
    protected void onStart() {

        /* Call super */
        super.onStart();

        /* Bind socket connection service */
        Intent TaxiSocketService = new Intent(this, SocketService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so the connection is made only while SocketService is
        // running. The return value only says the request was accepted; onServiceConnected later
        // supplies mSocketService.
        isServiceBound = bindService(TaxiSocketService, mConnection, 0);
    }


    /**
     * Click listener used to start the scheduled service now
     */
    class StartServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {


            // The request needs a parsed service id and positive user and company ids from
            // Controller. If any of them is 0 or below, the "No user ID" toast is shown, even when
            // only the service id is missing.
            int idUser = Controller.getUserId();
            int idCompany = Controller.getCompanyId();

            if (mServiceID > 0 && idUser > 0 && idCompany > 0) {


                // mSocketService stays null until onServiceConnected has run. In that case the
                // else branch asks for binding again and shows an error, so a later tap can find
                // the service.
                if (mSocketService != null) {


                    if (mSocketService.isSocketConnectionAlive()) {


                        /* Build JSON and send values to server */
                        JSONObject jsonRequestStartServiceData;
                        JSONObject jsonRequestStartServiceDataValues;

                        try {

                            jsonRequestStartServiceData = new JSONObject();

                            // The message sent is
                            // {"code":1,"action":"mobileStartScheduledTaxiServiceNow","data":{...}}.
                            // lang and time_zone are fixed constants in it.
                            jsonRequestStartServiceData.put("code", 1);
                            jsonRequestStartServiceData.put("action", "mobileStartScheduledTaxiServiceNow");

                            jsonRequestStartServiceDataValues = new JSONObject();
                            jsonRequestStartServiceDataValues.put("service_id", mServiceID);
                            jsonRequestStartServiceDataValues.put("user_id", idUser);
                            jsonRequestStartServiceDataValues.put("company_id", idCompany);
                            jsonRequestStartServiceDataValues.put("vehicle_id", Controller.getVehicleId());
                            jsonRequestStartServiceDataValues.put("gps_device_id", Controller.getGpsDeviceID());
                            // service_type comes from Controller.getServicePaymentMode(), not from
                            // the mServicePaymentMode parsed from this record.
                            jsonRequestStartServiceDataValues.put("service_type", Controller.getServicePaymentMode());
                            jsonRequestStartServiceDataValues.put("lang", "english");
                            jsonRequestStartServiceDataValues.put("time_zone", 5);

                            jsonRequestStartServiceData.put("data", jsonRequestStartServiceDataValues);

                            // The request goes out as a single JSON string; no reply is handled
                            // here, and the confirmation countdown below then closes the activity.
                            mSocketService.sendMessage(jsonRequestStartServiceData.toString());

                        } catch (JSONException e) {

                            Log.e("JSONException", "startService: " + e.getMessage());
                            e.printStackTrace();

                        } catch (Exception e) {

                            Log.e("Exception", "startService: " + e.getMessage());
                            e.printStackTrace();
                        }

                        /* Show the confirmation and start its countdown */
                        mViewConfirmationAcknowledge.setVisibility(View.VISIBLE);
                        // These lines run after the try, so the acknowledgement and the 16-second
                        // close follow every tap that reaches this point, whether or not building
                        // or sending the message threw.
                        mViewIncomingService.setVisibility(View.GONE);
                        mCountDownConfirmationTimer.start();


                    } else {

                        // Shown when the socket service exists but reports no live connection.
                        // Nothing is sent and the screen stays as it is.
                        Toast toast = Toast.makeText(getApplicationContext(), "No es posible comunicarse con el servidor de Rutamovil", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {


                    Intent TaxiSocketService = new Intent(ScheduledTaxiServiceDetailActivity.this, SocketService.class);
                    bindService(TaxiSocketService, mConnection, 0);

                    Toast error = Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG);
                    error.show();

                }

            } else {

                Toast error = Toast.makeText(getApplicationContext(), "No user ID", Toast.LENGTH_LONG);
                error.show();

            }
        }
    }

    /**
     * Click listener used to close this activity
     */
    class CancelServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Only closes the screen; no message about the service is sent.
            finish();
        }
    }
}
