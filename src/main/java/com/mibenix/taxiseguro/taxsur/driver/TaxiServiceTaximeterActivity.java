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
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.MyTaximeterTracking;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.receiver.MyReceiver;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.mibenix.taxiseguro.taxsur.driver.service.TaximeterService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the screen on, shows it over the lock screen and ignores the back key, so the driver
 * leaves only through the finish, cancel, activity-result or new-version paths that call finish().
 * onCreate registers the receiver and starts TaximeterService when it is not running, onStart
 * binds both services, onResume redraws the buttons from Controller, and onDestroy releases the
 * bindings and the receiver.
 */
public class TaxiServiceTaximeterActivity extends AppCompatActivity {

    /**
     * Anonymous receiver built in onCreate; the same instance is passed to unregisterReceiver in
     * onDestroy, so it must not be replaced while the activity lives.
     */
    private MyReceiver mMyReceiver;

    /**
     * The visibility of these buttons encodes the trip stage: arrival, pickup and finish belong to
     * taxi services, the start and finish taximeter pair to driver-started trips. Every handler
     * that changes the stage sets both groups in the same block, so no stale combination stays on
     * screen.
     */
    private Button buttonTrip, buttonExtras, buttonNotifyArrival, buttonStart, buttonFinish, buttonCancel, buttonStartTaximeter, buttonFinishTaximeter;

    private SQLiteHelper mSQLHelper;

    /**
     * Shares the class name Controller; every Controller.x call in this class goes through this
     * instance, which holds the service ids, state codes, tariff data and voucher data read and
     * written across handlers.
     */
    private Controller Controller;

    /**
     * Set from the binder in mConnection and null until SocketService is running and bound; every
     * sender checks it for null and then checks isSocketConnectionAlive before emitting.
     */
    private SocketService mSocketService;
    /**
     * Set from the binder in mTaximeterConnection; used to reset the GPS cache, to pause or resume
     * counting and, in the pause listener, to read isPaused.
     */
    private TaximeterService mTaximeterService;

    // Bound Service Flag
    private boolean mBoundSocketService = false;
    /**
     * Both flags are read only by onDestroy, which unbinds a connection only when its flag says
     * onServiceConnected has run.
     */
    private boolean mBoundTaximeterService = false;

    /**
     * Last tasks started by the start and stop taximeter paths; the finish reference is cleared
     * again in resetAfterFinishService.
     */
    private TaxiServiceTaximeterActivity.StartTaximeterServiceTask mTaskCreateService   = null;
    private TaxiServiceTaximeterActivity.StopTaximeterServiceTask  mTaskFinishService  = null;

    /**
     * Last computed fare, cut to a whole number by the int casts in updateTaximeterUI. It is what
     * ExtrasActivity and FinishTaxiServiceActivity receive and what the finish message, both
     * uploads and the stop listener's setTripCost carry.
     */
    private double mTaximeter          = 0.0;
    /**
     * Recalculated only when the calculation mode is not 1, as distance units plus time units plus
     * the flag units; in mode 1 it keeps whatever value it had and the uploads still send that
     * value.
     */
    private double mUnits              = 0.0;
    /**
     * Sum of the TIME rows for the current service. updateTaximeterUI divides it by 1000 before
     * turning it into time units, while the formula variable tiempo receives the undivided sum.
     */
    private double mTimeWaiting        = 0.0;
    /**
     * Sum of the DISTANCE rows for the current service; the formula variable distancia reads this
     * raw total, and dividing it by mDistanceUnityRange gives the distance units.
     */
    private double mDistanceTraveled   = 0.0;

    /**
     * Tariff parameters copied from Controller once in onCreate; values Controller receives later
     * reach the fare only when the activity is created again.
     */
    private double mTaximeterMoneyFlag = 0.0;
    private double mTaximeterUnitsFlag = 0.0;

    /**
     * Divisors and conversions used by the unit count and by the formula variables
     * unidad_distancia, unidad_tiempo, costo_unidad_distancia and costo_unidad_tiempo. For example
     * a distance of 1250 over a range of 100 gives (int) 12.5 = 12 distance units.
     */
    private double mDistanceUnityRange       = 0.0;
    private double mTimeUnityRange           = 0.0;
    private double mDistanceConversionUnity  = 0.0;
    private double mTimeConversionUnity      = 0.0;

    /**
     * JSON expression tree read from its taximetro key on every fare update; see makeOperationJSON
     * for the node layout it must follow.
     */
    private String mTaximeterFormulaJsonString = "";
    /**
     * Holds distance and time objects, each with factor, round and abbreviated keys, that scale
     * the totals before they are shown.
     */
    private String mTaximeterVariablesFormulaJsonString = "";

    /**
     * Filled by the per-hour dialog, with 0 for text that does not parse; both are sent as
     * hours_riding and hours_waiting in the finish message.
     */
    private double mHoursRiding  = 0.0;
    private double mHoursWaiting = 0.0;

    /* UI */
    private TextView textViewDistance, textViewDuration, textViewFare, textViewExtras;
    private TextView textViewDistanceTitle, textViewDurationTitle, textViewFareTitle, textViewExtrasTitle;
    private LinearLayout linearLayoutMeasure, linearLayoutDistance, linearLayoutDuration, linearLayoutFare, linearLayoutExtras;

    /**
     * Cleared by the Cancel button of each voucher dialog.
     */
    String pendingInputPrimary = "";
    String pendingInputSecondary = "";
    /**
     * Carries the voucher cost between dialogs as text. requestVoucherInformation parses it with
     * Double.valueOf, so the per-hour and tariff paths both store String.valueOf of a double here
     * before opening that dialog.
     */
    String voucherCostText = "";
    String voucherUnitsText = "";
    /**
     * Label shown beside the voucher value; only showVoucherBilling assigns it, so dialogs reached
     * by the per-hour or tariff paths show the label from the last showVoucherBilling call, or an
     * empty one.
     */
    String voucherMeasureLabel = "";
    /**
     * Row id returned by saveService for the taximeter trip; it is also handed to Controller, from
     * which the voucher dialogs read it back to update that row.
     */
    private long mServiceLocalID = 0;
    private int mServiceRemoteID = 0;
    private double mLatitude;
    private double mLongitude;
    /**
     * Code placed in the next mobileVehicleStatus message: 4 when a taximeter trip starts and 1
     * whenever a service ends. Each caller copies it into Controller after sending.
     */
    private int mVehicleState = 1;
    /**
     * Sent as the email parameter in both uploads and stored with the local record; nothing in
     * this class assigns it after initialisation, so those calls carry an empty string.
     */
    private String mEmails = "";
    /**
     * Written as the liquidation JSON when StopTaximeterServiceTask closes the local record; the
     * uploads send an empty liquidation instead.
     */
    JSONObject serviceLiquidationJson = new JSONObject();
    private String mVoucherBillingModeOriginal;

