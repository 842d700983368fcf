/*
 * Runs the driver's taximeter screen for one trip at a time. Start stores a local trip record,
 * marks the vehicle busy and registers the trip with the server in CreateServiceTask. Broadcasts
 * from the tracking service then trigger updateTaximeterUI, which sums the stored TIME and
 * DISTANCE rows and prices them with a JSON fare formula through makeOperationJSON,
 * getVariableValue and applyOperation. Stop either hands the totals to a surcharge screen, handled
 * in onActivityResult, or opens the email dialog, which fills tripSummary and runs
 * FinishServiceTask to sync and close the trip. Both services are bound in onStart and stay null
 * until their connections report in; most lasting state lives behind the Controller instance and
 * SQLiteHelper.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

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
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaximeterActivity extends AppCompatActivity{

	/**
	 * Receiver built in onCreate; onDestroy removes it only when no trip is running.
	 */
	private MyReceiver mMyReceiver;

	/**
	 * Comma-separated notification addresses. Only RequestEmailDialogFragment replaces it, and
	 * only when every part contains "@". Both sync tasks send it and the finished local record
	 * stores it; it is never cleared between trips.
	 */
	private String mEmails                                         = "";
    private View mViewLogo;
	private TextView mTextViewDriverName;
	private TextView mTextViewTaxiPlate;
	private TextView mTextViewTaximeterTitle;
	private TextView mTextViewTaximeterCounter;
	private TextView mTextViewTaximeterValues;
	private TextView mTextViewHasInternet;
	private TextView mTextViewCanGetLocation;
	private ProgressBar mProgressBarFinishService;
	private Button mButtonStart;
	private Button mButtonStop;
	private ImageView mImageViewDriverPicture;
	private CreateServiceTask mTaskCreateService                   = null;
	/**
	 * Set by the email dialog just before execute and cleared again in onFinishServiceResult.
	 */
	private FinishServiceTask mTaskFinishService                   = null;
	/**
	 * Null until mConnection receives the binder. Most callers check for null first; the passenger
	 * block in Start relies on its catch instead.
	 */
	private SocketService mSocketService;
	private TaximeterService mTaximeterService;
	/**
	 * Vehicle state code read by sendTaxiState and saved through Controller. Start sets 4, and
	 * both finishing paths set it back to 1.
	 */
	private int mVehicleState                                      = 1;
	/**
	 * True only between onServiceConnected and an unbind or disconnect; logOutDriver and onDestroy
	 * check it so unbindService is only called for a live binding.
	 */
	boolean isSocketServiceBound                                   = false;
	boolean isTaximeterServiceBound                                = false;
	private SQLiteHelper mSQLHelper;
	/**
	 * Named like its class, so every Controller.x call in this file resolves to this instance, not
	 * to a static member. It is created in onCreate and rebuilt in onResume if missing.
	 */
	private Controller Controller;
	/**
	 * Last position copied from the socket service by updateGPSPosition, right before a state
	 * message is built.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mDriverName                                     = "";
	private String mTaxiPlate                                      = "";
	/**
	 * Fare that is shown and sent, always a whole number. Money mode truncates the formula result,
	 * and units mode converts the units through Utils. Start seeds it with the flag value; the
	 * finishing paths read it and do not reset it.
	 */
	private double mTaximeter                                      = 0;
	/**
	 * Units of the current trip. Start sets it to the flag units, and only the units branch of
	 * updateTaximeterUI refreshes it.
	 */
	private double mUnits                                          = 0;
	/**
	 * Sum of the TIME tracking values. updateTaximeterUI divides it by 1000 to get seconds, so it
	 * holds milliseconds. It is reset to 0 when a trip ends.
	 */
	private double mTimeWaiting                                    = 0;
	/**
	 * Sum of the DISTANCE tracking values; the fallback display labels it as meters. It is reset
	 * to 0 when a trip ends.
	 */
	private double mDistanceTraveled                               = 0;
	/**
	 * Rate settings read once in onCreate. The fare formula reaches these six fields by the names
	 * listed in getVariableValue.
	 */
	private double mTaximeterMoneyFlag                             = 0;
	private double mTaximeterUnitsFlag                             = 0;
	/**
	 * Distance per unit. Units mode divides the distance total by it and keeps the whole part.
	 */
	private double mDistanceUnityRange                             = 0;
	/**
	 * Seconds per time unit, used to turn the waiting time into whole time units.
	 */
	private double mTimeUnityRange                                 = 0;
	private double mDistanceConversionUnity                        = 0;
	private double mTimeConversionUnity                            = 0;
	/**
	 * Fare formula JSON; updateTaximeterUI evaluates its "taximetro" object.
	 */
	private String mTaximeterFormulaJsonString                     = "";
	/**
	 * Display settings for the variables line: "distance" and "time" objects, each with factor,
	 * round and abbreviated.
	 */
	private String mTaximeterVariablesFormulaJsonString            = "";
	/**
	 * Row id returned by saveService at Start; onResume reloads it from Controller.
	 */
	private long mServiceLocalID                                   = 0;
    private int mServiceRemoteID                                   = 0;
	/**
	 * Read once in onCreate; it decides which of the two paths Stop takes.
	 */
	private Boolean hasSurchargesActivated                         = false;
	private Boolean canSeeVariables                                = false;
    /**
     * Filled by the email dialog with cost, distance, time, units and an empty surcharge list;
     * FinishServiceTask stores its text with the finished record. The same object is reused across
     * trips, so each put replaces the earlier trip's key.
     */
    JSONObject tripSummary                                         = new JSONObject();

    /**
     * Binding callbacks for SocketService. The cast requires the service's binder to be a
     * SocketService.LocalBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            isSocketServiceBound = true;
		}

		// Runs when the service's process dies. mSocketService keeps its old reference, so only
		// the flag shows that the binding is gone.
		public void onServiceDisconnected(ComponentName arg0) {
            isSocketServiceBound = false;
		}
	};

	/**
	 * Binding callbacks for TaximeterService. Its binder must be a
	 * TaximeterService.LocalTaximeterBinder.
	 */
	private ServiceConnection mTaximeterConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			TaximeterService.LocalTaximeterBinder binder = (TaximeterService.LocalTaximeterBinder) service;
			mTaximeterService = binder.getTaximeterService();
			isTaximeterServiceBound = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			isTaximeterServiceBound = false;
		}
	};

    /**
     * Loads the picture for Controller's user id into the driver image. Memory and disk caching
     * are both off, so each call downloads it again, and resetViewBeforeLoading blanks the view
     * until it arrives.
     */
    private void downloadUserPicture() {
        if (mImageViewDriverPicture != null) {
            // The {id} placeholder in the path is replaced before the path is joined to the server
            // base URL.
            String userPictureUrl = AppSettings.SERVER_URL + "/index.php/mobile/index/rUserPicture/{id}".replace("{id}", String.valueOf(Controller.getUserId()));
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisc(false)
                    .resetViewBeforeLoading(true)
                    .build();
            imageLoader.displayImage(userPictureUrl, mImageViewDriverPicture, imageOptions);
        }
    }

	/**
	 * Scans the running services for TaximeterService's class name. onCreate starts the service
	 * only when this returns false, so no second start is sent while it runs.
	 */
	private boolean isTaximeterServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE places no limit on how many running services are listed.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (TaximeterService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Asks the server to log the driver out of the vehicle. Nothing changes locally until a reply
     * with code 1 arrives.
     */
    private void logOutDriver(){
        final RequestParams serviceParams = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        serviceParams.add("user_id", String.valueOf(Controller.getUserId()));
        serviceParams.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/logOutDriver", serviceParams,new JsonHttpResponseHandler() {

            // The three failure overloads cover text, array and object error bodies. Each one only
            // logs, so a failed logout leaves the session and both services running.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if(responseString != null){
                    Log.e("errorResponse: ",responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(errorResponse != null){
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(errorResponse != null){
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            // Code 1 releases both bindings before stopping the two services, then clears the
            // session through Controller and lets checkLogin route away. Any other code, or a
            // reply without an int code, leaves everything as it is.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Response: ",response.toString());
                try {
                    int code = response.getInt("code");
                    switch(code) {
                        case 1:
                            if (isSocketServiceBound) {
                                unbindService(mConnection);
                                isSocketServiceBound = false;
                            }
                            if (isTaximeterServiceBound) {
                                unbindService(mTaximeterConnection);
                                isTaximeterServiceBound = false;
                            }
                            stopService(new Intent(TaximeterActivity.this, SocketService.class));
                            stopService(new Intent(TaximeterActivity.this, TaximeterService.class));
                            Controller.logoutDriver();
                            Controller.checkLogin();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the progress bar and disables both buttons, or the reverse. In this file only the
     * cancel path of FinishServiceTask calls it, with false.
     */
    private void showProgress(final boolean show) {
        mProgressBarFinishService.setVisibility(show ? View.VISIBLE : View.GONE);
        mButtonStop.setEnabled(!show);
        mButtonStart.setEnabled(!show);
    }

    /**
     * Builds the variables line from the display settings: each value is multiplied by its factor,
     * rounded by Utils to its round places and given its abbreviation. Example: a distance of 1250
     * with factor 0.001, round 2 and "km", and 3 time units with factor 1, round 0 and "min", show
     * as 1.25 km - 3 min.
     */
    private String strDisplayTaximeterVariables(double mMetros, double mTiempo) {
        String strDisplay;
        try {
            JSONObject taximeterFormulaObject = new JSONObject(mTaximeterVariablesFormulaJsonString);
            // Both objects and all six keys are required. A missing one throws and the default
            // line below is used.
            JSONObject distanceObject = taximeterFormulaObject.getJSONObject("distance");
            JSONObject timeObject = taximeterFormulaObject.getJSONObject("time");
            double distanceFactor = distanceObject.getDouble("factor");
            int distanceRound = distanceObject.getInt("round");
            String distanceAbbreviated = distanceObject.getString("abbreviated");
            double timeFactor = timeObject.getDouble("factor");
            int timeRound = timeObject.getInt("round");
            String timeAbbreviated = timeObject.getString("abbreviated");
            strDisplay = String.valueOf(Utils.round(mMetros * distanceFactor, distanceRound)) + " " + distanceAbbreviated + " - " + String.valueOf(Utils.round(mTiempo * timeFactor, timeRound)) + " " + timeAbbreviated;
        } catch (JSONException e) {
            // Without valid display settings, the raw values are shown rounded to whole numbers
            // with "mt" and "mi" labels.
            strDisplay = String.valueOf(Utils.round(mMetros,0)) + " mt - " + String.valueOf(Utils.round(mTiempo,0)) + " mi";
            e.printStackTrace();
        }
        return strDisplay;
    }

    /**
     * Called on the UI thread from the receiver with the flag carried by the broadcast.
     */
    private void updateCanGetLocationUI(Boolean canGetLocation) {
        if (canGetLocation) {
            mTextViewCanGetLocation.setText(" OK");
        } else {
            mTextViewCanGetLocation.setText(" NO");
        }
    }

    /**
     * mSocketService must be non-null here; sendTaxiState checks this before calling.
     */
    private void updateGPSPosition() {
        mLatitude = mSocketService.getLatitude();
        mLongitude = mSocketService.getLongitude();
    }

    private void updateHasInternetUI(Boolean hasInternet) {
        if (hasInternet) {
            mTextViewHasInternet.setText(" OK");
        } else {
            mTextViewHasInternet.setText(" NO");
        }
    }

    /**
     * Shows either Start or Stop, based on Controller's trip flag. onResume calls it so the
     * buttons follow a trip that started or ended while the screen was away.
     */
    private void updateTaxiState() {
        if (Controller.hasATaximeterService()) {
            Log.e("updateTaxiState","HAS A SERVICE");
            mButtonStop.setVisibility(View.VISIBLE);
            mButtonStart.setVisibility(View.GONE);
        } else if (!Controller.hasATaximeterService()) {
            Log.e("updateTaxiState","HAS NOT A SERVICE");
            mButtonStop.setVisibility(View.GONE);
            mButtonStart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Evaluates one formula node. The arithmetic operators combine n1 and n2 and ignore n3 and n4;
     * the comparisons return n3 when true and n4 when false. Example: ">" with n1 = 1300, n2 =
     * 1000, n3 = 50 and n4 = 0 returns 50. An unknown or empty operator returns 0.
     */
    double applyOperation(double n1, double n2, double n3, double n4, String operacion) {
        double resultado = 0;
        if (TextUtils.equals(operacion, "+")) {
            resultado = n1 + n2;
        } else if (TextUtils.equals(operacion, "-")) {
            resultado = n1 - n2;
        } else if (TextUtils.equals(operacion, "*")) {
            resultado = n1 * n2;
        } else if (TextUtils.equals(operacion, "/")) {
            // Division by zero returns 0 instead of an infinite or NaN value.
            if (n2 != 0) {
                resultado = n1 / n2;
            } else {
                resultado = 0;
            }
        } else if (TextUtils.equals(operacion, ">")) {
            if (n1 > n2) {
                resultado = n3;
            } else {
                resultado = n4;
            }
        } else if (TextUtils.equals(operacion, ">=")) {
            if (n1 >= n2) {
                resultado = n3;
            } else {
                resultado = n4;
            }
        } else if (TextUtils.equals(operacion, "<")) {
            if (n1 < n2) {
                resultado = n3;
            } else {
                resultado = n4;
            }
        } else if (TextUtils.equals(operacion, "<=")) {
            if (n1 <= n2) {
                resultado = n3;
            } else {
                resultado = n4;
            }
        } else if (TextUtils.equals(operacion, "==")) {
            if (n1 == n2) {
                resultado = n3;
            } else {
                resultado = n4;
            }
        } else if (TextUtils.equals(operacion, "!=")) {
            // "!=" is written as an equality test with the branches swapped, so it gives n3 when
            // the values differ.
            if (n1 == n2) {
                resultado = n4;
            } else {
                resultado = n3;
            }
        } else {
            resultado = 0;
        }
        return resultado;
    }

    /**
     * Resolves an operand string. Eight fixed names map to the rate fields and the running totals,
     * and any other string is parsed as a number when Utils.isNumeric accepts it. Example:
     * "tiempo" gives mTimeWaiting in milliseconds, "2.5" gives 2.5, and an unknown name such as
     * "propina" gives 0.
     */
    double getVariableValue(String nombreVariable) {
        double valorVariable = 0;
        if (TextUtils.equals(nombreVariable, "banderazo_precio")) {
            valorVariable = mTaximeterMoneyFlag;
        } else if (TextUtils.equals(nombreVariable, "banderazo_unidad")) {
            valorVariable = mTaximeterUnitsFlag;
        } else if (TextUtils.equals(nombreVariable, "unidad_distancia")) {
            valorVariable = mDistanceUnityRange;
        }else if (TextUtils.equals(nombreVariable, "unidad_tiempo")) {
            valorVariable = mTimeUnityRange;
        }else if (TextUtils.equals(nombreVariable, "costo_unidad_distancia")) {
            valorVariable = mDistanceConversionUnity;
        } else if (TextUtils.equals(nombreVariable, "costo_unidad_tiempo")) {
            valorVariable = mTimeConversionUnity;
        } else if (TextUtils.equals(nombreVariable, "tiempo")) {
            // The time total is used raw, in milliseconds, not in seconds or time units.
            valorVariable = mTimeWaiting;
        } else if (TextUtils.equals(nombreVariable, "distancia")) {
            valorVariable = mDistanceTraveled;
        } else if (Utils.isNumeric(nombreVariable)) {
            try {
                valorVariable = Double.parseDouble(nombreVariable);
            } catch (Exception e) {
                valorVariable = 0;
            }
        } else {
            valorVariable = 0;
        }
        return valorVariable;
    }

    /**
     * Evaluates a formula node recursively. A node has an operacion, numero1 to numero4, and
     * optional funcion and decimales. Each operand is first tried as a nested object and evaluated
     * by recursion; otherwise it is read as a string and resolved by getVariableValue, and a
     * missing one becomes "0". Example:
     * {"operacion":"+","numero1":"banderazo_precio","numero2":{"operacion":"*","numero1":"distancia","numero2":"costo_unidad_distancia"}}
     * with a flag of 3000, a distance of 1200 and a cost of 2 gives 3000 + 2400 = 5400.
     */
    public double makeOperationJSON(JSONObject jsonObjectOperacion) {
        String operacion = "";
        String funcion = "";
        String n1 = "";
        String n2 = "";
        String n3 = "";
        String n4 = "";
        // decimales defaults to 0, so "round" without it gives a whole number.
        int decimales = 0;
        double n1value = 0;
        double n2value = 0;
        double n3value = 0;
        double n4value = 0;
        double resultado;
        // Each key is read in its own try, so a missing key takes its default without losing the
        // others.
        try {
            operacion = jsonObjectOperacion.getString("operacion");
        } catch (Exception e) {
            operacion = "";
        }
        try {
            funcion = jsonObjectOperacion.getString("funcion");
        } catch (Exception e) {
            funcion = "";
        }
        try {
            decimales = jsonObjectOperacion.getInt("decimales");
        } catch (Exception e) {
            decimales = 0;
        }
        // getJSONObject throws when numero1 is a plain string or number, which leads to the string
        // path. There getString also accepts numbers, so 100 becomes "100".
        try {
            JSONObject jsonObjectN1 = jsonObjectOperacion.getJSONObject("numero1");
            n1value = makeOperationJSON(jsonObjectN1);
        } catch (Exception e) {
            try {
                n1 = jsonObjectOperacion.getString("numero1");
            } catch (JSONException je) {
                n1 = "0";
            }
            n1value = getVariableValue(n1);
        }
        try {
            JSONObject jsonObjectN2 = jsonObjectOperacion.getJSONObject("numero2");
            n2value = makeOperationJSON(jsonObjectN2);
        } catch (Exception e) {
            try {
                n2 = jsonObjectOperacion.getString("numero2");
            } catch (JSONException je) {
                n2 = "0";
            }
            n2value = getVariableValue(n2);
        }
        try {
            JSONObject jsonObjectN3 = jsonObjectOperacion.getJSONObject("numero3");
            n3value = makeOperationJSON(jsonObjectN3);
        } catch (Exception e) {
            try {
                n3 = jsonObjectOperacion.getString("numero3");
            } catch (JSONException je) {
                n3 = "0";
            }
            n3value = getVariableValue(n3);
        }
        try {
            JSONObject jsonObjectN4 = jsonObjectOperacion.getJSONObject("numero4");
            n4value = makeOperationJSON(jsonObjectN4);
        } catch (Exception e) {
            try {
                n4 = jsonObjectOperacion.getString("numero4");
            } catch (JSONException je) {
                n4 = "0";
            }
            n4value = getVariableValue(n4);
        }
        // All four operands are evaluated before the operator is applied, so both branches of a
        // comparison are computed even though only one is returned.
        resultado = applyOperation(n1value, n2value, n3value, n4value, operacion);
        double resultado1 = 0;
        // "round" keeps decimales places through Utils.round. "floor" casts to int, which cuts
        // toward zero (2.7 gives 2, -2.7 gives -2) and clamps values outside the int range. Any
        // other funcion returns the raw value.
        if (TextUtils.equals(funcion, "round")) {
            resultado1 = Utils.round(resultado, decimales);
        } else if (TextUtils.equals(funcion, "floor")) {
            resultado1 = (int) resultado;
        } else {
            resultado1 = resultado;
        }
        return resultado1;
    }

    /**
     * Receives the result of the surcharge screen that Stop starts with request code 1; only the
     * result code is examined. Cancel leaves the trip running. RESULT_OK ends it locally: state 1
     * is sent and stored, Controller ends the trip, the local tables are emptied and the counters
     * reset. Any other result code does nothing.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("ACTIVITY RESULT","YES");
		if(resultCode == Activity.RESULT_CANCELED){
			return;
		}else{
			if (resultCode == Activity.RESULT_OK) {
				// sendTaxiState reads mVehicleState, so the field must be set before the call.
				mVehicleState = 1;
				sendTaxiState();
				Controller.setVehicleStateCode(mVehicleState);
				Controller.finishService();
				// Delete all Rows
				mSQLHelper.deleteAllTaximeter();
				// Chat messages are deleted together with the tracking rows.
				mSQLHelper.deleteAllChatMessages();
				mButtonStop.setVisibility(View.GONE);
				mButtonStart.setVisibility(View.VISIBLE);
				mDistanceTraveled = 0.d;
				mTimeWaiting = 0.d;
				mTextViewTaximeterCounter.setText("-");
				mTextViewTaximeterValues.setText("-");
			}
		}
	}

	/**
	 * super is never called, so Back never closes this screen. With no trip it asks whether to log
	 * out; during a trip it does nothing.
	 */
	@Override
	public void onBackPressed() {
		if(!Controller.hasATaximeterService()){
			LeaveAppDialogFragment dialogFragmentLeaveApp = new LeaveAppDialogFragment();
			dialogFragmentLeaveApp.show(getSupportFragmentManager(), "Exit");
		}
	}

    /**
     * Reads the rate settings and formula strings once, wires the views and buttons, registers the
     * broadcast receiver and starts TaximeterService if needed. Controller must be created before
     * anything else here that reads settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taximeter);
        // Keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Action bar setup sits in a try because getSupportActionBar returns null when the theme
        // has no action bar.
        try{
            this.getSupportActionBar().setIcon(R.drawable.logo_medium);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayUseLogoEnabled(true);
            this.getSupportActionBar().setLogo(R.drawable.logo_medium);
        }catch (Exception ignored){

        }
        // Every rate, formula and profile value is read here once; only Controller itself is
        // rebuilt later, in onResume.
        Controller = new Controller(getApplicationContext());
        mSQLHelper = new SQLiteHelper(getApplicationContext());
        hasSurchargesActivated = Controller.hasSurchargesActivated();
        canSeeVariables = Controller.canSeeTaximeterVariables();
        mTaximeterMoneyFlag = Controller.getFlagPullMoney();
        mTaximeterUnitsFlag = Controller.getFlagPullUnits();
        mDistanceUnityRange = Controller.getRangoUnidadDistancia();
        mTimeUnityRange = Controller.getRangoUnidadTiempo();
        mDistanceConversionUnity = Controller.getMetrosConversion();
        mTimeConversionUnity = Controller.getSegundosConversion();
        mTaximeterFormulaJsonString = Controller.getTaximeterFormula();
        mTaximeterVariablesFormulaJsonString = Controller.getTaximeterVariablesDisplayFormula();
        mDriverName = Controller.getDriverFullName();
        mTaxiPlate = Controller.getVehicleLicensePlate();
        mViewLogo = (View)findViewById(R.id.linearLayoutLogo);
        mTextViewDriverName = (TextView) findViewById(R.id.textViewDriverName);
        mTextViewTaxiPlate = (TextView) findViewById(R.id.textViewCabNumber);
        mTextViewTaximeterTitle = (TextView) findViewById(R.id.txt_taximeter_title);
        mTextViewTaximeterCounter = (TextView) findViewById(R.id.txt_taximeter_counter);
        mTextViewTaximeterValues = (TextView) findViewById(R.id.txt_taximeter_values);
        mTextViewHasInternet = (TextView) findViewById(R.id.txt_taxi_dashboard_internet_value);
        mTextViewCanGetLocation = (TextView) findViewById(R.id.txt_taxi_dashboard_gps_value);
        mProgressBarFinishService = (ProgressBar)findViewById(R.id.progressbar_taximeter_finish);
        mImageViewDriverPicture = (ImageView) findViewById(R.id.imageViewDriverPicture);
        mTextViewDriverName.setText(mDriverName);
        mTextViewTaxiPlate.setText(mTaxiPlate);
        // The digital-style font is loaded from assets and applied to the three meter texts.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Digital.otf");
        mTextViewTaximeterTitle.setTypeface(typeface);
        mTextViewTaximeterCounter.setTypeface(typeface);
        mTextViewTaximeterValues.setTypeface(typeface);
        // Mode 1 is money mode. Each mode hides the counter by its own visibility setting, using
        // INVISIBLE so the layout keeps its space.
        if(Controller.getTaximeterCalculationModeCode() == 1){
            if(!Controller.canSeeTaximeterPrice()){
                mTextViewTaximeterCounter.setVisibility(View.INVISIBLE);
            }
        }else{
            if(!Controller.canSeeTaximeterUnits()){
                mTextViewTaximeterCounter.setVisibility(View.INVISIBLE);
            }
        }
        if(!Controller.canSeeTaximeterVariables()){
            mTextViewTaximeterValues.setVisibility(View.INVISIBLE);
        }
        mButtonStart = (Button) this.findViewById(R.id.buttonStart);
        mButtonStart.setOnClickListener(new StartTaximeterClickListener());
        mButtonStop = (Button) this.findViewById(R.id.buttonStop);
        mButtonStop.setOnClickListener(new StopTaximeterClickListener());
        downloadUserPicture();
        // The action strings must match the senders exactly as written.
        mMyReceiver = new MyReceiver() {
            // onReceive runs on the main thread because the receiver is registered without a
            // handler. So updateTaximeterUI can touch views directly, and runOnUiThread runs each
            // task at once.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A new-tracking broadcast only triggers a reread of the database; the totals are
                // not taken from the intent.
                if (action.equals(AppSettings.BROADCAST_NEW_TAXIMETER)) {
                    final String taximeterLog = intent.getExtras().getString(AppSettings.KEY_TAXIMETER_LOG);
                    updateTaximeterUI(taximeterLog);
                }else if (action.equals(AppSettings.BROADCAST_TAXI_STATE_ACK)) {
                    intent.getExtras().getInt(AppSettings.KEY_VEHICLE_STATE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }else if (action.equals(AppSettings.BROADCAST_HAS_INTERNET)) {
                    // Connectivity and GPS broadcasts only switch the OK/NO labels.
                    final Boolean hasInternet = intent.getExtras().getBoolean(AppSettings.HAS_INTERNET);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateHasInternetUI(hasInternet);
                        }
                    });
                }else if (action.equals(AppSettings.BROADCAST_CAN_GET_LOCATION)) {
                    final Boolean canGetLocation = intent.getExtras().getBoolean(AppSettings.CAN_GET_LOCATION);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCanGetLocationUI(canGetLocation);
                        }
                    });
                }else if(action.equals(AppSettings.BROADCAST_APP_NEW_VERSION)){
                    // A new-version broadcast replaces this screen with the download screen, even
                    // during a trip.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(TaximeterActivity.this,DownloadNewVersionActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                }
            }
        };
        // Only holders of AppSettings.BROADCAST_PERMISSION can deliver these actions to this
        // receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppSettings.BROADCAST_NEW_TAXIMETER);
        intentFilter.addAction(AppSettings.BROADCAST_APP_NEW_VERSION);
        intentFilter.addAction(AppSettings.BROADCAST_TAXI_STATE_ACK);
        intentFilter.addAction(AppSettings.BROADCAST_HAS_INTERNET);
        intentFilter.addAction(AppSettings.BROADCAST_CAN_GET_LOCATION);
        // Registered here and removed in onDestroy, so updates also arrive while the screen is
        // paused or stopped.
        registerReceiver(mMyReceiver, intentFilter, AppSettings.BROADCAST_PERMISSION, null);
        // Both branches apply the same pressed backgrounds; only which button shows depends on the
        // trip flag.
        if (Controller.hasATaximeterService()) {
            mButtonStop.setVisibility(View.VISIBLE);
            mButtonStart.setVisibility(View.GONE);
            mButtonStart.setPressed(true);
            mButtonStop.setPressed(true);
            mButtonStart.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_available_pressed);
            mButtonStop.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_busy_pressed);
        } else {
            mButtonStop.setVisibility(View.GONE);
            mButtonStart.setVisibility(View.VISIBLE);
            mButtonStart.setPressed(true);
            mButtonStop.setPressed(true);
            mButtonStart.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_available_pressed);
            mButtonStop.setBackgroundResource(R.drawable.geotaxi_button_taxi_state_busy_pressed);
        }
        // Starting the service keeps it alive apart from this screen. The bindings in onStart use
        // flag 0 and so never create it themselves.
        if(!isTaximeterServiceRunning()){
            startService(new Intent(this, TaximeterService.class));
            Toast.makeText(getApplicationContext(),"Starting Taximeter",Toast.LENGTH_LONG).show();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the taximeter menu handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.main_taximeter, menu);
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * While a trip runs, both bindings and the receiver are kept through destroy. Otherwise the
     * bindings are released and the receiver removed, and any error from unregisterReceiver is
     * ignored.
     */
    @Override
	protected void onDestroy() {
        if(!Controller.hasATaximeterService()){
            if (isSocketServiceBound) {
                unbindService(mConnection);
                isSocketServiceBound = false;
            }
            if (isTaximeterServiceBound) {
                unbindService(mTaximeterConnection);
                isTaximeterServiceBound = false;
            }
            if (mMyReceiver != null) {
                try {
                    unregisterReceiver(mMyReceiver);
                } catch (Exception e) {}
            }
        }
		super.onDestroy();
	}

    /**
     * Logout from the menu acts like Back: the leave dialog appears only when no trip is running,
     * and the item is consumed either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_profile:
                Intent profileActivity = new Intent(TaximeterActivity.this, ProfileActivity.class);
                startActivity(profileActivity);
                return true;
            case R.id.action_map_my_position:
                Intent mapMyPositionActivity = new Intent(TaximeterActivity.this, MapMyPositionActivity.class);
                startActivity(mapMyPositionActivity);
                return true;
            case R.id.action_preferences:
                Intent settingsTaximeterActivity = new Intent(TaximeterActivity.this, SettingsTaximeterActivity.class);
                startActivity(settingsTaximeterActivity);
                return true;
            case R.id.action_logout:
                if(!Controller.hasATaximeterService()){
                    LeaveAppDialogFragment dialogFragmentLeaveApp = new LeaveAppDialogFragment();
                    dialogFragmentLeaveApp.show(getSupportFragmentManager(), "Exit");
                }
                return true;
            case R.id.action_chat:
                Intent chatActivity = new Intent(TaximeterActivity.this,ChatActivity.class);
                startActivity(chatActivity);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Tells MyApplication the screen is hidden; onResume reports the opposite.
        super.onPause();
        MyApplication.activityPaused();
    }

    /**
     * Recreates Controller if missing, syncs the buttons and closes the screen when logged out. It
     * then reloads the local id and redraws the meter from the database, so a trip tracked while
     * the screen was hidden shows current totals. finish does not return early, so the remaining
     * steps still run once after a logout.
     */
    @Override
	protected void onResume() {
		super.onResume();
		if(Controller != null){
			updateTaxiState();
		}else{
			Controller = new Controller(getApplicationContext());
            updateTaxiState();
		}
		if (!Controller.isLoggedIn()) {
			finish();
		}
		mServiceLocalID = Controller.getServiceLocalID();
		updateTaximeterUI("TAXIMETER_LOG");
		MyApplication.activityResumed();
	}

    /**
     * Binds both services with flags 0, so no binding creates a service. Each connection callback
     * fires only once its service is running; until then mSocketService and mTaximeterService stay
     * null.
     */
    @Override
	protected void onStart() {
		super.onStart();
		Intent socketServiceIntent = new Intent(this, SocketService.class);
		bindService(socketServiceIntent, mConnection, 0);
		Intent taximeterServiceIntent = new Intent(this, TaximeterService.class);
		bindService(taximeterServiceIntent, mTaximeterConnection, 0);
	}

    /**
     * Sends the current vehicle state over the socket as a mobileVehicleStatus message with code
     * 1, carrying the ids, the fresh position and the current service ids. Nothing is sent when
     * the socket service is unbound or its connection is down.
     */
    public void sendTaxiState() {
        if (mSocketService != null && mSocketService.isSocketConnectionAlive()) {
            // The position is refreshed right before the message is built, so it carries the
            // socket service's latest fix.
            updateGPSPosition();
            try {
                JSONObject objSend = new JSONObject();
                objSend.put("code", 1);
                objSend.put("action", "mobileVehicleStatus");
                // DATA OBJECT
                JSONObject objData = new JSONObject();
                objData.put("user_id", Controller.getUserId());
                objData.put("company_id", Controller.getCompanyId());
                objData.put("vehicle_id",Controller.getVehicleId());
                objData.put("vehicle_status_code",mVehicleState);
                objData.put("latitude",mLatitude);
                objData.put("longitude",mLongitude);
                objData.put("service_id",Controller.getServiceId());
                objData.put("service_unique_id",Controller.getServiceUniqueId());
                objData.put("id_service_accepted_missed",Controller.getLastServiceAcceptedMissed());
                // DATA OBJECT TO SEND
                objSend.put("data", objData);
                mSocketService.sendMessage(objSend.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Recomputes everything from the database rather than from the broadcast. It loads the
	 * tracking rows of Controller.getServiceUniqueId, keeps those whose id equals
	 * Controller.getTaxiServiceUniqueID, and sums TIME and DISTANCE separately. A unique id of "0"
	 * leaves the screen untouched. A failed query counts as zero rows, so the totals drop to 0.
	 */
	public void updateTaximeterUI(String taximeterLog) {
        String taxiserviceUniqueID = Controller.getServiceUniqueId();
        if(!TextUtils.equals(taxiserviceUniqueID,"0")){
            List<MyTaximeterTracking> taximetersTable = null;
            int metersTableCount = 0;
            try{
                taximetersTable = mSQLHelper.getTaximetersByServiceUniqueId(taxiserviceUniqueID);
                metersTableCount = taximetersTable.size();
            }catch (Exception ignored){
                ignored.printStackTrace();
            }
            double timeTraveled = 0;
            double distanceTraveled = 0;
            // Example: TIME rows of 30000 and 60000 and DISTANCE rows of 700 and 550 give 90000 ms
            // and 1250.
            for(int x=0; x < metersTableCount; x++){
                MyTaximeterTracking myTaximeterTracking = taximetersTable.get(x);
                // Rows for another trip id, and rows of any other metric, are skipped.
                if(TextUtils.equals(myTaximeterTracking.getServiceUniqueId(),Controller.getTaxiServiceUniqueID())){
                    if(myTaximeterTracking.getMetric().equals("TIME")){
                        timeTraveled = timeTraveled + myTaximeterTracking.getValue();
                    }else if(myTaximeterTracking.getMetric().equals("DISTANCE")){
                        distanceTraveled = distanceTraveled + myTaximeterTracking.getValue();
                    }
                }
            }
            mTimeWaiting = timeTraveled;
            mDistanceTraveled = distanceTraveled;
            // TIME MILISECONDS TO SECONDS
            double secondsTraveled = mTimeWaiting / 1000;
            // TIME TO TIME UNIT RANGE
            double tiempoEnUnidadesTiempo = (secondsTraveled / mTimeUnityRange);
            // Example: 90000 ms is 90 s, which is 3 time units when mTimeUnityRange is 30. Any
            // failure while parsing or evaluating the formula gives a fare of 0.
            double calculoDeVariables = 0;
            try {
                JSONObject taximeterFormulaObject = new JSONObject(mTaximeterFormulaJsonString);
                JSONObject taximeterFormulaJSONObject = taximeterFormulaObject.getJSONObject("taximetro");
                calculoDeVariables = makeOperationJSON(taximeterFormulaJSONObject);
            } catch (JSONException e) {
                calculoDeVariables = 0;
                e.printStackTrace();
            } catch (Exception e) {
                calculoDeVariables = 0;
                e.printStackTrace();
            }
            // Time units are truncated, so 3.9 units count as 3.
            int tiempoEnUnidadesTiempo2 = Double.valueOf(tiempoEnUnidadesTiempo).intValue();
            // Money mode shows the formula result truncated to a whole amount; units mode
            // overwrites mTaximeter below.
            mTaximeter = (int) calculoDeVariables;
            DecimalFormat mDecimalFormat = new DecimalFormat("#");
            if(Controller.getTaximeterCalculationModeCode() == 1){ // MODE MONEY
                mTextViewTaximeterCounter.setText(mDecimalFormat.format(mTaximeter));
            }else{
                // In units mode the counter shows units, not money: whole distance units, plus
                // whole time units, plus the flag units. Example: 1250 m with mDistanceUnityRange
                // 100 gives 12, plus 3 time units, plus a flag of 25, for 40 in total. mTaximeter
                // is then derived from those units by Utils. mUnits is refreshed only in this
                // branch (and set to the flag units at Start).
                double perkmUnit = Controller.getTarifaMinima();
                double units = (int)(distanceTraveled / mDistanceUnityRange) + tiempoEnUnidadesTiempo2 + mTaximeterUnitsFlag;
                mUnits = units;
                mTaximeter = (int) Utils.units2CostBucaramanga(units, mTaximeterUnitsFlag,perkmUnit,mDistanceConversionUnity);
                mTextViewTaximeterCounter.setText(mDecimalFormat.format((int)units));
            }
            // The variables line shows the raw distance and the whole time units, each scaled by
            // the display settings.
            mTextViewTaximeterValues.setText(strDisplayTaximeterVariables(distanceTraveled, tiempoEnUnidadesTiempo2));
        }
	}

    /**
     * Asks for notification addresses before closing a trip without surcharges. It reads and
     * writes the fields of the activity that shows it.
     */
    @SuppressLint("ValidFragment")
    public static class RequestEmailDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Casts the host, because the dialog writes TaximeterActivity's fields and starts its
            // task; it must be shown from that activity.
            final TaximeterActivity activity = (TaximeterActivity) getActivity();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
            final View dialogView = inflater.inflate(R.layout.dialog_taximeter_service_send_email, null);
            builder.setView(dialogView)
                    .setPositiveButton(R.string.btn_taxi_service_dialog_verification_code_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String typedEmail = ((EditText) dialogView.findViewById(R.id.edit_dialog_taxi_service_verification_code_code)).getText().toString();
                            Boolean checked = true;
                            String strCurrentEmail = activity.Controller.getNotificationEmail();
                            if(strCurrentEmail == null  || !strCurrentEmail.contains("@")){
                                strCurrentEmail = typedEmail;
                            }else{
                                if(!TextUtils.isEmpty(typedEmail.trim())){
                                    strCurrentEmail = typedEmail + "," + strCurrentEmail;
                                }
                            }
                            // strNewEmails starts empty, so the first branch is taken and it
                            // becomes the merged list.
                            String strNewEmails = "";
                            if(strNewEmails == null || !strNewEmails.contains("@")){
                                strNewEmails = strCurrentEmail;
                            }else{
                                if(!TextUtils.isEmpty(strCurrentEmail.trim())){
                                    strNewEmails = strCurrentEmail + ",";
                                }
                            }
                            try{
                                String[] emailsArray = strNewEmails.trim().split(",");
                                if(emailsArray.length>0){
                                    Boolean correct = false;
                                    for(int x=0; x<emailsArray.length; x++){
                                        if(emailsArray[x].contains("@")){
                                            correct = true;
                                        }else{
                                            checked = false;
                                        }
                                    }
                                    if(correct && checked){
                                        activity.mEmails = strNewEmails.trim();
                                    }else if(correct){
                                    }
                                }
                            }catch (NullPointerException ignored){

                            }
                            // The finish time and state "3" are stored before the task starts; it
                            // sends them as end_date and service_status_id.
                            activity.Controller.setServiceFinishedAt(Utils.currentDateTimeString());
                            activity.Controller.setServiceStateCode("3");
                            try {
                                // Surcharges are off on this path, so the summary carries an empty
                                // list.
                                activity.tripSummary.put("tripCost",activity.mTaximeter);
                                activity.tripSummary.put("distance",activity.mDistanceTraveled);
                                activity.tripSummary.put("time",activity.mTimeWaiting);
                                activity.tripSummary.put("units",activity.mUnits);
                                activity.tripSummary.put("surchargesAndDiscount",new JSONArray());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // FinishServiceTask is an inner class, so it has to be created through
                            // the activity instance.
                            activity.mTaskFinishService = activity.new FinishServiceTask();
                            activity.mTaskFinishService.execute((Void)null);
                        }
                    })
                    .setNegativeButton(R.string.btn_taxi_service_dialog_verification_code_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Confirms logout. Yes calls logOutDriver on the host activity, which acts only after the
     * server answers with code 1; No does nothing.
     */
    @SuppressLint("ValidFragment")
	public static class LeaveAppDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.txt_taximeter_leave_app_dialog_fragment_title)
					.setCancelable(false)
					.setMessage(R.string.txt_taximeter_leave_app_dialog_fragment_message)
					.setPositiveButton(R.string.btn_taximeter_leave_app_dialog_fragment_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							((TaximeterActivity) getActivity()).logOutDriver();
						}
					})
					.setNegativeButton(R.string.btn_taximeter_leave_app_dialog_fragment_not, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			return builder.create();
		}
	}

    /**
     * Geocodes the start position and sends the new trip to the backend from a background thread.
     * SyncHttpClient blocks and runs its handler before post returns, so the remote id is saved
     * before doInBackground ends. It always returns true, even when the sync failed.
     */
    public class CreateServiceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The position comes from the socket service, or 0,0 when it is not bound yet. The
            // geocoder and its web fallback both block, which is why they run on this background
            // thread.
            Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
            String address = "";
            String city = "";
            String complement = "";
            String state = "";
            String country = "";
            String countryCode = "";
            Double latitude = 0.0;
            Double longitude = 0.0;
            if(mSocketService != null){
                latitude = mSocketService.getLatitude();
                longitude = mSocketService.getLongitude();
            }
            Boolean is_geocoded = false;
            try {
                // Geocoder results: the locality replaces the city parsed from the second address
                // line, and complement and state fill in for each other, both becoming the city
                // when neither exists. An empty result leaves the address fields blank and still
                // counts as geocoded.
                List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    address = addresses.get(0).getAddressLine(0);
                    country = addresses.get(0).getCountryName();
                    countryCode = addresses.get(0).getCountryCode();
                    complement = "";
                    state = "";
                    String addressLine = addresses.get(0).getAddressLine(1);
                    try{
                        // A null second address line throws here, which leaves city empty until
                        // getLocality supplies one.
                        String[] cityStateZip = addressLine.split(",");
                        city = cityStateZip[0];
                    }catch (NullPointerException ignored){
                        ignored.printStackTrace();
                    }
                    if(addresses.get(0).getLocality() != null){
                        city = addresses.get(0).getLocality();
                    }
                    state = addresses.get(0).getSubAdminArea();
                    complement = addresses.get(0).getAddressLine(1);
                    if(complement == null && state != null){
                        complement = state;
                    }
                    if(state == null && complement != null){
                        state = complement;
                    }
                    if(state == null && complement == null){
                        complement = city;
                        state = city;
                    }
                } else {
                    city = "";
                    countryCode = "";
                    country = "";
                    address = "";
                }
                is_geocoded = true;
            } catch (Exception e) {
                // Any geocoder exception, such as a missing backend or a network error, switches
                // to the Google geocoding web service for the same coordinates.
                String googleMapsUrlAPI = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=true";
                HttpGet httpGet = new HttpGet(googleMapsUrlAPI);
                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                StringBuilder stringBuilder = new StringBuilder();
                String street_address_formated = "";
                String postal_town = "";
                String administrative_area_level_2 = "";
                String administrative_area_level_3 = "";
                String country_long_name = "";
                String country_short_name = "";
                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    // The body is read one byte at a time. If the request fails, the builder stays
                    // empty, the JSON parse fails, and the status lookup below throws.
                    int b;
                    while ((b = stream.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                } catch (ClientProtocolException ee) {
                } catch (IOException ee) {}
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(stringBuilder.toString());
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }

                try {
                    String status = jsonObject.getString("status").toString();
                    // Only the first result is used, because i is set to the array length after
                    // one pass. The do-while loops read index 0 before checking the length, so an
                    // empty "results" or "address_components" array throws JSONException, which
                    // counts as an empty lookup. A status other than "OK" still counts as
                    // geocoded, with blank fields. Only the first type of each component is
                    // compared.
                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray results = jsonObject.getJSONArray("results");
                        int i = 0;
                        do {
                            JSONObject result = results.getJSONObject(i);
                            JSONArray result_types = result.getJSONArray("types");
                            JSONArray address_components = result.getJSONArray("address_components");
                            // Only a result whose first type is street_address supplies the
                            // address: the text before the first comma of formatted_address.
                            if(result_types.getString(0).equalsIgnoreCase("street_address")) {
                                street_address_formated = result.getString("formatted_address");
                                String[] address_formated_array = street_address_formated.split(",");
                                address = address_formated_array[0];
                            }
                            int j = 0;
                            do {
                                JSONObject address_object = address_components.getJSONObject(j);
                                JSONArray types = address_object.getJSONArray("types");
                                String TypeName = types.getString(0);
                                // Later components overwrite earlier ones, so a postal_town listed
                                // after a locality replaces the city.
                                if (TypeName.equalsIgnoreCase("locality") )
                                {
                                    city = address_object.getString("long_name");
                                }else if (TypeName.equalsIgnoreCase("postal_town") ) {
                                    postal_town = address_object.getString("long_name");
                                    city = postal_town;
                                }else if (TypeName.equalsIgnoreCase("country") ) {
                                    country_long_name = address_object.getString("long_name");
                                    country_short_name = address_object.getString("short_name");
                                    country = country_long_name;
                                    countryCode = country_short_name;
                                }else if(TypeName.equalsIgnoreCase("administrative_area_level_2")) {
                                    administrative_area_level_2 = address_object.getString("long_name");
                                    state = administrative_area_level_2;
                                }else if(TypeName.equalsIgnoreCase("administrative_area_level_3")) {
                                    administrative_area_level_3 = address_object.getString("long_name");
                                    complement = administrative_area_level_3;
                                }
                                j++;
                            } while (j < address_components.length());
                            i = results.length();
                        } while (i < results.length());
                    }
                    // This path only fills complement from state; state stays as found.
                    if(complement == null && state != null){
                        complement = state;
                    }
                    is_geocoded = true;
                } catch (JSONException e1) {
                    // An unanswered lookup counts as an empty one, so the trip is still sent.
                    is_geocoded = true;
                    e1.printStackTrace();
                }
            }
            // Both lookup paths set is_geocoded once they finish, so the sync runs whenever the
            // lookup completes.
            if(is_geocoded){
                // Getting Android OS Version
                int osVersion = 0;
                try{
                    osVersion = Build.VERSION.SDK_INT;
                }catch(Exception eo){
                    osVersion = 0;
                }
                // The origin is stored in Controller so FinishServiceTask can send it again as the
                // origin of the closed trip.
                Controller.setServiceOriginAddress(address);
                Controller.setServiceOriginLatitude(latitude);
                Controller.setServiceOriginLongitude(longitude);
                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.add("user_id",String.valueOf(Controller.getUserId()));
                params.add("driver_id",String.valueOf(Controller.getUserId()));
                params.add("vehicle_id",String.valueOf(Controller.getVehicleId()));
                params.add("gps_id",String.valueOf(Controller.getGpsDeviceID()));
                params.add("service_unique_id",Controller.getServiceUniqueId());
                params.add("mobile_number","");
                params.add("service_payment_mode_id",String.valueOf(Controller.getServicePaymentModeCode()));
                params.add("service_type_id",String.valueOf(Controller.getServiceTypeCode()));
                params.add("service_status_id",String.valueOf(Controller.getServiceStateCode()));
                params.add("service_remote_status_id",String.valueOf(Controller.getServiceRemoteStateCode()));
                params.add("service_assignment_mode_id",String.valueOf(Controller.getServiceAssignmentModeCode()));
                // Origin and destination carry the same start position, address, city and country.
                params.add("origin_latitude",String.valueOf(latitude));
                params.add("origin_longitude",String.valueOf(longitude));
                params.add("origin_address",address);
                params.add("origin_complement","");
                params.add("origin_city",city);
                params.add("origin_country",country);
                params.add("origin_country_code",countryCode);
                params.add("destiny_latitude",String.valueOf(latitude));
                params.add("destiny_longitude",String.valueOf(longitude));
                params.add("destiny_address",address);
                params.add("destiny_complement","");
                params.add("destiny_city",city);
                params.add("destiny_country",country);
                params.add("destiny_country_code",countryCode);
                params.add("app_version_code",String.valueOf(41));
                params.add("app_version_name","1.4.1");
                params.add("android_version",String.valueOf(osVersion));
                params.add("device","android");
                params.add("observations","");
                params.add("description","");
                params.add("service_source","origen-servicio-movil");
                // mEmails still holds the previous trip's addresses, or is empty, because the
                // email dialog only runs at Stop.
                params.add("email",mEmails);
                // Fare and units are the flag values Start set just before launching this task.
                params.add("trip_cost",String.valueOf(mTaximeter));
                params.add("distance",String.valueOf(mDistanceTraveled));
                params.add("time",String.valueOf(mTimeWaiting));
                params.add("units",String.valueOf(mUnits));
                params.add("json_service_liquidation","");
                params.add("json_taximeter_configuration",Controller.getJsonStringTaximeterConfigurationResponse().toString());
                // Both dates carry the start time.
                params.add("start_date",Controller.getServiceStartedAt());
                params.add("end_date",Controller.getServiceStartedAt());
                client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/synchronizeTaximeterService", params,new JsonHttpResponseHandler() {

                    // Failures only log. Controller and the local record get no remote id, and the
                    // task still returns true.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if(responseString != null){
                            Log.e("errorResponse: ",responseString);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if(errorResponse != null){
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if(errorResponse != null){
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    // Code 1 stores the remote id and state from data.service in Controller and in
                    // the local record. A reply without them stores id 0, and any other code
                    // changes nothing.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        super.onSuccess(statusCode, headers, jsonObject);
                        Log.e("Response: ",jsonObject.toString());
                        try {
                            int code = jsonObject.getInt("code");
                            switch(code) {
                                // Success
                                case 1:
                                    // remoteServiceStateCode keeps 0 when parsing fails before it
                                    // is read, while both catches set remoteServiceId to 0.
                                    int remoteServiceStateCode = 0;
                                    int remoteServiceId;
                                    try{
                                        JSONObject dataObject = jsonObject.getJSONObject("data");
                                        JSONObject serviceObject = dataObject.getJSONObject("service");
                                        remoteServiceStateCode = serviceObject.getInt("statusCode");
                                        remoteServiceId = serviceObject.getInt("id");
                                    }catch (JSONException e1) {
                                        e1.printStackTrace();
                                        remoteServiceId = 0;
                                    }catch (Exception e1) {
                                        e1.printStackTrace();
                                        remoteServiceId = 0;
                                    }
                                    Controller.setServiceRemoteStateCode(String.valueOf(remoteServiceStateCode));
                                    Controller.setServiceId(remoteServiceId);
                                    // The local record is keyed by the unique id and gets the
                                    // state, remote id, remote state, a timestamp, the emails and
                                    // the stored service JSON.
                                    mSQLHelper.updateServiceInformation(Controller.getServiceUniqueId(),
                                            Controller.getServiceStateCode(),
                                            remoteServiceId,
                                            remoteServiceStateCode,
                                            Utils.currentDateTimeString(),
                                            mEmails,
                                            Controller.getJsonStringTaxiServiceResponse());
                                    break;
                                // Error
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onCreateServiceResult(success);
        }

        @Override
        protected void onCancelled() {}

        protected void onCreateServiceResult(final Boolean success) {

        }
    }

    /**
     * Geocodes the end position, sends the finished trip to the same endpoint as
     * CreateServiceTask, then closes the local record. Only RequestEmailDialogFragment starts it.
     * Like CreateServiceTask, it blocks inside post and always returns true.
     */
    public class FinishServiceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean is_geocoded = false;
            // Same lookup as CreateServiceTask, but the result becomes the destination; here the
            // empty-result branch also clears complement.
            Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
            String address = "";
            String city = "";
            String complement = "";
            String state = "";
            String country = "";
            String countryCode = "";
            Double latitude = 0.0;
            Double longitude = 0.0;
            if(mSocketService != null){
                latitude = mSocketService.getLatitude();
                longitude = mSocketService.getLongitude();
            }
            try {
                List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    address = addresses.get(0).getAddressLine(0);
                    country = addresses.get(0).getCountryName();
                    countryCode = addresses.get(0).getCountryCode();
                    state = "";
                    String addressLine = addresses.get(0).getAddressLine(1);
                    try{
                        String[] cityStateZip = addressLine.split(",");
                        city = cityStateZip[0];
                    }catch (NullPointerException ignored){
                        ignored.printStackTrace();
                    }
                    if(addresses.get(0).getLocality() != null){
                        city = addresses.get(0).getLocality();
                    }
                    state = addresses.get(0).getSubAdminArea();
                    complement = addresses.get(0).getAddressLine(1);
                    if(complement == null && state != null){
                        complement = state;
                    }
                    if(state == null && complement != null){
                        state = complement;
                    }
                    if(state == null && complement == null){
                        complement = city;
                        state = city;
                    }
                } else {
                    complement = "";
                    city = "";
                    countryCode = "";
                    country = "";
                    address = "";
                }
                is_geocoded = true;
            } catch (Exception e) {
                // Same web fallback and first-result parsing as CreateServiceTask. Afterwards
                // complement and state are filled from each other, or from the city when both are
                // missing.
                String googleMapsUrlAPI = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=true";
                HttpGet httpGet = new HttpGet(googleMapsUrlAPI);
                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                StringBuilder stringBuilder = new StringBuilder();
                String street_address_formated = "";
                String postal_town = "";
                String administrative_area_level_2 = "";
                String administrative_area_level_3 = "";
                String country_long_name = "";
                String country_short_name = "";
                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    int b;
                    while ((b = stream.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                } catch (ClientProtocolException ee) {
                } catch (IOException ee) {}
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(stringBuilder.toString());
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }

                try {
                    String status = jsonObject.getString("status").toString();
                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray results = jsonObject.getJSONArray("results");
                        int i = 0;
                        do {
                            JSONObject result = results.getJSONObject(i);
                            JSONArray result_types = result.getJSONArray("types");
                            JSONArray address_components = result.getJSONArray("address_components");
                            if(result_types.getString(0).equalsIgnoreCase("street_address")) {
                                street_address_formated = result.getString("formatted_address");
                                String[] address_formated_array = street_address_formated.split(",");
                                address = address_formated_array[0];
                            }
                            int j = 0;
                            do {
                                JSONObject address_object = address_components.getJSONObject(j);
                                JSONArray types = address_object.getJSONArray("types");
                                String TypeName = types.getString(0);
                                if (TypeName.equalsIgnoreCase("locality") )
                                {
                                    city = address_object.getString("long_name");
                                }else if (TypeName.equalsIgnoreCase("postal_town") ) {
                                    postal_town = address_object.getString("long_name");
                                    city = postal_town;
                                }else if (TypeName.equalsIgnoreCase("country") ) {
                                    country_long_name = address_object.getString("long_name");
                                    country_short_name = address_object.getString("short_name");
                                    country = country_long_name;
                                    countryCode = country_short_name;
                                }else if(TypeName.equalsIgnoreCase("administrative_area_level_2")) {
                                    administrative_area_level_2 = address_object.getString("long_name");
                                    state = administrative_area_level_2;
                                }else if(TypeName.equalsIgnoreCase("administrative_area_level_3")) {
                                    administrative_area_level_3 = address_object.getString("long_name");
                                    complement = administrative_area_level_3;
                                }
                                j++;
                            } while (j < address_components.length());
                            i = results.length();
                        } while (i < results.length());
                    }
                    if(complement == null && state != null){
                        complement = state;
                    }
                    if(state == null && complement != null){
                        state = complement;
                    }
                    if(state == null && complement == null){
                        complement = city;
                        state = city;
                    }
                    is_geocoded = true;
                } catch (JSONException e1) {
                    // An unanswered lookup counts as an empty one, so the trip is still sent and closed.
                    is_geocoded = true;
                    e1.printStackTrace();
                }
            }

            if(is_geocoded){
                // Getting Android OS Version
                int osVersion = 0;
                try{
                    osVersion = Build.VERSION.SDK_INT;
                }catch(Exception eo){
                    osVersion = 0;
                }
                // The destination is stored before the request and read back below for
                // destiny_address.
                Controller.setServiceDestinyAddress(address);
                Controller.setServiceDestinyLatitude(latitude);
                Controller.setServiceDestinyLongitude(longitude);
                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.add("user_id",String.valueOf(Controller.getUserId()));
                params.add("driver_id",String.valueOf(Controller.getUserId()));
                params.add("vehicle_id",String.valueOf(Controller.getVehicleId()));
                params.add("gps_id",String.valueOf(Controller.getGpsDeviceID()));
                params.add("service_unique_id",Controller.getServiceUniqueId());
                params.add("mobile_number","");
                params.add("service_payment_mode_id",String.valueOf(Controller.getServicePaymentModeCode()));
                params.add("service_type_id",String.valueOf(Controller.getServiceTypeCode()));
                params.add("service_status_id",String.valueOf(Controller.getServiceStateCode()));
                params.add("service_remote_status_id",String.valueOf(Controller.getServiceRemoteStateCode()));
                params.add("service_assignment_mode_id",String.valueOf(Controller.getServiceAssignmentModeCode()));
                // The origin fields come from what CreateServiceTask saved in Controller, while
                // the country and country code for both ends come from the end position.
                params.add("origin_latitude",String.valueOf(Controller.getServiceOriginLatitude()));
                params.add("origin_longitude",String.valueOf(Controller.getServiceOriginLongitude()));
                params.add("origin_address",Controller.getServiceOriginAddress());
                params.add("origin_complement",Controller.getServiceOriginAddressComplement());
                params.add("origin_city",Controller.getServiceOriginCity());
                params.add("origin_country",country);
                params.add("origin_country_code",countryCode);
                params.add("destiny_latitude",String.valueOf(latitude));
                params.add("destiny_longitude",String.valueOf(longitude));
                params.add("destiny_address",Controller.getServiceDestinyAddress());
                params.add("destiny_complement",complement);
                params.add("destiny_city",city);
                params.add("destiny_country",country);
                params.add("destiny_country_code",countryCode);
                params.add("app_version_code",String.valueOf(41));
                params.add("app_version_name","1.4.1");
                params.add("android_version",String.valueOf(osVersion));
                params.add("device","android");
                params.add("observations","");
                params.add("description","");
                params.add("service_source","origen-servicio-movil");
                params.add("email",mEmails);
                // These are the totals from the last meter update, the same values the email
                // dialog put into tripSummary.
                params.add("trip_cost",String.valueOf(mTaximeter));
                params.add("distance",String.valueOf(mDistanceTraveled));
                params.add("time",String.valueOf(mTimeWaiting));
                params.add("units",String.valueOf(mUnits));
                params.add("json_service_liquidation","");
                params.add("json_taximeter_configuration",Controller.getJsonStringTaximeterConfigurationResponse().toString());
                params.add("start_date",Controller.getServiceStartedAt());
                // end_date is the time the email dialog stored just before starting this task.
                params.add("end_date",Controller.getServiceFinishedAt());
                Log.e("Params: ",params.toString());
                client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/synchronizeTaximeterService", params,new JsonHttpResponseHandler() {

                    // Failures only log. The local record is still closed below, without a remote
                    // id.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if(responseString != null){
                            Log.e("errorResponse: ",responseString);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if(errorResponse != null){
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if(errorResponse != null){
                            Log.e("errorResponse: ", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        super.onSuccess(statusCode, headers, jsonObject);
                        Log.e("Response: ",jsonObject.toString());
                        try {
                            int code = jsonObject.getInt("code");
                            switch(code) {
                                // Success
                                case 1:
                                    int remoteServiceStateCode = 0;
                                    int remoteServiceId;
                                    try{
                                        JSONObject dataObject = jsonObject.getJSONObject("data");
                                        JSONObject serviceObject = dataObject.getJSONObject("service");
                                        remoteServiceStateCode = serviceObject.getInt("statusCode");
                                        remoteServiceId = serviceObject.getInt("id");
                                    }catch (JSONException e1) {
                                        e1.printStackTrace();
                                        remoteServiceId = 0;
                                    }catch (Exception e1) {
                                        e1.printStackTrace();
                                        remoteServiceId = 0;
                                    }
                                    Controller.setServiceRemoteStateCode(String.valueOf(remoteServiceStateCode));
                                    // Unlike CreateServiceTask, the remote id goes to
                                    // setTaxiServiceRemoteID as a string, not to setServiceId.
                                    Controller.setTaxiServiceRemoteID(String.valueOf(remoteServiceId));
                                    mSQLHelper.updateServiceInformation(Controller.getServiceUniqueId(),
                                            Controller.getServiceStateCode(),
                                            remoteServiceId,
                                            remoteServiceStateCode,
                                            Utils.currentDateTimeString(),
                                            mEmails,
                                            Controller.getJsonStringTaxiServiceResponse());
                                    break;
                                // Error
                                default: break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // This runs after post has returned, so it follows the server's reply whether that
                // reply succeeded or failed.
                mSQLHelper.finishService(Controller.getServiceUniqueId(),
                        Controller.getServiceStateCode(),
                        Utils.currentDateTimeString(),
                        Controller.getJsonStringTaxiServiceResponse(),
                        tripSummary.toString(),
                        mEmails);
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onFinishServiceResult(success);
        }

        /**
         * Only re-enables the buttons; the trip state stays as it was.
         */
        @Override
        protected void onCancelled() {
            showProgress(false);
        }

        /**
         * This runs even when the sync failed. Like onActivityResult, it sends and stores vehicle
         * state 1; unlike it, it does not clear the local tables.
         */
        protected void onFinishServiceResult(final Boolean success) {
            mTaskFinishService = null;
            // State 1 must be set before sendTaxiState, which reads it; if the socket is down,
            // only Controller records the change.
            mVehicleState = 1;
            sendTaxiState();
            Controller.setVehicleStateCode(mVehicleState);
            Controller.finishService();
            mButtonStop.setVisibility(View.GONE);
            mButtonStart.setVisibility(View.VISIBLE);
            // The totals are zeroed, but mTaximeter and mUnits keep the last trip's values until
            // the next Start sets them.
            mDistanceTraveled = 0.d;
            mTimeWaiting = 0.d;
            mTextViewTaximeterCounter.setText("-");
            mTextViewTaximeterValues.setText("-");
        }
    }

    /**
     * Starts a trip: stores the service record, marks the trip in Controller, swaps the buttons,
     * sends state 4, seeds the counter and starts CreateServiceTask.
     */
    class StartTaximeterClickListener implements View.OnClickListener {

        public void onClick(View v) {
            ((Vibrator) TaximeterActivity.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            // The GPS cache in the taximeter service is cleared only when both services are bound
            // and the socket is connected; otherwise the old cache stays.
            if(mTaximeterService != null){
                if(mSocketService != null && mSocketService.isSocketConnectionAlive()){
                    mTaximeterService.deleteGpsProviderCacheData();
                }
            }
            // New unique id for this trip. The local record, Controller, the meter query and both
            // sync tasks all key on it.
            String serviceUniqueID = Controller.createUniqueServiceID();

            JSONObject jsonServiceRequest = new JSONObject();
            JSONObject jsonServiceObj = new JSONObject();
            JSONObject jsonPassengerObj = new JSONObject();
            JSONObject jsonConfigurationObj = new JSONObject();
            JSONObject jsonTaximeterValuesObj = new JSONObject();

            try {
                // Placeholder service object: zero ids and coordinates, empty addresses, and the
                // same current time for every timestamp. Type 5 and status 7 are the same codes
                // passed to saveService below.
                jsonServiceObj.put("id",0);
                jsonServiceObj.put("uniqueId",serviceUniqueID);
                jsonServiceObj.put("typeCode", 5);
                jsonServiceObj.put("statusCode", 7);
                jsonServiceObj.put("remoteStatusCode", 0);
                jsonServiceObj.put("idAssignmentMode", 2);
                jsonServiceObj.put("idPaymentMode", 1);
                jsonServiceObj.put("tripCode", 0);
                jsonServiceObj.put("voucherCode", 0);
                jsonServiceObj.put("voucherBillingMode", "money");
                jsonServiceObj.put("voucherValue", 0);
                jsonServiceObj.put("voucherUnits", 0);

                jsonServiceObj.put("observations", "");

                jsonServiceObj.put("originAddress", "");
                jsonServiceObj.put("originAddressComplement", "");
                jsonServiceObj.put("originCity", "");
                jsonServiceObj.put("originLatitude", 0);
                jsonServiceObj.put("originLongitude", 0);

                jsonServiceObj.put("destinyAddress", "");
                jsonServiceObj.put("destinyAddressComplement", "");
                jsonServiceObj.put("destinyCity", "");
                jsonServiceObj.put("destinyLatitude", 0);
                jsonServiceObj.put("destinyLongitude", 0);

                jsonServiceObj.put("startedAt", Utils.currentDateTimeString());
                jsonServiceObj.put("arrivedAt", Utils.currentDateTimeString());
                jsonServiceObj.put("finishedAt", Utils.currentDateTimeString());
                jsonServiceObj.put("createdAt", Utils.currentDateTimeString());
            }catch (JSONException ignored) {
                ignored.printStackTrace();
            }

            try {
                // The passenger fields hold the driver's own details. If the socket service is
                // unbound, the call on it throws, the generic catch takes it and the position keys
                // are left out.
                jsonPassengerObj.put("name", Controller.getDriverName());
                jsonPassengerObj.put("lastname", Controller.getDriverLastame());
                jsonPassengerObj.put("cellphoneNumber", Controller.getDriverMobileNumber());
                jsonPassengerObj.put("originLatitude", mSocketService.getLatitude());
                jsonPassengerObj.put("originLongitude", mSocketService.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                // The stored configuration string has to be valid JSON; otherwise an empty
                // configuration object is saved.
                JSONObject taximeterFormulaObject = new JSONObject(Controller.getJsonStringTaximeterConfigurationResponse());
                jsonConfigurationObj = taximeterFormulaObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject jsonDataObject = new JSONObject();
            try {
                jsonDataObject.put("service",jsonServiceObj);
                jsonDataObject.put("passenger",jsonPassengerObj);
                jsonDataObject.put("configuration",jsonConfigurationObj);
                // taximeterValues sits at the top level of the request, beside data, and is empty
                // here.
                jsonServiceRequest.put("taximeterValues",jsonTaximeterValuesObj);
                jsonServiceRequest.put("data",jsonDataObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // saveService returns the local row id, kept in the field and in Controller so
            // onResume can restore it.
            mServiceLocalID = mSQLHelper.saveService(Controller.getUserId(),
                    Controller.getVehicleId(),
                    serviceUniqueID,
                    jsonServiceRequest.toString(),
                    jsonConfigurationObj.toString(),
                    jsonTaximeterValuesObj.toString(),
                    Utils.currentDateTimeString(),
                    "tipo-servicio-taximetro",
                    5,
                    "estado-servicio-en-curso",
                    7,
                    "modo-asignacion-directo");

            // Set has a taximeter service
            Controller.setHasATaximeterService(true);
            // From here on hasATaximeterService is true: Back and menu logout are blocked,
            // onDestroy keeps the bindings, and updateTaxiState shows Stop.
            Controller.setJsonStringTaximeterServiceResponse(jsonServiceRequest.toString());
            // set local service id
            Controller.setServiceLocalID(mServiceLocalID);
            // set service unique id
            Controller.setTaximeterServiceUniqueID(serviceUniqueID);
            // updateTaximeterUI loads rows by Controller.getServiceUniqueId and keeps those equal
            // to getTaxiServiceUniqueID, so both ids must name this trip before the first tracking
            // update arrives.
            Controller.setTaxiServiceUniqueID(serviceUniqueID);

            // Show stop button
            mButtonStop.setVisibility(View.VISIBLE);
            mButtonStart.setVisibility(View.GONE);

            // Set Taxi Status Code
            mVehicleState = 4;
            // sendTaxiState reads mVehicleState, so 4 is set just before the call. If the socket
            // is down, the server gets no state change but Controller still stores 4.
            sendTaxiState();
            Controller.setVehicleStateCode(mVehicleState);

            // Until the first tracking update arrives, the counter shows, and Stop sends, the flag
            // value of the current mode.
            DecimalFormat mDecimalFormat = new DecimalFormat("#");
            // Example in units mode: a flag of 25 units shows 25, and mTaximeter becomes the cost
            // Utils derives from those 25 units.
            if(Controller.getTaximeterCalculationModeCode() == 1){ // MODE MONEY
                mTaximeter = mTaximeterMoneyFlag;
                mTextViewTaximeterCounter.setText(mDecimalFormat.format(mTaximeterMoneyFlag));
            }else{
                mUnits = mTaximeterUnitsFlag;
                mTaximeter = (int) Utils.units2CostBucaramanga(mUnits, mTaximeterUnitsFlag, Controller.getTarifaMinima(), mDistanceConversionUnity);
                mTextViewTaximeterCounter.setText(mDecimalFormat.format(mTaximeterUnitsFlag));
            }
            // The zero line uses fixed labels, not the display settings that updateTaximeterUI
            // applies.
            mTextViewTaximeterValues.setText("0 mts - 0 min");
            // The sync runs in the background. The trip is already stored locally, so the meter
            // keeps counting even when the sync fails.
            mTaskCreateService = new CreateServiceTask();
            mTaskCreateService.execute((Void) null);
        }
    }

    /**
     * Ends a trip by one of two paths, chosen by hasSurchargesActivated as read in onCreate.
     */
    class StopTaximeterClickListener implements View.OnClickListener {

        public void onClick(View v) {
            ((Vibrator) TaximeterActivity.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            // With surcharges, the current fare, units, distance and waiting time go to
            // FinishTaximeterServiceActivity. Its RESULT_OK is handled in onActivityResult, which
            // ends the trip locally without running FinishServiceTask.
            if(hasSurchargesActivated){
                Intent intentSurcharges = new Intent(TaximeterActivity.this,FinishTaximeterServiceActivity.class);
                Bundle extrasSurcharges = new Bundle();
                extrasSurcharges.putDouble(AppSettings.KEY_TAXIMETER_VALUE, mTaximeter);
                extrasSurcharges.putDouble(AppSettings.KEY_TAXIMETER_UNITS, mUnits);
                extrasSurcharges.putDouble(AppSettings.KEY_TAXIMETER_DISTANCE, mDistanceTraveled);
                extrasSurcharges.putDouble(AppSettings.KEY_TAXIMETER_WAITING_TIME, mTimeWaiting);
                intentSurcharges.putExtras(extrasSurcharges);
                startActivityForResult(intentSurcharges, 1);
            }else{
                RequestEmailDialogFragment dialogFragmentLeaveApp = new RequestEmailDialogFragment();
                dialogFragmentLeaveApp.show(getSupportFragmentManager(), "RequestEmail");
            }
        }
    }

    /**
     * Toggles the taximeter service between paused and running by passing the opposite of its
     * current state.
     */
    class PauseTaximeterClickListener implements View.OnClickListener {

        TaximeterActivity activity;

        public void onClick(View v) {
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            if (activity.mTaximeterService != null) {
                activity.mTaximeterService.pause(!activity.mTaximeterService.isPaused());
            }
        }
    }
}
