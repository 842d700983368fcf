/*
 * Runs the driver's screen for one taxi service, from arrival at the pickup point through boarding
 * to finishing or cancelling, with a live taximeter. onCreate reads the service data from the
 * shared Controller. Driver actions go out as JSON messages through the bound SocketService, and
 * the screen only moves forward when an acknowledgement broadcast comes back carrying the expected
 * state code. The taximeter value is rebuilt on every taximeter broadcast from SQLite tracking
 * rows and a JSON formula tree. Finishing runs a chain of billing dialogs, then
 * FinishTaxiServiceActivity for a result, then a finish message; the finished broadcast then
 * routes the driver to the next activity.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.MyTaximeterTracking;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.receiver.MyBroadcastReceiver;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.mibenix.taxiseguro.taxsur.driver.service.TaximeterService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three kinds of state. View references are found once in onCreate. A snapshot of the
 * taximeter settings is copied from Controller in onCreate. Billing values are passed between the
 * finish dialogs through fields. Service progress (arrived, picked up, state code) is written to
 * Controller rather than kept here, so updateUI can rebuild the button row from Controller
 * whenever the activity is created again.
 */
public class TaxiServiceActivity extends AppCompatActivity {

    /**
     * The field has the same name as its type. By Java's name resolution, every Controller.x call
     * in this file therefore goes to this instance and not to a static member. It is created in
     * onCreate and used by nearly every method, so no method here may run before onCreate.
     */
    private Controller Controller;
    /**
     * Raw list of message objects read from Controller in onCreate. Only each entry's "message"
     * string is copied into predefinedMessages, which the passenger message picker shows.
     */
    private JSONArray mPredefinedMessagesJsonArray;
    /**
     * Set only by the connection callbacks below, and null until a binding succeeds. Every sender
     * checks it for null first, and many also check isSocketConnectionAlive() before building a
     * message.
     */
    private SocketService mSocketService;
    /**
     * Set by mTaximeterConnection once TaximeterService is bound. The acknowledgement handlers use
     * it to pause counting and to clear the GPS provider cache, and they skip those steps while it
     * is null.
     */
    private TaximeterService mTaximeterService;

    private View mViewServiceTariffInformation;
    private View mViewAdditionalServiceInformation;
    private View mViewEndLocation;
    private View mViewEndLocationComplement;
    private View mViewApplicantName;
    private View mViewPassengerPickupTime;
    private View mViewClientVehicleExpedient;
    private View mViewClientVehiclePlate;
    private View mViewServiceTip;
    private View mViewServiceObservations;
    private View mViewFareQuote;
    private View mViewServiceType;

    private TextView mTextViewApplicantName;
    private TextView mTextViewPassengerName;
    private TextView mTextViewPassengerMobileNumber;
    private TextView mTextViewServiceObservation;
    private TextView mTextViewServiceType;
    private TextView mTextViewStartLocation;
    private TextView mTextViewStartLocationComplement;
    private TextView mTextViewEndLocation;
    private TextView mTextViewEndLocationComplement;
    private TextView mTextViewFareQuote;
    private TextView mTextViewServiceTip;
    private TextView mTextViewServiceTariff;
    private TextView mTextViewServiceTariffName;
    private TextView mTextViewPassengerPickupTime;
    private TextView mTextViewClientVehicleExpedient;
    private TextView mTextViewClientVehiclePlate;
    private TextView mTextViewTaximeterCounter;
    private TextView mTextViewTaximeterValues;
    private TextView mTextViewTaximeterTitle;

    private Button mButtonWaitingClient;
    private Button mButtonAboardService;
    private Button mButtonFinishService;
    private Button mButtonCancelService;
    private Button mButtonSeeRoute;
    private ImageButton mButtonMessagePassenger;
    private ImageButton mImageButtonPanic;
    private ImageView mImageViewPanic;

    private MyBroadcastReceiver mMyReceiver;

    private SQLiteHelper mSQLHelper;

    private String mClientPickupTime;
    private String mClientVehicleExpedient;
    private String mClientVehiclePlate;
    private String mApplicantName;

    private String mDistanceMeasureUnit;
    private String mTimeMeasureUnit;

    private int mServiceState;
    private double mServiceLatitude;
    private double mServiceLongitude;
    /**
     * Record whether each binding has connected. onDestroy reads them so that unbindService is
     * called only for connections that were actually made.
     */
    boolean socketServiceBound = false;
    boolean taximeterServiceBound = false;

    /**
     * Feature switches copied from Controller in onCreate. hasTaximeterActivated controls whether
     * the taximeter views are shown, whether TaximeterService is started and whether the taximeter
     * broadcast is registered.
     */
    private Boolean hasSurchargesActivated = true;
    private Boolean hasTaximeterActivated = true;
    private Boolean hasRatePassengerActivated = true;
    private Boolean canSeeLog = false;
    /**
     * Starts true and is set false once the driver picks a tariff from the voucher tariff list.
     * After that, Finish in payment mode 2 no longer reuses the service's own tariff and shows the
     * billing-source dialog instead.
     */
    private Boolean hasTariffByDefault = true;

    /**
     * Last value computed by updateTaximeterUI, after the night surcharge or the units-based cost.
     * It is sent as app_taximeter_cost and is passed to FinishTaxiServiceActivity when no tariff
     * or billing-mode value applies.
     */
    private double mTaximeter = 0.0;
    /**
     * Unit count from the last units-mode update: truncated distance units plus time units plus
     * the unit flag.
     */
    private double mUnits = 0.0;
    /**
     * Sums of the TIME and DISTANCE tracking rows for the current service, recomputed from SQLite
     * on every update. resolveOperand exposes them to formulas as "tiempo" and "distancia".
     */
    private double mTimeWaiting = 0.0;
    private double mDistanceTraveled = 0.0;
    /**
     * Tariff parameters copied once from Controller in onCreate. resolveOperand maps them to the
     * formula operand names, so a tariff change in Controller only takes effect on this screen
     * after the activity is created again.
     */
    private double mTaximeterMoneyFlag = 0.00;
    private double mTaximeterUnitsFlag = 0.00;
    private double mDistanceUnityRange = 0.00;
    private double mTimeUnityRange = 0.00;
    private double mDistanceConversionUnity = 0.00;
    private double mTimeConversionUnity = 0.00;
    /**
     * JSON text whose "taximetro" object is the formula tree that makeOperationJSON evaluates. If
     * it is empty or invalid, the parse fails and the formula result is 0.
     */
    private String mTaximeterFormulaJsonString = "";
    /**
     * Billing mode as it was when the activity opened. Unlike Controller's mode, which the dialogs
     * keep changing, this copy stays fixed and decides which positive button the voucher
     * billing-source dialog offers.
     */
    private String mVoucherBillingModeOriginal;

    /**
     * JSON with "distance" and "time" objects, each holding factor, round and abbreviated.
     * strDisplayTaximeterVariables uses it to format the secondary taximeter line.
     */
    private String mTaximeterVariablesFormulaJsonString = "";

    /**
     * Hours entered in the per-hour dialog; a part that does not parse becomes 0. Both are sent in
     * the finish message, so they stay 0 unless the per-hour path was used.
     */
    private double mHoursRiding = 0.0;
    private double mHoursWaiting = 0.0;

    /**
     * Set true when a panic alert is sent and false when the alarm acknowledgement with id 6
     * arrives.
     */
    private Boolean mPanicSent = false;
    private Boolean currencyHasDecimals = false;

    /**
     * Cleared by the cancel buttons of the voucher dialogs.
     */
    String pendingValueDriver = "";
    String pendingValueCompany = "";
    /**
     * Driver and company amounts as strings, passed between dialogs. requestVoucherInformation
     * parses both with Double.valueOf, so whatever sets them must store a number. The starting
     * value "0" parses to zero.
     */
    String voucherValueDriverText = "0";
    String voucherValueCompanyText = "0";
    /**
     * Raw text from the voucher units dialog, kept in a field so the inner click listener can
     * assign it.
     */
    String unitsInputText = "";
    /**
     * Label shown next to the amount in the voucher information dialog. The billing choosers set
     * it to the cost or units string before requestVoucherInformation opens.
     */
    String billingModeLabel = "";

    /**
     * Message texts in the order of the JSON array. The passenger message picker shows them, and
     * the index of the tapped row selects the text to send.
     */
    ArrayList<String> predefinedMessages = new ArrayList<String>();