    /**
     * The bind in onStart uses flags 0, which does not create the service, so onServiceConnected
     * fires only once TaximeterService is running; onCreate starts it for that reason.
     */
    private ServiceConnection mTaximeterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TaximeterService.LocalTaximeterBinder binder = (TaximeterService.LocalTaximeterBinder) service;
            mTaximeterService = binder.getTaximeterService();
            mBoundTaximeterService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mTaximeterService keeps its last reference, and the rest
            // of the class tests the reference, not this flag.
            mBoundTaximeterService = false;
        }
    };

    /**
     * SocketService is bound with flags 0 and is not started here, so the connection arrives only
     * after another component has started it; until then senders re-issue the bind and show a
     * toast.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            mBoundSocketService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // As with the taximeter connection, mSocketService keeps its last reference; senders
            // rely on isSocketConnectionAlive to detect a dead socket.
            mBoundSocketService = false;
        }
    };

    @Override
    public void onAttachedToWindow() {
        // Lets the window appear over the lock screen, dismiss a non-secure keyguard, turn the
        // display on and hide the status bar; the same mask is passed as flags and as the mask so
        // exactly these four bits are changed.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Left empty so the back key cannot leave an active trip.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Insets layer 1 of the view's LayerDrawable background from the top by half the view height,
     * so that layer covers only the lower half; a 200 px tall view gets a 100 px top inset. The
     * background must be a layer list with at least two layers, or the cast or the index fails.
     */
    private void applyBackground(View v) {
        LayerDrawable layerDrawable = (LayerDrawable) v.getBackground();
        int height = v.getHeight();
        layerDrawable.setLayerInset(1, 0, height/2, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_service_taximeter);

        // Keeps the display lit while this window is visible for the whole trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getSupportActionBar may return null under some themes; the empty catch lets the screen
        // open without the logo instead of failing in onCreate.
        try {
            getSupportActionBar().setIcon(R.drawable.logo_medium);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_medium);
        } catch (Exception e) { }

        this.Controller = new Controller(getApplicationContext());

        // Local Database
        this.mSQLHelper = new SQLiteHelper(getApplicationContext());

        // Resets the missed-accept id that sendVehicleState reports as id_service_accepted_missed,
        // so vehicle status messages sent from this screen carry 0.
        Controller.setLastServiceAcceptedMissed(new Long(0));

        this.mTaximeterMoneyFlag             = Controller.getFlagPullMoney();
        this.mTaximeterUnitsFlag             = Controller.getFlagPullUnits();
        this.mDistanceUnityRange       = Controller.getRangoUnidadDistancia();
        this.mTimeUnityRange           = Controller.getRangoUnidadTiempo();
        this.mDistanceConversionUnity  = Controller.getMetrosConversion();
        this.mTimeConversionUnity      = Controller.getSegundosConversion();
        this.mTaximeterFormulaJsonString = Controller.getTaximeterFormula();

        this.mTaximeterVariablesFormulaJsonString = Controller.getTaximeterVariablesDisplayFormula();

        this.linearLayoutFare = (LinearLayout) findViewById(R.id.linearLayoutFare);
        this.linearLayoutExtras = (LinearLayout) findViewById(R.id.linearLayoutExtras);
        this.linearLayoutMeasure = (LinearLayout) findViewById(R.id.linearLayoutMeasure);
        this.linearLayoutDistance = (LinearLayout) findViewById(R.id.linearLayoutDistance);
        this.linearLayoutDuration = (LinearLayout) findViewById(R.id.linearLayoutDuration);

        this.textViewFareTitle = (TextView) findViewById(R.id.textViewFareTitle);
        this.textViewFare = (TextView) findViewById(R.id.textViewFare);

        this.textViewExtrasTitle = (TextView) findViewById(R.id.textViewExtrasTitle);
        this.textViewExtras = (TextView) findViewById(R.id.textViewExtras);

        this.textViewDistanceTitle = (TextView) findViewById(R.id.textViewDistanceTitle);
        this.textViewDistance = (TextView) findViewById(R.id.textViewDistance);

        this.textViewDurationTitle = (TextView) findViewById(R.id.textViewDurationTitle);
        this.textViewDuration = (TextView) findViewById(R.id.textViewDuration);

        // createFromAsset throws when the font file cannot be found, which would stop onCreate
        // before the listeners are attached.
        Typeface tf_12 = Typeface.createFromAsset(getAssets(), "fonts/Digital.otf");
        textViewFare.setTypeface(tf_12);
        textViewExtras.setTypeface(tf_12);
        textViewDistance.setTypeface(tf_12);
        textViewDuration.setTypeface(tf_12);

        buttonExtras             = (Button) findViewById(R.id.buttonExtras);
        buttonTrip               = (Button) findViewById(R.id.buttonTrip);

        buttonStart              = (Button) findViewById(R.id.buttonStart);
        buttonNotifyArrival      = (Button) findViewById(R.id.buttonNotifyArrival);
        buttonFinish             = (Button) findViewById(R.id.buttonFinish);
        buttonCancel             = (Button) findViewById(R.id.buttonCancel);

        buttonStartTaximeter  = (Button) findViewById(R.id.buttonStartTaximeter);
        buttonFinishTaximeter = (Button) findViewById(R.id.buttonFinishTaximeter);

        // Of these four stage buttons only arrival changes the buttons by itself; pickup, finish
        // and cancel send their socket message and wait for the acknowledgement broadcast to
        // switch the screen.
        buttonNotifyArrival.setOnClickListener(new WaitingClientClickListener());
        buttonStart.setOnClickListener(new AboardServiceClickListener());
        buttonFinish.setOnClickListener(new FinishServiceClickListener());
        buttonCancel.setOnClickListener(new CancelServiceClickListener());

        // The taximeter pair works without a server round trip: the start listener swaps the
        // buttons at once and the stop task swaps them back after its upload.
        buttonStartTaximeter.setOnClickListener(new StartTaximeterClickListener());
        buttonFinishTaximeter.setOnClickListener(new StopTaximeterClickListener());

        this.buttonExtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch Extras Activity
                Intent intent = new Intent(TaxiServiceTaximeterActivity.this, ExtrasActivity.class);

                Bundle bundle = new Bundle();
                // The fare passed here is a snapshot taken at the click; later NEW_TAXIMETER
                // broadcasts do not reach the extras screen.
                bundle.putDouble(AppSettings.KEY_TARIFF_VALUE, mTaximeter);
                bundle.putString(AppSettings.KEY_TARIFF_NAME, Controller.getTariffName());
                bundle.putInt(AppSettings.KEY_SERVICE_PAYMENT_MODE_CODE, Controller.getServicePaymentModeCode());
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        // The three global layout listeners are never removed, so applyBackground runs on every
        // layout pass and the half-height inset follows any change of size.
        ViewTreeObserver vtoF = linearLayoutFare.getViewTreeObserver();
        vtoF.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                applyBackground(linearLayoutFare);
            }
        });

        ViewTreeObserver vtoE = linearLayoutExtras.getViewTreeObserver();
        vtoE.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                applyBackground(linearLayoutExtras);
            }
        });

        ViewTreeObserver vtoM = linearLayoutMeasure.getViewTreeObserver();
        vtoM.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                applyBackground(linearLayoutMeasure);
            }
        });

        mMyReceiver = new MyReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatches on the action string against the actions added to the filter below;
                // the service-state branches wrap their work in try/catch, so missing extras only
                // print a stack trace.
                final String action = intent.getAction();

                if (action.equals(AppSettings.BROADCAST_NEW_TAXIMETER)) {
                    final Bundle bundle = intent.getExtras();

                    String taximeterLog = bundle.getString(AppSettings.KEY_TAXIMETER_LOG);

                    // Each reading triggers a full recount: updateTaximeterUI rebuilds the totals
                    // from the stored rows rather than adding this reading to the previous totals.
                    updateTaximeterUI(taximeterLog);
                } else if (action.equals(AppSettings.BROADCAST_TAXI_STATE_ACK)) {
                    final Bundle bundle = intent.getExtras();

                    int vehicleState = bundle.getInt(AppSettings.KEY_VEHICLE_STATE);

                    runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                } else if (action.equals(AppSettings.BROADCAST_TAXI_SERVICE_DRIVER_ARRIVED_ACK)) {
                    try {
                        Bundle bundle = intent.getExtras();

                        // Bundle.getInt returns 0 when the key is absent, so a broadcast without a
                        // state never matches the expected code and leaves the screen unchanged.
                        Integer serviceState = bundle.getInt(AppSettings.KEY_SERVICE_STATE);

                        // Only state 2 moves the screen to the pickup step: start visible, arrival
                        // and finish hidden, and the taximeter pair hidden. The arrived flag is
                        // stored so updateUI shows the same buttons after a resume.
                        if (serviceState == 2) {
                            if (Controller != null) {
                                if (serviceState != null) {
                                    Controller.setServiceDriverArrived(true);

                                    buttonStartTaximeter.setVisibility(View.GONE);
                                    buttonFinishTaximeter.setVisibility(View.GONE);

                                    buttonStart.setVisibility(View.VISIBLE);
                                    buttonNotifyArrival.setVisibility(View.GONE);
                                    buttonFinish.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals(AppSettings.BROADCAST_TAXI_SERVICE_ABOARD_ACK)) {
                    try {
                        Bundle bundle = intent.getExtras();

                        Integer serviceState = bundle.getInt(AppSettings.KEY_SERVICE_STATE);

                        // State 7 confirms pickup. The taximeter table is emptied first, so the
                        // recount at the end of this branch starts from zero for the trip that is
                        // beginning.
                        if (serviceState == 7) {

                            if (mSQLHelper != null) {
                                mSQLHelper.deleteAllTaximeter();
                            }

                            // The GPS provider cache is reset only when the socket is alive, the
                            // same condition StartTaximeterClickListener uses before it resets the
                            // cache.
                            if (mTaximeterService != null && mSocketService != null && mSocketService.isSocketConnectionAlive()) {
                                Log.e("Reset GPS", "Reset GPS");

                                mTaximeterService.deleteGpsProviderCacheData();
                            }

                            if (Controller != null) {
                                if (serviceState != null) {
                                    // Storing state 7 and the picked-up flag lets updateUI show
                                    // the finish button again after the activity resumes.
                                    Controller.setServiceStateCode(String.valueOf(serviceState));
                                    Controller.setServicePassengerPickedUp(true);

                                    buttonStartTaximeter.setVisibility(View.GONE);
                                    buttonFinishTaximeter.setVisibility(View.GONE);

                                    buttonStart.setVisibility(View.GONE);
                                    buttonNotifyArrival.setVisibility(View.GONE);
                                    buttonFinish.setVisibility(View.VISIBLE);
                                }
                            }

                            // pause receives false here, while the finish and cancel branches pass
                            // true.
                            if (mTaximeterService != null) {
                                Log.e("Pause GPS", "Pause GPS Counter");
                                mTaximeterService.pause(false);
                            }

                            // Redraws from the just-emptied table, so distance and duration show
                            // zero and the fare shows the formula's value at zero totals.
                            updateTaximeterUI("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK)) {
                    try {
                        Bundle bundle = intent.getExtras();

                        Integer serviceState = bundle.getInt(AppSettings.KEY_SERVICE_STATE);

                        // State 3 closes the service: counting is paused, the taximeter rows are
                        // deleted, and the screen hands over to rating or the dashboard.
                        if (serviceState == 3) {
                            if (mTaximeterService != null) {
                                Log.e("Pause GPS", "Pause GPS Counter");
                                mTaximeterService.pause(true);
                            }

                            if (mSQLHelper != null) {
                                mSQLHelper.deleteAllTaximeter();
                            }

                            if (Controller != null) {
                                if (serviceState != null) {
                                    Controller.setServiceStateCode(String.valueOf(serviceState));
                                    // Id, client id and client type are read before
                                    // Controller.finishService() on the next line, so the rating
                                    // screen receives the values of the service being closed.
                                    int serviceId = Controller.getServiceId();
                                    int clientId = Controller.getServiceClientId();
                                    String clientType = Controller.getServiceClientType();
                                    Controller.finishService();

                                    // The socket message uses mVehicleState, so Controller's copy
                                    // of state 1 can be written after the send without changing
                                    // what was sent.
                                    mVehicleState = 1;
                                    sendVehicleState();

                                    Controller.setVehicleStateCode(mVehicleState);

                                    // canRatePassenger selects the next screen; both intents use
                                    // the new-task and from-background flags, and finish() removes
                                    // this activity so the stack does not lead back here.
                                    if (Controller.canRatePassenger()) {
                                        Intent intent1 = new Intent(TaxiServiceTaximeterActivity.this, RatePassengerActivity.class);
                                        intent1.setAction("android.intent.category.HOME");
                                        intent1.addCategory("android.intent.category.LAUNCHER");
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                                        intent1.putExtra(AppSettings.KEY_SERVICE_ID, serviceId);
                                        intent1.putExtra(AppSettings.KEY_SERVICE_CLIENT_ID, clientId);
                                        intent1.putExtra(AppSettings.KEY_SERVICE_CLIENT_TYPE, clientType);

                                        startActivity(intent1);
                                        finish();
                                    } else {
                                        Intent intent1 = new Intent(TaxiServiceTaximeterActivity.this, DashboardActivity.class);
                                        intent1.setAction("android.intent.category.HOME");
                                        intent1.addCategory("android.intent.category.LAUNCHER");
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                                        startActivity(intent1);
                                        finish();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals(AppSettings.BROADCAST_TAXI_SERVICE_CANCELED_ACK)) {
                    try {
                        Bundle bundle = intent.getExtras();

                        Integer serviceState = bundle.getInt(AppSettings.KEY_SERVICE_STATE);

                        // State 4 runs the same teardown as the finish branch without the rating
                        // step and goes straight to the dashboard.
                        if (serviceState == 4) {
                            if (mTaximeterService != null) {
                                Log.e("Pause GPS", "Pause GPS Counter");
                                mTaximeterService.pause(true);
                            }

                            if (mSQLHelper != null) {
                                mSQLHelper.deleteAllTaximeter();
                            }

                            if (Controller != null) {
                                if (serviceState != null) {
                                    Controller.setServiceStateCode(String.valueOf(serviceState));
                                    Controller.finishService();

                                    mVehicleState = 1;
                                    sendVehicleState();

                                    Controller.setVehicleStateCode(mVehicleState);

                                    Intent intent2 = new Intent(TaxiServiceTaximeterActivity.this, DashboardActivity.class);
                                    intent2.setAction("android.intent.category.HOME");
                                    intent2.addCategory("android.intent.category.LAUNCHER");
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                                    startActivity(intent2);
                                    finish();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals(AppSettings.BROADCAST_HAS_INTERNET)) {
                    final Bundle bundle = intent.getExtras();

                    boolean hasInternetAccess = Boolean.valueOf(bundle.getBoolean(AppSettings.HAS_INTERNET));

                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                } else if (action.equals(AppSettings.BROADCAST_CAN_GET_LOCATION)) {
                    final Bundle bundle = intent.getExtras();

                    boolean canGetLocation = Boolean.valueOf(bundle.getBoolean(AppSettings.CAN_GET_LOCATION));

                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                } else if (action.equals(AppSettings.BROADCAST_APP_NEW_VERSION)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A new app version replaces this screen with the download screen at
                            // any trip stage; this branch leaves Controller and the taximeter
                            // service as they are.
                            Intent downlodNewVersionAct = new Intent(TaxiServiceTaximeterActivity.this, DownloadNewVersionActivity.class);

                            startActivity(downlodNewVersionAct);
                            finish();
                        }
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter();

        filter.addAction(AppSettings.BROADCAST_NEW_TAXIMETER);
        filter.addAction(AppSettings.BROADCAST_APP_NEW_VERSION);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_ABOARD_ACK);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_CANCELED_ACK);
        filter.addAction(AppSettings.BROADCAST_TAXI_STATE_ACK);
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_DRIVER_ARRIVED_ACK);
        filter.addAction(AppSettings.BROADCAST_HAS_INTERNET);
        filter.addAction(AppSettings.BROADCAST_CAN_GET_LOCATION);

        // Registered with AppSettings.BROADCAST_PERMISSION, so only senders holding that
        // permission are delivered; the null handler runs onReceive on the main thread, which is
        // why the branches can change views directly.
        registerReceiver(mMyReceiver, filter, AppSettings.BROADCAST_PERMISSION, null);

        // Starting TaximeterService here is what lets the flags-0 bind in onStart connect.
        if (!isTaximeterServiceRunning()) {
            startService(new Intent(this, TaximeterService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; in the code shown only surchargeService starts an activity
        // for a result, with request code 1.
        Log.e("ACTIVITY RESULT", "YES");

        // RESULT_CANCELED is 0 and RESULT_OK is -1, so only an OK result from
        // FinishTaxiServiceActivity resets the trip here.
        if (resultCode != 0) {
            if (resultCode == RESULT_OK) {

                // Local reset similar to resetAfterFinishService, except that it stays on this
                // screen, hides cancel and shows pickup instead of returning to the dashboard.
                mVehicleState = 1;
                sendVehicleState();

                Controller.setVehicleStateCode(mVehicleState);

                Controller.finishService();

                mSQLHelper.deleteAllTaximeter();
                mSQLHelper.deleteAllChatMessages();

                buttonCancel.setVisibility(View.GONE);
                buttonStart.setVisibility(View.VISIBLE);

                mDistanceTraveled     = 0;
                mTimeWaiting          = 0;

                textViewFare.setText("0.00");
                textViewExtras.setText("0.00");
                textViewDistance.setText("0.0");
                textViewDuration.setText("0.0");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only connections that reached onServiceConnected; the receiver registered in
        // onCreate is unregistered on every destroy.
        if (mBoundSocketService) {
            unbindService(mConnection);
            mBoundSocketService = false;
        }

        if (mBoundTaximeterService) {
            unbindService(mTaximeterConnection);
            mBoundTaximeterService = false;
        }

        unregisterReceiver(mMyReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // MyApplication.activityPaused and activityResumed bracket the visible period, so these
        // two overrides must stay paired.
        MyApplication.activityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        MyApplication.activityResumed();
        // updateUI runs on every resume. When Controller holds no service of either kind it clicks
        // the start-taximeter button, so returning to this screen with nothing active opens a new
        // taximeter trip.
        updateUI();
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Both binds use flags 0 and attach only to services that are already running; onStart
        // runs on every return to the foreground.
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, mConnection, 0);

        Intent intent2 = new Intent(this, TaximeterService.class);
        bindService(intent2, mTaximeterConnection, 0);
        super.onStart();
    }

    /**
     * Applies one formula node. Arithmetic operators use only number1 and number2; comparison
     * operators select number3 when the test holds and number4 otherwise, so ">" with 5, 3, 10, 20
     * gives 10 and with 2, 3, 10, 20 gives 20. Division by zero and any unknown or empty operator
     * give 0.
     */
    private double executeOperation(double number1, double number2, double number3, double number4, String operator) {
        double result = 0;
        if (TextUtils.equals(operator, "+")) {
            result = number1 + number2;
        } else if (TextUtils.equals(operator, "-")) {
            result = number1 - number2;
        } else if (TextUtils.equals(operator, "*")) {
            result = number1 * number2;
        } else if (TextUtils.equals(operator, "/")) {
            // A zero divisor gives 0 rather than Infinity or NaN, which would otherwise reach the
            // int cast of the fare.
            if (number2 != 0) {
                result = number1 / number2;
            } else {
                result = 0;
            }
        } else if (TextUtils.equals(operator, ">")) {
            if (number1 > number2) {
                result = number3;
            } else {
                result = number4;
            }
        } else if (TextUtils.equals(operator, ">=")) {
            if (number1 >= number2) {
                result = number3;
            } else {
                result = number4;
            }
        } else if (TextUtils.equals(operator, "<")) {
            if (number1 < number2) {
                result = number3;
            } else {
                result = number4;
            }
        } else if (TextUtils.equals(operator, "<=")) {
            if (number1 <= number2) {
                result = number3;
            } else {
                result = number4;
            }
        } else if (TextUtils.equals(operator, "==")) {
            // Equality compares doubles exactly, so a node testing 0.1 + 0.2 == 0.3 takes number4.
            if (number1 == number2) {
                result = number3;
            } else {
                result = number4;
            }
        } else if (TextUtils.equals(operator, "!=")) {
            if (number1 != number2) {
                result = number3;
            } else {
                result = number4;
            }
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Sends mobileFinishTaxiService with ids, position, voucher data and taximeter totals. Nothing
     * is torn down here: the FINISHED_ACK branch of the receiver closes the service when the
     * server answers with state 3.
     */
    private void finishTaxiServiceAndBilling() {
        if (mSocketService != null) {
            if (mSocketService.isSocketConnectionAlive()) {
                try {
                    JSONObject emitJsonObject = new JSONObject();

                    emitJsonObject.put("code", 1);
                    emitJsonObject.put("action", "mobileFinishTaxiService");

                    JSONObject dataJsonObject = new JSONObject();

                    dataJsonObject.put("service_id",         Controller.getServiceId());
                    dataJsonObject.put("user_id",            Controller.getUserId());
                    dataJsonObject.put("company_id",         Controller.getCompanyId());
                    dataJsonObject.put("vehicle_id",         Controller.getVehicleId());
                    dataJsonObject.put("passenger_id",       Controller.getServiceClientId());
                    dataJsonObject.put("gps_device_id",      Controller.getGpsDeviceID());
                    dataJsonObject.put("vehicle_status_code",Controller.getVehicleStateCode());
                    dataJsonObject.put("service_status",     3);
                    dataJsonObject.put("latitude",           mSocketService.getLatitude());
                    dataJsonObject.put("longitude",          mSocketService.getLongitude());
                    dataJsonObject.put("service_type",       Controller.getServicePaymentMode());

                    dataJsonObject.put("voucher_billing_mode", Controller.getVoucherBillingMode());
                    dataJsonObject.put("voucher_book_code", Controller.getVoucherBookCode());
                    dataJsonObject.put("voucher_code", Controller.getVoucherCode());
                    dataJsonObject.put("voucher_company_code", Controller.getVoucherCompanyCode());
                    dataJsonObject.put("voucher_company_id", Controller.getVoucherCompanyId());
                    dataJsonObject.put("trip_minimum_cost", Controller.getTarifaMinima());


                    // Flag pull, voucher value and units are read from Controller, where
                    // requestVoucherInformation stores them when a voucher is accepted.
                    double flagPull             = Controller.getFlagPullMoney();
                    double voucherValueDriver = Controller.getVoucherValueDriver();
                    double voucherUnits         = Controller.getVoucherUnits();

                    dataJsonObject.put("flag_pull", flagPull);
                    // trip_initial_cost and voucher_value both carry getVoucherValueDriver.
                    dataJsonObject.put("trip_initial_cost", voucherValueDriver);
                    dataJsonObject.put("trip_cost", Controller.getTripCost());
                    dataJsonObject.put("voucher_units", voucherUnits);
                    dataJsonObject.put("voucher_value", voucherValueDriver);
                    dataJsonObject.put("tip_value", Controller.getTip());

                    // Taximeter figures come from the last updateTaximeterUI run; units go out as
                    // 0 here, while both uploads send mUnits.
                    dataJsonObject.put("app_taximeter_cost", mTaximeter);
                    dataJsonObject.put("app_taximeter_units", 0);
                    dataJsonObject.put("app_taximeter_distance", mDistanceTraveled);
                    dataJsonObject.put("app_taximeter_time", mTimeWaiting);

                    dataJsonObject.put("surcharge", Controller.getTripSurcharge());
                    dataJsonObject.put("discount", Controller.getTripDiscount());

                    dataJsonObject.put("json_service_liquidation", Controller.getJsonStringObjectLiquidation());
                    dataJsonObject.put("json_taximeter_configuration", Controller.getJsonStringTaximeterConfigurationResponse().toString());

                    // Hours come from the per-hour dialog and stay 0 when that dialog was not
                    // used.
                    dataJsonObject.put("hours_waiting", mHoursWaiting);
                    dataJsonObject.put("hours_riding", mHoursRiding);

                    dataJsonObject.put("lang", "english");
                    dataJsonObject.put("time_zone", 5);

                    emitJsonObject.put("data", dataJsonObject);

                    mSocketService.sendMessage(emitJsonObject.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With the socket down nothing is sent and the driver has to press finish again;
                // payment mode 2 also gets a dialog before the common toast.
                if (Controller.getServicePaymentModeCode() == 2) {
                    AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
                    alertDialog.setTitle(getString(R.string.taxi_service_voucher_no_internet_connection_title));
                    alertDialog.setMessage(getString(R.string.taxi_service_voucher_no_internet_connection_message));
                    alertDialog.show();
                }

                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            // With no socket service bound, the bind is re-issued so a later press can succeed;
            // this press sends nothing.
            bindService(new Intent(TaxiServiceTaximeterActivity.this, SocketService.class), mConnection, 0);
            Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server to mark the passenger as picked up; the ABOARD_ACK broadcast with state 7
     * then switches the buttons. When Controller.hasPedirCodigo() is true a connected press only
     * vibrates.
     */
    private class AboardServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            if (mSocketService != null) {
                if (mSocketService.isSocketConnectionAlive()) {
                    if (!Controller.hasPedirCodigo()) {
                        try {
                            JSONObject emitJsonObject = new JSONObject();

                            emitJsonObject.put("code", 1);
                            emitJsonObject.put("action", "mobileNotifyTaxiServicePassengerPickedUp");

                            JSONObject dataJsonObject = new JSONObject();

                            dataJsonObject.put("service_id",         Controller.getServiceId());
                            dataJsonObject.put("user_id",            Controller.getUserId());
                            dataJsonObject.put("company_id",         Controller.getCompanyId());
                            dataJsonObject.put("gps_device_id",      Controller.getGpsDeviceID());
                            dataJsonObject.put("vehicle_id",         Controller.getVehicleId());
                            dataJsonObject.put("vehicle_status_code",Controller.getVehicleStateCode());
                            dataJsonObject.put("service_status",     3);
                            dataJsonObject.put("latitude",           mSocketService.getLatitude());
                            dataJsonObject.put("longitude",          mSocketService.getLongitude());

                            dataJsonObject.put("lang", "english");
                            dataJsonObject.put("time_zone", 5);

                            emitJsonObject.put("data", dataJsonObject);

                            mSocketService.sendMessage(emitJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(TaxiServiceTaximeterActivity.this, SocketService.class);
                bindService(intent, mConnection, 0);

                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends mobileNotifyTaxiServiceDriverArrival with state 2 and swaps arrival for pickup at
     * once, without waiting for the DRIVER_ARRIVED acknowledgement, which sets the same buttons.
     */
    private class WaitingClientClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            if (mSocketService != null) {
                if (mSocketService.isSocketConnectionAlive()) {
                    try {
                        JSONObject emitJsonObject = new JSONObject();

                        emitJsonObject.put("code", 1);
                        emitJsonObject.put("action", "mobileNotifyTaxiServiceDriverArrival");

                        JSONObject dataJsonObject = new JSONObject();

                        dataJsonObject.put("service_id",         Controller.getServiceId());
                        dataJsonObject.put("user_id",            Controller.getUserId());
                        dataJsonObject.put("company_id",         Controller.getCompanyId());
                        dataJsonObject.put("vehicle_id",         Controller.getVehicleId());
                        dataJsonObject.put("gps_device_id",      Controller.getGpsDeviceID());
                        dataJsonObject.put("service_status",     2);
                        dataJsonObject.put("vehicle_status_code",Controller.getVehicleStateCode());
                        dataJsonObject.put("latitude",           mSocketService.getLatitude());
                        dataJsonObject.put("longitude",          mSocketService.getLongitude());

                        dataJsonObject.put("lang", "english");
                        dataJsonObject.put("time_zone", 5);

                        emitJsonObject.put("data", dataJsonObject);

                        mSocketService.sendMessage(emitJsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A disabled button fires no clicks, so a second quick tap sends no second
                    // notice; updateUI later changes only its visibility, so if it is shown again
                    // it stays disabled for the life of this activity.
                    buttonNotifyArrival.setEnabled(false);
                    buttonNotifyArrival.setVisibility(View.GONE);

                    // The buttons change even when the send throws, since both catches only print
                    // the stack trace.
                    buttonStart.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(TaxiServiceTaximeterActivity.this, SocketService.class);
                bindService(intent, mConnection, 0);

                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Toggles counting by passing the inverse of isPaused() to pause; with the service unbound the
     * press only vibrates.
     */
    private class PauseTaximeterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            if (mTaximeterService != null) {
                mTaximeterService.pause(!mTaximeterService.isPaused());
            }
        }
    }

    /**
     * Opens FinishTaxiServiceActivity with the current fare, tariff name and payment mode; its
     * RESULT_OK comes back to onActivityResult, which closes the service locally.
     */
    public void surchargeService() {
        Intent intent = new Intent(TaxiServiceTaximeterActivity.this, FinishTaxiServiceActivity.class);

        Bundle bundle = new Bundle();
        bundle.putDouble(AppSettings.KEY_TARIFF_VALUE, mTaximeter);
        bundle.putString(AppSettings.KEY_TARIFF_NAME, Controller.getTariffName());
        bundle.putInt(AppSettings.KEY_SERVICE_PAYMENT_MODE_CODE, Controller.getServicePaymentModeCode());
        intent.putExtras(bundle);

        startActivityForResult(intent, 1);
    }

    /**
     * Emits mobileVehicleStatus with mVehicleState and a fresh socket position. With the socket
     * service missing or offline it returns silently, so the server misses that change while each
     * caller still stores the code in Controller.
     */
    private void sendVehicleState() {
        if (mSocketService != null) {
            if (mSocketService.isSocketConnectionAlive()) {
                // updateGPSPosition dereferences mSocketService, which the check above guarantees
                // is set.
                updateGPSPosition();

                try {
                    JSONObject emitJsonObject = new JSONObject();

                    emitJsonObject.put("code", 1);
                    emitJsonObject.put("action", "mobileVehicleStatus");

                    JSONObject dataJsonObject = new JSONObject();

                    dataJsonObject.put("user_id",             Controller.getUserId());
                    dataJsonObject.put("company_id",          Controller.getCompanyId());
                    dataJsonObject.put("vehicle_id",          Controller.getVehicleId());
                    dataJsonObject.put("vehicle_status_code", mVehicleState);
                    dataJsonObject.put("latitude",            mLatitude);
                    dataJsonObject.put("longitude",           mLongitude);
                    dataJsonObject.put("service_id",          Controller.getServiceId());
                    dataJsonObject.put("service_unique_id",   Controller.getServiceUniqueId());

                    // Reports the missed-accept id that onCreate reset to 0.
                    dataJsonObject.put("id_service_accepted_missed", Controller.getLastServiceAcceptedMissed());

                    emitJsonObject.put("data", dataJsonObject);

                    mSocketService.sendMessage(emitJsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Disables pickup and cancel when show is true and re-enables them when false; in the code
     * shown only the stop task's onCancelled calls it.
     */
    private void showProgress(final boolean show) {
        buttonStart.setEnabled(!show);
        buttonCancel.setEnabled(!show);
    }

    /**
     * Formats distance and time with the factor, round count and abbreviation from the display
     * formula; distance 1250 with factor 0.001 becomes 1.25 before Utils.round is applied with the
     * round count.
     */
    private String strDisplayTaximeterVariables(double distance, double time) {
        String variables;
        try {
            JSONObject jsonObject = new JSONObject(mTaximeterVariablesFormulaJsonString);
            JSONObject jsonFormulaDistance = jsonObject.getJSONObject("distance");
            JSONObject jsonFormulaTime = jsonObject.getJSONObject("time");
            double distanceFactor = jsonFormulaDistance.getDouble("factor");
            int distanceRound = jsonFormulaDistance.getInt("round");
            String distanceAbbreviated = jsonFormulaDistance.getString("abbreviated");
            double timeFactor = jsonFormulaTime.getDouble("factor");
            int timeRound = jsonFormulaTime.getInt("round");
            String timeAbbreviated = jsonFormulaTime.getString("abbreviated");

            variables = String.valueOf(Utils.round(distanceFactor * distance, distanceRound)) + " " + distanceAbbreviated
                    + " - " + String.valueOf(Utils.round(time * timeFactor, timeRound)) + " " + timeAbbreviated;
        } catch (JSONException e) {
            // If any key is absent or the JSON does not parse, the raw values pass through
            // Utils.round with 0 decimals and get fixed "mt" and "mi" suffixes.
            variables = String.valueOf(Utils.round(distance, 0)) + " mt - " + String.valueOf(Utils.round(time, 0)) + " mi";
            e.printStackTrace();
        }

        return variables;
    }

    private class CancelServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The socket is checked before showing the reason list and again when a reason is
            // chosen, because the connection can drop while the dialog is open.
            if (mSocketService != null) {
                if (mSocketService.isSocketConnectionAlive()) {
                    final List<String> cancelServiceReasonsList = Arrays.asList(getResources().getStringArray(R.array.taxi_service_option_list_dialog_cancel_service_reason));
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TaxiServiceTaximeterActivity.this, R.style.AlertDialogCustom));

                    builder.setTitle(R.string.taxi_service_text_view_dialog_cancel_service_title)
                        .setCancelable(true)
                        .setItems(R.array.taxi_service_option_list_dialog_cancel_service_reason, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int index) {
                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(100);

                                if (mSocketService != null) {
                                    if (mSocketService.isSocketConnectionAlive()) {
                                        try {
                                            JSONObject emitJsonObject = new JSONObject();

                                            emitJsonObject.put("code", 1);
                                            emitJsonObject.put("action", "mobileCancelTaxiService");

                                            JSONObject dataJsonObject = new JSONObject();

                                            // the same reason code is sent whichever reason is picked
                                            dataJsonObject.put("reason_code", 11);
                                            dataJsonObject.put("service_id", Controller.getServiceId());
                                            dataJsonObject.put("user_id", Controller.getUserId());
                                            dataJsonObject.put("company_id", Controller.getCompanyId());
                                            dataJsonObject.put("vehicle_id", Controller.getVehicleId());
                                            dataJsonObject.put("gps_device_id", Controller.getGpsDeviceID());
                                            dataJsonObject.put("vehicle_status_code", Controller.getVehicleStateCode());
                                            dataJsonObject.put("service_status", 4);
                                            dataJsonObject.put("latitude", mSocketService.getLatitude());
                                            dataJsonObject.put("longitude", mSocketService.getLongitude());

                                            dataJsonObject.put("lang", "english");
                                            dataJsonObject.put("time_zone", 5);

                                            emitJsonObject.put("data", dataJsonObject);

                                            // Teardown waits for the CANCELED_ACK broadcast with
                                            // state 4; if the server never answers, the screen
                                            // stays as it is.
                                            mSocketService.sendMessage(emitJsonObject.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Intent intent = new Intent(TaxiServiceTaximeterActivity.this, SocketService.class);
                                    bindService(intent, mConnection, 0);

                                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    builder.create().show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_connection), Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(TaxiServiceTaximeterActivity.this, SocketService.class);
                bindService(intent, mConnection, 0);

                Toast.makeText(getApplicationContext(), getString(R.string.txt_socket_service_no_socket_service), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * The taxi-service finish goes straight to finishTaxiServiceAndBilling, the same path the
     * voucher dialog uses after a voucher is accepted.
     */
    private class FinishServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            finishTaxiServiceAndBilling();
        }
    }

    /**
     * Creates a driver-started trip: a new unique id, a local service record, Controller flags,
     * vehicle state 4 and the background upload of the origin. updateUI also triggers it through
     * performClick when the screen resumes with no service.
     */
    private class StartTaximeterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            // The GPS cache is reset only with a live socket, matching the ABOARD_ACK branch.
            if (mTaximeterService != null && mSocketService != null && mSocketService.isSocketConnectionAlive()) {
                mTaximeterService.deleteGpsProviderCacheData();
            }

            // The new id is stored in Controller through both setTaximeterServiceUniqueID and
            // setTaxiServiceUniqueID below; updateTaximeterUI keeps only rows whose id equals
            // getTaxiServiceUniqueID.
            String serviceUniqueId = Controller.createUniqueServiceID();

            // Save service on database
            JSONObject conductorServiceUponReceivingJson = new JSONObject(); // Driver Service
            JSONObject conductorServiceJson              = new JSONObject(); // Service
            JSONObject conductorServiceClientJson        = new JSONObject(); // Passenger
            JSONObject conductorServiceConfigurationJson = new JSONObject(); // Config
            JSONObject taximeterServiceJson = new JSONObject(); // Taximeter trip

            try {
                // Local copy of a service record: id 0 until the server answers, typeCode 5 and
                // statusCode 7 matching the codes passed to saveService, empty addresses that the
                // start and stop tasks resolve, and all four timestamps set to now.
                conductorServiceJson.put("id", 0);
                conductorServiceJson.put("uniqueId", serviceUniqueId);
                conductorServiceJson.put("typeCode", 5);
                conductorServiceJson.put("statusCode", 7);
                conductorServiceJson.put("remoteStatusCode", 0);
                conductorServiceJson.put("idAssignmentMode", 2);
                conductorServiceJson.put("idPaymentMode", 1);
                conductorServiceJson.put("tripCode", 0);
                conductorServiceJson.put("voucherCode", 0);
                conductorServiceJson.put("voucherBillingMode", "money");
                conductorServiceJson.put("voucherValue", 0);
                conductorServiceJson.put("voucherUnits", 0);
                conductorServiceJson.put("observations", "");

                conductorServiceJson.put("originAddress", "");
                conductorServiceJson.put("originAddressComplement", "");
                conductorServiceJson.put("originCity", "");

                conductorServiceJson.put("originLatitude", 0);
                conductorServiceJson.put("originLongitude", 0);

                conductorServiceJson.put("destinyAddress", "");
                conductorServiceJson.put("destinyAddressComplement", "");
                conductorServiceJson.put("destinyCity", "");
                conductorServiceJson.put("destinyLatitude", 0);
                conductorServiceJson.put("destinyLongitude", 0);

                conductorServiceJson.put("startedAt", Utils.currentDateTimeString());
                conductorServiceJson.put("arrivedAt", Utils.currentDateTimeString());
                conductorServiceJson.put("finishedAt", Utils.currentDateTimeString());
                conductorServiceJson.put("createdAt", Utils.currentDateTimeString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // The passenger section holds the driver's own name and phone. If the socket
                // service is not bound yet the position calls throw, and the catch leaves the
                // object without coordinates.
                conductorServiceClientJson.put("name", Controller.getDriverName());
                conductorServiceClientJson.put("lastname", Controller.getDriverLastame());
                conductorServiceClientJson.put("cellphoneNumber", Controller.getDriverMobileNumber());

                conductorServiceClientJson.put("originLatitude", mSocketService.getLatitude());
                conductorServiceClientJson.put("originLongitude", mSocketService.getLongitude());


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A configuration string that does not parse leaves the empty object created
                // above, so saveService still receives valid JSON text.
                conductorServiceConfigurationJson = new JSONObject(Controller.getJsonStringTaximeterConfigurationResponse());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject data = new JSONObject();

            try {
                data.put("service", conductorServiceJson);
                data.put("passenger", conductorServiceClientJson);
                data.put("configuration", conductorServiceConfigurationJson);

                // taximeterValues starts as an empty object; readings are kept as database rows,
                // not inside this JSON.
                conductorServiceUponReceivingJson.put("taximeterValues", taximeterServiceJson);
                conductorServiceUponReceivingJson.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // saveService returns the local row id, which the voucher dialogs later use through
            // Controller.getServiceLocalID() to rewrite this row.
            mServiceLocalID = mSQLHelper.saveService(
                    Controller.getUserId(),
                    Controller.getVehicleId(),
                    serviceUniqueId,
                    conductorServiceUponReceivingJson.toString(),
                    conductorServiceConfigurationJson.toString(),
                    taximeterServiceJson.toString(),
                    Utils.currentDateTimeString(),
                    "tipo-servicio-taximetro",
                    5,
                    "estado-servicio-en-curso",
                    7,
                    "modo-asignacion-directo");

            Controller.setJsonStringTaximeterServiceResponse(conductorServiceUponReceivingJson.toString());

            // setHasATaximeterService(true) is what sends updateUI to its taximeter branch on
            // later resumes.
            Controller.setHasATaximeterService(true);
            Controller.setServiceLocalID(mServiceLocalID);

            Controller.setTaximeterServiceUniqueID(serviceUniqueId);
            Controller.setTaxiServiceUniqueID(serviceUniqueId);

            buttonStartTaximeter.setVisibility(View.GONE);
            buttonFinishTaximeter.setVisibility(View.VISIBLE);

            buttonStart.setVisibility(View.GONE);
            buttonNotifyArrival.setVisibility(View.GONE);
            buttonFinish.setVisibility(View.GONE);

            // State 4 is sent now and again by markVehicleOccupied after the upload finishes.
            mVehicleState = 4;
            sendVehicleState();

            Controller.setVehicleStateCode(mVehicleState);

            DecimalFormat decimalFormat = new DecimalFormat("#");

            if (Controller.getTaximeterCalculationModeCode() == 1) {
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                nf.setMinimumFractionDigits(0);
                String moneyString = nf.format(mTaximeterUnitsFlag);

                textViewFare.setText(moneyString);
            } else {
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                nf.setMinimumFractionDigits(0);
                String moneyString = nf.format(mTaximeterUnitsFlag);

                textViewFare.setText(moneyString);
            }

            // Displays start from zero; the next NEW_TAXIMETER broadcast replaces them with
            // computed values.
            textViewDistance.setText("0.0");
            textViewDuration.setText("0.0");

            textViewFare.setText("0.00");
            textViewExtras.setText("0.00");

            // Geocoding and the blocking HTTP post run in the task's background thread, away from
            // the main thread.
            mTaskCreateService = new StartTaximeterServiceTask();
            mTaskCreateService.execute((Void) null);
        }
    }

    /**
     * Finish time, state "3" and the current fare are stored in Controller before the task starts,
     * because the task reads the state code and finish time from Controller when it builds the
     * upload.
     */
    private class StopTaximeterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            Controller.setServiceFinishedAt(Utils.currentDateTimeString());
            Controller.setServiceStateCode("3"); // service finished
            Controller.setTripCost(mTaximeter);

            mTaskFinishService = new StopTaximeterServiceTask();
            mTaskFinishService.execute((Void) null);
        }
    }

    /**
     * Copies the socket position into the fields sendVehicleState sends; callers must make sure
     * mSocketService is not null.
     */
    private void updateGPSPosition() {
        mLatitude  = mSocketService.getLatitude();
        mLongitude = mSocketService.getLongitude();
    }

    /**
     * Recomputes everything from scratch: rows for Controller.getServiceUniqueId() are loaded,
     * filtered again by getTaxiServiceUniqueID(), summed into time and distance, converted to
     * units and fed to the formula, and the fare and display values are written to the text views.
     */
    private void updateTaximeterUI(String taximeterLine) {
        String taximeterServiceUniqueID = Controller.getServiceUniqueId();

        // An id of "0" means there is no service to meter, and the views keep their current text.
        if (!TextUtils.equals(taximeterServiceUniqueID, "0")) {
            int records = 0;

            List<MyTaximeterTracking> myTaximeterTrackingList = null;

            // If the query throws, records stays 0 and the totals below become zero rather than
            // keeping the previous ones.
            try {
                myTaximeterTrackingList = mSQLHelper.getTaximetersByServiceUniqueId(taximeterServiceUniqueID);
                records = myTaximeterTrackingList.size();
            } catch (Exception e) {
                e.printStackTrace();
            }

            double totalDistance = 0;
            double totalTime = 0;

            for (int taximeter = 0; taximeter < records; taximeter++) {
                MyTaximeterTracking myTaximeterTracking = myTaximeterTrackingList.get(taximeter);

                // Rows are counted only when their id also matches the taxi service id, and only
                // the metrics TIME and DISTANCE are summed; other metric names are skipped.
                if (TextUtils.equals(myTaximeterTracking.getServiceUniqueId(), Controller.getTaxiServiceUniqueID())) {
                    if (myTaximeterTracking.getMetric().equals("TIME")) {
                        totalTime += myTaximeterTracking.getValue();
                    } else if (myTaximeterTracking.getMetric().equals("DISTANCE")) {
                        totalDistance += myTaximeterTracking.getValue();
                    }
                }
            }

            // These fields must be set before makeOperationJSON runs, because variableValue reads
            // tiempo and distancia from them.
            mTimeWaiting = totalTime;
            mDistanceTraveled = totalDistance;

            // The int casts drop the fraction: distance 1250 over a range of 100 gives 12, and
            // time 95000 divided by 1000 and by a range of 30 gives 3.16, so 3. A zero range makes
            // a positive total infinite and the cast yields Integer.MAX_VALUE; 0 over 0 is NaN and
            // casts to 0.
            double unityDistance = (int) (mDistanceTraveled / mDistanceUnityRange);
            double unityTime = (int) (mTimeWaiting / 1000 / mTimeUnityRange);

            double result = 0;
            try {
                // Any JSON problem leaves result at 0, so in calculation mode 1 the fare shows 0
                // rather than the previous value.
                JSONObject jsonObject = new JSONObject(mTaximeterFormulaJsonString);
                JSONObject jsonFormula = jsonObject.getJSONObject("taximetro");
                result = makeOperationJSON(jsonFormula);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The cast drops the fraction, so a formula result of 4567.8 is stored as 4567.
            mTaximeter = (int) result;

            DecimalFormat decimalFormat = new DecimalFormat("#");

            // Mode 1 shows the formula result; any other mode discards it and prices units through
            // Utils.units2CostBucaramanga, e.g. 12 distance units plus 3 time units plus 25 flag
            // units gives 40. NumberFormat uses the default locale with grouping and no decimals,
            // so 4567 shows as 4,567 in an English locale.
            if (Controller.getTaximeterCalculationModeCode() == 1) {
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                nf.setMinimumFractionDigits(0);
                String moneyString = nf.format(mTaximeter);

                textViewFare.setText(moneyString);
            } else {
                double tarifaMinima = Controller.getTarifaMinima();
                mUnits = unityDistance + unityTime + mTaximeterUnitsFlag;

                mTaximeter = (int) Utils.units2CostBucaramanga(mUnits, mTaximeterUnitsFlag, tarifaMinima, mDistanceConversionUnity);

                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                nf.setMinimumFractionDigits(0);
                String moneyString = nf.format(mTaximeter);

                textViewFare.setText(moneyString);
            }

            try {
                JSONObject jsonObject = new JSONObject(mTaximeterVariablesFormulaJsonString);
                JSONObject jsonFormulaDistance = jsonObject.getJSONObject("distance");
                JSONObject jsonFormulaTime = jsonObject.getJSONObject("time");
                double distanceFactor = jsonFormulaDistance.getDouble("factor");
                int distanceRound = jsonFormulaDistance.getInt("round");
                String distanceAbbreviarted = jsonFormulaDistance.getString("abbreviated");
                double timeFactor = jsonFormulaTime.getDouble("factor");
                int timeRound = jsonFormulaTime.getInt("round");
                String timeAbbreviarted = jsonFormulaTime.getString("abbreviated");

                // Distance is shown from the raw distance total times its factor, while duration
                // is shown from the time unit count times its factor, not from the raw time total.
                double distanceFactored = distanceFactor * totalDistance;
                double timeFactored = timeFactor * unityTime;

                distanceFactored = Utils.round(distanceFactored, distanceRound);
                timeFactored = Utils.round(timeFactored, timeRound);

                String distance = String.valueOf(distanceFactored);
                String duration = String.valueOf(timeFactored);

                textViewDistance.setText(distance);
                textViewDuration.setText(duration);

            } catch (JSONException e) {
                // A display formula error leaves the previous distance and duration texts, while
                // the fare above has already been updated.
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans running services for TaximeterService by class name; on newer platform versions
     * getRunningServices reports only this app's own services, which is enough here.
     */
    private boolean isTaximeterServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TaximeterService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a formula leaf to a number: eight fixed names read the tariff fields and the current
     * totals, other strings are parsed when Utils.isNumeric accepts them, and anything else,
     * including an unknown name, gives 0.
     */
    private double variableValue(String variable) {
        double value = 0;
        if (TextUtils.equals(variable, "banderazo_precio")) {
            value = mTaximeterMoneyFlag;
        } else if (TextUtils.equals(variable, "banderazo_unidad")) {
            value = mTaximeterUnitsFlag;
        } else if (TextUtils.equals(variable, "unidad_distancia")) {
            value = mDistanceUnityRange;
        } else if (TextUtils.equals(variable, "unidad_tiempo")) {
            value = mTimeUnityRange;
        } else if (TextUtils.equals(variable, "costo_unidad_distancia")) {
            value = mDistanceConversionUnity;
        } else if (TextUtils.equals(variable, "costo_unidad_tiempo")) {
            value = mTimeConversionUnity;
        } else if (TextUtils.equals(variable, "tiempo")) {
            value = mTimeWaiting;
        } else if (TextUtils.equals(variable, "distancia")) {
            value = mDistanceTraveled;
        } else if (Utils.isNumeric(variable)) {
            try {
                value = Double.parseDouble(variable);
            } catch (Exception e) {
            }
        }

        return value;
    }

    /**
     * Evaluates a node recursively: operacion, operands numero1 to numero4, and optional funcion
     * with decimales. Each operand is a nested node, evaluated first, or a literal or name
     * resolved by variableValue; an absent operand counts as 0. Example: {operacion "+", numero1
     * "banderazo_precio", numero2 {operacion "*", numero1 "distancia", numero2
     * "costo_unidad_distancia"}} with flag 3000, distance 1200 and cost 2 gives 3000 + 2400 =
     * 5400.
     */
    private double makeOperationJSON(JSONObject jsonObject) {
        double result = 0;

        String operator = "";
        double number1 = 0;
        double number2 = 0;
        double number3 = 0;
        double number4 = 0;
        String function = "";
        int roundDecimals = 0;

        // Absent keys keep the defaults: no operacion makes executeOperation return 0, no funcion
        // skips rounding, and no decimales means 0 decimals for round.
        try {
            operator = jsonObject.getString("operacion");
        } catch (Exception e) {
        }

        try {
            function = jsonObject.getString("funcion");
        } catch (Exception e) {
        }

        try {
            roundDecimals = jsonObject.getInt("decimales");
        } catch (Exception e) {
        }

        String numeroEvaluar = "0";

        try {
            // getJSONObject throws for a plain value, which routes to the catch; getString there
            // turns a number or string literal into text for variableValue.
            number1 = makeOperationJSON(jsonObject.getJSONObject("numero1"));
        } catch (Exception e) {
            try {
                numeroEvaluar = jsonObject.getString("numero1");
            } catch (JSONException e1) {
            }
            number1 = variableValue(numeroEvaluar);
        }

        // Reset between operands so an absent numero2 reads as "0" instead of reusing the text of
        // numero1.
        numeroEvaluar = "0";

        try {
            number2 = makeOperationJSON(jsonObject.getJSONObject("numero2"));
        } catch (Exception e) {
            try {
                numeroEvaluar = jsonObject.getString("numero2");
            } catch (JSONException e1) {
            }
            number2 = variableValue(numeroEvaluar);
        }

        numeroEvaluar = "0";

        try {
            number3 = makeOperationJSON(jsonObject.getJSONObject("numero3"));
        } catch (Exception e) {
            try {
                numeroEvaluar = jsonObject.getString("numero3");
            } catch (JSONException e1) {
            }
            number3 = variableValue(numeroEvaluar);
        }

        numeroEvaluar = "0";

        try {
            number4 = makeOperationJSON(jsonObject.getJSONObject("numero4"));
        } catch (Exception e) {
            try {
                numeroEvaluar = jsonObject.getString("numero4");
            } catch (JSONException e1) {
            }
            number4 = variableValue(numeroEvaluar);
        }

        result = executeOperation(number1, number2, number3, number4, operator);

        // round goes through Utils.round with decimales; floor is an int cast, which cuts toward
        // zero, so 12.9 becomes 12 and -2.5 becomes -2.
        if (TextUtils.equals(function, "round")) {
            result = Utils.round(result, roundDecimals);
        } else if (TextUtils.equals(function, "floor")) {
            result = (int) result;
        }

        return result;
    }

    /**
     * Sets button visibility from Controller. A taximeter trip shows finish-taximeter in state 7;
     * a taxi service shows arrival or pickup in states 1 and 2 depending on
     * getServiceDriverArrived, and finish in state 7. Other state codes leave the buttons inside
     * the switch as they were.
     */
    public void updateUI() {
        Log.e("getServiceStateCode()", String.valueOf(Controller.getServiceStateCode()));

        if (Controller.hasATaximeterService()) {
            Log.e("hasATaximeterService()", "YES");

            switch (Controller.getServiceStateCode()) {
                case 7:

                    buttonStartTaximeter.setVisibility(View.GONE);
                    buttonFinishTaximeter.setVisibility(View.VISIBLE);
                    break;
            }

            buttonStart.setVisibility(View.GONE);
            buttonNotifyArrival.setVisibility(View.GONE);
            buttonFinish.setVisibility(View.GONE);
        } else if (Controller.hasATaxiService()) {
            Log.e("hasATaxiService()", "YES");

            switch (Controller.getServiceStateCode()) {
                case 1:
                case 2:

                    buttonFinish.setVisibility(View.GONE);

                    if (Controller.getServiceDriverArrived()) {
                        Log.e("getServiceDriverArrived", "YES");
                        buttonStart.setVisibility(View.VISIBLE);
                        buttonNotifyArrival.setVisibility(View.GONE);
                    } else {
                        Log.e("getServiceDriverArrived", "NO");
                        buttonStart.setVisibility(View.GONE);
                        buttonNotifyArrival.setVisibility(View.VISIBLE);
                    }
                    break;
                case 7:

                    buttonStart.setVisibility(View.GONE);
                    buttonNotifyArrival.setVisibility(View.GONE);
                    buttonFinish.setVisibility(View.VISIBLE);
                    break;
            }

            buttonStartTaximeter.setVisibility(View.GONE);
            buttonFinishTaximeter.setVisibility(View.GONE);
        } else {
            // With no service of either kind, the buttons are shown as during a taximeter trip and
            // performClick starts one right away, with its vibration, local record and upload.
            Log.e("else", "YES");
            buttonStartTaximeter.setVisibility(View.GONE);
            buttonFinishTaximeter.setVisibility(View.VISIBLE);

            buttonStart.setVisibility(View.GONE);
            buttonNotifyArrival.setVisibility(View.GONE);
            buttonFinish.setVisibility(View.GONE);

            buttonStartTaximeter.performClick();
        }
    }

    /**
     * Resolves the trip origin and posts it to synchronizeTaximeterService; onPostExecute then
     * reports vehicle state 4 on the main thread.
     */
    private class StartTaximeterServiceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            Geocoder geocoder;
            List<Address> addresses;

            geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

            boolean resolveOK = false;

            // These locals shadow the activity fields. Without a bound socket service both stay 0,
            // and that point is geocoded and stored as the origin.
            double mLatitude  = 0;
            double mLongitude = 0;

            if (mSocketService != null) {
                mLatitude  = mSocketService.getLatitude();
                mLongitude = mSocketService.getLongitude();
            }

            String address = "";
            String addressComplement = "";
            String country  = "";
            String countryCode  = "";
            String administrativeAreaLevel2 = "";
            String cityName = "";

            try {
                // Any exception from the platform geocoder, including a null result list reaching
                // size(), switches to the web geocoding request in the catch.
                addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);

                if (addresses.size() > 0)
                {
                    address = addresses.get(0).getAddressLine(0);

                    country = addresses.get(0).getCountryName();
                    countryCode = addresses.get(0).getCountryCode();
                    addressComplement = "";
                    administrativeAreaLevel2 = "";

                    String addressLine = addresses.get(0).getAddressLine(1);

                    try {
                        cityName = addressLine.split(",")[0];
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    if (addresses.get(0).getLocality() != null) {
                        cityName = addresses.get(0).getLocality();
                    }

                    administrativeAreaLevel2 = addresses.get(0).getSubAdminArea();

                    addressComplement = addresses.get(0).getAddressLine(1);

                    // The three checks fill whichever of complement and sub-admin area is null
                    // from the other, and use the city for both when both are null.
                    if (addressComplement == null) {
                        if (administrativeAreaLevel2 != null) {
                            addressComplement = administrativeAreaLevel2;
                        }
                    }

                    if (administrativeAreaLevel2 == null) {
                        if (addressComplement != null) {
                            administrativeAreaLevel2 = addressComplement;
                        }
                    }

                    if (administrativeAreaLevel2 == null && addressComplement == null) {
                        administrativeAreaLevel2 = cityName;
                        addressComplement = cityName;
                    }

                    String latitude = String.valueOf(mLatitude);
                    String longitude = String.valueOf(mLongitude);
                } else {
                    // No geocoder result leaves every field blank, and the upload still runs
                    // because resolveOK is set right after.
                    cityName = "";
                    countryCode = "";
                    country = "";
                    address = "";
                }

                resolveOK = true;
            } catch (Exception e) {
                // Fallback: the same coordinates are sent to a web geocoding service that answers
                // in JSON.
                String requestString = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+mLatitude + "," + mLongitude + "&sensor=true";

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(requestString);

                String text = "";

                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();

                    InputStream inputStream = httpEntity.getContent();
                    StringBuilder stringBuilder = new StringBuilder();

                    int readByte = -1;
                    while (true) {
                        readByte = inputStream.read();
                        if (readByte == -1) break;
                        stringBuilder.append((char) readByte );
                    }

                    // A network error leaves text empty.
                    text = stringBuilder.toString();
                } catch (ClientProtocolException e1) {
                } catch (IOException e1) {
                }

                // An empty or unparsable body leaves an empty object, so getString("status") below
                // throws and the catch marks the lookup as done with the fields it already had.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(text);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONArray jsonArrayResults = null;
                    String status = jsonObject.getString("status").toString();

                    // Only status OK is read; any other status keeps the fields as they are and
                    // still counts as resolved.
                    if (status.equalsIgnoreCase("OK")) {
                        jsonArrayResults = jsonObject.getJSONArray("results");

                        int i = 0;
                        do {

                            JSONObject jsonObjectResult = jsonArrayResults.getJSONObject(i);

                            JSONArray jsonArrayTypes = jsonObjectResult.getJSONArray("types");
                            JSONArray jsonArrayAddressComponents = jsonObjectResult.getJSONArray("address_components");

                            // The street part is taken only when the first result's first type is
                            // street_address, as the text before the first comma of
                            // formatted_address.
                            if (jsonArrayTypes.getString(0).equalsIgnoreCase("street_address")) {
                                address = jsonObjectResult.getString("formatted_address").split(",")[0];
                            }

                            // Each component is classified by its first type; locality and
                            // postal_town both write the city, so the later of them in the list
                            // wins.
                            int j = 0;
                            do {

                                JSONObject jsonObjectAddressComponent = jsonArrayAddressComponents.getJSONObject(j);
                                String addressComponentType = jsonObjectAddressComponent.getJSONArray("types").getString(0);

                                if (addressComponentType.equalsIgnoreCase("locality")) {
                                    cityName = jsonObjectAddressComponent.getString("long_name");
                                } else if (addressComponentType.equalsIgnoreCase("postal_town")) {
                                    cityName = jsonObjectAddressComponent.getString("long_name");
                                } else if (addressComponentType.equalsIgnoreCase("country")) {
                                    country = jsonObjectAddressComponent.getString("long_name");
                                    countryCode = jsonObjectAddressComponent.getString("short_name");
                                } else if (addressComponentType.equalsIgnoreCase("administrative_area_level_2")) {
                                    administrativeAreaLevel2 = jsonObjectAddressComponent.getString("long_name");
                                } else if (addressComponentType.equalsIgnoreCase("administrative_area_level_3")) {
                                    addressComplement = jsonObjectAddressComponent.getString("long_name");
                                }

                                j++;

                            } while(j < jsonArrayAddressComponents.length());

                            // only the first result is used
                            i = jsonArrayResults.length();
                        } while (i < jsonArrayResults.length());
                    }

                    if (addressComplement == null) {
                        if (administrativeAreaLevel2 != null) {
                            addressComplement = administrativeAreaLevel2;
                        }
                    }

                    String latitude = String.valueOf(mLatitude);
                    String longitude = String.valueOf(mLongitude);

                    resolveOK = true;
                } catch (JSONException e1) {
                    // An unanswered lookup counts as an empty one, so the trip is still sent.
                    resolveOK = true;
                    e1.printStackTrace();
                }
            }

            // The origin is kept in Controller before the upload so the stop task can send it
            // again as the trip's origin.
            if (resolveOK) {
                int androidVersion = 0;
                try {
                    androidVersion = Build.VERSION.SDK_INT;

                } catch (Exception e) { }

                Controller.setServiceOriginAddress(address);
                Controller.setServiceOriginLatitude(mLatitude);
                Controller.setServiceOriginLongitude(mLongitude);

                // SyncHttpClient runs the request on this background thread and calls the handler
                // before post returns, so the Controller and database updates in onSuccess are
                // done before onPostExecute.
                SyncHttpClient httpClient = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.add("user_id", String.valueOf(Controller.getUserId()));
                params.add("driver_id", String.valueOf(Controller.getUserId()));
                params.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
                params.add("gps_id", String.valueOf(Controller.getGpsDeviceID()));
                params.add("service_unique_id", Controller.getServiceUniqueId());
                params.add("mobile_number", "");
                params.add("service_payment_mode_id", String.valueOf(Controller.getServicePaymentModeCode()));
                params.add("service_type_id", String.valueOf(Controller.getServiceTypeCode()));
                params.add("service_status_id", String.valueOf(Controller.getServiceStateCode()));
                params.add("service_remote_status_id", String.valueOf(Controller.getServiceRemoteStateCode()));
                params.add("service_assignment_mode_id", String.valueOf(Controller.getServiceAssignmentModeCode()));
                params.add("origin_latitude", String.valueOf(mLatitude));
                params.add("origin_longitude", String.valueOf(mLongitude));
                params.add("origin_address", address);
                params.add("origin_complement", "");
                params.add("origin_city", cityName);
                params.add("origin_country", country);
                params.add("origin_country_code", countryCode);
                // At the start the destination fields repeat the origin and end_date repeats the
                // start date; the stop task later sends the real end point and finish time under
                // the same service_unique_id.
                params.add("destiny_latitude", String.valueOf(mLatitude));
                params.add("destiny_longitude", String.valueOf(mLongitude));
                params.add("destiny_address", address);
                params.add("destiny_complement", "");
                params.add("destiny_city", cityName);
                params.add("destiny_country", country);
                params.add("destiny_country_code", countryCode);
                params.add("app_version_code", String.valueOf(41));
                params.add("app_version_name", "1.4.1");
                params.add("android_version", String.valueOf(androidVersion));
                params.add("device", "android");
                params.add("observations", "");
                params.add("description", "");
                params.add("service_source", "origen-servicio-movil");
                params.add("email", mEmails);

                // Trip figures are whatever the fields hold when the task runs.
                params.add("trip_cost", String.valueOf(mTaximeter));
                params.add("distance", String.valueOf(mDistanceTraveled));
                params.add("time", String.valueOf(mTimeWaiting));
                params.add("units", String.valueOf(mUnits));

                params.add("json_service_liquidation", "");
                params.add("json_taximeter_configuration", Controller.getJsonStringTaximeterConfigurationResponse().toString());

                params.add("start_date", Controller.getServiceStartedAt());
                params.add("end_date", Controller.getServiceStartedAt());

                Log.e("Params: ", params.toString());

                httpClient.post(AppSettings.SERVER_URL + "/index.php/mobile/index/synchronizeTaximeterService", params, new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Log.e("Response: ", response.toString());

                        try {
                            // Only code 1 updates anything; other codes leave Controller and the
                            // database unchanged, and a code 1 body without data.service ids
                            // stores 0 for both.
                            int code = response.getInt("code");

                            switch (code) {
                                case 1: // Successful
                                    int stateId = 0;
                                    int serviceId = 0;

                                    try {
                                        stateId = response.getJSONObject("data").getJSONObject("service").getInt("statusCode");
                                        serviceId = response.getJSONObject("data").getJSONObject("service").getInt("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Controller.setServiceRemoteStateCode(String.valueOf(stateId));
                                    // The server id returned here becomes Controller's service id.
                                    Controller.setServiceId(serviceId);

                                    // Writes the server's id and state into the local row for this
                                    // unique id.
                                    mSQLHelper.updateServiceInformation(
                                            Controller.getServiceUniqueId(),
                                            Controller.getServiceStateCode(),
                                            serviceId,
                                            stateId,
                                            Utils.currentDateTimeString(),
                                            mEmails,
                                            Controller.getJsonStringTaxiServiceResponse());
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Failures are only logged; the trip goes on locally and no retry is made
                        // here.
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        if (errorResponse != null) {
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        if (errorResponse != null) {
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        if (responseString != null) {
                            Log.e("errorResponse: ", responseString);
                        }
                    }
                });
            }

            return true;
        }

        /**
         * Runs on the main thread from onPostExecute and does not read success; state 4 is sent a
         * second time, now after the upload.
         */
        protected void markVehicleOccupied(final Boolean success) {

            mVehicleState = 4;
            sendVehicleState();

            Controller.setVehicleStateCode(mVehicleState);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            markVehicleOccupied(success);
        }

        @Override
        protected void onCancelled(){
        }
    }

    /**
     * Resolves the end point, posts the final trip to the same endpoint as the start, closes the
     * local record, and in onPostExecute resets this screen and returns to the dashboard.
     */
    private class StopTaximeterServiceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Address parts are task fields rather than locals and are cleared at the start of
         * doInBackground; an AsyncTask instance executes only once.
         */
        String address = "";
        String addressComplement = "";
        String country  = "";
        String countryCode  = "";
        String administrativeAreaLevel2 = "";
        String cityName = "";

        @Override
        protected Boolean doInBackground(Void... voids) {
            Geocoder geocoder;
            List<Address> addresses;

            geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

            boolean resolveOK = false;

            // These locals shadow the activity fields; without a bound socket service the end
            // point is 0, 0.
            double mLatitude  = 0;
            double mLongitude = 0;

            if (mSocketService != null) {
                mLatitude  = mSocketService.getLatitude();
                mLongitude = mSocketService.getLongitude();
            }

            address = "";
            addressComplement = "";
            country  = "";
            countryCode  = "";
            administrativeAreaLevel2 = "";
            cityName = "";

            try {
                addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);

                if (addresses.size() > 0)
                {
                    address = addresses.get(0).getAddressLine(0);

                    country = addresses.get(0).getCountryName();
                    countryCode = addresses.get(0).getCountryCode();
                    administrativeAreaLevel2 = "";

                    String addressLine = addresses.get(0).getAddressLine(1);

                    try {
                        cityName = addressLine.split(",")[0];
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    if (addresses.get(0).getLocality() != null) {
                        cityName = addresses.get(0).getLocality();
                    }

                    administrativeAreaLevel2 = addresses.get(0).getSubAdminArea();

                    addressComplement = addresses.get(0).getAddressLine(1);

                    if (addressComplement == null) {
                        if (administrativeAreaLevel2 != null) {
                            addressComplement = administrativeAreaLevel2;
                        }
                    }

                    if (administrativeAreaLevel2 == null) {
                        if (addressComplement != null) {
                            administrativeAreaLevel2 = addressComplement;
                        }
                    }

                    if (administrativeAreaLevel2 == null && addressComplement == null) {
                        administrativeAreaLevel2 = cityName;
                        addressComplement = cityName;
                    }

                    String latitude = String.valueOf(mLatitude);
                    String longitude = String.valueOf(mLongitude);
                } else {
                    // No geocoder result clears every field, the complement included, and the
                    // upload still runs.
                    addressComplement = "";
                    cityName = "";
                    countryCode = "";
                    country = "";
                    address = "";
                }

                resolveOK = true;
            } catch (Exception e) {
                // Same web fallback as the start task.
                String requestString = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+mLatitude + "," + mLongitude + "&sensor=true";

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(requestString);

                String text = "";

                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();

                    InputStream inputStream = httpEntity.getContent();
                    StringBuilder stringBuilder = new StringBuilder();

                    int readByte = -1;
                    while (true) {
                        readByte = inputStream.read();
                        if (readByte == -1) break;
                        stringBuilder.append((char) readByte );
                    }

                    text = stringBuilder.toString();
                } catch (ClientProtocolException e1) {
                } catch (IOException e1) {
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(text);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONArray jsonArrayResults = null;
                    String status = jsonObject.getString("status").toString();

                    if (status.equalsIgnoreCase("OK")) {
                        jsonArrayResults = jsonObject.getJSONArray("results");

                        int i = 0;
                        do {

                            JSONObject jsonObjectResult = jsonArrayResults.getJSONObject(i);

                            JSONArray jsonArrayTypes = jsonObjectResult.getJSONArray("types");
                            JSONArray jsonArrayAddressComponents = jsonObjectResult.getJSONArray("address_components");

                            if (jsonArrayTypes.getString(0).equalsIgnoreCase("street_address")) {
                                address = jsonObjectResult.getString("formatted_address").split(",")[0];
                            }

                            int j = 0;
                            do {

                                JSONObject jsonObjectAddressComponent = jsonArrayAddressComponents.getJSONObject(j);
                                String addressComponentType = jsonObjectAddressComponent.getJSONArray("types").getString(0);

                                if (addressComponentType.equalsIgnoreCase("locality")) {
                                    cityName = jsonObjectAddressComponent.getString("long_name");
                                } else if (addressComponentType.equalsIgnoreCase("postal_town")) {
                                    cityName = jsonObjectAddressComponent.getString("long_name");
                                } else if (addressComponentType.equalsIgnoreCase("country")) {
                                    country = jsonObjectAddressComponent.getString("long_name");
                                    countryCode = jsonObjectAddressComponent.getString("short_name");
                                } else if (addressComponentType.equalsIgnoreCase("administrative_area_level_2")) {
                                    administrativeAreaLevel2 = jsonObjectAddressComponent.getString("long_name");
                                } else if (addressComponentType.equalsIgnoreCase("administrative_area_level_3")) {
                                    addressComplement = jsonObjectAddressComponent.getString("long_name");
                                }

                                j++;

                            } while(j < jsonArrayAddressComponents.length());

                            // only the first result is used
                            i = jsonArrayResults.length();
                        } while (i < jsonArrayResults.length());
                    }

                    if (addressComplement == null) {
                        if (administrativeAreaLevel2 != null) {
                            addressComplement = administrativeAreaLevel2;
                        }
                    }

                    if (administrativeAreaLevel2 == null) {
                        if (addressComplement != null) {
                            administrativeAreaLevel2 = addressComplement;
                        }
                    }

                    // In this fallback only the complement takes the city when both fields are
                    // null.
                    if (administrativeAreaLevel2 == null && addressComplement == null) {
                        addressComplement = cityName;
                    }

                    String latitude = String.valueOf(mLatitude);
                    String longitude = String.valueOf(mLongitude);

                    resolveOK = true;
                } catch (JSONException e1) {
                    // An unanswered lookup counts as an empty one, so the trip is still sent and closed.
                    resolveOK = true;
                    e1.printStackTrace();
                }
            }

            if (resolveOK) {
                int androidVersion = 0;
                try {
                    androidVersion = Build.VERSION.SDK_INT;

                } catch (Exception e) { }

                // The end point is stored in Controller first and read back for destiny_address
                // below.
                Controller.setServiceDestinyAddress(address);
                Controller.setServiceDestinyLatitude(mLatitude);
                Controller.setServiceDestinyLongitude(mLongitude);

                SyncHttpClient httpClient = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.add("user_id", String.valueOf(Controller.getUserId()));
                params.add("driver_id", String.valueOf(Controller.getUserId()));
                params.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
                params.add("gps_id", String.valueOf(Controller.getGpsDeviceID()));
                params.add("service_unique_id", Controller.getServiceUniqueId());
                params.add("mobile_number", "");
                params.add("service_payment_mode_id", String.valueOf(Controller.getServicePaymentModeCode()));
                params.add("service_type_id", String.valueOf(Controller.getServiceTypeCode()));
                params.add("service_status_id", String.valueOf(Controller.getServiceStateCode()));
                params.add("service_remote_status_id", String.valueOf(Controller.getServiceRemoteStateCode()));
                params.add("service_assignment_mode_id", String.valueOf(Controller.getServiceAssignmentModeCode()));
                // Origin values are read back from Controller as the start task stored them; the
                // origin country fields reuse the country resolved for the end point.
                params.add("origin_latitude", String.valueOf(Controller.getServiceOriginLatitude()));
                params.add("origin_longitude", String.valueOf(Controller.getServiceOriginLongitude()));
                params.add("origin_address", Controller.getServiceOriginAddress());
                params.add("origin_complement", Controller.getServiceOriginAddressComplement());
                params.add("origin_city", Controller.getServiceOriginCity());
                params.add("origin_country", country);
                params.add("origin_country_code", countryCode);
                params.add("destiny_latitude", String.valueOf(mLatitude));
                params.add("destiny_longitude", String.valueOf(mLongitude));
                params.add("destiny_address", Controller.getServiceDestinyAddress());
                params.add("destiny_complement", addressComplement);
                params.add("destiny_city", cityName);
                params.add("destiny_country", country);
                params.add("destiny_country_code", countryCode);
                params.add("app_version_code", String.valueOf(41));
                params.add("app_version_name", "1.4.1");
                params.add("android_version", String.valueOf(androidVersion));
                params.add("device", "android");
                params.add("observations", "");
                params.add("description", "");
                params.add("service_source", "origen-servicio-movil");
                params.add("email", mEmails);

                params.add("trip_cost", String.valueOf(mTaximeter));
                params.add("distance", String.valueOf(mDistanceTraveled));
                params.add("time", String.valueOf(mTimeWaiting));
                params.add("units", String.valueOf(mUnits));

                params.add("json_service_liquidation", "");
                params.add("json_taximeter_configuration", Controller.getJsonStringTaximeterConfigurationResponse().toString());

                params.add("start_date", Controller.getServiceStartedAt());
                // end_date is the finish time the stop listener stored just before starting this
                // task.
                params.add("end_date", Controller.getServiceFinishedAt());

                Log.e("Params Finish Service: ", params.toString());

                httpClient.post(AppSettings.SERVER_URL + "/index.php/mobile/index/synchronizeTaximeterService", params, new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Log.e("Response: ", response.toString());

                        try {
                            int code = response.getInt("code");

                            switch (code) {
                                case 1: // Successful
                                    int stateId = 0;
                                    int serviceId = 0;

                                    try {
                                        stateId = response.getJSONObject("data").getJSONObject("service").getInt("statusCode");
                                        serviceId = response.getJSONObject("data").getJSONObject("service").getInt("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Unlike the start upload, the server id goes to
                                    // setTaxiServiceRemoteID rather than setServiceId.
                                    Controller.setServiceRemoteStateCode(String.valueOf(stateId));
                                    Controller.setTaxiServiceRemoteID(String.valueOf(serviceId));

                                    mSQLHelper.updateServiceInformation(
                                            Controller.getServiceUniqueId(),
                                            Controller.getServiceStateCode(),
                                            serviceId,
                                            stateId,
                                            Utils.currentDateTimeString(),
                                            mEmails,
                                            Controller.getJsonStringTaxiServiceResponse());
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        if (errorResponse != null) {
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        if (errorResponse != null) {
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        if (responseString != null) {
                            Log.e("errorResponse: ", responseString);
                        }
                    }
                });

                // The local record is closed after post returns, whether the server accepted the
                // trip or not, since failures only log.
                mSQLHelper.finishService(
                        Controller.getServiceUniqueId(),
                        Controller.getServiceStateCode(),
                        Utils.currentDateTimeString(),
                        Controller.getJsonStringTaxiServiceResponse(),
                        serviceLiquidationJson.toString(),
                        mEmails);
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // doInBackground returns true on every normal exit, so the reset below runs after each
            // finished task.
            resetAfterFinishService(success);
        }

        @Override
        protected void onCancelled(){
            // Re-enables pickup and cancel when the task is cancelled; the reset and navigation in
            // onPostExecute do not run in that case.
            showProgress(false);
        }

        /**
         * Clears the task reference, ends the service in Controller, empties the taximeter and
         * chat tables, reports vehicle state 1, restores the start-taximeter button and zeroed
         * displays, then opens the dashboard in a new task and finishes.
         */
        private void resetAfterFinishService(final Boolean success) {
            mTaskFinishService = null;

            Controller.finishService();

            mSQLHelper.deleteAllTaximeter();
            mSQLHelper.deleteAllChatMessages();

            mVehicleState = 1;
            sendVehicleState();

            Controller.setVehicleStateCode(mVehicleState);

            buttonStartTaximeter.setVisibility(View.VISIBLE);
            buttonFinishTaximeter.setVisibility(View.GONE);

            buttonStart.setVisibility(View.GONE);
            buttonNotifyArrival.setVisibility(View.GONE);
            buttonFinish.setVisibility(View.GONE);

            // Totals are zeroed so the next trip does not start from this one's values; mTaximeter
            // keeps its last value until the next recount.
            mDistanceTraveled     = 0;
            mTimeWaiting          = 0;

            textViewFare.setText("0.00");
            textViewExtras.setText("0.00");
            textViewDistance.setText("0.0");
            textViewDuration.setText("0.0");

            Intent intent1 = new Intent(TaxiServiceTaximeterActivity.this, DashboardActivity.class);
            intent1.setAction("android.intent.category.HOME");
            intent1.addCategory("android.intent.category.LAUNCHER");
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

            startActivity(intent1);
            finish();
        }
    }

    /**
     * Asks for riding and waiting hours, prices them with Controller's driver hour costs, and
     * passes the total on to requestVoucherInformation under billing mode perHour.
     */
    public void requestServicePerHourInformation() {

        LayoutInflater inflater = this.getLayoutInflater();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        // Inflate the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View alertDialogView =inflater.inflate(R.layout.dialog_taxi_service_voucher_per_hour_information, null);

        alertDialogBuilder
                .setView(alertDialogView)
                .setPositiveButton(R.string.button_taxi_service_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText editTextTotalHours = (EditText) alertDialogView.findViewById(R.id.edit_dialog_taxi_service_per_hour_total_hours);
                        EditText editTextTotalHoursWaiting = (EditText) alertDialogView.findViewById(R.id.edit_dialog_taxi_service_per_hour_hours_waiting);

                        String totalHours = editTextTotalHours.getText().toString();
                        String totalHoursWaiting = editTextTotalHoursWaiting.getText().toString();

                        // Text that does not parse counts as 0 hours, for riding and for waiting
                        // alike.
                        try {
                            mHoursRiding = Double.valueOf(totalHours);
                        } catch (Exception e) {
                            mHoursRiding = 0;
                        }

                        try {
                            mHoursWaiting = Double.valueOf(totalHoursWaiting);
                        } catch (Exception e) {
                            mHoursWaiting = 0;
                        }

                        // Riding hours must be above 0; waiting hours may be 0. Otherwise a toast
                        // asks for the total hours and nothing is stored.
                        if (mHoursRiding > 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    Controller.setVoucherBillingMode("perHour");

                                    double ridingHourCost = Controller.getRidingHourCostDriver();
                                    double waitingHourCost = Controller.getWaitingHourCostDriver();

                                    // Riding cost 20000 for 2 hours plus waiting cost 8000 for 0.5
                                    // hours gives 40000 + 4000 = 44000.
                                    double totalCost = (ridingHourCost * mHoursRiding) + (waitingHourCost * mHoursWaiting);

                                    voucherCostText = String.valueOf(totalCost);

                                    requestVoucherInformation();
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.text_dialog_taxi_service_per_hour_enter_the_total_hours, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.button_dialog_sign_in_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // do not do anything
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Lists Controller's tariffs by description; picking one sets tariff, tariff name and billing
     * mode money, then opens requestVoucherInformation with that tariff as the cost.
     */
    public void showTariffList() {
        try {
            JSONArray tariffArray = Controller.getTariffArray();

            Map<Integer, Double> tariffList = new HashMap<>();
            Map<String, Integer> tariffListName = new HashMap<>();
            String[] tariffNames = null;

            // When the array is null, tariffNames stays null and the dialog gets no item list.
            if (tariffArray != null) {
                int records = tariffArray.length();

                tariffNames = new String[records];

                for (int tariff = 0; tariff < records; tariff++) {
                    JSONObject tariffJsonObject = tariffArray.getJSONObject(tariff);

                    String tariffName = tariffJsonObject.getString("description");
                    double tariffValue = tariffJsonObject.getDouble("tariff");
                    int tariffID = tariffJsonObject.getInt("id");

                    tariffNames[tariff] = tariffName;
                    tariffList.put(tariffID, tariffValue);
                    // Entries with the same description overwrite each other in this map, so
                    // picking any of them resolves to the id of the last such entry.
                    tariffListName.put(tariffName, tariffID);
                }
            }

            final String[] finalTariffNames = tariffNames;
            final Map<Integer, Double> finalTariffList = tariffList;
            final Map<String, Integer> finalTariffListName = tariffListName;

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            // A JSON error in any entry ends this method before the dialog is built, and the
            // catches only print the stack trace.
            builder.setTitle(R.string.taxi_service_dialog_tariffs_title)
                    .setItems(tariffNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int  tariffId    = finalTariffListName.get(finalTariffNames[which]);
                            double tariffValue = finalTariffList.get(tariffId);

                            Controller.setTariff(tariffValue);
                            Controller.setTariffName(finalTariffNames[which]);
                            Controller.setVoucherBillingMode("money");

                            voucherCostText = String.valueOf(tariffValue);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    requestVoucherInformation();
                                }
                            });
                        }
                    });
            AlertDialog dialog = builder.create();

            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a trip cost under billing mode money, stores it with its unit count in the local
     * service JSON, and opens FinishTaxiServiceActivity through surchargeService.
     */
    private void requestTaximeterCost() {
        // Pass null as the parent view because its going in the dialog layout
        final View alertDialogView = View.inflate(this, R.layout.dialog_taxi_service_voucher_taximeter_cost, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        View btnEnterCost = alertDialogView.findViewById(R.id.btn_enter_cost);
        View btnCancel = alertDialogView.findViewById(R.id.btn_cancel);

        btnEnterCost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EditText editTextCost = (EditText) alertDialogView.findViewById(R.id.cost);

                // The mode is switched to money on every Enter press, even when the entry is
                // rejected below.
                Controller.setVoucherBillingMode("money");

                voucherCostText = editTextCost.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid cost
                if (TextUtils.isEmpty(voucherCostText.trim()) || voucherCostText.trim().length() < 2) {
                    editTextCost.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_value));
                    focusView = editTextCost;
                    cancel = true;
                }

                try {
                    double mamount = Double.valueOf(voucherCostText);

                    if (mamount > Controller.getServiceVoucherMaximumValue()) {
                        editTextCost.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_value_maximum));
                        focusView = editTextCost;
                        cancel = true;
                    }
                } catch (Exception e) { }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    double trip_cost = Double.valueOf(voucherCostText);
                    double voucher_units = 0;

                    try {
                        // Units are the cost over the conversion value, rounded: 12000 over 100
                        // gives 120.
                        voucher_units = Math.round(trip_cost / Controller.getMetrosConversion());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        Long idServicioApp = Controller.getServiceLocalID();

                        JSONObject objectTaxiService = Controller.getJsonObjectTaxiServiceResponse();

                        // The voucher figures are written into data.service of Controller's taxi
                        // service JSON, stored back as text and saved to the local row found by
                        // getServiceLocalID.
                        objectTaxiService.getJSONObject("data").getJSONObject("service").remove("voucherValue");
                        objectTaxiService.getJSONObject("data").getJSONObject("service").put("voucherValue", trip_cost);

                        objectTaxiService.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
                        objectTaxiService.getJSONObject("data").getJSONObject("service").put("voucherUnits", voucher_units);

                        String jsonTaxiService  = objectTaxiService.toString();

                        Controller.setJsonStringTaxiServiceResponse(jsonTaxiService);

                        mSQLHelper.updateService(idServicioApp, jsonTaxiService);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The entered cost becomes the tariff, and FinishTaxiServiceActivity opens;
                    // its OK result ends the service through onActivityResult.
                    Controller.setTariff(trip_cost);

                    surchargeService();

                    alertDialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only clears the pending inputs and closes the dialog; Controller is left
                // unchanged.
                pendingInputPrimary = "";
                pendingInputSecondary = "";
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(alertDialogView);
        alertDialog.show();
    }

    /**
     * Asks for a unit count under billing mode taximeterUnits, prices it, stores cost and units in
     * the local service JSON and opens FinishTaxiServiceActivity through surchargeService.
     */
    private void requestTaximeterUnits() {
        // Pass null as the parent view because its going in the dialog layout
        final View alertDialogView = View.inflate(this, R.layout.dialog_taxi_service_voucher_taximeter_units, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        View btnEnterCost = alertDialogView.findViewById(R.id.btn_enter_units);
        View btnCancel = alertDialogView.findViewById(R.id.btn_cancel);

        btnEnterCost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EditText editTextUnits = (EditText) alertDialogView.findViewById(R.id.units);

                // The mode is switched on every Enter press, even when the entry is rejected
                // below.
                Controller.setVoucherBillingMode("taximeterUnits");

                voucherUnitsText = editTextUnits.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid number of units
                if (TextUtils.isEmpty(voucherUnitsText.trim()) || voucherUnitsText.trim().length() < 2) {
                    editTextUnits.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_units));
                    focusView = editTextUnits;
                    cancel = true;
                }

                try {
                    double mamount = Double.valueOf(voucherUnitsText);

                    if (mamount > Controller.getServiceVoucherMaximumUnits()) {
                        editTextUnits.setError(getString(R.string.taxi_service_voucher_error_cost_taximeter_units_maximum));
                        focusView = editTextUnits;
                        cancel = true;
                    }
                } catch (Exception e) { }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    double voucherUnits = Double.valueOf(voucherUnitsText);

                    double trip_cost = voucherUnits * Controller.getMetrosConversion();

                    // The cost kept is the result of Utils.units2CostBucaramanga with the flag
                    // units, minimum fare and conversion value from Controller; it is what gets
                    // stored and set as the tariff.
                    trip_cost = Utils.units2CostBucaramanga(voucherUnits, Controller.getFlagPullUnits(), Controller.getTarifaMinima(), Controller.getMetrosConversion());

                    voucherCostText = String.valueOf(trip_cost);

                    try {

                        Long idServicioApp = Controller.getServiceLocalID();

                        JSONObject objectTaxiService = Controller.getJsonObjectTaxiServiceResponse();

                        objectTaxiService.getJSONObject("data").getJSONObject("service").remove("voucherValue");
                        objectTaxiService.getJSONObject("data").getJSONObject("service").put("voucherValue", trip_cost);

                        objectTaxiService.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
                        objectTaxiService.getJSONObject("data").getJSONObject("service").put("voucherUnits", voucherUnits);

                        String jsonTaxiService  = objectTaxiService.toString();

                        Controller.setJsonStringTaxiServiceResponse(jsonTaxiService);

                        mSQLHelper.updateService(idServicioApp, jsonTaxiService);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Controller.setTariff(trip_cost);

                    surchargeService();

                    alertDialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only clears the pending inputs and closes the dialog.
                pendingInputPrimary = "";
                pendingInputSecondary = "";
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(alertDialogView);
        alertDialog.show();
    }

    /**
     * Shows the voucher value and asks for the voucher password; on success it converts between
     * value and units for the billing mode, saves them, sets tariff and trip cost, and sends the
     * socket finish through finishTaxiServiceAndBilling.
     */
    private void requestVoucherInformation() {
        // Pass null as the parent view because its going in the dialog layout
        final View alertDialogView = View.inflate(this, R.layout.dialog_taxi_service_voucher_information, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogDateTimeCustom)).create();

        TextView voucherMeasureTextView = (TextView) alertDialogView.findViewById(R.id.voucher_value_measure);
        TextView voucherValueTextView = (TextView) alertDialogView.findViewById(R.id.voucher_value);

        voucherMeasureTextView.setText(voucherMeasureLabel);

        // voucherCostText must hold a number here; each caller stores one before opening this
        // dialog.
        voucherValueTextView.setText(Utils.double2Currency(Double.valueOf(voucherCostText)));

        View btnEnterVoucher = alertDialogView.findViewById(R.id.btn_enter_voucher);
        View btnCancel = alertDialogView.findViewById(R.id.btn_cancel);

        btnEnterVoucher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editTextVoucher = (EditText) alertDialogView.findViewById(R.id.voucher);
                EditText editTextVoucherCompany = (EditText) alertDialogView.findViewById(R.id.voucher_company);
                EditText editTextVoucherPassword = (EditText) alertDialogView.findViewById(R.id.voucher_password);

                String voucher = editTextVoucher.getText().toString();
                String voucherCompany = editTextVoucherCompany.getText().toString();
                String voucherPassword = editTextVoucherPassword.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid voucher password
                if (TextUtils.isEmpty(voucherPassword.trim()) || voucherPassword.trim().length() < 2) {
                    editTextVoucherPassword.setError(getString(R.string.taxi_service_error_voucher_password));
                    focusView = editTextVoucherPassword;
                    cancel = true;
                }

                // The comparison ignores case by upper-casing both sides.
                if (!TextUtils.equals(voucherPassword.toUpperCase(), Controller.getVoucherPassword().toUpperCase())) {
                    editTextVoucherPassword.setError(getString(R.string.taxi_service_error_wrong_voucher_password));
                    focusView = editTextVoucherPassword;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Value and units both start from the accepted cost; the branches below derive
                    // the other figure from the billing mode.
                    Controller.setVoucherValueDriver(Double.valueOf(voucherCostText));

                    double voucherValue = Controller.getVoucherValueDriver();
                    double voucherUnits = Controller.getVoucherValueDriver();

                    if (TextUtils.equals(Controller.getVoucherBillingMode(), "taximeterUnits")) {
                        // For taximeterUnits the value becomes conversion times units; for money
                        // and perHour the units become the value over the conversion, rounded, so
                        // 12000 over 100 gives 120.
                        voucherValue = Controller.getMetrosConversion() * voucherUnits;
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

                        Long idServicioApp = Controller.getServiceLocalID();

                        JSONObject objectTaxiService = Controller.getJsonObjectTaxiServiceResponse();

                        objectTaxiService.getJSONObject("data").getJSONObject("service").remove("voucherValue");
                        objectTaxiService.getJSONObject("data").getJSONObject("service").put("voucherValue", voucherValue);

                        objectTaxiService.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
                        objectTaxiService.getJSONObject("data").getJSONObject("service").put("voucherUnits", voucherUnits);

                        String jsonTaxiService  = objectTaxiService.toString();

                        Controller.setJsonStringTaxiServiceResponse(jsonTaxiService);

                        mSQLHelper.updateService(idServicioApp, jsonTaxiService);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Tariff and trip cost are set before the finish message so
                    // finishTaxiServiceAndBilling sends the voucher value as trip_cost.
                    Controller.setTariff(voucherValue);
                    Controller.setTripCost(voucherValue);
                    Controller.surchargeService(true);
                    finishTaxiServiceAndBilling();

                    alertDialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only clears the pending inputs and closes the dialog; nothing is sent.
                pendingInputPrimary = "";
                pendingInputSecondary = "";
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(alertDialogView);
        alertDialog.show();
    }

    /**
     * Routes to the dialog for the current billing mode and sets the label shown later beside the
     * voucher value; any mode other than money or taximeterUnits opens nothing.
     */
    public void showVoucherBilling() {
        String voucherBillingMode = Controller.getVoucherBillingMode();

        if (TextUtils.equals(voucherBillingMode, "money")) {
            voucherMeasureLabel = "Costo: $";
            requestTaximeterCost();
        } else if (TextUtils.equals(voucherBillingMode, "taximeterUnits")) {
            voucherMeasureLabel = "Unidades: ";
            requestTaximeterUnits();
        }
    }
}