    /**
     * Connection for SocketService. The binder is cast to SocketService.LocalBinder, so this
     * connection may only be passed to bindService for SocketService; any other service would
     * cause a ClassCastException here.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            socketServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // The system calls this when the bound service's process goes away. The flag is
            // cleared, so onDestroy does not try to unbind a connection that is gone.
            socketServiceBound = false;
        }
    };

    /**
     * Same pattern as mConnection, for TaximeterService and its LocalTaximeterBinder.
     */
    private ServiceConnection mTaximeterConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            TaximeterService.LocalTaximeterBinder binder = (TaximeterService.LocalTaximeterBinder) service;
            mTaximeterService = binder.getTaximeterService();
            taximeterServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            taximeterServiceBound = false;
        }
    };

    /**
     * Back is consumed and does nothing, so this screen can only be left through the finish or
     * cancel acknowledgements, which start another activity and call finish().
     */
    @Override
    public void onBackPressed() {}

    /**
     * Passing the same flags as both value and mask turns them on: the window shows over the lock
     * screen, dismisses the keyguard, turns the screen on and goes fullscreen.
     */
    @Override
    public void onAttachedToWindow() {

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_service);
        // Keeps the display on for as long as this window is visible, so the taximeter stays
        // readable during the trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Set logo in ActionBar
        try {

            // getSupportActionBar can return null when the theme has no action bar. The catch lets
            // the screen open without the logo in that case instead of failing onCreate.
            getSupportActionBar().setIcon(R.drawable.logo_medium);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_medium);
        }
        catch(Exception e) {}

        // Controller and SQLiteHelper are built on the application context, so they do not hold a
        // reference to this activity.
        Controller = new Controller(getApplicationContext());
        mSQLHelper = new SQLiteHelper(getApplicationContext());
        Controller.setLastServiceAcceptedMissed(new Long(0));

        // Everything from here to the pickup time is read once. The formula evaluation and the
        // display below use these copies, not live Controller values.
        mDistanceMeasureUnit = Controller.getMetricaDistancia();
        mTimeMeasureUnit = Controller.getMetricaTiempo();
        currencyHasDecimals = Controller.hasMonedaConDecimales();

        mServiceLatitude = Controller.getServiceOriginLatitude();
        mServiceLongitude = Controller.getServiceOriginLongitude();

        hasSurchargesActivated = Controller.hasSurchargesActivated();
        hasTaximeterActivated = Controller.hasTaximeterActivated();
        hasRatePassengerActivated = Controller.hasRatePassengerActivated();
        canSeeLog = Controller.canSeeTaximeterVariables();

        mVoucherBillingModeOriginal = Controller.getVoucherBillingModeOriginal();

        mTaximeterMoneyFlag = Controller.getFlagPullMoney();
        mTaximeterUnitsFlag = Controller.getFlagPullUnits();
        mDistanceUnityRange = Controller.getRangoUnidadDistancia();
        mTimeUnityRange = Controller.getRangoUnidadTiempo();
        mDistanceConversionUnity = Controller.getMetrosConversion();
        mTimeConversionUnity = Controller.getSegundosConversion();

        mTaximeterFormulaJsonString = Controller.getTaximeterFormula();
        mTaximeterVariablesFormulaJsonString = Controller.getTaximeterVariablesDisplayFormula();

        mClientPickupTime = Controller.getPassengerPickupTime();

        mViewServiceTariffInformation = findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = findViewById(R.id.linearLayoutAdditionalServiceInformation);
        mViewEndLocation = findViewById(R.id.linearLayoutEndLocation);
        mViewEndLocationComplement = findViewById(R.id.linearLayoutEndLocationComplement);
        mViewPassengerPickupTime = findViewById(R.id.linearLayoutPassengerPickupTime);
        mViewServiceObservations = findViewById(R.id.linearLayoutServiceObservations);
        mViewFareQuote = findViewById(R.id.linearLayoutFareQuote);
        mViewServiceTip = findViewById(R.id.linearLayoutServiceTip);
        mViewServiceType = findViewById(R.id.linearLayoutServiceType);
        mViewClientVehicleExpedient = findViewById(R.id.linearLayoutClientExpedient);
        mViewClientVehiclePlate = findViewById(R.id.linearLayoutClientVehiclePlate);
        mViewApplicantName = findViewById(R.id.linearLayoutApplicantName);

        mTextViewPassengerName = (TextView) findViewById(R.id.textViewPassengerName);
        mTextViewPassengerMobileNumber = (TextView) findViewById(R.id.textViewPassengerMobileNumber);
        mTextViewStartLocation = (TextView) findViewById(R.id.textViewStartLocation);
        mTextViewStartLocationComplement = (TextView) findViewById(R.id.textViewStartLocationComplement);
        mTextViewEndLocation = (TextView) findViewById(R.id.textViewEndLocation);
        mTextViewEndLocationComplement = (TextView) findViewById(R.id.textViewEndLocationComplement);
        mTextViewPassengerPickupTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);
        mTextViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView) findViewById(R.id.textViewServiceObservations);
        mTextViewFareQuote = (TextView) findViewById(R.id.textViewFareQuote);
        mTextViewServiceTip = (TextView) findViewById(R.id.textViewServiceTip);
        mTextViewServiceTariff = (TextView) findViewById(R.id.textViewTariffValue);
        mTextViewServiceTariffName = (TextView) findViewById(R.id.textViewTariffName);
        mTextViewClientVehicleExpedient = (TextView) findViewById(R.id.textViewClientExpedient);
        mTextViewClientVehiclePlate = (TextView) findViewById(R.id.textViewClientVehiclePlate);
        mTextViewApplicantName = (TextView) findViewById(R.id.textViewApplicantName);

        mButtonWaitingClient = (Button) findViewById(R.id.buttonArrived);
        mButtonAboardService = (Button) findViewById(R.id.buttonPassengerPickedUp);
        mButtonFinishService = (Button) findViewById(R.id.buttonFinish);
        mButtonCancelService = (Button) findViewById(R.id.buttonCancel);
        mButtonSeeRoute = (Button) findViewById(R.id.buttonRoute);
        mButtonMessagePassenger = (ImageButton) findViewById(R.id.buttonMessagePassenger);

        // The passenger message button is made visible only for this service source string. For
        // any other source it keeps its visibility from the layout.
        if (TextUtils.equals(Controller.getServiceSource(), "origen-servicio-app-usuario")) {

            mButtonMessagePassenger.setVisibility(View.VISIBLE);
        }
        
        mTextViewTaximeterCounter = (TextView) findViewById(R.id.textViewTaximeterCounter);
        mTextViewTaximeterValues = (TextView) findViewById(R.id.textViewTaximeterMetricValues);
        mTextViewTaximeterTitle = (TextView) findViewById(R.id.textViewTaximeterTitle);

        // These sections start hidden and are shown again below only when the service data fills
        // them.
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewPassengerPickupTime.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        // createFromAsset throws if the font asset is missing, and that would stop onCreate before
        // the listeners are attached.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Digital.otf");
        mTextViewTaximeterCounter.setTypeface(typeface);
        mTextViewTaximeterValues.setTypeface(typeface);
        mTextViewTaximeterTitle.setTypeface(typeface);
        
        // Placeholder shown until the first taximeter update replaces it.
        mTextViewTaximeterValues.setText("0 " + mDistanceMeasureUnit + " - 0 " + mTimeMeasureUnit);

        mTextViewStartLocation.setText(Controller.getServiceOriginAddress());
        mTextViewStartLocationComplement.setText(Controller.getServiceOriginAddressComplement());

        String serviceClientName = Controller.getServiceClientName();
        // Client type "cuenta" shows the full name. Any other type shows only the text before the
        // first space; a name with no space is shown whole.
        if (TextUtils.equals(Controller.getServiceClientType(), "cuenta")) {

            mTextViewPassengerName.setText(serviceClientName);
        }
        else {

            String[] nameExtrange = serviceClientName.split(" ", 2);
            String name = nameExtrange[0];

            mTextViewPassengerName.setText(name);
        }

        mTextViewPassengerMobileNumber.setText(Controller.getServiceClientMobileNumber());
        // The number is stored in the view but hidden, so the driver does not see it on this
        // screen.
        mTextViewPassengerMobileNumber.setVisibility(View.GONE);

        String addressDestiny = Controller.getServiceDestinyAddress();
        String addressDestinyComplement = Controller.getServiceDestinyAddressComplement();
        // Destination and its complement are shown only when they are non-blank after trimming.
        // Otherwise those rows keep their layout visibility.
        if (addressDestiny.trim().length() > 0) {
            
            mViewEndLocation.setVisibility(View.VISIBLE);
            mTextViewEndLocation.setText(addressDestiny);
        }
        if (addressDestinyComplement.trim().length() > 0) {

            mViewEndLocationComplement.setVisibility(View.VISIBLE);
            mTextViewEndLocationComplement.setText(addressDestinyComplement);
        }

        String observation = Controller.getServiceObservation();
        if (!TextUtils.isEmpty(observation)) {

            mViewServiceObservations.setVisibility(View.VISIBLE);
            mTextViewServiceObservation.setVisibility(View.VISIBLE);
            mTextViewServiceObservation.setText(observation);
        }

        // A fare quote of zero or less counts as no quote, and its row stays hidden.
        double fareQuote = Controller.getServiceFareQuote();
        if (fareQuote > 0) {

            mViewFareQuote.setVisibility(View.VISIBLE);
            mTextViewFareQuote.setVisibility(View.VISIBLE);
            mTextViewFareQuote.setText(Double.toString(fareQuote));
        }

        mClientVehicleExpedient = Controller.getScheduledServiceVehicleExpedient();
        mClientVehiclePlate = Controller.getScheduledServiceVehiclePlate();
        mApplicantName = Controller.getScheduledServiceApplicantName();

        // Only dispatch time code 2 shows pickup time, service type and the optional vehicle
        // expedient and plate. Other codes leave those rows hidden.
        switch (Controller.getServiceDispatchTimeCode()) {

            case 2:

                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                mViewServiceType.setVisibility(View.VISIBLE);
                mViewPassengerPickupTime.setVisibility(View.VISIBLE);

                mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(), Controller.getServiceAssignmentModeCode()));
                mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(Controller.getServicePickUpTime(), 1).toUpperCase());

                if (!TextUtils.isEmpty(mClientVehicleExpedient)) {

                    mTextViewClientVehicleExpedient.setText(mClientVehicleExpedient);
                    mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(mClientVehiclePlate)) {

                    mTextViewClientVehiclePlate.setText(mClientVehiclePlate);
                    mViewClientVehiclePlate.setVisibility(View.VISIBLE);
                }

                break;
        }

        // This switch runs after the dispatch switch, so it can overwrite the service type text.
        // Payment modes 2 and 3 always replace it. Mode 1 replaces it only when the assignment
        // mode is not 1. When the assignment mode is 1, modes 2 and 3 use the fixed label codes 7
        // and 9 instead of their own code.
        switch (Controller.getServicePaymentModeCode()) {

            case 1:

                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);

                if (Controller.getServiceAssignmentModeCode() != 1) {

                    mViewServiceType.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), Controller.getServicePaymentModeCode()));
                }

                break;

            case 2:

                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                mViewServiceType.setVisibility(View.VISIBLE);

                if (Controller.getServiceAssignmentModeCode() == 1) {

                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 7));

                } else {

                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), Controller.getServicePaymentModeCode()));
                }

                break;

            case 3:

                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                mViewServiceType.setVisibility(View.VISIBLE);

                if (Controller.getServiceAssignmentModeCode() == 1) {

                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), 9));
                } else {

                    mTextViewServiceType.setText(Utils.servicePaymentMode2String(getApplicationContext(), Controller.getServicePaymentModeCode()));
                }

                break;
        }

        if (!TextUtils.isEmpty(mApplicantName)) {

            // Appends to the layout's label text instead of replacing it. Example: a label
            // "Applicant" becomes "Applicant: " followed by the name.
            mTextViewApplicantName.setText(mTextViewApplicantName.getText().toString() + ": " + mApplicantName);
            mViewApplicantName.setVisibility(View.VISIBLE);
        }

        if (Controller.getTip() > 0) {

            mViewServiceTip.setVisibility(View.VISIBLE);
            mTextViewServiceTip.setVisibility(View.VISIBLE);
            // The tip is formatted by Utils.double2Currency after a literal dollar sign and
            // appended to the existing label. Tips of zero or less hide the row.
            mTextViewServiceTip.setText(mTextViewServiceTip.getText().toString() + ": $" + Utils.double2Currency(Controller.getTip()));
        }

        // A tariff id above zero means the service came with a tariff. The Finish listener also
        // uses that test to choose its billing path.
        if (Controller.getTariffId() > 0) {

            mViewServiceTariffInformation.setVisibility(View.VISIBLE);
            mTextViewServiceTariff.setText(Utils.double2Currency(Controller.getTariff()));

            mTextViewServiceTariffName.setText(Controller.getTariffName());
        }

        mButtonWaitingClient.setOnClickListener(new WaitingClientClickListener());
        mButtonAboardService.setOnClickListener(new AboardServiceClickListener());
        mButtonFinishService.setOnClickListener(new FinishServiceClickListener());
        mButtonCancelService.setOnClickListener(new CancelServiceClickListener());
        mButtonSeeRoute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Does nothing while SocketService is unbound, because the driver's position comes
                // from that service.
                if (mSocketService != null) {

                    try {

                        String driverLatitude = String.valueOf(mSocketService.getLatitude());
                        String driverLongitude = String.valueOf(mSocketService.getLongitude());

                        // The map link puts the service origin in saddr and the driver's current
                        // position from SocketService in daddr, and opens it with an ACTION_VIEW
                        // intent.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" +
                                        mServiceLatitude + "," + mServiceLongitude +
                                        "&daddr=" +
                                        driverLatitude + "," + driverLongitude));
                        startActivity(intent);
                    }
                    catch (NumberFormatException nfe) {

                        nfe.printStackTrace();
                    }
                    catch(Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        });

        mButtonMessagePassenger.setOnClickListener(new MessagePassengerClickListener());

        mImageButtonPanic = (ImageButton) findViewById(R.id.btn_panic);
        mImageViewPanic = (ImageView) findViewById(R.id.image_view_panic_sent);
        // Panic button. The phone vibrates on every tap, but the alert is sent only while the
        // socket is alive. Otherwise the driver gets a toast saying whether the service is unbound
        // or the connection is down.
        mImageButtonPanic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);

                if (mSocketService != null) {

                    if (mSocketService.isSocketConnectionAlive()) {

                        try {

                            JSONObject socketJsonObjectData = new JSONObject();
                            socketJsonObjectData.put("code", 1);
                            socketJsonObjectData.put("action", "mobileNotifyVehicleAlert");

                            JSONObject socketDataObject = new JSONObject();
                            // alert_id 6 is the same id that the alarm acknowledgement handler
                            // below matches, which switches the sent icon to the received icon.
                            socketDataObject.put("alert_id", 6);
                            socketDataObject.put("user_id", Controller.getUserId());
                            socketDataObject.put("company_id", Controller.getCompanyId());
                            socketDataObject.put("vehicle_id", Controller.getVehicleId());
                            socketDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                            socketDataObject.put("vehicle_status_code", Controller.getVehicleStateCode());
                            socketDataObject.put("longitude", mSocketService.getLongitude());
                            socketDataObject.put("latitude", mSocketService.getLatitude());

                            socketJsonObjectData.put("data", socketDataObject);

                            mSocketService.sendMessage(socketJsonObjectData.toString());

                            mPanicSent = true;

                            // Shows the sent icon at once. It does not wait for any reply from the
                            // server.
                            mImageViewPanic.setVisibility(View.VISIBLE);
                            mImageViewPanic.setBackgroundResource(R.drawable.ic_sent);
                        }
                        catch (JSONException e) {

                            e.printStackTrace();
                        }
                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                    else {

                        Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                    }
                }
                else {

                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                }
            }
        });

        // An entry that is not an object or has no "message" key is logged and skipped, so the
        // list can be shorter than the array.
        mPredefinedMessagesJsonArray = Controller.getJsonArrayPredefinedMessages();

        if (mPredefinedMessagesJsonArray != null) {

            for (int i = 0; i < mPredefinedMessagesJsonArray.length(); i++) {

                try {

                    JSONObject message = mPredefinedMessagesJsonArray.getJSONObject(i);
                    String messageValue = message.getString("message");
                    predefinedMessages.add(messageValue);
                }
                catch (JSONException e) {

                    e.printStackTrace();
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

        // One receiver handles all acknowledgement broadcasts. Each branch checks the state code
        // carried in the extras, so a broadcast with an unexpected code changes nothing.
        mMyReceiver = new MyBroadcastReceiver(){

            @Override
            public void onReceive(Context paramContext, Intent paramIntent) {

                String intentAction = paramIntent.getAction();

                if (intentAction.equals(AppSettings.BROADCAST_ALARM_ACKNOWLEDGE)) {

                    // Only alarm id 6, the panic alert, is handled. Acknowledgements for the other
                    // alert ids sent from showAlertList are ignored here.
                    int alarmId = paramIntent.getExtras().getInt(AppSettings.KEY_ALARM_ID);

                    switch (alarmId) {

                        case 6:

                            Vibrator vibratorAlert = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibratorAlert.vibrate(100);

                            mPanicSent = false;
                            mImageViewPanic.setVisibility(View.VISIBLE);
                            mImageViewPanic.setBackgroundResource(R.drawable.ic_received);

                            // The OK button hides the panic icon again, so the icon stays visible
                            // until the driver confirms the acknowledgement.
                            final AlertDialog alertDialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(TaxiServiceActivity.this, R.style.AlertDialogCustom)).create();

                            alertDialog.setTitle(getString(R.string.txt_taxi_dashboard_panic_alert_dialog_fragment_title));
                            alertDialog.setMessage(getString(R.string.txt_taxi_dashboard_panic_alert_dialog_fragment_message));

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_taxi_dashboard_panic_alert_dialog_fragment_button_ok),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            alertDialog.dismiss();

                                            mImageViewPanic.setVisibility(View.INVISIBLE);
                                        }
                                    });
                            alertDialog.show();
                            break;
                    }
                }
                else if (intentAction.equals(AppSettings.BROADCAST_NEW_TAXIMETER)) {

                    String taximeterLog = paramIntent.getExtras().getString(AppSettings.KEY_TAXIMETER_LOG);
                    // The log text is passed along, but the meter is recomputed from the SQLite
                    // tracking rows, not from this extra.
                    updateTaximeterUI(taximeterLog);
                }
                else if (intentAction.equals(AppSettings.BROADCAST_TAXI_SERVICE_DRIVER_ARRIVED_ACK)) {

                    try {

                        // Bundle.getInt returns 0 when the key is missing, so a broadcast without
                        // a state never matches code 2. A null extras bundle throws and is caught
                        // below.
                        Integer newVehicleStatusCode = paramIntent.getExtras().getInt(AppSettings.KEY_SERVICE_STATE);

                        if (newVehicleStatusCode == 2 &&
                                Controller != null && newVehicleStatusCode != null) {

                            // Stored in Controller so that updateUI, after the activity is created
                            // again, shows the boarding button instead of the arrival button.
                            Controller.setServiceDriverArrived(true);
                            mButtonWaitingClient.setEnabled(false);
                            mButtonWaitingClient.setVisibility(View.GONE);
                            mButtonAboardService.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                else if (intentAction.equals(AppSettings.BROADCAST_TAXI_SERVICE_ABOARD_ACK)) {

                    try {

                        Integer newVehicleStatusCode = paramIntent.getExtras().getInt(AppSettings.KEY_SERVICE_STATE);

                        if (newVehicleStatusCode == 7) {

                            if (mSQLHelper != null) {

                                // Clears all stored tracking rows at boarding, so the meter counts
                                // only from pickup onward.
                                mSQLHelper.deleteAllTaximeter();
                            }

                            // The GPS cache is reset only when both services are bound and the
                            // socket is alive.
                            if (mTaximeterService != null && mSocketService != null && mSocketService.isSocketConnectionAlive()) {

                                Log.e("Reset GPS", "Reset GPS");
                                mTaximeterService.deleteGpsProviderCacheData();
                            }

                            if (Controller != null && newVehicleStatusCode != null) {

                                // State code 7 is written to Controller together with the
                                // picked-up flag. updateUI's case 7 relies on them to keep only
                                // the Finish button visible.
                                Controller.setServiceStateCode(String.valueOf(newVehicleStatusCode));
                                Controller.setServicePassengerPickedUp(true);

                                mButtonAboardService.setEnabled(false);
                                mButtonFinishService.setVisibility(View.VISIBLE);
                                mButtonAboardService.setVisibility(View.GONE);
                            }

                            if (mTaximeterService != null) {

                                Log.e("Pause GPS", "Pause GPS Counter");
                                // Calls pause(false), while the finished and cancelled paths call
                                // pause(true).
                                mTaximeterService.pause(false);
                            }

                            // Refreshes the display straight away. With the rows just cleared, the
                            // sums are zero and the meter shows the formula's result for zero
                            // distance and time.
                            updateTaximeterUI("");
                        }
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                else if (intentAction.equals(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK)) {

                    try {

                        Integer newVehicleStatusCode = paramIntent.getExtras().getInt(AppSettings.KEY_SERVICE_STATE);

                        // Runs only for state code 3. The meter is paused and its rows are cleared
                        // before the state is stored and the driver leaves this screen.
                        if (newVehicleStatusCode == 3) {

                            if (mTaximeterService != null) {

                                Log.e("Pause GPS", "Pause GPS Counter");
                                mTaximeterService.pause(true);
                            }

                            if (mSQLHelper != null) {

                                mSQLHelper.deleteAllTaximeter();
                            }

                            if (Controller != null && newVehicleStatusCode != null) {

                                Controller.setServiceStateCode(String.valueOf(newVehicleStatusCode));

                                Intent intent;
                                // Payment mode 2 closes the service here:
                                // Controller.finishService, vehicle state 1 and the vehicle status
                                // message. The driver then goes to the rating screen when
                                // canRatePassenger allows it, or to the dashboard. Every other
                                // payment mode goes to PaymentConfirmationActivity without these
                                // three steps.
                                if (Controller.getServicePaymentModeCode() == 2) {

                                    if (Controller.canRatePassenger()) {

                                        intent = new Intent(TaxiServiceActivity.this, RatePassengerActivity.class);
                                        intent.setAction(Intent.CATEGORY_HOME);
                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                                        intent.putExtra(AppSettings.KEY_SERVICE_ID, Controller.getServiceId());
                                        intent.putExtra(AppSettings.KEY_SERVICE_CLIENT_ID, Controller.getServiceClientId());
                                        intent.putExtra(AppSettings.KEY_SERVICE_CLIENT_TYPE, Controller.getServiceClientType());
                                    } else {

                                        intent = new Intent(TaxiServiceActivity.this, DashboardActivity.class);
                                    }

                                    Controller.finishService();
                                    Controller.setVehicleStateCode(1);
                                    sendVehicleState();
                                }
                                else {

                                    // Clears the confirm-payment flag before opening
                                    // PaymentConfirmationActivity.
                                    Controller.setHasToConfirmPayment(false);
                                    intent = new Intent(TaxiServiceActivity.this, PaymentConfirmationActivity.class);
                                }

                                // All branches share these intent settings. The rating intent had
                                // the same flags set already, and they are set again here.
                                intent.setAction(Intent.CATEGORY_HOME);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                                startActivity(intent);
                                // Finishing after startActivity removes this screen, so back from
                                // the next screen cannot return to a finished service.
                                finish();
                            }
                        }
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                else if (intentAction.equals(AppSettings.BROADCAST_TAXI_SERVICE_CANCELED_ACK)) {

                    try {

                        Integer newVehicleStatusCode = paramIntent.getExtras().getInt(AppSettings.KEY_SERVICE_STATE);

                        // State code 4. Same cleanup as the finished path, but it always goes to
                        // the dashboard and always closes the service and reports vehicle state 1.
                        if (newVehicleStatusCode == 4) {

                            if (mTaximeterService != null) {

                                Log.e("Pause GPS", "Pause GPS Counter");
                                mTaximeterService.pause(true);
                            }

                            if (mSQLHelper != null) {

                                mSQLHelper.deleteAllTaximeter();
                            }

                            if (Controller != null && newVehicleStatusCode != null) {

                                Controller.setServiceStateCode(String.valueOf(newVehicleStatusCode));

                                Controller.finishService();
                                Controller.setVehicleStateCode(1);
                                sendVehicleState();

                                Intent intent = new Intent(TaxiServiceActivity.this, DashboardActivity.class);

                                intent.setAction(Intent.CATEGORY_HOME);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                                startActivity(intent);
                                finish();
                            }
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();

        // The taximeter broadcast is registered only when the taximeter feature is on. Otherwise
        // the counter views keep their layout visibility and never update.
        if (hasTaximeterActivated) {

            mTextViewTaximeterCounter.setVisibility(View.VISIBLE);
            mTextViewTaximeterTitle.setVisibility(View.VISIBLE);
            mTextViewTaximeterValues.setVisibility(View.VISIBLE);

            // TaximeterService is started only when it is not already listed as running.
            // startService creates it, and the binding made in onStart can then connect.
            if (!isTaximeterServiceRunning()) {

                startService(new Intent(this, TaximeterService.class));
                Toast.makeText(getApplicationContext(), "Starting Taximeter", Toast.LENGTH_LONG).show();
            }

            filter.addAction(AppSettings.BROADCAST_NEW_TAXIMETER);
        }

        filter.addAction(AppSettings.BROADCAST_ALARM_ACKNOWLEDGE);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_DRIVER_ARRIVED_ACK);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_ABOARD_ACK);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_CANCELED_ACK);

        // Only senders holding AppSettings.BROADCAST_PERMISSION can reach this receiver. onDestroy
        // unregisters it, so every onCreate registration has a matching unregister.
        registerReceiver(mMyReceiver, filter, AppSettings.BROADCAST_PERMISSION, null);

        // Sets the button row from the service state stored in Controller, which matters when the
        // activity is created again in the middle of a service.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.taxi_service, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // Each connection is unbound only if it actually connected, because unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        if (socketServiceBound) {

            unbindService(mConnection);
            socketServiceBound = false;
        }

        if (taximeterServiceBound) {

            unbindService(mTaximeterConnection);
            taximeterServiceBound = false;
        }

        unregisterReceiver(mMyReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Chat opens ChatActivity. Alert opens the alert list. Any other item goes to the
        // superclass.
        boolean retVal = true;

        switch (item.getItemId()) {

            case R.id.action_chat:

                Intent chatActivityIntent = new Intent(this, ChatActivity.class);
                startActivity(chatActivityIntent);
                break;

            case R.id.action_alert:

                showAlertList();
                break;

            default:

                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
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

    @Override
    protected void onStart() {

        super.onStart();

        // bindService with flags 0 does not create the service. Each connection arrives only while
        // its service is already running, which is why the action handlers rebind when
        // mSocketService is still null.
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, mConnection, 0);

        intent = new Intent(this, TaximeterService.class);
        bindService(intent, mTaximeterConnection, 0);
    }

    private boolean isTaximeterServiceRunning() {

        // Scans the running services for TaximeterService's class name. onCreate uses the result
        // to avoid starting it a second time.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (TaximeterService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void requestCost() {

        // Cash cost dialog. Whatever is entered becomes both the tariff and the trip cost, and the
        // service is finished directly, without FinishTaxiServiceActivity.
        View view = View.inflate(this, R.layout.dialog_taxi_service_cash_taximeter_cost, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        view.findViewById(R.id.btn_enter_cost).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText costEditText = (EditText) view.findViewById(R.id.cost);

                Controller.setVoucherBillingMode("money");

                String costStr = costEditText.getText().toString();

                // Blank input, or input shorter than two characters after trimming, is billed as
                // 0. Example: "5" becomes 0, while "50" stays 50.
                if (TextUtils.isEmpty(costStr.trim()) || costStr.trim().length() < 2) {

                    costStr = "0";
                }

                double cost = Double.valueOf(costStr);

                double units = 0;
                try {

                    units = Math.round(units / Controller.getMetrosConversion());
                } catch (Exception e) {

                    e.printStackTrace();
                }


                Controller.setTariff(cost);
                Controller.setTripCost(cost);

                // The billing mode is cleared before finishing, so the finish message carries an
                // empty voucher_billing_mode for this cash path.
                Controller.setVoucherBillingMode("");
                finishTaxiServiceAndBilling();

                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    private void requestTaximeterCost() {

        // Voucher cost dialog for money mode. Valid input updates the stored service JSON and the
        // tariff, then goes through surchargeService instead of finishing directly.
        View view = View.inflate(this, R.layout.dialog_taxi_service_voucher_taximeter_cost, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        view.findViewById(R.id.btn_enter_cost).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isError = false;

                EditText costEditText = (EditText) view.findViewById(R.id.cost);

                Controller.setVoucherBillingMode("money");

                voucherValueDriverText = costEditText.getText().toString();

                // Input must have at least two characters after trimming. A value above
                // Controller's voucher maximum is also rejected. Each failure sets an error on the
                // field and keeps the dialog open.
                if (TextUtils.isEmpty(voucherValueDriverText.trim()) || voucherValueDriverText.trim().length() < 2) {

                    costEditText.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_value));
                    costEditText.requestFocus();
                    isError = true;
                }

                // Text that does not parse only skips the maximum check here. The Double.valueOf
                // call in the success branch is outside any try.
                try {

                    if (Double.valueOf(voucherValueDriverText) > Controller.getServiceVoucherMaximumValue()) {

                        costEditText.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_value_maximum));
                        costEditText.requestFocus();
                        isError = true;

                    }
                } catch (Exception e) {


                }

                if (isError) {

                } else {

                    double cost = Double.valueOf(voucherValueDriverText);

                    try {

                        // The cached service JSON gets voucherValue set to the cost and
                        // voucherUnits set to 0.0, and is then saved to Controller and to the
                        // SQLite row for the local service id, so both copies match.
                        Long lastServiceId = Controller.getServiceLocalID();
                        JSONObject serviceJsonObject = Controller.getJsonObjectTaxiServiceResponse();

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValue");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValue", cost);

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherUnits", 0.0);

                        String serviceJsonObjectString = serviceJsonObject.toString();

                        Controller.setJsonStringTaxiServiceResponse(serviceJsonObjectString);

                        mSQLHelper.updateService(lastServiceId, serviceJsonObjectString);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    Controller.setTariff(cost);

                    // Opens FinishTaxiServiceActivity. The finish message is sent only when that
                    // activity returns RESULT_OK.
                    surchargeService();

                    alertDialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pendingValueDriver = "";
                pendingValueCompany = "";

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    private void requestTaximeterUnits() {

        // Voucher units dialog. Units are turned into money before FinishTaxiServiceActivity is
        // opened.
        View view = View.inflate(this, R.layout.dialog_taxi_service_voucher_taximeter_units, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        view.findViewById(R.id.btn_enter_units).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isError = false;

                EditText unitsEditText = (EditText) view.findViewById(R.id.units);

                Controller.setVoucherBillingMode("taximeterUnits");

                unitsInputText = unitsEditText.getText().toString();

                // Same two-character minimum as the cost dialog, checked against the voucher
                // maximum units.
                if (TextUtils.isEmpty(unitsInputText.trim()) || unitsInputText.trim().length() < 2) {

                    unitsEditText.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_units));
                    unitsEditText.requestFocus();
                    isError = true;
                }

                try {

                    if (Double.valueOf(unitsInputText) > Controller.getServiceVoucherMaximumUnits()) {

                        unitsEditText.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_units_maximum));
                        unitsEditText.requestFocus();
                        isError = true;

                    }
                } catch (Exception e) {


                }

                if (isError) {

                } else {

                    double units = Double.valueOf(unitsInputText);
                    double meters = units * Controller.getMetrosConversion();

                    // Utils.units2CostBucaramanga gets the units, the unit flag, the minimum fare
                    // and the conversion value. The same result becomes both the driver and the
                    // company voucher amount.
                    double cost = Utils.units2CostBucaramanga(units, Controller.getFlagPullUnits(), Controller.getTarifaMinima(), Controller.getMetrosConversion());

                    voucherValueDriverText = String.valueOf(cost);
                    voucherValueCompanyText = String.valueOf(cost);

                    Controller.setVoucherBillingMode("taximeterUnits");
                    // Clears the tariff name and id, so surchargeService and the finish message
                    // treat this as units billing and not as a tariff.
                    Controller.setTariffName("");
                    Controller.setTariffId(0);
                    Controller.setVoucherValueDriver(Double.valueOf(voucherValueDriverText));
                    Controller.setVoucherValueCompany(Double.valueOf(voucherValueCompanyText));

                    try{

                        // The entered units are written to voucherUnits in the cached service
                        // JSON, and the computed cost to voucherValue.
                        Long lastServiceId = Controller.getServiceLocalID();
                        JSONObject serviceJsonObject = Controller.getJsonObjectTaxiServiceResponse();

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValue");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValue", cost);

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherUnits", units);

                        String serviceJsonObjectString = serviceJsonObject.toString();

                        Controller.setJsonStringTaxiServiceResponse(serviceJsonObjectString);

                        mSQLHelper.updateService(lastServiceId, serviceJsonObjectString);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    Controller.setTariff(cost);
                    surchargeService();

                    alertDialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pendingValueDriver = "";
                pendingValueCompany = "";

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    private void requestUnits() {

        // Cash units dialog. It uses the same units-to-cost conversion as the voucher path but
        // finishes at once, and it has no maximum check.
        View view = View.inflate(this, R.layout.dialog_taxi_service_cash_taximeter_units, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        view.findViewById(R.id.btn_enter_units).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isError = false;
                EditText unitsEditText = (EditText) view.findViewById(R.id.units);
                Controller.setVoucherBillingMode("taximeterUnits");
                String unitsStr = unitsEditText.getText().toString();

                // Fewer than two characters after trimming keeps the dialog open with an error.
                // Example: "8" is refused, "08" is accepted.
                if (TextUtils.isEmpty(unitsStr.trim()) || unitsStr.trim().length() < 2) {
                    unitsEditText.setError(getString(R.string.taxi_service_cash_error_cost_taximeter_units));
                    unitsEditText.requestFocus();
                    isError = true;
                }

                try {

                    double units = Double.valueOf(unitsStr);
                    double maxUnits = Controller.getServiceVoucherMaximumUnits();

                } catch (Exception e) {

                    e.printStackTrace();
                }

                if (isError) {

                } else {

                    double units = Double.valueOf(unitsStr);
                    double meters = units * Controller.getMetrosConversion();
                    Log.e("Trip Units: ", String.valueOf(units));

                    // The result becomes both the tariff and the trip cost. The billing mode,
                    // tariff name and tariff id are then cleared before
                    // finishTaxiServiceAndBilling builds the message from them.
                    double cost = Utils.units2CostBucaramanga(units, Controller.getFlagPullUnits(), Controller.getTarifaMinima(), Controller.getMetrosConversion());
                    Log.e("Trip Cost: ", String.valueOf(cost));

                    Controller.setTariff(cost);
                    Controller.setTripCost(cost);

                    Controller.setVoucherBillingMode("");

                    Controller.setTariffName("");
                    Controller.setTariffId(0);

                    finishTaxiServiceAndBilling();

                    alertDialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    private void requestVoucherInformation() {

        // Final voucher dialog shared by the tariff, per-hour and default-tariff paths. It checks
        // the voucher password and the recipient, then records the amounts and finishes the
        // service.
        View view = View.inflate(this, R.layout.dialog_taxi_service_voucher_information, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        TextView voucherMeasureTextView = (TextView) view.findViewById(R.id.voucher_value_measure);
        TextView voucherValueTextView = (TextView) view.findViewById(R.id.voucher_value);
        voucherMeasureTextView.setText(billingModeLabel);
        // Double.valueOf throws on a non-numeric driver text, and that would stop the dialog
        // before it is shown.
        voucherValueTextView.setText(Utils.double2Currency(Double.valueOf(voucherValueDriverText)));

        final EditText recipientEditText = (EditText) view.findViewById(R.id.voucher_recipient);
        // The recipient is pre-filled with the scheduled service's applicant name. The value
        // confirmed by the driver replaces that name in Controller on success.
        recipientEditText.setText(Controller.getScheduledServiceApplicantName());

        view.findViewById(R.id.btn_enter_voucher).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isError = false;

                EditText voucherEditText = (EditText) view.findViewById(R.id.voucher);
                EditText voucherCompanyCodeEditText = (EditText) view.findViewById(R.id.voucher_company);
                EditText voucherPasswordEditText = (EditText) view.findViewById(R.id.voucher_password);

                String voucherStr = voucherEditText.getText().toString();
                String voucherCompanyStr = voucherCompanyCodeEditText.getText().toString();
                String voucherPasswordStr = voucherPasswordEditText.getText().toString();
                String voucherRecipientStr = recipientEditText.getText().toString();

                // The checks run in order and each failing one calls requestFocus, so focus ends
                // on the last failing field while every failing field shows its error.
                if (TextUtils.isEmpty(voucherPasswordStr.trim()) || voucherPasswordStr.trim().length() < 2) {

                    voucherPasswordEditText.setError(getString(R.string.taxi_service_error_voucher_password));
                    voucherPasswordEditText.requestFocus();
                    isError = true;
                }

                // The comparison ignores case: both sides are upper-cased before TextUtils.equals.
                if (!TextUtils.equals(voucherPasswordStr.toUpperCase(), Controller.getVoucherPassword().toUpperCase())) {

                    voucherPasswordEditText.setError(getString(R.string.taxi_service_error_wrong_voucher_password));
                    voucherPasswordEditText.requestFocus();
                    isError = true;
                }

                // The recipient needs at least three characters after trimming.
                if (TextUtils.isEmpty(voucherRecipientStr.trim()) || voucherRecipientStr.trim().length() < 3) {

                    recipientEditText.setError(getString(R.string.taxi_service_error_voucher_recipient));
                    recipientEditText.requestFocus();
                    isError = true;
                }

                if (isError) {

                } else {

                    Controller.setVoucherValueDriver(Double.valueOf(voucherValueDriverText));
                    Controller.setVoucherValueCompany(Double.valueOf(voucherValueCompanyText));

                    double cost = Controller.getVoucherValueDriver();

                    double voucherUnits = Controller.getVoucherValueDriver();

                    // cost and voucherUnits both start from the driver value. Units mode replaces
                    // cost with the conversion value times that number. Money and perHour modes
                    // replace voucherUnits with that number divided by the conversion value and
                    // rounded. Example: value 12000 with conversion 100 in money mode keeps cost
                    // 12000 and gives voucherUnits 120.
                    if (TextUtils.equals(Controller.getVoucherBillingMode(), "taximeterUnits")) {

                        cost = Controller.getMetrosConversion() * voucherUnits;
                    } else if (TextUtils.equals(Controller.getVoucherBillingMode(), "money")) {

                        try {
                            voucherUnits = Math.round(voucherUnits / Controller.getMetrosConversion());
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    } else if (TextUtils.equals(Controller.getVoucherBillingMode(), "perHour")) {

                        try {
                            voucherUnits = Math.round(voucherUnits / Controller.getMetrosConversion());
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    try {

                        // The derived cost and units are written into the cached service JSON and
                        // into its SQLite row before the tariff is set.
                        Long lastServiceId = Controller.getServiceLocalID();
                        JSONObject serviceJsonObject = Controller.getJsonObjectTaxiServiceResponse();

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValue");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValue", cost);

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherUnits", voucherUnits);

                        String serviceJsonObjectString = serviceJsonObject.toString();

                        Controller.setJsonStringTaxiServiceResponse(serviceJsonObjectString);

                        mSQLHelper.updateService(lastServiceId, serviceJsonObjectString);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    Controller.setTariff(cost);
                    Controller.setTripCost(cost);
                    // Flags the service on Controller through surchargeService(true). The Finish
                    // listener skips all billing dialogs when Controller.serviceIsSurcharged() is
                    // true.
                    Controller.surchargeService(true);
                    Controller.setScheduledServiceApplicantName(voucherRecipientStr);
                    // Sends the finish message right away, unlike the cost and units voucher
                    // dialogs, which first go through FinishTaxiServiceActivity.
                    finishTaxiServiceAndBilling();

                    alertDialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pendingValueDriver = "";
                pendingValueCompany = "";
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Per-hour voucher dialog. The driver enters riding and waiting hours, and both the driver and
     * company amounts are derived from them.
     */
    public void requestVoucherServicePerHourInformation() {
        LayoutInflater inflater = getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        final View dialogView = inflater.inflate(R.layout.dialog_taxi_service_voucher_per_hour_information, null);

        builder.setView(dialogView)

                .setPositiveButton(R.string.button_taxi_service_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        EditText editTextHoursRiding = (EditText) dialogView.findViewById(R.id.edit_dialog_taxi_service_per_hour_total_hours);
                        EditText editTextHoursWaiting = (EditText) dialogView.findViewById(R.id.edit_dialog_taxi_service_per_hour_hours_waiting);

                        String hoursRiding = editTextHoursRiding.getText().toString();
                        String hoursWaiting = editTextHoursWaiting.getText().toString();

                        // A part that does not parse, including an empty field, counts as 0 hours
                        // instead of showing an error.
                        try {

                            mHoursRiding = Double.valueOf(hoursRiding);
                        } catch (Exception e) {

                            mHoursRiding = 0;
                        }

                        try {

                            mHoursWaiting = Double.valueOf(hoursWaiting);
                        } catch (Exception e) {

                            mHoursWaiting = 0;
                        }

                        // Either value above 12 hours rejects the entry with a toast.
                        if (mHoursRiding > 12 || mHoursWaiting > 12) {

                            Toast.makeText(getApplicationContext(), R.string.text_dialog_taxi_service_per_hour_total_hours_error, Toast.LENGTH_LONG).show();
                        } else {

                            // Riding hours must be above zero. Waiting hours may stay at zero.
                            if (mHoursRiding > 0) {

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        Controller.setVoucherBillingMode("perHour");

                                        double ridingHourCostDriver = Controller.getRidingHourCostDriver();
                                        double waitingHourCostDriver = Controller.getWaitingHourCostDriver();

                                        // Hours times Controller's hourly costs. Example: riding
                                        // cost 10000 for 2 hours plus waiting cost 4000 for 0.5
                                        // hours gives 22000. The company amount uses the company
                                        // rates the same way.
                                        voucherValueDriverText = String.valueOf((ridingHourCostDriver * mHoursRiding) + (waitingHourCostDriver * mHoursWaiting));

                                        double ridingHourCostCompany = Controller.getRidingHourCostCompany();
                                        double waitingHourCostCompany = Controller.getWaitingHourCostCompany();

                                        voucherValueCompanyText = String.valueOf((ridingHourCostCompany * mHoursRiding) + (waitingHourCostCompany * mHoursWaiting));

                                        requestVoucherInformation();
                                    }
                                });
                            } else {

                                Toast.makeText(getApplicationContext(), R.string.text_dialog_taxi_service_per_hour_enter_the_total_hours, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })

                .setNegativeButton(R.string.button_dialog_sign_in_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    /**
     * Reads an amount and hands it to an external payment app through an explicit component, with
     * the amount in the "monto" extra. No billing or service state changes here.
     */
    public void mPay() {
        View view = View.inflate(this, R.layout.dialog_taxi_service_cash_taximeter_cost, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        view.findViewById(R.id.btn_enter_cost).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText costEditText = (EditText) view.findViewById(R.id.cost);

                String costStr = costEditText.getText().toString();

                // The same blank or short-input rule as the cash cost dialog applies: such input
                // is sent as 0.
                if (TextUtils.isEmpty(costStr.trim()) || costStr.trim().length() < 2) {

                    costStr = "0";
                }

                double cost = Double.valueOf(costStr);

                double units = 0;
                try {

                    units = Math.round(units / Controller.getMetrosConversion());
                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    // The catch swallows the error when the target app is not installed. The
                    // dialog is dismissed either way.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.esb.taximpos", "com.esb.taximpos.MainActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("monto", cost);
                    startActivity(intent);

                } catch (Exception e) {

                }

                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    public void showVoucherBilling() {

        // Only "money" and "taximeterUnits" open a dialog. Any other stored mode makes the call do
        // nothing.
        String voucherBillingMode = Controller.getVoucherBillingMode();

        if (TextUtils.equals(voucherBillingMode, "money")) {

            billingModeLabel = getString(R.string.txt_finish_taxi_service_costo);
            requestTaximeterCost();

        } else if (TextUtils.equals(voucherBillingMode, "taximeterUnits")) {

            billingModeLabel = getString(R.string.txt_finish_taxi_service_unidades);
            requestTaximeterUnits();
        }
    }

    public void showCashBilling() {

        // Cash counterpart of showVoucherBilling. It sets the same label and opens the cash
        // dialogs, which finish without FinishTaxiServiceActivity.
        String voucherBillingMode = Controller.getVoucherBillingMode();

        if (TextUtils.equals(voucherBillingMode, "money")) {

            billingModeLabel = getString(R.string.txt_finish_taxi_service_costo);

            requestCost();

        } else if (TextUtils.equals(voucherBillingMode, "taximeterUnits")) {

            billingModeLabel = getString(R.string.txt_finish_taxi_service_unidades);
            requestUnits();
        }
    }

    /**
     * Lists Controller's tariffs by description. The picked tariff's driver and company amounts
     * feed requestVoucherInformation.
     */
    public void showVoucherTariffList() {

        try {

            Map<Integer, Double> tariffArray = new HashMap<>();
            Map<Integer, Double> tariffDriverArray = new HashMap<>();
            Map<Integer, Double> tariffCompanyArray = new HashMap<>();
            Map<String, Integer> tariffNamesArray = new HashMap<String, Integer>();

            JSONArray mJSONArray = Controller.getTariffArray();
            String[] tariffNames = null;

            if (mJSONArray != null) {

                int len = mJSONArray.length();
                tariffNames = new String[len];

                for (int i = 0; i < len; i++) {

                    // Every entry must have description, tariff, tariffDriver, tariffCompany and
                    // id. Any missing key throws, and the catch at the end stops the dialog from
                    // opening at all.
                    JSONObject tempJsonObject = mJSONArray.getJSONObject(i);

                    String name = tempJsonObject.getString("description");
                    double tariff = tempJsonObject.getDouble("tariff");
                    double tariffDriver = tempJsonObject.getDouble("tariffDriver");
                    double tariffCompany = tempJsonObject.getDouble("tariffCompany");
                    int tariffId = tempJsonObject.getInt("id");


                    tariffNames[i] = name;
                    tariffArray.put(tariffId, tariff);
                    tariffDriverArray.put(tariffId, tariffDriver);
                    tariffCompanyArray.put(tariffId, tariffCompany);
                    // The name-to-id map is keyed by description. When two tariffs share a
                    // description, the later id wins, so either row bills the later tariff.
                    tariffNamesArray.put(name, tariffId);
                }
            }

            // final copies so the click listener can read the maps and the name array.
            final Map<Integer, Double> tariffArrayCopy = tariffArray;
            final Map<Integer, Double> tariffDriverArrayCopy = tariffDriverArray;
            final Map<Integer, Double> tariffCompanyArrayCopy = tariffCompanyArray;
            final Map<String, Integer> tariffNamesArrayCopy = tariffNamesArray;
            final String[] tariffNamesCopy = tariffNames;

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom));

            builder.setTitle(R.string.taxi_service_dialog_tariffs_title).setItems(tariffNames, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // The tapped row index picks a name, the name maps to an id, and the id picks
                    // the three amounts.
                    int tariffId = tariffNamesArrayCopy.get(tariffNamesCopy[which]);
                    double tariff = tariffArrayCopy.get(tariffId);
                    double tariffDriver = tariffDriverArrayCopy.get(tariffId);
                    double tariffCompany = tariffCompanyArrayCopy.get(tariffId);

                    Controller.setTariff(tariff);
                    Controller.setTariffName(tariffNamesCopy[which]);
                    Controller.setTariffId(tariffId);
                    billingModeLabel = getString(R.string.txt_finish_taxi_service_costo);

                    Controller.setVoucherBillingMode("money");
                    voucherValueDriverText = String.valueOf(tariffDriver);
                    voucherValueCompanyText = String.valueOf(tariffCompany);
                    // Setting this false makes the next Finish tap show the billing-source dialog
                    // instead of reusing the service tariff.
                    hasTariffByDefault = false;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            requestVoucherInformation();
                        }
                    });
                }
            });

            builder.create().show();

        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Sends the finish message, and only while the socket is alive. The service is not closed
     * locally here; that happens when the finished acknowledgement broadcast with state 3 arrives.
     */
    private void finishTaxiServiceAndBilling() {

        if (mSocketService != null) {

            if (mSocketService.isSocketConnectionAlive()) {

                try {

                    JSONObject socketJsonObjectData = new JSONObject();
                    socketJsonObjectData.put("code", 1);
                    socketJsonObjectData.put("action", "mobileFinishTaxiService");

                    JSONObject socketDataObject = new JSONObject();
                    socketDataObject.put("service_id", Controller.getServiceId());
                    socketDataObject.put("user_id", Controller.getUserId());
                    socketDataObject.put("company_id", Controller.getCompanyId());
                    socketDataObject.put("vehicle_id", Controller.getVehicleId());
                    socketDataObject.put("passenger_id", Controller.getServiceClientId());
                    socketDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                    socketDataObject.put("vehicle_status_code", Controller.getVehicleStateCode());

                    socketDataObject.put("service_status", 3);

                    socketDataObject.put("latitude", mSocketService.getLatitude());
                    socketDataObject.put("longitude", mSocketService.getLongitude());
                    socketDataObject.put("service_type", Controller.getServicePaymentMode());

                    socketDataObject.put("voucher_billing_mode", Controller.getVoucherBillingMode());
                    socketDataObject.put("voucher_book_code", Controller.getVoucherBookCode());
                    socketDataObject.put("voucher_code", Controller.getVoucherCode());
                    socketDataObject.put("voucher_company_code", Controller.getVoucherCompanyCode());
                    socketDataObject.put("voucher_company_id", Controller.getVoucherCompanyId());
                    socketDataObject.put("voucher_recipient", Controller.getScheduledServiceApplicantName());
                    socketDataObject.put("trip_minimum_cost", Controller.getTarifaMinima());

                    // flag_pull is read live from Controller here, not from the snapshot taken in
                    // onCreate.
                    socketDataObject.put("flag_pull", Controller.getFlagPullMoney());

                    double voucherValueDriver = Controller.getVoucherValueDriver();
                    double voucherUnits = Controller.getVoucherUnits();
                    double voucherValueCompany = Controller.getVoucherValueCompany();
                    Controller.getVoucherUnits();

                    // trip_initial_cost and every voucher value field carry the driver amount. The
                    // company amount goes only in voucher_value_company.
                    socketDataObject.put("trip_initial_cost", voucherValueDriver);
                    socketDataObject.put("trip_cost", Controller.getTripCost());

                    socketDataObject.put("voucher_units", voucherUnits);
                    socketDataObject.put("voucher_value", voucherValueDriver);
                    socketDataObject.put("voucher_value_driver", voucherValueDriver);
                    socketDataObject.put("voucher_value_company", voucherValueCompany);

                    socketDataObject.put("tariff_id", Controller.getTariffId());
                    socketDataObject.put("tariff_value", Controller.getTariff());
                    socketDataObject.put("tariff_name", Controller.getTariffName());
                    socketDataObject.put("tip_value", Controller.getTip());
                    // Values from the last taximeter update: the meter value and the summed
                    // distance and time. app_taximeter_units is always sent as 0.
                    socketDataObject.put("app_taximeter_cost", mTaximeter);
                    socketDataObject.put("app_taximeter_units", 0);
                    socketDataObject.put("app_taximeter_distance", mDistanceTraveled);
                    socketDataObject.put("app_taximeter_time", mTimeWaiting);
                    socketDataObject.put("surcharge", Controller.getTripSurcharge());
                    socketDataObject.put("discount", Controller.getTripDiscount());
                    socketDataObject.put("json_service_liquidation", Controller.getJsonStringObjectLiquidation());
                    socketDataObject.put("json_taximeter_configuration", Controller.getJsonStringTaximeterConfigurationResponse().toString());

                    socketDataObject.put("hours_waiting", mHoursWaiting);
                    socketDataObject.put("hours_riding", mHoursRiding);

                    socketDataObject.put("lang", "english");
                    socketDataObject.put("time_zone", 5);

                    socketJsonObjectData.put("data", socketDataObject);

                    // The cached service JSON and its SQLite row are updated before sending. A
                    // JSON failure in this inner block is logged, and the message is still sent.
                    try {

                        Long lastServiceId = Controller.getServiceLocalID();
                        JSONObject serviceJsonObject = Controller.getJsonObjectTaxiServiceResponse();

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValue");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValue", voucherValueDriver);

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherUnits", voucherUnits);

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("tripInitialCost");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("tripInitialCost", voucherValueDriver);

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("tripCost");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("tripCost", Controller.getTripCost());

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValueDriver");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValueDriver", voucherValueDriver);

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValueCompany");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValueCompany", voucherValueCompany);


                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("tipValue");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("tipValue", Controller.getTip());

                        serviceJsonObject.getJSONObject("data").getJSONObject("service").remove("tariffValue");
                        serviceJsonObject.getJSONObject("data").getJSONObject("service").put("tariffValue", Controller.getTariff());

                        String serviceJsonObjectString = serviceJsonObject.toString();

                        Controller.setJsonStringTaxiServiceResponse(serviceJsonObjectString);

                        mSQLHelper.updateService(lastServiceId, serviceJsonObjectString);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    socketDataObject.put("tariff_id", Controller.getTariffId());
                    socketDataObject.put("tariff_value", Controller.getTariff());
                    socketDataObject.put("tariff_name", Controller.getTariffName());

                    mSocketService.sendMessage(socketJsonObjectData.toString());

                } catch (JSONException e) {

                    e.printStackTrace();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            else {

                // With the socket down, payment mode 2 also gets a dialog about the missing
                // connection. The toast appears for every payment mode, and nothing is saved or
                // retried.
                if (Controller.getServicePaymentModeCode() == 2) {

                    final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                            TaxiServiceActivity.this, R.style.AlertDialogCustom)).create();

                    alertDialog.setTitle(getString(R.string.taxi_service_voucher_no_internet_connection_title));
                    alertDialog.setMessage(getString(R.string.taxi_service_voucher_no_internet_connection_message));
                    alertDialog.show();
                }

                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
            }
        }
        else {

            // The service is unbound, so a rebind is attempted. The driver must tap again once the
            // connection has arrived.
            Intent intent = new Intent(this, SocketService.class);
            bindService(intent, mConnection, 0);
            Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports vehicle status code 1 with the current position. It sends nothing while the socket
     * service is unbound or disconnected.
     */
    public void sendVehicleState() {

        if (mSocketService != null) {

            if (mSocketService.isSocketConnectionAlive()) {

                try {

                    JSONObject socketJsonObjecData = new JSONObject();
                    socketJsonObjecData.put("code", 1);
                    socketJsonObjecData.put("action", "mobileVehicleStatus");

                    JSONObject socketDataObject = new JSONObject();
                    socketDataObject.put("user_id", Controller.getUserId());
                    socketDataObject.put("company_id", Controller.getCompanyId());
                    socketDataObject.put("vehicle_id", Controller.getVehicleId());
                    socketDataObject.put("vehicle_status_code", 1);

                    socketDataObject.put("latitude", mSocketService.getLatitude());
                    socketDataObject.put("longitude", mSocketService.getLongitude());

                    socketJsonObjecData.put("data", socketDataObject);
                    mSocketService.sendMessage(socketJsonObjecData.toString());
                }
                catch (JSONException e) {

                    e.printStackTrace();
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }

    // Comparison operators return number3 when the comparison holds, otherwise number4.
    double applyOperation(double number1, double number2, double number3, double number4, String operator) {

        // Arithmetic operators combine number1 and number2 and ignore the other two. Division by
        // zero gives 0, and so does an unknown or empty operator. Example: ">" with 5, 3, 10 and
        // 20 returns 10; with 2, 3, 10 and 20 it returns 20.
        double retValue = 0;

        if (TextUtils.equals(operator, "+")) {

            retValue = number1 + number2;

        } else if (TextUtils.equals(operator, "-")) {

            retValue = number1 - number2;

        } else if (TextUtils.equals(operator, "*")) {

            retValue = number1 * number2;

        } else if (TextUtils.equals(operator, "/")) {

            if (number2 != 0) {

                retValue = number1 / number2;
            } else {

                retValue = 0;
            }

        } else if (TextUtils.equals(operator, ">")) {

            if (number1 > number2) {

                retValue = number3;
            } else {

                retValue = number4;
            }

        } else if (TextUtils.equals(operator, ">=")) {

            if (number1 >= number2) {

                retValue = number3;
            } else {

                retValue = number4;
            }

        } else if (TextUtils.equals(operator, "<")) {

            if (number1 < number2) {

                retValue = number3;
            } else {

                retValue = number4;
            }

        } else if (TextUtils.equals(operator, "<=")) {

            if (number1 <= number2) {

                retValue = number3;
            } else {

                retValue = number4;
            }

        } else if (TextUtils.equals(operator, "==")) {

            if (number1 == number2) {

                retValue = number3;
            } else {

                retValue = number4;
            }

        } else if (TextUtils.equals(operator, "!=")) {

            if (number1 != number2) {

                retValue = number3;
            } else {

                retValue = number4;
            }

        } else {

            retValue = 0;
        }

        // Each evaluated node is logged at error level, so a formula tree logs one line per node
        // on every taximeter update.
        Log.e("Operation", String.valueOf(number1) + " " + operator + " " + String.valueOf(number2) + " = " + String.valueOf(retValue));

        return retValue;
    }

    double resolveOperand(String operand) {

        // Eight fixed names map to the settings snapshot or to the tracked sums: banderazo_precio,
        // banderazo_unidad, unidad_distancia, unidad_tiempo, costo_unidad_distancia,
        // costo_unidad_tiempo, tiempo and distancia. Any other text is parsed as a number, and
        // anything else resolves to 0.
        double retValue = 0;

        if (TextUtils.equals(operand, "banderazo_precio")) {

            retValue = mTaximeterMoneyFlag;
        } else if (TextUtils.equals(operand, "banderazo_unidad")) {

            retValue = mTaximeterUnitsFlag;
        } else if (TextUtils.equals(operand, "unidad_distancia")) {

            retValue = mDistanceUnityRange;
        } else if (TextUtils.equals(operand, "unidad_tiempo")) {

            retValue = mTimeUnityRange;
        } else if (TextUtils.equals(operand, "costo_unidad_distancia")) {

            retValue = mDistanceConversionUnity;
        } else if (TextUtils.equals(operand, "costo_unidad_tiempo")) {

            retValue = mTimeConversionUnity;
        } else if (TextUtils.equals(operand, "tiempo")) {

            retValue = mTimeWaiting;
        } else if (TextUtils.equals(operand, "distancia")) {

            retValue = mDistanceTraveled;
        } else if (Utils.isNumeric(operand)) {

            // A numeric string such as "2.5" becomes 2.5. If parsing still fails, the operand
            // counts as 0.
            try {

                retValue = Double.parseDouble(operand);
            } catch (Exception e) {

                retValue = 0;
            }
        }

        Log.e(operand, String.valueOf(retValue));

        return retValue;
    }

    // Evaluates a taximeter formula node; operands may be nested formula objects.
    public double makeOperationJSON(JSONObject jsonObject) {

        // Reads "operacion", "funcion" and "decimales", which default to empty, empty and 0 when
        // absent. Each of "numero1" to "numero4" is evaluated recursively when it holds an object.
        // Otherwise its string goes to resolveOperand, and a missing key resolves "0", which gives
        // 0.
        double temp = 0;

        String operation = "";

        try {

            operation = jsonObject.getString("operacion");
        } catch (Exception e) {

        }

        String function = "";

        try {

            function = jsonObject.getString("funcion");
        } catch (Exception e) {

        }

        int decimals = 0;

        try {

            decimals = jsonObject.getInt("decimales");
        } catch (Exception e) {

        }

        double val1 = 0;

        try {

            // getJSONObject throws when the value is a string or a number. The catch then reads it
            // as a plain operand, so the same key can hold either a nested node or a leaf.
            JSONObject jsonObjectTemp = jsonObject.getJSONObject("numero1");
            val1 = makeOperationJSON(jsonObjectTemp);
        } catch (Exception e) {

            String operand = "0";

            try {

                operand = jsonObject.getString("numero1");
            } catch (JSONException e1) {

            }

            val1 = resolveOperand(operand);
        }

        double val2 = 0;

        try {

            JSONObject jsonObjectTemp = jsonObject.getJSONObject("numero2");
            val2 = makeOperationJSON(jsonObjectTemp);
        } catch (Exception e) {

            String operand = "0";

            try {

                operand = jsonObject.getString("numero2");
            } catch (JSONException e1) {

            }

            val2 = resolveOperand(operand);
        }

        double val3 = 0;

        try {

            JSONObject jsonObjectTemp = jsonObject.getJSONObject("numero3");
            val3 = makeOperationJSON(jsonObjectTemp);
        } catch (Exception e) {

            String operand = "0";

            try {

                operand = jsonObject.getString("numero3");
            } catch (JSONException e1) {

            }

            val3 = resolveOperand(operand);
        }

        double val4 = 0;

        try {

            JSONObject jsonObjectTemp = jsonObject.getJSONObject("numero4");
            val4 = makeOperationJSON(jsonObjectTemp);
        } catch (Exception e) {

            String operand = "0";

            try {

                operand = jsonObject.getString("numero4");
            } catch (JSONException e1) {

            }

            val4 = resolveOperand(operand);
        }

        // The operands are evaluated depth-first before the operator is applied. Example:
        // {"operacion":"+","numero1":"banderazo_precio","numero2":{"operacion":"*","numero1":"distancia","numero2":"costo_unidad_distancia"}}
        // with flag 3000, distance 4 and cost 100 gives 3400.
        temp = applyOperation(val1, val2, val3, val4, operation);

        // "round" rounds the node's result to "decimales" places with Utils.round. "floor" casts
        // to int. Any other function leaves the result unchanged.
        if (TextUtils.equals(function, "round")) {

            temp = Utils.round(temp, decimals);
        } else if (TextUtils.equals(function, "floor")) {

            // The int cast truncates toward zero, so 3.9 becomes 3 and -2.7 becomes -2.
            temp = (int) temp;
        }

        return temp;
    }

    private String strDisplayTaximeterVariables(double distance, double time) {

        String retVal = "";

        try {

            // Each metric is multiplied by its factor and rounded to its "round" places. Example:
            // distance 1500, factor 0.001 and round 2 give 1.5 followed by its abbreviation.
            JSONObject jsonObject = new JSONObject(mTaximeterVariablesFormulaJsonString);

            JSONObject jsonObjectDistance = jsonObject.getJSONObject("distance");
            JSONObject jsonObjectTime = jsonObject.getJSONObject("time");

            double distanceFactor = jsonObjectDistance.getDouble("factor");
            int distanceDecimals = jsonObjectDistance.getInt("round");
            String distanceAbbreviated = jsonObjectDistance.getString("abbreviated");

            double timeFactor = jsonObjectTime.getDouble("factor");
            int timeDecimals = jsonObjectTime.getInt("round");
            String timeAbbreviated = jsonObjectTime.getString("abbreviated");

            retVal = String.valueOf(Utils.round((distance * distanceFactor), distanceDecimals)) + " " + distanceAbbreviated
                    + " - "
                    + String.valueOf(Utils.round((time * timeFactor), timeDecimals)) + " " + timeAbbreviated;
        } catch (JSONException e) {

            // When the JSON is missing or incomplete, both raw values are rounded to whole numbers
            // and given fixed suffixes.
            retVal = String.valueOf(Utils.round(distance, 0)) + " mt"
                            + " - "
                            + String.valueOf(Utils.round(time, 0)) + " mi";
            e.printStackTrace();
        }

        return retVal;
    }

    private void showAlertList() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        // The alert sent is the tapped row's position plus one, so the first option sends alert_id
        // 1 and the third sends 3.
        builder.setTitle(R.string.txt_dashboard_dialog_alarms_title)
               .setItems(R.array.option_list_dashboard_dialog_alarms, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(100);

                        if (mSocketService != null) {

                            if (mSocketService.isSocketConnectionAlive()) {

                                try {

                                    JSONObject socketJsonObjectData = new JSONObject();
                                    socketJsonObjectData.put("code", 1);
                                    socketJsonObjectData.put("action", "mobileNotifyVehicleAlert");

                                    JSONObject socketDataObject = new JSONObject();
                                    socketDataObject.put("alert_id", (which + 1));
                                    socketDataObject.put("user_id", Controller.getUserId());
                                    socketDataObject.put("company_id", Controller.getCompanyId());
                                    socketDataObject.put("vehicle_id", Controller.getVehicleId());
                                    socketDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                                    socketDataObject.put("vehicle_status_code", Controller.getVehicleStateCode());
                                    socketDataObject.put("longitude", mSocketService.getLongitude());
                                    socketDataObject.put("latitude", mSocketService.getLatitude());

                                    socketJsonObjectData.put("data", socketDataObject);

                                    mSocketService.sendMessage(socketJsonObjectData.toString());
                                }
                                catch (JSONException e) {

                                    e.printStackTrace();
                                }
                                catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                            else {

                                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {

                            Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        builder.create().show();
    }

    /**
     * Opens FinishTaxiServiceActivity for a result, with the amount to show, the tariff name and
     * the payment mode. onActivityResult sends the finish message only when that activity returns
     * RESULT_OK.
     */
    public void surchargeService() {

        Intent intent = new Intent(this, FinishTaxiServiceActivity.class);
        Bundle bundle = new Bundle();

        String voucherBillingMode = Controller.getVoucherBillingMode();

        Log.e("voucherBillingMode", Controller.getVoucherBillingMode());
        Log.e("Tariff surchargeService", String.valueOf(Controller.getTariff()));

        // A tariff id above zero sends the tariff. Without one, money or units billing sends the
        // tariff when AppSettings.TRIP_MODE is off. Otherwise the live meter value is sent if the
        // taximeter is on. If none of these holds, no tariff value is put in the bundle.
        if (Controller.getTariffId() > 0) {
            bundle.putDouble(AppSettings.KEY_TARIFF_VALUE, Controller.getTariff());
        } else if (TextUtils.equals(voucherBillingMode, "taximeterUnits") && !AppSettings.TRIP_MODE) {
            bundle.putDouble(AppSettings.KEY_TARIFF_VALUE, Controller.getTariff());
        } else if (TextUtils.equals(voucherBillingMode, "money") && !AppSettings.TRIP_MODE) {
            bundle.putDouble(AppSettings.KEY_TARIFF_VALUE, Controller.getTariff());
        } else if (Controller.hasTaximeterActivated()) {
            bundle.putDouble(AppSettings.KEY_TARIFF_VALUE, mTaximeter);
        }


        bundle.putString(AppSettings.KEY_TARIFF_NAME, Controller.getTariffName());
        bundle.putInt(AppSettings.KEY_SERVICE_PAYMENT_MODE_CODE, Controller.getServicePaymentModeCode());
        intent.putExtras(bundle);
        // Request code 1. onActivityResult does not check the request code and only looks at the
        // result code.
        startActivityForResult(intent, 1);
    }

    /**
     * RESULT_CANCELED does nothing, so the service stays open and the driver can tap Finish again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_CANCELED) {

        } else if (resultCode == RESULT_OK) {

            finishTaxiServiceAndBilling();
        }
    }

    public void updateTaximeterUI(String log) {

        // Service unique id "0" skips the whole update, and the display keeps its previous text.
        String uniqueId = Controller.getServiceUniqueId();

        Log.e("uniqueId", uniqueId);

        if (!TextUtils.equals(uniqueId, "0")) {

            double distance = 0;
            double time = 0;

            List<MyTaximeterTracking> taximeterTrackingArrayList = null;
            int listSize = 0;

            // If reading the rows fails, listSize stays 0, the sums are zero and the formula is
            // evaluated with no distance and no time.
            try {

                taximeterTrackingArrayList = mSQLHelper.getTaximetersByServiceUniqueId(uniqueId);
                listSize = taximeterTrackingArrayList.size();
            }
            catch(Exception e) {

                e.printStackTrace();
            }

            for (int i = 0; i < listSize; i++) {

                MyTaximeterTracking myTaximeterTracking = taximeterTrackingArrayList.get(i);

                // Each row must also match Controller.getTaxiServiceUniqueID, a separate getter
                // from the one used for the query, before it is summed.
                String serviceUniqueId = Controller.getTaxiServiceUniqueID();

                if (TextUtils.equals(myTaximeterTracking.getServiceUniqueId(), serviceUniqueId)) {

                    // Only TIME and DISTANCE rows are summed. Rows with any other metric are
                    // ignored.
                    if (myTaximeterTracking.getMetric().equals("TIME")) {

                        time += myTaximeterTracking.getValue();
                    } else if (myTaximeterTracking.getMetric().equals("DISTANCE")) {

                        distance += myTaximeterTracking.getValue();
                    }
                }
            }

            mTimeWaiting = time;
            mDistanceTraveled = distance;

            // The time sum is divided by 1000, then by the time unit range, and truncated.
            // Example: 90000 with range 45 gives 90 / 45 = 2 units.
            int units = Double.valueOf((mTimeWaiting / 1000.00) / mTimeUnityRange).intValue();
            double taximeter = 0;

            try {

                // The formula JSON is parsed again on every update. When it is missing or has no
                // "taximetro" object, the meter value stays 0 before the surcharge.
                JSONObject jsonObject = new JSONObject(mTaximeterFormulaJsonString);
                JSONObject jsonObjectTaximeter = jsonObject.getJSONObject("taximetro");

                taximeter = makeOperationJSON(jsonObjectTaximeter);

            } catch (JSONException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }

            // The night surcharge is applied to the formula result before it is stored and shown.
            taximeter = applyNightRecharge(taximeter);

            mTaximeter = taximeter;
            mTextViewTaximeterCounter.setText(Double.toString(mTaximeter));
            // The second line gets the time as whole units, not as the raw time sum.
            mTextViewTaximeterValues.setText(strDisplayTaximeterVariables(distance, units));

            // When the calculation mode is not 1 and TRIP_MODE is off, the counter shows units and
            // mTaximeter is replaced by the units-based cost. This discards the formula and
            // surcharge result computed above.
            if (Controller.getTaximeterCalculationModeCode() != 1 && !AppSettings.TRIP_MODE) {

                DecimalFormat decimalFormat = new DecimalFormat("#");
                double tariff = Controller.getTarifaMinima();
                // Example: distance 350 with range 100 gives 3 units, plus 2 time units and a unit
                // flag of 25, so the counter shows 30.
                double units2 = ((int) (mDistanceTraveled / mDistanceUnityRange)) + units + mTaximeterUnitsFlag;
                mUnits = units2;

                // The cost comes from Utils.units2CostBucaramanga and is truncated to an int
                // before it is stored as the meter value.
                mTaximeter = (int) Utils.units2CostBucaramanga(units2, mTaximeterUnitsFlag, tariff, mDistanceConversionUnity);

                mTextViewTaximeterCounter.setText(decimalFormat.format((int) units2));

            } else{

                // The meter value is shown with the locale's grouping. TRIP_MODE uses exactly two
                // decimals; otherwise it shows none.
                NumberFormat formatter = NumberFormat.getNumberInstance();

                if(AppSettings.TRIP_MODE){
                    formatter.setMaximumFractionDigits(2);
                    formatter.setMinimumFractionDigits(2);
                }else{
                    formatter.setMaximumFractionDigits(0);
                    formatter.setMinimumFractionDigits(0);
                }

                String output = formatter.format(mTaximeter);
                mTextViewTaximeterCounter.setText(output);
            }

        }
    }

    /**
     * Only state codes 2 and 7 change the buttons. Any other code leaves them as the layout and
     * earlier calls set them.
     */
    public void updateUI() {

        switch (Controller.getServiceStateCode()) {

            case 2:

                mButtonFinishService.setVisibility(View.GONE);

                // Under code 2, the arrived flag stored in Controller chooses between the boarding
                // button and the arrival button.
                if (Controller.getServiceDriverArrived()) {

                    mButtonAboardService.setVisibility(View.VISIBLE);
                    mButtonWaitingClient.setVisibility(View.GONE);
                } else {

                    mButtonAboardService.setVisibility(View.GONE);
                    mButtonWaitingClient.setVisibility(View.VISIBLE);
                }

                break;

            case 7:

                mButtonAboardService.setVisibility(View.GONE);
                mButtonWaitingClient.setVisibility(View.GONE);
                mButtonFinishService.setVisibility(View.VISIBLE);
                break;
        }
    }

    // Applies a 20% surcharge when the pickup hour falls inside the surcharge hours.
    private double applyNightRecharge(double taximeter) {

        // The hours come from the text before the first colon of the start and end times, and from
        // the time part of the pickup time after the space. If any of the three fails to parse as
        // an integer, the value is returned unchanged.
        double retVal = taximeter;

        String startTime = Controller.getHoraInicioRecargo();
        String endTime = Controller.getHoraFinRecargo();

        String pickupTime = Controller.getPassengerPickupTime();

        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        mdformat.format(date);

        String startTimeHour = "";
        String endTimeHour = "";
        String pickupTimeHour = "";

        try {

            startTimeHour = startTime.split(":")[0];
        }
        catch(NullPointerException npe) {

            npe.printStackTrace();
        }

        try {

            endTimeHour = endTime.split(":")[0];
        }
        catch(NullPointerException npe) {

            npe.printStackTrace();
        }

        try {

            pickupTimeHour = pickupTime.split(" ")[1].split(":")[0];
        }
        catch(NullPointerException npe) {

            npe.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String myDate = sdf.format(date);
        try {

            sdf.parse(myDate).getTime();
        }
        catch (ParseException e) {

            e.printStackTrace();
        }

        try {

            sdf.parse(pickupTime).getTime();
        }
        catch (ParseException e) {

            e.printStackTrace();
        }

        try {

            String currentTimeStrHours = myDate.split(" ")[1].split(":")[0];
        }
        catch(NullPointerException npe) {

            npe.printStackTrace();
        }

        int startHour = 0;
        int endHour = 0;
        int currentHour = 0;

        try {

            currentHour = Integer.valueOf(pickupTimeHour);
            startHour = Integer.valueOf(startTimeHour);
            endHour = Integer.valueOf(endTimeHour);

        } catch (Exception e) {

            return retVal;
        }

        // When the window crosses midnight, lastHour and the shifted pickup hour put both on one
        // extended scale. Example: start 20 and end 6 give lastHour 34. Pickup hour 3 becomes 23,
        // which is inside 20 to 34, so the surcharge applies; pickup hour 10 stays 10 and does
        // not.
        int lastHour = startHour <= endHour ? endHour : (24 - startHour) + endHour + 24;

        if(currentHour <= endHour && startHour > endHour){

            currentHour += startHour;

        }

        // Example: a meter value of 10000 inside the window becomes 12000.
        if (currentHour >= startHour && currentHour <= lastHour) {

            retVal = retVal * 1.20;
        }

        return retVal;
    }

    /**
     * Arrival button. It sends the arrival message and swaps to the boarding button at once. The
     * acknowledgement broadcast later records the arrival in Controller.
     */
    class WaitingClientClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);

            if (mSocketService != null) {

                if (mSocketService.isSocketConnectionAlive()) {

                    try {

                        JSONObject socketJsonObjectData = new JSONObject();
                        socketJsonObjectData.put("code", 1);
                        socketJsonObjectData.put("action", "mobileNotifyTaxiServiceDriverArrival");

                        JSONObject socketDataObject = new JSONObject();
                        socketDataObject.put("service_id", Controller.getServiceId());
                        socketDataObject.put("user_id", Controller.getUserId());
                        socketDataObject.put("company_id", Controller.getCompanyId());
                        socketDataObject.put("vehicle_id", Controller.getVehicleId());
                        socketDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                        socketDataObject.put("service_status", 2);
                        socketDataObject.put("vehicle_status_code", Controller.getVehicleStateCode());

                        socketDataObject.put("latitude", mSocketService.getLatitude());
                        socketDataObject.put("longitude", mSocketService.getLongitude());

                        socketDataObject.put("lang", "english");
                        socketDataObject.put("time_zone", 5);

                        socketJsonObjectData.put("data", socketDataObject);

                        mSocketService.sendMessage(socketJsonObjectData.toString());
                    }
                    catch (JSONException e) {

                        e.printStackTrace();
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                    }

                    // The swap happens even when building the message threw, because these lines
                    // are outside the try.
                    mButtonWaitingClient.setEnabled(false);
                    mButtonWaitingClient.setVisibility(View.GONE);
                    mButtonAboardService.setVisibility(View.VISIBLE);
                }
                else {

                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            }
            else {

                // When the socket service is unbound, the rebind is attempted and the driver has
                // to tap again.
                Intent intent = new Intent(TaxiServiceActivity.this, SocketService.class);
                bindService(intent, mConnection, 0);
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Vibrates and then opens the predefined message picker. The send happens over HTTP, not over
     * the socket.
     */
    class MessagePassengerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);

            showPredefinedMessagesPicker();
        }
    }

    /**
     * Boarding button. It only sends the pickup message. The button swap, the meter reset and the
     * state change wait for the aboard acknowledgement broadcast.
     */
    class AboardServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);

            if (mSocketService != null) {

                if (mSocketService.isSocketConnectionAlive()) {

                    // When Controller.hasPedirCodigo() is true, a tap sends nothing from this
                    // listener.
                    if(!Controller.hasPedirCodigo()){

                        try {

                            JSONObject socketJsonObjectData = new JSONObject();
                            socketJsonObjectData.put("code", 1);
                            socketJsonObjectData.put("action", "mobileNotifyTaxiServicePassengerPickedUp");

                            JSONObject socketDataObject = new JSONObject();
                            socketDataObject.put("service_id", Controller.getServiceId());
                            socketDataObject.put("user_id", Controller.getUserId());
                            socketDataObject.put("company_id", Controller.getCompanyId());
                            socketDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                            socketDataObject.put("vehicle_id", Controller.getVehicleId());
                            socketDataObject.put("vehicle_status_code", Controller.getVehicleStateCode());

                            socketDataObject.put("service_status", 3);

                            socketDataObject.put("latitude", mSocketService.getLatitude());
                            socketDataObject.put("longitude", mSocketService.getLongitude());

                            socketDataObject.put("lang", "english");
                            socketDataObject.put("time_zone", 5);

                            socketJsonObjectData.put("data", socketDataObject);

                            mSocketService.sendMessage(socketJsonObjectData.toString());
                        }
                        catch (JSONException e) {

                            e.printStackTrace();
                        }
                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }
                else {

                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            }
            else {

                Intent intent = new Intent(TaxiServiceActivity.this, SocketService.class);
                bindService(intent, mConnection, 0);
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The rows follow predefinedMessages. An empty list shows a dialog with only its title.
     */
    private void showPredefinedMessagesPicker() {

        final CharSequence[] chars = predefinedMessages.toArray(new CharSequence[predefinedMessages.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                TaxiServiceActivity.this, R.style.AlertDialogCustom));

        builder.setTitle(R.string.taxi_service_text_view_dialog_send_message_title)
                .setCancelable(true)
                .setItems(chars, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        CharSequence item = chars[which];
                        sendMessageToPassenger(item.toString());
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts the message as form parameters. user_id and driver_id both carry the logged-in user's
     * id.
     */
    private void sendMessageToPassenger(String message) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.add("user_id", String.valueOf(Controller.getUserId()));
        params.add("driver_id", String.valueOf(Controller.getUserId()));
        params.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
        params.add("passenger_id", String.valueOf(Controller.getServiceClientId()));

        params.add("service_id", String.valueOf(Controller.getServiceId()));
        params.add("message", message);

        // Every result, success or failure, is only logged. The driver gets no confirmation on
        // screen.
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/pSendMessageToPassenger", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                super.onFailure(statusCode, headers, res, t);

                if (res != null) {

                    Log.e("errorResponse: ", res);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {

                super.onFailure(statusCode, headers, t, errorResponse);

                if (errorResponse != null) {

                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

                super.onFailure(statusCode, headers, t, errorResponse);

                if (errorResponse != null) {

                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            @Override
            public void onSuccess(int status, Header[] headers, JSONObject res) {

                Log.e("Response: ", res.toString());

                try {

                    int code = res.getInt("code");

                    if (code == 1) {

                        Log.e("Response Message: ", res.toString());
                    }
                }
                catch (JSONException e) {

                    e.printStackTrace();
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The connection is checked before the reason list opens and again when a reason is picked,
     * because it can drop while the dialog is shown.
     */
    class CancelServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (mSocketService != null) {

                if (mSocketService.isSocketConnectionAlive()) {

                    Arrays.asList(getResources().getStringArray(R.array.taxi_service_option_list_dialog_cancel_service_reason));

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                            TaxiServiceActivity.this, R.style.AlertDialogCustom));

                    builder.setTitle(R.string.taxi_service_text_view_dialog_cancel_service_title)
                           .setCancelable(true)
                           .setItems(R.array.taxi_service_option_list_dialog_cancel_service_reason, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrator.vibrate(100);

                                    if (mSocketService != null) {

                                        if (mSocketService.isSocketConnectionAlive()) {

                                            try {

                                                JSONObject socketJsonObjectData = new JSONObject();
                                                socketJsonObjectData.put("code", 1);
                                                socketJsonObjectData.put("action", "mobileCancelTaxiService");

                                                JSONObject socketDataObject = new JSONObject();
                                                socketDataObject.put("reason_code", 11);
                                                socketDataObject.put("service_id", Controller.getServiceId());
                                                socketDataObject.put("user_id", Controller.getUserId());
                                                socketDataObject.put("company_id", Controller.getCompanyId());
                                                socketDataObject.put("vehicle_id", Controller.getVehicleId());
                                                socketDataObject.put("gps_device_id", Controller.getGpsDeviceID());
                                                socketDataObject.put("vehicle_status_code", Controller.getVehicleStateCode());
                                                socketDataObject.put("service_status", 4);

                                                socketDataObject.put("latitude", mSocketService.getLatitude());
                                                socketDataObject.put("longitude", mSocketService.getLongitude());

                                                socketDataObject.put("lang", "english");
                                                socketDataObject.put("time_zone", 5);

                                                socketJsonObjectData.put("data", socketDataObject);

                                                mSocketService.sendMessage(socketJsonObjectData.toString());
                                            }
                                            catch (JSONException e) {

                                                e.printStackTrace();
                                            }
                                            catch (Exception e) {

                                                e.printStackTrace();
                                            }
                                        }
                                        else {

                                            Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {

                                        Intent intent = new Intent(TaxiServiceActivity.this, SocketService.class);
                                        bindService(intent, mConnection, 0);

                                        Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                    builder.create().show();
                }
                else {

                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            }
            else {

                Intent intent = new Intent(TaxiServiceActivity.this, SocketService.class);
                bindService(intent, mConnection, 0);
                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Finish button. An already surcharged service goes straight to the finish message. Otherwise
     * payment mode 2 runs the voucher flows and every other mode runs the cash flows.
     */
    class FinishServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);

            if (!Controller.serviceIsSurcharged()) {

                if (Controller.getServicePaymentModeCode() == 2) {

                    // In mode 2, a service tariff that has not been replaced from the tariff list
                    // goes straight to the voucher information dialog with that tariff's driver
                    // and company amounts.
                    if(Controller.getTariffId() > 0 && hasTariffByDefault){

                        billingModeLabel = getString(R.string.txt_finish_taxi_service_costo);
                        Controller.setVoucherBillingMode("money");
                        voucherValueDriverText = String.valueOf(Controller.getTariffDriver());
                        voucherValueCompanyText = String.valueOf(Controller.getTariffCompany());
                        requestVoucherInformation();

                    }else{

                        final AlertDialog alertDialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(TaxiServiceActivity.this, R.style.AlertDialogCustom)).create();

                        alertDialog.setTitle(getString(R.string.taxi_service_dialog_tariffs_title));

                        if (Controller.getTariffArray().length() > 0) {

                            alertDialog.setMessage(getString(R.string.taxi_service_voucher_dialog_billing_source_message));

                        }else{

                            alertDialog.setMessage(getString(R.string.taxi_service_voucher_dialog_billing_source_message_units));
                        }

                        // The positive button depends on the billing mode captured in onCreate.
                        // For any mode other than units or money, the dialog has no positive
                        // button.
                        if(TextUtils.equals(mVoucherBillingModeOriginal, "taximeterUnits")) {

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.taxi_service_dialog_billing_source_action_units),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            Controller.setVoucherBillingMode("taximeterUnits");
                                            showVoucherBilling();
                                        }
                                    });

                        }else if(TextUtils.equals(mVoucherBillingModeOriginal, "money")){

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.taxi_service_dialog_billing_source_action_value),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            Controller.setVoucherBillingMode("money");
                                            showVoucherBilling();
                                        }
                                    });
                        }

                        // The tariff list button appears only when Controller has at least one
                        // tariff. The per-hour button is always offered.
                        if(Controller.getTariffArray().length() > 0){

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.taxi_service_dialog_billing_source_action_tariff),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            showVoucherTariffList();
                                        }
                                    });
                        }

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.taxi_service_dialog_billing_source_action_hour),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        requestVoucherServicePerHourInformation();
                                    }
                                });

                        alertDialog.show();
                    }

                } else {

                    Log.e("EFECTIVO", "SI");
                    // A cash service with a tariff is billed as money: through
                    // FinishTaxiServiceActivity when the taximeter is on, or straight to the
                    // finish message otherwise.
                    if(Controller.getTariffId() > 0){

                        Controller.setVoucherBillingMode("money");
                        if (Controller.hasTaximeterActivated()) {

                            surchargeService();

                        } else {

                            finishTaxiServiceAndBilling();
                        }
                    }else{

                        final AlertDialog alertDialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(TaxiServiceActivity.this, R.style.AlertDialogCustom)).create();

                        alertDialog.setTitle(getString(R.string.taxi_service_dialog_tariffs_title));

                        if (Controller.getTariffArray().length() > 0) {

                            alertDialog.setMessage(getString(R.string.taxi_service_cash_dialog_billing_source_message));
                        }else{

                            alertDialog.setMessage(getString(R.string.taxi_service_cash_dialog_billing_source_message_units));

                        }

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.taxi_service_dialog_billing_source_action_units),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        Controller.setVoucherBillingMode("taximeterUnits");
                                        showCashBilling();
                                    }
                                });

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.taxi_service_dialog_billing_source_action_value),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        Controller.setVoucherBillingMode("money");
                                        showCashBilling();
                                    }
                                });

                        // Omit bills the trip as money with tariff and trip cost set to zero and
                        // sends the finish message without asking for an amount.
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.taxi_service_dialog_billing_source_action_omit),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        Controller.setVoucherBillingMode("money");
                                        billingModeLabel = getString(R.string.txt_finish_taxi_service_costo);

                                        Controller.setTariff(0.0);
                                        Controller.setTripCost(0.0);

                                        finishTaxiServiceAndBilling();
                                    }
                                });

                        alertDialog.show();
                    }

                }

            } else {

                // The service is already surcharged, so the finish message is sent with the values
                // already stored in Controller.
                finishTaxiServiceAndBilling();
            }
        }
    }

}
